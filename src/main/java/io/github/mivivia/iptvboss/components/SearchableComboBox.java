/*
 * Offers a single choice through a button that opens a popup with a filter field and a list. Each
 * item is shown through a label provider, and the pick is written into the selectedItem property,
 * whose listener keeps the button caption in step. Mouse clicks, Enter and Space commit the
 * highlighted row. Enter can fall back to the first visible match, and Enter or Space can use an
 * item built from the typed text when a custom item factory is set. Selections are resolved to the
 * equal instance held in items. An opening handler and an Enter handler let callers react when the
 * popup opens and when a choice is confirmed.
 */
package io.github.mivivia.iptvboss.components;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class SearchableComboBox<T> extends StackPane {
    private final Button comboButton;
    private final TextField searchField;
    private final ListView<T> listView;
    private final ContextMenu contextMenu;

    private final ObservableList<T> items;
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>();
    private Function<T, String> itemLabelProvider = item -> item == null ? "" : item.toString();
    /**
     * When null, only values already in items can be selected. When set, typed text and unlisted
     * values may become the selection.
     */
    private Function<String, T> customItemFactory;
    private Runnable openingHandler;
    private Runnable enterPressedHandler;
    /**
     * Set by a mouse pick and cleared whenever the popup opens or Enter uses it. Only the button's
     * key filter reads it.
     */
    private boolean mouseSelectionArmed;
    private String searchPromptText = "Filter...";

    public SearchableComboBox(double minWidth) {
        items = FXCollections.observableArrayList();

        comboButton = new Button("Select Option");
        comboButton.setMaxWidth(Double.MAX_VALUE);
        comboButton.getStyleClass().add("searchable-combo-button");

        contextMenu = new ContextMenu();

        searchField = new TextField();
        searchField.setPromptText(searchPromptText);
        searchField.getStyleClass().add("searchable-combo-search-field");
        searchField.textProperty().addListener((obs, oldValue, newValue) -> refreshListView());

        listView = new ListView<>();
        listView.getStyleClass().add("searchable-combo-list");
        // Cells render labels only and clear any graphic, so reused cells keep no stale content.
        // Empty rows show blank text.
        listView.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(null);
                setText(empty || item == null ? "" : getItemLabel(item));
            }
        });
        listView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                // Takes the list's own selection, which a primary click on a row has moved to that
                // row.
                T item = listView.getSelectionModel().getSelectedItem();
                if (item != null) {
                    setSelectedItem(item);
                    mouseSelectionArmed = true;
                    hidePopupAndRestoreFocus();
                }
            }
        });
        listView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter commits, falls back to the first visible row and runs the Enter handler.
                // Space commits only a highlighted row and runs no handler.
                commitKeyboardSelection(true, true);
                event.consume();
            } else if (event.getCode() == KeyCode.SPACE) {
                commitKeyboardSelection(false, false);
                event.consume();
            }
        });
        searchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter in the filter field acts like Enter in the list, so typing and pressing
                // Enter picks the first match without touching the list.
                commitKeyboardSelection(true, true);
                event.consume();
            }
        });

        VBox wrapper = new VBox(searchField, new StackPane(listView));
        wrapper.setSpacing(6);
        wrapper.setMinWidth(minWidth);
        wrapper.setPrefWidth(minWidth);
        wrapper.setMaxWidth(minWidth);
        VBox.setVgrow(wrapper.getChildren().get(1), Priority.ALWAYS);

        listView.prefWidthProperty().bind(wrapper.widthProperty());
        listView.minWidthProperty().bind(wrapper.widthProperty());
        listView.maxWidthProperty().bind(wrapper.widthProperty());
        listView.setMinHeight(200);
        listView.setPrefHeight(260);

        CustomMenuItem customMenuItem = new CustomMenuItem(wrapper);
        customMenuItem.setHideOnClick(false);
        contextMenu.getItems().add(customMenuItem);

        comboButton.setOnAction(e -> {
            if (contextMenu.isShowing()) {
                contextMenu.hide();
            } else {
                // Cleared on each opening so only a mouse pick from the popup just shown arms the
                // Enter shortcut.
                mouseSelectionArmed = false;
                // Runs before the rows are rebuilt, so a handler that replaces items is reflected
                // in the list about to be shown.
                if (openingHandler != null) {
                    openingHandler.run();
                }
                refreshListView();
                contextMenu.show(comboButton, Side.BOTTOM, 0, 0);
                searchField.requestFocus();
            }
        });
        // After a mouse pick, the next Enter on the button fires the enter handler instead of reopening the popup
        comboButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // With the popup showing, Enter belongs to the filter field or list. Clearing the flag
            // means only the first Enter after a mouse pick runs the handler.
            if (event.getCode() == KeyCode.ENTER && !contextMenu.isShowing() && mouseSelectionArmed && enterPressedHandler != null) {
                mouseSelectionArmed = false;
                enterPressedHandler.run();
                event.consume();
            }
        });

        selectedItem.addListener((obs, oldValue, newValue) -> updateSelectedItemText());
        updateSelectedItemText();

        getChildren().add(comboButton);
    }

    public ObservableList<T> getItems() {
        return items;
    }

    public ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    public T getSelectedItem() {
        return selectedItem.get();
    }

    public void setSelectedItem(T item) {
        if (item == null) {
            clearSelection();
            return;
        }

        // If items holds an element equal to the argument, that stored instance becomes the value,
        // so the indexOf lookup in refreshListView finds it.
        T resolvedItem = resolveItem(item);
        // An unlisted value is kept only when a custom item factory is set. Otherwise the call is
        // ignored and the current selection stays.
        if (resolvedItem == null) {
            if (customItemFactory != null) {
                selectedItem.set(item);
                refreshListView();
            }
            return;
        }

        selectedItem.set(resolvedItem);
        refreshListView();
    }

    public void setItems(ObservableList<T> newItems) {
        T previouslySelected = selectedItem.get();
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // The old selection survives only if an equal item is in the new list. Otherwise
        // resolveItem yields null and the selection clears, even for a custom item.
        if (previouslySelected != null) {
            selectedItem.set(resolveItem(previouslySelected));
        } else if (selectedItem.get() != null && !items.contains(selectedItem.get())) {
            selectedItem.set(null);
        }
        refreshListView();
    }

    public void clearSelection() {
        selectedItem.set(null);
        refreshListView();
    }

    public void setItemLabelProvider(Function<T, String> itemLabelProvider) {
        this.itemLabelProvider = itemLabelProvider == null ? (item -> item == null ? "" : item.toString())
                : itemLabelProvider;
        updateSelectedItemText();
        refreshListView();
    }

    public void setCustomItemFactory(Function<String, T> customItemFactory) {
        this.customItemFactory = customItemFactory;
    }

    public void setOnOpening(Runnable openingHandler) {
        this.openingHandler = openingHandler;
    }

    public void setOnEnterPressed(Runnable enterPressedHandler) {
        this.enterPressedHandler = enterPressedHandler;
    }

    public void setSearchPromptText(String searchPromptText) {
        this.searchPromptText = searchPromptText == null ? "Filter..." : searchPromptText;
        this.searchField.setPromptText(this.searchPromptText);
    }

    private void refreshListView() {
        ObservableList<T> filteredItems = FXCollections.observableArrayList();
        String filterText = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();

        for (T item : items) {
            if (matchesFilter(item, filterText)) {
                filteredItems.add(item);
            }
        }

        // A new filtered list is installed each time instead of filtering in place, so the search
        // never alters items itself.
        listView.setItems(filteredItems);

        // Keeps the list highlight on the current value when it is visible. Clearing it otherwise
        // means Enter falls back to the first visible row.
        if (selectedItem.get() != null) {
            int selectedIndex = filteredItems.indexOf(selectedItem.get());
            if (selectedIndex >= 0) {
                listView.getSelectionModel().select(selectedIndex);
            } else {
                listView.getSelectionModel().clearSelection();
            }
        } else {
            listView.getSelectionModel().clearSelection();
        }

        updateSelectedItemText();
    }

    private boolean matchesFilter(T item, String filterText) {
        if (filterText == null || filterText.isEmpty()) {
            return true;
        }
        // Case-insensitive substring match against the label, with filterText already trimmed and
        // lower-cased.
        return getItemLabel(item).toLowerCase().contains(filterText);
    }

    private String getItemLabel(T item) {
        String label = itemLabelProvider.apply(item);
        return label == null ? "" : label;
    }

    private void updateSelectedItemText() {
        T currentSelected = selectedItem.get();
        if (currentSelected == null) {
            comboButton.setText("Select Option");
        } else {
            comboButton.setText(getItemLabel(currentSelected));
        }
    }

    /**
     * Example: typing "ne" leaves [News, Network] visible with no highlight, and Enter selects
     * News, hides the popup and runs the Enter handler. Space there commits nothing from the list.
     * If a factory is set, Space, or Enter when no row is visible, passes the trimmed text "ne" to
     * the factory.
     */
    private void commitKeyboardSelection(boolean invokeEnterHandler, boolean selectFirstMatch) {
        T item = listView.getSelectionModel().getSelectedItem();
        if (item == null && selectFirstMatch && !listView.getItems().isEmpty()) {
            listView.getSelectionModel().selectFirst();
            item = listView.getSelectionModel().getSelectedItem();
        }

        if (item != null) {
            setSelectedItem(item);
            hidePopupAndRestoreFocus();
            if (invokeEnterHandler && enterPressedHandler != null) {
                enterPressedHandler.run();
            }
            return;
        }

        if (customItemFactory != null) {
            // Blank text never reaches the factory, and a null factory result leaves the popup
            // open and the selection unchanged.
            String customValue = searchField.getText() == null ? "" : searchField.getText().trim();
            if (!customValue.isEmpty()) {
                T customItem = customItemFactory.apply(customValue);
                if (customItem != null) {
                    // Goes through setSelectedItem, so a factory result equal to a listed item is
                    // swapped for that listed instance.
                    setSelectedItem(customItem);
                    hidePopupAndRestoreFocus();
                    if (invokeEnterHandler && enterPressedHandler != null) {
                        enterPressedHandler.run();
                    }
                }
            }
        }
    }

    private void hidePopupAndRestoreFocus() {
        contextMenu.hide();
        // Focus is requested later with runLater so it takes effect after the popup's hide has
        // been processed.
        Platform.runLater(comboButton::requestFocus);
    }

    /**
     * Linear search by equals that returns the stored instance, or null when nothing matches. Null
     * entries are skipped, and a null argument matches nothing.
     */
    private T resolveItem(T item) {
        for (T existingItem : items) {
            if (existingItem != null && existingItem.equals(item)) {
                return existingItem;
            }
        }
        return null;
    }
}
