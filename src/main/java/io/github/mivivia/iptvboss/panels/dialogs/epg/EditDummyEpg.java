/*
 * Shows a modal editor for one dummy guide channel and writes the result into the given source.
 * The constructor-free method builds the fields from the channel when editing, or blank with a
 * 60-minute length when adding. An OK filter checks the id before the dialog may close. After OK,
 * a new EpgDummyChannel is always built from the fields; it then updates the old entry, replaces
 * it, or is added, depending on whether the id changed. The optional ListView is refilled last.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Adds or edits a basic dummy EPG channel of the dummy source: a guide channel that repeats one
 * entry (title, description, category) of a fixed length around the clock.
 */
public class EditDummyEpg {

    /**
     * Shows the editor and returns the saved channel, or null when it was cancelled. dummyList,
     * when given, is refilled with the source's channels after a save.
     */
    public EpgDummyChannel editDummyEpg(EpgSource source, EpgDummyChannel channel, ListView<EpgChannel> dummyList, boolean edit) {
        // Without a source there is nowhere to store the channel, so no dialog is shown and null
        // is returned.
        if (source == null) {
            return null;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Every input event inside the dialog restarts the application's shared transition from
        // the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.editDummyEpgChannels"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // Both the flag and a channel are needed to prefill; edit=true with a null channel behaves
        // as an add.
        boolean editing = edit && channel != null;
        TextField epgId = new TextField(editing ? channel.getOutputId() : "");
        // Only the first of the channel's names is shown and later saved; any further names are
        // dropped on save.
        TextField name = new TextField(editing && !channel.getNames().isEmpty() ? channel.getNames().getFirst() : "");
        TextField logo = new TextField(editing ? channel.getLogo() : "");
        TextField title = new TextField(editing ? channel.getTitle() : "");
        TextArea description = new TextArea(editing ? channel.getDescription() : "");
        description.setPrefRowCount(3);
        description.setWrapText(true);
        TextField category = new TextField(editing ? channel.getCategory() : "");
        ComboBox<EpgDuration> duration = new ComboBox<>(FXCollections.observableArrayList(EpgDuration.values()));
        duration.setConverter(new StringConverter<>() {
            @Override
            public String toString(EpgDuration value) {
                // The constant name minus its first three characters becomes the label, so MIN60
                // shows as "60 min".
                return value == null ? "" : value.name().substring(3) + " min";
            }

            @Override
            public EpgDuration fromString(String string) {
                // The combo box is not editable, so typed text is never turned back into a value.
                return null;
            }
        });
        // An added channel starts at MIN60.
        duration.setValue(editing ? channel.getDuration() : EpgDuration.MIN60);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label(new TextFormatter().format("dialogs.epgid")), epgId);
        grid.addRow(1, new Label(new TextFormatter().format("dialogs.name")), name);
        grid.addRow(2, new Label(new TextFormatter().format("layoutEditor.channelLogo")), logo);
        grid.addRow(3, new Label("Title"), title);
        grid.addRow(4, new Label("Description"), description);
        grid.addRow(5, new Label("Category"), category);
        grid.addRow(6, new Label("Duration"), duration);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK is refused while the id is empty or belongs to another channel of the source.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            String id = epgId.getText().trim();
            EpgChannel existing = source.getEpgChannel(id);
            // When editing "abc", typing "ABC" counts as the same channel, so finding it in the
            // source does not block the save.
            boolean sameChannel = editing && id.equalsIgnoreCase(channel.getOutputId());
            if (id.isEmpty() || (existing != null && !sameChannel)) {
                event.consume();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setHeaderText(null);
                alert.setContentText(id.isEmpty() ? "Enter an EPG ID." : new TextFormatter().format("dialogs.alreadyInUse"));
                alert.showAndWait();
            }
        });
        // Deferred so the focus request runs after the dialog is shown.
        Platform.runLater(epgId::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        // Closing the window or pressing Cancel both return null and leave the source untouched.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return null;
        }
        // The passed channel is never changed; a fresh object carries the edited values, with id
        // and original id both set to the trimmed text.
        EpgDummyChannel saved = new EpgDummyChannel();
        saved.setId(epgId.getText().trim());
        saved.setOriginalId(epgId.getText().trim());
        saved.setSourceId(source.getSourceid());
        ArrayList<String> names = new ArrayList<>();
        // A blank name falls back to the id, so the channel always has one name.
        names.add(name.getText().isBlank() ? epgId.getText().trim() : name.getText().trim());
        saved.setNames(names);
        saved.setLogo(logo.getText());
        saved.setTitle(title.getText());
        saved.setDescription(description.getText());
        saved.setCategory(category.getText());
        saved.setDuration(duration.getValue());

        // Same id (ignoring case) updates in place; a changed id, e.g. "abc" renamed to "xyz",
        // removes the old entry before adding the new one.
        if (editing && saved.getOutputId().equalsIgnoreCase(channel.getOutputId())) {
            source.updateEpgChannel(saved);
        } else {
            if (editing) {
                source.removeEpgChannel(channel);
            }
            source.addEpgChannel(saved);
        }
        if (dummyList != null) {
            // The list gets a new observable wrapper around the source's channel list, so it shows
            // the saved channel.
            dummyList.setItems(FXCollections.observableList(source.getEpgChannels()));
        }
        return saved;
    }
}
