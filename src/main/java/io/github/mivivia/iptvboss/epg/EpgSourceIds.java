package io.github.mivivia.iptvboss.epg;

/**
 * The fixed ids of the built-in EPG sources.
 */
public final class EpgSourceIds {
    /** The dummy guide, home of the plain and advanced dummy channels. */
    private static final int DUMMY = -100;
    /** The channel-name dummy, whose guide is built from each channel's name. */
    private static final int CHANNEL_NAME_DUMMY = -300;

    private EpgSourceIds() {
    }

    /**
     * True for the two generated guides (-100 and -300); false for real sources and for -200,
     * "no EPG".
     */
    public static boolean isDummy(int sourceId) {
        return sourceId == DUMMY || sourceId == CHANNEL_NAME_DUMMY;
    }
}
