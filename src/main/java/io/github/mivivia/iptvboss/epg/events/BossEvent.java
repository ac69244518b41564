/*
 * Event data shaped for Jackson binding. Unknown JSON properties are ignored, and the listing is
 * the only non-string field.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BossEvent(
        String uid,
        String id,
        String leagueUid,
        String startTime,
        String name,
        String shortName,
        String arena,
        String city,
        String state,
        String series,
        String summary,
        String americanLogo,
        String vsLogo,
        String homeTeam,
        String homeWinProb,
        String homeOdds,
        String awayTeam,
        String awayWinProb,
        String awayOdds,
        SportsListing listing) {

    /**
     * Nineteen-field form for callers without a listing; listing is set to null.
     */
    public BossEvent(String uid, String id, String leagueUid, String startTime,
            String name, String shortName, String arena, String city, String state,
            String series, String summary, String americanLogo, String vsLogo,
            String homeTeam, String homeWinProb, String homeOdds, String awayTeam,
            String awayWinProb, String awayOdds) {
        this(uid, id, leagueUid, startTime, name, shortName, arena, city, state,
                series, summary, americanLogo, vsLogo, homeTeam, homeWinProb,
                homeOdds, awayTeam, awayWinProb, awayOdds, null);
    }
}
