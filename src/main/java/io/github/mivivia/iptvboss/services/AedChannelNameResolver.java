package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Decides which channel names an AED reads, and in which order.
 */
public final class AedChannelNameResolver {

    private AedChannelNameResolver() {
    }

    /**
     * An active lookup name (the custom sports TXT name applied for this match) comes first;
     * without one, a channel that uses a lookup name offers its stored one first. The edited and original channel names follow in the order of the
     * AED's channel name priority; ORIGINAL_CHANNEL_NAME puts the original name first, any other
     * priority (or no AED) the edited name. Names are trimmed, blanks dropped and exact
     * duplicates kept once. For example, a channel "Lakers" originally named "NBA 01" with
     * ORIGINAL_CHANNEL_NAME gives ["NBA 01", "Lakers"].
     */
    public static List<String> getOrderedLookupNames(Channel channel, EpgAdvancedDummyChannel aed) {
        if (channel == null) {
            return new ArrayList<>();
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        String active = channel.getActiveAedLookupChannelName();
        if (active != null && !active.isBlank()) {
            addName(names, active);
        } else if (channel.isUseAedLookupChannelName()) {
            addName(names, channel.getAedLookupChannelName());
        }
        boolean originalFirst = aed != null
                && aed.getChannelNamePriority() == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME;
        if (originalFirst) {
            addName(names, channel.getOrginalChannelName());
            addName(names, channel.getChannelname());
        } else {
            addName(names, channel.getChannelname());
            addName(names, channel.getOrginalChannelName());
        }
        return new ArrayList<>(names);
    }

    private static void addName(LinkedHashSet<String> names, String name) {
        if (name != null && !name.isBlank()) {
            names.add(name.trim());
        }
    }
}
