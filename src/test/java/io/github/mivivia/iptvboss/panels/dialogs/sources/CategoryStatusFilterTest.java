/*
 * Tests the constants of CategoryStatusFilter. ALL takes every category, even without a source,
 * and ACTIVE takes only included categories. STALE takes categories whose own sync time shows the
 * source's last sync did not see them, and none when the source never synced or is absent.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;

import org.junit.jupiter.api.Test;

class CategoryStatusFilterTest {

    private static final String LAST_SYNC = "2024-05-01T10:00";

    private static Source source(String lastSync) {
        // Only the last sync time varies. Id 7 matches the source id that the category builder
        // passes.
        return new M3USource(7, "Provider", "m3u", "http://localhost/list.m3u", false, lastSync, false, false, 30,
                "", false, "#0000FF", "#00FFFF", false, false, false, false, "", "", false, "", false, false, false, "");
    }

    private static Category category(String lastSync, boolean included) {
        // included decides ACTIVE, and lastSync is compared with the source's last sync for STALE.
        return new Category(Category.Type.LIVE, "1", "News", lastSync, included, 0, 7, false, false, -200);
    }

    @Test
    void allMatchesEveryCategoryAndActiveOnlyTheEnabledOnes() {
        Source source = source(LAST_SYNC);
        Category enabledStale = category("2024-04-01T10:00", true);
        Category disabledCurrent = category(LAST_SYNC, false);

        assertTrue(CategoryStatusFilter.ALL.matches(source, enabledStale));
        assertTrue(CategoryStatusFilter.ALL.matches(null, disabledCurrent));
        assertTrue(CategoryStatusFilter.ACTIVE.matches(source, enabledStale));
        assertFalse(CategoryStatusFilter.ACTIVE.matches(source, disabledCurrent));
    }

    @Test
    void staleMatchesCategoriesTheLastSyncDidNotSee() {
        Source synced = source(LAST_SYNC);

        assertTrue(CategoryStatusFilter.STALE.matches(synced, category("2024-04-01T10:00", true)));
        // A category seen by the last sync is not stale even when it is excluded, so STALE ignores
        // the included flag.
        assertFalse(CategoryStatusFilter.STALE.matches(synced, category(LAST_SYNC, false)));
        // A source that never synced, or no source at all, has no stale categories.
        assertFalse(CategoryStatusFilter.STALE.matches(source(null), category("2024-04-01T10:00", true)));
        assertFalse(CategoryStatusFilter.STALE.matches(null, category("2024-04-01T10:00", true)));
    }
}
