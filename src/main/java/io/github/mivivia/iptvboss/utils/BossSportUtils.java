/*
 * Finds sport leagues, events and teams by uid and fills user-written format strings with event
 * data such as titles, teams, records, odds and countdowns. Each getSectionText or
 * getChannelNameSectionText overload swaps in the default format when the given one is blank. It
 * then builds a map from placeholder key to value with one of the getReplacements builders and
 * passes both to getFormattedString. That method first resolves "{or ... endor}" and "{if ...
 * endif}" blocks against the map, then replaces every "{key}". Lookups search the lists passed in
 * first and then fall back to the EPG manager reached through IPTVBoss; the only shared state is
 * the constant word sets, that manager and the global config.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.epg.events.SportsListing;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BossSportUtils {

    /**
     * Matches only uppercase vowels, and isAcronym gets the word as written, so a word written in
     * lowercase counts as having no vowels.
     */
    private static final Pattern VOWEL = Pattern.compile("[AEIOU]");

    /**
     * Short words that capitalizeWords title-cases instead of keeping them as acronyms. The check
     * is against the word as written, so only an exact uppercase match counts: "VS" becomes "Vs",
     * while "Vs" does not match.
     */
    private static final Set<String> SAFE_SHORT_WORDS = Set.of("A", "AN", "AS", "AT", "BY", "FOR", "IN", "OF", "ON",
            "TO", "UP", "PER", "OUT", "OFF", "OVER", "VS", "V", "THE", "AND", "OR", "NOR", "BUT", "SO", "YET", "IF",
            "DAY", "OPEN");

    /**
     * capitalizeWords keeps these words unchanged after stripping surrounding punctuation, so
     * "(NBA)" stays "(NBA)" and is not title-cased.
     */
    private static final Set<String> LEAGUE_ACRONYMS = Set.of("NBA", "NFL", "NHL", "MLS", "CFL", "FIFA", "UFC", "ATP",
            "WTA", "PGA", "FIBA");

    /**
     * Treated like LEAGUE_ACRONYMS: "FC," is kept verbatim because the stripped form "FC" matches.
     */
    private static final Set<String> TEAM_ABBREVIATIONS = Set.of("FC", "CF", "SC", "AC", "BC", "HC", "FK", "NY", "LA");

    /**
     * Scans the sport's leagues in order with a case-sensitive uid match and returns the first
     * hit. It returns null when the sport or its league list is null or empty, or when nothing
     * matches.
     */
    public static BossLeague getBossLeagueFromUid(BossSport bossSport, String leagueUid) {
        if (bossSport == null || bossSport.leagues() == null || bossSport.leagues().isEmpty()) {
            return null;
        }

        for (BossLeague bossLeague : bossSport.leagues()) {
            if (bossLeague.uid().equals(leagueUid)) {
                return bossLeague;
            }
        }
        return null;
    }

    /**
     * Searches the league's own events first and then asks the EPG manager for the uid. When a
     * league is given, an event found by the manager is only accepted if its leagueUid equals the
     * league uid, ignoring case. With no league, whatever the manager returns is passed through.
     */
    public static BossEvent getBossEventFromUid(BossLeague bossLeague, String eventUid) {
        if (eventUid == null || eventUid.isEmpty()) {
            return null;
        }
        if (bossLeague != null && bossLeague.events() != null && !bossLeague.events().isEmpty()) {
            for (BossEvent bossEvent : bossLeague.events()) {
                if (bossEvent.uid().equals(eventUid)) {
                    return bossEvent;
                }
            }
        }
        BossEvent bossEvent = IPTVBoss.getEpgManger().getBossEventByUid(eventUid);
        if (bossEvent != null && bossLeague != null) {
            return bossLeague.uid().equalsIgnoreCase(bossEvent.leagueUid()) ? bossEvent : null;
        }
        return bossEvent;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b". Trailing empty pieces are
     * dropped by String.split, so "a,b," gives two entries. The result is a new mutable list, and
     * it is empty for null or empty input.
     */
    public static List<String> getLeaguesAsList(String leagueIds) {
        if (leagueIds == null || leagueIds.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(leagueIds.split(",")));
    }

    /**
     * Matches league uid to the event's leagueUid ignoring case and skips null entries in the
     * list.
     */
    public static BossLeague getLeagueFromEvent(List<BossLeague> leagues, BossEvent event) {
        if (event == null || leagues == null) {
            return null;
        }
        for (BossLeague league : leagues) {
            if (league == null) {
                continue;
            }
            if (league.uid().equalsIgnoreCase(event.leagueUid())) {
                return league;
            }
        }
        return null;
    }

    /**
     * An event that carries a listing uses its own name. Otherwise the title is built from the two
     * resolved teams: with useAmericanLogo it is "Away at Home", and without it "Home vs Away".
     * The result is empty when the event, the league or either team cannot be resolved.
     */
    public static String getEventTitle(BossLeague bossLeague, BossEvent event, boolean useAmericanLogo) {
        if (event != null && event.listing() != null) {
            return event.name();
        }
        if (event == null || bossLeague == null) {
            return "";
        }

        BossTeam homeTeam = getEventCompetitor(bossLeague, event, true);
        BossTeam awayTeam = getEventCompetitor(bossLeague, event, false);
        if (homeTeam == null || awayTeam == null) {
            return "";
        }

        if (useAmericanLogo) {
            return Optional.of(awayTeam.name() + " at " + homeTeam.name()).orElse("");
        } else {
            return Optional.of(homeTeam.name() + " vs " + awayTeam.name()).orElse("");
        }
    }

    /**
     * The flag selects the home or away team uid from the event. The league's own team list is
     * searched first with an exact uid match. After that the EPG manager is asked, keyed by the
     * league's sport uid, the league uid and the team uid, and the result is null when no manager
     * is available.
     */
    public static BossTeam getEventCompetitor(BossLeague bossLeague, BossEvent event, boolean homeTeam) {
        if (bossLeague == null || event == null) {
            return null;
        }

        String teamUid = homeTeam ? event.homeTeam() : event.awayTeam();
        if (teamUid == null) {
            return null;
        }

        if (bossLeague.teams() != null) {
            for (BossTeam team : bossLeague.teams()) {
                if (team != null && teamUid.equals(team.uid())) {
                    return team;
                }
            }
        }

        return IPTVBoss.getEpgManger() == null ? null
                : IPTVBoss.getEpgManger().getBossTeamFromUid(bossLeague.sportUid(), bossLeague.uid(), teamUid);
    }

    /**
     * Returns the first event in list order whose start time plus 12 hours is still after the
     * current UTC time, so the caller's ordering decides which event is "next". Example: a start
     * at 10:00 UTC with now at 21:00 UTC gives 22:00, which is after now, so the event is
     * returned. Events with a null or unparseable start are skipped.
     */
    public static Optional<BossEvent> getNextEvent(List<BossEvent> events) {
        if (events == null || events.isEmpty()) {
            return Optional.empty();
        }

        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        for (BossEvent event : events) {
            if (event == null || event.startTime() == null) {
                continue;
            }

            ZonedDateTime zonedDateTime = null;
            try {
                zonedDateTime = ZonedDateTime.parse(event.startTime());
            } catch (Exception e) {
            }

            if (zonedDateTime != null) {
                if (zonedDateTime.plusHours(12).isAfter(now)) {
                    return Optional.of(event);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Sorts in place, earliest start first, by parsing each startTime as a ZonedDateTime. Every
     * event must have a parseable start, or the parse exception escapes from the sort.
     */
    public static void sortEvents(ArrayList<BossEvent> events) {
        events.sort((o1, o2) -> {
            ZonedDateTime zonedDateTime1 = ZonedDateTime.parse(o1.startTime());
            ZonedDateTime zonedDateTime2 = ZonedDateTime.parse(o2.startTime());
            return zonedDateTime1.compareTo(zonedDateTime2);
        });
    }

    /**
     * Variant for date-only sections. Replacements come from titles, team names and the date
     * formatted with dtf, and the blank-format fallback happens before any substitution.
     */
    public static String getSectionText(String formatString, String defaultString, List<String> titles, LocalDate date,
            String[] teams, DateTimeFormatter dtf, boolean normalize) {
        if (formatString == null || formatString.isEmpty()) {
            formatString = defaultString;
        }
        HashMap<String, String> replacements = getReplacements(titles, date, teams, dtf, normalize);
        return getFormattedString(formatString, replacements);
    }

    /**
     * Same as the date-only getSectionText, but also sets {prefix} to the given channel name
     * prefix, or to an empty string when the prefix is null.
     */
    public static String getChannelNameSectionText(String formatString, String defaultString, List<String> titles,
            LocalDate date, String[] teams, DateTimeFormatter dtf, boolean normalize, String channelNamePrefix) {
        if (formatString == null || formatString.isEmpty()) {
            formatString = defaultString;
        }
        HashMap<String, String> replacements = getReplacements(titles, date, teams, dtf, normalize);
        replacements.put("prefix", channelNamePrefix == null ? "" : channelNamePrefix);
        return getFormattedString(formatString, replacements);
    }

    /**
     * Presets every known key to an empty string so that an unused placeholder is removed from the
     * output and any {if} block that uses it is dropped. Titles and teams come next, then {time},
     * {livetag} from the config and {newline}.
     */
    private static HashMap<String, String> getReplacements(List<String> titles, LocalDate date, String[] teams,
            DateTimeFormatter dtf, boolean normalize) {
        HashMap<String, String> replacements = new HashMap<>();

        for (String field : List.of("event", "sport", "tournament", "round", "court", "session", "segment", "driver",
                "carnumber", "team", "broadcast", "warnings", "availability", "participation")) {
            replacements.put(field, "");
        }
        replacements.put("team1rank", "");
        replacements.put("team2rank", "");
        replacements.put("league", "");
        replacements.put("leagueabbr", "");
        replacements.put("leagueshort", "");
        replacements.put("arena", "");
        replacements.put("city", "");
        replacements.put("state", "");
        replacements.put("team1short", "");
        replacements.put("team2short", "");
        replacements.put("team1record", "");
        replacements.put("team2record", "");
        replacements.put("oddsml", "");
        replacements.put("team1abbr", "");
        replacements.put("team2abbr", "");

        // Fills title1..title10, Title variants and team1/team2 from the raw title list and teams
        // array.
        handleRegexTitleReplacements(titles, teams, replacements, normalize);

        if (date != null) {
            try {
                // A LocalDate carries no time of day, so a formatter that asks for hours or
                // minutes throws here; the catch turns any such failure into an empty {time}.
                replacements.put("time", date.format(dtf));
            } catch (Exception e) {
                replacements.put("time", "");
            }
        } else {
            replacements.put("time", "");
        }
        replacements.put("livetag", IPTVBoss.getConfig().getLiveTag());
        replacements.put("newline", "\n");
        return replacements;
    }

    /**
     * The first title fills {title}, {title1}, {Title} and {Title1}. Each later title i fills
     * {title(i+1)} and {Title(i+1)}, where the capitalized forms come from capitalizeWords. Keys
     * after the last title up to title10 are blanked. Example: three titles set title1..title3 and
     * leave title4..title10 empty.
     */
    private static void handleRegexTitleReplacements(List<String> titles, String[] teams,
            HashMap<String, String> replacements, boolean normalize) {
        int count = 0;

        int size = titles == null ? 0 : titles.size();
        if (titles == null || titles.isEmpty()) {
            replacements.put("title", "");
            replacements.put("title1", "");
            replacements.put("Title", "");
            replacements.put("Title1", "");
        } else {
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    String title = titles.get(i);
                    if (normalize) {
                        title = title.replace("_", " ");
                        // Runs after the underscore swap so that "A__B" becomes "A  B" and then "A
                        // B".
                        title = title.replaceAll(" {2,}", " ");
                    }
                    replacements.put("title", title);
                    replacements.put("title1", title);
                    replacements.put("Title", capitalizeWords(title));
                    replacements.put("Title1", capitalizeWords(title));
                } else {
                    String title = titles.get(i);
                    if (normalize) {
                        title = title.replace("_", " ");
                        title = title.replaceAll(" {2,}", " ");
                    }
                    replacements.put("title" + (i + 1), title);
                    replacements.put("Title" + (i + 1), capitalizeWords(title));
                }
                count = i + 1;
            }
            // Blanks the unused title keys up to index 10 so their placeholders vanish instead of
            // staying as literal text.
            for (int i = count; i < 10; i++) {
                replacements.put("title" + (i + 1), "");
                replacements.put("Title" + (i + 1), "");
            }
        }
        // At least two entries are needed: a single team blanks both {team1} and {team2}. Only the
        // first two entries are used, each trimmed and capitalized.
        if (teams == null || teams.length <= 1) {
            replacements.put("team1", "");
            replacements.put("team2", "");
        } else {
            replacements.put("team1", capitalizeWords(teams[0].trim()));
            replacements.put("team2", capitalizeWords(teams[1].trim()));
        }
    }

    /**
     * Event-based section text without a channel prefix. When an event's listing has no sides, the
     * stock "take on" description would only show empty team keys, so it is replaced with
     * "{title}". A format that differs from it by even one character is left alone.
     */
    public static String getSectionText(String formatString, String defaultString, List<String> titles,
            LocalDateTime currentTime, LocalDateTime starttime, ZonedDateTime titleTime, String[] teams,
            DateTimeFormatter dtf, BossLeague league, BossEvent event, BossTeam competitor, boolean normalize) {
        if (formatString == null || formatString.isEmpty()) {
            formatString = defaultString;
        }
        if (event != null && event.listing() != null && !event.listing().hasSides() && "{team2} {team2record} take on {team1} {team1record}.".equals(formatString)) {
            formatString = "{title}";
        }
        HashMap<String, String> replacements = getReplacements(formatString, titles, currentTime, starttime, titleTime,
                teams, dtf, league, event, competitor, normalize);
        return getFormattedString(formatString, replacements);
    }

    /**
     * Delegates to the channel-name variant with a null prefix, so {prefix} resolves to an empty
     * string.
     */
    public static String getSectionText(String formatString, String defaultString, List<String> titles,
            LocalDateTime currentTime, LocalDateTime starttime, ZonedDateTime titleTime, String[] teams,
            DateTimeFormatter dtf, BossLeague league, BossEvent event, BossTeam competitor, boolean normalize,
            boolean blankMissingLeague) {
        return getChannelNameSectionText(formatString, defaultString, titles, currentTime, starttime, titleTime, teams,
                dtf, league, event, competitor, normalize, null, blankMissingLeague);
    }

    /**
     * Builds the same replacements as the event-based getSectionText, then applies
     * channel-specific overrides before formatting. A competitor replaces {title} and {shorttitle}
     * with its display name, or with its name when the display name is blank. This happens for
     * every kind of event here, not only for two-team events.
     */
    public static String getChannelNameSectionText(String formatString, String defaultString, List<String> titles,
            LocalDateTime currentTime, LocalDateTime starttime, ZonedDateTime titleTime, String[] teams,
            DateTimeFormatter dtf, BossLeague league, BossEvent event, BossTeam competitor, boolean normalize,
            String channelNamePrefix, boolean blankMissingLeague) {
        if (formatString == null || formatString.isEmpty()) {
            formatString = defaultString;
        }
        if (event != null && event.listing() != null && !event.listing().hasSides() && "{team2} {team2record} take on {team1} {team1record}.".equals(formatString)) {
            formatString = "{title}";
        }
        HashMap<String, String> replacements = getReplacements(formatString, titles, currentTime, starttime, titleTime,
                teams, dtf, league, event, competitor, normalize);
        if (competitor != null) {
            String teamName = competitor.displayName();
            if (teamName == null || teamName.isBlank()) {
                teamName = competitor.name();
            }
            replacements.put("title", teamName == null ? "" : teamName);
            replacements.put("shorttitle", teamName == null ? "" : teamName);
        }
        replacements.put("prefix", channelNamePrefix == null ? "" : channelNamePrefix);
        // The builder fills league keys from the event's arena (falling back to "Talk") or from
        // the listing even when no league is given. This flag clears those keys again.
        if (blankMissingLeague && league == null) {
            replacements.put("league", "");
            replacements.put("leagueabbr", "");
            replacements.put("leagueshort", "");
        }
        return getFormattedString(formatString, replacements);
    }

    /**
     * Formats text for a league and a single team, filling team1 keys and leaving team2 keys and
     * {title} empty.
     */
    public static String getSectionText(String formatString, String defaultString, BossLeague bossLeague,
            BossTeam bossTeam) {
        if (formatString == null || formatString.isEmpty()) {
            formatString = defaultString;
        }
        HashMap<String, String> replacements = getReplacements(bossLeague, bossTeam);
        return getFormattedString(formatString, replacements);
    }

    /**
     * Conditionals are resolved before substitution because they decide by looking at raw "{key}"
     * placeholders. Each map entry is then replaced literally, and a null value is first stored
     * back into the caller's map as an empty string. Placeholders with no key in the map stay in
     * the output as written. Example: "{team1} vs {team2}" with Lakers and Celtics gives "Lakers
     * vs Celtics".
     */
    public static String getFormattedString(String formatString, HashMap<String, String> replacements) {
        formatString = handleConditionals(formatString, replacements);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue("");
            }

            formatString = formatString.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return formatString;
    }

    /**
     * Alternates one {or} pass and one {if} pass, so that a block uncovered by resolving an outer
     * block is handled on the next round. It stops as soon as a round changes nothing and never
     * runs more than 10 rounds.
     */
    private static String handleConditionals(String formatString, HashMap<String, String> replacements) {
        if (formatString == null || formatString.isEmpty()) {
            return formatString;
        }

        String current = formatString;

        for (int i = 0; i < 10; i++) {
            String prev = current;

            current = handleOrStrings(current, replacements);

            current = handleIfStrings(current, replacements);

            if (current.equals(prev)) {
                break;
            }
        }

        return current;
    }

    /**
     * Each top-level "{if ... endif}" block is replaced by its body, after any {or} blocks inside
     * it are resolved, only if every placeholder in that body maps to a non-blank value. Otherwise
     * the whole block is removed. The body is not trimmed, so "{if ({team1record}) endif}" keeps
     * its surrounding spaces when the record is present and vanishes when it is empty. Text with
     * no blocks is returned unchanged.
     */
    private static String handleIfStrings(String input, HashMap<String, String> replacements) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        final String OPEN = "{if";
        final String CLOSE = "endif}";

        StringBuilder out = new StringBuilder();
        int cursor = 0;

        while (true) {
            int[] blk = findNextBalancedBlock(input, OPEN, CLOSE, cursor);
            if (blk == null) {
                out.append(input, cursor, input.length());
                break;
            }

            int start = blk[0];
            int endExclusive = blk[1];

            out.append(input, cursor, start);

            int contentStart = start + OPEN.length();
            int contentEnd = endExclusive - CLOSE.length();

            // An out-of-range span is copied through raw and the cursor moves past it, so the loop
            // always advances.
            if (contentStart < 0 || contentEnd < contentStart || contentEnd > input.length()) {
                out.append(input, start, endExclusive);
                cursor = endExclusive;
                continue;
            }

            String body = input.substring(contentStart, contentEnd);

            String bodyAfterOrs = handleOrStrings(body, replacements);

            boolean allValid = allPlaceholdersHaveValues(bodyAfterOrs, replacements);

            if (allValid) {
                out.append(bodyAfterOrs);
            }

            cursor = endExclusive;
        }

        return out.toString();
    }

    /**
     * Each top-level "{or a {||} b endor}" block is resolved to the first alternative that still
     * shows something after substitution. An alternative is chosen when substituting it gives
     * non-blank text that differs from the same text with every known placeholder removed.
     * Example: with team1abbr empty and team1 "Boston", "{or {team1abbr} {||} {team1} endor}"
     * yields "{team1}". An alternative made only of plain text equals its blanked form and is
     * never chosen. One with at least one filled placeholder is chosen even if others are empty.
     */
    private static String handleOrStrings(String input, HashMap<String, String> replacements) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        final String OPEN = "{or";
        final String CLOSE = "endor}";

        StringBuilder out = new StringBuilder();
        int cursor = 0;

        while (true) {
            int[] blk = findNextBalancedBlock(input, OPEN, CLOSE, cursor);
            if (blk == null) {
                out.append(input, cursor, input.length());
                break;
            }

            int start = blk[0];
            int endExclusive = blk[1];

            out.append(input, cursor, start);

            int contentStart = start + OPEN.length();
            int contentEnd = endExclusive - CLOSE.length();
            if (contentStart < 0 || contentEnd < contentStart || contentEnd > input.length()) {
                // Malformed; echo raw to avoid infinite loops
                out.append(input, start, endExclusive);
                cursor = endExclusive;
                continue;
            }

            String content = input.substring(contentStart, contentEnd).trim();

            // Splits only on separators outside nested blocks, so the alternatives of an inner
            // {or} are not cut apart here.
            List<String> alts = splitOrAlternativesTopLevel(content);

            String chosen = null;
            for (String alt : alts) {
                // Resolve nested or/if inside alt, but don't substitute yet
                String resolved = handleOrStrings(alt, replacements);
                resolved = handleIfStrings(resolved, replacements);

                // Check: placeholders exist and none are blank after substitution
                String preview = previewReplace(resolved, replacements);
                String blank = blankReplace(resolved, replacements);

                // If preview didn't substitute anything, placeholders are missing/blank ->
                // reject
                if (!preview.equalsIgnoreCase(blank) && !isBlank(preview)) {
                    chosen = resolved;
                    break;
                }
            }

            // Append chosen or empty string
            out.append(chosen == null ? "" : chosen.trim());

            cursor = endExclusive;
        }

        return out.toString();
    }

    /**
     * Starting at the first open token at or after fromIndex, it walks forward. Each open token
     * seen before the next close raises the depth, and each close lowers it. It returns the start
     * and end-exclusive index once the depth is back to zero. Example: "{if a {if b endif} c
     * endif}" goes 1, 2, 1, 0 and returns the whole string. It returns null when there is no open
     * token or the close tokens run out, and callers then copy the rest unchanged.
     */
    private static int[] findNextBalancedBlock(String s, String openToken, String closeToken, int fromIndex) {
        final int n = s.length();
        int start = s.indexOf(openToken, fromIndex);
        if (start == -1)
            return null;

        int depth = 0;
        int i = start;
        while (i < n) {
            int nextOpen = s.indexOf(openToken, i);
            int nextClose = s.indexOf(closeToken, i);

            if (nextClose == -1) {
                return null;
            }

            if (nextOpen != -1 && nextOpen < nextClose) {
                depth++;
                if (depth == 1)
                    start = nextOpen;
                i = nextOpen + openToken.length();
            } else {
                depth--;
                i = nextClose + closeToken.length();
                if (depth == 0) {
                    return new int[] { start, i };
                }
            }
        }
        return null;
    }

    /**
     * Scans for whichever of the five tokens comes next and tracks {if} and {or} depth, which
     * never goes below zero. It cuts at "{||}" only when both depths are zero. Example: "{a} {||}
     * {or {b}{||}{c} endor}" gives two parts, because the inner separator sits at orDepth 1. Empty
     * content gives one empty alternative, and the text after the last cut is always added as the
     * final part.
     */
    private static List<String> splitOrAlternativesTopLevel(String content) {
        List<String> parts = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            parts.add("");
            return parts;
        }
        final String SEP = "{||}";
        final String IF_OPEN = "{if";
        final String IF_CLOSE = "endif}";
        final String OR_OPEN = "{or";
        final String OR_CLOSE = "endor}";

        int ifDepth = 0, orDepth = 0;
        int i = 0;
        int lastCut = 0;

        while (i < content.length()) {
            int nextSep = content.indexOf(SEP, i);
            int nextIfOpen = content.indexOf(IF_OPEN, i);
            int nextIfClose = content.indexOf(IF_CLOSE, i);
            int nextOrOpen = content.indexOf(OR_OPEN, i);
            int nextOrClose = content.indexOf(OR_CLOSE, i);

            int next = minPositive(nextSep, nextIfOpen, nextIfClose, nextOrOpen, nextOrClose);
            if (next == -1)
                break;

            if (next == nextIfOpen) {
                ifDepth++;
                i = nextIfOpen + IF_OPEN.length();
                continue;
            } else if (next == nextIfClose) {
                ifDepth = Math.max(0, ifDepth - 1);
                i = nextIfClose + IF_CLOSE.length();
                continue;
            } else if (next == nextOrOpen) {
                orDepth++;
                i = nextOrOpen + OR_OPEN.length();
                continue;
            } else if (next == nextOrClose) {
                orDepth = Math.max(0, orDepth - 1);
                i = nextOrClose + OR_CLOSE.length();
                continue;
            } else if (next == nextSep) {
                if (ifDepth == 0 && orDepth == 0) {
                    parts.add(content.substring(lastCut, next));
                    lastCut = next + SEP.length();
                }
                i = next + SEP.length();
            }
        }
        parts.add(content.substring(lastCut));
        return parts;
    }

    /**
     * Returns the smallest non-negative index, or -1 when every index is -1, meaning no token
     * remains.
     */
    private static int minPositive(int... idx) {
        int min = Integer.MAX_VALUE;
        for (int v : idx) {
            if (v >= 0 && v < min)
                min = v;
        }
        return (min == Integer.MAX_VALUE) ? -1 : min;
    }

    /**
     * A key missing from the map counts as empty. Text with no placeholders passes, so an {if}
     * block of plain text is always kept.
     */
    private static boolean allPlaceholdersHaveValues(String text, HashMap<String, String> replacements) {
        Set<String> keys = extractPlaceholders(text);
        for (String k : keys) {
            String val = replacements.get(k);
            if (val == null || val.trim().isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Collects keys made of letters, digits and underscores in first-seen order without
     * duplicates. Block markers such as "{if" are not picked up because no closing brace follows
     * the name directly.
     */
    private static Set<String> extractPlaceholders(String text) {
        Set<String> keys = new LinkedHashSet<>();
        if (text == null || text.isEmpty())
            return keys;
        Matcher m = Pattern.compile("\\{([A-Za-z0-9_]+)}").matcher(text);
        while (m.find())
            keys.add(m.group(1));
        return keys;
    }

    /**
     * Substitutes into a copy, treating null values as empty, and leaves the map untouched, unlike
     * getFormattedString.
     */
    private static String previewReplace(String text, HashMap<String, String> replacements) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String out = text;
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            String val = e.getValue() == null ? "" : e.getValue();
            out = out.replace("{" + e.getKey() + "}", val);
        }
        return out;
    }

    /**
     * Removes every known placeholder. A placeholder with no key in the map stays in both this
     * result and previewReplace's, so it never makes an alternative look filled.
     */
    private static String blankReplace(String text, HashMap<String, String> replacements) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String out = text;
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            String val = e.getValue() == null ? "" : e.getValue();
            out = out.replace("{" + e.getKey() + "}", "");
        }
        return out;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
    
    /**
     * Only ranks 1 to 25 are shown: 7 gives "7", while 30, 0 or null give an empty string.
     */
    private static String formatRank(Integer rank) {
        return rank != null && rank >= 1 && rank <= 25 ? rank.toString() : "";
    }

    /**
     * League keys use the display name, falling back to the name, and are added only when a league
     * is given. The team1 keys come from the single team, and all team2 keys and
     * {title}/{shorttitle} are blank, since this text describes one team rather than a matchup.
     */
    private static HashMap<String, String> getReplacements(BossLeague bossLeague, BossTeam bossTeam) {
        HashMap<String, String> replacements = new HashMap<>();

        for (String field : List.of("event", "sport", "tournament", "round", "court", "session", "segment", "driver",
                "carnumber", "team", "broadcast", "warnings", "availability", "participation")) {
            replacements.put(field, "");
        }
        replacements.put("team1rank", "");
        replacements.put("team2rank", "");
                             
        if (bossLeague != null) {
            replacements.put("league", firstNonBlank(bossLeague.displayName(), bossLeague.name()));
            replacements.put("leagueabbr", bossLeague.abbreviation());
            replacements.put("leagueshort", bossLeague.shortName());
        }
        if (bossTeam != null) {
            replacements.put("team1rank", formatRank(bossTeam.rank()));
            replacements.put("team1", bossTeam.displayName());
            replacements.put("team1short", bossTeam.name());
            replacements.put("team1abbr", bossTeam.abbreviation());
            replacements.put("team1loc", bossTeam.location());
            replacements.put("team1nick", bossTeam.nickname());
        } else {
            replacements.put("team1", "");
            replacements.put("team1short", "");
            replacements.put("team1abbr", "");
            replacements.put("team1loc", "");
            replacements.put("team1nick", "");
        }
        replacements.put("title", "");
        replacements.put("shorttitle", "");
        replacements.put("team2", "");
        replacements.put("team2short", "");
        replacements.put("team2abbr", "");
        replacements.put("team2loc", "");
        replacements.put("team2nick", "");
        replacements.put("team2record", "");
        return replacements;
    }

    
    /**
     * Picks one of four branches. An event with a listing copies the listing's fields and sides.
     * With no league and no event, every key is blanked and only titles and teams fill in. With an
     * event but no league, the league keys use the event's arena or "Talk". With a league, team
     * data comes from the resolved home and away teams. Countdown, {time}, {livetag} and {newline}
     * are added after the branch.
     */
    private static HashMap<String, String> getReplacements(String formatString, List<String> titles,
            LocalDateTime currentTime, LocalDateTime starttime, ZonedDateTime titleTime, String[] teams,
            DateTimeFormatter dtf, BossLeague league, BossEvent event, BossTeam competitor, boolean normalize) {

        HashMap<String, String> replacements = new HashMap<>();
        for (String field : List.of("event", "sport", "tournament", "round", "court", "session", "segment", "driver",
                "carnumber", "team", "broadcast", "warnings", "availability", "participation")) {
            replacements.put(field, "");
        }
        replacements.put("team1rank", "");
        replacements.put("team2rank", "");
        // Only the first title feeds {title}; the full list still reaches
        // handleRegexTitleReplacements for title1..title10.
        String title = titles != null && !titles.isEmpty() ? titles.getFirst() : "";

        if (event != null && event.listing() != null) {
            SportsListing listing = event.listing();
            // Listing fields go in first, so the explicit keys put below override any listing
            // field that shares their name.
            replacements.putAll(listing.fields());
            replacements.put("sport", listing.sportName());
            replacements.put("title", event.name());
            replacements.put("shorttitle", event.shortName());
            replacements.put("summary", event.summary() != null && !event.summary().isBlank() ? event.summary() : event.name());
            // Without a league, the listing's own "league" field supplies the name, while the
            // abbreviation and short name stay empty.
            replacements.put("league", league == null ? listing.field("league") : firstNonBlank(league.displayName(), league.name()));
            replacements.put("leagueabbr", league == null ? "" : league.abbreviation());
            replacements.put("leagueshort", league == null ? "" : league.shortName());
            replacements.put("arena", event.arena());
            replacements.put("city", "");
            replacements.put("state", "");
            replacements.put("series", event.series());
            replacements.put("predictor", "");
            replacements.put("oddsml", "");
            // Side 1 fills the team1 keys and side 2 the team2 keys. The short form repeats the
            // full name, and abbr, loc, nick and record are blanked because a listing has no
            // richer team data.
            for (int side = 1; side <= 2; side++) {
                String key = "team" + side;
                String name = listing.hasSides() ? listing.side(side) : "";
                replacements.put(key, name);
                replacements.put(key + "short", name);
                for (String suffix : List.of("abbr", "loc", "nick", "record")) {
                    replacements.put(key + suffix, "");
                }
            }
        } else if (league == null && event == null) {
            replacements.put("league", "");
            replacements.put("leagueabbr", "");
            replacements.put("leagueshort", "");
            replacements.put("arena", "");
            replacements.put("city", "");
            replacements.put("state", "");
            replacements.put("team1short", "");
            replacements.put("team2short", "");
            replacements.put("team1record", "");
            replacements.put("team2record", "");
            replacements.put("oddsml", "");
            replacements.put("team1abbr", "");
            replacements.put("team2abbr", "");
            replacements.put("team1loc", "");
            replacements.put("team2loc", "");
            replacements.put("team1nick", "");
            replacements.put("team2nick", "");
            replacements.put("shorttitle", "");
            replacements.put("team", "");
            replacements.put("title", "");
            handleRegexTitleReplacements(titles, teams, replacements, normalize);
        } else if (league == null) {
            // The arena doubles as the league name for all three league keys, with "Talk" used
            // when the arena is null or empty.
            String leagueName = event.arena();
            if (leagueName == null || leagueName.isEmpty()) {
                leagueName = "Talk";
            }
            replacements.put("league", leagueName);
            replacements.put("leagueabbr", leagueName);
            replacements.put("leagueshort", leagueName);
            replacements.put("title", title);
            replacements.put("shorttitle", event.shortName());
            replacements.put("summary", title);
            handleRegexTitleReplacements(titles, teams, replacements, normalize);
        } else {
            replacements.put("league", firstNonBlank(league.displayName(), league.name()));
            replacements.put("leagueabbr", league.abbreviation());
            replacements.put("leagueshort", league.shortName());
            replacements.put("title", title);
            // Runs before the team data below, so the team1 and team2 values taken from the teams
            // array are overwritten by the resolved teams, or blanked when either team is missing.
            handleRegexTitleReplacements(titles, teams, replacements, normalize);
            replacements.put("shorttitle", event.shortName());
            replacements.put("arena", event.arena());
            replacements.put("city", event.city());
            replacements.put("state", event.state());
            replacements.put("series", event.series());
            // The summary is computed only when the format asks for it, because getSummary
            // resolves both teams again and formats a whole second description.
            if (formatString.contains("{summary}")) {
                replacements.put("summary", getSummary(event, title, currentTime, starttime, titleTime, teams, dtf, league, normalize));
            }

            BossTeam homeTeam = getEventCompetitor(league, event, true);
            BossTeam awayTeam = getEventCompetitor(league, event, false);
            
            replacements.put("team1rank", homeTeam == null ? "" : formatRank(homeTeam.rank()));
            replacements.put("team2rank", awayTeam == null ? "" : formatRank(awayTeam.rank()));

            // Matchup keys need both teams. If either is missing, only team1 and team2 are
            // blanked; the other team keys keep their preset or earlier values.
            if (homeTeam != null && awayTeam != null) {
                replacements.put("predictor", getPredictor(event, homeTeam, awayTeam));
                replacements.put("oddsml", getOdds(event, homeTeam, awayTeam));
                replacements.put("team1", homeTeam.displayName());
                replacements.put("team2", awayTeam.displayName());
                replacements.put("team1short", homeTeam.name());
                replacements.put("team2short", awayTeam.name());
                replacements.put("team1abbr", homeTeam.abbreviation());
                replacements.put("team2abbr", awayTeam.abbreviation());
                replacements.put("team1loc", homeTeam.location());
                replacements.put("team2loc", awayTeam.location());
                replacements.put("team1nick", homeTeam.nickname());
                replacements.put("team2nick", awayTeam.nickname());
                replacements.put("team1record", getRecord(homeTeam.record()));
                replacements.put("team2record", getRecord(awayTeam.record()));
                if (competitor != null) {
                    String teamName = competitor.displayName();
                    if (teamName == null || teamName.isBlank()) {
                        teamName = competitor.name();
                    }
                    replacements.put("title", teamName == null ? "" : teamName);
                    replacements.put("shorttitle", teamName == null ? "" : teamName);
                }
            } else {
                replacements.put("team1", "");
                replacements.put("team2", "");
            }
        }
        // Both a lowercase and a capitalized countdown are offered, for example "3 hours" and "3
        // Hours".
        if (currentTime != null && starttime != null) {
            replacements.put("countdown", getCountdown(currentTime, starttime, false).toString());
            replacements.put("Countdown", getCountdown(currentTime, starttime, true).toString());
        }

        // {time} is written only when a zoned title time is given; it is formatted with dtf in
        // that time's own zone.
        if (titleTime != null) {
            replacements.put("time", titleTime.format(dtf));
        }
        replacements.put("livetag", IPTVBoss.getConfig().getLiveTag());
        replacements.put("newline", "\n");
        return replacements;
    }

    /**
     * Falls back whenever the preferred value is null, empty or whitespace.
     */
    private static String firstNonBlank(String preferred, String fallback) {
        return preferred != null && !preferred.isBlank() ? preferred : fallback;
    } 
    
    /**
     * Both odds strings must parse as plain integers, and a leading sign is allowed. Null or
     * non-numeric text throws NumberFormatException and yields an empty string, as does either
     * side being 100000. Example: "-150" and "+130" give "Odds: Lakers -150, Celtics 130".
     */
    private static String getOdds(BossEvent event, BossTeam homeTeam, BossTeam awayTeam) {
        try {
            int homeOdds = Integer.parseInt(event.homeOdds());
            int awayOdds = Integer.parseInt(event.awayOdds());
            if (homeOdds == 100000 || awayOdds == 100000) {
                return "";
            }
            return "Odds: " + homeTeam.name() + " " + homeOdds + ", " + awayTeam.name() + " " + awayOdds;
        } catch (NumberFormatException e) {
            return "";
        }
    }
    
    /**
     * The probabilities are used as given with "%" appended, so "55.3" and "44.7" give "Matchup
     * Predictor: Lakers 55.3%, Celtics 44.7%". Either one being null or empty gives an empty
     * string.
     */
    private static String getPredictor(BossEvent event, BossTeam homeTeam, BossTeam awayTeam) {
        String homePred = event.homeWinProb();
        String awayPred = event.awayWinProb();
        if (homePred == null || awayPred == null || homePred.isEmpty() || awayPred.isEmpty()) {
            return "";
        }
        return "Matchup Predictor: " + homeTeam.name() + " " + homePred + "%, " + awayTeam.name() + " " + awayPred + "%";
    }

    /**
     * Wraps a non-empty record in parentheses, so "10-5" becomes "(10-5)"; null or empty gives an
     * empty string.
     */
    private static String getRecord(String record) {
        if (record == null || record.isEmpty()) {
            return "";
        }
        return "(" + record + ")";
    }

    /**
     * Shows only the largest whole unit, truncated toward zero. For example, 2 h 59 min gives "2
     * hours", 1 day 23 h gives "1 day" and 45 s gives "0 minutes". "The Past" appears only once
     * the gap is at least a full minute negative, because toMinutes truncates: a start 30 s ago
     * still gives "0 minutes".
     */
    private static CharSequence getCountdown(LocalDateTime currentTime, LocalDateTime starttime, boolean sentenceCase) {
        if (starttime == null || currentTime == null) {
            return "The Past";
        }
        Duration duration = Duration.between(currentTime, starttime);
        if (duration.toMinutes() < 0) {
            return "The Past";
        }
        long days = duration.toDays();
        if (days == 0) {
            duration = duration.minusDays(days);
            long hours = duration.toHours();
            if (hours == 0) {
                long minutes = duration.toMinutes();
                if (minutes == 1) {
                    if (sentenceCase) {
                        return "1 Minute";
                    } else {
                        return "1 minute";
                    }
                } else {
                    if (sentenceCase) {
                        return minutes + " Minutes";
                    } else {
                        return minutes + " minutes";
                    }
                }
            }
            if (hours == 1) {
                if (sentenceCase) {
                    return "1 Hour";
                } else {
                    return "1 hour";
                }
            } else {
                if (sentenceCase) {
                    return hours + " Hours";
                } else {
                    return hours + " hours";
                }
            }
        }
        if (days == 1) {
            if (sentenceCase) {
                return "1 Day";
            } else {
                return "1 day";
            }
        } else {
            if (sentenceCase) {
                return days + " Days";
            } else {
                return days + " days";
            }
        }
    }

    /**
     * Splits on runs of whitespace and rejoins with single spaces. A word containing a digit, or
     * matching a league or team abbreviation once punctuation is stripped, is kept as written. A
     * word of up to four characters is title-cased if it is a safe short word and kept if
     * isAcronym says so. Every other word is lowercased and then title-cased. Example: "LSU TEAM
     * VS NBA" becomes "LSU Team Vs NBA".
     */
    public static String capitalizeWords(String input) {
        String[] words = input.split("\\s+");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String lower = word.toLowerCase();
            if (word.matches(".*\\d.*")) {
                result.append(word);
            } else if (LEAGUE_ACRONYMS.contains(stripSurroundingPunctuation(word))
                    || TEAM_ABBREVIATIONS.contains(stripSurroundingPunctuation(word))) {
                result.append(word);
            } else if (word.length() <= 4) {
                if (SAFE_SHORT_WORDS.contains(word)) {
                    result.append(capitalize(lower));
                } else if (isAcronym(word)) {
                    result.append(word);
                } else {
                    result.append(capitalize(lower));
                }
            } else {
                result.append(capitalize(lower));
            }
            if (i < words.length - 1) {
                result.append(" ");
            }
        }
        return result.toString();
    }

    /**
     * A word is an acronym if it has a digit or no uppercase vowel. Otherwise it needs at most
     * five characters and more consonants than its length minus two, which means at most one
     * vowel. Example: "LSU" has 2 consonants, more than 1, so it is an acronym. "TEAM" has 2
     * consonants, not more than 2, so it is not.
     */
    private static boolean isAcronym(String word) {
        if (word.matches(".*\\d.*")) {
            return true;
        }
        if (!VOWEL.matcher(word).find()) {
            return true;
        }
        int consonants = word.replaceAll("[AEIOU]", "").length();
        return word.length() <= 5 && consonants > (word.length() - 2);
    }

    /**
     * Uppercases the first letter, skipping any leading non-letters, so "(boston)" becomes
     * "(Boston)". The rest is left as is, and the caller has already lowercased it.
     */
    private static String capitalize(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                StringBuilder result = new StringBuilder(s);
                result.setCharAt(i, Character.toUpperCase(s.charAt(i)));
                return result.toString();
            }
        }
        return s;
    }

    /**
     * Trims non-letter, non-digit characters from both ends, so "(NBA)," becomes "NBA" and a word
     * of only punctuation becomes empty.
     */
    private static String stripSurroundingPunctuation(String word) {
        int start = 0;
        int end = word.length();
        while (start < end && !Character.isLetterOrDigit(word.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(word.charAt(end - 1))) {
            end--;
        }
        return word.substring(start, end);
    }

    /**
     * Convenience overload that passes no competitor, so {title} keeps the event title.
     */
    public static String getSectionText(String formatString, String defaultString, List<String> titles,
            LocalDateTime currentTime, LocalDateTime starttime, ZonedDateTime titleTime, String[] teams,
            DateTimeFormatter dtf, BossLeague league, BossEvent event, boolean normalize) {
        return getSectionText(formatString, defaultString, titles, currentTime, starttime, titleTime, teams, dtf,
                league, event, null, normalize);
    }

    /**
     * An event's own non-empty summary wins. Otherwise both teams are looked up through the EPG
     * manager by the league's sport uid and uid, so the league must be non-null. If either team is
     * missing, the title is returned. Otherwise a backup description format is fetched from
     * Constants, chosen by whether both team records are present, and formatted through the
     * event-based getSectionText.
     */
    public static String getSummary(BossEvent event, String title, LocalDateTime currentTime, LocalDateTime starttime,
            ZonedDateTime titleTime, String[] teams, DateTimeFormatter dtf, BossLeague league, boolean normalize) {
        if (event.summary() != null && !event.summary().isEmpty()) {
            return event.summary();
        }

        BossTeam homeTeam = IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(),
                event.homeTeam());
        BossTeam awayTeam = IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(),
                event.awayTeam());
        if (homeTeam == null || awayTeam == null) {
            return title;
        }

        String format = Constants.getBackupDefaultDescriptionFormat((homeTeam.record() != null
                && !homeTeam.record().isEmpty() && awayTeam.record() != null && !awayTeam.record().isEmpty()));

        return getSectionText(format, format, List.of(title), currentTime, starttime, titleTime, teams, dtf, league,
                event, normalize);
    }

    /**
     * After confirming the sport exists, this asks the EPG manager for an event by the series
     * value as sport uid, the city value as league uid, and the event id as the external id. It
     * returns null if the sport check fails.
     */
    public static BossEvent getESPNEventFromESPNPlusEvent(BossEvent event) {
        Optional<BossSport> optionalBossSport = getBossSportFromEvent(event);
        if (optionalBossSport.isEmpty()) {
            return null;
        }

        String eventId = event.id();
        String eventSport = event.series();
        String eventLeague = event.city();

        return IPTVBoss.getEpgManger().getBossEventByExternalId(eventSport, eventLeague, eventId);
    }

    /**
     * Uses the same sport check and then resolves the league whose uid is held in the event's city
     * value.
     */
    public static BossLeague getLeagueFromESPNPlusEvent(BossEvent event) {
        Optional<BossSport> optionalBossSport = getBossSportFromEvent(event);
        if (optionalBossSport.isEmpty()) {
            return null;
        }

        String eventLeague = event.city();
        return IPTVBoss.getEpgManger().getBossLeagueFromUid(eventLeague);
    }

    /**
     * The id, series and city values must all be non-null, and the series value must name a sport
     * the EPG manager knows; otherwise the result is empty.
     */
    private static Optional<BossSport> getBossSportFromEvent(BossEvent event) {
        if (event == null) {
            return Optional.empty();
        }
        String eventId = event.id();
        String eventSport = event.series();
        String eventLeague = event.city();

        if (eventId == null || eventSport == null || eventLeague == null) {
            return Optional.empty();
        }

        BossSport bossSport = IPTVBoss.getEpgManger().getBossSportFromUid(eventSport);
        if (bossSport == null) {
            return Optional.empty();
        }

        return Optional.of(bossSport);
    }

    /**
     * Resolves the channel's comma-separated league ids through the EPG manager and returns null,
     * not an empty list, when the channel has none. With no sports selected on the channel, every
     * resolved league is returned. Otherwise only leagues whose sport uid matches a selected
     * sport, ignoring case, are kept, null entries are dropped, and the filtered list cannot be
     * modified.
     */
    public static List<BossLeague> getLeagues(EpgAdvancedDummyChannel epgChan) {
        List<String> leagueIds = BossSportUtils.getLeaguesAsList(epgChan.getLeagueIds());
        if (leagueIds.isEmpty()) {
            return null;
        }

        List<BossLeague> leagues = IPTVBoss.getEpgManger().getBossLeaguesByIds(leagueIds);
        List<String> selectedSports = epgChan.getSportsIdsList();
        if (selectedSports.isEmpty()) {
            return leagues;
        }
        return leagues.stream().filter(league ->
                league != null && selectedSports.stream().anyMatch(sportId -> sportId.equalsIgnoreCase(league.sportUid()))
        ).toList();
    }
}
