/*
 * Shows a blocking dialog, from its constructor, that exports EPG ids either as CSV or as M3U
 * through the Utils helpers. The export can cover one given source, or every source with a
 * positive id when the source is null. The checkbox value is passed to the export, and the only
 * dialog button is Cancel.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class OutputLogoTemplate {

	/**
	 * A null epgSource selects all sources from the EPG manager whose source id is above 0. For
	 * example, ids 0, 1 and 2 export only sources 1 and 2.
	 */
	public OutputLogoTemplate(EpgSource epgSource) {
		Dialog<ButtonType> dialog = new Dialog<>();
		IPTVBoss.initDialogOwner(dialog);
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle(new TextFormatter().format("sources.outputLogo"));
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
		CheckBox useLayoutChannel = new CheckBox(new TextFormatter().format("dialogs.useLayoutLogos"));
		Button csv = new Button(new TextFormatter().format("dialogs.outputAsCSV"));
		csv.setOnAction(e -> {
			// The dialog is closed first, and the export then runs on the same event thread inside
			// this handler.
			dialog.close();
			if (epgSource == null) {
				for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
					if (source.getSourceid() > 0) {
						Utils.exportEpgIds(source, useLayoutChannel.isSelected());
					}
				}
				
			} else {
				Utils.exportEpgIds(epgSource, useLayoutChannel.isSelected());
			}
		});
		Button m3u = new Button(new TextFormatter().format("dialogs.outputAsM3U"));
		m3u.setOnAction(e -> {
			// Works the same as the CSV handler, but calls the M3U export.
			dialog.close();
			if (epgSource == null) {
				for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
					if (source.getSourceid() > 0) {
						Utils.exportEpgIdsAsM3u(source, useLayoutChannel.isSelected());
					}
				}
				
			} else {
				Utils.exportEpgIdsAsM3u(epgSource, useLayoutChannel.isSelected());
			}
		});
		VBox vBox = new VBox(useLayoutChannel, csv, m3u);
		vBox.setSpacing(20);
		vBox.setMinWidth(300);
		dialog.getDialogPane().setContent(vBox);
		dialog.showAndWait();
	}
}
