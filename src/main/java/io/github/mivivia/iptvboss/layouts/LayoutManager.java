package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.channel.AddLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.AddLayoutGroupEvent;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import javafx.application.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds the loaded layouts and answers for them: layouts by id, the layout and group of a layout
 * channel, linked groups, new and copied layouts, imports into a layout (as undoable events), and
 * the updates a source sync calls for.
 */
public class LayoutManager {

    private final ArrayList<Layout> layouts = new ArrayList<>();

    /**
     * The held list itself.
     */
    public ArrayList<Layout> getLayouts() {
        return layouts;
    }

    public Layout getLayout(int layoutId) {
        for (Layout layout : layouts) {
            if (layout.getLayoutId() == layoutId) {
                return layout;
            }
        }
        return null;
    }

    public Layout getLayout(LayoutChannel channel) {
        return getLayout(channel.getLayoutId());
    }

    /**
     * The group a layout channel sits in, or null when its layout or group is gone.
     */
    public LayoutGroup getLayoutGroup(LayoutChannel channel) {
        Layout layout = getLayout(channel.getLayoutId());
        return layout == null ? null : layout.getLayoutGroup(channel.getGroupId());
    }

    /**
     * Registers a layout loaded from the database.
     */
    public void addLayout(Layout layout) {
        layouts.add(layout);
    }

    /**
     * Stores a new layout with its channel and group tables and registers it. The default user
     * (user 1), when there is one, is published the layout.
     */
    public void addNewLayout(Layout layout) {
        Database database = IPTVBoss.getDatabase();
        if (database.getUser(1) != null) {
            layout.addEnabledUser(1);
        }
        database.addNewLayout(layout);
        database.createLayoutChannelsTable(layout);
        database.createLayoutGroupsTable(layout);
        layouts.add(layout);
        layout.loadGroups();
        layout.loadChannels();
        showInLayoutManager(layout);
    }

    /**
     * One above the highest layout id held; 1 when there is none.
     */
    public int getNextLayoutId() {
        int next = 1;
        for (Layout layout : layouts) {
            next = Math.max(next, layout.getLayoutId() + 1);
        }
        return next;
    }

    public void removeLayout(Layout layout) {
        layouts.remove(layout);
        IPTVBoss.getDatabase().removeLayout(layout);
    }

    /**
     * Adds a copy of a layout under a new id and name: the same settings, users, groups and
     * channels, with output files named after the new name and no cloud links yet.
     */
    public void copyLayout(String name, Layout source) {
        Layout copy = new Layout(getNextLayoutId(), name, source.isCloudSyncEnabled(), source.isUploadRawEPG(),
                source.isUploadZippedEPG(), name + ".m3u", name + ".xml", source.getCloudFolder(), "", "", "", "", "", "",
                source.isEnabled(), layouts.size(), source.getOutputDirectory(), source.isUseCustomOutputDirectory(),
                new ArrayList<>(source.getEnabledUsersArray()), source.isOutputLayoutEpg(), source.getStartingChannelNumber(),
                new ArrayList<>(source.getNewSourceCategories()), new ArrayList<>(source.getM3uOutputTags()),
                source.isPreferGzippedEpgInM3u(), source.isM3UEnabled(), source.isXCEnabled(), source.getDaysToKeep(),
                source.isEpgOverride(),
                new ArrayList<>(source.getComponents(EpgSections.TITLE)),
                new ArrayList<>(source.getComponents(EpgSections.DESCRIPTION)),
                new ArrayList<>(source.getComponents(EpgSections.TO_REMOVE)));
        copy.setCleanupEmptyGroupsOnSync(source.isCleanupEmptyGroupsOnSync());
        copy.setStreamPriority(source.getStreamPriority());
        Database database = IPTVBoss.getDatabase();
        database.addNewLayout(copy);
        database.createLayoutChannelsTable(copy);
        database.createLayoutGroupsTable(copy);
        for (LayoutGroup group : source.getLayoutGroups()) {
            database.addNewLayoutGroup(copyGroup(group, copy.getLayoutId(), group.getGroupId(), group.getOrder(), false));
        }
        for (LayoutChannel channel : source.getChannels(SelectionType.TOTAL, null)) {
            LayoutChannel copied = copyChannel(channel, channel.getId(), copy.getLayoutId(), channel.getGroupId(),
                    channel.getOrder(), channel.getType());
            copied.setCustomChannelNumber(channel.getCustomChannelNumber());
            database.addNewLayoutChannel(copied);
        }
        layouts.add(copy);
        copy.loadGroups();
        copy.loadChannels();
        copy.assignChannelNumbers();
        showInLayoutManager(copy);
    }

    /**
     * Lists the layout manager's layouts again with the new one selected, when the GUI is up.
     */
    private void showInLayoutManager(Layout layout) {
        if (IPTVBoss.getLayoutsGUIPane() != null) {
            Platform.runLater(() -> IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(new ArrayList<>(List.of(layout))));
        }
    }

    /**
     * Whether a group of any layout is linked to this one.
     */
    public boolean isTemplateItem(LayoutGroup group) {
        return !getLinkedLayoutGroups(group).isEmpty();
    }

    /**
     * The linked groups, across all layouts, that show this group's channels.
     */
    public ArrayList<LayoutGroup> getLinkedLayoutGroups(LayoutGroup group) {
        ArrayList<LayoutGroup> linked = new ArrayList<>();
        for (Layout layout : layouts) {
            for (LayoutGroup candidate : layout.getLayoutGroups()) {
                if (candidate instanceof LinkedLayoutGroup link && link.getLinkedLayoutId() == group.getLayoutId()
                        && link.getLinkedGroupId() == group.getGroupId()) {
                    linked.add(candidate);
                }
            }
        }
        return linked;
    }

    // ----- after a source sync -----

    /**
     * Brings every layout up to date with its sources: categories the syncs found for the first
     * time become groups in layouts that take new categories of their source; channels the syncs
     * added join the groups that take new channels of their category; channels whose source or
     * source channel is gone are removed, and those whose stream moved to another category follow
     * it (a source loaded in safe mode is not checked); then the channels are numbered again.
     */
    public void updateLayouts() {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        Database database = IPTVBoss.getDatabase();
        HashMap<Integer, ArrayList<Category>> newCategories = new HashMap<>();
        HashMap<Integer, ArrayList<Channel>> newChannels = new HashMap<>();
        for (Source source : sourceManager.getSources()) {
            newCategories.put(source.getSourceId(), source.takeNewCategories());
            newChannels.put(source.getSourceId(), source.takeNewChannels());
        }
        for (Layout layout : layouts) {
            boolean groupsChanged = false;
            for (Integer sourceId : layout.getNewSourceCategories()) {
                for (Category category : newCategories.getOrDefault(sourceId, new ArrayList<>())) {
                    if (!category.isIncluded() || layout.getLayoutGroupByName(category.getName(), category.getType()) != null) {
                        continue;
                    }
                    ArrayList<Category> linked = new ArrayList<>();
                    linked.add(category);
                    database.addNewLayoutGroup(AddLayoutGroupEvent.newGroup(AddLayoutGroupEvent.nextGroupId(layout),
                            category.getName(), layout.getLayoutId(), nextGroupOrder(layout, category.getType()), linked,
                            category.getType(), false, false, "", -1, -1));
                    layout.loadGroups();
                    groupsChanged = true;
                }
            }

            boolean channelsChanged = false;
            int nextChannelId = -1;
            for (LayoutGroup group : layout.getLayoutGroups()) {
                if (group instanceof LinkedLayoutGroup) {
                    continue;
                }
                for (Category category : group.getNewChannelCategories()) {
                    for (Channel channel : newChannels.getOrDefault(category.getSourceId(), new ArrayList<>())) {
                        if (channel.getType() != category.getType() || channel.getType() != group.getType()
                                || !Objects.equals(channel.getCategoryId(), category.getId())
                                || holdsChannel(layout.getChannels(SelectionType.CATEGORY, group), channel)) {
                            continue;
                        }
                        if (nextChannelId == -1) {
                            nextChannelId = database.findNextLayoutChannelId(layout.getLayoutId());
                        }
                        LayoutChannel added = new LayoutChannel(nextChannelId++, layout.getLayoutId(), channel.getChannelKey(),
                                channel.getSourceId(), group.getGroupId(), nextChannelOrder(layout, group), true, -1,
                                channel.getType(), channel.getCategoryId());
                        database.addNewLayoutChannel(added);
                        layout.getHashMapChannels(added.getType(), added.getGroupId()).put(added.getId(), added);
                        channelsChanged = true;
                    }
                }
            }

            for (LayoutChannel channel : layout.getChannels(SelectionType.TOTAL, null)) {
                Source source = sourceManager.getSource(channel.getSourceId());
                if (source != null && source.isSafeMode()) {
                    continue;
                }
                Channel sourceChannel = source == null ? null
                        : source.getChannel(channel.getType(), channel.getChannelKey(), channel.getCategoryId());
                if (sourceChannel == null) {
                    database.removeLayoutChannel(channel);
                    channelsChanged = true;
                } else if (!Objects.equals(sourceChannel.getCategoryId(), channel.getCategoryId())) {
                    // The provider moved the stream to another category; the layout channel follows.
                    channel.setCategoryId(sourceChannel.getCategoryId());
                    database.updateLayoutChannel(channel);
                }
            }
            if (channelsChanged || groupsChanged) {
                layout.loadChannels();
            }
            layout.assignChannelNumbers();
        }
    }

    /**
     * Updates the layouts, then removes the groups left without channels from the layouts that
     * clean up empty groups on sync. Linked groups and groups other groups link to are kept.
     */
    public void cleanupEmptyLayoutGroupsOnSync() {
        updateLayouts();
        Database database = IPTVBoss.getDatabase();
        for (Layout layout : layouts) {
            if (!layout.isCleanupEmptyGroupsOnSync()) {
                continue;
            }
            boolean removed = false;
            for (LayoutGroup group : layout.getLayoutGroups()) {
                if (group instanceof LinkedLayoutGroup || isTemplateItem(group)
                        || !layout.getChannels(SelectionType.CATEGORY, group).isEmpty()) {
                    continue;
                }
                database.removeLayoutGroup(group);
                removed = true;
            }
            if (removed) {
                layout.loadGroups();
                layout.assignChannelNumbers();
            }
        }
    }

    // ----- imports into a layout -----

    /**
     * Events that add every included category of a source as a group with its channels.
     */
    public ArrayList<IPTVBossEvent> addSourceToLayout(Source source, Layout layout, boolean linkNewChannels,
                                                     boolean dontAllowCopies, int index, boolean alphabetizeGroups,
                                                     boolean alphabetize) {
        ArrayList<Category> categories = new ArrayList<>();
        for (Category.Type type : Category.Type.values()) {
            categories.addAll(source.getEnabledCategories(type));
        }
        return addGroupsToLayout(categories, layout, linkNewChannels, dontAllowCopies, index, alphabetizeGroups, alphabetize);
    }

    /**
     * Events that add each category as a new group, named after it, holding the category's
     * channels. With linkNewChannels the group also takes the category's future new channels.
     * Groups go after the layout's groups of their type (from index on, when index is not -1).
     */
    public ArrayList<IPTVBossEvent> addGroupsToLayout(List<Category> categories, Layout layout, boolean linkNewChannels,
                                                     boolean dontAllowCopies, int index, boolean alphabetizeGroups,
                                                     boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<Category> ordered = new ArrayList<>(categories);
        if (alphabetizeGroups) {
            ordered.sort(Comparator.comparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
        }
        Import state = new Import(layout, dontAllowCopies);
        for (Category category : ordered) {
            Source source = IPTVBoss.getSourceManager().getSource(category.getSourceId());
            if (source == null) {
                continue;
            }
            ArrayList<Category> linked = new ArrayList<>();
            if (linkNewChannels) {
                linked.add(category);
            }
            LayoutGroup group = AddLayoutGroupEvent.newGroup(state.nextGroupId(), category.getName(), layout.getLayoutId(),
                    state.nextGroupOrder(category.getType(), index), linked, category.getType(), false, false, "", -1, -1);
            events.add(new AddLayoutGroupEvent(group, new ArrayList<>(), new ArrayList<>()));
            events.addAll(channelEvents(state, group, toChannels(source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType())),
                    -1, alphabetize));
        }
        return events;
    }

    /**
     * Events that add the source channels to a group of the layout, at the given order (shifting
     * the group's later channels) or, with index -1, after its channels. Channels of another type
     * than the group's are left out, and with dontAllowCopies so are channels the layout already
     * holds.
     */
    public ArrayList<IPTVBossEvent> addChannelsToLayout(int groupId, List<Channel> channels, Layout layout,
                                                       boolean dontAllowCopies, int index, Category.Type type,
                                                       boolean alphabetize) {
        LayoutGroup group = layout.getLayoutGroup(groupId);
        if (group == null) {
            return new ArrayList<>();
        }
        return channelEvents(new Import(layout, dontAllowCopies), group, toChannels(channels), index, alphabetize);
    }

    public ArrayList<IPTVBossEvent> addLayoutChannelsToLayout(int groupId, List<LayoutChannel> channels, Layout layout,
                                                             boolean dontAllowCopies, int index, Category.Type type) {
        return addLayoutChannelsToLayout(groupId, channels, layout, dontAllowCopies, index, type, false);
    }

    /**
     * Events that add copies of layout channels (new ids, same source channel, names and
     * settings, no custom number) to a group of the layout, placed as addChannelsToLayout places
     * them.
     */
    public ArrayList<IPTVBossEvent> addLayoutChannelsToLayout(int groupId, List<LayoutChannel> channels, Layout layout,
                                                             boolean dontAllowCopies, int index, Category.Type type,
                                                             boolean alphabetize) {
        LayoutGroup group = layout.getLayoutGroup(groupId);
        if (group == null) {
            return new ArrayList<>();
        }
        ArrayList<Incoming> incoming = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            incoming.add(new Incoming(channel, sourceChannel == null ? null : LayoutChannelNameResolver.resolve(channel, sourceChannel),
                    channel.getChannelKey(), channel.getSourceId(), channel.getType(), channel.getCategoryId()));
        }
        return channelEvents(new Import(layout, dontAllowCopies), group, incoming, index, alphabetize);
    }

    /**
     * Events that add every group of another layout: linked groups pointing at its groups with
     * linkedLayout, otherwise copies of its groups with their channels.
     */
    public ArrayList<IPTVBossEvent> addLayoutToLayout(Layout source, Layout layout, boolean linkedLayout,
                                                     boolean dontAllowCopies, boolean alphabetizeGroups,
                                                     boolean alphabetize) {
        return addLayoutGroupsToLayout(source.getLayoutGroups(), layout, linkedLayout, dontAllowCopies, alphabetizeGroups, alphabetize);
    }

    /**
     * Events that add the groups of other layouts: with linked, each as a linked group showing
     * the original's channels (a linked group links to its own target); otherwise as a copy with
     * copies of its channels.
     */
    public ArrayList<IPTVBossEvent> addLayoutGroupsToLayout(List<LayoutGroup> groups, Layout layout, boolean linked,
                                                           boolean dontAllowCopies, boolean alphabetizeGroups,
                                                           boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutGroup> ordered = new ArrayList<>(groups);
        if (alphabetizeGroups) {
            ordered.sort(Comparator.comparing(LayoutGroup::getName, String.CASE_INSENSITIVE_ORDER));
        } else {
            ordered.sort(LayoutGroup.LayoutGroupOrderComparator);
        }
        Import state = new Import(layout, dontAllowCopies);
        for (LayoutGroup original : ordered) {
            int groupId = state.nextGroupId();
            int order = state.nextGroupOrder(original.getType(), -1);
            if (linked) {
                int targetLayout = original instanceof LinkedLayoutGroup link ? link.getLinkedLayoutId() : original.getLayoutId();
                int targetGroup = original instanceof LinkedLayoutGroup link ? link.getLinkedGroupId() : original.getGroupId();
                LayoutGroup group = AddLayoutGroupEvent.newGroup(groupId, original.getName(), layout.getLayoutId(), order,
                        new ArrayList<>(original.getNewChannelCategories()), original.getType(), original.isAutoChannelEPG(),
                        original.isAutoAdvanceEpg(), original.getEpgid(), targetLayout, targetGroup);
                events.add(new AddLayoutGroupEvent(group, new ArrayList<>(), new ArrayList<>()));
                continue;
            }
            LayoutGroup group = copyGroup(original, layout.getLayoutId(), groupId, order, true);
            events.add(new AddLayoutGroupEvent(group, new ArrayList<>(), new ArrayList<>()));
            Layout originalLayout = getLayout(original.getLayoutId());
            if (originalLayout == null) {
                continue;
            }
            ArrayList<LayoutChannel> originals = originalLayout.getChannels(SelectionType.CATEGORY, original);
            originals.sort(LayoutGroup.LayoutChannelOrderComparator);
            ArrayList<Incoming> incoming = new ArrayList<>();
            for (LayoutChannel channel : originals) {
                Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
                incoming.add(new Incoming(channel, sourceChannel == null ? null : LayoutChannelNameResolver.resolve(channel, sourceChannel),
                        channel.getChannelKey(), channel.getSourceId(), channel.getType(), channel.getCategoryId()));
            }
            events.addAll(channelEvents(state, group, incoming, -1, alphabetize));
        }
        return events;
    }

    /**
     * One channel to import: a layout channel to copy (null for a source channel), its name for
     * sorting and what identifies its source channel.
     */
    private record Incoming(LayoutChannel original, String name, String channelKey, int sourceId, Category.Type type,
                            String categoryId) {
    }

    /**
     * Ids, orders and copies already handed out while one import's events are built, before any
     * of them fires.
     */
    private final class Import {
        private final Layout layout;
        private final boolean dontAllowCopies;
        private int nextGroupId;
        private int nextChannelId = -1;
        private final Map<Category.Type, Integer> nextGroupOrder = new HashMap<>();
        private final Set<String> held = new HashSet<>();

        Import(Layout layout, boolean dontAllowCopies) {
            this.layout = layout;
            this.dontAllowCopies = dontAllowCopies;
            this.nextGroupId = AddLayoutGroupEvent.nextGroupId(layout);
            for (LayoutChannel channel : layout.getChannels(SelectionType.TOTAL, null)) {
                held.add(identity(channel.getSourceId(), channel.getChannelKey(), channel.getType()));
            }
        }

        int nextGroupId() {
            return nextGroupId++;
        }

        int nextGroupOrder(Category.Type type, int index) {
            int next = nextGroupOrder.computeIfAbsent(type, t -> index >= 0 ? index : LayoutManager.nextGroupOrder(layout, t));
            nextGroupOrder.put(type, next + 1);
            return next;
        }

        int nextChannelId() {
            if (nextChannelId == -1) {
                nextChannelId = IPTVBoss.getDatabase().findNextLayoutChannelId(layout.getLayoutId());
            }
            return nextChannelId++;
        }

        /**
         * False when copies are not allowed and the layout (or this import) already holds the
         * source channel; otherwise the channel counts as held from now on.
         */
        boolean take(Incoming channel) {
            boolean added = held.add(identity(channel.sourceId(), channel.channelKey(), channel.type()));
            return added || !dontAllowCopies;
        }

        private String identity(int sourceId, String channelKey, Category.Type type) {
            return sourceId + "|" + type + "|" + channelKey;
        }
    }

    private ArrayList<IPTVBossEvent> channelEvents(Import state, LayoutGroup group, List<Incoming> channels, int index,
                                                   boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<Incoming> ordered = new ArrayList<>();
        for (Incoming channel : channels) {
            if (channel.type() == group.getType()) {
                ordered.add(channel);
            }
        }
        if (alphabetize) {
            ordered.sort(Comparator.comparing(channel -> channel.name() == null ? "" : channel.name(), String.CASE_INSENSITIVE_ORDER));
        }
        ArrayList<Incoming> taken = new ArrayList<>();
        for (Incoming channel : ordered) {
            if (state.take(channel)) {
                taken.add(channel);
            }
        }
        if (taken.isEmpty()) {
            return events;
        }
        int order;
        if (index >= 0) {
            order = index;
            // The group's channels from the insertion point on move down to make room.
            for (LayoutChannel existing : state.layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType())) {
                Channel rawChannel = IPTVBoss.getSourceManager().getChannel(existing);
                if (existing.getOrder() >= index && rawChannel != null) {
                    HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
                    changes.put(LayoutChannelComponent.ORDER, new String[]{Integer.toString(existing.getOrder()),
                            Integer.toString(existing.getOrder() + taken.size())});
                    events.add(new LayoutChannelModifyEvent(existing, changes, rawChannel));
                }
            }
        } else {
            order = nextChannelOrder(state.layout, group);
        }
        for (Incoming channel : taken) {
            events.add(new AddLayoutChannelEvent(copyChannel(channel, state.nextChannelId(), state.layout.getLayoutId(),
                    group.getGroupId(), order++)));
        }
        return events;
    }

    private static ArrayList<Incoming> toChannels(List<Channel> channels) {
        ArrayList<Incoming> incoming = new ArrayList<>();
        for (Channel channel : channels) {
            incoming.add(new Incoming(null, channel.getChannelname(), channel.getChannelKey(), channel.getSourceId(),
                    channel.getType(), channel.getCategoryId()));
        }
        return incoming;
    }

    private static LayoutChannel copyChannel(Incoming channel, int id, int layoutId, int groupId, int order) {
        if (channel.original() != null) {
            return copyChannel(channel.original(), id, layoutId, groupId, order, channel.type());
        }
        return new LayoutChannel(id, layoutId, channel.channelKey(), channel.sourceId(), groupId, order, true, -1,
                channel.type(), channel.categoryId());
    }

    /**
     * A copy of a layout channel under another id, layout, group and order, without its custom
     * number.
     */
    private static LayoutChannel copyChannel(LayoutChannel original, int id, int layoutId, int groupId, int order, Category.Type type) {
        LayoutChannel copy = new LayoutChannel(id, layoutId, original.getChannelKey(), original.getSourceId(), groupId, order,
                original.isEnabled(), -1, type, original.getCategoryId(), original.getNameMode(), original.getCustomName());
        copy.setIgnoreCustomPresentation(original.isIgnoreCustomPresentation());
        copy.setStreamPriority(original.getStreamPriority());
        return copy;
    }

    /**
     * A copy of a group (a linked group stays linked to the same target) under another layout,
     * id and order, with all its settings; with enabled the copy is enabled whatever the
     * original is.
     */
    public static LayoutGroup copyGroup(LayoutGroup original, int layoutId, int groupId, int order, boolean enabled) {
        boolean isEnabled = enabled || original.isEnabled();
        ArrayList<Category> categories = new ArrayList<>(original.getNewChannelCategories());
        LayoutGroup copy;
        if (original instanceof LinkedLayoutGroup link) {
            copy = new LinkedLayoutGroup(groupId, original.getName(), layoutId, order, isEnabled, categories, original.getType(),
                    original.isAutoChannelEPG(), original.isAutoAdvanceEpg(), original.getEpgid(), link.getLinkedLayoutId(),
                    link.getLinkedGroupId());
        } else {
            copy = new LayoutGroup(groupId, original.getName(), layoutId, order, isEnabled, categories, original.getType(),
                    original.isAutoChannelEPG(), original.isAutoAdvanceEpg(), original.getEpgid(), original.isCustomSportsGroup(),
                    new ArrayList<>(original.getFavoriteTeams()), original.isRemoveInactiveChannels(), original.isTeamChannelsFirst(),
                    original.getSportsSortPreset(), original.isIncludeAwayTeamChannels(), original.isSortByStartTime(),
                    original.isOnlyEventsWithin24(), original.isOnlyTodaysEvents(), original.isEndedEventsLast(),
                    original.isTreatTeamChannelsAsEvents());
            copy.setSportsSortOrder(original.getSportsSortOrderString());
            copy.setSportsNamePrefix(original.getSportsNamePrefix());
            copy.setSportsNamePadding(original.getSportsNamePadding());
            copy.setSportsLogoSet(original.getSportsLogoSet());
            copy.setSportsLogoTemplate(original.getSportsLogoTemplate());
            copy.setOverrideAedName(original.isOverrideAedName());
            copy.setOverrideAedLogo(original.isOverrideAedLogo());
            copy.setExcludeLinearChannels(original.isExcludeLinearChannels());
            copy.setSportsExclusionsEnabled(original.isSportsExclusionsEnabled());
            copy.setSportsExclusionsString(original.getSportsExclusionsString());
        }
        copy.setIgnoreEmptyGroupHealth(original.isIgnoreEmptyGroupHealth());
        copy.setIgnoreMissingEpgMappingHealth(original.isIgnoreMissingEpgMappingHealth());
        copy.setIgnoreMissingLogosHealth(original.isIgnoreMissingLogosHealth());
        copy.setStreamPriority(original.getStreamPriority());
        return copy;
    }

    private static boolean holdsChannel(List<LayoutChannel> channels, Channel channel) {
        for (LayoutChannel layoutChannel : channels) {
            if (layoutChannel.getSourceId() == channel.getSourceId() && layoutChannel.getType() == channel.getType()
                    && Objects.equals(layoutChannel.getChannelKey(), channel.getChannelKey())) {
                return true;
            }
        }
        return false;
    }

    private static int nextGroupOrder(Layout layout, Category.Type type) {
        int next = 0;
        for (LayoutGroup group : layout.getLayoutGroups(type)) {
            next = Math.max(next, group.getOrder() + 1);
        }
        return next;
    }

    private static int nextChannelOrder(Layout layout, LayoutGroup group) {
        int next = 0;
        for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, group)) {
            next = Math.max(next, channel.getOrder() + 1);
        }
        return next;
    }
}
