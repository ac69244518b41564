/*
 * Builds and shows a read-only details dialog for one source channel inside the constructor; a
 * null channel shows nothing. The grid and the row counter are shared with addRow, which adds a
 * label and a field only for non-blank values, so the rows that are shown follow each other with
 * no gaps. The source, category and guide source are looked up first, and each may be missing. A
 * missing one gives an empty value, which hides its row, except the group, which falls back to the
 * raw category id. The content is wrapped so it can scroll, and the size is set against the owner
 * window.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 * Shows what the provider sent for a source channel: names, group, stream link, guide id, logo,
 * catch-up and, for movies and series, their details. Each value sits in a read-only field so it
 * can be selected and copied; empty values are left out.
 */
public class ChannelInfoDialog {

    /**
     * Two columns: labels on the left, values on the right.
     */
    private final GridPane grid = new GridPane();
    /**
     * Index of the next free grid row; it moves on only when addRow really adds a row.
     */
    private int row = 0;

    public ChannelInfoDialog(Channel chan) {
        if (chan == null) {
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        // The owner is fetched once so the same window is used for ownership and for the bounds
        // below.
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("layoutEditor.channelInfo"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        grid.setHgap(10);
        grid.setVgap(6);
        ColumnConstraints labels = new ColumnConstraints();
        ColumnConstraints values = new ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        // The value column grows with the window and stays at least 400 wide, so long links stay
        // readable.
        values.setMinWidth(400);
        grid.getColumnConstraints().addAll(labels, values);

        Source source = IPTVBoss.getSourceManager().getSource(chan.getSourceId());
        // The category is looked up only when both the source and the type are known; the type's
        // string form is passed as part of the lookup key.
        Category category = source == null || chan.getType() == null ? null
                : source.getCategory(chan.getCategoryId(), chan.getSourceId(), chan.getType().toString());
        EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(chan.getEpgSourceId());

        addRow(new TextFormatter().format("layoutEditor.channelName"), chan.getChannelname());
        addRow("Provider Name", chan.getOrginalChannelName());
        addRow(new TextFormatter().format("layoutEditor.type"), chan.getType() == null ? "" : chan.getType().toString());
        addRow(new TextFormatter().format("layoutEditor.source"), source == null ? "" : source.getName());
        // When the category cannot be resolved, the raw category id is shown instead of the name.
        addRow(new TextFormatter().format("layoutEditor.groupName"), category == null ? chan.getCategoryId() : category.getName());
        addRow("Stream ID", chan.getChannelKey());
        addRow(new TextFormatter().format("dialogs.url"), chan.getChannelUrl());
        addRow(new TextFormatter().format("layoutEditor.epgid"), chan.getTvgid());
        addRow("Provider EPG ID", chan.getOrgTvgid());
        addRow(new TextFormatter().format("layoutEditor.epgSource"), epgSource == null ? "" : epgSource.getDisplayName());
        addRow(new TextFormatter().format("layoutEditor.channelLogo"), chan.getTvglogo());
        addRow("Provider Logo", chan.getOrgLogo());
        // Zero or negative catch-up days become "", so the row is hidden; 7 shows as "7".
        addRow("Catch-up Days", chan.getCatchupDays() > 0 ? String.valueOf(chan.getCatchupDays()) : "");
        addRow("Year", chan.getYear());
        addRow("Genre", chan.getGenre());
        // The rating follows the same rule: values of 0 or below are not shown.
        addRow("Rating", chan.getRating() > 0 ? String.valueOf(chan.getRating()) : "");
        addRow("Director", chan.getDirector());
        addRow("Cast", chan.getCast());
        addRow("Plot", chan.getPlot());

        dialog.getDialogPane().setContent(WindowBoundsUtil.wrapScrollable(grid));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Applies the shared dialog size and position policy relative to the owner before showing.
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.DIALOG_POLICY);
        dialog.showAndWait();
    }

    private void addRow(String label, String value) {
        // Null, empty and whitespace-only values produce no row and do not use up a row index.
        if (value == null || value.isBlank()) {
            return;
        }
        TextField field = new TextField(value);
        // Read-only but still a text field, so the value can be selected and copied.
        field.setEditable(false);
        grid.add(new Label(label + ":"), 0, row);
        grid.add(field, 1, row);
        row++;
    }
}
