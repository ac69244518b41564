package io.github.mivivia.iptvboss;
import io.github.mivivia.iptvboss.database.DatabasePoolDiagnostics;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XCServingAvailability;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.SplashScreen;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

public class IPTVBoss extends Application {

    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
    private static boolean syncLock;
    private static boolean usingGUI;
    private static SplashScreen splash;
    private static volatile Config config;
    private static Logger mainLogger;
    private static Theme theme;
    private static String dbFolder;
    private static XCServer xcServer;
    private static final List<String> vsSports = List.of("s:600", "s:34", "s:300");
    private static ScheduledExecutorService executor;
    private static boolean alreadyRunning = false;
    private static String dbPath;
    private static volatile boolean noGuiRunning = false;
    private static String currentSyncRunId = "";
    private static boolean shuttingDown = false;
    private static final AtomicLong runtimeGeneration = new AtomicLong(0L);
    private static final Object databaseTransitionLock = new Object();
    private static final ReentrantReadWriteLock databaseStabilityLock = new ReentrantReadWriteLock();
    private static final AtomicBoolean databaseTransitionInProgress = new AtomicBoolean(false);
    private static final AtomicBoolean pendingBossSportsRefresh = new AtomicBoolean(false);
    private static final Object pendingBossSportsRefreshLock = new Object();
    private static CompletableFuture<EpgManager.SportsRefreshResult> pendingBossSportsRefreshFuture;
    private static final ThreadLocal<Logger> syncExecutionLogger = new ThreadLocal<>();
    private static volatile long noGuiLaunchPendingUntilMillis = 0L;
    private static final long NOGUI_LAUNCH_PENDING_GRACE_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private static final BooleanProperty noGuiRunningProperty = new SimpleBooleanProperty(false);
    private static String[] guiStartupArgs = new String[0];
    private static String lastNoGuiMarkerDiagnostic;

    @FunctionalInterface
    public interface StableDatabaseAction<T> {
        T run() throws Exception;
    }

    public static void runDatabaseTransition(String reason, Runnable action) {
        // Only one transition runs at a time; a call made from inside a running transition
        // runs its action directly.
        synchronized (databaseTransitionLock) {
            // The flag is set and cleared only while this monitor is held. Other threads therefore
            // always see false here, and only a nested call on the owning thread takes the direct
            // path.
            boolean transitionOwner = !databaseTransitionInProgress.get();
            if (!transitionOwner) {
                action.run();
                return;
            }
            // The write lock waits for every withStableDatabase reader to finish. A
            // ReentrantReadWriteLock cannot upgrade a read lock, so calling this from inside
            // withStableDatabase on the same thread blocks forever.
            databaseStabilityLock.writeLock().lock();
            long transitionStarted = System.nanoTime();
            boolean succeeded = false;
            // A null resource is allowed; its close is skipped. The changeover scope is closed
            // before the finally block runs, so serving resumes before the outcome is logged and
            // the write lock is released.
            try (XCServingAvailability.Scope ignored = xcServer == null ? null : xcServer.beginRuntimeChangeover(reason)) {
                // The flag is set inside the try so the finally always clears it and releases the
                // write lock, even when beginRuntimeChangeover or anything later throws.
                databaseTransitionInProgress.set(true);
                // Bumping the generation lets work that captured the old value detect that a
                // transition happened in between, as the startup task does with
                // isCurrentRuntimeGeneration.
                runtimeGeneration.incrementAndGet();
                invalidateSportsDataReadiness();
                if (mainLogger != null) {
                    mainLogger.write("Starting database transition: " + reason, LogLevel.INFO);
                }
                logRuntimePools("database-transition", "started", transitionStarted);
                // If writes are still running after 30,000 ms this throws before the action runs.
                // The finally still logs "failed", clears the flag and releases the lock, and the
                // exception reaches the caller.
                awaitDatabaseTransitionQuiescence(reason);
                DatabasePoolDiagnostics.during("database-transition", action);
                succeeded = true;
            } finally {
                try {
                    logRuntimePools("database-transition", succeeded ? "succeeded" : "failed", transitionStarted);
                    databaseTransitionInProgress.set(false);
                    if (mainLogger != null) {
                        mainLogger.write("Finished database transition: " + reason
                                + " | run=" + currentSyncRunId
                                + " | elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - transitionStarted), LogLevel.INFO);
                    }
                    // This runs after the in-progress flag is cleared but before the write lock is
                    // released. The nested try ensures the unlock happens even if logging or the
                    // flush throws.
                    flushPendingBossSportsRefresh();
                } finally {
                    databaseStabilityLock.writeLock().unlock();
                }
            }
        }
    }

    /**
     * The read lock is reentrant and shared, so stable actions can run concurrently and nest. They
     * only exclude runDatabaseTransition.
     */
    public static <T> T withStableDatabase(StableDatabaseAction<T> action) throws Exception {
        // Holds the shared lock so no database transition can run while the action executes.
        databaseStabilityLock.readLock().lock();
        try {
            return action.run();
        } finally {
            databaseStabilityLock.readLock().unlock();
        }
    }

    private static void awaitDatabaseTransitionQuiescence(String reason) {
        if (getEpgManger() != null
                && !getEpgManger().awaitBossSportsDatabaseWrites(reason, 30_000L)) {
            throw new IllegalStateException("Database transition quiescence timed out: " + reason);
        }
    }

    private static void flushPendingBossSportsRefresh() {
        CompletableFuture<EpgManager.SportsRefreshResult> waitingFuture;
        synchronized (pendingBossSportsRefreshLock) {
            // The compare-and-set under the lock lets exactly one caller take the pending future.
            // Later callers find the flag false and return.
            if (!pendingBossSportsRefresh.compareAndSet(true, false)) {
                return;
            }
            waitingFuture = pendingBossSportsRefreshFuture;
            pendingBossSportsRefreshFuture = null;
        }
        // A waiting future is always completed: notReady during shutdown, failed when the refresh
        // throws or yields null, otherwise with the refresh result.
        if (shuttingDown) {
            if (waitingFuture != null) {
                waitingFuture.complete(EpgManager.SportsRefreshResult.notReady(
                        getRuntimeGeneration(),
                        getDatabase()));
            }
            return;
        }
        CompletableFuture<EpgManager.SportsRefreshResult> refresh = refreshBossSportsDataIfEligible();
        refresh.whenComplete((result, throwable) -> {
            if (waitingFuture == null) {
                return;
            }
            if (throwable == null && result != null) {
                waitingFuture.complete(result);
            } else {
                waitingFuture.complete(EpgManager.SportsRefreshResult.failed(
                        getRuntimeGeneration(),
                        getDatabase()));
            }
        });
    }

    public static List<String> getVsSports() {
        return vsSports;
    }

    public static Logger getMainLogger() {
        // A sync thread can install its own logger in the thread-local; every other thread gets
        // the main logger, which may be null before startup sets it.
        Logger executionLogger = syncExecutionLogger.get();
        return executionLogger == null ? mainLogger : executionLogger;
    }

    public static String getDbPath() {
        return dbPath;
    }

    public static boolean getNoGuiRunning() {
        // An active in-process sync always counts as running; otherwise the NoGUI marker decides.
        if (isInternalSyncActive()) {
            noGuiRunning = true;
            return true;
        }
        NoGuiMarkerManager.Inspection inspection = inspectNoGuiMarker();
        boolean markerPresent = inspection.blocksLaunch();
        if (markerPresent
                && !Objects.equals(lastNoGuiMarkerDiagnostic, inspection.detail())) {
            logNoGuiMarker("NoGUI launch blocked: " + inspection.detail());
            lastNoGuiMarkerDiagnostic = inspection.detail();
        } else if (!markerPresent) {
            lastNoGuiMarkerDiagnostic = null;
        }
        if (markerPresent) {
            // A visible marker replaces the launch grace deadline.
            noGuiLaunchPendingUntilMillis = 0L;
            noGuiRunning = true;
            return true;
        }
        // With no marker, only a pending launch inside its grace window keeps this true.
        if (!noGuiRunning) {
            noGuiLaunchPendingUntilMillis = 0L;
            return false;
        }
        // Within the launch grace period a just-started NoGUI process counts as running
        // even before its marker is seen.
        if (System.currentTimeMillis() <= noGuiLaunchPendingUntilMillis) {
            return true;
        }
        noGuiRunning = false;
        noGuiLaunchPendingUntilMillis = 0L;
        return false;
    }

    public static boolean hasSyncLock() {
        return syncLock;
    }

    public static void setNoGuiRunning(boolean b) {
        // Setting true here sets no deadline. Without a marker or an internal sync, the next
        // getNoGuiRunning call finds the deadline already passed and resets the flag to false.
        noGuiRunning = b;
        if (!b) {
            noGuiLaunchPendingUntilMillis = 0L;
        }
    }

    public static void refreshNoGuiRunningState() {
        setNoGuiRunning(isInternalSyncActive() || inspectNoGuiMarker().blocksLaunch());
    }

    public static boolean isInternalSyncActive() {
        return xcServer != null && xcServer.getBackgroundSyncCoordinator().isActive();
    }

    private static void markNoGuiLaunchPending() {
        noGuiRunning = true;
        // Example: a launch at 1,000,000 ms counts as running until 1,030,000 ms, even if no
        // marker appears.
        noGuiLaunchPendingUntilMillis = System.currentTimeMillis() + NOGUI_LAUNCH_PENDING_GRACE_MILLIS;
    }

    public record NoGuiStatus(String state, String label, String message) {}
    private static final ObjectProperty<NoGuiStatus> noGuiStatusProperty =
            new SimpleObjectProperty<>(new NoGuiStatus("IDLE", "NoGUI idle", ""));

    public static ObjectProperty<NoGuiStatus> getNoGuiStatusProperty() {
        return noGuiStatusProperty;
    }

    public static NoGuiStatus getNoGuiStatus() {
        boolean internal = isInternalSyncActive();
        NoGuiMarkerManager.Inspection inspection = inspectNoGuiMarker();
        // IDLE requires both no internal sync and an absent marker. Any marker state other than
        // ACTIVE without an internal sync needs user attention.
        if (!internal && inspection.state() == NoGuiMarkerManager.State.ABSENT) {
            return new NoGuiStatus("IDLE", "NoGUI idle", "");
        }
        if (!internal && inspection.state() != NoGuiMarkerManager.State.ACTIVE) {
            return new NoGuiStatus("NEEDS_ATTENTION", "NoGUI status needs attention",
                    "IPTVBoss cannot verify whether a previous background sync is still running. "
                            + "New syncs are blocked. Use Force Clear NoGUI Status only after verifying "
                            + "it has stopped. Details: " + inspection.detail()
                            + (killFileExists() ? ". " + Utils.noGuiCancellationMessage() : ""));
        }
        // The status is ACTIVE unless a kill file exists or the in-process sync has been asked to
        // cancel.
        if (!killFileExists() && (!internal || !getXCServer().getBackgroundSyncCoordinator().isCancellationRequested())) {
            return new NoGuiStatus("ACTIVE", "NoGUI active", "A NoGUI owner is active.");
        }
        // Cancellation was requested; report whether the last termination attempt went wrong.
        if (Utils.getLastNoGuiTerminationResult() == Utils.NoGuiTerminationResult.TIMED_OUT
                || Utils.getLastNoGuiTerminationResult() == Utils.NoGuiTerminationResult.FAILED) {
            return new NoGuiStatus("CANCELLATION_NEEDS_ATTENTION", "NoGUI cancellation needs attention",
                    Utils.noGuiCancellationMessage());
        }
        return new NoGuiStatus("CANCELLING", "NoGUI cancellation requested",
                Utils.noGuiCancellationMessage());
    }

    public static boolean canForceClearNoGuiStatus() {
        return !isInternalSyncActive() && inspectNoGuiMarker().canForceClear();
    }

    static NoGuiMarkerManager.Inspection forceClearNoGuiStatus(String recoveryToken) {
        // dbFolder must be set, since Path.of rejects null. The manager re-checks
        // isInternalSyncActive itself, so a sync that starts after the dialog still stops the
        // clear.
        return new NoGuiMarkerManager(Path.of(dbFolder), IPTVBoss::logNoGuiMarker)
                .forceClear(recoveryToken, IPTVBoss::isInternalSyncActive);
    }

    public static boolean showForceClearNoGuiStatus(Window owner) {
        NoGuiMarkerManager.Inspection inspection = inspectNoGuiMarker();
        if (isInternalSyncActive() || !inspection.canForceClear()) {
            showNoGuiRecoveryFailure(owner, "Saved status cannot be force cleared: " + inspection.detail());
            return false;
        }
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        initDialogOwner(confirmation, owner);
        confirmation.setTitle("Force Clear NoGUI Status");
        confirmation.setHeaderText("Clear the saved background sync status?");
        confirmation.setContentText("Only continue if you have verified the previous background sync "
                + "has stopped, including on other machines or containers sharing this data folder. "
                + "Clearing its saved status does not terminate the process. A new sync could overlap "
                + "with one still running.");
        confirmation.getDialogPane().getStylesheets().add(getStyleSheet());
        ButtonType clear = new ButtonType("Force Clear", ButtonBar.ButtonData.OK_DONE);
        confirmation.getButtonTypes().setAll(clear, ButtonType.CANCEL);
        ((Button) confirmation.getDialogPane().lookupButton(clear)).setDefaultButton(false);
        ((Button) confirmation.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        // Closing the dialog counts as Cancel, and Cancel is the default button, so pressing Enter
        // does not clear the status.
        if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != clear) {
            return false;
        }
        // The token comes from the inspection the user confirmed, not from a fresh inspection.
        NoGuiMarkerManager.Inspection result = forceClearNoGuiStatus(inspection.recoveryToken());
        if (result.blocksLaunch()) {
            showNoGuiRecoveryFailure(owner, result.detail());
            return false;
        }
        Utils.clearNoGuiTerminationResult();
        refreshNoGuiRunningState();
        // The properties are set directly, so this method must run on the JavaFX application
        // thread, as the showAndWait calls also require.
        noGuiStatusProperty.set(getNoGuiStatus());
        noGuiRunningProperty.set(noGuiRunning);
        return true;
    }

    private static void showNoGuiRecoveryFailure(Window owner, String detail) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        initDialogOwner(alert, owner);
        alert.setTitle("NoGUI recovery");
        alert.setHeaderText("NoGUI status could not be cleared");
        alert.setContentText(detail);
        alert.showAndWait();
    }

    public static BooleanProperty getNoGuiRunningProperty() {
        return noGuiRunningProperty;
    }

    @Override
    public void start(Stage primaryStage) {
        // The rest of startup runs only through this callback, after the update check.
        StartupUpdates.beforeLoad(primaryStage, guiStartupArgs, getHostServices(),
                () -> startAfterUpdateCheck(primaryStage));
    }

    private void startAfterUpdateCheck(Stage primaryStage) {
        WindowBoundsUtil.installAutomaticClamping();
        AtomicBoolean forceSyncLockReset = new AtomicBoolean(false);

        if (alreadyRunning) {
            Dialog<ButtonType> dialog = new Dialog<>();
            initDialogOwner(dialog, primaryStage);
            dialog.getDialogPane().getStylesheets().add(getStyleSheet());
            dialog.setTitle("IPTVBoss");
            dialog.setHeaderText("IPTVBoss is already running");

            Text text = new Text("IPTVBoss is already running. Please close the other instance before starting a new one. " +
                    "If you are sure no other instances of IPTVBoss, click the \"Unlock\" button below." +
                    "\n\nOtherwise press \"Exit\".");
            text.setWrappingWidth(400.0);
            VBox content = new VBox(text);
            content.setMaxWidth(400.0);
            dialog.getDialogPane().setContent(content);
            dialog.setWidth(400.0);

            ButtonType unlockButtonType = new ButtonType("Unlock", ButtonBar.ButtonData.OK_DONE);
            ButtonType okButtonType = new ButtonType("EXIT", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().addAll(unlockButtonType, okButtonType);

            // JavaFX maps a window close to the CANCEL_CLOSE button, so closing this dialog exits
            // like EXIT.
            dialog.showAndWait().ifPresent(response -> {
                if(response == unlockButtonType) {
                    deleteLockFile();
                    alreadyRunning = false;
                } else {
                    System.exit(0);
                }
            });
        }

        LockRecord localUserManagementLock = sharedWriteLockManager.readLocalUserManagementLock().orElse(null);
        if (localUserManagementLock != null) {
            Dialog<ButtonType> dialog = new Dialog<>();
            initDialogOwner(dialog, primaryStage);
            dialog.getDialogPane().getStylesheets().add(getStyleSheet());
            dialog.setTitle("IPTVBoss");
            dialog.setHeaderText("User Management is locked");

            Text text = new Text("IPTVBoss XC Server is currently modifying users."
                    + "\n\nOperation: " + localUserManagementLock.safeOperation()
                    + "\nHost: " + localUserManagementLock.safeHost()
                    + "\n\nPlease wait for the XC Server operation to complete before opening the GUI.");
            text.setWrappingWidth(400.0);
            VBox content = new VBox(text);
            content.setMaxWidth(400.0);
            dialog.getDialogPane().setContent(content);
            dialog.setWidth(420.0);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dialog.showAndWait();
            // The application exits whichever way this dialog is closed.
            System.exit(0);
        }

        boolean continueWithUnverifiedNoGui = false;
        // This loop repeats until the status leaves NEEDS_ATTENTION or the user picks an action. A
        // dismissed dialog counts as Cancel and exits.
        while (getNoGuiRunning() && "NEEDS_ATTENTION".equals(getNoGuiStatus().state())) {
            Alert recovery = new Alert(Alert.AlertType.WARNING);
            initDialogOwner(recovery, primaryStage);
            recovery.setTitle("IPTVBoss");
            recovery.setHeaderText("Previous background sync status is uncertain");
            recovery.setContentText(getNoGuiStatus().message());
            ButtonType clear = new ButtonType("Force Clear NoGUI Status…");
            ButtonType continueGui = new ButtonType("Continue to GUI");
            recovery.getButtonTypes().setAll(clear, continueGui, ButtonType.CANCEL);
            // Force Clear is disabled while an internal sync runs or the marker does not allow
            // clearing.
            recovery.getDialogPane().lookupButton(clear).setDisable(!canForceClearNoGuiStatus());
            ButtonType choice = recovery.showAndWait().orElse(ButtonType.CANCEL);
            if (choice == clear) {
                // Ask again if the status could not be cleared.
                if (showForceClearNoGuiStatus(primaryStage)) {
                    break;
                }
                continue;
            }
            if (choice == continueGui) {
                // Continuing also skips the NoGUI running dialog below and resets the sync lock
                // once loading starts.
                continueWithUnverifiedNoGui = true;
                createLockFile();
                forceSyncLockReset.set(true);
                break;
            }
            System.exit(0);
            return;
        }

        // This dialog is reached only when NoGUI is still seen as running. Closing it counts as
        // EXIT.
        if (!continueWithUnverifiedNoGui && getNoGuiRunning()) {
            Dialog<ButtonType> dialog = new Dialog<>();
            initDialogOwner(dialog, primaryStage);
            dialog.getDialogPane().getStylesheets().add(getStyleSheet());
            dialog.setTitle("IPTVBoss");
            dialog.setHeaderText("IPTVBoss NoGUI is running");

            Text text = new Text("IPTVBoss NoGUI is running. How would you like to continue?"
                    + "\n\nEnd NoGUI - End the NoGUI Task and continue with the GUI"
                    + "\nPostpone - Continue with the GUI and postpone the NoGUI task until GUI Closes"
                    + "\nExit to System - Exit the GUI and allow NoGUI to continue running");
            text.setWrappingWidth(400.0);
            VBox content = new VBox(text);
            content.setMaxWidth(400.0);
            dialog.getDialogPane().setContent(content);
            dialog.setWidth(400.0);

            ButtonType endNoGuiButtonType = new ButtonType("End NoGUI", ButtonBar.ButtonData.OK_DONE);
            ButtonType postponeButtonType = new ButtonType("Postpone NoGUI", ButtonBar.ButtonData.OK_DONE);
            ButtonType exitButtonType = new ButtonType("EXIT", ButtonBar.ButtonData.CANCEL_CLOSE);

            dialog.getDialogPane().getButtonTypes().addAll(endNoGuiButtonType, postponeButtonType, exitButtonType);

            dialog.showAndWait().ifPresent(response -> {
                if(response == endNoGuiButtonType) {
                    forceSyncLockReset.set(true);
                    // The kill runnable runs synchronously on the JavaFX thread before the splash
                    // is created.
                    Runnable runnable = Utils.getKillNoGUIRunnable(() -> {});
                    runnable.run();
                } else if(response == postponeButtonType) {
                    forceSyncLockReset.set(true);
                    createLockFile();
                } else {
                    System.exit(0);
                }
            });
        }

        splash = new SplashScreen();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                try {
                    // Load data in the background while the splash is shown
                    usingGUI = true;
                    clearGuiBackupDirty();
                    loadStartup();
                    // valueOf throws if the configured theme name matches no Theme constant. The
                    // exception is wrapped below and fails the task.
                    theme = Theme.valueOf(config.getTheme());
                    setStyleSheet(theme);

                    // The lock reset waits until loadStartup has run, so it uses the loaded
                    // startup state.
                    if (forceSyncLockReset.get()) {
                        resetLockFile();
                    }

                    // The generation is captured before the sync check. If a database transition
                    // runs meanwhile, load and the sports refresh are skipped.
                    long runtimeGenerationBeforeSyncCheck = getRuntimeGeneration();
                    checkSyncStatus(false, false);

                    // A single thread polls NoGUI state every 5 seconds after a 5-second delay.
                    // The status is computed on that thread, and only the property updates are
                    // posted to the JavaFX thread.
                    executor = Executors.newScheduledThreadPool(1);
                    executor.scheduleAtFixedRate(() -> {
                        refreshNoGuiRunningState();
                        NoGuiStatus status = getNoGuiStatus();
                        Platform.runLater(() -> {
                            noGuiStatusProperty.set(status);
                            // noGuiRunning is read when the posted update runs, not when the poll
                            // ran.
                            if (noGuiRunning != noGuiRunningProperty.getValue()) {
                                noGuiRunningProperty.set(noGuiRunning);
                            }
                        });
                    }, 5, 5, TimeUnit.SECONDS);

                    if (isCurrentRuntimeGeneration(runtimeGenerationBeforeSyncCheck)) {
                        load();
                        refreshBossSportsDataIfEligible();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        };
        // The splash receives the task before the task's thread is started, and showMainStage is
        // called from the splash.
        splash.showSplash(primaryStage, task, this::showMainStage);
        Thread thread = new Thread(task);
        thread.start();
    }

}
