package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Points the event_key foreign key of AED_CHANNEL_ASSIGNMENTS at AED_EVENTS. A table made by an
 * older version can carry a key to another table (such as BOSS_EVENTS), which CREATE TABLE IF NOT
 * EXISTS never changes. Such keys are dropped, assignments whose event is not in AED_EVENTS lose
 * the event and are flagged refresh_requested, so they are queued again, and the key to
 * AED_EVENTS is added.
 */
final class AedSchemaRepair {

    private static final String ASSIGNMENTS = "AED_CHANNEL_ASSIGNMENTS";
    private static final String EVENTS = "AED_EVENTS";

    /**
     * @param previousTargets tables the dropped keys pointed at; empty when only the key was missing
     * @param pendingAssignments assignments cleared and flagged for refresh
     */
    record Result(List<String> previousTargets, int pendingAssignments) {}

    private AedSchemaRepair() {
    }

    /**
     * @return null when the table already has exactly one event_key key, to AED_EVENTS
     */
    static Result repair(Connection connection) throws SQLException {
        List<String> wrongConstraints = new ArrayList<>();
        List<String> previousTargets = new ArrayList<>();
        boolean targetsEvents = false;
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet keys = metaData.getImportedKeys(null, null, ASSIGNMENTS)) {
            while (keys.next()) {
                if (!"EVENT_KEY".equalsIgnoreCase(keys.getString("FKCOLUMN_NAME"))) continue;
                String target = keys.getString("PKTABLE_NAME");
                if (EVENTS.equalsIgnoreCase(target) && !targetsEvents) {
                    targetsEvents = true;
                } else {
                    wrongConstraints.add(keys.getString("FK_NAME"));
                    String name = target == null ? "" : target.toUpperCase(Locale.ROOT);
                    if (!previousTargets.contains(name)) previousTargets.add(name);
                }
            }
        }
        if (targetsEvents && wrongConstraints.isEmpty()) {
            return null;
        }
        try (Statement statement = connection.createStatement()) {
            for (String constraint : wrongConstraints) {
                statement.execute("ALTER TABLE " + ASSIGNMENTS + " DROP CONSTRAINT \""
                        + constraint.replace("\"", "\"\"") + "\"");
            }
        }
        int pending;
        try (PreparedStatement orphans = connection.prepareStatement("UPDATE " + ASSIGNMENTS
                + " SET event_key = NULL, refresh_requested = TRUE WHERE event_key IS NOT NULL"
                + " AND event_key NOT IN (SELECT event_key FROM " + EVENTS + ")")) {
            pending = orphans.executeUpdate();
        }
        if (!targetsEvents) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE " + ASSIGNMENTS
                        + " ADD FOREIGN KEY (event_key) REFERENCES " + EVENTS + "(event_key)");
            }
        }
        return new Result(List.copyOf(previousTargets), pending);
    }
}
