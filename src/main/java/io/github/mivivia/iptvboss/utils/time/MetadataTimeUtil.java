package io.github.mivivia.iptvboss.utils.time;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * Times of sync metadata. Newer records keep epoch milliseconds; older ones keep a local date and
 * time as text ("2024-05-01T18:30:05" or "2024-05-01 18:30:05") in the zone of the machine that
 * wrote it. Both are shown in the display zone, the log time zone of the settings.
 */
public final class MetadataTimeUtil {

    private static final String NOT_AVAILABLE = "N/A";
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter LEGACY_SPACE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    private MetadataTimeUtil() {
    }

    /**
     * The zone chosen in Settings, or the system zone while no config is loaded.
     */
    public static ZoneId resolveDisplayZone() {
        if (IPTVBoss.getConfig() != null) {
            return IPTVBoss.getConfig().getLogTimeZone();
        }
        return ZoneId.systemDefault();
    }

    /**
     * The zone the older text times were written in: this machine's zone.
     */
    public static ZoneId legacyLocalDateTimeZone() {
        return ZoneId.systemDefault();
    }

    public static ZonedDateTime nowZoned(ZoneId zone) {
        return ZonedDateTime.now(zone);
    }

    /**
     * Null or a time of 0 or less gives "N/A".
     */
    public static String formatEpochMillisForDisplay(Long epochMillis, ZoneId zone) {
        if (epochMillis == null || epochMillis <= 0) {
            return NOT_AVAILABLE;
        }
        return DISPLAY_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(zone));
    }

    /**
     * An older text time shown in the display zone. Blank text gives "N/A", and text that is no
     * time is shown as it is.
     */
    public static String formatForDisplay(String value, ZoneId zone) {
        if (value == null || value.isBlank()) {
            return NOT_AVAILABLE;
        }
        LocalDateTime time = parseLegacy(value);
        if (time == null) {
            return value;
        }
        return DISPLAY_FORMAT.format(time.atZone(legacyLocalDateTimeZone()).withZoneSameInstant(zone));
    }

    /**
     * Whether a channel was seen in its source's latest sync: both times name the same second.
     * With no source time there is nothing to compare against, so it counts as the same cycle;
     * times that are not dates are compared as text.
     */
    public static boolean sameSyncCycle(String channelSync, String sourceSync) {
        if (sourceSync == null || sourceSync.isBlank()) {
            return true;
        }
        if (channelSync == null || channelSync.isBlank()) {
            return false;
        }
        LocalDateTime channelTime = parseLegacy(channelSync);
        LocalDateTime sourceTime = parseLegacy(sourceSync);
        if (channelTime == null || sourceTime == null) {
            return channelSync.trim().equals(sourceSync.trim());
        }
        return channelTime.truncatedTo(ChronoUnit.SECONDS).equals(sourceTime.truncatedTo(ChronoUnit.SECONDS));
    }

    private static LocalDateTime parseLegacy(String value) {
        String text = value.trim();
        try {
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException ignored) {
            // Tried in the other form below.
        }
        try {
            return LocalDateTime.parse(text, LEGACY_SPACE_FORMAT);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
