/*
 * Persists application data through JDBC: per-source channel tables, a GUIINFO name/value table,
 * the SOURCES table with its column upgrades, and rows of AED_REFRESH_REQUESTS. Every method opens
 * its own connection with getConnection and closes it, along with its statements and result sets,
 * through try-with-resources, so no connection state carries over between calls. Most
 * SQLExceptions go to errorHandler and the method returns a neutral value (false, null or
 * nothing). AED request rows are changed only by compare-and-set update or delete: the statement
 * matches every stored column against an expected copy, and the outcome is reported as an
 * AedRefreshRequestMutationResult. Those AED statements run one at a time under a shared lock.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
    /**
     * Held for the whole prepare-bind-execute of each AED update or delete, so only one AED
     * mutation issued through this Database object runs at a time; it does not coordinate with
     * other Database instances or other processes.
     */
    private final Object aedPersistenceLock = new Object();

    /**
     * Renames a column in the table named CHANNELS followed by the source id, e.g. source id 7
     * targets CHANNELS7. Table and column names are joined into the statement text because
     * placeholders cannot bind identifiers, so both names must already be valid identifiers.
     * Returns true only when the statement runs without an SQLException.
     */
    public boolean updateColumn(Source source, String colName, String newColName) {
        String queryBuilder = "ALTER TABLE CHANNELS" + source.getSourceId() + " RENAME COLUMN " + colName + " TO " + newColName;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
            return true;
        } catch (SQLException ex) {
            errorHandler(ex);
            return false;
        }
    }

    /**
     * Runs SELECT * on the table and reads only the result metadata, not the rows. The comparison
     * ignores case, so "url" matches a column the database reports as "URL". Returns false when no
     * column matches, and also after errorHandler when the query fails, for example when the table
     * does not exist.
     */
    private boolean tableColumnExists(String tableName, String colName) {
        try (Connection connection = getConnection();
             Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " ;")
        ) {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            // Metadata column indexes are 1-based, so the loop runs from 1 through columnCount
            // inclusive.
            for (int i = 1; i <= columnCount; i++) {
                if (colName.equalsIgnoreCase(metaData.getColumnName(i))) {
                    return true;
                }
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
        return false;
    }

    /**
     * APPLIED means exactly one row changed, NOT_CURRENT means the stored row no longer equals the
     * expected copy (or an argument was null), and FAILED means the statement threw an
     * SQLException.
     */
    public enum AedRefreshRequestMutationResult {
        APPLIED,
        NOT_CURRENT,
        FAILED
    }

    /**
     * Compare-and-set update: the row is overwritten with replacement only if it still holds every
     * value in expected. Placeholders are bound in three runs that must follow the SQL text: 1–12
     * are the SET values from replacement, 13–15 are source_id, channel_type and channel_key from
     * expected, and 16–27 are the match values from expected.
     */
    public AedRefreshRequestMutationResult replaceAedRefreshRequestIfCurrentResult(AedRefreshRequest expected,
                                                                                   AedRefreshRequest replacement) {
        // A null argument returns NOT_CURRENT without any database call, so callers cannot tell it
        // apart from a lost race.
        if (expected == null || replacement == null) {
            return AedRefreshRequestMutationResult.NOT_CURRENT;
        }

        synchronized (aedPersistenceLock) {
            String sql = "UPDATE AED_REFRESH_REQUESTS SET channel_cuid = ?, requested_aed_id = ?, reason = ?, " +
                    "scan_scope = ?, first_seen_after = ?, requested_at = ?, run_id = ?, attempt_count = ?, " +
                    "last_attempt_at = ?, last_error = ?, first_no_match_at = ?, request_state = ? " +
                    "WHERE source_id = ? AND channel_type = ? AND channel_key = ? AND " +
                    requestMatchPredicate();
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                int parameter = 1;
                // Starting at 1, the twelve SET values leave parameter at 13; identity then
                // returns 16, and the match values fill 16 through 27.
                parameter = setRequestValues(statement, replacement, parameter);
                parameter = setRequestIdentity(statement, expected, parameter);
                setRequestMatchValues(statement, expected, parameter);
                // Zero rows means another writer changed or removed the row after expected was
                // read. Any count other than 1 is reported as NOT_CURRENT.
                return statement.executeUpdate() == 1
                        ? AedRefreshRequestMutationResult.APPLIED
                        : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException e) {
                logAedRefreshMutationFailure(e);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    /**
     * Boolean form of the compare-and-set update; both NOT_CURRENT and FAILED become false.
     */
    public boolean replaceAedRefreshRequestIfCurrent(AedRefreshRequest expected, AedRefreshRequest replacement) {
        return replaceAedRefreshRequestIfCurrentResult(expected, replacement)
                == AedRefreshRequestMutationResult.APPLIED;
    }

    /**
     * Compare-and-set delete that uses the same identity and match predicate as the update. With
     * no SET clause, identity takes placeholders 1–3 and the match values take 4–15.
     */
    public AedRefreshRequestMutationResult deleteAedRefreshRequestIfCurrentResult(AedRefreshRequest expected) {
        if (expected == null) {
            return AedRefreshRequestMutationResult.NOT_CURRENT;
        }

        synchronized (aedPersistenceLock) {
            String sql = "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND " +
                    "channel_key = ? AND " + requestMatchPredicate();
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                int parameter = setRequestIdentity(statement, expected, 1);
                setRequestMatchValues(statement, expected, parameter);
                // Succeeds only when one row matched the full expected snapshot, so a row another
                // writer has changed is left alone.
                return statement.executeUpdate() == 1
                        ? AedRefreshRequestMutationResult.APPLIED
                        : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException e) {
                logAedRefreshMutationFailure(e);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    /**
     * Boolean form of the compare-and-set delete; NOT_CURRENT and FAILED both become false.
     */
    public boolean deleteAedRefreshRequestIfCurrent(AedRefreshRequest expected) {
        return deleteAedRefreshRequestIfCurrentResult(expected)
                == AedRefreshRequestMutationResult.APPLIED;
    }

    /**
     * IS NOT DISTINCT FROM treats two NULLs as equal, so nullable text columns such as run_id or
     * last_error still match when both the stored and expected values are null. The numeric
     * columns use plain "=" because setLong and setInt always bind a non-null value. The column
     * order here must match setRequestMatchValues exactly.
     */
    private static String requestMatchPredicate() {
        return "channel_cuid IS NOT DISTINCT FROM ? AND requested_aed_id IS NOT DISTINCT FROM ? AND " +
            "reason IS NOT DISTINCT FROM ? AND scan_scope IS NOT DISTINCT FROM ? AND " +
            "first_seen_after = ? AND requested_at = ? AND run_id IS NOT DISTINCT FROM ? AND " +
            "attempt_count = ? AND last_attempt_at = ? AND last_error IS NOT DISTINCT FROM ? AND " +
            "first_no_match_at = ? AND request_state IS NOT DISTINCT FROM ?";
    }

    /**
     * Binds the twelve SET columns in statement order and returns the next free index, e.g. a
     * start of 1 returns 13. reason, scope and state are stored by enum constant name, so they
     * must be non-null, and renaming a constant stops existing rows from matching.
     */
    private static int setRequestValues(PreparedStatement statement, AedRefreshRequest request, int parameter)
            throws SQLException {
        statement.setString(parameter++, request.channelCuid());
        statement.setString(parameter++, request.requestedAedId());
        statement.setString(parameter++, request.reason().name());
        statement.setString(parameter++, request.scope().name());
        statement.setLong(parameter++, request.firstSeenAfter());
        statement.setLong(parameter++, request.requestedAt());
        statement.setString(parameter++, request.runId());
        statement.setInt(parameter++, request.attemptCount());
        statement.setLong(parameter++, request.lastAttemptAt());
        statement.setString(parameter++, request.lastError());
        statement.setLong(parameter++, request.firstNoMatchAt());
        statement.setString(parameter++, request.state().name());
        return parameter;
    }

    /**
     * Binds the row key (source_id, channel_type, channel_key) and returns the start index plus 3.
     */
    private static int setRequestIdentity(PreparedStatement statement, AedRefreshRequest request, int parameter)
            throws SQLException {
        statement.setInt(parameter++, request.sourceId());
        statement.setString(parameter++, request.channelType());
        statement.setString(parameter++, request.channelKey());
        return parameter;
    }

    /**
     * Binds the same twelve values as setRequestValues, in the order of requestMatchPredicate. The
     * last bind does not post-increment, and the method returns parameter + 1, so it ends on the
     * same next index as setRequestValues.
     */
    private static int setRequestMatchValues(PreparedStatement statement, AedRefreshRequest request, int parameter)
            throws SQLException {
        statement.setString(parameter++, request.channelCuid());
        statement.setString(parameter++, request.requestedAedId());
        statement.setString(parameter++, request.reason().name());
        statement.setString(parameter++, request.scope().name());
        statement.setLong(parameter++, request.firstSeenAfter());
        statement.setLong(parameter++, request.requestedAt());
        statement.setString(parameter++, request.runId());
        statement.setInt(parameter++, request.attemptCount());
        statement.setLong(parameter++, request.lastAttemptAt());
        statement.setString(parameter++, request.lastError());
        statement.setLong(parameter++, request.firstNoMatchAt());
        statement.setString(parameter, request.state().name());
        return parameter + 1;
    }

    /**
     * Logs at INFO only when the main logger exists. The exception is not rethrown; callers learn
     * of the failure only through the FAILED result.
     */
    private void logAedRefreshMutationFailure(SQLException exception) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED refresh database mutation failed: " + exception, LogLevel.INFO);
        }
    }

    /**
     * Returns the 1-based index of the column, or -1 when findColumn throws because no such column
     * is in the result.
     */
    private int findColumnIfExists(ResultSet resultSet, String columnName) {
        try {
            return resultSet.findColumn(columnName);
        } catch (SQLException ignored) {
            return -1;
        }
    }
    /**
     * Creates the name/value table with no key or unique constraint, so several rows may share a
     * name. Autocommit is switched off and the DDL is committed explicitly.
     */
    public void createGUIInfoTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS GUIINFO (" +
                    "name VARCHAR," +
                    "varvalue VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Always inserts a new row without checking for an existing name. Calling it twice with the
     * same name leaves two rows, and updateVariable then changes both.
     */
    public void addNewVariable(String name, String value) {
        String queryBuilder = "INSERT INTO GUIINFO (name, varvalue) VALUES (" +
                "?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);
            preparedStatement.executeUpdate();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Updates every row with this name. When none exists nothing is written and no error is
     * raised, so the variable has to be created first with addNewVariable.
     */
    public void updateVariable(String name, String value) {
        String queryBuilder = "UPDATE GUIINFO SET varvalue = ? WHERE name = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Returns the varvalue of the first matching row, or null when there is no row. Without ORDER
     * BY, which row comes first among duplicates is not defined. An SQLException also yields null
     * and, unlike the other methods, is not passed to errorHandler.
     */
    public String getVariable(String name) {
        String queryBuilder = "SELECT * FROM GUIINFO WHERE name = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // The column index is resolved once from the result metadata, before next() moves
                // to the first row.
                int variableValueCol = resultSet.findColumn("varvalue");
                if (resultSet.next()) {
                    return resultSet.getString(variableValueCol);
                }
            }
        } catch (SQLException ex) {
            return null;
        }
        return null;
    }

    /**
     * Creates SOURCES when it is missing, then adds any later columns to tables created before
     * those columns existed. On a freshly created table the first six ALTERs do nothing, because
     * their columns are already in the CREATE.
     */
    public void createSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SOURCES ("
                    + "sourceid int NOT NULL AUTO_INCREMENT,"
                    + "list_name VARCHAR,"
                    + "list_type VARCHAR,"
                    + "username VARCHAR,"
                    + "password VARCHAR,"
                    + "url VARCHAR,"
                    + "last_sync VARCHAR,"
                    + "auto_sync BOOLEAN,"
                    + "auto_Remove BOOLEAN,"
                    + "stream_format VARCHAR,"
                    + "auto_enable_groups BOOLEAN,"
                    + "auto_remove_days INT,"
                    + "last_output VARCHAR,"
                    + "usem3useries BOOLEAN,"
                    + "batchsize INT,"
                    + "delay INT,"
                    + "expiry VARCHAR,"
                    + "maxconnections VARCHAR,"
                    + "color VARCHAR,"
                    + "colordark VARCHAR,"
                    + "usestoken BOOLEAN,"
                    + "ignore_vod BOOLEAN,"
                    + "ignore_series BOOLEAN,"
                    + "sourceprefix VARCHAR,"
                    + "useasprefix BOOLEAN,"
                    + "outputvod BOOLEAN,"
                    + "outputseries BOOLEAN,"
                    + "custom_sports_channel_names VARCHAR,"
                    + "last_started_at BIGINT,"
                    + "last_success_at BIGINT,"
                    + "last_failed_at BIGINT,"
                    + "last_status VARCHAR,"
                    + "last_run_id VARCHAR,"
                    + "timezone VARCHAR,"
                    + "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS custom_sports_channel_names VARCHAR");
            // These three columns appear only in the ALTERs. Each has a DEFAULT, so existing rows
            // get FALSE, FALSE and 30, which satisfies NOT NULL.
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS nogui_user_checks_disabled BOOLEAN DEFAULT FALSE NOT NULL");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS auto_remove_stale_groups BOOLEAN DEFAULT FALSE NOT NULL");
            stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS stale_group_removal_days INT DEFAULT 30 NOT NULL");
            // Commits the CREATE and all ALTERs together. If any statement throws, commit is
            // skipped and errorHandler receives the exception.
            connection.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * COUNT always returns one row. count stays 0 when the query fails, so an error reports the
     * source as missing.
     */
    public boolean doesSourceExist(Source source) {
        // return true if exists false if not
        int count = 0;
        String queryBuilder = "SELECT Count(sourceid) FROM SOURCES WHERE sourceid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, source.getSourceId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
        return count > 0;
    }

    /**
     * Inserts a new source with a generated sourceid and returns a typed Source for it. The type
     * is matched ignoring case against "m3u", "xc" and "custom"; any other type still inserts the
     * row but returns null, as does any SQLException. markGuiBackupDirty runs before the insert,
     * whether or not the insert succeeds. The three columns added only by ALTER are not listed, so
     * they take the defaults from createSourcesTable.
     */
    public Source addNewSource(String name, String type, String username, String password, String url, String lastSync, boolean syncOnStart, boolean autoDeleteRemoved, String streamFormat, boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput, boolean useM3uForSeries, int batchSize, int delay, String expiry, String maxConnections, String color, String colordark, boolean usesTokens, boolean ignoreVod, boolean ignoreSeries, String prefix, boolean useAsPrefix, boolean outputVod, boolean outputSeries, String timezone, String customSportsChannelNames) {
        markGuiBackupDirty("source added");
        String queryBuilder = "INSERT INTO SOURCES (list_name, list_type, username, password, url, last_sync, auto_sync, auto_Remove, stream_format, auto_enable_groups, auto_remove_days, last_output, usem3useries, batchsize, delay, expiry, maxconnections, color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix, outputvod, outputseries, timezone, custom_sports_channel_names) VALUES (" +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {


            preparedStatement.setString(1, name);
            preparedStatement.setString(2, type);
            preparedStatement.setString(3, username);
            preparedStatement.setString(4, password);
            preparedStatement.setString(5, url);
            preparedStatement.setString(6, lastSync);
            preparedStatement.setBoolean(7, syncOnStart);
            preparedStatement.setBoolean(8, autoDeleteRemoved);
            preparedStatement.setString(9, streamFormat);
            preparedStatement.setBoolean(10, autoEnableNewCategories);
            preparedStatement.setInt(11, daysToWaitForRemoval);
            preparedStatement.setString(12, lastOutput);
            preparedStatement.setBoolean(13, useM3uForSeries);
            preparedStatement.setInt(14, batchSize);
            preparedStatement.setInt(15, delay);
            preparedStatement.setString(16, expiry);
            preparedStatement.setString(17, maxConnections);
            preparedStatement.setString(18, color);
            preparedStatement.setString(19, colordark);
            preparedStatement.setBoolean(20, usesTokens);
            preparedStatement.setBoolean(21, ignoreVod);
            preparedStatement.setBoolean(22, ignoreSeries);
            preparedStatement.setString(23, prefix);
            preparedStatement.setBoolean(24, useAsPrefix);
            preparedStatement.setBoolean(25, outputVod);
            preparedStatement.setBoolean(26, outputSeries);
            preparedStatement.setString(27, timezone);
            preparedStatement.setString(28, customSportsChannelNames);
            preparedStatement.executeUpdate();

            Statement statement = connection.createStatement();
            // LAST_INSERT_ID is read on the same connection as the INSERT, since the generated key
            // is tracked per session.
            try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    int lastSourceId = rs.getInt(1);
                    if (type.equalsIgnoreCase("m3u")) {
                        return new M3USource(lastSourceId, name, type, url, syncOnStart, lastSync, autoDeleteRemoved, autoEnableNewCategories, daysToWaitForRemoval, lastOutput, syncOnStart, color, colordark, usesTokens, ignoreVod, ignoreSeries, false, username, password, useM3uForSeries, prefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                    } else if (type.equalsIgnoreCase("xc")) {
                        return new XCSource(lastSourceId, name, type, username, password, streamFormat, url, syncOnStart, lastSync, autoDeleteRemoved, autoEnableNewCategories, daysToWaitForRemoval, lastOutput, useM3uForSeries, batchSize, syncOnStart, expiry, maxConnections, color, colordark, ignoreVod, ignoreSeries, false, prefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                    } else if (type.equalsIgnoreCase("custom")) {
                        return new CustomSource(lastSourceId, name, type, lastOutput, color, colordark, prefix, useAsPrefix, customSportsChannelNames);
                    }
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            }

        } catch (SQLException ex) {
            errorHandler(ex);
        }

        return null;
    }

    /**
     * Inserts a source that keeps its existing id, binding all 32 placeholders. Indexes are bound
     * out of order, so every branch below must set 6, 14–18 and 28, or executeUpdate fails with
     * unbound parameters.
     */
    public void addNewSource(Source source, boolean stripCredentials) {
        markGuiBackupDirty("source imported");
        String queryBuilder = "INSERT INTO SOURCES (sourceid, list_name, list_type, username, password, url, last_sync, auto_sync, auto_Remove, stream_format, auto_enable_groups, auto_remove_days, last_output, usem3useries, batchsize, delay, expiry, maxconnections, color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix, outputvod, outputseries, timezone, custom_sports_channel_names, nogui_user_checks_disabled, auto_remove_stale_groups, stale_group_removal_days) VALUES (" +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, source.getSourceId());
            preparedStatement.setString(2, source.getName());
            preparedStatement.setString(3, source.getType());
            preparedStatement.setString(7, source.getLastSync());
            preparedStatement.setBoolean(8, source.syncOnStart());
            preparedStatement.setBoolean(9, source.autoDeleteRemoved());
            preparedStatement.setString(10, source.getStreamFormat());
            preparedStatement.setBoolean(11, source.isAutoEnableNewCategories());
            preparedStatement.setInt(12, source.getDaysToWaitForRemoval());
            preparedStatement.setString(13, source.getLastOutput());

            // XC sources store their own URL, series flag, batch size, expiry, connection limit
            // and timezone, with delay fixed at 0. M3U and other sources get batchsize 30, delay 3
            // and empty expiry, maxconnections and timezone.
            if (source instanceof XCSource) {
                preparedStatement.setString(6, source.getUrl());
                preparedStatement.setBoolean(14, ((XCSource) source).useM3uForSeries());
                preparedStatement.setInt(15, ((XCSource) source).getBatchSize());
                preparedStatement.setInt(16, 0);
                preparedStatement.setString(17, ((XCSource) source).getExpiry());
                preparedStatement.setString(18, ((XCSource) source).getMaxConnections());
                preparedStatement.setString(28, ((XCSource) source).getTimezone());
            } else if (source instanceof M3USource) {
                // When stripping is requested and the M3U source uses a password, the stored URL
                // has its username and password text replaced by stripCredentials. Otherwise the
                // URL is stored unchanged.
                if (stripCredentials && ((M3USource) source).isUsesPassword()) {
                    String url = stripCredentials(source);
                    preparedStatement.setString(6, url);
                } else {
                    preparedStatement.setString(6, source.getUrl());
                }

                // For M3U sources the usem3useries column holds isUsesPassword.
                preparedStatement.setBoolean(14, ((M3USource) source).isUsesPassword());
                preparedStatement.setInt(15, 30);
                preparedStatement.setInt(16, 3);
                preparedStatement.setString(17, "");
                preparedStatement.setString(18, "");
                preparedStatement.setString(28, "");
            } else {
                preparedStatement.setString(6, source.getUrl());
                preparedStatement.setBoolean(14, false);
                preparedStatement.setInt(15, 30);
                preparedStatement.setInt(16, 3);
                preparedStatement.setString(17, "");
                preparedStatement.setString(18, "");
                preparedStatement.setString(28, "");
            }

            // This applies to every source type, independent of the URL handling above: with
            // stripping, the username and password columns get fixed literals instead of the
            // source's values.
            if (stripCredentials) {
                preparedStatement.setString(4, "abc123xyz");
                preparedStatement.setString(5, "efd345uvw");
            } else {
                preparedStatement.setString(4, source.getUsername());
                preparedStatement.setString(5, source.getPassword());
            }

            preparedStatement.setString(19, source.getColor());
            preparedStatement.setString(20, source.getDarkColor());
            preparedStatement.setBoolean(21, source.isUsesToken());
            preparedStatement.setBoolean(22, source.isIgnoreVod());
            preparedStatement.setBoolean(23, source.isIgnoreSeries());
            preparedStatement.setString(24, source.getPrefix());
            preparedStatement.setBoolean(25, source.isUseAsPrefix());
            preparedStatement.setBoolean(26, source.isOutputVodToM3u());
            preparedStatement.setBoolean(27, source.isOutputSeriesToM3u());
            preparedStatement.setString(29, source.getCustomSportsChannelNames());
            preparedStatement.setBoolean(30, source.isNoGuiUserChecksDisabled());
            preparedStatement.setBoolean(31, source.isAutoRemoveStaleGroups());
            preparedStatement.setInt(32, source.getStaleGroupRemovalDays());
            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Uses String.replace, so every occurrence of the username text in the URL is replaced, then
     * every occurrence of the password text. Username and password must be non-null, or replace
     * throws.
     */
    private String stripCredentials(Source source) {
        String url = source.getUrl();
        url = url.replace(source.getUsername(), "abc123xyz");
        url = url.replace(source.getPassword(), "efd345uvw");
        return url;
    }

    /**
     * accept declares no checked exceptions, so a lambda passed as this consumer must handle any
     * SQLException itself.
     */
    @FunctionalInterface
    public interface StrictChannelConsumer {
        void accept(Channel channel);
    }
}
