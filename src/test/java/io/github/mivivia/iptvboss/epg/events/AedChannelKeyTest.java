/*
 * Checks that AedChannelKey gives the same key for a Channel and for an AedChannelAssignment when
 * their source id, type and channel key match, a different key once the source id differs, and
 * null for a channel without a channel key. The assignment carries source 3, type name "LIVE" and
 * key "1001", matching the channel set up above it.
 */
package io.github.mivivia.iptvboss.epg.events;

import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AedChannelKeyTest {

    @Test
    void keyOfAChannelMatchesTheKeyOfItsAssignment() {
        Channel channel = new Channel();
        channel.setSourceId(3);
        channel.setType(Category.Type.LIVE);
        channel.setChannelKey("1001");
        AedChannelAssignment assignment = new AedChannelAssignment(3, "LIVE", "1001", null, "aed", "aed", null, null,
                null, null, AedChannelAssignment.Outcome.PENDING, null, null, null, false, null, 0L);

        assertEquals(AedChannelKey.from(assignment), AedChannelKey.from(channel));
        channel.setSourceId(4);
        assertNotEquals(AedChannelKey.from(assignment), AedChannelKey.from(channel));
        channel.setChannelKey(null);
        assertNull(AedChannelKey.from(channel));
    }
}
