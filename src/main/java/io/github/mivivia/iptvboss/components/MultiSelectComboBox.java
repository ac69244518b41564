/*
 * Lets the user tick any number of items through a button that toggles a popup holding a filter
 * field and a list of check boxes. The items list fixes display order. selectionState maps each
 * item to its ticked flag and outlives the check boxes, which refreshListView rebuilds on every
 * filter change, popup opening or data change. Every selection change ends in
 * updateSelectedItemsText, which rewrites the comma-joined text property, the button caption and
 * the tooltip. Call addItems or setItems rather than editing getItems directly, because only those
 * resync selectionState and the visible rows.
 */
package io.github.mivivia.iptvboss.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class MultiSelectComboBox<T> extends StackPane {
    private final Button comboButton;
    private final TextField searchField;
    private final ListView<CheckBox> listView;
    private final ContextMenu contextMenu;

    private final ObservableList<T> items;
    private final StringProperty selectedItemsText = new SimpleStringProperty("");
    /**
     * Keyed by item and kept in items order by rebuildSelectionState. A missing key counts as
     * unselected, which is why lookups compare with Boolean.TRUE rather than unboxing.
     */
    private final Map<T, Boolean> selectionState = new LinkedHashMap<>();
    private Tooltip selectedItemsTooltip;
    private Function<T, String> itemLabelProvider = item -> item == null ? "" : item.toString();
    private String searchPromptText = "Filter...";

    public MultiSelectComboBox(double minWidth) {
        items = FXCollections.observableArrayList();

        comboButton = new Button("Select Options");
        comboButton.setMaxWidth(Double.MAX_VALUE);
        comboButton.setWrapText(false);
        comboButton.setTextOverrun(OverrunStyle.ELLIPSIS);

        searchField = new TextField();
        searchField.setPromptText(searchPromptText);
        searchField.textProperty().addListener((obs, oldValue, newValue) -> refreshListView());

        listView = new ListView<>();
        VBox wrapper = new VBox(searchField, new StackPane(listView));
        wrapper.setSpacing(6);
        wrapper.setMinWidth(minWidth);
        wrapper.setPrefWidth(minWidth);
        wrapper.setMaxWidth(minWidth);
        // Index 1 is the StackPane around the list, so the list area, not the filter field, takes
        // any extra height.
        VBox.setVgrow(wrapper.getChildren().get(1), Priority.ALWAYS);

        listView.prefWidthProperty().bind(wrapper.widthProperty());
        listView.minWidthProperty().bind(wrapper.widthProperty());
        listView.maxWidthProperty().bind(wrapper.widthProperty());
        listView.setMinHeight(200);
        listView.setPrefHeight(260);

        contextMenu = new ContextMenu();
        CustomMenuItem customMenuItem = new CustomMenuItem(wrapper);
        // Keeps the popup open while boxes are ticked, so several items can be chosen in one
        // visit.
        customMenuItem.setHideOnClick(false);
        contextMenu.getItems().add(customMenuItem);

        comboButton.setOnAction(e -> {
            if (contextMenu.isShowing()) {
                contextMenu.hide();
            } else {
                // Rows are rebuilt before showing so they reflect selections made through the API
                // while the popup was closed.
                refreshListView();
                contextMenu.show(comboButton, Side.BOTTOM, 0, 0);
                searchField.requestFocus();
            }
        });

        getChildren().add(comboButton);
    }

    /**
     * This is the live list. A direct edit is not followed by a resync of selectionState or the
     * rows, so an item added this way counts as unselected until addItems or setItems rebuilds the
     * map.
     */
    public ObservableList<T> getItems() {
        return items;
    }

    public void addItems(ObservableList<T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        for (T item : newItems) {
            // Duplicates, judged by equals, are skipped, so re-adding an item keeps its single row
            // and its current tick.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        rebuildSelectionState();
        refreshListView();
    }

    /**
     * Returns a fresh list in items order, not in the order the items were ticked.
     */
    public ObservableList<T> getSelectedItems() {
        ObservableList<T> selected = FXCollections.observableArrayList();
        for (T item : items) {
            if (Boolean.TRUE.equals(selectionState.get(item))) {
                selected.add(item);
            }
        }
        return selected;
    }

    public StringProperty selectedItemsTextProperty() {
        return selectedItemsText;
    }

    public String getSelectedItemsText() {
        return selectedItemsText.get();
    }

    public void setItemsAsSelected(ObservableList<T> selectedItems) {
        if (selectedItems == null) {
            return;
        }

        for (T item : selectedItems) {
            setItemAsSelected(item);
        }
    }

    public void setItemAsSelected(T item) {
        if (item == null) {
            return;
        }

        // An item that is in items but not yet in the map is registered first. An item outside
        // items is ignored, so the selection never names something the list does not hold.
        if (!selectionState.containsKey(item) && items.contains(item)) {
            selectionState.put(item, false);
        }

        if (selectionState.containsKey(item)) {
            selectionState.put(item, true);
            updateSelectedItemsText();
            refreshListView();
        }
    }

    public void setItems(ObservableList<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Example: with items [A, B] and A ticked, setItems([A, C]) leaves A ticked, adds C
        // unticked and drops B along with its selection.
        rebuildSelectionState();
        refreshListView();
    }

    public void clearSelection() {
        for (T item : selectionState.keySet()) {
            selectionState.put(item, false);
        }
        updateSelectedItemsText();
        refreshListView();
    }

    public void setItemLabelProvider(Function<T, String> itemLabelProvider) {
        // A null provider falls back to toString, so getItemLabel never meets a missing function.
        this.itemLabelProvider = itemLabelProvider == null ? (item -> item == null ? "" : item.toString()) : itemLabelProvider;
        updateSelectedItemsText();
        refreshListView();
    }

    public void setSearchPromptText(String searchPromptText) {
        this.searchPromptText = searchPromptText == null ? "Filter..." : searchPromptText;
        this.searchField.setPromptText(this.searchPromptText);
    }

    public void setCollapsedMaxWidth(double maxWidth) {
        // NaN or a non-positive width removes the cap. Otherwise long captions are cut with an
        // ellipsis at that width.
        if (Double.isNaN(maxWidth) || maxWidth <= 0) {
            comboButton.setMaxWidth(Double.MAX_VALUE);
            return;
        }
        comboButton.setMaxWidth(maxWidth);
    }

    private void rebuildSelectionState() {
        // Copy first, because the map is cleared before the new entries are written.
        Map<T, Boolean> previousState = new LinkedHashMap<>(selectionState);
        selectionState.clear();
        for (T item : items) {
            selectionState.put(item, Boolean.TRUE.equals(previousState.get(item)));
        }
        updateSelectedItemsText();
    }

    private void refreshListView() {
        listView.getItems().clear();
        String filterText = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();

        for (T item : items) {
            if (!matchesFilter(item, filterText)) {
                continue;
            }

            CheckBox checkBox = new CheckBox(getItemLabel(item));
            // The initial tick is set before the listener is attached, so building a row does not
            // write back into selectionState.
            checkBox.setSelected(Boolean.TRUE.equals(selectionState.get(item)));
            // The listener captures the item, not a row index, so ticking stays correct whatever
            // filter produced the row.
            checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                selectionState.put(item, isSelected);
                updateSelectedItemsText();
            });
            listView.getItems().add(checkBox);
        }

        updateSelectedItemsText();
    }

    private boolean matchesFilter(T item, String filterText) {
        if (filterText == null || filterText.isEmpty()) {
            return true;
        }
        // Case-insensitive substring match on the label. filterText arrives trimmed and
        // lower-cased, so typing " NEW " matches the label "Newsroom".
        return getItemLabel(item).toLowerCase().contains(filterText);
    }

    private String getItemLabel(T item) {
        String label = itemLabelProvider.apply(item);
        // A provider returning null is treated as an empty label, which then matches only an empty
        // filter.
        return label == null ? "" : label;
    }

    private void updateSelectedItemsText() {
        StringBuilder selectedItems = new StringBuilder();
        int selectedCount = 0;
        String firstSelected = null;
        for (T item : items) {
            if (Boolean.TRUE.equals(selectionState.get(item))) {
                if (!selectedItems.isEmpty()) {
                    selectedItems.append(", ");
                }
                String label = getItemLabel(item);
                selectedItems.append(label);
                if (firstSelected == null) {
                    firstSelected = label;
                }
                selectedCount++;
            }
        }
        selectedItemsText.set(selectedItems.toString());
        // Example: ticking Alpha and Beta gives the text "Alpha, Beta" and the caption "2
        // selected". With only Alpha ticked, the caption is "Alpha".
        if (selectedCount == 0) {
            comboButton.setText("Select Options");
        } else if (selectedCount == 1) {
            comboButton.setText(firstSelected);
        } else {
            comboButton.setText(selectedCount + " selected");
        }
        updateTooltip();
    }

    private void updateTooltip() {
        String tooltipText = selectedItemsText.get();
        // A blank text removes the tooltip, including when the only ticked item has an empty
        // label.
        if (tooltipText == null || tooltipText.isBlank()) {
            comboButton.setTooltip(null);
            selectedItemsTooltip = null;
            return;
        }

        // One Tooltip instance is reused across updates and only recreated after it has been
        // dropped.
        if (selectedItemsTooltip == null) {
            selectedItemsTooltip = new Tooltip(tooltipText);
        } else {
            selectedItemsTooltip.setText(tooltipText);
        }
        comboButton.setTooltip(selectedItemsTooltip);
    }
}
