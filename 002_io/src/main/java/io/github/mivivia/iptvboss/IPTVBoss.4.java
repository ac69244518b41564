package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgParser;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContextResolver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import javafx.application.Application;

public class IPTVBoss extends Application {
    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
	private static volatile Database database;
	private static M3UWriter m3uWriter;
	private static EpgWriter epgWriter;
	private static volatile Config config;
	private static Logger mainLogger;
	private static boolean databaseLoaded;
	private static boolean databaseFailure;
	private static DBBackupManager dbBackupManager;
    private static BossAuthorization bossAuthorization;
	private static XCServer xcServer;
    private static final Scanner scanner = new Scanner(System.in);
    private static boolean isServer = false;
	private static final ArrayList<java.time.LocalTime> syncTimesArray = new ArrayList<>();
    private static ScheduledExecutorService executor;
    private static String dbPath;
    private static boolean mainDatabaseExistedAtStartup;
    private static boolean continueNoGUI = true;
    private static Timer timer = null;
	private static String[] noGuiArgs;
	private static NoGuiSyncContext noGuiSyncContext = NoGuiSyncContext.manualFullSync();
	private static String currentSyncRunId = "";
	private static Long currentSyncRunStartedAtMillis = null;
	private static boolean isPostponingNoGUI = false;
    private static final AtomicLong runtimeGeneration = new AtomicLong();
    private static final long[] XC_MEMORY_SNAPSHOT_DELAYS_SECONDS = {30, 120, 300};
    private static final ThreadLocal<Database> syncExecutionDatabase = new ThreadLocal<>();
    private static final ThreadLocal<NoGuiRuntimeContext> noGuiRuntimeContext = new ThreadLocal<>();
    /**
     * Keyed by worker Database. Each entry is removed in runHeadlessServerSync's finally block
     * once that database's pool is closed.
     */
    private static final Map<Database, NoGuiRuntimeContext> noGuiRuntimeContexts = new ConcurrentHashMap<>();
    private static final ThreadLocal<Logger> syncExecutionLogger = new ThreadLocal<>();
	private static final ThreadLocal<java.util.function.BooleanSupplier> syncCancellation = new ThreadLocal<>();
	private static final ThreadLocal<XCBackgroundSyncCoordinator.StatusReporter> syncStatusReporter = new ThreadLocal<>();

    private static final class NoGuiRuntimeContext {
        private SourceManager sourceManager;
        private LayoutManager layoutManager;
        private EpgManager epgManager;
        private EpgParser epgParser;
        private M3UWriter m3uWriter;
        private EpgWriter epgWriter;
    }

    record NoGuiRunResult(String status, String notes) {
        /**
         * Building an aborted result also cancels BossExports as a side effect.
         */
        static NoGuiRunResult aborted() {
            BossExports.cancel();
            return new NoGuiRunResult("aborted", "Sync aborted");
        }

        boolean succeeded() {
            return "success".equals(status);
        }

        boolean abortedRun() {
            return "aborted".equals(status);
        }

        /**
         * Underscores in the status become spaces, so "timed_out" with notes "n" reads "Sync timed
         * out: n".
         */
        String completionMessage() {
            return succeeded()
                    ? "Sync Complete"
                    : "Sync " + status.replace('_', ' ') + ": " + notes;
        }
    }

    private static boolean shouldStartXCServerInBootstrapMode() {
        if (bossAuthorization == null || bossAuthorization.isProMember()) {
            return false;
        }
        if (database == null || !databaseLoaded || databaseFailure) {
            return false;
        }

        // Bootstrap mode applies only to a loaded, non-failed database for a non-pro member. It is
        // needed when the main database file was absent at startup, or when users, sources and
        // layouts are all empty.
        boolean missingMainDatabaseAtStartup = !mainDatabaseExistedAtStartup;
        boolean emptyUsers = database.getUserCount() == 0;
        boolean emptySources = database.getSources().isEmpty();
        boolean emptyLayouts = database.getLayouts().isEmpty();
        boolean emptySetup = emptyUsers && emptySources && emptyLayouts;
        boolean bootstrapRequired = missingMainDatabaseAtStartup || emptySetup;

        if (bootstrapRequired && mainLogger != null) {
            mainLogger.write(
                    "XC Server bootstrap mode activated. "
                            + "missingMainDatabaseAtStartup=" + missingMainDatabaseAtStartup
                            + " userCount=" + database.getUserCount()
                            + " sourceCount=" + database.getSources().size()
                            + " layoutCount=" + database.getLayouts().size()
                            + " proMember=" + bossAuthorization.isProMember(),
                    LogLevel.INFO);
        }
        return bootstrapRequired;
    }

    private static String buildBootstrapRequiredMessage() {
        return "Restore an IPTVBoss database backup to continue.";
    }


    private static void startServerSchedulers() {
        Runnable checkForUpdates = () -> {
            // The executor has a single thread, so the potentially long check runs on its own
            // thread. This keeps the cache refresh, the backup cleanup and the 5-second
            // running-state poll from being blocked.
            Thread newThread = new Thread(() -> {
                if (lockFileExists() || noGUIFileExists() || sharedWriteLockManager.localUserManagementLockExists()) {
                    displayingLoadingMessage("IPTVBoss is running. Skipping Backups Check");
                } else {
                    displayingLoadingMessage("Checking for Backup Updates");
                    checkSyncStatus(false, false);
                }
            });
            newThread.start();
        };

        executor = Executors.newScheduledThreadPool(1);
        scheduleDatabaseBackupCleanup();
        XcLayoutMasterCacheManager.getInstance().scheduleHourlyRefresh(executor);

        int updateInterval = config.getUpdateInterval();
        if (updateInterval > 0) {
            // An interval of zero or less disables the periodic check. The first run comes one
            // full interval after start.
            executor.scheduleAtFixedRate(checkForUpdates, updateInterval, updateInterval, TimeUnit.MINUTES);
        }

        executor.scheduleAtFixedRate(() -> refreshNoGuiRunningState(), 5, 5, TimeUnit.SECONDS);
    }

    private static void scheduleXcServerMemorySnapshots(String phase) {
        // Unlike the single-snapshot method, this returns when executor is null instead of falling
        // back to threads. It schedules three snapshots at 30, 120 and 300 seconds.
        if (!isServer || executor == null) {
            return;
        }

        for (long delaySeconds : XC_MEMORY_SNAPSHOT_DELAYS_SECONDS) {
            scheduleXcServerMemorySnapshot("Scheduled XC memory snapshot (" + phase + ") +" + delaySeconds + "s", delaySeconds);
        }
    }

    public static void scheduleXcServerPostSettleMemorySnapshot(String phase) {
        scheduleXcServerMemorySnapshot("Post-settle XC memory snapshot (" + phase + ") +30s", 30L);
    }

    private static void scheduleXcServerMemorySnapshot(String label, long delaySeconds) {
        if (!isServer) {
            return;
        }
        Runnable snapshotTask = () -> logXcServerMemoryUsage(label);
        if (executor != null && !executor.isShutdown()) {
            executor.schedule(snapshotTask, delaySeconds, TimeUnit.SECONDS);
            return;
        }
        // Fallback when the executor is missing or shut down. The thread is a daemon so a pending
        // snapshot never keeps the JVM alive.
        Thread snapshotThread = new Thread(() -> {
            try {
                TimeUnit.SECONDS.sleep(delaySeconds);
                snapshotTask.run();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the snapshot is skipped.
                Thread.currentThread().interrupt();
            }
        }, "xc-memory-snapshot");
        snapshotThread.setDaemon(true);
        snapshotThread.start();
    }

    private static void scheduleDatabaseBackupCleanup() {
        Runnable cleanup = () -> {
            try {
                if (dbBackupManager != null) {
                    dbBackupManager.cleanupBackups();
                }
                int removedCloudBackups = xcServer == null ? 0 : xcServer.cleanupCloudDatabaseBackups();
                if (removedCloudBackups > 0 && mainLogger != null) {
                    mainLogger.write("Removed " + removedCloudBackups + " expired XC database backup(s).", LogLevel.INFO);
                }
            } catch (Exception e) {
                if (mainLogger != null) {
                    mainLogger.write(e, LogLevel.INFO);
                }
            }
        };
        // Runs once right away on the calling thread, then every 24 hours. The catch is required
        // because scheduleAtFixedRate suppresses all later runs once a task throws.
        cleanup.run();
        executor.scheduleAtFixedRate(cleanup, 24, 24, TimeUnit.HOURS);
    }


    private static void startXCServerConsoleLoop() {
        Thread xcServerInputThread = new Thread(() -> {
            while (true) {
                // hasNextLine blocks until a line arrives. It returns false only once stdin has
                // reached end of input, and from then on the loop just sleeps one second per pass.
                if (scanner.hasNextLine()) {
                    String command = scanner.nextLine();
                    if (command.equalsIgnoreCase("stop")) {
                        displayingLoadingMessage("Shutting Down IPTVBoss XC Server");
                        // Exits the whole JVM immediately with status 0.
                        System.exit(0);
                    } else if (command.equalsIgnoreCase("reload")){
                        displayingLoadingMessage("Reloading IPTVBoss XC Server");
                        checkSyncStatus(false, false);
                    } else if (command.equalsIgnoreCase("sync")) {
                        startNoGui();
                    } else {
                        System.out.println("Accepted Commands are Stop, Reload and Sync");
                    }
                    continue;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        xcServerInputThread.start();
    }

	private static void setupSync() {
		syncTimesArray.clear();
		ensureLegacySyncScheduleMigration();
		boolean databaseSchedulesExist = false;
		boolean databaseScheduleReadSucceeded = false;
		if (database != null) {
			try {
				SyncScheduleRepository repository = new SyncScheduleRepository(database);
				databaseSchedulesExist = repository.count() > 0;
				databaseScheduleReadSucceeded = true;
				syncTimesArray.addAll(getDatabaseSyncTimes(repository));
			} catch (RuntimeException e) {
				if (mainLogger != null) {
					mainLogger.write("Failed to load DB sync schedules: " + e.getMessage(), LogLevel.INFO);
				}
			}
		}
		// The config times are a fallback only when the database read succeeded and holds no
		// schedules. If the database is null or the read fails, nothing falls back and the timer
		// is cancelled below.
		if (!databaseSchedulesExist && databaseScheduleReadSucceeded) {
			String syncTimes = config.getServersSyncTimes();
			if (syncTimes != null && !syncTimes.isEmpty()) {
				String[] times = syncTimes.split(",");
				for (String time : times) {
					String[] timeSplit = time.split(":");
					// Accepts "HH:mm" or "HH:mm:ss", but only hours and minutes are used. Entries
					// with any other number of fields are skipped.
					if (timeSplit.length == 2 || timeSplit.length == 3) {
						java.time.LocalTime localTime = java.time.LocalTime.of(Integer.parseInt(timeSplit[0]), Integer.parseInt(timeSplit[1]));
						syncTimesArray.add(localTime);
					}
				}
			}
		}

		if (!syncTimesArray.isEmpty()) {
			// Times must be sorted before setNextSyncTime picks the next trigger.
			java.util.Collections.sort(syncTimesArray);
			setNextSyncTime();
		} else {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
		}
	}

	private static ArrayList<java.time.LocalTime> getDatabaseSyncTimes(SyncScheduleRepository repository) {
		ArrayList<java.time.LocalTime> times = new ArrayList<>();
		if (repository == null) {
			return times;
		}
		try {
			LinkedHashSet<java.time.LocalTime> deduped = new LinkedHashSet<>();
			for (SyncSchedule schedule : repository.getEnabled()) {
				deduped.addAll(schedule.triggerTimes());
			}
			times.addAll(deduped);
		} catch (RuntimeException e) {
			if (mainLogger != null) {
				mainLogger.write("Failed to load DB sync schedule times: " + e.getMessage(), LogLevel.INFO);
			}
		}
		return times;
	}

	public static void ensureLegacySyncScheduleMigration() {
		if (database == null || config == null) {
			return;
		}
		// Once the flag is set the migration never runs again. On an exception the flag stays
		// unset, so the next call retries.
		if (config.isLegacySyncSchedulesMigrated()) {
			return;
		}
		try {
			SyncScheduleRepository repository = new SyncScheduleRepository(database);
			// Existing database schedules take precedence, and legacy times are never merged into
			// them.
			if (repository.count() > 0) {
				config.setLegacySyncSchedulesMigrated(true);
				return;
			}

			ArrayList<java.time.LocalTime> legacyTimes = parseLegacySyncTimes(config.getServersSyncTimes());
			if (legacyTimes.isEmpty()) {
				config.setLegacySyncSchedulesMigrated(true);
				return;
			}

			SyncSchedule defaultSchedule = new SyncSchedule(
					0,
					"Default Schedule",
					true,
					legacyTimes,
					true,
					java.util.List.of(),
					true,
					java.util.List.of(),
					true,
					true,
					"Default Schedule");
			repository.save(defaultSchedule);
			config.setLegacySyncSchedulesMigrated(true);
			if (mainLogger != null) {
				mainLogger.write("Migrated legacy sync times into Default Schedule.", LogLevel.INFO);
			}
		} catch (RuntimeException e) {
			if (mainLogger != null) {
				mainLogger.write("Failed to migrate legacy sync schedule times: " + e.getMessage(), LogLevel.INFO);
			}
		}
	}

	private static ArrayList<java.time.LocalTime> parseLegacySyncTimes(String syncTimes) {
		ArrayList<java.time.LocalTime> times = new ArrayList<>();
		if (syncTimes == null || syncTimes.isBlank()) {
			return times;
		}
		LinkedHashSet<java.time.LocalTime> deduped = new LinkedHashSet<>();
		for (String token : syncTimes.split(",")) {
			String trimmed = token.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			try {
				// A five-character "HH:mm" gets ":00" appended before parsing, and seconds are
				// then truncated away. For example, "08:30, 08:30:45, x" yields [08:30]: the
				// duplicate collapses and "x" is skipped.
				String normalized = trimmed.length() == 5 ? trimmed + ":00" : trimmed;
				deduped.add(java.time.LocalTime.parse(normalized).truncatedTo(java.time.temporal.ChronoUnit.MINUTES));
			} catch (Exception ignored) {
				// Skip invalid legacy HH:mm entries
			}
		}
		times.addAll(deduped);
		times.sort(java.util.Comparator.naturalOrder());
		return times;
	}

	public static void applyUpdatedServerSettings() {
		if (xcServer == null) {
			return;
		}
		displayingLoadingMessage("Applying server settings");
		setupSync();
		displayingLoadingMessage("Server settings applied");
	}

	public static void startNoGui() {
        startNoGui(false);
    }

	public static void startNoGui(boolean scheduledLaunch) {
		startNoGui(scheduledLaunch ? NoGuiSyncContext.scheduledFromSchedule(null) : NoGuiSyncContext.manualFullSync(), scheduledLaunch);
	}

	public static void startNoGui(NoGuiSyncContext syncContext) {
		startNoGui(syncContext, false);
	}

	public static XCBackgroundSyncCoordinator.StartResult tryStartNoGui(NoGuiSyncContext syncContext) {
		if (getNoGuiRunning()) {
			displayingLoadingMessage("IPTVBoss NoGUI is already running");
			return XCBackgroundSyncCoordinator.StartResult.BUSY;
		}
		// In headless XC server mode with a running server, the sync runs in-process. Otherwise it
		// is started and reported as ACCEPTED.
		if (isHeadlessXCServerMode() && xcServer != null) {
			return startHeadlessNoGui(syncContext, false);
		}
		startNoGui(syncContext, false);
		return XCBackgroundSyncCoordinator.StartResult.ACCEPTED;
	}

	public static void runHeadlessServerSync(
			NoGuiSyncContext context,
			boolean scheduled,
			String runId,
			java.util.function.BooleanSupplier cancellation,
			XCBackgroundSyncCoordinator.StatusReporter reporter) {
		if (!isHeadlessXCServerMode()) {
			throw new IllegalStateException("In-process NoGUI is only available in headless XC server mode.");
		}
		Logger noGuiLogger = LoggerManager.getInstance().getLogger("NoGUI");
		Database workerDatabase = null;
		boolean syncRuntimeInstalled = false;
		NoGuiRuntimeContext workerRuntime = new NoGuiRuntimeContext();
		// Set before any work so that logging, cancellation checks and status reports made on this
		// thread during the run use these values.
		syncExecutionLogger.set(noGuiLogger);
		syncCancellation.set(cancellation);
		syncStatusReporter.set(reporter);
		continueNoGUI = true;
		isPostponingNoGUI = false;
		noGuiSyncContext = context == null ? NoGuiSyncContext.manualFullSync() : context;
		noGuiArgs = scheduled
				? new String[] {"-noGui", "-scheduledSync"}
				: new String[] {"-noGui", "-manualSync"};
		clearSyncRunContext();
		currentSyncRunId = runId;
		currentSyncRunStartedAtMillis = System.currentTimeMillis();
		// The marker file is created before refreshing so that the running state reports this run
		// as active.
		createInternalNoGUIFile(runId);
		refreshNoGuiRunningState();
		try {
			reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.PREPARING, "", "Checking cloud state");
			timeSyncPreparation("cloud check", () -> checkSyncStatus(false, false));
			if (!checkNoGuiState()) {
				finalizeNoGuiRun("aborted", 0, 0, 0, 0, 0, 0, "cancelled while preparing sync");
				return;
			}
			timeSyncPreparation("cloud lock acquisition", IPTVBoss::acquireInternalServerSyncLock);
			// Drops the last six characters of dbPath to get the name passed to the dedicated
			// worker Database, so dbPath must be at least six characters long or substring throws.
			// The worker pool is closed in the finally block below and is never the serving
			// database.
			workerDatabase = new Database(dbPath.substring(0, dbPath.length() - 6), 2, "sync-worker");
			syncExecutionDatabase.set(workerDatabase);
			noGuiRuntimeContexts.put(workerDatabase, workerRuntime);
			noGuiRuntimeContext.set(workerRuntime);
			workerRuntime.m3uWriter = new M3UWriter();
			workerRuntime.epgWriter = new EpgWriter();
			// Bumped before the runtime is reloaded, marking a new runtime generation.
			runtimeGeneration.incrementAndGet();
			invalidateSportsDataReadiness();
			databaseLoaded = true;
			databaseFailure = false;
			// A scheduled trigger without a schedule id is resolved against the worker database.
			// The check is repeated below, so a trigger that matches no enabled schedule ends as
			// "skipped" rather than running a full sync.
			if (scheduled && (noGuiSyncContext == null || noGuiSyncContext.scheduleId() <= 0)) {
				noGuiSyncContext = new NoGuiSyncContextResolver(new SyncScheduleRepository(workerDatabase), runId).resolve(noGuiArgs);
			}
			if (scheduled && (noGuiSyncContext == null || noGuiSyncContext.scheduleId() <= 0)) {
				logNoGuiSyncContext("Skipping scheduled XC Server NoGUI run because no enabled schedule matched the trigger");
				finalizeNoGuiRun("skipped", 0, 0, 0, 0, 0, 0, "no enabled sync schedule matched the scheduled trigger");
				return;
			}
			reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.PREPARING, "", "Loading sync runtime");
			logXcServerMemoryUsage("Before background sync runtime load");
			// Set before loading starts, so a failure partway through load() still restores the
			// lightweight serving runtime in finally.
			syncRuntimeInstalled = true;
			timeSyncPreparation("runtime loading", () -> {
				setActiveEpgManager(new EpgManager());
				load();
			});
			logXcServerMemoryUsage("After background sync runtime load");
			// Blocks until the sports data refresh finishes before the run context begins.
			refreshBossSportsDataIfEligible().join();
			beginSyncRunContext(
					noGuiSyncContext.runSource(),
					noGuiSyncContext.scheduledRun(),
					noGuiSyncContext.scheduleId() > 0 ? noGuiSyncContext.scheduleId() : null,
					noGuiSyncContext.scheduleName());
			if (!runNoGuiBossCorePreflight(shouldSyncNoGuiEpgs() || shouldBuildNoGuiEPG())) {
				return;
			}
			if (!checkNoGuiState()) {
				finalizeNoGuiRun("aborted", 0, 0, 0, 0, 0, 0, "cancelled after network preflight");
				return;
			}
			NoGuiRunResult result = doNoGui(true);
			// An aborted run or a cancellation stops here, so the backup and cache rebuild are
			// skipped.
			if (result.abortedRun() || !checkNoGuiState()) {
				return;
			}
			reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.BACKING_UP, "", "Backing up synchronized database");
			Utils.backupDatabaseAndGetResult(true);
			// Released here so the cloud lock is not held during the local cache rebuild. The
			// finally block also calls this on every exit path, including exceptions and early
			// returns.
			releaseOwnedCloudSyncLock();
			if (!checkNoGuiState()) {
				return;
			}
			updateProgrammesDatabase();
			rebuildInternalSyncCachesWithRetry(runId);
			logXcServerMemoryUsage("After background sync cache publication");
			reportNoGuiCompletion(result);
		} catch (SQLException e) {
			// The SQLException is wrapped as unchecked. The finally block still runs its full
			// cleanup before this propagates.
			throw new RuntimeException("Failed to open dedicated background sync database pool", e);
		} finally {
			// Cleanup is nested so that each step runs even if the one before it throws. The lock
			// is released, then the worker pool is closed, and the map entry is removed even if
			// closing fails. Thread-locals are cleared next, then the serving runtime is restored,
			// and the marker files are deleted last. continueNoGUI is reset only at the very end.
			try {
				try {
					releaseOwnedCloudSyncLock();
				} finally {
					if (workerDatabase != null) {
						try {
							workerDatabase.closePoolOnly();
						} finally {
							noGuiRuntimeContexts.remove(workerDatabase);
						}
					}
				}
			} finally {
				syncExecutionDatabase.remove();
				noGuiRuntimeContext.remove();
				syncCancellation.remove();
				syncExecutionLogger.remove();
				try {
					if (syncRuntimeInstalled) {
						restoreServingRuntimeAfterSync(IPTVBoss::restoreLightweightHeadlessRuntimeAfterSync);
					}
				} finally {
					syncStatusReporter.remove();
					try {
						deleteInternalNoGUIFile(runId);
						deleteKillFile();
					} finally {
						continueNoGUI = false;
						clearSyncRunContext();
						refreshNoGuiRunningState();
					}
				}
			}
		}
	}

	/**
	 * Elapsed time is measured with nanoTime and logged even when the action throws.
	 */
	private static void timeSyncPreparation(String step, Runnable action) {
		long started = System.nanoTime();
		try {
			action.run();
		} finally {
			Logger logger = getMainLogger();
			if (logger != null) {
				logger.write(
						"NoGUI preparation | run=" + currentSyncRunId
								+ " | step=" + step
								+ " | elapsedMs=" + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started),
						LogLevel.INFO);
			}
		}
	}

	/**
	 * If restore throws, restored stays false, so DEGRADED is still reported and the exception
	 * then propagates.
	 */
	static void restoreServingRuntimeAfterSync(BooleanSupplier restore) {
		boolean restored = false;
		try {
			restored = restore.getAsBoolean();
		} finally {
			if (!restored) {
				reportInternalSyncStatus(
						XCBackgroundSyncCoordinator.Phase.DEGRADED,
						"",
						"Sync finished, but the lightweight XC runtime could not be fully restored.");
			}
		}
	}

}
