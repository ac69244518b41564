/*
 * Warns that the database is corrupt and offers a restore. The constructor builds the dialog and
 * blocks in showAndWait. Only when the restore button was chosen does it queue a new RestoreBackup
 * dialog, so the warning has already closed when the restore chooser opens.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class CorruptedDatabase {

    public CorruptedDatabase(boolean database) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Every input event on the pane is caught by a filter before any control handles it, and
        // each one restarts the transition returned by IPTVBoss.getTransition().
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.corruptedDatabase"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label text1 = new Label(new TextFormatter().format("dialogs.databaseCorrupt"));
        Label text2 = new Label("");
        Label text3 = new Label("");
        VBox vBox = new VBox(text1, text2, text3);
        // The second line is filled only when the flag is true; otherwise it and the third label
        // stay empty.
        if (database) {
            text2.setText(new TextFormatter().format("dialogs.iptvbossDatabase"));
        } 
        
        Label text4 = new Label(new TextFormatter().format("dialogs.tryDbRestore"));
     
        VBox content = new VBox(vBox, text4);

        ButtonType restore = new ButtonType(new TextFormatter().format("dialogs.restoreDbButton"), ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.OK);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().setMinHeight(100);
        dialog.getDialogPane().setContent(content);   
        Optional<ButtonType> result = dialog.showAndWait();
        // Any other outcome, such as OK, does nothing. The identity check works because the dialog
        // returns the same ButtonType instance that was added.
        if (result.isPresent() && result.get() == restore) {
            Platform.runLater(RestoreBackup::new);
        }
    }
}
