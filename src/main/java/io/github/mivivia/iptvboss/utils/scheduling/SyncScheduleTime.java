package io.github.mivivia.iptvboss.utils.scheduling;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Time rules of sync schedules. Trigger times are wall-clock times of this machine, the same
 * clock the operating system scheduler fires on.
 */
public final class SyncScheduleTime {

    private SyncScheduleTime() {
    }

    public static ZoneId resolveZone() {
        return ZoneId.systemDefault();
    }

    /**
     * The first trigger strictly after now: the earliest later time today, otherwise the earliest
     * time tomorrow. A time that falls into a daylight-saving gap moves forward by the gap. Null
     * for an empty list.
     */
    public static ZonedDateTime nextOccurrence(List<LocalTime> times, ZonedDateTime now) {
        ZonedDateTime next = null;
        for (LocalTime time : times) {
            if (time == null) {
                continue;
            }
            ZonedDateTime candidate = ZonedDateTime.of(now.toLocalDate(), time, now.getZone());
            if (!candidate.isAfter(now)) {
                candidate = ZonedDateTime.of(now.toLocalDate().plusDays(1), time, now.getZone());
            }
            if (next == null || candidate.isBefore(next)) {
                next = candidate;
            }
        }
        return next;
    }
}
