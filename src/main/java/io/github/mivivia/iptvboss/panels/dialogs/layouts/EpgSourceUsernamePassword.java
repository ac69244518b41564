/*
 * Asks for a username and password for an EPG source and writes them into the source's URL in
 * place of two fixed placeholder tokens. The source object is changed in place, and nothing is
 * returned to the caller.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EpgSourceUsernamePassword {

    public EpgSourceUsernamePassword(EpgSource source) {

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.epgSourceCreds"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        // The prompt names the source by its display name.
        Label label = new Label(new TextFormatter().setVariable("source", source.getDisplayName()).format("dialogs.enterCreds"));

        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));

        TextField password = new TextField();
        HBox passwordBox = new HBox(passwordLabel, password);
        passwordBox.setSpacing(10);
        passwordBox.setAlignment(Pos.CENTER_LEFT);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));

        TextField username = new TextField();
        HBox usernameBox = new HBox(usernameLabel, username);
        usernameBox.setSpacing(10);
        usernameBox.setAlignment(Pos.CENTER_LEFT);

        // The username row sits above the password row, even though the password row is built
        // first.
        VBox contentBox = new VBox(label, usernameBox, passwordBox);
        contentBox.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
        Platform.runLater(username::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                // Only OK with a non-empty username changes the URL; an empty password replaces
                // its token with nothing.
                if (!username.getText().isEmpty()) {
                    String url = source.getUrl();
                    // String.replace swaps every occurrence of the token; a URL without the tokens
                    // is left unchanged.
                    url = url.replace("abc123xyz", username.getText());
                    url = url.replace("efd345uvw", password.getText());
                    source.setUrl(url);
                }
            }
        }

    }

}
