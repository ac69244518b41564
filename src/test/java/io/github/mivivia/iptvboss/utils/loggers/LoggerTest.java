/*
 * Checks LoggerManager and Logger against a temporary data folder. Before each test, the private
 * static IPTVBoss.mainFolder is set to that folder by reflection. After each test, all loggers are
 * closed, the level is reset to INFO and the previous folder is put back. The test writes at
 * several levels and checks the dated file reported by getCurrentLogs, its line endings, stack
 * traces and filtering by the static level.
 */
package io.github.mivivia.iptvboss.utils.loggers;

import io.github.mivivia.iptvboss.IPTVBoss;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerTest {

    @TempDir
    Path folder;

    private Object previousMainFolder;

    @BeforeEach
    void useTheTempFolderAsDataFolder() throws Exception {
        // What "-directory DIR" sets at startup.
        Field mainFolder = IPTVBoss.class.getDeclaredField("mainFolder");
        mainFolder.setAccessible(true);
        // The old value is kept so that later tests in the same JVM see the original folder again.
        previousMainFolder = mainFolder.get(null);
        mainFolder.set(null, folder.toString() + File.separator);
    }

    @AfterEach
    void restore() throws Exception {
        // The level is static, so it is reset here to keep VERBOSE from carrying over into other
        // tests.
        LoggerManager.getInstance().closeAll();
        LoggerManager.setLogLevel(LogLevel.INFO);
        Field mainFolder = IPTVBoss.class.getDeclaredField("mainFolder");
        mainFolder.setAccessible(true);
        mainFolder.set(null, previousMainFolder);
    }

    @Test
    void linesGoToADatedFileThatTheLogViewerCanList() throws Exception {
        Logger logger = LoggerManager.getInstance().getLogger("NoGUI");
        // getLogger returns the same instance for the same name.
        assertSame(logger, LoggerManager.getInstance().getLogger("NoGUI"));
        LoggerManager.setLogLevel(LogLevel.INFO);
        logger.write("Sync Complete", LogLevel.INFO);
        // At INFO level this VERBOSE line is dropped.
        logger.write("detail", LogLevel.VERBOSE);
        // An exception is written with its class name, its message and its stack frames.
        logger.write(new IllegalStateException("broken"), LogLevel.INFO);
        LoggerManager.setLogLevel(LogLevel.VERBOSE);
        logger.write("more detail", LogLevel.VERBOSE);
        // A logger with another name writes elsewhere, so the NoGUI logger still lists one file.
        LoggerManager.getInstance().getLogger("IPTVBoss").write("other log", LogLevel.INFO);

        List<String> logs = logger.getCurrentLogs();
        assertEquals(1, logs.size());
        String fileName = new File(logs.getFirst()).getName();
        // LogViewerGUI reads the date between the first '-' and the last '.'.
        assertEquals(LocalDate.now().toString(), fileName.substring(fileName.indexOf('-') + 1, fileName.lastIndexOf('.')));
        List<String> lines = Files.readAllLines(Path.of(logs.getFirst()));
        assertTrue(lines.getFirst().endsWith("[INFO] Sync Complete"));
        assertTrue(lines.stream().anyMatch(line -> line.contains("IllegalStateException: broken")));
        assertTrue(lines.stream().anyMatch(line -> line.contains("\tat ")));
        // Only "more detail", written after the switch to VERBOSE, may end in " detail".
        assertFalse(lines.stream().anyMatch(line -> line.endsWith(" detail") && !line.contains("more")));
        assertTrue(lines.getLast().endsWith("[VERBOSE] more detail"));
    }
}
