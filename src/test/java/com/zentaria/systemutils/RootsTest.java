/*
 * Checks how SystemUtil derives library, output, compare and documentation roots, searches for
 * external files, reports documentation and update server settings, and reads host names. Each
 * test sets system properties and compares the strings that come back. The properties are JVM-wide
 * and almost none are cleared, so each assertion reads the state the earlier lines left, and the
 * order of steps matters. JUnit temporary folders supply real directories wherever a lookup tests
 * for a folder or creates one.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design jobs 8-11: library and output roots, external files, documentation server, host. */
class RootsTest {

    /**
     * The parts root is cs.testdata.root plus /parts once test-data roots are switched on. A blank
     * cs.partsroot sends it back to the install root's parts folder.
     */
    @Test
    void libraryRootsFallBackInOrder() {
        String root = SystemUtil.getCsRoot();
        assertEquals(root + "/doc", SystemUtil.getDocRoot());
        System.setProperty("cs.tusetestdatalibraryroots", "true");
        System.setProperty("cs.testdata.root", "/data");
        assertEquals("/data/parts", SystemUtil.getPartsRoot());
        System.setProperty("cs.partsroot", " ");
        assertEquals(root + "/parts", SystemUtil.getPartsRoot());
        // Doubled and trailing slashes are removed, so /lib//addins/ comes back as /lib/addins.
        System.setProperty("cs.addinsroot", "/lib//addins/");
        assertEquals("/lib/addins", SystemUtil.getAddinsRoot());
        // The traced precedence for the applications root is cs.client.applicationsroot, then
        // cs.tapplicationsroot, then cs.applicationsroot.
        System.setProperty("cs.applicationsroot", "/lib/apps");
        System.setProperty("cs.tapplicationsroot", "/test/apps");
        assertEquals("/test/apps", SystemUtil.getApplicationsRoot());
        System.setProperty("cs.client.applicationsroot", "/client/apps");
        assertEquals("/client/apps", SystemUtil.getApplicationsRoot());
        // Clearing the applications root removes only the client property, so the lookup falls
        // back one step to /test/apps.
        SystemUtil.clearLibraryRoot("applications");
        assertNull(System.getProperty("cs.client.applicationsroot"));
        assertEquals("/test/apps", SystemUtil.getApplicationsRoot());
        assertEquals("", SystemUtil.getTestApplicationsRoot("Zentaria"));
    }

    /**
     * The output root defaults to a folder under user.home. With cs.toutputroot set to /out/, the
     * trailing slash is dropped. The debug variant inserts debug and the cs.locale value, giving
     * /out/debug/de_DE/trace.
     */
    @Test
    void outputAndCompareRoots(@TempDir Path tmp) throws Exception {
        String parent = new File(SystemUtil.getCsRoot()).getParent();
        assertEquals(System.getProperty("user.home") + "/comsoloutput/models", SystemUtil.getOutputRootDir("models"));
        System.setProperty("cs.toutputroot", "/out/");
        assertEquals("/out/models", SystemUtil.getOutputRootDir("models"));
        System.setProperty("cs.locale", "de_DE");
        assertEquals("/out/debug/de_DE/trace", SystemUtil.getDebugOutputRootDir("trace"));
        // A per-kind root of <install parent>/models becomes <install
        // parent>/locales/de_DE/models. Any other per-kind root, such as /elsewhere, only gets the
        // locale appended.
        System.setProperty("cs.toutputroot.models", parent + "/models");
        assertEquals(parent + "/locales/de_DE/models", SystemUtil.getOutputRootDir("models"));
        System.setProperty("cs.toutputroot.models", "/elsewhere");
        assertEquals("/elsewhere/de_DE", SystemUtil.getOutputRootDir("models"));

        // The compare root stays null until models/de_DE exists under cs.tcompareroot, so the
        // directory's presence decides the result.
        System.setProperty("cs.tcompareroot", tmp.toString());
        assertNull(SystemUtil.getCompareRootDir("models"));
        Files.createDirectories(tmp.resolve("models/de_DE"));
        assertEquals(tmp + "/models/de_DE", SystemUtil.getCompareRootDir("models"));

        // The app docs path is cs.appdocsroot plus /docs, and asking for it creates that folder.
        System.setProperty("cs.appdocsroot", tmp.toString());
        assertEquals(tmp + "/docs", SystemUtil.getAppDocsPath());
        assertTrue(tmp.resolve("docs").toFile().isDirectory());
    }

    /**
     * data.txt is placed in lib1, lib2/sub and the cs.path folder but not in the model folder. The
     * library path joins lib1 and lib2 with the platform separator. lib1 is the first hit while
     * the model folder lacks the file.
     */
    @Test
    void externalFilesAreSearchedInOrder(@TempDir Path tmp) throws Exception {
        Path model = Files.createDirectories(tmp.resolve("model"));
        Path lib1 = Files.createDirectories(tmp.resolve("lib1"));
        Path lib2 = Files.createDirectories(tmp.resolve("lib2/sub"));
        Path path = Files.createDirectories(tmp.resolve("path"));
        for (Path dir : Arrays.asList(lib1, lib2, path)) {
            Files.createFile(dir.resolve("data.txt"));
        }
        String libPath = lib1 + File.pathSeparator + tmp.resolve("lib2");
        System.setProperty("cs.path", path.toString());
        File found = SystemUtil.resolveExternalFile("data.txt", model.toString(), libPath, true);
        assertEquals(lib1.resolve("data.txt").toFile(), found);
        // A relative path with folders is tried as it is before its file name alone.
        assertEquals(lib2.resolve("data.txt").toFile(),
                SystemUtil.resolveExternalFile("sub/data.txt", model.toString(), libPath, false));
        // Only the file name of a Windows path counts here.
        assertEquals(path.resolve("data.txt").toFile(),
                SystemUtil.resolveExternalFile("C:\\models\\data.txt", model.toString(), null, false));
        // Once the model folder holds data.txt, it is found before any library folder.
        Files.createFile(model.resolve("data.txt"));
        assertEquals(model.resolve("data.txt").toFile(),
                SystemUtil.resolveExternalFile("data.txt", model.toString(), libPath, false));
        // A path naming an existing file is returned without any search folders. A missing or
        // empty name gives null.
        assertEquals(found, SystemUtil.resolveExternalFile(found.getPath(), null, null, false));
        assertNull(SystemUtil.resolveExternalFile("missing.txt", model.toString(), libPath, true));
        assertNull(SystemUtil.resolveExternalFile("", null, null, false));
    }

    /**
     * The defaults are localhost, http, port 8090 and no proxy, with the search server on
     * localhost port 8693. A non-numeric cs.solrport such as 80a falls back to 8693, but a
     * non-numeric cs.docport gives an empty port.
     */
    @Test
    void documentationServerSettings() {
        assertEquals("localhost", SystemUtil.getDocHost());
        assertEquals("http", SystemUtil.getDocScheme());
        assertEquals("8090", SystemUtil.getDocPort());
        assertFalse(SystemUtil.isDocProxy());
        assertEquals("localhost", SystemUtil.getSolrHost());
        assertEquals("8693", SystemUtil.getSolrPort());
        System.setProperty("cs.solrhost", "solr");
        System.setProperty("cs.solrport", "80a");
        System.setProperty("cs.docport", "x");
        assertEquals("solr", SystemUtil.getSolrHost());
        assertEquals("8693", SystemUtil.getSolrPort());
        assertEquals("", SystemUtil.getDocPort());
        System.setProperty("cs.docapplication", "on");
        System.clearProperty("cs.docport");
        assertEquals("8390", SystemUtil.getDocPort());
        // Setting cs.docsource to online moves both hosts to ZENTARIA_ONLINE_DOC_HOST, switches to
        // https with an empty port, and turns the proxy flag on.
        System.setProperty("cs.docsource", "online");
        assertEquals(SystemUtil.ZENTARIA_ONLINE_DOC_HOST, SystemUtil.getDocHost());
        assertEquals(SystemUtil.ZENTARIA_ONLINE_DOC_HOST, SystemUtil.getSolrHost());
        assertEquals("https", SystemUtil.getDocScheme());
        assertEquals("", SystemUtil.getDocPort());
        assertTrue(SystemUtil.isDocProxy());
        // The initial topic is handed out once, so the second call returns null.
        System.setProperty("cs.doctopic", "help_1");
        assertEquals("help_1", SystemUtil.getInitialDocTopic());
        assertNull(SystemUtil.getInitialDocTopic());
        System.setProperty("cs.modelupdateurl", "http://updates");
        assertEquals("http://updates", SystemUtil.getCustomLibraryUpdateServerURL());
        assertEquals("15", SystemUtil.getLibraryUpdateTimeoutInSeconds());
        assertEquals("6.3", SystemUtil.getLibraryUpdateVersion("6.3"));
        assertFalse(SystemUtil.isLibraryUpdateLocalDownload());
    }

    /**
     * The three host values must match InetAddress.getLocalHost. The IPv4 list skips loopback
     * 127.x and link-local 169.254.x addresses. The external string is the canonical name followed
     * by one comma-separated entry per listed address, so it has one field more than the list.
     */
    @Test
    void hostAndNetwork() throws Exception {
        InetAddress local = InetAddress.getLocalHost();
        assertEquals(local.getHostName(), SystemUtil.getHostName());
        assertEquals(local.getHostAddress(), SystemUtil.getHostAddress());
        assertEquals(local.getCanonicalHostName(), SystemUtil.getCanonicalHostName());
        String[] addresses = SystemUtil.getIPv4Addresses();
        for (String address : addresses) {
            assertFalse(address.startsWith("127.") || address.startsWith("169.254."), address);
        }
        String external = SystemUtil.getHostAdressExternal();
        assertEquals(SystemUtil.getCanonicalHostName(), external.split(",")[0]);
        assertEquals(addresses.length, external.split(",").length - 1);
        assertTrue(SystemUtil.isValidHostname("a.b-c.example"));
        assertTrue(SystemUtil.isValidHostname("x"));
        // The rejected names are an empty name, a leading or trailing hyphen, an underscore, an
        // empty label, a 64-character label, and 127 copies of a. plus ab. That last name is 256
        // characters long although every label is short.
        for (String bad : new String[] {"", "-a", "a-", "a_b", "a..b", "a".repeat(64), "a.".repeat(127) + "ab"}) {
            assertFalse(SystemUtil.isValidHostname(bad), bad);
        }
    }
}
