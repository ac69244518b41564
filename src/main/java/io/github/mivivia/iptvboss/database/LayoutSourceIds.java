package io.github.mivivia.iptvboss.database;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

/**
 * Per-layout cache of the source ids that a layout's enabled channels come from. Values are read
 * through the loader on first use and kept until invalidate(). A load that overlaps an invalidate
 * is handed to its caller but not kept, so the cache never holds a set read before a change that
 * was already reported.
 */
final class LayoutSourceIds {

    private final IntFunction<Set<Integer>> loader;
    private final ConcurrentHashMap<Integer, Set<Integer>> cache = new ConcurrentHashMap<>();
    /**
     * Raised by every invalidate; a load stores its result only if this did not move meanwhile.
     */
    private long generation;

    LayoutSourceIds(IntFunction<Set<Integer>> loader) {
        this.loader = loader;
    }

    Set<Integer> get(int layoutId) {
        Set<Integer> cached = cache.get(layoutId);
        if (cached != null) return cached;
        long startedAt;
        synchronized (this) {
            startedAt = generation;
        }
        Set<Integer> loaded = loader.apply(layoutId);
        synchronized (this) {
            if (generation == startedAt && loaded != null) cache.put(layoutId, loaded);
        }
        return loaded;
    }

    synchronized void invalidate() {
        generation++;
        cache.clear();
    }
}
