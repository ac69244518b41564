/*
 * Checks that SyncScheduleTime.nextOccurrence returns the first listed time strictly after the
 * given moment, rolls over to the next day's earliest time, and gives null for an empty list.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import org.junit.jupiter.api.Test;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SyncScheduleTimeTest {

    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    @Test
    void nextOccurrenceIsTheNextLaterTimeTodayOrElseTheFirstTomorrow() {
        List<LocalTime> times = List.of(LocalTime.of(6, 0), LocalTime.of(18, 0));
        ZonedDateTime morning = ZonedDateTime.of(2024, 3, 10, 6, 0, 0, 0, ZONE);

        // Exactly at 06:00 the result is 18:00, so a time equal to the moment does not count as
        // next.
        assertEquals(ZonedDateTime.of(2024, 3, 10, 18, 0, 0, 0, ZONE), SyncScheduleTime.nextOccurrence(times, morning));
        assertEquals(ZonedDateTime.of(2024, 3, 11, 6, 0, 0, 0, ZONE),
                SyncScheduleTime.nextOccurrence(times, morning.withHour(19)));
        assertNull(SyncScheduleTime.nextOccurrence(List.of(), morning));
    }
}
