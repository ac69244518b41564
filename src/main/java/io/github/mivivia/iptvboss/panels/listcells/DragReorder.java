package io.github.mivivia.iptvboss.panels.listcells;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Drag and drop that reorders the rows of one list view: the selected rows are dragged and put
 * in front of the row they are dropped on, or at the end when dropped below the last row. The
 * drag carries the format given, so drops from other lists are refused.
 */
final class DragReorder {

    private DragReorder() {
    }

    /**
     * Installs the drag handlers on the cell. canReorder is asked when a drag starts; afterMove
     * runs after the rows moved, with the moved items.
     */
    static <T> void install(ListCell<T> cell, DataFormat format, java.util.function.BooleanSupplier canReorder,
                            java.util.function.Consumer<List<T>> afterMove) {
        cell.setOnDragDetected(event -> {
            if (cell.isEmpty() || cell.getItem() == null || !canReorder.getAsBoolean()) {
                return;
            }
            Dragboard dragboard = cell.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(format, new ArrayList<>(cell.getListView().getSelectionModel().getSelectedIndices()));
            dragboard.setContent(content);
            event.consume();
        });
        cell.setOnDragOver(event -> {
            if (isOwnDrag(cell, event.getGestureSource()) && event.getDragboard().hasContent(format)) {
                event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
            }
        });
        cell.setOnDragEntered(event -> {
            if (isOwnDrag(cell, event.getGestureSource()) && event.getDragboard().hasContent(format)) {
                cell.setOpacity(0.3);
            }
        });
        cell.setOnDragExited(event -> cell.setOpacity(1));
        cell.setOnDragDropped(event -> {
            if (!isOwnDrag(cell, event.getGestureSource()) || !event.getDragboard().hasContent(format)) {
                return;
            }
            List<T> moved = move(cell.getListView(), cell.isEmpty() ? null : cell.getItem());
            event.setDropCompleted(!moved.isEmpty());
            event.consume();
            if (!moved.isEmpty()) {
                afterMove.accept(moved);
            }
        });
    }

    /**
     * A drag started by a cell of the same list view.
     */
    static boolean isOwnDrag(ListCell<?> cell, Object gestureSource) {
        return gestureSource instanceof ListCell<?> source && source.getListView() == cell.getListView();
    }

    /**
     * Moves the selected items in front of target (to the end when target is null or itself
     * selected and last) and selects them again. Returns the moved items in list order.
     */
    static <T> List<T> move(ListView<T> listView, T target) {
        ObservableList<T> items = listView.getItems();
        ArrayList<T> selected = new ArrayList<>();
        for (T item : items) {
            if (listView.getSelectionModel().getSelectedItems().contains(item)) {
                selected.add(item);
            }
        }
        if (selected.isEmpty() || (target != null && selected.contains(target) && selected.size() == 1)) {
            return List.of();
        }
        // The drop row may be one of the dragged rows; the rows then go in front of the first
        // unselected row after it.
        int targetIndex = target == null ? items.size() : items.indexOf(target);
        while (targetIndex < items.size() && selected.contains(items.get(targetIndex))) {
            targetIndex++;
        }
        T anchor = targetIndex < items.size() ? items.get(targetIndex) : null;
        items.removeAll(selected);
        int insertAt = anchor == null ? items.size() : items.indexOf(anchor);
        items.addAll(insertAt, selected);
        listView.getSelectionModel().clearSelection();
        for (T item : selected) {
            listView.getSelectionModel().select(item);
        }
        return selected;
    }
}
