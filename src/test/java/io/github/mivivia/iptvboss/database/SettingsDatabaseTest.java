/*
 * Repeats the migration that moves settings from a separate SettingsDatabase into the main
 * Database. It seeds a legacy settings file with two rows and closes it, then reopens it with
 * openWithRecovery and copies each variable into the main database. It deletes the legacy file and
 * checks that the main database holds exactly the seeded pairs.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SettingsDatabaseTest {

    @TempDir
    Path folder;

    @Test
    void legacySettingsMoveIntoTheMainDatabase() throws Exception {
        String base = folder.resolve("db/settings").toString();
        SettingsDatabase legacy = new SettingsDatabase(base);
        legacy.createSettingsTable();
        try (Connection connection = legacy.getConnection(); Statement statement = connection.createStatement()) {
            // Rows are inserted by position, name then value, and come back as the keys and values
            // of getVariables.
            statement.execute("INSERT INTO SETTINGS VALUES ('theme', 'dark'), ('port', '8080')");
        }
        // The seeding pool is closed, so the migration below opens the file anew.
        legacy.closeForFileOperation("test setup");

        // The same steps as the program's migration.
        SettingsDatabase settingsDatabase = SettingsDatabase.openWithRecovery(base, "settings migration", true);
        // The table already exists here; calling createSettingsTable again must not fail.
        settingsDatabase.createSettingsTable();
        Database database = new Database(folder.resolve("db/IPTVBoss").toString());
        try {
            database.createSettingsTable();
            // Each key is copied with its value; the order does not matter, since the check
            // compares maps.
            for (String variable : settingsDatabase.getVariables().keySet()) {
                database.addNewSettingsVariable(variable, settingsDatabase.getVariable(variable));
            }
            // A key that was never stored reads as null, not as an exception.
            assertNull(settingsDatabase.getVariable("missing"));
            settingsDatabase.closeForFileOperation("settings migration");
            Files.delete(Path.of(base + ".mv.db"));

            // Map equality proves that exactly these two pairs were moved and that nothing else is
            // in the main settings.
            assertEquals(Map.of("theme", "dark", "port", "8080"), database.getVariables());
        } finally {
            // The main database is closed even if an assertion fails.
            database.closeForFileOperation("test");
        }
    }
}
