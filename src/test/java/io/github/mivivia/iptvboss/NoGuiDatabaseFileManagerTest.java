/*
 * Checks NoGuiDatabaseFileManager's file handling for a NoGUI run. It covers copying a database
 * file with retries while the source is locked, leaving the run's own database alone when the main
 * one is missing, and deleting leftover NoGUI database files only when no other process marker
 * stands. Sleeps and log messages are passed in as callbacks, so the retry waits are recorded in a
 * list instead of being waited out.
 */
package io.github.mivivia.iptvboss;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoGuiDatabaseFileManagerTest {

    @TempDir
    Path folder;

    @Test
    void lockedSourceIsRetriedWithinTheWindowThenReportedAndTheTargetKept() throws Exception {
        Path source = Files.writeString(folder.resolve("IPTVBoss.mv.db"), "main");
        Path target = Files.writeString(folder.resolve("IPTVBossServer.mv.db"), "server");
        List<Long> sleeps = new ArrayList<>();
        NoGuiDatabaseFileManager.CopyResult result;
        // The source stays locked for the whole copy call, so every attempt inside the window
        // meets the lock.
        try (FileChannel channel = FileChannel.open(source, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            // A 2500 ms window with 1000 ms waits leaves room for two waits, at 1000 and 2000 ms,
            // before a third would pass 2500. That matches the two sleeps asserted below.
            result = NoGuiDatabaseFileManager.copyDatabase(source, target, 2500, 1000, "test",
                    sleeps::add, message -> { });
        }
        assertEquals(NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED, result.status());
        assertNotNull(result.failure());
        assertEquals(List.of(1000L, 1000L), sleeps);
        // A failed copy leaves the target's old content in place.
        assertEquals("server", Files.readString(target));

        // With the lock released, a zero window allows a single attempt, and that attempt copies.
        result = NoGuiDatabaseFileManager.copyDatabase(source, target, 0, 1000, "test", sleeps::add, message -> { });
        assertEquals(NoGuiDatabaseFileManager.CopyStatus.COPIED, result.status());
        assertEquals("main", Files.readString(target));
    }

    @Test
    void missingMainDatabaseLeavesTheRunsOwnDatabaseInPlace() throws Exception {
        Path server = Files.writeString(folder.resolve("IPTVBossServer.mv.db"), "server data");
        NoGuiDatabaseFileManager.CopyResult result = NoGuiDatabaseFileManager.copyMainDatabaseForNoGui(
                folder.resolve("IPTVBoss.mv.db"), server, 0, 1000, millis -> { }, message -> { });
        assertEquals(NoGuiDatabaseFileManager.CopyStatus.SOURCE_MISSING, result.status());
        assertEquals("server data", Files.readString(server));
    }

    @Test
    void staleNoGuiFilesGoOnlyWhenNoOtherProcessMarkerStands() throws Exception {
        Path noGui = Files.writeString(folder.resolve("IPTVBossNoGUI.mv.db"), "old run");
        Path trace = Files.writeString(folder.resolve("IPTVBossNoGUI.trace.db"), "trace");
        Path main = Files.writeString(folder.resolve("IPTVBoss.mv.db"), "main");

        // The third marker is set, so another process counts as active and the NoGUI file must
        // survive.
        NoGuiDatabaseFileManager.cleanupStaleNoGuiArtifacts(folder,
                new NoGuiDatabaseFileManager.ActiveProcessMarkers(false, false, true, false), message -> { });
        assertTrue(Files.exists(noGui));

        // The NoGUI run's own marker does not count.
        NoGuiDatabaseFileManager.cleanupStaleNoGuiArtifacts(folder,
                new NoGuiDatabaseFileManager.ActiveProcessMarkers(false, true, false, false).withoutNoGuiMarker(),
                message -> { });
        // withoutNoGuiMarker drops the only set flag, so the cleanup runs and removes both the
        // .mv.db and the .trace.db NoGUI files while the main database stays.
        assertFalse(Files.exists(noGui));
        assertFalse(Files.exists(trace));
        assertTrue(Files.exists(main));
    }
}
