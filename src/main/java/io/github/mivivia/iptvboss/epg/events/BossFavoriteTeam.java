package io.github.mivivia.iptvboss.epg.events;

/**
 * A team offered in the favourite-team picker. leagueName holds the abbreviations of every league
 * the team was found in, joined by ", ".
 */
public record BossFavoriteTeam(String uid, String leagueName, String displayName) {

    /**
     * The picker's label, for example "Boston Celtics (NBA)".
     */
    @Override
    public String toString() {
        return displayName + " (" + leagueName + ")";
    }
}
