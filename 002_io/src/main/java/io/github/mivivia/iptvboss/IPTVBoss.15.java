package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SettingsDatabase;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.panels.dialogs.ErrorHandler;
import io.github.mivivia.iptvboss.server.BossAdminResetState;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.Settings;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javafx.application.Application;
import org.yaml.snakeyaml.Yaml;

public class IPTVBoss extends Application {

    private static volatile String syncToken;
    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
    private static boolean syncLock;
    private static volatile EpgManager epgManager;
    private static volatile Database database;
    private static volatile Config config;
    private static Logger mainLogger;
    private static ErrorHandler errorHandler;
    private static boolean databaseLoaded;
    private static boolean databaseFailure;
    private static DBBackupManager dbBackupManager;
    private static String uuid;
    private static BossAuthorization bossAuthorization;
    private static boolean updateEpgsOnUpgrade = false;
    private static JavaXMailUtil javaXMailUtil;
    private static CloudProviderUtil cloudProviderUtil;
    private static String dbFolder;
    private static String version;
    private static boolean isServer = false;
    private static boolean isSetup = false;
    private static boolean shuttingDown = false;
    private static final AtomicLong runtimeGeneration = new AtomicLong();
    private static final AtomicBoolean pendingBossSportsRefresh = new AtomicBoolean(false);
    private static final Object pendingBossSportsRefreshLock = new Object();
    /**
     * Guarded by pendingBossSportsRefreshLock.
     */
    private static CompletableFuture<EpgManager.SportsRefreshResult> pendingBossSportsRefreshFuture;
    /**
     * Set while a prewarm has to wait, and consumed by the next successful sports refresh.
     */
    private static final AtomicReference<String> deferredExactResponsePrewarmReason = new AtomicReference<>();
    private static DatabaseLoadStatus databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;

    enum DatabaseLoadStatus {
        NOT_ATTEMPTED,
        LOADED,
        CORRUPT_OR_OPEN_FAILED,
        SOURCE_COPY_LOCKED,
        SERVER_DATABASE_FALLBACK
    }

    /**
     * Startup order matters. Unfinished restores are recovered before the first load, the restore
     * path closes the database before restoring over it, and config is loaded only after the
     * settings table exists.
     */
    private static void loadStartup() {
        errorHandler = new ErrorHandler(mainLogger);
        mainLogger.write("IPTVBoss Starting Up", LogLevel.INFO);
        mainLogger.write("IPTVBoss Version: " + version, LogLevel.INFO);
        if (!checkNoGuiState()) {
            return;
        }

        // Loading is refused while a restore manifest is left unrecovered, so a half-restored
        // database is never opened.
        if (dbBackupManager != null && !dbBackupManager.recoverUnfinishedRestores()) {
            markDatabaseRestoreRecoveryRequired("startup manifest recovery failed");
            displayingLoadingMessage("Database restore recovery is required before startup can continue.");
            return;
        }
        loadDatabase();
        registerShutdownHook();

        // A locked source file is not treated as corruption, so no backup is restored over it.
        if (databaseLoadStatus == DatabaseLoadStatus.SOURCE_COPY_LOCKED) {
            displayingLoadingMessage("Database copy failed because the main database is locked; skipping backup restore.");
            return;
        }

        if (!databaseLoaded || databaseFailure) {
            displayingLoadingMessage("Database failed to load or appears corrupt - attempting to restore");
            if (database != null) {
                database.close();
            }
            // restoreLatestBackup counts this latch down. Startup blocks here until the restore
            // finishes, and an interrupt aborts startup.
            CountDownLatch latch = new CountDownLatch(1);
            runDatabaseTransition("startup local backup restore",
                    () -> getDatabaseBackuper().restoreLatestBackup(latch));
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Restore operation was interrupted", e);
            }
            if (!checkNoGuiState()) {
                return;
            }
            // If this second load still fails, the check below skips all remaining initialisation.
            loadDatabase();
            if (databaseLoadStatus == DatabaseLoadStatus.SOURCE_COPY_LOCKED) {
                displayingLoadingMessage("Database copy failed because the main database is locked after restore; aborting startup.");
                return;
            }
        }

        if (!checkNoGuiState()) {
            return;
        }

        if (databaseLoaded && !databaseFailure) {
            // Migrate settings from the legacy standalone settings database
            try {
                // The settings are copied into the main database, and then the legacy file is
                // deleted, so this migration runs once. On an exception the file is kept and the
                // migration is retried next startup.
                File file = new File(getMainFolder() + "db/settings.mv.db");
                if (file.exists()) {
                    mainLogger.write("Loading Settings Database", LogLevel.VERBOSE);
                    SettingsDatabase settingsDatabase = SettingsDatabase.openWithRecovery(
                            getMainFolder() + "db/settings", "settings migration", true);
                    settingsDatabase.createSettingsTable();
                    database.createSettingsTable();
                    mainLogger.write("Converting Settings", LogLevel.VERBOSE);
                    for (String variable : settingsDatabase.getVariables().keySet()) {
                        database.addNewSettingsVariable(variable, settingsDatabase.getVariable(variable));
                    }
                    mainLogger.write("Settings Converted", LogLevel.VERBOSE);
                    settingsDatabase.closeForFileOperation("settings migration");
                    Utils.deleteFile(file);
                }
            } catch (ClassNotFoundException | NullPointerException | SQLException e) {
                mainLogger.write(e, LogLevel.INFO);
            }
            // Run whether or not a legacy file existed, so the table exists before loadConfig
            // reads it.
            database.createSettingsTable();
            loadConfig();

            // Runs after loadConfig, which replaces config.
            dbBackupManager.cleanupBackups();

            mainLogger.write("Loading Language File", LogLevel.INFO);
            loadLanguage(config.getLanguage(), false);

            // Migrate settings from the legacy settings.yaml file
            File settingsFile = new File("settings.yaml");
            // Resolved against the working directory, not getMainFolder(). The file is deleted
            // even when reading it fails, so this import is attempted once.
            if (settingsFile.exists()) {
                Yaml yaml = new Yaml();
                try {
                    Settings settings = new Settings();
                    InputStream inputStream = new BufferedInputStream(Files.newInputStream(settingsFile.toPath()));
                    Map<String, Object> settingsMap = yaml.load(inputStream);
                    settings.loadSettings(settingsMap);
                    config.setDriveEnabled(settings.isDriveEnabled());
                    config.setDropboxEnabled(settings.isDropboxEnabled());
                    config.setDropboxAppKey(settings.getDropboxAppKey());
                    config.setDropboxAppSecret(settings.getDropboxAppSecret());
                    config.setDropboxAccessToken(settings.getDropboxAccessToken());
                    config.setAutoLoadLogos(settings.isAutoLoadLogos());
                    config.setHighlightMissingEpg(settings.isHighlightMissingEpg());
                    config.setHighlightMissingLogo(settings.isHighlightMissingLogo());
                    config.setUseEpgLogoAuto(settings.isUseEpgLogoAuto());
                    config.setOpenToEditor(settings.isOpenToEditor());
                    config.setSaveSizeOnExit(settings.isSaveSizeOnExit());
                    config.setSceneHeight(settings.getSceneHeight());
                    config.setSceneWidth(settings.getSceneWidth());
                    config.setMaximized(settings.isMaximized());
                    config.setUse24HourTime(settings.isUse24HourTime());
                    config.setHighlightCustomEpg(settings.isHighlightCustomEpg());
                    config.setNewChannelColor(settings.getNewChannelColor());
                    config.setRemovedChannelColor(settings.getRemovedChannelColor());
                    config.setDisabledChannelColor(settings.getDisabledChannelColor());
                    config.setMissingLogoColor(settings.getMissingLogoColor());
                    config.setMissingEpgColor(settings.getMissingEpgColor());
                    config.setDummyEpgColor(settings.getDummyEpgColor());
                    config.setNewTag(settings.getNewTag());
                    // Empty or missing tags fall back to the defaults below.
                    if (config.getNewTag() == null || config.getNewTag().isEmpty()) {
                        config.setNewTag("ᴺᵉʷ");
                    }
                    config.setLiveTag(settings.getLiveTag());
                    if (config.getLiveTag() == null || config.getLiveTag().isEmpty()) {
                        config.setLiveTag("ᴸᶦᵛᵉ");
                    }
                    config.setIgnorePrefixesWhenSorting(settings.isIgnorePrefixesWhenSorting());
                    config.setNumbersFirstWhenSorting(settings.isNumbersFirstWhenSorting());
                    config.setTimeOut(settings.getTimeOut());
                    config.setAutoShutdown(settings.isAutoShutdown());
                    config.setShutdownTime(settings.getShutdownTime());
                    config.setDisableDummyEpg(settings.isDisableDummyEpg());
                    config.setDbBackupEnabled(settings.isDbBackupEnabled());
                    config.setDummyLength(settings.getDummyLength());
                    config.setOutputDirectory(settings.getOutputDirectory());
                    config.setCloudFolder(settings.getCloudFolder());
                    config.setEpgFileName(settings.getEpgFileName());
                    config.setUploadRawEPG(settings.isUploadRawEPG());
                    config.setUploadZippedEPG(settings.isUploadZippedEPG());
                    config.setUseCustomOutputDirectory(settings.isUseCustomOutputDirectory());
                    config.setEnableUniversalEpg(settings.isEnableUniversalEpg());
                    config.setEpgLink(settings.getEpgLink());
                    config.setTinyURLEPGLink(settings.getTinyURLEPGLink());
                    config.setEpgGZLink(settings.getEpgGZLink());
                    config.setTinyURLEPGGZLink(settings.getTinyURLEPGGZLink());
                    config.setUseChannelNumbers(settings.isUseChannelNumbers());
                    config.setUserAgent(settings.getUserAgent());
                    if (config.getUserAgent() == null || config.getUserAgent().isEmpty()) {
                        config.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36");
                    }
                    config.setEmbySupport(settings.isEmbySupport());
                    config.setWebServerEnabled(settings.isWebServerEnabled());
                    config.setServerUrl(settings.getServerUrl());
                    config.setServerPort(settings.getServerPort());
                    config.setBackupDays(settings.getBackupDays());
                    config.setTheme(settings.getTheme());
                    config.setNewChannelColorDark(settings.getNewChannelColorDark());
                    config.setRemovedChannelColorDark(settings.getRemovedChannelColorDark());
                    config.setDisabledChannelColorDark(settings.getDisabledChannelColorDark());
                    config.setMissingLogoColorDark(settings.getMissingLogoColorDark());
                    config.setMissingEpgColorDark(settings.getMissingEpgColorDark());
                    config.setToken(settings.getToken());
                    config.setOutputOriginalNames(settings.isOutputOriginalNames());
                    config.setUseCuid(settings.isUseCuid());
                    inputStream.close();
                } catch (IOException e) {
                    mainLogger.write(e, LogLevel.INFO);
                }
                Utils.deleteFile(settingsFile);
            }
            // The file is removed once, and the flag records that EPGs must be refreshed after
            // this upgrade.
            File oldProgramsFile = new File(dbFolder + "Programs.mv.db");
            if (oldProgramsFile.exists()) {
                Utils.deleteFile(oldProgramsFile);
                updateEpgsOnUpgrade = true;
            }

            if (config.isXcEnabled() && isServer) {
                updateProgrammesDatabase();
            }
            if (!checkNoGuiState()) {
                return;
            }
            // The identifier is created before it is loaded, so uuid is set on a first run too.
            database.createDatabaseIdentifier();
            uuid = database.loadIdentifier();
            database.dropProgrammesTable();
            epgManager = new EpgManager();

            reloadCloudProvider();
            copyDefaultEmailTemplates();
            // Must run before the pro-member check below reads bossAuthorization.
            isIPTVBossProMember();
            // Mail is only set up for pro members with address, password and host all non-empty.
            // Otherwise javaXMailUtil is left as it was.
            if (bossAuthorization.isProMember() &&
                    !config.getEmailAddress().isEmpty() &&
                    !config.getEmailPassword().isEmpty() &&
                    !config.getEmailHost().isEmpty()) {
                javaXMailUtil = new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(), config.getEmailDisplayName(),
                        config.getEmailHost(), config.getEmailPort());
            }
        }
    }

    private static CompletableFuture<EpgManager.SportsRefreshResult> refreshBossSportsDataIfEligible() {
        if (isDatabaseTransitionInProgress()) {
            // Hand out a placeholder future that completes once the transition finishes
            synchronized (pendingBossSportsRefreshLock) {
                pendingBossSportsRefresh.set(true);
                if (pendingBossSportsRefreshFuture == null || pendingBossSportsRefreshFuture.isDone()) {
                    pendingBossSportsRefreshFuture = new CompletableFuture<>();
                }
                if (mainLogger != null) {
                    mainLogger.write("Deferring Boss Sports refresh until the database transition completes.",
                            LogLevel.INFO);
                }
                return pendingBossSportsRefreshFuture;
            }
        }
        // The database and EPG manager are read once, so the eligibility checks and the later
        // context check compare against the same instances.
        Database activeDatabase = getDatabase();
        EpgManager activeEpgManager = getEpgManger();
        boolean epgManagerPresent = activeEpgManager != null;
        boolean authorizationPresent = bossAuthorization != null;
        boolean proMember = authorizationPresent && bossAuthorization.isProMember();
        List<String> ineligibilityReasons = new ArrayList<>();
        if (!epgManagerPresent) {
            ineligibilityReasons.add("epg-manager-missing");
        }
        if (!authorizationPresent) {
            ineligibilityReasons.add("authorization-missing");
        } else if (!proMember) {
            ineligibilityReasons.add("non-pro-account");
        }
        if (shuttingDown) {
            ineligibilityReasons.add("shutdown-active");
        }
        if (activeDatabase == null) {
            ineligibilityReasons.add("database-missing");
        }
        // Every failed condition is reported together, comma-joined, for example
        // "non-pro-account,database-missing". The caller gets a completed not-ready future, not an
        // exception.
        if (!ineligibilityReasons.isEmpty()) {
            return CompletableFuture.completedFuture(EpgManager.SportsRefreshResult.notReady(
                    getRuntimeGeneration(),
                    activeDatabase,
                    "eligibility",
                    String.join(",", ineligibilityReasons)));
        }
        boolean sportsDataWasReady = isSportsDataLoaded();
        // Captured at call time, so a mode change during the refresh does not change whether it
        // publishes.
        boolean publishAfterRefresh = isHeadlessXCServerMode() && !isInternalServerSync();
        CompletableFuture<EpgManager.SportsRefreshResult> refresh =
                activeEpgManager.ensureBossSportsDataReady();
        if (refresh == null) {
            return CompletableFuture.completedFuture(EpgManager.SportsRefreshResult.notReady(
                    getRuntimeGeneration(),
                    activeDatabase,
                    "coordinator",
                    "epg-manager-returned-null"));
        }
        // Prewarm publication is needed unless sports data was ready both before the refresh
        // started and after the call returned. A refresh that only re-confirms already loaded data
        // publishes nothing.
        boolean refreshNeedsPrewarmPublication = !sportsDataWasReady || !isSportsDataLoaded();
        // Results are ignored on failure, when not ready, or when the database, EPG manager or
        // runtime generation captured above no longer match. A refresh finishing after a database
        // swap cannot publish for the replaced database.
        refresh.whenComplete((result, throwable) -> {
            if (throwable != null || result == null || !result.ready() ||
                    !refreshNeedsPrewarmPublication ||
                    !isCurrentRuntimeContext(activeDatabase, activeEpgManager, result.runtimeGeneration())) {
                return;
            }
            if (publishAfterRefresh) {
                XcLayoutMasterCacheManager.getInstance().scheduleExactResponsePrewarm("sports-aed-refresh");
            }
            // getAndSet(null) consumes a deferred reason, so each one is scheduled at most once.
            // It can be scheduled in addition to the "sports-aed-refresh" prewarm.
            String deferredReason = deferredExactResponsePrewarmReason.getAndSet(null);
            if (deferredReason != null) {
                XcLayoutMasterCacheManager.getInstance().scheduleExactResponsePrewarm(deferredReason);
            }
        });
        return refresh;
    }

    private static boolean awaitBossSportsRefreshBarrier(String reason) {
        return awaitBossSportsRefreshBarrier(reason, () -> false);
    }

    /**
     * Returns true without waiting when no wait is required or sports data is already loaded. The
     * database and generation are captured before the refresh starts, so a failure clears the
     * loaded flag only for that context.
     */
    static boolean awaitBossSportsRefreshBarrier(String reason,
                                                 BooleanSupplier cancellationRequested) {
        if (!shouldWaitForBossSportsData()) {
            return true;
        }
        if (isSportsDataLoaded()) {
            return true;
        }

        Database expectedDatabase = getDatabase();
        long expectedGeneration = getRuntimeGeneration();
        try {
            if (getMainLogger() != null) {
                getMainLogger().write("Waiting for AED sports refresh barrier before " + reason,
                        LogLevel.INFO);
            }
            CompletableFuture<EpgManager.SportsRefreshResult> refresh =
                    refreshBossSportsDataIfEligible();
            // Overall wait is capped at 60 seconds from this point.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);

            // Poll in short slices so cancellation is noticed before the overall deadline
            while (true) {
                // A null supplier means no cancellation. Cancelling returns false without touching
                // the loaded flag.
                if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
                    return false;
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TimeoutException("sports refresh barrier timeout");
                }

                EpgManager.SportsRefreshResult result;
                try {
                    // Each get waits at most 250 ms, or the remaining time if that is shorter. For
                    // example, with 100 ms left the last slice waits 100 ms.
                    result = refresh.get(
                            Math.min(TimeUnit.MILLISECONDS.toNanos(250), remaining),
                            TimeUnit.NANOSECONDS);
                } catch (TimeoutException expected) {
                    continue;
                }
                if (result != null && result.ready() && isSportsDataLoaded()) {
                    if (getMainLogger() != null) {
                        getMainLogger().write("AED sports refresh barrier awaited=true before "
                                + reason + " generation=" + result.runtimeGeneration(), LogLevel.INFO);
                    }
                    return true;
                }
                // A not-ready result returns false but, unlike timeout, interrupt or failure
                // below, leaves the loaded flag unchanged.
                if (getMainLogger() != null) {
                    getMainLogger().write("AED sports refresh barrier was not ready before "
                                    + reason + " failureStage="
                                    + (result == null ? "none" : sportsRefreshValueOrNone(result.failureStage()))
                                    + " failureReason="
                                    + (result == null ? "none" : sportsRefreshValueOrNone(result.failureReason())),
                            LogLevel.INFO);
                }
                return false;
            }
        } catch (TimeoutException exception) {
            setSportsDataLoaded(false, expectedDatabase, expectedGeneration);
            if (getMainLogger() != null) {
                getMainLogger().write("Timed out waiting for AED sports refresh barrier before "
                        + reason, LogLevel.INFO);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            setSportsDataLoaded(false, expectedDatabase, expectedGeneration);
            if (getMainLogger() != null) {
                getMainLogger().write("Interrupted while waiting for AED sports refresh barrier before "
                        + reason, LogLevel.INFO);
            }
        } catch (ExecutionException | RuntimeException exception) {
            setSportsDataLoaded(false, expectedDatabase, expectedGeneration);
            if (getMainLogger() != null) {
                getMainLogger().write("AED sports refresh barrier failed before "
                        + reason + ": " + safeSportsThrowableDescription(exception), LogLevel.INFO);
            }
        }
        return false;
    }

    private static String sportsRefreshValueOrNone(String value) {
        // Blank values become "none", and runs of line breaks become "_" so a log entry stays on
        // one line. For example, "a\r\nb" becomes "a_b".
        return value == null || value.isBlank() ? "none" : value.replaceAll("[\\r\\n]+", "_");
    }

    private static String safeSportsThrowableDescription(Throwable throwable) {
        // Unwrap future wrappers to reach the underlying failure
        Throwable root = throwable;
        while (root != null && root.getCause() != null
                && (root instanceof CompletionException
                || root instanceof ExecutionException)) {
            root = root.getCause();
        }
        if (root == null) {
            return "unknown";
        }
        String message = root.getMessage();
        if (message == null || message.isBlank()) {
            return root.getClass().getSimpleName();
        }
        return root.getClass().getSimpleName() + " message="
                + message.replaceAll("https?://\\S+", "<redacted-url>")
                .replaceAll("[\\r\\n]+", " ");
    }

    /**
     * Dropbox wins when both providers are enabled. A provider is built only when a token is
     * stored or its credential file exists; otherwise cloudProviderUtil keeps its previous value.
     */
    public static void reloadCloudProvider() {
        if (config.isDropboxEnabled()) {
            if (!config.getCloudToken().isEmpty() || new File(getMainFolder() + "dbcredential.json").exists()) {
                cloudProviderUtil = new DropboxUtil();
            }
        } else if (config.isDriveEnabled()) {
            if (!config.getCloudToken().isEmpty() || new File(getMainFolder() + "gdcredentials.json").exists()) {
                cloudProviderUtil = new GoogleDriveUtil();
            }
        }
    }

    public static void rebuildCloudProviderAndSyncState() {
        // Cleared first because reloadCloudProvider never sets it to null, so disabling both
        // providers would otherwise keep the old instance.
        cloudProviderUtil = null;
        reloadCloudProvider();
        refreshCloudSyncState();
    }

    /**
     * syncLock true means writes are blocked because another holder owns the cloud lock or its
     * state is unknown. The database-sync-provider mode and the server, setup or backup-disabled
     * states never hold a cloud lock.
     */
    private static void refreshCloudSyncState() {
        if (config != null && config.isXcDatabaseSyncProvider()) {
            stopSyncLockHeartbeat();
            syncToken = null;
            syncLock = false;
            return;
        }

        if (cloudProviderUtil == null || !config.isDbBackupEnabled(true) || isServer || isSetup) {
            stopSyncLockHeartbeat();
            syncToken = null;
            syncLock = false;
            return;
        }

        // A lock still owned by our token is kept without probing again.
        if (syncToken != null && sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
            syncLock = false;
            return;
        }

        RemoteLockReadResult remoteLockReadResult = sharedWriteLockManager.probeCanonicalRemoteLock();
        // An unreadable lock state is treated as locked.
        if (!remoteLockReadResult.stateKnown()) {
            mainLogger.write("Unable to verify shared cloud lock state during cloud-provider refresh. status="
                    + remoteLockReadResult.status().name()
                    + " message=" + remoteLockReadResult.failureMessage(), LogLevel.INFO);
            syncLock = true;
            return;
        }

        if (remoteLockReadResult.lockRecord() != null) {
            syncLock = true;
            return;
        }

        // The lock is created only after the probe found no record.
        createSyncLock();
        syncLock = false;
    }

    /**
     * The new Config is published only after loadSettings succeeds, so readers never see a partly
     * loaded config. On an SQL failure the previous config stays in place and startup stops with
     * an exception.
     */
    private static void loadConfig() {
        Config loaded = new Config(database);
        try {
            loaded.loadSettings();
        } catch (SQLException e) {
            mainLogger.write(e, LogLevel.INFO);
            throw new IllegalStateException("Could not load serving configuration", e);
        }
        // A pending admin reset clears the stored password before the config becomes visible.
        if (BossAdminResetState.isPending()) {
            loaded.setBossAdminPasswordHash("");
            loaded.setBossAdminPasswordInitialized(false);
        }
        config = loaded;
        LoggerManager.setLogLevel(config.getLogLevel());
    }
}
