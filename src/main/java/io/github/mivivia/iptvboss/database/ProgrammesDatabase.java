package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connection pool over the programmes database (db/programmes under the main folder), which holds
 * the PROGRAMMES table that older versions kept in the main database. The file may be replaced by
 * a newer copy from the cache folder, so the instance is closed before that and a new one opened
 * afterwards; once closed, an instance cannot be reopened.
 */
public class ProgrammesDatabase {

    private volatile HikariDataSource dataSource;
    private final String databasePath;
    private final Object lifecycleLock = new Object();
    private boolean closed;

    /**
     * Opens the programmes database through the H2 startup recovery.
     *
     * @param basePath database path without the ".mv.db" extension
     * @param reason reason passed to the recovery
     * @param allowStaleLockRecovery whether stale lock recovery is allowed
     * @return a connected programmes database
     */
    public static ProgrammesDatabase openWithRecovery(String basePath, String reason, boolean allowStaleLockRecovery)
            throws ClassNotFoundException, SQLException {
        return H2StartupRecovery.openProgrammesDatabase(basePath, reason, allowStaleLockRecovery);
    }

    public ProgrammesDatabase(String basePath) throws SQLException {
        databasePath = basePath;
        HikariConfig config = new HikariConfig();
        DatabasePoolDiagnostics.configure(config, "programmes");
        config.setJdbcUrl("jdbc:h2:file:" + basePath +
                ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;DB_CLOSE_ON_EXIT=FALSE;MAX_MEMORY_ROWS=20000;CACHE_SIZE=4096;LAZY_QUERY_EXECUTION=1;");
        config.setUsername("user");
        config.setPassword("pass");
        // No idle connection is kept, so the file is not held open between uses and can be
        // replaced by a newer copy.
        config.setMaximumPoolSize(4);
        config.setMinimumIdle(0);
        config.setIdleTimeout(30000);
        dataSource = H2DatabaseLifecycle.openPool(config);
    }

    public Connection getConnection() throws SQLException {
        HikariDataSource current;
        synchronized (lifecycleLock) {
            if (closed || dataSource == null || dataSource.isClosed()) {
                throw new SQLException("Programmes database connection pool is closed", "08003");
            }
            current = dataSource;
        }
        return current.getConnection();
    }

    /**
     * Creates PROGRAMMES with the same layout as the EPG cache's table, so a guide copied in from
     * the cache folder and one created here read alike.
     */
    public void createEpgProgrammingTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            stmt.execute("CREATE TABLE IF NOT EXISTS PROGRAMMES (epgid VARCHAR, entrydate TIMESTAMP, entryjson VARCHAR, INDEX (epgid))");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_EPG_PROGRAMMES_EPGID_ENTRYDATE "
                    + "ON PROGRAMMES (epgid, entrydate)");
            connection.commit();
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    public void logPoolSnapshot(String operation, String outcome, long started) {
        DatabasePoolDiagnostics.log(dataSource, operation, outcome, started);
    }

    public void closePoolOnly() {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            H2DatabaseLifecycle.closePoolOnly(beginClose());
        }
    }

    public void closeForApplicationExit() {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            H2DatabaseLifecycle.closeForApplicationExit(beginClose(), "programmes database");
        }
    }

    public void closeForFileOperation(String reason) {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            H2DatabaseLifecycle.closeForFileOperation(beginClose(), "programmes database", reason);
        }
    }

    /**
     * @return the active connection count, or null once closed
     */
    public Integer getActiveConnectionCount() {
        synchronized (lifecycleLock) {
            return closed ? null : H2DatabaseLifecycle.getActiveConnectionCount(dataSource);
        }
    }

    /**
     * Only the first call gets the pool; later calls get null, so every close is idempotent.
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
}
