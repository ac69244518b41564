package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.InputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The window shown while the program loads. It shows the latest loading message and closes when
 * the loading task ends; on success the main window is opened, on failure the error is shown and
 * the program ends.
 */
public class SplashScreen {

    private final Label message = new Label("");

    /**
     * Shows the splash on the primary stage and hooks it to the loading task, which the caller
     * starts afterwards.
     */
    public void showSplash(Stage primaryStage, Task<Void> task, Runnable onLoaded) {
        Label title = new Label("IPTVBoss " + (IPTVBoss.getVersion() == null ? "" : IPTVBoss.getVersion()));
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");
        message.setWrapText(true);
        message.setMaxWidth(440);
        message.setAlignment(Pos.CENTER);
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setMaxSize(40, 40);
        VBox box = new VBox(12);
        box.setAlignment(Pos.CENTER);
        try (InputStream icon = IPTVBoss.class.getResourceAsStream("icon.png")) {
            if (icon != null) {
                Image image = new Image(icon, 96, 96, true, true);
                if (!image.isError()) {
                    box.getChildren().add(new ImageView(image));
                    primaryStage.getIcons().add(image);
                }
            }
        } catch (java.io.IOException ignored) {
            // The splash shows without the icon.
        }
        box.getChildren().addAll(title, indicator, message);
        box.setStyle("-fx-padding: 24; -fx-background-color: white; -fx-border-color: #9e9e9e;");
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setScene(new Scene(box, 480, 300));
        primaryStage.centerOnScreen();
        primaryStage.show();

        task.setOnSucceeded(event -> {
            primaryStage.hide();
            onLoaded.run();
        });
        task.setOnFailed(event -> {
            primaryStage.hide();
            Throwable failure = task.getException();
            if (IPTVBoss.getMainLogger() != null && failure != null) {
                IPTVBoss.getMainLogger().write(failure, LogLevel.INFO);
            }
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("IPTVBoss");
            alert.setHeaderText("IPTVBoss could not start");
            alert.setContentText(failure == null ? "Unknown error" : String.valueOf(failure.getMessage()));
            alert.showAndWait();
            Platform.exit();
            System.exit(1);
        });
    }

    /**
     * Shows a loading message; may be called from any thread.
     */
    public void setText(String text) {
        if (Platform.isFxApplicationThread()) {
            message.setText(text);
        } else {
            Platform.runLater(() -> message.setText(text));
        }
    }
}
