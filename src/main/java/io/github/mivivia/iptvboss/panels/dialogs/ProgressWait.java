/*
 * Runs a piece of work on a worker thread. When the GUI is ready, it also shows a semi-transparent
 * overlay on a target pane, with a title, a message label, a spinner and an optional cancel
 * button. The constructor first registers with the application's progress handler; if registration
 * is refused or throws, the start-failure callback runs and no work starts. Otherwise the work
 * runs either as a JavaFX Task, whose completion handlers remove the overlay and run callbacks on
 * the FX thread, or on a plain thread with no overlay. Both paths go through runOwnedWorker, which
 * releases the handler ownership and resyncs the menu bar. The public setters update the overlay
 * from any thread through Platform.runLater.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ProgressWait {
    /**
     * guiBlocking asks the handler to treat the work as blocking the GUI, which keeps the menu bar
     * disabled. presentationScope says whether the overlay is local or application-wide, and
     * retainOnSuccess keeps the overlay after a successful run.
     */
    public record Configuration(
        boolean guiBlocking,
        boolean shutdownBlocking,
        ProgressWaitHandler.PresentationScope presentationScope,
        boolean retainOnSuccess
    ) {
        /**
         * Short form that never keeps the overlay after success.
         */
        public Configuration(
            boolean guiBlocking,
            boolean shutdownBlocking,
            ProgressWaitHandler.PresentationScope presentationScope
        ) {
            this(guiBlocking, shutdownBlocking, presentationScope, false);
        }

        public static Configuration defaults(StackPane parent) {
            // A pane counts as local when it is non-null and not the application root layout. Null
            // or the root layout gives a GUI-blocking, application-scope configuration; any other
            // pane gives a non-blocking, local one. Both block shutdown.
            boolean local = parent != null && parent != IPTVBoss.getLayout();
            return new Configuration(
                !local,
                true,
                local ? ProgressWaitHandler.PresentationScope.LOCAL : ProgressWaitHandler.PresentationScope.APPLICATION
            );
        }

        /**
         * Neither GUI-blocking nor shutdown-blocking, with local scope.
         */
        public static Configuration localAdapter() {
            return new Configuration(false, false, ProgressWaitHandler.PresentationScope.LOCAL);
        }
    }

    private final StackPane mainContent;
    private final StackPane applicationRoot;
    /**
     * The pane currently holding the overlay. It starts as mainContent, can move to
     * applicationRoot, and is set to null when the overlay is removed.
     */
    private StackPane presentationParent;
    private final String title;
    /**
     * volatile because setErrorName can run on a different thread from the one that reports a
     * failure.
     */
    private volatile String errorName;
    private final boolean guiProgressAvailable;
    private final Runnable onSucceeded;
    private final Runnable onStartFailure;
    private final Runnable onFailed;
    /**
     * cancelAction and cancellationRequested are volatile because the cancel button,
     * setCancelAction and the message setters reach them from different threads.
     */
    private volatile Runnable cancelAction;
    private volatile boolean cancellationRequested;
    private final ProgressWaitHandler handler;
    /**
     * Null only when registration failed, and in that case the constructor returned before
     * starting any work.
     */
    private final ProgressWaitHandler.Ownership ownership;
    private final Configuration configuration;
    private Label label;
    private Label titleLabel;
    private VBox progressBox;
    private Button cancelButton;
    private StackPane progressPane;
    /**
     * Fallback for the Task's failed handler when getException returns null.
     */
    private final AtomicReference<Throwable> workerFailure = new AtomicReference<>();


    /**
     * Each shorter constructor fills the next parameter with a no-op callback or a null cancel
     * action. The configuration defaults from the pane.
     */
    public ProgressWait(StackPane pane, Runnable runnable, String title, String errorName) {
        this(pane, runnable, title, errorName, () -> {});
    }

    public ProgressWait(StackPane pane, Runnable runnable, String title, String errorName, Runnable onSucceeded) {
        this(pane, runnable, title, errorName, onSucceeded, null);
    }

    public ProgressWait(StackPane pane, Runnable runnable, String title, String errorName, Runnable onSucceeded, Runnable cancelAction) {
        this(pane, runnable, title, errorName, onSucceeded, cancelAction, () -> {});
    }

    public ProgressWait(
        StackPane pane,
        Runnable runnable,
        String title,
        String errorName,
        Runnable onSucceeded,
        Runnable cancelAction,
        Runnable onStartFailure
    ) {
        this(
            pane,
            runnable,
            title,
            errorName,
            onSucceeded,
            cancelAction,
            onStartFailure,
            Configuration.defaults(pane)
        );
    }

    public ProgressWait(
        StackPane pane,
        Runnable runnable,
        String title,
        String errorName,
        Runnable onSucceeded,
        Runnable cancelAction,
        Runnable onStartFailure,
        Configuration configuration
    ) {
        this(pane, runnable, title, errorName, onSucceeded, cancelAction, onStartFailure, () -> {}, configuration);
    }

    public ProgressWait(
        StackPane pane,
        Runnable runnable,
        String title,
        String errorName,
        Runnable onSucceeded,
        Runnable cancelAction,
        Runnable onStartFailure,
        Runnable onFailed,
        Configuration configuration
    ) {
        // A null pane falls back to the application root, and every null callback becomes a no-op,
        // so later calls need no null checks. Example: new ProgressWait(null, work, null, null)
        // shows the title "Progress" and reports errors under that same name.
        mainContent = pane != null ? pane : IPTVBoss.getLayout();
        applicationRoot = IPTVBoss.getLayout();
        presentationParent = mainContent;
        this.title = title == null ? "Progress" : title;
        this.errorName = errorName == null ? this.title : errorName;
        this.onSucceeded = onSucceeded == null ? () -> {} : onSucceeded;
        this.onStartFailure = onStartFailure == null ? () -> {} : onStartFailure;
        this.onFailed = onFailed == null ? () -> {} : onFailed;
        this.cancelAction = cancelAction;
        this.configuration = configuration == null ? Configuration.defaults(pane) : configuration;
        // Without a ready GUI or any pane, no overlay is built and the work runs on a plain
        // background thread.
        this.guiProgressAvailable = IPTVBoss.isGuiReady() && mainContent != null;
        this.handler = IPTVBoss.getProgressWaitHandler();

        ProgressWaitHandler.Ownership registeredOwnership = null;
        Throwable registrationFailure = null;
        try {
            // GUI blocking is requested only when an overlay can actually be shown, and a non-null
            // cancelAction marks the operation as cancellable.
            registeredOwnership = handler.registerIfAllowed(
                this,
                this.title,
                guiProgressAvailable && this.configuration.guiBlocking(),
                this.configuration.shutdownBlocking(),
                cancelAction != null,
                this.configuration.presentationScope(),
                cancelAction
            );
        } catch (Throwable t) {
            registrationFailure = t;
        }
        ownership = registeredOwnership;

        // If registration returned null or threw, run the start-failure callback, report only a
        // thrown cause, and start nothing.
        if (ownership == null) {
            safelyRun(this.onStartFailure);
            if (registrationFailure != null) {
                reportFailure(registrationFailure);
            }
            return;
        }

        if (guiProgressAvailable) {
            startProgressTask(runnable);
        } else {
            startBackgroundTask(runnable);
        }
    }

    /**
     * Builds the overlay and adds it to presentationParent. It changes the live scene graph, so it
     * must run on the FX thread.
     */
    private void createProgressPane() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setMaxHeight(50);
        progressIndicator.setMaxWidth(50);

        titleLabel = new Label(title);
        titleLabel.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        titleLabel.setTextFill(Color.BLACK);

        label = new Label("");
        label.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        label.setTextFill(Color.BLACK);

        progressBox = new VBox(titleLabel, label, progressIndicator);
        addCancelButtonIfNeeded();
        progressBox.setSpacing(10);
        progressBox.setAlignment(Pos.CENTER);

        progressPane = new StackPane();
        progressPane.setAlignment(Pos.CENTER);
        progressPane.setStyle("-fx-background-color: rgba(160,160,160,0.7)");
        progressPane.getChildren().add(progressBox);

        presentationParent.getChildren().add(progressPane);
    }

    private void startProgressTask(Runnable runnable) {
        // Pane creation, worker start and menu sync run together on the FX thread. Any throw from
        // them, including a failed thread start, goes to failInitialization, which releases
        // ownership and removes the overlay.
        Runnable start = () -> {
            try {
                createProgressPane();
                startWorker(runnable);
                syncMenuState();
            } catch (Throwable t) {
                failInitialization(t);
            }
        };

        if (Platform.isFxApplicationThread()) {
            start.run();
        } else {
            try {
                // runLater itself can throw, for instance IllegalStateException when the JavaFX
                // toolkit is not initialized, and that is also treated as an initialization
                // failure.
                Platform.runLater(start);
            } catch (Throwable t) {
                failInitialization(t);
            }
        }
    }

    private void startBackgroundTask(Runnable runnable) {
        try {
            // With no overlay, the outcome callbacks run directly on this thread. An Error is
            // reported and then rethrown, so the thread still terminates with it.
            Thread thread = new Thread(() -> {
                Throwable failure = runOwnedWorker(runnable);
                if (failure != null) {
                    reportFailure(failure);
                    if (failure instanceof Error) {
                        throw (Error) failure;
                    }
                } else {
                    safelyRun(onSucceeded);
                }
            }, "progress-wait");
            // The thread is recorded with the ownership before it starts, so it is already set
            // when the work begins.
            ownership.setWorker(thread);
            thread.start();
        } catch (Throwable t) {
            failInitialization(t);
        }
    }

    private void startWorker(Runnable runnable) {
        // The Task rethrows the failure that runOwnedWorker caught, so the Task enters the failed
        // state. A throwable that is neither an Error nor an Exception is wrapped in a
        // RuntimeException.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Throwable failure = runOwnedWorker(runnable);
                if (failure == null) {
                    return null;
                }
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
                if (failure instanceof Exception) {
                    throw (Exception) failure;
                }
                throw new RuntimeException(failure);
            }
        };
        task.setOnSucceeded(event -> finishFromFxThread(null));
        // Both handlers run on the FX thread. The failed handler prefers the Task's own exception
        // and falls back to workerFailure.
        task.setOnFailed(event -> finishFromFxThread(task.getException() == null ? workerFailure.get() : task.getException()));

        Thread worker = new Thread(task, guiProgressAvailable ? "aed-refresh-progress" : "progress-wait");
        ownership.setWorker(worker);
        worker.start();
    }

    /**
     * Runs the work and then releases ownership as SUCCEEDED or FAILED before the menu is
     * resynced, so the sync sees the handler's updated set. onFailed runs last, even if the sync
     * throws. Returns the caught throwable, or null on success.
     */
    private Throwable runOwnedWorker(Runnable runnable) {
        Throwable failure = null;
        try {
            runnable.run();
        } catch (Throwable t) {
            failure = t;
            workerFailure.set(t);
        } finally {
            ownership.release(failure == null
                ? ProgressWaitHandler.LifecycleState.SUCCEEDED
                : ProgressWaitHandler.LifecycleState.FAILED);
            try {
                syncMenuState();
            } finally {
                if (failure != null) {
                    safelyRun(onFailed);
                }
            }
        }
        return failure;
    }

    /**
     * Re-posts itself to the FX thread when called from elsewhere. A failure always removes the
     * overlay; success removes it unless retainOnSuccess is set. A failure is reported here only
     * when retainOnSuccess is false, and onSucceeded runs only on success, after any removal.
     */
    private void finishFromFxThread(Throwable failure) {
        if (!Platform.isFxApplicationThread()) {
            try {
                Platform.runLater(() -> finishFromFxThread(failure));
            } catch (Throwable ignored) {
            }
            return;
        }
        if (failure != null || !configuration.retainOnSuccess()) {
            removeProgressPane();
        }
        if (failure != null && !configuration.retainOnSuccess()) {
            reportFailure(failure);
        }
        if (failure == null) {
            safelyRun(onSucceeded);
        }
    }

    /**
     * Release comes first so the handler stops counting this operation. The finally block still
     * removes the overlay, runs the start-failure callback, reports and syncs the menu even if
     * release throws.
     */
    private void failInitialization(Throwable failure) {
        try {
            ownership.release(ProgressWaitHandler.LifecycleState.FAILED);
        } finally {
            removeProgressPaneIfPossible();
            safelyRun(onStartFailure);
            reportFailure(failure);
            syncMenuState();
        }
    }

    private void removeProgressPaneIfPossible() {
        // Without a GUI nothing was added to the scene graph, so the references are only cleared.
        if (!guiProgressAvailable) {
            progressPane = null;
            presentationParent = null;
            return;
        }
        if (Platform.isFxApplicationThread()) {
            removeProgressPane();
        } else {
            try {
                Platform.runLater(this::removeProgressPane);
            } catch (Throwable ignored) {
            }
        }
    }

    private void removeProgressPane() {
        // Repeated calls do nothing, because the first one sets progressPane to null.
        if (progressPane == null) {
            return;
        }
        if (presentationParent != null) {
            presentationParent.getChildren().remove(progressPane);
        }
        progressPane = null;
        presentationParent = null;
    }

    /**
     * An Exception goes to the error handler with errorName and title. Any other throwable, or any
     * failure when there is no error handler, goes to the main logger at INFO, or to stderr when
     * there is no logger. A throw while reporting is logged if possible and otherwise swallowed,
     * so reporting never propagates.
     */
    private void reportFailure(Throwable failure) {
        if (failure == null) {
            return;
        }
        try {
            if (failure instanceof Exception && IPTVBoss.getErrorHandler() != null) {
                IPTVBoss.getErrorHandler().handleError(errorName, title, (Exception) failure);
            } else if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(failure.toString(), LogLevel.INFO);
            } else {
                System.err.println(title + ": " + failure);
            }
        } catch (Throwable reporting) {
            if (IPTVBoss.getMainLogger() != null) {
                try {
                    IPTVBoss.getMainLogger().write(reporting.toString(), LogLevel.INFO);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Disables the menu bar while the handler reports any GUI-blocking operation and enables it
     * otherwise. The menu is left untouched when there is no menu bar or when
     * isXcCloudLeaseLossOverlayActive() is true.
     */
    private void syncMenuState() {
        if (!guiProgressAvailable) {
            return;
        }
        Runnable sync = () -> {
            if (IPTVBoss.getBossMenuBar() != null && !IPTVBoss.isXcCloudLeaseLossOverlayActive()) {
                if (handler.hasGuiBlockingOperations()) {
                    IPTVBoss.getBossMenuBar().disable();
                } else {
                    IPTVBoss.getBossMenuBar().enable();
                }
            }
        };
        if (Platform.isFxApplicationThread()) {
            sync.run();
        } else {
            try {
                Platform.runLater(sync);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Moves a showing overlay from its local pane to the application root and marks the operation
     * as GUI-blocking, so the menu becomes disabled. The inner check repeats the outer one on the
     * FX thread, because by then the overlay may have been removed or already moved.
     */
    public void transferPresentationToApplicationRoot() {
        if (!guiProgressAvailable || applicationRoot == null || progressPane == null) {
            return;
        }
        Runnable transfer = () -> {
            if (progressPane == null || presentationParent == applicationRoot) {
                return;
            }
            if (presentationParent != null) {
                presentationParent.getChildren().remove(progressPane);
            }
            applicationRoot.getChildren().add(progressPane);
            presentationParent = applicationRoot;
            handler.setGuiBlocking(ownership, true);
            syncMenuState();
        };

        if (Platform.isFxApplicationThread()) {
            transfer.run();
        } else {
            try {
                Platform.runLater(transfer);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Updates both the field and the handler, then adds a cancel button if the overlay exists and
     * has none. A null action is stored, but it never removes an existing button.
     */
    public void setCancelAction(final Runnable cancelAction) {
        this.cancelAction = cancelAction;
        handler.setCancellationAction(ownership, cancelAction);
        if (!guiProgressAvailable) {
            return;
        }
        try {
            if (Platform.isFxApplicationThread()) {
                addCancelButtonIfNeeded();
            } else {
                Platform.runLater(this::addCancelButtonIfNeeded);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs at most once, because the flag turns repeated clicks or calls into no-ops. A
     * RuntimeException from the cancel action is reported rather than propagated. The label then
     * shows the cancelling text, and later setMessage calls are ignored.
     */
    public void requestCancellation() {
        if (cancellationRequested) {
            return;
        }
        cancellationRequested = true;
        if (ownership != null) {
            ownership.markCancellationRequested();
        }
        Runnable action = cancelAction;
        if (action != null) {
            try {
                action.run();
            } catch (RuntimeException e) {
                reportFailure(e);
            }
        }
        setCancellationMessage("Cancelling after the current request...");
    }

    private void addCancelButtonIfNeeded() {
        // Needs an existing overlay and a cancel action. The cancelButton check prevents a
        // duplicate when both pane creation and setCancelAction call this method.
        if (progressBox == null || cancelAction == null || cancelButton != null) {
            return;
        }
        cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> {
            // Disabling the button first stops a second click from queuing another request.
            cancelButton.setDisable(true);
            requestCancellation();
        });
        progressBox.getChildren().add(cancelButton);
    }

    public void setMessage(String message) {
        // The flag is checked twice: here to skip posting, and again on the FX thread, because
        // cancellation may be requested between posting and running.
        if (!guiProgressAvailable || label == null || cancellationRequested) {
            return;
        }
        try {
            Platform.runLater(() -> {
                if (!cancellationRequested && label != null) {
                    label.setText(message);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public void setCancellationMessage(String message) {
        // The flag is set before the label update, so any setMessage already queued finds it set
        // and does not overwrite the cancellation text.
        cancellationRequested = true;
        if (label == null) {
            return;
        }
        try {
            Platform.runLater(() -> {
                if (label != null) {
                    label.setText(message);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Changes only the displayed title; failure reports still use the title given at construction.
     */
    public void setTitle(String title) {
        if (!guiProgressAvailable || titleLabel == null) {
            return;
        }
        try {
            Platform.runLater(() -> {
                if (titleLabel != null) {
                    titleLabel.setText(title);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    /**
     * A failing callback is reported instead of thrown, so it cannot stop the cleanup steps that
     * follow it.
     */
    private void safelyRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            reportFailure(t);
        }
    }
}
