package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

/**
 * Keeps trigger times apart. Two trigger times collide when they lie less than 15 minutes apart
 * on the clock (around midnight too, so 23:55 and 00:05 collide), whether both belong to the
 * schedule being edited or one belongs to another enabled schedule: a trigger must match one
 * schedule only (see SyncScheduleMatcher), and a run started while another runs is skipped.
 */
public class SyncScheduleCollisionChecker {

    private static final int MINIMUM_GAP_MINUTES = 15;
    private static final int MINUTES_PER_DAY = 24 * 60;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private final SyncScheduleRepository repository;

    public SyncScheduleCollisionChecker(SyncScheduleRepository repository) {
        this.repository = repository;
    }

    /**
     * A trigger time that collides with the candidate. The schedule's own proposed times are
     * checked first, then the saved times of every other enabled schedule (the schedule with this
     * id, the one being edited, is skipped; 0 means a new schedule).
     */
    public Optional<SyncScheduleCollision> findCollision(int scheduleId, LocalTime candidateTime,
            List<LocalTime> proposedTimes) {
        if (candidateTime == null) {
            return Optional.empty();
        }
        if (proposedTimes != null) {
            for (LocalTime time : proposedTimes) {
                if (tooClose(candidateTime, time)) {
                    return Optional.of(new SyncScheduleCollision(candidateTime, time, null));
                }
            }
        }
        for (SyncSchedule schedule : repository.getEnabled()) {
            if (scheduleId > 0 && schedule.id() == scheduleId) {
                continue;
            }
            for (LocalTime time : schedule.triggerTimes()) {
                if (tooClose(candidateTime, time)) {
                    return Optional.of(new SyncScheduleCollision(candidateTime, time, schedule.name()));
                }
            }
        }
        return Optional.empty();
    }

    private static boolean tooClose(LocalTime first, LocalTime second) {
        if (second == null) {
            return false;
        }
        int difference = Math.abs(minuteOfDay(first) - minuteOfDay(second));
        return Math.min(difference, MINUTES_PER_DAY - difference) < MINIMUM_GAP_MINUTES;
    }

    private static int minuteOfDay(LocalTime time) {
        return time.getHour() * 60 + time.getMinute();
    }

    /**
     * A collision of the candidate with a conflicting time, which belongs to the schedule named
     * by otherScheduleName, or to the schedule being edited when that is null.
     */
    public record SyncScheduleCollision(LocalTime candidateTime, LocalTime conflictingTime, String otherScheduleName) {

        public String toMessage(String currentScheduleName) {
            String owner = otherScheduleName == null
                    ? currentScheduleName
                    : "schedule \"" + (otherScheduleName.isBlank() ? "unnamed" : otherScheduleName) + "\"";
            return TIME_FORMAT.format(candidateTime) + " is too close to " + TIME_FORMAT.format(conflictingTime)
                    + " in " + owner + ". Sync trigger times must be at least " + MINIMUM_GAP_MINUTES
                    + " minutes apart.";
        }
    }
}
