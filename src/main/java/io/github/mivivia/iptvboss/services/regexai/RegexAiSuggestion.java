package io.github.mivivia.iptvboss.services.regexai;

import io.github.mivivia.iptvboss.services.RegexAEDService;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The values an AI suggested for one set of sample channel names, each checked before it may be
 * applied. A field is valid when it holds a value that passes its check; a field with a value that
 * fails gets an error text, and every error is also listed in the messages.
 */
public class RegexAiSuggestion {

    private final EnumMap<RegexAiField, String> values = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, String> fieldErrors = new EnumMap<>(RegexAiField.class);
    private final List<String> messages = new ArrayList<>();
    private final String rawResponse;

    /**
     * Checks every value against the samples. Regex fields must compile and have a capture group;
     * format fields must hold valid date-time patterns separated by ';' and, when their regex is
     * valid and captures from a sample, parse at least one captured value; the time zone must map
     * to a zone id.
     */
    RegexAiSuggestion(Map<RegexAiField, String> suggestedValues, List<String> samples, List<String> responseMessages,
                      String rawResponse) {
        this.rawResponse = rawResponse;
        if (responseMessages != null) {
            messages.addAll(responseMessages);
        }
        if (suggestedValues != null) {
            suggestedValues.forEach((field, value) -> {
                if (field != null && value != null && !value.isBlank()) {
                    values.put(field, value.trim());
                }
            });
        }
        List<String> sampleNames = samples == null ? List.of() : samples;
        for (RegexAiField field : List.of(RegexAiField.EVENT_NAME_REGEX, RegexAiField.EVENT_DATE_REGEX,
                RegexAiField.EVENT_TIME_REGEX)) {
            checkRegex(field);
        }
        checkFormats(RegexAiField.EVENT_DATE_FORMATS, RegexAiField.EVENT_DATE_REGEX, sampleNames, false);
        checkFormats(RegexAiField.EVENT_TIME_FORMATS, RegexAiField.EVENT_TIME_REGEX, sampleNames, true);
        String timezone = values.get(RegexAiField.EVENT_TIMEZONE);
        if (timezone != null && RegexAiTimezoneMapper.mapToZoneId(timezone) == null) {
            addError(RegexAiField.EVENT_TIMEZONE, "Unknown time zone: " + timezone);
        }
    }

    public String getValue(RegexAiField field) {
        return values.get(field);
    }

    public String getFieldError(RegexAiField field) {
        return fieldErrors.get(field);
    }

    public boolean isFieldValid(RegexAiField field) {
        return values.containsKey(field) && !fieldErrors.containsKey(field);
    }

    public boolean hasAnyValidField() {
        return Arrays.stream(RegexAiField.values()).anyMatch(this::isFieldValid);
    }

    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public String getRawResponse() {
        return rawResponse;
    }

    private void checkRegex(RegexAiField field) {
        String regex = values.get(field);
        if (regex == null) {
            return;
        }
        try {
            if (Pattern.compile(regex).matcher("").groupCount() < 1) {
                addError(field, field.getDisplayName() + " has no capture group.");
            }
        } catch (PatternSyntaxException exception) {
            addError(field, field.getDisplayName() + " is not a valid regex: " + exception.getDescription());
        }
    }

    private void checkFormats(RegexAiField formatField, RegexAiField regexField, List<String> samples, boolean time) {
        String formats = values.get(formatField);
        if (formats == null) {
            return;
        }
        List<String> patterns = Arrays.stream(formats.split(";")).map(String::trim).filter(p -> !p.isEmpty()).toList();
        for (String pattern : patterns) {
            try {
                DateTimeFormatter.ofPattern(pattern);
            } catch (IllegalArgumentException exception) {
                addError(formatField, "Invalid format \"" + pattern + "\": " + exception.getMessage());
                return;
            }
        }
        if (!isFieldValid(regexField)) {
            return;
        }
        Pattern regex = Pattern.compile(values.get(regexField));
        boolean captured = false;
        for (String sample : samples) {
            Matcher matcher = regex.matcher(sample);
            if (!matcher.find() || matcher.group(1) == null || matcher.group(1).isBlank()) {
                continue;
            }
            captured = true;
            String value = matcher.group(1);
            boolean parsed = time ? RegexAEDService.getLocalTime(value, patterns) != null
                    : RegexAEDService.getLocalDateResult(value, patterns).parsed();
            if (parsed) {
                return;
            }
        }
        if (captured) {
            addError(formatField, formatField.getDisplayName() + " do not parse any captured sample value.");
        }
    }

    private void addError(RegexAiField field, String error) {
        fieldErrors.put(field, error);
        messages.add(error);
    }
}
