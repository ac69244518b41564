/*
 * Exercises ProgressWaitHandler's shutdown handshake. Each producer registers with flags and an
 * optional cancel callback and gets an Ownership back, which it releases with a final state. A
 * lifecycle listener receives a snapshot at each start and end. After markShutdownPending,
 * producers registered like the refresh are refused while others are still accepted, and
 * tryBeginShutdown succeeds only once that blocking work is released. After a failed shutdown, the
 * handler either keeps refusing or reopens.
 */
package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressWaitHandlerTest {

    @Test
    void shutdownWaitsForBlockingWorkAndRefusesNewBlockingWork() {
        ProgressWaitHandler handler = new ProgressWaitHandler();
        List<ProgressWaitHandler.OperationSnapshot> lifecycle = new ArrayList<>();
        handler.setLifecycleListener(lifecycle::add);
        AtomicBoolean cancelled = new AtomicBoolean();
        // requestCancellationForShutdown later runs this callback, and the returned Ownership is
        // the only handle that ends the operation.
        ProgressWaitHandler.Ownership refresh = handler.registerProducer("refresh", false, true, true, () -> cancelled.set(true));
        assertNotNull(refresh);
        assertTrue(handler.inProgress());
        // A registered producer counts as in progress, yet this one does not count as
        // GUI-blocking.
        assertFalse(handler.hasGuiBlockingOperations());

        handler.markShutdownPending();
        // Once shutdown is pending, a producer registered with the same second flag as the refresh
        // gets null instead of an Ownership.
        assertNull(handler.registerProducer("late refresh", false, true, false, null));
        // Work that does not block shutdown is still accepted, like the shutdown worker itself.
        ProgressWaitHandler.Ownership closing = handler.registerProducer("closing", true, false, false, null);
        assertNotNull(closing);
        // Shutdown cannot begin while the refresh still holds its ownership.
        assertFalse(handler.tryBeginShutdown());

        // Cancellation only runs the refresh's callback; the refresh must still release before
        // shutdown can begin.
        handler.requestCancellationForShutdown();
        assertTrue(cancelled.get());
        refresh.release(ProgressWaitHandler.LifecycleState.SUCCEEDED);
        refresh.release(ProgressWaitHandler.LifecycleState.FAILED);
        assertTrue(handler.tryBeginShutdown());
        // Only the first call succeeds; a second call returns false even though nothing blocks any
        // more.
        assertFalse(handler.tryBeginShutdown());

        closing.release(ProgressWaitHandler.LifecycleState.SUCCEEDED);
        // The closing worker kept inProgress true until its own release, although it never held
        // shutdown back.
        assertFalse(handler.inProgress());
        // Two starts and two ends; the second release of the same operation is ignored.
        assertEquals(4, lifecycle.size());
        // The events arrive as refresh start, closing start, refresh end and closing end, so index
        // 2 is the refresh's first release, SUCCEEDED.
        assertEquals(ProgressWaitHandler.LifecycleState.SUCCEEDED, lifecycle.get(2).state());
    }

    @Test
    void aFailedShutdownEitherReopensOrKeepsRefusing() {
        ProgressWaitHandler handler = new ProgressWaitHandler();
        handler.markShutdownPending();
        // With no work registered, shutdown can begin as soon as it is pending.
        assertTrue(handler.tryBeginShutdown());
        // retainShutdownBlockForRetry keeps registration closed and lets tryBeginShutdown succeed
        // again for another attempt.
        handler.retainShutdownBlockForRetry();
        assertNull(handler.registerProducer("work", false, true, false, null));
        assertTrue(handler.tryBeginShutdown());
        // resetShutdownAfterFailure clears the pending state instead, so ordinary work registers
        // again.
        handler.resetShutdownAfterFailure();
        assertNotNull(handler.registerProducer("work", false, true, false, null));
    }
}
