package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceGroupName;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceLogo;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceName;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.AutoScrollableListviewThread;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;

public class LayoutEditorGUI {

    /**
     * The visible group is the one shown in the list. The effective group and layout are where the
     * channel actually lives, and they differ when the visible group is linked.
     */
    private record ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout, LayoutChannel channel, String displayName) {
        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout, LayoutChannel channel) {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        /**
         * The key combines the visible group with the channel's own layout and id, so one channel
         * shown in two groups gives two keys. It needs a non-null channel.
         */
        ChannelRowKey key() {
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(), channel.getLayoutId(), channel.getId());
        }
    }

    /**
     * Identifies the layout, groups, search text, channel rows and anchor index, so the view can
     * be put back after a batch event.
     */
    public record ViewState(int layoutId, List<GroupViewKey> groups, String searchText, List<ChannelRowKey> channels, int channelAnchorIndex) {}

    private final ListView<LayoutGroup> groupsList;
    private final ComboBox<Double> sensitivity;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private AutoScrollableListviewThread autoScrollThread = null;
    private boolean cancelEpgMultSearch;
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();

    /**
     * Nothing happens on an empty selection or a declined linked-group confirmation. The view
     * state is captured before any event is queued, so the batch carries the view as it was.
     */
    public void removeSelectedChannels() {
        List<ChannelRowContext> selectedContexts = distinctSelectedChannelRowContexts();
        if (selectedContexts.isEmpty() || !confirmLinkedMembershipChange(selectedContexts, true)) {
            return;
        }
        ArrayList<LayoutChannel> channels = selectedContexts.stream().map(ChannelRowContext::channel).collect(Collectors.toCollection(ArrayList::new));
        ViewState viewState = captureViewState();
        ArrayList<IPTVBossEvent> events = getChannelRemoveEvents(channels, false);
        // No batch is queued when there is nothing to remove.
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId(), viewState));
        }
    }

    /**
     * All removal events come first, followed by order changes for the channels left in each
     * affected group. A modify event is added only when a channel's order actually changes.
     * Duplicate channels in the input produce a single removal.
     */
    public ArrayList<IPTVBossEvent> getChannelRemoveEvents(ArrayList<LayoutChannel> channels, boolean clipboard) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        LinkedHashSet<LayoutChannel> uniqueChannels = new LinkedHashSet<>(channels);
        for (LayoutChannel channel : uniqueChannels) {
            events.add(new RemoveLayoutChannelEvent(channel, clipboard));
        }
        // A LinkedHashMap keeps groups in first-seen order, so the events come out in a stable
        // order. groupingBy never creates an empty list, so getFirst below cannot fail.
        Map<String, List<LayoutChannel>> removedByGroup = uniqueChannels.stream().collect(Collectors.groupingBy(this::layoutGroupKey, LinkedHashMap::new, Collectors.toList()));
        for (List<LayoutChannel> removed : removedByGroup.values()) {
            LayoutChannel sample = removed.getFirst();
            Layout layout = IPTVBoss.getLayoutManager().getLayout(sample.getLayoutId());
            // If the layout is gone, that group's removals still stand, but its remaining channels
            // are not reordered.
            if (layout == null) continue;
            ArrayList<LayoutChannel> remaining = layout.getChannels(SelectionType.CATEGORY, sample.getGroupId(), sample.getType());
            for (Map.Entry<LayoutChannel, Integer> entry : LayoutEditorChannelSupport.contiguousOrders(remaining, uniqueChannels).entrySet()) {
                LayoutChannel channel = entry.getKey();
                int newOrder = entry.getValue();
                if (channel.getOrder() != newOrder) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    toChange.put(LayoutChannelComponent.ORDER, Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(newOrder)));
                    events.add(new LayoutChannelModifyEvent(channel, toChange));
                }
            }
        }
        return events;
    }

    /**
     * Linked target groups are refused. Only channels already in the target's layout and not
     * already in the target group are moved, so the target layout also holds every source group.
     */
    public void moveSelectedChannelsToGroup(LayoutGroup targetGroup) {
        if (targetGroup == null || targetGroup instanceof LinkedLayoutGroup || !canMoveSelectedChannelsToGroup()) return;
        List<ChannelRowContext> contexts = distinctSelectedChannelRowContexts();
        ViewState viewState = captureViewState();
        ArrayList<LayoutChannel> incoming = contexts.stream().map(ChannelRowContext::channel).filter(channel -> channel.getLayoutId() == targetGroup.getLayoutId() && channel.getGroupId() != targetGroup.getGroupId()).collect(Collectors.toCollection(ArrayList::new));
        if (incoming.isEmpty()) return;
        Layout layout = IPTVBoss.getLayoutManager().getLayout(targetGroup.getLayoutId());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        Set<String> sourceKeys = incoming.stream().map(this::layoutGroupKey).collect(Collectors.toCollection(LinkedHashSet::new));
        // Moved channels are appended in selection order from the next free order. If nextOrder
        // gives 7 and three channels move, they get 7, 8 and 9.
        int targetOrder = LayoutEditorChannelSupport.nextOrder(layout.getChannels(SelectionType.CATEGORY, targetGroup.getGroupId(), targetGroup.getType()));
        for (LayoutChannel channel : incoming) {
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            changes.put(LayoutChannelComponent.GROUP, Utils.getArrayValues(Integer.toString(channel.getGroupId()), Integer.toString(targetGroup.getGroupId())));
            changes.put(LayoutChannelComponent.ORDER, Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(targetOrder++)));
            events.add(new LayoutChannelModifyEvent(channel, changes));
        }
        // Each source group that lost channels gets its remaining channels renumbered, using the
        // first moved channel from that group to find the group and type.
        for (String sourceKey : sourceKeys) {
            LayoutChannel sample = incoming.stream().filter(channel -> layoutGroupKey(channel).equals(sourceKey)).findFirst().orElse(null);
            if (sample == null) continue;
            ArrayList<LayoutChannel> remaining = layout.getChannels(SelectionType.CATEGORY, sample.getGroupId(), sample.getType());
            for (Map.Entry<LayoutChannel, Integer> entry : LayoutEditorChannelSupport.contiguousOrders(remaining, incoming).entrySet()) {
                LayoutChannel channel = entry.getKey();
                int newOrder = entry.getValue();
                if (channel.getOrder() != newOrder) {
                    HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
                    changes.put(LayoutChannelComponent.ORDER, Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(newOrder)));
                    events.add(new LayoutChannelModifyEvent(channel, changes));
                }
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), incoming, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId(), viewState));
    }

    /**
     * The type is part of the key because getChannels filters by group id and type together.
     */
    private String layoutGroupKey(LayoutChannel channel) {
        return channel.getLayoutId() + ":" + channel.getType() + ":" + channel.getGroupId();
    }

    /**
     * The same channel can be selected through rows whose visible groups differ. Rows are keyed by
     * layout id and channel id, and the first row seen for each channel is the one kept.
     */
    private List<ChannelRowContext> distinctSelectedChannelRowContexts() {
        LinkedHashMap<String, ChannelRowContext> distinct = new LinkedHashMap<>();
        for (ChannelRowContext context : getSelectedChannelRowContexts()) {
            String key = context.channel().getLayoutId() + ":" + context.channel().getId();
            distinct.putIfAbsent(key, context);
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * An explicit channel selection always wins. With none, every channel of the selected groups
     * is used, with groups in group order and channels in channel order. Linked groups resolve to
     * their effective layout and group, and groups that do not resolve are skipped.
     */
    private ArrayList<LayoutChannel> getExplicitOrAllTargetChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        List<ChannelRowContext> selected = distinctSelectedChannelRowContexts();
        if (!selected.isEmpty()) {
            for (ChannelRowContext context : selected) {
                LayoutChannel channel = context.channel();
                channels.putIfAbsent(channel.getLayoutId() + ":" + channel.getId(), channel);
            }
            return new ArrayList<>(channels.values());
        }
        ArrayList<LayoutGroup> groups = new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup visibleGroup : groups) {
            ChannelRowContext context = resolveGroupContext(visibleGroup);
            if (context == null) continue;
            ArrayList<LayoutChannel> groupChannels = context.effectiveLayout().getChannels(SelectionType.CATEGORY, context.effectiveGroup().getGroupId(), context.effectiveGroup().getType());
            groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            for (LayoutChannel channel : groupChannels) {
                channels.putIfAbsent(channel.getLayoutId() + ":" + channel.getId(), channel);
            }
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Keeps one layout channel per source channel (source id plus channel key), so a property
     * shared through the source channel is changed once. Channels with no source channel are
     * dropped.
     */
    private ArrayList<LayoutChannel> getSharedPropertyTargetChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (LayoutChannel channel : getExplicitOrAllTargetChannels()) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            if (sourceChannel == null) continue;
            channels.putIfAbsent(sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey(), channel);
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Provider-named channels are never targeted. A custom name belongs to the layout channel, so
     * those are keyed per layout channel. Any other channel is keyed by its source channel, so it
     * is edited once however many layout rows show it.
     */
    private ArrayList<LayoutChannel> getNameTargetChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (LayoutChannel channel : getExplicitOrAllTargetChannels()) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            if (sourceChannel == null || channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) continue;
            String key = channel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM ? channel.getLayoutId() + ":" + channel.getId() : sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey();
            channels.putIfAbsent(key, channel);
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Same keying as getSharedPropertyTargetChannels, but only explicitly selected rows count,
     * with no fallback to whole groups.
     */
    private ArrayList<LayoutChannel> getSharedPropertySelectedChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (ChannelRowContext context : distinctSelectedChannelRowContexts()) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(context.channel());
            if (sourceChannel == null) continue;
            channels.putIfAbsent(sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey(), context.channel());
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Same rules as getNameTargetChannels, limited to explicitly selected rows.
     */
    private ArrayList<LayoutChannel> getSelectedNameChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (ChannelRowContext context : distinctSelectedChannelRowContexts()) {
            LayoutChannel channel = context.channel();
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            if (sourceChannel == null || channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) continue;
            String key = channel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM ? channel.getLayoutId() + ":" + channel.getId() : sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey();
            channels.putIfAbsent(key, channel);
        }
        return new ArrayList<>(channels.values());
    }

    private ArrayList<LayoutChannel> getSelectedLayoutChannels() {
        return distinctSelectedChannelRowContexts().stream().map(ChannelRowContext::channel).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns true without a dialog when no row is linked. The count shown is the number of linked
     * rows. Only OK confirms, so Cancel or closing the dialog returns false.
     */
    private boolean confirmLinkedMembershipChange(List<ChannelRowContext> contexts, boolean removal) {
        long linkedCount = contexts.stream().filter(ChannelRowContext::linked).count();
        if (linkedCount == 0) return true;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(new TextFormatter().format("layoutEditor.linkedEditTitle"));
        alert.setHeaderText(new TextFormatter().format(removal ? "layoutEditor.linkedRemoveHeader" : "layoutEditor.linkedAddHeader"));
        alert.setContentText(new TextFormatter().setVariable("count", Long.toString(linkedCount)).format("layoutEditor.linkedEditImpact"));
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    /**
     * A plain group needs no confirmation. A linked group that cannot be resolved is refused
     * rather than confirmed. Placeholder rows carry a null channel because
     * confirmLinkedMembershipChange reads only linked(). At least one row is added, so a count of
     * 0 still asks.
     */
    public boolean confirmLinkedGroupImport(LayoutGroup visibleGroup, int channelCount) {
        if (!(visibleGroup instanceof LinkedLayoutGroup)) return true;
        ChannelRowContext context = resolveGroupContext(visibleGroup);
        if (context == null) return false;
        ArrayList<ChannelRowContext> contexts = new ArrayList<>();
        for (int index = 0; index < Math.max(channelCount, 1); index++) {
            contexts.add(new ChannelRowContext(visibleGroup, context.effectiveGroup(), context.effectiveLayout(), null));
        }
        return confirmLinkedMembershipChange(contexts, false);
    }

    public Layout getEffectiveLayout(LayoutGroup visibleGroup) {
        ChannelRowContext context = resolveGroupContext(visibleGroup);
        return context == null ? null : context.effectiveLayout();
    }

    public LayoutGroup getEffectiveGroup(LayoutGroup visibleGroup) {
        ChannelRowContext context = resolveGroupContext(visibleGroup);
        return context == null ? null : context.effectiveGroup();
    }

    /**
     * Scrolling starts when the pointer is within 100 pixels of the top or bottom. For a list 500
     * high, y below 100 scrolls up and y above 400 scrolls down. Only one thread runs at a time. A
     * running thread keeps its direction until the pointer returns to the middle band, or the drop
     * or drag ends.
     */
    private void setupAutoScroll(ListView listview) {
        listview.addEventFilter(DragEvent.DRAG_DROPPED, (EventHandler<DragEvent>) event -> stopAutoScroll());
        listview.addEventFilter(DragEvent.DRAG_DONE, (EventHandler<DragEvent>) event -> stopAutoScroll());
        listview.addEventFilter(DragEvent.DRAG_OVER, (EventHandler<DragEvent>) event -> {
            final double proximity = 100;
            Bounds tableBounds = listview.getLayoutBounds();
            double dragY = event.getY();
            double topYProximity = tableBounds.getMinY() + proximity;
            double bottomYProximity = tableBounds.getMaxY() - proximity;
            if (dragY < topYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableListviewThread(listview);
                    autoScrollThread.scrollUp();
                    autoScrollThread.start();
                }
            } else if (dragY > bottomYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableListviewThread(listview);
                    autoScrollThread.scrollDown();
                    autoScrollThread.start();
                }
            } else {
                if (autoScrollThread != null) {
                    autoScrollThread.stopScrolling();
                    autoScrollThread = null;
                }
            }
        });
    }

    private void stopAutoScroll() {
        if (autoScrollThread != null) {
            autoScrollThread.stopScrolling();
            autoScrollThread = null;
        }
    }

    /**
     * With several distinct source channels, the cancel flag is cleared first and checked before
     * each channel, so setting it stops the rest. A single target searches the list's selected
     * item.
     */
    private void doEpgSearch() {
        ArrayList<LayoutChannel> layoutChannels = getSharedPropertySelectedChannels();
        if (layoutChannels.isEmpty()) {
            return;
        }
        if (layoutChannels.size() > 1) {
            cancelEpgMultSearch = false;
            for (LayoutChannel chan : layoutChannels) {
                if (chan != null && !cancelEpgMultSearch) {
                    doChannelSearch(chan, true);
                }
            }
        } else {
            LayoutChannel chan = channelList.getSelectionModel().getSelectedItem();
            if (chan != null) {
                doChannelSearch(chan, false);
            }
        }
    }

    /**
     * The target channels and view state are taken before the runnable is handed to ProgressWait.
     */
    private void doAutoEpgSearch() {
        ArrayList<LayoutChannel> targetChannels = getSharedPropertyTargetChannels();
        ViewState viewState = captureViewState();

        Runnable runnable = () -> {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChan : targetChannels) {
                getAutoEvents(events, layoutChan);
            }
            if (!events.isEmpty()) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), targetChannels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId(), viewState));
            }
        };
        new ProgressWait(null, runnable, new TextFormatter().format("layoutEditor.assignEpgs"), new TextFormatter().format("errors.errorAssigningEpgs"));
    }

    /**
     * Only the top-rated match is used, and only fields that differ from the source channel are
     * recorded. A modify event is added whenever there is a match, even one that changes nothing.
     */
    private void getAutoEvents(ArrayList<IPTVBossEvent> events, LayoutChannel layoutChan) {
        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
        String channel = Utils.getChannelNameWithoutCommonPrefixes(chan.getChannelname());
        ArrayList<EpgManager.RatedChannel> channels = IPTVBoss.getMatcherService().getRatedChannels(channel, chan.getOrgTvgid(), chan.getOrginalChannelName(), sensitivity.getSelectionModel().getSelectedItem());
        EpgManager.RatedChannel epgChan = channels != null && !channels.isEmpty() ? channels.getFirst() : null;
        if (epgChan != null) {
            if (!chan.getTvgid().equals(epgChan.getChannel().getOutputId())) {
                String[] values = Utils.getArrayValues(chan.getTvgid(), epgChan.getChannel().getOutputId());
                toChange.put(LayoutChannelComponent.TVGID, values);
            }
            if (chan.getEpgSourceId() != epgChan.getSource().getSourceid()) {
                String[] values = Utils.getArrayValues("" + chan.getEpgSourceId(), "" + epgChan.getSource().getSourceid());
                toChange.put(LayoutChannelComponent.EPGSOURCE, values);
            }
            String tvgLogo = epgChan.getChannel().getLogo();
            // A non-empty template logo for the EPG channel's original id replaces the channel's
            // own logo.
            if (epgChan.getSource().isUseLogoTemplate()) {
                String tvgLogoFromTemplate = epgChan.getSource().getLogoTemplate().get(epgChan.getChannel().getOriginalId());
                if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                    tvgLogo = tvgLogoFromTemplate;
                }
            }
            // The logo is changed only when the config allows automatic EPG logos and the new logo
            // is non-empty and different.
            if (IPTVBoss.getConfig().isUseEpgLogoAuto()) {
                if (tvgLogo != null && !tvgLogo.isEmpty() && !tvgLogo.equals(chan.getTvglogo())) {
                    String[] values = Utils.getArrayValues(chan.getTvglogo(), tvgLogo);
                    toChange.put(LayoutChannelComponent.TVGLOGO, values);
                }
            }
            if (!chan.isMagicMapped()) {
                String[] values = Utils.getArrayValues("" + chan.isMagicMapped(), "" + Boolean.FALSE);
                toChange.put(LayoutChannelComponent.MAGICMAPPED, values);
            }
            events.add(new LayoutChannelModifyEvent(layoutChan, toChange));
        }
    }

    /**
     * No dialog opens when there are no targets.
     */
    private void batchEdit() {
        ArrayList<LayoutChannel> channels = getNameTargetChannels();
        if (!channels.isEmpty()) {
            new BatchReplaceName(channels, selectedLayout.getValue(), captureViewState());
        }
    }

    private void batchEditLogos() {
        ArrayList<LayoutChannel> channels = getSharedPropertyTargetChannels();
        if (!channels.isEmpty()) {
            new BatchReplaceLogo(channels, selectedLayout.getValue(), captureViewState());
        }
    }

    private void batchEditGroupNames() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (!groups.isEmpty()) {
            new BatchReplaceGroupName(groups, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), selectedLayout.getValue());
        }
    }

}
