/*
 * Listing metadata attached to each BossEvent built from the other-sport data: kind, parent uid,
 * status flags, participants grouped by side, string fields and artwork. The constructors replace
 * null collections with empty immutable copies, so the helpers can read them without null checks.
 * The helpers decide eligibility, join side names, read fields with an empty default and choose a
 * programme icon.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SportsListing(Kind kind, String parentUid, String sportName,
        String endTime, String status, boolean stale, boolean withdrawn,
        List<Participant> participants, Map<String, String> fields,
        Artwork artwork) {
    public enum Kind {
        TENNIS_MATCH,
        FIGHT_CARD,
        FIGHT_BOUT,
        FIGHT_SEGMENT,
        RACE_WEEKEND,
        RACE_SESSION,
        DRIVER_CAMERA
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Participant(String uid, String name, String shortName, List<String> aliases,
            int side) {
        /**
         * A null alias list becomes empty, and others are copied unmodifiable.
         */
        public Participant {
            aliases = aliases == null ? List.of() : List.copyOf(aliases);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Artwork(String eventLogo, String eventLogoPortrait,
            String programmeIcon, String programmeIconPortrait) {
    }

    /**
     * Map.copyOf rejects null keys and values, which is why builders pass field values through a
     * null-to-empty helper.
     */
    public SportsListing {
        participants = participants == null ? List.of() : List.copyOf(participants);
        fields = fields == null ? Map.of() : Map.copyOf(fields);
    }

    /**
     * A listing is eligible only if it is neither stale nor withdrawn and its status is SCHEDULED,
     * LIVE or FINAL. POSTPONED or a null status gives false.
     */
    public boolean eligible() {
        return !stale && !withdrawn
                && Set.of("SCHEDULED", "LIVE", "FINAL").contains(Objects.toString(status, ""));
    }

    /**
     * Joins the names on one side, so a doubles pair gives "A / B". A side with no participants
     * gives "".
     */
    public String side(int side) {
        return participants.stream().filter(p -> p.side() == side)
                .map(Participant::name).filter(Objects::nonNull)
                .collect(Collectors.joining(" / "));
    }

    public String field(String key) {
        return fields.getOrDefault(key, "");
    }

    /**
     * True only for the two kinds built with opposing participants. Driver cameras carry a side-1
     * participant but still return false.
     */
    public boolean hasSides() {
        return kind == Kind.TENNIS_MATCH || kind == Kind.FIGHT_BOUT;
    }

    /**
     * A portrait icon is used only when asked for and present. Otherwise it falls back to the
     * programme icon, then the event logo.
     */
    public String programmeIcon(boolean preferPortrait) {
        if (artwork == null) {
            return null;
        }
        return preferPortrait && artwork.programmeIconPortrait() != null
                ? artwork.programmeIconPortrait()
                : artwork.programmeIcon() != null ? artwork.programmeIcon() : artwork.eventLogo();
    }
}
