/*
 * Builds a modal JavaFX dialog in which the user picks channels from one group and may add extra
 * sample names, asks the regex AI service for suggestions, reviews one row per field, and returns
 * the fields chosen for applying. The constructor builds the UI and starts a model-catalogue
 * refresh. Generate runs requestSuggestions on a background Task, whose result goes through
 * renderSuggestion. Every change to the selection or the samples re-runs updateRegexSamples, which
 * previews each regex against the first request name and can untick fields. The callbacks share
 * currentSuggestion, requestGeneration, dialogClosed and suppressModelSelectionChanges, and Apply
 * turns the ticked, enabled fields into a RegexAiSelection.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.services.regexai.RegexAiField;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelOption;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelUiSupport;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderConfig;
import io.github.mivivia.iptvboss.services.regexai.RegexAiSuggestion;
import io.github.mivivia.iptvboss.services.regexai.RegexAiTimezoneMapper;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Construct and show on the JavaFX application thread, because the constructor configures the
 * dialog and starts tasks whose callbacks update these controls.
 */
public class RegexAiSuggestionDialog {

    /**
     * Used as the minimum, preferred and maximum height of every value area, so each suggestion
     * row stays one fixed line tall whatever the text length.
     */
    private static final double COMPACT_TEXT_AREA_HEIGHT = 30;

    private final Dialog<RegexAiSelection> dialog = new Dialog<>();
    private final ListView<Channel> channelListView = new ListView<>();
    private final TextArea selectedChannelsPreview = new TextArea();
    private final Label statusLabel = new Label("Select channels and click Generate.");
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    private final Label rawResponseLabel = new Label("Raw Response");
    private final TextArea rawResponseArea = new TextArea();
    private final Button generateButton = new Button("Generate");
    private final Button addSamplesButton = new Button("Add Samples");
    private final Button clearAddedSamplesButton = new Button("Clear Added");
    private final Label sampleChannelLabel = new Label("Sample Channel: ");
    private final Label providerLabel = new Label();
    private final SearchableComboBox<RegexAiModelOption> modelComboBox = new SearchableComboBox<>(380);
    private final Button refreshModelsButton = new Button("Refresh Models");
    private final Label modelStatusLabel = new Label();
    private final ProgressIndicator modelProgressIndicator = new ProgressIndicator();
    private final Label addedSamplesLabel = new Label("Added Samples: 0");

    /**
     * The four maps below are keyed by field and filled for every RegexAiField constant in the
     * constructor loop, so one field's checkbox, value area, error label and sample label can be
     * looked up together.
     */
    private final EnumMap<RegexAiField, CheckBox> applyCheckBoxes = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, TextArea> valueAreas = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, Label> errorLabels = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, Label> sampleLabels = new EnumMap<>(RegexAiField.class);
    /**
     * Extra names from the sample picker, trimmed, non-empty and unique, in the order they were
     * added; only addSampleChannelNames and clearAddedSamples change it.
     */
    private final List<String> addedSampleChannelNames = new ArrayList<>();

    /**
     * Assigned only after all controls and listeners are built, so the state helpers check it for
     * null.
     */
    private final Button applyButton;
    private final Layout initialLayout;
    private final LayoutGroup initialGroup;
    /**
     * Read once at construction; later settings changes reach this dialog only through the model
     * combo, which overrides just the model.
     */
    private final RegexAiProviderConfig baseProviderConfig;

    /**
     * The suggestion currently rendered, or null when none is shown or a new request has cleared
     * it; the Apply result converter reads it.
     */
    private RegexAiSuggestion currentSuggestion;
    private boolean dialogClosed;
    /**
     * Incremented for each request and when the dialog hides; a task's callbacks act only if the
     * value they captured still equals it.
     */
    private int requestGeneration;
    /**
     * Set while model options are replaced programmatically, so the combo listener does not treat
     * the refill as a user change and wipe the suggestion.
     */
    private boolean suppressModelSelectionChanges;

    public RegexAiSuggestionDialog(Window owner, String layoutName, String groupName, List<Channel> channels, Channel initialChannelSelection, Layout initialLayout, LayoutGroup initialGroup) {
        this.initialLayout = initialLayout;
        this.initialGroup = initialGroup;
        this.baseProviderConfig = IPTVBoss.getRegexAiService().getActiveConfig();

        // Falls back to the application's default dialog owner when no owner is passed, and uses
        // the same window for owner setup and bounds.
        Window referenceWindow = owner != null ? owner : IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Window-modal only when an owner was actually set; without one the dialog keeps its
        // default modality.
        if (dialog.getOwner() != null) {
            dialog.initModality(Modality.WINDOW_MODAL);
        }
        dialog.setTitle("AI Regex Suggestions");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Any input inside the pane restarts the application's shared transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        ButtonType applyButtonType = new ButtonType("Apply", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(applyButtonType, ButtonType.CANCEL);

        Label scopeLabel = new Label("Scope: " + safeName(layoutName) + " / " + safeName(groupName));
        scopeLabel.setWrapText(true);
        providerLabel.setWrapText(true);
        providerLabel.setText(buildProviderLabel(baseProviderConfig));
        modelComboBox.setItemLabelProvider(RegexAiModelUiSupport::getModelDisplayName);
        modelComboBox.setSearchPromptText("Filter models...");
        modelComboBox.setCustomItemFactory(RegexAiModelOption::new);
        modelProgressIndicator.setVisible(false);
        modelProgressIndicator.managedProperty().bind(modelProgressIndicator.visibleProperty());
        modelProgressIndicator.setMaxSize(18, 18);
        modelStatusLabel.setWrapText(true);
        modelStatusLabel.setMaxWidth(Double.MAX_VALUE);
        refreshModelsButton.setOnAction(event -> refreshModelOptions());
        // A user's model change makes any shown suggestion stale, so it is cleared and the user is
        // told to generate again; the reference-equality check skips events where the item did not
        // change.
        modelComboBox.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (suppressModelSelectionChanges) {
                return;
            }
            if (oldValue == newValue) {
                return;
            }
            if (currentSuggestion != null) {
                clearSuggestion();
            }
            setStatus("Model changed. Click Generate to request new suggestions.", false);
            updateGenerateButtonState();
            updateApplyButtonState();
        });

        channelListView.getItems().setAll(channels);
        channelListView.getStyleClass().add("regex-ai-channel-list");
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A value of zero or less turns off fixed cell height, so wrapped long channel names can
        // make a cell taller.
        channelListView.setFixedCellSize(-1);
        channelListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Channel item, boolean empty) {
                super.updateItem(item, empty);
                // Cells with no channel or no original name are blanked and lose their tooltip, so
                // a reused cell does not keep an earlier channel's text.
                if (empty || item == null || item.getOrginalChannelName() == null) {
                    setText("");
                    setTooltip(null);
                    setWrapText(false);
                } else {
                    String channelName = RegexAiChannelNameResolver.getChannelLabel(item);
                    setText(channelName);
                    setWrapText(true);
                    setTooltip(new Tooltip(channelName));
                }
            }
        });
        channelListView.setPrefHeight(220);
        // Runs before the selection listener is attached, so the initial selection does not
        // trigger the update chain; the constructor's closing calls refresh the same state once.
        applyInitialSelection(initialChannelSelection);
        // Order matters: the preview is refreshed first, then samples are re-tested (this may
        // untick regex fields), and only then are Generate and Apply re-enabled from the new
        // state.
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) change -> {
            updateSelectedChannelsPreview();
            updateRegexSamples(currentSuggestion);
            updateGenerateButtonState();
            updateApplyButtonState();
        });

        selectedChannelsPreview.setEditable(false);
        selectedChannelsPreview.setWrapText(true);
        selectedChannelsPreview.setPrefRowCount(6);
        selectedChannelsPreview.setPromptText("Channels selected from this group and any added samples will appear here.");

        addSamplesButton.setOnAction(event -> openSamplePicker());
        clearAddedSamplesButton.setOnAction(event -> clearAddedSamples());
        clearAddedSamplesButton.setDisable(true);
        addedSamplesLabel.setWrapText(true);
        addedSamplesLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(addedSamplesLabel, Priority.ALWAYS);
        HBox sampleActionsRow = new HBox(addSamplesButton, clearAddedSamplesButton, addedSamplesLabel);
        sampleActionsRow.setSpacing(10);
        sampleActionsRow.setAlignment(Pos.CENTER_LEFT);

        generateButton.setOnAction(event -> requestSuggestions());

        progressIndicator.setVisible(false);
        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        progressIndicator.setMaxSize(20, 20);

        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        HBox requestRow = new HBox(generateButton, progressIndicator, statusLabel);
        requestRow.setSpacing(10);
        requestRow.setAlignment(Pos.CENTER_LEFT);

        HBox modelHeader = new HBox(new Label("Model"), refreshModelsButton, modelProgressIndicator);
        modelHeader.setSpacing(10);
        modelHeader.setAlignment(Pos.CENTER_LEFT);
        VBox modelSection = new VBox(modelHeader, modelComboBox, modelStatusLabel);
        modelSection.setSpacing(6);

        sampleChannelLabel.setWrapText(true);
        sampleChannelLabel.setMaxWidth(Double.MAX_VALUE);
        sampleChannelLabel.setStyle("-fx-font-weight: bold;");

        VBox suggestionRows = new VBox();
        suggestionRows.setSpacing(10);
        // One row per field. Each row's checkbox starts disabled until a suggestion marks that
        // field valid, and its value area is read-only because values come only from the AI.
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = new CheckBox("Use " + field.getDisplayName());
            applyCheckBox.setDisable(true);
            // Apply's enabled state depends on which boxes are ticked, so every tick change
            // re-evaluates it.
            applyCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> updateApplyButtonState());

            TextArea valueArea = new TextArea();
            valueArea.setEditable(false);
            valueArea.setWrapText(true);
            valueArea.setPrefRowCount(1);
            valueArea.setMinHeight(COMPACT_TEXT_AREA_HEIGHT);
            valueArea.setPrefHeight(COMPACT_TEXT_AREA_HEIGHT);
            valueArea.setMaxHeight(COMPACT_TEXT_AREA_HEIGHT);

            Label sampleLabel = new Label();
            sampleLabel.setWrapText(true);
            sampleLabel.setStyle("-fx-text-fill: -fx-text-base-color;");

            Label errorLabel = new Label();
            errorLabel.setWrapText(true);
            errorLabel.getStyleClass().add("regex-ai-error-label");

            HBox topSection = new HBox(applyCheckBox);
            topSection.setSpacing(10);
            topSection.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(sampleLabel, Priority.ALWAYS);

            // Only these four fields have a live sample line shown beside their checkbox; the
            // format fields still get a label in the map, but it is never added to the scene.
            if (field == RegexAiField.EVENT_NAME_REGEX
                    || field == RegexAiField.EVENT_DATE_REGEX
                    || field == RegexAiField.EVENT_TIME_REGEX
                    || field == RegexAiField.EVENT_TIMEZONE) {
                sampleLabel.setMaxWidth(Double.MAX_VALUE);
                topSection.getChildren().add(sampleLabel);
            }

            VBox row = new VBox(topSection, valueArea, errorLabel);
            row.setSpacing(4);
            row.setMaxWidth(Double.MAX_VALUE);
            suggestionRows.getChildren().add(row);

            applyCheckBoxes.put(field, applyCheckBox);
            valueAreas.put(field, valueArea);
            errorLabels.put(field, errorLabel);
            sampleLabels.put(field, sampleLabel);
        }

        rawResponseArea.setEditable(false);
        rawResponseArea.setWrapText(true);
        rawResponseArea.setPrefRowCount(6);
        rawResponseLabel.setVisible(false);
        // Binding managed to visible means the hidden raw-response nodes take no layout space
        // until renderSuggestion shows them.
        rawResponseLabel.managedProperty().bind(rawResponseLabel.visibleProperty());
        rawResponseArea.setVisible(false);
        rawResponseArea.managedProperty().bind(rawResponseArea.visibleProperty());

        VBox leftContent = new VBox(
                createSection("Channel Selection", scopeLabel, providerLabel, channelListView, sampleActionsRow, selectedChannelsPreview),
                createSection("AI Request", requestRow, modelSection)
        );
        leftContent.setSpacing(12);

        VBox rightContent = new VBox(
                createSection("Suggested Values", sampleChannelLabel, suggestionRows, rawResponseLabel, rawResponseArea)
        );
        rightContent.setSpacing(12);

        SplitPane content = new SplitPane(leftContent, rightContent);
        content.setOrientation(Orientation.HORIZONTAL);
        // Starts the left (selection and request) side at 65% of the width.
        content.setDividerPositions(0.65);
        content.setPadding(new Insets(12));

        SplitPane.setResizableWithParent(leftContent, true);
        SplitPane.setResizableWithParent(rightContent, true);
        leftContent.setMinWidth(0);
        rightContent.setMinWidth(0);
        leftContent.setMaxWidth(Double.MAX_VALUE);
        rightContent.setMaxWidth(Double.MAX_VALUE);

        dialog.getDialogPane().setContent(content);

        // The button exists only after the button types have been added to the pane; it stays
        // disabled until at least one valid field is ticked.
        applyButton = (Button) dialog.getDialogPane().lookupButton(applyButtonType);
        applyButton.setDisable(true);

        // Returns a selection only for Apply with a current suggestion and at least one usable
        // field; Cancel or nothing chosen gives null, which showAndWait turns into an empty
        // Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == applyButtonType) {
                EnumSet<RegexAiField> selectedFields = getSelectedFields();
                if (currentSuggestion != null && !selectedFields.isEmpty()) {
                    return new RegexAiSelection(currentSuggestion, selectedFields);
                }
            }
            return null;
        });

        // Bumping the generation makes any in-flight request ignore its result
        dialog.setOnHidden(event -> {
            // dialogClosed also stops model-refresh callbacks, which do not use the generation
            // counter.
            dialogClosed = true;
            requestGeneration++;
        });

        // Loads the default models synchronously before the async catalogue fetch, then brings the
        // preview, sample labels and buttons in line with the initial selection.
        refreshModelOptions();
        updateSelectedChannelsPreview();
        updateRegexSamples(null);
        updateGenerateButtonState();
        updateApplyButtonState();
    }

    public Optional<RegexAiSelection> showAndWait() {
        return dialog.showAndWait();
    }

    /**
     * Selects the first list entry whose request name equals the given channel's name, ignoring
     * case, and scrolls to it; a null channel or empty name leaves nothing selected.
     */
    private void applyInitialSelection(Channel initialChannelSelection) {
        channelListView.getSelectionModel().clearSelection();
        if (initialChannelSelection == null) {
            return;
        }
        String initialChannelName = RegexAiChannelNameResolver.getRequestChannelName(initialChannelSelection);
        if (initialChannelName.isEmpty()) {
            return;
        }
        for (int index = 0; index < channelListView.getItems().size(); index++) {
            Channel channel = channelListView.getItems().get(index);
            if (channel == null) {
                continue;
            }
            if (initialChannelName.equalsIgnoreCase(RegexAiChannelNameResolver.getRequestChannelName(channel))) {
                channelListView.getSelectionModel().select(index);
                channelListView.scrollTo(index);
                return;
            }
        }
    }

/**
 * Wraps the children in a titled, rounded, bordered box, with the title first and the children in
 * the order given.
 */
private VBox createSection(String title, Node... children) {

    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().add("titulo");
    VBox box = new VBox(titleLabel);
    box.getChildren().addAll(children);
    box.setSpacing(8);
    box.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
    return box;
}

    /**
     * Shows every name that a request would send, one per line, and keeps the added-sample count
     * and the Clear Added button in step with the sample list.
     */
    private void updateSelectedChannelsPreview() {
        List<String> channelNames = getRequestChannelNames();
        selectedChannelsPreview.setText(String.join("\n", channelNames));
        addedSamplesLabel.setText("Added Samples: " + addedSampleChannelNames.size());
        clearAddedSamplesButton.setDisable(addedSampleChannelNames.isEmpty());
    }

    /**
     * Resolves each selected channel to its request name, in the order the selection model reports
     * them, skipping null items and empty names.
     */
    private List<String> getSelectedChannelNames() {
        List<String> channelNames = new ArrayList<>();
        for (Channel channel : channelListView.getSelectionModel().getSelectedItems()) {
            if (channel == null) {
                continue;
            }
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (!channelName.isEmpty()) {
                channelNames.add(channelName);
            }
        }
        return channelNames;
    }

    /**
     * Selected names come first and added samples after, with duplicates dropped case-sensitively.
     * For example, selected [A] with samples [B, A] gives [A, B], while "espn" and "ESPN" would
     * both be kept. The result is a new list, so callers may hold it safely.
     */
    private List<String> getRequestChannelNames() {
        LinkedHashSet<String> channelNames = new LinkedHashSet<>(getSelectedChannelNames());
        for (String channelName : addedSampleChannelNames) {
            if (channelName == null) {
                continue;
            }
            String trimmed = channelName.trim();
            if (!trimmed.isEmpty()) {
                channelNames.add(trimmed);
            }
        }
        return new ArrayList<>(channelNames);
    }

    /**
     * Checks run before any state changes, so a missing API key or an empty name list leaves the
     * current suggestion in place.
     */
    private void requestSuggestions() {
        RegexAiProviderConfig providerConfig = resolveRequestConfig();
        // The label is refreshed from the config actually used for this request.
        providerLabel.setText(buildProviderLabel(providerConfig));

        if (!providerConfig.isConfigured()) {
            setStatus(IPTVBoss.getRegexAiService().getProviderDisplayName(providerConfig.providerType()) + " API key is not configured in Settings.", true);
            return;
        }

        List<String> channelNames = getRequestChannelNames();
        if (channelNames.isEmpty()) {
            setStatus("Select one or more channels or add samples first.", true);
            return;
        }

        // The old suggestion is cleared before the request starts, so stale values cannot be
        // applied while the new one is pending.
        clearSuggestion();
        // Captured per request. If Generate runs twice, the first task holds 1 and the second 2;
        // when the first finishes, 1 != 2 and its result is dropped.
        int activeRequest = ++requestGeneration;
        // The progress indicator's visibility is the running flag that updateGenerateButtonState
        // and updateApplyButtonState read, so this disables both buttons.
        setRequestRunning(true);
        setStatus("Requesting " + IPTVBoss.getRegexAiService().getProviderDisplayName(providerConfig.providerType()) + " | " + providerConfig.model() + "...", false);

        // channelNames and providerConfig are captured at click time, so selection or model
        // changes during the call do not alter what is sent.
        Task<RegexAiSuggestion> requestTask = new Task<>() {
            @Override
            protected RegexAiSuggestion call() throws Exception {
                return IPTVBoss.getRegexAiService().getRegexSuggestion(channelNames, providerConfig);
            }
        };

        // Task handlers run on the JavaFX application thread, so the controls can be updated
        // directly here.
        requestTask.setOnSucceeded(event -> {
            if (dialogClosed || activeRequest != requestGeneration) {
                return;
            }
            setRequestRunning(false);
            currentSuggestion = requestTask.getValue();
            renderSuggestion(currentSuggestion);
        });

        requestTask.setOnFailed(event -> {
            if (dialogClosed || activeRequest != requestGeneration) {
                return;
            }
            setRequestRunning(false);
            currentSuggestion = null;
            Throwable throwable = requestTask.getException();
            // Appends the exception message when there is one, e.g. "AI request failed: timeout",
            // and otherwise ends with "AI request failed.".
            setStatus("AI request failed" + (throwable != null && throwable.getMessage() != null ? ": " + throwable.getMessage() : "."), true);
        });

        // A daemon thread, so a hung request does not keep the JVM alive after the application
        // exits.
        Thread requestThread = new Thread(requestTask, "RegexAiSuggestionDialog");
        requestThread.setDaemon(true);
        requestThread.start();
    }

    /**
     * Fills each row from the suggestion. Invalid fields stay disabled and unticked. Valid fields
     * are ticked only if shouldSuggestionBeChecked passes against the first request name, so a
     * regex that fails on the sample shows but starts unticked.
     */
    private void renderSuggestion(RegexAiSuggestion suggestion) {
        String sampleChannelName = getFirstSelectedChannelName();
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            TextArea valueArea = valueAreas.get(field);
            Label errorLabel = errorLabels.get(field);

            String value = suggestion.getValue(field);
            String error = suggestion.getFieldError(field);
            valueArea.setText(value == null ? "" : value);
            errorLabel.setText(error == null ? "" : error);

            boolean valid = suggestion.isFieldValid(field);
            applyCheckBox.setDisable(!valid);
            applyCheckBox.setSelected(valid && shouldSuggestionBeChecked(field, suggestion, sampleChannelName));
        }

        // Refreshes the sample lines for the new suggestion and re-applies the same unticking
        // rule.
        updateRegexSamples(suggestion);

        List<String> messages = suggestion.getMessages();
        // Any valid field counts as a usable result; with none, the messages are joined into an
        // error status, or a generic error is shown if there are none.
        if (suggestion.hasAnyValidField()) {
            String statusMessage = messages.isEmpty()
                    ? "AI suggestions are ready."
                    : "AI suggestions are ready. Review the highlighted issues before applying.";
            setStatus(statusMessage, false);
        } else {
            setStatus(messages.isEmpty() ? "AI did not return usable suggestions." : String.join(" ", messages), true);
        }

        // The raw text appears only when it is non-blank and something went wrong: there are
        // messages, or no field is valid.
        boolean showRawResponse = suggestion.getRawResponse() != null
                && !suggestion.getRawResponse().isBlank()
                && (!messages.isEmpty() || !suggestion.hasAnyValidField());
        rawResponseArea.setText(showRawResponse ? suggestion.getRawResponse() : "");
        rawResponseLabel.setVisible(showRawResponse);
        rawResponseArea.setVisible(showRawResponse);
        updateApplyButtonState();
    }

    /**
     * Resets every row, including the sample labels, and hides the raw response. The
     * sample-channel header is then rewritten by updateRegexSamples.
     */
    private void clearSuggestion() {
        currentSuggestion = null;
        for (RegexAiField field : RegexAiField.values()) {
            applyCheckBoxes.get(field).setSelected(false);
            applyCheckBoxes.get(field).setDisable(true);
            valueAreas.get(field).clear();
            errorLabels.get(field).setText("");
            sampleLabels.get(field).setText("");
        }
        rawResponseArea.clear();
        rawResponseLabel.setVisible(false);
        rawResponseArea.setVisible(false);
        updateRegexSamples(null);
        updateApplyButtonState();
    }

    /**
     * The null check matters because this helper can run before applyButton is assigned.
     */
    private void setRequestRunning(boolean running) {
        progressIndicator.setVisible(running);
        updateGenerateButtonState();
        if (applyButton != null) {
            applyButton.setDisable(running || getSelectedFields().isEmpty());
        }
    }

    /**
     * Removing the class before adding it keeps at most one copy, so switching between error and
     * normal status restyles correctly.
     */
    private void setStatus(String message, boolean error) {
        statusLabel.setText(message == null ? "" : message);
        statusLabel.getStyleClass().remove("regex-ai-error-label");
        if (error) {
            statusLabel.getStyleClass().add("regex-ai-error-label");
        }
    }

    private void updateApplyButtonState() {
        if (applyButton != null) {
            applyButton.setDisable(progressIndicator.isVisible() || getSelectedFields().isEmpty());
        }
    }

    /**
     * Disabled while a request runs or when no selected channel or sample would be sent.
     */
    private void updateGenerateButtonState() {
        generateButton.setDisable(progressIndicator.isVisible() || getRequestChannelNames().isEmpty());
    }

    /**
     * A field counts only if its box is both enabled and ticked, so a disabled box that is still
     * ticked never reaches the result.
     */
    private EnumSet<RegexAiField> getSelectedFields() {
        EnumSet<RegexAiField> selectedFields = EnumSet.noneOf(RegexAiField.class);
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            if (applyCheckBox != null && !applyCheckBox.isDisable() && applyCheckBox.isSelected()) {
                selectedFields.add(field);
            }
        }
        return selectedFields;
    }

    /**
     * The header and all sample lines use the same first request name that
     * shouldSuggestionBeChecked uses. The format fields get no preview and are blanked, and
     * enforceUncheckedSuggestions runs last so ticks match the new sample.
     */
    private void updateRegexSamples(RegexAiSuggestion suggestion) {
        String sampleChannelName = getFirstSelectedChannelName();
        sampleChannelLabel.setText("Sample Channel: " + ((sampleChannelName == null || sampleChannelName.isBlank()) ? "(none selected)" : sampleChannelName));

        updateRegexSampleForField(RegexAiField.EVENT_NAME_REGEX, suggestion, sampleChannelName, "Title");
        updateRegexSampleForField(RegexAiField.EVENT_DATE_REGEX, suggestion, sampleChannelName, "Date");
        updateRegexSampleForField(RegexAiField.EVENT_TIME_REGEX, suggestion, sampleChannelName, "Time");
        updateTimezoneSample(suggestion);
        sampleLabels.get(RegexAiField.EVENT_DATE_FORMATS).setText("");
        sampleLabels.get(RegexAiField.EVENT_TIME_FORMATS).setText("");
        enforceUncheckedSuggestions(suggestion, sampleChannelName);
    }

    /**
     * Previews group 1 of the regex's first match on the sample name. For example, ^(.*?) \d on
     * "Match A 12:00" shows "success -> Match A". A match with no capturing group shows "no
     * match", and a group that took no part shows "(blank)".
     */
    private void updateRegexSampleForField(RegexAiField field, RegexAiSuggestion suggestion, String sampleChannelName, String labelPrefix) {
        Label sampleLabel = sampleLabels.get(field);
        if (sampleLabel == null) {
            return;
        }
        if (suggestion == null) {
            sampleLabel.setText("");
            return;
        }

        String regex = suggestion.getValue(field);
        if (regex == null || regex.isBlank()) {
            sampleLabel.setText("");
            return;
        }
        if (sampleChannelName == null || sampleChannelName.isBlank()) {
            sampleLabel.setText(labelPrefix + " sample: no selected channel");
            return;
        }

        try {
            Matcher matcher = Pattern.compile(regex).matcher(sampleChannelName);
            if (matcher.find() && matcher.groupCount() >= 1) {
                String match = matcher.group(1);
                sampleLabel.setText(labelPrefix + " sample: success -> " + ((match == null || match.isBlank()) ? "(blank)" : match));
            } else {
                sampleLabel.setText(labelPrefix + " sample: no match");
            }
        } catch (PatternSyntaxException e) {
            sampleLabel.setText(labelPrefix + " sample: invalid regex");
        } catch (RuntimeException e) {
            sampleLabel.setText(labelPrefix + " sample: preview failed");
        }
    }

    /**
     * Returns null when nothing is selected and no samples were added; the callers check for null
     * or blank.
     */
    private String getFirstSelectedChannelName() {
        List<String> channelNames = getRequestChannelNames();
        if (channelNames.isEmpty()) {
            return null;
        }
        return channelNames.get(0);
    }

    private void openSamplePicker() {
        // The picker is owned by this dialog's own window when the pane is in a scene; otherwise
        // it gets a null owner.
        Window ownerWindow = dialog.getDialogPane().getScene() == null ? null : dialog.getDialogPane().getScene().getWindow();
        RegexAiSamplePickerDialog samplePickerDialog = new RegexAiSamplePickerDialog(ownerWindow, initialLayout, initialGroup);
        samplePickerDialog.showAndWait().ifPresent(this::addSampleChannelNames);
    }

    /**
     * Skips null, blank and already-present names (after trimming) and refreshes the dependent UI
     * only when something was actually added.
     */
    private void addSampleChannelNames(List<String> channelNames) {
        if (channelNames == null || channelNames.isEmpty()) {
            return;
        }
        LinkedHashSet<String> existingNames = new LinkedHashSet<>(addedSampleChannelNames);
        boolean changed = false;
        for (String channelName : channelNames) {
            if (channelName == null) {
                continue;
            }
            String trimmed = channelName.trim();
            if (trimmed.isEmpty() || !existingNames.add(trimmed)) {
                continue;
            }
            addedSampleChannelNames.add(trimmed);
            changed = true;
        }
        if (changed) {
            updateSelectedChannelsPreview();
            updateRegexSamples(currentSuggestion);
            updateGenerateButtonState();
            updateApplyButtonState();
        }
    }

    /**
     * After clearing, the first request name may change, so the samples are re-tested and may
     * untick fields.
     */
    private void clearAddedSamples() {
        if (addedSampleChannelNames.isEmpty()) {
            return;
        }
        addedSampleChannelNames.clear();
        updateSelectedChannelsPreview();
        updateRegexSamples(currentSuggestion);
        updateGenerateButtonState();
        updateApplyButtonState();
    }

    /**
     * Shows which zone ID the suggested timezone text maps to, or that none is known; an empty or
     * missing value shows nothing.
     */
    private void updateTimezoneSample(RegexAiSuggestion suggestion) {
        Label timezoneSampleLabel = sampleLabels.get(RegexAiField.EVENT_TIMEZONE);
        if (timezoneSampleLabel == null) {
            return;
        }
        if (suggestion == null) {
            timezoneSampleLabel.setText("");
            return;
        }

        String timezoneValue = suggestion.getValue(RegexAiField.EVENT_TIMEZONE);
        if (timezoneValue == null || timezoneValue.isBlank()) {
            timezoneSampleLabel.setText("");
            return;
        }

        String mappedZoneId = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedZoneId == null || mappedZoneId.isBlank()) {
            timezoneSampleLabel.setText("Maps to: no known ZoneId");
        } else {
            timezoneSampleLabel.setText("Maps to: " + mappedZoneId);
        }
    }

    /**
     * Only ever unticks. If a new sample makes a regex fail, its box is cleared, and it is not
     * re-ticked when a later sample matches again; the user must tick it again.
     */
    private void enforceUncheckedSuggestions(RegexAiSuggestion suggestion, String sampleChannelName) {
        if (suggestion == null) {
            return;
        }
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            if (applyCheckBox == null || applyCheckBox.isDisable()) {
                continue;
            }
            if (!shouldSuggestionBeChecked(field, suggestion, sampleChannelName)) {
                applyCheckBox.setSelected(false);
            }
        }
    }

    /**
     * Regex fields must match the sample with at least one capturing group, and the timezone must
     * map to a zone ID. Other valid fields, such as the format lists, are ticked by default.
     */
    private boolean shouldSuggestionBeChecked(RegexAiField field, RegexAiSuggestion suggestion, String sampleChannelName) {
        if (suggestion == null || !suggestion.isFieldValid(field)) {
            return false;
        }

        return switch (field) {
            case EVENT_NAME_REGEX, EVENT_DATE_REGEX, EVENT_TIME_REGEX -> isRegexSampleSuccessful(field, suggestion, sampleChannelName);
            case EVENT_TIMEZONE -> isTimezoneSuggestionUsable(suggestion);
            default -> true;
        };
    }

    /**
     * Success needs only a find plus one capturing group; a blank group 1 still counts, matching
     * the "(blank)" preview.
     */
    private boolean isRegexSampleSuccessful(RegexAiField field, RegexAiSuggestion suggestion, String sampleChannelName) {
        if (sampleChannelName == null || sampleChannelName.isBlank()) {
            return false;
        }
        String regex = suggestion.getValue(field);
        if (regex == null || regex.isBlank()) {
            return false;
        }
        try {
            Matcher matcher = Pattern.compile(regex).matcher(sampleChannelName);
            return matcher.find() && matcher.groupCount() >= 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean isTimezoneSuggestionUsable(RegexAiSuggestion suggestion) {
        String timezoneValue = suggestion.getValue(RegexAiField.EVENT_TIMEZONE);
        if (timezoneValue == null || timezoneValue.isBlank()) {
            return false;
        }
        String mappedZoneId = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        return mappedZoneId != null && !mappedZoneId.isBlank();
    }

    private String buildProviderLabel() {
        return buildProviderLabel(IPTVBoss.getRegexAiService().getActiveConfig());
    }

    private String buildProviderLabel(RegexAiProviderConfig config) {
        if (config == null) {
            return "Provider: (unknown)";
        }
        String providerName = IPTVBoss.getRegexAiService().getProviderDisplayName(config.providerType());
        return "Provider: " + providerName;
    }

    /**
     * Keeps the provider and key from the construction-time config and swaps in the combo's model;
     * a blank combo selection falls back to the configured model.
     */
    private RegexAiProviderConfig resolveRequestConfig() {
        String selectedModel = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
        if (selectedModel.isBlank()) {
            selectedModel = baseProviderConfig.model();
        }
        return new RegexAiProviderConfig(
                baseProviderConfig.providerType(),
                baseProviderConfig.apiKey(),
                selectedModel
        );
    }

    /**
     * Runs in two phases: the provider's default models are set at once, then the live catalogue
     * is fetched in the background. Both refills are wrapped in suppressModelSelectionChanges, so
     * they never clear a suggestion.
     */
    private void refreshModelOptions() {
        String selectedModel = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
        if (selectedModel.isBlank()) {
            selectedModel = baseProviderConfig.model();
        }
        // Held in an effectively final copy so the task's success handler can use it.
        String fallbackSelectedModel = selectedModel;

        modelProgressIndicator.setVisible(true);
        modelStatusLabel.setText("Loading models...");
        suppressModelSelectionChanges = true;
        RegexAiModelUiSupport.setModelOptions(
                modelComboBox,
                IPTVBoss.getRegexAiService().getDefaultModelOptions(baseProviderConfig.providerType()),
                fallbackSelectedModel
        );
        suppressModelSelectionChanges = false;

        Task<List<RegexAiModelOption>> modelTask = new Task<>() {
            @Override
            protected List<RegexAiModelOption> call() throws Exception {
                return IPTVBoss.getRegexAiService().getModelOptions(baseProviderConfig);
            }
        };

        modelTask.setOnSucceeded(event -> {
            if (dialogClosed) {
                return;
            }
            modelProgressIndicator.setVisible(false);
            suppressModelSelectionChanges = true;
            // A model the user picked during the fetch is kept; the earlier fallback is used only
            // if the combo is blank.
            String currentSelectedModel = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
            if (currentSelectedModel.isBlank()) {
                currentSelectedModel = fallbackSelectedModel;
            }
            RegexAiModelUiSupport.setModelOptions(modelComboBox, modelTask.getValue(), currentSelectedModel);
            suppressModelSelectionChanges = false;
            modelStatusLabel.setText("Loaded " + modelComboBox.getItems().size() + " models.");
        });

        // On failure the defaults set above stay in the combo and only the status line changes.
        modelTask.setOnFailed(event -> {
            if (dialogClosed) {
                return;
            }
            modelProgressIndicator.setVisible(false);
            modelStatusLabel.setText("Using default models. Catalog refresh failed.");
        });

        Thread modelThread = new Thread(modelTask, "RegexAiSuggestionDialog-ModelRefresh");
        modelThread.setDaemon(true);
        modelThread.start();
    }

    /**
     * Shows a placeholder when a name is null or blank, so the scope line always has readable
     * text.
     */
    private String safeName(String value) {
        return value == null || value.isBlank() ? "(not selected)" : value;
    }

    /**
     * The value Apply returns: the full suggestion plus the fields the user chose; callers should
     * apply only the fields in selectedFields.
     */
    public record RegexAiSelection(RegexAiSuggestion suggestion, EnumSet<RegexAiField> selectedFields) {
    }
}
