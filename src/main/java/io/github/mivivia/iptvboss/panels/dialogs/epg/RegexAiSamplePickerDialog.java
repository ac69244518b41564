/*
 * Shows a picker for choosing live channels from one layout group and returns their request names
 * as AI samples. The steps cascade through selection listeners: choosing a layout rebuilds the
 * group list, and choosing a group rebuilds the channel list. Any change to the channel selection
 * refreshes the read-only preview and the Add button. Channels come from the group's own layout
 * or, for a linked group, from the linked layout, and each request name appears only once. The
 * caller reads the names from showAndWait, which gives an empty Optional on cancel.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public class RegexAiSamplePickerDialog {

    private final Dialog<List<String>> dialog = new Dialog<>();
    private final SearchableComboBox<Layout> layoutComboBox = new SearchableComboBox<>(240);
    private final SearchableComboBox<LayoutGroup> groupComboBox = new SearchableComboBox<>(260);
    private final ListView<Channel> channelListView = new ListView<>();
    private final TextArea selectedChannelsPreview = new TextArea();
    /**
     * Looked up from the dialog pane once the button types exist; it is enabled only while at
     * least one channel is selected.
     */
    private final Button addButton;

    public RegexAiSamplePickerDialog(Window owner, Layout initialLayout, LayoutGroup initialGroup) {
        IPTVBoss.initDialogOwner(this.dialog, owner);
        // Window modality needs an owner, so it is set only when initDialogOwner gave the dialog
        // one, and it has to be set before the dialog is shown.
        if (this.dialog.getOwner() != null) {
            this.dialog.initModality(Modality.WINDOW_MODAL);
        }
        this.dialog.setTitle("Add AI Samples");
        this.dialog.setResizable(true);
        this.dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Every input event inside the pane restarts the application's shared transition from its
        // beginning.
        this.dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        ButtonType addButtonType = new ButtonType("Add Samples", ButtonBar.ButtonData.OK_DONE);
        this.dialog.getDialogPane().getButtonTypes().addAll(addButtonType, ButtonType.CANCEL);
        // lookupButton only finds buttons whose types are already in getButtonTypes, so this has
        // to come after the addAll above.
        this.addButton = (Button) this.dialog.getDialogPane().lookupButton(addButtonType);

        this.layoutComboBox.setItemLabelProvider(layout -> layout == null ? "" : layout.getName());
        this.layoutComboBox.setSearchPromptText("Filter layouts...");
        this.groupComboBox.setItemLabelProvider(this::getGroupLabel);
        this.groupComboBox.setSearchPromptText("Filter groups...");

        Label layoutLabel = new Label("Layout");
        Label groupLabel = new Label("Group");
        HBox selectorRow = new HBox(createPickerBox(layoutLabel, this.layoutComboBox), createPickerBox(groupLabel, this.groupComboBox));
        selectorRow.setSpacing(10);

        this.channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        this.channelListView.setPrefHeight(260);
        // Cells are reused, so empty or null cells are blanked; the others show the original name
        // plus the resolved or output name when it differs.
        this.channelListView.setCellFactory(listView -> new ListCell<Channel>() {
            @Override
            protected void updateItem(Channel item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelLabel(item));
            }
        });

        this.selectedChannelsPreview.setEditable(false);
        this.selectedChannelsPreview.setWrapText(true);
        this.selectedChannelsPreview.setPrefRowCount(6);
        this.selectedChannelsPreview.setPromptText("Selected sample channel names will appear here.");

        // These listeners chain the refreshes. A new layout rebuilds and reselects groups, which
        // fires the group listener and rebuilds the channels, whose selection change updates the
        // preview. They are added before populateLayouts so the initial selection runs the same
        // chain.
        this.layoutComboBox.selectedItemProperty().addListener((observable, oldValue, newValue) -> updateGroupList());
        this.groupComboBox.selectedItemProperty().addListener((observable, oldValue, newValue) -> updateChannelList());
        this.channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) change -> updateSelectedChannelsPreview());

        VBox content = new VBox(
                createSection("Sample Picker", selectorRow, this.channelListView, this.selectedChannelsPreview)
        );
        content.setSpacing(12);
        content.setPadding(new Insets(12));
        this.dialog.getDialogPane().setContent(content);

        // Cancel or closing returns null, so showAndWait gives an empty Optional; Add returns the
        // names selected at that moment.
        this.dialog.setResultConverter(dialogButton -> dialogButton == addButtonType ? getSelectedChannelNames() : null);

        populateLayouts(initialLayout, initialGroup);
        updateSelectedChannelsPreview();
        updateAddButtonState();
    }

    public Optional<List<String>> showAndWait() {
        return this.dialog.showAndWait();
    }

    private VBox createSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");
        VBox box = new VBox(titleLabel);
        box.getChildren().addAll(children);
        box.setSpacing(8);
        box.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return box;
    }

    private VBox createPickerBox(Label label, SearchableComboBox<?> comboBox) {
        VBox box = new VBox(label, comboBox);
        box.setSpacing(6);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Fills the layout picker sorted by name ignoring case, with null names last. It then picks
     * the requested layout or else the first one, and then the requested group or else the first
     * group.
     */
    private void populateLayouts(Layout initialLayout, LayoutGroup initialGroup) {
        List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        layouts.sort(Comparator.comparing(Layout::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        this.layoutComboBox.setItems(FXCollections.observableArrayList(layouts));

        if (initialLayout != null) {
            this.layoutComboBox.setSelectedItem(initialLayout);
        } else if (!layouts.isEmpty()) {
            this.layoutComboBox.setSelectedItem(layouts.get(0));
        }

        // Called directly because no selection listener fires when there are no layouts to select;
        // with no layout selected it empties the groups, channels and preview.
        updateGroupList();
        if (initialGroup != null) {
            // Overrides the first group that updateGroupList may already have selected.
            this.groupComboBox.setSelectedItem(initialGroup);
        } else if (!this.groupComboBox.getItems().isEmpty()) {
            this.groupComboBox.setSelectedItem(this.groupComboBox.getItems().get(0));
        }
        // Rebuilds the channels even when the group selection did not change and so fired no
        // listener.
        updateChannelList();
    }

    private void updateGroupList() {
        Layout selectedLayout = this.layoutComboBox.getSelectedItem();
        if (selectedLayout == null) {
            this.groupComboBox.setItems(FXCollections.observableArrayList());
            this.channelListView.getItems().clear();
            updateSelectedChannelsPreview();
            return;
        }

        // Only live groups are offered.
        ArrayList<LayoutGroup> groups = selectedLayout.getLayoutGroups(Category.Type.LIVE);
        ArrayList<LayoutGroup> sortedGroups = new ArrayList<>(groups);
        // Groups are first put in their natural order. List.sort is stable, so groups that tie
        // under the order comparator keep that natural order.
        Collections.sort(sortedGroups);
        sortedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);
        this.groupComboBox.setItems(FXCollections.observableArrayList(sortedGroups));
        // A group left over from the previous layout is not in the new list, so it is cleared and
        // the first group of the new layout is picked; a layout with no live groups leaves nothing
        // selected.
        if (!this.groupComboBox.getItems().contains(this.groupComboBox.getSelectedItem())) {
            this.groupComboBox.clearSelection();
        }
        if (this.groupComboBox.getSelectedItem() == null && !this.groupComboBox.getItems().isEmpty()) {
            this.groupComboBox.setSelectedItem(this.groupComboBox.getItems().get(0));
        }
    }

    private void updateChannelList() {
        LayoutGroup selectedGroup = this.groupComboBox.getSelectedItem();
        // Selection is cleared before the items are replaced so the preview never lists names from
        // the previous group.
        this.channelListView.getSelectionModel().clearSelection();
        this.channelListView.getItems().setAll(getGroupChannels(selectedGroup));
        updateSelectedChannelsPreview();
    }

    /**
     * Returns a group's enabled channels in channel order, mapped to source channels and keyed by
     * request name. The first channel for each name wins, so two channels that both resolve to the
     * same name show once. A null group, or a linked group whose layout or group no longer exists,
     * gives an empty list.
     */
    private List<Channel> getGroupChannels(LayoutGroup group) {
        if (group == null) {
            return List.of();
        }

        ArrayList<LayoutChannel> layoutChannels;
        // A linked group takes its channels from the group it points to in another layout, not
        // from its own layout.
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            LayoutGroup linkedLayoutGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
            if (linkedLayout == null || linkedLayoutGroup == null) {
                return List.of();
            }
            layoutChannels = linkedLayout.getChannels(SelectionType.CATEGORY, linkedLayoutGroup);
        } else {
            layoutChannels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
        }

        layoutChannels = removeDisabledChannels(layoutChannels);
        layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator);

        LinkedHashMap<String, Channel> channelsByName = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Layout channels that the source manager can't match, or whose request name is empty,
            // are left out, so every listed channel has a non-empty request name.
            if (channel == null) {
                continue;
            }

            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (channelName.isEmpty()) {
                continue;
            }

            channelsByName.putIfAbsent(channelName, channel);
        }
        return new ArrayList<>(channelsByName.values());
    }

    /**
     * Builds a new list of the non-null, enabled channels, so the sort that follows works on this
     * list and not on the one getChannels returned.
     */
    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> enabledChannels = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel != null && channel.isEnabled()) {
                enabledChannels.add(channel);
            }
        }
        return enabledChannels;
    }

    private void updateSelectedChannelsPreview() {
        // Shows one request name per line, in selection order.
        List<String> channelNames = getSelectedChannelNames();
        this.selectedChannelsPreview.setText(String.join("\n", channelNames));
        updateAddButtonState();
    }

    private void updateAddButtonState() {
        // Disabled while nothing is selected; every listed channel has a request name, so any
        // selection gives at least one sample.
        this.addButton.setDisable(this.channelListView.getSelectionModel().getSelectedItems().isEmpty());
    }

    private List<String> getSelectedChannelNames() {
        // LinkedHashSet keeps the selection order and drops repeated names; null entries are
        // skipped.
        LinkedHashSet<String> channelNames = new LinkedHashSet<>();
        for (Channel channel : this.channelListView.getSelectionModel().getSelectedItems()) {
            if (channel == null) {
                continue;
            }

            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (!channelName.isEmpty()) {
                channelNames.add(channelName);
            }
        }
        return new ArrayList<>(channelNames);
    }

    /**
     * A linked group shows as "Group | Linked: Layout"; if the linked layout no longer exists,
     * only the group's own name is shown.
     */
    private String getGroupLabel(LayoutGroup group) {
        if (group == null) {
            return "";
        }
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            return linkedLayout == null ? group.getName() : group.getName() + " | Linked: " + linkedLayout.getName();
        }
        return group.getName();
    }

    /**
     * For example, an original name "ESPN HD" that resolves to "ESPN" shows as "ESPN HD -> ESPN".
     * If the resolved name matches the original ignoring case, a trimmed output name that differs
     * shows as "original | output"; otherwise the label is just the original name.
     */
    private String getChannelLabel(Channel channel) {
        if (channel == null) {
            return "";
        }

        String channelName = RegexAiChannelNameResolver.getOriginalChannelName(channel);
        String resolvedChannelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
        if (!resolvedChannelName.isEmpty() && !resolvedChannelName.equalsIgnoreCase(channelName)) {
            return channelName + " -> " + resolvedChannelName;
        }

        String outputName = channel.getChannelname() == null ? "" : channel.getChannelname().trim();
        if (!outputName.isEmpty() && !outputName.equalsIgnoreCase(channelName)) {
            return channelName + " | " + outputName;
        }
        return channelName;
    }
}
