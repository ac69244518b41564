package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Optional;

/**
 * Finds the enabled schedule a scheduled trigger belongs to. A trigger time matches when its
 * nearest occurrence lies at most 15 minutes before now (a run starts a little after its trigger)
 * or at most 1 minute after it (a clock that fires early). Among matches the nearest occurrence
 * wins, and on a tie the schedule with the lower id.
 */
public class SyncScheduleMatcher {

    private static final Duration LATE_START = Duration.ofMinutes(15);
    private static final Duration EARLY_START = Duration.ofMinutes(1);

    private final SyncScheduleRepository repository;

    public SyncScheduleMatcher(SyncScheduleRepository repository) {
        this.repository = repository;
    }

    public Optional<SyncSchedule> findBestMatch(LocalDateTime now) {
        SyncSchedule best = null;
        long bestDistance = Long.MAX_VALUE;
        for (SyncSchedule schedule : repository.getEnabled()) {
            for (LocalTime time : schedule.triggerTimes()) {
                long distance = matchDistance(time, now);
                if (distance < bestDistance || (distance == bestDistance && best != null && schedule.id() < best.id())) {
                    best = schedule;
                    bestDistance = distance;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Milliseconds between now and the nearest occurrence of the time (yesterday, today or
     * tomorrow, so triggers around midnight match), or Long.MAX_VALUE outside the window.
     */
    private static long matchDistance(LocalTime time, LocalDateTime now) {
        if (time == null) {
            return Long.MAX_VALUE;
        }
        long nearest = Long.MAX_VALUE;
        for (int dayOffset = -1; dayOffset <= 1; dayOffset++) {
            LocalDateTime occurrence = now.toLocalDate().plusDays(dayOffset).atTime(time);
            Duration late = Duration.between(occurrence, now);
            if (late.compareTo(LATE_START) <= 0 && late.compareTo(EARLY_START.negated()) >= 0) {
                nearest = Math.min(nearest, late.abs().toMillis());
            }
        }
        return nearest;
    }
}
