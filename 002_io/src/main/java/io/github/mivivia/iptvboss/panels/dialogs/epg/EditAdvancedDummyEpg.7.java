package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.services.regexai.RegexAiField;
import io.github.mivivia.iptvboss.services.regexai.RegexAiTimezoneMapper;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;

public class EditAdvancedDummyEpg {

    private ComboBox<Layout> layoutComboBox;

    private ComboBox<LayoutGroup> groupComboBox;

    private MultiSelectComboBox<BossLeague> leaguesComboBox;

    private ComboBox<TesterChannelOption> channelComboBox;

    private ComboBox<String> outputTimezoneOffset;

    private TextField epgIdField;

    private TextField epgTitleRegex;

    private TextField epgTimeRegex;

    private TextField timeFormat;

    private ComboBox<String> timezoneOffset;

    private TextField epgDateRegex;

    private TextField dateFormatRegex;

    private TextField channelNameRegex;

    private ComboBox<AedChannelNamePriority> channelNamePriority;

    private TextField titleFormat;

    private TextField descriptionFormat;

    private ComboBox<String> entryDuration;

    private TextField outputtimeFormat;

    private TextField nextEventFormat;

    private TextField nextEventDescriptionFormat;

    private TextField teamDelimiter;

    private TextField hoursBeforeField;

    private TextField hoursAfterField;

    private TextField signingOffLengthField;

    private TextField signingOffCutoffHourField;

    private TextField afterEvent;

    private TextField noEvent;

    private TextField epgLogo;

    private TextField epgCategory;

    /**
     * Raised while selections are changed programmatically, so listeners can skip their own list
     * rebuilds and preview refreshes.
     */
    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;

    private ComboBox<String> epgDuration;

    private CheckBox matchByDisplayName;

    private CheckBox matchByName;

    private CheckBox matchByLocation;

    private CheckBox matchByAbbreviation;

    private CheckBox allowFuzzyMatch;

    private CheckBox useAmericanLogo;

    private CheckBox regexFallback;

    private CheckBox normalize;

    private SearchableComboBox<EpgChannel> fallbackEpgid;

    /**
     * A tester choice pairing a layout channel with the text shown for it in the channel box.
     */
    record TesterChannelOption(LayoutChannel channel, String label) {
    }

    /**
     * Returns a new list of the enabled channels in the same order and leaves the input unchanged.
     */
    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel.isEnabled()) {
                toReturn.add(channel);
            }
        }
        return toReturn;
    }

    private Optional<AssignedPreviewTarget> findAssignedPreviewTarget(String epgId) {
        if (epgId == null || epgId.isBlank()) {
            return Optional.empty();
        }

        // Layouts are walked by name, case-insensitively with unnamed ones last, so when several
        // channels carry the same tvg-id the first match is stable across runs.
        Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
        List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        layouts.sort(Comparator.comparing(Layout::getName, safeStringComparator));

        for (Layout layout : layouts) {
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.LIVE);
            if (groups == null || groups.isEmpty()) {
                continue;
            }
            ArrayList<LayoutGroup> sortedGroups = new ArrayList<>(groups);
            // Natural order first, then the group-order comparator; List.sort is stable, so groups
            // with equal order keep their natural order as a tie-break.
            Collections.sort(sortedGroups);
            sortedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);

            for (LayoutGroup group : sortedGroups) {
                ArrayList<LayoutChannel> channels;
                // A linked group lists the channels of the group it points at in the other layout;
                // a broken link is skipped rather than ending the search.
                if (group instanceof LinkedLayoutGroup linkedGroup) {
                    Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
                    LayoutGroup linkedLayoutGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
                    if (linkedLayout == null || linkedLayoutGroup == null) {
                        continue;
                    }
                    channels = linkedLayout.getChannels(SelectionType.CATEGORY, linkedLayoutGroup);
                } else {
                    channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
                }

                for (LayoutChannel layoutChannel : removeDisabledChannels(channels)) {
                    Channel rawChannel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    // The tvg-id is compared ignoring case, and only enabled channels with a
                    // source channel can match.
                    if (rawChannel != null
                            && rawChannel.getTvgid() != null
                            && rawChannel.getTvgid().equalsIgnoreCase(epgId)) {
                        // The target holds the layout and group where the match was found, which
                        // for a linked group is the linking group, not the linked source.
                        return Optional.of(new AssignedPreviewTarget(layout, group, layoutChannel));
                    }
                }
            }
        }

        return Optional.empty();
    }

    private void selectPreviewTarget(AssignedPreviewTarget target) {
        // Both flags stay raised while the cascade runs so selection listeners neither rebuild
        // lists nor refresh the preview midway; finally clears them even if a step throws.
        suppressSelectionUpdates = true;
        suppressPreviewUpdates = true;
        try {
            // Order matters: each list must be rebuilt from the parent selection before the child
            // item can be selected in it.
            layoutComboBox.getSelectionModel().select(target.layout());
            updateGroupList();
            groupComboBox.getSelectionModel().select(target.group());
            updateChannelList();
            selectTesterChannel(target.channel());
            Channel rawChannel = IPTVBoss.getSourceManager().getChannel(target.channel());
            if (rawChannel != null) {
                updateChannelName();
            }
        } finally {
            suppressSelectionUpdates = false;
            suppressPreviewUpdates = false;
        }
    }

    private void openRegexAiDialog(Dialog<?> ownerDialog) {
        // Runs before the null checks below; it copes with a missing channel box by returning an
        // empty list.
        List<Channel> currentGroupChannels = getCurrentTesterGroupChannels();
        if (groupComboBox == null
                || groupComboBox.getSelectionModel().getSelectedItem() == null
                || currentGroupChannels.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            // The alert is only owned by the dialog once that dialog has a scene and window.
            if (ownerDialog != null && ownerDialog.getDialogPane().getScene() != null) {
                alert.initOwner(ownerDialog.getDialogPane().getScene().getWindow());
            }
            themeDialog(alert);
            alert.setTitle("No Tester Group Selected");
            alert.setHeaderText(null);
            alert.setContentText("Select a tester group with available channels first.");
            alert.showAndWait();
            return;
        }

        RegexAiSuggestionDialog suggestionDialog = new RegexAiSuggestionDialog(
                ownerDialog != null && ownerDialog.getDialogPane().getScene() != null
                        ? ownerDialog.getDialogPane().getScene().getWindow()
                        : null,
                layoutComboBox != null && layoutComboBox.getSelectionModel().getSelectedItem() != null
                        ? layoutComboBox.getSelectionModel().getSelectedItem().getName()
                        : "",
                groupComboBox.getSelectionModel().getSelectedItem().toString(),
                currentGroupChannels,
                channelComboBox != null && channelComboBox.getSelectionModel().getSelectedItem() != null
                        ? IPTVBoss.getSourceManager().getChannel(channelComboBox.getSelectionModel().getSelectedItem().channel())
                        : null,
                layoutComboBox == null ? null : layoutComboBox.getSelectionModel().getSelectedItem(),
                groupComboBox == null ? null : groupComboBox.getSelectionModel().getSelectedItem()
        );

        Optional<RegexAiSuggestionDialog.RegexAiSelection> result = suggestionDialog.showAndWait();
        result.ifPresent(selection -> {
            applyRegexAiSelection(selection);
            updateTestOutput();
        });
    }

    private List<Channel> getCurrentTesterGroupChannels() {
        LinkedHashMap<String, Channel> channelsByName = new LinkedHashMap<>();
        if (channelComboBox == null || channelComboBox.getItems() == null) {
            return new ArrayList<>();
        }

        for (TesterChannelOption option : channelComboBox.getItems()) {
            if (option == null || option.channel() == null) {
                continue;
            }
            LayoutChannel layoutChannel = option.channel();
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel == null) {
                continue;
            }
            // Channels are deduplicated by request name, so the first channel with a given name
            // wins and list order follows the tester list. Blank names are dropped.
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (channelName.isEmpty()) {
                continue;
            }
            channelsByName.putIfAbsent(channelName, channel);
        }
        return new ArrayList<>(channelsByName.values());
    }

    private void applyRegexAiSelection(RegexAiSuggestionDialog.RegexAiSelection selection) {
        if (selection == null || selection.suggestion() == null || selection.selectedFields() == null || selection.selectedFields().isEmpty()) {
            return;
        }

        boolean updated = false;
        // The non-short-circuit |= makes every selected field get applied even after one reports a
        // change.
        for (RegexAiField field : selection.selectedFields()) {
            String value = selection.suggestion().getValue(field);
            switch (field) {
                case EVENT_NAME_REGEX -> updated |= applyRegexAiTextFieldValue(epgTitleRegex, value);
                case EVENT_DATE_REGEX -> updated |= applyRegexAiTextFieldValue(epgDateRegex, value);
                case EVENT_TIME_REGEX -> updated |= applyRegexAiTextFieldValue(epgTimeRegex, value);
                case EVENT_DATE_FORMATS -> updated |= applyRegexAiTextFieldValue(dateFormatRegex, value);
                case EVENT_TIME_FORMATS -> updated |= applyRegexAiTextFieldValue(timeFormat, value);
                // Counts as an update whenever a value is given, even if no matching timezone item
                // is found and the selection stays as it was.
                case EVENT_TIMEZONE -> {
                    if (value != null && !value.isBlank()) {
                        applyRegexAiTimezone(value);
                        updated = true;
                    }
                }
                // Other suggestion fields are ignored here.
                default -> {
                }
            }
        }

        // The preview is only refreshed when something changed and no selection cascade is in
        // progress.
        if (updated && !suppressPreviewUpdates) {
            updateTestOutput();
        }
    }

    private void applyRegexAiTimezone(String timezoneValue) {
        if (timezoneOffset == null || timezoneOffset.getItems() == null || timezoneValue == null || timezoneValue.isBlank()) {
            return;
        }

        String mappedTimezone = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedTimezone == null || mappedTimezone.isBlank()) {
            return;
        }

        // Only an existing item can be selected, matched case-insensitively and selected with the
        // item's own spelling; an unknown zone leaves the current choice.
        for (String timezoneItem : timezoneOffset.getItems()) {
            if (timezoneItem.equalsIgnoreCase(mappedTimezone)) {
                timezoneOffset.getSelectionModel().select(timezoneItem);
                return;
            }
        }
    }

    /**
     * Where a channel with the wanted tvg-id was found, used to preselect the tester boxes.
     */
    private record AssignedPreviewTarget(Layout layout, LayoutGroup group, LayoutChannel channel) {
    }

    /**
     * MIN60 and any other constant give 60 minutes. A null argument makes the switch throw
     * NullPointerException.
     */
    private int getDuration(EpgDuration epgDuration) {
        return switch (epgDuration) {
            case MIN30 -> 30;
            case MIN120 -> 120;
            case MIN180 -> 180;
            case MIN240 -> 240;
            case MIN360 -> 360;
            default -> 60;
        };
    }

    /**
     * Labels must match exactly, case included; null or any other text gives MIN60. Labels come
     * from getDurationLabel, so the two switches must be kept in step.
     */
    private EpgDuration getEpgDuration(String duration) {
        if (duration == null) {
            return EpgDuration.MIN60;
        }
        
        return switch (duration) {
            case "30 Minutes" -> EpgDuration.MIN30;
            case "1 Hour" -> EpgDuration.MIN60;
            case "2 Hours" -> EpgDuration.MIN120;
            case "3 Hours" -> EpgDuration.MIN180;
            case "4 Hours" -> EpgDuration.MIN240;
            case "6 Hours" -> EpgDuration.MIN360;
            default -> EpgDuration.MIN60;
        };
    }

    /**
     * Null gives "3 Hours", while getEpgDuration turns null into MIN60. The switch has no default,
     * so a new EpgDuration constant will not compile until it is added here.
     */
    private String getDurationLabel(EpgDuration duration) {
        if (duration == null) {
            return "3 Hours";
        }
        return switch (duration) {
            case MIN30 -> "30 Minutes";
            case MIN60 -> "1 Hour";
            case MIN120 -> "2 Hours";
            case MIN180 -> "3 Hours";
            case MIN240 -> "4 Hours";
            case MIN360 -> "6 Hours";
        };
    }

    private EpgAdvancedDummyChannel buildAEDTemplateChannelFromForm() {
        EpgAdvancedDummyChannel channel = new EpgAdvancedDummyChannel();
        // A blank ID falls back to "aed-template", and the same value is used as both ID and
        // original ID.
        String outputId = epgIdField.getText() != null && !epgIdField.getText().isBlank()
                ? epgIdField.getText()
                : "aed-template";
        channel.setId(outputId);
        channel.setOriginalId(outputId);
        channel.setNames(new ArrayList<>());
        channel.setSourceId(-100);
        channel.setTitleRegex(epgTitleRegex.getText());
        channel.setTimeRegex(epgTimeRegex.getText());
        channel.setTimeFormat(timeFormat.getText());
        // Zones are stored as trimmed strings, with "" instead of null when nothing usable is
        // selected.
        channel.setTimeZone(sanitizeTemplateZoneId(timezoneOffset.getSelectionModel().getSelectedItem()));
        channel.setDateRegex(epgDateRegex.getText());
        channel.setDateFormat(dateFormatRegex.getText());
        channel.setChannelNameRegex(channelNameRegex.getText());
        channel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        channel.setTeamDelimiter(teamDelimiter.getText());
        channel.setLogo(epgLogo.getText());
        channel.setCategory(epgCategory.getText());
        channel.setOutputTimeFormat(outputtimeFormat.getText());
        channel.setNextEventFormat(nextEventFormat.getText());
        channel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        channel.setOutputTitleFormat(titleFormat.getText());
        channel.setOutputDescriptionFormat(descriptionFormat.getText());
        channel.setOutputTimeZone(sanitizeTemplateZoneId(outputTimezoneOffset.getSelectionModel().getSelectedItem()));
        channel.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        channel.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        channel.setBossEventWindowMinutes(getBossEventWindowMinutes());
        // Each number field is parsed with its matching default passed as the fallback for blank
        // or unparseable text.
        channel.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        channel.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
        channel.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        channel.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        channel.setAfterEventFormat(afterEvent.getText());
        channel.setNoEventFormat(noEvent.getText());
        channel.setRegexFallback(regexFallback.isSelected());
        // With no fallback channel chosen an empty string is stored.
        channel.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
        channel.setNormalizeOutput(normalize.isSelected());
        channel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        channel.setSimpleRegexDummy(isSimpleRegexDummySelected());
        // Sport and league IDs are comma-joined, for example "a,b", and are null rather than empty
        // when nothing is selected.
        channel.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        String selectedLeagueIds = leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()
                ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","))
                : null;
        channel.setLeagueIds(selectedLeagueIds);

        channel.setMatchByDisplayName(matchByDisplayName.isSelected());
        channel.setMatchByName(matchByName.isSelected());
        channel.setMatchByLocation(matchByLocation.isSelected());
        channel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        channel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
        // Defaults are normalised only after every form value has been set.
        AedDefaultsService.normalizeNewChannel(channel);
        // Set after normalising, so the stored timestamp is always 0 regardless of what
        // normalising does.
        channel.setSettingsUpdated(0L);
        return channel;
    }

    private void handleAedTemplateFileError(String action, File file, IOException exception) {
        Logger logger = getAedDialogLogger();
        String filePath = file == null ? "(unknown file)" : file.getAbsolutePath();
        // Both the message and the stack trace are logged at INFO.
        logger.write("Failed to " + action + " AED template: " + filePath, LogLevel.INFO);
        logger.write(exception, LogLevel.INFO);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        themeDialog(alert);
        // Only an action of "import", in any case, is titled as an import; any other action is
        // shown as an export failure.
        alert.setTitle("AED Template " + ("import".equalsIgnoreCase(action) ? "Import Failed" : "Export Failed"));
        alert.setHeaderText(null);
        alert.setContentText(
                "Failed to " + action + " the AED JSON file.\n\n"
                        + "File: " + filePath + "\n\n"
                        + "The file may be invalid, unreadable, or from an unsupported older format."
        );
        alert.showAndWait();
    }

    private Logger getAedDialogLogger() {
        // Prefers the XC server's logger, then the main logger, then the logger named "IPTVBoss".
        if (IPTVBoss.getXCServer() != null) {
            return IPTVBoss.getXCServer().getXcLogger();
        }
        if (IPTVBoss.getMainLogger() != null) {
            return IPTVBoss.getMainLogger();
        }
        return LoggerManager.getInstance().getLogger("IPTVBoss");
    }

    /**
     * Trims the value and treats null, blank, or the literal text "null" in any case as no zone.
     * For example, "  NULL " becomes "" and " Europe/London " becomes "Europe/London".
     */
    private String sanitizeTemplateZoneId(String zoneId) {
        if (zoneId == null) {
            return "";
        }
        String sanitized = zoneId.trim();
        if (sanitized.isEmpty() || sanitized.equalsIgnoreCase("null")) {
            return "";
        }
        return sanitized;
    }

    /**
     * An empty or invalid zone gives the fallback, which is returned unchanged even if it is null.
     */
    private ZoneId resolveZoneId(String zoneId, ZoneId fallbackZoneId) {
        String sanitizedZoneId = sanitizeTemplateZoneId(zoneId);
        if (sanitizedZoneId.isEmpty()) {
            return fallbackZoneId;
        }
        try {
            return ZoneId.of(sanitizedZoneId);
        } catch (DateTimeException e) {
            getAedDialogLogger().write(
                    "Invalid AED timezone: " + sanitizedZoneId + ". Using fallback zone " + fallbackZoneId + ".",
                    LogLevel.INFO
            );
            getAedDialogLogger().write(e, LogLevel.INFO);
            return fallbackZoneId;
        }
    }

    public CheckBox getUseAmericanLogo() {
        return useAmericanLogo;
    }

    public void setUseAmericanLogo(CheckBox useAmericanLogo) {
        this.useAmericanLogo = useAmericanLogo;
    }
}
