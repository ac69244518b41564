/*
 * Immutable sports event that records whether it came from sports data or a regex match. It
 * carries provider and league identifiers, the start time as text and as an epoch value, display
 * text, logos, team odds and an optional SportsListing. toBossEvent narrows it to the fields
 * BossEvent holds.
 */
package io.github.mivivia.iptvboss.epg.events;

public record AedEvent(
        String eventKey,
        Origin origin,
        String providerUid,
        String providerEventId,
        String sportUid,
        String leagueUid,
        String startTime,
        long startTimeEpoch,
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
        boolean regexExplicitDate,
        String regexLookupName,
        SportsListing listing) {

    /**
     * Convenience form for events with no listing; listing is left null.
     */
    public AedEvent(String eventKey, Origin origin, String providerUid,
            String providerEventId, String sportUid, String leagueUid,
            String startTime, long startTimeEpoch, String name, String shortName,
            String arena, String city, String state, String series, String summary,
            String americanLogo, String vsLogo, String homeTeam, String homeWinProb,
            String homeOdds, String awayTeam, String awayWinProb, String awayOdds,
            boolean regexExplicitDate, String regexLookupName) {
        this(eventKey, origin, providerUid, providerEventId, sportUid, leagueUid,
                startTime, startTimeEpoch, name, shortName, arena, city, state, series,
                summary, americanLogo, vsLogo, homeTeam, homeWinProb, homeOdds, awayTeam,
                awayWinProb, awayOdds, regexExplicitDate, regexLookupName, null);
    }

    public enum Origin {
        SPORTS_DATA,
        REGEX
    }

    /**
     * Maps providerUid to uid and providerEventId to id. It drops eventKey, origin, sportUid,
     * startTimeEpoch and the regex fields, and carries the listing across.
     */
    public BossEvent toBossEvent() {
        return new BossEvent(providerUid, providerEventId, leagueUid, startTime, name,
                shortName, arena, city, state, series, summary, americanLogo, vsLogo,
                homeTeam, homeWinProb, homeOdds, awayTeam, awayWinProb, awayOdds, listing);
    }
}
