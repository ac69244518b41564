/*
 * Tests how RegexAiService.parseSuggestion turns a free-text AI answer into a suggestion. It
 * checks each field on its own against the sample names, so some fields can be valid while others
 * fail, and it records messages. It also checks that an answer without a JSON object leaves no
 * usable field.
 */
package io.github.mivivia.iptvboss.services.regexai;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegexAiServiceTest {

    /**
     * The one name every suggested pattern and format is tried against.
     */
    private static final List<String> SAMPLES = List.of("ESPN+ 01: Lakers vs Celtics @ 7:30 PM ET");

    @Test
    void answerIsCheckedFieldByFieldAgainstTheSamples() {
        // The JSON sits inside prose and a fenced block. Each \\\\ in the text block becomes \\ in
        // the JSON string, which decodes to a single backslash in the regex.
        String answer = """
                Here you go:
                ```json
                {"eventNameRegex": ":\\\\s*(.+?) @", "eventTimeRegex": "\\\\d{1,2}:\\\\d{2}",
                 "eventTimeFormats": ["h:mm a"], "eventDateRegex": "(\\\\d+/", "eventTimezone": "ET"}
                ```""";

        RegexAiSuggestion suggestion = RegexAiService.parseSuggestion(answer, SAMPLES);

        assertTrue(suggestion.isFieldValid(RegexAiField.EVENT_NAME_REGEX));
        // The pattern matches the time but has no capture group, so it is rejected.
        assertFalse(suggestion.isFieldValid(RegexAiField.EVENT_TIME_REGEX), "no capture group");
        // The formats are not checked here because there is no valid time regex to capture a
        // value.
        assertTrue(suggestion.isFieldValid(RegexAiField.EVENT_TIME_FORMATS), "not checked without a valid regex");
        // "(\d+/" has an unclosed group.
        assertFalse(suggestion.isFieldValid(RegexAiField.EVENT_DATE_REGEX), "does not compile");
        assertTrue(suggestion.isFieldValid(RegexAiField.EVENT_TIMEZONE));
        // The abbreviation "ET" maps to America/New_York.
        assertEquals("America/New_York", RegexAiTimezoneMapper.mapToZoneId(suggestion.getValue(RegexAiField.EVENT_TIMEZONE)));
        assertEquals(2, suggestion.getMessages().size());
    }

    @Test
    void timeFormatsMustParseTheCapturedTime() {
        RegexAiSuggestion suggestion = RegexAiService.parseSuggestion(
                "{\"eventTimeRegex\": \"(\\\\d{1,2}:\\\\d{2} [AP]M)\", \"eventTimeFormats\": \"HH:mm\"}", SAMPLES);

        assertTrue(suggestion.isFieldValid(RegexAiField.EVENT_TIME_REGEX));
        assertFalse(suggestion.isFieldValid(RegexAiField.EVENT_TIME_FORMATS));
    }

    @Test
    void answerWithoutJsonHasNoUsableField() {
        RegexAiSuggestion suggestion = RegexAiService.parseSuggestion("I cannot help with that.", SAMPLES);

        assertFalse(suggestion.hasAnyValidField());
        assertNull(suggestion.getValue(RegexAiField.EVENT_NAME_REGEX));
        // The message is compared exactly, so changing its text breaks this test.
        assertEquals(List.of("The AI response was not a JSON object."), suggestion.getMessages());
    }
}
