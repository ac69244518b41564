/*
 * Wraps a list of layout editor events so they fire and undo as one undo step. fire runs the
 * children in list order and undo runs them from the last back to the first. Both hold the
 * handler's batch-in-progress flag true while the children run, then queue a refresh of the layout
 * editor on the JavaFX thread. When the first child removes a group or channel, the constructor
 * records where the first returned item sits in the editor list before anything is removed, so the
 * item that then takes that position can be selected afterwards.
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

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class LayoutBatchEvent extends IPTVBossEvent {

    private final int layoutId;
    /**
     * Child events in the order they fire; the handler's addEvent drops a batch whose list is
     * empty before it is stored or fired.
     */
    private final ArrayList<IPTVBossEvent> events;
    /**
     * Groups to select again once the batch fires or undoes; a null argument becomes an empty
     * list, so later code never checks for null.
     */
    private final ArrayList<LayoutGroup> groupReturn;
    private final List<LayoutChannel> channelReturn;
    /**
     * Position of the first returned channel in the editor's channel list, set only when the first
     * child is a RemoveLayoutChannelEvent; indexOf gives -1 if the item is not listed, and
     * otherwise it stays 0.
     */
    private int channelScrollIndex = 0;
    private int groupScrollIndex = 0;
    /**
     * When set, the editor is restored from this snapshot and the group and channel selection
     * logic is skipped.
     */
    private final LayoutEditorGUI.ViewState viewState;

    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn, List<LayoutChannel> channelReturn, int layoutId) {
        this(events, groupReturn, channelReturn, layoutId, null);
    }

    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn, List<LayoutChannel> channelReturn, int layoutId, LayoutEditorGUI.ViewState viewState) {
        this.events=events;
        if (groupReturn != null) {
            this.groupReturn=groupReturn;
            if (!this.events.isEmpty()) {
                if (this.events.getFirst() instanceof RemoveLayoutGroupEvent && !groupReturn.isEmpty()) {
                    // Read before any child fires, so the index points at the group about to go.
                    // Example: removing the group at index 3 of 10 leaves 9 items, and index 3
                    // then holds the group that followed it, which updateGUI selects after a fire.
                    groupScrollIndex = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().indexOf(groupReturn.getFirst());
                }
            }
        } else {
            this.groupReturn = new ArrayList<>();
        }
        if (channelReturn != null) {
            this.channelReturn=channelReturn;
            if (!this.events.isEmpty()) {
                if (this.events.getFirst() instanceof RemoveLayoutChannelEvent && !channelReturn.isEmpty()) {
                    channelScrollIndex = IPTVBoss.getLayoutsEditorPane().getChannelList().getItems().indexOf(channelReturn.getFirst());
                }
            }
        } else {
            this.channelReturn = new ArrayList<>();
        }
        this.layoutId=layoutId;
        this.viewState = viewState;
        // Numbered when built, not when added to the handler.
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        // The handler's flag stays true while the children run and is cleared before the GUI
        // refresh is queued.
        IPTVBoss.getEventHandler().setBatchInProgress(true);
        for (IPTVBossEvent event : events) {
            event.fire();
        }
        IPTVBoss.getEventHandler().setBatchInProgress(false);
        updateGUI(true);
    }

    @Override
    public void undo() {
        IPTVBoss.getEventHandler().setBatchInProgress(true);
        // The list is walked from the end without changing it, so children are always undone
        // opposite to how they fired, across repeated undo and redo.
        for (int i = events.size() - 1; i >= 0; i--) {
            events.get(i).undo();
        }
        IPTVBoss.getEventHandler().setBatchInProgress(false);
        updateGUI(false);
    }

    private void updateGUI(boolean fired) {
        // Nothing is queued when running without the GUI or before the layout editor pane exists.
        if (IPTVBoss.isUsingGUI() && IPTVBoss.getLayoutsEditorPane() != null) {
            if (viewState != null) {
                Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().restoreViewState(viewState));
            } else if (containsGroupEvents()) {
                Platform.runLater(() -> {
                    // If another layout is shown, the batch's own layout is selected first so the
                    // lists below belong to it.
                    if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem() != null
                            && IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                    }
                    IPTVBoss.getLayoutsEditorPane().updateGroupList();
                    IPTVBoss.getLayoutsEditorPane().sortGroupsList();
                    ArrayList<LayoutGroup> selectedGroups = new ArrayList<>();
                    // After firing a group removal, the group now at the recorded index is
                    // selected; an index of -1 or past the shortened list selects nothing. On
                    // undo, or for other batches, the returned groups are selected again.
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
                Platform.runLater(() -> {
                    if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem() != null
                            && ((Layout) IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem()).getLayoutId() != layoutId) {
                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                    }
                    // Channel path: the target group is the first returned group, or the group
                    // selected in the editor when none was returned; with neither, no selection is
                    // restored.
                    LayoutGroup targetGroup = groupReturn.isEmpty()
                            ? IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem()
                            : groupReturn.getFirst();
                    if (targetGroup != null) {
                        Integer fallback = null;
                        // Only a fired channel removal passes its recorded index as the fallback;
                        // undo and other batches pass null.
                        if (events.getFirst() instanceof RemoveLayoutChannelEvent && fired) {
                            fallback = channelScrollIndex;
                        }
                        IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layoutId,
                                groupReturn.isEmpty() ? List.of(targetGroup) : groupReturn,
                                channelReturn,
                                fallback);
                    }
                });
            }
        }
    }

    /**
     * True on the first child that is a LayoutGroupEvent; false for an empty list.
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
