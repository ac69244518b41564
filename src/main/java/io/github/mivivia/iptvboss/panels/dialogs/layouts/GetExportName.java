/*
 * Asks for a file name and exports the given layouts under the main folder's Layout_Exports
 * directory with that name. When a file of that name with the ".mv.db" suffix already exists, the
 * export runs through a confirmation dialog that deletes the old file first. Otherwise it runs
 * straight away behind a progress wait on the layouts pane. Cancelling or leaving the name empty
 * does nothing.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.LayoutExporter;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class GetExportName {

    public GetExportName(ObservableList<Layout> layoutsToExport) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Any key or mouse input in the dialog restarts the application's shared transition from
        // its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.layoutExportName"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);
        Label groupNameLabel = new Label(new TextFormatter().format("dialogs.filename"));
        TextField groupName = new TextField();
        HBox addGroup = new HBox(groupNameLabel, groupName);
        addGroup.setSpacing(10);
        addGroup.setAlignment(Pos.CENTER_LEFT);
        VBox contentBox = new VBox(addGroup);
        contentBox.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
        Platform.runLater(groupName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // The name is taken as typed, without trimming, so only a fully empty field is refused; a
        // name of spaces still goes through.
        if (result.isPresent() && result.get() == ButtonType.OK && !groupName.getText().isEmpty()) {
            String name = groupName.getText();
            String path =  IPTVBoss.getMainFolder() + "Layout_Exports/" + name;
            // Only the ".mv.db" file is checked for a clash; the exporter itself is handed the
            // bare name.
            File file = new File(path + ".mv.db");
            if (file.exists()) {
                Runnable runnable = () -> {
                    // A failed delete is logged at INFO only, and the export still runs
                    // afterwards.
                    if (!file.delete()) {
                        IPTVBoss.getMainLogger().write("Failed to delete file: " + file.getName(), LogLevel.INFO);
                    }
                    // The layouts are copied into a new list when the runnable runs, not when the
                    // dialog closes.
                    LayoutExporter layoutExporter = new LayoutExporter(name, new ArrayList<>(layoutsToExport));
                    layoutExporter.exportLayouts();
                };
                new ConfirmAction(new TextFormatter().format("dialogs.exportingLayouts"), new TextFormatter().format("dialogs.exportingLayoutsMessage"), runnable, new TextFormatter().format("errors.exportingLayoutsError"));
            } else {
                Runnable runnable = () -> {
                    LayoutExporter layoutExporter = new LayoutExporter(name, new ArrayList<>(layoutsToExport));
                    layoutExporter.exportLayouts();
                };
                // No clash, so no confirmation is asked for; the same export runs behind a
                // progress indicator.
                new ProgressWait(IPTVBoss.getLayoutsGUIPane().getStackPane(), runnable, new TextFormatter().format("dialogs.exportingLayouts"), new TextFormatter().format("errors.exportingLayoutsError"));
            }
        }
    }
}
