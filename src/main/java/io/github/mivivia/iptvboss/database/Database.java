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
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossSportsDataset;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.epg.events.SportsListing;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedEventCandidateRow;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.sources.Channel;
import java.util.HashMap;
import java.util.stream.Collectors;
import io.github.mivivia.iptvboss.epg.events.AedDataSnapshot;
import io.github.mivivia.iptvboss.sources.Category;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.function.Function;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import java.sql.ResultSetMetaData;
import com.fasterxml.jackson.core.JsonProcessingException;
import io.github.mivivia.iptvboss.sources.SourceSyncDiagnostics;
import java.util.TreeMap;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.HexFormat;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.epg.BossEPGSource;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.boss.BossExportStore;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.DeserializationFeature;
import io.github.mivivia.iptvboss.epg.NewTag;



public class Database {

    /**
     * Handed readLayoutSourceIds as its loader; get(layoutId) answers reads made outside an XC
     * mutation, and invalidate() is called after writes so the next get reloads from the tables.
     */
    private final LayoutSourceIds layoutSourceIds = new LayoutSourceIds(this::readLayoutSourceIds);
    /**
     * Per-thread flag that xcMutation reads only after a successful commit; xcMutation's finally
     * block always removes it, so it never carries over to the next transaction on the thread.
     */
    private final ThreadLocal<Boolean> layoutSourceMutation = new ThreadLocal<>();

    /**
     * Holds output ids and also serves as the monitor for channel inserts and Basic Dummy repair.
     * It receives this Database while the instance is still being constructed, so its constructor
     * must not rely on mapper, which is assigned after it.
     */
    private final AedOutputIds aedOutputIds = new AedOutputIds( this );

    public AedOutputIds getAedOutputIds() {
        return aedOutputIds;
    }

    public void prepareAedOutputIds() {
        aedOutputIds.prepare();
    }

    /**
     * Shared XC stream id tracker, built with a back reference to this Database;
     * addNewLayoutChannel initializes it, uses it as its lock object and invalidates it after
     * commits.
     */
    private final XcStreamIds xcStreamIds = new XcStreamIds(this);

    public XcStreamIds getXcStreamIds() {
        return xcStreamIds;
    }

    /**
     * Built with this Database so it can call back into it; reconcile() is called after each
     * insert, update, delete or recovery of a user that goes through xcMutation.
     */
    private final XcUserLayoutPasswords xcPasswords = new XcUserLayoutPasswords(this);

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
     * Held for the whole prepare-bind-execute of each AED update or delete, so only one AED
     * mutation issued through this Database object runs at a time; it does not coordinate with
     * other Database instances or other processes.
     */
    private final Object aedPersistenceLock = new Object();
    /**
     * Set to true when AED schema setup throws. It is volatile so other threads see the change,
     * and requireAedSchemaAvailable reads it while holding the lock.
     */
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
     * Per-thread switch read by errorHandler; only Boolean.TRUE turns failures into
     * StrictReadException, so an unset (null) value counts as false.
     */
    private final ThreadLocal<Boolean> strictEpgLoad = new ThreadLocal<>();

    /**
     * Volatile so that a close on another thread is seen by getLayoutSourceIds without taking a
     * lock.
     */
    private volatile boolean closed;

    /**
     * Unchecked error thrown by addNewLayoutChannel when the insert breaks the unique channelid,
     * carrying the layout and channel ids so a caller can tell which pair collided; the
     * SQLException stays attached as the cause.
     */
    public static final class LayoutChannelIdConflictException
            extends RuntimeException {
        private final int layoutId;
        private final int channelId;

        public LayoutChannelIdConflictException(int layoutId, int channelId,
                                                SQLException cause) {
            // For layout 3 and channel 12 the message reads: Layout-channel ID 12 already exists
            // in layout 3.
            super("Layout-channel ID " + channelId
                    + " already exists in layout " + layoutId, cause);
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

    /**
     * Shared by every method for the JSON columns; getUser(String) turns off
     * FAIL_ON_UNKNOWN_PROPERTIES on it, which then applies to every later read by any method here.
     */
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

    /**
     * Unchecked wrapper that lets a strict read failure pass through callbacks that declare no
     * checked exceptions; the underlying exception is kept as the cause.
     */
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

    /**
     * Pairs an event's stored content fingerprint with the time that fingerprint last changed. It
     * is loaded per event key before a refresh and passed to insertBossEvent with each event.
     */
    private record EventContentVersion(String fingerprint, long changedAt) {}

    /**
     * Reads every layout id from LAYOUTS and, for each one, makes sure the layout's tables exist
     * before calling updateTable with a column name, an SQL type and a default expression.
     * Defaults are SQL literal text, so string defaults carry their own quotes ("''" or
     * "'NAMED_UNIVERSAL'"), and null passes no default. An SQLException while reading layouts goes
     * to errorHandler and stops work on the remaining layouts.
     */
    public void updateLayoutGroupTablesSchema() {
        String query = "SELECT layoutid FROM LAYOUTS";
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             ResultSet rs = preparedStatement.executeQuery()) {
            while (rs.next()) {
                // Only the id is used here; the empty name just builds a Layout that
                // ensureLayoutTables and getLayoutId can take.
                Layout layout = new Layout(rs.getInt("layoutid"), "");
                // Runs before the column updates so the tables exist when their columns are
                // touched; for layout id 7 the names become LAYOUTGROUPS7 and LAYOUTCHANNELS7.
                ensureLayoutTables(layout);
                String tablename = "LAYOUTGROUPS" + layout.getLayoutId();
                updateTable(tablename, "endedeventslast", "BOOLEAN", "true");
                updateTable(tablename, "teamchannelsasevents", "BOOLEAN", "false");
                updateTable(tablename, "sportsnameprefix", "VARCHAR", "''");
                updateTable(tablename, "sportspadding", "INT", "2");
                updateTable(tablename, "sportslogoset", "VARCHAR", "''");
                updateTable(tablename, "sportslogotemplate", "VARCHAR", "''");
                updateTable(tablename, "overrideaedname", "BOOLEAN", "false");
                updateTable(tablename, "overrideaedlogo", "BOOLEAN", "false");
                updateTable(tablename, "excludelinearchannels", "BOOLEAN", "false");
                updateTable(tablename, "sportsexclusionsenabled", "BOOLEAN", "false");
                updateTable(tablename, "sportsexclusions", "VARCHAR", "''");
                updateTable(tablename, "ignoreemptygrouphealth", "BOOLEAN", "false");
                updateTable(tablename, "ignoremissingepgmappinghealth", "BOOLEAN", "false");
                updateTable(tablename, "ignoremissinglogoshealth", "BOOLEAN", "false");
                String channelsTableName = "LAYOUTCHANNELS" + layout.getLayoutId();
                // streampriority is applied to both the groups table and the channels table, with
                // no default in either.
                updateTable(tablename, "streampriority", "INT", null);
                updateTable(channelsTableName, "streampriority", "INT", null);
                updateTable(channelsTableName, "namemode", "VARCHAR", "'NAMED_UNIVERSAL'");
                updateTable(channelsTableName, "customname", "VARCHAR", null);
                updateTable(channelsTableName, "ignorecustompresentation", "BOOLEAN", "FALSE");
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Creates the groups table first and then the channels table for the same layout; both helpers
     * take the layout as their only input.
     */
    public void ensureLayoutTables(Layout layout) {
        createLayoutGroupsTable(layout);
        createLayoutChannelsTable(layout);
    }

    /**
     * Applies the same per-column pattern as the layout upgrade to each source's channel table,
     * for example CHANNELS3 for source id 3.
     */
    public void updateChannelsTablesSchema() {
        ArrayList<Source> sources = getSources();
        for (Source source : sources) {
            String tableName = "CHANNELS" + source.getSourceId();
            updateTable(tableName, "aedneedsrefresh", "BOOLEAN", "false");
            // Unlike the other numeric or flag columns here, aedNumber defaults to -1 rather than
            // false or no default.
            updateTable(tableName, "aedNumber", "INTEGER", "-1");
            updateTable(tableName, "staleeventname", "BOOLEAN", "false");
            updateTable(tableName, "sxmtype", "VARCHAR", null);
            updateTable(tableName, "aedlookupchannelname", "VARCHAR", null);
            updateTable(tableName, "lastaedregexexplicitdate", "BOOLEAN", "false");
        }
    }

    /**
     * Creates the sports tables and the AED assignment tables on one connection with auto-commit
     * off, so both sets are committed together. An SQLException skips the commit and goes to
     * errorHandler.
     */
    public void createBossSportsTables() {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            conn.setAutoCommit(false);
            ensureBossSportsTables(conn, stmt);
            ensureAedAssignmentTables(stmt);
            conn.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Index creation is committed in its own transaction, separate from createBossSportsTables, so
     * it can be called once those tables exist.
     */
    public void createBossSportsIndexes() {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            conn.setAutoCommit(false);
            ensureBossSportsIndexes(stmt);
            conn.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Makes sure the schema exists, clears the data through the connection-taking overload,
     * commits, and only then invalidates the resolution cache. It returns false on SQLException.
     * Unlike refresh and cleanup, it does not take aedPersistenceLock.
     */
    public boolean clearBossSportsData() {
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            ensureBossSportsSchema(conn);
            clearBossSportsData(conn);
            conn.commit();
            AedResolutionContext.invalidateCache();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    /**
     * Expires AED events against the current wall-clock time while holding aedPersistenceLock, so
     * it waits for any running refresh in this instance. It returns true after the commit and
     * false after errorHandler.
     */
    public boolean cleanupExpiredAedEvents() {
        synchronized (aedPersistenceLock) {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                ensureBossSportsSchema(conn);
                expireAedEvents(conn, System.currentTimeMillis());
                conn.commit();
                return true;
            } catch (SQLException e) {
                errorHandler(e);
                return false;
            }
        }
    }

    /**
     * Retries the refresh up to three times. A failure that isRetryableBossSportsWriteError
     * rejects, or any failure on attempt 3, is reported and yields false; otherwise it sleeps and
     * tries again. Each attempt is one transaction that rolls back on error, so a retry starts
     * from committed state. A null or empty list returns false without touching the database.
     */
    public boolean refreshBossSportsData(List<BossSport> sport) {
        if (sport == null || sport.isEmpty()) {
            return false;
        }

        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                boolean replaced = replaceBossSportsDataOnce(sport);
                // The team cache is cleared only after a refresh commits, and only when a matcher
                // service is registered.
                if (replaced && IPTVBoss.getMatcherService() != null) {
                    IPTVBoss.getMatcherService().clearTeamCache();
                }
                return replaced;
            } catch (SQLException e) {
                if (!isRetryableBossSportsWriteError(e) || attempt == 3) {
                    errorHandler(e);
                    return false;
                }
                sleepBeforeBossSportsRetry();
            }
        }

        // The loop returns on success or on the third failure, so this line only satisfies the
        // method's return type.
        return false;
    }

    /**
     * Delegates straight to refreshBossSportsData, so existing callers get the same retries and
     * cache clearing.
     */
    @Deprecated
    public boolean replaceBossSportsData(List<BossSport> sport) {
        return refreshBossSportsData(sport);
    }

    /** Refreshes the sports data together with the dataset's listing participants and other events in one transaction. */
    public boolean refreshBossSportsV2(BossSportsDataset dataset) {
        // dataset must be non-null because toSports is called on it. There is no retry loop and no
        // matcher team-cache clearing here, unlike refreshBossSportsData.
        List<BossSport> sport = dataset.toSports();
        try {
            return replaceBossSportsDataOnce(sport, dataset);
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    /**
     * Passes a null dataset, which skips the participant rebuild, the other-event rebuild and the
     * listing update pass.
     */
    private boolean replaceBossSportsDataOnce(List<BossSport> sport) throws SQLException {
        return replaceBossSportsDataOnce(sport, null);
    }

    /**
     * Runs the whole refresh as one transaction under aedPersistenceLock: upsert batches, the
     * optional dataset tables, expiry and the dataset state row all commit together or roll back
     * together.
     */
    private boolean replaceBossSportsDataOnce(List<BossSport> sport, BossSportsDataset dataset) throws SQLException {
        synchronized (aedPersistenceLock) {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                try {
                    ensureBossSportsSchema(conn);
                    // Keeps each refresh timestamp strictly above the last successful one, even if
                    // the clock went backwards. If the last success was 1000 and the clock reads
                    // 900, this refresh uses 1001, so rows stamped by earlier refreshes always
                    // compare as older.
                    long refreshTimestamp = Math.max(System.currentTimeMillis(), getAedDatasetLastSuccessAt(conn) + 1L);

                    // MERGE ... KEY makes each statement an upsert on its key columns, so
                    // repeating a refresh updates rows instead of duplicating them. Teams are
                    // keyed on uid plus league_uid, so one team uid can appear under several
                    // leagues. Every event row is written with origin 'SPORTS_DATA',
                    // regex_explicit_date false and a null regex_lookup_name.
                    try (PreparedStatement sportStatement = conn.prepareStatement("MERGE INTO BOSS_SPORTS (uid, name) KEY(uid) VALUES (?, ?)");
                         PreparedStatement leagueStatement = conn.prepareStatement("MERGE INTO BOSS_LEAGUES (uid, sport_uid, name, display_name, abbreviation, short_name) KEY(uid) VALUES (?, ?, ?, ?, ?, ?)");
                         PreparedStatement teamStatement = conn.prepareStatement("MERGE INTO BOSS_TEAMS (uid, sport_uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record, ap_rank) KEY(uid, league_uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                         PreparedStatement eventStatement = conn.prepareStatement("MERGE INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, regex_explicit_date, regex_lookup_name, first_seen_at, last_seen_refresh, updated_at, content_fingerprint, content_changed_at, listing_json) KEY(event_key) VALUES (?, 'SPORTS_DATA', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false, null, ?, ?, ?, ?, ?, ?)")) {
                        // Both maps are read before any event is merged, so they hold the values
                        // from before this refresh.
                        Map<String, Long> existingEventFirstSeen = loadSportsEventFirstSeen(conn);
                        Map<String, EventContentVersion> existingContentVersions = loadSportsEventContentVersions(conn);
                        // These sets dedupe within one refresh: the first entry with a given uid
                        // is batched and later ones are skipped. A league listed under two sports
                        // therefore keeps the sport uid from its first occurrence.
                        HashSet<String> seenSports = new HashSet<>();
                        HashSet<String> seenLeagues = new HashSet<>();
                        HashSet<String> seenTeams = new HashSet<>();
                        HashSet<String> seenEvents = new HashSet<>();

                        for (BossSport bossSport : sport) {
                            // Entries with a null or empty uid are skipped at every level rather
                            // than failing the refresh.
                            if (bossSport == null || bossSport.uid() == null || bossSport.uid().isEmpty()) {
                                continue;
                            }
                            if (seenSports.add(bossSport.uid())) {
                                insertBossSport(sportStatement, bossSport);
                            }
                            if (bossSport.leagues() == null || bossSport.leagues().isEmpty()) {
                                continue;
                            }

                            for (BossLeague bossLeague : bossSport.leagues()) {
                                if (bossLeague == null || bossLeague.uid() == null || bossLeague.uid().isEmpty()) {
                                    continue;
                                }

                                // The sport uid chosen here is the one stored with the league and
                                // passed on to its teams and events.
                                String sportUid = getLeagueSportUid(bossSport, bossLeague);
                                if (seenLeagues.add(bossLeague.uid())) {
                                    insertBossLeague(leagueStatement, sportUid, bossLeague);
                                }

                                if (bossLeague.teams() != null) {
                                    for (BossTeam bossTeam : bossLeague.teams()) {
                                        if (bossTeam == null || bossTeam.uid() == null || bossTeam.uid().isEmpty()) {
                                            continue;
                                        }
                                        // Team dedupe uses a key built from team uid and league
                                        // uid, matching the two-column MERGE key.
                                        String teamKey = getBossTeamKey(bossTeam.uid(), bossLeague.uid());
                                        if (seenTeams.add(teamKey)) {
                                            insertBossTeam(teamStatement, sportUid, bossLeague.uid(), bossTeam);
                                        }
                                    }
                                }

                                if (bossLeague.events() != null) {
                                    for (BossEvent bossEvent : bossLeague.events()) {
                                        if (bossEvent == null || bossEvent.uid() == null || bossEvent.uid().isEmpty()) {
                                            continue;
                                        }
                                        // A new event gets refreshTimestamp as its first-seen
                                        // time, while an existing one keeps its stored value. The
                                        // previous content version is passed along, null when the
                                        // event has none stored.
                                        if (seenEvents.add(bossEvent.uid())) {
                                            insertBossEvent(eventStatement, sportUid, bossLeague.uid(),
                                                    bossEvent,
                                                    existingEventFirstSeen.getOrDefault(sportsEventKey(bossEvent.uid()), refreshTimestamp),
                                                    refreshTimestamp,
                                                    existingContentVersions.get(sportsEventKey(bossEvent.uid())));
                                        }
                                    }
                                }
                            }
                        }

                        // Batches run in parent order: sports, leagues, teams, then events.
                        sportStatement.executeBatch();
                        leagueStatement.executeBatch();
                        teamStatement.executeBatch();
                        eventStatement.executeBatch();
                    }

                    // Participants and other events are replaced wholesale: both tables are
                    // emptied and refilled from this dataset inside the same transaction.
                    if (dataset != null) {
                        try (Statement clear = conn.createStatement()) {
                            clear.executeUpdate("DELETE FROM BOSS_OTHER_EVENTS");
                            clear.executeUpdate("DELETE FROM BOSS_LISTING_PARTICIPANTS");
                        }
                        try (PreparedStatement p = conn.prepareStatement(
                                "INSERT INTO BOSS_LISTING_PARTICIPANTS (event_key, participant_uid, side) VALUES (?, ?, ?)")) {
                            for (BossSport sport0 : sport) {
                                for (BossLeague league0 : sport0.leagues() == null ? List.<BossLeague>of() : sport0.leagues()) {
                                    for (BossEvent event : league0.events() == null ? List.<BossEvent>of() : league0.events()) {
                                        // Events without a listing or a start time add no
                                        // participants, and participants without a uid are
                                        // skipped.
                                        if (event.listing() == null || event.startTime() == null) {
                                            continue;
                                        }
                                        for (SportsListing.Participant participant : event.listing().participants()) {
                                            if (participant.uid() == null) {
                                                continue;
                                            }
                                            // The participant row uses the same sportsEventKey
                                            // value as the event's AED_EVENTS row.
                                            p.setString(1, sportsEventKey(event.uid()));
                                            p.setString(2, participant.uid());
                                            p.setInt(3, participant.side());
                                            p.addBatch();
                                        }
                                    }
                                }
                            }
                            p.executeBatch();
                        }
                        try (PreparedStatement p = conn.prepareStatement(
                                "INSERT INTO BOSS_OTHER_EVENTS (uid, league_uid, event_type, payload) VALUES (?, ?, ?, ?)")) {
                            // Other events are stored as one JSON payload per row, keyed by event
                            // uid and league uid, without dedupe.
                            for (BossSportsDataset.OtherSport sport0 : dataset.otherSports()) {
                                for (BossSportsDataset.OtherLeague league0 : sport0.leagues() == null ? List.<BossSportsDataset.OtherLeague>of() : sport0.leagues()) {
                                    for (BossSportsDataset.OtherEvent event : league0.events() == null ? List.<BossSportsDataset.OtherEvent>of() : league0.events()) {
                                        p.setString(1, event.uid());
                                        p.setString(2, league0.uid());
                                        p.setString(3, event.type());
                                        p.setString(4, sportsJson(event));
                                        p.addBatch();
                                    }
                                }
                            }
                            p.executeBatch();
                        }
                        // Selects rows that carry a listing and whose last_seen_refresh is older
                        // than this refresh. Each listing is rewritten as a copy with its sixth
                        // SportsListing field set to true, and content_changed_at is set to
                        // refreshTimestamp.
                        try (PreparedStatement p = conn.prepareStatement(
                                "SELECT event_key, listing_json FROM AED_EVENTS WHERE listing_json IS NOT NULL AND last_seen_refresh < ?");
                             PreparedStatement u = conn.prepareStatement(
                                     "UPDATE AED_EVENTS SET listing_json=?, content_changed_at=? WHERE event_key=?")) {
                            p.setLong(1, refreshTimestamp);
                            try (ResultSet rs = p.executeQuery()) {
                                while (rs.next()) {
                                    // The stored JSON is read back through readListing and written
                                    // again with sportsJson, so the two must stay compatible.
                                    SportsListing old = readListing(rs.getString("listing_json"));
                                    SportsListing retired = new SportsListing(old.kind(), old.parentUid(),
                                            old.sportName(), old.endTime(), old.status(), true,
                                            old.withdrawn(), old.participants(), old.fields(), old.artwork());
                                    u.setString(1, sportsJson(retired));
                                    u.setLong(2, refreshTimestamp);
                                    u.setString(3, rs.getString("event_key"));
                                    u.addBatch();
                                }
                            }
                            u.executeBatch();
                        }
                    }
                    // Expiry uses the current clock rather than refreshTimestamp. The dataset
                    // state then records refreshTimestamp, which the next refresh must exceed.
                    expireAedEvents(conn, System.currentTimeMillis());
                    updateAedDatasetState(conn, refreshTimestamp);
                    conn.commit();
                    // Invalidation happens only after the commit succeeds. A failure rolls back
                    // and rethrows without invalidating.
                    AedResolutionContext.invalidateCache();
                    return true;
                } catch (SQLException e) {
                    // Undoes every batch and statement of this attempt, then rethrows so
                    // refreshBossSportsData can decide whether to retry.
                    rollbackQuietly(conn);
                    throw e;
                }
            }
        }
    }

    /**
     * Returns every sport sorted by name, each with an empty league list. On SQLException it
     * returns whatever rows were read before the error.
     */
    public List<BossSport> getBossSports() {
        List<BossSport> bossSports = new ArrayList<>();
        String query = "SELECT uid, name FROM BOSS_SPORTS ORDER BY name";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             ResultSet rs = preparedStatement.executeQuery()) {
            while (rs.next()) {
                bossSports.add(new BossSport(rs.getString("uid"),
                        rs.getString("name"),
                        new ArrayList<>()));
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return bossSports;
    }

    /**
     * Returns null for a null or empty uid, a missing row or an SQL error. Otherwise it builds the
     * sport with the leagues returned by getBossLeaguesForSport.
     */
    public BossSport getBossSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, name FROM BOSS_SPORTS WHERE uid = ?";
        String uid;
        String name;
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, sportUid);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                uid = rs.getString("uid");
                name = rs.getString("name");
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }

        // Leagues are loaded after the sport's connection is closed
        return new BossSport(uid, name, getBossLeaguesForSport(sportUid));
    }

    /**
     * Reads the sport's leagues ordered by name, then fetches the teams for all of them in one
     * grouped lookup and attaches them with populateLeagueTeams. A read error returns an empty
     * list.
     */
    public List<BossLeague> getBossLeaguesForSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return new ArrayList<>();
        }

        List<BossLeague> leagues = new ArrayList<>();
        List<String> leagueUids = new ArrayList<>();
        String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM BOSS_LEAGUES WHERE sport_uid = ? ORDER BY name";
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, sportUid);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    leagueUids.add(rs.getString("uid"));
                    leagues.add(new BossLeague(rs.getString("uid"),
                            rs.getString("sport_uid"),
                            rs.getString("name"),
                            rs.getString("display_name"),
                            rs.getString("abbreviation"),
                            rs.getString("short_name"),
                            new ArrayList<>(),
                            new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }

        // The team lookup runs after the league connection is closed, with the uids collected in
        // row order.
        Map<String, List<BossTeam>> teamsByLeagueUid = getBossTeamsByLeagueIds(leagueUids);
        return populateLeagueTeams(leagues, teamsByLeagueUid);
    }

    /**
     * Normalizes the requested ids and returns leagues in that normalized order rather than
     * database order. Ids with no row are dropped, and leagues without teams get an empty list; a
     * request for [b, a, missing] yields leagues b and a, in that order.
     */
    public List<BossLeague> getBossLeaguesByIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }

        LinkedHashMap<String, BossLeague> leaguesByUid = new LinkedHashMap<>();
        // The IN list is sized by getBossIdPlaceholders to the id count, and setBossIdParameters
        // binds the ids in the same order.
        String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM BOSS_LEAGUES WHERE uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ")";
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    leaguesByUid.put(rs.getString("uid"), new BossLeague(rs.getString("uid"),
                            rs.getString("sport_uid"),
                            rs.getString("name"),
                            rs.getString("display_name"),
                            rs.getString("abbreviation"),
                            rs.getString("short_name"),
                            new ArrayList<>(),
                            new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }

        Map<String, List<BossTeam>> teamsByLeagueUid = getBossTeamsByLeagueIds(orderedLeagueUids);
        ArrayList<BossLeague> leagues = new ArrayList<>();
        for (String leagueUid : orderedLeagueUids) {
            BossLeague league = leaguesByUid.get(leagueUid);
            if (league != null) {
                leagues.add(copyLeagueWithTeams(league, teamsByLeagueUid.getOrDefault(leagueUid, new ArrayList<>())));
            }
        }

        return leagues;
    }

    /**
     * Does the same lookup as getBossLeaguesByIds but sends failures to handleStrictReadFailure
     * and returns an unmodifiable list; an empty request returns List.of().
     */
    public List<BossLeague> getBossLeaguesByIdsStrict(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return List.of();
        }

        try (Connection conn = getConnection()) {
            LinkedHashMap<String, BossLeague> leaguesByUid = new LinkedHashMap<>();
            String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name "
                    + "FROM BOSS_LEAGUES WHERE uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ")";
            try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
                setBossIdParameters(preparedStatement, orderedLeagueUids);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        leaguesByUid.put(rs.getString("uid"), new BossLeague(rs.getString("uid"),
                                rs.getString("sport_uid"),
                                rs.getString("name"),
                                rs.getString("display_name"),
                                rs.getString("abbreviation"),
                                rs.getString("short_name"),
                                new ArrayList<>(),
                                new ArrayList<>()));
                    }
                }
            }

            // Teams are fetched through getBossTeamsByLeagueIds, not through the open conn, and
            // only the league query is covered by this catch.
            Map<String, List<BossTeam>> teamsByLeagueUid = getBossTeamsByLeagueIds(orderedLeagueUids);
            ArrayList<BossLeague> leagues = new ArrayList<>();
            for (String leagueUid : orderedLeagueUids) {
                BossLeague league = leaguesByUid.get(leagueUid);
                if (league != null) {
                    leagues.add(copyLeagueWithTeams(league, teamsByLeagueUid.getOrDefault(leagueUid, new ArrayList<>())));
                }
            }
            // List.copyOf returns an unmodifiable copy, so callers cannot change the strict
            // result.
            return List.copyOf(leagues);
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return List.of();
        }
    }

    /**
     * Wraps the batch lookup for a single id and returns null when it finds nothing.
     */
    public BossLeague getBossLeague(String leagueUid) {
        List<BossLeague> leagues = getBossLeaguesByIds(List.of(leagueUid));
        if (leagues.isEmpty()) {
            return null;
        }
        return leagues.getFirst();
    }

    /**
     * Looks a team up by the pair league uid and team uid, matching the key used when teams are
     * merged. Returns null for blank arguments, no row or an SQL error. sport_uid is not selected,
     * so mapBossTeam works from the listed columns only.
     */
    public BossTeam getBossTeam(String leagueUid, String teamUid) {
        if (leagueUid == null || leagueUid.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record, ap_rank FROM BOSS_TEAMS WHERE league_uid = ? AND uid = ?";
        try (Connection conn = getConnection()) {
            try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
                preparedStatement.setString(1, leagueUid);
                preparedStatement.setString(2, teamUid);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        return mapBossTeam(rs);
                    }
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return null;
    }

    /**
     * Outcome of a conditional refresh-request write: APPLIED when exactly one row was inserted,
     * NOT_CURRENT when nothing was written because the request was null or a row already existed,
     * FAILED when the database raised an SQLException.
     */
    public enum AedRefreshRequestMutationResult {
        APPLIED,
        NOT_CURRENT,
        FAILED
    }

    /**
     * Returns sports-feed events in the given leagues whose start_time_epoch falls in the window,
     * earliest start first. BETWEEN includes both ends, so with a window of 1000..2000 events
     * starting at 1000 and at 2000 are both returned. If no leagues remain after normalization, a
     * new empty list is returned without querying.
     */
    public List<BossEvent> getBossEventsForLeaguesWithinWindow(List<String> leagueUids, long windowStartEpochMillis, long windowEndEpochMillis) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
            + ") AND start_time_epoch BETWEEN ? AND ? ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            // The league placeholders come first in this SQL, so the two window bounds are bound
            // from the index setBossIdParameters hands back; with three leagues the bounds go to 4
            // and 5.
            int nextParameterIndex = setBossIdParameters(preparedStatement, orderedLeagueUids);
            preparedStatement.setLong(nextParameterIndex++, windowStartEpochMillis);
            preparedStatement.setLong(nextParameterIndex, windowEndEpochMillis);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            // If errorHandler returns, the caller gets the rows mapped before the failure,
            // possibly none, instead of an exception.
            errorHandler(e);
        }
        return events;
    }

    /**
     * Runs the same query as the windowed variant without the start-time bound, so every
     * sports-feed event in the leagues comes back, earliest start first.
     */
    public List<BossEvent> getBossEventsForLeagues(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
            + ") ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    /**
     * Wraps the row read in readStrict; the inner read reports SQL failures through
     * handleStrictReadFailure rather than errorHandler.
     */
    public List<AedEventCandidateRow> getSportsEventCandidateRowsStrict(List<String> leagueUids) {
        return readStrict(() -> readSportsEventCandidateRows(leagueUids));
    }

    /**
     * Each row carries the mapped event plus the sport uid, the raw start epoch and the first-seen
     * and content-changed stamps, which the plain BossEvent queries do not select.
     */
    private List<AedEventCandidateRow> readSportsEventCandidateRows(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return List.of();
        ArrayList<AedEventCandidateRow> rows = new ArrayList<>();
        String sql = "SELECT uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, "
            + "summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, "
            + "listing_json, first_seen_at, content_changed_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN ("
            + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setBossIdParameters(statement, orderedLeagueUids);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    BossEvent event = mapBossEvent(resultSet);
                    // mapBossEvent reads the shared event columns, and the extra columns are read
                    // from the same row before the cursor advances.
                    rows.add(new AedEventCandidateRow(event, resultSet.getString("sport_uid"),
                            resultSet.getLong("start_time_epoch"), resultSet.getLong("first_seen_at"),
                            resultSet.getLong("content_changed_at")));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        // Returns an unmodifiable copy, so callers cannot add to or reorder it; an empty league
        // list yields List.of() without querying.
        return List.copyOf(rows);
    }

    /**
     * Passing Long.MAX_VALUE as the upper bound turns the (after, through] range into first seen
     * strictly after firstSeenAfter with no ceiling. Unlike the changed-after read, this one is
     * not wrapped in readStrict.
     */
    public List<BossEvent> getSportsEventsFirstSeenAfter(List<String> leagueUids, long firstSeenAfter) {
        return getSportsEventsAfter(leagueUids, firstSeenAfter, Long.MAX_VALUE, false);
    }

    /**
     * Returns events whose content_changed_at lies in the half-open range (after, through]. With
     * after=100 and through=200, an event stamped 100 is left out and one stamped 200 is included,
     * so calls that pass the previous through as the next after see each change once.
     */
    public List<BossEvent> getSportsEventsChangedAfter(List<String> leagueUids, long after, long through) {
        return readStrict(() -> getSportsEventsAfter(leagueUids, after, through, true));
    }

    /**
     * The changed flag only chooses which timestamp column both bounds test; the rest of the query
     * is the same for both callers.
     */
    private List<BossEvent> getSportsEventsAfter(List<String> leagueUids, long firstSeenAfter, long through,
            boolean changed) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return List.of();
        ArrayList<BossEvent> events = new ArrayList<>();
        String sql = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
                + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
                + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND "
                + (changed ? "content_changed_at" : "first_seen_at")
                + " > ? AND " + (changed ? "content_changed_at" : "first_seen_at")
                + " <= ? AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
                + ") ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // Unlike the other league queries, the two bounds come before the IN list in this SQL,
            // so they take indexes 1 and 2 and the leagues are bound by hand from index 3.
            statement.setLong(1, firstSeenAfter);
            statement.setLong(2, through);
            int parameter = 3;
            for (String leagueUid : orderedLeagueUids) statement.setString(parameter++, leagueUid);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return events;
    }

    /**
     * Matches events where the team plays on either side. A null or empty teamUid, or no leagues,
     * returns an empty list without querying.
     */
    public List<BossEvent> getBossEventsForTeam(List<String> leagueUids, String teamUid) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
            + ") AND (home_team_uid = ? OR away_team_uid = ?) ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            int nextParameterIndex = setBossIdParameters(preparedStatement, orderedLeagueUids);
            // The same uid fills both the home and the away placeholder that follow the league
            // list.
            preparedStatement.setString(nextParameterIndex++, teamUid);
            preparedStatement.setString(nextParameterIndex, teamUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    /**
     * Looks up one sports-feed event by its row uid. Null or empty input, no match, and a failure
     * once errorHandler returns all yield null.
     */
    public BossEvent getBossEventByUid(String eventUid) {
        if (eventUid == null || eventUid.isEmpty()) {
            return null;
        }
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND uid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, eventUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    /**
     * Finds an event by the feed's own id within a sport and league, and all three parts must be
     * non-empty. If several rows share that id, only the first is mapped.
     */
    public BossEvent getBossEventByExternalId(String sportUid, String leagueUid, String eventId) {
        if (sportUid == null || sportUid.isEmpty() || leagueUid == null || leagueUid.isEmpty() || eventId == null || eventId.isEmpty()) {
            return null;
        }
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND sport_uid = ? AND league_uid = ? AND id = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, sportUid);
            preparedStatement.setString(2, leagueUid);
            preparedStatement.setString(3, eventId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    /**
     * Unlike the BossEvent readers, this selects every column and does not restrict origin. Blank
     * keys, including whitespace-only ones, return null.
     */
    public AedEvent getAedEventByKey(String eventKey) {
        if (eventKey == null || eventKey.isBlank()) return null;
        String sql = "SELECT * FROM AED_EVENTS WHERE event_key = ?";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, eventKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapAedEvent(resultSet) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedEvent getSportsAedEventByUid(String providerUid) {
        // Turns the provider uid into an event key with sportsEventKey and reuses
        // getAedEventByKey; null or blank uids return null at once.
        return providerUid == null || providerUid.isBlank() ? null : getAedEventByKey(sportsEventKey(providerUid));
    }

    /**
     * Returns the stored assignment for the channel's source, type and key. Returns null when the
     * channel lacks that identity, when no row exists, or after errorHandler handles a failure.
     */
    public AedChannelAssignment getAedAssignment(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setAedChannelIdentity(statement, channel);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) return null;
                AedChannelAssignment assignment = mapAedAssignment(resultSet);
                // The single row is wrapped in a one-entry map so the batch-style
                // recoverMissingTeamLeagues can run on the same connection. Its entry may be
                // replaced, so the result is read back from the map rather than returning the
                // original object.
                Map<AedChannelKey, AedChannelAssignment> assignments = new LinkedHashMap<>();
                assignments.put(AedChannelKey.from(assignment), assignment);
                recoverMissingTeamLeagues(connection, assignments);
                return assignments.get(AedChannelKey.from(assignment));
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    // Fills in the league of team assignments lacking one, when the team belongs to exactly one league.
    private void recoverMissingTeamLeagues(Connection connection,
            Map<AedChannelKey, AedChannelAssignment> assignments) throws SQLException {
        // Collects the uids of TEAM assignments whose team league is null or blank. Assignments
        // with a null teamUid are skipped, since there is nothing to look up.
        Set<String> teamUids = assignments.values().stream()
                .filter(assignment -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM
                        && assignment.teamUid() != null
                        && (assignment.teamLeagueUid() == null || assignment.teamLeagueUid().isBlank()))
                .map(AedChannelAssignment::teamUid).collect(Collectors.toSet());
        // Returning early avoids running a lookup with an empty IN list when no assignment needs
        // repair.
        if (teamUids.isEmpty()) return;
        Map<String, String> leaguesByTeam = new HashMap<>();
        // HAVING COUNT(DISTINCT league_uid) = 1 drops teams listed under more than one league, so
        // MIN just returns the one league left. A team listed only under L1 yields L1, while a
        // team under L1 and L2 yields no row and its assignment keeps its blank league.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uid, MIN(league_uid) AS league_uid FROM BOSS_TEAMS WHERE uid IN ("
                        + getBossIdPlaceholders(teamUids.size())
                        + ") GROUP BY uid HAVING COUNT(DISTINCT league_uid) = 1")) {
            setBossIdParameters(statement, new ArrayList<>(teamUids));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) leaguesByTeam.put(rows.getString("uid"), rows.getString("league_uid"));
            }
        }
        // Repeats the TEAM and blank-league test, so only assignments that were candidates and got
        // an unambiguous league are rewritten; all others are kept as given.
        assignments.replaceAll((key, assignment) -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM
                && (assignment.teamLeagueUid() == null || assignment.teamLeagueUid().isBlank())
                && leaguesByTeam.containsKey(assignment.teamUid())
                ? assignment.withTeamLeagueUid(leaguesByTeam.get(assignment.teamUid()))
                : assignment);
    }

    /**
     * Looks for an event already matched for the same lookup name under the same matching-config
     * fingerprint, so a new scan can reuse that match. Assignments flagged for refresh are
     * ignored, and the event must come from the sports feed, belong to one of the leagues and
     * start inside the inclusive window.
     */
    public AedEvent findReusableSportsEvent(String matchedLookupName,
            String matchingConfigFingerprint, List<String> leagueUids,
            long windowStartEpochMillis, long windowEndEpochMillis) {
        if (matchedLookupName == null || matchedLookupName.isBlank()
                || matchingConfigFingerprint == null || matchingConfigFingerprint.isBlank()) return null;
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return null;
        // Sorting by scanned_at descending with LIMIT 1 makes the most recently scanned assignment
        // win when several qualify.
        String sql = "SELECT e.* FROM AED_CHANNEL_ASSIGNMENTS a JOIN AED_EVENTS e ON e.event_key = a.event_key "
                + "WHERE a.matched_lookup_name = ? AND a.matching_config_fingerprint = ? AND a.outcome = 'EVENT' "
                + "AND a.refresh_requested = FALSE AND e.origin = 'SPORTS_DATA' AND e.league_uid IN ("
                + getBossIdPlaceholders(orderedLeagueUids.size())
                + ") AND e.start_time_epoch BETWEEN ? AND ? ORDER BY a.scanned_at DESC LIMIT 1";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // Values are bound in the order of the SQL text: lookup name, fingerprint, each
            // league, then the two window bounds. With two leagues the bounds land at indexes 5
            // and 6.
            int parameter = 1;
            statement.setString(parameter++, matchedLookupName);
            statement.setString(parameter++, matchingConfigFingerprint);
            for (String leagueUid : orderedLeagueUids) statement.setString(parameter++, leagueUid);
            statement.setLong(parameter++, windowStartEpochMillis);
            statement.setLong(parameter, windowEndEpochMillis);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapAedEvent(resultSet) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    /**
     * Returns the refresh request for the channel identity. Returns null when the channel lacks
     * that identity, when no row exists, or when handleStrictReadFailure returns after a failure.
     */
    public AedRefreshRequest getAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setAedChannelIdentity(statement, channel);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapAedRefreshRequest(resultSet) : null;
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
    }

    /**
     * Runs the same lookup inside readStrict.
     */
    public AedRefreshRequest getAedRefreshRequestStrict(Channel channel) {
        return readStrict(() -> getAedRefreshRequest(channel));
    }

    /**
     * Returns only requests whose state is PENDING, oldest requested_at first, as an unmodifiable
     * list.
     */
    public List<AedRefreshRequest> getPendingAedRefreshRequests() {
        ArrayList<AedRefreshRequest> requests = new ArrayList<>();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT * FROM AED_REFRESH_REQUESTS WHERE request_state = 'PENDING' ORDER BY requested_at");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) requests.add(mapAedRefreshRequest(resultSet));
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return List.copyOf(requests);
    }

    public List<AedRefreshRequest> getPendingAedRefreshRequestsStrict() {
        return readStrict(this::getPendingAedRefreshRequests);
    }

    /**
     * Upserts the request keyed on source id, channel type and channel key, overwriting every
     * stored column with the request's values; enum fields are stored by name. Returns false for a
     * null request or after errorHandler handles a failure.
     */
    public boolean saveAedRefreshRequest(AedRefreshRequest request) {
        if (request == null) return false;
        String sql = "MERGE INTO AED_REFRESH_REQUESTS (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, "
                + "reason, scan_scope, first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                + "first_no_match_at, request_state) KEY(source_id, channel_type, channel_key) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, request.sourceId());
            statement.setString(2, request.channelType());
            statement.setString(3, request.channelKey());
            statement.setString(4, request.channelCuid());
            statement.setString(5, request.requestedAedId());
            statement.setString(6, request.reason().name());
            statement.setString(7, request.scope().name());
            statement.setLong(8, request.firstSeenAfter());
            statement.setLong(9, request.requestedAt());
            statement.setString(10, request.runId());
            statement.setInt(11, request.attemptCount());
            statement.setLong(12, request.lastAttemptAt());
            statement.setString(13, request.lastError());
            statement.setLong(14, request.firstNoMatchAt());
            statement.setString(15, request.state().name());
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    /**
     * Inserts only when no request exists for the same identity and never overwrites an existing
     * one. A null request returns NOT_CURRENT without touching the database.
     */
    public AedRefreshRequestMutationResult insertAedRefreshRequestIfAbsent(AedRefreshRequest request) {
        if (request == null) return AedRefreshRequestMutationResult.NOT_CURRENT;
        synchronized (aedPersistenceLock) {
            // INSERT ... SELECT ... WHERE NOT EXISTS does the existence check and the insert in
            // one statement, and the lock adds exclusion within this process around it.
            String sql = "INSERT INTO AED_REFRESH_REQUESTS (source_id, channel_type, channel_key, channel_cuid, "
                    + "requested_aed_id, reason, scan_scope, first_seen_after, requested_at, run_id, attempt_count, "
                    + "last_attempt_at, last_error, first_no_match_at, request_state) "
                    + "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM AED_REFRESH_REQUESTS "
                    + "WHERE source_id = ? AND channel_type = ? AND channel_key = ?)";
            try (Connection connection = getConnection();
                    PreparedStatement statement = connection.prepareStatement(sql)) {
                // Parameters follow the SQL order: the identity for the first three insert
                // columns, then the remaining values, then the identity again for the NOT EXISTS
                // subquery. Each helper returns the next free index.
                int parameter = setRequestIdentity(statement, request, 1);
                parameter = setRequestValues(statement, request, parameter);
                parameter = setRequestIdentity(statement, request, parameter);
                int updated = statement.executeUpdate();
                // One inserted row means APPLIED; zero means a row for this identity already
                // existed.
                return updated == 1 ? AedRefreshRequestMutationResult.APPLIED
                        : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException e) {
                logAedRefreshMutationFailure(e);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    /**
     * Deletes the request for the channel's identity. Channels without that identity are ignored,
     * and deleting a row that does not exist is not an error.
     */
    public void deleteAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return;
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            setAedChannelIdentity(statement, channel);
            statement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Deletes by raw identity values without the identity check that the Channel overload
     * performs. An identity that matches no row removes nothing.
     */
    public void deleteAedRefreshRequest(int sourceId, String channelType, String channelKey) {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            statement.setInt(1, sourceId);
            statement.setString(2, channelType);
            statement.setString(3, channelKey);
            statement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }
    
    /**
     * Returns null instead of a partial snapshot when any query fails, so callers must handle
     * null.
     */
    public AedDataSnapshot loadAedDataSnapshot(Collection<Channel> channels) {
        // A null collection loads every assignment. An empty collection loads none, because
        // `selectedChannels` stays empty and nothing matches it.
        boolean loadAllAssignments = channels == null;
        Set<AedChannelKey> selectedChannels = new HashSet<>();
        if (channels != null) {
            for (Channel channel : channels) {
                // Channels that yield no key are skipped and can never select an assignment.
                AedChannelKey key = AedChannelKey.from(channel);
                if (key != null) {
                    selectedChannels.add(key);
                }
            }
        }

        LinkedHashMap<AedChannelKey, AedChannelAssignment> assignments = new LinkedHashMap<>();
        LinkedHashMap<String, AedEvent> events = new LinkedHashMap<>();
        LinkedHashMap<String, BossLeague> leagues = new LinkedHashMap<>();
        LinkedHashMap<String, List<BossTeam>> teams = new LinkedHashMap<>();
        Instant createdAt = Instant.now();
        try {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                // All reads below happen in one repeatable-read transaction, so assignments,
                // events, leagues and teams come from one consistent view.
                con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                try (PreparedStatement stmt = con.prepareStatement(
                        "SELECT * FROM AED_CHANNEL_ASSIGNMENTS");
                    ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        AedChannelAssignment assignment = mapAedAssignment(rs);
                        AedChannelKey key = AedChannelKey.from(assignment);
                        // Filtering happens in Java after reading every row, so matching relies on
                        // `AedChannelKey` equality between channel-derived and assignment-derived
                        // keys.
                        if (loadAllAssignments || selectedChannels.contains(key)) {
                            assignments.put(key, assignment);
                        }
                    }
                }
                // Runs before the uid sets below are built, so any assignment it changes in the
                // map is reflected in the event, league and team lookups.
                recoverMissingTeamLeagues(con, assignments);
                Set<String> eventKeys = assignments.values().stream()
                        .map(AedChannelAssignment::eventKey)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // League uids of TEAM assignments are kept so their leagues and teams load even
                // when the assignment has no event key.
                Set<String> teamLeagueUids = assignments.values().stream()
                        .filter(assignment -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM)
                        .map(AedChannelAssignment::teamLeagueUid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // Unlike the league uids, blank team uids are dropped as well as nulls, so an
                // empty string never reaches the `IN` lists.
                Set<String> selectedTeamUids = assignments.values().stream()
                        .filter(assignment -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM)
                        .map(AedChannelAssignment::teamUid)
                        .filter(uid -> uid != null && !uid.isBlank())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // The two clauses are joined with OR. With neither present no query runs, since a
                // bare `WHERE` would be invalid SQL.
                ArrayList<String> clauses = new ArrayList<>();
                if (!eventKeys.isEmpty()) {
                    clauses.add("event_key IN (" + getBossIdPlaceholders(eventKeys.size()) + ")");
                }
                if (!selectedTeamUids.isEmpty()) {
                    String placeholders = getBossIdPlaceholders(selectedTeamUids.size());
                    clauses.add("(origin = 'SPORTS_DATA' AND (home_team_uid IN (" + placeholders
                            + ") OR away_team_uid IN (" + placeholders + ")))");
                }
                if (!clauses.isEmpty()) {
                    String eventSql = "SELECT * FROM AED_EVENTS WHERE " + String.join(" OR ", clauses);
                    try (PreparedStatement stmt = con.prepareStatement(eventSql)) {
                        // Parameters are bound in clause order: event keys, then the team uids for
                        // `home_team_uid`, then the same uids again for `away_team_uid`. For
                        // example, 2 event keys and 3 team uids bind 2 + 3 + 3 = 8 parameters.
                        int index = 1;
                        for (String eventKey : eventKeys) {
                            stmt.setString(index++, eventKey);
                        }
                        for (String teamUid : selectedTeamUids) {
                            stmt.setString(index++, teamUid);
                        }
                        for (String teamUid : selectedTeamUids) {
                            stmt.setString(index++, teamUid);
                        }
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                AedEvent event = mapAedEvent(rs);
                                // Keyed by event key, so a row returned by both clauses is stored
                                // once.
                                events.put(event.eventKey(), event);
                            }
                        }
                    }
                }
                // An ESPN+ wrapper names its linked sports-data event through its series, city
                // and provider event id; fetch those linked rows directly.
                List<AedEvent> espnPlusWrappers = events.values().stream()
                        .filter(event -> "s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid()))
                        .filter(event -> event.series() != null && event.city() != null
                                && event.providerEventId() != null)
                        .toList();
                // Only wrappers already loaded by the previous query are followed. Linked events
                // are not searched for wrappers of their own.
                if (!espnPlusWrappers.isEmpty()) {
                    String linkedSql = "SELECT * FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND "
                            + String.join(" OR ", Collections.nCopies(espnPlusWrappers.size(),
                                    "(sport_uid = ? AND league_uid = ? AND (id = ? OR uid = ?))"));
                    try (PreparedStatement stmt = con.prepareStatement(linkedSql)) {
                        int index = 1;
                        // Each wrapper binds four parameters: `series` against `sport_uid`, `city`
                        // against `league_uid`, and the provider event id against both `id` and
                        // `uid`. Two wrappers therefore bind 8 parameters.
                        for (AedEvent wrapper : espnPlusWrappers) {
                            stmt.setString(index++, wrapper.series());
                            stmt.setString(index++, wrapper.city());
                            stmt.setString(index++, wrapper.providerEventId());
                            stmt.setString(index++, wrapper.providerEventId());
                        }
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                AedEvent event = mapAedEvent(rs);
                                // A linked event whose key is already present replaces the earlier
                                // copy in place, keeping its original insertion position.
                                events.put(event.eventKey(), event);
                            }
                        }
                    }
                }
                // Collects the sport uids of every loaded event that carries a listing. All
                // sports-data events with listing JSON in those sports are then added, not only
                // the ones tied to assignments.
                Set<String> listingOnlySportIds = events.values().stream()
                        .filter(event -> event.listing() != null)
                        .map(AedEvent::sportUid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                if (!listingOnlySportIds.isEmpty()) {
                    String listingSql = "SELECT * FROM AED_EVENTS WHERE origin='SPORTS_DATA' AND "
                            + "listing_json IS NOT NULL AND sport_uid IN ("
                            + getBossIdPlaceholders(listingOnlySportIds.size()) + ")";
                    try (PreparedStatement stmt = con.prepareStatement(listingSql)) {
                        int index = 1;
                        // The set's iteration order is unspecified, but the same set is iterated
                        // for binding, so placeholders and values still line up.
                        for (String sportUid : listingOnlySportIds) {
                            stmt.setString(index++, sportUid);
                        }
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                AedEvent event = mapAedEvent(rs);
                                events.put(event.eventKey(), event);
                            }
                        }
                    }
                }
                Set<String> leagueUids = events.values().stream()
                        .map(AedEvent::leagueUid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // The union means a league is loaded when either an event references it or a TEAM
                // assignment names it. `LinkedHashSet` drops duplicates between the two sources.
                leagueUids.addAll(teamLeagueUids);
                if (!leagueUids.isEmpty()) {
                    String leagueSql = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM BOSS_LEAGUES WHERE uid IN ("
                            + getBossIdPlaceholders(leagueUids.size()) + ")";
                    try (PreparedStatement stmt = con.prepareStatement(leagueSql)) {
                        // The league and team queries each build their own list from `leagueUids`,
                        // so both bind the same values in the same order.
                        setBossIdParameters(stmt, new ArrayList<>(leagueUids));
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                BossLeague league = new BossLeague(rs.getString("uid"), rs.getString("sport_uid"),
                                        rs.getString("name"), rs.getString("display_name"), rs.getString("abbreviation"),
                                        rs.getString("short_name"), new ArrayList<>(), new ArrayList<>());
                                leagues.put(league.uid(), league);
                            }
                        }
                    }
                    String teamSql = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, "
                            + "location, boss_logo, record, ap_rank FROM BOSS_TEAMS WHERE league_uid IN ("
                            + getBossIdPlaceholders(leagueUids.size()) + ")";
                    try (PreparedStatement stmt = con.prepareStatement(teamSql)) {
                        setBossIdParameters(stmt, new ArrayList<>(leagueUids));
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                BossTeam team = mapBossTeam(rs);
                                // Teams are grouped by league uid. A league with no team rows gets
                                // no entry in `teams` rather than an empty list.
                                teams.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                            }
                        }
                    }
                }
                // Ends the read transaction; nothing was written, so the commit only releases the
                // consistent view.
                con.commit();
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
        // `createdAt` is taken before any query, so the snapshot's timestamp never postdates the
        // data it holds.
        return new AedDataSnapshot(createdAt, assignments, events, leagues, teams);
    }
    
    
    /**
     * SAVED means the row was committed. STALE_EVENT means the assignment's event key has no row
     * in `AED_EVENTS`. FAILED covers a null assignment, a failed schema and SQL errors.
     */
    public enum AedAssignmentSaveResult {
        SAVED,
        STALE_EVENT,
        FAILED
    }
    
    
    /**
     * Collapses STALE_EVENT and FAILED into false for callers that only need success.
     */
    public boolean saveAedAssignment(AedChannelAssignment assignment) {
        return saveAedAssignmentResult(assignment) == AedAssignmentSaveResult.SAVED;
    }
    
    
    public AedAssignmentSaveResult saveAedAssignmentResult(AedChannelAssignment assignment) {
        if (assignment == null) return AedAssignmentSaveResult.FAILED;
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return AedAssignmentSaveResult.FAILED;
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    // The existence check and the write share one transaction under the lock. An
                    // assignment with a null event key skips the check and is written as is.
                    if (assignment.eventKey() != null && !aedEventExists(con, assignment.eventKey())) {
                        rollbackQuietly(con);
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    writeAedAssignment(con, assignment);
                    con.commit();
                    // Reported only after commit, so listeners never see a change that could still
                    // roll back.
                    aedStateCommitted(true);
                    return AedAssignmentSaveResult.SAVED;
                } catch (SQLException e) {
                    rollbackQuietly(con);
                    // Check whether the referenced event is gone before reporting a failure.
                    if (assignment.eventKey() != null && !aedEventExists(con, assignment.eventKey())) {
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    errorHandler(e);
                    return AedAssignmentSaveResult.FAILED;
                }
            } catch (SQLException e) {
                errorHandler(e);
                return AedAssignmentSaveResult.FAILED;
            }
        }
    }
    
    
    /**
     * True as soon as one matching row exists; the row content is ignored.
     */
    private boolean aedEventExists(Connection con, String eventKey) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement("SELECT 1 FROM AED_EVENTS WHERE event_key = ?")) {
            stmt.setString(1, eventKey);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    
    private void logStaleAedAssignment(AedChannelAssignment assignment) {
        // Logging is skipped when no main logger is available; the stale result is returned either
        // way.
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED assignment references a missing event | eventKey=" + assignment.eventKey()
                    + " | sourceId=" + assignment.sourceId() + " | channelType=" + assignment.channelType()
                    + " | channelKey=" + assignment.channelKey(), LogLevel.INFO);
        }
    }
    
    
    /**
     * Upserts on the key columns `source_id`, `channel_type` and `channel_key`: a row with the
     * same three values is overwritten in full, otherwise a new one is inserted. `outcome()` is
     * stored by enum name, so a null outcome throws `NullPointerException` before any SQL runs.
     */
    private void writeAedAssignment(Connection con, AedChannelAssignment assignment) throws SQLException {
        String sql = "MERGE INTO AED_CHANNEL_ASSIGNMENTS "
                + "(source_id, channel_type, channel_key, channel_cuid, requested_aed_id, effective_aed_id, lookup_fingerprint, "
                + "matched_lookup_name, parsed_titles, matching_config_fingerprint, outcome, event_key, team_uid, "
                + "team_league_uid, refresh_requested, outcome_reason, scanned_at) "
                + "KEY(source_id, channel_type, channel_key) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, assignment.sourceId());
            stmt.setString(2, assignment.channelType());
            stmt.setString(3, assignment.channelKey());
            stmt.setString(4, assignment.channelCuid());
            stmt.setString(5, assignment.requestedAedId());
            stmt.setString(6, assignment.effectiveAedId());
            stmt.setString(7, assignment.lookupFingerprint());
            stmt.setString(8, assignment.matchedLookupName());
            stmt.setString(9, assignment.parsedTitles());
            stmt.setString(10, assignment.matchingConfigFingerprint());
            stmt.setString(11, assignment.outcome().name());
            stmt.setString(12, assignment.eventKey());
            stmt.setString(13, assignment.teamUid());
            stmt.setString(14, assignment.teamLeagueUid());
            stmt.setBoolean(15, assignment.refreshRequested());
            stmt.setString(16, assignment.outcomeReason());
            stmt.setLong(17, assignment.scannedAt());
            stmt.executeUpdate();
            // Runs on the caller's connection inside its transaction, so any orphan collection
            // commits or rolls back together with the assignment write.
            collectAedOrphansUnlessBatched(con);
        }
    }
    
    
    public String saveRegexAedEvent(Channel channel, BossEvent event, boolean explicitDate, String lookupName) {
        // Events whose start time yields no epoch return null before a connection is opened. This
        // keeps the `requireNonNull` in `writeRegexAedEvent` from failing on this path.
        if (event == null || getBossEventStartTimeEpoch(event.startTime()) == null) return null;
        try (Connection con = getConnection()) {
            String eventKey = writeRegexAedEvent(con, event, explicitDate, lookupName);
            // Runs outside `aedPersistenceLock` with the connection's default commit mode. The
            // resolution cache is invalidated only after the insert returns without error.
            AedResolutionContext.invalidateCache();
            return eventKey;
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }
    
    
    /**
     * The factory receives the freshly generated event key and must return the assignment that
     * references it.
     */
    public boolean saveRegexAedAssignment(BossEvent event, boolean explicitDate, String lookupName,
            Function<String, AedChannelAssignment> assignmentFactory) {
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return false;
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    // Here the start-time epoch is not pre-checked. A null epoch makes
                    // `requireNonNull` throw inside this block, which rolls back and then
                    // propagates to the caller, because only `SQLException` is caught outside.
                    String eventKey = writeRegexAedEvent(con, event, explicitDate, lookupName);
                    // The event and the assignment pointing at it are committed together.
                    writeAedAssignment(con, assignmentFactory.apply(eventKey));
                    con.commit();
                    aedStateCommitted(true);
                    return true;
                } catch (SQLException | RuntimeException e) {
                    // A failure in `rollback` itself is also a `SQLException`, which the outer
                    // catch reports before returning false.
                    con.rollback();
                    throw e;
                }
            } catch (SQLException e) { errorHandler(e); }
            return false;
        }
    }
    
    
    private String writeRegexAedEvent(Connection con, BossEvent event, boolean explicitDate, String lookupName)
            throws SQLException {
        // Checked before the key is generated or any SQL runs.
        requireAedSchemaAvailable();
        // A random UUID makes every call insert a new row, never update one. The same key is also
        // stored as the `uid` column.
        String eventKey = "regex:" + UUID.randomUUID();
        String sql = "INSERT INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time, "
                + "start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, "
                + "vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, "
                + "regex_explicit_date, regex_lookup_name, last_seen_refresh, updated_at) VALUES "
                + "(?, 'REGEX', ?, ?, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            // `last_seen_refresh` and `updated_at` both receive this one timestamp.
            long now = System.currentTimeMillis();
            stmt.setString(1, eventKey);
            stmt.setString(2, eventKey);
            stmt.setString(3, event.id());
            stmt.setString(4, event.startTime());
            stmt.setLong(5, Objects.requireNonNull(getBossEventStartTimeEpoch(event.startTime())));
            stmt.setString(6, event.name());
            stmt.setString(7, event.shortName());
            stmt.setString(8, event.arena());
            stmt.setString(9, event.city());
            stmt.setString(10, event.state());
            stmt.setString(11, event.series());
            stmt.setString(12, event.summary());
            stmt.setString(13, event.americanLogo());
            stmt.setString(14, event.vsLogo());
            stmt.setString(15, event.homeTeam());
            stmt.setString(16, event.homeWinProb());
            stmt.setString(17, event.homeOdds());
            stmt.setString(18, event.awayTeam());
            stmt.setString(19, event.awayWinProb());
            stmt.setString(20, event.awayOdds());
            stmt.setBoolean(21, explicitDate);
            stmt.setString(22, lookupName);
            stmt.setLong(23, now);
            stmt.setLong(24, now);
            stmt.executeUpdate();
            return eventKey;
        }
    }
    
    
    public void deleteAedAssignment(Channel channel) {
        // Only LIVE channels with a type and channel key are touched; any other channel returns
        // without opening a connection.
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try (PreparedStatement stmt = con.prepareStatement(
                        "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
                    setAedChannelIdentity(stmt, channel);
                    boolean changed = stmt.executeUpdate() > 0;
                    // Orphan collection runs before commit and only when a row was actually
                    // deleted, so a no-op delete costs one statement.
                    if (changed) collectAedOrphansUnlessBatched(con);
                    con.commit();
                    // A delete that matched nothing commits an empty transaction and sends no
                    // notification.
                    if (changed) aedStateCommitted(true);
                } catch (SQLException e) { rollbackQuietly(con); errorHandler(e); }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }
    
    
    public void clearAedState(Channel channel) {
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    // Removes both the assignment and any pending refresh request for the channel
                    // in one transaction.
                    AedDeletion deletion = deleteAedState(con, channel);
                    con.commit();
                    // Passes `orphansPossible`, so deleting only a refresh request reports a
                    // change without implying events may have been orphaned.
                    if (deletion.changed()) aedStateCommitted(deletion.orphansPossible());
                } catch (SQLException e) { rollbackQuietly(con); errorHandler(e); }
            } catch (SQLException e) { errorHandler(e); }
        }
    }
    
    
    /**
     * Both checks are needed: `hasAedChannelIdentity` guards against nulls before `getType()` is
     * compared with LIVE.
     */
    private boolean isLiveAedIdentity(Channel channel) {
        return hasAedChannelIdentity(channel) && channel.getType() == Category.Type.LIVE;
    }

    /**
     * Result of deleteAedState: whether any AED state was removed, and whether orphan cleanup may
     * be needed afterwards.
     */
    private record AedDeletion(boolean changed, boolean orphansPossible) {}
    
    
    private AedDeletion deleteAedState(Connection con, Channel channel) throws SQLException {
        try (PreparedStatement assignment = con.prepareStatement(
                "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?");
                PreparedStatement request = con.prepareStatement(
                "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            setAedChannelIdentity(assignment, channel);
            // Both statements bind the same three identity parameters, so they always target the
            // same channel.
            int assignmentDeleted = assignment.executeUpdate();
            setAedChannelIdentity(request, channel);
            int requestDeleted = request.executeUpdate();
            // Only a deleted assignment can leave orphaned events behind.
            if (assignmentDeleted > 0) collectAedOrphansUnlessBatched(con);
            // Example: 0 assignments and 1 request deleted gives `changed` true and
            // `orphansPossible` false. 0 and 0 gives both false.
            return new AedDeletion(assignmentDeleted + requestDeleted > 0, assignmentDeleted > 0);
        }
    }
    
    
    /**
     * The table name is built from the numeric source id, so source 3 reads `CHANNELS3`. `FOR
     * UPDATE` locks the matched row until the caller's transaction ends. A missing row, or one
     * whose `epgid` differs from -100, yields false.
     */
    private boolean persistedChannelUsesDummy(Connection con, Channel channel, String expectedCategoryId)
            throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(
                "SELECT epgid FROM CHANNELS" + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ? FOR UPDATE")) {
            stmt.setString(1, channel.getChannelKey());
            stmt.setString(2, channel.getType().name());
            stmt.setString(3, expectedCategoryId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) == -100;
            }
        }
    }
    
    
    /**
     * Any stored success time above zero counts as fresh. A missing row or a read error gives 0,
     * so the result is false.
     */
    public boolean hasFreshAedDataset() {
        return getAedDatasetLastSuccessAt() > 0;
    }
    
    
    public long getAedDatasetLastSuccessAt() {
        try (Connection con = getConnection()) {
            return getAedDatasetLastSuccessAt(con);
        } catch (SQLException e) {
            errorHandler(e);
        }
        return 0;
    }
    
    
    /**
     * The state table is read as a single row with `singleton_id` 1. When that row is absent the
     * result is 0, the same as "never succeeded".
     */
    private long getAedDatasetLastSuccessAt(Connection con) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(
                "SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1");
                ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
    
    
    public int getAedAssignmentMigrationVersion() {
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(
                        "SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1");
                ResultSet rs = stmt.executeQuery()) {
            // Returns 0 both when the singleton row is missing and, via the catch, when the query
            // fails, so callers cannot tell these apart.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) { errorHandler(e); }
        return 0;
    }

    public void setAedAssignmentMigrationVersion(int version) {
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(
                        "UPDATE AED_DATASET_STATE SET migration_version = ? WHERE singleton_id = 1")) {
            stmt.setInt(1, version);
            stmt.executeUpdate();
        } catch (SQLException e) { errorHandler(e); }
    }

    private boolean hasAedChannelIdentity(Channel channel) {
        // The int source id is not checked; only the type and channel key must be non-null.
        return channel != null && channel.getType() != null && channel.getChannelKey() != null;
    }

    /**
     * Fills parameters 1 to 3 in the order `source_id`, `channel_type`, `channel_key`. Every
     * statement passed here must list its conditions in that same order, and the type is matched
     * by enum name.
     */
    private void setAedChannelIdentity(PreparedStatement stmt, Channel channel) throws SQLException {
        stmt.setInt(1, channel.getSourceId());
        stmt.setString(2, channel.getType().name());
        stmt.setString(3, channel.getChannelKey());
    }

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
    /**
     * Removal runs while holding the aedOutputIds monitor, so it cannot interleave with any other
     * code that locks the same object.
     */
    public void removeSource(Source source) {
        synchronized (aedOutputIds) {
            removeSourceWithOutputIds(source);
        }
    }

    /**
     * Does nothing unless doesSourceExist reports the source. Otherwise it clears AED data, drops
     * the per-source tables and deletes the SOURCES row. Each of these runs on its own connection,
     * so a failure in one step is passed to errorHandler and the later steps still run.
     */
    private void removeSourceWithOutputIds(Source source) {
        if (doesSourceExist(source)) {
            markGuiBackupDirty("source removed");
            // Drop the source's AED assignments and refresh requests, then orphaned regex events, in one transaction
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ?")) {
                // Disables auto-commit so that the three deletes below take effect together at the
                // commit. The commit is reached only if all three statements succeed.
                connection.setAutoCommit(false);
                statement.setInt(1, source.getSourceId());
                statement.executeUpdate();
                try (PreparedStatement requestCleanup = connection.prepareStatement("DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ?")) {
                    requestCleanup.setInt(1, source.getSourceId());
                    requestCleanup.executeUpdate();
                }
                // Must run after the assignment delete so that the subquery sees the source's
                // assignments already gone. The IS NOT NULL filter matters because NOT IN against
                // a list containing a NULL never evaluates to true, which would delete no REGEX
                // events at all.
                try (PreparedStatement cleanup = connection.prepareStatement("DELETE FROM AED_EVENTS WHERE origin = 'REGEX' AND event_key NOT IN (SELECT event_key FROM AED_CHANNEL_ASSIGNMENTS WHERE event_key IS NOT NULL)")) {
                    cleanup.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                errorHandler(exception);
            }

            // A table name cannot be a bound parameter, so the integer id is appended directly to
            // the name. For example, source id 7 drops CHANNELS7.
            String queryBuilder = "DROP TABLE IF EXISTS CHANNELS" + source.getSourceId();
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
            } catch (SQLException exception) {
                errorHandler(exception);
            }

            // The categories table follows the same naming, so id 7 maps to CATEGORIES7. IF EXISTS
            // means a source that never created its tables does not raise an error here.
            queryBuilder = "DROP TABLE IF EXISTS CATEGORIES" + source.getSourceId();
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
            } catch (SQLException exception) {
                errorHandler(exception);
            }

            queryBuilder = "DELETE FROM SOURCES WHERE sourceid = ?";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceId());
                preparedStatement.executeUpdate();
                // Runs only when the delete returns without an exception, even if it matched zero
                // rows. A failed delete therefore leaves the tracker's state for this id
                // unchanged.
                aedOutputIds.sourceRemoved(source.getSourceId());
            } catch (SQLException exception) {
                errorHandler(exception);
            }
        }
    }

    /**
     * Overwrites every stored column of the row whose Sourceid matches and returns true only when
     * at least one row was changed. It returns false when no row has that id, and also when an
     * SQLException is passed to errorHandler.
     */
    public boolean updateSource(Source source) {
        markGuiBackupDirty("source updated");
        // The 37 placeholders are positional. Index N below must stay in step with the Nth column
        // named here, so adding a column means renumbering every later setter and the WHERE id at
        // the end.
        String queryBuilder = "UPDATE SOURCES SET list_name = ?, list_type = ?, username = ?, password = ?, url = ?, last_sync = ?, auto_sync = ?, auto_Remove = ?, stream_format = ?, " +
                "auto_enable_groups = ?, auto_remove_days = ?, last_output = ?, usem3useries = ?, batchsize = ?, delay = ?, expiry = ?, maxconnections = ?, color = ?, colordark = ?, " +
                "usestoken = ?, ignore_vod = ?, ignore_series = ?, sourceprefix = ?, useasprefix = ?, outputvod = ?, outputseries = ?, timezone = ?, custom_sports_channel_names = ?, " +
                "last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ?, nogui_user_checks_disabled = ?, auto_remove_stale_groups = ?, stale_group_removal_days = ? WHERE Sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, source.getName());
            preparedStatement.setString(2, source.getType());
            preparedStatement.setString(3, source.getUsername());
            preparedStatement.setString(4, source.getPassword());
            preparedStatement.setString(5, source.getUrl());
            preparedStatement.setString(6, source.getLastSync());
            preparedStatement.setBoolean(7, source.syncOnStart());
            preparedStatement.setBoolean(8, source.autoDeleteRemoved());
            preparedStatement.setString(9, source.getStreamFormat());
            preparedStatement.setBoolean(10, source.isAutoEnableNewCategories());
            preparedStatement.setInt(11, source.getDaysToWaitForRemoval());
            preparedStatement.setString(12, source.getLastOutput());
            // Positions 13 to 17 and 27 hold type-specific values, so they are bound per subclass.
            // Everything else is bound uniformly after the switch.
            switch (source) {
                case XCSource xcSource -> {
                    preparedStatement.setBoolean(13, xcSource.useM3uForSeries());
                    preparedStatement.setInt(14, xcSource.getBatchSize());
                    // The delay column is always written as 0 here, so rows saved by this method
                    // are read back by the loaders without any batch-size division.
                    preparedStatement.setInt(15, 0);
                    preparedStatement.setString(16, xcSource.getExpiry());
                    preparedStatement.setString(17, xcSource.getMaxConnections());
                    preparedStatement.setString(27, xcSource.getTimezone());
                }
                case M3USource m3USource -> {
                    // For M3U sources, the usem3useries column carries isUsesPassword instead of a
                    // series flag. The loaders pass that column back in the matching constructor
                    // position.
                    preparedStatement.setBoolean(13, m3USource.isUsesPassword());
                    preparedStatement.setInt(14, 0);
                    preparedStatement.setInt(15, 0);
                    preparedStatement.setString(16, "");
                    preparedStatement.setString(17, "");
                    preparedStatement.setString(27, "");
                }
                // Custom sources have no series flag, batch size, expiry, connection limit or
                // timezone, so neutral values fill those positions.
                case CustomSource customSource -> {
                    preparedStatement.setBoolean(13, false);
                    preparedStatement.setInt(14, 0);
                    preparedStatement.setInt(15, 0);
                    preparedStatement.setString(16, "");
                    preparedStatement.setString(17, "");
                    preparedStatement.setString(27, "");
                }
                default -> {
                }
            }
            preparedStatement.setString(18, source.getColor());
            preparedStatement.setString(19, source.getDarkColor());
            preparedStatement.setBoolean(20, source.isUsesToken());
            preparedStatement.setBoolean(21, source.isIgnoreVod());
            preparedStatement.setBoolean(22, source.isIgnoreSeries());
            preparedStatement.setString(23, source.getPrefix());
            preparedStatement.setBoolean(24, source.isUseAsPrefix());
            preparedStatement.setBoolean(25, source.isOutputVodToM3u());
            preparedStatement.setBoolean(26, source.isOutputSeriesToM3u());
            preparedStatement.setString(28, source.getCustomSportsChannelNames());
            // The three timing values go through setNullableLong rather than setLong, while status
            // and run id are plain strings.
            setNullableLong(preparedStatement, 29, source.getLastStartedAt());
            setNullableLong(preparedStatement, 30, source.getLastSuccessAt());
            setNullableLong(preparedStatement, 31, source.getLastFailedAt());
            preparedStatement.setString(32, source.getLastStatus());
            preparedStatement.setString(33, source.getLastRunId());
            preparedStatement.setBoolean(34, source.isNoGuiUserChecksDisabled());
            preparedStatement.setBoolean(35, source.isAutoRemoveStaleGroups());
            preparedStatement.setInt(36, source.getStaleGroupRemovalDays());
            // The id binds the WHERE clause, so it must stay the last parameter.
            preparedStatement.setInt(37, source.getSourceId());

            return (preparedStatement.executeUpdate() > 0);
        } catch (SQLException exception) {
            errorHandler(exception);
            return false;
        }
    }

    /**
     * Runs the load inside readStrict, whose callable returns null because only the side effects
     * matter. The default-user check comes after readStrict returns, so it sees the sources the
     * load registered.
     */
    public void loadSources(boolean forceSync, boolean safeMode) {
        readStrict(() -> {
            loadSourcesWithOutputIds(forceSync, safeMode);
            return null;
        });
        // In safe mode, or when no sources were loaded, ensureDefaultUser is not called.
        if (!safeMode && !IPTVBoss.getSourceManager().getSources().isEmpty()) {
            IPTVBoss.getSourceManager().ensureDefaultUser();
        }
    }

    /**
     * Registers every recognised row with the source manager via addSource(source, false). It then
     * seeds aedOutputIds and refreshes layouts, and it must run only once the SOURCES table is
     * readable. An SQLException goes to handleStrictReadFailure instead of errorHandler.
     */
    private void loadSourcesWithOutputIds(boolean forceSync, boolean safeMode) {
        String queryBuilder = "SELECT * FROM SOURCES ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Column positions are resolved once by name before the loop, so the per-row reads do
            // not depend on the table's column order. A missing column throws here and aborts the
            // whole load.
            int listName = resultSet.findColumn("list_name");
            int typeIndex = resultSet.findColumn("list_type");
            int SourceIDIndex = resultSet.findColumn("Sourceid");
            int usernameIndex = resultSet.findColumn("username");
            int passwordIndex = resultSet.findColumn("password");
            int urlIndex = resultSet.findColumn("url");
            int lastsyncIndex = resultSet.findColumn("last_sync");
            int syncOnStartIndex = resultSet.findColumn("auto_sync");
            int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            int streamFormatIndex = resultSet.findColumn("stream_format");
            int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            int daysIndex = resultSet.findColumn("auto_remove_days");
            int lastOutputIndex = resultSet.findColumn("last_output");
            int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            int batchSizeCol = resultSet.findColumn("batchsize");
            int delayCol = resultSet.findColumn("delay");
            int colorCol = resultSet.findColumn("color");
            int expiryCol = resultSet.findColumn("expiry");
            int maxConCol = resultSet.findColumn("maxconnections");
            int colorDarkCol = resultSet.findColumn("colordark");
            int tokenCol = resultSet.findColumn("usestoken");
            int iVodNum = resultSet.findColumn("ignore_vod");
            int iSeriesNum = resultSet.findColumn("ignore_series");
            int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            int outputVoDNum = resultSet.findColumn("outputvod");
            int outputSeriesNum = resultSet.findColumn("outputseries");
            int timezoneNum = resultSet.findColumn("timezone");
            int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");

            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);

                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                // The stored batch size is divided by a positive delay using integer division. For
                // example, batchsize 100 with delay 4 gives 25, and 10 with delay 3 gives 3. A
                // delay of 0 or below leaves the value unchanged.
                if (delay > 0) {
                    batchSize /= delay;
                }
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                // A NULL prefix becomes an empty string, so the constructors never receive null
                // for it.
                if (sourcePrefix == null) {
                    sourcePrefix = "";
                }

                // The type match ignores case, so "M3U" and "m3u" both build an M3USource. A row
                // whose type matches none of the three branches is skipped without notice.
                if (type.equalsIgnoreCase("m3u")) {
                    // forceSync and safeMode from the caller are passed to M3U and XC sources
                    // only; custom sources take neither.
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, forceSync, color, colorDark, useToken,
                            ignoreVod, ignoreSeries, safeMode, username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                    // applySourceSyncMetadata reads further values from the current row, so it
                    // must be called before resultSet.next() advances.
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries,
                            batchSize, forceSync, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, safeMode, sourcePrefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("custom")) {
                    // Custom sources are built from the name, type, output, colours, prefix and
                    // sports names alone. Their credentials, URL and sync settings are ignored.
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                }
            }
            // Runs only after every row has been added, so the tracker is seeded from the complete
            // set of loaded sources together with the EPG manager's advanced dummy channels.
            // Layouts are then rebuilt against that set.
            aedOutputIds.initializeLoaded(IPTVBoss.getSourceManager(), IPTVBoss.getEpgManger().getAdvancedDummyChannels());
            IPTVBoss.getLayoutManager().updateLayouts();
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
    }

    /**
     * Counts rows that either sync on start or have never recorded a sync, where last_sync is NULL
     * or empty, and returns true when the count is above zero. If the query fails, the exception
     * goes to errorHandler and the method returns false.
     */
    public boolean hasSourcesRequiringStartupSync() {
        String query = "SELECT COUNT(*) FROM SOURCES WHERE auto_sync = TRUE OR last_sync IS NULL OR last_sync = ''";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query);
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1) > 0;
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    /**
     * Builds the same source objects as the startup load but only collects them in a new list.
     * Nothing is registered with the source manager, aedOutputIds is not touched and layouts are
     * not refreshed.
     */
    public ArrayList<Source> getSources() {
        ArrayList<Source> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM SOURCES ;";
        // If an SQLException occurs part-way through, errorHandler receives it and the list is
        // still returned with whatever rows were read before the failure. If no row has a
        // recognised type, the list is empty.
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int listName = resultSet.findColumn("list_name");
            int typeIndex = resultSet.findColumn("list_type");
            int SourceIDIndex = resultSet.findColumn("Sourceid");
            int usernameIndex = resultSet.findColumn("username");
            int passwordIndex = resultSet.findColumn("password");
            int urlIndex = resultSet.findColumn("url");
            int lastsyncIndex = resultSet.findColumn("last_sync");
            int syncOnStartIndex = resultSet.findColumn("auto_sync");
            int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            int streamFormatIndex = resultSet.findColumn("stream_format");
            int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            int daysIndex = resultSet.findColumn("auto_remove_days");
            int lastOutputIndex = resultSet.findColumn("last_output");
            int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            int batchSizeCol = resultSet.findColumn("batchsize");
            int delayCol = resultSet.findColumn("delay");
            int colorCol = resultSet.findColumn("color");
            int expiryCol = resultSet.findColumn("expiry");
            int maxConCol = resultSet.findColumn("maxconnections");
            int colorDarkCol = resultSet.findColumn("colordark");
            int tokenCol = resultSet.findColumn("usestoken");
            int iVodNum = resultSet.findColumn("ignore_vod");
            int iSeriesNum = resultSet.findColumn("ignore_series");
            int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            int outputVoDNum = resultSet.findColumn("outputvod");
            int outputSeriesNum = resultSet.findColumn("outputseries");
            int timezoneNum = resultSet.findColumn("timezone");
            int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");

            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);

                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                // This applies the same batch-size rule as the startup load, so both paths produce
                // identical XC batch sizes for a given row.
                if (delay > 0) {
                    batchSize /= delay;
                }
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                if (sourcePrefix == null) {
                    sourcePrefix = "";
                }
                if (type.equalsIgnoreCase("m3u")) {
                    // forceSync and safeMode are fixed to false here, so sources obtained this way
                    // never request a forced sync or safe-mode behaviour.
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, false, color, colorDark, useToken,
                            ignoreVod, ignoreSeries, false, username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries,
                            batchSize, false, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("custom")) {
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix, customSportsChannelNames);
                    // As in the startup load, the row's extra metadata is applied while the cursor
                    // still points at this row.
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        // The returned list holds fresh objects that are separate from the ones the source manager
        // holds.
        return sources;
    }

    /**
     * Loads one source by id and builds the subclass named by list_type. Returns null when no row
     * matches, when list_type is not m3u, xc or custom, or when a SQLException is passed to
     * handleStrictReadFailure and that call returns.
     */
    public Source getSource(int sourceId) {
        // The id is bound as a parameter, so only this fixed table name goes into the SQL text.
        String queryBuilder = "SELECT * FROM SOURCES WHERE Sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, sourceId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // Each column is found by name rather than by position, so the column order in
                    // SOURCES does not matter. A column missing from the table makes findColumn
                    // throw a SQLException, which the catch at the bottom handles.
                    int listName = resultSet.findColumn("list_name");
                    String name = resultSet.getString(listName);

                    int typeIndex = resultSet.findColumn("list_type");
                    String type = resultSet.getString(typeIndex);

                    int SourceIDIndex = resultSet.findColumn("Sourceid");
                    int SourceID = resultSet.getInt(SourceIDIndex);

                    int usernameIndex = resultSet.findColumn("username");
                    String username = resultSet.getString(usernameIndex);

                    int passwordIndex = resultSet.findColumn("password");
                    String password = resultSet.getString(passwordIndex);

                    int urlIndex = resultSet.findColumn("url");
                    String url = resultSet.getString(urlIndex);

                    int lastsyncIndex = resultSet.findColumn("last_sync");
                    String lastsync = resultSet.getString(lastsyncIndex);

                    int syncOnStartIndex = resultSet.findColumn("auto_sync");
                    boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);

                    int removeDeletedIndex = resultSet.findColumn("auto_Remove");
                    boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);

                    int streamFormatIndex = resultSet.findColumn("stream_format");
                    String streamFormat = resultSet.getString(streamFormatIndex);

                    int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
                    boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);

                    int daysIndex = resultSet.findColumn("auto_remove_days");
                    int days = resultSet.getInt(daysIndex);

                    int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);

                    int useM3uSeriesCol = resultSet.findColumn("usem3useries");
                    boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);

                    int batchSizeCol = resultSet.findColumn("batchsize");
                    int batchSize = resultSet.getInt(batchSizeCol);

                    int delayCol = resultSet.findColumn("delay");
                    int delay = resultSet.getInt(delayCol);

                    // When delay is positive, the stored batch size is divided by it with integer
                    // division: batchsize 100 and delay 3 give 33. A delay of zero or below leaves
                    // batchSize as stored, which also avoids dividing by zero.
                    if (delay > 0) {
                        batchSize = batchSize / delay;
                    }

                    int expiryCol = resultSet.findColumn("expiry");
                    String expiry = resultSet.getString(expiryCol);

                    int maxConCol = resultSet.findColumn("maxconnections");
                    String maxCon = resultSet.getString(maxConCol);

                    int colorCol = resultSet.findColumn("color");
                    String color = resultSet.getString(colorCol);

                    int colorDarkCol = resultSet.findColumn("colordark");
                    String colorDark = resultSet.getString(colorDarkCol);

                    int tokenCol = resultSet.findColumn("usestoken");
                    boolean useToken = resultSet.getBoolean(tokenCol);

                    int iVodNum = resultSet.findColumn("ignore_vod");
                    boolean ignoreVod = resultSet.getBoolean(iVodNum);

                    int iSeriesNum = resultSet.findColumn("ignore_series");
                    boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);

                    int sourcePrefixNum = resultSet.findColumn("sourceprefix");
                    String sourcePrefix = resultSet.getString(sourcePrefixNum);

                    int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
                    boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);

                    int outputVoDNum = resultSet.findColumn("outputvod");
                    int outputSeriesNum = resultSet.findColumn("outputseries");
                    boolean outputVod = resultSet.getBoolean(outputVoDNum);
                    boolean outputSeries = resultSet.getBoolean(outputSeriesNum);

                    int timezoneNum = resultSet.findColumn("timezone");
                    String timezone = resultSet.getString(timezoneNum);

                    int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
                    String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);

                    // A NULL sourceprefix column becomes an empty string, so every source
                    // constructor below gets a non-null prefix.
                    if (sourcePrefix == null) {
                        sourcePrefix = "";
                    }
                    // The type is matched ignoring case, so "M3U" and "m3u" both build an
                    // M3USource. Each branch passes only the fields that its constructor takes,
                    // including literal false values in fixed positions, and then hands the
                    // still-open row to applySourceSyncMetadata before returning.
                    if (type.equalsIgnoreCase("m3u")) {
                        Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, false, color, colorDark, useToken, ignoreVod, ignoreSeries, false, username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("xc")) {
                        Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries, batchSize, false, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("custom")) {
                        // A custom source gets no url, credentials, sync or filter settings from
                        // the row. Only its identity, output, colour, prefix and sports channel
                        // name fields are passed.
                        Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return null;
    }

    /**
     * Creates the category table for one source if it is absent. Running it again is harmless,
     * because IF NOT EXISTS leaves an existing table untouched.
     */
    public void createCategoriesTable(Source source) {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            // Auto-commit is turned off, so the DDL takes effect at the explicit commit below. If
            // execute throws, the commit is skipped and the exception goes to errorHandler.
            connection.setAutoCommit(false);

            String table = "CREATE TABLE IF NOT EXISTS CATEGORIES" + source.getSourceId() + " ("
                    + "categoryid VARCHAR,"
                    + "name VARCHAR,"
                    + "originalname VARCHAR,"
                    + "lastsync VARCHAR,"
                    + "type VARCHAR,"
                    + "catorder INT,"
                    + "included BOOLEAN,"
                    + "autoclear BOOLEAN,"
                    + "ignorenamechanges BOOLEAN,"
                    + "defaultepgsourceid INT,"
                    + "PRIMARY KEY(categoryid)"
                    + ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Reports whether a row with the category's id exists in its source's table. If the query
     * fails, count stays 0 and the result is false, so an error reads the same as "absent".
     */
    public boolean doesCategoryExist(Category category) {
        int count = 0;
        String queryBuilder = "SELECT Count(categoryid) FROM CATEGORIES" + category.getSourceId() + " WHERE categoryid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public void addNewCategory(Category category) {
        // The table name comes from the category's source id and is built into the SQL text, while
        // all values are bound as parameters.
        String queryBuilder = "INSERT INTO CATEGORIES" + category.getSourceId() + " (categoryid, name, originalname, lastsync, type, catorder, included, autoclear, ignorenamechanges, defaultepgsourceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            preparedStatement.setString(2, category.getName());
            // The current name is written twice: as name and as originalname. updateCategory never
            // changes originalname, so it keeps the name from the first insert.
            preparedStatement.setString(3, category.getName());
            preparedStatement.setString(4, category.getLastSync());
            // The type is stored as its toString text. getCategory reads it back with
            // Category.Type.valueOf, so this text must match a constant name or the read throws.
            preparedStatement.setString(5, category.getType().toString());
            preparedStatement.setInt(6, category.getCategoryOrder());
            preparedStatement.setBoolean(7, category.isIncluded());
            preparedStatement.setBoolean(8, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(9, category.isIgnoreNameChanges());
            preparedStatement.setInt(10, category.getDefaultEpgSource());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Overwrites the editable fields of an existing category row that matches its id. The id,
     * originalname and type are never changed. If no row has that id, zero rows are updated and no
     * error is raised.
     */
    public void updateCategory(Category category) {
        String queryBuilder = "UPDATE CATEGORIES" + category.getSourceId() + " SET name = ?, lastsync = ?, catorder = ?, included = ?, autoclear = ?, ignorenamechanges = ?, defaultepgsourceid = ? WHERE categoryid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getName());
            preparedStatement.setString(2, category.getLastSync());
            preparedStatement.setInt(3, category.getCategoryOrder());
            preparedStatement.setBoolean(4, category.isIncluded());
            preparedStatement.setBoolean(5, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(6, category.isIgnoreNameChanges());
            preparedStatement.setInt(7, category.getDefaultEpgSource());
            // The id binds to the eighth placeholder, in the WHERE clause, after the seven SET
            // values in the same order as the SQL.
            preparedStatement.setString(8, category.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Deletes the category row by id from its source's table. This touches only the category
     * table, not the channels table.
     */
    public void removeCategory(Category category) {
        String queryBuilder = "DELETE FROM CATEGORIES" + category.getSourceId() +
                " WHERE categoryid = ?";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Reads every category of the source and groups them by type. A type with no rows has no key
     * in the map rather than an empty list. On a SQLException, the categories read so far are
     * still returned after errorHandler runs.
     */
    public HashMap<Category.Type, ArrayList<Category>> getCategories(Source source) {
        HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
        String queryBuilder = "SELECT * FROM CATEGORIES" + source.getSourceId();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Category category = getCategory(resultSet, source);

                // Creates the list for a type the first time that type appears, so the get on the
                // next line never returns null.
                categories.computeIfAbsent(category.getType(), k -> new ArrayList<>());
                categories.get(category.getType()).add(category);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return categories;
    }

    /**
     * Builds one Category from the current row of an open ResultSet without moving the cursor. The
     * source id comes from the given Source, not from the row, because category tables have no
     * source column.
     */
    private Category getCategory(ResultSet resultSet, Source source) throws SQLException {
        int categoryIdCol = resultSet.findColumn("categoryid");
        String id = resultSet.getString(categoryIdCol);

        int nameCol = resultSet.findColumn("name");
        String name = resultSet.getString(nameCol);

        int lastSyncCol = resultSet.findColumn("lastsync");
        String lastSync = resultSet.getString(lastSyncCol);

        int typeCol = resultSet.findColumn("type");
        // valueOf throws IllegalArgumentException for text that names no constant, and a NULL type
        // column throws a NullPointerException. Neither is a SQLException, so neither is caught by
        // getCategories.
        Category.Type type = Category.Type.valueOf(resultSet.getString(typeCol));

        int orderCol = resultSet.findColumn("catorder");
        int order = resultSet.getInt(orderCol);

        int includedCol = resultSet.findColumn("included");
        boolean included = resultSet.getBoolean(includedCol);

        int autoClearCol = resultSet.findColumn("autoclear");
        boolean autoClear = resultSet.getBoolean(autoClearCol);

        int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
        boolean ignoreNameChanges = resultSet.getBoolean(ignoreNameChangesCol);

        int defaultEpgCol = resultSet.findColumn("defaultepgsourceid");
        int defaultEpg = resultSet.getInt(defaultEpgCol);

        return new Category(type, id, name, lastSync, included, order, source.getSourceId(), autoClear, ignoreNameChanges, defaultEpg);
    }

    /**
     * Creates the channel table for one source if it is absent, committing the DDL explicitly in
     * the same way as createCategoriesTable. It then makes sure that the later columns listed
     * below are present.
     */
    public void createChannelsTable(Source source) {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS CHANNELS" + source.getSourceId() + " ("
                    + "channelkey VARCHAR,"
                    + "channelname VARCHAR,"
                    + "channelorder INT,"
                    + "duration VARCHAR,"
                    + "epgid INT,"
                    + "tvgid VARCHAR,"
                    + "orgtvgid VARCHAR,"
                    + "tvglogo VARCHAR,"
                    + "orglogo VARCHAR,"
                    + "categoryid VARCHAR,"
                    + "orgcategoryid VARCHAR,"
                    + "url VARCHAR,"
                    + "lastsync VARCHAR,"
                    + "type VARCHAR,"
                    + "catchup BOOLEAN,"
                    + "orgchannelname VARCHAR,"
                    + "addedtoboss LONG,"
                    + "catchupstring VARCHAR,"
                    + "catchupsource VARCHAR,"
                    + "catchupdays VARCHAR,"
                    + "ignorenamechanges BOOLEAN,"
                    + "yearcol VARCHAR,"
                    + "title VARCHAR,"
                    + "rating DOUBLE,"
                    + "rating5based DOUBLE,"
                    + "container VARCHAR,"
                    + "adddate VARCHAR,"
                    + "plot VARCHAR,"
                    + "castcol VARCHAR,"
                    + "director VARCHAR,"
                    + "genre VARCHAR,"
                    + "backdroppath VARCHAR,"
                    + "youtubetrailer VARCHAR,"
                    + "runtime VARCHAR,"
                    + "releasedate VARCHAR,"
                    + "episodes TEXT," // JSON
                    + "timeshift VARCHAR,"
                    + "cuid VARCHAR,"
                    + "autoupdatelogo BOOLEAN,"
                    + "autologosource VARCHAR,"
                    + "magicmapped VARCHAR,"
                    + "lastadvdumupdate LONG,"
                    + "aedneedsrefresh BOOLEAN DEFAULT false,"
                    + "lastaedupdatename VARCHAR,"
                    + "lastaedupdatelogo VARCHAR,"
                    + "lastaedevent VARCHAR,"
                    + "lastaedleague VARCHAR,"
                    + "lastaedteam VARCHAR,"
                    + "lastaedtime LONG,"
                    + "lastaedregexexplicitdate BOOLEAN DEFAULT false,"
                    + "staleeventname BOOLEAN DEFAULT false,"
                    + "extvlcopt VARCHAR,"
                    + "sxmtype VARCHAR,"
                    + "aedNumber INT,"
                    + "aedlookupchannelname VARCHAR,"
                    + "INDEX (channelkey),"
                    + "INDEX (categoryid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();

            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a table made from
            // an older definition would lack these columns. Each call passes a column's name, its
            // SQL type and its default, with null for none, to updateTable. These calls run after
            // the commit above and only if the create succeeded.
            updateTable("CHANNELS" + source.getSourceId(), "aedneedsrefresh", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "staleeventname", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "sxmtype", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "aedlookupchannelname", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "lastaedregexexplicitdate", "BOOLEAN", "false");
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Inserts a channel while holding the AedOutputIds lock. applyKnownNumber runs on the channel
     * before its row is built, so anything it sets, such as the AED number in column 54, is what
     * gets stored. Other code that locks the same object cannot interleave between that step, the
     * insert and channelSaved.
     */
    public void addNewChannel(Channel chan) {
        synchronized (this.aedOutputIds) {
            this.aedOutputIds.applyKnownNumber(chan);
            addNewChannelWithOutputIds(chan);
        }
    }

    /**
     * Writes all 55 columns of a new channel row. It must be called with the AedOutputIds lock
     * held, which only addNewChannel does here.
     */
    private void addNewChannelWithOutputIds(Channel chan) {
        // The backup is marked dirty before the insert runs, so it is marked even when the insert
        // then fails.
        markGuiBackupDirty("source channel added");
        // The column list and the 55 placeholders must stay in the same order as the setter
        // indexes below. Adding a column means changing the table definition, this list, the
        // placeholder count and the setters together.
        String queryBuilder = "INSERT INTO CHANNELS" + chan.getSourceId() + " (channelkey, channelname, duration, epgid, tvgid, orgtvgid,tvglogo, orglogo, categoryid, orgcategoryid, url, lastsync, type, catchup, orgchannelname, addedtoboss, catchupstring, catchupsource, catchupdays, channelorder, ignorenamechanges, yearcol, title, rating, rating5based, container, adddate, plot, castcol, director, genre, backdroppath, youtubetrailer, runtime, releasedate, episodes, timeshift, cuid, autoupdatelogo, autologosource, magicmapped, lastadvdumupdate, aedneedsrefresh, lastaedupdatename, lastaedupdatelogo, lastaedevent, lastaedleague, lastaedteam, lastaedtime, lastaedregexexplicitdate, staleeventname, extvlcopt, sxmtype, aedNumber, aedlookupchannelname) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, chan.getChannelKey());
            preparedStatement.setString(2, chan.getChannelname());
            preparedStatement.setString(3, chan.getDuration());
            preparedStatement.setInt(4, chan.getEpgSourceId());
            preparedStatement.setString(5, chan.getTvgid());
            preparedStatement.setString(6, chan.getOrgTvgid());
            preparedStatement.setString(7, chan.getTvglogo());
            preparedStatement.setString(8, chan.getOrgLogo());
            preparedStatement.setString(9, chan.getCategoryId());
            preparedStatement.setString(10, chan.getOriginalCategoryId());
            preparedStatement.setString(11, chan.getChannelUrl(true, null));
            preparedStatement.setString(12, chan.getLastSync());
            preparedStatement.setString(13, chan.getType().toString());
            preparedStatement.setBoolean(14, chan.catchupEnabled());
            preparedStatement.setString(15, chan.getOrginalChannelName());
            preparedStatement.setLong(16, chan.getAddedToBoss());
            preparedStatement.setString(17, chan.getCatchupString());
            preparedStatement.setString(18, chan.getCatchupSource());
            // Appending "" turns the catchup days value into text for the VARCHAR catchupdays
            // column.
            preparedStatement.setString(19, chan.getCatchupDays() + "");
            preparedStatement.setInt(20, chan.getChannelOrder());
            preparedStatement.setBoolean(21, chan.isIgnoreNameChanges());
            preparedStatement.setString(22, chan.getYear());
            preparedStatement.setString(23, chan.getTitle());
            preparedStatement.setDouble(24, chan.getRating());
            preparedStatement.setDouble(25, chan.getRating_5based());
            preparedStatement.setString(26, chan.getContainerType());
            preparedStatement.setString(27, chan.getAdded());
            preparedStatement.setString(28, chan.getPlot());
            preparedStatement.setString(29, chan.getCast());
            preparedStatement.setString(30, chan.getDirector());
            preparedStatement.setString(31, chan.getGenre());
            preparedStatement.setString(32, chan.getBackdrop());
            preparedStatement.setString(33, chan.getYoutube_trailer());
            preparedStatement.setString(34, chan.getRun_time());
            preparedStatement.setString(35, chan.getRelease_date());
            // The episodes are serialized to JSON here, before executeUpdate. A
            // JsonProcessingException therefore stops the method before any row is written, and it
            // is sent to errorHandler like a SQL failure.
            preparedStatement.setString(36, mapper.writer().writeValueAsString(chan.getEpisodes()));
            preparedStatement.setString(37, chan.getTimeshift());
            preparedStatement.setString(38, chan.getCuid());
            preparedStatement.setBoolean(39, chan.isUpdateLogoOnSync());
            preparedStatement.setString(40, chan.getUpdateLogoSource());
            preparedStatement.setBoolean(41, chan.isMagicMapped());
            preparedStatement.setLong(42, chan.getLastAdvDumOutput());
            preparedStatement.setBoolean(43, chan.isAedNeedsRefresh());
            preparedStatement.setString(44, chan.getLastAEDUpdateChannelName());
            preparedStatement.setString(45, chan.getLastAEDUpdateLogo());
            preparedStatement.setString(46, chan.getLastAEDEvent());
            preparedStatement.setString(47, chan.getLastAEDLeague());
            preparedStatement.setString(48, chan.getTeamBasedAEDTeam());
            preparedStatement.setLong(49, chan.getLastAEDStartTime());
            preparedStatement.setBoolean(50, chan.isLastAEDRegexExplicitDate());
            preparedStatement.setBoolean(51, chan.isStaleEventName());
            preparedStatement.setString(52, chan.getEXTVLCOPT());
            preparedStatement.setString(53, chan.getSxmType());
            preparedStatement.setInt(54, chan.getAEDNumber());
            preparedStatement.setString(55, chan.getAedLookupChannelName());
            preparedStatement.executeUpdate();
            // channelSaved is reached only after executeUpdate returns normally. A failed insert
            // never reports the channel to AedOutputIds.
            this.aedOutputIds.channelSaved(chan);
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /**
     * Convenience form that delegates to the two-argument updateChannel with null as the second
     * argument.
     */
    public void updateChannel(Channel chan) {
        updateChannel(chan, null);
    }

    /**
     * Writes the edited channel fields and drops the AED assignment and refresh-request
     * rows of the edited channels, all in one transaction. The row is matched by its
     * current category id, so the save fails if the row no longer exists.
     *
     * <p>A failure causes a rollback and an exception rather than a skipped setting.
     */
    public void saveAedChannelEditsStrict(Collection<Channel> edits) {
        // An empty collection returns before any lock or connection is taken, so nothing is
        // committed or marked dirty.
        if (edits.isEmpty()) return;

        // Lock order: output id allocation first, AED database persistence second.
        synchronized (aedOutputIds) {
            synchronized (aedPersistenceLock) {
                // The TreeMap groups edits by source id in ascending order, so each source's table
                // gets one prepared statement and one batch; edits for sources 3, 1, 3 give two
                // batches, source 1 first and then source 3.
                Map<Integer, List<Channel>> edits_by_source = new TreeMap<>();
                for (Channel edit : edits) {
                    edits_by_source.computeIfAbsent(edit.getSourceId(), ignored -> new ArrayList<>()).add(edit);
                }

                // Becomes true only if some assignment row was actually deleted; refresh-request
                // deletions are not counted, since only the assignment table's counts are read.
                boolean structural_edit = false;
                try (Connection connection = getConnection()) {
                    // Auto-commit is off so the channel updates, both deletes and any orphan
                    // collection commit or roll back together.
                    connection.setAutoCommit(false);
                    try {
                        for (Map.Entry<Integer, List<Channel>> source_edits : edits_by_source.entrySet()) {
                            int source_id = source_edits.getKey();
                            try (PreparedStatement stmt = connection.prepareStatement(channelUpdateSql(source_id))) {
                                for (Channel chan : source_edits.getValue()) {
                                    // Runs before binding, so any change it makes to the channel
                                    // is what gets written.
                                    aedOutputIds.applyKnownNumber(chan);
                                    // The WHERE clause matches the channel's current category id,
                                    // so a row stored under another category matches zero rows and
                                    // fails the batch check below.
                                    bindChannelUpdate(stmt, chan,
                                            chan.getCategoryId(),
                                            chan.getChannelUrl());
                                    stmt.addBatch();
                                }
                                requireUpdatedChannels(stmt.executeBatch());
                            }
                        }

                        // Drop the AED assignment and refresh-request rows of the edited channels.
                        for (String table : List.of("AED_CHANNEL_ASSIGNMENTS", "AED_REFRESH_REQUESTS")) {
                            // The table name comes only from the fixed two-item list; one batch
                            // covers all edits across sources because source_id is a bound column
                            // here.
                            String query = "DELETE FROM " + table
                                    + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
                            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                                for (Channel edit : edits) {
                                    setAedChannelIdentity(stmt, edit);
                                    stmt.addBatch();
                                }
                                int[] counts = stmt.executeBatch();
                                if (table.equals("AED_CHANNEL_ASSIGNMENTS")) {
                                    for (int count : counts) {
                                        structural_edit |= count != 0;
                                    }
                                }
                            }
                        }
                        if (structural_edit) {
                            // Orphan collection uses the same connection before commit, so its
                            // effects share the transaction.
                            collectAedOrphansUnlessBatched(connection);
                        }
                        connection.commit();
                    } catch (SQLException | JsonProcessingException | RuntimeException e) {
                        rollbackQuietly(connection);
                        throw e;
                    }
                } catch (SQLException | JsonProcessingException e) {
                    // Checked failures, including ones raised while closing the connection,
                    // surface as IllegalStateException.
                    throw new IllegalStateException("Unable to save AED channel edits", e);
                }

                // Tracker updates and the committed notification run only after a successful
                // commit, still under both locks, so the tracker is not told about rows that
                // rolled back.
                for (Channel edit : edits) {
                    aedOutputIds.channelSaved(edit);
                }
                aedStateCommitted(structural_edit);
                markGuiBackupDirty("AED channel edits saved");
            }
        }
    }

    /**
     * Sets the aedneedsrefresh flag on each channel's stored row, grouped per source like the
     * strict save, without taking either lock. A missing row fails through requireUpdatedChannels,
     * rolls back every source's batch and comes out as IllegalStateException. There is no empty
     * check, so an empty collection still opens a connection and commits a transaction with no
     * statements.
     */
    public void markAedChannelEditsPending(Collection<Channel> channels) {
        Map<Integer, List<Channel>> sourceEdits = new TreeMap<>();
        for (Channel channel : channels) {
            sourceEdits.computeIfAbsent(channel.getSourceId(), ignored -> new ArrayList<>()).add(channel);
        }

        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Map.Entry<Integer, List<Channel>> entry : sourceEdits.entrySet()) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE CHANNELS" + entry.getKey()
                                    + " SET aedneedsrefresh = TRUE WHERE channelkey = ? AND type = ? AND categoryid = ?")) {
                        for (Channel channel : entry.getValue()) {
                            statement.setString(1, channel.getChannelKey());
                            statement.setString(2, channel.getType().name());
                            statement.setString(3, channel.getCategoryId());
                            statement.addBatch();
                        }
                        requireUpdatedChannels(statement.executeBatch());
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                rollbackQuietly(connection);
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to mark the saved AED edits for refresh", e);
        }

        // Update the in-memory objects only after the transaction succeeds.
        for (Channel channel : channels) {
            channel.setAedNeedsRefresh(true);
        }
    }

    /**
     * Treats a count of zero, or EXECUTE_FAILED, as a vanished row, while SUCCESS_NO_INFO and
     * positive counts pass. For counts {1, 0, 1} the second entry throws, and the caller's
     * rollback undoes the first update too.
     */
    private void requireUpdatedChannels(int[] counts) throws SQLException {
        for (int count : counts) {
            if (count == 0 || count == PreparedStatement.EXECUTE_FAILED) {
                throw new SQLException("A source channel no longer exists; the edit was not saved");
            }
        }
    }

    /**
     * Holds the tracker monitor for the whole update, so applying the known number and the later
     * channelSaved call see one consistent tracker state.
     */
    public void updateChannel(Channel chan, String oldCatId) {
        synchronized (aedOutputIds) {
            updateChannelWithOutputIds(chan, oldCatId);
        }
    }

    private void updateChannelWithOutputIds(Channel chan, String oldCatId) {
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_LOCK);
        // The persistence lock is taken only for a live AED identity whose EPG source id is not
        // -100. updateChannelRow uses the same condition to gate its AED state check, and other
        // channels update under the tracker lock alone.
        if (isLiveAedIdentity(chan) && chan.getEpgSourceId() != -100) {
            synchronized (aedPersistenceLock) {
                updateChannelRow(chan, oldCatId);
            }
        } else {
            updateChannelRow(chan, oldCatId);
        }
    }

    private void updateChannelRow(Channel chan, String oldCatId) {
        aedOutputIds.applyKnownNumber(chan);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
        // The backup is marked dirty before the write, so it stays marked even when the update
        // later fails.
        markGuiBackupDirty("source channel updated");
        String queryBuilder = channelUpdateSql(chan.getSourceId());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_CONNECTION);
        try (Connection connection = getConnection()) {
            SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
            connection.setAutoCommit(false);
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
                // A non-null oldCatId lets the WHERE clause find a row stored under a previous
                // category while parameter 7 writes the new one; moving from "5" to "9" matches
                // "5" and stores "9".
                String catId = oldCatId == null ? chan.getCategoryId() : oldCatId;
                bindChannelUpdate(preparedStatement, chan, catId, chan.getChannelUrl(true, null));

                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_CHECK);
                // This check reads the stored row, matched by catId, before executeUpdate runs, so
                // it sees the persisted state as it was before this edit.
                boolean clearAedState = isLiveAedIdentity(chan) && chan.getEpgSourceId() != -100
                        && persistedChannelUsesDummy(connection, chan, catId);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_DELETE);
                // deleteAedState runs on this connection, so the deletion commits or rolls back
                // with the channel update.
                AedDeletion aedDeletion = clearAedState ? deleteAedState(connection, chan) : new AedDeletion(false, false);

                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_EXECUTE);
                // Unlike the strict save, the returned count is not checked here; a zero-row match
                // commits with no error.
                preparedStatement.executeUpdate();
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_COMMIT);
                connection.commit();
                aedOutputIds.channelSaved(chan);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.SOURCE_UPDATE);

                // The committed notification fires only when the deletion reported a change, and
                // it passes on whether orphans may remain.
                if (aedDeletion.changed()) {
                    aedStateCommitted(aedDeletion.orphansPossible());
                }
            } catch (SQLException | JsonProcessingException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException | JsonProcessingException e) {
            // Failures are routed to the shared database's errorHandler rather than thrown, so the
            // method returns normally after a failure.
            IPTVBoss.getDatabase().errorHandler(e);
        }
    }

    /**
     * Builds the update for one source's CHANNELS table with 39 SET placeholders followed by 3
     * WHERE placeholders, 42 in all. bindChannelUpdate must follow these positions exactly, so a
     * new column has to be added in both places.
     */
    private String channelUpdateSql(int sourceId) {
        return "UPDATE CHANNELS" + sourceId
                + " SET channelname = ?, epgid = ?, tvgid = ?, orgtvgid = ?,"
                + "tvglogo = ?, orglogo = ?, categoryid = ?, orgcategoryid = ?,"
                + " lastsync = ?, url = ?, catchup = ?, orgchannelname = ?,"
                + " addedtoboss = ?, catchupstring = ?, catchupsource = ?,"
                + " catchupdays = ?, channelorder = ?, ignorenamechanges = ?,"
                + " adddate = ?, episodes = ?, timeshift = ?, cuid = ?,"
                + " autoupdatelogo = ?, autologosource = ?, magicmapped = ?,"
                + " lastadvdumupdate = ?, aedneedsrefresh = ?, lastaedupdatename = ?,"
                + " lastaedupdatelogo = ?, lastaedevent = ?, lastaedleague = ?,"
                + " lastaedteam = ?, lastaedtime = ?, lastaedregexexplicitdate = ?,"
                + " staleeventname = ?, extvlcopt = ?, sxmtype = ?, aedNumber = ?,"
                + " aedlookupchannelname = ?"
                + " WHERE channelkey = ? AND type = ? AND categoryid = ?;";
    }

    /**
     * Fills all 42 placeholders of channelUpdateSql. categoryId is bound only at position 42 for
     * the match, position 7 always writes the channel's current category, and storedUrl is written
     * at position 10 as given.
     */
    private void bindChannelUpdate(PreparedStatement preparedStatement, Channel chan,
                                   String categoryId, String storedUrl)
            throws SQLException, JsonProcessingException {
        preparedStatement.setString(1, chan.getChannelname());
        preparedStatement.setInt(2, chan.getEpgSourceId());
        preparedStatement.setString(3, chan.getTvgid());
        preparedStatement.setString(4, chan.getOrgTvgid());
        preparedStatement.setString(5, chan.getTvglogo());
        preparedStatement.setString(6, chan.getOrgLogo());
        preparedStatement.setString(7, chan.getCategoryId());
        preparedStatement.setString(8, chan.getOriginalCategoryId());
        preparedStatement.setString(9, chan.getLastSync());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_SOURCE_LOOKUP);
        preparedStatement.setString(10, storedUrl);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
        preparedStatement.setBoolean(11, chan.catchupEnabled());
        preparedStatement.setString(12, chan.getOrginalChannelName());
        preparedStatement.setLong(13, chan.getAddedToBoss());
        preparedStatement.setString(14, chan.getCatchupString());
        preparedStatement.setString(15, chan.getCatchupSource());
        // Catchup days are stored as text built by string concatenation.
        preparedStatement.setString(16, "" + chan.getCatchupDays());
        preparedStatement.setInt(17, chan.getChannelOrder());
        preparedStatement.setBoolean(18, chan.isIgnoreNameChanges());
        preparedStatement.setString(19, chan.getAdded());
        // Episodes are serialized to JSON with the shared mapper; a serialization failure throws
        // JsonProcessingException, which both callers treat as a reason to roll back.
        preparedStatement.setString(20, mapper.writer().writeValueAsString(chan.getEpisodes()));
        preparedStatement.setString(21, chan.getTimeshift());
        preparedStatement.setString(22, chan.getCuid());
        preparedStatement.setBoolean(23, chan.isUpdateLogoOnSync());
        preparedStatement.setString(24, chan.getUpdateLogoSource());
        preparedStatement.setBoolean(25, chan.isMagicMapped());
        preparedStatement.setLong(26, chan.getLastAdvDumOutput());
        preparedStatement.setBoolean(27, chan.isAedNeedsRefresh());
        preparedStatement.setString(28, chan.getLastAEDUpdateChannelName());
        preparedStatement.setString(29, chan.getLastAEDUpdateLogo());
        preparedStatement.setString(30, chan.getLastAEDEvent());
        preparedStatement.setString(31, chan.getLastAEDLeague());
        preparedStatement.setString(32, chan.getTeamBasedAEDTeam());
        preparedStatement.setLong(33, chan.getLastAEDStartTime());
        preparedStatement.setBoolean(34, chan.isLastAEDRegexExplicitDate());
        preparedStatement.setBoolean(35, chan.isStaleEventName());
        preparedStatement.setString(36, chan.getEXTVLCOPT());
        preparedStatement.setString(37, chan.getSxmType());
        preparedStatement.setInt(38, chan.getAEDNumber());
        preparedStatement.setString(39, chan.getAedLookupChannelName());
        preparedStatement.setString(40, chan.getChannelKey());
        preparedStatement.setString(41, chan.getType().toString());
        preparedStatement.setString(42, categoryId);
    }

    /**
     * Checks whether the channel's source table holds any channel with the
     * channel's category id.
     *
     * @param channel channel to be checked
     * @return boolean whether such a row exists
     */
    public boolean doesChannelExist(Channel channel) {
        // Count with LIMIT 1 still returns the full number of matches in its single row, and any
        // positive count means true. A query failure goes to errorHandler, and the method then
        // returns false.
        int count = 0;
        final String queryBuilder = "SELECT Count(channelkey) FROM CHANNELS" + channel.getSourceId()
                + " WHERE categoryid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getCategoryId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    /**
     * Removal takes only the tracker monitor itself.
     */
    public void removeChannel(Channel channel) {
        synchronized (aedOutputIds) {
            removeChannelWithOutputIds(channel);
        }
    }

    private void removeChannelWithOutputIds(Channel channel) {
        // Backup dirtiness and clearAedState happen before the delete and outside its connection,
        // so they take effect even if the row delete then fails.
        markGuiBackupDirty("source channel removed");
        clearAedState(channel);

        String queryBuilder = "DELETE FROM CHANNELS" + channel.getSourceId()
                + " WHERE channelkey = ? AND type = ? AND categoryid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getChannelKey());
            preparedStatement.setString(2, channel.getType().toString());
            preparedStatement.setString(3, channel.getCategoryId());
            preparedStatement.executeUpdate();
            // The tracker learns of the removal after executeUpdate returns, whatever the deleted
            // count, and is not told at all if the delete throws.
            aedOutputIds.channelRemoved(channel);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Returns every row as a new Channel in a new list. On an SQL or JSON error the failure goes
     * to handleStrictReadFailure, and if that returns normally, the rows added before the failure
     * are still returned.
     */
    public ArrayList<Channel> getChannels(Source source) {
        ArrayList<Channel> channels = new ArrayList<>();
        // Each source has its own table, named CHANNELS followed by the source id; for example, id
        // 3 reads CHANNELS3.
        String queryBuilder = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // findColumn throws SQLException when a column is missing, so a table lacking any of
            // these required columns fails the whole read before any row is built.
            int chanKeyCol = resultSet.findColumn("channelkey");
            int chanNameCol = resultSet.findColumn("channelname");
            int chanOrderCol = resultSet.findColumn("channelorder");
            int durationCol = resultSet.findColumn("duration");
            int epgCol = resultSet.findColumn("epgid");
            int tvgidCol = resultSet.findColumn("tvgid");
            int orgtvgidCol = resultSet.findColumn("orgtvgid");
            int tvgLogoCol = resultSet.findColumn("tvglogo");
            int orgLogoCol = resultSet.findColumn("orglogo");
            int cateCol = resultSet.findColumn("categoryid");
            int orgCateCol = resultSet.findColumn("orgcategoryid");
            int channelUrlCol = resultSet.findColumn("url");
            int lastSyncCol = resultSet.findColumn("lastsync");
            int catchUpCol = resultSet.findColumn("catchup");
            int orgChannelNameCol = resultSet.findColumn("orgchannelname");
            int addedToBossCol = resultSet.findColumn("addedtoboss");
            int catchupStringCol = resultSet.findColumn("catchupstring");
            int catchupSourceCol = resultSet.findColumn("catchupsource");
            int catchupDaysCol = resultSet.findColumn("catchupdays");
            int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
            int yearCol = resultSet.findColumn("yearcol");
            int titleCol = resultSet.findColumn("title");
            int ratingCol = resultSet.findColumn("rating");
            int rating5BasedCol = resultSet.findColumn("rating5based");
            int containerCol = resultSet.findColumn("container");
            int addedCol = resultSet.findColumn("adddate");
            int plotCol = resultSet.findColumn("plot");
            int castCol = resultSet.findColumn("castcol");
            int directorCol = resultSet.findColumn("director");
            int genreCol = resultSet.findColumn("genre");
            int backdropCol = resultSet.findColumn("backdroppath");
            int youtubetrailerCol = resultSet.findColumn("youtubetrailer");
            int runtimeCol = resultSet.findColumn("runtime");
            int releasedateCol = resultSet.findColumn("releasedate");
            int episodesCol = resultSet.findColumn("episodes");
            int timeshiftCol = resultSet.findColumn("timeshift");
            int cuidCol = resultSet.findColumn("cuid");
            int autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
            int autologosourceCol = resultSet.findColumn("autologosource");
            int magicMappedCol = resultSet.findColumn("magicmapped");
            int lastadvdumupdateCol = resultSet.findColumn("lastadvdumupdate");
            int aedNeedsRefreshCol = resultSet.findColumn("aedneedsrefresh");
            int lastaedupdatenameCol = resultSet.findColumn("lastaedupdatename");
            int lastaedupdatelogoCol = resultSet.findColumn("lastaedupdatelogo");
            int lastaedeventCol = resultSet.findColumn("lastaedevent");
            int lastaedleagueCol = resultSet.findColumn("lastaedleague");
            int lastaedteamCol = resultSet.findColumn("lastaedteam");
            int lastaedtimeCol = resultSet.findColumn("lastaedtime");
            // Optional columns are looked up with findColumnIfExists. The code treats -1 as absent
            // and skips the matching setter below, which leaves the Channel default in place.
            int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
            int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
            int extvlcoptCol = resultSet.findColumn("extvlcopt");
            int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
            int aedNumberCol = resultSet.findColumn("aedNumber");
            int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");

            while (resultSet.next()) {
                Channel channel = new Channel();

                channel.setChannelKey(resultSet.getString(chanKeyCol));
                // The source id comes from the argument, not from the row.
                channel.setSourceId(source.getSourceId());
                channel.setChannelName(resultSet.getString(chanNameCol));
                channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                channel.setDuration(resultSet.getString(durationCol));
                channel.setEpgSourceId(resultSet.getInt(epgCol));
                channel.setTvgid(resultSet.getString(tvgidCol));
                channel.setOrgTvgid(resultSet.getString(orgtvgidCol));
                channel.setTvglogo(resultSet.getString(tvgLogoCol));
                channel.setCategoryId(resultSet.getString(cateCol));
                channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                channel.setChannelUrl(resultSet.getString(channelUrlCol));
                channel.setLastSync(resultSet.getString(lastSyncCol));
                channel.setOrgLogo(resultSet.getString(orgLogoCol));

                // Unlike the other columns, type is looked up again on every row.
                int typeCol = resultSet.findColumn("type");
                // The type column must be non-null and must match a Category.Type name after
                // upper-casing. Otherwise a NullPointerException or an IllegalArgumentException
                // from valueOf leaves the method, because only SQL and JSON exceptions are caught.
                String type = resultSet.getString(typeCol).toUpperCase();
                // Stored MOVIE values are mapped to VOD; for example, "movie" becomes "MOVIE" and
                // then "VOD" before the enum lookup.
                if (type.equalsIgnoreCase("MOVIE")) {
                    type = "VOD";
                }
                channel.setType(Category.Type.valueOf(type));
                channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                channel.setCatchupString(resultSet.getString(catchupStringCol));
                channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                int catchupDays = 0;
                try {
                    // Integer.parseInt also throws NumberFormatException for null, so a NULL
                    // column and text such as "7d" both give 0.
                    catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                } catch (NumberFormatException e) {
                    // non-numeric catchup days fall back to 0
                }
                channel.setCatchupDays(catchupDays);
                channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));
                channel.setYear(resultSet.getString(yearCol));
                channel.setTitle(resultSet.getString(titleCol));
                channel.setRating(resultSet.getDouble(ratingCol));
                channel.setRating_5based(resultSet.getDouble(rating5BasedCol));
                channel.setContainerType(resultSet.getString(containerCol));
                channel.setAdded(resultSet.getString(addedCol));
                channel.setPlot(resultSet.getString(plotCol));
                channel.setCast(resultSet.getString(castCol));
                channel.setDirector(resultSet.getString(directorCol));
                channel.setGenre(resultSet.getString(genreCol));
                channel.setBackdrop(resultSet.getString(backdropCol));
                channel.setYoutube_trailer(resultSet.getString(youtubetrailerCol));
                channel.setRun_time(resultSet.getString(runtimeCol));
                channel.setRelease_date(resultSet.getString(releasedateCol));
                // Invalid JSON raises JsonProcessingException, which ends the whole read through
                // the catch below rather than skipping only this row.
                channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory()
                        .constructCollectionType(ArrayList.class, Channel.Episode.class)));
                channel.setTimeshift(resultSet.getString(timeshiftCol));
                channel.setCuid(resultSet.getString(cuidCol));
                channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));
                channel.setMagicMapped(resultSet.getBoolean(magicMappedCol));
                channel.setLastAdvDumOutput(resultSet.getLong(lastadvdumupdateCol));
                // A channel is flagged for refresh when the stored flag is true or when
                // lastadvdumupdate is 0; a row whose value is still 0 always reads back as needing
                // refresh.
                channel.setAedNeedsRefresh(resultSet.getBoolean(aedNeedsRefreshCol)
                        || channel.getLastAdvDumOutput() == 0L);
                channel.setLastAEDUpdateChannelName(resultSet.getString(lastaedupdatenameCol));
                channel.setLastAEDUpdateLogo(resultSet.getString(lastaedupdatelogoCol));
                channel.setLastAEDEvent(resultSet.getString(lastaedeventCol));
                channel.setLastAEDLeague(resultSet.getString(lastaedleagueCol));
                channel.setTeamBasedAEDTeam(resultSet.getString(lastaedteamCol));
                channel.setLastAEDStartTime(resultSet.getLong(lastaedtimeCol));
                if (lastaedregexexplicitdateCol != -1) {
                    channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
                }
                if (staleeventnameCol != -1) {
                    channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
                }
                channel.setEXTVLCOPT(resultSet.getString(extvlcoptCol));
                if (sxmtypeCol != -1) {
                    channel.setSxmType(resultSet.getString(sxmtypeCol));
                }
                channel.setAEDNumber(resultSet.getInt(aedNumberCol));
                if (aedLookupChannelNameCol != -1) {
                    channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
                }

                channels.add(channel);
            }

        } catch (SQLException | JsonProcessingException exception) {
            // By this point the try-with-resources has already closed the result set, statement
            // and connection.
            handleStrictReadFailure(exception);
        }

        return channels;
    }

    /**
     * Streams rows to the consumer without building a list and returns how many it delivered. A
     * null source or consumer returns 0 without opening a connection. If handleStrictReadFailure
     * returns normally, the count of rows delivered before the failure is returned.
     */
    public Integer forEachChannelStrict(Source source, StrictChannelConsumer consumer) {
        if (source == null || consumer == null) {
            return 0;
        }
        String query = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        int count = 0;
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(query);
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                // The consumer runs while the connection and result set are still open. A runtime
                // exception it throws is not caught here, and it leaves the method after the
                // resources are closed.
                consumer.accept(readChannelRow(resultSet, source));
                // Incremented only after the consumer returns, so the count equals the rows fully
                // handed over.
                count++;
            }
        } catch (SQLException | JsonProcessingException exception) {
            handleStrictReadFailure(exception);
        }
        return count;
    }

    /**
     * Same row mapping as the loop in getChannels, but every column is read by name and the
     * optional columns are probed on each call. The MOVIE-to-VOD mapping and the type,
     * catchup-days and refresh rules are the same as above.
     */
    private Channel readChannelRow(ResultSet resultSet, Source source)
            throws SQLException, JsonProcessingException {
        Channel channel = new Channel();

        channel.setChannelKey(resultSet.getString("channelkey"));
        channel.setSourceId(source.getSourceId());
        channel.setChannelName(resultSet.getString("channelname"));
        channel.setChannelOrder(resultSet.getInt("channelorder"));
        channel.setDuration(resultSet.getString("duration"));
        channel.setEpgSourceId(resultSet.getInt("epgid"));
        channel.setTvgid(resultSet.getString("tvgid"));
        channel.setOrgTvgid(resultSet.getString("orgtvgid"));
        channel.setTvglogo(resultSet.getString("tvglogo"));
        channel.setCategoryId(resultSet.getString("categoryid"));
        channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
        channel.setChannelUrl(resultSet.getString("url"));
        channel.setLastSync(resultSet.getString("lastsync"));
        channel.setOrgLogo(resultSet.getString("orglogo"));

        String type = resultSet.getString("type").toUpperCase();
        if (type.equalsIgnoreCase("MOVIE")) {
            type = "VOD";
        }
        channel.setType(Category.Type.valueOf(type));
        channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
        channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
        channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
        channel.setCatchupString(resultSet.getString("catchupstring"));
        channel.setCatchupSource(resultSet.getString("catchupsource"));
        int catchupDays = 0;
        try {
            catchupDays = Integer.parseInt(resultSet.getString("catchupdays"));
        } catch (NumberFormatException ignored) {
        }
        channel.setCatchupDays(catchupDays);
        channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));
        channel.setYear(resultSet.getString("yearcol"));
        channel.setTitle(resultSet.getString("title"));
        channel.setRating(resultSet.getDouble("rating"));
        channel.setRating_5based(resultSet.getDouble("rating5based"));
        channel.setContainerType(resultSet.getString("container"));
        channel.setAdded(resultSet.getString("adddate"));
        channel.setPlot(resultSet.getString("plot"));
        channel.setCast(resultSet.getString("castcol"));
        channel.setDirector(resultSet.getString("director"));
        channel.setGenre(resultSet.getString("genre"));
        channel.setBackdrop(resultSet.getString("backdroppath"));
        channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
        channel.setRun_time(resultSet.getString("runtime"));
        channel.setRelease_date(resultSet.getString("releasedate"));
        channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory()
                .constructCollectionType(ArrayList.class, Channel.Episode.class)));
        channel.setTimeshift(resultSet.getString("timeshift"));
        channel.setCuid(resultSet.getString("cuid"));
        channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
        channel.setUpdateLogoSource(resultSet.getString("autologosource"));
        channel.setMagicMapped(resultSet.getBoolean("magicmapped"));
        channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
        channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh")
                || channel.getLastAdvDumOutput() == 0L);
        channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
        channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
        channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
        channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
        channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
        channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));
        // A result of -1 means the column is absent, and the Channel keeps its default.
        int lastAedRegexExplicitDateColumn = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
        if (lastAedRegexExplicitDateColumn != -1) {
            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastAedRegexExplicitDateColumn));
        }
        int staleEventNameColumn = findColumnIfExists(resultSet, "staleeventname");
        if (staleEventNameColumn != -1) {
            channel.setStaleEventName(resultSet.getBoolean(staleEventNameColumn));
        }
        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
        int sxmTypeColumn = findColumnIfExists(resultSet, "sxmtype");
        if (sxmTypeColumn != -1) {
            channel.setSxmType(resultSet.getString(sxmTypeColumn));
        }
        channel.setAEDNumber(resultSet.getInt("aedNumber"));
        int aedLookupNameColumn = findColumnIfExists(resultSet, "aedlookupchannelname");
        if (aedLookupNameColumn != -1) {
            channel.setAedLookupChannelName(resultSet.getString(aedLookupNameColumn));
        }

        return channel;
    }

    /**
     * The order of checks matters. An active XC mutation wins, then this thread's strict flag,
     * then suppression during a transition; only failures that pass all three are reported. The
     * first two rethrow, so the caller's operation stops instead of carrying on with partial data.
     */
    private void errorHandler(Exception e) {
        if (isXcMutationActive()) {
            throw new IllegalStateException("XC user transaction failed", e);
        }
        if (Boolean.TRUE.equals(strictEpgLoad.get())) {
            throw new StrictReadException(e);
        }
        // For example, SQLState 08003 while a transition is in progress returns here without
        // reporting anything.
        if (shouldSuppressExpectedTransitionError(e, IPTVBoss.isDatabaseTransitionInProgress())) {
            return;
        }
        // H2 error 90098: the database has been closed, so the pool is torn down
        if (hasSqlErrorCode(e, 90098)) {
            // The pool is closed first, and the error is still reported afterwards.
            H2DatabaseLifecycle.closePoolOnly(beginClose());
        }
        // The title and message come from the errors.sqlErrorName and errors.sqlErrorMessage
        // templates, each with the variable database set to IPTVBoss.
        IPTVBoss.getErrorHandler().handleError(
                new TextFormatter().setVariable("database", "IPTVBoss").format("errors.sqlErrorName"),
                new TextFormatter().setVariable("database", "IPTVBoss")
                        .format("errors.sqlErrorMessage"),
                e);
    }

    /**
     * Static and package-private, with the transition state passed in, so the result depends only
     * on the arguments. Returns true only when a transition is in progress and some exception in
     * the cause chain is an SQLException with SQLState 08003 or exactly the message "Database
     * connection pool is closed". For example, a RuntimeException wrapping such an SQLException is
     * still suppressed.
     */
    static boolean shouldSuppressExpectedTransitionError(Throwable throwable,
            boolean transitionInProgress) {
        if (!transitionInProgress) {
            return false;
        }
        // Walks from the given exception through getCause until it reaches null, checking every
        // link, not just the top one.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException) {
                if ("08003".equals(sqlException.getSQLState())
                        || "Database connection pool is closed".equals(sqlException.getMessage())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the vendor error code anywhere in the cause chain; for example, a wrapper whose
     * cause carries 90098 returns true.
     */
    private boolean hasSqlErrorCode(Throwable throwable, int expectedErrorCode) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException
                    && sqlException.getErrorCode() == expectedErrorCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes rows from child tables before parents (events, teams, leagues, then sports) and
     * leaves the tables themselves in place. The caller owns the connection and any transaction
     * around it.
     */
    private void clearBossSportsData(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("DELETE FROM BOSS_EVENTS");
            stmt.executeUpdate("DELETE FROM BOSS_TEAMS");
            stmt.executeUpdate("DELETE FROM BOSS_LEAGUES");
            stmt.executeUpdate("DELETE FROM BOSS_SPORTS");
        }
    }

    /**
     * Tables are created before indexes, since indexes need their tables to exist.
     * ensureAedAssignmentTables also runs at the end of ensureBossSportsTables, so each call runs
     * it twice, both times under the lock.
     */
    private void ensureBossSportsSchema(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            ensureBossSportsTables(connection, stmt);
            ensureAedAssignmentTables(stmt);
            ensureBossSportsIndexes(stmt);
        }
    }

    private void ensureBossSportsTables(Connection connection, Statement stmt) throws SQLException {
        // If the old teams key layout is found, all sports tables are dropped and recreated below,
        // and their existing rows are lost.
        if (hasLegacyBossTeamsPrimaryKey(connection)) {
            dropBossSportsTables(connection);
        }
        // Every CREATE uses IF NOT EXISTS, so calling this again on an existing schema changes
        // nothing.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_SPORTS (" + "uid VARCHAR,"
                + "name VARCHAR," + "PRIMARY KEY (uid)" + ")");
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_LEAGUES (" + "uid VARCHAR,"
                + "sport_uid VARCHAR NOT NULL," + "name VARCHAR," + "display_name VARCHAR,"
                + "abbreviation VARCHAR," + "short_name VARCHAR," + "PRIMARY KEY (uid)" + ")");
        // The composite key (uid, league_uid) allows one team uid to appear once in each league.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_TEAMS (" + "uid VARCHAR,"
                + "sport_uid VARCHAR NOT NULL," + "league_uid VARCHAR NOT NULL,"
                + "display_name VARCHAR," + "name VARCHAR," + "nickname VARCHAR,"
                + "abbreviation VARCHAR," + "alt_names VARCHAR," + "location VARCHAR,"
                + "boss_logo VARCHAR," + "record VARCHAR," + "PRIMARY KEY (uid, league_uid)"
                + ")");
        // Run separately so that BOSS_TEAMS tables created without ap_rank gain the column; on
        // newer tables it does nothing.
        stmt.execute("ALTER TABLE BOSS_TEAMS ADD COLUMN IF NOT EXISTS ap_rank INTEGER");
        // The start time is stored twice: as text in start_time and as a number in
        // start_time_epoch.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_EVENTS (" + "uid VARCHAR,"
                + "id VARCHAR," + "sport_uid VARCHAR NOT NULL," + "league_uid VARCHAR NOT NULL,"
                + "start_time VARCHAR," + "start_time_epoch LONG," + "name VARCHAR,"
                + "short_name VARCHAR," + "arena VARCHAR," + "city VARCHAR," + "state VARCHAR,"
                + "series VARCHAR," + "summary VARCHAR," + "american_logo VARCHAR,"
                + "vs_logo VARCHAR," + "home_team_uid VARCHAR," + "home_win_prob VARCHAR,"
                + "home_odds VARCHAR," + "away_team_uid VARCHAR," + "away_win_prob VARCHAR,"
                + "away_odds VARCHAR," + "PRIMARY KEY (uid)" + ")");
        ensureAedAssignmentTables(stmt);
    }

    /**
     * The flag check and the setup run under one lock, so no thread can start setup after another
     * thread's failure has been recorded.
     */
    private void ensureAedAssignmentTables(Statement stmt) throws SQLException {
        synchronized (aedPersistenceLock) {
            requireAedSchemaAvailable();
            try {
                ensureAedAssignmentTablesInternal(stmt);
            } catch (SQLException failure) {
                // once schema setup fails, AED persistence stays disabled until the database is reopened
                aedSchemaFailed = true;
                // The SQLException from setup is kept as the cause, so callers can still see the
                // underlying database error.
                throw new SQLException(
                        "AED schema initialization/repair failed; AED persistence is disabled until reopen",
                        failure);
            }
        }
    }

    /**
     * Fails at once while the flag is set, without touching the database.
     */
    private void requireAedSchemaAvailable() throws SQLException {
        if (aedSchemaFailed) {
            throw new SQLException("AED persistence is disabled after schema repair failure; reopen the database");
        }
    }

    /**
     * Every statement is guarded with IF NOT EXISTS or done by MERGE, so this can run on every
     * start. The order matters: AED_EVENTS must exist before the AED_CHANNEL_ASSIGNMENTS foreign
     * key that references it, and AED_REFRESH_REQUESTS must exist before the INSERT...SELECT that
     * fills it.
     */
    private void ensureAedAssignmentTablesInternal(Statement stmt) throws SQLException {
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_EVENTS ("
                + "event_key VARCHAR PRIMARY KEY,"
                + "origin VARCHAR NOT NULL,"
                + "uid VARCHAR,"
                + "id VARCHAR,"
                + "sport_uid VARCHAR,"
                + "league_uid VARCHAR,"
                + "start_time VARCHAR NOT NULL,"
                + "start_time_epoch BIGINT NOT NULL,"
                + "name VARCHAR,"
                + "short_name VARCHAR,"
                + "arena VARCHAR,"
                + "city VARCHAR,"
                + "state VARCHAR,"
                + "series VARCHAR,"
                + "summary VARCHAR,"
                + "american_logo VARCHAR,"
                + "vs_logo VARCHAR,"
                + "home_team_uid VARCHAR,"
                + "home_win_prob VARCHAR,"
                + "home_odds VARCHAR,"
                + "away_team_uid VARCHAR,"
                + "away_win_prob VARCHAR,"
                + "away_odds VARCHAR,"
                + "regex_explicit_date BOOLEAN DEFAULT false,"
                + "regex_lookup_name VARCHAR,"
                + "first_seen_at BIGINT DEFAULT 0,"
                + "content_fingerprint VARCHAR(64),"
                + "content_changed_at BIGINT DEFAULT 0,"
                + "last_seen_refresh BIGINT,"
                + "updated_at BIGINT"
                + ")");
        // listing_json is added only here, never in the CREATE. insertBossEvent writes it as
        // parameter 28, and readListing parses it.
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS listing_json CLOB");
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_OTHER_EVENTS (uid VARCHAR PRIMARY KEY, league_uid VARCHAR NOT NULL, event_type VARCHAR NOT NULL, payload CLOB NOT NULL)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_OTHER_LEAGUE ON BOSS_OTHER_EVENTS (league_uid)");
        // The composite key allows each participant at most once per event_key, whatever its side.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_LISTING_PARTICIPANTS (event_key VARCHAR NOT NULL, participant_uid VARCHAR NOT NULL, side INTEGER NOT NULL, PRIMARY KEY(event_key, participant_uid))");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_PARTICIPANT_UID ON BOSS_LISTING_PARTICIPANTS (participant_uid)");
        // These repeat columns from the CREATE so that an AED_EVENTS table created before they
        // existed gains them; on a fresh table they do nothing.
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS first_seen_at BIGINT DEFAULT 0");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_fingerprint VARCHAR(64)");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_changed_at BIGINT DEFAULT 0");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_aed_content_changed ON AED_EVENTS(origin, league_uid, content_changed_at)");
        // event_key must be null or name an existing AED_EVENTS row, so an event row cannot be
        // deleted while an assignment still points at it.
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_CHANNEL_ASSIGNMENTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "effective_aed_id VARCHAR,"
                + "lookup_fingerprint VARCHAR,"
                + "matched_lookup_name VARCHAR,"
                + "parsed_titles VARCHAR,"
                + "matching_config_fingerprint VARCHAR,"
                + "outcome VARCHAR NOT NULL,"
                + "event_key VARCHAR,"
                + "team_uid VARCHAR,"
                + "team_league_uid VARCHAR,"
                + "refresh_requested BOOLEAN DEFAULT false,"
                + "outcome_reason VARCHAR,"
                + "scanned_at BIGINT,"
                + "PRIMARY KEY(source_id, channel_type, channel_key),"
                + "FOREIGN KEY(event_key) REFERENCES AED_EVENTS(event_key)"
                + ")");
        // The key matches AED_CHANNEL_ASSIGNMENTS, so each channel has at most one refresh
        // request; mapAedRefreshRequest reads these rows back.
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_REFRESH_REQUESTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "reason VARCHAR NOT NULL,"
                + "scan_scope VARCHAR NOT NULL,"
                + "first_seen_after BIGINT DEFAULT 0,"
                + "requested_at BIGINT NOT NULL,"
                + "run_id VARCHAR,"
                + "attempt_count INT DEFAULT 0,"
                + "last_attempt_at BIGINT DEFAULT 0,"
                + "last_error VARCHAR,"
                + "first_no_match_at BIGINT DEFAULT 0,"
                + "request_state VARCHAR NOT NULL,"
                + "PRIMARY KEY(source_id, channel_type, channel_key)"
                + ")");
        // Upgrades assignment tables that were created before these two columns were part of the
        // CREATE.
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS parsed_titles VARCHAR");
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS matching_config_fingerprint VARCHAR");
        // A non-null result means a repair happened. The resolution cache is then cleared so that
        // data cached before the repair is not used, and a log line is written only when the main
        // logger exists.
        AedSchemaRepair.Result repair = AedSchemaRepair.repair(stmt.getConnection());
        if (repair != null) {
            AedResolutionContext.invalidateCache();
            if (IPTVBoss.getMainLogger() != null) IPTVBoss.getMainLogger().write(
                    "AED schema repair succeeded | previousTargets=" + repair.previousTargets()
                            + " | target=AED_EVENTS | pendingAssignments=" + repair.pendingAssignments(),
                    LogLevel.INFO);
        }
        // Queues every assignment flagged refresh_requested. NOT EXISTS skips channels that
        // already have a request, so a rerun adds no duplicates and leaves existing request state
        // untouched. SOURCE_NAME_CHANGED is tested before NO_MATCH and wins. Example: outcome
        // NO_MATCH, no reason, scanned_at 500 gives NO_MATCH_RETRY, INCREMENTAL_NEW_EVENTS,
        // first_seen_after 500, first_no_match_at 500, requested_at 500, PENDING. Any other
        // outcome gives INITIAL_ASSIGNMENT and INITIAL_CONFIGURED_SCAN with zeros.
        stmt.execute("INSERT INTO AED_REFRESH_REQUESTS ("
                + "source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason,"
                + " scan_scope, first_seen_after, requested_at, run_id, attempt_count, last_attempt_at,"
                + " last_error, first_no_match_at, request_state) "
                + "SELECT source_id, channel_type, channel_key, channel_cuid, requested_aed_id,"
                + " CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'SOURCE_NAME_CHANGED'"
                + " WHEN outcome = 'NO_MATCH' THEN 'NO_MATCH_RETRY' ELSE 'INITIAL_ASSIGNMENT' END,"
                + " CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'FULL_CONFIGURED_WINDOW'"
                + " WHEN outcome = 'NO_MATCH' THEN 'INCREMENTAL_NEW_EVENTS' ELSE 'INITIAL_CONFIGURED_SCAN' END,"
                + " CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, scanned_at, NULL, 0, 0, NULL,"
                + " CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, 'PENDING' "
                + "FROM AED_CHANNEL_ASSIGNMENTS a "
                + "WHERE refresh_requested = TRUE AND NOT EXISTS "
                + "(SELECT 1 FROM AED_REFRESH_REQUESTS r WHERE r.source_id = a.source_id "
                + "AND r.channel_type = a.channel_type AND r.channel_key = a.channel_key)");
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_DATASET_STATE (singleton_id INT PRIMARY KEY,last_success_at BIGINT,migration_version INT DEFAULT 0)");
        // The MERGE keeps exactly one row with singleton_id 1. The COALESCE subqueries carry over
        // the stored values, or 0 when the row is new, so rerunning never resets last_success_at
        // or migration_version.
        stmt.execute("MERGE INTO AED_DATASET_STATE (singleton_id, last_success_at, migration_version) KEY(singleton_id) VALUES (1, COALESCE((SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1), 0), COALESCE((SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1), 0))");
    }

    /**
     * Jackson's checked exception is wrapped in SQLException so that JDBC write paths deal with
     * one exception type; a serialization failure aborts the write instead of storing partial
     * data.
     */
    private String sportsJson(Object value) throws SQLException {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new SQLException("Cannot serialize sports metadata", e);
        }
    }

    /**
     * A SQL NULL column yields null. Malformed JSON throws rather than returning null, so bad
     * cached data is not silently dropped.
     */
    private SportsListing readListing(String json) throws SQLException {
        if (json == null) return null;
        try {
            return mapper.readValue(json, SportsListing.class);
        } catch (JsonProcessingException e) {
            throw new SQLException("Invalid cached sports metadata", e);
        }
    }

    /**
     * These indexes need the BOSS_* and AED tables to exist first. The composite indexes put
     * equality columns (origin, league, team) first and start_time_epoch last, which suits lookups
     * that fix those columns and scan a time range.
     */
    private void ensureBossSportsIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_LEAGUES_SPORT_UID ON BOSS_LEAGUES (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_LEAGUE_UID ON BOSS_TEAMS (league_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_SPORT_UID ON BOSS_TEAMS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_UID ON BOSS_TEAMS (uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_LEAGUE_START ON BOSS_EVENTS (league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_HOME_TEAM_START ON BOSS_EVENTS (league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_AWAY_TEAM_START ON BOSS_EVENTS (league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_START ON BOSS_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_SPORT_UID ON BOSS_EVENTS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_LEAGUE_START ON AED_EVENTS (origin, league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_HOME_TEAM_START ON AED_EVENTS (origin, league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_AWAY_TEAM_START ON AED_EVENTS (origin, league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_START ON AED_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_FIRST_SEEN ON AED_EVENTS (origin, league_uid, first_seen_at, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_EVENT ON AED_CHANNEL_ASSIGNMENTS (event_key)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_AED ON AED_CHANNEL_ASSIGNMENTS (requested_aed_id)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_MATCH ON AED_CHANNEL_ASSIGNMENTS (matched_lookup_name, matching_config_fingerprint, outcome, scanned_at)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_REFRESH_STATE ON AED_REFRESH_REQUESTS (request_state, requested_at)");
    }

    /**
     * Enum.valueOf throws on a null or unknown stored name, so a row with an unrecognised reason,
     * scope or state fails the read. getLong and getInt return 0 for SQL NULL, which matches the
     * DEFAULT 0 columns.
     */
    private AedRefreshRequest mapAedRefreshRequest(ResultSet resultSet) throws SQLException {
        return new AedRefreshRequest(
                resultSet.getInt("source_id"),
                resultSet.getString("channel_type"),
                resultSet.getString("channel_key"),
                resultSet.getString("channel_cuid"),
                resultSet.getString("requested_aed_id"),
                AedRefreshRequest.Reason.valueOf(resultSet.getString("reason")),
                AedRefreshRequest.Scope.valueOf(resultSet.getString("scan_scope")),
                resultSet.getLong("first_seen_after"),
                resultSet.getLong("requested_at"),
                resultSet.getString("run_id"),
                resultSet.getInt("attempt_count"),
                resultSet.getLong("last_attempt_at"),
                resultSet.getString("last_error"),
                resultSet.getLong("first_no_match_at"),
                AedRefreshRequest.State.valueOf(resultSet.getString("request_state"))
        );
    }

    /**
     * DROP ... IF EXISTS lets this run when some or all of the four tables are already gone.
     */
    private void dropBossSportsTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS BOSS_EVENTS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_TEAMS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_LEAGUES");
            stmt.execute("DROP TABLE IF EXISTS BOSS_SPORTS");
        }
    }

    /**
     * Reports the old layout, in which the team uid alone is the primary key; getBossTeamKey pairs
     * uid with league instead. The name is compared without case because metadata may report
     * identifiers in upper case. A missing table yields no key columns, so the result is false.
     */
    private boolean hasLegacyBossTeamsPrimaryKey(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        ArrayList<String> primaryKeyColumns = new ArrayList<>();

        try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, "BOSS_TEAMS")) {
            while (resultSet.next()) {
                primaryKeyColumns.add(resultSet.getString("COLUMN_NAME"));
            }
        }

        return primaryKeyColumns.size() == 1 && "UID".equalsIgnoreCase(primaryKeyColumns.getFirst());
    }

    /**
     * Each insert helper only binds values and calls addBatch; the caller owns executing the
     * batch. The parameter positions must match the caller's INSERT column order.
     */
    private void insertBossSport(PreparedStatement preparedStatement, BossSport sport) throws SQLException {
        preparedStatement.setString(1, sport.uid());
        preparedStatement.setString(2, sport.name());
        preparedStatement.addBatch();
    }
    private void insertBossLeague(PreparedStatement preparedStatement, String sportUid, BossLeague league) throws SQLException {
        preparedStatement.setString(1, league.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, league.name());
        preparedStatement.setString(4, league.displayName());
        preparedStatement.setString(5, league.abbreviation());
        preparedStatement.setString(6, league.shortName());
        preparedStatement.addBatch();
    }
    private void insertBossTeam(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossTeam team) throws SQLException {
        preparedStatement.setString(1, team.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, leagueUid);
        preparedStatement.setString(4, team.displayName());
        preparedStatement.setString(5, team.name());
        preparedStatement.setString(6, team.nickname());
        preparedStatement.setString(7, team.abbreviation());
        preparedStatement.setString(8, team.altNames());
        preparedStatement.setString(9, team.location());
        preparedStatement.setString(10, team.boss_logo());
        preparedStatement.setString(11, team.record());
        // Binding with Types.INTEGER stores a null rank as SQL NULL instead of failing on
        // unboxing.
        preparedStatement.setObject(12, team.rank(), Types.INTEGER);
        preparedStatement.addBatch();
    }
    /**
     * The caller supplies firstSeenAt, normally from loadSportsEventFirstSeen, and the previous
     * version, normally from loadSportsEventContentVersions. refreshTime fills both parameters 24
     * and 25.
     */
    private void insertBossEvent(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossEvent event, long firstSeenAt, long refreshTime, EventContentVersion previous) throws SQLException {
        Long startTimeEpoch = getBossEventStartTimeEpoch(event.startTime());

        // An event whose start time gives no epoch is skipped and adds no batch entry, so it is
        // not written.
        if (startTimeEpoch == null) {
            return;
        }

        // The "sports:" prefix keeps these keys apart from the keys of other origins in the same
        // AED_EVENTS primary key.
        preparedStatement.setString(1, sportsEventKey(event.uid()));
        preparedStatement.setString(2, event.uid());
        preparedStatement.setString(3, event.id());
        preparedStatement.setString(4, sportUid);
        preparedStatement.setString(5, leagueUid);
        preparedStatement.setString(6, event.startTime());
        preparedStatement.setLong(7, startTimeEpoch);
        preparedStatement.setString(8, event.name());
        preparedStatement.setString(9, event.shortName());
        preparedStatement.setString(10, event.arena());
        preparedStatement.setString(11, event.city());
        preparedStatement.setString(12, event.state());
        preparedStatement.setString(13, event.series());
        preparedStatement.setString(14, event.summary());
        preparedStatement.setString(15, event.americanLogo());
        preparedStatement.setString(16, event.vsLogo());
        preparedStatement.setString(17, event.homeTeam());
        preparedStatement.setString(18, event.homeWinProb());
        preparedStatement.setString(19, event.homeOdds());
        preparedStatement.setString(20, event.awayTeam());
        preparedStatement.setString(21, event.awayWinProb());
        preparedStatement.setString(22, event.awayOdds());
        preparedStatement.setLong(23, firstSeenAt);
        preparedStatement.setLong(24, refreshTime);
        preparedStatement.setLong(25, refreshTime);
        String fingerprint = eventContentFingerprint(sportUid, leagueUid, event);
        preparedStatement.setString(26, fingerprint);
        // The change time survives only when the content is unchanged. Example: previous is
        // (fingerprint F, 1000). The same F writes 1000, while a new fingerprint or a first-time
        // event writes refreshTime.
        preparedStatement.setLong(27, previous != null && fingerprint.equals(previous.fingerprint())
                ? previous.changedAt() : refreshTime);
        // A null listing is stored as SQL NULL, which readListing turns back into null.
        preparedStatement.setString(28,
                event.listing() == null ? null : sportsJson(event.listing()));
        preparedStatement.addBatch();
    }

    /**
     * Reads every SPORTS_DATA row into memory, keyed by event_key. It must run before those rows
     * are replaced, or the old fingerprints are lost.
     */
    private Map<String, EventContentVersion> loadSportsEventContentVersions(Connection connection)
            throws SQLException {
        Map<String, EventContentVersion> versions = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, content_fingerprint, content_changed_at " +
                        "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                versions.put(rows.getString(1), new EventContentVersion(
                        rows.getString(2), rows.getLong(3)));
            }
        }
        return versions;
    }

    /**
     * Hashes the sport uid, league uid and the event's string form, joined by a unit-separator
     * character so that field boundaries cannot shift. Any change to BossEvent's string form
     * changes every fingerprint. The 64 hex characters fit content_fingerprint VARCHAR(64).
     */
    private static String eventContentFingerprint(String sportUid, String leagueUid, BossEvent event) {
        try {
            String content = sportUid + '\u001F' + leagueUid + '\u001F' + event;
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A SQL NULL first_seen_at comes back as 0 through getLong.
     */
    private Map<String, Long> loadSportsEventFirstSeen(Connection connection) throws SQLException {
        HashMap<String, Long> firstSeenByEventKey = new HashMap<>();

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, first_seen_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                firstSeenByEventKey.put(resultSet.getString("event_key"),
                        resultSet.getLong("first_seen_at"));
            }
        }

        return firstSeenByEventKey;
    }

    private static String sportsEventKey(String providerUid) {
        return "sports:" + providerUid;
    }

    /**
     * The league's own sport uid is used when it is non-empty; otherwise the parent sport's uid
     * applies.
     */
    private String getLeagueSportUid(BossSport sport, BossLeague league) {
        if (league.sportUid() != null && !league.sportUid().isEmpty()) {
            return league.sportUid();
        }
        return sport.uid();
    }

    /**
     * Example: team "t1" in league "l1" gives "t1|l1", so the same team uid in two leagues gives
     * two distinct keys.
     */
    private String getBossTeamKey(String teamUid, String leagueUid) {
        return teamUid + "|" + leagueUid;
    }

    /**
     * Drops null and empty ids and removes duplicates while keeping the first order seen. Example:
     * [a, null, "", b, a] gives [a, b], and a null list gives an empty list.
     */
    private ArrayList<String> normalizeBossIds(List<String> ids) {
        LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();

        if (ids == null) {
            return new ArrayList<>();
        }

        for (String id : ids) {
            if (id != null && !id.isEmpty()) {
                normalizedIds.add(id);
            }
        }

        return new ArrayList<>(normalizedIds);
    }

    /**
     * Example: a count of 3 gives "?, ?, ?". A count of 0 gives "", which would make an invalid IN
     * (), so callers check for an empty list first.
     */
    private String getBossIdPlaceholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Binds the ids from index 1 and returns the next free index, so a caller can bind more
     * parameters after the id list.
     */
    private int setBossIdParameters(PreparedStatement preparedStatement, List<String> ids) throws SQLException {
        int parameterIndex = 1;

        for (String id : ids) {
            preparedStatement.setString(parameterIndex++, id);
        }

        return parameterIndex;
    }

    /**
     * Returns teams grouped by league in league_uid order, each list sorted by display name and
     * then name; leagues without teams are absent. If handleStrictReadFailure returns normally,
     * the teams already read are returned.
     */
    private Map<String, List<BossTeam>> getBossTeamsByLeagueIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        LinkedHashMap<String, List<BossTeam>> teamsByLeague = new LinkedHashMap<>();
        // Returning early avoids building an IN clause with no placeholders.
        if (orderedLeagueUids.isEmpty()) {
            return teamsByLeague;
        }

        String queryBuilder = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record, ap_rank FROM BOSS_TEAMS WHERE league_uid IN ("
                + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY league_uid, display_name, name";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    BossTeam team = mapBossTeam(resultSet);
                    // The team is grouped under the league uid read from its row, so the map keys
                    // come only from matched rows.
                    teamsByLeague.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }

        return teamsByLeague;
    }

    /**
     * Builds a new list in input order, with each league copied and given the teams grouped under
     * its uid. A league with no map entry gets a fresh empty list, so no copy carries a null team
     * list from the lookup. Example: leagues A and B with the map {A: [t1, t2]} yield A with [t1,
     * t2] and B with []. The input leagues are not modified.
     */
    private List<BossLeague> populateLeagueTeams(List<BossLeague> leagues, Map<String, List<BossTeam>> teamsByLeague) {
        ArrayList<BossLeague> leaguesWithTeams = new ArrayList<>();
        for (BossLeague league : leagues) {
            leaguesWithTeams.add(copyLeagueWithTeams(
                    league,
                    teamsByLeague.getOrDefault(league.uid(), new ArrayList<>())
            ));
        }
        return leaguesWithTeams;
    }

    /**
     * Rebuilds the league record field by field with the given teams. The last argument is always
     * a new empty list, so whatever the source league held in that position is not carried into
     * the copy.
     */
    private BossLeague copyLeagueWithTeams(BossLeague league, List<BossTeam> teams) {
        return new BossLeague(
                league.uid(),
                league.sportUid(),
                league.name(),
                league.displayName(),
                league.abbreviation(),
                league.shortName(),
                teams,
                new ArrayList<>()
        );
    }

    /**
     * Maps the current row to a BossTeam by column label, so the cursor must already sit on a row.
     * ap_rank is read through getObject as Integer so that SQL NULL stays null; getInt would turn
     * it into 0.
     */
    private BossTeam mapBossTeam(ResultSet resultSet) throws SQLException {
        return new BossTeam(
                resultSet.getString("uid"),
                resultSet.getString("league_uid"),
                resultSet.getString("display_name"),
                resultSet.getString("name"),
                resultSet.getString("nickname"),
                resultSet.getString("abbreviation"),
                resultSet.getString("alt_names"),
                resultSet.getString("location"),
                resultSet.getString("boss_logo"),
                resultSet.getString("record"),
                resultSet.getObject("ap_rank", Integer.class)
        );
    }

    /**
     * Maps the current row to a BossEvent. Probability and odds columns stay as text, and the
     * listing_json text is passed to readListing to build the final argument.
     */
    private BossEvent mapBossEvent(ResultSet resultSet) throws SQLException {
        return new BossEvent(
                resultSet.getString("uid"),
                resultSet.getString("id"),
                resultSet.getString("league_uid"),
                resultSet.getString("start_time"),
                resultSet.getString("name"),
                resultSet.getString("short_name"),
                resultSet.getString("arena"),
                resultSet.getString("city"),
                resultSet.getString("state"),
                resultSet.getString("series"),
                resultSet.getString("summary"),
                resultSet.getString("american_logo"),
                resultSet.getString("vs_logo"),
                resultSet.getString("home_team_uid"),
                resultSet.getString("home_win_prob"),
                resultSet.getString("home_odds"),
                resultSet.getString("away_team_uid"),
                resultSet.getString("away_win_prob"),
                resultSet.getString("away_odds"),
                readListing(resultSet.getString("listing_json"))
        );
    }

    /**
     * Maps an AED_EVENTS row to an AedEvent. origin must hold the exact name of an AedEvent.Origin
     * constant; any other text, or NULL, makes valueOf throw an unchecked exception rather than an
     * SQLException. start_time_epoch is read with getLong, so NULL becomes 0.
     */
    private AedEvent mapAedEvent(ResultSet resultSet) throws SQLException {
        return new AedEvent(
                resultSet.getString("event_key"),
                AedEvent.Origin.valueOf(resultSet.getString("origin")),
                resultSet.getString("uid"),
                resultSet.getString("id"),
                resultSet.getString("sport_uid"),
                resultSet.getString("league_uid"),
                resultSet.getString("start_time"),
                resultSet.getLong("start_time_epoch"),
                resultSet.getString("name"),
                resultSet.getString("short_name"),
                resultSet.getString("arena"),
                resultSet.getString("city"),
                resultSet.getString("state"),
                resultSet.getString("series"),
                resultSet.getString("summary"),
                resultSet.getString("american_logo"),
                resultSet.getString("vs_logo"),
                resultSet.getString("home_team_uid"),
                resultSet.getString("home_win_prob"),
                resultSet.getString("home_odds"),
                resultSet.getString("away_team_uid"),
                resultSet.getString("away_win_prob"),
                resultSet.getString("away_odds"),
                resultSet.getBoolean("regex_explicit_date"),
                resultSet.getString("regex_lookup_name"),
                readListing(resultSet.getString("listing_json"))
        );
    }

    /**
     * Maps an AED_CHANNEL_ASSIGNMENTS row. outcome must name an Outcome constant, such as EXPIRED
     * as written by expireAedEvents, or valueOf throws. NULL scanned_at reads as 0 and NULL
     * refresh_requested reads as false.
     */
    private AedChannelAssignment mapAedAssignment(ResultSet resultSet) throws SQLException {
        return new AedChannelAssignment(
                resultSet.getInt("source_id"),
                resultSet.getString("channel_type"),
                resultSet.getString("channel_key"),
                resultSet.getString("channel_cuid"),
                resultSet.getString("requested_aed_id"),
                resultSet.getString("effective_aed_id"),
                resultSet.getString("lookup_fingerprint"),
                resultSet.getString("matched_lookup_name"),
                resultSet.getString("parsed_titles"),
                resultSet.getString("matching_config_fingerprint"),
                AedChannelAssignment.Outcome.valueOf(resultSet.getString("outcome")),
                resultSet.getString("event_key"),
                resultSet.getString("team_uid"),
                resultSet.getString("team_league_uid"),
                resultSet.getBoolean("refresh_requested"),
                resultSet.getString("outcome_reason"),
                resultSet.getLong("scanned_at")
        );
    }

    /**
     * Detaches assignments from old events and then deletes those events. The update has to run
     * first because its subquery finds the affected event keys in AED_EVENTS; in the reverse order
     * the keys would already be gone and the assignments would keep pointing at deleted events.
     * Both statements use the caller's connection, so committing or rolling back is left to the
     * caller.
     */
    private void expireAedEvents(Connection connection, long now) throws SQLException {
        // Events that started more than 52 hours ago are expired
        long cutoff = now - 187200000L;
        try (PreparedStatement expireAssignments = connection.prepareStatement(
                "UPDATE AED_CHANNEL_ASSIGNMENTS " +
                        "SET outcome = 'EXPIRED', event_key = null, outcome_reason = 'EVENT_RETENTION_EXPIRED', refresh_requested = false " +
                        "WHERE event_key IN (SELECT event_key FROM AED_EVENTS WHERE start_time_epoch < ?)");
             PreparedStatement deleteEvents = connection.prepareStatement(
                     "DELETE FROM AED_EVENTS WHERE start_time_epoch < ?")) {
            expireAssignments.setLong(1, cutoff);
            expireAssignments.executeUpdate();
            deleteEvents.setLong(1, cutoff);
            deleteEvents.executeUpdate();
        }
    }

    /**
     * Writes now into the single state row with singleton_id 1. If that row is absent, the update
     * changes zero rows and raises no error.
     */
    private void updateAedDatasetState(Connection connection, long now) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE AED_DATASET_STATE SET last_success_at = ? WHERE singleton_id = 1")) {
            statement.setLong(1, now);
            statement.executeUpdate();
        }
    }

    /**
     * Converts a zoned ISO timestamp to epoch milliseconds. It returns null instead of throwing
     * for null, empty or unparsable text, so callers must handle a null result. It is
     * package-private and static, so other classes in this package can call it without an
     * instance.
     */
    static Long getBossEventStartTimeEpoch(String startTime) {
        if (startTime == null || startTime.isEmpty()) {
            return null;
        }
        try {
            return ZonedDateTime.parse(startTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Rolls back while swallowing any SQLException, so a failed rollback cannot replace the
     * exception that led to it. A null connection is ignored.
     */
    private void rollbackQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Walks the whole cause chain and tests each SQLException link against two vendor error codes,
     * returning true on the first match. Links that are not SQLExceptions are skipped, not treated
     * as the end of the chain.
     */
    private boolean isRetryableBossSportsWriteError(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException) {
                int errorCode = ((SQLException) current).getErrorCode();
                if (errorCode == 90135 || errorCode == 90098) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits 250 ms between retry attempts. On interrupt it sets the thread's interrupt flag again
     * so code further up can still see it, then returns early without throwing.
     */
    private void sleepBeforeBossSportsRetry() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the custom EPG source table if it is absent, then adds columns an older table may
     * lack. Every statement is guarded by IF NOT EXISTS, so this can run on every start.
     * Auto-commit is off so all steps commit together at the end; on an SQLException the error
     * goes to errorHandler and this method commits nothing.
     */
    public void createCustomEpgSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESCUSTOM (" +
                    "sourceid int NOT NULL AUTO_INCREMENT(2000)," +
                    "list_name VARCHAR," +
                    "url VARCHAR," +
                    "last_sync VARCHAR," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "syncLimitsEnabled BOOLEAN DEFAULT TRUE," +
                    "maxsyncs INT," +
                    "hourstart INT," +
                    "synccount INT," +
                    "previousHours INT," +
                    "includeCatchup BOOLEAN," +
                    "last_started_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            // These ALTERs only matter for tables created before the columns existed; on a new
            // table the repeated columns are already present and each statement does nothing.
            // autoLoadPrograms comes only from this ALTER, not from the CREATE above.
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS autoLoadPrograms BOOLEAN DEFAULT TRUE");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS syncLimitsEnabled BOOLEAN DEFAULT TRUE");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            // Reached only if every statement above succeeded, since any failure jumps to the
            // catch first.
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Loads one channel from the table named CHANNELS plus the source id, matching channelkey and
     * type. It returns null when no row matches or when an SQL or JSON error occurs; that error is
     * logged at INFO level and not rethrown.
     */
    public Channel getChannel(int sourceId, String channelKey, String typeMatch) {
        // The source id is concatenated because a table name cannot be a bind parameter. It is an
        // int, so only digits enter the SQL; the key and type are bound below.
        String queryBuilder = "SELECT * FROM CHANNELS" + sourceId + " WHERE channelkey = ? AND type = ?;";
        int chanKeyCol;
        int chanNameCol;
        int chanOrderCol;
        int durationCol;
        int epgCol;
        int tvgidCol;
        int tvgLogoCol;
        int orgLogoCol;
        int cateCol;
        int orgCateCol;
        int channelUrlCol;
        int lastSyncCol;
        int catchUpCol;
        int orgChannelNameCol;
        int addedToBossCol;
        int catchupStringCol;
        int catchupSourceCol;
        int catchupDaysCol;
        int ignoreNameChangesCol;
        int yearCol;
        int titleCol;
        int ratingCol;
        int rating5BasedCol;
        int containerCol;
        int addedCol;
        int plotCol;
        int castCol;
        int directorCol;
        int genreCol;
        int backdropCol;
        int youtubetrailerCol;
        int runtimeCol;
        int releasedateCol;
        int episodesCol;
        int timeshiftCol;
        int cuidCol;
        int autoupdatelogoCol;
        int autologosourceCol;
        int magicMappedCol;
        int lastadvdumupdateCol;
        int aedNeedsRefreshCol;
        int lastaedupdatenameCol;
        int lastaedupdatelogoCol;
        int lastaedeventCol;
        int lastaedleagueCol;
        int lastaedteamCol;
        int lastaedtimeCol;
        int lastaedregexexplicitdateCol;
        int staleeventnameCol;
        int sxmtypeCol;
        int aedNumberCol;
        int aedLookupChannelNameCol;
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, channelKey);
                preparedStatement.setString(2, typeMatch);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // Column positions are resolved once from the result metadata before the
                    // cursor moves. findColumn throws SQLException for an absent column, so these
                    // columns are required. The four read through findColumnIfExists are optional:
                    // the reads below treat -1 as absent.
                    chanKeyCol = resultSet.findColumn("channelkey");
                    chanNameCol = resultSet.findColumn("channelname");
                    chanOrderCol = resultSet.findColumn("channelorder");
                    durationCol = resultSet.findColumn("duration");
                    epgCol = resultSet.findColumn("epgid");
                    tvgidCol = resultSet.findColumn("tvgid");
                    tvgLogoCol = resultSet.findColumn("tvglogo");
                    orgLogoCol = resultSet.findColumn("orglogo");
                    cateCol = resultSet.findColumn("categoryid");
                    orgCateCol = resultSet.findColumn("orgcategoryid");
                    channelUrlCol = resultSet.findColumn("url");
                    lastSyncCol = resultSet.findColumn("lastsync");
                    catchUpCol = resultSet.findColumn("catchup");
                    orgChannelNameCol = resultSet.findColumn("orgchannelname");
                    addedToBossCol = resultSet.findColumn("addedtoboss");
                    catchupStringCol = resultSet.findColumn("catchupstring");
                    catchupSourceCol = resultSet.findColumn("catchupsource");
                    catchupDaysCol = resultSet.findColumn("catchupdays");
                    ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
                    yearCol = resultSet.findColumn("yearcol");
                    titleCol = resultSet.findColumn("title");
                    ratingCol = resultSet.findColumn("rating");
                    rating5BasedCol = resultSet.findColumn("rating5based");
                    containerCol = resultSet.findColumn("container");
                    addedCol = resultSet.findColumn("adddate");
                    plotCol = resultSet.findColumn("plot");
                    castCol = resultSet.findColumn("castcol");
                    directorCol = resultSet.findColumn("director");
                    genreCol = resultSet.findColumn("genre");
                    backdropCol = resultSet.findColumn("backdroppath");
                    youtubetrailerCol = resultSet.findColumn("youtubetrailer");
                    runtimeCol = resultSet.findColumn("runtime");
                    releasedateCol = resultSet.findColumn("releasedate");
                    episodesCol = resultSet.findColumn("episodes");
                    timeshiftCol = resultSet.findColumn("timeshift");
                    cuidCol = resultSet.findColumn("cuid");
                    autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
                    autologosourceCol = resultSet.findColumn("autologosource");
                    magicMappedCol = resultSet.findColumn("magicmapped");
                    lastadvdumupdateCol = resultSet.findColumn("lastadvdumupdate");
                    aedNeedsRefreshCol = resultSet.findColumn("aedneedsrefresh");
                    lastaedupdatenameCol = resultSet.findColumn("lastaedupdatename");
                    lastaedupdatelogoCol = resultSet.findColumn("lastaedupdatelogo");
                    lastaedeventCol = resultSet.findColumn("lastaedevent");
                    lastaedleagueCol = resultSet.findColumn("lastaedleague");
                    lastaedteamCol = resultSet.findColumn("lastaedteam");
                    lastaedtimeCol = resultSet.findColumn("lastaedtime");
                    lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
                    staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
                    sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
                    aedNumberCol = resultSet.findColumn("aedNumber");
                    aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");
                    // Only the first matching row is read; further rows with the same key and type
                    // are ignored.
                    if (resultSet.next()) {
                        Channel channel = new Channel();
                        channel.setChannelKey(resultSet.getString(chanKeyCol));
                        channel.setSourceId(sourceId);
                        channel.setChannelName(resultSet.getString(chanNameCol));
                        channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                        channel.setDuration(resultSet.getString(durationCol));
                        channel.setEpgSourceId(resultSet.getInt(epgCol));
                        channel.setTvgid(resultSet.getString(tvgidCol));
                        channel.setOrgTvgid(resultSet.getString("orgtvgid"));
                        channel.setTvglogo(resultSet.getString(tvgLogoCol));
                        channel.setCategoryId(resultSet.getString(cateCol));
                        channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                        channel.setChannelUrl(resultSet.getString(channelUrlCol));
                        channel.setLastSync(resultSet.getString(lastSyncCol));
                        channel.setOrgLogo(resultSet.getString(orgLogoCol));
                        int typeCol = resultSet.findColumn("type");
                        // The stored type is upper-cased and MOVIE is renamed to VOD before
                        // valueOf, so stored text movie or Movie yields Category.Type.VOD. Any
                        // other value must equal a constant name once upper-cased.
                        String type = resultSet.getString(typeCol).toUpperCase();
                        if (type.equalsIgnoreCase("MOVIE")) {
                            type = "VOD";
                        }
                        channel.setType(Category.Type.valueOf(type));
                        channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                        channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                        channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                        channel.setCatchupString(resultSet.getString(catchupStringCol));
                        channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                        // catchupdays is stored as text. Non-numeric text falls back to 0, and so
                        // does NULL, because parseInt throws NumberFormatException for null.
                        // Example: "7" gives 7 and "abc" gives 0.
                        int catchupDays = 0;
                        try {
                            catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                        } catch (NumberFormatException e) {
                            catchupDays = 0;
                        }
                        channel.setCatchupDays(catchupDays);
                        channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));
                        channel.setYear(resultSet.getString(yearCol));
                        channel.setTitle(resultSet.getString(titleCol));
                        channel.setRating(resultSet.getDouble(ratingCol));
                        channel.setRating_5based(resultSet.getDouble(rating5BasedCol));
                        channel.setContainerType(resultSet.getString(containerCol));
                        channel.setAdded(resultSet.getString(addedCol));
                        channel.setPlot(resultSet.getString(plotCol));
                        channel.setCast(resultSet.getString(castCol));
                        channel.setDirector(resultSet.getString(directorCol));
                        channel.setGenre(resultSet.getString(genreCol));
                        channel.setBackdrop(resultSet.getString(backdropCol));
                        channel.setYoutube_trailer(resultSet.getString(youtubetrailerCol));
                        channel.setRun_time(resultSet.getString(runtimeCol));
                        channel.setRelease_date(resultSet.getString(releasedateCol));
                        // Reads a JSON array into ArrayList<Channel.Episode>. Malformed JSON
                        // raises JsonProcessingException, which the outer catch handles, so the
                        // whole method then returns null.
                        channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory()
                                .constructCollectionType(ArrayList.class, Channel.Episode.class)));
                        channel.setTimeshift(resultSet.getString(timeshiftCol));
                        channel.setCuid(resultSet.getString(cuidCol));
                        channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                        channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));
                        channel.setMagicMapped(resultSet.getBoolean(magicMappedCol));
                        channel.setLastAdvDumOutput(resultSet.getLong(lastadvdumupdateCol));
                        // The channel is flagged for AED refresh when the stored flag is set or
                        // when its last output time is 0, and getLong also returns 0 for NULL. So
                        // a channel with no recorded output is always flagged.
                        channel.setAedNeedsRefresh(resultSet.getBoolean(aedNeedsRefreshCol) || channel.getLastAdvDumOutput() == 0);
                        channel.setLastAEDUpdateChannelName(resultSet.getString(lastaedupdatenameCol));
                        channel.setLastAEDUpdateLogo(resultSet.getString(lastaedupdatelogoCol));
                        channel.setLastAEDLeague(resultSet.getString(lastaedleagueCol));
                        channel.setLastAEDEvent(resultSet.getString(lastaedeventCol));
                        channel.setTeamBasedAEDTeam(resultSet.getString(lastaedteamCol));
                        channel.setLastAEDStartTime(resultSet.getLong(lastaedtimeCol));
                        // When an optional column is absent, the Channel keeps its own default for
                        // that field.
                        if (lastaedregexexplicitdateCol != -1) {
                            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
                        }
                        if (staleeventnameCol != -1) {
                            channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
                        }
                        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
                        if (sxmtypeCol != -1) {
                            channel.setSxmType(resultSet.getString(sxmtypeCol));
                        }
                        channel.setAEDNumber(resultSet.getInt(aedNumberCol));
                        if (aedLookupChannelNameCol != -1) {
                            channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
                        }
                        return channel;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    /**
     * Loads the channels behind the given layout entries for one source, using batched queries,
     * and returns them keyed as source|channelKey|type|categoryId. Null entries and entries from
     * other sources are skipped. Entries sharing a key collapse to one, so each channel is asked
     * for only once. On an SQL or JSON error the error is logged and the rows gathered from
     * earlier batches are returned; the result is never null.
     */
    public Map<String, Channel> getChannelsForLayoutChannels(int sourceId, List<LayoutChannel> layoutChannels) {
        LinkedHashMap<String, LayoutChannel> requestedChannels = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            if (layoutChannel == null || layoutChannel.getSourceId() != sourceId) {
                continue;
            }
            // A later duplicate replaces the earlier entry's value but keeps the key's first
            // position in the LinkedHashMap.
            requestedChannels.put(
                    buildXcChannelLookupKey(sourceId, layoutChannel.getChannelKey(), layoutChannel.getType().toString(), layoutChannel.getCategoryId()),
                    layoutChannel
            );
        }

        LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
        // Returning here also avoids building a query with an empty WHERE clause.
        if (requestedChannels.isEmpty()) {
            return channels;
        }

        ArrayList<LayoutChannel> requestedChannelList = new ArrayList<>(requestedChannels.values());
        try (Connection connection = getConnection()) {
            // Look channels up in batches of 250
            for (int start = 0; start < requestedChannelList.size(); start += 250) {
                // Example: 600 requested channels give index ranges 0 to 250, 250 to 500 and 500
                // to 600, that is 250, 250 and 100 entries, binding at most 750 parameters per
                // query.
                int end = Math.min(start + 250, requestedChannelList.size());
                List<LayoutChannel> batch = requestedChannelList.subList(start, end);
                // There is one OR'd triple per entry, so the placeholder count is three times the
                // batch size. The binding loop below must fill them in the same key, type,
                // category order.
                String whereClause = String.join(" OR ",
                        Collections.nCopies(batch.size(), "(channelkey = ? AND type = ? AND categoryid = ?)"));
                String queryBuilder = "SELECT * FROM CHANNELS" + sourceId + " WHERE " + whereClause + ";";
                try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    int parameterIndex = 1;
                    for (LayoutChannel layoutChannel : batch) {
                        preparedStatement.setString(parameterIndex++, layoutChannel.getChannelKey());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getType().toString());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getCategoryId());
                    }
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            // Each row is keyed from the mapped channel's own fields, so it
                            // matches its request key only when those fields produce the same
                            // text. If two rows give the same key, the later row replaces the
                            // earlier one.
                            Channel channel = mapChannelRow(resultSet, sourceId);
                            channels.put(
                                    buildXcChannelLookupKey(sourceId, channel.getChannelKey(), channel.getType().toString(), channel.getCategoryId()),
                                    channel
                            );
                        }
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return channels;
    }

    /**
     * Joins the four parts with a pipe, and a null part becomes the text null. Example: source 5,
     * key abc, type VOD and category 12 give 5|abc|VOD|12.
     */
    private String buildXcChannelLookupKey(int sourceId, String channelKey, String type, String categoryId) {
        return sourceId + "|" + channelKey + "|" + type + "|" + categoryId;
    }
        /**
         * Reads only the row the cursor is already on and never moves it, so the caller must call
         * next() first. The sourceId comes from the caller instead of from the row. Columns read
         * with a plain getter must be present, or the getter throws SQLException. Columns read
         * through findColumnIfExists may be absent, and then their setter is simply not called. A
         * JSON failure on the episodes column surfaces as JsonProcessingException to the caller.
         */
        private Channel mapChannelRow(ResultSet resultSet, int sourceId) throws SQLException, JsonProcessingException {
            Channel channel = new Channel();
            channel.setChannelKey(resultSet.getString("channelkey"));
            channel.setSourceId(sourceId);
            channel.setChannelName(resultSet.getString("channelname"));
            channel.setChannelOrder(resultSet.getInt("channelorder"));
            channel.setDuration(resultSet.getString("duration"));
            channel.setEpgSourceId(resultSet.getInt("epgid"));
            channel.setTvgid(resultSet.getString("tvgid"));
            channel.setOrgTvgid(resultSet.getString("orgtvgid"));
            channel.setTvglogo(resultSet.getString("tvglogo"));
            channel.setCategoryId(resultSet.getString("categoryid"));
            channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
            channel.setChannelUrl(resultSet.getString("url"));
            channel.setLastSync(resultSet.getString("lastsync"));
            channel.setOrgLogo(resultSet.getString("orglogo"));

            // The stored type is upper-cased before the enum lookup, so stored case does not
            // matter. Enum.valueOf needs the result to match a Category.Type constant name
            // exactly, or it throws IllegalArgumentException.
            String type = resultSet.getString("type").toUpperCase();
            // The stored value "movie" becomes "MOVIE" and is then renamed to "VOD" before the
            // lookup; every other value is looked up unchanged.
            if (type.equalsIgnoreCase("MOVIE")) {
                type = "VOD";
            }

            channel.setType(Enum.valueOf(Category.Type.class, type));

            channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
            channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
            channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
            channel.setCatchupString(resultSet.getString("catchupstring"));
            channel.setCatchupSource(resultSet.getString("catchupsource"));
            // catchupdays is stored as text, so it is parsed here. "7" gives 7. An empty string, a
            // null column or text such as "7d" makes Integer.parseInt throw NumberFormatException,
            // and the day count falls back to 0.
            try {
                channel.setCatchupDays(Integer.parseInt(resultSet.getString("catchupdays")));
            } catch (NumberFormatException e) {
                channel.setCatchupDays(0);
            }

            channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));

            channel.setYear(resultSet.getString("yearcol"));
            channel.setTitle(resultSet.getString("title"));
            channel.setRating(resultSet.getDouble("rating"));
            channel.setRating_5based(resultSet.getDouble("rating5based"));
            channel.setContainerType(resultSet.getString("container"));
            channel.setAdded(resultSet.getString("adddate"));
            channel.setPlot(resultSet.getString("plot"));
            channel.setCast(resultSet.getString("castcol"));
            channel.setDirector(resultSet.getString("director"));
            channel.setGenre(resultSet.getString("genre"));
            channel.setBackdrop(resultSet.getString("backdroppath"));
            channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
            channel.setRun_time(resultSet.getString("runtime"));
            channel.setRelease_date(resultSet.getString("releasedate"));


            // Decodes the episodes column as a JSON array into an ArrayList of Channel.Episode.
            // The collection type is built explicitly so Jackson creates Episode objects and not
            // generic maps.
            channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));

            channel.setTimeshift(resultSet.getString("timeshift"));
            channel.setCuid(resultSet.getString("cuid"));
            channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
            channel.setUpdateLogoSource(resultSet.getString("autologosource"));
            channel.setMagicMapped(resultSet.getBoolean("magicmapped"));

            // Under JDBC, getLong returns 0 for SQL NULL, so a channel that never had output gets
            // 0 here. The next line relies on that value.
            channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
            // Refresh is forced when the stored flag is true or when no output time was ever
            // recorded. For example, aedneedsrefresh false with lastadvdumupdate NULL gives 0L, so
            // the result is still true.
            channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh") || channel.getLastAdvDumOutput() == 0L);
            channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
            channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
            channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
            channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
            channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
            channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));

            // This column and the three optional ones below are looked up through
            // findColumnIfExists. A result of -1 means the row has no such column, and then the
            // setter is skipped and the channel keeps whatever value it already had. The read then
            // uses the returned index instead of the label.
            int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
            if (lastaedregexexplicitdateCol != -1) {
                channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
            }

            int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
            if (staleeventnameCol != -1) {
                channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
            }

            int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
            if (sxmtypeCol != -1) {
                channel.setSxmType(resultSet.getString(sxmtypeCol));
            }

            // Unlike the optional columns around it, aedNumber is read by label directly, so the
            // result set must include it. JDBC matches column labels without regard to case.
            channel.setAEDNumber(resultSet.getInt("aedNumber"));

            int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");
            if (aedLookupChannelNameCol != -1) {
                channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
            }

            // extvlcopt is the last column read. The channel is returned fully populated, and
            // nothing is written back to the database.
            channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));

            return channel;
        }

        /**
         * Creates the table that stores Boss EPG sources.
         */
        public void createBossEpgSourcesTable() {
            // Turns off auto-commit so the CREATE and all the ALTERs are committed together at the
            // end. If any statement throws, commit is skipped and the error goes to errorHandler.
            try (Connection connection = getConnection()) {
                try (Statement stmt = connection.createStatement()) {
                    connection.setAutoCommit(false);
                    // The CREATE already includes the five run-status columns, so on a fresh
                    // database the ALTER statements below change nothing.
                    String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESBOSS (sourceid int NOT NULL AUTO_INCREMENT,list_name VARCHAR,last_sync VARCHAR,title VARCHAR,description VARCHAR,to_remove VARCHAR,epgorder INT,last_output VARCHAR,offsetamount DOUBLE,color VARCHAR,colordark VARCHAR,daystokeep INT,langs VARCHAR,preferedlang VARCHAR,usetemplatelogo BOOLEAN,templatelocation VARCHAR,previousHours INT,includeCatchup BOOLEAN,last_started_at BIGINT,last_success_at BIGINT,last_failed_at BIGINT,last_status VARCHAR,last_run_id VARCHAR,PRIMARY KEY (sourceid))";
                    assert stmt != null;
                    stmt.execute(table);
                    // ADD COLUMN IF NOT EXISTS brings an existing EPGSOURCESBOSS table up to the
                    // current column set without failing when a column is already there. This lets
                    // the method run on every start.
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_status VARCHAR");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
                    connection.commit();
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }

        /**
         * Checks whether an EPG source exists by id.
         *
         * @param source EPG source.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(EpgSource source) {
            // Dispatches on the runtime type. Because customSource has the static type
            // EpgSourceCustom, this call picks the EpgSourceCustom overload, not this method
            // again. Any source that is not custom is cast to EpgSourceBoss.
            if (source instanceof EpgSourceCustom customSource) {
                return doesEpgSourceExist(customSource);
            } else {
                return doesEpgSourceExist((EpgSourceBoss) source);
            }
        }

        /**
         * Checks whether a custom EPG source exists by id.
         *
         * @param customSource Custom EPG source.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(EpgSourceCustom customSource) {
            // Looks only in EPGSOURCESCUSTOM, so an id that exists only among Boss sources returns
            // false here.
            return doesEpgSourceExist(customSource.getSourceid(), "EPGSOURCESCUSTOM");
        }

        /**
         * Checks whether a Boss EPG source exists by id.
         *
         * @param bossSource Boss EPG source.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(EpgSourceBoss bossSource) {
            return doesEpgSourceExist(bossSource.getSourceid(), "EPGSOURCESBOSS");
        }

        /**
         * Checks whether an EPG source exists in a specific table.
         *
         * @param sourceId  source id.
         * @param tableName table name.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(int sourceId, String tableName) {
            int count = 0;
            // Only the id is bound as a parameter; the table name is joined into the SQL text, so
            // callers must pass a real table name. The query yields one count row, and since
            // sourceid is the Boss table's primary key that count is 0 or 1 there.
            String queryBuilder = "SELECT Count(sourceid) FROM " + tableName + " WHERE sourceid = ? LIMIT 1;";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, sourceId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // A missing row, or an SQLException passed to errorHandler, leaves count at 0,
                    // so the method returns false both when the id is absent and when the query
                    // fails.
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    }
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
            return count > 0;
        }

        /**
         * Reads all rows of a query into a detached row set so the connection is closed before the rows are processed.
         */
        private CachedRowSet readEpgSourceRows(String query) throws SQLException {
            // The row set belongs to the caller on success and must be closed by it; both loaders
            // do this with try-with-resources, since a CachedRowSet is also a ResultSet.
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            try {
                try (Connection connection = getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(query);
                     ResultSet resultSet = preparedStatement.executeQuery()) {
                    // populate copies every row into memory before the inner try closes the result
                    // set, statement and connection, so the returned rows stay readable
                    // afterwards.
                    rows.populate(resultSet);
                }
                return rows;
            } catch (SQLException | RuntimeException e) {
                rows.close();
                throw e;
            }
        }

        /**
         * Loads all custom EPG sources.
         */
        public void loadCustomEpgSources() {
            // Each row becomes one EpgSourceCustom. A failure on any row, including a bad language
            // JSON that throws JsonProcessingException, jumps to the catch. Rows already loaded
            // stay registered with the manager, and later rows are skipped.
            try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESCUSTOM")) {
                while (resultSet.next()) {
                    // Column indexes are looked up again on every row. findColumn throws
                    // SQLException when a required column such as maxsyncs or synccount is
                    // missing, which ends the load.
                    int sourceIdCol = resultSet.findColumn("sourceid");
                    int urlColumn = resultSet.findColumn("url");
                    int last_syncColumn = resultSet.findColumn("last_sync");
                    int titleColumn = resultSet.findColumn("title");
                    int descriptionColumn = resultSet.findColumn("description");
                    int to_removeColumn = resultSet.findColumn("to_remove");
                    int epgorderColumn = resultSet.findColumn("epgorder");
                    // The label "list_Name" matches the list_name column because JDBC label lookup
                    // ignores case.
                    int nameColumn = resultSet.findColumn("list_Name");
                    int offsetColumn = resultSet.findColumn("offsetamount");
                    int colorColumn = resultSet.findColumn("color");
                    int colorDarkColumn = resultSet.findColumn("colordark");
                    int daysColumn = resultSet.findColumn("daystokeep");
                    int langsColumn = resultSet.findColumn("langs");
                    int preferedLangColumn = resultSet.findColumn("preferedlang");
                    int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                    int templateLocationColumn = resultSet.findColumn("templatelocation");
                    int maxSyncsColumn = resultSet.findColumn("maxsyncs");
                    int hourStartColumn = resultSet.findColumn("hourstart");
                    int syncCountColumn = resultSet.findColumn("synccount");
                    int previousHoursColumn = resultSet.findColumn("previousHours");
                    int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                    String name = resultSet.getString(nameColumn);
                    int sourceId = resultSet.getInt(sourceIdCol);
                    String url = resultSet.getString(urlColumn);
                    String lastsync = resultSet.getString(last_syncColumn);
                    // title, description and to_remove are stored as strings and turned into
                    // EpgComponent lists by the EPG manager's stringToEpgComponents.
                    ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                    ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                    ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                    int order = resultSet.getInt(epgorderColumn);
                    String color = resultSet.getString(colorColumn);
                    String colorDark = resultSet.getString(colorDarkColumn);
                    int daysToKeep = resultSet.getInt(daysColumn);
                    int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);
                    double offset = resultSet.getDouble(offsetColumn);
                    String langsString = resultSet.getString(langsColumn);
                    ArrayList<String> langs;
                    // A langs value that makes readValue throw IllegalArgumentException leaves an
                    // empty language list. Text that is present but is not valid JSON instead
                    // raises JsonProcessingException, which is not caught here.
                    try {
                        langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                    } catch (IllegalArgumentException e) {
                        langs = new ArrayList<>();
                    }
                    String preferedLang = resultSet.getString(preferedLangColumn);
                    // A NULL preferred language becomes an empty string, so the source never holds
                    // null for it.
                    if (preferedLang == null) {
                        preferedLang = "";
                    }
                    boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                    String templateLocation = resultSet.getString(templateLocationColumn);
                    int maxSyncs = resultSet.getInt(maxSyncsColumn);
                    // syncLimitsEnabled and autoLoadPrograms are read through getBooleanOrDefault
                    // with a default of true, unlike the columns above, which are located with
                    // findColumn.
                    boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                    int hourStart = resultSet.getInt(hourStartColumn);
                    int syncCount = resultSet.getInt(syncCountColumn);
                    int previousHours = resultSet.getInt(previousHoursColumn);
                    boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);
                    EpgSource source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHours, includeCatchup);
                    ((EpgSourceCustom) source).setAutoLoadPrograms(getBooleanOrDefault(resultSet, "autoLoadPrograms", true));
                    // The order matters: sync metadata is applied to the source first, then the
                    // source is added to the EPG manager with false as the second argument, and
                    // only then passed to updateEpgSource.
                    applyEpgSourceSyncMetadata(resultSet, source);
                    IPTVBoss.getEpgManger().addEpgSource(source, false);
                    updateEpgSource(source);
                }
            } catch (SQLException | JsonProcessingException e) {
                errorHandler(e);
            }
        }

        /**
         * Loads all Boss EPG sources.
         */
        public void loadBossEpgSources() {
            // Follows the same steps as loadCustomEpgSources, but Boss rows have no url, sync
            // limit, sync count, start hour or auto-load columns. Each row builds an EpgSourceBoss
            // from the remaining fields.
            try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESBOSS")) {
                while (resultSet.next()) {
                    int sourceIdCol = resultSet.findColumn("sourceid");
                    int last_syncColumn = resultSet.findColumn("last_sync");
                    int titleColumn = resultSet.findColumn("title");
                    int descriptionColumn = resultSet.findColumn("description");
                    int to_removeColumn = resultSet.findColumn("to_remove");
                    int epgorderColumn = resultSet.findColumn("epgorder");
                    int nameColumn = resultSet.findColumn("list_Name");
                    int offsetColumn = resultSet.findColumn("offsetamount");
                    int colorColumn = resultSet.findColumn("color");
                    int colorDarkColumn = resultSet.findColumn("colordark");
                    int daysColumn = resultSet.findColumn("daystokeep");
                    int langsColumn = resultSet.findColumn("langs");
                    int preferedLangColumn = resultSet.findColumn("preferedlang");
                    int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                    int templateLocationColumn = resultSet.findColumn("templatelocation");
                    int previousHoursColumn = resultSet.findColumn("previousHours");
                    int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                    String name = resultSet.getString(nameColumn);
                    int sourceId = resultSet.getInt(sourceIdCol);
                    String lastsync = resultSet.getString(last_syncColumn);
                    ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                    ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                    ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                    int order = resultSet.getInt(epgorderColumn);
                    String color = resultSet.getString(colorColumn);
                    String colorDark = resultSet.getString(colorDarkColumn);
                    int daysToKeep = resultSet.getInt(daysColumn);
                    int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);
                    double offset = resultSet.getDouble(offsetColumn);
                    String langsString = resultSet.getString(langsColumn);
                    ArrayList<String> langs;
                    try {
                        // As in the custom loader, an IllegalArgumentException from readValue
                        // gives an empty list, while malformed JSON raises
                        // JsonProcessingException, which ends the loop at the outer catch.
                        langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                    } catch (IllegalArgumentException e) {
                        langs = new ArrayList<>();
                    }
                    String preferedLang = resultSet.getString(preferedLangColumn);
                    if (preferedLang == null) {
                        preferedLang = "";
                    }
                    boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                    String templateLocation = resultSet.getString(templateLocationColumn);
                    int previousHours = resultSet.getInt(previousHoursColumn);
                    boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);
                    // The constructor gets the same values as the custom source minus url and the
                    // sync-limit fields.
                    EpgSource source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);
                    // The same order as the custom loader is kept here: metadata first, then
                    // registration with the manager, then updateEpgSource.
                    applyEpgSourceSyncMetadata(resultSet, source);
                    IPTVBoss.getEpgManger().addEpgSource(source, false);
                    updateEpgSource(source);
                }
            } catch (SQLException | JsonProcessingException e) {
                errorHandler(e);
            }
        }


        /**
         * Creates the EPG source table.
         */
        public void createEpgSourcesTable() {
            // Uses the same pattern as createBossEpgSourcesTable: one transaction, CREATE IF NOT
            // EXISTS, then ALTERs that add the run-status columns to an older table. Unlike the
            // two split tables, this table has a url column and a custom flag. Neither loader here
            // reads from it.
            try (Connection connection = getConnection()) {
                try (Statement stmt = connection.createStatement()) {
                    connection.setAutoCommit(false);
                    String table = "CREATE TABLE IF NOT EXISTS EPGSOURCES (sourceid int NOT NULL AUTO_INCREMENT,list_name VARCHAR,url VARCHAR,last_sync VARCHAR,title VARCHAR,description VARCHAR,to_remove VARCHAR,epgorder INT,custom BOOLEAN,last_output VARCHAR,offsetamount DOUBLE,color VARCHAR,colordark VARCHAR,daystokeep INT,langs VARCHAR,preferedlang VARCHAR,usetemplatelogo BOOLEAN,templatelocation VARCHAR,last_started_at BIGINT,last_success_at BIGINT,last_failed_at BIGINT,last_status VARCHAR,last_run_id VARCHAR,PRIMARY KEY (sourceid))";
                    assert stmt != null;
                    stmt.execute(table);
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
                    connection.commit();
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }

        /**
         * Checks whether an EPG source exists by id.
         *
         * @param sourceId source id.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(int sourceId) {
            // Short-circuits, so the custom table is queried first and the Boss table only when
            // the custom one has no match. For example, id 5 stored only in EPGSOURCESBOSS gives
            // false and then true. The result cannot say which table holds the id.
            return doesCustomEpgSourceExist(sourceId) || doesBossEpgSourceExist(sourceId);
        }

        /**
         * Checks whether a custom EPG source exists by id.
         *
         * @param sourceId source id.
         * @return true when the source exists.
         */
        public boolean doesCustomEpgSourceExist(int sourceId) {
            // Gives the same result as doesEpgSourceExist(sourceId, "EPGSOURCESCUSTOM") with the
            // table name written into the query. An error also returns false.
            int count = 0;
            String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESCUSTOM WHERE sourceid = ? LIMIT 1;";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, sourceId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    }
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
            return count > 0;
        }

        /**
         * Checks whether a Boss EPG source exists by id.
         *
         * @param sourceId source id.
         * @return true when the source exists.
         */
        public boolean doesBossEpgSourceExist(int sourceId) {
            // Gives the same result as doesEpgSourceExist(sourceId, "EPGSOURCESBOSS"). A failed
            // query also returns false.
            int count = 0;
            String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESBOSS WHERE sourceid = ? LIMIT 1;";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, sourceId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    }
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
            return count > 0;
        }

        /**
         * Removes an EPG source and its imported channels.
         *
         * @param source source to remove.
         */
        public void removeEpgSource(EpgSource source) {
            String queryBuilder;
            // The check uses the int overload, so it passes when the id is in either source table,
            // whatever the runtime type of source. If it fails, nothing is deleted and the backup
            // flag is not set.
            if (doesEpgSourceExist(source.getSourceid())) {
                // The GUI backup is marked dirty before either delete runs, so it is set even if
                // both deletes later fail.
                markGuiBackupDirty("epg source removed");
                // The imported channel rows for this source id are removed first, each delete on
                // its own connection. An error in this delete goes to errorHandler and does not
                // stop the delete of the source row.
                queryBuilder = "DELETE FROM EPGCHANNELS WHERE sourceid = ?";
                try (Connection connection = getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    errorHandler(e);
                }

                // The table is chosen by runtime type: a custom source is deleted from
                // EPGSOURCESCUSTOM, and any other source from EPGSOURCESBOSS.
                if (source instanceof EpgSourceCustom customSource) {
                    queryBuilder = "DELETE FROM EPGSOURCESCUSTOM WHERE sourceid = ?";
                } else {
                    queryBuilder = "DELETE FROM EPGSOURCESBOSS WHERE sourceid = ?";
                }

                // This second delete has no transaction shared with the channel delete, so the two
                // succeed or fail on their own.
                try (Connection connection = getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }

    /**
     * Moves every reference to an EPG source from oldId to the id already set on source, in three
     * stages: the sourceid column of EPGCHANNELS, the source's own row in the table that matches
     * its runtime class, then the epgid column of each per-Source CHANNELS table. For example,
     * oldId 5 with source.getSourceid() 12 turns every matching 5 into 12; if both ids are equal,
     * each UPDATE matches rows but changes nothing.
     */
    public void updateEpgSource(int oldId, EpgSource source) {
        // The existence check guards the whole change, so an unknown oldId leaves the backup flag
        // and every table untouched.
        if (doesEpgSourceExist(oldId)) {
            markGuiBackupDirty("epg source updated");
            String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";

            // Each stage uses its own connection, so an SQLException here goes to errorHandler and
            // the later stages still run, which can leave some tables on the new id and others
            // still on the old one.
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);

                preparedStatement.executeUpdate();

            } catch (SQLException e) {
                errorHandler(e);
            }

            // The table is chosen by instanceof: any EpgSource that is not an EpgSourceCustom is
            // written to EPGSOURCESBOSS, so the object passed in must be of the same kind as the
            // row stored under oldId.
            if (source instanceof EpgSourceCustom) {
                queryBuilder = "UPDATE EPGSOURCESCUSTOM SET sourceid = ? WHERE sourceid = ?;";
            } else {
                queryBuilder = "UPDATE EPGSOURCESBOSS SET sourceid = ? WHERE sourceid = ?;";
            }
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();

            } catch (SQLException e) {
                errorHandler(e);
            }

            // Channel tables are named CHANNELS followed by a Source id, so the name is joined
            // into the SQL text; a JDBC placeholder can stand only for a value, not a table name.
            // With sources 1 and 3, the loop updates CHANNELS1 and then CHANNELS3.
            ArrayList<Source> sources = getSources();
            for (Source sourceNum : sources) {
                queryBuilder = "UPDATE CHANNELS" + sourceNum.getSourceId() + " SET epgid = ? WHERE epgid = ?;";

                // A failure on one channel table is passed to errorHandler and the loop moves on
                // to the next table.
                try (Connection connection = getConnection();
                        PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.setInt(2, oldId);
                    preparedStatement.executeUpdate();

                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }
    }

    /**
     * Reads the combined EPGSOURCES table, where a custom column tells the two kinds apart. It
     * returns an empty list without querying when oldEpgSourceTableExists reports that the table
     * is absent.
     */
    public ArrayList<EpgSource> getOldEpgSources() {
        if (!oldEpgSourceTableExists()) {
            return new ArrayList<>();
        }
        ArrayList<EpgSource> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCES ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery();) {

            // Column positions are looked up once by name before the loop, so a missing column
            // throws SQLException here and the method returns an empty list.
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int customColumn = resultSet.findColumn("custom");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                // Title, description and to_remove are stored as text and turned into EpgComponent
                // lists by the EpgManger from IPTVBoss.
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                boolean custom = resultSet.getBoolean(customColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;
                // A null langs value makes Jackson's readValue throw IllegalArgumentException,
                // which falls back to an empty list. Text that is not a JSON string array throws
                // JsonProcessingException instead; that escapes the loop, so the later rows are
                // skipped and the sources built so far are returned.
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<String>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                // A null preferred language becomes an empty string, so the built source never
                // holds null there.
                if (preferedLang == null)
                    preferedLang = "";
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                EpgSource source ;
                // The row's custom flag picks the class, and settings not read from this table get
                // fixed values. For an EpgSourceBoss, the last two arguments sit where
                // getEpgSources passes previousHours and includeCatchup, so such a source gets 24
                // and true.
                if (custom) {
                    source=new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation,1,8,0,24,true);
                } else {
                    source=new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation,24,true);
                }
                // applyEpgSourceSyncMetadata receives the open result set positioned on this row,
                // so it must run before next() is called again.
                applyEpgSourceSyncMetadata(resultSet, source);
                sources.add(source);
                // Each built source is also passed, one call per row, to the single-argument
                // updateEpgSource while this result set is still open.
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        // The list is returned even after an error and holds whatever rows were built before the
        // failure.
        return sources;
    }

    /**
     * Loads every source from the two tables, custom rows first and then Boss rows, and the
     * returned list keeps that order. The two reads are independent: if the first fails,
     * errorHandler gets the exception and the Boss rows are still loaded.
     */
    public ArrayList<EpgSource> getEpgSources() {
        ArrayList<EpgSource> epgSources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCESCUSTOM ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery();) {

            // Custom rows carry the sync-limit columns maxsyncs, hourstart, synccount,
            // previousHours and includeCatchup on top of the fields they share with the Boss
            // table.
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");
            int maxSyncsColumn = resultSet.findColumn("maxsyncs");
            int hourStartColumn = resultSet.findColumn("hourstart");
            int syncCountColumn = resultSet.findColumn("synccount");
            int previousHoursColumn = resultSet.findColumn("previousHours");
            int includeCatchupColumn = resultSet.findColumn("includeCatchup");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;
                try {
                    // This uses the same fallback as getOldEpgSources: a null langs value yields
                    // an empty list, while malformed JSON ends this table's loop and drops its
                    // remaining rows.
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<String>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null)
                    preferedLang = "";
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int maxSyncs = resultSet.getInt(maxSyncsColumn);
                // syncLimitsEnabled is read by name through getBooleanOrDefault with true as the
                // fallback, not through an index found before the loop like the other columns.
                boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                int hourStart = resultSet.getInt(hourStartColumn);
                int syncCount = resultSet.getInt(syncCountColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                // JDBC getInt and getBoolean return 0 and false for SQL NULL, so an empty
                // hourstart or includeCatchup reads as 0 or false.
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source ;
                // The constructor takes syncLimitsEnabled just before maxSyncs. autoLoadPrograms
                // is set afterwards through its setter and also falls back to true through
                // getBooleanOrDefault.
                source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs,hourStart,syncCount,previousHours,includeCatchup);
                ((EpgSourceCustom) source).setAutoLoadPrograms(getBooleanOrDefault(resultSet, "autoLoadPrograms", true));

                applyEpgSourceSyncMetadata(resultSet, source);
                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        // The second pass reads EPGSOURCESBOSS into the same list. These rows have no url or
        // sync-limit columns, so the Boss constructor takes neither.
        queryBuilder = "SELECT * FROM EPGSOURCESBOSS ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery();) {

            int sourceIdCol = resultSet.findColumn("sourceid");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");
            int previousHoursColumn = resultSet.findColumn("previousHours");
            int includeCatchupColumn = resultSet.findColumn("includeCatchup");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<String>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null)
                    preferedLang = "";
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source;
                source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput,
                        offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);

                // Metadata is applied while the cursor still sits on this row, just as in the
                // custom pass.
                applyEpgSourceSyncMetadata(resultSet, source);
                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        // A failure in either table only leaves out that table's remaining rows; the other table's
        // sources are still returned.
        return epgSources;
    }

    /**
     * Reloads every source from both tables on each call and returns the first whose id equals
     * epgSourceId, or null when none does. Custom sources come first in the list, so if a custom
     * row and a Boss row share id 7, the EpgSourceCustom is returned.
     */
    public EpgSource getEpgSource(int epgSourceId) {
        ArrayList<EpgSource> epgSources = getEpgSources();

        for (EpgSource source : epgSources) {
            if (source.getSourceid() == epgSourceId)
                return source;
        }

        return null;
    }

    /**
     * Delegates to the overload below with syncLimitsEnabled fixed to true.
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title,
                                     String description, String to_remove, int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        return addNewEpgSource(name, url, last_sync, title, description, to_remove, epgorder, custom, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true, maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
    }

    /**
     * Marks the GUI backup dirty, then dispatches on custom. The Boss branch drops url,
     * syncLimitsEnabled, maxSyncs, hourStart and syncCount, since addNewBossEpgSource is called
     * without them. The custom branch returns null when its insert fails.
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title,
                                     String description, String to_remove, int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        markGuiBackupDirty("epg source added");
        if (custom) {
            return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output,
                    offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
        } else {
            return addNewBossEpgSource(name, last_sync, title, description, to_remove, epgorder, last_output,
                    offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, previousHoursToKeep, includeCatchup);
        }
    }

    /**
     * Delegates to the full overload with syncLimitsEnabled passed as true.
     */
    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title,
                                                 String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {
        return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true, maxSyncs, hourStart, syncCount, previousHoursToKeep, keepCatchupData);
    }

    /**
     * Inserts one EPGSOURCESCUSTOM row and returns an EpgSourceCustom that carries the id the
     * database generated. It does not call markGuiBackupDirty itself; that happens when it is
     * reached through addNewEpgSource. The returned object gets an empty langs list and an empty
     * preferred language, because neither is an argument or an inserted column.
     */
    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title,
                                                 String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {

        // The column list and the parameter indexes below must stay in step: 20 columns and 20
        // placeholders, with index 1 as list_name and index 20 as includeCatchup.
        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup)"
                + " VALUES (";

        queryBuilder += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The plain Statement is opened on the same connection as the insert, because
        // LAST_INSERT_ID() reports the id generated on the current connection; a new connection
        // would not see this insert.
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                Statement statement = connection.createStatement();) {

            preparedStatement.setString(1, name);
            preparedStatement.setString(2, url);
            preparedStatement.setString(3, last_sync);
            preparedStatement.setString(4, title);
            preparedStatement.setString(5, description);
            preparedStatement.setString(6, to_remove);
            preparedStatement.setInt(7, epgorder);
            preparedStatement.setString(8, last_output);
            preparedStatement.setDouble(9, offsetamount);
            preparedStatement.setString(10, color);
            preparedStatement.setString(11, colorDark);
            preparedStatement.setInt(12, daystokeep);
            preparedStatement.setBoolean(13, useLogoTemplate);
            preparedStatement.setString(14, templateLocation);
            preparedStatement.setBoolean(15, syncLimitsEnabled);
            preparedStatement.setInt(16,maxSyncs);
            preparedStatement.setInt(17,hourStart);
            preparedStatement.setInt(18,syncCount);
            preparedStatement.setInt(19,previousHoursToKeep);
            preparedStatement.setBoolean(20, keepCatchupData);
            preparedStatement.executeUpdate();

            try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                // If no row comes back, or either query fails, control falls through to return
                // null, so callers must handle a null source.
                if (rs.next()) {
                    // The returned object holds components parsed from the same strings that were
                    // just stored.
                    ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                    ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                    ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                    return new EpgSourceCustom(rs.getInt(1), name, url, last_sync, titles, descriptions, toRemoves,
                            epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<String>(), "", useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart,syncCount,previousHoursToKeep, keepCatchupData);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        // Reached after any SQL failure or an empty id query, so null means no usable source was
        // created.
        return null;
    }

    /**
     * Inserts a Boss EPG source from loose field values and returns it as an EpgSourceBoss, with
     * the id read back by SELECT LAST_INSERT_ID() on the same connection, because that function
     * reports ids per connection. Languages and the preferred language are not written by this
     * insert, so the returned object starts with an empty language list. Returns null when a
     * binding, the insert or the id query fails, or when the id query yields no row.
     */
    public EpgSourceBoss addNewBossEpgSource(String name, String last_sync, String title, String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int previousHoursToKeep, boolean keepCatchupData) {

        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder); Statement statement = connection.createStatement()) {
                // sourceid comes from the provided-source registry, not from the arguments. name
                // must map to a BossEPGSource, otherwise the cast or the number() call fails
                // before any SQL runs; that failure is not an SQLException, so it propagates to
                // the caller instead of reaching errorHandler.
                preparedStatement.setInt(1, IPTVBoss.getEpgManger().getProvidedSources().get(name).number());
                preparedStatement.setString(2, name);
                preparedStatement.setString(3, last_sync);

                preparedStatement.setString(4, title);
                preparedStatement.setString(5, description);
                preparedStatement.setString(6, to_remove);
                preparedStatement.setInt(7, epgorder);
                preparedStatement.setString(8, last_output);
                preparedStatement.setDouble(9, offsetamount);
                preparedStatement.setString(10, color);
                preparedStatement.setString(11, colorDark);
                preparedStatement.setInt(12, daystokeep);
                preparedStatement.setBoolean(13, useLogoTemplate);
                preparedStatement.setString(14, templateLocation);
                preparedStatement.setInt(15, previousHoursToKeep);
                preparedStatement.setBoolean(16, keepCatchupData);
                preparedStatement.executeUpdate();


                // A separate Statement runs the id query. An SQLException here is caught by the
                // inner catch, after which control falls through to return null.
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        ArrayList<EpgComponent> titles;
                        ArrayList<EpgComponent> descriptions;
                        ArrayList<EpgComponent> toRemoves;

                        // Parses the three component strings into EpgComponent lists, the reverse
                        // of the getStringEpgComponents conversion that the other insert and the
                        // update methods apply when writing.
                        titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                        descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                        toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);


                        // rs.getInt(1) is the id returned by the query above and becomes the first
                        // constructor argument.
                        return new EpgSourceBoss(rs.getInt(1), name, last_sync, titles, descriptions, toRemoves, epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation, previousHoursToKeep, keepCatchupData);
                    }
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        // Reached when the id query returns no row or when an SQLException was handled above, so
        // callers must check for null.
        return null;
    }

    /**
     * The dirty mark is set before the insert runs, so it stays set even when the insert then
     * fails. Any source that is not an EpgSourceCustom is cast to EpgSourceBoss, so any other
     * EpgSource subtype throws ClassCastException here.
     */
    public void addNewEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source imported");
        if (source instanceof EpgSourceCustom epgSourceCustom) {
            addNewCustomEpgSource(epgSourceCustom);
        } else {
            addNewBossEpgSource((EpgSourceBoss) source);
        }
    }

    /**
     * Inserts an EpgSourceBoss object using its own sourceid; unlike the String-based overload,
     * nothing is read back. Component lists are flattened to strings with getStringEpgComponents.
     * Languages, preferred language and the sync-run timestamps are not part of this insert;
     * updateBossEpgSource writes them.
     */
    public void addNewBossEpgSource(EpgSourceBoss source) {

        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            // Sixteen placeholders in column order: parameter n binds the n-th column of the
            // INSERT list. A new column appended at the end needs only one more ? and one more
            // setter; one placed in the middle shifts every later index.
            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setString(2, source.getDisplayName());
            preparedStatement.setString(3, source.getLastSync());
            preparedStatement.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(7, source.getOrder());
            preparedStatement.setString(8, source.getLastOutput());
            preparedStatement.setDouble(9, source.getOffset());
            preparedStatement.setString(10, source.getColor());
            preparedStatement.setString(11, source.getColorDark());
            preparedStatement.setInt(12, source.getDaysToKeep());
            preparedStatement.setBoolean(13, source.isUseLogoTemplate());
            preparedStatement.setString(14, source.getTemplateLocation());
            preparedStatement.setInt(15, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(16, source.isKeepCatchupData());
            preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Inserts a custom EPG source. On top of the Boss column set it adds url, autoLoadPrograms and
     * the daily sync-limit fields (enabled flag, maximum syncs, earliest hour, current count), for
     * 22 placeholders in all. Failures go to errorHandler and nothing is returned, so a caller
     * cannot tell whether the row was written.
     */
    public void addNewCustomEpgSource(EpgSourceCustom source) {

        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (sourceid, list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup, autoLoadPrograms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setString(2, source.getDisplayName());
            preparedStatement.setString(3, source.getUrl());
            preparedStatement.setString(4, source.getLastSync());
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(7, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(8, source.getOrder());
            preparedStatement.setString(9, source.getLastOutput());
            preparedStatement.setDouble(10, source.getOffset());
            preparedStatement.setString(11, source.getColor());
            preparedStatement.setString(12, source.getColorDark());
            preparedStatement.setInt(13, source.getDaysToKeep());
            preparedStatement.setBoolean(14, source.isUseLogoTemplate());
            preparedStatement.setString(15, source.getTemplateLocation());
            // Sync-limit values are stored as given; nothing here checks the range of the hour or
            // the counts.
            preparedStatement.setBoolean(16, source.isSyncLimitsEnabled());
            preparedStatement.setInt(17, source.getMaximumDailySyncs());
            preparedStatement.setInt(18, source.getEarliestSyncTimeHour());
            preparedStatement.setInt(19, source.getDailySyncCount());
            preparedStatement.setInt(20, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(21, source.isKeepCatchupData());
            preparedStatement.setBoolean(22, source.isAutoLoadPrograms());
            preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            errorHandler(exception);
        }

    }

    /**
     * Follows the same dispatch rule as addNewEpgSource: mark dirty first, send custom sources to
     * the custom table, and cast everything else to EpgSourceBoss.
     */
    public void updateEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source updated");
        if (source instanceof EpgSourceCustom epgSourceCustom) {
            updateCustomEpgSource(epgSourceCustom);
        } else {
            updateBossEpgSource((EpgSourceBoss) source);
        }
    }

    /**
     * Rewrites every stored column of the Boss row matched by sourceid: 22 SET placeholders
     * followed by the WHERE key at position 23. A sourceid with no row updates nothing and raises
     * no error, because the update count is not checked.
     */
    public void updateBossEpgSource(EpgSourceBoss source) {

        String queryBuilder = "UPDATE EPGSOURCESBOSS SET list_name = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, " +
                "usetemplatelogo = ?, templatelocation = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, source.getDisplayName());
            preparedStatement.setString(2, source.getLastSync());
            preparedStatement.setString(3, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(6, source.getOrder());
            preparedStatement.setString(7, source.getLastOutput());
            preparedStatement.setDouble(8, source.getOffset());
            preparedStatement.setString(9, source.getColor());
            preparedStatement.setString(10, source.getColorDark());
            preparedStatement.setInt(11, source.getDaysToKeep());
            // Languages are stored as a JSON string. Serialization happens before executeUpdate,
            // so a JsonProcessingException cancels the whole update and reaches errorHandler
            // through the shared catch.
            preparedStatement.setString(12, mapper.writer().writeValueAsString(source.getLangs()));
            preparedStatement.setString(13, source.getPreferredLang());
            preparedStatement.setBoolean(14, source.isUseLogoTemplate());
            preparedStatement.setString(15, source.getTemplateLocation());
            preparedStatement.setInt(16, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(17, source.isKeepCatchupData());
            // Any of the three timestamps may be null. setNullableLong stores SQL NULL instead of
            // unboxing a null Long, which would throw NullPointerException.
            setNullableLong(preparedStatement, 18, source.getLastStartedAt());
            setNullableLong(preparedStatement, 19, source.getLastSuccessAt());
            setNullableLong(preparedStatement, 20, source.getLastFailedAt());
            preparedStatement.setString(21, source.getLastStatus());
            preparedStatement.setString(22, source.getLastRunId());

            // The key binds last: index 23 follows the 22 SET columns. A new SET column placed in
            // the middle shifts every later index, including this one.
            preparedStatement.setInt(23, source.getSourceid());

            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Custom counterpart of updateBossEpgSource with url, the sync-limit fields and
     * autoLoadPrograms added: 28 SET placeholders, key at 29. SQL and JSON failures both go to
     * errorHandler.
     */
    public void updateCustomEpgSource(EpgSourceCustom source) {

        String queryBuilder = "UPDATE EPGSOURCESCUSTOM SET list_name = ?, url = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, " +
                "usetemplatelogo = ?, templatelocation = ?, syncLimitsEnabled = ?, maxsyncs = ?, hourstart = ?, synccount = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ?, autoLoadPrograms = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, source.getDisplayName());
            preparedStatement.setString(2, source.getUrl());
            preparedStatement.setString(3, source.getLastSync());
            preparedStatement.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(7, source.getOrder());
            preparedStatement.setString(8, source.getLastOutput());
            preparedStatement.setDouble(9, source.getOffset());
            preparedStatement.setString(10, source.getColor());
            preparedStatement.setString(11, source.getColorDark());
            preparedStatement.setInt(12, source.getDaysToKeep());
            preparedStatement.setString(13, mapper.writer().writeValueAsString(source.getLangs()));
            preparedStatement.setString(14, source.getPreferredLang());
            preparedStatement.setBoolean(15, source.isUseLogoTemplate());
            preparedStatement.setString(16, source.getTemplateLocation());
            preparedStatement.setBoolean(17, source.isSyncLimitsEnabled());
            preparedStatement.setInt(18, source.getMaximumDailySyncs());
            preparedStatement.setInt(19, source.getEarliestSyncTimeHour());
            preparedStatement.setInt(20, source.getDailySyncCount());
            preparedStatement.setInt(21, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(22, source.isKeepCatchupData());
            setNullableLong(preparedStatement, 23, source.getLastStartedAt());
            setNullableLong(preparedStatement, 24, source.getLastSuccessAt());
            setNullableLong(preparedStatement, 25, source.getLastFailedAt());
            preparedStatement.setString(26, source.getLastStatus());
            preparedStatement.setString(27, source.getLastRunId());
            preparedStatement.setBoolean(28, source.isAutoLoadPrograms());
            // sourceid binds at 29, after autoLoadPrograms at 28, matching the WHERE clause at the
            // end of the statement.
            preparedStatement.setInt(29, source.getSourceid());
            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }

    }

    /**
     * Copies the per-source sync flags and last-run metadata from the current row onto a Source.
     * The caller must already have moved the cursor onto a row, and every named column must exist
     * in the result set; otherwise the getters throw SQLException to the caller. The three
     * timestamps go through getNullableLong, so an unset time stays null instead of becoming 0.
     */
    private void applySourceSyncMetadata(ResultSet resultSet, Source source) throws SQLException {
        source.setNoGuiUserChecksDisabled(resultSet.getBoolean("nogui_user_checks_disabled"));
        source.setAutoRemoveStaleGroups(resultSet.getBoolean("auto_remove_stale_groups"));
        source.setStaleGroupRemovalDays(resultSet.getInt("stale_group_removal_days"));
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    /**
     * EPG counterpart of applySourceSyncMetadata, covering only the five run-metadata columns that
     * the two EPG update statements write.
     */
    private void applyEpgSourceSyncMetadata(ResultSet resultSet, EpgSource source) throws SQLException {
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after that read, separates a
     * stored zero from a missing value: NULL gives null, while a stored 0 gives 0L.
     */
    private Long getNullableLong(ResultSet resultSet, String columnName) throws SQLException {
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Returns defaultValue both when the column holds NULL and when reading it throws, for example
     * when the column is absent from the result set. With defaultValue true, a NULL column yields
     * true, where a plain getBoolean would yield false.
     */
    private boolean getBooleanOrDefault(ResultSet resultSet, String columnName, boolean defaultValue) {
        try {
            boolean value = resultSet.getBoolean(columnName);
            return resultSet.wasNull() ? defaultValue : value;
        } catch (SQLException ignored) {
            return defaultValue;
        }
    }

    /**
     * Inverse of getNullableLong: null becomes an SQL NULL typed as BIGINT, and any other value is
     * bound with setLong.
     */
    private void setNullableLong(PreparedStatement preparedStatement, int index, Long value) throws SQLException {
        if (value == null) {
            preparedStatement.setNull(index, java.sql.Types.BIGINT);
        } else {
            preparedStatement.setLong(index, value);
        }
    }

    /**
     * Delegates to the id-based lookup; only the source's id is used.
     */
    public ArrayList<EpgChannel> loadEpgSourceChannels(EpgSource source) {
        return getEpgChannelsBySourceId(source.getSourceid());
    }

    /**
     * Returns every EPGCHANNELS row with the given sourceid, each mapped by getEpgChannel in
     * result order. An unknown id gives an empty list, not null. On an SQLException,
     * handleStrictReadFailure decides what happens; if it returns normally, the list holds
     * whatever rows were added before the failure.
     */
    public ArrayList<EpgChannel> getEpgChannelsBySourceId(int sourceId) {
        ArrayList<EpgChannel> epgChannels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGCHANNELS WHERE sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, sourceId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    epgChannels.add(getEpgChannel(resultSet));
                }
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return epgChannels;
    }

    /**
     * Creates EPGCHANNELS if it is absent, then adds any columns an existing table may lack. On a
     * freshly created table those ALTER statements do nothing, because IF NOT EXISTS skips columns
     * already present.
     */
    public void createEpgChannelsTable() {
        try (Connection connection = getConnection()) {
            try (Statement stmt = connection.createStatement()) {
                // Auto-commit is switched off, so the statements are committed by the explicit
                // commit at the end. A failure skips that commit and goes to errorHandler.
                connection.setAutoCommit(false);
                // epgid is both UNIQUE and the primary key, so each EPG id appears only once
                // across all sources. The declared defaults are 'channelname' for
                // channelnamepriority, false for simpleRegexDummy, 30 for bossEventWindowMinutes
                // and -1 for signingOffCutoffHour; other columns default to NULL.
                String table = "CREATE TABLE IF NOT EXISTS EPGCHANNELS (" +
                        "epgid VARCHAR UNIQUE," +
                        "orgepgid VARCHAR," +
                        "sourceid INT," +
                        "epgnames VARCHAR," +
                        "epglogo VARCHAR," +
                        "lastsync VARCHAR," +
                        "title VARCHAR," +
                        "description VARCHAR," +
                        "category VARCHAR," +
                        "duration VARCHAR," +
                        "offsetamount DOUBLE," +
                        "titleregex VARCHAR," +
                        "timeregex VARCHAR," +
                        "timeformat VARCHAR," +
                        "inputtimezone VARCHAR," +
                        "dateregex VARCHAR," +
                        "dateformat VARCHAR," +
                        "outputtimeformat VARCHAR," +
                        "outputtimezone VARCHAR," +
                        "entryduration VARCHAR," +
                        "channelnameregex VARCHAR," +
                        "channelnamepriority VARCHAR DEFAULT 'channelname'," +
                        "outputtitleformat VARCHAR," +
                        "outputdescformat VARCHAR," +
                        "nexteventformat VARCHAR," +
                        "teamdelimiter VARCHAR," +
                        "nexteventdescformat VARCHAR," +
                        "aftereventformat VARCHAR," +
                        "sportsid VARCHAR," +
                        "sportsids VARCHAR," +
                        "leagueid VARCHAR," +
                        "noeventformat VARCHAR," +
                        "simpleRegexDummy BOOLEAN DEFAULT false," +
                        "useAmericanLogo BOOLEAN," +
                        "useFuzzyMatching BOOLEAN," +
                        "matchByDisplayName BOOLEAN," +
                        "matchByName BOOLEAN," +
                        "matchByAbbreviation BOOLEAN," +
                        "matchByLocation BOOLEAN," +
                        "lastAEDNumber INT," +
                        "regexFallback BOOLEAN," +
                        "fallbackId VARCHAR," +
                        "lastUpdated LONG," +
                        "hoursBack INT," +
                        "hoursBackExplicit BOOLEAN," +
                        "afterEvent INT," +
                        "hoursAhead INT," +
                        "bossEventWindowMinutes INT DEFAULT 30," +
                        "normalizeOutput BOOLEAN," +
                        "signingOffCutoffHour INT DEFAULT -1," +
                        "PRIMARY KEY (epgid))";
                assert stmt != null;
                stmt.execute(table);
                // Each ALTER repeats a column and default from the CREATE above. When adding a
                // column, keep the two in step so that new and existing tables end up with the
                // same shape.
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS sportsids VARCHAR");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS simpleRegexDummy BOOLEAN DEFAULT false");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS bossEventWindowMinutes INT DEFAULT 30");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS channelnamepriority VARCHAR DEFAULT 'channelname'");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS signingOffCutoffHour INT DEFAULT -1");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS hoursBackExplicit BOOLEAN");
                connection.commit();
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Runs BasicDummyRepair on its own connection while holding the aedOutputIds lock, so
     * addNewEpgChannel cannot insert at the same time. A database failure is rethrown as
     * IllegalStateException instead of going to errorHandler, so the caller sees it.
     */
    public void repairBasicDummyDefinitions() {
        synchronized (aedOutputIds) {
            BasicDummyRepair.Result result;
            try (Connection connection = getConnection()) {
                result = BasicDummyRepair.repair(connection);
            } catch (SQLException failure) {
                throw new IllegalStateException("Unable to repair Basic Dummy definitions; database loading stopped", failure);
            }
            // Cached output ids are cleared and the backup is marked dirty only when at least one
            // definition was repaired; a result that only lists ambiguous ids changes neither.
            if (!result.repaired().isEmpty()) {
                aedOutputIds.clear();
                markGuiBackupDirty("Basic Dummy definitions repaired");
            }
            // Logging is skipped when there is no main logger or when nothing was repaired or
            // found ambiguous. Each id sample is capped at 25, so 40 repaired ids log repaired=40
            // with the first 25 ids from the stream.
            if (IPTVBoss.getMainLogger() != null && (!result.repaired().isEmpty() || !result.ambiguous().isEmpty())) {
                IPTVBoss.getMainLogger().write("Basic Dummy definition repair | repaired=" + result.repaired().size() + " sampleIds=" + result.repaired().stream().limit(25).toList() + " | ambiguous=" + result.ambiguous().size() + " sampleIds=" + result.ambiguous().stream().limit(25).toList(), LogLevel.INFO);
            }
        }
    }

    /**
     * Holds the same aedOutputIds monitor as repairBasicDummyDefinitions, so an insert never
     * overlaps a repair that may clear aedOutputIds.
     */
    public void addNewEpgChannel(EpgChannel chan) {
        synchronized (aedOutputIds) {
            addNewEpgChannelWithOutputIds(chan);
        }
    }

    /**
     * Inserts a new row whose columns 1–5 (epgid, orgepgid, sourceid, epgnames, epglogo) come from
     * the common EpgChannel getters. Parameters 6–49 depend on the subtype matched below, and
     * their order must follow the column list in the SQL exactly.
     */
    private void addNewEpgChannelWithOutputIds(EpgChannel chan) {
        // Runs before the connection is opened, so the backup is marked dirty even if the insert
        // then fails.
        markGuiBackupDirty("epg channel added");
        // These locals are assigned only inside the matching switch case and are not read after
        // the switch.
        EpgRealChannel real = null;
        EpgDummyChannel dummy = null;
        EpgAdvancedDummyChannel dummyAED = null;

        // Lists 49 columns and 49 placeholders. Adding a column means adding it here, adding a
        // bind in every case below, and renumbering any later parameters.
        String sql = "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, epglogo, lastsync, title, description, category, duration, offsetamount, titleregex, timeregex ,timeformat, inputtimezone, dateregex, dateformat, outputtimeformat, outputtimezone, entryduration, channelnameregex, channelnamepriority, outputtitleformat, outputdescformat, nexteventformat, teamdelimiter, nexteventdescformat, aftereventformat, sportsid, sportsids, leagueid, noeventformat, simpleRegexDummy, useAmericanLogo, useFuzzyMatching, matchByDisplayName, matchByName, matchByAbbreviation, matchByLocation, lastAEDNumber, regexFallback, fallbackId, lastUpdated,hoursBack, afterEvent, hoursAhead, bossEventWindowMinutes, normalizeOutput, signingOffCutoffHour) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = this.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setString(1, chan.getOutputId());
            pstmt.setString(2, chan.getOriginalId());
            pstmt.setInt(3, chan.getSourceId());
            pstmt.setString(4, chan.getStringNames());
            pstmt.setString(5, chan.getLogo());

            // A pattern switch on the runtime type. For any other EpgChannel type the default
            // branch binds nothing beyond parameters 1–5.
            switch (chan) {
            // A real channel carries only lastsync (6) and offsetamount (11). The other columns
            // get the shared defaults: empty strings, false flags, CHANNEL_NAME priority, 0 for
            // lastAEDNumber and lastUpdated, -1 for hoursBack, afterEvent, hoursAhead and
            // signingOffCutoffHour, and 30 for bossEventWindowMinutes.
            case EpgRealChannel epgRealChannel -> {
                real = epgRealChannel;
                pstmt.setString(6, real.getLastSync());
                pstmt.setString(7, "");
                pstmt.setString(8, "");
                pstmt.setString(9, "");
                pstmt.setString(10, "");
                pstmt.setDouble(11, real.getOffset());
                pstmt.setString(12, "");
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setDouble(15, 0);
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, "");
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setString(30, "");
                pstmt.setString(31, "");
                pstmt.setString(32, "");
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setBoolean(37, false);
                pstmt.setBoolean(38, false);
                pstmt.setBoolean(39, false);
                pstmt.setInt(40, 0);
                pstmt.setBoolean(41, false);
                pstmt.setString(42, "");
                pstmt.setLong(43, 0);
                pstmt.setInt(44, -1);
                pstmt.setInt(45, -1);
                pstmt.setInt(46, -1);
                pstmt.setInt(47, 30);
                pstmt.setBoolean(48, false);
                pstmt.setInt(49, -1);
            }
            // A plain dummy channel fills title, description, category and duration (7–10), and
            // uses the same defaults as a real channel for everything else, including an empty
            // lastsync and an offset of 0.
            case EpgDummyChannel epgDummyChannel -> {
                dummy = epgDummyChannel;
                pstmt.setString(6, "");
                pstmt.setString(7, dummy.getTitle());
                pstmt.setString(8, dummy.getDescription());
                pstmt.setString(9, dummy.getCategory());
                // Stores the duration's own toString() text, whereas the advanced branch passes
                // its durations through toStoredEpgDuration, so the two subtypes may write this
                // column in different text forms.
                pstmt.setString(10, dummy.getDuration().toString());
                pstmt.setDouble(11, 0);
                pstmt.setString(12, "");
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setDouble(15, 0);
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, "");
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setString(30, "");
                pstmt.setString(31, "");
                pstmt.setString(32, "");
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setBoolean(37, false);
                pstmt.setBoolean(38, false);
                pstmt.setBoolean(39, false);
                pstmt.setInt(40, 0);
                pstmt.setBoolean(41, false);
                pstmt.setString(42, "");
                pstmt.setLong(43, 0);
                pstmt.setInt(44, -1);
                pstmt.setInt(45, -1);
                pstmt.setInt(46, -1);
                pstmt.setInt(47, 30);
                pstmt.setBoolean(48, false);
                pstmt.setInt(49, -1);
            }
            // An advanced dummy leaves lastsync, title and description empty and the offset at 0,
            // and fills every column from category onward with its own settings.
            case EpgAdvancedDummyChannel epgAdvancedDummyChannel -> {
                dummyAED = epgAdvancedDummyChannel;
                pstmt.setString(6, "");
                pstmt.setString(7, "");
                pstmt.setString(8, "");
                pstmt.setString(9, dummyAED.getCategory());
                // Both duration (10) and entryduration (20) go through toStoredEpgDuration before
                // being stored.
                pstmt.setString(10, toStoredEpgDuration(dummyAED.getDuration()));
                pstmt.setDouble(11, 0);
                pstmt.setString(12, dummyAED.getTitleRegex());
                pstmt.setString(13, dummyAED.getTimeRegex());
                pstmt.setString(14, dummyAED.getTimeFormat());
                pstmt.setString(15, dummyAED.getTimeZone());
                pstmt.setString(16, dummyAED.getDateRegex());
                pstmt.setString(17, dummyAED.getDateFormat());
                pstmt.setString(18, dummyAED.getOutputTimeFormat());
                pstmt.setString(19, dummyAED.getOutputTimeZone());
                pstmt.setString(20, toStoredEpgDuration(dummyAED.getEntryDuration()));
                pstmt.setString(21, dummyAED.getChannelNameRegex());
                // Unlike the other two branches, the priority comes from the channel rather than
                // the fixed CHANNEL_NAME default.
                pstmt.setString(22, dummyAED.getChannelNamePriority().getDatabaseValue());
                pstmt.setString(23, dummyAED.getOutputTitleFormat());
                pstmt.setString(24, dummyAED.getOutputDescriptionFormat());
                pstmt.setString(25, dummyAED.getNextEventFormat());
                pstmt.setString(26, dummyAED.getTeamDelimiter());
                pstmt.setString(27, dummyAED.getNextEventDescriptionFormat());
                pstmt.setString(28, dummyAED.getAfterEventFormat());
                pstmt.setString(29, dummyAED.getSportsId());
                pstmt.setString(30, dummyAED.getSportsIds());
                pstmt.setString(31, dummyAED.getLeagueIds());
                pstmt.setString(32, dummyAED.getNoEventFormat());
                pstmt.setBoolean(33, dummyAED.isSimpleRegexDummy());
                pstmt.setBoolean(34, dummyAED.isUseAmericanLogo());
                pstmt.setBoolean(35, dummyAED.isUseFuzzyMatching());
                pstmt.setBoolean(36, dummyAED.isMatchByDisplayName());
                pstmt.setBoolean(37, dummyAED.isMatchByName());
                pstmt.setBoolean(38, dummyAED.isMatchByAbbreviation());
                pstmt.setBoolean(39, dummyAED.isMatchByLocation());
                pstmt.setInt(40, dummyAED.getLastAEDNumber());
                pstmt.setBoolean(41, dummyAED.isRegexFallback());
                pstmt.setString(42, dummyAED.getFallBackId());
                pstmt.setLong(43, dummyAED.getSettingsUpdated());
                pstmt.setInt(44, dummyAED.getHoursBack());
                pstmt.setInt(45, dummyAED.getAfterEvent());
                pstmt.setInt(46, dummyAED.getHoursAhead());
                // Binds the stored form of the event window, not a value derived from it here, so
                // this column holds whatever getStoredBossEventWindowMinutes reports.
                pstmt.setInt(47, dummyAED.getStoredBossEventWindowMinutes());
                pstmt.setBoolean(48, dummyAED.isNormalizeOutput());
                pstmt.setInt(49, dummyAED.getSigningOffCutoffHour());
            }
            default -> {
            }
            }
            // definitionSaved runs only after executeUpdate returns. If the insert throws, control
            // jumps to the catch and aedOutputIds is never told.
            pstmt.executeUpdate();
            aedOutputIds.definitionSaved(chan);
            // hoursBackExplicit is not in the INSERT column list. It is written by a second
            // statement on the same open connection, and only for advanced dummy channels.
            if (chan instanceof EpgAdvancedDummyChannel advancedDummy) {
                updateHoursBackExplicit(connection, advancedDummy);
            }

        } catch (SQLException e) {
            // The exception is handled here and the method returns normally, so the caller cannot
            // tell whether the row was written.
            errorHandler(e);
        }
    }

    /**
     * Holds the aedOutputIds monitor for the whole write and notification. This keeps a concurrent
     * update or remove on the same lock from interleaving between the row change and
     * definitionSaved.
     */
    public void updateEpgChannel(EpgChannel chan) {
        synchronized (aedOutputIds) {
            updateEpgChannelWithOutputIds(chan);
        }
    }

    /**
     * Rewrites an existing row found by epgid. epgid, orgepgid and sourceid are not in the SET
     * list, so they keep their inserted values. Each subtype branch mirrors the insert, with every
     * parameter index shifted down by 3 (insert 6 equals update 3).
     */
    private void updateEpgChannelWithOutputIds(EpgChannel chan) {
        markGuiBackupDirty("epg channel updated");
        EpgRealChannel real = null;
        EpgDummyChannel dummy = null;
        EpgAdvancedDummyChannel dummyAED = null;

        // lastAEDNumber is only ever raised: GREATEST(COALESCE(stored, 0), new). For example,
        // stored 12 with new 9 keeps 12, stored NULL with new 5 gives 5, and real or dummy
        // channels pass 0, which leaves any positive stored value unchanged.
        String sql = "UPDATE EPGCHANNELS SET epgnames = ?, epglogo = ?, lastsync = ?, title = ?, description = ?, category = ?, duration = ?, offsetamount = ?, titleregex = ?, timeregex = ?, timeformat = ?, inputtimezone = ?, dateregex = ?, dateformat = ?, outputtimeformat = ?, outputtimezone = ?, entryduration = ?, channelnameregex = ?, channelnamepriority = ?, outputtitleformat = ?, outputdescformat = ?, nexteventformat = ?, teamdelimiter = ?, nexteventdescformat = ?, aftereventformat = ?, sportsid = ?, sportsids = ?, leagueid = ?, noeventformat = ?, simpleRegexDummy = ?, useAmericanLogo = ?, useFuzzyMatching = ?, matchByDisplayName = ?, matchByName = ?, matchByAbbreviation = ?, matchByLocation = ?, lastAEDNumber = GREATEST(COALESCE(lastAEDNumber, 0), ?), regexFallback = ?, fallbackId = ?, lastUpdated = ?,hoursBack = ?, afterEvent = ?, hoursAhead = ?, bossEventWindowMinutes = ?, normalizeOutput = ?, signingOffCutoffHour = ? WHERE epgid = ?;";
        try (Connection connection = this.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setString(1, chan.getStringNames());
            pstmt.setString(2, chan.getLogo());

            switch (chan) {
            // The same defaults as the insert's real-channel branch, renumbered so that lastsync
            // is 3 and offsetamount is 8.
            case EpgRealChannel epgRealChannel -> {
                real = epgRealChannel;
                pstmt.setString(3, real.getLastSync());
                pstmt.setString(4, "");
                pstmt.setString(5, "");
                pstmt.setString(6, "");
                pstmt.setString(7, "");
                pstmt.setDouble(8, real.getOffset());
                pstmt.setString(9, "");
                pstmt.setString(10, "");
                pstmt.setString(11, "");
                pstmt.setDouble(12, 0);
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setString(15, "");
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, "");
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setBoolean(30, false);
                pstmt.setBoolean(31, false);
                pstmt.setBoolean(32, false);
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setInt(37, 0);
                pstmt.setBoolean(38, false);
                pstmt.setString(39, "");
                pstmt.setLong(40, 0);
                pstmt.setInt(41, -1);
                pstmt.setInt(42, -1);
                pstmt.setInt(43, -1);
                pstmt.setInt(44, 30);
                pstmt.setBoolean(45, false);
                pstmt.setInt(46, -1);
            }
            // The same layout as the insert's dummy branch, with title through duration now at
            // 4–7.
            case EpgDummyChannel epgDummyChannel -> {
                dummy = epgDummyChannel;
                pstmt.setString(3, "");
                pstmt.setString(4, dummy.getTitle());
                pstmt.setString(5, dummy.getDescription());
                pstmt.setString(6, dummy.getCategory());
                pstmt.setString(7, dummy.getDuration().toString());
                pstmt.setDouble(8, 0);
                pstmt.setString(9, "");
                pstmt.setString(10, "");
                pstmt.setString(11, "");
                pstmt.setDouble(12, 0);
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setString(15, "");
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, "");
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setBoolean(30, false);
                pstmt.setBoolean(31, false);
                pstmt.setBoolean(32, false);
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setInt(37, 0);
                pstmt.setBoolean(38, false);
                pstmt.setString(39, "");
                pstmt.setLong(40, 0);
                pstmt.setInt(41, -1);
                pstmt.setInt(42, -1);
                pstmt.setInt(43, -1);
                pstmt.setInt(44, 30);
                pstmt.setBoolean(45, false);
                pstmt.setInt(46, -1);
            }
            // The advanced dummy branch. Its getLastAEDNumber value at 37 only takes effect when
            // it is higher than the stored number, because of the GREATEST in the SQL.
            case EpgAdvancedDummyChannel epgAdvancedDummyChannel -> {
                dummyAED = epgAdvancedDummyChannel;
                pstmt.setString(3, "");
                pstmt.setString(4, "");
                pstmt.setString(5, "");
                pstmt.setString(6, dummyAED.getCategory());
                pstmt.setString(7, toStoredEpgDuration(dummyAED.getDuration()));
                pstmt.setDouble(8, 0);
                pstmt.setString(9, dummyAED.getTitleRegex());
                pstmt.setString(10, dummyAED.getTimeRegex());
                pstmt.setString(11, dummyAED.getTimeFormat());
                pstmt.setString(12, dummyAED.getTimeZone());
                pstmt.setString(13, dummyAED.getDateRegex());
                pstmt.setString(14, dummyAED.getDateFormat());
                pstmt.setString(15, dummyAED.getOutputTimeFormat());
                pstmt.setString(16, dummyAED.getOutputTimeZone());
                pstmt.setString(17, toStoredEpgDuration(dummyAED.getEntryDuration()));
                pstmt.setString(18, dummyAED.getChannelNameRegex());
                pstmt.setString(19, dummyAED.getChannelNamePriority().getDatabaseValue());
                pstmt.setString(20, dummyAED.getOutputTitleFormat());
                pstmt.setString(21, dummyAED.getOutputDescriptionFormat());
                pstmt.setString(22, dummyAED.getNextEventFormat());
                pstmt.setString(23, dummyAED.getTeamDelimiter());
                pstmt.setString(24, dummyAED.getNextEventDescriptionFormat());
                pstmt.setString(25, dummyAED.getAfterEventFormat());
                pstmt.setString(26, dummyAED.getSportsId());
                pstmt.setString(27, dummyAED.getSportsIds());
                pstmt.setString(28, dummyAED.getLeagueIds());
                pstmt.setString(29, dummyAED.getNoEventFormat());
                pstmt.setBoolean(30, dummyAED.isSimpleRegexDummy());
                pstmt.setBoolean(31, dummyAED.isUseAmericanLogo());
                pstmt.setBoolean(32, dummyAED.isUseFuzzyMatching());
                pstmt.setBoolean(33, dummyAED.isMatchByDisplayName());
                pstmt.setBoolean(34, dummyAED.isMatchByName());
                pstmt.setBoolean(35, dummyAED.isMatchByAbbreviation());
                pstmt.setBoolean(36, dummyAED.isMatchByLocation());
                pstmt.setInt(37, dummyAED.getLastAEDNumber());
                pstmt.setBoolean(38, dummyAED.isRegexFallback());
                pstmt.setString(39, dummyAED.getFallBackId());
                pstmt.setLong(40, dummyAED.getSettingsUpdated());
                pstmt.setInt(41, dummyAED.getHoursBack());
                pstmt.setInt(42, dummyAED.getAfterEvent());
                pstmt.setInt(43, dummyAED.getHoursAhead());
                pstmt.setInt(44, dummyAED.getStoredBossEventWindowMinutes());
                pstmt.setBoolean(45, dummyAED.isNormalizeOutput());
                pstmt.setInt(46, dummyAED.getSigningOffCutoffHour());
            }
            default -> {
            }
            }
            // Set the epgid parameter for the WHERE clause
            pstmt.setString(47, chan.getOutputId());
            // The affected-row count is ignored. If no row has this epgid, nothing changes, no
            // exception is raised, and definitionSaved below still runs.
            pstmt.executeUpdate();
            aedOutputIds.definitionSaved(chan);
            // As on insert, hoursBackExplicit is written separately afterwards, so it is updated
            // only when the main UPDATE did not throw.
            if (chan instanceof EpgAdvancedDummyChannel advancedDummy) {
                updateHoursBackExplicit(connection, advancedDummy);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Sets the single hoursBackExplicit flag for the channel's epgid, using the caller's
     * connection. Only the statement is closed here; the connection stays owned by the caller's
     * try-with-resources. A failure goes to its own errorHandler call, so it does not reach the
     * caller's catch and does not stop the caller from returning normally.
     */
    private void updateHoursBackExplicit(Connection connection, EpgAdvancedDummyChannel dummyAED) {
        String sql = "UPDATE EPGCHANNELS SET hoursBackExplicit = ? WHERE epgid = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setBoolean(1, dummyAED.isHoursBackExplicit());
            pstmt.setString(2, dummyAED.getOutputId());

            pstmt.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Takes the same aedOutputIds monitor as updateEpgChannel, so a delete and its
     * definitionRemoved report cannot interleave with an update of the same definitions.
     */
    public void removeEpgChannel(EpgChannel chan) {
        synchronized (aedOutputIds) {
            removeEpgChannelWithOutputIds(chan);
        }
    }

    /**
     * Deletes by output id alone; the channel's other fields are not consulted.
     */
    private void removeEpgChannelWithOutputIds(EpgChannel chan) {
        String sql = "DELETE FROM EPGCHANNELS WHERE epgid = ?";
        try (Connection connection = this.getConnection(); PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setString(1, chan.getOutputId());
            pstmt.executeUpdate();
            // Reported with the output id, not the channel object, and only after executeUpdate
            // returns. This happens even when zero rows matched, and is skipped if the delete
            // throws.
            aedOutputIds.definitionRemoved(chan.getOutputId());

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Looks up one row by epgid and builds the channel from it with getEpgChannel, which decides
     * the subtype from the row. It does not take the aedOutputIds lock.
     */
    public EpgChannel getEpgChannelFromOutputId(String outputId) {
        String sql = "SELECT * FROM EPGCHANNELS WHERE epgid = ?";
        try (Connection connection = this.getConnection(); PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, outputId);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // Only the first row is mapped. Any further rows with the same epgid are ignored.
                if (resultSet.next()) {
                    return getEpgChannel(resultSet);
                }
            }
        } catch (SQLException e) {
            // If handleStrictReadFailure returns rather than throwing, execution falls through to
            // the null return below, just as for an id with no row.
            handleStrictReadFailure(e);
        }
        // Reached when no row matches the output id, so callers must check for null before using
        // the result.
        return null;
    }

    /**
     * Counts rows with this id; the LIMIT applies to the single aggregate row, not to the rows
     * counted. If the query fails, count stays 0, so a database error returns false just like an
     * absent key.
     */
    public boolean hasEpgidKey(String epgidKey) {
        int count = 0;
        String queryBuilder = "SELECT Count(epgid) FROM EPGCHANNELS WHERE epgid = ? LIMIT 1;";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {

            stmt.setString(1, epgidKey);

            try (ResultSet result = stmt.executeQuery()) {
                if (result.next())
                    count = result.getInt(1);
            }

        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return count > 0;
    }

    /**
     * Checks many ids in one IN query instead of one hasEpgidKey call each, and returns only those
     * found. Null or empty input, or input holding only nulls, returns an empty set without
     * opening a connection; a failed query also yields an empty set.
     */
    public Set<String> getExistingEpgidKeys(Collection<String> epgidKeys) {
        if (epgidKeys == null || epgidKeys.isEmpty())
            return Set.of();

        // Nulls are dropped and duplicates removed so each id is bound once; for example ["a",
        // null, "a", "b"] becomes ["a", "b"], giving two parameters.
        List<String> keys = epgidKeys.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (keys.isEmpty())
            return Set.of();

        // The placeholder list is sized from keys.size(), so it must stay in step with the values
        // setBossIdParameters binds next, or the statement fails when it runs.
        String sql = "SELECT epgid FROM EPGCHANNELS WHERE epgid IN (" + getBossIdPlaceholders(keys.size()) + ")";

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            setBossIdParameters(stmt, keys);

            try (ResultSet result = stmt.executeQuery()) {
                // Keeps the order in which the database returns rows, which need not be the order
                // of the input ids.
                Set<String> existing = new LinkedHashSet<>();
                while (result.next()) {
                    existing.add(result.getString(1));
                }
                return existing;
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }

        return Set.of();
    }

    /**
     * IF NOT EXISTS lets this run on every start without harm; prefixid is generated by the
     * database, so addNewPrefix inserts only the text.
     */
    public void createPrefixTable() {
        String table = "CREATE TABLE IF NOT EXISTS prefixes (" +
                "prefixid INT NOT NULL AUTO_INCREMENT," +
                "prefix VARCHAR" +
                ",PRIMARY KEY (prefixid))";

        try (Connection con = getConnection();
             Statement stmt = con.createStatement()) {

            // With auto-commit off, the DDL takes effect only at the explicit commit; if execute
            // throws, the commit is skipped.
            con.setAutoCommit(false);

            assert stmt != null;
            stmt.execute(table);
            con.commit();

        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Inserts the text and then reads the generated key with LAST_INSERT_ID() on the same
     * connection, since that value is tracked per session. Returns null when the insert fails or
     * no key row comes back, so callers must handle null.
     */
    public Prefix addNewPrefix(String prefix) {
        // Marked before the insert runs, so the flag is set even if the insert then fails.
        markGuiBackupDirty("prefix added");
        String queryBuilder = "INSERT INTO PREFIXES (prefix) VALUES (?)";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {

            stmt.setString(1, prefix);
            stmt.executeUpdate();

            Statement statement = con.createStatement();

            try (ResultSet generatedKeys = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (generatedKeys.next()) {
                    return new Prefix(generatedKeys.getInt(1), prefix);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return null;
    }

    /**
     * Matches on id only; two prefixes with the same text but different ids are distinct here.
     */
    private boolean doesPrefixExist(Prefix prefix) {
        int count = 0;
        String queryBuilder = "SELECT Count(prefixid) FROM PREFIXES WHERE prefixid = ? LIMIT 1;";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {
            stmt.setInt(1, prefix.getId());
            try (ResultSet result = stmt.executeQuery()) {
                if (result.next())
                    count = result.getInt(1);
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return count > 0;
    }

    public void removePrefix(Prefix prefix) {
        // Skips both the dirty mark and the delete when the id is not stored. A failed lookup also
        // counts as absent, so nothing is deleted then.
        if (!doesPrefixExist(prefix))
            return;

        markGuiBackupDirty("prefix removed");
        String queryBuilder = "DELETE FROM PREFIXES WHERE prefixid = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {
            stmt.setInt(1, prefix.getId());
            stmt.executeUpdate();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Overwrites the text of the row with this id. Unlike removePrefix there is no existence
     * check, so an unknown id updates zero rows but still marks the backup dirty.
     */
    public void updatePrefix(Prefix prefix) {
        markGuiBackupDirty("prefix updated");
        String queryBuilder = "UPDATE PREFIXES SET " +
                "prefix = ? WHERE prefixid = ?;";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {
            stmt.setString(1, prefix.getPrefix());
            stmt.setInt(2, prefix.getId());
            stmt.executeUpdate();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Loads every stored prefix; a query error leaves the list empty rather than returning null.
     */
    public ArrayList<Prefix> getAutoRemovePrefixes() {
        ArrayList<Prefix> prefixes = new ArrayList<>();
        String queryBuilder = "SELECT * FROM PREFIXES;";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {

            try (ResultSet rs = stmt.executeQuery()) {

                if (rs == null)
                    return prefixes;

                // Column positions are resolved once by name before the loop, so the row loop does
                // not depend on the table's column order.
                int prefixid = rs.findColumn("prefixid");
                int prefix = rs.findColumn("prefix");

                while (rs.next()) {
                    prefixes.add(new Prefix(rs.getInt(prefixid), rs.getString(prefix)));
                }
            }

        } catch (SQLException ex) {
            errorHandler(ex);
        }
        return prefixes;
    }

    /**
     * Creates LAYOUTS with its full column set; layoutid has no auto-increment, so callers supply
     * it. The schema statements and BossExportStore's tables share one connection and are
     * committed together at the end.
     */
    public void createLayoutsTable() {
        String table = "CREATE TABLE IF NOT EXISTS LAYOUTS (" +
                "layoutid INT NOT NULL UNIQUE," +
                "name VARCHAR," +
                "cloudsyncenabled BOOLEAN," +
                "uploadrawepg BOOLEAN," +
                "uploadzippedepg BOOLEAN," +
                "m3ufilename VARCHAR," +
                "epgfilename VARCHAR," +
                "outputdirectory VARCHAR," +
                "useoutputdirectory BOOLEAN," +
                "cloudfolder VARCHAR," +
                "m3ulink VARCHAR," +
                "tinyurlm3ulink VARCHAR," +
                "epglink VARCHAR," +
                "tinyurlepglink VARCHAR," +
                "epggzlink VARCHAR," +
                "tinyurlepggzlink VARCHAR," +
                "usechannelnumbers BOOLEAN," +
                "enabled BOOLEAN," +
                "projectorder INT," +
                "users VARCHAR," +
                "outputlayoutepg BOOLEAN," +
                "startingchannelnumber INT," +
                "newsourcecategories VARCHAR," +
                "m3uenabled BOOLEAN," +
                "xcenabled BOOLEAN," +
                "daystokeep INT," +
                "epgoverride BOOLEAN," +
                "m3uoutputtags VARCHAR," +
                "prefergzippedepginm3u BOOLEAN DEFAULT false," +
                "title VARCHAR," +
                "description VARCHAR," +
                "to_remove VARCHAR," +
                "cleanupemptygroupsonsync BOOLEAN DEFAULT false," +
                "lastoutputattemptat BIGINT DEFAULT 0," +
                "lastoutputsuccessat BIGINT DEFAULT 0," +
                "lastoutputstatus VARCHAR DEFAULT 'never'," +
                "lastoutputtypes VARCHAR DEFAULT ''," +
                "lastoutputerror VARCHAR DEFAULT ''" +
                ",PRIMARY KEY (layoutid))";
        try (Connection con = getConnection(); Statement stmt =
                con.createStatement()) {
            con.setAutoCommit(false);
            assert stmt != null;
            stmt.execute(table);
            // Adds columns to a table that already existed without them; NOT NULL with a DEFAULT
            // lets existing rows take 0 or FALSE when the column is added.
            stmt.execute("ALTER TABLE LAYOUTS ADD COLUMN IF NOT EXISTS streampriority INT DEFAULT 0 NOT NULL");
            stmt.execute("ALTER TABLE LAYOUTS ADD COLUMN IF NOT EXISTS bossoutputenabled BOOLEAN DEFAULT FALSE NOT NULL");
            // It is handed this connection while auto-commit is off, so the commit below comes
            // after its work.
            BossExportStore.createTables(con);
            con.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Matches on layoutid alone, using the same count-and-compare pattern as hasEpgidKey; a query
     * error reads as not existing.
     */
    public boolean doesLayoutExist(Layout layout) {
        int count = 0;
        String queryBuilder = "SELECT Count(layoutid) FROM LAYOUTS WHERE layoutid = ? LIMIT 1;";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(queryBuilder)) {

            stmt.setInt(1, layout.getLayoutId());
            try (ResultSet result = stmt.executeQuery()) {
                if (result.next())
                    count = result.getInt(1);
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return count > 0;
    }

    /**
     * Maps the current row, which the caller must already have moved to with next(). Every column
     * index is looked up first, so a missing column throws SQLException even if the chosen type
     * never reads it. A non-blank lastsync gives a real channel; otherwise, blank title regex and
     * sports and league ids give a simple dummy, and anything else an advanced dummy.
     */
    private EpgChannel getEpgChannel(ResultSet rs) throws SQLException {

        int epgid = rs.findColumn("epgid");
        int orgepgid = rs.findColumn("orgepgid");
        int sourceid = rs.findColumn("sourceid");
        int epgnames = rs.findColumn("epgnames");
        int epglogo = rs.findColumn("epglogo");
        int epglastsync = rs.findColumn("lastsync");
        int epgtitle = rs.findColumn("title");
        int epgdescription = rs.findColumn("description");
        int epgcategory = rs.findColumn("category");
        int epgduartion = rs.findColumn("duration");
        int epgoffsetamount = rs.findColumn("offsetamount");
        int epgtitleregex = rs.findColumn("titleregex");
        int epgtimeregex = rs.findColumn("timeregex");
        int epgtimeformat = rs.findColumn("timeformat");
        int epginputtimezone = rs.findColumn("inputtimezone");
        int epgdateregex = rs.findColumn("dateregex");
        int epgdateformat = rs.findColumn("dateformat");
        int epgoutputtimeformat = rs.findColumn("outputtimeformat");
        int epgoutputtimezone = rs.findColumn("outputtimezone");
        int epgentryduration = rs.findColumn("entryduration");
        int epgchannelnameregex = rs.findColumn("channelnameregex");
        int epgchannelnamepriority = rs.findColumn("channelnamepriority");
        int epgoutputtitleformat = rs.findColumn("outputtitleformat");
        int epgoutputdescformat = rs.findColumn("outputdescformat");
        int epgnexteventformat = rs.findColumn("nexteventformat");
        int epgteamdelimiter = rs.findColumn("teamdelimiter");
        int epgnexteventdescformat = rs.findColumn("nexteventdescformat");
        int epgafterEventformat = rs.findColumn("aftereventformat");
        int epgsportsid = rs.findColumn("sportsid");

        int epgsportsids = rs.findColumn("sportsids");
        int epgleagueIds = rs.findColumn("leagueid");
        int epgnoeventformat = rs.findColumn("noeventformat");
        int epgSimpleRegexEvent = rs.findColumn("simpleRegexDummy");
        int epgUseAmericanLogo = rs.findColumn("useAmericanLogo");

        int epguseFuzzyMatching = rs.findColumn("useFuzzyMatching");
        int epgmatchByDisplayName = rs.findColumn("matchByDisplayName");
        int epgmatchByName = rs.findColumn("matchByName");
        int epgmatchByAbbreviation = rs.findColumn("matchByAbbreviation");
        int epgmatchByLocation = rs.findColumn("matchByLocation");
        int epglastAEDNumber = rs.findColumn("lastAEDNumber");
        int epgregexFallback = rs.findColumn("regexFallback");
        int epgLastUpdated = rs.findColumn("lastUpdated");
        int epgfallbackId = rs.findColumn("fallbackId");
        int epghoursBack = rs.findColumn("hoursBack");
        int epgHoursBackExplicit = rs.findColumn("hoursBackExplicit");
        int epgAfterEvent = rs.findColumn("afterEvent");
        int epghoursAhead = rs.findColumn("hoursAhead");
        int epgBossEventWindowMinutes = rs.findColumn("bossEventWindowMinutes");
        int epgNormalizeOutput = rs.findColumn("normalizeOutput");
        int epgSigningOffCutoffHour = rs.findColumn("signingOffCutoffHour");

        // Names are stored joined by colons, so "News:News HD" becomes two names; a colon inside a
        // name would also split it.
        String[] namesSet = rs.getString(epgnames).split(":");
        ArrayList<String> names = new ArrayList<>();
        Collections.addAll(names, namesSet);

        // A non-blank lastsync alone marks a synced channel; only id, names, logo, sync time and
        // offset are read for it.
        if (!isBlank(rs.getString(epglastsync))) {
            EpgRealChannel realChannelRet = new EpgRealChannel();
            realChannelRet.setOriginalId(rs.getString(orgepgid));
            realChannelRet.setSourceId(rs.getInt(sourceid));
            realChannelRet.setId(rs.getString(epgid));
            realChannelRet.setNames(names);
            realChannelRet.setLogo(rs.getString(epglogo));
            realChannelRet.setLastSync(rs.getString(epglastsync));
            realChannelRet.setOffset(rs.getDouble(epgoffsetamount));
            return realChannelRet;
        } else if (isDummyChannelRow(rs, epgtitleregex, epgsportsid, epgsportsids, epgleagueIds)) {
            EpgDummyChannel dummyChannel = new EpgDummyChannel();
            dummyChannel.setOriginalId(rs.getString(orgepgid));
            dummyChannel.setSourceId(rs.getInt(sourceid));
            dummyChannel.setId(rs.getString(epgid));
            dummyChannel.setNames(names);
            dummyChannel.setLogo(rs.getString(epglogo));
            dummyChannel.setTitle(rs.getString(epgtitle));
            dummyChannel.setDescription(rs.getString(epgdescription));
            dummyChannel.setCategory(rs.getString(epgcategory));
            // A blank or unknown stored duration falls back to MIN60.
            dummyChannel.setDuration(parseStoredEpgDuration(rs.getString(epgduartion), EpgDuration.MIN60));
            return dummyChannel;
        } else {
            EpgAdvancedDummyChannel channel = new EpgAdvancedDummyChannel();
            channel.setOriginalId(rs.getString(orgepgid));
            channel.setSourceId(rs.getInt(sourceid));
            channel.setId(rs.getString(epgid));
            channel.setNames(names);
            channel.setLogo(rs.getString(epglogo));
            channel.setTitleRegex(rs.getString(epgtitleregex));
            channel.setTimeRegex(rs.getString(epgtimeregex));
            channel.setTimeFormat(rs.getString(epgtimeformat));
            channel.setTimeZone(rs.getString(epginputtimezone));
            channel.setCategory(rs.getString(epgcategory));
            // The advanced type keeps null instead of a fallback, so an unset duration stays
            // unset.
            channel.setDuration(parseStoredAdvancedEpgDuration(rs.getString(epgduartion)));
            channel.setDateRegex(rs.getString(epgdateregex));
            channel.setDateFormat(rs.getString(epgdateformat));
            channel.setOutputTimeFormat(rs.getString(epgoutputtimeformat));
            channel.setOutputTimeZone(rs.getString(epgoutputtimezone));
            channel.setEntryDuration(parseStoredAdvancedEpgDuration(rs.getString(epgentryduration)));
            channel.setChannelNameRegex(rs.getString(epgchannelnameregex));
            channel.setChannelNamePriorityFromStorage(AedChannelNamePriority.fromDatabaseValue(rs.getString(epgchannelnamepriority)));
            channel.setOutputTitleFormat(rs.getString(epgoutputtitleformat));
            channel.setOutputDescriptionFormat(rs.getString(epgoutputdescformat));
            channel.setNextEventFormat(rs.getString(epgnexteventformat));
            channel.setTeamDelimiter(rs.getString(epgteamdelimiter));
            channel.setNextEventDescriptionFormat(rs.getString(epgnexteventdescformat));
            channel.setAfterEventFormat(rs.getString(epgafterEventformat));
            // The sportsids list takes precedence; the single sportsid column is read only when
            // the list is null or empty.
            channel.setSportsIds(rs.getString(epgsportsids));
            if (channel.getSportsIds() == null || channel.getSportsIds().isEmpty())
                channel.setSportsId(rs.getString(epgsportsid));
            channel.setLeagueIds(rs.getString(epgleagueIds));
            channel.setNoEventFormat(rs.getString(epgnoeventformat));
            channel.setSimpleRegexDummy(rs.getBoolean(epgSimpleRegexEvent));
            channel.setUseAmericanLogo(rs.getBoolean(epgUseAmericanLogo));
            // Called once simpleRegexDummy and useAmericanLogo hold their stored values.
            channel.migrateLegacySimpleRegexDummyIfNeeded();
            channel.setUseFuzzyMatching(rs.getBoolean(epguseFuzzyMatching));
            channel.setMatchByDisplayName(rs.getBoolean(epgmatchByDisplayName));
            channel.setMatchByName(rs.getBoolean(epgmatchByName));
            channel.setMatchByAbbreviation(rs.getBoolean(epgmatchByAbbreviation));
            channel.setMatchByLocation(rs.getBoolean(epgmatchByLocation));
            channel.setLastAEDNumber(rs.getInt(epglastAEDNumber));
            channel.setRegexFallback(rs.getBoolean(epgregexFallback));
            channel.setSettingsUpdated(rs.getLong(epgLastUpdated));
            channel.setFallBackId(rs.getString(epgfallbackId));
            // getInt returns 0 for SQL NULL, so only a stored -1 triggers the default; 30 * 24
            // gives 720 hours.
            channel.setHoursAhead(rs.getInt(epghoursAhead));
            // -1 means unset; use the default
            if (channel.getHoursAhead() == -1)
                channel.setHoursAhead(30 * 24);

            // wasNull reports only the most recent column read, so the hours-back null state is
            // captured before the next getBoolean overwrites it.
            int rawHoursBack = rs.getInt(epghoursBack);
            boolean rawHoursBackWasNull = rs.wasNull();
            boolean explicitHoursBack = rs.getBoolean(epgHoursBackExplicit);
            // No stored flag: treat a positive stored hours-back value as explicit
            if (rs.wasNull())
                explicitHoursBack = !rawHoursBackWasNull && rawHoursBack > 0;
            // A stored -1 becomes 18 hours, while the explicit flag above was worked out from the
            // raw value, so -1 with no flag gives 18 and false.
            channel.setHoursBack(rawHoursBack == -1 ? 18 : rawHoursBack);
            channel.setHoursBackExplicit(explicitHoursBack);
            channel.setAfterEvent(rs.getInt(epgAfterEvent));
            // -1 means unset; use the default
            if (channel.getAfterEvent() == -1)
                channel.setAfterEvent(18);
            // Read as stored: a SQL NULL arrives as 0 here and as false for normalizeOutput.
            channel.setBossEventWindowMinutes(rs.getInt(epgBossEventWindowMinutes));
            channel.setNormalizeOutput(rs.getBoolean(epgNormalizeOutput));
            channel.setSigningOffCutoffHour(rs.getInt(epgSigningOffCutoffHour));
            channel.setSettingsUpdated(rs.getLong(epgLastUpdated));
            // Runs last, after every stored field, including lastUpdated, has been applied.
            channel.updateToNewVersion();
            return channel;
        }
    }

    /**
     * True only when all four fields are null or whitespace; any one of them set sends the row to
     * the advanced type.
     */
    private boolean isDummyChannelRow(ResultSet rs, int epgtitleregex, int epgsportsid, int epgsportsids, int epgleagueIds) throws SQLException {
        return isBlank(rs.getString(epgtitleregex))
                && isBlank(rs.getString(epgsportsid))
                && isBlank(rs.getString(epgsportsids))
                && isBlank(rs.getString(epgleagueIds));
    }

    /**
     * valueOf needs the exact constant name, so "MIN60" parses while "min60" or a retired name
     * returns the fallback.
     */
    private EpgDuration parseStoredEpgDuration(String value, EpgDuration fallback) {
        if (isBlank(value))
            return fallback;

        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private EpgDuration parseStoredAdvancedEpgDuration(String value) {
        if (isBlank(value))
            return null;

        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null stays null; reading the value back through the parsers above works when toString yields
     * the constant name.
     */
    private String toStoredEpgDuration(EpgDuration duration) {
        return duration == null ? null : duration.toString();
    }

    /**
     * Null, empty and whitespace-only all count as blank, so a lastsync of "  " does not make a
     * row a real channel.
     */
    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Inserts only the LAYOUTS row, keyed by the id the layout already carries; it does not create
     * the per-layout channel or group tables. Unlike updateLayout it does not enter an XC
     * mutation. SQL and JSON serialization errors are handed to errorHandler instead of being
     * thrown from here.
     */
    public void addNewLayout(Layout layout) {
        markGuiBackupDirty("layout added");
        // There are 34 placeholders in the same order as the column list, and each setX index
        // below must match that position.
        String queryBuilder = "INSERT INTO LAYOUTS (layoutid, name, cloudsyncenabled, uploadrawepg, uploadzippedepg, m3ufilename, epgfilename, cloudfolder, " +
                "m3ulink, tinyurlm3ulink, epglink, tinyurlepglink, epggzlink, tinyurlepggzlink, enabled, projectorder, outputdirectory, useoutputdirectory, users, " +
                "outputlayoutepg, startingchannelnumber, newsourcecategories, m3uoutputtags, prefergzippedepginm3u, m3uenabled, xcenabled, daystokeep, epgoverride, title, " +
                "description, to_remove, cleanupemptygroupsonsync, bossoutputenabled, streampriority) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, layout.getLayoutId());
            preparedStatement.setString(2, layout.getName());
            preparedStatement.setBoolean(3, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(4, layout.isUploadRawEPG());
            preparedStatement.setBoolean(5, layout.isUploadZippedEPG());
            preparedStatement.setString(6, layout.getM3uFileName());
            preparedStatement.setString(7, layout.getEpgFileName());
            preparedStatement.setString(8, layout.getCloudFolder());
            preparedStatement.setString(9, layout.getM3ULink());
            preparedStatement.setString(10, layout.getTinyURLM3ULink());
            preparedStatement.setString(11, layout.getEPGLink());
            preparedStatement.setString(12, layout.getTinyURLEPGLink());
            preparedStatement.setString(13, layout.getEPGGZLink());
            preparedStatement.setString(14, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(15, layout.isEnabled());
            preparedStatement.setInt(16, layout.getOrder());
            preparedStatement.setString(17, layout.getOutputDirectory());
            preparedStatement.setBoolean(18, layout.isUseCustomOutputDirectory());
            // Lists are stored as JSON text, so users [3, 7] become "[3,7]". loadLayouts parses
            // this column and newsourcecategories back as ArrayList<Integer>.
            preparedStatement.setString(19, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(20, layout.isOutputLayoutEpg());
            preparedStatement.setInt(21, layout.getStartingChannelNumber());
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(23, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(24, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(25, layout.isM3UEnabled());
            preparedStatement.setBoolean(26, layout.isXCEnabled());
            preparedStatement.setInt(27, layout.getDaysToKeep());
            preparedStatement.setBoolean(28, layout.isEpgOverride());
            // The EPG manager turns each section's components into one string, and loadLayouts
            // restores them with stringToEpgComponents.
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(31, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(32, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.setBoolean(33, layout.isBossOutputEnabled());
            // loadLayouts does not look up bossoutputenabled or streampriority by name. It reads
            // them through readBossOutputEnabled and readStreamPriority, and a null priority is
            // loaded as 0.
            preparedStatement.setInt(34, layout.getStreamPriority());
            preparedStatement.executeUpdate();
        } catch (SQLException  | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /**
     * Does nothing unless doesLayoutExist reports the layout. The steps run in order. First the
     * channel rows are deleted and XC identities are retired in one transaction. Then the channel
     * table, the group table and finally the LAYOUTS row are removed. A failure in the first step
     * throws and stops everything, but later failures only go to errorHandler and the remaining
     * steps still run.
     */
    public void removeLayout(Layout layout) {
        if (doesLayoutExist(layout)) {
            markGuiBackupDirty("layout removed");
            // Initialization happens before the lock is taken and before any identity is retired.
            xcStreamIds.initialize();
            // Holding the xcStreamIds monitor keeps the delete, retire and invalidate sequence
            // from interleaving with other code that locks the same instance.
            synchronized (xcStreamIds) {
                try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
                    // With auto-commit off, the row delete and the retirement are committed
                    // together by the single commit below. An exception before that commit leaves
                    // neither committed by this code.
                    connection.setAutoCommit(false);
                    statement.executeUpdate(
                            "DELETE FROM LAYOUTCHANNELS" + layout.getLayoutId());
                    // The same connection is passed in so the retirement joins this transaction.
                    xcStreamIds.retire(connection, layout.getLayoutId(), null);
                    connection.commit();
                    // Inside an active XC mutation the cached identities are left as they are at
                    // this point.
                    if (!isXcMutationActive()) xcStreamIds.invalidate();
                } catch (SQLException e) {
                    // Rethrowing unchecked ends removeLayout here, so the layout's tables and
                    // LAYOUTS row are kept whenever retirement fails.
                    throw new IllegalStateException("Could not retire layout XC identities", e);
                }
            }
            // The table name is built from the id, so layout 5 drops LAYOUTCHANNELS5. IF EXISTS
            // keeps this from failing when the table was never created.
            String queryBuilder = "DROP TABLE IF EXISTS LAYOUTCHANNELS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                // The cached layout source ids are invalidated after each successful step, so
                // nothing keeps reading data that has already been dropped.
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            queryBuilder = "DROP TABLE IF EXISTS LAYOUTGROUPS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            // The LAYOUTS row is deleted last, after the per-layout tables are gone.
            queryBuilder = "DELETE FROM LAYOUTS WHERE layoutid = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, layout.getLayoutId());
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
                // Passwords are reconciled only after the row delete succeeds; if it throws,
                // reconcile is skipped.
                xcPasswords.reconcile();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    /**
     * On the first call without an active mutation, the method wraps itself in xcMutation and
     * returns. The nested call then sees an active mutation and does the write. The lambda returns
     * null only because xcMutation takes a callback that produces a value.
     */
    public void updateLayout(Layout layout) {
        // Re-run this update inside an XC mutation when none is active yet
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateLayout(layout);
                return null;
            });
            return;
        }
        markGuiBackupDirty("layout updated");
        // The layout id appears only in the WHERE clause and is never changed. If no row has that
        // id, nothing is updated and no row is inserted.
        String queryBuilder = "UPDATE LAYOUTS SET name = ?, cloudsyncenabled = ?, uploadrawepg = ?, uploadzippedepg = ?, m3ufilename = ?, " +
                "epgfilename = ?, cloudfolder = ?, m3ulink = ?, tinyurlm3ulink = ?, epglink = ?, tinyurlepglink = ?, epggzlink = ?, tinyurlepggzlink = ?, " +
                "enabled = ?, projectorder = ?, outputdirectory = ?, useoutputdirectory = ?, users = ?, outputlayoutepg = ?, startingchannelnumber = ?, " +
                "newsourcecategories = ?, m3uoutputtags = ?, prefergzippedepginm3u = ?, m3uenabled = ?, xcenabled = ?, daystokeep = ?, epgoverride = ?, title = ?, " +
                "description = ?, to_remove = ?, cleanupemptygroupsonsync = ?, bossoutputenabled = ?, streampriority = ? " +
                "WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, layout.getName());
            preparedStatement.setBoolean(2, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(3, layout.isUploadRawEPG());
            preparedStatement.setBoolean(4, layout.isUploadZippedEPG());
            preparedStatement.setString(5, layout.getM3uFileName());
            preparedStatement.setString(6, layout.getEpgFileName());
            preparedStatement.setString(7, layout.getCloudFolder());
            preparedStatement.setString(8, layout.getM3ULink());
            preparedStatement.setString(9, layout.getTinyURLM3ULink());
            preparedStatement.setString(10, layout.getEPGLink());
            preparedStatement.setString(11, layout.getTinyURLEPGLink());
            preparedStatement.setString(12, layout.getEPGGZLink());
            preparedStatement.setString(13, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(14, layout.isEnabled());
            preparedStatement.setInt(15, layout.getOrder());
            preparedStatement.setString(16, layout.getOutputDirectory());
            preparedStatement.setBoolean(17, layout.isUseCustomOutputDirectory());
            preparedStatement.setString(18, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(19, layout.isOutputLayoutEpg());
            preparedStatement.setInt(20, layout.getStartingChannelNumber());
            preparedStatement.setString(21, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(23, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(24, layout.isM3UEnabled());
            preparedStatement.setBoolean(25, layout.isXCEnabled());
            preparedStatement.setInt(26, layout.getDaysToKeep());
            preparedStatement.setBoolean(27, layout.isEpgOverride());
            preparedStatement.setString(28, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(31, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.setBoolean(32, layout.isBossOutputEnabled());
            preparedStatement.setInt(33, layout.getStreamPriority());
            // Parameter 34 is the WHERE key, not a SET column; the other 33 follow the SET order.
            preparedStatement.setInt(34, layout.getLayoutId());
            preparedStatement.executeUpdate();
            // Reconciliation runs inside the same mutation as the update, and only when
            // executeUpdate did not throw.
            xcPasswords.reconcile();
        } catch (SQLException  | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /*
    Only the last-output columns of LAYOUTS are persisted here.
     */
    public void updateLayoutOutputStatus(Layout layout) {
        // This is kept apart from updateLayout, so recording an output attempt neither rewrites
        // the layout's settings nor enters an XC mutation.
        markGuiBackupDirty("layout output status updated");
        String queryBuilder = "UPDATE LAYOUTS SET lastoutputattemptat = ?, lastoutputsuccessat = ?, lastoutputstatus = ?, lastoutputtypes = ?, lastoutputerror = ? WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setLong(1, layout.getLastOutputAttemptAt());
            preparedStatement.setLong(2, layout.getLastOutputSuccessAt());
            preparedStatement.setString(3, layout.getLastOutputStatus());
            preparedStatement.setString(4, layout.getLastOutputTypes());
            preparedStatement.setString(5, layout.getLastOutputError());
            preparedStatement.setInt(6, layout.getLayoutId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Creates a Layout for every LAYOUTS row and registers it. A SQL or JSON error at any row ends
     * the whole load through errorHandler, and layouts registered before that row stay registered.
     */
    public void loadLayouts() {
        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Each column index is found once before the loop, so every row is read by position. A
            // missing column makes findColumn throw before any layout is built.
            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");
            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");
            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");
            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");
            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");
            int daysToKeepCol = resultSet.findColumn("daystokeep");
            int epgOverrideColumn = resultSet.findColumn("epgoverride");
            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);
                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);
                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);
                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);
                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                // The users column must hold a JSON integer array like "[3,7]". Malformed text
                // throws JsonProcessingException and ends the load.
                ArrayList<Integer> usersArray = mapper.readValue(users,
                        mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);
                // A null or empty directory falls back to the main folder with "output" appended.
                // The two parts are joined directly, so the main folder's trailing separator
                // decides the result; "/data/" gives "/data/output".
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }
                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories,
                        mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                // Output tags are parsed by readM3uOutputTags rather than read inline like the
                // integer lists.
                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                // The constructor takes the settings columns in the same order as the loaded
                // values. The remaining fields are set afterwards.
                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename,
                        cloudFolder, m3uLink, tinyM3uLink, epgLink,
                        tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds,
                        m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                // These values are applied after construction because the constructor takes no
                // parameter for them.
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                layout.setBossOutputEnabled(readBossOutputEnabled(resultSet));
                Integer priority = readStreamPriority(resultSet);
                // A null stream priority becomes 0, so older rows without a stored value still get
                // a defined priority.
                layout.setStreamPriority(priority == null ? 0 : priority);
                // The last-output columns written by updateLayoutOutputStatus are copied onto the
                // layout here.
                readLayoutOutputMetadata(layout, resultSet);
                // The layout is registered with the layout manager before its channels and groups
                // are loaded from its own tables.
                IPTVBoss.getLayoutManager().addLayout(layout);
                layout.loadChannels();
                layout.loadGroups();
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /**
     * Returns every layout row as a Layout, or an empty list for an empty table, never null. On a
     * read or JSON failure handleStrictReadFailure receives the exception, and any layouts built
     * before the failing row stay in the returned list if that call returns.
     */
    public ArrayList<Layout> getLayouts() {
        ArrayList<Layout> layouts = new ArrayList<>();

        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            // Column positions are looked up by label once, before the loop, so conversion does
            // not depend on the column order SELECT * returns; findColumn throws SQLException if a
            // label is absent, which ends the read before any row is converted.
            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");

            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");

            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");

            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");

            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");

            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");

            int daysToKeepCol = resultSet.findColumn("daystokeep");

            int epgOverrideColumn = resultSet.findColumn("epgoverride");

            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");

            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");

            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);

                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);

                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);

                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);

                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                // users holds a JSON array of integers; for example the text [4,9] becomes a list
                // containing 4 and 9.
                ArrayList<Integer> usersArray = mapper.readValue(
                        users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);

                // A null or empty stored directory falls back to the main folder plus output, so
                // the Layout always receives a non-empty path; the stored column itself is not
                // rewritten.
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }

                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                // newsourcecategories uses the same JSON integer-array format as users.
                ArrayList<Integer> sourceIds = mapper.readValue(
                        newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);

                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);

                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);

                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));

                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                // title, description and to_remove hold colon-separated EPG component names,
                // decoded here by Utils.stringToEpgComponents.
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));

                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink, tinyM3uLink, epgLink,
                        tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags,
                        preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                // These settings are not constructor arguments and are applied after construction;
                // a null stream priority from readStreamPriority is stored as 0.
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                layout.setBossOutputEnabled(readBossOutputEnabled(resultSet));
                Integer priority = readStreamPriority(resultSet);
                layout.setStreamPriority(priority == null ? 0 : priority);
                readLayoutOutputMetadata(layout, resultSet);

                layouts.add(layout);
            }
        } catch (SQLException | JsonProcessingException ex) {
            handleStrictReadFailure(ex);
        }

        return layouts;
    }

    /**
     * Looks up one layout by id with the same column mapping as getLayouts. Returns null when no
     * row matches or when any SQL or JSON error occurs; errors are only logged at INFO level,
     * unlike the strict handling in getLayouts, so callers must check for null.
     */
    public Layout getLayout(int id) {
        String queryBuilder = "SELECT * FROM LAYOUTS WHERE layoutid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                 int layoutIdCol = resultSet.findColumn("layoutid");
                 int projectName = resultSet.findColumn("name");
                 int syncEnabled = resultSet.findColumn("cloudsyncenabled");
                 int rawEpg = resultSet.findColumn("uploadrawepg");
                 int zippedEpg = resultSet.findColumn("uploadzippedepg");
                 int m3u = resultSet.findColumn("m3ufilename");
                 int epg = resultSet.findColumn("epgfilename");
                 int cloud = resultSet.findColumn("cloudfolder");

                 int mLink = resultSet.findColumn("m3ulink");
                 int tmLink = resultSet.findColumn("tinyurlm3ulink");

                 int eLink = resultSet.findColumn("epglink");
                 int teLink = resultSet.findColumn("tinyurlepglink");

                 int egzLink = resultSet.findColumn("epggzlink");
                 int tegzLink = resultSet.findColumn("tinyurlepggzlink");

                 int enabledNum = resultSet.findColumn("enabled");
                 int orderNum = resultSet.findColumn("projectorder");
                 int outputDirecNum = resultSet.findColumn("outputdirectory");
                 int usersNum = resultSet.findColumn("users");
                 int outputEpgNum = resultSet.findColumn("outputlayoutepg");
                 int channelNumCol = resultSet.findColumn("startingchannelnumber");
                 int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
                 int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");

                 int m3uEnabledCol = resultSet.findColumn("m3uenabled");
                 int xcEnabledCol = resultSet.findColumn("xcenabled");

                 int daysToKeepCol = resultSet.findColumn("daystokeep");

                 int epgOverrideColumn = resultSet.findColumn("epgoverride");

                 int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");

                 int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");

                 int titleColumn = resultSet.findColumn("title");
                 int descriptionColumn = resultSet.findColumn("description");
                 int to_removeColumn = resultSet.findColumn("to_remove");
                 int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

                 // Only the first matching row is read.
                 if (resultSet.next()) {
                     int layoutId = resultSet.getInt(layoutIdCol);
                     String name = resultSet.getString(projectName);
                     boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                     boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                     boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                     String m3uFilename = resultSet.getString(m3u);
                     String epgFilename = resultSet.getString(epg);
                     String cloudFolder = resultSet.getString(cloud);

                     String m3uLink = resultSet.getString(mLink);
                     String tinyM3uLink = resultSet.getString(tmLink);

                     String epgLink = resultSet.getString(eLink);
                     String tinyEpgLink = resultSet.getString(teLink);

                     String epgGZLink = resultSet.getString(egzLink);
                     String tinyEpgGZLink = resultSet.getString(tegzLink);

                     boolean enabled = resultSet.getBoolean(enabledNum);
                     int order = resultSet.getInt(orderNum);
                     String outputDirec = resultSet.getString(outputDirecNum);
                     String users = resultSet.getString(usersNum);
                     ArrayList<Integer> usersArray = mapper.readValue(
                             users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                     boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                     int channelNum = resultSet.getInt(channelNumCol);

                     if (outputDirec == null || outputDirec.isEmpty()) {
                         outputDirec = IPTVBoss.getMainFolder() + "output";
                     }

                     String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                     ArrayList<Integer> sourceIds = mapper.readValue(
                             newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                     boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);

                     boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                     boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);

                     int daysToKeep = resultSet.getInt(daysToKeepCol);
                     boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);

                     ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));

                     boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                     // Here the component columns go through this class's own
                     // stringToEpgComponents.
                     ArrayList<EpgComponent> title = stringToEpgComponents(resultSet.getString(titleColumn));
                     ArrayList<EpgComponent> description = stringToEpgComponents(resultSet.getString(descriptionColumn));
                     ArrayList<EpgComponent> toRemove = stringToEpgComponents(resultSet.getString(to_removeColumn));

                     Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink, tinyM3uLink, epgLink,
                             tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags,
                             preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                     layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                     layout.setBossOutputEnabled(readBossOutputEnabled(resultSet));
                     Integer priority = readStreamPriority(resultSet);
                     layout.setStreamPriority(priority == null ? 0 : priority);
                     readLayoutOutputMetadata(layout, resultSet);

                     return layout;
                 }

            }
        } catch (SQLException | JsonProcessingException ex) {
            IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
        }
        // Reached when the query returns no row or after a logged failure.
        return null;
    }

    /**
     * Splits colon-separated names and maps each, upper-cased, to an EpgComponent constant; null
     * or empty text yields an empty list. Example: a:b becomes valueOf("A") followed by
     * valueOf("B"). String.split drops trailing empty pieces, so a trailing colon is ignored, but
     * a leading or doubled colon produces an empty name. That, or any unknown name, makes valueOf
     * throw IllegalArgumentException, which is not caught here.
     */
    public ArrayList<EpgComponent> stringToEpgComponents(String text) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            String[] comps = text.split(":");
            for (String component : comps) {
                EpgComponent comp = EpgComponent.valueOf(component.toUpperCase(Locale.ROOT));
                components.add(comp);
            }
        }
        return components;
    }

    /**
     * Decodes the m3uoutputtags column as a JSON array of M3uOutputTag objects. Null or empty text
     * means no tags rather than a parse error, while malformed JSON throws JsonProcessingException
     * to the caller's catch.
     */
    private ArrayList<M3uOutputTag> readM3uOutputTags(String value) throws JsonProcessingException {
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        return mapper.readValue(value,
                mapper.getTypeFactory().constructCollectionType(ArrayList.class, M3uOutputTag.class));
    }

    // The column may be missing in older schemas, so it is looked up by label
    private boolean readBossOutputEnabled(ResultSet resultSet) throws SQLException {
        // Labels are compared case-insensitively over 1-based column indexes; an absent column and
        // an SQL NULL value both yield false.
        ResultSetMetaData metadata = resultSet.getMetaData();
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            if ("bossoutputenabled".equalsIgnoreCase(metadata.getColumnLabel(i))) {
                return resultSet.getBoolean(i);
            }
        }
        return false;
    }

    /**
     * Reads the five last-output columns by label on each call. getLong returns 0 for SQL NULL, so
     * a NULL attempt or success time arrives as 0, while the three string columns stay null.
     */
    private void readLayoutOutputMetadata(Layout layout, ResultSet resultSet) throws SQLException {
        layout.setOutputMetadata(
                resultSet.getLong("lastoutputattemptat"),
                resultSet.getLong("lastoutputsuccessat"),
                resultSet.getString("lastoutputstatus"),
                resultSet.getString("lastoutputtypes"),
                resultSet.getString("lastoutputerror")
        );
    }

    /**
     * Creates the per-layout channel table if absent, so repeated calls for one layout leave an
     * existing table as it is; for example layout 7 gives LAYOUTCHANNELS7. New rows get namemode
     * NAMED_UNIVERSAL and ignorecustompresentation FALSE unless given. channelid is both UNIQUE
     * and the primary key, which the 23505 check in addNewLayoutChannel relies on. Failures go to
     * errorHandler.
     */
    public void createLayoutChannelsTable(Layout layout) {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {

            // The DDL runs in an explicit transaction committed below, and
            // invalidateLayoutSourceIds runs only after a successful commit.
            connection.setAutoCommit(false);

            String table = "CREATE TABLE IF NOT EXISTS LAYOUTCHANNELS" + layout.getLayoutId()
                    + "(channelid INT NOT NULL UNIQUE,sourceid INT,channelorder INT,groupid INT,channelkey VARCHAR,enabled BOOLEAN,customchannelnumber INT,categoryid VARCHAR,categorytype VARCHAR,namemode VARCHAR DEFAULT 'NAMED_UNIVERSAL',customname VARCHAR,ignorecustompresentation BOOLEAN DEFAULT FALSE,streampriority INT,PRIMARY KEY (channelid))";

            assert stmt != null;
            stmt.execute(table);

            connection.commit();
            invalidateLayoutSourceIds();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Inserts a channel into its layout's table and registers its XC stream identity in one
     * transaction. xcStreamIds.initialize runs before the lock is taken; the synchronized block
     * then serializes concurrent inserts, so registration and commit happen as one unit per
     * channel. Unlike the other writes here, failures are thrown: a duplicate channelid raises
     * LayoutChannelIdConflictException and any other SQL error raises IllegalStateException.
     */
    public void addNewLayoutChannel(LayoutChannel channel) {
        xcStreamIds.initialize();
        synchronized (xcStreamIds) {
            // The backup is marked dirty before the insert is tried, so it is marked even when the
            // insert then fails.
            markGuiBackupDirty("layout channel added");
            String queryBuilder = "INSERT INTO LAYOUTCHANNELS" + channel.getLayoutId()
                    + " (channelid , channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid, namemode, customname, ignorecustompresentation, streampriority) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                // Auto-commit is off so the channel row and the XC identity written by
                // xcStreamIds.add on this same connection are committed together; if either
                // throws, commit is never reached.
                connection.setAutoCommit(false);
                preparedStatement.setInt(1, channel.getId());
                preparedStatement.setString(2, channel.getChannelKey());
                preparedStatement.setInt(3, channel.getSourceId());
                preparedStatement.setInt(4, channel.getGroupId());
                preparedStatement.setInt(5, channel.getOrder());
                preparedStatement.setBoolean(6, channel.isEnabled());
                preparedStatement.setInt(7, channel.getCustomChannelNumber());
                preparedStatement.setString(8, channel.getType().toString());
                preparedStatement.setString(9, channel.getCategoryId());
                preparedStatement.setString(10, channel.getNameMode().name());
                preparedStatement.setString(11, channel.getCustomName());
                preparedStatement.setBoolean(12, channel.isIgnoreCustomPresentation());
                // setObject with an explicit INTEGER type takes a boxed priority, including null,
                // which setInt cannot accept.
                preparedStatement.setObject(13, channel.getStreamPriority(), Types.INTEGER);

                preparedStatement.executeUpdate();
                xcStreamIds.add(connection, channel.getLayoutId(), channel.getId());
                connection.commit();
                // The XC cache is invalidated only when no XC mutation is active; otherwise it is
                // left as is.
                if (!isXcMutationActive()) {
                    xcStreamIds.invalidate();
                }
                invalidateLayoutSourceIds();
            } catch (SQLException sqlEx) {
                // 23505: unique constraint violation
                if ("23505".equals(sqlEx.getSQLState())) {
                    throw new LayoutChannelIdConflictException(
                            channel.getLayoutId(), channel.getId(), sqlEx);
                }
                throw new IllegalStateException(
                        "Could not persist layout channel and XC identity", sqlEx);
            }
        }
    }

    /**
     * Returns one above the highest channelid in the layout's table. On an empty table MAX yields
     * SQL NULL, which getLong reads as 0, so the first id is 1; with ids 1, 5 and 41 the result is
     * 42, and gaps are not reused. The id is only computed, not reserved; a clash on insert
     * surfaces as LayoutChannelIdConflictException. The table must already exist, and any SQL
     * failure becomes IllegalStateException.
     */
    public int findNextLayoutChannelId(int layoutId) {
        String queryBuilder = "SELECT MAX(channelid) FROM LAYOUTCHANNELS" + layoutId;

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // The maximum is held as a long and checked against Integer.MAX_VALUE so the +1 below
            // can never wrap to a negative id.
            long maximum = 0;
            if (resultSet.next()) {
                maximum = resultSet.getLong(1);
            }
            if (maximum >= Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "No available layout-channel ID remains for layout " + layoutId);
            }
            return (int) maximum + 1;
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "Could not find a free layout-channel ID for layout " + layoutId, e);
        }
    }

    /**
     * Rewrites the editable columns of one channel row matched by channelid; sourceid, channelkey
     * and categorytype keep their inserted values. A channelid with no row updates nothing and
     * raises no error. SQL failures go to errorHandler instead of being thrown, and the backup is
     * marked dirty before the update runs.
     */
    public void updateLayoutChannel(LayoutChannel chan) {
        markGuiBackupDirty("layout channel updated");
        String queryBuilder = "UPDATE LAYOUTCHANNELS" + chan.getLayoutId() +
                " SET groupid = ?, channelorder = ?, enabled = ?, customchannelnumber = ?, categoryid = ?, namemode = ?, customname = ?, ignorecustompresentation = ?, streampriority = ? WHERE channelid = ?;";


        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, chan.getGroupId());
            preparedStatement.setInt(2, chan.getOrder());
            preparedStatement.setBoolean(3, chan.isEnabled());
            preparedStatement.setInt(4, chan.getCustomChannelNumber());
            preparedStatement.setString(5, chan.getCategoryId());
            preparedStatement.setString(6, chan.getNameMode().name());
            preparedStatement.setString(7, chan.getCustomName());
            preparedStatement.setBoolean(8, chan.isIgnoreCustomPresentation());
            // Same boxed binding as in addNewLayoutChannel, so a null priority is written as SQL
            // NULL.
            preparedStatement.setObject(9, chan.getStreamPriority(), Types.INTEGER);
            // The channel id binds the WHERE clause, which is the last placeholder.
            preparedStatement.setInt(10, chan.getId());
            preparedStatement.executeUpdate();
            // Cached layout source ids are dropped only after executeUpdate returns without error.
            invalidateLayoutSourceIds();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * initialize() runs before the monitor is taken, and the delete and the XC identity retirement
     * then run on one connection with auto-commit off. That way both reach the database in a
     * single commit. Unlike the group writes, a failure here is rethrown as IllegalStateException
     * instead of being passed to errorHandler.
     */
    public void removeLayoutChannel(LayoutChannel channel) {
        xcStreamIds.initialize();
        synchronized (xcStreamIds) {
            // Runs before the SQL, so the flag is set even when the delete later fails.
            markGuiBackupDirty("layout channel removed");
            String queryBuilder = "DELETE FROM LAYOUTCHANNELS" + channel.getLayoutId() + " WHERE channelid = ?";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                // Auto-commit is switched off before anything runs, so neither statement becomes
                // visible until the commit below.
                connection.setAutoCommit(false);
                preparedStatement.setInt(1, channel.getId());
                preparedStatement.executeUpdate();
                // retire is given the same connection, so its changes belong to the same
                // transaction as the delete.
                xcStreamIds.retire(connection, channel.getLayoutId(), channel.getId());
                connection.commit();
                // The XC id state is only invalidated outside an XC mutation; inside one it is
                // left as is.
                if (!isXcMutationActive()) xcStreamIds.invalidate();
                // The removed channel may have been the last enabled one for a source, so the
                // per-layout source set must be rebuilt.
                invalidateLayoutSourceIds();
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not remove layout channel and XC identity", exception);
            }
        }
    }

    /**
     * Inside an XC mutation the shared holder is left untouched and only the per-thread flag is
     * set; otherwise the holder is invalidated at once.
     */
    private void invalidateLayoutSourceIds() {
        if (isXcMutationActive()) layoutSourceMutation.set(true);
        else layoutSourceIds.invalidate();
    }
    /**
     * A closed pool fails fast with SQLState 08003, the standard connection-does-not-exist code,
     * instead of reaching getConnection.
     */
    public Set<Integer> getLayoutSourceIds(int layoutId) {
        if (closed) throw new StrictReadException(new SQLException("Database connection pool is closed", "08003"));
        // During an XC mutation the holder is bypassed, so a value stored before the mutation is
        // not returned and nothing is stored mid-mutation.
        return isXcMutationActive() ? readLayoutSourceIds(layoutId) : layoutSourceIds.get(layoutId);
    }
    /**
     * Collects every enabled group of the layout across LIVE, VOD and SERIES and replaces a linked
     * group with the group it points to, skipping the group if that target is null. Group ids are
     * then bucketed by the layout that owns them, because channels live in that layout's table.
     * Example: layout 3 has enabled group 10 and a linked group pointing at layout 5 group 2,
     * giving {3:{10}, 5:{2}}. That leads to one query on LAYOUTCHANNELS3 and one on
     * LAYOUTCHANNELS5. A layout with no enabled groups runs no query and returns an empty set.
     */
    Set<Integer> readLayoutSourceIds(int layoutId) {
        return readStrict(() -> {
            Map<Integer, Set<Integer>> groupsByLayout = new HashMap<>();
            for (Category.Type type : new Category.Type[] {
                    Category.Type.LIVE, Category.Type.VOD, Category.Type.SERIES
            }) {
                for (LayoutGroup group : getLayoutGroups(layoutId, type)) {
                    // A disabled group contributes no sources, even when its channels are enabled.
                    if (!group.isEnabled()) continue;
                    LayoutGroup effective = group instanceof LinkedLayoutGroup linked
                    ? getLayoutGroup(linked.getLinkedLayoutId(), linked.getLinkedGroupId()) : group;
                    // For a linked group this is the target's layout id, not the layout being
                    // queried.
                    if (effective != null) groupsByLayout.computeIfAbsent(effective.getLayoutId(), ignored -> new HashSet<>()).add(effective.getGroupId());
                }
            }
            Set<Integer> sources = new HashSet<>();
            for (Map.Entry<Integer, Set<Integer>> entry : groupsByLayout.entrySet()) {
                // One placeholder per group id, for example three ids give "?,?,?". The set is
                // never empty because computeIfAbsent only creates it just before adding.
                String groups = String.join(",", Collections.nCopies(entry.getValue().size(), "?"));
                String sql = "SELECT DISTINCT sourceid FROM LAYOUTCHANNELS" + entry.getKey()
                        + " WHERE enabled = TRUE AND groupid IN (" + groups + ")";
                try (Connection connection = getConnection();
                        PreparedStatement statement = connection.prepareStatement(sql)) {
                    int index = 1;
                    // The same set is iterated for counting and for binding, so the number of
                    // bound values always matches the placeholders; order is irrelevant for IN.
                    for (int groupId : entry.getValue()) statement.setInt(index++, groupId);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) sources.add(rows.getInt(1));
                    }
                } catch (SQLException e) { throw new StrictReadException(e); }
            }
            // An unmodifiable copy, so a set handed out by the holder cannot be changed by a
            // caller.
            return Set.copyOf(sources);
        });
    }

    /**
     * Maps each distinct source id found in the layout's channel table to a Source through the
     * source manager. Errors go to errorHandler, and the method returns whatever was collected
     * before the failure.
     */
    public ArrayList<Source> getLayoutSources(Layout layout) {
        ArrayList<Source> sources = new ArrayList<>();
        // No enabled or group filter here, unlike readLayoutSourceIds, so disabled channels and
        // disabled groups still contribute sources.
        String queryBuilder = "SELECT DISTINCT Sourceid FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Source source = IPTVBoss.getSourceManager().getSource(
                        resultSet.getInt(1)
                );
                sources.add(source);
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return sources;
    }

    /**
     * Reads every channel row of the layout in table order; a failure goes through
     * handleStrictReadFailure and otherwise leaves the list with the rows read so far.
     */
    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    /**
     * Same group filter as the int overload below, but failures go to errorHandler instead of
     * handleStrictReadFailure.
     */
    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return channels;
    }

    /**
     * Takes the layout id directly, so callers such as linked-group resolution can read another
     * layout's channels without a Layout object.
     */
    public ArrayList<LayoutChannel> getLayoutChannels(int layoutId, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutId + " WHERE groupid = ?";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layoutId));
                }
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    /**
     * Returns null both when no row matches and when the query fails, so a caller cannot tell the
     * two apart. The string id is used as-is in the table name and only parsed to an int once a
     * row is found.
     */
    public LayoutChannel getLayoutChannel(String layoutid, int channelId) {
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutid + " WHERE channelid = ?";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, channelId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        return readLayoutChannel(resultSet, Integer.parseInt(layoutid));
                    }
                }
            }
        } catch (SQLException exception) {
            return null;
        }
        return null;
    }

    /**
     * Builds a channel from the current row by column name; the cursor must already be on a row.
     * Under JDBC, SQL NULL in an int column reads as 0, so a missing custom channel number or
     * group arrives as 0.
     */
    private LayoutChannel readLayoutChannel(ResultSet resultSet, int layoutId) throws SQLException {
        int channelId = resultSet.getInt("channelid");
        String channelKey = resultSet.getString("channelkey");
        int sourceId = resultSet.getInt("sourceid");
        int groupId = resultSet.getInt("groupid");
        int channelOrder = resultSet.getInt("channelorder");
        boolean enabled = resultSet.getBoolean("enabled");
        int customChannelNumber = resultSet.getInt("customchannelnumber");
        String categoryId = resultSet.getString("categoryid");
        // Enum.valueOf throws IllegalArgumentException for an unknown type name and
        // NullPointerException for NULL, and both escape the SQLException handlers of the callers.
        Category.Type type = Category.Type.valueOf(resultSet.getString("categorytype"));
        LayoutChannelNameMode nameMode =
                LayoutChannelNameMode.fromString(resultSet.getString("namemode"));
        String customName = resultSet.getString("customname");

        LayoutChannel channel = new LayoutChannel(channelId, layoutId, channelKey, sourceId, groupId, channelOrder,
                enabled, customChannelNumber, type, categoryId, nameMode, customName);
        channel.setIgnoreCustomPresentation(resultSet.getBoolean("ignorecustompresentation"));
        // The priority is looked up through metadata, so rows from a table without that column
        // still load.
        channel.setStreamPriority(readStreamPriority(resultSet));
        return channel;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, but it also means an existing table is left as
     * is and gains none of the columns listed here. The columns with DEFAULT values give
     * older-style inserts a defined value. groupid is both UNIQUE and the primary key, so a
     * duplicate insert fails.
     */
    public void createLayoutGroupsTable(Layout layout) {
        try (Connection connection = getConnection();
                Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LAYOUTGROUPS" + layout.getLayoutId() + "("
                + "groupid INT NOT NULL UNIQUE,"
                + "name VARCHAR, "
                + "grouporder INT,"
                + "enabled BOOLEAN,"
                + "categories VARCHAR,"
                + "categorytype VARCHAR,"
                + "autoepg BOOLEAN,"
                + "autoadvancedepg BOOLEAN,"
                + "epgid VARCHAR,"
                + "linkedlayoutid VARCHAR,"
                + "linkedgroupid VARCHAR,"
                + "sportsgroup BOOLEAN,"
                + "teams VARCHAR,"
                + "removeInactive BOOLEAN,"
                + "teamsFirst BOOLEAN,"
                + "sportssortpreset VARCHAR,"
                + "sportssortorder VARCHAR,"
                + "includeAway BOOLEAN,"
                + "onlytoday BOOLEAN,"
                + "sortbytime BOOLEAN,"
                + "onlytodayevents BOOLEAN,"
                + "endedeventslast BOOLEAN,"
                + "teamchannelsasevents BOOLEAN,"
                + "sportsnameprefix VARCHAR,"
                + "sportspadding INT,"
                + "sportslogoset VARCHAR,"
                + "sportslogotemplate VARCHAR,"
                + "overrideaedname BOOLEAN,"
                + "overrideaedlogo BOOLEAN,"
                + "sportsexclusionsenabled BOOLEAN DEFAULT false,"
                + "sportsexclusions VARCHAR DEFAULT '',"
                + "excludelinearchannels BOOLEAN DEFAULT false,"
                + "ignoreemptygrouphealth BOOLEAN DEFAULT false,"
                + "ignoremissingepgmappinghealth BOOLEAN DEFAULT false,"
                + "ignoremissinglogoshealth BOOLEAN DEFAULT false,"
                + "streampriority INT,"
                + "PRIMARY KEY (groupid)"
                + ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            // A new or recreated table changes which groups exist for the layout.
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Inserts one row with 36 positional parameters whose order follows the column list in the
     * SQL, not the CREATE TABLE order; for example sortbytime is position 19 and onlytoday 20. A
     * duplicate groupid violates the primary key and goes to errorHandler like any other SQL or
     * JSON failure.
     */
    public void addNewLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group added");
        String queryBuilder = "INSERT INTO LAYOUTGROUPS" + group.getLayoutId()
                + " (groupid, name, grouporder, enabled, categories, categorytype,"
                + " autoepg, autoadvancedepg, epgid, linkedlayoutid, linkedgroupid,"
                + " sportsgroup, teams, removeInactive, teamsFirst, sportssortpreset,"
                + " sportssortorder, includeAway, sortbytime, onlytoday, onlytodayevents,"
                + " endedeventslast, teamchannelsasevents, sportsnameprefix, sportspadding,"
                + " sportslogoset, sportslogotemplate, overrideaedname, overrideaedlogo, excludelinearchannels,"
                + " ignoreemptygrouphealth, sportsexclusionsenabled, sportsexclusions,"
                + " ignoremissingepgmappinghealth, ignoremissinglogoshealth, streampriority)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.setString(2, group.getName());
            preparedStatement.setInt(3, group.getOrder());
            preparedStatement.setBoolean(4, group.isEnabled());
            preparedStatement.setString(5,
                    mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setString(6, group.getType().toString());
            preparedStatement.setBoolean(7, group.isAutoChannelEPG());
            preparedStatement.setBoolean(8, group.isAutoAdvanceEpg());
            preparedStatement.setString(9, group.getEpgid());
            // A linked group stores only the link target plus fixed values for its sports columns:
            // false flags, empty strings, ended events last set to true, and padding 2. Its own
            // sports settings are not written.
            if (group instanceof LinkedLayoutGroup) {
                preparedStatement.setInt(10, ((LinkedLayoutGroup) group).getLinkedLayoutId());
                preparedStatement.setInt(11, ((LinkedLayoutGroup) group).getLinkedGroupId());
                preparedStatement.setBoolean(12, false);
                preparedStatement.setString(13, "");
                preparedStatement.setBoolean(14, false);
                preparedStatement.setBoolean(15, false);
                preparedStatement.setString(16, "");
                preparedStatement.setString(17, "");
                preparedStatement.setBoolean(18, false);
                preparedStatement.setBoolean(19, false);
                preparedStatement.setBoolean(20, false);
                preparedStatement.setBoolean(21, false);
                preparedStatement.setBoolean(22, true);
                preparedStatement.setBoolean(23, false);
                preparedStatement.setString(24, "");
                preparedStatement.setInt(25, 2);
                preparedStatement.setString(26, "");
                preparedStatement.setString(27, "");
                preparedStatement.setBoolean(28, false);
                preparedStatement.setBoolean(29, false);
                preparedStatement.setBoolean(30, false);
            } else {
                // Minus one in both link columns marks a group that is not linked.
                preparedStatement.setInt(10, -1);
                preparedStatement.setInt(11, -1);
                preparedStatement.setBoolean(12, group.isCustomSportsGroup());
                preparedStatement.setString(13,
                        mapper.writer().writeValueAsString(group.getFavoriteTeams()));
                preparedStatement.setBoolean(14, group.isRemoveInactiveChannels());
                preparedStatement.setBoolean(15, group.isTeamChannelsFirst());
                preparedStatement.setString(16, group.getSportsSortPreset().name());
                preparedStatement.setString(17, group.getSportsSortOrderString());
                preparedStatement.setBoolean(18, group.isIncludeAwayTeamChannels());
                preparedStatement.setBoolean(19, group.isSortByStartTime());
                preparedStatement.setBoolean(20, group.isOnlyEventsWithin24());
                preparedStatement.setBoolean(21, group.isOnlyTodaysEvents());
                preparedStatement.setBoolean(22, group.isEndedEventsLast());
                preparedStatement.setBoolean(23, group.isTreatTeamChannelsAsEvents());
                preparedStatement.setString(24, group.getSportsNamePrefix());
                preparedStatement.setInt(25, group.getSportsNamePadding());
                preparedStatement.setString(26, group.getSportsLogoSet());
                preparedStatement.setString(27, group.getSportsLogoTemplate());
                preparedStatement.setBoolean(28, group.isOverrideAedName());
                preparedStatement.setBoolean(29, group.isOverrideAedLogo());
                preparedStatement.setBoolean(30, group.isExcludeLinearChannels());
            }
            // Positions 31 to 36 are written the same way for linked and ordinary groups.
            preparedStatement.setBoolean(31, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(32, group.isSportsExclusionsEnabled());
            preparedStatement.setString(33, group.getSportsExclusionsString());
            preparedStatement.setBoolean(34, group.isIgnoreMissingEpgMappingHealth());
            preparedStatement.setBoolean(35, group.isIgnoreMissingLogosHealth());
            // setObject with an INTEGER type stores a null priority as SQL NULL instead of failing
            // on unboxing.
            preparedStatement.setObject(36, group.getStreamPriority(), java.sql.Types.INTEGER);
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Rewrites every editable column of the row matching groupid, the 33rd and last parameter.
     * categorytype and the two link columns are never updated, so they keep their inserted values.
     * The sports fields are written from the group even when it is linked, unlike the insert. A
     * groupid with no row updates nothing and raises no error.
     */
    public void updateLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group updated");
        String queryBuilder = "UPDATE LAYOUTGROUPS" + group.getLayoutId()
                + " SET name = ?, grouporder = ?, enabled = ?, categories = ?, autoepg = ?, autoadvancedepg = ?, epgid = ?, "
                + "sportsgroup = ?, teams = ?, removeInactive =  ?, teamsFirst = ?, sportssortpreset = ?, sportssortorder = ?, "
                + "includeAway = ?, sortbytime = ?, onlytoday = ?, onlytodayevents = ?, endedeventslast = ?, teamchannelsasevents = ?, "
                + "sportsnameprefix = ?, sportspadding = ?, sportslogoset = ?, sportslogotemplate = ?, overrideaedname = ?, overrideaedlogo = ?, excludelinearchannels = ?, "
                + "ignoreemptygrouphealth = ?, sportsexclusionsenabled = ?, sportsexclusions = ?, "
                + "ignoremissingepgmappinghealth = ?, ignoremissinglogoshealth = ?, streampriority = ? "
                + "WHERE groupid = ?;";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, group.getName());
            preparedStatement.setInt(2, group.getOrder());
            preparedStatement.setBoolean(3, group.isEnabled());
            preparedStatement.setString(4,
                    mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setBoolean(5, group.isAutoChannelEPG());
            preparedStatement.setBoolean(6, group.isAutoAdvanceEpg());
            preparedStatement.setString(7, group.getEpgid());
            preparedStatement.setBoolean(8, group.isCustomSportsGroup());
            preparedStatement.setString(9, mapper.writer().writeValueAsString(group.getFavoriteTeams()));
            preparedStatement.setBoolean(10, group.isRemoveInactiveChannels());
            preparedStatement.setBoolean(11, group.isTeamChannelsFirst());
            preparedStatement.setString(12, group.getSportsSortPreset().name());
            preparedStatement.setString(13, group.getSportsSortOrderString());
            preparedStatement.setBoolean(14, group.isIncludeAwayTeamChannels());
            preparedStatement.setBoolean(15, group.isSortByStartTime());
            preparedStatement.setBoolean(16, group.isOnlyEventsWithin24());
            preparedStatement.setBoolean(17, group.isOnlyTodaysEvents());
            preparedStatement.setBoolean(18, group.isEndedEventsLast());
            preparedStatement.setBoolean(19, group.isTreatTeamChannelsAsEvents());
            preparedStatement.setString(20, group.getSportsNamePrefix());
            preparedStatement.setInt(21, group.getSportsNamePadding());
            preparedStatement.setString(22, group.getSportsLogoSet());
            preparedStatement.setString(23, group.getSportsLogoTemplate());
            preparedStatement.setBoolean(24, group.isOverrideAedName());
            preparedStatement.setBoolean(25, group.isOverrideAedLogo());
            preparedStatement.setBoolean(26, group.isExcludeLinearChannels());
            preparedStatement.setBoolean(27, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(28, group.isSportsExclusionsEnabled());
            preparedStatement.setString(29, group.getSportsExclusionsString());
            preparedStatement.setBoolean(30, group.isIgnoreMissingEpgMappingHealth());
            preparedStatement.setBoolean(31, group.isIgnoreMissingLogosHealth());
            preparedStatement.setObject(32, group.getStreamPriority(), java.sql.Types.INTEGER);
            preparedStatement.setInt(33, group.getGroupId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Deletes only the group row; channel rows in the layout's channel table that still carry this
     * groupid are not touched here.
     */
    public void removeLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group removed");
        String queryBuilder = "DELETE FROM LAYOUTGROUPS" + group.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Finds the streampriority column by a case-insensitive label scan, so a result without that
     * column yields null instead of an SQLException. wasNull separates SQL NULL from a stored 0,
     * and only 0 to 9 are kept: 0 gives 0, 12 gives null and NULL gives null.
     */
    private static Integer readStreamPriority(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metadata = resultSet.getMetaData();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            if ("streampriority".equalsIgnoreCase(metadata.getColumnLabel(column))) {
                int value = resultSet.getInt(column);
                return !resultSet.wasNull() && value >= 0 && value <= 9 ? value : null;
            }
        }
        return null;
    }

    /**
     * Sets the stream priority, then copies the two health flags only when their columns are
     * present. When a column is absent, the matching setter is not called and the group keeps its
     * current value.
     */
    private static void readHealthOptions(ResultSet resultSet, LayoutGroup group) throws SQLException {
        group.setStreamPriority(readStreamPriority(resultSet));
        ResultSetMetaData metadata = resultSet.getMetaData();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            String name = metadata.getColumnLabel(column);
            if ("ignoremissingepgmappinghealth".equalsIgnoreCase(name))
                group.setIgnoreMissingEpgMappingHealth(resultSet.getBoolean(column));
            else if ("ignoremissinglogoshealth".equalsIgnoreCase(name))
                group.setIgnoreMissingLogosHealth(resultSet.getBoolean(column));
        }
    }

	/**
	 * Sets the two sports exclusion values only when the result set actually has those columns,
	 * matched by label ignoring case, so a table without them still loads and the group keeps the
	 * values its constructor gave. It reads the cursor's current row, so it must be called before
	 * next() moves on.
	 */
	private static void readSportsExclusions(ResultSet resultSet, LayoutGroup group) throws SQLException {
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		// JDBC column indexes start at 1, hence the inclusive range from 1 to getColumnCount.
		for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
			String columnName = resultSetMetaData.getColumnLabel(i);
			if ("sportsexclusionsenabled".equalsIgnoreCase(columnName)) {
				group.setSportsExclusionsEnabled(resultSet.getBoolean(i));
			} else if ("sportsexclusions".equalsIgnoreCase(columnName)) {
				group.setSportsExclusionsString(resultSet.getString(i));
			}
		}
	}

	/**
	 * Builds a map from category type to that layout's groups, keeping the order the result set
	 * returns within each type. As a side effect it adds every group id to whatever the layout's
	 * getLayoutGroupIds returns, so a second call for the same Layout adds them again. On any SQL
	 * or JSON failure the map comes back empty, because the row reader throws before any group is
	 * added.
	 */
	public HashMap<Category.Type, ArrayList<LayoutGroup>> getLayoutGroups(Layout layout) {
		HashMap<Category.Type, ArrayList<LayoutGroup>> layoutgroups = new HashMap<Category.Type, ArrayList<LayoutGroup>>();

		StringBuilder sb = new StringBuilder();
		// The table name is built from the layout id, so layout 3 reads LAYOUTGROUPS3; JDBC
		// parameters cannot stand for a table name, and the id is an int, so only its digits are
		// appended.
		sb.append("SELECT * FROM ").append("LAYOUTGROUPS").append(layout.getLayoutId());

		String query = sb.toString();

		try (Connection connection = this.getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(query)) {
			// The inner try covers running the query and mapping rows; the outer catch covers
			// getting the connection and preparing the statement, and both send the exception to
			// errorHandler.
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				ArrayList<LayoutGroup> groups = getLayoutGroups(resultSet, layout);
				for (LayoutGroup group : groups) {
					// computeIfAbsent creates the list the first time a type is seen, so the get
					// on the next line never returns null.
					layoutgroups.computeIfAbsent(group.getType(), k -> new ArrayList<LayoutGroup>());
					layoutgroups.get(group.getType()).add(group);
					layout.getLayoutGroupIds().add(group.getGroupId());
				}
			} catch (SQLException | JsonProcessingException exception) {
				errorHandler(exception);
			}
		} catch (SQLException e) {
			errorHandler(e);
		}

		return layoutgroups;
	}

	/**
	 * Turns every remaining row of the result set into a group for the given layout, taking the
	 * layout id from the argument rather than from any column. A missing column, bad JSON or SQL
	 * error aborts the whole read, so the caller gets either every row or an exception.
	 */
	private ArrayList<LayoutGroup> getLayoutGroups(ResultSet resultSet, Layout layout)
			throws SQLException, JsonProcessingException {
		ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();
		// Column indexes are resolved once before the loop, and findColumn throws SQLException if
		// a name is absent. The sports name, padding, logo and override columns further down are
		// read by label on every row instead, and they are just as required.
		int groupIdColumnIndex = resultSet.findColumn("groupid");
		int groupNameColumnIndex = resultSet.findColumn("name");
		int groupOrderColumnIndex = resultSet.findColumn("grouporder");
		int groupEnabledColumnIndex = resultSet.findColumn("enabled");
		int categoriesColumnIndex = resultSet.findColumn("categories");
		int type = resultSet.findColumn("categorytype");
		int autoepg = resultSet.findColumn("autoepg");
		int autoadvancedepg = resultSet.findColumn("autoadvancedepg");
		int epgItems = resultSet.findColumn("epgid");
		int linkedLayout = resultSet.findColumn("linkedlayoutid");
		int linkedGroupColumnIndex = resultSet.findColumn("linkedgroupid");
		int sportsGroupColumnIndex = resultSet.findColumn("sportsgroup");
		int leaguesColumnIndex = resultSet.findColumn("teams");
		int removeInactiveColumnIndex = resultSet.findColumn("removeInactive");
		int teamsFirstColumnIndex = resultSet.findColumn("teamsFirst");
		int sportsSortPresetColumnIndex = resultSet.findColumn("sportssortpreset");
		int sportsSortOrderColumnIndex = resultSet.findColumn("sportssortorder");
		int includeAwayColumnIndex = resultSet.findColumn("includeAway");
		int onlytodayColumnIndex = resultSet.findColumn("onlytoday");
		int sortbytimeColumnIndex = resultSet.findColumn("sortbytime");
		int onlyTodayEventsColumnIndex = resultSet.findColumn("onlytodayevents");
		int endedEventsLastColumnIndex = resultSet.findColumn("endedeventslast");
		int teamChannelsAsEventsColumnIndex = resultSet.findColumn("teamchannelsasevents");
		int ignoreEmptyGroupHealthColumnIndex = resultSet.findColumn("ignoreemptygrouphealth");

		while (resultSet.next()) {

			int groupId = resultSet.getInt(groupIdColumnIndex);
			String name = resultSet.getString(groupNameColumnIndex);
			int layoutId = layout.getLayoutId();
			int order = resultSet.getInt(groupOrderColumnIndex);
			boolean enabled = resultSet.getBoolean(groupEnabledColumnIndex);
			boolean autoEPG = resultSet.getBoolean(autoepg);
			boolean autoAdvancedEPG = resultSet.getBoolean(autoadvancedepg);
			String epgid = resultSet.getString(epgItems);
			String categories = resultSet.getString(categoriesColumnIndex);
			// The target type is a list of Category, so the categories column must hold a JSON
			// array that Jackson can map to Category objects.
			CollectionType stringList = mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class);
			ArrayList<Category> groupCategories = mapper.readValue(categories, stringList);
			// valueOf needs the stored text to match a Category.Type constant exactly. An unknown
			// value throws IllegalArgumentException and a null one throws NullPointerException,
			// and neither is covered by the SQLException and JsonProcessingException catches of
			// the callers.
			Category.Type groupType = Category.Type.valueOf(resultSet.getString(type));
			// getInt turns a NULL linkedlayoutid into 0, which is not -1, so such a row is built
			// as a linked group below.
			int linkedLayoutId = resultSet.getInt(linkedLayout);
			int linkedGroupId = resultSet.getInt(linkedGroupColumnIndex);
			boolean sportsGroup = resultSet.getBoolean(sportsGroupColumnIndex);
			// A null or empty teams column yields an immutable empty list; otherwise the text is
			// parsed as a JSON array of strings, so ["A","B"] becomes a two-element list.
			List<String> leagues = (resultSet.getString(leaguesColumnIndex) != null && !resultSet.getString(leaguesColumnIndex).isEmpty()) ? mapper.readValue(resultSet.getString(leaguesColumnIndex), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
			boolean removeInactive = resultSet.getBoolean(removeInactiveColumnIndex);
			boolean teamsFirst = resultSet.getBoolean(teamsFirstColumnIndex);
			// The stored preset text is resolved together with the teamsFirst flag, which is why
			// teamsFirst is read first.
			LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetColumnIndex), teamsFirst);
			String sportsSortOrder = resultSet.getString(sportsSortOrderColumnIndex);
			boolean includeAway = resultSet.getBoolean(includeAwayColumnIndex);
			boolean sortbytime = resultSet.getBoolean(sortbytimeColumnIndex);
			boolean onlytoday = resultSet.getBoolean(onlytodayColumnIndex);
			boolean onlyTodayEvents = resultSet.getBoolean(onlyTodayEventsColumnIndex);
			boolean endedEventsLast = resultSet.getBoolean(endedEventsLastColumnIndex);
			boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsColumnIndex);
			String sportsNamePrefix = resultSet.getString("sportsnameprefix");
			// A NULL padding reads as 0 and a NULL flag in the boolean columns reads as false,
			// following JDBC getInt and getBoolean.
			int sportsPadding = resultSet.getInt("sportspadding");
			String sportsLogoSet = resultSet.getString("sportslogoset");
			String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
			boolean overrideAedName = resultSet.getBoolean("overrideaedname");
			boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
			boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
			boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthColumnIndex);

			// A linked layout id of -1 marks a group that is not linked to another layout
			if (linkedLayoutId == -1) {
				// Unlinked groups carry the full sports configuration. The constructor takes the
				// sorting and filtering flags, and the naming, logo, override and exclusion
				// settings are applied afterwards through setters.
				LayoutGroup groupLayout = new LayoutGroup(groupId, name, layoutId, order, enabled, groupCategories,
						groupType, autoEPG, autoAdvancedEPG, epgid, sportsGroup, leagues, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortbytime, onlytoday, onlyTodayEvents, endedEventsLast, teamChannelsAsEvents);
				groupLayout.setSportsSortOrder(sportsSortOrder);
				groupLayout.setSportsNamePrefix(sportsNamePrefix);
				groupLayout.setSportsNamePadding(sportsPadding);
				groupLayout.setSportsLogoSet(sportsLogoSet);
				groupLayout.setSportsLogoTemplate(sportsLogoTemplate);
				groupLayout.setOverrideAedName(overrideAedName);
				groupLayout.setOverrideAedLogo(overrideAedLogo);
				groupLayout.setExcludeLinearChannels(excludeLinearChannels);
				// Both readers look at the current row, so they must run before the loop calls
				// next() again.
				readSportsExclusions(resultSet, groupLayout);
				groupLayout.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
				readHealthOptions(resultSet, groupLayout);
				groups.add(groupLayout);
			} else {
				// Linked groups keep only the shared fields plus the target layout and group ids.
				// The sports columns read above are ignored for them, except the empty-group
				// health flag and the health options.
				LinkedLayoutGroup groupLayout = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled,
						groupCategories, groupType, autoEPG, autoAdvancedEPG, epgid, linkedLayoutId, linkedGroupId);
				groupLayout.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
				readHealthOptions(resultSet, groupLayout);
				groups.add(groupLayout);
			}
		}

		return groups;
	}

	/**
	 * Looks up one group by id in the given layout's table and builds it the same way the row
	 * reader does. Returns null when no row matches, and also when a failure is handed to
	 * handleStrictReadFailure and that call returns normally.
	 */
	public LayoutGroup getLayoutGroup(int layoutId, int groupid) {
		StringBuilder sb = new StringBuilder();
		// Only groupid is bound as a parameter and the layout id goes into the table name, so
		// layout 5 and group 12 query LAYOUTGROUPS5 with groupid bound to 12.
		sb.append("SELECT * FROM ").append("LAYOUTGROUPS").append(layoutId).append(" WHERE ")
				.append("groupid").append(" = ?");
		String query = sb.toString();
		try (Connection connection = this.getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(query);) {
			preparedStatement.setInt(1, groupid);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				int groupIdColumnIndex = resultSet.findColumn("groupid");
				int groupNameColumnIndex = resultSet.findColumn("name");
				int groupOrderColumnIndex = resultSet.findColumn("grouporder");
				int groupEnabledColumnIndex = resultSet.findColumn("enabled");
				int categoriesColumnIndex = resultSet.findColumn("categories");
				int type = resultSet.findColumn("categorytype");
				int linkedLayoutColumnIndex = resultSet.findColumn("linkedlayoutid");
				int linkedGroupColumnIndex = resultSet.findColumn("linkedgroupid");
				int autoepg = resultSet.findColumn("autoepg");
				int autoadvancedepg = resultSet.findColumn("autoadvancedepg");
				int epgItems = resultSet.findColumn("epgid");
				int sportsGroupColumnIndex = resultSet.findColumn("sportsgroup");
				int leaguesColumnIndex = resultSet.findColumn("teams");
				int removeInactiveColumnIndex = resultSet.findColumn("removeInactive");
				int teamsFirstColumnIndex = resultSet.findColumn("teamsFirst");
				int sportsSortPresetColumnIndex = resultSet.findColumn("sportssortpreset");
				int sportsSortOrderColumnIndex = resultSet.findColumn("sportssortorder");
				int includeAwayColumnIndex = resultSet.findColumn("includeAway");
				int sortbytimeColumnIndex = resultSet.findColumn("sortbytime");
				int onlytodayColumnIndex = resultSet.findColumn("onlytoday");
				int onlyTodayEventsColumnIndex = resultSet.findColumn("onlytodayevents");
				int endedEventsLastColumnIndex = resultSet.findColumn("endedeventslast");
				int teamChannelsAsEventsColumnIndex = resultSet.findColumn("teamchannelsasevents");
				int ignoreEmptyGroupHealthColumnIndex = resultSet.findColumn("ignoreemptygrouphealth");

				// An if rather than a while means at most one row is read, and any further rows
				// with the same group id are ignored.
				if (resultSet.next()) {
					int group_Id = resultSet.getInt(groupIdColumnIndex);
					String name = resultSet.getString(groupNameColumnIndex);
					int order = resultSet.getInt(groupOrderColumnIndex);
					boolean enabled = resultSet.getBoolean(groupEnabledColumnIndex);
					String categories = resultSet.getString(categoriesColumnIndex);
					CollectionType stringList = mapper.getTypeFactory().constructCollectionType(ArrayList.class,
							Category.class);
					ArrayList<Category> categoriesList = mapper.readValue(categories, stringList);
					Category.Type groupType = Category.Type.valueOf(resultSet.getString(type));
					int linkedLayoutId = resultSet.getInt(linkedLayoutColumnIndex);
					int linkedGroupId = resultSet.getInt(linkedGroupColumnIndex);
					boolean autoEpg = resultSet.getBoolean(autoepg);
					boolean autoAdvEpg = resultSet.getBoolean(autoadvancedepg);
					String epgid = resultSet.getString(epgItems);
					boolean sportsGroup = resultSet.getBoolean(sportsGroupColumnIndex);
					List<String> leagues = (resultSet.getString(leaguesColumnIndex) != null && !resultSet.getString(leaguesColumnIndex).isEmpty()) ? mapper.readValue(resultSet.getString(leaguesColumnIndex), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
					boolean removeInactive = resultSet.getBoolean(removeInactiveColumnIndex);
					boolean teamsFirst = resultSet.getBoolean(teamsFirstColumnIndex);
					LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetColumnIndex), teamsFirst);
					String sportsSortOrder = resultSet.getString(sportsSortOrderColumnIndex);
					boolean includeAway = resultSet.getBoolean(includeAwayColumnIndex);
					boolean sortByTime = resultSet.getBoolean(sortbytimeColumnIndex);
					boolean onlyToday = resultSet.getBoolean(onlytodayColumnIndex);
					boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsColumnIndex);
					boolean endedEventsLast = resultSet.getBoolean(endedEventsLastColumnIndex);
					boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsColumnIndex);
					String sportsNamePrefix = resultSet.getString("sportsnameprefix");
					int sportsPadding = resultSet.getInt("sportspadding");
					String sportsLogoSet = resultSet.getString("sportslogoset");
					String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
					boolean overrideAedName = resultSet.getBoolean("overrideaedname");
					boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
					boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
					boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthColumnIndex);
					// A linked layout id of -1 marks a group that is not linked to another layout
					if (linkedLayoutId == -1) {

						// layoutId here is the method argument, so the group records the table it
						// was read from, not a column value.
						LayoutGroup layoutGroup = new LayoutGroup(group_Id, name, layoutId, order, enabled,
								categoriesList, groupType, autoEpg, autoAdvEpg, epgid, sportsGroup, leagues, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
						layoutGroup.setSportsSortOrder(sportsSortOrder);
						layoutGroup.setSportsNamePrefix(sportsNamePrefix);
						layoutGroup.setSportsNamePadding(sportsPadding);
						layoutGroup.setSportsLogoSet(sportsLogoSet);
						layoutGroup.setSportsLogoTemplate(sportsLogoTemplate);
						layoutGroup.setOverrideAedName(overrideAedName);
						layoutGroup.setOverrideAedLogo(overrideAedLogo);
						layoutGroup.setExcludeLinearChannels(excludeLinearChannels);
						readSportsExclusions(resultSet, layoutGroup);
						layoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, layoutGroup);

						return layoutGroup;
					} else {
						LinkedLayoutGroup linkedLayoutGroup = new LinkedLayoutGroup(group_Id, name, layoutId, order,
								enabled, categoriesList, groupType, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
						linkedLayoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, linkedLayoutGroup);
						return linkedLayoutGroup;
					}

				}
			}
		} catch (SQLException | JsonProcessingException e) {
			handleStrictReadFailure(e);
		}

		// Reached when no row matched, or after a read failure once handleStrictReadFailure
		// returns.
		return null;
	}

	/**
	 * Returns the groups of one layout whose categorytype column equals type.toString(), in result
	 * set order. An empty list means either no match or a failure passed to
	 * handleStrictReadFailure. Unlike the Layout overload, it does not add ids to any Layout.
	 */
	public ArrayList<LayoutGroup> getLayoutGroups(int layoutId, Category.Type type) {
		ArrayList<LayoutGroup> layouts = new ArrayList<LayoutGroup>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append("LAYOUTGROUPS").append(layoutId).append(" WHERE ")
				.append("categorytype").append(" = ?");
		String query = sb.toString();
		try (Connection connection = this.getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(query);) {

			// Rows match only where the stored text equals type.toString(), while each row is
			// decoded again with valueOf below, so both conversions must agree for a row to load.
			preparedStatement.setString(1, type.toString());

			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				int groupIdColumnIndex = resultSet.findColumn("groupid");
				int groupNameColumnIndex = resultSet.findColumn("name");
				int groupOrderColumnIndex = resultSet.findColumn("grouporder");
				int groupEnabled = resultSet.findColumn("enabled");
				int categoriesColumnIndex = resultSet.findColumn("categories");
				// Named type1 because the method parameter already uses the name type.
				int type1 = resultSet.findColumn("categorytype");
				int linkedLayoutColumnIndex = resultSet.findColumn("linkedlayoutid");
				int linkedGroupColumnIndex = resultSet.findColumn("linkedgroupid");
				int autoepg = resultSet.findColumn("autoepg");
				int autoadvancedepg = resultSet.findColumn("autoadvancedepg");
				int epgItems = resultSet.findColumn("epgid");
				int sportsGroupColumnIndex = resultSet.findColumn("sportsgroup");
				int leaguesColumnIndex = resultSet.findColumn("teams");
				int removeInactiveColumnIndex = resultSet.findColumn("removeInactive");
				int teamsFirstColumnIndex = resultSet.findColumn("teamsFirst");
				int sportsSortPresetColumnIndex = resultSet.findColumn("sportssortpreset");
				int sportsSortOrderColumnIndex = resultSet.findColumn("sportssortorder");
				int includeAwayColumnIndex = resultSet.findColumn("includeAway");
				int sortbytimeColumnIndex = resultSet.findColumn("sortbytime");
				int onlytodayColumnIndex = resultSet.findColumn("onlytoday");
				int onlyTodayEventsColumnIndex = resultSet.findColumn("onlytodayevents");
				int endedEventsLastColumnIndex = resultSet.findColumn("endedeventslast");
				int teamChannelsAsEventsColumnIndex = resultSet.findColumn("teamchannelsasevents");
				int ignoreEmptyGroupHealthColumnIndex = resultSet.findColumn("ignoreemptygrouphealth");
				while (resultSet.next()) {

					int groupId = resultSet.getInt(groupIdColumnIndex);
					String name = resultSet.getString(groupNameColumnIndex);
					int order = resultSet.getInt(groupOrderColumnIndex);
					boolean enabled = resultSet.getBoolean(groupEnabled);
					String categories = resultSet.getString(categoriesColumnIndex);
					CollectionType stringList = mapper.getTypeFactory().constructCollectionType(ArrayList.class,
							Category.class);
					ArrayList<Category> categoriesList = mapper.readValue(categories, stringList);
					// The decoded groupType comes from the row, not from the parameter, though the
					// WHERE clause makes them correspond.
					Category.Type groupType = Category.Type.valueOf(resultSet.getString(type1));
					int linkedLayoutId = resultSet.getInt(linkedLayoutColumnIndex);
					int linkedGroupId = resultSet.getInt(linkedGroupColumnIndex);
					boolean autoEpg = resultSet.getBoolean(autoepg);
					boolean autoAdvEpg = resultSet.getBoolean(autoadvancedepg);
					String epgid = resultSet.getString(epgItems);
					boolean sportsGroup = resultSet.getBoolean(sportsGroupColumnIndex);
					List<String> leagues = (resultSet.getString(leaguesColumnIndex) != null && !resultSet.getString(leaguesColumnIndex).isEmpty()) ? mapper.readValue(resultSet.getString(leaguesColumnIndex), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
					boolean removeInactive = resultSet.getBoolean(removeInactiveColumnIndex);
					boolean teamsFirst = resultSet.getBoolean(teamsFirstColumnIndex);
					LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetColumnIndex), teamsFirst);
					String sportsSortOrder = resultSet.getString(sportsSortOrderColumnIndex);
					boolean includeAway = resultSet.getBoolean(includeAwayColumnIndex);
					boolean sortByTime = resultSet.getBoolean(sortbytimeColumnIndex);
					boolean onlyToday = resultSet.getBoolean(onlytodayColumnIndex);
					boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsColumnIndex);
					boolean endedEventsLast = resultSet.getBoolean(endedEventsLastColumnIndex);
					boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsColumnIndex);
					String sportsNamePrefix = resultSet.getString("sportsnameprefix");
					int sportsPadding = resultSet.getInt("sportspadding");
					String sportsLogoSet = resultSet.getString("sportslogoset");
					String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
					boolean overrideAedName = resultSet.getBoolean("overrideaedname");
					boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
					boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
					boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthColumnIndex);
					// A linked layout id of -1 marks a group that is not linked to another layout
					if (linkedLayoutId == -1) {
						LayoutGroup layoutGroup = new LayoutGroup(groupId, name, layoutId, order, enabled,
								categoriesList, groupType, autoEpg, autoAdvEpg, epgid, sportsGroup, leagues, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
						layoutGroup.setSportsSortOrder(sportsSortOrder);
						layoutGroup.setSportsNamePrefix(sportsNamePrefix);
						layoutGroup.setSportsNamePadding(sportsPadding);
						layoutGroup.setSportsLogoSet(sportsLogoSet);
						layoutGroup.setSportsLogoTemplate(sportsLogoTemplate);
						layoutGroup.setOverrideAedName(overrideAedName);
						layoutGroup.setOverrideAedLogo(overrideAedLogo);
						layoutGroup.setExcludeLinearChannels(excludeLinearChannels);
						// As in the other readers, the exclusions and health options are read from
						// the current row before the loop advances.
						readSportsExclusions(resultSet, layoutGroup);
						layoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, layoutGroup);
						layouts.add(layoutGroup);
					} else {
						LinkedLayoutGroup linkedLayoutGroup = new LinkedLayoutGroup(groupId, name, layoutId, order,
								enabled, categoriesList, groupType, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
						linkedLayoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, linkedLayoutGroup);
						layouts.add(linkedLayoutGroup);
					}
				}
			}
		} catch (SQLException | JsonProcessingException e) {
			// Groups added before a failure stay in the list, so a failure partway through returns
			// a partial result once handleStrictReadFailure returns, unlike the Layout overload,
			// which returns an empty map.
			handleStrictReadFailure(e);
		}
		return layouts;
	}

    public void createUserTable() {
        // Runs the create, the column migrations and the index as one unit of work on a single
        // connection with auto-commit off.
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement();) {
            connection.setAutoCommit(false);
            final String sql = "CREATE TABLE IF NOT EXISTS USERS (" +
                    "user_number INT AUTO_INCREMENT," +
                    "user_name VARCHAR UNIQUE," +
                    "password VARCHAR," +
                    "credentials VARCHAR," +
                    "alturl VARCHAR," +
                    "m3ulink VARCHAR," +
                    "tinym3ulink VARCHAR," +
                    "enabled BOOLEAN," +
                    "emailaddress VARCHAR," +
                    "PRIMARY KEY (user_number))";

            assert stmt != null;
            stmt.execute(sql);
            // Each ADD COLUMN IF NOT EXISTS brings a table created before these columns existed up
            // to date and is a no-op on a current table, so this method can run at every start.
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS external_id VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_sync_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_type VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_name VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_stream_id VARCHAR");
            // Committed before backfillExternalUserIds runs, so that call works against a table
            // that already has the external_id column.
            connection.commit();
            backfillExternalUserIds();
            // The unique index on external_id is built only after the backfill, so uniqueness is
            // enforced only once the backfill has run over the existing rows.
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_users_external_id ON USERS(external_id)");
            connection.commit();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Counts matching rows by user_number; a query failure leaves count at 0, so errors also
     * report that the user does not exist.
     */
    private boolean doesUserExist(User user) {
        int count = 0;
        final String queryBuilder = "SELECT Count(user_number) FROM USERS WHERE user_number = ? LIMIT 1;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)
        ) {
            preparedStatement.setInt(1, user.getUserNumber());
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }


        return count > 0;
    }

    /**
     * Generates a fresh password and passes a null external id, so the full overload assigns a
     * random UUID.
     */
    public User addNewUser(String name, ArrayList<User.Credential> credentials) {
        return addNewUser(name, credentials, Utils.getNewPassword(), null);
    }

    /**
     * Flags the GUI backup as dirty before the insert, so the flag is set even when the insert
     * then fails. Returns null on any SQL or JSON error, including a duplicate user_name, which
     * breaks the UNIQUE constraint.
     */
    public User addNewUser(String name, ArrayList<User.Credential> credentials, String password, String externalId) {
        markGuiBackupDirty("user added");
        String queryBuilder = "INSERT INTO USERS (user_name, password, credentials, m3ulink, tinym3ulink, emailaddress, enabled, external_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)
        ) {
            try (final Statement statement = connection.createStatement()) {
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, password);
                preparedStatement.setString(3, mapper.writer().writeValueAsString(credentials));
                // The link maps and email address start as empty strings rather than JSON text.
                preparedStatement.setString(4, "");
                preparedStatement.setString(5, "");
                preparedStatement.setString(6, "");
                preparedStatement.setBoolean(7, true);
                // A null or blank external id is replaced with a random UUID, so every row gets a
                // value for the unique index.
                preparedStatement.setString(8, externalId != null && !externalId.isBlank() ? externalId : UUID.randomUUID().toString());
                preparedStatement.executeUpdate();

                // The generated user_number is read on the same connection that ran the insert.
                // The returned User carries that number, but not the external id, because User has
                // no slot for it here.
                try (final ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        return new User(rs.getInt(1), name, password, credentials, new HashMap<Integer, String>(), new HashMap<Integer, String>(), true, "");
                    }
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }

        return null;
    }

    /**
     * Result of recoverDefaultUser: created is false when user 1 already existed, and layoutIds
     * then is empty; otherwise it lists every layout id read, including layouts that already held
     * user 1.
     */
    public record DefaultUserRecovery(User user, boolean created, List<Integer> layoutIds) {
    }

    /**
     * Recreates the row with user_number 1 when it is missing and attaches it to every layout. All
     * of this happens inside xcMutation, and any SQL or JSON failure is rethrown as
     * IllegalStateException.
     */
    public DefaultUserRecovery recoverDefaultUser(ArrayList<User.Credential> credentials) {
        return xcMutation(() -> {
            // readStrict wraps getUser(1), which itself returns null both for a missing row and
            // for a logged read error.
            User existing = readStrict(() -> getUser(1));
            if (existing != null) {
                return new DefaultUserRecovery(existing, false, List.of());
            }
            try (Connection connection = getConnection()) {
                // Pick a user name that is not taken yet
                String userName = "USER1";
                int suffix = 1;
                try (PreparedStatement nameCheck = connection.prepareStatement("SELECT 1 FROM USERS WHERE user_name = ?")) {
                    // Tries USER1, then USER1_1, USER1_2 and so on until a name has no row. For
                    // example, if USER1 and USER1_1 are taken, the loop stops on USER1_2, because
                    // user_name is UNIQUE.
                    while (true) {
                        nameCheck.setString(1, userName);
                        try (ResultSet rs = nameCheck.executeQuery()) {
                            if (!rs.next()) break;
                        }
                        userName = "USER1_" + suffix++;
                    }
                }
                User user = new User(1, userName, Utils.getNewPassword(), credentials, new HashMap<Integer, String>(), new HashMap<Integer, String>(), true, "");
                // user_number 1 is inserted explicitly instead of being generated. The link
                // columns get '{}' so the read methods can parse them as empty JSON maps.
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO USERS (user_number,user_name,password,credentials,m3ulink,tinym3ulink,emailaddress,enabled,external_id) VALUES (1,?,?,?,'{}','{}','',TRUE,?)")) {
                    insert.setString(1, userName);
                    insert.setString(2, user.getPassword());
                    insert.setString(3, mapper.writeValueAsString(credentials));
                    insert.setString(4, UUID.randomUUID().toString());
                    insert.executeUpdate();
                }
                // Assign the recovered user to every layout
                ArrayList<Integer> layoutIds = new ArrayList<>();
                try (Statement select = connection.createStatement(); ResultSet rows = select.executeQuery("SELECT layoutid,users FROM LAYOUTS"); PreparedStatement update = connection.prepareStatement("UPDATE LAYOUTS SET users = ? WHERE layoutid = ?")) {
                    while (rows.next()) {
                        int layoutId = rows.getInt(1);
                        String users = rows.getString(2);
                        // The users column holds a JSON array of user numbers; a null or blank
                        // value counts as no assignments.
                        ArrayList<Integer> assignments = users == null || users.isBlank()
                                ? new ArrayList<Integer>()
                                : mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                        // JSON text "null" parses to null and is rejected here rather than
                        // overwritten.
                        if (assignments == null) throw new IllegalStateException("Invalid layout user assignments for layout " + layoutId);
                        // Only layouts missing user 1 are rewritten. For example, "[3,5]" becomes
                        // "[3,5,1]", while "[1,4]" is left unchanged but still added to layoutIds.
                        if (!assignments.contains(1)) {
                            assignments.add(1);
                            update.setString(1, mapper.writeValueAsString(assignments));
                            update.setInt(2, layoutId);
                            update.executeUpdate();
                        }
                        layoutIds.add(layoutId);
                    }
                }
                // The table is looked up in the database metadata first, so the delete runs only
                // when XC_USER_LAYOUT_PASSWORDS exists; it removes any rows for user number 1
                // before reconcile runs.
                try (ResultSet tables = connection.getMetaData().getTables(null, null, "XC_USER_LAYOUT_PASSWORDS", new String[]{"TABLE"})) {
                    if (tables.next()) {
                        try (Statement delete = connection.createStatement()) {
                            delete.executeUpdate("DELETE FROM XC_USER_LAYOUT_PASSWORDS WHERE user_number = 1");
                        }
                    }
                }
                xcPasswords.reconcile();
                markGuiBackupDirty("default user recovered");
                return new DefaultUserRecovery(user, true, List.copyOf(layoutIds));
            } catch (SQLException | JsonProcessingException exception) {
                throw new IllegalStateException("Unable to recover default user ID 1", exception);
            }
        });
    }

    /**
     * User 1 is refused before any database work is done, so the default user can never be removed
     * through here.
     */
    public void removeUser(User user) {
        if (user.getUserNumber() == 1) {
            throw new IllegalArgumentException("The default user (ID 1) cannot be deleted.");
        }
        // When called outside an active XC mutation, the method re-enters itself through
        // xcMutation and returns, so the delete below always runs inside it.
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                removeUser(user);
                return null;
            });
            return;
        }
        // A user that is not found, or whose existence check fails, is skipped silently and
        // reconcile is not called.
        if (doesUserExist(user)) {
            markGuiBackupDirty("user removed");
            String queryBuilder = "DELETE FROM USERS WHERE user_number = ?";
            try (final Connection connection = getConnection(); final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                // With auto-commit off, detaching the user from BossExportStore and deleting the
                // USERS row are committed together by the single commit below.
                connection.setAutoCommit(false);
                BossExportStore.detachUser(connection, user.getUserNumber());
                preparedStatement.setInt(1, user.getUserNumber());
                preparedStatement.executeUpdate();
                connection.commit();
                // Runs only after the commit, so it sees the row already gone.
                xcPasswords.reconcile();
            } catch (SQLException exception) {
                errorHandler(exception);
            }
        }
    }

    /**
     * Rewrites every editable column from the User object. external_id and the activity columns
     * are left unchanged, so those are kept only through recordUserSyncActivity and
     * recordUserPlaybackActivity.
     */
    public void updateUser(User user) {
        // Same re-entry as removeUser: outside an active XC mutation, the update is replayed
        // inside xcMutation.
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateUser(user);
                return null;
            });
            return;
        }
        markGuiBackupDirty("user updated");
        String queryBuilder = "UPDATE USERS SET user_name = ?, credentials = ?, m3ulink = ?, tinym3ulink = ?, emailaddress = ?, password = ?, enabled = ? WHERE user_number = ?;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, user.getUserName());
            preparedStatement.setString(2, mapper.writer().writeValueAsString(user.getCredentials()));
            preparedStatement.setString(3, mapper.writer().writeValueAsString(user.getM3uLinks()));
            preparedStatement.setString(4, mapper.writer().writeValueAsString(user.getTinyM3uLinks()));
            preparedStatement.setString(5, user.getEmailAddress());
            preparedStatement.setString(6, user.getPassword());
            preparedStatement.setBoolean(7, user.isEnabled());
            preparedStatement.setInt(8, user.getUserNumber());
            // An unknown user_number updates zero rows without any error, and reconcile still
            // runs.
            preparedStatement.executeUpdate();
            xcPasswords.reconcile();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Column positions are looked up once, then reused for every row. A SQL or JSON error stops
     * the loop, and the users read so far are still returned.
     */
    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();

        String queryBuilder = "SELECT * FROM USERS;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             final ResultSet resultSet = preparedStatement.executeQuery()
        ) {
            final int userNumberIndex = resultSet.findColumn("user_number");
            final int userNameIndex = resultSet.findColumn("user_name");
            final int passwordIndex = resultSet.findColumn("password");
            final int credsIndex = resultSet.findColumn("credentials");
            final int m3ulinkIndex = resultSet.findColumn("m3ulink");
            final int tinyIndex = resultSet.findColumn("tinym3ulink");
            final int enabledNum = resultSet.findColumn("enabled");
            final int emailAddressIndex = resultSet.findColumn("emailaddress");
            while (resultSet.next()) {
                final int userNumber = resultSet.getInt(userNumberIndex);
                final String userName = resultSet.getString(userNameIndex);
                final String password = resultSet.getString(passwordIndex);
                final String creds = resultSet.getString(credsIndex);
                final String m3uLink = resultSet.getString(m3ulinkIndex);
                // Each row's m3ulink text is parsed into a map from integer keys to link strings,
                // and tinym3ulink is parsed the same way below.
                final HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                final String tinyM3uLink = resultSet.getString(tinyIndex);
                final HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                final boolean enabled = resultSet.getBoolean(enabledNum);
                final String emailAddress = resultSet.getString(emailAddressIndex);
                final ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                // Fills in the activity fields that the User constructor does not take.
                populateUserActivity(resultSet, user);
                users.add(user);
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
        return users;
    }

    /**
     * user_name is UNIQUE, so at most one row can match. Returns null both when no row matches and
     * when the read fails; the failure is only logged at INFO.
     */
    public User getUser(String username) {

        String queryBuilder = "SELECT * FROM USERS WHERE user_name = ?;";

        // Changes the shared mapper, not a copy, so every later JSON read in this class also
        // ignores unknown properties.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, username);
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                final int userNumberIndex = resultSet.findColumn("user_number");
                final int userNameIndex = resultSet.findColumn("user_name");
                final int passwordIndex = resultSet.findColumn("password");
                final int credsIndex = resultSet.findColumn("credentials");
                final int m3ulinkIndex = resultSet.findColumn("m3ulink");
                final int tinyIndex = resultSet.findColumn("tinym3ulink");
                final int enabledNum = resultSet.findColumn("enabled");
                final int emailAddressIndex = resultSet.findColumn("emailaddress");
                if (resultSet.next()) {
                    final int userNumber = resultSet.getInt(userNumberIndex);
                    final String userName = resultSet.getString(userNameIndex);
                    final String password = resultSet.getString(passwordIndex);
                    final String creds = resultSet.getString(credsIndex);
                    final String m3uLink = resultSet.getString(m3ulinkIndex);
                    final HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final String tinyM3uLink = resultSet.getString(tinyIndex);
                    final HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final boolean enabled = resultSet.getBoolean(enabledNum);
                    final String emailAddress = resultSet.getString(emailAddressIndex);
                    final ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));
                    final User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                    populateUserActivity(resultSet, user);
                    return user;
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }

        return null;
    }


    /**
     * Same mapping as getUser(String), keyed by user_number; returns null both for a missing row
     * and for a logged error.
     */
    public User getUser(int userNumber) {

        String queryBuilder = "SELECT * FROM USERS WHERE user_number = ?;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, userNumber);
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                final int userNumberIndex = resultSet.findColumn("user_number");
                final int userNameIndex = resultSet.findColumn("user_name");
                final int passwordIndex = resultSet.findColumn("password");
                final int credsIndex = resultSet.findColumn("credentials");
                final int m3ulinkIndex = resultSet.findColumn("m3ulink");
                final int tinyIndex = resultSet.findColumn("tinym3ulink");
                final int enabledNum = resultSet.findColumn("enabled");
                final int emailAddressIndex = resultSet.findColumn("emailaddress");
                if (resultSet.next()) {
                    final int userNum = resultSet.getInt(userNumberIndex);
                    final String userName = resultSet.getString(userNameIndex);
                    final String password = resultSet.getString(passwordIndex);
                    final String creds = resultSet.getString(credsIndex);
                    final String m3uLink = resultSet.getString(m3ulinkIndex);
                    final HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final String tinyM3uLink = resultSet.getString(tinyIndex);
                    final HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final boolean enabled = resultSet.getBoolean(enabledNum);
                    final String emailAddress = resultSet.getString(emailAddressIndex);
                    final ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));
                    final User user = new User(userNum, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                    populateUserActivity(resultSet, user);
                    return user;
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }

        return null;
    }

    /**
     * JDBC getLong returns 0 for SQL NULL, so a user who has never synced or played gets 0
     * timestamps, while the string fields stay null.
     */
    private void populateUserActivity(ResultSet resultSet, User user) throws SQLException {
        user.setLastSyncAt(resultSet.getLong("last_sync_at"));
        user.setLastPlayedAt(resultSet.getLong("last_played_at"));
        user.setLastPlayedType(resultSet.getString("last_played_type"));
        user.setLastPlayedName(resultSet.getString("last_played_name"));
        user.setLastPlayedStreamId(resultSet.getString("last_played_stream_id"));
    }

    /**
     * The WHERE guard only moves last_sync_at forward. For example, with 1000 stored, a timestamp
     * of 900 updates nothing and returns false, while 1000 or 1200 updates the row and returns
     * true. It also returns false for an unknown user or a SQL error.
     */
    public boolean recordUserSyncActivity(int userNumber, long timestamp) {
        final String query = "UPDATE USERS SET last_sync_at = ? WHERE user_number = ? AND (last_sync_at IS NULL OR last_sync_at <= ?)";
        try (final Connection connection = getConnection();
             final PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setInt(2, userNumber);
            statement.setLong(3, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * All four playback columns are written together under the same forward-only guard on
     * last_played_at, so an older event can never overwrite the details of a newer one; the return
     * value has the same meaning as in recordUserSyncActivity.
     */
    public boolean recordUserPlaybackActivity(int userNumber, long timestamp, String streamType, String streamName, String streamId) {
        final String query = "UPDATE USERS SET last_played_at = ?, last_played_type = ?, "
                + "last_played_name = ?, last_played_stream_id = ? WHERE user_number = ? "
                + "AND (last_played_at IS NULL OR last_played_at <= ?)";
        try (final Connection connection = getConnection();
             final PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setString(2, streamType);
            statement.setString(3, streamName);
            statement.setString(4, streamId);
            statement.setInt(5, userNumber);
            statement.setLong(6, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * count starts at 1, so a failed query or an empty result row reports 1 rather than 0.
     */
    public int getUserCount() {
        int count = 1;
        String queryBuilder = "SELECT COUNT(user_number) as count_number FROM USERS;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             final ResultSet resultSet = preparedStatement.executeQuery()

        ) {
            if (resultSet.next()) {
                count = resultSet.getInt("count_number");
            }
        } catch (SQLException exception) {
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }

        return count;
    }

    /**
     * Checks the database metadata for NEWTAGS before creating it, because only a missing table
     * gets the default tags. In the existing-table branch the CREATE IF NOT EXISTS does nothing
     * and the stored rows are left as they are.
     */
    public void createNewTagsTable(){
        DatabaseMetaData dbm;
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {

            dbm = connection.getMetaData();
            // The metadata result has a row exactly when a table named NEWTAGS is reported, which
            // picks the branch below.
            ResultSet tables = dbm.getTables(null, null, "NEWTAGS", null);
            if (tables.next()) {
                // Table does exist
                connection.setAutoCommit(false);
                table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            }
            else {
                // Table does not exist: create it and add the default tags
                connection.setAutoCommit(false);
                table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                // The commit comes before the inserts because each addNewTag call below opens its
                // own connection and writes into this table.
                connection.commit();


                int id;
                // Seeds three tags: ' *' and ' [NEW]' of type NEW, and ' [LIVE]' of type LIVE.
                // Each key keeps its leading space, is checked against the title only and has
                // sportsislive set. Each addNewTag returns the generated id, or -1 if the insert
                // did not happen.
                NewTag asterisk = new NewTag();
                asterisk.setKey(" *");
                asterisk.setType("NEW");
                asterisk.setSportsAreLive(true);
                asterisk.setCheckTitle(true);
                asterisk.setCheckSubtitle(false);
                asterisk.setCheckDescription(false);
                id = addNewTag(asterisk);
                asterisk.setId(id);

                NewTag newBracket = new NewTag();
                newBracket.setKey(" [NEW]");
                newBracket.setType("NEW");
                newBracket.setSportsAreLive(true);
                newBracket.setCheckTitle(true);
                newBracket.setCheckSubtitle(false);
                newBracket.setCheckDescription(false);
                id = addNewTag(newBracket);
                newBracket.setId(id);


                NewTag liveBracket = new NewTag();
                liveBracket.setKey(" [LIVE]");
                liveBracket.setType("LIVE");
                liveBracket.setSportsAreLive(true);
                liveBracket.setCheckTitle(true);
                liveBracket.setCheckSubtitle(false);
                liveBracket.setCheckDescription(false);
                id = addNewTag(liveBracket);
                liveBracket.setId(id);

            }
        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    /**
     * Creates NEWTAGS with the same columns as createNewTagsTable but never seeds tags, so a table
     * created here starts empty.
     */
    public void createNewTagsExportTable(){
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                    "tagkey VARCHAR," +
                    "type VARCHAR," +
                    "sportsislive BOOLEAN," +
                    "checktitle BOOLEAN," +
                    "checksubtitle BOOLEAN," +
                    "checkdesc BOOLEAN," +
                    "PRIMARY KEY (tag_id))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();

        } catch (SQLException e) {
            errorHandler(e);
        }

    }


    /**
     * Counts rows whose tag_id equals the tag's id. A tag whose id matches no row reads as absent,
     * and so does a query that fails, because count stays 0 after errorHandler.
     */
    private boolean doesNewTagExist(NewTag newTag) {
        int count = 0;
        String queryBuilder = "SELECT Count(tag_id) FROM NEWTAGS WHERE tag_id = ? LIMIT 1;";

        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, newTag.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    //ADD NEW TAG
    public int addNewTag(NewTag newTag) {
        // Inserts the tag only when its id matches no existing row, and returns the tag_id the
        // database generated. It returns -1 when a row with that id already exists or the insert
        // fails. markGuiBackupDirty runs before the existence check, so it is called even when
        // nothing is inserted.
        markGuiBackupDirty("new tag added");
        String queryBuilder;
        int key = -1;

        if (!doesNewTagExist(newTag)) {
            // tag_id is left out of the column list so AUTO_INCREMENT assigns it. The tag's own id
            // is used only for the existence check above.
            queryBuilder = "INSERT INTO NEWTAGS (tagkey, type, sportsislive, checktitle, checksubtitle, checkdesc) VALUES (?, ?, ?, ?, ?, ?)";

            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, newTag.getKey());
                preparedStatement.setString(2, newTag.getType());
                preparedStatement.setBoolean(3, newTag.getSportsAreLive());
                preparedStatement.setBoolean(4, newTag.getCheckTitle());
                preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
                preparedStatement.setBoolean(6, newTag.getCheckDescription());

                preparedStatement.executeUpdate();

                Statement statement = connection.createStatement();
                // LAST_INSERT_ID is read on the same connection that did the insert, because the
                // generated id is tracked per session. Another connection would not report this
                // row's id.
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if(rs.next())
                    {
                        key = rs.getInt(1);
                    }
                }

            } catch (SQLException e) {
                errorHandler(e);
            }
        }
        return key;

    }

    //REMOVE NEW TAG
    public void removeNewTag(NewTag newTag) {
        String queryBuilder;

        // Deletes by tag_id and calls markGuiBackupDirty only when a matching row exists, so an
        // unknown id is a silent no-op.
        if(doesNewTagExist(newTag)){
            markGuiBackupDirty("new tag removed");
            queryBuilder = "DELETE FROM NEWTAGS WHERE tag_id = ?";

            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, newTag.getId());
                preparedStatement.executeUpdate();

            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    //UPDATE NEW TAG
    public void updateNewTag(NewTag newTag) {
        // Overwrites all six data columns of the row with the tag's id. There is no existence
        // check, so an id with no row updates nothing and raises no error, even though
        // markGuiBackupDirty has already been called.
        markGuiBackupDirty("new tag updated");
        String queryBuilder;
        queryBuilder = "UPDATE NEWTAGS SET tagkey = ?, type = ?, sportsislive = ?, checktitle = ?, checksubtitle = ?, checkdesc = ? WHERE tag_id = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, newTag.getKey());
            preparedStatement.setString(2, newTag.getType());
            preparedStatement.setBoolean(3, newTag.getSportsAreLive());
            preparedStatement.setBoolean(4, newTag.getCheckTitle());
            preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
            preparedStatement.setBoolean(6, newTag.getCheckDescription());

            preparedStatement.setInt(7, newTag.getId());

            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    //LOAD NEW TAGS
    public void loadNewTags() {
        String queryBuilder = "SELECT * FROM NEWTAGS ;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            // Column positions are looked up by name once, before the loop. The order in which
            // SELECT * returns columns therefore doesn't matter, and each row skips a name lookup.
            int tagIdNum = resultSet.findColumn("tag_id");
            int tagKeyNum = resultSet.findColumn("tagkey");
            int typeNum = resultSet.findColumn("type");
            int sportsIsLiveNum = resultSet.findColumn("sportsislive");
            int checkTitleNum = resultSet.findColumn("checktitle");
            int checkSubNum = resultSet.findColumn("checksubtitle");
            int checkDescNum = resultSet.findColumn("checkdesc");

            while(resultSet.next()){
                int tagId = resultSet.getInt(tagIdNum);
                String tagKey = resultSet.getString(tagKeyNum);
                String type = resultSet.getString(typeNum);
                boolean sportsIsLive = resultSet.getBoolean(sportsIsLiveNum);
                boolean checkTitle = resultSet.getBoolean(checkTitleNum);
                boolean checkSubtitle = resultSet.getBoolean(checkSubNum);
                boolean checkDesc = resultSet.getBoolean(checkDescNum);

                NewTag newTag = new NewTag();
                newTag.setId(tagId);
                newTag.setKey(tagKey);
                newTag.setType(type);
                newTag.setSportsAreLive(sportsIsLive);
                newTag.setCheckTitle(checkTitle);
                newTag.setCheckSubtitle(checkSubtitle);
                newTag.setCheckDescription(checkDesc);

                // Each row becomes a NewTag carrying its stored id and is handed to the EPG
                // manager in the order the query returns rows. An empty table hands over nothing.
                IPTVBoss.getEpgManger().addNewTag(newTag);
            }
        }
        catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropProgrammesTable() {
        // IF EXISTS makes this a no-op when PROGRAMMES is absent, so it can be run repeatedly.
        String queryBuilder = "DROP TABLE IF EXISTS PROGRAMMES";

        try (Connection connection = this.getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)){
            preparedStatement.executeUpdate();
        }
        catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean oldEpgSourceTableExists(){
        String tablename = "EPGSOURCES";
        // Looks the table up by its exact name in INFORMATION_SCHEMA.TABLES. The method returns
        // false when the count is zero, when no row comes back, or after a SQL failure.
        String query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?;";

        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, tablename);

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        int count = resultSet.getInt(1);
                        return count > 0;
                    }
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public void deleteOldEpgSourcesTable(){
        // There is no IF EXISTS, so dropping a table that isn't there throws and lands in
        // errorHandler. Checking oldEpgSourceTableExists first avoids that.
        String sql = "DROP TABLE EPGSOURCES";
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Points every reference to EPG source oldId at the source's current id. It updates the
     * sourceid column of EPGCHANNELS first, then the epgid column of each per-source CHANNELS
     * table. Each update uses its own connection with no shared transaction, so a failure in one
     * table is reported and the others still run.
     */
    public void updateCustomEpgSource(int oldId, EpgSource source){

        String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";

        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setInt(2, oldId);

            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }

        ArrayList<Source> sources = getSources();

        for(Source sourceNum : sources){
            // The table name is CHANNELS followed by the source id. For example, with oldId 7, new
            // id 12 and a source with id 3, this runs UPDATE CHANNELS3 SET epgid = 12 WHERE epgid
            // = 7. Only the values are bound parameters, because a table name can't be one.
            queryBuilder = "UPDATE CHANNELS" + sourceNum.getSourceId() + " SET epgid = ? WHERE epgid = ?;";

            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);

                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void createSettingsTable() {
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // SETTINGS has no key or uniqueness constraint, so nothing stops two rows from sharing
            // a name.
            table = "CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR," +
                    "varvalue VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();


        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    public void createSyncSchedulesTable() {
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // Creates the schedule table, then adds each last_* run column with ADD COLUMN IF NOT
            // EXISTS. A SYNC_SCHEDULES table that already exists without those columns gains them;
            // on a freshly created table the ALTERs change nothing.
            table = "CREATE TABLE IF NOT EXISTS SYNC_SCHEDULES ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "name VARCHAR,"
                    + "enabled BOOLEAN,"
                    + "time_slots_json CLOB,"
                    + "sync_sources BOOLEAN,"
                    + "source_ids_json CLOB,"
                    + "sync_epgs BOOLEAN,"
                    + "epg_source_ids_json CLOB,"
                    + "output_m3u BOOLEAN,"
                    + "output_xml BOOLEAN,"
                    + "run_label VARCHAR,"
                    + "last_started_at BIGINT,"
                    + "last_completed_at BIGINT,"
                    + "last_success_at BIGINT,"
                    + "last_failed_at BIGINT,"
                    + "last_status VARCHAR,"
                    + "last_run_id VARCHAR,"
                    + "last_triggered_at TIMESTAMP,"
                    + "created_at TIMESTAMP,"
                    + "updated_at TIMESTAMP"
                    + ");";
            // All statements share one Statement and are committed together at the end. The first
            // statement that fails skips the rest and goes to errorHandler.
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            // Indexes the enabled flag and the trigger and start times. IF NOT EXISTS lets the
            // whole method run again without error.
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_ENABLED ON SYNC_SCHEDULES (enabled)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_TRIGGERED ON SYNC_SCHEDULES (last_triggered_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_STARTED ON SYNC_SCHEDULES (last_started_at)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createSyncRunHistoryTable() {
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // Same pattern as createSyncSchedulesTable, except that every column but id gets an
            // ADD COLUMN IF NOT EXISTS. An existing SYNC_RUN_HISTORY table that lacks any of these
            // columns is brought up to this set.
            table = "CREATE TABLE IF NOT EXISTS SYNC_RUN_HISTORY ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "schedule_id INT,"
                    + "schedule_name VARCHAR,"
                    + "run_id VARCHAR,"
                    + "run_source VARCHAR,"
                    + "device_id VARCHAR,"
                    + "started_at BIGINT,"
                    + "completed_at BIGINT,"
                    + "status VARCHAR,"
                    + "sync_sources BOOLEAN,"
                    + "sync_epgs BOOLEAN,"
                    + "output_m3u BOOLEAN,"
                    + "output_xml BOOLEAN,"
                    + "source_success_count INT,"
                    + "source_failed_count INT,"
                    + "source_skipped_count INT,"
                    + "epg_success_count INT,"
                    + "epg_failed_count INT,"
                    + "epg_skipped_count INT,"
                    + "notes CLOB"
                    + ");";
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_id INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_name VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_source VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS device_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_sources BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_epgs BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_m3u BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_xml BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS notes CLOB");
            // Indexes support lookups by schedule, by run id, by completion time and by run
            // source.
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SCHEDULE ON SYNC_RUN_HISTORY (schedule_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_RUN_ID ON SYNC_RUN_HISTORY (run_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_COMPLETED ON SYNC_RUN_HISTORY (completed_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SOURCE ON SYNC_RUN_HISTORY (run_source)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewSettingsVariable(String name, String value){

        // Always inserts a new row without checking the name, so calling this for a name already
        // present leaves two rows with that name.
        String queryBuilder = "INSERT INTO SETTINGS (name, varvalue) VALUES (?, ?)";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    public void updateSettingsVariable(String name, String value) {
        String queryBuilder;
        // Changes varvalue on every row with this name. An unknown name updates zero rows and
        // nothing is inserted, so a new setting needs addNewSettingsVariable first.
        queryBuilder = "UPDATE SETTINGS SET varvalue = ? WHERE name = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);

            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }


    public String getSettingsVariable(String name) throws SQLException {
        // Returns the value from the first row the query yields for name. It returns null both
        // when no row matches and when the stored value is SQL NULL, so a caller can't tell these
        // apart.
        String queryBuilder = "SELECT * FROM SETTINGS WHERE name = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // findColumn reads result metadata rather than the current row, so it works before
                // next() and also when no row matches.
                int variableValueCol = resultSet.findColumn("varvalue");
                if (resultSet.next()) {
                    return resultSet.getString(variableValueCol);
                }
                return null;
            }
        } catch (SQLException e) {
            // The catch takes every SQLException raised by the query, so the declared SQLException
            // can only come from handleStrictReadFailure. If that returns normally, the result is
            // null.
            handleStrictReadFailure(e);
            return null;
        }
    }

    public HashMap<String, String> getVariables(){
        // Reads every setting into a map keyed by name; when names repeat, the row read last wins.
        HashMap<String, String> variables = new HashMap<>();
        String queryBuilder = "SELECT * FROM SETTINGS;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int nameCol = resultSet.findColumn("name");
            int variableValueCol = resultSet.findColumn("varvalue");
            while(resultSet.next()){
                variables.put(resultSet.getString(nameCol), resultSet.getString(variableValueCol));
            }
        } catch (SQLException e) {
            // Rows are put into the map as they are read, so after a failure the returned map may
            // be empty or hold only the rows read before it.
            handleStrictReadFailure(e);
        }
        return variables;
    }
}
