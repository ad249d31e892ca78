/*
 * Checks the temporary folder tree. cs.tmpdir names a system temp folder, and inside it a process
 * folder named cs plus digits holds temp files, named files, a tempscheme folder and per-model
 * folders. Node numbers add N-prefixed subfolders inside it. cs.tmpdir is set once before all
 * tests from a static JUnit folder, so both tests share one tree.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design job 5: temporary files and folders. */
class TempFilesTest {
    @TempDir
    static Path system;

    @BeforeAll
    static void useTmpdir() {
        System.setProperty("cs.tmpdir", system.resolve("tmp").toString());
    }

    @Test
    void tempFilesLiveInOneFolderUnderCsTmpdir() throws Exception {
        assertEquals(system.resolve("tmp").toString(), SystemUtil.getSystemTempDir());
        assertTrue(system.resolve("tmp").toFile().isDirectory());
        File temp = new File(SystemUtil.getTempDir());
        assertEquals(system.resolve("tmp").toFile(), temp.getParentFile());
        assertTrue(temp.getName().matches("cs\\d+"));
        File file = SystemUtil.createTempFile("pre", ".txt");
        assertEquals(temp, file.getParentFile());
        assertTrue(file.getName().startsWith("pre") && file.getName().endsWith(".txt"));
        // Asking twice for the same name keeps the name but puts the second file in a subfolder of
        // the process folder.
        File named = SystemUtil.createNamedTempFile("a.txt");
        File again = SystemUtil.createNamedTempFile("a.txt");
        assertEquals(new File(temp, "a.txt"), named);
        assertEquals("a.txt", again.getName());
        assertEquals(temp, again.getParentFile().getParentFile());
        assertTrue(new File(SystemUtil.getRndTempSchemePath()).getParentFile().equals(new File(temp, "tempscheme")));
        assertTrue(SystemUtil.isTempFile(file.getPath()));
        assertFalse(SystemUtil.isTempFile("/etc/hosts"));
        assertFalse(SystemUtil.isTempFile(""));
        // After the process folder is deleted, checkTempDir recreates it at the same path, and new
        // temp files go there again.
        SystemUtil.deleteDirectory(temp);
        assertFalse(temp.exists());
        assertEquals(temp.getPath(), SystemUtil.checkTempDir());
        assertTrue(temp.isDirectory());
        File recreated = SystemUtil.createTempFile(".tmp");
        assertEquals(temp, recreated.getParentFile());
        // Node 3 gets a folder with an N3 prefix inside the process folder. The node number is
        // global state, so it is reset to 0 before the test ends.
        SystemUtil.setNodeNumber(3);
        File node = new File(SystemUtil.getTempDir());
        assertEquals(temp, node.getParentFile());
        assertTrue(node.getName().startsWith("N3"));
        assertTrue(new File(SystemUtil.getRndTmpDirPath()).getName().startsWith("N3"));
        SystemUtil.setNodeNumber(0);
    }

    /**
     * Each model tag maps to one folder, reused on repeat calls and distinct per tag. Retagging
     * moves the folder to the new tag, and removal deletes it and forgets the tag, so a new folder
     * follows. A null tag is rejected with IllegalArgumentException.
     */
    @Test
    void modelFoldersAreTaggedRetaggedAndRemoved() throws Exception {
        String dir = SystemUtil.getTempDirForModel("model1");
        assertEquals(dir, SystemUtil.getTempDirForModel("model1"));
        assertNotEquals(dir, SystemUtil.getTempDirForModel("model2"));
        assertEquals(new File(SystemUtil.getModelTempBaseDir()), new File(dir).getParentFile());
        assertEquals(new File(dir), SystemUtil.createTempFileForModel("model1", ".mph").getParentFile());
        assertEquals(new File(dir, "geom.txt"), SystemUtil.createNamedTempFileForModel("model1", "geom.txt"));
        SystemUtil.reTagTmpDirForModel("model1", "model3");
        assertEquals(dir, SystemUtil.getTempDirForModel("model3"));
        SystemUtil.removeTmpDirForModel("model3");
        assertFalse(new File(dir).exists());
        assertNotEquals(dir, SystemUtil.getTempDirForModel("model1"));
        assertThrows(IllegalArgumentException.class, () -> SystemUtil.getTempDirForModel(null));
        assertThrows(IllegalArgumentException.class, () -> SystemUtil.createTempFileForModel(null, ".x"));
    }
}
