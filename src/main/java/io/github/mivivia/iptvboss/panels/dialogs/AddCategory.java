/*
 * Shows a blocking dialog that asks for a category name. On OK with a non-empty name that no item
 * in the list view already uses (compared ignoring case), it builds a LIVE Category, appends it to
 * the list's items and refreshes the view. getCategory then returns that category, or null when
 * nothing was added.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddCategory {

    /**
     * Set only when the constructor added a new category; it stays null on cancel, empty input or
     * a duplicate name.
     */
    private Category category;

    public AddCategory(ListView<Category> categoriesList, int sourceId) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input inside the dialog restarts the application-wide transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
            IPTVBoss.getTransition().playFromStart();
        });

        dialog.setTitle(new TextFormatter().format("dialogs.addCategory"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label projectNameLabel = new Label(new TextFormatter().format("dialogs.categoryName"));
        TextField categoryName = new TextField();
        HBox addProject = new HBox(projectNameLabel, categoryName);
        addProject.setSpacing(10);
        addProject.setAlignment(Pos.CENTER_LEFT);
        VBox layoutNameBox = new VBox(addProject);

        VBox pane = new VBox(layoutNameBox);
        pane.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);
        // Deferred so the focus request runs after showAndWait has opened the dialog.
        Platform.runLater(categoryName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            if (!categoryName.getText().isEmpty()) {
                String name = categoryName.getText();
                if (!name.isEmpty()) {
                    boolean exists = false;
                    // Linear case-insensitive scan, so "News" is rejected when "news" already
                    // exists.
                    for (Category category : categoriesList.getItems()) {
                        if (category.getName().equalsIgnoreCase(name)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // This assigns the field, since the loop variable is out of scope here.
                        // The current item count is passed, so with 4 items it is 4, which is the
                        // index the category gets once appended.
                        category = new Category(Category.Type.LIVE, name, name, "", true, categoriesList.getItems().size(), sourceId, false, false, -200);
                        categoriesList.getItems().add(category);
                        categoriesList.refresh();
                    }
                }
            }
        }
    }

    public Category getCategory() {
        return category;
    }
}
