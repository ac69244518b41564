/*
 * Shows the state of the paired XC Server in a JavaFX pane: revision, database and background
 * sync, the editor lease, and a table of the server's recent NoGUI runs. The status request runs
 * on a daemon thread through the sync coordinator's client, and the UI is only changed in
 * callbacks posted back with Platform.runLater. An unpaired install gets placeholders and disabled
 * buttons. A successful reply fills every field. The Start Sync and Reload Server buttons send a
 * control request and then call onShow again, so the refreshed status also shows the server's
 * reply.
 */
package io.github.mivivia.iptvboss.panels;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClientCredential;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

/**
 * Desktop view of the paired XC Server: its database revision and sync state, the editor lease
 * and the recent NoGUI runs on the server, with buttons to start a sync or a reload there. The
 * server is asked on every show and on Refresh, on a background thread.
 */
public class XCServerDashboard {
    /**
     * Used by formatTime for the table's Started and Completed cells and for the lease expiry, in
     * the system default zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StackPane stackPane = new StackPane();
    private final Label serverValue = new Label("-");
    private final Label revisionValue = new Label("-");
    private final Label databaseSyncValue = new Label("-");
    private final Label backgroundSyncValue = new Label("-");
    private final Label leaseValue = new Label("-");
    private final Label messageLabel = new Label();
    private final TableView<SyncRunHistory> historyTable = new TableView<>();
    private final Button syncButton = new Button("Start Sync");
    private final Button reloadButton = new Button("Reload Server");
    /**
     * Holds the server's reply to the last control request until the next successful status is
     * shown. It is then cleared, so it appears only once.
     */
    private String controlMessage = "";

    public XCServerDashboard() {
        Label title = new Label("XC Server Dashboard");
        title.getStyleClass().add("section-title");

        GridPane status = new GridPane();
        status.setHgap(12);
        status.setVgap(6);
        addRow(status, 0, "Server", serverValue);
        addRow(status, 1, "Database revision", revisionValue);
        addRow(status, 2, "Database sync", databaseSyncValue);
        addRow(status, 3, "Background sync", backgroundSyncValue);
        addRow(status, 4, "Editor lease", leaseValue);

        Button refreshButton = new Button("Refresh");
        // Refresh reuses onShow, so it shows the same loading message and makes the same
        // background request.
        refreshButton.setOnAction(event -> onShow());
        syncButton.setOnAction(event -> runControl("sync"));
        reloadButton.setOnAction(event -> runControl("reload"));
        HBox buttons = new HBox(10, refreshButton, syncButton, reloadButton);

        TableColumn<SyncRunHistory, String> startedColumn = new TableColumn<>("Started");
        // Each row is a SyncRunHistory, and each column wraps one of its fields as a read-only
        // string. A null or non-positive time shows as an empty cell.
        startedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatTime(cell.getValue().startedAt())));
        TableColumn<SyncRunHistory, String> completedColumn = new TableColumn<>("Completed");
        completedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatTime(cell.getValue().completedAt())));
        TableColumn<SyncRunHistory, String> sourceColumn = new TableColumn<>("Started By");
        sourceColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().runSource()));
        TableColumn<SyncRunHistory, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().status()));
        TableColumn<SyncRunHistory, String> notesColumn = new TableColumn<>("Notes");
        notesColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().notes()));
        historyTable.getColumns().add(startedColumn);
        historyTable.getColumns().add(completedColumn);
        historyTable.getColumns().add(sourceColumn);
        historyTable.getColumns().add(statusColumn);
        historyTable.getColumns().add(notesColumn);
        historyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        historyTable.setPlaceholder(new Label("No server sync runs in the last seven days."));
        VBox.setVgrow(historyTable, Priority.ALWAYS);

        messageLabel.setWrapText(true);
        VBox content = new VBox(12, title, status, buttons, messageLabel, new Label("Server Sync Runs"), historyTable);
        content.setPadding(new Insets(15));
        stackPane.getChildren().add(content);
    }

    public StackPane getStackPane() {
        return stackPane;
    }

    /** Asks the paired server for its status. */
    public void onShow() {
        messageLabel.setText("Loading XC Server status…");
        // Network calls stay off the JavaFX application thread. Each UI update is posted back with
        // Platform.runLater, because JavaFX controls may only be changed on that thread.
        Thread loader = new Thread(() -> {
            try {
                XCCloudClient client = IPTVBoss.getXcCloudSyncCoordinator().getClient();
                Optional<XCCloudClientCredential> credential = client.credential();
                // With no stored credential the install counts as unpaired, and status is never
                // requested.
                if (credential.isEmpty()) {
                    Platform.runLater(() -> showUnpaired());
                    return;
                }
                XCCloudClient.ApiResponse response = client.status();
                Platform.runLater(() -> showStatus(credential.get().serverUrl, response));
            } catch (Exception e) {
                Platform.runLater(() -> messageLabel.setText("XC Server status unavailable: " + e.getMessage()));
            }
        }, "xc-dashboard-status");
        // Daemon, so a request still waiting for the server does not keep the JVM running when the
        // program exits.
        loader.setDaemon(true);
        loader.start();
    }

    private void showUnpaired() {
        serverValue.setText("Not paired");
        revisionValue.setText("-");
        databaseSyncValue.setText("-");
        backgroundSyncValue.setText("-");
        leaseValue.setText("-");
        historyTable.setItems(FXCollections.observableArrayList());
        syncButton.setDisable(true);
        reloadButton.setDisable(true);
        messageLabel.setText("This installation is not paired with an XC Server. Link it in Server › Settings.");
    }

    private void showStatus(String serverUrl, XCCloudClient.ApiResponse response) {
        serverValue.setText(serverUrl);
        // On a failed reply only the server URL and the message change. The other labels keep
        // whatever the last successful status set, and both buttons are disabled.
        if (!response.success()) {
            messageLabel.setText("XC Server status unavailable: " + response.message());
            syncButton.setDisable(true);
            reloadButton.setDisable(true);
            return;
        }
        JsonNode body = response.body();
        boolean syncRunning = body.path("syncRunning").asBoolean(false);
        // Jackson's path returns a missing node instead of null, so absent fields fall back to
        // defaults: revision shows 0, syncRunning false, cloudSyncEnabled true.
        revisionValue.setText(Long.toString(body.path("currentRevision").asLong()));
        // A pending bootstrap is reported before the enabled or disabled setting is looked at.
        databaseSyncValue.setText(body.path("bootstrapPending").asBoolean(false) ? "Waiting for a first database"
                : body.path("cloudSyncEnabled").asBoolean(true) ? "Enabled" : "Disabled");
        backgroundSyncValue.setText(syncRunning
                ? "Running: " + body.path("syncMessage").asText("") : "Idle " + body.path("syncMessage").asText(""));
        JsonNode lease = body.path("lease");
        // A lease is shown only when it is an object whose active flag is true. A missing
        // expiresAt reads as 0, and formatTime turns that into an empty string, so the text then
        // ends in "until ".
        leaseValue.setText(lease.isObject() && lease.path("active").asBoolean(false)
                ? lease.path("ownerType").asText("") + " on " + lease.path("host").asText("")
                + " until " + formatTime(lease.path("expiresAt").asLong())
                : "Nobody is editing");
        List<SyncRunHistory> history = XCCloudClient.parseNoGuiRunHistory(body);
        historyTable.setItems(FXCollections.observableArrayList(history));
        // Only Start Sync depends on the server being busy. Reload stays available while a
        // background sync runs.
        syncButton.setDisable(syncRunning);
        reloadButton.setDisable(false);
        // Replaces the loading text with the pending control reply, or with an empty string when
        // there is none.
        messageLabel.setText(controlMessage);
        controlMessage = "";
    }

    private void runControl(String action) {
        // Both buttons stay disabled until the follow-up status refresh enables them again
        // according to the server's state.
        syncButton.setDisable(true);
        reloadButton.setDisable(true);
        Thread worker = new Thread(() -> {
            XCCloudClient.ApiResponse response;
            try {
                response = IPTVBoss.getXcCloudSyncCoordinator().getClient().control(action);
            } catch (Exception e) {
                Platform.runLater(() -> messageLabel.setText("XC Server request failed: " + e.getMessage()));
                return;
            }
            // response is assigned inside try, so it is not effectively final. This copy is what
            // the lambda can capture.
            XCCloudClient.ApiResponse result = response;
            Platform.runLater(() -> {
                // The reply is stored before onShow so that showStatus can display it once the new
                // status arrives.
                controlMessage = result.message();
                onShow();
            });
        }, "xc-dashboard-control");
        worker.setDaemon(true);
        worker.start();
    }

    private static void addRow(GridPane grid, int row, String name, Label value) {
        Label label = new Label(name);
        label.getStyleClass().add("settings-label");
        grid.add(label, 0, row);
        grid.add(value, 1, row);
    }

    private static String formatTime(Long epochMillis) {
        // A null, zero or negative value gives an empty string rather than a time near the epoch.
        return epochMillis == null || epochMillis <= 0 ? ""
                : TIME.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
