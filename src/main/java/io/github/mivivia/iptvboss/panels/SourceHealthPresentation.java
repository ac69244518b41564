package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

/**
 * The health badge of the Source Manager's detail panes, from the sync record a source keeps:
 * the status of its last run ("running", "success", "failed", "aborted") and the times of its
 * last start, success and failure.
 */
public final class SourceHealthPresentation {

    private SourceHealthPresentation() {
    }

    /**
     * A badge: its text, the style class the sheets colour it by, and the sentence under it.
     */
    public record State(String label, String styleClass, String reason) {
    }

    public static State forSource(Source source) {
        if (source == null) {
            return new State("No source", "source-health-neutral", "Select a source to see its sync health.");
        }
        return forSync(source.getLastStatus(), source.getLastStartedAt(), source.getLastSuccessAt(),
                source.getLastFailedAt(), source.getLastSync());
    }

    /**
     * The generated guides (the dummy guide and the channel-name guide) are built by the program and
     * never sync, so they are always healthy.
     */
    public static State forEpgSource(EpgSource source) {
        if (source == null) {
            return new State("No EPG source", "source-health-neutral", "Select an EPG source to see its sync health.");
        }
        if (EpgSourceIds.isDummy(source.getSourceid())) {
            return new State("Healthy", "source-health-healthy", "Built by IPTVBoss from your dummy guide channels; it needs no sync.");
        }
        return forSync(source.getLastStatus(), source.getLastStartedAt(), source.getLastSuccessAt(),
                source.getLastFailedAt(), source.getLastSync());
    }

    /**
     * A run in progress shows as syncing; a failed or aborted last run as failing, with the last
     * success if there was one; a source that never synced as not synced; otherwise healthy. A
     * source synced before the times were recorded has only its text sync time, which counts as a
     * success.
     */
    static State forSync(String status, Long startedAt, Long successAt, Long failedAt, String legacySync) {
        if ("running".equalsIgnoreCase(status)) {
            return new State("Syncing", "source-health-running", "A sync started " + time(startedAt) + " is still running.");
        }
        boolean everSucceeded = (successAt != null && successAt > 0) || (legacySync != null && !legacySync.isBlank());
        String lastSuccess = successAt != null && successAt > 0 ? time(successAt)
                : MetadataTimeUtil.formatForDisplay(legacySync, MetadataTimeUtil.resolveDisplayZone());
        if ("failed".equalsIgnoreCase(status) || "aborted".equalsIgnoreCase(status)) {
            String when = failedAt != null && failedAt > 0 ? " at " + time(failedAt) : "";
            return new State("Failing", "source-health-danger", "The last sync" + when + " failed. "
                    + (everSucceeded ? "Last success: " + lastSuccess + "." : "It has never synced successfully."));
        }
        if (!everSucceeded) {
            return new State("Not synced", "source-health-neutral", "This source has not been synced yet.");
        }
        return new State("Healthy", "source-health-healthy", "Last sync succeeded: " + lastSuccess + ".");
    }

    private static String time(Long epochMillis) {
        return MetadataTimeUtil.formatEpochMillisForDisplay(epochMillis, MetadataTimeUtil.resolveDisplayZone());
    }
}
