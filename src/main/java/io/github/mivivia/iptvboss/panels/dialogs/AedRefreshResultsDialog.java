/*
 * Builds a non-modal summary window for one AED refresh result. heading and notice turn the
 * admission outcome and counts into a title line and an optional hint. create assembles a totals
 * line, a per-AED table when summaries exist, and a collapsed details area. The private column and
 * pending helpers give every table column the same value binding and styling, and render unknown
 * pending counts. The dialog is returned unshown, so the caller decides when to show it.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public final class AedRefreshResultsDialog {
/**
 * The table starts tall enough for at most ten rows at 30 px plus a 32 px header, and is never
 * shorter than the header plus two rows (92 px).
 */
private static final int MAX_INITIAL_TABLE_ROWS = 10;
private static final double TABLE_HEADER_HEIGHT = 32;
private static final double TABLE_ROW_HEIGHT = 30;
private static final double COMPACT_TABLE_MIN_HEIGHT = TABLE_HEADER_HEIGHT + 2 * TABLE_ROW_HEIGHT;
private AedRefreshResultsDialog() {}

/**
 * A completed refresh still reads as needing attention when any AED row reports failed, unvisited,
 * discarded or superseded channels; a single row with failed = 1 is enough.
 */
static String heading(AedRefreshCoordinator.TargetRefreshResult result) {
return switch (result.admission()) {
case COMPLETED -> result.aedSummaries().stream().anyMatch(row ->
row.failed() > 0 || row.unvisited() > 0 || row.discarded() > 0 || row.superseded() > 0)
? "Refresh needs attention"
: "Refresh complete";
case FAILED, ENQUEUE_FAILED -> "Refresh needs attention";
case PAUSED -> "Refresh paused";
case BUSY -> "Refresh already running";
case ZERO_ELIGIBLE -> "No AED channels to refresh";
};
}

/**
 * For COMPLETED the checks run in order. Channels not enqueued take precedence over pending state.
 * A negative stillPending means the remaining count is unknown, a positive one means work is still
 * queued, and zero yields an empty notice that create leaves out.
 */
static String notice(AedRefreshCoordinator.TargetRefreshResult result) {
return switch (result.admission()) {
case COMPLETED -> result.notEnqueued() > 0
? "Some channels were not processed. Check Details and refresh them again."
: result.stillPending() < 0
? "The remaining queued work could not be checked."
: result.stillPending() > 0
? "This pass has finished. Some channels still have queued work."
: "";
case PAUSED -> "Use Resume AED Refresh to continue queued work. Channels not queued need another refresh.";
case FAILED -> "Some work could not finish. Check Details; queued work can be resumed.";
case ENQUEUE_FAILED -> "Some channels could not be queued. Check Details and try refreshing again.";
case BUSY -> "Wait for the current AED refresh to finish, then try again.";
case ZERO_ELIGIBLE -> "Select channels assigned to an AED configuration to refresh.";
};
}

public static Dialog<Void> create(
Window owner,
AedRefreshCoordinator.TargetRefreshResult result,
String diagnostics) {
Dialog<Void> dialog = new Dialog<>();
// Falls back to the application's dialog owner when the caller passes null. The chosen window is
// also the reference for later resizing.
Window referenceOwner = owner != null ? owner : IPTVBoss.getDialogOwner();
IPTVBoss.initDialogOwner(dialog, referenceOwner);
// Non-modal, so the rest of the application stays usable while the results are open.
dialog.initModality(Modality.NONE);
dialog.setTitle("AED Refresh");
dialog.setResizable(true);
dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);

Label heading = new Label(heading(result));
heading.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
heading.setWrapText(true);
// Each total comes from the session result only when there are no per-AED summaries and a session
// result exists. Otherwise the summaries are summed, which gives 0 when both are absent.
int hits = result.aedSummaries().isEmpty() && result.sessionResult() != null
? result.sessionResult().matched() : result.aedSummaries().stream()
.mapToInt(AedRefreshCoordinator.AedSummary::hits).sum();
int misses = result.aedSummaries().isEmpty() && result.sessionResult() != null
? result.sessionResult().noMatch() : result.aedSummaries().stream()
.mapToInt(AedRefreshCoordinator.AedSummary::misses).sum();
int noEvents = result.aedSummaries().isEmpty() && result.sessionResult() != null
? result.sessionResult().hardNoEvents() : result.aedSummaries().stream()
.mapToInt(AedRefreshCoordinator.AedSummary::noEvent).sum();
// pending renders a negative stillPending as Unknown instead of a number.
Label overview = new Label(result.eligibleAedConfigurationCount() + " AEDs   ·   "
+ result.eligibleTargetCount() + " channels\n"
+ hits + " hits   ·   " + misses + " misses   ·   " + noEvents
+ " explicit no-event   ·   " + pending(result.stillPending()) + " still pending");
overview.setWrapText(true);
overview.setStyle("-fx-font-weight: normal; -fx-line-spacing: 5px;");
VBox content = new VBox(12, heading, overview);
content.setPadding(new Insets(8));

Label notice = new Label(notice(result));
notice.setWrapText(true);
notice.setStyle("-fx-font-weight: normal;");
// An empty notice, such as for a completed refresh with nothing pending, adds no label.
if (!notice.getText().isEmpty()) {
content.getChildren().add(notice);
}

if (!result.aedSummaries().isEmpty()) {
TableView<AedRefreshCoordinator.AedSummary> table =
new TableView<>(FXCollections.observableArrayList(result.aedSummaries()));
table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
table.setFixedCellSize(TABLE_ROW_HEIGHT);
// Three rows give 32 + 3 × 30 = 122 px; fifteen rows are capped at ten, giving 332 px.
double initialTableHeight = TABLE_HEADER_HEIGHT
+ Math.min(MAX_INITIAL_TABLE_ROWS, result.aedSummaries().size())
* TABLE_ROW_HEIGHT;
table.setPrefHeight(initialTableHeight);
// The minimum keeps even a one-row table (62 px preferred) at 92 px; otherwise it equals the
// preferred height.
table.setMinHeight(Math.max(COMPACT_TABLE_MIN_HEIGHT, initialTableHeight));

TableColumn<AedRefreshCoordinator.AedSummary, String> aed = column("AED", summary -> {
// Names are compared ignoring case against all summaries, including the row itself. A count above
// one therefore means another AED shares the name, and the id is appended to tell them apart.
boolean duplicate = result.aedSummaries().stream()
.filter(other -> other.aedName().equalsIgnoreCase(summary.aedName())).count() > 1;
return summary.aedName() + (duplicate ? " [" + summary.aedId() + "]" : "");
}, false);
// The custom cell adds a tooltip with the full name, which helps when the column is too narrow to
// show it.
aed.setCellFactory(ignored -> new TableCell<>() {
@Override protected void updateItem(String value, boolean empty) {
super.updateItem(value, empty);
setAlignment(Pos.CENTER_LEFT);
setText(empty ? null : value);
setTooltip(empty || value == null ? null : new Tooltip(value));
}
});
aed.setMinWidth(195);
aed.setPrefWidth(215);
table.getColumns().add(aed);
TableColumn<AedRefreshCoordinator.AedSummary, Integer> channels = column("Channels",
AedRefreshCoordinator.AedSummary::channels, true);
channels.setMinWidth(95);
channels.setPrefWidth(105);
table.getColumns().add(channels);
TableColumn<AedRefreshCoordinator.AedSummary, Integer> hitsColumn = column("Hits",
AedRefreshCoordinator.AedSummary::hits, true);
hitsColumn.setMinWidth(65);
hitsColumn.setPrefWidth(70);
table.getColumns().add(hitsColumn);
TableColumn<AedRefreshCoordinator.AedSummary, Integer> missesColumn = column("Misses",
AedRefreshCoordinator.AedSummary::misses, true);
missesColumn.setMinWidth(68);
missesColumn.setPrefWidth(75);
table.getColumns().add(missesColumn);
TableColumn<AedRefreshCoordinator.AedSummary, Integer> noEventColumn = column("No Event",
AedRefreshCoordinator.AedSummary::noEvent, true);
noEventColumn.setMinWidth(80);
noEventColumn.setPrefWidth(85);
table.getColumns().add(noEventColumn);
TableColumn<AedRefreshCoordinator.AedSummary, Integer> pending = column("Still pending",
AedRefreshCoordinator.AedSummary::stillPending, true);
Label pendingHeading = new Label("Still pending");
pendingHeading.setTooltip(new Tooltip(
"Channels with queued work remaining. A hit or miss can also have a pending retry."));
// The text is cleared and a label is used as the header graphic instead, so the header can carry
// an explanatory tooltip.
pending.setText(null);
pending.setGraphic(pendingHeading);
pending.setMinWidth(105);
pending.setPrefWidth(112);
pending.setCellFactory(ignored -> new TableCell<>() {
@Override protected void updateItem(Integer value, boolean empty) {
super.updateItem(value, empty);
setAlignment(Pos.CENTER_RIGHT);
// Uses pending, so negative counts show as Unknown, right-aligned like the other numeric columns.
setText(empty || value == null ? null : pending(value));
}
});
table.getColumns().add(pending);
TableColumn<AedRefreshCoordinator.AedSummary, String> status = column("Status",
summary -> summary.status(result.admission()), false);
status.setMinWidth(125);
status.setPrefWidth(130);
table.getColumns().add(status);
VBox.setVgrow(table, Priority.ALWAYS);
content.getChildren().add(table);
}

// diagnostics must not be null, since the StringBuilder constructor throws on null. Each summary
// then adds a block with its failed, discarded, superseded and unvisited counts, which the table
// does not show.
StringBuilder detailsText = new StringBuilder(diagnostics);
for (AedRefreshCoordinator.AedSummary row : result.aedSummaries()) {
detailsText.append("\n\n").append(row.aedName())
.append(" [").append(row.aedId()).append("]")
.append("\nFailed: ").append(row.failed())
.append(" | Explicit no-event: ").append(row.noEvent())
.append(" | Discarded: ").append(row.discarded())
.append(" | Superseded: ").append(row.superseded())
.append(" | Not processed: ").append(row.unvisited());
}
TextArea detailsTextArea = new TextArea(detailsText.toString());
detailsTextArea.setEditable(false);
detailsTextArea.setWrapText(true);
detailsTextArea.setPrefRowCount(8);
TitledPane details = new TitledPane("Details", detailsTextArea);
// Starts collapsed and without animation. Every expand or collapse re-fits the dialog to its new
// content through a deferred resize against the reference owner.
details.setExpanded(false);
details.setAnimated(false);
details.expandedProperty().addListener((observable, wasExpanded, expanded) ->
WindowBoundsUtil.resizeDialogToContentLater(dialog, referenceOwner,
WindowBoundsUtil.DIALOG_POLICY));
content.getChildren().add(details);
dialog.getDialogPane().setContent(content);
dialog.getDialogPane().setPrefWidth(820);
// Applies the same window-bounds policy up front that the details listener reuses later.
WindowBoundsUtil.configureDialog(dialog, referenceOwner, WindowBoundsUtil.DIALOG_POLICY);
return dialog;
}

private static <T> TableColumn<AedRefreshCoordinator.AedSummary, T> column(
String title,
Function<AedRefreshCoordinator.AedSummary, T> value,
boolean numeric) {
TableColumn<AedRefreshCoordinator.AedSummary, T> column = new TableColumn<>(title);
// Wraps the computed value in a read-only property for each cell, so the table displays it but
// never writes back to the summary.
column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
column.setPrefWidth(75);
column.setStyle("-fx-font-weight: normal; -fx-padding: 0 10 0 8;"
+ (numeric ? "-fx-alignment: CENTER-RIGHT;" : "-fx-alignment: CENTER-LEFT;"));
return column;
}

private static String pending(int value) {
// Negative counts mark an unknown value, so -1 shows as Unknown and 0 shows as 0.
return value < 0 ? "Unknown" : Integer.toString(value);
}
}
