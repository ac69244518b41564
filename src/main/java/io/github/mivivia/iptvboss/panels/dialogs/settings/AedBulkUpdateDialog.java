/*
 * Applies chosen AED option fields to several AED channels at once. The user picks AEDs from a
 * sorted multi-select and marks fields on a bulk-update form that starts from the stored defaults.
 * Apply checks that both selections are non-empty, closes the dialog and runs the update under
 * ProgressWait. Each AED gets the profile, is pushed to the DUMMY source, then has its assigned
 * channels refreshed. Refresh failures are collected and reported in one alert on the FX thread,
 * and the layouts editor is refreshed if it is open.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AedBulkUpdateDialog {
    public AedBulkUpdateDialog() {
        Dialog<Void> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("Bulk Update AEDs");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        List<EpgAdvancedDummyChannel> sortedAeds = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
        // Sorting uses the same label shown in the selector, ignoring case. For example, "abc
        // [x]" comes before "Bcd  [y]".
        sortedAeds.sort(Comparator.comparing(this::getAedLabel, String.CASE_INSENSITIVE_ORDER));

        MultiSelectComboBox<EpgAdvancedDummyChannel> aedSelector = new MultiSelectComboBox<>(420);
        aedSelector.setItems(FXCollections.observableArrayList(sortedAeds));
        aedSelector.setItemLabelProvider(this::getAedLabel);
        aedSelector.setSearchPromptText("Filter AEDs...");
        aedSelector.setCollapsedMaxWidth(Double.MAX_VALUE);

        Button selectAll = new Button("Select All");
        selectAll.setOnAction(event -> aedSelector.setItemsAsSelected(aedSelector.getItems()));

        Button clearSelection = new Button("Clear");
        clearSelection.setOnAction(event -> aedSelector.clearSelection());

        HBox selectionControls = new HBox();
        selectionControls.setAlignment(Pos.CENTER_LEFT);
        selectionControls.setSpacing(10);
        HBox.setHgrow(aedSelector, Priority.ALWAYS);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        selectionControls.getChildren().addAll(aedSelector, spacer, selectAll, clearSelection);

        VBox aedSelection = createSection("AED Selection", selectionControls);

        // No reset callback is passed. In bulk-update mode the form also tracks which fields the
        // user selected.
        AedOptionsFormPane manualForm = new AedOptionsFormPane(null, AedOptionsFormPane.Mode.BULK_UPDATE);
        manualForm.load(AedDefaultsService.loadDefaults());

        VBox manualSection = new VBox(manualForm.getRoot());
        VBox.setVgrow(manualSection, Priority.ALWAYS);

        VBox content = new VBox(aedSelection, manualSection);
        content.setSpacing(15);
        content.setMinWidth(0);
        content.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(manualSection, Priority.ALWAYS);

        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(content);
        scrollPane.setFitToHeight(false);
        dialog.getDialogPane().setContent(scrollPane);
        dialog.getDialogPane().setPrefWidth(920);
        dialog.getDialogPane().setPrefHeight(740);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The lookup only works after the button types are added, and returns the OK button
        // relabelled as Apply.
        Button applyButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        applyButton.setText("Apply");
        // An ACTION filter runs before the dialog handles OK. Consuming the event keeps the dialog
        // open when validation fails. The success path also consumes it and closes the dialog
        // explicitly, so no result converter is involved.
        applyButton.addEventFilter(ActionEvent.ACTION, event -> {
            List<EpgAdvancedDummyChannel> selectedAeds = new ArrayList<>(aedSelector.getSelectedItems());
            Set<AedDefaultsService.Field> selectedFields = manualForm.getSelectedFields();
            if (selectedAeds.isEmpty()) {
                event.consume();
                showInfo("No AEDs Selected", "Select at least one AED to update.");
                return;
            }
            if (selectedFields.isEmpty()) {
                event.consume();
                showInfo("No Fields Selected", "Select at least one field to apply.");
                return;
            }

            // The profile is captured before the dialog closes, fixing the values that will be
            // applied.
            AedDefaultsService.Defaults profile = manualForm.toDefaults();
            event.consume();
            dialog.close();
            runBulkUpdate(selectedAeds, selectedFields, profile);
        });

        dialog.showAndWait();
    }

    /**
     * A null channel gives an empty label. Otherwise the label is the output id, two spaces, then
     * the original id in brackets.
     */
    private String getAedLabel(EpgAdvancedDummyChannel channel) {
        return channel == null ? "" : channel.getOutputId() + "  [" + channel.getOriginalId() + "]";
    }

    private void runBulkUpdate(List<EpgAdvancedDummyChannel> selectedAeds,
                               Collection<AedDefaultsService.Field> selectedFields,
                               AedDefaultsService.Defaults profile) {
        // The source is looked up by the name "DUMMY". If it is absent, the user is told and no
        // AED is changed.
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource == null) {
            showInfo("Missing Dummy EPG Source", "Unable to update AEDs because the DUMMY source could not be found.");
            return;
        }

        Runnable runnable = () -> {
            List<String> failures = new ArrayList<>();
            // Per AED, the profile's selected fields are applied first, then the channel is pushed
            // to the source, then its assigned channels are refreshed. A failed refresh does not
            // stop the loop. It is recorded with its failure count, for example "news1 (2 refresh
            // failure(s))".
            for (EpgAdvancedDummyChannel channel : selectedAeds) {
                AedDefaultsService.applyProfile(channel, profile, selectedFields);
                dummySource.updateEpgChannel(channel);

                AedAssignedChannelRefreshService.RefreshResult refreshResult =
                        AedAssignedChannelRefreshService.refreshAssignedChannels(channel);
                if (!refreshResult.isSuccess()) {
                    failures.add(channel.getOutputId() + " (" + refreshResult.failures().size() + " refresh failure(s))");
                }
            }

            // UI updates and the summary alert are posted with Platform.runLater so they run on
            // the FX thread. The reported count is every selected AED, including those whose
            // refresh had failures.
            Platform.runLater(() -> {
                if (IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    IPTVBoss.getLayoutsEditorPane().updateChannel();
                }

                if (failures.isEmpty()) {
                    showInfo("AEDs Updated", "Updated " + selectedAeds.size() + " AED(s) and refreshed assigned channels.");
                } else {
                    showInfo("AEDs Updated With Refresh Failures",
                            "Updated " + selectedAeds.size() + " AED(s).\n\nRefresh issues:\n" + String.join("\n", failures));
                }
            });
        };

        // ProgressWait is given no owner, the work, a progress title and an error title, and the
        // constructor drives the run.
        new ProgressWait(null, runnable, "Updating AEDs", "Error Updating AEDs");
    }

    /**
     * The section has a title label with the "titulo" style class, followed by the given nodes,
     * inside an inline-styled rounded border.
     */
    private VBox createSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");
        VBox section = new VBox(titleLabel);
        section.getChildren().addAll(children);
        section.setSpacing(10);
        section.setPadding(new Insets(12));
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return section;
    }

    /**
     * The alert blocks until dismissed and carries no header text.
     */
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }
}
