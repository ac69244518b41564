/*
 * Builds and shows a modal user editor, blocking until it closes, then asks the Sources panel to
 * refresh its counts. Selecting a user in the list drives showUser, which fills the fields and
 * rebuilds one row of controls per source. The list in credentialRows is the only link between
 * those controls and the credential objects they edit, so showUser must run before saveUser reads
 * it. Each add, save or remove writes through the database and then calls reload, which rebuilds
 * the list from the source manager and reselects by user number.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Manages the users that outputs are written for: add and remove users, and edit a user's name,
 * password, email address, enabled state and, per source, whether the source is enabled for the
 * user, its expiry date and an alternative link. "Save User" stores the shown user at once. Opened
 * for one source, the list holds only the users with that source enabled, optionally only those
 * expired (or of unknown expiry) or expiring within 30 days, as counted on the Sources panel.
 */
public class ManageUsers {

    /**
     * The 30-day window in seconds (30 × 24 × 60 × 60 = 2,592,000), added to the current epoch
     * second in isListed.
     */
    private static final long EXPIRING_SOON_WINDOW_SECONDS = 30L * 24L * 60L * 60L;

    /**
     * Null means no filter is applied and every user is listed.
     */
    private final Source filterSource;
    /**
     * If both flags are set, isListed applies only this one.
     */
    private final boolean expiredSelected;
    private final boolean expiringSoonSelected;
    private final ListView<User> userList = new ListView<>();
    private final TextField name = new TextField();
    private final PasswordField password = new PasswordField();
    private final TextField email = new TextField();
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layouts.enabled"));
    private final GridPane credentialsGrid = new GridPane();
    /**
     * Holds one entry per source row in the grid, in grid order; it is cleared and refilled
     * together with the grid by showUser and read by saveUser.
     */
    private final List<CredentialRow> credentialRows = new ArrayList<>();

    /**
     * Pairs a credential with the three controls that edit it, so saveUser can copy the control
     * values back into that credential.
     */
    private record CredentialRow(User.Credential credential, CheckBox enabled, DatePicker expiry, TextField altUrl) {
    }

    /**
     * Opens the editor with no source filter.
     */
    public ManageUsers() {
        this(null, false, false);
    }

    /**
     * Returns only after the dialog is closed, because the dialog is shown with showAndWait.
     */
    public ManageUsers(Source source, boolean expiredSelected, boolean expiringSoonSelected) {
        this.filterSource = source;
        this.expiredSelected = expiredSelected;
        this.expiringSoonSelected = expiringSoonSelected;

        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.setResizable(true);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.managerUsers") + (source == null ? "" : " - " + source.getName()));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        userList.setCellFactory(param -> new ListCell<>() {
            @Override
            public void updateItem(User item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells are cleared because cells are reused; a disabled user gets a "
                // (disabled)" suffix.
                setText(item == null || empty ? "" : item.getUserName() + (item.isEnabled() ? "" : " (disabled)"));
            }
        });
        // A null selection, for example after the list is emptied, clears the editor fields.
        userList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> showUser(newValue));

        Button add = new Button("Add User");
        add.setOnAction(e -> addUser());
        Button remove = new Button("Remove User");
        remove.setOnAction(e -> removeUser());
        // Remove is only enabled while a user is selected.
        remove.disableProperty().bind(userList.getSelectionModel().selectedItemProperty().isNull());
        HBox listActions = new HBox(add, remove);
        listActions.setSpacing(10);
        VBox listBox = new VBox(new Label(new TextFormatter().format("dialogs.users")), userList, listActions);
        listBox.setSpacing(5);

        GridPane userGrid = new GridPane();
        userGrid.setHgap(10);
        userGrid.setVgap(8);
        userGrid.addRow(0, new Label(new TextFormatter().format("dialogs.username")), name);
        userGrid.addRow(1, new Label(new TextFormatter().format("dialogs.password")), password);
        userGrid.addRow(2, new Label("Email Address"), email);
        userGrid.add(enabled, 1, 3);
        credentialsGrid.setHgap(10);
        credentialsGrid.setVgap(6);
        Button save = new Button("Save User");
        save.setOnAction(e -> saveUser());
        VBox userBox = new VBox(userGrid, new Label(new TextFormatter().format("menus.sources")), credentialsGrid, save);
        userBox.setSpacing(10);
        // The whole editor is greyed out while nothing is selected, so saveUser normally sees a
        // selected user.
        userBox.disableProperty().bind(userList.getSelectionModel().selectedItemProperty().isNull());

        HBox content = new HBox(listBox, WindowBoundsUtil.wrapScrollable(userBox));
        content.setSpacing(15);
        content.setPrefSize(900, 520);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        // The first listed user is selected, which fires the listener and so fills the editor
        // before the dialog appears.
        reload(null);
        dialog.showAndWait();
        // Runs after the dialog closes, so the Sources panel picks up any changes made here.
        if (IPTVBoss.getSourceGUIPane() != null) {
            IPTVBoss.getSourceGUIPane().update();
        }
    }

    /**
     * Rebuilds the list from the source manager through the filter and selects toSelect if it is
     * still listed. If toSelect is no longer listed, nothing is selected and the editor stays
     * disabled. If toSelect is null, the first user is selected.
     */
    private void reload(User toSelect) {
        List<User> users = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            if (isListed(user)) {
                users.add(user);
            }
        }
        users.sort(SourceManager.userAlphabetizeComparator);
        userList.setItems(FXCollections.observableList(users));
        if (toSelect != null) {
            for (User user : users) {
                // Matched by user number rather than by object, because saveUser passes a newly
                // built User rather than the listed instance.
                if (user.getUserNumber() == toSelect.getUserNumber()) {
                    userList.getSelectionModel().select(user);
                }
            }
        } else if (!users.isEmpty()) {
            userList.getSelectionModel().selectFirst();
        }
    }

    /**
     * Without a source every user is listed. With one, an enabled user is listed by the first
     * enabled credential it holds for the source: expiry 0 counts as unknown and goes with the
     * expired ones, and "expiring soon" means after now and within 30 days.
     */
    private boolean isListed(User user) {
        if (filterSource == null) {
            return true;
        }
        if (!user.isEnabled()) {
            return false;
        }
        // Expiries are epoch seconds; saveUser stores them with toEpochSecond.
        long now = Instant.now().getEpochSecond();
        for (User.Credential credential : user.getCredentials()) {
            if (credential.getSourceId() == filterSource.getSourceId() && credential.getEnabled()) {
                long expiry = credential.getExpiry();
                // Example with now = 1,000,000: an expiry of 0 or 999,999 is expired, 1,500,000 is
                // expiring soon (at most 1,000,000 + 2,592,000), and 5,000,000 is neither. A
                // negative expiry is neither expired nor expiring soon.
                boolean expired = expiry == 0L || (expiry > 0L && expiry < now);
                boolean expiringSoon = expiry > now && expiry <= now + EXPIRING_SOON_WINDOW_SECONDS;
                if (expiredSelected) {
                    return expired;
                }
                if (expiringSoonSelected) {
                    return expiringSoon;
                }
                // With neither flag set, any enabled credential for the source lists the user.
                return true;
            }
        }
        // The user is left out when it has no enabled credential for the filter source.
        return false;
    }

    private void showUser(User user) {
        // The grid and the row list are cleared together so that they stay index-aligned.
        credentialsGrid.getChildren().clear();
        credentialRows.clear();
        if (user == null) {
            name.clear();
            password.clear();
            email.clear();
            enabled.setSelected(false);
            return;
        }
        name.setText(user.getUserName());
        password.setText(user.getPassword());
        email.setText(user.getEmailAddress() == null ? "" : user.getEmailAddress());
        enabled.setSelected(user.isEnabled());
        // Row 0 holds the column headers, so source rows start at row 1.
        credentialsGrid.addRow(0, new Label(new TextFormatter().format("layoutEditor.source")), new Label(new TextFormatter().format("layouts.enabled")),
                new Label(new TextFormatter().format("sources.expiry")), new Label("Alternative Link"));
        int row = 1;
        // Rows follow the source manager's order. saveUser rebuilds the credential list only from
        // these rows.
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            User.Credential credential = null;
            // If the user holds several credentials for one source, only the first is edited.
            for (User.Credential candidate : user.getCredentials()) {
                if (candidate.getSourceId() == source.getSourceId()) {
                    credential = candidate;
                    break;
                }
            }
            // A source the user has no credential for yet gets a disabled one, kept only on save.
            if (credential == null) {
                credential = new User.Credential();
                credential.setSourceId(source.getSourceId());
                credential.setAlturl("");
            }
            CheckBox sourceEnabled = new CheckBox();
            sourceEnabled.setSelected(credential.getEnabled());
            // An expiry of zero or less shows an empty picker; otherwise it is reduced to a local
            // date, which drops the time of day.
            DatePicker expiry = new DatePicker(credential.getExpiry() > 0L
                    ? Instant.ofEpochSecond(credential.getExpiry()).atZone(ZoneId.systemDefault()).toLocalDate() : null);
            TextField altUrl = new TextField(credential.getAlturl() == null ? "" : credential.getAlturl());
            credentialRows.add(new CredentialRow(credential, sourceEnabled, expiry, altUrl));
            credentialsGrid.addRow(row++, new Label(source.getName()), sourceEnabled, expiry, altUrl);
        }
    }

    /**
     * The user is stored as a new User with the same number, which keeps its links and activity.
     */
    private void saveUser() {
        User user = userList.getSelectionModel().getSelectedItem();
        if (user == null) {
            return;
        }
        // isBlank also rejects names made only of whitespace.
        if (name.getText().isBlank()) {
            showError("Enter a user name.");
            return;
        }
        for (User other : IPTVBoss.getSourceManager().getUsers()) {
            // The check compares the trimmed name without regard to case and skips the user being
            // edited, matched by number, so renaming "bob" to "Bob" is allowed but taking another
            // user's "BOB" is not.
            if (other.getUserNumber() != user.getUserNumber() && other.getUserName().equalsIgnoreCase(name.getText().trim())) {
                showError(new TextFormatter().format("dialogs.alreadyInUse"));
                return;
            }
        }
        ArrayList<User.Credential> credentials = new ArrayList<>();
        for (CredentialRow row : credentialRows) {
            LocalDate date = row.expiry().getValue();
            long stored = row.credential().getExpiry();
            LocalDate storedDate = stored > 0L ? Instant.ofEpochSecond(stored).atZone(ZoneId.systemDefault()).toLocalDate() : null;
            row.credential().setEnabled(row.enabled().isSelected());
            // The expiry is rewritten only if the shown day differs from the stored day, so an
            // unchanged picker keeps the stored time (e.g. 18:30 on 1 May). A new date becomes
            // local midnight of that day, and a cleared picker stores 0, which isListed treats as
            // unknown.
            if (!Objects.equals(date, storedDate)) {
                row.credential().setExpiry(date == null ? 0L : date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            }
            row.credential().setAlturl(row.altUrl().getText().trim());
            credentials.add(row.credential());
        }
        // The name and email are trimmed, but the password is stored exactly as typed.
        User updated = new User(user.getUserNumber(), name.getText().trim(), password.getText(), credentials,
                user.getM3uLinks(), user.getTinyM3uLinks(), enabled.isSelected(), email.getText().trim());
        IPTVBoss.getDatabase().updateUser(updated);
        reload(updated);
    }

    /**
     * Without Pro, no user is added once the licence's user limit is reached.
     */
    private void addUser() {
        // The limit counts every user, not just the listed ones. For example, with a limit of 2
        // and two users, a third is refused unless the licence is Pro.
        if (!IPTVBoss.getBossAuthorization().isProMember()
                && IPTVBoss.getSourceManager().getUsers().size() >= IPTVBoss.getBossAuthorization().getMaxUsers()) {
            showError("This feature needs IPTVBoss Pro.");
            return;
        }
        TextInputDialog input = new TextInputDialog();
        IPTVBoss.initDialogOwner(input);
        input.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        input.setTitle("Add User");
        input.setHeaderText(null);
        input.setContentText(new TextFormatter().format("dialogs.username"));
        Optional<String> result = input.showAndWait();
        // Cancelling the input or entering only spaces adds nothing.
        if (result.isEmpty() || result.get().isBlank()) {
            return;
        }
        String userName = result.get().trim();
        for (User other : IPTVBoss.getSourceManager().getUsers()) {
            // Duplicate names are compared after trimming and without regard to case.
            if (other.getUserName().equalsIgnoreCase(userName)) {
                showError(new TextFormatter().format("dialogs.alreadyInUse"));
                return;
            }
        }
        User added = IPTVBoss.getDatabase().addNewUser(userName, new ArrayList<>());
        // The insert leaves the link maps empty text; saving the user again writes them as JSON.
        if (added != null) {
            IPTVBoss.getDatabase().updateUser(added);
        }
        // If addNewUser returned null, reload selects the first listed user. A new user has no
        // enabled credentials, so with a source filter it is not listed.
        reload(added);
    }

    private void removeUser() {
        User user = userList.getSelectionModel().getSelectedItem();
        if (user == null) {
            return;
        }
        // User number 1 is the default user and is refused here.
        if (user.getUserNumber() == 1) {
            showError("The default user cannot be removed.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Remove the user " + user.getUserName() + "?", ButtonType.OK, ButtonType.CANCEL);
        IPTVBoss.initDialogOwner(confirm);
        confirm.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        confirm.setHeaderText(new TextFormatter().format("dialogs.confirmAction"));
        Optional<ButtonType> answer = confirm.showAndWait();
        // Only OK removes the user; Cancel or closing the alert leaves it in place.
        if (answer.isPresent() && answer.get() == ButtonType.OK) {
            IPTVBoss.getDatabase().removeUser(user);
            reload(null);
        }
    }

    /**
     * Shows a modal error alert that blocks until the user dismisses it.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
