package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.DatabasePoolDiagnostics;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudDownloadResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudPath;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Application;

public class IPTVBoss extends Application {
    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();

    /**
     * Restore lifecycle states. A successful restore in this class moves through PREPARING,
     * PREPARED, CUTTING_OVER and SUCCEEDED. A failure after cutover goes through ROLLING_BACK and
     * then FAILED.
     */
    public enum DatabaseRestoreState {
        IDLE,
        DRAINING,
        PREPARING,
        PREPARED,
        CUTTING_OVER,
        ROLLING_BACK,
        SUCCEEDED,
        FAILED,
        RECOVERY_REQUIRED
    }
    /**
     * Volatile because the heartbeat thread compares it after each renewal to see whether the lock
     * was released or replaced meanwhile.
     */
    private static volatile String syncToken;
    private static ScheduledExecutorService syncLockHeartbeatExecutor;
    private static ScheduledFuture<?> syncLockHeartbeat;
    private static volatile boolean syncLockHeartbeatShutdownIncomplete;
    private static volatile boolean internalSyncLockLost;
    private static boolean syncLock;
    private static volatile EpgManager epgManager;
    private static volatile Database database;
    private static boolean usingGUI;
    private static volatile Config config;
    private static Logger mainLogger;
    private static CloudProviderUtil cloudProviderUtil;
    private static XCServer xcServer;
    private static boolean isServer = false;
    /**
     * Serializes database reloads, so a restore cutover and a deferred reload never swap the
     * database at the same time.
     */
    private static final Object databaseTransitionLock = new Object();

    /**
     * Both times zero means nothing is known, so the answer is false. A sync time of 0 with any
     * backup time does count as older. For example, sync 1000 and backup 2000 gives true, and
     * equal times give false.
     */
    private static boolean backupIsNewerThanServer() {
        long mostRecentBackup = getDatabaseBackuper().getMostRecentBackupTime();
        long lastDbSync = getLastDatabaseSyncTime();

        if (lastDbSync == 0 && mostRecentBackup == 0) {
            return false;
        }

        return lastDbSync < mostRecentBackup;
    }

    /**
     * Returns 0 when the database is missing or the variable is blank. A non-numeric stored value
     * throws NumberFormatException.
     */
    private static long getLastDatabaseSyncTime() {
        Database currentDatabase = getDatabase();
        if (currentDatabase == null) {
            if (mainLogger != null) {
                mainLogger.write("Sync-time lookup skipped because the database is unavailable.", LogLevel.INFO);
            }
            return 0L;
        }
        String lastDbSyn = currentDatabase.getVariable("syncTime");
        if (lastDbSyn == null || lastDbSyn.isBlank()) {
            return 0L;
        }
        return Long.parseLong(lastDbSyn);
    }


    private static void reloadSettingsAndXC() {
        if (isInternalServerSync()) {
            return;
        }
        refreshSettingsAndXC();
    }

    private static void refreshSettingsAndXC() {
        displayingLoadingMessage("Reloading Config and Settings");

        loadConfig();
        if (isServer) {
            updateProgrammesDatabase();
            setupSync();
        }

        displayingLoadingMessage("Preserving XC Files");
    }


    /**
     * Deletes the remote lock only when it still carries this token, so another owner's lock is
     * left alone.
     */
    private static boolean removeSyncLock (String token) {
        return sharedWriteLockManager.deleteRemoteLockIfOwned(token);
    }


    private static boolean removeSyncLock() {
        return removeSyncLock(syncToken);
    }

    /**
     * The token is cleared before the heartbeat stops. Any renewal already in flight then sees a
     * different token and discards its result.
     */
    public static void releaseOwnedCloudSyncLock() {
        String token = syncToken;
        syncToken = null;
        boolean heartbeatStopped = stopSyncLockHeartbeat();
        // With the XC sync provider no remote lock file is deleted. Only a GUI instance releases
        // the coordinator lease.
        if (config != null && config.isXcDatabaseSyncProvider()) {
            if (usingGUI) {
                getXcCloudSyncCoordinator().releaseLease();
            }
            IPTVBoss.syncLock = false;
            return;
        }
        if (heartbeatStopped) {
            if (token != null && !token.isBlank() && !removeSyncLock(token) && mainLogger != null) {
                mainLogger.write("Shared cloud sync lock release could not verify that the owned token was removed; the lease will expire automatically.", LogLevel.INFO);
            }
        } else if (token != null && !token.isBlank() && mainLogger != null) {
            mainLogger.write("Shared cloud sync lock heartbeat did not terminate in time; skipping remote deletion so an in-flight renewal cannot recreate the lock after release.", LogLevel.INFO);
        }
        IPTVBoss.syncLock = false;
    }


    private static void createSyncLock() {
        syncToken = UUID.randomUUID().toString();
        String ownerType = usingGUI ? "gui" : "nogui";
        // The token is set before the write so the record carries it. The heartbeat starts only
        // after the remote write succeeded.
        LockRecord lockRecord = sharedWriteLockManager.createSharedSyncLockRecord(ownerType, syncToken);
        if (!sharedWriteLockManager.writeCanonicalRemoteLock(lockRecord)) {
            throw new RuntimeException("Failed to create shared cloud sync lock.");
        }
        startSyncLockHeartbeat();
    }

    /**
     * A null failure gives "unknown failure", and a null or blank message gives the exception's
     * simple class name.
     */
    private static String safeExceptionMessage(Throwable failure) {
        if (failure == null || failure.getMessage() == null || failure.getMessage().isBlank()) {
            return failure == null ? "unknown failure" : failure.getClass().getSimpleName();
        }
        return failure.getMessage();
    }

    private static synchronized void startSyncLockHeartbeat() {
        // Restart is refused while an earlier executor is not confirmed terminated, so two
        // heartbeats can never renew at once.
        if (!stopSyncLockHeartbeat()) {
            if (mainLogger != null) {
                mainLogger.write("Shared cloud sync lock heartbeat restart skipped because the previous executor did not terminate.", LogLevel.INFO);
            }
            return;
        }
        syncLockHeartbeatShutdownIncomplete = false;
        if (syncToken == null || syncToken.isBlank() || cloudProviderUtil == null) {
            return;
        }
        syncLockHeartbeatExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "iptvboss-shared-sync-lock-heartbeat");
            // A daemon thread, so the heartbeat never keeps the JVM alive on exit.
            thread.setDaemon(true);
            return thread;
        });
        // The first renewal runs after 5 minutes (300000 ms), then every 5 minutes.
        syncLockHeartbeat = syncLockHeartbeatExecutor.scheduleAtFixedRate(IPTVBoss::renewSyncLockHeartbeat, 300000L, 300000L, TimeUnit.MILLISECONDS);
    }

    private static void renewSyncLockHeartbeat() {
        String token = syncToken;
        if (token == null || token.isBlank()) {
            return;
        }
        try {
            RemoteLockReadResult renewed = sharedWriteLockManager.renewCanonicalRemoteLockIfOwned(token);
            // The lock may have been released or recreated during the remote call. Results for a
            // stale token are ignored.
            if (!token.equals(syncToken)) {
                return;
            }
            // An unverifiable state is only logged. Ownership is marked lost only when the remote
            // record is missing or holds another token.
            if (!renewed.stateKnown()) {
                if (mainLogger != null) {
                    mainLogger.write("Shared cloud sync lock heartbeat could not be verified: " + renewed.failureMessage(), LogLevel.INFO);
                }
                return;
            }
            if (renewed.lockRecord() == null || !token.equals(renewed.lockRecord().token())) {
                internalSyncLockLost = true;
                if (mainLogger != null) {
                    mainLogger.write("Shared cloud sync lock heartbeat detected that ownership was lost.", LogLevel.INFO);
                }
            }
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                mainLogger.write("Shared cloud sync lock heartbeat failed: " + safeExceptionMessage(e), LogLevel.INFO);
            }
        }
    }

    private static boolean stopSyncLockHeartbeat() {
        ScheduledExecutorService executorToStop;
        // Fields are detached under the class monitor so a concurrent start cannot reuse the
        // executor being shut down.
        synchronized (IPTVBoss.class) {
            if (syncLockHeartbeat != null) {
                // cancel(false) does not interrupt a running tick. shutdownNow below does
                // interrupt it.
                syncLockHeartbeat.cancel(false);
                syncLockHeartbeat = null;
            }
            executorToStop = syncLockHeartbeatExecutor;
            syncLockHeartbeatExecutor = null;
            internalSyncLockLost = false;
        }
        if (executorToStop == null) {
            // Once a shutdown timed out, later calls with no executor keep reporting false.
            return !syncLockHeartbeatShutdownIncomplete;
        }
        executorToStop.shutdownNow();
        boolean terminated = false;
        try {
            terminated = executorToStop.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and termination is treated as unconfirmed.
            Thread.currentThread().interrupt();
        }
        if (!terminated) {
            syncLockHeartbeatShutdownIncomplete = true;
        }
        return terminated;
    }

    /**
     * Matches names such as "IPTVBossSync-42.zip", ignoring case. The digits are the backup
     * timestamp.
     */
    private static final Pattern CLOUD_BACKUP_FILE_PATTERN = Pattern.compile(
            "^IPTVBossSync-(\\d+)\\.zip$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Returns empty for a null list or no matches. Timestamps compare numerically, so
     * IPTVBossSync-12.zip beats IPTVBossSync-5.zip. On a tie the first entry wins, and digits too
     * large for a long are skipped.
     */
    static Optional<CloudBackupFile> findNewestCloudBackup(Iterable<String> cloudFiles) {
        CloudBackupFile newest = null;
        if (cloudFiles == null) {
            return Optional.empty();
        }

        for (String cloudFile : cloudFiles) {
            if (cloudFile == null || cloudFile.isBlank()) {
                continue;
            }
            Matcher matcher = CLOUD_BACKUP_FILE_PATTERN.matcher(CloudPath.fileName(cloudFile));
            if (!matcher.matches()) {
                continue;
            }
            try {
                long timestamp = Long.parseLong(matcher.group(1));
                if (newest == null || timestamp > newest.timestamp()) {
                    newest = new CloudBackupFile(CloudPath.resolveListedEntry("/Sync/", cloudFile), timestamp);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return Optional.ofNullable(newest);
    }

    record CloudBackupFile(String path, long timestamp) {
    }

    /**
     * Ownership is checked before listing and again after the download, because the lease can
     * change while the download runs. No restore happens unless the cloud backup is strictly newer
     * than baseTimestamp.
     */
    public static void reconcileBeforeUserPublication(String publicationToken, long baseTimestamp) {
        if (!evaluateCloudBackupDecision(publicationToken).allowed()) {
            throw new IllegalStateException("User publication no longer owns the cloud lease.");
        }
        CloudListResult listed = cloudProviderUtil.listFiles("/Sync/");
        if (!listed.success()) {
            throw new IllegalStateException("Cannot check the current cloud backup before publication.");
        }
        Optional<CloudBackupFile> newest = findNewestCloudBackup(listed.entries());
        if (newest.isEmpty() || newest.get().timestamp() <= baseTimestamp) {
            return;
        }
        final File archive;
        try {
            archive = Files.createTempFile("iptvboss-user-reconcile-", ".zip").toFile();
        } catch (IOException failure) {
            throw new IllegalStateException("Could not prepare user reconciliation.", failure);
        }
        try {
            CloudDownloadResult downloaded = cloudProviderUtil.downloadFile(newest.get().path(), archive.getAbsolutePath());
            if (!downloaded.success()) {
                throw new IllegalStateException("Could not download the current cloud backup for user reconciliation.");
            }
            if (!evaluateCloudBackupDecision(publicationToken).allowed()) {
                throw new IllegalStateException("Cloud ownership changed while downloading the current backup.");
            }
            // The archive is not deleted by the restore, because the finally block below always
            // removes the temp file.
            restoreDatabaseArchiveForReservedOperation(archive, "pending user reconciliation", false, false);
        } finally {
            Utils.deleteFile(archive);
        }
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive) {
        // The default is a forced restore.
        restoreDatabaseArchive(archive, reason, deleteArchive, true);
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, null);
    }

    public static void restoreDatabaseArchiveForReservedOperation(File archive, String reason, boolean deleteArchive, boolean force) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, null, true);
    }

    public static void restoreDatabaseArchiveForReservedOperation(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, postCutoverValidation, true);
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, postCutoverValidation, false);
    }

    private static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation, boolean adminRestoreReservationAlreadyHeld) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, postCutoverValidation, adminRestoreReservationAlreadyHeld, true);
    }

    public static void restoreDatabaseRollbackArchive(File archive, String reason, boolean reserved) {
        // A rollback archive is always forced, never deleted and never replays users.
        restoreDatabaseArchive(archive, reason, false, true, null, reserved, false);
    }

    private static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation, boolean adminRestoreReservationAlreadyHeld, boolean replayUsers) {
        DBBackupManager.PreparedRestore prepared = null;
        boolean cutoverAttempted = false;
        boolean completed = false;
        boolean recoveryRequired = false;
        // A one-element array, because the lambda needs an effectively final holder. It is filled
        // during cutover and read during rollback. It stays null when no cache epoch was started.
        final XcLayoutMasterCacheManager.RestoreEpochTransition[] restoreEpochTransitionHolder = new XcLayoutMasterCacheManager.RestoreEpochTransition[1];
        XCServer restoreServer = isServerInstance() ? xcServer : null;
        // The handoff starts before anything else, and the finally block ends it only if it
        // actually began.
        boolean userHandoff = restoreServer != null && restoreServer.beginUserRestoreHandoff();
        try {
            beginDatabaseRestore(reason, adminRestoreReservationAlreadyHeld);
            setDatabaseRestoreState(DatabaseRestoreState.PREPARING, reason);
            prepared = getDatabaseBackuper().prepareRestore(archive);
            setDatabaseRestoreState(DatabaseRestoreState.PREPARED, reason);
            final DBBackupManager.PreparedRestore preparedRestore = prepared;
            // Set before cutover, so any later failure triggers rollback. A failure while
            // preparing only ends in FAILED.
            cutoverAttempted = true;
            setDatabaseRestoreState(DatabaseRestoreState.CUTTING_OVER, reason);
            DatabasePoolDiagnostics.duringRestore(prepared.operationId(), () -> runDatabaseTransition(reason, () -> {
                if (restoreCutoverCacheFence()) {
                    restoreEpochTransitionHolder[0] = XcLayoutMasterCacheManager.getInstance().beginRestoreCacheEpoch();
                }
                getDatabaseBackuper().installPreparedRestore(preparedRestore);
                displayingLoadingMessage("Reloading restored database");
                // restoreCutover=true keeps the reload from opening a second user handoff while
                // this method holds one.
                reloadSettingsAndDatabaseInternal(force, 0, true);
            }));
            // User replay and validation run before completePreparedRestore, so a failure there
            // still rolls back.
            if (restoreServer != null && replayUsers) {
                restoreServer.replayUsersBeforeRestoreCommit();
            }
            if (postCutoverValidation != null) {
                postCutoverValidation.run();
            }
            getDatabaseBackuper().completePreparedRestore(prepared);
            completed = true;
            if (restoreServer != null && replayUsers) {
                restoreServer.completeUserRestoreArtifacts();
            }
            setDatabaseRestoreState(DatabaseRestoreState.SUCCEEDED, reason);
        } catch (RuntimeException restoreFailure) {
            if (cutoverAttempted) {
                try {
                    setDatabaseRestoreState(DatabaseRestoreState.ROLLING_BACK, reason);
                    DBBackupManager.PreparedRestore rollbackRestore = prepared;
                    runDatabaseTransition(reason + " rollback", () -> {
                        getDatabaseBackuper().rollbackPreparedRestore(rollbackRestore);
                        reloadSettingsAndDatabaseInternal(force, 0, true);
                        XcLayoutMasterCacheManager.getInstance().rollbackRestoreCacheEpoch(restoreEpochTransitionHolder[0]);
                    });
                } catch (RuntimeException rollbackFailure) {
                    // When rollback fails, the state is not set to FAILED and the prepared restore
                    // is not closed. The rollback exception replaces the original failure.
                    recoveryRequired = true;
                    finishDatabaseRestore(true, reason + " rollback failed");
                    throw new DBBackupManager.RestoreException(
                            "Database restore rollback failed; recovery is required.",
                            rollbackFailure,
                            false
                    );
                }
            }
            if (!recoveryRequired) {
                setDatabaseRestoreState(DatabaseRestoreState.FAILED, reason);
            }
            throw restoreFailure;
        } finally {
            if (userHandoff) {
                restoreServer.endUserRestoreHandoff();
            }
            // The prepared restore is closed only when it was neither committed nor needed for
            // recovery.
            if (prepared != null && !completed && !recoveryRequired) {
                prepared.close();
            }
            // The archive is deleted only after a committed restore, so a failed restore leaves it
            // in place.
            if (deleteArchive && archive != null && archive.exists() && completed) {
                Utils.deleteFile(archive);
            }
        }
    }

    private static boolean restoreCutoverCacheFence() {
        return isServerInstance();
    }

    private static void restoreCloudSyncDatabase(String fileToDownload, boolean force, boolean forceSyncLockReset) {
        restoreCloudSyncDatabase(fileToDownload, force, forceSyncLockReset, false);
    }

    private static void restoreCloudSyncDatabase(String fileToDownload, boolean force, boolean forceSyncLockReset, boolean adminReloadReservationAlreadyHeld) {
        File downloadedZipFile = getCloudSyncDownloadTarget(fileToDownload);
        // Only a RestoreException marked as a retryable cloud download failure is retried, up to 3
        // attempts. A failed download returns at once, and other runtime exceptions propagate.
        final int maxAttempts = 3;
        DBBackupManager.RestoreException lastRetryableFailure = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Any earlier partial download is cleared so each attempt starts from an empty target.
            deleteCloudSyncDownload(downloadedZipFile);
            displayingLoadingMessage(new TextFormatter().format("cloudSync.downloadingMainDb"));
            CloudDownloadResult downloadResult = cloudProviderUtil.downloadFile(fileToDownload, downloadedZipFile.getAbsolutePath());
            if (!downloadResult.success()) {
                mainLogger.write(
                        "Failed to download cloud database backup " + fileToDownload + ": " + downloadResult.message(),
                        LogLevel.INFO
                );
                handleCloudRestoreFailure(
                        downloadedZipFile,
                        "Cloud Sync download failed. IPTVBoss kept your current local database for this launch.",
                        force,
                        forceSyncLockReset
                );
                return;
            }

            displayingLoadingMessage(new TextFormatter().format("cloudSync.extractingMainDb"));
            mainLogger.write(
                    "Restoring newer cloud database file: " + downloadedZipFile.getName() + " (attempt " + attempt + " of " + maxAttempts + ")",
                    LogLevel.INFO
            );

            try {
                if (adminReloadReservationAlreadyHeld) {
                    restoreDatabaseArchiveForReservedOperation(downloadedZipFile, "cloud database restore", true, force || forceSyncLockReset);
                } else {
                    restoreDatabaseArchive(downloadedZipFile, "cloud database restore", true, force || forceSyncLockReset);
                }
                return;
            } catch (DBBackupManager.RestoreException e) {
                mainLogger.write("Cloud database restore attempt " + attempt + " failed: " + e.getMessage(), LogLevel.INFO);
                mainLogger.write(e, LogLevel.INFO);
                if (!e.isRetryableCloudDownloadFailure() || attempt == maxAttempts) {
                    // A null here means the loop stopped on a non-retryable error, which picks the
                    // log wording below.
                    lastRetryableFailure = e.isRetryableCloudDownloadFailure() ? e : null;
                    break;
                }
                lastRetryableFailure = e;
            }
        }

        mainLogger.write(
                "Cloud database restore failed after " + (lastRetryableFailure == null ? "a non-retryable error" : maxAttempts + " attempts") + ". Continuing startup with the current local database.",
                LogLevel.INFO
        );
        handleCloudRestoreFailure(
                downloadedZipFile,
                "Cloud Sync restore failed. IPTVBoss kept your current local database for this launch.",
                force,
                forceSyncLockReset
        );
    }

    private static void handleCloudRestoreFailure(File downloadedZipFile, String warningMessage, boolean force, boolean forceSyncLockReset) {
        deleteCloudSyncDownload(downloadedZipFile);
        getDatabaseBackuper().cleanupRestoreArtifacts();
        displayingLoadingMessage("Cloud database restore failed. Continuing with local database.");
        queueCloudRestoreWarning(warningMessage);
        // A headless XC runtime that is already serving keeps running unchanged, because no
        // replacement occurred. Otherwise the local database is loaded.
        if (hasExistingServingXcRuntime()) {
            if (mainLogger != null) {
                mainLogger.write("Keeping the existing XC runtime after cloud restore failure; no database replacement occurred.", LogLevel.INFO);
            }
            return;
        }
        reloadSettingsAndDatabase(force || forceSyncLockReset);
    }

    private static boolean hasExistingServingXcRuntime() {
        return isHeadlessXCServerMode()
                && xcServer != null
                && database != null
                && epgManager != null;
    }

    /**
     * The substring keeps the leading "/". For example, "/Sync/IPTVBossSync-42.zip" becomes the
     * temp directory plus "/IPTVBossSync-42.zip".
     */
    private static File getCloudSyncDownloadTarget(String fileToDownload) {
        if (fileToDownload.contains("/")) {
            return new File(getTempDirectory() + fileToDownload.substring(fileToDownload.lastIndexOf("/")));
        }
        return new File(getTempDirectory() + fileToDownload);
    }

    private static void deleteCloudSyncDownload(File downloadedZipFile) {
        if (downloadedZipFile.exists()) {
            Utils.deleteFile(downloadedZipFile);
        }
    }

    public static void reloadSettingsAndDatabase(boolean force) {
        reloadSettingsAndDatabaseInternal(force, 0, false);
    }

    /**
     * This only applies to headless XC mode with a server and an existing pending database copy.
     * Otherwise it logs or returns.
     */
    public static void retryPendingXcDatabaseReload(int retryAttempt) {
        if (!isHeadlessXCServerMode() || xcServer == null) {
            return;
        }
        File copyDatabase = getPendingXcDatabaseCopy();
        if (copyDatabase == null || !copyDatabase.exists()) {
            if (mainLogger != null) {
                mainLogger.write("Skipping deferred XC database reload retry " + retryAttempt + " because no refreshed database copy is pending.", LogLevel.INFO);
            }
            return;
        }
        reloadSettingsAndDatabaseInternal(false, retryAttempt, false);
    }

    private static void reloadSettingsAndDatabaseInternal(boolean force, int deferredRetryAttempt, boolean restoreCutover) {
        synchronized (databaseTransitionLock) {
            XCServer reloadServer = isServerInstance() ? xcServer : null;
            // During restore cutover the caller already holds the user handoff, so none is started
            // here.
            boolean handoff = !restoreCutover && reloadServer != null && reloadServer.beginUserRestoreHandoff();
            try {
                reloadSettingsAndDatabaseWithUserHandoff(force, deferredRetryAttempt, restoreCutover);
            } finally {
                if (handoff) {
                    reloadServer.endUserRestoreHandoff();
                }
            }
        }
    }

}
