package io.github.mivivia.iptvboss.services.regexai;

/**
 * The AED settings an AI suggestion can fill. responseKey is the key of the field in the JSON the
 * provider is asked to answer with.
 */
public enum RegexAiField {
    EVENT_NAME_REGEX("Event Name Regex", "eventNameRegex"),
    EVENT_DATE_REGEX("Event Date Regex", "eventDateRegex"),
    EVENT_DATE_FORMATS("Event Date Formats", "eventDateFormats"),
    EVENT_TIME_REGEX("Event Time Regex", "eventTimeRegex"),
    EVENT_TIME_FORMATS("Event Time Formats", "eventTimeFormats"),
    EVENT_TIMEZONE("Event Timezone", "eventTimezone");

    private final String displayName;
    private final String responseKey;

    RegexAiField(String displayName, String responseKey) {
        this.displayName = displayName;
        this.responseKey = responseKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getResponseKey() {
        return responseKey;
    }
}
