package io.github.mivivia.iptvboss;

import com.fasterxml.jackson.databind.JsonNode;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.Gemini.GeminiService;
import io.github.mivivia.iptvboss.services.regexai.RegexAiService;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class IPTVBoss extends Application {

    private static volatile Config config;
    private static Scene scene;
    private static boolean usingGUI;
    private static boolean loaded = false;
    private static volatile String syncToken;
    private static BossMenuBar bmb;
    private static StackPane layout;
    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
    private static Logger mainLogger;
    private static volatile boolean xcCloudOfflineSession;
    private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);
    private static final AtomicBoolean xcCloudPublicationInProgress = new AtomicBoolean(false);
    private static StackPane xcCloudPublicationOverlay;
    private static final AtomicBoolean xcCloudReadOnlyRecoveryRunning = new AtomicBoolean(false);
    private static ScheduledExecutorService xcCloudLeaseLossPoller;
    private static StackPane xcCloudLeaseLossOverlay;
    private static Label xcCloudSyncRestoreWarning;
    private static boolean xcCloudSyncOverlayActive;
    private static String pendingCloudRestoreWarning;
    private static final AtomicBoolean guiShutdownRequested = new AtomicBoolean(false);
    private static final AtomicBoolean guiBackupDirty = new AtomicBoolean(false);
    private static final GeminiService geminiService = new GeminiService();
    private static final RegexAiService regexAiService = new RegexAiService();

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

    /**
     * Builds a one-line summary of the backup decision. A null read result is recorded as
     * "NOT_CHECKED" with no failure text. A null lock leaves every lock field as an empty string.
     */
    private static CloudBackupDecision buildCloudBackupDecision(boolean allowBackup, CloudBackupDecisionReason reason,
                                                                String rationale, RemoteLockReadResult remoteLockReadResult,
                                                                LockRecord remoteLock) {
        boolean hasSyncToken = syncToken != null && !syncToken.isBlank();
        String remoteLockStatus = remoteLockReadResult == null ? "NOT_CHECKED" : remoteLockReadResult.status().name();
        String remoteLockFailureMessage = remoteLockReadResult == null ? ""
                : safeDecisionText(remoteLockReadResult.failureMessage());
        boolean remoteLockPresent = remoteLock != null;
        String remoteLockOwnerType = remoteLockPresent ? safeDecisionText(remoteLock.safeOwnerType()) : "";
        String remoteLockHost = remoteLockPresent ? safeDecisionText(remoteLock.safeHost()) : "";
        String remoteLockScope = remoteLockPresent ? safeDecisionText(remoteLock.scope()) : "";
        String remoteLockOperation = remoteLockPresent ? safeDecisionText(remoteLock.safeOperation()) : "";
        return new CloudBackupDecision(
                allowBackup,
                reason,
                safeDecisionText(rationale),
                hasSyncToken,
                remoteLockStatus,
                remoteLockPresent,
                remoteLockOwnerType,
                remoteLockHost,
                remoteLockScope,
                remoteLockOperation,
                remoteLockFailureMessage
        );
    }

    /**
     * The caller must pass a non-null lock. Both owner type and scope are compared ignoring case.
     */
    private static boolean isServerUserManagementLock(LockRecord lock) {
        return "xcserver-admin".equalsIgnoreCase(lock.safeOwnerType())
                && "user-management".equalsIgnoreCase(lock.scope());
    }

    /**
     * Null or blank input becomes "". Line breaks become spaces, so "a\nb " becomes "a b" and each
     * decision field stays on one line.
     */
    private static String safeDecisionText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static LockRecord getActiveSharedCloudLock() {
        return sharedWriteLockManager.readCanonicalRemoteLock().orElse(null);
    }

    /**
     * A null lock, or a createdAt of zero or less, falls back to the current time. In that case
     * the "Started" time shows when the message was built.
     */
    private static LocalDateTime getSharedCloudLockDateTime(LockRecord lock) {
        if (lock != null && lock.createdAt() > 0L) {
            return Instant.ofEpochMilli(lock.createdAt()).atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        return LocalDateTime.now();
    }

    /**
     * A null lock can always be reset. Sync-scoped locks, gui or nogui owners, and the Console
     * editing lock can be reset. Any other owner, such as an xcserver-admin user-management lock,
     * cannot.
     */
    static boolean canResetSharedCloudLock(LockRecord lock) {
        if (lock == null) {
            return true;
        }
        String scope = lock.scope();
        String ownerType = lock.safeOwnerType();
        return "sync".equalsIgnoreCase(scope)
                || "gui".equalsIgnoreCase(ownerType)
                || "nogui".equalsIgnoreCase(ownerType)
                || isConsoleEditingLock(lock);
    }

    /**
     * Scope, owner type and operation must all match, ignoring case. A null lock never matches.
     */
    static boolean isConsoleEditingLock(LockRecord lock) {
        return lock != null
                && "user-management".equalsIgnoreCase(lock.scope())
                && "xcserver-console".equalsIgnoreCase(lock.safeOwnerType())
                && "editing".equalsIgnoreCase(lock.safeOperation());
    }

    /**
     * Accepts a null lock and shows "unknown" for owner, operation and host.
     */
    private static String buildSharedCloudLockMessage(LockRecord lock, LocalDateTime sharedCloudLockTime) {
        String ownerType = lock == null ? "unknown" : lock.safeOwnerType();
        String operation = lock == null ? "unknown" : lock.safeOperation();
        String host = lock == null ? "unknown" : lock.safeHost();
        return "Another IPTVBoss writer is currently using the shared cloud database.\n\n"
                + "Owner: " + ownerType + "\n"
                + "Operation: " + operation + "\n"
                + "Host: " + host + "\n"
                + "Started: " + sharedCloudLockTime + "\n\n"
                + "Choose \"Close IPTVBoss\" to leave the remote writer alone, or \"Ignore Lock\" "
                + "to take over and prevent the other machine from syncing on close.";
    }

    /**
     * Unlike buildSharedCloudLockMessage, this dereferences the lock directly, so the caller must
     * pass a non-null lock.
     */
    private static String buildConsoleEditingTakeoverMessage(LockRecord lock, LocalDateTime sharedCloudLockTime) {
        return "IPTVBoss XC Server Console is currently editing the shared cloud database.\n\n"
                + "Operation: " + lock.safeOperation() + "\n"
                + "Host: " + lock.safeHost() + "\n"
                + "Started: " + sharedCloudLockTime + "\n\n"
                + "Force Takeover will replace the Console lock with this GUI's lock. The Server Console will "
                + "become read-only, and unsaved form changes in the browser may be discarded.";
    }

    public static StackPane getLayout() {
        return layout;
    }

    public static LayoutManager getLayoutManager() {
        return activeLayoutManager();
    }

    public static Scene getScene() {
        return scene;
    }

    public static Config getConfig() {
        return config;
    }

    public static GeminiService getGeminiService() {
        return geminiService;
    }

    public static RegexAiService getRegexAiService() {
        return regexAiService;
    }

    public static boolean loaded() {
        return loaded;
    }

    /**
     * Does nothing unless shouldTrackGuiBackupDirty allows it. The compareAndSet means only the
     * first dirty mark of the session is logged. The offline XC mark is still attempted on every
     * call.
     */
    public static void markGuiBackupDirty(String reason) {
        if (!shouldTrackGuiBackupDirty()) {
            return;
        }
        if (guiBackupDirty.compareAndSet(false, true) && mainLogger != null) {
            String safeReason = reason == null || reason.isBlank() ? "unspecified gui write" : reason;
            mainLogger.write("Marked GUI session dirty for shutdown backup: " + safeReason, LogLevel.INFO);
        }
        if (xcCloudOfflineSession && config != null && config.isXcDatabaseSyncProvider()) {
            try {
                // A failure here is logged and swallowed, so the GUI write that triggered the mark
                // still goes ahead.
                getXcCloudSyncCoordinator().getClient().markOfflineDirty();
            } catch (Exception exception) {
                if (mainLogger != null) {
                    mainLogger.write("Failed to record offline XC database changes: "
                            + exception.getMessage(), LogLevel.INFO);
                }
            }
        }
    }

    public static boolean isGuiBackupDirty() {
        return guiBackupDirty.get();
    }

    public static void handleXcCloudEditorLeaseLost(JsonNode currentLease) {
        handleXcCloudEditorAccessLost(
                currentLease, false);
    }

    /**
     * The flag is set right away in every mode. Only GUI runs add or remove the overlay, and that
     * happens on the FX thread.
     */
    public static void setXcCloudPublicationInProgress(boolean publishing) {
        xcCloudPublicationInProgress.set(publishing);
        if (!usingGUI) {
            return;
        }
        Platform.runLater(() -> {
            if (layout == null) {
                return;
            }
            // This runnable may run after a later call has already set the flag back to false.
            // Rechecking the live flag stops a stale "publishing" update from adding an overlay
            // that nothing would remove.
            if (publishing && xcCloudPublicationInProgress.get() && xcCloudPublicationOverlay == null) {
                var text = new Label("Publishing and reloading the database…");
                xcCloudPublicationOverlay = new StackPane(text);
                xcCloudPublicationOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
                // The overlay takes focus so keyboard input goes to it rather than to the controls
                // beneath it.
                xcCloudPublicationOverlay.setFocusTraversable(true);
                layout.getChildren().add(xcCloudPublicationOverlay);
                xcCloudPublicationOverlay.requestFocus();
            } else if (!publishing && xcCloudPublicationOverlay != null) {
                layout.getChildren().remove(xcCloudPublicationOverlay);
                xcCloudPublicationOverlay = null;
            }
            syncProgressMenuState();
        });
    }

    /**
     * true maps to AUTHORIZATION and false to OWNERSHIP. EXPIRED, ERROR and PUBLICATION can only
     * come through the enum overload.
     */
    public static void handleXcCloudEditorAccessLost(
            JsonNode currentLease,
            boolean authorizationRevoked) {
        handleXcCloudEditorAccessLost(
                currentLease,
                authorizationRevoked ? XCCloudSyncCoordinator.AccessLossReason.AUTHORIZATION
                        : XCCloudSyncCoordinator.AccessLossReason.OWNERSHIP);
    }

    public static void handleXcCloudEditorAccessLost(
            JsonNode currentLease,
            XCCloudSyncCoordinator.AccessLossReason reason) {
        // The compareAndSet lets only the first loss event through. This flag is shared with
        // enterXcServerSyncReadOnlyMode, so whichever path suspends editing first wins, and every
        // later call returns here without touching the coordinator again.
        if (!usingGUI || guiShutdownRequested.get()
                || !xcCloudEditingSuspended.compareAndSet(false, true)) {
            return;
        }
        getXcCloudSyncCoordinator().suspendEditingOwnership();
        // A missing lease, or one without clientName, gives an empty owner. An empty owner selects
        // the generic ownership title.
        String currentOwner = currentLease == null
                ? ""
                : currentLease.path("clientName").asText("");
        if (mainLogger != null) {
            mainLogger.write("XC editing ownership unavailable | reason=" + reason
                    + "; suspending GUI editing.", LogLevel.INFO);
        }
        // The safety backup runs on a daemon thread so the caller and the FX thread are not
        // blocked. It checks for shutdown again because a close may have been requested after the
        // check above.
        Thread backupThread = new Thread(() -> {
            if (guiShutdownRequested.get()) {
                return;
            }
            try {
                getXcCloudSyncCoordinator()
                        .preserveLocalWorkAfterLeaseLoss();
            } catch (Exception exception) {
                if (mainLogger != null) {
                    mainLogger.write("Lease-loss safety backup failed: "
                            + exception.getMessage(), LogLevel.INFO);
                }
            }
        }, "xc-cloud-lease-loss-backup");
        backupThread.setDaemon(true);
        backupThread.start();
        Platform.runLater(() -> showXcCloudLeaseLossOverlay(
                currentOwner, reason));
    }

    public static void enterXcServerSyncReadOnlyMode() {
        if (!usingGUI || guiShutdownRequested.get()
                || !xcCloudEditingSuspended.compareAndSet(false, true)) {
            return;
        }
        xcCloudSyncOverlayActive = true;
        if (mainLogger != null) {
            mainLogger.write("Server Sync is running; suspending GUI editing.", LogLevel.INFO);
        }
        Platform.runLater(IPTVBoss::showXcServerSyncReadOnlyOverlay);
    }

    private static void showXcServerSyncReadOnlyOverlay() {
        // Both overlays use the xcCloudLeaseLossOverlay field, so only one read-only overlay
        // exists at a time. If a lease-loss overlay is already up, this one is not shown.
        if (guiShutdownRequested.get() || layout == null || xcCloudLeaseLossOverlay != null) {
            return;
        }
        Label title = new Label("Server Sync is running");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        // The pending restore warning is used only once. It is cleared here and moved into a label
        // that stays in the overlay.
        String restoreWarning = pendingCloudRestoreWarning;
        if (restoreWarning != null && !restoreWarning.isBlank()) {
            pendingCloudRestoreWarning = null;
            xcCloudSyncRestoreWarning = new Label("Cloud Sync Restore Failed\n" + restoreWarning);
            xcCloudSyncRestoreWarning.setWrapText(true);
            xcCloudSyncRestoreWarning.setStyle("-fx-font-weight: bold;");
        }
        Label message = new Label(
                "This window is read-only until Server Sync finishes. You can cancel the sync or close IPTVBoss.");
        message.setWrapText(true);
        Button cancel = new Button("Cancel Server Sync");
        Button resume = new Button("Retry Resume Editing");
        // Retry starts hidden and unmanaged. recoverEditingAfterServerSync shows it only after a
        // resume attempt fails.
        resume.setVisible(false);
        resume.setManaged(false);
        Button close = new Button("Close IPTVBoss");
        close.setOnAction(event -> {
            close.setDisable(true);
            requestGuiShutdown();
        });
        cancel.setOnAction(event -> {
            cancel.setDisable(true);
            cancel.setText("Requesting Cancellation…");
            // The cancel request runs off the FX thread. The button is re-enabled only when the
            // request fails, so a successful cancel cannot be sent twice.
            Thread cancelThread = new Thread(() -> {
                XCCloudClient.ApiResponse response = getXcCloudSyncCoordinator()
                        .getClient().control("cancel-sync");
                Platform.runLater(() -> {
                    if (response.success()) {
                        message.setText("Cancellation requested. Waiting for Server Sync to stop…");
                        cancel.setText("Cancelling Server Sync…");
                    } else {
                        message.setText(response.message());
                        cancel.setText("Retry Cancel Server Sync");
                        cancel.setDisable(false);
                    }
                });
            }, "xc-server-sync-cancel");
            cancelThread.setDaemon(true);
            cancelThread.start();
        });
        resume.setOnAction(event -> recoverEditingAfterServerSync(message, resume));
        VBox box = xcCloudSyncRestoreWarning == null
                ? new VBox(14, new Node[]{title, message, cancel, resume, close})
                : new VBox(14, new Node[]{title, xcCloudSyncRestoreWarning, message, cancel, resume, close});
        box.setMaxWidth(520);
        box.setStyle("-fx-background-color: -fx-control-inner-background; "
                + "-fx-padding: 28; -fx-background-radius: 12;");
        xcCloudLeaseLossOverlay = new StackPane(box);
        xcCloudLeaseLossOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
        if (bmb != null) {
            bmb.disable();
        }
        layout.getChildren().add(xcCloudLeaseLossOverlay);
        xcCloudLeaseLossPoller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-server-sync-read-only-poller");
            thread.setDaemon(true);
            return thread;
        });
        // Poll the server until its sync finishes, then reload and resume editing
        xcCloudLeaseLossPoller.scheduleAtFixedRate(() -> {
            try {
                XCCloudClient.ApiResponse response = getXcCloudSyncCoordinator()
                        .getClient().status();
                if (!response.success()) {
                    Platform.runLater(() -> message.setText(
                            "Could not check Server Sync status: " + response.message()));
                    return;
                }
                if (!response.body().path("syncRunning").asBoolean(false)) {
                    // The poller is stopped before recovery is queued, so a later tick cannot
                    // start a second reload. recoverEditingAfterServerSync also has its own guard.
                    stopXcCloudReadOnlyPoller();
                    Platform.runLater(() -> {
                        cancel.setVisible(false);
                        cancel.setManaged(false);
                        message.setText("Server Sync finished. Reloading the latest database…");
                        recoverEditingAfterServerSync(message, resume);
                    });
                }
            } catch (Exception exception) {
                Platform.runLater(() -> message.setText(
                        "Could not check Server Sync status: " + safeXcReadOnlyMessage(exception)));
            }
        }, 0L, 2L, TimeUnit.SECONDS);
    }

    private static void recoverEditingAfterServerSync(Label message, Button resume) {
        if (guiShutdownRequested.get()) {
            return;
        }
        // Both the poller and the Retry button call this method. The flag ensures only one
        // ProgressWait reload runs at a time.
        if (!xcCloudReadOnlyRecoveryRunning.compareAndSet(false, true)) {
            return;
        }
        resume.setDisable(true);
        resume.setVisible(false);
        resume.setManaged(false);
        prepareXcCloudLeaseLossOverlayForRecovery();
        new ProgressWait(null, () -> {
            XCCloudSyncCoordinator.ResumeResult result = getXcCloudSyncCoordinator()
                    .resumeAfterServerSync();
            Platform.runLater(() -> {
                // The flag is cleared on the FX thread before the result is handled, so the Retry
                // button shown on failure can start a new attempt.
                xcCloudReadOnlyRecoveryRunning.set(false);
                if (!result.success()) {
                    message.setText(result.message());
                    resume.setDisable(false);
                    resume.setVisible(true);
                    resume.setManaged(true);
                    finishXcCloudLeaseLossOverlayRecovery(false);
                    return;
                }
                finishXcCloudLeaseLossOverlayRecovery(true);
            });
        }, "Reloading Database After Server Sync", "Error Reloading Database");
    }

    private static void stopXcCloudReadOnlyPoller() {
        if (xcCloudLeaseLossPoller != null) {
            xcCloudLeaseLossPoller.shutdownNow();
            xcCloudLeaseLossPoller = null;
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so the
     * status label is never left empty.
     */
    private static String safeXcReadOnlyMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : message;
    }

    private static void showXcCloudLeaseLossOverlay(
            String currentOwner, XCCloudSyncCoordinator.AccessLossReason reason) {
        boolean authorizationRevoked =
                reason == XCCloudSyncCoordinator.AccessLossReason.AUTHORIZATION;
        // If a Server Sync overlay or an earlier lease-loss overlay already holds the field, this
        // overlay is not shown.
        if (guiShutdownRequested.get() || layout == null || xcCloudLeaseLossOverlay != null) {
            return;
        }
        Label title = new Label(switch (reason) {
            case AUTHORIZATION -> "This device is no longer authorized";
            case EXPIRED -> "Editing ownership could not be renewed";
            case ERROR -> "Editing ownership could not be confirmed";
            case PUBLICATION -> "Publication recovery is required";
            case OWNERSHIP -> currentOwner.isBlank()
                    ? "Database editing ownership is unavailable"
                    : "Database editing moved to " + currentOwner;
        });
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        Label message = new Label(authorizationRevoked
                ? "Your local work is being backed up. Close IPTVBoss, then pair this "
                + "device again in XC Settings."
                : "This window is read-only. Local work is being preserved. When XC Server "
                + "is available, reload its latest database to resume editing.");
        message.setWrapText(true);
        Button resume = new Button("Waiting for XC Server availability…");
        resume.setDisable(true);
        resume.setVisible(!authorizationRevoked);
        resume.setManaged(!authorizationRevoked);
        Button close = new Button("Close IPTVBoss");
        close.setOnAction(event -> {
            close.setDisable(true);
            requestGuiShutdown();
        });
        VBox box = new VBox(14, new Node[]{title, message, resume, close});
        box.setMaxWidth(520);
        box.setStyle("-fx-background-color: -fx-control-inner-background; "
                + "-fx-padding: 28; -fx-background-radius: 12;");
        xcCloudLeaseLossOverlay = new StackPane(box);
        xcCloudLeaseLossOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
        if (bmb != null) {
            bmb.disable();
        }
        layout.getChildren().add(xcCloudLeaseLossOverlay);
        // When authorization is revoked, no poller is started and no resume action is wired. Close
        // is the only way out of this overlay.
        if (authorizationRevoked) {
            return;
        }
        xcCloudLeaseLossPoller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-cloud-lease-loss-poller");
            thread.setDaemon(true);
            return thread;
        });
        // Enable resuming only once no other lease is active and no server sync runs
        xcCloudLeaseLossPoller.scheduleAtFixedRate(() -> {
            try {
                var response = getXcCloudSyncCoordinator().getClient().status();
                var status = response.body();
                boolean available = response.success()
                        && !status.path("lease").path("active").asBoolean(false)
                        && !status.path("syncRunning").asBoolean(false);
                Platform.runLater(() -> {
                    resume.setDisable(!available);
                    resume.setText(available ? "Reload Latest and Resume Editing"
                            : "Waiting for XC Server availability…");
                });
            } catch (Exception ignored) {
                Platform.runLater(() -> {
                    resume.setDisable(true);
                    resume.setText("Waiting for XC Server availability…");
                });
            }
        }, 0L, 10L, TimeUnit.SECONDS);
        resume.setOnAction(event -> {
            resume.setDisable(true);
            resume.setText("Reloading latest database…");
            // The overlay is only hidden, not removed, while the reload runs. The field stays set,
            // so isXcCloudLeaseLossOverlayActive still reports true.
            prepareXcCloudLeaseLossOverlayForRecovery();
            new ProgressWait(null, () -> {
                XCCloudSyncCoordinator.ResumeResult result = getXcCloudSyncCoordinator().resumeAfterLeaseLoss();
                Platform.runLater(() -> {
                    if (!result.success()) {
                        message.setText(result.message());
                        resume.setText("Retry Reload and Resume");
                        resume.setDisable(false);
                        finishXcCloudLeaseLossOverlayRecovery(false);
                        return;
                    }
                    finishXcCloudLeaseLossOverlayRecovery(true);
                });
            }, "Reloading XC Database to Resume Editing", "Error Reloading Database");
        });
    }

    public static void prepareXcCloudLeaseLossOverlayForRecovery() {
        if (xcCloudLeaseLossOverlay != null) {
            xcCloudLeaseLossOverlay.setVisible(false);
            xcCloudLeaseLossOverlay.setManaged(false);
        }
    }

    /**
     * This returns true whenever an overlay is held, even while
     * prepareXcCloudLeaseLossOverlayForRecovery has it hidden.
     */
    public static boolean isXcCloudLeaseLossOverlayActive() {
        return xcCloudLeaseLossOverlay != null;
    }

    public static void finishXcCloudLeaseLossOverlayRecovery(boolean recovered) {
        finishXcCloudLeaseLossOverlayRecovery(recovered, true);
    }

}
