/*
 * Checks how SyncScheduleMatcher picks a stored schedule for a moment: each test gets a fresh
 * database in a temporary folder with only the sync schedules table, saves schedules through the
 * repository, and compares the best match by schedule name.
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
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncScheduleMatcherTest {

    @TempDir
    Path folder;
    private Database database;
    private SyncScheduleRepository repository;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createSyncSchedulesTable();
        repository = new SyncScheduleRepository(database);
    }

    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    /**
     * Only the name, the enabled flag and the trigger times vary between saved schedules; every
     * other argument is the same for each one.
     */
    private void save(String name, boolean enabled, LocalTime... times) {
        repository.save(new SyncSchedule(0, name, enabled, List.of(times), true, List.of(), true, List.of(),
                true, true, name));
    }

    /**
     * A new matcher is made for each query, after all of the test's saves.
     */
    private Optional<String> matchAt(String dateTime) {
        return new SyncScheduleMatcher(repository).findBestMatch(LocalDateTime.parse(dateTime)).map(SyncSchedule::name);
    }

    @Test
    void matchesATriggerThatStartedUpToFifteenMinutesAgo() {
        save("Morning", true, LocalTime.of(6, 0));

        assertEquals(Optional.of("Morning"), matchAt("2024-03-10T06:00:00"));
        assertEquals(Optional.of("Morning"), matchAt("2024-03-10T06:15:00"));
        // Thirty seconds before the trigger still matches, while 06:16 and 05:58 below fall
        // outside the window on either side.
        assertEquals(Optional.of("Morning"), matchAt("2024-03-10T05:59:30"));
        assertTrue(matchAt("2024-03-10T06:16:00").isEmpty());
        assertTrue(matchAt("2024-03-10T05:58:00").isEmpty());
    }

    @Test
    void prefersTheNearestTriggerAcrossMidnightAndIgnoresDisabledSchedules() {
        save("Late", true, LocalTime.of(23, 50));
        save("Midnight", true, LocalTime.of(0, 0));
        save("Off", false, LocalTime.of(0, 5));

        // At 00:06 the disabled 00:05 schedule is nearer but skipped, and Late's 23:50 trigger is
        // sixteen minutes back, past the window.
        assertEquals(Optional.of("Midnight"), matchAt("2024-03-11T00:06:00"));
        assertEquals(Optional.of("Late"), matchAt("2024-03-10T23:54:00"));
        assertTrue(matchAt("2024-03-11T00:20:00").isEmpty());
    }
}
