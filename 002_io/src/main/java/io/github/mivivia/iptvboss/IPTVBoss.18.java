package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.server.XCServerNotifier;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class IPTVBoss extends Application {
    /**
     * Token proving this run owns the shared remote lock. Null or blank means ownership cannot be
     * shown.
     */
    private static volatile String syncToken;
    private static final SharedWriteLockManager sharedWriteLockManager =
            new SharedWriteLockManager();
    /**
     * When set, the temp folder is left in place at exit.
     */
    private static volatile boolean syncLockHeartbeatShutdownIncomplete;
    private static StackPane layout;
    private static volatile Database database;
    private static boolean usingGUI;
    private static Stage mainStage;
    private static volatile Config config;
    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
    private static BossMenuBar bmb;
    private static Logger mainLogger;
    private static DBBackupManager dbBackupManager;
    private static BossAuthorization bossAuthorization;
    private static CloudProviderUtil cloudProviderUtil;
    /**
     * The activeUses and closeRequested fields of each handle are read and changed while holding
     * this map's monitor.
     */
    private static final Map<String, ViewerEPGDatabaseHandle>
            viewerEpgDatabases = new ConcurrentHashMap<>();
    private static boolean isServer = false;
    private static boolean isSetup = false;
    private static ScheduledExecutorService executor;
    private static String dbPath;
    private static boolean continueNoGUI = true;
    private static boolean shuttingDown = false;
    private enum GuiShutdownState {
        IDLE,
        PENDING,
        RUNNING,
        FAILED,
        COMPLETED
    }
    private static final AtomicReference<GuiShutdownState> guiShutdownState =
            new AtomicReference<>(GuiShutdownState.IDLE);
    /**
     * Shows whether the cleanup phase of a GUI shutdown began. It decides between keeping and
     * resetting the shutdown block after a failure.
     */
    private static final AtomicBoolean guiShutdownCleanupStarted = new AtomicBoolean(false);
    private static volatile Throwable guiShutdownFailure;
    private static volatile File guiShutdownLocalBackup;
    private static volatile boolean guiShutdownLocalOnly;
    private static StackPane guiShutdownFailureOverlay;
    private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);

    private static final class ViewerEPGDatabaseHandle {
        private final EPGDatabase database;
        private int activeUses;
        private boolean closeRequested;

        private ViewerEPGDatabaseHandle(EPGDatabase database) {
            this.database = database;
        }

        private void closeForApplicationExit() {
            database.closeForApplicationExit();
        }

        private void closeForFileOperation(String reason) {
            database.closeForFileOperation(reason);
        }

        private void closePoolOnly() {
            database.closePoolOnly();
        }
    }
    private static void recoverGuiShutdownAfterFailure(String reason, Throwable failure) {
        guiShutdownState.set(GuiShutdownState.FAILED);
        if (failure != null) {
            // A null failure keeps any earlier recorded failure for the overlay text.
            guiShutdownFailure = failure;
        }
        if (usingGUI && mainStage != null) {
            Platform.runLater(IPTVBoss::showGuiShutdownFailure);
        }
        // After cleanup has begun, the shutdown block is kept so a retry can continue. Before
        // that, the handler is reset so the app stays usable.
        if (guiShutdownCleanupStarted.get()) {
            progressWaitHandler.retainShutdownBlockForRetry();
        } else {
            progressWaitHandler.resetShutdownAfterFailure();
        }
        if (mainLogger != null) {
            String suffix = failure == null || failure.getMessage() == null
                    ? ""
                    : " error=" + failure.getMessage();
            try {
                mainLogger.write("GUI shutdown failed; retry remains available | reason="
                        + reason + " cleanupStarted=" + guiShutdownCleanupStarted.get()
                        + suffix, LogLevel.INFO);
            } catch (Throwable ignored) {}
        }
    }
    private static void showGuiShutdownFailure() {
        // Draws only while the state is FAILED, so a retry that has moved on is not covered.
        if (layout == null || guiShutdownState.get() != GuiShutdownState.FAILED) return;
        // Replaces any earlier overlay so repeated failures do not stack cards.
        if (guiShutdownFailureOverlay != null) layout.getChildren().remove(guiShutdownFailureOverlay);
        String detail = guiShutdownFailure == null ? "Shutdown could not finish. Please retry."
                : String.valueOf(guiShutdownFailure.getMessage());
        Label message = new Label(detail
                + (guiShutdownLocalBackup == null
                ? "" : "\n\nLocal backup: " + guiShutdownLocalBackup.getAbsolutePath()));
        message.setWrapText(true);
        Button retry = new Button("Retry");
        retry.setOnAction(event -> requestGuiShutdown());
        Button localExit = new Button("Exit with Local Backup");
        localExit.setOnAction(event -> {
            // The flag stays set, so later retries also take the local-only backup path.
            guiShutdownLocalOnly = true;
            requestGuiShutdown();
        });
        VBox card = new VBox(14, new Label("Shutdown needs attention"), message, retry, localExit);
        card.setMaxWidth(620);
        card.setStyle("-fx-background-color: -fx-control-inner-background; -fx-padding: 28;");
        guiShutdownFailureOverlay = new StackPane(card);
        guiShutdownFailureOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
        layout.getChildren().add(guiShutdownFailureOverlay);
        // The menu bar is disabled while the overlay is shown.
        if (bmb != null) bmb.disable();
    }
    // Returns false when only a local safety backup may be made, without cloud publication.
    private static boolean ensureShutdownBackupLock() {
        // Without config or authorization there is no lease or lock to check, so cloud publication
        // is not blocked.
        if (config == null || bossAuthorization == null) {
            return true;
        }
        if (config.isXcDatabaseSyncProvider()) {
            // Server runs, XC sync off, or backups off need no editor lease.
            if (isServer || !config.isXcCloudSyncEnabled()
                    || !config.isDbBackupEnabled(false)) return true;
            XCCloudSyncCoordinator.LeaseAcquireResult lease =
                    getXcCloudSyncCoordinator().reacquireLeaseForShutdown();
            if (!lease.success()) {
                // With no GUI there is no user to choose a local-only exit, so a refused lease
                // fails the shutdown.
                if (!usingGUI) throw new IllegalStateException(
                        "Could not reacquire the XC cloud editor lease before shutdown backup: "
                                + lease.message());
                if (mainLogger != null) mainLogger.write(
                        "XC cloud editor lease refused during shutdown; creating a local "
                                + "safety backup without cloud publication: " + lease.message(),
                        LogLevel.INFO);
                return false;
            }
            return true;
        }
        // Server, setup, no cloud provider, or backups off need no shared lock.
        if (isServer || isSetup || cloudProviderUtil == null || !config.isDbBackupEnabled(false)) {
            return true;
        }
        // A lock already held under this run's token needs no new acquisition.
        if (syncToken != null
                && sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
            return true;
        }
        try {
            acquireInternalServerSyncLock();
            return true;
        } catch (SharedCloudLockException e) {
            // The no-GUI case rethrows for the same reason as the refused XC lease above.
            if (!usingGUI) throw e;
            if (mainLogger != null) {
                mainLogger.write("Shared cloud lock unavailable during shutdown; creating a "
                        + "local safety backup without cloud publication: " + e.getMessage(),
                        LogLevel.INFO);
            }
            return false;
        }
    }
    private static void doClosingTasks() {
        // A fatal no-GUI state skips backups and normal cleanup.
        if (NoGuiFatalHandler.isFailing()) {
            closeFailedNoGui();
            return;
        }
        NoGuiDiagnostics.stopMemory();
        // One-element arrays let the transition lambda hand values back to this method.
        final Runnable[] deferredReloadNotification = new Runnable[1];
        final long[] cleanupStarted = new long[] {System.nanoTime()};
        runDatabaseTransition("application shutdown", () -> {
            latchShutdownTrigger(resolveApplicationShutdownTrigger());
            shuttingDown = true;
            // GUI runs back up only when data changed or a local-only exit was chosen. No-GUI runs
            // follow continueNoGUI. A fatal no-GUI state never backs up.
            boolean shouldBackup = !NoGuiFatalHandler.isFailing()
                    && (usingGUI ? isGuiBackupDirty()
                    || guiShutdownLocalOnly : continueNoGUI);
            Utils.BackupDatabaseResult backupDatabaseResult = null;
            // Starts true when no backup is due, so the finally block still clears the dirty flag.
            boolean backupSucceeded = !shouldBackup;
            try {
                if (shouldBackup) {
                    backupDatabaseResult = backupDatabaseForShutdown();
                    backupSucceeded = true;
                }
            } finally {
                // The dirty flag is cleared only when no backup was needed or the backup finished,
                // so a failed backup is tried again on retry. The cloud sync lock is released
                // either way.
                if (!shouldBackup || backupSucceeded) clearGuiBackupDirty();
                releaseOwnedCloudSyncLock();
            }
            if (!isServer && backupDatabaseResult != null) {
                String reloadSource = usingGUI ? "gui" : "nogui";
                Runnable reloadNotification = null;
                if (!backupDatabaseResult.cloudSyncEnabled()) {
                    reloadNotification = () -> XCServerNotifier.notifyReloadFromCloud(reloadSource,
                            10,
                            XCServerNotifier.ReloadMode.LOCAL, false,
                            XCServerNotifier.BackupOutcome.SKIPPED);
                } else if (shouldNotifyExternalCloudReload(backupDatabaseResult,
                        config == null ? null : config.getDatabaseSyncProvider())) {
                    reloadNotification = () -> XCServerNotifier.notifyReloadFromCloud(reloadSource,
                            10,
                            XCServerNotifier.ReloadMode.CLOUD, true,
                            XCServerNotifier.BackupOutcome.SUCCESS);
                } else {
                    mainLogger.write("Skipping XC Server reload notification after shutdown "
                            + "because cloud backup outcome was "
                            + backupDatabaseResult.cloudBackupOutcome().name().toLowerCase()
                            + ".", LogLevel.INFO);
                }
                if (reloadNotification != null) {
                    // With no GUI, the reload notice waits until the lock file and the no-GUI
                    // database copy are removed.
                    if (usingGUI) reloadNotification.run();
                    else deferredReloadNotification[0] = reloadNotification;
                }
            }
            sendMessageToProgressWait("Closing application");
            // Reset here so the cleanup phase timing leaves out the backup. The first value only
            // makes the slot assigned if this line is never reached.
            cleanupStarted[0] = System.nanoTime();
            // Viewer EPG databases and the programmes database are closed before the main
            // database.
            closeViewerEpgDatabasesForApplicationExit();
            closeProgrammesDatabaseForApplicationExit();
            if (database != null) {
                displayingLoadingMessage("Closing Main Database");
                closeMainDatabaseForApplicationExit();
            }
            if (executor != null) {
                // Shutdown stops new tasks, and close then waits for running ones to finish.
                executor.shutdown();
                executor.close();
            }
        });
        if (usingGUI) {
            displayingLoadingMessage("Removing Lock File");
            deleteLockFile();
        } else {
            displayingLoadingMessage("Removing NoGUI Lock File");
            deleteNoGUIFile();
            setNoGuiRunning(false);
            // The no-GUI database at dbPath is deleted after its lock file is removed.
            final File file = new File(dbPath);
            displayingLoadingMessage("Deleting NoGUI Database");
            Utils.deleteFile(file);
        }
        if (deferredReloadNotification[0] != null) {
            deferredReloadNotification[0].run();
        }
        io.github.mivivia.iptvboss.utils.backup.BackupDiagnostics.phase(
                "application-cleanup", cleanupStarted[0], 0L, "", "completed");

        displayingLoadingMessage("Closing Loggers");
        LoggerManager.getInstance().closeAll();
        displayingLoadingMessage("Clearing Temp Folder");
        // A heartbeat that may still use a staging file blocks the temp-folder wipe. Otherwise the
        // wipe waits for pending remote lock operations.
        if (syncLockHeartbeatShutdownIncomplete) {
            if (mainLogger != null) {
                mainLogger.write("Skipping temp-folder cleanup because a shared-lock "
                        + "heartbeat may still be using a staging file.", LogLevel.INFO);
            }
        } else {
            sharedWriteLockManager.awaitRemoteLockOperations();
            Utils.clearTempFolder();
        }
        resetRuntimeState(false, true);

    }

    /**
     * Returns null when only a local backup is made. Throws when validation or publication fails,
     * which leaves the GUI in its retry path.
     */
    static Utils.BackupDatabaseResult backupDatabaseForShutdown() {
        // A GUI run on the XC provider or on NONE with no XC pairing can only make a local backup.
        boolean unpairedXc = usingGUI && config != null
                && (config.isXcDatabaseSyncProvider()
                || config.getDatabaseSyncProvider() == DatabaseSyncProvider.NONE)
                && !getXcCloudSyncCoordinator().isPaired();
        if (usingGUI && (guiShutdownLocalOnly || unpairedXc)) {
            // Reuses the archive from an earlier attempt, so each retry does not create a new
            // local backup. It is still validated on every pass.
            if (guiShutdownLocalBackup == null) guiShutdownLocalBackup =
                    dbBackupManager.createVerifiedLocalBackup();
            dbBackupManager.validateRestoreArchive(guiShutdownLocalBackup);
            return null;
        }
        boolean xcShutdown = usingGUI && config != null && config.isXcDatabaseSyncProvider()
                && config.isXcCloudSyncEnabled() && config.isDbBackupEnabled(false);
        if (xcShutdown) {
            io.github.mivivia.iptvboss.utils.xccloud.XCCloudClientCredential credential =
                    (io.github.mivivia.iptvboss.utils.xccloud.XCCloudClientCredential)
                            getXcCloudSyncCoordinator().getClient().credential().orElse(null);
            // A pending shutdown publication from the credential is validated and pushed as is,
            // and no new backup is taken. A failed push throws so the GUI offers a retry.
            if (credential != null && credential.shutdownPublication != null) {
                guiShutdownLocalBackup = new File(credential.shutdownPublication.archivePath);
                dbBackupManager.validateRestoreArchive(guiShutdownLocalBackup);
                XCCloudSyncCoordinator.PushResult push =
                        getXcCloudSyncCoordinator().pushBackupForShutdown(
                                guiShutdownLocalBackup.toPath());
                if (!push.success()) throw new IllegalStateException(push.message());
                return new Utils.BackupDatabaseResult(System.currentTimeMillis(), true,
                        Utils.CloudBackupOutcome.SUCCESS, push.message());
            }
        }
        // While XC editing is suspended, this session may only make a local backup.
        boolean readOnlyXcSession = usingGUI && config != null
                && config.isXcDatabaseSyncProvider()
                && xcCloudEditingSuspended.get();
        // A null return means only a local backup was made, so no reload notification follows.
        if (readOnlyXcSession || !ensureShutdownBackupLock()) {
            displayingLoadingMessage("Creating Local Safety Backup");
            guiShutdownLocalBackup = dbBackupManager.createVerifiedLocalBackup();
            // The local backup exists before this throw, so the failure overlay can show its path
            // while the XC publication is reported as skipped.
            if (xcShutdown) {
                throw new IllegalStateException("XC publication was skipped because editing "
                        + "ownership is unavailable. Your local backup is safe.");
            }
            return null;
        }
        if (usingGUI && config != null && config.isXcDatabaseSyncProvider()
                && config.isXcCloudSyncEnabled() && config.isDbBackupEnabled(false)) {
            sendMessageToProgressWait(new TextFormatter().format("shutdown.backingUpData"));
        }
        displayingLoadingMessage(new TextFormatter().format("shutdown.backup"));
        sendMessageToProgressWait("Creating backup");
        Utils.BackupDatabaseResult result = xcShutdown
                ? Utils.backupDatabaseForShutdown()
                : Utils.backupDatabaseAndGetResult(true);
        if (xcShutdown) {
            // The archive is found by backup time and recorded before the cloud outcome is
            // checked. A failed cloud push still leaves a validated local backup for the overlay.
            File archive = dbBackupManager.backupFile(result.backupTime());
            dbBackupManager.validateRestoreArchive(archive);
            guiShutdownLocalBackup = archive;
            if (result.cloudBackupOutcome()
                    != Utils.CloudBackupOutcome.SUCCESS) {
                throw new IllegalStateException(result.cloudBackupMessage());
            }
        }
        return result;
    }

    /**
     * Handles still in use are only marked closeRequested and stay in the map. Idle ones are
     * closed and removed.
     */
    private static void closeViewerEpgDatabasesForApplicationExit() {
        synchronized (viewerEpgDatabases) {
            for (Map.Entry<String, ViewerEPGDatabaseHandle> entry :
                    new java.util.ArrayList<>(viewerEpgDatabases.entrySet())) {
                ViewerEPGDatabaseHandle handle = entry.getValue();
                handle.closeRequested = true;
                if (handle.activeUses <= 0) {
                    handle.closeForApplicationExit();
                    viewerEpgDatabases.remove(entry.getKey());
                }
            }
            // Wakes any threads waiting on the map's monitor after this change.
            viewerEpgDatabases.notifyAll();
        }
    }

    /**
     * Same rules as the application-exit close, but only the connection pool is closed.
     */
    private static void closeViewerEpgDatabasesPoolOnly() {
        synchronized (viewerEpgDatabases) {
            for (Map.Entry<String, ViewerEPGDatabaseHandle> entry :
                    new java.util.ArrayList<>(viewerEpgDatabases.entrySet())) {
                ViewerEPGDatabaseHandle handle = entry.getValue();
                handle.closeRequested = true;
                if (handle.activeUses <= 0) {
                    handle.closePoolOnly();
                    viewerEpgDatabases.remove(entry.getKey());
                }
            }
            viewerEpgDatabases.notifyAll();
        }
    }

    public enum CloudBackupDecisionReason {
        CLOUD_PROVIDER_NOT_CONFIGURED,
        DB_BACKUP_DISABLED,
        REMOTE_LOCK_STATE_UNKNOWN,
        REMOTE_LOCK_MISSING_FOR_CLIENT_RUN,
        SYNC_TOKEN_MISSING,
        REMOTE_LOCK_OWNED_BY_THIS_RUN,
        SERVER_MODE_WITHOUT_REMOTE_LOCK,
        SERVER_MODE_USER_MANAGEMENT_LOCK,
        REMOTE_LOCK_OWNED_BY_ANOTHER_RUN
    }

    public record CloudBackupDecision(
            boolean allowed,
            CloudBackupDecisionReason reason,
            String message,
            boolean syncTokenPresent,
            String remoteLockStatus,
            boolean remoteLockPresent,
            String remoteOwnerType,
            String remoteOwnerHost,
            String remoteScope,
            String remoteOperation,
            String remoteFailureMessage
    ) {
        /**
         * The message and remoteFailureMessage fields must be non-null, because isBlank is called
         * on them. Owner fields are logged only when a remote lock is present.
         */
        public String toLogString() {
            StringBuilder builder = new StringBuilder();
            builder.append("reason=").append(reason.name());
            if (!message.isBlank()) {
                builder.append(" message=").append(message);
            }
            builder.append(" syncTokenPresent=").append(syncTokenPresent);
            builder.append(" remoteLockStatus=").append(remoteLockStatus);
            builder.append(" remoteLockPresent=").append(remoteLockPresent);
            if (remoteLockPresent) {
                builder.append(" remoteOwnerType=").append(remoteOwnerType);
                builder.append(" remoteOwnerHost=").append(remoteOwnerHost);
                builder.append(" remoteScope=").append(remoteScope);
                builder.append(" remoteOperation=").append(remoteOperation);
            }
            if (!remoteFailureMessage.isBlank()) {
                builder.append(" remoteFailureMessage=").append(remoteFailureMessage);
            }
            return builder.toString();
        }
    }

    public static CloudBackupDecision evaluateCloudBackupDecision() {
        return evaluateCloudBackupDecision(null);
    }

    /**
     * A non-null publicationToken decides by exact token match with the remote lock and skips the
     * server and sync-token checks. A blank token never matches.
     */
    public static CloudBackupDecision evaluateCloudBackupDecision(String publicationToken) {
        if (cloudProviderUtil == null) {
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.CLOUD_PROVIDER_NOT_CONFIGURED,
                    "cloud provider is not configured",
                    null,
                    null
            );
        }
        // Config is dereferenced without a null check once a cloud provider exists.
        if (!config.isDbBackupEnabled(false)) {
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.DB_BACKUP_DISABLED,
                    "database backup is disabled",
                    null,
                    null
            );
        }
        RemoteLockReadResult remoteLockReadResult = sharedWriteLockManager.probeCanonicalRemoteLock();
        // An unreadable remote lock state always denies cloud backup.
        if (!remoteLockReadResult.stateKnown()) {
            String message = "remote lock state is unavailable";
            if (!remoteLockReadResult.failureMessage().isBlank()) {
                message += " (" + remoteLockReadResult.failureMessage() + ")";
            }
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.REMOTE_LOCK_STATE_UNKNOWN,
                    message,
                    remoteLockReadResult,
                    null
            );
        }

        LockRecord remoteLock = remoteLockReadResult.lockRecord();
        if (publicationToken != null) {
            boolean owned = !publicationToken.isBlank() && remoteLock != null
                    && publicationToken.equals(remoteLock.token());
            return buildCloudBackupDecision(owned,
                    owned ? CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_THIS_RUN
                            : CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_ANOTHER_RUN,
                    owned ? "publication owns the verified remote lock"
                            : "publication no longer owns the remote lock",
                    remoteLockReadResult, remoteLock);
        }
        // With no remote lock, only server runs may publish.
        if (remoteLock == null) {
            if (isServer) {
                return buildCloudBackupDecision(
                        true,
                        CloudBackupDecisionReason.SERVER_MODE_WITHOUT_REMOTE_LOCK,
                        "server run is allowed without a remote lock",
                        remoteLockReadResult,
                        null
                );
            }
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.REMOTE_LOCK_MISSING_FOR_CLIENT_RUN,
                    "no remote sync lock exists for this client run",
                    remoteLockReadResult,
                    null
            );
        }

        boolean syncTokenPresent = syncToken != null && !syncToken.isBlank();
        if (syncTokenPresent && sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
            return buildCloudBackupDecision(
                    true,
                    CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_THIS_RUN,
                    "remote lock is owned by this run",
                    remoteLockReadResult,
                    remoteLock
            );
        }
        // A server may also publish when the remote lock is a user-management lock whose token
        // matches the local one.
        LockRecord localAdminLock = isServer ? sharedWriteLockManager
                .readLocalUserManagementLock().orElse(null) : null;
        if (isServer && isServerUserManagementLock(remoteLock) && localAdminLock != null
                && remoteLock.token().equals(localAdminLock.token())) {
            return buildCloudBackupDecision(
                    true,
                    CloudBackupDecisionReason.SERVER_MODE_USER_MANAGEMENT_LOCK,
                    "server run owns the matching local and remote user-management lock",
                    remoteLockReadResult,
                    remoteLock
            );
        }

        // The remote lock exists but cannot be tied to this run without a token.
        if (!syncTokenPresent) {
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.SYNC_TOKEN_MISSING,
                    "run does not have a sync token to verify remote lock ownership",
                    remoteLockReadResult,
                    remoteLock
            );
        }

        return buildCloudBackupDecision(
                false,
                CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_ANOTHER_RUN,
                "remote lock is owned by another run",
                remoteLockReadResult,
                remoteLock
        );
    }

    /**
     * Uses the sync-token rules with no publication token.
     */
    public static boolean canBackupData() {
        return evaluateCloudBackupDecision().allowed();
    }
}
