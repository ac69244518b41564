package io.github.mivivia.iptvboss.server;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps player requests and runtime changeovers (database swaps, runtime rebuilds) apart. A
 * changeover waits for the requests already being served, and requests arriving while one is
 * open are answered 503 so players retry.
 */
public final class XCServingAvailability {
    /** How long a changeover waits for requests in flight before it proceeds anyway. */
    private static final long DRAIN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /** Closing ends the changeover it was opened for; a second close does nothing. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private final AtomicInteger changeovers = new AtomicInteger();
    private final AtomicInteger inFlight = new AtomicInteger();

    Scope begin() {
        changeovers.incrementAndGet();
        awaitDrained();
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                changeovers.decrementAndGet();
            }
        };
    }

    /**
     * Admits a request unless a changeover is open. Every admitted request must call exit.
     */
    boolean tryEnter() {
        inFlight.incrementAndGet();
        if (changeovers.get() > 0) {
            exit();
            return false;
        }
        return true;
    }

    void exit() {
        if (inFlight.decrementAndGet() <= 0) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    boolean isChangeoverActive() {
        return changeovers.get() > 0;
    }

    private synchronized void awaitDrained() {
        long deadline = System.currentTimeMillis() + DRAIN_TIMEOUT_MILLIS;
        while (inFlight.get() > 0) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                return;
            }
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
