/*
 * Immutable record of a refresh request for one channel and requested AED id, carrying its
 * identity, why and how widely to rescan, and retry bookkeeping. Each with* method returns a copy
 * with attemptCount raised by one and lastAttemptAt, lastError and state replaced. sourceId, the
 * channel fields, requestedAedId, requestedAt and runId are kept unchanged.
 */
package io.github.mivivia.iptvboss.epg.events;

public record AedRefreshRequest(
        int sourceId,
        String channelType,
        String channelKey,
        String channelCuid,
        String requestedAedId,
        Reason reason,
        Scope scope,
        long firstSeenAfter,
        long requestedAt,
        String runId,
        int attemptCount,
        long lastAttemptAt,
        String lastError,
        long firstNoMatchAt,
        State state
) {

    /**
     * withNoMatch and withPromotionRetry both reset scope to FULL_CONFIGURED_WINDOW and
     * firstSeenAfter to 0L.
     */
    public enum Scope {
        INITIAL_CONFIGURED_SCAN,
        INCREMENTAL_NEW_EVENTS,
        INCREMENTAL_CHANGED_EVENTS,
        FULL_CONFIGURED_WINDOW
    }

    public enum Reason {
        INITIAL_ASSIGNMENT,
        NO_MATCH_RETRY,
        FALLBACK_PROMOTION,
        SOURCE_NAME_CHANGED,
        AED_ASSIGNMENT_CHANGED,
        LOOKUP_NAME_CHANGED,
        TXT_LOOKUP_RECOVERY,
        MATCHING_CONFIG_CHANGED,
        OUTPUT_STALE,
        HARD_NO_EVENT
    }

    public enum State {
        PENDING,
        ELIGIBLE,
        EXHAUSTED,
        HARD_NO_EVENT
    }

    /**
     * Keeps reason and scope, stores the error text in lastError, and sets state back to PENDING
     * whatever it was before.
     */
    public AedRefreshRequest withAttemptFailure(long attemptedAt, String error) {
        return new AedRefreshRequest(
                sourceId,
                channelType,
                channelKey,
                channelCuid,
                requestedAedId,
                reason,
                scope,
                firstSeenAfter,
                requestedAt,
                runId,
                attemptCount + 1,
                attemptedAt,
                error,
                firstNoMatchAt,
                State.PENDING
        );
    }

    /**
     * The String parameter shadows the reason component, so it is written into lastError while
     * this.reason keeps the enum. Example: an attempt count of 2 becomes 3 with state PENDING.
     */
    public AedRefreshRequest withDeferred(long attemptedAt, String reason) {
        return new AedRefreshRequest(
                sourceId,
                channelType,
                channelKey,
                channelCuid,
                requestedAedId,
                this.reason,
                scope,
                firstSeenAfter,
                requestedAt,
                runId,
                attemptCount + 1,
                attemptedAt,
                reason,
                firstNoMatchAt,
                State.PENDING
        );
    }

    /**
     * Switches to NO_MATCH_RETRY, clears lastError and records noMatchStartedAt as firstNoMatchAt;
     * the caller decides retryState.
     */
    public AedRefreshRequest withNoMatch(long scannedAt, long noMatchStartedAt, State retryState) {
        return new AedRefreshRequest(
                sourceId,
                channelType,
                channelKey,
                channelCuid,
                requestedAedId,
                Reason.NO_MATCH_RETRY,
                Scope.FULL_CONFIGURED_WINDOW,
                0L,
                requestedAt,
                runId,
                attemptCount + 1,
                scannedAt,
                null,
                noMatchStartedAt,
                retryState
        );
    }

    /**
     * Unlike the other copies, stamps lastAttemptAt from the system clock instead of a passed
     * time, and resets firstNoMatchAt to 0L.
     */
    public AedRefreshRequest withPromotionRetry(State retryState) {
        return new AedRefreshRequest(
                sourceId,
                channelType,
                channelKey,
                channelCuid,
                requestedAedId,
                Reason.FALLBACK_PROMOTION,
                Scope.FULL_CONFIGURED_WINDOW,
                0L,
                requestedAt,
                runId,
                attemptCount + 1,
                System.currentTimeMillis(),
                null,
                0L,
                retryState
        );
    }
}
