/*
 * Applies a set of edits to one layout group as a single undoable event and reverses them on undo.
 * Each map value is a two-element array, index 0 the old text and index 1 the new; fire applies
 * index 1 and undo index 0, each through componentChange, which looks up the live group by id,
 * converts the text and saves the group. When a disabled group is being enabled, fire first moves
 * it after the last enabled group of its type and remembers the prior order for undo. updateGUI
 * then chooses a full refresh or a health-options-only refresh.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javafx.application.Platform;

public class LayoutGroupModifyEvent extends LayoutGroupEvent{
	private final HashMap<LayoutGroupComponent, String[]> changes;
    /**
     * Set only when fire moved a group it was enabling; undo uses it once and then clears it.
     */
    private Integer orderBeforeEnable;
	
	public LayoutGroupModifyEvent(LayoutGroup layoutGroup, HashMap<LayoutGroupComponent, String[]> changes, ArrayList<LayoutChannel> returnTo){
		this.changes = changes;
		this.layoutGroup = layoutGroup;
		this.returnToChannels = returnTo;
		ArrayList<LayoutGroup> returnGroup = new ArrayList<LayoutGroup>();
		returnGroup.add(layoutGroup);
		this.returnToGroups = returnGroup;
		this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
	}
	
	
	@Override
	public void fire() {
		// The stored layoutGroup supplies only the layout and id; the live instance is looked up
		// so edits land on the group the layout holds now, and a group missing from the layout is
		// skipped.
		LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
		// Must run before the loop, because isBeingEnabled reads the group's current enabled flag,
		// which the ENABLED change would already have set.
		if (group != null && isBeingEnabled(group)) {
			this.orderBeforeEnable = group.getOrder();
			// An ORDER entry in the same map is applied later in the loop and overrides this
			// computed order.
			group.setOrder(nextEnabledOrder(group));
			IPTVBoss.getDatabase().updateLayoutGroup(group);
		}

		// HashMap iteration order is unspecified, so SPORTSSORTPRESET cannot rely on its position
		// in this loop and is held back.
		for(LayoutGroupComponent comp : changes.keySet()) {
			if (comp != LayoutGroupComponent.SPORTSSORTPRESET) {
				componentChange(comp, changes.get(comp)[1]);	// pass in the new string value from the HashMap
			}
		}
		// Applied last so the teams-first change cannot reset it and it is decoded with the new flag.
		if (changes.containsKey(LayoutGroupComponent.SPORTSSORTPRESET)) {
			componentChange(LayoutGroupComponent.SPORTSSORTPRESET, changes.get(LayoutGroupComponent.SPORTSSORTPRESET)[1]);
		}
		
		updateGUI(false);
	}
	
	
	/**
	 * If the group is no longer in the layout, nothing is set or saved; otherwise every call saves
	 * the whole group, so five entries mean five writes. Booleans use Boolean.parseBoolean, so any
	 * text but "true" in any case gives false; ORDER and SPORTSPADDING throw NumberFormatException
	 * on non-numeric text.
	 */
	private void componentChange(LayoutGroupComponent comp, String s) {
		LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
		if (group != null) {
			switch (comp) {
			case STREAMPRIORITY:
				group.setStreamPriority(StreamPriority.decode(s));
				break;
			case NAME:
				group.setName(s);
				break;
			case ORDER:
				group.setOrder(Integer.parseInt(s));
				break;
			case ENABLED:
				group.setEnabled(Boolean.parseBoolean(s));
				break;
			case IGNOREMISSINGEPGMAPPINGHEALTH:
				group.setIgnoreMissingEpgMappingHealth(Boolean.parseBoolean(s));
				break;
			case IGNOREMISSINGLOGOSHEALTH:
				group.setIgnoreMissingLogosHealth(Boolean.parseBoolean(s));
				break;
			case IGNOREEMPTYGROUPHEALTH:
				group.setIgnoreEmptyGroupHealth(Boolean.parseBoolean(s));
				break;
			case AUTOEPG:
				group.setAutoChannelEPG(Boolean.parseBoolean(s));
				break;
			case AUTOADVANCEDEPG:
				group.setAutoAdvanceEpg(Boolean.parseBoolean(s));
				break;
			case EPGID:
				group.setEpgid(s);
				break;
			case CUSTOMSPORT:
				group.setCustomSportsGroup(Boolean.parseBoolean(s));
				break;
			case TEAMS:
				// An empty value splits into one empty string, so it stores a list holding a
				// single empty entry.
				String[] teamStrings = s.split(";"); 
				ArrayList<String> teams = new ArrayList<String>(Arrays.asList(teamStrings));
				group.setFavoriteTeams(teams);
				break;
			case NOEVENTS:
				group.setRemoveInactiveChannels(Boolean.parseBoolean(s));
				break;
			case TEAMSFIRST:
				boolean teamChannelsFirst = Boolean.parseBoolean(s);
				group.setTeamChannelsFirst(teamChannelsFirst);
				// The preset is rebuilt from the flag alone, discarding any earlier preset.
				group.setSportsSortPreset(LayoutGroup.SportsChannelSortPreset.fromStorage("", teamChannelsFirst));
				break;
			case SPORTSSORTPRESET:
				group.setSportsSortPreset(LayoutGroup.SportsChannelSortPreset.fromStorage(s, group.isTeamChannelsFirst()));
				break;
			case SPORTSSORTORDER:
				group.setSportsSortOrder(s);
				break;
			case SORTBYTIME:
				group.setSortByStartTime(Boolean.parseBoolean(s));
				break;
			case ONLYTODAY:
				group.setOnlyTodaysEvents(Boolean.parseBoolean(s));
				break;
			case ENDEDEVENTSLAST:
				group.setEndedEventsLast(Boolean.parseBoolean(s));
				break;
			case TEAMCHANNELSASEVENTS:
				group.setTreatTeamChannelsAsEvents(Boolean.parseBoolean(s));
				break;
			case SPORTSNAMEPREFIX:
				group.setSportsNamePrefix(s);
				break;
			case SPORTSPADDING:
				group.setSportsNamePadding(Integer.parseInt(s));
				break;
			case SPORTSLOGOSET:
				group.setSportsLogoSet(s);
				break;
			case SPORTSLOGOTEMPLATE:
				group.setSportsLogoTemplate(s);
				break;
			case OVERRIDESAEDNAME:
				group.setOverrideAedName(Boolean.parseBoolean(s));
				break;
			case OVERRIDESAEDLOGO:
				group.setOverrideAedLogo(Boolean.parseBoolean(s));
				break;
			case SPORTSEXCLUSIONSENABLED:
				group.setSportsExclusionsEnabled(Boolean.parseBoolean(s));
				break;
			case SPORTSEXCLUSIONS:
				group.setSportsExclusionsString(s);
				break;
			case EXCLUDELINEARCHANNELS:
				group.setExcludeLinearChannels(Boolean.parseBoolean(s));
				break;
			case CATEGORIES:
				// Only entries with exactly three colon-separated parts are used, the middle one a
				// source id; other entries, unknown sources and unmatched categories are dropped
				// silently, and a non-numeric id throws. Example: "x:4:y" asks source 4 for
				// category x in source 4 with third part y.
				String[] categoryStrings = s.split(";"); 
				ArrayList<Category> categories = new ArrayList<Category>();
				
				for (String categoryString : categoryStrings) {
		            String[] categoryParts = categoryString.split(":");
		            if (categoryParts.length == 3) {
						Source source = IPTVBoss.getSourceManager().getSource(Integer.parseInt(categoryParts[1]));
		            	if (source != null) {
				            Category category = source.getCategory(categoryParts[0], Integer.parseInt(categoryParts[1]), categoryParts[2]);
				            if (category != null) {
				            	categories.add(category);
				            }
						}
		            }
				}
				group.setNewChannelCategories(categories);
				break;
			default:
				break;
			}
			IPTVBoss.getDatabase().updateLayoutGroup(group);
		}
		
	}


	@Override
	public void undo() {
		for(LayoutGroupComponent comp : changes.keySet()) {
			if (comp != LayoutGroupComponent.SPORTSSORTPRESET) {
				componentChange(comp, changes.get(comp)[0]);	// pass in the old string value from the HashMap
			}
		}
		// Applied last so the teams-first change cannot reset it and it is decoded with the old flag.
		if (changes.containsKey(LayoutGroupComponent.SPORTSSORTPRESET)) {
			componentChange(LayoutGroupComponent.SPORTSSORTPRESET, changes.get(LayoutGroupComponent.SPORTSSORTPRESET)[0]);
		}
		// Restored after the loop so it wins over any ORDER value restored there; clearing it
		// stops a second undo from reapplying it.
		if (orderBeforeEnable != null) {
			LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
			if (group != null) {
				group.setOrder(orderBeforeEnable);
				IPTVBoss.getDatabase().updateLayoutGroup(group);
			}
			orderBeforeEnable = null;
		}
		updateGUI(true);
	}

	@Override
	void updateGUI(boolean undo) {
		// An empty map does not count as health-only and gets the full refresh.
		boolean healthOnly = !changes.isEmpty() && changes.keySet().stream().allMatch(component ->
				component == LayoutGroupComponent.IGNOREEMPTYGROUPHEALTH
						|| component == LayoutGroupComponent.IGNOREMISSINGEPGMAPPINGHEALTH
						|| component == LayoutGroupComponent.IGNOREMISSINGLOGOSHEALTH);
		if (!healthOnly) {
			super.updateGUI(undo);
			return;
		}
		// Nothing is refreshed while a batch runs; otherwise the work is queued to the JavaFX
		// thread, and each pane is checked for null when it runs.
		if (!IPTVBoss.getEventHandler().isBatchInProgress()) {
			Platform.runLater(() -> {
				if (IPTVBoss.getLayoutsEditorPane() != null) {
					IPTVBoss.getLayoutsEditorPane().refreshHealthOptions();
				}
				if (IPTVBoss.getLayoutsGUIPane() != null) {
					IPTVBoss.getLayoutsGUIPane().update();
				}
			});
		}
	}

	private boolean isBeingEnabled(LayoutGroup group) {
		String[] enabledChange = changes.get(LayoutGroupComponent.ENABLED);
		// True only for a false-to-true change, so a group that is already enabled keeps its
		// order.
		return enabledChange != null && !group.isEnabled() && Boolean.parseBoolean(enabledChange[1]);
	}

	/**
	 * One more than the highest order among the other enabled groups of the same type, or 0 if
	 * none is enabled; enabled siblings at 3 and 7 give 8.
	 */
	private int nextEnabledOrder(LayoutGroup group) {
		int nextOrder = 0;
		for (LayoutGroup candidate : group.getLayout().getLayoutGroups(group.getType())) {
			if (candidate.getGroupId() != group.getGroupId() && candidate.isEnabled()) {
				nextOrder = Math.max(nextOrder, candidate.getOrder() + 1);
			}
		}
		return nextOrder;
	}

}
