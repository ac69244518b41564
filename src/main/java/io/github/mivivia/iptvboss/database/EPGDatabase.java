/*
 * Caches guide data in a file-based H2 database, reached through a one-connection HikariCP pool
 * and split into three tables: programmes stored as JSON with an indexed start timestamp, channels
 * with a names column and a logo, and languages. The static openers build the file path under the
 * main folder's cache directory. One hands off to startup recovery; the other opens only a file
 * that already exists and already has the programmes table. Every data method borrows its
 * connection through getConnection, which checks the closed flag under lifecycleLock. The three
 * close paths take the per-path open lock, detach the pool in beginClose and then give it to a
 * lifecycle helper, so after any close getConnection throws and the instance cannot be reopened.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.XMLChannel;
import io.github.mivivia.iptvboss.epg.XMLElement;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EPGDatabase implements AutoCloseable {

    /**
     * Set to null when the constructor's probe fails or when beginClose detaches it; after
     * construction it is read and cleared only under lifecycleLock.
     */
    private HikariDataSource dataSource;
    private final HikariConfig config;
    /**
     * Base path without the ".mv.db" suffix, used as the key for the shared open lock by
     * openExisting and by all three close paths.
     */
    private final String databasePath;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Guards closed and dataSource so that a close and a connection request cannot interleave.
     */
    private final Object lifecycleLock = new Object();
    /**
     * One-way flag: beginClose sets it and nothing resets it.
     */
    private boolean closed;

    /**
     * Opens an EPG cache through the H2 startup recovery.
     *
     * @param dbName database file name
     * @param recoveryReason reason passed to the recovery
     * @param checkStaleLock whether stale lock recovery is allowed
     * @return a connected EPG cache database
     * @throws ClassNotFoundException if the H2 driver is unavailable
     * @throws SQLException if the database cannot be opened
     */
    public static EPGDatabase openWithRecovery(String dbName, String recoveryReason, boolean checkStaleLock)
            throws ClassNotFoundException, SQLException {
        // Same cache-folder layout as the constructor, so recovery works on the file this class
        // would open.
        String dbPath = IPTVBoss.getMainFolder() + "/cache/" + dbName;
        return H2StartupRecovery.openEpgDatabase(dbName, dbPath, recoveryReason, checkStaleLock);
    }

    /**
     * Opens an existing EPG cache without creating an empty file.
     *
     * @param name database file name without extension
     * @return the open database, or {@code null} when no EPG cache with a programmes table exists
     * @throws ClassNotFoundException when H2 is unavailable
     * @throws SQLException when the database cannot be opened
     * @throws IOException when the database file size cannot be read
     */
    public static EPGDatabase openExisting(String name) throws ClassNotFoundException, SQLException, IOException {
        String path = IPTVBoss.getMainFolder();
        String dbpath = path + "/cache/" + name;
        Path file = Path.of(dbpath + ".mv.db");
        // The existence check, the open and the table probe all run inside the open lock for this
        // path, which the close methods also request by the same path.
        synchronized (H2StartupRecovery.databaseOpenLock(dbpath)) {
            // A zero-length file counts as no cache, so an empty file is never opened as a
            // database.
            if (!Files.exists(file) || Files.size(file) == 0L) {
                return null;
            }
            EPGDatabase database;
            try {
                // The flag adds IFEXISTS=TRUE, so H2 fails instead of creating a new empty
                // database if the file has gone.
                database = new EPGDatabase(name, true);
            } catch (SQLException e) {
                // If the open failed because the file vanished after the check, the result is
                // reported as no cache rather than as an error; any other failure is rethrown.
                if (!Files.exists(file)) return null;
                throw e;
            }
            try (Connection connection = database.getConnection();
                 ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", "PROGRAMMES", new String[] { "TABLE" })) {
                if (tables.next()) return database;
            } catch (SQLException | RuntimeException e) {
                // Closes the pool before rethrowing so that a failed probe does not leave an open
                // pool with no owner.
                database.close();
                throw e;
            }
            // The file exists but holds no programmes table, so it is not treated as a usable
            // cache.
            database.close();
            return null;
        }
    }

    public EPGDatabase(String name) throws ClassNotFoundException, SQLException {
        this(name, false);
    }

    /**
     * In the URL, AUTO_SERVER lets other processes share the file, mode=mysql accepts MySQL syntax
     * such as the inline INDEX in the CREATE TABLE statements, and DB_CLOSE_ON_EXIT=FALSE leaves
     * closing to the lifecycle methods instead of H2's shutdown hook.
     */
    private EPGDatabase(String name, boolean existingOnly) throws ClassNotFoundException, SQLException {
        String path = IPTVBoss.getMainFolder();
        String dbpath = path + "/cache/" + name;
        databasePath = dbpath;
        config = new HikariConfig();
        config.setJdbcUrl("jdbc:h2:file:"+dbpath+";" +
                "AUTO_SERVER=TRUE;" +
                "mode=mysql;" +
                "TRACE_LEVEL_FILE=0;" +
                "DB_CLOSE_ON_EXIT=FALSE;" +
                "MAX_MEMORY_ROWS=20000;" +
                "CACHE_SIZE=4096;" +
                "LAZY_QUERY_EXECUTION=1;");
        // The base URL already ends with ';', so the appended setting forms a valid option list.
        if (existingOnly) config.setJdbcUrl(config.getJdbcUrl() + "IFEXISTS=TRUE;");
        config.setUsername("iptvboss");
        config.setPassword("<db-password>");
        // With only one pooled connection, a second caller waits in getConnection until the first
        // connection is closed or the pool's connection timeout fails it.
        config.setMaximumPoolSize(1);
        // Zero idle connections and a 30-second idle timeout let the pool drop its connection
        // while the cache is unused.
        config.setMinimumIdle(0);
        config.setIdleTimeout(30000);
        config.setPoolName("EPG-"+name);
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");
        dataSource = new HikariDataSource(config);
        // An empty try body is enough to check that the database can be reached. On failure the
        // pool is detached and closed before rethrowing, so no pool outlives a constructor that
        // never returns.
        try (Connection connection = dataSource.getConnection()) {
            // Opening a connection verifies that the pool can reach the database.
        } catch (SQLException | RuntimeException error) {
            HikariDataSource failedDataSource = dataSource;
            dataSource = null;
            H2DatabaseLifecycle.closePoolOnly(failedDataSource);
            throw error;
        }
    }

    public Connection getConnection() throws SQLException {
        synchronized (lifecycleLock) {
            if (closed || dataSource == null || dataSource.isClosed()) {
                // SQLState 08003 is the standard "connection does not exist" code, so callers can
                // tell a closed cache from other SQL failures.
                throw new SQLException("EPG database connection pool is closed", "08003");
            }
            // The pool is asked while lifecycleLock is held, so if the single connection is busy,
            // beginClose and getActiveConnectionCount also wait until it is freed or the request
            // times out.
            return dataSource.getConnection();
        }
    }

    /**
     * Closes only this client's pooled connections.
     */
    @Override
    public void close() {
        // Identical to closePoolOnly, so try-with-resources releases only this pool.
        closePoolOnly();
    }

    /**
     * Closes only this client's pooled connections.
     */
    public void closePoolOnly() {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            // A repeated close gets null from beginClose and passes that null on to the helper.
            HikariDataSource closingDataSource = beginClose();
            H2DatabaseLifecycle.closePoolOnly(closingDataSource);
        }
    }

    public void closeForApplicationExit() {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            HikariDataSource closingDataSource = beginClose();
            H2DatabaseLifecycle.closeForApplicationExit(closingDataSource, "EPG database");
        }
    }

    /**
     * Closes the database before an operation on its files.
     *
     * @param reason operation being performed
     */
    public void closeForFileOperation(String reason) {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            HikariDataSource closingDataSource = beginClose();
            H2DatabaseLifecycle.closeForFileOperation(closingDataSource, "EPG database", reason);
        }
    }

    /**
     * Reads the current JDBC pool's active connection count.
     *
     * @return current active connection count, or {@code null} when closed or not available
     */
    public Integer getActiveConnectionCount() {
        synchronized (lifecycleLock) {
            // Once closed, the helper is not consulted and the result is null.
            return closed ? null : H2DatabaseLifecycle.getActiveConnectionCount(dataSource);
        }
    }

    /**
     * Flips the flag and hands out the pool in one locked step, so only the first caller receives
     * it; the pool itself is closed by the caller after lifecycleLock is released, while the open
     * lock is still held.
     */
    private HikariDataSource beginClose() {
        synchronized (lifecycleLock) {
            if (closed) return null;
            closed = true;
            HikariDataSource closingDataSource = dataSource;
            dataSource = null;
            return closingDataSource;
        }
    }

    /**
     * Reports with a title and message looked up under the errors.sqlErrorName and
     * errors.sqlErrorMessage keys, with the database variable set to EPG.
     */
    private void errorHandler(Exception e) {
        IPTVBoss.getErrorHandler().handleError(
                new TextFormatter().setVariable("database", "EPG")
                        .format("errors.sqlErrorName"),
                new TextFormatter()
                        .setVariable("database", "EPG")
                        .format("errors.sqlErrorMessage"), e);
    }

    /**
     * Runs an H2 RUNSCRIPT from the given file path in one transaction; it returns false and logs
     * at INFO level on any SQLException.
     */
    public boolean restore(String path, CountDownLatch latch) {
        String sql = "RUNSCRIPT FROM ?";
        boolean success = false;
        try (Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            preparedStatement.setString(1, path);
            preparedStatement.executeUpdate();
            connection.commit();
            success = true;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        } finally {
            // Counted down in finally on every path, including failure, so a thread waiting on the
            // latch is always released.
            latch.countDown();
        }
        return success;
    }

    public void createProgramsTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement();) {
            connection.setAutoCommit(false);
            // The inline INDEX relies on MySQL mode.
            String table = "CREATE TABLE IF NOT EXISTS PROGRAMMES (epgid VARCHAR, entrydate TIMESTAMP, entryjson VARCHAR, INDEX (epgid))";
            assert stmt != null;
            stmt.execute(table);
            // The composite index matches getPrograms, which filters on epgid equality and on an
            // entrydate range and sorts by entrydate.
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_EPG_PROGRAMMES_EPGID_ENTRYDATE "
                    + "ON PROGRAMMES (epgid, entrydate)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewProgram(XMLElement element) {
        // Goes through the batch path, so a single programme also gets its own transaction.
        addNewPrograms(List.of(element));
    }

    public void addNewPrograms(List<XMLElement> elements) {
        // A null or empty list returns before any connection is borrowed.
        if (elements == null || elements.isEmpty()) return;
        String sql = "INSERT INTO PROGRAMMES (epgid, entrydate, entryjson) VALUES (?, ?, ?)";
        try (Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            for (XMLElement element : elements) {
                preparedStatement.setString(1, element.getA().get("channel"));
                String starttime = Utils.getUTCTime(element.getA().get("start"));
                // The slicing requires the first 14 characters of the converted start to be digits
                // in yyyyMMddHHmmss order, producing "yyyy-MM-dd HH:mm:ss" for Timestamp.valueOf.
                // Shorter text throws StringIndexOutOfBoundsException, which the catch below does
                // not handle.
                String sqltimestamp = starttime.substring(0, 4) + "-" + starttime.substring(4, 6) + "-" +
                        starttime.substring(6, 8) + " " + starttime.substring(8, 10) + ":" +
                        starttime.substring(10, 12) + ":" + starttime.substring(12, 14);
                // Timestamp.valueOf reads the text in the JVM default time zone, and getPrograms
                // binds its Instant as UTC wall-clock text the same way. Both sides therefore pass
                // through the same conversion.
                Timestamp timestamp = Timestamp.valueOf(sqltimestamp);
                preparedStatement.setTimestamp(2, timestamp);
                // The whole element is stored as Jackson JSON, and getPrograms rebuilds it with
                // the same mapper.
                String json = mapper.writeValueAsString(element);
                preparedStatement.setString(3, json);
                preparedStatement.addBatch();
            }
            // All rows are committed together; if the batch fails, commit is skipped and the error
            // is reported.
            preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public ArrayList<XMLElement> getPrograms(String epgid, long start) {
        ArrayList<XMLElement> elements = new ArrayList<>();
        // The >= comparison keeps a programme that starts exactly at the query start, and rows
        // come back in ascending start order.
        String sql = "SELECT entryjson FROM PROGRAMMES WHERE epgid = ? AND entrydate >= ? ORDER BY entrydate;";
        try (Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1,epgid);
            // The start value becomes an Instant, then UTC wall-clock fields, then a Timestamp
            // read in the default zone, which mirrors how addNewPrograms builds its Timestamp from
            // UTC text.
            preparedStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.ofInstant(getProgramQueryInstant(start), ZoneOffset.UTC)));

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    String json = resultSet.getString(1);
                    try {
                        // A row whose JSON fails to parse is logged and skipped, so the list can
                        // be shorter than the number of matching rows.
                        XMLElement element = mapper.readValue(json, XMLElement.class);
                        elements.add(element);
                    } catch (JsonProcessingException e) {
                        IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                    }
                }
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            // Null signals a database failure, while an empty list means no matching programmes.
            return null;
        }
        return elements;
    }

    /**
     * Interprets programme-query start values: values of at least 10,000,000,000 in magnitude are
     * epoch milliseconds, smaller ones epoch seconds.
     *
     * @param start guide start value accepted by {@link #getPrograms(String, long)}
     * @return instant used in the JDBC timestamp query parameter
     */
    static Instant getProgramQueryInstant(long start) {
        // Math.abs makes negative values split on the same magnitude. For example, 9,999,999,999
        // is read as seconds and 10,000,000,000 as milliseconds.
        return Math.abs(start) >= 10_000_000_000L
                ? Instant.ofEpochMilli(start)
                : Instant.ofEpochSecond(start);
    }

    public void dropProgramsTable() {
        String sql = "DROP TABLE IF EXISTS PROGRAMMES";
        try (Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            // Autocommit is left on here, so the drop takes effect as soon as it runs.
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createEpgChannelsTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement();) {
            connection.setAutoCommit(false);
            // Channel rows have no key, so repeated inserts of the same id are all kept.
            String table = "CREATE TABLE IF NOT EXISTS CHANNELS (epgid VARCHAR, names VARCHAR, logo VARCHAR, INDEX (epgid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    public void addNewChannel(XMLChannel channel) {
        String sql = "INSERT INTO CHANNELS (epgid, names, logo) VALUES (?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            // Each insert runs in autocommit, one statement per channel.
            preparedStatement.setString(1, channel.getId());
            // getChannels splits this column on ':' to rebuild the name list.
            preparedStatement.setString(2, channel.getStringNames());
            preparedStatement.setString(3, channel.getLogo());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropChannelsTable() {
        String sql = "DROP TABLE IF EXISTS CHANNELS";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public ArrayList<XMLChannel> getChannels() {
        ArrayList<XMLChannel> channels = new ArrayList<>();
        String sql = "SELECT * FROM CHANNELS;";
        try (Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            // Columns are found by name, so the order that SELECT * returns them in does not
            // matter.
            int epgidCol = resultSet.findColumn("epgid");
            int namesCol = resultSet.findColumn("names");
            int logoCol = resultSet.findColumn("logo");

            while (resultSet.next()) {
                String epgid = resultSet.getString(epgidCol);
                String names = resultSet.getString(namesCol);
                String logo = resultSet.getString(logoCol);
                XMLChannel channel = new XMLChannel();
                channel.setId(epgid);
                channel.setLogo(logo);
                // String.split drops trailing empty strings, so "A:B" gives [A, B] and "A::" gives
                // [A]; a value without a colon gives a single name.
                String[] namesArray = names.split(":");
                // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
                ArrayList<String> channelNames = new ArrayList<>(Arrays.asList(namesArray));
                channel.setNames(channelNames);
                channels.add(channel);
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
        return channels;
    }

    public void createEpgLangsTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement();) {
            connection.setAutoCommit(false);
            // No key or index, so duplicate languages can be stored; getEpgLanguages removes the
            // duplicates when reading.
            String table = "CREATE TABLE IF NOT EXISTS LANGS (language VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * One insert per call in autocommit, with no duplicate check.
     */
    public void addNewLang(String lang) {
        String sql = "INSERT INTO LANGS (language) VALUES (?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, lang);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropLangsTable() {
        String sql = "DROP TABLE IF EXISTS LANGS";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public ArrayList<String> getEpgLanguages() {
        ArrayList<String> langs = new ArrayList<>();
        String sql = "SELECT * FROM LANGS;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int langCol = resultSet.findColumn("language");
            while (resultSet.next()) {
                String lang = resultSet.getString(langCol);
                // Linear de-duplication that keeps the first-seen order; a null language is added
                // at most once.
                if (!langs.contains(lang)) langs.add(lang);
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
        return langs;
    }

}
