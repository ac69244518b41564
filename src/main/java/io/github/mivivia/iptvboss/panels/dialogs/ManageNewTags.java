/*
 * Shows a blocking dialog, from its constructor, for managing the EPG manager's new-tag rules and
 * the new and live tag display formats. The table wraps the EPG manager's own tag list. Add and
 * Remove update the manager and the database, then call updateTableView to refresh the table. Each
 * format field saves to the config when Enter is pressed or its restore button is used. After the
 * dialog closes with a result, every tag from the manager is written to the database, and both
 * format fields are stored in the config as part of that same loop.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.NewTag;
import io.github.mivivia.iptvboss.panels.listcells.NewTagCell;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ManageNewTags {

	/**
	 * One table is reused across refreshes, so its columns must be created only once.
	 */
	private final TableView<NewTag> tableView = new TableView<>();
	/**
	 * Set after the first updateTableView so later refreshes do not add a second set of columns.
	 */
	private boolean firstTableViewUpdateCompleted = false;

	public ManageNewTags() {
		Dialog<ButtonType> dialog = new Dialog<>();
		IPTVBoss.initDialogOwner(dialog);
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle(new TextFormatter().format("dialogs.manageNewTags"));
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

		Button addNewTag = new Button(new TextFormatter().format("dialogs.addNewTag"));
        // New tags start with a default matcher and type, check only the title, and mark sports as
        // live. The tag goes to the manager first, and its id comes from the database insert.
        addNewTag.setOnAction(e -> {
            NewTag newTag = new NewTag();
            newTag.setKey(new TextFormatter().format("dialogs.defaultTagText"));
            newTag.setType("NEW");
            newTag.setSportsAreLive(true);
            newTag.setCheckTitle(true);
            newTag.setCheckSubtitle(false);
            newTag.setCheckDescription(false);
            IPTVBoss.getEpgManger().addNewTag(newTag);
            int id = IPTVBoss.getDatabase().addNewTag(newTag);
            newTag.setId(id);
            updateTableView();
        });

        Button removeNewTag = new Button(new TextFormatter().format("dialogs.removeNewTag"));
        removeNewTag.setOnAction(e -> {
            // Does nothing when no row is selected. Otherwise the tag is removed from both the
            // manager and the database.
            NewTag newTag = tableView.getSelectionModel().getSelectedItem();
            if (newTag != null) {
                IPTVBoss.getEpgManger().removeNewTag(newTag);
                IPTVBoss.getDatabase().removeNewTag(newTag);
                updateTableView();
            }
        });

        // Fills the table and creates its columns before the layout is built.
        updateTableView();
        HBox buttons = new HBox(addNewTag, removeNewTag);
        buttons.setSpacing(25);

        Button restoreNewTag = new Button(new TextFormatter().format("dialogs.restoreDefaultTags"));
        HBox restoreNewTagBox = new HBox(restoreNewTag);
        restoreNewTagBox.setAlignment(Pos.CENTER_LEFT);

        Label newTagLabel = new Label(new TextFormatter().format("dialogs.newTagFormat"));
        TextField newTagFormat = new TextField("");
        newTagFormat.setMaxWidth(200);
        // The key handler is installed before the config value is set. setText fires no key event,
        // so loading the value does not save it back.
        setupSaveOnEnter(newTagFormat, true);
        newTagFormat.setText(IPTVBoss.getConfig().getNewTag());
        VBox newTagVBox = new VBox(newTagLabel, newTagFormat);
        HBox newTagBox = new HBox(newTagVBox, restoreNewTagBox);
        newTagBox.setSpacing(10);

        // Restoring writes the default to the config and to the field at once, with no
        // confirmation.
        restoreNewTag.setOnAction(e -> {
            IPTVBoss.getConfig().setNewTag("\u1d3a\u1d49\u02b7");
            newTagFormat.setText("\u1d3a\u1d49\u02b7");
        });

        Button restoreLiveTag = new Button(new TextFormatter().format("dialogs.restoreDefaultTags"));
        HBox restoreLiveTagBox = new HBox(restoreLiveTag);
        restoreLiveTagBox.setAlignment(Pos.CENTER_LEFT);

        Label liveTagLabel = new Label(new TextFormatter().format("dialogs.liveTagFormat"));
        TextField liveTagFormat = new TextField("");
        liveTagFormat.setMaxWidth(200);
        setupSaveOnEnter(liveTagFormat, false);
        liveTagFormat.setText(IPTVBoss.getConfig().getLiveTag());
        VBox liveTagVBox = new VBox(liveTagLabel, liveTagFormat);
        HBox liveTagBox = new HBox(liveTagVBox, restoreLiveTagBox);
        liveTagBox.setSpacing(10);

        restoreLiveTag.setOnAction(e -> {
            IPTVBoss.getConfig().setLiveTag("\u1d38\u1da6\u1d5b\u1d49");
            liveTagFormat.setText("\u1d38\u1da6\u1d5b\u1d49");
        });
        
        VBox content = new VBox(buttons, tableView, newTagBox, liveTagBox);
        content.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        dialog.getDialogPane().setContent(content);

        // The focus request is deferred until the dialog is showing.
        Platform.runLater(tableView::requestFocus);

        // Blocks until the dialog closes. Table edits were made on the manager's tag objects, so
        // each tag is persisted here.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            for (NewTag newTag : IPTVBoss.getEpgManger().getNewTags()) {
                IPTVBoss.getDatabase().updateNewTag(newTag);
                IPTVBoss.getConfig().setNewTag(newTagFormat.getText());
                IPTVBoss.getConfig().setLiveTag(liveTagFormat.getText());
            }
        }
	}
	
	private void updateTableView() {
		// Layout settings are reapplied on every refresh, and they do not depend on the guard
		// below.
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		tableView.setPrefHeight(250);
		tableView.setPrefWidth(700);
		// FXCollections.observableList wraps the manager's list without copying it. Adds and
		// removes made through the manager do not notify this wrapper, so it is rebuilt after each
		// change.
		tableView.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getNewTags()));
        tableView.setEditable(true);
        if (!firstTableViewUpdateCompleted) {
            TableColumn<NewTag, String> keyColumn = new TableColumn<>("Matcher");
            keyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
            keyColumn.setEditable(true);
            keyColumn.setCellFactory(param -> new NewTagCell(true));
            // The edit is written to the item at the edited row's position in the table's current
            // items.
            keyColumn.setOnEditCommit(t -> (t.getTableView().getItems().get(t.getTablePosition().getRow())).setKey(t.getNewValue()));

            TableColumn<NewTag, String> typeCol = new TableColumn<>("Type");
            typeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
            typeCol.setEditable(true);
            typeCol.setCellFactory(param -> new NewTagCell(false));
            typeCol.setOnEditCommit(t -> (t.getTableView().getItems().get(t.getTablePosition().getRow())).setType(t.getNewValue()));

            TableColumn<NewTag, Boolean> sportAreLiveCol = new TableColumn<>("Always Mark\nSports As Live");
            sportAreLiveCol.setCellValueFactory(new PropertyValueFactory<>("sportsAreLive"));
            sportAreLiveCol.setCellFactory(tc -> new CheckBoxTableCell<>());
            
            TableColumn<NewTag, Boolean> checkTitleCol = new TableColumn<>("Check\nTitle");
            checkTitleCol.setCellValueFactory(new PropertyValueFactory<>("checkTitle"));
            checkTitleCol.setCellFactory(tc -> new CheckBoxTableCell<>());
            
            TableColumn<NewTag, Boolean> checkSubtitleCol = new TableColumn<>("Check\nSubTitle");
            checkSubtitleCol.setCellValueFactory(new PropertyValueFactory<>("checkSubtitle"));
            checkSubtitleCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            TableColumn<NewTag, Boolean> checkDescriptionCol = new TableColumn<>("Check\nDescription");
            checkDescriptionCol.setCellValueFactory(new PropertyValueFactory<>("checkDescription"));
            checkDescriptionCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            ObservableList<TableColumn<NewTag, ?>> columns = tableView.getColumns();
            columns.add(keyColumn);
            columns.add(typeCol);
            columns.add(sportAreLiveCol);
            columns.add(checkTitleCol);
            columns.add(checkSubtitleCol);
            columns.add(checkDescriptionCol);

            firstTableViewUpdateCompleted = true;
        }
	}
	
	/**
	 * The newTag flag selects which config setting the field's text is saved to when Enter is
	 * pressed.
	 */
	private void setupSaveOnEnter(TextField textField, boolean newTag) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
            	if (newTag) {
            		IPTVBoss.getConfig().setNewTag(textField.getText());
            	} else {
            		IPTVBoss.getConfig().setLiveTag(textField.getText());
            	}
            }
        });
    }
}
