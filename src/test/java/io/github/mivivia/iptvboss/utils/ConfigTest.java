/*
 * Checks Config against a fresh settings table in a temp-folder database. It covers falling back
 * to defaults when stored values cannot be parsed, the Pro gating of database backup, and settings
 * whose value depends on other flags until one is stored. Each test builds a Config on the
 * database and calls loadSettings before any getter or setter.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.database.Database;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    @TempDir
    Path folder;

    private Database database;

    @BeforeEach
    void openDatabase() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        // As at startup: the table exists before the config is loaded.
        database.createSettingsTable();
    }

    @AfterEach
    void closeDatabase() {
        database.close();
    }

    @Test
    void unreadableStoredValuesFallBackToTheDefault() throws Exception {
        Config config = new Config(database);
        config.loadSettings();
        // These writes go straight to the settings table and bypass Config's setters, so values no
        // setter would accept can be stored.
        database.updateSettingsVariable("timeOut", "soon");
        database.updateSettingsVariable("layoutEditorFullPreviewSize", "HUGE");
        database.updateSettingsVariable("logTimeZone", "Nowhere/Town");

        // Only this second load reads the bad values back.
        config.loadSettings();

        // The unparseable "soon" falls back to a timeout of 30.
        assertEquals(30, config.getTimeOut());
        assertEquals(LayoutEditorPreviewSize.MEDIUM, config.getLayoutEditorFullPreviewSize());
        assertEquals(java.time.ZoneId.systemDefault(), config.getLogTimeZone());
    }

    @Test
    void databaseBackupNeedsProUnlessTheProCheckIsSkipped() throws Exception {
        Config config = new Config(database);
        config.loadSettings();
        config.setDbBackupEnabled(true);
        // No licence is loaded, so the program runs as free.
        assertFalse(config.isDbBackupEnabled(false));
        // Passing true skips the check, so the stored flag alone decides.
        assertTrue(config.isDbBackupEnabled(true));
        config.setDbBackupEnabled(false);
        assertFalse(config.isDbBackupEnabled(true));
    }

    @Test
    void syncProviderFollowsTheLegacyFlagsUntilOneIsStored() throws Exception {
        Config config = new Config(database);
        config.loadSettings();
        // With nothing stored and no legacy flag set, the sync provider is NONE.
        assertEquals(DatabaseSyncProvider.NONE, config.getDatabaseSyncProvider());
        config.setDriveEnabled(true);
        // The legacy Drive flag alone makes the provider read as GOOGLE_DRIVE, since no provider
        // has been stored.
        assertEquals(DatabaseSyncProvider.GOOGLE_DRIVE, config.getDatabaseSyncProvider());
        // Once a provider is stored explicitly, it decides the answer.
        config.setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
        assertTrue(config.isXcDatabaseSyncProvider());

        // Layout Manager sections keep their size-based defaults until one is toggled.
        assertFalse(config.isLayoutManagerSectionStateStored());
        config.setLayoutManagerAdvancedExpanded(true);
        assertTrue(config.isLayoutManagerSectionStateStored());
        assertTrue(config.isLayoutManagerAdvancedExpanded());
    }
}
