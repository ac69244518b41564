package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    @Test
    void legacyYamlValuesAreReadAndMissingOrWrongOnesKeepTheDefaults() {
        Map<String, Object> yaml = new Yaml().load("""
                dropboxEnabled: true
                serverPort: "9090"
                sceneWidth: 1600
                theme: DARK
                timeOut: soon
                """);
        Settings settings = new Settings();
        settings.loadSettings(yaml);

        assertTrue(settings.isDropboxEnabled());
        assertEquals(9090, settings.getServerPort());
        assertEquals(1600.0, settings.getSceneWidth());
        assertEquals("DARK", settings.getTheme());
        assertEquals(30, settings.getTimeOut());
        assertEquals(5, settings.getBackupDays());
        assertEquals("ᴺᵉʷ", settings.getNewTag());
    }
}
