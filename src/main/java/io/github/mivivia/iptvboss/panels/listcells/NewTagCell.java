package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.epg.NewTag;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * An editable cell of the new-tag table. The matcher column edits its text in a text field
 * (Enter or leaving the field commits, Escape cancels); the type column picks NEW or LIVE. A
 * committed value goes to the column's edit-commit handler.
 */
public class NewTagCell extends TableCell<NewTag, String> {

    /** The tag types the guide writer knows. */
    private static final String[] TYPES = {"NEW", "LIVE"};

    private final boolean textField;
    private TextField editor;
    private ComboBox<String> typeBox;
    /** Raised while the editor is filled, so setting its value does not commit at once. */
    private boolean filling;

    /**
     * @param textField true for the matcher column (free text), false for the type column
     */
    public NewTagCell(boolean textField) {
        this.textField = textField;
    }

    @Override
    public void startEdit() {
        if (isEmpty()) {
            return;
        }
        super.startEdit();
        if (textField) {
            if (editor == null) {
                editor = new TextField();
                editor.setOnKeyPressed(event -> {
                    if (event.getCode() == KeyCode.ENTER) {
                        commitEdit(editor.getText());
                    } else if (event.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                    }
                });
                // Leaving the field keeps what was typed.
                editor.focusedProperty().addListener((observable, wasFocused, focused) -> {
                    if (!focused && isEditing()) {
                        commitEdit(editor.getText());
                    }
                });
            }
            editor.setText(getItem());
            setText(null);
            setGraphic(editor);
            editor.requestFocus();
            editor.selectAll();
        } else {
            if (typeBox == null) {
                typeBox = new ComboBox<>(FXCollections.observableArrayList(TYPES));
                typeBox.setOnAction(event -> {
                    if (!filling && isEditing() && typeBox.getValue() != null) {
                        commitEdit(typeBox.getValue());
                    }
                });
            }
            filling = true;
            typeBox.setValue(getItem());
            filling = false;
            setText(null);
            setGraphic(typeBox);
            typeBox.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(textField ? editor : typeBox);
        } else {
            setText(item);
            setGraphic(null);
        }
    }
}
