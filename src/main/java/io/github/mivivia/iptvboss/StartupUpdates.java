/*
 * Gates startup on the local update state and, for a GUI launch, on a short release check that
 * runs before any data loads. beforeLoad first asks StartupUpdateGuard whether the installed
 * version may start; if it refuses, the user can only recover or exit. If it admits, the latest
 * release is fetched off the JavaFX thread with a five-second limit, and the result is handled
 * back on that thread through Platform.runLater. offerUpdate then shows Docker instructions, a
 * notice that installation is deferred, a native updater handoff or the download page.
 * continueStartup runs unless offerUpdate returns true. admitHeadless applies the same guard check
 * to non-GUI launches without showing dialogs.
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
import java.util.function.Consumer;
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

final class StartupUpdates {

 private static final Logger LOG =
        Logger.getLogger(StartupUpdates.class.getName());
    static final String COMMUNITY_DOCKER_ENV = "IPTVBOSS_COMMUNITY_DOCKER";
    static final String COMMUNITY_DOCKER_URL =
        "https://docker-maintainer.example/iptvboss-docker";

    /**
     * Only the word true, in any case and with surrounding whitespace allowed, enables the Docker
     * path; null, empty, "1" or "yes" give false.
     */
    static boolean communityDockerEnabled(String value) {
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    /**
     * True only when no argument matches a listed headless flag, compared case-insensitively, so
     * {"-NoGUI"} gives false and an empty array gives true.
     */
    static boolean isGuiLaunch(String[] args) {
        return Arrays.stream(args).noneMatch(arg ->
                switch (arg.toLowerCase(Locale.ROOT)) {
                    case "-xcserver", "-nogui", "-noguim3u", "-noguiepg",
                        "-setup", "-link", "-docker" -> true;
                    default -> false;
                });
    }

    /**
     * Returns true when there is no guard or the guard admits the installed version. A refusal or
     * any exception returns false, so an uncertain update state holds back background startup.
     */
    static boolean admitHeadless() {
        try {
            StartupUpdateGuard guard = StartupUpdateGuard.current();
            if (guard == null || guard.admit(installedVersion())) return true;
            LOG.warning("Boss update is pending. Background startup deferred; "
                        + "open the GUI to recover a failed update.");
        } catch (Exception e) {
            LOG.log(Level.WARNING,
                    "Cannot safely start Boss while update status is uncertain",
                    e);
        }
        return false;
    }

    /**
     * Null when the system properties cannot be parsed into a release; only
     * IllegalArgumentException is absorbed here.
     */
    private static StartupUpdateRelease installedVersion() {
        try {
            return StartupUpdateRelease.from(System.getProperties());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Wires the real release fetch, the native updater lookup, the legacy sync check, the Docker
     * environment variable and the browser into the Services overload.
     */
    static void beforeLoad(Stage primaryStage, String[] args,
                           HostServices hostServices, Runnable continueStartup) {
        beforeLoad(primaryStage, args, hostServices, continueStartup,
                new Services(StartupUpdateRelease::fetch, NativeUpdater::find,
                        StartupUpdates::legacySyncBlocker,
                        communityDockerEnabled(
                                System.getenv(COMMUNITY_DOCKER_ENV)),
                        hostServices::showDocument));
    }

    interface NativeUpdater {
        void install();

        /**
         * Returns null unless the launch can be preserved, a controller exists and it reports
         * AVAILABLE. Errors from loading or linking the controller are logged at INFO and mean
         * there is no native updater.
         */
        static NativeUpdater find(String[] args) {
            if (!canPreserveLaunch(args, System.getProperties())) return null;
            try {
                SoftwareUpdateController controller =
                        SoftwareUpdateController.getInstance();
                 if (controller == null || controller.canTriggerUpdateCheckUI()
                        != SoftwareUpdateController.Availability.AVAILABLE) {
                    return null;
                }
                return controller::triggerUpdateCheckUI;
            } catch (RuntimeException | LinkageError
                    | ServiceConfigurationError e) {
                LOG.log(Level.INFO, "Native update unavailable", e);
                return null;
            }
        }
    }

    @FunctionalInterface
    interface ReleaseSource {
        /**
         * Any exception thrown here reaches the startup check as its error, and startup then
         * continues without an offer.
         */
        StartupUpdateRelease fetch(URI repository) throws Exception;
    }

    /**
     * Bundles every outside dependency of the check, so the five-argument beforeLoad can run with
     * other implementations.
     */
    record Services(ReleaseSource source,
                    Function<String[], NativeUpdater> updater,
                    Supplier<String> syncBlocker,
                    boolean communityDocker,
                    Consumer<String> openBrowser) {}

    static void beforeLoad(Stage primaryStage, String[] args,
                           HostServices hostServices, Runnable continueStartup,
                           Services services) {
        Stage stage = new Stage();
        // Closing the status window exits the whole application instead of leaving startup half
        // done.
        stage.setOnCloseRequest(event -> Platform.exit());
        // Read once and reused for the guard, the version comparison and beginUpdate; it may be
        // null.
        StartupUpdateRelease installed = installedVersion();
        StartupUpdateGuard guard;
        try {
            guard = StartupUpdateGuard.current();
            if (guard != null && !guard.admit(installed)) {
                ButtonType recover = new ButtonType(
                        "The updater has closed — recover startup");
                Alert recovery = dialog(stage,
                        "Previous update has not completed",
                        "If an installer is still running, close this window "
                        + "and let it finish.\n\nIf the update failed, close its "
                        + "installer before recovering startup. Background jobs "
                        + "stay paused until the update succeeds or you recover.",
                        ButtonType.CANCEL, recover);
                // Conditions run left to right: cancelPending is called only after the user chose
                // recover, and the guard must then admit. Cancel, a closed dialog or any failed
                // step exits. A successful recovery continues without the release check.
                if (recovery.showAndWait().orElse(ButtonType.CANCEL)
                        != recover
                        || !guard.cancelPending()
                        || !guard.admit(installed)) {
                    Platform.exit();
                    return;
                }
                continueStartup.run();
                return;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot verify update/process state", e);
            dialog(stage, "Boss startup deferred",
                    "The local update status could not be verified. Close any "
                    + "installer and try again.\n\n" + e.getMessage(),
                    ButtonType.CLOSE).showAndWait();
            Platform.exit();
            return;
        }
        Optional<URI> repository =
                StartupUpdateRelease.repository(System.getProperties());
        // The release check is skipped when there is no guard, the installed version is unknown or
        // no repository is configured.
        if (guard == null || installed == null || repository.isEmpty()) {
            continueStartup.run();
            return;
        }

        stage.setTitle("IPTVBoss");
        StartupUpdateView.showStatus(stage, true);
        StartupUpdateCheck.run(
                () -> services.source().fetch(repository.get()),
                Duration.ofSeconds(5))
                .whenComplete((latest, error) -> Platform.runLater(() -> {
                    // If the status window is no longer showing, for example after its close
                    // request called Platform.exit, neither an offer nor startup runs.
                    if (!stage.isShowing())
                        return;
                    if (error != null)
                        LOG.log(Level.INFO,
                                "Update check skipped; continuing startup",
                                error);
                    // Only a successful fetch of a strictly newer release leads to an offer. A
                    // true result means the offer exited the application or handed control to the
                    // installer, so startup must not continue. An error, an equal version or an
                    // older one falls through.
                    if (error == null
                            && latest.compareTo(installed) > 0
                            && offerUpdate(stage, args, guard, installed,
                                    latest, repository.get(), hostServices,
                                    services)) {
                        return;
                    }
                    // Startup runs before the status window hides. Under JavaFX implicit exit,
                    // hiding the only open window could otherwise end the application.
                    continueStartup.run();
                    stage.hide();
                }));
    }

    /**
     * Returns true only after calling Platform.exit or handing off to the native installer; false
     * tells the caller to continue startup.
     */
    private static boolean offerUpdate(Stage stage, String[] args,
                                       StartupUpdateGuard guard,
                                       StartupUpdateRelease installed,
                                       StartupUpdateRelease latest,
                                       URI repository,
                                       HostServices hostServices,
                                       Services services) {
        // Inside a community Docker container nothing is installed in place, so this branch
        // returns false whatever the user picks.
        if (services.communityDocker()) {
            ButtonType instructions =
                    new ButtonType("Open Docker instructions");
            ButtonType later = new ButtonType(
                    "Later", ButtonBar.ButtonData.CANCEL_CLOSE);
            String message = "You’re running the Boss GUI in a community Docker "
                    + "container. To update Boss, update the Docker image and "
                    + "recreate the container using the maintainer’s "
                    + "instructions. Do not install a Debian package or replace "
                    + "Boss files inside the container.\n\n"
                    + "A newer Boss release may become available before the "
                    + "community Docker image is updated.\n\n"
                    + COMMUNITY_DOCKER_URL;
            if (StartupUpdateView.dialog(stage, "A Boss update is available",
                            message, installed, latest, instructions, later)
                    .showAndWait().orElse(later) == instructions) {
                try {
                    services.openBrowser().accept(COMMUNITY_DOCKER_URL);
                } catch (Exception e) {
                    LOG.log(Level.WARNING,
                            "Could not open Docker instructions", e);
                    dialog(stage, "Docker update instructions",
                            "Open this address in your browser:\n"
                            + COMMUNITY_DOCKER_URL,
                            ButtonType.OK).showAndWait();
                }
            }
            return false;
        }
        // Running local work defers installation before the user is offered any install choice.
        String blocker = blocker(guard, services.syncBlocker());
        if (blocker != null) {
            ButtonType proceed = new ButtonType("Continue to Boss");
            ButtonType exit = new ButtonType("Exit");
            ButtonType choice = StartupUpdateView.dialog(stage,
                            "Update available — installation deferred",
                            blocker + "\n\nStop local XC Server and sync work "
                            + "before updating. Nothing has been stopped.",
                            installed, latest, proceed, exit)
                    .showAndWait().orElse(exit);
            // Exit, or closing the dialog, which falls back to exit, ends the application.
            if (choice == exit) {
                Platform.exit();
                return true;
            }
            return false;
        }
        NativeUpdater updater = services.updater().apply(args);
        // With the default lookup on Linux, canPreserveLaunch gives no native updater, so the
        // button reads "Open download page" next to the package-manager text.
        boolean linux = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).contains("linux");
        ButtonType update = new ButtonType(
                updater == null ? "Open download page" : "Update now");
        ButtonType later = new ButtonType(
                "Later", ButtonBar.ButtonData.CANCEL_CLOSE);
        String instructions = linux
                ? "For a Debian/Ubuntu package, update through your package "
                  + "manager. For a tarball, download the matching architecture "
                  + "and Ubuntu variant and replace the installation after "
                  + "stopping Boss."
                : updater == null
                ? "Install from the download page, then relaunch using your "
                  + "usual shortcut or command."
                : "Boss will install the update and restart before loading "
                  + "your data.";
        ButtonType choice = StartupUpdateView.dialog(stage,
                        "A Boss update is available", instructions,
                        installed, latest, update, later)
                .showAndWait().orElse(later);
        // Closing the dialog counts as Later.
        if (choice != update) return false;
        if (updater == null) {
            openDownload(stage, repository, hostServices);
            return false;
        }
        try {
            // Rechecks blockers at the moment of handoff; a non-null message means the update was
            // refused and install was not called.
            String blocked = guard.beginUpdate(installed, services.syncBlocker());
            if (blocked != null) {
                dialog(stage, "Update deferred",
                        blocked + "\n\nContinue using Boss and update later.",
                        ButtonType.OK).showAndWait();
                return false;
            }
            StartupUpdateView.showStatus(stage, false);
            // Returning true stops the caller from loading data while the installer takes over.
            updater.install();
            return true;
 } catch (Exception | LinkageError e) {
            LOG.log(Level.WARNING, "Update handoff failed", e);
            try {
                // If the pending mark cannot be cleared, the application exits rather than loading
                // data while the guard still reports an update.
                if (!guard.cancelPending()) {
                    dialog(stage, "Update status is uncertain",
                            "Close the installer and reopen Boss to recover startup.",
                            ButtonType.CLOSE).showAndWait();
                    Platform.exit();
                    return true;
                }
            } catch (Exception recoveryError) {
                LOG.log(Level.WARNING, "Could not clear update handoff",
                        recoveryError);
                Platform.exit();
                return true;
            }
            ButtonType download = new ButtonType("Open download page");
            if (dialog(stage, "Could not start the update",
                            "You can install the update from the download page "
                            + "or continue using Boss.",
                            download, ButtonType.CANCEL)
                    .showAndWait().orElse(ButtonType.CANCEL) == download) {
                openDownload(stage, repository, hostServices);
            }
            return false;
        }
    }

    /**
     * A guard blocker takes precedence, and the legacy check is asked only when the guard reports
     * none. A failed inspection returns a generic message, so uncertainty defers installation
     * rather than allowing it.
     */
    private static String blocker(StartupUpdateGuard guard,
                                  Supplier<String> legacy) {
        try {
            String blocked = guard.blocker();
            return blocked == null ? legacy.get() : blocked;
        } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot inspect local Boss processes", e);
            return "The status of local Boss processes could not be verified.";
        }
    }

    /**
     * Non-null while IPTVBoss.noGUIFileExists() reports true.
     */
    private static String legacySyncBlocker() {
        return IPTVBoss.noGUIFileExists()
                ? "Local background sync is active or its status is uncertain."
                : null;
    }

    private static void openDownload(Stage stage, URI repository,
                                     HostServices hostServices) {
        URI page = repository.resolve("download.html");
        try {
            hostServices.showDocument(page.toString());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not open download page", e);
            // If no browser can be opened, the address is shown so the user can copy it.
            dialog(stage, "Download update",
                    "Open this address in your browser:\n" + page,
                    ButtonType.OK).showAndWait();
        }
    }

    private static Alert dialog(Stage stage, String title, String message,
                                ButtonType... buttons) {
        // The null release arguments make this a plain message dialog without version details.
        return StartupUpdateView.dialog(stage, title, message, null, null,
                buttons);
    }

    /**
     * An absent prism.order counts as hardware rendering, since equalsIgnoreCase(null) is false.
     * For example, no arguments, prism.order "sw" and Windows give false.
     */
    static boolean canPreserveLaunch(String[] args, Properties properties) {
        // Native updates only for a plain launch: no arguments, no software
        // rendering and not on Linux.
        return args.length == 0 && !"sw".equalsIgnoreCase(
                properties.getProperty("prism.order"))
                && !properties.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).contains("linux");
    }
}
