package io.github.mivivia.iptvboss.services.regexai;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the time zone an AI names (a zone id, an abbreviation seen in channel names, or an offset)
 * into a zone id the AED editor lists.
 */
public final class RegexAiTimezoneMapper {

    /**
     * Abbreviations as they appear in channel names. Daylight and standard forms map to the same
     * region, so the zone rules pick the right offset for each date.
     */
    private static final Map<String, String> ABBREVIATIONS = Map.ofEntries(
            Map.entry("ET", "America/New_York"),
            Map.entry("EST", "America/New_York"),
            Map.entry("EDT", "America/New_York"),
            Map.entry("EASTERN", "America/New_York"),
            Map.entry("CT", "America/Chicago"),
            Map.entry("CST", "America/Chicago"),
            Map.entry("CDT", "America/Chicago"),
            Map.entry("CENTRAL", "America/Chicago"),
            Map.entry("MT", "America/Denver"),
            Map.entry("MST", "America/Denver"),
            Map.entry("MDT", "America/Denver"),
            Map.entry("MOUNTAIN", "America/Denver"),
            Map.entry("PT", "America/Los_Angeles"),
            Map.entry("PST", "America/Los_Angeles"),
            Map.entry("PDT", "America/Los_Angeles"),
            Map.entry("PACIFIC", "America/Los_Angeles"),
            Map.entry("AKT", "America/Anchorage"),
            Map.entry("HST", "Pacific/Honolulu"),
            Map.entry("AT", "America/Halifax"),
            Map.entry("AST", "America/Halifax"),
            Map.entry("NT", "America/St_Johns"),
            Map.entry("UK", "Europe/London"),
            Map.entry("BST", "Europe/London"),
            Map.entry("WET", "Europe/Lisbon"),
            Map.entry("CET", "Europe/Paris"),
            Map.entry("CEST", "Europe/Paris"),
            Map.entry("EET", "Europe/Athens"),
            Map.entry("EEST", "Europe/Athens"),
            Map.entry("MSK", "Europe/Moscow"),
            Map.entry("IST", "Asia/Kolkata"),
            Map.entry("JST", "Asia/Tokyo"),
            Map.entry("AEST", "Australia/Sydney"),
            Map.entry("AEDT", "Australia/Sydney"),
            Map.entry("ACST", "Australia/Adelaide"),
            Map.entry("AWST", "Australia/Perth"),
            Map.entry("NZST", "Pacific/Auckland"),
            Map.entry("NZDT", "Pacific/Auckland"),
            Map.entry("GMT", "UTC"),
            Map.entry("UTC", "UTC"),
            Map.entry("Z", "UTC"));

    /**
     * "UTC+1", "GMT-05:00", "+0530" and the like.
     */
    private static final Pattern OFFSET = Pattern.compile("^(?:UTC|GMT)?\\s*([+-])\\s*(\\d{1,2})(?::?(\\d{2}))?$");

    private RegexAiTimezoneMapper() {
    }

    private static boolean isFixedAbbreviationOfRegion(String zoneId) {
        String mapped = ABBREVIATIONS.get(zoneId.toUpperCase(Locale.ROOT));
        return mapped != null && ZoneId.of(zoneId).getRules().isFixedOffset()
                && !ZoneId.of(mapped).getRules().isFixedOffset();
    }

    /**
     * Returns the zone id, or null when the value names no known zone. Region ids are returned
     * as the runtime spells them ("america/new_york" gives "America/New_York"). A whole-hour
     * offset gives its Etc zone, whose sign is inverted by convention ("UTC-5" gives
     * "Etc/GMT+5"); other offsets give an offset id such as "+05:30".
     */
    public static String mapToZoneId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        for (String zoneId : ZoneId.getAvailableZoneIds()) {
            if (zoneId.equalsIgnoreCase(trimmed) && !isFixedAbbreviationOfRegion(zoneId)) {
                return zoneId;
            }
        }
        String upper = trimmed.toUpperCase(Locale.ROOT).replace(".", "");
        String mapped = ABBREVIATIONS.get(upper);
        if (mapped != null) {
            return mapped;
        }
        Matcher matcher = OFFSET.matcher(upper);
        if (matcher.matches()) {
            int hours = Integer.parseInt(matcher.group(2));
            int minutes = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
            int sign = "-".equals(matcher.group(1)) ? -1 : 1;
            if (minutes == 0 && hours <= (sign < 0 ? 12 : 14)) {
                return hours == 0 ? "UTC" : "Etc/GMT" + (sign < 0 ? "+" : "-") + hours;
            }
            try {
                return ZoneOffset.ofHoursMinutes(sign * hours, sign * minutes).getId();
            } catch (DateTimeException exception) {
                return null;
            }
        }
        return null;
    }
}
