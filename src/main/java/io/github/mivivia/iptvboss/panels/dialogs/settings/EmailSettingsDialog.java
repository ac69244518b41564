/*
 * The constructor fills the form from Config, shows it modally, and on OK writes the fields back
 * and replaces the app's mail helper. The test button builds a separate JavaXMailUtil from the
 * current, unsaved field values. It sends on a background thread and reports the result on the FX
 * thread, so it can be used before saving. Nothing is stored when the dialog is cancelled.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;

/**
 * The SMTP account IPTVBoss sends mail from (sync reports to the recipient, expiry notices to
 * users), with a test mail. OK saves the settings and sets up mail again; mail works only for
 * Pro members with an address, password and host.
 */
public class EmailSettingsDialog {

    public EmailSettingsDialog() {
        Config config = IPTVBoss.getConfig();
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.emailSettings"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        TextField host = new TextField(config.getEmailHost());
        TextField port = new TextField(String.valueOf(config.getEmailPort()));
        TextField address = new TextField(config.getEmailAddress());
        // PasswordField has no text constructor, so the stored password is set afterwards.
        PasswordField password = new PasswordField();
        password.setText(config.getEmailPassword());
        TextField displayName = new TextField(config.getEmailDisplayName());
        TextField recipient = new TextField(config.getEmailRecipient());
        CheckBox expiryNotifications = new CheckBox("Email users before their source expires");
        expiryNotifications.setSelected(config.isExpiryNotificationsEnabled());

        Button test = new Button("Send Test Email");
        test.setOnAction(e -> {
            // Uses whatever is typed right now, not the saved settings; a port that is not a
            // number falls back to 587.
            JavaXMailUtil mail = new JavaXMailUtil(address.getText().trim(), password.getText(), displayName.getText(),
                    host.getText().trim(), Utils.getIntFromString(port.getText().trim(), 587));
            // With no recipient the test goes to the sending address itself.
            String to = recipient.getText().isBlank() ? address.getText().trim() : recipient.getText().trim();
            // The button stays disabled until the send returns, so only one test runs at a time
            // from this button.
            test.setDisable(true);
            // Sending waits on the mail server, so it runs off the FX thread.
            Thread sender = new Thread(() -> {
                boolean sent = mail.sendMail(to, "IPTVBoss Test Email", "This is a test email from IPTVBoss.");
                // UI changes must happen on the FX thread, so the result is handed back through
                // runLater.
                Platform.runLater(() -> {
                    test.setDisable(false);
                    Alert alert = new Alert(sent ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                            sent ? "The test email was sent to " + to + "." : "The test email could not be sent. See the log for details.");
                    IPTVBoss.initDialogOwner(alert);
                    alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                    alert.setHeaderText(null);
                    alert.show();
                });
            }, "email-settings-test");
            // As a daemon thread, a pending send does not keep the JVM running at exit.
            sender.setDaemon(true);
            sender.start();
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("SMTP Host"), host);
        grid.addRow(1, new Label("SMTP Port"), port);
        grid.addRow(2, new Label("Email Address"), address);
        grid.addRow(3, new Label(new TextFormatter().format("dialogs.password")), password);
        grid.addRow(4, new Label("Display Name"), displayName);
        grid.addRow(5, new Label("Recipient"), recipient);
        // The check box and the test button each span the label and field columns.
        grid.add(expiryNotifications, 0, 6, 2, 1);
        grid.add(test, 0, 7, 2, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Host, address and recipient are trimmed, while password and display name are stored
            // exactly as typed.
            config.setEmailHost(host.getText().trim());
            config.setEmailPort(Utils.getIntFromString(port.getText().trim(), 587));
            config.setEmailAddress(address.getText().trim());
            config.setEmailPassword(password.getText());
            config.setEmailDisplayName(displayName.getText());
            config.setEmailRecipient(recipient.getText().trim());
            config.setExpiryNotificationsEnabled(expiryNotifications.isSelected());
            // Same rule as at start-up: mail is set up only for a Pro member with an address, a
            // password and a host.
            if (IPTVBoss.getBossAuthorization().isProMember() && !config.getEmailAddress().isEmpty()
                    && !config.getEmailPassword().isEmpty() && !config.getEmailHost().isEmpty()) {
                // Built from the values just saved, so it uses the trimmed host and address and
                // the parsed port.
                IPTVBoss.setJavaMailXUtil(new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(),
                        config.getEmailDisplayName(), config.getEmailHost(), config.getEmailPort()));
            } else {
                // Clearing the helper turns mail off when the rule above is not met.
                IPTVBoss.setJavaMailXUtil(null);
            }
        }
    }
}
