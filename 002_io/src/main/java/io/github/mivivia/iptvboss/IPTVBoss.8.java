package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudReadFailureKind;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class IPTVBoss extends Application {

	/**
	 * Token of the lock this instance wrote. Ownership is decided by comparing it to the remote
	 * lock's token.
	 */
	private static volatile String syncToken;
	private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
	/**
	 * True while another writer's lock, or an unreadable lock state, blocks this instance.
	 */
	private static boolean syncLock;
	private static RemoteLockReadResult startupRemoteLockReadResult = RemoteLockReadResult.absent();
	private static boolean usingGUI;
	private static volatile Config config;
	private static Logger mainLogger;
	private static BossAuthorization bossAuthorization;
	private static JavaXMailUtil javaXMailUtil;
	private static CloudProviderUtil cloudProviderUtil;
	private static XCServer xcServer;
	private static boolean isServer = false;
	private static boolean isSetup = false;
	private static ArrayList<String> files;
	/**
	 * Set false when a headless non-server run hits a lock or cloud failure.
	 */
	private static boolean continueNoGUI = true;
	private static volatile String lastCloudRefreshWarning;

	record CloudBackupFile(String path, long timestamp) {
	}

	/**
	 * Copies each bundled template only when the file is missing, so edited templates are kept.
	 * I/O errors are logged and the next template is still tried.
	 */
	public static void copyDefaultEmailTemplates() {
		File file = new File(getEmailTemplateDirectory() + "expiry_notice.txt");
		if(!file.exists()) {
			try (InputStream in = IPTVBoss.class.getResourceAsStream("expiry_notice.txt" );) {
				Files.copy(Objects.requireNonNull(in), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				mainLogger.write(e, LogLevel.INFO);
			}
		}
		file = new File(getEmailTemplateDirectory() + "expired_notice.txt");
		if(!file.exists()) {
			try (InputStream in = IPTVBoss.class.getResourceAsStream("expired_notice.txt" );) {
				Files.copy(Objects.requireNonNull(in), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				mainLogger.write(e, LogLevel.INFO);
			}
		}
	}

	/**
	 * Sends nothing when no other lock is active. Every failure is logged, not thrown.
	 */
	private static void sendSyncLockErrorNotification() {
		try {
			LockRecord lockRecord = getActiveSharedCloudLock();
			if(lockRecord != null) {
				LocalDateTime ldt = getSharedCloudLockDateTime(lockRecord);
				String message = new TextFormatter().setVariable("date", LocalDateTime.now().toString()).setVariable("time", ldt.toString()).setVariable("hardware", lockRecord.safeHost()).format("cloudSync.lockedEmail");
				javaXMailUtil.sendMail(config.getEmailRecipient(), "IPTVBoss - Critical Error", message);
			}
		} catch (Exception e) {
			mainLogger.write(e, LogLevel.INFO);
		}
	
	}

	/**
	 * Returns the lock to take over only when the user picks the takeover button. Returns null
	 * when no lock exists, when the lock cannot be reset (a warning is shown), or when the dialog
	 * is closed.
	 */
	private static LockRecord askHowToProceed() {
		// One-element array so the dialog callback can set the result.
		final LockRecord[] result = new LockRecord[1];
		LockRecord lockRecord = getActiveSharedCloudLock();
		if (lockRecord == null) {
			return null;
		}
		LocalDateTime ldt = getSharedCloudLockDateTime(lockRecord);
		if (!canResetSharedCloudLock(lockRecord)) {
			Alert alert = new Alert(Alert.AlertType.WARNING, "", ButtonType.CLOSE);
			initDialogOwner(alert);
			alert.getDialogPane().getStylesheets().add(getStyleSheet());
			alert.setTitle("Shared Cloud Lock Active");
			alert.setHeaderText("Shared Cloud Lock Active");
			alert.setContentText("IPTVBoss XC Server is actively holding the shared cloud lock.\n\n"
					+ "Operation: " + lockRecord.safeOperation() + "\n"
					+ "Host: " + lockRecord.safeHost() + "\n"
					+ "Started: " + ldt + "\n\n"
					+ "Wait for the remote operation to complete before opening the GUI.");
			alert.setResizable(true);
			alert.showAndWait();
			return null;
		}
		boolean consoleEditingLock = isConsoleEditingLock(lockRecord);
		ButtonType close = new ButtonType("Close IPTVBoss", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType takeover = new ButtonType(consoleEditingLock ? "Force Takeover" : "Ignore Lock", ButtonBar.ButtonData.OK_DONE);
		Alert a = new Alert(Alert.AlertType.WARNING, "", takeover, close);
		initDialogOwner(a);
		a.getDialogPane().getStylesheets().add(getStyleSheet());
		a.setTitle("Shared Cloud Lock Active");
		a.setHeaderText(consoleEditingLock ? "The Server Console is editing this database" : "Shared Cloud Lock Active");
		a.setContentText(consoleEditingLock ? buildConsoleEditingTakeoverMessage(lockRecord, ldt) : buildSharedCloudLockMessage(lockRecord, ldt));
		a.setResizable(true);
		a.showAndWait().ifPresent(response -> {
			if (response == takeover) {
				result[0] = lockRecord;
			}
		});
		return result[0];
	}

	private static void showSharedCloudTakeoverFailure(String message) {
		Alert failure = new Alert(Alert.AlertType.WARNING, message, ButtonType.CLOSE);
		initDialogOwner(failure);
		failure.getDialogPane().getStylesheets().add(getStyleSheet());
		failure.setTitle("Cloud Lock Takeover Failed");
		failure.setHeaderText("IPTVBoss could not take over database editing");
		failure.setResizable(true);
		failure.showAndWait();
	}

	private static void offerMalformedCloudLockRepair(String detail) {
		ButtonType repair = new ButtonType("Repair Cloud Lock", ButtonBar.ButtonData.OK_DONE);
		ButtonType exit = new ButtonType("Exit IPTVBoss", ButtonBar.ButtonData.CANCEL_CLOSE);
		Alert prompt = new Alert(Alert.AlertType.WARNING, "", repair, exit);
		initDialogOwner(prompt);
		prompt.getDialogPane().getStylesheets().add(getStyleSheet());
		prompt.setTitle("Malformed Cloud Lock");
		prompt.setHeaderText("The shared cloud lock cannot be read");
		prompt.setContentText((detail == null || detail.isBlank()
				? "The canonical shared cloud lock contains invalid data."
				: detail)
				+ "\n\nRepairing removes only the malformed canonical lock, then creates "
				+ "and verifies a new lock for this GUI. Continue only if no other "
				+ "IPTVBoss writer is active.");
		prompt.setResizable(true);
		// Closing the dialog counts as Exit, so anything but Repair ends the process.
		if (prompt.showAndWait().orElse(exit) != repair) {
			System.exit(0);
			return;
		}
		final SharedCloudTakeoverResult[] repairResult = new SharedCloudTakeoverResult[1];
		// The repair runs under the progress dialog. On success, startup resumes with a lock
		// reset, and the deferred source sync is queued on the FX thread.
		new ProgressWait(null, () -> {
			repairResult[0] = repairMalformedSharedCloudLock();
			if (repairResult[0].success()) {
				createLockFile();
				checkSyncStatus(false, true);
				Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
			}
		}, "Repairing Sync Lock", "Error Repairing Sync Lock", () -> {
			SharedCloudTakeoverResult result = repairResult[0];
			// A null result means the task ended without setting one; both that and a failure end
			// the process.
			if (result == null || !result.success()) {
				showSharedCloudTakeoverFailure(result == null
						? "The shared cloud lock repair did not return a result."
						: result.message());
				System.exit(0);
			}
		});
	}

	/**
	 * Deletes the remote lock only while it still carries the expected token, so a lock replaced
	 * since the dialog was shown is never removed. After the delete, a new lock is written for
	 * this instance and its token must read back before syncLock is cleared. On any failure the
	 * caller's lock is released and the displaced one is put back.
	 */
	static SharedCloudTakeoverResult takeOverSharedCloudLock(LockRecord expectedLock) {
		if (expectedLock == null || expectedLock.token() == null || expectedLock.token().isBlank()) {
			return SharedCloudTakeoverResult.failed("The shared cloud lock does not contain an ownership token.");
		}
		if (cloudProviderUtil == null) {
			return SharedCloudTakeoverResult.failed("The cloud provider is unavailable.");
		}
		try {
			if (!sharedWriteLockManager.deleteRemoteLockIfOwned(expectedLock.token())) {
				// Delete refused: probe again so a malformed lock can be reported apart from one
				// that simply changed owner.
				RemoteLockReadResult current = sharedWriteLockManager.probeCanonicalRemoteLock();
				if (current.status() == RemoteLockReadStatus.MALFORMED) {
					return SharedCloudTakeoverResult.malformed("The shared cloud lock became malformed while takeover was being verified.");
				}
				return SharedCloudTakeoverResult.failed("The shared cloud lock changed before takeover. Reopen IPTVBoss and review the current owner.");
			}
			acquireInternalServerSyncLock();
			// A null token or a remote lock held under another token means the new lock was lost
			// or overwritten.
			if (syncToken == null || !sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
				releaseOwnedCloudSyncLock();
				restoreDisplacedSharedCloudLock(expectedLock);
				return SharedCloudTakeoverResult.failed("IPTVBoss could not verify ownership of its new shared cloud lock.");
			}
			syncLock = false;
			return SharedCloudTakeoverResult.completed();
		} catch (Exception e) {
			if (mainLogger != null) {
				mainLogger.write(e, LogLevel.INFO);
			}
			releaseOwnedCloudSyncLock();
			restoreDisplacedSharedCloudLock(expectedLock);
			return SharedCloudTakeoverResult.failed("IPTVBoss could not acquire the shared cloud lock: "
					+ (e.getMessage() == null || e.getMessage().isBlank()
					? e.getClass().getSimpleName() : e.getMessage()));
		}
	}

	/**
	 * Removes only a lock that is still malformed, then takes a new lock and checks it by token.
	 * The removed lock was unreadable, so nothing is restored. Only runtime exceptions are caught.
	 */
	static SharedCloudTakeoverResult repairMalformedSharedCloudLock() {
		if (cloudProviderUtil == null) {
			return SharedCloudTakeoverResult.failed("The cloud provider is unavailable.");
		}
		try {
			if (!sharedWriteLockManager.deleteMalformedCanonicalRemoteLock()) {
				return SharedCloudTakeoverResult.failed("The cloud lock changed or could not be removed. Reopen IPTVBoss and review its current state.");
			}
			acquireInternalServerSyncLock();
			if (syncToken == null || !sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
				releaseOwnedCloudSyncLock();
				return SharedCloudTakeoverResult.failed("IPTVBoss could not verify ownership of the repaired shared cloud lock.");
			}
			syncLock = false;
			return SharedCloudTakeoverResult.completed();
		} catch (RuntimeException e) {
			releaseOwnedCloudSyncLock();
			return SharedCloudTakeoverResult.failed("IPTVBoss could not repair the shared cloud lock: "
					+ safeExceptionMessage(e));
		}
	}

	/**
	 * Writes the old lock back only when the provider confirms no lock is present. A lock another
	 * writer placed in the meantime is left alone, and an unknown state writes nothing. Failures
	 * are logged and swallowed because this runs on an error path.
	 */
	private static void restoreDisplacedSharedCloudLock(LockRecord displacedLock) {
		if (displacedLock == null || cloudProviderUtil == null) {
			return;
		}
		try {
			RemoteLockReadResult current = sharedWriteLockManager.probeCanonicalRemoteLock();
			if (current.stateKnown() && current.lockRecord() == null) {
				sharedWriteLockManager.writeCanonicalRemoteLock(displacedLock);
			}
		} catch (RuntimeException restoreFailure) {
			if (mainLogger != null) {
				mainLogger.write(restoreFailure, LogLevel.INFO);
			}
		}
	}

	/**
	 * Deletes the canonical lock whoever owns it. Does nothing without a cloud provider.
	 */
	public static void resetLockFile() {
		if (cloudProviderUtil == null) {
			return;
		}
		sharedWriteLockManager.deleteCanonicalRemoteLock();
	}

	public static void checkSyncStatus(boolean force, boolean forceSyncLockReset) {
		checkSyncStatus(force, forceSyncLockReset, false);
	}

	/**
	 * Runs the startup cloud check. Early returns, in this order, are: a database transition, a
	 * queued XC reload retry, missing config or authorization, and an XC server owning sync.
	 * Exceptions are caught, shown and stored as lastCloudRefreshWarning, never rethrown.
	 */
	public static void checkSyncStatus(boolean force, boolean forceSyncLockReset,
			boolean adminReloadReservationAlreadyHeld) {
		try {
			// Cleared first so an early return never leaves the previous run's probe result
			// behind.
			startupRemoteLockReadResult = RemoteLockReadResult.absent();
			if (isDatabaseTransitionInProgress()) {
				if (mainLogger != null) {
					mainLogger.write("Skipping sync status check while a database transition is in progress.", LogLevel.INFO);
				}
				return;
			}
			if (isHeadlessXCServerMode() && xcServer != null && xcServer.isDeferredDatabaseReloadRetryPending()) {
				if (mainLogger != null) {
					mainLogger.write("Skipping sync status check because a deferred XC database reload retry is queued or running.", LogLevel.INFO);
				}
				return;
			}
			if (config == null || bossAuthorization == null) {
				String message = "Skipping sync status check because database configuration or authorization is not loaded.";
				if (mainLogger != null) {
					mainLogger.write(message, LogLevel.INFO);
				}
				lastCloudRefreshWarning = message;
				return;
			}
			if(isServer && config.isXcDatabaseSyncProvider()) {
				syncLock = false;
				lastCloudRefreshWarning = null;
				if(getMainLogger() != null) {
					getMainLogger().write("Skipping automatic archive restore check: XC Server owns database synchronization.", LogLevel.INFO);
				}
				reloadSettingsAndXC();
				return;
			}
			if (!isServer && !isSetup && config != null && config.isXcDatabaseSyncProvider() && config.isXcCloudSyncEnabled() && config.isDbBackupEnabled(force)) {
				displayingLoadingMessage("Checking XC Server Cloud Database");
				XCCloudSyncCoordinator.StartupResult result = getXcCloudSyncCoordinator().synchronizeAtStartup(forceSyncLockReset);
				applyXcCloudStartupResultState(result);
				reloadSettingsAndXC();
				return;
			}
			// Non-pro without force, backups disabled, or no provider: only a local backup newer
			// than the server copy is restored, and no cloud lock is involved.
			if ((!bossAuthorization.isProMember() && !force) || !config.isDbBackupEnabled(force) || cloudProviderUtil == null) {
				syncLock = false;
				if (!isSetup) {
					if (backupIsNewerThanServer()) {
						File mostRecentBackup = new File(getDatabaseBackuper().getMostRecentBackup());
						// The caller already holds the admin reload reservation, so the reserved
						// variant must be used.
						if (adminReloadReservationAlreadyHeld) {
							restoreDatabaseArchiveForReservedOperation(mostRecentBackup,
									"local backup restore", false, force || forceSyncLockReset);
						} else {
							restoreDatabaseArchive(mostRecentBackup, "local backup restore", false,
									force || forceSyncLockReset);
						}
					} else {
						reloadSettingsAndXC();
					}
				} else {
					reloadSettingsAndXC();
				}
			} else {
				displayingLoadingMessage(new TextFormatter().format("cloudSync.checkingSync"));
				CloudListResult syncFilesResult = cloudProviderUtil.listFiles("/Sync/");
				if (!syncFilesResult.success()) {
					mainLogger.write("Failed to read cloud backup folder /Sync/: " + syncFilesResult.message(), LogLevel.INFO);
					lastCloudRefreshWarning = "Cloud backup check failed: " + syncFilesResult.message();
					startupRemoteLockReadResult = buildRemoteLockUnavailableResult(
							syncFilesResult.failureKind(), syncFilesResult.message());
					syncLock = !canRecoverGuiStartupFromRemoteLockFailure(startupRemoteLockReadResult);
					// A headless non-server run stops when the cloud or lock cannot be checked.
					if (!usingGUI && !isServer && !isSetup) {
						continueNoGUI = false;
					}
					reloadSettingsAndXC();
					return;
				}
				files = syncFilesResult.entries();

				RemoteLockReadResult remoteLockReadResult = sharedWriteLockManager.probeCanonicalRemoteLock();
				startupRemoteLockReadResult = remoteLockReadResult;
				boolean ownsSharedWriteLock = remoteLockReadResult.lockRecord() != null &&
						syncToken != null && syncToken.equals(remoteLockReadResult.lockRecord().token());
				// An unreadable lock state counts as active unless this instance owns the lock.
				// Example: UNAVAILABLE_IO with no record gives syncLock true.
				boolean sharedWriteLockActive = !ownsSharedWriteLock &&
						(remoteLockReadResult.lockRecord() != null || !remoteLockReadResult.stateKnown());
				syncLock = sharedWriteLockActive;
				if (!remoteLockReadResult.stateKnown()) {
					lastCloudRefreshWarning = "Cloud backup check could not verify the restored provider's lock state: "
							+ remoteLockReadResult.failureMessage();
				} else if (ownsSharedWriteLock) {
					lastCloudRefreshWarning = null;
				} else if (remoteLockReadResult.lockRecord() != null && !ownsSharedWriteLock) {
					lastCloudRefreshWarning = "Cloud backup check was skipped because a remote sync lock is active.";
				}

				// A GUI start may go on after auth, configuration, I/O or malformed-lock failures.
				// It then loads the local data without taking a lock or restoring from the cloud.
				if (canRecoverGuiStartupFromRemoteLockFailure(remoteLockReadResult)) {
					syncLock = false;
					reloadSettingsAndXC();
					return;
				}
				if (syncLock && !isSetup) {
					if (!usingGUI && !isServer && !isSetup) {
						continueNoGUI = false;
					}
					reloadSettingsAndXC();
				} else {
					// Servers, setup runs and a current lock owner never create a second lock.
					if (!isServer && !isSetup && !ownsSharedWriteLock) {
						createSyncLock();
					}
					Optional<CloudBackupFile> newestCloudBackup = findNewestCloudBackup(files);
					// Restores only when a cloud backup exists and is newer than the last sync, or
					// force is set. With no backups nothing is restored even when forced.
					boolean doSync = newestCloudBackup.isPresent()
							&& (force || getLastDatabaseSyncTime() < newestCloudBackup.get().timestamp());
					if (doSync) {
						displayingLoadingMessage(new TextFormatter().format("cloudSync.needSync"));
						restoreCloudSyncDatabase(newestCloudBackup.orElseThrow().path(), force, forceSyncLockReset,
								adminReloadReservationAlreadyHeld);
					} else {
						displayingLoadingMessage(new TextFormatter().format("cloudSync.noSync"));
						reloadSettingsAndXC();
					}
				}
			}
		} catch (Exception e) {
			displayingLoadingMessage(new TextFormatter().format("errors.cloudSync"));
			if (mainLogger != null) {
				mainLogger.write(e, LogLevel.INFO);
			}
			lastCloudRefreshWarning = "Cloud backup check failed: " +
					(e.getMessage() == null || e.getMessage().isBlank()
							? e.getClass().getSimpleName() : e.getMessage());
		}
	}

	public static CloudRefreshResult checkSyncStatusWithOutcome(boolean force, boolean forceSyncLockReset) {
		return checkSyncStatusWithOutcome(force, forceSyncLockReset, false);
	}

	public static CloudRefreshResult checkSyncStatusWithOutcome(boolean force, boolean forceSyncLockReset,
			boolean adminReloadReservationAlreadyHeld) {
		// Cleared before the check so the result reflects only this call. Success means no warning
		// or a blank one, and the message is never null.
		lastCloudRefreshWarning = null;
		checkSyncStatus(force, forceSyncLockReset, adminReloadReservationAlreadyHeld);
		String warning = lastCloudRefreshWarning;
		return new CloudRefreshResult(
				warning == null || warning.isBlank(),
				warning == null ? "" : warning);
	}

	public record CloudRefreshResult(boolean successful, String warningMessage) {
	}

	/**
	 * Reports whether a shared-lock takeover completed and carries the failure reason.
	 *
	 * @param success whether the takeover completed
	 * @param malformed whether the observed canonical lock object is malformed
	 * @param message outcome message
	 */
	record SharedCloudTakeoverResult(boolean success, boolean malformed, String message) {

		static SharedCloudTakeoverResult completed() {
			return new SharedCloudTakeoverResult(true, false, "Shared cloud lock takeover completed.");
		}

		static SharedCloudTakeoverResult failed(String message) {
			return new SharedCloudTakeoverResult(false, false,
					message == null ? "Shared cloud lock takeover failed." : message);
		}

		static SharedCloudTakeoverResult malformed(String message) {
			return new SharedCloudTakeoverResult(false, true,
					message == null ? "The shared cloud lock is malformed." : message);
		}
	}

	enum GuiStartupRemoteLockDecision {
		REMOTE_LOCK_ACTIVE,
		REMOTE_LOCK_ABSENT,
		REMOTE_LOCK_MALFORMED,
		REMOTE_LOCK_UNAVAILABLE_AUTH,
		REMOTE_LOCK_UNAVAILABLE_CONFIGURATION,
		REMOTE_LOCK_UNAVAILABLE_IO
	}

	enum DatabaseLoadStatus {
		NOT_ATTEMPTED,
		LOADED,
		CORRUPT_OR_OPEN_FAILED,
		SOURCE_COPY_LOCKED,
		SERVER_DATABASE_FALLBACK
	}

	/**
	 * A null result and an AVAILABLE result with no record both mean no lock.
	 */
	static GuiStartupRemoteLockDecision evaluateGuiStartupRemoteLockDecision(RemoteLockReadResult remoteLockReadResult) {
		if (remoteLockReadResult == null) {
			return GuiStartupRemoteLockDecision.REMOTE_LOCK_ABSENT;
		}
		return switch (remoteLockReadResult.status()) {
			case AVAILABLE -> remoteLockReadResult.lockRecord() == null
					? GuiStartupRemoteLockDecision.REMOTE_LOCK_ABSENT
					: GuiStartupRemoteLockDecision.REMOTE_LOCK_ACTIVE;
			case ABSENT -> GuiStartupRemoteLockDecision.REMOTE_LOCK_ABSENT;
			case MALFORMED -> GuiStartupRemoteLockDecision.REMOTE_LOCK_MALFORMED;
			case UNAVAILABLE_AUTH -> GuiStartupRemoteLockDecision.REMOTE_LOCK_UNAVAILABLE_AUTH;
			case UNAVAILABLE_CONFIGURATION -> GuiStartupRemoteLockDecision.REMOTE_LOCK_UNAVAILABLE_CONFIGURATION;
			case UNAVAILABLE_IO -> GuiStartupRemoteLockDecision.REMOTE_LOCK_UNAVAILABLE_IO;
		};
	}

	/**
	 * Always false outside a plain GUI start (server or setup). Active and absent locks are never
	 * treated as recoverable.
	 */
	private static boolean canRecoverGuiStartupFromRemoteLockFailure(RemoteLockReadResult remoteLockReadResult) {
		if (!usingGUI || isServer || isSetup) {
			return false;
		}

		GuiStartupRemoteLockDecision decision = evaluateGuiStartupRemoteLockDecision(remoteLockReadResult);
		return decision == GuiStartupRemoteLockDecision.REMOTE_LOCK_UNAVAILABLE_AUTH ||
				decision == GuiStartupRemoteLockDecision.REMOTE_LOCK_UNAVAILABLE_CONFIGURATION ||
				decision == GuiStartupRemoteLockDecision.REMOTE_LOCK_UNAVAILABLE_IO ||
				decision == GuiStartupRemoteLockDecision.REMOTE_LOCK_MALFORMED;
	}

	/**
	 * A null failure message becomes an empty string.
	 */
	private static RemoteLockReadResult buildRemoteLockUnavailableResult(CloudReadFailureKind failureKind, String failureMessage) {
		return RemoteLockReadResult.unavailable(
				sharedWriteLockManager.classifyRemoteLockReadFailure(failureKind),
				failureMessage == null ? "" : failureMessage);
	}

}
