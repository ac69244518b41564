package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class LayoutEditorGUI {
    /**
     * The ListView that displays groups within the layout editor
     */
    private final ListView<LayoutGroup> groupsList;

    /**
     * ComboBox that allows selection of TVG source id
     */
    private SearchableComboBox<EpgSource> tvgsource;

    private SearchableComboBox<EpgChannel> tvgid;

    private final ListView<LayoutChannel> channelList = new ListView<>();

    private final CheckBox selectChannels;

    /**
     * Starts empty with a pass-all predicate until a channel list is loaded.
     */
    private FilteredList<LayoutChannel> filteredChannelList = new FilteredList<>(FXCollections.observableArrayList(), data -> true);
    private List<ChannelRowContext> channelRowContexts = new ArrayList<>();

    /**
     * Pass-all unless a health focus is set. clearHealthFocus restores it.
     */
    private Predicate<LayoutChannel> healthChannelFilter = channel -> true;

    private LayoutHealthPresentation.Focus healthFocus = LayoutHealthPresentation.Focus.ALL;
    private boolean healthFocusActive;
    private boolean applyingHealthFocus;

    private FilteredList<LayoutGroup> filteredGroupList;

    private final TextField searchChannelList;

    private final TextField searchGroupList;

    private StackPane editorPane = null;

    private final Text SourceName;

    private boolean cancelEpgMultSearch;

    private final ComboBox<Layout> selectedLayout = new ComboBox<>();

    private final ComboBox<Category.Type> types;

    private final MultiSelectComboBox<LayoutGroup> collapsedGroupPicker = new MultiSelectComboBox<>(260);
    private boolean syncingCollapsedGroups;
    private double expandedGroupsWidth;
    private double channelPaneWidth;
    private boolean restoringEditorSelection;
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);

    /**
     * visibleGroup is the group shown in the editor. For a linked group, effectiveGroup and
     * effectiveLayout are the link target.
     */
    private record ChannelRowContext(LayoutGroup visibleGroup,
                                     LayoutGroup effectiveGroup,
                                     Layout effectiveLayout,
                                     LayoutChannel channel,
                                     String displayName) {
        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup,
                          Layout effectiveLayout, LayoutChannel channel) {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        /**
         * Needs a non-null channel, and contexts from resolveGroupContext carry none. The visible
         * ids are part of the key, so one channel shown through two groups gives two distinct
         * keys.
         */
        ChannelRowKey key() {
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(),
                    channel.getLayoutId(), channel.getId());
        }
    }

    public record ChannelRowKey(int visibleLayoutId, int visibleGroupId,
                                int channelLayoutId, int channelId) {
    }

    /**
     * Picks the row text colour, first match wins: unknown source gives null, then a channel not
     * seen in its source's latest sync, then a disabled channel. For LIVE channels with
     * missing-EPG highlighting on, every path returns inside that branch, so the new-channel
     * colour only shows for other channels or with that highlight off.
     */
    static String resolveChannelTextColor(LayoutChannel item,
                                          Channel channel,
                                          Set<String> existingEpgIds) {
        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source == null) {
            return null;
        }
        if (!MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), source.getLastSync())) {
            return IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme());
        }
        if (!item.isEnabled()) {
            return IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme());
        }
        String color = source.getColor(IPTVBoss.getTheme());
        if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
            color = IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme());
        }
        if (IPTVBoss.getConfig().isHighlightMissingEpg() &&
                channel.getType().equals(Category.Type.LIVE)) {
            EpgSource epgSource =
                    IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
            // Source id -200 always counts as missing. Id -300 is exempt both from the
            // unknown-source test and from the tvg-id lookup in existingEpgIds.
            boolean missing = (epgSource == null &&
                    channel.getEpgSourceId() != -300)
                    || channel.getEpgSourceId() == -200
                    || (channel.getEpgSourceId() != -300
                    && !existingEpgIds.contains(channel.getTvgid()));
            if (missing) {
                return IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme());
            }
            if (IPTVBoss.getConfig().isHighlightMissingLogo() &&
                    (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                return IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme());
            }
            if (EpgSourceIds.isDummy(channel.getEpgSourceId())) {
                return IPTVBoss.getConfig().getDummyEpgColor();
            }
            return epgSource.getColor(IPTVBoss.getTheme());
        }
        if (IPTVBoss.getConfig().isHighlightMissingLogo() &&
                (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
            return IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme());
        }
        return color;
    }

    /**
     * A null channel gives "". A null layoutChannel or NAMED_UNIVERSAL mode uses the universal
     * path below. Any other mode returns the resolver's name as is, with no source prefix added.
     */
    private static String resolveChannelDisplayName(AedResolutionContext context,
                                                    LayoutChannel layoutChannel,
                                                    Channel channel,
                                                    LayoutGroup group) {
        if (channel == null) {
            return "";
        }
        if (layoutChannel != null
                && layoutChannel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL) {
            return LayoutChannelNameResolver.resolve(layoutChannel, channel, context);
        }
        String name = channel.getChannelname();
        // The AED name replaces the channel name only for EPG source id -100 with a tvg id and a
        // context, and only when the state is active and the name is non-empty.
        if (context != null && channel.getEpgSourceId() == -100
                && channel.getTvgid() != null) {
            var aed = context.aed(channel.getTvgid());
            var state = AedStateResolver.resolve(context, channel, aed, group);
            if (state.active() && state.channelName() != null
                    && !state.channelName().isEmpty()) {
                name = state.channelName();
            }
        }
        Source source =
                IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && source.getPrefix() != null
                && !source.getPrefix().isEmpty()) {
            // Example: prefix "UK: " and name "News" give "UK: News" when used as a prefix,
            // otherwise "NewsUK: ".
            return source.isUseAsPrefix()
                    ? source.getPrefix() + name : name + source.getPrefix();
        }
        return name;
    }

    /**
     * Returns null when no layout is selected or a linked group's target layout or group no longer
     * resolves.
     */
    private ChannelRowContext resolveGroupContext(LayoutGroup visibleGroup) {
        Layout effectiveLayout = selectedLayout.getSelectionModel().getSelectedItem();
        LayoutGroup effectiveGroup = visibleGroup;
        if (visibleGroup instanceof LinkedLayoutGroup linkedGroup) {
            effectiveLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            effectiveGroup = effectiveLayout == null ? null
                    : effectiveLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
        }
        return effectiveLayout == null || effectiveGroup == null ? null
                : new ChannelRowContext(visibleGroup, effectiveGroup, effectiveLayout, null);
    }

    private List<ChannelRowContext> getSelectedChannelRowContexts() {
        List<ChannelRowContext> contexts = new ArrayList<>();
        for (Integer index : channelList.getSelectionModel().getSelectedIndices()) {
            ChannelRowContext context = getChannelRowContext(index);
            if (context != null) {
                contexts.add(context);
            }
        }
        return contexts;
    }

    /**
     * channelRowContexts is indexed by position in the unfiltered list. A view index is mapped
     * through the filter only while the filtered list is shown, so the backing items and
     * channelRowContexts must stay in the same order. Returns null for negative or out-of-range
     * indices.
     */
    private ChannelRowContext getChannelRowContext(int viewIndex) {
        if (viewIndex < 0) {
            return null;
        }
        int sourceIndex = viewIndex;
        if (channelList.getItems() == filteredChannelList) {
            if (viewIndex >= filteredChannelList.size()) {
                return null;
            }
            sourceIndex = filteredChannelList.getSourceIndex(viewIndex);
        }
        return sourceIndex < channelRowContexts.size()
                ? channelRowContexts.get(sourceIndex) : null;
    }

    /**
     * Matches rows by key rather than index, so a selection survives re-filtering and reordering.
     * An empty set leaves nothing selected.
     */
    private void restoreChannelRowSelection(Set<ChannelRowKey> selectedRows) {
        channelList.getSelectionModel().clearSelection();
        if (selectedRows.isEmpty()) {
            return;
        }
        for (int index = 0; index < channelList.getItems().size(); index++) {
            ChannelRowContext context = getChannelRowContext(index);
            if (context != null && selectedRows.contains(context.key())) {
                channelList.getSelectionModel().select(index);
            }
        }
    }

    /**
     * An empty list leaves the box unchecked, even though zero of zero rows are selected.
     */
    private void updateSelectChannelsCheckbox() {
        selectChannels.setSelected(
                !channelList.getItems().isEmpty()
                        && channelList.getSelectionModel().getSelectedItems().size()
                        == channelList.getItems().size()
        );
    }

    /**
     * Update the group list based on selected layout and category type
     */
    public void updateGroupList() {
        // Re-posts itself to the FX thread, because the list controls are only touched there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateGroupList);
            return;
        }
        if (editorNavigation.defer(this::updateGroupList)) {
            return;
        }
        updateGroupListOwned();
        // The channel list is not rescheduled while a selection is being restored or navigation is
        // pending.
        if (!restoringEditorSelection && !editorNavigation.isPending()) {
            scheduleChannelListUpdate();
        }
    }

    private void updateGroupListOwned() {
        // Any running channel load is cancelled before the groups and channel contents are
        // replaced.
        cancelChannelListLoad();
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            clearChannelListContents();
            SourceName.setText("");
            if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
                ArrayList<LayoutGroup> groups = selectedLayout.getSelectionModel()
                        .getSelectedItem().getLayoutGroups(types.getSelectionModel().getSelectedItem());
                groups.sort(LayoutGroup.LayoutGroupOrderComparator);
                filteredGroupList = new FilteredList<>(FXCollections.observableList(groups));
                // With no search text the list shows a plain wrapper over the same sorted groups,
                // not filteredGroupList. The collapsed picker still reads filteredGroupList.
                if (searchGroupList.getText().isEmpty()) {
                    groupsList.setItems(FXCollections.observableList(groups));
                } else {
                    groupsList.setItems(filteredGroupList);
                }
            }
            groupsList.refresh();
            refreshCollapsedGroupPicker();
        }
    }

    /**
     * Focus the editor on the groups and channels that explain a layout health row.
     */
    public void focusLayoutHealth(Layout layout, LayoutHealthPresentation.Focus focus) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> focusLayoutHealth(layout, focus));
            return;
        }
        if (layout == null) {
            return;
        }
        if (!layout.equals(selectedLayout.getSelectionModel().getSelectedItem())) {
            selectedLayout.getSelectionModel().select(layout);
        }

        // Clears the channel search so it does not hide the channels the focus selects.
        searchChannelList.setText("");
        // Falls back to LIVE for a null or ALL focus, or when no matching group has a type.
        Category.Type preferredType = Category.Type.LIVE;
        if (focus != null && focus != LayoutHealthPresentation.Focus.ALL) {
            preferredType = layout.getLayoutGroups().stream()
                    .filter(group -> LayoutHealthPresentation.matchesGroupFocus(layout, group, focus))
                    .map(LayoutGroup::getType)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(preferredType);
        }
        types.getSelectionModel().select(preferredType);

        // A null focus counts as inactive, the same as ALL.
        healthFocusActive = focus != null && focus != LayoutHealthPresentation.Focus.ALL;
        healthFocus = focus;
        healthChannelFilter = channel -> LayoutHealthPresentation.matchesChannelFocus(channel, focus);
        // Raised only around the group rebuild and reselection. finally lowers it even if either
        // step throws.
        applyingHealthFocus = true;
        try {
            updateGroupList();
            groupsList.getSelectionModel().clearSelection();
            if (focus != null && focus != LayoutHealthPresentation.Focus.ALL) {
                for (LayoutGroup group : groupsList.getItems()) {
                    if (LayoutHealthPresentation.matchesGroupFocus(layout, group, focus)) {
                        groupsList.getSelectionModel().select(group);
                    }
                }
            } else {
                groupsList.getSelectionModel().selectAll();
            }
        } finally {
            applyingHealthFocus = false;
        }
        updateGroup();
        // Drops any scheduled refresh and loads the channels once, directly, after the groups are
        // selected.
        invalidateScheduledChannelListUpdate();
        updateChannelList();
    }

    private void clearHealthFocus() {
        healthFocusActive = false;
        healthFocus = LayoutHealthPresentation.Focus.ALL;
        healthChannelFilter = channel -> true;
    }

    /**
     * The syncing flag stops applyCollapsedGroupSelection from writing back into groupsList while
     * the picker is refilled and its selection mirrored from groupsList.
     */
    private void refreshCollapsedGroupPicker() {
        if (selectedLayout.getSelectionModel().getSelectedItem() == null || filteredGroupList == null) {
            collapsedGroupPicker.setItems(FXCollections.observableArrayList());
            return;
        }
        syncingCollapsedGroups = true;
        try {
            collapsedGroupPicker.setItems(FXCollections.observableArrayList(filteredGroupList));
            collapsedGroupPicker.clearSelection();
            collapsedGroupPicker.setItemsAsSelected(FXCollections.observableArrayList(groupsList.getSelectionModel().getSelectedItems()));
        } finally {
            syncingCollapsedGroups = false;
        }
    }

    /**
     * Returns early on re-entry. Selects by index, so picked groups absent from the current list
     * items are skipped.
     */
    private void applyCollapsedGroupSelection() {
        if (syncingCollapsedGroups) {
            return;
        }
        syncingCollapsedGroups = true;
        try {
            groupsList.getSelectionModel().clearSelection();
            for (LayoutGroup group : collapsedGroupPicker.getSelectedItems()) {
                int index = groupsList.getItems().indexOf(group);
                if (index >= 0) {
                    groupsList.getSelectionModel().select(index);
                }
            }
        } finally {
            syncingCollapsedGroups = false;
        }
    }

    private void toggleGroupsCollapsed(VBox groupsBox,
                                       HBox groupSelector,
                                       Button toggle,
                                       StackPane groupsPanel,
                                       Region resizeGutter) {
        // The collapsed state is read from whether groupsBox is managed. The width is stored
        // before collapsing so that expanding restores it.
        boolean currentlyCollapsed = !groupsBox.isManaged();
        if (!currentlyCollapsed) {
            expandedGroupsWidth = groupsPanel.getWidth();
            IPTVBoss.getConfig().setLayoutEditorGroupsWidth(expandedGroupsWidth);
        }
        groupsBox.setVisible(currentlyCollapsed);
        groupsBox.setManaged(currentlyCollapsed);
        toggle.setText(currentlyCollapsed ? "<" : ">");
        toggle.setTooltip(new Tooltip(new TextFormatter().format(
                currentlyCollapsed ? "layoutEditor.collapseGroups" : "layoutEditor.expandGroups"
        )));
        groupSelector.setVisible(!currentlyCollapsed);
        groupSelector.setManaged(!currentlyCollapsed);
        IPTVBoss.getConfig().setLayoutEditorGroupsCollapsed(!currentlyCollapsed);
        // The gutter only works while expanded, and the picker is shown only while collapsed.
        resizeGutter.setDisable(!currentlyCollapsed);
        if (!currentlyCollapsed) {
            refreshCollapsedGroupPicker();
        }
        setFixedPaneWidth(groupsPanel, groupsPaneWidth(!currentlyCollapsed, expandedGroupsWidth));
    }

    private Region createResizeGutter() {
        Region gutter = new Region();
        gutter.setMinWidth(6);
        gutter.setPrefWidth(6);
        gutter.setMaxWidth(6);
        gutter.setCursor(Cursor.H_RESIZE);
        gutter.getStyleClass().add("layout-editor-resize-gutter");
        return gutter;
    }

    private void configureGroupsResizeGutter(Region gutter,
                                             HBox editorBody,
                                             StackPane groupsPanel,
                                             VBox groupsBox) {
        // drag[0] is the scene x at press and drag[1] the width at press. The width is computed
        // from the total offset, e.g. press at 500 with width 300, then drag to 560, gives 360
        // before clamping.
        double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = expandedGroupsWidth;
        });
        gutter.setOnMouseDragged(event -> {
            // Drags are ignored while the groups are collapsed.
            if (!groupsBox.isManaged()) {
                return;
            }
            // Example: body 1200 and channels 300 give a maximum of 1200 - 300 - 432 = 468. A
            // narrow body drops the maximum to the 220 floor, which pins the width there.
            double maximum = Math.max(220, editorBody.getWidth() - channelPaneWidth - 420 - 12);
            expandedGroupsWidth = clampPaneWidth(drag[1] + event.getSceneX() - drag[0], 220, maximum);
            setFixedPaneWidth(groupsPanel, expandedGroupsWidth);
            IPTVBoss.getConfig().setLayoutEditorGroupsWidth(expandedGroupsWidth);
        });
    }

    private void configureChannelsResizeGutter(Region gutter,
                                               HBox editorBody,
                                               StackPane groupsPanel,
                                               VBox channelsBox) {
        double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = channelPaneWidth;
        });
        gutter.setOnMouseDragged(event -> {
            // Uses the live groups panel width, which is 20 while collapsed, so the channels pane
            // can grow wider then.
            double maximum = Math.max(235, editorBody.getWidth() - groupsPanel.getWidth() - 420 - 12);
            channelPaneWidth = clampPaneWidth(drag[1] + event.getSceneX() - drag[0], 235, maximum);
            setFixedPaneWidth(channelsBox, channelPaneWidth);
            IPTVBoss.getConfig().setLayoutEditorChannelsWidth(channelPaneWidth);
        });
    }

    /**
     * NaN or infinite input gives the minimum. If maximum is below minimum the minimum wins, e.g.
     * (300, 220, 200) gives 220.
     */
    static double clampPaneWidth(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    static double groupsPaneWidth(boolean collapsed, double expandedWidth) {
        return collapsed ? 20 : expandedWidth;
    }

    /**
     * Setting min, pref and max together keeps the layout from stretching or shrinking the pane.
     */
    private static void setFixedPaneWidth(Region pane, double width) {
        pane.setMinWidth(width);
        pane.setPrefWidth(width);
        pane.setMaxWidth(width);
    }

    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Cancel the ongoing EPG multi-search operation
     */
    public void cancelEpgMultiSearch() {
        cancelEpgMultSearch = true;
    }

    /**
     * Refresh the channel list based on current selections
     */
    public void refreshChannelList() {
        updateChannelList();
    }

    public void refreshGroupList() {
        groupsList.refresh();
    }

    public ListView<LayoutChannel> getChannelList() {
        return channelList;
    }

    /**
     * Sort the channel list according to custom order
     */
    public void sortChannelList() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        // Multi-group mode rebuilds the list instead of sorting the displayed items in place.
        if (isMultiGroupMode()) {
            updateChannelList();
        } else {
            getMutableChannelItems().sort(LayoutGroup.LayoutChannelOrderComparator);
        }
    }

    public ListView<LayoutGroup> getGroupsList() {
        return groupsList;
    }

    /**
     * Get the main editor pane layout
     *
     * @return The StackPane containing the layout editor
     */
    public StackPane getStackPane() {
        // Applies the pro lock state on every call, not just once.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return editorPane;
    }

    /**
     * Scroll to the selected channel in the list
     */
    public void scrollToSelectedChannel() {
        if (channelList.getSelectionModel() != null
                && channelList.getSelectionModel().getSelectedItem() != null
                && channelList.getSelectionModel().getSelectedItem().isEnabled()) {
            int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
            // Scrolls so the selection lands about 15 rows below the top, clamped at the first
            // row. Only runs when the selected item is enabled.
            selectedIndex -= 15;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            channelList.scrollTo(selectedIndex);
        }
    }

    /**
     * Scroll to the selected group in the list
     */
    public void scrollToSelectedGroup() {
        if (groupsList.getSelectionModel() != null
                && groupsList.getSelectionModel().getSelectedItem() != null
                && groupsList.getSelectionModel().getSelectedItem().isEnabled()) {
            int selectedIndex = groupsList.getSelectionModel().getSelectedIndex();
            selectedIndex -= 15;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            groupsList.scrollTo(selectedIndex);
        }
    }

    /**
     * Returns the current epg source
     * @return = epgsource
     */
    public EpgSource getCurrentSource() {
        return tvgsource.getSelectedItem();
    }

    public String getCurrentEpgid() {
        // Returns null when no EPG channel is selected.
        return tvgid.getSelectedItem() != null
                ? tvgid.getSelectedItem().getOutputId() : null;
    }

    /**
     * Saves the changed order to the layout channels
     * @param channelsToReturn channels to refresh
     */
    public void saveChannelOrder(List<LayoutChannel> channelsToReturn) {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        ObservableList<LayoutChannel> items = getMutableChannelItems();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : items) {
            // An event is made only for channels whose stored order differs from their list
            // position, and the new order is that position. Old and new values are passed as
            // strings.
            if (channel.getOrder() != items.indexOf(channel)) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(Integer.toString(channel.getOrder()),
                        Integer.toString(items.indexOf(channel)));
                toChange.put(LayoutChannelComponent.ORDER, values);
                events.add(new LayoutChannelModifyEvent(channel, toChange));
            }
        }
        ArrayList<LayoutGroup> groupReturnArray = new ArrayList<>();
        groupReturnArray.add(group);
        // One batch is always queued, even when no order changed. The selected group is returned
        // for refresh.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groupReturnArray, channelsToReturn,
                selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }
}
