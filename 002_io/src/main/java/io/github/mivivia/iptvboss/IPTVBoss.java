package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.database.ProgrammesDatabase;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgParser;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.events.IPTVBossEventHandler;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.LayoutsGUI;
import io.github.mivivia.iptvboss.panels.LogViewerGUI;
import io.github.mivivia.iptvboss.panels.SourcesGUI;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.ErrorHandler;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.services.Gemini.GeminiService;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.services.MatcherService;
import io.github.mivivia.iptvboss.services.regexai.RegexAiService;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.xc.XCParser;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.SplashScreen;
import io.github.mivivia.iptvboss.utils.VLCJFX.VLCJUtilFX;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthAPI;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.scheduling.SchedulingUtil;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.text.LanguageHandler;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;
import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class IPTVBoss extends Application {

    enum DatabaseLoadStatus {
        NOT_ATTEMPTED,
        LOADED,
        CORRUPT_OR_OPEN_FAILED,
        SOURCE_COPY_LOCKED,
        SERVER_DATABASE_FALLBACK
    }

    /**
     * Pairs an EPGDatabase with a use count and a close-requested flag. The three close methods
     * pass straight through to the database and never consult activeUses or closeRequested. Those
     * two fields are neither volatile nor atomic, so any code that reads or writes them across
     * threads has to share a lock.
     */
    private static final class ViewerEPGDatabaseHandle {
        private final EPGDatabase database;
        private int activeUses;
        private boolean closeRequested;

        private ViewerEPGDatabaseHandle(EPGDatabase database) {
            this.database = database;
        }

        private void closeForApplicationExit() {
            database.closeForApplicationExit();
        }

        private void closeForFileOperation(String reason) {
            database.closeForFileOperation(reason);
        }

        private void closePoolOnly() {
            database.closePoolOnly();
        }
    }

    private static volatile String syncToken;

    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();

    private static ScheduledExecutorService syncLockHeartbeatExecutor;

    private static ScheduledFuture<?> syncLockHeartbeat;

    private static volatile boolean syncLockHeartbeatShutdownIncomplete;

    private static volatile boolean internalSyncLockLost;

    /**
     * Matches cloud sync backup archive names, capturing the numeric part.
     */
    private static final Pattern CLOUD_BACKUP_FILE_PATTERN = Pattern.compile("^IPTVBossSync-(\\d+)\\.zip$", Pattern.CASE_INSENSITIVE);

    /**
     * Fair mode makes waiting threads take the lock roughly in arrival order, so a queued writer
     * is not held off indefinitely by a steady stream of readers. The stability lock further down
     * uses the default non-fair mode.
     */
    private static final ReentrantReadWriteLock m3uOutputRuntimeLock = new ReentrantReadWriteLock(true);

    /**
     * Every thread starts at FALSE. Setting it on one thread does not silence loading messages on
     * any other thread.
     */
    private static final ThreadLocal<Boolean> suppressM3uOutputRuntimeLoadingMessages =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static boolean syncLock;

    private static RemoteLockReadResult startupRemoteLockReadResult = RemoteLockReadResult.absent();

    private static SourceManager sourceManager;

    private static LayoutManager layoutManager;

    private static volatile EpgManager epgManager;

    /**
     * There is no initial value, so get() returns null on any thread that never set one.
     */
    private static final ThreadLocal<EpgManager> preloadingEpgManager = new ThreadLocal<>();

    private static LayoutsGUI layoutManagerPane;

    private static LayoutEditorGUI layoutEditorPane;

    private static EpgViewerGUI epgViewerGUI;

    private static LogViewerGUI logViewerGUI;

    private static StackPane layout;

    private static SourcesGUI sourceManagerPane;

    private static volatile Database database;

    private static XCParser xcParser;

    private static M3UWriter m3uWriter;

    private static EpgParser epgParser;

    private static EpgWriter epgWriter;

    private static boolean usingGUI;

    private static SplashScreen splash;

    private static Stage mainStage;

    private static boolean loaded = false;

    private static IPTVBossEventHandler eventHandler;

    private static volatile Config config;

    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();

    private static BossMenuBar bmb;

    private static VLCJUtilFX vlcOpen;

    private static Scene scene;

    private static Logger mainLogger;

    private static Logger bossLogger;

    private static ErrorHandler errorHandler;

    private static String tempDirectory;

    private static String cacheDirectory;

    private static String emailTemplatesDirectory;

    /**
     * A final one-element array lets code, lambdas included, replace the stored path while the
     * field itself stays final. Slot 0 starts as an empty string.
     */
    private static final String[] lastFileLocation = new String[]{""};

    private static PauseTransition transition;

    private static boolean databaseLoaded;

    private static boolean databaseFailure;

    private static long previousGUIOpen;

    private static DBBackupManager dbBackupManager;

    private static String uuid;

    private static String styleSheet;

    private static Theme theme;

    private static BossAuthorization bossAuthorization;

    private static boolean updateEpgsOnUpgrade = false;

    private static JavaXMailUtil javaXMailUtil;

    private static CloudProviderUtil cloudProviderUtil;

    private static XCCloudSyncCoordinator xcCloudSyncCoordinator;

    private static volatile boolean xcCloudOfflineSession;

    private static volatile XCCloudSyncCoordinator.StartupResult startupXcCloudResult;

    private static ProgrammesDatabase programmesDatabase;

    private static final Object programmesDatabaseLock = new Object();

    /**
     * ConcurrentHashMap rejects null keys and null values.
     */
    private static final Map<String, ViewerEPGDatabaseHandle> viewerEpgDatabases =
            new ConcurrentHashMap<>();

    private static volatile boolean viewerEpgDatabaseCacheEnabled = false;

    private static String mainFolder;

    private static String dbFolder;

    private static LanguageHandler languageHandler;

    private static String version;

    private static SchedulingUtil schedulingUtil;

    private static XCServer xcServer;

    private static String xcFilesPath;

    /**
     * This is the one shared reader of standard input. Closing it would also close System.in for
     * the rest of the process.
     */
    private static final Scanner scanner = new Scanner(System.in);

    private static boolean isServer = false;

    private static boolean isSetup = false;

    private static final ArrayList<LocalTime> syncTimesArray = new ArrayList<>();

    private static long lastProgrammeDatabaseUpdate;

    private static long lastDatabaseUpdate;

    private static boolean isCustomDirectory = false;

    private static volatile boolean sportsDataLoaded = false;

    private static volatile Database sportsDataDatabase;

    /**
     * Long.MIN_VALUE differs from runtimeGeneration's starting value of 0, so an unset value
     * cannot look current against a fresh counter.
     */
    private static volatile long sportsDataRuntimeGeneration = Long.MIN_VALUE;

    /**
     * List.of gives an immutable list, so adding to it or removing from it throws.
     */
    private static final List<String> vsSports = List.of("s:600", "s:34", "s:300");

    private static ScheduledExecutorService executor;

    private static boolean alreadyRunning = false;

    private static ArrayList<String> files;

    private static BossAuthAPI bossAuthAPI;

    private static String dbPath;

    private static boolean mainDatabaseExistedAtStartup;

    private static boolean continueNoGUI = true;

    private static boolean killNoGui = false;

    private static volatile boolean noGuiRunning = false;

    /**
     * 0 means no pending deadline has been stored yet.
     */
    private static volatile long noGuiLaunchPendingUntilMillis = 0L;

    /**
     * JavaFX property listeners run on whichever thread calls set. Changes that reach bound UI
     * nodes should be made on the JavaFX Application Thread.
     */
    private static final BooleanProperty noGuiRunningProperty = new SimpleBooleanProperty(false);

    private static Timer timer = null;

    private static String[] noGuiArgs;

    /**
     * Defaults to a manual full sync until another context is assigned.
     */
    private static NoGuiSyncContext noGuiSyncContext = NoGuiSyncContext.manualFullSync();

    private static String currentSyncRunId = "";

    /**
     * Stays null until a run stores its start time. Callers must check for null before unboxing.
     */
    private static Long currentSyncRunStartedAtMillis = null;

    private static String currentSyncRunSource = "";

    private static boolean currentSyncRunScheduled = false;

    /**
     * Stays null until a scheduled run records its id. Unboxing it while null throws.
     */
    private static Integer currentSyncRunScheduleId = null;

    private static String currentSyncRunScheduleName = "";

    private static long xcServerPeakHeapUsedMemory = 0;

    /**
     * These start at -1, a value that no collection count or collection time takes, so it marks
     * that no sample has been taken yet.
     */
    private static final AtomicLong lastMemoryGcCount = new AtomicLong(-1);

    private static final AtomicLong lastMemoryGcTimeMillis = new AtomicLong(-1);

    private static boolean isPostponingNoGUI = false;

    private static boolean xcServerProxyModeRequested;

    private static boolean xcServerHttpsOnlyRequested;

    private static String xcServerBindAddressRequested;

    private static String xcServerPortRequested;

    private static boolean shuttingDown = false;

    private static String pendingCloudRestoreWarning;

    private static volatile String lastCloudRefreshWarning;

    private static volatile String shutdownTrigger = "unspecified";

    private static MatcherService matcherService;

    private static final AtomicLong runtimeGeneration = new AtomicLong(0L);

    private static final Object databaseTransitionLock = new Object();

    private static final ReentrantReadWriteLock databaseStabilityLock = new ReentrantReadWriteLock();

    private static final AtomicBoolean databaseTransitionInProgress = new AtomicBoolean(false);

    /**
     * Starts at IDLE. AtomicReference allows a state change to be made with compareAndSet, so
     * concurrent callers cannot both move out of the same state.
     */
    private static final AtomicReference<DatabaseRestoreState> databaseRestoreState =
            new AtomicReference<>(DatabaseRestoreState.IDLE);

    private static final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);

    /**
     * AtomicBoolean lets a single compareAndSet decide which caller goes first when several
     * threads request shutdown.
     */
    private static final AtomicBoolean guiShutdownRequested = new AtomicBoolean(false);

    private enum GuiShutdownState {
        IDLE,
        PENDING,
        RUNNING,
        FAILED,
        COMPLETED
    }

    /**
     * Starts at IDLE and can be advanced with compareAndSet, like the restore state.
     */
    private static final AtomicReference<GuiShutdownState> guiShutdownState =
            new AtomicReference<>(GuiShutdownState.IDLE);

    private static final AtomicBoolean guiShutdownCleanupStarted = new AtomicBoolean(false);

    private static final AtomicBoolean pendingBossSportsRefresh = new AtomicBoolean(false);

    private static final Object pendingBossSportsRefreshLock = new Object();

    private static CompletableFuture<EpgManager.SportsRefreshResult> pendingBossSportsRefreshFuture;

    private static final AtomicReference<String> deferredExactResponsePrewarmReason =
            new AtomicReference<>();

    private static final AtomicBoolean guiBackupDirty = new AtomicBoolean(false);

    private static boolean xcCloudPendingReconciliationOverlay;

    private static Runnable pendingXcGuiRebuild;

    /**
     * Keys are compared with ==, so each Node instance is tracked separately. IdentityHashMap is
     * not synchronized.
     */
    private static final Map<Node, Boolean> xcPendingDisabledContent = new IdentityHashMap<>();

    private static volatile Throwable guiShutdownFailure;

    private static volatile File guiShutdownLocalBackup;

    private static volatile boolean guiShutdownLocalOnly;

    private static StackPane guiShutdownFailureOverlay;

    private static final AtomicBoolean xcCloudEditingSuspended = new AtomicBoolean(false);

    private static final AtomicBoolean xcCloudPublicationInProgress = new AtomicBoolean(false);

    private static StackPane xcCloudPublicationOverlay;

    private static final AtomicBoolean xcCloudReadOnlyRecoveryRunning = new AtomicBoolean(false);

    private static ScheduledExecutorService xcCloudLeaseLossPoller;

    private static StackPane xcCloudLeaseLossOverlay;

    private static Label xcCloudSyncRestoreWarning;

    private static boolean xcCloudSyncOverlayActive;

    private static final AtomicInteger guiBackupDirtyMarkingSuppressionDepth = new AtomicInteger(0);

    private static volatile boolean guiStartupSourceSyncAllowed = true;

    private static volatile GuiSourceSyncRunner.StartupQueue guiStartupSourceSyncQueue;

    /**
     * The snapshots come at 30, 120 and 300 seconds, that is half a minute, two minutes and five
     * minutes.
     */
    private static final long[] XC_MEMORY_SNAPSHOT_DELAYS_SECONDS = {30L, 120L, 300L};

    /**
     * 30 seconds is 30 000 ms.
     */
    private static final long NOGUI_LAUNCH_PENDING_GRACE_MILLIS = TimeUnit.SECONDS.toMillis(30L);

    /**
     * The window is 60 000 ms and the retry delay below is 1 000 ms, which allows on the order of
     * sixty copy attempts if each attempt is quick.
     */
    private static final long NOGUI_DATABASE_COPY_RETRY_WINDOW_MS = TimeUnit.SECONDS.toMillis(60L);

    private static final long NOGUI_DATABASE_COPY_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1L);

    /**
     * A zero window leaves server-mode copies no time to retry, unlike the 60 s window for noGUI
     * runs.
     */
    private static final long XC_SERVER_DATABASE_COPY_RETRY_WINDOW_MS = 0L;

    private static final long XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1L);

    /**
     * Stays NOT_ATTEMPTED until a load is tried.
     */
    private static DatabaseLoadStatus databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;

    /**
     * Thread-local state is seen only by the thread that set it. It also stays for the life of
     * that thread, so a pooled thread keeps its value until remove() is called.
     */
    private static final ThreadLocal<Database> syncExecutionDatabase = new ThreadLocal<>();

    private static final ThreadLocal<NoGuiRuntimeContext> noGuiRuntimeContext = new ThreadLocal<>();

    /**
     * Contexts are looked up by the Database instance, so lookups depend on Database's equals and
     * hashCode.
     */
    private static final Map<Database, NoGuiRuntimeContext> noGuiRuntimeContexts =
            new ConcurrentHashMap<>();

    private static final ThreadLocal<Logger> syncExecutionLogger = new ThreadLocal<>();

    private static final ThreadLocal<BooleanSupplier> syncCancellation = new ThreadLocal<>();

    private static final ThreadLocal<XCBackgroundSyncCoordinator.StatusReporter> syncStatusReporter =
            new ThreadLocal<>();

    private static final String BOSS_EPG_SOURCES_URL =
            "https://downloads.example/sources_and_mappings/epgsources38.txt";

    private static final String BOSS_STATION_MAPPINGS_URL =
            "https://downloads.example/sources_and_mappings/stationmappings32.txt";

    // {token} and {license} are placeholders filled in before the request
    private static final String BOSS_SPORTS_URL =
            "https://downloads2.example/{token}/{license}/EPG/sports.json";

    private static final GeminiService geminiService = new GeminiService();

    private static final RegexAiService regexAiService = new RegexAiService();

    private static boolean xcAdminResetRequested;

    public enum DatabaseRestoreState {
        IDLE,
        DRAINING,
        PREPARING,
        PREPARED,
        CUTTING_OVER,
        ROLLING_BACK,
        SUCCEEDED,
        FAILED,
        RECOVERY_REQUIRED
    }

    /**
     * Holds one set of managers, parsers and writers, so each runtime context keeps its own
     * instances apart from the static fields.
     */
    private static final class NoGuiRuntimeContext {
        private SourceManager sourceManager;
        private LayoutManager layoutManager;
        private EpgManager epgManager;
        private EpgParser epgParser;
        private M3UWriter m3uWriter;
        private EpgWriter epgWriter;
    }

    private static String[] guiStartupArgs = new String[0];

    private static volatile NoGuiMarkerManager noGuiMarkerOwner;

    private static volatile String internalNoGuiOwnerRunId;

    private static String lastNoGuiMarkerDiagnostic;

}
