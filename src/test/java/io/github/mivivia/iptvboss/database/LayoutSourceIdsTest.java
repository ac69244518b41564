/*
 * Tests that LayoutSourceIds caches the loader's result for each layout and reloads only after
 * invalidate. It also checks that a result whose load overlapped an invalidate is returned but not
 * kept.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutSourceIdsTest {

    @Test
    void cachesPerLayoutUntilInvalidated() {
        AtomicInteger loads = new AtomicInteger();
        // The loader returns layout × 10 plus the running load count, so each value shows which
        // load made it: layout 3 on the first load gives 31, and layout 4 on the second gives 42.
        LayoutSourceIds ids = new LayoutSourceIds(layout -> Set.of(layout * 10 + loads.incrementAndGet()));

        assertEquals(Set.of(31), ids.get(3));
        assertEquals(Set.of(31), ids.get(3));
        assertEquals(Set.of(42), ids.get(4));
        ids.invalidate();
        // The repeated get of layout 3 made no load, so after invalidate this is the third load: 3
        // × 10 + 3 = 33, and the count ends at 3.
        assertEquals(Set.of(33), ids.get(3));
        assertEquals(3, loads.get());
    }

    @Test
    void aLoadOverlappingAnInvalidateIsNotKept() {
        AtomicInteger loads = new AtomicInteger();
        AtomicReference<LayoutSourceIds> holder = new AtomicReference<>();
        LayoutSourceIds ids = new LayoutSourceIds(layout -> {
            // The first load sees a change reported while it runs.
            if (loads.incrementAndGet() == 1) holder.get().invalidate();
            return Set.of(loads.get());
        });
        holder.set(ids);

        // Load 1 hands back its value, but the invalidate made during it keeps that value out of
        // the cache. The next get therefore loads again and gets 2, and that value is kept.
        assertEquals(Set.of(1), ids.get(1));
        assertEquals(Set.of(2), ids.get(1));
        assertEquals(Set.of(2), ids.get(1));
    }
}
