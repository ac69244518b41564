/*
 * Restores the database from a cloud provider in one of two modes, chosen when the constructor
 * runs. If neither Dropbox nor Google Drive is enabled in the config, or no cloud provider utility
 * is set, it shows a setup panel: the user picks a provider, enters its key and secret, and
 * authorizes. updateCloudProvider then records that choice, and the restore button reopens this
 * class so that the second mode runs. In the second mode a user who is not a pro member must first
 * enter a token, and then startCloudRestoreSync enables database backup and runs the sync through
 * ProgressWait.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class RestoreCloudBackup {

    public RestoreCloudBackup() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.restoreFromCloudBackup"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        // Both conditions matter: a provider flag can be set while the utility is still null, and
        // that case also falls into setup.
        if ((!IPTVBoss.getConfig().isDropboxEnabled() && !IPTVBoss.getConfig().isDriveEnabled()) || IPTVBoss.getCloudProviderUtil() == null) {
            Label dropboxSettingsLabel = new Label(new TextFormatter().format("dialogs.cloudSyncSettings"));
            HBox dropboxSettingsLabelBox = new HBox(dropboxSettingsLabel);
            dropboxSettingsLabelBox.setAlignment(Pos.CENTER);

            Label cloudProviderLabel = new Label(new TextFormatter().format("dialogs.cloudProvider"));
            final ComboBox<String> cloudProvider = new ComboBox<>();
            cloudProvider.getItems().add(new TextFormatter().format("dialogs.dropboxLabel"));
            cloudProvider.getItems().add(new TextFormatter().format("dialogs.driveLabel"));
            HBox cloudProviderBox = new HBox(cloudProviderLabel, cloudProvider);
            cloudProviderBox.setSpacing(5);
            cloudProviderBox.setAlignment(Pos.CENTER_LEFT);

            Label appKeyLabel = new Label(new TextFormatter().format("dialogs.appKey"));
            TextField appKey = new PasswordField();
            // Both password fields are prefilled from the stored Dropbox key and secret, whichever
            // provider is picked later.
            appKey.setText(IPTVBoss.getConfig().getDropboxAppKey());
            VBox appKeyBox = new VBox(appKeyLabel, appKey);
            appKeyBox.setMinWidth(500);

            Label appSecretLabel = new Label(new TextFormatter().format("dialogs.appSecret"));
            TextField appSecret = new PasswordField();
            appSecret.setText(IPTVBoss.getConfig().getDropboxAppSecret());
            VBox appSecretBox = new VBox(appSecretLabel, appSecret);
            appSecretBox.setMinWidth(500);

            Button button = new Button(new TextFormatter().format("dialogs.authorize"));

            // Picking a provider relabels the two fields (key and secret for Dropbox, client ID
            // and secret for Drive). It replaces the shared provider utility only when that
            // utility is null or of the other type, so an existing instance of the right type is
            // kept.
            cloudProvider.setOnAction(e -> {
                if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.dropboxLabel"))) {
                    appKey.setDisable(false);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                    appSecret.setDisable(false);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                    if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil) {
                        IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                    }
                } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.driveLabel"))) {
                    appKey.setDisable(false);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
                    appSecret.setDisable(false);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
                    if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil) {
                        IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                    }
                } else {
                    appKey.setDisable(true);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                    appSecret.setDisable(true);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                    IPTVBoss.setCloudProviderUtil(null);
                }
            });

            Button restore = new Button(new TextFormatter().format("dialogs.restoreFromCloudBackup"));
            // Restore stays disabled until the authorize handler has called getToken and
            // updateCloudProvider.
            restore.setDisable(true);
            // Reopen the dialog so that the configured provider is used for the restore
            restore.setOnAction(event -> {
                dialog.close();
                // After updateCloudProvider, one provider flag is true and the utility is
                // non-null, so the new instance fails the setup check at the top and takes the
                // restore path.
                Platform.runLater(RestoreCloudBackup::new);
            });
            HBox buttonBox = new HBox(button, restore);
            buttonBox.setSpacing(15);
            VBox accessTokenBox = new VBox(buttonBox);
            accessTokenBox.setMinWidth(500);

            VBox box = new VBox(dropboxSettingsLabelBox, cloudProviderBox, appKeyBox, appSecretBox, accessTokenBox);
            box.setSpacing(10);

            StackPane panel = new StackPane(box);

            button.setOnAction(e -> {
                // Without a selection the click does nothing.
                if (cloudProvider.getSelectionModel().getSelectedItem() == null) {
                    return;
                }
                if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.dropboxLabel"))) {
                    // Both fields must be non-empty, and their values are trimmed before they
                    // reach getToken together with the panel. If either field is empty nothing
                    // changes and restore stays disabled.
                    if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                        IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                        updateCloudProvider(cloudProvider);
                        restore.setDisable(false);
                    }
                } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.driveLabel"))) {
                    if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                        IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                        updateCloudProvider(cloudProvider);
                        restore.setDisable(false);
                    }
                }
            });

            // Only Cancel sits in the button bar; in this mode the user moves forward with the
            // authorize and restore buttons inside the panel.
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
            dialog.getDialogPane().setContent(panel);
            Platform.runLater(panel::requestFocus);
            dialog.showAndWait();
        } else {
            // tokenBox stays null for pro members, who never see the token dialog.
            VBox tokenBox = null;
            final TextField token = new TextField();
            // Pro members skip the prompt and start the sync at once; everyone else must supply a
            // token.
            if (!IPTVBoss.getBossAuthorization().isProMember()) {
                final Text text = new Text(new TextFormatter().format("dialogs.enterToken"));
                text.setWrappingWidth(450);
                final Label tokenLabel = new Label(new TextFormatter().format("dialogs.proToken"));
                tokenBox = new VBox(tokenLabel, token);
                tokenBox.setSpacing(10);
                tokenBox.setAlignment(Pos.CENTER_LEFT);
                tokenBox.setMinWidth(250);

                VBox contentBox;
                if (!IPTVBoss.getBossAuthorization().isProMember()) {
                    contentBox = new VBox(text, tokenBox);
                } else {
                    contentBox = new VBox(text);
                }
                contentBox.setSpacing(10);

                ButtonType restore = new ButtonType(new TextFormatter().format("dialogs.restoreFromCloudBackup"), ButtonBar.ButtonData.OTHER);
                dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.CANCEL);
                dialog.getDialogPane().setContent(contentBox);
                Platform.runLater(contentBox::requestFocus);
                Optional<ButtonType> result = dialog.showAndWait();
                if (result.isPresent() && result.get() == restore) {
                    // An empty token closes the dialog without syncing; a non-empty one is stored
                    // in the config before the sync starts.
                    if (!token.getText().isEmpty()) {
                        String tokenValue = token.getText();
                        IPTVBoss.getConfig().setToken(tokenValue);
                        startCloudRestoreSync();
                    }
                }
            } else {
                startCloudRestoreSync();
            }
        }
    }

    /**
     * Requires a selected item. Turns on the chosen provider's flag and turns off the other's,
     * then brings the shared utility in line the same way as the selection handler. For example, a
     * Drive choice while a DropboxUtil is set gets a new GoogleDriveUtil.
     */
    private void updateCloudProvider(ComboBox<String> cloudProvider) {
        if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.dropboxLabel"))) {
            IPTVBoss.getConfig().setDropboxEnabled(true);
            IPTVBoss.getConfig().setDriveEnabled(false);
            if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil) {
                IPTVBoss.setCloudProviderUtil(new DropboxUtil());
            }
        } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.driveLabel"))) {
            IPTVBoss.getConfig().setDropboxEnabled(false);
            IPTVBoss.getConfig().setDriveEnabled(true);
            if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil) {
                IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
            }
        }
    }

    private void startCloudRestoreSync() {
        // Database backup is switched on in the config before the sync runs.
        IPTVBoss.getConfig().setDbBackupEnabled(true);
        // Inside the runnable the lock file is reset first, and only then is checkSyncStatus
        // called with true and false.
        Runnable runnable = () -> {
            IPTVBoss.resetLockFile();
            IPTVBoss.checkSyncStatus(true, false);
        };
        new ProgressWait(null, runnable, "Syncing Database Files", "Error Syncing Database Files");
    }
}
