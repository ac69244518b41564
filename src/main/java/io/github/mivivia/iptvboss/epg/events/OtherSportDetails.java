/*
 * Record shapes for the details JSON of other-sport events. BossSportsDataset.expand converts the
 * tree into Tennis, Card, Fight or Racing according to the event type, and these four implement
 * the interface. The remaining records are nested parts of those four. Every record ignores
 * unknown JSON properties. Cross-references between the racing parts are by uid strings and are
 * checked by the dataset rather than here.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** BossSports V2 OTHER-section detail contracts. */
public interface OtherSportDetails {

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Athlete(String athleteUid, String sourceId, String displayName,
            String shortName, String headshot, String country, String flag,
            String record, Integer rank, Integer seed) {
    }

    /**
     * order decides side numbering after sorting. Being a primitive int, it reads as 0 when absent
     * from the JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Competitor(String uid, int order, String displayName,
            List<Athlete> athletes) {
    }

    /**
     * timeTbd makes the match listing start time null. competitorsTbd makes the listing withdrawn.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Tennis(String tournamentUid, String tournamentName,
            String tournamentShortName, String drawType, String round, String court,
            String surface, boolean timeTbd, boolean competitorsTbd, List<String> aliases,
            List<Competitor> competitors, SportsListing.Artwork artwork)
            implements OtherSportDetails {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Segment(String code, String name, String startTime) {
    }

    /**
     * The dataset reads only segment, withdrawn and competitors from a bout.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Bout(String uid, String sourceId, String eventUid, int order,
            String segment, String startTime, String status, boolean withdrawn,
            List<Competitor> competitors) {
    }

    /**
     * Each segment must have a non-blank code, which forms part of its listing uid.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Card(List<Segment> segments, List<Bout> bouts)
            implements OtherSportDetails {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Fight(String cardUid, String cardName, String cardShortName,
            Bout bout, String timingSource, SportsListing.Artwork artwork)
            implements OtherSportDetails {
    }

    /**
     * status is used for session and camera listings unless the event status is CANCELLED,
     * WITHDRAWN or POSTPONED.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Session(String uid, String sourceId, String code, String name,
            String startTime, String endTime, String status, String broadcast,
            boolean withdrawn) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Driver(String uid, String sourceId, String name, List<String> aliases,
            String headshot) {
    }

    /**
     * Links one driver to one session. A participation of "WITHDRAWN" makes that driver's camera
     * listing withdrawn.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Entry(String uid, String sessionUid, String driverUid, String team,
            String carNumber, String participation, boolean stale, SportsListing.Artwork artwork) {
    }

    /**
     * eventUid, sessionUid, entryUid and driverUid must all resolve and agree with one another, or
     * the whole dataset is rejected.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Camera(String uid, String eventUid, String sessionUid,
            String entryUid, String driverUid, String cameraType,
            String availability, String summaryEventUid, SportsListing.Artwork artwork) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Racing(String circuit, String round, String season, List<Session> sessions,
            List<Driver> drivers, List<Entry> entries, List<Camera> cameraListings,
            List<String> warnings) implements OtherSportDetails {
    }
}
