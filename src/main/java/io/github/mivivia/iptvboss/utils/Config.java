/*
 * Keeps the program's settings as text in a concurrent map keyed by setting name, filled from a
 * fixed table of defaults at construction and refreshed from the database's setting rows by
 * loadSettings. Typed getters read through get, which falls back to the default text when a name
 * has no value, then parse that text as a boolean, int, double, enum, zone or JSON list, falling
 * back again when it cannot be parsed. Every setter goes through set, which updates the map and
 * the stored row together and skips the database write when the text is unchanged. loadSettings
 * also adds a row for each default the table lacks, which is what lets later updates find a row to
 * change.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderType;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's settings, one row per setting in the SETTINGS table of the database it was made
 * with (name, varvalue). loadSettings reads every row and adds the rows a setting still lacks with
 * its default. Each setter stores the new value in that table at once.
 */
public class Config {

    /**
     * Every setting with its default, in the text form the SETTINGS table stores.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so loadSettings adds missing rows in this
        // order. Each key is also the exact row name that set writes. A row stored under a name
        // not listed here is never read back into memory, so renaming a key leaves the old row
        // unused.
        DEFAULTS.put("autoLoadLogos", "false");
        DEFAULTS.put("autoShutdown", "false");
        DEFAULTS.put("backupDays", "5");
        DEFAULTS.put("blockDirectConnections", "false");
        DEFAULTS.put("bossAdminPasswordHash", "");
        DEFAULTS.put("bossAdminPasswordInitialized", "false");
        DEFAULTS.put("bossEditIdleMinutes", "5");
        DEFAULTS.put("bossPlayerM3uOutputEnabled", "false");
        DEFAULTS.put("cloudFolder", "/IPTVBoss/");
        DEFAULTS.put("cloudToken", "");
        DEFAULTS.put("disableDummyEpg", "false");
        DEFAULTS.put("driveEnabled", "false");
        DEFAULTS.put("dropboxAccessToken", "");
        DEFAULTS.put("dropboxAppKey", "");
        DEFAULTS.put("dropboxAppSecret", "");
        DEFAULTS.put("dropboxEnabled", "false");
        DEFAULTS.put("dummyEpgColor", "#9370DB");
        // NaN parses through Double.parseDouble to Double.NaN, so the four inventory window
        // getters return NaN until a real size or position is stored.
        DEFAULTS.put("dummyGuideInventoryHeight", "NaN");
        DEFAULTS.put("dummyGuideInventoryMaximized", "false");
        DEFAULTS.put("dummyGuideInventoryWidth", "NaN");
        DEFAULTS.put("dummyGuideInventoryX", "NaN");
        DEFAULTS.put("dummyGuideInventoryY", "NaN");
        DEFAULTS.put("dummyLength", "60");
        DEFAULTS.put("emailAddress", "");
        DEFAULTS.put("emailDisplayName", "IPTVBoss");
        DEFAULTS.put("emailHost", "");
        DEFAULTS.put("emailPassword", "");
        DEFAULTS.put("emailPort", "587");
        DEFAULTS.put("emailRecipient", "");
        DEFAULTS.put("embySupport", "false");
        DEFAULTS.put("enableUniversalEpg", "false");
        DEFAULTS.put("epgFileName", "IPTVBoss.xml");
        DEFAULTS.put("epgGZLink", "");
        DEFAULTS.put("epgLink", "");
        DEFAULTS.put("expiryNotificationsEnabled", "false");
        DEFAULTS.put("geminiApiBaseUrl", "https://generativelanguage.googleapis.com");
        DEFAULTS.put("geminiApiKey", "");
        DEFAULTS.put("geminiModel", "");
        DEFAULTS.put("highlightCustomEpg", "false");
        DEFAULTS.put("highlightMissingEpg", "true");
        DEFAULTS.put("highlightMissingLogo", "true");
        DEFAULTS.put("ignorePrefixesWhenSorting", "false");
        DEFAULTS.put("importDialogGroupsWidth", "260");
        DEFAULTS.put("importDialogSourceWidth", "240");
        DEFAULTS.put("includePortInUrl", "true");
        DEFAULTS.put("language", "english");
        DEFAULTS.put("layoutEditorBasicInfoSectionExpanded", "true");
        DEFAULTS.put("layoutEditorChannelOptionsExpanded", "true");
        DEFAULTS.put("layoutEditorChannelsWidth", "420");
        DEFAULTS.put("layoutEditorEpgMappingSectionExpanded", "true");
        DEFAULTS.put("layoutEditorFullPreviewOverlays", "true");
        DEFAULTS.put("layoutEditorGroupOptionsExpanded", "true");
        DEFAULTS.put("layoutEditorGroupsCollapsed", "false");
        DEFAULTS.put("layoutEditorGroupsWidth", "300");
        DEFAULTS.put("layoutEditorInlineFullPreview", "false");
        DEFAULTS.put("layoutEditorSettingsExpanded", "true");
        DEFAULTS.put("layoutManagerAttentionBrokenLinks", "true");
        DEFAULTS.put("layoutManagerAttentionDuplicateChannelNumbers", "true");
        DEFAULTS.put("layoutManagerAttentionEmptyGroups", "true");
        DEFAULTS.put("layoutManagerAttentionMissingLiveLogos", "true");
        DEFAULTS.put("layoutManagerAttentionMissingSeriesLogos", "false");
        DEFAULTS.put("layoutManagerAttentionMissingSourceChannels", "true");
        DEFAULTS.put("layoutManagerAttentionMissingVodLogos", "false");
        DEFAULTS.put("layoutManagerAttentionOutputFailures", "true");
        DEFAULTS.put("layoutManagerAttentionOutputNeverGenerated", "true");
        DEFAULTS.put("layoutManagerAttentionOutputRunning", "true");
        DEFAULTS.put("layoutManagerAttentionUnmappedLiveChannels", "true");
        DEFAULTS.put("legacySyncSchedulesMigrated", "false");
        DEFAULTS.put("liveTag", "ᴸᶦᵛᵉ");
        DEFAULTS.put("liveViewCustomGroups", "false");
        DEFAULTS.put("m3UFetchingEnabled", "true");
        DEFAULTS.put("maximized", "false");
        DEFAULTS.put("newTag", "ᴺᵉʷ");
        DEFAULTS.put("numbersFirstWhenSorting", "false");
        DEFAULTS.put("openRouterApiBaseUrl", "https://openrouter.ai/api");
        DEFAULTS.put("openRouterApiKey", "");
        DEFAULTS.put("openRouterModel", "");
        DEFAULTS.put("openToEditor", "false");
        DEFAULTS.put("outputDirectory", "");
        DEFAULTS.put("outputOriginalNames", "false");
        DEFAULTS.put("programsDatabaseLink", "");
        DEFAULTS.put("saveSizeOnExit", "true");
        DEFAULTS.put("sceneHeight", "800");
        DEFAULTS.put("sceneWidth", "1280");
        DEFAULTS.put("serverPort", "8080");
        DEFAULTS.put("serverUrl", "");
        DEFAULTS.put("serversSyncTimes", "");
        DEFAULTS.put("showCloudProviderLinks", "true");
        DEFAULTS.put("showLayoutEditorEpgProgrammeCards", "true");
        DEFAULTS.put("showTinyUrlLinks", "true");
        DEFAULTS.put("shutdownTime", "30");
        DEFAULTS.put("sourceManagerAccessExpanded", "true");
        DEFAULTS.put("sourceManagerInventoryExpanded", "true");
        DEFAULTS.put("sourceManagerOutputExpanded", "true");
        DEFAULTS.put("sourceManagerSyncExpanded", "true");
        DEFAULTS.put("streamPriorityEnabled", "false");
        DEFAULTS.put("theme", "LIGHT");
        DEFAULTS.put("timeOut", "30");
        DEFAULTS.put("tinyURLEPGGZLink", "");
        DEFAULTS.put("tinyURLEPGLink", "");
        DEFAULTS.put("tinyUrlAPIKey", "");
        DEFAULTS.put("tinyUrlApiBaseUrl", "https://api.tinyurl.com");
        DEFAULTS.put("token", "");
        DEFAULTS.put("updateInterval", "60");
        DEFAULTS.put("uploadRawEPG", "true");
        DEFAULTS.put("uploadZippedEPG", "false");
        DEFAULTS.put("use24HourTime", "false");
        DEFAULTS.put("useChannelNumbers", "false");
        DEFAULTS.put("useCuid", "false");
        DEFAULTS.put("useCustomOutputDirectory", "false");
        DEFAULTS.put("useEpgLogoAuto", "false");
        DEFAULTS.put("usePortraitIcons", "false");
        DEFAULTS.put("usePortraitLogos", "false");
        DEFAULTS.put("userAgent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36");
        DEFAULTS.put("validationToken", "");
        DEFAULTS.put("webServerEnabled", "false");
        DEFAULTS.put("xcCloudSyncEnabled", "false");
        DEFAULTS.put("xcEnabled", "false");
        DEFAULTS.put("dbBackupEnabled", "false");
        DEFAULTS.put("tinyUrlEnabled", "false");
        DEFAULTS.put("databaseSyncProvider", "");
        // Enum defaults are written with name(), the same form the enum getters pass to valueOf,
        // so an untouched default always parses back to that constant.
        DEFAULTS.put("layoutEditorLogoSize", LayoutEditorLogoSize.LARGE.name());
        DEFAULTS.put("layoutEditorFullPreviewSize", LayoutEditorPreviewSize.MEDIUM.name());
        DEFAULTS.put("layoutManagerSectionStateStored", "false");
        DEFAULTS.put("layoutManagerGeneralExpanded", "true");
        DEFAULTS.put("layoutManagerOutputExpanded", "true");
        DEFAULTS.put("layoutManagerAdvancedExpanded", "false");
        // The log level default is the INFO name, which is also the constant getLogLevel falls
        // back to for text it cannot read.
        DEFAULTS.put("logLevel", LogLevel.INFO.name());
        DEFAULTS.put("logTimeZone", "");
        // The output tags are kept as a JSON array. The default "[]" reads back in
        // getM3uOutputTags as an empty list.
        DEFAULTS.put("m3uOutputTags", "[]");
        DEFAULTS.put("regexAiProviderType", RegexAiProviderType.GEMINI.name());
        // Each highlight colour has a second key with the suffix Dark, and getThemedColor builds
        // that key from the base name. A new colour therefore needs both keys here, or its dark
        // value would read as empty text.
        DEFAULTS.put("newChannelColor", "#008000");
        DEFAULTS.put("newChannelColorDark", "#7CFC00");
        DEFAULTS.put("removedChannelColor", "#FF0000");
        DEFAULTS.put("removedChannelColorDark", "#FF6B6B");
        DEFAULTS.put("disabledChannelColor", "#808080");
        DEFAULTS.put("disabledChannelColorDark", "#A9A9A9");
        DEFAULTS.put("missingLogoColor", "#FF8C00");
        DEFAULTS.put("missingLogoColorDark", "#FFB347");
        DEFAULTS.put("missingEpgColor", "#B8860B");
        DEFAULTS.put("missingEpgColorDark", "#FFD700");
    }

    /**
     * One shared JSON mapper for the output tags. It is never reconfigured after creation, and
     * Jackson allows a configured ObjectMapper to be shared across threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The store behind the settings. Setters that change a value hand it to updateSettingsVariable
     * through set, and loadSettings reads and adds rows through it.
     */
    private final Database database;
    /**
     * Current text of each setting. ConcurrentHashMap rejects null values, which is why set turns
     * null into empty text and loadSettings puts the default in place of a null row.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public Config(Database database) {
        this.database = database;
        // Seeding from the defaults lets every getter answer before loadSettings has run, without
        // any database access.
        values.putAll(DEFAULTS);
    }

    /**
     * Reads all stored settings. A setting with no row gets one holding its default, so every
     * later setter finds its row to update. A read failure is thrown and leaves the values as
     * they were.
     */
    public void loadSettings() throws SQLException {
        HashMap<String, String> stored;
        try {
            // readStrict reports failures wrapped in StrictReadException. An SQLException cause is
            // rethrown unchanged so callers see the driver's own error, and any other cause is
            // wrapped in a new SQLException.
            stored = database.readStrict(database::getVariables);
        } catch (Database.StrictReadException e) {
            if (e.getCause() instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw new SQLException(e.getCause());
        }
        // The results are collected in a separate map and copied into values only at the end. If
        // anything in the loop throws, values keep the text they had before the call.
        Map<String, String> loaded = new HashMap<>(DEFAULTS);
        // Only names listed in DEFAULTS are looked up. Stored rows under any other name are left
        // out of memory.
        for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
            if (stored.containsKey(entry.getKey())) {
                String value = stored.get(entry.getKey());
                // A stored row whose value is null keeps the default in memory, and the row itself
                // is not rewritten.
                loaded.put(entry.getKey(), value == null ? entry.getValue() : value);
            } else {
                // For example, a database with no backupDays row gets a new row holding 5. The
                // in-memory value is already 5 because loaded started as a copy of DEFAULTS.
                database.addNewSettingsVariable(entry.getKey(), entry.getValue());
            }
        }
        // putAll on a ConcurrentHashMap copies entries one at a time. A getter running on another
        // thread during the copy may see some old and some new values.
        values.putAll(loaded);
    }

    private String get(String name) {
        String value = values.get(name);
        // When a name is absent from both maps, the result is empty text, so getters built on get
        // never return null.
        return value == null ? DEFAULTS.getOrDefault(name, "") : value;
    }

    /**
     * Stores the value in memory and in the SETTINGS table. An unchanged value is not written.
     */
    private void set(String name, String value) {
        // A null argument is stored as empty text. Later reads then return "" rather than the
        // default, because the name now has a value.
        String newValue = value == null ? "" : value;
        // put returns the text held before this call, so the comparison is against the old value
        // even though the map is already updated. For example, setBackupDays(5) on a stored "5"
        // writes nothing, while 6 updates the row. A name that had no previous value always gets
        // written.
        String previous = values.put(name, newValue);
        if (!newValue.equals(previous)) {
            database.updateSettingsVariable(name, newValue);
        }
    }

    private boolean getBoolean(String name) {
        // parseBoolean is true only for "true" in any letter case. Any other text, including a
        // blank row, reads as false rather than as the default.
        return Boolean.parseBoolean(get(name).trim());
    }

    /**
     * Text that is no number gives the setting's default.
     */
    private int getInt(String name) {
        try {
            // trim lets " 42 " read as 42.
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException e) {
            // Text such as "12a" or "" falls back to parsing the default; for example, a
            // serverPort of "" gives 8080. Only names whose default is integer text can be read
            // this way.
            return Integer.parseInt(DEFAULTS.get(name));
        }
    }

    private double getDouble(String name) {
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity", so the NaN defaults come back
            // as NaN without taking the fallback. For example, a sceneWidth of "wide" gives
            // 1280.0.
            return Double.parseDouble(get(name).trim());
        } catch (NumberFormatException e) {
            return Double.parseDouble(DEFAULTS.get(name));
        }
    }

    /**
     * Database backup is a Pro feature: it counts as enabled for a member without a licence only
     * when ignoreProStatus is true.
     */
    public boolean isDbBackupEnabled(boolean ignoreProStatus) {
        // The stored flag is checked first, so a backup that is switched off stays off whatever
        // the licence state.
        if (!getBoolean("dbBackupEnabled")) {
            return false;
        }
        // When ignoreProStatus is false, a missing authorization object counts as not a Pro
        // member, so the result is false.
        return ignoreProStatus || (IPTVBoss.getBossAuthorization() != null
                && IPTVBoss.getBossAuthorization().isProMember());
    }

    /**
     * Only the user's flag is stored. The licence check is repeated on every read in
     * isDbBackupEnabled.
     */
    public void setDbBackupEnabled(boolean dbBackupEnabled) {
        set("dbBackupEnabled", String.valueOf(dbBackupEnabled));
    }

    public boolean getTinyUrlEnabled() {
        // A plain stored flag, with no licence check.
        return getBoolean("tinyUrlEnabled");
    }

    public void setTinyUrlEnabled(boolean tinyUrlEnabled) {
        set("tinyUrlEnabled", String.valueOf(tinyUrlEnabled));
    }

    /**
     * Settings saved before the provider was stored name it through the Dropbox and Drive flags.
     */
    public DatabaseSyncProvider getDatabaseSyncProvider() {
        String stored = get("databaseSyncProvider");
        // A blank stored value means no provider name was saved, and the answer comes from the
        // flags below.
        if (!stored.isBlank()) {
            try {
                // trim lets a value saved with spaces still match. Text that is no constant name
                // is ignored, and the flags decide instead.
                return DatabaseSyncProvider.valueOf(stored.trim());
            } catch (IllegalArgumentException ignored) {
                // Falls back to the flags below.
            }
        }
        // Example: with an empty stored value and the dropboxEnabled flag true, the result is
        // DROPBOX. If both flags are true, DROPBOX wins because it is checked first.
        if (isDropboxEnabled()) {
            return DatabaseSyncProvider.DROPBOX;
        }
        if (isDriveEnabled()) {
            return DatabaseSyncProvider.GOOGLE_DRIVE;
        }
        // NONE is returned only when there is no valid stored name and both flags are false.
        return DatabaseSyncProvider.NONE;
    }

    /**
     * Null is stored as empty text, which getDatabaseSyncProvider treats as no stored name. A
     * later read can therefore still return DROPBOX or GOOGLE_DRIVE from the flags rather than
     * NONE.
     */
    public void setDatabaseSyncProvider(DatabaseSyncProvider databaseSyncProvider) {
        set("databaseSyncProvider", databaseSyncProvider == null ? "" : databaseSyncProvider.name());
    }

    public boolean isXcDatabaseSyncProvider() {
        // The flags alone only ever give DROPBOX or GOOGLE_DRIVE, so this is true only when
        // XC_SERVER is stored by name.
        return getDatabaseSyncProvider() == DatabaseSyncProvider.XC_SERVER;
    }

    public LayoutEditorLogoSize getLayoutEditorLogoSize() {
        try {
            // Text that is no constant name, including a blank row, gives LARGE, the same as the
            // default.
            return LayoutEditorLogoSize.valueOf(get("layoutEditorLogoSize").trim());
        } catch (IllegalArgumentException e) {
            return LayoutEditorLogoSize.LARGE;
        }
    }

    /**
     * Null is stored as LARGE rather than as empty text, so the stored row always holds a valid
     * constant name.
     */
    public void setLayoutEditorLogoSize(LayoutEditorLogoSize layoutEditorLogoSize) {
        set("layoutEditorLogoSize", (layoutEditorLogoSize == null ? LayoutEditorLogoSize.LARGE : layoutEditorLogoSize).name());
    }

    public LayoutEditorPreviewSize getLayoutEditorFullPreviewSize() {
        try {
            // Unreadable text gives MEDIUM, the same as the default.
            return LayoutEditorPreviewSize.valueOf(get("layoutEditorFullPreviewSize").trim());
        } catch (IllegalArgumentException e) {
            return LayoutEditorPreviewSize.MEDIUM;
        }
    }

    /**
     * Null is stored as MEDIUM, matching the fallback in the getter.
     */
    public void setLayoutEditorFullPreviewSize(LayoutEditorPreviewSize layoutEditorFullPreviewSize) {
        set("layoutEditorFullPreviewSize", (layoutEditorFullPreviewSize == null ? LayoutEditorPreviewSize.MEDIUM : layoutEditorFullPreviewSize).name());
    }

    /**
     * True once any Layout Manager section was opened or closed, so the stored states replace the
     * window-size based defaults.
     */
    public boolean isLayoutManagerSectionStateStored() {
        return getBoolean("layoutManagerSectionStateStored");
    }

    public boolean isLayoutManagerGeneralExpanded() {
        // Returns the stored or default flag whether or not isLayoutManagerSectionStateStored is
        // true.
        return getBoolean("layoutManagerGeneralExpanded");
    }

    public void setLayoutManagerGeneralExpanded(Boolean expanded) {
        // All three section setters go through setLayoutManagerSection, so each one also marks the
        // section state as stored.
        setLayoutManagerSection("layoutManagerGeneralExpanded", expanded);
    }

    public boolean isLayoutManagerOutputExpanded() {
        return getBoolean("layoutManagerOutputExpanded");
    }

    public void setLayoutManagerOutputExpanded(Boolean expanded) {
        setLayoutManagerSection("layoutManagerOutputExpanded", expanded);
    }

    public boolean isLayoutManagerAdvancedExpanded() {
        return getBoolean("layoutManagerAdvancedExpanded");
    }

    public void setLayoutManagerAdvancedExpanded(Boolean expanded) {
        setLayoutManagerSection("layoutManagerAdvancedExpanded", expanded);
    }

    /**
     * Only Boolean.TRUE stores true, so a null argument counts as collapsed. The marker write is
     * skipped by set on every call after the first, because its text is already "true".
     */
    private void setLayoutManagerSection(String name, Boolean expanded) {
        set(name, String.valueOf(Boolean.TRUE.equals(expanded)));
        set("layoutManagerSectionStateStored", "true");
    }

    public LogLevel getLogLevel() {
        try {
            // A blank or unknown level name gives INFO.
            return LogLevel.valueOf(get("logLevel").trim());
        } catch (IllegalArgumentException e) {
            return LogLevel.INFO;
        }
    }

    /**
     * The text is stored as given, without a check. A name that is no LogLevel constant is kept in
     * the table but reads back as INFO.
     */
    public void setLogLevel(String logLevel) {
        set("logLevel", logLevel);
    }

    /**
     * The zone log times are written in. An empty or unknown zone id means the system zone.
     */
    public ZoneId getLogTimeZone() {
        // trim lets an id saved with spaces still parse. An empty result skips parsing and goes
        // straight to the system zone.
        String zone = get("logTimeZone").trim();
        if (!zone.isEmpty()) {
            try {
                // Ids such as "UTC" or offsets such as "+02:00" parse. An id with no known region
                // throws DateTimeException and falls through to the system zone.
                return ZoneId.of(zone);
            } catch (DateTimeException ignored) {
                // Falls back to the system zone.
            }
        }
        return ZoneId.systemDefault();
    }

    /**
     * Null or empty text is read back by getLogTimeZone as the system default zone.
     */
    public void setLogTimeZoneId(String logTimeZoneId) {
        set("logTimeZone", logTimeZoneId);
    }

    /**
     * The global M3U output tags, stored as a JSON array. Unreadable text gives no tags.
     */
    public ArrayList<M3uOutputTag> getM3uOutputTags() {
        String json = get("m3uOutputTags");
        // Blank text, which is what a stored null becomes, gives an empty list without any
        // parsing.
        if (json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            // The list is parsed again on every call and returned fresh, so changing it has no
            // effect on the setting until setM3uOutputTags stores it.
            return mapper.readValue(json,
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, M3uOutputTag.class));
        } catch (JsonProcessingException e) {
            // The main logger may be null, and the parse error is then dropped without a log
            // entry. Either way the caller gets an empty list.
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return new ArrayList<>();
        }
    }

    /**
     * Null is stored as "[]". If serialising throws, set is never reached, so both the memory
     * value and the table keep their previous text.
     */
    public void setM3uOutputTags(ArrayList<M3uOutputTag> m3uOutputTags) {
        try {
            set("m3uOutputTags", mapper.writeValueAsString(m3uOutputTags == null ? new ArrayList<>() : m3uOutputTags));
        } catch (JsonProcessingException e) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
    }

    public RegexAiProviderType getRegexAiProviderType() {
        try {
            // Unreadable text gives GEMINI, the same as the default.
            return RegexAiProviderType.valueOf(get("regexAiProviderType").trim());
        } catch (IllegalArgumentException e) {
            return RegexAiProviderType.GEMINI;
        }
    }

    /**
     * Null is stored as GEMINI, so the row always holds a valid constant name.
     */
    public void setRegexAiProviderType(RegexAiProviderType regexAiProviderType) {
        set("regexAiProviderType", (regexAiProviderType == null ? RegexAiProviderType.GEMINI : regexAiProviderType).name());
    }

    /**
     * Each highlight colour has a light-theme and a dark-theme value.
     */
    private String getThemedColor(String name, Theme theme) {
        // Example: a null or LIGHT theme reads newChannelColor, and any other theme reads
        // newChannelColorDark.
        return theme == null || theme == Theme.LIGHT ? get(name) : get(name + "Dark");
    }

    public String getNewChannelColor(Theme theme) {
        return getThemedColor("newChannelColor", theme);
    }

    /**
     * Sets only the light-theme value. The dark value is stored under its own key through the
     * matching Dark setter.
     */
    public void setNewChannelColor(String color) {
        set("newChannelColor", color);
    }

    public void setNewChannelColorDark(String color) {
        set("newChannelColorDark", color);
    }

    /**
     * Returns the light or dark removed-channel colour according to the theme, following the rule
     * in getThemedColor.
     */
    public String getRemovedChannelColor(Theme theme) {
        return getThemedColor("removedChannelColor", theme);
    }

    public void setRemovedChannelColor(String color) {
        set("removedChannelColor", color);
    }

    public void setRemovedChannelColorDark(String color) {
        set("removedChannelColorDark", color);
    }

    /**
     * The colour text is returned exactly as stored, without checking it. Only the defaults are
     * known to be hex colours.
     */
    public String getDisabledChannelColor(Theme theme) {
        return getThemedColor("disabledChannelColor", theme);
    }

    public void setDisabledChannelColor(String color) {
        set("disabledChannelColor", color);
    }

    public void setDisabledChannelColorDark(String color) {
        set("disabledChannelColorDark", color);
    }

    /**
     * With the defaults, a light theme gets "#FF8C00" and a dark one gets "#FFB347".
     */
    public String getMissingLogoColor(Theme theme) {
        return getThemedColor("missingLogoColor", theme);
    }

    public void setMissingLogoColor(String color) {
        set("missingLogoColor", color);
    }

    public void setMissingLogoColorDark(String color) {
        set("missingLogoColorDark", color);
    }

    /**
     * Same theme rule as the other highlight colours; the Dark key is used for every theme except
     * LIGHT and null.
     */
    public String getMissingEpgColor(Theme theme) {
        return getThemedColor("missingEpgColor", theme);
    }

    public void setMissingEpgColor(String color) {
        set("missingEpgColor", color);
    }

    public void setMissingEpgColorDark(String color) {
        set("missingEpgColorDark", color);
    }

    /**
     * Forgets the published links of the universal EPG, which belong to the cloud provider that
     * made them.
     */
    public void clearCloudLinks() {
        // The five links are cleared one row at a time. Each link that is already empty causes no
        // write, because set skips unchanged text.
        setEpgLink("");
        setTinyURLEPGLink("");
        setEpgGZLink("");
        setTinyURLEPGGZLink("");
        setProgramsDatabaseLink("");
    }

    public boolean isAutoLoadLogos() {
        return getBoolean("autoLoadLogos");
    }

    public void setAutoLoadLogos(boolean autoLoadLogos) {
        set("autoLoadLogos", String.valueOf(autoLoadLogos));
    }

    public boolean isAutoShutdown() {
        return getBoolean("autoShutdown");
    }

    public void setAutoShutdown(boolean autoShutdown) {
        set("autoShutdown", String.valueOf(autoShutdown));
    }

    public int getBackupDays() {
        // Non-numeric text gives the default of 5.
        return getInt("backupDays");
    }

    public void setBackupDays(int backupDays) {
        set("backupDays", String.valueOf(backupDays));
    }

    public boolean isBlockDirectConnections() {
        return getBoolean("blockDirectConnections");
    }

    public void setBlockDirectConnections(boolean blockDirectConnections) {
        set("blockDirectConnections", String.valueOf(blockDirectConnections));
    }

    public String getBossAdminPasswordHash() {
        // Returned exactly as stored, with no trimming. The default is empty text.
        return get("bossAdminPasswordHash");
    }

    public void setBossAdminPasswordHash(String bossAdminPasswordHash) {
        set("bossAdminPasswordHash", bossAdminPasswordHash);
    }

    public void setBossAdminPasswordInitialized(boolean bossAdminPasswordInitialized) {
        set("bossAdminPasswordInitialized", String.valueOf(bossAdminPasswordInitialized));
    }

    /**
     * Minutes of inactivity after which the Server Console gives up the editor lease.
     */
    public int getBossEditIdleMinutes() {
        // getInt trims the text, so a stored "10 " reads as 10. Text that is not a number gives 5.
        return getInt("bossEditIdleMinutes");
    }

    public void setBossEditIdleMinutes(int bossEditIdleMinutes) {
        set("bossEditIdleMinutes", String.valueOf(bossEditIdleMinutes));
    }

    public boolean isBossPlayerM3uOutputEnabled() {
        return getBoolean("bossPlayerM3uOutputEnabled");
    }

    public void setBossPlayerM3uOutputEnabled(boolean bossPlayerM3uOutputEnabled) {
        set("bossPlayerM3uOutputEnabled", String.valueOf(bossPlayerM3uOutputEnabled));
    }

    public String getCloudFolder() {
        return get("cloudFolder");
    }

    public void setCloudFolder(String cloudFolder) {
        set("cloudFolder", cloudFolder);
    }

    public String getCloudToken() {
        return get("cloudToken");
    }

    public void setCloudToken(String cloudToken) {
        set("cloudToken", cloudToken);
    }

    public boolean isDisableDummyEpg() {
        return getBoolean("disableDummyEpg");
    }

    public void setDisableDummyEpg(boolean disableDummyEpg) {
        set("disableDummyEpg", String.valueOf(disableDummyEpg));
    }

    public boolean isDriveEnabled() {
        return getBoolean("driveEnabled");
    }

    /**
     * Besides its own meaning, this flag is consulted by getDatabaseSyncProvider whenever no valid
     * provider name is stored.
     */
    public void setDriveEnabled(boolean driveEnabled) {
        set("driveEnabled", String.valueOf(driveEnabled));
    }

    public void setDropboxAccessToken(String dropboxAccessToken) {
        set("dropboxAccessToken", dropboxAccessToken);
    }

    public String getDropboxAppKey() {
        return get("dropboxAppKey");
    }

    public void setDropboxAppKey(String dropboxAppKey) {
        set("dropboxAppKey", dropboxAppKey);
    }

    public String getDropboxAppSecret() {
        return get("dropboxAppSecret");
    }

    public void setDropboxAppSecret(String dropboxAppSecret) {
        set("dropboxAppSecret", dropboxAppSecret);
    }

    public boolean isDropboxEnabled() {
        return getBoolean("dropboxEnabled");
    }

    /**
     * This flag is consulted by getDatabaseSyncProvider before the Drive flag when no provider
     * name is stored.
     */
    public void setDropboxEnabled(boolean dropboxEnabled) {
        set("dropboxEnabled", String.valueOf(dropboxEnabled));
    }

    public String getDummyEpgColor() {
        return get("dummyEpgColor");
    }

    public void setDummyEpgColor(String dummyEpgColor) {
        set("dummyEpgColor", dummyEpgColor);
    }

    public double getDummyGuideInventoryHeight() {
        // Reads NaN from the default until a height is stored.
        return getDouble("dummyGuideInventoryHeight");
    }

    /**
     * String.valueOf of a double always contains a decimal point; for example, 600 is stored as
     * "600.0", which getDouble reads back exactly.
     */
    public void setDummyGuideInventoryHeight(double dummyGuideInventoryHeight) {
        set("dummyGuideInventoryHeight", String.valueOf(dummyGuideInventoryHeight));
    }

    public boolean isDummyGuideInventoryMaximized() {
        return getBoolean("dummyGuideInventoryMaximized");
    }

    public void setDummyGuideInventoryMaximized(boolean dummyGuideInventoryMaximized) {
        set("dummyGuideInventoryMaximized", String.valueOf(dummyGuideInventoryMaximized));
    }

    public double getDummyGuideInventoryWidth() {
        return getDouble("dummyGuideInventoryWidth");
    }

    public void setDummyGuideInventoryWidth(double dummyGuideInventoryWidth) {
        set("dummyGuideInventoryWidth", String.valueOf(dummyGuideInventoryWidth));
    }

    public double getDummyGuideInventoryX() {
        return getDouble("dummyGuideInventoryX");
    }

    public void setDummyGuideInventoryX(double dummyGuideInventoryX) {
        set("dummyGuideInventoryX", String.valueOf(dummyGuideInventoryX));
    }

    public double getDummyGuideInventoryY() {
        return getDouble("dummyGuideInventoryY");
    }

    public void setDummyGuideInventoryY(double dummyGuideInventoryY) {
        set("dummyGuideInventoryY", String.valueOf(dummyGuideInventoryY));
    }

    /**
     * Stored as decimal text; for example, 60 becomes "60", matching the form of the default.
     */
    public void setDummyLength(int dummyLength) {
        set("dummyLength", String.valueOf(dummyLength));
    }

    public String getEmailAddress() {
        return get("emailAddress");
    }

    public void setEmailAddress(String emailAddress) {
        set("emailAddress", emailAddress);
    }

    public String getEmailDisplayName() {
        return get("emailDisplayName");
    }

    public void setEmailDisplayName(String emailDisplayName) {
        set("emailDisplayName", emailDisplayName);
    }

    public String getEmailHost() {
        return get("emailHost");
    }

    public void setEmailHost(String emailHost) {
        set("emailHost", emailHost);
    }

    public String getEmailPassword() {
        return get("emailPassword");
    }

    public void setEmailPassword(String emailPassword) {
        set("emailPassword", emailPassword);
    }

    public int getEmailPort() {
        // Non-numeric text gives the default port of 587.
        return getInt("emailPort");
    }

    public void setEmailPort(int emailPort) {
        set("emailPort", String.valueOf(emailPort));
    }

    public String getEmailRecipient() {
        return get("emailRecipient");
    }

    public void setEmailRecipient(String emailRecipient) {
        set("emailRecipient", emailRecipient);
    }

    public boolean isEmbySupport() {
        return getBoolean("embySupport");
    }

    public void setEmbySupport(boolean embySupport) {
        set("embySupport", String.valueOf(embySupport));
    }

    public boolean isEnableUniversalEpg() {
        return getBoolean("enableUniversalEpg");
    }

    public void setEnableUniversalEpg(boolean enableUniversalEpg) {
        set("enableUniversalEpg", String.valueOf(enableUniversalEpg));
    }

    public String getEpgFileName() {
        return get("epgFileName");
    }

    public void setEpgFileName(String epgFileName) {
        set("epgFileName", epgFileName);
    }

    public String getEpgGZLink() {
        return get("epgGZLink");
    }

    public void setEpgGZLink(String epgGZLink) {
        set("epgGZLink", epgGZLink);
    }

    public String getEpgLink() {
        return get("epgLink");
    }

    public void setEpgLink(String epgLink) {
        set("epgLink", epgLink);
    }

    public boolean isExpiryNotificationsEnabled() {
        return getBoolean("expiryNotificationsEnabled");
    }

    public void setExpiryNotificationsEnabled(boolean expiryNotificationsEnabled) {
        set("expiryNotificationsEnabled", String.valueOf(expiryNotificationsEnabled));
    }

    public String getGeminiApiBaseUrl() {
        return get("geminiApiBaseUrl");
    }

    public String getGeminiApiKey() {
        return get("geminiApiKey");
    }

    public void setGeminiApiKey(String geminiApiKey) {
        set("geminiApiKey", geminiApiKey);
    }

    public String getGeminiModel() {
        return get("geminiModel");
    }

    public void setGeminiModel(String geminiModel) {
        set("geminiModel", geminiModel);
    }

    public void setHighlightCustomEpg(boolean highlightCustomEpg) {
        set("highlightCustomEpg", String.valueOf(highlightCustomEpg));
    }

    public boolean isHighlightMissingEpg() {
        return getBoolean("highlightMissingEpg");
    }

    public void setHighlightMissingEpg(boolean highlightMissingEpg) {
        set("highlightMissingEpg", String.valueOf(highlightMissingEpg));
    }

    public boolean isHighlightMissingLogo() {
        return getBoolean("highlightMissingLogo");
    }

    public void setHighlightMissingLogo(boolean highlightMissingLogo) {
        set("highlightMissingLogo", String.valueOf(highlightMissingLogo));
    }

    public boolean isIgnorePrefixesWhenSorting() {
        return getBoolean("ignorePrefixesWhenSorting");
    }

    public void setIgnorePrefixesWhenSorting(boolean ignorePrefixesWhenSorting) {
        set("ignorePrefixesWhenSorting", String.valueOf(ignorePrefixesWhenSorting));
    }

    public double getImportDialogGroupsWidth() {
        // Non-numeric text gives 260.0.
        return getDouble("importDialogGroupsWidth");
    }

    /**
     * The default is the text "260", but set writes "260.0". Because set compares text, saving an
     * unchanged width of 260 still writes the row the first time, and both forms parse to the same
     * double.
     */
    public void setImportDialogGroupsWidth(double importDialogGroupsWidth) {
        set("importDialogGroupsWidth", String.valueOf(importDialogGroupsWidth));
    }

    public double getImportDialogSourceWidth() {
        return getDouble("importDialogSourceWidth");
    }

    public void setImportDialogSourceWidth(double importDialogSourceWidth) {
        set("importDialogSourceWidth", String.valueOf(importDialogSourceWidth));
    }

    public boolean isIncludePortInUrl() {
        return getBoolean("includePortInUrl");
    }

    public void setIncludePortInUrl(boolean includePortInUrl) {
        set("includePortInUrl", String.valueOf(includePortInUrl));
    }

    public String getLanguage() {
        return get("language");
    }

    public void setLanguage(String language) {
        set("language", language);
    }

    public boolean isLayoutEditorBasicInfoSectionExpanded() {
        return getBoolean("layoutEditorBasicInfoSectionExpanded");
    }

    /**
     * This setter takes a Boolean object. A null argument is stored as the text "null", which
     * getBoolean later reads as false.
     */
    public void setLayoutEditorBasicInfoSectionExpanded(Boolean layoutEditorBasicInfoSectionExpanded) {
        set("layoutEditorBasicInfoSectionExpanded", String.valueOf(layoutEditorBasicInfoSectionExpanded));
    }

    public boolean isLayoutEditorChannelOptionsExpanded() {
        return getBoolean("layoutEditorChannelOptionsExpanded");
    }

    public void setLayoutEditorChannelOptionsExpanded(Boolean layoutEditorChannelOptionsExpanded) {
        set("layoutEditorChannelOptionsExpanded", String.valueOf(layoutEditorChannelOptionsExpanded));
    }

    public double getLayoutEditorChannelsWidth() {
        // Non-numeric text gives 420.0. Saving the same width stores it with a decimal point, as
        // the other double setters do.
        return getDouble("layoutEditorChannelsWidth");
    }

    public void setLayoutEditorChannelsWidth(double layoutEditorChannelsWidth) {
        set("layoutEditorChannelsWidth", String.valueOf(layoutEditorChannelsWidth));
    }

    public boolean isLayoutEditorEpgMappingSectionExpanded() {
        return getBoolean("layoutEditorEpgMappingSectionExpanded");
    }

    public void setLayoutEditorEpgMappingSectionExpanded(Boolean layoutEditorEpgMappingSectionExpanded) {
        set("layoutEditorEpgMappingSectionExpanded", String.valueOf(layoutEditorEpgMappingSectionExpanded));
    }

    public boolean isLayoutEditorFullPreviewOverlays() {
        return getBoolean("layoutEditorFullPreviewOverlays");
    }

    public void setLayoutEditorFullPreviewOverlays(boolean layoutEditorFullPreviewOverlays) {
        set("layoutEditorFullPreviewOverlays", String.valueOf(layoutEditorFullPreviewOverlays));
    }

    public boolean isLayoutEditorGroupOptionsExpanded() {
        return getBoolean("layoutEditorGroupOptionsExpanded");
    }

    public void setLayoutEditorGroupOptionsExpanded(Boolean layoutEditorGroupOptionsExpanded) {
        set("layoutEditorGroupOptionsExpanded", String.valueOf(layoutEditorGroupOptionsExpanded));
    }

    public boolean isLayoutEditorGroupsCollapsed() {
        return getBoolean("layoutEditorGroupsCollapsed");
    }

    public void setLayoutEditorGroupsCollapsed(boolean layoutEditorGroupsCollapsed) {
        set("layoutEditorGroupsCollapsed", String.valueOf(layoutEditorGroupsCollapsed));
    }

    public double getLayoutEditorGroupsWidth() {
        return getDouble("layoutEditorGroupsWidth");
    }

    public void setLayoutEditorGroupsWidth(double layoutEditorGroupsWidth) {
        set("layoutEditorGroupsWidth", String.valueOf(layoutEditorGroupsWidth));
    }

    public boolean isLayoutEditorInlineFullPreview() {
        return getBoolean("layoutEditorInlineFullPreview");
    }

    public void setLayoutEditorInlineFullPreview(boolean layoutEditorInlineFullPreview) {
        set("layoutEditorInlineFullPreview", String.valueOf(layoutEditorInlineFullPreview));
    }

    public boolean isLayoutEditorSettingsExpanded() {
        return getBoolean("layoutEditorSettingsExpanded");
    }

    public void setLayoutEditorSettingsExpanded(Boolean layoutEditorSettingsExpanded) {
        set("layoutEditorSettingsExpanded", String.valueOf(layoutEditorSettingsExpanded));
    }

    public boolean isLayoutManagerAttentionBrokenLinks() {
        return getBoolean("layoutManagerAttentionBrokenLinks");
    }

    public void setLayoutManagerAttentionBrokenLinks(boolean layoutManagerAttentionBrokenLinks) {
        set("layoutManagerAttentionBrokenLinks", String.valueOf(layoutManagerAttentionBrokenLinks));
    }

    public boolean isLayoutManagerAttentionDuplicateChannelNumbers() {
        return getBoolean("layoutManagerAttentionDuplicateChannelNumbers");
    }

    public void setLayoutManagerAttentionDuplicateChannelNumbers(boolean layoutManagerAttentionDuplicateChannelNumbers) {
        set("layoutManagerAttentionDuplicateChannelNumbers", String.valueOf(layoutManagerAttentionDuplicateChannelNumbers));
    }

    public boolean isLayoutManagerAttentionEmptyGroups() {
        return getBoolean("layoutManagerAttentionEmptyGroups");
    }

    public void setLayoutManagerAttentionEmptyGroups(boolean layoutManagerAttentionEmptyGroups) {
        set("layoutManagerAttentionEmptyGroups", String.valueOf(layoutManagerAttentionEmptyGroups));
    }

    public boolean isLayoutManagerAttentionMissingLiveLogos() {
        return getBoolean("layoutManagerAttentionMissingLiveLogos");
    }

    public void setLayoutManagerAttentionMissingLiveLogos(boolean layoutManagerAttentionMissingLiveLogos) {
        set("layoutManagerAttentionMissingLiveLogos", String.valueOf(layoutManagerAttentionMissingLiveLogos));
    }

    public boolean isLayoutManagerAttentionMissingSeriesLogos() {
        return getBoolean("layoutManagerAttentionMissingSeriesLogos");
    }

    public void setLayoutManagerAttentionMissingSeriesLogos(boolean layoutManagerAttentionMissingSeriesLogos) {
        set("layoutManagerAttentionMissingSeriesLogos", String.valueOf(layoutManagerAttentionMissingSeriesLogos));
    }

    public boolean isLayoutManagerAttentionMissingSourceChannels() {
        return getBoolean("layoutManagerAttentionMissingSourceChannels");
    }

    public void setLayoutManagerAttentionMissingSourceChannels(boolean layoutManagerAttentionMissingSourceChannels) {
        set("layoutManagerAttentionMissingSourceChannels", String.valueOf(layoutManagerAttentionMissingSourceChannels));
    }

    public boolean isLayoutManagerAttentionMissingVodLogos() {
        return getBoolean("layoutManagerAttentionMissingVodLogos");
    }

    public void setLayoutManagerAttentionMissingVodLogos(boolean layoutManagerAttentionMissingVodLogos) {
        set("layoutManagerAttentionMissingVodLogos", String.valueOf(layoutManagerAttentionMissingVodLogos));
    }

    public boolean isLayoutManagerAttentionOutputFailures() {
        return getBoolean("layoutManagerAttentionOutputFailures");
    }

    public void setLayoutManagerAttentionOutputFailures(boolean layoutManagerAttentionOutputFailures) {
        set("layoutManagerAttentionOutputFailures", String.valueOf(layoutManagerAttentionOutputFailures));
    }

    public boolean isLayoutManagerAttentionOutputNeverGenerated() {
        return getBoolean("layoutManagerAttentionOutputNeverGenerated");
    }

    public void setLayoutManagerAttentionOutputNeverGenerated(boolean layoutManagerAttentionOutputNeverGenerated) {
        set("layoutManagerAttentionOutputNeverGenerated", String.valueOf(layoutManagerAttentionOutputNeverGenerated));
    }

    public boolean isLayoutManagerAttentionOutputRunning() {
        return getBoolean("layoutManagerAttentionOutputRunning");
    }

    public void setLayoutManagerAttentionOutputRunning(boolean layoutManagerAttentionOutputRunning) {
        set("layoutManagerAttentionOutputRunning", String.valueOf(layoutManagerAttentionOutputRunning));
    }

    public boolean isLayoutManagerAttentionUnmappedLiveChannels() {
        return getBoolean("layoutManagerAttentionUnmappedLiveChannels");
    }

    public void setLayoutManagerAttentionUnmappedLiveChannels(boolean layoutManagerAttentionUnmappedLiveChannels) {
        set("layoutManagerAttentionUnmappedLiveChannels", String.valueOf(layoutManagerAttentionUnmappedLiveChannels));
    }

    public boolean isLegacySyncSchedulesMigrated() {
        return getBoolean("legacySyncSchedulesMigrated");
    }

    public void setLegacySyncSchedulesMigrated(boolean legacySyncSchedulesMigrated) {
        set("legacySyncSchedulesMigrated", String.valueOf(legacySyncSchedulesMigrated));
    }

    public String getLiveTag() {
        // Returned exactly as stored, so any leading or trailing spaces are kept in the tag text.
        return get("liveTag");
    }

    public void setLiveTag(String liveTag) {
        set("liveTag", liveTag);
    }

    public boolean isLiveViewCustomGroups() {
        return getBoolean("liveViewCustomGroups");
    }

    public void setLiveViewCustomGroups(boolean liveViewCustomGroups) {
        set("liveViewCustomGroups", String.valueOf(liveViewCustomGroups));
    }

    public boolean isM3UFetchingEnabled() {
        // True by default; only text equal to "true" in any letter case keeps it on once the
        // setting is stored.
        return getBoolean("m3UFetchingEnabled");
    }

    public void setM3UFetchingEnabled(boolean m3UFetchingEnabled) {
        set("m3UFetchingEnabled", String.valueOf(m3UFetchingEnabled));
    }

    public boolean isMaximized() {
        return getBoolean("maximized");
    }

    public void setMaximized(boolean maximized) {
        set("maximized", String.valueOf(maximized));
    }

    public String getNewTag() {
        return get("newTag");
    }

    public void setNewTag(String newTag) {
        set("newTag", newTag);
    }

    public boolean isNumbersFirstWhenSorting() {
        return getBoolean("numbersFirstWhenSorting");
    }

    public void setNumbersFirstWhenSorting(boolean numbersFirstWhenSorting) {
        set("numbersFirstWhenSorting", String.valueOf(numbersFirstWhenSorting));
    }

    public String getOpenRouterApiBaseUrl() {
        return get("openRouterApiBaseUrl");
    }

    public String getOpenRouterApiKey() {
        return get("openRouterApiKey");
    }

    public void setOpenRouterApiKey(String openRouterApiKey) {
        set("openRouterApiKey", openRouterApiKey);
    }

    public String getOpenRouterModel() {
        return get("openRouterModel");
    }

    public void setOpenRouterModel(String openRouterModel) {
        set("openRouterModel", openRouterModel);
    }

    public boolean isOpenToEditor() {
        return getBoolean("openToEditor");
    }

    public void setOpenToEditor(boolean openToEditor) {
        set("openToEditor", String.valueOf(openToEditor));
    }

    public void setOutputDirectory(String outputDirectory) {
        set("outputDirectory", outputDirectory);
    }

    public boolean isOutputOriginalNames() {
        return getBoolean("outputOriginalNames");
    }

    public void setOutputOriginalNames(boolean outputOriginalNames) {
        set("outputOriginalNames", String.valueOf(outputOriginalNames));
    }

    public void setProgramsDatabaseLink(String programsDatabaseLink) {
        set("programsDatabaseLink", programsDatabaseLink);
    }

    public boolean isSaveSizeOnExit() {
        return getBoolean("saveSizeOnExit");
    }

    public void setSaveSizeOnExit(boolean saveSizeOnExit) {
        set("saveSizeOnExit", String.valueOf(saveSizeOnExit));
    }

    public double getSceneHeight() {
        // Non-numeric text gives 800.0.
        return getDouble("sceneHeight");
    }

    public void setSceneHeight(double sceneHeight) {
        set("sceneHeight", String.valueOf(sceneHeight));
    }

    public double getSceneWidth() {
        // Non-numeric text gives 1280.0.
        return getDouble("sceneWidth");
    }

    public void setSceneWidth(double sceneWidth) {
        set("sceneWidth", String.valueOf(sceneWidth));
    }

    public int getServerPort() {
        // Non-numeric text gives 8080. The int setter always stores plain decimal text, so that
        // fallback applies only to text written some other way.
        return getInt("serverPort");
    }

    public void setServerPort(int serverPort) {
        set("serverPort", String.valueOf(serverPort));
    }

    public String getServerUrl() {
        return get("serverUrl");
    }

    public void setServerUrl(String serverUrl) {
        set("serverUrl", serverUrl);
    }

    public String getServersSyncTimes() {
        // Returned unparsed, exactly as stored. The default is empty text.
        return get("serversSyncTimes");
    }

    public boolean isShowCloudProviderLinks() {
        return getBoolean("showCloudProviderLinks");
    }

    public void setShowCloudProviderLinks(boolean showCloudProviderLinks) {
        set("showCloudProviderLinks", String.valueOf(showCloudProviderLinks));
    }

    public boolean isShowLayoutEditorEpgProgrammeCards() {
        return getBoolean("showLayoutEditorEpgProgrammeCards");
    }

    public void setShowLayoutEditorEpgProgrammeCards(boolean showLayoutEditorEpgProgrammeCards) {
        set("showLayoutEditorEpgProgrammeCards", String.valueOf(showLayoutEditorEpgProgrammeCards));
    }

    public boolean isShowTinyUrlLinks() {
        return getBoolean("showTinyUrlLinks");
    }

    public void setShowTinyUrlLinks(boolean showTinyUrlLinks) {
        set("showTinyUrlLinks", String.valueOf(showTinyUrlLinks));
    }

    public int getShutdownTime() {
        // Non-numeric text gives the default of 30.
        return getInt("shutdownTime");
    }

    public void setShutdownTime(int shutdownTime) {
        set("shutdownTime", String.valueOf(shutdownTime));
    }

    public boolean isSourceManagerAccessExpanded() {
        return getBoolean("sourceManagerAccessExpanded");
    }

    /**
     * A null Boolean is stored as "null" and read back as false, just as with the other Boolean
     * section setters.
     */
    public void setSourceManagerAccessExpanded(Boolean sourceManagerAccessExpanded) {
        set("sourceManagerAccessExpanded", String.valueOf(sourceManagerAccessExpanded));
    }

    public boolean isSourceManagerInventoryExpanded() {
        return getBoolean("sourceManagerInventoryExpanded");
    }

    public void setSourceManagerInventoryExpanded(Boolean sourceManagerInventoryExpanded) {
        set("sourceManagerInventoryExpanded", String.valueOf(sourceManagerInventoryExpanded));
    }

    public boolean isSourceManagerOutputExpanded() {
        return getBoolean("sourceManagerOutputExpanded");
    }

    public void setSourceManagerOutputExpanded(Boolean sourceManagerOutputExpanded) {
        set("sourceManagerOutputExpanded", String.valueOf(sourceManagerOutputExpanded));
    }

    public boolean isSourceManagerSyncExpanded() {
        return getBoolean("sourceManagerSyncExpanded");
    }

    public void setSourceManagerSyncExpanded(Boolean sourceManagerSyncExpanded) {
        set("sourceManagerSyncExpanded", String.valueOf(sourceManagerSyncExpanded));
    }

    public boolean isStreamPriorityEnabled() {
        return getBoolean("streamPriorityEnabled");
    }

    public void setStreamPriorityEnabled(boolean streamPriorityEnabled) {
        set("streamPriorityEnabled", String.valueOf(streamPriorityEnabled));
    }

    public String getTheme() {
        // Returned as text with no check against Theme. Any string passed to setTheme is kept, and
        // LIGHT is the default.
        return get("theme");
    }

    public void setTheme(String theme) {
        set("theme", theme);
    }

    public int getTimeOut() {
        // Non-numeric text gives the default of 30.
        return getInt("timeOut");
    }

    public void setTimeOut(int timeOut) {
        set("timeOut", String.valueOf(timeOut));
    }

    public String getTinyURLEPGGZLink() {
        return get("tinyURLEPGGZLink");
    }

    public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
        set("tinyURLEPGGZLink", tinyURLEPGGZLink);
    }

    public String getTinyURLEPGLink() {
        return get("tinyURLEPGLink");
    }

    public void setTinyURLEPGLink(String tinyURLEPGLink) {
        set("tinyURLEPGLink", tinyURLEPGLink);
    }

    public String getTinyUrlAPIKey() {
        return get("tinyUrlAPIKey");
    }

    public void setTinyUrlAPIKey(String tinyUrlAPIKey) {
        set("tinyUrlAPIKey", tinyUrlAPIKey);
    }

    public String getTinyUrlApiBaseUrl() {
        return get("tinyUrlApiBaseUrl");
    }

    public String getToken() {
        return get("token");
    }

    public void setToken(String token) {
        set("token", token);
    }

    public int getUpdateInterval() {
        // Non-numeric text gives the default of 60.
        return getInt("updateInterval");
    }

    public void setUpdateInterval(int updateInterval) {
        set("updateInterval", String.valueOf(updateInterval));
    }

    public boolean isUploadRawEPG() {
        return getBoolean("uploadRawEPG");
    }

    public void setUploadRawEPG(boolean uploadRawEPG) {
        set("uploadRawEPG", String.valueOf(uploadRawEPG));
    }

    public boolean isUploadZippedEPG() {
        return getBoolean("uploadZippedEPG");
    }

    public void setUploadZippedEPG(boolean uploadZippedEPG) {
        set("uploadZippedEPG", String.valueOf(uploadZippedEPG));
    }

    public boolean isUse24HourTime() {
        return getBoolean("use24HourTime");
    }

    public void setUse24HourTime(boolean use24HourTime) {
        set("use24HourTime", String.valueOf(use24HourTime));
    }

    public boolean isUseChannelNumbers() {
        return getBoolean("useChannelNumbers");
    }

    public void setUseChannelNumbers(boolean useChannelNumbers) {
        set("useChannelNumbers", String.valueOf(useChannelNumbers));
    }

    public boolean isUseCuid() {
        return getBoolean("useCuid");
    }

    public void setUseCuid(boolean useCuid) {
        set("useCuid", String.valueOf(useCuid));
    }

    public void setUseCustomOutputDirectory(boolean useCustomOutputDirectory) {
        set("useCustomOutputDirectory", String.valueOf(useCustomOutputDirectory));
    }

    public boolean isUseEpgLogoAuto() {
        return getBoolean("useEpgLogoAuto");
    }

    public void setUseEpgLogoAuto(boolean useEpgLogoAuto) {
        set("useEpgLogoAuto", String.valueOf(useEpgLogoAuto));
    }

    public boolean isUsePortraitIcons() {
        return getBoolean("usePortraitIcons");
    }

    public void setUsePortraitIcons(boolean usePortraitIcons) {
        set("usePortraitIcons", String.valueOf(usePortraitIcons));
    }

    public boolean isUsePortraitLogos() {
        return getBoolean("usePortraitLogos");
    }

    public void setUsePortraitLogos(boolean usePortraitLogos) {
        set("usePortraitLogos", String.valueOf(usePortraitLogos));
    }

    public String getUserAgent() {
        // Returned as stored, with no trimming. setUserAgent accepts any text, and null is stored
        // as empty text.
        return get("userAgent");
    }

    public void setUserAgent(String userAgent) {
        set("userAgent", userAgent);
    }

    public String getValidationToken() {
        return get("validationToken");
    }

    public void setValidationToken(String validationToken) {
        set("validationToken", validationToken);
    }

    public void setWebServerEnabled(boolean webServerEnabled) {
        set("webServerEnabled", String.valueOf(webServerEnabled));
    }

    /**
     * A plain stored flag, false by default. It is read independently of the database sync
     * provider setting.
     */
    public boolean isXcCloudSyncEnabled() {
        return getBoolean("xcCloudSyncEnabled");
    }

    public void setXcCloudSyncEnabled(boolean xcCloudSyncEnabled) {
        set("xcCloudSyncEnabled", String.valueOf(xcCloudSyncEnabled));
    }

    public boolean isXcEnabled() {
        // True only when the stored text is "true" in any letter case. A blank or unreadable value
        // reads as false, as the default does.
        return getBoolean("xcEnabled");
    }

    public void setXcEnabled(boolean xcEnabled) {
        set("xcEnabled", String.valueOf(xcEnabled));
    }
}
