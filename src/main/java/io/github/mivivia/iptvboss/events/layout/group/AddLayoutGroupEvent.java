package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds one group to a layout; undo removes it again. A linked layout id other than -1 makes a
 * linked group, which shows the channels of that layout's group.
 */
public class AddLayoutGroupEvent extends LayoutGroupEvent {

    /**
     * A new, enabled group with the next free group id of the layout, no sports settings and the
     * given categories for new channels.
     */
    public AddLayoutGroupEvent(String name, Layout layout, int order, ArrayList<LayoutGroup> returnToGroups,
                               ArrayList<LayoutChannel> returnToChannels, int linkedLayoutId, int linkedGroupId,
                               ArrayList<Category> newChannelCategories, Category.Type type, boolean autoChannelEpg,
                               boolean autoAdvancedEpg, String epgId) {
        this(newGroup(nextGroupId(layout), name, layout.getLayoutId(), order, newChannelCategories, type, autoChannelEpg,
                autoAdvancedEpg, epgId, linkedLayoutId, linkedGroupId), returnToGroups, returnToChannels);
    }

    /**
     * Adds a group built by the caller, whose id the layout does not use yet.
     */
    public AddLayoutGroupEvent(LayoutGroup group, ArrayList<LayoutGroup> returnToGroups, ArrayList<LayoutChannel> returnToChannels) {
        this.layoutGroup = group;
        this.returnToGroups = returnToGroups;
        this.returnToChannels = returnToChannels;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public static LayoutGroup newGroup(int groupId, String name, int layoutId, int order, ArrayList<Category> newChannelCategories,
                                       Category.Type type, boolean autoChannelEpg, boolean autoAdvancedEpg, String epgId,
                                       int linkedLayoutId, int linkedGroupId) {
        ArrayList<Category> categories = newChannelCategories == null ? new ArrayList<>() : newChannelCategories;
        if (linkedLayoutId != -1) {
            return new LinkedLayoutGroup(groupId, name, layoutId, order, true, categories, type, autoChannelEpg,
                    autoAdvancedEpg, epgId, linkedLayoutId, linkedGroupId);
        }
        return new LayoutGroup(groupId, name, layoutId, order, true, categories, type, autoChannelEpg, autoAdvancedEpg,
                epgId, false, new ArrayList<>(), false, false, LayoutGroup.SportsChannelSortPreset.fromStorage("", false),
                false, false, false, false, false, false);
    }

    /**
     * One above the highest group id the layout holds; 1 for a layout without groups.
     */
    public static int nextGroupId(Layout layout) {
        int next = 1;
        List<LayoutGroup> groups = layout.getLayoutGroups();
        for (LayoutGroup group : groups) {
            next = Math.max(next, group.getGroupId() + 1);
        }
        return next;
    }

    @Override
    public void fire() {
        IPTVBoss.getDatabase().addNewLayoutGroup(layoutGroup);
        reloadGroups();
        updateGUI(false);
    }

    @Override
    public void undo() {
        IPTVBoss.getDatabase().removeLayoutGroup(layoutGroup);
        reloadGroups();
        updateGUI(true);
    }
}
