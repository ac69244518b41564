/*
 * Checks that createBossSportsTables repairs an old AED_CHANNEL_ASSIGNMENTS table whose event_key
 * foreign key references BOSS_EVENTS. Afterwards the key references AED_EVENTS, the row's event
 * link is cleared and marked for refresh, and a PENDING INITIAL_ASSIGNMENT request is queued in
 * AED_REFRESH_REQUESTS. Running AedSchemaRepair.repair again on the repaired schema then returns
 * null.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AedSchemaRepairTest {

    @TempDir
    Path folder;
    private Database database;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
    }

    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    /**
     * Lists, from the JDBC metadata, the table referenced by each foreign key on the EVENT_KEY
     * column. The column name is compared without case because the database may report it in upper
     * case.
     */
    private List<String> eventKeyTargets(Connection connection) throws SQLException {
        List<String> targets = new ArrayList<>();
        try (ResultSet keys = connection.getMetaData().getImportedKeys(null, null, "AED_CHANNEL_ASSIGNMENTS")) {
            while (keys.next()) {
                if ("EVENT_KEY".equalsIgnoreCase(keys.getString("FKCOLUMN_NAME"))) targets.add(keys.getString("PKTABLE_NAME"));
            }
        }
        return targets;
    }

    @Test
    void legacyKeyIsMovedToAedEventsAndItsAssignmentsAreQueued() throws SQLException {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            // The old events table with one event, 'old-event', which the assignment below refers
            // to.
            statement.execute("CREATE TABLE BOSS_EVENTS (uid VARCHAR PRIMARY KEY, sport_uid VARCHAR, league_uid VARCHAR)");
            statement.execute("INSERT INTO BOSS_EVENTS (uid) VALUES ('old-event')");
            statement.execute("CREATE TABLE AED_CHANNEL_ASSIGNMENTS (source_id INT NOT NULL, channel_type VARCHAR NOT NULL,"
                    + "channel_key VARCHAR NOT NULL, channel_cuid VARCHAR, requested_aed_id VARCHAR, effective_aed_id VARCHAR,"
                    + "lookup_fingerprint VARCHAR, matched_lookup_name VARCHAR, outcome VARCHAR NOT NULL, event_key VARCHAR,"
                    + "team_uid VARCHAR, team_league_uid VARCHAR, refresh_requested BOOLEAN DEFAULT false,"
                    + "outcome_reason VARCHAR, scanned_at BIGINT, PRIMARY KEY(source_id, channel_type, channel_key),"
                    + "FOREIGN KEY(event_key) REFERENCES BOSS_EVENTS(uid))");
            // One MATCHED assignment linked to 'old-event'; refresh_requested takes its default
            // false.
            statement.execute("INSERT INTO AED_CHANNEL_ASSIGNMENTS (source_id, channel_type, channel_key, requested_aed_id,"
                    + " outcome, event_key, scanned_at) VALUES (4, 'LIVE', 'k1', 'nfl', 'MATCHED', 'old-event', 500)");
        }

        database.createBossSportsTables();

        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            // Exactly one target is left, so the old key was replaced, not joined by a second one.
            assertEquals(List.of("AED_EVENTS"), eventKeyTargets(connection));
            try (ResultSet row = statement.executeQuery("SELECT event_key, refresh_requested FROM AED_CHANNEL_ASSIGNMENTS")) {
                assertTrue(row.next());
                // The old event link is gone, and the row is marked for refresh.
                assertNull(row.getString(1));
                assertTrue(row.getBoolean(2));
            }
            try (ResultSet request = statement.executeQuery("SELECT channel_key, reason, request_state FROM AED_REFRESH_REQUESTS")) {
                assertTrue(request.next());
                assertEquals("k1", request.getString(1));
                assertEquals("INITIAL_ASSIGNMENT", request.getString(2));
                assertEquals("PENDING", request.getString(3));
            }
            assertNull(AedSchemaRepair.repair(connection));
        }
    }
}
