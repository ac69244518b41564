package io.github.mivivia.iptvboss.events;

/**
 * An undoable edit. fire applies it and undo reverts it; the same instance fires again on redo.
 * Events are numbered as they are made, and the most recent (highest number) sorts first, so the
 * handler's queues hand out the newest event first.
 */
public abstract class IPTVBossEvent implements Comparable<IPTVBossEvent> {

    /**
     * Set from IPTVBossEventHandler.getNextEventNumber when the event is made, and again each time
     * it moves between the undo and redo queues.
     */
    protected int eventNumber;

    public abstract void fire();

    public abstract void undo();

    public void setNewNumber(int eventNumber) {
        this.eventNumber = eventNumber;
    }

    /**
     * Higher numbers first: a newer event sorts before an older one.
     */
    @Override
    public int compareTo(IPTVBossEvent other) {
        return Integer.compare(other.eventNumber, eventNumber);
    }
}
