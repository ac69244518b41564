/*
 * Tests SyncScheduleRepository on a fresh main Database. A saved schedule must read back equal
 * with a new id. markTriggered and markCompleted record run state, and a later save of the edited
 * schedule must keep it. The tests also check that only failed or aborted runs set the failure
 * time, that getEnabled filters, and that delete removes a row. Saving a deleted schedule, or
 * using a repository built without a database, must throw IllegalStateException.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncScheduleRepositoryTest {

    @TempDir
    Path folder;
    private Database database;
    private SyncScheduleRepository repository;

    /**
     * Each test gets its own temporary database with the schedules table and a repository on it.
     */
    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createSyncSchedulesTable();
        repository = new SyncScheduleRepository(database);
    }

    /**
     * Releases the database files after every test.
     */
    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    /**
     * Every field except the id, name, enabled flag and trigger times is fixed. The name is passed
     * twice, so the last field follows it as well.
     */
    private static SyncSchedule schedule(int id, String name, boolean enabled, LocalTime... times) {
        return new SyncSchedule(id, name, enabled, List.of(times), true, List.of(3, 5), false, List.of(),
                true, false, name);
    }

    @Test
    void savedScheduleReadsBackAndAnEditKeepsItsRunState() {
        // An id of 0 saves a new row; the store gives it a positive id.
        repository.save(schedule(0, "Morning", true, LocalTime.of(6, 0), LocalTime.of(18, 30)));

        SyncSchedule saved = repository.getAll().getFirst();
        assertTrue(saved.id() > 0);
        // Rebuilding with the assigned id shows that every field given to save reads back
        // unchanged.
        assertEquals(schedule(saved.id(), "Morning", true, LocalTime.of(6, 0), LocalTime.of(18, 30)), saved);

        ZonedDateTime triggered = ZonedDateTime.of(2024, 5, 1, 6, 0, 0, 0, ZoneOffset.UTC);
        repository.markTriggered(saved.id(), triggered, "run-1");
        SyncSchedule started = repository.getAll().getFirst();
        // The start is stored as epoch milliseconds of the trigger instant.
        assertEquals(triggered.toInstant().toEpochMilli(), started.lastStartedAt());
        // Read back and placed in the system default zone, the trigger time gives the same instant
        // as the UTC trigger.
        assertEquals(triggered.toInstant(), started.lastTriggeredAt().atZone(ZoneId.systemDefault()).toInstant());
        assertEquals("run-1", started.lastRunId());
        // Triggering records no status; the status comes only with completion.
        assertNull(started.lastStatus());

        ZonedDateTime completed = triggered.plusMinutes(5);
        repository.markCompleted(saved.id(), completed, "success", "run-1");
        // The edit carries the existing id and new name and times, but none of the run state
        // recorded above.
        repository.save(schedule(saved.id(), "Evening", true, LocalTime.of(20, 0)));

        SyncSchedule edited = repository.getAll().getFirst();
        assertEquals("Evening", edited.name());
        assertEquals(List.of(LocalTime.of(20, 0)), edited.triggerTimes());
        long millis = completed.toInstant().toEpochMilli();
        assertEquals(millis, edited.lastCompletedAt());
        // A "success" completion sets the completed time and the success time to the same
        // milliseconds.
        assertEquals(millis, edited.lastSuccessAt());
        assertNull(edited.lastFailedAt());
        assertEquals("success", edited.lastStatus());
        assertEquals("run-1", edited.lastRunId());
        // The edit updated the row in place rather than adding a second one.
        assertEquals(1, repository.count());
    }

    @Test
    void onlyFailedOrAbortedRunsSetTheFailureTime() {
        repository.save(schedule(0, "A", true, LocalTime.NOON));
        int id = repository.getAll().getFirst().id();
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);

        // "partial_success" sets neither the success time nor the failure time.
        repository.markCompleted(id, now, "partial_success", "run-1");
        SyncSchedule partial = repository.getAll().getFirst();
        assertNull(partial.lastSuccessAt());
        assertNull(partial.lastFailedAt());

        // "aborted" counts as a failure. The last run id follows the newest completion, run-2.
        repository.markCompleted(id, now, "aborted", "run-2");
        SyncSchedule aborted = repository.getAll().getFirst();
        assertEquals(now.toInstant().toEpochMilli(), aborted.lastFailedAt());
        assertNull(aborted.lastSuccessAt());
        assertEquals("run-2", aborted.lastRunId());
    }

    @Test
    void enabledFilterDeleteAndSavingADeletedSchedule() {
        repository.save(schedule(0, "On", true, LocalTime.of(1, 0)));
        repository.save(schedule(0, "Off", false, LocalTime.of(2, 0)));

        // Only the enabled schedule is returned.
        assertEquals(List.of("On"), repository.getEnabled().stream().map(SyncSchedule::name).toList());

        SyncSchedule on = repository.getEnabled().getFirst();
        repository.delete(on.id());
        assertEquals(List.of("Off"), repository.getAll().stream().map(SyncSchedule::name).toList());
        // The deleted schedule still carries its old id; saving it throws instead of recreating
        // the row.
        assertThrows(IllegalStateException.class, () -> repository.save(on));
        // A repository built on a null database throws IllegalStateException when used.
        assertThrows(IllegalStateException.class, () -> new SyncScheduleRepository(null).count());
    }
}
