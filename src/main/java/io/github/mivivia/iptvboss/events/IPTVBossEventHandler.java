/*
 * Keeps the undo and redo histories for application events and moves events between them. addEvent
 * stores a new event, clears the redo history and fires it. undo polls an event from the history,
 * renumbers it and undoes it into the redo queue, and redo does the reverse. Both keep the menu
 * bar's undo and redo buttons in step, and event numbers come from one counter shared by every
 * event.
 */
package io.github.mivivia.iptvboss.events;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.PriorityQueue;

public class IPTVBossEventHandler {

    /**
     * Pre-incremented by getNextEventNumber, so the first number issued is 1 and 0 is never a real
     * event number.
     */
    private int nextEventNumber = 0;
    private boolean batchInProgress=false;
    private final PriorityQueue<IPTVBossEvent> events;
    private final PriorityQueue<IPTVBossEvent> redo;

    public IPTVBossEventHandler() {
        events = new PriorityQueue<>();
        redo = new PriorityQueue<>();
    }

    public void addEvent(IPTVBossEvent event) {
        if (event instanceof LayoutBatchEvent && ((LayoutBatchEvent) event).getEvents().isEmpty()) { //batch events will sometimes be empty
            return;                                                                                     //so dont run
        }
        // Added before firing, so an event whose fire throws is still in the history; tryAddEvent
        // removes it.
        events.add(event);
        // A new action makes any undone events unreachable for redo.
        redo.clear();
        if (IPTVBoss.getBossMenuBar()!=null) {
            IPTVBoss.getBossMenuBar().setRedo(false);
            IPTVBoss.getBossMenuBar().setUndo(true);
        }
        event.fire();
        // Caps the history at 50 by dropping the event with the lowest number. An x of 0 means
        // none chosen yet, which works because numbers start at 1; with numbers 1 to 51 held,
        // event 1 goes.
        if (events.size()>50) {
            int x = 0;
            IPTVBossEvent eventToRemove = null;
            for (IPTVBossEvent e : events) {
                if (x==0 || x>e.eventNumber) {
                    x = e.eventNumber;
                    eventToRemove=e;
                }
            }
            events.remove(eventToRemove);
        }
    }

    /**
     * Adds and fires the event as addEvent does, but reports a failed fire as false instead of
     * throwing; the failed event is then dropped from the undo history.
     */
    public boolean tryAddEvent(IPTVBossEvent event) {
        try {
            addEvent(event);
            return true;
        } catch (RuntimeException e) {
            events.remove(event);
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return false;
        }
    }

    public int getNextEventNumber() {
        nextEventNumber++;
        return nextEventNumber;
    }

    public void undo() {
        IPTVBossEvent event = events.poll();
        if (event != null) {
            // A fresh number, higher than any issued before, is set before the event enters the
            // redo queue, whose order comes from the events' natural ordering.
            event.setNewNumber(getNextEventNumber());
            redo.add(event);
            event.undo();
            IPTVBoss.getBossMenuBar().setRedo(true);
        }
        if (events.isEmpty()) {
            IPTVBoss.getBossMenuBar().setUndo(false);
        }
    }

    public void redo() {
        IPTVBossEvent event = redo.poll();
        if (event != null) {
            event.setNewNumber(getNextEventNumber());
            events.add(event);
            event.fire();
            IPTVBoss.getBossMenuBar().setUndo(true);
        }
        if (redo.isEmpty()) {
            IPTVBoss.getBossMenuBar().setRedo(false);
        }
    }

    /**
     * Only turns buttons on; it never disables them.
     */
    public void updateButtons() {
        if (!events.isEmpty()) {
            IPTVBoss.getBossMenuBar().setUndo(true);
        }

        if (!redo.isEmpty()) {
            IPTVBoss.getBossMenuBar().setRedo(true);
        }
    }

    public void setBatchInProgress(boolean batchInProgress) { this.batchInProgress = batchInProgress; }

    public boolean isBatchInProgress() { return this.batchInProgress; }
}
