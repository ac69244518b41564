package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Finds the sports events a channel name stands for. Each lookup name of the channel is tried on
 * its own and gives its own result, in the order given.
 * <p>
 * An event channel ("Lakers vs Celtics") matches an event when both of its teams are recognised
 * in the name, by different words, or when the event's own name appears in it; ESPN+ events are
 * matched by name alone. A team channel ("Lakers") matches every event of the one team it names
 * best.
 */
public class EventMatcher {

    /**
     * Score of an event whose own name appears in the channel name; above any two-team score.
     */
    private static final int EVENT_NAME_SCORE = 1000;

    private final TeamMatcher teamMatcher;
    private final EspnPlusMatcher espnPlusMatcher;
    private final Logger aedLogger;

    public EventMatcher(TeamMatcher teamMatcher, EspnPlusMatcher espnPlusMatcher) {
        this.teamMatcher = teamMatcher;
        this.espnPlusMatcher = espnPlusMatcher;
        this.aedLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
    }

    /**
     * The events of each lookup name, best match first: events naming both teams (or carrying
     * their own name in the lookup name) rank by match score, equal scores keep the candidates'
     * order; when no team event matches, the ESPN+ events the name names.
     */
    public List<LookupMatchResult> getMatchedEventResults(List<String> lookupNames, String logChannelName,
                                                          List<BossEvent> events, Map<String, Boolean> params) {
        List<LookupMatchResult> results = new ArrayList<>();
        if (lookupNames == null || events == null) {
            return results;
        }
        Map<String, Map<String, BossTeam>> teamsByLeague = new HashMap<>();
        for (String lookupName : lookupNames) {
            TeamMatcher.NormalizedName name = TeamMatcher.NormalizedName.of(lookupName);
            List<Scored> scored = new ArrayList<>();
            for (BossEvent event : events) {
                if (event == null || event.listing() != null || EspnPlusMatcher.isEspnPlusEvent(event)) {
                    continue;
                }
                int score = eventScore(lookupName, name, event, params, teamsByLeague);
                if (score > 0) {
                    scored.add(new Scored(event, score));
                }
            }
            scored.sort(Comparator.comparingInt(Scored::score).reversed());
            List<BossEvent> matched = new ArrayList<>(scored.stream().map(Scored::event).toList());
            if (matched.isEmpty()) {
                matched.addAll(espnPlusMatcher.match(lookupName, events, params));
            }
            log(logChannelName, lookupName, "event", matched);
            results.add(new LookupMatchResult(lookupName, matched));
        }
        return results;
    }

    /**
     * The events of the team each lookup name names best, in the candidates' order. Team channels
     * never match listing or ESPN+ events.
     */
    public List<LookupMatchResult> getTeamEventResults(List<String> lookupNames, String logChannelName,
                                                       List<BossEvent> events, Map<String, Boolean> params) {
        List<LookupMatchResult> results = new ArrayList<>();
        if (lookupNames == null || events == null) {
            return results;
        }
        Map<String, Map<String, BossTeam>> teamsByLeague = new HashMap<>();
        Set<BossTeam> teams = new LinkedHashSet<>();
        for (BossEvent event : events) {
            if (event == null || event.listing() != null || EspnPlusMatcher.isEspnPlusEvent(event)) {
                continue;
            }
            BossTeam home = team(event.leagueUid(), event.homeTeam(), teamsByLeague);
            BossTeam away = team(event.leagueUid(), event.awayTeam(), teamsByLeague);
            if (home != null) teams.add(home);
            if (away != null) teams.add(away);
        }
        for (String lookupName : lookupNames) {
            TeamMatcher.NormalizedName name = TeamMatcher.NormalizedName.of(lookupName);
            ArrayList<MatchingResult> teamResults = new ArrayList<>();
            for (BossTeam team : teams) {
                MatchingResult result = teamMatch(lookupName, name, team, params);
                if (result.isMatched()) {
                    teamResults.add(result);
                }
            }
            List<BossEvent> matched = new ArrayList<>();
            if (!teamResults.isEmpty()) {
                Utils.sortMatchedResults(teamResults);
                String teamUid = teamResults.getFirst().getBossTeam().uid();
                for (BossEvent event : events) {
                    if (event != null && event.listing() == null
                            && (teamUid.equals(event.homeTeam()) || teamUid.equals(event.awayTeam()))) {
                        matched.add(event);
                    }
                }
            }
            log(logChannelName, lookupName, "team", matched);
            results.add(new LookupMatchResult(lookupName, matched));
        }
        return results;
    }

    /**
     * The events found for one lookup name, best first; empty when none matched.
     */
    public record LookupMatchResult(String lookupName, List<BossEvent> events) {
        public LookupMatchResult {
            events = events == null ? List.of() : List.copyOf(events);
        }
    }

    private int eventScore(String lookupName, TeamMatcher.NormalizedName name, BossEvent event,
                           Map<String, Boolean> params, Map<String, Map<String, BossTeam>> teamsByLeague) {
        for (String eventName : new String[]{event.name(), event.shortName()}) {
            String normalized = OtherSportsMatcher.normalize(eventName);
            if (normalized.length() >= 5 && TeamMatcher.containsWords(name.text(), normalized)) {
                return EVENT_NAME_SCORE + normalized.length();
            }
        }
        BossTeam home = team(event.leagueUid(), event.homeTeam(), teamsByLeague);
        BossTeam away = team(event.leagueUid(), event.awayTeam(), teamsByLeague);
        if (home == null || away == null) {
            return 0;
        }
        MatchingResult homeResult = teamMatch(lookupName, name, home, params);
        MatchingResult awayResult = teamMatch(lookupName, name, away, params);
        // Both teams must be named, and not by the same words: "Los Angeles" alone does not
        // name both Los Angeles teams.
        if (!homeResult.isMatched() || !awayResult.isMatched()
                || Objects.equals(homeResult.getMatchedText(), awayResult.getMatchedText())) {
            return 0;
        }
        return homeResult.getScore() + awayResult.getScore();
    }

    private MatchingResult teamMatch(String lookupName, TeamMatcher.NormalizedName name, BossTeam team,
                                     Map<String, Boolean> params) {
        return teamMatcher.getTeamMatchesResult(lookupName, team,
                enabled(params, "matchByDisplayName"),
                enabled(params, "matchByLocation"),
                enabled(params, "matchByAbbreviation"),
                enabled(params, "matchByName"),
                params != null && Boolean.TRUE.equals(params.get("useFuzzyMatching")),
                name);
    }

    /**
     * A missing flag counts as enabled.
     */
    private static boolean enabled(Map<String, Boolean> params, String key) {
        return params == null || !Boolean.FALSE.equals(params.get(key));
    }

    /**
     * Teams are read once per league and call, from the league's stored teams.
     */
    private static BossTeam team(String leagueUid, String teamUid, Map<String, Map<String, BossTeam>> teamsByLeague) {
        if (leagueUid == null || teamUid == null) {
            return null;
        }
        Map<String, BossTeam> teams = teamsByLeague.computeIfAbsent(leagueUid, uid -> {
            Map<String, BossTeam> byUid = new HashMap<>();
            BossLeague league = IPTVBoss.getDatabase() == null ? null : IPTVBoss.getDatabase().getBossLeague(uid);
            if (league != null && league.teams() != null) {
                for (BossTeam team : league.teams()) {
                    if (team != null && team.uid() != null) {
                        byUid.put(team.uid(), team);
                    }
                }
            }
            return byUid;
        });
        return teams.get(teamUid);
    }

    private void log(String logChannelName, String lookupName, String kind, List<BossEvent> matched) {
        if (aedLogger == null) {
            return;
        }
        aedLogger.write("AED " + kind + " lookup channel=" + logChannelName + " lookupName=" + lookupName
                + " matches=" + matched.size()
                + (matched.isEmpty() ? "" : " first=" + matched.getFirst().uid()), LogLevel.VERBOSE);
    }

    private record Scored(BossEvent event, int score) {
    }
}
