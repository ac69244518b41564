package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;

/**
 * Removes one channel from its layout; undo puts the same channel (same id, group, order and
 * settings) back.
 */
public class RemoveLayoutChannelEvent extends LayoutChannelEvent {

    /**
     * Set when the channel is cut to the clipboard: a paste follows and sets the editor's
     * selection, so the removal leaves the selection alone.
     */
    private final boolean clipboard;

    public RemoveLayoutChannelEvent(LayoutChannel channel, boolean clipboard) {
        this.channel = channel;
        this.clipboard = clipboard;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        IPTVBoss.getDatabase().removeLayoutChannel(channel);
        Layout layout = IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId());
        if (layout != null) {
            layout.getHashMapChannels(channel.getType(), channel.getGroupId()).remove(channel.getId());
            if (channel.getCustomChannelNumber() > 0) {
                layout.getCustomChannelNumbers().remove(channel.getCustomChannelNumber(), channel);
            }
        }
        if (!clipboard) {
            updateGui();
        }
    }

    @Override
    public void undo() {
        IPTVBoss.getDatabase().addNewLayoutChannel(channel);
        Layout layout = IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId());
        if (layout != null) {
            layout.getHashMapChannels(channel.getType(), channel.getGroupId()).put(channel.getId(), channel);
            if (channel.getCustomChannelNumber() > 0) {
                layout.getCustomChannelNumbers().put(channel.getCustomChannelNumber(), channel);
            }
        }
        updateGui();
    }
}
