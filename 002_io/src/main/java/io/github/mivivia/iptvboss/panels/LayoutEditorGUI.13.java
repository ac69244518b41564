package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

public class LayoutEditorGUI
{
    public record ChannelRowPresentation(String displayName, String channelNumber, String groupPrefix, String textColor, boolean catchupEnabled, String logo)
    {
    }

    /**
     * A null displayName means no name was computed during the load, so it is resolved on demand.
     */
    private record ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
            LayoutChannel channel, String displayName)
    {
        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
                LayoutChannel channel)
        {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        boolean linked()
        {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        ChannelRowKey key()
        {
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(), channel.getLayoutId(),
                    channel.getId());
        }
    }

    private record PendingGroup(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
            ArrayList<LayoutChannel> channels)
    {
    }

    private record ChannelLoadRequest(long generation, ArrayList<LayoutGroup> selectedGroups,
            ArrayList<PendingGroup> pendingGroups, LinkedHashMap<LayoutChannel, Channel> resolvedChannels,
            Set<ChannelRowKey> selectedRows, String searchText, Runnable afterApply)
    {
    }

    private record ChannelLoadResult(AedResolutionContext context, ArrayList<LayoutChannel> channels,
            ArrayList<ChannelRowContext> rowContexts,
            LinkedHashMap<ChannelRowKey, ChannelRowPresentation> presentations,
            ArrayList<ChannelRowPresentation> presentationsInSourceOrder)
    {
    }

    /**
     * A row is identified by the group it is shown under plus the channel's own layout and id.
     */
    public record ChannelRowKey(int visibleLayoutId, int visibleGroupId, int channelLayoutId, int channelId)
    {
    }

    private final ListView<LayoutGroup> groupsList;
    private final Button mergeGroupsButton;

    private SearchableComboBox<EpgSource> tvgsource;
    private SearchableComboBox<EpgChannel> tvgid;
    private final TextField channelName;
    private final TextField channelNumber;
    private final TextField tvglogo;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private ObservableList<LayoutChannel> channelSourceItems = FXCollections.observableArrayList();
    private LayoutHealthPresentation.Focus healthFocus = LayoutHealthPresentation.Focus.ALL;
    private boolean channelListUpdateScheduled;
    private long channelListScheduleGeneration;
    /**
     * Only the newest channel load may apply its results.
     */
    private final LatestRequestGate channelLoadGate = new LatestRequestGate();
    private Task<ChannelLoadResult> channelLoadTask;

    private final TextField searchChannelList;
    private final Button findReplaceLogo;
    private final Button getLogoButton;
    private final Button getM3ULogoButton;
    private boolean mulitEditEnabled = false;

    private final ComboBox<Layout> selectedLayout = new ComboBox<>();

    private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png", 16, false, new TextFormatter().format("layoutEditor.revertToProivderName"));
    private final Button showInfo = Utils.getSvgButton("svg_icons/info.svg", "info.png", 24, false, new TextFormatter().format("layoutEditor.channelInfo"));
    private final Button searchEpgButton = Utils.getSvgButton("svg_icons/manual_epg_search.svg", "manual_search.png", 24, false, new TextFormatter().format("layoutEditor.manual"));
    private final Button autoEpgButton = Utils.getSvgButton("svg_icons/auto_epg_search.svg", "auto_search.png", 24, false, new TextFormatter().format("layoutEditor.auto"));
    private final Button saveChannelButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false, new TextFormatter().format("layoutEditor.saveChannel"));
    private final Button openStreamButton = Utils.getSvgButton("svg_icons/open_stream.svg", "play_stream.png", 24, false, new TextFormatter().format("layoutEditor.openStream"));
    private final Button openEpgButton = Utils.getSvgButton("svg_icons/open_epg.svg", "open_epg.png", 24, false, new TextFormatter().format("layoutEditor.openEpg"));

    private final CheckBox staleEventName = new CheckBox(new TextFormatter().format("layoutEditor.markStale"));
    private final CheckBox autoUpdateLogo = new CheckBox(new TextFormatter().format("layoutEditor.autoUpdateLogo"));
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layoutEditor.enabledChannel"));
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);

    /**
     * Enabled options are listed first in their given order. Disabled ones keep the original
     * order. For example, A on, B off, C on gives "Top: A > C | Keep Order: B", and no enabled
     * option gives "Original channel order".
     */
    private String getSportsSortSummary(LayoutGroup group)
    {
        List<LayoutGroup.SportsSortOption> options = group.getSportsSortOptions();
        String enabled = options.stream()
                .filter(LayoutGroup.SportsSortOption::isEnabled)
                .map(LayoutGroup.SportsSortOption::toString)
                .collect(Collectors.joining(" > "));
        String disabled = options.stream()
                .filter(option -> !option.isEnabled())
                .map(LayoutGroup.SportsSortOption::toString)
                .collect(Collectors.joining(" > "));

        if (enabled.isEmpty()) {
            return "Original channel order";
        }

        if (disabled.isEmpty()) {
            return enabled;
        }

        return "Top: " + enabled + " | Keep Order: " + disabled;
    }

    /**
     * One setting per line. The no-event and sort lines are always present, while daily and team
     * lines appear only when set.
     */
    private String getSportsSettingsSummary(LayoutGroup group)
    {
        ArrayList<String> settings = new ArrayList<>();
        settings.add(group.isRemoveInactiveChannels() ? "Hide No-Event" : "Keep No-Event");
        if (group.isSortByStartTime()) {
            settings.add(group.isEndedEventsLast() ? "Time Sort, Ended Last" : "Time Sort");
        }
        else {
            settings.add("Channel Order");
        }

        if (group.isOnlyTodaysEvents()) {
            settings.add("Only Daily");
        }

        if (group.isTreatTeamChannelsAsEvents()) {
            settings.add("Team as Events");
        }

        settings.add("Sort: " + getSportsSortSummary(group));

        return String.join("\n", settings);
    }

    private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
    private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
    private final CheckBox ignoreCustomPresentation = new CheckBox("Ignore Custom Presentation");

    /**
     * Here b means disabled. In multi-select mode the text fields stay read-only and the EPG boxes
     * are enabled but emptied, so no single channel's values are shown.
     */
    private void setDisableChannelComponents(boolean b, boolean multiSelect)
    {
        if (!multiSelect)
        {
            // enable single row editing
            mulitEditEnabled = false;

            channelName.setEditable(b ? false : true);
            channelNumber.setEditable(b ? false : true);

            tvglogo.setEditable(b ? false : true);

            tvgsource.setDisable(b);
            tvgid.setDisable(b);

            saveChannelButton.setDisable(b);

            // Stream and EPG opening need a pro membership; otherwise they stay disabled whatever
            // b is.
            if (IPTVBoss.getBossAuthorization().isProMember())
            {
                openStreamButton.setDisable(b);
                openEpgButton.setDisable(b);
            } else {
                openStreamButton.setDisable(true);
                openEpgButton.setDisable(true);
            }
        }
        else
        {
            // multi editing enabled
            channelName.setEditable(false);
            channelNumber.setEditable(false);

            tvglogo.setEditable(false);
            tvgsource.setDisable(false);
            tvgid.setDisable(false);
            tvgsource.setItems(FXCollections.observableList(new ArrayList<>()));
            tvgid.setItems(FXCollections.observableList(new ArrayList<>()));

            saveChannelButton.setDisable(true);
            openStreamButton.setDisable(true);
            openEpgButton.setDisable(true);
        }

        searchEpgButton.setDisable(b);
        revertChannelName.setDisable(b);
        layoutChannelNameMode.setDisable(b);
        // A hidden checkbox stays disabled even when editing is enabled.
        ignoreCustomPresentation.setDisable(b || !ignoreCustomPresentation.isVisible());
        showInfo.setDisable(b);

        if (IPTVBoss.getBossAuthorization().isProMember())
        {
            // With any group selected, auto EPG stays enabled for pro members even when channel
            // editing is disabled.
            if (groupsList.getSelectionModel().getSelectedItems().isEmpty())
            {
                autoEpgButton.setDisable(b);
            }
            else
            {
                autoEpgButton.setDisable(false);
            }
        } else {
            autoEpgButton.setDisable(true);
        }

        getLogoButton.setDisable(b);
        findReplaceLogo.setDisable(b);
        getM3ULogoButton.setDisable(b);

        ignoreNameChanges.setDisable(b);
        staleEventName.setDisable(b);
        autoUpdateLogo.setDisable(b);
        enabled.setDisable(b);
    }

    public void updateChannelList()
    {
        updateChannelList(null);
    }

    private void updateChannelList(Runnable afterApply)
    {
        // All list and control state is touched only on the FX thread, so calls from other threads
        // are re-posted there.
        if (!Platform.isFxApplicationThread())
        {
            Platform.runLater(() -> updateChannelList(afterApply));
            return;
        }

        // While editor navigation is in progress the reload is queued and replayed later, not run
        // against a half-changed selection.
        if (editorNavigation.defer(() -> updateChannelList(afterApply))) {
            return;
        }

        channelListScheduleGeneration++;
        channelListUpdateScheduled = false;

        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null)
        {
            clearChannelList();
            if (afterApply != null) {
                restoreEditorSelectionSilently(afterApply);
            }
            return;
        }

        // Selected rows are captured as keys before the list is cleared, so the selection can be
        // restored after the reload.
        Set<ChannelRowKey> selectedRows = getSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::key)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Numbers are assigned on the FX thread before the snapshot. The background load then sees
        // final channel numbers.
        layout.assignChannelNumbers();
        ArrayList<LayoutGroup> selectedGroups = new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
        selectedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);

        ArrayList<PendingGroup> pendingGroups = new ArrayList<>();
        for (LayoutGroup visibleGroup : selectedGroups)
        {
            // Groups filtered out by the current health focus, and groups whose context cannot be
            // resolved, contribute no rows at all.
            if (LayoutHealthPresentation.ignoresHealthFocus(visibleGroup, healthFocus))
            {
                continue;
            }

            ChannelRowContext groupContext = resolveGroupContext(visibleGroup);
            if (groupContext == null)
            {
                continue;
            }

            // A linked group's rows come from the layout and group it points to, but each row is
            // still tagged with the visible group.
            ArrayList<LayoutChannel> groupChannels = new ArrayList<>(groupContext.effectiveLayout().getChannels(
                    SelectionType.CATEGORY,
                    groupContext.effectiveGroup().getGroupId(),
                    groupContext.effectiveGroup().getType()));
            pendingGroups.add(new PendingGroup(
                    visibleGroup,
                    groupContext.effectiveGroup(),
                    groupContext.effectiveLayout(),
                    groupChannels));
        }

        // Each request takes a fresh generation. Every callback and apply step compares against
        // it, so only the most recently started load can change the list.
        long generation = channelLoadGate.next();
        ChannelLoadRequest request = new ChannelLoadRequest(
                generation,
                selectedGroups,
                pendingGroups,
                new LinkedHashMap<>(),
                selectedRows,
                searchChannelList.getText(),
                afterApply);

        if (channelLoadTask != null) {
            // Passing false lets a running load finish rather than interrupting it. Its result is
            // then discarded by the generation check, so an interrupt is not needed to keep stale
            // data out.
            channelLoadTask.cancel(false);
        }
        clearChannelListContents();
        setChannelListLoading(true);

        Task<ChannelLoadResult> task = new Task<>() {
            @Override
            protected ChannelLoadResult call()
            {
                // This runs on the loader thread. Unavailable AED data is thrown as an exception
                // so the load ends in onFailed and is reported, not shown as an empty list.
                AedResolutionContext context = AedResolutionContext.loadCachedAll();
                if (!context.isAvailable())
                {
                    throw new IllegalStateException("Unable to load AED data for the Layout Editor");
                }

                return prepareChannelListResult(request, context);
            }
        };
        channelLoadTask = task;

        task.setOnSucceeded(event ->
        {
            // The gate is checked before anything else, so a load superseded by a newer request is
            // dropped silently even though its task finished.
            if (!channelLoadGate.isCurrent(request.generation()))
            {
                return;
            }

            try
            {
                applyChannelListUpdate(request, task.getValue());
            }
            catch (Exception e)
            {
                handleChannelListLoadFailure(request, e);
            }
            finally
            {
                // Only the newest request may clear the task handle and the loading state; a stale
                // request would otherwise hide the spinner of the load still running.
                if (channelLoadGate.isCurrent(request.generation()))
                {
                    channelLoadTask = null;
                    setChannelListLoading(false);
                }
            }
        });
        task.setOnFailed(event ->
        {
            if (!channelLoadGate.isCurrent(request.generation()))
            {
                return;
            }

            channelLoadTask = null;
            try
            {
                handleChannelListLoadFailure(request, task.getException());
            }
            finally
            {
                setChannelListLoading(false);
            }
        });
        task.setOnCancelled(event ->
        {
            if (!channelLoadGate.isCurrent(request.generation()))
            {
                return;
            }

            channelLoadTask = null;
            setChannelListLoading(false);
        });

        Thread thread = new Thread(task, "layout-editor-channel-loader");
        // As a daemon thread, the loader never keeps the JVM alive if the application exits
        // mid-load.
        thread.setDaemon(true);
        thread.start();
    }

    private ChannelLoadResult prepareChannelListResult(ChannelLoadRequest request,
            AedResolutionContext context)
    {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        ArrayList<ChannelRowContext> contexts = new ArrayList<>();
        LinkedHashMap<ChannelRowKey, ChannelRowPresentation> presentations = new LinkedHashMap<>();
        ArrayList<ChannelRowPresentation> presentationsInSourceOrder = new ArrayList<>();

        LinkedHashMap<LayoutChannel, Channel> resolvedChannels = new LinkedHashMap<>();
        for (PendingGroup pending : request.pendingGroups())
        {
            for (LayoutChannel channel : pending.channels())
            {
                // Channels with no source channel are left out of this map, so later lookups
                // return null and yield a blank presentation row.
                Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
                if (sourceChannel != null)
                {
                    resolvedChannels.put(channel, sourceChannel);
                }
            }
        }

        // Channels whose EPG source id is -300 are excluded from the existing-id lookup.
        Set<String> epgIds = resolvedChannels.values().stream()
                .filter(Objects::nonNull)
                .filter(channel -> channel.getEpgSourceId() != -300)
                .map(Channel::getTvgid)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Without a database, no EPG id counts as existing.
        Set<String> existingEpgIds = IPTVBoss.getDatabase() == null
                ? Set.of()
                : IPTVBoss.getDatabase().getExistingEpgidKeys(epgIds);

        for (PendingGroup pending : request.pendingGroups())
        {
            ArrayList<LayoutChannel> groupChannels = pending.channels();
            // Custom sports groups in live view may be replaced by a reordered or filtered list.
            // Every other group is sorted in place, which changes the copy held by the request.
            if (pending.effectiveGroup().isCustomSportsGroup() && IPTVBoss.getConfig().isLiveViewCustomGroups())
            {
                groupChannels = IPTVBoss.getEpgManger().getSportsChannelList(
                        groupChannels,
                        pending.effectiveGroup(),
                        resolvedChannels,
                        context);
            }
            else
            {
                groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }

            Map<LayoutChannel, CustomSportsPresentationResolver.Presentation> customPresentations =
                    CustomSportsPresentationResolver.resolveAll(pending.effectiveGroup(), groupChannels,
                            resolvedChannels, context);
            for (LayoutChannel channel : groupChannels)
            {
                channels.add(channel);
                Channel sourceChannel = resolvedChannels.get(channel);
                // Rows not in NAMED_UNIVERSAL mode always use the name resolver. In
                // NAMED_UNIVERSAL mode a custom sports name wins, and the group-based display name
                // is the fallback.
                ChannelRowContext row = new ChannelRowContext(
                        pending.visibleGroup(),
                        pending.effectiveGroup(),
                        pending.effectiveLayout(),
                        channel,
                        channel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL
                                ? LayoutChannelNameResolver.resolve(channel, sourceChannel, context)
                                : customPresentations.containsKey(channel)
                                ? customPresentations.get(channel).channelName()
                                : resolveChannelDisplayName(
                                        context,
                                        channel,
                                        sourceChannel,
                                        pending.effectiveGroup()));
                contexts.add(row);
                ChannelRowPresentation presentation = createChannelRowPresentation(
                        row,
                        sourceChannel,
                        existingEpgIds,
                        customPresentations.get(channel));
                // Keys include the visible group, so the same channel shown through two linked
                // groups gets two separate presentations.
                presentations.put(row.key(), presentation);
                // This list stays index-aligned with the channels list, which lets a source index
                // pick a presentation directly.
                presentationsInSourceOrder.add(presentation);
            }
        }

        return new ChannelLoadResult(context, channels, contexts, presentations, presentationsInSourceOrder);
    }

    private void applyChannelListUpdate(ChannelLoadRequest request, ChannelLoadResult result)
    {
        if (!Platform.isFxApplicationThread())
        {
            Platform.runLater(() -> applyChannelListUpdate(request, result));
            return;
        }

        if (editorNavigation.defer(() -> applyChannelListUpdate(request, result))) {
            return;
        }

        // The generation is checked again because a deferred apply may run after a newer load has
        // started.
        if (!channelLoadGate.isCurrent(request.generation())) {
            return;
        }

        restoreEditorSelectionSilently(() -> applyChannelListUpdateOwned(request, result));
        updateChannel();
    }

    private void applyChannelListUpdateOwned(ChannelLoadRequest request, ChannelLoadResult result)
    {
        if (!channelLoadGate.isCurrent(request.generation())) {
            return;
        }

        channelAedContext = result.context();
        channelSourceItems = FXCollections.observableArrayList(result.channels());
        channelRowContexts = result.rowContexts();
        // Immutable copies keep later edits to the result from leaking into what the list renders.
        channelRowPresentations = Map.copyOf(result.presentations());
        channelRowPresentationsInSourceOrder = List.copyOf(result.presentationsInSourceOrder());

        // Search names are keyed by channel, so a channel appearing twice keeps the name of its
        // last row.
        LinkedHashMap<LayoutChannel, String> searchNames = new LinkedHashMap<>();
        for (ChannelRowContext row : result.rowContexts())
        {
            ChannelRowPresentation presentation = result.presentations().get(row.key());
            if (presentation != null)
            {
                searchNames.put(row.channel(), presentation.displayName());
            }
        }
        channelSearchNames = Map.copyOf(searchNames);

        // The filter is rebuilt over the new items and then narrowed. Row selection is restored
        // only after filtering, so keys resolve against visible rows.
        filteredChannelList = new FilteredList<>(channelSourceItems, data -> true);
        applyChannelFilter();
        restoreChannelRowSelection(request.selectedRows());
        updateSelectChannelsCheckbox();
        channelList.refresh();

        boolean hasGroups = !request.selectedGroups().isEmpty();
        autoEpgButton.setDisable(!hasGroups || !IPTVBoss.getBossAuthorization().isProMember());
        mergeGroupsButton.setDisable(request.selectedGroups().size() <= 1);
        // The channel count is refreshed here only when several groups are selected.
        if (request.selectedGroups().size() > 1)
        {
            updateChannelCount(channelRowContexts.size());
        }
        updateChannelActionAvailability();

        if (request.afterApply() != null)
        {
            // The caller's follow-up runs last, once list, selection and buttons reflect the new
            // data.
            request.afterApply().run();
        }
    }

    private void handleChannelListLoadFailure(ChannelLoadRequest request, Throwable throwable)
    {
        if (!channelLoadGate.isCurrent(request.generation()))
        {
            return;
        }

        clearChannelListContents();
        // Non-Exception throwables, such as errors, are wrapped so the error handler always
        // receives an Exception.
        Exception error = throwable instanceof Exception exception
                ? exception
                : new IllegalStateException("Unable to load Layout Editor channels", throwable);
        IPTVBoss.getErrorHandler().handleError(
                "Channel List Error",
                "Unable to load channels for the selected group.",
                error);
    }

    public String getChannelDisplayName(int viewIndex, Channel channel)
    {
        if (channel == null)
        {
            return "";
        }

        ChannelRowContext row = getChannelRowContext(viewIndex);
        // A name computed during the load is preferred. Otherwise it is resolved now, with null
        // channel and group when the row is unknown.
        if (row != null && row.displayName() != null)
        {
            return row.displayName();
        }

        return resolveChannelDisplayName(channelAedContext, row == null ? null : row.channel(), channel,
                row == null ? null : row.effectiveGroup());
    }

    public ChannelRowPresentation getChannelRowPresentation(int viewIndex)
    {
        if (viewIndex < 0)
        {
            return null;
        }

        int sourceIndex = viewIndex;
        // When the list shows the filtered view, view indexes are mapped back to source indexes.
        // For example, if the first two source rows are filtered out, view index 0 becomes source
        // index 2.
        if (channelList.getItems() == filteredChannelList)
        {
            if (viewIndex >= filteredChannelList.size())
            {
                return null;
            }
            sourceIndex = filteredChannelList.getSourceIndex(viewIndex);
        }

        // An index past the loaded presentations returns null, not an exception.
        return sourceIndex < channelRowPresentationsInSourceOrder.size()
                ? channelRowPresentationsInSourceOrder.get(sourceIndex)
                : null;
    }

    private static ChannelRowPresentation createChannelRowPresentation(ChannelRowContext row, Channel channel,
            Set<String> existingEpgIds, CustomSportsPresentationResolver.Presentation customPresentation)
    {
        // Rows reached through a linked group carry the visible group's name in brackets. The
        // prefix is kept even for the blank row of an unresolved channel.
        String groupPrefix = row.linked() ? "[" + row.visibleGroup().getName() + "]" : "";
        if (channel == null)
        {
            return new ChannelRowPresentation("", "", groupPrefix, null, false, "");
        }

        LayoutChannel layoutChannel = row.channel();
        String channelNumber = LayoutEditorChannelSupport.channelNumber(layoutChannel,
                IPTVBoss.getConfig().isUseChannelNumbers());

        return new ChannelRowPresentation(
                row.displayName() == null ? channel.getChannelname() : row.displayName(),
                channelNumber,
                groupPrefix,
                resolveChannelTextColor(layoutChannel, channel, existingEpgIds),
                channel.catchupEnabled(),
                customPresentation == null ? channel.getTvglogo() : customPresentation.logo());
    }
}
