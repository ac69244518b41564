/*
 * Shows a modal editor for a layout group's custom sports settings: several boolean flags, a
 * keyword exclusion list and an ordered list of sort buckets that can each be enabled. The bucket
 * list is built from copy() results and the exclusions are placed in a new observable list, so the
 * controls edit the dialog's own lists. On OK, each setting is compared with the group's current
 * value. Only the differing ones go into a map of old/new string pairs, which is posted as one
 * LayoutGroupModifyEvent along with the given channel list. All work runs in the constructor and
 * blocks until the dialog closes.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class SportsSortOrderDialog {

    public SportsSortOrderDialog(LayoutGroup layoutGroup, ArrayList<LayoutChannel> channelList) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setTitle("Sports Settings");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // Buckets are filled with each option's copy(), so toggling a cell's check box acts on the
        // objects returned by copy(), and Cancel simply drops them.
        ObservableList<LayoutGroup.SportsSortOption> buckets = FXCollections.observableArrayList(copyOptions(layoutGroup.getSportsSortOptions()));
        ListView<LayoutGroup.SportsSortOption> sortList = new ListView<>(buckets);
        sortList.setPrefHeight(220.0);
        // Selecting the first row gives Move Up and Move Down something to act on at once; on an
        // empty list nothing is selected and both buttons do nothing.
        sortList.getSelectionModel().selectFirst();
        sortList.setCellFactory(listView -> new SportsSortOptionCell(sortList));

        Label settingsLabel = new Label("Custom Sports Settings");
        CheckBox removeNoEvents = new CheckBox("Remove Channels without Events");
        removeNoEvents.setSelected(layoutGroup.isRemoveInactiveChannels());
        CheckBox sortByTime = new CheckBox("Sort by Time");
        sortByTime.setSelected(layoutGroup.isSortByStartTime());
        CheckBox endedEventsLast = new CheckBox("When sorting by time, move ended events to the bottom");
        endedEventsLast.setSelected(layoutGroup.isEndedEventsLast());
        CheckBox onlyTodaysEvents = new CheckBox("Only Daily Events");
        onlyTodaysEvents.setSelected(layoutGroup.isOnlyTodaysEvents());
        CheckBox treatTeamChannelsAsEvents = new CheckBox("Treat Team-Based Channels as Event Channels");
        treatTeamChannelsAsEvents.setSelected(layoutGroup.isTreatTeamChannelsAsEvents());
        // Ended-events-last only matters with time sorting, so it starts disabled when Sort by
        // Time is off, and the handler below keeps it in step. Its checked state is still compared
        // and saved either way.
        endedEventsLast.setDisable(!sortByTime.isSelected());
        sortByTime.setOnAction(e -> endedEventsLast.setDisable(!sortByTime.isSelected()));

        HBox settingsLabelBox = Utils.getToolTipHelper("Custom Sports lets you control which channels stay visible and how sports channels get grouped and sorted.", 320, settingsLabel);
        HBox removeNoEventsBox = Utils.getToolTipHelperCheckBox("Hide channels that do not currently have a matching event. Turn this off to keep them in the No Event bucket.", 320, removeNoEvents);
        HBox sortByTimeBox = Utils.getToolTipHelperCheckBox("Sort sports channels by event start time instead of keeping their normal channel order.", 320, sortByTime);
        HBox endedEventsLastBox = Utils.getToolTipHelperCheckBox("When time sorting is on, finished events stay in their bucket but move below live and upcoming events.", 320, endedEventsLast);
        HBox onlyTodaysEventsBox = Utils.getToolTipHelperCheckBox("Limit Custom Sports to events happening today in the channel output timezone.", 320, onlyTodaysEvents);
        HBox treatTeamChannelsAsEventsBox = Utils.getToolTipHelperCheckBox("Treat team-based channels like event channels for Custom Sports sorting. This lets them follow event buckets and options like Only Daily Events.", 320, treatTeamChannelsAsEvents);

        Label instructions = new Label("Checked buckets move to the top in this order. Unchecked buckets keep original channel order at the bottom.");
        Button moveUp = new Button("Move Up");
        Button moveDown = new Button("Move Down");
        Button resetDefaults = new Button("Reset Defaults");
        HBox instructionsBox = Utils.getToolTipHelper("Enable the buckets you want prioritized. Disabled buckets still stay in the group, but keep their original channel order at the bottom.", 320, instructions);

        sortList.setTooltip(createTooltip("Choose which buckets go first. Use Move Up and Move Down to set the order."));
        moveUp.setTooltip(createTooltip("Move the selected bucket higher in the Custom Sports order."));
        moveDown.setTooltip(createTooltip("Move the selected bucket lower in the Custom Sports order."));
        resetDefaults.setTooltip(createTooltip("Restore the default bucket order for this sports sorting mode."));

        moveUp.setOnAction(e -> moveSelectedItem(sortList, -1));
        moveDown.setOnAction(e -> moveSelectedItem(sortList, 1));
        resetDefaults.setOnAction(e -> {
            // An empty order string is parsed with the group's preset to get that preset's default
            // order. The result is copied again so later edits act on the copies.
            buckets.setAll(copyOptions(LayoutGroup.parseSportsSortOrder("", layoutGroup.getSportsSortPreset())));
            sortList.getSelectionModel().selectFirst();
        });

        HBox buttons = new HBox(moveUp, moveDown, resetDefaults);
        buttons.setSpacing(10.0);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox settingsBox = new VBox(settingsLabelBox, removeNoEventsBox, sortByTimeBox, endedEventsLastBox, onlyTodaysEventsBox, treatTeamChannelsAsEventsBox);
        settingsBox.setSpacing(5.0);

        CheckBox enableExclusions = new CheckBox("Enable exclusions");
        enableExclusions.setSelected(layoutGroup.isSportsExclusionsEnabled());
        ObservableList<String> exclusions = FXCollections.observableArrayList(layoutGroup.getSportsExclusions());
        ListView<String> exclusionsList = new ListView<>(exclusions);
        exclusionsList.getStyleClass().add("sports-exclusions-list");
        exclusionsList.setPrefSize(290, 105);
        exclusionsList.setMinHeight(80.0);
        exclusionsList.setPlaceholder(new Label("No exclusions"));
        exclusionsList.setTooltip(createTooltip("Exclude channels whose original provider name contains any listed keyword or phrase. Matching ignores case."));

        Button addExclusion = Utils.getSvgButton("svg_icons/add.svg", "add.png", 16, false, "Add exclusion");
        Button removeExclusion = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 16, false, "Remove selected exclusion");
        addExclusion.setAccessibleText("Add exclusion");
        removeExclusion.setAccessibleText("Remove selected exclusion");
        removeExclusion.disableProperty().bind(exclusionsList.getSelectionModel().selectedItemProperty().isNull());
        // The binding above disables this button whenever nothing is selected, so the handler
        // never runs with index -1.
        removeExclusion.setOnAction(e -> exclusions.remove(exclusionsList.getSelectionModel().getSelectedIndex()));
        addExclusion.setOnAction(e -> {
            TextInputDialog prompt = new TextInputDialog();
            prompt.initOwner(dialog.getDialogPane().getScene().getWindow());
            prompt.setTitle("Add exclusion");
            prompt.setHeaderText("Enter a keyword or phrase");
            prompt.setContentText("Exclusion:");
            prompt.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            // OK in the prompt stays disabled for blank text, or for a phrase already listed
            // ignoring case; for example "NBA" is refused when "nba" is present. The binding
            // recomputes on every edit of the text field.
            prompt.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(() -> {
                String text = prompt.getEditor().getText().trim();
                return text.isEmpty() || exclusions.stream().anyMatch(text::equalsIgnoreCase);
            }, prompt.getEditor().textProperty()));
            prompt.showAndWait().ifPresent(value -> {
                String phrase = value.trim();
                // The same blank and duplicate check runs again on the trimmed result, so nothing
                // blank or already listed is added here.
                if (!phrase.isEmpty() && exclusions.stream().noneMatch(phrase::equalsIgnoreCase)) {
                    exclusions.add(phrase);
                    // Selecting the new phrase also enables the remove button through the binding
                    // on the selected item.
                    exclusionsList.getSelectionModel().select(phrase);
                    exclusionsList.scrollTo(phrase);
                }
            });
        });

        Region exclusionSpacer = new Region();
        HBox.setHgrow(exclusionSpacer, Priority.ALWAYS);
        HBox exclusionToolbar = new HBox(5, enableExclusions, exclusionSpacer, addExclusion, removeExclusion);
        exclusionToolbar.setAlignment(Pos.CENTER_LEFT);

        VBox exclusionsBox = new VBox(5, new Label("Exclusions"), exclusionToolbar, exclusionsList);
        exclusionsBox.setMinWidth(270.0);
        HBox.setHgrow(exclusionsBox, Priority.ALWAYS);
        HBox settingsRow = new HBox(12, settingsBox, exclusionsBox);

        VBox box = new VBox(settingsRow, new Separator(), instructionsBox, sortList, buttons);
        box.setSpacing(10.0);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);
        Platform.runLater(sortList::requestFocus);

        // The result is the pressed ButtonType itself; anything other than OK saves nothing.
        dialog.setResultConverter((dialogButton) -> dialogButton);
        dialog.showAndWait().ifPresent((result) -> {
            if (result == ButtonType.OK) {
                // Each key maps to the old/new pair built by Utils.getArrayValues. Only changed
                // settings are added, so a dialog closed with OK but no edits posts no event.
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                addBooleanChange(toChange, LayoutGroupComponent.NOEVENTS, layoutGroup.isRemoveInactiveChannels(), removeNoEvents.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.SORTBYTIME, layoutGroup.isSortByStartTime(), sortByTime.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.ENDEDEVENTSLAST, layoutGroup.isEndedEventsLast(), endedEventsLast.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.ONLYTODAY, layoutGroup.isOnlyTodaysEvents(), onlyTodaysEvents.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.TEAMCHANNELSASEVENTS, layoutGroup.isTreatTeamChannelsAsEvents(), treatTeamChannelsAsEvents.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.SPORTSEXCLUSIONSENABLED, layoutGroup.isSportsExclusionsEnabled(), enableExclusions.isSelected());

                // Exclusions are compared as one newline-joined string, so reordering entries or
                // changing their case counts as a change. An unchanged list compares equal only if
                // getSportsExclusionsString joins the same way.
                String newExclusions = String.join("\n", exclusions);
                if (!layoutGroup.getSportsExclusionsString().equals(newExclusions)) {
                    toChange.put(LayoutGroupComponent.SPORTSEXCLUSIONS, Utils.getArrayValues(layoutGroup.getSportsExclusionsString(), newExclusions));
                }

                String oldValue = layoutGroup.getSportsSortOrderString();
                // The order is compared as serialized text, so moving a bucket down and back up
                // again yields the same string and records no change.
                String newValue = LayoutGroup.serializeSportsSortOrder(List.copyOf(buckets));
                if (!oldValue.equals(newValue)) {
                    String[] values = Utils.getArrayValues(oldValue, newValue);
                    toChange.put(LayoutGroupComponent.SPORTSSORTORDER, values);
                }

                if (!toChange.isEmpty()) {
                    // One event carries every changed setting together with the channel list it
                    // applies to.
                    IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(layoutGroup, toChange, channelList));
                }
            }
        });
    }

    /**
     * Booleans are recorded as "true"/"false" strings in the same old/new form as the other
     * entries; equal values add nothing to the map.
     */
    private void addBooleanChange(HashMap<LayoutGroupComponent, String[]> toChange, LayoutGroupComponent component, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            toChange.put(component, Utils.getArrayValues(Boolean.toString(oldValue), Boolean.toString(newValue)));
        }
    }

    /**
     * Wraps long help text at 320 pixels, the same width passed to the Utils tooltip helpers
     * above.
     */
    private Tooltip createTooltip(String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(320.0);
        return tooltip;
    }

    /**
     * Returns a new ArrayList of copy() results in the original order; an empty input gives an
     * empty list.
     */
    private List<LayoutGroup.SportsSortOption> copyOptions(List<LayoutGroup.SportsSortOption> options) {
        ArrayList<LayoutGroup.SportsSortOption> copies = new ArrayList<>();
        for (LayoutGroup.SportsSortOption option : options) {
            copies.add(option.copy());
        }
        return copies;
    }

    /**
     * direction is -1 for up and +1 for down. For example, with three buckets A B C and index 1
     * selected, down gives target 2: B is removed, leaving A C, then inserted at 2 to give A C B,
     * and the selection follows it. Down from index 2 gives target 3, which is out of range, so
     * nothing happens; with no selection the index is -1 and the call returns.
     */
    private void moveSelectedItem(ListView<LayoutGroup.SportsSortOption> sortList, int direction) {
        int selectedIndex = sortList.getSelectionModel().getSelectedIndex();
        int targetIndex = selectedIndex + direction;
        if (selectedIndex < 0 || targetIndex < 0 || targetIndex >= sortList.getItems().size()) {
            return;
        }
        // Removing first shifts the later items left, which keeps targetIndex a valid insert
        // position in both directions.
        LayoutGroup.SportsSortOption bucket = sortList.getItems().remove(selectedIndex);
        sortList.getItems().add(targetIndex, bucket);
        sortList.getSelectionModel().select(targetIndex);
    }

    /**
     * ListView reuses cells, so each cell keeps one check box, label and box, and updateItem
     * points them at whichever option the cell currently shows.
     */
    private static class SportsSortOptionCell extends ListCell<LayoutGroup.SportsSortOption> {
        private final CheckBox enabledCheck = new CheckBox();
        private final Label label = new Label();
        private final Region spacer = new Region();
        private final HBox box = new HBox(enabledCheck, label, spacer);
        private final ListView<LayoutGroup.SportsSortOption> sortList;

        private SportsSortOptionCell(ListView<LayoutGroup.SportsSortOption> sortList) {
            this.sortList = sortList;
            HBox.setHgrow(spacer, Priority.ALWAYS);
            box.setSpacing(10.0);
            box.setAlignment(Pos.CENTER_LEFT);
            // The check box writes straight into the current item, dims disabled buckets to 0.6
            // opacity and selects the row, so Move Up and Move Down act on the bucket just
            // toggled. The null check ignores clicks on a cell that holds no item.
            enabledCheck.setOnAction(e -> {
                LayoutGroup.SportsSortOption item = getItem();
                if (item != null) {
                    item.setEnabled(enabledCheck.isSelected());
                    label.setOpacity(item.isEnabled() ? 1.0 : 0.6);
                    sortList.getSelectionModel().select(getIndex());
                }
            });
        }

        @Override
        protected void updateItem(LayoutGroup.SportsSortOption item, boolean empty) {
            // The superclass call sets the cell's item and empty state before the graphic is
            // chosen. Empty cells clear the graphic so reused rows show nothing left over from an
            // earlier item.
            super.updateItem(item, empty);
            if (!empty && item != null) {
                enabledCheck.setSelected(item.isEnabled());
                label.setText(item.toString());
                label.setOpacity(item.isEnabled() ? 1.0 : 0.6);
                setText(null);
                setGraphic(box);
            } else {
                setText(null);
                setGraphic(null);
            }
        }
    }
}
