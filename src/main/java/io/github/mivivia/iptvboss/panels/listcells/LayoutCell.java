package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DataFormat;

/**
 * A row of the Layout Manager's list: the layout's name, dimmed while the layout is disabled.
 * Rows can be dragged to reorder the layouts; the new order is saved at once.
 */
public class LayoutCell extends ListCell<Layout> {

    public LayoutCell() {
        DragReorder.install(this, DataFormat.lookupMimeType("Projects"), () -> true,
                moved -> IPTVBoss.getLayoutsGUIPane().saveLayoutsOrder());
    }

    @Override
    protected void updateItem(Layout item, boolean empty) {
        super.updateItem(item, empty);
        getStyleClass().remove("disabled-layout");
        if (empty || item == null) {
            setText(null);
            setTooltip(null);
            return;
        }
        setText(item.getName());
        setTooltip(new Tooltip(item.getName() + " (ID = " + item.getLayoutId() + ")"));
        // A disabled layout is left out of every output; it stays in the list, dimmed.
        if (!item.isEnabled()) {
            getStyleClass().add("disabled-layout");
        }
    }
}
