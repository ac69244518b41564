/*
 * Tests LayoutHealthPresentation, which turns a layout into a health Summary and decides which
 * groups and channels an editor focus or a metadata filter selects. The Summary holds group and
 * channel counts, problem counts, the last output status and an overall state. Layouts come from
 * the in-memory layout in TestLayouts. The source channel behind each layout channel comes from
 * the map filled by mapped(), which the lookup function reads, so a channel never passed through
 * mapped() has no source. summarize also takes the attention checks to apply, a resolver from
 * layout id to layout for linked groups, and an optional list of sync runs.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutHealthPresentation.AttentionChecks;
import io.github.mivivia.iptvboss.panels.LayoutHealthPresentation.Focus;
import io.github.mivivia.iptvboss.panels.LayoutHealthPresentation.Level;
import io.github.mivivia.iptvboss.panels.LayoutHealthPresentation.Summary;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static io.github.mivivia.iptvboss.panels.TestLayouts.channel;
import static io.github.mivivia.iptvboss.panels.TestLayouts.group;
import static io.github.mivivia.iptvboss.panels.TestLayouts.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayoutHealthPresentationTest {

    /**
     * ALL switches on all eleven attention checks and NONE switches all of them off; the tests
     * below pick single flags by position.
     */
    private static final AttentionChecks ALL = new AttentionChecks(true, true, true, true, true, true, true, true, true, true, true);
    private static final AttentionChecks NONE = new AttentionChecks(false, false, false, false, false, false, false, false, false, false, false);

    /**
     * A fresh map for each test method, because JUnit creates a new instance per test, so mappings
     * never leak between tests.
     */
    private final Map<LayoutChannel, Channel> sources = new HashMap<>();
    private final Function<LayoutChannel, Channel> lookup = sources::get;

    /**
     * Records the source for a layout channel and returns the layout channel, so it can be used
     * inline while groups are built.
     */
    private LayoutChannel mapped(LayoutChannel layoutChannel, Channel channel) {
        sources.put(layoutChannel, channel);
        return layoutChannel;
    }

    /**
     * One layout with every kind of problem: an unmapped live channel without a logo, a channel
     * gone from its source, a duplicated custom number, an empty group, an empty group that
     * ignores that check, a disabled VOD group, and a linked group whose target is gone.
     */
    private TestLayouts.MemoryLayout troubledLayout() {
        TestLayouts.MemoryLayout layout = new TestLayouts.MemoryLayout(1, "Main");
        LayoutGroup live = group(10, 1, "News", Category.Type.LIVE, true);
        LayoutGroup empty = group(11, 1, "Empty", Category.Type.LIVE, true);
        LayoutGroup ignoredEmpty = group(12, 1, "Later", Category.Type.LIVE, true);
        ignoredEmpty.setIgnoreEmptyGroupHealth(true);
        LayoutGroup vod = group(13, 1, "Films", Category.Type.VOD, false);
        // The last two arguments are the target layout 99 and the target group 5. The resolvers in
        // these tests return null for 99, so this link counts as broken.
        LinkedLayoutGroup broken = new LinkedLayoutGroup(14, "Linked", 1, 14, true, new ArrayList<>(),
                Category.Type.LIVE, false, false, "", 99, 5);
        // Channels 1 and 2 share custom number 7. Channel 2's source has no EPG mapping and no
        // logo. Channel 3 has no source at all, and channel 4 is disabled.
        layout.add(live,
                        mapped(channel(1, 1, 10, Category.Type.LIVE, true, 7), source(Category.Type.LIVE, 5, "news.uk", "logo")),
                        mapped(channel(2, 1, 10, Category.Type.LIVE, true, 7), source(Category.Type.LIVE, -200, "", "")),
                        channel(3, 1, 10, Category.Type.LIVE, true, 0),
                        mapped(channel(4, 1, 10, Category.Type.LIVE, false, 0), source(Category.Type.LIVE, -200, "", "")))
                .add(empty)
                .add(ignoredEmpty)
                .add(vod, mapped(channel(5, 1, 13, Category.Type.VOD, true, 0), source(Category.Type.VOD, -200, "", "")))
                .add(broken);
        return layout;
    }

    @Test
    void summaryCountsWhatIsOutputAndListsTheProblems() {
        // No sync runs are passed (null), so the output status comes only from the layout's own
        // metadata, which is unset here.
        Summary summary = LayoutHealthPresentation.summarize(troubledLayout(), ALL, id -> null, lookup, null);

        // The linked group counts as a live group, so the four live groups are News, Empty, Later
        // and Linked. The VOD group is disabled.
        assertEquals(4, summary.liveGroups());
        assertEquals(4, summary.enabledLiveGroups());
        assertEquals(1, summary.emptyLiveGroups(), "the group that ignores the empty check is not counted");
        assertEquals(1, summary.vodGroups());
        assertEquals(0, summary.enabledVodGroups());
        // Channels 1 to 4 are live, and 3 of them are enabled. Only channel 2 counts as unmapped,
        // because channel 4 is disabled and channel 3 has no source to map.
        assertEquals(4, summary.liveChannels());
        assertEquals(3, summary.enabledLiveChannels());
        assertEquals(1, summary.unmappedChannels(), "the disabled unmapped channel is not counted");
        assertEquals(1, summary.missingLiveLogos());
        assertEquals(0, summary.missingVodLogos(), "a disabled group's channels are not checked");
        // The sharing of number 7 by channels 1 and 2 counts as one duplicate. Channel 3, which
        // has no source, is the one missing source channel.
        assertEquals(1, summary.brokenLinks());
        assertEquals(1, summary.missingSourceChannels());
        assertEquals(1, summary.duplicateChannelNumbers());
        // With no output metadata and no runs, the last attempt reads Never, and the reason ends
        // by noting that no output exists yet.
        assertEquals("Never", summary.lastAttempt());
        assertEquals(Level.ATTENTION, summary.state().level());
        assertEquals("Needs attention", summary.state().label());
        assertEquals("source-health-warning", summary.state().styleClass());
        // The reason joins the problem texts with " · ", in the order of the checks, starting with
        // unmapped channels and then missing logos.
        assertTrue(summary.state().reason().startsWith("1 unmapped live channel · 1 live channel without a logo"),
                summary.state().reason());
        assertTrue(summary.state().reason().contains("no output has been generated yet"));
    }

    @Test
    void onlyTheChecksSwitchedOnMarkALayoutAndADisabledLayoutIsNeutral() {
        TestLayouts.MemoryLayout layout = troubledLayout();
        layout.setOutputMetadata(1_000L, 1_000L, "success", "M3U", "");
        // With every check off, even this troubled layout is HEALTHY.
        assertEquals(Level.HEALTHY, LayoutHealthPresentation.summarize(layout, NONE, id -> null, lookup, null).state().level());

        // Only the ninth flag is on. The failed output then marks the layout on its own, and the
        // reason names only that failure.
        AttentionChecks onlyFailures = new AttentionChecks(false, false, false, false, false, false, false, false, true, false, false);
        // The arguments give a later attempt (2000) than the last success (1000), a failed status
        // and the error text that outputError returns.
        layout.setOutputMetadata(2_000L, 1_000L, "failed", "M3U", "disk full");
        Summary failed = LayoutHealthPresentation.summarize(layout, onlyFailures, id -> null, lookup, null);
        assertEquals(Level.ATTENTION, failed.state().level());
        assertEquals("The last output failed.", failed.state().reason());
        assertEquals("disk full", failed.outputError());

        // A disabled layout is NEUTRAL and labelled Disabled even with all checks on, so disabling
        // overrides every problem.
        layout.setEnabled(false);
        Summary disabled = LayoutHealthPresentation.summarize(layout, ALL, id -> null, lookup, null);
        assertEquals(Level.NEUTRAL, disabled.state().level());
        assertEquals("Disabled", disabled.state().label());
    }

    @Test
    void linkedGroupsCountTheChannelsOfTheGroupTheyLinkTo() {
        TestLayouts.MemoryLayout template = new TestLayouts.MemoryLayout(2, "Template");
        LayoutGroup sports = group(20, 2, "Sports", Category.Type.LIVE, true);
        template.add(sports, mapped(channel(21, 2, 20, Category.Type.LIVE, true, 0), source(Category.Type.LIVE, -200, "", "logo")));
        TestLayouts.MemoryLayout layout = new TestLayouts.MemoryLayout(1, "Main");
        // The link targets layout 2 and group 20. The resolver returns the template for id 2, so
        // the link resolves, and its one channel is counted as this layout's live, unmapped
        // channel.
        layout.add(new LinkedLayoutGroup(30, "Sports", 1, 0, true, new ArrayList<>(), Category.Type.LIVE, false, false, "", 2, 20));

        Summary summary = LayoutHealthPresentation.summarize(layout, ALL, id -> id == 2 ? template : null, lookup, null);

        assertEquals(0, summary.brokenLinks());
        assertEquals(1, summary.liveChannels());
        assertEquals(1, summary.unmappedChannels());
    }

    @Test
    void aNewerNoGuiRunReplacesTheLayoutsOwnOutputRecord() {
        Layout layout = new TestLayouts.MemoryLayout(1, "Main");
        layout.setOutputMetadata(1_000L, 1_000L, "success", "M3U", "");
        // The runs are a finished success with M3U, a run with M3U and XML output and no end time,
        // and the newest run, which failed with neither output.
        List<SyncRunHistory> runs = List.of(
                run(2_000L, 3_000L, "success", true, false),
                run(5_000L, null, "running", true, true),
                run(9_000L, 9_500L, "failed", false, false));

        Summary summary = LayoutHealthPresentation.summarize(layout, ALL, id -> null, lookup, runs);

        // The failed run is newest but produced no output, so it is skipped. The run at 5000 is
        // newer than the layout's own record at 1000 and has no end, so it reads as running, and
        // its two output flags show as M3U + EPG.
        assertEquals("running", summary.outputStatus(), "a run without an end is still running; runs without output are ignored");
        assertEquals("M3U + EPG", summary.outputTypes());
        assertEquals(Level.ATTENTION, summary.state().level());
        assertEquals("An output is running.", summary.state().reason());
    }

    @Test
    void editorFocusSelectsTheGroupsAndChannelsBehindAProblem() {
        TestLayouts.MemoryLayout layout = troubledLayout();
        LayoutGroup live = layout.getLayoutGroup(10);
        LayoutGroup empty = layout.getLayoutGroup(11);
        LayoutGroup ignoredEmpty = layout.getLayoutGroup(12);

        // The News group matches the UNMAPPED focus through channel 2, but it is not empty. Empty
        // matches the empty-group focus, and Later does not, because it ignores that check.
        assertTrue(LayoutHealthPresentation.matchesGroupFocus(layout, live, Focus.UNMAPPED, id -> null, lookup));
        assertFalse(LayoutHealthPresentation.matchesGroupFocus(layout, live, Focus.EMPTY_LIVE_GROUPS, id -> null, lookup));
        assertTrue(LayoutHealthPresentation.matchesGroupFocus(layout, empty, Focus.EMPTY_LIVE_GROUPS, id -> null, lookup));
        assertFalse(LayoutHealthPresentation.matchesGroupFocus(layout, ignoredEmpty, Focus.EMPTY_LIVE_GROUPS, id -> null, lookup));
        assertTrue(LayoutHealthPresentation.ignoresHealthFocus(ignoredEmpty, Focus.EMPTY_LIVE_GROUPS));
        assertFalse(LayoutHealthPresentation.ignoresHealthFocus(ignoredEmpty, Focus.UNMAPPED));

        // CATEGORY returns the group's channels in the order they were added, so indexes 0 to 3
        // are channels 1 to 4.
        List<LayoutChannel> channels = layout.getChannels(io.github.mivivia.iptvboss.sources.SelectionType.CATEGORY, live);
        assertFalse(LayoutHealthPresentation.matchesChannelFocus(channels.get(0), Focus.UNMAPPED, lookup));
        assertTrue(LayoutHealthPresentation.matchesChannelFocus(channels.get(1), Focus.UNMAPPED, lookup));
        // The disabled channel 4 is left out of the UNMAPPED focus but still matches LIVE_GROUPS.
        assertFalse(LayoutHealthPresentation.matchesChannelFocus(channels.get(3), Focus.UNMAPPED, lookup), "disabled");
        assertTrue(LayoutHealthPresentation.matchesChannelFocus(channels.get(3), Focus.LIVE_GROUPS, lookup));
    }

    @Test
    void metadataFiltersMustAllMatchAndTheEpgFilterOnlyTakesLiveChannels() {
        Channel noEpgNoLogo = source(Category.Type.LIVE, -200, "", "");
        Channel mappedNoLogo = source(Category.Type.LIVE, -300, "", "");

        // Both filters on means a channel must lack both EPG and logo. The mapped source fails the
        // EPG part and passes when only the logo filter is on.
        assertTrue(LayoutHealthPresentation.matchesMetadataFilter(Category.Type.LIVE, noEpgNoLogo, true, true));
        assertFalse(LayoutHealthPresentation.matchesMetadataFilter(Category.Type.LIVE, mappedNoLogo, true, true));
        assertTrue(LayoutHealthPresentation.matchesMetadataFilter(Category.Type.LIVE, mappedNoLogo, false, true));
        // A VOD channel never passes the EPG filter, even with the same unmapped source settings.
        assertFalse(LayoutHealthPresentation.matchesMetadataFilter(Category.Type.VOD, noEpgNoLogo, true, false));
    }

    /**
     * Builds a sync run where only start, end, status and the M3U and XML output flags vary; the
     * other fields are fixed.
     */
    private static SyncRunHistory run(Long started, Long completed, String status, boolean m3u, boolean xml) {
        return new SyncRunHistory(0, null, null, "run", "scheduled", "device", started, completed, status,
                true, true, m3u, xml, 0, 0, 0, 0, 0, 0, "");
    }
}
