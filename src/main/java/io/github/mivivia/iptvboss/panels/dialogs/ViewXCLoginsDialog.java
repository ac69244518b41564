/*
 * Shows, for one chosen layout, the XC server address and each enabled user's name and password,
 * rebuilt whenever the layout choice changes. The layout combo box and the logins box are fields
 * so the constructor and updateContent share them. The constructor fills and preselects the combo
 * box, then attaches the action handler, then fills the logins once by hand before showing the
 * dialog.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Shows the logins IPTV players use for a layout on the XC server: the server address and, for
 * each user the layout is enabled for, the user name and the layout's XC password.
 */
public class ViewXCLoginsDialog {

    /**
     * Lists every layout; the selected one decides what updateContent shows.
     */
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    /**
     * Rebuilt from scratch on every layout change, with 8 px between rows.
     */
    private final VBox logins = new VBox(8);

    public ViewXCLoginsDialog(Layout toOpen) {
        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.setResizable(true);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("layouts.viewXCLogins"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label layoutLabel = new Label(new TextFormatter().format("epgBrowser.layout"));
        selectedLayout.setPrefWidth(155);
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // A given layout is preselected; otherwise the first layout in the list is chosen.
        if (toOpen != null) {
            selectedLayout.getSelectionModel().select(toOpen);
        } else {
            selectedLayout.getSelectionModel().select(0);
        }
        // Attached after the preselection so the initial fill happens only through the explicit
        // call below.
        selectedLayout.setOnAction(event -> updateContent());
        updateContent();

        // The logins sit in a scrollable wrapper so a layout with many users does not grow the
        // dialog without limit.
        VBox content = new VBox(10, new VBox(layoutLabel, selectedLayout), new Separator(), WindowBoundsUtil.wrapScrollable(logins));
        content.setPrefWidth(620);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.DIALOG_POLICY);
        dialog.showAndWait();
    }

    private void updateContent() {
        // Cleared first so rows from the previously selected layout never remain.
        logins.getChildren().clear();
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        // With nothing selected the box stays empty.
        if (layout == null) {
            return;
        }
        Config config = IPTVBoss.getConfig();
        // Both the global XC setting and the layout's own XC flag must be on, otherwise only a
        // notice is shown.
        if (!config.isXcEnabled() || !layout.isXCEnabled()) {
            logins.getChildren().add(new Label("XC output is not enabled for this layout."));
            return;
        }
        logins.getChildren().add(Utils.getLinkBox(new TextFormatter().format("dialogs.serverUrl"), serverAddress(config)));
        for (User user : layout.getEnabledUsers()) {
            // The password is keyed by both the user number and the layout id.
            String password = IPTVBoss.getDatabase().getXcPasswords().password(user.getUserNumber(), layout.getLayoutId());
            logins.getChildren().addAll(new Separator(),
                    Utils.getLinkBox(new TextFormatter().format("dialogs.username"), user.getUserName()),
                    Utils.getLinkBox(new TextFormatter().format("dialogs.password"), password));
        }
        // This notice comes after the server address, which is still shown.
        if (layout.getEnabledUsers().isEmpty()) {
            logins.getChildren().add(new Label("No users are enabled for this layout."));
        }
    }

    /**
     * The configured server URL, with the server port added when the settings ask for it and the
     * URL names none, e.g. "http://boss.example" and 8080 give "http://boss.example:8080".
     */
    private static String serverAddress(Config config) {
        // A missing URL is treated as empty, and surrounding spaces are removed.
        String url = config.getServerUrl() == null ? "" : config.getServerUrl().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (config.isIncludePortInUrl() && !url.isEmpty() && !url.matches(".*:\\d+$")) {
            url = url + ":" + config.getServerPort();
        }
        return url;
    }
}
