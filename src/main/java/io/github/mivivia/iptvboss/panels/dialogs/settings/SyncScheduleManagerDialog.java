/*
 * Shows a modal JavaFX window that lists the saved sync schedules, lets the user add, edit, delete
 * or manually run them, and shows a ten-day run history below. The constructor builds the layout,
 * loads the data through refreshSchedules and then blocks in showAndWait until the window closes.
 * Every add, edit or delete saves through the repository and then reloads the schedule table, the
 * history filter combo and the history table, in that order. When the system-scheduler checkbox is
 * on, the trigger times of all enabled schedules are then joined into one string and pushed to the
 * OS scheduler through SchedulingUtil. Two boolean guard fields stop listeners from reacting to
 * changes the code makes itself: one covers combo updates and the other covers the checkbox being
 * reverted after a failed toggle.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.scheduling.SchedulingUtil;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * All the work happens inside the constructor, which returns only after the window closes, so a
 * caller never holds a reference to an open dialog.
 */
public class SyncScheduleManagerDialog {
    /**
     * Used only for table display, so times lose their seconds there; the OS scheduler string
     * built in buildPlatformScheduleTimes uses its own HH:mm:ss pattern.
     */
    private static final DateTimeFormatter DISPLAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Ten days, which is 864,000,000 ms; the history help label repeats "10 days" as literal text,
     * so both must change together.
     */
    private static final long HISTORY_WINDOW_MILLIS = Duration.ofDays(10).toMillis();

    private final Stage stage = new Stage();
    private final SyncScheduleRepository repository = new SyncScheduleRepository(IPTVBoss.getDatabase());
    private final SyncRunHistoryRepository historyRepository = new SyncRunHistoryRepository(IPTVBoss.getDatabase());
    private final SchedulingUtil schedulingUtil;
    /**
     * When false, the checkbox listener is never attached, the Apply button and checkbox are left
     * out of the layout, and edits never touch the OS scheduler.
     */
    private final boolean updatePlatformSchedule;
    private final CheckBox enableSystemSchedulerCheck = new CheckBox("Enable System Scheduler");
    private final TableView<SyncSchedule> scheduleTable = new TableView<>();
    private final TableView<SyncRunHistory> historyTable = new TableView<>();
    private final ComboBox<HistoryFilterOption> historyFilterCombo = new ComboBox<>();
    /**
     * True while handleSystemSchedulerToggle runs, so that setting the checkbox back after a
     * failure does not re-enter the handler and attempt the opposite operation.
     */
    private boolean syncingSystemSchedulerSelection;
    /**
     * True while the code itself changes the filter combo's items or selection, so the combo's
     * value listener and the table selection listener skip their own history reloads.
     */
    private boolean syncingHistoryFilterSelection;

    /**
     * Uses the application-wide SchedulingUtil and allows OS scheduler updates.
     */
    public SyncScheduleManagerDialog() {
        this(IPTVBoss.getSchedulingUtil(), true);
    }

    public SyncScheduleManagerDialog(SchedulingUtil schedulingUtil) {
        this(schedulingUtil, true);
    }

    /**
     * Passing a null SchedulingUtil or false leaves the checkbox unwired; every path that reaches
     * the OS scheduler checks both values first.
     */
    public SyncScheduleManagerDialog(SchedulingUtil schedulingUtil, boolean updatePlatformSchedule) {
        this.schedulingUtil = schedulingUtil;
        this.updatePlatformSchedule = updatePlatformSchedule;
        if (this.updatePlatformSchedule && this.schedulingUtil != null) {
            this.schedulingUtil.getCurrentSchedule();
            // The initial selection is set before the listener is attached, so opening the dialog
            // never creates or deletes an OS schedule.
            this.enableSystemSchedulerCheck.setSelected(this.schedulingUtil.isScheduleExists());
            this.enableSystemSchedulerCheck.selectedProperty().addListener((obs, wasSelected, isSelected) ->
                    handleSystemSchedulerToggle(Boolean.TRUE.equals(isSelected)));
        }
        this.stage.initModality(Modality.APPLICATION_MODAL);
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initStageOwner(this.stage, referenceWindow);
        // Runs before the first repository read in refreshSchedules further down.
        IPTVBoss.ensureLegacySyncScheduleMigration();
        this.stage.setTitle(new TextFormatter().format("dialogs.scheduleSettings"));

        WindowBoundsUtil.configureStage(
                this.stage,
                referenceWindow,
                new WindowBoundsUtil.WindowSizePolicy(0.98, 0.95, 900, 560, true, true)
        );

        Scene scene = new Scene(buildRoot(), 1520, 860);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        this.stage.setScene(scene);
        // Data is loaded before showAndWait, so the tables are already filled when the window
        // first appears; showAndWait then blocks until Close or the window frame closes the stage.
        refreshSchedules();
        this.stage.showAndWait();
    }

    /**
     * Adds its columns without checking whether they exist, unlike configureHistoryTable, so it
     * must run only once per dialog.
     */
    private BorderPane buildRoot() {
        scheduleTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        scheduleTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        TableColumn<SyncSchedule, String> nameColumn = new TableColumn<>("Name");
        // Each cell value factory accepts a null row value and shows "" or "-" instead of failing.
        nameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue() == null ? "" : cell.getValue().name()));

        TableColumn<SyncSchedule, String> timeColumn = new TableColumn<>("Times");
        timeColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatTimes(cell.getValue())));

        TableColumn<SyncSchedule, String> actionsColumn = new TableColumn<>("Run");
        actionsColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatActions(cell.getValue())));

        TableColumn<SyncSchedule, String> enabledColumn = new TableColumn<>("Enabled");
        enabledColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue() != null && cell.getValue().enabled() ? "Yes" : "No"));

        TableColumn<SyncSchedule, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatStatus(cell.getValue())));

        TableColumn<SyncSchedule, String> lastStartedColumn = new TableColumn<>("Last Started");
        // Falls back to the legacy lastTriggeredAt value when lastStartedAt is missing.
        lastStartedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatStartedAt(cell.getValue())));

        TableColumn<SyncSchedule, String> lastCompletedColumn = new TableColumn<>("Last Completed");
        lastCompletedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatEpochMillis(cell.getValue() == null ? null : cell.getValue().lastCompletedAt())));

        TableColumn<SyncSchedule, String> lastSuccessColumn = new TableColumn<>("Last Success");
        lastSuccessColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatEpochMillis(cell.getValue() == null ? null : cell.getValue().lastSuccessAt())));

        scheduleTable.getColumns().addAll(nameColumn, timeColumn, actionsColumn, enabledColumn, statusColumn, lastStartedColumn, lastCompletedColumn, lastSuccessColumn);
        // A double-click on a filled row opens the editor for that row's item; clicks on empty
        // filler rows are ignored.
        scheduleTable.setRowFactory(tableView -> {
            TableRow<SyncSchedule> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    editSchedule(row.getItem());
                }
            });
            return row;
        });
        // Selecting a schedule narrows the history to that schedule, and clearing the selection
        // resets the filter to All Runs; the listener is skipped while the combo is being rebuilt.
        scheduleTable.getSelectionModel().selectedItemProperty().addListener((obs, wasSelected, isSelected) -> {
            if (!syncingHistoryFilterSelection) {
                selectHistoryFilterForSchedule(isSelected);
            }
        });

        Button addButton = new Button("Add");
        addButton.setOnAction(event -> addSchedule());

        Button editButton = new Button("Edit");
        // The Edit, Delete and Run buttons stay disabled while nothing is selected, and their
        // handlers still check for null.
        editButton.disableProperty().bind(scheduleTable.getSelectionModel().selectedItemProperty().isNull());
        editButton.setOnAction(event -> editSelectedSchedule());

        Button deleteButton = new Button("Delete");
        deleteButton.disableProperty().bind(scheduleTable.getSelectionModel().selectedItemProperty().isNull());
        deleteButton.setOnAction(event -> deleteSelectedSchedule());

        Button runButton = new Button("Run Selected");
        runButton.disableProperty().bind(scheduleTable.getSelectionModel().selectedItemProperty().isNull());
        runButton.setOnAction(event -> runSelectedSchedule());

        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction(event -> refreshSchedules());

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> stage.close());

        // The Apply button is added only when OS scheduler updates are allowed.
        HBox buttonRow = updatePlatformSchedule
                ? new HBox(10, addButton, editButton, deleteButton, runButton, refreshButton, createApplyButton(), closeButton)
                : new HBox(10, addButton, editButton, deleteButton, runButton, refreshButton, closeButton);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        VBox top = updatePlatformSchedule
                ? new VBox(
                        new Label("Current sync schedules. Each run can target specific sources, EPGs, and output types."),
                        new VBox(4,
                                enableSystemSchedulerCheck,
                                new Label("When enabled, changes are pushed to the system scheduler automatically.")))
                : new VBox(new Label("Current sync schedules. Each run can target specific sources, EPGs, and output types."));
        top.setSpacing(6);
        top.setPadding(new Insets(16, 16, 10, 16));

        VBox center = new VBox(12, scheduleTable, buildHistorySection());
        // Both tables get the extra vertical space; historyTable sits inside the VBox returned by
        // buildHistorySection.
        VBox.setVgrow(scheduleTable, javafx.scene.layout.Priority.ALWAYS);
        VBox.setVgrow(historyTable, javafx.scene.layout.Priority.ALWAYS);
        center.setPadding(new Insets(0, 16, 0, 16));

        BorderPane root = new BorderPane();
        root.setTop(top);
        root.setCenter(center);
        root.setBottom(buttonRow);
        BorderPane.setMargin(buttonRow, new Insets(10, 16, 16, 16));
        return root;
    }

    /**
     * The binding depends only on the checkbox, because schedulingUtil is final and cannot change
     * after construction. Clicking re-pushes the current enabled times even if nothing has
     * changed, and shows a confirmation or warning alert.
     */
    private Button createApplyButton() {
        Button applyButton = new Button("Apply System Schedule");
        applyButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> schedulingUtil == null || !enableSystemSchedulerCheck.isSelected(),
                enableSystemSchedulerCheck.selectedProperty()));
        applyButton.setOnAction(event -> syncPlatformScheduleSelection());
        return applyButton;
    }

    /**
     * The schedule list is copied into a new observable list. The combo is rebuilt from the same
     * list before the history reload, because refreshHistoryTable reads the combo's selection.
     */
    private void refreshSchedules() {
        List<SyncSchedule> schedules = repository.getAll();
        scheduleTable.setItems(FXCollections.observableList(new java.util.ArrayList<>(schedules)));
        refreshHistoryFilters(schedules);
        refreshHistoryTable();
    }

    /**
     * Records compare by every field, so a schedule's option is restored only if both its id and
     * name are unchanged. For example, renaming id 3 from "Night" to "Nightly" changes its label
     * from "Night (#3)" to "Nightly (#3)", so the old option no longer matches and the else branch
     * picks the first entry when nothing is selected.
     */
    private void refreshHistoryFilters(List<SyncSchedule> schedules) {
        // The flag suppresses the value listener during the clear and repopulate, and the finally
        // block resets it even if an exception is thrown.
        syncingHistoryFilterSelection = true;
        try {
            HistoryFilterOption selected = historyFilterCombo.getSelectionModel().getSelectedItem();
            historyFilterCombo.getItems().clear();
            historyFilterCombo.getItems().add(HistoryFilterOption.allRunsOption());
            historyFilterCombo.getItems().add(HistoryFilterOption.manualRunsOption());
            if (schedules != null) {
                for (SyncSchedule schedule : schedules) {
                    if (schedule != null) {
                        historyFilterCombo.getItems().add(HistoryFilterOption.schedule(schedule.id(), schedule.name()));
                    }
                }
            }
            if (selected != null && historyFilterCombo.getItems().contains(selected)) {
                historyFilterCombo.getSelectionModel().select(selected);
            } else if (historyFilterCombo.getSelectionModel().getSelectedItem() == null
                    && !historyFilterCombo.getItems().isEmpty()) {
                historyFilterCombo.getSelectionModel().selectFirst();
            }
        } finally {
            syncingHistoryFilterSelection = false;
        }
    }

    /**
     * Converts the chosen filter into repository arguments: All Runs gives (cutoff, null, false),
     * Manual Runs gives (cutoff, null, true), and the schedule with id 7 gives (cutoff, 7, false).
     * A null selection acts like All Runs.
     */
    private void refreshHistoryTable() {
        HistoryFilterOption filter = historyFilterCombo.getSelectionModel().getSelectedItem();
        long cutoff = System.currentTimeMillis() - HISTORY_WINDOW_MILLIS;
        Integer scheduleId = filter != null && !filter.allRuns() && !filter.manualRuns() ? filter.scheduleId() : null;
        boolean manualOnly = filter != null && filter.manualRuns();
        List<SyncRunHistory> history = historyRepository.findRecent(cutoff, scheduleId, manualOnly);
        historyTable.setItems(FXCollections.observableList(new java.util.ArrayList<>(history)));
    }

    /**
     * Finds the combo option whose scheduleId matches the schedule's id; if none matches, or the
     * schedule is null, it falls back to All Runs.
     */
    private void selectHistoryFilterForSchedule(SyncSchedule schedule) {
        syncingHistoryFilterSelection = true;
        try {
            if (schedule == null) {
                // Works because allRunsOption returns a new record that equals the All Runs entry
                // already in the combo.
                historyFilterCombo.getSelectionModel().select(HistoryFilterOption.allRunsOption());
                return;
            }
            for (HistoryFilterOption option : historyFilterCombo.getItems()) {
                if (option == null || option.allRuns() || option.manualRuns()) {
                    continue;
                }
                if (option.scheduleId() == schedule.id()) {
                    historyFilterCombo.getSelectionModel().select(option);
                    return;
                }
            }
            historyFilterCombo.getSelectionModel().select(HistoryFilterOption.allRunsOption());
        } finally {
            syncingHistoryFilterSelection = false;
            refreshHistoryTable();
        }
    }

    /**
     * Starts a run built from the selected schedule as a manual context; the tables are not
     * refreshed here, so a new run appears only after Refresh History or another reload.
     */
    private void runSelectedSchedule() {
        SyncSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule == null) {
            return;
        }
        NoGuiSyncContext context = NoGuiSyncContext.manualFromSchedule(schedule);
        IPTVBoss.displayingLoadingMessage("Starting manual run for schedule: " + schedule.name());
        IPTVBoss.startNoGui(context);
    }

    private VBox buildHistorySection() {
        configureHistoryTable();

        Label historyTitle = new Label("Run History");
        Label historyHelp = new Label("Showing the last 10 days. Select a schedule to filter, or choose All Runs / Manual Runs.");

        // Reloads history only when the user changes the filter, not when code changes it under
        // the flag.
        historyFilterCombo.valueProperty().addListener((obs, wasSelected, isSelected) -> {
            if (syncingHistoryFilterSelection) {
                return;
            }
            refreshHistoryTable();
        });

        Button historyRefreshButton = new Button("Refresh History");
        historyRefreshButton.setOnAction(event -> refreshHistoryTable());

        HBox historyControls = new HBox(10, new Label("Filter:"), historyFilterCombo, historyRefreshButton);
        historyControls.setAlignment(Pos.CENTER_LEFT);

        VBox historySection = new VBox(8, historyTitle, historyHelp, historyControls, historyTable);
        historySection.setPadding(new Insets(0, 16, 0, 16));
        historySection.setFillWidth(true);
        return historySection;
    }

    /**
     * Returns early if columns already exist, so calling it again never duplicates them.
     */
    private void configureHistoryTable() {
        if (!historyTable.getColumns().isEmpty()) {
            return;
        }

        historyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        historyTable.setPlaceholder(new Label("Select a schedule or choose a filter to view recent runs."));

        TableColumn<SyncRunHistory, String> startedColumn = new TableColumn<>("Started");
        startedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryTimestamp(cell.getValue() == null ? null : cell.getValue().startedAt())));

        TableColumn<SyncRunHistory, String> durationColumn = new TableColumn<>("Duration");
        durationColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryDuration(cell.getValue())));

        TableColumn<SyncRunHistory, String> scheduleColumn = new TableColumn<>("Schedule");
        scheduleColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistorySchedule(cell.getValue())));

        TableColumn<SyncRunHistory, String> deviceColumn = new TableColumn<>("Device");
        deviceColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryDevice(cell.getValue())));

        TableColumn<SyncRunHistory, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(prettifyStatus(cell.getValue() == null ? null : cell.getValue().status())));

        TableColumn<SyncRunHistory, String> scopeColumn = new TableColumn<>("Scope");
        scopeColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryScope(cell.getValue())));

        historyTable.getColumns().addAll(startedColumn, durationColumn, scheduleColumn, deviceColumn, statusColumn, scopeColumn);
    }

    /**
     * A null argument opens the editor for a new schedule. Save failures reported as
     * IllegalStateException show an error alert and skip both the refresh and the OS push; other
     * exceptions are not caught here.
     */
    private void addSchedule() {
        SyncScheduleEditorDialog editor = new SyncScheduleEditorDialog(null);
        editor.showAndWait().ifPresent(schedule -> {
            try {
                repository.save(schedule);
                refreshSchedules();
                syncPlatformScheduleIfEnabled();
            } catch (IllegalStateException e) {
                showSaveError(e.getMessage());
            }
        });
    }

    private void editSelectedSchedule() {
        SyncSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule != null) {
            editSchedule(schedule);
        }
    }

    /**
     * Shared by the Edit button and by row double-clicks; it follows the same save, refresh and OS
     * push order as addSchedule.
     */
    private void editSchedule(SyncSchedule schedule) {
        SyncScheduleEditorDialog editor = new SyncScheduleEditorDialog(schedule);
        editor.showAndWait().ifPresent(updated -> {
            try {
                repository.save(updated);
                refreshSchedules();
                syncPlatformScheduleIfEnabled();
            } catch (IllegalStateException e) {
                showSaveError(e.getMessage());
            }
        });
    }

    private void deleteSelectedSchedule() {
        SyncSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule == null) {
            return;
        }

        // The delete, refresh and OS push run inside the confirmation callback, so cancelling
        // leaves everything unchanged.
        new ConfirmAction("Delete Sync Schedule", "Delete schedule '" + schedule.name() + "'?", () -> {
            repository.delete(schedule.id());
            refreshSchedules();
            syncPlatformScheduleIfEnabled();
        }, "Error Deleting Sync Schedule", false);
    }

    /**
     * Called after each successful change; when enabled it shows a confirmation or warning alert
     * every time.
     */
    private void syncPlatformScheduleIfEnabled() {
        if (!isPlatformScheduleSyncEnabled()) {
            return;
        }
        syncPlatformScheduleSelection();
    }

    private boolean isPlatformScheduleSyncEnabled() {
        return updatePlatformSchedule && schedulingUtil != null && enableSystemSchedulerCheck.isSelected();
    }

    /**
     * Pushes the enabled schedules and shows an alert like syncPlatformScheduleSelection, but does
     * not call getCurrentSchedule afterwards and returns no result.
     */
    private void applyOperatingSystemSchedule() {
        if (schedulingUtil == null) {
            return;
        }
        String joinedTimes = buildPlatformScheduleTimes(repository.getEnabled());
        if (!applyOperatingSystemSchedule(joinedTimes)) {
            showSchedulerChangeWarning();
            return;
        }
        showSystemScheduleSyncedConfirmation();
    }

    /**
     * For example, the user ticks the box and createSchedule fails: a warning is shown, the box is
     * set back to unticked, and the nested listener call returns at once because the flag is still
     * set.
     */
    private void handleSystemSchedulerToggle(boolean enabled) {
        if (syncingSystemSchedulerSelection || schedulingUtil == null || !updatePlatformSchedule) {
            return;
        }

        syncingSystemSchedulerSelection = true;
        try {
            boolean success = enabled ? syncPlatformScheduleSelection() : clearPlatformScheduleSelection();
            if (!success) {
                enableSystemSchedulerCheck.setSelected(!enabled);
            }
        } finally {
            syncingSystemSchedulerSelection = false;
        }
    }

    /**
     * Callers make sure schedulingUtil is non-null first. If no enabled schedule has any times,
     * the OS schedule is deleted, yet the method still returns true and shows the "synced"
     * confirmation.
     */
    private boolean syncPlatformScheduleSelection() {
        String joinedTimes = buildPlatformScheduleTimes(repository.getEnabled());
        if (!applyOperatingSystemSchedule(joinedTimes)) {
            showSchedulerChangeWarning();
            return false;
        }
        schedulingUtil.getCurrentSchedule();
        showSystemScheduleSyncedConfirmation();
        return true;
    }

    /**
     * Removes the OS schedule; on failure the warning is shown and false makes the toggle handler
     * revert the checkbox.
     */
    private boolean clearPlatformScheduleSelection() {
        if (!schedulingUtil.deleteSchedule()) {
            showSchedulerChangeWarning();
            return false;
        }
        schedulingUtil.getCurrentSchedule();
        showSystemScheduleRemovedConfirmation();
        return true;
    }

    /**
     * An empty time list is turned into a delete, because a create with no times is never issued.
     */
    private boolean applyOperatingSystemSchedule(String joinedTimes) {
        if (joinedTimes.isBlank()) {
            return schedulingUtil.deleteSchedule();
        }
        return schedulingUtil.createSchedule(joinedTimes);
    }

    /**
     * Package-private and static so it can be used without a dialog. Null or empty input, or only
     * null times, gives "" and leads to a delete. For example, schedule A with 02:00:30 and 14:00
     * plus schedule B with 02:00 gives "02:00:00,14:00:00": seconds are zeroed before
     * deduplication, and first-seen order is kept without sorting.
     */
    static String buildPlatformScheduleTimes(List<SyncSchedule> schedules) {
        if (schedules == null || schedules.isEmpty()) {
            return "";
        }

        java.util.ArrayList<String> times = new java.util.ArrayList<>();
        for (SyncSchedule schedule : schedules) {
            if (schedule == null) {
                continue;
            }
            for (java.time.LocalTime time : schedule.triggerTimes()) {
                if (time != null) {
                    times.add(time.withSecond(0).withNano(0).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                }
            }
        }

        return String.join(",", times.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Shows the times in stored order as HH:mm, without removing duplicates.
     */
    private String formatTimes(SyncSchedule schedule) {
        if (schedule == null || schedule.triggerTimes().isEmpty()) {
            return "-";
        }
        return schedule.triggerTimes().stream()
                .map(time -> time.withSecond(0).withNano(0).format(DISPLAY_TIME_FORMATTER))
                .collect(Collectors.joining(", "));
    }

    private String formatStartedAt(SyncSchedule schedule) {
        if (schedule == null) {
            return "-";
        }
        if (schedule.lastStartedAt() != null) {
            return formatEpochMillis(schedule.lastStartedAt());
        }
        return formatLegacyDateTime(schedule.lastTriggeredAt());
    }

    /**
     * MetadataTimeUtil's "N/A" is replaced with "-", so missing values look the same in every
     * column.
     */
    private String formatEpochMillis(Long value) {
        String formatted = MetadataTimeUtil.formatEpochMillisForDisplay(value, MetadataTimeUtil.resolveDisplayZone());
        return "N/A".equals(formatted) ? "-" : formatted;
    }

    private String formatLegacyDateTime(java.time.LocalDateTime value) {
        if (value == null) {
            return "-";
        }
        // The stored LocalDateTime is read in the legacy zone, converted to epoch millis, and then
        // formatted in the current display zone like the other timestamps.
        long epochMillis = value.atZone(MetadataTimeUtil.legacyLocalDateTimeZone()).toInstant().toEpochMilli();
        return formatEpochMillis(epochMillis);
    }

    /**
     * A blank status with a legacy trigger time shows "Legacy"; otherwise the status is
     * prettified.
     */
    private String formatStatus(SyncSchedule schedule) {
        if (schedule == null) {
            return "-";
        }
        String status = schedule.lastStatus();
        if (status == null || status.isBlank()) {
            return schedule.lastTriggeredAt() != null ? "Legacy" : "-";
        }
        return prettifyStatus(status);
    }

    /**
     * For example, "PARTIAL_SUCCESS" becomes "Partial Success" and "_running" becomes "Running"
     * because empty pieces are skipped; "__" splits into no words and gives "-".
     */
    private String prettifyStatus(String status) {
        if (status == null || status.isBlank()) {
            return "-";
        }
        String[] parts = status.trim().split("_");
        java.util.ArrayList<String> words = new java.util.ArrayList<>();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            words.add(part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase());
        }
        return words.isEmpty() ? "-" : String.join(" ", words);
    }

    private String formatHistoryTimestamp(Long value) {
        return formatEpochMillis(value);
    }

    /**
     * Uses the stored name first; without one, a null id shows "Manual" or "Ad hoc" depending on
     * isManualRun, and any other id shows "Schedule #" plus the id.
     */
    private String formatHistorySchedule(SyncRunHistory history) {
        if (history == null) {
            return "-";
        }
        if (history.scheduleName() != null && !history.scheduleName().isBlank()) {
            return history.scheduleName();
        }
        if (history.scheduleId() == null) {
            return history.isManualRun() ? "Manual" : "Ad hoc";
        }
        return "Schedule #" + history.scheduleId();
    }

    private String formatHistoryDevice(SyncRunHistory history) {
        if (history == null || history.deviceId() == null || history.deviceId().isBlank()) {
            return "-";
        }
        return history.deviceId();
    }

    /**
     * A run with no completion time shows "Running". For example, 3,725,000 ms gives 3725 s, 62
     * min and 1 h, so "1h 2m"; 95,000 ms gives "1m 35s". Remainders are truncated, and a negative
     * difference is clamped to "0s".
     */
    private String formatHistoryDuration(SyncRunHistory history) {
        if (history == null || history.startedAt() == null) {
            return "-";
        }
        Long completedAt = history.completedAt();
        if (completedAt == null) {
            return "Running";
        }

        long durationMillis = Math.max(0L, completedAt - history.startedAt());
        long seconds = durationMillis / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        if (hours > 0) {
            return hours + "h " + (minutes % 60L) + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + (seconds % 60L) + "s";
        }
        return seconds + "s";
    }

    /**
     * Each count triple is success/failed/skipped. For example, a run that synced sources and
     * wrote M3U with 3 sources succeeding and 1 failing shows "Sources, M3U | S 3/1/0 | E 0/0/0".
     */
    private String formatHistoryScope(SyncRunHistory history) {
        if (history == null) {
            return "-";
        }
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        if (history.syncSources()) {
            parts.add("Sources");
        }
        if (history.syncEpgs()) {
            parts.add("EPGs");
        }
        if (history.outputM3U()) {
            parts.add("M3U");
        }
        if (history.outputXML()) {
            parts.add("XML");
        }
        if (parts.isEmpty()) {
            parts.add("No Output");
        }

        String scope = String.join(", ", parts);
        String counts = "S " + history.sourceSuccessCount() + "/" + history.sourceFailedCount() + "/" + history.sourceSkippedCount()
                + " | E " + history.epgSuccessCount() + "/" + history.epgFailedCount() + "/" + history.epgSkippedCount();
        return scope + " | " + counts;
    }

    /**
     * Empty id lists display as "all", and a schedule with every flag off shows "Full Sync". For
     * example, sources [4, 9] with XML output shows "Sources: 4,9 | XML".
     */
    private String formatActions(SyncSchedule schedule) {
        if (schedule == null) {
            return "-";
        }
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        if (schedule.syncSources()) {
            parts.add(schedule.sourceIds().isEmpty() ? "Sources: all"
                    : "Sources: " + schedule.sourceIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (schedule.syncEpgs()) {
            parts.add(schedule.epgSourceIds().isEmpty() ? "EPGs: all"
                    : "EPGs: " + schedule.epgSourceIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (schedule.outputM3U()) {
            parts.add("M3U");
        }
        if (schedule.outputXML()) {
            parts.add("XML");
        }
        return parts.isEmpty() ? "Full Sync" : String.join(" | ", parts);
    }

    /**
     * Uses the exception message when present, otherwise a generic sentence.
     */
    private void showSaveError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(stage);
        alert.setTitle("Sync Schedules");
        alert.setHeaderText("Could not save schedule");
        alert.setContentText(message == null || message.isBlank() ? "The schedule could not be saved." : message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    private void showSystemScheduleSyncedConfirmation() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(stage);
        alert.setTitle("Schedule Update");
        alert.setHeaderText("System Schedule Synced");
        alert.setContentText("The system scheduler has been updated to match the saved sync schedules.");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    private void showSystemScheduleRemovedConfirmation() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(stage);
        alert.setTitle("Schedule Update");
        alert.setHeaderText("System Schedule Disabled");
        alert.setContentText("The system scheduler has been removed.");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    /**
     * The reason from getLastScheduleOperationMessage is appended after a blank line only when it
     * is non-blank; with a null schedulingUtil it is left out.
     */
    private void showSchedulerChangeWarning() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.initOwner(stage);
        alert.setTitle("Schedule Update");
        alert.setHeaderText("The OS scheduler could not be updated.");
        String details = schedulingUtil == null ? "" : schedulingUtil.getLastScheduleOperationMessage();
        String message = "The DB schedule saved correctly, but the platform scheduler needs attention.";
        if (details != null && !details.isBlank()) {
            message += System.lineSeparator() + System.lineSeparator() + "Reason: " + details;
        }
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    /**
     * Each option is one of three kinds: All Runs, Manual Runs or a single schedule, marked by the
     * flags and scheduleId. Record equality over all fields lets freshly built options match the
     * entries already in the combo.
     */
    private record HistoryFilterOption(String label, Integer scheduleId, boolean manualRuns, boolean allRuns) {
        private static HistoryFilterOption allRunsOption() {
            return new HistoryFilterOption("All Runs", null, false, true);
        }

        private static HistoryFilterOption manualRunsOption() {
            return new HistoryFilterOption("Manual Runs", null, true, false);
        }

        /**
         * For example, id 5 named "Nightly" gives "Nightly (#5)", and a blank or null name gives
         * "Schedule #5".
         */
        private static HistoryFilterOption schedule(int scheduleId, String scheduleName) {
            String label = scheduleName == null || scheduleName.isBlank()
                    ? "Schedule #" + scheduleId
                    : scheduleName + " (#" + scheduleId + ")";
            return new HistoryFilterOption(label, scheduleId, false, false);
        }

        /**
         * The ComboBox shows items through toString by default, so this makes the label the text
         * the user sees.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
