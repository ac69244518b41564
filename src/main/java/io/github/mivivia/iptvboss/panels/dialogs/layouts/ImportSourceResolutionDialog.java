/*
 * Asks the user how a source found in imported data should be resolved: map it onto one of the
 * existing sources, or import it as a new source. For Xtream Codes sources, or URLs containing
 * "username", importing new needs a username and password; these are written into the import
 * source before the dialog returns. Two runnables, re-run by listeners, keep the enabled state of
 * the fields and the OK button in step with the radio choice and the inputs. The answer comes back
 * as an immutable Result, and every other way out counts as cancelled.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ImportSourceResolutionDialog {

    /**
     * Immutable outcome of the dialog; the source id is set only for the use-existing case and is
     * null otherwise.
     */
    public static class Result {
        private final Type type;
        private final Integer existingSourceId;

        private Result(Type type, Integer existingSourceId) {
            this.type = type;
            this.existingSourceId = existingSourceId;
        }

        /**
         * Takes an int, so a use-existing result always carries a real id.
         */
        public static Result useExisting(int sourceId) {
            return new Result(Type.USE_EXISTING, sourceId);
        }

        public static Result importNew() {
            return new Result(Type.IMPORT_NEW, null);
        }

        public static Result cancelled() {
            return new Result(Type.CANCELLED, null);
        }

        public boolean isUseExisting() {
            return type == Type.USE_EXISTING;
        }

        public boolean isImportNew() {
            return type == Type.IMPORT_NEW;
        }

        public boolean isCancelled() {
            return type == Type.CANCELLED;
        }

        public Integer getExistingSourceId() {
            return existingSourceId;
        }
    }

    private enum Type {
        USE_EXISTING,
        IMPORT_NEW,
        CANCELLED
    }

    /**
     * Blocks until the dialog closes and never returns null: Cancel, closing the window or an OK
     * that cannot be resolved all give Result.cancelled().
     */
    public Result show(Source importSource, ArrayList<Source> existingSources) {
        Dialog<Result> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.sourceAlignment"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setResizable(true);
        // Resizable and sized against the same owner window the dialog is attached to.
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.DIALOG_POLICY);

        // The text check is on the URL as a plain substring, so any M3U URL containing "username"
        // is also asked for credentials.
        boolean needsCredentials = importSource instanceof XCSource || importSource.getUrl().contains("username");

        Label intro = new Label(new TextFormatter().setVariable("source", importSource.getName())
                .setVariable("url", importSource.getUrl())
                .format("dialogs.sourceAlignmentText"));
        intro.setWrapText(true);

        ToggleGroup modeGroup = new ToggleGroup();
        RadioButton useExisting = new RadioButton(new TextFormatter().format("dialogs.alignExistingSource"));
        useExisting.setToggleGroup(modeGroup);
        RadioButton importNew = new RadioButton(new TextFormatter().format("dialogs.importAsNewSource"));
        importNew.setToggleGroup(modeGroup);

        ComboBox<Source> sourceSelector = new ComboBox<>();
        sourceSelector.getItems().addAll(existingSources);
        sourceSelector.setPrefWidth(420);
        sourceSelector.setCellFactory(list -> new ImportSourceListCell());
        sourceSelector.setButtonCell(new ImportSourceListCell());
        // The first source is preselected so that switching to use-existing can be confirmed right
        // away.
        if (!existingSources.isEmpty()) {
            sourceSelector.getSelectionModel().selectFirst();
        }

        Label noExistingSources = new Label(new TextFormatter().format("dialogs.noExistingSourcesToAlign"));
        noExistingSources.setWrapText(true);
        // The hint is always part of the layout but shown only when there is nothing to align to.
        noExistingSources.setVisible(existingSources.isEmpty());

        sourceSelector.setDisable(existingSources.isEmpty());
        useExisting.setDisable(existingSources.isEmpty());

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();
        GridPane credentialGrid = new GridPane();
        credentialGrid.setHgap(10);
        credentialGrid.setVgap(8);
        credentialGrid.add(usernameLabel, 0, 0);
        credentialGrid.add(username, 1, 0);
        credentialGrid.add(passwordLabel, 0, 1);
        credentialGrid.add(password, 1, 1);

        Label newSourceInfo = new Label(new TextFormatter().format(needsCredentials
                ? "dialogs.importNewSourceCreds"
                : "dialogs.importNewSourceNoCreds"));
        newSourceInfo.setWrapText(true);

        VBox existingBox = new VBox(8, useExisting, sourceSelector, noExistingSources);
        VBox newBox;
        if (needsCredentials) {
            newBox = new VBox(8, importNew, newSourceInfo, credentialGrid);
        } else {
            newBox = new VBox(8, importNew, newSourceInfo);
        }

        existingBox.setPadding(new Insets(6, 0, 0, 0));
        newBox.setPadding(new Insets(6, 0, 0, 0));

        // New import is the starting choice whether or not existing sources are available.
        if (existingSources.isEmpty()) {
            importNew.setSelected(true);
        } else {
            importNew.setSelected(true);
        }

        // The source list is usable only in use-existing mode with at least one source; the
        // credential fields only in new-import mode when credentials are needed.
        Runnable updateState = () -> {
            boolean useExistingSelected = useExisting.isSelected();
            sourceSelector.setDisable(!useExistingSelected || existingSources.isEmpty());
            username.setDisable(!importNew.isSelected() || !needsCredentials);
            password.setDisable(!importNew.isSelected() || !needsCredentials);
        };

        useExisting.selectedProperty().addListener((obs, oldValue, newValue) -> updateState.run());
        importNew.selectedProperty().addListener((obs, oldValue, newValue) -> updateState.run());
        // Run once by hand, because the listeners above fire only on later changes and the initial
        // selection was set before they were added.
        updateState.run();

        VBox content = new VBox(12, intro, existingBox, newBox);
        content.setPadding(new Insets(12));
        content.setAlignment(Pos.CENTER_LEFT);

        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);

        Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtonType);
        // Use-existing needs a selected source; new import needs a non-blank username only when
        // credentials are needed, and the password may stay empty. With neither radio selected OK
        // stays disabled.
        Runnable updateOkDisabled = () -> {
            boolean disable = true;
            if (useExisting.isSelected()) {
                disable = sourceSelector.getSelectionModel().getSelectedItem() == null;
            } else if (importNew.isSelected()) {
                disable = needsCredentials && username.getText().isBlank();
            }
            okButton.setDisable(disable);
        };

        useExisting.selectedProperty().addListener((obs, oldValue, newValue) -> updateOkDisabled.run());
        importNew.selectedProperty().addListener((obs, oldValue, newValue) -> updateOkDisabled.run());
        sourceSelector.valueProperty().addListener((obs, oldValue, newValue) -> updateOkDisabled.run());
        username.textProperty().addListener((obs, oldValue, newValue) -> updateOkDisabled.run());
        updateOkDisabled.run();

        dialog.setResultConverter(button -> {
            // Anything but OK, including the built-in Cancel, maps to cancelled.
            if (button != okButtonType) {
                return Result.cancelled();
            }
            if (useExisting.isSelected()) {
                Source selectedSource = sourceSelector.getSelectionModel().getSelectedItem();
                if (selectedSource != null) {
                    return Result.useExisting(selectedSource.getSourceId());
                }
                // Reached only if the selection was cleared despite the OK guard; it is reported
                // as cancelled rather than as an id-less use-existing.
                return Result.cancelled();
            } else {
                if (needsCredentials) {
                    // This changes the passed-in source itself, so the caller sees the new
                    // credentials on the same object after choosing import-new.
                    applyCredentials(importSource, username.getText(), password.getText());
                }
                return Result.importNew();
            }
        });

        // Runs after the dialog is shown, so focus goes to the first field the user is expected to
        // fill.
        Platform.runLater(() -> {
            if (needsCredentials) {
                username.requestFocus();
            } else if (!existingSources.isEmpty()) {
                sourceSelector.requestFocus();
            }
        });

        Optional<Result> result = dialog.showAndWait();
        return result.orElseGet(Result::cancelled);
    }

    /**
     * XC sources only get their username and password fields set. M3U sources also have both fixed
     * placeholder tokens in the URL replaced, and any other source type is left unchanged.
     */
    private void applyCredentials(Source source, String username, String password) {
        if (source instanceof XCSource) {
            source.setUsername(username);
            source.setPassword(password);
            return;
        }

        if (source instanceof M3USource) {
            // Substitute the credential placeholders in the M3U URL
            String url = source.getUrl();
            url = url.replace("abc123xyz", username);
            url = url.replace("efd345uvw", password);
            source.setUrl(url);
            source.setUsername(username);
            source.setPassword(password);
        }
    }

    /**
     * Shared by the dropdown and its button, so both show the name with the id, for example "Main
     * (#3)".
     */
    private static class ImportSourceListCell extends ListCell<Source> {
        @Override
        protected void updateItem(Source item, boolean empty) {
            super.updateItem(item, empty);
            // Reused cells must be cleared, or an empty row would keep the text of the source it
            // showed before.
            if (empty || item == null) {
                setText("");
                return;
            }
            setText(item.getName() + " (#" + item.getSourceId() + ")");
        }
    }
}
