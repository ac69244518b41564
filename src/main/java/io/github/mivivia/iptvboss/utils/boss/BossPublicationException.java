package io.github.mivivia.iptvboss.utils.boss;

/** Publication failure whose message is reported to the user as it is. */
final class BossPublicationException extends IllegalStateException {
    /**
     * finish adds this message to the failure list unchanged.
     */
    BossPublicationException(String message) {
        super(message);
    }
}
