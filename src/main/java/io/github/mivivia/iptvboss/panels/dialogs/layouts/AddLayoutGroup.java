/*
 * Asks for a new group name and content type, then queues an AddLayoutGroupEvent with the event
 * handler instead of changing the layout itself. The caller's current groups, channels and target
 * order go to the event unchanged.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.group.AddLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddLayoutGroup {

    public AddLayoutGroup(ArrayList<LayoutChannel> currentChannels, ArrayList<LayoutGroup> currentGroups,
            Layout layout, int order) {

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.addLayoutGroup"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Label groupNameLabel = new Label(new TextFormatter().format("dialogs.newGroupName"));

        TextField groupName = new TextField();
        HBox addGroup = new HBox(groupNameLabel, groupName);
        addGroup.setSpacing(10);
        addGroup.setAlignment(Pos.CENTER_LEFT);

        Label typeLabel = new Label(new TextFormatter().format("dialogs.groupType"));
        ComboBox<Category.Type> types = new ComboBox<>();
        // Every Category.Type value is offered, and the first one is preselected so that getValue
        // has a value when OK is pressed.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(0);

        VBox typeBox = new VBox(typeLabel, types);

        VBox contentBox = new VBox(addGroup, typeBox);
        contentBox.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
        // Deferred so the name field takes focus once the dialog is showing.
        Platform.runLater(groupName::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                // Nothing is queued on Cancel or when the name is empty; names are not trimmed.
                if (!groupName.getText().isEmpty()) {
                    String name = groupName.getText();
                    // The other arguments are fixed here: two -1 values, an empty list, two false
                    // flags and an empty string.
                    IPTVBoss.getEventHandler().addEvent(new AddLayoutGroupEvent(name, layout, order, currentGroups, currentChannels, -1, -1, new ArrayList<>(),
                            types.getValue(), false, false, ""));
                }
            }
        }
    }
}
