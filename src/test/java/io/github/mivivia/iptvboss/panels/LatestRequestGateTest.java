package io.github.mivivia.iptvboss.panels;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LatestRequestGateTest {

    @Test
    void onlyTheNewestRequestIsCurrentUntilInvalidated() {
        LatestRequestGate gate = new LatestRequestGate();
        long first = gate.next();
        long second = gate.next();

        assertFalse(gate.isCurrent(first));
        assertTrue(gate.isCurrent(second));

        gate.invalidate();
        assertFalse(gate.isCurrent(second));
        assertTrue(gate.isCurrent(gate.next()));
    }
}
