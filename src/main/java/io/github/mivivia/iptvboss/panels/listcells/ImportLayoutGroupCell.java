package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;

import javafx.scene.control.ListCell;

/**
 * A layout group offered for choosing: its name and type, marked when it is linked to another
 * layout's group, dimmed while disabled.
 */
public class ImportLayoutGroupCell extends ListCell<LayoutGroup> {

    @Override
    protected void updateItem(LayoutGroup item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setOpacity(1.0);
            return;
        }
        String type = item.getType() == null ? "" : " (" + item.getType() + ")";
        setText((item instanceof LinkedLayoutGroup ? "🔗 " : "") + item.getName() + type);
        setOpacity(item.isEnabled() ? 1.0 : 0.6);
    }
}
