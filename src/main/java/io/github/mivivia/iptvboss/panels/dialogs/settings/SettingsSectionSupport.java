package io.github.mivivia.iptvboss.panels.dialogs.settings;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Builds the parts the settings dialogs share: a collapsible section per topic whose header shows
 * the title and a one-line summary of its current values, and a two-column form (label, field)
 * inside it.
 */
final class SettingsSectionSupport {

    private SettingsSectionSupport() {
    }

    /**
     * A form whose first column holds the labels at their own width and whose second column takes
     * the remaining width.
     */
    static GridPane formGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        fieldColumn.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelColumn, fieldColumn);
        return grid;
    }

    static void addFormRow(GridPane grid, int row, Node label, Node field) {
        GridPane.setHalignment(label, javafx.geometry.HPos.LEFT);
        if (field instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
        grid.add(label, 0, row);
        grid.add(field, 1, row);
    }

    /**
     * A row that spans both columns, for checkboxes, help and validation texts.
     */
    static void addSpanningRow(GridPane grid, int row, Node node) {
        grid.add(node, 0, row, 2, 1);
    }

    /**
     * Buttons in a row that wraps when the dialog is narrow.
     */
    static FlowPane actionRow(Node... actions) {
        FlowPane row = new FlowPane(10, 8, actions);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    static VBox sectionContent(Node... children) {
        VBox content = new VBox(10, children);
        content.setPadding(new Insets(10));
        content.setFillWidth(true);
        return content;
    }

    /**
     * The summary line shown under a section title; the caller binds or sets its text.
     */
    static Label summaryLabel() {
        Label summary = new Label();
        summary.getStyleClass().add("settings-help");
        summary.setWrapText(true);
        return summary;
    }

    static TitledPane sectionPane(String title, Label summary, Node content, boolean expanded, boolean primary) {
        return sectionPane(new Label(title), summary, content, expanded, primary);
    }

    /**
     * The title label itself goes into the header, so a later change of its text (a language
     * change) shows at once. A primary section is the dialog's main one: it cannot be collapsed.
     */
    static TitledPane sectionPane(Label title, Label summary, Node content, boolean expanded, boolean primary) {
        title.getStyleClass().add("settings-section-title");
        VBox header = new VBox(2, title, summary);
        TitledPane pane = new TitledPane();
        pane.setGraphic(header);
        pane.setContent(content);
        pane.setExpanded(expanded || primary);
        pane.setCollapsible(!primary);
        pane.setAnimated(false);
        pane.setMaxWidth(Double.MAX_VALUE);
        return pane;
    }
}
