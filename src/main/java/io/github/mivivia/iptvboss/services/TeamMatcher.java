package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import me.xdrop.fuzzywuzzy.FuzzySearch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Recognises a sports team in a channel name.
 * <p>
 * Names are compared normalized (lower case, accents and punctuation removed) and only as whole
 * words, so "Hull" is not found in "Hullabaloo". Each enabled way of naming a team gives a score:
 * display name or alternative name 400, name or nickname 300, location 200, abbreviation 100;
 * fuzzy matching, tried only when nothing matched exactly, 50. The best score wins, then the
 * longest matched text.
 */
public class TeamMatcher {

    static final int DISPLAY_NAME_SCORE = 400;
    static final int NAME_SCORE = 300;
    static final int LOCATION_SCORE = 200;
    static final int ABBREVIATION_SCORE = 100;
    static final int FUZZY_SCORE = 50;
    /**
     * Fuzzy matches need at least this token-set ratio and an alias of at least 5 characters.
     */
    private static final int FUZZY_THRESHOLD = 90;
    private static final int FUZZY_MIN_LENGTH = 5;

    /**
     * Normalized aliases per team uid and league.
     */
    private final Map<String, TeamAliases> aliasCache = new ConcurrentHashMap<>();

    /**
     * A channel name already normalized, so one name can be tested against many teams.
     */
    public record NormalizedName(String text) {
        static NormalizedName of(String name) {
            return new NormalizedName(OtherSportsMatcher.normalize(name));
        }
    }

    private record TeamAliases(List<String> displayNames, List<String> names, String location, String abbreviation) {
    }

    /**
     * Drops the cached team aliases, for example after the sports data was reloaded.
     */
    public void clearCache() {
        aliasCache.clear();
    }

    /**
     * Tests one team against the channel name with the enabled kinds of names. The normalized
     * name may be passed in when already known; null normalizes the channel name here. Returns an
     * empty result when the team is not found.
     */
    public MatchingResult getTeamMatchesResult(String channelName, BossTeam team, boolean matchByDisplayName,
                                               boolean matchByLocation, boolean matchByAbbreviation,
                                               boolean matchByName, boolean useFuzzyMatching,
                                               NormalizedName normalizedName) {
        if (team == null || team.uid() == null || channelName == null || channelName.isBlank()) {
            return new MatchingResult();
        }
        String text = (normalizedName == null ? NormalizedName.of(channelName) : normalizedName).text();
        if (text.isBlank()) {
            return new MatchingResult();
        }
        TeamAliases aliases = aliasCache.computeIfAbsent(team.uid() + "|" + team.leagueUid(), key -> aliasesOf(team));
        MatchingResult best = new MatchingResult();
        if (matchByDisplayName) {
            best = better(best, firstContained(text, aliases.displayNames(), team, DISPLAY_NAME_SCORE));
        }
        if (matchByName) {
            best = better(best, firstContained(text, aliases.names(), team, NAME_SCORE));
        }
        if (matchByLocation && aliases.location() != null) {
            best = better(best, firstContained(text, List.of(aliases.location()), team, LOCATION_SCORE));
        }
        if (matchByAbbreviation && aliases.abbreviation() != null) {
            best = better(best, firstContained(text, List.of(aliases.abbreviation()), team, ABBREVIATION_SCORE));
        }
        if (!best.isMatched() && useFuzzyMatching) {
            List<String> fuzzyAliases = new ArrayList<>();
            if (matchByDisplayName) fuzzyAliases.addAll(aliases.displayNames());
            if (matchByName) fuzzyAliases.addAll(aliases.names());
            for (String alias : fuzzyAliases) {
                if (alias.length() >= FUZZY_MIN_LENGTH && FuzzySearch.tokenSetRatio(text, alias) >= FUZZY_THRESHOLD) {
                    best = better(best, new MatchingResult(team, alias, FUZZY_SCORE));
                }
            }
        }
        return best;
    }

    private static MatchingResult firstContained(String text, List<String> aliases, BossTeam team, int score) {
        MatchingResult best = new MatchingResult();
        for (String alias : aliases) {
            if (containsWords(text, alias)) {
                best = better(best, new MatchingResult(team, alias, score));
            }
        }
        return best;
    }

    private static MatchingResult better(MatchingResult current, MatchingResult candidate) {
        if (!candidate.isMatched()) {
            return current;
        }
        if (!current.isMatched() || candidate.getScore() > current.getScore()
                || candidate.getScore() == current.getScore()
                && candidate.getMatchedText().length() > current.getMatchedText().length()) {
            return candidate;
        }
        return current;
    }

    static boolean containsWords(String text, String words) {
        return words != null && !words.isBlank() && (" " + text + " ").contains(" " + words + " ");
    }

    /**
     * Alternative names are separated by '|', ',' or ';'. Names shorter than three characters
     * are dropped, except the abbreviation, which needs two.
     */
    private static TeamAliases aliasesOf(BossTeam team) {
        Set<String> displayNames = new LinkedHashSet<>();
        addAlias(displayNames, team.displayName(), 3);
        if (team.altNames() != null) {
            for (String alt : team.altNames().split("[|,;]")) {
                addAlias(displayNames, alt, 3);
            }
        }
        Set<String> names = new LinkedHashSet<>();
        addAlias(names, team.name(), 3);
        addAlias(names, team.nickname(), 3);
        String location = OtherSportsMatcher.normalize(team.location());
        String abbreviation = OtherSportsMatcher.normalize(team.abbreviation());
        return new TeamAliases(List.copyOf(displayNames), List.copyOf(names),
                location.length() >= 3 ? location : null,
                abbreviation.length() >= 2 ? abbreviation : null);
    }

    private static void addAlias(Set<String> aliases, String value, int minLength) {
        String alias = OtherSportsMatcher.normalize(value);
        if (alias.length() >= minLength) {
            aliases.add(alias);
        }
    }
}
