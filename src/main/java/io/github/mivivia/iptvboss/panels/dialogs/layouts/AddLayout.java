/*
 * Asks for a layout name in a blocking dialog. On OK with a non-empty name, it either creates an
 * empty layout or copies the given layout under that name. The constructor does all the work: it
 * shows the dialog and then calls one of two helpers, depending on whether a layout was passed in.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddLayout {

    public AddLayout(Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        // A non-null layout means copy mode; only the title changes, and the form stays the same.
        if (layout != null) {
            dialog.setTitle("Copy Layout");
        } else {
            dialog.setTitle(new TextFormatter().format("dialogs.addLayout"));
        }
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label projectNameLabel = new Label(new TextFormatter().format("dialogs.layoutName"));

        TextField layoutName = new TextField();
        HBox addProject = new HBox(projectNameLabel, layoutName);
        addProject.setSpacing(10);
        addProject.setAlignment(Pos.CENTER_LEFT);

        HBox nameBox = new HBox(projectNameLabel);
        nameBox.setSpacing(3);
        VBox layoutNameBox = new VBox(nameBox, addProject);

        VBox pane = new VBox(layoutNameBox);
        pane.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        dialog.getDialogPane().setContent(pane);
        // Deferred so focus is requested after the dialog has been shown.
        Platform.runLater(layoutName::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                // The name is not trimmed, so a name made only of spaces is accepted; an empty
                // field or Cancel does nothing.
                if (!layoutName.getText().isEmpty()) {
                    String name = layoutName.getText();
                    if (layout == null) {
                        addNewLayout(name);
                    } else {
                        addNewLayout(layout, name);
                    }
                }

            }
        }
    }

    /**
     * A new layout starts numbering at channel 1 and names its M3U and EPG files after itself, so
     * "Sports" gives Sports.m3u and Sports.xml. They go in the output folder under the main
     * folder, and the two paths are joined with no separator added.
     */
    private void addNewLayout(String name) {
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        layout.setStartingChannelNumber(1);
        layout.setM3uFileName(layout.getName() + ".m3u");
        layout.setEpgFileName(layout.getName() + ".xml");
        layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output");
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
    }

    /**
     * Copying runs through ProgressWait over the layouts pane's stack pane, using the progress and
     * error titles given here.
     */
    private void addNewLayout(Layout layout, String name) {
        Runnable runnable = () -> {
            IPTVBoss.getLayoutManager().copyLayout(name, layout);
        };
        new ProgressWait(IPTVBoss.getLayoutsGUIPane().getStackPane(), runnable, "Duplicating Layout", "Error Duplicating Layout");
    }

}
