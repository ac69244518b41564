/*
 * Loads the universal EPG settings from the shared config into controls, shows them in a modal
 * dialog, and writes them back only when OK is pressed. Cancel or closing the window leaves the
 * config as it was. The four link rows show the config values read when the dialog opens and are
 * not refreshed while it stays open.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Settings of the universal EPG, the one guide built from all enabled layouts: whether it is
 * written, its file name, what is uploaded to the cloud folder, and its published links.
 */
public class UniversalEpgDialog {

    public UniversalEpgDialog() {
        Config config = IPTVBoss.getConfig();
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input on the pane restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.universal"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        CheckBox enabled = new CheckBox(new TextFormatter().format("layouts.enabled"));
        // Every control starts from the current config value, so pressing OK without edits writes
        // the same values back.
        enabled.setSelected(config.isEnableUniversalEpg());

        Label fileNameLabel = new Label(new TextFormatter().format("dialogs.filename"));
        TextField fileName = new TextField(config.getEpgFileName());
        HBox fileNameBox = new HBox(fileNameLabel, fileName);
        fileNameBox.setSpacing(10);
        fileNameBox.setAlignment(Pos.CENTER_LEFT);

        Label folderLabel = new Label(new TextFormatter().format("layouts.cloudProviderFolder"));
        TextField folder = new TextField(config.getCloudFolder());
        HBox folderBox = new HBox(folderLabel, folder);
        folderBox.setSpacing(10);
        folderBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox uploadRaw = new CheckBox(new TextFormatter().format("layouts.uploadXML"));
        uploadRaw.setSelected(config.isUploadRawEPG());
        CheckBox uploadZipped = new CheckBox(new TextFormatter().format("layouts.uploadZipped"));
        uploadZipped.setSelected(config.isUploadZippedEPG());
        HBox uploads = new HBox(uploadRaw, uploadZipped);
        uploads.setSpacing(10);

        Label links = new Label(new TextFormatter().format("dialogs.uniEpgLinks"));
        // Both short-link rows use the same label key and differ only in the link they show, the
        // plain EPG link and then the gzipped one.
        VBox pane = new VBox(enabled, fileNameBox, folderBox, uploads, new Separator(), links,
                Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"), config.getEpgLink()),
                Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), config.getTinyURLEPGLink()),
                Utils.getLinkBox(new TextFormatter().format("dialogs.uniEpgGZLink"), config.getEpgGZLink()),
                Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), config.getTinyURLEPGGZLink()));
        pane.setSpacing(10);

        dialog.getDialogPane().setContent(pane);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Blocks until the dialog closes; the settings are applied after that, never while it is
        // open.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            config.setEnableUniversalEpg(enabled.isSelected());
            // A blank file name keeps the current one.
            if (!fileName.getText().isBlank()) {
                // The name is trimmed before saving, e.g. "  guide.xml " is stored as "guide.xml".
                config.setEpgFileName(fileName.getText().trim());
            }
            // The folder is saved as typed, untrimmed, and may be blank.
            config.setCloudFolder(folder.getText());
            // The two upload options are independent, so both, either or neither can be on.
            config.setUploadRawEPG(uploadRaw.isSelected());
            config.setUploadZippedEPG(uploadZipped.isSelected());
        }
    }
}
