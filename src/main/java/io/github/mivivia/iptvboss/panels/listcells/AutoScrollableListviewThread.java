package io.github.mivivia.iptvboss.panels.listcells;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;

/**
 * Scrolls a list view step by step while a drag hovers near its top or bottom edge. The direction
 * is set with {@link #scrollUp()} or {@link #scrollDown()} before {@link #start()}; the thread runs
 * until {@link #stopScrolling()}.
 */
public class AutoScrollableListviewThread extends Thread {

    /** Pause between two scroll steps, in milliseconds. */
    private static final long STEP_MILLIS = 100;

    private final ListView<?> listView;
    private volatile boolean running = true;
    private volatile boolean up;

    public AutoScrollableListviewThread(ListView<?> listView) {
        this.listView = listView;
        setDaemon(true);
        setName("ListView auto scroll");
    }

    public void scrollUp() {
        up = true;
    }

    public void scrollDown() {
        up = false;
    }

    public void stopScrolling() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            Platform.runLater(this::step);
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Moves the vertical scroll bar one unit. A list without a vertical scroll bar (all rows
     * visible) is left as it is.
     */
    private void step() {
        if (!running) {
            return;
        }
        ScrollBar bar = verticalScrollBar();
        if (bar == null) {
            return;
        }
        if (up) {
            bar.decrement();
        } else {
            bar.increment();
        }
    }

    private ScrollBar verticalScrollBar() {
        for (Node node : listView.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL) {
                return bar;
            }
        }
        return null;
    }
}
