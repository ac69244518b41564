package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;

import javafx.scene.control.ListCell;

/**
 * A row of the Source Manager's IPTV source list: the source's name in the colour the source is
 * given for the current theme.
 */
public class SourceCell extends ListCell<Source> {

    @Override
    protected void updateItem(Source item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setStyle(null);
            return;
        }
        setText(item.getName());
        String color = item.getColor(IPTVBoss.getTheme());
        setStyle(color == null || color.isBlank() ? null : "-fx-text-fill: " + color + ";");
    }
}
