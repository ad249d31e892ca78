/*
 * Checks the folders SystemUtil derives under cs.root, how it finds cs.root when that property is
 * missing, how starting the plug-in handles a missing native library, and what it reports about
 * the Linux platform and Java versions. The tests expect Linux on x64 or ARM64. Several of them
 * set or clear properties that later calls read, so each test depends on its own order of steps.
 * In csRootSearchOrder the first getCsRoot call leaves cs.root set, which is why fl.root takes
 * effect only after cs.root is cleared.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.systemutils.internal.CsPlugin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design jobs 3 and 4: the install layout and the platform. */
class LayoutTest {
    /**
     * Architecture folder name used in every expected path; the same string upper-cased is the
     * expected architecture name.
     */
    static final String arch = SystemUtil.isARM64 ? "glnxarm64" : "glnxa64";

    @Test
    void installLayoutUnderCsRoot(@TempDir Path root) throws Exception {
        String r = root.toString();
        System.setProperty("cs.root", r);
        assertEquals(r, SystemUtil.getCsRoot());
        // Native library names get the lib prefix and the .so suffix inside lib/<arch>.
        assertEquals(r + "/lib/" + arch + "/libcssystemutil.so", SystemUtil.getLibPath("cssystemutil"));
        assertEquals(r + "/lib/" + arch, SystemUtil.getLibDir());
        assertEquals(r + "/test/lib/" + arch, SystemUtil.getTestLibDir());
        assertEquals(r + "/bin/" + arch, SystemUtil.getLaunchDir());
        // Given an empty environment map, the Linux library path variable name is returned.
        assertEquals("LD_LIBRARY_PATH", SystemUtil.getPathName(Map.of()));
        // Plug-in folder choice: plugins when neither folder exists, server/plugins once only that
        // folder exists, and plugins again once both exist.
        assertEquals(r + "/plugins", SystemUtil.getPluginsDir());
        Files.createDirectories(root.resolve("server/plugins"));
        assertEquals(r + "/server/plugins", SystemUtil.getPluginsDir());
        Files.createDirectories(root.resolve("plugins"));
        assertEquals(r + "/plugins", SystemUtil.getPluginsDir());
        // API plug-ins fall back to the plug-in folder until apiplugins exists.
        assertEquals(r + "/plugins", SystemUtil.getApiPluginsDir());
        Files.createDirectories(root.resolve("apiplugins"));
        assertEquals(r + "/apiplugins", SystemUtil.getApiPluginsDir());
        // Without cs.javaroot the Java root is a java folder next to cs.root.
        assertEquals(root.getParent() + "/java", SystemUtil.getJavaRoot());
        System.setProperty("cs.javaroot", "/opt/java");
        assertEquals("/opt/java", SystemUtil.getJavaRoot());
        // Test data defaults to cs.root unless cs.testdata.root is set.
        assertEquals(r, SystemUtil.getTestDataRoot());
        System.setProperty("cs.testdata.root", "/data");
        assertEquals("/data", SystemUtil.getTestDataRoot());
    }

    @Test
    void csRootSearchOrder(@TempDir Path tmp) throws Exception {
        // This call leaves cs.root set, so fl.root below is ignored until cs.root is cleared.
        String installed = SystemUtil.getCsRoot();
        System.setProperty("fl.root", "/fl");
        assertEquals(installed, SystemUtil.getCsRoot());
        System.clearProperty("cs.root");
        assertEquals("/fl", SystemUtil.getCsRoot());
        System.clearProperty("fl.root");
        Path server = Files.createDirectories(tmp.resolve("install/server"));
        // The install area points at a server folder. Its parent becomes cs.root and is also
        // written back to the cs.root property.
        System.setProperty("osgi.install.area", server.toUri().toString());
        assertEquals(tmp.resolve("install").toString(), SystemUtil.getCsRoot());
        assertEquals(tmp.resolve("install").toString(), System.getProperty("cs.root"));
        System.clearProperty("cs.root");
        // With no cs.root, no fl.root and an install area that does not exist, getCsRoot throws.
        System.setProperty("osgi.install.area", "file:/no/such/folder/");
        RuntimeException none = assertThrows(RuntimeException.class, SystemUtil::getCsRoot);
        assertEquals("Not possible to determine the installation path 'cs.root'.", none.getMessage());
        // Even with the bad install area still set, a matching jar inside a plugins folder on
        // java.class.path makes the folder holding plugins cs.root.
        Path jar = Files.createDirectories(tmp.resolve("product/plugins")).resolve("com.zentaria.systemutils_1.0.0.jar");
        Files.createFile(jar);
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + jar);
        assertEquals(tmp.resolve("product").toString(), SystemUtil.getCsRoot());
    }

    @Test
    void apiClientSkipsTheNativeLibrary(@TempDir Path empty) throws Exception {
        System.setProperty("cs.root", empty.toString());
        // With an empty cs.root, start fails and names the full library path it tried.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> new CsPlugin().start(null));
        assertEquals("Could not load native library '" + empty + "/lib/" + arch + "/libcssystemutil.so'.",
                missing.getMessage());
        // cs.apiclient=on lets start succeed without the library and marks the process as a Java
        // application.
        System.setProperty("cs.apiclient", "on");
        new CsPlugin().start(null);
        assertNotNull(CsPlugin.getInstance());
        assertTrue(SystemUtil.isJavaApplication());
    }

    @Test
    void platformAndArchitecture() throws Exception {
        // The whole suite expects to run on Linux.
        assertTrue(SystemUtil.isLinux && !SystemUtil.isWindows() && !SystemUtil.isMacOSX);
        assertEquals(SystemUtil.Platform.LINUX, SystemUtil.Platform.current());
        boolean arm = System.getProperty("os.arch").equals("aarch64");
        assertEquals(arm, SystemUtil.isARM64Linux);
        assertEquals(arm ? SystemUtil.Architecture.ARM64 : SystemUtil.Architecture.X64, SystemUtil.Architecture.current());
        assertEquals(arm ? SystemUtil.GLNXARM64 : SystemUtil.GLNXA64, SystemUtil.getArch());
        assertEquals(arch.toUpperCase(), SystemUtil.getArchName());
        assertEquals("WIN64", SystemUtil.getArchName(SystemUtil.WIN64));
        // -1 is no known architecture constant, so getArchName throws.
        assertThrows(RuntimeException.class, () -> SystemUtil.getArchName(-1));
        assertTrue(SystemUtil.isCadSupported() && SystemUtil.isDNNSupported() && SystemUtil.isConstrDimSupported());
        // CAD import is expected only on x64.
        assertEquals(!arm, SystemUtil.isCadImportSupported());
        // Takes the first word after NAME= in /etc/os-release; for example NAME="Abc Linux" gives
        // Abc. That word must appear in the raw version, and its lower-case form must pass
        // isLinuxVersion.
        String name = Files.readAllLines(Path.of("/etc/os-release")).stream().filter(l -> l.startsWith("NAME="))
                .findFirst().get().replaceAll("NAME=\"?(\\w+).*", "$1");
        assertTrue(SystemUtil.getRawLinuxVersion().contains(name));
        assertTrue(SystemUtil.isLinuxVersion(name.toLowerCase()));
        assertFalse(SystemUtil.isLinuxVersion("NoSuchLinux 1.0"));
    }

    @Test
    void javaVersionComparisons() {
        // java.version is overridden with a 1.x form. The comparisons go part by part: _202 is
        // earlier than _301, and 1.8.0_202 is later than 1.7.9 but not later than 1.8.1.
        System.setProperty("java.version", "1.8.0_202");
        assertTrue(SystemUtil.isJavaVersionEarlierThan("1.8.0_301"));
        assertTrue(SystemUtil.isJavaVersionSame("1.8.0_202"));
        assertTrue(SystemUtil.isJavaVersionLaterThan("1.7.9"));
        assertFalse(SystemUtil.isJavaVersionLaterThan("1.8.1"));
        // Each of these strings is rejected with IllegalArgumentException rather than compared.
        for (String bad : new String[] {"17", "1.10.0", "1.8.x", "1.8.0.1"}) {
            assertThrows(IllegalArgumentException.class, () -> SystemUtil.isJavaVersionSame(bad), bad);
        }
    }
}
