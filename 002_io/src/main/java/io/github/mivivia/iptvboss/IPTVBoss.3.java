package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XCServerStartupState;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javafx.application.Application;

public class IPTVBoss extends Application {
    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
    private static volatile boolean internalSyncLockLost;
    private static volatile EpgManager epgManager;
    private static volatile Database database;
    private static boolean usingGUI;
    private static volatile Config config;
    private static Logger mainLogger;
    private static boolean databaseLoaded;
    private static boolean databaseFailure;
    private static String dbFolder;
    private static String version;
    private static XCServer xcServer;
    private static boolean isServer = false;
    private static boolean isSetup = false;
    private static String dbPath;
    private static boolean continueNoGUI = true;
    private static String[] noGuiArgs;
    private static NoGuiSyncContext noGuiSyncContext = NoGuiSyncContext.manualFullSync();
    private static long xcServerPeakHeapUsedMemory = 0L;
    /**
     * -1 marks that no GC sample has been taken yet.
     */
    private static final AtomicLong lastMemoryGcCount = new AtomicLong(-1L);
    private static final AtomicLong lastMemoryGcTimeMillis = new AtomicLong(-1L);
    private static boolean isPostponingNoGUI = false;
    private static boolean shuttingDown = false;
    /**
     * Each thread holds its own cancellation check, which checkNoGuiState reads during internal
     * server syncs.
     */
    private static final ThreadLocal<BooleanSupplier> syncCancellation = new ThreadLocal<>();

    enum DatabaseLoadStatus {
        NOT_ATTEMPTED,
        LOADED,
        CORRUPT_OR_OPEN_FAILED,
        SOURCE_COPY_LOCKED,
        SERVER_DATABASE_FALLBACK
    }

    private static DatabaseLoadStatus databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;

    private static void runNoGui() {
        dbPath = dbFolder + "IPTVBossNoGUI.mv.db";
        // Polls every 5 seconds while the main lock or the user management lock exists.
        // checkNoGuiState may end the process here if a kill is requested or the marker file is
        // removed.
        while (lockFileExists() || sharedWriteLockManager.localUserManagementLockExists()) {
            isPostponingNoGUI = true;
            if (sharedWriteLockManager.localUserManagementLockExists()) {
                displayingLoadingMessage("IPTVBoss User Management is active. Waiting for XC Server to finish");
            }
            try {
                Thread.sleep(5000);
                checkNoGuiState();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // The database is closed before stale NoGUI files are cleaned up.
        if (database != null) {
            database.close();
        }
        cleanupStaleNoGuiDatabaseArtifactsForCurrentRun();

        continueNoGUI = true;
        isPostponingNoGUI = false;
        NoGuiDiagnostics.startMemory();

        displayingLoadingMessage("IPTVBoss NoGUI Starting");
        logNoGuiMemoryUsage("NoGUI starting");
        if (checkNoGuiState()) {
            loadStartup();
            logNoGuiMemoryUsage("After loadStartup");
        }
        if (shouldAbortNoGuiAfterStartup(databaseLoadStatus)) {
            abortNoGuiStartupAfterDatabaseCopyLock();
            return;
        }
        final long runtimeGenerationBeforeSyncCheck = getRuntimeGeneration();
        if (checkNoGuiState()) {
            checkSyncStatus(false, false);
            logNoGuiMemoryUsage("After checkSyncStatus");
        }
        // If checkSyncStatus rebuilt the runtime, the sports refresh is skipped and doNoGui is
        // told about the rebuild.
        final boolean runtimeRebuiltDuringSyncCheck = !isCurrentRuntimeGeneration(runtimeGenerationBeforeSyncCheck);
        if (!runtimeRebuiltDuringSyncCheck && checkNoGuiState()) {
            refreshBossSportsDataIfEligible();
        }
        if (checkNoGuiState()) {
            resolveNoGuiSyncContext();
        }
        // A scheduled trigger with no matching enabled schedule (a null context or a scheduleId of
        // 0 or less) ends the run as "skipped" before any sync work.
        if (noGuiArgs != null && Utils.isArgsContains(noGuiArgs, "-scheduledSync")
                && (noGuiSyncContext == null || noGuiSyncContext.scheduleId() <= 0)) {
            displayingLoadingMessage("Skipping scheduled NoGUI run because no enabled schedule matched the trigger");
            continueNoGUI = false;
            finalizeNoGuiRun("skipped", 0, 0, 0, 0, 0, 0,
                    "no enabled sync schedule matched the scheduled trigger");
            doClosingTasks();
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
            return;
        }
        // When preflight fails, the exit status is 0 unless the fatal handler has recorded a
        // failure.
        if (checkNoGuiState()
                && !runNoGuiBossCorePreflight(shouldSyncNoGuiEpgs() || shouldBuildNoGuiEPG())) {
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
        }
        if (checkNoGuiState()) {
            doNoGui(runtimeRebuiltDuringSyncCheck);
            logNoGuiMemoryUsage("After doNoGui");
        }
        if (shuttingDown) {
            logNoGuiMemoryUsage("Before NoGUI shutdown");
            displayingLoadingMessage("IPTVBoss NoGUI Finished");
            displayingLoadingMessage("IPTVBoss Shutting Down");
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
        }


        if (checkNoGuiState()) {
            logNoGuiMemoryUsage("Before NoGUI shutdown");
            displayingLoadingMessage("IPTVBoss NoGUI Finished");
            displayingLoadingMessage("IPTVBoss Shutting Down");
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
        }

        // The run was postponed by a lock; start over once it is released
        if (isPostponingNoGUI) {
            runNoGui();
        }
    }

    private static void cleanupStaleNoGuiDatabaseArtifactsForCurrentRun() {
        NoGuiDatabaseFileManager.cleanupStaleNoGuiArtifacts(
                Path.of(dbFolder),
                getActiveProcessMarkers().withoutNoGuiMarker(),
                IPTVBoss::writeMainLog
        );
    }

    private static NoGuiDatabaseFileManager.ActiveProcessMarkers getActiveProcessMarkers() {
        return new NoGuiDatabaseFileManager.ActiveProcessMarkers(
                lockFileExists(),
                noGUIFileExists(),
                killFileExists(),
                sharedWriteLockManager.localUserManagementLockExists()
        );
    }

    static boolean shouldAbortNoGuiAfterStartup(final DatabaseLoadStatus status) {
        // Only a locked source copy aborts. Other load failures continue into the NoGUI steps,
        // where checkNoGuiState and preflight decide what runs.
        return status == DatabaseLoadStatus.SOURCE_COPY_LOCKED;
    }

    /**
     * Unlike the other abort paths, this one returns to the caller instead of calling System.exit.
     */
    private static void abortNoGuiStartupAfterDatabaseCopyLock() {
        latchShutdownTrigger("nogui_database_copy_locked");
        continueNoGUI = false;
        displayingLoadingMessage("NoGUI startup aborted because the main database is locked. The next scheduled run can retry.");
        finalizeNoGuiRun("aborted", 0, 0, 0, 0, 0, 0,
                "aborted before sync because the main database was locked during NoGUI copy");
        doClosingTasks();
    }

    private static void writeMainLog(final String message) {
        if (mainLogger != null) {
            mainLogger.write(message, LogLevel.INFO);
        }
    }

    public static void logNoGuiMemoryUsage(final String label) {
        // Only a plain NoGUI run logs here; GUI, server and setup modes skip. Nothing is logged
        // before mainLogger is set.
        if (usingGUI || isServer || isSetup || mainLogger == null) {
            return;
        }
        NoGuiDiagnostics.phase(label, getCurrentSyncRunId());
    }

    public static void logXcServerMemoryUsage(final String label) {
        if (!isServer || isSetup || mainLogger == null) {
            return;
        }
        xcServerPeakHeapUsedMemory = logMemoryUsage("[XC Memory]", label, xcServerPeakHeapUsedMemory, mainLogger);
    }

    private static long logMemoryUsage(final String prefix, final String label, final long currentPeakHeapUsed, final Logger logger) {
        final Runtime runtime = Runtime.getRuntime();
        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        final MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        final MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
        final List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        final List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();
        long directCount = 0;
        long directUsed = 0;
        long directCapacity = 0;
        long mappedCount = 0;
        long mappedUsed = 0;
        long mappedCapacity = 0;
        for (final BufferPoolMXBean bufferPool : bufferPools) {
            // Buffer pools are matched by name without regard to case. A pool that is not reported
            // leaves its figures at 0.
            if ("direct".equalsIgnoreCase(bufferPool.getName())) {
                directCount = bufferPool.getCount();
                directUsed = bufferPool.getMemoryUsed();
                directCapacity = bufferPool.getTotalCapacity();
            } else if ("mapped".equalsIgnoreCase(bufferPool.getName())) {
                mappedCount = bufferPool.getCount();
                mappedUsed = bufferPool.getMemoryUsed();
                mappedCapacity = bufferPool.getTotalCapacity();
            }
        }

        final long heapUsed = heap.getUsed();
        // The caller must store the returned value. The peak only grows across calls, e.g. a peak
        // of 900 MB and a current 700 MB still logs 900.
        final long peakHeapUsed = Math.max(currentPeakHeapUsed, heapUsed);
        final long runtimeTotal = runtime.totalMemory();
        final long runtimeFree = runtime.freeMemory();
        final long runtimeUsed = runtimeTotal - runtimeFree;
        final long runtimeMax = runtime.maxMemory();
        final ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long gcCount = 0;
        long gcTimeMillis = 0;
        for (final GarbageCollectorMXBean garbageCollector : garbageCollectors) {
            final long collectionCount = garbageCollector.getCollectionCount();
            // Negative counts and times are left out so they cannot lower the totals.
            if (collectionCount > 0) {
                gcCount += collectionCount;
            }
            final long collectionTime = garbageCollector.getCollectionTime();
            if (collectionTime > 0) {
                gcTimeMillis += collectionTime;
            }
        }
        // A stored -1 means no earlier sample, so the first call reports deltas of 0. Example:
        // previous 10 collections and now 14 gives gcCountDelta 4. Math.max keeps a drop in the
        // totals from producing a negative delta.
        final long previousGcCount = lastMemoryGcCount.getAndSet(gcCount);
        final long previousGcTimeMillis = lastMemoryGcTimeMillis.getAndSet(gcTimeMillis);
        final long gcCountDelta = previousGcCount < 0 ? 0 : Math.max(0, gcCount - previousGcCount);
        final long gcTimeDeltaMillis = previousGcTimeMillis < 0 ? 0 : Math.max(0, gcTimeMillis - previousGcTimeMillis);
        final XcLayoutMasterCacheManager.MemoryDiagnostics cacheDiagnostics =
                XcLayoutMasterCacheManager.getInstance().getMemoryDiagnostics();
        logger.write(String.format(
                "%s %s | heapUsed=%d MB | heapPeak=%d MB | heapCommitted=%d MB | heapMax=%d MB | runtimeUsed=%d MB | runtimeFree=%d MB | runtimeTotal=%d MB | runtimeMax=%d MB | nonHeapUsed=%d MB | nonHeapCommitted=%d MB | directBuffers=count:%d used:%d MB cap:%d MB | mappedBuffers=count:%d used:%d MB cap:%d MB | loadedClasses=%d | liveThreads=%d | gcCount=%d | gcTimeMs=%d | gcCountDelta=%d | gcTimeDeltaMs=%d | cachePhase=%s | cacheLayout=%s | layouts=%d | signatures=%d | responses=%d | activeFills=%d | retiredGenerations=%d | activeGeneration=%s | cacheStatus=%s",
                prefix,
                label,
                toMegabytes(heapUsed),
                toMegabytes(peakHeapUsed),
                toMegabytes(heap.getCommitted()),
                toMegabytes(heap.getMax()),
                toMegabytes(runtimeUsed),
                toMegabytes(runtimeFree),
                toMegabytes(runtimeTotal),
                toMegabytes(runtimeMax),
                toMegabytes(nonHeap.getUsed()),
                toMegabytes(nonHeap.getCommitted()),
                directCount,
                toMegabytes(directUsed),
                toMegabytes(directCapacity),
                mappedCount,
                toMegabytes(mappedUsed),
                toMegabytes(mappedCapacity),
                classLoadingBean.getLoadedClassCount(),
                threadBean.getThreadCount(),
                gcCount,
                gcTimeMillis,
                gcCountDelta,
                gcTimeDeltaMillis,
                cacheDiagnostics.phase(),
                cacheDiagnostics.currentLayoutId() == null ? "" : cacheDiagnostics.currentLayoutId(),
                cacheDiagnostics.layoutCount(),
                cacheDiagnostics.signatureCount(),
                cacheDiagnostics.responseCount(),
                cacheDiagnostics.activeFillCount(),
                cacheDiagnostics.retiredGenerationCount(),
                cacheDiagnostics.activeGeneration() == null ? "" : cacheDiagnostics.activeGeneration(),
                XcLayoutMasterCacheManager.getInstance().getRebuildStatus()
        ), LogLevel.INFO);
        // The extra process snapshot line appears only when a snapshot can be captured.
        LinuxProcessMemorySnapshot.capture()
                .ifPresent(snapshot -> logger.write(prefix + " " + label + " | " + snapshot.formatForLog(), LogLevel.INFO));
        return peakHeapUsed;
    }

    private static long toMegabytes(final long bytes) {
        // Negative inputs pass through unchanged, so an undefined value such as a heap max of -1
        // logs as -1 rather than 0. Division truncates: 3,221,225,472 bytes gives 3072 MB, and
        // 1,572,863 bytes gives 1 MB.
        if (bytes < 0) {
            return bytes;
        }
        return (bytes / 1024L) / 1024L;
    }

    public static boolean canPublishBossOutput() {
        // Output may be published only while the NoGUI run may continue and, when database backup
        // is enabled, the cloud backup decision allows it.
        return checkNoGuiState()
                && (!config.isDbBackupEnabled(false) || evaluateCloudBackupDecision().allowed());
    }

    public static boolean checkNoGuiState() {
        if (NoGuiFatalHandler.isFailing()) {
            continueNoGUI = false;
            return false;
        }
        if (isInternalServerSync()) {
            // This assumes a cancellation supplier is installed on the current thread whenever
            // isInternalServerSync() is true; get() returns null on any other thread. A lost
            // internal sync lock also cancels the run.
            final boolean cancelled = syncCancellation.get().getAsBoolean() || internalSyncLockLost;
            continueNoGUI = !cancelled;
            return continueNoGUI;
        }
        // GUI, server and setup modes skip all NoGUI checks and always get true.
        if (!usingGUI && !isServer && !isSetup) {
            final boolean killRequested = killFileExists();
            final boolean noGuiMarkerMissing = !noGUIFileExists();
            // The run continues only when no kill file exists and the NoGUI marker file is still
            // present; either one missing or present the wrong way shuts the run down below.
            if ((usingGUI || isServer) || (!killRequested && !noGuiMarkerMissing)) {
                // Postponing is latched once. While isPostponingNoGUI stays true, later calls
                // leave continueNoGUI false, so every check fails until runNoGui resets the flag
                // after the locks clear.
                if (!usingGUI && (lockFileExists() || sharedWriteLockManager.localUserManagementLockExists()) && !isPostponingNoGUI) {
                    isPostponingNoGUI = true;
                    if (sharedWriteLockManager.localUserManagementLockExists()) {
                        displayingLoadingMessage("Postponing NoGUI Process because XC Server User Management is active");
                    } else {
                        displayingLoadingMessage("Postponing NoGUI Process");
                    }
                    continueNoGUI = false;
                } else if (!isPostponingNoGUI) {
                    continueNoGUI = true;
                }
                return continueNoGUI;
            } else if (!shuttingDown) {
                latchShutdownTrigger(resolveNoGuiShutdownTrigger(killRequested, noGuiMarkerMissing));
                final String cancellationReason = killRequested
                        ? "explicit cancellation requested"
                        : "NoGUI ownership marker removed";
                displayingLoadingMessage("Stopping NoGUI: " + cancellationReason
                        + " | PID=" + ProcessHandle.current().pid()
                        + " | marker=" + Path.of(dbFolder, "noGuiFile.json"));
                continueNoGUI = false;
                finalizeNoGuiRun("aborted", 0, 0, 0, 0, 0, 0, cancellationReason);
                doClosingTasks();
                System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
            }
            return continueNoGUI;
        }
        return true;
    }

    static void runHeadlessXCServer(final boolean interactiveConsole) {
        isServer = true;
        dbPath = dbFolder + "IPTVBossServer.mv.db";
        usingGUI = false;
        mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        displayingLoadingMessage("IPTVBoss " + version);
        logXcServerJvmMemoryConfiguration();
        loadStartup();
        // The server stops if the database did not load, reported a failure, or left the database
        // or config unset.
        if (!isHeadlessXCServerStartupReady()) {
            abortHeadlessXCServerStartup();
            return;
        }
        ensureDatabaseSchema();
        // In bootstrap mode the server starts with its state set to BOOTSTRAP_REQUIRED and skips
        // the sync check, the startup work and the schedulers.
        if (shouldStartXCServerInBootstrapMode()) {
            startXC(false);
            if (xcServer != null) {
                xcServer.setStartupState(XCServerStartupState.BOOTSTRAP_REQUIRED, buildBootstrapRequiredMessage());
            }
            displayingLoadingMessage("XC Server started in bootstrap mode");
            if (interactiveConsole) {
                startXCServerConsoleLoop();
            }
            return;
        }
        final long runtimeGenerationBeforeSyncCheck = getRuntimeGeneration();
        checkSyncStatus(false, false);
        // These are captured after checkSyncStatus so the background startup work compares against
        // the runtime that will actually be served.
        final long startupRuntimeGeneration = getRuntimeGeneration();
        final EpgManager startupEpgManager = epgManager;
        // The metadata preload only begins if the sync check did not rebuild the runtime.
        if (isCurrentRuntimeGeneration(runtimeGenerationBeforeSyncCheck)) {
            final XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
            cacheManager.beginStartupMetadataPreload();
        }
        startXC(false);
        if (xcServer != null) {
            xcServer.setStartupState(XCServerStartupState.READY, "");
        }
        startHeadlessXCStartupWork(startupRuntimeGeneration, startupEpgManager);
        startServerSchedulers();
        scheduleXcServerMemorySnapshots("startup");
        setupSync();
        if (interactiveConsole) {
            startXCServerConsoleLoop();
        }
    }

    static boolean isHeadlessXCServerStartupReady() {
        return databaseLoaded
                && !databaseFailure
                && database != null
                && config != null;
    }

    private static void abortHeadlessXCServerStartup() {
        latchShutdownTrigger("xc_database_unavailable");
        displayingLoadingMessage("XC Server startup aborted because no usable XC Server database is available.");
        if (mainLogger != null) {
            final String reason = databaseLoadStatus == DatabaseLoadStatus.SOURCE_COPY_LOCKED
                    ? "The main database was locked and no usable existing XC Server database could be loaded."
                    : "The database could not be loaded successfully.";
            mainLogger.write("XC Server startup aborted. " + reason + " The server will retry when launched again.",
                    LogLevel.INFO);
        }
        // This exits with status 1 even when the log message could not be written.
        System.exit(1);
    }

    private static void startHeadlessXCStartupWork(final long expectedRuntimeGeneration, final EpgManager expectedEpgManager) {
        final XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        // With no EPG manager there is nothing to preload, so the preload is completed at once.
        if (expectedEpgManager == null) {
            cacheManager.completeStartupMetadataPreload();
            return;
        }
        final Thread startupThread = new Thread(() -> {
            // The status stays MISSING if preparation never ran or threw, which makes any later
            // prewarm use the "startup-initial" reason.
            XcLayoutMasterCacheManager.StartupCacheStatus startupCacheStatus =
                    XcLayoutMasterCacheManager.StartupCacheStatus.MISSING;
            try {
                // Skip the work if the runtime was rebuilt since startup was captured
                if (!isCurrentRuntimeGeneration(expectedRuntimeGeneration) || epgManager != expectedEpgManager) {
                    return;
                }
                preloadHeadlessXCRuntime();
                // The join makes cache preparation wait until the sports refresh has finished.
                refreshBossSportsDataIfEligible().join();
                startupCacheStatus = cacheManager.prepareStartupCachesForServing();
                cacheManager.scheduleExactResponsePrewarm("startup");
            } catch (final RuntimeException e) {
                if (mainLogger != null) {
                    mainLogger.write("Headless XC startup metadata preload failed. Continuing with preserved or partial cache.",
                            LogLevel.INFO);
                    mainLogger.write(e, LogLevel.INFO);
                }
            } finally {
                // Every path through this thread must mark the preload complete, including the
                // early return on a stale generation and a thrown exception. The null-manager
                // branch above does the same.
                cacheManager.completeStartupMetadataPreload();
            }
            // A second prewarm runs only when the exact-response cache is enabled, preparation
            // reported that a rebuild is required, and the runtime has not been rebuilt since
            // startup.
            if (cacheManager.isExactResponseCacheEnabled()
                    && startupCacheStatus.rebuildRequired()
                    && isCurrentRuntimeGeneration(expectedRuntimeGeneration)
                    && epgManager == expectedEpgManager) {
                final String reason = startupCacheStatus == XcLayoutMasterCacheManager.StartupCacheStatus.MISSING
                        ? "startup-initial" : "startup-stale";
                cacheManager.scheduleExactResponsePrewarm(reason);
            }
        }, "xc-headless-startup-work");
        // As a daemon thread it does not keep the JVM alive on shutdown.
        startupThread.setDaemon(true);
        startupThread.start();
    }

    private static void logXcServerJvmMemoryConfiguration() {
        final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        final String collectors = ManagementFactory.getGarbageCollectorMXBeans()
                .stream()
                .map(MemoryManagerMXBean::getName)
                .collect(Collectors.joining(", "));
        // Only heap-sizing, periodic G1 GC, heap free-ratio and native memory tracking flags are
        // logged.
        final List<String> memoryArguments = runtimeBean.getInputArguments().stream()
                .filter(argument -> argument.startsWith("-Xmx")
                        || argument.startsWith("-Xms")
                        || argument.startsWith("-XX:G1PeriodicGC")
                        || argument.startsWith("-XX:+G1PeriodicGC")
                        || argument.startsWith("-XX:-G1PeriodicGC")
                        || argument.startsWith("-XX:MinHeapFreeRatio")
                        || argument.startsWith("-XX:MaxHeapFreeRatio")
                        || argument.startsWith("-XX:NativeMemoryTracking"))
                .toList();
        // mainLogger must already be set; runHeadlessXCServer assigns it before this call.
        mainLogger.write("[XC Memory] JVM configuration | javaRuntime=" + System.getProperty("java.runtime.version", "unknown")
                + " | vm=" + runtimeBean.getVmName() + " " + runtimeBean.getVmVersion()
                + " | collectors=" + collectors
                + " | heapMax=" + toMegabytes(heap.getMax()) + " MB"
                + " | memoryArguments=" + memoryArguments, LogLevel.INFO);
    }

}
