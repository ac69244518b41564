/*
 * Opens the application's databases while tolerating another opener that still holds the files.
 * Each open runs under a per-path monitor and retries lock-style failures for a bounded window.
 * Only after that window may it delete a leftover lock file and try once more. The four entry
 * points each build a supplier for their database type and funnel into openWithRecovery, which
 * synchronizes on databaseOpenLock(basePath) before openWithRecoveryLocked loops. Failure
 * classification walks the exception cause chain, and stale-lock deletion is gated on both the
 * absence of the app's marker files and the lock file's age.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

final class H2StartupRecovery {

    /**
     * Pool size for the serving-main role; restore-staging opens use a fixed 4 instead (see
     * openMainDatabase).
     */
    private static final int SERVING_MAIN_POOL_SIZE = 16;
    /**
     * SQLException error codes that isRetryableOpenFailure treats as lock-style failures,
     * alongside SQLTransientConnectionException and message matching.
     */
    private static final int H2_DATABASE_ALREADY_IN_USE_ERROR = 90020;
    private static final int H2_DATABASE_ALREADY_CLOSED_ERROR = 90121;
    private static final int H2_DATABASE_EXCLUSIVE_MODE_ERROR = 90135;
    /**
     * With a 250 ms pause between failures and a 10 s deadline taken before the first attempt,
     * fast-failing opens get at most about 40 attempts before the stale-lock fallback.
     */
    private static final long OPEN_RETRY_WINDOW_MS = 10_000L;
    private static final long OPEN_RETRY_DELAY_MS = 250L;
    /**
     * A lock file younger than one minute is never deleted, even when no marker files are present.
     */
    private static final long STALE_LOCK_MIN_AGE_MS = 60_000L;
    /**
     * Keyed by the exact basePath string, so two spellings of the same location (relative vs
     * absolute) get separate monitors; entries are never removed.
     */
    private static final ConcurrentHashMap<String, Object> DATABASE_OPEN_LOCKS = new ConcurrentHashMap<>();

    @FunctionalInterface
    private interface DatabaseOpenSupplier<T> {
        T open() throws Exception;
    }

    private H2StartupRecovery() {
    }

    // One monitor per database path so concurrent opens of the same files are serialized.
    static Object databaseOpenLock(String basePath) {
        // computeIfAbsent is atomic, so threads racing on a new path still receive the same
        // monitor object.
        return DATABASE_OPEN_LOCKS.computeIfAbsent(basePath, ignored -> new Object());
    }

    /**
     * Picks role and pool size from the reason text. A reason starting with "database restore
     * temporary" or "database restore prepared" opens a 4-connection restore-staging Database.
     * Anything else, including null, opens a 16-connection serving-main one. SQLException and
     * unchecked exceptions pass through unchanged; any other checked exception is wrapped in
     * RuntimeException to fit the declared throws.
     */
    static Database openMainDatabase(String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException {
        try {
            String role = reason != null && (reason.startsWith("database restore temporary") || reason.startsWith("database restore prepared"))
                    ? "restore-staging"
                    : "serving-main";
            int poolSize = "serving-main".equals(role) ? SERVING_MAIN_POOL_SIZE : 4;
            return openWithRecovery(() -> new Database(basePath, poolSize, role), "main database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static EPGDatabase openEpgDatabase(String dbName, String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException, ClassNotFoundException {
        try {
            // The open itself uses dbName; basePath only picks the monitor and the .lock.db file
            // checked for stale-lock deletion.
            return openWithRecovery(() -> new EPGDatabase(dbName), "EPG database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | ClassNotFoundException | RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static ProgrammesDatabase openProgrammesDatabase(String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException, ClassNotFoundException {
        try {
            // Same pass-through rule as the EPG open: SQLException, ClassNotFoundException and
            // unchecked exceptions propagate as-is, and other checked exceptions are wrapped.
            return openWithRecovery(() -> new ProgrammesDatabase(basePath), "programmes database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | ClassNotFoundException | RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static SettingsDatabase openSettingsDatabase(String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException, ClassNotFoundException {
        try {
            return openWithRecovery(() -> new SettingsDatabase(basePath), "settings database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | ClassNotFoundException | RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static <T> T openWithRecovery(DatabaseOpenSupplier<T> supplier,
                                          String databaseName,
                                          String basePath,
                                          String reason,
                                          boolean allowStaleLockRecovery) throws Exception {
        Object openLock = databaseOpenLock(basePath);
        // The monitor is held for the whole retry loop, sleeps included, so a second opener of the
        // same path can block for the full retry window before its own attempts begin.
        synchronized (openLock) {
            return openWithRecoveryLocked(supplier, databaseName, basePath, reason, allowStaleLockRecovery);
        }
    }

    private static <T> T openWithRecoveryLocked(DatabaseOpenSupplier<T> supplier,
                                                String databaseName,
                                                String basePath,
                                                String reason,
                                                boolean allowStaleLockRecovery) throws Exception {
        Throwable lastFailure = null;
        long deadline = System.currentTimeMillis() + OPEN_RETRY_WINDOW_MS;
        boolean loggedRetry = false;

        while (true) {
            try {
                return supplier.open();
            } catch (RuntimeException ex) {
                // Non-retryable failures propagate immediately, with no logging here and no
                // stale-lock attempt.
                if (!isRetryableOpenFailure(ex)) {
                    throw ex;
                }

                lastFailure = ex;
            } catch (Exception ex) {
                if (!isRetryableOpenFailure(ex)) {
                    throw ex;
                }

                lastFailure = ex;
            }

            // Only checked after a failure, so a failure just before the deadline is still
            // followed by one more sleep and attempt.
            if (System.currentTimeMillis() < deadline) {
                // Logged once per call rather than on every retry.
                if (!loggedRetry) {
                    log("Retrying open for " + databaseName + " during " + reason + " after lock-style failure.");
                    loggedRetry = true;
                }

                sleepBeforeRetry();
                continue;
            }

            // Retry window exhausted: last resort is removing a lock file left behind by a dead process.
            if (allowStaleLockRecovery && deleteStaleLockFileIfSafe(databaseName, basePath, reason)) {
                // This single post-deletion attempt is not retried; any failure, retryable or not,
                // propagates directly and the earlier lastFailure is not logged.
                try {
                    T recoveredDatabase = supplier.open();
                    log("Recovered " + databaseName + " during " + reason + " after deleting a stale H2 lock file.");
                    return recoveredDatabase;
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw ex;
                }
            }

            // Reaching this point requires a caught retryable failure, so lastFailure is set here;
            // the original exception is rethrown after its whole cause chain is logged.
            if (lastFailure != null) {
                log("Unable to open " + databaseName + " path=" + basePath + " during " + reason + ": "
                        + describeFailure(lastFailure));
                rethrow(lastFailure);
            }

            throw new IllegalStateException("Database open recovery failed without a captured exception.");
        }
    }

    private static boolean deleteStaleLockFileIfSafe(String databaseName, String basePath, String reason) {
        // The lock file sits beside the database as basePath + ".lock.db"; with no such file there
        // is nothing to recover, and the caller goes on to rethrow the last failure.
        File lockFile = new File(basePath + ".lock.db");
        if (!lockFile.exists()) {
            return false;
        }

        boolean hasActiveMarkers = hasActiveAppMarkers();
        Long ageMs = getFileAgeMs(lockFile);
        if (!shouldDeleteStaleLock(hasActiveMarkers, ageMs)) {
            logSkippedStaleLockRecovery(databaseName, reason, hasActiveMarkers, ageMs);
            return false;
        }

        log("Deleting stale H2 lock file for " + databaseName + " during " + reason + ": " + lockFile.getAbsolutePath());
        Utils.deleteFile(lockFile);
        // Success is judged by the file being gone afterwards rather than by any result from
        // Utils.deleteFile, so a deletion that leaves the file in place yields false.
        return !lockFile.exists();
    }

    /**
     * Example: no markers and an age of 59_999 gives false, while 60_000 gives true. An unknown
     * age (null) or any marker present gives false regardless of age.
     */
    static boolean shouldDeleteStaleLock(boolean hasActiveMarkers, Long ageMs) {
        return !hasActiveMarkers
                && ageMs != null
                && ageMs >= STALE_LOCK_MIN_AGE_MS;
    }

    private static void logSkippedStaleLockRecovery(String databaseName,
                                                    String reason,
                                                    boolean hasActiveMarkers,
                                                    Long ageMs) {
        if (hasActiveMarkers) {
            log("Skipping stale H2 lock recovery for " + databaseName + " during " + reason
                    + " because IPTVBoss marker files indicate an active local process.");
            return;
        }

        if (ageMs == null) {
            log("Skipping stale H2 lock recovery for " + databaseName + " during " + reason
                    + " because the lock file age could not be determined.");
            return;
        }

        log("Skipping stale H2 lock recovery for " + databaseName + " during " + reason
                + " because the H2 lock file is only " + ageMs + "ms old.");
    }

    /**
     * Any one of the four IPTVBoss marker checks reporting true is enough to block lock deletion.
     */
    private static boolean hasActiveAppMarkers() {
        return IPTVBoss.guiLockExists()
                || IPTVBoss.noGUIFileExists()
                || IPTVBoss.killFileExists()
                || IPTVBoss.userManagementLockExists();
    }

    private static Long getFileAgeMs(File file) {
        try {
            long lastModified = Files.getLastModifiedTime(file.toPath()).toMillis();
            // Clamped at 0 so a modification time in the future reads as brand new instead of
            // negative, which keeps it under the one-minute threshold.
            return Math.max(0L, System.currentTimeMillis() - lastModified);
        } catch (IOException ex) {
            log("Failed to read H2 lock file age for " + file.getAbsolutePath(), ex);
            // A null age means unknown, and shouldDeleteStaleLock then refuses deletion.
            return null;
        }
    }

    /**
     * Walks the whole cause chain, so a qualifying SQLException wrapped in a RuntimeException
     * still counts; non-SQL links are skipped but their causes are still inspected. An
     * SQLException qualifies if it is an SQLTransientConnectionException or carries one of the
     * three error codes. It also qualifies if its message, lower-cased with Locale.ROOT, contains
     * "already in use", "exclusive mode" or "locked".
     */
    static boolean isRetryableOpenFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException) {
                if (sqlException instanceof SQLTransientConnectionException) {
                    return true;
                }

                int errorCode = sqlException.getErrorCode();
                if (errorCode == H2_DATABASE_ALREADY_IN_USE_ERROR
                        || errorCode == H2_DATABASE_ALREADY_CLOSED_ERROR
                        || errorCode == H2_DATABASE_EXCLUSIVE_MODE_ERROR) {
                    return true;
                }

                String message = sqlException.getMessage();
                if (message != null) {
                    String lowerMessage = message.toLowerCase(Locale.ROOT);
                    if (lowerMessage.contains("already in use")
                            || lowerMessage.contains("exclusive mode")
                            || lowerMessage.contains("locked")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds one line from the cause chain, outermost first, joined by " <- ". Each link gives its
     * simple class name, SQLException links add [code=…,state=…], and a non-blank message follows
     * after ": ". For example, a wrapper around an SQL failure reads like "RuntimeException: outer
     * <- SomeSQLException[code=C,state=S]: inner".
     */
    static String describeFailure(Throwable throwable) {
        StringBuilder description = new StringBuilder();

        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (!description.isEmpty()) {
                description.append(" <- ");
            }

            description.append(current.getClass().getSimpleName());
            if (current instanceof SQLException sqlException) {
                description.append("[code=")
                        .append(sqlException.getErrorCode())
                        .append(",state=")
                        .append(sqlException.getSQLState())
                        .append(']');
            }

            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                description.append(": ").append(current.getMessage());
            }
        }

        return description.toString();
    }

    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(OPEN_RETRY_DELAY_MS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag rather than swallowing it, so code further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Rethrows without wrapping, so callers see the original exception type; a Throwable that is
     * neither Exception nor Error makes this return normally.
     */
    private static void rethrow(Throwable throwable) throws Exception {
        if (throwable instanceof Exception exception) {
            throw exception;
        }

        if (throwable instanceof Error error) {
            throw error;
        }
    }

    private static void log(String message) {
        // Messages are dropped when no main logger is set; everything here, exceptions included,
        // is written at INFO.
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    private static void log(String message, Exception ex) {
        log(message);
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
        }
    }
}
