/*
 * Checks SyncScheduleCollisionChecker against a real sync-schedule table. Before each test, an
 * enabled "Evening" schedule at 18:00 and 23:55 and a disabled "Paused" schedule at 12:00 are
 * saved. findCollision takes the id of the schedule being edited, a candidate time and that
 * schedule's other times. It reports a time less than 15 minutes away, along with a message naming
 * where that time was found.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncScheduleCollisionCheckerTest {

    @TempDir
    Path folder;
    private Database database;
    private SyncScheduleRepository repository;
    private SyncScheduleCollisionChecker checker;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createSyncSchedulesTable();
        repository = new SyncScheduleRepository(database);
        checker = new SyncScheduleCollisionChecker(repository);
        // Both schedules are saved with id 0, and the id Evening actually gets is read back from
        // getAll later.
        repository.save(new SyncSchedule(0, "Evening", true, List.of(LocalTime.of(18, 0), LocalTime.of(23, 55)),
                true, List.of(), true, List.of(), true, true, "Evening"));
        repository.save(new SyncSchedule(0, "Paused", false, List.of(LocalTime.of(12, 0)),
                true, List.of(), true, List.of(), true, true, "Paused"));
    }

    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    @Test
    void triggerTimesCloserThanFifteenMinutesCollide() {
        // Within the edited schedule, with another enabled schedule, and across midnight.
        assertEquals("06:10 is too close to 06:00 in this schedule. Sync trigger times must be at least 15 minutes apart.",
                checker.findCollision(0, LocalTime.of(6, 10), List.of(LocalTime.of(6, 0))).orElseThrow()
                        .toMessage("this schedule"));
        // 18:14 is fourteen minutes from Evening's stored 18:00, and the message names that
        // schedule in quotes.
        assertEquals("18:14 is too close to 18:00 in schedule \"Evening\". Sync trigger times must be at least 15 minutes apart.",
                checker.findCollision(0, LocalTime.of(18, 14), List.of()).orElseThrow().toMessage("this schedule"));
        // 00:05 and 23:55 are ten minutes apart across midnight, so the gap is measured around the
        // clock.
        assertEquals(LocalTime.of(23, 55),
                checker.findCollision(0, LocalTime.of(0, 5), List.of()).orElseThrow().conflictingTime());
    }

    @Test
    void timesFarEnoughApartDisabledSchedulesAndTheEditedScheduleDoNotCollide() {
        // Exactly 15 minutes, from 18:15 to both 18:00 and 18:30, is far enough.
        assertTrue(checker.findCollision(0, LocalTime.of(18, 15), List.of(LocalTime.of(18, 30))).isEmpty());
        // 12:00 matches only the disabled schedule, which is not checked.
        assertTrue(checker.findCollision(0, LocalTime.of(12, 0), List.of()).isEmpty());
        int evening = repository.getAll().getFirst().id();
        // Passing Evening's own id skips its stored times, so 18:05 does not clash with 18:00.
        assertTrue(checker.findCollision(evening, LocalTime.of(18, 5), List.of()).isEmpty());
    }
}
