/*
 * The constructor builds, shows and handles a modal dialog in one go, returning only after it
 * closes. addRow and the constructor share the grid and the row counter; row 0 holds the theme
 * box, row 1 the Light and Dark headers, and colour rows start at row 2. Colours are read from
 * Config when the dialog opens and written only on OK. Each ColorRow then saves its two pickers
 * through the matching light and dark setters.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * Chooses the theme and the highlight colours of the Layout Editor's channel list (new, removed
 * and disabled channels, missing logo, missing EPG), each with a light-theme and a dark-theme
 * colour. OK saves them and applies the theme to every open window.
 */
public class ColorSettingsDialog {

    private final GridPane grid = new GridPane();
    /**
     * Starts at 1 because row 0 is taken by the theme box, which is added with an explicit index.
     */
    private int row = 1;

    public ColorSettingsDialog() {
        Config config = IPTVBoss.getConfig();
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Every input event inside the dialog restarts IPTVBoss's transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.themeSettings"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        ComboBox<Theme> theme = new ComboBox<>(FXCollections.observableArrayList(Theme.values()));
        // With no current theme the box shows LIGHT, and LIGHT is also what gets saved if the box
        // is left empty.
        theme.setValue(IPTVBoss.getTheme() == null ? Theme.LIGHT : IPTVBoss.getTheme());

        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("Theme"), theme);
        grid.add(new Label("Light"), 1, row);
        grid.add(new Label("Dark"), 2, row);
        row++;
        ColorRow newChannel = addRow("New Channel", config.getNewChannelColor(Theme.LIGHT), config.getNewChannelColor(Theme.DARK));
        ColorRow removedChannel = addRow("Removed Channel", config.getRemovedChannelColor(Theme.LIGHT), config.getRemovedChannelColor(Theme.DARK));
        ColorRow disabledChannel = addRow("Disabled Channel", config.getDisabledChannelColor(Theme.LIGHT), config.getDisabledChannelColor(Theme.DARK));
        ColorRow missingLogo = addRow("Missing Logo", config.getMissingLogoColor(Theme.LIGHT), config.getMissingLogoColor(Theme.DARK));
        ColorRow missingEpg = addRow("Missing EPG", config.getMissingEpgColor(Theme.LIGHT), config.getMissingEpgColor(Theme.DARK));

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Blocks until the dialog closes; cancel or close leaves Config untouched.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Each light picker goes to the plain setter and each dark picker to the ...Dark
            // setter.
            newChannel.save(config::setNewChannelColor, config::setNewChannelColorDark);
            removedChannel.save(config::setRemovedChannelColor, config::setRemovedChannelColorDark);
            disabledChannel.save(config::setDisabledChannelColor, config::setDisabledChannelColorDark);
            missingLogo.save(config::setMissingLogoColor, config::setMissingLogoColorDark);
            missingEpg.save(config::setMissingEpgColor, config::setMissingEpgColorDark);
            Theme chosen = theme.getValue() == null ? Theme.LIGHT : theme.getValue();
            config.setTheme(chosen.toString());
            IPTVBoss.updateTheme(chosen);
            // The Layout Editor may not be open; when it is, its channel list is redrawn so the
            // new colours show.
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
            }
        }
    }

    /**
     * Takes the next free grid row and advances the counter.
     */
    private ColorRow addRow(String label, String light, String dark) {
        ColorRow colorRow = new ColorRow(new ColorPicker(toColor(light)), new ColorPicker(toColor(dark)));
        grid.addRow(row++, new Label(label), colorRow.light(), colorRow.dark());
        return colorRow;
    }

    /**
     * An unset or unreadable stored colour shows as white.
     */
    private static Color toColor(String value) {
        try {
            // Color.valueOf accepts web names and hex strings and throws IllegalArgumentException
            // on other text. For example, "#ff0000" gives red and "notacolor" gives white, and
            // that white is saved as "0xffffffff" on OK.
            return value == null || value.isBlank() ? Color.WHITE : Color.valueOf(value);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    private record ColorRow(ColorPicker light, ColorPicker dark) {
        void save(Consumer<String> lightSetter, Consumer<String> darkSetter) {
            // Color.toString gives the 0xRRGGBBAA form, so saved colours are stored in that form
            // whatever form they were read in.
            lightSetter.accept(light.getValue().toString());
            darkSetter.accept(dark.getValue().toString());
        }
    }
}
