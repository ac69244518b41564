/*
 * Edits the AI provider choice and each provider's API key and model, writing them into the shared
 * Config on OK. Two EnumMaps hold working copies per provider. Switching provider stashes the
 * visible key and model under the previous provider and refills the fields from the new one's
 * entries. Model catalogs are fetched on a daemon thread. A generation counter plus a provider
 * check discard results that arrive after a newer refresh, a provider switch or a cleared key.
 * Cancel discards all map edits, leaving the config untouched.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelOption;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelUiSupport;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderConfig;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderType;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.EnumMap;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AISettingsDialog {
    public AISettingsDialog() {
        Dialog<Config> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });

        dialog.setTitle("AI Settings");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setMinWidth(580);
        dialog.getDialogPane().setPrefWidth(580);

        Label providerLabel = new Label("AI Provider");
        ComboBox<RegexAiProviderType> providerComboBox = new ComboBox<>();
        providerComboBox.getItems().setAll(RegexAiProviderType.values());
        providerComboBox.getSelectionModel().select(IPTVBoss.getConfig().getRegexAiProviderType());
        providerComboBox.setMaxWidth(Double.MAX_VALUE);

        Label apiKeyLabel = new Label();
        PasswordField apiKeyField = new PasswordField();
        apiKeyField.setMaxWidth(Double.MAX_VALUE);

        Label modelLabel = new Label("Model");
        SearchableComboBox<RegexAiModelOption> modelComboBox = new SearchableComboBox<>(420);
        modelComboBox.setItemLabelProvider(RegexAiModelOption::toString);
        modelComboBox.setSearchPromptText("Filter models...");
        modelComboBox.setCustomItemFactory(RegexAiModelOption::new);

        Button refreshModelsButton = new Button("Refresh Models");
        HBox modelHeader = new HBox(modelLabel, refreshModelsButton);
        modelHeader.setSpacing(10);
        modelHeader.setAlignment(Pos.CENTER_LEFT);

        Label statusLabel = new Label();
        statusLabel.setWrapText(true);

        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setVisible(false);
        // Binding managed to visible makes the hidden indicator take no layout space.
        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        progressIndicator.setMaxSize(20, 20);

        // Working copies are seeded from the config for the two providers it stores. Lookups use
        // getOrDefault with an empty string, so a provider with no entry shows a blank key and
        // model.
        EnumMap<RegexAiProviderType, String> apiKeysByProvider = new EnumMap<>(RegexAiProviderType.class);
        apiKeysByProvider.put(RegexAiProviderType.GEMINI, IPTVBoss.getConfig().getGeminiApiKey());
        apiKeysByProvider.put(RegexAiProviderType.OPENROUTER, IPTVBoss.getConfig().getOpenRouterApiKey());

        EnumMap<RegexAiProviderType, String> modelsByProvider = new EnumMap<>(RegexAiProviderType.class);
        modelsByProvider.put(RegexAiProviderType.GEMINI, IPTVBoss.getConfig().getGeminiModel());
        modelsByProvider.put(RegexAiProviderType.OPENROUTER, IPTVBoss.getConfig().getOpenRouterModel());

        // Single-element arrays let the lambdas below update these values. currentProvider records
        // whose key and model the fields are showing, so the provider listener knows where to
        // stash them before they are overwritten.
        RegexAiProviderType[] currentProvider = { IPTVBoss.getConfig().getRegexAiProviderType() };
        // Each refresh start, and each clearing of the key, increments this counter. A task
        // compares it with the value it captured to tell whether it is still the latest. For
        // example, refresh A captures 1 and refresh B captures 2. When A finishes, 1 != 2, so A's
        // result is ignored.
        int[] refreshGeneration = { 0 };

        // A null selection falls back to the default provider and selects it. The model box is
        // reset to the service's default options, with the provider's saved model as the
        // selection, before any catalog fetch.
        Runnable updateVisibleProviderState = () -> {
            RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
            if (selectedProvider == null) {
                selectedProvider = RegexAiProviderType.GEMINI;
                providerComboBox.getSelectionModel().select(selectedProvider);
            }

            apiKeyLabel.setText(selectedProvider.getDisplayName() + " API Key");
            apiKeyField.setText(apiKeysByProvider.getOrDefault(selectedProvider, ""));
            apiKeyField.setPromptText("API key for " + selectedProvider.getDisplayName());

            RegexAiModelUiSupport.setModelOptions(
                    modelComboBox,
                    IPTVBoss.getRegexAiService().getDefaultModelOptions(selectedProvider),
                    modelsByProvider.getOrDefault(selectedProvider, ""));
            statusLabel.setText("");
        };

        // The key is read from the map, not the field. Callers must store the field's text first,
        // which the refresh button and key listener do.
        Runnable refreshCatalogForCurrentProvider = () -> {
            RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
            if (selectedProvider == null) {
                return;
            }

            String apiKey = apiKeysByProvider.getOrDefault(selectedProvider, "").trim();
            // Without a key no request is made. Hiding the indicator also covers a spinner left by
            // an earlier refresh.
            if (apiKey.isEmpty()) {
                progressIndicator.setVisible(false);
                statusLabel.setText("Enter an API key, then click Refresh Models.");
                return;
            }

            // The current model is captured before the fetch so it can be passed with the request
            // and restored if the box is blank afterwards.
            String selectedModelId = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
            // Pre-increment gives this refresh the new generation value, which the completion
            // handlers compare against.
            int activeGeneration = ++refreshGeneration[0];
            progressIndicator.setVisible(true);
            statusLabel.setText("Loading " + selectedProvider.getDisplayName() + " models...");

            // call() runs on the new thread. The succeeded and failed handlers are run by Task on
            // the FX thread, so they may touch controls.
            Task<List<RegexAiModelOption>> task = new Task<>() {
                @Override
                protected List<RegexAiModelOption> call() throws Exception {
                    return IPTVBoss.getRegexAiService().getModelOptions(
                            new RegexAiProviderConfig(selectedProvider, apiKey, selectedModelId));
                }
            };
            task.setOnSucceeded(event -> {
                // The result is dropped if a later refresh or key clear has bumped the counter, or
                // if the selected provider changed meanwhile. The indicator is then left to
                // whoever superseded this refresh.
                if (activeGeneration != refreshGeneration[0] || selectedProvider != providerComboBox.getSelectionModel().getSelectedItem()) {
                    return;
                }
                progressIndicator.setVisible(false);
                // A model the user picked while loading takes precedence. If none is picked, the
                // model captured at the start is kept selected in the new list.
                String currentSelectedModelId = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
                if (currentSelectedModelId.isBlank()) {
                    currentSelectedModelId = selectedModelId;
                }
                RegexAiModelUiSupport.setModelOptions(modelComboBox, task.getValue(), currentSelectedModelId);
                statusLabel.setText("Loaded " + modelComboBox.getItems().size() + " " + selectedProvider.getDisplayName() + " models.");
            });
            // On failure the options already in the box remain, so the user can still pick a saved
            // or default model.
            task.setOnFailed(event -> {
                if (activeGeneration != refreshGeneration[0] || selectedProvider != providerComboBox.getSelectionModel().getSelectedItem()) {
                    return;
                }
                progressIndicator.setVisible(false);
                statusLabel.setText("Using saved/default models. Catalog refresh failed.");
            });

            Thread thread = new Thread(task, "AISettingsDialog-ModelRefresh");
            // As a daemon, a pending fetch does not keep the JVM alive after the application
            // exits.
            thread.setDaemon(true);
            thread.start();
        };

        providerComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Stashing must happen before updateVisibleProviderState runs, because that call
            // overwrites the key field and model box with the new provider's values.
            RegexAiProviderType previousProvider = currentProvider[0];
            if (previousProvider != null) {
                apiKeysByProvider.put(previousProvider, apiKeyField.getText());
                modelsByProvider.put(previousProvider, RegexAiModelUiSupport.getSelectedModelId(modelComboBox));
            }

            currentProvider[0] = newValue == null ? RegexAiProviderType.GEMINI : newValue;
            updateVisibleProviderState.run();
            refreshCatalogForCurrentProvider.run();
        });

        VBox content = new VBox(providerLabel, providerComboBox, apiKeyLabel, apiKeyField,
                modelHeader, modelComboBox, progressIndicator, statusLabel);
        content.setSpacing(10);
        content.setMinWidth(540);
        content.setMaxWidth(Double.MAX_VALUE);

        StackPane panel = new StackPane(content);
        panel.setMinWidth(560);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(panel);
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, new WindowBoundsUtil.WindowSizePolicy(
                0.92, 0.90, 600, 360, true, true));

        // The initial fill and fetch run before the key listener is attached, so the initial
        // setText is not routed through it. The refresh trims the key itself.
        updateVisibleProviderState.run();
        refreshCatalogForCurrentProvider.run();

        // Deferred so focus is requested after the dialog is shown.
        Platform.runLater(providerComboBox::requestFocus);

        refreshModelsButton.setOnAction(event -> {
            RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
            if (selectedProvider != null) {
                // Syncs the map with the visible field before the refresh, which reads only the
                // map.
                apiKeysByProvider.put(selectedProvider, apiKeyField.getText().trim());
            }
            refreshCatalogForCurrentProvider.run();
        });

        // Each edit stores the trimmed key but does not start a fetch; only the button or a
        // provider switch does. Clearing the key increments the generation to void any in-flight
        // fetch, hides the spinner and reverts to the default model list.
        apiKeyField.textProperty().addListener((observable, oldValue, newValue) -> {
            RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
            if (selectedProvider == null) {
                return;
            }

            String trimmedValue = newValue == null ? "" : newValue.trim();
            apiKeysByProvider.put(selectedProvider, trimmedValue);

            if (trimmedValue.isEmpty()) {
                refreshGeneration[0]++;
                progressIndicator.setVisible(false);
                RegexAiModelUiSupport.setModelOptions(
                        modelComboBox,
                        IPTVBoss.getRegexAiService().getDefaultModelOptions(selectedProvider),
                        modelsByProvider.getOrDefault(selectedProvider, ""));
                statusLabel.setText("");
            }
        });

        // OK first stashes the visible key and model under the selected provider, or under the
        // fallback if none is selected. It then writes both providers' entries and the chosen
        // provider into the shared Config and returns it. Any other button returns null without
        // touching the config.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem() == null
                        ? RegexAiProviderType.GEMINI
                        : providerComboBox.getSelectionModel().getSelectedItem();
                apiKeysByProvider.put(selectedProvider, apiKeyField.getText());
                modelsByProvider.put(selectedProvider, RegexAiModelUiSupport.getSelectedModelId(modelComboBox));

                config.setRegexAiProviderType(selectedProvider);
                config.setGeminiApiKey(apiKeysByProvider.getOrDefault(RegexAiProviderType.GEMINI, ""));
                config.setOpenRouterApiKey(apiKeysByProvider.getOrDefault(RegexAiProviderType.OPENROUTER, ""));
                config.setGeminiModel(modelsByProvider.getOrDefault(RegexAiProviderType.GEMINI, ""));
                config.setOpenRouterModel(modelsByProvider.getOrDefault(RegexAiProviderType.OPENROUTER, ""));
                return config;
            }
            return null;
        });

        dialog.showAndWait();
    }

}
