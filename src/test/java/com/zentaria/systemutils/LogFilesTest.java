/*
 * Checks that log files live under the logs and sessions folders of cs.prefsdir. The main log path
 * reuses the oldest numbered log file after deleting it, and session solver logs older than the
 * retention in days are removed. logFile backdates modification times, so a file's age can be set
 * without waiting.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design job 7: log files. */
class LogFilesTest {

    /**
     * Creates an empty file and sets its last-modified time daysOld days back; createFile throws
     * if the file already exists.
     */
    static File logFile(Path dir, String name, long daysOld) throws Exception {
        File file = Files.createFile(dir.resolve(name)).toFile();
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
        return file;
    }

    @Test
    void logFilesRotateOutTheOldestAndSessionLogsExpire(@TempDir Path prefs) throws Exception {
        System.setProperty("cs.prefsdir", prefs.toString());
        Path logs = Files.createDirectories(prefs.resolve("logs"));
        for (int i = 1; i <= 10; i++) {
            // Files 1 to 10 are 19 down to 10 days old, except file 4 at 30 days, so file 4 is the
            // oldest and is the one reused.
            logFile(logs, "zentaria" + i + ".log", i == 4 ? 30 : 20 - i);
        }
        assertEquals(logs.resolve("zentaria4.log").toString(), SystemUtil.getLogFilePath());
        assertFalse(logs.resolve("zentaria4.log").toFile().exists());
        assertEquals(logs.toString(), SystemUtil.getLogFileDirectory());

        Path sessions = Files.createDirectories(prefs.resolve("sessions"));
        File old = logFile(sessions, "solverlog_old.log", 10);
        File recent = logFile(sessions, "solverlog_recent.log", 2);
        File other = logFile(sessions, "other.log", 10);
        // With 5 days of retention, the 10-day solverlog is deleted and the 2-day one kept, while
        // other.log survives because it lacks the solverlog_ prefix.
        System.setProperty("cs.logfileretention", "5");
        String session = SystemUtil.getSessionLogFilePath();
        assertTrue(new File(session).getName().matches(
                "solverlog_\\d{4}-\\d\\d-\\d\\d_\\d{6}_" + SystemUtil.getCurrentPid() + "\\.log"));
        assertEquals(sessions.toString(), SystemUtil.getSessionLogFileDirectory());
        assertEquals(session, System.getProperty("cs.sessionlogfile"));
        assertFalse(old.exists());
        assertTrue(recent.exists() && other.exists());
    }
}
