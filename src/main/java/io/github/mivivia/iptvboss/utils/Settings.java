/*
 * Holds the values of the old YAML settings file as fields that start at their defaults.
 * loadSettings overwrites them from the parsed top-level map through four readers, one each for
 * strings, booleans, ints and doubles, and the getters then expose the result. A getter called
 * before loadSettings, or after it was given null, returns the initial value. Each reader gets the
 * field's current value as its fallback, so a second call to loadSettings keeps the first call's
 * value for any key the second map lacks.
 */
package io.github.mivivia.iptvboss.utils;

import java.util.Map;

/**
 * The settings of the settings.yaml file that versions before the SETTINGS table wrote. It is
 * read once at startup, copied into Config, and the file is then deleted. A value the file lacks,
 * or one of the wrong kind, keeps the default the Config setting has.
 */
public class Settings {

    /**
     * Each initializer below is what its getter returns when the map has no usable value for that
     * key, because loadSettings passes the field itself to the reader as the fallback.
     */
    private int backupDays = 5;
    private String cloudFolder = "/IPTVBoss/";
    private String disabledChannelColor = "#808080";
    private String disabledChannelColorDark = "#A9A9A9";
    private String dropboxAccessToken = "";
    private String dropboxAppKey = "";
    private String dropboxAppSecret = "";
    private String dummyEpgColor = "#9370DB";
    private int dummyLength = 60;
    private String epgFileName = "IPTVBoss.xml";
    private String epgGZLink = "";
    private String epgLink = "";
    private String liveTag = "ᴸᶦᵛᵉ";
    private String missingEpgColor = "#B8860B";
    private String missingEpgColorDark = "#FFD700";
    private String missingLogoColor = "#FF8C00";
    private String missingLogoColorDark = "#FFB347";
    private String newChannelColor = "#008000";
    private String newChannelColorDark = "#7CFC00";
    private String newTag = "ᴺᵉʷ";
    private String outputDirectory = "";
    private String removedChannelColor = "#FF0000";
    private String removedChannelColorDark = "#FF6B6B";
    /**
     * The scene size fields are doubles, so a whole number such as 800 in the file arrives as an
     * Integer, goes through the Number branch of readDouble and is stored as 800.0.
     */
    private double sceneHeight = 800;
    private double sceneWidth = 1280;
    private int serverPort = 8080;
    private String serverUrl = "";
    private int shutdownTime = 30;
    private String theme = "LIGHT";
    private int timeOut = 30;
    private String tinyURLEPGGZLink = "";
    private String tinyURLEPGLink = "";
    private String token = "";
    private String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36";
    private boolean autoLoadLogos = false;
    private boolean autoShutdown = false;
    private boolean dbBackupEnabled = false;
    private boolean disableDummyEpg = false;
    private boolean driveEnabled = false;
    private boolean dropboxEnabled = false;
    private boolean embySupport = false;
    private boolean enableUniversalEpg = false;
    private boolean highlightCustomEpg = false;
    private boolean highlightMissingEpg = true;
    private boolean highlightMissingLogo = true;
    private boolean ignorePrefixesWhenSorting = false;
    private boolean maximized = false;
    private boolean numbersFirstWhenSorting = false;
    private boolean openToEditor = false;
    private boolean outputOriginalNames = false;
    private boolean saveSizeOnExit = true;
    private boolean uploadRawEPG = true;
    private boolean uploadZippedEPG = false;
    private boolean use24HourTime = false;
    private boolean useChannelNumbers = false;
    private boolean useCuid = false;
    private boolean useCustomOutputDirectory = false;
    private boolean useEpgLogoAuto = false;
    private boolean webServerEnabled = false;

    /**
     * Reads the values of the YAML file's top-level map. A null map leaves every default.
     */
    public void loadSettings(Map<String, Object> settings) {
        // A null map returns before any reader runs, so no field changes and no lookup on null is
        // tried.
        if (settings == null) {
            return;
        }
        // Each key string is the exact name looked up in the map. If the file spells a key
        // differently, the lookup finds nothing and the field keeps its default without any error.
        // The lines do not depend on each other, so their order does not matter.
        backupDays = readInt(settings, "backupDays", backupDays);
        cloudFolder = readString(settings, "cloudFolder", cloudFolder);
        disabledChannelColor = readString(settings, "disabledChannelColor", disabledChannelColor);
        disabledChannelColorDark = readString(settings, "disabledChannelColorDark", disabledChannelColorDark);
        dropboxAccessToken = readString(settings, "dropboxAccessToken", dropboxAccessToken);
        dropboxAppKey = readString(settings, "dropboxAppKey", dropboxAppKey);
        dropboxAppSecret = readString(settings, "dropboxAppSecret", dropboxAppSecret);
        dummyEpgColor = readString(settings, "dummyEpgColor", dummyEpgColor);
        dummyLength = readInt(settings, "dummyLength", dummyLength);
        epgFileName = readString(settings, "epgFileName", epgFileName);
        epgGZLink = readString(settings, "epgGZLink", epgGZLink);
        epgLink = readString(settings, "epgLink", epgLink);
        liveTag = readString(settings, "liveTag", liveTag);
        missingEpgColor = readString(settings, "missingEpgColor", missingEpgColor);
        missingEpgColorDark = readString(settings, "missingEpgColorDark", missingEpgColorDark);
        missingLogoColor = readString(settings, "missingLogoColor", missingLogoColor);
        missingLogoColorDark = readString(settings, "missingLogoColorDark", missingLogoColorDark);
        newChannelColor = readString(settings, "newChannelColor", newChannelColor);
        newChannelColorDark = readString(settings, "newChannelColorDark", newChannelColorDark);
        newTag = readString(settings, "newTag", newTag);
        outputDirectory = readString(settings, "outputDirectory", outputDirectory);
        removedChannelColor = readString(settings, "removedChannelColor", removedChannelColor);
        removedChannelColorDark = readString(settings, "removedChannelColorDark", removedChannelColorDark);
        // Both scene dimensions go through readDouble. A value such as "1280.5" therefore keeps
        // its fraction, which it would not do if read as an int.
        sceneHeight = readDouble(settings, "sceneHeight", sceneHeight);
        sceneWidth = readDouble(settings, "sceneWidth", sceneWidth);
        serverPort = readInt(settings, "serverPort", serverPort);
        serverUrl = readString(settings, "serverUrl", serverUrl);
        shutdownTime = readInt(settings, "shutdownTime", shutdownTime);
        theme = readString(settings, "theme", theme);
        timeOut = readInt(settings, "timeOut", timeOut);
        tinyURLEPGGZLink = readString(settings, "tinyURLEPGGZLink", tinyURLEPGGZLink);
        tinyURLEPGLink = readString(settings, "tinyURLEPGLink", tinyURLEPGLink);
        token = readString(settings, "token", token);
        userAgent = readString(settings, "userAgent", userAgent);
        // From here on every flag goes through readBoolean. A true default, such as
        // highlightMissingEpg, can still become false when the file holds a value that is not a
        // boolean (see readBoolean).
        autoLoadLogos = readBoolean(settings, "autoLoadLogos", autoLoadLogos);
        autoShutdown = readBoolean(settings, "autoShutdown", autoShutdown);
        dbBackupEnabled = readBoolean(settings, "dbBackupEnabled", dbBackupEnabled);
        disableDummyEpg = readBoolean(settings, "disableDummyEpg", disableDummyEpg);
        driveEnabled = readBoolean(settings, "driveEnabled", driveEnabled);
        dropboxEnabled = readBoolean(settings, "dropboxEnabled", dropboxEnabled);
        embySupport = readBoolean(settings, "embySupport", embySupport);
        enableUniversalEpg = readBoolean(settings, "enableUniversalEpg", enableUniversalEpg);
        highlightCustomEpg = readBoolean(settings, "highlightCustomEpg", highlightCustomEpg);
        highlightMissingEpg = readBoolean(settings, "highlightMissingEpg", highlightMissingEpg);
        highlightMissingLogo = readBoolean(settings, "highlightMissingLogo", highlightMissingLogo);
        ignorePrefixesWhenSorting = readBoolean(settings, "ignorePrefixesWhenSorting", ignorePrefixesWhenSorting);
        maximized = readBoolean(settings, "maximized", maximized);
        numbersFirstWhenSorting = readBoolean(settings, "numbersFirstWhenSorting", numbersFirstWhenSorting);
        openToEditor = readBoolean(settings, "openToEditor", openToEditor);
        outputOriginalNames = readBoolean(settings, "outputOriginalNames", outputOriginalNames);
        saveSizeOnExit = readBoolean(settings, "saveSizeOnExit", saveSizeOnExit);
        uploadRawEPG = readBoolean(settings, "uploadRawEPG", uploadRawEPG);
        uploadZippedEPG = readBoolean(settings, "uploadZippedEPG", uploadZippedEPG);
        use24HourTime = readBoolean(settings, "use24HourTime", use24HourTime);
        useChannelNumbers = readBoolean(settings, "useChannelNumbers", useChannelNumbers);
        useCuid = readBoolean(settings, "useCuid", useCuid);
        useCustomOutputDirectory = readBoolean(settings, "useCustomOutputDirectory", useCustomOutputDirectory);
        useEpgLogoAuto = readBoolean(settings, "useEpgLogoAuto", useEpgLogoAuto);
        webServerEnabled = readBoolean(settings, "webServerEnabled", webServerEnabled);
    }

    /**
     * Any value that is not null is accepted and turned into text with toString. A number 8080
     * under a string key becomes "8080", and a nested YAML list becomes the list's text form. Only
     * a missing key, or a key whose YAML value is null, gives the fallback.
     */
    private static String readString(Map<String, Object> settings, String name, String fallback) {
        Object value = settings.get(name);
        return value == null ? fallback : value.toString();
    }

    private static boolean readBoolean(Map<String, Object> settings, String name, boolean fallback) {
        Object value = settings.get(name);
        // A value that the YAML parser already produced as a Boolean is returned as it is, with no
        // parsing.
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Any other value goes through Boolean.parseBoolean after trimming. That gives true only
        // for "true" in any case, so " TRUE " gives true. The text "yes" or the number 1 gives
        // false rather than the fallback, because only null leads to the fallback here.
        return value == null ? fallback : Boolean.parseBoolean(value.toString().trim());
    }

    private static int readInt(Map<String, Object> settings, String name, int fallback) {
        Object value = settings.get(name);
        // A Number of any type is narrowed with intValue. A fractional 5.9 therefore becomes 5. A
        // Long outside the int range does not clamp but wraps, following Java's narrowing rules.
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            // Any other value is parsed as trimmed text, so " 30 " gives 30. Text such as "30s" or
            // "5.0" throws NumberFormatException, which the catch below turns into the fallback. A
            // null value never reaches parseInt.
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double readDouble(Map<String, Object> settings, String name, double fallback) {
        Object value = settings.get(name);
        // Any Number, including an Integer or a Long, is widened to double. So serverPort-style
        // whole numbers are accepted here just as fractional ones are.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            // Non-number values are parsed as trimmed text. Double.parseDouble also accepts "NaN"
            // and "Infinity", and those pass through as such. Text that cannot be parsed at all
            // falls back in the catch below.
            return value == null ? fallback : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The getters return values exactly as read, with no range checks. A backupDays of -1 or a
     * serverPort of 0 in the file comes back unchanged, so any validation has to happen where the
     * value is copied. The class has no setters, so after loadSettings the values change only
     * through another loadSettings call.
     */
    public int getBackupDays() {
        return backupDays;
    }

    public String getCloudFolder() {
        return cloudFolder;
    }

    public String getDisabledChannelColor() {
        return disabledChannelColor;
    }

    public String getDisabledChannelColorDark() {
        return disabledChannelColorDark;
    }

    public String getDropboxAccessToken() {
        return dropboxAccessToken;
    }

    public String getDropboxAppKey() {
        return dropboxAppKey;
    }

    public String getDropboxAppSecret() {
        return dropboxAppSecret;
    }

    public String getDummyEpgColor() {
        return dummyEpgColor;
    }

    public int getDummyLength() {
        return dummyLength;
    }

    public String getEpgFileName() {
        return epgFileName;
    }

    public String getEpgGZLink() {
        return epgGZLink;
    }

    public String getEpgLink() {
        return epgLink;
    }

    public String getLiveTag() {
        return liveTag;
    }

    public String getMissingEpgColor() {
        return missingEpgColor;
    }

    public String getMissingEpgColorDark() {
        return missingEpgColorDark;
    }

    public String getMissingLogoColor() {
        return missingLogoColor;
    }

    public String getMissingLogoColorDark() {
        return missingLogoColorDark;
    }

    public String getNewChannelColor() {
        return newChannelColor;
    }

    public String getNewChannelColorDark() {
        return newChannelColorDark;
    }

    public String getNewTag() {
        return newTag;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public String getRemovedChannelColor() {
        return removedChannelColor;
    }

    public String getRemovedChannelColorDark() {
        return removedChannelColorDark;
    }

    /**
     * This returns a double even when the file held a whole number, because readDouble widens
     * every Number.
     */
    public double getSceneHeight() {
        return sceneHeight;
    }

    public double getSceneWidth() {
        return sceneWidth;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getShutdownTime() {
        return shutdownTime;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Like every int field, this returns the result of readInt. A timeOut written as 7.5 in the
     * file comes back as 7, and one written as "abc" comes back as the default 30.
     */
    public int getTimeOut() {
        return timeOut;
    }

    public String getTinyURLEPGGZLink() {
        return tinyURLEPGGZLink;
    }

    public String getTinyURLEPGLink() {
        return tinyURLEPGLink;
    }

    public String getToken() {
        return token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Every boolean getter from here on reflects readBoolean. A flag written as a quoted "true"
     * reads true, while "on" or "1" reads false whatever the default was.
     */
    public boolean isAutoLoadLogos() {
        return autoLoadLogos;
    }

    public boolean isAutoShutdown() {
        return autoShutdown;
    }

    public boolean isDbBackupEnabled() {
        return dbBackupEnabled;
    }

    public boolean isDisableDummyEpg() {
        return disableDummyEpg;
    }

    public boolean isDriveEnabled() {
        return driveEnabled;
    }

    public boolean isDropboxEnabled() {
        return dropboxEnabled;
    }

    public boolean isEmbySupport() {
        return embySupport;
    }

    public boolean isEnableUniversalEpg() {
        return enableUniversalEpg;
    }

    public boolean isHighlightCustomEpg() {
        return highlightCustomEpg;
    }

    public boolean isHighlightMissingEpg() {
        return highlightMissingEpg;
    }

    public boolean isHighlightMissingLogo() {
        return highlightMissingLogo;
    }

    public boolean isIgnorePrefixesWhenSorting() {
        return ignorePrefixesWhenSorting;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public boolean isNumbersFirstWhenSorting() {
        return numbersFirstWhenSorting;
    }

    public boolean isOpenToEditor() {
        return openToEditor;
    }

    public boolean isOutputOriginalNames() {
        return outputOriginalNames;
    }

    public boolean isSaveSizeOnExit() {
        return saveSizeOnExit;
    }

    public boolean isUploadRawEPG() {
        return uploadRawEPG;
    }

    public boolean isUploadZippedEPG() {
        return uploadZippedEPG;
    }

    public boolean isUse24HourTime() {
        return use24HourTime;
    }

    public boolean isUseChannelNumbers() {
        return useChannelNumbers;
    }

    public boolean isUseCuid() {
        return useCuid;
    }

    public boolean isUseCustomOutputDirectory() {
        return useCustomOutputDirectory;
    }

    public boolean isUseEpgLogoAuto() {
        return useEpgLogoAuto;
    }

    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }
}
