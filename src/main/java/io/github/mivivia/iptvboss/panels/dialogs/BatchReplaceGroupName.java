/*
 * Prompts for search and replacement text and renames the given layout groups as one batch. After
 * OK, the constructor walks the groups in order and computes each group's replacement, numbering
 * them when the replacement contains a sequential placeholder. updateLayoutGroup then records a
 * modify event for each group whose name actually changes. The regex checkbox field is read by
 * updateLayoutGroup, so it is built before the loop runs. All events go to the event handler as
 * one LayoutBatchEvent, and nothing is sent when no name changed.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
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

public class BatchReplaceGroupName {

	private final CheckBox regex;

	public BatchReplaceGroupName(ArrayList<LayoutGroup> groups, ArrayList<LayoutChannel> channels, Layout layout) {
		final Dialog<ButtonType> dialog = new Dialog<>();
		IPTVBoss.initDialogOwner(dialog);
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
			IPTVBoss.getTransition().playFromStart();
		});

		dialog.setTitle("Batch Replace Group Names");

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
		regex.setSelected(false);

		VBox pane = new VBox(toReplaceBox, replaceWithBox, regex);
		pane.setSpacing(15);

		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().setContent(pane);
		Platform.runLater(toReplace::requestFocus);
		java.util.Optional<ButtonType> result = dialog.showAndWait();

		// Read once; each group may still get its own rendering of it.
		String replacementText = replaceWith.getText();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			ArrayList<IPTVBossEvent> events = new ArrayList<>();
			java.util.Optional<Utils.SequentialPlaceholder> sequentialPlaceholder =
					Utils.findSequentialPlaceholder(replacementText);
			// Numbering starts at the placeholder's own starting number, or at 1 when there is no
			// placeholder.
			int startingNumber = sequentialPlaceholder
					.map(Utils.SequentialPlaceholder::startingNumber)
					.orElse(1);
			AtomicInteger counter = new AtomicInteger(startingNumber);
			for (LayoutGroup layoutGroup : groups) { //cycle through the user selected groups
				// The counter advances once per group, whether or not the name changes. With a
				// start of 5 and three groups, they receive 5, 6 and 7 in list order.
				String replaceW = sequentialPlaceholder
						.map(placeholder -> placeholder.render(replacementText, counter.getAndIncrement()))
						.orElse(replacementText);
				updateLayoutGroup(layoutGroup, replaceW, toReplace, events);
			}
			if (!events.isEmpty()) {
				// The selected groups, channels and layout id travel with the batch, so all
				// renames are recorded together as one event.
				IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, layout.getLayoutId()));
			}
		}
	}

	private void updateLayoutGroup(LayoutGroup layoutGroup, String replaceWith, TextField toReplace, ArrayList<IPTVBossEvent> events) {
		try {
			HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
			String newName;
			String tReplace = toReplace.getText();

			// Regex mode passes both texts through raw, so the search is a pattern and $ or
			// backslash in the replacement keep their Matcher meaning. Otherwise both texts are
			// quoted and matched literally.
			if (regex.isSelected()) {
				newName = layoutGroup.getName().replaceAll(tReplace, replaceWith);
			} else {
				newName = layoutGroup.getName().replaceAll(Pattern.quote(tReplace), Matcher.quoteReplacement(replaceWith));
			}

			// The trimmed result is compared with the current name. Replacing "HD" with nothing in
			// "News HD" gives "News ", which is stored trimmed as "News".
			if (!layoutGroup.getName().equals(newName.trim())) {
				String[] values = Utils.getArrayValues(layoutGroup.getName(), newName.trim());
				toChange.put(LayoutGroupComponent.NAME, values);
				// The map holds only the NAME entry, built by getArrayValues from the old and new
				// names.
				events.add(new LayoutGroupModifyEvent(layoutGroup, toChange, null));
			}
		} catch (Exception e) {
			// Any failure, such as an invalid pattern in regex mode, is reported for that group
			// only, and the loop goes on with the remaining groups.
			IPTVBoss.getErrorHandler().handleError("Error in Group Name Replacement", "An error occured updating group names", e);
		}
	}
}
