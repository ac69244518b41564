package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.sources.Channel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the title parts, date and time of a regex-based AED from channel names.
 * <p>
 * A regex captures its value with group 1. When the pattern has no group, the whole match is the
 * value. Title regexes yield every capturing group that took part in the match.
 */
public final class RegexAEDService {

    /**
     * Zone used for a blank source time zone.
     */
    private static final ZoneId DEFAULT_SOURCE_ZONE = ZoneOffset.UTC;
    /**
     * Zone used for a blank output time zone.
     */
    private static final ZoneId DEFAULT_OUTPUT_ZONE = ZoneId.of("America/New_York");

    private RegexAEDService() {
    }

    /**
     * value is set only when hasMatch is true. invalidRegex is true when the regex does not
     * compile; then hasMatch is false.
     */
    public record RegexCaptureResult(String value, boolean hasMatch, boolean invalidRegex) {
        static final RegexCaptureResult NO_MATCH = new RegexCaptureResult(null, false, false);
        static final RegexCaptureResult INVALID = new RegexCaptureResult(null, false, true);
    }

    /**
     * value is null when parsed is false.
     */
    public record LocalDateParseResult(boolean parsed, LocalDate value) {
    }

    public static RegexCaptureResult getTimeResult(String regex, String channelName) {
        return capture(regex, channelName);
    }

    /**
     * The channel's lookup names are tried in order; the first one the regex matches wins.
     */
    public static RegexCaptureResult getTimeResult(String regex, Channel channel, EpgAdvancedDummyChannel aed) {
        return capture(regex, AedChannelNameResolver.getOrderedLookupNames(channel, aed));
    }

    public static RegexCaptureResult getDateResult(String regex, String channelName) {
        return capture(regex, channelName);
    }

    public static RegexCaptureResult getDateResult(String regex, Channel channel, EpgAdvancedDummyChannel aed) {
        return capture(regex, AedChannelNameResolver.getOrderedLookupNames(channel, aed));
    }

    /**
     * Returns the trimmed, non-blank capturing groups of the first match, in group order, or the
     * whole match when the regex has no group. A blank regex, no match or a blank result give an
     * empty list. With withError an invalid regex gives one entry starting with "ERROR -";
     * otherwise it gives an empty list.
     */
    public static List<String> getAEDTitleParts(String channelName, String titleRegex, boolean withError) {
        if (titleRegex == null || titleRegex.isBlank() || channelName == null) {
            return new ArrayList<>();
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(titleRegex);
        } catch (PatternSyntaxException exception) {
            ArrayList<String> error = new ArrayList<>();
            if (withError) {
                error.add("ERROR - " + exception.getDescription());
            }
            return error;
        }
        ArrayList<String> parts = new ArrayList<>();
        Matcher matcher = pattern.matcher(channelName);
        if (!matcher.find()) {
            return parts;
        }
        if (matcher.groupCount() == 0) {
            addPart(parts, matcher.group());
            return parts;
        }
        for (int group = 1; group <= matcher.groupCount(); group++) {
            addPart(parts, matcher.group(group));
        }
        return parts;
    }

    /**
     * The lookup names are tried in order and the first name with title parts wins. An invalid
     * regex reports its error entry at once, because every name would fail the same way.
     */
    public static List<String> getAEDTitleParts(Channel channel, EpgAdvancedDummyChannel aed, String titleRegex,
                                                boolean withError) {
        for (String name : AedChannelNameResolver.getOrderedLookupNames(channel, aed)) {
            List<String> parts = getAEDTitleParts(name, titleRegex, withError);
            if (!parts.isEmpty()) {
                return parts;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Formats are tried in order; letters are matched in any case, so "7:30pm" parses with
     * "h:mma". A missing minute reads as 0. Returns null when no format parses the value.
     */
    public static LocalTime getLocalTime(String value, List<String> formats) {
        if (value == null || value.isBlank() || formats == null) {
            return null;
        }
        String text = value.trim();
        for (String format : formats) {
            if (format == null || format.isBlank()) {
                continue;
            }
            try {
                DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                        .parseCaseInsensitive()
                        .appendPattern(format.trim())
                        .toFormatter(Locale.ENGLISH);
                return LocalTime.parse(text, formatter);
            } catch (RuntimeException ignored) {
                // The next format is tried.
            }
        }
        return null;
    }

    public static LocalDate getLocalDate(String value, List<String> formats) {
        return getLocalDateResult(value, formats).value();
    }

    /**
     * Formats are tried in order. A format without a year takes the current year, so "03/14"
     * with "MM/dd" is 14 March of this year.
     */
    public static LocalDateParseResult getLocalDateResult(String value, List<String> formats) {
        if (value == null || value.isBlank() || formats == null) {
            return new LocalDateParseResult(false, null);
        }
        String text = value.trim();
        for (String format : formats) {
            if (format == null || format.isBlank()) {
                continue;
            }
            try {
                String pattern = format.trim();
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                        .parseCaseInsensitive()
                        .appendPattern(pattern);
                if (!hasYearField(pattern)) {
                    builder.parseDefaulting(ChronoField.YEAR, Year.now().getValue());
                }
                return new LocalDateParseResult(true, LocalDate.parse(text, builder.toFormatter(Locale.ENGLISH)));
            } catch (RuntimeException ignored) {
                // The next format is tried.
            }
        }
        return new LocalDateParseResult(false, null);
    }

    /**
     * Reads the date and time in the source zone and returns the same instant as a local time in
     * the output zone. A blank source zone is UTC and a blank output zone is America/New_York; an
     * unknown zone id throws. For example, 19:30 in Europe/London on 1 July is 14:30 in New York.
     */
    public static LocalDateTime getAEDLocalDateTime(LocalDate date, LocalTime time, String timeZone,
                                                    String outputTimeZone) {
        if (date == null || time == null) {
            return null;
        }
        ZoneId sourceZone = timeZone == null || timeZone.isBlank() ? DEFAULT_SOURCE_ZONE : ZoneId.of(timeZone.trim());
        ZoneId outputZone = outputTimeZone == null || outputTimeZone.isBlank()
                ? DEFAULT_OUTPUT_ZONE : ZoneId.of(outputTimeZone.trim());
        return LocalDateTime.of(date, time).atZone(sourceZone).withZoneSameInstant(outputZone).toLocalDateTime();
    }

    private static RegexCaptureResult capture(String regex, List<String> channelNames) {
        RegexCaptureResult result = RegexCaptureResult.NO_MATCH;
        for (String name : channelNames) {
            result = capture(regex, name);
            if (result.hasMatch() || result.invalidRegex()) {
                return result;
            }
        }
        // Without any name an invalid regex is still reported.
        return channelNames.isEmpty() ? capture(regex, (String) null) : result;
    }

    private static RegexCaptureResult capture(String regex, String channelName) {
        if (regex == null || regex.isBlank()) {
            return RegexCaptureResult.NO_MATCH;
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            return RegexCaptureResult.INVALID;
        }
        if (channelName == null) {
            return RegexCaptureResult.NO_MATCH;
        }
        Matcher matcher = pattern.matcher(channelName);
        if (!matcher.find()) {
            return RegexCaptureResult.NO_MATCH;
        }
        String value = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
        if (value == null || value.isBlank()) {
            return RegexCaptureResult.NO_MATCH;
        }
        return new RegexCaptureResult(value.trim(), true, false);
    }

    private static void addPart(List<String> parts, String value) {
        if (value != null && !value.isBlank()) {
            parts.add(value.trim());
        }
    }

    private static boolean hasYearField(String pattern) {
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == 'y' || c == 'u' || c == 'Y')) {
                return true;
            }
        }
        return false;
    }
}
