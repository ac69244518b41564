/*
 * The constructor shows a modal dialog with the stored key and the current Pro status, then
 * returns early unless OK was pressed with a key. The key is saved to Config first, and the
 * licence calls then run in a Runnable handed to ProgressWait. The result is read back from the
 * authorization object and shown in an alert on the FX thread.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Takes an IPTVBoss Pro licence key. OK stores the key and hands it to the licence check
 * (activation, then validation); only that check's answer decides whether Pro is unlocked, and
 * the dialog reports it.
 */
public class IPTVBossProDialog {

    public IPTVBossProDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.getPro"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label keyLabel = new Label(new TextFormatter().format("dialogs.proToken"));
        TextField key = new TextField(IPTVBoss.getConfig().getToken());
        key.setPrefWidth(320);
        HBox keyBox = new HBox(keyLabel, key);
        keyBox.setSpacing(10);
        keyBox.setAlignment(Pos.CENTER_LEFT);
        // The status reflects the authorization state at the moment the dialog opens.
        Label status = new Label(IPTVBoss.getBossAuthorization().isProMember()
                ? "IPTVBoss Pro is active." : "IPTVBoss Pro is not active.");

        VBox pane = new VBox(keyBox, status);
        pane.setSpacing(15);
        dialog.getDialogPane().setContent(pane);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Deferred with runLater so the focus request runs after the dialog is showing.
        Platform.runLater(key::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel, close or a blank key stores nothing and starts no licence check.
        if (result.isEmpty() || result.get() != ButtonType.OK || key.getText().isBlank()) {
            return;
        }
        // The trimmed key is saved before the check starts.
        IPTVBoss.getConfig().setToken(key.getText().trim());
        // The licence server is asked off the FX thread; the answer is shown when it returns.
        Runnable runnable = () -> {
            // Activation runs first and the membership check second; the Pro flag is read only
            // after both return.
            IPTVBoss.activateIPTVBossPro();
            IPTVBoss.isIPTVBossProMember();
            boolean pro = IPTVBoss.getBossAuthorization().isProMember();
            Platform.runLater(() -> {
                Alert alert = new Alert(pro ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                        pro ? "IPTVBoss Pro is active." : "The licence key could not be activated.");
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setHeaderText(null);
                alert.show();
            });
        };
        // The same formatted text is passed as both the title and the message.
        new ProgressWait(null, runnable, new TextFormatter().format("dialogs.getPro"), new TextFormatter().format("dialogs.getPro"));
    }
}
