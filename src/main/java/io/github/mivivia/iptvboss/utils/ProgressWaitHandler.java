package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Keeps the register of running progress operations: each ProgressWait, and each background
 * producer that works without one, owns an Ownership from registration until it is released.
 * The register tells whether the GUI must stay blocked and whether closing the program has to
 * wait. Once a shutdown is pending, no new shutdown-blocking operation is accepted.
 */
public class ProgressWaitHandler {

    /**
     * LOCAL shows the overlay on the pane it was given; APPLICATION on the whole window.
     */
    public enum PresentationScope { LOCAL, APPLICATION }

    public enum LifecycleState { RUNNING, SUCCEEDED, FAILED }

    /**
     * What the lifecycle listener receives when an operation starts or ends.
     */
    public record OperationSnapshot(long id, String operationKind, LifecycleState state, String title,
                                    String workerName, long ageMillis, boolean guiBlocking,
                                    boolean shutdownBlocking) {}

    private enum ShutdownPhase { NONE, PENDING, RUNNING }

    /**
     * One registered operation. Releasing it removes it from the register; only the first
     * release counts.
     */
    public final class Ownership {
        private final long id;
        private final String operationKind;
        private final ProgressWait progressWait;
        private final String title;
        private final boolean shutdownBlocking;
        private final PresentationScope presentationScope;
        private final long startedNanos = System.nanoTime();
        private volatile boolean guiBlocking;
        private volatile Runnable cancelAction;
        private volatile Thread worker;
        private volatile boolean cancellationRequested;
        private volatile boolean released;

        private Ownership(String operationKind, ProgressWait progressWait, String title, boolean guiBlocking,
                          boolean shutdownBlocking, PresentationScope presentationScope, Runnable cancelAction) {
            this.id = nextId.incrementAndGet();
            this.operationKind = operationKind;
            this.progressWait = progressWait;
            this.title = title;
            this.guiBlocking = guiBlocking;
            this.shutdownBlocking = shutdownBlocking;
            this.presentationScope = presentationScope;
            this.cancelAction = cancelAction;
        }

        public void setWorker(Thread worker) {
            this.worker = worker;
        }

        public void markCancellationRequested() {
            cancellationRequested = true;
        }

        public void release(LifecycleState state) {
            synchronized (ProgressWaitHandler.this) {
                if (released) {
                    return;
                }
                released = true;
                active.remove(id);
            }
            notifyLifecycle(snapshot(state));
            notifyChange();
        }

        private OperationSnapshot snapshot(LifecycleState state) {
            Thread thread = worker;
            return new OperationSnapshot(id, operationKind, state, title, thread == null ? null : thread.getName(),
                    (System.nanoTime() - startedNanos) / 1_000_000L, guiBlocking, shutdownBlocking);
        }

        private String describe() {
            return "#" + id + " " + title + (cancellationRequested ? " (cancelling)" : "")
                    + (presentationScope == null ? "" : " [" + presentationScope + "]");
        }
    }

    private final AtomicLong nextId = new AtomicLong();
    private final Map<Long, Ownership> active = new LinkedHashMap<>();
    private ShutdownPhase shutdownPhase = ShutdownPhase.NONE;
    private volatile Runnable changeListener;
    private volatile Consumer<OperationSnapshot> lifecycleListener;

    /**
     * Registers a ProgressWait. Returns null, and the operation must not run, when it would block
     * shutdown while a shutdown is pending or running.
     */
    public Ownership registerIfAllowed(ProgressWait progressWait, String title, boolean guiBlocking,
                                       boolean shutdownBlocking, boolean cancellable,
                                       PresentationScope presentationScope, Runnable cancelAction) {
        return register("progress-wait", progressWait, title, guiBlocking, shutdownBlocking,
                cancellable ? cancelAction : null, presentationScope);
    }

    /**
     * Registers background work that shows no ProgressWait of its own, under the same rule as
     * registerIfAllowed.
     */
    public Ownership registerProducer(String title, boolean guiBlocking, boolean shutdownBlocking,
                                      boolean cancellable, Runnable cancelAction) {
        return register("producer", null, title, guiBlocking, shutdownBlocking,
                cancellable ? cancelAction : null, null);
    }

    private Ownership register(String kind, ProgressWait progressWait, String title, boolean guiBlocking,
                               boolean shutdownBlocking, Runnable cancelAction, PresentationScope scope) {
        Ownership ownership;
        synchronized (this) {
            if (shutdownBlocking && shutdownPhase != ShutdownPhase.NONE) {
                return null;
            }
            ownership = new Ownership(kind, progressWait, title, guiBlocking, shutdownBlocking, scope, cancelAction);
            active.put(ownership.id, ownership);
        }
        notifyLifecycle(ownership.snapshot(LifecycleState.RUNNING));
        notifyChange();
        return ownership;
    }

    public synchronized boolean inProgress() {
        return !active.isEmpty();
    }

    public synchronized boolean hasGuiBlockingOperations() {
        return active.values().stream().anyMatch(ownership -> ownership.guiBlocking);
    }

    public synchronized boolean hasShutdownBlockingOperations() {
        return active.values().stream().anyMatch(ownership -> ownership.shutdownBlocking);
    }

    /**
     * The shutdown-blocking operations for the log, e.g. "#3 Syncing Sources, #5 Writing EPG".
     */
    public synchronized String describeShutdownBlockingOperations() {
        List<String> descriptions = new ArrayList<>();
        for (Ownership ownership : active.values()) {
            if (ownership.shutdownBlocking) {
                descriptions.add(ownership.describe());
            }
        }
        return descriptions.isEmpty() ? "none" : String.join(", ", descriptions);
    }

    /**
     * The ProgressWait registered last that is still running, or null.
     */
    public synchronized ProgressWait getCurrentProgressWait() {
        ProgressWait current = null;
        for (Ownership ownership : active.values()) {
            if (ownership.progressWait != null) {
                current = ownership.progressWait;
            }
        }
        return current;
    }

    public void setGuiBlocking(Ownership ownership, boolean guiBlocking) {
        if (ownership == null) {
            return;
        }
        ownership.guiBlocking = guiBlocking;
        notifyChange();
    }

    public void setCancellationAction(Ownership ownership, Runnable cancelAction) {
        if (ownership != null) {
            ownership.cancelAction = cancelAction;
        }
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setLifecycleListener(Consumer<OperationSnapshot> lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    /**
     * A shutdown was asked for: from now on no shutdown-blocking operation is accepted.
     */
    public synchronized void markShutdownPending() {
        if (shutdownPhase == ShutdownPhase.NONE) {
            shutdownPhase = ShutdownPhase.PENDING;
        }
    }

    /**
     * Asks every shutdown-blocking operation to stop: a ProgressWait through its own cancellation,
     * a producer through its cancel action.
     */
    public void requestCancellationForShutdown() {
        List<Ownership> blocking = new ArrayList<>();
        synchronized (this) {
            for (Ownership ownership : active.values()) {
                if (ownership.shutdownBlocking) {
                    blocking.add(ownership);
                }
            }
        }
        for (Ownership ownership : blocking) {
            if (ownership.progressWait != null) {
                ownership.progressWait.requestCancellation();
                continue;
            }
            if (ownership.cancellationRequested) {
                continue;
            }
            ownership.markCancellationRequested();
            Runnable action = ownership.cancelAction;
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Takes the shutdown gate: true only when nothing blocks shutdown and no shutdown runs yet.
     */
    public synchronized boolean tryBeginShutdown() {
        if (shutdownPhase == ShutdownPhase.RUNNING || hasShutdownBlockingOperations()) {
            return false;
        }
        shutdownPhase = ShutdownPhase.RUNNING;
        return true;
    }

    /**
     * A shutdown failed before its cleanup began: operations are accepted again as before.
     */
    public synchronized void resetShutdownAfterFailure() {
        shutdownPhase = ShutdownPhase.NONE;
    }

    /**
     * A shutdown failed after its cleanup began: new blocking operations stay refused, and the
     * gate may be taken again for a retry.
     */
    public synchronized void retainShutdownBlockForRetry() {
        shutdownPhase = ShutdownPhase.PENDING;
    }

    private void notifyChange() {
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }

    private void notifyLifecycle(OperationSnapshot snapshot) {
        Consumer<OperationSnapshot> listener = lifecycleListener;
        if (listener != null) {
            listener.accept(snapshot);
        }
    }
}
