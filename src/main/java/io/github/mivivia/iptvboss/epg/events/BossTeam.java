/*
 * A team read from JSON, with unknown properties ignored and an optional rank. Equality and
 * hashing use only uid, so two teams with the same uid but different names count as equal in sets
 * and maps. toString returns the display name.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BossTeam(
        String uid,
        String leagueUid,
        String displayName,
        String name,
        String nickname,
        String abbreviation,
        String altNames,
        String location,
        String boss_logo,
        String record,
        Integer rank) {

    /** Constructs a team without a rank. */
    public BossTeam(String uid, String leagueUid, String displayName, String name,
            String nickname, String abbreviation, String altNames, String location,
            String boss_logo, String record) {
        // Passes a null rank.
        this(uid, leagueUid, displayName, name, nickname, abbreviation, altNames,
                location, boss_logo, record, null);
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        // Only uid is compared; every other component is ignored.
        if (o instanceof BossTeam t) {
            return uid.equals(t.uid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
