package io.github.mivivia.iptvboss.server;

/**
 * Marks an administrator reset requested by -xc-reset-admin for this process. While it is
 * pending, the loaded config has its console password cleared before anyone can read it.
 */
public final class BossAdminResetState {
    private static volatile boolean pending;

    private BossAdminResetState() {
    }

    public static void requestReset() {
        pending = true;
    }

    public static boolean isPending() {
        return pending;
    }
}
