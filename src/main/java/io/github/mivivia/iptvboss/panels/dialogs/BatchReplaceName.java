/*
 * Builds a modal rename dialog in the constructor and works only after it closes with OK. The
 * replacement text is checked once for a sequential placeholder. Each channel, in list order, then
 * gets its own rendered replacement and is passed to updateChannel, which appends a name change
 * event when the name really changes. The events share one list and are submitted as one batch
 * only when it is not empty. The regex check box field is read by updateChannel after the dialog
 * has closed.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Runs a find-and-replace over the names of the given layout channels and records all renames as
 * one batch event. The replacement may hold a sequential number placeholder, which counts up once
 * per channel in list order.
 */
public class BatchReplaceName {

    /**
     * Read by updateChannel after the dialog has closed, to pick pattern or literal matching.
     */
    private final CheckBox regex;

    public BatchReplaceName(ArrayList<LayoutChannel> channels, Layout layout, LayoutEditorGUI.ViewState viewState) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input in the dialog restarts the shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("layoutEditor.findReplaceTooltip"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label toReplaceLabel = new Label(new TextFormatter().format("dialogs.searchFor"));
        TextField toReplace = new TextField();
        HBox toReplaceBox = new HBox(toReplaceLabel, toReplace);
        toReplaceBox.setSpacing(10);
        toReplaceBox.setAlignment(Pos.CENTER_LEFT);

        Label replaceWithLabel = new Label(new TextFormatter().format("dialogs.replaceWith"));
        TextField replaceWith = new TextField();
        HBox replaceWithBox = new HBox(replaceWithLabel, replaceWith);
        replaceWithBox.setSpacing(10);
        replaceWithBox.setAlignment(Pos.CENTER_LEFT);

        regex = new CheckBox(new TextFormatter().format("dialogs.useRegex"));

        VBox pane = new VBox(toReplaceBox, replaceWithBox, regex);
        pane.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);
        // Runs after the dialog is showing, when the field can take focus.
        Platform.runLater(toReplace::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            String replacementText = replaceWith.getText();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            // Looked up once for the whole run; an empty Optional means the replacement is used
            // unchanged for every channel.
            Optional<Utils.SequentialPlaceholder> sequentialPlaceholder = Utils.findSequentialPlaceholder(replacementText);
            // An AtomicInteger lets the lambda below advance the counter, which a plain local int
            // could not; without a placeholder the start of 1 is never read.
            AtomicInteger counter = new AtomicInteger(sequentialPlaceholder
                    .map(Utils.SequentialPlaceholder::startingNumber)
                    .orElse(1));
            for (LayoutChannel layoutChannel : channels) {
                // The counter advances for every channel, matched or not: with a starting number 5
                // the first channel gets 5 and the second gets 6, even if the first name did not
                // change.
                String replacement = sequentialPlaceholder
                        .map(placeholder -> placeholder.render(replacementText, counter.getAndIncrement()))
                        .orElse(replacementText);
                // Unlike the logo replace, a channel with no source channel is not skipped here;
                // the lookup result is passed on as it is.
                Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                // The search text is read again for each channel, but the field no longer changes
                // once the dialog has closed.
                updateChannel(layoutChannel, chan, toReplace.getText(), replacement, events);
            }
            if (!events.isEmpty()) {
                // One batch holds all renames, with an empty group list and the whole selected
                // channel list.
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<LayoutGroup>(), channels, layout.getLayoutId(), viewState));
            }
        }
    }

    /**
     * Adds a NAME change when the trimmed new name differs from the current one. In plain mode
     * both texts are taken literally; in regex mode "$1" in the replacement refers to a group.
     */
    private void updateChannel(LayoutChannel layoutChannel, Channel chan, String search, String replacement, ArrayList<IPTVBossEvent> events) {
        // Errors are reported for each channel, and the loop in the constructor keeps going.
        try {
            // The name that is searched is the base name that LayoutChannelNameResolver derives
            // from the layout channel and its source channel.
            String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, chan);
            String newName;
            if (regex.isSelected()) {
                // The rendered replacement goes through regex replacement too, so any "$" it holds
                // is read as a group reference.
                newName = currentName.replaceAll(search, replacement);
            } else {
                // Quoting makes a search such as "HD+" match that literal text and keeps "$" in
                // the replacement literal.
                newName = currentName.replaceAll(Pattern.quote(search), Matcher.quoteReplacement(replacement));
            }
            // Only the new name is trimmed: "News HD" with search "HD" and empty replacement gives
            // "News ", which trims to "News", and that is recorded.
            if (!currentName.equals(newName.trim())) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(currentName, newName.trim()));
                events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
            }
        } catch (Exception e) {
            // A bad pattern or a failing lookup ends up here.
            IPTVBoss.getErrorHandler().handleError("Error in Channel Name Replacement", "An error occured updating channel names", e);
        }
    }
}
