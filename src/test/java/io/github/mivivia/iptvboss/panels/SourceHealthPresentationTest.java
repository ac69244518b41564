/*
 * Tests the health badges of SourceHealthPresentation. forSync turns a last run status, run times
 * and a text sync time into a label, a style class and a reason. forEpgSource and forSource give
 * the badge for a whole source and are neutral when no source is selected.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgSource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceHealthPresentationTest {

    @Test
    void theBadgeFollowsTheLastSyncRun() {
        // A running status gets its own style even before a finish time exists. Empty inputs read
        // as Not synced.
        assertEquals("source-health-running", SourceHealthPresentation.forSync("running", 1_000L, null, null, null).styleClass());
        assertEquals("Not synced", SourceHealthPresentation.forSync(null, null, null, null, "").label());
        assertEquals("Healthy", SourceHealthPresentation.forSync("success", 1_000L, 2_000L, null, null).label());
        // A source synced before the run times were kept has only its text sync time.
        assertEquals("Healthy", SourceHealthPresentation.forSync(null, null, null, null, "2024-01-01T10:00").label());

        // An aborted run counts as a failure with the danger style. With a success time present,
        // the reason mentions the last success; with none at all, it ends by saying the source
        // never synced.
        SourceHealthPresentation.State failed = SourceHealthPresentation.forSync("aborted", 3_000L, 2_000L, 3_500L, null);
        assertEquals("source-health-danger", failed.styleClass());
        assertTrue(failed.reason().contains("Last success"), failed.reason());
        assertTrue(SourceHealthPresentation.forSync("failed", null, null, null, null).reason()
                .endsWith("It has never synced successfully."));
    }

    @Test
    void generatedGuidesAreHealthyWithoutSyncingAndNoSelectionIsNeutral() {
        // This source id is the one treated as a generated guide, so the failed last status below
        // still reads Healthy.
        EpgSource dummy = new EpgSource() {
        };
        dummy.setSourceid(-100);
        dummy.setLastStatus("failed");

        assertEquals("Healthy", SourceHealthPresentation.forEpgSource(dummy).label());
        assertEquals("source-health-neutral", SourceHealthPresentation.forEpgSource(null).styleClass());
        assertEquals("source-health-neutral", SourceHealthPresentation.forSource(null).styleClass());
    }
}
