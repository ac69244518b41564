/*
 * Dialog pairing a layout picker with a list of every source. Each source is painted enabled or
 * disabled depending on whether its id is in the picked layout's new-source-categories list. A
 * right-click flips that membership for the selected sources and saves the layout at once, so
 * closing with OK saves nothing more. Picking another layout only repaints the list, because the
 * cells read the current selection each time they update.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class NewCategoryManager {

    /**
     * Holds a user number, an enabled flag and a name; only the flag can change after
     * construction.
     */
    public static class LayoutUser {
        private final int userId;
        private boolean enabled;
        private final String name;

        protected LayoutUser(int id, boolean enabled, String name) {
            this.userId = id;
            this.enabled = enabled;
            this.name = name;
        }

        public int getUserId() {
            return userId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Kept as fields so the cell factory and the click handlers read the same picker and list.
     */
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final ListView<Source> sourceListView;

    public NewCategoryManager(Layout selectedLay) {
        // Create a new dialog
        Dialog<ButtonType> dialog = new Dialog<>();

        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.newCategoryManager"));  // Set title
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // Create the layout selector and the source list

        Label SourceLabel = new Label(new TextFormatter().format("layoutEditor.layout"));

        selectedLayout.setPrefWidth(155);
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));

        // Opens on the layout passed in, or on the first layout when none is given.
        if (selectedLayout.getSelectionModel() != null) {
            if (selectedLay != null) {
                selectedLayout.getSelectionModel().select(selectedLay);
            } else {
                selectedLayout.getSelectionModel().select(0);
            }
        }

        VBox layoutBox = new VBox(SourceLabel, selectedLayout);

        Label usersLabel = new Label(new TextFormatter().format("menus.sources"));
        sourceListView = new ListView<>();
        sourceListView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        sourceListView.setCellFactory(param -> new ListCell<>() {
            @Override
            public void updateItem(Source item, boolean empty) {
                super.updateItem(item, empty);
                // The bold font is set on every update, empty cells included, because ListView
                // reuses cells.
                setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
                if (item != null) {
                    setText(item.getName());
                    Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
                    // The CSS id decides how the row is styled. With no layout picked, every
                    // source shows as disabled.
                    if (layout != null && layout.getNewSourceCategories().contains(item.getSourceId())) {
                        setId("enabledcategorytext");
                    } else {
                        setId("disabledcategorytext");
                    }
                } else {
                    // Reused cells that become empty are blanked so they don't keep an earlier
                    // source's name.
                    setText("");
                }
            }
        });

        // Switching layouts changes no data, but a refresh is needed so the cells re-read the new
        // layout's list.
        selectedLayout.setOnAction(event -> sourceListView.refresh());

        // Right click toggles new-category handling of the selected sources for the chosen layout
        sourceListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<Source> sources = sourceListView.getSelectionModel().getSelectedItems();
                if (sources != null) {
                    Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
                    if (layout != null) {
                        for (Source source : sources) {
                            if (layout.getNewSourceCategories().contains(source.getSourceId())) {
                                // Boxing picks remove(Object), so the id value itself is removed.
                                // With the list [5, 2] and source id 2, remove(2) would be read as
                                // index 2 and go past the end, while Integer.valueOf(2) removes
                                // the element 2.
                                layout.getNewSourceCategories().remove(Integer.valueOf(source.getSourceId()));
                            } else {
                                layout.getNewSourceCategories().add(source.getSourceId());
                            }
                        }
                        // Saved once after every selected source is toggled, then repainted to
                        // show the new states.
                        IPTVBoss.getDatabase().updateLayout(layout);
                        sourceListView.refresh();
                    }
                }
            }
        });

        VBox vBox = new VBox(usersLabel, sourceListView);
        VBox content = new VBox(layoutBox, vBox);

        content.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(content);

        Platform.runLater(vBox::requestFocus);

        // The button result is ignored because every change was already written to the database
        // when it was made.
        dialog.showAndWait();
    }

    /**
     * A user is enabled when its user number appears anywhere in the layout's enabled-user list.
     * Example: a list of [4] with users 2 and 4 yields user 2 disabled and user 4 enabled.
     */
    private ArrayList<LayoutUser> getLayoutUsers(Layout layout) {
        ArrayList<LayoutUser> layoutUsers = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            boolean userEnabled = false;
            for (Integer integer : layout.getEnabledUsersArray()) {
                int match = integer;
                if (match == user.getUserNumber()) {
                    userEnabled = true;
                    break;
                }
            }
            layoutUsers.add(new LayoutUser(user.getUserNumber(), userEnabled, user.getUserName()));
        }

        return layoutUsers;
    }
}
