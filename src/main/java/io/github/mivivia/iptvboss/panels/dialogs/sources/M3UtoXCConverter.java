/*
 * Shows a modal form prefilled with a URL, username and password, and on OK replaces an M3U source
 * with an XC source that reuses the M3U source's id, name and most of its settings. The OK button
 * stays inert until the URL and username are both non-blank. After confirmation, ProgressWait runs
 * the conversion: swap the source in the manager's list, save it, clear its categories, sync with
 * auto-enable forced on, restore the original flag, then queue a UI refresh on the FX thread. All
 * of this happens inside the constructor, which blocks on showAndWait.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class M3UtoXCConverter {

    /**
     * The M3U source being replaced; its settings are copied into the new XC source, and it is
     * passed to the list-view refresh afterwards.
     */
    private final M3USource source;

    public M3UtoXCConverter(M3USource m3uSource, String url, String username, String password) {
        this.source = m3uSource;
        // Create a new dialog
        Dialog<ButtonType> dialog = new Dialog<>();

        IPTVBoss.initDialogOwner(dialog);
        // Every input event inside the dialog restarts the application's shared transition from
        // its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.m3uToXC"));  // Set title
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // Create labels and text fields for the XC connection details

        Label urlIdLabel = new Label(new TextFormatter().format("dialogs.url"));

        TextField urlTF = new TextField();
        urlTF.setMaxWidth(500);
        VBox urlBox = new VBox(urlIdLabel, urlTF);
        urlBox.setMinWidth(500);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        usernameLabel.setMinWidth(230);
        TextField usernameTF = new TextField();
        usernameTF.setMinWidth(230);
        // Only the username field is checked as the user types; the URL is checked only when OK is
        // pressed, and the password is never checked.
        usernameTF.textProperty().addListener((observable, oldValue, newValue) -> validate(usernameTF));
        VBox usernameBox = new VBox(usernameLabel, usernameTF);

        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        passwordLabel.setMinWidth(230);
        TextField passwordTF = new TextField();
        passwordTF.setMinWidth(230);
        VBox passwordBox = new VBox(passwordLabel, passwordTF);

        urlTF.setText(url);
        usernameTF.setText(username);
        passwordTF.setText(password);

        VBox box = new VBox(urlBox, usernameBox, passwordBox);
        box.setSpacing(10);
        // Add the connection fields to the dialog's content

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);

        // Deferred so the focus request runs after the dialog has been shown.
        Platform.runLater(urlTF::requestFocus);

        dialog.setResultConverter(dialogButton -> {
            return dialogButton;  // Return the selected button type
        });

        final Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);  // Get the OK button
        // The event filter runs before the dialog handles OK; consuming the event keeps the dialog
        // open so the marked fields can be corrected.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid(urlTF, usernameTF)) {
                ae.consume();  // Prevent dialog from closing if validation fails
            }
        });

        // Show the dialog and wait for user response
        final Optional<ButtonType> result = dialog.showAndWait();

        result.ifPresent(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Runnable runnable = () -> {

                    // Passing the M3U source's id lets the new source take over its identity in
                    // the list and the database. The literal arguments are fixed for every
                    // conversion and are not copied from the M3U source.
                    XCSource xcSource = new XCSource(source.getSourceId(), source.getName(), "xc", usernameTF.getText(), passwordTF.getText(),
                            "TS", urlTF.getText(), source.syncOnStart(), source.getLastSync(), source.autoDeleteRemoved(),
                            source.isAutoEnableNewCategories(), source.getDaysToWaitForRemoval(), source.getLastOutput(), true, 15,
                            "", "", source.getColor(), source.getDarkColor(),
                            source.isIgnoreVod(), source.isIgnoreSeries(), source.getPrefix(), source.isUseAsPrefix(), source.isOutputVodToM3u(),
                            source.isOutputSeriesToM3u(), "UTC", source.getCustomSportsChannelNames());
                    xcSource.setAutoRemoveStaleGroups(source.isAutoRemoveStaleGroups());
                    xcSource.setStaleGroupRemovalDays(source.getStaleGroupRemovalDays());
                    // The old source is removed before the new one is added, so the list never
                    // holds two sources with the same id.
                    IPTVBoss.getSourceManager().getSources().remove(source);
                    IPTVBoss.getSourceManager().getSources().add(xcSource);
                    IPTVBoss.getDatabase().updateSource(xcSource);
                    // Every category loaded for the reused id is passed to removeCategory before
                    // channels are loaded, so the sync below works from what the XC connection
                    // returns.
                    xcSource.loadCategories();
                    for (Category category : xcSource.getCategories()) {
                        xcSource.removeCategory(category);
                    }

                    xcSource.loadChannels();
                    // Forced on for this first sync so categories found in it are enabled; the
                    // user's own setting is put back right after the sync.
                    xcSource.setAutoEnableNewCategories(true);
                    xcSource.sync(false, false, true);
                    IPTVBoss.retryAedAssignmentsAfterSourceSync(
                            "M3U to XC conversion synchronization");
                    xcSource.setAutoEnableNewCategories(source.isAutoEnableNewCategories());

                    xcSource.loadCategories();

                    // Queued with Platform.runLater because the source list and the layouts are
                    // JavaFX-bound state. A successful sync prunes empty layout groups, and any
                    // other status only refreshes the layouts.
                    Runnable later = () -> {
                        IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        if ("success".equalsIgnoreCase(xcSource.getLastStatus())) {
                            IPTVBoss.getLayoutManager().cleanupEmptyLayoutGroupsOnSync();
                        } else {
                            IPTVBoss.getLayoutManager().updateLayouts();
                        }
                    };
                    Platform.runLater(later);
                };

                new ProgressWait(
                        null,
                        runnable,
                        "Converting Source to XC: " + source.getName(),
                        "Error Updating Source");
            }
        });
    }

    /**
     * Text made only of whitespace counts as empty. The "error" style class is added at most once
     * and every copy of it is removed once the field has text, so repeated calls never stack
     * styles.
     */
    private boolean validate(TextField tf) {
        final ObservableList<String> styleClass = tf.getStyleClass();

        if (tf.getText().trim().isEmpty()) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
    }

    /**
     * The first argument is the URL field and the second the username field. Both are validated
     * without short-circuiting, so each blank field is marked in the same click.
     */
    private boolean isValid(TextField epgId, TextField epgTitle) {
        boolean result = true;

        if (!validate(epgId)) {
            result = false;
        }

        if (!validate(epgTitle)) {
            result = false;
        }

        return result;
    }
}
