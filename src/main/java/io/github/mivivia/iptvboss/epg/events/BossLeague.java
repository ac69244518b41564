package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record BossLeague(
        String uid,
        String sportUid,
        String name,
        String displayName,
        String abbreviation,
        String shortName,
        List<BossTeam> teams,
        List<BossEvent> events) {

    /**
     * The display name, or the plain name when the display name is null or blank.
     */
    public String displayNameOrName() {
        return displayName == null || displayName.isBlank() ? name : displayName;
    }
}
