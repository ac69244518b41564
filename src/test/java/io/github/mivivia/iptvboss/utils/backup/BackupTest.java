/*
 * Checks that a Backup's timestamp comes from the millisecond number in its file name rather than
 * the file's modification time, and that sorting Backups puts the newest first.
 */
package io.github.mivivia.iptvboss.utils.backup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BackupTest {

    @TempDir
    Path folder;

    @Test
    void localBackupsAreDatedByTheirNameAndSortNewestFirst() throws Exception {
        File older = Files.createFile(folder.resolve("IPTVBoss-1700000000000.h2.zip")).toFile();
        File newer = Files.createFile(folder.resolve("IPTVBoss-1700000600000.h2.zip")).toFile();
        // Touched last, so the file times disagree with the names.
        older.setLastModified(1800000000000L);

        assertEquals(Optional.of(1700000000000L), Backup.timestamp(older));
        // A name without a number gives no timestamp.
        assertEquals(Optional.empty(), Backup.timestamp(new File("IPTVBoss-restore.zip")));

        // restoreLatestBackup and the restore dialog sort this way and take the first.
        List<Backup> backups = new ArrayList<>(List.of(new Backup(older, true), new Backup(newer, true)));
        // The order follows the name timestamps, so the later modification time set on older does
        // not move it ahead of newer.
        Collections.sort(backups);
        assertEquals(newer, backups.getFirst().getDbBackup());
    }
}
