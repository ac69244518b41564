/*
 * Shows one EPG source's basic and advanced dummy guide channels in a single resizable JavaFX
 * window, where the user can filter, search, add, edit, import, export and delete them and see
 * where each is used in layouts. The constructor builds the toolbar and table, then
 * refreshDummyTable asks DummyGuideInventory.calculateInventory for the entries and loads them
 * into allEntries. allEntries feeds a FilteredList, whose predicate updatePredicate rebuilds from
 * the two combo boxes and the search field using the static matches method. A SortedList over that
 * filtered view follows the table's column sort order. Each add, edit, import and delete ends in
 * refreshAfterMutation, which reloads the table and refreshes the other open panes. Window bounds
 * are saved to the config through a debounced timer, and the static activeEditor field makes a
 * second construction focus the open window instead of building another one.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.Entry;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.EntryType;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.Inventory;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AedJsonImportExportDialog;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Constructing an instance is what opens the window, or focuses the one already open, so callers
 * do not need to keep the returned object.
 */
public class EditDummyEpgSource {

    /**
     * USED keeps entries whose isUsed() is true and UNUSED keeps the rest, so USED and UNUSED
     * together cover every entry that ALL shows.
     */
    public enum UsageFilter {ALL, USED, UNUSED}

    /**
     * SPORTS_AED is tested with entry.isSportsAed() rather than with the entry type, so an entry
     * can match both AED and SPORTS_AED.
     */
    public enum TypeFilter {ALL, BASIC_DUMMY, AED, SPORTS_AED}

    /**
     * Passed as the refresh list to the EditDummyEpg and EditAdvancedDummyEpg dialogs; this class
     * never reads it and reloads its own table through refreshAfterMutation.
     */
    private final ListView<EpgChannel> editorRefreshList = new ListView<>();
    private final EpgSource epgSource;
    private final UsageFilter initialUsageFilter;
    private final Stage stage;
    private final TableView<Entry> dummyTable = new TableView<>();
    /**
     * Holds the full inventory from the last refresh; the table never shows this list directly,
     * only the filtered and sorted views built on top of it.
     */
    private final ObservableList<Entry> allEntries = FXCollections.observableArrayList();
    private final FilteredList<Entry> filteredEntries = new FilteredList<>(allEntries);
    private final ComboBox<TypeFilter> typeFilter = new ComboBox<>();
    private final ComboBox<UsageFilter> usageFilter = new ComboBox<>();
    private final TextField searchField = new TextField();
    private final Label resultSummary = new Label();
    /**
     * Debounces bounds saving: each move or resize restarts the 350 ms timer, so the config is
     * written once after the user stops dragging rather than on every pixel.
     */
    private final PauseTransition windowStateSaveDelay = new PauseTransition(Duration.millis(350));
    /**
     * Points to the editor whose window is currently open; the onHidden handler clears it only
     * when it still refers to that same instance.
     */
    private static EditDummyEpgSource activeEditor;

    public EditDummyEpgSource(EpgSource epgSource) {
        this(epgSource, UsageFilter.ALL);
    }

    public EditDummyEpgSource(EpgSource epgSource, UsageFilter initialUsageFilter) {
        this.epgSource = epgSource;
        // A null filter is treated as ALL, so the later code never has to check for null.
        this.initialUsageFilter = initialUsageFilter == null ? UsageFilter.ALL : initialUsageFilter;
        // Only one editor window at a time: reuse the open one instead of creating another
        if (activeEditor != null && activeEditor.stage.isShowing()) {
            // A reused instance only borrows the open stage and returns here, so none of its other
            // fields or controls are ever built or shown.
            this.stage = activeEditor.stage;
            activeEditor.focusAndApplyFilter(this.initialUsageFilter);
            return;
        }
        // Registered before the window is built, so any later construction finds this instance and
        // reuses its stage.
        activeEditor = this;
        this.stage = new Stage();
        IPTVBoss.initStageOwner(stage);
        // Every input event of any kind in this window restarts the shared transition returned by
        // IPTVBoss.getTransition().
        stage.addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        stage.setTitle(new TextFormatter().format("dialogs.editDummyEpgChannels"));
        stage.setResizable(true);
        // The owner set by initStageOwner is preferred; the application's dialog owner is the
        // fallback when the stage has no owner.
        Window referenceWindow = stage.getOwner() != null
                ? stage.getOwner()
                : IPTVBoss.getDialogOwner();
        WindowBoundsUtil.configureStage(stage, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        stage.setMinWidth(800);
        stage.setMinHeight(420);

        SortedList<Entry> sortedEntries = new SortedList<>(filteredEntries);
        // Binding the comparator makes header clicks sort only the visible, filtered rows, while
        // allEntries keeps its original order.
        sortedEntries.comparatorProperty().bind(dummyTable.comparatorProperty());
        dummyTable.setItems(sortedEntries);
        configureTable();

        // The picker starts from the configured colour string, which must be in a form
        // Color.valueOf accepts.
        ColorPicker colorPickerDummyEpg = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
        Label dummyEpgColorLabel = new Label(new TextFormatter().format("dialogs.dummyColor"));
        HBox colorPickerDummyEpgBox = new HBox(dummyEpgColorLabel, colorPickerDummyEpg);
        colorPickerDummyEpgBox.setSpacing(5);
        colorPickerDummyEpgBox.setAlignment(Pos.CENTER_LEFT);
        colorPickerDummyEpg.setOnAction(event -> {
            // Color.toString produces a 0x-prefixed eight-digit hex string, and that same value is
            // stored in the config and as both the light and the dark colour of the source.
            String dummyColor = colorPickerDummyEpg.getValue().toString();
            IPTVBoss.getConfig().setDummyEpgColor(dummyColor);
            this.epgSource.setColor(dummyColor);
            this.epgSource.setColorDark(dummyColor);
            // Each pane may not exist yet, so every refresh is guarded by a null check.
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().updateEpgListView(null);
                IPTVBoss.getSourceGUIPane().update();
            }
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                IPTVBoss.getLayoutsEditorPane().updateChannel();
            }
            if (IPTVBoss.getEpgViewerPane() != null) {
                IPTVBoss.getEpgViewerPane().update();
            }
        });

        Button addBasicButton = new Button(new TextFormatter().format("dialogs.dummyAddBasic"));
        addBasicButton.setGraphic(
                Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 16, false, "Add Dummy EPG").getGraphic()
        );
        addBasicButton.setOnAction(event -> {
            // A null channel opens the editor for a new basic dummy; the table reload runs as soon
            // as editDummyEpg returns.
            new EditDummyEpg().editDummyEpg(this.epgSource, null, editorRefreshList, false);
            refreshAfterMutation();
        });
        Button addAedButton = new Button(new TextFormatter().format("dialogs.dummyAddAed"));
        addAedButton.setGraphic(
                Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 16, false, "Add Advanced Dummy EPG").getGraphic()
        );
        addAedButton.setOnAction(event -> {
            // Same as the basic add, but it opens the advanced editor with no channel and its
            // extra arguments false or null.
            new EditAdvancedDummyEpg().editDummyEpg(this.epgSource, null, editorRefreshList, false, false, null, null, null);
            refreshAfterMutation();
        });
        Button importButton = new Button(new TextFormatter().format("dialogs.dummyImportAeds"));
        // The import dialog gets refreshAfterMutation as its callback, so the table reloads once
        // the import finishes rather than immediately.
        importButton.setOnAction(event -> AedJsonImportExportDialog.importBulkAeds(
                stage,
                this::refreshAfterMutation
        ));
        Button exportButton = new Button(new TextFormatter().format("dialogs.dummyExportSelected"));
        exportButton.setOnAction(event -> exportSelectedAeds(stage));
        Button deleteButton = new Button(new TextFormatter().format("dialogs.dummyDeleteSelected"));
        deleteButton.setOnAction(event -> confirmDeleteSelected(stage));

        Button selectAllButton = new Button(new TextFormatter().format("dialogs.dummySelectAllVisible"));
        // The selection model indexes the table's items, so this selects only the rows that pass
        // the current filter, not hidden entries.
        selectAllButton.setOnAction(event -> dummyTable.getSelectionModel().selectAll());
        Button clearSelectionButton = new Button(new TextFormatter().format("dialogs.dummyClearSelection"));
        clearSelectionButton.setOnAction(event -> dummyTable.getSelectionModel().clearSelection());

        HBox actions = new HBox(6, addBasicButton, addAedButton, importButton, exportButton, deleteButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        HBox selectionActions = new HBox(6, selectAllButton, clearSelectionButton, resultSummary);
        selectionActions.setAlignment(Pos.CENTER_LEFT);
        // The summary label lives in the selection row and is rewritten by every updatePredicate
        // call.
        resultSummary.getStyleClass().add("source-section-caption");

        VBox content = new VBox(createFilterBar(), actions, selectionActions, dummyTable, colorPickerDummyEpgBox);
        content.setSpacing(8);
        // Only the table grows vertically, so the filter bar, button rows and colour picker keep
        // their natural heights when the window is resized.
        VBox.setVgrow(dummyTable, Priority.ALWAYS);
        VBox root = new VBox(content);
        root.setPadding(new Insets(12));
        root.setPrefSize(1120, 650);
        root.setMinSize(800, 420);
        VBox.setVgrow(content, Priority.ALWAYS);
        // The scene size matches the root's preferred size; restoreStageState may then override
        // the stage bounds with the saved values.
        Scene scene = new Scene(root, 1120, 650);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        stage.setScene(scene);
        // Saved bounds are restored before the listeners are attached, so applying them does not
        // schedule a pointless save of the same values.
        restoreStageState();
        configureStageStatePersistence();
        stage.setOnCloseRequest(event -> saveStageState());
        stage.setOnHidden(event -> {
            // Any pending debounced save is cancelled and the state is written right away, while
            // the stage still reports its final bounds.
            windowStateSaveDelay.stop();
            saveStageState();
            // The check keeps a hidden window from clearing the registration of a different
            // instance.
            if (activeEditor == this) {
                activeEditor = null;
            }
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().update();
            }
        });
        // The table is filled before the first show, so the window never appears empty.
        refreshDummyTable();
        // Deferred with runLater so the focus request runs after the stage has been shown.
        Platform.runLater(dummyTable::requestFocus);
        stage.show();
    }

    /**
     * Width, height, x and y changes all go through the debounce. Maximizing only sets the flag
     * and does not record bounds, so the saved normal size stays the size from before maximizing.
     * Un-maximizing schedules a full save, which records bounds and clears the flag. Minimizing is
     * ignored and restoring from minimized schedules a save.
     */
    private void configureStageStatePersistence() {
        windowStateSaveDelay.setOnFinished(event -> saveStageState());
        stage.widthProperty().addListener((observable, oldValue, newValue) -> scheduleStageStateSave());
        stage.heightProperty().addListener((observable, oldValue, newValue) -> scheduleStageStateSave());
        stage.xProperty().addListener((observable, oldValue, newValue) -> scheduleStageStateSave());
        stage.yProperty().addListener((observable, oldValue, newValue) -> scheduleStageStateSave());
        stage.maximizedProperty().addListener((observable, oldValue, maximized) -> {
            if (Boolean.TRUE.equals(maximized)) {
                if (IPTVBoss.getConfig() != null) {
                    IPTVBoss.getConfig().setDummyGuideInventoryMaximized(true);
                }
            } else {
                scheduleStageStateSave();
            }
        });
        stage.iconifiedProperty().addListener((observable, oldValue, iconified) -> {
            if (!Boolean.TRUE.equals(iconified)) {
                scheduleStageStateSave();
            }
        });
    }

    private void scheduleStageStateSave() {
        // Changes reported while the window is hidden or minimized are ignored, so minimized
        // coordinates never overwrite the saved position.
        if (stage.isShowing() && !stage.isIconified()) {
            windowStateSaveDelay.playFromStart();
        }
    }

    /**
     * Called on the already open editor when another construction is attempted. A request for ALL
     * leaves the current usage filter alone, so reopening from a generic entry point keeps a
     * filter the user chose; the window is then un-minimized, raised and focused.
     */
    private void focusAndApplyFilter(UsageFilter requestedFilter) {
        if (requestedFilter != UsageFilter.ALL) {
            usageFilter.setValue(requestedFilter);
            updatePredicate();
        }
        if (stage.isIconified()) {
            stage.setIconified(false);
        }
        stage.toFront();
        // Focus is requested on a later pulse, after toFront has taken effect.
        Platform.runLater(stage::requestFocus);
    }

    /**
     * Width and height are applied only when finite and positive, so a stored NaN or 0 leaves the
     * default 1120 by 650 size. x and y only need to be finite, since negative coordinates are
     * valid on multi-monitor setups. Maximized is applied last, so the normal bounds set just
     * before are what the window returns to.
     */
    private void restoreStageState() {
        if (IPTVBoss.getConfig() == null) {
            return;
        }
        double width = IPTVBoss.getConfig().getDummyGuideInventoryWidth();
        double height = IPTVBoss.getConfig().getDummyGuideInventoryHeight();
        if (Double.isFinite(width) && width > 0) {
            stage.setWidth(width);
        }
        if (Double.isFinite(height) && height > 0) {
            stage.setHeight(height);
        }
        double x = IPTVBoss.getConfig().getDummyGuideInventoryX();
        double y = IPTVBoss.getConfig().getDummyGuideInventoryY();
        if (Double.isFinite(x)) {
            stage.setX(x);
        }
        if (Double.isFinite(y)) {
            stage.setY(y);
        }
        if (IPTVBoss.getConfig().isDummyGuideInventoryMaximized()) {
            stage.setMaximized(true);
        }
    }

    /**
     * A minimized window is never saved. A maximized one only sets the flag and returns, keeping
     * the last normal bounds stored. Otherwise every finite dimension is written and the maximized
     * flag is cleared.
     */
    private void saveStageState() {
        if (IPTVBoss.getConfig() == null || stage.isIconified()) {
            return;
        }
        if (stage.isMaximized()) {
            IPTVBoss.getConfig().setDummyGuideInventoryMaximized(true);
            return;
        }
        if (Double.isFinite(stage.getWidth()) && stage.getWidth() > 0) {
            IPTVBoss.getConfig().setDummyGuideInventoryWidth(stage.getWidth());
        }
        if (Double.isFinite(stage.getHeight()) && stage.getHeight() > 0) {
            IPTVBoss.getConfig().setDummyGuideInventoryHeight(stage.getHeight());
        }
        if (Double.isFinite(stage.getX())) {
            IPTVBoss.getConfig().setDummyGuideInventoryX(stage.getX());
        }
        if (Double.isFinite(stage.getY())) {
            IPTVBoss.getConfig().setDummyGuideInventoryY(stage.getY());
        }
        IPTVBoss.getConfig().setDummyGuideInventoryMaximized(false);
    }

    /**
     * The combo boxes and search field are fields, not locals, because updatePredicate reads their
     * current values. Type starts at ALL and usage starts at the constructor's filter. Every
     * keystroke in the search field rebuilds the predicate.
     */
    private HBox createFilterBar() {
        Label typeLabel = new Label(new TextFormatter().format("dialogs.dummyFilterType"));
        Label usageLabel = new Label(new TextFormatter().format("dialogs.dummyFilterUsage"));
        typeFilter.setItems(FXCollections.observableArrayList(TypeFilter.values()));
        typeFilter.setValue(TypeFilter.ALL);
        typeFilter.setConverter(filterConverter());
        usageFilter.setItems(FXCollections.observableArrayList(UsageFilter.values()));
        usageFilter.setValue(initialUsageFilter);
        usageFilter.setConverter(usageConverter());
        typeFilter.setOnAction(event -> updatePredicate());
        usageFilter.setOnAction(event -> updatePredicate());
        searchField.setPromptText(new TextFormatter().format("dialogs.dummySearch"));
        searchField.textProperty().addListener((observable, oldValue, newValue) -> updatePredicate());
        HBox.setHgrow(searchField, Priority.ALWAYS);
        HBox filterBar = new HBox(8, typeLabel, typeFilter, usageLabel, usageFilter, searchField);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        return filterBar;
    }

    /**
     * The display text comes from localized keys; fromString ignores its text and always yields
     * ALL.
     */
    private StringConverter<TypeFilter> filterConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(TypeFilter value) {
                if (value == null) return "";
                // The switch covers every constant, so adding a TypeFilter value without a case
                // here fails to compile.
                return switch (value) {
                    case ALL -> new TextFormatter().format("dialogs.dummyFilterAll");
                    case BASIC_DUMMY -> new TextFormatter().format("dialogs.dummyFilterBasic");
                    case AED -> new TextFormatter().format("dialogs.dummyFilterAed");
                    case SPORTS_AED -> new TextFormatter().format("dialogs.dummyFilterSportsAed");
                };
            }

            @Override
            public TypeFilter fromString(String value) {
                return TypeFilter.ALL;
            }
        };
    }

    /**
     * Same pattern as filterConverter, for the three usage choices.
     */
    private StringConverter<UsageFilter> usageConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(UsageFilter value) {
                if (value == null) return "";
                return switch (value) {
                    case ALL -> new TextFormatter().format("dialogs.dummyFilterAll");
                    case USED -> new TextFormatter().format("dialogs.dummyFilterUsed");
                    case UNUSED -> new TextFormatter().format("dialogs.dummyFilterUnused");
                };
            }

            @Override
            public UsageFilter fromString(String value) {
                return UsageFilter.ALL;
            }
        };
    }

    /**
     * Multiple selection is required by the bulk export and delete actions. The row factory
     * listens to each row's item, because rows are recycled and must restyle whenever they show a
     * different entry.
     */
    private void configureTable() {
        dummyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        dummyTable.setPlaceholder(new Label(new TextFormatter().format("dialogs.dummyNoEntries")));
        dummyTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        dummyTable.setRowFactory(table -> {
            TableRow<Entry> row = new TableRow<>();
            row.itemProperty().addListener((observable, oldValue, entry) -> updateRowStyle(row, entry));
            return row;
        });
        dummyTable.setOnMouseClicked(event -> {
            // A double-click acts on the currently selected item, which the first click of the
            // pair has already selected.
            if (event.getClickCount() != 2) return;
            Entry entry = dummyTable.getSelectionModel().getSelectedItem();
            if (entry != null) openEditor(entry);
        });
        TableColumn<Entry, String> typeColumn = stringColumn(wrappedHeader("dialogs.dummyTableType"), this::typeText);
        TableColumn<Entry, String> idColumn = stringColumn(wrappedHeader("dialogs.dummyTableEpgId"), Entry::outputId);
        TableColumn<Entry, String> nameColumn = stringColumn(wrappedHeader("dialogs.dummyTableName"), Entry::displayName);
        TableColumn<Entry, Number> usageColumn = numberColumn(wrappedHeader("dialogs.dummyTableUsage"), Entry::usageCount);
        TableColumn<Entry, String> usedInColumn = stringColumn(
                wrappedHeader("dialogs.dummyTableUsedIn"),
                entry -> entry.usageLocations().isEmpty() ? "—" : String.join("\n", entry.usageLocations())
        );
        TableColumn<Entry, String> sportsColumn = stringColumn(
                wrappedHeader("dialogs.dummyTableSports"),
                entry -> entry.type() == EntryType.BASIC_DUMMY ? "—" : blankToDash(entry.leagueAbbreviations())
        );
        TableColumn<Entry, Number> eventsColumn = numberColumn(
                wrappedHeader("dialogs.dummyTableEvents"),
                entry -> entry.type() == EntryType.BASIC_DUMMY ? null : entry.eventsToday()
        );
        TableColumn<Entry, String> fallbackColumn = stringColumn(
                wrappedHeader("dialogs.dummyTableFallback"),
                entry -> entry.type() == EntryType.BASIC_DUMMY ? "—" : blankToDash(entry.fallbackId())
        );
        TableColumn<Entry, String> updatedColumn = stringColumn(wrappedHeader("dialogs.dummyTableUpdated"), this::updatedText);
        usedInColumn.setCellFactory(column -> tooltipCell());
        sportsColumn.setCellFactory(column -> wrappedTooltipCell());
        fallbackColumn.setCellFactory(column -> tooltipCell());
        // Cells are reused, so both usage classes are removed before the one for the current row's
        // entry is added.
        usageColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "—" : String.valueOf(item.intValue()));
                // The style depends on the row's entry, not on the number, so a cell with no row
                // item gets no usage class.
                getStyleClass().removeAll("dummy-guide-usage-used", "dummy-guide-usage-unused");
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    getStyleClass().add(getTableRow().getItem().isUsed() ? "dummy-guide-usage-used" : "dummy-guide-usage-unused");
                }
            }
        });
        // Only sports AEDs with exactly zero events today are highlighted. A sports AED with 0
        // gets the class, while a plain AED with 0, or a sports AED with 3, does not.
        eventsColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "—" : String.valueOf(item.intValue()));
                getStyleClass().removeAll("dummy-guide-no-events");
                if (!empty && getTableRow() != null && getTableRow().getItem() != null
                        && getTableRow().getItem().isSportsAed() && item != null && item.intValue() == 0) {
                    getStyleClass().add("dummy-guide-no-events");
                }
            }
        });
        // setAll replaces any columns already present, so the order given here is the on-screen
        // order.
        dummyTable.getColumns().setAll(typeColumn, idColumn, nameColumn, usageColumn, usedInColumn, sportsColumn,
                eventsColumn, fallbackColumn, updatedColumn);
        typeColumn.setPrefWidth(100);
        idColumn.setPrefWidth(100);
        nameColumn.setPrefWidth(160);
        usageColumn.setPrefWidth(70);
        usedInColumn.setPrefWidth(210);
        sportsColumn.setPrefWidth(190);
        eventsColumn.setPrefWidth(70);
        fallbackColumn.setPrefWidth(120);
        updatedColumn.setPrefWidth(150);
    }

    /**
     * Rows are recycled, so every managed class is removed first; an empty row (null entry) keeps
     * none.
     */
    private void updateRowStyle(TableRow<Entry> row, Entry entry) {
        row.getStyleClass().removeAll("dummy-guide-used", "dummy-guide-unused", "dummy-guide-sports");
        if (entry == null) return;
        row.getStyleClass().add(entry.isUsed() ? "dummy-guide-used" : "dummy-guide-unused");
        if (entry.isSportsAed()) row.getStyleClass().add("dummy-guide-sports");
    }

    /**
     * No tooltip is shown for empty cells or the em-dash placeholder, so hovering over a blank
     * value shows nothing.
     */
    private TableCell<Entry, String> tooltipCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item);
                setTooltip(empty || item == null || item.equals("—") ? null : new Tooltip(item));
            }
        };
    }

    /**
     * Same as tooltipCell, but text wraps and sits top-left, so long league lists grow downward
     * within the row.
     */
    private TableCell<Entry, String> wrappedTooltipCell() {
        return new TableCell<>() {
            {
                setWrapText(true);
                setAlignment(Pos.TOP_LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item);
                setTooltip(empty || item == null || item.equals("—") ? null : new Tooltip(item));
            }
        };
    }

    /**
     * The value is computed on each cell request and wrapped in a non-observable holder, so
     * changed data only appears after allEntries is replaced. Sorting compares these display
     * strings.
     */
    private TableColumn<Entry, String> stringColumn(String title, java.util.function.Function<Entry, String> valueProvider) {
        TableColumn<Entry, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(valueProvider.apply(data.getValue())));
        return column;
    }

    private TableColumn<Entry, Number> numberColumn(String title, java.util.function.Function<Entry, Number> valueProvider) {
        TableColumn<Entry, Number> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(valueProvider.apply(data.getValue())));
        return column;
    }

    /**
     * Advanced entries read as the localized AED label, a bullet and the entry's mode, for example
     * "label • mode".
     */
    private String typeText(Entry entry) {
        if (entry.type() == EntryType.BASIC_DUMMY) {
            return new TextFormatter().format("dialogs.dummyFilterBasic");
        }
        return new TextFormatter().format("dialogs.dummyFilterAed") + " • " + entry.mode();
    }

    /**
     * A lastUpdated of zero or less shows a dash. A time on an earlier day in the display zone
     * shows an ISO yyyy-MM-dd date. On the same day, negative gaps are clamped to 0 and integer
     * division truncates: 45 s gives "just now", 125 s gives "2m ago" and 7300 s gives "2h ago".
     */
    private String updatedText(Entry entry) {
        if (entry.lastUpdated() <= 0) return "—";
        ZoneId zone = MetadataTimeUtil.resolveDisplayZone();
        ZonedDateTime updated = Instant.ofEpochMilli(entry.lastUpdated()).atZone(zone);
        ZonedDateTime now = Instant.now().atZone(zone);
        if (!updated.toLocalDate().equals(now.toLocalDate())) {
            return updated.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        long seconds = Math.max(0, java.time.Duration.between(updated, now).getSeconds());
        if (seconds < 60) return "just now";
        if (seconds < 3600) return (seconds / 60) + "m ago";
        return (seconds / 3600) + "h ago";
    }

    /**
     * Only the last space becomes a line break, so "A B C" becomes "A B" over "C". A single word,
     * a leading space (index 0) or a trailing space leaves the text unchanged.
     */
    private String wrappedHeader(String key) {
        String value = new TextFormatter().format(key);
        int split = value.lastIndexOf(' ');
        return split > 0 && split < value.length() - 1
                ? value.substring(0, split) + "\n" + value.substring(split + 1)
                : value;
    }

    /**
     * With no layout manager an empty layout list is used, and the channel lookup yields null when
     * there is no source manager. The display zone and the current instant are passed so the
     * inventory can count today's events.
     */
    private void refreshDummyTable() {
        Collection<Layout> layouts = IPTVBoss.getLayoutManager() == null
                ? List.of()
                : IPTVBoss.getLayoutManager().getLayouts();
        Inventory inventory = DummyGuideInventory.calculateInventory(
                epgSource,
                layouts,
                layoutChannel -> IPTVBoss.getSourceManager() == null
                        ? null
                        : IPTVBoss.getSourceManager().getChannel(layoutChannel),
                IPTVBoss.getEpgManger()::getBossLeaguesByIds,
                IPTVBoss.getEpgManger()::getBossEventsForLeagues,
                MetadataTimeUtil.resolveDisplayZone(),
                Instant.now()
        );
        // setAll replaces the whole list in one change; updatePredicate then runs again so the
        // summary shows the new counts.
        allEntries.setAll(inventory.entries());
        updatePredicate();
    }

    /**
     * Null combo values fall back to ALL. The search text is trimmed and lower-cased with the root
     * locale, so results do not depend on the system language. The summary is set after the
     * predicate, so it counts the newly filtered rows.
     */
    private void updatePredicate() {
        TypeFilter selectedType = typeFilter.getValue() == null ? TypeFilter.ALL : typeFilter.getValue();
        UsageFilter selectedUsage = usageFilter.getValue() == null ? UsageFilter.ALL : usageFilter.getValue();
        String search = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        filteredEntries.setPredicate(entry -> matches(entry, selectedType, selectedUsage, search));
        resultSummary.setText(new TextFormatter()
                .setVariable("visible", String.valueOf(filteredEntries.size()))
                .setVariable("total", String.valueOf(allEntries.size()))
                .format("dialogs.dummyVisibleSummary"));
    }

    /**
     * Public and static so the filter logic can be used without a window. A null entry never
     * matches, and null filters act as ALL. Type and usage must both match before the search is
     * checked, and a null or blank search accepts everything. The search is lower-cased again here
     * because callers may pass raw text, but it is not trimmed. Example: "news" matches a
     * displayName of "World News".
     */
    public static boolean matches(Entry entry, TypeFilter typeFilter, UsageFilter usageFilter, String search) {
        if (entry == null) return false;
        TypeFilter type = typeFilter == null ? TypeFilter.ALL : typeFilter;
        UsageFilter usage = usageFilter == null ? UsageFilter.ALL : usageFilter;
        boolean typeMatches = switch (type) {
            case ALL -> true;
            case BASIC_DUMMY -> entry.type() == EntryType.BASIC_DUMMY;
            case AED -> entry.type() == EntryType.AED;
            case SPORTS_AED -> entry.isSportsAed();
        };
        boolean usageMatches = switch (usage) {
            case ALL -> true;
            case USED -> entry.isUsed();
            case UNUSED -> !entry.isUsed();
        };
        if (!typeMatches || !usageMatches) return false;
        if (search == null || search.isBlank()) return true;
        String normalizedSearch = search.toLowerCase(Locale.ROOT);
        // The output id, the original id and the display name are each tested as case-insensitive
        // substrings; any one hit is enough.
        return contains(entry.outputId(), normalizedSearch)
                || contains(entry.originalId(), normalizedSearch)
                || contains(entry.displayName(), normalizedSearch);
    }

    private static boolean contains(String value, String search) {
        // A null field simply does not match, so entries with missing ids can still match on
        // another field.
        return value != null && value.toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * The editor is chosen by the runtime class of the channel. A channel of any other class opens
     * nothing, but the table is still refreshed.
     */
    private void openEditor(Entry entry) {
        if (entry.channel() instanceof EpgDummyChannel basic) {
            new EditDummyEpg().editDummyEpg(epgSource, basic, editorRefreshList, true);
        } else if (entry.channel() instanceof EpgAdvancedDummyChannel aed) {
            new EditAdvancedDummyEpg().editDummyEpg(epgSource, aed, editorRefreshList, true, false, null, null, null);
        }
        refreshAfterMutation();
    }

    /**
     * The selection is copied first so later dialogs cannot change it while it is being processed.
     * No selection and a selection with no AEDs each show a notice and stop. A mixed selection
     * shows a notice and still exports: for example, 3 selected with 1 basic exports the 2 AEDs.
     */
    private void exportSelectedAeds(Window owner) {
        List<Entry> selectedEntries = new ArrayList<>(dummyTable.getSelectionModel().getSelectedItems());
        if (selectedEntries.isEmpty()) {
            showInfo(owner, new TextFormatter().format("dialogs.dummyNoSelection"),
                    new TextFormatter().format("dialogs.dummySelectAedToExport"));
            return;
        }
        List<EpgAdvancedDummyChannel> selectedAeds = selectedEntries.stream()
                .map(Entry::channel)
                .filter(EpgAdvancedDummyChannel.class::isInstance)
                .map(EpgAdvancedDummyChannel.class::cast)
                .toList();
        if (selectedAeds.isEmpty()) {
            showInfo(owner, new TextFormatter().format("dialogs.dummyNoAedsSelected"),
                    new TextFormatter().format("dialogs.dummyBasicCannotExport"));
            return;
        }
        if (selectedAeds.size() != selectedEntries.size()) {
            showInfo(owner, new TextFormatter().format("dialogs.dummyBasicExcluded"),
                    new TextFormatter().format("dialogs.dummyBasicExcludedMessage"));
        }
        AedJsonImportExportDialog.exportBulkAeds(owner, selectedAeds);
    }

    /**
     * The selection is copied because removing channels and refreshing the table change the live
     * selected-items list. The header reports both the selected count and how many of those are in
     * use. Closing the dialog without a choice counts as cancel through orElse. Each selected
     * channel is removed from the source, then the selection is cleared and the views refresh.
     */
    private void confirmDeleteSelected(Window owner) {
        List<Entry> selected = new ArrayList<>(dummyTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showInfo(owner, new TextFormatter().format("dialogs.dummyNoSelection"),
                    new TextFormatter().format("dialogs.dummySelectToDelete"));
            return;
        }
        long usedCount = selected.stream().filter(Entry::isUsed).count();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert, owner);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(new TextFormatter().format("dialogs.dummyDeleteSelected"));
        alert.setHeaderText(new TextFormatter()
                .setVariable("count", String.valueOf(selected.size()))
                .setVariable("used", String.valueOf(usedCount))
                .format("dialogs.dummyDeleteWarning"));
        alert.setContentText(new TextFormatter().format("dialogs.dummyDeleteConfirmation"));
        ButtonType delete = new ButtonType(new TextFormatter().format("dialogs.removeEpg"));
        ButtonType cancel = new ButtonType(new TextFormatter().format("dialogs.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(delete, cancel);
        if (alert.showAndWait().orElse(cancel) != delete) return;
        for (Entry entry : selected) {
            epgSource.removeEpgChannel(entry.channel());
        }
        dummyTable.getSelectionModel().clearSelection();
        refreshAfterMutation();
    }

    /**
     * The inventory is recomputed from the source and the current layouts, then the source pane
     * and the layouts editor refresh if they exist.
     */
    private void refreshAfterMutation() {
        refreshDummyTable();
        if (IPTVBoss.getSourceGUIPane() != null) IPTVBoss.getSourceGUIPane().update();
        if (IPTVBoss.getLayoutsEditorPane() != null) {
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().updateChannel();
        }
    }

    /**
     * Blocks until the user dismisses the alert, so the caller continues only after the message
     * has been seen.
     */
    private static void showInfo(Window owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        IPTVBoss.initDialogOwner(alert, owner);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Null, empty and whitespace-only values all become an em dash, matching the placeholder the
     * tooltip cells treat as having no value.
     */
    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }
}
