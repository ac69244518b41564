package io.github.mivivia.iptvboss.utils.sync;

import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleMatcher;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

/**
 * Works out the sync context of a NoGUI run from its arguments. A "-scheduledSync" run belongs to
 * the enabled schedule whose trigger time it started at; that schedule's trigger is recorded under
 * the run id. When none matches, the result is a scheduled full sync without a schedule (id 0),
 * which the caller skips. Any other run is manual: a full sync, except that "-noGuiEPG" leaves out
 * sources and M3U output and "-noGuiM3U" leaves out EPG sources and XML output.
 */
public class NoGuiSyncContextResolver {

    private final SyncScheduleRepository repository;
    private final String runId;

    public NoGuiSyncContextResolver(SyncScheduleRepository repository, String runId) {
        this.repository = repository;
        this.runId = runId;
    }

    public NoGuiSyncContext resolve(String[] args) {
        List<String> arguments = args == null ? List.of() : List.of(args);
        if (arguments.contains("-scheduledSync")) {
            ZoneId zone = SyncScheduleTime.resolveZone();
            ZonedDateTime now = ZonedDateTime.now(zone);
            Optional<SyncSchedule> match = new SyncScheduleMatcher(repository).findBestMatch(now.toLocalDateTime());
            if (match.isEmpty()) {
                return NoGuiSyncContext.scheduledFromSchedule(null);
            }
            repository.markTriggered(match.get().id(), now, runId);
            return NoGuiSyncContext.scheduledFromSchedule(match.get());
        }
        boolean epgOnly = arguments.contains("-noGuiEPG");
        boolean m3uOnly = arguments.contains("-noGuiM3U");
        return new NoGuiSyncContext("manual", false, 0, "",
                !epgOnly, List.of(), !m3uOnly, List.of(), !epgOnly, !m3uOnly);
    }
}
