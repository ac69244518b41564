/*
 * Lets the user choose which health-check warnings a layout group ignores: empty group, missing
 * EPG mapping and missing logos. The checkboxes start from the group's current flags. On Save only
 * the flags that actually changed are queued as a LayoutGroupModifyEvent, and nothing is queued
 * when none changed. The EPG option applies to live groups only, both in the UI and in the change
 * set.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class HealthCheckOptionsDialog {

    public HealthCheckOptionsDialog(LayoutGroup group, ArrayList<LayoutChannel> selectedChannels) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setTitle(text("healthCheckOptions"));
        dialog.setHeaderText(group.getName());
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label description = new Label(text("healthCheckOptionsDescription"));
        description.setWrapText(true);
        description.setPrefWidth(390);
        description.setMaxWidth(390);
        description.setMinHeight(Region.USE_PREF_SIZE);

        CheckBox empty = new CheckBox(text("ignoreEmptyGroupHealth"));
        CheckBox epg = new CheckBox(text("ignoreMissingEpgMappingHealth"));
        CheckBox logos = new CheckBox(text("ignoreMissingLogosHealth"));
        empty.setSelected(group.isIgnoreEmptyGroupHealth());
        epg.setSelected(group.isIgnoreMissingEpgMappingHealth());
        // EPG mapping only matters for live groups, so the box is greyed out for any other type;
        // its value is also ignored for them in changes().
        epg.setDisable(group.getType() != Category.Type.LIVE);
        logos.setSelected(group.isIgnoreMissingLogosHealth());

        VBox content = new VBox(10, description, empty, epg, logos);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);

        ButtonType save = new ButtonType(text("healthCheckOptionsSave"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(new TextFormatter().format("dialogs.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(save, cancel);
        // Only the Save button leads to an update; Cancel or closing the dialog leaves the group
        // as it is.
        dialog.showAndWait().filter(save::equals).ifPresent(result -> {
            HashMap<LayoutGroupComponent, String[]> changes = changes(group, empty.isSelected(), epg.isSelected(), logos.isSelected());
            if (!changes.isEmpty()) {
                IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(group, changes, selectedChannels));
            }
        });
    }

    /**
     * Works from plain booleans without any UI, comparing each new value with the group's current
     * flag. For example, a group ignoring empty groups whose box was unchecked gives one entry,
     * IGNOREEMPTYGROUPHEALTH built from "true" and "false".
     */
    static HashMap<LayoutGroupComponent, String[]> changes(LayoutGroup group, boolean empty, boolean epg, boolean logos) {
        HashMap<LayoutGroupComponent, String[]> changes = new HashMap<>();
        addChange(changes, LayoutGroupComponent.IGNOREEMPTYGROUPHEALTH, group.isIgnoreEmptyGroupHealth(), empty);
        // For non-live groups the EPG flag is never put in the map, even if the passed value
        // differs.
        if (group.getType() == Category.Type.LIVE) {
            addChange(changes, LayoutGroupComponent.IGNOREMISSINGEPGMAPPINGHEALTH, group.isIgnoreMissingEpgMappingHealth(), epg);
        }
        addChange(changes, LayoutGroupComponent.IGNOREMISSINGLOGOSHEALTH, group.isIgnoreMissingLogosHealth(), logos);
        return changes;
    }

    private static void addChange(HashMap<LayoutGroupComponent, String[]> changes, LayoutGroupComponent component, boolean before, boolean after) {
        // Unchanged flags are left out, so the map is empty when nothing differs and the caller
        // posts no event.
        if (before != after) {
            changes.put(component, Utils.getArrayValues(String.valueOf(before), String.valueOf(after)));
        }
    }

    /**
     * Every label key here lives under the "layoutEditor." prefix, so "healthCheckOptions" is
     * looked up as "layoutEditor.healthCheckOptions".
     */
    private static String text(String key) {
        return new TextFormatter().format("layoutEditor." + key);
    }
}
