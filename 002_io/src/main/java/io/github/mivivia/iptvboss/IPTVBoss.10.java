package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.DatabasePoolDiagnostics;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.database.ProgrammesDatabase;
import io.github.mivivia.iptvboss.database.SettingsDatabase;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgParser;
import io.github.mivivia.iptvboss.events.IPTVBossEventHandler;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.LayoutsGUI;
import io.github.mivivia.iptvboss.panels.LogViewerGUI;
import io.github.mivivia.iptvboss.panels.SourcesGUI;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.SplashScreen;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.VLCJFX.VLCJUtilFX;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthAPI;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.bossauth.ValidationResponse;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class IPTVBoss extends Application {

    private static volatile String syncToken;
    /**
     * Fair lock, held for writing while the runtime is reset and rebuilt.
     */
    private static final ReentrantReadWriteLock m3uOutputRuntimeLock = new ReentrantReadWriteLock(true);
    private static boolean syncLock;

    private static SourceManager sourceManager;

    private static LayoutManager layoutManager;

    private static volatile EpgManager epgManager;

    private static final ThreadLocal<EpgManager> preloadingEpgManager = new ThreadLocal<>();

    private static LayoutsGUI layoutManagerPane;

    private static LayoutEditorGUI layoutEditorPane;

    private static EpgViewerGUI epgViewerGUI;

    private static LogViewerGUI logViewerGUI;

    private static StackPane layout;

    private static SourcesGUI sourceManagerPane;

    private static volatile Database database;

    private static EpgParser epgParser;

    private static boolean usingGUI;

    private static SplashScreen splash;

    private static Stage mainStage;

    private static boolean loaded = false;

    private static IPTVBossEventHandler eventHandler;

    private static volatile Config config;

    private static BossMenuBar bmb;

    private static VLCJUtilFX vlcOpen;

    private static Scene scene;

    private static Logger mainLogger;

    private static PauseTransition transition;

    private static boolean databaseLoaded;

    private static boolean databaseFailure;

    private static long previousGUIOpen;

    private static String uuid;

    private static String styleSheet;

    private static Theme theme;

    private static BossAuthorization bossAuthorization;

    private static JavaXMailUtil javaXMailUtil;

    private static CloudProviderUtil cloudProviderUtil;

    private static ProgrammesDatabase programmesDatabase;

    private static volatile boolean viewerEpgDatabaseCacheEnabled = false;

    private static String dbFolder;

    private static XCServer xcServer;

    private static boolean isServer = false;

    private static long lastDatabaseUpdate;

    private static ArrayList<String> files;

    private static BossAuthAPI bossAuthAPI;

    private static String dbPath;

    private static boolean continueNoGUI = true;

    private static String[] noGuiArgs;

    private static boolean isPostponingNoGUI = false;

    private static boolean shuttingDown = false;

    private static volatile String shutdownTrigger = "unspecified";

    /**
     * Incremented on every resetRuntimeState.
     */
    private static final AtomicLong runtimeGeneration = new AtomicLong();

    private static final ReentrantReadWriteLock databaseStabilityLock = new ReentrantReadWriteLock();

    private static final AtomicBoolean guiShutdownRequested = new AtomicBoolean();

    private static boolean xcCloudPendingReconciliationOverlay;

    private static Runnable pendingXcGuiRebuild;

    private static volatile GuiSourceSyncRunner.StartupQueue guiStartupSourceSyncQueue;

    /**
     * 1000 ms between database copy retries.
     */
    private static final long XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1);

    enum DatabaseLoadStatus {
        NOT_ATTEMPTED,
        LOADED,
        CORRUPT_OR_OPEN_FAILED,
        SOURCE_COPY_LOCKED,
        SERVER_DATABASE_FALLBACK
    }

    private static DatabaseLoadStatus databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;

    private static void reloadSettingsAndDatabaseWithUserHandoff(boolean force, int deferredRetryAttempt,
            boolean restoreCutover) {
        // A pending copy with unpublished user changes is reconciled through an archive restore instead
        File pendingUserCopy = restoreCutover ? null : getPendingXcDatabaseCopy();
        // The copy is deleted only after the restore returns. If the restore throws, the archive
        // is still closed and the pending copy stays on disk.
        if (pendingUserCopy != null && pendingUserCopy.isFile() && xcServer != null
                && xcServer.hasUnpublishedUserChanges()) {
            try (DBBackupManager.DetachedArchive incoming = getDatabaseBackuper().archiveDatabaseCopy(pendingUserCopy)) {
                restoreDatabaseArchiveForReservedOperation(
                        incoming.archive(),
                        "NoGUI user reconciliation",
                        false,
                        force);
                Utils.deleteFile(pendingUserCopy);
            }
            return;
        }
        if (isInternalServerSync()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.RESTORING, "",
                    "Restoring and reloading a newer database");
        }
        // A restore cutover has already installed its database, so any pending copy is ignored and
        // the existing file is simply reopened.
        File copyDB = restoreCutover ? null : getPendingXcDatabaseCopy();
        if (copyDB != null && copyDB.exists()) {
            File db = new File(dbFolder + "IPTVBoss.mv.db");

            try {
                NoGuiDatabaseFileManager.CopyResult mainDatabaseCopyResult = NoGuiDatabaseFileManager.copyDatabase(
                        copyDB.toPath(), db.toPath(), 0, XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS,
                        "XC Server main database propagation", Thread::sleep, IPTVBoss::writeMainLog);
                // On a lock the serving database is left untouched. A retry with the next attempt
                // number is scheduled, but only in headless XC mode (see
                // scheduleDeferredXcDatabaseReloadRetry).
                if (mainDatabaseCopyResult.status() == NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED) {
                    displayingLoadingMessage("Main database is locked; keeping the current XC Server database and deferring reload.");
                    if (mainLogger != null) {
                        mainLogger.write("XC Server reload deferred because the main database is locked. Scheduling automatic retry " + (deferredRetryAttempt + 1) + '.', LogLevel.INFO);
                    }
                    scheduleDeferredXcDatabaseReloadRetry(deferredRetryAttempt + 1);
                    return;
                }
                // Any status other than COPIED or SOURCE_COPY_LOCKED means the copy vanished. The
                // method returns without a reload or a retry.
                if (mainDatabaseCopyResult.status() != NoGuiDatabaseFileManager.CopyStatus.COPIED) {
                    displayingLoadingMessage("Refreshed database copy is no longer available; keeping the current XC Server database.");
                    if (mainLogger != null) {
                        mainLogger.write("XC Server reload deferred because the refreshed database copy disappeared before propagation.", LogLevel.INFO);
                    }
                    return;
                }
            } catch (IOException e) {
                displayingLoadingMessage("Could not propagate the refreshed database; keeping the current XC Server database.");
                if (mainLogger != null) {
                    mainLogger.write(e, LogLevel.INFO);
                }
                return;
            }
        }

        runDatabaseTransition("reload settings and database", () -> replaceServingDatabaseAndReload(copyDB, restoreCutover));
    }

    private static void replaceServingDatabaseAndReload(File copyDB, boolean restoreCutover) {
        boolean databaseReplaced = false;
        try {
            displayingLoadingMessage("Reloading Database");
            // Both databases are closed before the file is overwritten, the programmes database
            // first. Neither stays open on the file being replaced.
            closeProgrammesDatabaseForFileOperation("reload settings and database");
            closeMainDatabaseForFileOperation("reload settings and database");
            if (copyDB != null) {
                File db = new File(dbPath);
                if (copyDB.exists()) {
                    // The copy's modification time is recorded before it is installed. The copy is
                    // then deleted whether or not it existed, so the next reload does not apply it
                    // again.
                    lastDatabaseUpdate = copyDB.lastModified();
                    Files.copy(copyDB.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                copyDB.delete();
            }
            try (DatabasePoolDiagnostics.Phase phase = DatabasePoolDiagnostics.phase("main-reopen")) {
                // Dropping the last 6 characters strips ".mv.db", e.g. "/data/IPTVBoss.mv.db"
                // becomes "/data/IPTVBoss".
                setDatabase(Database.openWithRecovery(dbPath.substring(0, dbPath.length() - 6),
                        "reload settings and database", true));
                databaseReplaced = true;
                phase.succeeded();
            }
        } catch (SQLException e) {
            mainLogger.write(e, LogLevel.INFO);
            databaseLoaded = false;
            // Outside a restore a failed reopen is only logged and the reload carries on with
            // database null. A restore cutover instead rethrows, so its caller sees that the
            // restored file was not installed.
            if (restoreCutover) {
                throw new IllegalStateException("Failed to reopen the restored XC database.", e);
            }
        } catch (IOException e) {
            mainLogger.write(e, LogLevel.INFO);
            databaseLoaded = false;
            if (restoreCutover) {
                throw new IllegalStateException("Failed to install the restored XC database.", e);
            }
        }
        // This is a one-time migration of the separate settings database into the main one. The
        // file is deleted afterwards, so it is skipped on later reloads. The NullPointerException
        // catch also covers database being null after a failed reopen.
        try {
            File file = new File(getMainFolder() + "db/settings.mv.db");
            if (file.exists()) {
                SettingsDatabase settingsDatabase = SettingsDatabase.openWithRecovery(
                        getMainFolder() + "db/settings", "settings migration", true);
                settingsDatabase.createSettingsTable();
                database.createSettingsTable();
                for (String variable : settingsDatabase.getVariables().keySet()) {
                    database.addNewSettingsVariable(variable, settingsDatabase.getVariable(variable));
                }
                settingsDatabase.closeForFileOperation("settings migration");
                Utils.deleteFile(file);
            }
        } catch (ClassNotFoundException | NullPointerException | SQLException e) {
            mainLogger.write(e, LogLevel.INFO);
        }
        // Order matters here. isIPTVBossProMember must run before rebuildConfigDependentServices,
        // which reads bossAuthorization.isProMember(). This block is skipped entirely when the
        // reopen above failed and left database null.
        try {
            if (database != null) {
                loadConfig();
                ensureDatabaseSchema();
                database.createDatabaseIdentifier();
                uuid = database.loadIdentifier();
                database.dropProgrammesTable();

                isIPTVBossProMember();
                rebuildConfigDependentServices();

                refreshCloudSyncState();
                refreshSettingsAndXC();
                if (isHeadlessXCServerMode()) {
                    // A restore cutover passes false, so after a restore the preserved
                    // exact-response cache is never reused and responses are always prewarmed from
                    // the restored database.
                    rebuildHeadlessXCRuntime(!restoreCutover);
                } else {
                    rebuildLoadedRuntime();
                    displayingLoadingMessage("Reload Complete");
                }
            }
        } finally {
            // This runs in the finally, so the XC server hears about a successful reopen even if a
            // later reload step throws. It is never told when the reopen itself failed.
            if (xcServer != null && databaseReplaced) {
                xcServer.onDatabaseReplaced();
            }
        }
    }

    // dbPath ends in ".mv.db"; the pending copy sits beside it with a "_COPY" suffix
    private static File getPendingXcDatabaseCopy() {
        if (isServer && dbPath != null && dbPath.length() > 6) {
            // Example: "/data/IPTVBoss.mv.db" gives "/data/IPTVBoss_COPY.mv.db". Paths of 6
            // characters or fewer give null.
            return new File(dbPath.substring(0, dbPath.length() - 6) + "_COPY.mv.db");
        }
        return null;
    }

    private static void scheduleDeferredXcDatabaseReloadRetry(int nextAttempt) {
        // A retry is scheduled only in headless XC mode with a running server and a pending-copy
        // path.
        if (isHeadlessXCServerMode() && xcServer != null && getPendingXcDatabaseCopy() != null) {
            xcServer.scheduleDeferredDatabaseReload(nextAttempt);
        }
    }

    private static boolean isHeadlessXCServerMode() {
        return isServer && !usingGUI;
    }

    private static void rebuildHeadlessXCRuntime(boolean allowPreservedCache) {
        m3uOutputRuntimeLock.writeLock().lock();
        try {
            if (mainLogger != null) {
                mainLogger.write("Rebuilding headless XC runtime without full layout/source preload", LogLevel.INFO);
            }
            resetRuntimeState(true, false);
            preloadHeadlessXCRuntime(new EpgManager());
            // The database, EpgManager and generation are captured after the preload and before
            // the refresh starts. The completion may run after the write lock is released, so the
            // readiness check gets the values this reload built, not whatever is current by then.
            Database expectedDatabase = getDatabase();
            EpgManager expectedEpgManager = epgManager;
            long expectedGeneration = getRuntimeGeneration();
            CompletableFuture<EpgManager.SportsRefreshResult> refresh = refreshBossSportsDataIfEligible();
            refresh.whenComplete((result, throwable) -> {
                if (isSportsRefreshReadyForRuntime(expectedDatabase, expectedEpgManager, expectedGeneration, result, throwable)) {
                    completeHeadlessReloadWithPreservedOrRebuiltCache(allowPreservedCache);
                } else if (mainLogger != null) {
                    mainLogger.write("Deferring headless XC reload cache publication until Boss Sports data is ready.", LogLevel.INFO);
                }
            });
        } finally {
            m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    private static void completeHeadlessReloadWithPreservedOrRebuiltCache(boolean allowPreservedCache) {
        XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        if (allowPreservedCache && cacheManager.ensureServingCachesReadyForReload()) {
            displayingLoadingMessage("Reload Complete - Serving Preserved XC Cache");
            if (mainLogger != null) {
                mainLogger.write("Headless XC reload complete. Serving the preserved exact-response generation while prewarming a fresh generation in the background.", LogLevel.INFO);
            }
            cacheManager.scheduleExactResponsePrewarm("reload");
            return;
        }
        if (mainLogger != null) {
            mainLogger.write("No preserved exact-response generation was available after reload. Serving directly from the database while prewarming responses in the background.", LogLevel.INFO);
        }
        displayingLoadingMessage("Reload Complete - Direct XC Database Serving");
        cacheManager.scheduleExactResponsePrewarm("reload-missing");
    }

    private static void preloadHeadlessXCRuntime() {
        preloadHeadlessXCRuntime(epgManager);
    }

    private static void preloadHeadlessXCRuntime(EpgManager candidate) {
        if (!isHeadlessXCServerMode() || database == null || candidate == null) {
            return;
        }
        displayingLoadingMessage("Loading XC EPG Metadata");
        if (mainLogger != null) {
            mainLogger.write("Preloading headless XC EPG and sports metadata", LogLevel.INFO);
        }
        // The shared EpgManager stays null while the candidate loads. Only the preloading thread
        // sees the candidate, through the ThreadLocal. It is published only if every step
        // succeeds; on failure epgManager stays null and the ThreadLocal is cleared in the
        // finally.
        epgManager = null;
        preloadingEpgManager.set(candidate);
        long started = System.nanoTime();
        boolean succeeded = false;
        logRuntimePools("epg-preload", "started", started);
        try {
            DatabasePoolDiagnostics.during("epg-preload", () -> {
                database.repairBasicDummyDefinitions();
                database.loadEpgSourcesStrict();
                database.prepareAedOutputIds();
                database.readStrict(() -> {
                    // Dummy EPG channels are skipped when disabled in the config.
                    if (!getConfig().isDisableDummyEpg()) {
                        candidate.addDummySource();
                        candidate.getDummyChannels();
                    }
                    return null;
                });
            });
            epgManager = candidate;
            succeeded = true;
        } finally {
            preloadingEpgManager.remove();
            logRuntimePools("epg-preload", succeeded ? "succeeded" : "failed", started);
        }
    }

    /**
     * Each field is read once into a local, so the null check and the log call use the same
     * instance.
     */
    private static void logRuntimePools(String operation, String outcome, long started) {
        Database main = database;
        if (main != null) {
            main.logPoolSnapshot(operation, outcome, started);
        }
        ProgrammesDatabase programmes = programmesDatabase;
        if (programmes != null) {
            programmes.logPoolSnapshot(operation, outcome, started);
        }
    }

    /**
     * The runtime is rebuilt under the write lock. The GUI rebuild is queued on the FX thread only
     * after the lock is released.
     */
    private static void rebuildLoadedRuntime() {
        m3uOutputRuntimeLock.writeLock().lock();
        try {
            resetRuntimeState(true, false);
            epgManager = new EpgManager();
            load();
            refreshBossSportsDataIfEligible();
        } finally {
            m3uOutputRuntimeLock.writeLock().unlock();
        }

        if (usingGUI && bmb != null) {
            epgViewerGUI = new EpgViewerGUI(mainStage);
            Runnable rebuildGui = () -> {
                // The rebuild may run long after it was queued, so the shutdown flag is checked
                // again.
                if (guiShutdownRequested.get()) {
                    return;
                }
                isIPTVBossProMember();
                setStyleSheet(Theme.valueOf(getConfig().getTheme()));
                updateTheme(Theme.valueOf(getConfig().getTheme()));
                bmb.updateSettings();
                // Panes are requested so that the panel the user was on comes last. The layout
                // manager is last by default.
                if (getBossMenuBar().isOnLayoutEditorPanel()) {
                    getBossMenuBar().getSourceManagerPane();
                    getBossMenuBar().getLayoutEditorPane(null);
                } else if (getBossMenuBar().isOnSourceManagerPanel()) {
                    getBossMenuBar().getLayoutManagerPane();
                    getBossMenuBar().getSourceManagerPane();
                } else {
                    getBossMenuBar().getSourceManagerPane();
                    getBossMenuBar().getLayoutManagerPane();
                }
                for (Layout layout : getLayoutManager().getLayouts()) {
                    layout.assignChannelNumbers();
                }
            };
            Platform.runLater(() -> {
                if (guiShutdownRequested.get()) {
                    return;
                }
                // While the reconciliation overlay is shown, the rebuild is parked instead of run.
                // A later reload overwrites it, so only the newest is kept.
                if (xcCloudPendingReconciliationOverlay) {
                    pendingXcGuiRebuild = rebuildGui;
                } else {
                    rebuildGui.run();
                }
            });
        }
    }

    private static void rebuildConfigDependentServices() {
        cloudProviderUtil = null;
        reloadCloudProvider();

        // Mail is set up only for a pro member with a non-empty address, password and host.
        // Otherwise javaXMailUtil is cleared.
        if (bossAuthorization.isProMember() && !config.getEmailAddress().isEmpty() && !config.getEmailPassword().isEmpty() && !config.getEmailHost().isEmpty()) {
            javaXMailUtil = new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(),
                    config.getEmailDisplayName(), config.getEmailHost(), config.getEmailPort());
        } else {
            javaXMailUtil = null;
        }
    }

    /**
     * No-op when nothing is open. The field is cleared so later calls do not close it twice.
     */
    public static void closeProgrammesDatabaseForFileOperation(String reason) {
        if (programmesDatabase != null) {
            programmesDatabase.closeForFileOperation(reason);
            programmesDatabase = null;
        }
    }

    private static void closeProgrammesDatabaseForApplicationExit() {
        if (programmesDatabase != null) {
            programmesDatabase.closeForApplicationExit();
            programmesDatabase = null;
        }
    }

    private static void closeProgrammesDatabasePoolOnly() {
        if (programmesDatabase != null) {
            programmesDatabase.closePoolOnly();
            programmesDatabase = null;
        }
    }

    /**
     * Main-database closes hold the stability write lock and clear the field afterwards. When no
     * database is open, nothing happens.
     */
    public static void closeMainDatabaseForFileOperation(String reason) {
        databaseStabilityLock.writeLock().lock();
        try {
            if (database != null) {
                database.closeForFileOperation(reason);
                setDatabase(null);
            }
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void closeMainDatabaseForApplicationExit() {
        databaseStabilityLock.writeLock().lock();
        try {
            if (database != null) {
                database.closeForApplicationExit();
                setDatabase(null);
            }
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void closeMainDatabasePoolOnly() {
        databaseStabilityLock.writeLock().lock();
        try {
            if (database != null) {
                database.closePoolOnly();
                setDatabase(null);
            }
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void resetRuntimeState(boolean preserveGuiState, boolean clearServiceState) {
        // The generation is bumped first, so anything that captured the previous generation can
        // tell its runtime was replaced.
        runtimeGeneration.incrementAndGet();

        // During shutdown the recorded trigger is kept; otherwise it is cleared for the next run.
        if (!shuttingDown) {
            shutdownTrigger = "unspecified";
        }

        syncLock = false;
        loaded = false;

        setSportsDataLoaded(false);

        sourceManager = null;
        guiStartupSourceSyncQueue = null;
        layoutManager = null;
        epgManager = null;
        eventHandler = null;
        epgParser = null;
        files = null;

        if (clearServiceState) {
            syncToken = null;
            setDatabase(null);
            programmesDatabase = null;
            requestCloseViewerEpgDatabases();
            viewerEpgDatabaseCacheEnabled = false;
            javaXMailUtil = null;
            cloudProviderUtil = null;
            config = null;
            bossAuthorization = null;
            uuid = null;
            previousGUIOpen = 0;
            databaseLoaded = false;
            databaseFailure = false;
            databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;
            noGuiArgs = null;
            setNoGuiRunning(false);
            isPostponingNoGUI = false;
            continueNoGUI = false;
        }

        if (!preserveGuiState) {
            layoutManagerPane = null;
            layoutEditorPane = null;
            epgViewerGUI = null;
            logViewerGUI = null;
            layout = null;
            sourceManagerPane = null;
            splash = null;
            mainStage = null;
            bmb = null;
            vlcOpen = null;
            scene = null;
            transition = null;
            styleSheet = null;
            theme = null;
        }
    }

    /**
     * Wraps one viewer EPG database and forwards the three close modes to it.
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
     * This always replaces bossAuthorization. With no license token, an empty validation token or
     * a thrown exception, the response stays null and the authorization is built from null.
     */
    public static void isIPTVBossProMember() {
        ValidationResponse validationResponse = null;
        if (!getConfig().getToken().isEmpty()) {
            if (bossAuthAPI == null) {
                bossAuthAPI = new BossAuthAPI();
            }
            try {
                String license_key = config.getToken();
                String validationToken = config.getValidationToken();
                if (!validationToken.isEmpty()) {
                    validationResponse = bossAuthAPI.validate(validationToken, license_key);
                }
                if (validationResponse != null) {
                    config.setValidationToken(validationResponse.token());
                }
            } catch (Exception e) {
                mainLogger.write(e, LogLevel.INFO);
            }
        }
        bossAuthorization = new BossAuthorization(validationResponse);
        updateProStatus();
    }

    public static void activateIPTVBossPro() {
        ValidationResponse validationResponse = null;
        if (bossAuthAPI == null) {
            bossAuthAPI = new BossAuthAPI();
        }
        try {
            String license_key = config.getToken();
            // With no license key nothing changes. Activation stores only the new validation
            // token; bossAuthorization is not rebuilt here.
            if (license_key == null || license_key.isEmpty()) {
                return;
            }
            validationResponse = bossAuthAPI.activate(license_key, uuid);
            if (validationResponse != null) {
                config.setValidationToken(validationResponse.token());
            }
        } catch (Exception e) {
            mainLogger.write(e, LogLevel.INFO);
        }
    }

}
