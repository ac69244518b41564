package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;

/**
 * An undoable edit of one layout group. The groups and channels to return to are what the editor
 * selects again once the edit is applied or undone.
 */
public abstract class LayoutGroupEvent extends IPTVBossEvent {

    protected LayoutGroup layoutGroup;
    protected ArrayList<LayoutChannel> returnToChannels;
    protected ArrayList<LayoutGroup> returnToGroups;

    /**
     * Rebuilds the editor's group list and selects the groups and channels to return to. Inside a
     * batch the batch refreshes once at its end instead, and without the GUI there is nothing to
     * refresh.
     */
    void updateGUI(boolean undo) {
        if (IPTVBoss.getEventHandler().isBatchInProgress() || !IPTVBoss.isUsingGUI()
                || IPTVBoss.getLayoutsEditorPane() == null) {
            return;
        }
        int layoutId = layoutGroup.getLayoutId();
        ArrayList<LayoutGroup> groups = returnToGroups == null ? new ArrayList<>() : returnToGroups;
        ArrayList<LayoutChannel> channels = returnToChannels == null ? new ArrayList<>() : returnToChannels;
        IPTVBoss.getLayoutsEditorPane().refreshEditorLater(() -> {
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().sortGroupsList();
            IPTVBoss.getLayoutsEditorPane().refreshGroupList();
            IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layoutId, groups, channels, null);
        });
    }

    /**
     * Reads the groups of the event's layout again after a group row was added or removed.
     */
    void reloadGroups() {
        if (layoutGroup.getLayout() != null) {
            layoutGroup.getLayout().loadGroups();
        }
    }
}
