/*
 * Tests how channel names are matched to sports events and how the regex-based dummy guide reads
 * titles and times. Each test gets a fresh database loaded with one sport, one NBA league, three
 * teams and two events, and it is registered as the global database. MatcherService resolves teams
 * and events from a channel name against that data, relative to a fixed anchor instant.
 * RegexAEDService pulls title parts and a time out of a name and converts zones. The last test
 * runs AEDChannelUpdater inside a refresh preparation and reads back the stored assignment to
 * check the fallback AED path.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AedMatchingTest {

    /**
     * League uid; team and event uids are built by appending "~t:" or "~e:" parts to it.
     */
    private static final String NBA = "s:40~l:46";
    private static final BossTeam LAKERS = new BossTeam(NBA + "~t:13", NBA, "Los Angeles Lakers", "Lakers",
            "Lakers", "LAL", "", "Los Angeles", "lakers.png", "10-2");
    private static final BossTeam CELTICS = new BossTeam(NBA + "~t:2", NBA, "Boston Celtics", "Celtics",
            "Celtics", "BOS", "", "Boston", "celtics.png", "9-3");
    private static final BossTeam KNICKS = new BossTeam(NBA + "~t:18", NBA, "New York Knicks", "Knicks",
            "Knicks", "NY", "", "New York", "knicks.png", "5-7");
    /**
     * Reference instant for matching: CELTICS_AT_LAKERS starts 3.5 hours after it and
     * LAKERS_AT_KNICKS 28 hours after it.
     */
    private static final Instant ANCHOR = Instant.parse("2030-03-14T20:00:00Z");
    /**
     * Lakers are home and Celtics away, so both teams appear in this event; the second event holds
     * Lakers and Knicks.
     */
    private static final BossEvent CELTICS_AT_LAKERS = event("1", "2030-03-14T23:30:00Z", LAKERS, CELTICS);
    private static final BossEvent LAKERS_AT_KNICKS = event("2", "2030-03-16T00:00:00Z", KNICKS, LAKERS);

    @TempDir
    Path folder;
    private Database database;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createBossSportsTables();
        database.createBossSportsIndexes();
        IPTVBoss.setDatabase(database);
        // The refresh must report success, or the data the tests match against is missing.
        assertTrue(database.refreshBossSportsData(List.of(new BossSport("s:40", "Basketball", List.of(
                new BossLeague(NBA, "s:40", "NBA", "NBA", "NBA", "NBA", List.of(LAKERS, CELTICS, KNICKS),
                        List.of(CELTICS_AT_LAKERS, LAKERS_AT_KNICKS)))))));
    }

    @AfterEach
    void close() {
        // The global reference is cleared before closing, so nothing reaches the closed database
        // through IPTVBoss.
        IPTVBoss.setDatabase(null);
        database.closeForFileOperation("test");
    }

    private static BossEvent event(String id, String start, BossTeam home, BossTeam away) {
        // The uid is the league uid plus "~e:" and the id. The short name is "away @ home", and
        // the home and away team uids go into their positional slots while the other fields stay
        // null.
        return new BossEvent(NBA + "~e:" + id, id, NBA, start, away.displayName() + " at " + home.displayName(),
                away.abbreviation() + " @ " + home.abbreviation(), "Arena", null, null, null, null, null, null,
                home.uid(), null, null, away.uid(), null, null);
    }

    private static Channel channel(String name) {
        Channel channel = new Channel();
        channel.setSourceId(1);
        channel.setType(Category.Type.LIVE);
        channel.setChannelKey(name);
        channel.setChannelName(name);
        channel.setOrginalChannelName(name);
        // -100 is the EPG source id also given to the dummy EPG source in the fallback test.
        channel.setEpgSourceId(-100);
        return channel;
    }

    /**
     * Matches on display name, name and location but not abbreviation, within sport s:40 and the
     * NBA league only.
     */
    private static EpgAdvancedDummyChannel sportsAed() {
        EpgAdvancedDummyChannel aed = new EpgAdvancedDummyChannel();
        aed.setId("nba");
        aed.setOriginalId("nba");
        aed.setSportsIds("s:40");
        aed.setLeagueIds(NBA);
        aed.setMatchByDisplayName(true);
        aed.setMatchByName(true);
        aed.setMatchByLocation(true);
        aed.setMatchByAbbreviation(false);
        return aed;
    }

    /**
     * The time regex captures H:mm or HH:mm, read with the HH:mm format in UTC.
     */
    private static EpgAdvancedDummyChannel regexAed(String id, String titleRegex) {
        EpgAdvancedDummyChannel aed = new EpgAdvancedDummyChannel();
        aed.setId(id);
        aed.setOriginalId(id);
        aed.setTitleRegex(titleRegex);
        aed.setTimeRegex("(\\d{1,2}:\\d{2})");
        aed.setTimeFormat("HH:mm");
        aed.setTimeZone("UTC");
        return aed;
    }

    private List<BossEvent> matches(MatcherService matcher, Channel channel, EpgAdvancedDummyChannel aed) {
        // The option map repeats the sportsAed flags, and fuzzy matching is off, so only exact
        // team matches count.
        Map<String, Boolean> options = Map.of("matchByDisplayName", true, "matchByName", true,
                "matchByLocation", true, "matchByAbbreviation", false, "useFuzzyMatching", false);
        return matcher.getChannelNameMatches(channel, aed, database.getBossLeaguesByIds(List.of(NBA)), options,
                List.of(" vs "), database.getBossEventsForLeagues(List.of(NBA)), ANCHOR);
    }

    @Test
    void eventChannelMatchesTheEventNamingBothTeams() {
        MatcherService matcher = new MatcherService();

        // Only CELTICS_AT_LAKERS holds both named teams; LAKERS_AT_KNICKS has no Celtics.
        assertEquals(List.of(CELTICS_AT_LAKERS.uid()),
                matches(matcher, channel("NBA 01: Celtics vs Lakers"), sportsAed()).stream().map(BossEvent::uid).toList());
        // One team alone does not name an event.
        assertTrue(matches(matcher, channel("NBA 02: Celtics vs Heat"), sportsAed()).isEmpty());
    }

    @Test
    void teamChannelMatchesTheTeamAndItsEvents() {
        MatcherService matcher = new MatcherService();
        Channel lakers = channel("Los Angeles Lakers");

        // "Los Angeles Lakers" is the location plus the name of one team, so the name resolves to
        // that team.
        MatchingResult team = matcher.getTeamFromChannelName(lakers, sportsAed(), database.getBossLeaguesByIds(List.of(NBA)));
        assertEquals(LAKERS.uid(), team.getBossTeam().uid());
        // A team channel gets every event of its team, here both events in start order.
        assertEquals(List.of(CELTICS_AT_LAKERS.uid(), LAKERS_AT_KNICKS.uid()),
                matches(matcher, lakers, sportsAed()).stream().map(BossEvent::uid).toList());
    }

    @Test
    void regexTitleAndTimeAreReadFromTheChannelName() {
        String name = "ESPN+ 01: Lakers vs Celtics @ 7:30 PM";

        // The lazy groups stop at the first " vs " and at " @", giving the two team names.
        assertEquals(List.of("Lakers", "Celtics"), RegexAEDService.getAEDTitleParts(name, ":\\s*(.+?) vs (.+?) @", false));
        RegexAEDService.RegexCaptureResult time = RegexAEDService.getTimeResult("(\\d{1,2}:\\d{2}\\s?[AP]M)", name);
        assertEquals("7:30 PM", time.value());
        // "7:30 PM" does not fit HH:mm but does fit h:mm a, which gives 19:30.
        assertEquals("19:30", RegexAEDService.getLocalTime(time.value(), List.of("HH:mm", "h:mm a")).toString());
        // 19:30 on 1 July in New York (UTC-4) is 23:30 UTC, which is 00:30 on 2 July in London
        // (UTC+1).
        assertEquals("2030-07-02T00:30", RegexAEDService.getAEDLocalDateTime(LocalDate.of(2030, 7, 1),
                RegexAEDService.getLocalTime("19:30", List.of("HH:mm")), "America/New_York", "Europe/London").toString());
        // A pattern that does not compile becomes an "ERROR -" entry when the flag is true, and an
        // invalidRegex result for the time.
        assertTrue(RegexAEDService.getAEDTitleParts(name, "(unclosed", true).getFirst().startsWith("ERROR -"));
        assertTrue(RegexAEDService.getTimeResult("(unclosed", name).invalidRegex());
    }

    @Test
    void fallbackAedServesTheChannelWhenTheRequestedAedFindsNothing() throws Exception {
        database.createSourcesTable();
        // The custom source gets id 1, the same source id channel() sets on its channels.
        database.createChannelsTable(new CustomSource(1, "Custom", "CUSTOM", "", "", "", "", false, ""));
        // The channel name has no " vs ", so this title regex finds nothing and the fallback is
        // used.
        EpgAdvancedDummyChannel requested = regexAed("darts", "^(.+) vs (.+) \\d");
        requested.setRegexFallback(true);
        requested.setFallBackId("generic");
        // Captures the text before the first whitespace and digit: "Darts Premier League".
        EpgAdvancedDummyChannel generic = regexAed("generic", "^(.+?)\\s+\\d");
        EpgManager epgManager = new EpgManager();
        // The dummy EPG source takes id -100, the EPG source id of the test channel, and holds the
        // fallback AED.
        epgManager.addEpgSource(new EpgSourceBoss(-100, "DUMMY", "", new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), 0, "", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 0, false), false);
        epgManager.getSourceById(-100).addEpgChannel(generic);
        Channel channel = channel("Darts Premier League 19:00");
        // The tvg-id names the requested AED, which differs from the AED that serves the channel.
        channel.setTvgid("darts");

        // try-with-resources closes the preparation once the update has run.
        try (AedRefreshPreparation preparation = AedRefreshPreparation.create(database, epgManager,
                IPTVBoss.getRuntimeGeneration(), database.getAedDatasetLastSuccessAt())) {
            AEDChannelUpdater.withRefreshPreparation(preparation, () -> AEDChannelUpdater.updateChannel(requested, channel));
        }

        AedChannelAssignment assignment = database.getAedAssignment(channel);
        assertEquals(AedChannelAssignment.Outcome.EVENT, assignment.outcome());
        assertEquals("darts", assignment.requestedAedId());
        // The requested and effective ids are recorded separately, showing the fallback served the
        // channel.
        assertEquals("generic", assignment.effectiveAedId());
        assertEquals("Darts Premier League", assignment.parsedTitles());
        // The name has no date and the zone is UTC, so 19:00 falls on today's UTC date.
        assertEquals(LocalDate.now(ZoneOffset.UTC).atTime(19, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
                channel.getLastAEDStartTime());
        assertFalse(channel.isAedNeedsRefresh());
    }
}
