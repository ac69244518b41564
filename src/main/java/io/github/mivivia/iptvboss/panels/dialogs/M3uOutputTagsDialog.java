/*
 * Opens a modal table editor for a list of M3U output tags and returns the edited list, or null
 * when the dialog is not confirmed with OK. Rows are new objects built from the caller's tags, so
 * cell edits change only the table rows. An event filter on OK validates the rows and can keep the
 * dialog open. The result converter then trims the rows and drops unnamed ones. Add and Remove
 * change only the table's own list.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.sources.M3uOutputTagTarget;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

public final class M3uOutputTagsDialog {

    /**
     * Only the static editTags is meant to be used, so no instances are made.
     */
    private M3uOutputTagsDialog() {
    }

    /**
     * Returns null on Cancel or close, because the result converter gives null for any non-OK
     * button. A null owner makes the bounds configuration fall back to the application's dialog
     * owner.
     */
    public static ArrayList<M3uOutputTag> editTags(Window owner, String title, ArrayList<M3uOutputTag> tags) {
        Dialog<ArrayList<M3uOutputTag>> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog, owner);
        // Any key or mouse input inside the pane restarts the shared transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setTitle(title);
        dialog.setResizable(true);
        WindowBoundsUtil.configureDialog(
                dialog,
                owner == null ? IPTVBoss.getDialogOwner() : owner,
                WindowBoundsUtil.LARGE_DIALOG_POLICY);

        ObservableList<M3uOutputTag> items = FXCollections.observableArrayList();
        // A null list yields an empty table rather than an error.
        if (tags != null) {
            for (M3uOutputTag tag : tags) {
                // Each row is a new object made from the caller's tag, so edits land on these rows
                // and not on the objects in the caller's list.
                items.add(new M3uOutputTag(tag));
            }
        }

        TableView<M3uOutputTag> tableView = new TableView<>(items);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<M3uOutputTag, M3uOutputTagTarget> targetColumn = new TableColumn<>("Target");
        // PropertyValueFactory looks the property up by the name "target" at runtime, so this
        // string must match the tag's accessor naming.
        targetColumn.setCellValueFactory(new PropertyValueFactory<M3uOutputTag, M3uOutputTagTarget>("target"));
        targetColumn.setCellFactory(ComboBoxTableCell.forTableColumn(
                new StringConverter<M3uOutputTagTarget>() {
                    @Override
                    public String toString(M3uOutputTagTarget object) {
                        // A null target shows as a blank cell. Every non-null value other than
                        // EXTINF_ATTRIBUTE is shown as "URL Suffix".
                        if (object == null) {
                            return "";
                        }
                        return object == M3uOutputTagTarget.EXTINF_ATTRIBUTE ? "EXTINF Attribute" : "URL Suffix";
                    }

                    @Override
                    public M3uOutputTagTarget fromString(String string) {
                        // Only the exact text "URL Suffix" maps back to URL_SUFFIX, and any other
                        // text becomes EXTINF_ATTRIBUTE.
                        return "URL Suffix".equals(string) ? M3uOutputTagTarget.URL_SUFFIX : M3uOutputTagTarget.EXTINF_ATTRIBUTE;
                    }
                },
                M3uOutputTagTarget.EXTINF_ATTRIBUTE,
                M3uOutputTagTarget.URL_SUFFIX));
        // Commits write straight into the row object held in items, which is the list the OK check
        // and the result converter read.
        targetColumn.setOnEditCommit(event -> event.getRowValue().setTarget(event.getNewValue()));

        TableColumn<M3uOutputTag, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setCellValueFactory(new PropertyValueFactory<M3uOutputTag, String>("name"));
        nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        nameColumn.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));

        TableColumn<M3uOutputTag, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(new PropertyValueFactory<M3uOutputTag, String>("value"));
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        valueColumn.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

        tableView.getColumns().addAll(targetColumn, nameColumn, valueColumn);

        Button addButton = new Button("Add");
        addButton.setOnAction(event -> {
            // A new blank row is selected and scrolled into view so it can be edited at once. If
            // it is still unnamed at OK, it is dropped.
            M3uOutputTag tag = new M3uOutputTag();
            items.add(tag);
            tableView.getSelectionModel().select(tag);
            tableView.scrollTo(tag);
        });

        Button removeButton = new Button("Remove");
        removeButton.setOnAction(event -> {
            // Does nothing when no row is selected.
            M3uOutputTag selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                items.remove(selected);
            }
        });

        HBox buttonBox = new HBox(addButton, removeButton);
        buttonBox.setSpacing(8);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        Label help = new Label("Use EXTINF Attribute for tags like tvc-stream-timestamps "
                + "and URL Suffix for tags like user-agent.");
        help.setWrapText(true);

        VBox content = new VBox(help, tableView, buttonBox);
        content.setSpacing(10);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog's own OK handling, and consuming the event keeps the
        // dialog open. Unnamed rows are skipped because the converter drops them anyway. For
        // example, an EXTINF row named " Stream-Priority " is blocked, since the name is trimmed
        // and compared without case, while the same name with the URL_SUFFIX target passes.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            for (M3uOutputTag tag : items) {
                if (tag.getName() == null || tag.getName().trim().isEmpty()) {
                    continue;
                }
                if (tag.getTarget() == M3uOutputTagTarget.EXTINF_ATTRIBUTE
                        && "stream-priority".equalsIgnoreCase(tag.getName().trim())) {
                    // The message depends on StreamPriority.isAvailable(), and the first reserved
                    // row found stops the check.
                    help.setText(StreamPriority.isAvailable()
                            ? "stream-priority is managed by Stream Priority in Layout, Group and Channel Options. "
                                    + "Remove this custom tag to save."
                            : "stream-priority is reserved and temporarily unavailable. "
                                    + "Remove this custom tag to save.");
                    event.consume();
                    return;
                }
                // A named row without a target also blocks saving, but leaves the help text as it
                // is.
                if (tag.getTarget() == null) {
                    event.consume();
                    return;
                }
            }
        });

        dialog.setResultConverter(buttonType -> {
            if (buttonType != ButtonType.OK) {
                return null;
            }
            ArrayList<M3uOutputTag> cleaned = new ArrayList<>();
            for (M3uOutputTag tag : items) {
                // Names and values are trimmed, blank names are dropped and a null value becomes
                // empty. For example, name " user-agent " with value null becomes ("user-agent",
                // "").
                String name = tag.getName() == null ? "" : tag.getName().trim();
                if (name.isEmpty()) {
                    continue;
                }
                cleaned.add(new M3uOutputTag(
                        tag.getTarget(),
                        name,
                        tag.getValue() == null ? "" : tag.getValue().trim()));
            }
            return cleaned;
        });

        return dialog.showAndWait().orElse(null);
    }
}
