/*
 * Shows a chooser of backup sources and hands control to the matching restore dialog. Local, cloud
 * and link each open their own dialog class, while the server choice goes through
 * openServerRestore. serverRestoreDestination holds the only decision in the server path: it maps
 * whether the XC cloud sync client has a credential to either the dashboard or the settings
 * dialog.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.settings.XCSettingsDialog;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class RestoreBackup {

    enum ServerRestoreDestination {
        SETTINGS,
        DASHBOARD
    }

    public RestoreBackup() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.restoreFromBackupTitle"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setPrefWidth(850);

        IPTVBoss.initDialogOwner(dialog);

        Text text = new Text(new TextFormatter().format("dialogs.restoreFromBackupText"));

        // The theme is compared as a string against Theme.LIGHT; the light theme gets black text
        // and every other theme light gray.
        if (IPTVBoss.getConfig().getTheme().equals(Theme.LIGHT.toString())) {
            text.setFill(Color.BLACK);
        } else {
            text.setFill(Color.LIGHTGRAY);
        }
        VBox contentBox = new VBox(text);
        contentBox.setSpacing(10);

        // Wrapping follows the pane width minus 40, so at the preferred 850 the text wraps at 810
        // and reflows when the dialog is resized.
        text.wrappingWidthProperty().bind(dialog.getDialogPane().widthProperty().subtract(40));

        ButtonType local = new ButtonType(new TextFormatter().format("dialogs.restoreFromBackupButton1"), ButtonBar.ButtonData.OTHER);
        ButtonType cloud = new ButtonType(new TextFormatter().format("dialogs.restoreFromBackupButton2"), ButtonBar.ButtonData.OTHER);
        ButtonType link = new ButtonType("Restore From Link", ButtonBar.ButtonData.OTHER);
        ButtonType server = new ButtonType(new TextFormatter().format("dialogs.restoreFromBackupButtonServer"), ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(local, cloud, link, server, ButtonType.CANCEL);

        dialog.getDialogPane().setContent(contentBox);
        Platform.runLater(contentBox::requestFocus);
        // Cancel or closing the window matches none of the branches below, so the dialog just
        // ends.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == cloud) {
            new RestoreCloudBackup();        
        } else if (result.isPresent() && result.get() == local) {
            new RestoreLocalBackup();
        } else if (result.isPresent() && result.get() == link) {
            new RestoreLinkBackup();
        } else if (result.isPresent() && result.get() == server) {
            openServerRestore();
        }
    }

    /**
     * Maps a linked client to DASHBOARD and an unlinked one to SETTINGS.
     */
    static ServerRestoreDestination serverRestoreDestination(boolean linked) {
        return linked ? ServerRestoreDestination.DASHBOARD : ServerRestoreDestination.SETTINGS;
    }

    private static void openServerRestore() {
        // Linked means the sync coordinator's client currently holds a credential; an empty
        // Optional sends the user to XCSettingsDialog instead.
        boolean linked = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential().isPresent();
        if (serverRestoreDestination(linked) == ServerRestoreDestination.DASHBOARD) {
            IPTVBoss.getBossMenuBar().getXcServerDashboardPane();
        } else {
            new XCSettingsDialog();
        }
    }
}
