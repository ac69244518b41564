/*
 * Exercises SyncRunHistoryRepository against a fresh main Database for each test. It checks that
 * an inserted run reads back field for field and that findRecent orders runs newest start first.
 * It also checks that findRecent filters by age, by schedule id and by manual runs, and that
 * pruneOlderThan drops old runs. Every test has its own temporary folder, so the history table
 * starts empty.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncRunHistoryRepositoryTest {

    @TempDir
    Path folder;
    private Database database;
    private SyncRunHistoryRepository repository;

    /**
     * Each test opens the database in its own temporary folder, creates the history table and
     * builds the repository on it.
     */
    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createSyncRunHistoryTable();
        repository = new SyncRunHistoryRepository(database);
    }

    /**
     * Closes the database after every test, so its files are released.
     */
    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    /**
     * The id is 0, and a schedule name is given only with a schedule id. The run id is "run-" plus
     * the start, for example run-1000. Fixed flags, counts and notes make record equality cover
     * every column.
     */
    private static SyncRunHistory run(Integer scheduleId, String runSource, long startedAt, Long completedAt) {
        return new SyncRunHistory(0, scheduleId, scheduleId == null ? null : "Nightly", "run-" + startedAt,
                runSource, "device-1", startedAt, completedAt, "success", true, false, true, false,
                4, 1, 0, 2, 0, 3, "notes " + startedAt);
    }

    @Test
    void insertedRunReadsBack() {
        SyncRunHistory inserted = run(7, "scheduled", 1_000L, 5_000L);
        repository.insert(inserted);

        // In this file the arguments to findRecent are a cutoff in milliseconds, a schedule id or
        // null for any, and a flag for manual runs only.
        List<SyncRunHistory> runs = repository.findRecent(0L, null, false);
        assertEquals(1, runs.size());
        SyncRunHistory read = runs.getFirst();
        // The store assigns a positive id in place of the 0 that was inserted.
        assertTrue(read.id() > 0);
        // Rebuilding the read record with id 0 lets record equality compare every other field with
        // the inserted one.
        assertEquals(inserted, new SyncRunHistory(0, read.scheduleId(), read.scheduleName(), read.runId(),
                read.runSource(), read.deviceId(), read.startedAt(), read.completedAt(), read.status(),
                read.syncSources(), read.syncEpgs(), read.outputM3U(), read.outputXML(),
                read.sourceSuccessCount(), read.sourceFailedCount(), read.sourceSkippedCount(),
                read.epgSuccessCount(), read.epgFailedCount(), read.epgSkippedCount(), read.notes()));
    }

    @Test
    void filtersOrderAndPrune() {
        repository.insert(run(7, "scheduled", 1_000L, 2_000L));
        // A null schedule id also leaves the schedule name null.
        repository.insert(run(null, "manual-gui", 3_000L, 4_000L));
        repository.insert(run(8, "manual", 5_000L, null));

        // Results come newest start first, whatever order they were inserted in.
        assertEquals(List.of("run-5000", "run-3000", "run-1000"),
                repository.findRecent(0L, null, false).stream().map(SyncRunHistory::runId).toList());
        // Both "manual-gui" and "manual" sources count as manual, and "scheduled" does not.
        List<SyncRunHistory> manual = repository.findRecent(0L, null, true);
        assertEquals(List.of("run-5000", "run-3000"), manual.stream().map(SyncRunHistory::runId).toList());
        assertTrue(manual.stream().allMatch(SyncRunHistory::isManualRun));
        assertFalse(run(7, "scheduled", 0L, 0L).isManualRun());
        // Filtering by schedule 7 leaves only the run inserted with that id.
        assertEquals(List.of("run-1000"),
                repository.findRecent(0L, 7, false).stream().map(SyncRunHistory::runId).toList());
        // A run still going is aged by its start.
        assertEquals(List.of("run-5000"),
                repository.findRecent(4_500L, null, false).stream().map(SyncRunHistory::runId).toList());

        // The cutoff of 4500 above kept run-5000 by its start of 5000 and dropped run-3000, which
        // completed at 4000. Pruning at 4000 removes run-1000, completed at 2000, but keeps
        // run-3000 completed at exactly 4000, so only runs strictly older are removed.
        repository.pruneOlderThan(4_000L);
        assertEquals(List.of("run-5000", "run-3000"),
                repository.findRecent(0L, null, false).stream().map(SyncRunHistory::runId).toList());
    }
}
