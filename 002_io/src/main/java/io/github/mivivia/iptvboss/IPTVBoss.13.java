package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.ProgrammesDatabase;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XCServingAvailability;
import io.github.mivivia.iptvboss.services.AedNoMatchRetryService;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.AedRefreshSession;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.scheduling.SchedulingUtil;
import io.github.mivivia.iptvboss.utils.text.LanguageHandler;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javafx.application.Application;

public class IPTVBoss extends Application {

    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
    private static Logger mainLogger;
    private static ProgrammesDatabase programmesDatabase;
    private static LanguageHandler languageHandler;
    private static SchedulingUtil schedulingUtil;
    private static XCServer xcServer;
    private static String xcFilesPath;
    private static long lastProgrammeDatabaseUpdate;
    private static volatile boolean sportsDataLoaded = false;
    private static volatile io.github.mivivia.iptvboss.database.Database sportsDataDatabase;
    /**
     * Long.MIN_VALUE marks "no generation recorded". The counter starts at 0 and only counts up,
     * so it never matches.
     */
    private static volatile long sportsDataRuntimeGeneration = Long.MIN_VALUE;
    private static boolean shuttingDown = false;
    private static final AtomicLong runtimeGeneration = new AtomicLong();
    private static final AtomicBoolean databaseTransitionInProgress = new AtomicBoolean(false);
    private static final AtomicReference<DatabaseRestoreState> databaseRestoreState =
            new AtomicReference<DatabaseRestoreState>(DatabaseRestoreState.IDLE);
    /**
     * Holds the first deferral reason only; null means no prewarm is deferred.
     */
    private static final AtomicReference<String> deferredExactResponsePrewarmReason = new AtomicReference<String>();
    private static volatile boolean guiStartupSourceSyncAllowed = true;
    private static final ThreadLocal<io.github.mivivia.iptvboss.database.Database> syncExecutionDatabase =
            new ThreadLocal<io.github.mivivia.iptvboss.database.Database>();

    /**
     * A new restore may begin only from IDLE, SUCCEEDED or FAILED. RECOVERY_REQUIRED blocks
     * further restores just like the active states do.
     */
    public enum DatabaseRestoreState {
        IDLE,
        DRAINING,
        PREPARING,
        PREPARED,
        CUTTING_OVER,
        ROLLING_BACK,
        SUCCEEDED,
        FAILED,
        RECOVERY_REQUIRED
    }

    private static void updateProgrammesDatabaseLocked() {
        File oldFile = new File(getMainFolder() + "db/programmes.mv.db");
        File file = new File(getCacheDirectory() + File.separatorChar + "programmes.mv.db");
        // A replacement counts only when the cached file is newer than the last one applied. When
        // none is newer and a database is already open, the method returns without touching
        // anything. With no open database, it reopens the existing file instead.
        boolean replacementAvailable = file.exists() && file.lastModified() > lastProgrammeDatabaseUpdate;
        if (!replacementAvailable && programmesDatabase != null) {
            return;
        }
        // A null resource is allowed in try-with-resources and is simply not closed, so this runs
        // the same with or without an XC server. When present, the scope spans the close, copy and
        // reopen.
        try (XCServingAvailability.Scope changeover = xcServer == null
                ? null
                : xcServer.beginRuntimeChangeover("programmes database replacement")) {
            if (replacementAvailable) {
                // The open database must be closed before its file is overwritten by the copy
                // below.
                closeProgrammesDatabaseForFileOperation("programmes database update");
            }
            if (replacementAvailable) {
                displayingLoadingMessage("Loading New Programmes Database");
                // The timestamp is read before copying but stored only after a successful open. If
                // the open fails, the same cache file still counts as newer and is retried on the
                // next call.
                long replacementTimestamp = file.lastModified();

                try {
                    Files.copy(file.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    try {
                        programmesDatabase = ProgrammesDatabase.openWithRecovery(getMainFolder() + "db/programmes", "programmes database update", true);
                        programmesDatabase.createEpgProgrammingTable();
                        lastProgrammeDatabaseUpdate = replacementTimestamp;
                    } catch (ClassNotFoundException | SQLException e) {
                        mainLogger.write(e, LogLevel.INFO);
                    }
                } catch (IOException e) {
                    // Copy failures propagate as unchecked exceptions, while open failures below
                    // are only logged.
                    throw new RuntimeException(e);
                }
            } else {
                displayingLoadingMessage("Loading Programmes Database");
                try {
                    programmesDatabase = ProgrammesDatabase.openWithRecovery(getMainFolder() + "db/programmes", "programmes database load", true);
                    programmesDatabase.createEpgProgrammingTable();
                } catch (ClassNotFoundException | SQLException e) {
                    mainLogger.write(e, LogLevel.INFO);
                }
            }
        }
    }

    public static LanguageHandler getLanguageHandler() {
        return languageHandler;
    }

    public static void setLanguageHandler(LanguageHandler languageHandler) {
        IPTVBoss.languageHandler = languageHandler;
    }

    public static SchedulingUtil getSchedulingUtil() {
        return schedulingUtil;
    }

    public static XCServer getXCServer() {
        return xcServer;
    }

    public static String getXcFilesPath() {
        return xcFilesPath;
    }

    public static void setXcFilesPath(String xcFilesPath) {
        IPTVBoss.xcFilesPath = xcFilesPath;
    }

    /**
     * An existing server is reused; only the testing flag is applied again.
     */
    public static void startXC(boolean testing) {
        if (xcServer == null) {
            xcServer = new XCServer();
        }
        xcServer.setTestingServer(testing);
    }

    public static void stopXC() {
        if (xcServer != null) {
            xcServer.stopWebserver();
            // Cleared so the next startXC builds a fresh server.
            xcServer = null;
        }
    }

    /**
     * Does nothing when no progress wait is showing.
     */
    public static void sendMessageToProgressWait(String layout) {
        if (progressWaitHandler.getCurrentProgressWait() != null) {
            progressWaitHandler.getCurrentProgressWait().setMessage(layout);
        }
    }

    /**
     * The flag alone is not enough. Readiness holds only for the same database instance and
     * runtime generation it was recorded against, so a database swap or generation change makes it
     * false without clearing the flag.
     */
    public static boolean isSportsDataLoaded() {
        return sportsDataLoaded && sportsDataDatabase != null && sportsDataDatabase == getDatabase()
                && sportsDataRuntimeGeneration == runtimeGeneration.get();
    }

    public static boolean isBossSportsDataAvailableForAedRetry() {
        EpgManager activeEpgManager = getEpgManger();
        return activeEpgManager != null
                && activeEpgManager.isBossSportsDataAvailableForAedRetry(getDatabase(), runtimeGeneration.get());
    }

    public static boolean isAedSportsDataReady() {
        return !shouldWaitForBossSportsData() || isSportsDataLoaded();
    }

    public static boolean awaitAedSportsDataReadyForOutput(String reason) {
        // Cheap checks come first; the blocking barrier wait runs only when sports data is needed
        // and not yet loaded.
        return !shouldWaitForBossSportsData() || isSportsDataLoaded() || awaitBossSportsRefreshBarrier(reason);
    }

    public static AedRefreshCoordinator.TargetRefreshResult refreshManualAedTargets(
            AedRefreshCoordinator.TargetSelection selection,
            String reason,
            AedRefreshSession.ProgressListener listener) {
        return refreshManualAedTargets(selection, reason, listener, null);
    }

    public static AedRefreshCoordinator.TargetRefreshResult refreshManualAedTargets(
            AedRefreshCoordinator.TargetSelection selection,
            String reason,
            AedRefreshSession.ProgressListener listener,
            AedRefreshCoordinator.TargetOperationHandle reservation) {
        // A null or blank reason falls back to a fixed label so logs always carry one.
        String refreshReason = reason != null && !reason.isBlank() ? reason : "manual AED refresh";
        // The barrier callback receives the session's cancellation check, so a cancelled refresh
        // stops waiting for sports data.
        return AedRefreshCoordinator.refreshTargets(
                selection,
                refreshReason,
                cancellationRequested -> awaitBossSportsRefreshBarrierWithRetry(refreshReason, cancellationRequested),
                listener,
                reservation);
    }

    public static AedNoMatchRetryService.RetryResult retryAedAssignmentsAfterSourceSync(String reason) {
        String retryReason = reason != null && !reason.isBlank() ? reason : "source-sync";
        try {
            logNoGuiMemoryUsage("Before AED refresh: " + retryReason);
            sendMessageToProgressWait("Refreshing AEDs");
            if (progressWaitHandler.getCurrentProgressWait() != null) {
                progressWaitHandler.getCurrentProgressWait().setCancelAction(AedRefreshCoordinator::cancelActiveSession);
            }
            if (mainLogger != null) {
                mainLogger.write("Starting post-source-sync AED retry | reason=" + retryReason, LogLevel.INFO);
            }
            AtomicLong lastAedProgressNanos = new AtomicLong();
            AedRefreshSession.ProgressListener progress = value -> {
                long now = System.nanoTime();
                long last = lastAedProgressNanos.get();
                // Updates closer than 250 ms apart (250_000_000 ns) are dropped. The first update
                // (last == 0), any update while waiting for sports data and the final one (visited
                // == total) always get through.
                if (!value.waitingForSports() && last != 0L && now - last < 250_000_000L
                        && value.visited() < value.total()) {
                    return;
                }
                lastAedProgressNanos.set(now);
                String aed = value.currentAed() == null ? "" : " | AED=" + value.currentAed();
                String waiting = value.waitingForSports() ? " | waiting for sports data" : "";
                sendMessageToProgressWait("Refreshing AEDs" + aed + " | visited=" + value.visited()
                        + "/" + value.total() + waiting);
            };
            AedRefreshSession.Result processed = AedRefreshCoordinator.processThroughSportsBarrier(retryReason,
                    () -> awaitBossSportsRefreshBarrierWithRetry(retryReason), progress);
            // The session result is copied field by field into the older retry result shape.
            AedNoMatchRetryService.RetryResult result = new AedNoMatchRetryService.RetryResult(processed.pending(),
                    processed.visited(),
                    processed.fullWindow(), processed.incremental(), processed.matched(), processed.noMatch(),
                    processed.hardNoEvents(), processed.regex(), processed.failed(), processed.status());
            if (mainLogger != null) {
                mainLogger.write("Completed post-source-sync AED retry | reason=" + retryReason
                        + " | eligible=" + result.eligible()
                        + " | matched=" + result.matched()
                        + " | fullWindow=" + result.fullWindowCandidates()
                        + " | incremental=" + result.incrementalCandidates()
                        + " | failures=" + result.failures(), LogLevel.INFO);
            }
            return result;
        } catch (RuntimeException exception) {
            if (mainLogger != null) {
                mainLogger.write("Post-source-sync AED retry failed | reason=" + retryReason, LogLevel.INFO);
                mainLogger.write(exception, LogLevel.INFO);
            }
            // A failure is reported as one failure with all other counts zero.
            return new AedNoMatchRetryService.RetryResult(0, 0, 0, 0, 0, 0, 0, 0, 1, AedRefreshSession.Status.FAILED);
        } finally {
            // Memory usage is logged after both success and failure.
            logNoGuiMemoryUsage("After AED refresh: " + retryReason);
        }
    }

    public static AedNoMatchRetryService.RetryResult resumePendingAedRefresh() {
        return retryAedAssignmentsAfterSourceSync("explicit AED refresh resume");
    }

    public static AedRefreshCoordinator.TargetRefreshResult resumePendingAedRefreshWithSummary() {
        String retryReason = "explicit AED refresh resume";
        try {
            sendMessageToProgressWait("Refreshing AEDs");
            if (progressWaitHandler.getCurrentProgressWait() != null) {
                progressWaitHandler.getCurrentProgressWait()
                        .setCancelAction(AedRefreshCoordinator::cancelActiveSession);
            }
            if (mainLogger != null) {
                mainLogger.write("Starting pending AED refresh | reason=" + retryReason, LogLevel.INFO);
            }
            AtomicLong lastAedProgressNanos = new AtomicLong();
            AedRefreshSession.ProgressListener progress = value -> {
                long now = System.nanoTime();
                long last = lastAedProgressNanos.get();
                if (!value.waitingForSports() && last != 0L && now - last < 250_000_000L
                        && value.visited() < value.total()) {
                    return;
                }
                lastAedProgressNanos.set(now);
                String aed = value.currentAed() == null ? "" : " | AED=" + value.currentAed();
                String waiting = value.waitingForSports() ? " | waiting for sports data" : "";
                sendMessageToProgressWait("Refreshing AEDs" + aed + " | visited=" + value.visited()
                        + "/" + value.total() + waiting);
            };
            return AedRefreshCoordinator.processPendingThroughSportsBarrier(retryReason,
                    () -> awaitBossSportsRefreshBarrierWithRetry(retryReason), progress);
        } catch (RuntimeException exception) {
            if (mainLogger != null) {
                mainLogger.write("Pending AED refresh failed | reason=" + retryReason, LogLevel.INFO);
                mainLogger.write(exception, LogLevel.INFO);
            }
            // A failure comes back with an empty selection and zero counts.
            return AedRefreshCoordinator.TargetRefreshResult.failed(
                    new AedRefreshCoordinator.TargetSelection(List.of(), 0, 0, 0, 0, 0), 0, 0, 0);
        }
    }

    /**
     * Waits once on the barrier, then makes a single blocking load with a 60 000 ms timeout.
     */
    private static boolean awaitBossSportsRefreshBarrierWithRetry(String reason) {
        if (!shouldWaitForBossSportsData() || isSportsDataLoaded()) {
            return true;
        }
        if (awaitBossSportsRefreshBarrier(reason + " initial attempt")) {
            return true;
        }
        if (mainLogger != null) {
            mainLogger.write("Retrying Boss Sports refresh once before AED refresh | reason=" + reason, LogLevel.INFO);
        }
        return getEpgManger() != null && getEpgManger().loadBossSportsDataBlocking(false, 60_000L);
    }

    /**
     * This is the cancellable form. Cancellation is checked before each step, and the retry future
     * is polled in 250 ms slices so a cancel is noticed within about that long. The 60 s deadline
     * is only checked after a slice times out. With a null supplier, the loop ends only on a
     * result, an error or the deadline.
     */
    static boolean awaitBossSportsRefreshBarrierWithRetry(String reason, BooleanSupplier cancellationRequested) {
        if (!shouldWaitForBossSportsData() || isSportsDataLoaded()) {
            return true;
        }
        if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            return false;
        }
        if (awaitBossSportsRefreshBarrier(reason + " initial attempt", cancellationRequested)) {
            return true;
        }
        if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            return false;
        }
        if (mainLogger != null) {
            mainLogger.write("Retrying Boss Sports refresh once before AED refresh | reason=" + reason, LogLevel.INFO);
        }
        if (getEpgManger() == null) {
            return false;
        }
        CompletableFuture<EpgManager.SportsRefreshResult> retry = refreshBossSportsDataIfEligible();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (cancellationRequested == null || !cancellationRequested.getAsBoolean()) {
            try {
                EpgManager.SportsRefreshResult result = retry.get(250, TimeUnit.MILLISECONDS);
                // A ready result is not trusted alone; readiness must still hold for the current
                // database and generation.
                return result != null && result.ready() && isSportsDataLoaded();
            } catch (TimeoutException ignored) {
                if (System.nanoTime() >= deadline) {
                    return false;
                }
            } catch (InterruptedException exception) {
                // The interrupt flag is restored so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                return false;
            } catch (ExecutionException | RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    public static void deferExactResponsePrewarmUntilSportsReady(String reason) {
        if (!shouldWaitForBossSportsData() || shuttingDown) {
            return;
        }
        String deferredReason = reason != null && !reason.isBlank() ? reason : "sports-data-not-ready";
        // compareAndSet keeps the first reason and logs only once. Later calls still trigger a
        // refresh below.
        if (deferredExactResponsePrewarmReason.compareAndSet(null, deferredReason) && mainLogger != null) {
            mainLogger.write("Deferring exact XC response prewarm until Boss Sports data is ready | reason="
                    + deferredReason, LogLevel.INFO);
        }
        refreshBossSportsDataIfEligible();
    }

    /**
     * Readiness is bound to whatever database and generation are current at the moment of the
     * call.
     */
    public static void setSportsDataLoaded(boolean sportsDataLoaded) {
        IPTVBoss.sportsDataLoaded = sportsDataLoaded;
        if (sportsDataLoaded) {
            sportsDataDatabase = getDatabase();
            sportsDataRuntimeGeneration = runtimeGeneration.get();
        } else {
            invalidateSportsDataReadiness();
        }
    }

    /**
     * A completion for an older database or generation is ignored, so a late result cannot mark
     * the new runtime ready. A clear only takes effect when it matches the recorded pair, so a
     * stale clear cannot wipe newer readiness.
     */
    public static void setSportsDataLoaded(boolean sportsDataLoaded,
                                           io.github.mivivia.iptvboss.database.Database database,
                                           long generation) {
        if (sportsDataLoaded) {
            if (database == null || database != getDatabase() || generation != runtimeGeneration.get()) {
                return;
            }
            IPTVBoss.sportsDataLoaded = true;
            sportsDataDatabase = database;
            sportsDataRuntimeGeneration = generation;
        } else if (sportsDataDatabase == database && sportsDataRuntimeGeneration == generation) {
            invalidateSportsDataReadiness();
        }
    }

    public static boolean isGuiStartupSourceSyncAllowed() {
        return guiStartupSourceSyncAllowed;
    }

    public static long getRuntimeGeneration() {
        return runtimeGeneration.get();
    }

    public static boolean isCurrentRuntimeGeneration(long generation) {
        return runtimeGeneration.get() == generation;
    }

    private static void invalidateSportsDataReadiness() {
        sportsDataLoaded = false;
        sportsDataDatabase = null;
        sportsDataRuntimeGeneration = Long.MIN_VALUE;
    }

    /**
     * Uses identity comparisons, and always fails while a database transition is running.
     */
    public static boolean isCurrentRuntimeContext(io.github.mivivia.iptvboss.database.Database expectedDatabase,
                                                  EpgManager expectedEpgManager,
                                                  long generation) {
        return expectedDatabase != null
                && expectedEpgManager != null
                && !isDatabaseTransitionInProgress()
                && isCurrentRuntimeGeneration(generation)
                && getEpgManger() == expectedEpgManager
                && getDatabase() == expectedDatabase;
    }

    /**
     * Sets a per-thread execution database for the action and restores the previous one
     * afterwards, even if the action throws. Nested calls unwind correctly. A null database clears
     * the override for the duration.
     */
    public static <T> T withExecutionDatabase(io.github.mivivia.iptvboss.database.Database executionDatabase,
                                              Supplier<T> action) {
        Objects.requireNonNull(action, "action");
        io.github.mivivia.iptvboss.database.Database previous = syncExecutionDatabase.get();
        if (executionDatabase == null) {
            syncExecutionDatabase.remove();
        } else {
            syncExecutionDatabase.set(executionDatabase);
        }
        try {
            return action.get();
        } finally {
            // remove() rather than set(null), so no entry is left on pooled threads.
            if (previous == null) {
                syncExecutionDatabase.remove();
            } else {
                syncExecutionDatabase.set(previous);
            }
        }
    }

    /**
     * Only a successful cloud backup with cloud sync enabled and a Dropbox or Google Drive
     * provider qualifies.
     */
    static boolean shouldNotifyExternalCloudReload(Utils.BackupDatabaseResult backupDatabaseResult,
                                                   io.github.mivivia.iptvboss.utils.DatabaseSyncProvider databaseSyncProvider) {
        return backupDatabaseResult != null
                && backupDatabaseResult.cloudSyncEnabled()
                && backupDatabaseResult.cloudBackupOutcome() == Utils.CloudBackupOutcome.SUCCESS
                && (databaseSyncProvider == io.github.mivivia.iptvboss.utils.DatabaseSyncProvider.DROPBOX
                || databaseSyncProvider == io.github.mivivia.iptvboss.utils.DatabaseSyncProvider.GOOGLE_DRIVE);
    }

    public static boolean isDatabaseTransitionInProgress() {
        return databaseTransitionInProgress.get();
    }

    public static DatabaseRestoreState getDatabaseRestoreState() {
        return databaseRestoreState.get();
    }

    /**
     * RECOVERY_REQUIRED counts as in progress here.
     */
    public static boolean isDatabaseRestoreInProgress() {
        DatabaseRestoreState state = databaseRestoreState.get();
        return state != DatabaseRestoreState.IDLE
                && state != DatabaseRestoreState.SUCCEEDED
                && state != DatabaseRestoreState.FAILED;
    }

    public static boolean isDatabaseRestoreRecoveryRequired() {
        return databaseRestoreState.get() == DatabaseRestoreState.RECOVERY_REQUIRED;
    }

    /**
     * Once set, RECOVERY_REQUIRED makes beginDatabaseRestore reject every new restore.
     */
    public static void markDatabaseRestoreRecoveryRequired(String reason) {
        finishDatabaseRestore(true, reason);
    }

    private static void beginDatabaseRestore(String reason,
                                             boolean adminRestoreReservationAlreadyHeld) {
        DatabaseRestoreState current;
        // The compare-and-set loop makes claiming DRAINING atomic, so two concurrent callers
        // cannot both pass the state check.
        do {
            current = databaseRestoreState.get();
            if (current != DatabaseRestoreState.IDLE
                    && current != DatabaseRestoreState.SUCCEEDED
                    && current != DatabaseRestoreState.FAILED) {
                throw new DBBackupManager.RestoreException(
                        "Another database restore is already in progress.", false);
            }
        } while (!databaseRestoreState.compareAndSet(current, DatabaseRestoreState.DRAINING));
        DatabaseRestoreState previousState = current;
        try {
            awaitDatabaseRestoreAdmission(reason, adminRestoreReservationAlreadyHeld);
        } catch (RuntimeException admissionFailure) {
            // Moving to FAILED on admission failure lets a later restore begin.
            setDatabaseRestoreState(DatabaseRestoreState.FAILED, reason + " admission failed");
            throw admissionFailure;
        }
        if (mainLogger != null) {
            mainLogger.write("Database restore admitted | reason=" + reason
                    + " | previousState=" + previousState, LogLevel.INFO);
        }
    }

    private static void awaitDatabaseRestoreAdmission(String reason,
                                                      boolean adminRestoreReservationAlreadyHeld) {
        // The field is read once so a concurrent stopXC cannot null it mid-check. With no server
        // there is nothing to drain.
        XCServer server = xcServer;
        if (server == null) {
            return;
        }
        // A caller that already holds the admin restore reservation skips the queued restore and
        // reload checks, since those reflect its own reservation.
        if (!adminRestoreReservationAlreadyHeld && server.hasAdminRestoreQueued()) {
            throw new DBBackupManager.RestoreException(
                    "Another restore is already admitted by the XC admin coordinator.", false);
        }
        if (!adminRestoreReservationAlreadyHeld && server.hasAdminReloadQueued()) {
            throw new DBBackupManager.RestoreException(
                    "A database reload is already admitted by the XC admin coordinator.", false);
        }
        if (getNoGuiRunning()) {
            throw new DBBackupManager.RestoreException(
                    "A database sync is already admitted and must finish before restore.", false);
        }

        // Polls every 50 ms for up to 30 s for queued admin mutations to drain. A timeout or an
        // interrupt leaves the state for beginDatabaseRestore to mark FAILED.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (server.hasAdminMutationQueued()) {
            if (System.nanoTime() >= deadline) {
                throw new DBBackupManager.RestoreException(
                        "Timed out draining an admitted admin mutation before restore.", false);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DBBackupManager.RestoreException(
                        "Restore admission was interrupted while draining admin mutations.", e, false);
            }
        }
        if (mainLogger != null) {
            mainLogger.write("Database restore mutation admission drained | reason=" + reason, LogLevel.INFO);
        }
    }

    private static void setDatabaseRestoreState(DatabaseRestoreState state, String reason) {
        // A plain set, not compare-and-set; callers must already own the restore.
        databaseRestoreState.set(state);
        if (mainLogger != null) {
            mainLogger.write("Database restore state | state=" + state
                    + " | reason=" + reason, LogLevel.INFO);
        }
    }

    private static void finishDatabaseRestore(boolean recoveryRequired, String reason) {
        // A normal finish returns to IDLE, not SUCCEEDED.
        setDatabaseRestoreState(
                recoveryRequired ? DatabaseRestoreState.RECOVERY_REQUIRED : DatabaseRestoreState.IDLE,
                reason);
    }
}
