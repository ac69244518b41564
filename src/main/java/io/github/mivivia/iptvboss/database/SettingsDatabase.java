package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * The legacy standalone settings database (db/settings under the main folder). It is opened only
 * to copy its SETTINGS rows into the main database, after which the file is deleted. Once closed,
 * an instance cannot be reopened.
 */
public class SettingsDatabase {

    private HikariDataSource dataSource;
    private final String databasePath;
    private final Object lifecycleLock = new Object();
    private boolean closed;

    /**
     * Opens the settings database through the H2 startup recovery.
     *
     * @param basePath database path without the ".mv.db" extension
     * @param reason reason passed to the recovery
     * @param allowStaleLockRecovery whether stale lock recovery is allowed
     * @return a connected settings database
     */
    public static SettingsDatabase openWithRecovery(String basePath, String reason, boolean allowStaleLockRecovery)
            throws ClassNotFoundException, SQLException {
        return H2StartupRecovery.openSettingsDatabase(basePath, reason, allowStaleLockRecovery);
    }

    public SettingsDatabase(String basePath) throws SQLException {
        databasePath = basePath;
        HikariConfig config = new HikariConfig();
        DatabasePoolDiagnostics.configure(config, "settings");
        config.setJdbcUrl("jdbc:h2:file:" + basePath +
                ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;DB_CLOSE_ON_EXIT=FALSE;");
        config.setUsername("user");
        config.setPassword("pass");
        config.setMaximumPoolSize(1);
        config.setMinimumIdle(0);
        config.setIdleTimeout(30000);
        dataSource = H2DatabaseLifecycle.openPool(config);
    }

    public Connection getConnection() throws SQLException {
        synchronized (lifecycleLock) {
            if (closed || dataSource == null || dataSource.isClosed()) {
                throw new SQLException("Settings database connection pool is closed", "08003");
            }
            return dataSource.getConnection();
        }
    }

    /**
     * Same table as the main database's SETTINGS: a name and a value, without a key.
     */
    public void createSettingsTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR, varvalue VARCHAR)");
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Reads every setting keyed by name; when a name repeats, the row read last wins.
     */
    public HashMap<String, String> getVariables() {
        HashMap<String, String> variables = new HashMap<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT name, varvalue FROM SETTINGS");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                variables.put(resultSet.getString(1), resultSet.getString(2));
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return variables;
    }

    /**
     * @return the value of the first row with this name, or null when there is none
     */
    public String getVariable(String name) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT varvalue FROM SETTINGS WHERE name = ?")) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
    }

    /**
     * Shuts the database down before its file is deleted or replaced.
     */
    public void closeForFileOperation(String reason) {
        synchronized (H2StartupRecovery.databaseOpenLock(databasePath)) {
            HikariDataSource closingDataSource;
            synchronized (lifecycleLock) {
                if (closed) return;
                closed = true;
                closingDataSource = dataSource;
                dataSource = null;
            }
            H2DatabaseLifecycle.closeForFileOperation(closingDataSource, "settings database", reason);
        }
    }
}
