/*
 * Provides a horizontal row with a checkbox and a numeric day field for a source's automatic
 * stale-group removal setting. The constructor copies the source's current values in, or uses off
 * and 30 days when the source is null. The day field is disabled while the box is unchecked.
 * Nothing is written to a source until applyTo is called.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

final class StaleGroupCleanupControls extends HBox {

    private final CheckBox enabled = new CheckBox(new TextFormatter().format("dialogs.autoClearStaleGroups"));
    private final TextField days;

    StaleGroupCleanupControls(Source source) {
        super(5);
        enabled.setSelected(source != null && source.isAutoRemoveStaleGroups());
        days = new TextField(Integer.toString(source == null ? 30
            : source.getStaleGroupRemovalDays()));
        days.setPrefColumnCount(4);
        // Accepts an edit only if the resulting text is empty or all ASCII digits that fit in an
        // int. For example, "123" passes, while "12a" and "99999999999" are rejected and the field
        // keeps its previous text. Empty text is allowed so the user can clear the field while
        // typing.
        days.setTextFormatter(new javafx.scene.control.TextFormatter<>(change -> {
            String text = change.getControlNewText();
            if (text.isEmpty()) {
                return change;
            }
            if (!text.matches("[0-9]+")) {
                return null;
            }
            try {
                Integer.parseInt(text);
                return change;
            } catch (NumberFormatException exception) {
                return null;
            }
        }));
        // Restores 30 when focus leaves an empty field, so the field does not stay blank after
        // editing.
        days.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused && days.getText().isEmpty()) {
                days.setText("30");
            }
        });
        // The binding keeps the day field's enabled state in step with the checkbox without any
        // listener code.
        days.disableProperty().bind(enabled.selectedProperty().not());

        Tooltip help = new Tooltip(new TextFormatter().format("dialogs.staleGroupCleanupHelp"));
        help.setWrapText(true);
        help.setMaxWidth(420);
        enabled.setTooltip(help);
        days.setTooltip(help);

        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(enabled, days, new Label(new TextFormatter().format("dialogs.days")));
    }

    void applyTo(Source source) {
        source.setAutoRemoveStaleGroups(enabled.isSelected());
        // Empty text also maps to 30, which covers a field cleared without losing focus; otherwise
        // the filter guarantees the text parses. Input such as "0" or "007" is stored as 0 or 7.
        // Unlike the constructor, this method needs a non-null source.
        source.setStaleGroupRemovalDays(days.getText().isEmpty() ? 30 : Integer.parseInt(days.getText()));
    }
}
