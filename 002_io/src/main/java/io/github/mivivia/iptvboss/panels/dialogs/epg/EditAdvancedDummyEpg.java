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
    private volatile boolean testerChannelSelectorClosed;

    record TesterPreviewSelection(
            EpgAdvancedDummyChannel previewChannel,
            String fallbackSourceName,
            String lookupSourceName
    ) {}

    private record InheritedTextFieldBinding(TextField field, Supplier<String> defaultSupplier) {}

    private record InheritedNumericFieldBinding(TextField field, IntSupplier defaultSupplier) {}

    private record InheritedSpinnerBinding(Spinner<Integer> spinner, IntSupplier defaultSupplier) {}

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

}
