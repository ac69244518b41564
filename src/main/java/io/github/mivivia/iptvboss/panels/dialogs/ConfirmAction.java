package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Asks the user to confirm an action and runs it only on OK. By default the action runs in the
 * background behind a progress wait titled with the dialog title; with inBackground false it runs
 * at once on the calling (FX) thread. A failure is reported under errorName.
 */
public class ConfirmAction {

    /**
     * Runs the confirmed action at once on the calling thread, for actions that change the GUI;
     * a failure is reported under the title.
     */
    public ConfirmAction(String title, String message, Runnable runnable) {
        this(title, message, runnable, title, false);
    }

    public ConfirmAction(String title, String message, Runnable runnable, String errorName) {
        this(title, message, runnable, errorName, true);
    }

    public ConfirmAction(String title, String message, Runnable runnable, String errorName, boolean inBackground) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(title);
        alert.setHeaderText(new TextFormatter().format("dialogs.confirmAction"));
        alert.setContentText(message);
        alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        if (inBackground) {
            new ProgressWait(null, runnable, title, errorName);
        } else {
            try {
                runnable.run();
            } catch (Exception e) {
                IPTVBoss.getErrorHandler().handleError(errorName, title, e);
            }
        }
    }
}
