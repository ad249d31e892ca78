/*
 * Checks where SystemUtil puts settings folders. It covers each settings type under a user.home
 * moved into a JUnit folder, the runtime, install and service mode properties, and a cs.prefsdir
 * override. It also checks which numbered log file is picked in that folder. The mode properties
 * are cleared again so later lookups see the default mode, while cs.prefsdir stays set to the end.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.systemutils.SystemUtil.SettingsDirectoryType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design job 6: settings and user folders, and the first free log file of job 7. */
class SettingsTest {

    @Test
    void settingsFoldersByTypeAndPrefsdir(@TempDir Path tmp) throws Exception {
        String home = tmp.resolve("home").toString();
        System.setProperty("user.home", home);
        assertEquals(home, SystemUtil.getUserHome());
        // Each settings type adds its own suffix to the same base name. RUNTIME instead takes the
        // given path with doubled and trailing slashes removed.
        assertEquals(home + "/.zentaria/v63", SystemUtil.getSettingsDirName(SettingsDirectoryType.DEFAULT, null));
        assertEquals(home + "/.zentaria/v63server", SystemUtil.getSettingsDirName(SettingsDirectoryType.SERVER, null));
        assertEquals(home + "/.zentaria/v63modelmanagerserver",
                SystemUtil.getSettingsDirName(SettingsDirectoryType.MODELMANAGERSERVER, null));
        assertEquals("/a/b", SystemUtil.getSettingsDirName(SettingsDirectoryType.RUNTIME, "/a//b/"));
        assertEquals("v63", SystemUtil.getNonCustomSettingsDirectoryFileName());
        // The modes override in order: runtime, then install, then service, each replacing the
        // suffix of the one before.
        System.setProperty("cs.runtimemode", "on");
        assertEquals("v63runtime", SystemUtil.getNonCustomSettingsDirectoryFileName());
        System.setProperty("cs.install", "1");
        assertEquals("v63installer", SystemUtil.getNonCustomSettingsDirectoryFileName());
        System.setProperty("cs.service", "1");
        assertEquals("v63server", SystemUtil.getNonCustomSettingsDirectoryFileName());
        System.clearProperty("cs.service");
        System.clearProperty("cs.install");
        System.clearProperty("cs.runtimemode");
        assertEquals(home + "/.comsolmodelmanagerdata/databases", SystemUtil.getDefaultLocalDatabasesDirRoot());
        assertEquals(SystemUtil.getCsRoot(), SystemUtil.getInstallSecurityPrefsRoot());
        assertEquals(new File(SystemUtil.getCsRoot(), "zentaria.prefs"), SystemUtil.getInstallDefaultPrefsFile());

        Path prefs = Files.createDirectories(tmp.resolve("prefs"));
        // The trailing slash on cs.prefsdir is dropped. The help and client settings dirs and the
        // colour folders then all sit in it, and the colors folder exists after the call.
        System.setProperty("cs.prefsdir", prefs + "/");
        assertEquals(prefs.toString(), SystemUtil.getSettingsDirName());
        assertTrue(SystemUtil.hasCustomSettingsDir());
        assertEquals("prefs", SystemUtil.getSettingsDirectoryFileName());
        assertEquals(prefs.resolve("colortables").toFile(), SystemUtil.getColorTablesDir());
        assertTrue(SystemUtil.getColorsDir().isDirectory());
        assertEquals(prefs.toString(), SystemUtil.getHelpSettingsRoot());
        assertEquals(prefs.toString(), SystemUtil.getClientSettingsDir());

        // The log file is the first of zentaria1..10.log that does not exist.
        Files.createDirectories(prefs.resolve("logs"));
        Files.createFile(prefs.resolve("logs/zentaria1.log"));
        // With zentaria1.log taken, zentaria2.log is chosen, and the same path is also stored in
        // cs.logfile.
        assertEquals(prefs.resolve("logs/zentaria2.log").toString(), SystemUtil.getLogFilePath());
        assertEquals(SystemUtil.getLogFilePath(), System.getProperty("cs.logfile"));
    }
}
