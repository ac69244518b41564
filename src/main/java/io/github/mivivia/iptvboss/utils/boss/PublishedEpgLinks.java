/*
 * Chooses which EPG links a layout publishes: its own links when it outputs a layout EPG with at
 * least one non-blank link, otherwise the universal EPG links when those are enabled, otherwise
 * none.
 */
package io.github.mivivia.iptvboss.utils.boss;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.utils.Config;

/** Separated model for the paired BOSS EPG fields. */
public record PublishedEpgLinks(
        boolean universal,
        String raw,
        String gzip,
        String tinyRaw,
        String tinyGzip) {
    /**
     * Example: a layout that outputs EPG and has only a .gz link keeps its own set, with a blank
     * raw link; if both of its links are blank, it falls back to the universal set, marked
     * universal=true.
     */
    public static PublishedEpgLinks resolve(Layout layout, Config config) {
        if (layout.isOutputLayoutEpg()
                && (!clean(layout.getEPGLink()).isEmpty() || !clean(layout.getEPGGZLink()).isEmpty())) {
            return new PublishedEpgLinks(false,
                    clean(layout.getEPGLink()), clean(layout.getEPGGZLink()),
                    clean(layout.getTinyURLEPGLink()), clean(layout.getTinyURLEPGGZLink()));
        }
        if (config.isEnableUniversalEpg()) {
            return new PublishedEpgLinks(true,
                    clean(config.getEpgLink()), clean(config.getEpgGZLink()),
                    clean(config.getTinyURLEPGLink()), clean(config.getTinyURLEPGGZLink()));
        }
        return new PublishedEpgLinks(false, "", "", "", "");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
