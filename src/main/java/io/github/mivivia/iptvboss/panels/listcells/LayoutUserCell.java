package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageLayoutUsers.LayoutUser;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * A row of the layout users dialog: a check box for whether the layout is written for the user,
 * and the user's name. The check box edits the row in place, as a right click on the list does.
 */
public class LayoutUserCell extends ListCell<LayoutUser> {
    private final CheckBox enabledCheck = new CheckBox();
    private final Label name = new Label();
    private final HBox box = new HBox(10, enabledCheck, name);

    public LayoutUserCell() {
        box.setAlignment(Pos.CENTER_LEFT);
        enabledCheck.setOnAction(e -> {
            LayoutUser item = getItem();
            // A recycled cell may have no item when the click arrives.
            if (item != null) {
                item.setEnabled(enabledCheck.isSelected());
                name.setOpacity(item.isEnabled() ? 1.0 : 0.6);
            }
        });
    }

    @Override
    protected void updateItem(LayoutUser item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        enabledCheck.setSelected(item.isEnabled());
        name.setText(item.getName());
        name.setOpacity(item.isEnabled() ? 1.0 : 0.6);
        setGraphic(box);
    }
}
