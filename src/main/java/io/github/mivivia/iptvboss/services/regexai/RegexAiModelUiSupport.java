package io.github.mivivia.iptvboss.services.regexai;

import io.github.mivivia.iptvboss.components.SearchableComboBox;
import javafx.collections.FXCollections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills and reads the model pickers of the AI dialogs.
 */
public final class RegexAiModelUiSupport {

    private RegexAiModelUiSupport() {
    }

    /**
     * Shows the options, each id once in the given order, and selects the given model. A model
     * id that is not among the options is added as a typed-in option, so a saved model stays
     * selectable after a catalog without it is loaded. A blank id selects the first option.
     */
    public static void setModelOptions(SearchableComboBox<RegexAiModelOption> comboBox,
                                       List<RegexAiModelOption> options,
                                       String selectedModelId) {
        Map<String, RegexAiModelOption> byId = new LinkedHashMap<>();
        if (options != null) {
            for (RegexAiModelOption option : options) {
                if (option != null && option.id() != null && !option.id().isBlank()) {
                    byId.putIfAbsent(option.id(), option);
                }
            }
        }
        String selectedId = selectedModelId == null ? "" : selectedModelId.trim();
        if (!selectedId.isEmpty() && !byId.containsKey(selectedId)) {
            byId.put(selectedId, new RegexAiModelOption(selectedId));
        }
        List<RegexAiModelOption> items = new ArrayList<>(byId.values());
        comboBox.setItems(FXCollections.observableArrayList(items));
        if (!selectedId.isEmpty()) {
            comboBox.setSelectedItem(byId.get(selectedId));
        } else if (!items.isEmpty()) {
            comboBox.setSelectedItem(items.getFirst());
        } else {
            comboBox.clearSelection();
        }
    }

    /**
     * The selected model id, or "" when nothing is selected.
     */
    public static String getSelectedModelId(SearchableComboBox<RegexAiModelOption> comboBox) {
        RegexAiModelOption selected = comboBox == null ? null : comboBox.getSelectedItem();
        return selected == null || selected.id() == null ? "" : selected.id().trim();
    }

    public static String getModelDisplayName(RegexAiModelOption option) {
        return option == null ? "" : option.toString();
    }
}
