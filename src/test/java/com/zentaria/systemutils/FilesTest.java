/*
 * Checks the file and text helpers of SystemUtil against real files in a JUnit temporary
 * directory: clearing workspace folders marked with a directory.rm file, file access checks,
 * copying, free disk space, archive entries and string helpers. Several steps set system
 * properties and then call the same helper again, so the order of setting and asserting within
 * each test is what is being checked. No property set here is cleared afterwards.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design jobs 19-21: workspace clean-up, file helpers, text helpers. */
class FilesTest {

    @Test
    void uniqueWorkspacesMarkedForRemovalAreCleared(@TempDir Path tmp) throws Exception {
        // ws1 is the current instance area, ws0 carries the directory.rm marker and ws2 has none,
        // so only ws0 may go.
        Path current = Files.createDirectories(tmp.resolve("workspaces/ws1"));
        Path marked = Files.createDirectories(tmp.resolve("workspaces/ws0/sub"));
        // The path goes up from sub, so the marker lands inside ws0 itself, next to sub.
        Files.createFile(marked.resolve("../directory.rm"));
        Path kept = Files.createDirectories(tmp.resolve("workspaces/ws2"));
        // The instance area is given as a file: URI, and the workspaces searched are the siblings
        // of ws1.
        System.setProperty("osgi.instance.area", current.toUri().toString());
        SystemUtil.clearInstanceAndConfigurationFiles();
        // Without cs.uniqueworkspace=on the first call leaves every folder in place.
        assertTrue(marked.getParent().toFile().exists() && kept.toFile().exists(), "only with cs.uniqueworkspace=on");
        System.setProperty("cs.uniqueworkspace", "on");
        SystemUtil.clearInstanceAndConfigurationFiles();
        // With the switch on, the marked ws0 is removed together with its contents, while the
        // unmarked ws2 survives and gets no marker.
        assertFalse(marked.getParent().toFile().exists());
        assertTrue(kept.toFile().exists());
        assertFalse(kept.resolve("directory.rm").toFile().exists());
    }

    @Test
    void fileHelpers(@TempDir Path tmp) throws Exception {
        File source = tmp.resolve("a.txt").toFile();
        // A file that does not exist yet is neither readable nor writeable, yet it counts as
        // read-only.
        assertFalse(SystemUtil.isReadableFile(source) || SystemUtil.isWriteableFile(source));
        assertTrue(SystemUtil.isReadOnly(source));
        Files.writeString(source.toPath(), "data");
        assertTrue(SystemUtil.isReadableFile(source) && SystemUtil.isWriteableFile(source));
        assertFalse(SystemUtil.isReadOnly(source));
        // A directory is not a readable file.
        assertFalse(SystemUtil.isReadableFile(tmp.toFile()));

        // The new/dir parents do not exist, so copyFile must create them.
        File target = tmp.resolve("new/dir/b.txt").toFile();
        SystemUtil.copyFile(source, target);
        assertEquals("data", Files.readString(target.toPath()));
        // Copying a file onto itself returns without throwing.
        SystemUtil.copyFile(source, source);
        // A directory as the source fails, with a message made of the key, then '#', then the
        // source path.
        IOException failed = assertThrows(IOException.class, () -> SystemUtil.copyFile(target.getParentFile(), source));
        assertEquals("Failed_to_copy_file_X#" + target.getParent(), failed.getMessage());

        // The two readings may differ by up to 1 << 24 bytes (16 MiB), because usable space can
        // change between the calls.
        assertEquals(tmp.toFile().getUsableSpace(), SystemUtil.getFreeDisk(tmp.toString()), 1 << 24);
        // A folder that does not exist reports 0 instead of throwing.
        assertEquals(0, SystemUtil.getFreeDisk("/no/such/folder"));

        File zip = tmp.resolve("a.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // With true the file is deleted after it is archived, as the checks below show; with
            // false it stays.
            SystemUtil.addArchiveEntry(out, "docs", "c.txt", target, true);
            // An empty folder gives the bare entry name with no leading slash.
            SystemUtil.addArchiveEntry(out, "", "d.txt", source, false);
        }
        assertFalse(target.exists());
        assertTrue(source.exists());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            assertEquals("docs/c.txt", in.getNextEntry().getName());
            assertEquals("data", new String(in.readAllBytes()));
            assertEquals("d.txt", in.getNextEntry().getName());
        }
        // ü lies inside ISO-8859-1 and the euro sign does not.
        assertTrue(SystemUtil.isValid_ISO_8859_1("Zürich"));
        assertFalse(SystemUtil.isValid_ISO_8859_1("5 €"));
    }

    @Test
    void textHelpers() {
        // By default the part before the backslash is dropped and the name is lower-cased;
        // cs.normalizeusername=off keeps it unchanged.
        assertEquals("user", SystemUtil.normalizeUserName("CORP\\User"));
        System.setProperty("cs.normalizeusername", "off");
        assertEquals("CORP\\User", SystemUtil.normalizeUserName("CORP\\User"));
        assertEquals("a b", SystemUtil.unQuote("\"a b\""));
        assertNull(SystemUtil.unQuote(null));
        // escapePath keeps a quoted path that has a blank, quotes an unquoted one that has a
        // blank, and strips the quotes from one without a blank.
        assertEquals("\"a b\"", SystemUtil.escapePath("\"a b\""));
        assertEquals("\"a b\"", SystemUtil.escapePath("a b"));
        assertEquals("/a/b", SystemUtil.escapePath("\"/a/b\""));
        assertTrue(SystemUtil.generateRandomPassword(16).matches("[0-9a-z]{16}"));

        // With none of cs.open, cs.edit or cs.run set there is no file. Otherwise the result pairs
        // the value with the property name, and cs.edit beats cs.run while cs.open beats cs.edit.
        assertNull(SystemUtil.getCommandLineFilename());
        System.setProperty("cs.run", "r.mph");
        System.setProperty("cs.edit", "e.mph");
        assertArrayEquals(new String[] {"e.mph", "cs.edit"}, SystemUtil.getCommandLineFilename());
        System.setProperty("cs.open", "o.mph");
        assertArrayEquals(new String[] {"o.mph", "cs.open"}, SystemUtil.getCommandLineFilename());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a capture stream and restored in finally, so a failure cannot
        // leave later tests printing into the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            SystemUtil.consolePrintln("Zentaria\u2122");
        } finally {
            System.setOut(out);
        }
        // The trademark character arrives unchanged, followed by the platform line separator.
        assertEquals("Zentaria\u2122" + System.lineSeparator(), printed.toString());
    }
}
