/*
 * Builds a GridPane form in which each row is made by text, number, flag or choice, and each of
 * these creates a control plus a FieldBinding. addRow places the control and appends the binding,
 * so row order and binding order both follow the calls in the constructor. load pushes a Defaults
 * object into every control, toDefaults pulls them out again over a built-in base, and
 * getSelectedFields reads the bulk-update boxes kept in fieldSelections. Columns are 0 for the
 * select box, 1 for the label, 2 for the control and 3 for the reset button.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.services.AedDefaultsService.Defaults;
import io.github.mivivia.iptvboss.services.AedDefaultsService.Field;
import io.github.mivivia.iptvboss.utils.Utils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * A form with one row per AED default (AedDefaultsService.Field). In SETTINGS mode a row has a
 * reset button when a reset callback is given; in BULK_UPDATE mode each row starts with a box
 * that picks the field for the update. The form only loads and returns values, the caller stores
 * them.
 */
public class AedOptionsFormPane {

    /**
     * SETTINGS puts reset buttons in column 3; BULK_UPDATE puts a select box in column 0 instead,
     * and never shows reset buttons.
     */
    public enum Mode {
        SETTINGS,
        BULK_UPDATE
    }

    /**
     * Moves one field's value between a Defaults object and its control.
     */
    private interface FieldBinding {
        void load(Defaults defaults);

        void store(Defaults defaults);
    }

    /**
     * May be null, in which case no reset buttons are made. It receives the field of the clicked
     * row; the form does not reload itself, so the caller must call load to show the reset value.
     */
    private final Consumer<Field> onReset;
    private final Mode mode;
    private final GridPane root = new GridPane();
    /**
     * Held in row order; load and toDefaults both walk this list.
     */
    private final List<FieldBinding> bindings = new ArrayList<>();
    /**
     * Filled only in BULK_UPDATE mode; the EnumMap iterates in the enum's declaration order.
     */
    private final Map<Field, CheckBox> fieldSelections = new EnumMap<>(Field.class);
    /**
     * Grid row index for the next addRow, which increments it.
     */
    private int row = 0;

    public AedOptionsFormPane(Consumer<Field> onReset) {
        // Defaults to SETTINGS mode.
        this(onReset, Mode.SETTINGS);
    }

    public AedOptionsFormPane(Consumer<Field> onReset, Mode mode) {
        this.onReset = onReset;
        // A null mode falls back to SETTINGS.
        this.mode = mode == null ? Mode.SETTINGS : mode;
        root.setHgap(10);
        root.setVgap(6);
        // Only columns 0 to 2 get constraints; the reset column 3 keeps default sizing.
        ColumnConstraints selectColumn = new ColumnConstraints();
        ColumnConstraints labelColumn = new ColumnConstraints();
        ColumnConstraints controlColumn = new ColumnConstraints();
        // Only the control column grows, so widening the form widens the inputs rather than the
        // labels.
        controlColumn.setHgrow(Priority.ALWAYS);
        controlColumn.setFillWidth(true);
        root.getColumnConstraints().addAll(selectColumn, labelColumn, controlColumn);

        // Each call here adds one row. A Field with no call gets no row, keeps its built-in value
        // in toDefaults and can never be selected for a bulk update.
        text(Field.TITLE_REGEX, Defaults::getTitleRegex, Defaults::setTitleRegex);
        text(Field.TIME_REGEX, Defaults::getTimeRegex, Defaults::setTimeRegex);
        text(Field.TIME_FORMAT, Defaults::getTimeFormat, Defaults::setTimeFormat);
        text(Field.SOURCE_TIME_ZONE, Defaults::getSourceTimeZone, Defaults::setSourceTimeZone);
        text(Field.DATE_REGEX, Defaults::getDateRegex, Defaults::setDateRegex);
        text(Field.DATE_FORMAT, Defaults::getDateFormat, Defaults::setDateFormat);
        text(Field.LOGO_URL, Defaults::getLogoUrl, Defaults::setLogoUrl);
        text(Field.CATEGORY, Defaults::getCategory, Defaults::setCategory);
        choice(Field.EVENT_DURATION, EpgDuration.values(), Defaults::getEventDuration, Defaults::setEventDuration);
        choice(Field.OTHER_ENTRY_DURATION, EpgDuration.values(), Defaults::getOtherEntryDuration, Defaults::setOtherEntryDuration);
        text(Field.OUTPUT_TIME_FORMAT, Defaults::getOutputTimeFormat, Defaults::setOutputTimeFormat);
        text(Field.OUTPUT_TIME_ZONE, Defaults::getOutputTimeZone, Defaults::setOutputTimeZone);
        text(Field.CHANNEL_NAME_REGEX, Defaults::getChannelNameRegex, Defaults::setChannelNameRegex);
        choice(Field.CHANNEL_NAME_PRIORITY, AedChannelNamePriority.values(), Defaults::getChannelNamePriority, Defaults::setChannelNamePriority);
        text(Field.REGEX_TITLE_OUTPUT_FORMAT, Defaults::getRegexBasedTitleOutputFormat, Defaults::setRegexBasedTitleOutputFormat);
        text(Field.REGEX_DESCRIPTION_OUTPUT_FORMAT, Defaults::getRegexBasedDescriptionOutputFormat, Defaults::setRegexBasedDescriptionOutputFormat);
        text(Field.REGEX_NEXT_EVENT_TITLE_FORMAT, Defaults::getRegexBasedNextEventTitleFormat, Defaults::setRegexBasedNextEventTitleFormat);
        text(Field.REGEX_NEXT_EVENT_DESCRIPTION_FORMAT, Defaults::getRegexBasedNextEventDescriptionFormat, Defaults::setRegexBasedNextEventDescriptionFormat);
        text(Field.SPORTS_TITLE_OUTPUT_FORMAT, Defaults::getSportsBasedTitleOutputFormat, Defaults::setSportsBasedTitleOutputFormat);
        text(Field.SPORTS_DESCRIPTION_OUTPUT_FORMAT, Defaults::getSportsBasedDescriptionOutputFormat, Defaults::setSportsBasedDescriptionOutputFormat);
        text(Field.SPORTS_NEXT_EVENT_TITLE_FORMAT, Defaults::getSportsBasedNextEventTitleFormat, Defaults::setSportsBasedNextEventTitleFormat);
        text(Field.SPORTS_NEXT_EVENT_DESCRIPTION_FORMAT, Defaults::getSportsBasedNextEventDescriptionFormat, Defaults::setSportsBasedNextEventDescriptionFormat);
        text(Field.TEAM_DELIMITER, Defaults::getTeamDelimiter, Defaults::setTeamDelimiter);
        text(Field.AFTER_EVENT_FORMAT, Defaults::getAfterEventFormat, Defaults::setAfterEventFormat);
        text(Field.NO_EVENT_FORMAT, Defaults::getNoEventFormat, Defaults::setNoEventFormat);
        number(Field.INCLUDE_WITHIN_HOURS, Defaults::getIncludeWithinHours, Defaults::setIncludeWithinHours);
        number(Field.INCLUDE_ENDED_HOURS, Defaults::getIncludeEndedHours, Defaults::setIncludeEndedHours);
        number(Field.SIGNING_OFF_LENGTH_HOURS, Defaults::getSigningOffLengthHours, Defaults::setSigningOffLengthHours);
        number(Field.SIGNING_OFF_CUTOFF_HOUR, Defaults::getSigningOffCutoffHour, Defaults::setSigningOffCutoffHour);
        number(Field.EVENT_MATCH_WINDOW_MINUTES, Defaults::getEventMatchWindowMinutes, Defaults::setEventMatchWindowMinutes);
        flag(Field.CLEAN_REGEX_OUTPUT, Defaults::isCleanRegexOutput, Defaults::setCleanRegexOutput);
        flag(Field.MATCH_BY_DISPLAY_NAME, Defaults::isMatchByDisplayName, Defaults::setMatchByDisplayName);
        flag(Field.MATCH_BY_NAME, Defaults::isMatchByName, Defaults::setMatchByName);
        flag(Field.MATCH_BY_LOCATION, Defaults::isMatchByLocation, Defaults::setMatchByLocation);
        flag(Field.MATCH_BY_ABBREVIATION, Defaults::isMatchByAbbreviation, Defaults::setMatchByAbbreviation);
        flag(Field.ALLOW_FUZZY_MATCH, Defaults::isAllowFuzzyMatch, Defaults::setAllowFuzzyMatch);
        flag(Field.SIMPLE_REGEX_DUMMY, Defaults::isSimpleRegexDummy, Defaults::setSimpleRegexDummy);
        flag(Field.USE_AMERICAN_LOGO, Defaults::isUseAmericanLogo, Defaults::setUseAmericanLogo);
    }

    public Node getRoot() {
        return root;
    }

    /**
     * Calling this also records each number row's fallback value. If toDefaults is called before
     * any load, text rows yield "" and choice rows yield null.
     */
    public void load(Defaults defaults) {
        for (FieldBinding binding : bindings) {
            binding.load(defaults);
        }
    }

    /**
     * A new Defaults holding every value of the form, edited or not.
     */
    public Defaults toDefaults() {
        // Starting from built-in values means any Defaults property without a row keeps its
        // built-in value.
        Defaults defaults = Defaults.builtIn();
        for (FieldBinding binding : bindings) {
            binding.store(defaults);
        }
        return defaults;
    }

    /**
     * The fields picked for a bulk update; always empty in SETTINGS mode.
     */
    public Set<Field> getSelectedFields() {
        // The result follows enum order because it is an EnumSet; in SETTINGS mode the map is
        // empty, so nothing is ever added.
        Set<Field> selected = EnumSet.noneOf(Field.class);
        for (Map.Entry<Field, CheckBox> entry : fieldSelections.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    /**
     * The text is stored exactly as typed, without trimming, so an empty box stores "".
     */
    private void text(Field field, Function<Defaults, String> getter, BiConsumer<Defaults, String> setter) {
        TextField control = new TextField();
        addRow(field, control, new FieldBinding() {
            @Override
            public void load(Defaults defaults) {
                control.setText(getter.apply(defaults));
            }

            @Override
            public void store(Defaults defaults) {
                setter.accept(defaults, control.getText());
            }
        });
    }

    /**
     * Text that is not a whole number keeps the value last loaded.
     */
    private void number(Field field, ToIntFunction<Defaults> getter, ObjIntConsumer<Defaults> setter) {
        TextField control = new TextField();
        // A one-element array gives the anonymous binding a mutable slot for the last loaded
        // value; it starts at 0.
        int[] loaded = new int[1];
        addRow(field, control, new FieldBinding() {
            @Override
            public void load(Defaults defaults) {
                loaded[0] = getter.applyAsInt(defaults);
                control.setText(String.valueOf(loaded[0]));
            }

            @Override
            public void store(Defaults defaults) {
                // The text is trimmed first, so " 12 " stores 12; with 6 loaded and "abc" typed, 6
                // is stored.
                setter.accept(defaults, Utils.getIntFromString(control.getText().trim(), loaded[0]));
            }
        });
    }

    /**
     * The selected state of the box is passed as a boxed Boolean to the setter.
     */
    private void flag(Field field, Predicate<Defaults> getter, BiConsumer<Defaults, Boolean> setter) {
        CheckBox control = new CheckBox();
        addRow(field, control, new FieldBinding() {
            @Override
            public void load(Defaults defaults) {
                control.setSelected(getter.test(defaults));
            }

            @Override
            public void store(Defaults defaults) {
                setter.accept(defaults, control.isSelected());
            }
        });
    }

    /**
     * The combo offers exactly the given array; store passes null when nothing is chosen.
     */
    private <E> void choice(Field field, E[] values, Function<Defaults, E> getter, BiConsumer<Defaults, E> setter) {
        ComboBox<E> control = new ComboBox<>(FXCollections.observableArrayList(values));
        addRow(field, control, new FieldBinding() {
            @Override
            public void load(Defaults defaults) {
                control.setValue(getter.apply(defaults));
            }

            @Override
            public void store(Defaults defaults) {
                setter.accept(defaults, control.getValue());
            }
        });
    }

    /**
     * Registers the binding, then lays out the row's select box, label, control and reset button
     * for the current mode before moving on to the next row.
     */
    private void addRow(Field field, Control control, FieldBinding binding) {
        bindings.add(binding);
        // Lifting the max width lets the control fill the growing column 2.
        control.setMaxWidth(Double.MAX_VALUE);
        if (mode == Mode.BULK_UPDATE) {
            CheckBox select = new CheckBox();
            fieldSelections.put(field, select);
            root.add(select, 0, row);
        }
        root.add(new Label(field.getDisplayName()), 1, row);
        root.add(control, 2, row);
        if (mode == Mode.SETTINGS && onReset != null) {
            Button reset = new Button("Reset");
            // The lambda captures this row's field, so each button resets only its own field.
            reset.setOnAction(event -> onReset.accept(field));
            root.add(reset, 3, row);
        }
        row++;
    }
}
