package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.panels.dialogs.ErrorHandler;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.NoGuiAedRefreshService;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import javafx.application.Application;
import javafx.scene.layout.StackPane;

public class IPTVBoss extends Application {

    private static StackPane layout;
    private static volatile Config config;
    private static Logger mainLogger;
    private static ErrorHandler errorHandler;
    private static BossAuthorization bossAuthorization;
    private static boolean isServer = false;
    private static boolean isSetup = false;

    private static String[] noGuiArgs;
    private static boolean syncLock;

    // Track the current no gui state
    private static NoGuiSyncContext noGuiSyncContext = NoGuiSyncContext.manualFullSync();

    // Flag to indicate if we're postponing a no gui run
    private static boolean isPostponingNoGUI = false;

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

}
