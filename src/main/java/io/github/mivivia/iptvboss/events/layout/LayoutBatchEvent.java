/*
 * Bundles a list of layout events into one undoable step. Firing runs them in list order and
 * undoing runs them in reverse, both inside AedChannelEditBatch.run with the handler's batch flag
 * set, so the inner events skip their own refreshes. The earlier flag value is put back
 * afterwards, which keeps an outer batch's flag intact when batches nest. After the run, one
 * editor refresh either restores a saved view state or reselects the layout, groups and channels
 * to return to.
 */
package io.github.mivivia.iptvboss.events.layout;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.services.AedChannelEditBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayoutBatchEvent extends IPTVBossEvent {

    private final int layoutId;
    private final ArrayList<IPTVBossEvent> events;
    private final ArrayList<LayoutGroup> groupReturn;
    private final List<LayoutChannel> channelReturn;
    /**
     * The two indexes are list positions captured at construction when the first event is a
     * removal; after firing, they select the row that moved into the removed item's place.
     */
    private int channelScrollIndex = 0;
    private int groupScrollIndex = 0;
    /**
     * When not null, restoring this view state replaces all the other reselection logic.
     */
    private final LayoutEditorGUI.ViewState viewState;

    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn, List<LayoutChannel> channelReturn, int layoutId) {
        this(events, groupReturn, channelReturn, layoutId, null);
    }

    /**
     * Null return lists become empty lists. The scroll indexes are read from the editor pane now,
     * before any removal runs, so the removed item must still be in the list; indexOf gives -1
     * when it is not.
     */
    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn, List<LayoutChannel> channelReturn, int layoutId, LayoutEditorGUI.ViewState viewState) {
        this.events = events;
        if (groupReturn != null) {
            this.groupReturn = groupReturn;
            if (!this.events.isEmpty() && this.events.getFirst() instanceof RemoveLayoutGroupEvent && !groupReturn.isEmpty()) {
                groupScrollIndex = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().indexOf(groupReturn.getFirst());
            }
        } else {
            this.groupReturn = new ArrayList<>();
        }
        if (channelReturn != null) {
            this.channelReturn = channelReturn;
            if (!this.events.isEmpty() && this.events.getFirst() instanceof RemoveLayoutChannelEvent && !channelReturn.isEmpty()) {
                channelScrollIndex = IPTVBoss.getLayoutsEditorPane().getChannelList().getItems().indexOf(channelReturn.getFirst());
            }
        } else {
            this.channelReturn = new ArrayList<>();
        }
        this.layoutId = layoutId;
        this.viewState = viewState;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        runBatch(false);
    }

    @Override
    public void undo() {
        runBatch(true);
    }

    private void runBatch(boolean undo) {
        boolean previous = IPTVBoss.getEventHandler().isBatchInProgress();
        IPTVBoss.getEventHandler().setBatchInProgress(true);
        try {
            AedChannelEditBatch.run(() -> {
            List<IPTVBossEvent> ordered = new ArrayList<>(events);
            if (undo) {
                // Undoing in reverse lets each event see the state it left behind; events A, B, C
                // are undone as C, B, A.
                Collections.reverse(ordered);
            }
                for (IPTVBossEvent event : ordered) {
                    if (undo) {
                        event.undo();
                    } else {
                        event.fire();
                    }
                }
            });
        } finally {
            // Runs even if an event throws, so a failure does not leave the batch flag stuck on.
            IPTVBoss.getEventHandler().setBatchInProgress(previous);
        }
        // A fire passes true and an undo passes false, marking whether the removals were just
        // applied.
        updateGUI(!undo);
    }

    private void updateGUI(boolean fired) {
        // Nothing to refresh when running without a GUI or before the layouts editor exists.
        if (!IPTVBoss.isUsingGUI() || IPTVBoss.getLayoutsEditorPane() == null) {
            return;
        }
        if (viewState != null) {
            IPTVBoss.getLayoutsEditorPane().refreshEditorLater(() -> IPTVBoss.getLayoutsEditorPane().restoreViewState(viewState));
            return;
        }
        // Any group event in the batch rebuilds and re-sorts the group list before selection is
        // restored.
        if (containsGroupEvents()) {
            IPTVBoss.getLayoutsEditorPane().refreshEditorLater(() -> {
                if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem() != null
                        && IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                }
                IPTVBoss.getLayoutsEditorPane().updateGroupList();
                IPTVBoss.getLayoutsEditorPane().sortGroupsList();
                ArrayList<LayoutGroup> selectedGroups = new ArrayList<>();
                // events is not empty here, since containsGroupEvents found an event. After a
                // group removal fires, the group now at the old position is selected; removing the
                // row at index 2 selects the group that moved up to index 2, and an index of -1 or
                // past the end selects nothing.
                if (events.getFirst() instanceof RemoveLayoutGroupEvent && fired) {
                    if (groupScrollIndex >= 0 && groupScrollIndex < IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().size()) {
                        selectedGroups.add(IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().get(groupScrollIndex));
                    }
                } else {
                    selectedGroups.addAll(groupReturn);
                }
                IPTVBoss.getLayoutsEditorPane().refreshGroupList();
                IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layoutId, selectedGroups, channelReturn, null);
            });
        } else {
            IPTVBoss.getLayoutsEditorPane().refreshEditorLater(() -> {
                if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem() != null
                        && IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                }
                // With no groups to return to, the group currently selected in the list is kept;
                // if none is selected, selection is not restored at all.
                LayoutGroup targetGroup = groupReturn.isEmpty()
                        ? IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem()
                        : groupReturn.getFirst();
                if (targetGroup != null) {
                    // The channel index is a fallback only right after a channel removal fires;
                    // otherwise null is passed.
                    Integer fallback = events.getFirst() instanceof RemoveLayoutChannelEvent && fired ? channelScrollIndex : null;
                    IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layoutId, groupReturn.isEmpty() ? List.of(targetGroup) : groupReturn, channelReturn, fallback);
                }
            });
        }
    }

    /**
     * Checks every event, not just the first, so a mixed batch with any group event takes the
     * group-list refresh path.
     */
    private boolean containsGroupEvents() {
        for (IPTVBossEvent event : events) {
            if (event instanceof LayoutGroupEvent) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<IPTVBossEvent> getEvents() { return events; }

}
