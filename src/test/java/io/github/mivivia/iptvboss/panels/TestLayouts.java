/*
 * Supplies the in-memory layout and the group, channel and source builders that the panel tests
 * share. MemoryLayout keeps groups in a LinkedHashMap, each with its channel list, and answers the
 * Layout lookups from that map, so group and channel order in assertions follows the order of add
 * calls.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A layout held in memory (the real one reads its groups and channels from the database), and
 * builders for groups and channels.
 */
final class TestLayouts {

    private TestLayouts() {
    }

    static final class MemoryLayout extends Layout {
        /**
         * Keyed by the group object, so lookups by group rely on the equals and hashCode of
         * LayoutGroup. The LinkedHashMap keeps groups in the order they were added.
         */
        private final Map<LayoutGroup, ArrayList<LayoutChannel>> groups = new LinkedHashMap<>();

        MemoryLayout(int id, String name) {
            super(id, name);
        }

        /**
         * Adding a group that is already present replaces its channel list. The returned layout
         * lets add calls chain.
         */
        MemoryLayout add(LayoutGroup group, LayoutChannel... channels) {
            groups.put(group, new ArrayList<>(List.of(channels)));
            return this;
        }

        @Override
        public ArrayList<LayoutGroup> getLayoutGroups() {
            // Returns a new list each time, so changes to it leave the layout untouched.
            return new ArrayList<>(groups.keySet());
        }

        @Override
        public LayoutGroup getLayoutGroup(int groupId) {
            // Returns the first group with that id, or null when none matches, as the broken link
            // case needs.
            return groups.keySet().stream().filter(group -> group.getGroupId() == groupId).findFirst().orElse(null);
        }

        @Override
        public ArrayList<LayoutChannel> getChannels(SelectionType selectionType, LayoutGroup group) {
            // CATEGORY returns a copy of one group's channels, which is empty for an unknown
            // group. Any other selection type returns every channel of every group and ignores the
            // group argument.
            if (selectionType == SelectionType.CATEGORY) {
                return new ArrayList<>(groups.getOrDefault(group, new ArrayList<>()));
            }
            ArrayList<LayoutChannel> all = new ArrayList<>();
            groups.values().forEach(all::addAll);
            return all;
        }
    }

    static LayoutGroup group(int id, int layoutId, String name, Category.Type type, boolean enabled) {
        // The id is passed in two positions, and every flag except enabled and type is fixed.
        return new LayoutGroup(id, name, layoutId, id, enabled, new ArrayList<>(), type, false, false, "",
                false, List.of(), false, false, null, false, false, false, false, true, false);
    }

    static LayoutChannel channel(int id, int layoutId, int groupId, Category.Type type, boolean enabled, int customNumber) {
        // The channel id also serves as its order and as the suffix of its key.
        return new LayoutChannel(id, layoutId, "key" + id, 1, groupId, id, enabled, customNumber, type, "1");
    }

    /**
     * Sets only the type, EPG source id, tvg id and logo of the source channel. The health tests
     * vary these to build mapped, unmapped and logo-less channels.
     */
    static Channel source(Category.Type type, int epgSourceId, String tvgId, String logo) {
        Channel channel = new Channel();
        channel.setType(type);
        channel.setEpgSourceId(epgSourceId);
        channel.setTvgid(tvgId);
        channel.setTvglogo(logo);
        return channel;
    }
}
