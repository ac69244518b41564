package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class LayoutEditorGUI {

    private final ListView<LayoutGroup> groupsList;
    private final TextField groupName;
    private final TextField channelName;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final CheckBox selectChannels;
    private List<ChannelRowContext> channelRowContexts = new ArrayList<>();
    private boolean healthFocusActive;
    private boolean applyingHealthFocus;
    private final TextField searchChannelList;
    private final Button sortAZChannel;
    private StackPane editorPane = null;
    private final TextFlow numOfChannels;
    private final TextFlow linkedGroupInfo;
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private boolean syncingCollapsedGroups;
    private final Button saveChannelButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false,
            new TextFormatter().format("layoutEditor.saveChannel"));
    private final Button saveGroupButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false,
            new TextFormatter().format("layoutEditor.saveGroup"));
    private final ComboBox<EpgAdvancedDummyChannel> advancedDummyChannelComboBox = new ComboBox<>();
    private boolean unsavedGroupChanges;
    private boolean unsavedChannelChanges;
    private boolean updatingEditorFields;
    private final ComboBox<String> channelStreamPriority = new ComboBox<>();
    private final ComboBox<String> groupStreamPriority = new ComboBox<>();
    private final Label channelPriorityResolved = new Label();
    private final Label groupPriorityResolved = new Label();
    private final HBox channelPriorityBox = new HBox(8.0,
            new Label("Stream Priority"), channelStreamPriority, channelPriorityResolved);
    private final HBox groupPriorityBox = new HBox(8.0,
            new Label("Stream Priority"), groupStreamPriority, groupPriorityResolved);
    private boolean channelPriorityChanged;
    private boolean groupPriorityChanged;
    private boolean restoringEditorSelection;
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);
    private List<LayoutGroup> acceptedGroupSelection = new ArrayList<>();
    private List<LayoutChannel> acceptedChannelSelection = new ArrayList<>();

    /**
     * visibleGroup is the group as listed in the editor. effectiveGroup and effectiveLayout are
     * where the channel actually lives, which for a linked group is the source layout. displayName
     * may be null.
     */
    private record ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
                                     LayoutChannel channel, String displayName) {
        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
                          LayoutChannel channel) {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        /**
         * The key combines the visible group with the channel's own ids, so the same channel shown
         * under two groups yields two distinct keys.
         */
        ChannelRowKey key() {
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(),
                    channel.getLayoutId(), channel.getId());
        }
    }

    public record ChannelRowKey(int visibleLayoutId, int visibleGroupId,
                                int channelLayoutId, int channelId) {}
    public record GroupViewKey(int layoutId, int groupId) {}
    public record ViewState(int layoutId, List<GroupViewKey> groups, String searchText,
                            List<ChannelRowKey> channels, int channelAnchorIndex) {}

    private void configureStreamPriorityControls() {
        channelPriorityBox.setAlignment(Pos.CENTER_LEFT);
        groupPriorityBox.setAlignment(Pos.CENTER_LEFT);
        // Hidden boxes are also unmanaged so they take no layout space.
        boolean available = StreamPriority.isAvailable();
        channelPriorityBox.setVisible(available);
        channelPriorityBox.setManaged(available);
        groupPriorityBox.setVisible(available);
        groupPriorityBox.setManaged(available);

        channelStreamPriority.getItems().add("Inherit");
        groupStreamPriority.getItems().add("Inherit");
        for (int priority = 0; priority <= 9; priority++) {
            channelStreamPriority.getItems().add(Integer.toString(priority));
            groupStreamPriority.getItems().add(Integer.toString(priority));
        }

        channelStreamPriority.setPromptText("Mixed \u2014 unchanged");
        channelStreamPriority.setTooltip(new Tooltip(
                "0 is lowest, 9 is highest. Linked channel overrides belong to the source layout."
        ));
        groupStreamPriority.setTooltip(new Tooltip(
                "0 is lowest, 9 is highest. Explicit channel priorities take precedence."
        ));
        channelStreamPriority.setOnAction(event -> {
            // A null value (cleared or mixed selection) is not an edit, and changes made while
            // updatingEditorFields is set are ignored.
            if (StreamPriority.isAvailable() && !updatingEditorFields && channelStreamPriority.getValue() != null) {
                channelPriorityChanged = true;
                markChannelChangesPending();
                showChannelPriorityResolution();
            }
        });
        groupStreamPriority.setOnAction(event -> {
            if (StreamPriority.isAvailable() && !updatingEditorFields && groupStreamPriority.getValue() != null) {
                groupPriorityChanged = true;
                markGroupChangesPending();
                showGroupPriorityResolution();
            }
        });
    }

    private static Integer selectedStreamPriority(ComboBox<String> control) {
        String value = control.getValue();
        return value == null || value.startsWith("Inherit") ? null : Integer.valueOf(value);
    }

    private void updateChannelStreamPriority() {
        channelPriorityChanged = false;
        ObservableList<LayoutChannel> selected = channelList.getSelectionModel().getSelectedItems();
        // Channel priority applies only when every selected channel is LIVE. One other type hides
        // and disables the box.
        boolean live = StreamPriority.isAvailable() && !selected.isEmpty()
                && selected.stream().allMatch(channel -> channel.getType() == Category.Type.LIVE);
        channelPriorityBox.setVisible(live);
        channelPriorityBox.setManaged(live);
        channelStreamPriority.setDisable(!live);
        // Clearing leaves the value null so nothing is marked as changed until the user picks an
        // entry.
        channelStreamPriority.getSelectionModel().clearSelection();
        if (live) {
            Integer first = selected.getFirst().getStreamPriority();
            boolean mixed = selected.stream().anyMatch(channel ->
                    !Objects.equals(channel.getStreamPriority(), first));
            if (!mixed) {
                // The combo's items are "Inherit" at index 0 followed by "0" to "9", so priority p
                // sits at index p + 1 and null maps to Inherit. For example, priority 4 selects
                // index 5. When the selected channels disagree, the selection stays cleared, the
                // value is null and the "Mixed" prompt shows.
                channelStreamPriority.getSelectionModel().select(first == null ? 0 : first + 1);
            }
        }
        showChannelPriorityResolution();
    }

    private void showChannelPriorityResolution() {
        channelPriorityResolved.setText("");
        List<ChannelRowContext> selected = getSelectedChannelRowContexts();
        // The resolution is only shown for exactly one selected row with a chosen value. Otherwise
        // the label stays empty.
        if (selected.size() != 1 || channelStreamPriority.getValue() == null) {
            return;
        }
        ChannelRowContext context = selected.getFirst();
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null) {
            return;
        }
        Integer channelPriority = selectedStreamPriority(channelStreamPriority);
        Integer groupPriority = context.visibleGroup().getStreamPriority();
        // Precedence is channel, then group, then layout. With channel Inherit, group 3 and layout
        // 5 this shows "Effective: 3 (group)". The group value comes from the visible group, not
        // the effective one.
        int effective = channelPriority != null ? channelPriority :
                groupPriority != null ? groupPriority : layout.getStreamPriority();
        String source = channelPriority != null ? "channel" :
                groupPriority != null ? "group" : "layout";
        channelPriorityResolved.setText("Effective: " + effective + " (" + source + ")");
    }

    private void updateGroupStreamPriority() {
        groupPriorityChanged = false;
        ObservableList<LayoutGroup> selected = groupsList.getSelectionModel().getSelectedItems();
        // Group priority can only be edited for exactly one selected LIVE group.
        boolean enabled = StreamPriority.isAvailable() && selected.size() == 1
                && selected.getFirst().getType() == Category.Type.LIVE;
        groupPriorityBox.setVisible(enabled);
        groupPriorityBox.setManaged(enabled);
        groupStreamPriority.setDisable(!enabled);
        Integer groupPriority = enabled ? selected.getFirst().getStreamPriority() : null;
        // Uses the same index mapping as the channel combo (p + 1, null as 0). A disabled box, for
        // several groups or a non-LIVE one, always shows Inherit.
        groupStreamPriority.getSelectionModel().select(groupPriority == null ? 0 : groupPriority + 1);
        showGroupPriorityResolution();
    }

    private void showGroupPriorityResolution() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        Integer explicit = selectedStreamPriority(groupStreamPriority);
        groupPriorityResolved.setText(layout == null ? "" :
                "Effective: " + (explicit == null ? layout.getStreamPriority() : explicit) +
                        " (" + (explicit == null ? "layout" : "group") + ")");
    }

    private void markGroupChangesPending() {
        // Edits count only for a single selected group whose fields are enabled. Changes while
        // fields are being filled in programmatically are ignored.
        if (!updatingEditorFields
                && groupsList.getSelectionModel().getSelectedItems().size() == 1
                && !groupName.isDisable()) {
            unsavedGroupChanges = true;
            updateSaveButtonState();
        }
    }

    private void markChannelChangesPending() {
        // Any non-empty channel selection with enabled fields can carry unsaved edits.
        if (!updatingEditorFields
                && !channelList.getSelectionModel().getSelectedItems().isEmpty()
                && !channelName.isDisable()) {
            unsavedChannelChanges = true;
            updateSaveButtonState();
        }
    }

    private void updateSaveButtonState() {
        saveGroupButton.setDisable(groupsList.getSelectionModel().getSelectedItems().size() != 1
                || !unsavedGroupChanges);
        saveChannelButton.setDisable(channelList.getSelectionModel().getSelectedItems().isEmpty()
                || !unsavedChannelChanges);
    }

    /**
     * Commits the current editor selections only after any pending unsaved
     * changes have been saved or explicitly discarded.
     */
    private void requestEditorNavigation() {
        List<LayoutGroup> requestedGroups = new ArrayList<>(
                groupsList.getSelectionModel().getSelectedItems()
        );
        List<LayoutChannel> requestedChannels = new ArrayList<>(
                channelList.getSelectionModel().getSelectedItems()
        );
        boolean groupsChanged = !requestedGroups.equals(acceptedGroupSelection);

        // Returns early only when both selections match the accepted snapshots and no navigation
        // is waiting. A pending request must still be replaced.
        if (requestedGroups.equals(acceptedGroupSelection)
                && requestedChannels.equals(acceptedChannelSelection)
                && !editorNavigation.isPending()) {
            return;
        }

        // A changed group selection or unsaved edits must stop any scheduled or running channel
        // list load. Otherwise the list for the new groups could fill in before the user has
        // chosen to save or discard.
        if (!requestedGroups.equals(acceptedGroupSelection) || hasUnsavedChanges()) {
            invalidateScheduledChannelListUpdate();
            cancelChannelListLoad();
        }

        // With nothing unsaved and nothing queued, the selection is accepted at once. invalidate
        // drops any stale queued request first.
        if (!hasUnsavedChanges() && !editorNavigation.isPending()) {
            editorNavigation.invalidate();
            acceptEditorSelection();
            refreshAcceptedNavigation(groupsChanged, false);
            return;
        }

        // The first step puts the visible selection back to the accepted one before asking, so the
        // dialog saves the items that were actually being edited. Copies are passed so later
        // reassignment of the accepted lists cannot change what gets saved.
        editorNavigation.request(
                () -> {
                    setGroupSelection(acceptedGroupSelection);
                    setChannelSelection(acceptedChannelSelection);
                    return confirmLeaveIfNeeded(
                            new ArrayList<>(acceptedGroupSelection),
                            new ArrayList<>(acceptedChannelSelection)
                    );
                },
                accepted -> {
                    if (!accepted) {
                        return;
                    }
                    // This is recomputed when the answer arrives, against whatever is accepted at
                    // that point, not taken from groupsChanged at request time.
                    boolean canonicalGroupsChanged =
                            !requestedGroups.equals(acceptedGroupSelection);
                    setGroupSelection(requestedGroups);
                    setChannelSelection(requestedChannels);
                    acceptEditorSelection();
                    // Rows are always rebuilt after a confirmed navigation, because a pending
                    // channel list load may have been cancelled above.
                    refreshAcceptedNavigation(canonicalGroupsChanged, true);
                }
        );
    }

    private void refreshAcceptedNavigation(boolean groupsChanged, boolean refreshRows) {
        if (groupsChanged) {
            // Health focus is cleared only by a group change made outside of applying that focus.
            if (healthFocusActive && !applyingHealthFocus) {
                clearHealthFocus();
            }
        }
        if (groupsChanged || refreshRows) {
            scheduleChannelListUpdate();
            // Skipped while collapsed groups are being synced, so the picker refresh does not feed
            // back into that sync.
            if (!syncingCollapsedGroups) {
                Platform.runLater(this::refreshCollapsedGroupPicker);
            }
        } else {
            // When only the channel selection changed, the channel editor is refreshed without
            // rebuilding rows.
            Platform.runLater(this::updateChannel);
        }
    }

    private void acceptEditorSelection() {
        acceptedGroupSelection = new ArrayList<>(
                groupsList.getSelectionModel().getSelectedItems()
        );
        // With unsaved channel edits, an empty channel selection keeps the
        // previously accepted channels.
        if (!unsavedChannelChanges
                || !channelList.getSelectionModel().isEmpty()) {
            acceptedChannelSelection = new ArrayList<>(
                    channelList.getSelectionModel().getSelectedItems()
            );
        }
    }

    /**
     * The previous flag is kept so nested calls work. Only the outermost call accepts the
     * resulting selection, and the finally block resets the flag even if the work throws.
     */
    private void restoreEditorSelectionSilently(Runnable work) {
        boolean previous = restoringEditorSelection;
        restoringEditorSelection = true;
        try {
            work.run();
        } finally {
            restoringEditorSelection = previous;
            if (!previous) {
                acceptEditorSelection();
            }
        }
    }

    /** Updates the accepted UI without running selection navigation. */
    public void refreshEditorLater(Runnable work) {
        editorNavigation.refreshLater(() -> restoreEditorSelectionSilently(work));
    }

    private void setGroupSelection(List<LayoutGroup> selection) {
        // Marks the change as a restore for its duration and restores the prior flag for nesting.
        // Groups no longer in the list are skipped. Unlike restoreEditorSelectionSilently, this
        // does not update the accepted selection.
        boolean previous = restoringEditorSelection;
        restoringEditorSelection = true;
        try {
            groupsList.getSelectionModel().clearSelection();
            for (LayoutGroup group : selection) {
                if (groupsList.getItems().contains(group)) {
                    groupsList.getSelectionModel().select(group);
                }
            }
        } finally {
            restoringEditorSelection = previous;
        }
    }

    private void setChannelSelection(List<LayoutChannel> selection) {
        boolean previous = restoringEditorSelection;
        restoringEditorSelection = true;
        try {
            channelList.getSelectionModel().clearSelection();
            for (LayoutChannel channel : selection) {
                if (channelList.getItems().contains(channel)) {
                    channelList.getSelectionModel().select(channel);
                }
            }
        } finally {
            restoringEditorSelection = previous;
        }
    }

    public boolean hasUnsavedChanges() {
        return unsavedGroupChanges || unsavedChannelChanges;
    }

    public boolean confirmLeaveIfNeeded() {
        // Selected rows are reduced to distinct channels first, since one channel can appear in
        // more than one visible row.
        return confirmLeaveIfNeeded(
                new ArrayList<>(groupsList.getSelectionModel().getSelectedItems()),
                distinctSelectedChannelRowContexts().stream()
                        .map(ChannelRowContext::channel)
                        .collect(Collectors.toCollection(ArrayList::new))
        );
    }

    private boolean confirmLeaveIfNeeded(List<LayoutGroup> groupsToSave,
                                         List<LayoutChannel> channelsToSave) {
        if (!hasUnsavedChanges()) {
            return true;
        }
        ButtonType save = new ButtonType("Save and Continue", ButtonBar.ButtonData.YES);
        ButtonType discard = new ButtonType("Discard Changes", ButtonBar.ButtonData.NO);
        Alert alert = new Alert(
                Alert.AlertType.CONFIRMATION,
                "You have unsaved Layout Editor changes. What would you like to do?",
                save,
                discard,
                ButtonType.CANCEL
        );
        alert.setTitle("Unsaved Changes");
        alert.setHeaderText("Unsaved Layout Editor changes");
        IPTVBoss.initDialogOwner(
                alert,
                editorPane == null ? null : editorPane.getScene() == null
                        ? null : editorPane.getScene().getWindow()
        );
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Closing the dialog counts as Cancel, which returns false and leaves the unsaved flags
        // set.
        ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
        if (choice == save) {
            // Only the parts that actually have unsaved edits are saved.
            if (unsavedGroupChanges) {
                saveCurrentGroup(groupsToSave);
            }
            if (unsavedChannelChanges) {
                saveCurrentChannel(channelsToSave);
            }
        }
        boolean leave = choice == save || choice == discard;
        if (choice == discard) {
            unsavedGroupChanges = false;
            unsavedChannelChanges = false;
            updateSaveButtonState();
        }
        return leave;
    }

    private EpgAdvancedDummyChannel getDummyChannel(String epgid) {
        for(EpgAdvancedDummyChannel epgAdvancedDummyChannel : advancedDummyChannelComboBox.getItems()) {
            // Returns null when no dummy channel has this original id.
            if (epgAdvancedDummyChannel.getOriginalId().equals(epgid)) {
                return epgAdvancedDummyChannel;
            }
        }
        return null;
    }

    private void updateChannelCount(boolean displaySelectedGroupCount, LayoutGroup selectedGroup) {
        numOfChannels.getChildren().clear();

        final Text channelCountTitle;

        if (displaySelectedGroupCount) {
            ChannelRowContext selectedContext = resolveGroupContext(selectedGroup);
            // Counts the channels of the effective group in its own layout, so a linked group
            // reports its source group's size. With no resolved context the count is 0.
            int channelCount = selectedContext == null ? 0 : selectedContext.effectiveLayout()
                    .getChannels(
                            SelectionType.CATEGORY,
                            selectedContext.effectiveGroup().getGroupId(),
                            selectedContext.effectiveGroup().getType()
                    ).size();
            channelCountTitle = new Text(new TextFormatter().format("layoutEditor.channelCount") + " " + channelCount + " ");
            channelCountTitle.setId("defaulttext");
        } else {
            channelCountTitle = new Text(new TextFormatter().format("layoutEditor.channelCount") + " ");
        }

        numOfChannels.getChildren().addAll(channelCountTitle);
    }

    private void updateChannelCount(int channelCount) {
        numOfChannels.getChildren().clear();
        final Text channelCountTitle = new Text(
                new TextFormatter().format("layoutEditor.channelCount") + " " + channelCount + " "
        );
        channelCountTitle.setId("defaulttext");

        numOfChannels.getChildren().add(channelCountTitle);
    }

    /**
     * The prefix appears only when several groups are selected, for example "[Sports]". Otherwise
     * it is an empty string.
     */
    public String getChannelGroupPrefix(int viewIndex) {
        if (!isMultiGroupMode()) {
            return "";
        }
        ChannelRowContext context = getChannelRowContext(viewIndex);
        if (context == null) {
            return "";
        }
        return "[" + context.visibleGroup().getName() + "]";
    }

    public boolean isMultiGroupMode() {
        return groupsList.getSelectionModel().getSelectedItems().size() > 1;
    }

    /**
     * Everything is captured by ids rather than object references, so the state can be matched
     * against reloaded objects. layoutId is -1 with no layout, and the anchor is -1 with no
     * channel selected.
     */
    public ViewState captureViewState() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        int layoutId = layout == null ? -1 : layout.getLayoutId();
        ArrayList<GroupViewKey> groups = groupsList.getSelectionModel().getSelectedItems().stream()
                .map(group -> new GroupViewKey(group.getLayoutId(), group.getGroupId()))
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayList<ChannelRowKey> channels = getSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::key)
                .collect(Collectors.toCollection(ArrayList::new));
        int anchor = channelList.getSelectionModel().getSelectedIndex();
        return new ViewState(layoutId, groups, searchChannelList.getText(), channels, anchor);
    }

    public void restoreViewState(ViewState state) {
        // Restoring must run on the FX thread, so other threads re-post the call.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> restoreViewState(state));
            return;
        }
        // While a navigation is pending, for example with the unsaved-changes dialog open, the
        // restore is deferred and re-run later instead of fighting that request.
        if (editorNavigation.defer(() -> restoreViewState(state))) {
            return;
        }
        restoreEditorSelectionSilently(() -> restoreViewStateOwned(state));
    }

    private void restoreViewStateOwned(ViewState state) {
        if (state == null) {
            return;
        }
        Layout layout = IPTVBoss.getLayoutManager().getLayout(state.layoutId());
        if (layout == null) {
            return;
        }
        if (!layout.equals(selectedLayout.getSelectionModel().getSelectedItem())) {
            selectedLayout.getSelectionModel().select(layout);
        }
        updateGroupList();
        groupsList.getSelectionModel().clearSelection();
        // The set only serves lookup. Groups are selected in list order, not in the saved order.
        Set<GroupViewKey> selectedGroups = new LinkedHashSet<>(state.groups());
        for (LayoutGroup group : groupsList.getItems()) {
            if (selectedGroups.contains(new GroupViewKey(group.getLayoutId(), group.getGroupId()))) {
                groupsList.getSelectionModel().select(group);
            }
        }
        searchChannelList.setText(state.searchText());
        updateGroup();
        // The explicit load below owns the refill, so any already scheduled update is dropped and
        // cannot replace the restored selection.
        invalidateScheduledChannelListUpdate();
        updateChannelList(() -> {
            restoreChannelRowSelection(new LinkedHashSet<>(state.channels()));
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                scrollToSelectedChannel();
            } else if (!channelList.getItems().isEmpty()) {
                // Clamps the saved anchor into the current rows. An anchor of 12 with 5 rows
                // scrolls to 4, and an anchor of -1 (no selection) scrolls to 0.
                channelList.scrollTo(Math.max(
                        0,
                        Math.min(state.channelAnchorIndex(), channelList.getItems().size() - 1)
                ));
            }
            updateChannel();
        });
    }

    public boolean isChannelOrderEditingAllowed() {
        return LayoutEditorChannelSupport.isOrderEditingAllowed(
                groupsList.getSelectionModel().getSelectedItems().size(),
                !searchChannelList.getText().isEmpty(),
                healthFocusActive || metadataFilterActive()
        );
    }

    public boolean canCutOrPasteChannels() {
        LayoutGroup selectedGroup = groupsList.getSelectionModel().getSelectedItem();
        return LayoutEditorChannelSupport.canCutOrPaste(
                groupsList.getSelectionModel().getSelectedItems().size(),
                selectedGroup instanceof LinkedLayoutGroup
        );
    }

    public boolean canMoveSelectedChannelsToGroup() {
        List<ChannelRowContext> contexts = getSelectedChannelRowContexts();
        // Moving is refused when nothing is selected or when any selected row comes from a linked
        // group.
        return !contexts.isEmpty()
                && contexts.stream().noneMatch(ChannelRowContext::linked);
    }

    public boolean canDropImportsOnChannelRows() {
        // Drops onto rows need a single non-linked group with no search text and no health or
        // metadata filter, so the visible order is the real order.
        return groupsList.getSelectionModel().getSelectedItems().size() == 1
                && !(groupsList.getSelectionModel().getSelectedItem() instanceof LinkedLayoutGroup)
                && searchChannelList.getText().isEmpty()
                && !healthFocusActive
                && !metadataFilterActive();
    }

    public boolean shouldPreserveViewForChannel(LayoutChannel channel) {
        if (channel == null) {
            return false;
        }
        // Matches by layout id and channel id rather than identity, and only for rows in
        // multi-group mode or under a linked group.
        return channelRowContexts.stream().anyMatch(context ->
                context.channel().getLayoutId() == channel.getLayoutId()
                        && context.channel().getId() == channel.getId()
                        && (isMultiGroupMode() || context.linked())
        );
    }

    private void updateChannelActionAvailability() {
        // Despite its name, order holds the disabled state for sorting.
        boolean order = !isChannelOrderEditingAllowed();
        sortAZChannel.setDisable(order);
        selectChannels.setDisable(
                groupsList.getSelectionModel().getSelectedItems().isEmpty()
        );
    }

    private void updateLinkedGroup(boolean displayCount, LinkedLayoutGroup selectedGroup) {
        linkedGroupInfo.getChildren().clear();

        final Text linkedGroupTitle;

        if (displayCount) {
            linkedGroupTitle = new Text(new TextFormatter().format("layoutEditor.linkedLayout") + " " + IPTVBoss.getLayoutManager().getLayout(selectedGroup.getLinkedLayoutId()).getName());
            linkedGroupTitle.setId("defaulttext");
        } else {
            linkedGroupTitle = new Text("");
        }

        linkedGroupInfo.getChildren().addAll(linkedGroupTitle);
    }

}
