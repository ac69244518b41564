/*
 * Unit tests of LayoutGroup's static sports sort helpers and its ordering, with no database or
 * runtime. They cover parsing and serializing the sports sort order against a preset, reading the
 * preset from stored text, splitting the exclusions text, and the group order comparator.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.sources.Category;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutGroupTest {

    /**
     * Builds an enabled LIVE group of layout 1 with the given id, name and order; the other
     * settings are fixed.
     */
    private static LayoutGroup group(int id, String name, int order) {
        return new LayoutGroup(id, name, 1, order, true, new ArrayList<>(), Category.Type.LIVE, false, false, "",
                true, List.of(), false, false, null, false, false, false, false, true, false);
    }

    private static String describe(List<LayoutGroup.SportsSortOption> options) {
        return LayoutGroup.serializeSportsSortOrder(options);
    }

    @Test
    void storedSportsOrderIsCompletedFromThePreset() {
        // The stored text repeats TEAM_CHANNELS and holds an unknown BOGUS entry; the result keeps
        // the first TEAM_CHANNELS:false, drops BOGUS and the repeat, and fills in the other
        // options, all true.
        List<LayoutGroup.SportsSortOption> options = LayoutGroup.parseSportsSortOrder(
                "TEAM_CHANNELS:false, BOGUS:true,TEAM_CHANNELS:true", LayoutGroup.SportsChannelSortPreset.EVENTS_FIRST);
        assertEquals("TEAM_CHANNELS:false,FAVORITE_TEAMS:true,EVENT_CHANNELS:true,NO_EVENT:true", describe(options));
        assertEquals("Team Channels", options.getFirst().toString());
        // Parsing the serialized form again with no preset gives the same text, so the form
        // round-trips.
        assertEquals(describe(options), describe(LayoutGroup.parseSportsSortOrder(describe(options), null)));
        // Empty stored text gives the TEAMS_FIRST order in full.
        assertEquals("FAVORITE_TEAMS:true,TEAM_CHANNELS:true,EVENT_CHANNELS:true,NO_EVENT:true",
                describe(LayoutGroup.parseSportsSortOrder("", LayoutGroup.SportsChannelSortPreset.TEAMS_FIRST)));
    }

    @Test
    void presetFallsBackToTheTeamsFirstFlag() {
        // Stored text is matched ignoring case and surrounding spaces; null or an unknown name
        // falls back to the flag, TEAMS_FIRST when it is true and EVENTS_FIRST when it is false.
        assertEquals(LayoutGroup.SportsChannelSortPreset.TEAMS_FIRST,
                LayoutGroup.SportsChannelSortPreset.fromStorage(" teams_first ", false));
        assertEquals(LayoutGroup.SportsChannelSortPreset.TEAMS_FIRST,
                LayoutGroup.SportsChannelSortPreset.fromStorage(null, true));
        assertEquals(LayoutGroup.SportsChannelSortPreset.EVENTS_FIRST,
                LayoutGroup.SportsChannelSortPreset.fromStorage("OLD", false));
    }

    @Test
    void unchangedOrderComparesEqualToItsSerializedForm() {
        LayoutGroup group = group(1, "Sports", 0);
        group.setSportsSortOrder(null);
        String stored = group.getSportsSortOrderString();
        assertEquals(stored, LayoutGroup.serializeSportsSortOrder(List.copyOf(group.getSportsSortOptions())));
        // Blank lines are dropped and the remaining names trimmed.
        group.setSportsExclusionsString("Replay\n\n  Highlights \n");
        assertEquals(List.of("Replay", "Highlights"), group.getSportsExclusions());
    }

    @Test
    void groupsOfEqualOrderKeepTheirNameOrder() {
        ArrayList<LayoutGroup> groups = new ArrayList<>(List.of(group(1, "zulu", 2), group(2, "Bravo", 1),
                group(3, "alpha", 2)));
        // List.sort is stable, so after the natural-order sort the comparator puts Bravo (order 1)
        // first and keeps the two order-2 groups as alpha then zulu.
        Collections.sort(groups);
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        assertEquals(List.of("Bravo", "alpha", "zulu"), groups.stream().map(LayoutGroup::getName).toList());
    }
}
