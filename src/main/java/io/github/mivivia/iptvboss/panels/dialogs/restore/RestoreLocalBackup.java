/*
 * Lets the user pick a local backup and restore it. getBackups collects candidate files from the
 * backups folder, and the combo box shows them in the order set by Backup's comparison. On
 * Restore, a runnable passed to ProgressWait either restores the chosen archive or, with the
 * checkbox cleared, only reloads settings and database, then queues a cloud provider reload.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.backup.Backup;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class RestoreLocalBackup {

    public RestoreLocalBackup() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.restoreFromLocalBackup"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Text text = new Text(new TextFormatter().format("dialogs.selectBackup"));

        CheckBox restoreDB = new CheckBox(new TextFormatter().format("dialogs.restoreIPTVBoss"));
        // Checked by default, so a plain Restore replaces the database from the chosen archive.
        restoreDB.setSelected(true);

        Label dateLabel = new Label(new TextFormatter().format("dialogs.dateToRestore"));
        final ComboBox<Backup> backups = new ComboBox<>();
        VBox backupsBox = new VBox(dateLabel, backups);
        backups.setItems(FXCollections.observableList(getBackups()));
        // Sorts in place, using Backup's natural ordering, the list that the combo box shows.
        Collections.sort(backups.getItems());

        VBox contentBox = new VBox(text, restoreDB, backupsBox);
        contentBox.setSpacing(10);
        contentBox.setMinWidth(400);

        ButtonType restore = new ButtonType(new TextFormatter().format("dialogs.restoreFromLocalBackup"), ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
        Platform.runLater(contentBox::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == restore) {
            Backup backup = backups.getSelectionModel().getSelectedItem();
            // With no backup chosen the dialog closes and nothing runs.
            if (backup != null) {
                Runnable runnable = () -> {
                    if (restoreDB.isSelected()) {
                        IPTVBoss.restoreDatabaseArchive(backup.getDbBackup(), "local backup restore dialog", false);
                    } else {
                        // With the box cleared the selected backup is not used here; settings and
                        // database are reloaded with true.
                        IPTVBoss.reloadSettingsAndDatabase(true);
                    }
                    // The reload is queued with Platform.runLater so that it runs on the JavaFX
                    // application thread after the restore or reload step.
                    Platform.runLater(() -> IPTVBoss.reloadCloudProvider());
                };
                new ProgressWait(null, runnable, "Restoring Local Backup", "Error Restoring Local Backup");
            }
        }
    }

    private ArrayList<Backup> getBackups() {
        ArrayList<Backup> backups = new ArrayList<>();
        String path = IPTVBoss.getMainFolder();
        File directory = new File(path + "/backups");
        // listFiles returns null when the folder is missing, is not a directory or cannot be read,
        // which leaves the list empty.
        File[] directoryListing = directory.listFiles();
        if (directoryListing != null) {
            for (File backup : directoryListing) {
                String name = backup.getName();
                // Any name containing IPTVBoss- anywhere qualifies, for example
                // IPTVBoss-backup.zip, while a file like notes.txt is skipped; matching
                // directories are included too.
                if (name.contains("IPTVBoss-")) {
                    backups.add(new Backup(backup, true));
                }
            }
        }
        return backups;
    }
}
