package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.database.ProgrammesDatabase;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.LayoutsGUI;
import io.github.mivivia.iptvboss.panels.LogViewerGUI;
import io.github.mivivia.iptvboss.panels.SourcesGUI;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.restore.CorruptedDatabase;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.h2.jdbc.JdbcSQLSyntaxErrorException;
import org.h2.mvstore.MVStoreException;

public class IPTVBoss extends Application {

    /**
     * Volatile because the shutdown hook thread reads it. The hook releases the cloud sync lock
     * only for a non-GUI run with a non-blank token.
     */
    private static volatile String syncToken;
    private static RemoteLockReadResult startupRemoteLockReadResult = RemoteLockReadResult.absent();

    private static SourceManager sourceManager;
    private static volatile EpgManager epgManager;
    private static LayoutsGUI layoutManagerPane;
    private static LayoutEditorGUI layoutEditorPane;
    private static EpgViewerGUI epgViewerGUI;
    private static LogViewerGUI logViewerGUI;
    private static StackPane layout;
    private static SourcesGUI sourceManagerPane;
    private static volatile Database database;
    private static boolean usingGUI;
    private static Stage mainStage;
    private static volatile Config config;
    private static BossMenuBar bmb;
    private static Scene scene;
    private static Logger mainLogger;
    private static PauseTransition transition;
    private static boolean databaseLoaded;
    private static boolean databaseFailure;
    private static BossAuthorization bossAuthorization;
    private static boolean updateEpgsOnUpgrade = false;
    private static volatile XCCloudSyncCoordinator.StartupResult startupXcCloudResult;
    private static ProgrammesDatabase programmesDatabase;
    /**
     * The handles' activeUses and closeRequested are plain fields. The shown code reads them only
     * while holding this map's monitor, not through the concurrent map alone.
     */
    private static final Map<String, ViewerEPGDatabaseHandle> viewerEpgDatabases = new ConcurrentHashMap<>();
    private static String dbFolder;
    private static String version;
    private static XCServer xcServer;
    private static boolean isServer = false;
    private static boolean isSetup = false;
    private static String dbPath;
    private static boolean continueNoGUI = true;
    private static boolean shuttingDown = false;
    private static volatile String shutdownTrigger = "unspecified";
    /**
     * loadDatabase holds the write lock for the whole reload, so code holding the read lock never
     * sees the database reference and load flags half-updated.
     */
    private static final ReentrantReadWriteLock databaseStabilityLock = new ReentrantReadWriteLock();
    private static final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);
    /**
     * A NoGUI copy keeps retrying a locked main database for up to 60 seconds, 1 second apart.
     * That is roughly 60 attempts before it reports SOURCE_COPY_LOCKED.
     */
    private static final long NOGUI_DATABASE_COPY_RETRY_WINDOW_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(60);
    private static final long NOGUI_DATABASE_COPY_RETRY_DELAY_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(1);
    /**
     * The XC Server copy is given a zero retry window. If the source stays locked, it falls back
     * to the existing server database instead of waiting.
     */
    private static final long XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(1);
    private static DatabaseLoadStatus databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;

    /**
     * malformed is kept apart from a plain failure because a malformed lock leads to a repair
     * offer instead of exiting. A null message is replaced by a default text.
     */
    record SharedCloudTakeoverResult(boolean success, boolean malformed, String message) {
        static SharedCloudTakeoverResult completed() {
            return new SharedCloudTakeoverResult(true, false, "Shared cloud lock takeover completed.");
        }

        static SharedCloudTakeoverResult failed(String message) {
            return new SharedCloudTakeoverResult(false, false, message == null ? "Shared cloud lock takeover failed." : message);
        }

        static SharedCloudTakeoverResult malformed(String message) {
            return new SharedCloudTakeoverResult(false, true, message == null ? "The shared cloud lock is malformed." : message);
        }
    }

    enum GuiStartupRemoteLockDecision {
        REMOTE_LOCK_ACTIVE,
        REMOTE_LOCK_ABSENT,
        REMOTE_LOCK_MALFORMED,
        REMOTE_LOCK_UNAVAILABLE_AUTH,
        REMOTE_LOCK_UNAVAILABLE_CONFIGURATION,
        REMOTE_LOCK_UNAVAILABLE_IO
    }

    enum DatabaseLoadStatus {
        NOT_ATTEMPTED,
        LOADED,
        CORRUPT_OR_OPEN_FAILED,
        SOURCE_COPY_LOCKED,
        SERVER_DATABASE_FALLBACK
    }

    /**
     * Wraps a viewer EPG database with a use count and a pending-close flag. The close methods act
     * on the wrapped database directly and ignore activeUses.
     */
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

    private static void registerShutdownHook() {
        // compareAndSet makes sure only one hook is ever added, even if this is called more than
        // once.
        if (!shutdownHookRegistered.compareAndSet(false, true)) {
            return;
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // A failing NoGUI run takes only the failed-close path and skips the normal cleanup
            // below.
            if (NoGuiFatalHandler.isFailing()) {
                closeFailedNoGui();
                return;
            }
            NoGuiDiagnostics.stopMemory();
            // Set before anything is closed so that other threads see the shutdown and stop the
            // NoGUI loop.
            shuttingDown = true;
            continueNoGUI = false;
            // Server coordination stops before the databases it may use are closed.
            if (isServer && xcServer != null) {
                xcServer.shutdownCoordination();
            }
            try {
                if (mainLogger != null) {
                    mainLogger.write("Shutdown hook: Closing databases", LogLevel.INFO);
                    mainLogger.write(buildShutdownHookContextMessage(), LogLevel.INFO);
                }
            } catch (Throwable e) {
                NoGuiDiagnostics.emergency("Error logging shutdown hook context", e);
            }
            // Close order is viewer, then programmes, then main. Each close is a separate attempt,
            // so a failure in one does not skip the next.
            NoGuiFatalHandler.attempt("Shutdown: closing viewer databases", IPTVBoss::closeViewerEpgDatabasesForApplicationExit);
            NoGuiFatalHandler.attempt("Shutdown: closing programmes database", IPTVBoss::closeProgrammesDatabaseForApplicationExit);
            NoGuiFatalHandler.attempt("Shutdown: closing main database", IPTVBoss::closeMainDatabaseForApplicationExit);
            try {
                if (!usingGUI && syncToken != null && !syncToken.isBlank()) {
                    releaseOwnedCloudSyncLock();
                }
            } catch (Throwable e) {
                NoGuiDiagnostics.emergency("Shutdown hook: Failed to release cloud sync lock", e);
            } finally {
                // The heartbeat stops in finally, so it ends even when releasing the lock throws.
                NoGuiFatalHandler.attempt("Stopping shutdown heartbeat", IPTVBoss::stopSyncLockHeartbeat);
            }
            // A GUI run removes its lock file. A plain NoGUI run removes its marker file and
            // clears the running flag. Server and setup runs leave both files in place.
            if (usingGUI) {
                deleteLockFile();
            } else if (!isServer && !isSetup) {
                deleteNoGUIFile();
                setNoGuiRunning(false);
            }
        }, "iptvboss-shutdown-hook"));
    }

    private static String buildShutdownHookContextMessage() {
        long pid = ProcessHandle.current().pid();
        // -1 means the OS gave no start time. The max guards against a negative value if the clock
        // moved backwards.
        long uptimeMs = ProcessHandle.current().info().startInstant()
                .map(startInstant -> Math.max(0L, System.currentTimeMillis() - startInstant.toEpochMilli()))
                .orElse(-1L);
        String mode;
        // Server is checked first, so a server run reports "server" even if usingGUI is set.
        if (isServer) {
            mode = "server";
        } else if (usingGUI) {
            mode = "gui";
        } else if (isSetup) {
            mode = "setup";
        } else {
            mode = "nogui";
        }

        Integer mainActiveConnections = database != null ? database.getActiveConnectionCount() : null;
        Integer programmesActiveConnections = programmesDatabase != null ? programmesDatabase.getActiveConnectionCount() : null;
        int viewerActiveUses = 0;
        int viewerHandleCount;
        // Locking the map makes the handle count and the summed uses one consistent snapshot.
        synchronized (viewerEpgDatabases) {
            viewerHandleCount = viewerEpgDatabases.size();
            for (ViewerEPGDatabaseHandle handle : viewerEpgDatabases.values()) {
                viewerActiveUses += handle.activeUses;
            }
        }

        return "Shutdown hook context: pid=" + pid
                + " uptimeMs=" + uptimeMs
                + " mode=" + mode
                + " shutdownTrigger=" + shutdownTrigger
                + " shuttingDown=" + shuttingDown
                + " continueNoGUI=" + continueNoGUI
                + " killFileExists=" + killFileExists()
                + " noGUIFileExists=" + noGUIFileExists()
                + " guiLockExists=" + guiLockExists()
                + " userManagementLockExists=" + userManagementLockExists()
                + " mainActiveConnections=" + formatActiveConnectionCount(mainActiveConnections)
                + " programmesActiveConnections=" + formatActiveConnectionCount(programmesActiveConnections)
                + " viewerHandleCount=" + viewerHandleCount
                + " viewerActiveUses=" + viewerActiveUses;
    }

    private static String formatActiveConnectionCount(Integer activeConnectionCount) {
        return activeConnectionCount == null ? "unavailable" : String.valueOf(activeConnectionCount);
    }

    private static void loadDatabase() {
        databaseStabilityLock.writeLock().lock();
        try {
            loadDatabaseInternal();
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void loadDatabaseInternal() {
        // Reset first so that a failed reload never keeps the LOADED status from a previous load.
        databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;
        databaseLoaded = false;
        databaseFailure = false;
        boolean serverDatabaseFallback = false;
        try {
            displayingLoadingMessage("Loading Database");
            // dbFolder is concatenated directly, so it must already end with a path separator.
            String path = dbFolder + "IPTVBoss";
            File db = new File(path + ".mv.db");
            // dbExists reflects the main file before any copy. It later decides whether settings
            // are read.
            boolean dbExists = db.exists();

            if (isServer && dbExists) {
                File currentDb = new File(path + ".mv.db");
                File serverDb = new File(dbPath);
                displayingLoadingMessage("Copying Database to Server Database");
                NoGuiDatabaseFileManager.CopyResult copyResult = NoGuiDatabaseFileManager.copyDatabase(
                        currentDb.toPath(),
                        serverDb.toPath(),
                        0,
                        XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS,
                        "XC Server database",
                        Thread::sleep,
                        IPTVBoss::writeMainLog);
                // A locked source is not treated as corruption: databaseFailure stays false. The
                // run stops with SOURCE_COPY_LOCKED unless an earlier server copy can be reused.
                if (copyResult.status() == NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED) {
                    serverDatabaseFallback = openExistingServerDatabase(serverDb, copyResult.failure());
                    if (!serverDatabaseFallback) {
                        setDatabase(null);
                        databaseLoaded = false;
                        databaseFailure = false;
                        databaseLoadStatus = DatabaseLoadStatus.SOURCE_COPY_LOCKED;
                        return;
                    }
                } else {
                    displayingLoadingMessage("Loading Server Database");
                    // Strip the ".mv.db" suffix to get the database name
                    setDatabase(Database.openWithRecovery(
                            dbPath.substring(0, dbPath.length() - 6),
                            "load server database",
                            true));
                }
            } else if (!isUsingGUI()){
                File currentDb = new File(path + ".mv.db");
                File noGuiDb = new File(dbPath);
                displayingLoadingMessage("Copying Database for NoGUI Run");
                NoGuiDatabaseFileManager.CopyResult copyResult = NoGuiDatabaseFileManager.copyMainDatabaseForNoGui(
                        currentDb.toPath(),
                        noGuiDb.toPath(),
                        NOGUI_DATABASE_COPY_RETRY_WINDOW_MS,
                        NOGUI_DATABASE_COPY_RETRY_DELAY_MS,
                        Thread::sleep,
                        IPTVBoss::writeMainLog);
                if (copyResult.status() == NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED) {
                    setDatabase(null);
                    databaseLoaded = false;
                    databaseFailure = false;
                    databaseLoadStatus = DatabaseLoadStatus.SOURCE_COPY_LOCKED;
                    displayingLoadingMessage("Main database is locked; NoGUI database copy could not complete.");
                    if (copyResult.failure() != null && mainLogger != null) {
                        mainLogger.write(copyResult.failure(), LogLevel.INFO);
                    }
                    return;
                }
                displayingLoadingMessage("Loading NoGUI Database");
                // dbPath must end in ".mv.db". For example, "/data/IPTVBoss.mv.db" becomes
                // "/data/IPTVBoss".
                setDatabase(Database.openWithRecovery(
                        dbPath.substring(0, dbPath.length() - 6),
                        "load NoGUI database",
                        true));
            } else {
                displayingLoadingMessage("Loading IPTVBoss Database");
                setDatabase(Database.openWithRecovery(
                        dbPath.substring(0, dbPath.length() - 6),
                        "load GUI database",
                        true));
            }

            // Settings are only read from an existing, non-setup database. A new file or a setup
            // run counts as loaded with no settings check.
            if (!isSetup && dbExists) {
                displayingLoadingMessage("Checking Database");
                try {
                    config = new Config(database);
                    config.loadSettings();
                    databaseLoaded = true;
                    databaseFailure = false;
                    databaseLoadStatus = serverDatabaseFallback ? DatabaseLoadStatus.SERVER_DATABASE_FALLBACK : DatabaseLoadStatus.LOADED;
                    LoggerManager.setLogLevel(config.getLogLevel());
                }catch (NullPointerException | MVStoreException | JdbcSQLSyntaxErrorException e) {
                    displayingLoadingMessage("Database Failed to Load in first try??");
                    databaseLoaded = false;
                    databaseFailure = true;
                    // If the reused server database cannot be read, the status stays
                    // SOURCE_COPY_LOCKED rather than corrupt, because a fresh copy was never made.
                    databaseLoadStatus = serverDatabaseFallback ? DatabaseLoadStatus.SOURCE_COPY_LOCKED : DatabaseLoadStatus.CORRUPT_OR_OPEN_FAILED;
                }
            } else {
                databaseLoaded = true;
                databaseFailure = false;
                databaseLoadStatus = DatabaseLoadStatus.LOADED;
            }
        } catch (NullPointerException | IOException | MVStoreException e) {
            displayingLoadingMessage("Database Failed to Load in first catch??");
            databaseLoaded = false;
            databaseFailure = true;
            databaseLoadStatus = DatabaseLoadStatus.CORRUPT_OR_OPEN_FAILED;
            mainLogger.write(e, LogLevel.INFO);
        } catch (Exception e) {
            displayingLoadingMessage("Database Failed to Load in second catch??");
            databaseLoaded = false;
            databaseFailure = true;
            databaseLoadStatus = DatabaseLoadStatus.CORRUPT_OR_OPEN_FAILED;
            // A null message becomes empty so the contains checks below cannot throw.
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("File corrupted while reading record")) {
                mainLogger.write("Critical Database Error: Database is Corrupt", LogLevel.INFO);
            } else if (message.contains("Unsupported database file version") ||
                    message.contains("The write format 3 is larger than the supported format 2")) {
                mainLogger.write("Database Engine Updated: Restoring from Backup Script", LogLevel.INFO);
            } else {
                mainLogger.write(e, LogLevel.INFO);
            }
        }
    }

    /**
     * Returns true only when the stale server database opened. On any failure it clears the
     * database reference so callers never see a half-opened one.
     */
    private static boolean openExistingServerDatabase(File serverDb, IOException copyFailure) {
        if (copyFailure != null && mainLogger != null) {
            mainLogger.write(copyFailure, LogLevel.INFO);
        }
        if (!serverDb.exists()) {
            displayingLoadingMessage("Main database is locked and no existing XC Server database is available.");
            return false;
        }
        try {
            displayingLoadingMessage("Main database is locked; reusing existing XC Server database");
            setDatabase(Database.openWithRecovery(
                    dbPath.substring(0, dbPath.length() - 6),
                    "reuse existing server database while main database is locked",
                    true));
            if (mainLogger != null) {
                mainLogger.write("Main database copy was locked. Reusing the existing XC Server database until the owning process triggers a reload.", LogLevel.INFO);
            }
            return true;
        } catch (Exception e) {
            setDatabase(null);
            displayingLoadingMessage("Existing XC Server database could not be opened while the main database is locked.");
            if (mainLogger != null) {
                mainLogger.write(e, LogLevel.INFO);
            }
            return false;
        }
    }

    /**
     * Needs config to be loaded already, because scene size and timers come from it. The content
     * panes are built only when the database loaded.
     */
    private void showMainStage() {
        mainStage = new Stage();
        mainStage.getIcons().add(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("icon.png"))));
        mainStage.setTitle("IPTVBoss " + version);
        mainStage.setResizable(true);
        layout = new StackPane();
        bmb = new BossMenuBar();
        if(databaseLoaded){
            sourceManagerPane = new SourcesGUI(sourceManager, epgManager, mainStage);
            layoutEditorPane = new LayoutEditorGUI(mainStage);
            layoutManagerPane = new LayoutsGUI(mainStage);
            epgViewerGUI = new EpgViewerGUI(mainStage);
            logViewerGUI = new LogViewerGUI(mainStage);
        }
        VBox menuAndStack = new VBox(bmb.getMenuBar(), layout);
        layout.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(layout, Priority.ALWAYS);
        scene = new Scene(menuAndStack, config.getSceneWidth(), config.getSceneHeight());
        scene.getStylesheets().add(getStyleSheet());
        mainStage.setScene(scene);
        // The shutdown time is in minutes. The input filter below restarts the pause on every
        // input event, so the timer counts idle time only.
        javafx.util.Duration delay = javafx.util.Duration.minutes(getConfig().getShutdownTime());
        transition = new PauseTransition(delay);
        // Auto-shutdown after a period without user input
        transition.setOnFinished( evt -> {
            if (getConfig().isAutoShutdown()) {
                // Auto-shutdown is skipped while a progress task is running.
                if (!getProgressWaitHandler().inProgress()) {
                    closeWindowEvent(evt);
                }
            }
        });
        scene.addEventFilter (InputEvent.ANY, evt -> getTransition().playFromStart());
        mainStage.show();
        showUnpairedXcServerWarning();
        showPendingCloudRestoreWarning();
        if(config.isSaveSizeOnExit()){
            if(config.isMaximized()){
                mainStage.setMaximized(true);
            } else {
                mainStage.setWidth(config.getSceneWidth());
                mainStage.setHeight(config.getSceneHeight());
                mainStage.centerOnScreen();
                WindowBoundsUtil.clampToScreen(mainStage, null, WindowBoundsUtil.STAGE_POLICY);
            }
        } else {
            // Fixed default size when the saved size is not used.
            mainStage.setWidth(1060);
            mainStage.setHeight(645);
            mainStage.centerOnScreen();
            WindowBoundsUtil.clampToScreen(mainStage, null, WindowBoundsUtil.STAGE_POLICY);
        }
        bmb.updateBossMenu();
        bmb.getLayoutManagerPane();
        mainStage.setOnCloseRequest(t -> {
            Platform.exit();
            System.exit(0);
        });
        // Event filters run before handlers, so closeWindowEvent receives the close request before
        // the onCloseRequest handler exits the process.
        scene.getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, this::closeWindowEvent);
        if(databaseFailure){
            new CorruptedDatabase(databaseFailure);
        }
        if(!bossAuthorization.isProMember()){
            lockPro();
            showProAdd();
        }
        if(updateEpgsOnUpgrade){
            Runnable runnable = () -> {
                for (EpgSource source : getEpgManger().getEpgSources()) {
                    // Source id -300 and sources named "NO EPG" or "dummy" are never synced.
                    if (source.getSourceid() != -300 && !source.getDisplayName().equalsIgnoreCase("NO EPG") && !source.getDisplayName().equalsIgnoreCase("dummy")) {
                        source.sync();
                    }
                }
                getSourceGUIPane().update();
            };
            new ProgressWait(null, runnable, "Syncing EPGs", "Error Parsing EPG");
        }

        GuiStartupRemoteLockDecision startupDecision = evaluateGuiStartupRemoteLockDecision(startupRemoteLockReadResult);

        // The XC database sync provider skips remote lock handling entirely, even though the
        // decision was already evaluated above.
        if (config.isXcDatabaseSyncProvider()) {
            continueXcCloudGuiStartup(startupXcCloudResult);
            return;
        }

        if (startupDecision == GuiStartupRemoteLockDecision.REMOTE_LOCK_MALFORMED) {
            offerMalformedCloudLockRepair(startupRemoteLockReadResult.failureMessage());
            return;
        }

        if (startupDecision == GuiStartupRemoteLockDecision.REMOTE_LOCK_ACTIVE) {
            LockRecord lockToReplace = askHowToProceed();
            if (lockToReplace != null) {
                // A one-element array lets the background task pass its result to the completion
                // callback.
                SharedCloudTakeoverResult[] takeoverResult = new SharedCloudTakeoverResult[1];
                new ProgressWait(null, () -> {
                    takeoverResult[0] = takeOverSharedCloudLock(lockToReplace);
                    // The lock file is created and the sync runs only after a successful takeover.
                    // The deferred source sync is queued onto the FX thread.
                    if (takeoverResult[0].success()) {
                        createLockFile();
                        checkSyncStatus(false, true);
                        Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
                    }
                }, "Resetting Sync Lock", "Error Resetting Sync Lock", () -> {
                    SharedCloudTakeoverResult result = takeoverResult[0];
                    // A missing result counts as failure. A malformed lock offers repair and keeps
                    // the app open. Any other failure shows the message and exits.
                    if (result == null || !result.success()) {
                        if (result != null && result.malformed()) {
                            offerMalformedCloudLockRepair(result.message());
                            return;
                        }
                        showSharedCloudTakeoverFailure(result == null
                                ? "The shared cloud lock takeover did not return a result."
                                : result.message());
                        System.exit(0);
                    }
                });
            } else {
                // The user declined to replace the active lock, so the app exits.
                System.exit(0);
            }
        } else {
            createLockFile();
            // When the lock state could not be read (auth, configuration or IO) or was not absent,
            // startup continues but queues a warning.
            if (startupDecision != GuiStartupRemoteLockDecision.REMOTE_LOCK_ABSENT) {
                queueCloudRestoreWarning(buildStartupCloudSyncWarning(startupRemoteLockReadResult));
            }
            Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
        }
    }

}
