/*
 * Holds one set of AED default values, stored as indented JSON in the main folder and cached in a
 * volatile static, and applies them to AEDs in three ways. loadDefaults overlays the file onto the
 * built-in values and hands out JSON round-trip copies; saveDefaults writes a copy, makes it the
 * cache and then invalidates the AedResolutionContext cache. resolve fills the blank, null or
 * non-positive fields of a copy of an AED from the defaults, while normalizeNewChannel does the
 * reverse and clears fields equal to the defaults, so they inherit again. applyProfile writes the
 * chosen Field values into an AED whatever it held, and resetFields uses the same Field keys
 * through copyField to restore built-in values.
 */
package io.github.mivivia.iptvboss.services;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * The AED defaults: values an AED inherits for every field it leaves blank (text and zones),
 * unset (durations) or at zero or below (hour and minute counts). The defaults are stored as JSON
 * in the main folder.
 */
public final class AedDefaultsService {

    /**
     * Resolved under the main folder by getDefaultsFile; a run with no main folder never reads or
     * writes it.
     */
    private static final String DEFAULTS_FILE = "aed-defaults.json";
    /**
     * Ignoring unknown properties lets a file that has keys no Defaults property matches still
     * load, with those keys dropped. The same mapper performs Defaults.copy, so only what Jackson
     * can see through a getter and setter pair survives a copy.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * The last defaults read or written; cleared by every save so the next load reads the file.
     */
    private static volatile Defaults cachedDefaults;

    /**
     * Static methods only; no instance is ever created.
     */
    private AedDefaultsService() {
    }

    /**
     * One settable default. Each field copies its value from a profile into an AED, and back to
     * its built-in value on reset.
     */
    public enum Field {
        /**
         * Each constant is handled in two switches, in applyProfile and in copyField. Neither
         * switch has a default branch, so a constant missing from one of them is skipped there
         * without any error.
         */
        TITLE_REGEX("Title Regex"),
        TIME_REGEX("Time Regex"),
        TIME_FORMAT("Time Format"),
        SOURCE_TIME_ZONE("Source Time Zone"),
        DATE_REGEX("Date Regex"),
        DATE_FORMAT("Date Format"),
        LOGO_URL("Logo URL"),
        CATEGORY("Category"),
        EVENT_DURATION("Event Duration"),
        OTHER_ENTRY_DURATION("Other Entry Duration"),
        OUTPUT_TIME_FORMAT("Output Time Format"),
        OUTPUT_TIME_ZONE("Output Time Zone"),
        CHANNEL_NAME_REGEX("Channel Name"),
        /**
         * Channel name priority is never filled by resolve or cleared by normalizeNewChannel. It
         * reaches an AED only through applyProfile, and a null priority makes
         * getOrderedLookupNames put the edited name first.
         */
        CHANNEL_NAME_PRIORITY("Channel Name Priority"),
        REGEX_TITLE_OUTPUT_FORMAT("Regex Title Format"),
        REGEX_DESCRIPTION_OUTPUT_FORMAT("Regex Description Format"),
        REGEX_NEXT_EVENT_TITLE_FORMAT("Regex Next Event Title Format"),
        REGEX_NEXT_EVENT_DESCRIPTION_FORMAT("Regex Next Event Description Format"),
        SPORTS_TITLE_OUTPUT_FORMAT("Sports Title Format"),
        SPORTS_DESCRIPTION_OUTPUT_FORMAT("Sports Description Format"),
        SPORTS_NEXT_EVENT_TITLE_FORMAT("Sports Next Event Title Format"),
        SPORTS_NEXT_EVENT_DESCRIPTION_FORMAT("Sports Next Event Description Format"),
        TEAM_DELIMITER("Team Delimiter"),
        AFTER_EVENT_FORMAT("After Event Format"),
        NO_EVENT_FORMAT("No Event Format"),
        /**
         * These map to AED settings under other names, as applyProfile shows: within hours to
         * hoursAhead, ended hours to hoursBack, signing-off length to afterEvent, and the match
         * window to the boss event window minutes.
         */
        INCLUDE_WITHIN_HOURS("Include Events Within (Hours)"),
        INCLUDE_ENDED_HOURS("Include Ended Events (Hours)"),
        SIGNING_OFF_LENGTH_HOURS("Signing Off Length (Hours)"),
        SIGNING_OFF_CUTOFF_HOUR("Signing Off Cutoff Hour"),
        EVENT_MATCH_WINDOW_MINUTES("Event Match Window (Minutes)"),
        /**
         * The boolean fields from here down are not touched by resolve or normalizeNewChannel.
         * Only applyProfile and copyField read them, and CLEAN_REGEX_OUTPUT and ALLOW_FUZZY_MATCH
         * land on normalizeOutput and useFuzzyMatching.
         */
        CLEAN_REGEX_OUTPUT("Clean Regex Output"),
        MATCH_BY_DISPLAY_NAME("Match by Display Name"),
        MATCH_BY_NAME("Match by Name"),
        MATCH_BY_LOCATION("Match by Location"),
        MATCH_BY_ABBREVIATION("Match by Abbreviation"),
        ALLOW_FUZZY_MATCH("Allow Fuzzy Match"),
        SIMPLE_REGEX_DUMMY("Simple Regex Dummy"),
        USE_AMERICAN_LOGO("Use American Logo");

        private final String displayName;

        Field(String displayName) {
            this.displayName = displayName;
        }

        /**
         * A human-readable label. The switches in this class key on the constant itself, never on
         * this text.
         */
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * A full set of default values. Also used as a bulk-update profile.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Defaults {
        /**
         * Jackson names the JSON keys after the getters and setters below, not after these fields.
         * If an accessor is renamed, a stored file that uses the old key loses that value, because
         * unknown keys are ignored and the built-in value stays.
         */
        private String titleRegex;
        private String timeRegex;
        private String timeFormat;
        private String sourceTimeZone;
        private String dateRegex;
        private String dateFormat;
        private String logoUrl;
        private String category;
        /**
         * Enum-typed defaults are written by Jackson as constant names. In resolve and
         * normalizeNewChannel a null duration on the AED means inherited.
         */
        private EpgDuration eventDuration;
        private EpgDuration otherEntryDuration;
        private String outputTimeFormat;
        private String outputTimeZone;
        private String channelNameRegex;
        private AedChannelNamePriority channelNamePriority;
        private String regexBasedTitleOutputFormat;
        private String regexBasedDescriptionOutputFormat;
        private String regexBasedNextEventTitleFormat;
        private String regexBasedNextEventDescriptionFormat;
        private String sportsBasedTitleOutputFormat;
        private String sportsBasedDescriptionOutputFormat;
        private String sportsBasedNextEventTitleFormat;
        private String sportsBasedNextEventDescriptionFormat;
        private String teamDelimiter;
        private String afterEventFormat;
        private String noEventFormat;
        /**
         * A bare new Defaults() holds 0, false and null everywhere; only builtIn supplies real
         * values. copy() still keeps every value, because Jackson sets each property from the
         * serialized JSON.
         */
        private int includeWithinHours;
        private int includeEndedHours;
        private int signingOffLengthHours;
        private int signingOffCutoffHour;
        private int eventMatchWindowMinutes;
        private boolean cleanRegexOutput;
        private boolean matchByDisplayName;
        private boolean matchByName;
        private boolean matchByLocation;
        private boolean matchByAbbreviation;
        private boolean allowFuzzyMatch;
        private boolean simpleRegexDummy;
        private boolean useAmericanLogo;

        /**
         * Used as the fallback for a missing or unreadable file, for a null argument to save,
         * resolve or normalize, and as the source in resetFields. Each call builds a fresh object,
         * so callers may change it freely.
         */
        public static Defaults builtIn() {
            Defaults defaults = new Defaults();
            defaults.titleRegex = "";
            defaults.timeRegex = "(\\d{1,2}:\\d{2}\\s?(?:[AaPp][Mm])?)";
            // Several patterns joined by ';' in one string, as are dateFormat and teamDelimiter
            // below; this class never splits them.
            defaults.timeFormat = "HH:mm;h:mma;h:mm a";
            defaults.sourceTimeZone = "America/New_York";
            defaults.dateRegex = "";
            defaults.dateFormat = "MM/dd;MM/dd/yyyy;yyyy-MM-dd";
            defaults.logoUrl = "";
            defaults.category = "Sports";
            defaults.eventDuration = EpgDuration.MIN180;
            defaults.otherEntryDuration = EpgDuration.MIN60;
            defaults.outputTimeFormat = "h:mm a";
            defaults.outputTimeZone = "America/New_York";
            defaults.channelNameRegex = "";
            defaults.channelNamePriority = AedChannelNamePriority.CHANNEL_NAME;
            defaults.regexBasedTitleOutputFormat = "{title}";
            defaults.regexBasedDescriptionOutputFormat = "{title} - {time}";
            defaults.regexBasedNextEventTitleFormat = "Next: {title}";
            defaults.regexBasedNextEventDescriptionFormat = "{title} starts at {time}";
            defaults.sportsBasedTitleOutputFormat = "{title}";
            defaults.sportsBasedDescriptionOutputFormat = "{league}: {title} at {time}";
            defaults.sportsBasedNextEventTitleFormat = "Next: {title}";
            defaults.sportsBasedNextEventDescriptionFormat = "{league}: {title} starts at {time}";
            defaults.teamDelimiter = " vs ;@";
            defaults.afterEventFormat = "Signing Off";
            defaults.noEventFormat = "No Event";
            // 720 hours is 30 days ahead. resolve replaces any AED value of 0 or below with this.
            defaults.includeWithinHours = 720;
            defaults.includeEndedHours = 18;
            defaults.signingOffLengthHours = 18;
            // resolve treats a cutoff of 0 or below as unset, so an AED whose stored cutoff is 0
            // resolves to 4. normalizeNewChannel also turns a stored 4 into 0.
            defaults.signingOffCutoffHour = 4;
            // With built-ins, an AED storing 90 is normalized to 0, and an AED storing 0 resolves
            // back to 90.
            defaults.eventMatchWindowMinutes = 90;
            defaults.cleanRegexOutput = false;
            defaults.matchByDisplayName = true;
            defaults.matchByName = true;
            defaults.matchByLocation = true;
            defaults.matchByAbbreviation = false;
            defaults.allowFuzzyMatch = false;
            defaults.simpleRegexDummy = false;
            defaults.useAmericanLogo = false;
            return defaults;
        }

        /**
         * A deep copy made by a JSON round trip, so the copy shares no state with this object.
         * Every loadDefaults call pays for one such round trip.
         */
        public Defaults copy() {
            try {
                return MAPPER.readValue(MAPPER.writeValueAsBytes(this), Defaults.class);
            } catch (IOException exception) {
                // An IOException here can only come from Jackson failing on this object. It is
                // wrapped as unchecked so that callers need no try block.
                throw new IllegalStateException("Unable to copy AED defaults", exception);
            }
        }

        /**
         * Plain bean accessors. Jackson reads and writes the defaults file and performs copy()
         * through them, so their names are the JSON keys.
         */
        public String getTitleRegex() { return titleRegex; }
        public void setTitleRegex(String titleRegex) { this.titleRegex = titleRegex; }
        public String getTimeRegex() { return timeRegex; }
        public void setTimeRegex(String timeRegex) { this.timeRegex = timeRegex; }
        public String getTimeFormat() { return timeFormat; }
        public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }
        public String getSourceTimeZone() { return sourceTimeZone; }
        public void setSourceTimeZone(String sourceTimeZone) { this.sourceTimeZone = sourceTimeZone; }
        public String getDateRegex() { return dateRegex; }
        public void setDateRegex(String dateRegex) { this.dateRegex = dateRegex; }
        public String getDateFormat() { return dateFormat; }
        public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
        public String getLogoUrl() { return logoUrl; }
        public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
        public String getCategory() { return category; }
        public void setCategory(String category) { this.category = category; }
        public EpgDuration getEventDuration() { return eventDuration; }
        public void setEventDuration(EpgDuration eventDuration) { this.eventDuration = eventDuration; }
        public EpgDuration getOtherEntryDuration() { return otherEntryDuration; }
        public void setOtherEntryDuration(EpgDuration otherEntryDuration) { this.otherEntryDuration = otherEntryDuration; }
        public String getOutputTimeFormat() { return outputTimeFormat; }
        public void setOutputTimeFormat(String outputTimeFormat) { this.outputTimeFormat = outputTimeFormat; }
        public String getOutputTimeZone() { return outputTimeZone; }
        public void setOutputTimeZone(String outputTimeZone) { this.outputTimeZone = outputTimeZone; }
        public String getChannelNameRegex() { return channelNameRegex; }
        public void setChannelNameRegex(String channelNameRegex) { this.channelNameRegex = channelNameRegex; }
        public AedChannelNamePriority getChannelNamePriority() { return channelNamePriority; }
        public void setChannelNamePriority(AedChannelNamePriority channelNamePriority) { this.channelNamePriority = channelNamePriority; }
        public String getRegexBasedTitleOutputFormat() { return regexBasedTitleOutputFormat; }
        public void setRegexBasedTitleOutputFormat(String value) { this.regexBasedTitleOutputFormat = value; }
        public String getRegexBasedDescriptionOutputFormat() { return regexBasedDescriptionOutputFormat; }
        public void setRegexBasedDescriptionOutputFormat(String value) { this.regexBasedDescriptionOutputFormat = value; }
        public String getRegexBasedNextEventTitleFormat() { return regexBasedNextEventTitleFormat; }
        public void setRegexBasedNextEventTitleFormat(String value) { this.regexBasedNextEventTitleFormat = value; }
        public String getRegexBasedNextEventDescriptionFormat() { return regexBasedNextEventDescriptionFormat; }
        public void setRegexBasedNextEventDescriptionFormat(String value) { this.regexBasedNextEventDescriptionFormat = value; }
        public String getSportsBasedTitleOutputFormat() { return sportsBasedTitleOutputFormat; }
        public void setSportsBasedTitleOutputFormat(String value) { this.sportsBasedTitleOutputFormat = value; }
        public String getSportsBasedDescriptionOutputFormat() { return sportsBasedDescriptionOutputFormat; }
        public void setSportsBasedDescriptionOutputFormat(String value) { this.sportsBasedDescriptionOutputFormat = value; }
        public String getSportsBasedNextEventTitleFormat() { return sportsBasedNextEventTitleFormat; }
        public void setSportsBasedNextEventTitleFormat(String value) { this.sportsBasedNextEventTitleFormat = value; }
        public String getSportsBasedNextEventDescriptionFormat() { return sportsBasedNextEventDescriptionFormat; }
        public void setSportsBasedNextEventDescriptionFormat(String value) { this.sportsBasedNextEventDescriptionFormat = value; }
        public String getTeamDelimiter() { return teamDelimiter; }
        public void setTeamDelimiter(String teamDelimiter) { this.teamDelimiter = teamDelimiter; }
        public String getAfterEventFormat() { return afterEventFormat; }
        public void setAfterEventFormat(String afterEventFormat) { this.afterEventFormat = afterEventFormat; }
        public String getNoEventFormat() { return noEventFormat; }
        public void setNoEventFormat(String noEventFormat) { this.noEventFormat = noEventFormat; }
        public int getIncludeWithinHours() { return includeWithinHours; }
        public void setIncludeWithinHours(int includeWithinHours) { this.includeWithinHours = includeWithinHours; }
        public int getIncludeEndedHours() { return includeEndedHours; }
        public void setIncludeEndedHours(int includeEndedHours) { this.includeEndedHours = includeEndedHours; }
        public int getSigningOffLengthHours() { return signingOffLengthHours; }
        public void setSigningOffLengthHours(int signingOffLengthHours) { this.signingOffLengthHours = signingOffLengthHours; }
        public int getSigningOffCutoffHour() { return signingOffCutoffHour; }
        public void setSigningOffCutoffHour(int signingOffCutoffHour) { this.signingOffCutoffHour = signingOffCutoffHour; }
        public int getEventMatchWindowMinutes() { return eventMatchWindowMinutes; }
        public void setEventMatchWindowMinutes(int eventMatchWindowMinutes) { this.eventMatchWindowMinutes = eventMatchWindowMinutes; }
        public boolean isCleanRegexOutput() { return cleanRegexOutput; }
        public void setCleanRegexOutput(boolean cleanRegexOutput) { this.cleanRegexOutput = cleanRegexOutput; }
        public boolean isMatchByDisplayName() { return matchByDisplayName; }
        public void setMatchByDisplayName(boolean matchByDisplayName) { this.matchByDisplayName = matchByDisplayName; }
        public boolean isMatchByName() { return matchByName; }
        public void setMatchByName(boolean matchByName) { this.matchByName = matchByName; }
        public boolean isMatchByLocation() { return matchByLocation; }
        public void setMatchByLocation(boolean matchByLocation) { this.matchByLocation = matchByLocation; }
        public boolean isMatchByAbbreviation() { return matchByAbbreviation; }
        public void setMatchByAbbreviation(boolean matchByAbbreviation) { this.matchByAbbreviation = matchByAbbreviation; }
        public boolean isAllowFuzzyMatch() { return allowFuzzyMatch; }
        public void setAllowFuzzyMatch(boolean allowFuzzyMatch) { this.allowFuzzyMatch = allowFuzzyMatch; }
        public boolean isSimpleRegexDummy() { return simpleRegexDummy; }
        public void setSimpleRegexDummy(boolean simpleRegexDummy) { this.simpleRegexDummy = simpleRegexDummy; }
        public boolean isUseAmericanLogo() { return useAmericanLogo; }
        public void setUseAmericanLogo(boolean useAmericanLogo) { this.useAmericanLogo = useAmericanLogo; }
    }

    /**
     * Reads the stored defaults. A missing, unreadable or partial file falls back to the built-in
     * value for each missing field. The returned object is a private copy.
     */
    public static Defaults loadDefaults() {
        // The volatile field is read once into a local. A concurrent saveDefaults that replaces
        // the field therefore cannot change the object between the null check and the copy.
        Defaults cached = cachedDefaults;
        if (cached != null) {
            // A copy is handed out so that callers that edit the result, as resetFields does,
            // never change the cached object.
            return cached.copy();
        }
        // Starts from built-ins, and readerForUpdating overwrites only the properties present in
        // the file. For example, a file holding only a category of "Live" gives category "Live"
        // and every other field at its built-in value.
        Defaults defaults = Defaults.builtIn();
        Path file = getDefaultsFile();
        // No main folder, a missing file or a path that is not a regular file all skip reading and
        // keep the built-ins.
        if (file != null && Files.isRegularFile(file)) {
            try {
                defaults = MAPPER.readerForUpdating(defaults).readValue(file.toFile());
            } catch (IOException exception) {
                log("Unable to read AED defaults, using built-in values: " + exception.getMessage());
                // Restarts from fresh built-ins because a parse that failed part way may already
                // have overwritten some fields with file values.
                defaults = Defaults.builtIn();
            }
        }
        // Cached even after a failed read. Only saveDefaults replaces the cache once it is set, so
        // the file is read again only while the cache is still empty.
        cachedDefaults = defaults;
        // The cached object stays private; the caller gets its own copy.
        return defaults.copy();
    }

    /**
     * Writes the defaults to the defaults file. Without a main folder nothing is written, but the
     * values still apply for this run.
     */
    public static void saveDefaults(Defaults defaults) {
        // A null argument saves the built-ins, which resets every field. The copy detaches the
        // cache from the caller's object, so later edits by the caller do not leak into it.
        Defaults toSave = defaults == null ? Defaults.builtIn() : defaults.copy();
        Path file = getDefaultsFile();
        if (file != null) {
            try {
                // The absolute path makes sure getParent is not null for a relative main folder.
                // Creating the parent first lets a first save succeed when the folder does not
                // exist yet.
                Files.createDirectories(file.toAbsolutePath().getParent());
                MAPPER.writeValue(file.toFile(), toSave);
            } catch (IOException exception) {
                // A failed write is only logged. The cache below still takes the values, so they
                // apply for this run but are not on disk for the next one.
                log("Unable to save AED defaults: " + exception.getMessage());
            }
        }
        // Runs even when nothing was written, which is what makes the values apply for this run
        // without a file.
        cachedDefaults = toSave;
        // Called only after the cache holds the new values, so anything rebuilt after the
        // invalidation that goes through loadDefaults sees them.
        AedResolutionContext.invalidateCache();
    }

    /**
     * Puts the given fields back to their built-in values and saves.
     */
    public static void resetFields(Set<Field> fields) {
        // With nothing to reset there is no save, so the file, the cache and the resolution
        // context are left alone.
        if (fields == null || fields.isEmpty()) {
            return;
        }
        // loadDefaults returns a copy, so editing it in place leaves the cache untouched until
        // saveDefaults swaps this object in.
        Defaults defaults = loadDefaults();
        Defaults builtIn = Defaults.builtIn();
        // For example, resetting {CATEGORY} when the stored category is "Live" writes "Sports"
        // back and keeps every other stored value.
        for (Field field : fields) {
            copyField(field, builtIn, defaults);
        }
        saveDefaults(defaults);
    }

    /**
     * Writes the selected profile values into the AED. The format fields of the other mode are
     * skipped: a regex-based AED takes only the regex formats and a sports-based AED only the
     * sports formats.
     */
    public static void applyProfile(EpgAdvancedDummyChannel channel, Defaults profile, Collection<Field> fields) {
        // Any null argument returns at once, so settingsUpdated is not stamped either.
        if (channel == null || profile == null || fields == null) {
            return;
        }
        // The mode is read once, before any field is written. The loop never changes it, so every
        // format field in this call is judged against the same mode.
        boolean regexBased = channel.isRegexBased();
        for (Field field : fields) {
            // The regex and the sports variants of each format write the same AED property, which
            // is why at most one variant of each can apply. For example,
            // SPORTS_TITLE_OUTPUT_FORMAT applied to a regex-based AED leaves its title format as
            // it was.
            switch (field) {
                case TITLE_REGEX -> channel.setTitleRegex(profile.getTitleRegex());
                case TIME_REGEX -> channel.setTimeRegex(profile.getTimeRegex());
                case TIME_FORMAT -> channel.setTimeFormat(profile.getTimeFormat());
                case SOURCE_TIME_ZONE -> channel.setTimeZone(profile.getSourceTimeZone());
                case DATE_REGEX -> channel.setDateRegex(profile.getDateRegex());
                case DATE_FORMAT -> channel.setDateFormat(profile.getDateFormat());
                case LOGO_URL -> channel.setLogo(profile.getLogoUrl());
                case CATEGORY -> channel.setCategory(profile.getCategory());
                // Values are copied as they stand, including null or a value equal to the default.
                // A null duration then reads as inherited in resolve, while a value equal to the
                // default stays stored until normalizeNewChannel clears it.
                case EVENT_DURATION -> channel.setDuration(profile.getEventDuration());
                case OTHER_ENTRY_DURATION -> channel.setEntryDuration(profile.getOtherEntryDuration());
                case OUTPUT_TIME_FORMAT -> channel.setOutputTimeFormat(profile.getOutputTimeFormat());
                case OUTPUT_TIME_ZONE -> channel.setOutputTimeZone(profile.getOutputTimeZone());
                case CHANNEL_NAME_REGEX -> channel.setChannelNameRegex(profile.getChannelNameRegex());
                case CHANNEL_NAME_PRIORITY -> channel.setChannelNamePriority(profile.getChannelNamePriority());
                case REGEX_TITLE_OUTPUT_FORMAT -> {
                    if (regexBased) channel.setOutputTitleFormat(profile.getRegexBasedTitleOutputFormat());
                }
                case REGEX_DESCRIPTION_OUTPUT_FORMAT -> {
                    if (regexBased) channel.setOutputDescriptionFormat(profile.getRegexBasedDescriptionOutputFormat());
                }
                case REGEX_NEXT_EVENT_TITLE_FORMAT -> {
                    if (regexBased) channel.setNextEventFormat(profile.getRegexBasedNextEventTitleFormat());
                }
                case REGEX_NEXT_EVENT_DESCRIPTION_FORMAT -> {
                    if (regexBased) channel.setNextEventDescriptionFormat(profile.getRegexBasedNextEventDescriptionFormat());
                }
                case SPORTS_TITLE_OUTPUT_FORMAT -> {
                    if (!regexBased) channel.setOutputTitleFormat(profile.getSportsBasedTitleOutputFormat());
                }
                case SPORTS_DESCRIPTION_OUTPUT_FORMAT -> {
                    if (!regexBased) channel.setOutputDescriptionFormat(profile.getSportsBasedDescriptionOutputFormat());
                }
                case SPORTS_NEXT_EVENT_TITLE_FORMAT -> {
                    if (!regexBased) channel.setNextEventFormat(profile.getSportsBasedNextEventTitleFormat());
                }
                case SPORTS_NEXT_EVENT_DESCRIPTION_FORMAT -> {
                    if (!regexBased) channel.setNextEventDescriptionFormat(profile.getSportsBasedNextEventDescriptionFormat());
                }
                case TEAM_DELIMITER -> channel.setTeamDelimiter(profile.getTeamDelimiter());
                case AFTER_EVENT_FORMAT -> channel.setAfterEventFormat(profile.getAfterEventFormat());
                case NO_EVENT_FORMAT -> channel.setNoEventFormat(profile.getNoEventFormat());
                case INCLUDE_WITHIN_HOURS -> channel.setHoursAhead(profile.getIncludeWithinHours());
                // The explicit flag lets the profile value survive resolve, which fills hoursBack
                // only when it is 0 or below and not explicit. For example, a profile value of 0
                // gives hoursBack 0 with the flag set, and resolve keeps 0.
                case INCLUDE_ENDED_HOURS -> {
                    channel.setHoursBack(profile.getIncludeEndedHours());
                    channel.setHoursBackExplicit(true);
                }
                case SIGNING_OFF_LENGTH_HOURS -> channel.setAfterEvent(profile.getSigningOffLengthHours());
                case SIGNING_OFF_CUTOFF_HOUR -> channel.setSigningOffCutoffHour(profile.getSigningOffCutoffHour());
                case EVENT_MATCH_WINDOW_MINUTES -> channel.setBossEventWindowMinutes(profile.getEventMatchWindowMinutes());
                case CLEAN_REGEX_OUTPUT -> channel.setNormalizeOutput(profile.isCleanRegexOutput());
                case MATCH_BY_DISPLAY_NAME -> channel.setMatchByDisplayName(profile.isMatchByDisplayName());
                case MATCH_BY_NAME -> channel.setMatchByName(profile.isMatchByName());
                case MATCH_BY_LOCATION -> channel.setMatchByLocation(profile.isMatchByLocation());
                case MATCH_BY_ABBREVIATION -> channel.setMatchByAbbreviation(profile.isMatchByAbbreviation());
                case ALLOW_FUZZY_MATCH -> channel.setUseFuzzyMatching(profile.isAllowFuzzyMatch());
                case SIMPLE_REGEX_DUMMY -> channel.setSimpleRegexDummy(profile.isSimpleRegexDummy());
                case USE_AMERICAN_LOGO -> channel.setUseAmericanLogo(profile.isUseAmericanLogo());
            }
        }
        // Stamped after every call with non-null arguments, even one whose field collection is
        // empty.
        channel.setSettingsUpdated(System.currentTimeMillis());
    }

    /**
     * Loads the defaults, which means one copy round trip per call; callers resolving many AEDs
     * can load once and use the two-argument form.
     */
    public static EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel channel) {
        return channel == null ? null : resolve(channel, loadDefaults());
    }

    /**
     * Returns a copy of the AED with every inherited field filled from the defaults; the AED
     * itself is not changed. Already filled fields keep their value, so resolving twice gives the
     * same result.
     */
    public static EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel channel, Defaults defaults) {
        if (channel == null) {
            return null;
        }
        // A null defaults argument falls back to the built-ins, not to the stored file.
        Defaults values = defaults == null ? Defaults.builtIn() : defaults;
        // Works on a copy so the stored AED keeps its blanks and zeros, which mark its fields as
        // inherited.
        EpgAdvancedDummyChannel resolved = copyOf(channel);
        // The mode is read from the original AED and decides which family of format defaults fills
        // the blanks.
        boolean sportsBased = !channel.isRegexBased();
        // Blank means null or whitespace only, so a field holding "  " is replaced just like an
        // empty one.
        if (isBlank(resolved.getTitleRegex())) resolved.setTitleRegex(values.getTitleRegex());
        if (isBlank(resolved.getTimeRegex())) resolved.setTimeRegex(values.getTimeRegex());
        if (isBlank(resolved.getTimeFormat())) resolved.setTimeFormat(values.getTimeFormat());
        if (isBlank(resolved.getTimeZone())) resolved.setTimeZone(values.getSourceTimeZone());
        if (isBlank(resolved.getDateRegex())) resolved.setDateRegex(values.getDateRegex());
        if (isBlank(resolved.getDateFormat())) resolved.setDateFormat(values.getDateFormat());
        if (isBlank(resolved.getLogo())) resolved.setLogo(values.getLogoUrl());
        if (isBlank(resolved.getCategory())) resolved.setCategory(values.getCategory());
        // Durations have no blank form; null alone means inherited.
        if (resolved.getDuration() == null) resolved.setDuration(values.getEventDuration());
        if (resolved.getEntryDuration() == null) resolved.setEntryDuration(values.getOtherEntryDuration());
        if (isBlank(resolved.getOutputTimeFormat())) resolved.setOutputTimeFormat(values.getOutputTimeFormat());
        if (isBlank(resolved.getOutputTimeZone())) resolved.setOutputTimeZone(values.getOutputTimeZone());
        if (isBlank(resolved.getChannelNameRegex())) resolved.setChannelNameRegex(values.getChannelNameRegex());
        // The copied field is blank here, so resolveTitleOutputFormat skips the AED's own value
        // and returns the default for the mode; the same holds for the next two lines.
        if (isBlank(resolved.getOutputTitleFormat())) resolved.setOutputTitleFormat(resolveTitleOutputFormat(channel, values, sportsBased));
        if (isBlank(resolved.getOutputDescriptionFormat())) resolved.setOutputDescriptionFormat(resolveDescriptionOutputFormat(channel, values, sportsBased));
        if (isBlank(resolved.getNextEventFormat())) resolved.setNextEventFormat(resolveNextEventTitleFormat(channel, values, sportsBased));
        // Chosen by mode alone. The per-event league rule in resolveNextEventDescriptionFormat
        // needs an event, which this method does not have.
        if (isBlank(resolved.getNextEventDescriptionFormat())) resolved.setNextEventDescriptionFormat(sportsBased
                ? values.getSportsBasedNextEventDescriptionFormat() : values.getRegexBasedNextEventDescriptionFormat());
        if (isBlank(resolved.getTeamDelimiter())) resolved.setTeamDelimiter(values.getTeamDelimiter());
        if (isBlank(resolved.getAfterEventFormat())) resolved.setAfterEventFormat(values.getAfterEventFormat());
        if (isBlank(resolved.getNoEventFormat())) resolved.setNoEventFormat(values.getNoEventFormat());
        // Any value of 0 or below counts as unset. For example, with built-ins, hoursAhead 0
        // becomes 720 and hoursAhead 12 stays 12.
        if (resolved.getHoursAhead() <= 0) resolved.setHoursAhead(values.getIncludeWithinHours());
        // An explicit flag keeps a stored 0 as its own value. For example, 0 without the flag
        // becomes 18, 0 with the flag stays 0, and 6 stays 6 either way.
        if (resolved.getHoursBack() <= 0 && !resolved.isHoursBackExplicit()) resolved.setHoursBack(values.getIncludeEndedHours());
        if (resolved.getAfterEvent() <= 0) resolved.setAfterEvent(values.getSigningOffLengthHours());
        if (resolved.getSigningOffCutoffHour() <= 0) resolved.setSigningOffCutoffHour(values.getSigningOffCutoffHour());
        // Reads the stored window, the same raw value that normalizeNewChannel clears and copyOf
        // carries over.
        if (resolved.getStoredBossEventWindowMinutes() <= 0) resolved.setBossEventWindowMinutes(values.getEventMatchWindowMinutes());
        return resolved;
    }

    public static void normalizeNewChannel(EpgAdvancedDummyChannel channel) {
        // Loads the defaults once per call, at the cost of one copy round trip.
        normalizeNewChannel(channel, loadDefaults());
    }

    /**
     * Clears every field whose value equals the current default, so the AED follows later changes
     * of that default. An hours-back value equal to the default becomes inherited; any other value
     * is marked explicit, so a stored 0 keeps meaning "no ended events".
     */
    public static void normalizeNewChannel(EpgAdvancedDummyChannel channel, Defaults defaults) {
        // Unlike resolve, this changes the given AED in place; normalizedCopy is the form that
        // does not.
        if (channel == null) {
            return;
        }
        Defaults values = defaults == null ? Defaults.builtIn() : defaults;
        // Each format field is compared against the default of the AED's own mode. A regex-based
        // AED holding the sports default therefore keeps it.
        boolean sportsBased = !channel.isRegexBased();
        // sameText never matches a blank value, so a blank field stays as it is and a null is not
        // turned into "".
        if (sameText(channel.getTitleRegex(), values.getTitleRegex())) channel.setTitleRegex("");
        if (sameText(channel.getTimeRegex(), values.getTimeRegex())) channel.setTimeRegex("");
        if (sameText(channel.getTimeFormat(), values.getTimeFormat())) channel.setTimeFormat("");
        if (sameText(channel.getTimeZone(), values.getSourceTimeZone())) channel.setTimeZone("");
        if (sameText(channel.getDateRegex(), values.getDateRegex())) channel.setDateRegex("");
        if (sameText(channel.getDateFormat(), values.getDateFormat())) channel.setDateFormat("");
        if (sameText(channel.getLogo(), values.getLogoUrl())) channel.setLogo("");
        if (sameText(channel.getCategory(), values.getCategory())) channel.setCategory("");
        // The durations are enum constants, so == compares them by identity. A null that meets a
        // null default is simply set to null again.
        if (channel.getDuration() == values.getEventDuration()) channel.setDuration(null);
        if (channel.getEntryDuration() == values.getOtherEntryDuration()) channel.setEntryDuration(null);
        if (sameText(channel.getOutputTimeFormat(), values.getOutputTimeFormat())) channel.setOutputTimeFormat("");
        if (sameText(channel.getOutputTimeZone(), values.getOutputTimeZone())) channel.setOutputTimeZone("");
        if (sameText(channel.getChannelNameRegex(), values.getChannelNameRegex())) channel.setChannelNameRegex("");
        if (sameText(channel.getOutputTitleFormat(), sportsBased
                ? values.getSportsBasedTitleOutputFormat() : values.getRegexBasedTitleOutputFormat())) {
            channel.setOutputTitleFormat("");
        }
        if (sameText(channel.getOutputDescriptionFormat(), sportsBased
                ? values.getSportsBasedDescriptionOutputFormat() : values.getRegexBasedDescriptionOutputFormat())) {
            channel.setOutputDescriptionFormat("");
        }
        if (sameText(channel.getNextEventFormat(), sportsBased
                ? values.getSportsBasedNextEventTitleFormat() : values.getRegexBasedNextEventTitleFormat())) {
            channel.setNextEventFormat("");
        }
        if (sameText(channel.getNextEventDescriptionFormat(), sportsBased
                ? values.getSportsBasedNextEventDescriptionFormat() : values.getRegexBasedNextEventDescriptionFormat())) {
            channel.setNextEventDescriptionFormat("");
        }
        if (sameText(channel.getTeamDelimiter(), values.getTeamDelimiter())) channel.setTeamDelimiter("");
        if (sameText(channel.getAfterEventFormat(), values.getAfterEventFormat())) channel.setAfterEventFormat("");
        if (sameText(channel.getNoEventFormat(), values.getNoEventFormat())) channel.setNoEventFormat("");
        // For example, with built-ins, hoursAhead 720 becomes 0 and 48 stays 48. A value already 0
        // stays 0 and resolves to the default later.
        if (channel.getHoursAhead() == values.getIncludeWithinHours()) channel.setHoursAhead(0);
        // With built-ins, 18 becomes 0 and inherited, while 6 stays 6 and is flagged explicit. A
        // stored 0 is also flagged explicit, so resolve keeps it instead of filling 18.
        if (channel.getHoursBack() == values.getIncludeEndedHours()) {
            channel.setHoursBack(0);
            channel.setHoursBackExplicit(false);
        } else {
            channel.setHoursBackExplicit(true);
        }
        // The remaining hour and minute fields have no explicit flag. For them 0 always means
        // inherited, and a value equal to the default collapses to 0.
        if (channel.getAfterEvent() == values.getSigningOffLengthHours()) channel.setAfterEvent(0);
        if (channel.getSigningOffCutoffHour() == values.getSigningOffCutoffHour()) channel.setSigningOffCutoffHour(0);
        if (channel.getStoredBossEventWindowMinutes() == values.getEventMatchWindowMinutes()) channel.setBossEventWindowMinutes(0);
    }

    /**
     * A normalized copy: fields equal to the defaults read as inherited. The AED is not changed.
     */
    public static EpgAdvancedDummyChannel normalizedCopy(EpgAdvancedDummyChannel channel, Defaults defaults) {
        // Null in gives null out, without loading anything.
        if (channel == null) {
            return null;
        }
        // Normalizing the copy leaves the caller's AED as it was.
        EpgAdvancedDummyChannel copy = copyOf(channel);
        normalizeNewChannel(copy, defaults);
        return copy;
    }

    /**
     * The AED's own format, else the sports or regex default.
     */
    public static String resolveTitleOutputFormat(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBased) {
        // The AED may be null, but the defaults argument must not be. Unlike resolve, these
        // helpers do not fall back to the built-ins.
        if (channel != null && !isBlank(channel.getOutputTitleFormat())) {
            return channel.getOutputTitleFormat();
        }
        // The mode comes from the caller, not from the AED, so the caller decides which family of
        // defaults applies.
        return sportsBased ? defaults.getSportsBasedTitleOutputFormat() : defaults.getRegexBasedTitleOutputFormat();
    }

    public static String resolveDescriptionOutputFormat(EpgAdvancedDummyChannel channel, Defaults defaults,
                                                        boolean sportsBased) {
        // Same rule as the title: the AED's own non-blank format wins, else the description
        // default for the given mode.
        if (channel != null && !isBlank(channel.getOutputDescriptionFormat())) {
            return channel.getOutputDescriptionFormat();
        }
        return sportsBased ? defaults.getSportsBasedDescriptionOutputFormat()
                : defaults.getRegexBasedDescriptionOutputFormat();
    }

    public static String resolveNextEventTitleFormat(EpgAdvancedDummyChannel channel, Defaults defaults,
                                                     boolean sportsBased) {
        // Same rule again, for the next-event title format.
        if (channel != null && !isBlank(channel.getNextEventFormat())) {
            return channel.getNextEventFormat();
        }
        return sportsBased ? defaults.getSportsBasedNextEventTitleFormat() : defaults.getRegexBasedNextEventTitleFormat();
    }

    /**
     * The sports default speaks of the league and teams, so it is used only for a team event whose
     * league is known. A listing event (tennis, fights, racing) or an event with no league takes the
     * regex default, which is built from the titles.
     */
    public static String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel channel, Defaults defaults,
                                                           boolean sportsBased, BossLeague league, BossEvent event) {
        if (channel != null && !isBlank(channel.getNextEventDescriptionFormat())) {
            return channel.getNextEventDescriptionFormat();
        }
        // && binds tighter than ||, so no event counts as a team event, and an event counts as one
        // only with a known league and no listing. For example, an event with a listing gives
        // false and takes the regex default, as does an event whose league is null.
        boolean teamEvent = event == null || league != null && event.listing() == null;
        return sportsBased && teamEvent ? defaults.getSportsBasedNextEventDescriptionFormat()
                : defaults.getRegexBasedNextEventDescriptionFormat();
    }

    /**
     * Copies every stored AED field into a new AED.
     */
    static EpgAdvancedDummyChannel copyOf(EpgAdvancedDummyChannel source) {
        // Each stored AED field is copied one by one. A field left out here is lost from every
        // copy made by resolve and normalizedCopy.
        EpgAdvancedDummyChannel copy = new EpgAdvancedDummyChannel();
        copy.setOriginalId(source.getOriginalId());
        copy.setSourceId(source.getSourceId());
        copy.setId(source.getOutputId());
        // A null names list becomes an empty list in the copy, and a non-null one is copied into a
        // new list.
        copy.setNames(source.getNames() == null ? new ArrayList<>() : new ArrayList<>(source.getNames()));
        copy.setLogo(source.getLogo());
        copy.setTitleRegex(source.getTitleRegex());
        copy.setTimeRegex(source.getTimeRegex());
        copy.setTimeFormat(source.getTimeFormat());
        copy.setTimeZone(source.getTimeZone());
        copy.setCategory(source.getCategory());
        copy.setDuration(source.getDuration());
        copy.setDateRegex(source.getDateRegex());
        copy.setDateFormat(source.getDateFormat());
        copy.setOutputTimeFormat(source.getOutputTimeFormat());
        copy.setOutputTimeZone(source.getOutputTimeZone());
        copy.setEntryDuration(source.getEntryDuration());
        copy.setChannelNameRegex(source.getChannelNameRegex());
        copy.setChannelNamePriority(source.getChannelNamePriority());
        copy.setOutputTitleFormat(source.getOutputTitleFormat());
        copy.setOutputDescriptionFormat(source.getOutputDescriptionFormat());
        copy.setNextEventFormat(source.getNextEventFormat());
        copy.setTeamDelimiter(source.getTeamDelimiter());
        copy.setNextEventDescriptionFormat(source.getNextEventDescriptionFormat());
        copy.setAfterEventFormat(source.getAfterEventFormat());
        // Sports and league ids are passed on as the getters return them, without the new list
        // that names gets above.
        copy.setSportsIds(source.getSportsIds());
        copy.setLeagueIds(source.getLeagueIds());
        copy.setNoEventFormat(source.getNoEventFormat());
        copy.setSimpleRegexDummy(source.isSimpleRegexDummy());
        copy.setUseAmericanLogo(source.isUseAmericanLogo());
        copy.setUseFuzzyMatching(source.isUseFuzzyMatching());
        copy.setMatchByDisplayName(source.isMatchByDisplayName());
        copy.setMatchByName(source.isMatchByName());
        copy.setMatchByAbbreviation(source.isMatchByAbbreviation());
        copy.setMatchByLocation(source.isMatchByLocation());
        copy.setLastAEDNumber(source.getLastAEDNumber());
        copy.setRegexFallback(source.isRegexFallback());
        copy.setSettingsUpdated(source.getSettingsUpdated());
        copy.setFallBackId(source.getFallBackId());
        copy.setHoursAhead(source.getHoursAhead());
        copy.setHoursBack(source.getHoursBack());
        // Copied along with hoursBack, because resolve and normalizeNewChannel both read the two
        // together.
        copy.setHoursBackExplicit(source.isHoursBackExplicit());
        copy.setAfterEvent(source.getAfterEvent());
        // Copies the stored window, so a 0 that means inherited stays 0 in the copy.
        copy.setBossEventWindowMinutes(source.getStoredBossEventWindowMinutes());
        copy.setNormalizeOutput(source.isNormalizeOutput());
        copy.setSigningOffCutoffHour(source.getSigningOffCutoffHour());
        return copy;
    }

    /**
     * Copies one property from one profile into another; resetFields calls it with the built-ins
     * as the source.
     */
    private static void copyField(Field field, Defaults from, Defaults to) {
        switch (field) {
            case TITLE_REGEX -> to.setTitleRegex(from.getTitleRegex());
            case TIME_REGEX -> to.setTimeRegex(from.getTimeRegex());
            case TIME_FORMAT -> to.setTimeFormat(from.getTimeFormat());
            case SOURCE_TIME_ZONE -> to.setSourceTimeZone(from.getSourceTimeZone());
            case DATE_REGEX -> to.setDateRegex(from.getDateRegex());
            case DATE_FORMAT -> to.setDateFormat(from.getDateFormat());
            case LOGO_URL -> to.setLogoUrl(from.getLogoUrl());
            case CATEGORY -> to.setCategory(from.getCategory());
            case EVENT_DURATION -> to.setEventDuration(from.getEventDuration());
            case OTHER_ENTRY_DURATION -> to.setOtherEntryDuration(from.getOtherEntryDuration());
            case OUTPUT_TIME_FORMAT -> to.setOutputTimeFormat(from.getOutputTimeFormat());
            case OUTPUT_TIME_ZONE -> to.setOutputTimeZone(from.getOutputTimeZone());
            case CHANNEL_NAME_REGEX -> to.setChannelNameRegex(from.getChannelNameRegex());
            case CHANNEL_NAME_PRIORITY -> to.setChannelNamePriority(from.getChannelNamePriority());
            case REGEX_TITLE_OUTPUT_FORMAT -> to.setRegexBasedTitleOutputFormat(from.getRegexBasedTitleOutputFormat());
            case REGEX_DESCRIPTION_OUTPUT_FORMAT -> to.setRegexBasedDescriptionOutputFormat(from.getRegexBasedDescriptionOutputFormat());
            case REGEX_NEXT_EVENT_TITLE_FORMAT -> to.setRegexBasedNextEventTitleFormat(from.getRegexBasedNextEventTitleFormat());
            case REGEX_NEXT_EVENT_DESCRIPTION_FORMAT -> to.setRegexBasedNextEventDescriptionFormat(from.getRegexBasedNextEventDescriptionFormat());
            case SPORTS_TITLE_OUTPUT_FORMAT -> to.setSportsBasedTitleOutputFormat(from.getSportsBasedTitleOutputFormat());
            case SPORTS_DESCRIPTION_OUTPUT_FORMAT -> to.setSportsBasedDescriptionOutputFormat(from.getSportsBasedDescriptionOutputFormat());
            case SPORTS_NEXT_EVENT_TITLE_FORMAT -> to.setSportsBasedNextEventTitleFormat(from.getSportsBasedNextEventTitleFormat());
            case SPORTS_NEXT_EVENT_DESCRIPTION_FORMAT -> to.setSportsBasedNextEventDescriptionFormat(from.getSportsBasedNextEventDescriptionFormat());
            case TEAM_DELIMITER -> to.setTeamDelimiter(from.getTeamDelimiter());
            case AFTER_EVENT_FORMAT -> to.setAfterEventFormat(from.getAfterEventFormat());
            case NO_EVENT_FORMAT -> to.setNoEventFormat(from.getNoEventFormat());
            case INCLUDE_WITHIN_HOURS -> to.setIncludeWithinHours(from.getIncludeWithinHours());
            case INCLUDE_ENDED_HOURS -> to.setIncludeEndedHours(from.getIncludeEndedHours());
            case SIGNING_OFF_LENGTH_HOURS -> to.setSigningOffLengthHours(from.getSigningOffLengthHours());
            case SIGNING_OFF_CUTOFF_HOUR -> to.setSigningOffCutoffHour(from.getSigningOffCutoffHour());
            case EVENT_MATCH_WINDOW_MINUTES -> to.setEventMatchWindowMinutes(from.getEventMatchWindowMinutes());
            case CLEAN_REGEX_OUTPUT -> to.setCleanRegexOutput(from.isCleanRegexOutput());
            case MATCH_BY_DISPLAY_NAME -> to.setMatchByDisplayName(from.isMatchByDisplayName());
            case MATCH_BY_NAME -> to.setMatchByName(from.isMatchByName());
            case MATCH_BY_LOCATION -> to.setMatchByLocation(from.isMatchByLocation());
            case MATCH_BY_ABBREVIATION -> to.setMatchByAbbreviation(from.isMatchByAbbreviation());
            case ALLOW_FUZZY_MATCH -> to.setAllowFuzzyMatch(from.isAllowFuzzyMatch());
            case SIMPLE_REGEX_DUMMY -> to.setSimpleRegexDummy(from.isSimpleRegexDummy());
            case USE_AMERICAN_LOGO -> to.setUseAmericanLogo(from.isUseAmericanLogo());
        }
    }

    /**
     * Returns null when no main folder is set, and callers then skip all file access. For example,
     * a main folder "boss" gives boss/aed-defaults.json.
     */
    private static Path getDefaultsFile() {
        String mainFolder = IPTVBoss.getMainFolder();
        return mainFolder == null || mainFolder.isBlank() ? null : Paths.get(mainFolder, DEFAULTS_FILE);
    }

    /**
     * Whitespace-only text counts as blank, matching how resolve treats inherited text fields.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * A blank value never matches, so normalizeNewChannel leaves a blank field alone even when the
     * default is blank too.
     */
    private static boolean sameText(String value, String defaultValue) {
        return !isBlank(value) && Objects.equals(value, defaultValue);
    }

    /**
     * Messages are dropped when no main logger exists yet. Both failures this class logs use INFO.
     */
    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
