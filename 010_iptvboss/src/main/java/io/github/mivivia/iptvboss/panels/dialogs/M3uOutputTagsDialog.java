/*
 * Opens a resizable dialog where the user edits output tags in a three-column table (target, name,
 * value) and returns the edited list. The caller's tags are rebuilt into a new observable list, so
 * adding or removing rows never changes the caller's list. Cell edits are written onto the row
 * objects by each column's commit handler. An event filter on OK keeps the dialog open while any
 * named row is reserved or has no target, and the result converter then turns the rows into the
 * returned list.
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

    private M3uOutputTagsDialog() {
    }

    /**
     * Returns null if the dialog closes any way other than OK. Otherwise it returns a new list of
     * only the rows whose trimmed name is non-empty, with name and value trimmed. The suppressed
     * unchecked warning comes from passing generic TableColumn varargs to addAll.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<M3uOutputTag> editTags(Window owner, String title, ArrayList<M3uOutputTag> existingTags) {
        Dialog<ArrayList<M3uOutputTag>> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog, owner);
        // Every input event inside the pane restarts the transition returned by
        // IPTVBoss.getTransition() from its beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setTitle(title);
        dialog.setResizable(true);
        // When no owner is passed, the application's default dialog owner is used for placing and
        // sizing the dialog.
        WindowBoundsUtil.configureDialog(dialog, owner == null ? IPTVBoss.getDialogOwner() : owner,
                WindowBoundsUtil.LARGE_DIALOG_POLICY);

        ObservableList<M3uOutputTag> tags = FXCollections.observableArrayList();
        // A null existingTags leaves the table empty; otherwise there is one new row object per
        // existing tag.
        if (existingTags != null) {
            for (M3uOutputTag tag : existingTags) {
                tags.add(new M3uOutputTag(tag));
            }
        }

        TableView<M3uOutputTag> tableView = new TableView<>(tags);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<M3uOutputTag, M3uOutputTagTarget> targetCol = new TableColumn<>("Target");
        targetCol.setCellValueFactory(new PropertyValueFactory<>("target"));
        // toString shows a null target as an empty cell. fromString maps every string except
        // exactly "URL Suffix" to EXTINF_ATTRIBUTE, so the two labels round-trip. The combo offers
        // only the two values listed after the converter.
        targetCol.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<M3uOutputTagTarget>() {
            @Override
            public String toString(M3uOutputTagTarget object) {
                if (object == null) {
                    return "";
                }
                return object == M3uOutputTagTarget.EXTINF_ATTRIBUTE ? "EXTINF Attribute" : "URL Suffix";
            }

            @Override
            public M3uOutputTagTarget fromString(String string) {
                return "URL Suffix".equals(string) ? M3uOutputTagTarget.URL_SUFFIX : M3uOutputTagTarget.EXTINF_ATTRIBUTE;
            }
        }, M3uOutputTagTarget.EXTINF_ATTRIBUTE, M3uOutputTagTarget.URL_SUFFIX));
        // The commit handlers copy each accepted edit onto the row object, which is what the
        // result converter later reads.
        targetCol.setOnEditCommit(event -> event.getRowValue().setTarget(event.getNewValue()));

        TableColumn<M3uOutputTag, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        nameCol.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));

        TableColumn<M3uOutputTag, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

        tableView.getColumns().addAll(targetCol, nameCol, valueCol);

        Button addButton = new Button("Add");
        addButton.setOnAction(event -> {
            M3uOutputTag tag = new M3uOutputTag();
            tags.add(tag);
            // Selecting and scrolling to the new row keeps it visible even when the table is long.
            tableView.getSelectionModel().select(tag);
            tableView.scrollTo(tag);
        });

        Button removeButton = new Button("Remove");
        removeButton.setOnAction(event -> {
            // Only the selected row is removed; with nothing selected the click does nothing.
            M3uOutputTag selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                tags.remove(selected);
            }
        });

        HBox buttons = new HBox(addButton, removeButton);
        buttons.setSpacing(8);
        buttons.setAlignment(Pos.CENTER_LEFT);

        Label help = new Label("Use EXTINF Attribute for tags like tvc-stream-timestamps and URL Suffix for tags like user-agent.");
        help.setWrapText(true);

        VBox content = new VBox(help, tableView, buttons);
        content.setSpacing(10);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        javafx.scene.Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Block closing with OK while a reserved or incomplete tag is present
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Consuming the ACTION event stops OK from closing the dialog. Rows with a blank name
            // are skipped here, as the result converter drops them too. For example, an
            // EXTINF_ATTRIBUTE row named " Stream-Priority " matches after trimming and the
            // case-insensitive compare, so it blocks OK.
            for (M3uOutputTag tag : tags) {
                if (tag.getName() == null || tag.getName().trim().isEmpty()) {
                    continue;
                }
                if (tag.getTarget() == M3uOutputTagTarget.EXTINF_ATTRIBUTE
                        && "stream-priority".equalsIgnoreCase(tag.getName().trim())) {
                    // The help label is reused for the message, which depends on whether
                    // StreamPriority.isAvailable() is true.
                    help.setText(StreamPriority.isAvailable()
                            ? "stream-priority is managed by Stream Priority in Layout, Group and Channel Options. Remove this custom tag to save."
                            : "stream-priority is reserved and temporarily unavailable. Remove this custom tag to save.");
                    event.consume();
                    return;
                }
                // A named row with no target also blocks OK, but leaves the help text unchanged.
                if (tag.getTarget() == null) {
                    event.consume();
                    return;
                }
            }
        });

        dialog.setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return null;
            }
            ArrayList<M3uOutputTag> result = new ArrayList<>();
            for (M3uOutputTag tag : tags) {
                // A null value is saved as an empty string, and a null or blank name drops the
                // row.
                String name = tag.getName() == null ? "" : tag.getName().trim();
                if (name.isEmpty()) {
                    continue;
                }
                result.add(new M3uOutputTag(tag.getTarget(), name,
                        tag.getValue() == null ? "" : tag.getValue().trim()));
            }
            return result;
        });

        // showAndWait yields an empty Optional when the converter returns null, so Cancel or
        // closing the window returns null.
        return dialog.showAndWait().orElse(null);
    }
}
