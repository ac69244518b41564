package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgParser;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.events.IPTVBossEventHandler;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;

public class IPTVBoss extends Application {

    /**
     * The lock is fair, so a waiting writer (load or a runtime build) is not starved by a steady
     * stream of M3U output readers.
     */
    private static final ReentrantReadWriteLock m3uOutputRuntimeLock = new ReentrantReadWriteLock(true);
    /**
     * Defaults to false, and is set to true only by this thread while it builds a database-backed
     * M3U output runtime.
     */
    private static final ThreadLocal<Boolean> suppressM3uOutputRuntimeLoadingMessages =
            ThreadLocal.withInitial(() -> false);
    private static SourceManager sourceManager;
    private static LayoutManager layoutManager;
    /**
     * Volatile because it is read from threads other than the one that sets it, including the
     * startup sync and runtime checks.
     */
    private static volatile EpgManager epgManager;
    private static final ThreadLocal<EpgManager> preloadingEpgManager = new ThreadLocal<>();
    private static volatile Database database;
    private static EpgParser epgParser;
    private static boolean usingGUI;
    private static boolean loaded = false;
    private static IPTVBossEventHandler eventHandler;
    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
    private static Logger mainLogger;

    private static Logger bossLogger;

    private static boolean databaseLoaded;
    private static long previousGUIOpen;

    private static BossAuthorization bossAuthorization;
    private static boolean shuttingDown = false;
    private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);
    private static final AtomicBoolean xcCloudPublicationInProgress = new AtomicBoolean(false);

    private static volatile GuiSourceSyncRunner.StartupQueue guiStartupSourceSyncQueue;
    private static final ThreadLocal<Database> syncExecutionDatabase = new ThreadLocal<>();
    private static final ThreadLocal<NoGuiRuntimeContext> noGuiRuntimeContext = new ThreadLocal<>();
    /**
     * Each no-GUI context is keyed by its database, so any thread whose sync execution database is
     * set can find it.
     */
    private static final Map<Database, NoGuiRuntimeContext> noGuiRuntimeContexts = new ConcurrentHashMap<>();

    /**
     * Per-thread or per-database set of managers used instead of the global ones.
     */
    private static final class NoGuiRuntimeContext {
        private SourceManager sourceManager;
        private LayoutManager layoutManager;
        private EpgManager epgManager;
        private EpgParser epgParser;
        private M3UWriter m3uWriter;
        private EpgWriter epgWriter;
    }

    public static BossAuthorization getBossAuthorization() {
        return bossAuthorization;
    }

    private static void updateProStatus() {
        // In GUI mode, unlocking is posted to the JavaFX thread because it runs UI code there.
        // Locking runs directly on the calling thread.
        if (bossAuthorization.isProMember()) {
            if (usingGUI) {
                Platform.runLater(IPTVBoss::unlockPro);
            } else {
                unlockPro();
            }
        } else {
            lockPro();
        }
    }

    private static void load(){
        // Only a global reload needs the runtime write lock. A thread with its own no-GUI context
        // changes only that context's managers.
        final boolean runtimeTransition = noGuiRuntimeContext.get() == null;
        if (runtimeTransition) m3uOutputRuntimeLock.writeLock().lock();
        try {
        // Cleared first so that callers checking loaded see false for as long as the managers are
        // being rebuilt.
        loaded = false;

        displayingLoadingMessage(new TextFormatter().format("startup.loadingDb"));
        Database activeDatabase = getDatabase();
        if (databaseLoaded) {
            activeDatabase.createGUIInfoTable();
            String previousGUILoad = activeDatabase.getVariable("previousload");
            if (previousGUILoad == null) {
                previousGUIOpen = System.currentTimeMillis();
                activeDatabase.addNewVariable("previousload", "" + System.currentTimeMillis());
            } else {
                try {
                    // An unparsable stored value falls back to the current time instead of failing
                    // the load.
                    previousGUIOpen = Long.parseLong(previousGUILoad);
                } catch (NumberFormatException e) {
                    previousGUIOpen = System.currentTimeMillis();
                }
            }

            // Only a GUI start records a new previous-load time. Other runs read the stored value
            // but leave it unchanged.
            if (isUsingGUI()) {
                activeDatabase.updateVariable("previousload", "" + System.currentTimeMillis());
            }

            ensureDatabaseSchema();
            activeDatabase.repairBasicDummyDefinitions();

            setActiveLayoutManager(new LayoutManager());
            setActiveSourceManager(new SourceManager());

            activeDatabase.loadLayouts();

            eventHandler = new IPTVBossEventHandler();

            setActiveEpgParser(new EpgParser());
            activeDatabase.loadNewTags();

            // An existing EPG manager is kept across reloads, and a new one is created only when
            // none is active.
            if (getEpgManger() == null) {
                setActiveEpgManager(new EpgManager());
            }
            activeDatabase.loadBossEpgSources();
            activeDatabase.loadCustomEpgSources();
            if (!getConfig().isDisableDummyEpg()) {
                getEpgManger().addDummySource();
                getEpgManger().getDummyChannels();
            }
            activeDatabase.loadSources(false, false);
            // Only a GUI start collects a startup sync queue, and it is taken from the source
            // manager that was just installed.
            if (isUsingGUI()) {
                // Persisted source state is restored synchronously; sync jobs are
                // queued for startDeferredGuiStartupSourceSync.
                guiStartupSourceSyncQueue = getSourceManager().collectGuiStartupSyncQueue();
            }
        }
        // This is reached only if every load step succeeded. If a step throws, loaded stays false.
        loaded = true;
        } finally {
            if (runtimeTransition) m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    static boolean shouldRunGuiPostSourceSyncRefresh(final int attemptsBeforeLoad, final int attemptsAfterLoad) {
        // A refresh is due only in GUI mode, and only when the number of sync attempts went up
        // during the load.
        return isUsingGUI() && attemptsAfterLoad > attemptsBeforeLoad;
    }

    /**
     * Refreshes BOSS sports data for pro members before the startup sync runs.
     * Returns false when a database transition is active and the sync must be skipped.
     */
    private static boolean prepareGuiStartupSourceSyncPrerequisites() {
        if (!isUsingGUI()
                || shuttingDown
                || epgManager == null
                || database == null
                || bossAuthorization == null
                || !bossAuthorization.isProMember()) {
            // True here means "go ahead with the sync". The sports refresh applies only to a GUI
            // pro member with a loaded runtime, so in every other case the sync runs without it.
            return true;
        }
        if (isDatabaseTransitionInProgress()) {
            // Keep sports data refreshed, but leave the restored sources unsynced.
            refreshBossSportsDataIfEligible();
            if (mainLogger != null) {
                mainLogger.write(
                        "Skipping automatic GUI source sync while a database transition is active; " +
                                "restored sources will be loaded without syncing.",
                        LogLevel.INFO);
            }
            // False tells the caller to skip the sync, even though the sports data was just
            // refreshed.
            return false;
        }
        displayingLoadingMessage("Preparing GUI startup source synchronization");
        refreshBossSportsDataIfEligible();
        return true;
    }

    /**
     * Runs the queued startup source sync once no other progress task is running.
     */
    private static void startDeferredGuiStartupSourceSync() {
        final GuiSourceSyncRunner.StartupQueue queue = guiStartupSourceSyncQueue;
        if (queue == null || queue.requests().isEmpty()) {
            guiStartupSourceSyncQueue = null;
            return;
        }
        // While the application is closing or an XC cloud publication is active, the queue is
        // dropped rather than postponed.
        if (shuttingDown
                || xcCloudEditingSuspended.get()
                || xcCloudPublicationInProgress.get()) {
            // Drop the queue while the application is closing or a publication
            // is in progress.
            guiStartupSourceSyncQueue = null;
            return;
        }
        // Retries every 100 ms until no other progress task is running. The PauseTransition
        // callback runs on the JavaFX application thread, and there is no limit on the number of
        // retries.
        if (progressWaitHandler.inProgress()) {
            final PauseTransition retry =
                    new PauseTransition(javafx.util.Duration.millis(100));
            retry.setOnFinished(event -> startDeferredGuiStartupSourceSync());
            retry.play();
            return;
        }
        // The queue is cleared before it is validated, so it is consumed at most once, even when
        // it turns out to be stale.
        guiStartupSourceSyncQueue = null;
        if (!queue.isCurrent()) {
            if (mainLogger != null) {
                mainLogger.write(
                        "Discarding invalidated GUI startup source synchronization queue",
                        LogLevel.INFO);
            }
            return;
        }
        if (!prepareGuiStartupSourceSyncPrerequisites()) return;
        GuiSourceSyncRunner.runBatch(
                queue.requests(),
                "Syncing Startup Sources",
                "Error Syncing Startup Sources",
                "Startup Sources Sync",
                "startup-gui",
                "GUI startup source synchronization");
    }

    /**
     * Reports whether a sports refresh leaves the expected runtime ready; otherwise
     * exact-response prewarm is deferred until sports data is ready.
     */
    private static boolean isSportsRefreshReadyForRuntime(final Database expectedDatabase,
                                                          final EpgManager expectedEpgManager,
                                                          final long expectedGeneration,
                                                          final EpgManager.SportsRefreshResult result,
                                                          final Throwable throwable) {
        // When the sports data is not required, a completed refresh always counts as ready. When
        // it is required, all three checks must pass: the result is ready, the runtime is still
        // the expected database, manager and generation, and the sports data is loaded.
        if (throwable == null && result != null) {
            if (!shouldWaitForBossSportsData()) return true;
            if (result.ready()
                    && isCurrentRuntimeContext(expectedDatabase, expectedEpgManager, expectedGeneration)
                    && isSportsDataLoaded()) {
                return true;
            }
            // Prewarm is deferred only if the runtime is still the expected one. A stale runtime
            // just reports not ready.
            if (isCurrentRuntimeContext(expectedDatabase, expectedEpgManager, expectedGeneration)) {
                deferExactResponsePrewarmUntilSportsReady("runtime-reload");
            }
            return false;
        }
        if (shouldWaitForBossSportsData() && mainLogger != null) {
            deferExactResponsePrewarmUntilSportsReady("runtime-reload");
        }
        // After a failed or empty refresh, the runtime is ready only when the sports data is not
        // required.
        return !shouldWaitForBossSportsData();
    }

    private static void ensureDatabaseSchema() {
        // This does nothing until a database has been loaded.
        if (!databaseLoaded || database == null) {
            return;
        }

        // Each table is created before its columns are added. Each updateTable call gives the
        // table, the column, the type and a default value.
        database.createPrefixTable();
        database.createUserTable();
        database.updateTable("USERS", "emailaddress", "VARCHAR", "");

        database.createSourcesTable();
        database.updateTable("SOURCES", "sourceprefix", "VARCHAR", "");
        database.updateTable("SOURCES", "colordark", "VARCHAR","");
        database.updateTable("SOURCES", "useasprefix", "BOOLEAN","false");
        database.updateTable("SOURCES", "outputvod", "BOOLEAN","false");
        database.updateTable("SOURCES", "outputseries", "BOOLEAN","false");
        database.updateTable("SOURCES", "timezone", "VARCHAR","");

        database.createEpgChannelsTable();
        database.updateTable("EPGCHANNELS", "titleregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "timeregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "timeformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "inputtimezone", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "dateregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "dateformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "outputtimeformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "outputtimezone", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "entryduration", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "channelnameregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "channelnamepriority", "VARCHAR","'channelname'");
        database.updateTable("EPGCHANNELS", "outputtitleformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "outputdescformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "nexteventformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "teamdelimiter", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "nexteventdescformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "aftereventformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "noeventformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "sportsid", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "leagueid", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "teambased", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "simpleRegexDummy", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "useAmericanLogo", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "useFuzzyMatching", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByDisplayName", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByName", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByAbbreviation", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByLocation", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "lastAEDNumber", "INTEGER","0");
        database.updateTable("EPGCHANNELS", "regexFallback", "BOOLEAN", "false");
        database.updateTable("EPGCHANNELS", "lastUpdated", "LONG", "0");
        database.updateTable("EPGCHANNELS", "fallbackId", "VARCHAR", "");
        database.updateTable("EPGCHANNELS", "hoursBack", "INT", "-1");
        database.updateTable("EPGCHANNELS", "afterEvent", "INT", "-1");
        database.updateTable("EPGCHANNELS", "hoursAhead", "INT", "-1");
        database.updateTable("EPGCHANNELS", "normalizeOutput", "BOOLEAN", "false");
        database.updateTable("EPGCHANNELS", "signingOffCutoffHour", "INT", "-1");

        // BOSS Sports tables
        database.createBossSportsTables();
        database.createBossSportsIndexes();

        // AED event cleanup
        database.cleanupExpiredAedEvents();

        database.createBossEpgSourcesTable();
        database.updateTable("EPGSOURCESBOSS",
                "previousHours", "INT", "24");
        database.updateTable("EPGSOURCESBOSS",
                "includeCatchup", "BOOLEAN", "true");

        database.createSettingsTable();

        // Manual sync scheduling tables
        database.createSyncSchedulesTable();
        database.createSyncRunHistoryTable();

        database.createCustomEpgSourcesTable();
        database.updateTable("EPGSOURCESCUSTOM", "maxsyncs", "INT","3");
        database.updateTable("EPGSOURCESCUSTOM", "syncLimitsEnabled", "BOOLEAN","true");
        database.updateTable("EPGSOURCESCUSTOM", "hourstart", "INT","8");
        database.updateTable("EPGSOURCESCUSTOM", "synccount", "INT","0");
        database.updateTable("EPGSOURCESCUSTOM", "previousHours", "INT", "24");
        database.updateTable("EPGSOURCESCUSTOM", "includeCatchup", "BOOLEAN", "true");

        database.createLayoutsTable();
        database.updateLayoutGroupTablesSchema();
        database.updateChannelsTablesSchema();
        database.updateTable("LAYOUTS", "daystokeep", "INT","");
        database.updateTable("LAYOUTS", "epgoverride", "BOOLEAN","");
        database.updateTable("LAYOUTS", "m3uoutputtags", "VARCHAR","");
        database.updateTable("LAYOUTS", "prefergzippedepginm3u", "BOOLEAN", "false");
        database.updateTable("LAYOUTS", "title", "VARCHAR","");
        database.updateTable("LAYOUTS", "description", "VARCHAR","");
        database.updateTable("LAYOUTS", "to_remove", "VARCHAR","");
        database.updateTable("LAYOUTS", "cleanupemptygroupsonsync",
                "BOOLEAN", "false");
        database.updateTable("LAYOUTS", "lastoutputattemptat",
                "BIGINT", "0");
        database.updateTable("LAYOUTS", "lastoutputsuccessat",
                "BIGINT", "0");
        database.updateTable("LAYOUTS", "lastoutputstatus",
                "VARCHAR", "'never'");
        database.updateTable("LAYOUTS", "lastoutputtypes",
                "VARCHAR", "''");
        database.updateTable("LAYOUTS", "lastoutputerror",
                "VARCHAR", "''");


        database.createNewTagsTable();
        // XtreamCodes password persistence.
        database.getXcPasswords().initialize();
        // Keep a verified backup before the XC stream ID migration runs.
        if (database.getXcStreamIds().migrationRequired()) {
            File migrationBackup = getDatabaseBackuper().createVerifiedLocalBackup();
            bossLogger.write("Retained pre-XC-ID-migration backup: "
                    + migrationBackup.getAbsolutePath(), LogLevel.INFO);
        }
        // XtreamCodes stream ID schema.
        database.getXcStreamIds().initialize();
        // The old EPG source table is migrated last, after the new source tables above exist.
        if (database.oldEpgSourceTableExists()) {
            updateEpgSources();
        }
    }

    private static void updateEpgSources() {
        for (EpgSource epgSource :  database.getOldEpgSources()) {
            if (epgSource instanceof EpgSourceCustom) {
                // Custom source IDs below 2000 are moved to the first free ID from 2000 upward.
                // The custom record under the old ID is then updated to the new source.
                if (epgSource.getSourceid() < 2000) {
                    int oldId = epgSource.getSourceid();
                    epgSource.setSourceid(getNewUsageId());
                    database.addNewEpgSource(epgSource);
                    database.updateCustomEpgSource(oldId, epgSource);
                } else {
                    database.addNewEpgSource(epgSource);
                }
            } else {
                database.addNewEpgSource(epgSource);
            }
        }
        // The old table is dropped only after every source has been copied. If a copy throws, this
        // line is not reached.
        database.deleteOldEpgSourcesTable();
    }

    /**
     * Returns the lowest ID in 2000..2999 that no custom EPG source uses. For example, if 2000 and
     * 2001 are taken, it returns 2002. If all 1000 IDs are taken, it returns 4000.
     */
    private static int getNewUsageId() {
        for (int i = 2000; i < 3000; i++) {
            if (database.doesCustomEpgSourceExist(i) == false) {
                return i;
            }
        }
        return 4000;
    }

    public static SourceManager getSourceManager() {
        return activeSourceManager();
    }

    /**
     * Returns the SourceManager for the current runtime context,
     * preferring the thread's no-GUI runtime when one is active.
     */
    private static SourceManager activeSourceManager() {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? sourceManager : runtime.sourceManager;
    }

    private static io.github.mivivia.iptvboss.layouts.LayoutManager activeLayoutManager() {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? layoutManager : runtime.layoutManager;
    }

    /**
     * Returns the EPG manager for this thread: a preloading manager first,
     * then the no-GUI runtime's manager, then the global one.
     */
    private static EpgManager activeEpgManager() {
        // A preloading manager takes precedence over both the no-GUI context and the global
        // manager, for the current thread only.
        final EpgManager preloading = preloadingEpgManager.get();
        if (preloading != null) return preloading;
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? epgManager : runtime.epgManager;
    }

    private static io.github.mivivia.iptvboss.epg.EpgParser activeEpgParser() {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? epgParser : runtime.epgParser;
    }

    /**
     * The thread-local context wins. Otherwise the context registered for this thread's sync
     * execution database is used, and null means the global managers apply.
     */
    private static NoGuiRuntimeContext activeNoGuiRuntimeContext() {
        final NoGuiRuntimeContext runtime = noGuiRuntimeContext.get();
        if (runtime != null) return runtime;
        final Database executionDatabase = syncExecutionDatabase.get();
        return executionDatabase == null ? null : noGuiRuntimeContexts.get(executionDatabase);
    }

    private static void setActiveSourceManager(SourceManager value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) {
            // Replacing the global source manager discards any queued startup sync, because that
            // queue was collected from the old manager.
            if (sourceManager != value) guiStartupSourceSyncQueue = null;
            sourceManager = value;
        } else {
            runtime.sourceManager = value;
        }
    }

    private static void setActiveLayoutManager(io.github.mivivia.iptvboss.layouts.LayoutManager value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) layoutManager = value; else runtime.layoutManager = value;
    }

    /**
     * Sets the EPG manager of the thread's no-GUI runtime, or the global one
     * when no such runtime is active.
     */
    private static void setActiveEpgManager(EpgManager value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) epgManager = value; else runtime.epgManager = value;
    }

    private static void setActiveEpgParser(io.github.mivivia.iptvboss.epg.EpgParser value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) epgParser = value; else runtime.epgParser = value;
    }

    /**
     * Opens an M3U output runtime scope, reusing the installed managers when present
     * or loading layouts and sources from the database otherwise. The returned scope
     * holds the runtime read lock.
     *
     * @throws IllegalStateException if the runtime is incomplete or cannot be loaded
     */
    public static M3uOutputRuntimeScope openDatabaseBackedM3uOutputRuntime() {
        // The write lock is held while the global managers are swapped, so no open scope, which
        // holds the read lock, sees a half-loaded runtime. Every path leaves the method either
        // holding only the read lock (success) or holding nothing (failure).
        m3uOutputRuntimeLock.writeLock().lock();
        boolean downgradedToReadLock = false;
        try {
            SourceManager previousSourceManager = sourceManager;
            LayoutManager previousLayoutManager = layoutManager;
            if (previousSourceManager != null && previousLayoutManager != null) {
                int existingLayoutCount = previousLayoutManager.getLayouts().size();
                int existingSourceCount = previousSourceManager.getSources().size();
                // Layouts with no sources is treated as a broken runtime and rejected rather than
                // handed out. Zero layouts, or any layouts with at least one source, is accepted.
                if (existingLayoutCount > 0 && existingSourceCount == 0) {
                    throw new IllegalStateException(
                            "The installed M3U output runtime is incomplete: layouts="
                                    + existingLayoutCount + ", sources=0");
                }
                // This downgrades the lock: the read lock is taken while the write lock is still
                // held, and only then is the write lock released. ReentrantReadWriteLock allows a
                // downgrade but not an upgrade, so this order cannot be reversed.
                m3uOutputRuntimeLock.readLock().lock();
                m3uOutputRuntimeLock.writeLock().unlock();
                downgradedToReadLock = true;
                return new M3uOutputRuntimeScope(previousSourceManager, previousLayoutManager,
                        previousSourceManager, previousLayoutManager, false);
            }
            if (database == null) {
                throw new IllegalStateException("The XC Server database is unavailable.");
            }
            if (epgManager == null) {
                throw new IllegalStateException("The XC Server EPG manager is unavailable.");
            }
            LayoutManager loadedLayoutManager = new LayoutManager();
            LayoutManager layoutManagerBeforeLoad = layoutManager;
            SourceManager sourceManagerBeforeLoad = sourceManager;
            boolean previousLoadingMessageSuppression =
                    suppressM3uOutputRuntimeLoadingMessages.get();
            try {
                // The new managers are installed globally before loading, because loadLayouts and
                // loadSources fill whatever managers are currently active.
                layoutManager = loadedLayoutManager;
                SourceManager loadedSourceManager = new SourceManager();
                sourceManager = loadedSourceManager;
                suppressM3uOutputRuntimeLoadingMessages.set(true);
                database.loadLayouts();
                database.loadSources(false, true);
                int loadedLayoutCount = loadedLayoutManager.getLayouts().size();
                int loadedSourceCount = loadedSourceManager.getSources().size();
                if (loadedLayoutCount > 0 && loadedSourceCount == 0) {
                    throw new IllegalStateException(
                            "Loaded an incomplete M3U output runtime: layouts="
                                    + loadedLayoutCount + ", sources=0");
                }
                // The suppression flag is restored before the lock downgrade, so it stays set only
                // while this thread is loading.
                suppressM3uOutputRuntimeLoadingMessages.set(previousLoadingMessageSuppression);
                if (mainLogger != null) {
                    mainLogger.write("Loaded database-backed M3U output runtime with layouts="
                            + loadedLayoutCount + " sources=" + loadedSourceCount, LogLevel.INFO);
                }
                // Downgrade without a gap so no writer can replace the managers
                // while the scope is open.
                m3uOutputRuntimeLock.readLock().lock();
                m3uOutputRuntimeLock.writeLock().unlock();
                downgradedToReadLock = true;
                return new M3uOutputRuntimeScope(previousSourceManager, previousLayoutManager,
                        loadedSourceManager, loadedLayoutManager, true);
            } catch (RuntimeException | Error e) {
                suppressM3uOutputRuntimeLoadingMessages.set(previousLoadingMessageSuppression);
                // On any failure, the managers that were installed before the load are put back
                // and the suppression flag is restored, before the error is rethrown unchanged.
                sourceManager = sourceManagerBeforeLoad;
                layoutManager = layoutManagerBeforeLoad;
                if (mainLogger != null) {
                    if (e instanceof Exception) {
                        mainLogger.write((Exception) e, LogLevel.INFO);
                    } else {
                        mainLogger.write("Failed to load database-backed M3U output runtime: "
                                + e.getMessage(), LogLevel.INFO);
                    }
                }
                throw e;
            }
        } finally {
            // After a successful downgrade the write lock has already been released, so releasing
            // it again here would throw.
            if (!downgradedToReadLock) m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    /**
     * Reports whether loading messages are suppressed for the current thread's
     * M3U output runtime load.
     */
    public static boolean isM3uOutputRuntimeLoadingMessagesSuppressed() {
        return suppressM3uOutputRuntimeLoadingMessages.get();
    }
}
