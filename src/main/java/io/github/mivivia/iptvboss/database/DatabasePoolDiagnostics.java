package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the connection pools by their role and writes one log line per pool snapshot. Work run
 * through during, duringRestore or an open Phase is labelled on the current thread, and every
 * snapshot taken on that thread carries the label, so a pool exhausted in a restore or a
 * transition shows which step held it.
 */
public final class DatabasePoolDiagnostics {

    private static final AtomicInteger POOL_SEQUENCE = new AtomicInteger();
    /**
     * Label of the innermost during call or open phase on this thread; null outside any.
     */
    private static final ThreadLocal<String> CURRENT_PHASE = new ThreadLocal<>();
    /**
     * Restore operation id set by duringRestore; null outside a restore.
     */
    private static final ThreadLocal<String> CURRENT_RESTORE = new ThreadLocal<>();

    private DatabasePoolDiagnostics() {
    }

    /**
     * Gives the pool a name made of the role and a process-wide sequence number, for example
     * "IPTVBoss-serving-main-1", so snapshots of two pools of the same role stay apart.
     */
    static void configure(HikariConfig config, String poolRole) {
        String role = poolRole == null || poolRole.isBlank() ? "pool" : poolRole;
        config.setPoolName("IPTVBoss-" + role + "-" + POOL_SEQUENCE.incrementAndGet());
    }

    /**
     * Writes the pool's counters with the operation, its outcome and the time since started
     * (System.nanoTime). A missing or closed pool is logged as closed.
     */
    static void log(HikariDataSource dataSource, String operation, String outcome, long started) {
        if (IPTVBoss.getMainLogger() == null) {
            return;
        }
        StringBuilder line = new StringBuilder("DB pool | operation=").append(operation)
                .append(" | outcome=").append(outcome)
                .append(" | elapsedMs=").append(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        HikariPoolMXBean pool = dataSource == null || dataSource.isClosed() ? null : dataSource.getHikariPoolMXBean();
        if (pool == null) {
            line.append(" | pool=")
                    .append(dataSource == null ? "none" : dataSource.getPoolName())
                    .append(" | state=closed");
        } else {
            line.append(" | pool=").append(dataSource.getPoolName())
                    .append(" | active=").append(pool.getActiveConnections())
                    .append(" | idle=").append(pool.getIdleConnections())
                    .append(" | total=").append(pool.getTotalConnections())
                    .append(" | waiting=").append(pool.getThreadsAwaitingConnection())
                    .append(" | max=").append(dataSource.getMaximumPoolSize());
        }
        appendContext(line);
        IPTVBoss.getMainLogger().write(line.toString(), LogLevel.INFO);
    }

    /**
     * Runs the action with its label set on this thread; the previous label comes back afterwards,
     * also when the action throws.
     */
    public static void during(String label, Runnable action) {
        String previous = CURRENT_PHASE.get();
        CURRENT_PHASE.set(label);
        try {
            action.run();
        } finally {
            restore(CURRENT_PHASE, previous);
        }
    }

    /**
     * Runs the action with the restore operation id set on this thread.
     */
    public static void duringRestore(String operationId, Runnable action) {
        String previous = CURRENT_RESTORE.get();
        CURRENT_RESTORE.set(operationId);
        try {
            action.run();
        } finally {
            restore(CURRENT_RESTORE, previous);
        }
    }

    public static Phase phase(String name) {
        return new Phase(null, name);
    }

    public static Phase phase(String operationId, String name) {
        return new Phase(operationId, name);
    }

    private static void restore(ThreadLocal<String> holder, String previous) {
        if (previous == null) holder.remove();
        else holder.set(previous);
    }

    private static void appendContext(StringBuilder line) {
        String phase = CURRENT_PHASE.get();
        String restore = CURRENT_RESTORE.get();
        if (phase != null) line.append(" | phase=").append(phase);
        if (restore != null) line.append(" | restoreOperation=").append(restore);
    }

    /**
     * A timed step opened in try-with-resources. It labels the thread while open and logs its
     * elapsed time on close: "succeeded" when succeeded() was called first, "failed" otherwise,
     * so a step left by an exception is reported as failed.
     */
    public static final class Phase implements AutoCloseable {
        private final String operationId;
        private final String name;
        private final long started = System.nanoTime();
        private final String previousPhase;
        private boolean succeeded;
        private boolean closed;

        private Phase(String operationId, String name) {
            this.operationId = operationId;
            this.name = name;
            this.previousPhase = CURRENT_PHASE.get();
            CURRENT_PHASE.set(name);
        }

        public void succeeded() {
            succeeded = true;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            restore(CURRENT_PHASE, previousPhase);
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("DB phase | name=" + name
                        + (operationId == null ? "" : " | operation=" + operationId)
                        + " | outcome=" + (succeeded ? "succeeded" : "failed")
                        + " | elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), LogLevel.INFO);
            }
        }
    }
}
