package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * An advanced dummy (AED) guide channel. It builds guide entries for the channels pointed at it,
 * either from the channel names alone through regular expressions (regex based) or by matching the
 * channel names against the sports events of the chosen sports and leagues (sports based). Blank
 * text settings and a zero event window take the AED defaults.
 */
public class EpgAdvancedDummyChannel extends EpgChannel {
    /** The event window used when none is stored, in minutes. */
    private static final int DEFAULT_BOSS_EVENT_WINDOW_MINUTES = 30;

    private String titleRegex = "";
    private String timeRegex = "";
    private String timeFormat = "";
    private String timeZone = "";
    private String category = "";
    private EpgDuration duration;
    private String dateRegex = "";
    private String dateFormat = "";
    private String outputTimeFormat = "";
    private String outputTimeZone = "";
    private EpgDuration entryDuration;
    private String channelNameRegex = "";
    private String outputTitleFormat = "";
    private String outputDescriptionFormat = "";
    private String nextEventFormat = "";
    private String teamDelimiter = "";
    private String nextEventDescriptionFormat = "";
    private String afterEventFormat = "";
    private String sportsId = "";
    private String sportsIds = "";
    private String leagueIds = "";
    private String noEventFormat = "";
    private boolean simpleRegexDummy;
    private boolean useAmericanLogo;
    private boolean useFuzzyMatching;
    private boolean matchByDisplayName;
    private boolean matchByName;
    private boolean matchByAbbreviation;
    private boolean matchByLocation;
    private int lastAEDNumber;
    private boolean regexFallback;
    private String fallBackId = "";
    private long settingsUpdated;
    private int hoursBack = 18;
    private boolean hoursBackExplicit;
    private int afterEvent = 18;
    private int hoursAhead = 30 * 24;
    private boolean normalizeOutput;
    private int signingOffCutoffHour = -1;

    private AedChannelNamePriority channelNamePriority = AedChannelNamePriority.CHANNEL_NAME;
    private int bossEventWindowMinutes;

    public String getTitleRegex() {
        return titleRegex;
    }

    public void setTitleRegex(String titleRegex) {
        this.titleRegex = titleRegex;
    }

    public String getTimeRegex() {
        return timeRegex;
    }

    public void setTimeRegex(String timeRegex) {
        this.timeRegex = timeRegex;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public EpgDuration getDuration() {
        return duration;
    }

    public void setDuration(EpgDuration duration) {
        this.duration = duration;
    }

    public String getDateRegex() {
        return dateRegex;
    }

    public void setDateRegex(String dateRegex) {
        this.dateRegex = dateRegex;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getOutputTimeFormat() {
        return outputTimeFormat;
    }

    public void setOutputTimeFormat(String outputTimeFormat) {
        this.outputTimeFormat = outputTimeFormat;
    }

    public String getOutputTimeZone() {
        return outputTimeZone;
    }

    public void setOutputTimeZone(String outputTimeZone) {
        this.outputTimeZone = outputTimeZone;
    }

    public EpgDuration getEntryDuration() {
        return entryDuration;
    }

    public void setEntryDuration(EpgDuration entryDuration) {
        this.entryDuration = entryDuration;
    }

    public String getChannelNameRegex() {
        return channelNameRegex;
    }

    public void setChannelNameRegex(String channelNameRegex) {
        this.channelNameRegex = channelNameRegex;
    }

    public String getOutputTitleFormat() {
        return outputTitleFormat;
    }

    public void setOutputTitleFormat(String outputTitleFormat) {
        this.outputTitleFormat = outputTitleFormat;
    }

    public String getOutputDescriptionFormat() {
        return outputDescriptionFormat;
    }

    public void setOutputDescriptionFormat(String outputDescriptionFormat) {
        this.outputDescriptionFormat = outputDescriptionFormat;
    }

    public String getNextEventFormat() {
        return nextEventFormat;
    }

    public void setNextEventFormat(String nextEventFormat) {
        this.nextEventFormat = nextEventFormat;
    }

    public String getTeamDelimiter() {
        return teamDelimiter;
    }

    public void setTeamDelimiter(String teamDelimiter) {
        this.teamDelimiter = teamDelimiter;
    }

    public String getNextEventDescriptionFormat() {
        return nextEventDescriptionFormat;
    }

    public void setNextEventDescriptionFormat(String nextEventDescriptionFormat) {
        this.nextEventDescriptionFormat = nextEventDescriptionFormat;
    }

    public String getAfterEventFormat() {
        return afterEventFormat;
    }

    public void setAfterEventFormat(String afterEventFormat) {
        this.afterEventFormat = afterEventFormat;
    }

    public String getSportsId() {
        return sportsId;
    }

    public void setSportsId(String sportsId) {
        this.sportsId = sportsId;
    }

    public String getSportsIds() {
        return sportsIds;
    }

    public void setSportsIds(String sportsIds) {
        this.sportsIds = sportsIds;
    }

    public String getLeagueIds() {
        return leagueIds;
    }

    public void setLeagueIds(String leagueIds) {
        this.leagueIds = leagueIds;
    }

    public String getNoEventFormat() {
        return noEventFormat;
    }

    public void setNoEventFormat(String noEventFormat) {
        this.noEventFormat = noEventFormat;
    }

    public boolean isSimpleRegexDummy() {
        return simpleRegexDummy;
    }

    public void setSimpleRegexDummy(boolean simpleRegexDummy) {
        this.simpleRegexDummy = simpleRegexDummy;
    }

    public boolean isUseAmericanLogo() {
        return useAmericanLogo;
    }

    public void setUseAmericanLogo(boolean useAmericanLogo) {
        this.useAmericanLogo = useAmericanLogo;
    }

    public boolean isUseFuzzyMatching() {
        return useFuzzyMatching;
    }

    public void setUseFuzzyMatching(boolean useFuzzyMatching) {
        this.useFuzzyMatching = useFuzzyMatching;
    }

    public boolean isMatchByDisplayName() {
        return matchByDisplayName;
    }

    public void setMatchByDisplayName(boolean matchByDisplayName) {
        this.matchByDisplayName = matchByDisplayName;
    }

    public boolean isMatchByName() {
        return matchByName;
    }

    public void setMatchByName(boolean matchByName) {
        this.matchByName = matchByName;
    }

    public boolean isMatchByAbbreviation() {
        return matchByAbbreviation;
    }

    public void setMatchByAbbreviation(boolean matchByAbbreviation) {
        this.matchByAbbreviation = matchByAbbreviation;
    }

    public boolean isMatchByLocation() {
        return matchByLocation;
    }

    public void setMatchByLocation(boolean matchByLocation) {
        this.matchByLocation = matchByLocation;
    }

    public int getLastAEDNumber() {
        return lastAEDNumber;
    }

    public void setLastAEDNumber(int lastAEDNumber) {
        this.lastAEDNumber = lastAEDNumber;
    }

    public boolean isRegexFallback() {
        return regexFallback;
    }

    public void setRegexFallback(boolean regexFallback) {
        this.regexFallback = regexFallback;
    }

    public String getFallBackId() {
        return fallBackId;
    }

    public void setFallBackId(String fallBackId) {
        this.fallBackId = fallBackId;
    }

    public long getSettingsUpdated() {
        return settingsUpdated;
    }

    public void setSettingsUpdated(long settingsUpdated) {
        this.settingsUpdated = settingsUpdated;
    }

    public int getHoursBack() {
        return hoursBack;
    }

    public void setHoursBack(int hoursBack) {
        this.hoursBack = hoursBack;
    }

    public boolean isHoursBackExplicit() {
        return hoursBackExplicit;
    }

    public void setHoursBackExplicit(boolean hoursBackExplicit) {
        this.hoursBackExplicit = hoursBackExplicit;
    }

    public int getAfterEvent() {
        return afterEvent;
    }

    public void setAfterEvent(int afterEvent) {
        this.afterEvent = afterEvent;
    }

    public int getHoursAhead() {
        return hoursAhead;
    }

    public void setHoursAhead(int hoursAhead) {
        this.hoursAhead = hoursAhead;
    }

    public boolean isNormalizeOutput() {
        return normalizeOutput;
    }

    public void setNormalizeOutput(boolean normalizeOutput) {
        this.normalizeOutput = normalizeOutput;
    }

    public int getSigningOffCutoffHour() {
        return signingOffCutoffHour;
    }

    public void setSigningOffCutoffHour(int signingOffCutoffHour) {
        this.signingOffCutoffHour = signingOffCutoffHour;
    }

    public AedChannelNamePriority getChannelNamePriority() {
        return channelNamePriority;
    }

    /**
     * Null stands for the default, CHANNEL_NAME.
     */
    public void setChannelNamePriority(AedChannelNamePriority channelNamePriority) {
        this.channelNamePriority = channelNamePriority == null ? AedChannelNamePriority.CHANNEL_NAME : channelNamePriority;
    }

    /**
     * Applies the priority read from the database; like setChannelNamePriority, null gives
     * CHANNEL_NAME.
     */
    public void setChannelNamePriorityFromStorage(AedChannelNamePriority channelNamePriority) {
        setChannelNamePriority(channelNamePriority);
    }

    /**
     * The event window as stored; 0 or less means "use the default".
     */
    public int getStoredBossEventWindowMinutes() {
        return bossEventWindowMinutes;
    }

    /**
     * The event window in effect: the stored value when positive, otherwise 30 minutes.
     */
    public int getBossEventWindowMinutes() {
        return bossEventWindowMinutes > 0 ? bossEventWindowMinutes : DEFAULT_BOSS_EVENT_WINDOW_MINUTES;
    }

    public void setBossEventWindowMinutes(int bossEventWindowMinutes) {
        this.bossEventWindowMinutes = bossEventWindowMinutes;
    }

    /**
     * The chosen sport uids: the comma-separated sports ids, trimmed and without blanks, or the
     * single legacy sport id when that list is empty. Never null.
     */
    public List<String> getSportsIdsList() {
        List<String> ids = splitIds(sportsIds);
        return ids.isEmpty() ? splitIds(sportsId) : ids;
    }

    /**
     * Regex based when neither a sport nor a league is chosen; such an AED never needs sports
     * data.
     */
    public boolean isRegexBased() {
        return getSportsIdsList().isEmpty() && splitIds(leagueIds).isEmpty();
    }

    /**
     * Team channels (a channel named after one team) can be matched only on a sports based AED
     * with at least one way of recognising a team switched on.
     */
    public boolean allowsTeamBasedMatching() {
        return !isRegexBased() && (matchByDisplayName || matchByName || matchByAbbreviation || matchByLocation);
    }

    /**
     * True when this AED allows team matching and the channel's lookup names read as a team name
     * rather than an event name (no "vs", "@" or start time).
     */
    public boolean isTeamBased(Channel channel) {
        if (channel == null || !allowsTeamBasedMatching() || IPTVBoss.getMatcherService() == null) {
            return false;
        }
        return IPTVBoss.getMatcherService().isChannelNameTeamBased(channel, this, List.of());
    }

    /**
     * Older versions stored the simple-regex mode in the American-logo flag. A definition with that
     * flag, no simple-regex flag and no sport or league is turned into a simple regex dummy without
     * the American logo.
     */
    public void migrateLegacySimpleRegexDummyIfNeeded() {
        if (!simpleRegexDummy && useAmericanLogo && getSportsIdsList().isEmpty() && splitIds(leagueIds).isEmpty()) {
            simpleRegexDummy = true;
            useAmericanLogo = false;
        }
    }

    /**
     * Brings a definition read from an older database up to date: text settings that were never
     * stored (null) become blank, so they take the defaults, and a single legacy sport id moves into
     * the sports ids list.
     */
    public void updateToNewVersion() {
        titleRegex = blankIfNull(titleRegex);
        timeRegex = blankIfNull(timeRegex);
        timeFormat = blankIfNull(timeFormat);
        timeZone = blankIfNull(timeZone);
        category = blankIfNull(category);
        dateRegex = blankIfNull(dateRegex);
        dateFormat = blankIfNull(dateFormat);
        outputTimeFormat = blankIfNull(outputTimeFormat);
        outputTimeZone = blankIfNull(outputTimeZone);
        channelNameRegex = blankIfNull(channelNameRegex);
        outputTitleFormat = blankIfNull(outputTitleFormat);
        outputDescriptionFormat = blankIfNull(outputDescriptionFormat);
        nextEventFormat = blankIfNull(nextEventFormat);
        teamDelimiter = blankIfNull(teamDelimiter);
        nextEventDescriptionFormat = blankIfNull(nextEventDescriptionFormat);
        afterEventFormat = blankIfNull(afterEventFormat);
        leagueIds = blankIfNull(leagueIds);
        noEventFormat = blankIfNull(noEventFormat);
        fallBackId = blankIfNull(fallBackId);
        sportsId = blankIfNull(sportsId);
        sportsIds = blankIfNull(sportsIds);
        if (splitIds(sportsIds).isEmpty() && !splitIds(sportsId).isEmpty()) {
            sportsIds = String.join(",", splitIds(sportsId));
        }
    }

    private static List<String> splitIds(String ids) {
        ArrayList<String> list = new ArrayList<>();
        if (ids == null || ids.isBlank()) {
            return list;
        }
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                list.add(id.trim());
            }
        }
        return list;
    }

    private static String blankIfNull(String value) {
        return value == null ? "" : value;
    }
}
