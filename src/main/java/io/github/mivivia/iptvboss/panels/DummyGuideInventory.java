package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The inventory of the dummy guide: every plain dummy and advanced dummy (AED) channel it holds,
 * which layout channels point at each (a channel of the dummy guide whose tvg id is the entry's
 * output or original id), the leagues of the sports based AEDs and how many of their events start
 * today. The Source Manager shows the counts ({@link Snapshot}), the Dummy Guide Inventory window
 * the rows ({@link Inventory}).
 */
public final class DummyGuideInventory {

    private DummyGuideInventory() {
    }

    public enum EntryType {
        BASIC_DUMMY,
        AED
    }

    /**
     * One guide channel of the dummy guide. usageLocations names each layout and group that uses
     * it ("Layout › Group"), once. mode is "Sports" or "Regex" for an AED and blank for a plain
     * dummy; leagueAbbreviations, eventsToday, fallbackId and lastUpdated are blank or 0 for a
     * plain dummy.
     */
    public record Entry(EpgChannel channel, EntryType type, String outputId, String originalId, String displayName,
                        String mode, int usageCount, List<String> usageLocations, String leagueAbbreviations,
                        int eventsToday, String fallbackId, long lastUpdated) {

        public boolean isUsed() {
            return usageCount > 0;
        }

        /**
         * An AED that matches sports events (it has a sport or a league), as opposed to a regex
         * based one.
         */
        public boolean isSportsAed() {
            return channel instanceof EpgAdvancedDummyChannel aed && !aed.isRegexBased();
        }
    }

    /**
     * The rows of the inventory window, in the order the guide holds its channels.
     */
    public record Inventory(List<Entry> entries) {
    }

    /**
     * The Source Manager's counts. eventsToday counts each event of the sports AEDs' leagues that
     * starts today once, however many AEDs share its league.
     */
    public record Snapshot(int basicDummy, int aeds, int assignedAeds, int unusedAeds, int sportsAeds,
                           int eventsToday, int customSportsGroups, int customSportsChannels) {
    }

    public static Snapshot calculate(EpgSource dummySource, Collection<Layout> layouts,
                                     Function<LayoutChannel, Channel> channelLookup,
                                     Function<List<String>, List<BossLeague>> leagueLookup,
                                     Function<List<String>, List<BossEvent>> eventLookup,
                                     ZoneId zone, Instant now) {
        Collected collected = collect(dummySource, layouts, channelLookup, leagueLookup, eventLookup, zone, now);
        int basic = 0;
        int aeds = 0;
        int assigned = 0;
        int sports = 0;
        for (Entry entry : collected.entries()) {
            if (entry.type() == EntryType.BASIC_DUMMY) {
                basic++;
                continue;
            }
            aeds++;
            if (entry.isUsed()) {
                assigned++;
            }
            if (entry.isSportsAed()) {
                sports++;
            }
        }
        int customGroups = 0;
        int customChannels = 0;
        for (Layout layout : layouts == null ? List.<Layout>of() : layouts) {
            for (LayoutGroup group : layout.getLayoutGroups()) {
                // A linked group shows another layout's group, which is counted in its own layout.
                if (group instanceof LinkedLayoutGroup || !group.isCustomSportsGroup()) {
                    continue;
                }
                customGroups++;
                customChannels += layout.getChannels(SelectionType.CATEGORY, group).size();
            }
        }
        return new Snapshot(basic, aeds, assigned, aeds - assigned, sports, collected.eventsToday(),
                customGroups, customChannels);
    }

    public static Inventory calculateInventory(EpgSource dummySource, Collection<Layout> layouts,
                                               Function<LayoutChannel, Channel> channelLookup,
                                               Function<List<String>, List<BossLeague>> leagueLookup,
                                               Function<List<String>, List<BossEvent>> eventLookup,
                                               ZoneId zone, Instant now) {
        return new Inventory(collect(dummySource, layouts, channelLookup, leagueLookup, eventLookup, zone, now).entries());
    }

    private record Collected(List<Entry> entries, int eventsToday) {
    }

    private record Usage(int count, LinkedHashSet<String> locations) {
    }

    private static Collected collect(EpgSource dummySource, Collection<Layout> layouts,
                                     Function<LayoutChannel, Channel> channelLookup,
                                     Function<List<String>, List<BossLeague>> leagueLookup,
                                     Function<List<String>, List<BossEvent>> eventLookup,
                                     ZoneId zone, Instant now) {
        if (dummySource == null) {
            return new Collected(List.of(), 0);
        }
        List<EpgChannel> guideChannels = new ArrayList<>(dummySource.getEpgChannels());
        Map<String, Usage> usageById = usageByTvgId(dummySource.getSourceid(), layouts, channelLookup);

        // The leagues and events of every sports AED are read once, in one call each.
        LinkedHashSet<String> leagueIds = new LinkedHashSet<>();
        for (EpgChannel channel : guideChannels) {
            if (channel instanceof EpgAdvancedDummyChannel aed && !aed.isRegexBased()) {
                leagueIds.addAll(splitIds(aed.getLeagueIds()));
            }
        }
        Map<String, BossLeague> leagues = new HashMap<>();
        Map<String, Set<String>> eventsTodayByLeague = new HashMap<>();
        Set<String> allEventsToday = new HashSet<>();
        if (!leagueIds.isEmpty()) {
            List<String> ids = new ArrayList<>(leagueIds);
            List<BossLeague> foundLeagues = leagueLookup == null ? null : leagueLookup.apply(ids);
            if (foundLeagues != null) {
                for (BossLeague league : foundLeagues) {
                    if (league != null && league.uid() != null) {
                        leagues.put(league.uid(), league);
                    }
                }
            }
            List<BossEvent> events = eventLookup == null ? null : eventLookup.apply(ids);
            LocalDate today = now.atZone(zone).toLocalDate();
            if (events != null) {
                for (BossEvent event : events) {
                    if (event == null || event.leagueUid() == null || !startsOn(event.startTime(), today, zone)) {
                        continue;
                    }
                    String key = event.uid() != null ? event.uid() : event.leagueUid() + "|" + event.id() + "|" + event.startTime();
                    eventsTodayByLeague.computeIfAbsent(event.leagueUid(), id -> new HashSet<>()).add(key);
                    allEventsToday.add(key);
                }
            }
        }

        ArrayList<Entry> entries = new ArrayList<>();
        for (EpgChannel channel : guideChannels) {
            if (!(channel instanceof EpgDummyChannel) && !(channel instanceof EpgAdvancedDummyChannel)) {
                continue;
            }
            Usage usage = usage(usageById, channel);
            String displayName = channel.getNames() == null || channel.getNames().isEmpty()
                    ? channel.getOutputId() : channel.getNames().getFirst();
            if (channel instanceof EpgAdvancedDummyChannel aed) {
                boolean sportsBased = !aed.isRegexBased();
                ArrayList<String> abbreviations = new ArrayList<>();
                Set<String> events = new HashSet<>();
                if (sportsBased) {
                    for (String leagueId : splitIds(aed.getLeagueIds())) {
                        BossLeague league = leagues.get(leagueId);
                        abbreviations.add(league == null ? leagueId : leagueLabel(league));
                        events.addAll(eventsTodayByLeague.getOrDefault(leagueId, Set.of()));
                    }
                }
                entries.add(new Entry(channel, EntryType.AED, channel.getOutputId(), channel.getOriginalId(), displayName,
                        sportsBased ? "Sports" : "Regex", usage.count(), List.copyOf(usage.locations()),
                        String.join(", ", abbreviations), events.size(),
                        aed.getFallBackId() == null ? "" : aed.getFallBackId(), aed.getSettingsUpdated()));
            } else {
                entries.add(new Entry(channel, EntryType.BASIC_DUMMY, channel.getOutputId(), channel.getOriginalId(),
                        displayName, "", usage.count(), List.copyOf(usage.locations()), "", 0, "", 0));
            }
        }
        return new Collected(entries, allEventsToday.size());
    }

    /**
     * The layout channels that point at the dummy guide, by tvg id. Each layout's own channels
     * are read once; a linked group adds nothing, its channels belong to the layout it links to.
     */
    private static Map<String, Usage> usageByTvgId(int dummySourceId, Collection<Layout> layouts,
                                                   Function<LayoutChannel, Channel> channelLookup) {
        Map<String, Usage> usage = new HashMap<>();
        if (layouts == null || channelLookup == null) {
            return usage;
        }
        for (Layout layout : layouts) {
            Map<Integer, String> groupNames = new LinkedHashMap<>();
            for (LayoutGroup group : layout.getLayoutGroups()) {
                groupNames.put(group.getGroupId(), group.getName());
            }
            for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.TOTAL, null)) {
                Channel channel = channelLookup.apply(layoutChannel);
                if (channel == null || channel.getEpgSourceId() != dummySourceId
                        || channel.getTvgid() == null || channel.getTvgid().isBlank()) {
                    continue;
                }
                String location = layout.getName() + " › " + groupNames.getOrDefault(layoutChannel.getGroupId(), "?");
                Usage previous = usage.get(channel.getTvgid());
                LinkedHashSet<String> locations = previous == null ? new LinkedHashSet<>() : previous.locations();
                locations.add(location);
                usage.put(channel.getTvgid(), new Usage(previous == null ? 1 : previous.count() + 1, locations));
            }
        }
        return usage;
    }

    /**
     * A channel's tvg id may hold either the guide channel's output id or its original id; both
     * count, each layout channel once.
     */
    private static Usage usage(Map<String, Usage> usageById, EpgChannel channel) {
        Usage byOutput = channel.getOutputId() == null ? null : usageById.get(channel.getOutputId());
        Usage byOriginal = channel.getOriginalId() == null || channel.getOriginalId().equals(channel.getOutputId())
                ? null : usageById.get(channel.getOriginalId());
        LinkedHashSet<String> locations = new LinkedHashSet<>();
        int count = 0;
        for (Usage usage : new Usage[]{byOutput, byOriginal}) {
            if (usage != null) {
                count += usage.count();
                locations.addAll(usage.locations());
            }
        }
        return new Usage(count, locations);
    }

    private static String leagueLabel(BossLeague league) {
        if (league.abbreviation() != null && !league.abbreviation().isBlank()) {
            return league.abbreviation();
        }
        if (league.shortName() != null && !league.shortName().isBlank()) {
            return league.shortName();
        }
        return league.displayNameOrName() == null ? league.uid() : league.displayNameOrName();
    }

    private static boolean startsOn(String startTime, LocalDate day, ZoneId zone) {
        if (startTime == null || startTime.isBlank()) {
            return false;
        }
        try {
            return ZonedDateTime.parse(startTime).withZoneSameInstant(zone).toLocalDate().equals(day);
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static List<String> splitIds(String ids) {
        ArrayList<String> list = new ArrayList<>();
        if (ids == null || ids.isBlank()) {
            return list;
        }
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                list.add(id.trim());
            }
        }
        return list;
    }
}
