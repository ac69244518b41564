/*
 * Applies a set of edits to one layout group as an undoable event, where each edited component
 * maps to an old and a new string value. Firing looks up the live group by id in its layout. If
 * the edit turns a disabled group on, it first moves the group behind the other enabled groups of
 * the same type and remembers the prior order. Every new value is then parsed and applied by
 * componentChange, which writes the group to the database after each component. Undo replays the
 * old values, then restores the remembered order. updateGUI does a lighter health-options refresh
 * when only health-ignore flags changed.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javafx.application.Platform;

public class LayoutGroupModifyEvent extends LayoutGroupEvent {

    /**
     * Each value is a pair: index 0 is the value restored on undo, index 1 the value applied on
     * fire, both as strings parsed per component.
     */
    private final HashMap<LayoutGroupComponent, String[]> changes;
    /**
     * Stays null unless fire moved a newly enabled group; undo restores it and clears it back to
     * null so a second undo does not reapply it.
     */
    private Integer orderBeforeEnable;

    /**
     * The given channels and this group are kept as what the editor should reselect afterwards;
     * the event number is drawn from the shared handler at construction time.
     */
    public LayoutGroupModifyEvent(LayoutGroup layoutGroup, HashMap<LayoutGroupComponent, String[]> changes, ArrayList<LayoutChannel> returnTo) {
        this.changes = changes;
        this.layoutGroup = layoutGroup;
        this.returnToChannels = returnTo;
        ArrayList<LayoutGroup> returnGroup = new ArrayList<>();
        returnGroup.add(layoutGroup);
        this.returnToGroups = returnGroup;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public void fire() {
        // The group is fetched again by id instead of using the stored reference, so edits land on
        // the instance the layout holds now; if it is no longer there, the reorder is skipped and
        // componentChange does nothing either.
        LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
        // A group being enabled moves behind the other enabled groups; the old order is kept for undo
        if (group != null && isBeingEnabled(group)) {
            orderBeforeEnable = group.getOrder();
            // For example, if the other enabled groups of this type have orders 0, 3 and 4, this
            // group gets order 5.
            group.setOrder(nextEnabledOrder(group));
            IPTVBoss.getDatabase().updateLayoutGroup(group);
        }
        // Components come out in HashMap order, which is not defined, so a component's handling
        // must not rely on another having been applied first.
        for (LayoutGroupComponent comp : changes.keySet()) {
            componentChange(comp, changes.get(comp)[1]);
        }
        updateGUI(false);
    }

    /**
     * Boolean fields use Boolean.parseBoolean, so any text other than "true" (ignoring case)
     * becomes false; numeric fields use Integer.parseInt, which throws NumberFormatException on
     * bad text and leaves the group unsaved for that component.
     */
    private void componentChange(LayoutGroupComponent comp, String s) {
        LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
        if (group != null) {
            switch (comp) {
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
                    // Teams are stored semicolon-separated, so "A;B" becomes [A, B]; an empty
                    // string yields a list holding one empty entry, as String.split returns the
                    // input itself when there is no separator.
                    String[] teamStrings = s.split(";");
                    ArrayList<String> teams = new ArrayList<>(Arrays.asList(teamStrings));
                    group.setFavoriteTeams(teams);
                    break;
                case NOEVENTS:
                    group.setRemoveInactiveChannels(Boolean.parseBoolean(s));
                    break;
                case TEAMSFIRST:
                    boolean teamChannelsFirst = Boolean.parseBoolean(s);
                    group.setTeamChannelsFirst(teamChannelsFirst);
                    // Changing the team-first flag also rebuilds the sort preset from that flag,
                    // unless the same change sets the sort preset itself.
                    if (!changes.containsKey(LayoutGroupComponent.SPORTSSORTPRESET)) {
                        group.setSportsSortPreset(LayoutGroup.SportsChannelSortPreset.fromStorage("", teamChannelsFirst));
                    }
                    break;
                case SPORTSSORTPRESET:
                    // The stored preset text is read together with the group's current team-first
                    // flag, so the result depends on that flag's value at this moment.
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
                    // Each entry must split on colons into exactly three parts, the second being a
                    // numeric source id; for "x:2:y" the category is looked up on source 2.
                    // Entries with another part count, an unknown source or no matching category
                    // are dropped without error, so the restored list can be shorter than the
                    // stored text.
                    String[] categoryStrings = s.split(";");
                    ArrayList<Category> categories = new ArrayList<>();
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
            }
            // The whole group is saved once per component, so an event changing three components
            // writes the group three times.
            IPTVBoss.getDatabase().updateLayoutGroup(group);
        }
    }

    /**
     * Old values are applied first and the remembered order is restored last, so it wins even when
     * ORDER is among the changed components.
     */
    public void undo() {
        for (LayoutGroupComponent comp : changes.keySet()) {
            componentChange(comp, changes.get(comp)[0]);
        }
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
        // An empty change map is not treated as health-only, so it still gets the full refresh
        // from the parent class.
        boolean healthOnly = !changes.isEmpty() && changes.keySet().stream()
                .allMatch(component -> component == LayoutGroupComponent.IGNOREEMPTYGROUPHEALTH
                        || component == LayoutGroupComponent.IGNOREMISSINGEPGMAPPINGHEALTH
                        || component == LayoutGroupComponent.IGNOREMISSINGLOGOSHEALTH);
        if (!healthOnly) {
            super.updateGUI(undo);
            return;
        }
        // While a batch runs, the refresh is skipped because the enclosing batch event refreshes
        // the editor once at its end; otherwise the refresh is queued on the JavaFX application
        // thread.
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

    /**
     * True only when the change sets ENABLED to true and the live group is currently disabled, so
     * enabling an already enabled group leaves its order alone.
     */
    private boolean isBeingEnabled(LayoutGroup group) {
        String[] enabledChange = changes.get(LayoutGroupComponent.ENABLED);
        return enabledChange != null
                && !group.isEnabled()
                && Boolean.parseBoolean(enabledChange[1]);
    }

    /**
     * Returns one more than the highest order among the other enabled groups of the same type, or
     * 0 when there are none; the id check leaves the group's own order out.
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
