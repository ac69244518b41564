package io.github.mivivia.iptvboss.epg.events;

import io.github.mivivia.iptvboss.sources.Channel;

/**
 * Identity of one source channel in the AED tables: source id, channel type (enum name) and
 * channel key. A key built from a channel equals one built from that channel's assignment.
 */
public record AedChannelKey(int sourceId, String channelType, String channelKey) {

    /**
     * Returns null when the channel has no AED identity (no channel, type or channel key).
     */
    public static AedChannelKey from(Channel channel) {
        if (channel == null || channel.getType() == null || channel.getChannelKey() == null) {
            return null;
        }
        return new AedChannelKey(channel.getSourceId(), channel.getType().name(), channel.getChannelKey());
    }

    public static AedChannelKey from(AedChannelAssignment assignment) {
        if (assignment == null) {
            return null;
        }
        return new AedChannelKey(assignment.sourceId(), assignment.channelType(), assignment.channelKey());
    }
}
