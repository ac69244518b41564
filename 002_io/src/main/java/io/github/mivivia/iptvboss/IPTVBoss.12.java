package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.database.ProgrammesDatabase;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgParser;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.LayoutsGUI;
import io.github.mivivia.iptvboss.panels.LogViewerGUI;
import io.github.mivivia.iptvboss.panels.SourcesGUI;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.ErrorHandler;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.xc.XCParser;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.SplashScreen;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Main application class for IPTVBoss. Holds the shared runtime state and gives
 * central access to the managers, writers, databases and GUI panes, in both GUI
 * and non-GUI mode.
 */
public class IPTVBoss extends Application {
    // --- Manager instances ---
    private static final ReentrantReadWriteLock m3uOutputRuntimeLock = new ReentrantReadWriteLock(true);
    private static SourceManager sourceManager;
    private static LayoutManager layoutManager;
    // --- GUI panes ---
    private static LayoutsGUI layoutManagerPane;
    private static LayoutEditorGUI layoutEditorPane;
    private static EpgViewerGUI epgViewerGUI;
    private static LogViewerGUI logViewerGUI;
    private static StackPane layout;
    private static SourcesGUI sourceManagerPane;
    // --- Core components ---
    private static volatile Database database;
    private static XCParser xcParser;
    private static M3UWriter m3uWriter;
    private static EpgWriter epgWriter;

    // --- GUI state ---
    private static boolean usingGUI;
    private static SplashScreen splash;
    private static Stage mainStage;
    private static volatile Config config;
    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
    private static BossMenuBar bmb;
    private static Logger mainLogger;
    private static ErrorHandler errorHandler;
    private static final String[] lastFileLocation = new String[]{""};
    private static long previousGUIOpen;
    private static DBBackupManager dbBackupManager;
    private static String uuid;
    private static String styleSheet;
    private static Theme theme;
    private static JavaXMailUtil javaXMailUtil;
    private static CloudProviderUtil cloudProviderUtil;
    private static XCCloudSyncCoordinator xcCloudSyncCoordinator;
    private static ProgrammesDatabase programmesDatabase;
    private static final Object programmesDatabaseLock = new Object();
    /**
     * Handle fields (activeUses, closeRequested) and removals are guarded by synchronizing on this
     * map, not by the map's own concurrency.
     */
    private static final Map<String, ViewerEPGDatabaseHandle> viewerEpgDatabases = new ConcurrentHashMap<>();
    private static volatile boolean viewerEpgDatabaseCacheEnabled = false;
    /**
     * Incremented only when setDatabase installs a different Database instance.
     */
    private static final AtomicLong runtimeGeneration = new AtomicLong(0);
    private static final ReentrantReadWriteLock databaseStabilityLock = new ReentrantReadWriteLock();
    private static final AtomicBoolean guiShutdownRequested = new AtomicBoolean(false);

    /**
     * Deferred GUI shutdown proceeds from PENDING only once no shutdown-blocking progress
     * operation remains.
     */
    private enum GuiShutdownState {IDLE, PENDING, RUNNING, FAILED, COMPLETED}

    private static final AtomicReference<GuiShutdownState> guiShutdownState =
            new AtomicReference<>(GuiShutdownState.IDLE);
    private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);
    private static final AtomicBoolean xcCloudPublicationInProgress = new AtomicBoolean(false);
    private static volatile GuiSourceSyncRunner.StartupQueue guiStartupSourceSyncQueue;
    /**
     * Per-thread override for getDatabase. When set, it takes precedence over the shared database
     * field on that thread only.
     */
    private static final ThreadLocal<Database> syncExecutionDatabase = new ThreadLocal<>();

    private static final class NoGuiRuntimeContext {
        private SourceManager sourceManager;
        private LayoutManager layoutManager;
        private EpgManager epgManager;
        private EpgParser epgParser;
        private M3UWriter m3uWriter;
        private EpgWriter epgWriter;
    }

    /**
     * Reference-counted viewer EPG database. A close request made while activeUses is above zero
     * is deferred until the last release.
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

    /**
     * Holds a read lock on the M3U output runtime from creation until close, so the managers it
     * exposes are not swapped out while output is being written. When loadedFromDatabase is true,
     * the static managers were replaced for this scope and are put back on close.
     */
    public static final class M3uOutputRuntimeScope implements AutoCloseable {
        private final SourceManager previousSourceManager;
        private final LayoutManager previousLayoutManager;
        private final SourceManager loadedSourceManager;
        private final LayoutManager loadedLayoutManager;
        private final boolean loadedFromDatabase;
        private boolean closed;

        private M3uOutputRuntimeScope(SourceManager previousSourceManager,
                                      LayoutManager previousLayoutManager,
                                      SourceManager loadedSourceManager,
                                      LayoutManager loadedLayoutManager,
                                      boolean loadedFromDatabase) {
            this.previousSourceManager = previousSourceManager;
            this.previousLayoutManager = previousLayoutManager;
            this.loadedSourceManager = loadedSourceManager;
            this.loadedLayoutManager = loadedLayoutManager;
            this.loadedFromDatabase = loadedFromDatabase;
        }

        public SourceManager getSourceManager() {
            return loadedSourceManager;
        }

        public LayoutManager getLayoutManager() {
            return loadedLayoutManager;
        }

        @Override
        public void close() {
            // close is idempotent. Only the first call releases the read lock, so a second call
            // cannot unlock a lock this thread no longer holds.
            if (closed) {
                return;
            }
            closed = true;
            // Release the read lock first, then restore the previous managers under the write lock
            m3uOutputRuntimeLock.readLock().unlock();
            // The scope used the managers that were already installed, so there is nothing to
            // restore.
            if (!loadedFromDatabase) {
                return;
            }
            // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, and taking
            // the write lock while still holding the read lock would block forever. That is why
            // the read lock is released first.
            m3uOutputRuntimeLock.writeLock().lock();
            try {
                // Restore only if the installed managers are still the ones this scope loaded. If
                // another scope has since installed its own, this one must not overwrite them.
                if (sourceManager == loadedSourceManager && layoutManager == loadedLayoutManager) {
                    sourceManager = previousSourceManager;
                    layoutManager = previousLayoutManager;
                    if (mainLogger != null) {
                        mainLogger.write("Released database-backed M3U output runtime", LogLevel.INFO);
                    }
                }
            } finally {
                m3uOutputRuntimeLock.writeLock().unlock();
            }
        }
    }

    @FunctionalInterface
    public interface StableDatabaseAction<T> {
        T run() throws Exception;
    }

    public static EpgParser getEpgParser() {
        return activeEpgParser();
    }

    public static EpgManager getEpgManger() {
        return activeEpgManager();
    }

    /**
     * A no-GUI runtime context's writer wins when it has one. Otherwise the shared static writer
     * is returned.
     */
    public static EpgWriter getEpgWriter() {
        NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime != null && runtime.epgWriter != null ? runtime.epgWriter : epgWriter;
    }

    public static M3UWriter getM3UWriter() {
        NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime != null && runtime.m3uWriter != null ? runtime.m3uWriter : m3uWriter;
    }

    public static boolean isUsingGUI() {
        return usingGUI;
    }

    public static boolean isGuiReady() {
        // True only after the menu bar and root layout exist, not merely when GUI mode is on.
        return usingGUI && bmb != null && layout != null;
    }

    public static void displayingLoadingMessage(String loadingMessage) {
        if (usingGUI && splash != null) {
            splash.setText(loadingMessage);
        } else {
            System.out.println(loadingMessage);
        }
        Logger activeLogger = getMainLogger();
        if (activeLogger != null) {
            activeLogger.write(loadingMessage, LogLevel.INFO);
        }
    }

    public static XCParser getXCParser() {
        return xcParser;
    }

    public static Window getStage() {
        return mainStage;
    }

    public static SourcesGUI getSourceGUIPane() {
        return sourceManagerPane;
    }

    public static ProgressWaitHandler getProgressWaitHandler() {
        // Listeners are set again on every call, so each caller gets a handler wired to this
        // class's callbacks.
        progressWaitHandler.setChangeListener(IPTVBoss::handleProgressOwnershipChange);
        progressWaitHandler.setLifecycleListener(IPTVBoss::logProgressOperationLifecycle);
        return progressWaitHandler;
    }

    private static void logProgressOperationLifecycle(ProgressWaitHandler.OperationSnapshot operation) {
        if (mainLogger == null || operation == null) {
            return;
        }
        mainLogger.write("Progress operation #" + operation.id()
                + " kind=" + operation.operationKind()
                + " state=" + operation.state()
                + " title=" + operation.title()
                + " worker=" + (operation.workerName() == null ? "unknown" : operation.workerName())
                + " ageMs=" + operation.ageMillis()
                + " guiBlocking=" + operation.guiBlocking()
                + " shutdownBlocking=" + operation.shutdownBlocking(), LogLevel.INFO);
    }

    private static void handleProgressOwnershipChange() {
        syncProgressMenuState();
        // The deferred shutdown is started only when a shutdown was requested, is still PENDING,
        // and the GUI is built.
        if (!guiShutdownRequested.get() || guiShutdownState.get() != GuiShutdownState.PENDING || !isGuiReady()) {
            return;
        }
        if (!progressWaitHandler.hasShutdownBlockingOperations()) {
            Runnable start = IPTVBoss::startDeferredGuiShutdown;
            try {
                // startDeferredGuiShutdown must run on the FX thread. Platform.runLater throws if
                // the JavaFX runtime is not running, which the catch absorbs.
                if (Platform.isFxApplicationThread()) {
                    start.run();
                } else {
                    Platform.runLater(start);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void syncProgressMenuState() {
        if (!usingGUI || bmb == null) {
            return;
        }
        Runnable sync = () -> {
            // While the lease-loss overlay is shown, the menu bar is left as the overlay set it.
            if (isXcCloudLeaseLossOverlayActive()) {
                return;
            }
            // The menu is enabled only when no GUI-blocking operation, XC cloud publication or
            // editing suspension is active. Any one of them disables it.
            if (!progressWaitHandler.hasGuiBlockingOperations()
                    && !xcCloudPublicationInProgress.get()
                    && !xcCloudEditingSuspended.get()) {
                bmb.enable();
            } else {
                bmb.disable();
            }
        };
        try {
            if (Platform.isFxApplicationThread()) {
                sync.run();
            } else {
                Platform.runLater(sync);
            }
        } catch (Throwable ignored) {
        }
    }

    public static Database getDatabase() {
        // Returns the thread's sync database when one is set. Otherwise it returns the shared
        // instance.
        Database executionDatabase = syncExecutionDatabase.get();
        return executionDatabase == null ? database : executionDatabase;
    }

    /**
     * The one-element array is returned itself, not copied, so callers share and update the last
     * location through index 0.
     */
    public static String[] getLastFileLocation() {
        return lastFileLocation;
    }

    public static void setDatabase(Database database) {
        databaseStabilityLock.writeLock().lock();
        try {
            // Generation, sports readiness and the startup sync queue are reset only when the
            // instance actually changes. The AED cache is invalidated on every call, even when the
            // same instance is set again.
            if (IPTVBoss.database != database) {
                runtimeGeneration.incrementAndGet();
                invalidateSportsDataReadiness();
                guiStartupSourceSyncQueue = null;
            }
            IPTVBoss.database = database;
            AedResolutionContext.invalidateCache();
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    public static LayoutEditorGUI getLayoutsEditorPane() {
        return layoutEditorPane;
    }

    public static LayoutsGUI getLayoutsGUIPane() {
        return layoutManagerPane;
    }

    public static long getPreviousGUIOpen() {
        return previousGUIOpen;
    }

    public static EpgViewerGUI getEpgViewerPane() {
        return epgViewerGUI;
    }

    public static LogViewerGUI getLogViewer() {
        return logViewerGUI;
    }

    public static DBBackupManager getDatabaseBackuper() {
        return dbBackupManager;
    }

    public static String getStyleSheet() {
        // The stylesheet is resolved lazily, and a null theme falls back to LIGHT.
        if (styleSheet == null) {
            setStyleSheet(theme == null ? Theme.LIGHT : theme);
        }
        return styleSheet;
    }

    public static Theme getTheme() {
        return theme;
    }

    /**
     * Resolves the active IPTVBoss window for JavaFX dialog ownership, falling
     * back to the main stage.
     */
    public static Window getDialogOwner() {
        if (bmb != null) {
            Window owner = bmb.getDialogOwner();
            if (owner != null) {
                return owner;
            }
        }
        return mainStage;
    }

    /**
     * Anchors a JavaFX dialog to the active IPTVBoss window.
     */
    public static void initDialogOwner(Dialog<?> dialog) {
        initDialogOwner(dialog, null);
    }

    /**
     * Anchors a dialog to the supplied IPTVBoss window, or to the active
     * application window when no child-specific owner is available.
     */
    public static void initDialogOwner(Dialog<?> dialog, Window preferredOwner) {
        // A dialog that already has an owner is left alone. A window without a scene is not used
        // as owner.
        if (dialog == null || dialog.getOwner() != null) {
            return;
        }
        Window owner = preferredOwner != null ? preferredOwner : getDialogOwner();
        if (owner == null || owner.getScene() == null) {
            return;
        }
        dialog.initOwner(owner);
    }

    /**
     * Anchors a secondary stage, such as a progress overlay, to the active
     * IPTVBoss window.
     */
    public static void initStageOwner(Stage stage) {
        initStageOwner(stage, null);
    }

    /**
     * Anchors a secondary stage to the supplied owner when possible, or to the
     * active IPTVBoss window when no child-specific owner is available.
     */
    public static void initStageOwner(Stage stage, Window preferredOwner) {
        if (stage == null || stage.getOwner() != null) {
            return;
        }
        Window owner = preferredOwner != null ? preferredOwner : getDialogOwner();
        // A stage cannot own itself, so that case is skipped along with ownerless or sceneless
        // windows.
        if (owner == null || owner == stage || owner.getScene() == null) {
            return;
        }
        stage.initOwner(owner);
    }

    /**
     * Updates the current theme and applies the corresponding stylesheet.
     *
     * @param newTheme the new theme to apply
     */
    public static void updateTheme(Theme newTheme) {
        theme = newTheme;
        // A null theme is stored as LIGHT, so getTheme never returns null after this call.
        if (theme == null) {
            theme = Theme.LIGHT;
        }
        setStyleSheet(theme);
        // Restyling touches live scenes, so it runs on the FX thread for every open window.
        Platform.runLater(() -> {
            for (Window window : Window.getWindows()) {
                Scene scene = window.getScene();
                if (scene == null) {
                    continue;
                }
                scene.getStylesheets().clear();
                scene.getStylesheets().add(styleSheet);
                Parent root = scene.getRoot();
                // A DialogPane root gets the stylesheet on the pane as well as on the scene.
                if (root instanceof DialogPane) {
                    DialogPane dialogPane = (DialogPane) root;
                    dialogPane.getStylesheets().clear();
                    dialogPane.getStylesheets().add(styleSheet);
                }
                Utils.updateIconTheme(scene.getRoot(), theme);
            }
            if (bmb != null) {
                bmb.updateTheme();
            }
        });
    }

    /**
     * Sets the stylesheet path based on the selected theme.
     *
     * @param theme the {@link Theme} to apply
     */
    public static void setStyleSheet(Theme theme) {
        // The resource name is built from the theme's string form. For example, a theme whose
        // toString is LIGHT gives lightmode.css, resolved relative to this class's package. A
        // missing file throws NullPointerException.
        String modeString = theme.toString().toLowerCase() + "mode.css";

        // Get resource with null check
        styleSheet = Objects.requireNonNull(IPTVBoss.class.getResource(modeString)).toExternalForm();
    }

    public static String getDatabaseId() {
        return uuid;
    }

    public static EPGDatabase openEPGDatabase(String dbName) {
        return createEPGDatabase(dbName);
    }

    public static boolean isViewerEpgDatabaseCacheEnabled() {
        return viewerEpgDatabaseCacheEnabled;
    }

    public static void enableViewerEpgDatabaseCache() {
        viewerEpgDatabaseCacheEnabled = true;
    }

    public static void disableViewerEpgDatabaseCache() {
        viewerEpgDatabaseCacheEnabled = false;
        requestCloseViewerEpgDatabases();
    }

    public static void closeViewerEpgDatabasesBlocking() {
        closeViewerEpgDatabasesBlocking("viewer EPG database cache close");
    }

    public static void closeViewerEpgDatabasesBlocking(String reason) {
        viewerEpgDatabaseCacheEnabled = false;
        requestCloseViewerEpgDatabases(reason);
        // Waits at most 15000 ms (15 s). If handles are still in use after that, it returns with
        // them still open.
        awaitViewerEpgDatabasesClosed(15000L);
    }

    public static EPGDatabase acquireViewerEpgDatabase(String dbName) {
        // Returns null when the cache is disabled or the open fails. Every non-null result must be
        // matched by one releaseViewerEpgDatabase call with the same name.
        if (!viewerEpgDatabaseCacheEnabled) {
            return null;
        }
        synchronized (viewerEpgDatabases) {
            ViewerEPGDatabaseHandle handle = viewerEpgDatabases.get(dbName);
            if (handle == null) {
                EPGDatabase database = createEPGDatabase(dbName);
                if (database == null) {
                    return null;
                }
                handle = new ViewerEPGDatabaseHandle(database);
                viewerEpgDatabases.put(dbName, handle);
            }
            handle.activeUses++;
            return handle.database;
        }
    }

    public static void releaseViewerEpgDatabase(String dbName) {
        synchronized (viewerEpgDatabases) {
            ViewerEPGDatabaseHandle handle = viewerEpgDatabases.get(dbName);
            if (handle == null) {
                return;
            }
            // The count never drops below zero, so an unmatched release is harmless.
            if (handle.activeUses > 0) {
                handle.activeUses--;
            }
            // The deferred close happens on the last release after a close request.
            if (handle.activeUses <= 0 && handle.closeRequested) {
                handle.closeForFileOperation("viewer EPG database release");
                viewerEpgDatabases.remove(dbName);
            }
            // Wakes awaitViewerEpgDatabasesClosed so it can recheck whether the map is empty.
            viewerEpgDatabases.notifyAll();
        }
    }

    public static void requestCloseViewerEpgDatabases() {
        requestCloseViewerEpgDatabases("viewer EPG database close request");
    }

    public static void requestCloseViewerEpgDatabases(String reason) {
        synchronized (viewerEpgDatabases) {
            // The loop iterates over a copy because entries are removed during the loop. Handles
            // still in use are only flagged, and their release performs the close.
            for (Map.Entry<String, ViewerEPGDatabaseHandle> entry : new ArrayList<>(viewerEpgDatabases.entrySet())) {
                ViewerEPGDatabaseHandle handle = entry.getValue();
                handle.closeRequested = true;
                if (handle.activeUses <= 0) {
                    handle.closeForFileOperation(reason);
                    viewerEpgDatabases.remove(entry.getKey());
                }
            }
            viewerEpgDatabases.notifyAll();
        }
    }

    private static void awaitViewerEpgDatabasesClosed(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (viewerEpgDatabases) {
            while (!viewerEpgDatabases.isEmpty()) {
                // Each wait is bounded by the remaining time to the deadline, so repeated notifies
                // never extend the total beyond timeoutMs.
                long waitTime = deadline - System.currentTimeMillis();
                if (waitTime <= 0) {
                    break;
                }
                try {
                    viewerEpgDatabases.wait(waitTime);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and waiting stops early.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private static EPGDatabase createEPGDatabase(String dbName) {
        // Plain opens do not attempt stale-lock recovery.
        return createEPGDatabase(dbName, false, "EPG database open");
    }

    private static EPGDatabase createEPGDatabase(String dbName, boolean allowStaleLockRecovery, String reason) {
        try {
            return EPGDatabase.openWithRecovery(dbName, reason, allowStaleLockRecovery);
        } catch (ClassNotFoundException | SQLException e) {
            // On failure the error is shown through errorHandler and null is returned, so callers
            // must handle a null database.
            errorHandler.handleError(new TextFormatter().setVariable("datebase", dbName).format("errors.sqlErrorName"), new TextFormatter().setVariable("datebase", dbName).format("errors.sqlErrorMessage"), e);
            return null;
        }
    }

    public static CloudProviderUtil getCloudProviderUtil() {
        return cloudProviderUtil;
    }

    /**
     * Gets the XCCloudSyncCoordinator instance, creating it on first use.
     *
     * @return the XCCloudSyncCoordinator instance
     */
    public static XCCloudSyncCoordinator getXcCloudSyncCoordinator() {
        // Created on first use.
        if (xcCloudSyncCoordinator == null) {
            xcCloudSyncCoordinator = new XCCloudSyncCoordinator();
        }
        return xcCloudSyncCoordinator;
    }

    public static void setCloudProviderUtil(CloudProviderUtil cloudProviderUtil) {
        IPTVBoss.cloudProviderUtil = cloudProviderUtil;
    }

    public static void clearGeneratedCloudLinks() {
        if (layoutManager != null) {
            for (Layout layout : layoutManager.getLayouts()) {
                layout.clearCloudLinks();
                // Each layout and user is written back right away through the shared database
                // field, not the per-thread override.
                database.updateLayout(layout);
            }
        }
        if (sourceManager != null) {
            for (User user : database.getUsers()) {
                user.clearGeneratedLinks();
                database.updateUser(user);
            }
        }
        if (config != null) {
            config.clearCloudLinks();
        }
    }

    public static JavaXMailUtil getJavaXMailUtil() {
        return javaXMailUtil;
    }

    public static void setJavaMailXUtil(JavaXMailUtil newJavaXMailUtil) {
        javaXMailUtil = newJavaXMailUtil;
    }

    /**
     * Gives access to the programmes database.
     * If ProgrammesDatabase is not yet initialized, it will be created in this method.
     *
     * @return The ProgrammesDatabase instance.
     */
    public static ProgrammesDatabase getProgrammesDatabase() {
        // A failed open is logged and leaves the field null. The caller then receives null, and
        // the next call tries to open it again.
        synchronized (programmesDatabaseLock) {
            if (programmesDatabase == null) {
                try {
                    programmesDatabase = ProgrammesDatabase.openWithRecovery(
                            getMainFolder() + "db/programmes", "programmes database open", true);
                    programmesDatabase.createEpgProgrammingTable();
                } catch (ClassNotFoundException | SQLException e) {
                    getMainLogger().write(e, LogLevel.INFO);
                }
            }
            return programmesDatabase;
        }
    }

    /**
     * Runs EPG programme queries while holding the same database access lock as
     * programme writers.
     *
     * @param query callback that reads from the programmes database
     * @param <T> callback result type
     * @return callback result
     */
    public static <T> T withProgrammesDatabase(Function<ProgrammesDatabase, T> query) {
        // The monitor is reentrant, so the nested lock taken by getProgrammesDatabase does not
        // block. The query may receive null if the open failed.
        synchronized (programmesDatabaseLock) {
            return query.apply(getProgrammesDatabase());
        }
    }

    /**
     * Updates the programmes database while holding the programmes database lock.
     */
    public static void updateProgrammesDatabase() {
        synchronized (programmesDatabaseLock) {
            updateProgrammesDatabaseLocked();
        }
    }

}
