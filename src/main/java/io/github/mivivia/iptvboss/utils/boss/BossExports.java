/*
 * Captures the cloud uploads made during one output run on the calling thread, then builds,
 * encrypts, writes and uploads a BOSS configuration file for each selected user and records the
 * resulting links. begin installs a thread-local Run that marks every expected upload path as
 * failed, upload replaces those entries with real results, and finish takes the Run once, saves
 * the artifact URLs and publishes each user's configuration using the captured, stored or
 * configured links. runGui wraps begin, the output task, finish and cancel, so the thread-local is
 * cleared and EPG warnings are reported even when output throws. When enabled and supported do not
 * both hold, begin installs nothing and finish returns an all-zero result.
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
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/** Thread-bound BOSS capture for layout-specific provider-cloud uploads. */
public final class BossExports {
    /** Final summary of an already published batch. */
    public record Result(int succeeded, int failed, int warnings, List<String> failures) {
        /**
         * List.copyOf makes the failure list immutable and throws on a null list or a null
         * element.
         */
        public Result {
            failures = List.copyOf(failures);
        }

        /**
         * Shorthand for a batch with no failure messages.
         */
        public Result(int succeeded, int failed, int warnings) {
            this(succeeded, failed, warnings, List.of());
        }

        /**
         * For example, Result(2, 1, 0, ["x"]) gives "BOSS exports: succeeded=2, failed=1,
         * warnings=0; x"; the suffix is omitted when there are no failures.
         */
        public String notes() {
            return "BOSS exports: succeeded=" + succeeded + ", failed=" + failed + ", warnings=" + warnings
                    + (failures.isEmpty() ? "" : "; " + String.join("; ", failures));
        }
    }

    /**
     * At most one Run per thread; while it is null, upload falls through to an ordinary upload and
     * records nothing.
     */
    private static final ThreadLocal<Run> ACTIVE = new ThreadLocal<>();

    private BossExports() {
    }

    /** Starts a capture for no-GUI output of the given targets. */
    public static void begin(List<Layout> targets, boolean m3u, boolean epg) {
        // Universal EPG is only considered when EPG output is requested; this variant never
        // filters users and leaves the finish or cancel call to the caller.
        begin(targets, m3u, epg, null, epg && IPTVBoss.shouldOutputUniversalEpgForNoGui(targets));
    }

    /** Runs selected-output publication and output clearing as one BOSS transaction. */
    public static Result runGui(List<Layout> targets, boolean m3u, boolean epg, Runnable output) {
        // A null user list means each layout's enabled users are expected and finish includes
        // every user.
        return runGui(targets, m3u, epg, null, output);
    }

    /** Runs selected-output publication for an already supplied target-list snapshot. */
    public static Result runGui(List<Layout> targets, boolean m3u, boolean epg, List<User> outputUsers, Runnable output) {
        // Universal EPG output is decided per layout for a single target, otherwise for the whole selection.
        boolean universalEpg = epg && (targets.size() == 1
                ? IPTVBoss.shouldOutputUniversalEpg(targets.getFirst())
                : IPTVBoss.shouldOutputUniversalEpg(targets));
        // EPG warnings are collected from this point and closed in the finally block, so the
        // output task's warnings are gathered whether it succeeds or throws.
        EpgOutputWarnings.begin();
        begin(targets, m3u, epg, outputUsers, universalEpg);
        try {
            output.run();
            // An interrupted output aborts before finish, so no BOSS file is rebuilt from a
            // partial batch; the finally block still clears the capture.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Output cancelled before BOSS publication.");
            }
            // Nothing is logged when the batch had no successes, failures or warnings.
            Result result = finish();
            if (result.succeeded() > 0 || result.failed() > 0 || result.warnings() > 0) {
                log(result.notes());
            }
            // The throw comes after finish has already saved artifact URLs and any users that did
            // publish.
            if (result.failed() > 0) {
                throw new IllegalStateException("BOSS publication failed:\n"
                        + String.join("\n", result.failures())
                        + "\nPreviously published BOSS files are retained when a required output is unavailable.");
            }
            return result;
        } finally {
            // After a normal finish this is a no-op, since finish already removed the Run; it
            // matters when output or finish throws.
            cancel();
            String warning = EpgOutputWarnings.summary(EpgOutputWarnings.finish());
            EpgOutputWarnings.log(warning);
            if (!warning.isBlank() && IPTVBoss.isUsingGUI()) {
                // The alert is posted to the JavaFX thread because this method may run on a
                // background thread.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING, warning);
                    alert.setHeaderText("Some EPG sources require sync");
                    IPTVBoss.initDialogOwner(alert, IPTVBoss.getStage());
                    alert.show();
                });
            }
        }
    }

    private static void begin(List<Layout> targets, boolean m3u, boolean epg,
                              List<User> outputUsers, boolean universalEpg) {
        // Stale state from an earlier begin on this thread is dropped first, even when publication
        // turns out to be disabled.
        ACTIVE.remove();
        if (!publicationEnabled()) {
            return;
        }
        Run run = new Run();
        // User objects are reduced to user numbers, which Run.includesUser later checks.
        if (outputUsers != null) {
            run.outputUsers = new HashSet<>();
            for (User user : outputUsers) {
                run.outputUsers.add(user.getUserNumber());
            }
        }
        // The Run is installed before any store access, so a setup failure still leaves a Run
        // marked failed for upload and finish to see.
        ACTIVE.set(run);
        // setupStage names the step in progress and ends up in the failure message if a later step
        // throws.
        String setupStage = "loading publication state";
        try {
            BossExportStore store = new BossExportStore(IPTVBoss.getDatabase());
            // With no layout asking for BOSS output and nothing ever published, the capture is
            // dropped and later uploads go the ordinary way.
            if (IPTVBoss.getLayoutManager().getLayouts().stream().noneMatch(Layout::isBossOutputEnabled)
                    && !store.hasPublications()) {
                ACTIVE.remove();
                return;
            }
            setupStage = "identifying the cloud account";
            // The provider identity is later matched by its "dropbox:" or "drive:" prefix when
            // configured links are screened.
            run.provider = IPTVBoss.getCloudProviderUtil().publicationIdentity();
            setupStage = "loading publication state";
            String previousProvider = store.selectedProvider();
            run.previous.putAll(store.artifacts(run.provider));
            run.loadExistingLinks();
            // On a provider switch, each configured link not already stored is saved as an empty
            // URL and existing is cleared; because url checks previous before existing, those
            // paths resolve to "" instead of a link from the old provider.
            if (previousProvider != null && !previousProvider.equals(run.provider)) {
                for (String path : run.existing.keySet()) {
                    if (!run.previous.containsKey(path)) {
                        store.saveArtifact(run.provider, path, "");
                        run.previous.put(path, "");
                    }
                }
                run.existing.clear();
            }
            // Recording the provider now lets the next begin detect a switch.
            store.selectProvider(run.provider);
            for (Layout layout : targets) {
                if (!layout.isEnabled()) {
                    continue;
                }
                if (m3u && layout.isM3UEnabled() && layout.isCloudSyncEnabled()) {
                    // The supplied user list overrides each layout's own enabled users; disabled
                    // users are skipped either way.
                    for (User user : outputUsers == null ? layout.getEnabledUsers() : outputUsers) {
                        if (!user.isEnabled()) {
                            continue;
                        }
                        // The last argument is true when there is exactly one user overall,
                        // matching the alias path recorded in upload.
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
            // The universal EPG is expected only when it was requested for this run and is also
            // enabled in the configuration.
            if (universalEpg && config.isEnableUniversalEpg()) {
                run.expectEpg(config.getCloudFolder(), config.getEpgFileName(),
                        config.isUploadRawEPG(), config.isUploadZippedEPG());
            }
            // Each expected path has its stored URL blanked before any upload, so a path that
            // never completes keeps no earlier URL.
            for (String path : run.current.keySet()) {
                store.saveArtifact(run.provider, path, "");
            }
        } catch (Exception e) {
            // The Run stays installed with setupFailed set, so upload uses the ordinary path and
            // finish reports this message as the single failure; only the exception type is kept.
            run.setupFailed = true;
            run.setupFailure = "Could not complete " + setupStage
                    + " (" + e.getClass().getSimpleName() + ").";
        }
    }

    /** Always pair this with begin to keep abandoned thread-local state impossible. */
    public static void cancel() {
        ACTIVE.remove();
    }

    /** Uploads ordinary files normally; records published URLs when a capture is active. */
    public static void upload(CloudProviderUtil provider, File file, String folder, String name,
            Layout layout, User user, String hash) {
        // Capture happens only while a Run exists and its setup succeeded.
        Run run = ACTIVE.get();
        if (run != null && !run.setupFailed) {
            String path = BossConfiguration.path(folder, name);
            // The path is marked failed before the upload, so if uploadPublishedFile throws, the
            // path stays failed in this batch.
            run.expect(path);
            CloudUploadResult result = provider.uploadPublishedFile(file, folder, name, layout, user, hash);
            // A null result from the provider counts as a failed upload.
            result = result == null ? CloudUploadResult.failed() : result;
            run.current.put(path, result);
            // With a single user, a per-user name such as "list_bob.m3u" for layout file
            // "list.m3u" and user "bob" is also recorded under the single-user M3U path that begin
            // expected.
            if (layout != null && user != null && IPTVBoss.getSourceManager().getUsers().size() == 1
                    && name.equals(layout.getM3uFileName().replace(".m3u", "_" + user.getUserName() + ".m3u"))) {
                run.current.put(BossConfiguration.m3uPath(layout, user, true), result);
            }
            return;
        }
        // No active capture: a plain upload whose URL is not recorded.
        provider.uploadFile(file, folder, name, layout, user, hash);
    }

    /** Closes the active batch once and publishes only complete BOSS files. */
    public static Result finish() {
        // Reading and removing together makes the batch close once; a second call returns an
        // all-zero result.
        Run run = ACTIVE.get();
        ACTIVE.remove();
        if (run == null || !publicationEnabled()) {
            return new Result(0, 0, 0);
        }
        // A failed setup counts as exactly one failure and publishes nothing.
        if (run.setupFailed) {
            log("BOSS publication unavailable: " + run.setupFailure);
            return new Result(0, 1, 0, List.of(run.setupFailure));
        }
        List<String> failures = new ArrayList<>();
        int succeeded = 0;
        int failed = 0;
        int warnings = 0;
        try {
            BossExportStore store = new BossExportStore(IPTVBoss.getDatabase());
            // Each captured path is saved with its URL on success and with an empty URL on
            // failure.
            for (Map.Entry<String, CloudUploadResult> entry : run.current.entrySet()) {
                if (entry.getValue().success()) {
                    store.saveArtifact(run.provider, entry.getKey(), entry.getValue().url());
                } else {
                    store.saveArtifact(run.provider, entry.getKey(), "");
                }
            }
            // Keying by identifier in a TreeMap gives a stable processing order; publications of
            // users outside this run are left out.
            Map<String, BossExportStore.Publication> records = new TreeMap<>();
            for (BossExportStore.Publication p : store.publications(run.provider)) {
                if (run.includesUser(p.userNumber())) {
                    records.put(p.identifier(), p);
                }
            }
            ArrayList<User> users = IPTVBoss.getSourceManager().getUsers();
            ArrayList<Layout> layouts = IPTVBoss.getLayoutManager().getLayouts();
            // An included user who is eligible for at least one layout and has no publication yet
            // gets a new one with a random UUID identifier and a file name built from the user
            // name.
            for (User user : users) {
                if (run.includesUser(user.getUserNumber())
                        && layouts.stream().anyMatch(l -> BossConfiguration.eligible(user, l))
                        && records.values().stream().noneMatch(p1 ->
                                Objects.equals(p1.userNumber(), user.getUserNumber()))) {
                    BossExportStore.Publication p = new BossExportStore.Publication(run.provider,
                            user.getUserNumber(), UUID.randomUUID().toString(),
                            "", "", "");
                    p = p.withFileName(BossFileName.forUser(user.getUserName(), p.identifier()));
                    store.save(p);
                    records.put(p.identifier(), p);
                }
            }
            // publicationEnabled is rechecked per user, so disabling publication mid-batch stops
            // the loop with the counts so far.
            for (BossExportStore.Publication p : records.values()) {
                if (!publicationEnabled()) {
                    break;
                }
                // When publishing is blocked, the branch after this block counts one failure and
                // stops the whole loop.
                if (IPTVBoss.canPublishBossOutput()) {
                    // A publication whose user no longer exists gets a null user and a label based
                    // on its identifier.
                    User user = users.stream()
                            .filter(u -> Objects.equals(u.getUserNumber(), p.userNumber())).findFirst().orElse(null);
                    String userLabel = user == null
                            ? "Removed user configuration " + p.identifier()
                            : "User " + user.getUserNumber() + " (" + user.getUserName() + ")";
                    String stage = "building the configuration";
                    try {
                        // run::url throws BossPublicationException for any path requested in this
                        // batch that did not upload, so that user's configuration is not
                        // published.
                        ObjectNode configuration = BossConfiguration.build(user,
                                layouts, users.size() == 1, IPTVBoss.getConfig(), run::url);
                        // The fingerprint is "beta-1:" plus the 64-character hex SHA-256 of the
                        // configuration's JSON text; an unchanged fingerprint with a stored URL
                        // skips the write and upload.
                        String fingerprint = "beta-1:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                .digest(configuration.toString().getBytes(StandardCharsets.UTF_8)));
                        // A file named exactly "<identifier>.boss", such as "abc.boss" for
                        // identifier "abc", is renamed to the user-based name while the user still
                        // exists.
                        boolean migrateName = user != null
                                && p.fileName().equals(p.identifier() + ".boss");
                        BossExportStore.Publication publication = migrateName
                                ? p.withFileName(BossFileName.forUser(user.getUserName(), p.identifier()))
                                : p;
                        // Preserve a URL when the rendered configuration did not change.
                        String direct = p.url();
                        // A rebuild happens when the file is renamed, the configuration changed,
                        // or no URL was ever stored.
                        if (migrateName || !fingerprint.equals(p.fingerprint()) || direct.isBlank()) {
                            if (!publicationEnabled()) {
                                break;
                            }
                            stage = "encrypting and writing the local BOSS file";
                            Path output = Path.of(IPTVBoss.getMainFolder(), "output", "Players",
                                    publication.fileName());
                            Files.createDirectories(output.getParent());
                            // The encrypted bytes go to a staging file that then replaces the
                            // output; the staging file is deleted whether or not the publish
                            // succeeded.
                            Path staged = AtomicFilePublisher.stagingPath(output);
                            try {
                                Files.write(staged, BossCodec.encrypt(configuration));
                                AtomicFilePublisher.publish(staged, output);
                            } finally {
                                AtomicFilePublisher.deleteQuietly(staged);
                            }
                            if (!publicationEnabled()) {
                                break;
                            }
                            // Losing the lock after the local write counts one failure and ends
                            // the whole batch, not just this user.
                            if (!IPTVBoss.canPublishBossOutput()) {
                                failed++;
                                failures.add(userLabel
                                        + ": cloud publication was cancelled or cloud lock ownership was lost.");
                                break;
                            }
                            stage = "uploading the BOSS file";
                            CloudProviderUtil cloud = IPTVBoss.getCloudProviderUtil();
                            // The upload goes to "/Players/" without layout, user or hash, under
                            // the same name as the local file.
                            CloudUploadResult result = cloud.uploadPublishedFile(output.toFile(),
                                    "/Players/", output.getFileName().toString(), null, null, null);
                            if (result == null || !result.success()) {
                                throw new BossPublicationException("The BOSS cloud upload failed. Check the cloud-provider error in the log.");
                            }
                            direct = BossConfiguration.required(result.url());
                        }
                        // A URL is tied to one physical file name, including during rename-only recovery.
                        String tiny = !migrateName && direct.equals(p.url()) ? p.tinyUrl() : "";
                        stage = "saving publication state";
                        // The direct link is saved before shortening, so a shortener failure still
                        // leaves it stored.
                        store.save(publication.published(direct, tiny, fingerprint));
                        if (publicationEnabled() && IPTVBoss.getConfig().getTinyUrlEnabled() && tiny.isBlank()) {
                            try {
                                tiny = BossConfiguration.required(TinyUrlApi.shortener(direct));
                                store.save(publication.published(direct, tiny, fingerprint));
                            } catch (Exception e) {
                                warnings++;
                                log("BOSS TinyURL unavailable for user "
                                        + p.userNumber() + "; direct link remains available.");
                            }
                        }
                        succeeded++;
                        log("BOSS configuration published for user " + p.userNumber());
                    } catch (Exception e) {
                        failed++;
                        String detail = userLabel + ": "
                                + (e instanceof BossPublicationException ? e.getMessage()
                                : "Failed while " + stage + " ("
                                + e.getClass().getSimpleName() + ").");
                        failures.add(detail);
                        log("BOSS publication failed: " + detail);
                    }
                    // Skips the blocked-publishing branch below after a user was attempted.
                    continue;
                }
                failed++;
                failures.add("Cloud publication is blocked: the run was cancelled or "
                        + "cloud lock ownership could not be verified.");
                break;
            }
            // Reached whenever no exception escapes the loop, including batches where some users
            // failed.
            IPTVBoss.markGuiBackupDirty("BOSS publications updated");
        } catch (Exception e) {
            // Only the exception type is reported.
            failed++;
            String detail = "BOSS publication state could not be saved ("
                    + e.getClass().getSimpleName() + ").";
            failures.add(detail);
            log(detail);
        }
        return new Result(succeeded, failed, warnings, failures);
    }

    /**
     * Both the authorization and the configuration must be present; a missing one gives false.
     */
    public static boolean enabled() {
        BossAuthorization authorization = IPTVBoss.getBossAuthorization();
        Config config = IPTVBoss.getConfig();
        return authorization != null && authorization.isProMember()
                && config != null && config.isBossPlayerM3uOutputEnabled();
    }

    /**
     * Rechecked during finish because either condition can change while a batch runs.
     */
    public static boolean publicationEnabled() {
        return enabled() && supported();
    }

    /** Publication is supported only with Dropbox or Drive enabled and without XC database sync. */
    public static boolean supported() {
        Config config = IPTVBoss.getConfig();
        return config != null && !config.isXcDatabaseSyncProvider()
                && (config.isDropboxEnabled() || config.isDriveEnabled());
    }

    /**
     * Returns the stored links for the user under the active provider kind, with Dropbox chosen
     * when both are enabled; any store error gives "".
     */
    public static String links(User user) {
        if (user == null || !supported()) {
            return "";
        }
        try {
            String kind = IPTVBoss.getConfig().isDropboxEnabled() ? "dropbox:" : "drive:";
            return new BossExportStore(IPTVBoss.getDatabase()).links(user.getUserNumber(), kind);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Messages are dropped when no main logger exists.
     */
    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Per-thread batch state; url resolves a path from this batch's results first, then stored
     * artifacts, then links found in the configuration.
     */
    static final class Run {
        String provider;
        boolean setupFailed;
        String setupFailure;

        /**
         * Null means every user is included.
         */
        Set<Integer> outputUsers;

        boolean includesUser(Integer number) {
            return outputUsers == null || outputUsers.contains(number);
        }

        /**
         * Stored artifact URLs for the selected provider; an empty value here hides any configured
         * link for the same path.
         */
        final Map<String, String> previous = new HashMap<>();
        /**
         * Configured links that pass the provider host check, keyed by remote path.
         */
        final Map<String, String> existing = new HashMap<>();

        void loadExistingLinks() {
            // Only adopt links from the selected provider; backup and unrelated cloud URLs must not
            // masquerade as player-facing BOSS links.
            Config config = IPTVBoss.getConfig();
            // The universal EPG's raw and gzip links are screened first, then each layout's.
            remember(config.getCloudFolder(), config.getEpgFileName(), config.getEpgLink());
            remember(config.getCloudFolder(), config.getEpgFileName() + ".gz", config.getEpgGZLink());
            ArrayList<User> users = IPTVBoss.getSourceManager().getUsers();
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                remember(layout.getCloudFolder(), layout.getEpgFileName(), layout.getEPGLink());
                remember(layout.getCloudFolder(), layout.getEpgFileName() + ".gz", layout.getEPGGZLink());
                // A single user uses the layout's own M3U link; with several users, each user's
                // link for this layout is looked up by layout id, and null links are skipped in
                // remember.
                if (users.size() == 1) {
                    remember(layout.getCloudFolder(), layout.getM3uFileName(), layout.getM3ULink());
                } else {
                    for (User user : users) {
                        String link = user.getM3uLinks().get(layout.getLayoutId());
                        remember(layout.getCloudFolder(), layout.getM3uFileName()
                                .replace(".m3u", "_" + user.getUserName() + ".m3u"), link);
                    }
                }
            }
        }

        /*
         * A tampered file:, javascript:, malformed, or relative address cannot be reused in a published
         * BOSS configuration even when its remote path matches the selected provider.
         */
        private void remember(String folder, String filename, String url) {
            if (folder == null || filename == null || url == null || url.isBlank()) {
                return;
            }
            try {
                // URI.create throws IllegalArgumentException for malformed input, and a relative
                // address has no host, so neither matches.
                String host = URI.create(url).getHost();
                boolean matches = host != null && (provider.startsWith("dropbox:")
                        ? host.equals("dropbox.com") || host.endsWith(".dropbox.com")
                                || host.equals("dl.dropboxusercontent.com")
                        : provider.startsWith("drive:") && host.equals("drive.google.com"));
                if (matches) {
                    existing.put(BossConfiguration.path(folder, filename), url);
                }
            } catch (IllegalArgumentException ignored) {
                // An invalid same-provider URL is intentionally unavailable to players.
            }
        }

        /**
         * Results for paths requested in this batch; each entry starts as a failure and changes
         * only when an upload reports success.
         */
        final Map<String, CloudUploadResult> current = new HashMap<>();

        void expect(String path) {
            // Requested uploads fail closed until they explicitly report success.
            current.put(path, CloudUploadResult.failed());
        }

        /**
         * Raw and gzip EPG files are expected independently; neither flag set expects nothing.
         */
        void expectEpg(String folder, String filename, boolean raw, boolean gzip) {
            if (raw) {
                expect(BossConfiguration.path(folder, filename));
            }
            if (gzip) {
                expect(BossConfiguration.path(folder, filename + ".gz"));
            }
        }

        /**
         * For example, a path uploaded successfully returns its new URL, a path requested but
         * failed throws, and an untouched path falls back to previous, then existing, then "".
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
