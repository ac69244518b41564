package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.AedRefreshResultsDialog;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.AedRefreshSession;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.LayoutEditorLogoSize;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Layout editor panel state: responsive option grids, logo preview sizing, channel ordering and
 * naming edits, and manual AED refreshes with their result summaries.
 */
public class LayoutEditorGUI {

    private final ImageView logo;
    private final VBox logoCard;
    private final ListView<LayoutGroup> groupsList;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final StackPane channelLoadingOverlay = new StackPane(channelLoadingIndicator);
    private Task<ChannelLoadResult> channelLoadTask;
    private final List<AedRefreshCoordinator.TargetRefreshResult> pendingAedSummaries = new ArrayList<>();
    private StackPane editorPane = null;
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png", 16, false, new TextFormatter().format("layoutEditor.revertToProivderName"));
    private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
    private boolean updatingEditorFields;
    private final Button refreshAED;

    private void configureBasicInfoGrid(GridPane grid, Node fields, Node logoPreview, boolean[] stackedState, double width) {
        boolean stacked = isBasicInfoStacked(width);
        // The one-element array carries the last layout between calls, so resizes that stay on the
        // same side of the breakpoint skip the rebuild. An empty grid always forces the first
        // build.
        if (stackedState[0] == stacked && !grid.getChildren().isEmpty()) {
            return;
        }
        stackedState[0] = stacked;

        grid.getChildren().clear();
        grid.getColumnConstraints().clear();

        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setMinWidth(0);
        fieldColumn.setHgrow(Priority.ALWAYS);
        // Side by side, the fields take 65% and the logo column 35%. Stacked, the single column
        // takes 100%.
        fieldColumn.setPercentWidth(stacked ? 100 : 65);
        grid.getColumnConstraints().add(fieldColumn);

        if (!stacked) {
            ColumnConstraints logoColumn = new ColumnConstraints();
            logoColumn.setMinWidth(0);
            logoColumn.setHgrow(Priority.ALWAYS);
            logoColumn.setPercentWidth(35);
            grid.getColumnConstraints().add(logoColumn);
        }

        grid.add(fields, 0, 0);
        // When stacked, the logo moves under the fields (column 0, row 1) instead of beside them
        // (column 1, row 0).
        grid.add(logoPreview, stacked ? 0 : 1, stacked ? 1 : 0);
        GridPane.setHgrow(fields, Priority.ALWAYS);
        GridPane.setHgrow(logoPreview, Priority.ALWAYS);
        GridPane.setFillWidth(fields, true);
        GridPane.setFillWidth(logoPreview, true);
        GridPane.setValignment(logoPreview, VPos.TOP);
        requestLayoutHierarchy(grid);
        // Layout is requested again on a later FX pulse. Ancestors measured in the current pass
        // then lay out once more with the new column setup.
        Platform.runLater(() -> requestLayoutHierarchy(grid));
    }

    /**
     * Marks every ancestor up to the scene root as needing layout, not just the grid.
     */
    private void requestLayoutHierarchy(Parent node) {
        Parent current = node;
        while (current != null) {
            current.requestLayout();
            current = current.getParent();
        }
    }

    static boolean isBasicInfoStacked(double width) {
        // A NaN or infinite width, as before the first layout, counts as stacked, as does anything
        // under 550.
        return !Double.isFinite(width) || width < 550;
    }

    public void applyLayoutEditorLogoSize(LayoutEditorLogoSize size) {
        // Called from any thread, but node sizes are changed only on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applyLayoutEditorLogoSize(size));
            return;
        }
        setLogoPreviewSize(size);
    }

    private void setLogoPreviewSize(LayoutEditorLogoSize size) {
        // A null size falls back to LARGE.
        LayoutEditorLogoSize effectiveSize = size == null ? LayoutEditorLogoSize.LARGE : size;
        logoCard.setPrefSize(effectiveSize.width(), effectiveSize.height());
        logoCard.setMaxSize(effectiveSize.width(), effectiveSize.height());
        // The image is 20 px shorter than the card, clamped at 0. A 120 px card gives a 100 px fit
        // height.
        logo.setFitHeight(Math.max(0, effectiveSize.height() - 20.0));
        logoCard.requestLayout();
    }

    private void configureEpgMappingGrid(GridPane grid, Node sensitivity, Node epgSource, Node epgId, int[] columnState, double width) {
        int columns = epgMappingColumnCount(width);
        // Same early exit as the basic info grid: the layout is rebuilt only when the column count
        // changes or the grid is empty.
        if (columnState[0] == columns && !grid.getChildren().isEmpty()) {
            return;
        }
        columnState[0] = columns;

        grid.getChildren().clear();
        grid.getColumnConstraints().clear();
        for (int column = 0; column < columns; column++) {
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setMinWidth(0);
            constraint.setHgrow(Priority.ALWAYS);
            // Three columns split 12/44/44, giving the narrow sensitivity field the least room.
            // Two columns split 50/50 and one column takes 100.
            if (columns == 3 && column == 0) {
                constraint.setPercentWidth(12);
            } else if (columns == 3) {
                constraint.setPercentWidth(44);
            } else {
                constraint.setPercentWidth(100.0 / columns);
            }
            grid.getColumnConstraints().add(constraint);
        }

        Node[] fields = new Node[] { sensitivity, epgSource, epgId };
        for (int index = 0; index < fields.length; index++) {
            // Fields fill row by row. With two columns, sensitivity is at (0,0), the EPG source at
            // (1,0) and the EPG id wraps to (0,1).
            int row = index / columns;
            int column = index % columns;
            Node field = fields[index];
            grid.add(field, column, row);
            GridPane.setHgrow(field, Priority.ALWAYS);
            GridPane.setFillWidth(field, true);
        }
    }

    static int epgMappingColumnCount(double width) {
        // Under 600, or not finite, gives 1 column. From 600 to under 900 gives 2, and 900 or more
        // gives 3.
        if (!Double.isFinite(width) || width < 600) {
            return 1;
        }
        if (width < 900) {
            return 2;
        }
        return 3;
    }

    static boolean isEpgMappingStacked(double width) {
        return epgMappingColumnCount(width) == 1;
    }

    private ScrollPane createOptionsScrollPane(Node content) {
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setPannable(true);
        // A zero minimum lets the scroll pane shrink inside its parent and scroll instead of
        // forcing the content's height.
        scrollPane.setMinHeight(0);
        if (content instanceof Region region) {
            // Unbounded max width lets fitToWidth stretch the content to the viewport.
            region.setMaxWidth(Double.MAX_VALUE);
        }
        return scrollPane;
    }

    private void updateOptionsPaneMinimumHeight(TitledPane pane, boolean expanded) {
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so a collapsed pane's minimum equals its
        // preferred height. An expanded one keeps at least 120 px.
        pane.setMinHeight(expanded ? 120 : Double.NEGATIVE_INFINITY);
    }

    public void refreshAED(LayoutGroup group) {
        refreshAEDs(List.of(group));
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAEDs(Collection<LayoutGroup> groups) {
        return refreshAEDs(groups, null);
    }

    private AedRefreshCoordinator.TargetRefreshResult refreshAEDs(
            Collection<LayoutGroup> groups,
            AedRefreshCoordinator.TargetOperationHandle ownership
    ) {
        // Any runtime failure while selecting or refreshing yields a failed result with an empty
        // selection and zero counts, not an exception. A handle passed in is closed on that path
        // so it does not stay open.
        try {
            return refreshAedSelection(
                    AedRefreshCoordinator.selectLayoutTargets(groups),
                    "layout editor AED refresh",
                    ownership
            );
        } catch (RuntimeException ex) {
            if (ownership != null) {
                ownership.close();
            }
            return AedRefreshCoordinator.TargetRefreshResult.failed(
                    new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0),
                    0,
                    0,
                    0
            );
        }
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAllAEDs() {
        return refreshAllAEDs(null);
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAllAEDs(
            AedRefreshCoordinator.TargetOperationHandle ownership
    ) {
        try {
            return refreshAedSelection(
                    AedRefreshCoordinator.selectAllLayoutTargets(),
                    "refresh all AEDs",
                    ownership
            );
        } catch (RuntimeException ex) {
            if (ownership != null) {
                ownership.close();
            }
            return AedRefreshCoordinator.TargetRefreshResult.failed(
                    new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0),
                    0,
                    0,
                    0
            );
        }
    }

    private AedRefreshCoordinator.TargetRefreshResult refreshAedSelection(
            AedRefreshCoordinator.TargetSelection selection,
            String context,
            AedRefreshCoordinator.TargetOperationHandle ownership
    ) {
        // Zero means no message sent yet, so the first progress update always gets through. A
        // holder object is needed because the callback lambda cannot assign a local.
        AtomicLong lastProgressNanos = new AtomicLong();
        AedRefreshCoordinator.TargetRefreshResult result = IPTVBoss.refreshManualAedTargets(
                selection,
                context,
                progress -> {
                    long now = System.nanoTime();
                    long last = lastProgressNanos.get();
                    // Throttle progress messages to one per 250 ms unless waiting for sports data or finished
                    if (!progress.waitingForSports()
                            && last != 0
                            && now - last < 250_000_000L
                            && progress.visited() < progress.total()) {
                        return;
                    }
                    lastProgressNanos.set(now);
                    // The AED part is left out when no AED is current.
                    String aed = progress.currentAed() == null ? "" : " | AED=" + progress.currentAed();
                    String waiting = progress.waitingForSports() ? " | waiting for sports data" : "";
                    IPTVBoss.sendMessageToProgressWait("Refreshing AEDs" + aed
                            + " | visited=" + progress.visited() + "/" + progress.total()
                            + waiting);
                },
                ownership
        );
        return result;
    }

    public void finishManualAedRefresh(AedRefreshCoordinator.TargetRefreshResult result) {
        // Results are queued on the FX thread. A null result adds nothing but still reloads the
        // channel list.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> finishManualAedRefresh(result));
            return;
        }
        if (result != null) {
            pendingAedSummaries.add(result);
        }
        updateChannelList();
    }

    private void showPendingAedSummaries() {
        // Summaries wait while a channel load is running or its overlay is showing. They are shown
        // from a later call once loading is idle.
        if (channelLoadTask != null
                || channelLoadingOverlay.isVisible()
                || pendingAedSummaries.isEmpty()) {
            return;
        }
        // The queue is copied and cleared first, so results added during the refresh below are
        // kept for a later call and none is shown twice.
        List<AedRefreshCoordinator.TargetRefreshResult> summaries = List.copyOf(pendingAedSummaries);
        pendingAedSummaries.clear();
        try {
            updateChannel();
            updateEpgProgrammeCards();
        } finally {
            // In the finally block, summaries are shown even if refreshing the channel or
            // programme cards throws.
            summaries.forEach(this::showManualAedRefreshSummary);
        }
    }

    public void showManualAedRefreshSummary(AedRefreshCoordinator.TargetRefreshResult result) {
        if (result == null) {
            return;
        }
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showManualAedRefreshSummary(result));
            return;
        }
        // If the editor is not in a scene yet, the dialog is owned by the main stage.
        Window owner = editorPane != null && editorPane.getScene() != null
                ? editorPane.getScene().getWindow()
                : IPTVBoss.getStage();
        StringBuilder message = new StringBuilder()
                .append("Result: ").append(result.admission()).append('\n')
                .append("Selected groups: ").append(result.selectedGroupCount())
                .append(" | eligible AED configurations: ").append(result.eligibleAedConfigurationCount()).append('\n')
                .append("Selected identities: ").append(result.selectedIdentityCount())
                .append(" | eligible targets: ").append(result.eligibleTargetCount())
                .append(" | skipped: ").append(result.skippedIneligible()).append('\n')
                .append("Unresolved layout references: ").append(result.unresolvedLayoutReferences()).append('\n')
                .append("Queued: ").append(result.queued())
                .append(" | failed to queue: ").append(result.failedToQueue())
                .append(" | not enqueued: ").append(result.notEnqueued()).append('\n')
                .append("Still pending: ").append(formatStillPending(result.stillPending()));
        AedRefreshSession.Result session = result.sessionResult();
        // Session counts appear only when the refresh produced a session result.
        if (session != null) {
            message.append('\n')
                    .append("Visited: ").append(session.visited())
                    .append('/').append(session.total())
                    .append(" | matched: ").append(session.matched())
                    .append(" | no-match: ").append(session.noMatch())
                    .append(" | failed: ").append(session.failed())
                    .append(" | discarded: ").append(session.discarded())
                    .append(" | superseded: ").append(session.superseded())
                    .append(" | unvisited: ").append(session.unvisited());
        }
        AedRefreshResultsDialog.create(owner, result, message.toString()).show();
    }

    private static String formatStillPending(int stillPending) {
        // A negative count means the pending total could not be determined.
        return stillPending < 0 ? "unknown" : Integer.toString(stillPending);
    }

    private void updateTvgidSettings(EpgAdvancedDummyChannel chan) {
        if (chan == null) {
            return;
        }
        // The selection is copied so the loop works on a fixed list.
        List<LayoutChannel> selected = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selected) {
            Channel raw = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            // Each change is a [current, new] pair, here the channel's current EPG source and tvg
            // id against those of the chosen dummy channel.
            changes.put(LayoutChannelComponent.EPGSOURCE, new String[]{String.valueOf(raw.getEpgSourceId()), String.valueOf(chan.getSourceId())});
            changes.put(LayoutChannelComponent.TVGID, new String[]{raw.getTvgid(), chan.getOutputId()});
            events.add(new LayoutChannelModifyEvent(layoutChannel, changes, raw));
        }
        dispatchChannelBatch(events, selected);
    }

    private void moveSelectedChannelsDown() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        ObservableList<LayoutChannel> viewItems = channelList.getItems();
        ObservableList<LayoutChannel> items = getMutableChannelItems();
        ArrayList<LayoutChannel> channelsToMove = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (channelsToMove.isEmpty()) {
            return;
        }
        // The anchor is the visible row just below the selected index. With no such row (the
        // selection is on the last row), nothing moves.
        LayoutChannel indexChannel = channelList.getSelectionModel().getSelectedIndex() >= 0 && channelList.getSelectionModel().getSelectedIndex() < viewItems.size() - 1 ? viewItems.get(channelList.getSelectionModel().getSelectedIndex() + 1) : null;
        if (indexChannel != null) {
            for (LayoutChannel channel : channelsToMove) {
                items.remove(channel);
            }
            // The anchor comes from the visible list, but its position is looked up in the mutable
            // list after the moved channels are removed. The block goes in right after it.
            int index = items.indexOf(indexChannel);
            index += 1;
            items.addAll(index, channelsToMove);
            IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        }
    }

    private void moveSelectedChannelsUp() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        ObservableList<LayoutChannel> viewItems = channelList.getItems();
        ObservableList<LayoutChannel> items = getMutableChannelItems();
        ArrayList<LayoutChannel> channelsToMove = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (channelsToMove.isEmpty()) {
            return;
        }
        // The anchor is the visible row that sits as many rows above the selected index as there
        // are channels selected. With 3 selected and index 5, the anchor is row 2. An index below
        // the selection size means no anchor and no move.
        LayoutChannel indexChannel = channelList.getSelectionModel().getSelectedIndex() > channelsToMove.size() - 1 ? viewItems.get(channelList.getSelectionModel().getSelectedIndex() - channelsToMove.size()) : null;
        if (indexChannel != null) {
            for (LayoutChannel channel : channelsToMove) {
                items.remove(channel);
            }
            int index = items.indexOf(indexChannel);
            // Inserting at the anchor's index places the moved block just before it.
            items.addAll(index, channelsToMove);
            IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        }
    }

    /**
     * Registers five timed dummy channels (30, 60, 120, 240 and 360 minutes) on the timed dummy
     * source. Each id equals its original id and each has an empty logo.
     */
    private void setupChannelDummy() {
        EpgRealChannel time30 = new EpgRealChannel();
        time30.setId("TimedDummy30");
        time30.setOriginalId("TimedDummy30");
        ArrayList<String> names30 = new ArrayList<>();
        names30.add("Channel Dummy 30mins");
        time30.setNames(names30);
        time30.setLogo("");
        time30.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(time30);
        EpgRealChannel timed60 = new EpgRealChannel();
        timed60.setId("TimedDummy60");
        timed60.setOriginalId("TimedDummy60");
        ArrayList<String> names60 = new ArrayList<>();
        names60.add("Channel Dummy 60mins");
        timed60.setNames(names60);
        timed60.setLogo("");
        timed60.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed60);
        EpgRealChannel timed120 = new EpgRealChannel();
        timed120.setId("TimedDummy120");
        timed120.setOriginalId("TimedDummy120");
        ArrayList<String> names120 = new ArrayList<>();
        names120.add("Channel Dummy 120mins");
        timed120.setNames(names120);
        timed120.setLogo("");
        timed120.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed120);
        EpgRealChannel timed240 = new EpgRealChannel();
        timed240.setId("TimedDummy240");
        timed240.setOriginalId("TimedDummy240");
        ArrayList<String> names240 = new ArrayList<>();
        names240.add("Channel Dummy 240mins");
        timed240.setNames(names240);
        timed240.setLogo("");
        timed240.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed240);
        EpgRealChannel timed360 = new EpgRealChannel();
        timed360.setId("TimedDummy360");
        timed360.setOriginalId("TimedDummy360");
        ArrayList<String> names360 = new ArrayList<>();
        names360.add("Channel Dummy 360mins");
        timed360.setNames(names360);
        timed360.setLogo("");
        timed360.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed360);
    }

    private void removeSelectedGroups() {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (!groups.isEmpty()) {
            for (LayoutGroup group : groups) {
                // For each group, its channels are removed first, then the group itself.
                for (LayoutChannel chan : selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType())) {
                    events.add(new RemoveLayoutChannelEvent(chan, false));
                }
                events.add(new RemoveLayoutGroupEvent(group, groups, channels));
                // Removing a template group also removes every layout group linked to it, in the
                // same batch.
                if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                    for (LayoutGroup lgroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group)) {
                        events.add(new RemoveLayoutGroupEvent(lgroup, groups, channels));
                    }
                }
            }
        }
        // All removals go out as one batch event tied to the current layout.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    private void revertChannelName() {
        ArrayList<LayoutChannel> list = getSelectedLayoutChannels();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : list) {
            io.github.mivivia.iptvboss.sources.Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Only channels in NAMED_UNIVERSAL mode with a resolvable source channel are reverted.
            // Nothing is dispatched when none qualify.
            if (channel != null && layoutChannel.getNameMode() == io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode.NAMED_UNIVERSAL) {
                events.add(LayoutChannelModifyEvent.revertToProvider(layoutChannel));
            }
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
        }
    }

    private void selectLayoutChannelNameMode() {
        // Skips the change while editor fields are being filled from code, so showing a channel
        // does not count as an edit.
        if (updatingEditorFields) {
            return;
        }
        LayoutChannelNameMode newMode = layoutChannelNameMode.getSelectionModel().getSelectedItem();
        if (newMode == null) {
            return;
        }
        ArrayList<LayoutChannel> selectedChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (selectedChannels.isEmpty()) {
            return;
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selectedChannels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Channels without a source channel, or already in the chosen mode, get no event.
            if (channel == null || layoutChannel.getNameMode() == newMode) {
                continue;
            }
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            // The change pair is the old mode name, then the new one.
            changes.put(LayoutChannelComponent.NAMEMODE, Utils.getArrayValues(layoutChannel.getNameMode().name(), newMode.name()));
            events.add(new LayoutChannelModifyEvent(layoutChannel, changes, channel));
        }
        dispatchChannelBatch(events, selectedChannels);
    }
}
