/*
 * Shows, in a modal resizable dialog, a table of the given channels, with their count in the
 * title. The table comes from ShowDeletedChannels.channelTable, so the added and deleted views
 * share one layout. The dialog is sized against the owner window and blocks until it is closed.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableView;
import javafx.scene.input.InputEvent;
import javafx.stage.Window;

/**
 * Lists the channels the last sync of a source added, with their group and type.
 */
public class ShowAddedChannels {

    public ShowAddedChannels(ArrayList<Channel> added) {
        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        // For example, 12 added channels give a title ending in " (12)".
        dialog.setTitle(new TextFormatter().format("sources.viewAdded") + " (" + added.size() + ")");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // The same table builder as the deleted channels view, so a column change there shows here
        // too.
        TableView<Channel> table = ShowDeletedChannels.channelTable(added);
        dialog.getDialogPane().setContent(table);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Sets the size and position relative to the owner fetched above before the dialog is
        // shown.
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.DIALOG_POLICY);
        dialog.showAndWait();
    }
}
