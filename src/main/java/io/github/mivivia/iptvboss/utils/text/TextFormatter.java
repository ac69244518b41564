package io.github.mivivia.iptvboss.utils.text;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks up a text of the loaded language by key and fills in its variables. A variable named
 * "source" replaces every "{source}" in the text. Before a language is loaded, and for a key the
 * loaded language lacks, the bundled English text is used; a key with no text at all comes back
 * as the key itself.
 */
public class TextFormatter {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public TextFormatter setVariable(String name, String value) {
        variables.put(name, value == null ? "" : value);
        return this;
    }

    public String format(String key) {
        String text = null;
        LanguageHandler languageHandler = IPTVBoss.getLanguageHandler();
        if (languageHandler != null) {
            text = languageHandler.getString(key);
        }
        if (text == null) {
            LanguageHandler defaults = LanguageHandler.getDefaults();
            if (defaults != null) {
                text = defaults.getString(key);
            }
        }
        if (text == null) {
            return key;
        }
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            text = text.replace("{" + variable.getKey() + "}", variable.getValue());
        }
        return text;
    }
}
