/*
 * Checks that a channel on EPG source -100 outputs its last AED update name, unless that name is
 * blank or the channel is on another EPG source.
 */
package io.github.mivivia.iptvboss.sources;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelTest {

    @Test
    void outputNameOfAnAdvancedDummyChannelIsItsLastAedName() {
        Channel channel = new Channel();
        channel.setChannelName("ESPN+ 01");
        channel.setTvgid("aed-espn");
        channel.setLastAEDUpdateChannelName("NFL: Jets @ Bills");
        channel.setEpgSourceId(-100);
        assertEquals("NFL: Jets @ Bills", channel.getOutputChannelName(null));

        // A blank AED name (" ") falls back to the channel name.
        channel.setLastAEDUpdateChannelName(" ");
        assertEquals("ESPN+ 01", channel.getOutputChannelName(null));

        channel.setLastAEDUpdateChannelName("NFL: Jets @ Bills");
        // The same AED name is ignored once the EPG source is no longer -100.
        channel.setEpgSourceId(4);
        assertEquals("ESPN+ 01", channel.getOutputChannelName(null));
    }
}
