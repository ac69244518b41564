/*
 * Lets the user pick one EPG time offset and apply it to a batch of channels. The constructor
 * fills a combo box with half-hour steps, preselects the first channel's current offset and blocks
 * in showAndWait. Once the dialog is open, a deferred task focuses the box and calls
 * scrollComboBox to bring the selection into view in the popup list. On OK every channel gets the
 * selected offset and is written back through the database one at a time.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AdjustEPGOffset {

    /**
     * Package-visible field, so scrollComboBox can reach the skin of the same combo box the
     * constructor built.
     */
    ComboBox<Double> offset;

    public AdjustEPGOffset(ArrayList<EpgRealChannel> channels) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
            IPTVBoss.getTransition().playFromStart();
        });

        dialog.setTitle(new TextFormatter().format("dialogs.epgOffset"));

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label offsetLabel = new Label(new TextFormatter().format("dialogs.epgOffset"));
        HBox offsetLabelBox = new HBox(offsetLabel);
        offset = new ComboBox<>();
        VBox offsetBox = new VBox(offsetLabelBox, offset);

        ArrayList<Double> values = new ArrayList<>();
        // Produces 49 values from -12.0 to 12.0; for example, i = -3 gives -1.5.
        for (int i = -24; i <= 24; i++) {
            double newValue = i * 0.5;
            values.add(newValue);
        }

        offset.setItems(FXCollections.observableList(values));
        // channels must hold at least one element, since get(0) throws on an empty list; only the
        // first channel's offset sets the starting choice.
        offset.getSelectionModel().select(Double.valueOf(channels.get(0).getOffset()));

        VBox pane = new VBox(offsetBox);
        pane.setSpacing(15);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);
        // Runs after showAndWait has put the dialog on screen, when the combo box can take focus
        // and has a skin to look up.
        Platform.runLater(() -> {
            offset.requestFocus();
            scrollComboBox(offset.getSelectionModel().getSelectedItem());
        });
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            for (EpgRealChannel channel : channels) {
                // The same selected value goes to each channel, replacing any individual offsets,
                // and each channel is saved immediately.
                channel.setOffset(offset.getSelectionModel().getSelectedItem());
                IPTVBoss.getDatabase().updateEpgChannel(channel);
            }
        }
    }

    // The combo box skin lives in a different package depending on the JavaFX version, so try both.
    private void scrollComboBox(double targetValue) {
        // The first attempt calls getListView on the older internal skin class. Any reflection
        // failure falls through to the public skin class and its getPopupContent method.
        try {
            Class<?> comboListSkin = Class.forName("com.sun.javafx.scene.control.skin.ComboBoxListViewSkin");
            Method method = comboListSkin.getMethod("getListView");
            ListView<Double> listview= (ListView<Double>) method.invoke(offset.getSkin());
            // Looks up the boxed value; with an offset of 1.5 the index is 27, because the list
            // starts at -12.0 and steps by 0.5.
            int index = listview.getItems().indexOf(targetValue);
            listview.scrollTo(index);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ex) {
            try {
                Class<?> comboListSkin = Class.forName("javafx.scene.control.skin.ComboBoxListViewSkin");
                Method method = comboListSkin.getMethod("getPopupContent");
                ListView<Double> listview= (ListView<Double>) method.invoke(offset.getSkin());
                int index = listview.getItems().indexOf(targetValue);
                listview.scrollTo(index);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                // scrolling is best effort only
            }
        }
    }

}
