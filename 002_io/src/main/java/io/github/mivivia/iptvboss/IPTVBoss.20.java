package io.github.mivivia.iptvboss;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.events.IPTVBossEventHandler;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.ErrorHandler;
import io.github.mivivia.iptvboss.panels.dialogs.ProAd;
import io.github.mivivia.iptvboss.panels.dialogs.settings.XCSettingsDialog;
import io.github.mivivia.iptvboss.services.MatcherService;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.VLCJFX.VLCJUtilFX;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * The main Entry Point for the program.
 */
public class IPTVBoss extends Application {
  private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
  private static StackPane layout;
  private static Stage mainStage;
  private static boolean loaded = false;
  private static IPTVBossEventHandler eventHandler;
  private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
  private static volatile Config config;
  private static BossMenuBar bmb;
  private static VLCJUtilFX vlcOpen;
  private static Logger mainLogger;
  private static ErrorHandler errorHandler;
  private static String tempDirectory;
  private static String cacheDirectory;
  private static String emailTemplatesDirectory;
  private static boolean databaseLoaded;
  private static volatile boolean xcCloudOfflineSession;
  private static String pendingCloudRestoreWarning;
  private static volatile String lastCloudRefreshWarning;
  private static volatile String shutdownTrigger = "unspecified";
  private static final AtomicBoolean guiShutdownRequested = new AtomicBoolean(false);
  private static final AtomicBoolean guiBackupDirty = new AtomicBoolean(false);
  private static boolean xcCloudPendingReconciliationOverlay;
  private static Runnable pendingXcGuiRebuild;
  private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);
  private static final AtomicBoolean xcCloudReadOnlyRecoveryRunning = new AtomicBoolean(false);
  private static StackPane xcCloudLeaseLossOverlay;
  private static Label xcCloudSyncRestoreWarning;
  private static boolean xcCloudSyncOverlayActive;
  private static final AtomicInteger guiBackupDirtyMarkingSuppressionDepth = new AtomicInteger(0);
  private static volatile NoGuiMarkerManager noGuiMarkerOwner;
  private static volatile String internalNoGuiOwnerRunId;
  private static boolean usingGUI;
  private static String mainFolder;
  private static String dbFolder;
  private static String version;
  private static boolean isServer = false;
  private static boolean isSetup = false;
  private static boolean continueNoGUI = true;
  private static boolean shuttingDown = false;
  private static MatcherService matcherService;
  private static final AtomicBoolean failedNoGuiCleanupStarted = new AtomicBoolean();

  public static void clearXcCloudStateAfterUnlink() {
    stopXcCloudReadOnlyPoller();
    xcCloudEditingSuspended.set(false);
    xcCloudOfflineSession = false;
    xcCloudSyncRestoreWarning = null;
    xcCloudSyncOverlayActive = false;
    xcCloudReadOnlyRecoveryRunning.set(false);
    if (usingGUI && layout != null) {
      // Overlay and layout changes are deferred to the FX thread. The flags above are already
      // reset on the calling thread.
      Platform.runLater(() -> {
        if (xcCloudPendingReconciliationOverlay) {
          xcCloudPendingReconciliationOverlay = false;
          restoreXcPendingContentState();
          // The pending rebuild is taken and cleared before it runs, so it runs at most once even
          // if it leads back here.
          Runnable rebuild = pendingXcGuiRebuild;
          pendingXcGuiRebuild = null;
          if (rebuild != null) {
            rebuild.run();
          }
        }
        // Counts as a successful recovery but keeps the backup dirty flag (clearDirty is false).
        finishXcCloudLeaseLossOverlayRecovery(true, false);
      });
    }
  }

  private static void finishXcCloudLeaseLossOverlayRecovery(
          boolean successful,
          boolean clearDirty) {
    // Once GUI shutdown is requested, overlay state is left as it is.
    if (guiShutdownRequested.get()) {
      return;
    }
    // On failure the overlay is shown and raised again, and editing stays suspended.
    if (!successful) {
      if (xcCloudLeaseLossOverlay != null) {
        xcCloudLeaseLossOverlay.setManaged(true);
        xcCloudLeaseLossOverlay.setVisible(true);
        xcCloudLeaseLossOverlay.toFront();
      }
      return;
    }
    stopXcCloudReadOnlyPoller();
    if (layout != null && xcCloudLeaseLossOverlay != null) {
      layout.getChildren().remove(xcCloudLeaseLossOverlay);
    }
    xcCloudLeaseLossOverlay = null;
    xcCloudSyncRestoreWarning = null;
    xcCloudSyncOverlayActive = false;
    xcCloudReadOnlyRecoveryRunning.set(false);
    xcCloudEditingSuspended.set(false);
    xcCloudOfflineSession = false;
    if (clearDirty) {
      clearGuiBackupDirty();
    }
    // The menu bar is re-enabled only when no progress task is running. A running task enables it
    // itself.
    if (bmb != null && !progressWaitHandler.inProgress()) {
      bmb.enable();
    }
  }

  public static void clearGuiBackupDirty() {
    guiBackupDirty.set(false);
  }

  /**
   * Nesting is allowed: marking resumes only when the outermost call returns and the depth is back
   * to 0. The decrement sits in finally so a throwing runnable cannot leave marking suppressed for
   * good.
   */
  public static void suppressGuiBackupDirtyMarking(Runnable runnable) {
    guiBackupDirtyMarkingSuppressionDepth.incrementAndGet();
    try {
      runnable.run();
    } finally {
      guiBackupDirtyMarkingSuppressionDepth.decrementAndGet();
    }
  }

  /**
   * Dirty state is tracked only in a loaded GUI session that is not shutting down and has no
   * active suppression.
   */
  private static boolean shouldTrackGuiBackupDirty() {
    return usingGUI && loaded && !shuttingDown
            && guiBackupDirtyMarkingSuppressionDepth.get() == 0;
  }

  /**
   * Gets the main Event Handler the program
   *
   * @return
   */
  public static IPTVBossEventHandler getEventHandler() {
    return eventHandler;
  }

  /**
   * Gets the main menu bar
   *
   * @return
   */
  public static BossMenuBar getBossMenuBar() {
    return bmb;
  }

  /**
   * Gets the shared error handler for the program.
   *
   * @return
   */
  public static ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * Gets the temp directory for the program, creates it as needed
   *
   * @return
   */
  public static String getTempDirectory() {
    // Created on first use. The folder is appended directly, so getMainFolder must end with a
    // separator. For example, "/data/" gives "/data/temp/".
    if (tempDirectory == null || tempDirectory.isEmpty()) {
      String path = getMainFolder();
      File directory = new File(path + "temp");
      Utils.makeDirectories(directory);
      tempDirectory = path + "temp" + File.separatorChar;
    }
    return tempDirectory;
  }

  /**
   * The last warning is recorded even without a GUI. In the GUI it goes to the sync overlay label
   * if one exists. Otherwise it becomes an alert, unless an overlay is active, in which case it
   * stays pending for later.
   */
  private static void queueCloudRestoreWarning(String warningMessage) {
    lastCloudRefreshWarning = warningMessage;
    if (!usingGUI) {
      return;
    }
    pendingCloudRestoreWarning = warningMessage;
    if (mainStage != null && mainStage.isShowing()) {
      Platform.runLater(() -> {
        if (xcCloudSyncRestoreWarning != null) {
          xcCloudSyncRestoreWarning.setText(
                  "Cloud Sync Restore Failed\n" + warningMessage);
          pendingCloudRestoreWarning = null;
        } else if (!xcCloudSyncOverlayActive) {
          showPendingCloudRestoreWarning();
        }
      });
    }
  }

  private static void showPendingCloudRestoreWarning() {
    if (!usingGUI || pendingCloudRestoreWarning == null || pendingCloudRestoreWarning.isEmpty()) {
      return;
    }
    if (xcCloudSyncRestoreWarning != null) {
      xcCloudSyncRestoreWarning.setText(
              "Cloud Sync Restore Failed\n" + pendingCloudRestoreWarning);
      pendingCloudRestoreWarning = null;
      return;
    }
    if (xcCloudSyncOverlayActive) {
      return;
    }
    Alert alert = new Alert(Alert.AlertType.WARNING, pendingCloudRestoreWarning, ButtonType.CLOSE);
    initDialogOwner(alert);
    alert.getDialogPane().getStylesheets().add(getStyleSheet());
    alert.setTitle("Cloud Sync Restore Failed");
    alert.setHeaderText("Cloud Sync Restore Failed");
    alert.setResizable(true);
    // Cleared before showAndWait, because its nested event loop could call back here and show the
    // same warning twice.
    pendingCloudRestoreWarning = null;
    alert.showAndWait();
  }

  public static boolean shouldWarnAboutUnpairedXcServer(boolean xcEnabled, boolean paired) {
    return xcEnabled && !paired;
  }

  private static void showUnpairedXcServerWarning() {
    if (config == null) {
      return;
    }
    // Paired means the cloud sync client holds a stored credential.
    boolean paired = getXcCloudSyncCoordinator().getClient().credential().isPresent();
    if (!shouldWarnAboutUnpairedXcServer(config.isXcEnabled(), paired)) {
      return;
    }
    ButtonType settingsButton = new ButtonType(
            "Open XC Server Settings", ButtonBar.ButtonData.OK_DONE);
    ButtonType continueButton = new ButtonType("Continue", ButtonBar.ButtonData.CANCEL_CLOSE);
    Alert alert = new Alert(
            Alert.AlertType.WARNING,
            "This IPTVBoss installation is not paired with XC Server. Reload requests sent by"
                    + " the client will not work until it is paired.",
            settingsButton,
            continueButton);
    alert.setTitle("XC Server Pairing Required");
    alert.setHeaderText("XC Server is enabled, but this client is not paired");
    alert.setResizable(true);
    initDialogOwner(alert, mainStage);
    alert.getDialogPane().getStylesheets().add(getStyleSheet());
    // Closing the dialog without choosing a button counts as Continue.
    if (alert.showAndWait().orElse(continueButton) == settingsButton) {
      new XCSettingsDialog();
    }
  }

  /**
   * A null read result, or a blank message from the lock manager, falls back to the generic
   * reauthorize text. Any other message gets the note that restore and sync were skipped.
   */
  private static String buildStartupCloudSyncWarning(RemoteLockReadResult remoteLockReadResult) {
    if (remoteLockReadResult == null) {
      return "Cloud Sync is unavailable for this launch. Reauthorize cloud sync in Settings to restore it.";
    }

    String warningMessage = sharedWriteLockManager.buildCloudSyncUnavailableMessage(
            remoteLockReadResult.status(),
            remoteLockReadResult.failureMessage());
    if (warningMessage == null || warningMessage.isBlank()) {
      return "Cloud Sync is unavailable for this launch. Reauthorize cloud sync in Settings to restore it.";
    }

    return warningMessage
            + "\n\nAutomatic cloud restore and sync were skipped for this launch until you fix this in Settings.";
  }

  /**
   * Gets the cache directory, creates it as needed
   *
   * @return cache String path
   */
  public static String getCacheDirectory() {
    if (cacheDirectory == null || cacheDirectory.isEmpty()) {
      String path = getMainFolder();
      File directory = new File(path + "cache");
      Utils.makeDirectories(directory);
      cacheDirectory = path + "cache" + File.separatorChar;
    }

    return cacheDirectory;
  }

  /**
   * Gets the path to the folder where email templates are stored, created if it doesn't exist
   *
   * @return Email template directory path
   */
  public static String getEmailTemplateDirectory() {
    if (emailTemplatesDirectory == null || emailTemplatesDirectory.isEmpty()) {
      String path = getMainFolder();
      File directory = new File(path + "emailtemplates");
      Utils.makeDirectories(directory);
      emailTemplatesDirectory = path + "emailtemplates" + File.separatorChar;
    }

    return emailTemplatesDirectory;
  }

  /**
   * Checks if the database has been loaded
   *
   * @return true if db is loaded
   */
  public static boolean isDatabaseLoaded() {
    return databaseLoaded;
  }

  /**
   * Unlocks all pro feature panels and shows that they are unlocked
   */
  public static void unlockPro() {
    if (getSourceGUIPane() != null) {
      getSourceGUIPane().unlockPro();
    }
    if (getLayoutsGUIPane() != null) {
      getLayoutsGUIPane().unlockPro();
    }
    if (getLayoutsEditorPane() != null) {
      getLayoutsEditorPane().unlockPro();
    }
    if (bmb != null) {
      bmb.unlockPro();
    }
  }

  /**
   * Locks all pro feature panels and shows that they are locked
   */
  public static void lockPro() {
    if (getSourceGUIPane() != null) {
      getSourceGUIPane().lockPro();
    }
    if (getLayoutsGUIPane() != null) {
      getLayoutsGUIPane().lockPro();
    }
    if (getLayoutsEditorPane() != null) {
      getLayoutsEditorPane().lockPro();
    }
    if (bmb != null) {
      bmb.lockPro();
      // Locking pro resets the theme to LIGHT, but only once the menu bar exists.
      setStyleSheet(Theme.LIGHT);
      updateTheme(Theme.LIGHT);
    }
  }

  public static void showProAdd() {
    new ProAd();
  }

  /**
   * Gets the folder that the app files are saved to
   *
   * @return
   */
  public static String getMainFolder() {
    return mainFolder;
  }

  /**
   * Gets the version
   *
   * @return
   */
  public static String getVersion() {
    return version;
  }

  /**
   * Creates a killFile.  Can be used to stop the no GUI app
   */
  public static void createKillFile() {
    // dbFolder must end with a separator because the file name is appended directly. An existing
    // kill file is left untouched, and write failures are only logged at INFO.
    File file = new File(dbFolder + "killFile.json");
    if (!file.exists()) {
      try {
        file.createNewFile();
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();
        rootNode.put("kill", true);
        mapper.writeValue(file, rootNode);
      } catch (IOException e) {
        mainLogger.write(e, LogLevel.INFO);
      }
    }
  }

  /**
   * Deletes a killFile if it exists
   */
  public static void deleteKillFile() {
    File file = new File(dbFolder + "killFile.json");
    Utils.deleteFile(file);
  }

  /**
   * Checks if there is a kill file
   *
   * @return
   */
  public static boolean killFileExists() {
    File file = new File(dbFolder + "killFile.json");
    return file.exists();
  }

  /**
   * Creates a file to signify that the no gui app is running
   */
  private static boolean createNoGUIFile() {
    NoGuiMarkerManager candidate = new NoGuiMarkerManager(
            Path.of(dbFolder), IPTVBoss::logNoGuiMarker);
    NoGuiMarkerManager.Inspection result = candidate.acquire(
            "standalone", getCurrentSyncRunId());
    // When the marker blocks launch, this process takes no ownership and returns false.
    // noGuiMarkerOwner is set only after a successful acquire.
    if (result.blocksLaunch()) {
      logNoGuiMarker("Cannot acquire NoGUI marker: " + result.detail());
      return false;
    }
    noGuiMarkerOwner = candidate;
    return true;
  }

  private static void createInternalNoGUIFile(String runId) {
    NoGuiMarkerManager candidate = new NoGuiMarkerManager(
            Path.of(dbFolder), IPTVBoss::logNoGuiMarker);
    NoGuiMarkerManager.Inspection result = candidate.acquire(
            "xcserver-internal", runId);
    // Unlike the standalone path, the internal run fails with an exception instead of returning
    // false.
    if (result.blocksLaunch()) {
      throw new IllegalStateException(
              "Cannot acquire internal NoGUI marker: " + result.detail());
    }
    noGuiMarkerOwner = candidate;
    internalNoGuiOwnerRunId = runId;
  }

  private static void deleteInternalNoGUIFile(String runId) {
    // Deletes only when runId matches the run that took the marker, so a finished run cannot
    // remove a newer run's marker. Two nulls also match.
    if (Objects.equals(internalNoGuiOwnerRunId, runId)) {
      deleteNoGUIFile();
    }
  }

  /**
   * The owner reference is dropped only when removal succeeds, so a later call can retry. A
   * process that never owned the marker only inspects it and logs when it still blocks.
   */
  public static void deleteNoGUIFile() {
    if (noGuiMarkerOwner != null) {
      if (noGuiMarkerOwner.removeOwned()) {
        noGuiMarkerOwner = null;
      } else {
        logNoGuiMarker("NoGUI marker cleanup incomplete: "
                + Path.of(dbFolder, "noGuiFile.json"));
      }
      return;
    }
    NoGuiMarkerManager.Inspection result = inspectNoGuiMarker();
    if (result.blocksLaunch()) {
      logNoGuiMarker("Retaining NoGUI marker: " + result.detail());
    }
  }

  private static NoGuiMarkerManager.Inspection inspectNoGuiMarker() {
    // While internal sync is active the marker is reported ACTIVE without touching the disk.
    if (isInternalSyncActive()) {
      return new NoGuiMarkerManager.Inspection(
              NoGuiMarkerManager.State.ACTIVE, "Internal background sync is active");
    }
    // With no db folder yet, the marker is reported ABSENT.
    if (dbFolder == null) {
      return new NoGuiMarkerManager.Inspection(
              NoGuiMarkerManager.State.ABSENT, "not initialized");
    }
    return new NoGuiMarkerManager(Path.of(dbFolder), IPTVBoss::logNoGuiMarker)
            .inspectAndRecover();
  }

  /**
   * Never throws. If the logger is missing or fails, the message goes to emergency diagnostics.
   */
  private static void logNoGuiMarker(String message) {
    try {
      if (mainLogger != null) {
        mainLogger.write(message, LogLevel.INFO);
      } else {
        NoGuiDiagnostics.emergency(message, null);
      }
    } catch (Throwable failure) {
      NoGuiDiagnostics.emergency(message, failure);
    }
  }

  /**
   * Logging and persisting the failed status are in separate try blocks, so a logging failure does
   * not prevent the status from being saved.
   */
  static void reportNoGuiEpgFailure(EpgSource source, RuntimeException failure) {
    try {
      if (getMainLogger() != null) {
        getMainLogger().write(failure, LogLevel.INFO);
      } else {
        NoGuiDiagnostics.emergency("EPG sync failed", failure);
      }
    } catch (Throwable loggingFailure) {
      // Both the original EPG failure and the logging failure are recorded.
      NoGuiDiagnostics.emergency("EPG sync failed", failure);
      NoGuiDiagnostics.emergency("EPG error logging failed", loggingFailure);
    }
    try {
      source.markSyncFailed(getCurrentSyncRunId());
      getDatabase().updateEpgSource(source);
    } catch (RuntimeException secondary) {
      NoGuiDiagnostics.emergency(
              "Could not persist failed EPG status for " + source.getDisplayName(), secondary);
    }
  }

  /**
   * Runs the fatal NoGUI cleanup at most once per process; any later call returns at once. Each
   * step goes to NoGuiFatalHandler.attempt under its own label. Diagnostics are recorded first,
   * then the viewer, programmes and main databases are closed in that order, and only after that
   * are the cloud lock and heartbeat released.
   */
  static void closeFailedNoGui() {
    // compareAndSet lets exactly one caller through, even when several threads fail at the same
    // time.
    if (!failedNoGuiCleanupStarted.compareAndSet(false, true)) {
      return;
    }
    shuttingDown = true;
    continueNoGUI = false;
    NoGuiFatalHandler.attempt(
            "Recording fatal sync context",
            () -> NoGuiDiagnostics.emergency(NoGuiDiagnostics.context(), null));
    NoGuiFatalHandler.attempt(
            "Stopping NoGUI memory sampler", NoGuiDiagnostics::stopMemory);
    NoGuiFatalHandler.attempt(
            "Closing viewer databases", IPTVBoss::closeViewerEpgDatabasesForApplicationExit);
    NoGuiFatalHandler.attempt(
            "Closing programmes database", IPTVBoss::closeProgrammesDatabaseForApplicationExit);
    NoGuiFatalHandler.attempt("Closing main database", IPTVBoss::closeMainDatabaseForApplicationExit);
    NoGuiFatalHandler.attempt("Releasing cloud sync lock", IPTVBoss::releaseOwnedCloudSyncLock);
    NoGuiFatalHandler.attempt("Stopping cloud heartbeat", IPTVBoss::stopSyncLockHeartbeat);
  }

  /**
   * Returns true if the file signifying the no GUI app is running exists
   *
   * @return
   */
  public static boolean noGUIFileExists() {
    // Checks only the file. Unlike inspectNoGuiMarker, it does not consider internal background
    // sync.
    File file = new File(dbFolder + "noGuiFile.json");
    return file.exists();
  }

  /**
   * Returns true if the local user-management lock file exists.
   *
   * @return true when local user management should be blocked
   */
  public static boolean userManagementLockExists() {
    return sharedWriteLockManager.localUserManagementLockExists();
  }

  public static boolean guiLockExists() {
    return lockFileExists();
  }

  /**
   * The first non-blank trigger wins and later ones are ignored. "unspecified" is the initial
   * sentinel.
   */
  private static void latchShutdownTrigger(String trigger) {
    if (trigger == null || trigger.isBlank()) {
      return;
    }
    if ("unspecified".equals(shutdownTrigger)) {
      shutdownTrigger = trigger;
    }
  }

  /**
   * When both the kill file and the missing marker apply, the combined trigger is reported. For
   * example, true,true gives "nogui_kill_file_and_marker_removed".
   */
  private static String resolveNoGuiShutdownTrigger(boolean killRequested, boolean noGuiMarkerMissing) {
    if (killRequested && noGuiMarkerMissing) {
      return "nogui_kill_file_and_marker_removed";
    }
    if (killRequested) {
      return "nogui_kill_file";
    }
    if (noGuiMarkerMissing) {
      return "nogui_marker_removed";
    }
    return "nogui_shutdown";
  }

  /**
   * Precedence is GUI, then server, then setup, then NoGUI.
   */
  private static String resolveApplicationShutdownTrigger() {
    if (usingGUI) {
      return "gui_application_exit";
    }
    if (isServer) {
      return "server_application_exit";
    }
    if (isSetup) {
      return "setup_application_exit";
    }
    return "nogui_application_exit";
  }

  /**
   * Creates a data lock to prevent concurrent data changes from multiple gui processes
   */
  private static void createLockFile() {
    // An existing lock file is left untouched. An IO failure is only logged, so the lock may be
    // missing afterwards.
    File file = new File(dbFolder + "lockfile.json");
    if (!file.exists()) {
      try {
        file.createNewFile();
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();
        rootNode.put("locked", true);
        mapper.writeValue(file, rootNode);
      } catch (IOException e) {
        mainLogger.write(e, LogLevel.INFO);
      }
    }
  }

  /**
   * Removes a gui lock to allow concurrent data changes
   */
  private static void deleteLockFile() {
    File file = new File(dbFolder + "lockfile.json");
    Utils.deleteFile(file);
  }

  /**
   * Checks if a gui lock exists to block concurrent data changes
   *
   * @return
   */
  private static boolean lockFileExists() {
    File file = new File(dbFolder + "lockfile.json");
    return file.exists();
  }

  /**
   * Determines if the instance is the server or desktop version
   *
   * @return
   */
  public static boolean isServerInstance() {
    return isServer;
  }

  /**
   * Created on first use and reused after that.
   */
  public static VLCJUtilFX getVlcOpen() {
    if (vlcOpen == null) {
      vlcOpen = new VLCJUtilFX();
    }
    return vlcOpen;
  }

  /**
   * Gets the database folder for the files
   *
   * @return
   */
  public static String getDbFolder() {
    return dbFolder;
  }

  /**
   * Checks if this is a setup instance
   *
   * @return
   */
  public static boolean isSetup() {
    return isSetup;
  }

  /**
   * Gets the match service
   *
   * @return
   */
  public static MatcherService getMatcherService() {
    return matcherService;
  }

}
