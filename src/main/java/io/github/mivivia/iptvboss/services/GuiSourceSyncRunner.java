package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;

/**
 * Runs source syncs started from the GUI in a progress window, as one recorded sync run: each
 * source syncs in turn, then AED assignments are retried and the layouts are brought up to date,
 * and the run goes into the sync history.
 */
public final class GuiSourceSyncRunner {

    private GuiSourceSyncRunner() {
    }

    /**
     * One source to sync, with the flags its sync takes.
     */
    public record Request(Source source, boolean forceUpdate, boolean keepRemoved) {
    }

    /**
     * The syncs a GUI start queued, taken from one source manager; the queue is current only
     * while that manager is still the active one.
     */
    public record StartupQueue(SourceManager sourceManager, List<Request> requests) {
        public boolean isCurrent() {
            return sourceManager == IPTVBoss.getSourceManager();
        }
    }

    public static void runSingle(Source source, boolean forceUpdate, boolean keepRemoved, String title,
                                 String errorTitle, String description) {
        runBatch(List.of(new Request(source, forceUpdate, keepRemoved)), title, errorTitle, "Manual Source Sync",
                "manual-gui", description);
    }

    /**
     * Syncs the requests in order in a progress window titled title. A source whose sync throws
     * is stored as failed and reported under errorTitle, and the others still run. Empty layout
     * groups are cleaned up only when some source succeeded and none failed; otherwise the
     * layouts are only updated. The run is recorded as historyName, started by runSource, with
     * description as its notes.
     */
    public static void runBatch(List<Request> requests, String title, String errorTitle, String historyName,
                                String runSource, String description) {
        Runnable runnable = () -> {
            IPTVBoss.beginSyncRunContext(runSource, false, null, historyName);
            int succeeded = 0;
            int failed = 0;
            boolean completed = false;
            try {
                try (Database.AedCleanupScope cleanup = IPTVBoss.getDatabase().beginAedCleanupBatch()) {
                    for (Request request : requests) {
                        Source source = request.source();
                        try {
                            source.sync(request.forceUpdate(), request.keepRemoved());
                        } catch (IOException | SQLException e) {
                            source.markSyncFailed(IPTVBoss.getCurrentSyncRunId());
                            IPTVBoss.getDatabase().updateSource(source);
                            IPTVBoss.getErrorHandler().handleError(errorTitle,
                                    new TextFormatter().setVariable("source", source.getName()).format("errors.syncingSourceErrorMessage"), e);
                        }
                        if ("success".equalsIgnoreCase(source.getLastStatus())) {
                            succeeded++;
                        } else if ("failed".equalsIgnoreCase(source.getLastStatus()) || "aborted".equalsIgnoreCase(source.getLastStatus())) {
                            failed++;
                        }
                    }
                }
                IPTVBoss.retryAedAssignmentsAfterSourceSync(description);
                if (succeeded > 0 && failed == 0) {
                    IPTVBoss.getLayoutManager().cleanupEmptyLayoutGroupsOnSync();
                } else {
                    IPTVBoss.getLayoutManager().updateLayouts();
                }
                completed = true;
            } finally {
                String status = !completed ? "failed" : failed > 0 ? (succeeded > 0 ? "partial_success" : "failed") : "success";
                IPTVBoss.recordCurrentSyncRunHistory(status, succeeded, failed, 0, 0, 0, 0, description);
            }
            Platform.runLater(() -> {
                if (IPTVBoss.getSourceGUIPane() != null) {
                    IPTVBoss.getSourceGUIPane().updateSourceListView(null);
                }
                if (IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                }
            });
        };
        new ProgressWait(null, runnable, title, errorTitle);
    }
}
