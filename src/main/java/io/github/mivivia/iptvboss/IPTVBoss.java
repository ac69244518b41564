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
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import io.github.mivivia.iptvboss.server.BossAdminResetState;
import io.github.mivivia.iptvboss.server.BossAdminSecurity;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.Backup;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.docker.DockerConfig;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.scheduling.LinuxSchedulerUtil;
import io.github.mivivia.iptvboss.utils.scheduling.MacSchedulerUtil;
import io.github.mivivia.iptvboss.utils.scheduling.WindowsSchedulerUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import javafx.scene.input.DataFormat;
import io.github.mivivia.iptvboss.server.XCServerStartupState;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.stream.Collectors;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContextResolver;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.server.XCServingAvailability;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleMatcher;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimerTask;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.NoGuiAedRefreshService;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import java.util.Collection;
import io.github.mivivia.iptvboss.epg.BossEPGSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.EnumSet;
import java.util.UUID;
import javafx.application.Platform;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudReadFailureKind;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus;
import java.util.Objects;
import java.util.Optional;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import io.github.mivivia.iptvboss.database.DatabasePoolDiagnostics;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudDownloadResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudPath;
import java.util.regex.Matcher;
import io.github.mivivia.iptvboss.database.SettingsDatabase;
import io.github.mivivia.iptvboss.utils.bossauth.ValidationResponse;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import java.util.function.Function;
import javafx.scene.Parent;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import io.github.mivivia.iptvboss.services.AedNoMatchRetryService;
import io.github.mivivia.iptvboss.services.AedRefreshSession;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import io.github.mivivia.iptvboss.utils.Settings;
import java.io.BufferedInputStream;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import org.yaml.snakeyaml.Yaml;
import io.github.mivivia.iptvboss.panels.dialogs.restore.CorruptedDatabase;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Priority;
import javafx.stage.WindowEvent;
import org.h2.jdbc.JdbcSQLSyntaxErrorException;
import org.h2.mvstore.MVStoreException;
import com.fasterxml.jackson.databind.JsonNode;
import io.github.mivivia.iptvboss.panels.dialogs.XcBootstrapRecoveryDialog;
import io.github.mivivia.iptvboss.utils.backup.BackupDiagnostics;
import javafx.event.Event;
import io.github.mivivia.iptvboss.server.XCServerNotifier;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;
import java.time.Instant;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.github.mivivia.iptvboss.panels.dialogs.ProAd;
import io.github.mivivia.iptvboss.panels.dialogs.settings.XCSettingsDialog;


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

    /**
     * Volatile because the shutdown hook thread reads it. The hook releases the cloud sync lock
     * only for a non-GUI run with a non-blank token.
     */
    private static volatile String syncToken;
    private static final io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager sharedWriteLockManager =
            new io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager();

    private static ScheduledExecutorService syncLockHeartbeatExecutor;

    private static ScheduledFuture<?> syncLockHeartbeat;
    /**
     * When set, the temp folder is left in place at exit.
     */
    private static volatile boolean syncLockHeartbeatShutdownIncomplete;

    private static volatile boolean internalSyncLockLost;

    /**
     * Matches names such as "IPTVBossSync-42.zip", ignoring case. The digits are the backup
     * timestamp.
     */
    private static final Pattern CLOUD_BACKUP_FILE_PATTERN = Pattern.compile(
            "^IPTVBossSync-(\\d+)\\.zip$",
            Pattern.CASE_INSENSITIVE
    );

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
	/**
	 * True while another writer's lock, or an unreadable lock state, blocks this instance.
	 */
	private static boolean syncLock;

    private static RemoteLockReadResult startupRemoteLockReadResult = RemoteLockReadResult.absent();

    private static SourceManager sourceManager;

    private static LayoutManager layoutManager;
    /**
     * Volatile because it is read from threads other than the one that sets it, including the
     * startup sync and runtime checks.
     */
    private static volatile EpgManager epgManager;

    /**
     * There is no initial value, so get() returns null on any thread that never set one.
     */
    private static final ThreadLocal<EpgManager> preloadingEpgManager = new ThreadLocal<>();
    // --- GUI panes ---
    private static LayoutsGUI layoutManagerPane;

    private static LayoutEditorGUI layoutEditorPane;

    private static EpgViewerGUI epgViewerGUI;

    private static LogViewerGUI logViewerGUI;

    private static StackPane layout;

    private static SourcesGUI sourceManagerPane;
    // --- Core components ---
    private static volatile Database database;

    private static XCParser xcParser;

    private static M3UWriter m3uWriter;

    private static EpgParser epgParser;

    private static EpgWriter epgWriter;

    // --- GUI state ---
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
     * The handles' activeUses and closeRequested are plain fields. The shown code reads them only
     * while holding this map's monitor, not through the concurrent map alone.
     */
    private static final Map<String, ViewerEPGDatabaseHandle> viewerEpgDatabases = new ConcurrentHashMap<>();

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
	private static final ArrayList<java.time.LocalTime> syncTimesArray = new ArrayList<>();

    private static long lastProgrammeDatabaseUpdate;

    private static long lastDatabaseUpdate;

    private static boolean isCustomDirectory = false;

    private static volatile boolean sportsDataLoaded = false;
    private static volatile io.github.mivivia.iptvboss.database.Database sportsDataDatabase;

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

    // JavaFX holds registered drag formats only weakly; this list keeps them for the whole run.
    private static final List<DataFormat> dragFormats = new ArrayList<>();

    private static ArrayList<String> files;

    private static BossAuthAPI bossAuthAPI;

    private static String dbPath;

    private static boolean mainDatabaseExistedAtStartup;
	/**
	 * Set false when a headless non-server run hits a lock or cloud failure.
	 */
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
    private static long xcServerPeakHeapUsedMemory = 0L;

    /**
     * These start at -1, a value that no collection count or collection time takes, so it marks
     * that no sample has been taken yet.
     */
    private static final AtomicLong lastMemoryGcCount = new AtomicLong(-1);
    private static final AtomicLong lastMemoryGcTimeMillis = new AtomicLong(-1L);

    // Flag to indicate if we're postponing a no gui run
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
    /**
     * Incremented only when setDatabase installs a different Database instance.
     */
    private static final AtomicLong runtimeGeneration = new AtomicLong(0);
    /**
     * Serializes database reloads, so a restore cutover and a deferred reload never swap the
     * database at the same time.
     */
    private static final Object databaseTransitionLock = new Object();
    /**
     * loadDatabase holds the write lock for the whole reload, so code holding the read lock never
     * sees the database reference and load flags half-updated.
     */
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

    /**
     * Deferred GUI shutdown proceeds from PENDING only once no shutdown-blocking progress
     * operation remains.
     */
    private enum GuiShutdownState {IDLE, PENDING, RUNNING, FAILED, COMPLETED}

    /**
     * Starts at IDLE and can be advanced with compareAndSet, like the restore state.
     */
    private static final AtomicReference<GuiShutdownState> guiShutdownState =
            new AtomicReference<>(GuiShutdownState.IDLE);
    /**
     * Shows whether the cleanup phase of a GUI shutdown began. It decides between keeping and
     * resetting the shutdown block after a failure.
     */
    private static final AtomicBoolean guiShutdownCleanupStarted = new AtomicBoolean(false);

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
     * A NoGUI copy keeps retrying a locked main database for up to 60 seconds, 1 second apart.
     * That is roughly 60 attempts before it reports SOURCE_COPY_LOCKED.
     */
    private static final long NOGUI_DATABASE_COPY_RETRY_WINDOW_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(60);
    private static final long NOGUI_DATABASE_COPY_RETRY_DELAY_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(1);

    /**
     * A zero window leaves server-mode copies no time to retry, unlike the 60 s window for noGUI
     * runs.
     */
    private static final long XC_SERVER_DATABASE_COPY_RETRY_WINDOW_MS = 0L;
    /**
     * The XC Server copy is given a zero retry window. If the source stays locked, it falls back
     * to the existing server database instead of waiting.
     */
    private static final long XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(1);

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
     * Keyed by worker Database. Each entry is removed in runHeadlessServerSync's finally block
     * once that database's pool is closed.
     */
    private static final Map<Database, NoGuiRuntimeContext> noGuiRuntimeContexts = new ConcurrentHashMap<>();

    private static final ThreadLocal<Logger> syncExecutionLogger = new ThreadLocal<>();
    /**
     * Each thread holds its own cancellation check, which checkNoGuiState reads during internal
     * server syncs.
     */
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

    /**
     * Restore lifecycle states. A successful restore in this class moves through PREPARING,
     * PREPARED, CUTTING_OVER and SUCCEEDED. A failure after cutover goes through ROLLING_BACK and
     * then FAILED.
     */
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

    public static void main(String[] args) {
        if (CommandLineHelp.isHelpRequested(args)) {
            CommandLineHelp.print(System.out);
            return;
        }
        // All startup work runs on this thread. The crash handler below is installed before
        // start(), so anything it throws is logged, followed by doClosingTasks and exit status 1.
        Thread thread = new Thread(() -> {

            // -xcserver is checked before the sync flags, so if both are given the XC server wins.
            boolean xcServerMode = Utils.isArgsContains(args, "-xcserver");
            boolean syncMode = Utils.isArgsContains(args, "-noGui")
                    || Utils.isArgsContains(args, "-noGuiM3U")
                    || Utils.isArgsContains(args, "-noGuiEPG");
            if (xcServerMode) {
                XCServerHeadlessMain.main(args);
                return;
            }
            if (syncMode) {
                SyncHeadlessMain.main(args);
                return;
            }

            // Cloned before the headless admission check so the GUI keeps its own copy of the
            // launch arguments.
            guiStartupArgs = args.clone();
            if (!StartupUpdates.isGuiLaunch(args)) {
                if (!StartupUpdates.admitHeadless()) {
                    return;
                }
            }
            initializeApplicationState(args);
            if (Utils.isArgsContains(args, "-noGui")
                    || Utils.isArgsContains(args, "-setup")
                    || Utils.isArgsContains(args, "-link")
                    || Utils.isArgsContains(args, "-docker")
                    || Utils.isArgsContains(args, "-noGuiM3U")
                    || Utils.isArgsContains(args, "-noGuiEPG")) {
                if (Utils.isArgsContains(args, "-setup")) {
                    isSetup = true;
                    loadStartup();
                    displayingLoadingMessage(new TextFormatter().format("setup.intro"));
                    displayingLoadingMessage("");
                    displayingLoadingMessage(new TextFormatter().format("setup.choice"));
                    // The choice decides which cloud provider is used: "1" selects Dropbox and any
                    // other answer takes the Drive branch.
                    String choice = getInput(Arrays.asList("1", "2"));
                    if (choice.equals("1")) {
                        config.setDropboxEnabled(true);
                        displayingLoadingMessage(new TextFormatter().format("setup.dropboxStart"));
                        displayingLoadingMessage(new TextFormatter().format("setup.dbAppKey"));
                        String key = getInput(null);
                        config.setDropboxAppKey(key);
                        displayingLoadingMessage(new TextFormatter().format("setup.dbAppSecret"));
                        String secret = getInput(null);
                        config.setDropboxAppSecret(secret);
                        displayingLoadingMessage(new TextFormatter().format("setup.dbContinue"));
                        // Waits for Enter before getToken, so the user has the key and secret
                        // entered before the authorization step starts.
                        scanner.nextLine();
                        cloudProviderUtil = new DropboxUtil();
                        cloudProviderUtil.getToken(key, secret, null);
                        displayingLoadingMessage(new TextFormatter().format("setup.dbAuth"));
                    } else {
                        config.setDriveEnabled(true);
                        displayingLoadingMessage(new TextFormatter().format("setup.diveStart"));
                        displayingLoadingMessage(new TextFormatter().format("setup.driveClientID"));
                        String key = getInput(null);
                        config.setDropboxAppKey(key);
                        displayingLoadingMessage(new TextFormatter().format("setup.driveClientSecret"));
                        String secret = getInput(null);
                        config.setDropboxAppSecret(secret);
                        displayingLoadingMessage(new TextFormatter().format("setup.driveContinue"));
                        scanner.nextLine();
                        cloudProviderUtil = new GoogleDriveUtil();
                        cloudProviderUtil.getToken(key, secret, null);
                        displayingLoadingMessage(new TextFormatter().format("setup.driveAuth"));
                    }
                    displayingLoadingMessage("");
                    displayingLoadingMessage(new TextFormatter().format("setup.token"));
                    String token = getInput(null);
                    config.setDbBackupEnabled(true);
                    config.setToken(token);
                    // The token and the backup flag are set before checkSyncStatus and the first
                    // backup, which both read them from config.
                    checkSyncStatus(true, false);
                    displayingLoadingMessage(new TextFormatter().format("setup.backup"));
                    Utils.backupDatabase(true);
                    displayingLoadingMessage(new TextFormatter().format("setup.complete"));
                    scanner.nextLine();
                    displayingLoadingMessage("IPTVBoss Shutting Down");
                    System.exit(0);
                } else if (Utils.isArgsContains(args, "-link")) {
                    int index = Utils.getArgsIndex(args, "-link");
                    String link = null;
                    if (index != -1) {
                        // The link is taken only if a value that is no flag follows -link; else it
                        // stays null and the run exits with status 0.
                        if (args.length > index + 1 && !args[index + 1].startsWith("-")) {
                            link = args[index + 1];
                        }
                    }

                    if (link == null || link.isEmpty()) {
                        System.out.println("Link is Empty - Exiting");
                        System.exit(0);
                    }

                    // Only a value quoted at both ends is unwrapped, e.g. "\"abc\"" becomes "abc";
                    // a value quoted at one end only is kept as given.
                    if (link.startsWith("\"") && link.endsWith("\"")) {
                        link = link.substring(1, link.length() - 1);
                    }
                    displayingLoadingMessage("Processing Restore for Link: " + link);
                    isSetup = true;
                    loadStartup();
                    // A relative path, so the archive lands in the working directory. It is
                    // deleted only after the restore transition returns.
                    File file = new File("IPTVBoss-restore.zip");
                    RequestManager.download(link, file.getPath(), true, false);
                    Backup backup = new Backup(file, false);
                    Runnable runnable = () -> {
                        runDatabaseTransition("restore from link", () -> {
                            backup.restoreDatabase(true);
                            reloadSettingsAndDatabase(true);
                            // The restored database becomes the newest local backup, so the next
                            // start keeps it instead of restoring an older run's backup over it.
                            getDatabaseBackuper().createVerifiedLocalBackup();
                        });
                        Utils.deleteFile(file);
                    };
                    // Runs synchronously, so System.exit happens only after the restore and reload
                    // have finished.
                    runnable.run();
                    System.exit(0);

                } else if (Utils.isArgsContains(args, "-docker")) {
                    // Fixed path inside the container. A read or write failure is logged and this
                    // thread ends without starting the server.
                    File dockerConfigFile = new File("/config/config.yml");
                    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
                    try {
                        DockerConfig dockerConfig = mapper.readValue(dockerConfigFile, DockerConfig.class);
                        if (dockerConfig.isFirstRun()) {
                            isSetup = true;
                            loadStartup();
                            displayingLoadingMessage("First Run Detected");
                            displayingLoadingMessage("Restoring Database from Link");
                            File file = new File("IPTVBoss-restore.zip");
                            RequestManager.download(dockerConfig.getRestoreLink(), file.getPath(), true, false);
                            Backup backup = new Backup(file, false);
                            Runnable runnable = () -> {
                                runDatabaseTransition("docker bootstrap restore", () -> {
                                    backup.restoreDatabase(true);
                                    reloadSettingsAndDatabase(true);
                                    // As with -link, the restored database becomes the newest local backup.
                                    getDatabaseBackuper().createVerifiedLocalBackup();
                                });
                                Utils.deleteFile(file);
                            };
                            runnable.run();
                            // firstRun is cleared and written back only after the restore. If the
                            // process dies before this line, the next container start repeats the
                            // restore.
                            dockerConfig.setFirstRun(false);
                            mapper.writeValue(dockerConfigFile, dockerConfig);
                            displayingLoadingMessage("IPTVBoss Setup Finished. Shutting Down. Restart Docker to Start IPTVBoss XC Server");
                            System.exit(0);

                        } else {
                            runHeadlessXCServer(false);
                        }
                    } catch (IOException e) {
                        bossLogger.write(e, LogLevel.INFO);
                    }
                }
            } else {
                mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
                // JavaFX keeps a registry of these identifiers, and creating the same identifier
                // twice throws. Each one is therefore created exactly once here, before launch,
                // and kept in dragFormats so the registry's weak references don't drop it.
                dragFormats.add(new DataFormat("Channels"));
                dragFormats.add(new DataFormat("LayoutChannels"));
                dragFormats.add(new DataFormat("LayoutGroups"));
                dragFormats.add(new DataFormat("Categories"));
                dragFormats.add(new DataFormat("Epgs"));
                dragFormats.add(new DataFormat("EpgComponents"));
                dragFormats.add(new DataFormat("ListView"));
                dragFormats.add(new DataFormat("Projects"));
                dragFormats.add(new DataFormat("SourceImports"));
                dragFormats.add(new DataFormat("CategoryImports"));
                dragFormats.add(new DataFormat("ChannelImports"));
                dragFormats.add(new DataFormat("LayoutImports"));
                dragFormats.add(new DataFormat("LayoutGroupImports"));
                dragFormats.add(new DataFormat("LayoutChannelImports"));
                // Captured before launch so the GUI knows at startup that another instance holds
                // the lock.
                if (lockFileExists()) {
                    alreadyRunning = true;
                }
                // Mirrors the volatile flag into the JavaFX property before launch. launch()
                // blocks until the application exits.
                noGuiRunningProperty.set(noGuiRunning);
                launch();

            }


        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (mainLogger != null) {
                    // Reports the startup thread's name, not t's.
                    mainLogger.write("IPTVBoss Crashed!!! :( - Uncaught exception in thread: " + thread.getName(), LogLevel.INFO);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String stackTrace = sw.toString();
                    mainLogger.write(stackTrace, LogLevel.INFO);
                    pw.close();
                    try {
                        sw.close();
                    } catch (IOException ioException) {
                    }
                    mainLogger.write("THIS ERROR SHOULD BE REPORTED TO THE DEVELOPER", LogLevel.INFO);
                    System.err.println("Uncaught exception in thread: " + thread.getName());
                    e.printStackTrace();
                } else {
                    System.err.println("Uncaught exception in thread: " + thread.getName());
                    e.printStackTrace();
                }
                
                // Perform emergency cleanup
                try {
                    IPTVBoss.doClosingTasks();
                } catch (Exception ex) {
                    System.err.println("Error during emergency cleanup: " + ex.getMessage());
                }
                
                System.exit(1);
            }
        });
        thread.start();
    }

    private static void initializeApplicationState(String[] args) {
        initializeApplicationState(args, false);
    }

    private static void initializeApplicationState(String[] args, boolean standaloneNoGui) {
        // Reset on each call so a repeated initialization does not keep values from an earlier
        // run.
        shutdownTrigger = "unspecified";

        String userHome = System.getProperty("user.home", ".");
        String homeFolder = "";
        isCustomDirectory = false;

        if (Utils.isArgsContains(args, "-dev")) {
            homeFolder = System.getProperty("user.dir") + File.separatorChar + "alex's" + File.separatorChar + "test";
        } else {
            if (Utils.isWindows()) {
                homeFolder = new File(userHome, File.separatorChar + "IPTVBoss").getAbsolutePath();
            } else if (Utils.isMac()) {
                homeFolder = new File(userHome, File.separatorChar + "Library/Application Support/IPTVBoss").getAbsolutePath();
            } else if (Utils.isUnix()) {
                homeFolder = new File(userHome, "./IPTVBoss").getAbsolutePath();
            }
        }

        // -directory overrides the OS default and -dev alike, but only when a value follows it.
        if (Utils.isArgsContains(args, "-directory")) {
            int index = Utils.getArgsIndex(args, "-directory");
            if (index != -1) {
                if (args.length > index + 1) {
                    isCustomDirectory = true;
                    // Absolute, as H2 refuses a database path that is implicitly relative.
                    homeFolder = new File(args[index + 1]).getAbsolutePath();
                }
            }
        }

        // mainFolder always ends with a separator so later paths can be appended directly, e.g.
        // "/data/boss" becomes "/data/boss/" and dbFolder "/data/boss/db/".
        if (!homeFolder.endsWith(File.separator)) {
            mainFolder = homeFolder + File.separatorChar;
        } else {
            mainFolder = homeFolder;
        }
        // Only standalone sync runs get diagnostics, written under mainFolder/logs. It has to
        // happen after mainFolder is resolved.
        if (standaloneNoGui) {
            NoGuiDiagnostics.initialize(Path.of(mainFolder, "logs"), "");
        }

        xcParser = new XCParser();
        m3uWriter = new M3UWriter();
        epgWriter = new EpgWriter();

        // The old %APPDATA% folder is migrated before the db folder is created and probed, so a
        // migrated database counts as already existing.
        if (Utils.isWindows()) {
            // Move files from old %appdata%/IPTVBoss folder to the new folder if necessary
            String oldFolderPath = System.getenv("APPDATA") + File.separatorChar + "IPTVBoss" + File.separatorChar;
            File oldFolder = new File(oldFolderPath);

            if (oldFolder.exists() && oldFolder.isDirectory()) {
                // Move files from old folder to new folder
                moveFilesToNewFolder(oldFolder);
            }


            // schedulingUtil stays unset on an OS that matches none of these checks.
            schedulingUtil = new WindowsSchedulerUtil();
        } else if (Utils.isMac()) {
            schedulingUtil = new MacSchedulerUtil();
        } else if (Utils.isUnix()) {
            schedulingUtil = new LinuxSchedulerUtil();
        }

        // Both names point at the same logger here. Headless sync later replaces mainLogger with
        // the NoGUI logger.
        bossLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        matcherService = new MatcherService();

        dbFolder = getMainFolder() + "db" + File.separatorChar;
        Utils.makeDirectories(new File(dbFolder));
        // Recorded before anything opens the database, which could create the file and hide a
        // first run.
        mainDatabaseExistedAtStartup = new File(dbFolder + "IPTVBoss.mv.db").exists();

        
        xcFilesPath = getMainFolder() + "xcFiles" + File.separatorChar;
        Utils.makeDirectories(new File(xcFilesPath));

        Properties versionProp = new Properties();
        // A missing or unreadable resource leaves version as an empty string.
        try (InputStream inputStream = IPTVBoss.class.getResourceAsStream("/version.properties")) {
            if (inputStream != null) {
                versionProp.load(inputStream);
                version = versionProp.getProperty("version");
            } else {
                version = "";
            }
        } catch (IOException e) {
            bossLogger.write(e, LogLevel.INFO);
            version = "";
        }

        // Defaults to the main database. runXcAdminReset switches this to the server database
        // before loading.
        dbPath = dbFolder  + "IPTVBoss.mv.db";
        dbBackupManager = new DBBackupManager();
        setNoGuiRunning(noGUIFileExists());
    }
    static void initializeHeadlessProcess(String[] args, HeadlessMode mode) {
        // Only SYNC mode initializes NoGUI diagnostics. mainLogger is chosen after initialization
        // because initialization sets it to the IPTVBoss logger.
        initializeApplicationState(args, mode == HeadlessMode.SYNC);
        usingGUI = false;
        if (mode == HeadlessMode.XC_SERVER) configureHeadlessXcServerMode(args);
        if (mode == HeadlessMode.SYNC) {
            mainLogger = LoggerManager.getInstance().getLogger("NoGUI");
        } else {
            mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        }
    }

    public static boolean isXcServerProxyModeRequested() { return xcServerProxyModeRequested; }
    public static boolean isXcServerHttpsOnlyRequested() { return xcServerHttpsOnlyRequested; }
    public static String getXcServerBindAddressRequested() { return xcServerBindAddressRequested; }
    public static String getXcServerPortRequested() { return xcServerPortRequested; }

    /**
     * Every requested value is reset first, so a flag absent from this call never keeps an earlier
     * value.
     */
    static void configureHeadlessXcServerMode(String[] args) {
        xcServerProxyModeRequested = Utils.isArgsContains(args, "-xc-proxy");
        xcServerHttpsOnlyRequested = Utils.isArgsContains(args, "-httpsOnly");
        xcAdminResetRequested = Utils.isArgsContains(args, "-xc-reset-admin");
        xcServerBindAddressRequested = null;
        xcServerPortRequested = null;

        int bindAddressIndex = Utils.getArgsIndex(args, "-xc-bind-address");
        if (bindAddressIndex >= 0) {
            // A missing value, or one starting with "-", is rejected so the next flag is never
            // taken as the address. The value itself is not checked here.
            if (bindAddressIndex + 1 >= args.length || args[bindAddressIndex + 1].startsWith("-")) {
                throw new IllegalArgumentException("-xc-bind-address requires loopback or all.");
            }
            xcServerBindAddressRequested = args[bindAddressIndex + 1];
        }

        int portIndex = Utils.getArgsIndex(args, "-xc-port");
        if (portIndex >= 0) {
            // Only presence is checked here: blank, missing or "-"-prefixed values are rejected.
            // Range and number format are not checked in this method.
            if (portIndex + 1 >= args.length || args[portIndex + 1].isBlank() || args[portIndex + 1].startsWith("-")) {
                throw new IllegalArgumentException("-xc-port requires a TCP port from 1 to 65535.");
            }
            xcServerPortRequested = args[portIndex + 1];
        }
    }

    public static boolean isXcAdminResetRequested() {
        return xcAdminResetRequested;
    }

    /**
     * Exit codes: 0 reset done, 1 cancelled, 2 refused because the app is running or locked or
     * there is no console, 3 load or reset failed.
     */
    public static int runXcAdminReset() {
        // Refuses to run while any GUI, NoGUI or user-management lock exists, so a running
        // instance never has credentials cleared underneath it.
        if (guiLockExists() || noGUIFileExists() || userManagementLockExists()) {
            System.err.println("Cannot reset the XC administrator while IPTVBoss is running or locked.");
            return 2;
        }
        if (System.console() == null) {
            System.err.println("XC administrator reset requires an interactive console.");
            return 2;
        }
        String confirmation = System.console().readLine(
                "This clears XC administrator credentials but preserves server data. "
                        + "Type RESET XC ADMIN to continue: ");
        // The phrase must match exactly, case included. A null from end of input also cancels.
        if (!"RESET XC ADMIN".equals(confirmation)) {
            System.err.println("Reset cancelled.");
            return 1;
        }
        isServer = true;
        // Has to point at the server database before loadStartup, otherwise the main database
        // would be loaded and edited.
        dbPath = dbFolder + "IPTVBossServer.mv.db";
        usingGUI = false;
        mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        try {
            // Requested before loadStartup so the load already sees the pending reset.
            BossAdminResetState.requestReset();
            loadStartup();
            if (!databaseLoaded || databaseFailure || config == null) {
                System.err.println("Could not load the XC Server data directory.");
                return 3;
            }
            config.setBossAdminPasswordHash("");
            config.setBossAdminPasswordInitialized(false);
            BossAdminSecurity.resetLocalIdentity();
            System.out.println("XC administrator reset completed. Start XC Server again to create new credentials.");
            return 0;
        } catch (RuntimeException e) {
            System.err.println("XC administrator reset failed: " + e.getMessage());
            return 3;
        } finally {
            // Runs on every path after the confirmation, including the failed-load return.
            closeMainDatabaseForApplicationExit();
        }
    }

    private static final AtomicBoolean failedNoGuiCleanupStarted = new AtomicBoolean();

    static void runHeadlessSync(String[] args) {
        usingGUI = false;
        mainLogger = LoggerManager.getInstance().getLogger("NoGUI");
        NoGuiMarkerManager.Inspection existingMarker = inspectNoGuiMarker();
        // An existing marker that blocks launch ends this process with status 0 without touching
        // the marker.
        if (existingMarker.blocksLaunch()) {
            displayingLoadingMessage("IPTVBoss NoGUI is already running (" + existingMarker.detail() + ")");
            System.exit(0);
            return;
        }
        // Cleared before acquisition so the flag is true only once this process holds the marker.
        setNoGuiRunning(false);
        if (!createNoGUIFile()) {
            displayingLoadingMessage("NoGUI marker acquisition failed or another process acquired it; sync not started");
            System.exit(1);
            return;
        }
        // Registered only after the marker is held, so the hook never runs for a process that
        // failed to acquire it.
        registerShutdownHook();
        NoGuiDiagnostics.startMemory();
        setNoGuiRunning(true);
        displayingLoadingMessage("IPTVBoss " + version);
        noGuiArgs = args;
        // Each run starts from a manual full-sync context with cleared run state, not the one left
        // by a previous run.
        noGuiSyncContext = NoGuiSyncContext.manualFullSync();
        clearSyncRunContext();
        // A running GUI only produces this message here; the sync still continues into runNoGui.
        if (lockFileExists()) {
            displayingLoadingMessage("IPTVBoss GUI is already running. Waiting for close to proceed");
        }
        runNoGui();
    }

    private static void runNoGui() {
        dbPath = dbFolder + "IPTVBossNoGUI.mv.db";
        // Polls every 5 seconds while the main lock or the user management lock exists.
        // checkNoGuiState may end the process here if a kill is requested or the marker file is
        // removed.
        while (lockFileExists() || sharedWriteLockManager.localUserManagementLockExists()) {
            isPostponingNoGUI = true;
            if (sharedWriteLockManager.localUserManagementLockExists()) {
                displayingLoadingMessage("IPTVBoss User Management is active. Waiting for XC Server to finish");
            }
            try {
                Thread.sleep(5000);
                checkNoGuiState();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // The database is closed before stale NoGUI files are cleaned up.
        if (database != null) {
            database.close();
        }
        cleanupStaleNoGuiDatabaseArtifactsForCurrentRun();

        continueNoGUI = true;
        isPostponingNoGUI = false;
        NoGuiDiagnostics.startMemory();

        displayingLoadingMessage("IPTVBoss NoGUI Starting");
        logNoGuiMemoryUsage("NoGUI starting");
        if (checkNoGuiState()) {
            loadStartup();
            logNoGuiMemoryUsage("After loadStartup");
        }
        if (shouldAbortNoGuiAfterStartup(databaseLoadStatus)) {
            abortNoGuiStartupAfterDatabaseCopyLock();
            return;
        }
        final long runtimeGenerationBeforeSyncCheck = getRuntimeGeneration();
        if (checkNoGuiState()) {
            checkSyncStatus(false, false);
            logNoGuiMemoryUsage("After checkSyncStatus");
        }
        // If checkSyncStatus rebuilt the runtime, the sports refresh is skipped and doNoGui is
        // told about the rebuild.
        final boolean runtimeRebuiltDuringSyncCheck = !isCurrentRuntimeGeneration(runtimeGenerationBeforeSyncCheck);
        if (!runtimeRebuiltDuringSyncCheck && checkNoGuiState()) {
            refreshBossSportsDataIfEligible();
        }
        if (checkNoGuiState()) {
            resolveNoGuiSyncContext();
        }
        // A scheduled trigger with no matching enabled schedule (a null context or a scheduleId of
        // 0 or less) ends the run as "skipped" before any sync work.
        if (noGuiArgs != null && Utils.isArgsContains(noGuiArgs, "-scheduledSync")
                && (noGuiSyncContext == null || noGuiSyncContext.scheduleId() <= 0)) {
            displayingLoadingMessage("Skipping scheduled NoGUI run because no enabled schedule matched the trigger");
            // continueNoGUI stays true, so the closing backup keeps the skipped run's row.
            finalizeNoGuiRun("skipped", 0, 0, 0, 0, 0, 0,
                    "no enabled sync schedule matched the scheduled trigger");
            doClosingTasks();
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
            return;
        }
        // When preflight fails, the exit status is 0 unless the fatal handler has recorded a
        // failure.
        if (checkNoGuiState()
                && !runNoGuiBossCorePreflight(shouldSyncNoGuiEpgs() || shouldBuildNoGuiEPG())) {
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
        }
        if (checkNoGuiState()) {
            doNoGui(runtimeRebuiltDuringSyncCheck);
            logNoGuiMemoryUsage("After doNoGui");
        }
        if (shuttingDown) {
            logNoGuiMemoryUsage("Before NoGUI shutdown");
            displayingLoadingMessage("IPTVBoss NoGUI Finished");
            displayingLoadingMessage("IPTVBoss Shutting Down");
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
        }


        if (checkNoGuiState()) {
            logNoGuiMemoryUsage("Before NoGUI shutdown");
            displayingLoadingMessage("IPTVBoss NoGUI Finished");
            displayingLoadingMessage("IPTVBoss Shutting Down");
            System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
        }

        // The run was postponed by a lock; start over once it is released
        if (isPostponingNoGUI) {
            runNoGui();
        }
    }

    private static void cleanupStaleNoGuiDatabaseArtifactsForCurrentRun() {
        NoGuiDatabaseFileManager.cleanupStaleNoGuiArtifacts(
                Path.of(dbFolder),
                getActiveProcessMarkers().withoutNoGuiMarker(),
                IPTVBoss::writeMainLog
        );
    }

    private static NoGuiDatabaseFileManager.ActiveProcessMarkers getActiveProcessMarkers() {
        return new NoGuiDatabaseFileManager.ActiveProcessMarkers(
                lockFileExists(),
                noGUIFileExists(),
                killFileExists(),
                sharedWriteLockManager.localUserManagementLockExists()
        );
    }

    static boolean shouldAbortNoGuiAfterStartup(final DatabaseLoadStatus status) {
        // Only a locked source copy aborts. Other load failures continue into the NoGUI steps,
        // where checkNoGuiState and preflight decide what runs.
        return status == DatabaseLoadStatus.SOURCE_COPY_LOCKED;
    }

    /**
     * Unlike the other abort paths, this one returns to the caller instead of calling System.exit.
     */
    private static void abortNoGuiStartupAfterDatabaseCopyLock() {
        latchShutdownTrigger("nogui_database_copy_locked");
        continueNoGUI = false;
        displayingLoadingMessage("NoGUI startup aborted because the main database is locked. The next scheduled run can retry.");
        finalizeNoGuiRun("aborted", 0, 0, 0, 0, 0, 0,
                "aborted before sync because the main database was locked during NoGUI copy");
        doClosingTasks();
    }

    private static void writeMainLog(final String message) {
        if (mainLogger != null) {
            mainLogger.write(message, LogLevel.INFO);
        }
    }

    public static void logNoGuiMemoryUsage(final String label) {
        // Only a plain NoGUI run logs here; GUI, server and setup modes skip. Nothing is logged
        // before mainLogger is set.
        if (usingGUI || isServer || isSetup || mainLogger == null) {
            return;
        }
        NoGuiDiagnostics.phase(label, getCurrentSyncRunId());
    }

    public static void logXcServerMemoryUsage(final String label) {
        if (!isServer || isSetup || mainLogger == null) {
            return;
        }
        xcServerPeakHeapUsedMemory = logMemoryUsage("[XC Memory]", label, xcServerPeakHeapUsedMemory, mainLogger);
    }

    private static long logMemoryUsage(final String prefix, final String label, final long currentPeakHeapUsed, final Logger logger) {
        final Runtime runtime = Runtime.getRuntime();
        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        final MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        final MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
        final List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        final List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();
        long directCount = 0;
        long directUsed = 0;
        long directCapacity = 0;
        long mappedCount = 0;
        long mappedUsed = 0;
        long mappedCapacity = 0;
        for (final BufferPoolMXBean bufferPool : bufferPools) {
            // Buffer pools are matched by name without regard to case. A pool that is not reported
            // leaves its figures at 0.
            if ("direct".equalsIgnoreCase(bufferPool.getName())) {
                directCount = bufferPool.getCount();
                directUsed = bufferPool.getMemoryUsed();
                directCapacity = bufferPool.getTotalCapacity();
            } else if ("mapped".equalsIgnoreCase(bufferPool.getName())) {
                mappedCount = bufferPool.getCount();
                mappedUsed = bufferPool.getMemoryUsed();
                mappedCapacity = bufferPool.getTotalCapacity();
            }
        }

        final long heapUsed = heap.getUsed();
        // The caller must store the returned value. The peak only grows across calls, e.g. a peak
        // of 900 MB and a current 700 MB still logs 900.
        final long peakHeapUsed = Math.max(currentPeakHeapUsed, heapUsed);
        final long runtimeTotal = runtime.totalMemory();
        final long runtimeFree = runtime.freeMemory();
        final long runtimeUsed = runtimeTotal - runtimeFree;
        final long runtimeMax = runtime.maxMemory();
        final ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long gcCount = 0;
        long gcTimeMillis = 0;
        for (final GarbageCollectorMXBean garbageCollector : garbageCollectors) {
            final long collectionCount = garbageCollector.getCollectionCount();
            // Negative counts and times are left out so they cannot lower the totals.
            if (collectionCount > 0) {
                gcCount += collectionCount;
            }
            final long collectionTime = garbageCollector.getCollectionTime();
            if (collectionTime > 0) {
                gcTimeMillis += collectionTime;
            }
        }
        // A stored -1 means no earlier sample, so the first call reports deltas of 0. Example:
        // previous 10 collections and now 14 gives gcCountDelta 4. Math.max keeps a drop in the
        // totals from producing a negative delta.
        final long previousGcCount = lastMemoryGcCount.getAndSet(gcCount);
        final long previousGcTimeMillis = lastMemoryGcTimeMillis.getAndSet(gcTimeMillis);
        final long gcCountDelta = previousGcCount < 0 ? 0 : Math.max(0, gcCount - previousGcCount);
        final long gcTimeDeltaMillis = previousGcTimeMillis < 0 ? 0 : Math.max(0, gcTimeMillis - previousGcTimeMillis);
        final XcLayoutMasterCacheManager.MemoryDiagnostics cacheDiagnostics =
                XcLayoutMasterCacheManager.getInstance().getMemoryDiagnostics();
        logger.write(String.format(
                "%s %s | heapUsed=%d MB | heapPeak=%d MB | heapCommitted=%d MB | heapMax=%d MB | runtimeUsed=%d MB | runtimeFree=%d MB | runtimeTotal=%d MB | runtimeMax=%d MB | nonHeapUsed=%d MB | nonHeapCommitted=%d MB | directBuffers=count:%d used:%d MB cap:%d MB | mappedBuffers=count:%d used:%d MB cap:%d MB | loadedClasses=%d | liveThreads=%d | gcCount=%d | gcTimeMs=%d | gcCountDelta=%d | gcTimeDeltaMs=%d | cachePhase=%s | cacheLayout=%s | layouts=%d | signatures=%d | responses=%d | activeFills=%d | retiredGenerations=%d | activeGeneration=%s | cacheStatus=%s",
                prefix,
                label,
                toMegabytes(heapUsed),
                toMegabytes(peakHeapUsed),
                toMegabytes(heap.getCommitted()),
                toMegabytes(heap.getMax()),
                toMegabytes(runtimeUsed),
                toMegabytes(runtimeFree),
                toMegabytes(runtimeTotal),
                toMegabytes(runtimeMax),
                toMegabytes(nonHeap.getUsed()),
                toMegabytes(nonHeap.getCommitted()),
                directCount,
                toMegabytes(directUsed),
                toMegabytes(directCapacity),
                mappedCount,
                toMegabytes(mappedUsed),
                toMegabytes(mappedCapacity),
                classLoadingBean.getLoadedClassCount(),
                threadBean.getThreadCount(),
                gcCount,
                gcTimeMillis,
                gcCountDelta,
                gcTimeDeltaMillis,
                cacheDiagnostics.phase(),
                cacheDiagnostics.currentLayoutId() == null ? "" : cacheDiagnostics.currentLayoutId(),
                cacheDiagnostics.layoutCount(),
                cacheDiagnostics.signatureCount(),
                cacheDiagnostics.responseCount(),
                cacheDiagnostics.activeFillCount(),
                cacheDiagnostics.retiredGenerationCount(),
                cacheDiagnostics.activeGeneration() == null ? "" : cacheDiagnostics.activeGeneration(),
                XcLayoutMasterCacheManager.getInstance().getRebuildStatus()
        ), LogLevel.INFO);
        // The extra process snapshot line appears only when a snapshot can be captured.
        LinuxProcessMemorySnapshot.capture()
                .ifPresent(snapshot -> logger.write(prefix + " " + label + " | " + snapshot.formatForLog(), LogLevel.INFO));
        return peakHeapUsed;
    }

    private static long toMegabytes(final long bytes) {
        // Negative inputs pass through unchanged, so an undefined value such as a heap max of -1
        // logs as -1 rather than 0. Division truncates: 3,221,225,472 bytes gives 3072 MB, and
        // 1,572,863 bytes gives 1 MB.
        if (bytes < 0) {
            return bytes;
        }
        return (bytes / 1024L) / 1024L;
    }

    public static boolean canPublishBossOutput() {
        // Output may be published only while the NoGUI run may continue and, when database backup
        // is enabled, the cloud backup decision allows it.
        return checkNoGuiState()
                && (!config.isDbBackupEnabled(false) || evaluateCloudBackupDecision().allowed());
    }

    public static boolean checkNoGuiState() {
        if (NoGuiFatalHandler.isFailing()) {
            continueNoGUI = false;
            return false;
        }
        if (isInternalServerSync()) {
            // This assumes a cancellation supplier is installed on the current thread whenever
            // isInternalServerSync() is true; get() returns null on any other thread. A lost
            // internal sync lock also cancels the run.
            final boolean cancelled = syncCancellation.get().getAsBoolean() || internalSyncLockLost;
            continueNoGUI = !cancelled;
            return continueNoGUI;
        }
        // GUI, server and setup modes skip all NoGUI checks and always get true.
        if (!usingGUI && !isServer && !isSetup) {
            final boolean killRequested = killFileExists();
            final boolean noGuiMarkerMissing = !noGUIFileExists();
            // The run continues only when no kill file exists and the NoGUI marker file is still
            // present; either one missing or present the wrong way shuts the run down below.
            if ((usingGUI || isServer) || (!killRequested && !noGuiMarkerMissing)) {
                // Postponing is latched once. While isPostponingNoGUI stays true, later calls
                // leave continueNoGUI false, so every check fails until runNoGui resets the flag
                // after the locks clear.
                if (!usingGUI && (lockFileExists() || sharedWriteLockManager.localUserManagementLockExists()) && !isPostponingNoGUI) {
                    isPostponingNoGUI = true;
                    if (sharedWriteLockManager.localUserManagementLockExists()) {
                        displayingLoadingMessage("Postponing NoGUI Process because XC Server User Management is active");
                    } else {
                        displayingLoadingMessage("Postponing NoGUI Process");
                    }
                    continueNoGUI = false;
                } else if (!isPostponingNoGUI) {
                    continueNoGUI = true;
                }
                return continueNoGUI;
            } else if (!shuttingDown) {
                latchShutdownTrigger(resolveNoGuiShutdownTrigger(killRequested, noGuiMarkerMissing));
                final String cancellationReason = killRequested
                        ? "explicit cancellation requested"
                        : "NoGUI ownership marker removed";
                displayingLoadingMessage("Stopping NoGUI: " + cancellationReason
                        + " | PID=" + ProcessHandle.current().pid()
                        + " | marker=" + Path.of(dbFolder, "noGuiFile.json"));
                continueNoGUI = false;
                finalizeNoGuiRun("aborted", 0, 0, 0, 0, 0, 0, cancellationReason);
                doClosingTasks();
                System.exit(NoGuiFatalHandler.isFailing() ? 1 : 0);
            }
            return continueNoGUI;
        }
        return true;
    }

    static void runHeadlessXCServer(final boolean interactiveConsole) {
        isServer = true;
        dbPath = dbFolder + "IPTVBossServer.mv.db";
        usingGUI = false;
        mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        displayingLoadingMessage("IPTVBoss " + version);
        logXcServerJvmMemoryConfiguration();
        loadStartup();
        // The server stops if the database did not load, reported a failure, or left the database
        // or config unset.
        if (!isHeadlessXCServerStartupReady()) {
            abortHeadlessXCServerStartup();
            return;
        }
        ensureDatabaseSchema();
        // In bootstrap mode the server starts with its state set to BOOTSTRAP_REQUIRED and skips
        // the sync check, the startup work and the schedulers.
        if (shouldStartXCServerInBootstrapMode()) {
            startXC(false);
            if (xcServer != null) {
                xcServer.setStartupState(XCServerStartupState.BOOTSTRAP_REQUIRED, buildBootstrapRequiredMessage());
            }
            displayingLoadingMessage("XC Server started in bootstrap mode");
            if (interactiveConsole) {
                startXCServerConsoleLoop();
            }
            return;
        }
        final long runtimeGenerationBeforeSyncCheck = getRuntimeGeneration();
        checkSyncStatus(false, false);
        // These are captured after checkSyncStatus so the background startup work compares against
        // the runtime that will actually be served.
        final long startupRuntimeGeneration = getRuntimeGeneration();
        final EpgManager startupEpgManager = epgManager;
        // The metadata preload only begins if the sync check did not rebuild the runtime.
        if (isCurrentRuntimeGeneration(runtimeGenerationBeforeSyncCheck)) {
            final XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
            cacheManager.beginStartupMetadataPreload();
        }
        startXC(false);
        if (xcServer != null) {
            xcServer.setStartupState(XCServerStartupState.READY, "");
        }
        startHeadlessXCStartupWork(startupRuntimeGeneration, startupEpgManager);
        startServerSchedulers();
        scheduleXcServerMemorySnapshots("startup");
        setupSync();
        if (interactiveConsole) {
            startXCServerConsoleLoop();
        }
    }

    static boolean isHeadlessXCServerStartupReady() {
        return databaseLoaded
                && !databaseFailure
                && database != null
                && config != null;
    }

    private static void abortHeadlessXCServerStartup() {
        latchShutdownTrigger("xc_database_unavailable");
        displayingLoadingMessage("XC Server startup aborted because no usable XC Server database is available.");
        if (mainLogger != null) {
            final String reason = databaseLoadStatus == DatabaseLoadStatus.SOURCE_COPY_LOCKED
                    ? "The main database was locked and no usable existing XC Server database could be loaded."
                    : "The database could not be loaded successfully.";
            mainLogger.write("XC Server startup aborted. " + reason + " The server will retry when launched again.",
                    LogLevel.INFO);
        }
        // This exits with status 1 even when the log message could not be written.
        System.exit(1);
    }

    private static void startHeadlessXCStartupWork(final long expectedRuntimeGeneration, final EpgManager expectedEpgManager) {
        final XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        // With no EPG manager there is nothing to preload, so the preload is completed at once.
        if (expectedEpgManager == null) {
            cacheManager.completeStartupMetadataPreload();
            return;
        }
        final Thread startupThread = new Thread(() -> {
            // The status stays MISSING if preparation never ran or threw, which makes any later
            // prewarm use the "startup-initial" reason.
            XcLayoutMasterCacheManager.StartupCacheStatus startupCacheStatus =
                    XcLayoutMasterCacheManager.StartupCacheStatus.MISSING;
            try {
                // Skip the work if the runtime was rebuilt since startup was captured
                if (!isCurrentRuntimeGeneration(expectedRuntimeGeneration) || epgManager != expectedEpgManager) {
                    return;
                }
                preloadHeadlessXCRuntime();
                // The join makes cache preparation wait until the sports refresh has finished.
                refreshBossSportsDataIfEligible().join();
                startupCacheStatus = cacheManager.prepareStartupCachesForServing();
                cacheManager.scheduleExactResponsePrewarm("startup");
            } catch (final RuntimeException e) {
                if (mainLogger != null) {
                    mainLogger.write("Headless XC startup metadata preload failed. Continuing with preserved or partial cache.",
                            LogLevel.INFO);
                    mainLogger.write(e, LogLevel.INFO);
                }
            } finally {
                // Every path through this thread must mark the preload complete, including the
                // early return on a stale generation and a thrown exception. The null-manager
                // branch above does the same.
                cacheManager.completeStartupMetadataPreload();
            }
            // A second prewarm runs only when the exact-response cache is enabled, preparation
            // reported that a rebuild is required, and the runtime has not been rebuilt since
            // startup.
            if (cacheManager.isExactResponseCacheEnabled()
                    && startupCacheStatus.rebuildRequired()
                    && isCurrentRuntimeGeneration(expectedRuntimeGeneration)
                    && epgManager == expectedEpgManager) {
                final String reason = startupCacheStatus == XcLayoutMasterCacheManager.StartupCacheStatus.MISSING
                        ? "startup-initial" : "startup-stale";
                cacheManager.scheduleExactResponsePrewarm(reason);
            }
        }, "xc-headless-startup-work");
        // As a daemon thread it does not keep the JVM alive on shutdown.
        startupThread.setDaemon(true);
        startupThread.start();
    }

    private static void logXcServerJvmMemoryConfiguration() {
        final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        final String collectors = ManagementFactory.getGarbageCollectorMXBeans()
                .stream()
                .map(MemoryManagerMXBean::getName)
                .collect(Collectors.joining(", "));
        // Only heap-sizing, periodic G1 GC, heap free-ratio and native memory tracking flags are
        // logged.
        final List<String> memoryArguments = runtimeBean.getInputArguments().stream()
                .filter(argument -> argument.startsWith("-Xmx")
                        || argument.startsWith("-Xms")
                        || argument.startsWith("-XX:G1PeriodicGC")
                        || argument.startsWith("-XX:+G1PeriodicGC")
                        || argument.startsWith("-XX:-G1PeriodicGC")
                        || argument.startsWith("-XX:MinHeapFreeRatio")
                        || argument.startsWith("-XX:MaxHeapFreeRatio")
                        || argument.startsWith("-XX:NativeMemoryTracking"))
                .toList();
        // mainLogger must already be set; runHeadlessXCServer assigns it before this call.
        mainLogger.write("[XC Memory] JVM configuration | javaRuntime=" + System.getProperty("java.runtime.version", "unknown")
                + " | vm=" + runtimeBean.getVmName() + " " + runtimeBean.getVmVersion()
                + " | collectors=" + collectors
                + " | heapMax=" + toMegabytes(heap.getMax()) + " MB"
                + " | memoryArguments=" + memoryArguments, LogLevel.INFO);
    }

    record NoGuiRunResult(String status, String notes) {
        /**
         * Every abort return passes through here, so BOSS exports begun for this run are cancelled
         * even when finalizeNoGuiRun was skipped because the run is being postponed.
         */
        static NoGuiRunResult aborted() {
            BossExports.cancel();
            return new NoGuiRunResult("aborted", "Sync aborted");
        }

        boolean succeeded() { return "success".equals(status); }
        boolean abortedRun() { return "aborted".equals(status); }
        /**
         * Underscores in the status become spaces, so a status "a_b" reads "Sync a b: <notes>".
         */
        String completionMessage() {
            return succeeded() ? "Sync Complete" : "Sync " + status.replace('_', ' ') + ": " + notes;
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

    /**
     * Returns true only when the install and the sports refresh both complete. Runtime exceptions
     * and Errors are logged and turned into false, and the pool and memory snapshots are always
     * written.
     */
    private static boolean restoreLightweightHeadlessRuntimeAfterSync() {
        boolean success = false;
        long releaseStarted = System.nanoTime();
        logRuntimePools("runtime-release", "started", releaseStarted);
        logXcServerMemoryUsage("Before background sync runtime release");
        try {
            EpgManager lightweightEpgManager = null;
            try {
                lightweightEpgManager = new EpgManager();
            } finally {
                // Install even when construction failed so the previous runtime is still released.
                installLightweightHeadlessRuntime(lightweightEpgManager, lightweightEpgManager != null);
            }
            // Waits for the sports refresh so the release is not reported before it finishes. It
            // is skipped when no new manager was built.
            if (lightweightEpgManager != null) {
                refreshBossSportsDataIfEligible().join();
            }
            if (mainLogger != null) {
                mainLogger.write("Released full background sync runtime and restored lightweight XC serving state",
                        LogLevel.INFO);
            }
            success = true;
            return true;
        } catch (RuntimeException | Error e) {
            if (mainLogger != null) {
                // Errors have no Exception overload here, so only their message is logged.
                if (e instanceof Exception loggedFailure) {
                    mainLogger.write(loggedFailure, LogLevel.INFO);
                } else {
                    mainLogger.write("Failed to restore lightweight XC serving state: " + e.getMessage(), LogLevel.INFO);
                }
            }
            return false;
        } finally {
            logRuntimePools("runtime-release", success ? "succeeded" : "failed", releaseStarted);
            logXcServerMemoryUsage("After background sync runtime release");
            scheduleXcServerPostSettleMemorySnapshot("background sync runtime release");
        }
    }

    /**
     * Publishes the lightweight runtime and retires its predecessor as one
     * serving-state change.
     */
    static void installLightweightHeadlessRuntime(EpgManager lightweightEpgManager, boolean preloadMetadata) {
        // The write lock is taken before the changeover scope opens and released after it closes.
        // A null scope is legal in try-with-resources and is simply not closed.
        m3uOutputRuntimeLock.writeLock().lock();
        try (XCServingAvailability.Scope changeover = xcServer == null
                ? null
                : xcServer.beginRuntimeChangeover("install lightweight serving runtime")) {
            // Reset the previous runtime before the lightweight one is published.
            resetRuntimeState(true, false);
            // Release writer-only caches before retaining the lightweight XC Server runtime.
            if (m3uWriter != null) {
                m3uWriter.releaseRuntimeState();
            }
            if (epgWriter != null) {
                epgWriter.releaseRuntimeState();
            }
            // Metadata is preloaded only in headless XC Server mode with a database. Otherwise the
            // manager is published as-is, which can be null when construction failed.
            if (preloadMetadata && isHeadlessXCServerMode() && database != null) {
                preloadHeadlessXCRuntime(lightweightEpgManager);
            } else {
                epgManager = lightweightEpgManager;
            }
        } finally {
            m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    /** Records a scheduled NoGUI trigger that was skipped because a run was active. */
    public static void recordSkippedScheduledSync(NoGuiSyncContext requestedContext) {
        recordSkippedScheduledSync(requestedContext, "skipped because another local NoGUI run was active");
    }

    /** Records a scheduled-run rejection with its reason. */
    public static void recordSkippedScheduledSync(NoGuiSyncContext requestedContext, String reason) {
        Database activeDatabase = database;
        if (activeDatabase == null) {
            return;
        }
        // The run id is built first so the schedule completion and the history row share it.
        String skippedRunId = buildSyncRunId("scheduled-skipped");
        try {
            NoGuiSyncContext resolved = requestedContext;
            SyncScheduleRepository scheduleRepository = new SyncScheduleRepository(activeDatabase);
            // A scheduleId of zero or less counts as unresolved. The context is then resolved
            // again as a scheduled NoGUI run.
            if (resolved == null || resolved.scheduleId() <= 0) {
                resolved = new NoGuiSyncContextResolver(scheduleRepository, skippedRunId)
                        .resolve(new String[] { "-noGui", "-scheduledSync" });
            }
            if (resolved.scheduleId() > 0) {
                scheduleRepository.markCompleted(resolved.scheduleId(),
                        ZonedDateTime.now(SyncScheduleTime.resolveZone()), "skipped", skippedRunId);
            }
            // A skipped run records start and end as the current time with all counters at zero. A
            // null or blank reason is replaced by a default text.
            new SyncRunHistoryRepository(activeDatabase).insert(new SyncRunHistory(0,
                    resolved.scheduleId() > 0 ? resolved.scheduleId() : null, resolved.scheduleName(),
                    skippedRunId, "scheduled", getLocalDeviceId(),
                    System.currentTimeMillis(), System.currentTimeMillis(), "skipped",
                    resolved.syncSources(), resolved.syncEpgs(), resolved.outputM3U(), resolved.outputXML(),
                    0, 0, 0, 0, 0, 0, reason == null || reason.isBlank()
                    ? "scheduled sync was skipped" : reason));
        } catch (RuntimeException e) {
            if (getMainLogger() != null) {
                getMainLogger().write("Failed to record skipped scheduled sync: " + e.getMessage(), LogLevel.INFO);
            }
        }
    }

    /** Resolves the scheduled sync context, falling back to the default one when it cannot be resolved. */
    public static NoGuiSyncContext resolveScheduledSyncContext(String runId) {
        if (database == null) {
            // Without a database, or when resolving fails, the default scheduled context is used.
            return NoGuiSyncContext.scheduledFromSchedule(null);
        }
        try {
            return new NoGuiSyncContextResolver(new SyncScheduleRepository(database), runId)
                    .resolve(new String[] { "-noGui", "-scheduledSync" });
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                mainLogger.write("Failed to resolve scheduled NoGUI context before lock acquisition: "
                        + e.getMessage(), LogLevel.INFO);
            }
            return NoGuiSyncContext.scheduledFromSchedule(null);
        }
    }

    /**
     * Acquires the cloud sync lock for an internal XC Server sync and verifies that this
     * instance owns it afterwards.
     */
    private static void acquireInternalServerSyncLock() {
        // Skips locking when no cloud util or config exists, when DB backup is off, or when the XC
        // database is the sync provider.
        if (cloudProviderUtil == null || config == null
                || !config.isDbBackupEnabled(true) || config.isXcDatabaseSyncProvider()) {
            return;
        }
        io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult current =
                sharedWriteLockManager.probeCanonicalRemoteLock();
        // An unknown remote state refuses the sync. The last argument is true only for the
        // UNAVAILABLE_IO status.
        if (!current.stateKnown()) {
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "remote_lock_unavailable",
                    "Cloud lock state could not be verified: " + current.failureMessage(),
                    current.status() == io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus
                            .UNAVAILABLE_IO);
        }
        // Any existing lock record refuses the sync before this instance writes its own.
        if (current.lockRecord() != null) {
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "remote_writer_active",
                    "Another shared cloud writer became active before sync started.", true);
        }
        try {
            createSyncLock();
        } catch (RuntimeException e) {
            // Stops the heartbeat before rethrowing, so none outlives a failed create.
            stopSyncLockHeartbeat();
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "cloud_transient_failure",
                    "Failed to create shared cloud sync lock: " + safeExceptionMessage(e), true, e);
        }
        // Probes again after creating the lock, because another writer could have created one
        // between the first probe and createSyncLock. Ownership holds only when the remote token
        // equals syncToken.
        io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult verified =
                sharedWriteLockManager.probeCanonicalRemoteLock();
        if (!verified.stateKnown()) {
            // Rollback order is remove lock, stop heartbeat, then clear the token. A later sync
            // must not find a stale token or a heartbeat for a lock it does not own.
            removeSyncLock();
            stopSyncLockHeartbeat();
            syncToken = null;
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    "lock_verification_failed",
                    "Could not verify ownership of the shared cloud sync lock: "
                            + verified.failureMessage(),
                    verified.status()
                            == io.github.mivivia.iptvboss.utils.locking.RemoteLockReadStatus
                                    .UNAVAILABLE_IO);
        }
        if (verified.lockRecord() == null
                || !syncToken.equals(verified.lockRecord().token())) {
            removeSyncLock();
            stopSyncLockHeartbeat();
            syncToken = null;
            throw new io.github.mivivia.iptvboss.utils.locking.SharedCloudLockException(
                    verified.lockRecord() == null
                    ? "lock_verification_failed" : "remote_writer_active",
                    verified.lockRecord() == null
                    ? "Could not verify ownership of the shared cloud sync lock."
                    : "Another shared cloud writer replaced the sync lock before ownership was verified.",
                    true);
        }
    }

    /** Schedules an exact-response cache prewarm after an internal sync when it is eligible. */
    static void rebuildInternalSyncCachesWithRetry(String runId) {
        // The checks run in order and each reports its own phase. Only a run passing all of them
        // schedules a prewarm.
        XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        if (!isServerInstance()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.IDLE, "",
                    "Exact-response prewarm is available only to the XC Server; direct serving remains active.");
            return;
        }
        if (!cacheManager.isExactResponseCacheEnabled()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.IDLE, "",
                    "Sync completed; exact-response cache is disabled and serving remains direct.");
            return;
        }
        if (!cacheManager.isRebuildAttemptEligible()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.DEGRADED, "",
                    "XC exact-response prewarm is cooling down; direct serving remains active.");
            return;
        }
        // A failed NoGUI state check returns without reporting any status.
        if (!checkNoGuiState()) {
            return;
        }
        reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.REBUILDING_CACHE, "",
                "Prewarming replacement XC responses; the published cache remains serving");
        // A null runId becomes "sync-unspecified".
        cacheManager.scheduleExactResponsePrewarm("sync-" + (runId == null ? "unspecified" : runId));
    }

    private static void reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase phase,
            String currentItem, String message) {
        // Threads without a registered reporter make status updates no-ops.
        XCBackgroundSyncCoordinator.StatusReporter reporter = syncStatusReporter.get();
        if (reporter != null) {
            reporter.update(phase, currentItem, message);
        }
    }

    /** True when the current thread runs a sync started by the XC Server itself. */
    private static boolean isInternalServerSync() {
        // A cancellation supplier on this thread marks a sync started inside the XC Server.
        return isServer && syncCancellation.get() != null;
    }

    private static void startNoGui(NoGuiSyncContext syncContext, boolean scheduledLaunch) {
        if (getNoGuiRunning()) {
            displayingLoadingMessage("IPTVBoss NoGUI is already running");
            return;
        }
        // In headless XC Server mode the sync runs in-process through the coordinator, not as a
        // child process.
        if (isHeadlessXCServerMode() && xcServer != null) {
            startHeadlessNoGui(syncContext, scheduledLaunch);
            return;
        }
        // The launch is marked pending before spawning. A failed start recomputes the running flag
        // from the marker file.
        markNoGuiLaunchPending();
        displayingLoadingMessage("Starting NoGUI Sync");

        ProcessBuilder processBuilder;
        String launchMarker = scheduledLaunch ? "-scheduledSync" : "-manualSync";

        if (Utils.isMac()) {
            if (isCustomDirectory){
                processBuilder = new ProcessBuilder("/Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss", "-noGui",
                        launchMarker, "-directory", mainFolder);
            } else {
                processBuilder = new ProcessBuilder("/Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss", "-noGui",
                        launchMarker);
            }
        } else {
            if (isCustomDirectory) {
                processBuilder = new ProcessBuilder("iptvboss", "-noGui", launchMarker, "-directory", mainFolder);
            } else {
                processBuilder = new ProcessBuilder("iptvboss", "-noGui", launchMarker);
            }
        }
        // Only manual launches pass their context through the environment; a scheduled child
        // resolves its own.
        if (syncContext != null && !scheduledLaunch) {
            processBuilder.environment().put("IPTVBOSS_NO_GUI_SYNC_CONTEXT", syncContext.toJson());
        }

        // Stdin comes from the null device so the child never waits on the parent's input.
        if(Utils.isWindows()) {
            processBuilder.redirectInput(ProcessBuilder.Redirect.from(new java.io.File("NUL")));
        } else {
            processBuilder.redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null")));
        }

        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        try {
            Process child = processBuilder.start();
            mainLogger.write("NoGUI launched | PID=" + child.pid(), LogLevel.INFO);
            // This runs on a completion thread after exit, where exitValue no longer blocks or
            // throws. Any failure goes to emergency diagnostics instead of being lost in the
            // future.
            child.onExit().thenAccept(completed -> {
                try {
                    mainLogger.write("NoGUI process exited | PID=" + completed.pid()
                            + " | exitCode=" + completed.exitValue(), LogLevel.INFO);
                    refreshNoGuiRunningState();
                } catch (Throwable failure) {
                    NoGuiDiagnostics.emergency("Could not report NoGUI child exit", failure);
                }
            });
        } catch (Exception e) {
            setNoGuiRunning(noGUIFileExists());
            bossLogger.write(e, LogLevel.INFO);
        }
    }

    private static XCBackgroundSyncCoordinator.StartResult startHeadlessNoGui(
            NoGuiSyncContext syncContext, boolean scheduledLaunch) {
        XCBackgroundSyncCoordinator.StartResult result =
                xcServer.getBackgroundSyncCoordinator().start(syncContext, scheduledLaunch);
        // Any result other than ACCEPTED is shown in lower case; the result is still returned.
        if (result != XCBackgroundSyncCoordinator.StartResult.ACCEPTED) {
            displayingLoadingMessage("IPTVBoss NoGUI could not start: "
                    + result.name().toLowerCase());
        }
        return result;
    }

    /**
     * Only the next single occurrence is scheduled, and the task reschedules itself. When no
     * occurrence exists, nothing is scheduled and any existing timer is left untouched.
     */
    private static void setNextSyncTime() {
        ZoneId zoneId = SyncScheduleTime.resolveZone();
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        ZonedDateTime nextSync = SyncScheduleTime.nextOccurrence(syncTimesArray, now);
        if (nextSync != null) {
            displayingLoadingMessage("Next NoGui Run: "
                    + nextSync.toLocalDateTime() + " " + zoneId);
            scheduleTask(nextSync, new TimerTask() {
                @Override
                public void run() {
                    try {
                        // A schedule can disappear or be disabled while its timer is already queued.
                        // Re-evaluate the current configuration at the trigger boundary so an older
                        // occurrence cannot launch a process after the schedule was removed.
                        if (isCurrentScheduledTriggerStillEnabled()) {
                            startNoGui(true);
                        } else {
                            displayingLoadingMessage("Skipping stale scheduled NoGUI trigger because it is no longer enabled");
                        }
                    } catch (Throwable failure) {
                        if (mainLogger != null) {
                            mainLogger.write("Scheduled NoGUI trigger failed without stopping the scheduler: "
                                    + safeExceptionMessage(failure), LogLevel.INFO);
                        }
                    } finally {
                        // Rescheduling runs in finally with its own catch, so a failed trigger or
                        // a failed reschedule never ends the chain silently.
                        try {
                            setNextSyncTime();
                        } catch (Throwable failure) {
                            if (mainLogger != null) {
                                mainLogger.write("Failed to schedule the next NoGUI trigger: "
                                        + safeExceptionMessage(failure), LogLevel.INFO);
                            }
                        }
                    }
                }
            });
        }
    }

    private static boolean isCurrentScheduledTriggerStillEnabled() {
        if (database == null) {
            // Without a database the fixed sync times decide alone.
            return true;
        }
        try {
            SyncScheduleRepository repository = new SyncScheduleRepository(database);
            if (repository.count() == 0) {
                // Without any managed schedules the fixed sync times stay in effect.
                return true;
            }
            return new SyncScheduleMatcher(repository).findBestMatch(LocalDateTime.now(SyncScheduleTime.resolveZone())).isPresent();
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                mainLogger.write("Skipping scheduled NoGUI trigger because schedules could not be verified: "
                        + e.getMessage(), LogLevel.INFO);
            }
            // When schedules cannot be checked, the trigger is skipped rather than launched.
            return false;
        }
    }

    /**
     * Each call cancels the previous Timer, so at most one trigger is pending. When this runs from
     * a timer task's finally block, it cancels the timer running that task, which Timer allows;
     * the current task still finishes.
     */
    private static void scheduleTask(ZonedDateTime dateTime, TimerTask task) {
        Date date = Date.from(dateTime.toInstant());
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(task, date);
    }

    /**
     * Runs one no-GUI pass in a fixed order: source sync, EPG sync, AED and custom sports
     * preparation, per-layout outputs, universal EPG, then BOSS publication. Every abort path
     * returns NoGuiRunResult.aborted(), which also cancels the BOSS export begun before the layout
     * loop.
     */
    private static NoGuiRunResult doNoGui(boolean runtimeAlreadyLoaded) {
        if (!runtimeAlreadyLoaded) {
            load();
        }

        if (getSourceManager() != null && bossAuthorization != null && bossAuthorization.isProMember()) {
            displayingLoadingMessage(new TextFormatter().format("startup.checkingExpiry"));
            // The expiry check runs for internal server sync, or for a standalone no-GUI run that
            // is neither a server nor a setup run. It also requires a loaded source manager and a
            // pro member.
            boolean shouldCheckExpiry = isInternalServerSync()
                    || (!isServer && !isSetup && !isUsingGUI());
            if (shouldCheckExpiry) {
                if (getMainLogger() != null) {
                    getMainLogger().write("Checking user expiry notifications: mode="
                            + (isInternalServerSync() ? "xc-background" : "standalone"), LogLevel.INFO);
                }
                getSourceManager().checkUserExpiryDates();
            }
        }

        logNoGuiMemoryUsage("After load");

        // The sync lock error is only sent when expiry notifications are enabled.
        if (syncLock && config.isExpiryNotificationsEnabled()) {
            sendSyncLockErrorNotification();
        }

        boolean syncSources = shouldSyncNoGuiSources();
        boolean syncEpgs = shouldSyncNoGuiEpgs();
        boolean buildM3U = shouldBuildNoGuiM3U();
        boolean buildEPG = shouldBuildNoGuiEPG();
        boolean hadSuccessfulStep = false;
        boolean hadFailedStep = false;
        int sourceSuccessCount = 0;
        int sourceFailedCount = 0;
        int sourceSkippedCount = 0;
        int epgSuccessCount = 0;
        int epgFailedCount = 0;
        int epgSkippedCount = 0;

        if (syncSources) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.SYNCING_SOURCES,
                    "", "Synchronizing sources");
            displayingLoadingMessage(new TextFormatter().format("noGui.syncingSources"));
            // The AED cleanup batch is a try-with-resources scope, so it is closed on the early
            // abort return inside the loop as well as on normal completion.
            try (Database.AedCleanupScope cleanup = getDatabase().beginAedCleanupBatch()) {
                for (Source source : getSourceManager().getSources()) {
                    if (!shouldSyncNoGuiSource(source)) {
                        continue;
                    } else {
                        try {
                            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.SYNCING_SOURCES,
                                    source.getName(), "Synchronizing source");
                            displayingLoadingMessage(new TextFormatter().setVariable("source", source.getName()).format("noGui.syncingSource"));
                            logNoGuiMemoryUsage("Before source sync: " + source.getName());
                            source.sync(false, false);
                        } catch (IOException | SQLException e) {
                            // A thrown sync error is recorded against the current run id and
                            // persisted before the status checks below. hadFailedStep is set here
                            // directly, whatever status the source ends up reporting.
                            source.markSyncFailed(getCurrentSyncRunId());
                            getDatabase().updateSource(source);
                            hadFailedStep = true;
                            errorHandler.handleError(new TextFormatter().format("errors.syncingSourceError"),
                                    new TextFormatter().setVariable("source", source.getName()).format("errors.syncingSourceErrorMessage"), e);
                        }
                        logNoGuiMemoryUsage("After source sync: " + source.getName());
                        if (isSuccessfulSyncStatus(source.getLastStatus())) {
                            hadSuccessfulStep = true;
                            sourceSuccessCount++;
                        } else if (isFailedSyncStatus(source.getLastStatus())) {
                            hadFailedStep = true;
                            sourceFailedCount++;
                        }
                        // The state is rechecked after each source. When the run is being
                        // postponed, finalizeNoGuiRun is skipped so the run is not recorded as
                        // aborted.
                        if (!checkNoGuiState()) {
                            if (!isPostponingNoGUI) {
                                finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                                        epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during source sync");
                            }
                            return NoGuiRunResult.aborted();
                        }
                    }
                }
            }

            displayingLoadingMessage("Refreshing sports AED assignments");
            retryAedAssignmentsAfterSourceSync("NoGUI source synchronization");

            // Empty layout groups are cleaned up only when at least one source synced and none
            // failed. Any failure, or a pass with no successes, only updates layouts.
            if (hadSuccessfulStep && !hadFailedStep) {
                getLayoutManager().cleanupEmptyLayoutGroupsOnSync();
            } else {
                getLayoutManager().updateLayouts();
            }
        }

        if (syncEpgs) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.SYNCING_EPGS,
                    "", "Synchronizing EPG sources");
            displayingLoadingMessage(new TextFormatter().format("noGui.syncingEPG"));
            for (EpgSource source : getEpgManger().getEpgSources()) {
                if (!shouldSyncNoGuiEpgSource(source)) {
                    continue;
                }
                // A source that should sync but is to be skipped is marked failed for this run and
                // persisted. It counts as skipped, not failed, yet still makes the run report a
                // failed step.
                if (shouldSkipNoGuiEpgSource(source)) {
                    source.markSyncFailed(getCurrentSyncRunId());
                    getDatabase().updateEpgSource(source);
                    hadFailedStep = true;
                    epgSkippedCount++;
                    continue;
                }
                displayingLoadingMessage(new TextFormatter().setVariable("epg", source.getDisplayName()).format("noGui.syncingEPG"));
                reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.SYNCING_EPGS,
                        source.getDisplayName(), "Synchronizing EPG source");
                logNoGuiMemoryUsage("Before EPG sync: " + source.getDisplayName());
                try {
                    source.sync();
                } catch (RuntimeException e) {
                    reportNoGuiEpgFailure(source, e);
                    hadFailedStep = true;
                }
                logNoGuiMemoryUsage("After EPG sync: " + source.getDisplayName());
                if (isSuccessfulSyncStatus(source.getLastStatus())) {
                    hadSuccessfulStep = true;
                    epgSuccessCount++;
                } else if (isFailedSyncStatus(source.getLastStatus())) {
                    hadFailedStep = true;
                    epgFailedCount++;
                }
                if (!checkNoGuiState()) {
                    if (!isPostponingNoGUI) {
                        finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                                epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during EPG sync");
                    }
                    return NoGuiRunResult.aborted();
                }
            }
        }

        ArrayList<Layout> layouts = getNoGuiTargetLayouts();
        boolean m3uRequested = buildM3U;
        boolean preparedLayoutOutputs = buildM3U || buildEPG;
        if (preparedLayoutOutputs) {
            displayingLoadingMessage("Refreshing custom sports data");
            NoGuiAedRefreshService.OutputRefreshResult outputRefreshResult =
                    NoGuiAedRefreshService.refreshOutputCustomSportsData(layouts);

            NoGuiAedRefreshService.CustomSportsTxtRefreshResult txtRefreshResult =
                    outputRefreshResult.txtRefreshResult();
            if (mainLogger != null && txtRefreshResult.hasActivity()) {
                getMainLogger().write("NoGUI custom sports TXT refresh"
                        + " scannedGroups=" + txtRefreshResult.scannedGroups()
                        + " candidateSources=" + txtRefreshResult.candidateSources()
                        + " loadedSources=" + txtRefreshResult.loadedSources()
                        + " skippedSources=" + txtRefreshResult.skippedSources()
                        + " failedSources=" + txtRefreshResult.failedSources(), LogLevel.INFO);
            }

            NoGuiAedRefreshService.RefreshResult aedRefreshResult = outputRefreshResult.aedRefreshResult();
            if (mainLogger != null && aedRefreshResult.hasActivity()) {
                getMainLogger().write("NoGUI stale AED refresh"
                        + " scannedGroups=" + aedRefreshResult.scannedGroups()
                        + " candidateChannels=" + aedRefreshResult.candidateChannels()
                        + " staleChannels=" + aedRefreshResult.staleChannels()
                        + " queuedChannels=" + aedRefreshResult.queuedChannels()
                        + " skippedChannels=" + aedRefreshResult.skippedChannels()
                        + " collectionFailures=" + aedRefreshResult.failures().size(), LogLevel.INFO);
            }
            // After a source sync the AED retry has already run, so only the pending queue is
            // processed here. Without a source sync, the full retry runs now instead.
            if (syncSources) {
                AedRefreshCoordinator.processPending(
                        isSportsDataLoaded(), "NoGUI output AED preparation");
            } else {
                retryAedAssignmentsAfterSourceSync("NoGUI output AED preparation");
            }
        }
        BossExports.begin(layouts, m3uRequested, buildEPG);
        // Writing with a null layout produces the universal EPG. The outputs object tracks
        // success, failure and notes for both layout and universal writes.
        NoGuiEpgOutputs outputs = new NoGuiEpgOutputs(layout -> getEpgWriter().writeEpg(layout));
        for (Layout layout : layouts) {
            if (layout.isEnabled()) {
                reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.BUILDING_OUTPUTS,
                        layout.getName(), "Building layout outputs");
                displayingLoadingMessage(new TextFormatter().setVariable("layout", layout.getName()).format("noGui.loadingLayout"));
                logNoGuiMemoryUsage("Before layout: " + layout.getName());
                displayingLoadingMessage(new TextFormatter().format("noGui.buildingSource"));
                // Stays false unless this layout's own EPG was written in this run, which gates
                // the EPG links shown below.
                boolean layoutEpgSucceeded = false;
                if (layout.isOutputLayoutEpg() && buildEPG) {
                    displayingLoadingMessage(new TextFormatter().format("noGui.buildingEPG"));
                    layoutEpgSucceeded = outputs.write(layout);
                    logNoGuiMemoryUsage("After EPG write: " + layout.getName());
                }
                if (!checkNoGuiState()) {
                    if (!isPostponingNoGUI) {
                        finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                                epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during EPG output");
                    }
                    return NoGuiRunResult.aborted();
                }
                // The universal EPG is written at most once per run. It is tried inside the loop
                // right after the first enabled layout's own EPG step, and universalAttempted
                // keeps the check after the loop from writing it a second time.
                if (!outputs.universalAttempted() && config.isEnableUniversalEpg() && buildEPG
                        && shouldOutputUniversalEpgForNoGui(layouts)) {
                    displayingLoadingMessage(new TextFormatter().format("noGui.buildingUni"));
                    if (outputs.write(null)) {
                        displayUniversalEpgLinks();
                    }
                }
                if (layout.isM3UEnabled() && buildM3U) {
                    displayingLoadingMessage(new TextFormatter().format("noGui.writingM3u"));
                    getM3UWriter().write(layout, false);
                    logNoGuiMemoryUsage("After M3U write: " + layout.getName());
                }
                if (!checkNoGuiState()) {
                    if (!isPostponingNoGUI) {
                        finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                                epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during layout build");
                    }
                    return NoGuiRunResult.aborted();
                }
                if (layout.isCloudSyncEnabled()) {
                    displayingLoadingMessage(new TextFormatter().format("noGui.sourceLinks"));
                    // With more than one enabled user, links are printed per user. With one user
                    // or none, the layout-level links are printed instead.
                    if (layout.getEnabledUsers().size() > 1) {
                        if (layout.isM3UEnabled() && buildM3U) {
                            for (User user : layout.getEnabledUsers()) {
                                displayingLoadingMessage("   " + new TextFormatter().setVariable("user", user.getUserName()).format("noGui.user"));
                                displayingLoadingMessage("     " + user.getM3uLink(layout));
                                displayingLoadingMessage("     " + user.getTinyM3uLink(layout));
                            }
                            if (!checkNoGuiState()) {
                                if (!isPostponingNoGUI) {
                                    finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                                            epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during cloud output");
                                }
                                return NoGuiRunResult.aborted();
                            }
                        }
                    } else {
                        if (layout.isM3UEnabled() && buildM3U) {
                            displayingLoadingMessage("     " + layout.getM3ULink());
                            displayingLoadingMessage("     " + layout.getTinyURLM3ULink());
                        }
                    }
                    if (!checkNoGuiState()) {
                        if (!isPostponingNoGUI) {
                            finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                                    epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during cloud output");
                        }
                        return NoGuiRunResult.aborted();
                    }
                    if (layoutEpgSucceeded) {
                        displayingLoadingMessage(new TextFormatter().format("noGui.epgLinks"));
                        displayingLoadingMessage("     " + layout.getEPGLink());
                        displayingLoadingMessage("     " + layout.getTinyURLEPGLink());
                        if (layout.isUploadZippedEPG()) {
                            displayingLoadingMessage(new TextFormatter().format("noGui.zippedEpgLinks"));
                            displayingLoadingMessage("     " + layout.getEPGGZLink());
                            displayingLoadingMessage("     " + layout.getTinyURLEPGGZLink());
                        }
                    }
                }
            }
            // Checked for disabled layouts too, so an abort is noticed between every layout.
            if (!checkNoGuiState()) {
                if (!isPostponingNoGUI) {
                    finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                            epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during layout iteration");
                }
                return NoGuiRunResult.aborted();
            }
        }
        // Covers the universal EPG when the loop did not attempt it. The same conditions apply as
        // inside the loop.
        if (!outputs.universalAttempted() && config.isEnableUniversalEpg() && buildEPG
                && shouldOutputUniversalEpgForNoGui(layouts)) {
            displayingLoadingMessage(new TextFormatter().format("noGui.buildingUni"));
            logNoGuiMemoryUsage("Before universal EPG write");
            if (outputs.write(null)) {
                displayUniversalEpgLinks();
            }
            logNoGuiMemoryUsage("After universal EPG write");
        }
        if (!checkNoGuiState()) {
            if (!isPostponingNoGUI) {
                finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                        epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during universal EPG output");
            }
            return NoGuiRunResult.aborted();
        }
        // Publication happens only after every layout and the universal EPG have been written. An
        // abort after this point still cancels through aborted().
        BossExports.Result bossOutputs = BossExports.finish();
        if (!checkNoGuiState()) {
            if (!isPostponingNoGUI) {
                finalizeNoGuiRun("aborted", sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                        epgSuccessCount, epgFailedCount, epgSkippedCount, "aborted during BOSS publication");
            }
            return NoGuiRunResult.aborted();
        }

        // Status is derived from the sync step flags together with the EPG output and BOSS counts,
        // so a run whose sync steps all passed can still report failure from its outputs. Notes
        // are joined as "<epg notes>; <boss notes>".
        NoGuiRunResult result = new NoGuiRunResult(determineNoGuiScheduleStatus(
                hadSuccessfulStep || outputs.hasSuccesses() || bossOutputs.succeeded() > 0,
                hadFailedStep || outputs.hasFailures() || bossOutputs.failed() > 0),
                outputs.notes() + "; " + bossOutputs.notes());
        finalizeNoGuiRun(result.status(), sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                epgSuccessCount, epgFailedCount, epgSkippedCount, result.notes());

        // Internal server sync runs skip the closing tasks and the completion report. Only
        // standalone runs do them.
        if (!isInternalServerSync()) {
            doClosingTasks();
            reportNoGuiCompletion(result);
        }
        return result;
    }

    static void reportNoGuiCompletion(NoGuiRunResult result) {
        displayingLoadingMessage(result.completionMessage());
        // Only a completed run without success is reported as degraded. Aborted and successful
        // runs are not.
        if (!result.succeeded() && !result.abortedRun()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.DEGRADED,
                    "", result.completionMessage());
        }
    }

    private static void displayUniversalEpgLinks() {
        displayingLoadingMessage(new TextFormatter().format("noGui.uniLinks"));
        displayingLoadingMessage("     " + config.getEpgLink());
        displayingLoadingMessage("     " + config.getTinyURLEPGLink());
        if (config.isUploadZippedEPG()) {
            displayingLoadingMessage(new TextFormatter().format("noGui.zippedUniLinks"));
            displayingLoadingMessage("     " + config.getEpgGZLink());
            displayingLoadingMessage("     " + config.getTinyURLEPGGZLink());
        }
    }

    /**
     * The sync context, when set, overrides the args. It starts as a manual full sync, so the args
     * are consulted only after it has been cleared to null. "-noGuiEPG" turns off M3U output and
     * source sync.
     */
    private static boolean shouldBuildNoGuiM3U() {
        if (noGuiSyncContext != null) {
            return noGuiSyncContext.outputM3U();
        }
        return !Utils.isArgsContains(noGuiArgs, "-noGuiEPG");
    }

    /**
     * When the args name layouts, only args from index 1 onward are read as layout numbers.
     * Non-numeric args and numbers with no layout are dropped, which can leave the list empty
     * instead of falling back to all layouts.
     */
    private static ArrayList<Layout> getNoGuiTargetLayouts() {
        ArrayList<Layout> layouts = new ArrayList<>();
        LayoutManager activeLayoutManager = getLayoutManager();
        // With no layout manager loaded, nothing is built.
        if (activeLayoutManager == null) {
            return layouts;
        }
        if (noGuiArgs != null && noGuiArgs.length > 1 && argsContainsLayoutNumbers(noGuiArgs)) {
            for (int i = 1; i < noGuiArgs.length; i++) {
                try {
                    int layoutNum = Integer.parseInt(noGuiArgs[i]);
                    Layout layout = activeLayoutManager.getLayout(layoutNum);
                    if (layout != null) {
                        layouts.add(layout);
                    }
                } catch (NumberFormatException e) {
                    // Ignore invalid layout numbers from command args.
                }
            }
            return layouts;
        }
        layouts.addAll(activeLayoutManager.getLayouts());
        return layouts;
    }

    /**
     * True if at least one layout is enabled. Null or empty input gives false.
     */
    public static boolean shouldOutputUniversalEpg(Collection<Layout> layouts) {
        if (layouts == null || layouts.isEmpty()) {
            return false;
        }
        for (Layout layout : layouts) {
            if (layout != null && layout.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an enabled layout that does not output its own layout EPG.
     */
    public static boolean shouldOutputUniversalEpg(Layout layout) {
        return layout != null && layout.isEnabled() && !layout.isOutputLayoutEpg();
    }

    /**
     * For a single-layout request, only the first enabled layout decides. The universal EPG is
     * written only if that layout does not output its own EPG.
     */
    public static boolean shouldOutputUniversalEpgForNoGui(Collection<Layout> layouts) {
        if (isSingleLayoutNoGuiRequest()) {
            return shouldOutputUniversalEpg(getFirstEnabledLayout(layouts));
        }
        return shouldOutputUniversalEpg(layouts);
    }

    /**
     * Counts every arg that parses as an integer, including index 0. The request counts as
     * single-layout only when exactly one does.
     */
    private static boolean isSingleLayoutNoGuiRequest() {
        if (noGuiArgs == null || noGuiArgs.length <= 1 || !argsContainsLayoutNumbers(noGuiArgs)) {
            return false;
        }

        int layoutCount = 0;
        for (String arg : noGuiArgs) {
            try {
                Integer.parseInt(arg);
                layoutCount++;
            } catch (NumberFormatException e) {
                // Ignore application flags and malformed values.
            }
        }
        return layoutCount == 1;
    }

    private static Layout getFirstEnabledLayout(Collection<Layout> layouts) {
        if (layouts == null || layouts.isEmpty()) {
            return null;
        }
        for (Layout layout : layouts) {
            if (layout != null && layout.isEnabled()) {
                return layout;
            }
        }
        return null;
    }

    /**
     * "-noGuiM3U" turns off both EPG output and EPG sync. The context still takes priority when
     * set.
     */
    private static boolean shouldBuildNoGuiEPG() {
        if (noGuiSyncContext != null) {
            return noGuiSyncContext.outputXML();
        }
        return !Utils.isArgsContains(noGuiArgs, "-noGuiM3U");
    }

    private static boolean shouldSyncNoGuiSources() {
        if (noGuiSyncContext != null) {
            return noGuiSyncContext.syncSources();
        }
        return !Utils.isArgsContains(noGuiArgs, "-noGuiEPG");
    }

    private static boolean shouldSyncNoGuiEpgs() {
        if (noGuiSyncContext != null) {
            return noGuiSyncContext.syncEpgs();
        }
        return !Utils.isArgsContains(noGuiArgs, "-noGuiM3U");
    }

    /**
     * Picks the NoGUI sync context in a fixed order: a JSON context in
     * IPTVBOSS_NO_GUI_SYNC_CONTEXT, then -manualSync, then a manual full sync when there is no
     * database, then the schedule resolver. Any failure ends in a manual full sync.
     */
    private static void resolveNoGuiSyncContext() {
        logNoGuiSyncContext("Resolving NoGUI sync context after database refresh");
        // The run id must exist before the resolver is built, because the resolver records the
        // schedule trigger under this id.
        ensureCurrentSyncRunId();
        String serializedContext = System.getenv("IPTVBOSS_NO_GUI_SYNC_CONTEXT");
        if (serializedContext != null && !serializedContext.isBlank()) {
            try {
                noGuiSyncContext = NoGuiSyncContext.fromJson(serializedContext);
                // fromJson can return null. The method then goes on to the argument checks instead
                // of keeping a null context.
                if (noGuiSyncContext != null) {
                    logNoGuiSyncContext("Found NoGUI sync context in environment variable: " + noGuiSyncContext.describe());
                    beginSyncRunContext(noGuiSyncContext.runSource(), noGuiSyncContext.scheduledRun(),
                            noGuiSyncContext.scheduleId() > 0 ? noGuiSyncContext.scheduleId() : null, noGuiSyncContext.scheduleName());
                    return;
                }
            } catch (RuntimeException e) {
                if (mainLogger != null) {
                    getMainLogger().write("Failed to parse NoGUI sync context from environment: " + e.getMessage(), LogLevel.INFO);
                }
            }
        }

        if (noGuiArgs != null && Utils.isArgsContains(noGuiArgs, "-manualSync")) {
            noGuiSyncContext = NoGuiSyncContext.manualFullSync();
            logNoGuiSyncContext("Found NoGUI sync context from -manualSync: " + noGuiSyncContext.describe());
            beginSyncRunContext(noGuiSyncContext.runSource(), noGuiSyncContext.scheduledRun(), null, noGuiSyncContext.scheduleName());
            return;
        }

        if (database == null) {
            noGuiSyncContext = NoGuiSyncContext.manualFullSync();
            logNoGuiSyncContext("No database available while resolving NoGUI sync context; using manual full sync: " + noGuiSyncContext.describe());
            return;
        }

        try {
            NoGuiSyncContextResolver resolver = new NoGuiSyncContextResolver(new SyncScheduleRepository(database), currentSyncRunId);
            noGuiSyncContext = resolver.resolve(noGuiArgs);
            // A schedule id of zero or less is stored as null, so history rows from unmatched runs
            // carry no schedule link.
            beginSyncRunContext(
                    noGuiSyncContext == null ? "manual" : noGuiSyncContext.runSource(),
                    noGuiSyncContext != null && noGuiSyncContext.scheduledRun(),
                    noGuiSyncContext != null && noGuiSyncContext.scheduleId() > 0 ? noGuiSyncContext.scheduleId() : null,
                    noGuiSyncContext == null ? "" : noGuiSyncContext.scheduleName()
            );
            if (noGuiSyncContext != null && noGuiSyncContext.scheduleId() > 0) {
                logNoGuiSyncContext("Found NoGUI sync context in sync schedule: " + noGuiSyncContext.describe());
                logNoGuiSyncContext("Updated last_triggered_at for sync schedule " + noGuiSyncContext.describeSchedule() + " with run_id=" + currentSyncRunId);
            } else if (noGuiArgs != null && Utils.isArgsContains(noGuiArgs, "-scheduledSync")) {
                logNoGuiSyncContext("No matching sync schedule was found for the scheduled run; using fallback NoGUI sync context: " + noGuiSyncContext.describe());
            } else {
                logNoGuiSyncContext("Resolved NoGUI sync context without a schedule match: " + noGuiSyncContext.describe());
            }
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                getMainLogger().write("Failed to resolve NoGUI sync context: " + e.getMessage(), LogLevel.INFO);
            }
            // The fallback context has no schedule, so null is passed as the schedule id.
            noGuiSyncContext = NoGuiSyncContext.manualFullSync();
            beginSyncRunContext(noGuiSyncContext.runSource(), noGuiSyncContext.scheduledRun(), null, noGuiSyncContext.scheduleName());
            logNoGuiSyncContext("Falling back to manual full sync after resolution failure: " + noGuiSyncContext.describe());
        }
    }

    private static void logNoGuiSyncContext(String message) {
        if (mainLogger != null) {
            getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * A blank id is returned as null, so callers only have to test for one "no run" value.
     */
    public static String getCurrentSyncRunId() {
        return currentSyncRunId != null && !currentSyncRunId.isBlank() ? currentSyncRunId : null;
    }

    public static String getLocalDeviceId() {
        return sharedWriteLockManager.getLocalDeviceId();
    }

    public static Long getCurrentSyncRunStartedAtMillis() {
        return currentSyncRunStartedAtMillis;
    }

    /**
     * Keeps an existing run id and start time and only overwrites the source and schedule fields.
     * After ensureCurrentSyncRunId, the id keeps its "nogui" prefix, not runSource.
     */
    public static String beginSyncRunContext(String runSource, boolean scheduledRun, Integer scheduleId, String scheduleName) {
        if (currentSyncRunId == null || currentSyncRunId.isBlank()) {
            currentSyncRunId = buildSyncRunId(runSource);
        }

        if (currentSyncRunStartedAtMillis == null) {
            currentSyncRunStartedAtMillis = System.currentTimeMillis();
        }

        currentSyncRunSource = normalizeOptionalString(runSource);
        currentSyncRunScheduled = scheduledRun;
        currentSyncRunScheduleId = scheduleId;
        currentSyncRunScheduleName = normalizeOptionalString(scheduleName);
        return currentSyncRunId;
    }

    /**
     * Blanking the id makes the next beginSyncRunContext or ensureCurrentSyncRunId build a fresh
     * one.
     */
    public static void clearSyncRunContext() {
        currentSyncRunId = "";
        currentSyncRunStartedAtMillis = null;
        currentSyncRunSource = "";
        currentSyncRunScheduled = false;
        currentSyncRunScheduleId = null;
        currentSyncRunScheduleName = "";
    }

    public static boolean isPostponingNoGuiRun() {
        return isPostponingNoGUI;
    }

    private static void ensureCurrentSyncRunId() {
        if (currentSyncRunId != null && !currentSyncRunId.isBlank()) {
            return;
        }

        currentSyncRunId = buildSyncRunId("nogui");
        currentSyncRunStartedAtMillis = System.currentTimeMillis();
        logNoGuiSyncContext("Assigned NoGUI run_id=" + currentSyncRunId);
    }

    /**
     * Ids take the form prefix-epochMillis-first 8 hex chars of a random UUID. A null or blank
     * prefix becomes "run", and any other prefix is trimmed.
     */
    private static String buildSyncRunId(String prefix) {
        String effectivePrefix = prefix == null || prefix.isBlank() ? "run" : prefix.trim();
        return effectivePrefix + "-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Null and whitespace-only values both become "", so stored fields are never null.
     */
    private static String normalizeOptionalString(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }

    /**
     * Only runs matched to a schedule (id above zero) update schedule state. Errors are logged and
     * not thrown, so history is still recorded afterwards.
     */
    private static void markNoGuiScheduleCompleted(String status) {
        if (database == null || noGuiSyncContext == null || noGuiSyncContext.scheduleId() <= 0) {
            return;
        }

        try {
            new SyncScheduleRepository(database).markCompleted(
                    noGuiSyncContext.scheduleId(),
                    ZonedDateTime.now(SyncScheduleTime.resolveZone()),
                    status,
                    currentSyncRunId
            );
            logNoGuiSyncContext("Updated schedule completion state to " + status + " for " + noGuiSyncContext.describeSchedule() + " with run_id=" + currentSyncRunId);
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                getMainLogger().write("Failed to update sync schedule completion state: " + e.getMessage(), LogLevel.INFO);
            }
        }
    }

    /**
     * The run context is always cleared, whether the row is skipped (no database or no run id),
     * inserted, or fails. The finally block covers the failure case.
     */
    public static void recordCurrentSyncRunHistory(String status,
                                                   int sourceSuccessCount,
                                                   int sourceFailedCount,
                                                   int sourceSkippedCount,
                                                   int epgSuccessCount,
                                                   int epgFailedCount,
                                                   int epgSkippedCount,
                                                   String notes) {
        if (database == null || currentSyncRunId == null || currentSyncRunId.isBlank()) {
            clearSyncRunContext();
            return;
        }

        try {
            // With no recorded start, start and finish are both "now", giving a zero-length run.
            long startedAt = currentSyncRunStartedAtMillis == null ? System.currentTimeMillis() : currentSyncRunStartedAtMillis;
            SyncRunHistoryRepository historyRepository = new SyncRunHistoryRepository(database);
            historyRepository.insert(new SyncRunHistory(
                    0,
                    currentSyncRunScheduleId,
                    currentSyncRunScheduleName,
                    currentSyncRunId,
                    currentSyncRunSource,
                    getLocalDeviceId(),
                    startedAt,
                    System.currentTimeMillis(),
                    status,
                    noGuiSyncContext != null && noGuiSyncContext.syncSources(),
                    noGuiSyncContext != null && noGuiSyncContext.syncEpgs(),
                    noGuiSyncContext != null && noGuiSyncContext.outputM3U(),
                    noGuiSyncContext != null && noGuiSyncContext.outputXML(),
                    sourceSuccessCount,
                    sourceFailedCount,
                    sourceSkippedCount,
                    epgSuccessCount,
                    epgFailedCount,
                    epgSkippedCount,
                    notes
            ));
            // Each insert also prunes rows older than 10 days (864,000,000 ms before now).
            historyRepository.pruneOlderThan(System.currentTimeMillis() - Duration.ofDays(10).toMillis());
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                getMainLogger().write("Failed to record sync run history: " + e.getMessage(), LogLevel.INFO);
            }
        } finally {
            clearSyncRunContext();
        }
    }

    /**
     * Order matters here. markNoGuiScheduleCompleted reads currentSyncRunId, and
     * recordCurrentSyncRunHistory clears it.
     */
    private static void finalizeNoGuiRun(String status,
                                         int sourceSuccessCount,
                                         int sourceFailedCount,
                                         int sourceSkippedCount,
                                         int epgSuccessCount,
                                         int epgFailedCount,
                                         int epgSkippedCount,
                                         String notes) {
        markNoGuiScheduleCompleted(status);
        recordCurrentSyncRunHistory(status, sourceSuccessCount, sourceFailedCount, sourceSkippedCount, epgSuccessCount, epgFailedCount, epgSkippedCount, notes);
    }

    /**
     * Both flags set gives partial_success, and only failures gives failed. No flags at all counts
     * as success.
     */
    private static String determineNoGuiScheduleStatus(boolean hadSuccessfulStep, boolean hadFailedStep) {
        if (hadFailedStep && hadSuccessfulStep) {
            return "partial_success";
        }
        if (hadFailedStep) {
            return "failed";
        }
        return "success";
    }

    private static boolean isSuccessfulSyncStatus(String status) {
        return "success".equalsIgnoreCase(status);
    }

    private static boolean isFailedSyncStatus(String status) {
        // An aborted run counts as failed.
        return "failed".equalsIgnoreCase(status) || "aborted".equalsIgnoreCase(status);
    }

    /**
     * The two EPG metadata endpoints are required only when buildEPG is true. An unreachable one
     * aborts the run. The sports data check never aborts; it only logs. False is returned only
     * through abortNoGuiPreflight.
     */
    private static boolean runNoGuiBossCorePreflight(boolean buildEPG) {
        displayingLoadingMessage("Running NoGUI network preflight");

        if (buildEPG && !verifyRequiredNoGuiEndpoint(
                "Boss EPG source metadata",
                EpgManager.getBossServiceUrl() + "/Sources_and_Mapping_texts/epgsources38.txt",
                true
        )) {
            return abortNoGuiPreflight("Boss EPG source metadata");
        }

        if (buildEPG && !verifyRequiredNoGuiEndpoint(
                "Boss station mappings",
                EpgManager.getBossServiceUrl() + "/Sources_and_Mapping_texts/stationmappings32.txt",
                true
        )) {
            return abortNoGuiPreflight("Boss station mappings");
        }

        // Because of short-circuiting, the log line is written only when the sports check runs,
        // fails, and a logger exists.
        if (shouldCheckBossSportsPreflight()
                && !verifyRequiredNoGuiEndpoint("Boss sports data", getBossSportsPreflightUrl(), true)
                && mainLogger != null) {
            mainLogger.write(
                    "Boss sports data preflight failed; source and EPG synchronization will continue and the post-source AED phase will retry once.",
                    LogLevel.INFO
            );
        }

        displayingLoadingMessage("NoGUI network preflight passed");
        return true;
    }

    private static boolean verifyRequiredNoGuiEndpoint(String label, String url, boolean bossRequest) {
        return RequestManager.canReachUrl(url, bossRequest, label);
    }

    /**
     * Always returns false. It stops the NoGUI loop and records an aborted run with all counts at
     * zero. Closing tasks are skipped for internal server syncs.
     */
    private static boolean abortNoGuiPreflight(String label) {
        displayingLoadingMessage("Required Boss endpoint unavailable: " + label);
        displayingLoadingMessage("Aborting NoGUI sync before source and EPG sync");
        continueNoGUI = false;
        finalizeNoGuiRun(
                "aborted",
                0,
                0,
                0,
                0,
                0,
                0,
                "preflight failed: " + label
        );
        if (isInternalServerSync()) {
            return false;
        } else {
            doClosingTasks();
            return false;
        }
    }

    /**
     * With no context or an empty source id list, every source is synced. Otherwise only listed
     * ids are synced. A null source is never synced.
     */
    private static boolean shouldSyncNoGuiSource(Source source) {
        if (noGuiSyncContext == null) {
            return true;
        }
        if (source == null) {
            return false;
        }
        if (!noGuiSyncContext.sourceIds().isEmpty()) {
            return noGuiSyncContext.sourceIds().contains(source.getSourceId());
        }

        return true;
    }

    /**
     * Sources with no resolvable URL are skipped. Non-HTTP URLs are never skipped and are not
     * checked over the network. Boss sources are checked as Boss requests.
     */
    private static boolean shouldSkipNoGuiEpgSource(EpgSource source) {
        String url = getNoGuiEpgSourcePreflightUrl(source);
        if (url == null) {
            return true;
        }
        if (!isRemoteUrl(url)) {
            return false;
        }
        if (RequestManager.canReachUrl(url, source instanceof EpgSourceBoss, "EPG Source " + source.getDisplayName())) {
            return false;
        }

        displayingLoadingMessage("Skipping EPG Source " + source.getDisplayName() + " because network preflight failed");
        return true;
    }

    /**
     * Sources named "dummy" (any case) are never synced, with or without a context. An empty EPG
     * id list means all sources.
     */
    private static boolean shouldSyncNoGuiEpgSource(EpgSource source) {
        if (noGuiSyncContext == null) {
            // The null check has to come before getDisplayName.
            return source != null && !source.getDisplayName().equalsIgnoreCase("dummy");
        }
        if (source == null) {
            return false;
        }
        if (source.getDisplayName().equalsIgnoreCase("dummy")) {
            return false;
        }
        if (!noGuiSyncContext.epgSourceIds().isEmpty()) {
            return noGuiSyncContext.epgSourceIds().contains(source.getSourceid());
        }
        return true;
    }

    /**
     * Returns null when the URL cannot be built, which makes the caller skip the source. A Boss
     * source needs a matching provided mapping, and its link gets both tokens filled in. A "dummy"
     * source without a mapping is skipped silently.
     */
    private static String getNoGuiEpgSourcePreflightUrl(EpgSource source) {
        try {
            if (source instanceof EpgSourceBoss bossSource) {
                BossEPGSource providedSource = getEpgManger() != null ? getEpgManger().getProvidedSources().get(bossSource.getDisplayName()) : null;
                if (providedSource == null) {
                    if (!source.getDisplayName().equalsIgnoreCase("dummy")) {
                        displayingLoadingMessage("Skipping EPG Source " + source.getDisplayName() + " because it is marked as a Boss EPG source but no Boss mapping exists");
                    }
                    return null;
                }
                return providedSource.link()
                        .replace("{token}", config.getValidationToken())
                        .replace("{license}", config.getToken());
            }
            return source.getUrl();
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                getMainLogger().write("Failed to resolve EPG URL for " + source.getDisplayName() + ": " + e.getMessage(), LogLevel.INFO);
            }
            displayingLoadingMessage("Skipping EPG Source " + source.getDisplayName() + " because its URL could not be resolved");
            return null;
        }
    }

    private static boolean isRemoteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The sports URL embeds both tokens, so the check runs only for pro members who have both
     * tokens set and non-empty.
     */
    private static boolean shouldCheckBossSportsPreflight() {
        return bossAuthorization != null && bossAuthorization.isProMember()
                && config != null
                && config.getValidationToken() != null
                && !config.getValidationToken().isEmpty()
                && config.getToken() != null
                && !config.getToken().isEmpty();
    }

    private static String getBossSportsPreflightUrl() {
        return (EpgManager.getBossServiceUrl() + "/{token}/{license}/EPG/sports.json")
                .replace("{token}", config.getValidationToken())
                .replace("{license}", config.getToken());
    }

    /**
     * Unlike the preflight check, this depends only on pro membership and not on the tokens.
     */
    private static boolean shouldWaitForBossSportsData() {
        return bossAuthorization != null && bossAuthorization.isProMember();
    }

    /**
     * Blocks until a valid line is read. Input is upper-cased only for the comparison, so choices
     * must be listed in upper case, and the line is returned as typed. A null list accepts any
     * line, even an empty one. EXIT ends the JVM unless EXIT is itself a valid choice.
     */
    private static String getInput(List<String> choices) {
        while (true) {
            if (scanner.hasNextLine()) {
                String choice = scanner.nextLine().trim();
                if (choices == null || (!choice.isEmpty() && choices.contains(choice.toUpperCase()))) {
                    return choice;
                }
                if (choice.equalsIgnoreCase("EXIT")) {
                    System.exit(0);
                } else {
                    displayingLoadingMessage("Valid Choices are " + choices.toString() + " or EXIT");
                }
            }
        }
    }

    /**
     * Copies the whole tree first and deletes the old folder only after every copy succeeded. A
     * copy failure leaves the old folder intact. Existing target directories are reused and
     * existing files are overwritten.
     */
    private static void moveFilesToNewFolder(File oldFolder) {
        File newFolder = new File(getMainFolder());
        if (!newFolder.exists()) {
            newFolder.mkdirs();
        }

        Path src = oldFolder.toPath();
        Path dest = newFolder.toPath();

        try {
            Files.walkFileTree(src, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE,
                    new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                            Path targetDir = dest.resolve(src.relativize(dir));
                            try {
                                // Copying a directory creates an empty directory only; its files
                                // are copied by visitFile.
                                Files.copy(dir, targetDir);
                            } catch (FileAlreadyExistsException e) {
                                if (!Files.isDirectory(targetDir))
                                    throw e;
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            Files.copy(file, dest.resolve(src.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                            return FileVisitResult.CONTINUE;
                        }
                    });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        try {
            deleteDirectoryRecursively(oldFolder.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Files are deleted as they are visited, and each directory is deleted after its contents. An
     * error while listing a directory is rethrown, which stops the walk.
     */
    public static void deleteDirectoryRecursively(Path dir) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc == null) {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                } else {
                    throw exc;
                }
            }
        });
    }

    /**
     * True if any argument parses as an int. For example, "3" counts, while "-manualSync" and an
     * out-of-range "99999999999" do not.
     */
    private static boolean argsContainsLayoutNumbers(String[] args) {
        for (String arg : args) {
            try {
                Integer.parseInt(arg);
                return true;
            } catch (NumberFormatException ignored) {}
        }
        return false;
    }

    /**
     * A file that cannot be read leaves an empty LanguageHandler in place. updateStrings touches
     * every GUI pane, so pass true only once those panes exist.
     */
    public static void loadLanguage(String language, boolean updateStrings) {
        try {
            File file = getLanguageFiles(language);
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            languageHandler = mapper.readValue(file, LanguageHandler.class);
            languageHandler.copyDefaults(language);
            if (updateStrings) {
                updateStrings();
            }
        } catch (IOException e) {
            mainLogger.write(e, LogLevel.INFO);
            displayingLoadingMessage(e.getMessage());
            languageHandler = new LanguageHandler();
        }
    }

    public static void updateStrings() {
        bmb.updateStrings();
        if (bmb.getImportChannelDialog() != null) {
            if (bmb.getImportChannelDialog().getImportFromLayoutScene() != null) {
                bmb.getImportChannelDialog().getImportFromLayoutScene().updateStrings();
            }
            if (bmb.getImportChannelDialog().getImporrtFromSourceScene() != null) {
                bmb.getImportChannelDialog().getImporrtFromSourceScene().updateStrings();
            }
        }
        layoutManagerPane.updateStrings();
        epgViewerGUI.updateStrings();
        sourceManagerPane.updateStrings();
        layoutEditorPane.updateStrings();
    }

    /**
     * Falls back to english.yaml and extracts the bundled copy when it is missing. The returned
     * file may still not exist, and reading it then fails inside loadLanguage.
     */
    private static File getLanguageFiles(String language) {
        String path = getMainFolder() + "langs" + File.separatorChar;
        File folder = new File(path);
        Utils.makeDirectories(folder);
        Path languageFile = Paths.get(path + language + ".yaml");
        if (!Files.exists(languageFile)) {
            languageFile = Paths.get(path + "english.yaml");
            if (!Files.exists(languageFile)) {
                try {
                    InputStream src = IPTVBoss.class.getResourceAsStream("english.yaml");
                    if (src != null) {
                        Files.copy(src, languageFile, StandardCopyOption.REPLACE_EXISTING);
                        src.close();
                    }
                } catch (IOException ex) {
                    // The error dialog is shown only off the thread named "main", and it is posted
                    // to the JavaFX thread.
                    if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
                        Runnable runnable = () -> getErrorHandler().handleError(new TextFormatter().format("errors.language"), new TextFormatter().format("errors.languageMessage"), ex);
                        Platform.runLater(runnable);
                    }
                }
            }
        }
        return languageFile.toFile();
    }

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

    /**
     * Both times zero means nothing is known, so the answer is false. A sync time of 0 with any
     * backup time does count as older. For example, sync 1000 and backup 2000 gives true, and
     * equal times give false.
     */
    private static boolean backupIsNewerThanServer() {
        long mostRecentBackup = getDatabaseBackuper().getMostRecentBackupTime();
        long lastDbSync = getLastDatabaseSyncTime();

        if (lastDbSync == 0 && mostRecentBackup == 0) {
            return false;
        }

        return lastDbSync < mostRecentBackup;
    }

    /**
     * Returns 0 when the database is missing or the variable is blank. A non-numeric stored value
     * throws NumberFormatException.
     */
    private static long getLastDatabaseSyncTime() {
        Database currentDatabase = getDatabase();
        if (currentDatabase == null) {
            if (mainLogger != null) {
                mainLogger.write("Sync-time lookup skipped because the database is unavailable.", LogLevel.INFO);
            }
            return 0L;
        }
        String lastDbSyn = currentDatabase.getVariable("syncTime");
        if (lastDbSyn == null || lastDbSyn.isBlank()) {
            return 0L;
        }
        return Long.parseLong(lastDbSyn);
    }


    private static void reloadSettingsAndXC() {
        if (isInternalServerSync()) {
            return;
        }
        refreshSettingsAndXC();
    }

    private static void refreshSettingsAndXC() {
        displayingLoadingMessage("Reloading Config and Settings");

        loadConfig();
        if (isServer) {
            updateProgrammesDatabase();
            setupSync();
        }

        displayingLoadingMessage("Preserving XC Files");
    }


    /**
     * Deletes the remote lock only when it still carries this token, so another owner's lock is
     * left alone.
     */
    private static boolean removeSyncLock (String token) {
        return sharedWriteLockManager.deleteRemoteLockIfOwned(token);
    }


    private static boolean removeSyncLock() {
        return removeSyncLock(syncToken);
    }

    /**
     * The token is cleared before the heartbeat stops. Any renewal already in flight then sees a
     * different token and discards its result.
     */
    public static void releaseOwnedCloudSyncLock() {
        String token = syncToken;
        syncToken = null;
        boolean heartbeatStopped = stopSyncLockHeartbeat();
        // With the XC sync provider no remote lock file is deleted. Only a GUI instance releases
        // the coordinator lease.
        if (config != null && config.isXcDatabaseSyncProvider()) {
            if (usingGUI) {
                getXcCloudSyncCoordinator().releaseLease();
            }
            IPTVBoss.syncLock = false;
            return;
        }
        if (heartbeatStopped) {
            if (token != null && !token.isBlank() && !removeSyncLock(token) && mainLogger != null) {
                mainLogger.write("Shared cloud sync lock release could not verify that the owned token was removed; the lease will expire automatically.", LogLevel.INFO);
            }
        } else if (token != null && !token.isBlank() && mainLogger != null) {
            mainLogger.write("Shared cloud sync lock heartbeat did not terminate in time; skipping remote deletion so an in-flight renewal cannot recreate the lock after release.", LogLevel.INFO);
        }
        IPTVBoss.syncLock = false;
    }


    private static void createSyncLock() {
        syncToken = UUID.randomUUID().toString();
        String ownerType = usingGUI ? "gui" : "nogui";
        // The token is set before the write so the record carries it. The heartbeat starts only
        // after the remote write succeeded.
        LockRecord lockRecord = sharedWriteLockManager.createSharedSyncLockRecord(ownerType, syncToken);
        if (!sharedWriteLockManager.writeCanonicalRemoteLock(lockRecord)) {
            throw new RuntimeException("Failed to create shared cloud sync lock.");
        }
        startSyncLockHeartbeat();
    }

    /**
     * A null failure gives "unknown failure", and a null or blank message gives the exception's
     * simple class name.
     */
    private static String safeExceptionMessage(Throwable failure) {
        if (failure == null || failure.getMessage() == null || failure.getMessage().isBlank()) {
            return failure == null ? "unknown failure" : failure.getClass().getSimpleName();
        }
        return failure.getMessage();
    }

    private static synchronized void startSyncLockHeartbeat() {
        // Restart is refused while an earlier executor is not confirmed terminated, so two
        // heartbeats can never renew at once.
        if (!stopSyncLockHeartbeat()) {
            if (mainLogger != null) {
                mainLogger.write("Shared cloud sync lock heartbeat restart skipped because the previous executor did not terminate.", LogLevel.INFO);
            }
            return;
        }
        syncLockHeartbeatShutdownIncomplete = false;
        if (syncToken == null || syncToken.isBlank() || cloudProviderUtil == null) {
            return;
        }
        syncLockHeartbeatExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "iptvboss-shared-sync-lock-heartbeat");
            // A daemon thread, so the heartbeat never keeps the JVM alive on exit.
            thread.setDaemon(true);
            return thread;
        });
        // The first renewal runs after 5 minutes (300000 ms), then every 5 minutes.
        syncLockHeartbeat = syncLockHeartbeatExecutor.scheduleAtFixedRate(IPTVBoss::renewSyncLockHeartbeat, 300000L, 300000L, TimeUnit.MILLISECONDS);
    }

    private static void renewSyncLockHeartbeat() {
        String token = syncToken;
        if (token == null || token.isBlank()) {
            return;
        }
        try {
            RemoteLockReadResult renewed = sharedWriteLockManager.renewCanonicalRemoteLockIfOwned(token);
            // The lock may have been released or recreated during the remote call. Results for a
            // stale token are ignored.
            if (!token.equals(syncToken)) {
                return;
            }
            // An unverifiable state is only logged. Ownership is marked lost only when the remote
            // record is missing or holds another token.
            if (!renewed.stateKnown()) {
                if (mainLogger != null) {
                    mainLogger.write("Shared cloud sync lock heartbeat could not be verified: " + renewed.failureMessage(), LogLevel.INFO);
                }
                return;
            }
            if (renewed.lockRecord() == null || !token.equals(renewed.lockRecord().token())) {
                internalSyncLockLost = true;
                if (mainLogger != null) {
                    mainLogger.write("Shared cloud sync lock heartbeat detected that ownership was lost.", LogLevel.INFO);
                }
            }
        } catch (RuntimeException e) {
            if (mainLogger != null) {
                mainLogger.write("Shared cloud sync lock heartbeat failed: " + safeExceptionMessage(e), LogLevel.INFO);
            }
        }
    }

    private static boolean stopSyncLockHeartbeat() {
        ScheduledExecutorService executorToStop;
        // Fields are detached under the class monitor so a concurrent start cannot reuse the
        // executor being shut down.
        synchronized (IPTVBoss.class) {
            if (syncLockHeartbeat != null) {
                // cancel(false) does not interrupt a running tick. shutdownNow below does
                // interrupt it.
                syncLockHeartbeat.cancel(false);
                syncLockHeartbeat = null;
            }
            executorToStop = syncLockHeartbeatExecutor;
            syncLockHeartbeatExecutor = null;
            internalSyncLockLost = false;
        }
        if (executorToStop == null) {
            // Once a shutdown timed out, later calls with no executor keep reporting false.
            return !syncLockHeartbeatShutdownIncomplete;
        }
        executorToStop.shutdownNow();
        boolean terminated = false;
        try {
            terminated = executorToStop.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and termination is treated as unconfirmed.
            Thread.currentThread().interrupt();
        }
        if (!terminated) {
            syncLockHeartbeatShutdownIncomplete = true;
        }
        return terminated;
    }

    /**
     * Returns empty for a null list or no matches. Timestamps compare numerically, so
     * IPTVBossSync-12.zip beats IPTVBossSync-5.zip. On a tie the first entry wins, and digits too
     * large for a long are skipped.
     */
    static Optional<CloudBackupFile> findNewestCloudBackup(Iterable<String> cloudFiles) {
        CloudBackupFile newest = null;
        if (cloudFiles == null) {
            return Optional.empty();
        }

        for (String cloudFile : cloudFiles) {
            if (cloudFile == null || cloudFile.isBlank()) {
                continue;
            }
            Matcher matcher = CLOUD_BACKUP_FILE_PATTERN.matcher(CloudPath.fileName(cloudFile));
            if (!matcher.matches()) {
                continue;
            }
            try {
                long timestamp = Long.parseLong(matcher.group(1));
                if (newest == null || timestamp > newest.timestamp()) {
                    newest = new CloudBackupFile(CloudPath.resolveListedEntry("/Sync/", cloudFile), timestamp);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return Optional.ofNullable(newest);
    }

    /**
     * Ownership is checked before listing and again after the download, because the lease can
     * change while the download runs. No restore happens unless the cloud backup is strictly newer
     * than baseTimestamp.
     */
    public static void reconcileBeforeUserPublication(String publicationToken, long baseTimestamp) {
        if (!evaluateCloudBackupDecision(publicationToken).allowed()) {
            throw new IllegalStateException("User publication no longer owns the cloud lease.");
        }
        CloudListResult listed = cloudProviderUtil.listFiles("/Sync/");
        if (!listed.success()) {
            throw new IllegalStateException("Cannot check the current cloud backup before publication.");
        }
        Optional<CloudBackupFile> newest = findNewestCloudBackup(listed.entries());
        if (newest.isEmpty() || newest.get().timestamp() <= baseTimestamp) {
            return;
        }
        final File archive;
        try {
            archive = Files.createTempFile("iptvboss-user-reconcile-", ".zip").toFile();
        } catch (IOException failure) {
            throw new IllegalStateException("Could not prepare user reconciliation.", failure);
        }
        try {
            CloudDownloadResult downloaded = cloudProviderUtil.downloadFile(newest.get().path(), archive.getAbsolutePath());
            if (!downloaded.success()) {
                throw new IllegalStateException("Could not download the current cloud backup for user reconciliation.");
            }
            if (!evaluateCloudBackupDecision(publicationToken).allowed()) {
                throw new IllegalStateException("Cloud ownership changed while downloading the current backup.");
            }
            // The archive is not deleted by the restore, because the finally block below always
            // removes the temp file.
            restoreDatabaseArchiveForReservedOperation(archive, "pending user reconciliation", false, false);
        } finally {
            Utils.deleteFile(archive);
        }
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive) {
        // The default is a forced restore.
        restoreDatabaseArchive(archive, reason, deleteArchive, true);
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, null);
    }

    public static void restoreDatabaseArchiveForReservedOperation(File archive, String reason, boolean deleteArchive, boolean force) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, null, true);
    }

    public static void restoreDatabaseArchiveForReservedOperation(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, postCutoverValidation, true);
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, postCutoverValidation, false);
    }

    private static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation, boolean adminRestoreReservationAlreadyHeld) {
        restoreDatabaseArchive(archive, reason, deleteArchive, force, postCutoverValidation, adminRestoreReservationAlreadyHeld, true);
    }

    public static void restoreDatabaseRollbackArchive(File archive, String reason, boolean reserved) {
        // A rollback archive is always forced, never deleted and never replays users.
        restoreDatabaseArchive(archive, reason, false, true, null, reserved, false);
    }

    private static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive, boolean force, Runnable postCutoverValidation, boolean adminRestoreReservationAlreadyHeld, boolean replayUsers) {
        DBBackupManager.PreparedRestore prepared = null;
        boolean cutoverAttempted = false;
        boolean completed = false;
        boolean recoveryRequired = false;
        // A one-element array, because the lambda needs an effectively final holder. It is filled
        // during cutover and read during rollback. It stays null when no cache epoch was started.
        final XcLayoutMasterCacheManager.RestoreEpochTransition[] restoreEpochTransitionHolder = new XcLayoutMasterCacheManager.RestoreEpochTransition[1];
        XCServer restoreServer = isServerInstance() ? xcServer : null;
        // The handoff starts before anything else, and the finally block ends it only if it
        // actually began.
        boolean userHandoff = restoreServer != null && restoreServer.beginUserRestoreHandoff();
        try {
            beginDatabaseRestore(reason, adminRestoreReservationAlreadyHeld);
            setDatabaseRestoreState(DatabaseRestoreState.PREPARING, reason);
            prepared = getDatabaseBackuper().prepareRestore(archive);
            setDatabaseRestoreState(DatabaseRestoreState.PREPARED, reason);
            final DBBackupManager.PreparedRestore preparedRestore = prepared;
            // Set before cutover, so any later failure triggers rollback. A failure while
            // preparing only ends in FAILED.
            cutoverAttempted = true;
            setDatabaseRestoreState(DatabaseRestoreState.CUTTING_OVER, reason);
            DatabasePoolDiagnostics.duringRestore(prepared.operationId(), () -> runDatabaseTransition(reason, () -> {
                if (restoreCutoverCacheFence()) {
                    restoreEpochTransitionHolder[0] = XcLayoutMasterCacheManager.getInstance().beginRestoreCacheEpoch();
                }
                getDatabaseBackuper().installPreparedRestore(preparedRestore);
                displayingLoadingMessage("Reloading restored database");
                // restoreCutover=true keeps the reload from opening a second user handoff while
                // this method holds one.
                reloadSettingsAndDatabaseInternal(force, 0, true);
            }));
            // User replay and validation run before completePreparedRestore, so a failure there
            // still rolls back.
            if (restoreServer != null && replayUsers) {
                restoreServer.replayUsersBeforeRestoreCommit();
            }
            if (postCutoverValidation != null) {
                postCutoverValidation.run();
            }
            getDatabaseBackuper().completePreparedRestore(prepared);
            completed = true;
            if (restoreServer != null && replayUsers) {
                restoreServer.completeUserRestoreArtifacts();
            }
            setDatabaseRestoreState(DatabaseRestoreState.SUCCEEDED, reason);
        } catch (RuntimeException restoreFailure) {
            if (cutoverAttempted) {
                try {
                    setDatabaseRestoreState(DatabaseRestoreState.ROLLING_BACK, reason);
                    DBBackupManager.PreparedRestore rollbackRestore = prepared;
                    runDatabaseTransition(reason + " rollback", () -> {
                        getDatabaseBackuper().rollbackPreparedRestore(rollbackRestore);
                        reloadSettingsAndDatabaseInternal(force, 0, true);
                        XcLayoutMasterCacheManager.getInstance().rollbackRestoreCacheEpoch(restoreEpochTransitionHolder[0]);
                    });
                } catch (RuntimeException rollbackFailure) {
                    // When rollback fails, the state is not set to FAILED and the prepared restore
                    // is not closed. The rollback exception replaces the original failure.
                    recoveryRequired = true;
                    finishDatabaseRestore(true, reason + " rollback failed");
                    throw new DBBackupManager.RestoreException(
                            "Database restore rollback failed; recovery is required.",
                            rollbackFailure,
                            false
                    );
                }
            }
            if (!recoveryRequired) {
                setDatabaseRestoreState(DatabaseRestoreState.FAILED, reason);
            }
            throw restoreFailure;
        } finally {
            if (userHandoff) {
                restoreServer.endUserRestoreHandoff();
            }
            // The prepared restore is closed only when it was neither committed nor needed for
            // recovery.
            if (prepared != null && !completed && !recoveryRequired) {
                prepared.close();
            }
            // The archive is deleted only after a committed restore, so a failed restore leaves it
            // in place.
            if (deleteArchive && archive != null && archive.exists() && completed) {
                Utils.deleteFile(archive);
            }
        }
    }

    private static boolean restoreCutoverCacheFence() {
        return isServerInstance();
    }

    private static void restoreCloudSyncDatabase(String fileToDownload, boolean force, boolean forceSyncLockReset) {
        restoreCloudSyncDatabase(fileToDownload, force, forceSyncLockReset, false);
    }

    private static void restoreCloudSyncDatabase(String fileToDownload, boolean force, boolean forceSyncLockReset, boolean adminReloadReservationAlreadyHeld) {
        File downloadedZipFile = getCloudSyncDownloadTarget(fileToDownload);
        // Only a RestoreException marked as a retryable cloud download failure is retried, up to 3
        // attempts. A failed download returns at once, and other runtime exceptions propagate.
        final int maxAttempts = 3;
        DBBackupManager.RestoreException lastRetryableFailure = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Any earlier partial download is cleared so each attempt starts from an empty target.
            deleteCloudSyncDownload(downloadedZipFile);
            displayingLoadingMessage(new TextFormatter().format("cloudSync.downloadingMainDb"));
            CloudDownloadResult downloadResult = cloudProviderUtil.downloadFile(fileToDownload, downloadedZipFile.getAbsolutePath());
            if (!downloadResult.success()) {
                mainLogger.write(
                        "Failed to download cloud database backup " + fileToDownload + ": " + downloadResult.message(),
                        LogLevel.INFO
                );
                handleCloudRestoreFailure(
                        downloadedZipFile,
                        "Cloud Sync download failed. IPTVBoss kept your current local database for this launch.",
                        force,
                        forceSyncLockReset
                );
                return;
            }

            displayingLoadingMessage(new TextFormatter().format("cloudSync.extractingMainDb"));
            mainLogger.write(
                    "Restoring newer cloud database file: " + downloadedZipFile.getName() + " (attempt " + attempt + " of " + maxAttempts + ")",
                    LogLevel.INFO
            );

            try {
                if (adminReloadReservationAlreadyHeld) {
                    restoreDatabaseArchiveForReservedOperation(downloadedZipFile, "cloud database restore", true, force || forceSyncLockReset);
                } else {
                    restoreDatabaseArchive(downloadedZipFile, "cloud database restore", true, force || forceSyncLockReset);
                }
                return;
            } catch (DBBackupManager.RestoreException e) {
                mainLogger.write("Cloud database restore attempt " + attempt + " failed: " + e.getMessage(), LogLevel.INFO);
                mainLogger.write(e, LogLevel.INFO);
                if (!e.isRetryableCloudDownloadFailure() || attempt == maxAttempts) {
                    // A null here means the loop stopped on a non-retryable error, which picks the
                    // log wording below.
                    lastRetryableFailure = e.isRetryableCloudDownloadFailure() ? e : null;
                    break;
                }
                lastRetryableFailure = e;
            }
        }

        mainLogger.write(
                "Cloud database restore failed after " + (lastRetryableFailure == null ? "a non-retryable error" : maxAttempts + " attempts") + ". Continuing startup with the current local database.",
                LogLevel.INFO
        );
        handleCloudRestoreFailure(
                downloadedZipFile,
                "Cloud Sync restore failed. IPTVBoss kept your current local database for this launch.",
                force,
                forceSyncLockReset
        );
    }

    private static void handleCloudRestoreFailure(File downloadedZipFile, String warningMessage, boolean force, boolean forceSyncLockReset) {
        deleteCloudSyncDownload(downloadedZipFile);
        getDatabaseBackuper().cleanupRestoreArtifacts();
        displayingLoadingMessage("Cloud database restore failed. Continuing with local database.");
        queueCloudRestoreWarning(warningMessage);
        // A headless XC runtime that is already serving keeps running unchanged, because no
        // replacement occurred. Otherwise the local database is loaded.
        if (hasExistingServingXcRuntime()) {
            if (mainLogger != null) {
                mainLogger.write("Keeping the existing XC runtime after cloud restore failure; no database replacement occurred.", LogLevel.INFO);
            }
            return;
        }
        reloadSettingsAndDatabase(force || forceSyncLockReset);
    }

    private static boolean hasExistingServingXcRuntime() {
        return isHeadlessXCServerMode()
                && xcServer != null
                && database != null
                && epgManager != null;
    }

    /**
     * The substring keeps the leading "/". For example, "/Sync/IPTVBossSync-42.zip" becomes the
     * temp directory plus "/IPTVBossSync-42.zip".
     */
    private static File getCloudSyncDownloadTarget(String fileToDownload) {
        if (fileToDownload.contains("/")) {
            return new File(getTempDirectory() + fileToDownload.substring(fileToDownload.lastIndexOf("/")));
        }
        return new File(getTempDirectory() + fileToDownload);
    }

    private static void deleteCloudSyncDownload(File downloadedZipFile) {
        if (downloadedZipFile.exists()) {
            Utils.deleteFile(downloadedZipFile);
        }
    }

    public static void reloadSettingsAndDatabase(boolean force) {
        reloadSettingsAndDatabaseInternal(force, 0, false);
    }

    /**
     * This only applies to headless XC mode with a server and an existing pending database copy.
     * Otherwise it logs or returns.
     */
    public static void retryPendingXcDatabaseReload(int retryAttempt) {
        if (!isHeadlessXCServerMode() || xcServer == null) {
            return;
        }
        File copyDatabase = getPendingXcDatabaseCopy();
        if (copyDatabase == null || !copyDatabase.exists()) {
            if (mainLogger != null) {
                mainLogger.write("Skipping deferred XC database reload retry " + retryAttempt + " because no refreshed database copy is pending.", LogLevel.INFO);
            }
            return;
        }
        reloadSettingsAndDatabaseInternal(false, retryAttempt, false);
    }

    private static void reloadSettingsAndDatabaseInternal(boolean force, int deferredRetryAttempt, boolean restoreCutover) {
        synchronized (databaseTransitionLock) {
            XCServer reloadServer = isServerInstance() ? xcServer : null;
            // During restore cutover the caller already holds the user handoff, so none is started
            // here.
            boolean handoff = !restoreCutover && reloadServer != null && reloadServer.beginUserRestoreHandoff();
            try {
                reloadSettingsAndDatabaseWithUserHandoff(force, deferredRetryAttempt, restoreCutover);
            } finally {
                if (handoff) {
                    reloadServer.endUserRestoreHandoff();
                }
            }
        }
    }

    private static void reloadSettingsAndDatabaseWithUserHandoff(boolean force, int deferredRetryAttempt,
            boolean restoreCutover) {
        // A pending copy with unpublished user changes is reconciled through an archive restore instead
        File pendingUserCopy = restoreCutover ? null : getPendingXcDatabaseCopy();
        // The copy is deleted only after the restore returns. If the restore throws, the archive
        // is still closed and the pending copy stays on disk.
        if (pendingUserCopy != null && pendingUserCopy.isFile() && xcServer != null
                && xcServer.hasUnpublishedUserChanges()) {
            try (DBBackupManager.DetachedArchive incoming = getDatabaseBackuper().archiveDatabaseCopy(pendingUserCopy)) {
                restoreDatabaseArchiveForReservedOperation(
                        incoming.archive(),
                        "NoGUI user reconciliation",
                        false,
                        force);
                Utils.deleteFile(pendingUserCopy);
            }
            return;
        }
        if (isInternalServerSync()) {
            reportInternalSyncStatus(XCBackgroundSyncCoordinator.Phase.RESTORING, "",
                    "Restoring and reloading a newer database");
        }
        // A restore cutover has already installed its database, so any pending copy is ignored and
        // the existing file is simply reopened.
        File copyDB = restoreCutover ? null : getPendingXcDatabaseCopy();
        if (copyDB != null && copyDB.exists()) {
            File db = new File(dbFolder + "IPTVBoss.mv.db");

            try {
                NoGuiDatabaseFileManager.CopyResult mainDatabaseCopyResult = NoGuiDatabaseFileManager.copyDatabase(
                        copyDB.toPath(), db.toPath(), 0, XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS,
                        "XC Server main database propagation", Thread::sleep, IPTVBoss::writeMainLog);
                // On a lock the serving database is left untouched. A retry with the next attempt
                // number is scheduled, but only in headless XC mode (see
                // scheduleDeferredXcDatabaseReloadRetry).
                if (mainDatabaseCopyResult.status() == NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED) {
                    displayingLoadingMessage("Main database is locked; keeping the current XC Server database and deferring reload.");
                    if (mainLogger != null) {
                        mainLogger.write("XC Server reload deferred because the main database is locked. Scheduling automatic retry " + (deferredRetryAttempt + 1) + '.', LogLevel.INFO);
                    }
                    scheduleDeferredXcDatabaseReloadRetry(deferredRetryAttempt + 1);
                    return;
                }
                // Any status other than COPIED or SOURCE_COPY_LOCKED means the copy vanished. The
                // method returns without a reload or a retry.
                if (mainDatabaseCopyResult.status() != NoGuiDatabaseFileManager.CopyStatus.COPIED) {
                    displayingLoadingMessage("Refreshed database copy is no longer available; keeping the current XC Server database.");
                    if (mainLogger != null) {
                        mainLogger.write("XC Server reload deferred because the refreshed database copy disappeared before propagation.", LogLevel.INFO);
                    }
                    return;
                }
            } catch (IOException e) {
                displayingLoadingMessage("Could not propagate the refreshed database; keeping the current XC Server database.");
                if (mainLogger != null) {
                    mainLogger.write(e, LogLevel.INFO);
                }
                return;
            }
        }

        runDatabaseTransition("reload settings and database", () -> replaceServingDatabaseAndReload(copyDB, restoreCutover));
    }

    private static void replaceServingDatabaseAndReload(File copyDB, boolean restoreCutover) {
        boolean databaseReplaced = false;
        try {
            displayingLoadingMessage("Reloading Database");
            // Both databases are closed before the file is overwritten, the programmes database
            // first. Neither stays open on the file being replaced.
            closeProgrammesDatabaseForFileOperation("reload settings and database");
            closeMainDatabaseForFileOperation("reload settings and database");
            if (copyDB != null) {
                File db = new File(dbPath);
                if (copyDB.exists()) {
                    // The copy's modification time is recorded before it is installed. The copy is
                    // then deleted whether or not it existed, so the next reload does not apply it
                    // again.
                    lastDatabaseUpdate = copyDB.lastModified();
                    Files.copy(copyDB.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                copyDB.delete();
            }
            try (DatabasePoolDiagnostics.Phase phase = DatabasePoolDiagnostics.phase("main-reopen")) {
                // Dropping the last 6 characters strips ".mv.db", e.g. "/data/IPTVBoss.mv.db"
                // becomes "/data/IPTVBoss".
                setDatabase(Database.openWithRecovery(dbPath.substring(0, dbPath.length() - 6),
                        "reload settings and database", true));
                databaseReplaced = true;
                databaseLoaded = true;
                phase.succeeded();
            }
        } catch (SQLException e) {
            mainLogger.write(e, LogLevel.INFO);
            databaseLoaded = false;
            // Outside a restore a failed reopen is only logged and the reload carries on with
            // database null. A restore cutover instead rethrows, so its caller sees that the
            // restored file was not installed.
            if (restoreCutover) {
                throw new IllegalStateException("Failed to reopen the restored XC database.", e);
            }
        } catch (IOException e) {
            mainLogger.write(e, LogLevel.INFO);
            databaseLoaded = false;
            if (restoreCutover) {
                throw new IllegalStateException("Failed to install the restored XC database.", e);
            }
        }
        // This is a one-time migration of the separate settings database into the main one. The
        // file is deleted afterwards, so it is skipped on later reloads. The NullPointerException
        // catch also covers database being null after a failed reopen.
        try {
            File file = new File(getMainFolder() + "db/settings.mv.db");
            if (file.exists()) {
                SettingsDatabase settingsDatabase = SettingsDatabase.openWithRecovery(
                        getMainFolder() + "db/settings", "settings migration", true);
                settingsDatabase.createSettingsTable();
                database.createSettingsTable();
                for (String variable : settingsDatabase.getVariables().keySet()) {
                    database.addNewSettingsVariable(variable, settingsDatabase.getVariable(variable));
                }
                settingsDatabase.closeForFileOperation("settings migration");
                Utils.deleteFile(file);
            }
        } catch (ClassNotFoundException | NullPointerException | SQLException e) {
            mainLogger.write(e, LogLevel.INFO);
        }
        // Order matters here. isIPTVBossProMember must run before rebuildConfigDependentServices,
        // which reads bossAuthorization.isProMember(). This block is skipped entirely when the
        // reopen above failed and left database null.
        try {
            if (database != null) {
                loadConfig();
                ensureDatabaseSchema();
                database.createDatabaseIdentifier();
                uuid = database.loadIdentifier();
                database.dropProgrammesTable();

                isIPTVBossProMember();
                rebuildConfigDependentServices();

                refreshCloudSyncState();
                refreshSettingsAndXC();
                if (isHeadlessXCServerMode()) {
                    // A restore cutover passes false, so after a restore the preserved
                    // exact-response cache is never reused and responses are always prewarmed from
                    // the restored database.
                    rebuildHeadlessXCRuntime(!restoreCutover);
                } else {
                    rebuildLoadedRuntime();
                    displayingLoadingMessage("Reload Complete");
                }
            }
        } finally {
            // This runs in the finally, so the XC server hears about a successful reopen even if a
            // later reload step throws. It is never told when the reopen itself failed.
            if (xcServer != null && databaseReplaced) {
                xcServer.onDatabaseReplaced();
            }
        }
    }

    // dbPath ends in ".mv.db"; the pending copy sits beside it with a "_COPY" suffix
    private static File getPendingXcDatabaseCopy() {
        if (isServer && dbPath != null && dbPath.length() > 6) {
            // Example: "/data/IPTVBoss.mv.db" gives "/data/IPTVBoss_COPY.mv.db". Paths of 6
            // characters or fewer give null.
            return new File(dbPath.substring(0, dbPath.length() - 6) + "_COPY.mv.db");
        }
        return null;
    }

    private static void scheduleDeferredXcDatabaseReloadRetry(int nextAttempt) {
        // A retry is scheduled only in headless XC mode with a running server and a pending-copy
        // path.
        if (isHeadlessXCServerMode() && xcServer != null && getPendingXcDatabaseCopy() != null) {
            xcServer.scheduleDeferredDatabaseReload(nextAttempt);
        }
    }

    private static boolean isHeadlessXCServerMode() {
        return isServer && !usingGUI;
    }

    private static void rebuildHeadlessXCRuntime(boolean allowPreservedCache) {
        m3uOutputRuntimeLock.writeLock().lock();
        try {
            if (mainLogger != null) {
                mainLogger.write("Rebuilding headless XC runtime without full layout/source preload", LogLevel.INFO);
            }
            resetRuntimeState(true, false);
            preloadHeadlessXCRuntime(new EpgManager());
            // The database, EpgManager and generation are captured after the preload and before
            // the refresh starts. The completion may run after the write lock is released, so the
            // readiness check gets the values this reload built, not whatever is current by then.
            Database expectedDatabase = getDatabase();
            EpgManager expectedEpgManager = epgManager;
            long expectedGeneration = getRuntimeGeneration();
            CompletableFuture<EpgManager.SportsRefreshResult> refresh = refreshBossSportsDataIfEligible();
            refresh.whenComplete((result, throwable) -> {
                if (isSportsRefreshReadyForRuntime(expectedDatabase, expectedEpgManager, expectedGeneration, result, throwable)) {
                    completeHeadlessReloadWithPreservedOrRebuiltCache(allowPreservedCache);
                } else if (mainLogger != null) {
                    mainLogger.write("Deferring headless XC reload cache publication until Boss Sports data is ready.", LogLevel.INFO);
                }
            });
        } finally {
            m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    private static void completeHeadlessReloadWithPreservedOrRebuiltCache(boolean allowPreservedCache) {
        XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        if (allowPreservedCache && cacheManager.ensureServingCachesReadyForReload()) {
            displayingLoadingMessage("Reload Complete - Serving Preserved XC Cache");
            if (mainLogger != null) {
                mainLogger.write("Headless XC reload complete. Serving the preserved exact-response generation while prewarming a fresh generation in the background.", LogLevel.INFO);
            }
            cacheManager.scheduleExactResponsePrewarm("reload");
            return;
        }
        if (mainLogger != null) {
            mainLogger.write("No preserved exact-response generation was available after reload. Serving directly from the database while prewarming responses in the background.", LogLevel.INFO);
        }
        displayingLoadingMessage("Reload Complete - Direct XC Database Serving");
        cacheManager.scheduleExactResponsePrewarm("reload-missing");
    }

    private static void preloadHeadlessXCRuntime() {
        preloadHeadlessXCRuntime(epgManager);
    }

    private static void preloadHeadlessXCRuntime(EpgManager candidate) {
        if (!isHeadlessXCServerMode() || database == null || candidate == null) {
            return;
        }
        displayingLoadingMessage("Loading XC EPG Metadata");
        if (mainLogger != null) {
            mainLogger.write("Preloading headless XC EPG and sports metadata", LogLevel.INFO);
        }
        // The shared EpgManager stays null while the candidate loads. Only the preloading thread
        // sees the candidate, through the ThreadLocal. It is published only if every step
        // succeeds; on failure epgManager stays null and the ThreadLocal is cleared in the
        // finally.
        epgManager = null;
        preloadingEpgManager.set(candidate);
        long started = System.nanoTime();
        boolean succeeded = false;
        logRuntimePools("epg-preload", "started", started);
        try {
            DatabasePoolDiagnostics.during("epg-preload", () -> {
                database.repairBasicDummyDefinitions();
                database.loadEpgSourcesStrict();
                database.prepareAedOutputIds();
                database.readStrict(() -> {
                    // Dummy EPG channels are skipped when disabled in the config.
                    if (!getConfig().isDisableDummyEpg()) {
                        candidate.addDummySource();
                        candidate.getDummyChannels();
                    }
                    return null;
                });
            });
            epgManager = candidate;
            succeeded = true;
        } finally {
            preloadingEpgManager.remove();
            logRuntimePools("epg-preload", succeeded ? "succeeded" : "failed", started);
        }
    }

    /**
     * Each field is read once into a local, so the null check and the log call use the same
     * instance.
     */
    private static void logRuntimePools(String operation, String outcome, long started) {
        Database main = database;
        if (main != null) {
            main.logPoolSnapshot(operation, outcome, started);
        }
        ProgrammesDatabase programmes = programmesDatabase;
        if (programmes != null) {
            programmes.logPoolSnapshot(operation, outcome, started);
        }
    }

    /**
     * The runtime is rebuilt under the write lock. The GUI rebuild is queued on the FX thread only
     * after the lock is released.
     */
    private static void rebuildLoadedRuntime() {
        m3uOutputRuntimeLock.writeLock().lock();
        try {
            resetRuntimeState(true, false);
            epgManager = new EpgManager();
            load();
            refreshBossSportsDataIfEligible();
        } finally {
            m3uOutputRuntimeLock.writeLock().unlock();
        }

        if (usingGUI && bmb != null) {
            epgViewerGUI = new EpgViewerGUI(mainStage);
            Runnable rebuildGui = () -> {
                // The rebuild may run long after it was queued, so the shutdown flag is checked
                // again.
                if (guiShutdownRequested.get()) {
                    return;
                }
                isIPTVBossProMember();
                setStyleSheet(Theme.valueOf(getConfig().getTheme()));
                updateTheme(Theme.valueOf(getConfig().getTheme()));
                bmb.updateSettings();
                // Panes are requested so that the panel the user was on comes last. The layout
                // manager is last by default.
                if (getBossMenuBar().isOnLayoutEditorPanel()) {
                    getBossMenuBar().getSourceManagerPane();
                    getBossMenuBar().getLayoutEditorPane(null);
                } else if (getBossMenuBar().isOnSourceManagerPanel()) {
                    getBossMenuBar().getLayoutManagerPane();
                    getBossMenuBar().getSourceManagerPane();
                } else {
                    getBossMenuBar().getSourceManagerPane();
                    getBossMenuBar().getLayoutManagerPane();
                }
                for (Layout layout : getLayoutManager().getLayouts()) {
                    layout.assignChannelNumbers();
                }
            };
            Platform.runLater(() -> {
                if (guiShutdownRequested.get()) {
                    return;
                }
                // While the reconciliation overlay is shown, the rebuild is parked instead of run.
                // A later reload overwrites it, so only the newest is kept.
                if (xcCloudPendingReconciliationOverlay) {
                    pendingXcGuiRebuild = rebuildGui;
                } else {
                    rebuildGui.run();
                }
            });
        }
    }

    private static void rebuildConfigDependentServices() {
        cloudProviderUtil = null;
        reloadCloudProvider();

        // Mail is set up only for a pro member with a non-empty address, password and host.
        // Otherwise javaXMailUtil is cleared.
        if (bossAuthorization.isProMember() && !config.getEmailAddress().isEmpty() && !config.getEmailPassword().isEmpty() && !config.getEmailHost().isEmpty()) {
            javaXMailUtil = new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(),
                    config.getEmailDisplayName(), config.getEmailHost(), config.getEmailPort());
        } else {
            javaXMailUtil = null;
        }
    }

    /**
     * No-op when nothing is open. The field is cleared so later calls do not close it twice.
     */
    public static void closeProgrammesDatabaseForFileOperation(String reason) {
        if (programmesDatabase != null) {
            programmesDatabase.closeForFileOperation(reason);
            programmesDatabase = null;
        }
    }

    private static void closeProgrammesDatabaseForApplicationExit() {
        if (programmesDatabase != null) {
            programmesDatabase.closeForApplicationExit();
            programmesDatabase = null;
        }
    }

    private static void closeProgrammesDatabasePoolOnly() {
        if (programmesDatabase != null) {
            programmesDatabase.closePoolOnly();
            programmesDatabase = null;
        }
    }

    /**
     * Main-database closes hold the stability write lock and clear the field afterwards. When no
     * database is open, nothing happens.
     */
    public static void closeMainDatabaseForFileOperation(String reason) {
        databaseStabilityLock.writeLock().lock();
        try {
            if (database != null) {
                database.closeForFileOperation(reason);
                setDatabase(null);
            }
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void closeMainDatabaseForApplicationExit() {
        databaseStabilityLock.writeLock().lock();
        try {
            if (database != null) {
                database.closeForApplicationExit();
                setDatabase(null);
            }
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void closeMainDatabasePoolOnly() {
        databaseStabilityLock.writeLock().lock();
        try {
            if (database != null) {
                database.closePoolOnly();
                setDatabase(null);
            }
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void resetRuntimeState(boolean preserveGuiState, boolean clearServiceState) {
        // The generation is bumped first, so anything that captured the previous generation can
        // tell its runtime was replaced.
        runtimeGeneration.incrementAndGet();

        // During shutdown the recorded trigger is kept; otherwise it is cleared for the next run.
        if (!shuttingDown) {
            shutdownTrigger = "unspecified";
        }

        syncLock = false;
        loaded = false;

        setSportsDataLoaded(false);

        sourceManager = null;
        guiStartupSourceSyncQueue = null;
        layoutManager = null;
        epgManager = null;
        eventHandler = null;
        epgParser = null;
        files = null;

        if (clearServiceState) {
            syncToken = null;
            setDatabase(null);
            programmesDatabase = null;
            requestCloseViewerEpgDatabases();
            viewerEpgDatabaseCacheEnabled = false;
            javaXMailUtil = null;
            cloudProviderUtil = null;
            config = null;
            bossAuthorization = null;
            uuid = null;
            previousGUIOpen = 0;
            databaseLoaded = false;
            databaseFailure = false;
            databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;
            noGuiArgs = null;
            setNoGuiRunning(false);
            isPostponingNoGUI = false;
            continueNoGUI = false;
        }

        if (!preserveGuiState) {
            layoutManagerPane = null;
            layoutEditorPane = null;
            epgViewerGUI = null;
            logViewerGUI = null;
            layout = null;
            sourceManagerPane = null;
            splash = null;
            mainStage = null;
            bmb = null;
            vlcOpen = null;
            scene = null;
            transition = null;
            styleSheet = null;
            theme = null;
        }
    }

    /**
     * This always replaces bossAuthorization. With no license token, an empty validation token or
     * a thrown exception, the response stays null and the authorization is built from null.
     */
    public static void isIPTVBossProMember() {
        ValidationResponse validationResponse = null;
        if (!getConfig().getToken().isEmpty()) {
            if (bossAuthAPI == null) {
                bossAuthAPI = new BossAuthAPI();
            }
            try {
                String license_key = config.getToken();
                String validationToken = config.getValidationToken();
                if (!validationToken.isEmpty()) {
                    validationResponse = bossAuthAPI.validate(validationToken, license_key);
                }
                if (validationResponse != null) {
                    config.setValidationToken(validationResponse.token());
                }
            } catch (Exception e) {
                mainLogger.write(e, LogLevel.INFO);
            }
        }
        bossAuthorization = new BossAuthorization(validationResponse);
        updateProStatus();
    }

    public static void activateIPTVBossPro() {
        ValidationResponse validationResponse = null;
        if (bossAuthAPI == null) {
            bossAuthAPI = new BossAuthAPI();
        }
        try {
            String license_key = config.getToken();
            // With no license key nothing changes. Activation stores only the new validation
            // token; bossAuthorization is not rebuilt here.
            if (license_key == null || license_key.isEmpty()) {
                return;
            }
            validationResponse = bossAuthAPI.activate(license_key, uuid);
            if (validationResponse != null) {
                config.setValidationToken(validationResponse.token());
            }
        } catch (Exception e) {
            mainLogger.write(e, LogLevel.INFO);
        }
    }

    public static BossAuthorization getBossAuthorization() {
        return bossAuthorization;
    }

    private static void updateProStatus() {
        // In GUI mode, unlocking is posted to the JavaFX thread because it runs UI code there.
        // Locking runs directly on the calling thread.
        if (bossAuthorization.isProMember()) {
            if (usingGUI) {
                Platform.runLater(IPTVBoss::unlockPro);
            } else {
                unlockPro();
            }
        } else {
            lockPro();
        }
    }

    private static void load(){
        // Only a global reload needs the runtime write lock. A thread with its own no-GUI context
        // changes only that context's managers.
        final boolean runtimeTransition = noGuiRuntimeContext.get() == null;
        if (runtimeTransition) m3uOutputRuntimeLock.writeLock().lock();
        try {
        // Cleared first so that callers checking loaded see false for as long as the managers are
        // being rebuilt.
        loaded = false;

        displayingLoadingMessage(new TextFormatter().format("startup.loadingDb"));
        Database activeDatabase = getDatabase();
        if (databaseLoaded) {
            activeDatabase.createGUIInfoTable();
            String previousGUILoad = activeDatabase.getVariable("previousload");
            if (previousGUILoad == null) {
                previousGUIOpen = System.currentTimeMillis();
                activeDatabase.addNewVariable("previousload", "" + System.currentTimeMillis());
            } else {
                try {
                    // An unparsable stored value falls back to the current time instead of failing
                    // the load.
                    previousGUIOpen = Long.parseLong(previousGUILoad);
                } catch (NumberFormatException e) {
                    previousGUIOpen = System.currentTimeMillis();
                }
            }

            // Only a GUI start records a new previous-load time. Other runs read the stored value
            // but leave it unchanged.
            if (isUsingGUI()) {
                activeDatabase.updateVariable("previousload", "" + System.currentTimeMillis());
            }

            ensureDatabaseSchema();
            activeDatabase.repairBasicDummyDefinitions();

            setActiveLayoutManager(new LayoutManager());
            setActiveSourceManager(new SourceManager());

            activeDatabase.loadLayouts();

            eventHandler = new IPTVBossEventHandler();

            setActiveEpgParser(new EpgParser());
            activeDatabase.loadNewTags();

            // An existing EPG manager is kept across reloads, and a new one is created only when
            // none is active.
            if (getEpgManger() == null) {
                setActiveEpgManager(new EpgManager());
            }
            activeDatabase.loadBossEpgSources();
            activeDatabase.loadCustomEpgSources();
            if (!getConfig().isDisableDummyEpg()) {
                getEpgManger().addDummySource();
                getEpgManger().getDummyChannels();
            }
            activeDatabase.loadSources(false, false);
            // Only a GUI start collects a startup sync queue, and it is taken from the source
            // manager that was just installed.
            if (isUsingGUI()) {
                // Persisted source state is restored synchronously; sync jobs are
                // queued for startDeferredGuiStartupSourceSync.
                guiStartupSourceSyncQueue = getSourceManager().collectGuiStartupSyncQueue();
            }
        }
        // This is reached only if every load step succeeded. If a step throws, loaded stays false.
        loaded = true;
        } finally {
            if (runtimeTransition) m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    static boolean shouldRunGuiPostSourceSyncRefresh(final int attemptsBeforeLoad, final int attemptsAfterLoad) {
        // A refresh is due only in GUI mode, and only when the number of sync attempts went up
        // during the load.
        return isUsingGUI() && attemptsAfterLoad > attemptsBeforeLoad;
    }

    /**
     * Refreshes BOSS sports data for pro members before the startup sync runs.
     * Returns false when a database transition is active and the sync must be skipped.
     */
    private static boolean prepareGuiStartupSourceSyncPrerequisites() {
        if (!isUsingGUI()
                || shuttingDown
                || epgManager == null
                || database == null
                || bossAuthorization == null
                || !bossAuthorization.isProMember()) {
            // True here means "go ahead with the sync". The sports refresh applies only to a GUI
            // pro member with a loaded runtime, so in every other case the sync runs without it.
            return true;
        }
        if (isDatabaseTransitionInProgress()) {
            // Keep sports data refreshed, but leave the restored sources unsynced.
            refreshBossSportsDataIfEligible();
            if (mainLogger != null) {
                mainLogger.write(
                        "Skipping automatic GUI source sync while a database transition is active; " +
                                "restored sources will be loaded without syncing.",
                        LogLevel.INFO);
            }
            // False tells the caller to skip the sync, even though the sports data was just
            // refreshed.
            return false;
        }
        displayingLoadingMessage("Preparing GUI startup source synchronization");
        refreshBossSportsDataIfEligible();
        return true;
    }

    /**
     * Runs the queued startup source sync once no other progress task is running.
     */
    private static void startDeferredGuiStartupSourceSync() {
        final GuiSourceSyncRunner.StartupQueue queue = guiStartupSourceSyncQueue;
        if (queue == null || queue.requests().isEmpty()) {
            guiStartupSourceSyncQueue = null;
            return;
        }
        // While the application is closing or an XC cloud publication is active, the queue is
        // dropped rather than postponed.
        if (shuttingDown
                || xcCloudEditingSuspended.get()
                || xcCloudPublicationInProgress.get()) {
            // Drop the queue while the application is closing or a publication
            // is in progress.
            guiStartupSourceSyncQueue = null;
            return;
        }
        // Retries every 100 ms until no other progress task is running. The PauseTransition
        // callback runs on the JavaFX application thread, and there is no limit on the number of
        // retries.
        if (progressWaitHandler.inProgress()) {
            final PauseTransition retry =
                    new PauseTransition(javafx.util.Duration.millis(100));
            retry.setOnFinished(event -> startDeferredGuiStartupSourceSync());
            retry.play();
            return;
        }
        // The queue is cleared before it is validated, so it is consumed at most once, even when
        // it turns out to be stale.
        guiStartupSourceSyncQueue = null;
        if (!queue.isCurrent()) {
            if (mainLogger != null) {
                mainLogger.write(
                        "Discarding invalidated GUI startup source synchronization queue",
                        LogLevel.INFO);
            }
            return;
        }
        if (!prepareGuiStartupSourceSyncPrerequisites()) return;
        GuiSourceSyncRunner.runBatch(
                queue.requests(),
                "Syncing Startup Sources",
                "Error Syncing Startup Sources",
                "Startup Sources Sync",
                "startup-gui",
                "GUI startup source synchronization");
    }

    /**
     * Reports whether a sports refresh leaves the expected runtime ready; otherwise
     * exact-response prewarm is deferred until sports data is ready.
     */
    private static boolean isSportsRefreshReadyForRuntime(final Database expectedDatabase,
                                                          final EpgManager expectedEpgManager,
                                                          final long expectedGeneration,
                                                          final EpgManager.SportsRefreshResult result,
                                                          final Throwable throwable) {
        // When the sports data is not required, a completed refresh always counts as ready. When
        // it is required, all three checks must pass: the result is ready, the runtime is still
        // the expected database, manager and generation, and the sports data is loaded.
        if (throwable == null && result != null) {
            if (!shouldWaitForBossSportsData()) return true;
            if (result.ready()
                    && isCurrentRuntimeContext(expectedDatabase, expectedEpgManager, expectedGeneration)
                    && isSportsDataLoaded()) {
                return true;
            }
            // Prewarm is deferred only if the runtime is still the expected one. A stale runtime
            // just reports not ready.
            if (isCurrentRuntimeContext(expectedDatabase, expectedEpgManager, expectedGeneration)) {
                deferExactResponsePrewarmUntilSportsReady("runtime-reload");
            }
            return false;
        }
        if (shouldWaitForBossSportsData() && mainLogger != null) {
            deferExactResponsePrewarmUntilSportsReady("runtime-reload");
        }
        // After a failed or empty refresh, the runtime is ready only when the sports data is not
        // required.
        return !shouldWaitForBossSportsData();
    }

    private static void ensureDatabaseSchema() {
        // This does nothing until a database has been loaded.
        if (!databaseLoaded || database == null) {
            return;
        }

        // Each table is created before its columns are added. Each updateTable call gives the
        // table, the column, the type and a default value.
        database.createPrefixTable();
        database.createUserTable();
        database.updateTable("USERS", "emailaddress", "VARCHAR", "");

        database.createSourcesTable();
        database.updateTable("SOURCES", "sourceprefix", "VARCHAR", "");
        database.updateTable("SOURCES", "colordark", "VARCHAR","");
        database.updateTable("SOURCES", "useasprefix", "BOOLEAN","false");
        database.updateTable("SOURCES", "outputvod", "BOOLEAN","false");
        database.updateTable("SOURCES", "outputseries", "BOOLEAN","false");
        database.updateTable("SOURCES", "timezone", "VARCHAR","");

        database.createEpgChannelsTable();
        database.updateTable("EPGCHANNELS", "titleregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "timeregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "timeformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "inputtimezone", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "dateregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "dateformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "outputtimeformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "outputtimezone", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "entryduration", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "channelnameregex", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "channelnamepriority", "VARCHAR","'channelname'");
        database.updateTable("EPGCHANNELS", "outputtitleformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "outputdescformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "nexteventformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "teamdelimiter", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "nexteventdescformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "aftereventformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "noeventformat", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "sportsid", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "leagueid", "VARCHAR","");
        database.updateTable("EPGCHANNELS", "teambased", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "simpleRegexDummy", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "useAmericanLogo", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "useFuzzyMatching", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByDisplayName", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByName", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByAbbreviation", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "matchByLocation", "BOOLEAN","false");
        database.updateTable("EPGCHANNELS", "lastAEDNumber", "INTEGER","0");
        database.updateTable("EPGCHANNELS", "regexFallback", "BOOLEAN", "false");
        database.updateTable("EPGCHANNELS", "lastUpdated", "LONG", "0");
        database.updateTable("EPGCHANNELS", "fallbackId", "VARCHAR", "");
        database.updateTable("EPGCHANNELS", "hoursBack", "INT", "-1");
        database.updateTable("EPGCHANNELS", "afterEvent", "INT", "-1");
        database.updateTable("EPGCHANNELS", "hoursAhead", "INT", "-1");
        database.updateTable("EPGCHANNELS", "normalizeOutput", "BOOLEAN", "false");
        database.updateTable("EPGCHANNELS", "signingOffCutoffHour", "INT", "-1");

        // BOSS Sports tables
        database.createBossSportsTables();
        database.createBossSportsIndexes();

        // AED event cleanup
        database.cleanupExpiredAedEvents();

        database.createBossEpgSourcesTable();
        database.updateTable("EPGSOURCESBOSS",
                "previousHours", "INT", "24");
        database.updateTable("EPGSOURCESBOSS",
                "includeCatchup", "BOOLEAN", "true");

        database.createSettingsTable();

        // Manual sync scheduling tables
        database.createSyncSchedulesTable();
        database.createSyncRunHistoryTable();

        database.createCustomEpgSourcesTable();
        database.updateTable("EPGSOURCESCUSTOM", "maxsyncs", "INT","3");
        database.updateTable("EPGSOURCESCUSTOM", "syncLimitsEnabled", "BOOLEAN","true");
        database.updateTable("EPGSOURCESCUSTOM", "hourstart", "INT","8");
        database.updateTable("EPGSOURCESCUSTOM", "synccount", "INT","0");
        database.updateTable("EPGSOURCESCUSTOM", "previousHours", "INT", "24");
        database.updateTable("EPGSOURCESCUSTOM", "includeCatchup", "BOOLEAN", "true");

        database.createLayoutsTable();
        database.updateLayoutGroupTablesSchema();
        database.updateChannelsTablesSchema();
        database.updateTable("LAYOUTS", "daystokeep", "INT","");
        database.updateTable("LAYOUTS", "epgoverride", "BOOLEAN","");
        database.updateTable("LAYOUTS", "m3uoutputtags", "VARCHAR","");
        database.updateTable("LAYOUTS", "prefergzippedepginm3u", "BOOLEAN", "false");
        database.updateTable("LAYOUTS", "title", "VARCHAR","");
        database.updateTable("LAYOUTS", "description", "VARCHAR","");
        database.updateTable("LAYOUTS", "to_remove", "VARCHAR","");
        database.updateTable("LAYOUTS", "cleanupemptygroupsonsync",
                "BOOLEAN", "false");
        database.updateTable("LAYOUTS", "lastoutputattemptat",
                "BIGINT", "0");
        database.updateTable("LAYOUTS", "lastoutputsuccessat",
                "BIGINT", "0");
        database.updateTable("LAYOUTS", "lastoutputstatus",
                "VARCHAR", "'never'");
        database.updateTable("LAYOUTS", "lastoutputtypes",
                "VARCHAR", "''");
        database.updateTable("LAYOUTS", "lastoutputerror",
                "VARCHAR", "''");


        database.createNewTagsTable();
        // XtreamCodes password persistence.
        database.getXcPasswords().initialize();
        // Keep a verified backup before the XC stream ID migration runs.
        if (database.getXcStreamIds().migrationRequired()) {
            File migrationBackup = getDatabaseBackuper().createVerifiedLocalBackup();
            bossLogger.write("Retained pre-XC-ID-migration backup: "
                    + migrationBackup.getAbsolutePath(), LogLevel.INFO);
        }
        // XtreamCodes stream ID schema.
        database.getXcStreamIds().initialize();
        // The old EPG source table is migrated last, after the new source tables above exist.
        if (database.oldEpgSourceTableExists()) {
            updateEpgSources();
        }
    }

    private static void updateEpgSources() {
        for (EpgSource epgSource :  database.getOldEpgSources()) {
            if (epgSource instanceof EpgSourceCustom) {
                // Custom source IDs below 2000 are moved to the first free ID from 2000 upward.
                // The custom record under the old ID is then updated to the new source.
                if (epgSource.getSourceid() < 2000) {
                    int oldId = epgSource.getSourceid();
                    epgSource.setSourceid(getNewUsageId());
                    database.addNewEpgSource(epgSource);
                    database.updateCustomEpgSource(oldId, epgSource);
                } else {
                    database.addNewEpgSource(epgSource);
                }
            } else {
                database.addNewEpgSource(epgSource);
            }
        }
        // The old table is dropped only after every source has been copied. If a copy throws, this
        // line is not reached.
        database.deleteOldEpgSourcesTable();
    }

    /**
     * Returns the lowest ID in 2000..2999 that no custom EPG source uses. For example, if 2000 and
     * 2001 are taken, it returns 2002. If all 1000 IDs are taken, it returns 4000.
     */
    private static int getNewUsageId() {
        for (int i = 2000; i < 3000; i++) {
            if (database.doesCustomEpgSourceExist(i) == false) {
                return i;
            }
        }
        return 4000;
    }

    public static SourceManager getSourceManager() {
        return activeSourceManager();
    }

    /**
     * Returns the SourceManager for the current runtime context,
     * preferring the thread's no-GUI runtime when one is active.
     */
    private static SourceManager activeSourceManager() {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? sourceManager : runtime.sourceManager;
    }

    private static io.github.mivivia.iptvboss.layouts.LayoutManager activeLayoutManager() {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? layoutManager : runtime.layoutManager;
    }

    /**
     * Returns the EPG manager for this thread: a preloading manager first,
     * then the no-GUI runtime's manager, then the global one.
     */
    private static EpgManager activeEpgManager() {
        // A preloading manager takes precedence over both the no-GUI context and the global
        // manager, for the current thread only.
        final EpgManager preloading = preloadingEpgManager.get();
        if (preloading != null) return preloading;
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? epgManager : runtime.epgManager;
    }

    private static io.github.mivivia.iptvboss.epg.EpgParser activeEpgParser() {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime == null ? epgParser : runtime.epgParser;
    }

    /**
     * The thread-local context wins. Otherwise the context registered for this thread's sync
     * execution database is used, and null means the global managers apply.
     */
    private static NoGuiRuntimeContext activeNoGuiRuntimeContext() {
        final NoGuiRuntimeContext runtime = noGuiRuntimeContext.get();
        if (runtime != null) return runtime;
        final Database executionDatabase = syncExecutionDatabase.get();
        return executionDatabase == null ? null : noGuiRuntimeContexts.get(executionDatabase);
    }

    private static void setActiveSourceManager(SourceManager value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) {
            // Replacing the global source manager discards any queued startup sync, because that
            // queue was collected from the old manager.
            if (sourceManager != value) guiStartupSourceSyncQueue = null;
            sourceManager = value;
        } else {
            runtime.sourceManager = value;
        }
    }

    private static void setActiveLayoutManager(io.github.mivivia.iptvboss.layouts.LayoutManager value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) layoutManager = value; else runtime.layoutManager = value;
    }

    /**
     * Sets the EPG manager of the thread's no-GUI runtime, or the global one
     * when no such runtime is active.
     */
    private static void setActiveEpgManager(EpgManager value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) epgManager = value; else runtime.epgManager = value;
    }

    private static void setActiveEpgParser(io.github.mivivia.iptvboss.epg.EpgParser value) {
        final NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        if (runtime == null) epgParser = value; else runtime.epgParser = value;
    }

    /**
     * Opens an M3U output runtime scope, reusing the installed managers when present
     * or loading layouts and sources from the database otherwise. The returned scope
     * holds the runtime read lock.
     *
     * @throws IllegalStateException if the runtime is incomplete or cannot be loaded
     */
    public static M3uOutputRuntimeScope openDatabaseBackedM3uOutputRuntime() {
        // The write lock is held while the global managers are swapped, so no open scope, which
        // holds the read lock, sees a half-loaded runtime. Every path leaves the method either
        // holding only the read lock (success) or holding nothing (failure).
        m3uOutputRuntimeLock.writeLock().lock();
        boolean downgradedToReadLock = false;
        try {
            SourceManager previousSourceManager = sourceManager;
            LayoutManager previousLayoutManager = layoutManager;
            if (previousSourceManager != null && previousLayoutManager != null) {
                int existingLayoutCount = previousLayoutManager.getLayouts().size();
                int existingSourceCount = previousSourceManager.getSources().size();
                // Layouts with no sources is treated as a broken runtime and rejected rather than
                // handed out. Zero layouts, or any layouts with at least one source, is accepted.
                if (existingLayoutCount > 0 && existingSourceCount == 0) {
                    throw new IllegalStateException(
                            "The installed M3U output runtime is incomplete: layouts="
                                    + existingLayoutCount + ", sources=0");
                }
                // This downgrades the lock: the read lock is taken while the write lock is still
                // held, and only then is the write lock released. ReentrantReadWriteLock allows a
                // downgrade but not an upgrade, so this order cannot be reversed.
                m3uOutputRuntimeLock.readLock().lock();
                m3uOutputRuntimeLock.writeLock().unlock();
                downgradedToReadLock = true;
                return new M3uOutputRuntimeScope(previousSourceManager, previousLayoutManager,
                        previousSourceManager, previousLayoutManager, false);
            }
            if (database == null) {
                throw new IllegalStateException("The XC Server database is unavailable.");
            }
            if (epgManager == null) {
                throw new IllegalStateException("The XC Server EPG manager is unavailable.");
            }
            LayoutManager loadedLayoutManager = new LayoutManager();
            LayoutManager layoutManagerBeforeLoad = layoutManager;
            SourceManager sourceManagerBeforeLoad = sourceManager;
            boolean previousLoadingMessageSuppression =
                    suppressM3uOutputRuntimeLoadingMessages.get();
            try {
                // The new managers are installed globally before loading, because loadLayouts and
                // loadSources fill whatever managers are currently active.
                layoutManager = loadedLayoutManager;
                SourceManager loadedSourceManager = new SourceManager();
                sourceManager = loadedSourceManager;
                suppressM3uOutputRuntimeLoadingMessages.set(true);
                database.loadLayouts();
                database.loadSources(false, true);
                int loadedLayoutCount = loadedLayoutManager.getLayouts().size();
                int loadedSourceCount = loadedSourceManager.getSources().size();
                if (loadedLayoutCount > 0 && loadedSourceCount == 0) {
                    throw new IllegalStateException(
                            "Loaded an incomplete M3U output runtime: layouts="
                                    + loadedLayoutCount + ", sources=0");
                }
                // The suppression flag is restored before the lock downgrade, so it stays set only
                // while this thread is loading.
                suppressM3uOutputRuntimeLoadingMessages.set(previousLoadingMessageSuppression);
                if (mainLogger != null) {
                    mainLogger.write("Loaded database-backed M3U output runtime with layouts="
                            + loadedLayoutCount + " sources=" + loadedSourceCount, LogLevel.INFO);
                }
                // Downgrade without a gap so no writer can replace the managers
                // while the scope is open.
                m3uOutputRuntimeLock.readLock().lock();
                m3uOutputRuntimeLock.writeLock().unlock();
                downgradedToReadLock = true;
                return new M3uOutputRuntimeScope(previousSourceManager, previousLayoutManager,
                        loadedSourceManager, loadedLayoutManager, true);
            } catch (RuntimeException | Error e) {
                suppressM3uOutputRuntimeLoadingMessages.set(previousLoadingMessageSuppression);
                // On any failure, the managers that were installed before the load are put back
                // and the suppression flag is restored, before the error is rethrown unchanged.
                sourceManager = sourceManagerBeforeLoad;
                layoutManager = layoutManagerBeforeLoad;
                if (mainLogger != null) {
                    if (e instanceof Exception) {
                        mainLogger.write((Exception) e, LogLevel.INFO);
                    } else {
                        mainLogger.write("Failed to load database-backed M3U output runtime: "
                                + e.getMessage(), LogLevel.INFO);
                    }
                }
                throw e;
            }
        } finally {
            // After a successful downgrade the write lock has already been released, so releasing
            // it again here would throw.
            if (!downgradedToReadLock) m3uOutputRuntimeLock.writeLock().unlock();
        }
    }

    /**
     * Reports whether loading messages are suppressed for the current thread's
     * M3U output runtime load.
     */
    public static boolean isM3uOutputRuntimeLoadingMessagesSuppressed() {
        return suppressM3uOutputRuntimeLoadingMessages.get();
    }

    /**
     * Holds a read lock on the M3U output runtime from creation until close, so the managers it
     * exposes are not swapped out while output is being written. When loadedFromDatabase is true,
     * the static managers were replaced for this scope and are put back on close.
     */
    public static final class M3uOutputRuntimeScope implements AutoCloseable {
        private final SourceManager previousSourceManager;
        private final LayoutManager previousLayoutManager;
        private final SourceManager loadedSourceManager;
        private final LayoutManager loadedLayoutManager;
        private final boolean loadedFromDatabase;
        private boolean closed;

        private M3uOutputRuntimeScope(SourceManager previousSourceManager,
                                      LayoutManager previousLayoutManager,
                                      SourceManager loadedSourceManager,
                                      LayoutManager loadedLayoutManager,
                                      boolean loadedFromDatabase) {
            this.previousSourceManager = previousSourceManager;
            this.previousLayoutManager = previousLayoutManager;
            this.loadedSourceManager = loadedSourceManager;
            this.loadedLayoutManager = loadedLayoutManager;
            this.loadedFromDatabase = loadedFromDatabase;
        }

        public SourceManager getSourceManager() {
            return loadedSourceManager;
        }

        public LayoutManager getLayoutManager() {
            return loadedLayoutManager;
        }

        @Override
        public void close() {
            // close is idempotent. Only the first call releases the read lock, so a second call
            // cannot unlock a lock this thread no longer holds.
            if (closed) {
                return;
            }
            closed = true;
            // Release the read lock first, then restore the previous managers under the write lock
            m3uOutputRuntimeLock.readLock().unlock();
            // The scope used the managers that were already installed, so there is nothing to
            // restore.
            if (!loadedFromDatabase) {
                return;
            }
            // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, and taking
            // the write lock while still holding the read lock would block forever. That is why
            // the read lock is released first.
            m3uOutputRuntimeLock.writeLock().lock();
            try {
                // Restore only if the installed managers are still the ones this scope loaded. If
                // another scope has since installed its own, this one must not overwrite them.
                if (sourceManager == loadedSourceManager && layoutManager == loadedLayoutManager) {
                    sourceManager = previousSourceManager;
                    layoutManager = previousLayoutManager;
                    if (mainLogger != null) {
                        mainLogger.write("Released database-backed M3U output runtime", LogLevel.INFO);
                    }
                }
            } finally {
                m3uOutputRuntimeLock.writeLock().unlock();
            }
        }
    }

    @FunctionalInterface
    public interface StableDatabaseAction<T> {
        T run() throws Exception;
    }

    public static EpgParser getEpgParser() {
        return activeEpgParser();
    }

    public static EpgManager getEpgManger() {
        return activeEpgManager();
    }

    /**
     * A no-GUI runtime context's writer wins when it has one. Otherwise the shared static writer
     * is returned.
     */
    public static EpgWriter getEpgWriter() {
        NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime != null && runtime.epgWriter != null ? runtime.epgWriter : epgWriter;
    }

    public static M3UWriter getM3UWriter() {
        NoGuiRuntimeContext runtime = activeNoGuiRuntimeContext();
        return runtime != null && runtime.m3uWriter != null ? runtime.m3uWriter : m3uWriter;
    }

    public static boolean isUsingGUI() {
        return usingGUI;
    }

    public static boolean isGuiReady() {
        // True only after the menu bar and root layout exist, not merely when GUI mode is on.
        return usingGUI && bmb != null && layout != null;
    }

    public static void displayingLoadingMessage(String loadingMessage) {
        if (usingGUI && splash != null) {
            splash.setText(loadingMessage);
        } else {
            System.out.println(loadingMessage);
        }
        Logger activeLogger = getMainLogger();
        if (activeLogger != null) {
            activeLogger.write(loadingMessage, LogLevel.INFO);
        }
    }

    public static XCParser getXCParser() {
        return xcParser;
    }

    public static Window getStage() {
        return mainStage;
    }

    public static SourcesGUI getSourceGUIPane() {
        return sourceManagerPane;
    }

    public static ProgressWaitHandler getProgressWaitHandler() {
        // Listeners are set again on every call, so each caller gets a handler wired to this
        // class's callbacks.
        progressWaitHandler.setChangeListener(IPTVBoss::handleProgressOwnershipChange);
        progressWaitHandler.setLifecycleListener(IPTVBoss::logProgressOperationLifecycle);
        return progressWaitHandler;
    }

    private static void logProgressOperationLifecycle(ProgressWaitHandler.OperationSnapshot operation) {
        if (mainLogger == null || operation == null) {
            return;
        }
        mainLogger.write("Progress operation #" + operation.id()
                + " kind=" + operation.operationKind()
                + " state=" + operation.state()
                + " title=" + operation.title()
                + " worker=" + (operation.workerName() == null ? "unknown" : operation.workerName())
                + " ageMs=" + operation.ageMillis()
                + " guiBlocking=" + operation.guiBlocking()
                + " shutdownBlocking=" + operation.shutdownBlocking(), LogLevel.INFO);
    }

    private static void handleProgressOwnershipChange() {
        syncProgressMenuState();
        // The deferred shutdown is started only when a shutdown was requested, is still PENDING,
        // and the GUI is built.
        if (!guiShutdownRequested.get() || guiShutdownState.get() != GuiShutdownState.PENDING || !isGuiReady()) {
            return;
        }
        if (!progressWaitHandler.hasShutdownBlockingOperations()) {
            Runnable start = IPTVBoss::startDeferredGuiShutdown;
            try {
                // startDeferredGuiShutdown must run on the FX thread. Platform.runLater throws if
                // the JavaFX runtime is not running, which the catch absorbs.
                if (Platform.isFxApplicationThread()) {
                    start.run();
                } else {
                    Platform.runLater(start);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void syncProgressMenuState() {
        if (!usingGUI || bmb == null) {
            return;
        }
        Runnable sync = () -> {
            // While the lease-loss overlay is shown, the menu bar is left as the overlay set it.
            if (isXcCloudLeaseLossOverlayActive()) {
                return;
            }
            // The menu is enabled only when no GUI-blocking operation, XC cloud publication or
            // editing suspension is active. Any one of them disables it.
            if (!progressWaitHandler.hasGuiBlockingOperations()
                    && !xcCloudPublicationInProgress.get()
                    && !xcCloudEditingSuspended.get()) {
                bmb.enable();
            } else {
                bmb.disable();
            }
        };
        try {
            if (Platform.isFxApplicationThread()) {
                sync.run();
            } else {
                Platform.runLater(sync);
            }
        } catch (Throwable ignored) {
        }
    }

    public static Database getDatabase() {
        // Returns the thread's sync database when one is set. Otherwise it returns the shared
        // instance.
        Database executionDatabase = syncExecutionDatabase.get();
        return executionDatabase == null ? database : executionDatabase;
    }

    /**
     * The one-element array is returned itself, not copied, so callers share and update the last
     * location through index 0.
     */
    public static String[] getLastFileLocation() {
        return lastFileLocation;
    }

    public static void setDatabase(Database database) {
        databaseStabilityLock.writeLock().lock();
        try {
            // Generation, sports readiness and the startup sync queue are reset only when the
            // instance actually changes. The AED cache is invalidated on every call, even when the
            // same instance is set again.
            if (IPTVBoss.database != database) {
                runtimeGeneration.incrementAndGet();
                invalidateSportsDataReadiness();
                guiStartupSourceSyncQueue = null;
            }
            IPTVBoss.database = database;
            AedResolutionContext.invalidateCache();
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    public static LayoutEditorGUI getLayoutsEditorPane() {
        return layoutEditorPane;
    }

    public static LayoutsGUI getLayoutsGUIPane() {
        return layoutManagerPane;
    }

    public static long getPreviousGUIOpen() {
        return previousGUIOpen;
    }

    public static EpgViewerGUI getEpgViewerPane() {
        return epgViewerGUI;
    }

    public static LogViewerGUI getLogViewer() {
        return logViewerGUI;
    }

    public static DBBackupManager getDatabaseBackuper() {
        return dbBackupManager;
    }

    public static String getStyleSheet() {
        // The stylesheet is resolved lazily, and a null theme falls back to LIGHT.
        if (styleSheet == null) {
            setStyleSheet(theme == null ? Theme.LIGHT : theme);
        }
        return styleSheet;
    }

    public static Theme getTheme() {
        return theme;
    }

    /**
     * Resolves the active IPTVBoss window for JavaFX dialog ownership, falling
     * back to the main stage.
     */
    public static Window getDialogOwner() {
        if (bmb != null) {
            Window owner = bmb.getDialogOwner();
            if (owner != null) {
                return owner;
            }
        }
        return mainStage;
    }

    /**
     * Anchors a JavaFX dialog to the active IPTVBoss window.
     */
    public static void initDialogOwner(Dialog<?> dialog) {
        initDialogOwner(dialog, null);
    }

    /**
     * Anchors a dialog to the supplied IPTVBoss window, or to the active
     * application window when no child-specific owner is available.
     */
    public static void initDialogOwner(Dialog<?> dialog, Window preferredOwner) {
        // A dialog that already has an owner is left alone. A window without a scene is not used
        // as owner.
        if (dialog == null || dialog.getOwner() != null) {
            return;
        }
        Window owner = preferredOwner != null ? preferredOwner : getDialogOwner();
        if (owner == null || owner.getScene() == null) {
            return;
        }
        dialog.initOwner(owner);
    }

    /**
     * Anchors a secondary stage, such as a progress overlay, to the active
     * IPTVBoss window.
     */
    public static void initStageOwner(Stage stage) {
        initStageOwner(stage, null);
    }

    /**
     * Anchors a secondary stage to the supplied owner when possible, or to the
     * active IPTVBoss window when no child-specific owner is available.
     */
    public static void initStageOwner(Stage stage, Window preferredOwner) {
        if (stage == null || stage.getOwner() != null) {
            return;
        }
        Window owner = preferredOwner != null ? preferredOwner : getDialogOwner();
        // A stage cannot own itself, so that case is skipped along with ownerless or sceneless
        // windows.
        if (owner == null || owner == stage || owner.getScene() == null) {
            return;
        }
        stage.initOwner(owner);
    }

    /**
     * Updates the current theme and applies the corresponding stylesheet.
     *
     * @param newTheme the new theme to apply
     */
    public static void updateTheme(Theme newTheme) {
        theme = newTheme;
        // A null theme is stored as LIGHT, so getTheme never returns null after this call.
        if (theme == null) {
            theme = Theme.LIGHT;
        }
        setStyleSheet(theme);
        // Restyling touches live scenes, so it runs on the FX thread for every open window.
        Platform.runLater(() -> {
            for (Window window : Window.getWindows()) {
                Scene scene = window.getScene();
                if (scene == null) {
                    continue;
                }
                scene.getStylesheets().clear();
                scene.getStylesheets().add(styleSheet);
                Parent root = scene.getRoot();
                // A DialogPane root gets the stylesheet on the pane as well as on the scene.
                if (root instanceof DialogPane) {
                    DialogPane dialogPane = (DialogPane) root;
                    dialogPane.getStylesheets().clear();
                    dialogPane.getStylesheets().add(styleSheet);
                }
                Utils.updateIconTheme(scene.getRoot(), theme);
            }
            if (bmb != null) {
                bmb.updateTheme();
            }
        });
    }

    /**
     * Sets the stylesheet path based on the selected theme.
     *
     * @param theme the {@link Theme} to apply
     */
    public static void setStyleSheet(Theme theme) {
        // The resource name is built from the theme's string form. For example, a theme whose
        // toString is LIGHT gives lightmode.css, resolved relative to this class's package. A
        // missing file throws NullPointerException.
        String modeString = theme.toString().toLowerCase() + "mode.css";

        // Get resource with null check
        styleSheet = Objects.requireNonNull(IPTVBoss.class.getResource(modeString)).toExternalForm();
    }

    public static String getDatabaseId() {
        return uuid;
    }

    public static EPGDatabase openEPGDatabase(String dbName) {
        return createEPGDatabase(dbName);
    }

    public static boolean isViewerEpgDatabaseCacheEnabled() {
        return viewerEpgDatabaseCacheEnabled;
    }

    public static void enableViewerEpgDatabaseCache() {
        viewerEpgDatabaseCacheEnabled = true;
    }

    public static void disableViewerEpgDatabaseCache() {
        viewerEpgDatabaseCacheEnabled = false;
        requestCloseViewerEpgDatabases();
    }

    public static void closeViewerEpgDatabasesBlocking() {
        closeViewerEpgDatabasesBlocking("viewer EPG database cache close");
    }

    public static void closeViewerEpgDatabasesBlocking(String reason) {
        viewerEpgDatabaseCacheEnabled = false;
        requestCloseViewerEpgDatabases(reason);
        // Waits at most 15000 ms (15 s). If handles are still in use after that, it returns with
        // them still open.
        awaitViewerEpgDatabasesClosed(15000L);
    }

    public static EPGDatabase acquireViewerEpgDatabase(String dbName) {
        // Returns null when the cache is disabled or the open fails. Every non-null result must be
        // matched by one releaseViewerEpgDatabase call with the same name.
        if (!viewerEpgDatabaseCacheEnabled) {
            return null;
        }
        synchronized (viewerEpgDatabases) {
            ViewerEPGDatabaseHandle handle = viewerEpgDatabases.get(dbName);
            if (handle == null) {
                EPGDatabase database = createEPGDatabase(dbName);
                if (database == null) {
                    return null;
                }
                handle = new ViewerEPGDatabaseHandle(database);
                viewerEpgDatabases.put(dbName, handle);
            }
            handle.activeUses++;
            return handle.database;
        }
    }

    public static void releaseViewerEpgDatabase(String dbName) {
        synchronized (viewerEpgDatabases) {
            ViewerEPGDatabaseHandle handle = viewerEpgDatabases.get(dbName);
            if (handle == null) {
                return;
            }
            // The count never drops below zero, so an unmatched release is harmless.
            if (handle.activeUses > 0) {
                handle.activeUses--;
            }
            // The deferred close happens on the last release after a close request.
            if (handle.activeUses <= 0 && handle.closeRequested) {
                handle.closeForFileOperation("viewer EPG database release");
                viewerEpgDatabases.remove(dbName);
            }
            // Wakes awaitViewerEpgDatabasesClosed so it can recheck whether the map is empty.
            viewerEpgDatabases.notifyAll();
        }
    }

    public static void requestCloseViewerEpgDatabases() {
        requestCloseViewerEpgDatabases("viewer EPG database close request");
    }

    public static void requestCloseViewerEpgDatabases(String reason) {
        synchronized (viewerEpgDatabases) {
            // The loop iterates over a copy because entries are removed during the loop. Handles
            // still in use are only flagged, and their release performs the close.
            for (Map.Entry<String, ViewerEPGDatabaseHandle> entry : new ArrayList<>(viewerEpgDatabases.entrySet())) {
                ViewerEPGDatabaseHandle handle = entry.getValue();
                handle.closeRequested = true;
                if (handle.activeUses <= 0) {
                    handle.closeForFileOperation(reason);
                    viewerEpgDatabases.remove(entry.getKey());
                }
            }
            viewerEpgDatabases.notifyAll();
        }
    }

    private static void awaitViewerEpgDatabasesClosed(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (viewerEpgDatabases) {
            while (!viewerEpgDatabases.isEmpty()) {
                // Each wait is bounded by the remaining time to the deadline, so repeated notifies
                // never extend the total beyond timeoutMs.
                long waitTime = deadline - System.currentTimeMillis();
                if (waitTime <= 0) {
                    break;
                }
                try {
                    viewerEpgDatabases.wait(waitTime);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and waiting stops early.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private static EPGDatabase createEPGDatabase(String dbName) {
        // Plain opens do not attempt stale-lock recovery.
        return createEPGDatabase(dbName, false, "EPG database open");
    }

    private static EPGDatabase createEPGDatabase(String dbName, boolean allowStaleLockRecovery, String reason) {
        try {
            return EPGDatabase.openWithRecovery(dbName, reason, allowStaleLockRecovery);
        } catch (ClassNotFoundException | SQLException e) {
            // On failure the error is shown through errorHandler and null is returned, so callers
            // must handle a null database.
            errorHandler.handleError(new TextFormatter().setVariable("database", dbName).format("errors.sqlErrorName"), new TextFormatter().setVariable("database", dbName).format("errors.sqlErrorMessage"), e);
            return null;
        }
    }

    public static CloudProviderUtil getCloudProviderUtil() {
        return cloudProviderUtil;
    }

    /**
     * Gets the XCCloudSyncCoordinator instance, creating it on first use.
     *
     * @return the XCCloudSyncCoordinator instance
     */
    public static XCCloudSyncCoordinator getXcCloudSyncCoordinator() {
        // Created on first use.
        if (xcCloudSyncCoordinator == null) {
            xcCloudSyncCoordinator = new XCCloudSyncCoordinator();
        }
        return xcCloudSyncCoordinator;
    }

    public static void setCloudProviderUtil(CloudProviderUtil cloudProviderUtil) {
        IPTVBoss.cloudProviderUtil = cloudProviderUtil;
    }

    public static void clearGeneratedCloudLinks() {
        if (layoutManager != null) {
            for (Layout layout : layoutManager.getLayouts()) {
                layout.clearCloudLinks();
                // Each layout and user is written back right away through the shared database
                // field, not the per-thread override.
                database.updateLayout(layout);
            }
        }
        if (sourceManager != null) {
            for (User user : database.getUsers()) {
                user.clearGeneratedLinks();
                database.updateUser(user);
            }
        }
        if (config != null) {
            config.clearCloudLinks();
        }
    }

    public static JavaXMailUtil getJavaXMailUtil() {
        return javaXMailUtil;
    }

    public static void setJavaMailXUtil(JavaXMailUtil newJavaXMailUtil) {
        javaXMailUtil = newJavaXMailUtil;
    }

    /**
     * Gives access to the programmes database.
     * If ProgrammesDatabase is not yet initialized, it will be created in this method.
     *
     * @return The ProgrammesDatabase instance.
     */
    public static ProgrammesDatabase getProgrammesDatabase() {
        // A failed open is logged and leaves the field null. The caller then receives null, and
        // the next call tries to open it again.
        synchronized (programmesDatabaseLock) {
            if (programmesDatabase == null) {
                try {
                    programmesDatabase = ProgrammesDatabase.openWithRecovery(
                            getMainFolder() + "db/programmes", "programmes database open", true);
                    programmesDatabase.createEpgProgrammingTable();
                } catch (ClassNotFoundException | SQLException e) {
                    getMainLogger().write(e, LogLevel.INFO);
                }
            }
            return programmesDatabase;
        }
    }

    /**
     * Runs EPG programme queries while holding the same database access lock as
     * programme writers.
     *
     * @param query callback that reads from the programmes database
     * @param <T> callback result type
     * @return callback result
     */
    public static <T> T withProgrammesDatabase(Function<ProgrammesDatabase, T> query) {
        // The monitor is reentrant, so the nested lock taken by getProgrammesDatabase does not
        // block. The query may receive null if the open failed.
        synchronized (programmesDatabaseLock) {
            return query.apply(getProgrammesDatabase());
        }
    }

    /**
     * Updates the programmes database while holding the programmes database lock.
     */
    public static void updateProgrammesDatabase() {
        synchronized (programmesDatabaseLock) {
            updateProgrammesDatabaseLocked();
        }
    }

    private static void updateProgrammesDatabaseLocked() {
        File oldFile = new File(getMainFolder() + "db/programmes.mv.db");
        File file = new File(getCacheDirectory() + File.separatorChar + "programmes.mv.db");
        // A replacement counts only when the cached file is newer than the last one applied. When
        // none is newer and a database is already open, the method returns without touching
        // anything. With no open database, it reopens the existing file instead.
        boolean replacementAvailable = file.exists() && file.lastModified() > lastProgrammeDatabaseUpdate;
        if (!replacementAvailable && programmesDatabase != null) {
            return;
        }
        // A null resource is allowed in try-with-resources and is simply not closed, so this runs
        // the same with or without an XC server. When present, the scope spans the close, copy and
        // reopen.
        try (XCServingAvailability.Scope changeover = xcServer == null
                ? null
                : xcServer.beginRuntimeChangeover("programmes database replacement")) {
            if (replacementAvailable) {
                // The open database must be closed before its file is overwritten by the copy
                // below.
                closeProgrammesDatabaseForFileOperation("programmes database update");
            }
            if (replacementAvailable) {
                displayingLoadingMessage("Loading New Programmes Database");
                // The timestamp is read before copying but stored only after a successful open. If
                // the open fails, the same cache file still counts as newer and is retried on the
                // next call.
                long replacementTimestamp = file.lastModified();

                try {
                    Files.copy(file.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    try {
                        programmesDatabase = ProgrammesDatabase.openWithRecovery(getMainFolder() + "db/programmes", "programmes database update", true);
                        programmesDatabase.createEpgProgrammingTable();
                        lastProgrammeDatabaseUpdate = replacementTimestamp;
                    } catch (ClassNotFoundException | SQLException e) {
                        mainLogger.write(e, LogLevel.INFO);
                    }
                } catch (IOException e) {
                    // Copy failures propagate as unchecked exceptions, while open failures below
                    // are only logged.
                    throw new RuntimeException(e);
                }
            } else {
                displayingLoadingMessage("Loading Programmes Database");
                try {
                    programmesDatabase = ProgrammesDatabase.openWithRecovery(getMainFolder() + "db/programmes", "programmes database load", true);
                    programmesDatabase.createEpgProgrammingTable();
                } catch (ClassNotFoundException | SQLException e) {
                    mainLogger.write(e, LogLevel.INFO);
                }
            }
        }
    }

    public static LanguageHandler getLanguageHandler() {
        return languageHandler;
    }

    public static void setLanguageHandler(LanguageHandler languageHandler) {
        IPTVBoss.languageHandler = languageHandler;
    }

    public static SchedulingUtil getSchedulingUtil() {
        return schedulingUtil;
    }

    public static XCServer getXCServer() {
        return xcServer;
    }

    public static String getXcFilesPath() {
        return xcFilesPath;
    }

    public static void setXcFilesPath(String xcFilesPath) {
        IPTVBoss.xcFilesPath = xcFilesPath;
    }

    /**
     * An existing server is reused; only the testing flag is applied again.
     */
    public static void startXC(boolean testing) {
        if (xcServer == null) {
            xcServer = new XCServer();
        }
        xcServer.setTestingServer(testing);
    }

    public static void stopXC() {
        if (xcServer != null) {
            xcServer.stopWebserver();
            // Cleared so the next startXC builds a fresh server.
            xcServer = null;
        }
    }

    /**
     * Does nothing when no progress wait is showing.
     */
    public static void sendMessageToProgressWait(String layout) {
        if (progressWaitHandler.getCurrentProgressWait() != null) {
            progressWaitHandler.getCurrentProgressWait().setMessage(layout);
        }
    }

    /**
     * The flag alone is not enough. Readiness holds only for the same database instance and
     * runtime generation it was recorded against, so a database swap or generation change makes it
     * false without clearing the flag.
     */
    public static boolean isSportsDataLoaded() {
        return sportsDataLoaded && sportsDataDatabase != null && sportsDataDatabase == getDatabase()
                && sportsDataRuntimeGeneration == runtimeGeneration.get();
    }

    public static boolean isBossSportsDataAvailableForAedRetry() {
        EpgManager activeEpgManager = getEpgManger();
        return activeEpgManager != null
                && activeEpgManager.isBossSportsDataAvailableForAedRetry(getDatabase(), runtimeGeneration.get());
    }

    public static boolean isAedSportsDataReady() {
        return !shouldWaitForBossSportsData() || isSportsDataLoaded();
    }

    public static boolean awaitAedSportsDataReadyForOutput(String reason) {
        // Cheap checks come first; the blocking barrier wait runs only when sports data is needed
        // and not yet loaded.
        return !shouldWaitForBossSportsData() || isSportsDataLoaded() || awaitBossSportsRefreshBarrier(reason);
    }

    public static AedRefreshCoordinator.TargetRefreshResult refreshManualAedTargets(
            AedRefreshCoordinator.TargetSelection selection,
            String reason,
            AedRefreshSession.ProgressListener listener) {
        return refreshManualAedTargets(selection, reason, listener, null);
    }

    public static AedRefreshCoordinator.TargetRefreshResult refreshManualAedTargets(
            AedRefreshCoordinator.TargetSelection selection,
            String reason,
            AedRefreshSession.ProgressListener listener,
            AedRefreshCoordinator.TargetOperationHandle reservation) {
        // A null or blank reason falls back to a fixed label so logs always carry one.
        String refreshReason = reason != null && !reason.isBlank() ? reason : "manual AED refresh";
        // The barrier callback receives the session's cancellation check, so a cancelled refresh
        // stops waiting for sports data.
        return AedRefreshCoordinator.refreshTargets(
                selection,
                refreshReason,
                cancellationRequested -> awaitBossSportsRefreshBarrierWithRetry(refreshReason, cancellationRequested),
                listener,
                reservation);
    }

    public static AedNoMatchRetryService.RetryResult retryAedAssignmentsAfterSourceSync(String reason) {
        String retryReason = reason != null && !reason.isBlank() ? reason : "source-sync";
        try {
            logNoGuiMemoryUsage("Before AED refresh: " + retryReason);
            sendMessageToProgressWait("Refreshing AEDs");
            if (progressWaitHandler.getCurrentProgressWait() != null) {
                progressWaitHandler.getCurrentProgressWait().setCancelAction(AedRefreshCoordinator::cancelActiveSession);
            }
            if (mainLogger != null) {
                mainLogger.write("Starting post-source-sync AED retry | reason=" + retryReason, LogLevel.INFO);
            }
            AtomicLong lastAedProgressNanos = new AtomicLong();
            AedRefreshSession.ProgressListener progress = value -> {
                long now = System.nanoTime();
                long last = lastAedProgressNanos.get();
                // Updates closer than 250 ms apart (250_000_000 ns) are dropped. The first update
                // (last == 0), any update while waiting for sports data and the final one (visited
                // == total) always get through.
                if (!value.waitingForSports() && last != 0L && now - last < 250_000_000L
                        && value.visited() < value.total()) {
                    return;
                }
                lastAedProgressNanos.set(now);
                String aed = value.currentAed() == null ? "" : " | AED=" + value.currentAed();
                String waiting = value.waitingForSports() ? " | waiting for sports data" : "";
                sendMessageToProgressWait("Refreshing AEDs" + aed + " | visited=" + value.visited()
                        + "/" + value.total() + waiting);
            };
            AedRefreshSession.Result processed = AedRefreshCoordinator.processThroughSportsBarrier(retryReason,
                    () -> awaitBossSportsRefreshBarrierWithRetry(retryReason), progress);
            // The session result is copied field by field into the older retry result shape.
            AedNoMatchRetryService.RetryResult result = new AedNoMatchRetryService.RetryResult(processed.pending(),
                    processed.visited(),
                    processed.fullWindow(), processed.incremental(), processed.matched(), processed.noMatch(),
                    processed.hardNoEvents(), processed.regex(), processed.failed(), processed.status());
            if (mainLogger != null) {
                mainLogger.write("Completed post-source-sync AED retry | reason=" + retryReason
                        + " | eligible=" + result.eligible()
                        + " | matched=" + result.matched()
                        + " | fullWindow=" + result.fullWindowCandidates()
                        + " | incremental=" + result.incrementalCandidates()
                        + " | failures=" + result.failures(), LogLevel.INFO);
            }
            return result;
        } catch (RuntimeException exception) {
            if (mainLogger != null) {
                mainLogger.write("Post-source-sync AED retry failed | reason=" + retryReason, LogLevel.INFO);
                mainLogger.write(exception, LogLevel.INFO);
            }
            // A failure is reported as one failure with all other counts zero.
            return new AedNoMatchRetryService.RetryResult(0, 0, 0, 0, 0, 0, 0, 0, 1, AedRefreshSession.Status.FAILED);
        } finally {
            // Memory usage is logged after both success and failure.
            logNoGuiMemoryUsage("After AED refresh: " + retryReason);
        }
    }

    public static AedNoMatchRetryService.RetryResult resumePendingAedRefresh() {
        return retryAedAssignmentsAfterSourceSync("explicit AED refresh resume");
    }

    public static AedRefreshCoordinator.TargetRefreshResult resumePendingAedRefreshWithSummary() {
        String retryReason = "explicit AED refresh resume";
        try {
            sendMessageToProgressWait("Refreshing AEDs");
            if (progressWaitHandler.getCurrentProgressWait() != null) {
                progressWaitHandler.getCurrentProgressWait()
                        .setCancelAction(AedRefreshCoordinator::cancelActiveSession);
            }
            if (mainLogger != null) {
                mainLogger.write("Starting pending AED refresh | reason=" + retryReason, LogLevel.INFO);
            }
            AtomicLong lastAedProgressNanos = new AtomicLong();
            AedRefreshSession.ProgressListener progress = value -> {
                long now = System.nanoTime();
                long last = lastAedProgressNanos.get();
                if (!value.waitingForSports() && last != 0L && now - last < 250_000_000L
                        && value.visited() < value.total()) {
                    return;
                }
                lastAedProgressNanos.set(now);
                String aed = value.currentAed() == null ? "" : " | AED=" + value.currentAed();
                String waiting = value.waitingForSports() ? " | waiting for sports data" : "";
                sendMessageToProgressWait("Refreshing AEDs" + aed + " | visited=" + value.visited()
                        + "/" + value.total() + waiting);
            };
            return AedRefreshCoordinator.processPendingThroughSportsBarrier(retryReason,
                    () -> awaitBossSportsRefreshBarrierWithRetry(retryReason), progress);
        } catch (RuntimeException exception) {
            if (mainLogger != null) {
                mainLogger.write("Pending AED refresh failed | reason=" + retryReason, LogLevel.INFO);
                mainLogger.write(exception, LogLevel.INFO);
            }
            // A failure comes back with an empty selection and zero counts.
            return AedRefreshCoordinator.TargetRefreshResult.failed(
                    new AedRefreshCoordinator.TargetSelection(List.of(), 0, 0, 0, 0, 0), 0, 0, 0);
        }
    }

    /**
     * Waits once on the barrier, then makes a single blocking load with a 60 000 ms timeout.
     */
    private static boolean awaitBossSportsRefreshBarrierWithRetry(String reason) {
        if (!shouldWaitForBossSportsData() || isSportsDataLoaded()) {
            return true;
        }
        if (awaitBossSportsRefreshBarrier(reason + " initial attempt")) {
            return true;
        }
        if (mainLogger != null) {
            mainLogger.write("Retrying Boss Sports refresh once before AED refresh | reason=" + reason, LogLevel.INFO);
        }
        return getEpgManger() != null && getEpgManger().loadBossSportsDataBlocking(false, 60_000L);
    }

    /**
     * This is the cancellable form. Cancellation is checked before each step, and the retry future
     * is polled in 250 ms slices so a cancel is noticed within about that long. The 60 s deadline
     * is only checked after a slice times out. With a null supplier, the loop ends only on a
     * result, an error or the deadline.
     */
    static boolean awaitBossSportsRefreshBarrierWithRetry(String reason, BooleanSupplier cancellationRequested) {
        if (!shouldWaitForBossSportsData() || isSportsDataLoaded()) {
            return true;
        }
        if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            return false;
        }
        if (awaitBossSportsRefreshBarrier(reason + " initial attempt", cancellationRequested)) {
            return true;
        }
        if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            return false;
        }
        if (mainLogger != null) {
            mainLogger.write("Retrying Boss Sports refresh once before AED refresh | reason=" + reason, LogLevel.INFO);
        }
        if (getEpgManger() == null) {
            return false;
        }
        CompletableFuture<EpgManager.SportsRefreshResult> retry = refreshBossSportsDataIfEligible();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (cancellationRequested == null || !cancellationRequested.getAsBoolean()) {
            try {
                EpgManager.SportsRefreshResult result = retry.get(250, TimeUnit.MILLISECONDS);
                // A ready result is not trusted alone; readiness must still hold for the current
                // database and generation.
                return result != null && result.ready() && isSportsDataLoaded();
            } catch (TimeoutException ignored) {
                if (System.nanoTime() >= deadline) {
                    return false;
                }
            } catch (InterruptedException exception) {
                // The interrupt flag is restored so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                return false;
            } catch (ExecutionException | RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    public static void deferExactResponsePrewarmUntilSportsReady(String reason) {
        if (!shouldWaitForBossSportsData() || shuttingDown) {
            return;
        }
        String deferredReason = reason != null && !reason.isBlank() ? reason : "sports-data-not-ready";
        // compareAndSet keeps the first reason and logs only once. Later calls still trigger a
        // refresh below.
        if (deferredExactResponsePrewarmReason.compareAndSet(null, deferredReason) && mainLogger != null) {
            mainLogger.write("Deferring exact XC response prewarm until Boss Sports data is ready | reason="
                    + deferredReason, LogLevel.INFO);
        }
        refreshBossSportsDataIfEligible();
    }

    /**
     * Readiness is bound to whatever database and generation are current at the moment of the
     * call.
     */
    public static void setSportsDataLoaded(boolean sportsDataLoaded) {
        IPTVBoss.sportsDataLoaded = sportsDataLoaded;
        if (sportsDataLoaded) {
            sportsDataDatabase = getDatabase();
            sportsDataRuntimeGeneration = runtimeGeneration.get();
        } else {
            invalidateSportsDataReadiness();
        }
    }

    /**
     * A completion for an older database or generation is ignored, so a late result cannot mark
     * the new runtime ready. A clear only takes effect when it matches the recorded pair, so a
     * stale clear cannot wipe newer readiness.
     */
    public static void setSportsDataLoaded(boolean sportsDataLoaded,
                                           io.github.mivivia.iptvboss.database.Database database,
                                           long generation) {
        if (sportsDataLoaded) {
            if (database == null || database != getDatabase() || generation != runtimeGeneration.get()) {
                return;
            }
            IPTVBoss.sportsDataLoaded = true;
            sportsDataDatabase = database;
            sportsDataRuntimeGeneration = generation;
        } else if (sportsDataDatabase == database && sportsDataRuntimeGeneration == generation) {
            invalidateSportsDataReadiness();
        }
    }

    public static boolean isGuiStartupSourceSyncAllowed() {
        return guiStartupSourceSyncAllowed;
    }

    public static long getRuntimeGeneration() {
        return runtimeGeneration.get();
    }

    public static boolean isCurrentRuntimeGeneration(long generation) {
        return runtimeGeneration.get() == generation;
    }

    private static void invalidateSportsDataReadiness() {
        sportsDataLoaded = false;
        sportsDataDatabase = null;
        sportsDataRuntimeGeneration = Long.MIN_VALUE;
    }

    /**
     * Uses identity comparisons, and always fails while a database transition is running.
     */
    public static boolean isCurrentRuntimeContext(io.github.mivivia.iptvboss.database.Database expectedDatabase,
                                                  EpgManager expectedEpgManager,
                                                  long generation) {
        return expectedDatabase != null
                && expectedEpgManager != null
                && !isDatabaseTransitionInProgress()
                && isCurrentRuntimeGeneration(generation)
                && getEpgManger() == expectedEpgManager
                && getDatabase() == expectedDatabase;
    }

    /**
     * Sets a per-thread execution database for the action and restores the previous one
     * afterwards, even if the action throws. Nested calls unwind correctly. A null database clears
     * the override for the duration.
     */
    public static <T> T withExecutionDatabase(io.github.mivivia.iptvboss.database.Database executionDatabase,
                                              Supplier<T> action) {
        Objects.requireNonNull(action, "action");
        io.github.mivivia.iptvboss.database.Database previous = syncExecutionDatabase.get();
        if (executionDatabase == null) {
            syncExecutionDatabase.remove();
        } else {
            syncExecutionDatabase.set(executionDatabase);
        }
        try {
            return action.get();
        } finally {
            // remove() rather than set(null), so no entry is left on pooled threads.
            if (previous == null) {
                syncExecutionDatabase.remove();
            } else {
                syncExecutionDatabase.set(previous);
            }
        }
    }

    /**
     * Only a successful cloud backup with cloud sync enabled and a Dropbox or Google Drive
     * provider qualifies.
     */
    static boolean shouldNotifyExternalCloudReload(Utils.BackupDatabaseResult backupDatabaseResult,
                                                   io.github.mivivia.iptvboss.utils.DatabaseSyncProvider databaseSyncProvider) {
        return backupDatabaseResult != null
                && backupDatabaseResult.cloudSyncEnabled()
                && backupDatabaseResult.cloudBackupOutcome() == Utils.CloudBackupOutcome.SUCCESS
                && (databaseSyncProvider == io.github.mivivia.iptvboss.utils.DatabaseSyncProvider.DROPBOX
                || databaseSyncProvider == io.github.mivivia.iptvboss.utils.DatabaseSyncProvider.GOOGLE_DRIVE);
    }

    public static boolean isDatabaseTransitionInProgress() {
        return databaseTransitionInProgress.get();
    }

    public static DatabaseRestoreState getDatabaseRestoreState() {
        return databaseRestoreState.get();
    }

    /**
     * RECOVERY_REQUIRED counts as in progress here.
     */
    public static boolean isDatabaseRestoreInProgress() {
        DatabaseRestoreState state = databaseRestoreState.get();
        return state != DatabaseRestoreState.IDLE
                && state != DatabaseRestoreState.SUCCEEDED
                && state != DatabaseRestoreState.FAILED;
    }

    public static boolean isDatabaseRestoreRecoveryRequired() {
        return databaseRestoreState.get() == DatabaseRestoreState.RECOVERY_REQUIRED;
    }

    /**
     * Once set, RECOVERY_REQUIRED makes beginDatabaseRestore reject every new restore.
     */
    public static void markDatabaseRestoreRecoveryRequired(String reason) {
        finishDatabaseRestore(true, reason);
    }

    private static void beginDatabaseRestore(String reason,
                                             boolean adminRestoreReservationAlreadyHeld) {
        DatabaseRestoreState current;
        // The compare-and-set loop makes claiming DRAINING atomic, so two concurrent callers
        // cannot both pass the state check.
        do {
            current = databaseRestoreState.get();
            if (current != DatabaseRestoreState.IDLE
                    && current != DatabaseRestoreState.SUCCEEDED
                    && current != DatabaseRestoreState.FAILED) {
                throw new DBBackupManager.RestoreException(
                        "Another database restore is already in progress.", false);
            }
        } while (!databaseRestoreState.compareAndSet(current, DatabaseRestoreState.DRAINING));
        DatabaseRestoreState previousState = current;
        try {
            awaitDatabaseRestoreAdmission(reason, adminRestoreReservationAlreadyHeld);
        } catch (RuntimeException admissionFailure) {
            // Moving to FAILED on admission failure lets a later restore begin.
            setDatabaseRestoreState(DatabaseRestoreState.FAILED, reason + " admission failed");
            throw admissionFailure;
        }
        if (mainLogger != null) {
            mainLogger.write("Database restore admitted | reason=" + reason
                    + " | previousState=" + previousState, LogLevel.INFO);
        }
    }

    private static void awaitDatabaseRestoreAdmission(String reason,
                                                      boolean adminRestoreReservationAlreadyHeld) {
        // The field is read once so a concurrent stopXC cannot null it mid-check. With no server
        // there is nothing to drain.
        XCServer server = xcServer;
        if (server == null) {
            return;
        }
        // A caller that already holds the admin restore reservation skips the queued restore and
        // reload checks, since those reflect its own reservation.
        if (!adminRestoreReservationAlreadyHeld && server.hasAdminRestoreQueued()) {
            throw new DBBackupManager.RestoreException(
                    "Another restore is already admitted by the XC admin coordinator.", false);
        }
        if (!adminRestoreReservationAlreadyHeld && server.hasAdminReloadQueued()) {
            throw new DBBackupManager.RestoreException(
                    "A database reload is already admitted by the XC admin coordinator.", false);
        }
        if (getNoGuiRunning()) {
            throw new DBBackupManager.RestoreException(
                    "A database sync is already admitted and must finish before restore.", false);
        }

        // Polls every 50 ms for up to 30 s for queued admin mutations to drain. A timeout or an
        // interrupt leaves the state for beginDatabaseRestore to mark FAILED.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (server.hasAdminMutationQueued()) {
            if (System.nanoTime() >= deadline) {
                throw new DBBackupManager.RestoreException(
                        "Timed out draining an admitted admin mutation before restore.", false);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DBBackupManager.RestoreException(
                        "Restore admission was interrupted while draining admin mutations.", e, false);
            }
        }
        if (mainLogger != null) {
            mainLogger.write("Database restore mutation admission drained | reason=" + reason, LogLevel.INFO);
        }
    }

    private static void setDatabaseRestoreState(DatabaseRestoreState state, String reason) {
        // A plain set, not compare-and-set; callers must already own the restore.
        databaseRestoreState.set(state);
        if (mainLogger != null) {
            mainLogger.write("Database restore state | state=" + state
                    + " | reason=" + reason, LogLevel.INFO);
        }
    }

    private static void finishDatabaseRestore(boolean recoveryRequired, String reason) {
        // A normal finish returns to IDLE, not SUCCEEDED.
        setDatabaseRestoreState(
                recoveryRequired ? DatabaseRestoreState.RECOVERY_REQUIRED : DatabaseRestoreState.IDLE,
                reason);
    }

    public static void runDatabaseTransition(String reason, Runnable action) {
        // Only one transition runs at a time; a call made from inside a running transition
        // runs its action directly.
        synchronized (databaseTransitionLock) {
            // The flag is set and cleared only while this monitor is held. Other threads therefore
            // always see false here, and only a nested call on the owning thread takes the direct
            // path.
            boolean transitionOwner = !databaseTransitionInProgress.get();
            if (!transitionOwner) {
                action.run();
                return;
            }
            // The write lock waits for every withStableDatabase reader to finish. A
            // ReentrantReadWriteLock cannot upgrade a read lock, so calling this from inside
            // withStableDatabase on the same thread blocks forever.
            databaseStabilityLock.writeLock().lock();
            long transitionStarted = System.nanoTime();
            boolean succeeded = false;
            // A null resource is allowed; its close is skipped. The changeover scope is closed
            // before the finally block runs, so serving resumes before the outcome is logged and
            // the write lock is released.
            try (XCServingAvailability.Scope ignored = xcServer == null ? null : xcServer.beginRuntimeChangeover(reason)) {
                // The flag is set inside the try so the finally always clears it and releases the
                // write lock, even when beginRuntimeChangeover or anything later throws.
                databaseTransitionInProgress.set(true);
                // Bumping the generation lets work that captured the old value detect that a
                // transition happened in between, as the startup task does with
                // isCurrentRuntimeGeneration.
                runtimeGeneration.incrementAndGet();
                invalidateSportsDataReadiness();
                if (mainLogger != null) {
                    mainLogger.write("Starting database transition: " + reason, LogLevel.INFO);
                }
                logRuntimePools("database-transition", "started", transitionStarted);
                // If writes are still running after 30,000 ms this throws before the action runs.
                // The finally still logs "failed", clears the flag and releases the lock, and the
                // exception reaches the caller.
                awaitDatabaseTransitionQuiescence(reason);
                DatabasePoolDiagnostics.during("database-transition", action);
                succeeded = true;
            } finally {
                try {
                    logRuntimePools("database-transition", succeeded ? "succeeded" : "failed", transitionStarted);
                    databaseTransitionInProgress.set(false);
                    if (mainLogger != null) {
                        mainLogger.write("Finished database transition: " + reason
                                + " | run=" + currentSyncRunId
                                + " | elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - transitionStarted), LogLevel.INFO);
                    }
                    // This runs after the in-progress flag is cleared but before the write lock is
                    // released. The nested try ensures the unlock happens even if logging or the
                    // flush throws.
                    flushPendingBossSportsRefresh();
                } finally {
                    databaseStabilityLock.writeLock().unlock();
                }
            }
        }
    }

    /**
     * The read lock is reentrant and shared, so stable actions can run concurrently and nest. They
     * only exclude runDatabaseTransition.
     */
    public static <T> T withStableDatabase(StableDatabaseAction<T> action) throws Exception {
        // Holds the shared lock so no database transition can run while the action executes.
        databaseStabilityLock.readLock().lock();
        try {
            return action.run();
        } finally {
            databaseStabilityLock.readLock().unlock();
        }
    }

    private static void awaitDatabaseTransitionQuiescence(String reason) {
        if (getEpgManger() != null
                && !getEpgManger().awaitBossSportsDatabaseWrites(reason, 30_000L)) {
            throw new IllegalStateException("Database transition quiescence timed out: " + reason);
        }
    }

    private static void flushPendingBossSportsRefresh() {
        CompletableFuture<EpgManager.SportsRefreshResult> waitingFuture;
        synchronized (pendingBossSportsRefreshLock) {
            // The compare-and-set under the lock lets exactly one caller take the pending future.
            // Later callers find the flag false and return.
            if (!pendingBossSportsRefresh.compareAndSet(true, false)) {
                return;
            }
            waitingFuture = pendingBossSportsRefreshFuture;
            pendingBossSportsRefreshFuture = null;
        }
        // A waiting future is always completed: notReady during shutdown, failed when the refresh
        // throws or yields null, otherwise with the refresh result.
        if (shuttingDown) {
            if (waitingFuture != null) {
                waitingFuture.complete(EpgManager.SportsRefreshResult.notReady(
                        getRuntimeGeneration(),
                        getDatabase()));
            }
            return;
        }
        CompletableFuture<EpgManager.SportsRefreshResult> refresh = refreshBossSportsDataIfEligible();
        refresh.whenComplete((result, throwable) -> {
            if (waitingFuture == null) {
                return;
            }
            if (throwable == null && result != null) {
                waitingFuture.complete(result);
            } else {
                waitingFuture.complete(EpgManager.SportsRefreshResult.failed(
                        getRuntimeGeneration(),
                        getDatabase()));
            }
        });
    }

    public static List<String> getVsSports() {
        return vsSports;
    }

    public static Logger getMainLogger() {
        // A sync thread can install its own logger in the thread-local; every other thread gets
        // the main logger, which may be null before startup sets it.
        Logger executionLogger = syncExecutionLogger.get();
        return executionLogger == null ? mainLogger : executionLogger;
    }

    public static String getDbPath() {
        return dbPath;
    }

    public static boolean getNoGuiRunning() {
        // An active in-process sync always counts as running; otherwise the NoGUI marker decides.
        if (isInternalSyncActive()) {
            noGuiRunning = true;
            return true;
        }
        NoGuiMarkerManager.Inspection inspection = inspectNoGuiMarker();
        boolean markerPresent = inspection.blocksLaunch();
        if (markerPresent
                && !Objects.equals(lastNoGuiMarkerDiagnostic, inspection.detail())) {
            logNoGuiMarker("NoGUI launch blocked: " + inspection.detail());
            lastNoGuiMarkerDiagnostic = inspection.detail();
        } else if (!markerPresent) {
            lastNoGuiMarkerDiagnostic = null;
        }
        if (markerPresent) {
            // A visible marker replaces the launch grace deadline.
            noGuiLaunchPendingUntilMillis = 0L;
            noGuiRunning = true;
            return true;
        }
        // With no marker, only a pending launch inside its grace window keeps this true.
        if (!noGuiRunning) {
            noGuiLaunchPendingUntilMillis = 0L;
            return false;
        }
        // Within the launch grace period a just-started NoGUI process counts as running
        // even before its marker is seen.
        if (System.currentTimeMillis() <= noGuiLaunchPendingUntilMillis) {
            return true;
        }
        noGuiRunning = false;
        noGuiLaunchPendingUntilMillis = 0L;
        return false;
    }

    public static boolean hasSyncLock() {
        return syncLock;
    }

    public static void setNoGuiRunning(boolean b) {
        // Setting true here sets no deadline. Without a marker or an internal sync, the next
        // getNoGuiRunning call finds the deadline already passed and resets the flag to false.
        noGuiRunning = b;
        if (!b) {
            noGuiLaunchPendingUntilMillis = 0L;
        }
    }

    public static void refreshNoGuiRunningState() {
        setNoGuiRunning(isInternalSyncActive() || inspectNoGuiMarker().blocksLaunch());
    }

    public static boolean isInternalSyncActive() {
        return xcServer != null && xcServer.getBackgroundSyncCoordinator().isActive();
    }

    private static void markNoGuiLaunchPending() {
        noGuiRunning = true;
        // Example: a launch at 1,000,000 ms counts as running until 1,030,000 ms, even if no
        // marker appears.
        noGuiLaunchPendingUntilMillis = System.currentTimeMillis() + NOGUI_LAUNCH_PENDING_GRACE_MILLIS;
    }

    public record NoGuiStatus(String state, String label, String message) {}
    private static final ObjectProperty<NoGuiStatus> noGuiStatusProperty =
            new SimpleObjectProperty<>(new NoGuiStatus("IDLE", "NoGUI idle", ""));

    public static ObjectProperty<NoGuiStatus> getNoGuiStatusProperty() {
        return noGuiStatusProperty;
    }

    public static NoGuiStatus getNoGuiStatus() {
        boolean internal = isInternalSyncActive();
        NoGuiMarkerManager.Inspection inspection = inspectNoGuiMarker();
        // IDLE requires both no internal sync and an absent marker. Any marker state other than
        // ACTIVE without an internal sync needs user attention.
        if (!internal && inspection.state() == NoGuiMarkerManager.State.ABSENT) {
            return new NoGuiStatus("IDLE", "NoGUI idle", "");
        }
        if (!internal && inspection.state() != NoGuiMarkerManager.State.ACTIVE) {
            return new NoGuiStatus("NEEDS_ATTENTION", "NoGUI status needs attention",
                    "IPTVBoss cannot verify whether a previous background sync is still running. "
                            + "New syncs are blocked. Use Force Clear NoGUI Status only after verifying "
                            + "it has stopped. Details: " + inspection.detail()
                            + (killFileExists() ? ". " + Utils.noGuiCancellationMessage() : ""));
        }
        // The status is ACTIVE unless a kill file exists or the in-process sync has been asked to
        // cancel.
        if (!killFileExists() && (!internal || !getXCServer().getBackgroundSyncCoordinator().isCancellationRequested())) {
            return new NoGuiStatus("ACTIVE", "NoGUI active", "A NoGUI owner is active.");
        }
        // Cancellation was requested; report whether the last termination attempt went wrong.
        if (Utils.getLastNoGuiTerminationResult() == Utils.NoGuiTerminationResult.TIMED_OUT
                || Utils.getLastNoGuiTerminationResult() == Utils.NoGuiTerminationResult.FAILED) {
            return new NoGuiStatus("CANCELLATION_NEEDS_ATTENTION", "NoGUI cancellation needs attention",
                    Utils.noGuiCancellationMessage());
        }
        return new NoGuiStatus("CANCELLING", "NoGUI cancellation requested",
                Utils.noGuiCancellationMessage());
    }

    public static boolean canForceClearNoGuiStatus() {
        return !isInternalSyncActive() && inspectNoGuiMarker().canForceClear();
    }

    static NoGuiMarkerManager.Inspection forceClearNoGuiStatus(String recoveryToken) {
        // dbFolder must be set, since Path.of rejects null. The manager re-checks
        // isInternalSyncActive itself, so a sync that starts after the dialog still stops the
        // clear.
        return new NoGuiMarkerManager(Path.of(dbFolder), IPTVBoss::logNoGuiMarker)
                .forceClear(recoveryToken, IPTVBoss::isInternalSyncActive);
    }

    public static boolean showForceClearNoGuiStatus(Window owner) {
        NoGuiMarkerManager.Inspection inspection = inspectNoGuiMarker();
        if (isInternalSyncActive() || !inspection.canForceClear()) {
            showNoGuiRecoveryFailure(owner, "Saved status cannot be force cleared: " + inspection.detail());
            return false;
        }
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        initDialogOwner(confirmation, owner);
        confirmation.setTitle("Force Clear NoGUI Status");
        confirmation.setHeaderText("Clear the saved background sync status?");
        confirmation.setContentText("Only continue if you have verified the previous background sync "
                + "has stopped, including on other machines or containers sharing this data folder. "
                + "Clearing its saved status does not terminate the process. A new sync could overlap "
                + "with one still running.");
        confirmation.getDialogPane().getStylesheets().add(getStyleSheet());
        ButtonType clear = new ButtonType("Force Clear", ButtonBar.ButtonData.OK_DONE);
        confirmation.getButtonTypes().setAll(clear, ButtonType.CANCEL);
        ((Button) confirmation.getDialogPane().lookupButton(clear)).setDefaultButton(false);
        ((Button) confirmation.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        // Closing the dialog counts as Cancel, and Cancel is the default button, so pressing Enter
        // does not clear the status.
        if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != clear) {
            return false;
        }
        // The token comes from the inspection the user confirmed, not from a fresh inspection.
        NoGuiMarkerManager.Inspection result = forceClearNoGuiStatus(inspection.recoveryToken());
        if (result.blocksLaunch()) {
            showNoGuiRecoveryFailure(owner, result.detail());
            return false;
        }
        Utils.clearNoGuiTerminationResult();
        refreshNoGuiRunningState();
        // The properties are set directly, so this method must run on the JavaFX application
        // thread, as the showAndWait calls also require.
        noGuiStatusProperty.set(getNoGuiStatus());
        noGuiRunningProperty.set(noGuiRunning);
        return true;
    }

    private static void showNoGuiRecoveryFailure(Window owner, String detail) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        initDialogOwner(alert, owner);
        alert.setTitle("NoGUI recovery");
        alert.setHeaderText("NoGUI status could not be cleared");
        alert.setContentText(detail);
        alert.showAndWait();
    }

    public static BooleanProperty getNoGuiRunningProperty() {
        return noGuiRunningProperty;
    }

    @Override
    public void start(Stage primaryStage) {
        // The rest of startup runs only through this callback, after the update check.
        StartupUpdates.beforeLoad(primaryStage, guiStartupArgs, getHostServices(),
                () -> startAfterUpdateCheck(primaryStage));
    }

    private void startAfterUpdateCheck(Stage primaryStage) {
        WindowBoundsUtil.installAutomaticClamping();
        AtomicBoolean forceSyncLockReset = new AtomicBoolean(false);

        if (alreadyRunning) {
            Dialog<ButtonType> dialog = new Dialog<>();
            initDialogOwner(dialog, primaryStage);
            dialog.getDialogPane().getStylesheets().add(getStyleSheet());
            dialog.setTitle("IPTVBoss");
            dialog.setHeaderText("IPTVBoss is already running");

            Text text = new Text("IPTVBoss is already running. Please close the other instance before starting a new one. " +
                    "If you are sure no other instances of IPTVBoss, click the \"Unlock\" button below." +
                    "\n\nOtherwise press \"Exit\".");
            text.setWrappingWidth(400.0);
            VBox content = new VBox(text);
            content.setMaxWidth(400.0);
            dialog.getDialogPane().setContent(content);
            dialog.setWidth(400.0);

            ButtonType unlockButtonType = new ButtonType("Unlock", ButtonBar.ButtonData.OK_DONE);
            ButtonType okButtonType = new ButtonType("EXIT", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().addAll(unlockButtonType, okButtonType);

            // JavaFX maps a window close to the CANCEL_CLOSE button, so closing this dialog exits
            // like EXIT.
            dialog.showAndWait().ifPresent(response -> {
                if(response == unlockButtonType) {
                    deleteLockFile();
                    alreadyRunning = false;
                } else {
                    System.exit(0);
                }
            });
        }

        LockRecord localUserManagementLock = sharedWriteLockManager.readLocalUserManagementLock().orElse(null);
        if (localUserManagementLock != null) {
            Dialog<ButtonType> dialog = new Dialog<>();
            initDialogOwner(dialog, primaryStage);
            dialog.getDialogPane().getStylesheets().add(getStyleSheet());
            dialog.setTitle("IPTVBoss");
            dialog.setHeaderText("User Management is locked");

            Text text = new Text("IPTVBoss XC Server is currently modifying users."
                    + "\n\nOperation: " + localUserManagementLock.safeOperation()
                    + "\nHost: " + localUserManagementLock.safeHost()
                    + "\n\nPlease wait for the XC Server operation to complete before opening the GUI.");
            text.setWrappingWidth(400.0);
            VBox content = new VBox(text);
            content.setMaxWidth(400.0);
            dialog.getDialogPane().setContent(content);
            dialog.setWidth(420.0);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dialog.showAndWait();
            // The application exits whichever way this dialog is closed.
            System.exit(0);
        }

        boolean continueWithUnverifiedNoGui = false;
        // This loop repeats until the status leaves NEEDS_ATTENTION or the user picks an action. A
        // dismissed dialog counts as Cancel and exits.
        while (getNoGuiRunning() && "NEEDS_ATTENTION".equals(getNoGuiStatus().state())) {
            Alert recovery = new Alert(Alert.AlertType.WARNING);
            initDialogOwner(recovery, primaryStage);
            recovery.setTitle("IPTVBoss");
            recovery.setHeaderText("Previous background sync status is uncertain");
            recovery.setContentText(getNoGuiStatus().message());
            ButtonType clear = new ButtonType("Force Clear NoGUI Status…");
            ButtonType continueGui = new ButtonType("Continue to GUI");
            recovery.getButtonTypes().setAll(clear, continueGui, ButtonType.CANCEL);
            // Force Clear is disabled while an internal sync runs or the marker does not allow
            // clearing.
            recovery.getDialogPane().lookupButton(clear).setDisable(!canForceClearNoGuiStatus());
            ButtonType choice = recovery.showAndWait().orElse(ButtonType.CANCEL);
            if (choice == clear) {
                // Ask again if the status could not be cleared.
                if (showForceClearNoGuiStatus(primaryStage)) {
                    break;
                }
                continue;
            }
            if (choice == continueGui) {
                // Continuing also skips the NoGUI running dialog below and resets the sync lock
                // once loading starts.
                continueWithUnverifiedNoGui = true;
                createLockFile();
                forceSyncLockReset.set(true);
                break;
            }
            System.exit(0);
            return;
        }

        // This dialog is reached only when NoGUI is still seen as running. Closing it counts as
        // EXIT.
        if (!continueWithUnverifiedNoGui && getNoGuiRunning()) {
            Dialog<ButtonType> dialog = new Dialog<>();
            initDialogOwner(dialog, primaryStage);
            dialog.getDialogPane().getStylesheets().add(getStyleSheet());
            dialog.setTitle("IPTVBoss");
            dialog.setHeaderText("IPTVBoss NoGUI is running");

            Text text = new Text("IPTVBoss NoGUI is running. How would you like to continue?"
                    + "\n\nEnd NoGUI - End the NoGUI Task and continue with the GUI"
                    + "\nPostpone - Continue with the GUI and postpone the NoGUI task until GUI Closes"
                    + "\nExit to System - Exit the GUI and allow NoGUI to continue running");
            text.setWrappingWidth(400.0);
            VBox content = new VBox(text);
            content.setMaxWidth(400.0);
            dialog.getDialogPane().setContent(content);
            dialog.setWidth(400.0);

            ButtonType endNoGuiButtonType = new ButtonType("End NoGUI", ButtonBar.ButtonData.OK_DONE);
            ButtonType postponeButtonType = new ButtonType("Postpone NoGUI", ButtonBar.ButtonData.OK_DONE);
            ButtonType exitButtonType = new ButtonType("EXIT", ButtonBar.ButtonData.CANCEL_CLOSE);

            dialog.getDialogPane().getButtonTypes().addAll(endNoGuiButtonType, postponeButtonType, exitButtonType);

            dialog.showAndWait().ifPresent(response -> {
                if(response == endNoGuiButtonType) {
                    forceSyncLockReset.set(true);
                    // The kill runnable runs synchronously on the JavaFX thread before the splash
                    // is created.
                    Runnable runnable = Utils.getKillNoGUIRunnable(() -> {});
                    runnable.run();
                } else if(response == postponeButtonType) {
                    forceSyncLockReset.set(true);
                    createLockFile();
                } else {
                    System.exit(0);
                }
            });
        }

        splash = new SplashScreen();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                try {
                    // Load data in the background while the splash is shown
                    usingGUI = true;
                    clearGuiBackupDirty();
                    loadStartup();
                    // A database that still won't load leaves settings and authorization unread:
                    // the window opens on the default settings, checked as any start is, and shows
                    // the CorruptedDatabase notice.
                    if (databaseFailure) {
                        if (config == null) config = new Config(database);
                        isIPTVBossProMember();
                    }
                    // valueOf throws if the configured theme name matches no Theme constant. The
                    // exception is wrapped below and fails the task.
                    theme = Theme.valueOf(config.getTheme());
                    setStyleSheet(theme);

                    // The lock reset waits until loadStartup has run, so it uses the loaded
                    // startup state.
                    if (forceSyncLockReset.get()) {
                        resetLockFile();
                    }

                    // The generation is captured before the sync check. If a database transition
                    // runs meanwhile, load and the sports refresh are skipped.
                    long runtimeGenerationBeforeSyncCheck = getRuntimeGeneration();
                    checkSyncStatus(false, false);

                    // A single thread polls NoGUI state every 5 seconds after a 5-second delay.
                    // The status is computed on that thread, and only the property updates are
                    // posted to the JavaFX thread.
                    executor = Executors.newScheduledThreadPool(1);
                    executor.scheduleAtFixedRate(() -> {
                        refreshNoGuiRunningState();
                        NoGuiStatus status = getNoGuiStatus();
                        Platform.runLater(() -> {
                            noGuiStatusProperty.set(status);
                            // noGuiRunning is read when the posted update runs, not when the poll
                            // ran.
                            if (noGuiRunning != noGuiRunningProperty.getValue()) {
                                noGuiRunningProperty.set(noGuiRunning);
                            }
                        });
                    }, 5, 5, TimeUnit.SECONDS);

                    if (isCurrentRuntimeGeneration(runtimeGenerationBeforeSyncCheck)) {
                        load();
                        refreshBossSportsDataIfEligible();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        };
        // The splash receives the task before the task's thread is started, and showMainStage is
        // called from the splash.
        splash.showSplash(primaryStage, task, this::showMainStage);
        Thread thread = new Thread(task);
        thread.start();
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

    private static void registerShutdownHook() {
        // compareAndSet makes sure only one hook is ever added, even if this is called more than
        // once.
        if (!shutdownHookRegistered.compareAndSet(false, true)) {
            return;
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // A failing NoGUI run takes only the failed-close path and skips the normal cleanup
            // below.
            if (NoGuiFatalHandler.isFailing()) {
                closeFailedNoGui();
                return;
            }
            NoGuiDiagnostics.stopMemory();
            // Set before anything is closed so that other threads see the shutdown and stop the
            // NoGUI loop.
            shuttingDown = true;
            continueNoGUI = false;
            // Server coordination stops before the databases it may use are closed.
            if (isServer && xcServer != null) {
                xcServer.shutdownCoordination();
            }
            try {
                if (mainLogger != null) {
                    mainLogger.write("Shutdown hook: Closing databases", LogLevel.INFO);
                    mainLogger.write(buildShutdownHookContextMessage(), LogLevel.INFO);
                }
            } catch (Throwable e) {
                NoGuiDiagnostics.emergency("Error logging shutdown hook context", e);
            }
            // Close order is viewer, then programmes, then main. Each close is a separate attempt,
            // so a failure in one does not skip the next.
            NoGuiFatalHandler.attempt("Shutdown: closing viewer databases", IPTVBoss::closeViewerEpgDatabasesForApplicationExit);
            NoGuiFatalHandler.attempt("Shutdown: closing programmes database", IPTVBoss::closeProgrammesDatabaseForApplicationExit);
            NoGuiFatalHandler.attempt("Shutdown: closing main database", IPTVBoss::closeMainDatabaseForApplicationExit);
            try {
                if (!usingGUI && syncToken != null && !syncToken.isBlank()) {
                    releaseOwnedCloudSyncLock();
                }
            } catch (Throwable e) {
                NoGuiDiagnostics.emergency("Shutdown hook: Failed to release cloud sync lock", e);
            } finally {
                // The heartbeat stops in finally, so it ends even when releasing the lock throws.
                NoGuiFatalHandler.attempt("Stopping shutdown heartbeat", IPTVBoss::stopSyncLockHeartbeat);
            }
            // A GUI run removes its lock file. A plain NoGUI run removes its marker file and
            // clears the running flag. Server and setup runs leave both files in place.
            if (usingGUI) {
                deleteLockFile();
            } else if (!isServer && !isSetup) {
                deleteNoGUIFile();
                setNoGuiRunning(false);
            }
        }, "iptvboss-shutdown-hook"));
    }

    private static String buildShutdownHookContextMessage() {
        long pid = ProcessHandle.current().pid();
        // -1 means the OS gave no start time. The max guards against a negative value if the clock
        // moved backwards.
        long uptimeMs = ProcessHandle.current().info().startInstant()
                .map(startInstant -> Math.max(0L, System.currentTimeMillis() - startInstant.toEpochMilli()))
                .orElse(-1L);
        String mode;
        // Server is checked first, so a server run reports "server" even if usingGUI is set.
        if (isServer) {
            mode = "server";
        } else if (usingGUI) {
            mode = "gui";
        } else if (isSetup) {
            mode = "setup";
        } else {
            mode = "nogui";
        }

        Integer mainActiveConnections = database != null ? database.getActiveConnectionCount() : null;
        Integer programmesActiveConnections = programmesDatabase != null ? programmesDatabase.getActiveConnectionCount() : null;
        int viewerActiveUses = 0;
        int viewerHandleCount;
        // Locking the map makes the handle count and the summed uses one consistent snapshot.
        synchronized (viewerEpgDatabases) {
            viewerHandleCount = viewerEpgDatabases.size();
            for (ViewerEPGDatabaseHandle handle : viewerEpgDatabases.values()) {
                viewerActiveUses += handle.activeUses;
            }
        }

        return "Shutdown hook context: pid=" + pid
                + " uptimeMs=" + uptimeMs
                + " mode=" + mode
                + " shutdownTrigger=" + shutdownTrigger
                + " shuttingDown=" + shuttingDown
                + " continueNoGUI=" + continueNoGUI
                + " killFileExists=" + killFileExists()
                + " noGUIFileExists=" + noGUIFileExists()
                + " guiLockExists=" + guiLockExists()
                + " userManagementLockExists=" + userManagementLockExists()
                + " mainActiveConnections=" + formatActiveConnectionCount(mainActiveConnections)
                + " programmesActiveConnections=" + formatActiveConnectionCount(programmesActiveConnections)
                + " viewerHandleCount=" + viewerHandleCount
                + " viewerActiveUses=" + viewerActiveUses;
    }

    private static String formatActiveConnectionCount(Integer activeConnectionCount) {
        return activeConnectionCount == null ? "unavailable" : String.valueOf(activeConnectionCount);
    }

    private static void loadDatabase() {
        databaseStabilityLock.writeLock().lock();
        try {
            loadDatabaseInternal();
        } finally {
            databaseStabilityLock.writeLock().unlock();
        }
    }

    private static void loadDatabaseInternal() {
        // Reset first so that a failed reload never keeps the LOADED status from a previous load.
        databaseLoadStatus = DatabaseLoadStatus.NOT_ATTEMPTED;
        databaseLoaded = false;
        databaseFailure = false;
        boolean serverDatabaseFallback = false;
        try {
            displayingLoadingMessage("Loading Database");
            // dbFolder is concatenated directly, so it must already end with a path separator.
            String path = dbFolder + "IPTVBoss";
            File db = new File(path + ".mv.db");
            // dbExists reflects the main file before any copy. It later decides whether settings
            // are read.
            boolean dbExists = db.exists();

            if (isServer && dbExists) {
                File currentDb = new File(path + ".mv.db");
                File serverDb = new File(dbPath);
                displayingLoadingMessage("Copying Database to Server Database");
                NoGuiDatabaseFileManager.CopyResult copyResult = NoGuiDatabaseFileManager.copyDatabase(
                        currentDb.toPath(),
                        serverDb.toPath(),
                        0,
                        XC_SERVER_DATABASE_COPY_RETRY_DELAY_MS,
                        "XC Server database",
                        Thread::sleep,
                        IPTVBoss::writeMainLog);
                // A locked source is not treated as corruption: databaseFailure stays false. The
                // run stops with SOURCE_COPY_LOCKED unless an earlier server copy can be reused.
                if (copyResult.status() == NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED) {
                    serverDatabaseFallback = openExistingServerDatabase(serverDb, copyResult.failure());
                    if (!serverDatabaseFallback) {
                        setDatabase(null);
                        databaseLoaded = false;
                        databaseFailure = false;
                        databaseLoadStatus = DatabaseLoadStatus.SOURCE_COPY_LOCKED;
                        return;
                    }
                } else {
                    displayingLoadingMessage("Loading Server Database");
                    // Strip the ".mv.db" suffix to get the database name
                    setDatabase(Database.openWithRecovery(
                            dbPath.substring(0, dbPath.length() - 6),
                            "load server database",
                            true));
                }
            } else if (!isUsingGUI()){
                File currentDb = new File(path + ".mv.db");
                File noGuiDb = new File(dbPath);
                displayingLoadingMessage("Copying Database for NoGUI Run");
                NoGuiDatabaseFileManager.CopyResult copyResult = NoGuiDatabaseFileManager.copyMainDatabaseForNoGui(
                        currentDb.toPath(),
                        noGuiDb.toPath(),
                        NOGUI_DATABASE_COPY_RETRY_WINDOW_MS,
                        NOGUI_DATABASE_COPY_RETRY_DELAY_MS,
                        Thread::sleep,
                        IPTVBoss::writeMainLog);
                if (copyResult.status() == NoGuiDatabaseFileManager.CopyStatus.SOURCE_COPY_LOCKED) {
                    setDatabase(null);
                    databaseLoaded = false;
                    databaseFailure = false;
                    databaseLoadStatus = DatabaseLoadStatus.SOURCE_COPY_LOCKED;
                    displayingLoadingMessage("Main database is locked; NoGUI database copy could not complete.");
                    if (copyResult.failure() != null && mainLogger != null) {
                        mainLogger.write(copyResult.failure(), LogLevel.INFO);
                    }
                    return;
                }
                displayingLoadingMessage("Loading NoGUI Database");
                // dbPath must end in ".mv.db". For example, "/data/IPTVBoss.mv.db" becomes
                // "/data/IPTVBoss".
                setDatabase(Database.openWithRecovery(
                        dbPath.substring(0, dbPath.length() - 6),
                        "load NoGUI database",
                        true));
            } else {
                displayingLoadingMessage("Loading IPTVBoss Database");
                setDatabase(Database.openWithRecovery(
                        dbPath.substring(0, dbPath.length() - 6),
                        "load GUI database",
                        true));
            }

            // Settings are only read from an existing, non-setup database. A new file or a setup
            // run counts as loaded with no settings check.
            if (!isSetup && dbExists) {
                displayingLoadingMessage("Checking Database");
                try {
                    config = new Config(database);
                    config.loadSettings();
                    databaseLoaded = true;
                    databaseFailure = false;
                    databaseLoadStatus = serverDatabaseFallback ? DatabaseLoadStatus.SERVER_DATABASE_FALLBACK : DatabaseLoadStatus.LOADED;
                    LoggerManager.setLogLevel(config.getLogLevel());
                }catch (NullPointerException | MVStoreException | JdbcSQLSyntaxErrorException e) {
                    displayingLoadingMessage("Database Failed to Load in first try??");
                    databaseLoaded = false;
                    databaseFailure = true;
                    // If the reused server database cannot be read, the status stays
                    // SOURCE_COPY_LOCKED rather than corrupt, because a fresh copy was never made.
                    databaseLoadStatus = serverDatabaseFallback ? DatabaseLoadStatus.SOURCE_COPY_LOCKED : DatabaseLoadStatus.CORRUPT_OR_OPEN_FAILED;
                }
            } else {
                databaseLoaded = true;
                databaseFailure = false;
                databaseLoadStatus = DatabaseLoadStatus.LOADED;
            }
        } catch (NullPointerException | IOException | MVStoreException e) {
            displayingLoadingMessage("Database Failed to Load in first catch??");
            databaseLoaded = false;
            databaseFailure = true;
            databaseLoadStatus = DatabaseLoadStatus.CORRUPT_OR_OPEN_FAILED;
            mainLogger.write(e, LogLevel.INFO);
        } catch (Exception e) {
            displayingLoadingMessage("Database Failed to Load in second catch??");
            databaseLoaded = false;
            databaseFailure = true;
            databaseLoadStatus = DatabaseLoadStatus.CORRUPT_OR_OPEN_FAILED;
            // A null message becomes empty so the contains checks below cannot throw.
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("File corrupted while reading record")) {
                mainLogger.write("Critical Database Error: Database is Corrupt", LogLevel.INFO);
            } else if (message.contains("Unsupported database file version") ||
                    message.contains("The write format 3 is larger than the supported format 2")) {
                mainLogger.write("Database Engine Updated: Restoring from Backup Script", LogLevel.INFO);
            } else {
                mainLogger.write(e, LogLevel.INFO);
            }
        }
    }

    /**
     * Returns true only when the stale server database opened. On any failure it clears the
     * database reference so callers never see a half-opened one.
     */
    private static boolean openExistingServerDatabase(File serverDb, IOException copyFailure) {
        if (copyFailure != null && mainLogger != null) {
            mainLogger.write(copyFailure, LogLevel.INFO);
        }
        if (!serverDb.exists()) {
            displayingLoadingMessage("Main database is locked and no existing XC Server database is available.");
            return false;
        }
        try {
            displayingLoadingMessage("Main database is locked; reusing existing XC Server database");
            setDatabase(Database.openWithRecovery(
                    dbPath.substring(0, dbPath.length() - 6),
                    "reuse existing server database while main database is locked",
                    true));
            if (mainLogger != null) {
                mainLogger.write("Main database copy was locked. Reusing the existing XC Server database until the owning process triggers a reload.", LogLevel.INFO);
            }
            return true;
        } catch (Exception e) {
            setDatabase(null);
            displayingLoadingMessage("Existing XC Server database could not be opened while the main database is locked.");
            if (mainLogger != null) {
                mainLogger.write(e, LogLevel.INFO);
            }
            return false;
        }
    }

    /**
     * Needs config to be loaded already, because scene size and timers come from it. The content
     * panes are built only when the database loaded.
     */
    private void showMainStage() {
        mainStage = new Stage();
        mainStage.getIcons().add(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("icon.png"))));
        mainStage.setTitle("IPTVBoss " + version);
        mainStage.setResizable(true);
        layout = new StackPane();
        bmb = new BossMenuBar();
        if(databaseLoaded){
            sourceManagerPane = new SourcesGUI(sourceManager, epgManager, mainStage);
            layoutEditorPane = new LayoutEditorGUI(mainStage);
            layoutManagerPane = new LayoutsGUI(mainStage);
            epgViewerGUI = new EpgViewerGUI(mainStage);
            logViewerGUI = new LogViewerGUI(mainStage);
        }
        VBox menuAndStack = new VBox(bmb.getMenuBar(), layout);
        layout.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(layout, Priority.ALWAYS);
        scene = new Scene(menuAndStack, config.getSceneWidth(), config.getSceneHeight());
        scene.getStylesheets().add(getStyleSheet());
        mainStage.setScene(scene);
        // The shutdown time is in minutes. The input filter below restarts the pause on every
        // input event, so the timer counts idle time only.
        javafx.util.Duration delay = javafx.util.Duration.minutes(getConfig().getShutdownTime());
        transition = new PauseTransition(delay);
        // Auto-shutdown after a period without user input
        transition.setOnFinished( evt -> {
            if (getConfig().isAutoShutdown()) {
                // Auto-shutdown is skipped while a progress task is running.
                if (!getProgressWaitHandler().inProgress()) {
                    closeWindowEvent(evt);
                }
            }
        });
        scene.addEventFilter (InputEvent.ANY, evt -> getTransition().playFromStart());
        mainStage.show();
        showUnpairedXcServerWarning();
        showPendingCloudRestoreWarning();
        if(config.isSaveSizeOnExit()){
            if(config.isMaximized()){
                mainStage.setMaximized(true);
            } else {
                mainStage.setWidth(config.getSceneWidth());
                mainStage.setHeight(config.getSceneHeight());
                mainStage.centerOnScreen();
                WindowBoundsUtil.clampToScreen(mainStage, null, WindowBoundsUtil.STAGE_POLICY);
            }
        } else {
            // Fixed default size when the saved size is not used.
            mainStage.setWidth(1060);
            mainStage.setHeight(645);
            mainStage.centerOnScreen();
            WindowBoundsUtil.clampToScreen(mainStage, null, WindowBoundsUtil.STAGE_POLICY);
        }
        bmb.updateBossMenu();
        bmb.getLayoutManagerPane();
        mainStage.setOnCloseRequest(t -> {
            Platform.exit();
            System.exit(0);
        });
        // Event filters run before handlers, so closeWindowEvent receives the close request before
        // the onCloseRequest handler exits the process.
        scene.getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, this::closeWindowEvent);
        if(databaseFailure){
            new CorruptedDatabase(databaseFailure);
        }
        if(!bossAuthorization.isProMember()){
            lockPro();
            showProAdd();
        }
        if(updateEpgsOnUpgrade){
            Runnable runnable = () -> {
                for (EpgSource source : getEpgManger().getEpgSources()) {
                    // Source id -300 and sources named "NO EPG" or "dummy" are never synced.
                    if (source.getSourceid() != -300 && !source.getDisplayName().equalsIgnoreCase("NO EPG") && !source.getDisplayName().equalsIgnoreCase("dummy")) {
                        source.sync();
                    }
                }
                getSourceGUIPane().update();
            };
            new ProgressWait(null, runnable, "Syncing EPGs", "Error Parsing EPG");
        }

        GuiStartupRemoteLockDecision startupDecision = evaluateGuiStartupRemoteLockDecision(startupRemoteLockReadResult);

        // The XC database sync provider skips remote lock handling entirely, even though the
        // decision was already evaluated above.
        if (config.isXcDatabaseSyncProvider()) {
            continueXcCloudGuiStartup(startupXcCloudResult);
            return;
        }

        if (startupDecision == GuiStartupRemoteLockDecision.REMOTE_LOCK_MALFORMED) {
            offerMalformedCloudLockRepair(startupRemoteLockReadResult.failureMessage());
            return;
        }

        if (startupDecision == GuiStartupRemoteLockDecision.REMOTE_LOCK_ACTIVE) {
            LockRecord lockToReplace = askHowToProceed();
            if (lockToReplace != null) {
                // A one-element array lets the background task pass its result to the completion
                // callback.
                SharedCloudTakeoverResult[] takeoverResult = new SharedCloudTakeoverResult[1];
                new ProgressWait(null, () -> {
                    takeoverResult[0] = takeOverSharedCloudLock(lockToReplace);
                    // The lock file is created and the sync runs only after a successful takeover.
                    // The deferred source sync is queued onto the FX thread.
                    if (takeoverResult[0].success()) {
                        createLockFile();
                        checkSyncStatus(false, true);
                        Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
                    }
                }, "Resetting Sync Lock", "Error Resetting Sync Lock", () -> {
                    SharedCloudTakeoverResult result = takeoverResult[0];
                    // A missing result counts as failure. A malformed lock offers repair and keeps
                    // the app open. Any other failure shows the message and exits.
                    if (result == null || !result.success()) {
                        if (result != null && result.malformed()) {
                            offerMalformedCloudLockRepair(result.message());
                            return;
                        }
                        showSharedCloudTakeoverFailure(result == null
                                ? "The shared cloud lock takeover did not return a result."
                                : result.message());
                        System.exit(0);
                    }
                });
            } else {
                // The user declined to replace the active lock, so the app exits.
                System.exit(0);
            }
        } else {
            createLockFile();
            // When the lock state could not be read (auth, configuration or IO) or was not absent,
            // startup continues but queues a warning.
            if (startupDecision != GuiStartupRemoteLockDecision.REMOTE_LOCK_ABSENT) {
                queueCloudRestoreWarning(buildStartupCloudSyncWarning(startupRemoteLockReadResult));
            }
            Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
        }
    }

    /**
     * Pending reconciliation takes precedence over every result state. A null result continues
     * startup as if READY.
     */
    private static void continueXcCloudGuiStartup(XCCloudSyncCoordinator.StartupResult result) {
        if (getXcCloudSyncCoordinator().hasPendingReconciliation()) {
            showXcPendingReconciliation(result == null
                ? "Server reconciliation is pending." : result.message());
            return;
        }
        if (xcCloudPendingReconciliationOverlay) {
            // Leaving the reconciliation overlay: node states are restored before the queued GUI
            // rebuild runs. Recovery is passed false only when the result is SKIPPED, which is the
            // unlinked case.
            xcCloudPendingReconciliationOverlay = false;
            restoreXcPendingContentState();
            Runnable rebuild = pendingXcGuiRebuild;
            pendingXcGuiRebuild = null;
            if (rebuild != null) rebuild.run();
            finishXcCloudLeaseLossOverlayRecovery(true,
                result == null || result.state()
                    != XCCloudSyncCoordinator.StartupResult.State.SKIPPED);
            if (result != null
                    && result.state() == XCCloudSyncCoordinator.StartupResult.State.SKIPPED) {
                Alert notice = new Alert(Alert.AlertType.INFORMATION,
                    result.message(), ButtonType.OK);
                notice.setHeaderText("XC Server unlinked");
                initDialogOwner(notice);
                notice.show();
            }
        }
        // Apply syncLock and the offline flags before any branch below finishes or continues
        // startup.
        if (result != null) applyXcCloudStartupResultState(result);
        if (result == null
                || result.state() == XCCloudSyncCoordinator.StartupResult.State.READY
                || result.state() == XCCloudSyncCoordinator.StartupResult.State.SKIPPED
                || result.state() == XCCloudSyncCoordinator.StartupResult.State.OFFLINE) {
            finishXcCloudGuiStartup(true);
            return;
        }

        if (result.state()
                == XCCloudSyncCoordinator.StartupResult.State.SYNC_RUNNING) {
            // A sync already running on the server still lets the GUI open, but read-only.
            enterXcServerSyncReadOnlyMode();
            finishXcCloudGuiStartup(true);
            return;
        }

        if (result.state() == XCCloudSyncCoordinator.StartupResult.State.BOOTSTRAP_RECOVERY_REQUIRED) {
            XcBootstrapRecoveryDialog.RecoveryChoice choice =
                XcBootstrapRecoveryDialog.show(mainStage, result.recovery(),
                    bossAuthorization != null && bossAuthorization.isProMember());
            if (choice.action() == XcBootstrapRecoveryDialog.Action.NOT_NOW) {
                finishXcCloudGuiStartup(true);
                return;
            }
            if (choice.action() == XcBootstrapRecoveryDialog.Action.KEEP_PAIRING) {
                runXcCloudStartupOperation("Resetting XC Server Database", () -> {
                    XCCloudSyncCoordinator.StartupResult recovered =
                        getXcCloudSyncCoordinator().recoverBootstrap(
                            choice.retainedClientIds());
                    return recovered.state()
                            == XCCloudSyncCoordinator.StartupResult.State.READY
                        ? XcGuiStartupOperationResult.success(recovered)
                        : XcGuiStartupOperationResult.failure(recovered.message());
                });
                return;
            }
            if (choice.action() == XcBootstrapRecoveryDialog.Action.UNPAIR_AND_REPAIR) {
                runXcCloudStartupOperation("Unpairing XC Server", () -> {
                    XCCloudSyncCoordinator.UnpairResult unpaired =
                        getXcCloudSyncCoordinator().unpair();
                    return unpaired.success()
                        ? XcGuiStartupOperationResult.success(
                            new XCCloudSyncCoordinator.StartupResult(
                                XCCloudSyncCoordinator.StartupResult.State.SKIPPED, 0L,
                                unpaired.message(), null))
                        : XcGuiStartupOperationResult.failure(unpaired.message());
                });
                return;
            }
            // Any remaining choice resets and unpairs. A successful unpair or reset is turned into
            // SKIPPED, so the next pass shows the unlinked notice and continues.
            runXcCloudStartupOperation("Resetting XC Server Pairing", () -> {
                XCCloudSyncCoordinator.FreshResetResult reset =
                    getXcCloudSyncCoordinator().resetAndUnpair("RESET");
                return reset.success()
                    ? XcGuiStartupOperationResult.success(
                        new XCCloudSyncCoordinator.StartupResult(
                            XCCloudSyncCoordinator.StartupResult.State.SKIPPED, 0L,
                            reset.message(), null))
                    : XcGuiStartupOperationResult.failure(reset.message());
            });
            return;
        }

        if (result.state() == XCCloudSyncCoordinator.StartupResult.State.LOCKED) {
            ButtonType override = new ButtonType("Force Takeover",
                ButtonBar.ButtonData.OK_DONE);
            ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.WARNING, result.message(),
                override, exit);
            initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(getStyleSheet());
            alert.setTitle("XC Server Editor Lease Active");
            JsonNode lease = result.lease();
            // A missing ownerType reads as empty text, so the lease is treated as another
            // installation.
            boolean consoleLease = lease != null && !lease.isMissingNode()
                && "console".equalsIgnoreCase(lease.path("ownerType").asText());
            alert.setHeaderText(consoleLease
                ? "The Server Console is editing this database"
                : "Another IPTVBoss installation is editing this database");
            // Lease details replace the content text only when a lease is present. A missing
            // expiresAt shows as 0.
            if (lease != null && !lease.isMissingNode()) {
                alert.setContentText(result.message()
                    + "\n\nClient: " + lease.path("clientName").asText("Unknown")
                    + "\nHost: " + lease.path("host").asText("Unknown")
                    + "\nLease expires: " + lease.path("expiresAt").asLong()
                    + (consoleLease ? "\n\nForce Takeover will make the Server Console read-only. Unsaved form edits in the browser may be discarded." : ""));
            }
            Optional<ButtonType> choice = alert.showAndWait();
            // Closing the dialog without a choice counts as Exit.
            if (choice.isEmpty() || choice.get() != override) {
                finishXcCloudGuiStartup(false);
                return;
            }
            runXcCloudStartupOperation("Taking Over XC Server Editing", () -> {
                XCCloudSyncCoordinator.StartupResult takeover =
                    getXcCloudSyncCoordinator().synchronizeAtStartup(true);
                if (mainLogger != null) {
                    mainLogger.write("XC forced editor lease takeover result: "
                        + takeover.state() + " - " + takeover.message(), LogLevel.INFO);
                }
                // The takeover result is passed back through this method, so a state that is still
                // LOCKED shows this dialog again.
                return XcGuiStartupOperationResult.success(takeover);
            });
            return;
        }

        if (result.state() == XCCloudSyncCoordinator.StartupResult.State.DIVERGED) {
            ButtonType keepServer = new ButtonType("Keep Server",
                ButtonBar.ButtonData.LEFT);
            ButtonType forceLocal = new ButtonType("Force Local",
                ButtonBar.ButtonData.RIGHT);
            ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.WARNING, result.message(),
                keepServer, forceLocal, exit);
            initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(getStyleSheet());
            alert.setTitle("XC Cloud Database Conflict");
            alert.setHeaderText("Local and server databases both changed");
            Optional<ButtonType> choice = alert.showAndWait();
            if (choice.isEmpty() || choice.get() == exit) {
                finishXcCloudGuiStartup(false);
                return;
            }
            if (choice.get() == keepServer) {
                runXcCloudStartupOperation("Restoring XC Server Database", () -> {
                    XCCloudSyncCoordinator.PullResult pull = getXcCloudSyncCoordinator().pullLatest();
                    // A failed pull stops before resynchronizing. A failed push below does the
                    // same.
                    if (!pull.success()) return XcGuiStartupOperationResult.failure(pull.message());
                    return XcGuiStartupOperationResult.success(
                        getXcCloudSyncCoordinator().synchronizeAtStartup(false));
                });
            } else {
                runXcCloudStartupOperation("Publishing Local Database to XC Server", () -> {
                    XCCloudSyncCoordinator.PushResult push =
                        getXcCloudSyncCoordinator().forcePushCurrentDatabase();
                    if (!push.success()) return XcGuiStartupOperationResult.failure(push.message());
                    return XcGuiStartupOperationResult.success(
                        getXcCloudSyncCoordinator().synchronizeAtStartup(false));
                });
            }
            return;
        }

        // All other states, such as BLOCKED, reach this error dialog. Only Continue Offline keeps
        // the app open, marked as an offline session.
        ButtonType offline = new ButtonType("Continue Offline", ButtonBar.ButtonData.OK_DONE);
        ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.ERROR, result.message(), offline, exit);
        initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(getStyleSheet());
        alert.setTitle("XC Cloud Database Unavailable");
        alert.setHeaderText("XC Server synchronization could not be completed");
        Optional<ButtonType> choice = alert.showAndWait();
        if (choice.isPresent() && choice.get() == offline) {
            xcCloudOfflineSession = true;
            finishXcCloudGuiStartup(true);
        } else {
            finishXcCloudGuiStartup(false);
        }
    }

    private static void showXcPendingReconciliation(String detail) {
        // No overlay is shown during shutdown or before the layout exists.
        if (guiShutdownRequested.get() || layout == null) return;
        stopXcCloudReadOnlyPoller();
        xcCloudEditingSuspended.set(true);
        xcCloudPendingReconciliationOverlay = true;
        xcCloudOfflineSession = false;
        guiStartupSourceSyncQueue = null;
        // Remove the previous overlay before the loop below. The loop then snapshots and disables
        // only the real content, and overlays never stack on repeated calls.
        if (xcCloudLeaseLossOverlay != null) layout.getChildren().remove(xcCloudLeaseLossOverlay);
        // Restore any earlier snapshot before taking a new one. Otherwise a second call would
        // record every node as already disabled, and leaving the overlay would keep the whole
        // window disabled.
        restoreXcPendingContentState();
        // Remember each node's previous disabled state so it can be restored later
        for (Node content : layout.getChildren()) {
            xcPendingDisabledContent.put(content, content.isDisable());
            content.setDisable(true);
        }
        Label message = new Label("The local database has not been reconciled with "
            + "XC Server. Editing is paused until the server database can be restored."
            + "\n\n" + detail);
        message.setWrapText(true);
        Button retry = new Button("Retry Connection");
        retry.setOnAction(event -> {
            prepareXcCloudLeaseLossOverlayForRecovery();
            runXcCloudStartupOperation("Restoring XC Server Database",
                () -> XcGuiStartupOperationResult.success(getXcCloudSyncCoordinator()
                    .synchronizeAtStartup(false)));
        });
        Button unlink = new Button("Unlink Server");
        unlink.setOnAction(event -> {
            Alert warning = new Alert(Alert.AlertType.WARNING,
                "The local database may lack server-side changes. Unlinking abandons "
                    + "automatic reconciliation and enables editing this local copy. It "
                    + "does not restore or modify the server database. A local safety "
                    + "backup will be saved before unlinking.",
                ButtonType.CANCEL, ButtonType.OK);
            warning.setHeaderText("Unlink server and edit the local database?");
            initDialogOwner(warning);
            // Closing the warning counts as Cancel.
            if (warning.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            prepareXcCloudLeaseLossOverlayForRecovery();
            runXcCloudStartupOperation("Unlinking XC Server", () -> {
                XCCloudSyncCoordinator.UnpairResult result =
                    getXcCloudSyncCoordinator().unlinkForLocalRecovery();
                // An unlink failure becomes BLOCKED. Unless reconciliation is still pending, that
                // leads to the unavailable dialog.
                return XcGuiStartupOperationResult.success(new XCCloudSyncCoordinator.StartupResult(
                    result.success() ? XCCloudSyncCoordinator.StartupResult.State.SKIPPED
                        : XCCloudSyncCoordinator.StartupResult.State.BLOCKED,
                    0L, result.message(), null));
            });
        });
        Button close = new Button("Exit");
        close.setOnAction(event -> requestGuiShutdown());
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(14,
            new Label("XC database reconciliation required"), message, retry, unlink, close);
        card.setMaxWidth(620);
        card.setStyle("-fx-background-color: -fx-control-inner-background; -fx-padding: 28;");
        xcCloudLeaseLossOverlay = new StackPane(card);
        xcCloudLeaseLossOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.45);");
        layout.getChildren().add(xcCloudLeaseLossOverlay);
        if (bmb != null) bmb.disable();
        createLockFile();
    }

    private static void restoreXcPendingContentState() {
        // Each node gets back the exact disabled flag it had before. The map is keyed by identity,
        // so distinct nodes never merge.
        xcPendingDisabledContent.forEach(Node::setDisable);
        xcPendingDisabledContent.clear();
    }

    private static void runXcCloudStartupOperation(String title,
            java.util.function.Supplier<XcGuiStartupOperationResult> operation) {
        // A one-element array lets the worker lambda hand its result to the completion callback. A
        // null slot means the operation never stored a result.
        XcGuiStartupOperationResult[] completed = new XcGuiStartupOperationResult[1];
        new ProgressWait(null, () -> {
            try {
                completed[0] = operation.get();
            } catch (Exception e) {
                // A null or blank exception message falls back to the exception's simple class
                // name, so the failure dialog is never empty.
                String message = e.getMessage() == null || e.getMessage().isBlank()
                    ? e.getClass().getSimpleName() : e.getMessage();
                completed[0] = XcGuiStartupOperationResult.failure(message);
            }
        }, title, "XC Server Database Error", () -> {
            XcGuiStartupOperationResult outcome = completed[0];
            if (outcome == null) {
                showXcStartupFailure("The XC Server operation did not return a result.");
                finishXcCloudGuiStartup(false);
            } else if (outcome.failureMessage() != null
                    && getXcCloudSyncCoordinator().hasPendingReconciliation()) {
                showXcPendingReconciliation(outcome.failureMessage());
            } else if (outcome.failureMessage() != null) {
                showXcStartupFailure(outcome.failureMessage());
                finishXcCloudGuiStartup(false);
            } else {
                continueXcCloudGuiStartup(outcome.startupResult());
            }
        });
    }

    private static void finishXcCloudGuiStartup(boolean continueStartup) {
        if (!continueStartup) {
            // Refusing to continue ends the process. The return after it is not reached.
            System.exit(0);
            return;
        }
        createLockFile();
        if (lastCloudRefreshWarning != null && !lastCloudRefreshWarning.isBlank()) {
            queueCloudRestoreWarning(lastCloudRefreshWarning);
        }
        // The deferred source sync is posted to run on the FX thread after this returns.
        Platform.runLater(IPTVBoss::startDeferredGuiStartupSourceSync);
    }

    private record XcGuiStartupOperationResult(XCCloudSyncCoordinator.StartupResult startupResult,
            String failureMessage) {
        private static XcGuiStartupOperationResult success(
                XCCloudSyncCoordinator.StartupResult result) {
            return new XcGuiStartupOperationResult(result, null);
        }

        private static XcGuiStartupOperationResult failure(String message) {
            return new XcGuiStartupOperationResult(null, message);
        }
    }

    static void applyXcCloudStartupResultState(
            XCCloudSyncCoordinator.StartupResult result) {
        startupXcCloudResult = result;
        // Blocking states set syncLock and leave xcCloudOfflineSession as it was. In headless mode
        // they also stop further processing.
        switch (result.state()) {
            case READY, SKIPPED -> {
                syncLock = false;
                xcCloudOfflineSession = false;
                lastCloudRefreshWarning = null;
            }
            case OFFLINE -> {
                syncLock = false;
                xcCloudOfflineSession = true;
                lastCloudRefreshWarning = "XC Server is unavailable. This GUI "
                    + "session is offline: " + result.message();
            }
            case LOCKED, DIVERGED, BLOCKED, SYNC_RUNNING,
                    BOOTSTRAP_RECOVERY_REQUIRED -> {
                syncLock = true;
                lastCloudRefreshWarning = result.message();
                if (!usingGUI) continueNoGUI = false;
            }
        }
    }

    private static void showXcStartupFailure(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.CLOSE);
        initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(getStyleSheet());
        alert.setTitle("XC Cloud Database Error");
        alert.setHeaderText("The database conflict could not be resolved");
        alert.showAndWait();
    }

    public static PauseTransition getTransition() {
        // Created on first call and reused after that, with zero duration.
        if(transition == null) {
            transition = new PauseTransition(javafx.util.Duration.ZERO);
        }

        return transition;
    }

    private <T extends Event>void closeWindowEvent(T t) {
        // The close event is always consumed, so the window never closes by itself. It closes only
        // through the shutdown sequence, and stays open if the layout editor check declines.
        t.consume();
        if(bmb != null && bmb.isOnLayoutEditorPanel() && getLayoutsEditorPane() != null) {
            if(!getLayoutsEditorPane().confirmLeaveIfNeeded()) {
                return;
            }
        }
        requestGuiShutdown();
    }

    private static void requestGuiShutdown() {
        if (alreadyRunning) return;
        GuiShutdownState state = guiShutdownState.get();
        if (state == GuiShutdownState.RUNNING || state == GuiShutdownState.COMPLETED) return;
        if (state == GuiShutdownState.IDLE || state == GuiShutdownState.FAILED) {
            // Only IDLE or FAILED may move to PENDING, and the compare-and-set lets just one
            // caller win. Repeat calls while PENDING fall through and check the blocking
            // operations again.
            if (!guiShutdownState.compareAndSet(state, GuiShutdownState.PENDING)) return;
            // The cleanup flag is cleared only on a first attempt. A retry after FAILED keeps the
            // record that cleanup already ran once.
            if (state == GuiShutdownState.IDLE) guiShutdownCleanupStarted.set(false);
        }
        guiShutdownRequested.set(true);
        // Clear the failure from any earlier attempt so the phase report below reflects only this
        // run.
        guiShutdownFailure = null;
        if (guiShutdownFailureOverlay != null && layout != null) {
            layout.getChildren().remove(guiShutdownFailureOverlay);
            guiShutdownFailureOverlay = null;
        }
        stopXcCloudReadOnlyPoller();
        progressWaitHandler.markShutdownPending();
        // While progress operations block shutdown, cancellation is requested and this returns
        // with the state left PENDING. startDeferredGuiShutdown must be called again to proceed.
        if (progressWaitHandler.hasShutdownBlockingOperations()) {
            if(mainLogger != null) mainLogger.write("GUI shutdown deferred by active progress operations: "
                    + progressWaitHandler.describeShutdownBlockingOperations(), LogLevel.INFO);
            progressWaitHandler.requestCancellationForShutdown();
            return;
        }
        startDeferredGuiShutdown();
    }

    private static void startDeferredGuiShutdown() {
        // The state is checked again here because this method can run later, apart from
        // requestGuiShutdown. It proceeds only while still PENDING and not alreadyRunning.
        if (!guiShutdownRequested.get() || alreadyRunning
                || guiShutdownState.get() != GuiShutdownState.PENDING) return;
        if (!progressWaitHandler.tryBeginShutdown()) return;
        // The handler's shutdown gate is already taken at this point. If the state moved
        // meanwhile, release the gate so progress operations are not left in shutdown mode.
        if (!guiShutdownState.compareAndSet(
                GuiShutdownState.PENDING, GuiShutdownState.RUNNING)) {
            progressWaitHandler.resetShutdownAfterFailure();
            return;
        }
        Runnable runnable = () -> {
            latchShutdownTrigger("gui_window_close");
            // The stage size is written while suppressGuiBackupDirtyMarking wraps the config
            // setters.
            if(getConfig().isSaveSizeOnExit()) {
                suppressGuiBackupDirtyMarking(() -> {
                    getConfig().setSceneWidth(mainStage.getWidth());
                    getConfig().setSceneHeight(mainStage.getHeight());
                    getConfig().setMaximized(mainStage.isMaximized());
                });
            }
            guiShutdownCleanupStarted.set(true);
            long cleanupStarted = System.nanoTime();
            try {
                doClosingTasks();
            } catch (Throwable cleanupFailure) {
                // Record the failure, then rethrow it so the ProgressWait failure callback runs
                // recovery. The finally block reports the phase as failed either way.
                guiShutdownFailure = cleanupFailure;
                throw cleanupFailure;
            } finally {
                BackupDiagnostics.phase("gui-shutdown", cleanupStarted, 0L, "",
                        guiShutdownFailure == null ? "succeeded" : "failed");
            }
            // COMPLETED is set only after doClosingTasks returns normally. A failure leaves the
            // state for the recovery path.
            guiShutdownState.set(GuiShutdownState.COMPLETED);
            if(mainLogger != null) {
                // A logging error is swallowed so it cannot stop the exit below.
                try {
                    mainLogger.write(new TextFormatter().format("shutdown.shutdown"),
                            LogLevel.INFO);
                } catch (Throwable ignored) {
                }
            }
            try {
                // Exit is posted to the FX thread rather than called from the shutdown worker.
                Platform.runLater(() -> System.exit(0));
            } catch (Throwable exitDispatchFailure) {
                if (mainLogger != null) {
                    try {
                        mainLogger.write("GUI shutdown cleanup completed but exit "
                            + "dispatch failed: " + exitDispatchFailure, LogLevel.INFO);
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
        // Setup, initialization and worker failures all lead to recoverGuiShutdownAfterFailure,
        // each with its own reason text.
        try {
            new ProgressWait(null, runnable, "Shutting Down", "Error", () -> {}, null,
                () -> recoverGuiShutdownAfterFailure("progress initialization failed"),
                () -> recoverGuiShutdownAfterFailure("shutdown worker failed"),
                new ProgressWait.Configuration(true, false,
                    ProgressWaitHandler.PresentationScope.APPLICATION, true));
        } catch (Throwable failure) {
            recoverGuiShutdownAfterFailure("shutdown progress setup failed", failure);
        }
    }

    private static void recoverGuiShutdownAfterFailure(String reason) {
        recoverGuiShutdownAfterFailure(reason, null);
    }
    private static void recoverGuiShutdownAfterFailure(String reason, Throwable failure) {
        guiShutdownState.set(GuiShutdownState.FAILED);
        if (failure != null) {
            // A null failure keeps any earlier recorded failure for the overlay text.
            guiShutdownFailure = failure;
        }
        if (usingGUI && mainStage != null) {
            Platform.runLater(IPTVBoss::showGuiShutdownFailure);
        }
        // After cleanup has begun, the shutdown block is kept so a retry can continue. Before
        // that, the handler is reset so the app stays usable.
        if (guiShutdownCleanupStarted.get()) {
            progressWaitHandler.retainShutdownBlockForRetry();
        } else {
            progressWaitHandler.resetShutdownAfterFailure();
        }
        if (mainLogger != null) {
            String suffix = failure == null || failure.getMessage() == null
                    ? ""
                    : " error=" + failure.getMessage();
            try {
                mainLogger.write("GUI shutdown failed; retry remains available | reason="
                        + reason + " cleanupStarted=" + guiShutdownCleanupStarted.get()
                        + suffix, LogLevel.INFO);
            } catch (Throwable ignored) {}
        }
    }
    private static void showGuiShutdownFailure() {
        // Draws only while the state is FAILED, so a retry that has moved on is not covered.
        if (layout == null || guiShutdownState.get() != GuiShutdownState.FAILED) return;
        // Replaces any earlier overlay so repeated failures do not stack cards.
        if (guiShutdownFailureOverlay != null) layout.getChildren().remove(guiShutdownFailureOverlay);
        String detail = guiShutdownFailure == null ? "Shutdown could not finish. Please retry."
                : String.valueOf(guiShutdownFailure.getMessage());
        Label message = new Label(detail
                + (guiShutdownLocalBackup == null
                ? "" : "\n\nLocal backup: " + guiShutdownLocalBackup.getAbsolutePath()));
        message.setWrapText(true);
        Button retry = new Button("Retry");
        retry.setOnAction(event -> requestGuiShutdown());
        Button localExit = new Button("Exit with Local Backup");
        localExit.setOnAction(event -> {
            // The flag stays set, so later retries also take the local-only backup path.
            guiShutdownLocalOnly = true;
            requestGuiShutdown();
        });
        VBox card = new VBox(14, new Label("Shutdown needs attention"), message, retry, localExit);
        card.setMaxWidth(620);
        card.setStyle("-fx-background-color: -fx-control-inner-background; -fx-padding: 28;");
        guiShutdownFailureOverlay = new StackPane(card);
        guiShutdownFailureOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
        layout.getChildren().add(guiShutdownFailureOverlay);
        // The menu bar is disabled while the overlay is shown.
        if (bmb != null) bmb.disable();
    }
    // Returns false when only a local safety backup may be made, without cloud publication.
    private static boolean ensureShutdownBackupLock() {
        // Without config or authorization there is no lease or lock to check, so cloud publication
        // is not blocked.
        if (config == null || bossAuthorization == null) {
            return true;
        }
        if (config.isXcDatabaseSyncProvider()) {
            // Server runs, XC sync off, or backups off need no editor lease.
            if (isServer || !config.isXcCloudSyncEnabled()
                    || !config.isDbBackupEnabled(false)) return true;
            XCCloudSyncCoordinator.LeaseAcquireResult lease =
                    getXcCloudSyncCoordinator().reacquireLeaseForShutdown();
            if (!lease.success()) {
                // With no GUI there is no user to choose a local-only exit, so a refused lease
                // fails the shutdown.
                if (!usingGUI) throw new IllegalStateException(
                        "Could not reacquire the XC cloud editor lease before shutdown backup: "
                                + lease.message());
                if (mainLogger != null) mainLogger.write(
                        "XC cloud editor lease refused during shutdown; creating a local "
                                + "safety backup without cloud publication: " + lease.message(),
                        LogLevel.INFO);
                return false;
            }
            return true;
        }
        // Server, setup, no cloud provider, or backups off need no shared lock.
        if (isServer || isSetup || cloudProviderUtil == null || !config.isDbBackupEnabled(false)) {
            return true;
        }
        // A lock already held under this run's token needs no new acquisition.
        if (syncToken != null
                && sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
            return true;
        }
        try {
            acquireInternalServerSyncLock();
            return true;
        } catch (SharedCloudLockException e) {
            // The no-GUI case rethrows for the same reason as the refused XC lease above.
            if (!usingGUI) throw e;
            if (mainLogger != null) {
                mainLogger.write("Shared cloud lock unavailable during shutdown; creating a "
                        + "local safety backup without cloud publication: " + e.getMessage(),
                        LogLevel.INFO);
            }
            return false;
        }
    }
    private static void doClosingTasks() {
        // A fatal no-GUI state skips backups and normal cleanup.
        if (NoGuiFatalHandler.isFailing()) {
            closeFailedNoGui();
            return;
        }
        NoGuiDiagnostics.stopMemory();
        // One-element arrays let the transition lambda hand values back to this method.
        final Runnable[] deferredReloadNotification = new Runnable[1];
        final long[] cleanupStarted = new long[] {System.nanoTime()};
        runDatabaseTransition("application shutdown", () -> {
            latchShutdownTrigger(resolveApplicationShutdownTrigger());
            shuttingDown = true;
            // GUI runs back up only when data changed or a local-only exit was chosen. No-GUI runs
            // follow continueNoGUI. A fatal no-GUI state never backs up.
            boolean shouldBackup = !NoGuiFatalHandler.isFailing()
                    && (usingGUI ? isGuiBackupDirty()
                    || guiShutdownLocalOnly : continueNoGUI);
            Utils.BackupDatabaseResult backupDatabaseResult = null;
            // Starts true when no backup is due, so the finally block still clears the dirty flag.
            boolean backupSucceeded = !shouldBackup;
            try {
                if (shouldBackup) {
                    backupDatabaseResult = backupDatabaseForShutdown();
                    backupSucceeded = true;
                }
            } finally {
                // The dirty flag is cleared only when no backup was needed or the backup finished,
                // so a failed backup is tried again on retry. The cloud sync lock is released
                // either way.
                if (!shouldBackup || backupSucceeded) clearGuiBackupDirty();
                releaseOwnedCloudSyncLock();
            }
            if (!isServer && backupDatabaseResult != null) {
                String reloadSource = usingGUI ? "gui" : "nogui";
                Runnable reloadNotification = null;
                if (!backupDatabaseResult.cloudSyncEnabled()) {
                    reloadNotification = () -> XCServerNotifier.notifyReloadFromCloud(reloadSource,
                            10,
                            XCServerNotifier.ReloadMode.LOCAL, false,
                            XCServerNotifier.BackupOutcome.SKIPPED);
                } else if (shouldNotifyExternalCloudReload(backupDatabaseResult,
                        config == null ? null : config.getDatabaseSyncProvider())) {
                    reloadNotification = () -> XCServerNotifier.notifyReloadFromCloud(reloadSource,
                            10,
                            XCServerNotifier.ReloadMode.CLOUD, true,
                            XCServerNotifier.BackupOutcome.SUCCESS);
                } else {
                    mainLogger.write("Skipping XC Server reload notification after shutdown "
                            + "because cloud backup outcome was "
                            + backupDatabaseResult.cloudBackupOutcome().name().toLowerCase()
                            + ".", LogLevel.INFO);
                }
                if (reloadNotification != null) {
                    // With no GUI, the reload notice waits until the lock file and the no-GUI
                    // database copy are removed.
                    if (usingGUI) reloadNotification.run();
                    else deferredReloadNotification[0] = reloadNotification;
                }
            }
            sendMessageToProgressWait("Closing application");
            // Reset here so the cleanup phase timing leaves out the backup. The first value only
            // makes the slot assigned if this line is never reached.
            cleanupStarted[0] = System.nanoTime();
            // Viewer EPG databases and the programmes database are closed before the main
            // database.
            closeViewerEpgDatabasesForApplicationExit();
            closeProgrammesDatabaseForApplicationExit();
            if (database != null) {
                displayingLoadingMessage("Closing Main Database");
                closeMainDatabaseForApplicationExit();
            }
            if (executor != null) {
                // Shutdown stops new tasks, and close then waits for running ones to finish.
                executor.shutdown();
                executor.close();
            }
        });
        if (usingGUI) {
            displayingLoadingMessage("Removing Lock File");
            deleteLockFile();
        } else {
            displayingLoadingMessage("Removing NoGUI Lock File");
            deleteNoGUIFile();
            setNoGuiRunning(false);
            // The no-GUI database at dbPath is deleted after its lock file is removed. -link,
            // -docker and -setup work on the main database itself, which stays.
            final File file = new File(dbPath);
            if (!file.equals(new File(dbFolder + "IPTVBoss.mv.db"))) {
                displayingLoadingMessage("Deleting NoGUI Database");
                Utils.deleteFile(file);
            }
        }
        if (deferredReloadNotification[0] != null) {
            deferredReloadNotification[0].run();
        }
        io.github.mivivia.iptvboss.utils.backup.BackupDiagnostics.phase(
                "application-cleanup", cleanupStarted[0], 0L, "", "completed");

        displayingLoadingMessage("Closing Loggers");
        LoggerManager.getInstance().closeAll();
        displayingLoadingMessage("Clearing Temp Folder");
        // A heartbeat that may still use a staging file blocks the temp-folder wipe. Otherwise the
        // wipe waits for pending remote lock operations.
        if (syncLockHeartbeatShutdownIncomplete) {
            if (mainLogger != null) {
                mainLogger.write("Skipping temp-folder cleanup because a shared-lock "
                        + "heartbeat may still be using a staging file.", LogLevel.INFO);
            }
        } else {
            sharedWriteLockManager.awaitRemoteLockOperations();
            Utils.clearTempFolder();
        }
        resetRuntimeState(false, true);

    }

    /**
     * Returns null when only a local backup is made. Throws when validation or publication fails,
     * which leaves the GUI in its retry path.
     */
    static Utils.BackupDatabaseResult backupDatabaseForShutdown() {
        // A GUI run on the XC provider or on NONE with no XC pairing can only make a local backup.
        boolean unpairedXc = usingGUI && config != null
                && (config.isXcDatabaseSyncProvider()
                || config.getDatabaseSyncProvider() == DatabaseSyncProvider.NONE)
                && !getXcCloudSyncCoordinator().isPaired();
        if (usingGUI && (guiShutdownLocalOnly || unpairedXc)) {
            // Reuses the archive from an earlier attempt, so each retry does not create a new
            // local backup. It is still validated on every pass.
            if (guiShutdownLocalBackup == null) guiShutdownLocalBackup =
                    dbBackupManager.createVerifiedLocalBackup();
            dbBackupManager.validateRestoreArchive(guiShutdownLocalBackup);
            return null;
        }
        boolean xcShutdown = usingGUI && config != null && config.isXcDatabaseSyncProvider()
                && config.isXcCloudSyncEnabled() && config.isDbBackupEnabled(false);
        if (xcShutdown) {
            io.github.mivivia.iptvboss.utils.xccloud.XCCloudClientCredential credential =
                    getXcCloudSyncCoordinator().getClient().credential().orElse(null);
            // A pending shutdown publication from the credential is validated and pushed as is,
            // and no new backup is taken. A failed push throws so the GUI offers a retry.
            if (credential != null && credential.shutdownPublication != null) {
                guiShutdownLocalBackup = new File(credential.shutdownPublication.archivePath);
                dbBackupManager.validateRestoreArchive(guiShutdownLocalBackup);
                XCCloudSyncCoordinator.PushResult push =
                        getXcCloudSyncCoordinator().pushBackupForShutdown(
                                guiShutdownLocalBackup.toPath());
                if (!push.success()) throw new IllegalStateException(push.message());
                return new Utils.BackupDatabaseResult(System.currentTimeMillis(), true,
                        Utils.CloudBackupOutcome.SUCCESS, push.message());
            }
        }
        // While XC editing is suspended, this session may only make a local backup.
        boolean readOnlyXcSession = usingGUI && config != null
                && config.isXcDatabaseSyncProvider()
                && xcCloudEditingSuspended.get();
        // A null return means only a local backup was made, so no reload notification follows.
        if (readOnlyXcSession || !ensureShutdownBackupLock()) {
            displayingLoadingMessage("Creating Local Safety Backup");
            guiShutdownLocalBackup = dbBackupManager.createVerifiedLocalBackup();
            // The local backup exists before this throw, so the failure overlay can show its path
            // while the XC publication is reported as skipped.
            if (xcShutdown) {
                throw new IllegalStateException("XC publication was skipped because editing "
                        + "ownership is unavailable. Your local backup is safe.");
            }
            return null;
        }
        if (usingGUI && config != null && config.isXcDatabaseSyncProvider()
                && config.isXcCloudSyncEnabled() && config.isDbBackupEnabled(false)) {
            sendMessageToProgressWait(new TextFormatter().format("shutdown.backingUpData"));
        }
        displayingLoadingMessage(new TextFormatter().format("shutdown.backup"));
        sendMessageToProgressWait("Creating backup");
        Utils.BackupDatabaseResult result = xcShutdown
                ? Utils.backupDatabaseForShutdown()
                : Utils.backupDatabaseAndGetResult(true);
        if (xcShutdown) {
            // The archive is found by backup time and recorded before the cloud outcome is
            // checked. A failed cloud push still leaves a validated local backup for the overlay.
            File archive = dbBackupManager.backupFile(result.backupTime());
            dbBackupManager.validateRestoreArchive(archive);
            guiShutdownLocalBackup = archive;
            if (result.cloudBackupOutcome()
                    != Utils.CloudBackupOutcome.SUCCESS) {
                throw new IllegalStateException(result.cloudBackupMessage());
            }
        }
        return result;
    }

    /**
     * Handles still in use are only marked closeRequested and stay in the map. Idle ones are
     * closed and removed.
     */
    private static void closeViewerEpgDatabasesForApplicationExit() {
        synchronized (viewerEpgDatabases) {
            for (Map.Entry<String, ViewerEPGDatabaseHandle> entry :
                    new java.util.ArrayList<>(viewerEpgDatabases.entrySet())) {
                ViewerEPGDatabaseHandle handle = entry.getValue();
                handle.closeRequested = true;
                if (handle.activeUses <= 0) {
                    handle.closeForApplicationExit();
                    viewerEpgDatabases.remove(entry.getKey());
                }
            }
            // Wakes any threads waiting on the map's monitor after this change.
            viewerEpgDatabases.notifyAll();
        }
    }

    /**
     * Same rules as the application-exit close, but only the connection pool is closed.
     */
    private static void closeViewerEpgDatabasesPoolOnly() {
        synchronized (viewerEpgDatabases) {
            for (Map.Entry<String, ViewerEPGDatabaseHandle> entry :
                    new java.util.ArrayList<>(viewerEpgDatabases.entrySet())) {
                ViewerEPGDatabaseHandle handle = entry.getValue();
                handle.closeRequested = true;
                if (handle.activeUses <= 0) {
                    handle.closePoolOnly();
                    viewerEpgDatabases.remove(entry.getKey());
                }
            }
            viewerEpgDatabases.notifyAll();
        }
    }

    public enum CloudBackupDecisionReason {
        CLOUD_PROVIDER_NOT_CONFIGURED,
        DB_BACKUP_DISABLED,
        REMOTE_LOCK_STATE_UNKNOWN,
        REMOTE_LOCK_MISSING_FOR_CLIENT_RUN,
        SYNC_TOKEN_MISSING,
        REMOTE_LOCK_OWNED_BY_THIS_RUN,
        SERVER_MODE_WITHOUT_REMOTE_LOCK,
        SERVER_MODE_USER_MANAGEMENT_LOCK,
        REMOTE_LOCK_OWNED_BY_ANOTHER_RUN
    }

    public record CloudBackupDecision(
            boolean allowed,
            CloudBackupDecisionReason reason,
            String message,
            boolean syncTokenPresent,
            String remoteLockStatus,
            boolean remoteLockPresent,
            String remoteOwnerType,
            String remoteOwnerHost,
            String remoteScope,
            String remoteOperation,
            String remoteFailureMessage
    ) {
        /**
         * The message and remoteFailureMessage fields must be non-null, because isBlank is called
         * on them. Owner fields are logged only when a remote lock is present.
         */
        public String toLogString() {
            StringBuilder builder = new StringBuilder();
            builder.append("reason=").append(reason.name());
            if (!message.isBlank()) {
                builder.append(" message=").append(message);
            }
            builder.append(" syncTokenPresent=").append(syncTokenPresent);
            builder.append(" remoteLockStatus=").append(remoteLockStatus);
            builder.append(" remoteLockPresent=").append(remoteLockPresent);
            if (remoteLockPresent) {
                builder.append(" remoteOwnerType=").append(remoteOwnerType);
                builder.append(" remoteOwnerHost=").append(remoteOwnerHost);
                builder.append(" remoteScope=").append(remoteScope);
                builder.append(" remoteOperation=").append(remoteOperation);
            }
            if (!remoteFailureMessage.isBlank()) {
                builder.append(" remoteFailureMessage=").append(remoteFailureMessage);
            }
            return builder.toString();
        }
    }

    public static CloudBackupDecision evaluateCloudBackupDecision() {
        return evaluateCloudBackupDecision(null);
    }

    /**
     * A non-null publicationToken decides by exact token match with the remote lock and skips the
     * server and sync-token checks. A blank token never matches.
     */
    public static CloudBackupDecision evaluateCloudBackupDecision(String publicationToken) {
        if (cloudProviderUtil == null) {
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.CLOUD_PROVIDER_NOT_CONFIGURED,
                    "cloud provider is not configured",
                    null,
                    null
            );
        }
        // Config is dereferenced without a null check once a cloud provider exists.
        if (!config.isDbBackupEnabled(false)) {
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.DB_BACKUP_DISABLED,
                    "database backup is disabled",
                    null,
                    null
            );
        }
        RemoteLockReadResult remoteLockReadResult = sharedWriteLockManager.probeCanonicalRemoteLock();
        // An unreadable remote lock state always denies cloud backup.
        if (!remoteLockReadResult.stateKnown()) {
            String message = "remote lock state is unavailable";
            if (!remoteLockReadResult.failureMessage().isBlank()) {
                message += " (" + remoteLockReadResult.failureMessage() + ")";
            }
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.REMOTE_LOCK_STATE_UNKNOWN,
                    message,
                    remoteLockReadResult,
                    null
            );
        }

        LockRecord remoteLock = remoteLockReadResult.lockRecord();
        if (publicationToken != null) {
            boolean owned = !publicationToken.isBlank() && remoteLock != null
                    && publicationToken.equals(remoteLock.token());
            return buildCloudBackupDecision(owned,
                    owned ? CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_THIS_RUN
                            : CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_ANOTHER_RUN,
                    owned ? "publication owns the verified remote lock"
                            : "publication no longer owns the remote lock",
                    remoteLockReadResult, remoteLock);
        }
        // With no remote lock, only server runs may publish.
        if (remoteLock == null) {
            if (isServer) {
                return buildCloudBackupDecision(
                        true,
                        CloudBackupDecisionReason.SERVER_MODE_WITHOUT_REMOTE_LOCK,
                        "server run is allowed without a remote lock",
                        remoteLockReadResult,
                        null
                );
            }
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.REMOTE_LOCK_MISSING_FOR_CLIENT_RUN,
                    "no remote sync lock exists for this client run",
                    remoteLockReadResult,
                    null
            );
        }

        boolean syncTokenPresent = syncToken != null && !syncToken.isBlank();
        if (syncTokenPresent && sharedWriteLockManager.remoteLockOwnedByToken(syncToken)) {
            return buildCloudBackupDecision(
                    true,
                    CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_THIS_RUN,
                    "remote lock is owned by this run",
                    remoteLockReadResult,
                    remoteLock
            );
        }
        // A server may also publish when the remote lock is a user-management lock whose token
        // matches the local one.
        LockRecord localAdminLock = isServer ? sharedWriteLockManager
                .readLocalUserManagementLock().orElse(null) : null;
        if (isServer && isServerUserManagementLock(remoteLock) && localAdminLock != null
                && remoteLock.token().equals(localAdminLock.token())) {
            return buildCloudBackupDecision(
                    true,
                    CloudBackupDecisionReason.SERVER_MODE_USER_MANAGEMENT_LOCK,
                    "server run owns the matching local and remote user-management lock",
                    remoteLockReadResult,
                    remoteLock
            );
        }

        // The remote lock exists but cannot be tied to this run without a token.
        if (!syncTokenPresent) {
            return buildCloudBackupDecision(
                    false,
                    CloudBackupDecisionReason.SYNC_TOKEN_MISSING,
                    "run does not have a sync token to verify remote lock ownership",
                    remoteLockReadResult,
                    remoteLock
            );
        }

        return buildCloudBackupDecision(
                false,
                CloudBackupDecisionReason.REMOTE_LOCK_OWNED_BY_ANOTHER_RUN,
                "remote lock is owned by another run",
                remoteLockReadResult,
                remoteLock
        );
    }

    /**
     * Uses the sync-token rules with no publication token.
     */
    public static boolean canBackupData() {
        return evaluateCloudBackupDecision().allowed();
    }

    /**
     * Builds a one-line summary of the backup decision. A null read result is recorded as
     * "NOT_CHECKED" with no failure text. A null lock leaves every lock field as an empty string.
     */
    private static CloudBackupDecision buildCloudBackupDecision(boolean allowBackup, CloudBackupDecisionReason reason,
                                                                String rationale, RemoteLockReadResult remoteLockReadResult,
                                                                LockRecord remoteLock) {
        boolean hasSyncToken = syncToken != null && !syncToken.isBlank();
        String remoteLockStatus = remoteLockReadResult == null ? "NOT_CHECKED" : remoteLockReadResult.status().name();
        String remoteLockFailureMessage = remoteLockReadResult == null ? ""
                : safeDecisionText(remoteLockReadResult.failureMessage());
        boolean remoteLockPresent = remoteLock != null;
        String remoteLockOwnerType = remoteLockPresent ? safeDecisionText(remoteLock.safeOwnerType()) : "";
        String remoteLockHost = remoteLockPresent ? safeDecisionText(remoteLock.safeHost()) : "";
        String remoteLockScope = remoteLockPresent ? safeDecisionText(remoteLock.scope()) : "";
        String remoteLockOperation = remoteLockPresent ? safeDecisionText(remoteLock.safeOperation()) : "";
        return new CloudBackupDecision(
                allowBackup,
                reason,
                safeDecisionText(rationale),
                hasSyncToken,
                remoteLockStatus,
                remoteLockPresent,
                remoteLockOwnerType,
                remoteLockHost,
                remoteLockScope,
                remoteLockOperation,
                remoteLockFailureMessage
        );
    }

    /**
     * The caller must pass a non-null lock. Both owner type and scope are compared ignoring case.
     */
    private static boolean isServerUserManagementLock(LockRecord lock) {
        return "xcserver-admin".equalsIgnoreCase(lock.safeOwnerType())
                && "user-management".equalsIgnoreCase(lock.scope());
    }

    /**
     * Null or blank input becomes "". Line breaks become spaces, so "a\nb " becomes "a b" and each
     * decision field stays on one line.
     */
    private static String safeDecisionText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static LockRecord getActiveSharedCloudLock() {
        return sharedWriteLockManager.readCanonicalRemoteLock().orElse(null);
    }

    /**
     * A null lock, or a createdAt of zero or less, falls back to the current time. In that case
     * the "Started" time shows when the message was built.
     */
    private static LocalDateTime getSharedCloudLockDateTime(LockRecord lock) {
        if (lock != null && lock.createdAt() > 0L) {
            return Instant.ofEpochMilli(lock.createdAt()).atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        return LocalDateTime.now();
    }

    /**
     * A null lock can always be reset. Sync-scoped locks, gui or nogui owners, and the Console
     * editing lock can be reset. Any other owner, such as an xcserver-admin user-management lock,
     * cannot.
     */
    static boolean canResetSharedCloudLock(LockRecord lock) {
        if (lock == null) {
            return true;
        }
        String scope = lock.scope();
        String ownerType = lock.safeOwnerType();
        return "sync".equalsIgnoreCase(scope)
                || "gui".equalsIgnoreCase(ownerType)
                || "nogui".equalsIgnoreCase(ownerType)
                || isConsoleEditingLock(lock);
    }

    /**
     * Scope, owner type and operation must all match, ignoring case. A null lock never matches.
     */
    static boolean isConsoleEditingLock(LockRecord lock) {
        return lock != null
                && "user-management".equalsIgnoreCase(lock.scope())
                && "xcserver-console".equalsIgnoreCase(lock.safeOwnerType())
                && "editing".equalsIgnoreCase(lock.safeOperation());
    }

    /**
     * Accepts a null lock and shows "unknown" for owner, operation and host.
     */
    private static String buildSharedCloudLockMessage(LockRecord lock, LocalDateTime sharedCloudLockTime) {
        String ownerType = lock == null ? "unknown" : lock.safeOwnerType();
        String operation = lock == null ? "unknown" : lock.safeOperation();
        String host = lock == null ? "unknown" : lock.safeHost();
        return "Another IPTVBoss writer is currently using the shared cloud database.\n\n"
                + "Owner: " + ownerType + "\n"
                + "Operation: " + operation + "\n"
                + "Host: " + host + "\n"
                + "Started: " + sharedCloudLockTime + "\n\n"
                + "Choose \"Close IPTVBoss\" to leave the remote writer alone, or \"Ignore Lock\" "
                + "to take over and prevent the other machine from syncing on close.";
    }

    /**
     * Unlike buildSharedCloudLockMessage, this dereferences the lock directly, so the caller must
     * pass a non-null lock.
     */
    private static String buildConsoleEditingTakeoverMessage(LockRecord lock, LocalDateTime sharedCloudLockTime) {
        return "IPTVBoss XC Server Console is currently editing the shared cloud database.\n\n"
                + "Operation: " + lock.safeOperation() + "\n"
                + "Host: " + lock.safeHost() + "\n"
                + "Started: " + sharedCloudLockTime + "\n\n"
                + "Force Takeover will replace the Console lock with this GUI's lock. The Server Console will "
                + "become read-only, and unsaved form changes in the browser may be discarded.";
    }

    public static StackPane getLayout() {
        return layout;
    }

    public static LayoutManager getLayoutManager() {
        return activeLayoutManager();
    }

    public static Scene getScene() {
        return scene;
    }

    public static Config getConfig() {
        return config;
    }

    public static GeminiService getGeminiService() {
        return geminiService;
    }

    public static RegexAiService getRegexAiService() {
        return regexAiService;
    }

    public static boolean loaded() {
        return loaded;
    }

    /**
     * Does nothing unless shouldTrackGuiBackupDirty allows it. The compareAndSet means only the
     * first dirty mark of the session is logged. The offline XC mark is still attempted on every
     * call.
     */
    public static void markGuiBackupDirty(String reason) {
        if (!shouldTrackGuiBackupDirty()) {
            return;
        }
        if (guiBackupDirty.compareAndSet(false, true) && mainLogger != null) {
            String safeReason = reason == null || reason.isBlank() ? "unspecified gui write" : reason;
            mainLogger.write("Marked GUI session dirty for shutdown backup: " + safeReason, LogLevel.INFO);
        }
        if (xcCloudOfflineSession && config != null && config.isXcDatabaseSyncProvider()) {
            try {
                // A failure here is logged and swallowed, so the GUI write that triggered the mark
                // still goes ahead.
                getXcCloudSyncCoordinator().getClient().markOfflineDirty();
            } catch (Exception exception) {
                if (mainLogger != null) {
                    mainLogger.write("Failed to record offline XC database changes: "
                            + exception.getMessage(), LogLevel.INFO);
                }
            }
        }
    }

    public static boolean isGuiBackupDirty() {
        return guiBackupDirty.get();
    }

    public static void handleXcCloudEditorLeaseLost(JsonNode currentLease) {
        handleXcCloudEditorAccessLost(
                currentLease, false);
    }

    /**
     * The flag is set right away in every mode. Only GUI runs add or remove the overlay, and that
     * happens on the FX thread.
     */
    public static void setXcCloudPublicationInProgress(boolean publishing) {
        xcCloudPublicationInProgress.set(publishing);
        if (!usingGUI) {
            return;
        }
        Platform.runLater(() -> {
            if (layout == null) {
                return;
            }
            // This runnable may run after a later call has already set the flag back to false.
            // Rechecking the live flag stops a stale "publishing" update from adding an overlay
            // that nothing would remove.
            if (publishing && xcCloudPublicationInProgress.get() && xcCloudPublicationOverlay == null) {
                var text = new Label("Publishing and reloading the database…");
                xcCloudPublicationOverlay = new StackPane(text);
                xcCloudPublicationOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
                // The overlay takes focus so keyboard input goes to it rather than to the controls
                // beneath it.
                xcCloudPublicationOverlay.setFocusTraversable(true);
                layout.getChildren().add(xcCloudPublicationOverlay);
                xcCloudPublicationOverlay.requestFocus();
            } else if (!publishing && xcCloudPublicationOverlay != null) {
                layout.getChildren().remove(xcCloudPublicationOverlay);
                xcCloudPublicationOverlay = null;
            }
            syncProgressMenuState();
        });
    }

    /**
     * true maps to AUTHORIZATION and false to OWNERSHIP. EXPIRED, ERROR and PUBLICATION can only
     * come through the enum overload.
     */
    public static void handleXcCloudEditorAccessLost(
            JsonNode currentLease,
            boolean authorizationRevoked) {
        handleXcCloudEditorAccessLost(
                currentLease,
                authorizationRevoked ? XCCloudSyncCoordinator.AccessLossReason.AUTHORIZATION
                        : XCCloudSyncCoordinator.AccessLossReason.OWNERSHIP);
    }

    public static void handleXcCloudEditorAccessLost(
            JsonNode currentLease,
            XCCloudSyncCoordinator.AccessLossReason reason) {
        // The compareAndSet lets only the first loss event through. This flag is shared with
        // enterXcServerSyncReadOnlyMode, so whichever path suspends editing first wins, and every
        // later call returns here without touching the coordinator again.
        if (!usingGUI || guiShutdownRequested.get()
                || !xcCloudEditingSuspended.compareAndSet(false, true)) {
            return;
        }
        getXcCloudSyncCoordinator().suspendEditingOwnership();
        // A missing lease, or one without clientName, gives an empty owner. An empty owner selects
        // the generic ownership title.
        String currentOwner = currentLease == null
                ? ""
                : currentLease.path("clientName").asText("");
        if (mainLogger != null) {
            mainLogger.write("XC editing ownership unavailable | reason=" + reason
                    + "; suspending GUI editing.", LogLevel.INFO);
        }
        // The safety backup runs on a daemon thread so the caller and the FX thread are not
        // blocked. It checks for shutdown again because a close may have been requested after the
        // check above.
        Thread backupThread = new Thread(() -> {
            if (guiShutdownRequested.get()) {
                return;
            }
            try {
                getXcCloudSyncCoordinator()
                        .preserveLocalWorkAfterLeaseLoss();
            } catch (Exception exception) {
                if (mainLogger != null) {
                    mainLogger.write("Lease-loss safety backup failed: "
                            + exception.getMessage(), LogLevel.INFO);
                }
            }
        }, "xc-cloud-lease-loss-backup");
        backupThread.setDaemon(true);
        backupThread.start();
        Platform.runLater(() -> showXcCloudLeaseLossOverlay(
                currentOwner, reason));
    }

    public static void enterXcServerSyncReadOnlyMode() {
        if (!usingGUI || guiShutdownRequested.get()
                || !xcCloudEditingSuspended.compareAndSet(false, true)) {
            return;
        }
        xcCloudSyncOverlayActive = true;
        if (mainLogger != null) {
            mainLogger.write("Server Sync is running; suspending GUI editing.", LogLevel.INFO);
        }
        Platform.runLater(IPTVBoss::showXcServerSyncReadOnlyOverlay);
    }

    private static void showXcServerSyncReadOnlyOverlay() {
        // Both overlays use the xcCloudLeaseLossOverlay field, so only one read-only overlay
        // exists at a time. If a lease-loss overlay is already up, this one is not shown.
        if (guiShutdownRequested.get() || layout == null || xcCloudLeaseLossOverlay != null) {
            return;
        }
        Label title = new Label("Server Sync is running");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        // The pending restore warning is used only once. It is cleared here and moved into a label
        // that stays in the overlay.
        String restoreWarning = pendingCloudRestoreWarning;
        if (restoreWarning != null && !restoreWarning.isBlank()) {
            pendingCloudRestoreWarning = null;
            xcCloudSyncRestoreWarning = new Label("Cloud Sync Restore Failed\n" + restoreWarning);
            xcCloudSyncRestoreWarning.setWrapText(true);
            xcCloudSyncRestoreWarning.setStyle("-fx-font-weight: bold;");
        }
        Label message = new Label(
                "This window is read-only until Server Sync finishes. You can cancel the sync or close IPTVBoss.");
        message.setWrapText(true);
        Button cancel = new Button("Cancel Server Sync");
        Button resume = new Button("Retry Resume Editing");
        // Retry starts hidden and unmanaged. recoverEditingAfterServerSync shows it only after a
        // resume attempt fails.
        resume.setVisible(false);
        resume.setManaged(false);
        Button close = new Button("Close IPTVBoss");
        close.setOnAction(event -> {
            close.setDisable(true);
            requestGuiShutdown();
        });
        cancel.setOnAction(event -> {
            cancel.setDisable(true);
            cancel.setText("Requesting Cancellation…");
            // The cancel request runs off the FX thread. The button is re-enabled only when the
            // request fails, so a successful cancel cannot be sent twice.
            Thread cancelThread = new Thread(() -> {
                XCCloudClient.ApiResponse response = getXcCloudSyncCoordinator()
                        .getClient().control("cancel-sync");
                Platform.runLater(() -> {
                    if (response.success()) {
                        message.setText("Cancellation requested. Waiting for Server Sync to stop…");
                        cancel.setText("Cancelling Server Sync…");
                    } else {
                        message.setText(response.message());
                        cancel.setText("Retry Cancel Server Sync");
                        cancel.setDisable(false);
                    }
                });
            }, "xc-server-sync-cancel");
            cancelThread.setDaemon(true);
            cancelThread.start();
        });
        resume.setOnAction(event -> recoverEditingAfterServerSync(message, resume));
        VBox box = xcCloudSyncRestoreWarning == null
                ? new VBox(14, new Node[]{title, message, cancel, resume, close})
                : new VBox(14, new Node[]{title, xcCloudSyncRestoreWarning, message, cancel, resume, close});
        box.setMaxWidth(520);
        box.setStyle("-fx-background-color: -fx-control-inner-background; "
                + "-fx-padding: 28; -fx-background-radius: 12;");
        xcCloudLeaseLossOverlay = new StackPane(box);
        xcCloudLeaseLossOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
        if (bmb != null) {
            bmb.disable();
        }
        layout.getChildren().add(xcCloudLeaseLossOverlay);
        xcCloudLeaseLossPoller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-server-sync-read-only-poller");
            thread.setDaemon(true);
            return thread;
        });
        // Poll the server until its sync finishes, then reload and resume editing
        xcCloudLeaseLossPoller.scheduleAtFixedRate(() -> {
            try {
                XCCloudClient.ApiResponse response = getXcCloudSyncCoordinator()
                        .getClient().status();
                if (!response.success()) {
                    Platform.runLater(() -> message.setText(
                            "Could not check Server Sync status: " + response.message()));
                    return;
                }
                if (!response.body().path("syncRunning").asBoolean(false)) {
                    // The poller is stopped before recovery is queued, so a later tick cannot
                    // start a second reload. recoverEditingAfterServerSync also has its own guard.
                    stopXcCloudReadOnlyPoller();
                    Platform.runLater(() -> {
                        cancel.setVisible(false);
                        cancel.setManaged(false);
                        message.setText("Server Sync finished. Reloading the latest database…");
                        recoverEditingAfterServerSync(message, resume);
                    });
                }
            } catch (Exception exception) {
                Platform.runLater(() -> message.setText(
                        "Could not check Server Sync status: " + safeXcReadOnlyMessage(exception)));
            }
        }, 0L, 2L, TimeUnit.SECONDS);
    }

    private static void recoverEditingAfterServerSync(Label message, Button resume) {
        if (guiShutdownRequested.get()) {
            return;
        }
        // Both the poller and the Retry button call this method. The flag ensures only one
        // ProgressWait reload runs at a time.
        if (!xcCloudReadOnlyRecoveryRunning.compareAndSet(false, true)) {
            return;
        }
        resume.setDisable(true);
        resume.setVisible(false);
        resume.setManaged(false);
        prepareXcCloudLeaseLossOverlayForRecovery();
        new ProgressWait(null, () -> {
            XCCloudSyncCoordinator.ResumeResult result = getXcCloudSyncCoordinator()
                    .resumeAfterServerSync();
            Platform.runLater(() -> {
                // The flag is cleared on the FX thread before the result is handled, so the Retry
                // button shown on failure can start a new attempt.
                xcCloudReadOnlyRecoveryRunning.set(false);
                if (!result.success()) {
                    message.setText(result.message());
                    resume.setDisable(false);
                    resume.setVisible(true);
                    resume.setManaged(true);
                    finishXcCloudLeaseLossOverlayRecovery(false);
                    return;
                }
                finishXcCloudLeaseLossOverlayRecovery(true);
            });
        }, "Reloading Database After Server Sync", "Error Reloading Database");
    }

    private static void stopXcCloudReadOnlyPoller() {
        if (xcCloudLeaseLossPoller != null) {
            xcCloudLeaseLossPoller.shutdownNow();
            xcCloudLeaseLossPoller = null;
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so the
     * status label is never left empty.
     */
    private static String safeXcReadOnlyMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : message;
    }

    private static void showXcCloudLeaseLossOverlay(
            String currentOwner, XCCloudSyncCoordinator.AccessLossReason reason) {
        boolean authorizationRevoked =
                reason == XCCloudSyncCoordinator.AccessLossReason.AUTHORIZATION;
        // If a Server Sync overlay or an earlier lease-loss overlay already holds the field, this
        // overlay is not shown.
        if (guiShutdownRequested.get() || layout == null || xcCloudLeaseLossOverlay != null) {
            return;
        }
        Label title = new Label(switch (reason) {
            case AUTHORIZATION -> "This device is no longer authorized";
            case EXPIRED -> "Editing ownership could not be renewed";
            case ERROR -> "Editing ownership could not be confirmed";
            case PUBLICATION -> "Publication recovery is required";
            case OWNERSHIP -> currentOwner.isBlank()
                    ? "Database editing ownership is unavailable"
                    : "Database editing moved to " + currentOwner;
        });
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        Label message = new Label(authorizationRevoked
                ? "Your local work is being backed up. Close IPTVBoss, then pair this "
                + "device again in XC Settings."
                : "This window is read-only. Local work is being preserved. When XC Server "
                + "is available, reload its latest database to resume editing.");
        message.setWrapText(true);
        Button resume = new Button("Waiting for XC Server availability…");
        resume.setDisable(true);
        resume.setVisible(!authorizationRevoked);
        resume.setManaged(!authorizationRevoked);
        Button close = new Button("Close IPTVBoss");
        close.setOnAction(event -> {
            close.setDisable(true);
            requestGuiShutdown();
        });
        VBox box = new VBox(14, new Node[]{title, message, resume, close});
        box.setMaxWidth(520);
        box.setStyle("-fx-background-color: -fx-control-inner-background; "
                + "-fx-padding: 28; -fx-background-radius: 12;");
        xcCloudLeaseLossOverlay = new StackPane(box);
        xcCloudLeaseLossOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.72);");
        if (bmb != null) {
            bmb.disable();
        }
        layout.getChildren().add(xcCloudLeaseLossOverlay);
        // When authorization is revoked, no poller is started and no resume action is wired. Close
        // is the only way out of this overlay.
        if (authorizationRevoked) {
            return;
        }
        xcCloudLeaseLossPoller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-cloud-lease-loss-poller");
            thread.setDaemon(true);
            return thread;
        });
        // Enable resuming only once no other lease is active and no server sync runs
        xcCloudLeaseLossPoller.scheduleAtFixedRate(() -> {
            try {
                var response = getXcCloudSyncCoordinator().getClient().status();
                var status = response.body();
                boolean available = response.success()
                        && !status.path("lease").path("active").asBoolean(false)
                        && !status.path("syncRunning").asBoolean(false);
                Platform.runLater(() -> {
                    resume.setDisable(!available);
                    resume.setText(available ? "Reload Latest and Resume Editing"
                            : "Waiting for XC Server availability…");
                });
            } catch (Exception ignored) {
                Platform.runLater(() -> {
                    resume.setDisable(true);
                    resume.setText("Waiting for XC Server availability…");
                });
            }
        }, 0L, 10L, TimeUnit.SECONDS);
        resume.setOnAction(event -> {
            resume.setDisable(true);
            resume.setText("Reloading latest database…");
            // The overlay is only hidden, not removed, while the reload runs. The field stays set,
            // so isXcCloudLeaseLossOverlayActive still reports true.
            prepareXcCloudLeaseLossOverlayForRecovery();
            new ProgressWait(null, () -> {
                XCCloudSyncCoordinator.ResumeResult result = getXcCloudSyncCoordinator().resumeAfterLeaseLoss();
                Platform.runLater(() -> {
                    if (!result.success()) {
                        message.setText(result.message());
                        resume.setText("Retry Reload and Resume");
                        resume.setDisable(false);
                        finishXcCloudLeaseLossOverlayRecovery(false);
                        return;
                    }
                    finishXcCloudLeaseLossOverlayRecovery(true);
                });
            }, "Reloading XC Database to Resume Editing", "Error Reloading Database");
        });
    }

    public static void prepareXcCloudLeaseLossOverlayForRecovery() {
        if (xcCloudLeaseLossOverlay != null) {
            xcCloudLeaseLossOverlay.setVisible(false);
            xcCloudLeaseLossOverlay.setManaged(false);
        }
    }

    /**
     * This returns true whenever an overlay is held, even while
     * prepareXcCloudLeaseLossOverlayForRecovery has it hidden.
     */
    public static boolean isXcCloudLeaseLossOverlayActive() {
        return xcCloudLeaseLossOverlay != null;
    }

    public static void finishXcCloudLeaseLossOverlayRecovery(boolean recovered) {
        finishXcCloudLeaseLossOverlayRecovery(recovered, true);
    }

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
