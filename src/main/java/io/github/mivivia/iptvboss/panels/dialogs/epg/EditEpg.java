/*
 * Shows one dialog, in the constructor, that either adds a new custom XMLTV source or edits an
 * existing source. Which controls appear and are enabled depends on two derived flags: editing
 * (edit requested and a source given) and custom (the edited source is an EpgSourceCustom). An OK
 * filter validates the link and name before the dialog may close. On OK, the edit path writes the
 * changed settings back and saves the source. The add path creates the source in the database,
 * registers it with the EPG manager, refreshes the Sources panel and syncs it behind a progress
 * dialog.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

/**
 * Adds an XMLTV guide as a custom EPG source (a link or a local .xml/.gz file), or edits one. A
 * new source is stored, added to the EPG manager and synced at once. When editing, the link,
 * colours, daily sync limits and preferred language can change; the name is fixed.
 */
public class EditEpg {

    public EditEpg(EpgSource source, boolean edit) {
        // edit=true with a null source is treated as adding a new source.
        boolean editing = edit && source != null;
        // Only custom sources expose a link and sync limits; for other kinds those controls are
        // disabled or not shown.
        EpgSourceCustom custom = editing && source instanceof EpgSourceCustom c ? c : null;

        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(editing ? source.getDisplayName() : new TextFormatter().format("menus.addEpg"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        TextField name = new TextField(editing ? source.getDisplayName() : "");
        // The name cannot change once a source exists.
        name.setDisable(editing);

        TextField url = new TextField(editing ? source.getUrl() : "");
        // Non-custom sources keep their link.
        url.setDisable(editing && custom == null);
        Button browse = new Button(new TextFormatter().format("dialogs.browse"));
        // Copied once when built, not bound; the URL field's disabled state never changes
        // afterwards.
        browse.setDisable(url.isDisable());
        browse.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XMLTV (*.xml, *.gz)", "*.xml", "*.gz"));
            // The chosen file's absolute path replaces the link text; cancelling the chooser
            // leaves it unchanged.
            File file = fileChooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                url.setText(file.getAbsolutePath());
            }
        });
        HBox urlBox = new HBox(url, browse);
        urlBox.setSpacing(5);
        HBox.setHgrow(url, Priority.ALWAYS);

        // Color.valueOf also reads the "0x0000ffff" form that Color.toString writes back on save.
        ColorPicker color = new ColorPicker(Color.valueOf(editing ? source.getColor() : "#0000FF"));
        ColorPicker colorDark = new ColorPicker(Color.valueOf(editing ? source.getColorDark() : "#00FFFF"));
        HBox colors = new HBox(color, colorDark);
        colors.setSpacing(5);

        CheckBox syncLimits = new CheckBox("Limit daily syncs");
        // New sources start with limits turned on.
        syncLimits.setSelected(custom == null || custom.isSyncLimitsEnabled());
        // Up to 24 syncs a day, with 0 meaning no limit; the hour runs from 0 to 23.
        Spinner<Integer> maxSyncs = new Spinner<>(0, 24, custom == null ? 0 : custom.getMaximumDailySyncs());
        Spinner<Integer> earliestHour = new Spinner<>(0, 23, custom == null ? 0 : custom.getEarliestSyncTimeHour());
        // The two spinners are greyed out while limits are off, but their values are still saved.
        maxSyncs.disableProperty().bind(syncLimits.selectedProperty().not());
        earliestHour.disableProperty().bind(syncLimits.selectedProperty().not());

        // Up to 168 hours, a week, of past programmes; this and the catch-up box are only placed
        // and used for new sources.
        Spinner<Integer> previousHours = new Spinner<>(0, 168, 0);
        CheckBox keepCatchup = new CheckBox("Keep catch-up data");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        int row = 0;
        grid.addRow(row++, new Label(new TextFormatter().format("dialogs.name")), name);
        grid.addRow(row++, new Label(new TextFormatter().format("dialogs.url")), urlBox);
        grid.addRow(row++, new Label(new TextFormatter().format("dialogs.sourceColor")), colors);
        // The sync-limit rows appear for new sources and custom ones, matching where they are
        // saved.
        if (!editing || custom != null) {
            grid.add(syncLimits, 0, row++, 2, 1);
            grid.addRow(row++, new Label("Maximum syncs a day (0 = no limit)"), maxSyncs);
            grid.addRow(row++, new Label("Earliest sync hour"), earliestHour);
        }
        ComboBox<String> preferredLang = new ComboBox<>();
        if (editing) {
            // The language row is added only when the source lists languages; otherwise the combo
            // stays empty and no language is written.
            if (!source.getLangs().isEmpty()) {
                preferredLang.setItems(FXCollections.observableArrayList(source.getLangs()));
                preferredLang.setValue(source.getPreferredLang());
                grid.addRow(row, new Label(new TextFormatter().format("sources.preferredLanguage")), preferredLang);
            }
        } else {
            grid.addRow(row++, new Label("Hours of past programmes to keep"), previousHours);
            grid.add(keepCatchup, 0, row, 2, 1);
        }
        grid.setPrefWidth(560);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // A new source needs a name no other EPG source has, and every source needs a link.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            String error = null;
            // The link is required wherever it can be edited; a locked non-custom link is not
            // checked.
            if (url.getText().isBlank() && (!editing || custom != null)) {
                error = "Enter the link or file of the guide.";
            } else if (!editing && (name.getText().isBlank() || IPTVBoss.getEpgManger().getSourceByName(name.getText().trim()) != null)) {
                error = name.getText().isBlank() ? "Enter a name." : new TextFormatter().format("dialogs.alreadyInUse");
            }
            if (error != null) {
                event.consume();
                Alert alert = new Alert(Alert.AlertType.ERROR, error);
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setHeaderText(null);
                alert.showAndWait();
            }
        });
        // An edit starts in the link field because the name is locked.
        Platform.runLater(editing ? url::requestFocus : name::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        // The edit path changes the existing object, saves it through the database and refreshes
        // its row in the Sources panel when that panel exists.
        if (editing) {
            if (custom != null) {
                custom.setUrl(url.getText().trim());
                custom.setSyncLimitsEnabled(syncLimits.isSelected());
                custom.setMaximumDailySyncs(maxSyncs.getValue());
                custom.setEarliestSyncTimeHour(earliestHour.getValue());
            }
            source.setColor(color.getValue().toString());
            source.setColorDark(colorDark.getValue().toString());
            if (preferredLang.getValue() != null) {
                source.setPreferredLang(preferredLang.getValue());
            }
            IPTVBoss.getDatabase().updateEpgSource(source);
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().updateEpgListView(source);
            }
            return;
        }
        // Colours go in as Color.toString text and the position passed is the current number of
        // sources; the sync values are passed even when limits are off.
        EpgSource added = IPTVBoss.getDatabase().addNewEpgSource(name.getText().trim(), url.getText().trim(), "", "TITLE", "DESCRIPTION", "",
                IPTVBoss.getEpgManger().getEpgSources().size(), true, "", 0.0, color.getValue().toString(), colorDark.getValue().toString(),
                -1, false, "", syncLimits.isSelected(), maxSyncs.getValue(), earliestHour.getValue(), 0, previousHours.getValue(), keepCatchup.isSelected());
        // When the database returns no source, nothing is registered or synced.
        if (added == null) {
            return;
        }
        IPTVBoss.getEpgManger().addEpgSource(added, false);
        if (IPTVBoss.getSourceGUIPane() != null) {
            IPTVBoss.getSourceGUIPane().updateEpgListView(added);
        }
        // The sync runs inside ProgressWait with a syncing message and an error message; the panel
        // is refreshed again once the sync finishes.
        Runnable runnable = () -> {
            added.sync();
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().updateEpgListView(added);
            }
        };
        new ProgressWait(null, runnable, new TextFormatter().setVariable("epg", added.getDisplayName()).format("epg.syncing2"), new TextFormatter().format("errors.syncingEpgError"));
    }
}
