package io.github.mivivia.iptvboss.epg.enums;

/**
 * Which source channel name an advanced dummy channel matches against: the edited channel name or
 * the name the provider sent. Each constant is stored by its database value, the name of the
 * channel column it reads.
 */
public enum AedChannelNamePriority {
    CHANNEL_NAME("channelname"),
    ORIGINAL_CHANNEL_NAME("orgchannelname");

    private final String databaseValue;

    AedChannelNamePriority(String databaseValue) {
        this.databaseValue = databaseValue;
    }

    public String getDatabaseValue() {
        return databaseValue;
    }

    /**
     * Matches the stored value ignoring case and surrounding blanks; null, blank or unknown text
     * gives CHANNEL_NAME, the column's default.
     */
    public static AedChannelNamePriority fromDatabaseValue(String value) {
        if (value == null || value.isBlank()) {
            return CHANNEL_NAME;
        }
        for (AedChannelNamePriority priority : values()) {
            if (priority.databaseValue.equalsIgnoreCase(value.trim())) {
                return priority;
            }
        }
        return CHANNEL_NAME;
    }
}
