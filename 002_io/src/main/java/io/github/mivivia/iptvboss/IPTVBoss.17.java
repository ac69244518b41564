package io.github.mivivia.iptvboss;

import com.fasterxml.jackson.databind.JsonNode;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.XcBootstrapRecoveryDialog;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.backup.BackupDiagnostics;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class IPTVBoss extends Application {

    private static boolean syncLock = false;
    private static StackPane layout;
    private static boolean usingGUI;
    private static Stage mainStage;
    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
    private static BossMenuBar bmb;
    private static Logger mainLogger;
    private static PauseTransition transition;
    private static BossAuthorization bossAuthorization;
    private static volatile boolean xcCloudOfflineSession;
    private static volatile XCCloudSyncCoordinator.StartupResult startupXcCloudResult;

    private static boolean alreadyRunning = false;
    private static boolean continueNoGUI = true;
    private static volatile String lastCloudRefreshWarning;
    private static final AtomicBoolean guiShutdownRequested = new AtomicBoolean(false);
    private enum GuiShutdownState { IDLE, PENDING, RUNNING, FAILED, COMPLETED }
    private static final AtomicReference<GuiShutdownState> guiShutdownState =
            new AtomicReference<>(GuiShutdownState.IDLE);
    private static final AtomicBoolean guiShutdownCleanupStarted = new AtomicBoolean(false);
    private static boolean xcCloudPendingReconciliationOverlay;
    private static Runnable pendingXcGuiRebuild;
    private static final java.util.Map<Node, Boolean> xcPendingDisabledContent =
        new java.util.IdentityHashMap<>();
    private static volatile Throwable guiShutdownFailure;
    private static StackPane guiShutdownFailureOverlay;
    private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);
    private static StackPane xcCloudLeaseLossOverlay;
    private static volatile GuiSourceSyncRunner.StartupQueue guiStartupSourceSyncQueue;

    /**
     * Pending reconciliation takes precedence over every result state. A null result continues
     * startup as if READY.
     */
    private static void continueXcCloudGuiStartup(XCCloudSyncCoordinator.StartupResult result) {
        if (getXcCloudSyncCoordinator().hasPendingReconciliation()) {
            showXcPendingReconciliation(result == null
                ? "Server reconciliation is pending." : result.message());
            return;
        }
        if (xcCloudPendingReconciliationOverlay) {
            // Leaving the reconciliation overlay: node states are restored before the queued GUI
            // rebuild runs. Recovery is passed false only when the result is SKIPPED, which is the
            // unlinked case.
            xcCloudPendingReconciliationOverlay = false;
            restoreXcPendingContentState();
            Runnable rebuild = pendingXcGuiRebuild;
            pendingXcGuiRebuild = null;
            if (rebuild != null) rebuild.run();
            finishXcCloudLeaseLossOverlayRecovery(true,
                result == null || result.state()
                    != XCCloudSyncCoordinator.StartupResult.State.SKIPPED);
            if (result != null
                    && result.state() == XCCloudSyncCoordinator.StartupResult.State.SKIPPED) {
                Alert notice = new Alert(Alert.AlertType.INFORMATION,
                    result.message(), ButtonType.OK);
                notice.setHeaderText("XC Server unlinked");
                initDialogOwner(notice);
                notice.show();
            }
        }
        // Apply syncLock and the offline flags before any branch below finishes or continues
        // startup.
        if (result != null) applyXcCloudStartupResultState(result);
        if (result == null
                || result.state() == XCCloudSyncCoordinator.StartupResult.State.READY
                || result.state() == XCCloudSyncCoordinator.StartupResult.State.SKIPPED
                || result.state() == XCCloudSyncCoordinator.StartupResult.State.OFFLINE) {
            finishXcCloudGuiStartup(true);
            return;
        }

        if (result.state()
                == XCCloudSyncCoordinator.StartupResult.State.SYNC_RUNNING) {
            // A sync already running on the server still lets the GUI open, but read-only.
            enterXcServerSyncReadOnlyMode();
            finishXcCloudGuiStartup(true);
            return;
        }

        if (result.state() == XCCloudSyncCoordinator.StartupResult.State.BOOTSTRAP_RECOVERY_REQUIRED) {
            XcBootstrapRecoveryDialog.RecoveryChoice choice =
                XcBootstrapRecoveryDialog.show(mainStage, result.recovery(),
                    bossAuthorization != null && bossAuthorization.isProMember());
            if (choice.action() == XcBootstrapRecoveryDialog.Action.NOT_NOW) {
                finishXcCloudGuiStartup(true);
                return;
            }
            if (choice.action() == XcBootstrapRecoveryDialog.Action.KEEP_PAIRING) {
                runXcCloudStartupOperation("Resetting XC Server Database", () -> {
                    XCCloudSyncCoordinator.StartupResult recovered =
                        getXcCloudSyncCoordinator().recoverBootstrap(
                            choice.retainedClientIds());
                    return recovered.state()
                            == XCCloudSyncCoordinator.StartupResult.State.READY
                        ? XcGuiStartupOperationResult.success(recovered)
                        : XcGuiStartupOperationResult.failure(recovered.message());
                });
                return;
            }
            if (choice.action() == XcBootstrapRecoveryDialog.Action.UNPAIR_AND_REPAIR) {
                runXcCloudStartupOperation("Unpairing XC Server", () -> {
                    XCCloudSyncCoordinator.UnpairResult unpaired =
                        getXcCloudSyncCoordinator().unpair();
                    return unpaired.success()
                        ? XcGuiStartupOperationResult.success(
                            new XCCloudSyncCoordinator.StartupResult(
                                XCCloudSyncCoordinator.StartupResult.State.SKIPPED, 0L,
                                unpaired.message(), null))
                        : XcGuiStartupOperationResult.failure(unpaired.message());
                });
                return;
            }
            // Any remaining choice resets and unpairs. A successful unpair or reset is turned into
            // SKIPPED, so the next pass shows the unlinked notice and continues.
            runXcCloudStartupOperation("Resetting XC Server Pairing", () -> {
                XCCloudSyncCoordinator.FreshResetResult reset =
                    getXcCloudSyncCoordinator().resetAndUnpair("RESET");
                return reset.success()
                    ? XcGuiStartupOperationResult.success(
                        new XCCloudSyncCoordinator.StartupResult(
                            XCCloudSyncCoordinator.StartupResult.State.SKIPPED, 0L,
                            reset.message(), null))
                    : XcGuiStartupOperationResult.failure(reset.message());
            });
            return;
        }

        if (result.state() == XCCloudSyncCoordinator.StartupResult.State.LOCKED) {
            ButtonType override = new ButtonType("Force Takeover",
                ButtonBar.ButtonData.OK_DONE);
            ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.WARNING, result.message(),
                override, exit);
            initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(getStyleSheet());
            alert.setTitle("XC Server Editor Lease Active");
            JsonNode lease = result.lease();
            // A missing ownerType reads as empty text, so the lease is treated as another
            // installation.
            boolean consoleLease = lease != null && !lease.isMissingNode()
                && "console".equalsIgnoreCase(lease.path("ownerType").asText());
            alert.setHeaderText(consoleLease
                ? "The Server Console is editing this database"
                : "Another IPTVBoss installation is editing this database");
            // Lease details replace the content text only when a lease is present. A missing
            // expiresAt shows as 0.
            if (lease != null && !lease.isMissingNode()) {
                alert.setContentText(result.message()
                    + "\n\nClient: " + lease.path("clientName").asText("Unknown")
                    + "\nHost: " + lease.path("host").asText("Unknown")
                    + "\nLease expires: " + lease.path("expiresAt").asLong()
                    + (consoleLease ? "\n\nForce Takeover will make the Server Console read-only. Unsaved form edits in the browser may be discarded." : ""));
            }
            Optional<ButtonType> choice = alert.showAndWait();
            // Closing the dialog without a choice counts as Exit.
            if (choice.isEmpty() || choice.get() != override) {
                finishXcCloudGuiStartup(false);
                return;
            }
            runXcCloudStartupOperation("Taking Over XC Server Editing", () -> {
                XCCloudSyncCoordinator.StartupResult takeover =
                    getXcCloudSyncCoordinator().synchronizeAtStartup(true);
                if (mainLogger != null) {
                    mainLogger.write("XC forced editor lease takeover result: "
                        + takeover.state() + " - " + takeover.message(), LogLevel.INFO);
                }
                // The takeover result is passed back through this method, so a state that is still
                // LOCKED shows this dialog again.
                return XcGuiStartupOperationResult.success(takeover);
            });
            return;
        }

        if (result.state() == XCCloudSyncCoordinator.StartupResult.State.DIVERGED) {
            ButtonType keepServer = new ButtonType("Keep Server",
                ButtonBar.ButtonData.LEFT);
            ButtonType forceLocal = new ButtonType("Force Local",
                ButtonBar.ButtonData.RIGHT);
            ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.WARNING, result.message(),
                keepServer, forceLocal, exit);
            initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(getStyleSheet());
            alert.setTitle("XC Cloud Database Conflict");
            alert.setHeaderText("Local and server databases both changed");
            Optional<ButtonType> choice = alert.showAndWait();
            if (choice.isEmpty() || choice.get() == exit) {
                finishXcCloudGuiStartup(false);
                return;
            }
            if (choice.get() == keepServer) {
                runXcCloudStartupOperation("Restoring XC Server Database", () -> {
                    XCCloudSyncCoordinator.PullResult pull = getXcCloudSyncCoordinator().pullLatest();
                    // A failed pull stops before resynchronizing. A failed push below does the
                    // same.
                    if (!pull.success()) return XcGuiStartupOperationResult.failure(pull.message());
                    return XcGuiStartupOperationResult.success(
                        getXcCloudSyncCoordinator().synchronizeAtStartup(false));
                });
            } else {
                runXcCloudStartupOperation("Publishing Local Database to XC Server", () -> {
                    XCCloudSyncCoordinator.PushResult push =
                        getXcCloudSyncCoordinator().forcePushCurrentDatabase();
                    if (!push.success()) return XcGuiStartupOperationResult.failure(push.message());
                    return XcGuiStartupOperationResult.success(
                        getXcCloudSyncCoordinator().synchronizeAtStartup(false));
                });
            }
            return;
        }

        // All other states, such as BLOCKED, reach this error dialog. Only Continue Offline keeps
        // the app open, marked as an offline session.
        ButtonType offline = new ButtonType("Continue Offline", ButtonBar.ButtonData.OK_DONE);
        ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.ERROR, result.message(), offline, exit);
        initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(getStyleSheet());
        alert.setTitle("XC Cloud Database Unavailable");
        alert.setHeaderText("XC Server synchronization could not be completed");
        Optional<ButtonType> choice = alert.showAndWait();
        if (choice.isPresent() && choice.get() == offline) {
            xcCloudOfflineSession = true;
            finishXcCloudGuiStartup(true);
        } else {
            finishXcCloudGuiStartup(false);
        }
    }

    private static void showXcPendingReconciliation(String detail) {
        // No overlay is shown during shutdown or before the layout exists.
        if (guiShutdownRequested.get() || layout == null) return;
        stopXcCloudReadOnlyPoller();
        xcCloudEditingSuspended.set(true);
        xcCloudPendingReconciliationOverlay = true;
        xcCloudOfflineSession = false;
        guiStartupSourceSyncQueue = null;
        // Remove the previous overlay before the loop below. The loop then snapshots and disables
        // only the real content, and overlays never stack on repeated calls.
        if (xcCloudLeaseLossOverlay != null) layout.getChildren().remove(xcCloudLeaseLossOverlay);
        // Restore any earlier snapshot before taking a new one. Otherwise a second call would
        // record every node as already disabled, and leaving the overlay would keep the whole
        // window disabled.
        restoreXcPendingContentState();
        // Remember each node's previous disabled state so it can be restored later
        for (Node content : layout.getChildren()) {
            xcPendingDisabledContent.put(content, content.isDisable());
            content.setDisable(true);
        }
        Label message = new Label("The local database has not been reconciled with "
            + "XC Server. Editing is paused until the server database can be restored."
            + "\n\n" + detail);
        message.setWrapText(true);
        Button retry = new Button("Retry Connection");
        retry.setOnAction(event -> {
            prepareXcCloudLeaseLossOverlayForRecovery();
            runXcCloudStartupOperation("Restoring XC Server Database",
                () -> XcGuiStartupOperationResult.success(getXcCloudSyncCoordinator()
                    .synchronizeAtStartup(false)));
        });
        Button unlink = new Button("Unlink Server");
        unlink.setOnAction(event -> {
            Alert warning = new Alert(Alert.AlertType.WARNING,
                "The local database may lack server-side changes. Unlinking abandons "
                    + "automatic reconciliation and enables editing this local copy. It "
                    + "does not restore or modify the server database. A local safety "
                    + "backup will be saved before unlinking.",
                ButtonType.CANCEL, ButtonType.OK);
            warning.setHeaderText("Unlink server and edit the local database?");
            initDialogOwner(warning);
            // Closing the warning counts as Cancel.
            if (warning.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            prepareXcCloudLeaseLossOverlayForRecovery();
            runXcCloudStartupOperation("Unlinking XC Server", () -> {
                XCCloudSyncCoordinator.UnpairResult result =
                    getXcCloudSyncCoordinator().unlinkForLocalRecovery();
                // An unlink failure becomes BLOCKED. Unless reconciliation is still pending, that
                // leads to the unavailable dialog.
                return XcGuiStartupOperationResult.success(new XCCloudSyncCoordinator.StartupResult(
                    result.success() ? XCCloudSyncCoordinator.StartupResult.State.SKIPPED
                        : XCCloudSyncCoordinator.StartupResult.State.BLOCKED,
                    0L, result.message(), null));
            });
        });
        Button close = new Button("Exit");
        close.setOnAction(event -> requestGuiShutdown());
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(14,
            new Label("XC database reconciliation required"), message, retry, unlink, close);
        card.setMaxWidth(620);
        card.setStyle("-fx-background-color: -fx-control-inner-background; -fx-padding: 28;");
        xcCloudLeaseLossOverlay = new StackPane(card);
        xcCloudLeaseLossOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.45);");
        layout.getChildren().add(xcCloudLeaseLossOverlay);
        if (bmb != null) bmb.disable();
        createLockFile();
    }

    private static void restoreXcPendingContentState() {
        // Each node gets back the exact disabled flag it had before. The map is keyed by identity,
        // so distinct nodes never merge.
        xcPendingDisabledContent.forEach(Node::setDisable);
        xcPendingDisabledContent.clear();
    }

    private static void runXcCloudStartupOperation(String title,
            java.util.function.Supplier<XcGuiStartupOperationResult> operation) {
        // A one-element array lets the worker lambda hand its result to the completion callback. A
        // null slot means the operation never stored a result.
        XcGuiStartupOperationResult[] completed = new XcGuiStartupOperationResult[1];
        new ProgressWait(null, () -> {
            try {
                completed[0] = operation.get();
            } catch (Exception e) {
                // A null or blank exception message falls back to the exception's simple class
                // name, so the failure dialog is never empty.
                String message = e.getMessage() == null || e.getMessage().isBlank()
                    ? e.getClass().getSimpleName() : e.getMessage();
                completed[0] = XcGuiStartupOperationResult.failure(message);
            }
        }, title, "XC Server Database Error", () -> {
            XcGuiStartupOperationResult outcome = completed[0];
            if (outcome == null) {
                showXcStartupFailure("The XC Server operation did not return a result.");
                finishXcCloudGuiStartup(false);
            } else if (outcome.failureMessage() != null
                    && getXcCloudSyncCoordinator().hasPendingReconciliation()) {
                showXcPendingReconciliation(outcome.failureMessage());
            } else if (outcome.failureMessage() != null) {
                showXcStartupFailure(outcome.failureMessage());
                finishXcCloudGuiStartup(false);
            } else {
                continueXcCloudGuiStartup(outcome.startupResult());
            }
        });
    }

    private static void finishXcCloudGuiStartup(boolean continueStartup) {
        if (!continueStartup) {
            // Refusing to continue ends the process. The return after it is not reached.
            System.exit(0);
            return;
        }
        createLockFile();
        if (lastCloudRefreshWarning != null && !lastCloudRefreshWarning.isBlank()) {
            queueCloudRestoreWarning(lastCloudRefreshWarning);
        }
        // The deferred source sync is posted to run on the FX thread after this returns.
        Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
    }

    private record XcGuiStartupOperationResult(XCCloudSyncCoordinator.StartupResult startupResult,
            String failureMessage) {
        private static XcGuiStartupOperationResult success(
                XCCloudSyncCoordinator.StartupResult result) {
            return new XcGuiStartupOperationResult(result, null);
        }

        private static XcGuiStartupOperationResult failure(String message) {
            return new XcGuiStartupOperationResult(null, message);
        }
    }

    static void applyXcCloudStartupResultState(
            XCCloudSyncCoordinator.StartupResult result) {
        startupXcCloudResult = result;
        // Blocking states set syncLock and leave xcCloudOfflineSession as it was. In headless mode
        // they also stop further processing.
        switch (result.state()) {
            case READY, SKIPPED -> {
                syncLock = false;
                xcCloudOfflineSession = false;
                lastCloudRefreshWarning = null;
            }
            case OFFLINE -> {
                syncLock = false;
                xcCloudOfflineSession = true;
                lastCloudRefreshWarning = "XC Server is unavailable. This GUI "
                    + "session is offline: " + result.message();
            }
            case LOCKED, DIVERGED, BLOCKED, SYNC_RUNNING,
                    BOOTSTRAP_RECOVERY_REQUIRED -> {
                syncLock = true;
                lastCloudRefreshWarning = result.message();
                if (!usingGUI) continueNoGUI = false;
            }
        }
    }

    private static void showXcStartupFailure(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.CLOSE);
        initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(getStyleSheet());
        alert.setTitle("XC Cloud Database Error");
        alert.setHeaderText("The database conflict could not be resolved");
        alert.showAndWait();
    }

    public static PauseTransition getTransition() {
        // Created on first call and reused after that, with zero duration.
        if(transition == null) {
            transition = new PauseTransition(javafx.util.Duration.ZERO);
        }

        return transition;
    }

    private <T extends Event>void closeWindowEvent(T t) {
        // The close event is always consumed, so the window never closes by itself. It closes only
        // through the shutdown sequence, and stays open if the layout editor check declines.
        t.consume();
        if(bmb != null && bmb.isOnLayoutEditorPanel() && getLayoutsEditorPane() != null) {
            if(!getLayoutsEditorPane().confirmLeaveIfNeeded()) {
                return;
            }
        }
        requestGuiShutdown();
    }

    private static void requestGuiShutdown() {
        if (alreadyRunning) return;
        GuiShutdownState state = guiShutdownState.get();
        if (state == GuiShutdownState.RUNNING || state == GuiShutdownState.COMPLETED) return;
        if (state == GuiShutdownState.IDLE || state == GuiShutdownState.FAILED) {
            // Only IDLE or FAILED may move to PENDING, and the compare-and-set lets just one
            // caller win. Repeat calls while PENDING fall through and check the blocking
            // operations again.
            if (!guiShutdownState.compareAndSet(state, GuiShutdownState.PENDING)) return;
            // The cleanup flag is cleared only on a first attempt. A retry after FAILED keeps the
            // record that cleanup already ran once.
            if (state == GuiShutdownState.IDLE) guiShutdownCleanupStarted.set(false);
        }
        guiShutdownRequested.set(true);
        // Clear the failure from any earlier attempt so the phase report below reflects only this
        // run.
        guiShutdownFailure = null;
        if (guiShutdownFailureOverlay != null && layout != null) {
            layout.getChildren().remove(guiShutdownFailureOverlay);
            guiShutdownFailureOverlay = null;
        }
        stopXcCloudReadOnlyPoller();
        progressWaitHandler.markShutdownPending();
        // While progress operations block shutdown, cancellation is requested and this returns
        // with the state left PENDING. startDeferredGuiShutdown must be called again to proceed.
        if (progressWaitHandler.hasShutdownBlockingOperations()) {
            if(mainLogger != null) mainLogger.write("GUI shutdown deferred by active progress operations: "
                    + progressWaitHandler.describeShutdownBlockingOperations(), LogLevel.INFO);
            progressWaitHandler.requestCancellationForShutdown();
            return;
        }
        startDeferredGuiShutdown();
    }

    private static void startDeferredGuiShutdown() {
        // The state is checked again here because this method can run later, apart from
        // requestGuiShutdown. It proceeds only while still PENDING and not alreadyRunning.
        if (!guiShutdownRequested.get() || alreadyRunning
                || guiShutdownState.get() != GuiShutdownState.PENDING) return;
        if (!progressWaitHandler.tryBeginShutdown()) return;
        // The handler's shutdown gate is already taken at this point. If the state moved
        // meanwhile, release the gate so progress operations are not left in shutdown mode.
        if (!guiShutdownState.compareAndSet(
                GuiShutdownState.PENDING, GuiShutdownState.RUNNING)) {
            progressWaitHandler.resetShutdownAfterFailure();
            return;
        }
        Runnable runnable = () -> {
            latchShutdownTrigger("gui_window_close");
            // The stage size is written while suppressGuiBackupDirtyMarking wraps the config
            // setters.
            if(getConfig().isSaveSizeOnExit()) {
                suppressGuiBackupDirtyMarking(() -> {
                    getConfig().setSceneWidth(mainStage.getWidth());
                    getConfig().setSceneHeight(mainStage.getHeight());
                    getConfig().setMaximized(mainStage.isMaximized());
                });
            }
            guiShutdownCleanupStarted.set(true);
            long cleanupStarted = System.nanoTime();
            try {
                doClosingTasks();
            } catch (Throwable cleanupFailure) {
                // Record the failure, then rethrow it so the ProgressWait failure callback runs
                // recovery. The finally block reports the phase as failed either way.
                guiShutdownFailure = cleanupFailure;
                throw cleanupFailure;
            } finally {
                BackupDiagnostics.phase("gui-shutdown", cleanupStarted, 0L, "",
                        guiShutdownFailure == null ? "succeeded" : "failed");
            }
            // COMPLETED is set only after doClosingTasks returns normally. A failure leaves the
            // state for the recovery path.
            guiShutdownState.set(GuiShutdownState.COMPLETED);
            if(mainLogger != null) {
                // A logging error is swallowed so it cannot stop the exit below.
                try {
                    mainLogger.write(new TextFormatter().format("shutdown.shutdown"),
                            LogLevel.INFO);
                } catch (Throwable ignored) {
                }
            }
            try {
                // Exit is posted to the FX thread rather than called from the shutdown worker.
                Platform.runLater(() -> System.exit(0));
            } catch (Throwable exitDispatchFailure) {
                if (mainLogger != null) {
                    try {
                        mainLogger.write("GUI shutdown cleanup completed but exit "
                            + "dispatch failed: " + exitDispatchFailure, LogLevel.INFO);
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
        // Setup, initialization and worker failures all lead to recoverGuiShutdownAfterFailure,
        // each with its own reason text.
        try {
            new ProgressWait(null, runnable, "Shutting Down", "Error", () -> {}, null,
                () -> recoverGuiShutdownAfterFailure("progress initialization failed"),
                () -> recoverGuiShutdownAfterFailure("shutdown worker failed"),
                new ProgressWait.Configuration(true, false,
                    ProgressWaitHandler.PresentationScope.APPLICATION, true));
        } catch (Throwable failure) {
            recoverGuiShutdownAfterFailure("shutdown progress setup failed", failure);
        }
    }

    private static void recoverGuiShutdownAfterFailure(String reason) {
        recoverGuiShutdownAfterFailure(reason, null);
    }

}
