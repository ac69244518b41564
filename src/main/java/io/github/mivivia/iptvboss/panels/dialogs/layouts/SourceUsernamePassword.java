/*
 * Asks the user for a username and password for one source in a modal dialog, and writes them back
 * into that source once OK is pressed with a non-empty username. All the work runs in the
 * constructor, which blocks in showAndWait until the dialog closes. For an XC source the two
 * values are stored directly; for an M3U source two fixed tokens in its URL are also replaced with
 * the entered values.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SourceUsernamePassword {

    public SourceUsernamePassword(Source source) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Any input event on the dialog pane restarts the transition returned by
        // IPTVBoss.getTransition() from the beginning, so typing or clicking here counts as
        // activity.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.sourceCreds"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Label label = new Label(new TextFormatter().setVariable("source", source.getName()).format("dialogs.enterSourceCreds"));
        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();

        HBox passwordBox = new HBox(passwordLabel, password);
        passwordBox.setSpacing(10.0);
        passwordBox.setAlignment(Pos.CENTER_LEFT);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();

        HBox usernameBox = new HBox(usernameLabel, username);
        usernameBox.setSpacing(10.0);
        usernameBox.setAlignment(Pos.CENTER_LEFT);

        VBox contentBox = new VBox(label, usernameBox, passwordBox);
        contentBox.setSpacing(10.0);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
        // Focus is requested on a later pulse, once the dialog is showing, because showAndWait
        // below blocks until the dialog closes.
        Platform.runLater(() -> {
            username.requestFocus();
        });

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // An empty username leaves the source untouched even on OK, while an empty password is
            // accepted. A source that is neither XC nor M3U is also left unchanged.
            if (!username.getText().isEmpty()) {
                if (source instanceof XCSource) {
                    source.setUsername(username.getText());
                    source.setPassword(password.getText());
                } else if (source instanceof M3USource) {
                    // Substitute the credential placeholders in the M3U url
                    String url = source.getUrl();
                    // replace swaps every occurrence of each literal token; a URL without the
                    // tokens stays as it was, but the username and password are still stored.
                    url = url.replace("abc123xyz", username.getText());
                    url = url.replace("efd345uvw", password.getText());
                    source.setUrl(url);
                    source.setPassword(password.getText());
                    source.setUsername(username.getText());
                }
            }
        }
    }
}
