/*
 * Builds and drives a JavaFX screen for managing layouts: a multi-select list of the layout
 * manager's layouts on the left, and on the right a status dashboard, a row of action buttons and
 * three collapsible settings sections. Every selection change runs updateComponents, which copies
 * the selected layout into the controls, enables or disables them, redraws the dashboard through
 * updateLayoutStatus and, for XC-enabled layouts, starts a background fetch of server run history
 * that redraws the dashboard again when it arrives. Edits flow back through saveLayout, which
 * copies the whole form into the layout, writes it to the database and then rebuilds the list with
 * that layout reselected, while a few toggles write their single property straight to the database
 * instead. Pro status is applied through lockPro and unlockPro, both queued with
 * Platform.runLater, so their text changes land after any synchronous updates made in the same
 * event.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.M3uOutputTagsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.ViewLinksDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ViewXCLoginsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpgOverride;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.AddLayout;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.GetExportName;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageLayoutUsers;
import io.github.mivivia.iptvboss.panels.listcells.LayoutCell;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.LayoutImporter;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Keeps no model state of its own apart from the cached server run history; the layout reported by
 * the list's selection model is the source that every handler reads and writes.
 */
public class LayoutsGUI {
    /**
     * Width at or above which the groups and channels sections of the dashboard sit side by side;
     * it is also used as the width while the row has not been laid out yet. For a 900 wide row
     * with a 10 gap, each of the two sections gets (900 - 10) / 2 = 445, while at 650 wide each
     * section takes the full 650 and they stack.
     */
    private static final double INVENTORY_TWO_COLUMN_BREAKPOINT = 700;
    /**
     * Root node handed out by getStackPane; it wraps the split pane that holds the list and the
     * details.
     */
    private final StackPane settingsPane;
    /**
     * Multi-select list whose items are backed by the layout manager's list; most handlers act on
     * the single item from getSelectedItem, while remove, export and the right-click toggle act on
     * every selected layout.
     */
    private final ListView<Layout> layoutList;
    private final TextField name;
    private final TextField startingChannelNumber;
    private final TextField m3uFileName;
    private final TextField epgFileName;
    private final TextField outputFolder;
    private final TextField cloudFolder;
    /**
     * Holds "All" followed by "1" to "14"; the layout stores "All" as -1 and any other entry as
     * its parsed number.
     */
    private final ComboBox<String> daysToKeep;
    /**
     * Offers priorities 0 to 9, and saveLayout copies its value into the layout only when
     * StreamPriority.isAvailable() is true.
     */
    private final ComboBox<Integer> streamPriority;
    /**
     * Label plus combo box; it is shown and laid out only while StreamPriority.isAvailable()
     * holds, which is checked again on every updateComponents.
     */
    private final VBox streamPriorityBox;
    private final Label idLabel;
    private final HBox donateBox;
    private final Label projectLabel;
    private final Button exportLayouts;
    private final Button importLayouts;
    private final Label pnLabel;
    private final CheckBox enabled;
    private final CheckBox cloudSyncEnabled;
    private final CheckBox uploadRawEPG;
    private final CheckBox uploadZippedEPG;
    private final CheckBox bossOutputEnabled;
    /**
     * Shared by the checkbox and by a wrapper pane around it, so its text still appears while the
     * checkbox is disabled; refreshBossOutputControls rewrites the text for whichever case
     * applies.
     */
    private final Tooltip bossOutputTooltip;
    private final CheckBox m3uEnabled;
    private final CheckBox preferGzippedEpgInM3u;
    private final CheckBox cleanupEmptyGroupsOnSync;
    private final CheckBox xcEnabled;
    private final Label startingChannelNumberLabel;
    private final Label m3uFileNameLabel;
    private final Label epgFileNameLabel;
    private final Label daysToKeepLabel;
    private final Button epgLayout;
    private final CheckBox overrideEpgLayout;
    private final CheckBox outputEPG;
    private final Label outputFolderLabel;
    private final CheckBox useCustomOutput;
    private final Label cloudProviderFolderLabel;
    private final Button links;
    private final Button xcLogins;
    private final Button save;
    private final Button open;
    private final Button users;
    private final Button exportLayoutButton;
    private final Button m3uTags;
    /**
     * The dashboard labels from here on are filled by updateLayoutStatus on each selection change,
     * and those given click targets open the layout editor with a matching focus.
     */
    private final Label layoutHealthLabel = new Label();
    private final Label layoutHealthReason = new Label();
    private final Label layoutTitle = new Label();
    private final Label layoutLiveGroupsTotalValue = new Label();
    private final Label layoutLiveGroupsEnabledValue = new Label();
    private final Label layoutLiveGroupsEmptyValue = new Label();
    private final Label layoutVodGroupsTotalValue = new Label();
    private final Label layoutVodGroupsEnabledValue = new Label();
    private final Label layoutVodGroupsEmptyValue = new Label();
    private final Label layoutSeriesGroupsTotalValue = new Label();
    private final Label layoutSeriesGroupsEnabledValue = new Label();
    private final Label layoutSeriesGroupsEmptyValue = new Label();
    private final Label layoutLiveChannelsTotalValue = new Label();
    private final Label layoutLiveChannelsEnabledValue = new Label();
    private final Label layoutLiveChannelsUnmappedValue = new Label();
    private final Label layoutLiveChannelsMissingLogosValue = new Label();
    private final Label layoutVodChannelsTotalValue = new Label();
    private final Label layoutVodChannelsEnabledValue = new Label();
    private final Label layoutVodChannelsUnmappedValue = new Label();
    private final Label layoutVodChannelsMissingLogosValue = new Label();
    private final Label layoutSeriesChannelsTotalValue = new Label();
    private final Label layoutSeriesChannelsEnabledValue = new Label();
    private final Label layoutSeriesChannelsUnmappedValue = new Label();
    private final Label layoutSeriesChannelsMissingLogosValue = new Label();
    private final Label layoutWarningsValue = new Label();
    private final Label layoutOutputValue = new Label();
    private final Label layoutLastAttemptValue = new Label();
    private final Label layoutLastSuccessValue = new Label();
    private final Label layoutUsersValue = new Label();
    /**
     * Last run history fetched from the server by refreshXcServerNoGuiHistory; it is replaced on
     * the FX thread and read by noGuiRunsForLayout, and these three fields are volatile because
     * the refresh thread and the FX thread both touch them.
     */
    private volatile List<SyncRunHistory> xcServerNoGuiRuns = List.of();
    /**
     * True only after a fetch returned a run history, and set back to false once the coordinator
     * is found unconfigured; while false, XC layouts get null instead of a list.
     */
    private volatile boolean xcServerNoGuiRunsLoaded;
    /**
     * Keeps at most one refresh thread running: it is set on the FX thread before the thread
     * starts and cleared in that thread's finally block, so a selection change during a fetch
     * starts no second fetch.
     */
    private volatile boolean xcServerNoGuiRefreshRunning;

    /**
     * Builds every control, wires each handler to the list's selected layout, lays out the panel
     * and finally calls updateComponents so the controls start out matching the empty selection.
     * The stage supplies the first viewport size, which picks default section states, and the
     * width that the list column is bound to.
     */
    public LayoutsGUI(Stage stage) {
        // Texts come from TextFormatter keys, and updateStrings later reapplies the same keys; the
        // player-output checkbox and the M3U tags button use fixed text instead.
        this.projectLabel = new Label(new TextFormatter().format("layouts.layouts"));
        this.exportLayouts = new Button(new TextFormatter().format("layouts.export"));
        this.importLayouts = new Button(new TextFormatter().format("layouts.import"));
        this.pnLabel = new Label(new TextFormatter().format("layouts.name"));
        this.enabled = new CheckBox(new TextFormatter().format("layouts.enabled"));
        this.cloudSyncEnabled = new CheckBox(new TextFormatter().format("layouts.cloudSync"));
        this.uploadRawEPG = new CheckBox(new TextFormatter().format("layouts.uploadXML"));
        this.uploadZippedEPG = new CheckBox(new TextFormatter().format("layouts.uploadZipped"));
        this.bossOutputEnabled = new CheckBox("Include in Boss Player Output");
        this.bossOutputTooltip = new Tooltip();
        this.m3uEnabled = new CheckBox(new TextFormatter().format("layouts.m3uOutput"));
        this.preferGzippedEpgInM3u = new CheckBox(new TextFormatter().format("layouts.preferGzippedEpgInM3u"));
        this.cleanupEmptyGroupsOnSync = new CheckBox(new TextFormatter().format("layouts.cleanupEmptyGroupsOnSync"));
        this.xcEnabled = new CheckBox(new TextFormatter().format("layouts.XCEnabled"));
        this.startingChannelNumberLabel = new Label(new TextFormatter().format("layouts.channelNumber"));
        this.m3uFileNameLabel = new Label(new TextFormatter().format("layouts.m3uFilename"));
        this.epgFileNameLabel = new Label(new TextFormatter().format("layouts.xmlFilename"));
        this.daysToKeepLabel = new Label(new TextFormatter().format("layouts.daysToKeep"));
        this.epgLayout = new Button(new TextFormatter().format("layouts.epgOverride"));
        this.overrideEpgLayout = new CheckBox(new TextFormatter().format("layouts.epgOverrideSettings"));
        this.outputEPG = new CheckBox(new TextFormatter().format("layouts.outputLayout"));
        this.outputFolderLabel = new Label(new TextFormatter().format("layouts.customOutputFolder"));
        this.useCustomOutput = new CheckBox(new TextFormatter().format("layouts.customOutput"));
        this.cloudProviderFolderLabel = new Label(new TextFormatter().format("layouts.cloudProviderFolder"));
        this.links = new Button(new TextFormatter().format("layouts.viewCloudLinks"));
        this.xcLogins = new Button(new TextFormatter().format("layouts.viewXCLogins"));
        this.save = new Button(new TextFormatter().format("layouts.saveLayout"));
        this.open = new Button(new TextFormatter().format("layouts.editLayout"));
        this.users = new Button(new TextFormatter().format("layouts.manageUsers"));
        this.exportLayoutButton = new Button(new TextFormatter().format("layouts.exportChannelList"));
        this.m3uTags = new Button("Layout M3U Tags");
        streamPriority = new ComboBox<>();
        streamPriorityBox = new VBox(3, new Label("Stream Priority"), streamPriority);
        // Non-pro users are refused only when the current count is strictly greater than
        // getMaxLayouts: with a maximum of 2, two layouts still open AddLayout and three show the
        // error with the maximum filled into the message. Pro members always reach the dialog.
        Button addProjectButton = Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 24, false, new TextFormatter().format("layouts.addLayout"));
        addProjectButton.setOnAction(e -> {
            if ((!IPTVBoss.getBossAuthorization().isProMember()) && ((IPTVBoss.getLayoutManager().getLayouts().size() > IPTVBoss.getBossAuthorization().getMaxLayouts()))) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxLayouts", "" + IPTVBoss.getBossAuthorization().getMaxLayouts()).format("layouts.maxLayouts"));
                error.show();
            } else {
                // A null argument asks AddLayout for a new layout; the duplicate button below
                // passes the selected layout instead.
                new AddLayout(null);
            }
        });
        Button removeProjectButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("layouts.removeLayout"));
        // Removal goes through ConfirmAction, which is handed removeProject as the action to run
        // together with a title, a confirmation text and an error text.
        removeProjectButton.setOnAction(e -> {
            Runnable runnable = this::removeProject;
            new ConfirmAction(new TextFormatter().format("layouts.removingLayouts"), new TextFormatter().format("layouts.removingLayoutsConfirmation"), runnable, new TextFormatter().format("errors.removingLayoutsError"));
        });

        // Uses the same count check as the add button before opening AddLayout with the selected
        // layout as its argument.
        Button duplicateProjectButton = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 24, false, "Duplicate Layout");
        duplicateProjectButton.setOnAction(e -> {
            if ((!IPTVBoss.getBossAuthorization().isProMember()) && ((IPTVBoss.getLayoutManager().getLayouts().size() > IPTVBoss.getBossAuthorization().getMaxLayouts()))) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxLayouts", "" + IPTVBoss.getBossAuthorization().getMaxLayouts()).format("layouts.maxLayouts"));
                error.show();
            } else {
                new AddLayout(getSelectedLayout());
            }
        });

        HBox projectButtons = new HBox(addProjectButton, removeProjectButton, duplicateProjectButton);
        projectButtons.setSpacing(1);
        projectButtons.setAlignment(Pos.BOTTOM_LEFT);

        HBox projectLabelBox = new HBox(projectLabel, projectButtons);
        projectLabelBox.setAlignment(Pos.CENTER_LEFT);
        projectLabelBox.setSpacing(5);

        // The list wraps the manager's own list rather than a copy, and the selection listener
        // runs updateComponents on every selection change, including the clearSelection done in
        // updateLayoutsListView.
        layoutList = new ListView<>(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        layoutList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateComponents());
        layoutList.setCellFactory(param -> new LayoutCell());
        // A double click opens the layout in the editor; a right click flips the enabled flag of
        // every selected layout, writes each one to the database and rebuilds the list with the
        // same layouts reselected. Consuming the right click keeps it from reaching further
        // handlers.
        layoutList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                openLayout(layoutList.getSelectionModel().getSelectedItem());
            } else if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<Layout> projects = layoutList.getSelectionModel().getSelectedItems();
                if (projects != null) {
                    for (Layout layout : projects) {
                        layout.setEnabled(!layout.isEnabled());
                        IPTVBoss.getDatabase().updateLayout(layout);
                    }
                    // The selection is copied into a new list because updateLayoutsListView clears
                    // the selection first, which would empty the live selected-items view before
                    // it could be used for reselection.
                    updateLayoutsListView(new ArrayList<>(projects));
                }

            }
        });
        layoutList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Exports every selected layout through GetExportName; with nothing selected the click
        // does nothing.
        exportLayouts.setOnAction(e -> {
            ObservableList<Layout> layoutsToExport = layoutList.getSelectionModel().getSelectedItems();
            if (!layoutsToExport.isEmpty()) {
                new GetExportName(layoutsToExport);
            }
        });

        // Lets the user pick a .db file, starting in the folder kept in slot 0 of the shared
        // last-location array, and stores the chosen file's parent back into that slot. The path
        // handed to LayoutImporter has ".mv.db" removed: picking /data/backup.mv.db gives
        // /data/backup.
        importLayouts.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("DB Files", "*.db"));
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }
            File file = chooser.showOpenDialog(IPTVBoss.getStage());

            if (file != null) {
                String location = file.getAbsolutePath();
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
                location = location.replace(".mv.db", "");
                // Copied into an effectively final variable so the Runnable below can capture it;
                // location itself is reassigned just above and could not be captured.
                String importPath = location;
                Runnable syncTask = () -> {
                    LayoutImporter layoutImporter = new LayoutImporter(importPath);
                    layoutImporter.importLayouts();
                };

                // ProgressWait is handed the import task together with a progress text and an
                // error text.
                new ProgressWait(null, syncTask, new TextFormatter().format("epg.importSyncing"), new TextFormatter().format("errors.layoutImportError"));
            }
        });
        HBox buttonsBox = new HBox(exportLayouts, importLayouts);
        buttonsBox.setSpacing(5);
        buttonsBox.setAlignment(Pos.CENTER);
        VBox projectControl = new VBox(projectLabelBox, layoutList, buttonsBox);
        projectControl.setFillWidth(true);
        projectControl.setMinHeight(0);
        projectControl.setMaxHeight(Double.MAX_VALUE);
        layoutList.setMinHeight(0);
        VBox.setVgrow(layoutList, Priority.ALWAYS);

        // Text fields save the whole form when Enter is pressed, through setupSaveOnEnter.
        name = new TextField("");
        name.setMaxWidth(200);
        setupSaveOnEnter(name);
        // Each click on these checkboxes saves the whole form through saveLayout, so pending text
        // edits in the fields are saved along with the toggle.
        enabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        cloudSyncEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        uploadRawEPG.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        uploadZippedEPG.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        m3uEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        // Binding managed to visible means the checkbox takes no space when
        // refreshBossOutputControls hides it.
        bossOutputEnabled.managedProperty().bind(bossOutputEnabled.visibleProperty());
        bossOutputTooltip.setWrapText(true);
        bossOutputTooltip.setMaxWidth(420);
        bossOutputEnabled.setTooltip(bossOutputTooltip);
        // Sets the flag on the layout first because saveLayout does not read this checkbox.
        // Turning it on also ticks M3U output and cloud sync, both are then disabled while
        // isBossOutputActive() holds, and saveLayout copies the ticked boxes into the layout and
        // persists it. With no selection the click does nothing.
        bossOutputEnabled.setOnAction(event -> {
            Layout layout = layoutList.getSelectionModel().getSelectedItem();
            if (layout == null) {
                return;
            }
            layout.setBossOutputEnabled(bossOutputEnabled.isSelected());
            // Only enabling pulls the other two outputs on; disabling leaves M3U output and cloud
            // sync ticked as they were, and they become editable again once isBossOutputActive()
            // is false.
            if (layout.isBossOutputEnabled()) {
                m3uEnabled.setSelected(true);
                cloudSyncEnabled.setSelected(true);
            }
            m3uEnabled.setDisable(layout.isBossOutputActive());
            cloudSyncEnabled.setDisable(layout.isBossOutputActive());
            saveLayout(layout);
        });
        xcEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        // Unlike the checkboxes above, this one saves on its action event rather than on a mouse
        // click.
        cleanupEmptyGroupsOnSync.setOnAction(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        startingChannelNumber = new TextField();
        startingChannelNumber.setMaxWidth(200);
        setupSaveOnEnter(startingChannelNumber);
        m3uFileName = new TextField();
        m3uFileName.setMaxWidth(200);
        setupSaveOnEnter(m3uFileName);
        epgFileName = new TextField();
        epgFileName.setMaxWidth(200);
        setupSaveOnEnter(epgFileName);
        daysToKeep = new ComboBox<>();
        HBox daysToKeepBox = new HBox(daysToKeepLabel, daysToKeep);
        daysToKeepBox.setSpacing(10);
        daysToKeepBox.setAlignment(Pos.CENTER_LEFT);

        // The list holds 15 entries: "All" and then "1" through "14", as strings so they can be
        // matched against the text built from a stored day count.
        ArrayList<String> dayValues = new ArrayList<>();
        dayValues.add("All");
        for (int i = 1; i <= 14; i++) {
            dayValues.add("" + i);
        }
        daysToKeep.setItems(FXCollections.observableList(dayValues));
        daysToKeep.getSelectionModel().select("All");

        // Opens EditEpgOverride for the selected layout.
        epgLayout.setOnAction(event -> updateEpgLayout());
        // Writes only the override flag straight to the database without going through saveLayout,
        // so unsaved edits in other fields are not stored by this click.
        overrideEpgLayout.setOnAction(event -> {
            layoutList.getSelectionModel().getSelectedItem().setEpgOverride(overrideEpgLayout.isSelected());
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
        });

        outputEPG.setSelected(false);
        // Sets the EPG output flag first and writes the layout at the end. When ticked, the file
        // name and days controls come on and the override controls come on only for pro members.
        // When unticked, the controls are cleared and disabled, but only the field is emptied; the
        // stored file name changes at the next saveLayout, which copies the empty text.
        outputEPG.setOnAction(event -> {
            layoutList.getSelectionModel().getSelectedItem().setOutputLayoutEpg(outputEPG.isSelected());
            if (outputEPG.isSelected()) {
                Layout layout = layoutList.getSelectionModel().getSelectedItem();
                epgFileName.setDisable(false);
                daysToKeep.setDisable(false);

                if (IPTVBoss.getBossAuthorization().isProMember()) {
                    epgLayout.setDisable(false);
                    overrideEpgLayout.setDisable(false);
                    overrideEpgLayout.setSelected(layout.isEpgOverride());
                } else {
                    epgLayout.setDisable(true);
                    overrideEpgLayout.setDisable(true);
                    overrideEpgLayout.setSelected(false);
                }
                String filename = layout.getEpgFileName();
                // An empty EPG file name is replaced on the layout right away by the layout name
                // plus ".xml", so a layout named Sports gets Sports.xml, and the database update
                // at the end of this handler stores it.
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                    layoutList.getSelectionModel().getSelectedItem().setEpgFileName(filename);
                }

                epgFileName.setText(filename);
                int days = layout.getDaysToKeep();
                // -1 is the stored form of "All"; any other count selects its own text, so 7
                // selects "7".
                if (days == -1) {
                    daysToKeep.getSelectionModel().select("All");
                } else {
                    daysToKeep.getSelectionModel().select("" + days);
                }
            } else {
                epgFileName.setDisable(true);
                daysToKeep.setDisable(true);
                epgLayout.setDisable(true);
                overrideEpgLayout.setDisable(true);
                epgFileName.setText("");
                overrideEpgLayout.setSelected(false);
                daysToKeep.getSelectionModel().select("All");
            }
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
        });

        // ComboBox fires this action whenever its value changes, including the select calls made
        // elsewhere in this class; the outputEPG check keeps those resets to "All" from writing -1
        // while EPG output is off. "All" maps to -1 and "7" to 7, written straight to the
        // database.
        daysToKeep.setOnAction(e -> {
            if (outputEPG.isSelected()) {
                int days = -1;
                if (!daysToKeep.getSelectionModel().getSelectedItem().equals("All")) {
                    days = Integer.parseInt(daysToKeep.getSelectionModel().getSelectedItem());
                }

                layoutList.getSelectionModel().getSelectedItem().setDaysToKeep(days);
                IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
            }
        });

        // Custom output folder; saveLayout normalises its text before storing it on the layout.
        outputFolder = new TextField();
        outputFolder.setMaxWidth(400);
        setupSaveOnEnter(outputFolder);
        useCustomOutput.setSelected(false);
        // Writes the custom-output flag straight to the database first. Unticking clears the field
        // and then runs saveLayout, which turns an empty field into the default folder under the
        // main folder.
        useCustomOutput.setOnAction(event -> {
            layoutList.getSelectionModel().getSelectedItem().setUseCustomOutputDirectory(useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
            if (useCustomOutput.isSelected()) {
                outputFolder.setDisable(false);
                // Ticking fills the field with the stored output directory so it can be edited;
                // the edited text is only written back when saveLayout runs.
                outputFolder.setText(layoutList.getSelectionModel().getSelectedItem().getOutputDirectory());
            } else {
                outputFolder.setDisable(true);
                outputFolder.setText("");
                saveLayout(layoutList.getSelectionModel().getSelectedItem());
            }
        });


        cloudFolder = new TextField();
        cloudFolder.setMaxWidth(400);
        setupSaveOnEnter(cloudFolder);

        // Objects.requireNonNull makes a missing donate.png resource fail while the panel is
        // built; a click on the image opens a web page through Utils.openWebpage.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView button = new ImageView(image);
        button.setPreserveRatio(true);
        button.setFitHeight(75);
        button.setOnMouseClicked(e -> {
            try {
                URL url = URI.create("https://donate.example").toURL();
                Utils.openWebpage(url);
            } catch (MalformedURLException e1) {
            }
        });

        donateBox = new HBox(button);
        donateBox.setAlignment(Pos.CENTER);
        // The box is hidden by unlockPro and shown by lockPro; binding managed to visible lets the
        // M3U section use the freed width.
        donateBox.managedProperty().bind(donateBox.visibleProperty());

        links.setOnAction(event -> new ViewLinksDialog(layoutList.getSelectionModel().getSelectedItem()));
        xcLogins.setOnAction(event -> new ViewXCLoginsDialog(layoutList.getSelectionModel().getSelectedItem()));
        // Opens the tag editor on the selected layout's tags; a null result leaves the layout
        // untouched, and any other result replaces the tags and is written straight to the
        // database.
        m3uTags.setOnAction(event -> {
            Layout selectedLayout = layoutList.getSelectionModel().getSelectedItem();
            if (selectedLayout == null) {
                return;
            }
            ArrayList<M3uOutputTag> updated = M3uOutputTagsDialog.editTags(IPTVBoss.getStage(), "Layout M3U Output Tags", selectedLayout.getM3uOutputTags());
            if (updated != null) {
                selectedLayout.setM3uOutputTags(updated);
                IPTVBoss.getDatabase().updateLayout(selectedLayout);
            }
        });
        save.setOnAction(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        open.setOnAction(event -> {
            openLayout(layoutList.getSelectionModel().getSelectedItem());

        });
        // Users, links, XC logins and channel-list export each act on the single selected layout,
        // and updateComponents disables them when there is none.
        users.setOnAction(event -> new ManageLayoutUsers(layoutList.getSelectionModel().getSelectedItem()));
        exportLayoutButton.setOnAction(e -> {
            Utils.exportLayout(layoutList.getSelectionModel().getSelectedItem());
        });

        // Action buttons wrap onto extra rows when the details pane is narrower than about 470.
        FlowPane buttons = new FlowPane(8, 5, save, open, users, links, xcLogins, exportLayoutButton);
        buttons.setPrefWrapLength(470);
        buttons.setMaxWidth(Double.MAX_VALUE);

        idLabel = new Label("");
        HBox labelBox = new HBox(pnLabel, idLabel, enabled);
        labelBox.setSpacing(5);
        labelBox.setAlignment(Pos.CENTER_LEFT);
        VBox nameBox = new VBox(labelBox, name);
        // The helper pairs the checkbox with a tooltip text shown at up to 360 wide.
        HBox cleanupEmptyGroupsBox = Utils.getToolTipHelperCheckBox("Remove layout groups only when they contain no layout channels after a successful source sync. Groups with channels remain even when sports events are not currently matched.", 360, cleanupEmptyGroupsOnSync);
        VBox syncBoxes = new VBox(cloudSyncEnabled, uploadRawEPG, uploadZippedEPG, cleanupEmptyGroupsBox);
        VBox startingChannelNumberBox = new VBox(startingChannelNumberLabel, startingChannelNumber);
        HBox syncOptionsBox = new HBox(syncBoxes, startingChannelNumberBox);
        syncOptionsBox.setSpacing(25);

        VBox m3uFilenameBox = new VBox(m3uFileNameLabel, m3uFileName);
        // Wrapped checkbox labels need their minimum height held at the preferred height;
        // otherwise a narrow pane would clip the extra lines.
        for (CheckBox option : new CheckBox[]{m3uEnabled, bossOutputEnabled, preferGzippedEpgInM3u}) {
            option.setWrapText(true);
            option.setMinHeight(Region.USE_PREF_SIZE);
            option.setMaxWidth(Double.MAX_VALUE);
        }
        // Disabled controls get no mouse events, so a disabled checkbox would never show its
        // tooltip. The checkbox sits in this pane, which carries the same tooltip, and turns
        // mouse-transparent while disabled so the pointer reaches the pane; the pane copies the
        // checkbox's visibility and drops out of layout with it.
        StackPane bossOutputHoverTarget = new StackPane(bossOutputEnabled);
        bossOutputHoverTarget.setAlignment(Pos.CENTER_LEFT);
        bossOutputHoverTarget.visibleProperty().bind(bossOutputEnabled.visibleProperty());
        bossOutputHoverTarget.managedProperty().bind(bossOutputHoverTarget.visibleProperty());
        bossOutputEnabled.mouseTransparentProperty().bind(bossOutputEnabled.disabledProperty());
        Tooltip.install(bossOutputHoverTarget, bossOutputTooltip);
        VBox m3uSectionLeftBox = new VBox(m3uEnabled, bossOutputHoverTarget, preferGzippedEpgInM3u, m3uFilenameBox, m3uTags);
        m3uSectionLeftBox.setMinWidth(0);
        HBox.setHgrow(m3uSectionLeftBox, Priority.ALWAYS);
        // The spacer pushes the donate box to the right edge of the M3U section.
        HBox m3uSectionBox = new HBox(m3uSectionLeftBox, createHorizontalSpacer(), donateBox);
        m3uSectionBox.setSpacing(5);

        VBox override = new VBox(overrideEpgLayout, epgLayout);
        override.setSpacing(5);
        override.setAlignment(Pos.CENTER_LEFT);
        HBox epgSettingsBox = new HBox(override);
        epgSettingsBox.setSpacing(10);
        epgSettingsBox.setAlignment(Pos.CENTER_LEFT);

        VBox epgFileNameBox = new VBox(epgFileNameLabel, epgFileName);

        VBox outputFolderBox = new VBox(outputFolderLabel, outputFolder);

        VBox cloudFolderBox = new VBox(cloudProviderFolderLabel, cloudFolder);

        VBox epgInfoBox = new VBox(outputEPG, epgFileNameBox, daysToKeepBox);
        epgInfoBox.setSpacing(5);
        HBox epgSectionBox = new HBox(epgInfoBox, epgSettingsBox);
        epgSectionBox.setSpacing(25);
        epgSectionBox.setAlignment(Pos.CENTER_LEFT);
        // Both output sections prefer 380 wide and the pane wraps at 780, so they share one row
        // when there is room and stack otherwise.
        m3uSectionBox.setMinWidth(0);
        m3uSectionBox.setPrefWidth(380);
        m3uSectionBox.setMaxWidth(Double.MAX_VALUE);
        epgSectionBox.setMinWidth(0);
        epgSectionBox.setPrefWidth(380);
        epgSectionBox.setMaxWidth(Double.MAX_VALUE);
        FlowPane outputFormatSections = new FlowPane(10, 10,
                m3uSectionBox, epgSectionBox);
        outputFormatSections.setMinWidth(0);
        outputFormatSections.setPrefWrapLength(780);
        outputFormatSections.setMaxWidth(Double.MAX_VALUE);

        VBox customSectionBox = new VBox(useCustomOutput, outputFolderBox, cloudFolderBox);

        // The combo box starts at 0, and updateComponents sets it to 0 again whenever nothing is
        // selected.
        streamPriority.getItems().setAll(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        streamPriority.setValue(0);
        streamPriority.setTooltip(new Tooltip("Live channel priority: 0 is lowest, 9 is highest. Group and channel overrides take precedence."));
        // Visibility is set here once and again on every updateComponents, so a change in
        // StreamPriority.isAvailable() shows up at the next selection change.
        streamPriorityBox.setVisible(StreamPriority.isAvailable());
        streamPriorityBox.setManaged(StreamPriority.isAvailable());
        HBox generalContent = new HBox(20, nameBox, streamPriorityBox);
        generalContent.setAlignment(Pos.BOTTOM_LEFT);

        // A stage not yet shown reports no positive size, so the configured scene size is used.
        // The viewport counts as compact below 900 wide or 650 tall; an 800 by 700 window is
        // compact, so Output and Advanced start collapsed. Once any section state is stored in
        // Config, the saved states win, and General defaults to expanded either way.
        double viewportWidth = stage.getWidth() > 0 ? stage.getWidth() : IPTVBoss.getConfig().getSceneWidth();
        double viewportHeight = stage.getHeight() > 0 ? stage.getHeight() : IPTVBoss.getConfig().getSceneHeight();
        boolean compactViewport = viewportWidth < 900 || viewportHeight < 650;
        boolean savedSectionState = IPTVBoss.getConfig().isLayoutManagerSectionStateStored();
        // Each section passes a Config setter so every expand or collapse is saved for the next
        // time the panel is built.
        TitledPane generalSection = createLayoutSection("General", generalContent,
                savedSectionState ? IPTVBoss.getConfig().isLayoutManagerGeneralExpanded() : true,
                IPTVBoss.getConfig()::setLayoutManagerGeneralExpanded);
        VBox outputContent = new VBox(syncOptionsBox, xcEnabled, outputFormatSections);
        outputContent.setSpacing(10);
        TitledPane outputSection = createLayoutSection("Output & Sync", outputContent,
                savedSectionState ? IPTVBoss.getConfig().isLayoutManagerOutputExpanded() : !compactViewport,
                IPTVBoss.getConfig()::setLayoutManagerOutputExpanded);
        TitledPane advancedSection = createLayoutSection("Advanced / Custom", customSectionBox,
                savedSectionState ? IPTVBoss.getConfig().isLayoutManagerAdvancedExpanded() : !compactViewport,
                IPTVBoss.getConfig()::setLayoutManagerAdvancedExpanded);

        // Header of the status dashboard: a title, plus the health badge and its reason, all set
        // by updateLayoutStatus.
        Label layoutKicker = new Label("LAYOUT STATUS");
        layoutKicker.getStyleClass().add("source-detail-kicker");
        layoutTitle.getStyleClass().add("source-detail-title");
        VBox layoutTitleBox = new VBox(4, layoutKicker, layoutTitle);
        VBox layoutStatus = createStatusBlock(layoutHealthLabel, layoutHealthReason);
        // The trailing spacer keeps the title and badge at the left of a wide header.
        HBox layoutStatusHeader = new HBox(18, layoutTitleBox, layoutStatus, createHorizontalSpacer());
        layoutStatusHeader.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(layoutStatus, Priority.SOMETIMES);
        layoutStatusHeader.getStyleClass().add("source-detail-header");

        // Clicking a group or channel column opens the editor focused on that content type; the
        // group and channel columns of one type share the same focus.
        VBox liveGroupsColumn = createMetricColumn("LIVE", "source-metric-neutral",
                createMetricRow("Total", layoutLiveGroupsTotalValue),
                createMetricRow("Enabled", layoutLiveGroupsEnabledValue),
                createMetricRow("Empty", layoutLiveGroupsEmptyValue)
        );
        VBox vodGroupsColumn = createMetricColumn("VOD", "source-metric-neutral",
                createMetricRow("Total", layoutVodGroupsTotalValue),
                createMetricRow("Enabled", layoutVodGroupsEnabledValue),
                createMetricRow("Empty", layoutVodGroupsEmptyValue)
        );
        VBox seriesGroupsColumn = createMetricColumn("SERIES", "source-metric-neutral",
                createMetricRow("Total", layoutSeriesGroupsTotalValue),
                createMetricRow("Enabled", layoutSeriesGroupsEnabledValue),
                createMetricRow("Empty", layoutSeriesGroupsEmptyValue)
        );
        VBox groupsSection = createMetricSection("GROUPS", liveGroupsColumn, vodGroupsColumn, seriesGroupsColumn);
        VBox liveChannelsColumn = createMetricColumn("LIVE", "source-metric-neutral",
                createMetricRow("Total", layoutLiveChannelsTotalValue),
                createMetricRow("Enabled", layoutLiveChannelsEnabledValue),
                createMetricRow("Unmapped", layoutLiveChannelsUnmappedValue),
                createMetricRow("Missing logos", layoutLiveChannelsMissingLogosValue)
        );
        VBox vodChannelsColumn = createMetricColumn("VOD", "source-metric-neutral",
                createMetricRow("Total", layoutVodChannelsTotalValue),
                createMetricRow("Enabled", layoutVodChannelsEnabledValue),
                createMetricRow("Unmapped", layoutVodChannelsUnmappedValue),
                createMetricRow("Missing logos", layoutVodChannelsMissingLogosValue)
        );
        VBox seriesChannelsColumn = createMetricColumn("SERIES", "source-metric-neutral",
                createMetricRow("Total", layoutSeriesChannelsTotalValue),
                createMetricRow("Enabled", layoutSeriesChannelsEnabledValue),
                createMetricRow("Unmapped", layoutSeriesChannelsUnmappedValue),
                createMetricRow("Missing logos", layoutSeriesChannelsMissingLogosValue)
        );
        VBox channelsSection = createMetricSection("CHANNELS", liveChannelsColumn, vodChannelsColumn, seriesChannelsColumn);
        VBox warningCard = createMetricCard(new Label("OTHER WARNINGS"), layoutWarningsValue, "source-metric-warning");
        VBox outputCard = createMetricCard(new Label("OUTPUT TYPES"), layoutOutputValue, "source-metric-neutral");
        outputCard.getStyleClass().add("source-output-card");
        VBox attemptCard = createMetricCard(new Label("LAST ATTEMPT"), layoutLastAttemptValue, "source-metric-neutral");
        VBox successCard = createMetricCard(new Label("LAST SUCCESS"), layoutLastSuccessValue, "source-metric-positive");
        VBox usersCard = createMetricCard(new Label("USERS"), layoutUsersValue, "source-metric-neutral");
        liveGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.LIVE_GROUPS));
        vodGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.VOD_GROUPS));
        seriesGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.SERIES_GROUPS));
        liveChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.LIVE_GROUPS));
        vodChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.VOD_GROUPS));
        seriesChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.SERIES_GROUPS));
        // Single values open narrower views, such as empty live groups or unmapped channels;
        // makeMetricClickTarget consumes the click so the column handler underneath does not also
        // fire.
        makeMetricClickTarget(layoutLiveGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_LIVE_GROUPS);
        makeMetricClickTarget(layoutVodGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_VOD_GROUPS);
        makeMetricClickTarget(layoutSeriesGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_SERIES_GROUPS);
        makeMetricClickTarget(layoutLiveChannelsUnmappedValue, LayoutHealthPresentation.Focus.UNMAPPED);
        makeMetricClickTarget(layoutLiveChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_LIVE_LOGOS);
        makeMetricClickTarget(layoutVodChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_VOD_LOGOS);
        makeMetricClickTarget(layoutSeriesChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_SERIES_LOGOS);
        // The summary cards have no narrower view and open the editor with focus ALL.
        warningCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        outputCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        attemptCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        successCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        usersCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        // Groups and channels sit side by side or stacked depending on width, through
        // createResponsiveSectionRow.
        FlowPane layoutInventorySections = createResponsiveSectionRow(groupsSection, channelsSection);
        FlowPane layoutOutputCards = new FlowPane(10, 10,
                warningCard, outputCard, attemptCard, successCard, usersCard);
        layoutOutputCards.setPrefWrapLength(620);
        layoutOutputCards.setMaxWidth(Double.MAX_VALUE);

        // The dashboard comes first and sits outside the scroll pane, so it stays in view while
        // the settings scroll.
        VBox layoutStatusDashboard = new VBox(10, layoutStatusHeader, layoutInventorySections, layoutOutputCards);
        layoutStatusDashboard.setFillWidth(true);
        DashboardDensity.bind(layoutStatusDashboard);
        VBox settingsContent = new VBox(generalSection, outputSection, advancedSection);
        settingsContent.setSpacing(10);
        settingsContent.setFillWidth(true);
        settingsContent.setMinWidth(0);
        settingsContent.setMaxWidth(Double.MAX_VALUE);
        // The settings scroll only vertically; fit-to-width makes the content follow the viewport
        // width, so the FlowPanes inside wrap instead of overflowing sideways.
        ScrollPane settingsScroll = new ScrollPane(settingsContent);
        settingsScroll.setFitToWidth(true);
        settingsScroll.setFitToHeight(false);
        settingsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        settingsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        settingsScroll.setMinSize(0, 0);
        settingsScroll.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        settingsScroll.getStyleClass().add("layout-settings-scroll");

        // Only the scroll pane is set to grow vertically, so it absorbs extra height below the
        // dashboard and the buttons.
        VBox layoutDetails = new VBox(layoutStatusDashboard, buttons, settingsScroll);
        layoutDetails.setSpacing(10);
        layoutDetails.setPadding(new Insets(10, 10, 10, 10));
        layoutDetails.setFillWidth(true);
        layoutDetails.setMinWidth(0);
        layoutDetails.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(settingsScroll, Priority.ALWAYS);

        // The divider starts at a quarter, the list's preferred width tracks a quarter of the
        // stage width with a floor of 150, and because the list is not resized with the parent,
        // window resizes go to the details side.
        SplitPane projectContent = new SplitPane(projectControl, layoutDetails);
        projectContent.setDividerPositions(0.25);
        projectContent.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        projectContent.setPadding(new Insets(10, 10, 10, 10));

        projectControl.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));
        projectControl.setMinWidth(150);

        SplitPane.setResizableWithParent(projectControl, false);
        SplitPane.setResizableWithParent(layoutDetails, true);

        settingsPane = new StackPane(projectContent);
        // Runs with nothing selected yet, so every edit control starts disabled and the dashboard
        // shows its empty state.
        updateComponents();
    }

    /**
     * Creates a non-animated titled section that may shrink to zero width. setExpanded runs before
     * the listener is added, so the starting state is not written back to Config.
     */
    private TitledPane createLayoutSection(String title, Node content, boolean expanded, Consumer<Boolean> expandedSaver) {
        TitledPane section = new TitledPane(title, content);
        section.getStyleClass().add("layout-settings-section");
        section.setExpanded(expanded);
        section.setAnimated(false);
        section.setMaxWidth(Double.MAX_VALUE);
        section.setMinWidth(0);
        // After construction, every toggle passes the new expanded value to the saver.
        section.expandedProperty().addListener((observable, oldValue, newValue) ->
                expandedSaver.accept(newValue));
        return section;
    }

    private void updateEpgLayout() {
        new EditEpgOverride(layoutList.getSelectionModel().getSelectedItem());
    }

    /**
     * Pressing Enter saves the whole form, not just this field, and then focus is requested back
     * on the field the user was typing in.
     */
    private void setupSaveOnEnter(TextField textField) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveLayout(layoutList.getSelectionModel().getSelectedItem());
                textField.requestFocus();
            }
        });
    }


    /**
     * Region that takes any spare width in an HBox.
     */
    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Asks the menu bar to switch to the layout editor pane, then queues the selection restore
     * with runLater so it runs after the current event; the editor is given this layout's ID, two
     * empty lists and null. A null layout does nothing.
     */
    private void openLayout(Layout selectedItem) {
        if (selectedItem == null) return;
        IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
        Platform.runLater(() ->
                IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(
                        selectedItem.getLayoutId(),
                        Collections.emptyList(),
                        Collections.emptyList(),
                        null));
    }

    /**
     * Opens the single selected layout with a dashboard focus; nothing happens without a
     * selection.
     */
    private void openLayoutWithFocus(LayoutHealthPresentation.Focus focus) {
        openLayout(layoutList.getSelectionModel().getSelectedItem(), focus);
    }

    /**
     * Same switch to the editor as openLayout, but the queued call asks the editor to focus the
     * health view named by focus for this layout.
     */
    private void openLayout(Layout selectedItem, LayoutHealthPresentation.Focus focus) {
        if (selectedItem == null) return;
        IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
        Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().focusLayoutHealth(selectedItem, focus));
    }

    /**
     * Builds a clickable dashboard card: a wrapping label over a value, with the value wrapped too
     * when it is a Labeled, and the given style class added after the shared card class.
     */
    private static VBox createMetricCard(Label label, Node value, String styleClass) {
        label.getStyleClass().add("source-metric-label");
        label.setWrapText(true);
        if (value instanceof Labeled) {
            ((Labeled) value).setWrapText(true);
        }
        value.getStyleClass().add("source-metric-value");
        VBox card = new VBox(6, label, value);
        card.setMinWidth(0);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setCursor(Cursor.HAND);
        card.getStyleClass().addAll("source-metric-card", styleClass);
        return card;
    }

    /**
     * Lays the columns out in one grid row with equal percentage widths, so three columns get 100
     * / 3 = 33.3 percent each whatever their content; minimum widths of 0 let them shrink below
     * their text.
     */
    private static VBox createMetricSection(String title, VBox... columns) {
        Label sectionTitle = new Label(title);
        sectionTitle.getStyleClass().add("dashboard-section-title");
        GridPane columnGrid = new GridPane();
        columnGrid.setHgap(10);
        columnGrid.setVgap(6);
        columnGrid.setMinWidth(0);
        columnGrid.setMaxWidth(Double.MAX_VALUE);
        for (int index = 0; index < columns.length; index++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(100.0 / columns.length);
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
     * Fixes each section's preferred and maximum width from the row width, and the listener
     * recomputes them on every width change. Side by side, each section gets the width minus one
     * gap, divided by the number of sections and floored at 0; below the breakpoint each gets the
     * full width, which makes the FlowPane put them on separate rows.
     */
    private static FlowPane createResponsiveSectionRow(VBox... sections) {
        FlowPane row = new FlowPane(10, 10);
        row.getChildren().addAll(sections);
        row.setPrefWrapLength(700);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        Runnable resizeSections = () -> {
            // A row not yet laid out reports width 0, so the breakpoint width is used and the
            // sections start side by side until the real width arrives.
            double availableWidth = row.getWidth() > 0 ? row.getWidth() : INVENTORY_TWO_COLUMN_BREAKPOINT;
            boolean sideBySide = availableWidth >= INVENTORY_TWO_COLUMN_BREAKPOINT;
            double sectionWidth = sideBySide
                    ? Math.max(0, (availableWidth - row.getHgap()) / sections.length)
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
     * Builds a column headed by a title with its rows beneath; the hand cursor marks the whole
     * column as clickable.
     */
    private static VBox createMetricColumn(String title, String styleClass, HBox... rows) {
        Label columnTitle = new Label(title);
        columnTitle.getStyleClass().add("dashboard-column-title");
        VBox column = new VBox(4);
        column.getChildren().add(columnTitle);
        column.getChildren().addAll(rows);
        column.setFillWidth(true);
        column.setMinWidth(0);
        column.setMaxWidth(Double.MAX_VALUE);
        column.getStyleClass().addAll("dashboard-metric-column", styleClass);
        column.setCursor(Cursor.HAND);
        return column;
    }

    /**
     * The value is set to grow always and the title only sometimes, so extra width goes to the
     * value; both wrap and can shrink to 0.
     */
    private static HBox createMetricRow(String title, Label value) {
        Label metricTitle = new Label(title);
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
     * Gives every label the same text and strips any earlier semantic colour, as setMetricValue
     * does with active false.
     */
    private static void setLayoutMetricValues(String value, Label... labels) {
        for (Label label : labels) {
            setMetricValue(label, value, null, false);
        }
    }

    /**
     * Removes all three semantic classes before adding one, so colours never pile up across
     * selections; a class is added only when active and a class name is given. With 3 empty live
     * groups the warning class is added, and a later layout with 0 removes it.
     */
    private static void setMetricValue(Label label, String value, String semanticStyleClass, boolean active) {
        label.setText(value);
        label.getStyleClass().removeAll(
                "dashboard-metric-positive-value",
                "dashboard-metric-warning-value",
                "dashboard-metric-danger-value");
        if (active && semanticStyleClass != null) {
            label.getStyleClass().add(semanticStyleClass);
        }
    }

    /**
     * Consuming the click keeps the enclosing column from opening the editor a second time with
     * its broader focus.
     */
    private void makeMetricClickTarget(Label value, LayoutHealthPresentation.Focus focus) {
        value.setCursor(Cursor.HAND);
        value.setOnMouseClicked(event -> {
            openLayoutWithFocus(focus);
            event.consume();
        });
    }

    /**
     * Styles the badge and the reason; the reason wraps at 320 wide and the block never narrows
     * below 150.
     */
    private static VBox createStatusBlock(Label status, Label reason) {
        status.getStyleClass().add("source-health-badge");
        reason.getStyleClass().add("source-health-reason");
        reason.setWrapText(true);
        reason.setMaxWidth(320);
        VBox block = new VBox(4, status, reason);
        block.setMinWidth(150);
        block.getStyleClass().add("source-health-block");
        return block;
    }

    /**
     * With no selection, fills every value with placeholders and shows a neutral state; otherwise
     * a summary fills the title, badge, counters, warnings, output text and tooltips.
     */
    private void updateLayoutStatus(Layout layout) {
        if (layout == null) {
            layoutTitle.setText("No layout selected");
            applyLayoutHealth(new LayoutHealthPresentation.State(
                    LayoutHealthPresentation.Level.NEUTRAL,
                    "Select a layout to view its status and inventory."));
            setLayoutMetricValues("—",
                    layoutLiveGroupsTotalValue, layoutLiveGroupsEnabledValue, layoutLiveGroupsEmptyValue,
                    layoutVodGroupsTotalValue, layoutVodGroupsEnabledValue, layoutVodGroupsEmptyValue,
                    layoutSeriesGroupsTotalValue, layoutSeriesGroupsEnabledValue, layoutSeriesGroupsEmptyValue,
                    layoutLiveChannelsTotalValue, layoutLiveChannelsEnabledValue, layoutLiveChannelsUnmappedValue,
                    layoutLiveChannelsMissingLogosValue, layoutVodChannelsTotalValue, layoutVodChannelsEnabledValue,
                    layoutVodChannelsUnmappedValue, layoutVodChannelsMissingLogosValue, layoutSeriesChannelsTotalValue,
                    layoutSeriesChannelsEnabledValue, layoutSeriesChannelsUnmappedValue,
                    layoutSeriesChannelsMissingLogosValue);
            layoutWarningsValue.setText("—");
            layoutOutputValue.setText("—");
            layoutLastAttemptValue.setText("Never");
            layoutLastSuccessValue.setText("Never");
            layoutUsersValue.setText("—");
            return;
        }

        // XC-enabled layouts use the richer forLayout overload, given attention checks from
        // config, a lookup of layouts by ID and the server run history, which is null until a
        // fetch has succeeded; other layouts use the plain overload.
        LayoutHealthPresentation.Summary summary = layout.isXCEnabled()
                ? LayoutHealthPresentation.forLayout(layout,
                        LayoutHealthPresentation.AttentionChecks.fromConfig(),
                        IPTVBoss.getLayoutManager()::getLayout,
                        noGuiRunsForLayout(layout))
                : LayoutHealthPresentation.forLayout(layout);

        // A layout named Sports with ID 4 is titled "Sports (ID = 4)".
        layoutTitle.setText(layout.getName() + " (ID = " + layout.getLayoutId() + ")");
        applyLayoutHealth(summary.state());
        setMetricValue(layoutLiveGroupsTotalValue, String.valueOf(summary.liveGroups()), null, false);
        setMetricValue(layoutLiveGroupsEnabledValue, String.valueOf(summary.enabledLiveGroups()),
                "dashboard-metric-positive-value", summary.enabledLiveGroups() > 0);
        setMetricValue(layoutLiveGroupsEmptyValue, String.valueOf(summary.emptyLiveGroups()),
                "dashboard-metric-warning-value", summary.emptyLiveGroups() > 0);
        setMetricValue(layoutVodGroupsTotalValue, String.valueOf(summary.vodGroups()), null, false);
        setMetricValue(layoutVodGroupsEnabledValue, String.valueOf(summary.enabledVodGroups()),
                "dashboard-metric-positive-value", summary.enabledVodGroups() > 0);
        setMetricValue(layoutVodGroupsEmptyValue, String.valueOf(summary.emptyVodGroups()),
                "dashboard-metric-warning-value", summary.emptyVodGroups() > 0);
        setMetricValue(layoutSeriesGroupsTotalValue, String.valueOf(summary.seriesGroups()), null, false);
        setMetricValue(layoutSeriesGroupsEnabledValue, String.valueOf(summary.enabledSeriesGroups()),
                "dashboard-metric-positive-value", summary.enabledSeriesGroups() > 0);
        setMetricValue(layoutSeriesGroupsEmptyValue, String.valueOf(summary.emptySeriesGroups()),
                "dashboard-metric-warning-value", summary.emptySeriesGroups() > 0);

        setMetricValue(layoutLiveChannelsTotalValue, String.valueOf(summary.liveChannels()), null, false);
        setMetricValue(layoutLiveChannelsEnabledValue, String.valueOf(summary.enabledLiveChannels()),
                "dashboard-metric-positive-value", summary.enabledLiveChannels() > 0);
        setMetricValue(layoutLiveChannelsUnmappedValue, String.valueOf(summary.unmappedChannels()),
                "dashboard-metric-danger-value", summary.unmappedChannels() > 0);
        setMetricValue(layoutLiveChannelsMissingLogosValue, String.valueOf(summary.missingLiveLogos()),
                "dashboard-metric-warning-value", summary.missingLiveLogos() > 0);
        setMetricValue(layoutVodChannelsTotalValue, String.valueOf(summary.vodChannels()), null, false);
        setMetricValue(layoutVodChannelsEnabledValue, String.valueOf(summary.enabledVodChannels()),
                "dashboard-metric-positive-value", summary.enabledVodChannels() > 0);
        // Unmapped is only counted for live channels; the VOD and series cells always read N/A
        // with no colour.
        setMetricValue(layoutVodChannelsUnmappedValue, "N/A", null, false);
        setMetricValue(layoutVodChannelsMissingLogosValue, String.valueOf(summary.missingVodLogos()),
                "dashboard-metric-warning-value", summary.missingVodLogos() > 0);
        setMetricValue(layoutSeriesChannelsTotalValue, String.valueOf(summary.seriesChannels()), null, false);
        setMetricValue(layoutSeriesChannelsEnabledValue, String.valueOf(summary.enabledSeriesChannels()),
                "dashboard-metric-positive-value", summary.enabledSeriesChannels() > 0);
        setMetricValue(layoutSeriesChannelsUnmappedValue, "N/A", null, false);
        setMetricValue(layoutSeriesChannelsMissingLogosValue, String.valueOf(summary.missingSeriesLogos()),
                "dashboard-metric-warning-value", summary.missingSeriesLogos() > 0);

        // The warnings cell takes the danger class unless formatWarnings returned exactly "None".
        String warnings = formatWarnings(summary);
        setMetricValue(layoutWarningsValue, warnings, "dashboard-metric-danger-value", !warnings.equals("None"));
        String configuredOutputTypes = LayoutHealthPresentation.configuredOutputTypes(layout);
        // The output cell pairs the configured types with the last status passed through
        // prettifyStatus, joined by a middle dot.
        layoutOutputValue.setText(configuredOutputTypes + " · " + prettifyStatus(summary.outputStatus()));
        layoutLastAttemptValue.setText(summary.lastAttempt());
        layoutLastSuccessValue.setText(summary.lastSuccess());
        layoutUsersValue.setText(String.valueOf(summary.assignedUsers()));
        // Tooltips are rebuilt on every refresh so their counts match the current summary.
        Tooltip unmappedTooltip = new Tooltip("Click to open enabled live channels without a usable EPG mapping.");
        layoutLiveChannelsUnmappedValue.setTooltip(unmappedTooltip);

        layoutVodChannelsUnmappedValue.setTooltip(new Tooltip("VOD content is not EPG-mappable."));
        layoutSeriesChannelsUnmappedValue.setTooltip(new Tooltip("Series content is not EPG-mappable."));
        layoutLiveChannelsMissingLogosValue.setTooltip(new Tooltip("Click to open enabled live channels without a logo."));
        layoutVodChannelsMissingLogosValue.setTooltip(new Tooltip("Click to open enabled VOD content without a logo."));
        layoutSeriesChannelsMissingLogosValue.setTooltip(new Tooltip("Click to open enabled series content without a logo."));
        layoutWarningsValue.setTooltip(new Tooltip("Broken links: " + summary.brokenLinks()
                + " · Missing source channels: " + summary.missingSourceChannels()
                + " · Duplicate custom numbers: " + summary.duplicateChannelNumbers()));
        // A non-blank output error is added to the output tooltip on its own line.
        if (!summary.outputError().isBlank()) {
            layoutOutputValue.setTooltip(new Tooltip("Configured: " + configuredOutputTypes
                    + " · Last output: " + summary.outputTypes() + "\n" + summary.outputError()));
        } else {
            layoutOutputValue.setTooltip(new Tooltip("Configured: " + configuredOutputTypes
                    + " · Last output: " + summary.outputTypes()));
        }
    }

    /**
     * Returns the cached history only while it is loaded and the coordinator is configured,
     * otherwise null; the list is not filtered by layout here.
     */
    private List<SyncRunHistory> noGuiRunsForLayout(Layout layout) {
        return xcServerNoGuiRunsLoaded && IPTVBoss.getXcCloudSyncCoordinator().isConfigured()
                ? xcServerNoGuiRuns : null;
    }

    /**
     * Removing every class starting with source-health- clears the previous level's class along
     * with the badge class, which is then added back with the new state's class.
     */
    private void applyLayoutHealth(LayoutHealthPresentation.State state) {
        layoutHealthLabel.setText(state.label());
        layoutHealthLabel.getStyleClass().removeIf(style -> style.startsWith("source-health-"));
        layoutHealthLabel.getStyleClass().addAll("source-health-badge", state.styleClass());
        layoutHealthReason.setText(state.reason());
    }

    /**
     * Joins only the nonzero counts with a middle dot: 2 broken links and 1 duplicate give "Broken
     * links 2 · Duplicate numbers 1". With all zero it returns "None", the exact text
     * updateLayoutStatus checks.
     */
    private String formatWarnings(LayoutHealthPresentation.Summary summary) {
        ArrayList<String> warnings = new ArrayList<>();
        if (summary.brokenLinks() > 0) {
            warnings.add("Broken links " + summary.brokenLinks());
        }
        if (summary.missingSourceChannels() > 0) {
            warnings.add("Missing source " + summary.missingSourceChannels());
        }
        if (summary.duplicateChannelNumbers() > 0) {
            warnings.add("Duplicate numbers " + summary.duplicateChannelNumbers());
        }
        return warnings.isEmpty() ? "None" : String.join(" · ", warnings);
    }

    /**
     * Null or blank gives "Never generated". Otherwise the trimmed status is split on underscores,
     * empty pieces from doubled underscores are skipped, and each piece is capitalised and joined
     * with spaces: "partial__SUCCESS" becomes "Partial Success".
     */
    private String prettifyStatus(String status) {
        if (status == null || status.isBlank()) {
            return "Never generated";
        }
        String[] parts = status.trim().split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
        }
        return result.toString();
    }

    /**
     * Works on a snapshot of the selection so the loop does not read the live selection view while
     * layouts are removed; the list rebuild is then queued on the FX thread with no layouts to
     * reselect.
     */
    private void removeProject() {
        ArrayList<Layout> layouts = new ArrayList<>(layoutList.getSelectionModel().getSelectedItems());
        for (Layout layout : layouts) {
            IPTVBoss.getLayoutManager().removeLayout(layout);
        }
        Platform.runLater(() -> this.updateLayoutsListView(null));
    }

    /**
     * Copies the selected layout into every control. Stream priority and the dashboard are set
     * first and the XC history fetch is started; the edit controls follow, and
     * refreshBossOutputControls runs last because it resets the disabled state of M3U output and
     * cloud sync set earlier.
     */
    private void updateComponents() {
        Layout selectedLayout = layoutList.getSelectionModel().getSelectedItem();
        streamPriorityBox.setVisible(StreamPriority.isAvailable());
        streamPriorityBox.setManaged(StreamPriority.isAvailable());
        streamPriority.setDisable(!StreamPriority.isAvailable() || selectedLayout == null);
        // With no selection the priority box shows 0 and is disabled.
        streamPriority.setValue(selectedLayout == null ? 0 : selectedLayout.getStreamPriority());
        updateLayoutStatus(selectedLayout);
        // The dashboard above was drawn with whatever history is cached; when this fetch finishes,
        // the dashboard is drawn again.
        refreshXcServerNoGuiHistory(selectedLayout);
        if (selectedLayout != null) {

            name.setDisable(false);
            cloudSyncEnabled.setDisable(false);
            uploadRawEPG.setDisable(false);
            uploadZippedEPG.setDisable(false);
            m3uFileName.setDisable(false);

            // Export buttons are only turned on here for pro members; for others they keep
            // whatever state they had, which the no-selection branch sets to disabled.
            if (IPTVBoss.getBossAuthorization().isProMember()) {
                exportLayoutButton.setDisable(false);
                exportLayouts.setDisable(false);
            }
            startingChannelNumber.setDisable(false);
            outputEPG.setDisable(false);
            m3uEnabled.setDisable(false);
            preferGzippedEpgInM3u.setDisable(false);
            cleanupEmptyGroupsOnSync.setDisable(false);
            xcEnabled.setDisable(false);
            useCustomOutput.setDisable(false);
            cloudFolder.setDisable(false);
            enabled.setDisable(false);
            Layout layout = selectedLayout;
            // Links need M3U output and XC logins need XC enabled, so each button is enabled only
            // when its output is on for the stored layout.
            links.setDisable(!layout.isM3UEnabled());
            xcLogins.setDisable(!layout.isXCEnabled());
            save.setDisable(false);
            open.setDisable(false);
            m3uTags.setDisable(false);
            // Managing users is offered only when the source manager has more than one user.
            users.setDisable(IPTVBoss.getSourceManager().getUsers().size() <= 1);

            name.setText(layout.getName());
            enabled.setSelected(layout.isEnabled());
            cloudSyncEnabled.setSelected(layout.isCloudSyncEnabled());
            uploadRawEPG.setSelected(layout.isUploadRawEPG());
            uploadZippedEPG.setSelected(layout.isUploadZippedEPG());
            m3uEnabled.setSelected(layout.isM3UEnabled());
            // The player-output box is ticked here, while its enabled state and tooltip come from
            // refreshBossOutputControls at the end.
            bossOutputEnabled.setSelected(layout.isBossOutputEnabled());
            m3uEnabled.setDisable(layout.isBossOutputActive());
            cloudSyncEnabled.setDisable(layout.isBossOutputActive());
            preferGzippedEpgInM3u.setSelected(layout.isPreferGzippedEpgInM3u());
            cleanupEmptyGroupsOnSync.setSelected(layout.isCleanupEmptyGroupsOnSync());
            xcEnabled.setSelected(layout.isXCEnabled());
            m3uFileName.setText(layout.getM3uFileName());
            epgFileName.setText(layout.getEpgFileName());
            cloudFolder.setText(layout.getCloudFolder());
            // Uses the same ID format as the dashboard title, for example "(ID = 4)"; "()" is
            // shown with nothing selected.
            idLabel.setText("(ID = " + layout.getLayoutId() + ")");
            useCustomOutput.setSelected(layout.isUseCustomOutputDirectory());
            startingChannelNumber.setText("" + layout.getStartingChannelNumber());
            // The folder field shows the stored directory only while custom output is on, so with
            // it off saveLayout sees an empty field and stores the default folder.
            if (useCustomOutput.isSelected()) {
                outputFolder.setText(layout.getOutputDirectory());
            } else {
                outputFolder.setText("");
            }

            outputEPG.setSelected(layout.isOutputLayoutEpg());
            if (outputEPG.isSelected()) {
                epgFileName.setDisable(false);
                daysToKeep.setDisable(false);
                if (IPTVBoss.getBossAuthorization().isProMember()) {
                    epgLayout.setDisable(false);
                    overrideEpgLayout.setDisable(false);
                    overrideEpgLayout.setSelected(layout.isEpgOverride());
                } else {
                    epgLayout.setDisable(true);
                    overrideEpgLayout.setDisable(true);
                    overrideEpgLayout.setSelected(false);
                }
                // Unlike the outputEPG handler, the default name built here (layout name plus
                // ".xml") is only shown in the field; it reaches the layout at the next
                // saveLayout.
                String filename = layout.getEpgFileName();
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                }

                epgFileName.setText(filename);
                int days = layout.getDaysToKeep();
                if (days == -1) {
                    daysToKeep.getSelectionModel().select("All");
                } else {
                    daysToKeep.getSelectionModel().select("" + days);
                }
            } else {
                epgFileName.setDisable(true);
                daysToKeep.setDisable(true);
                epgLayout.setDisable(true);
                overrideEpgLayout.setDisable(true);
                epgFileName.setText("");
                overrideEpgLayout.setSelected(false);
                daysToKeep.getSelectionModel().select("All");
            }

        } else {
            // With nothing selected, every edit control is disabled and cleared; stream priority
            // and the player-output box are handled at the top and bottom of this method.
            name.setDisable(true);
            enabled.setDisable(true);
            cloudSyncEnabled.setDisable(true);
            startingChannelNumber.setDisable(true);
            uploadRawEPG.setDisable(true);
            uploadZippedEPG.setDisable(true);
            outputEPG.setDisable(true);
            daysToKeep.setDisable(true);
            epgLayout.setDisable(true);
            overrideEpgLayout.setDisable(true);
            m3uFileName.setDisable(true);
            epgFileName.setDisable(true);
            m3uEnabled.setDisable(true);
            preferGzippedEpgInM3u.setDisable(true);
            cleanupEmptyGroupsOnSync.setDisable(true);
            xcEnabled.setDisable(true);
            useCustomOutput.setDisable(true);
            cloudFolder.setDisable(true);
            links.setDisable(true);
            xcLogins.setDisable(true);
            save.setDisable(true);
            open.setDisable(true);
            m3uTags.setDisable(true);
            users.setDisable(true);
            exportLayoutButton.setDisable(true);
            exportLayouts.setDisable(true);

            name.setText("");
            enabled.setSelected(false);
            cloudSyncEnabled.setSelected(false);
            uploadRawEPG.setSelected(false);
            uploadZippedEPG.setSelected(false);
            m3uFileName.setText("");
            preferGzippedEpgInM3u.setSelected(false);
            cleanupEmptyGroupsOnSync.setSelected(false);
            epgFileName.setText("");
            cloudFolder.setText("");
            outputFolder.setText("");
            idLabel.setText("()");
            startingChannelNumber.setText("");
            useCustomOutput.setSelected(false);
            outputEPG.setSelected(false);
        }
        refreshBossOutputControls();
    }

    /**
     * Reapplies the lock state each time the pane is fetched; the changes are queued, so they land
     * after the caller has the pane.
     */
    public StackPane getStackPane() {
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return settingsPane;
    }

    /**
     * Clears the selection, which already runs updateComponents through the listener, swaps in the
     * manager's current list, reselects the given layouts, refreshes the cells and syncs the
     * controls once more. Null leaves nothing selected.
     */
    public void updateLayoutsListView(ArrayList<Layout> layouts) {
        layoutList.getSelectionModel().clearSelection();
        // Rewrapping the manager's list makes layouts added or removed there since the last
        // rebuild appear in the list.
        layoutList.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (layouts != null) {
            for (Layout layout : layouts) {
                // select(Object) looks the layout up in the new items, so a layout no longer in
                // the manager's list is not selected.
                layoutList.getSelectionModel().select(layout);
            }
        }
        layoutList.refresh();
        updateComponents();
    }

    /**
     * Region that takes any spare height in a VBox.
     */
    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Refreshes the cells at once and queues the control sync for the FX thread.
     */
    public void update() {
        layoutList.refresh();
        Runnable run = this::updateComponents;
        Platform.runLater(run);
    }

    /**
     * Copies the whole form into the layout, writes it and queues a list rebuild that reselects
     * it; null does nothing. The starting number is parsed first, so "101" passes while "" or "1a"
     * only shows an alert. Player output, EPG output, days, override and tags are not read here;
     * their own handlers store them.
     */
    public void saveLayout(Layout layout) {
        if (layout != null) {
            int startingNumber;
            try {
                startingNumber = Integer.parseInt(startingChannelNumber.getText());
            } catch (NumberFormatException e) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText("The starting channel number must be a whole number.");
                error.show();
                return;
            }
            // Stream priority is left unchanged on the layout while the feature is unavailable.
            if (StreamPriority.isAvailable()) {
                layout.setStreamPriority(streamPriority.getValue());
            }
            layout.setName(name.getText());
            layout.setEnabled(enabled.isSelected());
            layout.setCloudSyncEnabled(cloudSyncEnabled.isSelected());
            layout.setUploadRawEPG(uploadRawEPG.isSelected());
            layout.setUploadZippedEPG(uploadZippedEPG.isSelected());
            layout.setM3uFileName(m3uFileName.getText());
            layout.setEpgFileName(epgFileName.getText());
            String cloudFolderString = cloudFolder.getText();

            // Blank or non-numeric text was rejected above, before any field was copied.
            layout.setStartingChannelNumber(startingNumber);

            layout.setXCEnabled(xcEnabled.isSelected());
            layout.setM3UEnabled(m3uEnabled.isSelected());
            layout.setPreferGzippedEpgInM3u(preferGzippedEpgInM3u.isSelected());
            layout.setCleanupEmptyGroupsOnSync(cleanupEmptyGroupsOnSync.isSelected());

            // startingChar and last come from the text as typed, before any slash is added:
            // "shows" becomes "/shows/", "/" stays "/" because the length check skips the trailing
            // slash for it, and an empty field stores "/".
            if (!cloudFolderString.isEmpty()) {
                String startingChar = "" + cloudFolderString.charAt(0);
                String last = "" + cloudFolderString.charAt(cloudFolderString.length() - 1);
                if (!startingChar.equalsIgnoreCase("/")) {
                    cloudFolderString = "/" + cloudFolderString;
                }

                if (cloudFolderString.length() > 1 && !last.equalsIgnoreCase("/")) {
                    cloudFolderString = cloudFolderString + "/";
                }

                layout.setCloudFolder(cloudFolderString);
            } else {
                layout.setCloudFolder("/");
            }

            String outputFolderString = outputFolder.getText();
            if (!outputFolderString.isEmpty()) {
                // The regex "\\\\" matches one backslash, so C:\out becomes C:/out and then
                // C:/out/ after the trailing slash check; a lone "/" is kept as it is.
                outputFolderString = outputFolderString.replaceAll("\\\\", "/");

                String last = "" + outputFolderString.charAt(outputFolderString.length() - 1);
                if (outputFolderString.length() > 1 && !last.equalsIgnoreCase("/")) {
                    outputFolderString = outputFolderString + "/";
                }

                layout.setOutputDirectory(outputFolderString);
            } else {
                // An empty field stores the main folder followed by "output" and the platform
                // separator.
                layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output" + File.separatorChar);
            }
            layout.setUseCustomOutputDirectory(useCustomOutput.isSelected());

            IPTVBoss.getDatabase().updateLayout(layout);
            // The rebuild is queued so it runs after this handler; it reselects the saved layout
            // and resyncs every control from it.
            Platform.runLater(() -> updateLayoutsListView(new ArrayList<>(Collections.singletonList(layout))));
        }
    }

    /**
     * Stores each layout's position in the list as its order and writes every layout, so it
     * belongs after the list items have been rearranged.
     */
    public void saveLayoutsOrder() {
        for (Layout layout : layoutList.getItems()) {
            // Order values follow list position: the first item gets 0, the second 1, and so on.
            layout.setOrder(layoutList.getItems().indexOf(layout));
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * Returns the item reported by getSelectedItem, or null when nothing is selected.
     */
    public Layout getSelectedLayout() {
        return layoutList.getSelectionModel().getSelectedItem();
    }

    /**
     * Skips layouts that are null or not XC-enabled, and an unconfigured coordinator clears the
     * cache so noGuiRunsForLayout returns null. Otherwise a single thread asks the server for
     * status; the parsed result is stored on the FX thread and the dashboard is redrawn.
     */
    private void refreshXcServerNoGuiHistory(Layout selectedLayout) {
        if (selectedLayout == null || !selectedLayout.isXCEnabled()) {
            return;
        }
        if (!IPTVBoss.getXcCloudSyncCoordinator().isConfigured()) {
            xcServerNoGuiRuns = List.of();
            xcServerNoGuiRunsLoaded = false;
            return;
        }
        // A fetch already in flight is left to finish; its result redraws whichever XC layout is
        // selected by then.
        if (xcServerNoGuiRefreshRunning) {
            return;
        }
        xcServerNoGuiRefreshRunning = true;
        Thread thread = new Thread(() -> {
            try {
                XCCloudClient.ApiResponse response = IPTVBoss.getXcCloudSyncCoordinator().getClient().status();
                // An unsuccessful reply, or one without the noGuiRunHistory key, leaves the cached
                // history and its loaded flag untouched.
                if (response.success() && response.body() != null && response.body().has("noGuiRunHistory")) {
                    List<SyncRunHistory> runs = XCCloudClient.parseNoGuiRunHistory(response.body());
                    Platform.runLater(() -> {
                        xcServerNoGuiRuns = runs;
                        xcServerNoGuiRunsLoaded = true;
                        Layout current = layoutList.getSelectionModel().getSelectedItem();
                        // The selection may have changed while the request ran, so the redraw uses
                        // the layout selected when the result arrives.
                        if (current != null && current.isXCEnabled()) {
                            updateLayoutStatus(current);
                        }
                    });
                }
            } catch (RuntimeException e) {
                // Status refresh failures are ignored; the next selection tries again.
            } finally {
                // Cleared in finally so a failed or empty fetch still lets the next selection
                // start another; this can happen before the queued FX update has run.
                xcServerNoGuiRefreshRunning = false;
            }
        }, "xc-layout-status-refresh");
        // Daemon, so a slow request never keeps the application from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows the player-output box only when BossExports.enabled(). The box is disabled with no
     * selection, or when BossExports.supported() is false and the layout does not already have the
     * output on, which still lets such a layout switch it off. The tooltip explains whichever of
     * the three cases applies.
     */
    public void refreshBossOutputControls() {
        boolean visible = BossExports.enabled();
        bossOutputEnabled.setVisible(visible);
        Layout layout = layoutList.getSelectionModel().getSelectedItem();
        bossOutputEnabled.setDisable(layout == null || (!BossExports.supported() && !layout.isBossOutputEnabled()));
        if (layout == null) {
            bossOutputTooltip.setText("Select a layout to configure Boss Player output.");
        } else if (bossOutputEnabled.isDisabled()) {
            // The disabled-case text depends on whether config names XC as the database-sync
            // provider; a null config falls to the general text.
            Config config = IPTVBoss.getConfig();
            bossOutputTooltip.setText(config != null && config.isXcDatabaseSyncProvider()
                    ? "Boss Player output is unavailable while XC Server is selected as the database-sync provider. Select Dropbox or Google Drive as the cloud provider in Settings. Using either for backups only does not enable Boss Player output."
                    : "Boss Player output requires Dropbox or Google Drive. Configure and enable one of these cloud providers in Settings.");
        } else {
            bossOutputTooltip.setText("Publish an encrypted player configuration after GUI or NoGUI outputs. Requires Dropbox or Google Drive. Enabling this also enables M3U output and cloud publishing.");
        }
        // While the output is active, M3U output and cloud sync are locked; resetting both boxes
        // from the layout drops any unsaved ticks, so they always show the stored state.
        boolean locked = layout != null && layout.isBossOutputActive();
        m3uEnabled.setDisable(layout == null || locked);
        cloudSyncEnabled.setDisable(layout == null || locked);
        if (layout != null) {
            m3uEnabled.setSelected(layout.isM3UEnabled());
            cloudSyncEnabled.setSelected(layout.isCloudSyncEnabled());
        }
    }

    /**
     * Queued on the FX thread: restores the plain texts, enables import, hides the donate box and
     * reruns refreshBossOutputControls.
     */
    public void unlockPro() {
        Platform.runLater(() -> {
            refreshBossOutputControls();
            exportLayoutButton.setText(new TextFormatter().format("layouts.exportChannelList"));
            exportLayouts.setText(new TextFormatter().format("layouts.export"));
            importLayouts.setText(new TextFormatter().format("layouts.import"));
            importLayouts.setDisable(false);
            epgLayout.setText(new TextFormatter().format("layouts.epgOverride"));
            overrideEpgLayout.setText(new TextFormatter().format("layouts.epgOverrideSettings"));
            m3uTags.setText("Layout M3U Tags");
            donateBox.setDisable(true);
            donateBox.setVisible(false);
        });
    }

    /**
     * Queued on the FX thread: prefixes a marker to the pro-only buttons, disables import and
     * shows the donate box; the M3U tags text is the same in both states.
     */
    public void lockPro() {
        Platform.runLater(() -> {
            refreshBossOutputControls();
            exportLayoutButton.setText("\uD83D\uDD12 " + new TextFormatter().format("layouts.exportChannelList"));
            exportLayouts.setText("\uD83D\uDD12 " + new TextFormatter().format("layouts.export"));
            importLayouts.setText("\uD83D\uDD12 " + new TextFormatter().format("layouts.import"));
            // Import is disabled only here; the export buttons are governed by updateComponents.
            importLayouts.setDisable(true);
            epgLayout.setText("\uD83D\uDD12 " + new TextFormatter().format("layouts.epgOverride"));
            overrideEpgLayout.setText("\uD83D\uDD12 " + new TextFormatter().format("layouts.epgOverrideSettings"));
            m3uTags.setText("Layout M3U Tags");
            donateBox.setDisable(false);
            donateBox.setVisible(true);
        });
    }

    /**
     * Reapplies every translated text, then calls unlockPro or lockPro; their queued updates run
     * after this method, so the pro-only buttons end up with the correct prefixed or plain text
     * despite the plain text set here.
     */
    public void updateStrings() {
        projectLabel.setText(new TextFormatter().format("layouts.layouts"));
        exportLayouts.setText(new TextFormatter().format("layouts.export"));
        m3uTags.setText("Layout M3U Tags");
        importLayouts.setText(new TextFormatter().format("layouts.import"));
        pnLabel.setText(new TextFormatter().format("layouts.name"));
        enabled.setText(new TextFormatter().format("layouts.enabled"));
        cloudSyncEnabled.setText(new TextFormatter().format("layouts.cloudSync"));
        uploadRawEPG.setText(new TextFormatter().format("layouts.uploadXML"));
        uploadZippedEPG.setText(new TextFormatter().format("layouts.uploadZipped"));
        m3uEnabled.setText(new TextFormatter().format("layouts.m3uOutput"));
        preferGzippedEpgInM3u.setText(new TextFormatter().format("layouts.preferGzippedEpgInM3u"));
        cleanupEmptyGroupsOnSync.setText(new TextFormatter().format("layouts.cleanupEmptyGroupsOnSync"));
        xcEnabled.setText(new TextFormatter().format("layouts.XCEnabled"));
        startingChannelNumberLabel.setText(new TextFormatter().format("layouts.channelNumber"));
        m3uFileNameLabel.setText(new TextFormatter().format("layouts.m3uFilename"));
        epgFileNameLabel.setText(new TextFormatter().format("layouts.xmlFilename"));
        daysToKeepLabel.setText(new TextFormatter().format("layouts.daysToKeep"));
        epgLayout.setText(new TextFormatter().format("layouts.epgOverride"));
        overrideEpgLayout.setText(new TextFormatter().format("layouts.epgOverrideSettings"));
        outputEPG.setText(new TextFormatter().format("layouts.outputLayout"));
        outputFolderLabel.setText(new TextFormatter().format("layouts.customOutputFolder"));
        useCustomOutput.setText(new TextFormatter().format("layouts.customOutput"));
        cloudProviderFolderLabel.setText(new TextFormatter().format("layouts.cloudProviderFolder"));
        links.setText(new TextFormatter().format("layouts.viewCloudLinks"));
        xcLogins.setText(new TextFormatter().format("layouts.viewXCLogins"));
        save.setText(new TextFormatter().format("layouts.saveLayout"));
        open.setText(new TextFormatter().format("layouts.editLayout"));
        users.setText(new TextFormatter().format("layouts.manageUsers"));
        exportLayoutButton.setText(new TextFormatter().format("layouts.exportChannelList"));

        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }
}
