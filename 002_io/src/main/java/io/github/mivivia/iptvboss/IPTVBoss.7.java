package io.github.mivivia.iptvboss;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.BossEPGSource;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.LayoutsGUI;
import io.github.mivivia.iptvboss.panels.SourcesGUI;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContextResolver;
import io.github.mivivia.iptvboss.utils.text.LanguageHandler;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import javafx.application.Application;
import javafx.application.Platform;

/**
 * Opening Class of the whole IPTVBoss project both GUI and noGUI;
 */
public class IPTVBoss extends Application {



    private static final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();

    private static LayoutsGUI layoutManagerPane;
    private static LayoutEditorGUI layoutEditorPane;
    private static EpgViewerGUI epgViewerGUI;
    private static SourcesGUI sourceManagerPane;
    private static volatile Database database;

    private static volatile Config config;
    private static BossMenuBar bmb;
    private static Logger mainLogger;
    private static BossAuthorization bossAuthorization;

    private static LanguageHandler languageHandler;

    private static final Scanner scanner = new Scanner(System.in);
    private static boolean continueNoGUI = true;

    private static String[] noGuiArgs;
    private static NoGuiSyncContext noGuiSyncContext = NoGuiSyncContext.manualFullSync();
    private static String currentSyncRunId = "";
    private static Long currentSyncRunStartedAtMillis = null;
    private static String currentSyncRunSource = "";
    private static boolean currentSyncRunScheduled = false;
    private static Integer currentSyncRunScheduleId = null;
    private static String currentSyncRunScheduleName = "";
    private static boolean isPostponingNoGUI = false;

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
                    // The environment and -manualSync paths return before beginSyncRunContext, so
                    // run source and schedule fields stay as they were.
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
                "https://download.provider.example/Sources_and_Mapping_texts/epgsources38.txt",
                true
        )) {
            return abortNoGuiPreflight("Boss EPG source metadata");
        }

        if (buildEPG && !verifyRequiredNoGuiEndpoint(
                "Boss station mappings",
                "https://download.provider.example/Sources_and_Mapping_texts/stationmappings32.txt",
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
                BossEPGSource providedSource = getEpgManger() != null ? (BossEPGSource) getEpgManger().getProvidedSources().get(bossSource.getDisplayName()) : null;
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
        return "https://download2.provider.example/{token}/{license}/EPG/sports.json"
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


}
