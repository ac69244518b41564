package io.github.mivivia.iptvboss;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the release check off the FX thread. The result fails when the check throws, finds nothing
 * or takes longer than the timeout, so startup never waits on an unreachable update site for more
 * than that.
 */
final class StartupUpdateCheck {

    private StartupUpdateCheck() {
    }

    static CompletableFuture<StartupUpdateRelease> run(Callable<StartupUpdateRelease> check, Duration timeout) {
        CompletableFuture<StartupUpdateRelease> result = new CompletableFuture<>();
        // A daemon thread, so a check that hangs never keeps the process alive.
        Thread worker = new Thread(() -> {
            try {
                StartupUpdateRelease latest = check.call();
                if (latest == null) {
                    result.completeExceptionally(new IllegalStateException("The update check found no release"));
                } else {
                    result.complete(latest);
                }
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, "startup-update-check");
        worker.setDaemon(true);
        worker.start();
        return result.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
