/*
 * Dialog that picks which users a layout's output is written for. Every user from the source
 * manager becomes a row, marked enabled if its user number appears in the layout's enabled-user
 * list. A right-click flips the enabled flag of the selected rows in memory only, and a
 * double-click writes output for the selected users at once. When the dialog returns a result, the
 * layout's enabled list is rebuilt from the rows and saved to the database.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.LayoutUserCell;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ManageLayoutUsers {

    /**
     * Row model for one user. Only the enabled flag can change: right-clicks flip it and it is
     * read back when the dialog closes.
     */
    public static class LayoutUser {
        private final int userId;
        private boolean enabled;
        private final String name;

        protected LayoutUser(int id, boolean enabled, String name) {
            this.userId = id;
            this.enabled = enabled;
            this.name = name;
        }

        public int getUserId() {
            return userId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }
    }

    public ManageLayoutUsers(Layout layout) {
        // Create a new dialog
        Dialog<ButtonType> dialog = new Dialog<>();

        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.managerLayoutUsers"));  // Set title
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // Create the label and list of layout users

        Label usersLabel = new Label(new TextFormatter().format("dialogs.users"));

        ListView<LayoutUser> userListView = new ListView<>();
        userListView.setItems(FXCollections.observableList(getLayoutUsers(layout)));
        // Multiple selection lets a single right-click toggle several users.
        userListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        userListView.setCellFactory(param -> new LayoutUserCell());
        VBox vBox = new VBox(usersLabel, userListView);
        StackPane pane = new StackPane();
        pane.getChildren().add(vBox);

        userListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<LayoutUser> users = userListView.getSelectionModel().getSelectedItems();
                if (users != null) {
                    // Each row is flipped on its own, so a mixed selection swaps every state
                    // instead of setting all rows alike. The list is refreshed because LayoutUser
                    // is not observable.
                    for (LayoutUser layoutUser : users) {
                        layoutUser.setEnabled(!layoutUser.isEnabled());
                    }
                    userListView.refresh();
                }
            } else if (click.getButton().equals(MouseButton.PRIMARY)) {
                if (click.getClickCount() == 2) {
                    click.consume();
                    ObservableList<LayoutUser> users = userListView.getSelectionModel().getSelectedItems();
                    if (users != null) {
                        // The export uses the selected rows regardless of their toggled flag. It
                        // filters on each User's own isEnabled, so a user toggled on here but
                        // disabled on its source is left out.
                        Runnable runnable = () -> {
                            List<User> enabledUsers = new ArrayList<>();
                            for (LayoutUser layoutUser : users) {
                                final User user = IPTVBoss.getSourceManager().getUser(layoutUser.getUserId());
                                if (user.isEnabled()) {
                                    enabledUsers.add(user);
                                }
                            }
                            // writeOutput is handed over as a callback, so the M3U is written for
                            // the same layout and the same filtered user list.
                            BossExports.runGui(
                                    List.of(layout),
                                    true,
                                    false,
                                    enabledUsers,
                                    () -> IPTVBoss.getM3UWriter().writeOutput(layout, enabledUsers, true));
                        };

                        // The dialog pane is the ProgressWait owner, so progress and errors for
                        // the write appear over this dialog.
                        new ProgressWait(pane, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
                    }
                }
            }
        });

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(pane);

        Platform.runLater(vBox::requestFocus);

        final Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Clearing first and adding back only rows that are still enabled drops users toggled
            // off. Rows whose user number no longer resolves to a User are skipped.
            layout.getEnabledUsersArray().clear();
            for (LayoutUser layoutUser : userListView.getItems()) {
                if (layoutUser.isEnabled()) {
                    final User user = IPTVBoss.getSourceManager().getUser(layoutUser.getUserId());
                    if (user != null) {
                        layout.addEnabledUser(user.getUserNumber());
                    }
                }
            }
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * A row is enabled if its user number appears anywhere in the layout's list. Example: an
     * enabled list of [3, 7] with users 1 and 3 gives user 1 disabled and user 3 enabled; a
     * repeated number changes nothing.
     */
    private ArrayList<LayoutUser> getLayoutUsers(Layout layout) {
        ArrayList<LayoutUser> layoutUsers = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            boolean userEnabled = false;
            for (Integer integer : layout.getEnabledUsersArray()) {
                int match = integer;
                if (match == user.getUserNumber()) {
                    userEnabled = true;
                    break;
                }
            }
            layoutUsers.add(new LayoutUser(user.getUserNumber(), userEnabled, user.getUserName()));
        }

        return layoutUsers;
    }
}
