/*
 * Runs at most one headless sync at a time on a single daemon worker thread. start claims the
 * active flag, clears any earlier cancellation and queues run. run passes
 * IPTVBoss.runHeadlessServerSync a cancellation check and update as its reporter, then clears the
 * flag. Phase and message are volatile, so status readers on other threads see the worker's latest
 * update.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs NoGUI syncs inside the headless XC Server, one at a time, on a worker thread. The worker
 * reports its progress through a StatusReporter and stops when cancellation is requested.
 */
public final class XCBackgroundSyncCoordinator {

    public enum StartResult {
        ACCEPTED,
        BUSY
    }

    public enum Phase {
        IDLE,
        PREPARING,
        SYNCING_SOURCES,
        SYNCING_EPGS,
        BUILDING_OUTPUTS,
        BACKING_UP,
        RESTORING,
        REBUILDING_CACHE,
        DEGRADED
    }

    @FunctionalInterface
    public interface StatusReporter {
        void update(Phase phase, String currentItem, String message);
    }

    /**
     * The daemon thread keeps a queued or running sync from holding the JVM open at exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xc-background-sync");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean cancellationRequested = new AtomicBoolean();
    private volatile Phase phase = Phase.IDLE;
    private volatile String message = "";

    /**
     * Starts a sync unless one is running. The run id names the run in the sync history.
     */
    public StartResult start(NoGuiSyncContext context, boolean scheduled) {
        // compareAndSet checks and claims the flag in one atomic step, so two concurrent callers
        // cannot both get ACCEPTED.
        if (!active.compareAndSet(false, true)) {
            return StartResult.BUSY;
        }
        // Cleared before queueing, so a cancellation left from the previous run does not stop this
        // one at its first check.
        cancellationRequested.set(false);
        String newRunId = UUID.randomUUID().toString();
        update(Phase.PREPARING, "", "Sync queued");
        try {
            worker.submit(() -> run(context, scheduled, newRunId));
        } catch (RejectedExecutionException e) {
            // The executor refuses tasks after shutdown; the claimed flag is released here, or
            // isActive would stay true with no worker to clear it.
            active.set(false);
            update(Phase.IDLE, "", "XC Server is shutting down");
            return StartResult.BUSY;
        }
        return StartResult.ACCEPTED;
    }

    public boolean isActive() {
        return active.get();
    }

    public boolean isCancellationRequested() {
        return cancellationRequested.get();
    }

    /** Asks the running sync to stop at its next check; false when none runs. */
    boolean requestCancellation() {
        if (!active.get()) {
            return false;
        }
        cancellationRequested.set(true);
        return true;
    }

    Phase phase() {
        return phase;
    }

    String message() {
        return message;
    }

    void shutdown() {
        // Cancellation is set first so a running sync stops at its next check; shutdown lets the
        // current task end and refuses any new one.
        cancellationRequested.set(true);
        worker.shutdown();
    }

    private void run(NoGuiSyncContext context, boolean scheduled, String id) {
        try {
            IPTVBoss.runHeadlessServerSync(context, scheduled, id, cancellationRequested::get, this::update);
            // A DEGRADED phase reported by the sync itself is kept rather than overwritten with
            // the finished message.
            if (phase != Phase.DEGRADED) {
                update(Phase.IDLE, "", cancellationRequested.get() ? "Sync cancelled" : "Sync finished");
            }
        } catch (RuntimeException e) {
            update(Phase.DEGRADED, "", "Sync failed: " + e.getMessage());
            XCServer server = IPTVBoss.getXCServer();
            if (server != null) {
                server.getXcLogger().write(e, LogLevel.INFO);
            }
        } finally {
            // Runs on every exit, including failures that are not RuntimeException, so the next
            // start is not answered BUSY forever.
            active.set(false);
        }
    }

    private void update(Phase newPhase, String item, String text) {
        phase = newPhase;
        String base = text == null ? "" : text;
        // Example: item "EPG 2" and text "Syncing" give "Syncing (EPG 2)"; a null or blank item
        // leaves the text as it is, and a null text becomes "".
        message = item == null || item.isBlank() ? base : base + " (" + item + ")";
    }
}
