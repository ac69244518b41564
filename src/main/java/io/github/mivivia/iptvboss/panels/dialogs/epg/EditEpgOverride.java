/*
 * Shows a dialog for one layout's EPG override: an on/off box and, for each EpgSections value, a
 * list of EpgComponent entries. The lists are working copies of the layout's own lists. Add and
 * remove buttons change only the copies, and the copies are disabled while the override box is
 * off. Only OK writes the flag and every list back to the layout and saves it through the
 * database; Cancel discards all changes.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Edits a layout's EPG override: when it is on, the layout's guide builds each programme's title
 * and description from the components listed here (and drops those listed under "to remove")
 * instead of using each EPG source's own setting. OK saves the layout.
 */
public class EditEpgOverride {

    public EditEpgOverride(Layout layout) {
        // A null layout closes nothing and shows nothing.
        if (layout == null) {
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("layouts.epgOverrideSettings") + " - " + layout.getName());
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        CheckBox override = new CheckBox(new TextFormatter().format("layouts.epgOverride"));
        override.setSelected(layout.isEpgOverride());

        // EnumMap keeps the sections in enum order, which is also their left-to-right order in the
        // dialog.
        Map<EpgSections, ListView<EpgComponent>> sectionLists = new EnumMap<>(EpgSections.class);
        HBox sections = new HBox();
        sections.setSpacing(15);
        for (EpgSections section : EpgSections.values()) {
            // Each list starts as a copy, so editing it does not touch the layout before OK.
            ListView<EpgComponent> components = new ListView<>(FXCollections.observableArrayList(layout.getComponents(section)));
            components.setPrefSize(180, 160);
            ComboBox<EpgComponent> choice = new ComboBox<>(FXCollections.observableArrayList(EpgComponent.values()));
            choice.getSelectionModel().selectFirst();
            Button add = new Button("+");
            add.setOnAction(e -> {
                EpgComponent component = choice.getValue();
                // A component already in the list is not added again, so each section holds it at
                // most once.
                if (component != null && !components.getItems().contains(component)) {
                    components.getItems().add(component);
                }
            });
            Button remove = new Button("-");
            // With no selection, removing null leaves the list unchanged.
            remove.setOnAction(e -> components.getItems().remove(components.getSelectionModel().getSelectedItem()));
            HBox controls = new HBox(choice, add, remove);
            controls.setSpacing(5);
            // The lists stay filled while disabled; their contents are still saved when the
            // override is off.
            components.disableProperty().bind(override.selectedProperty().not());
            controls.disableProperty().bind(override.selectedProperty().not());
            sectionLists.put(section, components);
            sections.getChildren().add(new VBox(5, new Label(sectionName(section)), components, controls));
        }

        VBox pane = new VBox(override, sections);
        pane.setSpacing(15);
        dialog.getDialogPane().setContent(pane);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            layout.setEpgOverride(override.isSelected());
            for (Map.Entry<EpgSections, ListView<EpgComponent>> entry : sectionLists.entrySet()) {
                // Each of the layout's section lists is cleared and refilled in dialog order, so
                // the saved order is the one shown.
                layout.getComponents(entry.getKey()).clear();
                layout.getComponents(entry.getKey()).addAll(entry.getValue().getItems());
            }
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    private static String sectionName(EpgSections section) {
        // A new EpgSections constant needs a case here, or this switch expression stops compiling.
        return switch (section) {
            case TITLE -> "Title";
            case DESCRIPTION -> "Description";
            case TO_REMOVE -> "To Remove";
        };
    }
}
