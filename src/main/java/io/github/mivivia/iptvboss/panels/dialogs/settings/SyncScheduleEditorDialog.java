/*
 * Shows a modal JavaFX editor that creates or edits a SyncSchedule and returns the result once
 * Save succeeds. The constructor gathers sources and EPGs, creates one selection property per id,
 * builds the layout and then loads either the existing schedule or defaults for a new one.
 * showAndWait blocks until Save or Cancel closes the stage. Save runs buildSchedule, which
 * validates the inputs, shows the first error it finds and keeps the dialog open by returning
 * null. The two id-keyed selection maps link the checkbox cells to the load and save code. An
 * empty id list stands for "every item selected".
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleCollisionChecker;
import io.github.mivivia.iptvboss.utils.scheduling.TimeSpinner;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class SyncScheduleEditorDialog {

    /**
     * Used only to render trigger times in the list; stored times have zero seconds, so HH:mm
     * loses nothing.
     */
    private static final DateTimeFormatter DISPLAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    private final Stage stage = new Stage();
    private final TextField nameField = new TextField();
    private final CheckBox enabledCheck = new CheckBox("Enabled");
    private final CheckBox syncSourcesCheck = new CheckBox("Sync Sources");
    private final CheckBox syncEpgsCheck = new CheckBox("Sync EPGs");
    private final CheckBox outputM3uCheck = new CheckBox("Output M3U");
    private final CheckBox outputXmlCheck = new CheckBox("Output XML");

    private final ListView<LocalTime> triggerTimeList = new ListView<>();
    private final TimeSpinner triggerTimeSpinner = new TimeSpinner(LocalTime.MIDNIGHT);
    private final ListView<Source> sourceList = new ListView<>();
    private final ListView<EpgSource> epgList = new ListView<>();
    private final SyncScheduleRepository repository;
    private final SyncScheduleCollisionChecker collisionChecker;
    /**
     * Keyed by source id rather than by Source object, so the checkbox cell, the select-all
     * buttons and the save code all share one property per id. Insertion order follows the sorted
     * list order.
     */
    private final Map<Integer, BooleanProperty> sourceSelectionStates = new LinkedHashMap<>();
    private final Map<Integer, BooleanProperty> epgSelectionStates = new LinkedHashMap<>();
    /**
     * Null means a new schedule is being created; id 0 and the "this schedule" label are then
     * used.
     */
    private final SyncSchedule existingSchedule;
    /**
     * Set by the Save and Cancel handlers; it stays null when the window is closed any other way,
     * so showAndWait then yields an empty Optional.
     */
    private SyncSchedule result;

    public SyncScheduleEditorDialog(SyncSchedule existingSchedule) {
        this.repository = new SyncScheduleRepository(IPTVBoss.getDatabase());
        this.collisionChecker = new SyncScheduleCollisionChecker(repository);
        this.existingSchedule = existingSchedule;
        stage.initModality(Modality.APPLICATION_MODAL);
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initStageOwner(stage, referenceWindow);
        stage.setTitle(existingSchedule == null ? "Add Sync Schedule" : "Edit Sync Schedule");
        WindowBoundsUtil.configureStage(
                stage,
                referenceWindow,
                new WindowBoundsUtil.WindowSizePolicy(0.95, 0.94, 640, 520, true, true)
        );

        // The list is filled once at construction, so sources added while the dialog is open are
        // not shown.
        sourceList.setItems(FXCollections.observableList(getAvailableSources()));
        sourceList.setPrefHeight(180);
        // CheckBoxListCell binds each row's checkbox to the property returned for its item, so
        // ticking a row writes straight into sourceSelectionStates.
        sourceList.setCellFactory(CheckBoxListCell.forListView(this::getSourceSelectionState, new StringConverter<>() {
            @Override
            public String toString(Source item) {
                return item == null ? "" : item.getName() + " (#" + item.getSourceId() + ")";
            }

            @Override
            public Source fromString(String string) {
                // Text is never parsed back into an item; rows change only through their checkbox.
                return null;
            }
        }));
        epgList.setItems(FXCollections.observableList(getAvailableEpgSources()));
        epgList.setPrefHeight(180);
        epgList.setCellFactory(CheckBoxListCell.forListView(this::getEpgSelectionState, new StringConverter<>() {
            @Override
            public String toString(EpgSource item) {
                return item == null ? "" : item.getDisplayName() + " (#" + item.getSourceid() + ")";
            }

            @Override
            public EpgSource fromString(String string) {
                return null;
            }
        }));
        // Properties for every listed item are created here, not just for rows rendered so far.
        // setAllSelections and the "none selected" check in buildSchedule iterate the map values,
        // so without this step rows that were never scrolled into view would be missed.
        initializeSelectionStates(sourceList.getItems(), sourceSelectionStates);
        initializeSelectionStates(epgList.getItems(), epgSelectionStates);

        triggerTimeList.setPrefHeight(140);
        triggerTimeList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(LocalTime item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells clear their text so a recycled cell does not keep showing an old
                // time.
                setText(empty || item == null ? null : item.format(DISPLAY_TIME_FORMATTER));
            }
        });

        // Order matters: buildContent sets defaults and disables both lists, then
        // loadExistingValues overrides these with the schedule's values or the new-schedule
        // defaults, including the lists' enabled state.
        buildContent();
        loadExistingValues();
    }

    /**
     * Blocks until the stage closes. The Optional holds a schedule only when Save passed
     * validation; after Cancel or a window close it is empty.
     */
    public Optional<SyncSchedule> showAndWait() {
        stage.showAndWait();
        return Optional.ofNullable(result);
    }

    private void buildContent() {
        Label nameLabel = new Label("Schedule Name");
        nameField.setPromptText("Morning Sync");

        Label timesLabel = new Label("Trigger Times");
        triggerTimeSpinner.setPrefWidth(130);
        Button addTimeButton = new Button("Add Time");
        addTimeButton.setOnAction(e -> addTriggerTime());
        Button removeTimeButton = new Button("Remove Selected");
        removeTimeButton.setOnAction(e -> {
            // The selection is copied first because removing items changes the live selected-items
            // list while removeAll would be reading it.
            List<LocalTime> selected = new ArrayList<>(triggerTimeList.getSelectionModel().getSelectedItems());
            triggerTimeList.getItems().removeAll(selected);
        });

        HBox timeEntryRow = new HBox(triggerTimeSpinner, addTimeButton, removeTimeButton);
        timeEntryRow.setSpacing(10);
        timeEntryRow.setAlignment(Pos.CENTER_LEFT);

        syncSourcesCheck.setSelected(true);
        syncEpgsCheck.setSelected(true);
        // These handlers run only on user clicks, not on setSelected, so loadExistingValues sets
        // each list's disabled state itself.
        syncSourcesCheck.setOnAction(e -> sourceList.setDisable(!syncSourcesCheck.isSelected()));
        syncEpgsCheck.setOnAction(e -> epgList.setDisable(!syncEpgsCheck.isSelected()));

        outputM3uCheck.setSelected(true);
        outputXmlCheck.setSelected(true);

        Button selectAllSourcesButton = new Button("Select All");
        selectAllSourcesButton.setOnAction(e -> setAllSelections(sourceSelectionStates, true));
        Button clearAllSourcesButton = new Button("Clear All");
        clearAllSourcesButton.setOnAction(e -> setAllSelections(sourceSelectionStates, false));
        HBox sourceActions = new HBox(8, selectAllSourcesButton, clearAllSourcesButton);
        VBox sourceBox = new VBox(new Label("Sources"), sourceActions, sourceList);
        sourceBox.setSpacing(6);

        Button selectAllEpgsButton = new Button("Select All");
        selectAllEpgsButton.setOnAction(e -> setAllSelections(epgSelectionStates, true));
        Button clearAllEpgsButton = new Button("Clear All");
        clearAllEpgsButton.setOnAction(e -> setAllSelections(epgSelectionStates, false));
        HBox epgActions = new HBox(8, selectAllEpgsButton, clearAllEpgsButton);
        VBox epgBox = new VBox(new Label("EPGs"), epgActions, epgList);
        epgBox.setSpacing(6);
        HBox listsRow = new HBox(sourceBox, epgBox);
        listsRow.setSpacing(16);

        VBox root = new VBox(
                new VBox(nameLabel, nameField),
                enabledCheck,
                new VBox(timesLabel, triggerTimeList, timeEntryRow),
                syncSourcesCheck,
                syncEpgsCheck,
                new VBox(new Label("Outputs"), new HBox(12, outputM3uCheck, outputXmlCheck)),
                listsRow
        );
        root.setSpacing(14);
        root.setPadding(new Insets(16));

        // Both lists start disabled; loadExistingValues decides their final state.
        sourceList.setDisable(true);
        epgList.setDisable(true);

        Button saveButton = new Button("Save");
        saveButton.setDefaultButton(true);
        // When buildSchedule returns null it has already shown an error, so the dialog stays open
        // for correction.
        saveButton.setOnAction(e -> {
            result = buildSchedule();
            if (result != null) {
                stage.close();
            }
        });

        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction(e -> {
            result = null;
            stage.close();
        });

        HBox buttons = new HBox(10, saveButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(root);
        // With fitToHeight off, the content keeps its natural height and scrolls vertically
        // instead of being squeezed into the viewport.
        scrollPane.setFitToHeight(false);

        BorderPane outer = new BorderPane();
        outer.setCenter(scrollPane);
        outer.setBottom(buttons);
        BorderPane.setMargin(buttons, new Insets(0, 16, 16, 16));

        Scene scene = new Scene(outer, 820, 680);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        stage.setScene(scene);
    }

    private void loadExistingValues() {
        // A new schedule starts with every action on and every source and EPG ticked. On save,
        // getSelectedSourceIds and getSelectedEpgIds turn "all ticked" into empty lists.
        if (existingSchedule == null) {
            enabledCheck.setSelected(true);
            syncSourcesCheck.setSelected(true);
            syncEpgsCheck.setSelected(true);
            outputM3uCheck.setSelected(true);
            outputXmlCheck.setSelected(true);
            setAllSelections(sourceSelectionStates, true);
            setAllSelections(epgSelectionStates, true);
            sourceList.setDisable(false);
            epgList.setDisable(false);
            return;
        }

        nameField.setText(existingSchedule.name());
        enabledCheck.setSelected(existingSchedule.enabled());
        syncSourcesCheck.setSelected(existingSchedule.syncSources());
        syncEpgsCheck.setSelected(existingSchedule.syncEpgs());
        outputM3uCheck.setSelected(existingSchedule.outputM3U());
        outputXmlCheck.setSelected(existingSchedule.outputXML());

        // setAll replaces any items and keeps the stored order. buildSchedule sorts the times
        // again on save.
        triggerTimeList.getItems().setAll(existingSchedule.triggerTimes());
        selectSources(existingSchedule.sourceIds());
        selectEpgs(existingSchedule.epgSourceIds());
        sourceList.setDisable(!syncSourcesCheck.isSelected());
        epgList.setDisable(!syncEpgsCheck.isSelected());
    }

    private void addTriggerTime() {
        triggerTimeSpinner.commitEditorValue();
        LocalTime time = triggerTimeSpinner.getValue();
        if (time == null) {
            return;
        }

        // Seconds and nanos are dropped, so 07:30:45.5 becomes 07:30. The duplicate and collision
        // checks therefore work at minute precision.
        LocalTime normalized = normalizeTriggerTime(time);
        if (normalized == null) {
            return;
        }

        // The duplicate check runs first. Only a new time goes to the collision check, which
        // receives a copy of the times already listed.
        if (!triggerTimeList.getItems().contains(normalized)) {
            if (hasCollision(normalized, new ArrayList<>(triggerTimeList.getItems()))) {
                return;
            }
            triggerTimeList.getItems().add(normalized);
        } else {
            showError("That time already exists in this schedule.");
        }
    }

    private LocalTime normalizeTriggerTime(LocalTime time) {
        if (time == null) {
            return null;
        }
        return time.withSecond(0).withNano(0);
    }

    // An empty id list means every source is selected
    private void selectSources(List<Integer> sourceIds) {
        // Everything is cleared first so unlisted ids end up unticked. For example, ids [3, 7]
        // against listed sources 1, 3 and 5 tick only 3. Id 7 has no row and is dropped, so a
        // later save writes [3].
        setAllSelections(sourceSelectionStates, false);
        if (sourceIds == null || sourceIds.isEmpty()) {
            setAllSelections(sourceSelectionStates, true);
            return;
        }

        for (Source source : sourceList.getItems()) {
            BooleanProperty selected = sourceSelectionStates.get(source.getSourceId());
            if (selected != null) {
                selected.set(sourceIds.contains(source.getSourceId()));
            }
        }
    }

    // An empty id list means every EPG is selected
    private void selectEpgs(List<Integer> epgIds) {
        setAllSelections(epgSelectionStates, false);
        if (epgIds == null || epgIds.isEmpty()) {
            setAllSelections(epgSelectionStates, true);
            return;
        }

        for (EpgSource source : epgList.getItems()) {
            BooleanProperty selected = epgSelectionStates.get(source.getSourceid());
            if (selected != null) {
                selected.set(epgIds.contains(source.getSourceid()));
            }
        }
    }

    private boolean hasCollision(LocalTime candidateTime, List<LocalTime> proposedTimes) {
        // 0 stands for a schedule that has no stored id yet, matching the id buildSchedule gives a
        // new schedule.
        int scheduleId = existingSchedule == null ? 0 : existingSchedule.id();
        // The label comes from the stored name, not from the text currently in nameField, and
        // falls back to "this schedule" when the schedule is new or its name is blank.
        String currentScheduleName = existingSchedule == null || existingSchedule.name().isBlank()
                ? "this schedule"
                : existingSchedule.name();
        // The collision's message is shown as an error before true is returned, so callers only
        // need to abort.
        return collisionChecker.findCollision(scheduleId, candidateTime, proposedTimes)
                .map(collision -> {
                    showError(collision.toMessage(currentScheduleName));
                    return true;
                })
                .orElse(false);
    }

    private boolean hasCollision(List<LocalTime> triggerTimes) {
        int scheduleId = existingSchedule == null ? 0 : existingSchedule.id();
        String currentScheduleName = existingSchedule == null || existingSchedule.name().isBlank()
                ? "this schedule"
                : existingSchedule.name();

        // Each time is checked against all the others. For [06:00, 12:00, 18:00], 06:00 is
        // compared with [12:00, 18:00], then 12:00 with [06:00, 18:00], and so on. The loop stops
        // at the first collision, so only one error is shown.
        for (int index = 0; index < triggerTimes.size(); index++) {
            LocalTime candidateTime = triggerTimes.get(index);
            List<LocalTime> comparisonTimes = new ArrayList<>(triggerTimes);
            // index is an int, so this removes by position rather than by value, taking out
            // exactly the candidate.
            comparisonTimes.remove(index);

            Optional<SyncScheduleCollisionChecker.SyncScheduleCollision> collision =
                    collisionChecker.findCollision(scheduleId, candidateTime, comparisonTimes);
            if (collision.isPresent()) {
                showError(collision.get().toMessage(currentScheduleName));
                return true;
            }
        }

        return false;
    }

    /**
     * Validation order: name, then at least one time, then collisions, then at least one action,
     * then at least one selected source or EPG when that sync is on. Only the first failure is
     * reported.
     */
    private SyncSchedule buildSchedule() {
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        if (name.isEmpty()) {
            showError("Schedule name is required.");
            return null;
        }

        // LinkedHashSet drops duplicates while keeping the first occurrence. Nulls are then
        // removed and the times sorted ascending, so [18:00, 06:00, 18:00] becomes [06:00, 18:00].
        List<LocalTime> triggerTimes = new ArrayList<>(new LinkedHashSet<>(triggerTimeList.getItems()));
        // Runs before the empty check, so a list holding only nulls counts as having no times.
        triggerTimes.removeIf(java.util.Objects::isNull);
        triggerTimes.sort(LocalTime::compareTo);
        if (triggerTimes.isEmpty()) {
            showError("At least one trigger time is required.");
            return null;
        }

        if (hasCollision(triggerTimes)) {
            return null;
        }

        boolean syncSources = syncSourcesCheck.isSelected();
        boolean syncEpgs = syncEpgsCheck.isSelected();
        boolean outputM3U = outputM3uCheck.isSelected();
        boolean outputXML = outputXmlCheck.isSelected();

        if (!syncSources && !syncEpgs && !outputM3U && !outputXML) {
            showError("Select at least one sync or output action.");
            return null;
        }

        // The isEmpty guard lets a schedule save with syncing on when there are no sources at all;
        // the check applies only when rows exist and none is ticked.
        if (syncSources && !sourceSelectionStates.isEmpty()
                && sourceSelectionStates.values().stream().noneMatch(BooleanProperty::get)) {
            showError("Select at least one source to sync.");
            return null;
        }

        if (syncEpgs && !epgSelectionStates.isEmpty()
                && epgSelectionStates.values().stream().noneMatch(BooleanProperty::get)) {
            showError("Select at least one EPG to sync.");
            return null;
        }

        // Ids are read even when the matching sync is off, so the saved lists still reflect the
        // ticked rows.
        ArrayList<Integer> sourceIds = getSelectedSourceIds();
        ArrayList<Integer> epgIds = getSelectedEpgIds();

        return new SyncSchedule(
                existingSchedule == null ? 0 : existingSchedule.id(),
                name,
                enabledCheck.isSelected(),
                triggerTimes,
                syncSources,
                sourceIds,
                syncEpgs,
                epgIds,
                outputM3U,
                outputXML,
                name
        );
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(stage);
        alert.setTitle(new TextFormatter().format("dialogs.confirmAction"));
        alert.setHeaderText("Invalid Sync Schedule");
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Blocks until dismissed. Because the editor stage owns the alert, it stays above the
        // editor.
        alert.showAndWait();
    }

    private ArrayList<Source> getAvailableSources() {
        // The manager's sources go in first and win. Database sources are added only for ids not
        // already present, and the merged list is then sorted by ascending id.
        LinkedHashMap<Integer, Source> sourcesById = new LinkedHashMap<>();
        if (IPTVBoss.getSourceManager() != null) {
            for (Source source : IPTVBoss.getSourceManager().getSources()) {
                sourcesById.put(source.getSourceId(), source);
            }
        }
        if (IPTVBoss.getDatabase() != null) {
            for (Source source : IPTVBoss.getDatabase().getSources()) {
                sourcesById.putIfAbsent(source.getSourceId(), source);
            }
        }

        ArrayList<Source> sources = new ArrayList<>(sourcesById.values());
        sources.sort((left, right) -> Integer.compare(left.getSourceId(), right.getSourceId()));
        return sources;
    }

    private ArrayList<EpgSource> getAvailableEpgSources() {
        LinkedHashMap<Integer, EpgSource> sourcesById = new LinkedHashMap<>();
        if (IPTVBoss.getEpgManger() != null) {
            for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                sourcesById.put(source.getSourceid(), source);
            }
        }
        if (IPTVBoss.getDatabase() != null) {
            // Old EPG sources from the database are added before the current ones. For an id
            // present in both, putIfAbsent keeps the old entry, and the manager's entries take
            // precedence over both.
            for (EpgSource source : IPTVBoss.getDatabase().getOldEpgSources()) {
                sourcesById.putIfAbsent(source.getSourceid(), source);
            }
            for (EpgSource source : IPTVBoss.getDatabase().getEpgSources()) {
                sourcesById.putIfAbsent(source.getSourceid(), source);
            }
        }

        ArrayList<EpgSource> sources = new ArrayList<>(sourcesById.values());
        sources.sort((left, right) -> Integer.compare(left.getSourceid(), right.getSourceid()));
        return sources;
    }

    private BooleanProperty getSourceSelectionState(Source source) {
        // A null item gets a throwaway property so nothing is stored in the map for it.
        if (source == null) {
            return new SimpleBooleanProperty(false);
        }
        // computeIfAbsent hands back the same property for an id every time, keeping the cell and
        // the map linked.
        return sourceSelectionStates.computeIfAbsent(source.getSourceId(), id -> new SimpleBooleanProperty(false));
    }

    private BooleanProperty getEpgSelectionState(EpgSource source) {
        if (source == null) {
            return new SimpleBooleanProperty(false);
        }
        return epgSelectionStates.computeIfAbsent(source.getSourceid(), id -> new SimpleBooleanProperty(false));
    }

    /**
     * Changes the existing properties in place, so bound checkbox cells update immediately.
     */
    private void setAllSelections(Map<Integer, BooleanProperty> selectionStates, boolean selected) {
        for (BooleanProperty state : selectionStates.values()) {
            state.set(selected);
        }
    }

    /**
     * Items of any other type are skipped, and existing entries keep their current value.
     */
    private <T> void initializeSelectionStates(List<T> items, Map<Integer, BooleanProperty> selectionStates) {
        if (items == null || selectionStates == null) {
            return;
        }
        for (T item : items) {
            if (item instanceof Source source) {
                selectionStates.computeIfAbsent(source.getSourceId(), id -> new SimpleBooleanProperty(false));
            } else if (item instanceof EpgSource epgSource) {
                selectionStates.computeIfAbsent(epgSource.getSourceid(), id -> new SimpleBooleanProperty(false));
            }
        }
    }

    // Returns an empty list when every source is selected
    private ArrayList<Integer> getSelectedSourceIds() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (Source source : sourceList.getItems()) {
            BooleanProperty state = sourceSelectionStates.get(source.getSourceId());
            if (state != null && state.get()) {
                selected.add(source.getSourceId());
            }
        }
        // If 4 rows are listed and all 4 are ticked, the result is [], meaning all. If 3 of 4 are
        // ticked, their ids are returned. With no rows, 0 equals 0, so the result is also empty.
        return selected.size() == sourceList.getItems().size() ? new ArrayList<>() : selected;
    }

    // Returns an empty list when every EPG is selected
    private ArrayList<Integer> getSelectedEpgIds() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (EpgSource source : epgList.getItems()) {
            BooleanProperty state = epgSelectionStates.get(source.getSourceid());
            if (state != null && state.get()) {
                selected.add(source.getSourceid());
            }
        }
        // Same collapse as for sources: every ticked EPG row gives an empty list, which selectEpgs
        // reads back as all selected.
        return selected.size() == epgList.getItems().size() ? new ArrayList<>() : selected;
    }
}
