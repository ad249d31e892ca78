/*
 * Checks the modes SystemUtil derives from cs.* system properties, the client platform with its
 * path helpers, and per-session counters and memory. clearModes runs after every test: it clears
 * each cs.* property except cs.root and switches the running-test flag off, so each test starts
 * with no modes set. It does not reset the client platform, client root or counters.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.systemutils.SystemUtil.Architecture;
import com.zentaria.systemutils.SystemUtil.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Design jobs 17, 18 and 22: modes from properties, the client platform, session state. */
class ModesTest {

    @AfterEach
    void clearModes() {
        // cs.root is spared, so the install root found earlier stays in place.
        System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("cs.") && !n.equals("cs.root"))
                .forEach(System::clearProperty);
        SystemUtil.setRunningTest(false);
    }

    @Test
    void modesFromProperties() {
        assertFalse(SystemUtil.isDevelop() || SystemUtil.isRunningTest() || SystemUtil.isCluster());
        System.setProperty("cs.develop", "on");
        System.setProperty("cs.testrun", "on");
        System.setProperty("cs.cluster", "on");
        assertTrue(SystemUtil.isDevelop() && SystemUtil.isRunningTest() && SystemUtil.isCluster());
        // cs.runtimemode turns runtime mode on, but cs.standalonecompiler overrides it.
        System.setProperty("cs.runtimemode", "on");
        assertTrue(SystemUtil.isRuntimeMode());
        System.setProperty("cs.standalonecompiler", "on");
        assertFalse(SystemUtil.isRuntimeMode());
        System.clearProperty("cs.standalonecompiler");
        // The cs.gui value llsw maps to the CAD desktop type checked below. swt does not, until
        // cs.emulatormode=cad makes it a CAD desktop again.
        System.setProperty("cs.gui", "llsw");
        assertEquals(SystemUtil.DesktopType.SolidWorks, SystemUtil.getDesktopType());
        assertTrue(SystemUtil.isCadDesktop());
        System.setProperty("cs.gui", "swt");
        assertFalse(SystemUtil.isCadDesktop());
        System.setProperty("cs.emulatormode", "cad");
        assertTrue(SystemUtil.isCadDesktop());
        // The cad emulator mode also makes this a thin client for which onlyUseLiveLinkOnServer
        // holds.
        assertTrue(SystemUtil.isThinClient() && SystemUtil.onlyUseLiveLinkOnServer());
        System.setProperty("cs.appserver", "1");
        // Once cs.appserver is set, the non-custom settings file name is v63server.
        assertEquals("v63server", SystemUtil.getNonCustomSettingsDirectoryFileName());

        // Asking before setSWTRendering throws, and a second setSWTRendering also throws, so the
        // value can be set only once.
        assertThrows(RuntimeException.class, SystemUtil::isSWTRendering);
        System.setProperty("cs.2drend", "SWT");
        SystemUtil.setSWTRendering();
        assertTrue(SystemUtil.isSWTRendering());
        assertThrows(RuntimeException.class, SystemUtil::setSWTRendering);
    }

    @Test
    void unreleasedFunctionality() throws Exception {
        // Off with no modes set, on with cs.cluster.
        assertFalse(SystemUtil.isUnreleasedFunctionalityAllowed());
        System.setProperty("cs.cluster", "on");
        assertTrue(SystemUtil.isUnreleasedFunctionalityAllowed());
        // While tests are running, the handle switches the feature off until it is closed, but
        // cs.develop still turns it on inside that scope.
        SystemUtil.setRunningTest(true);
        try (AutoCloseable off = SystemUtil.turnOffUnreleasedFunctionalityInTests()) {
            assertFalse(SystemUtil.isUnreleasedFunctionalityAllowed());
            System.setProperty("cs.develop", "on");
            assertTrue(SystemUtil.isUnreleasedFunctionalityAllowed());
            System.clearProperty("cs.develop");
        }
        // After the handle closes, cs.tsavemodels turns it off. The answer stays false after the
        // property is cleared, because it is decided once while tests run.
        System.setProperty("cs.tsavemodels", "on");
        assertFalse(SystemUtil.isUnreleasedFunctionalityAllowed());
        System.clearProperty("cs.tsavemodels");
        assertFalse(SystemUtil.isUnreleasedFunctionalityAllowed(), "decided once while running tests");
    }

    @Test
    void clientPlatformAndPaths() {
        // standardizePath trims blanks, merges doubled separators and drops a trailing one. A
        // leading \\ share prefix and a file: URI are kept as they are, and blanks alone give an
        // empty string.
        assertEquals("/a/b", SystemUtil.standardizePath("  /a//b/ "));
        assertEquals("\\\\host\\share\\dir", SystemUtil.standardizePath("\\\\host/share//dir\\", "\\"));
        assertEquals("file:///a//b/", SystemUtil.standardizePath("file:///a//b/", "/"));
        assertEquals("", SystemUtil.standardizePath("   "));
        // Before any client is set, the client platform is the server's and hasClient is false.
        assertEquals(Platform.LINUX, SystemUtil.getClientPlatform());
        assertFalse(SystemUtil.hasClient());
        // getFilename splits on backslash even on a Linux server.
        assertEquals("b.txt", SystemUtil.getFilename("C:\\a\\b.txt"));

        // From here the client is Windows on ARM64: both separators are accepted, the path
        // separator is a semicolon and lines end with CRLF.
        SystemUtil.setClientPlatform(Platform.WINDOWS);
        SystemUtil.setClientArchitecture(Architecture.ARM64);
        assertTrue(SystemUtil.isWindowsClient() && SystemUtil.isARM64Client() && !SystemUtil.isLinuxClient());
        assertArrayEquals(new String[] {"\\", "/"}, SystemUtil.getAllClientFileSeparators());
        assertEquals(";", SystemUtil.getClientPathSeparator());
        assertEquals("\r\n", SystemUtil.getClientLineSeparator());
        // For a Windows client, backslashes are turned into slashes for the server.
        assertEquals("C:/models/a.mph", SystemUtil.convertClientPathToServer("C:\\models\\a.mph"));
        // The client root and settings folder are standardized with backslashes for a Windows
        // client.
        SystemUtil.setClientRoot("C:/Program Files//Zentaria/");
        assertEquals("C:\\Program Files\\Zentaria", SystemUtil.getClientRoot());
        // The launch folder is bin plus the server's lower-cased architecture name, under the
        // client root.
        assertEquals("C:\\Program Files\\Zentaria\\bin\\" + SystemUtil.getArchName().toLowerCase(),
                SystemUtil.getClientLaunchDir());
        SystemUtil.setClientSettingsDir("C:/Users/u/.zentaria/");
        assertEquals("C:\\Users\\u\\.zentaria", SystemUtil.getClientSettingsDir());

        SystemUtil.setClientPlatform(Platform.MACOSX);
        assertTrue(SystemUtil.isMacOSXClient());
        assertEquals(":", SystemUtil.getClientPathSeparator());
        // For a macOS client, backslashes are left as they are.
        assertEquals("a\\b", SystemUtil.convertClientPathToServer("a\\b"));
    }

    @Test
    void sessionState() {
        // Application preview numbers start at 1 and start again after a reset.
        // getCurrentDialogPreviewNumber repeats the last number without advancing, and
        // getNewDialogPreviewNumber advances it.
        assertEquals("1", SystemUtil.getNewPreviewNumber());
        assertEquals("2", SystemUtil.getNewPreviewNumber());
        SystemUtil.resetApplicationPreviewCounter();
        assertEquals("1", SystemUtil.getNewPreviewNumber());
        assertEquals("1", SystemUtil.getCurrentDialogPreviewNumber());
        assertEquals("2", SystemUtil.getNewDialogPreviewNumber());
        assertEquals("3", SystemUtil.getNewDialogPreviewNumber());
        assertEquals("3", SystemUtil.getCurrentDialogPreviewNumber());

        // updateMaxMemory keeps the largest value seen, so 200 after 300 leaves 300; while tests
        // run, getMaxMemory reports 0.
        SystemUtil.updateMaxMemory(300);
        SystemUtil.updateMaxMemory(200);
        assertEquals(300, SystemUtil.getMaxMemory());
        SystemUtil.setRunningTest(true);
        assertEquals(0, SystemUtil.getMaxMemory());
    }
}
