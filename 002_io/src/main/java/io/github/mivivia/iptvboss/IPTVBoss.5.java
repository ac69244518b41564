package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XCServingAvailability;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleMatcher;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContextResolver;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import javafx.application.Application;

public class IPTVBoss extends Application {

    /**
     * Cleared to null whenever lock ownership cannot be confirmed.
     */
    private static volatile String syncToken;
    private static final io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager sharedWriteLockManager =
            new io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager();
    /**
     * Fair ordering lets a queued runtime changeover get the write lock in arrival order instead
     * of waiting behind a steady stream of readers.
     */
    private static final java.util.concurrent.locks.ReentrantReadWriteLock m3uOutputRuntimeLock =
            new java.util.concurrent.locks.ReentrantReadWriteLock(true);
    private static volatile EpgManager epgManager;
    private static volatile Database database;
    private static M3UWriter m3uWriter;
    private static EpgWriter epgWriter;
    private static volatile Config config;
    private static Logger mainLogger;
    private static Logger bossLogger;
    private static CloudProviderUtil cloudProviderUtil;
    private static String mainFolder;
    private static XCServer xcServer;
    private static boolean isServer = false;
    private static final ArrayList<LocalTime> syncTimesArray = new ArrayList<>();
    private static boolean isCustomDirectory = false;
    private static Timer timer = null;
    /**
     * Set per thread, so the same static methods behave differently on sync threads and others.
     */
    private static final ThreadLocal<BooleanSupplier> syncCancellation = new ThreadLocal<>();
    private static final ThreadLocal<XCBackgroundSyncCoordinator.StatusReporter> syncStatusReporter
            = new ThreadLocal<>();

    /**
     * Returns true only when the install and the sports refresh both complete. Runtime exceptions
     * and Errors are logged and turned into false, and the pool and memory snapshots are always
     * written.
     */
    private static boolean restoreLightweightHeadlessRuntimeAfterSync() {
        boolean success = false;
        long releaseStarted = System.nanoTime();
        logRuntimePools("runtime-release", "started", releaseStarted);
        logXcServerMemoryUsage("Before background sync runtime release");
        try {
            EpgManager lightweightEpgManager = null;
            try {
                lightweightEpgManager = new EpgManager();
            } finally {
                // Install even when construction failed so the previous runtime is still released.
                installLightweightHeadlessRuntime(lightweightEpgManager, lightweightEpgManager != null);
            }
            // Waits for the sports refresh so the release is not reported before it finishes. It
            // is skipped when no new manager was built.
            if (lightweightEpgManager != null) {
                refreshBossSportsDataIfEligible().join();
            }
            if (mainLogger != null) {
                mainLogger.write("Released full background sync runtime and restored lightweight XC serving state",
                        LogLevel.INFO);
            }
            success = true;
            return true;
        } catch (RuntimeException | Error e) {
            if (mainLogger != null) {
                // Errors have no Exception overload here, so only their message is logged.
                if (e instanceof Exception loggedFailure) {
                    mainLogger.write(loggedFailure, LogLevel.INFO);
                } else {
                    mainLogger.write("Failed to restore lightweight XC serving state: " + e.getMessage(), LogLevel.INFO);
                }
            }
            return false;
        } finally {
            logRuntimePools("runtime-release", success ? "succeeded" : "failed", releaseStarted);
            logXcServerMemoryUsage("After background sync runtime release");
            scheduleXcServerPostSettleMemorySnapshot("background sync runtime release");
        }
    }

    /**
     * Publishes the lightweight runtime and retires its predecessor as one
     * serving-state change.
     */
    static void installLightweightHeadlessRuntime(EpgManager lightweightEpgManager, boolean preloadMetadata) {
        // The write lock is taken before the changeover scope opens and released after it closes.
        // A null scope is legal in try-with-resources and is simply not closed.
        m3uOutputRuntimeLock.writeLock().lock();
        try (XCServingAvailability.Scope changeover = xcServer == null
                ? null
                : xcServer.beginRuntimeChangeover("install lightweight serving runtime")) {
            // Reset the previous runtime before the lightweight one is published.
            resetRuntimeState(true, false);
            // Release writer-only caches before retaining the lightweight XC Server runtime.
            if (m3uWriter != null) {
                m3uWriter.releaseRuntimeState();
            }
            if (epgWriter != null) {
                epgWriter.releaseRuntimeState();
            }
            // Metadata is preloaded only in headless XC Server mode with a database. Otherwise the
            // manager is published as-is, which can be null when construction failed.
            if (preloadMetadata && isHeadlessXCServerMode() && database != null) {
                preloadHeadlessXCRuntime(lightweightEpgManager);
            } else {
                epgManager = lightweightEpgManager;
            }
        } finally {
            m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    /** Records a scheduled NoGUI trigger that was skipped because a run was active. */
    public static void recordSkippedScheduledSync(NoGuiSyncContext requestedContext) {
        recordSkippedScheduledSync(requestedContext, "skipped because another local NoGUI run was active");
    }

    /** Records a scheduled-run rejection with its reason. */
    public static void recordSkippedScheduledSync(NoGuiSyncContext requestedContext, String reason) {
        Database activeDatabase = database;
        if (activeDatabase == null) {
            return;
        }
        // The run id is built first so the schedule completion and the history row share it.
        String skippedRunId = buildSyncRunId("scheduled-skipped");
        try {
            NoGuiSyncContext resolved = requestedContext;
            SyncScheduleRepository scheduleRepository = new SyncScheduleRepository(activeDatabase);
            // A scheduleId of zero or less counts as unresolved. The context is then resolved
            // again as a scheduled NoGUI run.
            if (resolved == null || resolved.scheduleId() <= 0) {
                resolved = new NoGuiSyncContextResolver(scheduleRepository, skippedRunId)
                        .resolve(new String[] { "-noGui", "-scheduledSync" });
            }
            if (resolved.scheduleId() > 0) {
                scheduleRepository.markCompleted(resolved.scheduleId(),
                        ZonedDateTime.now(SyncScheduleTime.resolveZone()), "skipped", skippedRunId);
            }
            // A skipped run records start and end as the current time with all counters at zero. A
            // null or blank reason is replaced by a default text.
            new SyncRunHistoryRepository(activeDatabase).insert(new SyncRunHistory(0,
                    resolved.scheduleId() > 0 ? resolved.scheduleId() : null, resolved.scheduleName(),
                    skippedRunId, "scheduled", getLocalDeviceId(),
                    System.currentTimeMillis(), System.currentTimeMillis(), "skipped",
                    resolved.syncSources(), resolved.syncEpgs(), resolved.outputM3U(), resolved.outputXML(),
                    0, 0, 0, 0, 0, 0, reason == null || reason.isBlank()
                    ? "scheduled sync was skipped" : reason));
        } catch (RuntimeException e) {
            if (getMainLogger() != null) {
                getMainLogger().write("Failed to record skipped scheduled sync: " + e.getMessage(), LogLevel.INFO);
            }
        }
    }

    /** Resolves the scheduled sync context, falling back to the default one when it cannot be resolved. */
    public static NoGuiSyncContext resolveScheduledSyncContext(String runId) {
        if (database == null) {
            // Without a database, or when resolving fails, the default scheduled context is used.
            return NoGuiSyncContext.scheduledFromSchedule(null);
        }
        try {
            return new NoGuiSyncContextResolver(new SyncScheduleRepository(database), runId)
                    .resolve(new String[] { "-noGui", "-scheduledSync" });
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                mainLogger.write("Failed to resolve scheduled NoGUI context before lock acquisition: "
                        + e.getMessage(), LogLevel.INFO);
            }
            return NoGuiSyncContext.scheduledFromSchedule(null);
        }
    }

    /**
     * Acquires the cloud sync lock for an internal XC Server sync and verifies that this
     * instance owns it afterwards.
     */
    private static void acquireInternalServerSyncLock() {
        // Skips locking when no cloud util or config exists, when DB backup is off, or when the XC
        // database is the sync provider.
        if (cloudProviderUtil == null || config == null
                || !config.isDbBackupEnabled(true) || config.isXcDatabaseSyncProvider()) {
            return;
        }
        io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult current =
                sharedWriteLockManager.probeCanonicalRemoteLock();
        // An unknown remote state refuses the sync. The last argument is true only for the
        // UNAVAILABLE_IO status.
        if (!current.stateKnown()) {
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "remote_lock_unavailable",
                    "Cloud lock state could not be verified: " + current.failureMessage(),
                    current.status() == io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus
                            .UNAVAILABLE_IO);
        }
        // Any existing lock record refuses the sync before this instance writes its own.
        if (current.lockRecord() != null) {
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "remote_writer_active",
                    "Another shared cloud writer became active before sync started.", true);
        }
        try {
            createSyncLock();
        } catch (RuntimeException e) {
            // Stops the heartbeat before rethrowing, so none outlives a failed create.
            stopSyncLockHeartbeat();
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "cloud_transient_failure",
                    "Failed to create shared cloud sync lock: " + safeExceptionMessage(e), true, e);
        }
        // Probes again after creating the lock, because another writer could have created one
        // between the first probe and createSyncLock. Ownership holds only when the remote token
        // equals syncToken.
        io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult verified =
                sharedWriteLockManager.probeCanonicalRemoteLock();
        if (!verified.stateKnown()) {
            // Rollback order is remove lock, stop heartbeat, then clear the token. A later sync
            // must not find a stale token or a heartbeat for a lock it does not own.
            removeSyncLock();
            stopSyncLockHeartbeat();
            syncToken = null;
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "lock_verification_failed",
                    "Could not verify ownership of the shared cloud sync lock: "
                            + verified.failureMessage(),
                    verified.status()
                            == io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus
                                    .UNAVAILABLE_IO);
        }
        if (verified.lockRecord() == null
                || !syncToken.equals(verified.lockRecord().token())) {
            removeSyncLock();
            stopSyncLockHeartbeat();
            syncToken = null;
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    verified.lockRecord() == null
                    ? "lock_verification_failed" : "remote_writer_active",
                    verified.lockRecord() == null
                    ? "Could not verify ownership of the shared cloud sync lock."
                    : "Another shared cloud writer replaced the sync lock before ownership was verified.",
                    true);
        }
    }

    /** Schedules an exact-response cache prewarm after an internal sync when it is eligible. */
    static void rebuildInternalSyncCachesWithRetry(String runId) {
        // The checks run in order and each reports its own phase. Only a run passing all of them
        // schedules a prewarm.
        XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        if (!isServerInstance()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.IDLE, "",
                    "Exact-response prewarm is available only to the XC Server; direct serving remains active.");
            return;
        }
        if (!cacheManager.isExactResponseCacheEnabled()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.IDLE, "",
                    "Sync completed; exact-response cache is disabled and serving remains direct.");
            return;
        }
        if (!cacheManager.isRebuildAttemptEligible()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.DEGRADED, "",
                    "XC exact-response prewarm is cooling down; direct serving remains active.");
            return;
        }
        // A failed NoGUI state check returns without reporting any status.
        if (!checkNoGuiState()) {
            return;
        }
        reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.REBUILDING_CACHE, "",
                "Prewarming replacement XC responses; the published cache remains serving");
        // A null runId becomes "sync-unspecified".
        cacheManager.scheduleExactResponsePrewarm("sync-" + (runId == null ? "unspecified" : runId));
    }

    private static void reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase phase,
            String currentItem, String message) {
        // Threads without a registered reporter make status updates no-ops.
        XCBackgroundSyncCoordinator.StatusReporter reporter = syncStatusReporter.get();
        if (reporter != null) {
            reporter.update(phase, currentItem, message);
        }
    }

    /** True when the current thread runs a sync started by the XC Server itself. */
    private static boolean isInternalServerSync() {
        // A cancellation supplier on this thread marks a sync started inside the XC Server.
        return isServer && syncCancellation.get() != null;
    }

    private static void startNoGui(NoGuiSyncContext syncContext, boolean scheduledLaunch) {
        if (getNoGuiRunning()) {
            displayingLoadingMessage("IPTVBoss NoGUI is already running");
            return;
        }
        // In headless XC Server mode the sync runs in-process through the coordinator, not as a
        // child process.
        if (isHeadlessXCServerMode() && xcServer != null) {
            startHeadlessNoGui(syncContext, scheduledLaunch);
            return;
        }
        // The launch is marked pending before spawning. A failed start recomputes the running flag
        // from the marker file.
        markNoGuiLaunchPending();
        displayingLoadingMessage("Starting NoGUI Sync");

        ProcessBuilder processBuilder;
        String launchMarker = scheduledLaunch ? "-scheduledSync" : "-manualSync";

        if (Utils.isMac()) {
            if (isCustomDirectory){
                processBuilder = new ProcessBuilder("/Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss", "-noGui",
                        launchMarker, "-directory", mainFolder);
            } else {
                processBuilder = new ProcessBuilder("/Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss", "-noGui",
                        launchMarker);
            }
        } else {
            if (isCustomDirectory) {
                processBuilder = new ProcessBuilder("iptvboss", "-noGui", launchMarker, "-directory", mainFolder);
            } else {
                processBuilder = new ProcessBuilder("iptvboss", "-noGui", launchMarker);
            }
        }
        // Only manual launches pass their context through the environment; a scheduled child
        // resolves its own.
        if (syncContext != null && !scheduledLaunch) {
            processBuilder.environment().put("IPTVBOSS_NO_GUI_SYNC_CONTEXT", syncContext.toJson());
        }

        // Stdin comes from the null device so the child never waits on the parent's input.
        if(Utils.isWindows()) {
            processBuilder.redirectInput(ProcessBuilder.Redirect.from(new java.io.File("NUL")));
        } else {
            processBuilder.redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null")));
        }

        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        try {
            Process child = processBuilder.start();
            mainLogger.write("NoGUI launched | PID=" + child.pid(), LogLevel.INFO);
            // This runs on a completion thread after exit, where exitValue no longer blocks or
            // throws. Any failure goes to emergency diagnostics instead of being lost in the
            // future.
            child.onExit().thenAccept(completed -> {
                try {
                    mainLogger.write("NoGUI process exited | PID=" + completed.pid()
                            + " | exitCode=" + completed.exitValue(), LogLevel.INFO);
                    refreshNoGuiRunningState();
                } catch (Throwable failure) {
                    NoGuiDiagnostics.emergency("Could not report NoGUI child exit", failure);
                }
            });
        } catch (Exception e) {
            setNoGuiRunning(noGUIFileExists());
            bossLogger.write(e, LogLevel.INFO);
        }
    }

    private static XCBackgroundSyncCoordinator.StartResult startHeadlessNoGui(
            NoGuiSyncContext syncContext, boolean scheduledLaunch) {
        XCBackgroundSyncCoordinator.StartResult result =
                xcServer.getBackgroundSyncCoordinator().start(syncContext, scheduledLaunch);
        // Any result other than ACCEPTED is shown in lower case; the result is still returned.
        if (result != XCBackgroundSyncCoordinator.StartResult.ACCEPTED) {
            displayingLoadingMessage("IPTVBoss NoGUI could not start: "
                    + result.name().toLowerCase());
        }
        return result;
    }

    /**
     * Only the next single occurrence is scheduled, and the task reschedules itself. When no
     * occurrence exists, nothing is scheduled and any existing timer is left untouched.
     */
    private static void setNextSyncTime() {
        ZoneId zoneId = SyncScheduleTime.resolveZone();
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        ZonedDateTime nextSync = SyncScheduleTime.nextOccurrence(syncTimesArray, now);
        if (nextSync != null) {
            displayingLoadingMessage("Next NoGui Run: "
                    + nextSync.toLocalDateTime() + " " + zoneId);
            scheduleTask(nextSync, new TimerTask() {
                @Override
                public void run() {
                    try {
                        // A schedule can disappear or be disabled while its timer is already queued.
                        // Re-evaluate the current configuration at the trigger boundary so an older
                        // occurrence cannot launch a process after the schedule was removed.
                        if (isCurrentScheduledTriggerStillEnabled()) {
                            startNoGui(true);
                        } else {
                            displayingLoadingMessage("Skipping stale scheduled NoGUI trigger because it is no longer enabled");
                        }
                    } catch (Throwable failure) {
                        if (mainLogger != null) {
                            mainLogger.write("Scheduled NoGUI trigger failed without stopping the scheduler: "
                                    + safeExceptionMessage(failure), LogLevel.INFO);
                        }
                    } finally {
                        // Rescheduling runs in finally with its own catch, so a failed trigger or
                        // a failed reschedule never ends the chain silently.
                        try {
                            setNextSyncTime();
                        } catch (Throwable failure) {
                            if (mainLogger != null) {
                                mainLogger.write("Failed to schedule the next NoGUI trigger: "
                                        + safeExceptionMessage(failure), LogLevel.INFO);
                            }
                        }
                    }
                }
            });
        }
    }

    private static boolean isCurrentScheduledTriggerStillEnabled() {
        if (database == null) {
            // Without a database the fixed sync times decide alone.
            return true;
        }
        try {
            SyncScheduleRepository repository = new SyncScheduleRepository(database);
            if (repository.count() == 0) {
                // Without any managed schedules the fixed sync times stay in effect.
                return true;
            }
            return new SyncScheduleMatcher(repository).findBestMatch(LocalDateTime.now(SyncScheduleTime.resolveZone())).isPresent();
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                mainLogger.write("Skipping scheduled NoGUI trigger because schedules could not be verified: "
                        + e.getMessage(), LogLevel.INFO);
            }
            // When schedules cannot be checked, the trigger is skipped rather than launched.
            return false;
        }
    }

    /**
     * Each call cancels the previous Timer, so at most one trigger is pending. When this runs from
     * a timer task's finally block, it cancels the timer running that task, which Timer allows;
     * the current task still finishes.
     */
    private static void scheduleTask(ZonedDateTime dateTime, TimerTask task) {
        Date date = Date.from(dateTime.toInstant());
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(task, date);
    }
}
