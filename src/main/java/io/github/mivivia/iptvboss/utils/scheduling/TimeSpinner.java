package io.github.mivivia.iptvboss.utils.scheduling;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * An editable spinner for a time of day in "HH:mm". The arrows move by one minute and wrap
 * around midnight; typed text counts once it is committed.
 */
public class TimeSpinner extends Spinner<LocalTime> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    public TimeSpinner(LocalTime time) {
        StringConverter<LocalTime> converter = new StringConverter<>() {
            @Override
            public String toString(LocalTime value) {
                return value == null ? "" : FORMAT.format(value);
            }

            /**
             * Text that is not a time in "HH:mm" (or "H:mm") gives the current value back.
             */
            @Override
            public LocalTime fromString(String text) {
                String trimmed = text == null ? "" : text.trim();
                try {
                    return LocalTime.parse(trimmed.length() == 4 ? "0" + trimmed : trimmed, FORMAT);
                } catch (DateTimeParseException e) {
                    return getValue();
                }
            }
        };
        SpinnerValueFactory<LocalTime> factory = new SpinnerValueFactory<>() {
            @Override
            public void decrement(int steps) {
                setValue(current().minusMinutes(steps));
            }

            @Override
            public void increment(int steps) {
                setValue(current().plusMinutes(steps));
            }

            private LocalTime current() {
                return getValue() == null ? LocalTime.MIDNIGHT : getValue();
            }
        };
        factory.setConverter(converter);
        factory.setValue(time);
        setValueFactory(factory);
        setEditable(true);
        // Leaving the field commits what was typed, as pressing Enter does.
        getEditor().focusedProperty().addListener((observable, wasFocused, focused) -> {
            if (!focused) {
                commitEditorValue();
            }
        });
    }

    /**
     * Takes the typed text as the value; text that is not a time is discarded, and the field then
     * shows the current value again.
     */
    public void commitEditorValue() {
        StringConverter<LocalTime> converter = getValueFactory().getConverter();
        getValueFactory().setValue(converter.fromString(getEditor().getText()));
        getEditor().setText(converter.toString(getValue()));
    }
}
