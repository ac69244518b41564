package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An undoable edit of one layout channel.
 */
public abstract class LayoutChannelEvent extends IPTVBossEvent {

    protected LayoutChannel channel;

    /**
     * Refreshes the layout editor and selects the channel again. Inside a batch the batch
     * refreshes once at its end instead, and without the GUI there is nothing to refresh.
     */
    protected void updateGui() {
        if (IPTVBoss.getEventHandler().isBatchInProgress() || !IPTVBoss.isUsingGUI()
                || IPTVBoss.getLayoutsEditorPane() == null || channel == null) {
            return;
        }
        Layout layout = IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId());
        LayoutGroup group = layout == null ? null : layout.getLayoutGroup(channel.getGroupId());
        List<LayoutGroup> groups = group == null ? new ArrayList<>() : List.of(group);
        IPTVBoss.getLayoutsEditorPane().refreshEditorLater(() -> {
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(channel.getLayoutId(), groups, List.of(channel), null);
        });
    }
}
