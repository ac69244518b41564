package io.github.mivivia.iptvboss.utils;

/**
 * Fixed texts the sports guide falls back to.
 */
public final class Constants {

    private static final String BACKUP_DESCRIPTION_WITH_RECORDS = "{team2} {team2record} take on {team1} {team1record}.";
    private static final String BACKUP_DESCRIPTION = "{team2} take on {team1}.";

    private Constants() {
    }

    /**
     * The description of an event that has no summary of its own; the teams' records are named
     * only when both teams have one.
     */
    public static String getBackupDefaultDescriptionFormat(boolean withRecords) {
        return withRecords ? BACKUP_DESCRIPTION_WITH_RECORDS : BACKUP_DESCRIPTION;
    }
}
