/*
 * Builds and shows a modal Yes/No alert naming a just-saved source, and runs the supplied sync
 * action only when the user picks Yes. The call blocks in showAndWait until the alert closes, so
 * it has to run on the JavaFX application thread. The sync action then runs on that same thread
 * after the alert is gone.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Prompt shown after a source is saved, offering to sync it right away.
 */
final class SourceSyncPrompt {
    /**
     * Holds only the static ask method and is never instantiated.
     */
    private SourceSyncPrompt() {
    }

    static void ask(Source source, Runnable syncAction) {
        Alert alert = new Alert(Alert.AlertType.NONE);
        IPTVBoss.initDialogOwner(alert);
        alert.setTitle("Source saved");
        alert.setHeaderText(null);

        // Falls back to a generic label when the source is null or its name is null, empty or
        // whitespace only. For example, a name of "  " shows "This source".
        String name = source == null || source.getName() == null || source.getName().isBlank()
                ? "This source" : source.getName();
        Label kicker = new Label("SOURCE SAVED");
        kicker.getStyleClass().add("source-sync-kicker");
        Label sourceName = new Label(name);
        sourceName.getStyleClass().add("source-sync-source-name");
        Label text = new Label("Would you like to sync it now?");
        text.getStyleClass().add("source-sync-message");
        Label icon = new Label("✓");
        icon.getStyleClass().add("source-sync-icon");
        icon.setAlignment(Pos.CENTER);
        icon.setMinSize(42, 42);
        icon.setPrefSize(42, 42);
        VBox copy = new VBox(4, kicker, sourceName, text);
        javafx.scene.layout.HBox content = new javafx.scene.layout.HBox(14, icon, copy);
        content.setAlignment(Pos.CENTER_LEFT);
        // Clears the default message text so that the custom icon-and-text row set next is the
        // only content in the pane.
        alert.setContentText(null);
        alert.getDialogPane().setContent(content);
        alert.getDialogPane().getStyleClass().add("source-sync-alert");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Replaces the button set with exactly Yes and No. The lookups below can only find buttons
        // once they are among the pane's button types.
        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        Node yes = alert.getDialogPane().lookupButton(ButtonType.YES);
        Node no = alert.getDialogPane().lookupButton(ButtonType.NO);
        // The pattern match skips the styling if a lookup returns null or a node that is not a
        // Button.
        if (yes instanceof Button button) {
            button.getStyleClass().add("source-sync-primary-button");
            // Making Yes the default button and giving it focus means pressing Enter confirms the
            // sync.
            button.setDefaultButton(true);
            button.requestFocus();
        }
        if (no instanceof Button button) {
            button.getStyleClass().add("source-sync-secondary-button");
        }
        alert.getDialogPane().setPrefWidth(400);

        Optional<ButtonType> result = alert.showAndWait();
        // Any other outcome skips the sync, including No or an absent result when the alert is
        // closed another way. A null action is also skipped.
        if (result.isPresent() && result.get() == ButtonType.YES && syncAction != null) {
            syncAction.run();
        }
    }
}
