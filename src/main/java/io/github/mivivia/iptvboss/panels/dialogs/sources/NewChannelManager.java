/*
 * Fills three linked controls: choosing a layout refills the group list through updateGroups, and
 * selecting a group refills the category list through updateCategories. Whether a category is in
 * the selected group's new-channel set is shown through the cell's style id. A right click flips
 * that membership for every selected category, writes the group to the database, and repaints the
 * cells. The layout group objects themselves hold the state, so the change shows as soon as the
 * list is refreshed.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Dialog for choosing, per layout group, the source categories whose new channels a sync adds to
 * that group. Only categories of the group's type are listed, and linked groups (which follow
 * their template) are left out. Each right click is saved at once, so OK only closes the dialog.
 */
public class NewChannelManager {

    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final ListView<LayoutGroup> groupListView = new ListView<>();
    private final ListView<Category> categoryListView = new ListView<>();

    public NewChannelManager(Layout selectedLay) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.newChannelManager"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label layoutLabel = new Label(new TextFormatter().format("layoutEditor.layout"));
        selectedLayout.setPrefWidth(155);
        // With no layout passed in, the first layout is preselected.
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (selectedLay != null) {
            selectedLayout.getSelectionModel().select(selectedLay);
        } else {
            selectedLayout.getSelectionModel().select(0);
        }
        // Changing the layout replaces the group list, which in turn refills the categories.
        selectedLayout.setOnAction(event -> updateGroups());
        VBox layoutBox = new VBox(layoutLabel, selectedLayout);

        groupListView.setCellFactory(param -> new ListCell<>() {
            @Override
            public void updateItem(LayoutGroup item, boolean empty) {
                super.updateItem(item, empty);
                // Each group is shown with its type, because the type decides which categories it
                // can take.
                setText(item == null || empty ? "" : item.getName() + " (" + item.getType() + ")");
            }
        });
        // Each change of group selection rebuilds the category list for the new group.
        groupListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateCategories());

        // Multiple selection lets one right click toggle several categories at once.
        categoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        categoryListView.setCellFactory(param -> new ListCell<>() {
            @Override
            public void updateItem(Category item, boolean empty) {
                super.updateItem(item, empty);
                // Every cell is set bold; the enabled or disabled look comes from the id set
                // below.
                setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
                if (item != null && !empty) {
                    Source source = IPTVBoss.getSourceManager().getSource(item.getSourceId());
                    // A category whose source cannot be found is shown without the source prefix.
                    setText((source == null ? "" : source.getName() + " - ") + item.getName());
                    LayoutGroup group = groupListView.getSelectionModel().getSelectedItem();
                    // The cell id picks the enabled or disabled text style for the selected group.
                    setId(group != null && group.getNewChannelCategories().contains(item) ? "enabledcategorytext" : "disabledcategorytext");
                } else {
                    setText("");
                }
            }
        });
        // Right click toggles the selected categories for the selected group.
        categoryListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                LayoutGroup group = groupListView.getSelectionModel().getSelectedItem();
                if (group != null) {
                    for (Category category : categoryListView.getSelectionModel().getSelectedItems()) {
                        // Each selected category flips independently: remove returns true if the
                        // category was present, otherwise it is added. For example, if A is in the
                        // set and B is not, A is removed and B is added.
                        if (!group.getNewChannelCategories().remove(category)) {
                            group.getNewChannelCategories().add(category);
                        }
                    }
                    // The group is saved once per click, after all the toggles.
                    IPTVBoss.getDatabase().updateLayoutGroup(group);
                    // A refresh is needed because the items themselves are unchanged; only the
                    // style ids the cells compute need to be redone.
                    categoryListView.refresh();
                }
            }
        });

        // Fills the group list for the preselected layout before the content is assembled.
        updateGroups();
        VBox groupsBox = new VBox(new Label(new TextFormatter().format("layoutEditor.groups")), groupListView);
        VBox categoriesBox = new VBox(new Label("Source Categories"), categoryListView);
        HBox lists = new HBox(groupsBox, categoriesBox);
        lists.setSpacing(15);
        VBox content = new VBox(layoutBox, lists);
        content.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(content);
        // Focus is requested after the dialog is shown so that it lands on the group list.
        Platform.runLater(groupListView::requestFocus);
        // Every change is already saved.
        dialog.showAndWait();
    }

    /**
     * Lists the selected layout's groups except linked ones, and gives an empty list when no
     * layout is selected. The category list is then rebuilt because the group selection may have
     * changed.
     */
    private void updateGroups() {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout != null) {
            for (LayoutGroup group : layout.getLayoutGroups()) {
                if (!(group instanceof LinkedLayoutGroup)) {
                    groups.add(group);
                }
            }
        }
        groupListView.setItems(FXCollections.observableList(groups));
        updateCategories();
    }

    /**
     * Collects categories of the selected group's type from every source, in source order and then
     * category order. With no group selected the list is empty.
     */
    private void updateCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        LayoutGroup group = groupListView.getSelectionModel().getSelectedItem();
        if (group != null) {
            for (Source source : IPTVBoss.getSourceManager().getSources()) {
                for (Category category : source.getCategories()) {
                    if (category.getType() == group.getType()) {
                        categories.add(category);
                    }
                }
            }
        }
        categoryListView.setItems(FXCollections.observableList(categories));
    }
}
