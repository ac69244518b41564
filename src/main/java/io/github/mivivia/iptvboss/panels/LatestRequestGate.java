package io.github.mivivia.iptvboss.panels;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lets only the most recently started request apply its result. Each request takes a generation
 * from {@link #next()}; a result is applied only while {@link #isCurrent(long)} still holds for
 * its generation. {@link #invalidate()} makes every generation handed out so far stale. Safe to
 * use from the FX thread and loader threads at once.
 */
final class LatestRequestGate {

    private final AtomicLong generation = new AtomicLong();

    /**
     * Starts a new request. Every generation returned before this call stops being current.
     */
    long next() {
        return generation.incrementAndGet();
    }

    /**
     * Makes all outstanding requests stale without starting a new one.
     */
    void invalidate() {
        generation.incrementAndGet();
    }

    /**
     * True only for the generation returned by the last {@link #next()}, and only until the next
     * call of {@link #next()} or {@link #invalidate()}.
     */
    boolean isCurrent(long requestGeneration) {
        return generation.get() == requestGeneration;
    }
}
