package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.events.BossEvent;
import me.xdrop.fuzzywuzzy.FuzzySearch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Matches channel names against ESPN+ events, which carry no teams: only their event name and
 * short name. A name contained word for word in the channel name matches; with fuzzy matching on,
 * a token-set ratio of 90 or more also does. Longer contained names rank first, fuzzy matches
 * after all exact ones.
 */
public class EspnPlusMatcher {

    public static final String ESPN_PLUS_LEAGUE_UID = "s:espn_plus~l:espn_plus";
    private static final int FUZZY_THRESHOLD = 90;

    public static boolean isEspnPlusEvent(BossEvent event) {
        return event != null && ESPN_PLUS_LEAGUE_UID.equalsIgnoreCase(event.leagueUid());
    }

    /**
     * The ESPN+ events among the candidates that the channel name names, best first.
     */
    public List<BossEvent> match(String channelName, List<BossEvent> candidates, Map<String, Boolean> params) {
        String text = OtherSportsMatcher.normalize(channelName);
        List<BossEvent> result = new ArrayList<>();
        if (text.isBlank() || candidates == null) {
            return result;
        }
        boolean fuzzy = params != null && Boolean.TRUE.equals(params.get("useFuzzyMatching"));
        List<Scored> scored = new ArrayList<>();
        for (BossEvent event : candidates) {
            if (!isEspnPlusEvent(event)) {
                continue;
            }
            int score = 0;
            for (String name : new String[]{event.name(), event.shortName()}) {
                String normalized = OtherSportsMatcher.normalize(name);
                if (normalized.length() < 3) {
                    continue;
                }
                if (TeamMatcher.containsWords(text, normalized)) {
                    score = Math.max(score, 1000 + normalized.length());
                } else if (fuzzy && FuzzySearch.tokenSetRatio(text, normalized) >= FUZZY_THRESHOLD) {
                    score = Math.max(score, FuzzySearch.tokenSetRatio(text, normalized));
                }
            }
            if (score > 0) {
                scored.add(new Scored(event, score));
            }
        }
        scored.sort(Comparator.comparingInt(Scored::score).reversed());
        scored.forEach(entry -> result.add(entry.event()));
        return result;
    }

    private record Scored(BossEvent event, int score) {
    }
}
