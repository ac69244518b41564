/*
 * Builds the source manager screen: one tab for IPTV sources and one for EPG sources, each with a
 * list on the left and a scrolling detail pane on the right. A selection change in either list
 * runs updateComponents or updateEpgComponents. These read the selected object and fill in health
 * badges, inventory counts, user expiry counts and sync timestamps, and enable or disable the
 * action buttons; a one-minute Timeline repeats both refreshes. Clickable counts open filtered
 * editors and dialogs. The public update methods move themselves onto the FX thread, and
 * updateStrings, lockPro and unlockPro reapply translated text and membership-dependent state.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.OutputLogoTemplate;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.ShowAddedChannels;
import io.github.mivivia.iptvboss.panels.dialogs.ShowDeletedChannels;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditDummyEpgSource;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpg;
import io.github.mivivia.iptvboss.panels.dialogs.sources.CategoryStatusFilter;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditCustomSource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditM3USource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditXCSource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageUsers;
import io.github.mivivia.iptvboss.panels.listcells.EpgCell;
import io.github.mivivia.iptvboss.panels.listcells.SourceCell;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SourcesGUI {
    /**
     * Length of the "expiring soon" window for user credentials: 30 days, or 2,592,000 seconds.
     * getSourceUsageStats adds it to the current epoch second to get the upper bound of that
     * window.
     */
    private static final long EXPIRING_SOON_WINDOW_SECONDS = 30L * 24L * 60L * 60L;
    /**
     * Row width in pixels at which createResponsiveInventoryRow switches from stacking the channel
     * and category sections to placing them side by side. It is also the width assumed before the
     * row has been laid out.
     */
    private static final double INVENTORY_TWO_COLUMN_BREAKPOINT = 700.0D;

    private final StackPane settingsPane;

    /**
     * Manager handed in by the caller. Within this class it is used only by removeSource;
     * everything else reaches sources through IPTVBoss.getSourceManager().
     */
    private final SourceManager pm;
    /**
     * Items wrap the source manager's list through FXCollections.observableList. Changes made
     * straight on that backing list are not reported to the view, which is why
     * updateSourceListView and update set the items again.
     */
    private final ListView<Source> pmList;
    /**
     * Allows multiple selection. Removal and the two checkboxes act on every selected item, while
     * sync, edit, mapping and the detail fields use only getSelectedItem.
     */
    private final ListView<EpgSource> epgList;
    private final EpgManager epgm;

    private final Text lastAttempt;
    private final Text lastSync;
    private final Text lastOutput;
    private final Text SourceName;
    private final Text pExpiry;
    private final Text pTimezone;
    private final Text pMax;
    private final Text lastAttemptEpg;
    private final Text lastSyncEpg;
    private final Text lastOutputEpg;
    private final Text epgName;
    private final Text numEpgChannels;
    private final ComboBox<String> langs;
    private final HBox donateBox;

    /**
     * Values for the TOTAL channel column. Its click handlers are set up with a null type, so they
     * open unfiltered added/removed lists.
     */
    private final ChannelMetricValues totalChannelMetrics = new ChannelMetricValues();
    /**
     * One set of channel value labels per Category.Type. The constructor fills this map before
     * anything reads it.
     */
    private final EnumMap<Category.Type, ChannelMetricValues> channelMetricsByType = new EnumMap<>(Category.Type.class);
    private final Label SourceLabel = new Label(new TextFormatter().format("sources.iptvSources"));
    private final Label epgSourceLabel = new Label(new TextFormatter().format("sources.epgSources"));
    private final Label pMaxLabel = new Label(new TextFormatter().format("sources.maxConnections"));
    private final Label pExpiryLabel = new Label(new TextFormatter().format("sources.expiry"));
    private final Label pTimezoneLabel = new Label("TIMEZONE");
    private final Label channels = new Label(new TextFormatter().format("sources.channels").toUpperCase());
    /**
     * tChannels, aChannels, dChannels and adChannels are never placed in the scene themselves.
     * They act as text sources that every inventory row binds to, so updateStrings relabels all
     * columns of both the channel and the category sections at once.
     */
    private final Label tChannels = new Label(formatMetricLabel("sources.total"));
    private final Label aChannels = new Label(formatMetricLabel("sources.active"));
    private final Label dChannels = new Label(formatMetricLabel("sources.removed"));
    private final Label adChannels = new Label(formatMetricLabel("sources.added"));
    private final CategoryMetricValues totalCategoryMetrics = new CategoryMetricValues();
    /**
     * Per-type category value labels, filled in the constructor alongside categoryMetricsByType's
     * channel counterpart.
     */
    private final EnumMap<Category.Type, CategoryMetricValues> categoryMetricsByType = new EnumMap<>(Category.Type.class);
    private final Label categoriesLabel = new Label("CATEGORIES");
    private final Label staleCategoriesLabel = new Label("STALE");
    private final DummyGuideMetricValues dummyGuideMetrics = new DummyGuideMetricValues();
    /**
     * Holds the dummy-guide cards. updateDummyGuideInventory shows it only for a single selected
     * source whose id is -100, and it is hidden and unmanaged otherwise.
     */
    private final VBox dummyGuideInventorySection;
    private final Label userSummary = new Label(new TextFormatter().format("sources.sourceUsers").toUpperCase());
    private final Label userSummaryEnabled = new Label(new TextFormatter().format("sources.sourceUsersEnabled"));
    private final Text userSummaryEnabledCount = new Text("");
    private final Label userSummaryExpired = new Label(new TextFormatter().format("sources.sourceUsersExpiredOrUnknown"));
    private final Text userSummaryExpiredCount = new Text("");
    private final Label userSummaryExpiringSoon = new Label(new TextFormatter().format("sources.sourceUsersExpiringSoon"));
    private final Text userSummaryExpiringSoonCount = new Text("");
    /**
     * Starts hidden and unmanaged; updateUserSummary shows it once a source is selected, and the
     * no-selection branch of updateComponents hides it again.
     */
    private final VBox userSummaryBox;
    private final Label lastAttemptLabel = new Label(new TextFormatter().format("sources.lastAttempt"));
    private final Label lastSyncLabel = new Label(new TextFormatter().format("sources.lastSuccess"));
    private final Label lastOutputLabel = new Label(new TextFormatter().format("sources.lastOutput"));
    private final Button syncSource = new Button(new TextFormatter().format("sources.sync"));
    private final Button editSourceButton = new Button(new TextFormatter().format("sources.sourceSettings"));
    private final MenuItem viewAddedButton = new MenuItem(new TextFormatter().format("sources.viewAdded"));
    private final MenuItem viewRemovedButton = new MenuItem(new TextFormatter().format("sources.viewRemoved"));
    private final MenuItem addEpgButton = new MenuItem(new TextFormatter().format("sources.addEpg"));
    /**
     * Hover-menu button that groups the view-added, view-removed and add-EPG items; it is built in
     * the constructor by createHoverMenuButton.
     */
    private final Button sourceActionsButton;
    private final Label epgChannelsTotal = new Label(new TextFormatter().format("sources.total"));
    private final Label lastAttemptEpgLabel = new Label(new TextFormatter().format("sources.lastAttempt"));
    private final Label lastSyncEpgLabel = new Label(new TextFormatter().format("sources.lastSuccess"));
    private final Label lastOutputEpgLabel = new Label(new TextFormatter().format("sources.lastOutput"));
    private final CheckBox includeInSearch = new CheckBox(new TextFormatter().format("sources.includedEpg"));
    private final CheckBox sortByEpgId = new CheckBox(new TextFormatter().format("sources.sortByEpgid"));
    private final Button syncEpg = new Button(new TextFormatter().format("sources.sync"));
    private final Label epgSyncAvailability = new Label("");
    private final Button editEpgButton = new Button(new TextFormatter().format("sources.epgSettings"));
    private final Button mapEpgButton = new Button(new TextFormatter().format("sources.mapEpg"));
    private final Label langLabel = new Label(new TextFormatter().format("sources.preferredLanguage"));
    private final MenuItem outputLogoTemplate = new MenuItem(new TextFormatter().format("sources.outputLogo"));
    private final MenuItem outputLogoTemplates = new MenuItem(new TextFormatter().format("sources.outputAllLogos"));
    private final Button outputLogoActionsButton;
    /**
     * Warning text that updateEpgComponents shows for non-custom EPG sources when the user is not
     * a pro member. A listener keeps it unmanaged while it is hidden.
     */
    private final Text sourceWontOutput = new Text(new TextFormatter().format("sources.outputWarning"));
    private final Label sourceHealthLabel = new Label();
    private final Label sourceHealthReason = new Label();
    private final Label epgHealthLabel = new Label();
    private final Label epgHealthReason = new Label();
    /**
     * Fires once a minute for as long as this object lives. Each tick re-runs both detail
     * refreshes and redraws both lists, so time-dependent states such as custom EPG sync
     * eligibility update without any user action.
     */
    private final Timeline syncEligibilityRefresh;
    /**
     * True while updateEpgComponents repopulates the language box. The box's action handler checks
     * it, so filling the box does not write a preferred language back to the database.
     */
    boolean settingLangs = false;

    /**
     * Construction order matters: the per-type metric maps are filled first, because the click
     * wiring and the inventory columns read from them. Then the list views, the two detail panes
     * and the tabs are built. Last, the refresh timer starts and both detail panes are filled
     * once, so the buttons start disabled while nothing is selected.
     */
    public SourcesGUI(SourceManager pm, EpgManager epgm, Stage stage) {
        this.pm = pm;
        this.epgm = epgm;
        // Must run before configureProviderChangeActions and createInventoryMetricColumn, which
        // call get on these maps and would otherwise receive null.
        for (Category.Type type : Category.Type.values()) {
            channelMetricsByType.put(type, new ChannelMetricValues());
            categoryMetricsByType.put(type, new CategoryMetricValues());
        }
        // A null type marks the TOTAL column; its added/removed clicks call the unfiltered
        // viewAdded and viewRemoved.
        configureProviderChangeActions(totalChannelMetrics, null);
        for (Category.Type type : Category.Type.values()) {
            configureProviderChangeActions(channelMetricsByType.get(type), type);
        }
        Button addSourceButton = Utils.getSvgButton("svg_icons/add.svg", "add_m3u.png", 24, false);
        // Shared by the add actions. The message text is filled with getMaxSources from the
        // authorization object.
        Runnable showSourceLimitError = () -> {
            Alert error = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(error);
            error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            error.setContentText(new TextFormatter().setVariable("maxSources", "" + IPTVBoss.getBossAuthorization().getMaxSources()).format("sources.maxSources"));
            error.show();
        };
        // Non-pro users are stopped once the source count reaches the limit. Otherwise an empty
        // M3U editor opens, with null and false here as opposed to the selected source and true
        // when editing.
        Runnable addM3uSource = () -> {
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getBossAuthorization().getMaxUsers()) {
                showSourceLimitError.run();
            } else {
                new EditM3USource(null, false);
            }
        };
        Runnable addXCSource = () -> {
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getBossAuthorization().getMaxUsers()) {
                showSourceLimitError.run();
            } else {
                new EditXCSource(null, false, null, null, null, null, null);
            }
        };
        Runnable addCustomSource = () -> {
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getSourceManager().getSources().size() > IPTVBoss.getBossAuthorization().getMaxSources()) {
                showSourceLimitError.run();
            } else {
                new EditCustomSource(null, false);
            }
        };
        MenuItem addM3uItem = new MenuItem(new TextFormatter().format("sources.addM3u"));
        addM3uItem.setOnAction(event -> addM3uSource.run());
        MenuItem addXCItem = new MenuItem(new TextFormatter().format("sources.addXC"));
        addXCItem.setOnAction(event -> addXCSource.run());
        MenuItem addCustomItem = new MenuItem(new TextFormatter().format("sources.addCustom"));
        addCustomItem.setOnAction(event -> addCustomSource.run());
        ContextMenu addSourceMenu = new ContextMenu(addM3uItem, addXCItem, addCustomItem);
        // The add menu opens when the pointer hovers over the button, or when the button is
        // clicked, rather than through a plain action handler.
        installHoverMenu(addSourceButton, addSourceMenu);
        Button removeSourceButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("sources.removeSource"));
        // Removal goes through ConfirmAction, which receives removeSource as the work to run along
        // with the error text to show if it fails.
        removeSourceButton.setOnAction(e -> {
            Runnable runnable = this::removeSource;
            new ConfirmAction(new TextFormatter().format("sources.removingSources"), new TextFormatter().format("sources.removingSourcesConfirmation"), runnable, new TextFormatter().format("errors.removingSourcesError"));
        });

        this.pmList = new ListView<>(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        // Every selection change, including a cleared selection, repopulates the source detail
        // pane.
        this.pmList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateComponents());
        this.pmList.setCellFactory(param -> new SourceCell());
        // A double click opens the editor that matches the runtime type of the selected source. It
        // then reloads the list with updateSourceListView(null), which also clears the selection.
        this.pmList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                Source list = this.pmList.getSelectionModel().getSelectedItem();
                if (list != null) {
                    if (list instanceof XCSource) {
                        new EditXCSource((XCSource) list, true, null, null, null, null, null);
                        this.updateSourceListView(null);
                    } else if (list instanceof M3USource) {
                        new EditM3USource((M3USource) list, true);
                        this.updateSourceListView(null);
                    } else if (list instanceof CustomSource) {
                        new EditCustomSource((CustomSource) list, true);
                        this.updateSourceListView(null);
                    }
                }
            }
        });
        Button addEpgSourceButton = Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 24, false, new TextFormatter().format("sources.addEpg"));
        addEpgSourceButton.setOnAction(e -> {
            // Non-pro users are blocked once the EPG source count exceeds getMaxEpgSources;
            // otherwise an empty EPG editor opens.
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getEpgManger().getEpgSources().size() > IPTVBoss.getBossAuthorization().getMaxEpgSources()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", "" + IPTVBoss.getBossAuthorization().getMaxEpgSources()).format("sources.maxEpgs"));
                error.show();
            } else {
                new EditEpg(null, false);
            }
        });
        Button removeEpgSourceButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("sources.removeEpg"));
        removeEpgSourceButton.setOnAction(e -> {
            Runnable runnable = this::removeEpgSource;
            new ConfirmAction(new TextFormatter().format("sources.removingEpgs"), new TextFormatter().format("sources.removingEpgsConfirmation"), runnable, new TextFormatter().format("errors.removingEpgsError"));
        });
        Button sortAZEPGs = Utils.getSvgButton("svg_icons/sort_az.svg", "sortaz.png", 24, false, new TextFormatter().format("sources.sortAtoZ"));
        sortAZEPGs.setOnAction(e -> sortEPGsAtoZ());

        // The manager's list is sorted before it is wrapped, so the list view opens in the
        // manager's order.
        IPTVBoss.getEpgManger().sort();
        this.epgList = new ListView<>(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
        this.epgList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        this.epgList.setCellFactory(param -> new EpgCell());
        this.epgList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateEpgComponents());
        // The dummy EPG source is recognised by its display name "dummy", case-insensitively, and
        // gets its own editor on double click.
        this.epgList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                EpgSource source = this.epgList.getSelectionModel().getSelectedItem();
                if (source != null) {
                    if (source.getDisplayName().equalsIgnoreCase("dummy")) {
                        new EditDummyEpgSource(source);
                    } else {
                        new EditEpg(source, true);
                    }
                }
            }
        });
        SourceName = new Text("");
        pExpiry = new Text("");
        pExpiry.setId("defaulttext");
        pTimezone = new Text("");
        pTimezone.setId("defaulttext");
        pMax = new Text("");
        pMax.setId("defaulttext");
        lastAttempt = new Text("");
        lastAttempt.setId("defaulttext");
        lastSync = new Text("");
        lastSync.setId("defaulttext");
        lastOutput = new Text("");
        lastOutput.setId("defaulttext");
        // Syncs only the single selected source, as a batch of one request passed to
        // GuiSourceSyncRunner together with the progress text, the error text and three fixed
        // labels. Nothing happens when no source is selected.
        syncSource.setOnAction(e -> {
            Source list = this.pmList.getSelectionModel().getSelectedItem();
            if (list != null) {
                GuiSourceSyncRunner.runBatch(
                        List.of(new GuiSourceSyncRunner.Request(list, false, false)),
                        new TextFormatter().setVariable("type", list.getType()).setVariable("source", list.getName()).format("source.syncing2"),
                        new TextFormatter().setVariable("source", list.getName()).format("errors.sourceLoadingErrorMessage"),
                        "Manual Source Sync",
                        "manual-gui",
                        "Manual GUI source synchronization"
                );
            }
        });

        // requireNonNull makes a missing image resource fail construction with a
        // NullPointerException instead of creating an empty image.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView button = new ImageView(image);
        button.setPreserveRatio(true);
        button.setFitHeight(75);
        // A click opens the donation page in the browser. A MalformedURLException from toURL is
        // swallowed, so in that case the click simply does nothing.
        button.setOnMouseClicked(e -> {
            try {
                URI uri = URI.create("https://donate.example");
                Utils.openWebpage(uri.toURL());
            } catch (MalformedURLException ignored) {

            }
        });
        donateBox = new HBox(button);
        donateBox.setAlignment(Pos.CENTER);
        // Binding managed to visible lets lockPro and unlockPro collapse the space the image takes
        // by toggling visibility alone.
        donateBox.managedProperty().bind(donateBox.visibleProperty());

        HBox enabledUsersBox = new HBox(userSummaryEnabled, userSummaryEnabledCount);
        enabledUsersBox.setSpacing(2);
        HBox expiredUsersBox = new HBox(userSummaryExpired, userSummaryExpiredCount);
        expiredUsersBox.setSpacing(5);
        HBox expiringSoonUsersBox = new HBox(userSummaryExpiringSoon, userSummaryExpiringSoonCount);
        expiringSoonUsersBox.setSpacing(5);
        userSummaryBox = new VBox(userSummary, enabledUsersBox, expiredUsersBox, expiringSoonUsersBox);
        userSummaryBox.setSpacing(6);
        userSummaryBox.setVisible(false);
        userSummaryBox.setManaged(false);
        userSummaryEnabledCount.setId("activechanneltext");
        userSummaryExpiredCount.setId("expiredusertext");
        userSummaryExpiringSoonCount.setId("expiringsoontext");
        userSummaryEnabledCount.setCursor(Cursor.HAND);
        userSummaryExpiredCount.setCursor(Cursor.HAND);
        userSummaryExpiringSoonCount.setCursor(Cursor.HAND);
        // The three counts open ManageUsers with different flag pairs: (false, false) for enabled,
        // (true, false) for expired or unknown, and (false, true) for expiring soon.
        userSummaryEnabledCount.setOnMouseClicked(event -> openManageUsersForSelectedSource(false, false));
        userSummaryExpiredCount.setOnMouseClicked(event -> openManageUsersForSelectedSource(true, false));
        userSummaryExpiringSoonCount.setOnMouseClicked(event -> openManageUsersForSelectedSource(false, true));

        // Uses the same type dispatch as the double click, but does not reload the list
        // afterwards, so the current selection stays.
        editSourceButton.setOnAction(e -> {
            Source list = this.pmList.getSelectionModel().getSelectedItem();
            if (list != null) {
                if (list instanceof XCSource) {
                    new EditXCSource((XCSource) list, true, null, null, null, null, null);
                } else if (list instanceof M3USource) {
                    new EditM3USource((M3USource) list, true);
                } else if (list instanceof CustomSource) {
                    new EditCustomSource((CustomSource) list, true);
                }
            }
        });
        viewAddedButton.setOnAction(e -> viewAdded());
        viewRemovedButton.setOnAction(e -> viewRemoved());
        addEpgButton.setOnAction(e -> addEpgFromSource());
        sourceActionsButton = createHoverMenuButton(viewAddedButton, viewRemovedButton, addEpgButton);
        // configureIconButton replaces the button text with an icon; the translated text survives
        // only as the tooltip and the accessible text.
        configureIconButton(syncSource, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editSourceButton, "settings.png", new TextFormatter().format("sources.sourceSettings"));

        Label sourceType = new Label();
        // A separate label bound to SourceLabel is needed because SourceLabel itself sits in the
        // list toolbar, and a JavaFX node can have only one parent.
        sourceType.textProperty().bind(SourceLabel.textProperty());
        sourceType.getStyleClass().add("source-detail-kicker");
        SourceName.getStyleClass().add("source-detail-title");
        HBox sourcePrimaryActions = createActionBar(syncSource, editSourceButton, sourceActionsButton);
        VBox sourceTitle = new VBox(4, sourceType, SourceName);
        VBox sourceStatus = createStatusBlock(sourceHealthLabel, sourceHealthReason);
        VBox sourceHeader = createDetailHeader(sourceTitle, sourceStatus, sourcePrimaryActions);
        // Four columns: TOTAL, then LIVE, VOD and SERIES. Each binds its row titles to the same
        // shared labels, and only the value labels differ per column.
        VBox sourceChannelSection = createInventoryMetricSection(
                channels,
                createInventoryMetricColumn("TOTAL", totalChannelMetrics, tChannels, aChannels, adChannels, dChannels),
                createInventoryMetricColumn("LIVE", channelMetricsByType.get(Category.Type.LIVE), tChannels, aChannels, adChannels, dChannels),
                createInventoryMetricColumn("VOD", channelMetricsByType.get(Category.Type.VOD), tChannels, aChannels, adChannels, dChannels),
                createInventoryMetricColumn("SERIES", channelMetricsByType.get(Category.Type.SERIES), tChannels, aChannels, adChannels, dChannels)
        );
        // The category columns reuse the channel total and active title labels, and add the STALE
        // title for the third row.
        VBox categorySection = createInventoryMetricSection(
                categoriesLabel,
                createInventoryMetricColumn("TOTAL", totalCategoryMetrics, tChannels, aChannels, staleCategoriesLabel),
                createInventoryMetricColumn("LIVE", categoryMetricsByType.get(Category.Type.LIVE), tChannels, aChannels, staleCategoriesLabel),
                createInventoryMetricColumn("VOD", categoryMetricsByType.get(Category.Type.VOD), tChannels, aChannels, staleCategoriesLabel),
                createInventoryMetricColumn("SERIES", categoryMetricsByType.get(Category.Type.SERIES), tChannels, aChannels, staleCategoriesLabel)
        );
        // Makes every category count clickable. The null type again stands for the TOTAL column,
        // and each row opens the category manager with the matching status filter.
        configureCategoryMetricActions(totalCategoryMetrics, null);
        for (Category.Type type : Category.Type.values()) {
            configureCategoryMetricActions(categoryMetricsByType.get(type), type);
        }
        FlowPane sourceInventoryContent = createResponsiveInventoryRow(sourceChannelSection, categorySection);
        sourceInventoryContent.getStyleClass().add("source-detail-group-content");

        // These three cards hide themselves when updateComponents makes both their label and value
        // invisible, which it does for any source that is not XC.
        FlowPane providerCards = new FlowPane(10, 10,
                createMetricCard(pExpiryLabel, pExpiry, "source-metric-warning"),
                createMetricCard(pMaxLabel, pMax, "source-metric-neutral"),
                createWrappedTextMetricCard(pTimezoneLabel, pTimezone, "source-metric-neutral", "source-timezone-card")
        );
        VBox userSummaryContent = new VBox(8,
                createSectionCaption(userSummary),
                enabledUsersBox,
                expiredUsersBox,
                expiringSoonUsersBox,
                donateBox
        );
        userSummaryContent.getStyleClass().add("source-user-summary");
        VBox sourceAccessContent = new VBox(14, providerCards, userSummaryContent);
        sourceAccessContent.getStyleClass().add("source-detail-group-content");

        FlowPane sourceDates = new FlowPane(10, 10,
                createSyncHistoryCard(lastAttemptLabel, lastAttempt, "source-metric-neutral"),
                createSyncHistoryCard(lastSyncLabel, lastSync, "source-metric-positive"),
                createSyncHistoryCard(lastOutputLabel, lastOutput, "source-metric-neutral")
        );
        VBox sourceSyncContent = new VBox(sourceDates);
        sourceSyncContent.getStyleClass().add("source-detail-group-content");

        // Each detail group reads and writes a configuration flag. The EPG tab's Inventory and
        // Sync history groups use the same flags, so collapsing one is saved for both, although
        // the other pane only reads it when it is constructed.
        TitledPane sourceInventory = createDetailGroup("Inventory", sourceInventoryContent,
                IPTVBoss.getConfig().isSourceManagerInventoryExpanded(),
                IPTVBoss.getConfig()::setSourceManagerInventoryExpanded);
        TitledPane sourceAccess = createDetailGroup("Access & expiry", sourceAccessContent,
                IPTVBoss.getConfig().isSourceManagerAccessExpanded(),
                IPTVBoss.getConfig()::setSourceManagerAccessExpanded);
        TitledPane sourceSync = createDetailGroup("Sync history", sourceSyncContent,
                IPTVBoss.getConfig().isSourceManagerSyncExpanded(),
                IPTVBoss.getConfig()::setSourceManagerSyncExpanded);
        VBox SourceDetails = new VBox(12, sourceHeader, sourceInventory, sourceAccess, sourceSync);
        SourceDetails.setPadding(new Insets(14));
        SourceDetails.setFillWidth(true);
        SourceDetails.setMinWidth(0);
        SourceDetails.setMaxWidth(Double.MAX_VALUE);
        SourceDetails.setMinHeight(0);
        DashboardDensity.bind(SourceDetails);

        this.epgName = new Text("");
        this.numEpgChannels = new Text("");
        this.numEpgChannels.setId("defaulttext");
        this.lastAttemptEpg = new Text("");
        this.lastAttemptEpg.setId("defaulttext");
        this.lastSyncEpg = new Text("");
        this.lastSyncEpg.setId("defaulttext");
        this.lastOutputEpg = new Text("");
        this.lastOutputEpg.setId("defaulttext");
        // Applies the checkbox state to every selected EPG source. After updateEpgComponents, the
        // checkbox itself reflects only the focused item.
        this.includeInSearch.setOnAction(e -> {
            if (this.epgList.getSelectionModel().getSelectedItem() != null) {
                for (EpgSource source : this.epgList.getSelectionModel().getSelectedItems()) {
                    source.setIncludeInSearch(this.includeInSearch.isSelected());
                }
            }
        });
        this.sortByEpgId.setOnAction(e -> {
            if (this.epgList.getSelectionModel().getSelectedItem() != null) {
                for (EpgSource source : this.epgList.getSelectionModel().getSelectedItems()) {
                    source.setSortByEpgid(this.sortByEpgId.isSelected());
                }
            }
        });

        // ProgressWait receives the sync work. After the sync, the list is redrawn and
        // updateEpgComponents is queued on the FX thread with Platform.runLater. The progress text
        // takes the display name of the item that is selected when the button is pressed.
        this.syncEpg.setOnAction(e -> {
            Runnable runnable = () -> {
                this.epgList.getSelectionModel().getSelectedItem().sync();
                this.epgList.refresh();
                Runnable run = this::updateEpgComponents;
                Platform.runLater(run);
            };
            new ProgressWait(null, runnable, new TextFormatter().setVariable("epg", this.epgList.getSelectionModel().getSelectedItem().getDisplayName()).format("epg.syncing2"), new TextFormatter().format("errors.syncingEpgError"));

        });
        // The dummy source is sent to its own editor; every other EPG source opens the standard
        // editor in edit mode.
        this.editEpgButton.setOnAction(e -> {
            EpgSource list = this.epgList.getSelectionModel().getSelectedItem();
            if (list != null && !list.getDisplayName().equalsIgnoreCase("dummy")) {
                new EditEpg(list, true);
            } else if (list != null && list.getDisplayName().equalsIgnoreCase("dummy")) {
                new EditDummyEpgSource(list);
            }
        });
        // Mapping is skipped for the dummy source, and updateEpgComponents already disables the
        // button for a multi-selection.
        this.mapEpgButton.setOnAction(e -> {
            EpgSource list = this.epgList.getSelectionModel().getSelectedItem();
            if (list != null && !list.getDisplayName().equalsIgnoreCase("dummy")) {
                IPTVBoss.getEpgManger().assignEpgs(list);
            }
        });
        // A specific EPG source is passed for a single template; null is passed for the
        // all-sources variant.
        outputLogoTemplate.setOnAction(e -> new OutputLogoTemplate(this.epgList.getSelectionModel().getSelectedItem()));
        outputLogoTemplates.setOnAction(event -> new OutputLogoTemplate(null));
        outputLogoActionsButton = createHoverMenuButton(outputLogoTemplate, outputLogoTemplates);
        configureIconButton(syncEpg, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editEpgButton, "settings.png", new TextFormatter().format("sources.epgSettings"));
        configureIconButton(mapEpgButton, "linked.png", new TextFormatter().format("sources.mapEpg"));
        epgSyncAvailability.setId("disabledcategorytext");
        VBox epgActions = new VBox(epgSyncAvailability);
        epgActions.setSpacing(8);

        sourceWontOutput.setId("disabledcategorytext");
        sourceWontOutput.setWrappingWidth(360);
        // Text nodes do not tie managed to visible, so this listener does it: a hidden warning
        // takes no layout space.
        sourceWontOutput.visibleProperty().addListener((observable, oldValue, newValue) -> sourceWontOutput.setManaged(newValue));
        sourceWontOutput.setManaged(sourceWontOutput.isVisible());
        langs = new ComboBox<>();
        // Ignores events raised while settingLangs is set, and ignores the source with id -100.
        // Otherwise the chosen language is stored on the source and written to the database
        // straight away.
        langs.setOnAction(event -> {
            if (!settingLangs) {
                if (this.epgList.getSelectionModel() != null && this.epgList.getSelectionModel().getSelectedItem() != null) {
                    if (this.epgList.getSelectionModel().getSelectedItem().getSourceid() != -100) {
                        this.epgList.getSelectionModel().getSelectedItem().setPreferredLang(langs.getSelectionModel().getSelectedItem());
                        IPTVBoss.getDatabase().updateEpgSource(this.epgList.getSelectionModel().getSelectedItem());
                    }
                }
            }

        });

        Label epgType = new Label();
        epgType.textProperty().bind(epgSourceLabel.textProperty());
        epgType.getStyleClass().add("source-detail-kicker");
        epgName.getStyleClass().add("source-detail-title");
        VBox epgTitle = new VBox(4, epgType, epgName);
        VBox epgStatus = createStatusBlock(epgHealthLabel, epgHealthReason);
        HBox epgPrimaryActions = createActionBar(syncEpg, editEpgButton);
        VBox epgHeader = createDetailHeader(epgTitle, epgStatus, epgPrimaryActions);
        FlowPane epgChannelCard = new FlowPane(10, 10,
                createMetricCard(epgChannelsTotal, numEpgChannels, "source-metric-neutral")
        );
        Label dummyGuideTitle = new Label(new TextFormatter().format("sources.dummyGuide"));
        dummyGuideTitle.getStyleClass().add("dashboard-section-title");
        // The unused card is built separately because it is clickable and has a tooltip; the other
        // seven are plain cards over dummyGuideMetrics labels.
        FlowPane dummyGuideCards = new FlowPane(10, 10,
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideBasic")), dummyGuideMetrics.basicDummy, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideAeds")), dummyGuideMetrics.aeds, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideAssignedAeds")), dummyGuideMetrics.assignedAeds, "source-metric-neutral"),
                createUnusedDummyGuideMetricCard(),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideSportsAeds")), dummyGuideMetrics.sportsAeds, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideEventsToday")), dummyGuideMetrics.eventsToday, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideCustomGroups")), dummyGuideMetrics.customSportsGroups, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideCustomChannels")), dummyGuideMetrics.customSportsChannels, "source-metric-neutral")
        );
        dummyGuideCards.setPrefWrapLength(520);
        dummyGuideCards.setMinWidth(0);
        dummyGuideCards.setMaxWidth(Double.MAX_VALUE);
        dummyGuideInventorySection = new VBox(6, dummyGuideTitle, dummyGuideCards);
        dummyGuideInventorySection.setFillWidth(true);
        dummyGuideInventorySection.setMinWidth(0);
        dummyGuideInventorySection.setMaxWidth(Double.MAX_VALUE);
        dummyGuideInventorySection.getStyleClass().add("dashboard-metric-section");
        // Starts hidden, so the section appears only after updateDummyGuideInventory finds a
        // single selected source with id -100.
        dummyGuideInventorySection.setVisible(false);
        dummyGuideInventorySection.setManaged(false);
        VBox epgInventoryContent = new VBox(epgChannelCard, dummyGuideInventorySection);
        epgInventoryContent.getStyleClass().add("source-detail-group-content");

        VBox preferredLangbox = new VBox(6, langLabel, langs);
        preferredLangbox.getStyleClass().add("source-control-block");
        VBox checkboxes = new VBox(8, includeInSearch, sortByEpgId);
        checkboxes.getStyleClass().add("source-control-block");
        VBox epgOutputContent = new VBox(12,
                preferredLangbox,
                checkboxes,
                sourceWontOutput,
                createActionBar(mapEpgButton, outputLogoActionsButton)
        );
        epgOutputContent.getStyleClass().add("source-detail-group-content");

        FlowPane epgDates = new FlowPane(10, 10,
                createSyncHistoryCard(lastAttemptEpgLabel, lastAttemptEpg, "source-metric-neutral"),
                createSyncHistoryCard(lastSyncEpgLabel, lastSyncEpg, "source-metric-positive"),
                createSyncHistoryCard(lastOutputEpgLabel, lastOutputEpg, "source-metric-neutral")
        );
        VBox epgSyncContent = new VBox(12, epgDates, epgActions);
        epgSyncContent.getStyleClass().add("source-detail-group-content");

        TitledPane epgInventory = createDetailGroup("Inventory", epgInventoryContent,
                IPTVBoss.getConfig().isSourceManagerInventoryExpanded(),
                IPTVBoss.getConfig()::setSourceManagerInventoryExpanded);
        TitledPane epgOutput = createDetailGroup("Output & matching", epgOutputContent,
                IPTVBoss.getConfig().isSourceManagerOutputExpanded(),
                IPTVBoss.getConfig()::setSourceManagerOutputExpanded);
        TitledPane epgSync = createDetailGroup("Sync history", epgSyncContent,
                IPTVBoss.getConfig().isSourceManagerSyncExpanded(),
                IPTVBoss.getConfig()::setSourceManagerSyncExpanded);
        VBox epgSourceDetails = new VBox(12, epgHeader, epgInventory, epgOutput, epgSync);

        epgSourceDetails.setPadding(new Insets(14));
        epgSourceDetails.setFillWidth(true);
        epgSourceDetails.setMinWidth(0);
        epgSourceDetails.setMaxWidth(Double.MAX_VALUE);
        epgSourceDetails.setMinHeight(0);
        DashboardDensity.bind(epgSourceDetails);

        ScrollPane sourceDetailsScroll = createDetailsScrollPane(SourceDetails);
        ScrollPane epgDetailsScroll = createDetailsScrollPane(epgSourceDetails);

        HBox sourceButtons = new HBox(addSourceButton, removeSourceButton);
        sourceButtons.setSpacing(4);
        HBox sourceToolbar = createListToolbar(SourceLabel, sourceButtons);
        VBox SourceControl = createSourceListPanel(sourceToolbar, this.pmList);

        HBox epgToolbarButtons = new HBox(addEpgSourceButton, removeEpgSourceButton, sortAZEPGs);
        epgToolbarButtons.setSpacing(4);
        HBox epgToolbar = createListToolbar(epgSourceLabel, epgToolbarButtons);
        VBox epgControl = createSourceListPanel(epgToolbar, this.epgList);

        // The list grows only SOMETIMES while the details pane grows ALWAYS, so extra window width
        // goes to the details.
        HBox SourceContent = new HBox(SourceControl, sourceDetailsScroll);
        SourceContent.setSpacing(14);
        SourceContent.setMinHeight(0);
        HBox.setHgrow(SourceControl, Priority.SOMETIMES);
        HBox.setHgrow(sourceDetailsScroll, Priority.ALWAYS);

        HBox epgContent = new HBox(epgControl, epgDetailsScroll);
        epgContent.setSpacing(14);
        epgContent.setMinHeight(0);
        HBox.setHgrow(epgControl, Priority.SOMETIMES);
        HBox.setHgrow(epgDetailsScroll, Priority.ALWAYS);

        Tab sourceTab = new Tab(new TextFormatter().format("sources.iptvSources"), SourceContent);
        Tab epgTab = new Tab(new TextFormatter().format("sources.epgSources"), epgContent);
        // Binding the tab titles to the toolbar labels lets updateStrings retitle the tabs without
        // touching the tabs directly.
        sourceTab.textProperty().bind(SourceLabel.textProperty());
        epgTab.textProperty().bind(epgSourceLabel.textProperty());
        sourceTab.setClosable(false);
        epgTab.setClosable(false);

        TabPane tabs = new TabPane(sourceTab, epgTab);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("sources-manager-tabs");
        VBox.setVgrow(tabs, Priority.ALWAYS);

        VBox pane = new VBox(tabs);
        pane.setSpacing(10);
        pane.setPadding(new Insets(10, 10, 10, 10));
        pane.setFillWidth(true);
        pane.setMinHeight(0);
        SourceControl.setPrefWidth(260);
        SourceControl.setMinWidth(190);
        epgControl.setPrefWidth(260);
        epgControl.setMinWidth(190);

        this.settingsPane = new StackPane(pane);
        // The KeyFrame handler runs on the FX thread, so it can touch controls directly. The
        // Timeline is never stopped here.
        syncEligibilityRefresh = new Timeline(new KeyFrame(Duration.minutes(1), event -> {
            updateComponents();
            updateEpgComponents();
            this.pmList.refresh();
            this.epgList.refresh();
        }));
        syncEligibilityRefresh.setCycleCount(Timeline.INDEFINITE);
        syncEligibilityRefresh.play();
        // The initial refresh runs with nothing selected. This puts both panes into their empty
        // state and disables the action buttons before first display.
        updateComponents();
        updateEpgComponents();
    }

    private static HBox createActionBar(Button... buttons) {
        HBox actionBar = new HBox(buttons);
        actionBar.setSpacing(2);
        actionBar.setAlignment(Pos.CENTER_LEFT);
        actionBar.setPadding(new Insets(8, 0, 0, 0));
        actionBar.getStyleClass().add("source-details-actions");
        return actionBar;
    }

    /**
     * The spacer between the title and the actions takes all the spare width, which pushes the
     * buttons to the right edge.
     */
    private static HBox createListToolbar(Label title, Node actions) {
        title.getStyleClass().add("source-list-heading");
        HBox toolbar = new HBox(8, title, createHorizontalSpacer(), actions);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("source-list-toolbar");
        return toolbar;
    }

    /**
     * Only the list grows vertically, so the toolbar keeps its natural height as the panel is
     * resized.
     */
    private static VBox createSourceListPanel(Node toolbar, ListView<?> list) {
        VBox panel = new VBox(8, toolbar, list);
        panel.setFillWidth(true);
        panel.setMinHeight(0);
        panel.getStyleClass().add("source-list-panel");
        VBox.setVgrow(list, Priority.ALWAYS);
        return panel;
    }

    /**
     * The title, the health block and a spacer share the top row; the action buttons sit on a
     * second row underneath.
     */
    private static VBox createDetailHeader(Node title, Node status, Node actions) {
        HBox heading = new HBox(18, title, status, createHorizontalSpacer());
        heading.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(status, Priority.SOMETIMES);
        VBox header = new VBox(12, heading, actions);
        header.setFillWidth(true);
        header.getStyleClass().add("source-detail-header");
        return header;
    }

    /**
     * Adds style classes to labels the caller owns. The reason text wraps within 260 pixels, so
     * long explanations grow downwards rather than widening the header.
     */
    private static VBox createStatusBlock(Label status, Label reason) {
        status.getStyleClass().add("source-health-badge");
        reason.getStyleClass().add("source-health-reason");
        reason.setWrapText(true);
        reason.setMaxWidth(260);
        VBox block = new VBox(4, status, reason);
        block.setMinWidth(120);
        block.getStyleClass().add("source-health-block");
        return block;
    }

    /**
     * Gives each column an equal percentage of the grid. For example, four columns get 100 / 4 =
     * 25% each. The minimum widths of zero allow the grid to shrink below the content's preferred
     * width.
     */
    private static VBox createInventoryMetricSection(Label titleSource, VBox... columns) {
        Label sectionTitle = new Label();
        sectionTitle.textProperty().bind(titleSource.textProperty());
        sectionTitle.getStyleClass().add("dashboard-section-title");

        GridPane columnGrid = new GridPane();
        columnGrid.setHgap(10);
        columnGrid.setVgap(6);
        columnGrid.setMinWidth(0);
        columnGrid.setMaxWidth(Double.MAX_VALUE);
        for (int index = 0; index < columns.length; index++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(100D / columns.length);
            constraints.setHgrow(Priority.ALWAYS);
            constraints.setFillWidth(true);
            constraints.setMinWidth(0);
            columnGrid.getColumnConstraints().add(constraints);

            VBox column = columns[index];
            column.setMinWidth(0);
            column.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(column, Priority.ALWAYS);
            GridPane.setFillWidth(column, true);
            columnGrid.add(column, index, 0);
        }

        VBox section = new VBox(6, sectionTitle, columnGrid);
        section.setFillWidth(true);
        section.setMinWidth(0);
        section.setMaxWidth(Double.MAX_VALUE);
        section.getStyleClass().add("dashboard-metric-section");
        return section;
    }

    /**
     * Sizes the sections from the row's current width and recomputes on every width change. For
     * example, with a width of 900, no insets, an hgap of 10 and two sections, each is (900 - 10 -
     * 2) / 2 = 444 wide. At a width of 600 they stack at 600 each. Before layout, a width of 0
     * falls back to 700, which gives 344 each.
     */
    private static FlowPane createResponsiveInventoryRow(VBox... sections) {
        FlowPane row = new FlowPane(10, 10);
        row.getChildren().addAll(sections);
        row.setPrefWrapLength(INVENTORY_TWO_COLUMN_BREAKPOINT);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        Runnable resizeSections = () -> {
            double availableWidth = row.getWidth();
            if (availableWidth <= 0) {
                availableWidth = INVENTORY_TWO_COLUMN_BREAKPOINT;
            }
            Insets insets = row.getInsets();
            availableWidth -= insets.getLeft() + insets.getRight();

            boolean sideBySide = availableWidth >= INVENTORY_TWO_COLUMN_BREAKPOINT;
            double sectionWidth = sideBySide
                    ? Math.max(0, (availableWidth - row.getHgap() - 2) / sections.length)
                    : availableWidth;
            for (VBox section : sections) {
                section.setPrefWidth(sectionWidth);
                section.setMaxWidth(sectionWidth);
            }
        };
        row.widthProperty().addListener((observable, oldValue, newValue) -> resizeSections.run());
        resizeSections.run();
        return row;
    }

    /**
     * Builds the rows in a fixed order: total, active, added, removed. The row labels are the
     * caller's title labels, matched one to one with the values' labels.
     */
    private static VBox createInventoryMetricColumn(String title, ChannelMetricValues values, Label totalTitle, Label activeTitle, Label addedTitle, Label removedTitle) {
        return createInventoryMetricColumn(
                title,
                createInventoryMetricRow(totalTitle, values.total),
                createInventoryMetricRow(activeTitle, values.active),
                createInventoryMetricRow(addedTitle, values.added),
                createInventoryMetricRow(removedTitle, values.removed)
        );
    }

    /**
     * Category variant with three rows: total, active, stale.
     */
    private static VBox createInventoryMetricColumn(String title, CategoryMetricValues values, Label totalTitle, Label activeTitle, Label staleTitle) {
        return createInventoryMetricColumn(
                title,
                createInventoryMetricRow(totalTitle, values.total),
                createInventoryMetricRow(activeTitle, values.active),
                createInventoryMetricRow(staleTitle, values.stale)
        );
    }

    /**
     * Puts the column title above the given rows; the rows are added in the order they are passed.
     */
    private static VBox createInventoryMetricColumn(String title, HBox... rows) {
        Label columnTitle = new Label(title);
        columnTitle.getStyleClass().add("dashboard-column-title");

        VBox column = new VBox(4);
        column.getChildren().add(columnTitle);
        column.getChildren().addAll(rows);
        column.setFillWidth(true);
        column.setMinWidth(0);
        column.setMaxWidth(Double.MAX_VALUE);
        column.getStyleClass().add("dashboard-metric-column");
        return column;
    }

    /**
     * Creates a new title label bound to titleSource instead of reusing it, because one shared
     * title feeds many rows and a node can only sit in one place. The value label is owned by the
     * caller and is placed directly.
     */
    private static HBox createInventoryMetricRow(Label titleSource, Label value) {
        Label metricTitle = new Label();
        metricTitle.textProperty().bind(titleSource.textProperty());
        metricTitle.getStyleClass().add("dashboard-metric-label");
        metricTitle.setWrapText(true);
        metricTitle.setMinWidth(0);
        metricTitle.setMaxWidth(Double.MAX_VALUE);

        value.getStyleClass().add("source-metric-value");
        value.setWrapText(true);
        value.setMinWidth(0);
        value.setMaxWidth(Double.MAX_VALUE);

        HBox row = new HBox(5, metricTitle, value);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(metricTitle, Priority.SOMETIMES);
        HBox.setHgrow(value, Priority.ALWAYS);
        return row;
    }

    /**
     * Converts the count to text and delegates to the String overload.
     */
    private static void setInventoryMetricValue(Label value, int count, String semanticStyleClass, boolean active) {
        setInventoryMetricValue(value, String.valueOf(count), semanticStyleClass, active);
    }

    /**
     * Clears all three semantic colour classes first, so a colour from the previously selected
     * source does not linger. A colour is added back only when active is true and a class was
     * given.
     */
    private static void setInventoryMetricValue(Label value, String text, String semanticStyleClass, boolean active) {
        value.setText(text);
        value.getStyleClass().removeAll(
                "dashboard-metric-positive-value",
                "dashboard-metric-warning-value",
                "dashboard-metric-danger-value"
        );
        if (active && semanticStyleClass != null) {
            value.getStyleClass().add(semanticStyleClass);
        }
    }

    /**
     * Drops every colon from the translated text and trims it. For example, "Total:" becomes
     * "Total".
     */
    private static String formatMetricLabel(String key) {
        return new TextFormatter().format(key).replace(":", "").trim();
    }

    /**
     * The card hides and unmanages itself only when both the label and the value are invisible.
     * This is driven by listeners, so it reacts to later visibility changes, not to the state at
     * build time.
     */
    private static VBox createMetricCard(Label label, Node value, String styleClass) {
        label.getStyleClass().add("source-metric-label");
        if (value instanceof Labeled labeled) {
            labeled.getStyleClass().add("source-metric-value");
        } else {
            value.getStyleClass().add("source-metric-value");
        }
        VBox card = new VBox(6, label, value);
        card.setMinWidth(0);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().addAll("source-metric-card", styleClass);
        label.setWrapText(true);
        if (value instanceof Labeled labeled) {
            labeled.setWrapText(true);
        }
        Runnable updateVisibility = () -> {
            boolean visible = label.isVisible() || value.isVisible();
            card.setVisible(visible);
            card.setManaged(visible);
        };
        label.visibleProperty().addListener((observable, oldValue, newValue) -> updateVisibility.run());
        value.visibleProperty().addListener((observable, oldValue, newValue) -> updateVisibility.run());
        return card;
    }

    /**
     * Clicking opens the dummy EPG editor filtered to unused entries. If getSourceById(-100)
     * returns null, the click does nothing.
     */
    private VBox createUnusedDummyGuideMetricCard() {
        VBox card = createMetricCard(
                new Label(new TextFormatter().format("sources.dummyGuideUnusedAeds")),
                dummyGuideMetrics.unusedAeds,
                "source-metric-warning"
        );
        card.getStyleClass().add("dummy-guide-clickable");
        card.setCursor(Cursor.HAND);
        card.setOnMouseClicked(event -> {
            EpgSource dummySource = epgm.getSourceById(-100);
            if (dummySource != null) {
                new EditDummyEpgSource(dummySource, EditDummyEpgSource.UsageFilter.UNUSED);
            }
        });
        Tooltip.install(card, new Tooltip(new TextFormatter().format("sources.dummyGuideUnusedAedsTooltip")));
        return card;
    }

    private static VBox createSyncHistoryCard(Label label, Text value, String styleClass) {
        return createWrappedTextMetricCard(label, value, styleClass, "source-sync-history-card");
    }

    /**
     * Text nodes do not wrap by themselves, so the wrapping width follows the card width minus 24,
     * with a floor of 80. For example, a card 200 wide wraps at 176, and one 90 wide wraps at 80.
     * Before layout, the card's preferred width is used.
     */
    private static VBox createWrappedTextMetricCard(Label label, Text value, String styleClass, String cardStyleClass) {
        VBox card = createMetricCard(label, value, styleClass);
        card.getStyleClass().add(cardStyleClass);
        Runnable updateWrappingWidth = () -> {
            double cardWidth = card.getWidth() > 0 ? card.getWidth() : card.getPrefWidth();
            value.setWrappingWidth(Math.max(80, cardWidth - 24));
        };
        card.widthProperty().addListener((observable, oldValue, newValue) -> updateWrappingWidth.run());
        value.textProperty().addListener((observable, oldValue, newValue) -> updateWrappingWidth.run());
        updateWrappingWidth.run();
        return card;
    }

    /**
     * Mutates and returns the same label, so calling it twice adds the style class twice.
     */
    private static Label createSectionCaption(Label label) {
        label.getStyleClass().add("source-section-caption");
        return label;
    }

    /**
     * Uses the label as the graphic and shows only the graphic, so the title's style comes from
     * the label. Every expand or collapse is handed to expandedSaver straight away.
     */
    private static TitledPane createDetailGroup(String title, Node content, boolean expanded, Consumer<Boolean> expandedSaver) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("source-detail-group-title");

        TitledPane pane = new TitledPane();
        pane.setGraphic(titleLabel);
        pane.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        pane.setContent(content);
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        pane.setMaxWidth(Double.MAX_VALUE);
        pane.setMinWidth(0);
        pane.getStyleClass().add("source-detail-group");
        pane.expandedProperty().addListener((observable, oldValue, newValue) -> expandedSaver.accept(newValue));
        return pane;
    }

    /**
     * The removeIf also strips "source-health-badge" and any earlier state class, because they
     * share the prefix. That is why the badge class is added back together with the new state's
     * class.
     */
    private static void applyHealth(Label statusLabel, Label reasonLabel, SourceHealthPresentation.State state) {
        statusLabel.setText(state.label());
        statusLabel.getStyleClass().removeIf(style -> style.startsWith("source-health-"));
        statusLabel.getStyleClass().addAll("source-health-badge", state.styleClass());
        reasonLabel.setText(state.reason());
    }

    /**
     * Three resource names map to SVG icons; any other name, such as "linked.png", is loaded as a
     * classpath image and fails with a NullPointerException if it is missing. The button text is
     * cleared and kept only as the tooltip. Each call builds a new graphic and installs a new
     * tooltip.
     */
    private static void configureIconButton(Button button, String resourceName, String tooltipText) {
        Node graphic;
        if ("refresh.png".equals(resourceName)) {
            graphic = Utils.getSvgGraphic("svg_icons/refresh.svg", resourceName, 24);
        } else if ("settings.png".equals(resourceName)) {
            graphic = Utils.getSvgGraphic("svg_icons/settings.svg", resourceName, 24);
        } else if ("addEpg.png".equals(resourceName)) {
            graphic = Utils.getSvgGraphic("svg_icons/add.svg", resourceName, 24);
        } else {
            javafx.scene.image.ImageView image = new javafx.scene.image.ImageView(new javafx.scene.image.Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream(resourceName))));
            image.setFitHeight(24);
            image.setPreserveRatio(true);
            graphic = image;
        }
        button.getStyleClass().add("icon-button");
        graphic.getStyleClass().add("theme-icon");
        Utils.updateIconTheme(graphic, IPTVBoss.getTheme());
        button.setPadding(new Insets(2, 2, 2, 2));
        button.setText("");
        button.setGraphic(graphic);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        updateButtonTooltip(button, tooltipText);
    }

    /**
     * Builds a menu-icon button (with settings.png as the second argument) whose items open on
     * hover through installHoverMenu.
     */
    private static Button createHoverMenuButton(MenuItem... menuItems) {
        Button button = Utils.getSvgButton("svg_icons/menu.svg", "settings.png", 24, false);
        ContextMenu contextMenu = new ContextMenu(menuItems);
        installHoverMenu(button, contextMenu);
        return button;
    }

    /**
     * The menu shows when the pointer enters the button or the button is clicked. Leaving the
     * button or the popup starts a 220 ms timer that hides the menu only if neither is still
     * hovered, so the pointer can cross the gap between them. The popup handlers are added on each
     * show and removed on each hide, so they do not pile up.
     */
    private static void installHoverMenu(Button button, ContextMenu contextMenu) {
        PauseTransition hideDelay = new PauseTransition(Duration.millis(220));
        EventHandler<MouseEvent> cancelHide = event -> hideDelay.stop();
        EventHandler<MouseEvent> scheduleHide = event -> hideDelay.playFromStart();
        hideDelay.setOnFinished(event -> {
            if (!button.isHover() && !isHoveringPopup(contextMenu)) {
                contextMenu.hide();
            }
        });

        contextMenu.setAutoHide(true);
        contextMenu.setOnShown(event -> {
            Node popupRoot = contextMenu.getScene().getRoot();
            popupRoot.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_ENTERED, cancelHide);
            popupRoot.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_EXITED, scheduleHide);
        });
        contextMenu.setOnHidden(event -> {
            hideDelay.stop();
            if (contextMenu.getScene() != null) {
                Node popupRoot = contextMenu.getScene().getRoot();
                popupRoot.removeEventHandler(javafx.scene.input.MouseEvent.MOUSE_ENTERED, cancelHide);
                popupRoot.removeEventHandler(javafx.scene.input.MouseEvent.MOUSE_EXITED, scheduleHide);
            }
        });

        button.setOnMouseEntered(event -> {
            cancelHide.handle(event);
            if (!contextMenu.isShowing()) {
                contextMenu.show(button, Side.BOTTOM, 0, 0);
            }
        });
        button.setOnMouseExited(event -> scheduleHide.handle(event));
        button.setOnAction(event -> {
            hideDelay.stop();
            if (!contextMenu.isShowing()) {
                contextMenu.show(button, Side.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * False before the popup has a scene, in which case only the button's hover state keeps the
     * menu open.
     */
    private static boolean isHoveringPopup(ContextMenu contextMenu) {
        return contextMenu.getScene() != null && contextMenu.getScene().getRoot().isHover();
    }

    /**
     * Installs a tooltip with a 25 ms show delay, and copies the same text into the accessible
     * text so icon-only buttons still have a spoken label.
     */
    private static void updateButtonTooltip(Button button, String tooltipText) {
        Tooltip toolTip = new Tooltip(tooltipText);
        toolTip.setShowDelay(Duration.millis(25.0D));
        toolTip.setWrapText(true);
        toolTip.setFont(Font.getDefault());
        Tooltip.install(button, toolTip);
        button.setAccessibleText(tooltipText);
    }

    /**
     * The horizontal bar is never shown and the content is fitted to the width, so the details
     * reflow when narrowed instead of scrolling sideways.
     */
    private static ScrollPane createDetailsScrollPane(Node details) {
        ScrollPane scrollPane = new ScrollPane(details);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setMinWidth(0);
        scrollPane.setMinHeight(0);
        scrollPane.setMaxWidth(Double.MAX_VALUE);
        scrollPane.setMaxHeight(Double.MAX_VALUE);
        return scrollPane;
    }

    /**
     * With fewer than two EPG sources selected, the whole list is sorted. Otherwise only the span
     * from the lowest to the highest selected index is sorted, including any unselected items
     * inside it. For example, selected indices 5, 2 and 7 sort items 2 through 7.
     */
    private void sortEPGsAtoZ() {
        if (this.epgList.getSelectionModel().getSelectedItems().size() < 2) {
            this.epgList.getItems().sort(EpgSource.epgSourceComparator);
        } else {
            ArrayList<Integer> indices = new ArrayList<>(this.epgList.getSelectionModel().getSelectedIndices());
            Collections.sort(indices);
            this.epgList.getItems().subList(indices.get(0), indices.get(indices.size() - 1) + 1).sort(EpgSource.epgSourceComparator);
        }
        saveEPGsOrder();
    }

    /**
     * Stores each source's current list position as its order and writes every source to the
     * database, not only the ones that moved.
     */
    private void saveEPGsOrder() {
        for (EpgSource source : this.epgList.getItems()) {
            source.setOrder(this.epgList.getItems().indexOf(source));
            IPTVBoss.getDatabase().updateEpgSource(source);
        }
    }

    private void addEpgFromSource() {
        Source source = this.pmList.getSelectionModel().getSelectedItem();
        if (source != null) {
            IPTVBoss.getEpgManger().addEpgSourceFromSource(source);
        }
    }

    /**
     * Opens the dialog only when the selected source has added channels. Once the
     * ShowAddedChannels constructor returns, it renumbers that source's channels and refreshes the
     * detail pane.
     */
    private void viewAdded() {
        ArrayList<Channel> added = IPTVBoss.getSourceManager().getAddedChannels(this.pmList.getSelectionModel().getSelectedItem());
        if (!added.isEmpty()) {
            new ShowAddedChannels(added);
            this.pmList.getSelectionModel().getSelectedItem().updateChannelNumbers();
            this.updateComponents();
        }
    }

    /**
     * Same as viewAdded, but only channels of the given type are passed; the type comes from the
     * LIVE, VOD or SERIES column that was clicked.
     */
    private void viewAdded(Category.Type type) {
        Source source = this.pmList.getSelectionModel().getSelectedItem();
        ArrayList<Channel> added = channelsOfType(IPTVBoss.getSourceManager().getAddedChannels(source), type);
        if (!added.isEmpty()) {
            new ShowAddedChannels(added);
            source.updateChannelNumbers();
            this.updateComponents();
        }
    }

    /**
     * Opens the removed-channels dialog only when the list is non-empty, then refreshes the
     * counts. Unlike viewAdded, it does not renumber channels.
     */
    private void viewRemoved() {
        ArrayList<Channel> deleted = IPTVBoss.getSourceManager().getDeleledChannels(this.pmList.getSelectionModel().getSelectedItem());
        if (!deleted.isEmpty()) {
            new ShowDeletedChannels(this.pmList.getSelectionModel().getSelectedItem(), deleted);
            this.updateComponents();
        }
    }

    private void viewRemoved(Category.Type type) {
        Source source = this.pmList.getSelectionModel().getSelectedItem();
        ArrayList<Channel> deleted = channelsOfType(IPTVBoss.getSourceManager().getDeleledChannels(source), type);
        if (!deleted.isEmpty()) {
            new ShowDeletedChannels(source, deleted);
            this.updateComponents();
        }
    }

    /**
     * The handlers consume the click so it does not travel further up the scene. A null type means
     * the TOTAL column and uses the unfiltered view methods.
     */
    private void configureProviderChangeActions(ChannelMetricValues values, Category.Type type) {
        values.added.setCursor(Cursor.HAND);
        values.removed.setCursor(Cursor.HAND);
        values.added.setOnMouseClicked(event -> {
            if (type == null) {
                viewAdded();
            } else {
                viewAdded(type);
            }
            event.consume();
        });
        values.removed.setOnMouseClicked(event -> {
            if (type == null) {
                viewRemoved();
            } else {
                viewRemoved(type);
            }
            event.consume();
        });
    }

    /**
     * Each of the three counts opens the category manager, preset to this column's type and to the
     * ALL, ACTIVE or STALE filter.
     */
    private void configureCategoryMetricActions(CategoryMetricValues values, Category.Type type) {
        values.total.setCursor(Cursor.HAND);
        values.active.setCursor(Cursor.HAND);
        values.stale.setCursor(Cursor.HAND);
        values.total.setOnMouseClicked(event -> {
            openCategoryManager(type, CategoryStatusFilter.ALL);
            event.consume();
        });
        values.active.setOnMouseClicked(event -> {
            openCategoryManager(type, CategoryStatusFilter.ACTIVE);
            event.consume();
        });
        values.stale.setOnMouseClicked(event -> {
            openCategoryManager(type, CategoryStatusFilter.STALE);
            event.consume();
        });
    }

    /**
     * Only XC and M3U sources get an editor opened on their category view; with any other source,
     * or with nothing selected, no dialog opens.
     */
    private void openCategoryManager(Category.Type type, CategoryStatusFilter statusFilter) {
        Source source = this.pmList.getSelectionModel().getSelectedItem();
        if (source instanceof XCSource xcSource) {
            new EditXCSource(xcSource, true, null, null, null, null, null, type, statusFilter);
        } else if (source instanceof M3USource m3uSource) {
            new EditM3USource(m3uSource, true, type, statusFilter);
        }
    }

    /**
     * Matches by identity on the type, so a null type keeps only channels whose own type is null;
     * the callers shown pass a concrete type. A null collection gives an empty list.
     */
    static ArrayList<Channel> channelsOfType(Collection<Channel> channels, Category.Type type) {
        ArrayList<Channel> filtered = new ArrayList<>();
        if (channels == null) {
            return filtered;
        }
        for (Channel channel : channels) {
            if (channel.getType() == type) {
                filtered.add(channel);
            }
        }
        return filtered;
    }

    /**
     * With one selection, this fills the health badge, name, sync availability, language box,
     * timestamps, channel count and checkboxes from the focused source. With several selected,
     * sync, edit, mapping and the single logo template are disabled. With no selection, every
     * field is cleared and every control disabled.
     */
    private void updateEpgComponents() {
        EpgSource selected = epgList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            applyHealth(epgHealthLabel, epgHealthReason, SourceHealthPresentation.forEpgSource(selected));
            if (selected instanceof EpgSourceCustom) {
                sourceWontOutput.setVisible(false);
            } else {
                // The output warning is never shown for custom EPG sources; for others it is shown
                // only to non-pro members.
                sourceWontOutput.setVisible(!IPTVBoss.getBossAuthorization().isProMember());
            }
            this.epgName.setText(this.epgList.getSelectionModel().getSelectedItem().getDisplayName());
            if (this.epgList.getSelectionModel().getSelectedItems().size() > 1) {
                this.syncEpg.setDisable(true);
                this.epgSyncAvailability.setText("Select one EPG source to sync.");
                this.editEpgButton.setDisable(true);
                this.mapEpgButton.setDisable(true);
                this.outputLogoTemplate.setDisable(true);
            } else {
                // The dummy source is identified by display name here, not by id. It can never be
                // synced by hand, and its mapping and logo controls are left as they were.
                if (selected.getDisplayName().equalsIgnoreCase("dummy")) {
                    this.syncEpg.setDisable(true);
                    this.epgSyncAvailability.setText("The dummy EPG source cannot be synced manually.");
                } else {
                    if (selected instanceof EpgSourceCustom custom) {
                        // Eligibility is computed against the current time in the legacy local
                        // zone, and sync is enabled only for ALLOWED. The minute timer re-runs
                        // this check, which is what re-enables the button once the start hour
                        // passes.
                        EpgSource.SyncEligibility eligibility = custom.getSyncEligibility(custom, MetadataTimeUtil.nowZoned(MetadataTimeUtil.legacyLocalDateTimeZone()));
                        this.syncEpg.setDisable(eligibility != EpgSource.SyncEligibility.ALLOWED);
                        this.epgSyncAvailability.setText(syncEligibilityMessage(custom, eligibility));
                    } else {
                        this.syncEpg.setDisable(false);
                        this.epgSyncAvailability.setText("");
                    }
                    this.mapEpgButton.setDisable(false);
                    // Only the pro branch enables the logo items here; for non-pro users their
                    // state comes from lockPro and from earlier calls.
                    if (IPTVBoss.getBossAuthorization().isProMember()) {
                        this.outputLogoTemplate.setDisable(false);
                        outputLogoTemplates.setDisable(false);
                    }
                }
                this.editEpgButton.setDisable(false);
            }
            this.includeInSearch.setDisable(false);
            this.sortByEpgId.setDisable(false);
            // Raised around setItems and select, which would otherwise fire the language box's
            // action and save the language that was just loaded.
            this.settingLangs = true;
            // The source with id -100 has no selectable languages: its box is emptied and
            // disabled.
            if (this.epgList.getSelectionModel().getSelectedItem().getSourceid() != -100) {
                this.langs.setDisable(false);
                this.langs.setItems(FXCollections.observableList(this.epgList.getSelectionModel().getSelectedItem().getLangs()));
                this.langs.getSelectionModel().select(this.epgList.getSelectionModel().getSelectedItem().getPreferredLang());
            } else {
                this.langs.setDisable(true);
                this.langs.setItems(FXCollections.observableList(new ArrayList<>()));
            }
            this.settingLangs = false;
            this.lastAttemptEpg.setText(formatAttemptTimestamp(
                    this.epgList.getSelectionModel().getSelectedItem().getLastStartedAt(),
                    this.epgList.getSelectionModel().getSelectedItem().getLastStatus(),
                    this.epgList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            this.lastSyncEpg.setText(formatSuccessTimestamp(
                    this.epgList.getSelectionModel().getSelectedItem().getLastSuccessAt(),
                    this.epgList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            this.lastOutputEpg.setText(formatMetadataTimestamp(this.epgList.getSelectionModel().getSelectedItem().getLastOutput()));
            this.numEpgChannels.setText("" + this.epgList.getSelectionModel().getSelectedItem().getEpgChannels().size());
            updateDummyGuideInventory(selected);
            this.includeInSearch.setSelected(this.epgList.getSelectionModel().getSelectedItem().isIncludedInSearch());
            this.sortByEpgId.setSelected(this.epgList.getSelectionModel().getSelectedItem().isSortByEpgId());
        } else {
            applyHealth(epgHealthLabel, epgHealthReason, SourceHealthPresentation.forEpgSource(null));
            sourceWontOutput.setVisible(false);
            this.epgName.setText("");
            this.syncEpg.setDisable(true);
            this.epgSyncAvailability.setText("");
            this.editEpgButton.setDisable(true);
            this.mapEpgButton.setDisable(true);
            this.outputLogoTemplate.setDisable(true);
            this.lastAttemptEpg.setText("");
            this.lastSyncEpg.setText("");
            this.lastOutputEpg.setText("");
            this.numEpgChannels.setText("");
            clearDummyGuideInventory();
            this.langs.setDisable(true);
            this.settingLangs = true;
            this.langs.setItems(FXCollections.observableList(new ArrayList<>()));
            this.settingLangs = false;
            this.includeInSearch.setSelected(false);
            this.includeInSearch.setDisable(true);
            this.sortByEpgId.setDisable(true);
            this.sortByEpgId.setSelected(false);
        }
    }

    /**
     * For example, an earliest hour of 6 gives "Sync is available at 06:00 local time.", and 3 of
     * 3 syncs gives "Daily sync limit reached (3/3).". As a switch expression with no default, it
     * stops compiling if SyncEligibility gains a constant.
     */
    private String syncEligibilityMessage(EpgSourceCustom source, EpgSource.SyncEligibility eligibility) {
        return switch (eligibility) {
            case ALLOWED -> "";
            case BEFORE_START_HOUR -> String.format("Sync is available at %02d:00 local time.", source.getEarliestSyncTimeHour());
            case DAILY_LIMIT_REACHED -> String.format("Daily sync limit reached (%d/%d).", source.getDailySyncCount(), source.getMaximumDailySyncs());
        };
    }

    private void updateDummyGuideInventory(EpgSource selected) {
        // The inventory is only shown for a single selected dummy EPG source (id -100).
        if (selected == null
                || selected.getSourceid() != -100
                || this.epgList.getSelectionModel().getSelectedItems().size() > 1) {
            clearDummyGuideInventory();
            return;
        }

        // A missing layout manager counts as no layouts, and the channel lookup passed below
        // returns null when there is no source manager, so the counts still compute.
        java.util.List<Layout> layouts = IPTVBoss.getLayoutManager() == null
                ? java.util.List.of()
                : IPTVBoss.getLayoutManager().getLayouts();
        // Counts are taken at the present instant in the display zone, so the events-today figure
        // changes across midnight on the next minute tick.
        DummyGuideInventory.Snapshot counts = DummyGuideInventory.calculate(
                selected,
                layouts,
                layoutChannel -> IPTVBoss.getSourceManager() == null
                        ? null
                        : IPTVBoss.getSourceManager().getChannel(layoutChannel),
                epgm::getBossLeaguesByIds,
                epgm::getBossEventsForLeagues,
                MetadataTimeUtil.resolveDisplayZone(),
                Instant.now()
        );

        setInventoryMetricValue(dummyGuideMetrics.basicDummy, counts.basicDummy(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.aeds, counts.aeds(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.assignedAeds, counts.assignedAeds(), null, false);
        // Only the unused count gets a colour, the warning class, and only when it is above zero.
        setInventoryMetricValue(dummyGuideMetrics.unusedAeds, counts.unusedAeds(), "dashboard-metric-warning-value", counts.unusedAeds() > 0);
        setInventoryMetricValue(dummyGuideMetrics.sportsAeds, counts.sportsAeds(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.eventsToday, counts.eventsToday(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsGroups, counts.customSportsGroups(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsChannels, counts.customSportsChannels(), null, false);
        dummyGuideInventorySection.setVisible(true);
        dummyGuideInventorySection.setManaged(true);
    }

    /**
     * Empties every dummy-guide value, removes any colour, and hides the whole section, including
     * its layout space.
     */
    private void clearDummyGuideInventory() {
        setInventoryMetricValue(dummyGuideMetrics.basicDummy, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.aeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.assignedAeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.unusedAeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.sportsAeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.eventsToday, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsGroups, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsChannels, "", null, false);
        dummyGuideInventorySection.setVisible(false);
        dummyGuideInventorySection.setManaged(false);
    }

    /**
     * With a selection, this fills the health badge, name, the XC-only provider fields, channel
     * and category counts, the user summary and timestamps, and sets the action buttons. With no
     * selection, everything is blanked and every action disabled.
     */
    private void updateComponents() {
        if (this.pmList.getSelectionModel().getSelectedItem() != null) {
            Source selectedSource = this.pmList.getSelectionModel().getSelectedItem();
            applyHealth(sourceHealthLabel, sourceHealthReason, SourceHealthPresentation.forSource(selectedSource));
            this.SourceName.setText(this.pmList.getSelectionModel().getSelectedItem().getName());
            // Selects the XC branch by the type string "xc", case-insensitively, and then casts,
            // so any source reporting that type must be an XCSource.
            if (this.pmList.getSelectionModel().getSelectedItem().getType().equalsIgnoreCase("xc")) {
                long expiry;
                try {
                    // A non-numeric expiry string is turned into -1 before it is passed to
                    // Utils.convertDate.
                    expiry = Long.parseLong(((XCSource) this.pmList.getSelectionModel().getSelectedItem()).getExpiry());
                } catch (NumberFormatException e) {
                    expiry = -1;
                }
                this.pExpiry.setText(Utils.convertDate(expiry));
                this.pMax.setText(((XCSource) this.pmList.getSelectionModel().getSelectedItem()).getMaxConnections());
                this.pTimezone.setText(((XCSource) this.pmList.getSelectionModel().getSelectedItem()).getTimezone());
                this.pExpiry.setVisible(true);
                this.pMax.setVisible(true);
                this.pTimezone.setVisible(true);
                this.pExpiryLabel.setVisible(true);
                this.pMaxLabel.setVisible(true);
                this.pTimezoneLabel.setVisible(true);
            } else {
                // For non-XC sources, hiding both the label and the value of each provider card
                // lets createMetricCard's listeners collapse those cards.
                this.pExpiry.setVisible(false);
                this.pMax.setVisible(false);
                this.pTimezone.setVisible(false);
                this.pExpiryLabel.setVisible(false);
                this.pMaxLabel.setVisible(false);
                this.pTimezoneLabel.setVisible(false);
            }
            Source source = this.pmList.getSelectionModel().getSelectedItem();
            updateChannelInventory(source);
            updateCategoryInventory(source);
            updateUserSummary(source);
            this.lastAttempt.setText(formatAttemptTimestamp(
                    this.pmList.getSelectionModel().getSelectedItem().getLastStartedAt(),
                    this.pmList.getSelectionModel().getSelectedItem().getLastStatus(),
                    this.pmList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            this.lastSync.setText(formatSuccessTimestamp(
                    this.pmList.getSelectionModel().getSelectedItem().getLastSuccessAt(),
                    this.pmList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            this.lastOutput.setText(formatMetadataTimestamp(this.pmList.getSelectionModel().getSelectedItem().getLastOutput()));
            if (this.pmList.getSelectionModel().getSelectedItems().size() > 1) {
                this.syncSource.setDisable(true);
                this.editSourceButton.setDisable(true);
                this.viewRemovedButton.setDisable(true);
                this.viewAddedButton.setDisable(true);
                this.addEpgButton.setDisable(true);
            } else {
                this.syncSource.setDisable(false);
                this.editSourceButton.setDisable(false);
                this.viewRemovedButton.setDisable(false);
                this.viewAddedButton.setDisable(false);
                // The add-EPG item is disabled when unlockAddEpg finds a custom EPG source that
                // already uses this source's EPG link.
                this.addEpgButton.setDisable(unlockAddEpg());
            }
        } else {
            applyHealth(sourceHealthLabel, sourceHealthReason, SourceHealthPresentation.forSource(null));
            this.SourceName.setText("");
            this.pExpiry.setText("");
            this.pMax.setText("");
            this.pExpiry.setVisible(false);
            this.pMax.setVisible(false);
            this.pTimezone.setVisible(false);
            this.pExpiryLabel.setVisible(false);
            this.pMaxLabel.setVisible(false);
            this.pTimezoneLabel.setVisible(false);
            clearChannelInventory();
            clearCategoryInventory();
            this.userSummaryEnabledCount.setText("");
            this.userSummaryExpiredCount.setText("");
            this.userSummaryExpiringSoonCount.setText("");
            this.userSummaryBox.setVisible(false);
            this.userSummaryBox.setManaged(false);
            this.lastAttempt.setText("");
            this.lastSync.setText("");
            this.lastOutput.setText("");
            this.syncSource.setDisable(true);
            this.editSourceButton.setDisable(true);
            this.viewRemovedButton.setDisable(true);
            this.viewAddedButton.setDisable(true);
            this.addEpgButton.setDisable(true);
        }
    }

    public ListView<Source> getSourcesList() {
        return this.pmList;
    }

    /**
     * Formats a stored timestamp string for display in the zone that MetadataTimeUtil resolves.
     */
    private String formatMetadataTimestamp(String value) {
        return MetadataTimeUtil.formatForDisplay(value, MetadataTimeUtil.resolveDisplayZone());
    }

    /**
     * Prefers the epoch-millisecond success time; when that is null, it falls back to formatting
     * the legacy string value.
     */
    private String formatSuccessTimestamp(Long epochMillis, String legacyValue) {
        if (epochMillis != null) {
            return MetadataTimeUtil.formatEpochMillisForDisplay(epochMillis, MetadataTimeUtil.resolveDisplayZone());
        }
        return formatMetadataTimestamp(legacyValue);
    }

    /**
     * Uses the start time when present, and otherwise the legacy success string. An empty or "N/A"
     * result gives "N/A" with no status. Otherwise the status is appended: a start time with
     * status "SYNC_FAILED" shows as "<time> (Sync Failed)", while a blank status adds nothing.
     */
    private String formatAttemptTimestamp(Long startedAt, String status, String legacySuccessValue) {
        String timestamp = startedAt != null
                ? MetadataTimeUtil.formatEpochMillisForDisplay(startedAt, MetadataTimeUtil.resolveDisplayZone())
                : formatMetadataTimestamp(legacySuccessValue);
        if (timestamp == null || timestamp.isBlank() || "N/A".equals(timestamp)) {
            return "N/A";
        }

        String normalizedStatus = prettifyStatus(status);
        return "-".equals(normalizedStatus) ? timestamp : timestamp + " (" + normalizedStatus + ")";
    }

    /**
     * Splits on underscores, drops blank parts, and capitalises each word. For example, "
     * partial__SUCCESS " becomes "Partial Success". Null, blank or all-underscore input returns
     * "-", which formatAttemptTimestamp reads as "no status".
     */
    private String prettifyStatus(String status) {
        if (status == null || status.isBlank()) {
            return "-";
        }
        ArrayList<String> words = new ArrayList<>();
        for (String part : status.trim().split("_")) {
            if (!part.isBlank()) {
                words.add(part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase());
            }
        }
        return words.isEmpty() ? "-" : String.join(" ", words);
    }

    /**
     * Does nothing when no source is selected; the flags preselect the expired or the
     * expiring-soon view in ManageUsers.
     */
    private void openManageUsersForSelectedSource(boolean expiredSelected, boolean expiringSoonSelected) {
        Source selected = this.pmList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            new ManageUsers(selected, expiredSelected, expiringSoonSelected);
        }
    }

    /**
     * Counts come from getSourceUsageStats and are shown as plain numbers, then the summary box is
     * made visible.
     */
    private void updateUserSummary(Source source) {
        SourceUsageStats stats = getSourceUsageStats(source);
        this.userSummaryEnabledCount.setText(String.valueOf(stats.enabledUsers));
        this.userSummaryExpiredCount.setText(String.valueOf(stats.expiredOrUnknownUsers));
        this.userSummaryExpiringSoonCount.setText(String.valueOf(stats.expiringSoonUsers));
        this.userSummaryBox.setVisible(true);
        this.userSummaryBox.setManaged(true);
    }

    /**
     * Asks the source once each for total, new and deleted channels, then counts those lists for
     * the total column and again for each type.
     */
    private void updateChannelInventory(Source source) {
        java.util.List<Channel> allChannels = source.getChannels(SelectionType.TOTAL, null, null);
        java.util.List<Channel> addedChannels = source.getChannels(SelectionType.NEW, null, null);
        java.util.List<Channel> removedChannels = source.getChannels(SelectionType.DELETED, null, null);
        updateChannelMetricValues(totalChannelMetrics, channelInventoryCounts(allChannels, addedChannels, removedChannels, null));
        for (Category.Type type : Category.Type.values()) {
            updateChannelMetricValues(channelMetricsByType.get(type), channelInventoryCounts(allChannels, addedChannels, removedChannels, type));
        }
    }

    private void clearChannelInventory() {
        clearChannelMetricValues(totalChannelMetrics);
        for (ChannelMetricValues values : channelMetricsByType.values()) {
            clearChannelMetricValues(values);
        }
    }

    /**
     * Enabled categories are collected with one query per type and joined, while all and stale
     * categories come from single calls; each list is then counted per column.
     */
    private void updateCategoryInventory(Source source) {
        java.util.List<Category> allCategories = source.getCategories();
        java.util.List<Category> enabledCategories = new ArrayList<>();
        for (Category.Type type : Category.Type.values()) {
            enabledCategories.addAll(source.getEnabledCategories(type));
        }
        java.util.List<Category> staleCategories = source.getOutOfDateCategories();
        updateCategoryMetricValues(totalCategoryMetrics, categoryInventoryCounts(allCategories, enabledCategories, staleCategories, null));
        for (Category.Type type : Category.Type.values()) {
            updateCategoryMetricValues(categoryMetricsByType.get(type), categoryInventoryCounts(allCategories, enabledCategories, staleCategories, type));
        }
    }

    private void clearCategoryInventory() {
        clearCategoryMetricValues(totalCategoryMetrics);
        for (CategoryMetricValues values : categoryMetricsByType.values()) {
            clearCategoryMetricValues(values);
        }
    }

    /**
     * Both the total and active fields receive the same count of all channels of the type; added
     * and removed are counted from their own lists.
     */
    static ChannelInventoryCounts channelInventoryCounts(Collection<Channel> allChannels, Collection<Channel> addedChannels, Collection<Channel> removedChannels, Category.Type type) {
        int total = countChannelsByType(allChannels, type);
        return new ChannelInventoryCounts(
                total,
                total,
                countChannelsByType(addedChannels, type),
                countChannelsByType(removedChannels, type)
        );
    }

    static CategoryInventoryCounts categoryInventoryCounts(Collection<Category> allCategories, Collection<Category> enabledCategories, Collection<Category> staleCategories, Category.Type type) {
        return new CategoryInventoryCounts(
                countCategoriesByType(allCategories, type),
                countCategoriesByType(enabledCategories, type),
                countCategoriesByType(staleCategories, type)
        );
    }

    /**
     * A null type counts every channel, while a null collection counts as zero.
     */
    private static int countChannelsByType(Collection<Channel> channels, Category.Type type) {
        if (channels == null) {
            return 0;
        }
        int count = 0;
        for (Channel channel : channels) {
            if (type == null || channel.getType() == type) {
                count++;
            }
        }
        return count;
    }

    private static int countCategoriesByType(Collection<Category> categories, Category.Type type) {
        if (categories == null) {
            return 0;
        }
        int count = 0;
        for (Category category : categories) {
            if (type == null || category.getType() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * The total stays uncoloured. Active, added and removed get positive, warning and danger
     * colours respectively, each only when its count is above zero.
     */
    private static void updateChannelMetricValues(ChannelMetricValues values, ChannelInventoryCounts counts) {
        setInventoryMetricValue(values.total, counts.total(), null, false);
        setInventoryMetricValue(values.active, counts.active(), "dashboard-metric-positive-value", counts.active() > 0);
        setInventoryMetricValue(values.added, counts.added(), "dashboard-metric-warning-value", counts.added() > 0);
        setInventoryMetricValue(values.removed, counts.removed(), "dashboard-metric-danger-value", counts.removed() > 0);
    }

    private static void clearChannelMetricValues(ChannelMetricValues values) {
        setInventoryMetricValue(values.total, "", null, false);
        setInventoryMetricValue(values.active, "", null, false);
        setInventoryMetricValue(values.added, "", null, false);
        setInventoryMetricValue(values.removed, "", null, false);
    }

    /**
     * Same colouring rule as the channel values: active above zero is positive, and stale above
     * zero is danger.
     */
    private static void updateCategoryMetricValues(CategoryMetricValues values, CategoryInventoryCounts counts) {
        setInventoryMetricValue(values.total, counts.total(), null, false);
        setInventoryMetricValue(values.active, counts.active(), "dashboard-metric-positive-value", counts.active() > 0);
        setInventoryMetricValue(values.stale, counts.stale(), "dashboard-metric-danger-value", counts.stale() > 0);
    }

    private static void clearCategoryMetricValues(CategoryMetricValues values) {
        setInventoryMetricValue(values.total, "", null, false);
        setInventoryMetricValue(values.active, "", null, false);
        setInventoryMetricValue(values.stale, "", null, false);
    }

    /**
     * Value labels for one channel column. The fields are final, so the label objects placed in
     * the scene are the ones that are later updated.
     */
    private static final class ChannelMetricValues {
        private final Label total = new Label();
        private final Label active = new Label();
        private final Label added = new Label();
        private final Label removed = new Label();
    }

    private static final class CategoryMetricValues {
        private final Label total = new Label();
        private final Label active = new Label();
        private final Label stale = new Label();
    }

    private static final class DummyGuideMetricValues {
        private final Label basicDummy = new Label();
        private final Label aeds = new Label();
        private final Label assignedAeds = new Label();
        private final Label unusedAeds = new Label();
        private final Label sportsAeds = new Label();
        private final Label eventsToday = new Label();
        private final Label customSportsGroups = new Label();
        private final Label customSportsChannels = new Label();
    }

    /**
     * Plain counts handed from channelInventoryCounts to updateChannelMetricValues;
     * package-visible, like the static count helpers.
     */
    record ChannelInventoryCounts(int total, int active, int added, int removed) {
    }

    record CategoryInventoryCounts(int total, int active, int stale) {
    }

    /**
     * Walks every user of the source manager, skips disabled users, and counts a user at most once
     * through the first enabled credential for this source. For example, with now = 1,000,000 and
     * an expiry of 1,500,000, the expiry lies before the bound of 3,592,000, so the user counts as
     * expiring soon.
     */
    private SourceUsageStats getSourceUsageStats(Source source) {
        if (source == null) {
            return new SourceUsageStats(0, 0, 0);
        }

        int enabledUsers = 0;
        int expiredOrUnknownUsers = 0;
        int expiringSoonUsers = 0;
        long nowSeconds = java.time.Instant.now().getEpochSecond();
        long expiringSoonThreshold = nowSeconds + EXPIRING_SOON_WINDOW_SECONDS;
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            if (!user.isEnabled()) {
                continue;
            }
            // Each user is counted once, by its first enabled credential for this source.
            for (User.Credential credential : user.getCredentials()) {
                if (credential.getSourceId() == source.getSourceId() && credential.getEnabled()) {
                    enabledUsers++;
                    long expiry = credential.getExpiry();
                    if (isExpiredOrUnknown(expiry, nowSeconds)) {
                        expiredOrUnknownUsers++;
                    } else if (isExpiringSoon(expiry, nowSeconds, expiringSoonThreshold)) {
                        expiringSoonUsers++;
                    }
                    break;
                }
            }
        }
        return new SourceUsageStats(enabledUsers, expiredOrUnknownUsers, expiringSoonUsers);
    }

    /**
     * An expiry of 0 counts as unknown, and a positive expiry before now counts as expired. A
     * negative expiry is neither here nor in isExpiringSoon, so it is counted only as enabled.
     */
    private boolean isExpiredOrUnknown(long expiry, long nowSeconds) {
        return expiry == 0L || (expiry > 0L && expiry < nowSeconds);
    }

    /**
     * True only when the expiry is after now and at most now plus the 30-day window; an expiry
     * exactly equal to now fails both this test and the expired test.
     */
    private boolean isExpiringSoon(long expiry, long nowSeconds, long expiringSoonThreshold) {
        return expiry > nowSeconds && expiry <= expiringSoonThreshold;
    }

    /**
     * Immutable result of getSourceUsageStats; a null source yields all zeros.
     */
    private static final class SourceUsageStats {
        private final int enabledUsers;
        private final int expiredOrUnknownUsers;
        private final int expiringSoonUsers;

        private SourceUsageStats(int enabledUsers, int expiredOrUnknownUsers, int expiringSoonUsers) {
            this.enabledUsers = enabledUsers;
            this.expiredOrUnknownUsers = expiredOrUnknownUsers;
            this.expiringSoonUsers = expiringSoonUsers;
        }
    }

    /**
     * Returns true, which disables the add-EPG item, when any custom EPG source's URL matches the
     * selected source's EPG link, ignoring case; sources with a null URL are skipped.
     */
    private boolean unlockAddEpg() {
        Source selectedSource = this.pmList.getSelectionModel().getSelectedItem();
        String epgLink = IPTVBoss.getEpgManger().getEpgLinkFromSource(selectedSource);
        for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
            if (source instanceof EpgSourceCustom && source.getUrl() != null && source.getUrl().equalsIgnoreCase(epgLink)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the selection first, so the loop does not iterate a live selection list that may
     * change as sources are removed. The list reload is queued on the FX thread.
     */
    private void removeSource() {
        ArrayList<Source> selectedSources = new ArrayList<>(pmList.getSelectionModel().getSelectedItems());
        for (Source listName : selectedSources) {
            pm.removeSource(listName);
        }
        Platform.runLater(() -> updateSourceListView(null));
    }

    /**
     * The dummy source, found by display name, is never removed even when it is selected. After
     * removal, both the EPG list and the source detail pane are refreshed on the FX thread.
     */
    private void removeEpgSource() {
        ArrayList<EpgSource> selectedEpgs = new ArrayList<>(epgList.getSelectionModel().getSelectedItems());
        for (EpgSource listName : selectedEpgs) {
            if (!listName.getDisplayName().equalsIgnoreCase("dummy")) {
                epgm.removeEpgSource(listName);
            }
        }
        Platform.runLater(() -> {
            updateEpgListView(null);
            this.updateComponents();
        });
    }

    /**
     * Reapplies the pro or non-pro state every time the pane is fetched, so a change in membership
     * shows up the next time the screen is shown.
     */
    public StackPane getStackPane() {
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return this.settingsPane;
    }

    /**
     * Calls from other threads are re-posted to the FX thread. Otherwise this clears the
     * selection, rewraps the manager's current list, reselects the given source if there is one,
     * and refreshes the detail pane; passing null leaves nothing selected.
     */
    public void updateSourceListView(Source list) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateSourceListView(list));
            return;
        }
        this.pmList.getSelectionModel().clearSelection();
        this.pmList.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        if (list != null) {
            this.pmList.getSelectionModel().select(list);
        }
        this.pmList.refresh();
        updateComponents();
    }

    /**
     * Like updateSourceListView, but it also re-sorts the manager's EPG sources before rewrapping
     * them, so the view follows the manager's order.
     */
    public void updateEpgListView(EpgSource source) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateEpgListView(source));
            return;
        }
        this.epgList.getSelectionModel().clearSelection();
        IPTVBoss.getEpgManger().sort();
        this.epgList.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
        if (source != null) {
            this.epgList.getSelectionModel().select(source);
        }
        this.epgList.refresh();
        updateEpgComponents();
    }

    private static Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Keeps the current selection, unlike the two list-view updates. The detail refresh is queued
     * behind the current event, so it runs after the list has taken its new items.
     */
    public void update() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::update);
            return;
        }

        this.pmList.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        this.pmList.refresh();
        this.epgList.refresh();
        Runnable run = () -> {
            this.updateComponents();
            this.updateEpgComponents();
        };
        Platform.runLater(run);
    }

    /**
     * Removes the lock prefix from both logo items, enables the all-logos item, and hides the
     * donate image, whose managed binding also frees its space.
     */
    public void unlockPro() {
        this.outputLogoTemplate.setText(new TextFormatter().format("sources.outputLogo"));
        this.outputLogoTemplates.setText(new TextFormatter().format("sources.outputAllLogos"));
        this.outputLogoTemplates.setDisable(false);
        this.donateBox.setDisable(true);
        this.donateBox.setVisible(false);
    }

    /**
     * Prefixes both logo items with a lock glyph and disables the all-logos item; the
     * single-template item is only relabelled. The donate image is shown.
     */
    public void lockPro() {
        this.outputLogoTemplate.setText("🔒 " + new TextFormatter().format("sources.outputLogo"));
        this.outputLogoTemplates.setText("🔒 " + new TextFormatter().format("sources.outputAllLogos"));
        this.outputLogoTemplates.setDisable(true);

        this.donateBox.setDisable(false);
        this.donateBox.setVisible(true);
    }

    /**
     * Re-reads every translated string, rebuilding the icon buttons so their tooltips change
     * language. The logo items receive plain text here, which is why the pro or non-pro state is
     * reapplied at the end to restore the lock prefix for non-pro users.
     */
    public void updateStrings() {
        this.SourceLabel.setText(new TextFormatter().format("sources.iptvSources"));
        this.epgSourceLabel.setText(new TextFormatter().format("sources.epgSources"));
        this.pMaxLabel.setText(new TextFormatter().format("sources.maxConnections"));
        this.pExpiryLabel.setText(new TextFormatter().format("sources.expiry"));

        this.channels.setText(new TextFormatter().format("sources.channels").toUpperCase());
        this.tChannels.setText(formatMetricLabel("sources.total"));
        this.aChannels.setText(formatMetricLabel("sources.active"));
        this.dChannels.setText(formatMetricLabel("sources.removed"));
        this.adChannels.setText(formatMetricLabel("sources.added"));
        this.userSummary.setText(new TextFormatter().format("sources.sourceUsers").toUpperCase());
        this.userSummaryEnabled.setText(new TextFormatter().format("sources.sourceUsersEnabled"));
        this.userSummaryExpired.setText(new TextFormatter().format("sources.sourceUsersExpiredOrUnknown"));
        this.userSummaryExpiringSoon.setText(new TextFormatter().format("sources.sourceUsersExpiringSoon"));

        this.lastAttemptLabel.setText(new TextFormatter().format("sources.lastAttempt"));
        this.lastSyncLabel.setText(new TextFormatter().format("sources.lastSuccess"));
        this.lastOutputLabel.setText(new TextFormatter().format("sources.lastOutput"));
        configureIconButton(syncSource, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editSourceButton, "settings.png", new TextFormatter().format("sources.sourceSettings"));
        this.viewAddedButton.setText(new TextFormatter().format("sources.viewAdded"));
        this.viewRemovedButton.setText(new TextFormatter().format("sources.viewRemoved"));
        this.addEpgButton.setText(new TextFormatter().format("sources.addEpg"));

        this.epgChannelsTotal.setText(new TextFormatter().format("sources.total"));
        this.lastAttemptEpgLabel.setText(new TextFormatter().format("sources.lastAttempt"));
        this.lastSyncEpgLabel.setText(new TextFormatter().format("sources.lastSuccess"));
        this.lastOutputEpgLabel.setText(new TextFormatter().format("sources.lastOutput"));

        this.includeInSearch.setText(new TextFormatter().format("sources.includedEpg"));
        this.sortByEpgId.setText(new TextFormatter().format("sources.sortByEpgid"));
        configureIconButton(syncEpg, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editEpgButton, "settings.png", new TextFormatter().format("sources.epgSettings"));
        configureIconButton(mapEpgButton, "linked.png", new TextFormatter().format("sources.mapEpg"));
        this.langLabel.setText(new TextFormatter().format("sources.preferredLanguage"));
        this.outputLogoTemplate.setText(new TextFormatter().format("sources.outputLogo"));
        this.outputLogoTemplates.setText(new TextFormatter().format("sources.outputAllLogos"));
        this.sourceWontOutput.setText(new TextFormatter().format("sources.outputWarning"));

        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

}
