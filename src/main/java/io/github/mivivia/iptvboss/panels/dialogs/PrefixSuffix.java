/*
 * Shows a modal dialog that asks for a text and a choice of prefix or suffix. On OK it builds one
 * rename event for each selected layout channel whose name would change, then submits all of them
 * as a single batch event. The constructor does all the work: it blocks in showAndWait, and only
 * after OK does it walk the channels. For each channel it looks up the source channel and passes
 * both to updateChannel, which appends to a shared event list. If no channel changes, no batch is
 * submitted.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PrefixSuffix {
    public PrefixSuffix (ArrayList<LayoutChannel> channels, Layout layout, LayoutEditorGUI.ViewState viewState) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input event inside the dialog restarts the application's shared transition from its
        // start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.addPrefixSuffix"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label prefixSuffixLabel = new Label(new TextFormatter().format("dialogs.prefixSuffix") + ":");
        TextField prefixSuffix = new TextField();
        HBox prefixSuffixBox = new HBox(prefixSuffixLabel, prefixSuffix);
        prefixSuffixBox.setSpacing(10);
        prefixSuffixBox.setAlignment(Pos.CENTER_LEFT);

        Label selection = new Label(new TextFormatter().format("dialogs.option"));
        CheckBox prefix = new CheckBox(new TextFormatter().format("dialogs.prefix"));
        CheckBox suffix = new CheckBox(new TextFormatter().format("dialogs.suffix"));
        HBox checkboxes = new HBox(prefix, suffix);
        checkboxes.setSpacing(10);
        VBox optionBox = new VBox(selection, checkboxes);
        // The two check boxes act as an either-or toggle: ticking one sets the other to the
        // opposite state, so after any click exactly one is ticked. Before any click neither is
        // ticked, and with neither ticked updateChannel produces no rename.
        prefix.setOnAction( (e) -> suffix.setSelected(!prefix.isSelected()));
        suffix.setOnAction( (e) -> prefix.setSelected(!suffix.isSelected()));

        VBox pane = new VBox(prefixSuffixBox, optionBox);
        pane.setSpacing(15);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);
        // The focus request is queued because showAndWait blocks, and the queued call runs once
        // the dialog's event loop is running.
        Platform.runLater(prefixSuffix::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                ArrayList<IPTVBossEvent> events = new ArrayList<>();

                for (LayoutChannel layoutChannel : channels) {
                    Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    updateChannel(layoutChannel, chan, prefixSuffix, prefix.isSelected(), suffix.isSelected(), events);
                }
                // Skipping an empty list avoids a batch with nothing to apply. The batch carries
                // an empty group list, the full selected channel list, the layout id and the view
                // state.
                if (!events.isEmpty()) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<LayoutGroup>(), channels, layout.getLayoutId(), viewState));
                }
            }
        }
    }

    /**
     * Builds the new name from the resolved base name and the trimmed input, and adds a rename
     * event to events only when the name changes. Prefix wins if both flags are set. Example: base
     * "News" with input " HD " and suffix selected gives "News HD", and the old and new names go
     * through Utils.getArrayValues to form the stored values.
     */
    private void updateChannel(LayoutChannel layoutChannel, Channel chan, TextField prefixSuffix, boolean prefix, boolean suffix, ArrayList<IPTVBossEvent> events) {
        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();

        String pOrS = prefixSuffix.getText().trim();
        String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, chan);
        String newName = "";

        // Blank or whitespace-only input leaves newName empty, so nothing is recorded for this
        // channel.
        if (prefix && !pOrS.isEmpty()) {
            newName = pOrS + " " + currentName;
        } else if (suffix && !pOrS.isEmpty()) {
            newName = currentName + " " + pOrS;
        }

        // Trimming matters when the resolved base name is empty: a prefix "HD" then yields "HD"
        // rather than "HD ".
        if (!newName.isEmpty() && !currentName.equals(newName.trim())) {
            String[] values = Utils.getArrayValues(currentName, newName.trim());
            toChange.put(LayoutChannelComponent.NAME, values);
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
    }

}
