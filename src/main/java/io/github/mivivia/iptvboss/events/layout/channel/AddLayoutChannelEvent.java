/*
 * Adds one channel row to the database and to its layout's in-memory maps; undo reverses the same
 * steps in the same order. The channel goes under its type and group, and into the custom number
 * map when that number is above zero. Both directions end with updateGui.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;

/**
 * Adds one new channel (with its id already chosen) to a layout group; undo removes it again.
 * The layout manager's imports into a layout are made of these.
 */
public class AddLayoutChannelEvent extends LayoutChannelEvent {

    public AddLayoutChannelEvent(LayoutChannel channel) {
        this.channel = channel;
        // Numbered at construction so this event sorts before older ones in the handler's queues.
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        IPTVBoss.getDatabase().addNewLayoutChannel(channel);
        Layout layout = IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId());
        if (layout != null) {
            // The map returned is the layout's own, so this put changes the layout directly.
            layout.getHashMapChannels(channel.getType(), channel.getGroupId()).put(channel.getId(), channel);
            if (channel.getCustomChannelNumber() > 0) {
                layout.getCustomChannelNumbers().put(channel.getCustomChannelNumber(), channel);
            }
        }
        updateGui();
    }

    @Override
    public void undo() {
        IPTVBoss.getDatabase().removeLayoutChannel(channel);
        Layout layout = IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId());
        if (layout != null) {
            layout.getHashMapChannels(channel.getType(), channel.getGroupId()).remove(channel.getId());
            if (channel.getCustomChannelNumber() > 0) {
                // The two-argument remove drops the number only while it still maps to this
                // channel.
                layout.getCustomChannelNumbers().remove(channel.getCustomChannelNumber(), channel);
            }
        }
        updateGui();
    }
}
