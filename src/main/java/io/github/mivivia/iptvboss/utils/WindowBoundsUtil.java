package io.github.mivivia.iptvboss.utils;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import java.util.List;

/**
 * Keeps dialogs and windows on a screen: each is sized to at most a share of the visual bounds of
 * the screen its owner is on, at least a minimum size, and moved back inside those bounds.
 */
public final class WindowBoundsUtil {

    /**
     * maxWidthRatio and maxHeightRatio are shares of the screen's visual bounds (0.9 is 90%);
     * minWidth and minHeight the smallest size, itself capped by those shares on small screens.
     */
    public record WindowSizePolicy(double maxWidthRatio, double maxHeightRatio, double minWidth,
                                   double minHeight, boolean resizable, boolean centerOnOwner) {}

    public static final WindowSizePolicy DIALOG_POLICY = new WindowSizePolicy(0.9, 0.9, 360, 200, true, true);
    public static final WindowSizePolicy LARGE_DIALOG_POLICY = new WindowSizePolicy(0.95, 0.92, 640, 420, true, true);
    public static final WindowSizePolicy STAGE_POLICY = new WindowSizePolicy(0.98, 0.95, 800, 500, true, true);

    private static final String CLAMP_INSTALLED = "window-bounds-clamp";
    private static boolean automaticClampingInstalled;

    private WindowBoundsUtil() {
    }

    /**
     * Once shown, the dialog is fitted to the screen of its owner (or of the pointer-less primary
     * screen) and centred on the owner when the policy asks for it.
     */
    public static void configureDialog(Dialog<?> dialog, Window owner, WindowSizePolicy policy) {
        dialog.setResizable(policy.resizable());
        // showAndWait fires DIALOG_SHOWN before the window is shown, and on a first showing the
        // window system settles the window's size only after WINDOW_SHOWN, so the fit waits a pulse.
        dialog.getDialogPane().getScene().getWindow().addEventHandler(WindowEvent.WINDOW_SHOWN,
                event -> Platform.runLater(() -> fitDialog(dialog, owner, policy, policy.centerOnOwner())));
    }

    /**
     * Fits the dialog again after its content changed size, on the next pulse.
     */
    public static void resizeDialogToContentLater(Dialog<?> dialog, Window owner, WindowSizePolicy policy) {
        Platform.runLater(() -> {
            if (dialog.getDialogPane().getScene() == null) {
                return;
            }
            Window window = dialog.getDialogPane().getScene().getWindow();
            if (window != null) {
                window.sizeToScene();
            }
            fitDialog(dialog, owner, policy, false);
        });
    }

    public static void configureStage(Stage stage, Window owner, WindowSizePolicy policy) {
        stage.setResizable(policy.resizable());
        Rectangle2D bounds = screenBounds(owner);
        stage.setMinWidth(Math.min(policy.minWidth(), bounds.getWidth() * policy.maxWidthRatio()));
        stage.setMinHeight(Math.min(policy.minHeight(), bounds.getHeight() * policy.maxHeightRatio()));
        stage.setMaxWidth(bounds.getWidth() * policy.maxWidthRatio());
        stage.setMaxHeight(bounds.getHeight() * policy.maxHeightRatio());
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> clampToScreen(stage, owner, policy));
    }

    /**
     * Shrinks the stage to the policy's share of its screen and moves it fully onto that screen.
     */
    public static void clampToScreen(Stage stage, Window owner, WindowSizePolicy policy) {
        Rectangle2D bounds = screenBounds(stage.getWidth() > 0 ? stage : owner);
        double maxWidth = bounds.getWidth() * policy.maxWidthRatio();
        double maxHeight = bounds.getHeight() * policy.maxHeightRatio();
        if (stage.getWidth() > maxWidth) {
            stage.setWidth(maxWidth);
        }
        if (stage.getHeight() > maxHeight) {
            stage.setHeight(maxHeight);
        }
        keepInside(stage, bounds);
    }

    /**
     * Puts content in a scroll pane that fits its width, so a dialog taller than the screen
     * scrolls instead.
     */
    public static ScrollPane wrapScrollable(Node content) {
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        return scrollPane;
    }

    /**
     * From now on every window that opens is moved back onto a screen if it would open partly off
     * all of them. Installing twice has no further effect.
     */
    public static synchronized void installAutomaticClamping() {
        if (automaticClampingInstalled) {
            return;
        }
        automaticClampingInstalled = true;
        for (Window window : Window.getWindows()) {
            watch(window);
        }
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window window : change.getAddedSubList()) {
                    watch(window);
                }
            }
        });
    }

    private static void watch(Window window) {
        if (window.getProperties().containsKey(CLAMP_INSTALLED)) {
            return;
        }
        window.getProperties().put(CLAMP_INSTALLED, Boolean.TRUE);
        window.showingProperty().addListener((observable, wasShowing, showing) -> {
            if (showing) {
                Platform.runLater(() -> {
                    Rectangle2D bounds = screenBounds(window);
                    if (window.getWidth() > bounds.getWidth()) {
                        window.setWidth(bounds.getWidth());
                    }
                    if (window.getHeight() > bounds.getHeight()) {
                        window.setHeight(bounds.getHeight());
                    }
                    keepInside(window, bounds);
                });
            }
        });
    }

    private static void fitDialog(Dialog<?> dialog, Window owner, WindowSizePolicy policy, boolean center) {
        if (dialog.getDialogPane().getScene() == null || dialog.getDialogPane().getScene().getWindow() == null
                || !dialog.getDialogPane().getScene().getWindow().isShowing()) {
            return;
        }
        Window window = dialog.getDialogPane().getScene().getWindow();
        Rectangle2D bounds = screenBounds(owner != null ? owner : window);
        double maxWidth = bounds.getWidth() * policy.maxWidthRatio();
        double maxHeight = bounds.getHeight() * policy.maxHeightRatio();
        // The dialog pane's preferred size plus the window frame, as the window's own size can
        // still be a passing one.
        double contentWidth = dialog.getDialogPane().prefWidth(-1) + window.getWidth() - window.getScene().getWidth();
        double contentHeight = dialog.getDialogPane().prefHeight(-1) + window.getHeight() - window.getScene().getHeight();
        double width = Math.max(Math.min(policy.minWidth(), maxWidth), Math.min(contentWidth, maxWidth));
        double height = Math.max(Math.min(policy.minHeight(), maxHeight), Math.min(contentHeight, maxHeight));
        window.setWidth(width);
        window.setHeight(height);
        if (center && owner != null && owner.getWidth() > 0) {
            window.setX(owner.getX() + (owner.getWidth() - width) / 2);
            window.setY(owner.getY() + (owner.getHeight() - height) / 2);
        }
        keepInside(window, bounds);
    }

    private static void keepInside(Window window, Rectangle2D bounds) {
        double x = window.getX();
        double y = window.getY();
        if (Double.isNaN(x) || x + window.getWidth() > bounds.getMaxX()) {
            x = bounds.getMaxX() - window.getWidth();
        }
        if (Double.isNaN(y) || y + window.getHeight() > bounds.getMaxY()) {
            y = bounds.getMaxY() - window.getHeight();
        }
        window.setX(Math.max(bounds.getMinX(), x));
        window.setY(Math.max(bounds.getMinY(), y));
    }

    /**
     * The visual bounds of the screen that holds most of the window, or the primary screen.
     */
    private static Rectangle2D screenBounds(Window window) {
        if (window != null && !Double.isNaN(window.getX()) && window.getWidth() > 0) {
            List<Screen> screens = Screen.getScreensForRectangle(window.getX(), window.getY(),
                    window.getWidth(), Math.max(1, window.getHeight()));
            if (!screens.isEmpty()) {
                return screens.getFirst().getVisualBounds();
            }
        }
        return Screen.getPrimary().getVisualBounds();
    }
}
