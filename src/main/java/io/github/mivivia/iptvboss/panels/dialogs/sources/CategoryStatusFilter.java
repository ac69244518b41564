package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;

/**
 * The status choice of the category manager: every category, only the active (enabled) ones, or
 * only the stale ones, which the source's last sync no longer saw. Active and stale are the same
 * counts the Sources dashboard shows and opens the manager with.
 */
public enum CategoryStatusFilter {
    ALL("All"),
    ACTIVE("Active"),
    STALE("Stale");

    private final String label;

    CategoryStatusFilter(String label) {
        this.label = label;
    }

    /**
     * A null source has no stale categories, so STALE then matches nothing.
     */
    public boolean matches(Source source, Category category) {
        return switch (this) {
            case ALL -> true;
            case ACTIVE -> category.isIncluded();
            case STALE -> source != null && source.isCategoryOutOfDate(category);
        };
    }

    @Override
    public String toString() {
        return label;
    }
}
