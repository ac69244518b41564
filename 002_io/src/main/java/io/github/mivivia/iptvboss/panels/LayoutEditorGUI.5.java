package io.github.mivivia.iptvboss.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import org.apache.commons.text.WordUtils;

public class LayoutEditorGUI {

    private final ListView<LayoutGroup> groupsList;
    private SearchableComboBox<EpgSource> tvgsource;
    private SearchableComboBox<EpgChannel> tvgid;
    private final TextField channelName;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final Label alreadyInUse = new Label(new TextFormatter().format("layoutEditor.alreadyInUse"));
    private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png", 16, false, new TextFormatter().format("layoutEditor.revertToProivderName"));
    private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
    private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
    private final CheckBox ignoreCustomPresentation = new CheckBox("Ignore Custom Presentation");
    /**
     * While true, the checkbox handler returns without emitting events.
     */
    private boolean updatingEditorFields;
    /**
     * True when the selected universal channels' sources disagree on ignoring name changes.
     */
    private boolean ignoreNameChangesMixedState;

    /**
     * visibleGroup is the group shown in the list; effectiveGroup and effectiveLayout are what
     * edits apply to, and these can differ for linked groups.
     */
    private record ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout, LayoutChannel channel, String displayName) {
        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout, LayoutChannel channel) {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        ChannelRowKey key() {
            // The key mixes the visible group's ids with the channel's own layout id, so the same
            // channel shown under different groups gets different keys.
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(), channel.getLayoutId(), channel.getId());
        }
    }

    private void selectIgnoreCustomPresentation() {
        // Programmatic updates and a hidden or disabled box must not emit modify events.
        if (updatingEditorFields || !ignoreCustomPresentation.isVisible() || ignoreCustomPresentation.isDisabled()) {
            return;
        }
        ArrayList<LayoutChannel> selectedChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        boolean ignore = ignoreCustomPresentation.isSelected();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selectedChannels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Channels without a source channel, or already at the target value, are skipped, so
            // no no-op events are sent.
            if (channel == null || layoutChannel.isIgnoreCustomPresentation() == ignore) {
                continue;
            }
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            changes.put(LayoutChannelComponent.IGNORECUSTOMPRESENTATION, Utils.getArrayValues(Boolean.toString(layoutChannel.isIgnoreCustomPresentation()), Boolean.toString(ignore)));
            events.add(new LayoutChannelModifyEvent(layoutChannel, changes, channel));
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, selectedChannels);
        }
    }

    private void updateIgnoreCustomPresentationControls(List<LayoutChannel> selectedChannels) {
        List<ChannelRowContext> rows = getSelectedChannelRowContexts();
        // Eligible only if every selected channel produced a row context, every effective group
        // allows the option, and every channel resolves to a source channel.
        boolean eligible = !selectedChannels.isEmpty()
                && rows.size() == selectedChannels.size()
                && LayoutEditorChannelSupport.canIgnoreCustomPresentation(rows.stream().map(ChannelRowContext::effectiveGroup).toList())
                && selectedChannels.stream().allMatch(item -> IPTVBoss.getSourceManager().getChannel(item) != null);
        ignoreCustomPresentation.setVisible(eligible);
        ignoreCustomPresentation.setManaged(eligible);
        ignoreCustomPresentation.setDisable(!eligible);
        // All ignored shows as checked, some ignored as indeterminate, and none as unchecked. An
        // ineligible selection always shows as unchecked.
        boolean allIgnored = eligible && selectedChannels.stream().allMatch(LayoutChannel::isIgnoreCustomPresentation);
        boolean anyIgnored = eligible && selectedChannels.stream().anyMatch(LayoutChannel::isIgnoreCustomPresentation);
        ignoreCustomPresentation.setSelected(allIgnored);
        ignoreCustomPresentation.setIndeterminate(anyIgnored && !allIgnored);
    }

    private void configureLayoutChannelNameModeCells() {
        // The button cell needs its own cell instance, because the factory cells are not used for
        // the closed combo display.
        layoutChannelNameMode.setButtonCell(createLayoutChannelNameModeCell());
        layoutChannelNameMode.setCellFactory(list -> createLayoutChannelNameModeCell());
    }

    private ListCell<LayoutChannelNameMode> createLayoutChannelNameModeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(LayoutChannelNameMode item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells get an empty string so a reused cell drops its old text.
                setText(empty || item == null ? "" : formatLayoutChannelNameMode(item));
            }
        };
    }

    private String formatLayoutChannelNameMode(LayoutChannelNameMode mode) {
        // The switch covers every mode, so adding a mode without a label here fails to compile.
        return switch (mode) {
            case NAMED_PROVIDER -> new TextFormatter().format("layoutEditor.useProviderName");
            case NAMED_UNIVERSAL -> new TextFormatter().format("layoutEditor.useUniversalName");
            case NAMED_CUSTOM -> new TextFormatter().format("layoutEditor.useCustomLayoutName");
        };
    }

    private void updateLayoutChannelNameControls(LayoutChannel layoutChannel, boolean multiSelect) {
        ArrayList<LayoutChannel> selectedChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        // Falls back to the passed channel when the list selection is empty.
        if (selectedChannels.isEmpty() && layoutChannel != null) {
            selectedChannels.add(layoutChannel);
        }

        boolean hasSelection = !selectedChannels.isEmpty();
        // Null when the selected channels' modes differ; the mode combo is then cleared.
        LayoutChannelNameMode mode = getCommonLayoutChannelNameMode(selectedChannels);
        boolean universalMode = selectedChannels.stream().anyMatch(channel -> channel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL);
        boolean singleChannel = hasSelection && !multiSelect;
        layoutChannelNameMode.setDisable(!hasSelection);
        if (mode != null) {
            layoutChannelNameMode.getSelectionModel().select(mode);
        } else {
            layoutChannelNameMode.getSelectionModel().clearSelection();
        }
        // The name can be typed only for a single channel that is not in provider mode.
        channelName.setEditable(singleChannel && mode != LayoutChannelNameMode.NAMED_PROVIDER);
        // The revert button shows if any selected channel uses universal naming.
        boolean showRevert = hasSelection && universalMode;
        revertChannelName.setVisible(showRevert);
        revertChannelName.setManaged(showRevert);
        revertChannelName.setDisable(!showRevert);
        updateIgnoreNameChangesControls(selectedChannels, universalMode);
        updateIgnoreCustomPresentationControls(selectedChannels);
    }

    /**
     * Returns null for an empty list or when any mode differs from the first.
     */
    private LayoutChannelNameMode getCommonLayoutChannelNameMode(List<LayoutChannel> channels) {
        if (channels.isEmpty()) {
            return null;
        }
        LayoutChannelNameMode mode = channels.getFirst().getNameMode();
        for (LayoutChannel channel : channels) {
            if (channel.getNameMode() != mode) {
                return null;
            }
        }
        return mode;
    }

    private void updateIgnoreNameChangesControls(List<LayoutChannel> selectedChannels, boolean hasUniversalChannel) {
        // Keyed by source id and channel key, so several layout channels backed by the same source
        // channel count once. Insertion order makes the first value below come from the first
        // selected universal channel.
        LinkedHashMap<String, Boolean> sourceValues = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : selectedChannels) {
            if (layoutChannel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL) {
                continue;
            }
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel != null) {
                sourceValues.putIfAbsent(channel.getSourceId() + ":" + channel.getChannelKey(), channel.isIgnoreNameChanges());
            }
        }

        boolean applicable = hasUniversalChannel && !sourceValues.isEmpty();
        ignoreNameChanges.setVisible(applicable);
        ignoreNameChanges.setManaged(applicable);
        ignoreNameChanges.setDisable(!applicable);
        // Resets every state flag when hidden, so a stale indeterminate or checked state never
        // shows on the next selection.
        if (!applicable) {
            ignoreNameChangesMixedState = false;
            ignoreNameChanges.setIndeterminate(false);
            ignoreNameChanges.setAllowIndeterminate(false);
            ignoreNameChanges.setSelected(false);
            return;
        }

        // The map holds at least one entry here, because an empty map returned above.
        boolean firstValue = sourceValues.values().iterator().next();
        boolean mixed = sourceValues.values().stream().anyMatch(value -> value != firstValue);
        ignoreNameChangesMixedState = mixed;
        // Three-state clicking is allowed only while the sources disagree; otherwise the box
        // behaves as a plain two-state checkbox.
        ignoreNameChanges.setAllowIndeterminate(mixed);
        ignoreNameChanges.setIndeterminate(mixed);
        ignoreNameChanges.setSelected(mixed ? false : firstValue);
    }

    /**
     * Non-numeric input is ignored and leaves the label as it was. A number counts as in use only
     * when it is taken by a channel outside the current selection.
     */
    private void checkNumber(String newValue) {
        try {
            int newValueInt = Integer.parseInt(newValue);
            boolean conflict = false;

            Layout numberLayout = getChannelNumberLayout();
            if (numberLayout != null && numberLayout.getCustomChannelNumbers().get(newValueInt) != null) {
                conflict = true;
                ObservableList<LayoutChannel> channels = channelList.getSelectionModel().getSelectedItems();

                // The number is not a conflict when it already belongs to one of the selected channels
                for (LayoutChannel channel : channels) {
                    if (numberLayout.getCustomChannelNumbers().get(newValueInt).equals(channel)) {
                        conflict = false;
                        break;
                    }
                }
            }
            alreadyInUse.setVisible(conflict);
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * Uses the effective layout of the focused row, so a number is checked against the layout that
     * owns the channel. Falls back to the combo selection when the row has no context.
     */
    private Layout getChannelNumberLayout() {
        int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
        ChannelRowContext context = getChannelRowContext(selectedIndex);
        return context == null ? selectedLayout.getSelectionModel().getSelectedItem() : context.effectiveLayout();
    }

    /**
     * Merges every selected group into the first one. If that target is a linked group the task
     * returns without doing anything; linked groups among the others are never removed, and
     * neither is any group with the target's id.
     */
    private void mergeGroups(ArrayList<LayoutGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        Runnable runnable = () -> {
            ObjectMapper mapper = new ObjectMapper();
            LayoutGroup merge = groups.getFirst();
            if (merge instanceof LinkedLayoutGroup) {
                return;
            }
            ArrayList<LayoutGroup> groupsToRemove = new ArrayList<>();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutGroup toAdd : groups) {
                if (merge.getGroupId() != toAdd.getGroupId()) {
                    if (!(toAdd instanceof LinkedLayoutGroup)) {
                        groupsToRemove.add(toAdd);
                    }
                }
            }
            // Moved channels are appended after the target's existing channels. With 5 channels
            // already in the target, the first moved channel gets order 6, the next 7, and so on
            // across all removed groups.
            int size = selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, merge.getGroupId(), merge.getType()).size() + 1;
            String original = null;
            try {
                // Categories are compared as JSON before and after the merge, so a group modify
                // event is queued only when the serialized list actually changed. A serialization
                // failure is only logged, and the loop below still queues the removals.
                original = mapper.writer().writeValueAsString(merge.getNewChannelCategories());
                String newValue = null;
                for (LayoutGroup toRemove : groupsToRemove) {
                    for (LayoutChannel chan : IPTVBoss.getLayoutManager().getLayout(toRemove.getLayoutId()).getChannels(SelectionType.CATEGORY, toRemove.getGroupId(), toRemove.getType())) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues("" + chan.getGroupId(), "" + merge.getGroupId());
                        toChange.put(LayoutChannelComponent.GROUP, values);
                        String[] values2 = Utils.getArrayValues("" + chan.getOrder(), "" + size);
                        toChange.put(LayoutChannelComponent.ORDER, values2);
                        events.add(new LayoutChannelModifyEvent(chan, toChange));
                        size++;
                    }
                    merge.getNewChannelCategories().addAll(toRemove.getNewChannelCategories());
                }
                newValue = mapper.writer().writeValueAsString(merge.getNewChannelCategories());
                if (!original.equals(newValue)) {
                    HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                    String[] values = Utils.getArrayValues(original, newValue);
                    toChange.put(LayoutGroupComponent.CATEGORIES, values);
                    events.add(new LayoutGroupModifyEvent(merge, toChange, null));
                }
            } catch (JsonProcessingException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            for (LayoutGroup toRemove : groupsToRemove) {
                events.add(new RemoveLayoutGroupEvent(toRemove, null, null));
                // Removing a template group also removes every group linked to it, so no linked
                // copy is left pointing at a group that is gone.
                if (IPTVBoss.getLayoutManager().isTemplateItem(toRemove)) {
                    for (LayoutGroup linkedGroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(toRemove)) {
                        events.add(new RemoveLayoutGroupEvent(linkedGroup, null, null));
                    }
                }
            }
            // All moves, the category change and the removals go out as one batch event.
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), null, merge.getLayoutId()));
            // List updates are posted with Platform.runLater so they run on the JavaFX application
            // thread, whichever thread runs this task.
            Platform.runLater(() -> {
                updateGroupList();
                groupsList.getSelectionModel().select(merge);
                updateChannelList();
            });
        };
        new ProgressWait(null, runnable, new TextFormatter().format("layoutEditor.mergingGroups"), new TextFormatter().format("errors.mergingGroupsError"));
    }

    public void updateLayoutList() {
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // Selects the first layout; on an empty list this selects nothing.
        if (selectedLayout.getSelectionModel() != null) {
            selectedLayout.getSelectionModel().select(0);
        }
    }

    private void setUpperCaseGroups() {
        ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : selection) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutGroupComponent.NAME, Utils.getArrayValues(group.getName(), group.getName().toUpperCase()));
            events.add(new LayoutGroupModifyEvent(group, toChange, channels));
        }
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        channelList.refresh();
    }

    /**
     * Produces title case rather than lower case: "NEWS SPORTS" becomes "News Sports".
     */
    private void setLowerCaseGroups() {
        ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : selection) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutGroupComponent.NAME, Utils.getArrayValues(group.getName(), WordUtils.capitalizeFully(group.getName())));
            events.add(new LayoutGroupModifyEvent(group, toChange, channels));
        }
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        channelList.refresh();
    }

    private EpgChannel getChannelByLetter(String pressed) {
        EpgSource source = tvgsource.getSelectedItem();
        for (EpgChannel chan : tvgid.getItems()) {
            // The source's sort mode decides whether the output id or the first name is matched.
            // Only the first character is compared, ignoring case, and the first match in item
            // order wins. Empty values are skipped, and null is returned when nothing matches.
            if (source.isSortByEpgId()) {
                if (chan.getOutputId() != null && !chan.getOutputId().isEmpty() && chan.getOutputId().substring(0, 1).equalsIgnoreCase(pressed)) {
                    return chan;
                }
            } else {
                if (chan.getNames().getFirst() != null && !chan.getNames().getFirst().isEmpty() && chan.getNames().getFirst().substring(0, 1).equalsIgnoreCase(pressed)) {
                    return chan;
                }
            }
        }
        return null;
    }

    private void openStream() {
        // A stream is opened only when the selected row resolves to a source channel.
        Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
        if (channel != null) {
            IPTVBoss.getVlcOpen().OpenStream(channelList.getSelectionModel().getSelectedItem());
        }
    }

    public void showEpg(LayoutChannel layoutChannel) {
        IPTVBoss.getBossMenuBar().getEpgViewerPane(layoutChannel);
    }

    private void setUpperCase() {
        ArrayList<LayoutChannel> selection = getSelectedNameChannels();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selection) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            // Works on the resolved base name, so the case change applies to whatever name the
            // channel currently shows.
            String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, channel);
            toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(currentName, currentName.toUpperCase()));
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, selection);
        }
        // The channel list is refreshed only when exactly one group is selected.
        if (groupsList.getSelectionModel().getSelectedItems().size() == 1) {
            channelList.refresh();
        }
    }

    private void setLowerCase() {
        ArrayList<LayoutChannel> selection = getSelectedNameChannels();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selection) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, channel);
            // After title-casing, known acronyms are restored: "AMC HD" becomes "Amc Hd" and then
            // "AMC HD". Matches are plain substrings, not whole words, so "Foxtel" becomes
            // "FOXtel".
            String newName = WordUtils.capitalizeFully(currentName).replaceAll("Fhd", "FHD").replaceAll("Sd", "SD")
                    .replaceAll("Hd", "HD").replaceAll("Amc", "AMC")
                    .replaceAll("Cbs", "CBS").replaceAll("Nbc", "NBC")
                    .replaceAll("Fox", "FOX").replaceAll("Abc", "ABC");
            toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(currentName, newName));
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, selection);
        }
        if (groupsList.getSelectionModel().getSelectedItems().size() == 1) {
            channelList.refresh();
        }
    }


    /**
     * Copies the selection so later selection changes do not alter lists already handed to events.
     */
    public ArrayList<LayoutGroup> getLayoutGroupArray(ObservableList<LayoutGroup> selectedItems) {
        return new ArrayList<>(selectedItems);
    }

    public ArrayList<LayoutChannel> getLayoutChannelArray(ObservableList<LayoutChannel> selectedItems) {
        return new ArrayList<>(selectedItems);
    }

    /**
     * Returns true when there is nothing to send and false when no layout is selected; otherwise
     * returns whether the handler accepted the batch. View state is captured at dispatch time.
     */
    private boolean dispatchChannelBatch(ArrayList<IPTVBossEvent> events, List<LayoutChannel> channels) {
        if (events.isEmpty()) {
            return true;
        }
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null) {
            return false;
        }
        return IPTVBoss.getEventHandler().tryAddEvent(new LayoutBatchEvent(
                events,
                getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()),
                channels,
                layout.getLayoutId(),
                captureViewState()
        ));
    }
}
