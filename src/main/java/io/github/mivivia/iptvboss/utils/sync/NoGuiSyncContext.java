package io.github.mivivia.iptvboss.utils.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.database.SyncSchedule;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What one headless (NoGUI) run covers: whether it syncs sources and EPG sources (an empty id
 * list means all of them) and writes M3U and XML outputs, where it came from ("manual" or
 * "scheduled"), and the sync schedule it runs for (id 0 when none). A parent process hands it to
 * a NoGUI child as JSON in IPTVBOSS_NO_GUI_SYNC_CONTEXT.
 */
public record NoGuiSyncContext(
        String runSource,
        boolean scheduledRun,
        int scheduleId,
        String scheduleName,
        boolean syncSources,
        List<Integer> sourceIds,
        boolean syncEpgs,
        List<Integer> epgSourceIds,
        boolean outputM3U,
        boolean outputXML) {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public NoGuiSyncContext {
        runSource = runSource == null || runSource.isBlank() ? "manual" : runSource;
        scheduleName = scheduleName == null ? "" : scheduleName;
        sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
        epgSourceIds = epgSourceIds == null ? List.of() : List.copyOf(epgSourceIds);
    }

    /** Everything: all sources and EPG sources, both outputs. */
    public static NoGuiSyncContext manualFullSync() {
        return new NoGuiSyncContext("manual", false, 0, "", true, List.of(), true, List.of(), true, true);
    }

    /**
     * A scheduled run of the given schedule; with no schedule, a scheduled full sync that belongs
     * to none.
     */
    public static NoGuiSyncContext scheduledFromSchedule(SyncSchedule schedule) {
        if (schedule == null) {
            return new NoGuiSyncContext("scheduled", true, 0, "", true, List.of(), true, List.of(), true, true);
        }
        return fromSchedule(schedule, "scheduled", true);
    }

    /** A run of the schedule's work started by hand ("Run Selected"). */
    public static NoGuiSyncContext manualFromSchedule(SyncSchedule schedule) {
        return fromSchedule(schedule, "manual", false);
    }

    /**
     * A schedule with none of its four actions ticked is a full sync, as the schedule list shows it.
     */
    private static NoGuiSyncContext fromSchedule(SyncSchedule schedule, String runSource, boolean scheduledRun) {
        boolean fullSync = !schedule.syncSources() && !schedule.syncEpgs() && !schedule.outputM3U() && !schedule.outputXML();
        return new NoGuiSyncContext(runSource, scheduledRun, schedule.id(), schedule.name(),
                fullSync || schedule.syncSources(), schedule.sourceIds(),
                fullSync || schedule.syncEpgs(), schedule.epgSourceIds(),
                fullSync || schedule.outputM3U(), fullSync || schedule.outputXML());
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialize the NoGUI sync context.", e);
        }
    }

    /**
     * The context written by toJson; the JSON literal null gives null. Malformed text throws
     * IllegalArgumentException.
     */
    public static NoGuiSyncContext fromJson(String json) {
        try {
            return MAPPER.readValue(json, NoGuiSyncContext.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid NoGUI sync context: " + e.getOriginalMessage(), e);
        }
    }

    /** For example "source=scheduled schedule=#3 (Evening) sources=1,4 epgs=all m3u=yes xml=no". */
    public String describe() {
        return "source=" + runSource
                + " schedule=" + describeSchedule()
                + " sources=" + (syncSources ? ids(sourceIds) : "no")
                + " epgs=" + (syncEpgs ? ids(epgSourceIds) : "no")
                + " m3u=" + (outputM3U ? "yes" : "no")
                + " xml=" + (outputXML ? "yes" : "no");
    }

    /** "#3 (Evening)", or "none" without a schedule. */
    public String describeSchedule() {
        if (scheduleId <= 0) {
            return "none";
        }
        return "#" + scheduleId + (scheduleName.isBlank() ? "" : " (" + scheduleName + ")");
    }

    private static String ids(List<Integer> ids) {
        return ids.isEmpty() ? "all" : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
