package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.PrefixSuffix;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EpgSearchResults;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.NameSortUtil;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.Strings;

public class LayoutEditorGUI {

    /**
     * One row of the channel list. visibleGroup is the group the row is shown under, and
     * effectiveGroup and effectiveLayout are where its channel resolves. displayName is null when
     * built with the four-argument constructor.
     */
    private record ChannelRowContext(
            LayoutGroup visibleGroup,
            LayoutGroup effectiveGroup,
            Layout effectiveLayout,
            LayoutChannel channel,
            String displayName
    ) {

        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup,
                          Layout effectiveLayout, LayoutChannel channel) {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        /**
         * The key pairs the visible group's ids with the channel's own ids, so the same channel
         * shown under two groups gets two distinct keys.
         */
        ChannelRowKey key() {
            return new ChannelRowKey(
                    visibleGroup.getLayoutId(), visibleGroup.getGroupId(),
                    channel.getLayoutId(), channel.getId());
        }
    }

    private final ListView<LayoutGroup> groupsList;
    private final CheckBox selectGroups;
    private SearchableComboBox<EpgChannel> tvgid;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final CheckBox selectChannels;
    private FilteredList<LayoutChannel> filteredChannelList = new FilteredList<>(
            FXCollections.observableArrayList(), channel -> true);
    private ObservableList<LayoutChannel> channelSourceItems = FXCollections.observableArrayList();
    private List<ChannelRowContext> channelRowContexts = new ArrayList<>();
    private Map<ChannelRowKey, ChannelRowPresentation> channelRowPresentations = Map.of();
    private List<ChannelRowPresentation> channelRowPresentationsInSourceOrder = List.of();
    private Map<LayoutChannel, String> channelSearchNames = Map.of();
    private Predicate<LayoutChannel> healthChannelFilter = channel -> true;
    private boolean healthFocusActive;
    private boolean channelListUpdateScheduled;
    private long channelListScheduleGeneration;
    private AedResolutionContext channelAedContext;

    /**
     * Invalidated by cancelChannelListLoad before the running task is cancelled.
     */
    private final LatestRequestGate channelLoadGate = new LatestRequestGate();
    private final StackPane channelLoadingOverlay = new StackPane(channelLoadingIndicator);
    /**
     * Null when no load is running. It is cancelled with cancel(false), so a task already running
     * is not interrupted.
     */
    private Task<ChannelLoadResult> channelLoadTask;

    /**
     * Summaries gathered while the list is loading. They are shown only after loading ends.
     */
    private final List<AedRefreshCoordinator.TargetRefreshResult> pendingAedSummaries =
            new ArrayList<>();

    private HBox channelButtons;
    private FilteredList<LayoutGroup> filteredGroupList;
    private final TextField searchChannelList;
    private final Button findReplaceLogo;
    private final CheckBox missingEpgFilter;
    private final CheckBox missingLogoFilter;
    private final Button getLogoButton;
    private final Button getM3ULogoButton;
    private boolean mulitEditEnabled = false;
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();

    private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png", 16, false,
            new TextFormatter().format("layoutEditor.revertToProivderName"));
    private final Button showInfo = Utils.getSvgButton("svg_icons/info.svg", "info.png", 24, false,
            new TextFormatter().format("layoutEditor.channelInfo"));
    private final Button searchEpgButton = Utils.getSvgButton("svg_icons/manual_epg_search.svg", "manual_search.png", 24,
            false, new TextFormatter().format("layoutEditor.manual"));
    private final Button autoEpgButton = Utils.getSvgButton("svg_icons/auto_epg_search.svg", "auto_search.png", 24,
            false, new TextFormatter().format("layoutEditor.auto"));
    private final Button saveChannelButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24,
            false, new TextFormatter().format("layoutEditor.saveChannel"));
    private final Button openStreamButton = Utils.getSvgButton("svg_icons/open_stream.svg", "play_stream.png", 24,
            false, new TextFormatter().format("layoutEditor.openStream"));
    private final Button openEpgButton = Utils.getSvgButton("svg_icons/open_epg.svg", "open_epg.png", 24,
            false, new TextFormatter().format("layoutEditor.openEpg"));

    private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
    private boolean unsavedChannelChanges;
    /**
     * Deferred navigation work is posted to the FX thread.
     */
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);

    /**
     * With fewer than two selected rows the whole list is sorted. With two or more, the span from
     * the lowest to the highest selected index is sorted, including any unselected rows inside it.
     * The source pane refresh is posted even when nothing was sorted.
     */
    private void sortChannelsAtoZ() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }

        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        if (group != null && (channelList.getSelectionModel().getSelectedItems() != null) && !channelList.getSelectionModel().getSelectedItems().isEmpty()) {
            ObservableList<LayoutChannel> items = getMutableChannelItems();
            if ((channelList.getSelectionModel().getSelectedItems().size() < 2)) {
                items.sort(layoutChannelAlphabeticalComparator());
            } else {
                // Selected indices follow selection order, not position, so they are sorted before
                // taking the first and last as span bounds. For example, 5, 2 and 8 become 2, 5
                // and 8, and subList(2, 9) sorts rows 2 through 8.
                ArrayList<Integer> indices = new ArrayList<Integer>(channelList.getSelectionModel().getSelectedIndices());
                Collections.sort(indices);
                List<LayoutChannel> subList;
                subList = items.subList(indices.getFirst(), indices.getLast() + 1);
                subList.sort(layoutChannelAlphabeticalComparator());
            }
            saveChannelOrder(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
        }
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
    }

    /**
     * The selected groups are captured before the reorder and saved afterwards. The span rule is
     * the same as for channels.
     */
    private void sortGroupsAtoZ() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if ((groupsList.getSelectionModel().getSelectedItems().size() < 2)) {
            groupsList.getItems().sort(layoutGroupAlphabeticalComparator());
        } else {
            ArrayList<Integer> indices = new ArrayList<Integer>(groupsList.getSelectionModel().getSelectedIndices());
            Collections.sort(indices);
            List<LayoutGroup> subList;
            subList = groupsList.getItems().subList(indices.getFirst(), indices.getLast() + 1);
            subList.sort(layoutGroupAlphabeticalComparator());
        }
        saveGroupsOrder(groups);
    }

    private Comparator<LayoutChannel> layoutChannelAlphabeticalComparator() {
        return NameSortUtil.comparing(this::getLayoutChannelSortName, numbersFirstWhenSorting());
    }

    private Comparator<LayoutGroup> layoutGroupAlphabeticalComparator() {
        return NameSortUtil.comparing(LayoutGroup::getName, numbersFirstWhenSorting());
    }

    /**
     * A layout channel with no source channel sorts under the empty name. Bracketed prefixes and
     * suffixes are stripped when the config asks to ignore them.
     */
    private String getLayoutChannelSortName(LayoutChannel layoutChannel) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        String channelName = channel == null ? "" :
                LayoutChannelNameResolver.resolve(layoutChannel, channel);
        return IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()
                ? NameSortUtil.removeBracketedPrefixSuffix(channelName)
                : channelName;
    }

    /**
     * With no config loaded, numbers sort first.
     */
    private boolean numbersFirstWhenSorting() {
        return IPTVBoss.getConfig() == null
                || IPTVBoss.getConfig().isNumbersFirstWhenSorting();
    }

    private void addPrefixSuffix() {
        ArrayList<LayoutChannel> channels = getNameTargetChannels();
        if (!channels.isEmpty()) {
            new PrefixSuffix(channels, selectedLayout.getValue(), captureViewState());
            if (groupsList.getSelectionModel().getSelectedItem() != null) {
                channelList.refresh();
            }
        }
    }

    /**
     * Disables every single-channel action but save. The name mode box is enabled only when more
     * than one row is selected. The revert button is hidden and unmanaged so it takes no layout
     * space.
     */
    private void startMultiEdit() {
        openStreamButton.setDisable(true);
        openEpgButton.setDisable(true);
        saveChannelButton.setDisable(false);
        searchEpgButton.setDisable(true);
        revertChannelName.setDisable(true);
        layoutChannelNameMode.setDisable(channelList.getSelectionModel().getSelectedItems().size() <= 1);
        revertChannelName.setVisible(false);
        revertChannelName.setManaged(false);
        showInfo.setDisable(true);
        getLogoButton.setDisable(true);
        findReplaceLogo.setDisable(true);
        getM3ULogoButton.setDisable(true);
        autoEpgButton.setDisable(true);
        mulitEditEnabled = true;
    }

    /**
     * Case-insensitive substring match. An empty value matches every group whose name is non-null.
     */
    private void filterGroups(String newValue) {
        filteredGroupList.setPredicate(data -> Strings.CI.contains(data.getName(), newValue));
    }


    private void doChannelSearch(LayoutChannel chan, boolean multi) {
        new EpgSearchResults(chan, "", multi);
    }


    private void filterChannels(String newValue) {
        applyChannelFilter();
    }

    /**
     * Checks run in order: health filter, metadata filters, then the search text. The search text
     * is read once, so later typing needs another call. The search compares against the
     * precomputed channelSearchNames, and a channel with no entry there never matches a non-empty
     * search.
     */
    private void applyChannelFilter() {
        String searchValue = searchChannelList.getText();
        filteredChannelList.setPredicate(data -> {
            if (!healthChannelFilter.test(data)) {
                return false;
            }
            if (!matchesMetadataFilters(data)) {
                return false;
            }
            if (searchValue.isEmpty()) {
                return true;
            }
            String displayName = channelSearchNames.get(data);
            return displayName != null && Strings.CI.contains(displayName, searchValue);
        });

        // With no search, health focus or metadata filter active, the list shows the source items
        // directly instead of the filtered view.
        if (!searchValue.isEmpty() || healthFocusActive || metadataFilterActive()) {
            channelList.setItems(filteredChannelList);
        } else {
            channelList.setItems(channelSourceItems);
        }
        updateSelectChannelsCheckbox();
        updateChannelActionAvailability();
    }

    private boolean metadataFilterActive() {
        return missingEpgFilter.isSelected() || missingLogoFilter.isSelected();
    }

    private boolean matchesMetadataFilters(LayoutChannel layoutChannel) {
        if (!metadataFilterActive()) {
            return true;
        }
        // Without a source manager, a null source channel is passed to the metadata check.
        Channel sourceChannel = IPTVBoss.getSourceManager() == null ? null
                : IPTVBoss.getSourceManager().getChannel(layoutChannel);
        return LayoutHealthPresentation.matchesMetadataFilter(layoutChannel.getType(), sourceChannel,
                missingEpgFilter.isSelected(), missingLogoFilter.isSelected());
    }

    /**
     * The pending load is cancelled and its gate invalidated before the rows are emptied.
     */
    private void clearChannelList() {
        cancelChannelListLoad();
        clearChannelListContents();
    }

    /**
     * Calls made off the FX thread are reposted there and return at once, so the rows are emptied
     * later, not before this method returns.
     */
    private void clearChannelListContents() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::clearChannelListContents);
            return;
        }
        restoreEditorSelectionSilently(this::clearChannelListContentsOwned);
    }

    /**
     * New collections replace the old ones rather than clearing them in place. The FilteredList is
     * rebuilt because a FilteredList is bound to the source list it was created with.
     */
    private void clearChannelListContentsOwned() {
        channelSourceItems = FXCollections.observableArrayList();
        channelRowContexts = new ArrayList<>();
        channelRowPresentations = Map.of();
        channelRowPresentationsInSourceOrder = List.of();
        channelSearchNames = Map.of();
        filteredChannelList = new FilteredList<>(channelSourceItems, channel -> true);
        channelList.setItems(filteredChannelList);
        channelAedContext = null;
    }

    private void cancelChannelListLoad() {
        channelLoadGate.invalidate();
        if (channelLoadTask != null) {
            channelLoadTask.cancel(false);
            channelLoadTask = null;
        }
        setChannelListLoading(false);
    }

    /**
     * While loading, the list, search, filters and channel buttons are disabled and the channel
     * details are refreshed. When loading ends, action availability is recomputed and any pending
     * summaries are posted to run after the current event. channelButtons may still be null here.
     */
    private void setChannelListLoading(boolean loading) {
        channelLoadingOverlay.setVisible(loading);
        if (loading) {
            channelLoadingOverlay.toFront();
        }
        channelList.setDisable(loading);
        searchChannelList.setDisable(loading);
        selectChannels.setDisable(loading);
        missingEpgFilter.setDisable(loading);
        missingLogoFilter.setDisable(loading);
        if (channelButtons != null) {
            channelButtons.setDisable(loading);
        }
        if (loading) {
            updateChannel();
        }
        if (!loading) {
            updateChannelActionAvailability();
            if (!pendingAedSummaries.isEmpty()) {
                Platform.runLater(this::showPendingAedSummaries);
            }
        }
    }

    /**
     * Coalesces repeated requests into one posted update. Each call that actually posts bumps the
     * generation and captures it, so only the newest posted runnable does any work. For example:
     * schedule posts generation 1, invalidate moves to 2, and a second schedule posts 3. The first
     * runnable then sees 1 against 3 and returns, and only the second rebuilds.
     */
    private void scheduleChannelListUpdate() {
        if (channelListUpdateScheduled) {
            return;
        }
        channelListUpdateScheduled = true;
        long scheduleGeneration = ++channelListScheduleGeneration;
        Platform.runLater(() -> {
            // A newer schedule or an invalidation supersedes this posted update.
            if (scheduleGeneration != channelListScheduleGeneration) {
                return;
            }
            channelListUpdateScheduled = false;
            updateGroup();
            updateChannelList();
        });
    }

    /**
     * Bumping the generation makes any runnable already posted return without work. Clearing the
     * flag lets the next schedule post again.
     */
    private void invalidateScheduledChannelListUpdate() {
        channelListScheduleGeneration++;
        channelListUpdateScheduled = false;
    }

    /**
     * Always runs on the FX thread. When editorNavigation.defer returns true, it has taken this
     * call to replay later, and the replay passes through defer again.
     */
    public void restoreEditorSelection(int layoutId, List<LayoutGroup> groups,
                                       List<LayoutChannel> channels, Integer fallbackChannelIndex) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> restoreEditorSelection(
                    layoutId, groups, channels, fallbackChannelIndex));
            return;
        }

        if (editorNavigation.defer(
                () -> restoreEditorSelection(layoutId, groups, channels, fallbackChannelIndex))) {
            return;
        }

        restoreEditorSelectionSilently(() -> restoreEditorSelectionOwned(
                layoutId, groups, channels, fallbackChannelIndex));
    }

    /**
     * An unknown layout id leaves the editor unchanged. The layout is selected only when it
     * differs from the current one.
     */
    private void restoreEditorSelectionOwned(int layoutId, List<LayoutGroup> groups,
                                             List<LayoutChannel> channels, Integer fallbackChannelIndex) {
        Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            return;
        }
        clearHealthFocus();

        selectGroups.setSelected(false);
        if (!layout.equals(selectedLayout.getSelectionModel().getSelectedItem())) {
            selectedLayout.getSelectionModel().select(layout);
        }

        updateGroupList();
        groupsList.getSelectionModel().clearSelection();
        if (groups != null) {
            // Requested groups are matched by layout id and group id, not by object equality. A
            // requested group with no visible match is skipped.
            for (LayoutGroup requested : groups) {
                for (LayoutGroup visible : groupsList.getItems()) {
                    if (visible.getLayoutId() == requested.getLayoutId()
                            && visible.getGroupId() == requested.getGroupId()) {
                        groupsList.getSelectionModel().select(visible);
                        break;
                    }
                }
            }
        }

        // Channel selection is applied once the rebuilt rows are in place.
        updateGroup();
        // Drops any update posted earlier so it cannot run a second rebuild after this one.
        invalidateScheduledChannelListUpdate();
        updateChannelList(() -> {
            channelList.getSelectionModel().clearSelection();
            if (channels != null && !channels.isEmpty()) {
                for (int index = 0; index < channelList.getItems().size(); index++) {
                    ChannelRowContext context = getChannelRowContext(index);
                    if (context == null) {
                        continue;
                    }
                    LayoutChannel actual = context.channel();
                    // A row matches on the channel's layout id and id, and the requested group id
                    // may be either the visible group's or the effective group's. A channel
                    // requested through either group id is therefore found, and several rows can
                    // be selected.
                    boolean matches = channels.stream().anyMatch(requested ->
                            requested.getLayoutId() == actual.getLayoutId()
                                    && requested.getId() == actual.getId()
                                    && (requested.getGroupId() == context.visibleGroup().getGroupId()
                                    || requested.getGroupId() == context.effectiveGroup().getGroupId()));
                    if (matches) {
                        channelList.getSelectionModel().select(index);
                    }
                }
            } else if (fallbackChannelIndex != null && !channelList.getItems().isEmpty()) {
                // Clamps the fallback into the current rows. For example, 7 with 5 rows selects
                // index 4, and -3 selects index 0.
                int index = Math.max(0, Math.min(fallbackChannelIndex,
                        channelList.getItems().size() - 1));
                channelList.getSelectionModel().select(index);
            }
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                scrollToSelectedChannel();
            }
            updateChannel();
        });
    }

    /**
     * No selection or multi-edit clears the preview, and with auto-loading off only a notice is
     * shown.
     */
    public void handleLogoButton() {
        LayoutChannel selectedChannel = channelList.getSelectionModel().getSelectedItem();
        if (selectedChannel == null) {
            clearLogoState();
        } else if (!IPTVBoss.getConfig().isAutoLoadLogos()) {
            showLogoState(new TextFormatter().format("layoutEditor.logoPreviewDisabled"));
        } else if (!mulitEditEnabled) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(selectedChannel);
            // Preview the effective logo presented for the selected channel.
            loadLogo(channel, getSelectedChannelPresentationLogo());
        } else {
            clearLogoState();
        }
    }

    /**
     * For several selected rows, one event is added per channel whose EPG source exists and whose
     * EPG logo is non-empty. The change map may be empty when the logo already matches. This path
     * always returns true. For one row, the logo comes from the tvgid box, and an event is added
     * only when it differs. It returns true whenever the source channel exists.
     */
    private boolean updateLogoFromEpg() {
        if (channelList.getSelectionModel().getSelectedItems().size() > 1) {
            ArrayList<LayoutChannel> list = getSharedPropertySelectedChannels();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChannel : list) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                if (source != null) {
                    EpgChannel chan = IPTVBoss.getDatabase().getEpgChannelFromOutputId(channel.getTvgid());
                    if (chan != null) {
                        String tvgLogo = chan.getLogo();
                        // A non-empty logo from the source template, keyed by the EPG channel's
                        // original id, takes precedence over the EPG logo.
                        if (chan.getSource().isUseLogoTemplate()) {
                            String tvgLogoFromTemplate = chan.getSource().getLogoTemplate().get(chan.getOriginalId());
                            if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                                tvgLogo = tvgLogoFromTemplate;
                            }
                        }
                        if (tvgLogo != null && !tvgLogo.isEmpty()) {
                            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                            if (!channel.getTvglogo().equals(tvgLogo)) {
                                String[] values = Utils.getArrayValues(channel.getTvglogo(), tvgLogo);
                                toChange.put(LayoutChannelComponent.TVGLOGO, values);
                            }
                            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                        }
                    }
                }
            }
            dispatchChannelBatch(events, list);
            return true;
        } else {
            EpgChannel chan = tvgid.getSelectedItem();
            if (chan != null && chan.getLogo() != null && !chan.getLogo().isEmpty()) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
                if (channel != null) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    if (!channel.getTvglogo().equals(chan.getLogo())) {
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), chan.getLogo());
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                        IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channelList.getSelectionModel().getSelectedItem(), toChange));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the logo to the channel's original playlist logo. With several rows selected it
     * returns true only if at least one event was built, and an event's change map may be empty.
     * With one row it returns true when an original logo exists, even if nothing changed.
     */
    private boolean updateLogoFromM3U() {
        if (channelList.getSelectionModel().getSelectedItems().size() > 1) {
            ArrayList<LayoutChannel> list = getSharedPropertySelectedChannels();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChannel : list) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel.getOrgLogo() != null && !channel.getOrgLogo().isEmpty()) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    if (hasDifferentLogo(channel.getTvglogo(), channel.getOrgLogo())) {
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), channel.getOrgLogo());
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    }
                    events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                }
            }

            if (!events.isEmpty()) {
                dispatchChannelBatch(events, list);
                return true;
            }

        } else {
            Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
            if (channel != null && channel.getOrgLogo() != null && !channel.getOrgLogo().isEmpty()) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                if (hasDifferentLogo(channel.getTvglogo(), channel.getOrgLogo())) {
                    String[] values = Utils.getArrayValues(channel.getTvglogo(), channel.getOrgLogo());
                    toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channelList.getSelectionModel().getSelectedItem(), toChange));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe comparison: two nulls are equal, while null and "" count as different.
     */
    static boolean hasDifferentLogo(String currentLogo, String originalLogo) {
        return !Objects.equals(currentLogo, originalLogo);
    }

    /**
     * The save targets are the channels of the distinct selected row contexts.
     */
    public void saveCurrentChannel() {
        ArrayList<LayoutChannel> channels = distinctSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::channel)
                .collect(Collectors.toCollection(ArrayList::new));
        saveCurrentChannel(channels);
    }

    /**
     * Works on a copy of the targets. The unsaved flag is cleared only when the batch dispatch
     * reports success.
     */
    private void saveCurrentChannel(List<LayoutChannel> channels) {
        ArrayList<LayoutChannel> channelTargets = new ArrayList<>(channels);
        ArrayList<IPTVBossEvent> events = getChannelSaveEvents(channelTargets);
        if (!dispatchChannelBatch(events, channelTargets)) {
            return;
        }
        unsavedChannelChanges = false;
        updateSaveButtonState();
    }

}
