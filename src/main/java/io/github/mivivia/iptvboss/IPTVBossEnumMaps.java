/*
 * Builds three int tables, once when the class initializes, that turn the ordinal of an
 * access-loss reason, a startup result state or a remote lock read status into a fixed case number
 * starting at 1. Each table is sized from its enum's values(), so every ordinal is a valid index.
 * Any slot never assigned keeps the default 0, which none of the listed constants uses.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

/**
 * Lookup tables from enum ordinals to switch case numbers.
 */
class IPTVBossEnumMaps {
    /**
     * Indexed by RemoteLockReadStatus ordinal; AVAILABLE through UNAVAILABLE_IO map to 1 through
     * 6.
     */
    static final int[] remoteLockReadStatusMap;
    /**
     * Indexed by StartupResult.State ordinal; case numbers follow the order written below, not the
     * enum's declaration order.
     */
    static final int[] startupResultStateMap;
    /**
     * Created at its declaration, which runs before the static block, so the block can fill it
     * right away.
     */
    static final int[] accessLossReasonMap = new int[XCCloudSyncCoordinator.AccessLossReason.values().length];

    // Constants missing from the enum classes at runtime are skipped.
    static {
        // Each constant has its own try, so a missing one leaves only its slot at 0 and the rest
        // still fill; for example, if EXPIRED had ordinal 3, slot 3 would hold 2.
        try {
            accessLossReasonMap[XCCloudSyncCoordinator.AccessLossReason.AUTHORIZATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            accessLossReasonMap[XCCloudSyncCoordinator.AccessLossReason.EXPIRED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            accessLossReasonMap[XCCloudSyncCoordinator.AccessLossReason.PUBLICATION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            accessLossReasonMap[XCCloudSyncCoordinator.AccessLossReason.ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            accessLossReasonMap[XCCloudSyncCoordinator.AccessLossReason.OWNERSHIP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // This blank final must be assigned exactly once before class initialization ends.
        startupResultStateMap = new int[XCCloudSyncCoordinator.StartupResult.State.values().length];
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.READY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.SKIPPED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.OFFLINE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.LOCKED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.DIVERGED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.BLOCKED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.SYNC_RUNNING.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            startupResultStateMap[XCCloudSyncCoordinator.StartupResult.State.BOOTSTRAP_RECOVERY_REQUIRED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Same pattern: sizing from values() keeps the length equal to the number of constants
        // present at runtime.
        remoteLockReadStatusMap = new int[RemoteLockReadStatus.values().length];
        try {
            remoteLockReadStatusMap[RemoteLockReadStatus.AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            remoteLockReadStatusMap[RemoteLockReadStatus.ABSENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            remoteLockReadStatusMap[RemoteLockReadStatus.MALFORMED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            remoteLockReadStatusMap[RemoteLockReadStatus.UNAVAILABLE_AUTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            remoteLockReadStatusMap[RemoteLockReadStatus.UNAVAILABLE_CONFIGURATION.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            remoteLockReadStatusMap[RemoteLockReadStatus.UNAVAILABLE_IO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
