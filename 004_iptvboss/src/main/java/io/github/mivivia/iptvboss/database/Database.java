/*
 * Runs an H2 file database in MySQL mode behind a HikariCP pool, and provides connections, backup
 * and restore, an owner identifier, user external IDs and added columns. xcMutation keeps one
 * transaction per thread in a thread local, and getConnection hands nested callers a proxy of that
 * connection, so all their work commits or rolls back together before the XC caches are
 * invalidated. lifecycleLock ties the closed flag to the current pool, so a close cannot race with
 * connection acquisition. AED cleanup scopes count nesting per thread and hold back orphan
 * deletion until the outermost scope closes. readStrict counts nesting per thread, and while the
 * count is above zero read failures throw StrictReadException instead of going to errorHandler.
 */
package io.github.mivivia.iptvboss.database;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

public class Database {

    /**
     * Built from readLayoutSourceIds; it is invalidated after a committed XC mutation that set
     * layoutSourceMutation, and when the database begins closing.
     */
    private final LayoutSourceIds layoutSourceIds = new LayoutSourceIds(this::readLayoutSourceIds);
    /**
     * Per-thread flag that xcMutation reads only after a successful commit; xcMutation's finally
     * block always removes it, so it never carries over to the next transaction on the thread.
     */
    private final ThreadLocal<Boolean> layoutSourceMutation = new ThreadLocal<>();
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);

    public AedOutputIds getAedOutputIds() {
        return aedOutputIds;
    }

    public void prepareAedOutputIds() {
        aedOutputIds.prepare();
    }

    private final XcStreamIds xcStreamIds = new XcStreamIds(this);

    public XcStreamIds getXcStreamIds() {
        return xcStreamIds;
    }

    private final XcUserLayoutPasswords xcPasswords =
            new XcUserLayoutPasswords(this);

    public XcUserLayoutPasswords getXcPasswords() {
        return xcPasswords;
    }

    /**
     * Non-null only while this thread is inside xcMutation; while it is set, getConnection returns
     * a proxy of this connection instead of a pooled one.
     */
    private final ThreadLocal<Connection> xcMutationConnection = new ThreadLocal<>();
    private static final int H2_DATABASE_EXCLUSIVE_MODE_ERROR = 90135;
    private static final int H2_DATABASE_CLOSED_ERROR = 90098;
    private static final String SQL_STATE_CONNECTION_DOES_NOT_EXIST = "08003";
    private static final String CLOSED_POOL_MESSAGE = "Database connection pool is closed";
    private static final int BOSS_SPORTS_RETRY_ATTEMPTS = 3;
    private static final long BOSS_SPORTS_RETRY_DELAY_MS = 250L;
    /**
     * Fifty-two hours in milliseconds: 52 * 60 * 60 * 1000 = 187,200,000.
     */
    private static final long AED_EVENT_RETENTION_MILLIS = 52L * 60L * 60L * 1000L;
    private static final int XC_CHANNEL_LOOKUP_BATCH_SIZE = 250;

    /**
     * Volatile so that unlocked readers such as logPoolSnapshot see the latest pool; checks that
     * must agree with closed read it under lifecycleLock.
     */
    private volatile HikariDataSource dataSource;

    public boolean isXcMutationActive() {
        return xcMutationConnection.get() != null;
    }

    /**
     * Runs the supplier in one transaction on this thread. A nested call runs directly inside the
     * outer transaction, so only the outermost call commits, rolls back and refreshes the caches.
     */
    public <T> T xcMutation(Supplier<T> mutation) {
        if (isXcMutationActive()) {
            return mutation.get();
        }
        xcStreamIds.initialize();
        // Both monitors are taken in this order, xcPasswords then xcStreamIds; other code that
        // holds both must use the same order.
        synchronized (xcPasswords) {
            synchronized (xcStreamIds) {
                try (Connection connection = getConnection()) {
                    connection.setAutoCommit(false);
                    // Set after auto-commit is turned off, so every getConnection call made by the
                    // supplier on this thread shares this uncommitted transaction.
                    xcMutationConnection.set(connection);
                    T result;
                    try {
                        result = mutation.get();
                        connection.commit();
                        // Layout source IDs are dropped only once the commit has succeeded; a
                        // rolled-back change leaves them as they were.
                        if (Boolean.TRUE.equals(layoutSourceMutation.get()))
                            layoutSourceIds.invalidate();
                    } catch (RuntimeException | Error error) {
                        // The transaction is rolled back and the same throwable is rethrown; a
                        // Supplier cannot throw checked exceptions, so only runtime exceptions and
                        // errors reach this catch.
                        connection.rollback();
                        throw error;
                    } finally {
                        // Cleared whether the transaction succeeded or failed, so later
                        // getConnection calls on this thread go back to the pool.
                        xcMutationConnection.remove();
                        layoutSourceMutation.remove();
                    }
                    // This line is reached only after a commit, because a failure rethrows above,
                    // so the caches are never refreshed from rolled-back data.
                    xcStreamIds.invalidate();
                    // Passwords are reloaded only if they were already loaded; nothing is loaded
                    // eagerly here.
                    if (xcPasswords.ready()) xcPasswords.refresh();
                    return result;
                } catch (SQLException e) {
                    throw new IllegalStateException("XC user transaction failed", e);
                }
            }
        }
    }

    /**
     * Guards closed and dataSource together, so no thread sees a closed flag paired with a pool
     * that is still current.
     */
    private final Object lifecycleLock = new Object();

    /**
     * Serializes batch orphan cleanup across threads.
     */
    private final Object aedPersistenceLock = new Object();
    private volatile boolean aedSchemaFailed;
    /**
     * Present only while this thread has at least one open cleanup scope.
     */
    private final ThreadLocal<AedCleanupState> aedCleanupState = new ThreadLocal<>();

    /**
     * depth counts nested scopes on one thread; pending records that some committed change asked
     * for orphan collection during the batch.
     */
    private static final class AedCleanupState {
        int depth;
        boolean pending;
    }

    /**
     * Nested calls on one thread share one state. For example, two nested calls raise depth to 2,
     * the inner close lowers it to 1 and returns, and only the outer close runs the cleanup.
     */
    public AedCleanupScope beginAedCleanupBatch() {
        AedCleanupState state = aedCleanupState.get();
        if (state == null) {
            state = new AedCleanupState();
            aedCleanupState.set(state);
        }
        state.depth++;
        return new AedCleanupScope(state);
    }

    public final class AedCleanupScope implements AutoCloseable {
        private final AedCleanupState state;
        private boolean closed;

        private AedCleanupScope(AedCleanupState state) {
            this.state = state;
        }

        @Override
        public void close() {
            // A second close of the same scope does nothing, so depth is never decremented twice.
            if (closed) return;
            closed = true;
            if (--state.depth != 0) return;
            // Removed before the cleanup runs, so later AED writes on this thread collect orphans
            // immediately again.
            aedCleanupState.remove();
            // When nothing asked for collection during the batch, the close does no database work.
            if (!state.pending) return;
            long started = System.nanoTime();
            synchronized (aedPersistenceLock) {
                try (Connection connection = getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        // The deletion runs in its own transaction; the cache is invalidated only
                        // when at least one row was deleted.
                        int deleted = collectOrphanedAedEvents(connection);
                        connection.commit();
                        if (deleted > 0) AedResolutionContext.invalidateCache();
                        if (io.github.mivivia.iptvboss.IPTVBoss.getMainLogger() != null) {
                            io.github.mivivia.iptvboss.IPTVBoss.getMainLogger().write(
                                    "AED batch cleanup | elapsedMs="
                                            + ((System.nanoTime() - started) / 1_000_000)
                                            + " | deletedEvents=" + deleted,
                                    io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
                        }
                    } catch (SQLException e) {
                        // The partial work is rolled back before the failure goes to errorHandler.
                        rollbackQuietly(connection);
                        errorHandler(e);
                    }
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }
    }

    /**
     * Deletes REGEX-origin events whose key is not referenced by any assignment and returns the
     * number deleted. The IS NOT NULL filter matters: NOT IN against a set that contains NULL
     * matches no rows, which would disable the cleanup.
     */
    private int collectOrphanedAedEvents(Connection connection) throws SQLException {
        String cleanup = "DELETE FROM AED_EVENTS WHERE origin = 'REGEX' "
                + "AND event_key NOT IN (SELECT event_key FROM AED_CHANNEL_ASSIGNMENTS "
                + "WHERE event_key IS NOT NULL)";
        try (PreparedStatement statement = connection.prepareStatement(cleanup)) {
            return statement.executeUpdate();
        }
    }

    /**
     * Outside a batch, orphans are deleted at once on the caller's connection and inside its
     * transaction; inside a batch they are left for the scope's close.
     */
    private void collectAedOrphansUnlessBatched(Connection connection) throws SQLException {
        if (aedCleanupState.get() == null) collectOrphanedAedEvents(connection);
    }

    /**
     * Marks the batch pending only when a batch is open and collection was asked for; the
     * resolution cache is invalidated on every call.
     */
    private void aedStateCommitted(boolean collectOrphans) {
        AedCleanupState state = aedCleanupState.get();
        if (state != null && collectOrphans) state.pending = true;
        AedResolutionContext.invalidateCache();
    }

    /**
     * Nesting depth of readStrict on this thread; 0 means failures go to errorHandler.
     */
    private final ThreadLocal<Integer> strictReadDepth = ThreadLocal.withInitial(() -> 0);
    /**
     * Set to TRUE only while loadEpgSourcesStrict runs on this thread; otherwise it holds the
     * previous value or is absent.
     */
    private final ThreadLocal<Boolean> strictEpgLoad = new ThreadLocal<>();
    /**
     * Set once by beginClose; no shown code sets it back to false.
     */
    private volatile boolean closed;

    /**
     * Carries the layout and channel IDs whose combination already exists, with the SQL failure as
     * the cause.
     */
    public static final class LayoutChannelIdConflictException extends RuntimeException {
        private final int layoutId;
        private final int channelId;

        public LayoutChannelIdConflictException(int layoutId, int channelId, SQLException cause) {
            super("Layout-channel ID " + channelId + " already exists in layout " + layoutId, cause);
            this.layoutId = layoutId;
            this.channelId = channelId;
        }

        public int layoutId() {
            return layoutId;
        }

        public int channelId() {
            return channelId;
        }
    }

    /**
     * Declares no checked exceptions, so a strict read reports failure through
     * StrictReadException.
     */
    @FunctionalInterface
    public interface StrictReadOperation<T> {
        T read();
    }

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * The "uuuu" pattern is the proleptic year, which the formatter uses without an era field.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    private final HikariConfig config;

    private void markGuiBackupDirty(String reason) {
        io.github.mivivia.iptvboss.IPTVBoss.markGuiBackupDirty(reason);
    }

    /**
     * Opening and any stale-lock handling are left to H2StartupRecovery.
     */
    public static Database openWithRecovery(String dbPath, String reason,
                                            boolean allowStaleLockRecovery)
            throws SQLException {
        return H2StartupRecovery.openMainDatabase(
                dbPath, reason, allowStaleLockRecovery);
    }

    /**
     * Defaults to a pool of 4 connections with the role "serving-main".
     */
    public Database(String dbPath) throws SQLException {
        this(dbPath, 4);
    }

    public Database(String dbPath, int maximumPoolSize) throws SQLException {
        this(dbPath, maximumPoolSize, "serving-main");
    }

    public Database(String dbPath, int maximumPoolSize, String poolRole) throws SQLException {
        try {
            config = new HikariConfig();
            DatabasePoolDiagnostics.configure(config, poolRole);
            // AUTO_SERVER lets another process open the same file, and DB_CLOSE_ON_EXIT=FALSE
            // stops H2's shutdown hook from closing the database, so closing is left to the close
            // methods here.
            config.setJdbcUrl("jdbc:h2:file:" + dbPath +
                    ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;DB_CLOSE_ON_EXIT=FALSE;MAX_MEMORY_ROWS=20000;CACHE_SIZE=4096;LAZY_QUERY_EXECUTION=1;");
            config.setUsername("user");
            config.setPassword("pass");
            // A size of 0 or less is raised to 1, so the pool can always hand out a connection.
            config.setMaximumPoolSize(Math.max(1, maximumPoolSize));
            config.setMinimumIdle(1);
            config.setIdleTimeout(30000);
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");

            // Initialize HikariCP datasource
            dataSource = new HikariDataSource(config);
        } catch (HikariPool.PoolInitializationException e) {
            throw e;
        }

        // Test connection
        Connection connection = getConnection();
        if (connection != null) {
            connection.close();
        } else {
            throw new SQLException("Failed to connect to database");
        }
    }

    /**
     * Inside xcMutation this returns a proxy of the thread's transaction. Otherwise the current
     * pool is read under the lock, but the connection is taken outside it, so a slow pool wait
     * never blocks close.
     */
    public Connection getConnection() throws SQLException {
        Connection transaction = xcMutationConnection.get();
        if (transaction != null) {
            return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class[] { Connection.class },
                    (proxy, method, args) -> {
                        // Closing, committing, rolling back and changing auto-commit are ignored,
                        // so a caller's try-with-resources or its own commit cannot end the shared
                        // transaction; xcMutation alone owns those calls.
                        if (Set.of("close", "commit", "rollback", "setAutoCommit")
                                .contains(method.getName())) {
                            return null;
                        }
                        try {
                            return method.invoke(transaction, args);
                        } catch (InvocationTargetException e) {
                            // The reflective wrapper is removed, so callers see the real
                            // SQLException instead of InvocationTargetException.
                            throw e.getCause();
                        }
                    });
        }
        HikariDataSource acquiring;
        synchronized (lifecycleLock) {
            if (closed || dataSource == null || dataSource.isClosed()) {
                throw new SQLException(CLOSED_POOL_MESSAGE, SQL_STATE_CONNECTION_DOES_NOT_EXIST);
            }
            acquiring = dataSource;
        }
        long started = System.nanoTime();
        Connection connection;
        try {
            connection = acquiring.getConnection();
        } catch (SQLException e) {
            DatabasePoolDiagnostics.log(
                    acquiring,
                    "connection-acquisition",
                    "failed",
                    started);
            // If the pool was closed or replaced during the wait, the failure is reported as a
            // closed pool with SQL state 08003, and the original exception is kept as the cause.
            synchronized (lifecycleLock) {
                if (closed || dataSource != acquiring || acquiring.isClosed()) {
                    throw new SQLException(
                            CLOSED_POOL_MESSAGE,
                            SQL_STATE_CONNECTION_DOES_NOT_EXIST,
                            e);
                }
            }
            throw e;
        }

        // A close can happen between acquisition and return, so the check is repeated; the new
        // connection is handed back, and any failure closing it is added as suppressed.
        synchronized (lifecycleLock) {
            if (closed || dataSource != acquiring || acquiring.isClosed()) {
                SQLException retired = new SQLException(
                        CLOSED_POOL_MESSAGE,
                        SQL_STATE_CONNECTION_DOES_NOT_EXIST);
                try {
                    connection.close();
                } catch (SQLException closeFailure) {
                    retired.addSuppressed(closeFailure);
                }
                throw retired;
            }
        }
        return connection;
    }

    public void logPoolSnapshot(String operation, String outcome, long started) {
        DatabasePoolDiagnostics.log(dataSource, operation, outcome, started);
    }

    /**
     * The previous flag is restored afterwards rather than cleared, so a nested call does not
     * erase an outer call's setting.
     */
    public void loadEpgSourcesStrict() {
        Boolean previous = strictEpgLoad.get();
        strictEpgLoad.set(Boolean.TRUE);
        try {
            readStrict(() -> {
                loadBossEpgSources();
                loadCustomEpgSources();
                return null;
            });
        } finally {
            if (previous == null) strictEpgLoad.remove();
            else strictEpgLoad.set(previous);
        }
    }

    /**
     * Example: an outer call sets depth 1 and an inner call sets 2; the inner finally restores 1,
     * and the outer finally removes the thread local.
     */
    public <T> T readStrict(StrictReadOperation<T> operation) {
        int previousDepth = strictReadDepth.get();
        strictReadDepth.set(previousDepth + 1);
        try {
            return operation.read();
        } finally {
            if (previousDepth == 0) strictReadDepth.remove();
            else strictReadDepth.set(previousDepth);
        }
    }

    public static final class StrictReadException extends RuntimeException {
        public StrictReadException(Throwable cause) {
            super("Strict database read failed", cause);
        }
    }

    /**
     * Inside readStrict the failure is thrown to the caller; outside it, the failure is passed to
     * errorHandler.
     */
    private void handleStrictReadFailure(Exception exception) {
        if (strictReadDepth.get() > 0) throw new StrictReadException(exception);
        errorHandler(exception);
    }

    public void close() {
        xcPasswords.close();
        closePoolOnly();
    }

    public void closePoolOnly() {
        HikariDataSource closingDataSource = beginClose();
        H2DatabaseLifecycle.closePoolOnly(closingDataSource);
    }

    public void closeForApplicationExit() {
        HikariDataSource closingDataSource = beginClose();
        H2DatabaseLifecycle.closeForApplicationExit(closingDataSource, "main database");
    }

    public void closeForFileOperation(String reason) {
        HikariDataSource closingDataSource = beginClose();
        H2DatabaseLifecycle.closeForFileOperation(closingDataSource, "main database", reason);
    }

    public boolean isOpen() {
        synchronized (lifecycleLock) {
            return !closed && dataSource != null && !dataSource.isClosed();
        }
    }

    /**
     * The caches are cleared before the lock is taken. Only the first call gets the live pool;
     * every later call gets null and changes no state.
     */
    private HikariDataSource beginClose() {
        aedOutputIds.clear();
        xcStreamIds.clear();
        xcPasswords.close();
        synchronized (lifecycleLock) {
            if (closed) {
                return null;
            }
            closed = true;
            layoutSourceIds.invalidate();
            HikariDataSource closingDataSource = dataSource;
            dataSource = null;
            return closingDataSource;
        }
    }

    /**
     * Returns the number of active connections to the database.
     *
     * @return the number of active connections to the database, or null once closed
     */
    public Integer getActiveConnectionCount() {
        // Read under the lock, so the count is never taken from a pool that a concurrent close has
        // already detached.
        synchronized (lifecycleLock) {
            return closed ? null : H2DatabaseLifecycle.getActiveConnectionCount(dataSource);
        }
    }

    /**
     * Writes an SQL script of the database to the given path. A SQLException is logged rather than
     * thrown, and the latch is counted down on success and on SQLException alike.
     */
    public void scriptTo(String path, CountDownLatch latch) {
        String sql = "SCRIPT TO ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            connection.setAutoCommit(false);
            preparedStatement.setString(1, path);
            preparedStatement.executeQuery();
            connection.commit();
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        latch.countDown();
    }

    public void restore(String path, CountDownLatch latch) {
        // The aedOutputIds monitor keeps these clears and the restore together; the ID caches are
        // cleared before the data is replaced.
        synchronized (aedOutputIds) {
            aedOutputIds.clear();
            xcStreamIds.clear();
            restoreWithOutputIds(path, latch);
        }
    }

    /**
     * Drops every object and then runs the script on one connection, in that order, so the
     * restored data never mixes with what was there before.
     */
    private void restoreWithOutputIds(String path, CountDownLatch latch) {
        String restore = "RUNSCRIPT FROM ?";
        String clearData = "DROP ALL OBJECTS";

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             PreparedStatement preparedStatement = connection.prepareStatement(restore)) {

            // Start transaction
            connection.setAutoCommit(false);

            // Drop all existing data before restore
            statement.execute(clearData);

            // Bind parameters
            preparedStatement.setString(1, path);

            // Execute restore
            preparedStatement.executeUpdate();

            // Commit the transaction after successful restore
            connection.commit();

        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        latch.countDown();
    }

    /**
     * Same steps as restore, but a failure propagates to the caller as SQLException, and there is
     * no latch.
     */
    public void restoreStrict(String path) throws SQLException {
        synchronized (aedOutputIds) {
            aedOutputIds.clear();
            xcStreamIds.clear();
            restoreStrictWithOutputIds(path);
        }
    }

    private void restoreStrictWithOutputIds(String path) throws SQLException {
        try (Connection connection = getConnection();
                Statement statement = connection.createStatement();
                PreparedStatement preparedStatement = connection.prepareStatement(
                        "RUNSCRIPT FROM ?")) {
            connection.setAutoCommit(false);
            statement.execute("DROP ALL OBJECTS");
            preparedStatement.setString(1, path);
            preparedStatement.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Writes a backup to the given path; a failure is logged at INFO and not rethrown, so the
     * caller cannot tell that it failed.
     */
    public void backup(String path) {
        String backup = "BACKUP TO ?";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(backup)) {

            // Start transaction
            connection.setAutoCommit(false);

            // Bind backup path
            preparedStatement.setString(1, path);

            // Execute backup
            preparedStatement.executeUpdate();

            // Commit the transaction after successful backup
            connection.commit();

        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Creates the OWNER table in the database that stores the database identifier.
     */
    public void createDatabaseIdentifier() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);

            // IF NOT EXISTS makes repeated calls harmless once the table exists.
            String table = "CREATE TABLE IF NOT EXISTS OWNER (uuid VARCHAR);";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Gives every user with a null or empty external_id a new random UUID. The updates are queued
     * in one batch while the rows are read, and no users means an empty batch.
     */
    private void backfillExternalUserIds() {
        String select = "SELECT user_number FROM USERS WHERE external_id IS NULL OR external_id = ''";
        String update = "UPDATE USERS SET external_id = ? WHERE user_number = ?";
        try (
                Connection connection = getConnection(); PreparedStatement query = connection.prepareStatement(select); ResultSet rows = query.executeQuery(); PreparedStatement write = connection.prepareStatement(update)) {
            while (rows.next()) {
                write.setString(1, UUID.randomUUID().toString());
                write.setInt(2, rows.getInt(1));
                write.addBatch();
            }
            write.executeBatch();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Returns null both for an unknown user number and after a failure has gone to errorHandler.
     */
    public String getExternalUserId(int userNumber) {
        String query = "SELECT external_id FROM USERS WHERE user_number = ?";
        try (
                Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setInt(1, userNumber);
            try (ResultSet row = statement.executeQuery()) {
                if (row.next()) {
                    return row.getString(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    /**
     * A null or blank ID returns null without querying; otherwise the user is loaded by number
     * with getUser.
     */
    public User getUserByExternalId(String externalId) {
        if (externalId == null || externalId.isBlank()) {
            return null;
        }
        String query = "SELECT user_number FROM USERS WHERE external_id = ?";
        try (
                Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, externalId);
            try (ResultSet row = statement.executeQuery()) {
                return row.next() ? getUser(row.getInt(1)) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    /**
     * Returns true only when exactly one row changed, so an unknown user number gives false.
     */
    public boolean setExternalUserId(int userNumber, String externalId) {
        String update = "UPDATE USERS SET external_id = ? WHERE user_number = ?";
        try (
                Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(update)) {
            statement.setString(1, externalId);
            statement.setInt(2, userNumber);
            return statement.executeUpdate() == 1;
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }


    /**
     * Retrieves the identifier from the OWNER table in the database.
     * If the identifier does not exist, it will generate a new one.
     */
    public String loadIdentifier() {
        String identity = "";
        String query = "SELECT * FROM OWNER ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet rs = preparedStatement.executeQuery()) {
            // If several rows exist, the last one read becomes the identifier.
            while (rs.next()) {
                identity = rs.getString(1);
            }
            if (identity.isEmpty()) {
                // With no row, an identifier is inserted and the table read again, so the second
                // pass returns the new UUID.
                createIdentifier();
                return loadIdentifier();
            } else {
                return identity;
            }
        } catch (SQLException e) {
            errorHandler(e);

        }
        return "";
    }

    /**
     * Creates a new identifier and inserts it into the OWNER table in the database.
     */
    public void createIdentifier() {
        // Inserts a new row on every call; it does not check for an existing row.
        String query = "INSERT INTO OWNER (uuid) VALUES (?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            String uuid = UUID.randomUUID().toString();
            preparedStatement.setString(1, uuid);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }


    /**
     * Updates the specified table in the database with a new column if it doesn't already exist.
     * This method checks if the column exists before adding it to avoid errors.
     *
     * @param tablename  The name of the table to update.
     * @param columnName The name of the column to add.
     * @param columnType The type of the column to add (e.g., VARCHAR, INT).
     * @param def        The default value for the new column (can be null).
     */
    public void updateTable(String tablename, String columnName, String columnType, String def) {
        // Adds the column only when it is missing. The parts are joined as raw SQL text, so def
        // must already be an SQL literal: updateTable("USERS", "external_id", "VARCHAR", null)
        // runs "ALTER TABLE USERS ADD external_id VARCHAR", and a def of "0" appends " default 0".
        if (!tableColumnExists(tablename, columnName)) {
            try (Connection connection = getConnection();
                 Statement stmt = connection.createStatement()) {
                connection.setAutoCommit(false);

                // Base SQL for adding a new column
                String addColumn = "ALTER TABLE " + tablename + " ADD " + columnName + " " + columnType;

                // If a default value is specified, append it to the SQL
                if (def != null && !def.isEmpty()) {
                    addColumn += " default " + def;
                }

                // Execute the alter table statement
                assert stmt != null;
                stmt.execute(addColumn);
                connection.commit();

            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

}
