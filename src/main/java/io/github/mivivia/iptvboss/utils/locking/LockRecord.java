package io.github.mivivia.iptvboss.utils.locking;

/**
 * One lock on the shared database, as stored in a lock file: the owner's random token, the kind
 * of owner ("gui", "nogui", "xcserver-admin", "xcserver-console"), its scope ("sync",
 * "user-management"), the operation it runs, the host and device that hold it, when it was taken,
 * and when its lease runs out unless the owner renews it (both in epoch milliseconds).
 */
public record LockRecord(
        String token,
        String ownerType,
        String scope,
        String operation,
        String host,
        String deviceId,
        long createdAt,
        long expiresAt) {

    public String safeOwnerType() {
        return orUnknown(ownerType);
    }

    public String safeOperation() {
        return orUnknown(operation);
    }

    public String safeHost() {
        return orUnknown(host);
    }

    /**
     * A lease of 0 or less never runs out.
     */
    boolean expiredAt(long now) {
        return expiresAt > 0 && expiresAt <= now;
    }

    LockRecord renewedUntil(long newExpiresAt) {
        return new LockRecord(token, ownerType, scope, operation, host, deviceId, createdAt, newExpiresAt);
    }

    private static String orUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
