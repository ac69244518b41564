package io.github.mivivia.iptvboss.database;

/**
 * One row of SYNC_RUN_HISTORY: a finished (or skipped) sync run with its scope and the counts of
 * sources and EPG sources that succeeded, failed or were skipped. Times are epoch milliseconds;
 * a null completedAt marks a run that is still going. scheduleId is null for runs not started
 * by a schedule.
 */
public record SyncRunHistory(int id,
                             Integer scheduleId,
                             String scheduleName,
                             String runId,
                             String runSource,
                             String deviceId,
                             Long startedAt,
                             Long completedAt,
                             String status,
                             boolean syncSources,
                             boolean syncEpgs,
                             boolean outputM3U,
                             boolean outputXML,
                             int sourceSuccessCount,
                             int sourceFailedCount,
                             int sourceSkippedCount,
                             int epgSuccessCount,
                             int epgFailedCount,
                             int epgSkippedCount,
                             String notes) {

    /**
     * Run sources that start with "manual" ("manual", "manual-gui") mark runs a user started.
     */
    static final String MANUAL_RUN_SOURCE_PREFIX = "manual";

    public boolean isManualRun() {
        return runSource != null && runSource.startsWith(MANUAL_RUN_SOURCE_PREFIX);
    }
}
