/*
 * Decides at launch whether Boss may start at once or must first deal with an update. isGuiLaunch
 * sorts launches by their flags. admitHeadless lets non-GUI starts run only when
 * StartupUpdateGuard admits the installed version. For GUI starts, beforeLoad first looks for an
 * unfinished earlier update and offers recovery. It then fetches the latest release within five
 * seconds and, if that release is newer, hands over to offerUpdate, which launches the native
 * updater or opens the download page unless the guard or the sync check reports a blocker. The
 * four-argument beforeLoad supplies the default Services; the five-argument overload takes them as
 * a parameter.
 */
package io.github.mivivia.iptvboss;

import dev.hydraulic.conveyor.control.SoftwareUpdateController;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/** Keeps only the visible GUI process eligible for launch-time updates. */
final class StartupUpdates {
    private static final Logger LOG = Logger.getLogger(StartupUpdates.class.getName());

    /**
     * An empty args array counts as a GUI launch; each argument is lowercased with Locale.ROOT
     * before matching, so {"-NoGui"} becomes "-nogui" and the result is false.
     */
    static boolean isGuiLaunch(String[] args) {
        return Arrays.stream(args).noneMatch(arg -> switch (arg.toLowerCase(Locale.ROOT)) {
            case "-xcserver", "-nogui", "-noguim3u", "-noguiepg",
                "-setup", "-link", "-docker" -> true;
            default -> false;
        });
    }

    /** Blocks headless work while an update is pending, including failed/no-longer-running updates. */
    static boolean admitHeadless() {
        // Any exception from reading or checking the guard returns false, so headless work is
        // refused whenever the update state cannot be read.
        try {
            StartupUpdateGuard guard = StartupUpdateGuard.current();
            // With no guard, admission is granted; otherwise admit receives the installed version,
            // which is null when the version properties do not parse.
            if (guard == null || guard.admit(installedVersion())) return true;
            LOG.warning("Boss update is pending. Background startup deferred; open the GUI to recover a failed update.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot safely start Boss while update status is uncertain", e);
        }
        return false;
    }

    /**
     * Only IllegalArgumentException is mapped to null, and a null version later makes beforeLoad
     * skip the update check; other exceptions propagate to the caller.
     */
    private static StartupUpdateRelease installedVersion() {
        try { return StartupUpdateRelease.from(System.getProperties()); }
        catch (IllegalArgumentException invalidJpackageVersion) { return null; }
    }

    /**
     * Wires the real release fetch, the Conveyor-based updater lookup and the no-GUI-file sync
     * check.
     */
    static void beforeLoad(Stage primaryStage,
                           String[] args,
                           HostServices hostServices,
                           Runnable continueStartup) {
        beforeLoad(primaryStage, args, hostServices, continueStartup,
            new Services(StartupUpdateRelease::fetch, NativeUpdater::find,
                StartupUpdates::legacySyncBlocker));
    }

    /**
     * The throws clause lets an implementation raise any exception while fetching.
     */
    @FunctionalInterface interface ReleaseSource {
        StartupUpdateRelease fetch(URI manifest) throws Exception;
    }

    /**
     * updater maps the launch arguments to a NativeUpdater or null; syncBlocker returns a reason
     * text, or null when nothing blocks an update.
     */
    record Services(ReleaseSource source, Function<String[], NativeUpdater> updater,
                    Supplier<String> syncBlocker) {
    }

    static void beforeLoad(Stage primaryStage,
                           String[] args,
                           HostServices hostServices,
                           Runnable continueStartup,
                           Services services) {
        // Separate stage for the update screens; closing it exits Boss.
        Stage updateStage = new Stage();
        updateStage.setOnCloseRequest(event -> Platform.exit());
        StartupUpdateRelease installed = installedVersion();
        StartupUpdateGuard guard;
        try {
            guard = StartupUpdateGuard.current();
            // A guard that refuses the installed version means an earlier update has not finished,
            // so the recovery dialog is shown instead of the update check.
            if (guard != null && !guard.admit(installed)) {
                ButtonType recover = new ButtonType("The updater has closed — recover startup");
                Alert recovery = dialog(updateStage, "Previous update has not completed",
                    "If an installer is still running, close this window and let it finish."
                        + "\n\nIf the update failed, close its installer before recovering "
                        + "startup. Background jobs stay paused until the update succeeds or "
                        + "you recover.", ButtonType.CANCEL, recover);
                // Short-circuit order matters: cancelPending runs only after the user picks
                // recover, and admit is checked again after the clear; closing the dialog maps to
                // CANCEL and exits.
                if (recovery.showAndWait().orElse(ButtonType.CANCEL) != recover
                    || !guard.cancelPending() || !guard.admit(installed)) {
                    Platform.exit();
                    return;
                }
                // After a successful recovery, startup continues with no update check.
                continueStartup.run();
                return;
            }
        } catch (Exception e) {
            // An exception while reading the guard leads to a message and exit rather than an
            // unchecked start.
            LOG.log(Level.WARNING, "Cannot verify update/process state", e);
            dialog(updateStage, "Boss startup deferred",
                "The local update status could not be verified. Close any installer "
                    + "and try again.\n\n" + e.getMessage(), ButtonType.CLOSE)
                .showAndWait();
            Platform.exit();
            return;
        }

        Optional<URI> repository = StartupUpdateRelease.repository(System.getProperties());
        // No guard, an unparsable installed version or no repository property all start Boss
        // without checking for an update.
        if (guard == null || installed == null || repository.isEmpty()) {
            continueStartup.run();
            return;
        }

        updateStage.setTitle("IPTVBoss");
        StartupUpdateView.showStatus(updateStage, true);
        // The callback is moved onto the FX thread with runLater, because it changes the stages
        // and dialogs.
        StartupUpdateCheck.run(() -> services.source().fetch(repository.get()),
            Duration.ofSeconds(5))
            .whenComplete((latest, error) -> Platform.runLater(() -> {
                // The update stage was closed; do not continue startup.
                if (!updateStage.isShowing()) return;
                if (error != null) {
                    LOG.log(Level.INFO, "Update check skipped; continuing startup", error);
                }
                // Startup continues when the check failed, the latest release is not newer (equal
                // versions compare to 0), or offerUpdate returned false; true means Boss is
                // exiting or the installer took over.
                if (error != null || latest.compareTo(installed) <= 0
                    || !offerUpdate(updateStage, args, guard, installed, latest,
                    repository.get(), hostServices, services)) {
                    // continueStartup runs before the update stage is hidden, so a window is still
                    // showing when startup begins.
                    continueStartup.run();
                    updateStage.hide();
                }
            }));
    }

    /**
     * Returns true when control has left normal startup (exit requested or installer launched) and
     * false when the caller should continue startup.
     */
    private static boolean offerUpdate(Stage owner,
                                       String[] args,
                                       StartupUpdateGuard guard,
                                       StartupUpdateRelease installed,
                                       StartupUpdateRelease latest,
                                       URI repository,
                                       HostServices hostServices,
                                       Services services) {
        // Blockers are checked before anything else, so a blocked update only offers Continue or
        // Exit.
        String blocker = blocker(guard, services.syncBlocker());
        if (blocker != null) {
            ButtonType continueUse = new ButtonType("Continue to Boss");
            ButtonType exit = new ButtonType("Exit");
            ButtonType choice = StartupUpdateView.dialog(owner,
                "Update available — installation deferred",
                blocker + "\n\nStop local XC Server and sync work before updating. "
                    + "Nothing has been stopped.",
                installed, latest, continueUse, exit).showAndWait().orElse(exit);
            // A dismissed dialog defaults to exit; returning true stops the caller from continuing
            // startup.
            if (choice == exit) {
                Platform.exit();
                return true;
            }
            return false;
        }

        NativeUpdater nativeUpdater = services.updater().apply(args);
        // Matches any os.name containing "linux", not just Debian systems, and chooses the
        // instructions before it checks whether an updater exists.
        boolean debLinux = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
            .contains("linux");
        ButtonType update = new ButtonType(nativeUpdater == null
            ? "Open download page" : "Update now");
        // Closing the dialog yields Later through its CANCEL_CLOSE data or the orElse default.
        ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
        String instructions = debLinux
            ? "For a Debian/Ubuntu package, update through your package manager. "
            + "For a tarball, download the matching architecture and Ubuntu variant "
            + "and replace the installation after stopping Boss."
            : nativeUpdater == null
            ? "Install from the download page, then relaunch using your usual shortcut "
            + "or command."
            : "Boss will install the update and restart before loading your data.";
        ButtonType selected = StartupUpdateView.dialog(owner,
            "A Boss update is available", instructions, installed, latest,
            update, later).showAndWait().orElse(later);

        if (selected != update) return false;
        // Without a native updater, the download page opens and startup still continues.
        if (nativeUpdater == null) {
            openDownload(owner, repository, hostServices);
            return false;
        }

        try {
            // beginUpdate returns a reason when the update cannot begin; in that case the user is
            // told and startup continues.
            String blocked = guard.beginUpdate(installed, services.syncBlocker());
            if (blocked != null) {
                dialog(owner, "Update deferred",
                    blocked + "\n\nContinue using Boss and update later.", ButtonType.OK)
                    .showAndWait();
                return false;
            }
            // Switching to the installing screen and returning true leaves the update stage up and
            // skips continueStartup.
            StartupUpdateView.showStatus(owner, false);
            nativeUpdater.install();
            return true;
        } catch (Exception | LinkageError e) {
            LOG.log(Level.WARNING, "Update handoff failed", e);
            // Do not open a retry/download dialog until the absence of a launched
            // updater has been proven by clearing the transaction.
            try {
                // If the pending state cannot be cleared, Boss exits and offers no second attempt.
                if (!guard.cancelPending()) {
                    // The pending update could not be cleared; exit instead of offering another attempt.
                    dialog(owner, "Update status is uncertain",
                        "Close the installer and reopen Boss to recover startup.",
                        ButtonType.CLOSE).showAndWait();
                    Platform.exit();
                    return true;
                }
            } catch (Exception recoveryError) {
                LOG.log(Level.WARNING, "Could not clear update handoff", recoveryError);
                // A failure while clearing also exits, and no dialog is shown.
                Platform.exit();
                return true;
            }
            // Once the pending state is cleared, the download page is only an option; either
            // choice returns false and startup continues.
            ButtonType download = new ButtonType("Open download page");
            if (dialog(owner, "Could not start the update",
                "You can install the update from the download page or continue using Boss.",
                download, ButtonType.CANCEL).showAndWait().orElse(ButtonType.CANCEL) == download) {
                openDownload(owner, repository, hostServices);
            }
            return false;
        }
    }

    /**
     * The guard's own blocker takes precedence and the sync check runs only when the guard reports
     * none; an exception from either yields a fixed message, which counts as blocked.
     */
    private static String blocker(StartupUpdateGuard guard, Supplier<String> syncBlocker) {
        try {
            String blocked = guard.blocker();
            return blocked == null ? syncBlocker.get() : blocked;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot inspect local Boss processes", e);
            return "The status of local Boss processes could not be verified.";
        }
    }

    private static String legacySyncBlocker() {
        // Blocks whenever the no-GUI file exists, whether sync is running or not.
        return IPTVBoss.noGUIFileExists()
            ? "Local background sync is active or its status is uncertain." : null;
    }

    private static void openDownload(Stage owner, URI repository,
                                     HostServices hostServices) {
        // Standard URI resolution: a repository path "/boss/" gives "/boss/download.html", but
        // "/boss" without the trailing slash gives "/download.html".
        URI download = repository.resolve("download.html");
        try {
            hostServices.showDocument(download.toString());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not open download page", e);
            dialog(owner, "Download update",
                "Open this address in your browser:\n" + download, ButtonType.OK)
                .showAndWait();
        }
    }

    private static Alert dialog(Stage owner,
                                String title,
                                String message,
                                ButtonType... buttons) {
        // Null versions leave out the version rows.
        return StartupUpdateView.dialog(owner, title, message, null, null, buttons);
    }

    interface NativeUpdater {
        void install();

        /**
         * Returns Conveyor's update trigger when it is available and the launch
         * can be preserved, otherwise null.
         */
        static NativeUpdater find(String[] args) {
            // The launch is checked before any Conveyor class is touched.
            if (!canPreserveLaunch(args, System.getProperties())) return null;
            try {
                SoftwareUpdateController controller =
                    SoftwareUpdateController.getInstance();
                // Anything other than AVAILABLE, including a null controller, means no native
                // updater.
                if (controller == null || controller.canTriggerUpdateCheckUI()
                    != SoftwareUpdateController.Availability.AVAILABLE) return null;
                return controller::triggerUpdateCheckUI;
            } catch (RuntimeException | LinkageError | ServiceConfigurationError e) {
                LOG.log(Level.INFO, "Native update unavailable", e);
                return null;
            }
        }
    }

    static boolean canPreserveLaunch(String[] args, Properties properties) {
        // Launches with arguments, with the software Prism pipeline or on Linux
        // are not handed to the native updater.
        if (args.length != 0 || "sw".equalsIgnoreCase(properties.getProperty("prism.order"))) {
            return false;
        }
        // Example: empty args, prism.order "es2,sw" (not equal to "sw") and os.name "Windows 11"
        // return true; os.name "Linux" returns false.
        String os = properties.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return !os.contains("linux");
    }
}
