/*
 * Shows a modal promotional dialog with an image and two buttons, one opening the backup-restore
 * dialog and one opening the unlock dialog. Clicking the image opens a web page in the browser.
 * Each button queues its dialog with Platform.runLater and then closes this one, so the next
 * dialog appears after this one has closed. The only dialog button is OK.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.restore.RestoreBackup;
import io.github.mivivia.iptvboss.panels.dialogs.settings.IPTVBossProDialog;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ProAd {
    public ProAd() {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.getPro"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // requireNonNull turns a missing image resource into an immediate NullPointerException
        // instead of a null stream passed to Image.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("advertisement.png")));
        ImageView splash = new ImageView(image);
        // Fitting the view to the image's own width and height shows it at its natural pixel size.
        splash.setFitWidth(image.getWidth());
        splash.setFitHeight(image.getHeight());

        // Only add OK button
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

        // Restore section
        Label restoreLabel = new Label("Need to Restore?");
        Button restoreButton = new Button("Restore Database Backup");
        restoreButton.setOnAction(event -> {
            // The restore dialog is queued rather than built here, so it is created after this
            // handler returns and the close below has taken effect.
            Platform.runLater(RestoreBackup::new);
            dialog.close();
        });

        // PRO section
        Label proLabel = new Label("Already have PRO? ");
        Button proButton = new Button("Unlock PRO");
        proButton.setOnAction(event -> {
            // Same pattern as the restore button: queue the unlock dialog, then close this one.
            Platform.runLater(IPTVBossProDialog::new);
            dialog.close();
        });

        // Container for right side (PRO)
        HBox proBox = new HBox(proLabel, proButton);
        proBox.setAlignment(Pos.CENTER);
        proBox.setSpacing(10);

        // Container for left side (Restore)
        HBox restoreBox = new HBox(restoreLabel, restoreButton);
        restoreBox.setAlignment(Pos.CENTER);
        restoreBox.setSpacing(10);

        // Outer Container (spanning left-to-right with gap)
        HBox bothBox = new HBox(restoreBox, proBox);
        bothBox.setAlignment(Pos.CENTER);
        bothBox.setSpacing(25);

        VBox vBox = new VBox(splash, bothBox);
        vBox.setSpacing(10);
        dialog.getDialogPane().setContent(vBox);

        // A MalformedURLException from toURL is ignored, so if it occurs the click does nothing.
        splash.setOnMouseClicked(event -> {
            try {
                URL url = URI.create("https://upgrade.example").toURL();
                Utils.openWebpage(url);
            } catch (MalformedURLException ignored) {}
        });

        // Queued for the same reason as in other dialogs: the image can take focus only once
        // showAndWait has put the window on screen.
        Platform.runLater(splash::requestFocus);
        // showAndWait returns when the dialog closes, whether by OK, by a button handler above or
        // by the window's close control.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                dialog.close();
            }
        }
    }
}
