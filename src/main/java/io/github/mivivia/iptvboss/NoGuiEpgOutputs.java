/*
 * Runs EPG exports through an injected writer, where a null layout means the universal output, and
 * tallies successes, failed output names and the skipped sources that EpgOutputWarnings collects
 * during each write. The universal output is written at most once, and repeat requests return the
 * first result. notes() turns the tallies into a one-line summary.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.epg.EpgOutputWarnings;
import io.github.mivivia.iptvboss.layouts.Layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class NoGuiEpgOutputs {
    private final Predicate<Layout> writer;

    private final List<String> failures = new ArrayList<>();

    private final Map<Integer, String> skippedSources = new LinkedHashMap<>();

    private int successes;

    private boolean universalAttempted;

    private boolean universalSucceeded;

    NoGuiEpgOutputs(Predicate<Layout> writer) {
        this.writer = writer;
    }

    /**
     * Each write is bracketed by begin and finish so warnings are gathered per export; finish sits
     * in finally so they are kept even if the writer throws, but then nothing is tallied.
     */
    boolean write(Layout layout) {
        if (layout == null) {
            if (universalAttempted)
                return universalSucceeded;
            universalAttempted = true;
        }
        EpgOutputWarnings.begin();
        boolean succeeded;
        try {
            succeeded = writer.test(layout);
        } finally {
            skippedSources.putAll(EpgOutputWarnings.finish());
        }
        if (succeeded)
            successes++;
        else
            failures.add(layout == null ? "Universal EPG" : layout.getName());
        if (layout == null)
            universalSucceeded = succeeded;
        return succeeded;
    }

    boolean universalAttempted() {
        return universalAttempted;
    }

    boolean hasSuccesses() {
        return successes > 0;
    }

    boolean hasFailures() {
        return !failures.isEmpty();
    }

    /**
     * Logs the warning summary on every call; two successes and a failed universal write give "EPG
     * exports: succeeded=2, failed=1; failed outputs=Universal EPG".
     */
    String notes() {
        String warning = EpgOutputWarnings.summary(skippedSources);
        EpgOutputWarnings.log(warning);
        return "EPG exports: succeeded=" + successes + ", failed=" + failures.size()
            + (failures.isEmpty() ? "" : "; failed outputs=" + String.join(", ", failures))
            + (warning.isBlank() ? "" : "; " + warning);
    }
}
