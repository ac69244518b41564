/*
 * Unit tests for the static helpers of LayoutEditorChannelSupport. They cover renumbering the
 * channels left after some are removed, picking the next free order, when order editing and cut or
 * paste are allowed, when a custom group presentation may be ignored, and which channel number the
 * editor shows.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Category;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static io.github.mivivia.iptvboss.panels.TestLayouts.channel;
import static io.github.mivivia.iptvboss.panels.TestLayouts.group;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayoutEditorChannelSupportTest {

    /**
     * Builds a live channel in layout 1 and group 10 where only the id and the order vary, so the
     * renumbering test can leave gaps in the order values.
     */
    private static LayoutChannel at(int id, int order) {
        return new LayoutChannel(id, 1, "key" + id, 1, 10, order, true, 0, Category.Type.LIVE, "1");
    }

    @Test
    void remainingChannelsAreRenumberedFromZeroInTheirOrder() {
        LayoutChannel a = at(1, 0);
        LayoutChannel b = at(2, 1);
        LayoutChannel c = at(3, 2);
        LayoutChannel d = at(4, 5);

        // The input comes in as d, b, a, c, and b is removed. The keys come back sorted by old
        // order 0, 2, 5 as a, c, d and get 0, 1, 2, so the returned map's iteration order is part
        // of the result.
        Map<LayoutChannel, Integer> orders = LayoutEditorChannelSupport.contiguousOrders(new ArrayList<>(List.of(d, b, a, c)), List.of(b));

        assertEquals(List.of(a, c, d), new ArrayList<>(orders.keySet()));
        assertEquals(List.of(0, 1, 2), new ArrayList<>(orders.values()));
        // nextOrder is one past the highest order: a has 0 and d has 5, which gives 6. An empty
        // list starts at 0.
        assertEquals(6, LayoutEditorChannelSupport.nextOrder(List.of(a, d)));
        assertEquals(0, LayoutEditorChannelSupport.nextOrder(List.of()));
    }

    @Test
    void editingRulesAndTheShownNumber() {
        // Editing is allowed only in the first case; changing the first argument to 2, or setting
        // the first flag, refuses it.
        assertTrue(LayoutEditorChannelSupport.isOrderEditingAllowed(1, false, false));
        assertFalse(LayoutEditorChannelSupport.isOrderEditingAllowed(2, false, false));
        assertFalse(LayoutEditorChannelSupport.isOrderEditingAllowed(1, true, false));
        assertFalse(LayoutEditorChannelSupport.canCutOrPaste(1, true));

        var sports = group(10, 1, "Sports", Category.Type.LIVE, true);
        sports.setCustomSportsGroup(true);
        // A lone group flagged as a custom sports group may ignore its custom presentation, but
        // adding a plain News group to the selection refuses it.
        assertTrue(LayoutEditorChannelSupport.canIgnoreCustomPresentation(List.of(sports)));
        assertFalse(LayoutEditorChannelSupport.canIgnoreCustomPresentation(List.of(sports, group(11, 1, "News", Category.Type.LIVE, true))));

        LayoutChannel custom = channel(1, 1, 10, Category.Type.LIVE, true, 42);
        custom.setChannelNumber(3);
        LayoutChannel assigned = channel(2, 1, 10, Category.Type.LIVE, true, 0);
        assigned.setChannelNumber(3);
        // A custom number (42) wins over the assigned number 3. Without a custom number, the
        // assigned number shows when the flag is true and an empty string shows when it is false.
        assertEquals("42", LayoutEditorChannelSupport.channelNumber(custom, true));
        assertEquals("3", LayoutEditorChannelSupport.channelNumber(assigned, true));
        assertEquals("", LayoutEditorChannelSupport.channelNumber(assigned, false));
        // A disabled channel shows no number, even with a custom number and the flag set.
        assertEquals("", LayoutEditorChannelSupport.channelNumber(channel(3, 1, 10, Category.Type.LIVE, false, 42), true));
    }
}
