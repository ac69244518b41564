package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The EPG Browser: pick a layout, one of its groups and a channel, and see the guide the channel
 * gets, from a day back to the days ahead, with the programme on air marked. Dummy and advanced
 * dummy channels show the programmes the dummy guide builds for them.
 */
public class EpgViewerGUI {

    /** Programmes are listed from this many seconds before now: 12 hours. */
    private static final long HISTORY_SECONDS = 43_200L;

    private final StackPane mainContent;
    private final ComboBox<Layout> layoutComboBox = new ComboBox<>();
    private final ComboBox<LayoutGroup> groupComboBox = new ComboBox<>();
    private final ListView<LayoutChannel> channelListView = new ListView<>();
    private final ListView<Programme> programmeListView = new ListView<>();
    private final Label layoutLabel = new Label();
    private final Label groupLabel = new Label();
    private final Label channelsLabel = new Label();
    private final Label guideTitle = new Label();
    private final Label guideStatus = new Label();
    /**
     * Only the newest programme load may fill the guide list; a load for a channel the user has
     * already left is dropped.
     */
    private final LatestRequestGate programmeLoadGate = new LatestRequestGate();
    /**
     * Raised while the lists are refilled in code, so the selection listeners do not rebuild the
     * lists below them a second time.
     */
    private boolean updatingLists;

    public EpgViewerGUI(Stage stage) {
        mainContent = new StackPane();
        mainContent.getStyleClass().add("epg-viewer-root");

        layoutComboBox.setMaxWidth(Double.MAX_VALUE);
        groupComboBox.setMaxWidth(Double.MAX_VALUE);
        layoutComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldLayout, newLayout) -> {
            if (!updatingLists) {
                updateGroupList();
                updateChannelList();
            }
        });
        groupComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldGroup, newGroup) -> {
            if (!updatingLists) {
                updateChannelList();
            }
        });

        channelListView.getStyleClass().add("epg-viewer-channels");
        channelListView.setCellFactory(param -> new ChannelCell());
        channelListView.getSelectionModel().selectedItemProperty().addListener((observable, oldChannel, newChannel) -> {
            if (!updatingLists) {
                loadProgrammes();
            }
        });

        programmeListView.getStyleClass().add("epg-viewer-programmes");
        programmeListView.setCellFactory(param -> new ProgrammeCell());
        programmeListView.setFocusTraversable(false);

        layoutLabel.getStyleClass().add("epg-viewer-label");
        groupLabel.getStyleClass().add("epg-viewer-label");
        channelsLabel.getStyleClass().add("epg-viewer-label");
        guideTitle.getStyleClass().add("epg-viewer-title");
        guideStatus.getStyleClass().add("epg-viewer-status");
        guideStatus.setWrapText(true);

        HBox selectors = new HBox(10, layoutLabel, layoutComboBox, groupLabel, groupComboBox);
        selectors.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(layoutComboBox, Priority.ALWAYS);
        HBox.setHgrow(groupComboBox, Priority.ALWAYS);

        VBox channelPane = new VBox(6, channelsLabel, channelListView);
        VBox.setVgrow(channelListView, Priority.ALWAYS);
        channelPane.setMinWidth(150);
        VBox guidePane = new VBox(6, guideTitle, guideStatus, programmeListView);
        VBox.setVgrow(programmeListView, Priority.ALWAYS);

        SplitPane content = new SplitPane(channelPane, guidePane);
        content.setDividerPositions(0.3);
        SplitPane.setResizableWithParent(channelPane, false);
        // The channel list starts at a quarter of the window, as the other panels' lists do.
        channelPane.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));

        VBox layout = new VBox(10, selectors, content);
        layout.setPadding(new Insets(10));
        VBox.setVgrow(content, Priority.ALWAYS);
        mainContent.getChildren().add(layout);

        updateStrings();
        updateLayoutList();
        updateGroupList();
        updateChannelList();
    }

    public StackPane getStackPane() {
        return mainContent;
    }

    public ComboBox<Layout> getLayoutComboBox() {
        return layoutComboBox;
    }

    public ComboBox<LayoutGroup> getGroupComboBox() {
        return groupComboBox;
    }

    public ListView<LayoutChannel> getChannelListView() {
        return channelListView;
    }

    /**
     * Called when the browser becomes the visible panel: the guide databases it reads may stay
     * open while it is shown.
     */
    public void onShow() {
        IPTVBoss.enableViewerEpgDatabaseCache();
    }

    /**
     * Called when another panel replaces the browser: the guide databases are released and any
     * load still running is dropped.
     */
    public void onHide() {
        programmeLoadGate.invalidate();
        IPTVBoss.disableViewerEpgDatabaseCache();
    }

    /**
     * Reloads the layouts, keeping the selected one when it still exists; otherwise the first is
     * selected.
     */
    public void updateLayoutList() {
        Layout selected = layoutComboBox.getSelectionModel().getSelectedItem();
        List<Layout> layouts = IPTVBoss.getLayoutManager() == null ? List.of()
                : new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        updatingLists = true;
        try {
            layoutComboBox.setItems(FXCollections.observableArrayList(layouts));
            if (selected != null && layouts.contains(selected)) {
                layoutComboBox.getSelectionModel().select(selected);
            } else if (!layouts.isEmpty()) {
                layoutComboBox.getSelectionModel().selectFirst();
            }
        } finally {
            updatingLists = false;
        }
    }

    /**
     * Fills the groups of the selected layout, live groups first, each type in its group order.
     * The selected group is kept when the layout still holds it; otherwise the first is selected.
     */
    public void updateGroupList() {
        Layout layout = layoutComboBox.getSelectionModel().getSelectedItem();
        LayoutGroup selected = groupComboBox.getSelectionModel().getSelectedItem();
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        if (layout != null) {
            groups.addAll(layout.getLayoutGroups());
            groups.sort(Comparator.comparing((LayoutGroup group) -> group.getType() == null ? 0 : group.getType().ordinal())
                    .thenComparing(LayoutGroup.LayoutGroupOrderComparator));
        }
        updatingLists = true;
        try {
            groupComboBox.setItems(FXCollections.observableArrayList(groups));
            if (selected != null && groups.contains(selected)) {
                groupComboBox.getSelectionModel().select(selected);
            } else if (!groups.isEmpty()) {
                groupComboBox.getSelectionModel().selectFirst();
            }
        } finally {
            updatingLists = false;
        }
    }

    /**
     * Fills the channels of the selected group in their order; a linked group shows the channels
     * of the group it links to. The selected channel is kept when it is still listed, and its guide
     * is loaded again.
     */
    public void updateChannelList() {
        Layout layout = layoutComboBox.getSelectionModel().getSelectedItem();
        LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
        LayoutChannel selected = channelListView.getSelectionModel().getSelectedItem();
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        if (layout != null && group != null) {
            Layout effectiveLayout = layout;
            LayoutGroup effectiveGroup = group;
            if (group instanceof LinkedLayoutGroup linked) {
                effectiveLayout = IPTVBoss.getLayoutManager().getLayout(linked.getLinkedLayoutId());
                effectiveGroup = effectiveLayout == null ? null : effectiveLayout.getLayoutGroup(linked.getLinkedGroupId());
            }
            if (effectiveLayout != null && effectiveGroup != null) {
                // Numbers are assigned before the rows are drawn, as the editor does.
                effectiveLayout.assignChannelNumbers();
                channels.addAll(effectiveLayout.getChannels(SelectionType.CATEGORY, effectiveGroup));
                channels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }
        }
        updatingLists = true;
        try {
            channelListView.setItems(FXCollections.observableArrayList(channels));
            if (selected != null && channels.contains(selected)) {
                channelListView.getSelectionModel().select(selected);
            }
        } finally {
            updatingLists = false;
        }
        loadProgrammes();
    }

    /**
     * Redraws everything after guide data changed elsewhere (for example a dummy channel was
     * edited), keeping the selections.
     */
    public void update() {
        updateLayoutList();
        updateGroupList();
        updateChannelList();
    }

    public void updateStrings() {
        layoutLabel.setText(new TextFormatter().format("epgBrowser.layout"));
        groupLabel.setText(new TextFormatter().format("layoutEditor.groups"));
        channelsLabel.setText(new TextFormatter().format("layoutEditor.channels"));
        channelListView.refresh();
        programmeListView.refresh();
    }

    /**
     * Loads the selected channel's guide on a worker thread. The result replaces the list only if
     * no newer load started meanwhile.
     */
    private void loadProgrammes() {
        long request = programmeLoadGate.next();
        LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();
        programmeListView.getItems().clear();
        if (layoutChannel == null || IPTVBoss.getSourceManager() == null) {
            guideTitle.setText("");
            guideStatus.setText("Select a channel to see its guide.");
            return;
        }
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        guideTitle.setText(channel == null ? "" : LayoutChannelNameResolver.resolve(layoutChannel, channel));
        guideStatus.setText("Loading guide...");
        long now = Instant.now().getEpochSecond();
        Thread thread = new Thread(() -> {
            List<Programme> programmes;
            String status;
            try {
                programmes = loadProgrammes(layoutChannel, channel, now);
                programmes.sort(Comparator.naturalOrder());
                status = programmes.isEmpty() ? describeMissingGuide(channel) : "";
            } catch (RuntimeException e) {
                programmes = List.of();
                status = "The guide could not be loaded: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                IPTVBoss.getMainLogger().write("EPG browser load failed channel=" + layoutChannel.getId()
                        + " error=" + e, LogLevel.INFO);
            }
            List<Programme> result = programmes;
            String resultStatus = status;
            Platform.runLater(() -> {
                if (!programmeLoadGate.isCurrent(request)) {
                    return;
                }
                programmeListView.getItems().setAll(result);
                guideStatus.setText(resultStatus);
                // The programme on air, or else the first one to come, is scrolled into view.
                for (int index = 0; index < result.size(); index++) {
                    if (result.get(index).getStop_timestamp() > now) {
                        programmeListView.scrollTo(index);
                        break;
                    }
                }
            });
        }, "epg-browser-load");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The channel's programmes by its EPG source: the channel-name dummy (-300) and the plain and
     * advanced dummies of the dummy guide (-100) are built as the written guide builds them; a real
     * guide is read from its database.
     */
    private static List<Programme> loadProgrammes(LayoutChannel layoutChannel, Channel channel, long now) {
        if (channel == null || channel.getEpgSourceId() == -200 || IPTVBoss.getEpgManger() == null) {
            return new ArrayList<>();
        }
        EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
        if (source == null) {
            return new ArrayList<>();
        }
        if (source.getSourceid() == -300) {
            String digits = channel.getTvgid() == null ? "" : channel.getTvgid().replaceAll("[^0-9]", "");
            String dummyId = channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + digits;
            return new EpgWriter().getDummyEpgPrograms(source, dummyId, null, true, channel.getChannelname());
        }
        if (source.getSourceid() == -100) {
            EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
            if (aed == null) {
                return new EpgWriter().getDummyEpgPrograms(source, channel.getTvgid(), null, true);
            }
            AedResolutionContext context = AedResolutionContext.loadCachedAll();
            if (!context.isAvailable()) {
                return new ArrayList<>();
            }
            LayoutGroup group = IPTVBoss.getLayoutManager().getLayoutGroup(layoutChannel);
            return new EpgWriter().getAdvancedDummyEpgProgramsPreview(source, aed, channel,
                    new SourceManager.AdvancedDummyDetails(channel, group), context, Instant.ofEpochSecond(now));
        }
        return source.getProgrammes(layoutChannel, now - HISTORY_SECONDS, -1);
    }

    private static String describeMissingGuide(Channel channel) {
        if (channel == null) {
            return "This channel is no longer in its source.";
        }
        if (channel.getEpgSourceId() == -200 || channel.getTvgid() == null || channel.getTvgid().isBlank()) {
            return "This channel has no EPG mapping.";
        }
        return "No programmes found for EPG id " + channel.getTvgid() + ".";
    }

    /**
     * A channel row: its number when channel numbers are on, and the name the outputs give it.
     */
    private static class ChannelCell extends ListCell<LayoutChannel> {
        @Override
        protected void updateItem(LayoutChannel item, boolean empty) {
            super.updateItem(item, empty);
            getStyleClass().remove("epg-viewer-disabled-channel");
            if (empty || item == null) {
                setText(null);
                return;
            }
            Channel channel = IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getChannel(item);
            String name = channel == null ? item.getChannelKey() : LayoutChannelNameResolver.resolve(item, channel);
            String number = LayoutEditorChannelSupport.channelNumber(item,
                    IPTVBoss.getConfig() != null && IPTVBoss.getConfig().isUseChannelNumbers());
            setText(number.isEmpty() ? name : number + ". " + name);
            if (!item.isEnabled()) {
                getStyleClass().add("epg-viewer-disabled-channel");
            }
        }
    }

    /**
     * A programme row: day and times, title, and description below; the programme on air is
     * marked.
     */
    private static class ProgrammeCell extends ListCell<Programme> {
        private final Label time = new Label();
        private final Label title = new Label();
        private final Label description = new Label();
        private final VBox box = new VBox(2, time, title, description);

        ProgrammeCell() {
            time.getStyleClass().add("epg-viewer-programme-time");
            title.getStyleClass().add("epg-viewer-programme-title");
            description.getStyleClass().add("epg-viewer-programme-description");
            description.setWrapText(true);
            box.setMinWidth(0);
            box.maxWidthProperty().bind(widthProperty().subtract(20));
        }

        @Override
        protected void updateItem(Programme item, boolean empty) {
            super.updateItem(item, empty);
            getStyleClass().remove("epg-viewer-current-programme");
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            boolean use24 = IPTVBoss.getConfig() == null || IPTVBoss.getConfig().isUse24HourTime();
            DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE d MMM");
            DateTimeFormatter clock = DateTimeFormatter.ofPattern(use24 ? "HH:mm" : "h:mm a");
            ZoneId zone = ZoneId.systemDefault();
            var start = Instant.ofEpochSecond(item.getStart_timestamp()).atZone(zone);
            var stop = Instant.ofEpochSecond(item.getStop_timestamp()).atZone(zone);
            time.setText(day.format(start) + "  " + clock.format(start) + " - " + clock.format(stop));
            title.setText(item.getTitle());
            description.setText(item.getDescription() == null || item.getDescription().isBlank()
                    ? new TextFormatter().format("epgBrowser.noDescription") : item.getDescription());
            long now = Instant.now().getEpochSecond();
            if (item.getStart_timestamp() <= now && item.getStop_timestamp() > now) {
                getStyleClass().add("epg-viewer-current-programme");
            }
            setGraphic(box);
        }
    }
}
