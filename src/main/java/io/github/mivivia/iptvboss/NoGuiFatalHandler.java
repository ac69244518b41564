package io.github.mivivia.iptvboss;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends a NoGUI run on the first uncaught error of any thread. From then on isFailing is true, so
 * the run stops at its next state check, skips backups and the normal cleanup, and the process
 * exits with status 1 after the fatal cleanup (IPTVBoss.closeFailedNoGui).
 */
final class NoGuiFatalHandler implements Thread.UncaughtExceptionHandler {

    private static final AtomicBoolean failing = new AtomicBoolean();

    private NoGuiFatalHandler() {
    }

    /**
     * Replaces the default handler for uncaught errors of every thread with this one.
     */
    static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new NoGuiFatalHandler());
    }

    static boolean isFailing() {
        return failing.get();
    }

    /**
     * Runs one cleanup step. A failure of the step is recorded and never thrown, so the steps
     * after it still run.
     */
    static void attempt(String label, Runnable step) {
        try {
            step.run();
        } catch (Throwable failure) {
            NoGuiDiagnostics.emergency(label + " failed", failure);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable failure) {
        // Only the first failure starts the fatal path; later ones are recorded alone.
        if (!failing.compareAndSet(false, true)) {
            NoGuiDiagnostics.emergency("Further uncaught error in thread " + thread.getName(), failure);
            return;
        }
        NoGuiDiagnostics.emergency("NoGUI stopped: uncaught error in thread " + thread.getName(), failure);
        attempt("Fatal NoGUI cleanup", IPTVBoss::closeFailedNoGui);
        System.exit(1);
    }
}
