package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Spinner;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class EditAdvancedDummyEpg {
    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel;
    private Label localDateLabel;
    private Label localDateTimeLabel;
    private Label localOutputDateTimeLabel;
    private Label extractedChannelName;
    private Label nextEventFormatLabel;
    private Label nextEventDescriptionFormatLabel;
    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private Label fallbackTesterSourceLabel;
    private Label testerOutputWindowNotice;
    private ImageView outputSampleLogoView;
    private Spinner<Integer> bossEventWindowMinutes;
    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;
    private CheckBox allowFuzzyMatch;
    private CheckBox simpleRegexDummy;
    private CheckBox useAmericanLogo;
    private SearchableComboBox<EpgChannel> fallbackEpgid;
    private HBox matchBox;

    /**
     * Matches outputId ignoring case, and the first match wins. A null or empty id returns null,
     * meaning no fallback.
     */
    private EpgChannel getSelectedItem(String fallBackId) {
        if (fallBackId == null || fallBackId.isEmpty()) {
            return null;
        }
        for (EpgChannel epgChannel : fallbackEpgid.getItems()) {
            if (epgChannel != null && epgChannel.getOutputId() != null && epgChannel.getOutputId().equalsIgnoreCase(fallBackId)) {
                return epgChannel;
            }
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when the channel has no stored names.
     */
    private static String firstStoredName(EpgChannel channel) {
        if (channel == null || channel.getNames() == null || channel.getNames().isEmpty()) {
            return "";
        }
        return channel.getNames().getFirst();
    }

    /**
     * Saves the selected league uids before setItems replaces the list. They are re-selected
     * afterwards by uid, case-insensitively, against the new items. Retained uids that no longer
     * belong to any selected sport are silently dropped.
     */
    private void updateLeagueList(boolean setDefaults) {
        List<BossSport> selectedSports = getSelectedSports();
        LinkedHashSet<String> retainedLeagueIds = new LinkedHashSet<>();
        if (leaguesComboBox.getSelectedItems() != null) {
            for (BossLeague selectedLeague : leaguesComboBox.getSelectedItems()) {
                retainedLeagueIds.add(selectedLeague.uid());
            }
        }

        if (!selectedSports.isEmpty()) {
            LinkedHashMap<String, BossLeague> availableLeagues = new LinkedHashMap<>();
            Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
            // Sports are walked in name order and each sport's leagues in display-name order.
            // putIfAbsent keeps the first league seen for a duplicate uid, so it takes the
            // position of the alphabetically first sport. Null names sort last.
            selectedSports.stream()
                .sorted(Comparator.comparing(BossSport::name, safeStringComparator))
                .forEach(sport -> IPTVBoss.getEpgManger().getBossLeaguesForSport(sport.uid())
                    .stream()
                    .sorted(Comparator.comparing(BossLeague::displayNameOrName, safeStringComparator))
                    .forEach(league -> availableLeagues.putIfAbsent(league.uid(), league)));

            // Previously selected leagues first, then by name
            List<BossLeague> sortedLeagues = new ArrayList<>(availableLeagues.values());
            // false sorts before true, so leagues that were already selected come first, then the
            // rest by display name.
            sortedLeagues.sort(Comparator
                .comparing((BossLeague league) -> !retainedLeagueIds.contains(league.uid()))
                .thenComparing(BossLeague::displayNameOrName, safeStringComparator));

            leaguesComboBox.setItems(FXCollections.observableList(sortedLeagues));
            for (String leagueId : retainedLeagueIds) {
                BossLeague selectedLeague = getLeagueComboItemByUid(leagueId);
                if (selectedLeague != null) {
                    leaguesComboBox.setItemAsSelected(selectedLeague);
                }
            }

            updateCheckBoxes(true);

            // Applies only when exactly one sport is selected and its uid equals "s:espn_plus",
            // ignoring case. The disabled state is updated even when setDefaults is false.
            boolean espnPlusOnly = selectedSports.size() == 1 && selectedSports.getFirst().uid().equalsIgnoreCase("s:espn_plus");
            if (espnPlusOnly) {
                matchByLocation.setDisable(true);
                matchByAbbreviation.setDisable(true);
            } else {
                matchByLocation.setDisable(false);
                matchByAbbreviation.setDisable(false);
            }

            if (setDefaults) {
                if (espnPlusOnly) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(false);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(true);
                } else if (selectedSports.size() > 1) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    // The logo option defaults to on only if none of the selected sport uids,
                    // lowercased, is in the vs-sports set.
                    setSportsUseAmericanLogoSelection(selectedSports.stream().allMatch(sport -> !IPTVBoss.getVsSports().contains(sport.uid().toLowerCase())));
                } else {
                    BossSport sport = selectedSports.getFirst();
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(!IPTVBoss.getVsSports().contains(sport.uid().toLowerCase()));
                }
            }
            refreshInheritedFieldPrompts();
        } else {
            // With no sport selected, the leagues are emptied and deselected, the matching
            // controls are hidden and the simple-regex option is shown.
            leaguesComboBox.setItems(FXCollections.observableList(new ArrayList<>()));
            leaguesComboBox.clearSelection();
            updateCheckBoxes(false);
            refreshInheritedFieldPrompts();
        }
    }

    /**
     * The simple-regex checkbox is always shown opposite to the sports-matching controls. The null
     * checks let the dialog build without those two checkboxes.
     */
    private void updateCheckBoxes(boolean toggle) {
        matchBox.setVisible(toggle);
        allowFuzzyMatch.setVisible(toggle);
        if (simpleRegexDummy != null) {
            simpleRegexDummy.setVisible(!toggle);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setVisible(toggle);
        }
        refreshInheritedFieldPrompts();
    }

    private void setModeDependentCheckboxSelections(boolean simpleRegexDummy, boolean sportsUseAmericanLogo) {
        if (this.simpleRegexDummy != null) {
            this.simpleRegexDummy.setSelected(simpleRegexDummy);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(sportsUseAmericanLogo);
        }
    }

    private void setSportsUseAmericanLogoSelection(boolean selected) {
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(selected);
        }
    }

    /**
     * True only when at least one league and at least one sport are both selected.
     */
    private boolean hasActiveSportsMatching() {
        return leaguesComboBox != null
            && leaguesComboBox.getSelectedItems() != null
            && !leaguesComboBox.getSelectedItems().isEmpty()
            && !getSelectedSports().isEmpty();
    }

    private boolean isSimpleRegexDummySelected() {
        return simpleRegexDummy != null && simpleRegexDummy.isSelected();
    }

    private boolean isSportsUseAmericanLogoSelected() {
        return useAmericanLogo != null && useAmericanLogo.isSelected();
    }

    /**
     * Uids are compared ignoring case. A null or empty uid, or a missing combo, yields null.
     */
    private BossSport getSportComboItemByUid(String sportUid) {
        if (sportUid == null || sportUid.isEmpty() || sportsComboBox == null || sportsComboBox.getItems() == null) {
            return null;
        }
        for (BossSport sport : sportsComboBox.getItems()) {
            if (sport != null && sport.uid().equalsIgnoreCase(sportUid)) {
                return sport;
            }
        }
        return null;
    }

    /**
     * Returns a new list so callers can sort or stream it without touching the combo's selection.
     * Returns an empty list when the combo or its selection is absent.
     */
    private List<BossSport> getSelectedSports() {
        if (sportsComboBox == null || sportsComboBox.getSelectedItems() == null) {
            return List.of();
        }
        return new ArrayList<>(sportsComboBox.getSelectedItems());
    }

    private List<String> getSelectedSportIds() {
        return getSelectedSports().stream().map(BossSport::uid).toList();
    }

    private String getLeagueDisplayName(BossLeague league) {
        if (league == null) {
            return "";
        }
        // The sport prefix is added only if the league's sport is among the combo items, for
        // example "Soccer - Premier League". Otherwise only the league name is shown.
        BossSport sport = getSportComboItemByUid(league.sportUid());
        if (sport == null) {
            return league.displayNameOrName();
        }
        return sport.name() + " - " + league.displayNameOrName();
    }

    private BossLeague getLeagueComboItemByUid(String leagueUid) {
        if (leagueUid == null || leagueUid.isEmpty() || leaguesComboBox == null || leaguesComboBox.getItems() == null) {
            return null;
        }
        for (BossLeague league : leaguesComboBox.getItems()) {
            if (league != null && league.uid().equalsIgnoreCase(leagueUid)) {
                return league;
            }
        }
        return null;
    }

    private VBox createSection(String title, Node... children) {
        VBox section = new VBox();
        section.setSpacing(8);
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        section.getChildren().addAll(children);
        return section;
    }

    private HBox createCompactMatchingGroup(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold;");

        HBox content = new HBox(children);
        content.setSpacing(10);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(4, 6, 4, 6));
        content.setStyle("-fx-border-color: -fx-box-border; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-background-radius: 4px;");

        HBox group = new HBox(titleLabel, content);
        group.setSpacing(6);
        group.setAlignment(Pos.CENTER_LEFT);
        return group;
    }

    /**
     * Removes the node only when its parent is a Pane. Any other parent is left untouched.
     */
    private void detachFromParent(Node node) {
        if (node != null && node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    private VBox createTitledSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");
        VBox section = createSection(null, children);
        // The title is inserted at index 0 so it sits above the supplied children.
        section.getChildren().add(0, titleLabel);
        return section;
    }

    private VBox createTitledSectionWithRightNode(String title, Node rightNode, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        Region spacer = new Region();
        // The spacer absorbs all extra width, pushing rightNode to the right edge of the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox header = new HBox(titleLabel, spacer, rightNode);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(12);

        VBox section = createSection(null, children);
        section.getChildren().add(0, header);
        return section;
    }

    private Label createTesterValueLabel() {
        Label valueLabel = new Label();
        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        // A zero minimum width with an unbounded maximum lets the value shrink and wrap inside the
        // row instead of widening it. CLIP avoids an ellipsis.
        valueLabel.setMinWidth(0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        return valueLabel;
    }

    private HBox createTesterRow(String labelText, Label valueLabel) {
        // Default label column is 210 px wide, with 10 px spacing from the overload below.
        return createTesterRow(labelText, valueLabel, 210);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth) {
        return createTesterRow(labelText, valueLabel, labelWidth, 10);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth, double spacing) {
        Label rowLabel = new Label(labelText + ":");
        // Fixing min and pref width keeps value columns aligned across rows.
        rowLabel.setMinWidth(labelWidth);
        rowLabel.setPrefWidth(labelWidth);
        rowLabel.setAlignment(Pos.TOP_LEFT);

        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        valueLabel.setMinWidth(0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(valueLabel, Priority.ALWAYS);

        HBox row = new HBox(rowLabel, valueLabel);
        row.setSpacing(spacing);
        row.setAlignment(Pos.TOP_LEFT);
        row.setFillHeight(true);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private void themeDialog(Dialog<?> themedDialog) {
        IPTVBoss.initDialogOwner(themedDialog);
        themedDialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Every input event in the dialog restarts the shared application transition from the
        // start.
        themedDialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
    }

    private ListCell<TesterChannelOption> createTesterChannelCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(TesterChannelOption item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so the graphic is cleared and empty cells get blank text to
                // avoid showing a previous item.
                setGraphic(null);
                setText(empty || item == null ? "" : item.label());
            }
        };
    }

    private void selectTesterChannel(LayoutChannel channel) {
        if (channel == null || channelComboBox == null) {
            return;
        }
        for (TesterChannelOption option : channelComboBox.getItems()) {
            // Matches by reference (==), not equals. If no option holds this exact channel, the
            // selection is cleared rather than left stale.
            if (option != null && option.channel() == channel) {
                channelComboBox.getSelectionModel().select(option);
                return;
            }
        }
        channelComboBox.getSelectionModel().clearSelection();
    }

    private String getTesterChannelDisplayName(LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            return "";
        }
        String channelName = layoutChannel.getChannelKey();
        if (channelName == null || channelName.isBlank()) {
            // A blank channel key falls back to the id, for example id 42 gives "Channel 42".
            channelName = "Channel " + layoutChannel.getId();
        }
        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String getResolvedTesterChannelDisplayName(LayoutChannel layoutChannel) {
        // If no source channel resolves, this uses the layout channel's own name. A blank resolved
        // name also falls back to it before the prefix is applied.
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            return getTesterChannelDisplayName(layoutChannel);
        }

        String channelName = channel.getChannelname();
        if (channelName == null || channelName.isBlank()) {
            channelName = getTesterChannelDisplayName(layoutChannel);
        }

        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && source.getPrefix() != null && !source.getPrefix().isBlank()) {
            // Where the source prefix goes depends on isUseAsPrefix. For example, prefix "UK| "
            // with name "News" gives "UK| News", or "NewsUK| " when it is appended. A blank prefix
            // is ignored.
            channelName = source.isUseAsPrefix() ? source.getPrefix() + channelName : channelName + source.getPrefix();
        }

        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String addTesterChannelNumber(LayoutChannel layoutChannel, String channelName) {
        // A number is shown only when channel numbers are enabled in config and the channel is
        // enabled. A custom number of -1 means none is set, so the regular channel number is used.
        // Example: custom 7 with name "News" gives "7: News".
        if (IPTVBoss.getConfig().isUseChannelNumbers() && layoutChannel.isEnabled()) {
            String channelNumber = layoutChannel.getCustomChannelNumber() != -1 ? Integer.toString(layoutChannel.getCustomChannelNumber()) : layoutChannel.getChannelNumber();
            return channelNumber + ": " + channelName;
        }
        return channelName;
    }

    private int getBossEventWindowMinutes() {
        // Reads the editor text rather than the spinner value, so typed text counts before it is
        // committed. Unparseable text falls back to the default, and the result is clamped to at
        // least 1, so "0" or "-5" gives 1.
        int eventWindowMinutes = Utils.getIntFromString(bossEventWindowMinutes.getEditor().getText(), getEventWindowDefault());
        return Math.max(1, eventWindowMinutes);
    }

    /**
     * Clears the extracted values first, then the derived output previews, so no stale result from
     * an earlier test remains.
     */
    private void resetPreviewLabels() {
        extractedChannelName.setText("");
        extractedTime.setText("");
        extractedDate.setText("");
        extractedTitle.setText("");
        updateTesterLookupSourceNameField("");
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText("");
        }
        resetComputedPreviewLabels();
    }

    /**
     * Empty when there is no event. The notice appears only for a matched event that falls outside
     * the resolved keep period measured from operationAnchor.
     */
    static String getTesterOutputWindowNotice(BossEvent event, EpgAdvancedDummyChannel resolvedPreview, Instant operationAnchor) {
        return event != null
            && !AEDChannelUpdater.isEventWithinResolvedKeepPeriod(event, resolvedPreview, operationAnchor, null)
            ? "Matched — outside output inclusion window."
            : "";
    }

    private void resetComputedPreviewLabels() {
        if (testerOutputWindowNotice != null) {
            testerOutputWindowNotice.setText("");
        }
        localTimeLabel.setText("");
        localDateLabel.setText("");
        localDateTimeLabel.setText("");
        localOutputDateTimeLabel.setText("");
        nextEventFormatLabel.setText("");
        nextEventDescriptionFormatLabel.setText("");
        outputTitleFormatLabel.setText("");
        outputDescriptionFormatLabel.setText("");
        afterEventFormatLabel.setText("");
        // The logo view is hidden as well as emptied, so it takes no visible space until a new
        // sample is set.
        if (outputSampleLogoView != null) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    /**
     * label is the text computed once for the combo cell; channel is compared by reference when
     * selecting.
     */
    record TesterChannelOption(LayoutChannel channel, String label) {}

}
