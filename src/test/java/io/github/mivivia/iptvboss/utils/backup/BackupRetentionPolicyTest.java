/*
 * Checks which items BackupRetentionPolicy.selectForDeletion picks, given a date extractor, a
 * retention length in days, today's date and a predicate for protected items. The tests pass
 * LocalDateTime values as both the backup and its date.
 */
package io.github.mivivia.iptvboss.utils.backup;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BackupRetentionPolicyTest {

    private static final LocalDate TODAY = LocalDate.of(2024, 3, 10);

    private static LocalDateTime noonOf(LocalDate day) {
        return day.atTime(12, 0);
    }

    @Test
    void deletesBackupsOlderThanTheRetentionDaysCountingToday() {
        LocalDateTime today = noonOf(TODAY);
        // A retention of 5 days, counting today, keeps TODAY back to TODAY minus 4. Even midnight
        // of the oldest kept day stays, while 23:59 on the day before it goes.
        LocalDateTime lastKeptDay = TODAY.minusDays(4).atStartOfDay();
        LocalDateTime firstDeletedDay = TODAY.minusDays(5).atTime(23, 59);
        LocalDateTime old = noonOf(TODAY.minusDays(30));

        // As DBBackupManager.cleanupBackups asks: 5 days, nothing protected.
        List<LocalDateTime> deletions = BackupRetentionPolicy.selectForDeletion(
                List.of(today, lastKeptDay, firstDeletedDay, old), date -> date, 5, TODAY, ignored -> false);

        assertEquals(List.of(firstDeletedDay, old), deletions);
    }

    @Test
    void keepsProtectedBackupsAndTodaysBackupsWhateverTheRetention() {
        LocalDateTime today = noonOf(TODAY);
        LocalDateTime yesterday = noonOf(TODAY.minusDays(1));
        LocalDateTime protectedOld = noonOf(TODAY.minusDays(40));

        // A retention of 0 still keeps today's backup, and the protected one survives even though
        // it is 40 days old.
        List<LocalDateTime> deletions = BackupRetentionPolicy.selectForDeletion(
                List.of(today, yesterday, protectedOld), date -> date, 0, TODAY, date -> date == protectedOld);

        assertEquals(List.of(yesterday), deletions);
    }
}
