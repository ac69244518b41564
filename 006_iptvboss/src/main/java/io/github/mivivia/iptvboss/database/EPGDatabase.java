/*
 * Wraps a file-based H2 database, opened in MySQL mode under the cache folder through a
 * one-connection Hikari pool, that stores guide programmes as JSON keyed by channel id and start
 * time, plus lists of channels and languages. Callers open it with the public constructor,
 * openExisting or openWithRecovery, create the tables, insert rows and read them back. Every data
 * method borrows a connection through getConnection and gives it back when its try block ends.
 * Closing swaps the pool out under lifecycleLock so it happens once, and the per-path open lock
 * from H2StartupRecovery keeps openExisting and the close methods from overlapping. SQL failures
 * on writes go to the application error handler, while the read methods and restore only log them.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EPGDatabase implements AutoCloseable {

    /**
     * Set to null once close begins or when validation in the constructor fails, so a null here
     * means no usable pool.
     */
    private HikariDataSource dataSource;
    private final HikariConfig config;
    private final String databasePath;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Guards dataSource and closed; getConnection, getActiveConnectionCount and beginClose all
     * read or change both under it, so no caller can get a connection from a pool that is being
     * handed off for closing.
     */
    private final Object lifecycleLock = new Object();
    private boolean closed;

    /**
     * Leaves the open and any recovery of a stale lock to H2StartupRecovery, which is given the
     * same cache path that the constructor builds.
     */
    public static EPGDatabase openWithRecovery(String dbName, String reason, boolean allowStaleLockRecovery)
            throws ClassNotFoundException, SQLException {
        String basePath = IPTVBoss.getMainFolder() + "/cache/" + dbName;
        return H2StartupRecovery.openEpgDatabase(dbName, basePath, reason, allowStaleLockRecovery);
    }

    /**
     * Returns null instead of creating anything when the file is missing or empty, when it
     * vanishes while opening, or when it holds no PROGRAMMES table. The open lock is the same
     * object the close methods take for this path, so a close cannot run halfway through this
     * check.
     */
    public static EPGDatabase openExisting(String name)
            throws ClassNotFoundException, SQLException, IOException {
        String base = IPTVBoss.getMainFolder() + "/cache/" + name;
        Path file = Path.of(base + ".mv.db");
        synchronized (H2StartupRecovery.databaseOpenLock(base)) {
            if (!Files.exists(file) || Files.size(file) == 0) return null;

            EPGDatabase database;
            try {
                database = new EPGDatabase(name, true);
            } catch (SQLException e) {
                // A failed open is reported as "no database" only if the file is gone by now,
                // which covers it being removed while this open was running; any other failure is
                // passed up.
                if (!Files.exists(file)) return null;
                throw e;
            }
            // Looks for the table through JDBC metadata in schema PUBLIC. H2 stores unquoted names
            // in upper case, so the name is given in upper case here.
            try (var connection = database.getConnection();
                 var tables = connection.getMetaData().getTables(null, "PUBLIC", "PROGRAMMES", new String[]{"TABLE"})) {
                if (tables.next()) {
                    return database;
                }
            } catch (SQLException | RuntimeException e) {
                database.close();
                throw e;
            }
            // A database without the programmes table is closed before null is returned, so the
            // caller never holds a pool it didn't get.
            database.close();
            return null;
        }
    }

    public EPGDatabase(String name) throws ClassNotFoundException, SQLException {
        this(name, false);
    }

    /**
     * With existingOnly set, IFEXISTS=TRUE is added to the URL so that H2 refuses to create a new
     * file and throws instead, which openExisting relies on.
     */
    private EPGDatabase(String name, boolean existingOnly) throws ClassNotFoundException, SQLException {

        String path = IPTVBoss.getMainFolder();
        final String dbpath = path + "/cache/" + name;
        this.databasePath = dbpath;

        config = new HikariConfig();
        config.setJdbcUrl("jdbc:h2:file:" + dbpath
                + ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;DB_CLOSE_ON_EXIT=FALSE;"
                + "MAX_MEMORY_ROWS=20000;CACHE_SIZE=4096;LAZY_QUERY_EXECUTION=1;");
        if (existingOnly) {
            config.setJdbcUrl(config.getJdbcUrl() + "IFEXISTS=TRUE;");
        }
        config.setUsername("iptvboss");
        config.setPassword("DB_PASSWORD_PLACEHOLDER");
        // One pooled connection with no idle minimum: after 30 seconds unused the pool may drop
        // it, and any second caller of getConnection waits until the first connection is returned.
        config.setMaximumPoolSize(1);
        config.setMinimumIdle(0);
        config.setIdleTimeout(30000);
        config.setPoolName("EPG-" + name);

        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");

        dataSource = new HikariDataSource(config);
        // Borrowing and returning one connection right away makes a bad path or a locked file fail
        // here, in the constructor, rather than on the first query. On failure the field is
        // cleared before the pool is closed, so this object never holds a broken pool.
        try (Connection ignored = dataSource.getConnection()) {
            // Connection created and validated
        } catch (SQLException | RuntimeException e) {
            HikariDataSource failedDataSource = dataSource;
            dataSource = null;
            H2DatabaseLifecycle.closePoolOnly(failedDataSource);
            throw e;
        }
    }

    /**
     * Throws SQLException with SQLState 08003 (connection does not exist) once closed, instead of
     * handing out a connection from a dead pool; the pool call itself runs under lifecycleLock.
     */
    public Connection getConnection() throws SQLException {
        synchronized (lifecycleLock) {
            if (closed || dataSource == null || dataSource.isClosed()) {
                throw new SQLException("EPG database connection pool is closed", "08003");
            }
            return dataSource.getConnection();
        }
    }

    @Override
    public void close() {
        closePoolOnly();
    }

    /**
     * The three close variants share one pattern: take the per-path open lock, then lifecycleLock
     * inside beginClose. Only the first call gets the real pool; later calls pass null on to
     * H2DatabaseLifecycle.
     */
    public void closePoolOnly() {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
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

    public void closeForFileOperation(String reason) {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            HikariDataSource closingDataSource = beginClose();
            H2DatabaseLifecycle.closeForFileOperation(closingDataSource, "EPG database", reason);
        }
    }

    /**
     * Returns null once closed, so callers can tell a closed database from one that has zero
     * active connections.
     */
    public Integer getActiveConnectionCount() {
        synchronized (lifecycleLock) {
            return closed ? null : H2DatabaseLifecycle.getActiveConnectionCount(dataSource);
        }
    }

    /**
     * Marks the object closed and hands the pool to the caller while clearing the field, all under
     * lifecycleLock, so the pool is handed out at most once even with concurrent close calls.
     */
    private HikariDataSource beginClose() {
        synchronized (lifecycleLock) {
            if (closed) {
                return null;
            }
            closed = true;
            HikariDataSource closingDataSource = dataSource;
            dataSource = null;
            return closingDataSource;
        }
    }

    private void errorHandler(Exception e) {
        IPTVBoss.getErrorHandler().handleError(new TextFormatter().setVariable("database", "EPG").format("errors.sqlErrorName"), new TextFormatter().setVariable("database", "EPG").format("errors.sqlErrorMessage"), e);
    }

    /**
     * Runs the H2 SQL script at path inside one transaction. The latch is counted down in finally,
     * so a waiting thread is released on success and on failure alike; failures are only logged
     * and give false.
     */
    public boolean restore(String path, CountDownLatch latch) {
        final String queryBuilder = "RUNSCRIPT FROM ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            connection.setAutoCommit(false);
            preparedStatement.setString(1, path);
            preparedStatement.executeUpdate();
            connection.commit();
            return true;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        } finally {
            latch.countDown();
        }
        return false;
    }

    /**
     * Creates the table with an inline index on epgid, which the MySQL mode accepts, and then a
     * composite index on epgid and entrydate for the lookup that getPrograms runs.
     */
    public void createProgramsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // epgid is indexed
            String table = "CREATE TABLE IF NOT EXISTS PROGRAMMES (" +
                    "epgid VARCHAR, " +
                    "entrydate TIMESTAMP, " +
                    "entryjson VARCHAR, " +
                    "INDEX (epgid)" +
                    ")";
            assert stmt != null;
            stmt.execute(table);
            // Composite index for common query pattern: WHERE epgid = ? AND entrydate >= ?
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_EPG_PROGRAMMES_EPGID_ENTRYDATE ON PROGRAMMES (epgid, entrydate)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewProgram(XMLElement element) {
        addNewPrograms(List.of(element));
    }

    /**
     * Inserts all elements as one JDBC batch and commits only after the whole batch has run. A
     * null or empty list returns at once without touching the pool.
     */
    public void addNewPrograms(List<XMLElement> elements) {
        if (elements == null || elements.isEmpty()) return;
        final String queryBuilder = "INSERT INTO PROGRAMMES (epgid, entrydate, entryjson) VALUES (?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            connection.setAutoCommit(false);
            for (XMLElement element : elements) {
                // The epgid column takes the element's channel attribute, which getPrograms later
                // matches on.
                preparedStatement.setString(1, element.getA().get("channel"));

                // The substrings assume a UTC time string whose first 14 characters are digits
                // laid out as YYYYMMDDhhmmss; for example characters 8 to 9 become the hour. A
                // shorter string throws StringIndexOutOfBoundsException, which is not among the
                // caught types.
                String starttime = Utils.getUTCTime(element.getA().get("start"));
                String sqltimestamp = starttime.substring(0, 4) + "-" + starttime.substring(4, 6) + "-" + starttime.substring(6, 8) + " " +
                        starttime.substring(8, 10) + ":" + starttime.substring(10, 12) + ":" + starttime.substring(12, 14);
                Timestamp timestamp = Timestamp.valueOf(sqltimestamp);
                preparedStatement.setTimestamp(2, timestamp);

                // The full element is stored as Jackson JSON, and getPrograms reads it back with
                // the same mapper.
                String json = mapper.writeValueAsString(element);
                preparedStatement.setString(3, json);
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /**
     * Returns the channel's programmes that start at or after start, oldest first. On an
     * SQLException it returns null, not an empty list. On bad JSON it logs and returns the rows
     * read before that one.
     */
    public ArrayList<XMLElement> getPrograms(String epgid, long start) {

        ArrayList<XMLElement> elements = new ArrayList<>();
        final String queryBuilder = "SELECT entryjson FROM PROGRAMMES WHERE epgid = ? AND entrydate >= ? ORDER BY entrydate;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, epgid);
            // The instant is turned into a UTC wall-clock time so it compares against entrydate,
            // which addNewPrograms fills from UTC time strings.
            preparedStatement.setTimestamp(2, Timestamp.valueOf(java.time.LocalDateTime.ofInstant(getProgramQueryInstant(start), java.time.ZoneOffset.UTC)));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    String json = resultSet.getString(1);
                    XMLElement element = mapper.readValue(json, XMLElement.class);
                    elements.add(element);
                }
            } catch (JsonProcessingException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
        return elements;
    }

    /**
     * Accepts epoch seconds or epoch milliseconds: magnitudes of at least ten billion are read as
     * milliseconds. For example, 1700000000 is read as seconds, and 1700000000000 is over the
     * limit and read as milliseconds.
     */
    static java.time.Instant getProgramQueryInstant(long start) {
        return Math.abs(start) >= 10_000_000_000L
                ? java.time.Instant.ofEpochMilli(start)
                : java.time.Instant.ofEpochSecond(start);
    }

    public void dropProgramsTable() {
        final String queryBuilder = "DROP TABLE IF EXISTS PROGRAMMES";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createEpgChannelsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // epgid is indexed
            String table = "CREATE TABLE IF NOT EXISTS CHANNELS (" +
                    "epgid VARCHAR, " +
                    "names VARCHAR, " +
                    "logo VARCHAR, " +
                    "INDEX (epgid)" +
                    ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Runs without switching off auto-commit, unlike the batch insert, so each channel row is
     * stored by its own statement.
     */
    public void addNewChannel(XMLChannel channel) {
        final String queryBuilder = "INSERT INTO CHANNELS (epgid, names, logo) VALUES (?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getId());
            preparedStatement.setString(2, channel.getStringNames());
            preparedStatement.setString(3, channel.getLogo());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropChannelsTable() {
        final String queryBuilder = "DROP TABLE IF EXISTS CHANNELS";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Builds XMLChannel objects from every CHANNELS row; column positions are looked up by name
     * once, before the loop.
     */
    public ArrayList<XMLChannel> getChannels() {

        ArrayList<XMLChannel> channels = new ArrayList<>();
        final String queryBuilder = "SELECT * FROM CHANNELS;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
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
                    // The stored names string is split on ':' back into a list; a null value
                    // throws NullPointerException, which this method does not catch.
                    String[] namesArray = names.split(":");
                    ArrayList<String> channelNames = new ArrayList<>(Arrays.asList(namesArray));
                    channel.setNames(channelNames);
                    channels.add(channel);
                }
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
        return channels;
    }

    public void createEpgLangsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LANGS (" +
                    "language VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewLang(String lang) {
        final String queryBuilder = "INSERT INTO LANGS (language) VALUES (?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, lang);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropLangsTable() {
        final String queryBuilder = "DROP TABLE IF EXISTS LANGS";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Returns each stored language once, in the order first read, and null if the query fails.
     */
    public ArrayList<String> getEpgLanguages() {

        ArrayList<String> langs = new ArrayList<>();
        final String queryBuilder = "SELECT * FROM LANGS;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int langCol = resultSet.findColumn("language");


                while (resultSet.next()) {
                    String lang = resultSet.getString(langCol);
                    // Duplicates are dropped with a linear contains check, because the LANGS table
                    // has no unique constraint and addNewLang inserts without checking.
                    if (!langs.contains(lang)) {
                        langs.add(lang);
                    }
                }
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
        return langs;
    }
}
