package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.boss.BossExports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One output of the program: its groups and channels, how its M3U and XMLTV files are named and
 * published, which users receive it and how its guide is built. Groups and channels are held in
 * memory once loadGroups and loadChannels have read them from the layout's own tables.
 */
public class Layout implements Serializable {
	private final int layoutId;
	private String name;
	private boolean cloudSyncEnabled;
	private boolean uploadRawEPG;
	private boolean uploadZippedEPG;
	private String m3uFileName;
	private String epgFileName;
	private String cloudFolder;
	private String m3uLink;
	private String tinyURLM3ULink;
	private String epgLink;
	private String tinyURLEPGLink;
	private String epgGZLink;
	private String tinyURLEPGGZLink;
	private boolean enabled;
	private int order;
	private String outputDirectory;
	private boolean useCustomOutputDirectory;
	private ArrayList<Integer> enabledUsersArray;
	private boolean outputLayoutEpg;
	private int startingChannelNumber;
	private ArrayList<Integer> newSourceCategories;
	private ArrayList<M3uOutputTag> m3uOutputTags;
	private boolean preferGzippedEpgInM3u;
	private boolean m3uEnabled;
	private boolean xcEnabled;
	private int daysToKeep;
	private boolean epgOverride;
	private final HashMap<EpgSections, ArrayList<EpgComponent>> components = new HashMap<>();
	private boolean cleanupEmptyGroupsOnSync;
	private boolean bossOutputEnabled;
	private int streamPriority;
	private long lastOutputAttemptAt;
	private long lastOutputSuccessAt;
	private String lastOutputStatus = "never";
	private String lastOutputTypes = "";
	private String lastOutputError = "";

	private HashMap<Category.Type, ArrayList<LayoutGroup>> layoutGroups = new HashMap<>();
	private final ArrayList<Integer> layoutGroupIds = new ArrayList<>();
	private final HashMap<Category.Type, HashMap<Integer, HashMap<Integer, LayoutChannel>>> channels = new HashMap<>();
	private final HashMap<Integer, LayoutChannel> customChannelNumbers = new HashMap<>();

	/**
	 * A new, empty layout: enabled, M3U output on, guide output on, no links, no users and the
	 * title and description built from the programme's own title and description.
	 */
	public Layout(int layoutId, String name) {
		this(layoutId, name, false, true, false, "", "", "", "", "", "", "", "", "", true, 0, "", false,
				new ArrayList<>(), true, 1, new ArrayList<>(), new ArrayList<>(), false, true, false, 0, false,
				new ArrayList<>(List.of(EpgComponent.TITLE)),
				new ArrayList<>(List.of(EpgComponent.DESCRIPTION)), new ArrayList<>());
	}

	public Layout(int layoutId, String name, boolean cloudSyncEnabled, boolean uploadRawEPG, boolean uploadZippedEPG,
			String m3uFileName, String epgFileName, String cloudFolder, String m3uLink, String tinyURLM3ULink,
			String epgLink, String tinyURLEPGLink, String epgGZLink, String tinyURLEPGGZLink, boolean enabled, int order,
			String outputDirectory, boolean useCustomOutputDirectory, ArrayList<Integer> enabledUsersArray,
			boolean outputLayoutEpg, int startingChannelNumber, ArrayList<Integer> newSourceCategories,
			ArrayList<M3uOutputTag> m3uOutputTags, boolean preferGzippedEpgInM3u, boolean m3uEnabled, boolean xcEnabled,
			int daysToKeep, boolean epgOverride, ArrayList<EpgComponent> title, ArrayList<EpgComponent> description,
			ArrayList<EpgComponent> toRemove) {
		this.layoutId = layoutId;
		this.name = name;
		this.cloudSyncEnabled = cloudSyncEnabled;
		this.uploadRawEPG = uploadRawEPG;
		this.uploadZippedEPG = uploadZippedEPG;
		this.m3uFileName = m3uFileName;
		this.epgFileName = epgFileName;
		this.cloudFolder = cloudFolder;
		this.m3uLink = m3uLink;
		this.tinyURLM3ULink = tinyURLM3ULink;
		this.epgLink = epgLink;
		this.tinyURLEPGLink = tinyURLEPGLink;
		this.epgGZLink = epgGZLink;
		this.tinyURLEPGGZLink = tinyURLEPGGZLink;
		this.enabled = enabled;
		this.order = order;
		this.outputDirectory = outputDirectory;
		this.useCustomOutputDirectory = useCustomOutputDirectory;
		this.enabledUsersArray = enabledUsersArray == null ? new ArrayList<>() : enabledUsersArray;
		this.outputLayoutEpg = outputLayoutEpg;
		this.startingChannelNumber = startingChannelNumber;
		this.newSourceCategories = newSourceCategories == null ? new ArrayList<>() : newSourceCategories;
		this.m3uOutputTags = m3uOutputTags == null ? new ArrayList<>() : m3uOutputTags;
		this.preferGzippedEpgInM3u = preferGzippedEpgInM3u;
		this.m3uEnabled = m3uEnabled;
		this.xcEnabled = xcEnabled;
		this.daysToKeep = daysToKeep;
		this.epgOverride = epgOverride;
		this.components.put(EpgSections.TITLE, title == null ? new ArrayList<>() : title);
		this.components.put(EpgSections.DESCRIPTION, description == null ? new ArrayList<>() : description);
		this.components.put(EpgSections.TO_REMOVE, toRemove == null ? new ArrayList<>() : toRemove);
	}

	public int getLayoutId() {
		return layoutId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCloudSyncEnabled() {
		return cloudSyncEnabled;
	}

	public void setCloudSyncEnabled(boolean cloudSyncEnabled) {
		this.cloudSyncEnabled = cloudSyncEnabled;
	}

	public boolean isUploadRawEPG() {
		return uploadRawEPG;
	}

	public void setUploadRawEPG(boolean uploadRawEPG) {
		this.uploadRawEPG = uploadRawEPG;
	}

	public boolean isUploadZippedEPG() {
		return uploadZippedEPG;
	}

	public void setUploadZippedEPG(boolean uploadZippedEPG) {
		this.uploadZippedEPG = uploadZippedEPG;
	}

	public String getM3uFileName() {
		return m3uFileName;
	}

	public void setM3uFileName(String m3uFileName) {
		this.m3uFileName = m3uFileName;
	}

	public String getEpgFileName() {
		return epgFileName;
	}

	public void setEpgFileName(String epgFileName) {
		this.epgFileName = epgFileName;
	}

	public String getCloudFolder() {
		return cloudFolder;
	}

	public void setCloudFolder(String cloudFolder) {
		this.cloudFolder = cloudFolder;
	}

	public String getM3ULink() {
		return m3uLink;
	}

	public void setM3ULink(String m3uLink) {
		this.m3uLink = m3uLink;
	}

	public String getTinyURLM3ULink() {
		return tinyURLM3ULink;
	}

	public void setTinyURLM3ULink(String tinyURLM3ULink) {
		this.tinyURLM3ULink = tinyURLM3ULink;
	}

	public String getEPGLink() {
		return epgLink;
	}

	public void setEPGLink(String epgLink) {
		this.epgLink = epgLink;
	}

	public String getTinyURLEPGLink() {
		return tinyURLEPGLink;
	}

	public void setTinyURLEPGLink(String tinyURLEPGLink) {
		this.tinyURLEPGLink = tinyURLEPGLink;
	}

	public String getEPGGZLink() {
		return epgGZLink;
	}

	public void setEPGGZLink(String epgGZLink) {
		this.epgGZLink = epgGZLink;
	}

	public String getTinyURLEPGGZLink() {
		return tinyURLEPGGZLink;
	}

	public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
		this.tinyURLEPGGZLink = tinyURLEPGGZLink;
	}

	/**
	 * Forgets the published playlist and guide links and their short forms.
	 */
	public void clearCloudLinks() {
		m3uLink = "";
		tinyURLM3ULink = "";
		epgLink = "";
		tinyURLEPGLink = "";
		epgGZLink = "";
		tinyURLEPGGZLink = "";
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public boolean isUseCustomOutputDirectory() {
		return useCustomOutputDirectory;
	}

	public void setUseCustomOutputDirectory(boolean useCustomOutputDirectory) {
		this.useCustomOutputDirectory = useCustomOutputDirectory;
	}

	/**
	 * The numbers of the users this layout is published to.
	 */
	public ArrayList<Integer> getEnabledUsersArray() {
		return enabledUsersArray;
	}

	/**
	 * Adds a user number once; a number already in the list is not added again.
	 */
	public void addEnabledUser(int userNumber) {
		if (!enabledUsersArray.contains(userNumber)) {
			enabledUsersArray.add(userNumber);
		}
	}

	/**
	 * The users this layout is published to that the source manager knows, in list order.
	 */
	public ArrayList<User> getEnabledUsers() {
		ArrayList<User> users = new ArrayList<>();
		if (IPTVBoss.getSourceManager() == null) {
			return users;
		}
		for (Integer userNumber : enabledUsersArray) {
			User user = userNumber == null ? null : IPTVBoss.getSourceManager().getUser(userNumber);
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	public boolean isOutputLayoutEpg() {
		return outputLayoutEpg;
	}

	public void setOutputLayoutEpg(boolean outputLayoutEpg) {
		this.outputLayoutEpg = outputLayoutEpg;
	}

	public int getStartingChannelNumber() {
		return startingChannelNumber;
	}

	public void setStartingChannelNumber(int startingChannelNumber) {
		this.startingChannelNumber = startingChannelNumber;
	}

	/**
	 * The ids of the sources whose new categories are added to this layout as groups.
	 */
	public ArrayList<Integer> getNewSourceCategories() {
		return newSourceCategories;
	}

	public void setNewSourceCategories(ArrayList<Integer> newSourceCategories) {
		this.newSourceCategories = newSourceCategories == null ? new ArrayList<>() : newSourceCategories;
	}

	public ArrayList<M3uOutputTag> getM3uOutputTags() {
		return m3uOutputTags;
	}

	public void setM3uOutputTags(ArrayList<M3uOutputTag> m3uOutputTags) {
		this.m3uOutputTags = m3uOutputTags == null ? new ArrayList<>() : m3uOutputTags;
	}

	public boolean isPreferGzippedEpgInM3u() {
		return preferGzippedEpgInM3u;
	}

	public void setPreferGzippedEpgInM3u(boolean preferGzippedEpgInM3u) {
		this.preferGzippedEpgInM3u = preferGzippedEpgInM3u;
	}

	public boolean isM3UEnabled() {
		return m3uEnabled;
	}

	public void setM3UEnabled(boolean m3uEnabled) {
		this.m3uEnabled = m3uEnabled;
	}

	public boolean isXCEnabled() {
		return xcEnabled;
	}

	public void setXCEnabled(boolean xcEnabled) {
		this.xcEnabled = xcEnabled;
	}

	public int getDaysToKeep() {
		return daysToKeep;
	}

	public void setDaysToKeep(int daysToKeep) {
		this.daysToKeep = daysToKeep;
	}

	public boolean isEpgOverride() {
		return epgOverride;
	}

	public void setEpgOverride(boolean epgOverride) {
		this.epgOverride = epgOverride;
	}

	/**
	 * The programme parts one section of the layout's guide is built from; never null.
	 */
	public ArrayList<EpgComponent> getComponents(EpgSections section) {
		return components.computeIfAbsent(section, key -> new ArrayList<>());
	}

	public boolean isCleanupEmptyGroupsOnSync() {
		return cleanupEmptyGroupsOnSync;
	}

	public void setCleanupEmptyGroupsOnSync(boolean cleanupEmptyGroupsOnSync) {
		this.cleanupEmptyGroupsOnSync = cleanupEmptyGroupsOnSync;
	}

	public boolean isBossOutputEnabled() {
		return bossOutputEnabled;
	}

	public void setBossOutputEnabled(boolean bossOutputEnabled) {
		this.bossOutputEnabled = bossOutputEnabled;
	}

	/**
	 * True when the layout has Boss Player output on and publication is possible now (a Pro
	 * licence, the option on, and Dropbox or Google Drive in use), so M3U output and cloud sync
	 * must stay on.
	 */
	public boolean isBossOutputActive() {
		return bossOutputEnabled && BossExports.publicationEnabled();
	}

	public int getStreamPriority() {
		return streamPriority;
	}

	/**
	 * Null stands for the default, 0.
	 */
	public void setStreamPriority(Integer streamPriority) {
		StreamPriority.validate(streamPriority);
		this.streamPriority = streamPriority == null ? 0 : streamPriority;
	}

	public long getLastOutputAttemptAt() {
		return lastOutputAttemptAt;
	}

	public long getLastOutputSuccessAt() {
		return lastOutputSuccessAt;
	}

	public String getLastOutputStatus() {
		return lastOutputStatus;
	}

	public String getLastOutputTypes() {
		return lastOutputTypes;
	}

	public String getLastOutputError() {
		return lastOutputError;
	}

	public void setOutputMetadata(long lastOutputAttemptAt, long lastOutputSuccessAt, String lastOutputStatus,
			String lastOutputTypes, String lastOutputError) {
		this.lastOutputAttemptAt = lastOutputAttemptAt;
		this.lastOutputSuccessAt = lastOutputSuccessAt;
		this.lastOutputStatus = lastOutputStatus;
		this.lastOutputTypes = lastOutputTypes;
		this.lastOutputError = lastOutputError;
	}

	/**
	 * Reads the layout's groups from its group table, replacing those held.
	 */
	public void loadGroups() {
		layoutGroupIds.clear();
		layoutGroups = IPTVBoss.getDatabase().getLayoutGroups(this);
	}

	/**
	 * Reads the layout's channels from its channel table, replacing those held, and notes the
	 * custom channel numbers they take.
	 */
	public void loadChannels() {
		channels.clear();
		customChannelNumbers.clear();
		for (LayoutChannel channel : IPTVBoss.getDatabase().getLayoutChannels(this)) {
			getHashMapChannels(channel.getType(), channel.getGroupId()).put(channel.getId(), channel);
			if (channel.getCustomChannelNumber() > 0) {
				customChannelNumbers.put(channel.getCustomChannelNumber(), channel);
			}
		}
	}

	/**
	 * The channels held for one group of one type, by channel id, in the order they were added.
	 * The map is the layout's own, so adding to or removing from it changes the layout.
	 */
	public HashMap<Integer, LayoutChannel> getHashMapChannels(Category.Type type, int groupId) {
		return channels.computeIfAbsent(type, key -> new HashMap<>())
				.computeIfAbsent(groupId, key -> new LinkedHashMap<>());
	}

	/**
	 * Stores a changed channel: it replaces the held channel of the same id in its group, and its
	 * row in the layout's channel table is rewritten.
	 */
	public void updateChannel(LayoutChannel channel) {
		getHashMapChannels(channel.getType(), channel.getGroupId()).put(channel.getId(), channel);
		IPTVBoss.getDatabase().updateLayoutChannel(channel);
	}

	/**
	 * The ids of the groups loaded from the layout's table.
	 */
	public ArrayList<Integer> getLayoutGroupIds() {
		return layoutGroupIds;
	}

	/**
	 * Every group of every type.
	 */
	public ArrayList<LayoutGroup> getLayoutGroups() {
		ArrayList<LayoutGroup> groups = new ArrayList<>();
		for (Category.Type type : Category.Type.values()) {
			groups.addAll(getLayoutGroups(type));
		}
		return groups;
	}

	/**
	 * The groups of one type, as a new list; empty when there are none.
	 */
	public ArrayList<LayoutGroup> getLayoutGroups(Category.Type type) {
		ArrayList<LayoutGroup> groups = layoutGroups.get(type);
		return groups == null ? new ArrayList<>() : new ArrayList<>(groups);
	}

	/**
	 * The group with this id, or null.
	 */
	public LayoutGroup getLayoutGroup(int groupId) {
		for (ArrayList<LayoutGroup> groups : layoutGroups.values()) {
			for (LayoutGroup group : groups) {
				if (group.getGroupId() == groupId) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * The group of this type with exactly this name, or null.
	 */
	public LayoutGroup getLayoutGroupByName(String name, Category.Type type) {
		for (LayoutGroup group : getLayoutGroups(type)) {
			if (group.getName() != null && group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * With CATEGORY, the channels of the group; otherwise all of the layout's channels.
	 */
	public ArrayList<LayoutChannel> getChannels(SelectionType selectionType, LayoutGroup group) {
		if (selectionType == SelectionType.CATEGORY && group == null) {
			return new ArrayList<>();
		}
		return selectionType == SelectionType.CATEGORY
				? getChannels(selectionType, group.getGroupId(), group.getType())
				: getChannels(selectionType, -1, null);
	}

	/**
	 * With CATEGORY, the channels of the group with this id and type, in the order they were
	 * added; otherwise all of the layout's channels, by type and group.
	 */
	public ArrayList<LayoutChannel> getChannels(SelectionType selectionType, int groupId, Category.Type type) {
		ArrayList<LayoutChannel> selected = new ArrayList<>();
		if (selectionType == SelectionType.CATEGORY) {
			HashMap<Integer, HashMap<Integer, LayoutChannel>> groups = channels.get(type);
			if (groups != null && groups.get(groupId) != null) {
				selected.addAll(groups.get(groupId).values());
			}
			return selected;
		}
		for (Category.Type channelType : Category.Type.values()) {
			HashMap<Integer, HashMap<Integer, LayoutChannel>> groups = channels.get(channelType);
			if (groups != null) {
				groups.values().forEach(group -> selected.addAll(group.values()));
			}
		}
		return selected;
	}

	/**
	 * Custom channel number to the channel that holds it.
	 */
	public HashMap<Integer, LayoutChannel> getCustomChannelNumbers() {
		return customChannelNumbers;
	}

	/**
	 * Numbers the enabled channels of the enabled groups: groups by type (live, VOD, series), then
	 * order, then name, and channels by order. A channel with a custom number keeps it; the others
	 * count up from the starting number, skipping numbers that a custom channel holds. Channels
	 * left out get 0.
	 * For example, starting at 1 with a custom 2 on the third channel gives 1, 3, 2.
	 */
	public void assignChannelNumbers() {
		customChannelNumbers.clear();
		for (LayoutChannel channel : getChannels(SelectionType.TOTAL, null)) {
			channel.setChannelNumber(0);
			if (channel.getCustomChannelNumber() > 0) {
				customChannelNumbers.put(channel.getCustomChannelNumber(), channel);
			}
		}
		int next = startingChannelNumber;
		for (Category.Type type : Category.Type.values()) {
			ArrayList<LayoutGroup> groups = getLayoutGroups(type);
			Collections.sort(groups);
			groups.sort(LayoutGroup.LayoutGroupOrderComparator);
			for (LayoutGroup group : groups) {
				if (!group.isEnabled()) {
					continue;
				}
				ArrayList<LayoutChannel> groupChannels = getChannels(SelectionType.CATEGORY, group);
				groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
				for (LayoutChannel channel : groupChannels) {
					if (!channel.isEnabled()) {
						continue;
					}
					if (channel.getCustomChannelNumber() > 0) {
						channel.setChannelNumber(channel.getCustomChannelNumber());
						continue;
					}
					while (customChannelNumbers.containsKey(next)) {
						next++;
					}
					channel.setChannelNumber(next++);
				}
			}
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
