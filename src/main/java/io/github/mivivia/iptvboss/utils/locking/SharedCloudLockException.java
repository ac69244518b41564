package io.github.mivivia.iptvboss.utils.locking;

/**
 * The shared cloud lock could not be taken or verified. The code names the reason (for example
 * "remote_writer_active"), and retryable tells whether trying again later can succeed.
 */
public class SharedCloudLockException extends RuntimeException {

    private final String code;
    private final boolean retryable;

    public SharedCloudLockException(String code, String message, boolean retryable) {
        this(code, message, retryable, null);
    }

    public SharedCloudLockException(String code, String message, boolean retryable, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.retryable = retryable;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + code + (retryable ? ", retryable" : "") + "]: " + getMessage();
    }
}
