package io.github.mivivia.iptvboss.utils.sync;

import io.github.mivivia.iptvboss.database.SyncSchedule;

import org.junit.jupiter.api.Test;

import java.time.LocalTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoGuiSyncContextTest {

    private static SyncSchedule schedule(boolean syncSources, boolean syncEpgs, boolean m3u, boolean xml) {
        return new SyncSchedule(7, "Evening", true, List.of(LocalTime.of(18, 0)), syncSources, List.of(3, 5),
                syncEpgs, List.of(), m3u, xml, "Evening");
    }

    @Test
    void aScheduleRunStartedByHandReachesTheChildThroughTheEnvironmentJson() {
        // SyncScheduleManagerDialog builds it, startNoGui puts toJson() into
        // IPTVBOSS_NO_GUI_SYNC_CONTEXT and the child reads it back with fromJson.
        NoGuiSyncContext sent = NoGuiSyncContext.manualFromSchedule(schedule(true, false, true, false));
        NoGuiSyncContext received = NoGuiSyncContext.fromJson(sent.toJson());

        assertEquals(sent, received);
        assertEquals("manual", received.runSource());
        assertFalse(received.scheduledRun());
        assertEquals(7, received.scheduleId());
        assertEquals(List.of(3, 5), received.sourceIds());
        assertFalse(received.syncEpgs());
        assertEquals("source=manual schedule=#7 (Evening) sources=3,5 epgs=no m3u=yes xml=no", received.describe());
    }

    @Test
    void aScheduleWithNoActionTickedIsAFullSync() {
        NoGuiSyncContext context = NoGuiSyncContext.scheduledFromSchedule(schedule(false, false, false, false));
        assertTrue(context.syncSources() && context.syncEpgs() && context.outputM3U() && context.outputXML());
        assertTrue(context.scheduledRun());
    }

    @Test
    void jsonNullGivesNoContextAndBrokenJsonIsRejected() {
        assertNull(NoGuiSyncContext.fromJson("null"));
        assertThrows(IllegalArgumentException.class, () -> NoGuiSyncContext.fromJson("{broken"));
    }
}
