package io.github.mivivia.iptvboss.utils.locking;

/**
 * One read of the canonical shared cloud lock. The lock state is known only when the read found a
 * lock or found none; a malformed lock or an unreachable provider leaves it unknown. The failure
 * message is never null.
 */
public record RemoteLockReadResult(RemoteLockReadStatus status, LockRecord lockRecord, String failureMessage) {

    public static RemoteLockReadResult absent() {
        return new RemoteLockReadResult(RemoteLockReadStatus.ABSENT, null, "");
    }

    static RemoteLockReadResult available(LockRecord lockRecord) {
        return new RemoteLockReadResult(RemoteLockReadStatus.AVAILABLE, lockRecord, "");
    }

    public static RemoteLockReadResult unavailable(RemoteLockReadStatus status, String failureMessage) {
        return new RemoteLockReadResult(status, null, failureMessage == null ? "" : failureMessage);
    }

    public boolean stateKnown() {
        return status == RemoteLockReadStatus.AVAILABLE || status == RemoteLockReadStatus.ABSENT;
    }
}
