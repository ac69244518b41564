/*
 * Logs one INFO line per backup phase with elapsed time, byte count, operation id and outcome, and
 * swallows logging errors so a backup never fails because of them.
 */
package io.github.mivivia.iptvboss.utils.backup;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.concurrent.TimeUnit;

public final class BackupDiagnostics {
    private BackupDiagnostics() {
    }

    /**
     * started must be a System.nanoTime() reading; a start 2,500,000 ns earlier logs elapsedMs=2,
     * since the conversion truncates.
     */
    public static void phase(String phase, long started, long bytes, String operationId, String outcome) {
        try {
            // Skips logging entirely when no main logger is set.
            if (IPTVBoss.getMainLogger() != null) IPTVBoss.getMainLogger()
                    .write("Database backup phase=" + phase + " elapsedMs=" + TimeUnit.NANOSECONDS
                            .toMillis(System.nanoTime() - started) + " bytes=" + bytes + " operationId=" + operationId
                            + " outcome=" + outcome, LogLevel.INFO);
        } catch (RuntimeException ignored) {
            // logging failures are ignored
        }
    }
}
