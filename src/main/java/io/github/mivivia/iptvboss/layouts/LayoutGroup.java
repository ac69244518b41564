package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A group of a layout: the output group its channels are listed under, the source categories that
 * feed it new channels, its EPG defaults, and for a custom sports group the settings that filter
 * and sort its channels by event. Groups are equal when layout and group id match; their natural
 * order is by name.
 */
public class LayoutGroup implements Serializable, Comparable<LayoutGroup> {

	/**
	 * Groups by their order alone; groups of equal order keep the order they had, so callers sort
	 * by the natural order (name) first to break ties.
	 */
	public static final Comparator<LayoutGroup> LayoutGroupOrderComparator = Comparator.comparingInt(LayoutGroup::getOrder);

	/**
	 * Channels by their order in the group.
	 */
	public static final Comparator<LayoutChannel> LayoutChannelOrderComparator = Comparator.comparingInt(LayoutChannel::getOrder);

	/**
	 * The buckets a custom sports group can lift to the top of its channel list, in a chosen order.
	 */
	public enum SportsBucket {
		FAVORITE_TEAMS("Favorite Teams"),
		EVENT_CHANNELS("Event Channels"),
		TEAM_CHANNELS("Team Channels"),
		NO_EVENT("No Event");

		private final String label;

		SportsBucket(String label) {
			this.label = label;
		}
	}

	/**
	 * The default bucket order of a custom sports group: event channels before team channels, or
	 * team channels first. Stored by constant name.
	 */
	public enum SportsChannelSortPreset {
		EVENTS_FIRST(SportsBucket.FAVORITE_TEAMS, SportsBucket.EVENT_CHANNELS, SportsBucket.TEAM_CHANNELS, SportsBucket.NO_EVENT),
		TEAMS_FIRST(SportsBucket.FAVORITE_TEAMS, SportsBucket.TEAM_CHANNELS, SportsBucket.EVENT_CHANNELS, SportsBucket.NO_EVENT);

		private final List<SportsBucket> defaultOrder;

		SportsChannelSortPreset(SportsBucket... defaultOrder) {
			this.defaultOrder = List.of(defaultOrder);
		}

		/**
		 * The stored constant name, ignoring case; a blank or unknown value falls back to the
		 * teams-first flag, so older rows that only stored that flag keep their order.
		 */
		public static SportsChannelSortPreset fromStorage(String value, boolean teamChannelsFirst) {
			if (value != null && !value.isBlank()) {
				for (SportsChannelSortPreset preset : values()) {
					if (preset.name().equalsIgnoreCase(value.trim())) {
						return preset;
					}
				}
			}
			return teamChannelsFirst ? TEAMS_FIRST : EVENTS_FIRST;
		}
	}

	/**
	 * One bucket in a group's sports order and whether it is lifted to the top. The list shows it
	 * by its label.
	 */
	public static class SportsSortOption implements Serializable {
		private final SportsBucket bucket;
		private boolean enabled;

		public SportsSortOption(SportsBucket bucket, boolean enabled) {
			this.bucket = bucket;
			this.enabled = enabled;
		}

		public SportsBucket getBucket() {
			return bucket;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public SportsSortOption copy() {
			return new SportsSortOption(bucket, enabled);
		}

		@Override
		public String toString() {
			return bucket.label;
		}
	}

	/**
	 * Reads a stored order such as "TEAM_CHANNELS:true,NO_EVENT:false". Unknown or repeated buckets
	 * are skipped, and buckets the text leaves out follow in the preset's order, enabled. A null or
	 * blank text gives the preset's order with every bucket enabled.
	 */
	public static List<SportsSortOption> parseSportsSortOrder(String value, SportsChannelSortPreset preset) {
		SportsChannelSortPreset effectivePreset = preset == null ? SportsChannelSortPreset.EVENTS_FIRST : preset;
		ArrayList<SportsSortOption> options = new ArrayList<>();
		ArrayList<SportsBucket> seen = new ArrayList<>();
		if (value != null && !value.isBlank()) {
			for (String entry : value.split(",")) {
				String[] parts = entry.trim().split(":", 2);
				SportsBucket bucket = Arrays.stream(SportsBucket.values())
						.filter(candidate -> candidate.name().equalsIgnoreCase(parts[0].trim()))
						.findFirst().orElse(null);
				if (bucket == null || seen.contains(bucket)) {
					continue;
				}
				seen.add(bucket);
				options.add(new SportsSortOption(bucket, parts.length < 2 || Boolean.parseBoolean(parts[1].trim())));
			}
		}
		for (SportsBucket bucket : effectivePreset.defaultOrder) {
			if (!seen.contains(bucket)) {
				options.add(new SportsSortOption(bucket, true));
			}
		}
		return options;
	}

	/**
	 * The stored form that parseSportsSortOrder reads back, e.g. "FAVORITE_TEAMS:true,NO_EVENT:false".
	 */
	public static String serializeSportsSortOrder(List<SportsSortOption> options) {
		ArrayList<String> entries = new ArrayList<>();
		for (SportsSortOption option : options) {
			entries.add(option.getBucket().name() + ":" + option.isEnabled());
		}
		return String.join(",", entries);
	}

	private final int groupId;
	private String name;
	private final int layoutId;
	private int order;
	private boolean enabled;
	private ArrayList<Category> newChannelCategories;
	private final Category.Type type;
	private boolean autoChannelEPG;
	private boolean autoAdvanceEpg;
	private String epgid;
	private boolean customSportsGroup;
	private ArrayList<String> favoriteTeams;
	private boolean removeInactiveChannels;
	private boolean teamChannelsFirst;
	private SportsChannelSortPreset sportsSortPreset;
	private String sportsSortOrder = "";
	private boolean includeAwayTeamChannels;
	private boolean sortByStartTime;
	private boolean onlyEventsWithin24;
	private boolean onlyTodaysEvents;
	private boolean endedEventsLast;
	private boolean treatTeamChannelsAsEvents;
	private String sportsNamePrefix = "";
	private int sportsNamePadding = 2;
	private String sportsLogoSet = "";
	private String sportsLogoTemplate = "";
	private boolean overrideAedName;
	private boolean overrideAedLogo;
	private boolean excludeLinearChannels;
	private boolean sportsExclusionsEnabled;
	private String sportsExclusions = "";
	private boolean ignoreEmptyGroupHealth;
	private boolean ignoreMissingEpgMappingHealth;
	private boolean ignoreMissingLogosHealth;
	private Integer streamPriority;

	public LayoutGroup(int groupId, String name, int layoutId, int order, boolean enabled, ArrayList<Category> newChannelCategories,
			Category.Type type, boolean autoChannelEPG, boolean autoAdvanceEpg, String epgid, boolean customSportsGroup,
			List<String> favoriteTeams, boolean removeInactiveChannels, boolean teamChannelsFirst,
			SportsChannelSortPreset sportsSortPreset, boolean includeAwayTeamChannels, boolean sortByStartTime,
			boolean onlyEventsWithin24, boolean onlyTodaysEvents, boolean endedEventsLast, boolean treatTeamChannelsAsEvents) {
		this.groupId = groupId;
		this.name = name;
		this.layoutId = layoutId;
		this.order = order;
		this.enabled = enabled;
		this.newChannelCategories = newChannelCategories == null ? new ArrayList<>() : newChannelCategories;
		this.type = type;
		this.autoChannelEPG = autoChannelEPG;
		this.autoAdvanceEpg = autoAdvanceEpg;
		this.epgid = epgid;
		this.customSportsGroup = customSportsGroup;
		this.favoriteTeams = favoriteTeams == null ? new ArrayList<>() : new ArrayList<>(favoriteTeams);
		this.removeInactiveChannels = removeInactiveChannels;
		this.teamChannelsFirst = teamChannelsFirst;
		this.sportsSortPreset = sportsSortPreset == null ? SportsChannelSortPreset.fromStorage("", teamChannelsFirst) : sportsSortPreset;
		this.includeAwayTeamChannels = includeAwayTeamChannels;
		this.sortByStartTime = sortByStartTime;
		this.onlyEventsWithin24 = onlyEventsWithin24;
		this.onlyTodaysEvents = onlyTodaysEvents;
		this.endedEventsLast = endedEventsLast;
		this.treatTeamChannelsAsEvents = treatTeamChannelsAsEvents;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * The layout this group belongs to, from the layout manager.
	 */
	public Layout getLayout() {
		return IPTVBoss.getLayoutManager().getLayout(layoutId);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<Category> getNewChannelCategories() {
		return newChannelCategories;
	}

	public void setNewChannelCategories(ArrayList<Category> newChannelCategories) {
		this.newChannelCategories = newChannelCategories == null ? new ArrayList<>() : newChannelCategories;
	}

	public Category.Type getType() {
		return type;
	}

	public boolean isAutoChannelEPG() {
		return autoChannelEPG;
	}

	public void setAutoChannelEPG(boolean autoChannelEPG) {
		this.autoChannelEPG = autoChannelEPG;
	}

	public boolean isAutoAdvanceEpg() {
		return autoAdvanceEpg;
	}

	public void setAutoAdvanceEpg(boolean autoAdvanceEpg) {
		this.autoAdvanceEpg = autoAdvanceEpg;
	}

	public String getEpgid() {
		return epgid;
	}

	public void setEpgid(String epgid) {
		this.epgid = epgid;
	}

	public boolean isCustomSportsGroup() {
		return customSportsGroup;
	}

	public void setCustomSportsGroup(boolean customSportsGroup) {
		this.customSportsGroup = customSportsGroup;
	}

	/**
	 * The uids of the group's favourite teams.
	 */
	public ArrayList<String> getFavoriteTeams() {
		return favoriteTeams;
	}

	public void setFavoriteTeams(ArrayList<String> favoriteTeams) {
		this.favoriteTeams = favoriteTeams == null ? new ArrayList<>() : favoriteTeams;
	}

	public boolean isRemoveInactiveChannels() {
		return removeInactiveChannels;
	}

	public void setRemoveInactiveChannels(boolean removeInactiveChannels) {
		this.removeInactiveChannels = removeInactiveChannels;
	}

	public boolean isTeamChannelsFirst() {
		return teamChannelsFirst;
	}

	public void setTeamChannelsFirst(boolean teamChannelsFirst) {
		this.teamChannelsFirst = teamChannelsFirst;
	}

	public SportsChannelSortPreset getSportsSortPreset() {
		return sportsSortPreset;
	}

	public void setSportsSortPreset(SportsChannelSortPreset sportsSortPreset) {
		this.sportsSortPreset = sportsSortPreset;
	}

	public void setSportsSortOrder(String sportsSortOrder) {
		this.sportsSortOrder = sportsSortOrder == null ? "" : sportsSortOrder;
	}

	/**
	 * The group's buckets in their order: the stored order completed from the preset.
	 */
	public List<SportsSortOption> getSportsSortOptions() {
		return parseSportsSortOrder(sportsSortOrder, sportsSortPreset);
	}

	/**
	 * The stored form of getSportsSortOptions, so an unchanged order compares equal to a freshly
	 * serialized one.
	 */
	public String getSportsSortOrderString() {
		return serializeSportsSortOrder(getSportsSortOptions());
	}

	public boolean isIncludeAwayTeamChannels() {
		return includeAwayTeamChannels;
	}

	public void setIncludeAwayTeamChannels(boolean includeAwayTeamChannels) {
		this.includeAwayTeamChannels = includeAwayTeamChannels;
	}

	public boolean isSortByStartTime() {
		return sortByStartTime;
	}

	public void setSortByStartTime(boolean sortByStartTime) {
		this.sortByStartTime = sortByStartTime;
	}

	public boolean isOnlyEventsWithin24() {
		return onlyEventsWithin24;
	}

	public void setOnlyEventsWithin24(boolean onlyEventsWithin24) {
		this.onlyEventsWithin24 = onlyEventsWithin24;
	}

	public boolean isOnlyTodaysEvents() {
		return onlyTodaysEvents;
	}

	public void setOnlyTodaysEvents(boolean onlyTodaysEvents) {
		this.onlyTodaysEvents = onlyTodaysEvents;
	}

	public boolean isEndedEventsLast() {
		return endedEventsLast;
	}

	public void setEndedEventsLast(boolean endedEventsLast) {
		this.endedEventsLast = endedEventsLast;
	}

	public boolean isTreatTeamChannelsAsEvents() {
		return treatTeamChannelsAsEvents;
	}

	public void setTreatTeamChannelsAsEvents(boolean treatTeamChannelsAsEvents) {
		this.treatTeamChannelsAsEvents = treatTeamChannelsAsEvents;
	}

	public String getSportsNamePrefix() {
		return sportsNamePrefix;
	}

	public void setSportsNamePrefix(String sportsNamePrefix) {
		this.sportsNamePrefix = sportsNamePrefix;
	}

	public int getSportsNamePadding() {
		return sportsNamePadding;
	}

	public void setSportsNamePadding(int sportsNamePadding) {
		this.sportsNamePadding = sportsNamePadding;
	}

	public String getSportsLogoSet() {
		return sportsLogoSet;
	}

	public void setSportsLogoSet(String sportsLogoSet) {
		this.sportsLogoSet = sportsLogoSet;
	}

	public String getSportsLogoTemplate() {
		return sportsLogoTemplate;
	}

	public void setSportsLogoTemplate(String sportsLogoTemplate) {
		this.sportsLogoTemplate = sportsLogoTemplate;
	}

	public boolean isOverrideAedName() {
		return overrideAedName;
	}

	public void setOverrideAedName(boolean overrideAedName) {
		this.overrideAedName = overrideAedName;
	}

	public boolean isOverrideAedLogo() {
		return overrideAedLogo;
	}

	public void setOverrideAedLogo(boolean overrideAedLogo) {
		this.overrideAedLogo = overrideAedLogo;
	}

	public boolean isExcludeLinearChannels() {
		return excludeLinearChannels;
	}

	public void setExcludeLinearChannels(boolean excludeLinearChannels) {
		this.excludeLinearChannels = excludeLinearChannels;
	}

	public boolean isSportsExclusionsEnabled() {
		return sportsExclusionsEnabled;
	}

	public void setSportsExclusionsEnabled(boolean sportsExclusionsEnabled) {
		this.sportsExclusionsEnabled = sportsExclusionsEnabled;
	}

	/**
	 * The exclusion phrases joined by newlines, never null.
	 */
	public String getSportsExclusionsString() {
		return sportsExclusions;
	}

	public void setSportsExclusionsString(String sportsExclusions) {
		this.sportsExclusions = sportsExclusions == null ? "" : sportsExclusions;
	}

	/**
	 * The exclusion phrases, one per stored line, trimmed; blank lines are dropped.
	 */
	public List<String> getSportsExclusions() {
		ArrayList<String> exclusions = new ArrayList<>();
		for (String line : sportsExclusions.split("\n")) {
			if (!line.isBlank()) {
				exclusions.add(line.trim());
			}
		}
		return exclusions;
	}

	public boolean isIgnoreEmptyGroupHealth() {
		return ignoreEmptyGroupHealth;
	}

	public void setIgnoreEmptyGroupHealth(boolean ignoreEmptyGroupHealth) {
		this.ignoreEmptyGroupHealth = ignoreEmptyGroupHealth;
	}

	public boolean isIgnoreMissingEpgMappingHealth() {
		return ignoreMissingEpgMappingHealth;
	}

	public void setIgnoreMissingEpgMappingHealth(boolean ignoreMissingEpgMappingHealth) {
		this.ignoreMissingEpgMappingHealth = ignoreMissingEpgMappingHealth;
	}

	public boolean isIgnoreMissingLogosHealth() {
		return ignoreMissingLogosHealth;
	}

	public void setIgnoreMissingLogosHealth(boolean ignoreMissingLogosHealth) {
		this.ignoreMissingLogosHealth = ignoreMissingLogosHealth;
	}

	/**
	 * Null when the group takes the layout's priority.
	 */
	public Integer getStreamPriority() {
		return streamPriority;
	}

	public void setStreamPriority(Integer streamPriority) {
		StreamPriority.validate(streamPriority);
		this.streamPriority = streamPriority;
	}

	/**
	 * By name ignoring case, then by the exact name; a null name sorts first. Not consistent with
	 * equals, which compares ids.
	 */
	@Override
	public int compareTo(LayoutGroup o) {
		String name1 = name == null ? "" : name;
		String name2 = o.name == null ? "" : o.name;
		int cmp = name1.compareToIgnoreCase(name2);
		return cmp != 0 ? cmp : name1.compareTo(name2);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof LayoutGroup group)) {
			return false;
		}
		return layoutId == group.layoutId && groupId == group.groupId;
	}

	@Override
	public int hashCode() {
		return 31 * layoutId + groupId;
	}

	@Override
	public String toString() {
		return name;
	}
}
