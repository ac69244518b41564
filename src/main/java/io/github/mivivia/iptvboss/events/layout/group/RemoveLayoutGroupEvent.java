package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;

/**
 * Removes one group row from its layout; undo puts the same group back. The group's channels are
 * removed by their own events in the same batch.
 */
public class RemoveLayoutGroupEvent extends LayoutGroupEvent {

    public RemoveLayoutGroupEvent(LayoutGroup group, ArrayList<LayoutGroup> returnToGroups, ArrayList<LayoutChannel> returnToChannels) {
        this.layoutGroup = group;
        this.returnToGroups = returnToGroups;
        this.returnToChannels = returnToChannels;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        IPTVBoss.getDatabase().removeLayoutGroup(layoutGroup);
        reloadGroups();
        updateGUI(false);
    }

    @Override
    public void undo() {
        IPTVBoss.getDatabase().addNewLayoutGroup(layoutGroup);
        reloadGroups();
        updateGUI(true);
    }
}
