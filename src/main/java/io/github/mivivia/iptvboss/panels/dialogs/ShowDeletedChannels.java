/*
 * Shows a resizable, modal table of the given channels and, when the user picks "Delete Channels",
 * removes each one from the database and reloads the source. The constructor does all the work and
 * returns only after the dialog closes. The static channelTable builds the table, and its group
 * column calls groupName for each row to turn a category id into a name.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.InputEvent;
import javafx.stage.Window;

/**
 * Lists the channels of a source that its provider no longer sends. "Delete Channels" removes
 * them from the source now, instead of waiting for the source's automatic removal.
 */
public class ShowDeletedChannels {

    public ShowDeletedChannels(Source source, ArrayList<Channel> deleted) {
        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        // Any key or mouse input on the pane restarts the application's shared transition from the
        // start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        // The count in the title is the list size at open time, e.g. three channels add " (3)".
        dialog.setTitle(new TextFormatter().format("sources.viewRemoved") + " (" + deleted.size() + ")");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        dialog.getDialogPane().setContent(channelTable(deleted));
        ButtonType deleteChannels = new ButtonType("Delete Channels", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(deleteChannels, ButtonType.CLOSE);
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.DIALOG_POLICY);
        // A window close gives an empty result, which is treated like Close.
        Optional<ButtonType> result = dialog.showAndWait();

        // The result is compared by identity with the button type created here, so only that
        // button deletes.
        if (result.isPresent() && result.get() == deleteChannels) {
            for (Channel channel : deleted) {
                // With an empty list nothing is removed, but the source is still reloaded.
                IPTVBoss.getDatabase().removeChannel(channel);
            }
            // Reloading drops the removed channels from the source and recounts it.
            source.loadChannels();
        }
    }

    /**
     * A table of channel name, group and type, shared with ShowAddedChannels.
     */
    static TableView<Channel> channelTable(ArrayList<Channel> channels) {
        // observableArrayList copies the channels, so sorting the table leaves the caller's list
        // untouched.
        TableView<Channel> table = new TableView<>(FXCollections.observableArrayList(channels));
        // Extra width goes to the last column, the type.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<Channel, String> name = new TableColumn<>(new TextFormatter().format("layoutEditor.channelName"));
        name.setCellValueFactory(value -> new ReadOnlyStringWrapper(value.getValue().getChannelname()));
        name.setPrefWidth(300);
        TableColumn<Channel, String> group = new TableColumn<>(new TextFormatter().format("layoutEditor.groupName"));
        group.setCellValueFactory(value -> new ReadOnlyStringWrapper(groupName(value.getValue())));
        group.setPrefWidth(220);
        TableColumn<Channel, String> type = new TableColumn<>(new TextFormatter().format("layoutEditor.type"));
        // A channel with no type shows an empty cell rather than "null".
        type.setCellValueFactory(value -> new ReadOnlyStringWrapper(
                value.getValue().getType() == null ? "" : value.getValue().getType().toString()));
        table.getColumns().add(name);
        table.getColumns().add(group);
        table.getColumns().add(type);
        table.setPrefSize(640, 420);
        return table;
    }

    /**
     * The name of the channel's category, or its category id when the source no longer holds it.
     */
    private static String groupName(Channel channel) {
        // The category lookup needs both the source and the type, so a missing source or a null
        // type falls straight back to the id.
        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && channel.getType() != null) {
            Category category = source.getCategory(channel.getCategoryId(), channel.getSourceId(), channel.getType().toString());
            if (category != null) {
                return category.getName();
            }
        }
        return channel.getCategoryId();
    }
}
