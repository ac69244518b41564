package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes the HikariCP pools that sit over the H2 files. closePoolOnly releases only this client's
 * pooled connections; the two other close paths first run SHUTDOWN, so H2 closes the database
 * file itself even while another process is attached through AUTO_SERVER. Every method accepts
 * null, which is what the callers' beginClose hands over on a second close.
 */
final class H2DatabaseLifecycle {

    private H2DatabaseLifecycle() {
    }

    /**
     * Starts a pool on the config and borrows one connection to verify that it reaches the
     * database; when that fails the pool is closed again and the error rethrown.
     */
    static HikariDataSource openPool(HikariConfig config) throws SQLException {
        HikariDataSource dataSource = new HikariDataSource(config);
        try (Connection connection = dataSource.getConnection()) {
            // Opening a connection verifies that the pool can reach the database.
        } catch (SQLException | RuntimeException error) {
            closePoolOnly(dataSource);
            throw error;
        }
        return dataSource;
    }

    static void closePoolOnly(HikariDataSource dataSource) {
        if (dataSource == null || dataSource.isClosed()) {
            return;
        }
        dataSource.close();
    }

    static void closeForApplicationExit(HikariDataSource dataSource, String databaseName) {
        shutdownAndClose(dataSource, databaseName, "application exit");
    }

    static void closeForFileOperation(HikariDataSource dataSource, String databaseName, String reason) {
        shutdownAndClose(dataSource, databaseName, reason);
    }

    /**
     * Reads the pool's active connection count.
     *
     * @return the count, or null when the pool is missing, closed or not started yet
     */
    static Integer getActiveConnectionCount(HikariDataSource dataSource) {
        if (dataSource == null || dataSource.isClosed()) {
            return null;
        }
        HikariPoolMXBean pool = dataSource.getHikariPoolMXBean();
        return pool == null ? null : pool.getActiveConnections();
    }

    /**
     * The pool is closed even when SHUTDOWN fails, so the caller never keeps a half-closed pool.
     */
    private static void shutdownAndClose(HikariDataSource dataSource, String databaseName, String reason) {
        if (dataSource == null || dataSource.isClosed()) {
            return;
        }
        Integer active = getActiveConnectionCount(dataSource);
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            log("H2 shutdown of " + databaseName + " during " + reason + " failed: "
                    + H2StartupRecovery.describeFailure(e));
        } finally {
            dataSource.close();
        }
        log("Closed " + databaseName + " during " + reason + " | activeConnections=" + active);
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
