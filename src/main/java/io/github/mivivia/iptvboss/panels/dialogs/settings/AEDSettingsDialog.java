/*
 * Edits the stored AED defaults. The stored defaults are loaded into an AedOptionsFormPane, and
 * the form's values are saved back through AedDefaultsService only when OK is pressed. Header
 * buttons open the bulk-update dialog, import or export defaults through
 * AedJsonImportExportDialog, or save the built-in defaults. Import, restore and the form's
 * per-field reset callback reload the form from the service afterward, so the form shows what is
 * now stored. The constructor blocks in showAndWait until the dialog closes.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.EnumSet;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AEDSettingsDialog {
    public AEDSettingsDialog() {
        Dialog<Void> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Every input event on the pane restarts the shared transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("AED Defaults");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        // The one-element holder lets the reset callback reach a pane that does not exist yet when
        // the callback is built. The callback only runs later, after the holder is filled below.
        AedOptionsFormPane[] formPaneRef = new AedOptionsFormPane[1];
        AedOptionsFormPane formPane = new AedOptionsFormPane(field -> {
            // A per-field reset acts on storage first, then reloads the whole form. Other fields'
            // unsaved edits in the form are replaced by their stored values.
            AedDefaultsService.resetFields(EnumSet.of(field));
            formPaneRef[0].load(AedDefaultsService.loadDefaults());
        });
        formPaneRef[0] = formPane;
        formPane.load(AedDefaultsService.loadDefaults());

        Button bulkUpdateButton = new Button("Bulk Update AEDs");
        bulkUpdateButton.setOnAction(event -> new AedBulkUpdateDialog());

        Button importDefaultsButton = new Button("Import Defaults");
        importDefaultsButton.setOnAction(event -> {
            // The form is reloaded only when the import reports success, so a cancelled or failed
            // import leaves the current edits in place.
            if (AedJsonImportExportDialog.importDefaults(dialog.getOwner())) {
                formPane.load(AedDefaultsService.loadDefaults());
            }
        });

        Button exportDefaultsButton = new Button("Export Defaults");
        // Export takes the form's current, possibly unsaved values, not the stored defaults.
        exportDefaultsButton.setOnAction(event -> AedJsonImportExportDialog.exportDefaults(dialog.getOwner(), formPane.toDefaults()));

        Button restoreAllButton = new Button("Restore All Built-ins");
        restoreAllButton.setOnAction(event -> {
            // Restore saves the built-ins at once, so pressing Cancel afterwards does not undo it.
            AedDefaultsService.saveDefaults(AedDefaultsService.Defaults.builtIn());
            formPane.load(AedDefaultsService.loadDefaults());
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox headerActions = new HBox(bulkUpdateButton, importDefaultsButton, exportDefaultsButton, spacer, restoreAllButton);
        headerActions.setSpacing(10);

        VBox content = new VBox(headerActions, formPane.getRoot());
        content.setSpacing(10);
        content.setMinWidth(0);
        content.setMaxWidth(Double.MAX_VALUE);

        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(content);
        // With fit-to-height off, the content keeps its natural height and scrolls vertically
        // instead of being squeezed to the viewport.
        scrollPane.setFitToHeight(false);
        dialog.getDialogPane().setContent(scrollPane);
        dialog.getDialogPane().setPrefWidth(860);
        dialog.getDialogPane().setPrefHeight(720);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK saves the form's values. Cancel writes nothing, though earlier reset, import or
        // restore actions have already changed storage. The result is always null because the
        // dialog is typed Void.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                AedDefaultsService.saveDefaults(formPane.toDefaults());
            }
            return null;
        });

        dialog.showAndWait();
    }
}
