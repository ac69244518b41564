/*
 * Repairs EPGCHANNELS rows where the value channelname sits in the sportsids column. In one
 * transaction it locks every such row and checks that the rest of the row still holds what look
 * like insert defaults. For rows that pass, it clears sportsids and sets channelnamepriority to
 * channelname. Rows that fail are left as they are and reported as ambiguous, and any failure
 * rolls the whole pass back.
 */
package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class BasicDummyRepair {

    /**
     * Epgids of the rows that were changed and of the rows that were skipped.
     */
    record Result(List<String> repaired, List<String> ambiguous) {}

    static Result repair(Connection connection) throws SQLException {
        List<String> repaired = new ArrayList<>();
        List<String> ambiguous = new ArrayList<>();
        // Auto-commit is switched off so the FOR UPDATE locks and all updates belong to one
        // transaction.
        connection.setAutoCommit(false);
        try {
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT * FROM EPGCHANNELS WHERE sportsids = 'channelname' FOR UPDATE");
                 ResultSet rows = query.executeQuery();
                 PreparedStatement update = connection.prepareStatement(
                         "UPDATE EPGCHANNELS SET sportsids = '', channelnamepriority = 'channelname' WHERE epgid = ?")) {
                while (rows.next()) {
                    String id = rows.getString("epgid");
                    // A row that doesn't look freshly inserted may be set on purpose, so it is
                    // reported rather than changed.
                    if (!matchesInsertDefaults(rows)) {
                        ambiguous.add(id);
                        continue;
                    }
                    update.setString(1, id);
                    update.executeUpdate();
                    repaired.add(id);
                }
            }
            connection.commit();
            // Both lists are copied unmodifiable only after the commit has succeeded.
            return new Result(List.copyOf(repaired), List.copyOf(ambiguous));
        } catch (SQLException | RuntimeException failure) {
            // The first failure is rethrown, and any rollback error is attached to it as
            // suppressed.
            try {
                connection.rollback();
            } catch (SQLException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            throw failure;
        }
    }

    /**
     * Returns true only when every checked column is blank, null or at its listed default.
     */
    private static boolean matchesInsertDefaults(ResultSet row) throws SQLException {
        // Rows without a last sync are only accepted for source id -100
        if (blank(row, "lastsync") && row.getInt("sourceid") != -100) {
            return false;
        }
        if (!blank(row, "channelnamepriority") && !"channelname".equals(row.getString("channelnamepriority"))) {
            return false;
        }
        for (String column : List.of("titleregex", "timeregex", "timeformat", "dateregex", "dateformat",
                "outputtimeformat", "outputtimezone", "entryduration", "channelnameregex", "outputtitleformat",
                "outputdescformat", "nexteventformat", "teamdelimiter", "nexteventdescformat", "aftereventformat",
                "sportsid", "leagueid", "noeventformat", "fallbackId")) {
            if (!blank(row, column)) {
                return false;
            }
        }
        if (!blank(row, "inputtimezone")
                && !"0.0".equals(row.getString("inputtimezone")) && !"0".equals(row.getString("inputtimezone"))) {
            return false;
        }
        // getBoolean returns false for SQL NULL, so null flags count as default here.
        for (String column : List.of("simpleRegexDummy", "useAmericanLogo", "useFuzzyMatching",
                "matchByDisplayName", "matchByName", "matchByAbbreviation", "matchByLocation", "regexFallback",
                "normalizeOutput", "hoursBackExplicit")) {
            if (row.getBoolean(column)) {
                return false;
            }
        }
        for (String column : List.of("hoursBack", "afterEvent", "hoursAhead", "signingOffCutoffHour")) {
            // A numeric column passes when it is NULL or -1.
            if (row.getObject(column) != null && row.getInt(column) != -1) {
                return false;
            }
        }
        // getLong returns 0 for NULL, so a missing lastUpdated passes too; bossEventWindowMinutes
        // may be NULL or 30.
        return row.getLong("lastUpdated") == 0L
                && (row.getObject("bossEventWindowMinutes") == null
                || row.getInt("bossEventWindowMinutes") == 30);
    }

    /**
     * Whitespace-only text counts as blank.
     */
    private static boolean blank(ResultSet row, String column) throws SQLException {
        String value = row.getString(column);
        return value == null || value.isBlank();
    }
}
