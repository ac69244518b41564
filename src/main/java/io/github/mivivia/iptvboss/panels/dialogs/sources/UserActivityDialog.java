/*
 * Shows a modal table of the local users with their enabled state, last sync time, last played
 * time and a stream summary, filled in from activity fetched from a paired XC Server. The
 * constructor builds the table, starts a background daemon thread that requests activity from the
 * server client, and then blocks in showAndWait. The thread matches the returned activity entries
 * to local users by user number and updates each user through UserActivityPresentation. It then
 * hands the rows to the table through Platform.runLater. Every failure path (no pairing, an
 * unsuccessful response or an exception) instead clears the rows and puts the reason in the table
 * placeholder.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Reports access outcomes observed through paired XC Server.
 */
public final class UserActivityDialog {

    /**
     * Used by both the constructor and the loader thread; the loader touches it only inside
     * Platform.runLater.
     */
    private final TableView<User> activityTable = new TableView<>();

    /**
     * Creates the dialog, starts loading activity, and shows it.
     */
    public UserActivityDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.setTitle("XC User Activity");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        configureTable();

        Label help = new Label("Successful XC playlist, guide, catalog, and playback activity.");
        HBox toolbar = new HBox(help);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setSpacing(12);
        HBox.setHgrow(help, Priority.ALWAYS);

        VBox content = new VBox(toolbar, activityTable);
        content.setSpacing(10);
        content.setPrefSize(920, 520);
        VBox.setVgrow(activityTable, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Loading has to start before showAndWait, because that call blocks until the dialog
        // closes. Results therefore arrive while the dialog is open.
        loadUsersFromServer();
        dialog.showAndWait();
    }

    private void configureTable() {
        activityTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        activityTable.setPlaceholder(new Label("No users found."));

        TableColumn<User, String> userColumn = new TableColumn<>("User");
        userColumn.setCellValueFactory(value -> new ReadOnlyStringWrapper(value.getValue().getUserName()));
        userColumn.setPrefWidth(170);

        TableColumn<User, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(value -> new ReadOnlyStringWrapper(
            value.getValue().isEnabled() ? "Enabled" : "Disabled"));
        statusColumn.setPrefWidth(90);

        TableColumn<User, Number> syncColumn = timestampColumn("Last Sync", User::getLastSyncAt);
        TableColumn<User, Number> playedColumn = timestampColumn("Last Played", User::getLastPlayedAt);

        TableColumn<User, String> streamColumn = new TableColumn<>("Stream");
        streamColumn.setCellValueFactory(value -> new ReadOnlyStringWrapper(
            UserActivityPresentation.streamSummary(value.getValue())));
        streamColumn.setPrefWidth(250);

        activityTable.getColumns().addAll(userColumn, statusColumn, syncColumn, playedColumn, streamColumn);
        // The default order is last sync ascending, with ties broken by user name ascending.
        syncColumn.setSortType(TableColumn.SortType.ASCENDING);
        userColumn.setSortType(TableColumn.SortType.ASCENDING);
        activityTable.getSortOrder().addAll(syncColumn, userColumn);
    }

    private TableColumn<User, Number> timestampColumn(String title, ToLongFunction<User> timestamp) {
        TableColumn<User, Number> column = new TableColumn<>(title);
        // Each timestamp is held as a raw long, so the column sorts numerically; formatting
        // happens only in the cell.
        column.setCellValueFactory(value -> new ReadOnlyLongWrapper(timestamp.applyAsLong(value.getValue())));
        column.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(Number value, boolean empty) {
                super.updateItem(value, empty);
                // Empty rows and null values show no text, so recycled cells do not keep stale
                // timestamps.
                setText(empty || value == null ? null : UserActivityPresentation.formatTimestamp(value.longValue()));
            }
        });
        column.setPrefWidth(225);
        return column;
    }

    private void loadUsersFromServer() {
        activityTable.setPlaceholder(new Label("Loading user activity..."));
        // The network call runs off the JavaFX thread so the open dialog stays responsive while
        // loading.
        Thread loader = new Thread(() -> {
            try {
                XCCloudClient client = IPTVBoss.getXcCloudSyncCoordinator().getClient();
                // An empty credential means the installation is not paired, so no request is made.
                if (client.credential().isEmpty()) {
                    showUnavailable("Activity is unavailable because this installation is not paired to an XC Server.");
                    return;
                }
                XCCloudClient.ApiResponse response = client.userActivity();
                if (!response.success()) {
                    // A blank server message is replaced with a default explanation, so the
                    // placeholder is never left with only its prefix.
                    String message = response.message().isBlank()
                        ? "The XC Server did not return user activity." : response.message();
                    showUnavailable("Activity unavailable: " + message);
                    return;
                }
                applyServerActivity(IPTVBoss.getDatabase().getUsers(), response.body());
            } catch (Exception e) {
                showUnavailable("Activity unavailable: " + safeMessage(e));
            }
        }, "xc-user-activity-load");
        // As a daemon thread, the loader does not keep the JVM alive if the application exits
        // during a load.
        loader.setDaemon(true);
        loader.start();
    }

    private void applyServerActivity(List<User> localUsers, JsonNode body) {
        Map<Integer, JsonNode> activityByNumber = new HashMap<>();
        // A null body, a missing "activities" field or a non-array value all leave the map empty.
        JsonNode activities = body == null ? null : body.path("activities");
        if (activities != null && activities.isArray()) {
            for (JsonNode activity : activities) {
                // Entries without a positive userNumber are skipped; a missing field reads as 0.
                // If two entries share a number, for example 5, the later one overwrites the
                // earlier one in the map.
                int userNumber = activity.path("userNumber").asInt(0);
                if (userNumber > 0) {
                    activityByNumber.put(userNumber, activity);
                }
            }
        }
        // The users are updated on the loader thread before the list is handed to the JavaFX
        // thread. A user with no matching entry receives null.
        for (User user : localUsers) {
            UserActivityPresentation.applyServerActivity(user, activityByNumber.get(user.getUserNumber()));
        }

        Platform.runLater(() -> {
            ObservableList<User> items = FXCollections.observableArrayList(localUsers);
            // The list is placed in stale-first order first. The call to sort() below then applies
            // the column sort order set in configureTable.
            items.sort(UserActivityPresentation.staleFirstComparator());
            // Resets the placeholder from the loading message, so an empty user list reads as "No
            // users found."
            activityTable.setPlaceholder(new Label("No users found."));
            activityTable.setItems(items);
            activityTable.sort();
        });
    }

    private void showUnavailable(String message) {
        Platform.runLater(() -> {
            // Replaces the rows with an empty list so the placeholder becomes visible in place of
            // any earlier rows.
            activityTable.setItems(FXCollections.<User>observableArrayList());
            activityTable.setPlaceholder(new Label(message));
        });
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the exception's simple class name when its message is null or blank. For
        // example, a NullPointerException without a message shows "NullPointerException".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }
}
