package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedChannelNameService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

@SuppressWarnings("Duplicates")
public class EditAdvancedDummyEpg {
    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan, originalChannel;
    private Label alreadyInUse;
    private boolean edit;

    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;

    private TextField timeFormat;
    private Label extractedTime, extractedDate, extractedTitle, localTimeLabel, localDateLabel, localDateTimeLabel, localOutputDateTimeLabel, extractedChannelName;

    /**
     * Equality includes the label, so the same channel with a new label is a different option.
     */
    record TesterChannelOption(LayoutChannel channel, String label) {}

    private void updateChannelName(
        EpgAdvancedDummyChannel previewChannel,
        BossLeague league,
        BossEvent event,
        BossTeam competitor
    ) {
        TesterChannelOption selectedOption = channelComboBox.getSelectionModel().getSelectedItem();
        // Clears the preview when no tester channel is selected or the source manager has no
        // channel for it.
        Channel chan = selectedOption == null ? null : IPTVBoss.getSourceManager().getChannel(selectedOption.channel());
        if (chan == null) {
            extractedChannelName.setText("");
            return;
        }
        extractedChannelName.setText(AedChannelNameService.resolve(previewChannel, chan, league, event, competitor));
    }

    private BossTeam getTesterChannelNameTeam(
        Channel channel,
        EpgAdvancedDummyChannel aed,
        List<BossLeague> leagues,
        boolean isESPNPlus
    ) {
        // ESPN+ channels and channels that aren't team-based never get a team for the name
        // preview.
        if (isESPNPlus || !aed.isTeamBased(channel)) {
            return null;
        }

        MatchingResult result = IPTVBoss.getMatcherService()
            .getTeamFromChannelName(channel, aed, leagues);
        return result.isMatched() ? result.getBossTeam() : null;
    }

    /**
     * Convenience overloads. They anchor matching at the current instant, use the RECOVER_REJECTED
     * cache policy and pass no resolution context.
     */
    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues, EpgAdvancedDummyChannel epgChannel) {
        return getMatchEvents(chan, leagues, epgChannel, Instant.now());
    }

    public static ArrayList<BossEvent> getMatchEvents(
        Channel chan,
        List<BossLeague> leagues,
        EpgAdvancedDummyChannel epgChannel,
        Instant operationAnchor
    ) {
        return getMatchEvents(
            chan,
            leagues,
            epgChannel,
            operationAnchor,
            SportsMatchCachePolicy.RECOVER_REJECTED
        );
    }

    public static ArrayList<BossEvent> getMatchEvents(
        Channel chan,
        List<BossLeague> leagues,
        EpgAdvancedDummyChannel epgChannel,
        Instant operationAnchor,
        SportsMatchCachePolicy cachePolicy
    ) {
        return getMatchEvents(
            chan,
            leagues,
            epgChannel,
            operationAnchor,
            cachePolicy,
            null
        );
    }

    public static ArrayList<BossEvent> getMatchEvents(
        Channel chan,
        List<BossLeague> leagues,
        EpgAdvancedDummyChannel epgChannel,
        Instant operationAnchor,
        SportsMatchCachePolicy cachePolicy,
        AedResolutionContext resolutionContext
    ) {
        // With no leagues, nothing is matched and the lookup name is never applied. A new mutable
        // empty list is returned.
        if (leagues == null || leagues.isEmpty()) {
            return new ArrayList<>();
        }

        // The custom sports lookup name is applied only for this match. The finally block clears
        // it again, even if the matcher throws.
        AEDChannelUpdater.applyCustomSportsLookupName(chan);

        try {
            Map<String, Boolean> matchOptions = Map.of(
                "matchByDisplayName", epgChannel.isMatchByDisplayName(),
                "matchByName", epgChannel.isMatchByName(),
                "matchByLocation", epgChannel.isMatchByLocation(),
                "matchByAbbreviation", epgChannel.isMatchByAbbreviation(),
                "useFuzzyMatching", epgChannel.isUseFuzzyMatching()
            );

            // Several delimiters are separated by ';'. For example, " vs ;@" gives [" vs ", "@"].
            // String.split drops trailing empty pieces, so "vs;" gives ["vs"].
            List<String> teamDelimiters = epgChannel.getTeamDelimiter() != null && !epgChannel.getTeamDelimiter().isEmpty()
                ? Arrays.asList(epgChannel.getTeamDelimiter().split(";"))
                : List.of();

            // Without a resolution context, the overload that takes no context is called. The
            // other arguments are the same.
            if (resolutionContext == null) {
                return IPTVBoss.getMatcherService().getChannelNameMatches(
                    chan,
                    epgChannel,
                    leagues,
                    matchOptions,
                    teamDelimiters,
                    null,
                    operationAnchor,
                    null,
                    cachePolicy
                );
            }
            return IPTVBoss.getMatcherService().getChannelNameMatches(
                chan,
                epgChannel,
                leagues,
                matchOptions,
                teamDelimiters,
                null,
                operationAnchor,
                null,
                cachePolicy,
                resolutionContext
            );
        } finally {
            chan.clearAedLookupChannelName();
        }
    }

    public static boolean probablyDundeeUnited(Channel chan) {
        // Case-insensitive substring test, so "Dundee United" and "DUNDEE UTD" both count.
        return chan.getChannelname().toLowerCase().contains("dundee u");
    }

    private DateTimeFormatter getOutputTimeFormatter(EpgAdvancedDummyChannel previewChannel) {
        try {
            String timeFormat = previewChannel.getOutputTimeFormat();
            if (timeFormat == null || timeFormat.isEmpty()) {
                // Default output pattern when none is set, giving text like "07:30PM on Mar 5".
                timeFormat = "hh:mma 'on' MMM d";
            }
            return DateTimeFormatter.ofPattern(timeFormat);
        } catch (IllegalArgumentException e) {
            IPTVBoss.getErrorHandler().handleError("Date Time Formatter Error",
                "The date format (" + previewChannel.getOutputTimeFormat() + ") you have set for output time is invalid!", e);
            return DateTimeFormatter.ofPattern("HH:mm");
        }
    }

    private void updateLabel(
        Label label,
        List<String> titles,
        LocalDate localDate,
        LocalTime localTime,
        String[] teams,
        String formatText,
        String defaultFormat,
        BossLeague league,
        BossEvent event,
        EpgAdvancedDummyChannel previewChannel
    ) {
        DateTimeFormatter dtf = getOutputTimeFormatter(previewChannel);
        // The simple regex path only needs titles and a date. A missing time doesn't cause FAILED
        // here.
        if (league == null && event == null && previewChannel.isSimpleRegexDummy()) {
            if (titles.isEmpty()) {
                label.setText("FAILED");
                return;
            }
            label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, localDate, teams, dtf, previewChannel.isNormalizeOutput()));
        } else {
            if (titles.isEmpty() || localDate == null || localTime == null) {
                label.setText("FAILED");
                return;
            }

            LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
            // Matched event times are taken as UTC. Regex-extracted times use the channel's zone,
            // defaulting to UTC.
            ZoneId zone = event != null ? ZoneOffset.UTC
                : resolveZoneId(previewChannel.getTimeZone(), ZoneOffset.UTC);
            ZonedDateTime zonedDateTime = startTime.atZone(zone);
            // Without an output zone, titles here are shown in America/New_York time.
            ZoneId outputZone = resolveZoneId(previewChannel.getOutputTimeZone(), ZoneId.of("America/New_York"));
            ZonedDateTime titleTime = zonedDateTime.withZoneSameInstant(outputZone);
            // The current time is taken in the output zone, so any relative wording is computed
            // against the same zone as the start time.
            label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, LocalDateTime.now(titleTime.getZone()), titleTime.toLocalDateTime(), titleTime, teams, dtf, league, event, previewChannel.isNormalizeOutput()));
        }
    }


    private LocalDate getDateRegex(Channel chan, ArrayList<String> dateFormats, EpgAdvancedDummyChannel previewChannel) {
        // A blank date regex means today's date in the system default zone.
        LocalDate localDate = LocalDate.now();
        if (previewChannel.getDateRegex() == null || previewChannel.getDateRegex().isEmpty()) {
            extractedDate.setText("Blank Regex - Using Today's Date");
            localDateLabel.setText(localDate.toString());
        } else {
            RegexAEDService.RegexCaptureResult dateResult =
                RegexAEDService.getDateResult(previewChannel.getDateRegex(), chan, previewChannel);
            String date = dateResult.value();
            if (date == null) {
                extractedDate.setText(dateResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                // A null date makes updateLabel show FAILED for the non-simple path.
                localDate = null;
            } else {
                extractedDate.setText(date);
                localDate = RegexAEDService.getLocalDate(date, dateFormats);
                localDateLabel.setText(String.valueOf(localDate));
            }

        }
        return localDate;
    }

    private LocalTime getTimeRegex(Channel chan, ArrayList<String> timeformats, LocalDate localDate,
                                   EpgAdvancedDummyChannel previewChannel) {
        LocalTime localTime;
        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isEmpty()) {
            extractedTime.setText("BLANK REGEX");
            localTime = null;
        } else {
            RegexAEDService.RegexCaptureResult timeResult =
                RegexAEDService.getTimeResult(previewChannel.getTimeRegex(), chan, previewChannel);
            String time = timeResult.value();
            // Stays null unless the captured text parses with one of the time formats.
            localTime = null;
            if (time == null) {
                extractedTime.setText(timeResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                localTimeLabel.setText("");
                localDateTimeLabel.setText("");
                localOutputDateTimeLabel.setText("");
            } else {
                extractedTime.setText(time);
                localTime = RegexAEDService.getLocalTime(time, timeformats);
                if (localTime == null) {
                    localTimeLabel.setText(time + " not captured by format");
                    localDateTimeLabel.setText("");
                    localOutputDateTimeLabel.setText("");
                } else {
                    localTimeLabel.setText(String.valueOf(localTime));
                    updateComputedDateTimeLabels(localTime, localDate, previewChannel);
                }
            }

        }
        return localTime;
    }

    private void updateComputedDateTimeLabels(LocalTime localTime, LocalDate localDate,
                                              EpgAdvancedDummyChannel previewChannel) {
        if (localDate == null || localTime == null) {
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
            return;
        }
        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        ZoneId sourceZone = resolveZoneId(previewChannel.getTimeZone(), ZoneOffset.UTC);
        ZonedDateTime zonedDateTime = startTime.atZone(sourceZone);
        // For example, 19:30 on a summer date in America/New_York (UTC-4) shows as 23:30 UTC.
        localDateTimeLabel.setText(String.valueOf(zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
        // Without an output zone, this preview label uses the system default zone.
        ZoneId outputZone = resolveZoneId(previewChannel.getOutputTimeZone(), ZoneId.systemDefault());
        ZonedDateTime outputDateTime = zonedDateTime.withZoneSameInstant(outputZone);
        localOutputDateTimeLabel.setText(outputDateTime.format(getOutputTimeFormatter(previewChannel)));
    }

    /**
     * Returns an empty list for a blank regex, a bad regex or no match. updateLabel treats an
     * empty list as FAILED.
     */
    private List<String> getTitles(Channel chan, boolean withError, EpgAdvancedDummyChannel previewChannel) {
        List<String> parts;
        String titleRegex = previewChannel.getTitleRegex();
        if (titleRegex == null || titleRegex.isBlank()) {
            extractedTitle.setText(getTitleRegexPreviewText(titleRegex, previewChannel.isRegexBased()));
            return List.of();
        } else {
            parts = RegexAEDService.getAEDTitleParts(chan, previewChannel, previewChannel.getTitleRegex(), withError);
            if (parts.isEmpty()) {
                extractedTitle.setText("NO MATCH");
            } else {
                // The regex service reports a bad regex as a single entry starting with "ERROR -".
                // That entry must not be shown as a title.
                if (parts.getFirst().startsWith("ERROR -")) {
                    IPTVBoss.getErrorHandler().handleError("Failed to Parse Title", "There is an issue if you're Title Regex", parts.getFirst());
                    extractedTitle.setText("INVALID REGEX");
                    return List.of();
                }
                extractedTitle.setText(getTextFromParts(parts));
            }
            return parts;
        }
    }

    /**
     * Returns null when a title regex is present, so the caller shows the extracted parts instead.
     */
    static String getTitleRegexPreviewText(String titleRegex, boolean regexBased) {
        if (titleRegex == null || titleRegex.isBlank()) {
            return regexBased ? "BLANK REGEX" : "Using matched event title";
        }
        return null;
    }

    /**
     * The event title comes first, then the non-blank regex titles. For example, ("Final", ["",
     * "Game 7"]) gives ["Final", "Game 7"]. The result is unmodifiable.
     */
    static List<String> getEventPreviewTitles(String eventTitle, List<String> regexTitles) {
        List<String> titles = new ArrayList<>();
        if (eventTitle != null && !eventTitle.isBlank()) {
            titles.add(eventTitle);
        }
        if (regexTitles != null) {
            titles.addAll(regexTitles.stream()
                .filter(title -> title != null && !title.isBlank())
                .toList());
        }
        return List.copyOf(titles);
    }

    private String getTextFromParts(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // For example, ["A", "B"] is shown as "{A}, {B}".
            if (!sb.isEmpty()) sb.append(", ");
            sb.append("{").append(part).append("}");
        }
        return sb.toString();
    }

    private String getChannelNamePriorityLabel(AedChannelNamePriority priority) {
        // Any other priority, including null, is labelled "Edited Name".
        if (priority == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME) {
            return "Original Name";
        }
        return "Edited Name";
    }

    /**
     * Checks run in order: duplicate id, then alphanumeric (ids only), then empty. The regex
     * accepts an empty string, so the empty check is needed separately.
     */
    private boolean isValid(String newEpgId, EpgChannel channel, TextField sourceName, boolean epgid) {
        boolean nameExists = false;
        if (epgid) {
            if (!edit) {
                if (epgSource.getEpgChannel(newEpgId) != null) {
                    nameExists = true;
                }
            } else {
                // When editing, an id that already belongs to the channel being edited is not a
                // duplicate.
                EpgChannel chan = epgSource.getEpgChannel(newEpgId);
                if (chan != null) {
                    if (!chan.equals(channel)) {
                        nameExists = true;
                    }
                }
            }
        }

        if (nameExists) {
            invalidName(sourceName, alreadyInUse, true);
            return false;
        } else if (!newEpgId.matches("[a-zA-Z0-9]*") && epgid) {
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else if (newEpgId.isEmpty()) {
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else {
            validName(sourceName, alreadyInUse);
            return true;
        }
    }

    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        if (sameName) {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }
        ObservableList<String> styleClass = SourceName.getStyleClass();
        // Adds the style only once. validName removes every occurrence.
        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }
        alreadyInUse.setVisible(true);
    }

    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
    }

    private boolean isValid(TextField epgId, TextField epgTitle) {
        if (!isValid(epgId.getText(), originalChannel, epgId, true)) {
            return false;
        } else {
            // A title is only required when no sports or no leagues are selected.
            if (getSelectedSports().isEmpty() || leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty()) {
                return isValid(epgTitle.getText(), null, epgTitle, false);
            } else {
                return true;
            }
        }
    }

    private void updateGroupList() {
        // With no layout selected, the group list is left as it was.
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> groups = layoutComboBox.getSelectionModel().getSelectedItem().getLayoutGroups(Category.Type.LIVE);
            // List.sort is stable, so entries the order comparator ranks equal keep their natural
            // order from the first sort.
            Collections.sort(groups);
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            groupComboBox.setItems(FXCollections.observableList(groups));
        }
    }

    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    /**
     * Volatile, so a close from another thread is seen by the pending label callback.
     */
    private volatile boolean testerChannelSelectorClosed;

    void updateChannelList() {
        // Every call bumps the generation, even when the list is cleared. A background label load
        // started earlier is then dropped when it finishes, so a slow thread can't overwrite a
        // newer channel list.
        long generation = testerChannelLabelGeneration.incrementAndGet();
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null && groupComboBox.getSelectionModel().getSelectedItem() != null) {
            LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
            ArrayList<LayoutChannel> channels = null;
            // A linked group takes its channels from the group in the linked layout, not from its
            // own layout.
            if (group instanceof LinkedLayoutGroup) {
                LinkedLayoutGroup llg = (LinkedLayoutGroup) group;
                Layout layout = IPTVBoss.getLayoutManager().getLayout(llg.getLinkedLayoutId());
                channels = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(llg.getLinkedGroupId()));
            } else {
                channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
            }
            channels = removeDisabledChannels(channels);
            channels.sort(LayoutGroup.LayoutChannelOrderComparator);
            List<TesterChannelOption> options = channels.stream()
                .map(channel -> new TesterChannelOption(channel, getTesterChannelDisplayName(channel)))
                .toList();
            channelComboBox.setItems(FXCollections.observableArrayList(options));
            loadTesterChannelLabels(generation, options);
        } else {
            channelComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    private void loadTesterChannelLabels(long generation, List<TesterChannelOption> options) {
        // A fixed copy is taken so the background thread walks a list that later changes to the
        // combo box can't touch.
        List<TesterChannelOption> requestedOptions = List.copyOf(options);
        Thread thread = new Thread(() -> {
            List<TesterChannelOption> labelledOptions = requestedOptions.stream()
                .map(option -> new TesterChannelOption(
                    option.channel(),
                    getResolvedTesterChannelDisplayName(option.channel())
                ))
                .toList();
            Platform.runLater(() -> {
                // Runs on the FX thread. Results are thrown away if the selector was closed, or if
                // updateChannelList ran again after this load began.
                if (testerChannelSelectorClosed || generation != testerChannelLabelGeneration.get()) {
                    return;
                }
                // The new options are new record instances whose labels differ, so they don't
                // equal the old ones. The selection is carried over by the LayoutChannel instead.
                TesterChannelOption selected = channelComboBox.getSelectionModel().getSelectedItem();
                LayoutChannel selectedChannel = selected == null ? null : selected.channel();
                channelComboBox.setItems(FXCollections.observableArrayList(labelledOptions));
                if (selectedChannel != null) {
                    selectTesterChannel(selectedChannel);
                }
            });
        }, "aed-editor-channel-label-loader");
        // Daemon, so a pending label lookup never keeps the JVM alive on exit.
        thread.setDaemon(true);
        // A failed load is only logged. The combo box keeps the labels set by updateChannelList.
        thread.setUncaughtExceptionHandler((ignored, error) -> {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(
                    "AED channel label load failed: " + String.valueOf(error),
                    LogLevel.INFO
                );
            }
        });
        thread.start();
    }

}
