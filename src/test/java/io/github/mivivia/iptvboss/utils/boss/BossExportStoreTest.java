/*
 * Runs BossExportStore against a real database file in a temporary folder, creating its tables
 * before each test and closing the database after it. It checks that publications are kept per
 * provider account and user number, and that detaching a user keeps the publication with no user
 * number. It also checks that artifact links and the selected provider are remembered, with later
 * saves replacing earlier ones.
 */
package io.github.mivivia.iptvboss.utils.boss;

import io.github.mivivia.iptvboss.database.Database;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BossExportStoreTest {

    @TempDir
    Path folder;
    private Database database;
    private BossExportStore store;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        try (Connection connection = database.getConnection()) {
            // The tables must exist before the store is used, and this connection is closed before
            // any test starts.
            BossExportStore.createTables(connection);
        }
        store = new BossExportStore(database);
    }

    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    @Test
    void publicationsAreKeptPerAccountAndOutliveTheirUser() throws Exception {
        assertFalse(store.hasPublications());
        BossExportStore.Publication created = new BossExportStore.Publication("dropbox:acc", 2, "id-1", "", "", "");
        // Before a file name is set, the file name is the id followed by ".boss".
        assertEquals("id-1.boss", created.fileName());
        // The saved publication carries a custom file name, both links and the fingerprint
        // "beta-1:ab".
        store.save(created.withFileName("bob_id-1.boss").published("https://dropbox.com/s/x", "https://tiny/x", "beta-1:ab"));
        store.save(new BossExportStore.Publication("drive:acc", 2, "id-2", "https://drive.google.com/y", "", "f"));

        assertTrue(store.hasPublications());
        // links filters by user number and by provider prefix, so the drive publication for the
        // same user is left out; each link becomes a labelled line ending in a newline.
        assertEquals("Boss Player Configuration: https://dropbox.com/s/x\nBoss Player TinyURL: https://tiny/x\n",
                store.links(2, "dropbox:"));

        // Removing a user keeps the publication, detached, so an empty configuration replaces it.
        try (Connection connection = database.getConnection()) {
            // detachUser works on a connection supplied by the caller rather than through the
            // store.
            BossExportStore.detachUser(connection, 2);
        }
        List<BossExportStore.Publication> dropbox = store.publications("dropbox:acc");
        assertEquals(1, dropbox.size());
        assertNull(dropbox.getFirst().userNumber());
        assertEquals("bob_id-1.boss", dropbox.getFirst().fileName());
        assertEquals("beta-1:ab", dropbox.getFirst().fingerprint());
        // With the user detached, no links are found for number 2 any more.
        assertEquals("", store.links(2, "dropbox:"));
    }

    @Test
    void artifactsAndTheSelectedAccountAreRemembered() throws Exception {
        assertNull(store.selectedProvider());
        store.saveArtifact("dropbox:acc", "/IPTVBoss/main.m3u", "https://dropbox.com/s/old");
        // Saving the same account and path again replaces the link, even with an empty one.
        store.saveArtifact("dropbox:acc", "/IPTVBoss/main.m3u", "");
        store.saveArtifact("drive:acc", "/IPTVBoss/main.m3u", "https://drive.google.com/z");
        store.selectProvider("dropbox:acc");
        // Only the last selected provider is remembered.
        store.selectProvider("drive:acc");

        // artifacts returns only the given account's entries, so the drive link is not included.
        assertEquals(Map.of("/IPTVBoss/main.m3u", ""), store.artifacts("dropbox:acc"));
        assertEquals("drive:acc", store.selectedProvider());
    }
}
