/*
 * Switches a dashboard Region between three CSS style classes according to its width. bind
 * attaches a width listener and then applies the tier once for the current width, and apply swaps
 * that tier's class in.
 */
package io.github.mivivia.iptvboss.panels;

import javafx.scene.layout.Region;

final class DashboardDensity {

    static final double COMPACT_BREAKPOINT = 900;
    static final double TINY_BREAKPOINT = 650;

    enum Level {
        COMFORTABLE("dashboard-comfortable"),
        COMPACT("dashboard-compact"),
        TINY("dashboard-tiny");

        private final String styleClass;

        Level(String styleClass) {
            this.styleClass = styleClass;
        }

        String styleClass() {
            return styleClass;
        }
    }

    private DashboardDensity() {
    }

    /** Pick the density tier for the available dashboard width. Exactly {@value #COMPACT_BREAKPOINT} px is still comfortable. Non-finite widths collapse to {@link Level#TINY}. */
    static Level forWidth(double width) {
        if (!Double.isFinite(width)) return Level.TINY;
        // Example: 649 gives TINY, while 650 and 899 give COMPACT.
        if (width < TINY_BREAKPOINT) return Level.TINY;
        if (width < COMPACT_BREAKPOINT) return Level.COMPACT;
        return Level.COMFORTABLE;
    }

    static void bind(Region dashboard) {
        dashboard.widthProperty().addListener((observable, oldWidth, newWidth) -> apply(dashboard, newWidth.doubleValue()));
        apply(dashboard, dashboard.getWidth());
    }

    private static void apply(Region dashboard, double width) {
        Level density = forWidth(width);
        // All three classes are removed before one is added, so the region carries exactly one
        // tier class even when the width jumps between tiers.
        dashboard.getStyleClass().removeAll(Level.COMFORTABLE.styleClass(), Level.COMPACT.styleClass(), Level.TINY.styleClass());
        dashboard.getStyleClass().add(density.styleClass());
    }
}
