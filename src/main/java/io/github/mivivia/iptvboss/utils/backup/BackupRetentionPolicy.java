package io.github.mivivia.iptvboss.utils.backup;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Decides which backups fall outside the retention window. The window counts calendar days and
 * includes today, so 5 days on 2024-03-10 keeps every backup dated 2024-03-06 or later. Backups
 * of today are always kept, even with a retention below one day.
 */
public final class BackupRetentionPolicy {

	private BackupRetentionPolicy() {
	}

	/**
	 * Returns the backups to delete, in the order given. A backup without a date, or one the
	 * protection test accepts, is never selected.
	 */
	public static <T> List<T> selectForDeletion(Collection<T> backups, Function<? super T, LocalDateTime> dateOf,
			int retentionDays, LocalDate today, Predicate<? super T> isProtected) {
		LocalDate firstKeptDay = today.minusDays(Math.max(1, retentionDays) - 1L);
		List<T> deletions = new ArrayList<>();
		for (T backup : backups) {
			LocalDateTime date = dateOf.apply(backup);
			if (date != null && date.toLocalDate().isBefore(firstKeptDay) && !isProtected.test(backup)) {
				deletions.add(backup);
			}
		}
		return deletions;
	}
}
