package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;

import javafx.scene.control.ListCell;
import javafx.scene.input.DataFormat;

/**
 * A row of the Source Manager's EPG source list: the source's name in its colour for the current
 * theme. Rows can be dragged to reorder the sources; each source's new position is stored as its
 * order.
 */
public class EpgCell extends ListCell<EpgSource> {

    public EpgCell() {
        DragReorder.install(this, DataFormat.lookupMimeType("Epgs"), () -> true, moved -> {
            for (EpgSource source : getListView().getItems()) {
                source.setOrder(getListView().getItems().indexOf(source));
                IPTVBoss.getDatabase().updateEpgSource(source);
            }
        });
    }

    @Override
    protected void updateItem(EpgSource item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setStyle(null);
            return;
        }
        setText(item.getDisplayName());
        String color = item.getColor(IPTVBoss.getTheme());
        setStyle(color == null || color.isBlank() ? null : "-fx-text-fill: " + color + ";");
    }
}
