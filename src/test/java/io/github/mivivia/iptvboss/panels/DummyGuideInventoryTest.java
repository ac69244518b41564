/*
 * Tests DummyGuideInventory on in-memory fixtures: a dummy guide with source id -100 holding one
 * basic dummy channel and three AED channels, one layout built with TestLayouts, and a map from
 * layout channels to provider channels. League and event lookups are passed in as functions; the
 * league stub records each call so the test can check how often leagues are read. Time is fixed by
 * a UTC zone and an instant of noon on one day.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.Entry;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.EntryType;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.Snapshot;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.github.mivivia.iptvboss.panels.TestLayouts.channel;
import static io.github.mivivia.iptvboss.panels.TestLayouts.group;
import static io.github.mivivia.iptvboss.panels.TestLayouts.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DummyGuideInventoryTest {

    private static final ZoneId ZONE = ZoneId.of("UTC");
    private static final Instant NOW = Instant.parse("2024-05-10T12:00:00Z");

    /**
     * Maps each layout channel to its provider Channel, which holds a source id and tvg id; passed
     * in as sources::get.
     */
    private final Map<LayoutChannel, Channel> sources = new HashMap<>();

    /**
     * Sets both ids and a single name on any EPG channel and returns it for chaining.
     */
    private static <T extends EpgChannel> T named(T channel, String outputId, String originalId, String name) {
        channel.setId(outputId);
        channel.setOriginalId(originalId);
        channel.setNames(new ArrayList<>(List.of(name)));
        return channel;
    }

    private EpgSource dummyGuide() {
        // An empty anonymous subclass builds the guide in memory.
        EpgSource guide = new EpgSource() {
        };
        guide.setSourceid(-100);
        guide.addEpgChannel(named(new EpgDummyChannel(), "Dummy.1", "Dummy.1", "Plain"));
        // Football has output id AED.1, original id aed-1, leagues L1 and L2 as comma text with a
        // space, fallback Dummy.1 and an update stamp of 77.
        EpgAdvancedDummyChannel football = named(new EpgAdvancedDummyChannel(), "AED.1", "aed-1", "Football");
        football.setLeagueIds("L1, L2");
        football.setFallBackId("Dummy.1");
        football.setSettingsUpdated(77L);
        guide.addEpgChannel(football);
        // More football uses L1 only; Regex gets no leagues and is expected to report mode Regex,
        // not sports.
        EpgAdvancedDummyChannel moreFootball = named(new EpgAdvancedDummyChannel(), "AED.2", "aed-2", "More football");
        moreFootball.setLeagueIds("L1");
        guide.addEpgChannel(moreFootball);
        guide.addEpgChannel(named(new EpgAdvancedDummyChannel(), "AED.3", "aed-3", "Regex"));
        return guide;
    }

    private TestLayouts.MemoryLayout layout() {
        TestLayouts.MemoryLayout layout = new TestLayouts.MemoryLayout(1, "Main");
        LayoutGroup sports = group(10, 1, "Sports", Category.Type.LIVE, true);
        sports.setCustomSportsGroup(true);
        // Channels 1 and 2 sit in custom sports group 10 and point at guide -100 by output id and
        // by original id; channel 3 in group 11 has tvg id AED.2 but source 5.
        LayoutChannel byOutputId = channel(1, 1, 10, Category.Type.LIVE, true, 0);
        LayoutChannel byOriginalId = channel(2, 1, 10, Category.Type.LIVE, true, 0);
        LayoutChannel otherGuide = channel(3, 1, 11, Category.Type.LIVE, true, 0);
        sources.put(byOutputId, source(Category.Type.LIVE, -100, "AED.1", ""));
        sources.put(byOriginalId, source(Category.Type.LIVE, -100, "aed-1", ""));
        sources.put(otherGuide, source(Category.Type.LIVE, 5, "AED.2", ""));
        return layout.add(sports, byOutputId, byOriginalId).add(group(11, 1, "News", Category.Type.LIVE, true), otherGuide);
    }

    private static BossEvent event(String uid, String league, String start) {
        return new BossEvent(uid, uid, league, start, "A vs B", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    private final List<List<String>> leagueCalls = new ArrayList<>();

    /**
     * Returns both leagues whatever ids are asked for; L1 sets only the first abbreviation field
     * and L2 only the second, and the expected "EPL, SL" shows that either one is used.
     */
    private List<BossLeague> leagues(List<String> ids) {
        leagueCalls.add(ids);
        return List.of(new BossLeague("L1", "s1", "Premier League", null, "EPL", null, List.of(), List.of()),
                new BossLeague("L2", "s1", "Second League", null, "", "SL", List.of(), List.of()));
    }

    /**
     * Ignores the ids and returns three events at fixed times around NOW: e1 at 19:00 UTC on the
     * same day, and e2 and e3 outside it.
     */
    private static List<BossEvent> events(List<String> ids) {
        return List.of(event("e1", "L1", "2024-05-10T19:00:00Z"),
                event("e2", "L2", "2024-05-10T01:00:00+02:00"),
                event("e3", "L1", "2024-05-11T19:00:00Z"));
    }

    @Test
    void inventoryListsEachGuideChannelWithItsUsageLeaguesAndEvents() {
        List<Entry> entries = DummyGuideInventory.calculateInventory(dummyGuide(), List.of(layout()), sources::get,
                this::leagues, DummyGuideInventoryTest::events, ZONE, NOW).entries();

        // Entries follow the guide's channel order: Plain, Football, More football, Regex.
        assertEquals(4, entries.size());
        Entry plain = entries.get(0);
        assertEquals(EntryType.BASIC_DUMMY, plain.type());
        assertFalse(plain.isUsed());
        assertFalse(plain.isSportsAed());

        Entry football = entries.get(1);
        assertEquals(EntryType.AED, football.type());
        assertEquals("Sports", football.mode());
        assertEquals(2, football.usageCount(), "a tvg id may hold the output id or the original id");
        // Both using channels sit in the same group, so they give a single location in the form
        // layout › group.
        assertEquals(List.of("Main › Sports"), football.usageLocations());
        assertEquals("EPL, SL", football.leagueAbbreviations());
        // e2 starts at 23:00 UTC the day before; e3 tomorrow.
        assertEquals(1, football.eventsToday());
        assertEquals("Dummy.1", football.fallbackId());
        assertEquals(77L, football.lastUpdated());
        assertTrue(football.isSportsAed());

        assertFalse(entries.get(2).isUsed(), "a channel of another guide with the same tvg id does not count");
        assertEquals("Regex", entries.get(3).mode());
        assertFalse(entries.get(3).isSportsAed());
        assertEquals(List.of(List.of("L1", "L2")), leagueCalls, "leagues are read once for all AEDs");
    }

    @Test
    void snapshotCountsTheInventoryAndTheCustomSportsGroups() {
        // calculate takes the same arguments as calculateInventory but returns only the summary
        // record, checked against fixed counts below.
        Snapshot counts = DummyGuideInventory.calculate(dummyGuide(), List.of(layout()), sources::get,
                this::leagues, DummyGuideInventoryTest::events, ZONE, NOW);

        assertEquals(new Snapshot(1, 3, 1, 2, 2, 1, 1, 2), counts);
    }
}
