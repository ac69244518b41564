/*
 * Builds the application's main menu bar and routes every menu action to a pane, a dialog or a
 * background job. The constructor creates the Layout, Sources, Settings, Output and Preferences
 * menus, the Server and Logs menus, the undo and redo buttons and a NoGUI status menu, wires each
 * item to a handler, and finally applies the pro lock state. A group of on*Panel flags records
 * which pane fills the main layout. Each get*Pane method clears the other flags, sets its own and
 * swaps the layout's children, and handlers and updateTheme read these flags to decide what to
 * refresh. Long work such as syncs, M3U and EPG writes and AED refreshes runs inside ProgressWait
 * runnables, and UI updates from that work go back through Platform.runLater. The public methods
 * updateBossMenu, updateStrings, updateSettings, lockPro and unlockPro re-enable menus once the
 * database is loaded, reload texts, resync checkboxes with the config and toggle the pro-only
 * items.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.EditPrefixes;
import io.github.mivivia.iptvboss.panels.dialogs.ImportDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ManageNewTags;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.UniversalEpgDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ViewLinksDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ViewXCLoginsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditAdvancedDummyEpg;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditDummyEpgSource;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpg;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EpgSettings;
import io.github.mivivia.iptvboss.panels.dialogs.restore.RestoreBackup;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AEDSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AISettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AedBulkUpdateDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AedJsonImportExportDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.ColorSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.EmailSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.IPTVBossProDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.LinuxScheduleSettings;
import io.github.mivivia.iptvboss.panels.dialogs.settings.SettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.WindowsScheduleSettings;
import io.github.mivivia.iptvboss.panels.dialogs.settings.XCSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditM3USource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditXCSource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageUsers;
import io.github.mivivia.iptvboss.panels.dialogs.sources.NewCategoryManager;
import io.github.mivivia.iptvboss.panels.dialogs.sources.NewChannelManager;
import io.github.mivivia.iptvboss.panels.dialogs.sources.UserActivityDialog;
import io.github.mivivia.iptvboss.services.AedLookupNameRefreshService;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.services.NoGuiAedRefreshService;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.scheduling.WindowsSchedulerUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Behaviour:
 * - The class constructs the main MenuBar and all submenus (Layout, Sources, Settings...)
 * - It adds Undo/Redo buttons, status label and handles updating UI fields when user enters/leaves pro mode
 * <p>
 * Inputs:
 * - Various controller objects: IPTVBoss.getLayoutsEditorPane(), IPTVBoss.getSourceGUIPane(), etc
 * - UI state flags like onLayoutEditorPanel to know which panel is active
 * <p>
 * Outputs:
 * - Menu items trigger actions like writing M3U/EPG files, opening dialogs or panes.
 * - It updates visible controls (views) and persists some preferences into IPTVBoss.getConfig()
 */
public class BossMenuBar {
    /**
     * The single JavaFX MenuBar this class owns. Menus are appended in a fixed order: Layout,
     * Sources, Settings, Output, Preferences, Server, Logs, then undo, redo and the NoGUI status
     * menu. getMenuBar hands it out, and disable and enable switch the whole bar at once.
     */
    private final MenuBar menuBar;
    /**
     * Menu whose graphic is the undo button. setupButtons replaces it each time it runs, so a
     * caller must not hold on to an old instance. setUndo toggles its disabled state.
     */
    private Menu undo;
    private Menu redo;
    /**
     * Panel flags. Every get*Pane method sets its own flag true and all the others false, so at
     * most one is true at a time; all start false before any pane is chosen. The menu handlers use
     * them to skip reopening the active pane, getSelectedLayout uses onLayoutManagerPanel, and
     * updateTheme refreshes only the active pane.
     */
    private boolean onLayoutManagerPanel = false;
    private boolean onSourceManagerPanel = false;
    private boolean onLayoutEditorPanel = false;
    private boolean onEpgViewerPanel = false;
    private boolean onLogViewerPanel = false;
    private boolean onXcServerPanel = false;
    /**
     * View state of the layout editor, captured by confirmLayoutEditorLeave when the user leaves
     * the editor. getLayoutEditorPane restores it when the editor is reopened without a target
     * channel. It is null until the editor has been left once.
     */
    private LayoutEditorGUI.ViewState lastLayoutEditorViewState;
    /**
     * Created the first time getXcServerDashboardPane runs and reused after that, so the dashboard
     * keeps its instance across pane switches.
     */
    private XCServerDashboard xcServerDashboard;

    /**
     * Starts disabled in the constructor and is enabled by updateBossMenu, so the source manager
     * can't be opened before that call.
     */
    private final MenuItem SourceManagerItem;
    /**
     * Each preference checkbox mirrors one boolean in IPTVBoss.getConfig(). The constructor reads
     * the stored value into the checkbox, the action handler writes it back, updateSettings
     * resyncs the checkboxes from the config, and updateStrings reloads their labels.
     */
    private final CheckBox highlightNoSource;
    private final CheckBox highlightNoLogo;
    private final CheckBox autoLoadLogo;
    private final CheckBox autoUseEpgLogos;
    private final CheckBox use24HourTime;
    private final CheckBox showLayoutEditorEpgProgrammeCards;
    private final CheckBox ignorePrefixes;
    private final CheckBox numbersFirst;
    private final CheckBox saveSizeOnExit;
    private final CheckBox openEditorAuto;
    private final CheckBox embySupport;
    private final CheckBox outputOriginalNames;
    private final CheckBox useCuid;
    private final CheckBox liveSportsView;
    private final CheckBox usePortraitLogos;
    private final CheckBox usePortraitIcons;
    private final MenuItem newChannelMenuItem;
    private final MenuItem newCategoryMenuItem;
    /**
     * Initialised at its declaration, unlike the other items. lockPro and unlockPro change its
     * text and disabled state, so the EPG browser entry is usable only for pro members.
     */
    private final MenuItem epgViewer = new MenuItem(new TextFormatter().format("menus.epgBroswer"));
    /**
     * Import dialog that openImportDialogWindow creates lazily and then reuses.
     * clearImportChannelDialog drops it again, and getDialogOwner prefers its window while it is
     * showing.
     */
    private ImportDialog importChannelDialog;

    /**
     * Kept as fields so updateStrings can relabel them, and so lockPro, unlockPro and
     * updateBossMenu can disable, enable or hide them after the constructor ends.
     */
    private final Menu layoutMenu;
    private final MenuItem addM3U;
    private final MenuItem addXC;
    private final MenuItem syncAll;
    private final MenuItem prefixRemovals;

    private final MenuItem addEpg;
    private final MenuItem syncAllEpg;
    private final MenuItem includedEpgs;
    private final MenuItem universalEpg;
    private final MenuItem newTags;
    private final MenuItem managerUsers;
    private final MenuItem userActivity;
    /**
     * Separator above the dummy guide and AED items. updateDummyAedMenuVisibility hides it
     * together with those items when the dummy EPG is disabled.
     */
    private final SeparatorMenuItem dummyAedMenuSeparator;
    private final MenuItem openDummyGuideInventory;
    private final MenuItem openAedEditor;
    private final MenuItem openAedBulkUpdater;
    private final MenuItem openAedBulkImporter;
    private final MenuItem openAedBulkExporter;
    private final MenuItem reloadSportsData;
    private final MenuItem reloadTxtChannelNames;
    private final MenuItem aedRefresh;
    private final Menu sourcesMenu;

    private final MenuItem outputSource;
    private final MenuItem outputEpg;
    private final MenuItem outputBoth;
    private final MenuItem outputAllM3u;
    private final MenuItem outputAll;
    private final MenuItem viewLinks;
    private final MenuItem viewXCLogins;
    private final Menu output;

    private final Menu view;
    /**
     * Starts disabled in the constructor. updateBossMenu enables it and loads its selected state
     * from the config, because the constructor never calls setSelected on it.
     */
    private final CheckBox disableDummyEPG;
    private final CheckBox useChannelNumbers;

    private final MenuItem settingsItem;
    private final MenuItem aiSettingsItem;
    private final MenuItem emailNotificaitonSettings;
    private final MenuItem iptvbossproItem;
    private final MenuItem scheduleItem;
    private final MenuItem themeSettings;
    private final MenuItem xcSettings;
    private final Menu xcServerMenu;
    private final MenuItem xcServerDashboardItem;
    private final MenuItem xcServerSettingsItem;
    private final MenuItem aedOptionsSettings;
    private final MenuItem forceDatabaseSync;
    private final Menu settings;

    /**
     * Builds every menu and wires every handler. It reads IPTVBoss.getConfig(),
     * getBossAuthorization(), getStyleSheet() and the NoGUI status and running properties right
     * away, so these must be available before the menu bar is constructed. Several menus and items
     * start disabled until updateBossMenu runs.
     */
    public BossMenuBar() {
        menuBar = new MenuBar();

        // --- Layouts menu ---
        Menu layoutMenu = new Menu(new TextFormatter().format("menus.layout"));
        // The Layout menu holds the layout manager, layout editor, EPG browser and the new channel
        // and new category managers.
        MenuItem layoutManagerItem = new MenuItem(new TextFormatter().format("menus.layoutManager"));
        MenuItem layoutEditorItem = new MenuItem(new TextFormatter().format("menus.layoutEditor"));
        // The guard skips rebuilding the pane when the layout manager is already the active pane.
        layoutManagerItem.setOnAction(actionEvent -> {
            if (!onLayoutManagerPanel) {
                getLayoutManagerPane();
            }
        });
        // The editor opens only if at least one layout exists. With an empty layout list an
        // information alert explains that there is no layout, and the current pane is left
        // unchanged.
        layoutEditorItem.setOnAction(actionEvent -> {
            if (!onLayoutEditorPanel) {
                if (!IPTVBoss.getLayoutManager().getLayouts().isEmpty()) {
                    getLayoutEditorPane(null);
                } else {
                    // The alert is queued with Platform.runLater, so it is built and shown after
                    // this action handler has returned.
                    Platform.runLater(() -> {
                        Alert alert = new Alert(AlertType.INFORMATION);
                        IPTVBoss.initDialogOwner(alert);
                        alert.setTitle(new TextFormatter().format("menus.noLayout"));
                        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                        alert.setHeaderText(null);
                        alert.setContentText(new TextFormatter().format("menus.noLayoutMessage"));
                        alert.showAndWait();
                    });
                }
            }
        });
        epgViewer.setOnAction(actionEvent -> {
            if (!onEpgViewerPanel) {
                getEpgViewerPane(null);
            }
        });
        // Both managers are built with the layout returned by getSelectedLayout. That layout comes
        // from the layout manager pane when it is active and from the editor's layout selection
        // otherwise, so it may be null when nothing is selected.
        newChannelMenuItem = new MenuItem(new TextFormatter().format("menus.newChannelManager"));
        newChannelMenuItem.setOnAction(actionEvent -> new NewChannelManager(getSelectedLayout()));
        newCategoryMenuItem = new MenuItem(new TextFormatter().format("menus.newCategoryManager"));
        newCategoryMenuItem.setOnAction(actionEvent -> new NewCategoryManager(getSelectedLayout()));
        layoutMenu.getItems().add(layoutManagerItem);
        layoutMenu.getItems().add(layoutEditorItem);
        layoutMenu.getItems().add(epgViewer);
        layoutMenu.getItems().add(newChannelMenuItem);
        layoutMenu.getItems().add(newCategoryMenuItem);
        this.layoutMenu = layoutMenu;
        menuBar.getMenus().add(layoutMenu);

        // The Server menu is created here but added to the bar only after the Preferences menu.
        // Its dashboard item swaps in the dashboard pane, and its settings item opens the same XC
        // settings dialog as the entry in the Settings menu.
        xcServerMenu = new Menu("Server");
        xcServerDashboardItem = new MenuItem("Dashboard");
        xcServerDashboardItem.setOnAction(event -> getXcServerDashboardPane());
        xcServerSettingsItem = new MenuItem("Settings");
        xcServerSettingsItem.setOnAction(event -> new XCSettingsDialog());
        xcServerMenu.getItems().addAll(xcServerDashboardItem, xcServerSettingsItem);

        // --- Sources menu ---
        Menu sourcesMenu = new Menu(new TextFormatter().format("menus.sources"));
        MenuItem m3uSourceMenuItem = new MenuItem(new TextFormatter().format("menus.addM3u"));
        MenuItem xcSourceMenuItem = new MenuItem(new TextFormatter().format("menus.addApi"));

        SourceManagerItem = new MenuItem(new TextFormatter().format("menus.sourcesManager"));
        // The guard skips rebuilding the source manager when it is already the active pane. The
        // item itself stays disabled until updateBossMenu runs.
        SourceManagerItem.setOnAction(actionEvent -> {
            if (!onSourceManagerPanel) {
                getSourceManagerPane();
            }
        });
        SourceManagerItem.setDisable(true);

        // The authorization object is fetched once. Each handler calls isProMember and the limit
        // getters at click time, so a change in membership is seen without rebuilding the menu.
        BossAuthorization bossAuthorization = IPTVBoss.getBossAuthorization();

        MenuItem syncSourcesMenuItem = new MenuItem(new TextFormatter().format("menus.syncAllSources"));
        syncSourcesMenuItem.setGraphic(Utils.getSvgGraphic("svg_icons/refresh.svg", "refresh.png", 16));
        m3uSourceMenuItem.setOnAction(e -> {
            // A non-pro user is blocked once the source count reaches the limit this check reads.
            // For example, with a limit of 3, three existing sources show the error and two open
            // the new M3U source dialog. Pro members skip the check.
            if (!bossAuthorization.isProMember() && IPTVBoss.getSourceManager().getSources().size() >= bossAuthorization.getMaxUsers()) {
                Alert error = new Alert(AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", "" + bossAuthorization.getMaxSources()).format("menus.reachedMax"));
                error.show();
            } else {
                new EditM3USource(null, false);
            }
        });
        // Same limit rule as the M3U item, applied before the dialog for an API source opens.
        xcSourceMenuItem.setOnAction(e -> {
            if (!bossAuthorization.isProMember() && IPTVBoss.getSourceManager().getSources().size() >= bossAuthorization.getMaxUsers()) {
                Alert error = new Alert(AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", "" + bossAuthorization.getMaxSources()).format("menus.reachedMax"));
                error.show();
            } else {
                new EditXCSource(null, false, null, null, null, null, null);
            }
        });
        // Builds one GuiSourceSyncRunner request per configured source, with both flags false, and
        // hands the whole batch to runBatch. The batch carries the progress title, the error
        // title, the run name "Manual Sources Sync", the run source tag "manual-gui" and a
        // description.
        syncSourcesMenuItem.setOnAction(e -> {
            List<GuiSourceSyncRunner.Request> requests = IPTVBoss.getSourceManager().getSources().stream()
                    .map(source -> new GuiSourceSyncRunner.Request(source, false, false))
                    .toList();
            GuiSourceSyncRunner.runBatch(requests,
                    new TextFormatter().format("menus.syncingSources"),
                    new TextFormatter().format("errors.syncingSourceError"),
                    "Manual Sources Sync",
                    "manual-gui",
                    "Manual GUI source synchronization");
        });
        addM3U = m3uSourceMenuItem;
        addXC = xcSourceMenuItem;
        syncAll = syncSourcesMenuItem;

        MenuItem searchAndReplaceMenuItem = new MenuItem(new TextFormatter().format("menus.prefixAuto"));
        searchAndReplaceMenuItem.setOnAction(e -> new EditPrefixes());
        prefixRemovals = searchAndReplaceMenuItem;

        MenuItem newEPGSource = new MenuItem(new TextFormatter().format("menus.addEpg"));
        newEPGSource.setOnAction(e -> {
            // Unlike the source items this check uses a strict greater-than, so with an EPG limit
            // of 3, three existing EPG sources still open the dialog and only a fourth one
            // triggers the error.
            if (!bossAuthorization.isProMember() && IPTVBoss.getEpgManger().getEpgSources().size() > bossAuthorization.getMaxEpgSources()) {
                Alert error = new Alert(AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", "" + bossAuthorization.getMaxEpgSources()).format("menus.reachedMaxEpg"));
                error.show();
            } else {
                new EditEpg(null, false);
            }
        });
        addEpg = newEPGSource;
        MenuItem syncAllEpgMenuItem = new MenuItem(new TextFormatter().format("menus.syncAllEpgs"));
        // Syncs every EPG source inside a ProgressWait and records one sync history row for the
        // run.
        syncAllEpgMenuItem.setOnAction(e -> {
            Runnable runnable = () -> {
                SyncRunHistoryRepository historyRepository = new SyncRunHistoryRepository(IPTVBoss.getDatabase());
                // beginSyncRunContext returns the run id that ties the history row to this run.
                // The finally block clears the context whether the loop finishes or throws.
                String runId = IPTVBoss.beginSyncRunContext("manual-gui", false, null, "Manual EPG Sync");
                Long startedAt = IPTVBoss.getCurrentSyncRunStartedAtMillis();
                // The source counters stay at zero because this run syncs only EPGs. They are
                // still passed on so the history row has every count filled in.
                int sourceSuccessCount = 0;
                int sourceFailedCount = 0;
                int sourceSkippedCount = 0;
                int epgSuccessCount = 0;
                int epgFailedCount = 0;
                int epgSkippedCount = 0;
                boolean hadSuccessfulStep = false;
                boolean hadFailedStep = false;
                // Takes a snapshot of the viewer flag before syncing. If the EPG browser is open,
                // its EPG databases are closed first with a blocking call, and the cache is turned
                // back on only if the browser was open before the sync and is still open after it.
                boolean viewerWasOpen = onEpgViewerPanel;
                try {
                    if (viewerWasOpen) {
                        IPTVBoss.closeViewerEpgDatabasesBlocking();
                    }
                    for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                        // The source with id -300, and any source whose display name is "NO EPG"
                        // or "dummy" in any letter case, is counted as skipped and is never
                        // synced.
                        if (source.getSourceid() == -300 ||
                                source.getDisplayName().equalsIgnoreCase("NO EPG") ||
                                source.getDisplayName().equalsIgnoreCase("dummy")) {
                            epgSkippedCount++;
                            continue;
                        }
                        // After sync() the outcome is read from getLastStatus. "success" counts as
                        // a success, "failed" or "aborted" counts as a failure, and any other
                        // status is counted in neither. For example, statuses success, failed and
                        // an unknown one give counts of 1 and 1 and mark both kinds of step.
                        source.sync();
                        if ("success".equalsIgnoreCase(source.getLastStatus())) {
                            hadSuccessfulStep = true;
                            epgSuccessCount++;
                        } else if ("failed".equalsIgnoreCase(source.getLastStatus())
                                || "aborted".equalsIgnoreCase(source.getLastStatus())) {
                            hadFailedStep = true;
                            epgFailedCount++;
                        }
                    }
                    // Both conditions must hold: the browser was open before the sync and is still
                    // the active pane now. If the user left the browser during the sync, the cache
                    // stays off.
                    if (viewerWasOpen && onEpgViewerPanel) {
                        IPTVBoss.enableViewerEpgDatabaseCache();
                    }
                    IPTVBoss.getSourceGUIPane().update();
                } finally {
                    // Because this runs in finally, a history row is written even when a sync
                    // throws, carrying the counts reached up to that point. recordSyncRunHistory
                    // catches its own runtime errors, so it can't replace the exception that
                    // triggered the finally block.
                    recordSyncRunHistory(historyRepository,
                            runId,
                            startedAt,
                            "Manual EPG Sync",
                            "manual-gui",
                            false,
                            true,
                            false,
                            false,
                            sourceSuccessCount,
                            sourceFailedCount,
                            sourceSkippedCount,
                            epgSuccessCount,
                            epgFailedCount,
                            epgSkippedCount,
                            hadSuccessfulStep,
                            hadFailedStep,
                            null);
                    IPTVBoss.clearSyncRunContext();
                }
            };
            // The runnable runs under a progress dialog that shows the syncing title, with the EPG
            // parser error text as its error title.
            new ProgressWait(null, runnable, new TextFormatter().format("menus.syncingEpgs"), new TextFormatter().format("errors.epgParserError"));
        });
        this.syncAllEpg = syncAllEpgMenuItem;
        MenuItem epgSearch = new MenuItem(new TextFormatter().format("menus.epgSearch"));
        epgSearch.setOnAction(e -> new EpgSettings());
        includedEpgs = epgSearch;
        MenuItem universalEPGMenuItem = new MenuItem(new TextFormatter().format("menus.universal"));
        universalEPGMenuItem.setOnAction(e -> new UniversalEpgDialog());
        universalEpg = universalEPGMenuItem;
        // The new EPG, sync all EPGs and EPG search items start disabled, and updateBossMenu
        // enables them. The universal EPG item is not disabled here; its state comes from lockPro
        // and unlockPro instead.
        newEPGSource.setDisable(true);
        syncAllEpgMenuItem.setDisable(true);
        epgSearch.setDisable(true);
        MenuItem newTagsMenuItem = new MenuItem(new TextFormatter().format("menus.newTags"));
        newTagsMenuItem.setOnAction(e -> new ManageNewTags());
        newTags = newTagsMenuItem;
        MenuItem managerUsersMenuItem = new MenuItem(new TextFormatter().format("menus.managerUsers"));
        managerUsersMenuItem.setOnAction(event -> new ManageUsers());
        this.managerUsers = managerUsersMenuItem;
        MenuItem userActivityMenuItem = new MenuItem(new TextFormatter().format("menus.userActivity"));
        userActivityMenuItem.setOnAction(event -> new UserActivityDialog());
        this.userActivity = userActivityMenuItem;
        dummyAedMenuSeparator = new SeparatorMenuItem();
        MenuItem openDummyGuideInventoryMenuItem = new MenuItem(new TextFormatter().format("menus.dummyGuideInventory"));
        // Opens the dummy guide inventory only when a source named DUMMY exists. Otherwise
        // findDummySourceOrAlert has already shown an error and nothing more happens.
        openDummyGuideInventoryMenuItem.setOnAction(event -> {
            EpgSource dummySource = findDummySourceOrAlert("Dummy Guide inventory");
            if (dummySource != null) {
                new EditDummyEpgSource(dummySource);
            }
        });
        openDummyGuideInventory = openDummyGuideInventoryMenuItem;
        MenuItem openAedEditorMenuItem = new MenuItem("AED Editor");
        openAedEditorMenuItem.setOnAction(event -> {
            EpgSource dummySource = findDummySourceOrAlert("AED editor");
            if (dummySource == null) {
                return;
            }
            // With no AED channels the editor opens with a null channel. Otherwise it opens on the
            // first channel in the list, and the fourth argument changes from false to true.
            List<EpgAdvancedDummyChannel> aedChannels = IPTVBoss.getEpgManger().getAdvancedDummyChannels();
            if (aedChannels.isEmpty()) {
                new EditAdvancedDummyEpg().editDummyEpg(dummySource, null, null, false, false, null, null, null);
            } else {
                new EditAdvancedDummyEpg().editDummyEpg(dummySource, aedChannels.getFirst(), null, true, false, null, null, null);
            }
        });
        openAedEditor = openAedEditorMenuItem;
        MenuItem openAedBulkUpdaterMenuItem = new MenuItem("AED Bulk Updater");
        openAedBulkUpdaterMenuItem.setOnAction(event -> new AedBulkUpdateDialog());
        openAedBulkUpdater = openAedBulkUpdaterMenuItem;
        MenuItem importAedsMenuItem = new MenuItem("Import AED(s)");
        importAedsMenuItem.setOnAction(event -> AedJsonImportExportDialog.importBulkAeds(IPTVBoss.getStage()));
        openAedBulkImporter = importAedsMenuItem;
        MenuItem exportAedsMenuItem = new MenuItem("Export AED(s)");
        exportAedsMenuItem.setOnAction(event -> AedJsonImportExportDialog.exportBulkAeds(IPTVBoss.getStage()));
        openAedBulkExporter = exportAedsMenuItem;
        MenuItem reloadSportsMenuItem = new MenuItem("Reload Sports Data");
        // Starts the sports data reload, then disables the item for 60 seconds. A PauseTransition
        // re-enables it on the FX thread when the time is up, so repeated clicks within that
        // window are not possible.
        reloadSportsMenuItem.setOnAction(event -> {
            IPTVBoss.getEpgManger().loadBossSportsData(true);
            reloadSportsMenuItem.setDisable(true);
            PauseTransition pause = new PauseTransition(Duration.seconds(60));
            pause.setOnFinished(finishedEvent -> reloadSportsMenuItem.setDisable(false));
            pause.play();
        });
        reloadSportsData = reloadSportsMenuItem;
        MenuItem reloadTxtChannelNamesMenuItem = new MenuItem(new TextFormatter().format("menus.reloadTxtChannelNames"));
        reloadTxtChannelNamesMenuItem.setOnAction(event -> {
            // The item is disabled before the work starts so that a second click can't queue
            // another run. The finally block re-enables it through Platform.runLater, even when a
            // step throws.
            reloadTxtChannelNamesMenuItem.setDisable(true);
            Runnable runnable = () -> {
                try {
                    // The steps run in order: the custom sports TXT caches are refreshed first,
                    // then assigned channels whose lookup names changed are refreshed, and then
                    // AED assignments are retried under the label "Custom sports TXT refresh".
                    NoGuiAedRefreshService.refreshAllCustomSportsTxtCaches();
                    AedLookupNameRefreshService.refreshChangedAssignedChannels();
                    IPTVBoss.retryAedAssignmentsAfterSourceSync("Custom sports TXT refresh");
                } finally {
                    Platform.runLater(() -> reloadTxtChannelNamesMenuItem.setDisable(false));
                }
            };
            new ProgressWait(null,
                    runnable,
                    new TextFormatter().format("menus.reloadingTxtChannelNames"),
                    new TextFormatter().format("errors.reloadingTxtChannelNames"));
        });
        reloadTxtChannelNames = reloadTxtChannelNamesMenuItem;
        // The label ends in a Unicode ellipsis because the item opens a choice dialog rather than
        // acting at once.
        MenuItem aedRefreshMenuItem = new MenuItem("AED Refresh\u2026");
        aedRefreshMenuItem.setOnAction(event -> showAedRefreshChoice());
        aedRefresh = aedRefreshMenuItem;
        // Item order in the Sources menu: source manager; adding and syncing M3U and API sources
        // and prefixes; EPG items; users; then the dummy and AED group that
        // updateDummyAedMenuVisibility shows or hides as one block.
        sourcesMenu.getItems().add(SourceManagerItem);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(m3uSourceMenuItem);
        sourcesMenu.getItems().add(xcSourceMenuItem);
        sourcesMenu.getItems().add(syncSourcesMenuItem);
        sourcesMenu.getItems().add(searchAndReplaceMenuItem);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(newEPGSource);
        sourcesMenu.getItems().add(syncAllEpgMenuItem);
        sourcesMenu.getItems().add(universalEPGMenuItem);
        sourcesMenu.getItems().add(epgSearch);
        sourcesMenu.getItems().add(newTagsMenuItem);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(managerUsersMenuItem);
        sourcesMenu.getItems().add(userActivityMenuItem);
        sourcesMenu.getItems().add(dummyAedMenuSeparator);
        sourcesMenu.getItems().add(openDummyGuideInventoryMenuItem);
        sourcesMenu.getItems().add(openAedEditorMenuItem);
        sourcesMenu.getItems().add(openAedBulkUpdaterMenuItem);
        sourcesMenu.getItems().add(importAedsMenuItem);
        sourcesMenu.getItems().add(exportAedsMenuItem);
        sourcesMenu.getItems().add(reloadSportsMenuItem);
        sourcesMenu.getItems().add(reloadTxtChannelNamesMenuItem);
        sourcesMenu.getItems().add(aedRefreshMenuItem);
        // The dummy and AED visibility is applied from the config before the menu is first shown.
        // The whole Sources menu then stays disabled until updateBossMenu enables it once the
        // database is loaded.
        updateDummyAedMenuVisibility();
        sourcesMenu.setDisable(true);
        menuBar.getMenus().add(sourcesMenu);
        this.sourcesMenu = sourcesMenu;

        settingsItem = new MenuItem(new TextFormatter().format("menus.iptvbossSettings"));
        settingsItem.setOnAction(event -> new SettingsDialog());
        aiSettingsItem = new MenuItem("AI Settings");
        aiSettingsItem.setOnAction(event -> new AISettingsDialog());
        emailNotificaitonSettings = new MenuItem(new TextFormatter().format("menus.emailSettings"));
        emailNotificaitonSettings.setOnAction(event -> new EmailSettingsDialog());
        iptvbossproItem = new MenuItem(new TextFormatter().format("menus.proSettings"));
        iptvbossproItem.setOnAction(event -> new IPTVBossProDialog());
        MenuItem autoScheduleMenuItem = new MenuItem(new TextFormatter().format("menus.schedule"));
        // Opens the scheduling dialog that matches the scheduler in use: a WindowsSchedulerUtil
        // gets the Windows dialog and any other scheduler gets the Linux one.
        autoScheduleMenuItem.setOnAction(event -> {
            if (IPTVBoss.getSchedulingUtil() instanceof WindowsSchedulerUtil) {
                new WindowsScheduleSettings();
            } else {
                new LinuxScheduleSettings();
            }
        });
        this.scheduleItem = autoScheduleMenuItem;
        MenuItem colorSettings = new MenuItem(new TextFormatter().format("menus.themeSettings"));
        colorSettings.setOnAction(this::openColorSettings);
        themeSettings = colorSettings;
        MenuItem xcSettingsMenuItem = new MenuItem(new TextFormatter().format("menus.xcSettings"));
        xcSettingsMenuItem.setOnAction(event -> new XCSettingsDialog());
        this.xcSettings = xcSettingsMenuItem;
        aedOptionsSettings = new MenuItem("AED Defaults");
        aedOptionsSettings.setOnAction(event -> new AEDSettingsDialog());
        // This item's label comes from the restore backup string, and its action opens the
        // RestoreBackup dialog.
        forceDatabaseSync = new MenuItem(new TextFormatter().format("menus.restoreBackup"));
        forceDatabaseSync.setOnAction(event -> new RestoreBackup());

        // Settings menu order: general, AI, pro, theme, XC, AED defaults, email, restore,
        // schedule. The AI, theme, email and schedule items are further toggled by lockPro and
        // unlockPro.
        settings = new Menu(new TextFormatter().format("menus.settings"));
        settings.getItems().add(settingsItem);
        settings.getItems().add(aiSettingsItem);
        settings.getItems().add(iptvbossproItem);
        settings.getItems().add(colorSettings);
        settings.getItems().add(xcSettingsMenuItem);
        settings.getItems().add(aedOptionsSettings);
        settings.getItems().add(emailNotificaitonSettings);
        settings.getItems().add(forceDatabaseSync);
        settings.getItems().add(autoScheduleMenuItem);
        menuBar.getMenus().add(settings);

        outputSource = new MenuItem(new TextFormatter().format("menus.m3uOutput"));
        // The write handlers are method references. Each one wraps its work in a ProgressWait and
        // refreshes the source and layout panes when it is done.
        outputSource.setOnAction(this::writeSource);
        outputEpg = new MenuItem(new TextFormatter().format("menus.epgOutput"));
        outputEpg.setOnAction(this::writeEpg);
        outputBoth = new MenuItem(new TextFormatter().format("menus.m3uEpgOutput"));
        outputBoth.setOnAction(this::writeBoth);
        outputAllM3u = new MenuItem(new TextFormatter().format("menus.allM3uOutput"));
        outputAllM3u.setOnAction(this::writeAllM3u);
        outputAll = new MenuItem(new TextFormatter().format("menus.allOutput"));
        outputAll.setOnAction(this::writeAll);
        viewLinks = new MenuItem(new TextFormatter().format("menus.viewLinks"));
        // Both dialogs are opened with a null argument from this menu.
        viewLinks.setOnAction(event -> new ViewLinksDialog(null));
        viewXCLogins = new MenuItem(new TextFormatter().format("menus.viewXCLogins"));
        viewXCLogins.setOnAction(event -> new ViewXCLoginsDialog(null));
        output = new Menu(new TextFormatter().format("menus.output"));
        // The Output menu starts disabled, and updateBossMenu enables it only when the database is
        // loaded.
        output.setDisable(true);
        output.getItems().add(outputSource);
        output.getItems().add(outputEpg);
        output.getItems().add(outputBoth);
        output.getItems().add(outputAllM3u);
        output.getItems().add(outputAll);
        output.getItems().add(viewLinks);
        output.getItems().add(viewXCLogins);
        menuBar.getMenus().add(output);


        highlightNoSource = new CheckBox(new TextFormatter().format("menus.highlightEpgs"));
        highlightNoSource.setSelected(IPTVBoss.getConfig().isHighlightMissingEpg());
        // Each checkbox is wrapped in a CustomMenuItem with hide-on-click turned off, so several
        // preferences can be toggled without the menu closing after each click.
        CustomMenuItem highlightEpg = new CustomMenuItem((highlightNoSource));
        highlightEpg.setHideOnClick(false);
        // After the config is updated, the editor's channel list is refreshed so the missing-EPG
        // highlighting is redrawn at once.
        highlightNoSource.setOnAction(e -> {
            IPTVBoss.getConfig().setHighlightMissingEpg(highlightNoSource.isSelected());
            IPTVBoss.getLayoutsEditorPane().refreshChannelList();
        });

        highlightNoLogo = new CheckBox(new TextFormatter().format("menus.highlightLogos"));
        highlightNoLogo.setSelected(IPTVBoss.getConfig().isHighlightMissingLogo());
        CustomMenuItem highlightLogo = new CustomMenuItem((highlightNoLogo));
        highlightLogo.setHideOnClick(false);
        highlightNoLogo.setOnAction(e -> {
            IPTVBoss.getConfig().setHighlightMissingLogo(highlightNoLogo.isSelected());
            IPTVBoss.getLayoutsEditorPane().refreshChannelList();
        });

        autoLoadLogo = new CheckBox(new TextFormatter().format("menus.autoLogo"));
        autoLoadLogo.setSelected(IPTVBoss.getConfig().isAutoLoadLogos());
        CustomMenuItem autoLoadLogoItem = new CustomMenuItem((autoLoadLogo));
        autoLoadLogoItem.setHideOnClick(false);
        // After saving the flag, the editor re-evaluates its logo button so it matches the new
        // auto-load setting.
        autoLoadLogo.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setAutoLoadLogos(autoLoadLogo.isSelected());
            IPTVBoss.getLayoutsEditorPane().handleLogoButton();
        });

        autoUseEpgLogos = new CheckBox(new TextFormatter().format("menus.useEpgLogos"));
        autoUseEpgLogos.setSelected(IPTVBoss.getConfig().isUseEpgLogoAuto());
        CustomMenuItem autoUseEpgLogosItem = new CustomMenuItem((autoUseEpgLogos));
        autoUseEpgLogosItem.setHideOnClick(false);
        autoUseEpgLogos.setOnAction(actionEvent -> IPTVBoss.getConfig().setUseEpgLogoAuto((autoUseEpgLogos.isSelected())));

        disableDummyEPG = new CheckBox(new TextFormatter().format("menus.disableDummy"));
        disableDummyEPG.setDisable(true);
        CustomMenuItem disableDummyEPGItem = new CustomMenuItem((disableDummyEPG));
        disableDummyEPGItem.setHideOnClick(false);
        // Checking the box removes the dummy EPG source. Unchecking it adds the dummy source back,
        // creates the EPG channels table and refreshes the source pane's EPG list later on the FX
        // thread. Both paths then update the dummy and AED menu visibility and queue a refresh of
        // the editor channel list.
        disableDummyEPG.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setDisableDummyEpg(disableDummyEPG.isSelected());
            if (disableDummyEPG.isSelected()) {
                IPTVBoss.getEpgManger().removeDummyEPG();
            } else {
                IPTVBoss.getEpgManger().addDummySource();
                IPTVBoss.getDatabase().createEpgChannelsTable();
                Platform.runLater(() -> IPTVBoss.getSourceGUIPane().updateEpgListView(null));
            }
            updateDummyAedMenuVisibility();
            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
        });

        use24HourTime = new CheckBox(new TextFormatter().format("menus.use24hr"));
        use24HourTime.setSelected(IPTVBoss.getConfig().isUse24HourTime());
        CustomMenuItem use24HourTimeItem = new CustomMenuItem((use24HourTime));
        use24HourTimeItem.setHideOnClick(false);
        use24HourTime.setOnAction(actionEvent -> IPTVBoss.getConfig().setUse24HourTime(use24HourTime.isSelected()));

        showLayoutEditorEpgProgrammeCards = new CheckBox(new TextFormatter().format("menus.showLayoutEditorEpgProgrammeCards"));
        showLayoutEditorEpgProgrammeCards.setSelected(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        CustomMenuItem showLayoutEditorEpgProgrammeCardsItem = new CustomMenuItem((showLayoutEditorEpgProgrammeCards));
        showLayoutEditorEpgProgrammeCardsItem.setHideOnClick(false);
        // The editor pane is checked for null before the setting is applied to it, so the checkbox
        // also works before that pane exists; the config value is saved either way.
        showLayoutEditorEpgProgrammeCards.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setShowLayoutEditorEpgProgrammeCards(showLayoutEditorEpgProgrammeCards.isSelected());
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().applyLayoutEditorEpgProgrammeCards(showLayoutEditorEpgProgrammeCards.isSelected());
            }
        });


        useChannelNumbers = new CheckBox(new TextFormatter().format("menus.useChannelNumbers"));
        // Disabled until updateBossMenu runs, although its selected state is loaded from the
        // config here. Toggling it refreshes the editor channel list so the numbering display
        // changes.
        useChannelNumbers.setDisable(true);
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        CustomMenuItem useChannelNumbersItem = new CustomMenuItem((useChannelNumbers));
        useChannelNumbersItem.setHideOnClick(false);
        useChannelNumbers.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setUseChannelNumbers(useChannelNumbers.isSelected());
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
        });

        ignorePrefixes = new CheckBox(new TextFormatter().format("menus.ignorePrefixes"));
        ignorePrefixes.setSelected(IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
        CustomMenuItem ignorePrefixesMenuItem = new CustomMenuItem((ignorePrefixes));
        ignorePrefixesMenuItem.setHideOnClick(false);
        ignorePrefixes.setOnAction(actionEvent -> IPTVBoss.getConfig().setIgnorePrefixesWhenSorting(ignorePrefixes.isSelected()));

        numbersFirst = new CheckBox(new TextFormatter().format("menus.numbersFirst"));
        numbersFirst.setSelected(IPTVBoss.getConfig().isNumbersFirstWhenSorting());
        CustomMenuItem numbersFirstMenuItem = new CustomMenuItem((numbersFirst));
        numbersFirstMenuItem.setHideOnClick(false);
        numbersFirst.setOnAction(actionEvent -> IPTVBoss.getConfig().setNumbersFirstWhenSorting(numbersFirst.isSelected()));

        saveSizeOnExit = new CheckBox(new TextFormatter().format("menus.saveSize"));
        saveSizeOnExit.setSelected(IPTVBoss.getConfig().isSaveSizeOnExit());
        CustomMenuItem saveSizeOnExitItem = new CustomMenuItem((saveSizeOnExit));
        saveSizeOnExitItem.setHideOnClick(false);
        saveSizeOnExit.setOnAction(actionEvent -> IPTVBoss.getConfig().setSaveSizeOnExit(saveSizeOnExit.isSelected()));

        openEditorAuto = new CheckBox(new TextFormatter().format("menus.openEditor"));
        openEditorAuto.setSelected(IPTVBoss.getConfig().isOpenToEditor());
        CustomMenuItem openEditorAutoItem = new CustomMenuItem((openEditorAuto));
        openEditorAutoItem.setHideOnClick(false);
        openEditorAuto.setOnAction(actionEvent -> IPTVBoss.getConfig().setOpenToEditor(openEditorAuto.isSelected()));

        embySupport = new CheckBox(new TextFormatter().format("menus.embySupport"));
        embySupport.setSelected(IPTVBoss.getConfig().isEmbySupport());
        CustomMenuItem embySupportMenuItem = new CustomMenuItem((embySupport));
        embySupportMenuItem.setHideOnClick(false);
        embySupport.setOnAction(actionEvent -> IPTVBoss.getConfig().setEmbySupport(embySupport.isSelected()));

        outputOriginalNames = new CheckBox(new TextFormatter().format("menus.providerName"));
        outputOriginalNames.setSelected(IPTVBoss.getConfig().isOutputOriginalNames());
        CustomMenuItem outputOriginalNamesMenuItem = new CustomMenuItem((outputOriginalNames));
        outputOriginalNamesMenuItem.setHideOnClick(false);
        outputOriginalNames.setOnAction(actionEvent -> IPTVBoss.getConfig().setOutputOriginalNames(outputOriginalNames.isSelected()));

        useCuid = new CheckBox(new TextFormatter().format("menus.useCUID"));
        useCuid.setSelected(IPTVBoss.getConfig().isUseCuid());
        CustomMenuItem useCuidMenuItem = new CustomMenuItem((useCuid));
        useCuidMenuItem.setHideOnClick(false);
        useCuid.setOnAction(actionEvent -> IPTVBoss.getConfig().setUseCuid(useCuid.isSelected()));

        // The next three preferences use fixed English labels rather than language keys, so
        // updateStrings does not relabel them.
        liveSportsView = new CheckBox("Show LIVE Custom Sports Groups");
        liveSportsView.setSelected(IPTVBoss.getConfig().isLiveViewCustomGroups());
        CustomMenuItem useLiveSportsViewMenuItem = new CustomMenuItem((liveSportsView));
        useLiveSportsViewMenuItem.setHideOnClick(false);
        // Saves the flag and refreshes the editor channel list so the live custom sports groups
        // appear or disappear right away.
        liveSportsView.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setLiveViewCustomGroups(liveSportsView.isSelected());
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
        });

        usePortraitLogos = new CheckBox("AED: Use Portrait Logos");
        usePortraitLogos.setSelected(IPTVBoss.getConfig().isUsePortraitLogos());
        CustomMenuItem usePortraitLogosMenuItem = new CustomMenuItem((usePortraitLogos));
        usePortraitLogosMenuItem.setHideOnClick(false);
        usePortraitLogos.setOnAction(actionEvent -> IPTVBoss.getConfig().setUsePortraitLogos(usePortraitLogos.isSelected()));

        usePortraitIcons = new CheckBox("AED: Use Portrait Icons");
        usePortraitIcons.setSelected(IPTVBoss.getConfig().isUsePortraitIcons());
        CustomMenuItem usePortraitIconsMenuItem = new CustomMenuItem((usePortraitIcons));
        usePortraitIconsMenuItem.setHideOnClick(false);
        usePortraitIcons.setOnAction(actionEvent -> IPTVBoss.getConfig().setUsePortraitIcons(usePortraitIcons.isSelected()));

        // Preferences menu order. The dummy EPG and channel number checkboxes are placed in the
        // middle but stay disabled until updateBossMenu.
        view = new Menu(new TextFormatter().format("menus.preferences"));
        view.getItems().add(highlightEpg);
        view.getItems().add(highlightLogo);
        view.getItems().add(autoLoadLogoItem);
        view.getItems().add(autoUseEpgLogosItem);
        view.getItems().add(use24HourTimeItem);
        view.getItems().add(showLayoutEditorEpgProgrammeCardsItem);
        view.getItems().add(openEditorAutoItem);
        view.getItems().add(saveSizeOnExitItem);
        view.getItems().add(disableDummyEPGItem);
        view.getItems().add(useChannelNumbersItem);
        view.getItems().add(ignorePrefixesMenuItem);
        view.getItems().add(numbersFirstMenuItem);
        view.getItems().add(embySupportMenuItem);
        view.getItems().add(outputOriginalNamesMenuItem);
        view.getItems().add(useCuidMenuItem);
        view.getItems().add(useLiveSportsViewMenuItem);
        view.getItems().add(usePortraitLogosMenuItem);
        view.getItems().add(usePortraitIconsMenuItem);
        menuBar.getMenus().add(view);


        Menu logs = new Menu("Logs");
        MenuItem logViewer = new MenuItem("View Logs");
        // The guard skips reloading the log view when it is already the active pane.
        logViewer.setOnAction(e -> {
            if (!onLogViewerPanel) {
                getLogsPane();
            }
        });
        logs.getItems().add(logViewer);

        // Server and Logs are appended after Preferences. setupButtons then adds undo and redo,
        // and the NoGUI status menu is added last, so it sits at the right end of the bar.
        menuBar.getMenus().add(xcServerMenu);
        menuBar.getMenus().add(logs);

        // The menu bar gets the current style sheet here. updateTheme later replaces the whole
        // list with setAll when the theme changes.
        menuBar.getStylesheets().add(IPTVBoss.getStyleSheet());
        // Called before the status menu is added, so undo and redo appear before it. Both buttons
        // start disabled.
        setupButtons();

        //Status
        Text text = new Text();
        // The status text shows the label of the current NoGUI status and turns dark orange when
        // the status state contains "ATTENTION", green otherwise. Both bindings recompute whenever
        // the status property changes.
        text.textProperty().bind(Bindings.createStringBinding(() -> IPTVBoss.getNoGuiStatusProperty().get().label(), IPTVBoss.getNoGuiStatusProperty()));
        text.fillProperty().bind(Bindings.createObjectBinding(() -> IPTVBoss.getNoGuiStatusProperty().get().state().contains("ATTENTION") ? Color.DARKORANGE : Color.GREEN, IPTVBoss.getNoGuiStatusProperty()));
        Menu noGuiRunning = new Menu("", text);
        Text text2 = new Text("Cancel NoGUI");
        text2.setFill(Color.RED);
        MenuItem killNoGui = new MenuItem("", text2);
        Label statusMessage = new Label();
        statusMessage.setWrapText(true);
        statusMessage.setPrefWidth(520);
        statusMessage.setMaxWidth(520);
        statusMessage.textProperty().bind(Bindings.createStringBinding(() -> IPTVBoss.getNoGuiStatusProperty().get().message(), IPTVBoss.getNoGuiStatusProperty()));
        // The detail label wraps within 520 pixels and is shown in a disabled item that does not
        // close the menu, so it reads as a message rather than an action.
        CustomMenuItem statusDetail = new CustomMenuItem(statusMessage, false);
        statusDetail.setDisable(true);
        MenuItem forceClear = new MenuItem("Force Clear NoGUI Status\u2026");
        // Force clear is visible only when the state is exactly "NEEDS_ATTENTION". It is disabled
        // while a cancel request is running, which is when killNoGui is disabled, or whenever
        // canForceClearNoGuiStatus returns false.
        forceClear.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> "NEEDS_ATTENTION".equals(IPTVBoss.getNoGuiStatusProperty().get().state()),
                IPTVBoss.getNoGuiStatusProperty()));
        forceClear.disableProperty().bind(Bindings.createBooleanBinding(
                () -> killNoGui.isDisable() || !IPTVBoss.canForceClearNoGuiStatus(),
                killNoGui.disableProperty(), IPTVBoss.getNoGuiStatusProperty()));
        forceClear.setOnAction(event -> IPTVBoss.showForceClearNoGuiStatus(IPTVBoss.getStage()));
        noGuiRunning.getItems().addAll(statusDetail, killNoGui, forceClear);
        // Asks for confirmation before cancelling. Once confirmed, the item is disabled and turned
        // into an orange "Cancelling NoGUI" label until the kill callback reports a result.
        killNoGui.setOnAction(e -> {
            new ConfirmAction("Cancel NoGUI",
                    "Request cancellation of NoGUI? The status will clear once it has stopped.", () -> {
                killNoGui.setDisable(true);
                text2.setText("Cancelling NoGUI");
                text2.setFill(Color.ORANGE);
                // The first callback passed in is empty. The result callback runs on the FX
                // thread, restores the red "Cancel NoGUI" item and shows a warning for any result
                // other than STOPPED.
                Runnable runnable = Utils.getKillNoGUIRunnable(() -> {
                }, result -> Platform.runLater(() -> {
                    killNoGui.setDisable(false);
                    text2.setText("Cancel NoGUI");
                    text2.setFill(Color.RED);
                    if (result != Utils.NoGuiTerminationResult.STOPPED) {
                        Alert alert = new Alert(AlertType.WARNING);
                        IPTVBoss.initDialogOwner(alert);
                        alert.setTitle("NoGUI cancellation");
                        alert.setHeaderText("NoGUI has not confirmed it stopped");
                        alert.setContentText(Utils.noGuiCancellationMessage());
                        alert.show();
                    }
                }));
                // The kill runnable is run directly from the confirmation callback rather than
                // inside a ProgressWait.
                runnable.run();
            });
        });
        menuBar.getMenus().add(noGuiRunning);
        // The status menu is visible and enabled only while NoGUI is running. Its text visibility
        // is bound to the same property.
        noGuiRunning.disableProperty().bind(IPTVBoss.getNoGuiRunningProperty().not());
        noGuiRunning.visibleProperty().bind(IPTVBoss.getNoGuiRunningProperty());
        text.visibleProperty().bind(IPTVBoss.getNoGuiRunningProperty());


        // The lock state is applied last, after every item that lockPro and unlockPro touch has
        // been created and assigned.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    /**
     * Shows a modal choice between refreshing every AED channel and resuming only queued work.
     * Cancel, or closing the dialog, starts nothing.
     */
    private void showAedRefreshChoice() {
        Alert choice = new Alert(AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(choice, IPTVBoss.getStage());
        choice.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        choice.setTitle("AED Refresh");
        choice.setHeaderText("Choose the AED work to refresh");
        choice.setContentText("Refresh all configured AED channels, or continue only queued work?");
        ButtonType refreshAll = new ButtonType("Refresh All");
        ButtonType refreshPending = new ButtonType("Refresh Pending");
        choice.getButtonTypes().setAll(refreshAll, refreshPending, ButtonType.CANCEL);
        choice.showAndWait().ifPresent(selected -> {
            if (selected == refreshAll) {
                startRefreshAllAeds();
            } else if (selected == refreshPending) {
                startPendingAedRefresh();
            }
        });
    }

    /**
     * Refreshes every AED while holding a reserved target operation. If a session is already
     * active, or the reservation fails, the editor shows a busy summary with an empty selection
     * and nothing runs. When the editor pane is missing at run time, the handle is closed and an
     * empty failed result is stored; otherwise the handle is passed to refreshAllAEDs. The
     * AtomicReference carries the result from the runnable to the completion callback, which hands
     * it to the editor. ProgressWait also gets cancelActiveSession and ownership::close.
     */
    private void startRefreshAllAeds() {
        if (AedRefreshCoordinator.hasActiveSession()) {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().showManualAedRefreshSummary(
                        AedRefreshCoordinator.TargetRefreshResult.busy(
                                new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0)));
            }
            return;
        }
        AedRefreshCoordinator.TargetOperationHandle ownership =
                AedRefreshCoordinator.tryReserveTargetOperation();
        if (ownership == null) {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().showManualAedRefreshSummary(
                        AedRefreshCoordinator.TargetRefreshResult.busy(
                                new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0)));
            }
            return;
        }
        AtomicReference<AedRefreshCoordinator.TargetRefreshResult> result =
                new AtomicReference<>();
        Runnable runnable = () -> {
            if (IPTVBoss.getLayoutsEditorPane() == null) {
                ownership.close();
                result.set(AedRefreshCoordinator.TargetRefreshResult.failed(
                        new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0),
                        0, 0, 0));
            } else {
                result.set(IPTVBoss.getLayoutsEditorPane().refreshAllAEDs(ownership));
            }
        };
        new ProgressWait(null, runnable, "Refreshing AEDs", "Error Refreshing AEDs", () -> {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().finishManualAedRefresh(result.get());
            }
        }, AedRefreshCoordinator::cancelActiveSession, ownership::close);
    }

    /**
     * Resumes only queued AED work. It checks for an active session but reserves no target
     * operation, and it passes the stored result to the editor in the completion callback.
     * Cancelling the ProgressWait calls cancelActiveSession.
     */
    private void startPendingAedRefresh() {
        if (AedRefreshCoordinator.hasActiveSession()) {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().showManualAedRefreshSummary(
                        AedRefreshCoordinator.TargetRefreshResult.busy(
                                new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0)));
            }
            return;
        }
        AtomicReference<AedRefreshCoordinator.TargetRefreshResult> result =
                new AtomicReference<>();
        Runnable runnable = () -> result.set(IPTVBoss.resumePendingAedRefreshWithSummary());
        new ProgressWait(null, runnable, "Resuming AED Refresh", "Error Resuming AED Refresh", () -> {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().finishManualAedRefresh(result.get());
            }
        }, AedRefreshCoordinator::cancelActiveSession);
    }

    /**
     * Rebuilds the undo and redo menus. The old ones are removed first so that a call from
     * updateTheme does not leave duplicates; on the first call from the constructor both fields
     * are still null.
     */
    private void setupButtons() {
        menuBar.getMenus().remove(undo);
        menuBar.getMenus().remove(redo);

        // The fallback icon name is the theme's name in lower case followed by "undo.png". For
        // example, a theme whose toString is "Dark" gives "darkundo.png".
        String undoString = IPTVBoss.getTheme().toString().toLowerCase() + "undo.png";
        Button undoButton = Utils.getSvgButton("svg_icons/undo.svg", undoString, 14, true, "Undo");
        undo = new Menu("", undoButton);
        // The button runs undo on the shared event handler. That handler, in turn, updates the
        // enabled state through setUndo and setRedo.
        undoButton.setOnAction(e -> {
            IPTVBoss.getEventHandler().undo();
            undo.setVisible(false);
            undo.setVisible(true);
        });
        // The new menus start disabled, so after a rebuild they stay disabled until the event
        // handler reports what can be undone or redone.
        undo.setDisable(true);
        menuBar.getMenus().add(undo);

        String redoString = IPTVBoss.getTheme().toString().toLowerCase() + "redo.png";
        Button redoButton = Utils.getSvgButton("svg_icons/redo.svg", redoString, 14, true, "Redo");
        redo = new Menu("", redoButton);
        redoButton.setOnAction(e -> {
            IPTVBoss.getEventHandler().redo();
            redo.setVisible(false);
            redo.setVisible(true);
        });
        redo.setDisable(true);
        menuBar.getMenus().add(redo);

        // When IPTVBoss already returns a menu bar and an event handler exists, updateButtons is
        // asked to restore the enabled state of the freshly built, disabled buttons.
        if (IPTVBoss.getBossMenuBar() != null) {
            if (IPTVBoss.getEventHandler() != null) {
                IPTVBoss.getEventHandler().updateButtons();
            }
        }
    }

    /**
     * The first call constructs the import dialog. Later calls refresh its source and layout
     * scenes and show it again. In both cases the editor's group and channel lists are refreshed
     * afterwards.
     */
    public void openImportDialogWindow() {
        if (importChannelDialog == null) {
            importChannelDialog = new ImportDialog();
        } else {
            importChannelDialog.getImporrtFromSourceScene().update();
            importChannelDialog.getImportFromLayoutScene().update();
            importChannelDialog.show();
        }
        IPTVBoss.getLayoutsEditorPane().updateGroupList();
        IPTVBoss.getLayoutsEditorPane().updateChannelList();
    }

    /**
     * Returns the layout manager's selection when that pane is active, otherwise the selected item
     * of the editor's layout selector. It can be null when nothing is selected.
     */
    private Layout getSelectedLayout() {
        Layout layout;
        if (onLayoutManagerPanel) {
            layout = IPTVBoss.getLayoutsGUIPane().getSelectedLayout();
        } else {
            layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
        }
        return layout;
    }

    /**
     * Called once the application state changes so the menus match it. The Sources, Preferences,
     * Layout and Output menus are enabled only while the database is loaded, and the source
     * manager, EPG items, dummy EPG and channel number checkboxes are enabled unconditionally. The
     * user activity item is visible only when a config exists and XC is enabled.
     */
    public void updateBossMenu() {
        SourceManagerItem.setDisable(false);
        sourcesMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        view.setDisable(!IPTVBoss.isDatabaseLoaded());
        sourcesMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        layoutMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        addEpg.setDisable(false);
        syncAllEpg.setDisable(false);
        includedEpgs.setDisable(false);
        output.setDisable(!IPTVBoss.isDatabaseLoaded());

        disableDummyEPG.setDisable(false);
        // The dummy EPG checkbox is loaded from the config here, and the AED item visibility is
        // reapplied so it matches.
        disableDummyEPG.setSelected(IPTVBoss.getConfig().isDisableDummyEpg());
        updateDummyAedMenuVisibility();

        useChannelNumbers.setDisable(false);
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        userActivity.setVisible(IPTVBoss.getConfig() != null && IPTVBoss.getConfig().isXcEnabled());

    }

    /**
     * Calls onHide on the EPG browser only when it was the active pane and it exists, then clears
     * the flag in every case. The other pane methods use this instead of setting the flag
     * directly, so the browser is told it is being hidden.
     */
    private void leaveEpgViewerPanel() {
        if (onEpgViewerPanel && IPTVBoss.getEpgViewerPane() != null) {
            IPTVBoss.getEpgViewerPane().onHide();
        }
        onEpgViewerPanel = false;
    }

    /**
     * Returns true at once when the editor is not active. When it is active, the editor pane
     * decides through confirmLeaveIfNeeded; on consent its view state is saved for the next time
     * the editor opens. A refusal, or a missing editor pane, returns false and the caller keeps
     * the current pane.
     */
    private boolean confirmLayoutEditorLeave() {
        if (!onLayoutEditorPanel) {
            return true;
        }
        if (IPTVBoss.getLayoutsEditorPane() != null && IPTVBoss.getLayoutsEditorPane().confirmLeaveIfNeeded()) {
            lastLayoutEditorViewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
            return true;
        }
        return false;
    }

    /**
     * Used as a method reference from the theme settings item. The event is not used.
     */
    private void openColorSettings(ActionEvent actionEvent) {
        new ColorSettingsDialog();
    }

    public MenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * Switches to the source manager after the editor agrees to be left. Channel numbers are
     * recomputed for every source before the source list is refreshed, and the EPG sources with
     * ids -200 and -300 are removed from the manager's EPG list before the EPG view is refreshed,
     * so they do not appear in it. The main layout is then cleared and replaced with the source
     * pane.
     */
    public void getSourceManagerPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = true;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;

        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            source.updateChannelNumbers();
        }
        IPTVBoss.getSourceGUIPane().updateSourceListView(null);

        // Hide the no epg layout option
        EpgSource blank = IPTVBoss.getEpgManger().getSourceById(-200);
        IPTVBoss.getEpgManger().getEpgSources().remove(blank);
        EpgSource channelNameDummy = IPTVBoss.getEpgManger().getSourceById(-300);
        if (channelNameDummy != null) {
            IPTVBoss.getEpgManger().getEpgSources().remove(channelNameDummy);
        }
        IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getSourceGUIPane().getStackPane());
    }

    /**
     * The flags change even when the layouts pane is null; only the list refresh and the content
     * swap are skipped then.
     */
    public void getLayoutManagerPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = true;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;
        if (IPTVBoss.getLayoutsGUIPane() != null) {
            IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
            IPTVBoss.getLayout().getChildren().clear();
            IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLayoutsGUIPane().getStackPane());
        }

    }

    /**
     * As with the layout manager, the log flag is set even if no log viewer exists, in which case
     * the displayed content stays as it was.
     */
    public void getLogsPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = true;
        if (IPTVBoss.getLogViewer() != null) {
            IPTVBoss.getLogViewer().refresh();
            IPTVBoss.getLayout().getChildren().clear();
            IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLogViewer().getMainContent());
        }
    }

    /**
     * Unlike the other pane methods this does not call confirmLayoutEditorLeave, since it is the
     * editor being opened. With a null channel the editor's lists are refreshed in layout, group,
     * channel order and the saved view state is restored. Otherwise the channel's layout and group
     * are looked up and restoreEditorSelection selects that single group and channel.
     */
    public void getLayoutEditorPane(LayoutChannel layoutChannel) {
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = true;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;
        // Load this selected channel into the editor
        if (layoutChannel == null) {
            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().updateChannel();
            IPTVBoss.getLayoutsEditorPane().restoreViewState(lastLayoutEditorViewState);
        } else {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutChannel);
            LayoutGroup group = layout.getLayoutGroup(layoutChannel.getGroupId());
            IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layout.getLayoutId(), List.of(group), List.of(layoutChannel), null);
        }
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLayoutsEditorPane().getStackPane());
    }

    /**
     * Opens the EPG browser after the editor agrees to be left, calling onShow before any
     * selection is made. With a channel it selects the layout, then repopulates and selects the
     * group, then repopulates and selects the channel, because each list depends on the selection
     * above it. Without a channel it reuses the editor's selected layout, or reloads the layout
     * list when none is selected.
     */
    public void getEpgViewerPane(LayoutChannel layoutChannel) {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        onEpgViewerPanel = true;
        onLogViewerPanel = false;


        IPTVBoss.getEpgViewerPane().onShow();


        if (layoutChannel != null) {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutChannel);
            LayoutGroup group = IPTVBoss.getLayoutManager().getLayoutGroup(layoutChannel);
            IPTVBoss.getEpgViewerPane().getLayoutComboBox().getSelectionModel().select(layout);
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().getGroupComboBox().getSelectionModel().select(group);
            IPTVBoss.getEpgViewerPane().updateChannelList();
            IPTVBoss.getEpgViewerPane().getChannelListView().getSelectionModel().select(layoutChannel);
        } else {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout != null) {
                IPTVBoss.getEpgViewerPane().getLayoutComboBox().getSelectionModel().select(layout);
            } else {
                IPTVBoss.getEpgViewerPane().updateLayoutList();
            }

            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().updateChannelList();
        }
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getEpgViewerPane().getStackPane());
    }

    /**
     * The dashboard is created on first use. onShow runs on every switch, including the first one,
     * before the dashboard pane replaces the main content.
     */
    public void getXcServerDashboardPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;
        onXcServerPanel = true;
        if (xcServerDashboard == null) {
            xcServerDashboard = new XCServerDashboard();
        }
        xcServerDashboard.onShow();
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(xcServerDashboard.getStackPane());
    }

    /**
     * Writes the M3U for the layout selected in the editor. BossExports.runGui gets that single
     * layout with the M3U flag on and the EPG flag off. The write happens only when the layout is
     * enabled and M3U output is on, and the output panes are refreshed afterwards.
     */
    private void writeSource(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout1 = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            BossExports.runGui(List.of(layout1), true, false, () -> {
                if (layout1.isEnabled() && layout1.isM3UEnabled()) {
                    IPTVBoss.getM3UWriter().write(layout1, true);
                }
            });
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Writes the selected layout's EPG when the layout is enabled and layout EPG output is on. A
     * universal EPG is then written with a null layout when the config enables it and
     * shouldOutputUniversalEpg agrees for this layout; the progress title is changed only if a
     * ProgressWait is current.
     */
    private void writeEpg(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            BossExports.runGui(List.of(layout), false, true, () -> {
                if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                    IPTVBoss.getEpgWriter().writeEpg(IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem());
                }
                if (IPTVBoss.getConfig().isEnableUniversalEpg() && IPTVBoss.shouldOutputUniversalEpg(layout)) {
                    if (IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingUni"));
                    }
                    IPTVBoss.getEpgWriter().writeEpg(null);
                }
            });
            refreshOutputViews();
        };

        new ProgressWait(null, runnable, new TextFormatter().format("epg.writingEpg"), new TextFormatter().format("errors.writingEpgError"));
    }

    /**
     * Writes in a fixed order: the layout EPG, then the universal EPG, then the M3U. Each EPG step
     * retitles the current ProgressWait and sets its error name, so a failure is reported under
     * the step that was running.
     */
    private void writeBoth(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout1 = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            BossExports.runGui(List.of(layout1), true, true, () -> {
                if (layout1.isEnabled() && layout1.isOutputLayoutEpg()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingEpg"));
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                    IPTVBoss.getEpgWriter().writeEpg(layout1);
                }
                if (IPTVBoss.getConfig().isEnableUniversalEpg() && IPTVBoss.shouldOutputUniversalEpg(layout1)) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingUni"));
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                    IPTVBoss.getEpgWriter().writeEpg(null);
                }

                if (layout1.isEnabled() && layout1.isM3UEnabled()) {
                    IPTVBoss.getM3UWriter().write(layout1, true);
                }
            });
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Copies the layout list first, so the export iterates a stable list. All layout EPGs are
     * written first, then the universal EPG at most once for the whole set, then every M3U. The
     * reset flag is true only for the last position: with three layouts the counts 1 and 2 give
     * false and count 3 gives true.
     */
    private void writeAll(ActionEvent e) {
        Runnable runnable = () -> {
            List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
            BossExports.runGui(layouts, true, true, () -> {
                for (Layout layout : layouts) {
                    if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingEpg"));
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                        IPTVBoss.getEpgWriter().writeEpg(layout);
                    }
                }
                if (IPTVBoss.getConfig().isEnableUniversalEpg() && IPTVBoss.shouldOutputUniversalEpg(layouts)) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingUni"));
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                    IPTVBoss.getEpgWriter().writeEpg(null);
                }

                int count = 0;
                for (Layout layout : layouts) {
                    count += 1;
                    boolean reset = count >= layouts.size();
                    if (layout.isEnabled() && layout.isM3UEnabled()) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("source.writingLayout"));
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingM3uError"));
                        IPTVBoss.getM3UWriter().write(layout, reset);
                    }
                }
            });
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Same M3U pass as the second half of writeAll, without any EPG step. BossExports.runGui is
     * told only M3U output is involved.
     */
    private void writeAllM3u(ActionEvent e) {
        Runnable runnable = () -> {
            List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
            BossExports.runGui(layouts, true, false, () -> {
                int count = 0;
                for (Layout layout : layouts) {
                    count += 1;
                    boolean reset = count >= layouts.size();
                    if (layout.isEnabled() && layout.isM3UEnabled()) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("source.writingLayout"));
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingM3uError"));
                        IPTVBoss.getM3UWriter().write(layout, reset);
                    }
                }
            });
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * The writers run inside ProgressWait runnables, so the source and layout pane refreshes are
     * queued onto the FX thread. Each pane is skipped if it does not exist.
     */
    private void refreshOutputViews() {
        Platform.runLater(() -> {
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().update();
            }
            if (IPTVBoss.getLayoutsGUIPane() != null) {
                IPTVBoss.getLayoutsGUIPane().update();
            }
        });
    }


    /**
     * Passing true enables the redo menu, false disables it. It writes to the current redo field,
     * so it follows a rebuild done by setupButtons.
     */
    public void setRedo(boolean b) {
        redo.setDisable(!b);
    }

    public void setUndo(boolean b) {
        undo.setDisable(!b);
    }


    /**
     * Disables the whole bar, including undo, redo and the NoGUI status menu, until enable is
     * called.
     */
    public void disable() {
        menuBar.setDisable(true);
    }

    public void enable() {
        menuBar.setDisable(false);
    }

    public boolean isOnSourceManagerPanel() {
        return onSourceManagerPanel;
    }

    public boolean isOnLayoutEditorPanel() {
        return onLayoutEditorPanel;
    }

    public ImportDialog getImportChannelDialog() {
        return importChannelDialog;
    }

    /**
     * Uses the import dialog's window as the owner while it is showing, so new dialogs appear
     * above it. Otherwise, or when that window is null, the main stage is returned.
     */
    public Window getDialogOwner() {
        if (importChannelDialog != null) {
            Window importWindow = importChannelDialog.getStage();
            if (importWindow != null && importWindow.isShowing()) {
                return importWindow;
            }
        }
        return IPTVBoss.getStage();
    }

    /**
     * Clears the field only when the given dialog is the one stored, so closing an older dialog
     * can't drop a newer one.
     */
    public void clearImportChannelDialog(ImportDialog dialog) {
        if (importChannelDialog == dialog) {
            importChannelDialog = null;
        }
    }

    /**
     * Reapplies the current style sheet and rebuilds undo and redo so their icons match the theme.
     * Pane refreshes are skipped until IPTVBoss.loaded() is true, and only the active pane is
     * refreshed. The editor keeps its view state across the layout list reload by capturing it
     * before and restoring it after.
     */
    public void updateTheme() {
        menuBar.getStylesheets().setAll(IPTVBoss.getStyleSheet());
        setupButtons();
        if (!IPTVBoss.loaded()) return;
        if (onSourceManagerPanel) {
            IPTVBoss.getSourceGUIPane().updateSourceListView(null);
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        }
        if (onLayoutManagerPanel) {
            IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
        }
        if (onLayoutEditorPanel) {
            LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            IPTVBoss.getLayoutsEditorPane().restoreViewState(viewState);
        }
        if (onEpgViewerPanel) {
            IPTVBoss.getEpgViewerPane().updateLayoutList();
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().updateChannelList();
        }
    }


    /**
     * Restores the plain labels and enables each pro-only item, including the Server menu, which
     * gets back its "Server" label. It then forwards the unlock to the import dialog's layout
     * scene when that dialog exists.
     */
    public void unlockPro() {
        epgViewer.setText(new TextFormatter().format("menus.epgBroswer"));
        epgViewer.setDisable(false);
        prefixRemovals.setText(new TextFormatter().format("menus.prefixAuto"));
        prefixRemovals.setDisable(false);
        universalEpg.setText(new TextFormatter().format("menus.universal"));
        universalEpg.setDisable(false);
        newTags.setText(new TextFormatter().format("menus.newTags"));
        newTags.setDisable(false);
        themeSettings.setText(new TextFormatter().format("menus.themeSettings"));
        themeSettings.setDisable(false);
        scheduleItem.setText(new TextFormatter().format("menus.schedule"));
        scheduleItem.setDisable(false);
        xcSettings.setText(new TextFormatter().format("menus.xcSettings"));
        xcSettings.setDisable(false);
        xcServerMenu.setText("Server");
        xcServerMenu.setDisable(false);
        aiSettingsItem.setText("AI Settings");
        aiSettingsItem.setDisable(false);
        openAedEditor.setText("AED Editor");
        openAedEditor.setDisable(false);
        openAedBulkUpdater.setText("AED Bulk Updater");
        openAedBulkUpdater.setDisable(false);
        openAedBulkImporter.setText("Import AED(s)");
        openAedBulkImporter.setDisable(false);
        openAedBulkExporter.setText("Export AED(s)");
        openAedBulkExporter.setDisable(false);
        reloadSportsData.setText("Reload Sports Data");
        reloadSportsData.setDisable(false);
        reloadTxtChannelNames.setText(new TextFormatter().format("menus.reloadTxtChannelNames"));
        reloadTxtChannelNames.setDisable(false);
        aedRefresh.setText("AED Refresh\u2026");
        aedRefresh.setDisable(false);
        emailNotificaitonSettings.setText(new TextFormatter().format("menus.emailSettings"));
        emailNotificaitonSettings.setDisable(false);
        if (getImportChannelDialog() != null && getImportChannelDialog().getImportFromLayoutScene() != null) {
            getImportChannelDialog().getImportFromLayoutScene().unlockPro();
        }
    }

    /**
     * Prefixes a lock symbol to the pro-only items and disables them. XC settings keeps its plain
     * label and stays enabled in both states, and the Server menu is relabelled. Only text and
     * enabled state change; visibility stays with updateDummyAedMenuVisibility.
     */
    public void lockPro() {
        epgViewer.setText("🔒 " + new TextFormatter().format("menus.epgBroswer"));
        epgViewer.setDisable(true);
        prefixRemovals.setText("🔒 " + new TextFormatter().format("menus.prefixAuto"));
        prefixRemovals.setDisable(true);
        universalEpg.setText("🔒 " + new TextFormatter().format("menus.universal"));
        universalEpg.setDisable(true);
        newTags.setText("🔒 " + new TextFormatter().format("menus.newTags"));
        newTags.setDisable(true);
        themeSettings.setText("🔒 " + new TextFormatter().format("menus.themeSettings"));
        themeSettings.setDisable(true);
        scheduleItem.setText("🔒 " + new TextFormatter().format("menus.schedule"));
        scheduleItem.setDisable(true);
        xcSettings.setText(new TextFormatter().format("menus.xcSettings"));
        xcSettings.setDisable(false);
        xcServerMenu.setText("🔒 XC Server");
        xcServerMenu.setDisable(true);
        aiSettingsItem.setText("🔒 AI Settings");
        aiSettingsItem.setDisable(true);
        openAedEditor.setText("🔒 AED Editor");
        openAedEditor.setDisable(true);
        openAedBulkUpdater.setText("🔒 AED Bulk Updater");
        openAedBulkUpdater.setDisable(true);
        openAedBulkImporter.setText("🔒 Import AED(s)");
        openAedBulkImporter.setDisable(true);
        openAedBulkExporter.setText("🔒 Export AED(s)");
        openAedBulkExporter.setDisable(true);
        reloadSportsData.setText("🔒 Reload Sports Data");
        reloadSportsData.setDisable(true);
        aedRefresh.setText("🔒 AED Refresh\u2026");
        aedRefresh.setDisable(true);
        emailNotificaitonSettings.setText("🔒 " + new TextFormatter().format("menus.emailSettings"));
        emailNotificaitonSettings.setDisable(true);
        if (getImportChannelDialog() != null && getImportChannelDialog().getImportFromLayoutScene() != null) {
            getImportChannelDialog().getImportFromLayoutScene().lockPro();
        }
    }

    /**
     * Reloads all menu texts from the current language strings.
     */
    public void updateStrings() {
        // The lock symbol prefix is lost when each pro-only label is reset here, so the lock state
        // has to be applied again after the texts are reloaded.
        highlightNoSource.setText(new TextFormatter().format("menus.highlightEpgs"));
        highlightNoLogo.setText(new TextFormatter().format("menus.highlightLogos"));
        autoLoadLogo.setText(new TextFormatter().format("menus.autoLogo"));
        autoUseEpgLogos.setText(new TextFormatter().format("menus.useEpgLogos"));
        use24HourTime.setText(new TextFormatter().format("menus.use24hr"));
        showLayoutEditorEpgProgrammeCards.setText(new TextFormatter().format("menus.showLayoutEditorEpgProgrammeCards"));
        ignorePrefixes.setText(new TextFormatter().format("menus.ignorePrefixes"));
        numbersFirst.setText(new TextFormatter().format("menus.numbersFirst"));
        saveSizeOnExit.setText(new TextFormatter().format("menus.saveSize"));
        openEditorAuto.setText(new TextFormatter().format("menus.openEditor"));
        embySupport.setText(new TextFormatter().format("menus.embySupport"));
        outputOriginalNames.setText(new TextFormatter().format("menus.providerName"));
        useCuid.setText(new TextFormatter().format("menus.useCUID"));
        epgViewer.setText(new TextFormatter().format("menus.epgBroswer"));
        SourceManagerItem.setText(new TextFormatter().format("menus.sourcesManager"));
        newChannelMenuItem.setText(new TextFormatter().format("menus.newChannelManager"));
        newCategoryMenuItem.setText(new TextFormatter().format("menus.newCategoryManager"));
        layoutMenu.setText(new TextFormatter().format("menus.layout"));
        addM3U.setText(new TextFormatter().format("menus.addM3u"));
        addXC.setText(new TextFormatter().format("menus.addApi"));
        syncAll.setText(new TextFormatter().format("menus.syncAllSources"));
        prefixRemovals.setText(new TextFormatter().format("menus.prefixAuto"));
        addEpg.setText(new TextFormatter().format("menus.addEpg"));
        syncAllEpg.setText(new TextFormatter().format("menus.syncAllEpgs"));
        includedEpgs.setText(new TextFormatter().format("menus.epgSearch"));
        universalEpg.setText(new TextFormatter().format("menus.universal"));
        newTags.setText(new TextFormatter().format("menus.newTags"));
        managerUsers.setText(new TextFormatter().format("menus.managerUsers"));
        userActivity.setText(new TextFormatter().format("menus.userActivity"));
        openDummyGuideInventory.setText(new TextFormatter().format("menus.dummyGuideInventory"));
        sourcesMenu.setText(new TextFormatter().format("menus.sources"));
        outputSource.setText(new TextFormatter().format("menus.m3uOutput"));
        outputEpg.setText(new TextFormatter().format("menus.epgOutput"));
        outputBoth.setText(new TextFormatter().format("menus.m3uEpgOutput"));
        outputAllM3u.setText(new TextFormatter().format("menus.allM3uOutput"));
        outputAll.setText(new TextFormatter().format("menus.allOutput"));
        viewLinks.setText(new TextFormatter().format("menus.viewLinks"));
        viewXCLogins.setText(new TextFormatter().format("menus.viewXCLogins"));
        output.setText(new TextFormatter().format("menus.output"));
        view.setText(new TextFormatter().format("menus.preferences"));
        disableDummyEPG.setText(new TextFormatter().format("menus.disableDummy"));
        useChannelNumbers.setText(new TextFormatter().format("menus.useChannelNumbers"));
        settingsItem.setText(new TextFormatter().format("menus.iptvbossSettings"));
        aiSettingsItem.setText("AI Settings");
        emailNotificaitonSettings.setText(new TextFormatter().format("menus.emailSettings"));
        iptvbossproItem.setText(new TextFormatter().format("menus.proSettings"));
        themeSettings.setText(new TextFormatter().format("menus.themeSettings"));
        scheduleItem.setText(new TextFormatter().format("menus.schedule"));
        xcSettings.setText(new TextFormatter().format("menus.xcSettings"));
        forceDatabaseSync.setText(new TextFormatter().format("menus.restoreBackup"));
        settings.setText(new TextFormatter().format("menus.settings"));


        // Reapply the pro-only lock state to the texts
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    /**
     * Syncs the preference checkboxes with the current config.
     */
    public void updateSettings() {
        // Resyncs the checkboxes from the config. setSelected does not fire the checkboxes' action
        // handlers, so this only changes what is displayed.
        highlightNoSource.setSelected(IPTVBoss.getConfig().isHighlightMissingEpg());
        highlightNoLogo.setSelected(IPTVBoss.getConfig().isHighlightMissingLogo());
        autoLoadLogo.setSelected(IPTVBoss.getConfig().isAutoLoadLogos());
        autoUseEpgLogos.setSelected(IPTVBoss.getConfig().isUseEpgLogoAuto());
        // The AED item visibility is recomputed right after the dummy EPG checkbox is synced, so
        // the two stay consistent.
        disableDummyEPG.setSelected(IPTVBoss.getConfig().isDisableDummyEpg());
        updateDummyAedMenuVisibility();
        use24HourTime.setSelected(IPTVBoss.getConfig().isUse24HourTime());
        showLayoutEditorEpgProgrammeCards.setSelected(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        ignorePrefixes.setSelected(IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
        numbersFirst.setSelected(IPTVBoss.getConfig().isNumbersFirstWhenSorting());
        saveSizeOnExit.setSelected(IPTVBoss.getConfig().isSaveSizeOnExit());
        openEditorAuto.setSelected(IPTVBoss.getConfig().isOpenToEditor());
        embySupport.setSelected(IPTVBoss.getConfig().isEmbySupport());
        outputOriginalNames.setSelected(IPTVBoss.getConfig().isOutputOriginalNames());
        useCuid.setSelected(IPTVBoss.getConfig().isUseCuid());
    }

    /**
     * The dummy guide and AED items, and their separator, are shown only while the dummy EPG is
     * enabled in the config. This runs from the constructor, the dummy EPG checkbox,
     * updateBossMenu and updateSettings.
     */
    private void updateDummyAedMenuVisibility() {
        boolean showDummyAedMenuItems = !IPTVBoss.getConfig().isDisableDummyEpg();
        dummyAedMenuSeparator.setVisible(showDummyAedMenuItems);
        openDummyGuideInventory.setVisible(showDummyAedMenuItems);
        openAedEditor.setVisible(showDummyAedMenuItems);
        openAedBulkUpdater.setVisible(showDummyAedMenuItems);
        openAedBulkImporter.setVisible(showDummyAedMenuItems);
        openAedBulkExporter.setVisible(showDummyAedMenuItems);
        reloadSportsData.setVisible(showDummyAedMenuItems);
        aedRefresh.setVisible(showDummyAedMenuItems);
    }

    /**
     * Looks up the EPG source by the name "DUMMY". If none is found, it shows a modal error naming
     * the requested destination and returns null, and callers stop on null.
     */
    private EpgSource findDummySourceOrAlert(String destination) {
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource != null) {
            return dummySource;
        }

        Alert alert = new Alert(AlertType.ERROR);
        IPTVBoss.initDialogOwner(alert);
        alert.setTitle("Missing Dummy EPG Source");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setHeaderText(null);
        alert.setContentText("Unable to open the " + destination + " because the DUMMY EPG source could not be found.");
        alert.showAndWait();
        return null;
    }

    /**
     * Writes one history row for a manual run and then prunes old rows. Nothing is written when
     * there is no repository or the run id is null or blank.
     */
    private static void recordSyncRunHistory(SyncRunHistoryRepository historyRepository,
                                             String runId,
                                             Long startedAt,
                                             String scheduleName,
                                             String runSource,
                                             boolean syncSources,
                                             boolean syncEpgs,
                                             boolean outputM3U,
                                             boolean outputXML,
                                             int sourceSuccessCount,
                                             int sourceFailedCount,
                                             int sourceSkippedCount,
                                             int epgSuccessCount,
                                             int epgFailedCount,
                                             int epgSkippedCount,
                                             boolean hadSuccessfulStep,
                                             boolean hadFailedStep,
                                             String notes) {
        if (historyRepository == null || runId == null || runId.isBlank()) {
            return;
        }
        // A null start time falls back to the current time, so the run is recorded with a duration
        // of about zero.
        long effectiveStartedAt = startedAt == null ? System.currentTimeMillis() : startedAt;
        // Both flags set gives "partial_success", a failure alone gives "failed", and anything
        // else gives "success", including a run where every source was skipped. For example, 2
        // successes and 1 failure give partial_success, and 0 and 0 give success.
        String status = hadFailedStep && hadSuccessfulStep
                ? "partial_success"
                : hadFailedStep ? "failed" : "success";
        try {
            historyRepository.insert(new SyncRunHistory(
                    0,
                    null,
                    scheduleName,
                    runId,
                    runSource,
                    IPTVBoss.getLocalDeviceId(),
                    effectiveStartedAt,
                    System.currentTimeMillis(),
                    status,
                    syncSources,
                    syncEpgs,
                    outputM3U,
                    outputXML,
                    sourceSuccessCount,
                    sourceFailedCount,
                    sourceSkippedCount,
                    epgSuccessCount,
                    epgFailedCount,
                    epgSkippedCount,
                    notes
            ));
            // After each insert, rows older than ten days are pruned: the cutoff is now minus
            // 864,000,000 milliseconds.
            historyRepository.pruneOlderThan(System.currentTimeMillis() - java.time.Duration.ofDays(10).toMillis());
        } catch (RuntimeException e) {
            // Runtime errors are logged at INFO level rather than rethrown, since this is called
            // from a finally block where a new exception would replace the sync's own outcome.
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Failed to record manual sync history: " + e.getMessage(), LogLevel.INFO);
            }
        }
    }
}
