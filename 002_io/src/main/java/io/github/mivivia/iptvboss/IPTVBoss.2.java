package io.github.mivivia.iptvboss;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.server.BossAdminResetState;
import io.github.mivivia.iptvboss.server.BossAdminSecurity;
import io.github.mivivia.iptvboss.services.MatcherService;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.sources.xc.XCParser;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.Backup;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.docker.DockerConfig;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.scheduling.LinuxSchedulerUtil;
import io.github.mivivia.iptvboss.utils.scheduling.MacSchedulerUtil;
import io.github.mivivia.iptvboss.utils.scheduling.SchedulingUtil;
import io.github.mivivia.iptvboss.utils.scheduling.WindowsSchedulerUtil;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.input.DataFormat;

public class IPTVBoss extends Application {

    private static XCParser xcParser;
    private static M3UWriter m3uWriter;
    private static EpgWriter epgWriter;

    private static String[] guiStartupArgs = new String[0];

    private static boolean usingGUI;

    private static volatile Config config;
    private static Logger mainLogger;
    private static Logger bossLogger;
    private static boolean databaseLoaded;
    private static boolean databaseFailure;
    private static DBBackupManager dbBackupManager;
    private static CloudProviderUtil cloudProviderUtil;
    private static String mainFolder;
    private static String dbFolder;
    private static String version;
    private static SchedulingUtil schedulingUtil;
    private static String xcFilesPath;
    private static final Scanner scanner = new Scanner(System.in);

    private static boolean isServer = false;
    private static boolean isSetup = false;
    private static boolean isCustomDirectory = false;
    private static boolean alreadyRunning = false;

    private static String dbPath;

    private static boolean mainDatabaseExistedAtStartup;

    private static volatile boolean noGuiRunning = false;
    private static final BooleanProperty noGuiRunningProperty = new SimpleBooleanProperty(false);


    private static String[] noGuiArgs;
    private static NoGuiSyncContext noGuiSyncContext = NoGuiSyncContext.manualFullSync();
    private static boolean xcServerProxyModeRequested;
    private static boolean xcServerHttpsOnlyRequested;
    private static String xcServerBindAddressRequested;
    private static String xcServerPortRequested;
    private static volatile String shutdownTrigger = "unspecified";
    private static MatcherService matcherService;
    private static boolean xcAdminResetRequested;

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
                        // The link is taken only if a value follows -link; a trailing -link leaves
                        // it null and exits with status 0.
                        if (args.length > index + 1) {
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
                // twice throws. Each one is therefore created exactly once here, before launch.
                new DataFormat("Channels");
                new DataFormat("LayoutChannels");
                new DataFormat("LayoutGroups");
                new DataFormat("Categories");
                new DataFormat("Epgs");
                new DataFormat("EpgComponents");
                new DataFormat("ListView");
                new DataFormat("Projects");
                new DataFormat("SourceImports");
                new DataFormat("CategoryImports");
                new DataFormat("ChannelImports");
                new DataFormat("LayoutImports");
                new DataFormat("LayoutGroupImports");
                new DataFormat("LayoutChannelImports");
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
                    homeFolder = args[index + 1];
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
}
