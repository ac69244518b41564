/*
 * Lays out three panes side by side for an import dialog. The first two panes are pinned to widths
 * restored from the application config, and the third pane takes whatever space remains. A thin
 * gutter between each pair can be dragged to resize the pane on its left. createColumns builds the
 * HBox before wiring the gutters because each drag handler reads the row's live width to cap the
 * pane, so the third pane keeps its minimum. Every drag step writes the new width back to config,
 * so the next dialog opens at that size.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;

import javafx.scene.Cursor;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

final class ImportPaneResizeSupport {
    /**
     * Subtracted twice in each drag maximum, because both gutters sit in the same row.
     */
    private static final double GUTTER_WIDTH = 6.0;
    private static final double SOURCE_MIN_WIDTH = 180.0;
    private static final double GROUPS_MIN_WIDTH = 180.0;
    private static final double CHANNELS_MIN_WIDTH = 220.0;

    private ImportPaneResizeSupport() {
    }

    static HBox createColumns(Region sourcePane, Region groupsPane, Region channelsPane) {
        // Stored widths are pinned as they are, without clamping; limits apply only once a gutter
        // is dragged.
        setFixedWidth(sourcePane, IPTVBoss.getConfig().getImportDialogSourceWidth());
        setFixedWidth(groupsPane, IPTVBoss.getConfig().getImportDialogGroupsWidth());

        channelsPane.setMinWidth(CHANNELS_MIN_WIDTH);
        channelsPane.setMaxWidth(Double.MAX_VALUE);

        Region sourceGutter = createGutter();
        Region groupsGutter = createGutter();

        HBox columns = new HBox(sourcePane, sourceGutter, groupsPane, groupsGutter, channelsPane);
        // Only the channels pane may grow, so any extra row width goes to it while the pinned
        // panes keep their exact widths.
        HBox.setHgrow(channelsPane, Priority.ALWAYS);

        configureSourceGutter(sourceGutter, columns, sourcePane, groupsPane);
        configureGroupsGutter(groupsGutter, columns, sourcePane, groupsPane);
        return columns;
    }

    private static Region createGutter() {
        Region gutter = new Region();
        gutter.setMinWidth(GUTTER_WIDTH);
        gutter.setPrefWidth(GUTTER_WIDTH);
        gutter.setMaxWidth(GUTTER_WIDTH);
        gutter.setCursor(Cursor.H_RESIZE);
        gutter.getStyleClass().add("import-dialog-resize-gutter");
        return gutter;
    }

    private static void configureSourceGutter(
            Region gutter,
            HBox columns,
            Region sourcePane,
            Region groupsPane) {
        // Slot 0 holds the scene X at mouse press and slot 1 the pane width at press; an array
        // lets both lambdas share this mutable state.
        double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = sourcePane.getWidth();
        });
        gutter.setOnMouseDragged(event -> {
            // Example: a 1000 px row with a 250 px groups pane gives 1000 - 250 - 220 - 12 = 518.
            // Pressing at x=300 on a 200 px pane and dragging to x=700 asks for 600, which is
            // clamped to 518.
            double maximum = columns.getWidth()
                    - groupsPane.getWidth()
                    - CHANNELS_MIN_WIDTH
                    - GUTTER_WIDTH * 2;
            double width = clamp(
                    drag[1] + event.getSceneX() - drag[0],
                    SOURCE_MIN_WIDTH,
                    Math.max(SOURCE_MIN_WIDTH, maximum));
            setFixedWidth(sourcePane, width);
            IPTVBoss.getConfig().setImportDialogSourceWidth(width);
        });
    }

    private static void configureGroupsGutter(
            Region gutter,
            HBox columns,
            Region sourcePane,
            Region groupsPane) {
        double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = groupsPane.getWidth();
        });
        gutter.setOnMouseDragged(event -> {
            // Mirrors the source gutter, but caps the groups pane using the current source pane
            // width.
            double maximum = columns.getWidth()
                    - sourcePane.getWidth()
                    - CHANNELS_MIN_WIDTH
                    - GUTTER_WIDTH * 2;
            double width = clamp(
                    drag[1] + event.getSceneX() - drag[0],
                    GROUPS_MIN_WIDTH,
                    Math.max(GROUPS_MIN_WIDTH, maximum));
            setFixedWidth(groupsPane, width);
            IPTVBoss.getConfig().setImportDialogGroupsWidth(width);
        });
    }

    private static double clamp(double value, double minimum, double maximum) {
        // NaN or infinite drag results fall back to the minimum, because Math.min and Math.max
        // would pass NaN straight through.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Setting min, pref and max to the same value stops the HBox from stretching or shrinking the
     * pane.
     */
    private static void setFixedWidth(Region pane, double width) {
        pane.setMinWidth(width);
        pane.setPrefWidth(width);
        pane.setMaxWidth(width);
    }
}
