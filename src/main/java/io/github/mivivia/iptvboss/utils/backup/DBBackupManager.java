/*
 * Creates, validates, restores and prunes local database backups, each a zip holding one SQL
 * script exported from the live database. doScript writes the script, zips it and applies
 * retention, while doRestore runs prepareRestore, install and complete in that order.
 * prepareRestore replays the script into a staged database inside its own operation folder and
 * holds a RestoreOperationLock, which passes to the returned PreparedRestore. A properties
 * manifest, rewritten and synced before and after each file step, records the state and the
 * original copies, so that recoverUnfinishedRestores can later put the originals back after an
 * interrupted cutover.
 */
package io.github.mivivia.iptvboss.utils.backup;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.DatabasePoolDiagnostics;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DBBackupManager {

	/**
	 * Every archive this class writes or accepts holds exactly one entry with this name;
	 * validateRestoreArchive rejects any other layout.
	 */
	private static final String RESTORE_SQL_FILENAME = "IPTVBoss.h2.sql";
	/**
	 * Operation folders are named with this prefix plus a random UUID; recovery and artifact
	 * cleanup find them by this prefix alone.
	 */
	private static final String RESTORE_TEMP_PREFIX = "IPTVBoss-restore-";
	private static final String RESTORE_MANIFEST_FILENAME = "restore-manifest.properties";
	private static final long MAX_RESTORE_SQL_BYTES = 2147483648L;
	/**
	 * Ratio limit checked with integer division: 300,000,000 uncompressed over 1,000,000
	 * compressed gives 300, so the archive is rejected, while 250,999 over 1,000 gives 250 and
	 * passes.
	 */
	private static final long MAX_COMPRESSION_RATIO = 250L;

	/**
	 * Ends with a separator, so file names are appended to it directly.
	 */
	private final String backupDirectory;
	public DBBackupManager() {
		String path = IPTVBoss.getMainFolder();
		File directory = new File(path + "backups");
		Utils.makeDirectories(directory);
		this.backupDirectory = path + "backups" + File.separatorChar; 
	}

	/**
	 * Synchronized with cleanupBackups, so two exports or an export and a pruning pass never run
	 * at once on the same manager.
	 */
	public synchronized void doScript(CountDownLatch latch, long backupTime) {
		String name = backupDirectory + RESTORE_SQL_FILENAME;
		// The backup carries its time as the database's "syncTime", which a start compares with
		// the newest local backup (IPTVBoss.backupIsNewerThanServer).
		Database database = IPTVBoss.getDatabase();
		database.createGUIInfoTable();
		if (database.getVariable("syncTime") == null) {
			database.addNewVariable("syncTime", String.valueOf(backupTime));
		} else {
			database.updateVariable("syncTime", String.valueOf(backupTime));
		}
		long exportStarted = System.nanoTime();
		// The latch passed here is a fresh one that nothing waits on; the caller's latch is
		// counted down only at the end of this method.
		IPTVBoss.getDatabase().scriptTo(name, new CountDownLatch(1));
		BackupDiagnostics.phase("sql-export", exportStarted, new File(name).length(), "", "completed");

		// The zip is named from backupTime, so createVerifiedLocalBackup and backupFile can
		// rebuild the same path from the same value.
		String zipFileName = backupDirectory + getBackupName(backupTime);
		long zipStarted = System.nanoTime();
		try (ZipFile zipFile = new ZipFile(zipFileName)) {
			zipFile.addFile(new File(name));
		} catch (IOException e) {
			IPTVBoss.getMainLogger().write("Error zipping database", LogLevel.INFO);
		}
        File zipFile = new File(zipFileName);
		BackupDiagnostics.phase("zip", zipStarted, zipFile.length(), "",
				zipFile.exists() && zipFile.length() > 0 ? "completed" : "failed");
		if (zipFile.exists() && zipFile.length() > 0) {
			IPTVBoss.getMainLogger().write(
					"Local database backup created: " + zipFile.getAbsolutePath() + " (" + zipFile.length() + " bytes)",
					LogLevel.INFO);
		} else {
			IPTVBoss.getMainLogger()
					.write("Local database backup could not be verified: " + zipFile.getAbsolutePath(), LogLevel.INFO);
		}

		// The bare SQL script is removed once zipped, so only the zip stays in the backup folder
		// and a later export starts from no script.
		File file = new File(name);
		if (file.exists()) {
			Utils.deleteFile(file);
		}
		// A pruning failure is only logged, so a fresh backup still counts as made and the latch
		// is still released.
		try {
			cleanupBackups();
		} catch (RuntimeException e) {
			IPTVBoss.getMainLogger().write("Database backup cleanup failed: " + e.getMessage(), LogLevel.INFO);
		}
		latch.countDown();
	}

	/**
	 * Uses one timestamp for both the export and the path lookup; a missing, empty or malformed
	 * zip surfaces as a RestoreException from the validation step.
	 */
	public File createVerifiedLocalBackup() {
		long backupTime = System.currentTimeMillis();
		doScript(new CountDownLatch(1), backupTime);
		File backupFile = new File(backupDirectory + getBackupName(backupTime));
		validateRestoreArchive(backupFile);
		return backupFile;
	}

	public File backupFile(long backupTime) {
		return new File(backupDirectory + getBackupName(backupTime));
	}

	/**
	 * Scripts a copy of the given database file rather than the file itself, so the live file is
	 * never opened by this path. The caller owns the returned DetachedArchive and must close it to
	 * remove the temporary folder.
	 */
	public DetachedArchive archiveDatabaseCopy(File source) {
		Path directory = null;
		try {
			directory = Files.createTempDirectory("iptvboss-user-copy-");
			// The base path has no suffix, matching the copied file named database.mv.db, in the
			// same way prepareRestore pairs stagedBase with stagedBase + ".mv.db".
			Path base = directory.resolve("database");
			Files.copy(source.toPath(), directory.resolve("database.mv.db"));
			Database detached = Database.openWithRecovery(base.toString(), "user replay copy", false);
			Path sql = directory.resolve(RESTORE_SQL_FILENAME);
			try {
				detached.scriptTo(sql.toString(), new CountDownLatch(1));
			} finally {
				detached.closeForFileOperation("user replay copy close");
			}
			File archive = directory.resolve("database.zip").toFile();
			try (ZipFile zip = new ZipFile(archive)) {
				zip.addFile(sql.toFile());
			}
			validateRestoreArchive(archive);
			return new DetachedArchive(directory, archive);
		} catch (Exception failure) {
			if (directory != null) {
				new DetachedArchive(directory, null).close();
			}
			throw new RestoreException("Could not prepare the NoGUI database for safe user replay.", failure, false);
		}
	}

	public record DetachedArchive(Path directory, File archive) implements AutoCloseable {
		@Override public void close() {
			// Reverse order visits children before their parents, so each folder is already empty
			// when its turn comes to be deleted.
			try (var paths = Files.walk(directory)) {
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
					Files.deleteIfExists(path);
				}
			} catch (IOException failure) {
				IPTVBoss.getMainLogger().write("Temporary user-replay files could not be removed.", LogLevel.INFO);
			}
		}
	}

	/**
	 * Checks the file exists and is non-empty, then opens it as a zip and checks that it holds
	 * exactly one regular, unencrypted entry named RESTORE_SQL_FILENAME with sizes inside the
	 * limits. Every rejection is a RestoreException marked retryable, since a bad archive usually
	 * means a bad download.
	 */
	public void validateRestoreArchive(File zipfile) {
		validateRestoreZip(zipfile);
		try (ZipFile zipFile = new ZipFile(zipfile)) {
			List<FileHeader> headers = zipFile.getFileHeaders();
			FileHeader header = zipFile.getFileHeader(RESTORE_SQL_FILENAME);
			if (!zipFile.isValidZipFile() || headers.size() != 1 || header == null || header.isDirectory()
					|| header.isEncrypted() || !RESTORE_SQL_FILENAME.equals(header.getFileName())
					|| header.getUncompressedSize() <= 0
					|| header.getUncompressedSize() > MAX_RESTORE_SQL_BYTES
					|| header.getCompressedSize() <= 0
					|| header.getUncompressedSize() / header.getCompressedSize() > MAX_COMPRESSION_RATIO) {
				throw new RestoreException("Downloaded database backup was not a valid IPTVBoss backup.", true);
			}
		} catch (IOException | RuntimeException e) {
			// A rejection raised inside the try is passed through unchanged, so its message is not
			// replaced by the generic zip error.
			if (e instanceof RestoreException restoreException) throw restoreException;
			throw new RestoreException("Downloaded database backup was not a valid zip file.", e, true);
		}
	}

	/**
	 * Builds the restored database entirely inside a new operation folder and never touches the
	 * active database files. The staged file is opened and validated twice: once right after the
	 * replay and once after a close and reopen, to confirm the file on disk opens by itself. On
	 * success the lock moves into the returned PreparedRestore.
	 */
	public PreparedRestore prepareRestore(File zipfile) {
		long started = System.nanoTime();
		validateRestoreArchive(zipfile);
		String operationId = UUID.randomUUID().toString();
		Path operationDirectory = Path.of(backupDirectory, RESTORE_TEMP_PREFIX + operationId);
		Path script = operationDirectory.resolve(RESTORE_SQL_FILENAME);
		String stagedBase = operationDirectory.resolve("staged").toString();
		Database restoreDatabase = null;
		RestoreOperationLock ownership = null;
		boolean ownershipTransferred = false;
		try {
			ownership = RestoreOperationLock.acquire(Path.of(backupDirectory), true);
			Files.createDirectories(operationDirectory);
			// The PREPARING manifest is written before any extraction, so a crash here leaves a
			// folder that recovery removes without touching live files.
			writeManifest(operationDirectory, operationId, "PREPARING", zipfile, Path.of(stagedBase), Map.of());
			IPTVBoss.displayingLoadingMessage("Restoring database in isolation...");
			try (ZipFile zipFile = new ZipFile(zipfile)) {
				zipFile.extractFile(RESTORE_SQL_FILENAME, operationDirectory.toString());
			}
			if (!Files.isRegularFile(script)) {
				throw new RestoreException("Could not find the database file in the backup.", true);
			}
			restoreDatabase = Database.openWithRecovery(stagedBase, "database restore temporary database create", false);
			try (DatabasePoolDiagnostics.Phase phase =
					DatabasePoolDiagnostics.phase(operationId, "sql-replay-validation")) {
				restoreDatabase.restoreStrict(script.toString());
				validatePreparedDatabase(restoreDatabase);
				phase.succeeded();
			} finally {
				restoreDatabase.closeForFileOperation("database restore temporary database close");
				// Cleared so the failure handler does not try to close an already closed database.
				restoreDatabase = null;
			}
			try (DatabasePoolDiagnostics.Phase phase =
					DatabasePoolDiagnostics.phase(operationId, "staging-reopen-validation")) {
				restoreDatabase = Database.openWithRecovery(stagedBase, "database restore prepared database reopen", false);
				validatePreparedDatabase(restoreDatabase);
				phase.succeeded();
			}
			restoreDatabase.closeForFileOperation("database restore prepared database verification");
			restoreDatabase = null;
			File stagedDatabase = new File(stagedBase + ".mv.db");
			if (!stagedDatabase.isFile() || stagedDatabase.length() <= 0) {
				throw new RestoreException("Restored database file was not created.", false);
			}
			// PREPARED still means no live file has changed; recovery treats it like PREPARING and
			// only deletes the folder.
			writeManifest(operationDirectory, operationId, "PREPARED", zipfile, Path.of(stagedBase), Map.of());
			logRestoreTiming(operationId, "preparation", started);
			PreparedRestore prepared = new PreparedRestore(operationId, operationDirectory, stagedDatabase.toPath(),
					zipfile, false, ownership);
			// Set only after the PreparedRestore exists, so the finally block leaves the lock open
			// for the object that now owns it.
			ownershipTransferred = true;
			return prepared;
		} catch (IOException | SQLException | RuntimeException e) {
			logRestoreTiming(operationId, "preparation-failed", started);
			if (restoreDatabase != null) {
				try {
					restoreDatabase.closeForFileOperation("database restore preparation failure");
				} catch (RuntimeException ignored) {
				}
			}
			try {
				// The operation folder is deleted only when this call took the lock; without the
				// lock it may belong to another running restore.
				if (ownership != null) {
					cleanupOperationDirectory(operationDirectory);
				}
			} finally {
				if (ownership != null) {
					ownership.close();
				}
			}
			if (e instanceof RestoreException restoreException) throw restoreException;
			throw new RestoreException("Failed to prepare the database restore.", e, false);
		} finally {
			if (!ownershipTransferred && ownership != null) {
				ownership.close();
			}
		}
	}

	/**
	 * The staged database passes only if the USERS, LAYOUTS and SETTINGS tables exist, a database
	 * identity can be created and loaded as non-blank, the settings load through a Config bound to
	 * this database, and each required table answers a row count.
	 */
	private void validatePreparedDatabase(Database restoreDatabase) throws SQLException {
		try (var connection = restoreDatabase.getConnection();
				var tables = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
			Set<String> tableNames = new HashSet<>();
			while (tables.next()) {
				// Table names are upper-cased with Locale.ROOT so the check does not depend on the
				// default locale, for example "users" becomes "USERS".
				tableNames.add(tables.getString("TABLE_NAME").toUpperCase(Locale.ROOT));
			}
			for (String required : List.of("USERS", "LAYOUTS", "SETTINGS")) {
				if (!tableNames.contains(required)) {
					throw new SQLException("Prepared database is missing required table " + required);
				}
			}
		}
		restoreDatabase.createDatabaseIdentifier();
		String databaseIdentity = restoreDatabase.loadIdentifier();
		if (databaseIdentity == null || databaseIdentity.isBlank()) {
			throw new SQLException("Prepared database has no usable database identity");
		}
		Config preparedConfig = new Config(restoreDatabase);
		try {
			// Settings load with GUI backup dirty marking suppressed, so checking a staged copy
			// does not flag the live state as needing a new backup.
			IPTVBoss.suppressGuiBackupDirtyMarking(() -> {
				try {
					preparedConfig.loadSettings();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			});
		} catch (RuntimeException e) {
			// The lambda cannot throw a checked SQLException, so it is wrapped there and unwrapped
			// here to keep the method's declared failure type.
			if (e.getCause() instanceof SQLException sqlException) {
				throw sqlException;
			}
			throw e;
		}
		try (var connection = restoreDatabase.getConnection(); var statement = connection.createStatement()) {
			statement.executeQuery("SELECT COUNT(*) FROM USERS").close();
			statement.executeQuery("SELECT COUNT(*) FROM LAYOUTS").close();
			statement.executeQuery("SELECT COUNT(*) FROM SETTINGS").close();
		}
	}

	private void logRestoreTiming(String operationId, String phase, long started) {
		if (IPTVBoss.getMainLogger() != null) {
			IPTVBoss.getMainLogger().write("XC database restore phase | operation=" + operationId
					+ " | phase=" + phase + " | elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), LogLevel.INFO);
		}
	}

	/**
	 * Records each original copy as a destination.N and original.N pair in map order, plus
	 * destinationCount, which recovery reads back to know how many pairs to restore. The file is
	 * synced, and then its folder, so the new state is on disk before the next file step begins.
	 */
	private void writeManifest(Path operationDirectory, String operationId, String state, File archive,
			Path stagedBase, Map<Path, Path> originalCopies) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("operationId", operationId);
		properties.setProperty("state", state);
		properties.setProperty("archive", archive == null ? "" : archive.getAbsolutePath());
		properties.setProperty("stagedBase", stagedBase.toAbsolutePath().toString());
		int index = 0;
		for (Map.Entry<Path, Path> entry : originalCopies.entrySet()) {
			properties.setProperty("destination." + index, entry.getKey().toAbsolutePath().toString());
			properties.setProperty("original." + index, entry.getValue().toAbsolutePath().toString());
			index++;
		}
		properties.setProperty("destinationCount", Integer.toString(index));
		Path manifest = operationDirectory.resolve(RESTORE_MANIFEST_FILENAME);
		try (OutputStream output = new FileOutputStream(manifest.toFile())) {
			properties.store(output, "IPTVBoss database restore operation");
			if (output instanceof FileOutputStream fileOutputStream) {
				fileOutputStream.getFD().sync();
			}
		}
		fsyncDirectory(operationDirectory);
	}

	/**
	 * Forcing the folder's channel makes a newly created or replaced entry in it durable, not only
	 * the file's contents.
	 */
	private void fsyncDirectory(Path directory) {
		try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
			channel.force(true);
		} catch (IOException ignored) {
			// Directory fsync is best effort; not every platform can open a directory handle.
		}
	}

	/**
	 * Returns true when there was nothing to do or when another owner holds the restore lock, and
	 * false when the lock or the scan failed.
	 */
	public boolean recoverUnfinishedRestores() {
		try (RestoreOperationLock ownership = RestoreOperationLock.acquire(Path.of(backupDirectory), false)) {
			if (ownership == null) {
				if (IPTVBoss.getMainLogger() != null) {
					IPTVBoss.getMainLogger().write("Skipping restore recovery: another process or thread owns an active restore.", LogLevel.INFO);
				}
				return true;
			}
			return recoverUnfinishedRestoresOwned();
		} catch (IOException | RuntimeException e) {
			if (IPTVBoss.getMainLogger() != null) {
				IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
			}
			return false;
		}
	}

	/**
	 * States before cutover, and states whose outcome is already final, need only the folder
	 * deleted. Any other state, including CUTTING_OVER, ROLLING_BACK and INSTALLED, puts every
	 * recorded original back, so an install that was never committed is reverted. One failing
	 * folder marks the result false but does not stop the others.
	 */
	private boolean recoverUnfinishedRestoresOwned() {
		File backupDir = new File(backupDirectory);
		File[] operations = backupDir.listFiles(fn -> fn.isDirectory() && fn.getName().startsWith(RESTORE_TEMP_PREFIX));
		if (operations == null) {
			return true;
		}
		boolean recovered = true;
		for (File operation : operations) {
			Path manifestPath = operation.toPath().resolve(RESTORE_MANIFEST_FILENAME);
			// A folder without a manifest never reached its first manifest write, so no live file
			// can have changed yet.
			if (!Files.isRegularFile(manifestPath)) {
				cleanupOperationDirectory(operation.toPath());
				continue;
			}
			try (var input = Files.newInputStream(manifestPath)) {
				Properties properties = new Properties();
				properties.load(input);
				String state = properties.getProperty("state", "");
				if ("COMMITTED".equals(state) || "ROLLED_BACK".equals(state)
						|| "PREPARING".equals(state) || "PREPARED".equals(state)) {
					cleanupOperationDirectory(operation.toPath());
					continue;
				}
				int count = Integer.parseInt(properties.getProperty("destinationCount", "0"));
				for (int index = 0; index < count; index++) {
					Path destination = Path.of(properties.getProperty("destination." + index));
					Path original = Path.of(properties.getProperty("original." + index));
					// Removes a leftover staged sibling that was copied but never moved into
					// place, using the same name install builds for it.
					Files.deleteIfExists(destination.resolveSibling(destination.getFileName() + ".restore-"
							+ properties.getProperty("operationId") + ".staged"));
					// No original copy means the destination did not exist before the cutover, so
					// the restored file is deleted to return to that state.
					if (Files.isRegularFile(original)) {
						Files.copy(original, destination, StandardCopyOption.REPLACE_EXISTING);
					} else {
						Files.deleteIfExists(destination);
					}
				}
				cleanupOperationDirectory(operation.toPath());
				if (IPTVBoss.getMainLogger() != null) {
					IPTVBoss.getMainLogger().write("Recovered unfinished database restore operation: " + operation.getName(), LogLevel.INFO);
				}
			} catch (Exception recoveryFailure) {
				recovered = false;
				if (IPTVBoss.getMainLogger() != null) {
					IPTVBoss.getMainLogger().write("Database restore recovery failed for " + operation.getName(), LogLevel.INFO);
					IPTVBoss.getMainLogger().write(recoveryFailure, LogLevel.INFO);
				}
			}
		}
		return recovered;
	}

	public void installPreparedRestore(PreparedRestore preparedRestore) {
		Objects.requireNonNull(preparedRestore, "preparedRestore");
		preparedRestore.install();
	}

	public void rollbackPreparedRestore(PreparedRestore preparedRestore) {
		if (preparedRestore != null) {
			preparedRestore.rollback();
		}
	}

	public void completePreparedRestore(PreparedRestore preparedRestore) {
		if (preparedRestore != null) {
			preparedRestore.complete();
		}
	}

	/**
	 * Runs preparation, cutover and commit in order. A failure propagates to the caller after the
	 * finally block has released the restore resources and counted down the latch.
	 */
	public void doRestore(File zipfile, CountDownLatch latch, boolean delete) {
		PreparedRestore preparedRestore = null;
		try {
			preparedRestore = prepareRestore(zipfile);
			preparedRestore.deleteArchiveOnClose = delete;
			installPreparedRestore(preparedRestore);
			completePreparedRestore(preparedRestore);
			IPTVBoss.displayingLoadingMessage("Finished Restoring database...");
		} finally {
			if (preparedRestore != null) {
				preparedRestore.close();
			} else if (delete && zipfile != null && zipfile.exists()) {
				Utils.deleteFile(zipfile);
			}
			latch.countDown();
		}
	}

	/**
	 * Owns one prepared operation and its lock. The first call to close, direct or through
	 * complete, releases the lock, and later calls return at once.
	 */
	public final class PreparedRestore implements AutoCloseable {
		private final RestoreOperationLock ownership;
		private final String operationId;
		private final Path operationDirectory;
		private final Path stagedDatabase;
		private final File archive;
		/**
		 * Maps each normalized live path to its saved original in the operation folder, in
		 * insertion order; rollback and the manifest both read it.
		 */
		private final LinkedHashMap<Path, Path> originalCopies = new LinkedHashMap<>();
		/**
		 * Maps each live path to its staged sibling; only paths present here are touched by
		 * rollback.
		 */
		private final LinkedHashMap<Path, Path> stagedDestinations = new LinkedHashMap<>();
		private boolean installed;
		private boolean completed;
		private boolean deleteArchiveOnClose;
		/**
		 * Stays true while a rollback has started but not finished, so close keeps the operation
		 * folder and manifest for recoverUnfinishedRestores.
		 */
		private boolean recoveryRequired;

		private PreparedRestore(String operationId, Path operationDirectory, Path stagedDatabase, File archive,
				boolean deleteArchiveOnClose, RestoreOperationLock ownership) {
			this.ownership = ownership;
			this.operationId = operationId;
			this.operationDirectory = operationDirectory;
			this.stagedDatabase = stagedDatabase;
			this.archive = archive;
			this.deleteArchiveOnClose = deleteArchiveOnClose;
		}

		public String operationId() {
			return operationId;
		}

		public Path stagedDatabase() {
			return stagedDatabase;
		}

		/**
		 * Closes both databases, then for each target saves the current file and puts a staged
		 * copy beside it, and only then swaps every staged copy into place. All copies exist
		 * before the first swap, and any failure rolls back. A second call after success returns
		 * without work.
		 */
		private void install() {
			if (completed) {
				throw new IllegalStateException("Prepared restore is already closed.");
			}
			if (installed) {
				return;
			}
			long started = System.nanoTime();
			try {
				IPTVBoss.displayingLoadingMessage("Closing database for restore cutover...");
				try (DatabasePoolDiagnostics.Phase phase =
						DatabasePoolDiagnostics.phase(operationId, "active-h2-shutdown")) {
					IPTVBoss.closeProgrammesDatabaseForFileOperation("database restore cutover");
					IPTVBoss.closeMainDatabaseForFileOperation("database restore cutover");
					phase.succeeded();
				}
				try (DatabasePoolDiagnostics.Phase phase =
						DatabasePoolDiagnostics.phase(operationId, "file-replacement")) {
					List<Path> destinations = getRestoreTargetFiles();
					Path originalsDirectory = operationDirectory.resolve("originals");
					Files.createDirectories(originalsDirectory);
					writeManifest(operationDirectory, operationId, "CUTTING_OVER", archive, stagedDatabase, originalCopies);
					int index = 0;
					for (Path destination : destinations) {
						if (destination == null) {
							continue;
						}
						Path normalized = destination.toAbsolutePath().normalize();
						// The staged copy is a sibling of the target and carries the operation id,
						// so the later move stays within the target's folder and recovery can
						// rebuild this exact name.
						Path stagedDestination = normalized.resolveSibling(
								normalized.getFileName() + ".restore-" + operationId + ".staged");
						// The counter advances only for non-null targets, so originals are
						// numbered 0.mv.db, 1.mv.db and so on without gaps.
						Path original = originalsDirectory.resolve((index++) + ".mv.db");
						if (Files.exists(normalized)) {
							Files.copy(normalized, original, StandardCopyOption.REPLACE_EXISTING);
						} else {
							Files.deleteIfExists(original);
						}
						originalCopies.put(normalized, original);
						Files.copy(stagedDatabase, stagedDestination, StandardCopyOption.REPLACE_EXISTING);
						stagedDestinations.put(normalized, stagedDestination);
						// The manifest is rewritten after each target so recovery always knows
						// every original saved so far.
						writeManifest(operationDirectory, operationId, "CUTTING_OVER", archive, stagedDatabase, originalCopies);
					}
					for (Map.Entry<Path, Path> entry : stagedDestinations.entrySet()) {
						atomicReplace(entry.getValue(), entry.getKey());
						writeManifest(operationDirectory, operationId, "CUTTING_OVER", archive, stagedDatabase, originalCopies);
					}
					installed = true;
					writeManifest(operationDirectory, operationId, "INSTALLED", archive, stagedDatabase, originalCopies);
					phase.succeeded();
				}
				logRestoreTiming(operationId, "cutover-replacement", started);
			} catch (IOException | RuntimeException e) {
				logRestoreTiming(operationId, "cutover-replacement-failed", started);
				try {
					rollback();
				} catch (RuntimeException rollbackFailure) {
					// A rollback failure is kept as a suppressed exception, so the caller sees the
					// cutover error first and the rollback error with it.
					e.addSuppressed(rollbackFailure);
				}
				if (e instanceof RestoreException restoreException) {
					throw restoreException;
				}
				throw new RestoreException("Failed to install the prepared database restore.", e, false);
			}
		}

		/**
		 * Removes staged and installed files, then copies back each saved original. A target with
		 * no original copy ends up deleted, matching its state before the cutover. If an I/O error
		 * stops this, recoveryRequired stays true and the manifest stays in ROLLING_BACK for
		 * startup recovery.
		 */
		private void rollback() {
			if (completed) {
				return;
			}
			recoveryRequired = true;
			try {
				writeManifest(operationDirectory, operationId, "ROLLING_BACK", archive, stagedDatabase, originalCopies);
				IPTVBoss.closeProgrammesDatabaseForFileOperation("database restore rollback");
				IPTVBoss.closeMainDatabaseForFileOperation("database restore rollback");
				for (Path destination : stagedDestinations.keySet()) {
					Files.deleteIfExists(stagedDestinations.get(destination));
					Files.deleteIfExists(destination);
					Path original = originalCopies.get(destination);
					if (original != null && Files.exists(original)) {
						Files.copy(original, destination, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				installed = false;
				writeManifest(operationDirectory, operationId, "ROLLED_BACK", archive, stagedDatabase, originalCopies);
				recoveryRequired = false;
			} catch (IOException e) {
				throw new RestoreException("Database restore rollback failed; recovery is required.", e, false);
			}
		}

		/**
		 * COMMITTED is written before cleanup, so if deleting the folder is interrupted, recovery
		 * only removes it and does not revert the installed files.
		 */
		private void complete() {
			if (completed) {
				return;
			}
			try {
				writeManifest(operationDirectory, operationId, "COMMITTED", archive, stagedDatabase, originalCopies);
			} catch (IOException e) {
				throw new RestoreException("Could not commit the database restore manifest.", e, false);
			}
			close();
		}

		@Override
		public void close() {
			if (completed) {
				return;
			}
			// Set before the cleanup work so a repeated or reentrant close returns at once.
			completed = true;
			try {
				if (!recoveryRequired) {
					cleanupOperationDirectory(operationDirectory);
				}
				if (deleteArchiveOnClose && archive != null && archive.exists()) {
					Utils.deleteFile(archive);
				}
			} finally {
				// Released in finally so a failing cleanup or archive deletion still frees the
				// restore lock.
				ownership.close();
			}
		}
	}

	/**
	 * The active database path is always a target; a server instance also gets the standard
	 * db/IPTVBoss.mv.db under the main folder. The set drops that second path when it equals the
	 * first.
	 */
	private List<Path> getRestoreTargetFiles() {
		String activePath = IPTVBoss.getDbPath();
		if (activePath == null || activePath.isBlank()) {
			throw new RestoreException("The active database path is unavailable.", false);
		}
		LinkedHashSet<Path> targets = new LinkedHashSet<>();
		targets.add(Path.of(activePath));
		if (IPTVBoss.isServerInstance()) {
			targets.add(Path.of(IPTVBoss.getMainFolder(), "db", "IPTVBoss.mv.db"));
		}
		return List.copyOf(targets);
	}

	/**
	 * A target is replaced only by an atomic move; when the file system cannot do one, the move
	 * becomes an IOException, which makes install roll back.
	 */
	private void atomicReplace(Path source, Path destination) throws IOException {
		try {
			Files.move(source, destination,
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			fsyncDirectory(destination.toAbsolutePath().getParent());
		} catch (AtomicMoveNotSupportedException e) {
			throw new IOException("Atomic database replacement is not supported for " + destination, e);
		}
	}

	/**
	 * Deletes depth first, emptying each subfolder before removing it, and the given folder last;
	 * a null or missing folder is ignored.
	 */
	private void cleanupOperationDirectory(Path operationDirectory) {
		if (operationDirectory == null || !Files.exists(operationDirectory)) {
			return;
		}
		File[] files = operationDirectory.toFile().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					cleanupOperationDirectory(file.toPath());
				}
				Utils.deleteFile(file);
			}
		}
		Utils.deleteFile(operationDirectory.toFile());
	}

	public void cleanupRestoreArtifacts() {
		cleanupRestoreArtifacts(null);
	}

	private void validateRestoreZip(File zipfile) {
		if (zipfile == null || !zipfile.exists() || zipfile.length() == 0) {
			throw new RestoreException("Downloaded database backup was missing or empty.", true);
		}
	}

	/**
	 * On a server instance the six-character ".mv.db" suffix is cut and "_COPY.mv.db" added, so
	 * "/db/IPTVBoss.mv.db" becomes "/db/IPTVBoss_COPY.mv.db".
	 */
	private File getRestoreTargetFile() {
		if (IPTVBoss.isServerInstance()) {
			return new File(IPTVBoss.getDbPath().substring(0, IPTVBoss.getDbPath().length() - 6) + "_COPY.mv.db");
		}
		return new File(IPTVBoss.getDbPath());
	}

	private void cleanupRestoreArtifacts(String restoreBase) {
		File restoreScript = new File(backupDirectory + RESTORE_SQL_FILENAME);
		if (restoreScript.exists()) {
			Utils.deleteFile(restoreScript);
		}
		cleanupRestoreDatabaseFiles(restoreBase);
	}

	/**
	 * With a null base, every entry in the backup folder named with the restore prefix is deleted;
	 * otherwise only entries whose absolute path starts with that base are deleted.
	 */
	private void cleanupRestoreDatabaseFiles(String restoreBase) {
		File backupDir = new File(backupDirectory);
		File[] directoryListing = backupDir.listFiles();
		if (directoryListing == null) {
			return;
		}
		for (File file : directoryListing) {
			String fileName = file.getName();
			boolean matchesSpecificRestore = restoreBase != null && file.getAbsolutePath().startsWith(restoreBase);
			boolean matchesRestorePrefix = restoreBase == null && fileName.startsWith(RESTORE_TEMP_PREFIX);
			if (matchesSpecificRestore || matchesRestorePrefix) {
				Utils.deleteFile(file);
			}
		}
	}

	public static class RestoreException extends RuntimeException {
		/**
		 * True when a new download of the archive may succeed, as with a missing, empty or
		 * malformed zip; false for local failures such as replay, install or rollback.
		 */
		private final boolean retryableCloudDownloadFailure;

		public RestoreException(String message, boolean retryableCloudDownloadFailure) {
			super(message);
			this.retryableCloudDownloadFailure = retryableCloudDownloadFailure;
		}

		public RestoreException(String message, Throwable cause, boolean retryableCloudDownloadFailure) {
			super(message, cause);
			this.retryableCloudDownloadFailure = retryableCloudDownloadFailure;
		}

		public boolean isRetryableCloudDownloadFailure() {
			return retryableCloudDownloadFailure;
		}
	}

	/**
	 * Doubles each single quote for use inside an SQL string literal: "O'Neil" becomes "O''Neil",
	 * and null stays null.
	 */
	public static String escapeSql(String input) {
		return input == null ? null : input.replace("'", "''");
	}
	
	public ArrayList<Backup> getBackups() {
		ArrayList<Backup> backups = new ArrayList<>();
		File directory = new File(backupDirectory);
		File[] directoryListing = directory.listFiles();
		if (directoryListing != null) {
		    for (File backup : directoryListing) {
		    		// Only files from which Backup.timestamp can read a time are listed; any other
		    		// file in the folder is ignored.
		    		if (Backup.timestamp(backup).isPresent()) {
		    			backups.add(new Backup(backup, true));
		    		}
		    }
		}
		return backups;
	}
	
	/**
	 * Tries backups in Backup's natural order and restores the first that qualifies; the latch is
	 * counted down after that attempt returns.
	 */
	public void restoreLatestBackup(CountDownLatch latch) {
		ArrayList<Backup> backups = getBackups();
		Collections.sort(backups);
		for (Backup backup : backups) {
			File file = backup.getDbBackup();
			// Backups of 50,000 bytes or less are skipped. If none qualifies, nothing is restored
			// and startup goes on.
			if (file.exists() && file.length() > 50_000L) {
				backup.restoreDatabase(false);
				break;
			}
		}
		latch.countDown();
	}
	
	private String getBackupName(long backupTime) {
		return "IPTVBoss-" + backupTime + ".h2.zip";
	}
	
	public synchronized void cleanupBackups() {
		ArrayList<Backup> backups = getBackups();
		// Falls back to five days when no config has loaded yet.
		int retentionDays = IPTVBoss.getConfig() == null ? 5 : IPTVBoss.getConfig().getBackupDays();
		var deletions = BackupRetentionPolicy.selectForDeletion(backups, Backup::getLocalDateTime,
				retentionDays, LocalDate.now(), ignored -> false);
		for (Backup backup : deletions) {
			IPTVBoss.getMainLogger().write("Deleting backup: " + backup, LogLevel.INFO);
			backup.remove();
		}
	}

	/**
	 * Picks the file with the largest parsed timestamp, a file without one counting as 0, and
	 * returns null when there are no backups.
	 */
	public String getMostRecentBackup() {
		return getBackups().stream()
				.map(Backup::getDbBackup)
				.max(Comparator.comparingLong(file -> Backup.timestamp(file).orElse(0L)))
				.map(File::getAbsolutePath)
				.orElse(null);
	}

	/**
	 * Returns 0 when there are no backups, so callers comparing times treat that as older than any
	 * real backup.
	 */
	public long getMostRecentBackupTime() {
		return getBackups().stream()
				.map(Backup::getDbBackup)
				.mapToLong(file -> Backup.timestamp(file).orElse(0L))
				.max()
				.orElse(0);
	}
	
}
