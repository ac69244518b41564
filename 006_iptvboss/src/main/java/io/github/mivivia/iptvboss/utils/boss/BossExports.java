/*
 * Publishes an encrypted BOSS configuration file for each user to the selected cloud provider, as
 * part of an M3U/EPG output run. Each run is tracked per thread. begin() records which cloud paths
 * the run should produce and blanks their stored links. upload() sends each output file through
 * the provider and records the result for its path. finish() saves those results, rebuilds each
 * user's configuration with links resolved by Run.url, and re-uploads a BOSS file only when its
 * fingerprint, name or missing link requires it. runGui() wraps this sequence around the caller's
 * output work, and publication state is read and saved through BossExportStore under the provider
 * identity.
 */
package io.github.mivivia.iptvboss.utils.boss;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgOutputWarnings;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.AtomicFilePublisher;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.TinyUrlApi;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudUploadResult;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public final class BossExports {
    /**
     * Holds the run for the current thread, so upload() calls made while producing output find the
     * run that begin() opened on the same thread; null means uploads go out without BOSS tracking.
     */
    private static final ThreadLocal<Run> ACTIVE = new ThreadLocal<>();

    private BossExports() {
    }

    /**
     * Counts from one finish() call; inside finish() warnings rises only when a TinyURL could not
     * be made, and failures holds one readable message per failed item.
     */
    public record Result(int succeeded, int failed, int warnings, List<String> failures) {
        public Result {
            // List.copyOf stores an unmodifiable copy and rejects null elements, so callers cannot
            // change failures after construction.
            failures = List.copyOf(failures);
        }

        public Result(int succeeded, int failed, int warnings) {
            this(succeeded, failed, warnings, List.of());
        }

        /**
         * Example: succeeded=2, failed=1 and one failure "X" give "BOSS exports: succeeded=2,
         * failed=1, warnings=0; X".
         */
        public String notes() {
            return "BOSS exports: succeeded=" + succeeded + ", failed=" + failed + ", warnings=" + warnings
                    + (failures.isEmpty() ? "" : "; " + String.join("; ", failures));
        }
    }

    /**
     * Entry point without the GUI wrapper: it tracks all users and uses the no-GUI universal EPG
     * check, and the caller must later call finish() or cancel(), since nothing here clears the
     * thread's run.
     */
    public static void begin(List<Layout> targets, boolean m3u, boolean epg) {
        begin(targets, m3u, epg, null,
                epg && IPTVBoss.shouldOutputUniversalEpgForNoGui(targets));
    }

    /**
     * Opens, runs, and closes one BOSS output run. The active run is always cleared afterwards, whether the output
     * completed normally or not.
     */
    public static Result runGui(List<Layout> targets, boolean m3u, boolean epg, Runnable output) {
        return runGui(targets, m3u, epg, null, output);
    }

    /**
     * A non-null outputUsers restricts both the expected M3U paths and the users whose BOSS files
     * are published; null means every user.
     */
    public static Result runGui(List<Layout> targets, boolean m3u, boolean epg, List<User> outputUsers, Runnable output) {
        // Decide whether the universal EPG is part of this run before it starts.
        boolean universalEpg = epg
                && (targets.size() == 1
                ? IPTVBoss.shouldOutputUniversalEpg(targets.getFirst())
                : IPTVBoss.shouldOutputUniversalEpg(targets));
        EpgOutputWarnings.begin();
        begin(targets, m3u, epg, outputUsers, universalEpg);
        try {
            output.run();
            // An interrupt raised during output aborts before finish(), so nothing is published
            // from a cancelled run, and the finally block still clears the run.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Output cancelled before BOSS publication.");
            }
            Result result = finish();
            if (result.succeeded() > 0 || result.failed() > 0 || result.warnings() > 0) {
                log(result.notes());
            }
            // The result is logged first, then any failure becomes an exception so the caller sees
            // the whole output as failed.
            if (result.failed() > 0) {
                throw new IllegalStateException("BOSS publication failed:\n" + String.join("\n", result.failures())
                        + "\nPreviously published BOSS files are retained when a required output is unavailable.");
            }
            return result;
        } finally {
            // Clears the run even when output or finish() threw; on the normal path finish() has
            // already removed it, so this changes nothing then.
            cancel();
            String warning = EpgOutputWarnings.summary(EpgOutputWarnings.finish());
            EpgOutputWarnings.log(warning);
            // The alert is posted with Platform.runLater because JavaFX dialogs must be shown on
            // the application thread; it appears only for a non-blank warning in GUI mode.
            if (!warning.isBlank() && IPTVBoss.isUsingGUI()) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING, warning);
                    alert.setHeaderText("Some EPG sources require sync");
                    IPTVBoss.initDialogOwner(alert, IPTVBoss.getStage());
                    alert.show();
                });
            }
        }
    }

    /**
     * Drops any stale run on this thread first; nothing is tracked when publication is disabled,
     * or when no layout has BOSS output and the store holds no publications.
     */
    private static void begin(List<Layout> targets, boolean m3u, boolean epg, List<User> outputUsers,
                              boolean universalEpg) {
        ACTIVE.remove();
        if (!publicationEnabled()) {
            return;
        }
        Run run = new Run();
        if (outputUsers != null) {
            run.outputUsers = new HashSet<>();
            for (User user : outputUsers) {
                run.outputUsers.add(user.getUserNumber());
            }
        }
        // The run is stored before setup so that a setup exception still leaves it marked
        // setupFailed: upload() then falls back to plain uploads and finish() reports one failure.
        ACTIVE.set(run);
        // setupStage is updated before each step so that a failure message names the step where
        // setup stopped.
        String setupStage = "loading publication state";
        try {
            BossExportStore store = new BossExportStore(IPTVBoss.getDatabase());
            if (IPTVBoss.getLayoutManager().getLayouts().stream().noneMatch(Layout::isBossOutputEnabled)
                    && !store.hasPublications()) {
                // Nothing to publish or reconcile: no run is tracked.
                ACTIVE.remove();
                return;
            }
            setupStage = "identifying the cloud account";
            run.provider = IPTVBoss.getCloudProviderUtil().publicationIdentity();
            setupStage = "loading publication state";
            String previousProvider = store.selectedProvider();
            run.previous.putAll(store.artifacts(run.provider));
            // When the provider changed, existing links are stored as empty artifacts and not reused.
            run.loadExistingLinks();
            if (previousProvider != null && !previousProvider.equals(run.provider)) {
                for (String path : run.existing.keySet()) {
                    if (!run.previous.containsKey(path)) {
                        store.saveArtifact(run.provider, path, "");
                        // With previous now mapping the path to an empty string, Run.url returns
                        // empty for it instead of falling through to existing.
                        run.previous.put(path, "");
                    }
                }
                run.existing.clear();
            }
            // Stores the provider identity so that the next run can detect a change against it.
            store.selectProvider(run.provider);
            for (Layout layout : targets) {
                if (!layout.isEnabled()) {
                    continue;
                }
                if (m3u && layout.isM3UEnabled() && layout.isCloudSyncEnabled()) {
                    // A given outputUsers list replaces the layout's enabled users, but disabled
                    // users are still skipped.
                    for (User user : outputUsers == null ? layout.getEnabledUsers() : outputUsers) {
                        if (!user.isEnabled()) {
                            continue;
                        }
                        // The last argument is true only when the source manager has exactly one
                        // user, matching the naming split in loadExistingLinks().
                        run.expect(BossConfiguration.m3uPath(layout, user,
                                IPTVBoss.getSourceManager().getUsers().size() == 1));
                    }
                }
                if (epg && layout.isOutputLayoutEpg() && layout.isCloudSyncEnabled()) {
                    run.expectEpg(layout.getCloudFolder(), layout.getEpgFileName(),
                            layout.isUploadRawEPG(), layout.isUploadZippedEPG());
                }
            }
            Config config = IPTVBoss.getConfig();
            if (universalEpg && config.isEnableUniversalEpg()) {
                run.expectEpg(config.getCloudFolder(), config.getEpgFileName(),
                        config.isUploadRawEPG(), config.isUploadZippedEPG());
            }
            // Each expected path's stored link is blanked before any upload, so an upload that
            // fails or never happens leaves no old URL in the store.
            for (String path : run.current.keySet()) {
                store.saveArtifact(run.provider, path, "");
            }
        } catch (Exception e) {
            // Only the exception's class name goes into the message; the run stays active but
            // marked failed.
            run.setupFailed = true;
            run.setupFailure = "Could not complete " + setupStage + " (" + e.getClass().getSimpleName() + ").";
        }
    }

    public static void cancel() {
        ACTIVE.remove();
    }

    /**
     * With a healthy run, the file goes through uploadPublishedFile and the outcome is recorded
     * under its folder/name path, so Run.url can later put that link into the BOSS configuration.
     */
    public static void upload(CloudProviderUtil provider, File file, String folder, String name,
                              Layout layout, User user, String hash) {
        Run run = ACTIVE.get();
        // With no run, or with failed setup, the file is uploaded the ordinary way and nothing is
        // recorded.
        if (run == null || run.setupFailed) {
            provider.uploadFile(file, folder, name, layout, user, hash);
            return;
        }
        String path = BossConfiguration.path(folder, name);
        // The path is marked failed before the upload, so if uploadPublishedFile throws, the path
        // stays failed and Run.url refuses it.
        run.expect(path);
        CloudUploadResult result = provider.uploadPublishedFile(file, folder, name, layout, user, hash);
        result = result == null ? CloudUploadResult.failed() : result;
        run.current.put(path, result);
        // With exactly one user, a file named like the per-user M3U (layout "tv.m3u" and user
        // "bob" give "tv_bob.m3u") is also recorded under the single-user M3U path, so a lookup by
        // either path finds the same result.
        if (layout != null && user != null
                && IPTVBoss.getSourceManager().getUsers().size() == 1
                && name.equals(layout.getM3uFileName().replace(".m3u", "_" + user.getUserName() + ".m3u"))) {
            run.current.put(BossConfiguration.m3uPath(layout, user, true), result);
        }
    }

    /**
     * Consumes the thread's run and publishes the BOSS files. It returns zero counts when there is
     * no run or publication has since been disabled, and it collects per-user errors into the
     * result rather than throwing them.
     */
    public static Result finish() {
        Run run = ACTIVE.get();
        ACTIVE.remove();
        if (run == null || !publicationEnabled()) {
            return new Result(0, 0, 0);
        }
        if (run.setupFailed) {
            log("BOSS publication unavailable: " + run.setupFailure);
            return new Result(0, 1, 0, List.of(run.setupFailure));
        }
        List<String> failures = new java.util.ArrayList<>();
        int succeeded = 0;
        int failed = 0;
        int warnings = 0;
        try {
            BossExportStore store = new BossExportStore(IPTVBoss.getDatabase());
            // Upload outcomes are saved first: a successful path keeps its URL and a failed one
            // stays empty.
            for (Map.Entry<String, CloudUploadResult> entry : run.current.entrySet()) {
                if (entry.getValue().success()) {
                    store.saveArtifact(run.provider, entry.getKey(), entry.getValue().url());
                } else {
                    store.saveArtifact(run.provider, entry.getKey(), "");
                }
            }
            // The TreeMap orders records by identifier, so users are published in a fixed order;
            // records of users outside outputUsers are left untouched.
            Map<String, BossExportStore.Publication> records = new java.util.TreeMap<>();
            for (BossExportStore.Publication p : store.publications(run.provider)) {
                if (run.includesUser(p.userNumber())) {
                    records.put(p.identifier(), p);
                }
            }
            ArrayList<User> users = IPTVBoss.getSourceManager().getUsers();
            ArrayList<Layout> layouts = IPTVBoss.getLayoutManager().getLayouts();
            for (User user : users) {
                if (!run.includesUser(user.getUserNumber())) {
                    continue;
                }
                // A user who is eligible for at least one layout but has no stored record gets a
                // new one, with a random UUID identifier and empty remaining fields, so the
                // blank-link check below forces its first upload.
                if (layouts.stream().anyMatch(l -> BossConfiguration.eligible(user, l))
                        && records.values().stream().noneMatch(p -> Objects.equals(p.userNumber(), user.getUserNumber()))) {
                    BossExportStore.Publication p = new BossExportStore.Publication(run.provider, user.getUserNumber(),
                            java.util.UUID.randomUUID().toString(), "", "", "");
                    p = p.withFileName(BossFileName.forUser(user.getUserName(), p.identifier()));
                    store.save(p);
                    records.put(p.identifier(), p);
                }
            }
            for (BossExportStore.Publication p : records.values()) {
                // If publication is disabled, the loop stops without counting a failure; if
                // publish permission is lost, it stops and counts a single failure, leaving later
                // records unprocessed.
                if (!publicationEnabled()) {
                    break;
                }
                if (!IPTVBoss.canPublishBossOutput()) {
                    failed++;
                    failures.add("Cloud publication is blocked: the run was cancelled or cloud lock ownership could not be verified.");
                    break;
                }
                // A stored record whose user no longer exists is still built with a null user and
                // is labelled as removed.
                User user = users.stream().filter(u -> Objects.equals(u.getUserNumber(), p.userNumber()))
                        .findFirst().orElse(null);
                String userLabel = user == null ? "Removed user configuration " + p.identifier()
                        : "User " + user.getUserNumber() + " (" + user.getUserName() + ")";
                String stage = "building the configuration";
                try {
                    // run::url supplies each linked cloud file, and it throws
                    // BossPublicationException for a path that failed in this run, which aborts
                    // only this user's publication.
                    ObjectNode configuration = BossConfiguration.build(user, layouts, users.size() == 1,
                            IPTVBoss.getConfig(), run::url);
                    // The fingerprint is the lowercase hex SHA-256 of the configuration JSON with
                    // a "beta-1:" prefix, so an unchanged configuration reproduces it and skips
                    // the re-upload.
                    String fingerprint = "beta-1:" + java.util.HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256")
                                    .digest(configuration.toString().getBytes(StandardCharsets.UTF_8)));
                    // A file name equal to "<identifier>.boss" is renamed through BossFileName
                    // while the user still exists, which forces a re-upload and a new link.
                    boolean migrateName = user != null && p.fileName().equals(p.identifier() + ".boss");
                    BossExportStore.Publication publication = migrateName
                            ? p.withFileName(BossFileName.forUser(user.getUserName(), p.identifier())) : p;
                    String direct = p.url();
                    // The file is re-uploaded only when its name migrates, the configuration
                    // changed, or no link is stored yet.
                    if (migrateName || !fingerprint.equals(p.fingerprint()) || direct.isBlank()) {
                        if (!publicationEnabled()) {
                            break;
                        }
                        stage = "encrypting and writing the local BOSS file";
                        Path output = Path.of(IPTVBoss.getMainFolder(), "output", "Players", publication.fileName());
                        Files.createDirectories(output.getParent());
                        // The encrypted bytes are written to a staging path and handed to
                        // AtomicFilePublisher.publish, and the staging file is deleted whether or
                        // not that succeeds.
                        Path staged = AtomicFilePublisher.stagingPath(output);
                        try {
                            Files.write(staged, BossCodec.encrypt(configuration));
                            AtomicFilePublisher.publish(staged, output);
                        } finally {
                            AtomicFilePublisher.deleteQuietly(staged);
                        }
                        // Both checks repeat after the local write, because publishing can be
                        // disabled or permission lost meanwhile; only the lost permission counts
                        // as a failure.
                        if (!publicationEnabled()) {
                            break;
                        }
                        if (!IPTVBoss.canPublishBossOutput()) {
                            failed++;
                            failures.add(userLabel
                                    + ": cloud publication was cancelled or cloud lock ownership was lost.");
                            break;
                        }
                        stage = "uploading the BOSS file";
                        CloudProviderUtil cloud = IPTVBoss.getCloudProviderUtil();
                        CloudUploadResult result = cloud.uploadPublishedFile(output.toFile(),
                                "/Players/", output.getFileName().toString(), null, null, null);
                        if (result == null || !result.success()) {
                            throw new BossPublicationException("The BOSS cloud upload failed. Check the cloud-provider error in the log.");
                        }
                        direct = BossConfiguration.required(result.url());
                    }
                    // The stored TinyURL is reused only when the direct link is unchanged and no
                    // rename happened; otherwise it is blanked so that a new one is requested.
                    String tiny = migrateName || !direct.equals(p.url()) ? "" : p.tinyUrl();
                    stage = "saving publication state";
                    // State is saved before the TinyURL request, so a failure of the shortener
                    // cannot lose the new direct link and fingerprint.
                    store.save(publication.published(direct, tiny, fingerprint));
                    // A TinyURL failure only adds a warning, and the saved tiny link stays blank,
                    // so a later run with the same direct link retries it.
                    if (publicationEnabled() && IPTVBoss.getConfig().getTinyUrlEnabled() && tiny.isBlank()) {
                        try {
                            tiny = BossConfiguration.required(TinyUrlApi.shortener(direct));
                            store.save(publication.published(direct, tiny, fingerprint));
                        } catch (Exception e) {
                            warnings++;
                            log("BOSS TinyURL unavailable for user " + p.userNumber()
                                    + "; direct link remains available.");
                        }
                    }
                    succeeded++;
                    log("BOSS configuration published for user " + p.userNumber());
                } catch (Exception e) {
                    failed++;
                    String detail = userLabel + ": " + (e instanceof BossPublicationException ? e.getMessage()
                            : "Failed while " + stage + " (" + e.getClass().getSimpleName() + ").");
                    failures.add(detail);
                    log("BOSS publication failed: " + detail);
                }
            }
            IPTVBoss.markGuiBackupDirty("BOSS publications updated");
        } catch (Exception e) {
            failed++;
            String detail = "BOSS publication state could not be saved (" + e.getClass().getSimpleName() + ").";
            failures.add(detail);
            log(detail);
        }
        return new Result(succeeded, failed, warnings, failures);
    }

    /**
     * Requires a pro membership and the BOSS player output setting; a null authorization or config
     * means disabled.
     */
    public static boolean enabled() {
        BossAuthorization authorization = IPTVBoss.getBossAuthorization();
        Config config = IPTVBoss.getConfig();
        return authorization != null && authorization.isProMember() && config != null
                && config.isBossPlayerM3uOutputEnabled();
    }

    public static boolean publicationEnabled() {
        return enabled() && supported();
    }

    /**
     * Needs Dropbox or Drive enabled, and is off whenever the XC database sync provider is in use.
     */
    public static boolean supported() {
        Config config = IPTVBoss.getConfig();
        return config != null && !config.isXcDatabaseSyncProvider()
                && (config.isDropboxEnabled() || config.isDriveEnabled());
    }

    /**
     * Returns the user's stored links for the active provider kind, or an empty string when
     * publication is unsupported or the lookup throws.
     */
    public static String links(User user) {
        if (user == null || !supported()) {
            return "";
        }
        try {
            // Dropbox is chosen when both providers are enabled.
            String kind = IPTVBoss.getConfig().isDropboxEnabled() ? "dropbox:" : "drive:";
            return new BossExportStore(IPTVBoss.getDatabase()).links(user.getUserNumber(), kind);
        } catch (Exception e) {
            return "";
        }
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Per-thread state of one run: the provider identity, the setup outcome, the user filter, and
     * three link maps that url() consults in order.
     */
    static final class Run {
        String provider;
        boolean setupFailed;
        String setupFailure;
        /**
         * Null includes every user; otherwise only these user numbers are included.
         */
        Set<Integer> outputUsers;

        boolean includesUser(Integer number) {
            return outputUsers == null || outputUsers.contains(number);
        }
        /**
         * Links stored for this provider when the run began; an empty value means the path is
         * known but has no usable link.
         */
        final Map<String, String> previous = new HashMap<>();
        /**
         * Links read from the current configuration whose host belongs to the provider; cleared
         * when the provider changed.
         */
        final Map<String, String> existing = new HashMap<>();

        /**
         * Collects the universal and per-layout EPG links (raw and .gz) and the M3U links: one
         * link per layout when there is a single user, otherwise one per user named "<m3u
         * base>_<user name>.m3u".
         */
        void loadExistingLinks() {
            Config config = IPTVBoss.getConfig();
            remember(config.getCloudFolder(), config.getEpgFileName(), config.getEpgLink());
            remember(config.getCloudFolder(), config.getEpgFileName() + ".gz", config.getEpgGZLink());
            ArrayList<User> users = IPTVBoss.getSourceManager().getUsers();
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                remember(layout.getCloudFolder(), layout.getEpgFileName(), layout.getEPGLink());
                remember(layout.getCloudFolder(), layout.getEpgFileName() + ".gz", layout.getEPGGZLink());
                if (users.size() == 1) {
                    remember(layout.getCloudFolder(), layout.getM3uFileName(), layout.getM3ULink());
                } else {
                    for (User user : users) {
                        String link = user.getM3uLinks().get(layout.getLayoutId());
                        remember(layout.getCloudFolder(),
                                layout.getM3uFileName().replace(".m3u", "_" + user.getUserName() + ".m3u"), link);
                    }
                }
            }
        }

        private void remember(String folder, String filename, String url) {
            if (folder == null || filename == null || url == null || url.isBlank()) {
                return;
            }
            try {
                String host = URI.create(url).getHost();
                boolean matches = host != null && (provider.startsWith("dropbox:") ? host.equals("dropbox.com")
                        || host.endsWith(".dropbox.com") || host.equals("dl.dropboxusercontent.com")
                        : provider.startsWith("drive:") && host.equals("drive.google.com"));
                if (matches) {
                    existing.put(BossConfiguration.path(folder, filename), url);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        /**
         * Paths this run expects, mapped to their upload outcomes; each path stays failed until
         * upload() replaces its result.
         */
        final Map<String, CloudUploadResult> current = new HashMap<>();

        void expect(String path) {
            current.put(path, CloudUploadResult.failed());
        }

        void expectEpg(String folder, String filename, boolean raw, boolean gzip) {
            if (raw) {
                expect(BossConfiguration.path(folder, filename));
            }
            if (gzip) {
                expect(BossConfiguration.path(folder, filename + ".gz"));
            }

        }

        /**
         * An expected path returns its upload URL or throws if the upload failed; any other path
         * takes the value stored for this provider, even an empty one, then a link from the
         * configuration, then an empty string.
         */
        String url(String path) {
            CloudUploadResult result = current.get(path);
            if (result != null) {
                if (!result.success()) {
                    throw new BossPublicationException("Cloud output was requested but did not complete successfully in this batch.");
                }
                return result.url();
            }
            return previous.containsKey(path) ? previous.get(path) : existing.getOrDefault(path, "");
        }
    }
}
