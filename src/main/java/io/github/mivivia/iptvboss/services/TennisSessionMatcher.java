/*
 * Decides which tennis events a free-text title refers to. match groups the candidates by
 * tournament and requires exactly one tournament whose names appear in the normalized title. It
 * then checks the leftover words for day labels, round words, and tour or draw hints. Any
 * conflict, or leftover it cannot explain, yields an empty result with a reason; otherwise the
 * tournament's eligible events that pass the filters come back in start-time order. roundHints and
 * stripRounds walk the shared ROUNDS patterns in the same fixed order.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.SportsListing;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class TennisSessionMatcher {
    /**
     * Tokens that never make a name identifying on their own; distinctive skips them.
     */
    private static final Set<String> GENERIC = Set.of("atp", "wta", "itf", "tennis", "open", "final", "finals", "tour", "tournament", "championship", "championships", "masters", "singles", "doubles", "men", "women");
    /**
     * Matches labels such as "day 3" or "day #3"; only their presence is used, never the number.
     */
    private static final Pattern DAY = Pattern.compile("\\bday\\s*#?\\s*\\d+\\b");
    /**
     * Map.of has no fixed iteration order, so callers walk their own list with "final" last,
     * letting the semi and quarter patterns consume their words first.
     */
    private static final Map<String, Pattern> ROUNDS = Map.of(
            "semifinal", Pattern.compile("\\b(?:semi ?finals?|sf)\\b"), "quarterfinal", Pattern.compile("\\b(?:quarter ?finals?|qf)\\b"),
            "final", Pattern.compile("\\bfinals?\\b"), "round robin", Pattern.compile("\\b(?:round robin|rr)\\b"));
    static OtherSportsMatcher.Result match(String title, List<BossEvent> candidates, Instant parsedTime) {
        String normalized = OtherSportsMatcher.normalize(title);
        Map<String, List<BossEvent>> tournaments = new LinkedHashMap<>();
        for (BossEvent event : candidates) {
            if (event.listing() == null || event.listing().kind() != SportsListing.Kind.TENNIS_MATCH) continue;
            String uid = event.listing().field("tournamentuid");
            String name = OtherSportsMatcher.normalize(event.listing().field("tournament"));
            if (name.isBlank()) continue;
            // When tournamentuid is blank, the key falls back to league uid plus name, so
            // same-named tournaments in different leagues stay apart.
            tournaments.computeIfAbsent(uid.isBlank() ? event.leagueUid() + ":" + name : uid, ignored -> new ArrayList<>()).add(event);
        }
        Map<String, String> matched = new LinkedHashMap<>();
        for (var tournament : tournaments.entrySet()) {
            Set<String> names = new HashSet<>();
            for (BossEvent event : tournament.getValue()) {
                for (String field : List.of("tournament", "tournamentshort")) {
                    String name = OtherSportsMatcher.normalize(event.listing().field(field));
                    if (!name.isBlank()) names.add(name);
                }
            }
            // Padding with spaces lets contains and replace match whole words at either end of the
            // title.
            String remaining = " " + normalized + " ";
            boolean found = false;
            // Longest names go first, so a full name is removed before a shorter one inside it;
            // "atp finals" and "wta finals" pass although all their tokens are generic.
            for (String name : names.stream().sorted(Comparator.comparingInt(String::length).reversed()).toList()) {
                if ((distinctive(name) || name.equals("atp finals") || name.equals("wta finals")) && remaining.contains(" " + name + " ")) {
                    remaining = remaining.replace(" " + name + " ", " ");
                    found = true;
                }
            }
            // Only when no whole name matched, single distinctive tokens from any of the names are
            // tried instead.
            if (!found) for (String name : names) for (String token : name.split(" ")) {
                if (distinctive(token) && remaining.contains(" " + token + " ")) {
                    remaining = remaining.replace(" " + token + " ", " ");
                    found = true;
                }
            }
            // Keeps what is left of the title once this tournament's names are removed.
            if (found) matched.put(tournament.getKey(), remaining.trim());
        }
        if (matched.isEmpty()) return result(false, "No tennis tournament identity");
        // Two or more matching tournaments count as recognized, but no events are returned.
        if (matched.size() != 1) return result(true, "Ambiguous tennis tournament");
        String identity = matched.keySet().iterator().next();
        String remaining = matched.get(identity);
        boolean day = DAY.matcher(normalized).find();
        // A day label can only be resolved against a parsed time window.
        if (day && parsedTime == null) return result(true, "Tennis day label requires a parsed AED date/time window");
        Set<String> rounds = roundHints(remaining);
        // For example, "qf sf" yields both quarterfinal and semifinal.
        if (rounds.size() > 1) return result(true, "Conflicting tennis round hints");
        // Checked on the full title, because names like "atp finals" may already have been
        // stripped from remaining.
        boolean atp = has(normalized, "atp"), wta = has(normalized, "wta");
        if (atp && wta) return result(true, "Conflicting tennis tour hints");
        boolean singles = has(remaining, "singles"), doubles = has(remaining, "doubles");
        String residue = DAY.matcher(remaining).replaceAll(" ");
        residue = stripRounds(residue);
        // Tour words, filler like live or hd, bare numbers and "#" are tolerated; any other word
        // left over is unexplained.
        residue = residue.replaceAll("\\b(?:atp|wta|itf|tennis|singles|doubles|and|tour|live|hd|uhd|4k)\\b|\\b\\d+\\b|#", " ").trim();
        if (!residue.isBlank()) return result(true, "Conflicting or unsupported tennis tournament/session hints");
        List<BossEvent> events = tournaments.get(identity).stream().filter(event -> {
            SportsListing listing = event.listing();
            if (!listing.eligible() || event.startTime() == null || listing.side(1).isBlank() || listing.side(2).isBlank()) return false;
            String draw = OtherSportsMatcher.normalize(listing.field("drawtype"));
            if (draw.isBlank()) draw = OtherSportsMatcher.normalize(listing.field("draw"));
            // Whole-token checks mean a "womens" draw does not satisfy the "mens" requirement.
            if (atp && !has(draw, "mens") || wta && !has(draw, "womens")) return false;
            if ((singles || doubles) && !(singles && has(draw, "singles") || doubles && has(draw, "doubles"))) return false;
            // With no round hint, any round passes; otherwise the listing's round must give
            // exactly the same hint set.
            return rounds.isEmpty() || rounds.equals(roundHints(OtherSportsMatcher.normalize(listing.field("round"))));
        }).distinct().sorted(Comparator.comparing((BossEvent e) -> Instant.parse(e.startTime())).thenComparing(BossEvent::uid)).toList();
        return new OtherSportsMatcher.Result(events, true, events.isEmpty() ? "No eligible tennis session matches" : "Tennis tournament session schedule");
    }
    /**
     * "roland garros" is distinctive; "atp finals" is not, since its tokens are generic and "atp"
     * is shorter than four letters.
     */
    private static boolean distinctive(String name) { return Arrays.stream(name.split(" ")).anyMatch(token -> token.length() >= 4 && !GENERIC.contains(token) && !token.matches("\\d+")); }
    private static boolean has(String text, String token) { return (" " + text + " ").contains(" " + token + " "); }
    /**
     * Each pattern's text is blanked after its check, so "semi finals" adds only semifinal, not
     * final.
     */
    private static Set<String> roundHints(String text) {
        Set<String> result = new HashSet<>();
        for (String round : List.of("semifinal", "quarterfinal", "round robin", "final")) {
            Pattern pattern = ROUNDS.get(round);
            if (pattern.matcher(text).find()) result.add(round);
            text = pattern.matcher(text).replaceAll(" ");
        }
        return result;
    }
    private static String stripRounds(String text) {
        for (String round : List.of("semifinal", "quarterfinal", "round robin", "final")) text = ROUNDS.get(round).matcher(text).replaceAll(" ");
        return text;
    }
    private static OtherSportsMatcher.Result result(boolean recognized, String reason) { return new OtherSportsMatcher.Result(List.of(), recognized, reason); }
}
