package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.CustomSportsLogoCatalog;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

public class LayoutEditorGUI {

    // General Layout Editor Group Fields
    private final ListView<LayoutGroup> groupsList;
    private final TextField groupName;

    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final CheckBox selectChannels;
    private final Button saveGroupButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false, new TextFormatter().format("layoutEditor.saveGroup"));
    private final Button healthCheckOptions = new Button(new TextFormatter().format("layoutEditor.healthCheckOptions"));
    private final CheckBox autoEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoDummyEpg"));
    private final CheckBox autoAdvancedEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoAdvancedEpg"));
    private final ComboBox<EpgAdvancedDummyChannel> advancedDummyChannelComboBox = new ComboBox<>();
    private boolean unsavedGroupChanges;
    private boolean updatingEditorFields;
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);
    private final CheckBox customSportsGroup;
    private final Button editSportsSort;
    private final Button favoriteTeams;
    private final Button refreshAED;
    private final TextField sportsNamePrefix = new TextField();
    private final ComboBox<Integer> sportsNamePadding = new ComboBox<>();
    private final ComboBox<CustomSportsLogoCatalog.LogoSet> sportsLogoSet = new ComboBox<>();
    private final TextField sportsLogoTemplate = new TextField();
    private final CheckBox overrideAedName = new CheckBox("Override AED name");
    private final CheckBox overrideAedLogo = new CheckBox("Override AED logo");
    private final CheckBox excludeLinearChannels = new CheckBox("Exclude linear channels from custom presentation");
    private final Label sportsPresentationPreview = new Label();
    private final VBox customSportsPresentationBox = new VBox();
    private final TitledPane customSportsPresentationSection = new TitledPane();

    // EPG Data Fields
    private SearchableComboBox<EpgSource> tvgsource;
    private SearchableComboBox<EpgChannel> tvgid;

    EpgRealChannel blankChan = new EpgRealChannel();

    private final EpgPreviewLoadControl epgPreviewLoadControl = new EpgPreviewLoadControl();
    private final ProgrammeCard previousProgrammeCard = new ProgrammeCard();
    private final ProgrammeCard currentProgrammeCard = new ProgrammeCard();
    private final ProgrammeCard nextProgrammeCard = new ProgrammeCard();
    private ProgrammeCard selectedProgrammeCard;
    private final AtomicLong epgProgrammeLoadSequence = new AtomicLong();

    /**
     * Holds one of three states. A failure has a reason and an empty list, an empty result has a
     * reason and no failure, and a success holds a copy of the list.
     */
    public record ProgrammePreviewResult(List<Programme> programmes, String emptyReason, String failureReason) {

        public boolean isFailure() { return failureReason != null; }

        /**
         * A failure is never reported as empty, even though its list is empty.
         */
        public boolean isEmpty() { return failureReason == null && programmes.isEmpty(); }

        static ProgrammePreviewResult success(List<Programme> programmes) {
            return new ProgrammePreviewResult(List.copyOf(programmes), null, null);
        }

        static ProgrammePreviewResult empty(String reason) {
            return new ProgrammePreviewResult(List.of(), reason, null);
        }

        static ProgrammePreviewResult failure(String reason) {
            return new ProgrammePreviewResult(List.of(), null, reason);
        }
    }

    private void updateEpgProgrammeCards() {
        // The sequence is bumped before any early return, so every call makes any load still
        // running stale, even when the cards are hidden or nothing is selected.
        var loadRequest = epgProgrammeLoadSequence.incrementAndGet();
        if (!IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards() || tvgsource == null
                || tvgid == null) {
            return;
        }

        var selectedSource = tvgsource.getSelectedItem();
        var selectedEpgChannel = tvgid.getSelectedItem();
        var selectedLayoutChannel = channelList.getSelectionModel().getSelectedItem();
        if (selectedSource == null || selectedEpgChannel == null || selectedSource.getSourceid() == -200
                || selectedEpgChannel == blankChan || selectedLayoutChannel == null) {
            epgPreviewLoadControl.update(null, false, this::updateEpgProgrammeCards);
            clearEpgProgrammeCards();
            return;
        }

        // This method is passed as the callback, so any re-run goes through the same sequence
        // check.
        if (!epgPreviewLoadControl.update(selectedSource, false, this::updateEpgProgrammeCards)) {
            clearEpgProgrammeCards();
            return;
        }

        // "now" is read once on the FX thread, so loading, the AED anchor and classification all
        // use the same instant.
        var now = Instant.now().getEpochSecond();
        var epgId = selectedEpgChannel.getOriginalId();
        var advanced = selectedSource.getSourceid() == -100
                && selectedEpgChannel instanceof EpgAdvancedDummyChannel;
        var thread = new Thread(() -> {
            AedResolutionContext preview = null;
            ProgrammePreviewResult result;
            try {
                if (advanced) {
                    preview = AedResolutionContext.loadCachedAll()
                            .withAnchor(Instant.ofEpochSecond(now));
                }
                var programmes = loadEpgProgrammeCards(selectedSource, selectedEpgChannel,
                        selectedLayoutChannel, epgId, now, preview);
                // Sorting comes before card selection. The plain loop keeps the last ended item as
                // previous and the first future item as next, and the advanced pick takes its
                // neighbours by index, so both depend on ascending order.
                programmes.sort(Comparator.naturalOrder());
                result = programmes.isEmpty()
                        ? ProgrammePreviewResult.empty("no programmes")
                        : ProgrammePreviewResult.success(programmes);
            } catch (RuntimeException ex) {
                result = ProgrammePreviewResult.failure(
                        ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
                // selectedLayoutChannel is non-null here, because the guard above returned early
                // otherwise.
                IPTVBoss.getMainLogger().write("Layout preview failed channel="
                        + selectedLayoutChannel.getId() + " tvgId=" + epgId + " error=" + ex,
                        LogLevel.INFO);
            }

            var programmes = result.programmes();
            Programme previous = null;
            Programme current = null;
            Programme next = null;
            if (advanced) {
                var channel = IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
                var eventStart = EpgWriter.getAssignedProgrammeEventStart(preview, channel);
                var advancedCards = selectAdvancedDummyProgrammeCards(programmes, eventStart);
                previous = advancedCards[0];
                current = advancedCards[1];
                next = advancedCards[2];
            } else if (programmes != null) {
                for (var item : programmes) {
                    if (item.getStart_timestamp() <= now && item.getStop_timestamp() > now) {
                        current = item;
                    } else if (item.getStop_timestamp() <= now) {
                        previous = item;
                    } else if (item.getStart_timestamp() > now && next == null) {
                        next = item;
                    }
                }
            }
            var finalPrevious = previous;
            var finalCurrent = current;
            var finalNext = next;
            Platform.runLater(() -> {
                // A result is applied only if no newer request started meanwhile and the cards are
                // still enabled; otherwise it is dropped.
                if (loadRequest == epgProgrammeLoadSequence.get()
                        && IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards()) {
                    showProgramme(previousProgrammeCard, finalPrevious);
                    showProgramme(currentProgrammeCard, finalCurrent);
                    showProgramme(nextProgrammeCard, finalNext);
                    // A card the user has selected keeps the inline preview; otherwise the current
                    // card shows it.
                    showInlineFullPreview(selectedProgrammeCard == null
                            ? currentProgrammeCard : selectedProgrammeCard);
                }
            });
        }, "layout-editor-epg-programmes");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fills three slots (previous, current, next), leaving a slot null when there is no neighbour.
     * The current item is the one covering masterEventStart. Failing that, it is the first item
     * whose decoded title contains "live". Failing that, it is the longest item.
     */
    static Programme[] selectAdvancedDummyProgrammeCards(List<Programme> programmes,
            Long masterEventStart) {
        Programme[] cards = new Programme[3];
        if (programmes == null || programmes.isEmpty()) return cards;
        int liveIndex = -1;
        if (masterEventStart != null) {
            for (var i = 0; i < programmes.size(); i++) {
                var p = programmes.get(i);
                if (p.getStart_timestamp() <= masterEventStart
                        && p.getStop_timestamp() > masterEventStart) {
                    liveIndex = i;
                    break;
                }
            }
        }
        // An item titled "live" replaces any longest item found earlier in the loop. For durations
        // 30, 120 and 120 minutes with no "live" title, index 1 wins, because ties keep the
        // earlier item.
        if (liveIndex < 0) {
            long longest = Long.MIN_VALUE;
            for (var i = 0; i < programmes.size(); i++) {
                var p = programmes.get(i);
                var title = Utils.decodeBase64(p.getTitle());
                if (title != null && title.toLowerCase(Locale.ROOT).contains("live")) {
                    liveIndex = i;
                    break;
                }
                long duration = p.getStop_timestamp() - p.getStart_timestamp();
                if (duration > longest) {
                    longest = duration;
                    liveIndex = i;
                }
            }
        }
        if (liveIndex < 0) return cards;
        if (liveIndex > 0) cards[0] = programmes.get(liveIndex - 1);
        cards[1] = programmes.get(liveIndex);
        if (liveIndex + 1 < programmes.size()) cards[2] = programmes.get(liveIndex + 1);
        return cards;
    }

    private ArrayList<Programme> loadEpgProgrammeCards(EpgSource selectedSource, EpgChannel selectedEpgChannel,
                                                       LayoutChannel selectedLayoutChannel, String epgId, long now,
                                                       AedResolutionContext preview) {
        if (selectedSource.getSourceid() == -300) {
            if (selectedLayoutChannel == null) return new ArrayList<>();
            var channel = IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
            if (channel == null) return new ArrayList<>();
            // Keeps only the digits of the tvg id; a null id gives "". For channel "Sports 2 HD"
            // with tvg id "x.45", the id becomes "Sports2HD.d45".
            var dummyId = channel.getTvgid() == null ? ""
                    : channel.getTvgid().replaceAll("[^0-9]", "");
            var fallbackId = channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + dummyId;
            var dummyEpgIds = new HashMap<Integer, ArrayList<String>>();
            dummyEpgIds.put(-300, new ArrayList<>(List.of(fallbackId)));
            return IPTVBoss.getEpgWriter().getDummyEpgPrograms(selectedSource, fallbackId, dummyEpgIds,
                    false, channel.getChannelname());
        }
        if (selectedSource.getSourceid() == -100
                && selectedEpgChannel instanceof EpgAdvancedDummyChannel aed) {
            if (selectedLayoutChannel == null) return new ArrayList<>();
            var channel = IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
            if (channel == null) return new ArrayList<>();
            var layout = IPTVBoss.getLayoutManager().getLayoutGroup(selectedLayoutChannel);
            // Reuses the context anchored to "now" when the worker built one. Otherwise it loads a
            // fresh context with no anchor.
            var aedPreview = preview == null ? AedResolutionContext.loadCachedAll() : preview;
            if (!aedPreview.isAvailable()) return new ArrayList<>();
            // The AED resolved from the context by epgId takes priority; the selected combo item
            // is used only when that lookup gives null.
            return new EpgWriter().getAdvancedDummyEpgProgramsPreview(selectedSource,
                    aedPreview.aed(epgId) == null ? aed : aedPreview.aed(epgId), channel,
                    new SourceManager.AdvancedDummyDetails(channel, layout), aedPreview, Instant.ofEpochSecond(now));
        }
        // 172_800 seconds is 48 hours, so programmes from two days back are loaded along with
        // later ones.
        return selectedSource.getLoadedProgrammes(epgId, now - 172_800L, -1);
    }

    private void showProgramme(ProgrammeCard card, Programme programme) {
        if (programme == null) {
            card.clear();
            return;
        }
        var zone = ZoneId.systemDefault();
        var start = Instant.ofEpochSecond(programme.getStart_timestamp()).atZone(zone);
        var stop = Instant.ofEpochSecond(programme.getStop_timestamp()).atZone(zone);
        var use24 = IPTVBoss.getConfig().isUse24HourTime();
        // For example, 13:05 renders as "13:05" in 24-hour mode and as "1:05 PM" otherwise.
        var timeFormatter = use24 ? DateTimeFormatter.ofPattern("HH:mm") : DateTimeFormatter.ofPattern("h:mm a");
        var title = start.format(timeFormatter) + " - " + stop.format(timeFormatter);
        var tooltipTime = formatProgrammeTooltipTime(start, stop, timeFormatter);
        card.show(programme, title, tooltipTime);
    }

    /**
     * A same-day item gives "EEE, MMM d, uuuu • start - stop". An item crossing midnight shows the
     * date on both ends. The date formatter takes the time formatter's locale, so day and month
     * names match it.
     */
    static String formatProgrammeTooltipTime(ZonedDateTime start, ZonedDateTime stop, DateTimeFormatter timeFormatter) {
        var dateFormatter = DateTimeFormatter.ofPattern("EEE, MMM d, uuuu")
                .withLocale(timeFormatter.getLocale());
        if (start.toLocalDate().equals(stop.toLocalDate())) {
            return start.format(dateFormatter) + " \u2022 " + start.format(timeFormatter) + " - "
                    + stop.format(timeFormatter);
        }
        return start.format(dateFormatter) + " " + start.format(timeFormatter) + " - "
                + stop.format(dateFormatter) + " " + stop.format(timeFormatter);
    }

    /**
     * Returns null when no source is selected, the channel is null or it has no tvg id. Otherwise
     * the lookup is by the channel's output id.
     */
    public EpgChannel getEpgChannel(Channel m3uChan) {
        var epgSource = tvgsource.getSelectedItem();
        if (epgSource == null) {
            return null;
        }

        if (m3uChan == null) {
            return null;
        }

        var outputId = m3uChan.getTvgid();
        if (outputId == null) {
            return null;
        }

        return epgSource.getEgpChannelFromOutputId(outputId);
    }

    private void scrollComboBox(EpgChannel selectedItem) {
    }

    public void updateGroup() {
        // Refilling the fields while navigation is pending or edits are unsaved would overwrite
        // the user's edits, so the method returns instead.
        if (editorNavigation.isPending() || unsavedGroupChanges) {
            return;
        }
        unsavedGroupChanges = false;
        // The flag marks the field updates below as programmatic. It is cleared before
        // updateSaveButtonState runs.
        updatingEditorFields = true;
        // Only the first selected group fills the fields. With several selected, the per-group
        // fields stay disabled but channel selection stays enabled.
        boolean multiSelect = groupsList.getSelectionModel().getSelectedItems().size() > 1;
        LayoutGroup selected = null;
        if (!groupsList.getSelectionModel().getSelectedItems().isEmpty()) {
            selected = groupsList.getSelectionModel().getSelectedItems().getFirst();
        }
        if (selected == null) {
            // Disable All Group Fields
            groupName.setText("");
            groupName.setDisable(true);
            autoEpgCheckbox.setDisable(true);
            autoEpgCheckbox.setSelected(false);
            autoAdvancedEpgCheckbox.setDisable(true);
            autoAdvancedEpgCheckbox.setSelected(false);
            advancedDummyChannelComboBox.setDisable(true);
            customSportsGroup.setDisable(true);
            healthCheckOptions.setDisable(true);
            favoriteTeams.setDisable(true);
            refreshAED.setDisable(true);
            editSportsSort.setDisable(true);
            setCustomSportsPresentationEnabled(false);
            clearCustomSportsPresentationFields();
            editSportsSort.setTooltip(null);
            updateChannelCount(false, null);
            updateLinkedGroup(false, null);
            saveGroupButton.setDisable(true);
            selectChannels.setDisable(true);

        } else {
            if (multiSelect) {
                // Disable Multi Select
                groupName.setText("");
                groupName.setDisable(true);
                autoEpgCheckbox.setDisable(true);
                autoEpgCheckbox.setSelected(false);
                autoAdvancedEpgCheckbox.setDisable(true);
                customSportsGroup.setDisable(true);
                healthCheckOptions.setDisable(true);
                favoriteTeams.setDisable(true);
                editSportsSort.setDisable(true);
                editSportsSort.setTooltip(null);
                setCustomSportsPresentationEnabled(false);
                clearCustomSportsPresentationFields();
                autoAdvancedEpgCheckbox.setSelected(false);
                advancedDummyChannelComboBox.setDisable(true);
                updateChannelCount(false, selected);
                updateLinkedGroup(false, null);
                saveGroupButton.setDisable(true);
                selectChannels.setDisable(false);
            } else {
                // group name
                groupName.setDisable(false);
                groupName.setText(selected.getName());
                // Auto EPG Checkbox

                autoEpgCheckbox.setSelected(selected.isAutoChannelEPG());
                autoEpgCheckbox.setDisable(false);

                // Auto Advanced EPG
                autoAdvancedEpgCheckbox.setDisable(false);
                autoAdvancedEpgCheckbox.setSelected(false);
                // The combo items are refreshed from the EPG manager on every call, before the
                // group's channel is selected in it.
                advancedDummyChannelComboBox.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getAdvancedDummyChannels()));
                var epg = getDummyChannel(selected.getEpgid());
                if (epg != null) {
                    advancedDummyChannelComboBox.getSelectionModel().select(epg);
                }
                if (selected.isAutoAdvanceEpg()) {
                    advancedDummyChannelComboBox.setDisable(false);
                } else {
                    advancedDummyChannelComboBox.setDisable(true);
                }
                autoAdvancedEpgCheckbox.setSelected(selected.isAutoAdvanceEpg());

                // channel counts
                updateChannelCount(true, selected);

                // Linked Playlists
                if (selected instanceof LinkedLayoutGroup linked) {
                    updateLinkedGroup(true, linked);
                } else {
                    updateLinkedGroup(false, null);
                }

                // Sports Group //
                customSportsGroup.setDisable(false);
                customSportsGroup.setSelected(selected.isCustomSportsGroup());

                // Health Check //
                healthCheckOptions.setDisable(false);

                // Fav Teams //
                if (customSportsGroup.isSelected()) {
                    favoriteTeams.setDisable(false);
                    editSportsSort.setDisable(false);
                    editSportsSort.setTooltip(new Tooltip(getSportsSettingsSummary(selected)));
                    setCustomSportsPresentationEnabled(true);
                } else {
                    favoriteTeams.setDisable(true);
                    editSportsSort.setDisable(true);
                    editSportsSort.setTooltip(null);
                    setCustomSportsPresentationEnabled(false);
                }
                // The presentation fields are filled even when the group is not a custom sports
                // group, so turning it on shows the stored values.
                sportsNamePrefix.setText(selected.getSportsNamePrefix());
                sportsNamePadding.setValue(selected.getSportsNamePadding());
                sportsLogoSet.getSelectionModel().select(CustomSportsLogoCatalog.find(selected.getSportsLogoSet()));
                sportsLogoTemplate.setText(selected.getSportsLogoTemplate());
                overrideAedName.setSelected(selected.isOverrideAedName());
                overrideAedLogo.setSelected(selected.isOverrideAedLogo());
                excludeLinearChannels.setSelected(selected.isExcludeLinearChannels());

                // Advanced Dummy Channels //
                refreshAED.setDisable(false);

                // Save starts disabled after loading; updateSaveButtonState at the end decides the
                // final state.
                saveGroupButton.setDisable(true);
                selectChannels.setDisable(false);

                selectChannels.setDisable(false);
            }
        }
        updateGroupStreamPriority();
        updatingEditorFields = false;
        updateSaveButtonState();
    }

    private void setCustomSportsPresentationEnabled(boolean enabled) {
        customSportsPresentationBox.setDisable(!enabled);
        customSportsPresentationSection.setExpanded(enabled);
    }

    private void clearCustomSportsPresentationFields() {
        sportsNamePrefix.setText("");
        // 2 matches the padding the preview assumes when no value is set.
        sportsNamePadding.setValue(2);
        sportsLogoSet.getSelectionModel().clearSelection();
        sportsLogoTemplate.setText("");
        overrideAedName.setSelected(false);
        overrideAedLogo.setSelected(false);
        excludeLinearChannels.setSelected(false);
        updateCustomSportsPresentationPreview();
    }

    private void updateCustomSportsPresentationPreview() {
        // The preview renders the number 1 with the chosen padding. A blank prefix leaves the
        // channel name unchanged. A logo template, when present, takes priority over the logo set.
        var prefix = sportsNamePrefix.getText() == null ? "" : sportsNamePrefix.getText().trim();
        var padding = sportsNamePadding.getValue() == null
                ? 2 : sportsNamePadding.getValue().intValue();
        var channelName = prefix.isBlank() ? "(channel name unchanged)"
                : prefix + " " + CustomSportsPresentationResolver.renderTemplate("{num}", 1, padding);
        var template = sportsLogoTemplate.getText() == null ? "" : sportsLogoTemplate.getText().trim();
        var selectedLogoSet = sportsLogoSet.getValue();
        var logo = template.isBlank() && selectedLogoSet != null
                ? selectedLogoSet.render(1, padding)
                : CustomSportsPresentationResolver.renderTemplate(template, 1, padding);
        var logoDigits = template.isBlank() && selectedLogoSet != null
                ? " (logo " + selectedLogoSet.numberDescription() + ")" : "";
        sportsPresentationPreview.setText(logo == null || logo.isBlank()
                ? "Preview: " + channelName : "Preview: " + channelName + " \u2022 " + logo + logoDigits);
    }

    public void refreshStreamPriorityControls() {
        // Restoring the previous value, rather than false, keeps the flag set when this runs
        // during updateGroup. The finally block restores it even if an update throws.
        var restore = updatingEditorFields;
        updatingEditorFields = true;
        try {
            updateChannelStreamPriority();
            updateGroupStreamPriority();
        } finally {
            updatingEditorFields = restore;
        }
    }

}
