package io.github.mivivia.iptvboss.utils.text;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The texts of one language, read from a YAML file whose sections hold the keys, so the key
 * "menus.layout" is the entry "layout" of the section "menus". The bundled english.yaml holds a
 * text for every key the program formats.
 */
public class LanguageHandler {

    private static final String DEFAULT_LANGUAGE_RESOURCE = "english.yaml";
    private static volatile LanguageHandler defaults;

    private final Map<String, Object> sections = new LinkedHashMap<>();

    @JsonAnySetter
    void setSection(String name, Object value) {
        sections.put(name, value);
    }

    /**
     * Returns the text for a dotted key, or null when this language has none.
     */
    public String getString(String key) {
        if (key == null) {
            return null;
        }
        Object value = sections.get(key);
        if (value == null) {
            Object current = sections;
            for (String part : key.split("\\.")) {
                if (!(current instanceof Map<?, ?> map)) {
                    return null;
                }
                current = map.get(part);
            }
            value = current;
        }
        return value instanceof Map<?, ?> || value == null ? null : value.toString();
    }

    /**
     * Adds every bundled English text this language lacks, so a language file written for an
     * older version shows English rather than a raw key for the newer texts. When anything was
     * added, the completed file is written back to langs/LANGUAGE.yaml for translators.
     */
    public void copyDefaults(String language) {
        LanguageHandler english = getDefaults();
        if (english == null || english == this) {
            return;
        }
        boolean added = mergeMissing(sections, english.sections);
        if (added && IPTVBoss.getMainFolder() != null && language != null && !language.isBlank()) {
            File file = new File(IPTVBoss.getMainFolder() + "langs" + File.separatorChar + language + ".yaml");
            try {
                new ObjectMapper(new YAMLFactory()).writeValue(file, sections);
            } catch (IOException e) {
                if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                }
            }
        }
    }

    /**
     * The bundled English texts, read once from the resource next to IPTVBoss. Null when the
     * resource cannot be read.
     */
    static LanguageHandler getDefaults() {
        LanguageHandler loaded = defaults;
        if (loaded == null) {
            try (InputStream inputStream = IPTVBoss.class.getResourceAsStream(DEFAULT_LANGUAGE_RESOURCE)) {
                if (inputStream == null) {
                    return null;
                }
                loaded = new ObjectMapper(new YAMLFactory()).readValue(inputStream, LanguageHandler.class);
                defaults = loaded;
            } catch (IOException e) {
                return null;
            }
        }
        return loaded;
    }

    @SuppressWarnings("unchecked")
    private static boolean mergeMissing(Map<String, Object> target, Map<String, Object> source) {
        boolean added = false;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            if (existing == null) {
                target.put(entry.getKey(), copy(entry.getValue()));
                added = true;
            } else if (existing instanceof Map<?, ?> existingMap && entry.getValue() instanceof Map<?, ?> sourceMap) {
                added |= mergeMissing((Map<String, Object>) existingMap, (Map<String, Object>) sourceMap);
            }
        }
        return added;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copied = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copied.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return copied;
        }
        return value;
    }
}
