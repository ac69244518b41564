package io.github.mivivia.iptvboss.panels.dialogs.epg;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutGroupCell;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedJsonService;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import java.time.Instant;
import java.util.LinkedHashSet;
import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import java.util.Arrays;
import java.util.function.BiPredicate;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.function.Predicate;
import javafx.scene.image.Image;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedChannelNameService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.services.regexai.RegexAiField;
import io.github.mivivia.iptvboss.services.regexai.RegexAiTimezoneMapper;
import java.time.DateTimeException;

public class EditAdvancedDummyEpg {
    // Node property key marking a field that shows the inherited default instead of a stored value
    private static final String AED_INHERITED_PROPERTY = "aedInherited";

    /**
     * Runs the producer on the executor and reports its result or failure through the returned
     * future, so the caller never blocks and never sees an exception thrown directly.
     */
    static <T> CompletableFuture<T> submitRefreshProducer(
            Executor executor,
            Supplier<T> producer,
            Consumer<Thread> workerStarted
    ) {
        CompletableFuture<T> completion = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // The callback gets the worker thread before the producer runs. If the
                    // callback throws, the producer is skipped and the future fails with that
                    // exception.
                    if (workerStarted != null) {
                        workerStarted.accept(Thread.currentThread());
                    }
                    // A null result from the producer completes the future normally with null.
                    completion.complete(producer.get());
                } catch (Throwable failure) {
                    completion.completeExceptionally(failure);
                    // Errors are rethrown only after the future is failed. Waiters are released,
                    // and the executor's thread still sees the Error.
                    if (failure instanceof Error error) {
                        throw error;
                    }
                }
            });
        } catch (Throwable submissionFailure) {
            // If the executor refuses the task, the refusal is returned as a failed future rather
            // than thrown to the caller.
            completion.completeExceptionally(submissionFailure);
        }
        return completion;
    }

    private EpgSource epgSource;
    private CheckBox allowFuzzyMatch;
    private CheckBox simpleRegexDummy;
    private CheckBox useAmericanLogo;
    private CheckBox regexFallback;
    private CheckBox normalize;
    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private ComboBox<Layout> layoutComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;
    private EpgAdvancedDummyChannel chan;
    private EpgAdvancedDummyChannel originalChannel;
    private Label alreadyInUse;
    private boolean edit;
    private boolean suppressSportsSelectionUpdates;

    private TextField epgIdField;

    /**
     * Raised while selections are changed programmatically, so listeners can skip their own list
     * rebuilds and preview refreshes.
     */
    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;

    private TextField epgTitleRegex;
    private TextField epgTimeRegex;
    private TextField timeFormat;
    private ComboBox<String> timezoneOffset;
    private TextField epgDateRegex;
    private TextField dateFormatRegex;
    private TextField channelNameRegex;
    private ComboBox<AedChannelNamePriority> channelNamePriority;
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel;
    private Label localDateLabel;
    private Label localDateTimeLabel;
    private Label localOutputDateTimeLabel;

    private Label extractedChannelName;
    private Label nextEventFormatLabel;
    private Label nextEventDescriptionFormatLabel;
    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private Label fallbackTesterSourceLabel;
    private Label testerOutputWindowNotice;
    private ImageView outputSampleLogoView;

    private TextField titleFormat;
    private TextField descriptionFormat;
    private ComboBox<String> entryDuration;
    private ComboBox<String> epgDuration;

    private TextField outputtimeFormat;
    private ComboBox<String> outputTimezoneOffset;

    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;

    private TextField nextEventFormat;
    private TextField nextEventDescriptionFormat;
    private TextField teamDelimiter;
    private Spinner<Integer> bossEventWindowMinutes;

    private TextField hoursBeforeField;
    private TextField hoursAfterField;
    private TextField signingOffLengthField;
    private TextField signingOffCutoffHourField;
    private TextField afterEvent;
    private TextField noEvent;
    private CheckBox showFallbackTesterResult;
    private TextField epgLogo;
    private TextField epgCategory;
    private SearchableComboBox<EpgChannel> fallbackEpgid;
    private HBox matchBox;
    private boolean updateLinkedChannelsOnSave;
    private TextField testerLookupSourceNameField;
    private final List<InheritedTextFieldBinding> inheritedTextFields = new ArrayList<>();
    private final List<InheritedNumericFieldBinding> inheritedNumericFields = new ArrayList<>();
    private InheritedSpinnerBinding inheritedEventWindowField;
    private AedDefaultsService.Defaults editorDefaults;
    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    /**
     * Volatile, so a close from another thread is seen by the pending label callback.
     */
    private volatile boolean testerChannelSelectorClosed;

    /**
     * fallbackSourceName is null when the form's own preview is used. lookupSourceName is whatever
     * the lookup resolver returned.
     */
    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel, String fallbackSourceName,
            String lookupSourceName) {}

    private record InheritedTextFieldBinding(TextField field, Supplier<String> defaultSupplier) {}

    private record InheritedNumericFieldBinding(TextField field, IntSupplier defaultSupplier) {}

    private record InheritedSpinnerBinding(Spinner<Integer> spinner, IntSupplier defaultSupplier) {}

    /**
     * label is the text computed once for the combo cell; channel is compared by reference when
     * selecting.
     */
    record TesterChannelOption(LayoutChannel channel, String label) {}

    static void normalizeNewChannelDefaults(EpgAdvancedDummyChannel channel) {
        AedDefaultsService.normalizeNewChannel(channel);
    }

    static void normalizeNewChannelDefaults(
            EpgAdvancedDummyChannel channel,
            AedDefaultsService.Defaults defaults
    ) {
        AedDefaultsService.normalizeNewChannel(channel, defaults);
    }

    /**
     * Keeps null out of setText and setPromptText calls.
     */
    static String getStoredOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * A stored null or blank string means the field follows the default, e.g. "  " counts as
     * inherited.
     */
    static boolean isInheritedTextValue(String normalizedStoredValue) {
        return normalizedStoredValue == null || normalizedStoredValue.isBlank();
    }

    /**
     * Zero and negative values both mean "use the default"; no stored count below 1 is kept as its
     * own value.
     */
    static boolean isInheritedNumericValue(int normalizedStoredValue) {
        return normalizedStoredValue <= 0;
    }

    record AppliedInheritedTextValue(String text, boolean inherited) {}

    /**
     * A non-blank AI value replaces the text and ends inheritance. Otherwise the current text is
     * kept as is and the result is flagged inherited, which callers read as "nothing to apply".
     */
    static AppliedInheritedTextValue resolveRegexAiAppliedTextValue(String currentText, String aiValue) {
        if (aiValue != null && !aiValue.isBlank()) {
            return new AppliedInheritedTextValue(aiValue, false);
        }
        return new AppliedInheritedTextValue(getStoredOrEmpty(currentText), true);
    }

    public boolean shouldUpdateLinkedChannelsOnSave() {
        return updateLinkedChannelsOnSave;
    }

    private void registerInheritedTextField(TextField field, Supplier<String> defaultSupplier) {
        inheritedTextFields.add(new InheritedTextFieldBinding(field, defaultSupplier));
        // Only the first focus while inherited acts. The default is copied in so the user edits
        // from it, and the flag is cleared so later focus changes leave the text alone. Losing
        // focus does nothing.
        field.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused || !isFieldInherited(field)) {
                return;
            }
            field.setText(getStoredOrEmpty(defaultSupplier.get()));
            field.positionCaret(field.getText().length());
            setFieldInherited(field, false);
            // Clearing one field's flag can change what the other prompts should show, so every
            // prompt is recomputed.
            refreshInheritedFieldPrompts();
            if (!suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
    }

    /**
     * Same as the text version, except the default is an int written out in decimal.
     */
    private void registerInheritedNumericField(TextField field, IntSupplier defaultSupplier) {
        inheritedNumericFields.add(new InheritedNumericFieldBinding(field, defaultSupplier));
        field.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused || !isFieldInherited(field)) {
                return;
            }
            field.setText(Integer.toString(defaultSupplier.getAsInt()));
            field.positionCaret(field.getText().length());
            setFieldInherited(field, false);
            refreshInheritedFieldPrompts();
            if (!suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
    }

    /**
     * Only one spinner binding is held; registering again replaces the previous one. The inherited
     * flag lives on the spinner's editor, not on the spinner.
     */
    private void registerInheritedSpinnerField(Spinner<Integer> spinner, IntSupplier defaultSupplier) {
        inheritedEventWindowField = new InheritedSpinnerBinding(spinner, defaultSupplier);
        spinner.getEditor().focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused || !isFieldInherited(spinner.getEditor())) {
                return;
            }
            int defaultValue = defaultSupplier.getAsInt();
            // Both the spinner value and the editor text are set, so the committed value and the
            // shown text agree on the default.
            spinner.getValueFactory().setValue(defaultValue);
            spinner.getEditor().setText(Integer.toString(defaultValue));
            spinner.getEditor().positionCaret(spinner.getEditor().getText().length());
            setFieldInherited(spinner.getEditor(), false);
            refreshInheritedFieldPrompts();
            if (!suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
    }

    private void setInheritedTextFieldState(TextField field, String storedValue, String defaultValue, boolean inherited) {
        // An inherited field is left empty so its prompt shows the default. The stored value is
        // ignored while inherited.
        field.setText(inherited ? "" : getStoredOrEmpty(storedValue));
        setFieldInherited(field, inherited);
        updatePromptText(field, defaultValue);
    }

    /**
     * Returns false and leaves the field and its inherited flag untouched when the AI gives no
     * usable value.
     */
    private boolean applyRegexAiTextFieldValue(TextField field, String aiValue) {
        AppliedInheritedTextValue appliedValue = resolveRegexAiAppliedTextValue(field.getText(), aiValue);
        if (appliedValue.inherited()) {
            return false;
        }
        field.setText(appliedValue.text());
        field.positionCaret(field.getText().length());
        setFieldInherited(field, false);
        refreshInheritedFieldPrompts();
        return true;
    }

    private void setInheritedNumericFieldState(TextField field, int storedValue, int defaultValue, boolean inherited) {
        field.setText(inherited ? "" : Integer.toString(storedValue));
        setFieldInherited(field, inherited);
        updatePromptText(field, Integer.toString(defaultValue));
    }

    private void setInheritedSpinnerFieldState(Spinner<Integer> spinner, int storedValue, int defaultValue, boolean inherited) {
        // Even when inherited, the spinner holds the default as its value, so it always has a
        // number. Whether that number is inherited is read from the editor flag, not from the
        // value.
        spinner.getValueFactory().setValue(inherited ? defaultValue : storedValue);
        spinner.getEditor().setText(inherited ? "" : Integer.toString(storedValue));
        setFieldInherited(spinner.getEditor(), inherited);
        updatePromptText(spinner.getEditor(), Integer.toString(defaultValue));
    }

    /**
     * The title and description defaults depend on whether sports matching is active, so prompts
     * must be recomputed whenever that may change.
     */
    private void refreshInheritedFieldPrompts() {
        for (InheritedTextFieldBinding binding : inheritedTextFields) {
            updatePromptText(binding.field(), binding.defaultSupplier().get());
        }
        for (InheritedNumericFieldBinding binding : inheritedNumericFields) {
            updatePromptText(binding.field(), Integer.toString(binding.defaultSupplier().getAsInt()));
        }
        // Null until a spinner has been registered.
        if (inheritedEventWindowField != null) {
            updatePromptText(
                    inheritedEventWindowField.spinner().getEditor(),
                    Integer.toString(inheritedEventWindowField.defaultSupplier().getAsInt())
            );
        }
    }

    private void updatePromptText(TextField field, String promptText) {
        field.setPromptText(getStoredOrEmpty(promptText));
    }

    private boolean isFieldInherited(TextField field) {
        // A field that never had the flag set, or that holds anything other than Boolean.TRUE,
        // counts as not inherited.
        return Boolean.TRUE.equals(field.getProperties().get(AED_INHERITED_PROPERTY));
    }

    private void setFieldInherited(TextField field, boolean inherited) {
        field.getProperties().put(AED_INHERITED_PROPERTY, inherited);
    }

    /**
     * Without editor defaults, the defaults are loaded again on every call. A prompt refresh can
     * therefore load them once per field.
     */
    private AedDefaultsService.Defaults getCurrentAedDefaults() {
        return editorDefaults == null ? AedDefaultsService.loadDefaults() : editorDefaults;
    }

    /**
     * The "hours before" field inherits the include-ended-hours default.
     */
    private int getHoursBeforeDefault() {
        return getCurrentAedDefaults().getIncludeEndedHours();
    }

    /**
     * The "hours after" field inherits the include-within-hours default.
     */
    private int getHoursAfterDefault() {
        return getCurrentAedDefaults().getIncludeWithinHours();
    }

    private int getSigningOffDefault() {
        return getCurrentAedDefaults().getSigningOffLengthHours();
    }

    private int getSigningOffCutoffHourDefault() {
        return getCurrentAedDefaults().getSigningOffCutoffHour();
    }

    private int getEventWindowDefault() {
        return getCurrentAedDefaults().getEventMatchWindowMinutes();
    }

    /**
     * Picks the sports-based or the regex-based title default. The other three resolvers below
     * follow the same rule for their formats.
     */
    static String resolveTitleFormatDefault(
            AedDefaultsService.Defaults defaults,
            boolean sportsBasedTextFormats
    ) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedTitleOutputFormat()
                : defaults.getRegexBasedTitleOutputFormat();
    }

    static String resolveDescriptionFormatDefault(
            AedDefaultsService.Defaults defaults,
            boolean sportsBasedTextFormats
    ) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedDescriptionOutputFormat()
                : defaults.getRegexBasedDescriptionOutputFormat();
    }

    static String resolveNextEventTitleDefault(
            AedDefaultsService.Defaults defaults,
            boolean sportsBasedTextFormats
    ) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedNextEventTitleFormat()
                : defaults.getRegexBasedNextEventTitleFormat();
    }

    static String resolveNextEventDescriptionDefault(
            AedDefaultsService.Defaults defaults,
            boolean sportsBasedTextFormats
    ) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedNextEventDescriptionFormat()
                : defaults.getRegexBasedNextEventDescriptionFormat();
    }

    /**
     * The result follows the current sports-matching state, so it can change while the dialog is
     * open.
     */
    private String getCurrentTitleFormatDefault() {
        return resolveTitleFormatDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentDescriptionFormatDefault() {
        return resolveDescriptionFormatDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentNextEventTitleDefault() {
        return resolveNextEventTitleDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentNextEventDescriptionDefault() {
        return resolveNextEventDescriptionDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    /**
     * Where a channel with the wanted tvg-id was found, used to preselect the tester boxes.
     */
    private record AssignedPreviewTarget(Layout layout, LayoutGroup group, LayoutChannel channel) {
    }

    public EpgAdvancedDummyChannel editDummyEpg(EpgSource source, EpgAdvancedDummyChannel channel, ListView<EpgChannel> dummyList, boolean edit, boolean copy, Layout layout, LayoutGroup group, ObservableList<LayoutChannel> layoutChannels) {
        EpgManager epgManager = IPTVBoss.getEpgManger();
        List<BossSport> availableSports = epgManager == null ? List.of() : epgManager.getBossSports();
        if (availableSports == null || availableSports.isEmpty()) {
            final Alert alert = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            alert.setTitle("Sports Data Still Loading");
            alert.setHeaderText("Please wait for the sports data to finish loading before editing an advanced dummy epg. This should only take a few seconds.");
            alert.showAndWait();
            return null;
        }

        epgSource = source;
        this.edit = edit;
        originalChannel = channel;
        editorDefaults = AedDefaultsService.loadDefaults();
        this.updateLinkedChannelsOnSave = layout != null && group != null && layoutChannels != null && !layoutChannels.isEmpty();
        this.testerChannelSelectorClosed = false;
        this.testerChannelLabelGeneration.incrementAndGet();
        this.suppressPreviewUpdates = true;
        Dialog<EpgAdvancedDummyChannel> dialog = new Dialog<>();
        Window dialogReferenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, dialogReferenceWindow);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });

        dialog.setTitle((new TextFormatter()).format("Edit Advanced EPG Dummy"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setMinWidth(700);
        dialog.getDialogPane().setPrefWidth(1060);
        dialog.getDialogPane().setMinHeight(400);
        dialog.getDialogPane().setPrefHeight(825);
        WindowBoundsUtil.configureDialog(dialog, dialogReferenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        StackPane mainContent = new StackPane();

        ScrollPane scrollContent = new ScrollPane();
        scrollContent.setFitToWidth(true);
        scrollContent.setFitToHeight(false);
        scrollContent.setPannable(true);
        scrollContent.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollContent.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollContent.setPrefViewportWidth(900);
        scrollContent.setPrefViewportHeight(700);

        EpgAdvancedDummyChannel[] currentChannel = new EpgAdvancedDummyChannel[] { channel };
        boolean[] currentEditMode = new boolean[] { edit };
        boolean[] suppressAedSelectionUpdates = new boolean[] { false };
        boolean[] selectorClosed = new boolean[] { false };
        AtomicLong selectorGeneration = new AtomicLong();
        AtomicReference<Map<String, String>> selectorLabels = new AtomicReference<>(Map.of());
        BooleanProperty selectorLoading = new SimpleBooleanProperty(true);
        String[] baselineFormState = new String[1];
        Button[] deleteButtonControl = new Button[1];

        alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setId("disabledcategorytext");
        alreadyInUse.setVisible(false);

        Label epgIdLabel = new Label(new TextFormatter().format("dialogs.epgid"));
        TextField epgId = new TextField();
        epgIdField = epgId;
        epgId.setMaxWidth(230);
        HBox epgIdTextBox = new HBox(epgIdLabel, alreadyInUse);
        epgIdTextBox.setSpacing(3);
        VBox epgIdBox = new VBox(epgIdTextBox, epgId);
        epgIdBox.setMinWidth(100);

        Label aedSelectorLabel = new Label("AED");
        SearchableComboBox<EpgAdvancedDummyChannel> aedSelector = new SearchableComboBox<>(260);
        aedSelector.setItemLabelProvider(epgChan -> epgChan == null ? "" : epgChan.getOutputId());
        aedSelector.setSearchPromptText("Filter AEDs...");
        VBox aedSelectorBox = new VBox(aedSelectorLabel, aedSelector);
        aedSelectorBox.setVisible(edit || copy);
        aedSelectorBox.managedProperty().bind(aedSelectorBox.visibleProperty());

        Label sportLabel = new Label("SPORTS");
        sportsComboBox = new MultiSelectComboBox<>(250);
        sportsComboBox.setCollapsedMaxWidth(240);
        sportsComboBox.setItems(FXCollections.observableList(availableSports));
        sportsComboBox.setItemLabelProvider(BossSport::name);
        sportsComboBox.setSearchPromptText("Filter sports...");
        sportsComboBox.selectedItemsTextProperty().addListener((observable, oldValue, newValue) -> {
            if (!suppressSportsSelectionUpdates) {
                updateLeagueList(true);
                if (!this.suppressPreviewUpdates) {
                    updateTestOutput();
                }
            }
        });
        VBox sportsBox = new VBox(sportLabel, sportsComboBox);

        Label leagueLabel = new Label("LEAGUES");
        leaguesComboBox = new MultiSelectComboBox<>(450);
        leaguesComboBox.setCollapsedMaxWidth(240);
        leaguesComboBox.setItemLabelProvider(this::getLeagueDisplayName);
        leaguesComboBox.setSearchPromptText("Filter leagues...");
        leaguesComboBox.selectedItemsTextProperty().addListener((observable, oldValue, newValue) -> {
            if (!suppressSportsSelectionUpdates) {
                updateCheckBoxes(leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty());
                if (!this.suppressPreviewUpdates) {
                    updateTestOutput();
                }
            }
        });
        VBox leaguesBox = new VBox(leagueLabel, leaguesComboBox);

        regexFallback = new CheckBox("Fallback AED");
        fallbackEpgid = new SearchableComboBox<>(250);
        fallbackEpgid.setItems(FXCollections.observableArrayList());
        fallbackEpgid.setItemLabelProvider(epgChan -> epgChan == null ? "" : selectorLabels.get().getOrDefault(epgChan.getOutputId(), epgChan.getOutputId()));
        fallbackEpgid.setSearchPromptText("Filter fallback AEDs...");
        fallbackEpgid.disableProperty().bind(Bindings.createBooleanBinding(() -> selectorLoading.get() || !regexFallback.isSelected(), selectorLoading, regexFallback.selectedProperty()));
        Button editFallbackButton = new Button("Edit");
        editFallbackButton.disableProperty().bind(Bindings.createBooleanBinding(() -> fallbackEpgid.isDisabled() || fallbackEpgid.getSelectedItem() == null, fallbackEpgid.disabledProperty(), fallbackEpgid.selectedItemProperty()));
        HBox fallbackEpgidControls = new HBox(fallbackEpgid, editFallbackButton);
        fallbackEpgidControls.setSpacing(5);
        VBox fallbackEpgidBox = new VBox(regexFallback, fallbackEpgidControls);
        fallbackEpgidBox.setSpacing(5);

        Label epgTitleRegexLabel = new Label("Title Regex");
        int textFieldWidth = 400;
        epgTitleRegexLabel.setMinWidth(textFieldWidth);
        epgTitleRegex = new TextField();
        epgTitleRegex.setMinWidth(textFieldWidth);
        VBox epgTitleRegexBox = new VBox(epgTitleRegexLabel, epgTitleRegex);

        Label epgTimeRegexLabel = new Label("Time Regex");
        epgTimeRegexLabel.setMinWidth(textFieldWidth);
        epgTimeRegex = new TextField();
        epgTimeRegex.setMinWidth(textFieldWidth);
        epgTimeRegex.setTooltip(new Tooltip("Blank or invalid Time Regex will search all selected league events. This can be slower and may increase bad matches."));
        VBox epgTimeRegexBox = new VBox(epgTimeRegexLabel, epgTimeRegex);

        Label epgTimeFormatLabel = new Label("Time Format");
        epgTimeFormatLabel.setMinWidth(textFieldWidth);
        timeFormat = new TextField();
        timeFormat.setMinWidth(textFieldWidth);
        VBox epgTimeFormatBox = new VBox(epgTimeFormatLabel, timeFormat);

        Label timezoneOffsetLabel = new Label("Timezone of Source");
        timezoneOffsetLabel.setMinWidth(textFieldWidth);
        timezoneOffset = new ComboBox<>();
        Set<String> zoneIdsSet = ZoneId.getAvailableZoneIds();
        List<String> zoneIdsList = new ArrayList<>(zoneIdsSet);
        Collections.sort(zoneIdsList);
        timezoneOffset.setItems(FXCollections.observableList(zoneIdsList));
        VBox timezoneOffsetBox = new VBox(timezoneOffsetLabel, timezoneOffset);

        Label epgDateRegexLabel = new Label("Date Regex (Leave Blank if Entry Contains no Date)");
        epgDateRegexLabel.setMinWidth(textFieldWidth);
        epgDateRegex = new TextField();
        epgDateRegex.setMinWidth(textFieldWidth);
        VBox epgDateRegexBox = new VBox(epgDateRegexLabel, epgDateRegex);

        Label epgDateFormatLabel = new Label("Date Format (Leave Blank if Entry Contains no Date)");
        epgDateFormatLabel.setMinWidth(textFieldWidth);
        dateFormatRegex = new TextField();
        dateFormatRegex.setMinWidth(textFieldWidth);
        VBox epgDateFormatBox = new VBox(epgDateFormatLabel, dateFormatRegex);

        Label epgLogoLabel = new Label("Logo URL (Optional)");
        epgLogoLabel.setMinWidth(textFieldWidth);
        epgLogo = new TextField();
        epgLogo.setMinWidth(textFieldWidth);
        VBox epgLogoBox = new VBox(epgLogoLabel, epgLogo);

        Label titleFormatLabel = new Label("Title Output Format (Optional)");
        titleFormatLabel.setMinWidth(textFieldWidth);
        titleFormat = new TextField();
        titleFormat.setMinWidth(textFieldWidth);
        VBox titleFormatBox = new VBox(titleFormatLabel, titleFormat);

        Label noEventLabel = new Label("No Event Format (Optional)");
        noEventLabel.setMinWidth(textFieldWidth / 2.0);
        noEvent = new TextField();
        noEvent.setMinWidth(textFieldWidth / 2.0);
        VBox noEventBox = new VBox(noEventLabel, noEvent);

        Label afterEventLabel = new Label("After Event Format (Optional)");
        afterEventLabel.setMinWidth(textFieldWidth / 2.0);
        afterEvent = new TextField();
        afterEvent.setMinWidth(textFieldWidth / 2.0);
        VBox afterEventBox = new VBox(afterEventLabel, afterEvent);

        HBox eventBox = new HBox(noEventBox, afterEventBox);
        eventBox.setSpacing(25);

        Label descriptionFormatLabel = new Label("Description Output Format (Optional)");
        descriptionFormatLabel.setMinWidth(textFieldWidth);
        descriptionFormat = new TextField();
        descriptionFormat.setMinWidth(textFieldWidth);
        VBox descriptionFormatBox = new VBox(descriptionFormatLabel, descriptionFormat);

        Label channelNameRegexLabel = new Label("Channel Name Regex (Optional)");
        channelNameRegexLabel.setMinWidth(textFieldWidth);
        channelNameRegex = new TextField();
        channelNameRegex.setMinWidth(textFieldWidth);
        VBox channelNameRegexBox = new VBox(channelNameRegexLabel, channelNameRegex);

        Label channelNamePriorityLabel = new Label("Name Priority");
        channelNamePriority = new ComboBox<>();
        channelNamePriority.setItems(FXCollections.observableArrayList(AedChannelNamePriority.values()));
        channelNamePriority.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
            }
        });
        channelNamePriority.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
            }
        });
        channelNamePriority.getSelectionModel().select(AedChannelNamePriority.CHANNEL_NAME);
        channelNamePriority.setOnAction(e -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        VBox channelNamePriorityBox = new VBox(channelNamePriorityLabel, channelNamePriority);
        channelNamePriorityBox.setSpacing(5);

        HBox scopeOptionsRow = new HBox(fallbackEpgidBox, channelNamePriorityBox);
        scopeOptionsRow.setSpacing(15);
        scopeOptionsRow.setAlignment(Pos.TOP_LEFT);

        Label teamDelimiterLabel = new Label("Team Delimiter (Optional)");
        teamDelimiterLabel.setMinWidth(textFieldWidth);
        teamDelimiter = new TextField();
        teamDelimiter.setMinWidth(textFieldWidth);
        VBox teamDelimiterBox = new VBox(teamDelimiterLabel, teamDelimiter);

        Label epgCategoryLabel = new Label("Category");
        epgCategoryLabel.setMinWidth(textFieldWidth);
        epgCategory = new TextField();
        epgCategory.setMinWidth(textFieldWidth);
        VBox epgCategoryBox = new VBox(epgCategoryLabel, epgCategory);

        Label entryDurationLabel = new Label("Other Entry Duration");
        entryDurationLabel.setMinWidth(textFieldWidth / 2.0);
        entryDuration = new ComboBox<>();
        ArrayList<String> times1 = new ArrayList<>();
        times1.add("30 Minutes");
        times1.add("1 Hour");
        times1.add("2 Hours");
        times1.add("3 Hours");
        times1.add("4 Hours");
        times1.add("6 Hours");
        entryDuration.setItems(FXCollections.observableList(times1));
        entryDuration.getSelectionModel().select("1 Hour");
        VBox entryDurationBox = new VBox(entryDurationLabel, entryDuration);

        Label nextEventDescriptionFormatLabel = new Label("Next Event Description Format (Optional)");
        nextEventDescriptionFormatLabel.setMinWidth(textFieldWidth);
        nextEventDescriptionFormat = new TextField();
        nextEventDescriptionFormat.setMinWidth(textFieldWidth);
        VBox nextEventDescriptionFormatBox = new VBox(nextEventDescriptionFormatLabel, nextEventDescriptionFormat);

        Label nextEventFormatLabel = new Label("Next Event Title Format (Optional)");
        nextEventFormatLabel.setMinWidth(textFieldWidth);
        nextEventFormat = new TextField();
        nextEventFormat.setMinWidth(textFieldWidth);
        VBox nextEventFormatBox = new VBox(nextEventFormatLabel, nextEventFormat);

        Label outputTimeFormatLabel = new Label("Output Time Format");
        outputTimeFormatLabel.setMinWidth(textFieldWidth);
        outputtimeFormat = new TextField();
        outputtimeFormat.setMinWidth(textFieldWidth);
        VBox outputTimeFormatBox = new VBox(outputTimeFormatLabel, outputtimeFormat);

        Label epgDurationLabel = new Label("Event Duration");
        epgDurationLabel.setMinWidth(textFieldWidth / 2.0);
        epgDuration = new ComboBox<>();
        ArrayList<String> times = new ArrayList<>();
        times.add("30 Minutes");
        times.add("1 Hour");
        times.add("2 Hours");
        times.add("3 Hours");
        times.add("4 Hours");
        times.add("6 Hours");
        epgDuration.setItems(FXCollections.observableList(times));
        epgDuration.getSelectionModel().select("1 Hour");
        VBox epgDurationBox = new VBox(epgDurationLabel, epgDuration);

        HBox durationBox = new HBox(epgDurationBox, entryDurationBox);

        Label outputTimezoneOffsetLabel = new Label("Output Timezone");
        outputTimezoneOffsetLabel.setMinWidth(textFieldWidth);
        outputTimezoneOffset = new ComboBox<>();
        Set<String> zoneIdsSet1 = ZoneId.getAvailableZoneIds();
        List<String> zoneIdsList1 = new ArrayList<>(zoneIdsSet1);
        Collections.sort(zoneIdsList1);
        outputTimezoneOffset.setItems(FXCollections.observableList(zoneIdsList1));
        VBox outputTimezoneOffsetBox = new VBox(outputTimezoneOffsetLabel, outputTimezoneOffset);

        matchByDisplayName = new CheckBox("Display Name");
        matchByName = new CheckBox("Name");
        matchByLocation = new CheckBox("Location");
        matchByAbbreviation = new CheckBox("Abbreviation");
        Label matchByLabel = new Label("Match By: ");
        matchBox = new HBox(matchByLabel, matchByDisplayName, matchByName, matchByLocation, matchByAbbreviation);
        matchBox.setSpacing(5);
        matchBox.setAlignment(Pos.CENTER_LEFT);

        allowFuzzyMatch = new CheckBox("Allow Fuzzy Match");
        simpleRegexDummy = new CheckBox("Simple Regex Dummy");
        useAmericanLogo = new CheckBox("Use American VS Logo (Home Team on Right)");
        simpleRegexDummy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        useAmericanLogo.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        simpleRegexDummy.managedProperty().bind(simpleRegexDummy.visibleProperty());
        useAmericanLogo.managedProperty().bind(useAmericanLogo.visibleProperty());
        matchBox.setVisible(false);
        allowFuzzyMatch.setVisible(false);

        normalize = new CheckBox("Clean Regex Output");

        Label endedLabel = new Label("that ended (hrs):");
        TextField hoursBeforeText = new TextField();
        hoursBeforeField = hoursBeforeText;
        hoursBeforeText.setMaxWidth(50);
        HBox endedBox = new HBox(endedLabel, hoursBeforeText);
        endedBox.setSpacing(5);
        endedBox.setAlignment(Pos.CENTER_LEFT);

        Label hoursAfterLabel = new Label("happening within (hrs):");
        TextField hoursAfterText = new TextField();
        hoursAfterField = hoursAfterText;
        hoursAfterText.setMaxWidth(50);
        HBox hoursAfterBox = new HBox(hoursAfterLabel, hoursAfterText);
        hoursAfterBox.setSpacing(5);
        hoursAfterBox.setAlignment(Pos.CENTER_LEFT);

        Label signingOffLengthLabel = new Label("Length (hrs):");
        TextField signingOffLength = new TextField();
        signingOffLengthField = signingOffLength;
        signingOffLength.setMaxWidth(50);
        HBox signingOffLengthBox = new HBox(signingOffLengthLabel, signingOffLength);
        signingOffLengthBox.setSpacing(5);
        signingOffLengthBox.setAlignment(Pos.CENTER_LEFT);

        Label signingOffCutoffLabel = new Label("Cutoff Hour:");
        TextField signingOffCutoffHour = new TextField();
        signingOffCutoffHourField = signingOffCutoffHour;
        signingOffCutoffHour.setMaxWidth(50);
        HBox signingOffCutoffBox = new HBox(signingOffCutoffLabel, signingOffCutoffHour);
        signingOffCutoffBox.setSpacing(5);
        signingOffCutoffBox.setAlignment(Pos.CENTER_LEFT);

        Label bossEventWindowLabel = new Label("Event Match Window (+/- mins):");
        bossEventWindowMinutes = new Spinner<>(1, 720, 30);
        bossEventWindowMinutes.setEditable(true);
        bossEventWindowMinutes.setMaxWidth(90);
        bossEventWindowMinutes.setTooltip(new Tooltip("Limits sports-event matching around the extracted channel time."));
        HBox bossEventWindowBox = new HBox(bossEventWindowLabel, bossEventWindowMinutes);
        bossEventWindowBox.setSpacing(5);
        bossEventWindowBox.setAlignment(Pos.CENTER_LEFT);

        registerInheritedTextField(epgTitleRegex, () -> getCurrentAedDefaults().getTitleRegex());
        registerInheritedTextField(epgTimeRegex, () -> getCurrentAedDefaults().getTimeRegex());
        registerInheritedTextField(timeFormat, () -> getCurrentAedDefaults().getTimeFormat());
        registerInheritedTextField(epgDateRegex, () -> getCurrentAedDefaults().getDateRegex());
        registerInheritedTextField(dateFormatRegex, () -> getCurrentAedDefaults().getDateFormat());
        registerInheritedTextField(epgLogo, () -> getCurrentAedDefaults().getLogoUrl());
        registerInheritedTextField(epgCategory, () -> getCurrentAedDefaults().getCategory());
        registerInheritedTextField(outputtimeFormat, () -> getCurrentAedDefaults().getOutputTimeFormat());
        registerInheritedTextField(channelNameRegex, () -> getCurrentAedDefaults().getChannelNameRegex());
        registerInheritedTextField(titleFormat, this::getCurrentTitleFormatDefault);
        registerInheritedTextField(descriptionFormat, this::getCurrentDescriptionFormatDefault);
        registerInheritedTextField(nextEventFormat, this::getCurrentNextEventTitleDefault);
        registerInheritedTextField(nextEventDescriptionFormat, this::getCurrentNextEventDescriptionDefault);
        registerInheritedTextField(teamDelimiter, () -> getCurrentAedDefaults().getTeamDelimiter());
        registerInheritedTextField(afterEvent, () -> getCurrentAedDefaults().getAfterEventFormat());
        registerInheritedTextField(noEvent, () -> getCurrentAedDefaults().getNoEventFormat());
        registerInheritedNumericField(hoursBeforeText, this::getHoursBeforeDefault);
        registerInheritedNumericField(hoursAfterText, this::getHoursAfterDefault);
        registerInheritedNumericField(signingOffLength, this::getSigningOffDefault);
        registerInheritedNumericField(signingOffCutoffHour, this::getSigningOffCutoffHourDefault);
        registerInheritedSpinnerField(bossEventWindowMinutes, this::getEventWindowDefault);

        Button openTesterButton = new Button("Open Tester");

        HBox matchingLineOne = new HBox(matchBox, allowFuzzyMatch);
        matchingLineOne.setSpacing(15);
        matchingLineOne.setMaxWidth(Double.MAX_VALUE);
        matchingLineOne.setAlignment(Pos.CENTER_LEFT);

        HBox includeEventsGroup = createCompactMatchingGroup("Include Events", endedBox, hoursAfterBox);
        HBox signingOffGroup = createCompactMatchingGroup("Signing Off", signingOffLengthBox, signingOffCutoffBox);

        HBox matchingLineTwo = new HBox(includeEventsGroup, signingOffGroup);
        matchingLineTwo.setSpacing(15);
        matchingLineTwo.setAlignment(Pos.CENTER_LEFT);

        HBox matchingLineThree = new HBox(simpleRegexDummy, useAmericanLogo, normalize, bossEventWindowBox);
        matchingLineThree.setSpacing(15);
        matchingLineThree.setAlignment(Pos.CENTER_LEFT);

        Label channelNameLabel = new Label("Lookup Source Name: ");
        TextField channelName = new TextField();
        this.testerLookupSourceNameField = channelName;
        channelName.setEditable(false);
        channelName.getStyleClass().add("aed-tester-provider-name");
        channelName.setMinWidth(400);
        channelName.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(channelName, Priority.ALWAYS);

        Button copyChannelNameButton = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 16, false, new TextFormatter().format("dialogs.copyToClipboard"));
        copyChannelNameButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> channelName.getText() == null || channelName.getText().isBlank(),
                channelName.textProperty()));
        copyChannelNameButton.setOnAction(e -> Utils.copyToClipboard(channelName.getText()));

        Button refreshTesterButton = new Button("Refresh");

        HBox channelNameBox = new HBox(channelNameLabel, channelName, copyChannelNameButton, refreshTesterButton);
        channelNameBox.setSpacing(5);
        channelNameBox.setAlignment(Pos.CENTER_LEFT);
        channelNameBox.setMaxWidth(Double.MAX_VALUE);

        extractedChannelName = createTesterValueLabel();
        extractedTime = createTesterValueLabel();
        extractedDate = createTesterValueLabel();
        extractedTitle = createTesterValueLabel();
        localTimeLabel = createTesterValueLabel();
        localDateLabel = createTesterValueLabel();
        localDateTimeLabel = createTesterValueLabel();
        localOutputDateTimeLabel = createTesterValueLabel();
        this.nextEventFormatLabel = createTesterValueLabel();
        this.nextEventDescriptionFormatLabel = createTesterValueLabel();
        outputTitleFormatLabel = createTesterValueLabel();
        outputDescriptionFormatLabel = createTesterValueLabel();
        afterEventFormatLabel = createTesterValueLabel();

        Label channelComboName = new Label("CHANNEL");
        channelComboBox = new ComboBox<>();
        channelComboBox.setCellFactory(param -> createTesterChannelCell());
        channelComboBox.setButtonCell(createTesterChannelCell());
        channelComboBox.setOnAction(e -> {
            if (this.suppressPreviewUpdates) {
                return;
            }
            if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
                updateTestOutput();
            } else {
                updateTesterLookupSourceNameField("");
                resetPreviewLabels();
            }
        });
        VBox channelsBox = new VBox(channelComboName, channelComboBox);

        Label groupComboName = new Label("GROUP");
        groupComboBox = new ComboBox<>();
        groupComboBox.setCellFactory(param -> new ImportLayoutGroupCell());
        groupComboBox.setOnAction(e -> {
            if (suppressSelectionUpdates) {
                return;
            }
            updateChannelList();
        });
        VBox groupsBox = new VBox(groupComboName, groupComboBox);
        groupsBox.setMinWidth(150);

        Label layoutComboName = new Label("LAYOUT");
        layoutComboBox = new ComboBox<>();
        layoutComboBox.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        layoutComboBox.setOnAction(e -> {
            if (suppressSelectionUpdates) {
                return;
            }
            updateGroupList();
            updateChannelList();
        });

        VBox layoutBox = new VBox(layoutComboName, layoutComboBox);
        layoutBox.setMinWidth(150);

        suppressSelectionUpdates = true;
        if (layoutComboBox.getSelectionModel() != null) {
            layoutComboBox.getSelectionModel().select(0);
        }
        if (layout != null) {
            layoutComboBox.getSelectionModel().select(layout);
        }
        updateGroupList();
        if (group != null) {
            groupComboBox.getSelectionModel().select(group);
        }
        suppressSelectionUpdates = false;
        updateChannelList();
        if (layoutChannels != null && !layoutChannels.isEmpty()) {
            suppressPreviewUpdates = true;
            selectTesterChannel(layoutChannels.getFirst());
            suppressPreviewUpdates = false;
        }
        // Loads the AED list on a background thread; stale or post-close results are ignored.
        Runnable refreshAedSelectorItems = () -> {
            long generation = selectorGeneration.incrementAndGet();
            aedSelector.setDisable(true);
            selectorLoading.set(true);
            aedSelector.setSearchPromptText("Loading AEDs...");
            Thread selectorThread = new Thread(() -> {
                List<EpgAdvancedDummyChannel> available = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
                Comparator<String> comparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
                available.sort(Comparator.comparing(EpgChannel::getOutputId, comparator)
                        .thenComparing(channelItem -> firstStoredName(channelItem), comparator));
                LinkedHashMap<String, String> labels = new LinkedHashMap<>();
                for (EpgAdvancedDummyChannel item : available) {
                    labels.put(item.getOutputId(), item.getOutputId());
                    String name = firstStoredName(item);
                    if (name != null && !name.isBlank()) {
                        labels.put(item.getOutputId(), "(" + name + ") " + item.getOutputId());
                    }
                }
                Platform.runLater(() -> {
                    if (selectorClosed[0] || generation != selectorGeneration.get()) {
                        return;
                    }
                    selectorLabels.set(Map.copyOf(labels));
                    aedSelector.setItems(FXCollections.observableArrayList(available));
                    fallbackEpgid.setItems(FXCollections.observableArrayList(available));
                    aedSelector.setDisable(false);
                    selectorLoading.set(false);
                    aedSelector.setSearchPromptText("Filter AEDs...");
                    if (currentChannel[0] != null) {
                        aedSelector.setSelectedItem(currentChannel[0]);
                        fallbackEpgid.setSelectedItem(getSelectedItem(currentChannel[0].getFallBackId()));
                    }
                });
            }, "aed-editor-selector-loader");
            selectorThread.setUncaughtExceptionHandler((thread, error) -> {
                Platform.runLater(() -> {
                    if (selectorClosed[0] || generation != selectorGeneration.get()) {
                        return;
                    }
                    selectorLoading.set(false);
                    aedSelector.setSearchPromptText("AEDs unavailable; retry by reopening the editor");
                });
            });
            selectorThread.setDaemon(true);
            selectorThread.start();
        };
        Consumer<EpgAdvancedDummyChannel> syncAedSelectorSelection = selectedChannel -> {
            suppressAedSelectionUpdates[0] = true;
            if (selectedChannel == null || !currentEditMode[0]) {
                aedSelector.clearSelection();
            } else {
                aedSelector.setSelectedItem(selectedChannel);
            }
            suppressAedSelectionUpdates[0] = false;
        };
        // Snapshot of all form values, compared against the baseline to detect unsaved changes.
        Supplier<String> captureFormState = () -> {
            String selectedLeagueIds = leaguesComboBox.getSelectedItems() == null
                    ? ""
                    : leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid)
                    .collect(Collectors.joining(","));
            // While the AED list is still loading, the stored fallback id stands in for the selection.
            String fallbackId = selectorLoading.get() && currentChannel[0] != null
                    ? getStoredOrEmpty(currentChannel[0].getFallBackId())
                    : fallbackEpgid.getSelectedItem() == null ? "" : fallbackEpgid.getSelectedItem().getOutputId();
            List<String> stateParts = new ArrayList<>();
            Collections.addAll(stateParts, (epgId.getText() == null ? "" : epgId.getText()),
                    (epgTitleRegex.getText() == null ? "" : epgTitleRegex.getText()),
                    (epgTimeRegex.getText() == null ? "" : epgTimeRegex.getText()),
                    (timeFormat.getText() == null ? "" : timeFormat.getText()),
                    (timezoneOffset.getSelectionModel().getSelectedItem() == null ? "" : timezoneOffset.getSelectionModel().getSelectedItem()),
                    (epgDateRegex.getText() == null ? "" : epgDateRegex.getText()),
                    (dateFormatRegex.getText() == null ? "" : dateFormatRegex.getText()),
                    (epgLogo.getText() == null ? "" : epgLogo.getText()),
                    (epgCategory.getText() == null ? "" : epgCategory.getText()),
                    (epgDuration.getSelectionModel().getSelectedItem() == null ? "" : epgDuration.getSelectionModel().getSelectedItem()),
                    (entryDuration.getSelectionModel().getSelectedItem() == null ? "" : entryDuration.getSelectionModel().getSelectedItem()),
                    (outputtimeFormat.getText() == null ? "" : outputtimeFormat.getText()),
                    (outputTimezoneOffset.getSelectionModel().getSelectedItem() == null ? "" : outputTimezoneOffset.getSelectionModel().getSelectedItem()),
                    (channelNameRegex.getText() == null ? "" : channelNameRegex.getText()),
                    (channelNamePriority.getSelectionModel().getSelectedItem() == null
                            ? ""
                            : channelNamePriority.getSelectionModel().getSelectedItem().getDatabaseValue()),
                    (titleFormat.getText() == null ? "" : titleFormat.getText()),
                    (descriptionFormat.getText() == null ? "" : descriptionFormat.getText()),
                    (nextEventFormat.getText() == null ? "" : nextEventFormat.getText()),
                    (nextEventDescriptionFormat.getText() == null ? "" : nextEventDescriptionFormat.getText()),
                    (teamDelimiter.getText() == null ? "" : teamDelimiter.getText()),
                    (afterEvent.getText() == null ? "" : afterEvent.getText()),
                    (noEvent.getText() == null ? "" : noEvent.getText()),
                    fallbackId, (hoursAfterText.getText() == null ? "" : hoursAfterText.getText()),
                    (signingOffLength.getText() == null ? "" : signingOffLength.getText()),
                    (signingOffCutoffHour.getText() == null ? "" : signingOffCutoffHour.getText()),
                    (hoursBeforeText.getText() == null ? "" : hoursBeforeText.getText()),
                    (bossEventWindowMinutes.getEditor().getText() == null ? "" : bossEventWindowMinutes.getEditor().getText()),
                    selectedLeagueIds, String.join(",", getSelectedSportIds()),
                    Boolean.toString(regexFallback.isSelected()),
                    Boolean.toString(normalize.isSelected()),
                    Boolean.toString(matchByDisplayName.isSelected()),
                    Boolean.toString(matchByName.isSelected()),
                    Boolean.toString(matchByLocation.isSelected()),
                    Boolean.toString(matchByAbbreviation.isSelected()),
                    Boolean.toString(allowFuzzyMatch.isSelected()),
                    Boolean.toString(isSimpleRegexDummySelected()),
                    Boolean.toString(isSportsUseAmericanLogoSelected()));
            return String.join("\u0001", stateParts);
        };
        Runnable loadDefaultFormState = () -> {
            AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
            epgId.clear();
            setInheritedTextFieldState(epgTitleRegex, "", defaults.getTitleRegex(), true);
            setInheritedTextFieldState(epgTimeRegex, "", defaults.getTimeRegex(), true);
            setInheritedTextFieldState(timeFormat, "", defaults.getTimeFormat(), true);
            timezoneOffset.getSelectionModel().select(defaults.getSourceTimeZone());
            setInheritedTextFieldState(epgDateRegex, "", defaults.getDateRegex(), true);
            setInheritedTextFieldState(dateFormatRegex, "", defaults.getDateFormat(), true);
            setInheritedTextFieldState(epgLogo, "", defaults.getLogoUrl(), true);
            setInheritedTextFieldState(epgCategory, "", defaults.getCategory(), true);
            epgDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
            entryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
            setInheritedTextFieldState(outputtimeFormat, "", defaults.getOutputTimeFormat(), true);
            outputTimezoneOffset.getSelectionModel().select(defaults.getOutputTimeZone());
            setInheritedTextFieldState(channelNameRegex, "", defaults.getChannelNameRegex(), true);
            channelNamePriority.getSelectionModel().select(defaults.getChannelNamePriority());
            setInheritedTextFieldState(titleFormat, "", defaults.getRegexBasedTitleOutputFormat(), true);
            setInheritedTextFieldState(descriptionFormat, "", defaults.getRegexBasedDescriptionOutputFormat(), true);
            setInheritedTextFieldState(nextEventFormat, "", defaults.getRegexBasedNextEventTitleFormat(), true);
            setInheritedTextFieldState(nextEventDescriptionFormat, "", defaults.getRegexBasedNextEventDescriptionFormat(), true);
            setInheritedTextFieldState(teamDelimiter, "", defaults.getTeamDelimiter(), true);
            setInheritedTextFieldState(afterEvent, "", defaults.getAfterEventFormat(), true);
            setInheritedTextFieldState(noEvent, "", defaults.getNoEventFormat(), true);
            regexFallback.setSelected(false);
            fallbackEpgid.clearSelection();
            setInheritedNumericFieldState(hoursAfterText, defaults.getIncludeWithinHours(), defaults.getIncludeWithinHours(), true);
            setInheritedNumericFieldState(signingOffLength, defaults.getSigningOffLengthHours(), defaults.getSigningOffLengthHours(), true);
            setInheritedNumericFieldState(signingOffCutoffHour, defaults.getSigningOffCutoffHour(), defaults.getSigningOffCutoffHour(), true);
            setInheritedNumericFieldState(hoursBeforeText, defaults.getIncludeEndedHours(), defaults.getIncludeEndedHours(), true);
            setInheritedSpinnerFieldState(bossEventWindowMinutes, defaults.getEventMatchWindowMinutes(), defaults.getEventMatchWindowMinutes(), true);
            normalize.setSelected(defaults.isCleanRegexOutput());
            suppressSportsSelectionUpdates = true;
            sportsComboBox.clearSelection();
            leaguesComboBox.clearSelection();
            suppressSportsSelectionUpdates = false;
            updateLeagueList(false);
            refreshInheritedFieldPrompts();
            matchByDisplayName.setSelected(defaults.isMatchByDisplayName());
            matchByName.setSelected(defaults.isMatchByName());
            matchByLocation.setSelected(defaults.isMatchByLocation());
            matchByAbbreviation.setSelected(defaults.isMatchByAbbreviation());
            allowFuzzyMatch.setSelected(defaults.isAllowFuzzyMatch());
            setModeDependentCheckboxSelections(defaults.isSimpleRegexDummy(), defaults.isUseAmericanLogo());
            updateCheckBoxes(false);
        };
        BiConsumer<EpgAdvancedDummyChannel, Boolean> loadAedIntoForm = (selectedChannel, selectedEditMode) -> {
            currentChannel[0] = selectedChannel;
            currentEditMode[0] = selectedEditMode;
            originalChannel = selectedChannel;
            this.edit = selectedEditMode;
            syncAedSelectorSelection.accept(selectedChannel);
            if (deleteButtonControl[0] != null) {
                deleteButtonControl[0].setDisable(!selectedEditMode || selectedChannel == null);
            }
            if (selectedChannel == null) {
                loadDefaultFormState.run();
            } else {
                AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
                EpgAdvancedDummyChannel normalizedChannel = AedDefaultsService.normalizedCopy(selectedChannel, defaults);
                epgId.setText(selectedChannel.getOutputId());
                setInheritedTextFieldState(epgTitleRegex, selectedChannel.getTitleRegex(), defaults.getTitleRegex(), isInheritedTextValue(normalizedChannel.getTitleRegex()));
                setInheritedTextFieldState(epgTimeRegex, selectedChannel.getTimeRegex(), defaults.getTimeRegex(), isInheritedTextValue(normalizedChannel.getTimeRegex()));
                setInheritedTextFieldState(epgDateRegex, selectedChannel.getDateRegex(), defaults.getDateRegex(), isInheritedTextValue(normalizedChannel.getDateRegex()));
                setInheritedTextFieldState(dateFormatRegex, selectedChannel.getDateFormat(), defaults.getDateFormat(), isInheritedTextValue(normalizedChannel.getDateFormat()));
                setInheritedTextFieldState(timeFormat, selectedChannel.getTimeFormat(), defaults.getTimeFormat(), isInheritedTextValue(normalizedChannel.getTimeFormat()));
                timezoneOffset.getSelectionModel().select(selectedChannel.getTimeZone() != null && !selectedChannel.getTimeZone().isBlank() ? selectedChannel.getTimeZone() : defaults.getSourceTimeZone());
                setInheritedTextFieldState(epgLogo, selectedChannel.getLogo(), defaults.getLogoUrl(), isInheritedTextValue(normalizedChannel.getLogo()));
                setInheritedTextFieldState(epgCategory, selectedChannel.getCategory(), defaults.getCategory(), isInheritedTextValue(normalizedChannel.getCategory()));

                EpgDuration duration = selectedChannel.getDuration();
                if (duration != null) {
                    switch (duration) {
                        case MIN30 -> epgDuration.getSelectionModel().select("30 Minutes");
                        case MIN60 -> epgDuration.getSelectionModel().select("1 Hour");
                        case MIN120 -> epgDuration.getSelectionModel().select("2 Hours");
                        case MIN180 -> epgDuration.getSelectionModel().select("3 Hours");
                        case MIN240 -> epgDuration.getSelectionModel().select("4 Hours");
                        case MIN360 -> epgDuration.getSelectionModel().select("6 Hours");
                    }
                } else {
                    epgDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
                }

                EpgDuration entryDurationValue = selectedChannel.getEntryDuration();
                if (entryDurationValue != null) {
                    switch (entryDurationValue) {
                        case MIN30 -> entryDuration.getSelectionModel().select("30 Minutes");
                        case MIN60 -> entryDuration.getSelectionModel().select("1 Hour");
                        case MIN120 -> entryDuration.getSelectionModel().select("2 Hours");
                        case MIN180 -> entryDuration.getSelectionModel().select("3 Hours");
                        case MIN240 -> entryDuration.getSelectionModel().select("4 Hours");
                        case MIN360 -> entryDuration.getSelectionModel().select("6 Hours");
                    }
                } else {
                    entryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
                }

                setInheritedTextFieldState(outputtimeFormat, selectedChannel.getOutputTimeFormat(), defaults.getOutputTimeFormat(), isInheritedTextValue(normalizedChannel.getOutputTimeFormat()));
                if (selectedChannel.getOutputTimeZone() != null && !selectedChannel.getOutputTimeZone().isEmpty()) {
                    outputTimezoneOffset.getSelectionModel().select(selectedChannel.getOutputTimeZone());
                } else {
                    outputTimezoneOffset.getSelectionModel().select(defaults.getOutputTimeZone());
                }
                setInheritedTextFieldState(channelNameRegex, selectedChannel.getChannelNameRegex(), defaults.getChannelNameRegex(), isInheritedTextValue(normalizedChannel.getChannelNameRegex()));
                channelNamePriority.getSelectionModel().select(selectedChannel.getChannelNamePriority());
                setInheritedTextFieldState(titleFormat, selectedChannel.getOutputTitleFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedTitleOutputFormat() : defaults.getSportsBasedTitleOutputFormat(), isInheritedTextValue(normalizedChannel.getOutputTitleFormat()));
                setInheritedTextFieldState(descriptionFormat, selectedChannel.getOutputDescriptionFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedDescriptionOutputFormat() : defaults.getSportsBasedDescriptionOutputFormat(), isInheritedTextValue(normalizedChannel.getOutputDescriptionFormat()));
                setInheritedTextFieldState(nextEventFormat, selectedChannel.getNextEventFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedNextEventTitleFormat() : defaults.getSportsBasedNextEventTitleFormat(), isInheritedTextValue(normalizedChannel.getNextEventFormat()));
                setInheritedTextFieldState(nextEventDescriptionFormat, selectedChannel.getNextEventDescriptionFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedNextEventDescriptionFormat() : defaults.getSportsBasedNextEventDescriptionFormat(), isInheritedTextValue(normalizedChannel.getNextEventDescriptionFormat()));
                setInheritedTextFieldState(teamDelimiter, selectedChannel.getTeamDelimiter(), defaults.getTeamDelimiter(), isInheritedTextValue(normalizedChannel.getTeamDelimiter()));
                setInheritedTextFieldState(afterEvent, selectedChannel.getAfterEventFormat(), defaults.getAfterEventFormat(), isInheritedTextValue(normalizedChannel.getAfterEventFormat()));
                setInheritedTextFieldState(noEvent, selectedChannel.getNoEventFormat(), defaults.getNoEventFormat(), isInheritedTextValue(normalizedChannel.getNoEventFormat()));
                regexFallback.setSelected(selectedChannel.isRegexFallback());
                fallbackEpgid.setSelectedItem(getSelectedItem(selectedChannel.getFallBackId()));
                setInheritedNumericFieldState(hoursAfterText, selectedChannel.getHoursAhead(), defaults.getIncludeWithinHours(), isInheritedNumericValue(normalizedChannel.getHoursAhead()));
                setInheritedNumericFieldState(signingOffLength, selectedChannel.getAfterEvent(), defaults.getSigningOffLengthHours(), isInheritedNumericValue(normalizedChannel.getAfterEvent()));
                setInheritedNumericFieldState(signingOffCutoffHour, selectedChannel.getSigningOffCutoffHour(), defaults.getSigningOffCutoffHour(), isInheritedNumericValue(normalizedChannel.getSigningOffCutoffHour()));
                setInheritedNumericFieldState(hoursBeforeText, selectedChannel.getHoursBack(), defaults.getIncludeEndedHours(), !normalizedChannel.isHoursBackExplicit());
                setInheritedSpinnerFieldState(bossEventWindowMinutes, selectedChannel.getStoredBossEventWindowMinutes(), defaults.getEventMatchWindowMinutes(), isInheritedNumericValue(normalizedChannel.getStoredBossEventWindowMinutes()));
                normalize.setSelected(selectedChannel.isNormalizeOutput());
                suppressSportsSelectionUpdates = true;
                sportsComboBox.clearSelection();
                leaguesComboBox.clearSelection();
                if (!selectedChannel.getSportsIdsList().isEmpty()) {
                    for (String sportId : selectedChannel.getSportsIdsList()) {
                        BossSport sport = getSportComboItemByUid(sportId);
                        if (sport != null) {
                            sportsComboBox.setItemAsSelected(sport);
                        }
                    }
                }
                suppressSportsSelectionUpdates = false;
                updateLeagueList(false);

                boolean selectedChannelSimpleRegexDummy = selectedChannel.isSimpleRegexDummy();
                boolean selectedChannelUseAmericanLogo = selectedChannel.isUseAmericanLogo();
                // An American-logo flag without any sports or leagues is treated as a simple regex dummy.
                if (!selectedChannelSimpleRegexDummy && selectedChannelUseAmericanLogo
                        && selectedChannel.getSportsIdsList().isEmpty()
                        && (selectedChannel.getLeagueIds() == null || selectedChannel.getLeagueIds().isBlank())) {
                    selectedChannelSimpleRegexDummy = true;
                    selectedChannelUseAmericanLogo = false;
                }
                setModeDependentCheckboxSelections(selectedChannelSimpleRegexDummy, selectedChannelUseAmericanLogo);

                if (!selectedChannel.getSportsIdsList().isEmpty()) {
                    for (String leagueId : BossSportUtils.getLeaguesAsList(selectedChannel.getLeagueIds())) {
                        BossLeague league = getLeagueComboItemByUid(leagueId);
                        if (league != null) {
                            leaguesComboBox.setItemAsSelected(league);
                        }
                    }
                }

                updateLeagueList(false);

                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    matchByDisplayName.setSelected(selectedChannel.isMatchByDisplayName());
                    matchByName.setSelected(selectedChannel.isMatchByName());
                    matchByLocation.setSelected(selectedChannel.isMatchByLocation());
                    matchByAbbreviation.setSelected(selectedChannel.isMatchByAbbreviation());
                    allowFuzzyMatch.setSelected(selectedChannel.isUseFuzzyMatching());

                    updateCheckBoxes(true);
                } else {
                    updateCheckBoxes(false);
                }

                setModeDependentCheckboxSelections(selectedChannelSimpleRegexDummy, selectedChannelUseAmericanLogo);
            }
            refreshInheritedFieldPrompts();
            baselineFormState[0] = captureFormState.get();
        };
        refreshAedSelectorItems.run();
        epgId.textProperty().addListener((observable, oldValue, newValue) -> {
            isValid(newValue, currentChannel[0], epgId, true);
        });
        if (!edit && !copy) {
            loadAedIntoForm.accept(null, false);
        } else {
            loadAedIntoForm.accept(channel, edit);
        }

        FlowPane testingBoxSelector = new FlowPane();
        testingBoxSelector.setHgap(15);
        testingBoxSelector.setVgap(10);
        testingBoxSelector.getChildren().addAll(layoutBox, groupsBox, channelsBox);
        testingBoxSelector.setAlignment(Pos.CENTER_LEFT);

        Label extractedResultTitle = new Label("Captured Text");
        extractedResultTitle.getStyleClass().add("titulo");
        VBox extractedResultBox = new VBox(
                extractedResultTitle,
                createTesterRow("Channel Name", extractedChannelName, 118, 2),
                createTesterRow("Title", extractedTitle, 118, 2),
                createTesterRow("Time", extractedTime, 118, 2),
                createTesterRow("Date", extractedDate, 118, 2));
        extractedResultBox.setSpacing(8);

        Label computedResultTitle = new Label("AED Output");
        computedResultTitle.getStyleClass().add("titulo");
        VBox computedResultBox = new VBox(
                computedResultTitle,
                createTesterRow("Date", localDateLabel, 118, 2),
                createTesterRow("Time", localTimeLabel, 118, 2),
                createTesterRow("UTC Time", localDateTimeLabel, 118, 2),
                createTesterRow("Output Time", localOutputDateTimeLabel, 118, 2));
        computedResultBox.setSpacing(8);
        computedResultBox.setMinWidth(300);

        HBox regexResultBox = new HBox(extractedResultBox, computedResultBox);
        regexResultBox.setSpacing(25);
        HBox.setHgrow(extractedResultBox, Priority.ALWAYS);
        HBox.setHgrow(computedResultBox, Priority.ALWAYS);

        outputSampleLogoView = new ImageView();
        outputSampleLogoView.setFitWidth(150);
        outputSampleLogoView.setFitHeight(150);
        outputSampleLogoView.setPreserveRatio(true);
        outputSampleLogoView.setSmooth(true);
        outputSampleLogoView.setVisible(false);
        outputSampleLogoView.managedProperty().bind(outputSampleLogoView.visibleProperty());

        VBox outputSampleTopRows = new VBox(
                createTesterRow("Upcoming Title", this.nextEventFormatLabel, 165),
                createTesterRow("Upcoming Description", this.nextEventDescriptionFormatLabel, 165),
                createTesterRow("Title", outputTitleFormatLabel, 165),
                createTesterRow("After Event", afterEventFormatLabel, 165));
        outputSampleTopRows.setSpacing(8);
        outputSampleTopRows.setMinWidth(0);
        outputSampleTopRows.setMaxWidth(Double.MAX_VALUE);
        outputSampleTopRows.setFillWidth(true);

        Label descriptionLabel = new Label("Description:");
        VBox descriptionBox = new VBox(descriptionLabel, outputSampleLogoView);
        descriptionBox.setSpacing(10);
        descriptionBox.setMinWidth(165);
        descriptionBox.setPrefWidth(165);
        descriptionBox.setAlignment(Pos.TOP_LEFT);

        outputDescriptionFormatLabel.setWrapText(true);
        outputDescriptionFormatLabel.setTextOverrun(OverrunStyle.CLIP);
        outputDescriptionFormatLabel.setMinWidth(0);
        outputDescriptionFormatLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(outputDescriptionFormatLabel, Priority.ALWAYS);

        HBox descriptionRow = new HBox(descriptionBox, outputDescriptionFormatLabel);
        descriptionRow.setSpacing(10);
        descriptionRow.setAlignment(Pos.TOP_LEFT);
        descriptionRow.setMinWidth(0);
        descriptionRow.setMaxWidth(Double.MAX_VALUE);

        VBox resultBoxHolder = new VBox(outputSampleTopRows, descriptionRow);
        resultBoxHolder.setSpacing(8);
        resultBoxHolder.setMinWidth(0);
        resultBoxHolder.setMaxWidth(Double.MAX_VALUE);

        FlowPane scopeRow = new FlowPane();
        scopeRow.setHgap(25);
        scopeRow.setVgap(12);
        scopeRow.getChildren().addAll(aedSelectorBox, epgIdBox, sportsBox, leaguesBox, scopeOptionsRow);
        scopeRow.setAlignment(Pos.CENTER_LEFT);
        VBox scopeSection = createSection("Channel Scope", scopeRow);

        Button geminiRegexButton = new Button("AI Regex");
        geminiRegexButton.setOnAction(event -> openRegexAiDialog(dialog));

        VBox leftSide = createTitledSectionWithRightNode(
                "Source Extraction",
                geminiRegexButton,
                epgTitleRegexBox,
                epgTimeRegexBox,
                epgTimeFormatBox,
                timezoneOffsetBox,
                epgDateRegexBox,
                epgDateFormatBox,
                channelNameRegexBox,
                teamDelimiterBox,
                epgLogoBox);
        VBox rightSide = createTitledSectionWithRightNode(
                "Output Formats",
                openTesterButton,
                epgCategoryBox,
                outputTimeFormatBox,
                nextEventFormatBox,
                nextEventDescriptionFormatBox,
                titleFormatBox,
                descriptionFormatBox,
                eventBox,
                outputTimezoneOffsetBox,
                durationBox);
        HBox hbox = new HBox(leftSide, rightSide);
        hbox.setSpacing(25);

        VBox rulesSection = createSection("Matching Rules", matchingLineOne, matchingLineTwo, matchingLineThree);

        Button closeTesterButton = new Button("Close Tester");
        Button popOutTesterButton = new Button("Pop Out Tester");
        Button geminiRegexButton2 = new Button("AI Regex");
        geminiRegexButton2.setOnAction(event -> openRegexAiDialog(dialog));
        Button findAssignedChannelButton = new Button("Find Assigned Channel");
        showFallbackTesterResult = new CheckBox("Show Fallback AED Result");
        showFallbackTesterResult.managedProperty().bind(showFallbackTesterResult.visibleProperty());
        showFallbackTesterResult.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> regexFallback.isSelected() && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel,
                regexFallback.selectedProperty(),
                fallbackEpgid.selectedItemProperty()));
        showFallbackTesterResult.visibleProperty().addListener((observable, oldValue, visible) -> {
            if (!visible) {
                showFallbackTesterResult.setSelected(false);
            }
        });
        showFallbackTesterResult.selectedProperty().addListener((observable, oldValue, selected) -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        fallbackTesterSourceLabel = createTesterValueLabel();
        fallbackTesterSourceLabel.managedProperty().bind(fallbackTesterSourceLabel.visibleProperty());
        fallbackTesterSourceLabel.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> showFallbackTesterResult.isVisible()
                        && showFallbackTesterResult.isSelected()
                        && fallbackTesterSourceLabel.getText() != null
                        && !fallbackTesterSourceLabel.getText().isBlank(),
                showFallbackTesterResult.visibleProperty(),
                showFallbackTesterResult.selectedProperty(),
                fallbackTesterSourceLabel.textProperty()));
        HBox fallbackTesterRow = new HBox(showFallbackTesterResult, fallbackTesterSourceLabel);
        fallbackTesterRow.setSpacing(10);
        fallbackTesterRow.setAlignment(Pos.CENTER_LEFT);
        Label testerTitle = new Label("AED Tester");
        testerTitle.getStyleClass().add("titulo");
        Label testerEpgIdLabel = new Label();
        testerEpgIdLabel.textProperty().bind(Bindings.createStringBinding(
                () -> epgId.getText() != null && !epgId.getText().isEmpty() ? "EPGID: " + epgId.getText() : "EPGID:",
                epgId.textProperty()));
        Region testerHeaderSpacer = new Region();
        HBox.setHgrow(testerHeaderSpacer, Priority.ALWAYS);
        HBox testerHeader = new HBox(
                testerTitle,
                refreshTesterButton,
                findAssignedChannelButton,
                closeTesterButton,
                popOutTesterButton,
                geminiRegexButton2,
                testerHeaderSpacer,
                testerEpgIdLabel);
        testerHeader.setSpacing(10);
        testerHeader.setMaxWidth(Double.MAX_VALUE);
        testerHeader.setAlignment(Pos.CENTER_LEFT);

        this.testerOutputWindowNotice = createTesterValueLabel();
        this.testerOutputWindowNotice.setWrapText(true);
        this.testerOutputWindowNotice.visibleProperty().bind(this.testerOutputWindowNotice.textProperty().isNotEmpty());
        this.testerOutputWindowNotice.managedProperty().bind(this.testerOutputWindowNotice.visibleProperty());
        resultBoxHolder.getChildren().addFirst(this.testerOutputWindowNotice);

        VBox testerPanel = new VBox(testerHeader,
                createSection(null, testingBoxSelector, channelNameBox),
                fallbackTesterRow,
                createSection(null, regexResultBox),
                createTitledSection("Output Sample", resultBoxHolder));
        testerPanel.setSpacing(12);
        testerPanel.setMaxWidth(980);
        testerPanel.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 15px; "
                + "-fx-border-radius: 15px; -fx-background-radius: 15px; "
                + "-fx-background-color: -fx-control-inner-background;");

        ScrollPane testerScrollContent = new ScrollPane(testerPanel);
        testerScrollContent.setFitToWidth(true);
        testerScrollContent.setFitToHeight(false);
        testerScrollContent.setPannable(true);
        testerScrollContent.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        testerScrollContent.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        testerScrollContent.setStyle("-fx-background-color: transparent;");

        StackPane testerOverlay = new StackPane(testerScrollContent);
        testerOverlay.setVisible(false);
        testerOverlay.managedProperty().bind(testerOverlay.visibleProperty());
        testerOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.45); -fx-padding: 20px;");
        Stage[] testerStage = new Stage[1];
        StackPane[] testerStageRoot = new StackPane[1];
        boolean[] dockTesterToOverlay = new boolean[1];
        PauseTransition testerRefreshDebounce = new PauseTransition(Duration.millis(200));
        testerRefreshDebounce.setOnFinished(e -> updateTestOutput());
        Runnable refreshTesterNow = () -> {
            testerRefreshDebounce.stop();
            updateTestOutput();
        };
        refreshTesterButton.setOnAction(e -> refreshTesterNow.run());
        List<TextField> testerPreviewTextFields = List.of(
                epgTitleRegex,
                epgTimeRegex,
                timeFormat,
                epgDateRegex,
                dateFormatRegex,
                channelNameRegex,
                teamDelimiter,
                titleFormat,
                descriptionFormat,
                nextEventFormat,
                nextEventDescriptionFormat,
                outputtimeFormat,
                afterEvent,
                hoursBeforeText,
                hoursAfterText,
                noEvent);
        testerPreviewTextFields.forEach(field -> field.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.suppressPreviewUpdates && (testerOverlay.isVisible()
                    || (testerStage[0] != null && testerStage[0].isShowing()))) {
                testerRefreshDebounce.playFromStart();
            }
        }));
        openTesterButton.setOnAction(e -> {
            refreshTesterNow.run();
            if (testerStage[0] != null && testerStage[0].isShowing()) {
                testerStage[0].toFront();
                return;
            }
            detachFromParent(testerScrollContent);
            if (!testerOverlay.getChildren().contains(testerScrollContent)) {
                testerOverlay.getChildren().add(testerScrollContent);
            }
            testerOverlay.setVisible(true);
            popOutTesterButton.setText("Pop Out Tester");
        });
        closeTesterButton.setOnAction(e -> {
            if (testerStage[0] != null && testerStage[0].isShowing()) {
                dockTesterToOverlay[0] = false;
                testerStage[0].hide();
            } else {
                testerOverlay.setVisible(false);
            }
        });
        findAssignedChannelButton.setOnAction(e -> {
            String epgIdValue = epgId.getText();
            if (epgIdValue == null || epgIdValue.isBlank()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(alert);
                alert.setTitle("No AED Selected");
                alert.setHeaderText(null);
                alert.setContentText("Set or select an AED first.");
                alert.showAndWait();
                return;
            }

            Optional<AssignedPreviewTarget> assignedTarget = findAssignedPreviewTarget(epgIdValue);
            if (assignedTarget.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(alert);
                alert.setTitle("No Assigned Channel Found");
                alert.setHeaderText(null);
                alert.setContentText("No layout channel is currently assigned to AED " + epgIdValue + ".");
                alert.showAndWait();
                return;
            }

            selectPreviewTarget(assignedTarget.get());
            refreshTesterNow.run();
        });
        popOutTesterButton.setOnAction(e -> {
            if (testerStage[0] != null && testerStage[0].isShowing()) {
                dockTesterToOverlay[0] = true;
                testerStage[0].hide();
                return;
            }

            if (testerStage[0] == null) {
                testerStageRoot[0] = new StackPane();
                testerStageRoot[0].setAlignment(Pos.TOP_CENTER);
                testerStageRoot[0].setStyle("-fx-padding: 20px; -fx-background-color: -fx-base;");

                Scene testerScene = new Scene(testerStageRoot[0], 1080, 760);
                testerScene.getStylesheets().add(IPTVBoss.getStyleSheet());

                testerStage[0] = new Stage();
                testerStage[0].initOwner(dialog.getDialogPane().getScene().getWindow());
                testerStage[0].initModality(Modality.NONE);
                testerStage[0].setTitle("AED Tester");
                testerStage[0].setScene(testerScene);
                WindowBoundsUtil.configureStage(testerStage[0], dialog.getDialogPane().getScene().getWindow(), WindowBoundsUtil.STAGE_POLICY);
                testerStage[0].setOnHidden(evt -> {
                    detachFromParent(testerScrollContent);
                    if (!testerOverlay.getChildren().contains(testerScrollContent)) {
                        testerOverlay.getChildren().add(testerScrollContent);
                    }
                    testerOverlay.setVisible(dockTesterToOverlay[0]);
                    dockTesterToOverlay[0] = false;
                    popOutTesterButton.setText("Pop Out Tester");
                });
            }

            refreshTesterNow.run();
            detachFromParent(testerScrollContent);
            testerOverlay.setVisible(false);
            if (!testerStageRoot[0].getChildren().contains(testerScrollContent)) {
                testerStageRoot[0].getChildren().add(testerScrollContent);
            }
            popOutTesterButton.setText("Dock Tester");
            testerStage[0].show();
            testerStage[0].toFront();
        });

        ProgressIndicator refreshStatusSpinner = new ProgressIndicator();
        refreshStatusSpinner.setMaxSize(18, 18);
        refreshStatusSpinner.setPrefSize(18, 18);
        refreshStatusSpinner.setVisible(false);
        refreshStatusSpinner.managedProperty().bind(refreshStatusSpinner.visibleProperty());

        Label refreshStatusLabel = new Label();
        refreshStatusLabel.setWrapText(true);

        HBox refreshStatusRow = new HBox(refreshStatusSpinner, refreshStatusLabel);
        refreshStatusRow.setSpacing(8);
        refreshStatusRow.setAlignment(Pos.CENTER_LEFT);
        refreshStatusRow.setVisible(false);
        refreshStatusRow.managedProperty().bind(refreshStatusRow.visibleProperty());
        refreshStatusRow.setStyle("-fx-background-color: rgba(0,0,0,0.04);"
                + "-fx-border-color: rgba(0,0,0,0.14);"
                + "-fx-border-radius: 8px;"
                + "-fx-background-radius: 8px;"
                + "-fx-padding: 8px 10px;");

        VBox box = new VBox(scopeSection, hbox, rulesSection, refreshStatusRow);
        box.setSpacing(12);
        box.setFillWidth(true);
        box.setMinHeight(Region.USE_PREF_SIZE);
        box.setStyle("-fx-padding: 5px;");
        scrollContent.setContent(box);
        mainContent.getChildren().addAll(scrollContent, testerOverlay);

        ButtonType newButton = new ButtonType("New");
        ButtonType copyButton = new ButtonType("Copy");
        ButtonType deleteButton = new ButtonType("Delete");
        ButtonType exportButton = new ButtonType("Export");
        ButtonType importButton = new ButtonType("Import");
        ButtonType saveButton = new ButtonType("Save", ButtonBar.ButtonData.APPLY);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.OK, ButtonType.CANCEL, newButton, copyButton, deleteButton, exportButton, importButton);
        dialog.getDialogPane().setContent(mainContent);

        this.suppressPreviewUpdates = false;
        Platform.runLater(epgId::requestFocus);

        Supplier<EpgAdvancedDummyChannel> saveCurrentChannel = () -> {
            EpgAdvancedDummyChannel editedChannel;
            int hoursBefore = Utils.getIntFromString(hoursBeforeText.getText(), getHoursBeforeDefault());
            int hoursAfter = Utils.getIntFromString(hoursAfterText.getText(), getHoursAfterDefault());
            int signingOff = Utils.getIntFromString(signingOffLength.getText(), getSigningOffDefault());
            int signingOffCutoff = Utils.getIntFromString(signingOffCutoffHour.getText(), getSigningOffCutoffHourDefault());
            int eventWindowMinutes = getBossEventWindowMinutes();

            EpgAdvancedDummyChannel editingChannel = currentChannel[0];
            if (!currentEditMode[0] || editingChannel == null || !editingChannel.getOutputId().equalsIgnoreCase(epgId.getText())) {
                EpgAdvancedDummyChannel dummy = new EpgAdvancedDummyChannel();
                dummy.setId(epgId.getText());
                dummy.setTitleRegex(epgTitleRegex.getText());
                dummy.setTimeRegex(epgTimeRegex.getText());
                dummy.setTimeFormat(timeFormat.getText());
                dummy.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
                dummy.setDateRegex(epgDateRegex.getText());
                dummy.setDateFormat(dateFormatRegex.getText());
                dummy.setSourceId(-100);
                String id = epgId.getText();
                dummy.setOriginalId(id);
                // Append a counter until the EPG id is not already taken.
                String epgidKey = id;
                int count = 1;
                while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
                    epgidKey = id + count;
                    count++;
                }
                dummy.setId(epgidKey);
                dummy.setLogo(epgLogo.getText());
                dummy.setCategory(epgCategory.getText());
                ArrayList<String> names = new ArrayList<>();
                dummy.setNames(names);
                dummy.setSourceId(source.getSourceid());
                String timex = epgDuration.getSelectionModel().getSelectedItem();
                switch (timex) {
                    case "30 Minutes" -> dummy.setDuration(EpgDuration.MIN30);
                    case "1 Hour" -> dummy.setDuration(EpgDuration.MIN60);
                    case "2 Hours" -> dummy.setDuration(EpgDuration.MIN120);
                    case "3 Hours" -> dummy.setDuration(EpgDuration.MIN180);
                    case "4 Hours" -> dummy.setDuration(EpgDuration.MIN240);
                    case "6 Hours" -> dummy.setDuration(EpgDuration.MIN360);
                    default -> dummy.setDuration(EpgDuration.MIN30);
                }
                String outputTime = entryDuration.getSelectionModel().getSelectedItem();
                switch (outputTime) {
                    case "30 Minutes" -> dummy.setEntryDuration(EpgDuration.MIN30);
                    case "1 Hour" -> dummy.setEntryDuration(EpgDuration.MIN60);
                    case "2 Hours" -> dummy.setEntryDuration(EpgDuration.MIN120);
                    case "3 Hours" -> dummy.setEntryDuration(EpgDuration.MIN180);
                    case "4 Hours" -> dummy.setEntryDuration(EpgDuration.MIN240);
                    case "6 Hours" -> dummy.setEntryDuration(EpgDuration.MIN360);
                    default -> dummy.setEntryDuration(EpgDuration.MIN30);
                }
                dummy.setOutputTimeFormat(outputtimeFormat.getText());
                dummy.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
                dummy.setChannelNameRegex(channelNameRegex.getText());
                dummy.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
                dummy.setOutputTitleFormat(titleFormat.getText());
                dummy.setOutputDescriptionFormat(descriptionFormat.getText());
                dummy.setNextEventFormat(nextEventFormat.getText());
                dummy.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
                dummy.setTeamDelimiter(teamDelimiter.getText());
                dummy.setAfterEventFormat(afterEvent.getText());
                dummy.setNoEventFormat(noEvent.getText());
                dummy.setRegexFallback(regexFallback.isSelected());
                dummy.setSimpleRegexDummy(isSimpleRegexDummySelected());
                dummy.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                dummy.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    String leagueIds = leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid)
                            .collect(Collectors.joining(","));
                    dummy.setLeagueIds(leagueIds);
                    dummy.setMatchByDisplayName(matchByDisplayName.isSelected());
                    dummy.setMatchByName(matchByName.isSelected());
                    dummy.setMatchByLocation(matchByLocation.isSelected());
                    dummy.setMatchByAbbreviation(matchByAbbreviation.isSelected());
                    dummy.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
                    dummy.setSettingsUpdated(System.currentTimeMillis());
                } else {
                    dummy.setLeagueIds(null);
                }
                dummy.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
                dummy.setSettingsUpdated(System.currentTimeMillis());
                dummy.setHoursAhead(hoursAfter);
                dummy.setHoursBack(hoursBefore);
                dummy.setAfterEvent(signingOff);
                dummy.setSigningOffCutoffHour(signingOffCutoff);
                dummy.setBossEventWindowMinutes(eventWindowMinutes);
                dummy.setNormalizeOutput(normalize.isSelected());
                normalizeNewChannelDefaults(dummy);
                editedChannel = dummy;
            } else {
                editingChannel.setTitleRegex(epgTitleRegex.getText());
                editingChannel.setTimeRegex(epgTimeRegex.getText());
                editingChannel.setTimeFormat(timeFormat.getText());
                editingChannel.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
                editingChannel.setRegexFallback(regexFallback.isSelected());

                if (!editingChannel.getDateRegex().equals(epgDateRegex.getText())) {
                    editingChannel.setDateRegex(epgDateRegex.getText());
                }
                if (!editingChannel.getDateFormat().equals(dateFormatRegex.getText())) {
                    editingChannel.setDateFormat(dateFormatRegex.getText());
                }
                if (!editingChannel.getLogo().equals(epgLogo.getText())) {
                    editingChannel.setLogo(epgLogo.getText());
                }
                editingChannel.setCategory(epgCategory.getText());
                editingChannel.setSourceId(-100);
                String timex = epgDuration.getSelectionModel().getSelectedItem();
                switch (timex) {
                    case "30 Minutes" -> editingChannel.setDuration(EpgDuration.MIN30);
                    case "1 Hour" -> editingChannel.setDuration(EpgDuration.MIN60);
                    case "2 Hours" -> editingChannel.setDuration(EpgDuration.MIN120);
                    case "3 Hours" -> editingChannel.setDuration(EpgDuration.MIN180);
                    case "4 Hours" -> editingChannel.setDuration(EpgDuration.MIN240);
                    case "6 Hours" -> editingChannel.setDuration(EpgDuration.MIN360);
                    default -> editingChannel.setDuration(EpgDuration.MIN30);
                }
                String outputTime = entryDuration.getSelectionModel().getSelectedItem();
                switch (outputTime) {
                    case "30 Minutes" -> editingChannel.setEntryDuration(EpgDuration.MIN30);
                    case "1 Hour" -> editingChannel.setEntryDuration(EpgDuration.MIN60);
                    case "2 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN120);
                    case "3 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN180);
                    case "4 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN240);
                    case "6 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN360);
                    default -> editingChannel.setEntryDuration(EpgDuration.MIN30);
                }
                editingChannel.setOutputTimeFormat(outputtimeFormat.getText());
                editingChannel.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
                String currentRegex = editingChannel.getChannelNameRegex();
                if (currentRegex == null || currentRegex.isEmpty()
                        || !currentRegex.equalsIgnoreCase(channelNameRegex.getText())) {
                    editingChannel.setChannelNameRegex(channelNameRegex.getText());
                }
                editingChannel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
                editingChannel.setOutputTitleFormat(titleFormat.getText());
                editingChannel.setOutputDescriptionFormat(descriptionFormat.getText());
                editingChannel.setNextEventFormat(nextEventFormat.getText());
                editingChannel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
                editingChannel.setTeamDelimiter(teamDelimiter.getText());
                editingChannel.setAfterEventFormat(afterEvent.getText());
                editingChannel.setNoEventFormat(noEvent.getText());
                editingChannel.setSimpleRegexDummy(isSimpleRegexDummySelected());
                editingChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                String selectedSportsIds = getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds());
                editingChannel.setSportsIds(selectedSportsIds);
                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    String leagueIds = leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid)
                            .collect(Collectors.joining(","));
                    if (!leagueIds.equalsIgnoreCase(editingChannel.getLeagueIds())) {
                        editingChannel.setLeagueIds(leagueIds);
                    }
                    if (editingChannel.isMatchByDisplayName() != matchByDisplayName.isSelected()
                            || editingChannel.isMatchByName() != matchByName.isSelected()
                            || editingChannel.isMatchByLocation() != matchByLocation.isSelected()
                            || editingChannel.isMatchByAbbreviation() != matchByAbbreviation.isSelected()
                            || editingChannel.isUseFuzzyMatching() != allowFuzzyMatch.isSelected()
                            || editingChannel.isUseAmericanLogo() != isSportsUseAmericanLogoSelected()) {
                        editingChannel.setMatchByDisplayName(matchByDisplayName.isSelected());
                        editingChannel.setMatchByName(matchByName.isSelected());
                        editingChannel.setMatchByLocation(matchByLocation.isSelected());
                        editingChannel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
                        editingChannel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
                        editingChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                    }
                } else {
                    editingChannel.setLeagueIds(null);
                    editingChannel.setMatchByDisplayName(false);
                    editingChannel.setMatchByName(false);
                    editingChannel.setMatchByLocation(false);
                    editingChannel.setMatchByAbbreviation(false);
                    editingChannel.setUseFuzzyMatching(false);
                }
                editingChannel.setSettingsUpdated(System.currentTimeMillis());
                editingChannel.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
                editingChannel.setHoursAhead(hoursAfter);
                editingChannel.setHoursBack(hoursBefore);
                editingChannel.setAfterEvent(signingOff);
                editingChannel.setSigningOffCutoffHour(signingOffCutoff);
                editingChannel.setBossEventWindowMinutes(eventWindowMinutes);
                editingChannel.setNormalizeOutput(normalize.isSelected());
                normalizeNewChannelDefaults(editingChannel);
                editedChannel = editingChannel;
            }
            return editedChannel;
        };

        Button saveButtonControl = (Button) dialog.getDialogPane().lookupButton(saveButton);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        Button newButton1 = (Button) dialog.getDialogPane().lookupButton(newButton);
        Button copyButton1 = (Button) dialog.getDialogPane().lookupButton(copyButton);
        Button deleteButton1 = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        Button exportButton1 = (Button) dialog.getDialogPane().lookupButton(exportButton);
        Button importButton1 = (Button) dialog.getDialogPane().lookupButton(importButton);

        Consumer<EpgAdvancedDummyChannel> persistSavedChannel = savedChannel -> {
            if (savedChannel == null) {
                return;
            }

            chan = savedChannel;
            if (currentEditMode[0] && currentChannel[0] != null) {
                if (savedChannel.getOutputId().equalsIgnoreCase(currentChannel[0].getOutputId())) {
                    epgSource.updateEpgChannel(savedChannel);
                } else {
                    epgSource.removeEpgChannel(currentChannel[0]);
                    epgSource.addEpgChannel(savedChannel);
                }
            } else {
                epgSource.addEpgChannel(savedChannel);
            }

            currentChannel[0] = savedChannel;
            currentEditMode[0] = true;
            originalChannel = savedChannel;
            this.edit = true;
            refreshAedSelectorItems.run();
            syncAedSelectorSelection.accept(savedChannel);
            baselineFormState[0] = captureFormState.get();

            if (dummyList != null) {
                Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
            }
        };

        Runnable refreshTesterIfVisible = () -> {
            if (testerOverlay.isVisible() || (testerStage[0] != null && testerStage[0].isShowing())) {
                updateTestOutput();
            }
        };
        Supplier<EpgAdvancedDummyChannel> buildDraftChannelFromForm = () -> {
            EpgAdvancedDummyChannel draft = new EpgAdvancedDummyChannel();
            draft.setId(epgId.getText());
            draft.setOriginalId(epgId.getText());
            draft.setTitleRegex(epgTitleRegex.getText());
            draft.setTimeRegex(epgTimeRegex.getText());
            draft.setTimeFormat(timeFormat.getText());
            draft.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
            draft.setDateRegex(epgDateRegex.getText());
            draft.setDateFormat(dateFormatRegex.getText());
            draft.setLogo(epgLogo.getText());
            draft.setCategory(epgCategory.getText());
            draft.setNames(new ArrayList<>());
            draft.setSourceId(source.getSourceid());
            draft.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
            draft.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
            draft.setOutputTimeFormat(outputtimeFormat.getText());
            draft.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
            draft.setChannelNameRegex(channelNameRegex.getText());
            draft.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
            draft.setOutputTitleFormat(titleFormat.getText());
            draft.setOutputDescriptionFormat(descriptionFormat.getText());
            draft.setNextEventFormat(nextEventFormat.getText());
            draft.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
            draft.setTeamDelimiter(teamDelimiter.getText());
            draft.setAfterEventFormat(afterEvent.getText());
            draft.setNoEventFormat(noEvent.getText());
            draft.setRegexFallback(regexFallback.isSelected());
            draft.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
            draft.setLeagueIds(leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()
                    ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","))
                    : null);
            draft.setMatchByDisplayName(matchByDisplayName.isSelected());
            draft.setMatchByName(matchByName.isSelected());
            draft.setMatchByLocation(matchByLocation.isSelected());
            draft.setMatchByAbbreviation(matchByAbbreviation.isSelected());
            draft.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
            draft.setSimpleRegexDummy(isSimpleRegexDummySelected());
            draft.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
            draft.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
            draft.setHoursAhead(Utils.getIntFromString(hoursAfterText.getText(), getHoursAfterDefault()));
            draft.setHoursBack(Utils.getIntFromString(hoursBeforeText.getText(), getHoursBeforeDefault()));
            draft.setAfterEvent(Utils.getIntFromString(signingOffLength.getText(), getSigningOffDefault()));
            draft.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
            draft.setBossEventWindowMinutes(getBossEventWindowMinutes());
            draft.setNormalizeOutput(normalize.isSelected());
            draft.setSettingsUpdated(System.currentTimeMillis());
            return draft;
        };

        ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "aed-save-refresh");
            thread.setDaemon(true);
            return thread;
        });

        record RefreshRequest(EpgAdvancedDummyChannel savedChannel, boolean closeDialogWhenDone) {
        }

        final class ActiveRefreshExecution {
            private final RefreshRequest request;
            private final CompletableFuture<AedAssignedChannelRefreshService.RefreshResult> completion = new CompletableFuture<>();
            private final ProgressWaitHandler.Ownership producerOwnership;
            private PauseTransition escalationTimer;
            private boolean progressWaitShown;

            private ActiveRefreshExecution(RefreshRequest request) {
                this.request = request;
                this.producerOwnership = IPTVBoss.getProgressWaitHandler().registerProducer("AED assigned-channel refresh", false, true, false, null);
                if (this.producerOwnership == null) {
                    completion.completeExceptionally(new RejectedExecutionException(
                            "AED refresh rejected because GUI shutdown is pending"));
                } else {
                    completion.whenComplete((result, failure) -> producerOwnership.release(
                            failure == null && (result == null || !result.isCompleteFailure())
                                    ? ProgressWaitHandler.LifecycleState.SUCCEEDED
                                    : ProgressWaitHandler.LifecycleState.FAILED));
                }
            }

            private boolean accepted() {
                return producerOwnership != null;
            }

            private void awaitOrThrow() {
                AedAssignedChannelRefreshService.RefreshResult result = completion.join();
                if (result.isCompleteFailure()) {
                    throw result.toException();
                }
            }
        }

        AtomicReference<ActiveRefreshExecution> activeRefreshExecution = new AtomicReference<>();
        AtomicReference<ProgressWait> progressWait = new AtomicReference<>();
        PauseTransition[] hideRefreshStatusTransition = new PauseTransition[1];
        boolean[] dialogClosed = new boolean[1];
        boolean[] closingAfterSave = new boolean[1];
        String refreshSuccessStyle = "-fx-text-fill: #1f6f43;";
        String refreshWarningStyle = "-fx-text-fill: #8a6d3b;";
        Runnable cancelHideRefreshStatus = () -> {
            if (hideRefreshStatusTransition[0] != null) {
                hideRefreshStatusTransition[0].stop();
                hideRefreshStatusTransition[0] = null;
            }
        };
        Runnable hideRefreshStatusNow = () -> {
            cancelHideRefreshStatus.run();
            refreshStatusRow.setVisible(false);
            refreshStatusSpinner.setVisible(false);
            refreshStatusLabel.setText("");
            refreshStatusLabel.setStyle("");
        };
        Runnable showRefreshInProgress = () -> {
            if (dialogClosed[0]) return;
            cancelHideRefreshStatus.run();
            refreshStatusLabel.setText("Refreshing assigned AED channels...");
            refreshStatusLabel.setStyle("");
            refreshStatusSpinner.setVisible(true);
            refreshStatusRow.setVisible(true);
        };
        Consumer<Boolean> setDialogButtonsDisabled = disabled -> {
            saveButtonControl.setDisable(disabled);
            okButton.setDisable(disabled);
            cancelButton.setDisable(disabled);
            newButton1.setDisable(disabled);
            copyButton1.setDisable(disabled);
            deleteButton1.setDisable(disabled);
            exportButton1.setDisable(disabled);
            importButton1.setDisable(disabled);
        };
        BiConsumer<String, String> showRefreshCompletionMessage = (message, style) -> {
            if (dialogClosed[0]) return;
            cancelHideRefreshStatus.run();
            refreshStatusSpinner.setVisible(false);
            refreshStatusLabel.setText(message);
            refreshStatusLabel.setStyle(style == null ? "" : style);
            refreshStatusRow.setVisible(true);
        };
        BiConsumer<ActiveRefreshExecution, Integer> scheduleRefreshStatusHide = (execution, delayMillis) -> {
            if (dialogClosed[0]) {
                if (execution.request.closeDialogWhenDone()) {
                    closingAfterSave[0] = false;
                    setDialogButtonsDisabled.accept(false);
                }
                return;
            }
            cancelHideRefreshStatus.run();
            hideRefreshStatusTransition[0] = new PauseTransition(Duration.millis(delayMillis));
            hideRefreshStatusTransition[0].setOnFinished(evt -> {
                hideRefreshStatusNow.run();
                if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
                    closingAfterSave[0] = false;
                    setDialogButtonsDisabled.accept(false);
                    dialog.setResult(execution.request.savedChannel());
                    dialog.close();
                }
            });
            hideRefreshStatusTransition[0].playFromStart();
        };
        BiConsumer<ActiveRefreshExecution, Throwable> handleRefreshFailure = (execution, failure) -> {
            if (execution.escalationTimer != null) {
                execution.escalationTimer.stop();
            }
            if (activeRefreshExecution.get() == execution) {
                activeRefreshExecution.set(null);
            }
            hideRefreshStatusNow.run();
            closingAfterSave[0] = false;
            setDialogButtonsDisabled.accept(false);
            if (!execution.progressWaitShown && !dialogClosed[0]) {
                if (failure instanceof Exception exception && IPTVBoss.getErrorHandler() != null) {
                    IPTVBoss.getErrorHandler().handleError("Error Refreshing AEDs", "Refreshing AEDs", exception);
                } else if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Error Refreshing AEDs: " + failure, LogLevel.INFO);
                }
            }
        };
        BiConsumer<ActiveRefreshExecution, AedAssignedChannelRefreshService.RefreshResult> handleRefreshCompletion = (execution, result) -> {
            if (execution.escalationTimer != null) {
                execution.escalationTimer.stop();
            }
            if (activeRefreshExecution.get() == execution) {
                activeRefreshExecution.set(null);
            }
            if (result.isCompleteFailure()) {
                handleRefreshFailure.accept(execution, result.toException());
                return;
            }

            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                IPTVBoss.getLayoutsEditorPane().updateChannel();
            }
            if (execution.progressWaitShown && !result.isPartialFailure()) {
                hideRefreshStatusNow.run();
                if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
                    closingAfterSave[0] = false;
                    setDialogButtonsDisabled.accept(false);
                    dialog.setResult(execution.request.savedChannel());
                    dialog.close();
                }
                return;
            }
            if (result.isPartialFailure()) {
                showRefreshCompletionMessage.accept("AED saved, but some assigned channels failed to refresh.", refreshWarningStyle);
                scheduleRefreshStatusHide.accept(execution, execution.request.closeDialogWhenDone() ? 1500 : 2200);
            } else if (result.totalAssignedChannels() == 0) {
                showRefreshCompletionMessage.accept("No assigned AED channels to refresh.", refreshSuccessStyle);
                scheduleRefreshStatusHide.accept(execution, execution.request.closeDialogWhenDone() ? 500 : 1000);
            } else {
                showRefreshCompletionMessage.accept("Assigned AED channels refreshed.", refreshSuccessStyle);
                scheduleRefreshStatusHide.accept(execution, execution.request.closeDialogWhenDone() ? 700 : 1200);
            }
        };
        // Runs the assigned-channel refresh in the background; after one second a progress wait replaces the inline status.
        BiFunction<EpgAdvancedDummyChannel, Boolean, CompletableFuture<AedAssignedChannelRefreshService.RefreshResult>> queueAssignedRefresh =
                (savedChannel, closeDialogWhenDone) -> {
                    ActiveRefreshExecution execution = new ActiveRefreshExecution(new RefreshRequest(savedChannel, closeDialogWhenDone));
                    if (!execution.accepted()) {
                        handleRefreshFailure.accept(execution, new RejectedExecutionException(
                                "AED refresh rejected because GUI shutdown is pending"));
                        return execution.completion;
                    }
                    try {
                        Platform.runLater(() -> {
                            if (dialogClosed[0] || execution.completion.isDone()) return;
                            activeRefreshExecution.set(execution);
                            showRefreshInProgress.run();
                            execution.escalationTimer = new PauseTransition(Duration.millis(1000));
                            execution.escalationTimer.setOnFinished(evt -> {
                                if (dialogClosed[0] || execution.completion.isDone() || activeRefreshExecution.get() != execution) return;
                                execution.progressWaitShown = true;
                                hideRefreshStatusNow.run();
                                ProgressWait wait = new ProgressWait(
                                        mainContent,
                                        execution::awaitOrThrow,
                                        "Refreshing AEDs",
                                        "Error Refreshing AEDs",
                                        () -> { },
                                        null,
                                        () -> { },
                                        ProgressWait.Configuration.localAdapter());
                                progressWait.set(wait);
                            });
                            execution.escalationTimer.playFromStart();
                        });
                    } catch (Throwable schedulingFailure) {
                        execution.completion.completeExceptionally(schedulingFailure);
                        handleRefreshFailure.accept(execution, schedulingFailure);
                        return execution.completion;
                    }

                    CompletableFuture<AedAssignedChannelRefreshService.RefreshResult> producer =
                            submitRefreshProducer(
                                    refreshExecutor,
                                    () -> AedAssignedChannelRefreshService.refreshAssignedChannels(savedChannel),
                                    execution.producerOwnership::setWorker);
                    producer.whenComplete((result, failure) -> {
                        if (failure == null) {
                            execution.completion.complete(result);
                            try {
                                Platform.runLater(() -> handleRefreshCompletion.accept(execution, result));
                            } catch (Throwable schedulingFailure) {
                                handleRefreshFailure.accept(execution, schedulingFailure);
                            }
                        } else {
                            execution.completion.completeExceptionally(failure);
                            try {
                                Platform.runLater(() -> handleRefreshFailure.accept(execution, failure));
                            } catch (Throwable schedulingFailure) {
                                handleRefreshFailure.accept(execution, schedulingFailure);
                            }
                        }
                    });
                    return execution.completion;
                };
        Function<Boolean, EpgAdvancedDummyChannel> saveAndQueueRefresh = closeDialogWhenDone -> {
            EpgAdvancedDummyChannel savedChannel = saveCurrentChannel.get();
            persistSavedChannel.accept(savedChannel);
            queueAssignedRefresh.apply(savedChannel, closeDialogWhenDone);
            return savedChannel;
        };
        // Returns "none", "save", "discard" or "cancel" depending on the user's choice about unsaved edits.
        Supplier<String> guardUnsavedChanges = () -> {
            if (baselineFormState[0] != null && !baselineFormState[0].equals(captureFormState.get())) {
                Alert switchAlert = new Alert(Alert.AlertType.CONFIRMATION);
                switchAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(switchAlert);
                switchAlert.setTitle("Unsaved Changes");
                switchAlert.setHeaderText("Save changes before replacing the current AED?");
                ButtonType saveButtonType = new ButtonType("Save");
                ButtonType discardButtonType = new ButtonType("Discard");
                ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                switchAlert.getButtonTypes().setAll(saveButtonType, discardButtonType, cancelButtonType);
                Optional<ButtonType> switchChoice = switchAlert.showAndWait();
                if (switchChoice.isEmpty() || switchChoice.get() == cancelButtonType) {
                    return "cancel";
                } else if (switchChoice.get() == saveButtonType) {
                    if (!isValid(epgId, epgTitleRegex)) {
                        return "cancel";
                    }
                    saveAndQueueRefresh.apply(false);
                    return "save";
                }
                return "discard";
            }
            return "none";
        };
        Function<EpgAdvancedDummyChannel, Boolean> switchToAed = targetChannel -> {
            if (targetChannel == null || Objects.equals(targetChannel, currentChannel[0])) {
                return true;
            }
            String guardResult = guardUnsavedChanges.get();
            if ("cancel".equals(guardResult)) {
                return false;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(targetChannel, true);
            refreshTesterIfVisible.run();
            return true;
        };
        aedSelector.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (suppressAedSelectionUpdates[0] || newValue == null) {
                return;
            }
            if (!switchToAed.apply(newValue)) {
                syncAedSelectorSelection.accept(currentChannel[0]);
            }
        });
        editFallbackButton.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            EpgChannel selectedFallback = fallbackEpgid.getSelectedItem();
            if (selectedFallback instanceof EpgAdvancedDummyChannel fallbackChannel) {
                switchToAed.apply(fallbackChannel);
            }
        });
        dialog.setOnCloseRequest(evt -> {
            if (closingAfterSave[0]) {
                evt.consume();
            }
        });
        saveButtonControl.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if (!isValid(epgId, epgTitleRegex)) {
                return;
            }
            saveAndQueueRefresh.apply(false);
        });
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid(epgId, epgTitleRegex)) {
                ae.consume();
                return;
            }
            ae.consume();
            closingAfterSave[0] = true;
            setDialogButtonsDisabled.accept(true);
            saveAndQueueRefresh.apply(true);
        });
        newButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if ("cancel".equals(guardUnsavedChanges.get())) {
                return;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(null, false);
            refreshTesterIfVisible.run();
        });
        copyButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            String guardResult = guardUnsavedChanges.get();
            if ("cancel".equals(guardResult)) {
                return;
            }
            EpgAdvancedDummyChannel draftSource = currentChannel[0] != null ? currentChannel[0] : buildDraftChannelFromForm.get();
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(draftSource, false);
            refreshTesterIfVisible.run();
        });
        deleteButtonControl[0] = deleteButton1;
        deleteButton1.setDisable(!currentEditMode[0] || currentChannel[0] == null);
        deleteButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if (!currentEditMode[0] || currentChannel[0] == null) {
                return;
            }
            Alert deleteAlert = new Alert(Alert.AlertType.CONFIRMATION);
            deleteAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
            themeDialog(deleteAlert);
            deleteAlert.setTitle("Delete AED");
            deleteAlert.setHeaderText("Delete AED " + currentChannel[0].getOutputId() + "?");
            deleteAlert.setContentText("This will remove the AED from the dummy source.");
            ButtonType confirmDeleteButton = new ButtonType("Delete");
            ButtonType cancelDeleteButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            deleteAlert.getButtonTypes().setAll(confirmDeleteButton, cancelDeleteButton);
            Optional<ButtonType> deleteChoice = deleteAlert.showAndWait();
            if (deleteChoice.isEmpty() || deleteChoice.get() != confirmDeleteButton) {
                return;
            }
            epgSource.removeEpgChannel(currentChannel[0]);
            chan = null;
            if (dummyList != null) {
                Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
            }
            List<EpgAdvancedDummyChannel> remainingChannels = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
            Comparator<String> remainingComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
            remainingChannels.sort(Comparator.comparing(EpgChannel::getOutputId, remainingComparator)
                    .thenComparing(EpgChannel::toString, remainingComparator));
            updateLinkedChannelsOnSave = false;
            if (remainingChannels.isEmpty()) {
                loadAedIntoForm.accept(null, false);
            } else {
                loadAedIntoForm.accept(remainingChannels.getFirst(), true);
            }
            refreshAedSelectorItems.run();
            refreshTesterIfVisible.run();
        });
        exportButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save File");
            fileChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text Files (*.json)", "*.json");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                if (!file.getName().toLowerCase().endsWith(".json")) {
                    file = new File(file.getParentFile(), file.getName() + ".json");
                }
                try {
                    EpgAdvancedDummyChannel exportChannel;
                    if (currentEditMode[0] && currentChannel[0] != null && baselineFormState[0].equals(captureFormState.get())) {
                        exportChannel = currentChannel[0];
                    } else {
                        exportChannel = buildAEDTemplateChannelFromForm();
                    }
                    AedJsonService.writeAed(file, exportChannel);
                } catch (IOException e) {
                    handleAedTemplateFileError("export", file, e);
                }
            }
        });
        importButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if ("cancel".equals(guardUnsavedChanges.get())) {
                return;
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select File");
            fileChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text Files (*.json)", "*.json");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                try {
                    updateLinkedChannelsOnSave = false;
                    EpgAdvancedDummyChannel importedChannel = AedJsonService.readAed(file);
                    loadAedIntoForm.accept(importedChannel, false);
                    refreshTesterIfVisible.run();
                } catch (IOException e) {
                    handleAedTemplateFileError("import", file, e);
                }
            }
        });

        dialog.setOnHidden(evt -> {
            dialogClosed[0] = true;
            selectorClosed[0] = true;
            selectorGeneration.incrementAndGet();
            testerChannelSelectorClosed = true;
            testerChannelLabelGeneration.incrementAndGet();
            testerRefreshDebounce.stop();
            hideRefreshStatusNow.run();
            ProgressWait wait = progressWait.get();
            if (wait != null) {
                wait.transferPresentationToApplicationRoot();
            }
            refreshExecutor.shutdown();
            editorDefaults = null;
            testerOverlay.setVisible(false);
            if (testerStage[0] != null) {
                testerStage[0].close();
            }
        });

        dialog.showAndWait();
        return chan;
    }

    /**
     * Matches outputId ignoring case, and the first match wins. A null or empty id returns null,
     * meaning no fallback.
     */
    private EpgChannel getSelectedItem(String fallBackId) {
        if (fallBackId == null || fallBackId.isEmpty()) {
            return null;
        }
        for (EpgChannel epgChannel : fallbackEpgid.getItems()) {
            if (epgChannel != null && epgChannel.getOutputId() != null && epgChannel.getOutputId().equalsIgnoreCase(fallBackId)) {
                return epgChannel;
            }
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when the channel has no stored names.
     */
    private static String firstStoredName(EpgChannel channel) {
        if (channel == null || channel.getNames() == null || channel.getNames().isEmpty()) {
            return "";
        }
        return channel.getNames().getFirst();
    }

    /**
     * Saves the selected league uids before setItems replaces the list. They are re-selected
     * afterwards by uid, case-insensitively, against the new items. Retained uids that no longer
     * belong to any selected sport are silently dropped.
     */
    private void updateLeagueList(boolean setDefaults) {
        List<BossSport> selectedSports = getSelectedSports();
        LinkedHashSet<String> retainedLeagueIds = new LinkedHashSet<>();
        if (leaguesComboBox.getSelectedItems() != null) {
            for (BossLeague selectedLeague : leaguesComboBox.getSelectedItems()) {
                retainedLeagueIds.add(selectedLeague.uid());
            }
        }

        if (!selectedSports.isEmpty()) {
            LinkedHashMap<String, BossLeague> availableLeagues = new LinkedHashMap<>();
            Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
            // Sports are walked in name order and each sport's leagues in display-name order.
            // putIfAbsent keeps the first league seen for a duplicate uid, so it takes the
            // position of the alphabetically first sport. Null names sort last.
            selectedSports.stream()
                .sorted(Comparator.comparing(BossSport::name, safeStringComparator))
                .forEach(sport -> IPTVBoss.getEpgManger().getBossLeaguesForSport(sport.uid())
                    .stream()
                    .sorted(Comparator.comparing(BossLeague::displayNameOrName, safeStringComparator))
                    .forEach(league -> availableLeagues.putIfAbsent(league.uid(), league)));

            // Previously selected leagues first, then by name
            List<BossLeague> sortedLeagues = new ArrayList<>(availableLeagues.values());
            // false sorts before true, so leagues that were already selected come first, then the
            // rest by display name.
            sortedLeagues.sort(Comparator
                .comparing((BossLeague league) -> !retainedLeagueIds.contains(league.uid()))
                .thenComparing(BossLeague::displayNameOrName, safeStringComparator));

            leaguesComboBox.setItems(FXCollections.observableList(sortedLeagues));
            for (String leagueId : retainedLeagueIds) {
                BossLeague selectedLeague = getLeagueComboItemByUid(leagueId);
                if (selectedLeague != null) {
                    leaguesComboBox.setItemAsSelected(selectedLeague);
                }
            }

            updateCheckBoxes(true);

            // Applies only when exactly one sport is selected and its uid equals "s:espn_plus",
            // ignoring case. The disabled state is updated even when setDefaults is false.
            boolean espnPlusOnly = selectedSports.size() == 1 && selectedSports.getFirst().uid().equalsIgnoreCase("s:espn_plus");
            if (espnPlusOnly) {
                matchByLocation.setDisable(true);
                matchByAbbreviation.setDisable(true);
            } else {
                matchByLocation.setDisable(false);
                matchByAbbreviation.setDisable(false);
            }

            if (setDefaults) {
                if (espnPlusOnly) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(false);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(true);
                } else if (selectedSports.size() > 1) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    // The logo option defaults to on only if none of the selected sport uids,
                    // lowercased, is in the vs-sports set.
                    setSportsUseAmericanLogoSelection(selectedSports.stream().allMatch(sport -> !IPTVBoss.getVsSports().contains(sport.uid().toLowerCase())));
                } else {
                    BossSport sport = selectedSports.getFirst();
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(!IPTVBoss.getVsSports().contains(sport.uid().toLowerCase()));
                }
            }
            refreshInheritedFieldPrompts();
        } else {
            // With no sport selected, the leagues are emptied and deselected, the matching
            // controls are hidden and the simple-regex option is shown.
            leaguesComboBox.setItems(FXCollections.observableList(new ArrayList<>()));
            leaguesComboBox.clearSelection();
            updateCheckBoxes(false);
            refreshInheritedFieldPrompts();
        }
    }

    /**
     * The simple-regex checkbox is always shown opposite to the sports-matching controls. The null
     * checks let the dialog build without those two checkboxes.
     */
    private void updateCheckBoxes(boolean toggle) {
        matchBox.setVisible(toggle);
        allowFuzzyMatch.setVisible(toggle);
        if (simpleRegexDummy != null) {
            simpleRegexDummy.setVisible(!toggle);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setVisible(toggle);
        }
        refreshInheritedFieldPrompts();
    }

    private void setModeDependentCheckboxSelections(boolean simpleRegexDummy, boolean sportsUseAmericanLogo) {
        if (this.simpleRegexDummy != null) {
            this.simpleRegexDummy.setSelected(simpleRegexDummy);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(sportsUseAmericanLogo);
        }
    }

    private void setSportsUseAmericanLogoSelection(boolean selected) {
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(selected);
        }
    }

    /**
     * True only when at least one league and at least one sport are both selected.
     */
    private boolean hasActiveSportsMatching() {
        return leaguesComboBox != null
            && leaguesComboBox.getSelectedItems() != null
            && !leaguesComboBox.getSelectedItems().isEmpty()
            && !getSelectedSports().isEmpty();
    }

    private boolean isSimpleRegexDummySelected() {
        return simpleRegexDummy != null && simpleRegexDummy.isSelected();
    }

    private boolean isSportsUseAmericanLogoSelected() {
        return useAmericanLogo != null && useAmericanLogo.isSelected();
    }

    /**
     * Uids are compared ignoring case. A null or empty uid, or a missing combo, yields null.
     */
    private BossSport getSportComboItemByUid(String sportUid) {
        if (sportUid == null || sportUid.isEmpty() || sportsComboBox == null || sportsComboBox.getItems() == null) {
            return null;
        }
        for (BossSport sport : sportsComboBox.getItems()) {
            if (sport != null && sport.uid().equalsIgnoreCase(sportUid)) {
                return sport;
            }
        }
        return null;
    }

    /**
     * Returns a new list so callers can sort or stream it without touching the combo's selection.
     * Returns an empty list when the combo or its selection is absent.
     */
    private List<BossSport> getSelectedSports() {
        if (sportsComboBox == null || sportsComboBox.getSelectedItems() == null) {
            return List.of();
        }
        return new ArrayList<>(sportsComboBox.getSelectedItems());
    }

    private List<String> getSelectedSportIds() {
        return getSelectedSports().stream().map(BossSport::uid).toList();
    }

    private String getLeagueDisplayName(BossLeague league) {
        if (league == null) {
            return "";
        }
        // The sport prefix is added only if the league's sport is among the combo items, for
        // example "Soccer - Premier League". Otherwise only the league name is shown.
        BossSport sport = getSportComboItemByUid(league.sportUid());
        if (sport == null) {
            return league.displayNameOrName();
        }
        return sport.name() + " - " + league.displayNameOrName();
    }

    private BossLeague getLeagueComboItemByUid(String leagueUid) {
        if (leagueUid == null || leagueUid.isEmpty() || leaguesComboBox == null || leaguesComboBox.getItems() == null) {
            return null;
        }
        for (BossLeague league : leaguesComboBox.getItems()) {
            if (league != null && league.uid().equalsIgnoreCase(leagueUid)) {
                return league;
            }
        }
        return null;
    }

    private VBox createSection(String title, Node... children) {
        VBox section = new VBox();
        section.setSpacing(8);
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        section.getChildren().addAll(children);
        return section;
    }

    private HBox createCompactMatchingGroup(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold;");

        HBox content = new HBox(children);
        content.setSpacing(10);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(4, 6, 4, 6));
        content.setStyle("-fx-border-color: -fx-box-border; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-background-radius: 4px;");

        HBox group = new HBox(titleLabel, content);
        group.setSpacing(6);
        group.setAlignment(Pos.CENTER_LEFT);
        return group;
    }

    /**
     * Removes the node only when its parent is a Pane. Any other parent is left untouched.
     */
    private void detachFromParent(Node node) {
        if (node != null && node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    private VBox createTitledSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");
        VBox section = createSection(null, children);
        // The title is inserted at index 0 so it sits above the supplied children.
        section.getChildren().add(0, titleLabel);
        return section;
    }

    private VBox createTitledSectionWithRightNode(String title, Node rightNode, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        Region spacer = new Region();
        // The spacer absorbs all extra width, pushing rightNode to the right edge of the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox header = new HBox(titleLabel, spacer, rightNode);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(12);

        VBox section = createSection(null, children);
        section.getChildren().add(0, header);
        return section;
    }

    private Label createTesterValueLabel() {
        Label valueLabel = new Label();
        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        // A zero minimum width with an unbounded maximum lets the value shrink and wrap inside the
        // row instead of widening it. CLIP avoids an ellipsis.
        valueLabel.setMinWidth(0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        return valueLabel;
    }

    private HBox createTesterRow(String labelText, Label valueLabel) {
        // Default label column is 210 px wide, with 10 px spacing from the overload below.
        return createTesterRow(labelText, valueLabel, 210);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth) {
        return createTesterRow(labelText, valueLabel, labelWidth, 10);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth, double spacing) {
        Label rowLabel = new Label(labelText + ":");
        // Fixing min and pref width keeps value columns aligned across rows.
        rowLabel.setMinWidth(labelWidth);
        rowLabel.setPrefWidth(labelWidth);
        rowLabel.setAlignment(Pos.TOP_LEFT);

        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        valueLabel.setMinWidth(0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(valueLabel, Priority.ALWAYS);

        HBox row = new HBox(rowLabel, valueLabel);
        row.setSpacing(spacing);
        row.setAlignment(Pos.TOP_LEFT);
        row.setFillHeight(true);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private void themeDialog(Dialog<?> themedDialog) {
        IPTVBoss.initDialogOwner(themedDialog);
        themedDialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Every input event in the dialog restarts the shared application transition from the
        // start.
        themedDialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
    }

    private ListCell<TesterChannelOption> createTesterChannelCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(TesterChannelOption item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so the graphic is cleared and empty cells get blank text to
                // avoid showing a previous item.
                setGraphic(null);
                setText(empty || item == null ? "" : item.label());
            }
        };
    }

    private void selectTesterChannel(LayoutChannel channel) {
        if (channel == null || channelComboBox == null) {
            return;
        }
        for (TesterChannelOption option : channelComboBox.getItems()) {
            // Matches by reference (==), not equals. If no option holds this exact channel, the
            // selection is cleared rather than left stale.
            if (option != null && option.channel() == channel) {
                channelComboBox.getSelectionModel().select(option);
                return;
            }
        }
        channelComboBox.getSelectionModel().clearSelection();
    }

    private String getTesterChannelDisplayName(LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            return "";
        }
        String channelName = layoutChannel.getChannelKey();
        if (channelName == null || channelName.isBlank()) {
            // A blank channel key falls back to the id, for example id 42 gives "Channel 42".
            channelName = "Channel " + layoutChannel.getId();
        }
        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String getResolvedTesterChannelDisplayName(LayoutChannel layoutChannel) {
        // If no source channel resolves, this uses the layout channel's own name. A blank resolved
        // name also falls back to it before the prefix is applied.
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            return getTesterChannelDisplayName(layoutChannel);
        }

        String channelName = channel.getChannelname();
        if (channelName == null || channelName.isBlank()) {
            channelName = getTesterChannelDisplayName(layoutChannel);
        }

        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && source.getPrefix() != null && !source.getPrefix().isBlank()) {
            // Where the source prefix goes depends on isUseAsPrefix. For example, prefix "UK| "
            // with name "News" gives "UK| News", or "NewsUK| " when it is appended. A blank prefix
            // is ignored.
            channelName = source.isUseAsPrefix() ? source.getPrefix() + channelName : channelName + source.getPrefix();
        }

        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String addTesterChannelNumber(LayoutChannel layoutChannel, String channelName) {
        // A number is shown only when channel numbers are enabled in config and the channel is
        // enabled. A custom number of -1 means none is set, so the regular channel number is used.
        // Example: custom 7 with name "News" gives "7: News".
        if (IPTVBoss.getConfig().isUseChannelNumbers() && layoutChannel.isEnabled()) {
            String channelNumber = layoutChannel.getCustomChannelNumber() != -1 ? Integer.toString(layoutChannel.getCustomChannelNumber()) : layoutChannel.getChannelNumber();
            return channelNumber + ": " + channelName;
        }
        return channelName;
    }

    private int getBossEventWindowMinutes() {
        // Reads the editor text rather than the spinner value, so typed text counts before it is
        // committed. Unparseable text falls back to the default, and the result is clamped to at
        // least 1, so "0" or "-5" gives 1.
        int eventWindowMinutes = Utils.getIntFromString(bossEventWindowMinutes.getEditor().getText(), getEventWindowDefault());
        return Math.max(1, eventWindowMinutes);
    }

    /**
     * Clears the extracted values first, then the derived output previews, so no stale result from
     * an earlier test remains.
     */
    private void resetPreviewLabels() {
        extractedChannelName.setText("");
        extractedTime.setText("");
        extractedDate.setText("");
        extractedTitle.setText("");
        updateTesterLookupSourceNameField("");
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText("");
        }
        resetComputedPreviewLabels();
    }

    /**
     * Empty when there is no event. The notice appears only for a matched event that falls outside
     * the resolved keep period measured from operationAnchor.
     */
    static String getTesterOutputWindowNotice(BossEvent event, EpgAdvancedDummyChannel resolvedPreview, Instant operationAnchor) {
        return event != null
            && !AEDChannelUpdater.isEventWithinResolvedKeepPeriod(event, resolvedPreview, operationAnchor, null)
            ? "Matched — outside output inclusion window."
            : "";
    }

    private void resetComputedPreviewLabels() {
        if (testerOutputWindowNotice != null) {
            testerOutputWindowNotice.setText("");
        }
        localTimeLabel.setText("");
        localDateLabel.setText("");
        localDateTimeLabel.setText("");
        localOutputDateTimeLabel.setText("");
        nextEventFormatLabel.setText("");
        nextEventDescriptionFormatLabel.setText("");
        outputTitleFormatLabel.setText("");
        outputDescriptionFormatLabel.setText("");
        afterEventFormatLabel.setText("");
        // The logo view is hidden as well as emptied, so it takes no visible space until a new
        // sample is set.
        if (outputSampleLogoView != null) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    /**
     * Builds an unsaved channel from the current form values for the tester.
     */
    private EpgAdvancedDummyChannel buildPreviewChannelFromForm() {
        EpgAdvancedDummyChannel previewChannel = new EpgAdvancedDummyChannel();
        previewChannel.setId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setOriginalId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setTitleRegex(epgTitleRegex.getText());
        previewChannel.setTimeRegex(epgTimeRegex.getText());
        previewChannel.setTimeFormat(timeFormat.getText());
        previewChannel.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setDateRegex(epgDateRegex.getText());
        previewChannel.setDateFormat(dateFormatRegex.getText());
        previewChannel.setLogo(epgLogo.getText());
        previewChannel.setCategory(epgCategory.getText());
        previewChannel.setNames(new ArrayList<>());
        // -100 is used as the source id when the dialog has no EPG source.
        previewChannel.setSourceId(epgSource == null ? -100 : epgSource.getSourceid());
        previewChannel.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setOutputTimeFormat(outputtimeFormat.getText());
        previewChannel.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setChannelNameRegex(channelNameRegex.getText());
        previewChannel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        previewChannel.setOutputTitleFormat(titleFormat.getText());
        previewChannel.setOutputDescriptionFormat(descriptionFormat.getText());
        previewChannel.setNextEventFormat(nextEventFormat.getText());
        previewChannel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        previewChannel.setTeamDelimiter(teamDelimiter.getText());
        previewChannel.setAfterEventFormat(afterEvent.getText());
        previewChannel.setNoEventFormat(noEvent.getText());
        previewChannel.setRegexFallback(regexFallback.isSelected());
        // Stored as null, not an empty string, when no sport is selected. The same applies to
        // leagues, which are joined by comma.
        previewChannel.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        previewChannel.setLeagueIds((leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(",")) : null);
        previewChannel.setMatchByDisplayName(matchByDisplayName.isSelected());
        previewChannel.setMatchByName(matchByName.isSelected());
        previewChannel.setMatchByLocation(matchByLocation.isSelected());
        previewChannel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        previewChannel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
        previewChannel.setSimpleRegexDummy(isSimpleRegexDummySelected());
        previewChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        // An empty string means no fallback channel.
        previewChannel.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
        // Each number falls back to its getter default, which is passed as the second argument.
        previewChannel.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
        previewChannel.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        previewChannel.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        previewChannel.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        previewChannel.setBossEventWindowMinutes(getBossEventWindowMinutes());
        previewChannel.setNormalizeOutput(normalize.isSelected());
        // Every build gets a new timestamp, so two previews built from the same form still differ
        // in this field.
        previewChannel.setSettingsUpdated(System.currentTimeMillis());
        // The result is resolved against the current session defaults, so blank form fields read
        // as their defaults.
        return AedDefaultsService.resolve(previewChannel, getCurrentAedDefaults());
    }

    private TesterPreviewSelection getActiveTesterPreviewSelection() {
        return getActiveTesterPreviewSelection(Instant.now());
    }

    /**
     * Works out which channel the tester previews: the form's own channel, or the first fallback
     * in the chain that succeeds.
     */
    private TesterPreviewSelection getActiveTesterPreviewSelection(Instant operationAnchor) {
        TesterChannelOption selectedOption = channelComboBox == null ? null : channelComboBox.getSelectionModel().getSelectedItem();
        LayoutChannel selectedLayoutChannel = selectedOption == null ? null : selectedOption.channel();
        Channel selectedChannel = selectedLayoutChannel == null ? null : IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
        EpgAdvancedDummyChannel currentPreviewChannel = buildPreviewChannelFromForm();
        // Only an advanced dummy channel can act as a tester fallback. Any other selected
        // EpgChannel leaves this null and the form preview is used.
        EpgAdvancedDummyChannel selectedFallbackChannel = fallbackEpgid != null && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel fallbackChannel ? AedDefaultsService.resolve(fallbackChannel, getCurrentAedDefaults()) : null;
        // One operationAnchor is shared by every success check and lookup-name call, so they all
        // judge events against the same instant.
        return resolveTesterPreviewSelection(currentPreviewChannel, showFallbackTesterResult != null && showFallbackTesterResult.isSelected(), selectedFallbackChannel, selectedChannel, fallbackId -> IPTVBoss.getEpgManger().getAdvancedDummyChannel(fallbackId), (channel, preview) -> hasTesterPreviewSuccess(channel, preview, operationAnchor), (channel, preview) -> resolveTesterLookupSourceName(channel, preview, operationAnchor));
    }

    private EpgAdvancedDummyChannel getActiveTesterPreviewChannel() {
        return getActiveTesterPreviewSelection().previewChannel();
    }

    /**
     * Static, with the lookups passed in, so the fallback walk can run without the dialog's UI.
     */
    static TesterPreviewSelection resolveTesterPreviewSelection(EpgAdvancedDummyChannel currentPreviewChannel,
            boolean showFallbackTesterResult,
            EpgAdvancedDummyChannel selectedFallbackChannel,
            Channel sourceChannel,
            Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
            BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
            BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {

        // Fallback mode needs both the checkbox and a resolved fallback channel.
        if (showFallbackTesterResult && selectedFallbackChannel != null) {
            return resolveFallbackTesterPreviewSelection(selectedFallbackChannel, currentPreviewChannel, sourceChannel, new LinkedHashSet<>(), fallbackChannelResolver, previewSuccessResolver, lookupSourceResolver);
        }

        return new TesterPreviewSelection(currentPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, currentPreviewChannel));
    }

    private static TesterPreviewSelection resolveFallbackTesterPreviewSelection(EpgAdvancedDummyChannel previewChannel,
            EpgAdvancedDummyChannel defaultPreviewChannel,
            Channel sourceChannel,
            Set<String> visitedFallbacks,
            Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
            BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
            BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {

        // A missing fallback resolves to the form's own preview, with no fallback label.
        if (previewChannel == null) {
            return new TesterPreviewSelection(defaultPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, defaultPreviewChannel));
        }

        String previewId = previewChannel.getOutputId();
        // A repeated non-blank output id means the fallback chain loops back on itself, so the
        // walk stops and reports that channel. Null or blank ids are never recorded, so they are
        // not checked for repeats.
        if (previewId != null && !previewId.isBlank() && !visitedFallbacks.add(previewId)) {
            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        // The chain only advances when a source channel is present and this channel fails the
        // preview. With no source channel, the first fallback is returned as is.
        if (sourceChannel != null && !previewSuccessResolver.test(sourceChannel, previewChannel)) {
            // The next fallback is followed only when this channel has regex fallback on and its
            // fallback id resolves. Otherwise this failing channel is still the one shown.
            if (previewChannel.isRegexFallback()) {
                EpgAdvancedDummyChannel nextFallback = fallbackChannelResolver.apply(previewChannel.getFallBackId());
                if (nextFallback != null) {
                    return resolveFallbackTesterPreviewSelection(nextFallback, defaultPreviewChannel, sourceChannel, visitedFallbacks, fallbackChannelResolver, previewSuccessResolver, lookupSourceResolver);
                }
            }
            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
    }

    private boolean hasTesterPreviewSuccess(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        return hasTesterPreviewSuccess(chan, previewChannel, Instant.now());
    }

    /**
     * Success needs the regex preview to pass under session defaults. When sports are configured,
     * the event match decides as well.
     */
    private boolean hasTesterPreviewSuccess(Channel chan, EpgAdvancedDummyChannel previewChannel, Instant operationAnchor) {
        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        boolean regexPreviewSuccess = hasSuccessfulTesterRegexPreviewUsingSessionDefaults(chan, previewChannel);

        // Sports matching runs only when both leagues and sport ids are set. Otherwise the regex
        // preview decides alone.
        if (!previewLeagues.isEmpty() && !previewChannel.getSportsIdsList().isEmpty()) {
            // This sets a temporary lookup name on the real channel. The finally block clears it
            // even if the matcher throws, so the channel is never left changed.
            AEDChannelUpdater.applyCustomSportsLookupName(chan);
            List<BossEvent> events;
            try {
                events = IPTVBoss.getMatcherService().getTesterChannelNameMatches(chan, previewChannel, previewLeagues, getTesterPreviewMatchOptions(previewChannel), getTesterPreviewTeamDelimiters(previewChannel), null, operationAnchor);
            } finally {
                chan.clearAedLookupChannelName();
            }
            Optional<BossEvent> optEvent = events.stream().findFirst();
            if (optEvent.isEmpty()) {
                // When no sports event matches, success depends on regex fallback being on and the
                // regex preview passing.
                return previewChannel.isRegexFallback() && regexPreviewSuccess;
            } else {
                // previewLeagues is non-empty here, so getFirst is safe. Only the first league is
                // checked for the ESPN+ uid.
                boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                if (!isESPNPlus) {
                    return regexPreviewSuccess;
                }
                BossEvent event = optEvent.get();
                // An event with no id, no series, or series "s:200" counts as no match.
                boolean isEmpty = event.id() == null || event.id().isEmpty() || event.series() == null || event.series().equalsIgnoreCase("s:200");
                if (isEmpty) {
                    return previewChannel.isRegexFallback() && regexPreviewSuccess;
                }
                // An ESPN+ event only counts if it maps to an ESPN event.
                return BossSportUtils.getESPNEventFromESPNPlusEvent((event)) != null && regexPreviewSuccess;
            }
        }
        return regexPreviewSuccess;
    }

    static boolean hasSuccessfulTesterRegexPreview(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        if (chan == null || previewChannel == null) {
            return false;
        }

        // Names are tried in resolver order, and the first one that passes wins.
        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(chan, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName, EpgAdvancedDummyChannel previewChannel) {
        // Uses freshly loaded defaults, not the session defaults the dialog passes to the
        // three-argument form.
        return hasSuccessfulTesterRegexPreview(candidateName, previewChannel, AedDefaultsService.loadDefaults());
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName,
            EpgAdvancedDummyChannel previewChannel,
            AedDefaultsService.Defaults defaults) {
        if (candidateName == null || candidateName.isBlank() || previewChannel == null) {
            return false;
        }

        // Resolving again fills blank fields from the defaults before any regex runs.
        previewChannel = AedDefaultsService.resolve(previewChannel, defaults);

        List<String> titles = RegexAEDService.getAEDTitleParts(candidateName, previewChannel.getTitleRegex(), false);
        if (titles.isEmpty()) {
            return false;
        }

        // The date regex is optional. If it is set, it must compile and match.
        if (previewChannel.getDateRegex() != null && !previewChannel.getDateRegex().isBlank()) {
            RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(previewChannel.getDateRegex(), candidateName);
            if (!dateResult.hasMatch() || dateResult.invalidRegex()) {
                return false;
            }
        }

        // A simple regex dummy needs only a title match, plus a date match when a date regex is
        // set.
        if (previewChannel.isSimpleRegexDummy()) {
            return true;
        }

        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isBlank()) {
            return false;
        }

        RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(previewChannel.getTimeRegex(), candidateName);
        if (!timeResult.hasMatch() || timeResult.invalidRegex()) {
            return false;
        }

        // The time format can list several patterns separated by ';'. For example, "h:mma;HH:mm"
        // gives two formats to try. A null format is treated as an empty string.
        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat()).split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        return RegexAEDService.getLocalTime(timeResult.value(), timeFormats) != null;
    }

    private boolean hasSuccessfulTesterRegexPreviewUsingSessionDefaults(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        if (channel == null || previewChannel == null) return false;

        AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel, defaults))
                return true;
        }
        return false;
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel, EpgAdvancedDummyChannel previewChannel, String candidateName) {
        return candidateProducesSuccessfulTesterPreview(sourceChannel, previewChannel, candidateName, Instant.now());
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel,
            EpgAdvancedDummyChannel previewChannel,
            String candidateName,
            Instant operationAnchor) {
        // The regex check runs first, so the matcher is never called for a name that fails it.
        if (!hasSuccessfulTesterRegexPreview(candidateName, previewChannel, getCurrentAedDefaults()))
            return false;

        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        if (previewLeagues.isEmpty() || previewChannel.getSportsIdsList().isEmpty())
            return true;

        // A channel holding only this name makes the matcher consider this candidate alone, not
        // the source's other names.
        Channel candidateChannel = createSingleCandidatePreviewChannel(sourceChannel, candidateName);

        List<BossEvent> events = IPTVBoss.getMatcherService().getTesterChannelNameMatches(candidateChannel, previewChannel, previewLeagues, getTesterPreviewMatchOptions(previewChannel), getTesterPreviewTeamDelimiters(previewChannel), null, operationAnchor);

        BossEvent event = events.isEmpty() ? null : events.getFirst();
        if (event == null) {
            // No event is a failure unless regex fallback is on. The regex already passed above.
            return previewChannel.isRegexFallback();
        }
        return true;
    }

    /**
     * Copies only the source id and stale-event flag from the source. Both names are set to the
     * candidate.
     */
    private Channel createSingleCandidatePreviewChannel(Channel sourceChannel, String candidateName) {
        Channel candidateChannel = new Channel();
        if (sourceChannel != null) {
            candidateChannel.setSourceId(sourceChannel.getSourceId());
            candidateChannel.setStaleEventName(sourceChannel.isStaleEventName());
        }
        candidateChannel.setChannelName(candidateName);
        candidateChannel.setOrginalChannelName(candidateName);
        return candidateChannel;
    }

    /**
     * Does nothing if the field has not been built. Null text is shown as empty.
     */
    private void updateTesterLookupSourceNameField(String lookupSourceName) {
        if (testerLookupSourceNameField != null) {
            testerLookupSourceNameField.setText(lookupSourceName == null ? "" : lookupSourceName);
        }
    }

    private static String getTesterFallbackSourceText(EpgAdvancedDummyChannel previewChannel) {
        // Gives "Fallback: " plus the output id, or an empty string when there is no id.
        return (previewChannel == null || previewChannel.getOutputId() == null || previewChannel.getOutputId().isBlank()) ? "" : ("Fallback: " + previewChannel.getOutputId());
    }

    /**
     * Does nothing if the label has not been built. Null text is shown as empty.
     */
    private void updateFallbackTesterSourceLabel(String labelText) {
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText(labelText == null ? "" : labelText);
        }
    }

    /**
     * Returns an empty list when the channel has no league ids, which sends the preview down the
     * regex path.
     */
    private List<BossLeague> getTesterPreviewLeagues(EpgAdvancedDummyChannel previewChannel) {
        if (previewChannel == null || previewChannel.getLeagueIds() == null || previewChannel.getLeagueIds().isBlank()) {
            return List.of();
        }

        List<BossLeague> leagues = IPTVBoss.getEpgManger().getBossLeaguesByIds(
                BossSportUtils.getLeaguesAsList(previewChannel.getLeagueIds()));
        // Without a sports filter every resolved league is kept; null entries for ids that did not
        // resolve are dropped.
        if (previewChannel.getSportsIdsList().isEmpty()) {
            return leagues.stream().filter(Objects::nonNull).toList();
        }

        // Keeps only leagues whose sport uid equals one of the sports ids, ignoring case.
        return leagues.stream()
                .filter(league -> league != null && previewChannel.getSportsIdsList().stream()
                        .anyMatch(sportId -> sportId.equalsIgnoreCase(league.sportUid())))
                .toList();
    }

    /**
     * Map.of is immutable; the keys are the option names the matcher reads.
     */
    private Map<String, Boolean> getTesterPreviewMatchOptions(EpgAdvancedDummyChannel previewChannel) {
        return Map.of(
                "matchByDisplayName", previewChannel.isMatchByDisplayName(),
                "matchByName", previewChannel.isMatchByName(),
                "matchByLocation", previewChannel.isMatchByLocation(),
                "matchByAbbreviation", previewChannel.isMatchByAbbreviation(),
                "useFuzzyMatching", previewChannel.isUseFuzzyMatching()
        );
    }

    private List<String> getTesterPreviewTeamDelimiters(EpgAdvancedDummyChannel previewChannel) {
        String teamDelimiterText = previewChannel.getTeamDelimiter();
        // Split drops trailing empties, so "vs;@;" gives ["vs", "@"]; the returned list is
        // fixed-size.
        return teamDelimiterText == null || teamDelimiterText.isEmpty()
                ? List.of()
                : Arrays.asList(teamDelimiterText.split(";"));
    }

    private void updatePreviewLogo(BossEvent event, EpgAdvancedDummyChannel previewChannel) {
        if (outputSampleLogoView == null) {
            return;
        }

        String logoUrl = null;
        if (event != null) {
            // Picks the American logo or the versus logo from the matched event; with portrait
            // icons every ".png" becomes "_PORTRAIT.png", so "x/a.png" becomes "x/a_PORTRAIT.png".
            logoUrl = previewChannel != null && previewChannel.isUseAmericanLogo() ? event.americanLogo() : event.vsLogo();
            boolean usePortraitIcons = IPTVBoss.getConfig().isUsePortraitIcons();
            if (usePortraitIcons && logoUrl != null && !logoUrl.isEmpty()) {
                logoUrl = logoUrl.replace(".png", "_PORTRAIT.png");
            }
        }

        // With no event logo, the channel's own logo is used, or the logo text field when there is
        // no preview channel.
        if (logoUrl == null || logoUrl.isBlank()) {
            logoUrl = previewChannel == null ? epgLogo.getText() : previewChannel.getLogo();
        }

        if (logoUrl == null || logoUrl.isBlank()) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
            return;
        }

        try {
            // Loads in the background, so fetch errors do not throw; only a malformed URL raises
            // IllegalArgumentException.
            Image previewImage = new Image(logoUrl.trim(), true);
            outputSampleLogoView.setImage(previewImage);
            outputSampleLogoView.setVisible(true);
        } catch (IllegalArgumentException ex) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    private void updateTestOutput() {
        updateTestOutput(Instant.now());
    }

    /**
     * One anchor instant is shared by preview selection, matching and the window notice, so every
     * step judges "now" identically.
     */
    private void updateTestOutput(Instant operationAnchor) {
        Logger logger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        logger.write("Updating Test Output", LogLevel.INFO);
        if (testerOutputWindowNotice != null) {
            testerOutputWindowNotice.setText("");
        }

        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection(operationAnchor);
        EpgAdvancedDummyChannel previewChannel = previewSelection.previewChannel();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());

        // A null format becomes "", and "".split(";") yields one empty entry, not an empty list;
        // "dd/MM;MM-dd" yields ["dd/MM", "MM-dd"].
        String[] dateFormatsArray = (previewChannel.getDateFormat() == null ? "" : previewChannel.getDateFormat()).split(";");
        ArrayList<String> dateFormats = new ArrayList<>(Arrays.asList(dateFormatsArray));

        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat()).split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));

        if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
            Channel chan = IPTVBoss.getSourceManager().getChannel(
                    channelComboBox.getSelectionModel().getSelectedItem().channel());
            if (chan == null) {
                resetPreviewLabels();
                return;
            }
            AEDChannelUpdater.applyCustomSportsLookupName(chan);

            try {
                updateChannelName(previewChannel);

                List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);

                // Event matching needs both resolved leagues and a sports filter; otherwise only
                // the regex extraction runs, even though leagues alone are returned when no sports
                // ids are set.
                if (!previewLeagues.isEmpty() && !previewChannel.getSportsIdsList().isEmpty()) {
                    updateSportsPreviewDateTime(chan, dateFormats, timeFormats, previewChannel);

                    List<BossEvent> events = IPTVBoss.getMatcherService().getTesterChannelNameMatches(
                            chan,
                            previewChannel,
                            previewLeagues,
                            getTesterPreviewMatchOptions(previewChannel),
                            getTesterPreviewTeamDelimiters(previewChannel),
                            null,
                            operationAnchor);

                    // ESPN+ handling is decided by the first preview league only; getFirst cannot
                    // fail because the check above requires a non-empty league list.
                    boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                    BossLeague league;
                    // Only the first match is previewed; any further matches are ignored.
                    BossEvent matchedEvent = events.isEmpty() ? null : events.getFirst();

                    if (matchedEvent != null) {
                        if (testerOutputWindowNotice != null) {
                            testerOutputWindowNotice.setText(
                                    getTesterOutputWindowNotice(matchedEvent, previewChannel, operationAnchor));
                        }

                        BossEvent event = matchedEvent;
                        boolean foundMatchingEvent = true;
                        league = BossSportUtils.getLeagueFromEvent(previewLeagues, event);

                        if (isESPNPlus) {
                            // An ESPN+ match with no id, no series, or series "s:200" is not
                            // converted and is shown through the raw-event branch below.
                            if (event.id() == null || event.id().isEmpty() || event.series() == null || event.series().equalsIgnoreCase("s:200")) {
                                foundMatchingEvent = false;
                            } else {
                                BossEvent espnEvent = BossSportUtils.getESPNEventFromESPNPlusEvent(event);
                                if (espnEvent != null) {
                                    // The league must be taken from the ESPN+ event before event
                                    // is reassigned, because the lookup needs the original ESPN+
                                    // event.
                                    league = BossSportUtils.getLeagueFromESPNPlusEvent(event);
                                    event = espnEvent;
                                } else {
                                    // A failed ESPN+ to ESPN conversion still shows the matched
                                    // ESPN+ event, only without a league.
                                    foundMatchingEvent = false;
                                }
                            }
                        }

                        if (foundMatchingEvent) {
                            updatePreviewLogo(event, previewChannel);
                            String title = BossSportUtils.getEventTitle(league, event, previewChannel.isUseAmericanLogo());
                            List<String> eventPreviewTitles =
                                    getEventPreviewTitles(title, getTitles(chan, false, previewChannel));
                            updateChannelName(previewChannel, league, event, getTesterChannelNameTeam(chan, previewChannel, previewLeagues, isESPNPlus));

                            // With no title regex, the extracted-title label shows the matched
                            // title instead, or a placeholder when that title is blank.
                            if (previewChannel.getTitleRegex() == null || previewChannel.getTitleRegex().isBlank()) {
                                extractedTitle.setText(title == null || title.isBlank() ? "Using matched event title" : title);
                            }

                            // startTime must carry an offset or zone; a DateTimeParseException is
                            // not caught here and skips the label updates, though the finally
                            // block still runs.
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            // Keeps the event's own wall-clock time and offset; no conversion to
                            // the system zone happens.
                            LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
                            String[] teams = new String[0];

                            // "Signing Off" is the fallback when no after-event format is set.
                            updateLabel(afterEventFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getAfterEventFormat(), "Signing Off", league, event, previewChannel);
                            updateLabel(nextEventFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), league, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased(), league, event), league, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), league, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), league, event, previewChannel);
                        } else {
                            // Matched event that could not be resolved to a league: the event name
                            // is the title and null is passed for the league.
                            updatePreviewLogo(event, previewChannel);
                            updateChannelName(previewChannel, null, event);

                            String title = event.name();
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            LocalDate localDate = zonedDateTime.toLocalDate();
                            LocalTime localTime = zonedDateTime.toLocalTime();
                            String[] teams = new String[0];
                            List<String> eventPreviewTitles =
                                    getEventPreviewTitles(title, getTitles(chan, false, previewChannel));

                            updateLabel(afterEventFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getAfterEventFormat(), "Signing Off", null, event, previewChannel);
                            updateLabel(nextEventFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased(), null, event), null, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, event, previewChannel);
                        }
                    } else {
                        // No event matched: either fall back to regex extraction or blank the
                        // computed labels, depending on the channel setting.
                        if (previewChannel.isRegexFallback()) {
                            updatePreviewLogo(null, previewChannel);
                            doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                        } else {
                            resetComputedPreviewLabels();
                        }
                    }
                } else {
                    updatePreviewLogo(null, previewChannel);
                    doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                }
            } finally {
                // Runs on every path, including when matching or date parsing throws, so the
                // lookup name applied before the try never stays on the shared channel after the
                // preview.
                chan.clearAedLookupChannelName();
            }
        } else {
            // With no tester channel selected there is nothing to match, so every preview label is
            // reset.
            resetPreviewLabels();
        }
    }

    /**
     * Builds every output label from regex-extracted titles, date and time, with no league or
     * event.
     */
    private void doRegexUpdates(ArrayList<String> dateFormats, ArrayList<String> timeFormats, Channel chan, EpgAdvancedDummyChannel previewChannel) {
        List<String> titles = getTitles(chan, true, previewChannel);
        LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
        LocalTime localTime = null;
        // Simple regex dummies skip time extraction, so a null time is passed to every label.
        if (!previewChannel.isSimpleRegexDummy()) {
            localTime = getTimeRegex(chan, timeFormats, localDate, previewChannel);
        }
        // Teams are split from the extracted titles using the channel's team delimiter.
        String[] teams = Utils.getTeams(titles, previewChannel.getTeamDelimiter());

        updateLabel(afterEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getAfterEventFormat(), "Signing Off", null, null, previewChannel);
        updateLabel(nextEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, null, previewChannel);
        updateLabel(nextEventDescriptionFormatLabel, titles, localDate, localTime, teams, previewChannel.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased(), null, null), null, null, previewChannel);
        updateLabel(outputTitleFormatLabel, titles, localDate, localTime, teams, previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, null, previewChannel);
        updateLabel(outputDescriptionFormatLabel, titles, localDate, localTime, teams, previewChannel.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, null, previewChannel);
    }

    /**
     * Fills the extracted date and time labels on the sports path, where the output labels come
     * from the matched event.
     */
    private void updateSportsPreviewDateTime(Channel chan,
                                             ArrayList<String> dateFormats,
                                             ArrayList<String> timeFormats,
                                             EpgAdvancedDummyChannel previewChannel) {
        getTitles(chan, true, previewChannel);
        // Without a time regex the date is not parsed either, and all six date and time labels are
        // blanked.
        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isEmpty()) {
            extractedTime.setText("");
            extractedDate.setText("");
            localTimeLabel.setText("");
            localDateLabel.setText("");
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
            return;
        }
        LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
        getTimeRegex(chan, timeFormats, localDate, previewChannel);
    }

    /**
     * Refreshes the source labels and channel name for the current selection without running event
     * matching.
     */
    private void updateChannelName() {
        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());
        updateChannelName(previewSelection.previewChannel());
    }

    static String resolveWinningLookupSourceName(Channel channel,
                                                 EpgAdvancedDummyChannel previewChannel,
                                                 java.util.function.Predicate<String> candidatePreviewSuccessResolver) {
        return resolveWinningLookupSourceName(channel, previewChannel, null, candidatePreviewSuccessResolver);
    }

    /**
     * Resolution order: first candidate accepted by the predicate, in the resolver's order; then
     * the trimmed current name; then the channel's trimmed lookup name; then the original name,
     * falling back to the channel name, trimmed, or "" when both are null.
     */
    static String resolveWinningLookupSourceName(Channel channel,
                                                 EpgAdvancedDummyChannel previewChannel,
                                                 String currentTxtName,
                                                 java.util.function.Predicate<String> candidatePreviewSuccessResolver) {
        // A null channel always resolves to "".
        if (channel == null) {
            return "";
        }

        // Work on a copy so candidate lookup names can be tried without changing the source channel
        Channel lookupChannel = new Channel();
        lookupChannel.setChannelName(channel.getChannelname());
        lookupChannel.setOrginalChannelName(channel.getOrginalChannelName());
        lookupChannel.setAedLookupChannelName(channel.getAedLookupChannelName());
        lookupChannel.setActiveAedLookupChannelName(channel.getActiveAedLookupChannelName());
        lookupChannel.setUseAedLookupChannelName(channel.isUseAedLookupChannelName());

        boolean hasCurrentTxtName = currentTxtName != null && !currentTxtName.isBlank();
        // A non-blank current name replaces the active lookup name on the copy and turns its use
        // on, so the resolver offers it as a candidate.
        if (hasCurrentTxtName) {
            lookupChannel.setActiveAedLookupChannelName(currentTxtName);
            lookupChannel.setUseAedLookupChannelName(true);
        }

        String originalChannelName = channel.getOrginalChannelName();
        // A blank original name falls back to the current channel name.
        if (originalChannelName == null || originalChannelName.isBlank()) {
            originalChannelName = channel.getChannelname();
        }
        originalChannelName = originalChannelName == null ? "" : originalChannelName.trim();

        // With no preview channel no candidates are tried and only the fallbacks apply.
        if (previewChannel != null) {
            for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(lookupChannel, previewChannel)) {
                if (candidatePreviewSuccessResolver.test(candidateName)) {
                    // The winning candidate is returned as the resolver gave it, without trimming.
                    return candidateName;
                }
            }
        }

        if (hasCurrentTxtName) {
            return currentTxtName.trim();
        }
        if (channel.getAedLookupChannelName() != null && !channel.getAedLookupChannelName().isBlank()) {
            return channel.getAedLookupChannelName().trim();
        }
        return originalChannelName;
    }

    private String resolveTesterLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        return resolveTesterLookupSourceName(channel, previewChannel, Instant.now());
    }

    private String resolveTesterLookupSourceName(Channel channel,
                                                 EpgAdvancedDummyChannel previewChannel,
                                                 Instant operationAnchor) {
        return resolveWinningLookupSourceName(
                channel,
                previewChannel,
                IPTVBoss.getSourceManager() == null ? null : AEDChannelUpdater.resolveCustomSportsLookupName(channel),
                candidateName -> candidateProducesSuccessfulTesterPreview(channel, previewChannel, candidateName, operationAnchor));
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel) {
        updateChannelName(previewChannel, null, null);
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel, BossLeague league, BossEvent event) {
        updateChannelName(previewChannel, league, event, null);
    }

    private void updateChannelName(
        EpgAdvancedDummyChannel previewChannel,
        BossLeague league,
        BossEvent event,
        BossTeam competitor
    ) {
        TesterChannelOption selectedOption = channelComboBox.getSelectionModel().getSelectedItem();
        // Clears the preview when no tester channel is selected or the source manager has no
        // channel for it.
        Channel chan = selectedOption == null ? null : IPTVBoss.getSourceManager().getChannel(selectedOption.channel());
        if (chan == null) {
            extractedChannelName.setText("");
            return;
        }
        extractedChannelName.setText(AedChannelNameService.resolve(previewChannel, chan, league, event, competitor));
    }

    private BossTeam getTesterChannelNameTeam(
        Channel channel,
        EpgAdvancedDummyChannel aed,
        List<BossLeague> leagues,
        boolean isESPNPlus
    ) {
        // ESPN+ channels and channels that aren't team-based never get a team for the name
        // preview.
        if (isESPNPlus || !aed.isTeamBased(channel)) {
            return null;
        }

        MatchingResult result = IPTVBoss.getMatcherService()
            .getTeamFromChannelName(channel, aed, leagues);
        return result.isMatched() ? result.getBossTeam() : null;
    }

    /**
     * Convenience overloads. They anchor matching at the current instant, use the RECOVER_REJECTED
     * cache policy and pass no resolution context.
     */
    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues, EpgAdvancedDummyChannel epgChannel) {
        return getMatchEvents(chan, leagues, epgChannel, Instant.now());
    }

    public static ArrayList<BossEvent> getMatchEvents(
        Channel chan,
        List<BossLeague> leagues,
        EpgAdvancedDummyChannel epgChannel,
        Instant operationAnchor
    ) {
        return getMatchEvents(
            chan,
            leagues,
            epgChannel,
            operationAnchor,
            SportsMatchCachePolicy.RECOVER_REJECTED
        );
    }

    public static ArrayList<BossEvent> getMatchEvents(
        Channel chan,
        List<BossLeague> leagues,
        EpgAdvancedDummyChannel epgChannel,
        Instant operationAnchor,
        SportsMatchCachePolicy cachePolicy
    ) {
        return getMatchEvents(
            chan,
            leagues,
            epgChannel,
            operationAnchor,
            cachePolicy,
            null
        );
    }

    public static ArrayList<BossEvent> getMatchEvents(
        Channel chan,
        List<BossLeague> leagues,
        EpgAdvancedDummyChannel epgChannel,
        Instant operationAnchor,
        SportsMatchCachePolicy cachePolicy,
        AedResolutionContext resolutionContext
    ) {
        // With no leagues, nothing is matched and the lookup name is never applied. A new mutable
        // empty list is returned.
        if (leagues == null || leagues.isEmpty()) {
            return new ArrayList<>();
        }

        // The custom sports lookup name is applied only for this match. The finally block clears
        // it again, even if the matcher throws.
        AEDChannelUpdater.applyCustomSportsLookupName(chan);

        try {
            Map<String, Boolean> matchOptions = Map.of(
                "matchByDisplayName", epgChannel.isMatchByDisplayName(),
                "matchByName", epgChannel.isMatchByName(),
                "matchByLocation", epgChannel.isMatchByLocation(),
                "matchByAbbreviation", epgChannel.isMatchByAbbreviation(),
                "useFuzzyMatching", epgChannel.isUseFuzzyMatching()
            );

            // Several delimiters are separated by ';'. For example, " vs ;@" gives [" vs ", "@"].
            // String.split drops trailing empty pieces, so "vs;" gives ["vs"].
            List<String> teamDelimiters = epgChannel.getTeamDelimiter() != null && !epgChannel.getTeamDelimiter().isEmpty()
                ? Arrays.asList(epgChannel.getTeamDelimiter().split(";"))
                : List.of();

            // Without a resolution context, the overload that takes no context is called. The
            // other arguments are the same.
            if (resolutionContext == null) {
                return IPTVBoss.getMatcherService().getChannelNameMatches(
                    chan,
                    epgChannel,
                    leagues,
                    matchOptions,
                    teamDelimiters,
                    null,
                    operationAnchor,
                    null,
                    cachePolicy
                );
            }
            return IPTVBoss.getMatcherService().getChannelNameMatches(
                chan,
                epgChannel,
                leagues,
                matchOptions,
                teamDelimiters,
                null,
                operationAnchor,
                null,
                cachePolicy,
                resolutionContext
            );
        } finally {
            chan.clearAedLookupChannelName();
        }
    }

    public static boolean probablyDundeeUnited(Channel chan) {
        // Case-insensitive substring test, so "Dundee United" and "DUNDEE UTD" both count.
        return chan.getChannelname().toLowerCase().contains("dundee u");
    }

    private DateTimeFormatter getOutputTimeFormatter(EpgAdvancedDummyChannel previewChannel) {
        try {
            String timeFormat = previewChannel.getOutputTimeFormat();
            if (timeFormat == null || timeFormat.isEmpty()) {
                // Default output pattern when none is set, giving text like "07:30PM on Mar 5".
                timeFormat = "hh:mma 'on' MMM d";
            }
            return DateTimeFormatter.ofPattern(timeFormat);
        } catch (IllegalArgumentException e) {
            IPTVBoss.getErrorHandler().handleError("Date Time Formatter Error",
                "The date format (" + previewChannel.getOutputTimeFormat() + ") you have set for output time is invalid!", e);
            return DateTimeFormatter.ofPattern("HH:mm");
        }
    }

    private void updateLabel(
        Label label,
        List<String> titles,
        LocalDate localDate,
        LocalTime localTime,
        String[] teams,
        String formatText,
        String defaultFormat,
        BossLeague league,
        BossEvent event,
        EpgAdvancedDummyChannel previewChannel
    ) {
        DateTimeFormatter dtf = getOutputTimeFormatter(previewChannel);
        // The simple regex path only needs titles and a date. A missing time doesn't cause FAILED
        // here.
        if (league == null && event == null && previewChannel.isSimpleRegexDummy()) {
            if (titles.isEmpty()) {
                label.setText("FAILED");
                return;
            }
            label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, localDate, teams, dtf, previewChannel.isNormalizeOutput()));
        } else {
            if (titles.isEmpty() || localDate == null || localTime == null) {
                label.setText("FAILED");
                return;
            }

            LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
            // Matched event times are taken as UTC. Regex-extracted times use the channel's zone,
            // defaulting to UTC.
            ZoneId zone = event != null ? ZoneOffset.UTC
                : resolveZoneId(previewChannel.getTimeZone(), ZoneOffset.UTC);
            ZonedDateTime zonedDateTime = startTime.atZone(zone);
            // Without an output zone, titles here are shown in America/New_York time.
            ZoneId outputZone = resolveZoneId(previewChannel.getOutputTimeZone(), ZoneId.of("America/New_York"));
            ZonedDateTime titleTime = zonedDateTime.withZoneSameInstant(outputZone);
            // The current time is taken in the output zone, so any relative wording is computed
            // against the same zone as the start time.
            label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, LocalDateTime.now(titleTime.getZone()), titleTime.toLocalDateTime(), titleTime, teams, dtf, league, event, previewChannel.isNormalizeOutput()));
        }
    }


    private LocalDate getDateRegex(Channel chan, ArrayList<String> dateFormats, EpgAdvancedDummyChannel previewChannel) {
        // A blank date regex means today's date in the system default zone.
        LocalDate localDate = LocalDate.now();
        if (previewChannel.getDateRegex() == null || previewChannel.getDateRegex().isEmpty()) {
            extractedDate.setText("Blank Regex - Using Today's Date");
            localDateLabel.setText(localDate.toString());
        } else {
            RegexAEDService.RegexCaptureResult dateResult =
                RegexAEDService.getDateResult(previewChannel.getDateRegex(), chan, previewChannel);
            String date = dateResult.value();
            if (date == null) {
                extractedDate.setText(dateResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                // A null date makes updateLabel show FAILED for the non-simple path.
                localDate = null;
            } else {
                extractedDate.setText(date);
                localDate = RegexAEDService.getLocalDate(date, dateFormats);
                localDateLabel.setText(String.valueOf(localDate));
            }

        }
        return localDate;
    }

    private LocalTime getTimeRegex(Channel chan, ArrayList<String> timeformats, LocalDate localDate,
                                   EpgAdvancedDummyChannel previewChannel) {
        LocalTime localTime;
        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isEmpty()) {
            extractedTime.setText("BLANK REGEX");
            localTime = null;
        } else {
            RegexAEDService.RegexCaptureResult timeResult =
                RegexAEDService.getTimeResult(previewChannel.getTimeRegex(), chan, previewChannel);
            String time = timeResult.value();
            // Stays null unless the captured text parses with one of the time formats.
            localTime = null;
            if (time == null) {
                extractedTime.setText(timeResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                localTimeLabel.setText("");
                localDateTimeLabel.setText("");
                localOutputDateTimeLabel.setText("");
            } else {
                extractedTime.setText(time);
                localTime = RegexAEDService.getLocalTime(time, timeformats);
                if (localTime == null) {
                    localTimeLabel.setText(time + " not captured by format");
                    localDateTimeLabel.setText("");
                    localOutputDateTimeLabel.setText("");
                } else {
                    localTimeLabel.setText(String.valueOf(localTime));
                    updateComputedDateTimeLabels(localTime, localDate, previewChannel);
                }
            }

        }
        return localTime;
    }

    private void updateComputedDateTimeLabels(LocalTime localTime, LocalDate localDate,
                                              EpgAdvancedDummyChannel previewChannel) {
        if (localDate == null || localTime == null) {
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
            return;
        }
        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        ZoneId sourceZone = resolveZoneId(previewChannel.getTimeZone(), ZoneOffset.UTC);
        ZonedDateTime zonedDateTime = startTime.atZone(sourceZone);
        // For example, 19:30 on a summer date in America/New_York (UTC-4) shows as 23:30 UTC.
        localDateTimeLabel.setText(String.valueOf(zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
        // Without an output zone, this preview label uses the system default zone.
        ZoneId outputZone = resolveZoneId(previewChannel.getOutputTimeZone(), ZoneId.systemDefault());
        ZonedDateTime outputDateTime = zonedDateTime.withZoneSameInstant(outputZone);
        localOutputDateTimeLabel.setText(outputDateTime.format(getOutputTimeFormatter(previewChannel)));
    }

    /**
     * Returns an empty list for a blank regex, a bad regex or no match. updateLabel treats an
     * empty list as FAILED.
     */
    private List<String> getTitles(Channel chan, boolean withError, EpgAdvancedDummyChannel previewChannel) {
        List<String> parts;
        String titleRegex = previewChannel.getTitleRegex();
        if (titleRegex == null || titleRegex.isBlank()) {
            extractedTitle.setText(getTitleRegexPreviewText(titleRegex, previewChannel.isRegexBased()));
            return List.of();
        } else {
            parts = RegexAEDService.getAEDTitleParts(chan, previewChannel, previewChannel.getTitleRegex(), withError);
            if (parts.isEmpty()) {
                extractedTitle.setText("NO MATCH");
            } else {
                // The regex service reports a bad regex as a single entry starting with "ERROR -".
                // That entry must not be shown as a title.
                if (parts.getFirst().startsWith("ERROR -")) {
                    IPTVBoss.getErrorHandler().handleError("Failed to Parse Title", "There is an issue if you're Title Regex", parts.getFirst());
                    extractedTitle.setText("INVALID REGEX");
                    return List.of();
                }
                extractedTitle.setText(getTextFromParts(parts));
            }
            return parts;
        }
    }

    /**
     * Returns null when a title regex is present, so the caller shows the extracted parts instead.
     */
    static String getTitleRegexPreviewText(String titleRegex, boolean regexBased) {
        if (titleRegex == null || titleRegex.isBlank()) {
            return regexBased ? "BLANK REGEX" : "Using matched event title";
        }
        return null;
    }

    /**
     * The event title comes first, then the non-blank regex titles. For example, ("Final", ["",
     * "Game 7"]) gives ["Final", "Game 7"]. The result is unmodifiable.
     */
    static List<String> getEventPreviewTitles(String eventTitle, List<String> regexTitles) {
        List<String> titles = new ArrayList<>();
        if (eventTitle != null && !eventTitle.isBlank()) {
            titles.add(eventTitle);
        }
        if (regexTitles != null) {
            titles.addAll(regexTitles.stream()
                .filter(title -> title != null && !title.isBlank())
                .toList());
        }
        return List.copyOf(titles);
    }

    private String getTextFromParts(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // For example, ["A", "B"] is shown as "{A}, {B}".
            if (!sb.isEmpty()) sb.append(", ");
            sb.append("{").append(part).append("}");
        }
        return sb.toString();
    }

    private String getChannelNamePriorityLabel(AedChannelNamePriority priority) {
        // Any other priority, including null, is labelled "Edited Name".
        if (priority == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME) {
            return "Original Name";
        }
        return "Edited Name";
    }

    /**
     * Checks run in order: duplicate id, then alphanumeric (ids only), then empty. The regex
     * accepts an empty string, so the empty check is needed separately.
     */
    private boolean isValid(String newEpgId, EpgChannel channel, TextField sourceName, boolean epgid) {
        boolean nameExists = false;
        if (epgid) {
            if (!edit) {
                if (epgSource.getEpgChannel(newEpgId) != null) {
                    nameExists = true;
                }
            } else {
                // When editing, an id that already belongs to the channel being edited is not a
                // duplicate.
                EpgChannel chan = epgSource.getEpgChannel(newEpgId);
                if (chan != null) {
                    if (!chan.equals(channel)) {
                        nameExists = true;
                    }
                }
            }
        }

        if (nameExists) {
            invalidName(sourceName, alreadyInUse, true);
            return false;
        } else if (!newEpgId.matches("[a-zA-Z0-9]*") && epgid) {
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else if (newEpgId.isEmpty()) {
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else {
            validName(sourceName, alreadyInUse);
            return true;
        }
    }

    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        if (sameName) {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }
        ObservableList<String> styleClass = SourceName.getStyleClass();
        // Adds the style only once. validName removes every occurrence.
        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }
        alreadyInUse.setVisible(true);
    }

    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
    }

    private boolean isValid(TextField epgId, TextField epgTitle) {
        if (!isValid(epgId.getText(), originalChannel, epgId, true)) {
            return false;
        } else {
            // A title is only required when no sports or no leagues are selected.
            if (getSelectedSports().isEmpty() || leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty()) {
                return isValid(epgTitle.getText(), null, epgTitle, false);
            } else {
                return true;
            }
        }
    }

    private void updateGroupList() {
        // With no layout selected, the group list is left as it was.
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> groups = layoutComboBox.getSelectionModel().getSelectedItem().getLayoutGroups(Category.Type.LIVE);
            // List.sort is stable, so entries the order comparator ranks equal keep their natural
            // order from the first sort.
            Collections.sort(groups);
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            groupComboBox.setItems(FXCollections.observableList(groups));
        }
    }

    void updateChannelList() {
        // Every call bumps the generation, even when the list is cleared. A background label load
        // started earlier is then dropped when it finishes, so a slow thread can't overwrite a
        // newer channel list.
        long generation = testerChannelLabelGeneration.incrementAndGet();
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null && groupComboBox.getSelectionModel().getSelectedItem() != null) {
            LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
            ArrayList<LayoutChannel> channels = null;
            // A linked group takes its channels from the group in the linked layout, not from its
            // own layout.
            if (group instanceof LinkedLayoutGroup) {
                LinkedLayoutGroup llg = (LinkedLayoutGroup) group;
                Layout layout = IPTVBoss.getLayoutManager().getLayout(llg.getLinkedLayoutId());
                channels = layout == null
                        ? new ArrayList<>()
                        : layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(llg.getLinkedGroupId()));
            } else {
                channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
            }
            channels = removeDisabledChannels(channels);
            channels.sort(LayoutGroup.LayoutChannelOrderComparator);
            List<TesterChannelOption> options = channels.stream()
                .map(channel -> new TesterChannelOption(channel, getTesterChannelDisplayName(channel)))
                .toList();
            channelComboBox.setItems(FXCollections.observableArrayList(options));
            loadTesterChannelLabels(generation, options);
        } else {
            channelComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    private void loadTesterChannelLabels(long generation, List<TesterChannelOption> options) {
        // A fixed copy is taken so the background thread walks a list that later changes to the
        // combo box can't touch.
        List<TesterChannelOption> requestedOptions = List.copyOf(options);
        Thread thread = new Thread(() -> {
            List<TesterChannelOption> labelledOptions = requestedOptions.stream()
                .map(option -> new TesterChannelOption(
                    option.channel(),
                    getResolvedTesterChannelDisplayName(option.channel())
                ))
                .toList();
            Platform.runLater(() -> {
                // Runs on the FX thread. Results are thrown away if the selector was closed, or if
                // updateChannelList ran again after this load began.
                if (testerChannelSelectorClosed || generation != testerChannelLabelGeneration.get()) {
                    return;
                }
                // The new options are new record instances whose labels differ, so they don't
                // equal the old ones. The selection is carried over by the LayoutChannel instead.
                TesterChannelOption selected = channelComboBox.getSelectionModel().getSelectedItem();
                LayoutChannel selectedChannel = selected == null ? null : selected.channel();
                channelComboBox.setItems(FXCollections.observableArrayList(labelledOptions));
                if (selectedChannel != null) {
                    selectTesterChannel(selectedChannel);
                }
            });
        }, "aed-editor-channel-label-loader");
        // Daemon, so a pending label lookup never keeps the JVM alive on exit.
        thread.setDaemon(true);
        // A failed load is only logged. The combo box keeps the labels set by updateChannelList.
        thread.setUncaughtExceptionHandler((ignored, error) -> {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(
                    "AED channel label load failed: " + String.valueOf(error),
                    LogLevel.INFO
                );
            }
        });
        thread.start();
    }

    /**
     * Returns a new list of the enabled channels in the same order and leaves the input unchanged.
     */
    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel.isEnabled()) {
                toReturn.add(channel);
            }
        }
        return toReturn;
    }

    private Optional<AssignedPreviewTarget> findAssignedPreviewTarget(String epgId) {
        if (epgId == null || epgId.isBlank()) {
            return Optional.empty();
        }

        // Layouts are walked by name, case-insensitively with unnamed ones last, so when several
        // channels carry the same tvg-id the first match is stable across runs.
        Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
        List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        layouts.sort(Comparator.comparing(Layout::getName, safeStringComparator));

        for (Layout layout : layouts) {
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.LIVE);
            if (groups == null || groups.isEmpty()) {
                continue;
            }
            ArrayList<LayoutGroup> sortedGroups = new ArrayList<>(groups);
            // Natural order first, then the group-order comparator; List.sort is stable, so groups
            // with equal order keep their natural order as a tie-break.
            Collections.sort(sortedGroups);
            sortedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);

            for (LayoutGroup group : sortedGroups) {
                ArrayList<LayoutChannel> channels;
                // A linked group lists the channels of the group it points at in the other layout;
                // a broken link is skipped rather than ending the search.
                if (group instanceof LinkedLayoutGroup linkedGroup) {
                    Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
                    LayoutGroup linkedLayoutGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
                    if (linkedLayout == null || linkedLayoutGroup == null) {
                        continue;
                    }
                    channels = linkedLayout.getChannels(SelectionType.CATEGORY, linkedLayoutGroup);
                } else {
                    channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
                }

                for (LayoutChannel layoutChannel : removeDisabledChannels(channels)) {
                    Channel rawChannel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    // The tvg-id is compared ignoring case, and only enabled channels with a
                    // source channel can match.
                    if (rawChannel != null
                            && rawChannel.getTvgid() != null
                            && rawChannel.getTvgid().equalsIgnoreCase(epgId)) {
                        // The target holds the layout and group where the match was found, which
                        // for a linked group is the linking group, not the linked source.
                        return Optional.of(new AssignedPreviewTarget(layout, group, layoutChannel));
                    }
                }
            }
        }

        return Optional.empty();
    }

    private void selectPreviewTarget(AssignedPreviewTarget target) {
        // Both flags stay raised while the cascade runs so selection listeners neither rebuild
        // lists nor refresh the preview midway; finally clears them even if a step throws.
        suppressSelectionUpdates = true;
        suppressPreviewUpdates = true;
        try {
            // Order matters: each list must be rebuilt from the parent selection before the child
            // item can be selected in it.
            layoutComboBox.getSelectionModel().select(target.layout());
            updateGroupList();
            groupComboBox.getSelectionModel().select(target.group());
            updateChannelList();
            selectTesterChannel(target.channel());
            Channel rawChannel = IPTVBoss.getSourceManager().getChannel(target.channel());
            if (rawChannel != null) {
                updateChannelName();
            }
        } finally {
            suppressSelectionUpdates = false;
            suppressPreviewUpdates = false;
        }
    }

    private void openRegexAiDialog(Dialog<?> ownerDialog) {
        // Runs before the null checks below; it copes with a missing channel box by returning an
        // empty list.
        List<Channel> currentGroupChannels = getCurrentTesterGroupChannels();
        if (groupComboBox == null
                || groupComboBox.getSelectionModel().getSelectedItem() == null
                || currentGroupChannels.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            // The alert is only owned by the dialog once that dialog has a scene and window.
            if (ownerDialog != null && ownerDialog.getDialogPane().getScene() != null) {
                alert.initOwner(ownerDialog.getDialogPane().getScene().getWindow());
            }
            themeDialog(alert);
            alert.setTitle("No Tester Group Selected");
            alert.setHeaderText(null);
            alert.setContentText("Select a tester group with available channels first.");
            alert.showAndWait();
            return;
        }

        RegexAiSuggestionDialog suggestionDialog = new RegexAiSuggestionDialog(
                ownerDialog != null && ownerDialog.getDialogPane().getScene() != null
                        ? ownerDialog.getDialogPane().getScene().getWindow()
                        : null,
                layoutComboBox != null && layoutComboBox.getSelectionModel().getSelectedItem() != null
                        ? layoutComboBox.getSelectionModel().getSelectedItem().getName()
                        : "",
                groupComboBox.getSelectionModel().getSelectedItem().toString(),
                currentGroupChannels,
                channelComboBox != null && channelComboBox.getSelectionModel().getSelectedItem() != null
                        ? IPTVBoss.getSourceManager().getChannel(channelComboBox.getSelectionModel().getSelectedItem().channel())
                        : null,
                layoutComboBox == null ? null : layoutComboBox.getSelectionModel().getSelectedItem(),
                groupComboBox == null ? null : groupComboBox.getSelectionModel().getSelectedItem()
        );

        Optional<RegexAiSuggestionDialog.RegexAiSelection> result = suggestionDialog.showAndWait();
        result.ifPresent(selection -> {
            applyRegexAiSelection(selection);
            updateTestOutput();
        });
    }

    private List<Channel> getCurrentTesterGroupChannels() {
        LinkedHashMap<String, Channel> channelsByName = new LinkedHashMap<>();
        if (channelComboBox == null || channelComboBox.getItems() == null) {
            return new ArrayList<>();
        }

        for (TesterChannelOption option : channelComboBox.getItems()) {
            if (option == null || option.channel() == null) {
                continue;
            }
            LayoutChannel layoutChannel = option.channel();
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel == null) {
                continue;
            }
            // Channels are deduplicated by request name, so the first channel with a given name
            // wins and list order follows the tester list. Blank names are dropped.
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (channelName.isEmpty()) {
                continue;
            }
            channelsByName.putIfAbsent(channelName, channel);
        }
        return new ArrayList<>(channelsByName.values());
    }

    private void applyRegexAiSelection(RegexAiSuggestionDialog.RegexAiSelection selection) {
        if (selection == null || selection.suggestion() == null || selection.selectedFields() == null || selection.selectedFields().isEmpty()) {
            return;
        }

        boolean updated = false;
        // The non-short-circuit |= makes every selected field get applied even after one reports a
        // change.
        for (RegexAiField field : selection.selectedFields()) {
            String value = selection.suggestion().getValue(field);
            switch (field) {
                case EVENT_NAME_REGEX -> updated |= applyRegexAiTextFieldValue(epgTitleRegex, value);
                case EVENT_DATE_REGEX -> updated |= applyRegexAiTextFieldValue(epgDateRegex, value);
                case EVENT_TIME_REGEX -> updated |= applyRegexAiTextFieldValue(epgTimeRegex, value);
                case EVENT_DATE_FORMATS -> updated |= applyRegexAiTextFieldValue(dateFormatRegex, value);
                case EVENT_TIME_FORMATS -> updated |= applyRegexAiTextFieldValue(timeFormat, value);
                // Counts as an update whenever a value is given, even if no matching timezone item
                // is found and the selection stays as it was.
                case EVENT_TIMEZONE -> {
                    if (value != null && !value.isBlank()) {
                        applyRegexAiTimezone(value);
                        updated = true;
                    }
                }
                // Other suggestion fields are ignored here.
                default -> {
                }
            }
        }

        // The preview is only refreshed when something changed and no selection cascade is in
        // progress.
        if (updated && !suppressPreviewUpdates) {
            updateTestOutput();
        }
    }

    private void applyRegexAiTimezone(String timezoneValue) {
        if (timezoneOffset == null || timezoneOffset.getItems() == null || timezoneValue == null || timezoneValue.isBlank()) {
            return;
        }

        String mappedTimezone = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedTimezone == null || mappedTimezone.isBlank()) {
            return;
        }

        // Only an existing item can be selected, matched case-insensitively and selected with the
        // item's own spelling; an unknown zone leaves the current choice.
        for (String timezoneItem : timezoneOffset.getItems()) {
            if (timezoneItem.equalsIgnoreCase(mappedTimezone)) {
                timezoneOffset.getSelectionModel().select(timezoneItem);
                return;
            }
        }
    }

    /**
     * MIN60 and any other constant give 60 minutes. A null argument makes the switch throw
     * NullPointerException.
     */
    private int getDuration(EpgDuration epgDuration) {
        return switch (epgDuration) {
            case MIN30 -> 30;
            case MIN120 -> 120;
            case MIN180 -> 180;
            case MIN240 -> 240;
            case MIN360 -> 360;
            default -> 60;
        };
    }

    /**
     * Labels must match exactly, case included; null or any other text gives MIN60. Labels come
     * from getDurationLabel, so the two switches must be kept in step.
     */
    private EpgDuration getEpgDuration(String duration) {
        if (duration == null) {
            return EpgDuration.MIN60;
        }
        
        return switch (duration) {
            case "30 Minutes" -> EpgDuration.MIN30;
            case "1 Hour" -> EpgDuration.MIN60;
            case "2 Hours" -> EpgDuration.MIN120;
            case "3 Hours" -> EpgDuration.MIN180;
            case "4 Hours" -> EpgDuration.MIN240;
            case "6 Hours" -> EpgDuration.MIN360;
            default -> EpgDuration.MIN60;
        };
    }

    /**
     * Null gives "3 Hours", while getEpgDuration turns null into MIN60. The switch has no default,
     * so a new EpgDuration constant will not compile until it is added here.
     */
    private String getDurationLabel(EpgDuration duration) {
        if (duration == null) {
            return "3 Hours";
        }
        return switch (duration) {
            case MIN30 -> "30 Minutes";
            case MIN60 -> "1 Hour";
            case MIN120 -> "2 Hours";
            case MIN180 -> "3 Hours";
            case MIN240 -> "4 Hours";
            case MIN360 -> "6 Hours";
        };
    }

    private EpgAdvancedDummyChannel buildAEDTemplateChannelFromForm() {
        EpgAdvancedDummyChannel channel = new EpgAdvancedDummyChannel();
        // A blank ID falls back to "aed-template", and the same value is used as both ID and
        // original ID.
        String outputId = epgIdField.getText() != null && !epgIdField.getText().isBlank()
                ? epgIdField.getText()
                : "aed-template";
        channel.setId(outputId);
        channel.setOriginalId(outputId);
        channel.setNames(new ArrayList<>());
        channel.setSourceId(-100);
        channel.setTitleRegex(epgTitleRegex.getText());
        channel.setTimeRegex(epgTimeRegex.getText());
        channel.setTimeFormat(timeFormat.getText());
        // Zones are stored as trimmed strings, with "" instead of null when nothing usable is
        // selected.
        channel.setTimeZone(sanitizeTemplateZoneId(timezoneOffset.getSelectionModel().getSelectedItem()));
        channel.setDateRegex(epgDateRegex.getText());
        channel.setDateFormat(dateFormatRegex.getText());
        channel.setChannelNameRegex(channelNameRegex.getText());
        channel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        channel.setTeamDelimiter(teamDelimiter.getText());
        channel.setLogo(epgLogo.getText());
        channel.setCategory(epgCategory.getText());
        channel.setOutputTimeFormat(outputtimeFormat.getText());
        channel.setNextEventFormat(nextEventFormat.getText());
        channel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        channel.setOutputTitleFormat(titleFormat.getText());
        channel.setOutputDescriptionFormat(descriptionFormat.getText());
        channel.setOutputTimeZone(sanitizeTemplateZoneId(outputTimezoneOffset.getSelectionModel().getSelectedItem()));
        channel.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        channel.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        channel.setBossEventWindowMinutes(getBossEventWindowMinutes());
        // Each number field is parsed with its matching default passed as the fallback for blank
        // or unparseable text.
        channel.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        channel.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
        channel.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        channel.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        channel.setAfterEventFormat(afterEvent.getText());
        channel.setNoEventFormat(noEvent.getText());
        channel.setRegexFallback(regexFallback.isSelected());
        // With no fallback channel chosen an empty string is stored.
        channel.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
        channel.setNormalizeOutput(normalize.isSelected());
        channel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        channel.setSimpleRegexDummy(isSimpleRegexDummySelected());
        // Sport and league IDs are comma-joined, for example "a,b", and are null rather than empty
        // when nothing is selected.
        channel.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        String selectedLeagueIds = leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()
                ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","))
                : null;
        channel.setLeagueIds(selectedLeagueIds);

        channel.setMatchByDisplayName(matchByDisplayName.isSelected());
        channel.setMatchByName(matchByName.isSelected());
        channel.setMatchByLocation(matchByLocation.isSelected());
        channel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        channel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
        // Defaults are normalised only after every form value has been set.
        AedDefaultsService.normalizeNewChannel(channel);
        // Set after normalising, so the stored timestamp is always 0 regardless of what
        // normalising does.
        channel.setSettingsUpdated(0L);
        return channel;
    }

    private void handleAedTemplateFileError(String action, File file, IOException exception) {
        Logger logger = getAedDialogLogger();
        String filePath = file == null ? "(unknown file)" : file.getAbsolutePath();
        // Both the message and the stack trace are logged at INFO.
        logger.write("Failed to " + action + " AED template: " + filePath, LogLevel.INFO);
        logger.write(exception, LogLevel.INFO);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        themeDialog(alert);
        // Only an action of "import", in any case, is titled as an import; any other action is
        // shown as an export failure.
        alert.setTitle("AED Template " + ("import".equalsIgnoreCase(action) ? "Import Failed" : "Export Failed"));
        alert.setHeaderText(null);
        alert.setContentText(
                "Failed to " + action + " the AED JSON file.\n\n"
                        + "File: " + filePath + "\n\n"
                        + "The file may be invalid, unreadable, or from an unsupported older format."
        );
        alert.showAndWait();
    }

    private Logger getAedDialogLogger() {
        // Prefers the XC server's logger, then the main logger, then the logger named "IPTVBoss".
        if (IPTVBoss.getXCServer() != null) {
            return IPTVBoss.getXCServer().getXcLogger();
        }
        if (IPTVBoss.getMainLogger() != null) {
            return IPTVBoss.getMainLogger();
        }
        return LoggerManager.getInstance().getLogger("IPTVBoss");
    }

    /**
     * Trims the value and treats null, blank, or the literal text "null" in any case as no zone.
     * For example, "  NULL " becomes "" and " Europe/London " becomes "Europe/London".
     */
    private String sanitizeTemplateZoneId(String zoneId) {
        if (zoneId == null) {
            return "";
        }
        String sanitized = zoneId.trim();
        if (sanitized.isEmpty() || sanitized.equalsIgnoreCase("null")) {
            return "";
        }
        return sanitized;
    }

    /**
     * An empty or invalid zone gives the fallback, which is returned unchanged even if it is null.
     */
    private ZoneId resolveZoneId(String zoneId, ZoneId fallbackZoneId) {
        String sanitizedZoneId = sanitizeTemplateZoneId(zoneId);
        if (sanitizedZoneId.isEmpty()) {
            return fallbackZoneId;
        }
        try {
            return ZoneId.of(sanitizedZoneId);
        } catch (DateTimeException e) {
            getAedDialogLogger().write(
                    "Invalid AED timezone: " + sanitizedZoneId + ". Using fallback zone " + fallbackZoneId + ".",
                    LogLevel.INFO
            );
            getAedDialogLogger().write(e, LogLevel.INFO);
            return fallbackZoneId;
        }
    }

    public CheckBox getUseAmericanLogo() {
        return useAmericanLogo;
    }

    public void setUseAmericanLogo(CheckBox useAmericanLogo) {
        this.useAmericanLogo = useAmericanLogo;
    }
}
