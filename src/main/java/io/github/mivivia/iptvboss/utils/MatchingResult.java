package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.epg.events.BossTeam;

/**
 * The outcome of matching a channel name against a team. An empty result (no arguments) means
 * no match. Among several matches the one with the higher score, then the longer matched text,
 * is the best (see Utils.sortMatchedResults).
 */
public class MatchingResult {

    private final BossTeam bossTeam;
    private final String matchedText;
    private final int score;

    public MatchingResult() {
        this(null, null, 0);
    }

    public MatchingResult(BossTeam bossTeam, String matchedText, int score) {
        this.bossTeam = bossTeam;
        this.matchedText = matchedText;
        this.score = score;
    }

    public boolean isMatched() {
        return bossTeam != null;
    }

    public BossTeam getBossTeam() {
        return bossTeam;
    }

    public String getMatchedText() {
        return matchedText;
    }

    public int getScore() {
        return score;
    }
}
