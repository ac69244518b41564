/*
 * Picks which listed sports events a free-text live-event title refers to, by scoring every
 * eligible candidate and keeping the top score. Each candidate takes one of three paths: listings
 * with sides are matched on participant names, fight cards and segments on the UFC number or card
 * name, and other listings (racing sessions, driver cameras) on league, event or circuit plus a
 * session hint. Tied winners can be narrowed to the start time nearest the parsed one, and any
 * remaining ambiguity gives an empty Result with a reason. The flags map switches individual
 * name-matching strategies on or off, and the class keeps no state between calls.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.SportsListing;

import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.xdrop.fuzzywuzzy.FuzzySearch;

/** Matches Other Sports live-event titles against listed events. */
public final class OtherSportsMatcher {

    /**
     * events is empty when nothing matched or the match was ambiguous; recognized is true once any
     * listing matched the title's identity, even if it was later rejected.
     */
    public record Result(List<BossEvent> events, boolean recognized, String reason) {}
    /**
     * identities holds participant uids or normalized names and is used to judge ambiguity;
     * schedule marks a hit that names only a participant or series, so several events may
     * legitimately win.
     */
    private record Scored(BossEvent event, int score, Set<String> identities, boolean schedule) {}

    /**
     * The lookahead keeps "@ 19:30" from being read as a pair separator, so "Lakers at Celtics"
     * splits into two names but "Lakers @ 19:30" does not.
     */
    private static final Pattern PAIR = Pattern.compile("(?i)\\s+(?:vs\\.?|v\\.?|@|at)\\s+(?!\\d{1,2}:\\d{2}\\b)");
    /**
     * Tennis titles may also separate players with a dash, as in "Sinner - Alcaraz".
     */
    private static final Pattern TENNIS_PAIR = Pattern.compile("(?i)\\s+(?:vs\\.?|v\\.?|@|at|[-–—])\\s+");
    /**
     * Runs on normalized lowercase text, where normalize keeps "#", so both "ufc 300" and "ufc
     * #300" capture "300".
     */
    private static final Pattern UFC = Pattern.compile("\\bufc\\s*#?\\s*(\\d+)\\b");

    /**
     * Without a start time, the nearest-start tie-break further down is skipped.
     */
    public Result match(String title, List<BossEvent> candidates, Map<String, Boolean> flags) {
        return match(title, candidates, flags, null);
    }

    public Result match(String title, List<BossEvent> candidates, Map<String, Boolean> flags,
                        Instant parsedStart) {
        // Cuts a trailing "@ date/time" suffix, so "Arsenal vs Chelsea @ 12 Jan 15:00" becomes
        // "Arsenal vs Chelsea".
        title = Objects.toString(title, "").split(
            "(?i)\\s+@\\s+(?=\\d{1,2}\\s+(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\b|\\d{4}-\\d{2}-\\d{2}\\b|\\d{1,2}:\\d{2}\\b)",
            2)[0];
        String t = normalize(title);
        // Covers null titles and titles made only of punctuation.
        if (t.isBlank()) return new Result(List.of(), false, "empty lookup");
        // Splits the raw title rather than t, because normalize turns "@" into a space; a length
        // of 1 means the title has no separator.
        String[] pair = PAIR.split(title, 2);
        String[] tennisPair = TENNIS_PAIR.split(title, 2);
        ArrayList<Scored> scored = new ArrayList<>();
        boolean recognized = false;
        String session = sessionHint(t), segment = segmentHint(t), cardNumber = cardNumber(t);
        for (BossEvent event : candidates) {
            SportsListing l = event.listing();
            // Candidates without a start time are dropped here because later steps parse
            // startTime.
            if (l == null || !l.eligible() || event.startTime() == null) continue;
            boolean matchPair = l.kind() == SportsListing.Kind.TENNIS_MATCH;
            String[] title0 = matchPair ? tennisPair : pair;
            int score = 0; Set<String> identities = new HashSet<>(); boolean schedule = false;
            if (l.hasSides()) {
                // When the title gives a UFC number, a sided listing whose event carries a
                // different number, or none, cannot match.
                if (cardNumber != null && !cardNumber.equals(cardNumber(normalize(l.field("event"))))) continue;
                // Both orientations are tried because the title may name the sides in either
                // order, and the +1000 puts a full pair above any single-side hit (at most
                // 800+240).
                if (title0.length == 2) {
                    int direct = pairScore(title0[0], title0[1], l, flags, false);
                    int reversed = pairScore(title0[0], title0[1], l, flags, true);
                    score = Math.max(direct, reversed);
                    if (score > 0) {
                        score += 1000;
                        l.participants().forEach(p -> identities.add(identity(p)));
                    }
                } else {
                    // With no separator, each side is scored against the whole title; for example,
                    // a side-1 display-name hit of 240 alone gives 240+800 = 1040 and marks the
                    // result as a participant schedule.
                    int sides = 0;
                    for (int side = 1; side <= 2; side++) {
                        int best = 0;
                        for (SportsListing.Participant p : l.participants()) if (p.side() == side) {
                            int s = nameScore(t, p, flags, matchPair);
                            if (s > 0) {
                                best = Math.max(best, s);
                                identities.add(identity(p));
                            }
                        }
                        if (best > 0) {
                            score += best;
                            sides++;
                        }
                    }
                    if (sides == 2) score += 1000;
                    else if (sides == 1) {
                        score += 800;
                        schedule = true;
                    }
                }
                if (score > 0) {
                    recognized = true;
                    // Adds 5 for each context field found as whole words in the title, so the
                    // listing from the named tournament or round wins a tie.
                    for (String field : List.of("tournament", "round", "court", "event")) {
                        String v = normalize(l.field(field));
                        if (!v.isBlank() && contains(t, v)) score += 5;
                    }
                }
            } else if (l.kind() == SportsListing.Kind.FIGHT_CARD || l.kind() == SportsListing.Kind.FIGHT_SEGMENT) {
                // A title with a pair separator names a bout, so it is left to the sided listings.
                if (title0.length == 2) continue;
                String card = normalize(l.field("event"));
                // Without a number, the card name must be longer than 5 characters, must not be
                // the generic "ufc fight night", and must appear in the title.
                boolean eventMatch = cardNumber != null ? cardNumber.equals(cardNumber(card))
                        : card.length() > 5 && !card.equals("ufc fight night") && contains(t, card);
                if (!eventMatch) continue;
                recognized = true;
                // A segment hint in the title needs a FIGHT_SEGMENT with the same hint (700);
                // without a hint only FIGHT_CARD scores (600), and segments stay at 0 although
                // recognized is already set.
                if (segment != null) {
                    if (l.kind() != SportsListing.Kind.FIGHT_SEGMENT
                            || !segment.equals(segmentHint(normalize(l.field("segment")) + " "
                                + normalize(l.field("segmentcode"))))) continue;
                    score = 700;
                } else if (l.kind() == SportsListing.Kind.FIGHT_CARD) score = 600;
            } else {
                String code = canonicalSession(l.field("sessioncode"));
                // The series counts as named when the league name, "f1" for one specific
                // leagueuid, or "nascar" for nascar-prefixed uids appears in the title.
                boolean identity = contains(t, normalize(l.field("league")))
                    || l.field("leagueuid").equals("s:2000~l:2030") && contains(t, "f1")
                    || l.field("leagueuid").startsWith("nascar:") && contains(t, "nascar");
                boolean hasEvent = contextMatch(t, l.field("event"))
                    || contextMatch(t, l.field("circuit"));
                if (l.kind() == SportsListing.Kind.DRIVER_CAMERA) {
                    for (SportsListing.Participant p : l.participants()) {
                        int s = nameScore(t, p, flags, matchPair);
                        if (s > 0) {
                            score = Math.max(score, s + 400);
                            identities.add(identity(p));
                        }
                    }
                    String car = l.field("carnumber");
                    // The car-number fallback applies only when no driver name matched and the
                    // title names the series or event and a session, and it accepts "#44" or "car
                    // 44".
                    if (score == 0 && (identity || hasEvent) && session != null && !car.isBlank()
                            && Pattern.compile("(?:#|\\bcar\\s+)" + Pattern.quote(car) + "\\b")
                                .matcher(t).find()) {
                        score = 500;
                        l.participants().forEach(p -> identities.add(identity(p)));
                    }
                    if (score > 0) {
                        recognized = true;
                        schedule = true;
                    }
                } else if (identity || hasEvent) {
                    // Onboard or driver-cam titles are skipped for general session listings,
                    // leaving them to DRIVER_CAMERA listings.
                    if (t.contains("onboard") || t.contains("on board") || t.contains("driver cam")) continue;
                    recognized = true;
                    score = hasEvent ? 350 : 300;
                    schedule = true;
                }
                // A session named in the title must equal the listing's canonical session; a title
                // without a session keeps every session of the series.
                if (score > 0 && session != null && !session.equals(code)) continue;
                if (score > 0 && hasEvent) score += 20;
            }
            if (score > 0) scored.add(new Scored(event, score, identities, schedule));
        }
        if (scored.isEmpty()) return new Result(List.of(), recognized,
            recognized ? "No eligible session/segment" : "No Other Sports identity");
        // Only candidates with the highest score stay.
        int best = scored.stream().mapToInt(Scored::score).max().orElse(0);
        List<Scored> winners = scored.stream().filter(s -> s.score() == best).toList();
        // The tie-break applies only when no winner is a schedule hit and all winners share one
        // identity set, such as the same fixture listed at several times; equally distant events
        // all remain.
        if (parsedStart != null && winners.stream().noneMatch(Scored::schedule)
                && winners.size() > 1
                && winners.stream().map(Scored::identities).distinct().count() == 1) {
            long nearest = winners.stream().mapToLong(s -> Math.abs(Instant.parse(s.event().startTime())
                .toEpochMilli() - parsedStart.toEpochMilli())).min().orElse(0);
            winners = winners.stream().filter(s -> Math.abs(Instant.parse(s.event().startTime())
                .toEpochMilli() - parsedStart.toEpochMilli()) == nearest).toList();
        }
        Set<String> winnerIdentities = new HashSet<>();
        winners.forEach(s -> winnerIdentities.addAll(s.identities()));
        // Counts as a schedule result only if every winner is a schedule hit.
        boolean identifiedSchedule = winners.stream().allMatch(Scored::schedule);
        // Schedule winners may span many events but must point at one participant; other results
        // must be a single event.
        if ((identifiedSchedule && winnerIdentities.size() > 1)
                || (!identifiedSchedule && winners.size() > 1))
            return new Result(List.of(), true, "Ambiguous Other Sports identity/event");
        // Series-only schedule hits (no participant identity) that span different leagues cannot
        // be told apart.
        if (identifiedSchedule && winnerIdentities.isEmpty()
                && winners.stream().map(s -> s.event().leagueUid()).distinct().count() > 1)
            return new Result(List.of(), true, "Ambiguous racing series");
        // Sorting by start time and then uid makes the order of the returned events deterministic.
        List<BossEvent> winningEvents = winners.stream().map(Scored::event).distinct()
            .sorted(Comparator.comparing((BossEvent e) -> Instant.parse(e.startTime()))
                .thenComparing(BossEvent::uid)).toList();
        return new Result(winningEvents, true, identifiedSchedule
            ? "Participant/series schedule" : "Event identity");
    }

    /** Scores a pair only when both sides match in one complete orientation. */
    private static int pairScore(String left, String right, SportsListing l,
                                 Map<String, Boolean> flags, boolean reversed) {
        // reversed swaps which listing side each title half is checked against.
        int first = sideScore(left, l, reversed ? 2 : 1, flags);
        int second = sideScore(right, l, reversed ? 1 : 2, flags);
        // The weaker half sets the pair's score, and a missing half gives 0.
        return first > 0 && second > 0 ? Math.min(first, second) : 0;
    }

    private static int sideScore(String text, SportsListing l, int side, Map<String, Boolean> flags) {
        List<SportsListing.Participant> participants = l.participants().stream()
            .filter(p -> p.side() == side).toList();
        boolean tennis = l.kind() == SportsListing.Kind.TENNIS_MATCH;
        // "/" separates doubles partners; the -1 limit keeps empty pieces, so "Smith/" still
        // yields two parts.
        String[] team = text.split("\\s*/\\s*", -1);
        if (team.length == 1) return participants.stream()
            .mapToInt(p -> nameScore(normalize(text), p, flags, tennis)).max().orElse(0);
        // A doubles half only scores against a side of exactly two players, trying both pairings.
        if (team.length == 2 && participants.size() == 2) {
            int direct = Math.min(nameScore(normalize(team[0]), participants.get(0), flags, tennis),
                nameScore(normalize(team[1]), participants.get(1), flags, tennis));
            int reversed = Math.min(nameScore(normalize(team[0]), participants.get(1), flags, tennis),
                nameScore(normalize(team[1]), participants.get(0), flags, tennis));
            return Math.max(direct, reversed);
        }
        return 0;
    }

    private static int nameScore(String title, SportsListing.Participant p,
                                 Map<String, Boolean> flags, boolean tennis) {
        // Blank names and TBA placeholders never match.
        if (p.name() == null || p.name().isBlank() || contains(normalize(p.name()), "tba")) return 0;
        String name = normalize(p.name());
        List<String> aliases = new ArrayList<>();
        // A missing flag counts as enabled (see enabled); only fuzzy matching needs an explicit
        // TRUE.
        if (enabled(flags, "matchByDisplayName")) {
            aliases.add(name); aliases.addAll(p.aliases().stream().map(OtherSportsMatcher::normalize).toList());
            String[] parts = name.split(" ");
            // Adds each rotation of the name, so "novak djokovic" also gives "djokovic novak", and
            // "a b c" gives "b c a" and "c a b".
            for (int i = 1; i < parts.length; i++) aliases.add(String.join(" ",
                java.util.Arrays.copyOfRange(parts, i, parts.length))
                + " " + String.join(" ", java.util.Arrays.copyOfRange(parts, 0, i)));
            // Scores fall with the strength of the strategy: 240 for a full name or alias, 220 for
            // an abbreviation, 180 for a surname, 100 for a fuzzy match.
            if (aliases.stream().anyMatch(alias -> contains(title, alias))) return 240;
        }
        if (enabled(flags, "matchByAbbreviation")) {
            String abbr = normalize(p.shortName());
            if (!abbr.isBlank() && contains(title, abbr)) return 220;
            if (tennis) {
                String[] parts = name.split(" ");
                if (parts.length > 1) {
                    // Covers given-name-first and surname-first orders, as in "djokovic n" or "n
                    // djokovic".
                    record Order(String surname, char initial) {}
                    List<Order> orders = List.of(
                        new Order(parts[parts.length - 1], parts[0].charAt(0)),
                        new Order(parts[0], parts[1].charAt(0)));
                    for (Order order : orders) if (contains(title, order.surname() + " " + order.initial())
                        || contains(title, order.initial() + " " + order.surname())) return 220;
                    // A surname next to a different initial returns 0 at once, skipping the
                    // surname and fuzzy checks, which keeps players who share a surname apart.
                    for (Order order : orders) if (hasConflictingInitial(title, order.surname(), order.initial()))
                        return 0;
                }
            }
        }
        if (enabled(flags, "matchByName")) {
            String surname = name.substring(name.lastIndexOf(' ') + 1);
            // Takes the last token as the surname and requires at least 3 characters.
            if (surname.length() >= 3 && contains(title, surname)) return 180;
        }
        // aliases is only filled when matchByDisplayName is on, so otherwise this loop has nothing
        // to compare.
        if (Boolean.TRUE.equals(flags.get("useFuzzyMatching")) && name.length() >= 7) {
            for (String alias : aliases) if (FuzzySearch.tokenSetRatio(title, alias) >= 93) return 100;
        }
        return 0;
    }

    private static boolean hasConflictingInitial(String title, String surname, char initial) {
        // Finds any single letter directly before or after the surname, bounded by spaces or the
        // ends of the title.
        for (String pattern : List.of(
                "(?:^| )" + Pattern.quote(surname) + " ([\\p{L}])(?: |$)",
                "(?:^| )([\\p{L}]) " + Pattern.quote(surname) + "(?: |$)")) {
            Matcher matcher = Pattern.compile(pattern).matcher(title);
            while (matcher.find())
                if (matcher.group(1).charAt(0) != initial) return true;
        }
        return false;
    }

    private static boolean enabled(Map<String, Boolean> flags, String key) {
        // Only an explicit FALSE disables a strategy.
        return !Boolean.FALSE.equals(flags.get(key));
    }

    private static String identity(SportsListing.Participant p) {
        // The uid is preferred so that two spellings of one participant count as one identity.
        return p.uid() == null ? normalize(p.name()) : p.uid();
    }

    public static String normalize(String text) {
        // Strips accents and punctuation, so "Pérez Vs. Smith" becomes "perez vs smith"; "#"
        // survives so car and card numbers stay readable.
        return Normalizer.normalize(Objects.toString(text, ""), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9#]+", " ").trim().replaceAll("\\s+", " ");
    }

    private static boolean contains(String title, String text) {
        // Padding with spaces makes this a whole-token match, so "ram" is not found in "grammar".
        return !text.isBlank() && (" " + title + " ").contains(" " + text + " ");
    }

    private static boolean contextMatch(String title, String value) {
        String text = normalize(value);
        if (text.isBlank()) return false;
        if (contains(title, text)) return true;
        // Otherwise any distinctive word of at least 5 letters will do, so for "Monaco Grand Prix"
        // the word "monaco" alone matches.
        return java.util.Arrays.stream(text.split(" ")).filter(word -> word.length() >= 5)
            .filter(word -> !Set.of("grand", "prix", "race", "racing", "formula",
                "nascar", "championship", "weekend").contains(word))
            .anyMatch(word -> contains(title, word));
    }

    private static String cardNumber(String text) {
        // Expects normalized text and returns null when no UFC number is present.
        Matcher m = UFC.matcher(text); return m.find() ? m.group(1) : null;
    }
    private static String segmentHint(String t) {
        // "early prelim" is checked first because it also contains "prelim".
        if (t.contains("early prelim")) return "early-prelims";
        if (t.contains("prelim")) return "prelims";
        if (t.contains("main card")) return "main-card";
        return null;
    }
    private static String sessionHint(String t) {
        // The sprint qualifying forms come before "sprint" because both contain it.
        if (t.contains("sprint qualifying") || t.contains("sprint shootout")) return "sprint-qualifying";
        if (contains(t, "sprint")) return "sprint";
        if (t.contains("qualifying") || contains(t, "qual")) return "qual";
        // Checks practice sessions 1 to 3 in the forms "fp1", "practice 1" and "free practice 1".
        for (int i = 1; i <= 3; i++)
            if (contains(t, "fp" + i) || contains(t, "practice " + i)
                || contains(t, "free practice " + i)) return "fp" + i;
        return contains(t, "race") ? "race" : null;
    }
    private static String canonicalSession(String code) {
        // Listing codes go through the same hint words as titles, so the equality check in match
        // compares like with like; unknown codes are kept in normalized form.
        String value = normalize(code); String parsed = sessionHint(value);
        return parsed == null ? value : parsed;
    }
}
