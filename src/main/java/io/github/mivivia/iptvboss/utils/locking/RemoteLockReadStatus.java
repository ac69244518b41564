package io.github.mivivia.iptvboss.utils.locking;

/**
 * What reading the canonical shared cloud lock found: a lock (AVAILABLE), no lock (ABSENT), a
 * lock object that cannot be read (MALFORMED), or no answer because the provider rejected the
 * credentials, is not set up correctly, or could not be reached.
 */
public enum RemoteLockReadStatus {
    AVAILABLE,
    ABSENT,
    MALFORMED,
    UNAVAILABLE_AUTH,
    UNAVAILABLE_CONFIGURATION,
    UNAVAILABLE_IO
}
