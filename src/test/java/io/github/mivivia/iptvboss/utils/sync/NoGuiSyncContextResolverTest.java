/*
 * Checks how NoGuiSyncContextResolver turns NoGUI command-line flags and the stored schedules into
 * a run context: a scheduled run is tied to a schedule only when one matches now, and that
 * schedule is stamped with the trigger time and the run id, while other flags give a manual run.
 * Each test uses a fresh database holding only the sync schedules table.
 */
package io.github.mivivia.iptvboss.utils.sync;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoGuiSyncContextResolverTest {

    private static final String[] SCHEDULED = {"-noGui", "-scheduledSync"};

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
     * Every schedule saved here is enabled, has one trigger time and carries the EPG source id 4,
     * which the resolved context reports back.
     */
    private void save(String name, LocalTime time) {
        repository.save(new SyncSchedule(0, name, true, List.of(time), false, List.of(), true, List.of(4),
                false, true, name));
    }

    /**
     * Each test saves at most one schedule, so the first one read is the one the resolver saw and
     * updated.
     */
    private SyncSchedule saved() {
        return repository.getAll().getFirst();
    }

    @Test
    void aScheduledRunTakesTheMatchingScheduleAndRecordsItsTrigger() {
        // Truncating the current time to the minute puts the trigger at most 59 seconds in the
        // past, inside the matcher's window.
        save("Now", LocalTime.now(SyncScheduleTime.resolveZone()).truncatedTo(ChronoUnit.MINUTES));

        NoGuiSyncContext context = new NoGuiSyncContextResolver(repository, "nogui-1-abc").resolve(SCHEDULED);

        assertEquals(saved().id(), context.scheduleId());
        assertEquals("scheduled", context.runSource());
        assertTrue(context.scheduledRun());
        assertEquals(List.of(4), context.epgSourceIds());
        assertFalse(context.syncSources());
        assertNotNull(saved().lastTriggeredAt());
        assertEquals("nogui-1-abc", saved().lastRunId());
    }

    @Test
    void aScheduledRunWithoutAMatchingScheduleBelongsToNone() {
        // Six hours ahead lies outside the window whatever the time of day, so no schedule matches
        // and none is stamped.
        save("Later", LocalTime.now(SyncScheduleTime.resolveZone()).plusHours(6));

        NoGuiSyncContext context = new NoGuiSyncContextResolver(repository, "nogui-2-abc").resolve(SCHEDULED);

        assertEquals(0, context.scheduleId());
        assertTrue(context.scheduledRun());
        assertNull(saved().lastTriggeredAt());
    }

    @Test
    void otherRunsAreManualAndHonourTheOutputFlags() {
        // No schedules are saved in this test, so the outcome rests on the flags alone.
        NoGuiSyncContext epgOnly = new NoGuiSyncContextResolver(repository, "r").resolve(new String[] {"-noGuiEPG"});
        assertEquals("manual", epgOnly.runSource());
        assertFalse(epgOnly.syncSources() || epgOnly.outputM3U());
        assertTrue(epgOnly.syncEpgs() && epgOnly.outputXML());

        NoGuiSyncContext m3uOnly = new NoGuiSyncContextResolver(repository, "r").resolve(new String[] {"-noGuiM3U"});
        assertFalse(m3uOnly.syncEpgs() || m3uOnly.outputXML());
        assertTrue(m3uOnly.syncSources() && m3uOnly.outputM3U());
    }
}
