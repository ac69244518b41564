/*
 * Builds and runs the layouts screen: a multi-select list of layouts on the left, and on the right
 * a status dashboard, action buttons and collapsible settings sections for the selected layout.
 * Every selection change runs updateComponents. It copies the selected Layout's fields into the
 * controls, enables or disables them, redraws the dashboard and may start a background fetch of XC
 * server NoGUI run history. Edits go back to the layout in two ways. saveLayout copies every
 * control at once and is triggered by Enter in text fields, several checkbox clicks and the Save
 * button. Other handlers set one field and call updateLayout on the database directly. saveLayout
 * then defers updateLayoutsListView, which rebuilds the list from the layout manager, reselects
 * the saved layout and so reruns updateComponents. Pro membership changes button texts, import
 * access and the donate box through lockPro and unlockPro, both deferred with Platform.runLater.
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
 * All controls are fields so that updateComponents, saveLayout, updateStrings and the pro lock
 * methods can reach them after construction; callers obtain the finished node tree through
 * getStackPane.
 */
public class LayoutsGUI {
    /**
     * Row width in pixels at or above which createResponsiveSectionRow places the groups and
     * channels sections side by side. It is also the width assumed before the row has been laid
     * out and still reports zero.
     */
    private static final double INVENTORY_TWO_COLUMN_BREAKPOINT = 700.0;

    private final StackPane settingsPane;
    private final ListView<Layout> layoutList;
    private final TextField name;
    private final TextField startingChannelNumber;
    private final TextField m3uFileName;
    private final TextField epgFileName;
    private final TextField outputFolder;
    private final TextField cloudFolder;
    private final ComboBox<String> daysToKeep;
    /**
     * Offers priorities 0 to 9 (filled in the constructor); saveLayout reads it only when
     * StreamPriority.isAvailable() is true.
     */
    private final ComboBox<Integer> streamPriority = new ComboBox<>();
    /**
     * Kept as a field so updateComponents can show or hide the whole label-plus-combo box. The
     * initializer refers to streamPriority, which works because that field is declared, and
     * therefore initialized, just above.
     */
    private final VBox streamPriorityBox = new VBox(3,
            new Label("Stream Priority"), streamPriority);
    private final Label idLabel;
    private final HBox donateBox;

    private final Label projectLabel = new Label(new TextFormatter().format("layouts.layouts"));
    private final Button exportLayouts = new Button(new TextFormatter().format("layouts.export"));
    private final Button importLayouts = new Button(new TextFormatter().format("layouts.import"));
    private final Label pnLabel = new Label(new TextFormatter().format("layouts.name"));
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layouts.enabled"));
    private final CheckBox cloudSyncEnabled = new CheckBox(new TextFormatter().format("layouts.cloudSync"));
    private final CheckBox uploadRawEPG = new CheckBox(new TextFormatter().format("layouts.uploadXML"));
    private final CheckBox uploadZippedEPG = new CheckBox(new TextFormatter().format("layouts.uploadZipped"));
    private final CheckBox bossOutputEnabled = new CheckBox("Include in Boss Player Output");
    /**
     * One tooltip shared by the Boss output checkbox and its hover wrapper, so its text stays
     * readable while the checkbox is disabled; refreshBossOutputControls rewrites the text to say
     * why the option is or isn't available.
     */
    private final Tooltip bossOutputTooltip = new Tooltip();
    private final CheckBox m3uEnabled = new CheckBox(new TextFormatter().format("layouts.m3uOutput"));
    private final CheckBox preferGzippedEpgInM3u = new CheckBox(new TextFormatter().format("layouts.preferGzippedEpgInM3u"));
    private final CheckBox cleanupEmptyGroupsOnSync = new CheckBox(new TextFormatter().format("layouts.cleanupEmptyGroupsOnSync"));
    private final CheckBox xcEnabled = new CheckBox(new TextFormatter().format("layouts.XCEnabled"));
    private final Label startingChannelNumberLabel = new Label(new TextFormatter().format("layouts.channelNumber"));
    private final Label m3uFileNameLabel = new Label(new TextFormatter().format("layouts.m3uFilename"));
    private final Label epgFileNameLabel = new Label(new TextFormatter().format("layouts.xmlFilename"));
    private final Label daysToKeepLabel = new Label(new TextFormatter().format("layouts.daysToKeep"));
    private final Button epgLayout = new Button(new TextFormatter().format("layouts.epgOverride"));
    private final CheckBox overrideEpgLayout = new CheckBox(new TextFormatter().format("layouts.epgOverrideSettings"));
    private final CheckBox outputEPG = new CheckBox(new TextFormatter().format("layouts.outputLayout"));
    private final Label outputFolderLabel = new Label(new TextFormatter().format("layouts.customOutputFolder"));
    private final CheckBox useCustomOutput = new CheckBox(new TextFormatter().format("layouts.customOutput"));
    private final Label cloudProviderFolderLabel = new Label(new TextFormatter().format("layouts.cloudProviderFolder"));
    private final Button links = new Button(new TextFormatter().format("layouts.viewCloudLinks"));
    private final Button xcLogins = new Button(new TextFormatter().format("layouts.viewXCLogins"));
    private final Button save = new Button(new TextFormatter().format("layouts.saveLayout"));
    private final Button open = new Button(new TextFormatter().format("layouts.editLayout"));
    private final Button users = new Button(new TextFormatter().format("layouts.manageUsers"));
    private final Button exportLayoutButton = new Button(new TextFormatter().format("layouts.exportChannelList"));
    private final Button m3uTags = new Button("Layout M3U Tags");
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
     * Last NoGUI run list parsed from the XC server. It is written on the FX thread inside a
     * runLater block and read by noGuiRunsForLayout; volatile because the fetch itself runs on a
     * worker thread.
     */
    private volatile List<SyncRunHistory> xcServerNoGuiRuns = List.of();
    /**
     * True only after a fetch has succeeded and its result has been stored; while false,
     * noGuiRunsForLayout returns null instead of the empty default list.
     */
    private volatile boolean xcServerNoGuiRunsLoaded = false;
    /**
     * Guard that lets at most one status fetch be in flight from refreshXcServerNoGuiHistory. It
     * is set before the worker starts and cleared in the worker's finally block, so a failed fetch
     * does not block later ones.
     */
    private volatile boolean xcServerNoGuiRefreshRunning = false;

    /**
     * Builds the whole node tree, wires each control to the selected layout and ends with
     * updateComponents so the initial state matches an empty selection. The stage supplies the
     * first viewport size used to pick default section expansion, and its width drives the left
     * pane's preferred width.
     */
    public LayoutsGUI(Stage stage) {
        // Left side.
        final Button addProjectButton = Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 24, false,
                new TextFormatter().format("layouts.addLayout"));
        // For non-pro members the handler compares the current layout count with the allowed
        // maximum; when the count is larger it shows an error naming the limit instead of opening
        // AddLayout. For example, with a limit of 2, three existing layouts show the alert and two
        // open the dialog. Pro members skip the check entirely.
        addProjectButton.setOnAction(e -> {
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getLayoutManager().getLayouts().size() > IPTVBoss.getBossAuthorization().getMaxLayouts()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxLayouts", "" + IPTVBoss.getBossAuthorization().getMaxLayouts()).format("layouts.removeLayout"));
                error.show();
            } else {
                // A null argument opens the dialog without a source layout, unlike the duplicate
                // button, which passes the selection.
                new AddLayout(null);
            }
        });

        final Button removeProjectButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false,
                new TextFormatter().format("layouts.removeLayout"));
        // The removal itself runs only through the runnable handed to ConfirmAction, together with
        // the dialog title, the confirmation text and the error text to use if it fails.
        removeProjectButton.setOnAction(e -> {
            Runnable runnable = this::removeProject;
            new ConfirmAction(new TextFormatter().format("layouts.removingLayouts"), new TextFormatter().format("layouts.removingLayoutsConfirmation"), runnable,
                    new TextFormatter().format("errors.removingLayoutsError"));
        });

        final Button duplicateProjectButton = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 24, false, "Duplicate Layout");
        // Uses the same membership and count gate as the add button, then opens AddLayout seeded
        // with the current selected item, which is null when nothing is selected.
        duplicateProjectButton.setOnAction(e -> {
            if (!IPTVBoss.getBossAuthorization().isProMember()
                    && IPTVBoss.getLayoutManager().getLayouts().size() > IPTVBoss.getBossAuthorization().getMaxLayouts()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter()
                        .setVariable("maxLayouts", "" + IPTVBoss.getBossAuthorization().getMaxLayouts())
                        .format("layouts.removeLayout"));
                error.show();
            } else {
                new AddLayout(getSelectedLayout());
            }
        });

        final HBox projectButtons = new HBox(addProjectButton, removeProjectButton, duplicateProjectButton);
        projectButtons.setSpacing(1.0);
        projectButtons.setAlignment(Pos.BOTTOM_LEFT);

        final HBox projectLabelBox = new HBox(projectLabel, projectButtons);
        projectLabelBox.setAlignment(Pos.CENTER_LEFT);
        projectLabelBox.setSpacing(5.0);

        // The items wrap whatever list the layout manager returns. Changes made to that list
        // outside this view are not announced to the ListView, so updateLayoutsListView sets the
        // items again and refreshes the cells.
        layoutList = new ListView<>(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // Fires on every selection change, including the clearSelection at the start of
        // updateLayoutsListView, so the form and dashboard always follow the selection.
        layoutList.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> updateComponents());
        layoutList.setCellFactory(param -> new LayoutCell());
        // The click count is checked first, so any double click opens the editor, even with the
        // right button. A single right click flips the enabled flag of every selected layout and
        // persists each one. Plain left clicks fall through, leaving selection to the ListView
        // itself.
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
                    // The selection is copied first because updateLayoutsListView clears the
                    // selection, which would empty the live selected-items view before it could be
                    // reselected.
                    updateLayoutsListView(new ArrayList<>(projects));
                }
            }
        });
        // Multiple selection is what lets export, remove and the right-click toggle act on several
        // layouts at once; single-layout controls use getSelectedItem.
        layoutList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Nothing happens with an empty selection; otherwise the live selected-items list goes to
        // GetExportName.
        exportLayouts.setOnAction(e -> {
            ObservableList<Layout> layoutsToExport = layoutList.getSelectionModel().getSelectedItems();
            if (!layoutsToExport.isEmpty()) {
                new GetExportName(layoutsToExport);
            }
        });

        // The chooser shows only .db files and opens in the last remembered directory, slot 0 of
        // the shared location array, when that entry is not empty. After a choice, the file's
        // parent directory is written back to that slot for next time.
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
                // Every ".mv.db" occurrence is stripped, so a chosen file such as
                // C:\data\boss.mv.db reaches LayoutImporter as C:\data\boss; other .db names pass
                // through unchanged.
                location = location.replace(".mv.db", "");
                // A separate variable is needed because location is reassigned above, and the
                // lambda below can only capture an effectively final value.
                String importPath = location;
                // The import runs inside ProgressWait with a progress message and an error
                // message; the layouts list is not rebuilt here.
                new ProgressWait(null, () -> {
                    LayoutImporter layoutImporter = new LayoutImporter(importPath);
                    layoutImporter.importLayouts();
                }, new TextFormatter().format("epg.importSyncing"), new TextFormatter().format("errors.layoutImportError"));
            }
        });

        final HBox buttonsBox = new HBox(exportLayouts, importLayouts);
        buttonsBox.setSpacing(5.0);
        buttonsBox.setAlignment(Pos.CENTER);

        final VBox projectControl = new VBox(projectLabelBox, layoutList, buttonsBox);
        projectControl.setFillWidth(true);
        // Minimum heights of 0 plus the ALWAYS vertical grow let the list shrink with the window
        // and take all height left over by the header and the buttons.
        projectControl.setMinHeight(0);
        projectControl.setMaxHeight(Double.MAX_VALUE);
        layoutList.setMinHeight(0);
        VBox.setVgrow(layoutList, Priority.ALWAYS);

        name = new TextField("");
        name.setMaxWidth(200);
        setupSaveOnEnter(name);

        // These click handlers save the whole form through saveLayout, which reads every control,
        // so one checkbox click also persists any text edited but not yet saved.
        enabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        cloudSyncEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        uploadRawEPG.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        uploadZippedEPG.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        m3uEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        // Binding managed to visible makes the hidden checkbox take no space when
        // refreshBossOutputControls hides it.
        bossOutputEnabled.managedProperty().bind(bossOutputEnabled.visibleProperty());
        bossOutputTooltip.setWrapText(true);
        bossOutputTooltip.setMaxWidth(420);
        bossOutputEnabled.setTooltip(bossOutputTooltip);
        // Enabling Boss output forces the M3U and cloud-sync boxes on before saveLayout reads
        // them, so the saved layout has both set. While isBossOutputActive reports true, the two
        // boxes are disabled so they cannot be unticked. With no selection the handler does
        // nothing.
        bossOutputEnabled.setOnAction(e -> {
            Layout layout = layoutList.getSelectionModel().getSelectedItem();
            if (layout == null) {
                return;
            }
            layout.setBossOutputEnabled(bossOutputEnabled.isSelected());
            if (layout.isBossOutputEnabled()) {
                m3uEnabled.setSelected(true);
                cloudSyncEnabled.setSelected(true);
            }
            m3uEnabled.setDisable(layout.isBossOutputActive());
            cloudSyncEnabled.setDisable(layout.isBossOutputActive());
            saveLayout(layout);
        });
        xcEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        // Unlike the other checkboxes this one saves on its action event rather than on mouse
        // click.
        cleanupEmptyGroupsOnSync.setOnAction(e -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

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
        final HBox daysToKeepBox = new HBox(daysToKeepLabel, daysToKeep);
        daysToKeepBox.setSpacing(10.0);
        daysToKeepBox.setAlignment(Pos.CENTER_LEFT);

        // The first entry, "All", stands for no day limit and is stored as -1; entries "1" to "14"
        // are stored as their number.
        ArrayList<String> values = new ArrayList<>();
        values.add("All");
        for (int i = 1; i <= 14; i++) {
            values.add("" + i);
        }

        daysToKeep.setItems(FXCollections.observableList(values));
        daysToKeep.getSelectionModel().select("All");

        epgLayout.setOnAction(event -> updateEpgLayout());
        // There is no null check, so it relies on the checkbox being disabled whenever nothing is
        // selected, which updateComponents ensures. Only the override flag is written and
        // persisted, so other unsaved edits in the form stay unsaved.
        overrideEpgLayout.setOnAction(e -> {
            layoutList.getSelectionModel().getSelectedItem().setEpgOverride(overrideEpgLayout.isSelected());
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
        });

        outputEPG.setSelected(false);
        // Mirrors the EPG branch of updateComponents, but it also writes to the layout, and it
        // relies on the checkbox being disabled without a selection. Turning EPG output on enables
        // the file name and days controls. Override controls are enabled only for pro members;
        // non-pro members see them disabled and unticked.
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

                // An empty stored file name becomes the layout name plus ".xml" and is written
                // into the layout, so a layout named Sports gets Sports.xml.
                String filename = layout.getEpgFileName();
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                    layoutList.getSelectionModel().getSelectedItem().setEpgFileName(filename);
                }
                epgFileName.setText(filename);

                // A stored -1 maps to "All"; any other value selects the matching string, such as
                // 7 selecting "7". A changed selection fires the daysToKeep handler, which now
                // sees EPG output on and writes the same value back.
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
                // Only the field is cleared here; the layout's stored file name changes when a
                // later saveLayout copies the empty text.
                epgFileName.setText("");
                overrideEpgLayout.setSelected(false);
                // Resetting to "All" fires the daysToKeep handler, but that handler ignores
                // changes while EPG output is off, so the stored day count is kept.
                daysToKeep.getSelectionModel().select("All");
            }
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
        });

        // Changes are ignored while EPG output is off. Otherwise "All" becomes -1 and any other
        // entry is parsed, so "14" is stored as 14, and the layout is persisted directly without
        // saveLayout.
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

        outputFolder = new TextField();
        outputFolder.setMaxWidth(400);
        setupSaveOnEnter(outputFolder);

        useCustomOutput.setSelected(false);
        // The flag is persisted immediately. Turning it on shows the layout's stored directory for
        // editing. Turning it off clears the field before saveLayout, so saveLayout stores the
        // default folder, the main folder plus "output" and a separator, as the output directory.
        useCustomOutput.setOnAction(e -> {
            layoutList.getSelectionModel().getSelectedItem().setUseCustomOutputDirectory(useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());

            if (useCustomOutput.isSelected()) {
                outputFolder.setDisable(false);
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

        // requireNonNull makes construction fail at once if the image resource is missing, rather
        // than showing an empty ImageView.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView button = new ImageView(image);
        button.setPreserveRatio(true);
        button.setFitHeight(75);
        // A malformed URL is swallowed, so the click simply does nothing.
        button.setOnMouseClicked(e -> {
            try {
                URL url = URI.create("https://donate.example").toURL();
                Utils.openWebpage(url);
            } catch (MalformedURLException ignored) {
            }
        });
        donateBox = new HBox(button);
        donateBox.setAlignment(Pos.CENTER);
        // Binding managed to visible lets lockPro and unlockPro remove the donate box from layout
        // entirely, not just hide it.
        donateBox.managedProperty().bind(donateBox.visibleProperty());

        links.setOnAction(e -> new ViewLinksDialog(layoutList.getSelectionModel().getSelectedItem()));
        xcLogins.setOnAction(e -> new ViewXCLoginsDialog(layoutList.getSelectionModel().getSelectedItem()));
        // A null result from the tag editor leaves the layout untouched; otherwise the returned
        // list replaces the layout's tags and is persisted directly, without going through
        // saveLayout.
        m3uTags.setOnAction(e -> {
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
        // These buttons act on the single selected item; updateComponents disables them when
        // nothing is selected.
        save.setOnAction(e -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        open.setOnAction(e -> openLayout(layoutList.getSelectionModel().getSelectedItem()));
        users.setOnAction(e -> new ManageLayoutUsers(layoutList.getSelectionModel().getSelectedItem()));
        exportLayoutButton.setOnAction(e -> Utils.exportLayout(layoutList.getSelectionModel().getSelectedItem()));

        // Horizontal gap 8 and vertical gap 5; the buttons wrap to extra rows once the row is
        // narrower than about 470 pixels.
        final FlowPane buttons = new FlowPane(8, 5, save, open, users, links, xcLogins, exportLayoutButton);
        buttons.setPrefWrapLength(470);
        buttons.setMaxWidth(Double.MAX_VALUE);
        idLabel = new Label("");
        final HBox labelBox = new HBox(pnLabel, idLabel, enabled);
        labelBox.setSpacing(5.0);
        labelBox.setAlignment(Pos.CENTER_LEFT);

        final VBox nameBox = new VBox(labelBox, name);
        // Wraps the checkbox with a help tooltip 360 pixels wide; the help text describes the rule
        // the sync applies, which is not implemented in this class.
        final HBox cleanupEmptyGroupsBox = Utils.getToolTipHelperCheckBox(
                "Remove layout groups only when they contain no layout channels after a successful source sync. Groups with channels remain even when sports events are not currently matched.",
                360, cleanupEmptyGroupsOnSync);
        final VBox syncBoxes = new VBox(cloudSyncEnabled, uploadRawEPG, uploadZippedEPG, cleanupEmptyGroupsBox);
        final VBox startingChannelNumberBox = new VBox(startingChannelNumberLabel, startingChannelNumber);
        final HBox syncOptionsBox = new HBox(syncBoxes, startingChannelNumberBox);
        syncOptionsBox.setSpacing(25.0);

        final VBox m3uFilenameBox = new VBox(m3uFileNameLabel, m3uFileName);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so each wrapping checkbox keeps its
        // full preferred height and long texts wrap rather than being clipped.
        for (CheckBox option : new CheckBox[]{m3uEnabled, bossOutputEnabled, preferGzippedEpgInM3u}) {
            option.setWrapText(true);
            option.setMinHeight(Double.NEGATIVE_INFINITY);
            option.setMaxWidth(Double.MAX_VALUE);
        }
        // A disabled control does not react to the mouse, so the checkbox is wrapped in a
        // StackPane that carries the same tooltip. When the checkbox is disabled it becomes
        // mouse-transparent and hovering reaches the wrapper, which still shows the reason from
        // refreshBossOutputControls. The wrapper follows the checkbox's visibility and takes no
        // space while hidden.
        StackPane bossOutputHoverTarget = new StackPane(bossOutputEnabled);
        bossOutputHoverTarget.setAlignment(Pos.CENTER_LEFT);
        bossOutputHoverTarget.visibleProperty().bind(bossOutputEnabled.visibleProperty());
        bossOutputHoverTarget.managedProperty().bind(bossOutputHoverTarget.visibleProperty());
        bossOutputEnabled.mouseTransparentProperty().bind(bossOutputEnabled.disabledProperty());
        Tooltip.install(bossOutputHoverTarget, bossOutputTooltip);
        final VBox m3uSectionLeftBox = new VBox(m3uEnabled, bossOutputHoverTarget, preferGzippedEpgInM3u,
                m3uFilenameBox, m3uTags);
        m3uSectionLeftBox.setMinWidth(0);
        HBox.setHgrow(m3uSectionLeftBox, Priority.ALWAYS);

        // The spacer takes the free width, pushing the donate box to the right edge of the M3U
        // section.
        final HBox m3uSectionBox = new HBox(m3uSectionLeftBox, createHorizontalSpacer(), donateBox);
        m3uSectionBox.setSpacing(5.0);

        final VBox override = new VBox(overrideEpgLayout, epgLayout);
        override.setSpacing(5.0);
        override.setAlignment(Pos.CENTER_LEFT);
        final HBox epgSettingsBox = new HBox(override);
        epgSettingsBox.setSpacing(10.0);
        epgSettingsBox.setAlignment(Pos.CENTER_LEFT);

        final VBox epgFileNameBox = new VBox(epgFileNameLabel, epgFileName);
        final VBox outputFolderBox = new VBox(outputFolderLabel, outputFolder);
        final VBox cloudFolderBox = new VBox(cloudProviderFolderLabel, cloudFolder);

        final VBox epgInfoBox = new VBox(outputEPG, epgFileNameBox, daysToKeepBox);
        epgInfoBox.setSpacing(5.0);
        final HBox epgSectionBox = new HBox(epgInfoBox, epgSettingsBox);
        epgSectionBox.setSpacing(25.0);
        epgSectionBox.setAlignment(Pos.CENTER_LEFT);

        // Each output section prefers 380 pixels and may shrink to 0. In a FlowPane that wraps at
        // about 780, the M3U and EPG sections sit side by side on wide panes and stack on narrow
        // ones.
        m3uSectionBox.setMinWidth(0);
        m3uSectionBox.setPrefWidth(380);
        m3uSectionBox.setMaxWidth(Double.MAX_VALUE);
        epgSectionBox.setMinWidth(0);
        epgSectionBox.setPrefWidth(380);
        epgSectionBox.setMaxWidth(Double.MAX_VALUE);
        final FlowPane outputFormatSections = new FlowPane(10, 10, m3uSectionBox, epgSectionBox);
        outputFormatSections.setMinWidth(0);
        outputFormatSections.setPrefWrapLength(780);
        outputFormatSections.setMaxWidth(Double.MAX_VALUE);

        final VBox customSectionBox = new VBox(useCustomOutput, outputFolderBox, cloudFolderBox);
        // Defaults to 0, the lowest priority; updateComponents then sets the selected layout's
        // value.
        streamPriority.getItems().setAll(0,1,2,3,4,5,6,7,8,9);
        streamPriority.setValue(0);
        streamPriority.setTooltip(new Tooltip("Live channel priority: 0 is lowest, 9 is highest. Group and channel overrides take precedence."));
        VBox priorityBox = streamPriorityBox;
        // Sets the initial visibility; updateComponents checks StreamPriority.isAvailable() again
        // on every selection change.
        priorityBox.setVisible(StreamPriority.isAvailable());
        priorityBox.setManaged(StreamPriority.isAvailable());
        final HBox generalContent = new HBox(20, nameBox, priorityBox);
        generalContent.setAlignment(Pos.BOTTOM_LEFT);

        // Before the stage is shown its width and height can still be 0 or unset, so the
        // configured scene size is used instead.
        double viewportWidth = stage.getWidth() > 0 ? stage.getWidth() : IPTVBoss.getConfig().getSceneWidth();
        double viewportHeight = stage.getHeight() > 0 ? stage.getHeight() : IPTVBoss.getConfig().getSceneHeight();
        // A window 1280 wide and 600 high counts as compact because the height is under 650; the
        // width test alone would not.
        boolean compactViewport = viewportWidth < 900 || viewportHeight < 650;
        // When no section state has been stored yet, General opens expanded and the Output and
        // Advanced sections start collapsed on compact viewports. Once state is stored, each
        // section uses its saved flag, and every later toggle is written back through the setter
        // passed in.
        boolean savedSectionState = IPTVBoss.getConfig().isLayoutManagerSectionStateStored();
        TitledPane generalSection = createLayoutSection("General", generalContent,
                savedSectionState ? IPTVBoss.getConfig().isLayoutManagerGeneralExpanded() : true,
                IPTVBoss.getConfig()::setLayoutManagerGeneralExpanded);
        final VBox outputContent = new VBox(syncOptionsBox, xcEnabled, outputFormatSections);
        outputContent.setSpacing(10.0);
        TitledPane outputSection = createLayoutSection("Output & Sync", outputContent,
                savedSectionState ? IPTVBoss.getConfig().isLayoutManagerOutputExpanded() : !compactViewport,
                IPTVBoss.getConfig()::setLayoutManagerOutputExpanded);

        TitledPane advancedSection = createLayoutSection("Advanced / Custom", customSectionBox,
                savedSectionState ? IPTVBoss.getConfig().isLayoutManagerAdvancedExpanded() : !compactViewport,
                IPTVBoss.getConfig()::setLayoutManagerAdvancedExpanded);

        final Label layoutKicker = new Label("LAYOUT STATUS");
        layoutKicker.getStyleClass().add("source-detail-kicker");
        layoutTitle.getStyleClass().add("source-detail-title");
        final VBox layoutTitleBox = new VBox(4, layoutKicker, layoutTitle);
        final VBox layoutStatus = createStatusBlock(layoutHealthLabel, layoutHealthReason);
        final HBox layoutStatusHeader = new HBox(18, layoutTitleBox, layoutStatus, createHorizontalSpacer());
        layoutStatusHeader.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(layoutStatus, Priority.SOMETIMES);
        layoutStatusHeader.getStyleClass().add("source-detail-header");

        final VBox liveGroupsColumn = createMetricColumn("LIVE", "source-metric-neutral",
                createMetricRow("Total", layoutLiveGroupsTotalValue),
                createMetricRow("Enabled", layoutLiveGroupsEnabledValue),
                createMetricRow("Empty", layoutLiveGroupsEmptyValue));
        final VBox vodGroupsColumn = createMetricColumn("VOD", "source-metric-neutral",
                createMetricRow("Total", layoutVodGroupsTotalValue),
                createMetricRow("Enabled", layoutVodGroupsEnabledValue),
                createMetricRow("Empty", layoutVodGroupsEmptyValue));
        final VBox seriesGroupsColumn = createMetricColumn("SERIES", "source-metric-neutral",
                createMetricRow("Total", layoutSeriesGroupsTotalValue),
                createMetricRow("Enabled", layoutSeriesGroupsEnabledValue),
                createMetricRow("Empty", layoutSeriesGroupsEmptyValue));
        final VBox groupsSection = createMetricSection("GROUPS", liveGroupsColumn, vodGroupsColumn, seriesGroupsColumn);
        final VBox liveChannelsColumn = createMetricColumn("LIVE", "source-metric-neutral",
                createMetricRow("Total", layoutLiveChannelsTotalValue),
                createMetricRow("Enabled", layoutLiveChannelsEnabledValue),
                createMetricRow("Unmapped", layoutLiveChannelsUnmappedValue),
                createMetricRow("Missing logos", layoutLiveChannelsMissingLogosValue));
        final VBox vodChannelsColumn = createMetricColumn("VOD", "source-metric-neutral",
                createMetricRow("Total", layoutVodChannelsTotalValue),
                createMetricRow("Enabled", layoutVodChannelsEnabledValue),
                createMetricRow("Unmapped", layoutVodChannelsUnmappedValue),
                createMetricRow("Missing logos", layoutVodChannelsMissingLogosValue));
        final VBox seriesChannelsColumn = createMetricColumn("SERIES", "source-metric-neutral",
                createMetricRow("Total", layoutSeriesChannelsTotalValue),
                createMetricRow("Enabled", layoutSeriesChannelsEnabledValue),
                createMetricRow("Unmapped", layoutSeriesChannelsUnmappedValue),
                createMetricRow("Missing logos", layoutSeriesChannelsMissingLogosValue));
        final VBox channelsSection = createMetricSection("CHANNELS", liveChannelsColumn, vodChannelsColumn, seriesChannelsColumn);

        final VBox warningCard = createMetricCard(new Label("OTHER WARNINGS"), layoutWarningsValue,
                "source-metric-warning");
        final VBox outputCard = createMetricCard(new Label("OUTPUT TYPES"), layoutOutputValue, "source-metric-neutral");
        outputCard.getStyleClass().add("source-output-card");
        final VBox attemptCard = createMetricCard(new Label("LAST ATTEMPT"), layoutLastAttemptValue,
                "source-metric-neutral");
        final VBox successCard = createMetricCard(new Label("LAST SUCCESS"), layoutLastSuccessValue,
                "source-metric-positive");
        final VBox usersCard = createMetricCard(new Label("USERS"), layoutUsersValue, "source-metric-neutral");

        // Clicking anywhere in a groups or channels column opens the editor focused on that kind
        // of group; the channel columns reuse the group focus values.
        liveGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.LIVE_GROUPS));
        vodGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.VOD_GROUPS));
        seriesGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.SERIES_GROUPS));
        liveChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.LIVE_GROUPS));
        vodChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.VOD_GROUPS));
        seriesChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.SERIES_GROUPS));
        // These value labels consume their click in makeMetricClickTarget, so the surrounding
        // column's broader focus handler does not also fire. The VOD and series unmapped labels
        // get no click target because they always show N/A.
        makeMetricClickTarget(layoutLiveGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_LIVE_GROUPS);
        makeMetricClickTarget(layoutVodGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_VOD_GROUPS);
        makeMetricClickTarget(layoutSeriesGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_SERIES_GROUPS);
        makeMetricClickTarget(layoutLiveChannelsUnmappedValue, LayoutHealthPresentation.Focus.UNMAPPED);
        makeMetricClickTarget(layoutLiveChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_LIVE_LOGOS);
        makeMetricClickTarget(layoutVodChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_VOD_LOGOS);
        makeMetricClickTarget(layoutSeriesChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_SERIES_LOGOS);
        // The summary cards have no narrower target and open the editor with the ALL focus.
        warningCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        outputCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        attemptCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        successCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        usersCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));

        // Two sections in a row that switches between side by side and stacked at
        // INVENTORY_TWO_COLUMN_BREAKPOINT.
        final FlowPane layoutInventorySections = createResponsiveSectionRow(groupsSection, channelsSection);
        // Cards are 10 pixels apart in both directions and wrap to new rows when the pane is
        // narrower than about 620 pixels.
        final FlowPane layoutOutputCards = new FlowPane(10, 10, warningCard, outputCard, attemptCard, successCard, usersCard);
        layoutOutputCards.setPrefWrapLength(620);
        layoutOutputCards.setMaxWidth(Double.MAX_VALUE);
        final VBox layoutStatusDashboard = new VBox(10, layoutStatusHeader, layoutInventorySections, layoutOutputCards);
        layoutStatusDashboard.setFillWidth(true);
        DashboardDensity.bind(layoutStatusDashboard);

        final VBox settingsContent = new VBox(generalSection, outputSection, advancedSection);
        settingsContent.setSpacing(10.0);
        settingsContent.setFillWidth(true);
        settingsContent.setMinWidth(0);
        settingsContent.setMaxWidth(Double.MAX_VALUE);

        // Fitting to width with no horizontal bar keeps settings wrapping inside the pane. A
        // minimum size of 0 plus the ALWAYS vertical grow below let the scroll area take the
        // remaining height and shrink when the window does.
        final ScrollPane settingsScroll = new ScrollPane(settingsContent);
        settingsScroll.setFitToWidth(true);
        settingsScroll.setFitToHeight(false);
        settingsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        settingsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        settingsScroll.setMinSize(0, 0);
        settingsScroll.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        settingsScroll.getStyleClass().add("layout-settings-scroll");

        final VBox layoutDetails = new VBox(layoutStatusDashboard, buttons, settingsScroll);
        layoutDetails.setSpacing(10.0);
        layoutDetails.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        layoutDetails.setFillWidth(true);
        layoutDetails.setMinWidth(0);
        layoutDetails.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(settingsScroll, Priority.ALWAYS);

        // The divider starts at a quarter of the width. The left pane's preferred width is bound
        // to 25 percent of the stage width with a floor of 150. Because only the details side
        // resizes with the parent, extra window width goes to the details.
        final SplitPane projectContent = new SplitPane(projectControl, layoutDetails);
        projectContent.setDividerPositions(0.25);
        projectContent.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        projectContent.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        projectControl.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));
        projectControl.setMinWidth(150.0);
        SplitPane.setResizableWithParent(projectControl, false);
        SplitPane.setResizableWithParent(layoutDetails, true);

        // Root node returned by getStackPane.
        settingsPane = new StackPane(projectContent);

        // Runs once with no selection, so all editing controls start disabled and the dashboard
        // shows its placeholders.
        updateComponents();
    }

    /**
     * Animation is turned off so sections open and close at once. Each expand or collapse passes
     * the new state straight to the given saver, which stores it in the config.
     */
    private TitledPane createLayoutSection(String title, Node content, boolean expanded, Consumer<Boolean> expandedSaver) {
        TitledPane section = new TitledPane(title, content);
        section.getStyleClass().add("layout-settings-section");
        section.setExpanded(expanded);
        section.setAnimated(false);
        section.setMaxWidth(Double.MAX_VALUE);
        section.setMinWidth(0);
        section.expandedProperty().addListener((observable, oldValue, newValue) -> expandedSaver.accept(newValue));
        return section;
    }

    /**
     * Opens the EPG override editor for the selected item; the epgLayout button that calls this is
     * disabled whenever no layout is selected or the member is not pro.
     */
    private void updateEpgLayout() {
        new EditEpgOverride(layoutList.getSelectionModel().getSelectedItem());
    }

    /**
     * Enter saves the whole form, not just this field, and then focus is requested back on the
     * field so typing can continue.
     */
    private void setupSaveOnEnter(TextField textField) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveLayout(layoutList.getSelectionModel().getSelectedItem());
                textField.requestFocus();
            }
        });
    }

    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Does nothing without a layout. It first asks the menu bar for the layout editor pane, then
     * defers restoreEditorSelection with the layout id and empty lists to Platform.runLater, so it
     * runs after the current event is done.
     */
    private void openLayout(Layout selectedItem) {
        if (selectedItem == null) {
            return;
        }
        IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
        Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(selectedItem.getLayoutId(),
                Collections.emptyList(), Collections.emptyList(), null));
    }

    /**
     * Reads the selection at click time, so a dashboard click with nothing selected does nothing.
     */
    private void openLayoutWithFocus(LayoutHealthPresentation.Focus focus) {
        openLayout(layoutList.getSelectionModel().getSelectedItem(), focus);
    }

    /**
     * Same sequence as the one-argument openLayout, but the deferred call asks the editor to focus
     * the given health category instead of restoring a plain selection.
     */
    private void openLayout(Layout selectedItem, LayoutHealthPresentation.Focus focus) {
        if (selectedItem == null) {
            return;
        }
        IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
        Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().focusLayoutHealth(selectedItem, focus));
    }

    /**
     * Styles a dashboard card and marks it clickable with a hand cursor; the value wraps only when
     * it is a Labeled, since other nodes have no wrap setting.
     */
    private static VBox createMetricCard(Label label, Node value, String styleClass) {
        label.getStyleClass().add("source-metric-label");
        label.setWrapText(true);
        if (value instanceof Labeled labeled) {
            labeled.setWrapText(true);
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
     * Lays the columns out in one grid row with equal percentage widths, so three columns get 33.3
     * percent each. Minimum widths of 0 let the columns shrink below their content rather than
     * force the section wider.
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
     * A width listener recomputes section widths whenever the row resizes, and the method also
     * runs once immediately. At 900 pixels with a 10-pixel gap and two sections, each section gets
     * (900 - 10) / 2 = 445. At 600 pixels, below the breakpoint, each gets the full 600 and they
     * stack. An unmeasured width of 0 counts as exactly the breakpoint, which gives side-by-side
     * sizing.
     */
    private static FlowPane createResponsiveSectionRow(VBox... sections) {
        FlowPane row = new FlowPane(10, 10);
        row.getChildren().addAll(sections);
        row.setPrefWrapLength(700);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);

        Runnable resizeSections = () -> {
            double availableWidth = row.getWidth();
            if (availableWidth <= 0) {
                availableWidth = INVENTORY_TWO_COLUMN_BREAKPOINT;
            }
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
     * Builds a titled column of metric rows, shown with a hand cursor; the click handler is
     * attached by the constructor.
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
     * The title may grow only SOMETIMES while the value grows ALWAYS, so spare width goes to the
     * value, and both wrap instead of pushing the row wider.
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
     * Writes the same text to every label with no semantic class, which also clears any
     * highlighting left over from the previous layout.
     */
    private static void setLayoutMetricValues(String value, Label... labels) {
        for (Label label : labels) {
            setMetricValue(label, value, null, false);
        }
    }

    /**
     * All three semantic classes are removed first, so a label that was highlighted for the last
     * layout does not keep it. The given class is then added only when active is true and a class
     * is given. For example, zero empty live groups leaves the label plain, while three adds the
     * warning class.
     */
    private static void setMetricValue(Label label, String value, String semanticStyleClass, boolean active) {
        label.setText(value);
        label.getStyleClass().removeAll("dashboard-metric-positive-value", "dashboard-metric-warning-value",
                "dashboard-metric-danger-value");
        if (active && semanticStyleClass != null) {
            label.getStyleClass().add(semanticStyleClass);
        }
    }


    /**
     * Consuming the event stops the click from reaching the enclosing metric column, whose handler
     * would open a different, broader focus.
     */
    private void makeMetricClickTarget(Label value, LayoutHealthPresentation.Focus focus) {
        value.setCursor(Cursor.HAND);
        value.setOnMouseClicked(event -> {
            openLayoutWithFocus(focus);
            event.consume();
        });
    }

    /**
     * Wrapped reason text is capped at 320 pixels and the block keeps at least 150, so a long
     * reason grows the block's height rather than its width.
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
     * With no layout, every metric resets to a dash, the attempt and success cards show Never, and
     * the health badge shows a neutral prompt. Otherwise the values come from a
     * LayoutHealthPresentation summary. Each count is highlighted only when above zero: enabled
     * counts as positive, empty groups and missing logos as warnings, unmapped channels as danger.
     * Tooltips are rebuilt on every call.
     */
    private void updateLayoutStatus(Layout layout) {
        if (layout == null) {
            layoutTitle.setText("No layout selected");
            applyLayoutHealth(new LayoutHealthPresentation.State(LayoutHealthPresentation.Level.NEUTRAL,
                    "Select a layout to view its status and inventory."));
            setLayoutMetricValues("—", layoutLiveGroupsTotalValue, layoutLiveGroupsEnabledValue,
                    layoutLiveGroupsEmptyValue, layoutVodGroupsTotalValue, layoutVodGroupsEnabledValue,
                    layoutVodGroupsEmptyValue, layoutSeriesGroupsTotalValue, layoutSeriesGroupsEnabledValue,
                    layoutSeriesGroupsEmptyValue, layoutLiveChannelsTotalValue, layoutLiveChannelsEnabledValue,
                    layoutLiveChannelsUnmappedValue, layoutLiveChannelsMissingLogosValue,
                    layoutVodChannelsTotalValue, layoutVodChannelsEnabledValue, layoutVodChannelsUnmappedValue,
                    layoutVodChannelsMissingLogosValue, layoutSeriesChannelsTotalValue,
                    layoutSeriesChannelsEnabledValue, layoutSeriesChannelsUnmappedValue,
                    layoutSeriesChannelsMissingLogosValue);
            layoutWarningsValue.setText("—");
            layoutOutputValue.setText("—");
            layoutLastAttemptValue.setText("Never");
            layoutLastSuccessValue.setText("Never");
            layoutUsersValue.setText("—");
            return;
        }
        // XC-enabled layouts use the fuller summary, which also takes attention checks from the
        // config, a lookup of layouts by id and the NoGUI run list. That list may be null until a
        // server fetch has succeeded. Other layouts use the single-argument summary.
        var summary = layout.isXCEnabled()
                ? LayoutHealthPresentation.forLayout(layout, LayoutHealthPresentation.AttentionChecks.fromConfig(),
                IPTVBoss.getLayoutManager()::getLayout, noGuiRunsForLayout(layout))
                : LayoutHealthPresentation.forLayout(layout);
        layoutTitle.setText(layout.getName() + " (ID = " + layout.getLayoutId() + ")");
        applyLayoutHealth(summary.state());
        setMetricValue(layoutLiveGroupsTotalValue, String.valueOf(summary.liveGroups()), null, false);
        setMetricValue(layoutLiveGroupsEnabledValue, String.valueOf(summary.enabledLiveGroups()), "dashboard-metric-positive-value", summary.enabledLiveGroups() > 0);
        setMetricValue(layoutLiveGroupsEmptyValue, String.valueOf(summary.emptyLiveGroups()), "dashboard-metric-warning-value", summary.emptyLiveGroups() > 0);
        setMetricValue(layoutVodGroupsTotalValue, String.valueOf(summary.vodGroups()), null, false);
        setMetricValue(layoutVodGroupsEnabledValue, String.valueOf(summary.enabledVodGroups()), "dashboard-metric-positive-value", summary.enabledVodGroups() > 0);
        setMetricValue(layoutVodGroupsEmptyValue, String.valueOf(summary.emptyVodGroups()), "dashboard-metric-warning-value", summary.emptyVodGroups() > 0);
        setMetricValue(layoutSeriesGroupsTotalValue, String.valueOf(summary.seriesGroups()), null, false);
        setMetricValue(layoutSeriesGroupsEnabledValue, String.valueOf(summary.enabledSeriesGroups()), "dashboard-metric-positive-value", summary.enabledSeriesGroups() > 0);
        setMetricValue(layoutSeriesGroupsEmptyValue, String.valueOf(summary.emptySeriesGroups()), "dashboard-metric-warning-value", summary.emptySeriesGroups() > 0);
        setMetricValue(layoutLiveChannelsTotalValue, String.valueOf(summary.liveChannels()), null, false);
        setMetricValue(layoutLiveChannelsEnabledValue, String.valueOf(summary.enabledLiveChannels()), "dashboard-metric-positive-value", summary.enabledLiveChannels() > 0);
        setMetricValue(layoutLiveChannelsUnmappedValue, String.valueOf(summary.unmappedChannels()), "dashboard-metric-danger-value", summary.unmappedChannels() > 0);
        setMetricValue(layoutLiveChannelsMissingLogosValue, String.valueOf(summary.missingLiveLogos()), "dashboard-metric-warning-value", summary.missingLiveLogos() > 0);
        setMetricValue(layoutVodChannelsTotalValue, String.valueOf(summary.vodChannels()), null, false);
        setMetricValue(layoutVodChannelsEnabledValue, String.valueOf(summary.enabledVodChannels()), "dashboard-metric-positive-value", summary.enabledVodChannels() > 0);
        // VOD and series entries always show N/A for unmapped, matching the tooltips below that
        // say this content cannot be mapped to EPG.
        setMetricValue(layoutVodChannelsUnmappedValue, "N/A", null, false);
        setMetricValue(layoutVodChannelsMissingLogosValue, String.valueOf(summary.missingVodLogos()), "dashboard-metric-warning-value", summary.missingVodLogos() > 0);
        setMetricValue(layoutSeriesChannelsTotalValue, String.valueOf(summary.seriesChannels()), null, false);
        setMetricValue(layoutSeriesChannelsEnabledValue, String.valueOf(summary.enabledSeriesChannels()), "dashboard-metric-positive-value", summary.enabledSeriesChannels() > 0);
        setMetricValue(layoutSeriesChannelsUnmappedValue, "N/A", null, false);
        setMetricValue(layoutSeriesChannelsMissingLogosValue, String.valueOf(summary.missingSeriesLogos()), "dashboard-metric-warning-value", summary.missingSeriesLogos() > 0);
        String warnings = formatWarnings(summary);
        // The warnings card is highlighted as danger unless formatWarnings returned its exact
        // "None" marker.
        setMetricValue(layoutWarningsValue, warnings, "dashboard-metric-danger-value", !warnings.equals("None"));
        String configuredOutputTypes = LayoutHealthPresentation.configuredOutputTypes(layout);
        // Shows the configured output types and the readable last status joined by a middle dot;
        // the tooltips below add the types of the last actual output.
        layoutOutputValue.setText(configuredOutputTypes + " · " + prettifyStatus(summary.outputStatus()));
        layoutLastAttemptValue.setText(summary.lastAttempt());
        layoutLastSuccessValue.setText(summary.lastSuccess());
        layoutUsersValue.setText(String.valueOf(summary.assignedUsers()));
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
        // A non-blank output error is added on its own line under the configured and last-output
        // types.
        if (!summary.outputError().isBlank()) {
            layoutOutputValue.setTooltip(new Tooltip("Configured: " + configuredOutputTypes + " · Last output: "
                    + summary.outputTypes() + "\n" + summary.outputError()));
        } else {
            layoutOutputValue.setTooltip(new Tooltip("Configured: " + configuredOutputTypes + " · Last output: "
                    + summary.outputTypes()));
        }
    }

    /**
     * The layout argument is not used; every XC layout gets the same server-wide list. It returns
     * null unless a fetch has succeeded and the coordinator is still configured, so a cleared
     * coordinator stops stale runs from being shown.
     */
    private List<SyncRunHistory> noGuiRunsForLayout(Layout layout) {
        return xcServerNoGuiRunsLoaded && IPTVBoss.getXcCloudSyncCoordinator().isConfigured() ? xcServerNoGuiRuns : null;
    }

    /**
     * Every style starting with "source-health-" is removed, including the badge class itself,
     * before the badge and the state's class are added again. This leaves only the current health
     * level's style on the label.
     */
    private void applyLayoutHealth(LayoutHealthPresentation.State state) {
        layoutHealthLabel.setText(state.label());
        layoutHealthLabel.getStyleClass().removeIf(style -> style.startsWith("source-health-"));
        layoutHealthLabel.getStyleClass().addAll("source-health-badge", state.styleClass());
        layoutHealthReason.setText(state.reason());
    }

    /**
     * Only non-zero counts are listed, in a fixed order. Two broken links and one duplicate number
     * give "Broken links 2 · Duplicate numbers 1", and all zeros give "None", the marker
     * updateLayoutStatus tests for.
     */
    private String formatWarnings(LayoutHealthPresentation.Summary summary) {
        ArrayList<String> warnings = new ArrayList<>();
        if (summary.brokenLinks() > 0) warnings.add("Broken links " + summary.brokenLinks());
        if (summary.missingSourceChannels() > 0) warnings.add("Missing source " + summary.missingSourceChannels());
        if (summary.duplicateChannelNumbers() > 0) warnings.add("Duplicate numbers " + summary.duplicateChannelNumbers());
        return warnings.isEmpty() ? "None" : String.join(" · ", warnings);
    }

    /**
     * Null or blank gives "Never generated". Otherwise the trimmed text is split on underscores,
     * empty pieces from doubled underscores are skipped, and each piece is capitalised and
     * lowercased before joining with spaces. So "FAILED_UPLOAD" becomes "Failed Upload", and
     * "a__b" becomes "A B".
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
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
        }
        return result.toString();
    }


    /**
     * The selection is copied before removing, since removals can change the live selected-items
     * view during the loop. The rebuild is deferred and passes null, so nothing is reselected
     * afterwards.
     */
    private void removeProject() {
        ArrayList<Layout> layouts = new ArrayList<>(layoutList.getSelectionModel().getSelectedItems());
        for (Layout layout : layouts) {
            IPTVBoss.getLayoutManager().removeLayout(layout);
        }
        Platform.runLater(() -> updateLayoutsListView(null));
    }

    /**
     * Called on every selection change and after each rebuild. With a selection, it copies every
     * stored field into the form and enables the editing controls. Without one, it clears and
     * disables them. In both cases it redraws the dashboard first and ends by re-applying the Boss
     * output locks.
     */
    private void updateComponents() {
        final Layout selectedLayout = layoutList.getSelectionModel().getSelectedItem();
        streamPriorityBox.setVisible(StreamPriority.isAvailable());
        streamPriorityBox.setManaged(StreamPriority.isAvailable());
        // Disabled when the feature is unavailable or nothing is selected; with no selection the
        // value returns to 0.
        streamPriority.setDisable(!StreamPriority.isAvailable() || selectedLayout == null);
        streamPriority.setValue(selectedLayout == null ? 0 : selectedLayout.getStreamPriority());
        updateLayoutStatus(selectedLayout);
        // The dashboard is drawn first from cached data, then a fetch may start whose result
        // redraws it again later on the FX thread.
        refreshXcServerNoGuiHistory(selectedLayout);
        if (selectedLayout != null) {
            name.setDisable(false);
            cloudSyncEnabled.setDisable(false);
            uploadRawEPG.setDisable(false);
            uploadZippedEPG.setDisable(false);
            m3uFileName.setDisable(false);

            // Export buttons are enabled here only for pro members; for others they stay in the
            // disabled state set by the no-selection branch.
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
            // These follow the layout's saved M3U and XC flags, not the current tick state, so
            // they change only after a save and rebuild.
            links.setDisable(!selectedLayout.isM3UEnabled());
            xcLogins.setDisable(!selectedLayout.isXCEnabled());
            save.setDisable(false);
            open.setDisable(false);
            m3uTags.setDisable(false);
            // Managing users needs more than one user in the source manager; with one or none the
            // button stays disabled.
            users.setDisable(IPTVBoss.getSourceManager().getUsers().size() <= 1);

            name.setText(selectedLayout.getName());
            enabled.setSelected(selectedLayout.isEnabled());
            cloudSyncEnabled.setSelected(selectedLayout.isCloudSyncEnabled());
            uploadRawEPG.setSelected(selectedLayout.isUploadRawEPG());
            uploadZippedEPG.setSelected(selectedLayout.isUploadZippedEPG());
            m3uEnabled.setSelected(selectedLayout.isM3UEnabled());
            bossOutputEnabled.setSelected(selectedLayout.isBossOutputEnabled());
            // While Boss output is active, M3U and cloud sync cannot be changed;
            // refreshBossOutputControls applies the same rule again at the end.
            m3uEnabled.setDisable(selectedLayout.isBossOutputActive());
            cloudSyncEnabled.setDisable(selectedLayout.isBossOutputActive());
            preferGzippedEpgInM3u.setSelected(selectedLayout.isPreferGzippedEpgInM3u());
            cleanupEmptyGroupsOnSync.setSelected(selectedLayout.isCleanupEmptyGroupsOnSync());
            xcEnabled.setSelected(selectedLayout.isXCEnabled());
            m3uFileName.setText(selectedLayout.getM3uFileName());
            epgFileName.setText(selectedLayout.getEpgFileName());
            cloudFolder.setText(selectedLayout.getCloudFolder());
            idLabel.setText("(ID = " + selectedLayout.getLayoutId() + ")");
            useCustomOutput.setSelected(selectedLayout.isUseCustomOutputDirectory());
            startingChannelNumber.setText("" + selectedLayout.getStartingChannelNumber());

            // The field shows the stored custom directory only when custom output is in use;
            // otherwise it is blank.
            if (useCustomOutput.isSelected()) {
                outputFolder.setText(selectedLayout.getOutputDirectory());
            } else {
                outputFolder.setText("");
            }

            Layout layout = selectedLayout;
            // Same rules as the outputEPG handler, except that the default file name, the layout
            // name plus ".xml", is only shown in the field. It is stored when saveLayout next
            // copies the field.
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
                String filename = layout.getEpgFileName();
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                }
                epgFileName.setText(filename);

                // Changing the days selection here may fire the daysToKeep handler, which writes
                // the same value back to the database while EPG output is ticked.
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
        // Runs after both branches because it recomputes the Boss checkbox's visibility and
        // tooltip and re-applies the M3U and cloud-sync lock from the layout.
        refreshBossOutputControls();
    }

    /**
     * Applies the pro or non-pro look each time the pane is fetched; the change itself is deferred
     * with runLater, so the pane is returned before it takes effect.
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
     * Clearing the selection first runs updateComponents with nothing selected. The items are then
     * taken afresh from the layout manager, and each given layout is selected again by equality.
     * The cells are refreshed and updateComponents runs once more for the final selection. A null
     * argument leaves nothing selected.
     */
    public void updateLayoutsListView(ArrayList<Layout> layouts) {
        layoutList.getSelectionModel().clearSelection();
        layoutList.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (layouts != null) {
            for (Layout layout : layouts) {
                layoutList.getSelectionModel().select(layout);
            }
        }
        layoutList.refresh();
        updateComponents();
    }

    /**
     * Builds a spacer that takes all spare height in a VBox.
     */
    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Cell text is refreshed at once, but the form update is deferred to the FX queue, so callers
     * on other threads do not touch controls directly.
     */
    public void update() {
        layoutList.refresh();
        Runnable run = this::updateComponents;
        Platform.runLater(run);
    }

    /**
     * Copies every form control into the layout, normalises both folder paths and persists the
     * layout. The list rebuild is deferred to reselect the layout. A null layout is ignored.
     */
    public void saveLayout(Layout layout) {
        if (layout != null) {
            // Skipped when the feature is unavailable, so the hidden combo's default of 0 cannot
            // overwrite a stored priority.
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
            // Empty or non-numeric text keeps the layout's current starting channel number.
            String cloudFolderString = cloudFolder.getText();
            // Empty or non-numeric text keeps the layout's current starting channel number.
            try {
                layout.setStartingChannelNumber(Integer.parseInt(startingChannelNumber.getText()));
            } catch (NumberFormatException ignored) {
            }
            layout.setXCEnabled(xcEnabled.isSelected());
            layout.setM3UEnabled(m3uEnabled.isSelected());
            layout.setPreferGzippedEpgInM3u(preferGzippedEpgInM3u.isSelected());
            layout.setCleanupEmptyGroupsOnSync(cleanupEmptyGroupsOnSync.isSelected());

            // Adds a leading slash and, when longer than one character, a trailing slash. The last
            // character is taken before the prefix is added. So "movies" becomes "/movies/", "x"
            // becomes "/x/", "/movies/" stays as it is, "/" stays "/", and empty text becomes "/".
            if (!cloudFolderString.isEmpty()) {
                String startingChar = "" + cloudFolderString.charAt(0);
                String last = "" + cloudFolderString.charAt(cloudFolderString.length() - 1);
                if (!startingChar.equalsIgnoreCase("/")) {
                    cloudFolderString = "/" + cloudFolderString;
                }
                if (cloudFolderString.length() > 1) {
                    if (!last.equalsIgnoreCase("/")) {
                        cloudFolderString = cloudFolderString + "/";
                    }
                }
                layout.setCloudFolder(cloudFolderString);
            } else {
                layout.setCloudFolder("/");
            }

            String outputFolderString = outputFolder.getText();
            if (!outputFolderString.isEmpty()) {
                // The regex matches one backslash, so each one becomes a forward slash before the
                // trailing slash check; "C:\out" becomes "C:/out/". A one-character path is stored
                // unchanged.
                outputFolderString = outputFolderString.replaceAll("\\\\", "/");
                String last = "" + outputFolderString.charAt(outputFolderString.length() - 1);
                if (outputFolderString.length() > 1) {
                    if (!last.equalsIgnoreCase("/")) {
                        outputFolderString = outputFolderString + "/";
                    }
                }
                layout.setOutputDirectory(outputFolderString);
            } else {
                // Empty text falls back to the main folder plus "output" and a platform separator,
                // the same value stored when custom output is switched off.
                layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output" + File.separatorChar);
            }
            layout.setUseCustomOutputDirectory(useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(layout);
            // The rebuild is deferred so that updateComponents, which rewrites every control, runs
            // after the current event handler returns.
            Platform.runLater(() -> updateLayoutsListView(new ArrayList<>(Collections.singletonList(layout))));
        }
    }

    /**
     * Each layout's order becomes its position in the list, so the third item gets 2, and every
     * layout is persisted one at a time.
     */
    public void saveLayoutsOrder() {
        for (Layout layout : layoutList.getItems()) {
            layout.setOrder(layoutList.getItems().indexOf(layout));
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * With multiple selection this is the selection model's single selected item, or null when
     * nothing is selected.
     */
    public Layout getSelectedLayout() {
        return layoutList.getSelectionModel().getSelectedItem();
    }

    // Loads the XC server's NoGUI run history on a background thread; only one refresh runs at a time.
    private void refreshXcServerNoGuiHistory(Layout selectedLayout) {
        // Layouts without XC have no use for server history, so nothing is fetched for them.
        if (selectedLayout == null || !selectedLayout.isXCEnabled()) {
            return;
        }
        // When the coordinator is not configured, the cache is emptied and marked unloaded, so
        // noGuiRunsForLayout returns null instead of old data.
        if (!IPTVBoss.getXcCloudSyncCoordinator().isConfigured()) {
            xcServerNoGuiRuns = List.of();
            xcServerNoGuiRunsLoaded = false;
            return;
        }
        // A fetch already in flight covers this request, so a second one is not started.
        if (xcServerNoGuiRefreshRunning) {
            return;
        }
        xcServerNoGuiRefreshRunning = true;
        // The status call runs off the FX thread. Its result is parsed only when the call
        // succeeded and the body contains "noGuiRunHistory"; any other response leaves the cache
        // as it was.
        Thread thread = new Thread(() -> {
            try {
                XCCloudClient.ApiResponse response =
                        IPTVBoss.getXcCloudSyncCoordinator().getClient().status();
                if (response.success() && response.body() != null && response.body().has("noGuiRunHistory")) {
                    List<SyncRunHistory> runs =
                            XCCloudClient.parseNoGuiRunHistory(response.body());
                    // The cache is updated on the FX thread, and the dashboard is redrawn only if
                    // whatever is selected by then is still XC-enabled, because the selection may
                    // have changed during the fetch.
                    Platform.runLater(() -> {
                        xcServerNoGuiRuns = runs;
                        xcServerNoGuiRunsLoaded = true;
                        Layout current = layoutList.getSelectionModel().getSelectedItem();
                        if (current != null && current.isXCEnabled()) {
                            updateLayoutStatus(current);
                        }
                    });
                }
            } catch (RuntimeException ignored) {
            } finally {
                // The flag is cleared on every path, including runtime failures swallowed above,
                // so the next selection change can try again.
                xcServerNoGuiRefreshRunning = false;
            }
        }, "xc-layout-status-refresh");
        // As a daemon thread, a slow status request does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The checkbox shows only when BossExports.enabled() is true. It is disabled with no
     * selection, or when exports are unsupported and the layout does not already have the option
     * on, so an enabled layout can still be switched off. The shared tooltip explains the current
     * case. M3U and cloud sync are then locked while Boss output is active and re-synced from the
     * layout.
     */
    public void refreshBossOutputControls() {
        boolean visible = BossExports.enabled();
        bossOutputEnabled.setVisible(visible);
        Layout layout = layoutList.getSelectionModel().getSelectedItem();
        bossOutputEnabled.setDisable(layout == null || (!BossExports.supported()
                && !layout.isBossOutputEnabled()));
        if (layout == null) {
            bossOutputTooltip.setText("Select a layout to configure Boss Player output.");
        } else if (bossOutputEnabled.isDisabled()) {
            Config config = IPTVBoss.getConfig();
            // A null config falls through to the general cloud-provider message; the XC-specific
            // text appears only when the config reports XC as the database-sync provider.
            bossOutputTooltip.setText(config != null && config.isXcDatabaseSyncProvider()
                    ? "Boss Player output is unavailable while XC Server is selected as the database-sync provider. "
                    + "Select Dropbox or Google Drive as the cloud provider in Settings. "
                    + "Using either for backups only does not enable Boss Player output."
                    : "Boss Player output requires Dropbox or Google Drive. "
                            + "Configure and enable one of these cloud providers in Settings.");
        } else {
            bossOutputTooltip.setText("Publish an encrypted player configuration after GUI or NoGUI outputs. "
                    + "Requires Dropbox or Google Drive. Enabling this also enables M3U output and cloud publishing.");
        }
        boolean locked = layout != null && layout.isBossOutputActive();
        m3uEnabled.setDisable(layout == null || locked);
        cloudSyncEnabled.setDisable(layout == null || locked);
        if (layout != null) {
            m3uEnabled.setSelected(layout.isM3UEnabled());
            cloudSyncEnabled.setSelected(layout.isCloudSyncEnabled());
        }
    }

    /**
     * Deferred to the FX queue. It removes the lock prefix from the pro-only buttons, enables
     * import, hides the donate box and refreshes the Boss output controls.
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
     * Deferred like unlockPro. It prefixes pro-only buttons with a lock symbol, disables import
     * and shows the donate box; the export buttons' disabled state is left to updateComponents.
     */
    public void lockPro() {
        Platform.runLater(() -> {
            refreshBossOutputControls();
            exportLayoutButton.setText("🔒 " + new TextFormatter().format("layouts.exportChannelList"));
            exportLayouts.setText("🔒 " + new TextFormatter().format("layouts.export"));
            importLayouts.setText("🔒 " + new TextFormatter().format("layouts.import"));
            importLayouts.setDisable(true);
            epgLayout.setText("🔒 " + new TextFormatter().format("layouts.epgOverride"));
            overrideEpgLayout.setText("🔒 " + new TextFormatter().format("layouts.epgOverrideSettings"));
            m3uTags.setText("Layout M3U Tags");
            donateBox.setDisable(false);
            donateBox.setVisible(true);
        });
    }

    /**
     * Resets every label to its plain localized text, then re-applies the pro or non-pro state.
     * The deferred lockPro call then adds the lock prefixes back after these plain texts have
     * replaced them.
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
