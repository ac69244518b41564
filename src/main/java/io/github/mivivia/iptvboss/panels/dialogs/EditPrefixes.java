/*
 * Opens a modal editor for auto-remove prefixes and blocks until it is closed. The list view field
 * holds the prefixes, and reload fills it from the database. Each button writes through the
 * database at once and then calls reload, so the list always shows the stored state. The text
 * field does double duty: it is the input for Add, and it holds the selected prefix's text for
 * Update.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Maintains the list of channel-name prefixes that are removed automatically (the PREFIXES
 * table). Add, Update and Remove are saved at once, so Close only closes the dialog.
 */
public class EditPrefixes {

    /**
     * Holds the prefixes loaded from the database; reload sets a new list of items instead of
     * editing the current one.
     */
    private final ListView<Prefix> prefixList = new ListView<>();

    public EditPrefixes() {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.prefixAuto"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label prefixLabel = new Label(new TextFormatter().format("dialogs.prefix"));
        TextField prefixText = new TextField();
        HBox prefixBox = new HBox(prefixLabel, prefixText);
        prefixBox.setSpacing(10);
        prefixBox.setAlignment(Pos.CENTER_LEFT);

        // Fills the list before the selection listener is attached.
        reload();
        // Selecting a prefix puts its text in the field, ready for Update.
        prefixList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A null value means the selection was cleared; the field then keeps its current text.
            if (newValue != null) {
                prefixText.setText(newValue.getPrefix());
            }
        });

        Button add = new Button("Add");
        add.setOnAction(e -> {
            String text = prefixText.getText();
            // Blank input is ignored; this code does not check for duplicates before adding.
            if (text != null && !text.isBlank()) {
                IPTVBoss.getDatabase().addNewPrefix(text);
                // Cleared after adding so the next prefix can be typed.
                prefixText.clear();
                reload();
            }
        });
        Button update = new Button("Update");
        update.setOnAction(e -> {
            Prefix selected = prefixList.getSelectionModel().getSelectedItem();
            String text = prefixText.getText();
            // Update needs both a selected prefix and non-blank text; otherwise the button does
            // nothing.
            if (selected != null && text != null && !text.isBlank()) {
                // The selected prefix's id is kept, so the stored row is changed in place rather
                // than a new one being added.
                IPTVBoss.getDatabase().updatePrefix(new Prefix(selected.getId(), text));
                reload();
            }
        });
        Button remove = new Button("Remove");
        remove.setOnAction(e -> {
            Prefix selected = prefixList.getSelectionModel().getSelectedItem();
            if (selected != null) {
                // Removes the selected prefix at once, with no confirmation.
                IPTVBoss.getDatabase().removePrefix(selected);
                prefixText.clear();
                reload();
            }
        });
        HBox actions = new HBox(add, update, remove);
        actions.setSpacing(10);

        VBox pane = new VBox(prefixList, prefixBox, actions);
        pane.setSpacing(10);
        dialog.getDialogPane().setContent(pane);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Runs once the dialog is showing, so the field can take focus.
        Platform.runLater(prefixText::requestFocus);
        dialog.showAndWait();
    }

    private void reload() {
        // Called after every change so the list shows what the database now holds.
        prefixList.setItems(FXCollections.observableArrayList(IPTVBoss.getDatabase().getAutoRemovePrefixes()));
    }
}
