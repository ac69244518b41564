/*
 * Turns a version-2 sports dataset read from JSON into the list of BossSport objects, each holding
 * leagues and BossEvent listings. Team sports are validated and passed through unchanged. Each
 * other-sport event has its raw details converted into a typed record chosen by its type string,
 * then expanded into one or more BossEvent listings, each wrapping a SportsListing. A single uid
 * set spans both sections, so toSports rejects repeated event uids, and it also rejects repeated
 * league uids within a sport. diagnostics walks the same other-sport events without throwing and
 * reports ones that are unsupported, untimed or ineligible.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Unknown JSON properties are ignored, so extra top-level keys in the dataset do not fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record BossSportsDataset(
        int version,
        List<BossSport> teamSports,
        List<OtherSport> otherSports) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OtherSport(String uid, String name, List<OtherLeague> leagues) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OtherLeague(String uid, String name, List<OtherEvent> events) {
    }

    /**
     * details stays a raw JsonNode until expand picks a record class from type. startTime and
     * endTime are instant strings checked with Instant.parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OtherEvent(String uid, String type, String name, String shortName,
            String startTime, String endTime, String status, String venue,
            List<String> broadcasts, String summary, boolean stale, boolean withdrawn,
            List<String> qualityWarnings, JsonNode details, SportsListing.Artwork artwork) {
    }

    /**
     * Only used by details to convert a JSON tree into a details record.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Anything other than version 2, or a missing section, is rejected at construction.
     * List.copyOf makes both lists unmodifiable and throws NullPointerException if either list
     * holds a null element.
     */
    public BossSportsDataset {
        if (version != 2 || teamSports == null || otherSports == null)
            throw new IllegalArgumentException("Expected BossSports V2");
        teamSports = List.copyOf(teamSports);
        otherSports = List.copyOf(otherSports);
    }

    /**
     * Lets loops treat a missing JSON array the same as an empty one.
     */
    private static <T> List<T> list(List<T> v) {
        return v == null ? List.of() : v;
    }

    /**
     * Used for values put into field maps, because SportsListing copies them with Map.copyOf,
     * which throws on null values.
     */
    private static String text(String v) {
        return v == null ? "" : v;
    }

    /**
     * Blank strings such as "  " are rejected as well as null.
     */
    private static void required(String v) {
        if (v == null || v.isBlank())
            throw new IllegalArgumentException("Missing V2 identity/name");
    }

    /**
     * A null time is allowed and means unknown. Any other value must parse as an Instant or a
     * DateTimeParseException propagates; the parsed value is discarded.
     */
    private static void time(String v) {
        if (v != null)
            Instant.parse(v);
    }

    /**
     * details must be a JSON object; a missing node, null or an array throws. A conversion failure
     * is rethrown with the event type in the message.
     */
    private static <T> T details(OtherEvent e, Class<T> type) {
        if (e.details() == null || !e.details().isObject())
            throw new IllegalArgumentException("Missing details: " + e.uid());
        try {
            return MAPPER.treeToValue(e.details(), type);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid " + e.type() + " details", ex);
        }
    }

    public List<BossSport> toSports() {
        // Insertion order keeps team sports first. Putting an existing key again keeps that
        // sport's original position while replacing its value.
        LinkedHashMap<String, BossSport> byUid = new LinkedHashMap<>();
        // Shared by both sections, so an other-sport listing whose uid equals a team event uid is
        // rejected.
        Set<String> eventUids = new HashSet<>();
        for (var s : teamSports) {
            required(s.uid());
            for (var l : list(s.leagues())) {
                required(l.uid());
                for (var e : list(l.events())) {
                    required(e.uid());
                    // For team events only the uid and start time are checked; the events
                    // themselves are kept as given.
                    time(e.startTime());
                    if (!eventUids.add(e.uid()))
                        throw new IllegalArgumentException("Duplicate event UID");
                }
            }
            // A repeated team-sport uid silently replaces the earlier sport.
            byUid.put(s.uid(), s);
        }
        for (OtherSport s : otherSports) {
            required(s.uid());
            required(s.name());
            List<BossLeague> leagues = new ArrayList<>();
            // When an other sport has the same uid as a team sport, its leagues are appended to
            // the team sport's leagues instead of replacing them.
            BossSport existing = byUid.get(s.uid());
            if (existing != null)
                leagues.addAll(list(existing.leagues()));
            for (OtherLeague src : list(s.leagues())) {
                required(src.uid());
                required(src.name());
                List<BossEvent> out = new ArrayList<>();
                for (OtherEvent e : list(src.events())) {
                    required(e.uid());
                    required(e.type());
                    required(e.name());
                    required(e.status());
                    time(e.startTime());
                    time(e.endTime());
                    // The required checks run before expand, so the switch there never sees a null
                    // type.
                    expand(s, src, e, out);
                }
                // The check runs after expansion, so child listings count too: segments, race
                // sessions and driver cameras all need uids unique across the whole dataset.
                for (BossEvent e : out)
                    if (!eventUids.add(e.uid()))
                        throw new IllegalArgumentException("Duplicate listing UID: " + e.uid());
                // A league uid that is already in this sport, from the team section or an earlier
                // other league, is rejected.
                if (leagues.stream().anyMatch(l -> l.uid().equals(src.uid())))
                    throw new IllegalArgumentException("Duplicate league across V2 sections");
                leagues.add(new BossLeague(src.uid(), s.uid(), src.name(),
                        src.name(), "", src.name(), List.of(), List.copyOf(out)));
            }
            // The rebuilt sport takes its name from the other-sport entry, even when a team sport
            // with the same uid existed.
            byUid.put(s.uid(), new BossSport(s.uid(), s.name(), List.copyOf(leagues)));
        }
        return List.copyOf(byUid.values());
    }

    /**
     * Reports problems as messages and never throws. An event can yield two messages: one for its
     * type or timing and one for being stale or withdrawn.
     */
    public List<String> diagnostics() {
        List<String> out = new ArrayList<>();
        for (OtherSport s : otherSports)
            for (OtherLeague l : list(s.leagues()))
                for (OtherEvent e : list(l.events())) {
                    // A null type becomes "" through text and is reported as unsupported. expand
                    // adds no listings for such types.
                    if (!Set.of("TENNIS_MATCH", "FIGHT_CARD", "FIGHT_BOUT", "RACE_WEEKEND").contains(text(e.type())))
                        out.add("Unsupported event type " + e.type() + " (" + e.uid() + ") retained without matching");
                    else if (e.startTime() == null)
                        out.add("Timing unavailable for " + e.uid());
                    if (e.stale() || e.withdrawn())
                        out.add("Ineligible provider listing " + e.uid());
                }
        return List.copyOf(out);
    }

    /**
     * Sides are numbered by position after sorting on order, not by the order value: orders 7 and
     * 3 give the order-3 competitor side 1 and the other side 2. Every athlete of a competitor
     * shares its side, and athletes without a display name are skipped. The participant uid is
     * athleteUid, or sourceId when that is null.
     */
    private static List<SportsListing.Participant> participants(
            List<OtherSportDetails.Competitor> sides) {
        ArrayList<SportsListing.Participant> out = new ArrayList<>();
        List<OtherSportDetails.Competitor> ordered = list(sides).stream()
                .sorted(Comparator.comparingInt(OtherSportDetails.Competitor::order))
                .toList();
        for (int side = 0; side < ordered.size(); side++)
            for (var a : list(ordered.get(side).athletes()))
                if (a.displayName() != null && !a.displayName().isBlank())
                    out.add(new SportsListing.Participant(a.athleteUid() != null
                            ? a.athleteUid() : a.sourceId(), a.displayName(),
                            a.shortName(), List.of(), side + 1));
        return out;
    }

    /**
     * Builds the base fields shared by every listing of one event. It returns a mutable map so
     * type cases can add keys. Broadcasts ["A","B"] become "A / B", and a null list becomes "".
     */
    private static Map<String, String> fields(OtherEvent e) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("event", e.name());
        fields.put("broadcast", String.join(" / ", list(e.broadcasts())));
        fields.put("warnings", String.join("; ", list(e.qualityWarnings())));
        return fields;
    }

    private static void expand(OtherSport sport, OtherLeague league,
            OtherEvent event, List<BossEvent> out) {
        Map<String, String> f = fields(event);
        switch (event.type()) {
            // With timeTbd the start is passed as null. competitorsTbd marks the listing
            // withdrawn, so it is never eligible.
            case "TENNIS_MATCH" -> {
                var d = details(event, OtherSportDetails.Tennis.class);
                f.put("tournament", text(d.tournamentName()));
                f.put("round", text(d.round()));
                f.put("court", text(d.court()));
                f.put("aliases", String.join("|", list(d.aliases())));
                add(out, sport, league, event, event.uid(), SportsListing.Kind.TENNIS_MATCH,
                        event.uid(), event.name(),
                        d.timeTbd() ? null : event.startTime(), event.endTime(),
                        event.status(), event.withdrawn() || d.competitorsTbd(),
                        participants(d.competitors()), f, d.artwork());
            }
            // Produces one card listing, then one listing per segment. A segment's uid is built
            // from the event uid and its code, so event "c1" with code "MAIN" gives
            // "c1:segment:MAIN". The card's uid becomes the segment's parent.
            case "FIGHT_CARD" -> {
                var d = details(event, OtherSportDetails.Card.class);
                add(out, sport, league, event, event.uid(), SportsListing.Kind.FIGHT_CARD,
                        event.uid(), event.name(), event.startTime(), event.endTime(),
                        event.status(), event.withdrawn(), List.of(), f, null);
                for (var s : list(d.segments())) {
                    required(s.code());
                    // Each segment gets its own copy of the fields, so segment keys never reach
                    // the card listing or other segments.
                    LinkedHashMap<String, String> sf = new LinkedHashMap<>(f);
                    sf.put("segment", text(s.name()));
                    sf.put("segmentcode", s.code());
                    add(out, sport, league, event, event.uid() + ":segment:" + s.code(),
                            SportsListing.Kind.FIGHT_SEGMENT, event.uid(),
                            event.name() + " — " + text(s.name()), s.startTime(), null,
                            event.status(), event.withdrawn(), List.of(), sf, null);
                }
            }
            // The bout's parent is the cardUid from its details, which links it to the card
            // listing. The event field is overwritten with the card name, and a withdrawn bout
            // marks the listing withdrawn.
            case "FIGHT_BOUT" -> {
                var d = details(event, OtherSportDetails.Fight.class);
                if (d.bout() == null)
                    throw new IllegalArgumentException("Missing bout");
                f.put("event", text(d.cardName()));
                f.put("segment", text(d.bout().segment()));
                f.put("timingsource", text(d.timingSource()));
                add(out, sport, league, event, event.uid(),
                        SportsListing.Kind.FIGHT_BOUT, d.cardUid(), event.name(),
                        event.startTime(), event.endTime(), event.status(),
                        event.withdrawn() || d.bout().withdrawn(),
                        participants(d.bout().competitors()), f, d.artwork());
            }
            case "RACE_WEEKEND" -> {
                var d = details(event, OtherSportDetails.Racing.class);
                f.put("circuit", text(d.circuit()));
                f.put("round", text(d.round()));
                // A weekend listing is added only when there are no sessions. Otherwise each
                // session becomes its own listing, keyed by the session uid.
                if (list(d.sessions()).isEmpty())
                    add(out, sport, league, event, event.uid(),
                            SportsListing.Kind.RACE_WEEKEND, event.uid(), event.name(),
                            event.startTime(), event.endTime(), event.status(),
                            event.withdrawn(), List.of(), f, null);
                // Indexes sessions by uid for the camera lookups below and rejects a uid that
                // appears twice.
                Map<String, OtherSportDetails.Session> ss = new HashMap<>();
                for (var s : list(d.sessions())) {
                    required(s.uid());
                    if (ss.put(s.uid(), s) != null)
                        throw new IllegalArgumentException("Duplicate session");
                    LinkedHashMap<String, String> sf = new LinkedHashMap<>(f);
                    sf.put("session", text(s.name()));
                    sf.put("sessioncode", text(s.code()));
                    sf.put("externalid", text(s.sourceId()));
                    // A session broadcast replaces the event-level broadcast text in that
                    // session's fields.
                    if (s.broadcast() != null)
                        sf.put("broadcast", s.broadcast());
                    add(out, sport, league, event, s.uid(),
                            SportsListing.Kind.RACE_SESSION, event.uid(),
                            event.name() + " — " + s.name(), s.startTime(), s.endTime(),
                            status(event, s), event.withdrawn() || s.withdrawn(),
                            List.of(), sf, null);
                }
                // Drivers and entries with repeated uids overwrite earlier ones without error.
                Map<String, OtherSportDetails.Driver> ds = new HashMap<>();
                for (var x : list(d.drivers()))
                    ds.put(x.uid(), x);
                Map<String, OtherSportDetails.Entry> entries = new HashMap<>();
                for (var x : list(d.entries()))
                    entries.put(x.uid(), x);
                for (var cam : list(d.cameraListings())) {
                    required(cam.uid());
                    var s = ss.get(cam.sessionUid());
                    var dr = ds.get(cam.driverUid());
                    var en = entries.get(cam.entryUid());
                    // A camera must resolve its session, driver and entry, and they must agree.
                    // The entry must belong to that driver and session, and the camera must point
                    // back to this event. Any mismatch fails the whole dataset.
                    if (s == null || dr == null || en == null
                            || !Objects.equals(en.driverUid(), dr.uid())
                            || !Objects.equals(en.sessionUid(), s.uid())
                            || !Objects.equals(event.uid(), cam.eventUid()))
                        throw new IllegalArgumentException("Invalid racing camera references");
                    LinkedHashMap<String, String> cf = new LinkedHashMap<>(f);
                    cf.put("session", text(s.name()));
                    cf.put("sessioncode", text(s.code()));
                    cf.put("driver", text(dr.name()));
                    cf.put("team", text(en.team()));
                    cf.put("carnumber", text(en.carNumber()));
                    cf.put("availability", text(cam.availability()));
                    cf.put("participation", text(en.participation()));
                    if (s.broadcast() != null)
                        cf.put("broadcast", s.broadcast());
                    // Artwork is taken from the camera, then the entry, then the event in add.
                    // Withdrawal comes from the event, the session or an entry participation of
                    // "WITHDRAWN".
                    add(out, sport, league, event, cam.uid(),
                            SportsListing.Kind.DRIVER_CAMERA, event.uid(),
                            event.name() + " — " + s.name() + " — " + dr.name(),
                            s.startTime(), s.endTime(), status(event, s),
                            event.withdrawn() || s.withdrawn()
                                    || "WITHDRAWN".equals(en.participation()),
                            List.of(new SportsListing.Participant(dr.uid(), dr.name(),
                                    null, dr.aliases(), 1)), cf,
                            cam.artwork() != null ? cam.artwork() : en.artwork());
                }
            }
            // Unsupported types produce no listings.
            default -> {
            }
        }
    }

    /**
     * An event-level CANCELLED, WITHDRAWN or POSTPONED status overrides each session's own status.
     * For example, a POSTPONED event with a SCHEDULED session yields POSTPONED.
     */
    private static String status(OtherEvent e, OtherSportDetails.Session s) {
        return Set.of("CANCELLED", "WITHDRAWN", "POSTPONED").contains(text(e.status()))
                ? e.status()
                : s.status();
    }

    /**
     * Validates the uid and times, then wraps the data in a SportsListing and appends one
     * BossEvent to out. child artwork falls back to the event's artwork.
     */
    private static void add(List<BossEvent> out, OtherSport sport, OtherLeague league,
            OtherEvent source, String uid, SportsListing.Kind kind, String parentUid,
            String name, String start, String end, String status, boolean withdrawn,
            List<SportsListing.Participant> participants, Map<String, String> fields,
            SportsListing.Artwork child) {
        required(uid);
        time(start);
        time(end);
        SportsListing.Artwork art = child != null ? child : source.artwork();
        // The copy is needed because callers reuse the same field map for several listings; adding
        // league keys to it would leak into them.
        fields = new LinkedHashMap<>(fields);
        fields.put("league", league.name());
        fields.put("leagueuid", league.uid());
        var listing = new SportsListing(kind, parentUid, sport.name(), end, status,
                source.stale(), withdrawn, participants, fields, art);
        // Only race sessions set externalid, from the session's sourceId. Everything else, or a
        // blank sourceId, falls back to the uid.
        String externalId = fields.get("externalid");
        if (externalId == null || externalId.isBlank()) {
            externalId = uid;
            // For a tennis match or fight bout uid matching its pattern, the text after the last
            // colon becomes the external id. A card uid shaped like "s:A~l:B~e:42" yields "42".
            if (kind == SportsListing.Kind.TENNIS_MATCH
                    && uid.matches("espn:tennis-match:[^:]+:[0-9]+"))
                externalId = uid.substring(uid.lastIndexOf(':') + 1);
            else if (kind == SportsListing.Kind.FIGHT_BOUT
                    && uid.matches("espn:mma-bout-event:[0-9]+"))
                externalId = uid.substring(uid.lastIndexOf(':') + 1);
            else if (kind == SportsListing.Kind.FIGHT_CARD
                    && uid.matches("s:[^~]+~l:[^~]+~e:[0-9]+"))
                externalId = uid.substring(uid.lastIndexOf(':') + 1);
        }
        // The text after the summary is the tournament name when present, otherwise the event
        // field, which holds the card name for bouts. The event logo is passed in two argument
        // positions.
        out.add(new BossEvent(uid, externalId, league.uid(), start, name,
                name, source.venue(), null, null, fields.getOrDefault("tournament",
                        fields.get("event")), source.summary(),
                art == null ? null : art.eventLogo(), art == null ? null : art.eventLogo(),
                null, null, null, null, null, null, listing));
    }
}
