/*
 * Lists every non-dummy EPG source with a check box in a modal dialog and, on OK, copies each
 * box's state to the source's search flag. Each source gets its own BooleanProperty, held in a
 * LinkedHashMap that both feeds the check-box cells and is read back on OK. The sources themselves
 * stay unchanged until OK; Cancel drops the ticks. After saving, the Sources panel is refreshed
 * when it exists.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Chooses which EPG sources the EPG search and automatic EPG matching look in. The dummy guide is
 * never searched, so it is not listed. The choice holds for this run, as the one the Sources
 * panel sets.
 */
public class EpgSettings {

    public EpgSettings() {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.epgSearch"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // LinkedHashMap keeps the manager's source order for the list and the save loop.
        Map<EpgSource, BooleanProperty> included = new LinkedHashMap<>();
        for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
            if (!EpgSourceIds.isDummy(source.getSourceid())) {
                // The box starts from the source's current flag; ticking it changes only this
                // property.
                included.put(source, new SimpleBooleanProperty(source.isIncludedInSearch()));
            }
        }

        ListView<EpgSource> sources = new ListView<>(FXCollections.observableArrayList(new ArrayList<>(included.keySet())));
        // included::get links each row to its property, so a tick updates the map value directly.
        sources.setCellFactory(CheckBoxListCell.forListView(included::get, new StringConverter<>() {
            @Override
            public String toString(EpgSource source) {
                return source == null ? "" : source.getDisplayName();
            }

            @Override
            public EpgSource fromString(String string) {
                return null;
            }
        }));

        VBox pane = new VBox(new Label(new TextFormatter().format("sources.includedEpg")), sources);
        pane.setSpacing(10);
        dialog.getDialogPane().setContent(pane);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            for (Map.Entry<EpgSource, BooleanProperty> entry : included.entrySet()) {
                // Every listed source is written, ticked or not; dummy sources are never touched.
                entry.getKey().setIncludeInSearch(entry.getValue().get());
            }
            if (IPTVBoss.getSourceGUIPane() != null) {
                // null is passed instead of a single source, since any number of sources may have
                // changed.
                IPTVBoss.getSourceGUIPane().updateEpgListView(null);
            }
        }
    }
}
