package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Rules of the Layout Editor's channel list that need no JavaFX: when the order may be edited,
 * when channels may be cut or pasted, how a group's orders are renumbered, and which channel
 * number a row shows.
 */
final class LayoutEditorChannelSupport {

    private LayoutEditorChannelSupport() {
    }

    /**
     * The visible order is the real order only with exactly one group selected, no search text
     * and no health or metadata filter. Otherwise dragging rows would save a partial order.
     */
    static boolean isOrderEditingAllowed(int selectedGroupCount, boolean searchActive, boolean filterActive) {
        return selectedGroupCount == 1 && !searchActive && !filterActive;
    }

    /**
     * Cut and paste work on one group at a time, and never on a linked group, whose channels
     * belong to the template layout.
     */
    static boolean canCutOrPaste(int selectedGroupCount, boolean linkedGroupSelected) {
        return selectedGroupCount == 1 && !linkedGroupSelected;
    }

    /**
     * The option applies only to custom sports groups, so every effective group must be one. An
     * empty list gives false.
     */
    static boolean canIgnoreCustomPresentation(List<LayoutGroup> effectiveGroups) {
        if (effectiveGroups == null || effectiveGroups.isEmpty()) {
            return false;
        }
        for (LayoutGroup group : effectiveGroups) {
            if (group == null || !group.isCustomSportsGroup()) {
                return false;
            }
        }
        return true;
    }

    /**
     * New orders for the channels of a group once the excluded ones have left it: the rest keep
     * their relative order and are numbered from 0 without gaps. For example, orders 0, 1, 2, 3
     * with the channel at 1 excluded give 0, 1, 2 for the channels that were at 0, 2 and 3. The map
     * iterates in the new order. A channel that appears twice is numbered once.
     */
    static LinkedHashMap<LayoutChannel, Integer> contiguousOrders(Collection<LayoutChannel> groupChannels,
                                                                  Collection<LayoutChannel> excluded) {
        LinkedHashMap<LayoutChannel, Integer> orders = new LinkedHashMap<>();
        if (groupChannels == null) {
            return orders;
        }
        Set<LayoutChannel> leaving = excluded == null ? Set.of() : new HashSet<>(excluded);
        ArrayList<LayoutChannel> remaining = new ArrayList<>();
        for (LayoutChannel channel : groupChannels) {
            if (channel != null && !leaving.contains(channel) && !remaining.contains(channel)) {
                remaining.add(channel);
            }
        }
        // A stable sort, so channels sharing an order keep the order they were given in.
        remaining.sort(Comparator.comparingInt(LayoutChannel::getOrder));
        int order = 0;
        for (LayoutChannel channel : remaining) {
            orders.put(channel, order++);
        }
        return orders;
    }

    /**
     * The first free order at the end of a group: one past the highest order, or 0 for an empty
     * group.
     */
    static int nextOrder(Collection<LayoutChannel> groupChannels) {
        int next = 0;
        if (groupChannels == null) {
            return next;
        }
        for (LayoutChannel channel : groupChannels) {
            if (channel != null) {
                next = Math.max(next, channel.getOrder() + 1);
            }
        }
        return next;
    }

    /**
     * The number a channel row shows: nothing while channel numbers are off or for a disabled
     * channel, else the custom number when one is set, else the number the layout assigned. An
     * unassigned number (0) shows nothing.
     */
    static String channelNumber(LayoutChannel channel, boolean useChannelNumbers) {
        if (!useChannelNumbers || channel == null || !channel.isEnabled()) {
            return "";
        }
        if (channel.getCustomChannelNumber() > 0) {
            return Integer.toString(channel.getCustomChannelNumber());
        }
        String assigned = channel.getChannelNumber();
        return assigned == null || assigned.equals("0") ? "" : assigned;
    }
}
