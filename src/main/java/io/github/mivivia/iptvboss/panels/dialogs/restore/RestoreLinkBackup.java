/*
 * Restores the database from a backup at a link the user types in. After the dialog returns with
 * Restore, one runnable passed to ProgressWait downloads the link into a fixed file in the temp
 * directory, restores that archive and reloads the cloud provider. The steps run in that order
 * because the restore reads the file the download wrote.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class RestoreLinkBackup {

    public RestoreLinkBackup() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Restore From Link");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Label linkLabel = new Label("Link:");
        TextField link = new TextField();

        VBox contentBox = new VBox(linkLabel, link);
        contentBox.setSpacing(10);
        contentBox.setMinWidth(400);

        ButtonType restore = new ButtonType("Restore", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
        Platform.runLater(contentBox::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel or closing the window does nothing.
        if (result.isPresent() && result.get() == restore) {
            // The temp directory string is joined to the file name without a separator, so it must
            // already end with one; every restore targets the same file name.
            File file = new File(IPTVBoss.getTempDirectory() + "IPTVBoss-restore.h2.zip");
            // The download, the restore and the provider reload all run inside ProgressWait.
            // The link text is passed exactly as typed.
            String linkText = link.getText();
            Runnable runnable = () -> {
                RequestManager.download(linkText, file.getPath(), true, false);
                IPTVBoss.restoreDatabaseArchive(file, "link backup restore dialog", true);
                IPTVBoss.reloadCloudProvider();
            };
            new ProgressWait(null, runnable, "Restoring Link Backup", "Error Restoring Link Backup");
        }
    }
}
