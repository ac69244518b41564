/*
 * Builds the branded JavaFX screens for the startup update flow: a status window for checking or
 * installing, and alert dialogs with optional installed and available version rows. Both build on
 * body(), which lays out the logo, brand and heading, and on text(), which makes wrapping labels.
 * They share one stylesheet and a logo image that is loaded once when the class initializes. If
 * either resource is missing, requireNonNull fails class initialization.
 */
package io.github.mivivia.iptvboss;

import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

final class StartupUpdateView {
    private static final String STYLESHEET =
        Objects.requireNonNull(StartupUpdateView.class.getResource("startup-updates.css")).toExternalForm();
    private static final Image LOGO =
        new Image(Objects.requireNonNull(StartupUpdateView.class.getResource("icon.png")).toExternalForm());

    private StartupUpdateView() {
    }

    /**
     * Each call replaces the stage's scene, so one stage can move from the checking screen to the
     * installing screen.
     */
    static void showStatus(Stage stage, boolean checking) {
        VBox content = body(checking ? "Checking for updates…" : "Installing update…");
        content.getChildren().add(text(checking
            ? "Looking for the latest version of Boss."
            : "Boss will restart when the installation is complete.", "update-description"));

        ProgressBar progress = new ProgressBar(ProgressIndicator.INDETERMINATE_PROGRESS);
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.setAccessibleText(checking
            ? "Checking for software updates" : "Software update in progress");
        content.getChildren().add(progress);
        content.getChildren().add(text(checking
            ? "This usually takes just a moment."
            : "If installation fails, close the installer and reopen Boss to recover startup.", "update-hint"));

        Button exit = new Button("Exit");
        // Exit quits the whole JavaFX platform, not just this window.
        exit.setOnAction(event -> Platform.exit());
        HBox footer = new HBox(exit);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.getStyleClass().add("update-footer");
        VBox root = new VBox(content, footer);
        root.getStyleClass().add("update-window");

        // Width is fixed at 520 and height is computed from the content; sizeToScene then fits the
        // stage to it.
        Scene scene = new Scene(root, 520, Region.USE_COMPUTED_SIZE);
        scene.getStylesheets().add(STYLESHEET);
        stage.setTitle("IPTVBoss");
        setIcon(stage);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.sizeToScene();
        // Only a stage that is not yet showing is centred, so a visible stage keeps its place when
        // its scene is swapped.
        if (!stage.isShowing()) stage.centerOnScreen();
        stage.show();
    }

    /** Builds an IPTVBoss dialog; the first non-cancel, non-Exit button is styled as primary. */
    static Alert dialog(Stage owner,
                        String heading,
                        String message,
                        StartupUpdateRelease installed,
                        StartupUpdateRelease available,
                        ButtonType... buttons) {
        // The content text is empty because the dialog pane's content is replaced by the custom
        // layout below.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", buttons);
        // The owner is set only when it is showing; otherwise the alert stands alone.
        if (owner.isShowing()) alert.initOwner(owner);
        alert.setTitle("IPTVBoss");
        alert.setHeaderText(null);
        alert.setGraphic(null);

        VBox content = body(heading);
        // Version rows need both versions; plain dialogs pass nulls.
        if (installed != null && available != null) {
            VBox versions = new VBox(8,
                versionRow("Installed", installed, false),
                versionRow("Available", available, true));
            versions.getStyleClass().add("update-versions");
            content.getChildren().add(versions);
        }
        content.getChildren().add(text(message, "update-description"));

        DialogPane pane = alert.getDialogPane();
        pane.setContent(content);
        pane.setPrefWidth(540);
        pane.getStyleClass().add("update-window");
        pane.getStylesheets().add(STYLESHEET);

        boolean primary = false;
        // Example: (CANCEL, recover) styles recover, (continueUse, exit) styles continueUse, and
        // (update, later) styles update; Exit is matched by its exact text.
        for (ButtonType button : buttons) {
            Node node = pane.lookupButton(button);
            // Turning off uniform sizing lets each button size to its own label.
            ButtonBar.setButtonUniformSize(node, false);
            if (!primary && !button.getButtonData().isCancelButton()
                && !button.getText().equals("Exit")) {
                node.getStyleClass().add("update-primary");
                primary = true;
            }
        }
        // The dialog's window exists only once it is shown, so the icon is added in onShown.
        alert.setOnShown(event -> setIcon((Stage) pane.getScene().getWindow()));
        return alert;
    }

    private static VBox body(String heading) {
        ImageView logo = new ImageView(LOGO);
        logo.setFitWidth(44);
        logo.setFitHeight(44);
        logo.setPreserveRatio(true);
        logo.setAccessibleText("IPTVBoss");

        Label brand = text("IPTVBoss", "update-brand");
        Label title = text(heading, "update-heading");
        VBox headingBox = new VBox(4, brand, title);
        // A zero minimum width lets the heading wrap rather than widening the header.
        headingBox.setMinWidth(0);
        HBox.setHgrow(headingBox, Priority.ALWAYS);

        HBox header = new HBox(16, logo, headingBox);
        header.setAlignment(Pos.CENTER_LEFT);
        VBox content = new VBox(18, header);
        content.getStyleClass().add("update-body");
        return content;
    }

    private static HBox versionRow(String label,
                                   StartupUpdateRelease version,
                                   boolean latest) {
        Label name = text(label, "update-version-label");
        // The fixed minimum width lines up the Installed and Available values.
        name.setMinWidth(86);
        Label value = text(version.toString(),
            latest ? "update-version-new" : "update-version-value");
        HBox.setHgrow(value, Priority.ALWAYS);
        HBox row = new HBox(12, name, value);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static Label text(String value, String styleClass) {
        Label label = new Label(value);
        label.setWrapText(true);
        // Holding the minimum height at the preferred height keeps wrapped labels from being cut
        // to one line.
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add(styleClass);
        return label;
    }

    private static void setIcon(Stage stage) {
        // The contains check avoids adding the logo twice when showStatus runs again on the same
        // stage.
        if (!stage.getIcons().contains(LOGO)) stage.getIcons().add(LOGO);
    }
}
