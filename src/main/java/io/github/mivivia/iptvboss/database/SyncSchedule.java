package io.github.mivivia.iptvboss.database;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * One row of SYNC_SCHEDULES: when the scheduled sync runs, what it syncs and outputs, and the
 * state of its last run. Empty sourceIds or epgSourceIds mean all sources or all EPG sources.
 * lastTriggeredAt is the older local-time trigger stamp; the last_* run times are epoch
 * milliseconds, and every last_* value is null until a run has set it.
 */
public record SyncSchedule(int id,
                           String name,
                           boolean enabled,
                           List<LocalTime> triggerTimes,
                           boolean syncSources,
                           List<Integer> sourceIds,
                           boolean syncEpgs,
                           List<Integer> epgSourceIds,
                           boolean outputM3U,
                           boolean outputXML,
                           String runLabel,
                           LocalDateTime lastTriggeredAt,
                           Long lastStartedAt,
                           Long lastCompletedAt,
                           Long lastSuccessAt,
                           Long lastFailedAt,
                           String lastStatus,
                           String lastRunId) {

    public SyncSchedule {
        name = name == null ? "" : name;
        triggerTimes = triggerTimes == null ? List.of() : List.copyOf(triggerTimes);
        sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
        epgSourceIds = epgSourceIds == null ? List.of() : List.copyOf(epgSourceIds);
    }

    /**
     * A schedule as the editor builds it, with no run recorded yet; id 0 marks a new schedule.
     */
    public SyncSchedule(int id, String name, boolean enabled, List<LocalTime> triggerTimes,
                        boolean syncSources, List<Integer> sourceIds, boolean syncEpgs,
                        List<Integer> epgSourceIds, boolean outputM3U, boolean outputXML,
                        String runLabel) {
        this(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds,
                outputM3U, outputXML, runLabel, null, null, null, null, null, null, null);
    }
}
