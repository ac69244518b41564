/*
 * Validates a version-2 sports dataset read by Jackson and flattens it into BossSport, BossLeague
 * and BossEvent storage records. Team sports arrive already in storage shape and are only checked.
 * Other sports carry typed events whose JSON details are decoded by event type and expanded into
 * one or more listings: matches, fight cards with their segments, bouts, race sessions or driver
 * cameras. toSports walks team sports first, then other sports, merges an other sport into a team
 * sport with the same uid, and rejects repeated event or league uids across the whole dataset.
 * diagnostics reports problems without throwing.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Published BossSports V2 contract. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record BossSportsDataset(int version,
                                List<BossSport> teamSports,
                                List<OtherSport> otherSports) {
    /**
     * Converts the untyped details tree into typed detail records. It is never reconfigured after
     * construction, so one instance serves every call.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER =
            new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * Top level of the non-team section. toSports requires uid and name, while leagues may be null
     * and then counts as empty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OtherSport(String uid,
                             String name,
                             List<OtherLeague> leagues) {
    }

    /**
     * toSports requires uid and name, and the league uid must not repeat any other league uid of
     * the same sport, whether from team sports or from this section.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OtherLeague(String uid,
                              String name,
                              List<OtherEvent> events) {
    }

    /**
     * The type selects how details is decoded in expand. startTime and endTime must be ISO-8601
     * instants when present. stale and withdrawn are primitives, so absent JSON values read as
     * false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OtherEvent(String uid,
                             String type,
                             String name,
                             String shortName,
                             String startTime,
                             String endTime,
                             String status,
                             String venue,
                             List<String> broadcasts,
                             String summary,
                             boolean stale,
                             boolean withdrawn,
                             List<String> qualityWarnings,
                             JsonNode details,
                             SportsListing.Artwork artwork) {
    }

    /**
     * Any version other than 2, or a missing section, makes construction fail, so Jackson
     * deserialization of an incompatible payload fails here. List.copyOf makes both lists
     * unmodifiable and throws on null elements.
     */
    public BossSportsDataset {
        if (version != 2 || teamSports == null || otherSports == null) {
            throw new IllegalArgumentException("Expected BossSports V2");
        }
        teamSports = List.copyOf(teamSports);
        otherSports = List.copyOf(otherSports);
    }

    /**
     * Lets the nested walks treat a null list as empty without null checks. A non-null list is
     * returned as is, not copied.
     */
    private static <T> List<T> list(List<T> values) {
        return values == null ? List.of() : values;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Applied to uids, names, types and statuses. Null, empty and whitespace-only values all fail
     * with the same message.
     */
    private static void required(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing V2 identity/name");
        }
    }

    /**
     * Validation only: the parsed Instant is discarded. A value without a zone designator throws
     * DateTimeParseException, and null passes as an unknown time.
     */
    private static void time(String value) {
        if (value != null) {
            Instant.parse(value);
        }
    }

    /**
     * A missing or non-object details node, and any mapping failure, both surface as
     * IllegalArgumentException. The mapping failure keeps the Jackson exception as its cause.
     */
    private static <T> T details(OtherEvent event, Class<T> type) {
        if (event.details() == null || !event.details().isObject()) {
            throw new IllegalArgumentException("Missing details: " + event.uid());
        }
        try {
            return MAPPER.treeToValue(event.details(), type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid " + event.type() + " details", e);
        }
    }

    /** Shape-based expansion into storage models. */
    public List<BossSport> toSports() {
        // Keeps sports in first-seen order. A later put for the same uid replaces the value but
        // keeps the entry's original position.
        LinkedHashMap<String, BossSport> sports = new LinkedHashMap<>();
        // One set spans both sections. A team event uid that reappears as an expanded listing uid
        // is therefore rejected.
        java.util.Set<String> eventIds = new java.util.HashSet<>();
        for (BossSport sport : teamSports) {
            required(sport.uid());
            for (BossLeague league : list(sport.leagues())) {
                required(league.uid());
                for (BossEvent event : list(league.events())) {
                    required(event.uid());
                    time(event.startTime());
                    if (!eventIds.add(event.uid())) {
                        throw new IllegalArgumentException("Duplicate event UID");
                    }
                }
            }
            sports.put(sport.uid(), sport);
        }
        for (OtherSport sport : otherSports) {
            required(sport.uid());
            required(sport.name());
            List<BossLeague> leagues = new ArrayList<>();
            // When an other sport shares a team sport's uid, the team sport's leagues come first
            // and its own are appended, but the name from this section replaces the team sport's
            // name.
            BossSport existing = sports.get(sport.uid());
            if (existing != null) {
                leagues.addAll(list(existing.leagues()));
            }
            for (OtherLeague league : list(sport.leagues())) {
                required(league.uid());
                required(league.name());
                List<BossEvent> events = new ArrayList<>();
                for (OtherEvent event : list(league.events())) {
                    required(event.uid());
                    required(event.type());
                    required(event.name());
                    required(event.status());
                    time(event.startTime());
                    time(event.endTime());
                    // expand may add no listing (unknown type) or several (a card plus its
                    // segments, or sessions plus cameras), all into this league's list.
                    expand(sport, league, event, events);
                }
                // Checks the expanded listing uids, not the raw event uids, and only after the
                // whole league is expanded. A segment uid such as "c1:segment:prelims" clashes
                // only with a listing of exactly that uid.
                for (BossEvent logical : events) {
                    if (!eventIds.add(logical.uid())) {
                        throw new IllegalArgumentException("Duplicate listing UID: " + logical.uid());
                    }
                }
                // Compares against team-sport leagues and against leagues added earlier in this
                // loop, so the same league uid twice within this section also fails.
                if (leagues.stream().anyMatch(existingLeague -> existingLeague.uid().equals(league.uid()))) {
                    throw new IllegalArgumentException("Duplicate league across V2 sections");
                }
                // The league name fills three of the constructor's string slots and the fourth
                // gets an empty string. The events are copied so the stored league does not share
                // the working list.
                leagues.add(new BossLeague(
                        league.uid(), sport.uid(), league.name(), league.name(), "", league.name(),
                        List.of(), List.copyOf(events)));
            }
            // Rebuilds the sport with the merged league list. A uid held by a team sport keeps
            // that sport's position in the map.
            sports.put(sport.uid(), new BossSport(sport.uid(), sport.name(), List.copyOf(leagues)));
        }
        // Team sports come first in input order, then other sports not merged into one, with each
        // uid appearing once.
        return List.copyOf(sports.values());
    }

    /**
     * Reports on the raw other-sport section only. It never throws and checks no uids, so it can
     * run on data that toSports would reject. Team sports are not inspected.
     */
    public List<String> diagnostics() {
        List<String> messages = new ArrayList<>();
        for (OtherSport sport : otherSports) {
            for (OtherLeague league : list(sport.leagues())) {
                for (OtherEvent event : list(league.events())) {
                    // A null type becomes "" because an immutable Set.of throws on contains(null).
                    // Missing timing is reported only for supported types, so an unsupported event
                    // gets just the first message.
                    if (!java.util.Set.of("TENNIS_MATCH", "FIGHT_CARD", "FIGHT_BOUT", "RACE_WEEKEND").contains(text(event.type()))) {
                        messages.add("Unsupported event type " + event.type() + " (" + event.uid() + ") retained without matching");
                    } else if (event.startTime() == null) {
                        messages.add("Timing unavailable for " + event.uid());
                    }
                    // This check is separate from the type check, so one event can produce two
                    // messages.
                    if (event.stale() || event.withdrawn()) {
                        messages.add("Ineligible provider listing " + event.uid());
                    }
                }
            }
        }
        return List.copyOf(messages);
    }

    /**
     * Sides are sorted by their order value and then renumbered 1, 2, ... by sorted position, so
     * orders 5 and 9 become 1 and 2. Every named athlete on a side shares that side's number, and
     * athletes with blank names are dropped.
     */
    private static List<SportsListing.Participant> participants(List<OtherSportDetails.Competitor> sides) {
        ArrayList<SportsListing.Participant> result = new ArrayList<>();
        List<OtherSportDetails.Competitor> sorted = list(sides).stream()
                .sorted(java.util.Comparator.comparingInt(OtherSportDetails.Competitor::order)).toList();
        for (int order = 0; order < sorted.size(); order++) {
            for (OtherSportDetails.Athlete athlete : list(sorted.get(order).athletes())) {
                if (athlete.displayName() == null || athlete.displayName().isBlank()) {
                    continue;
                }
                // Uses athleteUid and falls back to sourceId when athleteUid is null.
                result.add(new SportsListing.Participant(
                        athlete.athleteUid() != null ? athlete.athleteUid() : athlete.sourceId(),
                        athlete.displayName(), athlete.shortName(), List.of(), order + 1));
            }
        }
        return result;
    }

    /**
     * Splits on runs of hyphens, underscores or whitespace and upper-cases the first letter of
     * each word using the root locale. For example, "main_card" becomes "Main Card", and a null or
     * blank code gives "".
     */
    private static String displayCode(String code) {
        if (code == null || code.isBlank()) {
            return "";
        }
        java.util.StringJoiner result = new java.util.StringJoiner(" ");
        for (String word : code.trim().split("[-_\\s]+")) {
            result.add(word.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + word.substring(1));
        }
        return result.toString();
    }

    /**
     * Finds the FIGHT_CARD event in the same league whose uid equals the bout's cardUid, then
     * looks up the segment definition with the bout's code. Without a card or a named definition,
     * the code is prettified with displayCode.
     */
    private static String segmentName(OtherLeague league, OtherSportDetails.Fight fight) {
        String segment = fight.bout().segment();
        if (segment == null || segment.isBlank()) {
            return "";
        }
        for (OtherEvent parentEvent : list(league.events())) {
            if (!"FIGHT_CARD".equals(parentEvent.type()) || !java.util.Objects.equals(parentEvent.uid(), fight.cardUid())) {
                continue;
            }
            // Decodes the parent card here, so a malformed card makes its bouts fail as well.
            OtherSportDetails.Card card = details(parentEvent, OtherSportDetails.Card.class);
            for (OtherSportDetails.Segment definition : list(card.segments())) {
                if (segment.equals(definition.code()) && definition.name() != null && !definition.name().isBlank()) {
                    return definition.name();
                }
            }
        }
        return displayCode(segment);
    }

    /**
     * Holds the base matching fields shared by every listing of the event. Null broadcast or
     * warning lists give empty strings, and the branches in expand overwrite or add keys, often in
     * copies.
     */
    private static Map<String, String> fields(OtherEvent event) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("event", event.name());
        fields.put("broadcast", String.join(" / ", list(event.broadcasts())));
        fields.put("warnings", String.join("; ", list(event.qualityWarnings())));
        return fields;
    }

    /**
     * The event type was already checked as non-blank in toSports, which matters because switching
     * on a null String throws. Each branch decodes details and calls add once per listing,
     * appending to out in order.
     */
    private static void expand(OtherSport sport,
                               OtherLeague league,
                               OtherEvent event,
                               List<BossEvent> out) {
        Map<String, String> f = fields(event);

        switch (event.type()) {
            case "TENNIS_MATCH" -> {
                OtherSportDetails.Tennis t = details(event, OtherSportDetails.Tennis.class);
                f.put("tournament", text(t.tournamentName()));
                f.put("round", text(t.round()));
                f.put("tournamentuid", text(t.tournamentUid()));
                f.put("tournamentshort", text(t.tournamentShortName()));
                f.put("drawtype", text(t.drawType()));
                f.put("draw", displayCode(t.drawType()));
                f.put("court", text(t.court()));
                f.put("aliases", String.join("|", list(t.aliases())));
                // When timeTbd is set, the start is passed as null. An event with undecided
                // competitors is flagged withdrawn just like a withdrawn one.
                add(out, sport, league, event, event.uid(), SportsListing.Kind.TENNIS_MATCH,
                        event.uid(), event.name(), t.timeTbd() ? null : event.startTime(), event.endTime(),
                        event.status(), event.withdrawn() || t.competitorsTbd(), participants(t.competitors()),
                        f, t.artwork());
            }
            case "FIGHT_CARD" -> {
                OtherSportDetails.Card c = details(event, OtherSportDetails.Card.class);
                // The card itself is listed first. Each segment then gets the uid "<card
                // uid>:segment:<code>" and the card's uid as parent, starts at the segment's own
                // time and has no end time.
                add(out, sport, league, event, event.uid(), SportsListing.Kind.FIGHT_CARD,
                        event.uid(), event.name(), event.startTime(), event.endTime(), event.status(),
                        event.withdrawn(), List.of(), f, null);
                for (OtherSportDetails.Segment s : list(c.segments())) {
                    required(s.code());
                    // Each segment copies f so segment keys do not carry over to the next segment.
                    LinkedHashMap<String, String> sf = new LinkedHashMap<>(f);
                    sf.put("segment", s.name() != null && !s.name().isBlank()
                            ? s.name() : displayCode(s.code()));
                    sf.put("segmentcode", s.code());
                    add(out, sport, league, event, event.uid() + ":segment:" + s.code(),
                            SportsListing.Kind.FIGHT_SEGMENT, event.uid(), event.name() + " — " + sf.get("segment"),
                            s.startTime(), null, event.status(), event.withdrawn(), List.of(), sf, null);
                }
            }
            case "FIGHT_BOUT" -> {
                OtherSportDetails.Fight m = details(event, OtherSportDetails.Fight.class);
                if (m.bout() == null) {
                    throw new IllegalArgumentException("Missing bout");
                }
                // For a bout, the event field becomes the card name, and the parent uid passed to
                // add is the card's uid rather than the bout's own.
                f.put("event", text(m.cardName()));
                f.put("segmentcode", text(m.bout().segment()));
                f.put("segment", segmentName(league, m));
                f.put("timingsource", text(m.timingSource()));
                add(out, sport, league, event, event.uid(), SportsListing.Kind.FIGHT_BOUT, m.cardUid(),
                        event.name(), event.startTime(), event.endTime(), event.status(),
                        event.withdrawn() || m.bout().withdrawn(), participants(m.bout().competitors()),
                        f, m.artwork());
            }
            case "RACE_WEEKEND" -> {
                OtherSportDetails.Racing weekendData = details(event, OtherSportDetails.Racing.class);
                f.put("circuit", text(weekendData.circuit()));
                f.put("round", text(weekendData.round()));
                // A weekend without sessions becomes a single RACE_WEEKEND listing. With sessions,
                // only session and camera listings are emitted.
                if (list(weekendData.sessions()).isEmpty()) {
                    add(out, sport, league, event, event.uid(), SportsListing.Kind.RACE_WEEKEND,
                            event.uid(), event.name(), event.startTime(), event.endTime(), event.status(),
                            event.withdrawn(), List.of(), f, null);
                }
                Map<String, OtherSportDetails.Session> sessions = new HashMap<>();
                for (OtherSportDetails.Session s : list(weekendData.sessions())) {
                    required(s.uid());
                    // The map serves the camera lookups below, and put's return value detects a
                    // repeated session uid.
                    if (sessions.put(s.uid(), s) != null) {
                        throw new IllegalArgumentException("Duplicate session");
                    }
                    LinkedHashMap<String, String> sf = new LinkedHashMap<>(f);
                    sf.put("session", text(s.name()));
                    sf.put("sessioncode", text(s.code()));
                    // Setting externalid here means add uses the session's source id instead of
                    // deriving one from the uid.
                    sf.put("externalid", text(s.sourceId()));
                    if (s.broadcast() != null) {
                        sf.put("broadcast", s.broadcast());
                    }
                    add(out, sport, league, event, s.uid(), SportsListing.Kind.RACE_SESSION,
                            event.uid(), event.name() + " — " + s.name(), s.startTime(), s.endTime(),
                            status(event, s), event.withdrawn() || s.withdrawn(), List.of(), sf, null);
                }
                // Drivers and entries are keyed by uid without duplicate checks, so a later repeat
                // replaces an earlier one.
                Map<String, OtherSportDetails.Driver> drivers = new HashMap<>();
                for (OtherSportDetails.Driver d : list(weekendData.drivers())) {
                    drivers.put(d.uid(), d);
                }
                Map<String, OtherSportDetails.Entry> entries = new HashMap<>();
                for (OtherSportDetails.Entry en : list(weekendData.entries())) {
                    entries.put(en.uid(), en);
                }
                for (OtherSportDetails.Camera c : list(weekendData.cameraListings())) {
                    required(c.uid());
                    OtherSportDetails.Session s = sessions.get(c.sessionUid());
                    OtherSportDetails.Driver d = drivers.get(c.driverUid());
                    OtherSportDetails.Entry en = entries.get(c.entryUid());
                    // A camera must reference a session, driver and entry of this weekend. The
                    // entry must link that same driver and session, and eventUid must equal this
                    // event's uid. Any mismatch rejects the whole dataset.
                    if (s == null || d == null || en == null
                            || !java.util.Objects.equals(en.driverUid(), d.uid())
                            || !java.util.Objects.equals(en.sessionUid(), s.uid())
                            || !java.util.Objects.equals(event.uid(), c.eventUid())) {
                        throw new IllegalArgumentException("Invalid racing camera references");
                    }
                    LinkedHashMap<String, String> cf = new LinkedHashMap<>(f);
                    cf.put("session", text(s.name()));
                    cf.put("sessioncode", text(s.code()));
                    cf.put("driver", text(d.name()));
                    cf.put("team", text(en.team()));
                    cf.put("carnumber", text(en.carNumber()));
                    cf.put("availability", text(c.availability()));
                    cf.put("participation", text(en.participation()));
                    if (s.broadcast() != null) {
                        cf.put("broadcast", s.broadcast());
                    }
                    // A camera counts as withdrawn when the event or session is, or the entry's
                    // participation is WITHDRAWN. Camera artwork is preferred over entry artwork,
                    // and add falls back to the event's artwork.
                    add(out, sport, league, event, c.uid(), SportsListing.Kind.DRIVER_CAMERA,
                            event.uid(), event.name() + " — " + s.name() + " — " + d.name(),
                            s.startTime(), s.endTime(), status(event, s),
                            event.withdrawn() || s.withdrawn() || "WITHDRAWN".equals(en.participation()),
                            List.of(new SportsListing.Participant(d.uid(), d.name(), null, d.aliases(), 1)), cf,
                            c.artwork() != null ? c.artwork() : en.artwork());
                }
            }
            default -> {
            }
        }
    }

    /**
     * A parent status of CANCELLED, WITHDRAWN or POSTPONED overrides every session. Any other
     * parent status, including null, defers to the session's own status.
     */
    private static String status(OtherEvent parent, OtherSportDetails.Session session) {
        return java.util.Set.of("CANCELLED", "WITHDRAWN", "POSTPONED").contains(text(parent.status()))
                ? parent.status() : session.status();
    }

    private static void add(List<BossEvent> out,
                            OtherSport sport,
                            OtherLeague league,
                            OtherEvent event,
                            String uid,
                            SportsListing.Kind kind,
                            String parentUid,
                            String name,
                            String startTime,
                            String endTime,
                            String status,
                            boolean withdrawn,
                            List<SportsListing.Participant> participants,
                            Map<String, String> matchingFields,
                            SportsListing.Artwork artwork) {
        // These checks repeat because segment, session and camera uids and times come from
        // details, not from the event fields toSports already checked.
        required(uid);
        time(startTime);
        time(endTime);
        SportsListing.Artwork logicalArtwork = artwork != null ? artwork : event.artwork();
        Map<String, String> fields = new LinkedHashMap<>(matchingFields);
        // The league keys are added last, so they replace any same-named key from matchingFields.
        fields.put("league", league.name());
        fields.put("leagueuid", league.uid());
        SportsListing listing = new SportsListing(
                kind, parentUid, sport.name(), endTime, status, event.stale(), withdrawn,
                participants, fields, logicalArtwork);
        // An explicit non-blank externalid wins. Otherwise the full uid is used, unless a known
        // pattern applies.
        String externalId = fields.get("externalid");
        if (externalId == null || externalId.isBlank()) {
            // Known provider UIDs carry the provider's numeric id after the last colon
            externalId = uid;
            if (kind == SportsListing.Kind.TENNIS_MATCH
                    && uid.matches("espn:tennis-match:[^:]+:[0-9]+")) {
                // For example, "espn:tennis-match:wimbledon:12345" yields "12345". A uid that does
                // not match its kind's pattern keeps the whole uid.
                externalId = uid.substring(uid.lastIndexOf(':') + 1);
            } else if (kind == SportsListing.Kind.FIGHT_BOUT
                    && uid.matches("espn:mma-bout-event:[0-9]+")) {
                externalId = uid.substring(uid.lastIndexOf(':') + 1);
            } else if (kind == SportsListing.Kind.FIGHT_CARD
                    && uid.matches("s:[^~]+~l:[^~]+~e:[0-9]+")) {
                externalId = uid.substring(uid.lastIndexOf(':') + 1);
            }
        }
        // The display name fills two slots and the event logo two more. The tournament field is
        // used when present and otherwise the event field, which for bouts holds the card name.
        out.add(new BossEvent(uid, externalId, league.uid(), startTime,
                name, name, event.venue(), null, null,
                fields.getOrDefault("tournament", fields.get("event")),
                event.summary(), logicalArtwork == null ? null : logicalArtwork.eventLogo(),
                logicalArtwork == null ? null : logicalArtwork.eventLogo(), null, null, null, null, null, null, listing));
    }
}
