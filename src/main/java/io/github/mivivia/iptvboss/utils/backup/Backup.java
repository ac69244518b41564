package io.github.mivivia.iptvboss.utils.backup;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One zipped database backup: an archive holding the SQL script of the database, as
 * DBBackupManager writes it ("IPTVBoss-<epochMillis>.h2.zip"). Backups sort newest first.
 */
public class Backup implements Comparable<Backup> {

	private static final Pattern BACKUP_NAME = Pattern.compile("^IPTVBoss-(\\d+)\\.h2\\.zip$");
	private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final File dbBackup;
	private final LocalDateTime localDateTime;

	/**
	 * A local backup takes its date from the timestamp in its file name. Any other archive (for
	 * example one just downloaded from a link), or a local file without a timestamp, is dated by
	 * its last-modified time.
	 */
	public Backup(File dbBackup, boolean localBackup) {
		this.dbBackup = dbBackup;
		long millis = localBackup ? timestamp(dbBackup).orElse(dbBackup.lastModified()) : dbBackup.lastModified();
		this.localDateTime = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	/**
	 * The epoch-millisecond timestamp in a backup file name, for example 1700000000000 for
	 * "IPTVBoss-1700000000000.h2.zip". Empty for any other name or a number too large for a long.
	 */
	public static Optional<Long> timestamp(File file) {
		if (file == null) {
			return Optional.empty();
		}
		Matcher matcher = BACKUP_NAME.matcher(file.getName());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		try {
			return Optional.of(Long.parseLong(matcher.group(1)));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	public File getDbBackup() {
		return dbBackup;
	}

	public LocalDateTime getLocalDateTime() {
		return localDateTime;
	}

	/**
	 * Puts this archive back as the live database through the staged restore of DBBackupManager,
	 * which validates the archive, replays it in isolation and then swaps the database files.
	 * With delete set, the archive is removed once the restore is done.
	 */
	public void restoreDatabase(boolean delete) {
		IPTVBoss.getMainLogger().write("Restoring database backup: " + dbBackup.getAbsolutePath(), LogLevel.INFO);
		IPTVBoss.getDatabaseBackuper().doRestore(dbBackup, new CountDownLatch(1), delete);
	}

	public void remove() {
		try {
			Files.deleteIfExists(dbBackup.toPath());
		} catch (IOException e) {
			IPTVBoss.getMainLogger().write("Could not delete backup " + dbBackup.getAbsolutePath() + ": " + e.getMessage(), LogLevel.INFO);
		}
	}

	@Override
	public int compareTo(Backup other) {
		return other.localDateTime.compareTo(localDateTime);
	}

	@Override
	public String toString() {
		return DISPLAY_FORMAT.format(localDateTime);
	}
}
