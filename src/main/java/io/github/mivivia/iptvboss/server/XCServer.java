/*
 * Runs the Javalin web server that answers Xtream Codes players, paired desktops' cloud API,
 * reload notices and the Server Console from one instance created at startup. Player routes pass
 * through serving(), which admits requests only while XCServingAvailability allows, then
 * authenticate through XCRequestSupport and stream JSON or M3U built by walking servedGroups and
 * forEachServedChannel. Console routes are wrapped by console() or automation(), which stack
 * login, CSRF token, section PIN and editor lease checks before answer() turns the action's result
 * or exception into a JSON status. Reloads and restores run one at a time on a single admin
 * thread, tracked by atomic counters other code polls.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.database.XcStreamIds;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.ProviderStreamUrl;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleCollisionChecker;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.Handler;
import io.javalin.http.HttpStatus;
import io.javalin.security.BasicAuthCredentials;
import org.apache.commons.io.input.ReversedLinesFileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The XC Server: a Javalin web server that answers IPTV players with the Xtream Codes API
 * (player_api.php, panel_api.php, get.php, xmltv.php and stream redirects) from the enabled
 * layouts and users, hosts the cloud sync API for paired desktops under /boss.php/cloud/v1 and
 * the Server Console under /boss.php. Creating it starts the web server on the requested bind
 * address and port.
 */
public class XCServer {
    /**
     * Shared by every request thread; nothing reconfigures it after construction, so concurrent
     * reads and writes through it need no locking.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Catalog and panel answers are written token by token through generators from this factory
     * straight into a byte buffer, without first building a JSON tree of every channel.
     */
    private static final JsonFactory JSON_FACTORY = MAPPER.getFactory();
    /**
     * One client reused for every detail call proxied to a provider. Connecting may take up to 10
     * seconds; each request adds its own 20 second limit in proxyProviderAction. NORMAL follows
     * redirects except from HTTPS to HTTP.
     */
    private static final HttpClient PROVIDER_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Formats time_now in the login answer on a 24-hour clock with seconds; no zone is printed
     * because the value is always taken in UTC and server_info names UTC as the timezone.
     */
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Serves both as the cookie name and as the context attribute under which consoleSession
     * stores the session id for later steps of the same request.
     */
    private static final String SESSION_COOKIE = "boss_session";
    /**
     * Context attribute set by automation() to "Key <name>"; recordUserOperation reads it and
     * falls back to "Console" when it is absent.
     */
    private static final String OPERATION_ORIGIN = "bossOperationOrigin";
    /**
     * Well-formed XMLTV with no channels, so a player asking before any guide file exists still
     * parses an answer.
     */
    private static final String EMPTY_GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"IPTVBoss\"></tv>\n";

    /**
     * All server events and console action failures are written here.
     */
    private final Logger xcLogger = LoggerManager.getInstance().getLogger("XCServer");
    /**
     * Gate consulted by serving() on every player route and by isChangeoverActive; a changeover
     * started through beginRuntimeChangeover makes players receive 503.
     */
    private final XCServingAvailability servingAvailability = new XCServingAvailability();
    private final XCBackgroundSyncCoordinator backgroundSyncCoordinator = new XCBackgroundSyncCoordinator();
    /**
     * Built in the constructor before createApp, since the console routes and the startup password
     * check both call it.
     */
    private final BossAdminSecurity bossAdminSecurity;
    /**
     * Holds automation keys; automation() authenticates Bearer tokens against it and the api-keys
     * routes list, create and revoke them.
     */
    private final XCApiKeyStore apiKeyStore = new XCApiKeyStore();
    /** User changes made on the console or with an automation key, newest first (at most 100, in memory). */
    private final Deque<ObjectNode> userOperations = new ConcurrentLinkedDeque<>();
    /**
     * Built with this server before createApp, because the cloud routes, the reload notice and the
     * editor lease checks all go through it.
     */
    private final XCCloudSyncService cloudSyncService;
    /** Source last used for series per "userNumber:layoutId", set by get_series_info. */
    private final Map<String, Integer> lastSourceUsedMap = new ConcurrentHashMap<>();
    /**
     * A single thread, so queued reloads and restores never overlap and run in the order
     * submitted. The thread is a daemon and does not keep the process alive.
     */
    private final ExecutorService adminExecutor = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "xc-admin"));
    /**
     * Separate from adminExecutor so a pending retry delay never blocks a queued reload or restore
     * behind it.
     */
    private final ScheduledExecutorService deferredReloadExecutor =
            Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "xc-deferred-reload"));
    /**
     * Each counter is raised before work is handed over and lowered when it ends, so a value above
     * zero means queued or running; the has...Queued methods read them.
     */
    private final AtomicInteger queuedRestores = new AtomicInteger();
    private final AtomicInteger queuedReloads = new AtomicInteger();
    /**
     * Counts settings changes running inline through runAdminMutation rather than queued work.
     */
    private final AtomicInteger runningMutations = new AtomicInteger();
    private final AtomicInteger pendingDeferredReloads = new AtomicInteger();
    /**
     * Held by the restoring thread from beginUserRestoreHandoff to endUserRestoreHandoff, so only
     * one restore captures and replays player activity at a time.
     */
    private final ReentrantLock userRestoreHandoff = new ReentrantLock();
    /**
     * Set when player activity is recorded and cleared by completeUserRestoreArtifacts;
     * hasUnpublishedUserChanges reports it.
     */
    private final AtomicBoolean userActivitySinceReplacement = new AtomicBoolean();
    /**
     * Users captured by beginUserRestoreHandoff; volatile because the restore thread writes it and
     * other threads may read it, and it is reset to an empty list at each end of the handoff.
     */
    private volatile List<User> handoffUsers = List.of();
    /**
     * Made once per process, so restarting the server makes every console page opened before the
     * restart fail requireCsrf until it is reloaded.
     */
    private final String csrfToken;
    /**
     * READY unless setStartupState says otherwise; isBootstrapPending and the console status read
     * it.
     */
    private volatile XCServerStartupState startupState = XCServerStartupState.READY;
    private volatile String startupMessage = "";
    /**
     * Only outputToConsole and the console status read this flag.
     */
    private volatile boolean testingServer;
    private final Javalin app;

    /**
     * The order matters: the token, security and cloud service must exist before createApp
     * registers routes that use them, and the port is listening before the administrator password
     * check runs.
     */
    public XCServer() {
        // 24 random bytes give a 48-character hexadecimal token.
        byte[] token = new byte[24];
        new SecureRandom().nextBytes(token);
        csrfToken = HexFormat.of().formatHex(token);
        bossAdminSecurity = new BossAdminSecurity();
        cloudSyncService = new XCCloudSyncService(this);
        // Either resolver throws IllegalArgumentException on a bad request, which stops
        // construction before anything is bound.
        String host = resolveBindHost();
        int port = resolvePort();
        app = createApp();
        app.start(host, port);
        // app.port() is the port Javalin actually bound, reported in the loading message.
        IPTVBoss.displayingLoadingMessage("XC Server listening on " + host + ":" + app.port());
        String generatedPassword = bossAdminSecurity.ensureAdministratorPassword(IPTVBoss.getConfig());
        // A password comes back only when ensureAdministratorPassword generated one; otherwise
        // nothing is printed.
        if (generatedPassword != null) {
            // Printed once and kept out of the log; only its hash is stored.
            System.out.println("XC Server Console login (/boss.php): " + bossAdminSecurity.username()
                    + " / " + generatedPassword);
            xcLogger.write("A new XC Server Console password was created and printed on the console.", LogLevel.INFO);
        }
    }

    private Javalin createApp() {
        // Created without starting; the constructor starts it after all routes below are
        // registered.
        Javalin javalin = Javalin.create(config -> {
            config.showJavalinBanner = false;
            // Database uploads are streamed by the cloud handler, so they do not count against
            // the buffered body limit.
            config.http.maxRequestSize = 10L * 1024 * 1024;
        });
        // Each handler is created once and shared by all requests to its routes.
        JavalinStreamRedirectHandler streamRedirectHandler = new JavalinStreamRedirectHandler();
        JavalinTimeShiftHandler timeShiftHandler = new JavalinTimeShiftHandler();
        JavalinXCCloudHandler cloud = new JavalinXCCloudHandler(cloudSyncService);
        BossPageRenderer renderer = new BossPageRenderer();

        // Runs before every route, including the cloud API and the console, so HTTPS-only mode
        // covers the whole server; ForbiddenResponse answers 403.
        javalin.before(ctx -> {
            // requestScheme trusts X-Forwarded-Proto only in proxy mode, so behind a
            // TLS-terminating proxy the client's scheme decides.
            if (httpsRequired() && !"https".equalsIgnoreCase(requestScheme(ctx))) {
                throw new ForbiddenResponse("This XC Server accepts HTTPS connections only.");
            }
        });

        // Xtream Codes player API
        javalin.get("/player_api.php", serving(this::playerApi));
        // POST is accepted as well because requestParams also reads form-encoded bodies.
        javalin.post("/player_api.php", serving(this::playerApi));
        javalin.get("/panel_api.php", serving(this::panelApi));
        javalin.post("/panel_api.php", serving(this::panelApi));
        javalin.get("/get.php", serving(this::playlist));
        javalin.get("/xmltv.php", serving(this::guide));
        // The timeshift handler is wrapped by serving() like the other player routes, so it also
        // pauses during a changeover.
        javalin.get("/streaming/timeshift.php", serving(timeShiftHandler::handle));

        // Cloud sync API for paired desktops
        String api = "/boss.php/cloud/v1/";
        // The cloud routes are not wrapped by serving(), so paired desktops keep reaching them
        // while players are paused for a changeover.
        javalin.get(api + "discovery", cloud::discovery);
        javalin.post(api + "pair", cloud::pair);
        javalin.get(api + "status", cloud::status);
        javalin.get(api + "activity", cloud::activity);
        javalin.post(api + "reload-credential", cloud::refreshReloadCredential);
        javalin.post(api + "pairing-code", cloud::generatePairingCode);
        javalin.post(api + "leases", cloud::acquireLease);
        javalin.put(api + "leases/{leaseId}", cloud::renewLease);
        javalin.delete(api + "leases/{leaseId}", cloud::releaseLease);
        javalin.post(api + "revisions", cloud::uploadRevision);
        javalin.get(api + "revisions/{revision}/download", cloud::downloadRevision);
        javalin.post(api + "revisions/{revision}/restore", cloud::restoreRevision);
        javalin.post(api + "snapshots/current", cloud::currentSnapshot);
        javalin.get(api + "operations/{operationId}", cloud::operation);
        javalin.post(api + "bootstrap/recover", cloud::recoverBootstrap);
        javalin.post(api + "bootstrap/reset-trust", cloud::resetBootstrapTrust);
        javalin.delete(api + "clients/{clientId}", cloud::revokeClient);
        javalin.post(api + "control/{action}", cloud::control);
        javalin.get(api + "schedules", cloud::schedules);
        javalin.post(api + "schedules/{scheduleId}/run", cloud::runSchedule);

        // Reload notice from a desktop that published through Dropbox or Google Drive
        javalin.post("/boss.php/api/v1/reload", this::reloadNotice);

        // Server Console
        javalin.get("/boss.php", ctx -> {
            // requireAdmin has already answered with 401 or the two-factor page when it returns
            // false.
            if (requireAdmin(ctx)) {
                ctx.header("Cache-Control", "no-store");
                // The page gets the per-process token; requireCsrf later expects it back in the
                // X-CSRF-Token header of every change.
                ctx.html(renderer.render("", csrfToken));
            }
        });
        // A read-only request, so no CSRF token is needed.
        javalin.get("/boss.php/admin/status", ctx -> {
            if (requireAdmin(ctx)) writeJson(ctx, 200, consoleStatus(ctx));
        });
        // Answered with 202 right after queuing; the reload itself runs later on the admin thread.
        javalin.post("/boss.php/admin/reload", ctx -> {
            if (requireAdmin(ctx) && requireCsrf(ctx)) {
                submitAdminReload("console reload", () -> IPTVBoss.reloadSettingsAndDatabase(false));
                writeJson(ctx, 202, message("accepted", "Reload queued."));
            }
        });
        // Starting a sync needs no editor lease; a second start while one runs gets 409.
        javalin.post("/boss.php/admin/sync", ctx -> {
            if (requireAdmin(ctx) && requireCsrf(ctx)) {
                XCBackgroundSyncCoordinator.StartResult result = IPTVBoss.tryStartNoGui(consoleSyncContext(body(ctx)));
                // The status field carries the result name in lower case, for example "accepted".
                writeJson(ctx, result == XCBackgroundSyncCoordinator.StartResult.ACCEPTED ? 202 : 409,
                        message(result.name().toLowerCase(), result == XCBackgroundSyncCoordinator.StartResult.ACCEPTED
                                ? "Sync started." : "A sync is already running."));
            }
        });
        // sectionLocked maps "pairing-code" to the paired devices lock, so that section's PIN
        // guards code generation.
        javalin.post("/boss.php/admin/pairing-code", ctx -> {
            if (requireAdmin(ctx) && requireCsrf(ctx) && requireUnlocked(ctx, sectionLocked(ctx.path()))) {
                writeJson(ctx, 200, cloudSyncService.generatePairingCode());
            }
        });
        // Both groups are registered before the catch-all below, so their paths never fall through
        // to the stream redirect handler.
        consoleRoutes(javalin);
        securityRoutes(javalin);
        // Served without any login, since the two-factor page links the stylesheet before the user
        // is signed in.
        javalin.get("/xcserver/boss.css", ctx -> asset(ctx, "boss.css", "text/css; charset=utf-8"));
        javalin.get("/xcserver/boss.js", ctx -> asset(ctx, "boss.js", "text/javascript; charset=utf-8"));

        // Stream redirects; registered last so every route above is matched first.
        javalin.get("/*", serving(streamRedirectHandler::handle));
        // Returned unstarted; the constructor starts it.
        return javalin;
    }

    // ---------------------------------------------------------------- player API

    private void playerApi(Context ctx) throws IOException {
        // Logged before any check, so refused and paused requests are traced too.
        XCStreamSupport.logRequest(ctx, false);
        // Covers the bootstrap and changeover states; serving() has already refused if the gate
        // would not admit the request.
        if (XCRequestSupport.rejectIfUpdating(ctx)) return;
        // false: plain API calls do not need M3U fetching to be switched on.
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) return;
        // Every authenticated API call counts as a sync by that user.
        XCUserActivityTracker.recordSync(request.user());
        // A request without an action parameter is a login check.
        String action = request.requestParams().getOrDefault("action", "");
        switch (action) {
            // Players read the login answer to decide whether the username and password work.
            case "" -> writeJson(ctx, 200, loginAnswer(ctx, request));
            // category_id is passed as sent; when absent it is null and every served group is
            // listed.
            case "get_live_categories", "get_vod_categories", "get_series_categories",
                 "get_live_streams", "get_vod_streams", "get_series" ->
                    writeCatalog(ctx, request, action, request.requestParams().get("category_id"));
            // Each detail action names the parameter holding the public id and the channel type
            // used to find the upstream row.
            case "get_series_info" -> proxyProviderAction(ctx, request, action, "series_id", "SERIES");
            case "get_vod_info" -> proxyProviderAction(ctx, request, action, "vod_id", "VOD");
            case "get_short_epg", "get_simple_data_table" -> proxyProviderAction(ctx, request, action, "stream_id", "LIVE");
            // Anything else gets 400 with a JSON error rather than the failed-login body.
            default -> {
                XCStreamSupport.logFailure(ctx, "unsupported_action", null);
                writeJson(ctx, 400, message("error", "Unsupported action."));
            }
        }
    }

    /**
     * Builds the whole panel answer in memory, so its size grows with the number of served
     * channels.
     */
    private void panelApi(Context ctx) throws IOException {
        XCStreamSupport.logRequest(ctx, false);
        if (XCRequestSupport.rejectIfUpdating(ctx)) return;
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) return;
        XCUserActivityTracker.recordSync(request.user());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator json = JSON_FACTORY.createGenerator(out)) {
            // The login answer is built as a tree and copied field by field, so panel and player
            // answers share one definition.
            ObjectNode login = loginAnswer(ctx, request);
            json.writeStartObject();
            json.writeFieldName("user_info");
            MAPPER.writeTree(json, login.get("user_info"));
            json.writeFieldName("server_info");
            MAPPER.writeTree(json, login.get("server_info"));
            // Holds three arrays, live, movie and series, each with the layout's served groups of
            // that type.
            json.writeObjectFieldStart("categories");
            writeCategoryArray(json, "live", request.layout(), Category.Type.LIVE);
            writeCategoryArray(json, "movie", request.layout(), Category.Type.VOD);
            writeCategoryArray(json, "series", request.layout(), Category.Type.SERIES);
            json.writeEndObject();
            // Series are not listed here; only live and VOD channels appear.
            json.writeObjectFieldStart("available_channels");
            // A one-slot array because the lambda cannot change a local int. It is shared across
            // both types: with 3 live and 2 VOD channels the VOD entries get 4 and 5.
            int[] count = {0};
            for (Category.Type type : new Category.Type[]{Category.Type.LIVE, Category.Type.VOD}) {
                // null category: every served group of the type is walked.
                forEachServedChannel(request.layout(), request.user(), type, null, (group, layoutChannel, channel, publicId) -> {
                    count[0]++;
                    String name = LayoutChannelNameResolver.resolve(layoutChannel, channel);
                    // The category id is the layout group's id, not the provider's category id.
                    String categoryId = Integer.toString(group.getGroupId());
                    if (type == Category.Type.LIVE) {
                        XCJsonStreamWriter.writePanelLiveChannel(json, count[0], Long.toString(publicId), name,
                                text(channel.getOutputChannelLogo()), text(channel.getTvgid()), text(channel.getAdded()),
                                text(group.getName()), categoryId, channel.catchupEnabled(), channel.getCatchupDays(),
                                StreamPriority.resolve(request.layout(), group, layoutChannel));
                    } else {
                        XCJsonStreamWriter.writePanelVodChannel(json, count[0], Long.toString(publicId), name,
                                text(channel.getTitle()), text(channel.getYear()), text(channel.getOutputChannelLogo()),
                                text(channel.getAdded()), text(group.getName()), categoryId);
                    }
                });
            }
            json.writeEndObject();
            json.writeEndObject();
        }
        // Set after the generator is closed, which flushes everything into out.
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(out.toByteArray());
    }

    /** get.php: the layout as an M3U playlist whose stream URLs point back at this server. */
    private void playlist(Context ctx) throws IOException {
        // Logged before any check, so refused playlist requests are traced too.
        XCStreamSupport.logRequest(ctx, false);
        if (XCRequestSupport.rejectIfUpdating(ctx)) return;
        // true: playlist downloads also require M3U fetching to be switched on in the XC settings.
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, true);
        if (request == null) return;
        XCUserActivityTracker.recordSync(request.user());
        Map<String, String> params = request.requestParams();
        // Extended M3U unless type is exactly "m3u" in any case; type=m3u_plus or no type both
        // give the plus form.
        boolean plus = !"m3u".equalsIgnoreCase(params.get("type"));
        String output = params.getOrDefault("output", "ts");
        // output=m3u8 or hls gives .m3u8 live links; ts, the default, and any other value give
        // .ts.
        String liveExtension = "m3u8".equalsIgnoreCase(output) || "hls".equalsIgnoreCase(output) ? ".m3u8" : ".ts";
        String base = requestScheme(ctx) + "://" + ctx.host();
        // Both parts are percent-encoded as path segments; a user "jo doe" with password "a+b"
        // becomes jo%20doe/a%2Bb/.
        String login = pathSegment(params.get("username")) + "/" + pathSegment(params.get("password")) + "/";
        StringBuilder m3u = new StringBuilder("#EXTM3U");
        // The guide URL repeats the login as query parameters, where '+' means a space, so
        // queryValue is used there.
        if (plus) {
            m3u.append(" url-tvg=\"").append(base).append("/xmltv.php?username=")
                    .append(queryValue(params.get("username"))).append("&password=")
                    .append(queryValue(params.get("password"))).append('"');
        }
        m3u.append('\n');
        // Live channels are written before VOD; series are left out of the playlist.
        for (Category.Type type : new Category.Type[]{Category.Type.LIVE, Category.Type.VOD}) {
            forEachServedChannel(request.layout(), request.user(), type, null, (group, layoutChannel, channel, publicId) -> {
                String name = LayoutChannelNameResolver.resolve(layoutChannel, channel);
                // -1 marks an entry with no fixed duration.
                m3u.append("#EXTINF:-1");
                if (plus) {
                    // Double quotes inside values are turned into single quotes so they cannot end
                    // the attribute early.
                    m3u.append(" tvg-id=\"").append(attribute(channel.getTvgid())).append('"')
                            .append(" tvg-name=\"").append(attribute(name)).append('"')
                            .append(" tvg-logo=\"").append(attribute(channel.getOutputChannelLogo())).append('"')
                            .append(" group-title=\"").append(attribute(group.getName())).append('"');
                }
                // The title after the comma is the resolved layout name.
                m3u.append(',').append(name).append('\n');
                // Live: base/live/user/pass/<publicId>.ts; movie:
                // base/movie/user/pass/<publicId>.mkv, or with no extension when the channel has
                // no container type.
                if (type == Category.Type.LIVE) {
                    m3u.append(base).append("/live/").append(login).append(publicId).append(liveExtension);
                } else {
                    String container = text(channel.getContainerType());
                    m3u.append(base).append("/movie/").append(login).append(publicId)
                            .append(container.isEmpty() ? "" : "." + container);
                }
                m3u.append('\n');
            });
        }
        // The Content-Disposition header makes browsers save the answer as playlist.m3u.
        ctx.contentType("audio/x-mpegurl; charset=utf-8");
        ctx.header("Content-Disposition", "attachment; filename=\"playlist.m3u\"");
        ctx.result(m3u.toString());
    }

    /**
     * xmltv.php: the guide written for the layout into the XC files folder as
     * "layoutId.xml", or an empty guide while none has been written.
     */
    private void guide(Context ctx) throws IOException {
        // Logged before any check, so refused guide requests are traced too.
        XCStreamSupport.logRequest(ctx, false);
        if (XCRequestSupport.rejectIfUpdating(ctx)) return;
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) return;
        XCUserActivityTracker.recordSync(request.user());
        ctx.contentType("application/xml; charset=utf-8");
        // The folder can be null; then the empty guide is sent.
        String folder = IPTVBoss.getXcFilesPath();
        // The file name is the layout id plus .xml, so every user of a layout gets the same guide.
        Path file = folder == null ? null : Path.of(folder, request.layout().getLayoutId() + ".xml");
        if (file != null && Files.isRegularFile(file)) {
            // The file is streamed rather than read into memory.
            ctx.result(Files.newInputStream(file));
        } else {
            ctx.result(EMPTY_GUIDE);
        }
    }

    /**
     * Every value here is fixed or derived from the request except the expiry date; connection
     * counts are constants, not tracked numbers.
     */
    private ObjectNode loginAnswer(Context ctx, XCAuthenticatedLayoutRequest request) {
        ObjectNode answer = MAPPER.createObjectNode();
        ObjectNode userInfo = answer.putObject("user_info");
        // The submitted username and password are echoed back, as Xtream Codes players expect.
        userInfo.put("username", request.requestParams().get("username"));
        userInfo.put("password", request.requestParams().get("password"));
        userInfo.put("message", "");
        userInfo.put("auth", 1);
        userInfo.put("status", "Active");
        // XCUserExpiryPolicy decides exp_date from the user and the layout.
        userInfo.put("exp_date", XCUserExpiryPolicy.expiryForLayout(request.user(), request.layout()));
        userInfo.put("is_trial", "0");
        userInfo.put("active_cons", "0");
        userInfo.put("created_at", "");
        userInfo.put("max_connections", "1");
        userInfo.putArray("allowed_output_formats").add("m3u8").add("ts");
        ObjectNode serverInfo = answer.putObject("server_info");
        // Splits Host into address and port. "tv.example:8080" gives tv.example and 8080;
        // "[::1]:9000" has its last ':' after ']', so 9000; "[::1]" has its last ':' before ']',
        // so no port.
        String host = ctx.host() == null ? "" : ctx.host();
        int portSeparator = host.lastIndexOf(':');
        boolean hasPort = portSeparator > host.lastIndexOf(']');
        String scheme = requestScheme(ctx);
        // Without a port in Host the scheme's default is reported: 443 for https, otherwise 80.
        String port = hasPort ? host.substring(portSeparator + 1) : "https".equalsIgnoreCase(scheme) ? "443" : "80";
        serverInfo.put("url", hasPort ? host.substring(0, portSeparator) : host);
        serverInfo.put("port", port);
        // The same port is reported for HTTP and HTTPS, since only one port is listening.
        serverInfo.put("https_port", port);
        serverInfo.put("server_protocol", scheme);
        serverInfo.put("rtmp_port", "0");
        serverInfo.put("timezone", "UTC");
        // Seconds since the epoch, not milliseconds.
        serverInfo.put("timestamp_now", System.currentTimeMillis() / 1000L);
        serverInfo.put("time_now", LocalDateTime.now(ZoneOffset.UTC).format(SERVER_TIME));
        return answer;
    }

    /**
     * The cache key joins layout, user signature, action and category, so users with the same
     * signature share cached bytes for the same request.
     */
    private void writeCatalog(Context ctx, XCAuthenticatedLayoutRequest request, String action, String categoryId) {
        Layout layout = request.layout();
        String signature = XcLayoutMasterCacheManager.signature(request.user());
        String key = XcLayoutMasterCacheManager.key(layout.getLayoutId(), signature, action, categoryId);
        XcLayoutMasterCacheManager cache = XcLayoutMasterCacheManager.getInstance();
        // A hit is sent as stored, skipping the database walk.
        byte[] response = cache.cachedResponse(key);
        if (response == null) {
            // beginFill and endFill always pair up, even when building throws.
            cache.beginFill();
            try {
                response = buildCatalogResponse(layout, request.user(), action, categoryId);
                // Filled only after a full build; a failed build stores nothing.
                cache.fill(layout.getLayoutId(), signature, key, response);
            } finally {
                cache.endFill();
            }
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(response);
    }

    /**
     * Builds one catalog answer: a JSON array of categories or streams of the layout as the user
     * may see it. A categoryId limits stream lists to that category.
     */
    static byte[] buildCatalogResponse(Layout layout, User user, String action, String categoryId) {
        // The answer is always a JSON array, empty when nothing is served.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator json = JSON_FACTORY.createGenerator(out)) {
            json.writeStartArray();
            switch (action) {
                case "get_live_categories" -> writeCategories(json, layout, Category.Type.LIVE);
                case "get_vod_categories" -> writeCategories(json, layout, Category.Type.VOD);
                case "get_series_categories" -> writeCategories(json, layout, Category.Type.SERIES);
                case "get_live_streams" -> writeStreams(json, layout, user, Category.Type.LIVE, categoryId);
                case "get_vod_streams" -> writeStreams(json, layout, user, Category.Type.VOD, categoryId);
                case "get_series" -> writeStreams(json, layout, user, Category.Type.SERIES, categoryId);
                // Not reached from playerApi, whose switch sends only the six actions above here.
                default -> throw new IllegalArgumentException("Unknown XC catalog action " + action);
            }
            json.writeEndArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void writeCategories(JsonGenerator json, Layout layout, Category.Type type) throws IOException {
        // Every served group is listed, including one whose channels the user cannot access, since
        // no channel is checked here.
        for (LayoutGroup group : servedGroups(layout, type).keySet()) {
            XCJsonStreamWriter.writeCategory(json, Integer.toString(group.getGroupId()), text(group.getName()));
        }
    }

    /**
     * Wraps one category list in a named array inside the panel's categories object.
     */
    private static void writeCategoryArray(JsonGenerator json, String field, Layout layout, Category.Type type) throws IOException {
        json.writeArrayFieldStart(field);
        writeCategories(json, layout, type);
        json.writeEndArray();
    }

    private static void writeStreams(JsonGenerator json, Layout layout, User user, Category.Type type, String categoryId) throws IOException {
        // Numbers start at 1 for each call; with a category_id they count only the streams of that
        // category.
        int[] count = {0};
        forEachServedChannel(layout, user, type, categoryId, (group, layoutChannel, channel, publicId) -> {
            count[0]++;
            String name = LayoutChannelNameResolver.resolve(layoutChannel, channel);
            String category = Integer.toString(group.getGroupId());
            String logo = text(channel.getOutputChannelLogo());
            // SERIES falls into default, as no other type reaches this method.
            switch (type) {
                case LIVE -> XCJsonStreamWriter.writeLiveStream(json, count[0], name, "live", publicId, logo,
                        text(channel.getTvgid()), text(channel.getAdded()), channel.catchupEnabled(),
                        channel.getCatchupDays(), category, StreamPriority.resolve(layout, group, layoutChannel));
                case VOD -> XCJsonStreamWriter.writeVodStream(json, count[0], name, text(channel.getTitle()),
                        text(channel.getYear()), publicId, logo, channel.getRating(), channel.getRating_5based(),
                        text(channel.getAdded()), category, text(channel.getContainerType()));
                default -> XCJsonStreamWriter.writeSeries(json, count[0], name, text(channel.getTitle()),
                        text(channel.getYear()), "series", publicId, logo, text(channel.getPlot()),
                        text(channel.getCast()), text(channel.getDirector()), text(channel.getGenre()),
                        text(channel.getRelease_date()), text(channel.getAdded()), channel.getRating(),
                        channel.getRating_5based(), text(channel.getBackdrop()), text(channel.getYoutube_trailer()),
                        text(channel.getRun_time()), category);
            }
        });
    }

    /**
     * write may throw IOException so generator writes can leave the lambda and reach the caller's
     * catch.
     */
    @FunctionalInterface
    private interface ServedChannelWriter {
        void write(LayoutGroup group, LayoutChannel layoutChannel, Channel channel, long publicId) throws IOException;
    }

    /**
     * The enabled groups of one type in the layout's order, each with the group that holds its
     * channels (itself, or the target of a link). Broken links are left out.
     */
    private static Map<LayoutGroup, LayoutGroup> servedGroups(Layout layout, Category.Type type) {
        // Copied because the database list is sorted here.
        List<LayoutGroup> groups = new ArrayList<>(IPTVBoss.getDatabase().getLayoutGroups(layout.getLayoutId(), type));
        groups.sort(Comparator.comparingInt(LayoutGroup::getOrder));
        Map<LayoutGroup, LayoutGroup> served = new LinkedHashMap<>();
        for (LayoutGroup group : groups) {
            // A disabled group is skipped even when the group it links to is enabled.
            if (!group.isEnabled()) continue;
            // The map key stays the listed group, so ids and names come from it while channels
            // come from the resolved group.
            LayoutGroup source = XCStreamSupport.resolveLinkedGroup(group);
            // A null result means a broken link, and the group is left out.
            if (source != null) served.put(group, source);
        }
        return served;
    }

    /**
     * Walks the enabled channels the user may access, in group and channel order, with their
     * upstream channel and public XC id. Channels whose upstream row is gone are skipped.
     */
    private static void forEachServedChannel(Layout layout, User user, Category.Type type, String categoryId,
                                             ServedChannelWriter writer) throws IOException {
        // Runs once per served group in layout order, so channels come out grouped and sorted.
        Database database = IPTVBoss.getDatabase();
        XcStreamIds ids = database.getXcStreamIds();
        for (Map.Entry<LayoutGroup, LayoutGroup> served : servedGroups(layout, type).entrySet()) {
            LayoutGroup group = served.getKey();
            // A blank category id counts as none. category_id=12 keeps only the group whose id is
            // 12; all others are skipped.
            if (categoryId != null && !categoryId.isBlank() && !categoryId.equals(Integer.toString(group.getGroupId()))) continue;
            LayoutGroup source = served.getValue();
            List<LayoutChannel> channels = new ArrayList<>();
            // Channels are read from the resolved group, so a linked group serves the target's
            // channels.
            for (LayoutChannel layoutChannel : database.getLayoutChannels(source.getLayoutId(), source.getGroupId())) {
                // A disabled channel, or one whose source the user holds no enabled credential
                // for, is dropped here.
                if (layoutChannel.isEnabled() && XCRequestSupport.canAccessLayoutChannel(user, layoutChannel)) {
                    channels.add(layoutChannel);
                }
            }
            channels.sort(Comparator.comparingInt(LayoutChannel::getOrder));
            // Grouping by source keeps the upstream lookups to one call per source: channels from
            // sources 1, 2, 1 make two calls.
            Map<Integer, List<LayoutChannel>> bySource = new LinkedHashMap<>();
            for (LayoutChannel layoutChannel : channels) {
                bySource.computeIfAbsent(layoutChannel.getSourceId(), ignored -> new ArrayList<>()).add(layoutChannel);
            }
            // All upstream rows of the group are merged into one map keyed by source, channel key,
            // type and category.
            Map<String, Channel> upstream = new HashMap<>();
            for (Map.Entry<Integer, List<LayoutChannel>> entry : bySource.entrySet()) {
                upstream.putAll(database.getChannelsForLayoutChannels(entry.getKey(), entry.getValue()));
            }
            for (LayoutChannel layoutChannel : channels) {
                // The key joins source id, channel key, type name and category id with '|', for
                // example "3|1001|LIVE|55".
                Channel channel = upstream.get(layoutChannel.getSourceId() + "|" + layoutChannel.getChannelKey() + "|"
                        + layoutChannel.getType().toString() + "|" + layoutChannel.getCategoryId());
                // A layout channel with no upstream row is skipped without a message.
                if (channel == null) continue;
                // The public id comes from the layout channel's own layout and id, so a channel
                // reached through a linked group keeps the target layout's id.
                writer.write(group, layoutChannel, channel, ids.publicId(layoutChannel.getLayoutId(), layoutChannel.getId()));
            }
        }
    }

    /**
     * Detail actions are answered by the provider of the channel behind the public id, asked with
     * the provider's own id. get_series_info also records the source for later series playback,
     * and get_vod_info gets the public id written back into movie_data.
     */
    private void proxyProviderAction(Context ctx, XCAuthenticatedLayoutRequest request, String action,
                                     String idParameter, String typeMatch) throws IOException {
        // The player sends the public id this server handed out, never the provider's own id.
        String publicId = request.requestParams().get(idParameter);
        // Only 1 to 19 ASCII digits pass; anything else is refused as a failed login.
        if (publicId == null || !publicId.matches("[0-9]{1,19}")) {
            XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
            return;
        }
        Database database = IPTVBoss.getDatabase();
        // Maps the public id back to the layout and layout channel it was issued for.
        XcStreamIds.Target target = database.getXcStreamIds().resolve(publicId);
        if (target == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "channel_not_found");
            return;
        }
        LayoutChannel layoutChannel = database.getLayoutChannel(Integer.toString(target.layoutId()), target.channelId());
        // Stops when authorizeChannel refuses the user, layout or channel.
        if (!XCStreamSupport.authorizeChannel(ctx, request.user(), request.layout(), layoutChannel)) return;
        // typeMatch picks the upstream row of the right kind for the action: SERIES, VOD or LIVE.
        Channel channel = database.getChannel(layoutChannel.getSourceId(), layoutChannel.getChannelKey(), typeMatch);
        Source source = channel == null ? null : database.getSource(channel.getSourceId());
        if (channel == null || source == null) {
            XCRequestSupport.sendInvalidRequest(ctx, channel == null ? "upstream_channel_not_found" : "source_not_found");
            return;
        }
        // Only XC sources can answer player_api detail actions.
        if (!"XC".equalsIgnoreCase(source.getType())) {
            XCRequestSupport.sendInvalidRequest(ctx, "upstream_action_unsupported");
            return;
        }
        // Uses the user's alternate host when the user's credential has one, the source's own
        // login, and the provider's channel key under the same parameter name the player used.
        StringBuilder url = new StringBuilder(providerBaseUrl(request.user(), source))
                .append("player_api.php?username=").append(queryValue(getUsername(request.user(), source)))
                .append("&password=").append(queryValue(getPassword(request.user(), source)))
                .append("&action=").append(action)
                .append('&').append(idParameter).append('=').append(queryValue(channel.getChannelKey()));
        String limit = request.requestParams().get("limit");
        // Only 1 to 4 digits are forwarded; a larger or non-numeric limit is dropped silently.
        if (limit != null && limit.matches("[0-9]{1,4}")) url.append("&limit=").append(limit);
        HttpResponse<byte[]> upstream;
        try {
            // Up to 20 seconds for the whole exchange; the body is read fully into memory.
            upstream = PROVIDER_CLIENT.send(HttpRequest.newBuilder(URI.create(url.toString()))
                    .timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the request thread still sees it; 502 is returned
            // without a log line.
            Thread.currentThread().interrupt();
            ctx.status(502);
            return;
        } catch (IOException | IllegalArgumentException e) {
            XCStreamSupport.logFailure(ctx, "upstream_unreachable", e);
            ctx.status(502);
            return;
        }
        // Any status other than 200, redirects already followed, becomes 502 logged as
        // upstream_status_<code>, for example upstream_status_404.
        if (upstream.statusCode() != 200) {
            XCStreamSupport.logFailure(ctx, "upstream_status_" + upstream.statusCode(), null);
            ctx.status(502);
            return;
        }
        byte[] body = upstream.body();
        if ("get_series_info".equals(action)) {
            // Keyed as "userNumber:layoutId", for example "7:3" holds the source that answered
            // user 7's series request in layout 3.
            lastSourceUsedMap.put(request.user().getUserNumber() + ":" + request.layout().getLayoutId(), source.getSourceId());
        } else if ("get_vod_info".equals(action)) {
            JsonNode info = MAPPER.readTree(body);
            // When movie_data is an object its stream_id is replaced by the public id, so provider
            // id 555 becomes, say, 9001; otherwise the provider's bytes pass unchanged.
            if (info != null && info.path("movie_data") instanceof ObjectNode movieData) {
                movieData.put("stream_id", Long.parseLong(publicId));
                body = MAPPER.writeValueAsBytes(info);
            }
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(body);
    }

    /**
     * The first credential for the source decides, whether enabled or not; with none the source
     * URL alone is used.
     */
    private static String providerBaseUrl(User user, Source source) {
        if (user != null && user.getCredentials() != null) {
            for (User.Credential credential : user.getCredentials()) {
                if (credential != null && credential.getSourceId() == source.getSourceId()) {
                    return ProviderStreamUrl.baseUrl(credential.getAlturl(), source.getUrl());
                }
            }
        }
        return ProviderStreamUrl.baseUrl(null, source.getUrl());
    }

    // ---------------------------------------------------------------- Server Console security

    /**
     * Two-factor login, log out, account, two-factor settings, section PIN and unlock, API keys and user
     * operations for the console; the user routes of /boss.php/api/v1 for automation keys.
     */
    private void securityRoutes(Javalin javalin) {
        // The two-factor form posts here; consoleSession checks the Basic login first and answers
        // 401 itself when it fails.
        javalin.post("/boss.php/login/two-factor", ctx -> {
            String session = consoleSession(ctx);
            if (session == null) return;
            // isSignedIn is checked first, so an already verified session is not asked for a code
            // again; success answers 303 to the console.
            if (bossAdminSecurity.isSignedIn(session) || bossAdminSecurity.verifyLoginCode(session, ctx.formParam("code"))) {
                ctx.redirect("/boss.php", HttpStatus.SEE_OTHER);
            } else {
                // A wrong code redraws the form with its error note.
                twoFactorPage(ctx, true);
            }
        });
        String admin = "/boss.php/admin/";
        // console(false, false): read only, so neither CSRF token nor editor lease is required.
        javalin.get(admin + "security", console(false, false, this::securityStatus));
        // Account, two-factor and PIN changes need the CSRF token but no editor lease, since they
        // do not change the served database.
        javalin.post(admin + "account", console(true, false, ctx -> {
            JsonNode body = body(ctx);
            bossAdminSecurity.updateAccount(body.path("currentPassword").asText(), body.path("username").asText(),
                    body.path("newPassword").asText(), body.path("passwordConfirmation").asText());
            return message("ok", "Account saved. Sign in with the new login.");
        }));
        javalin.post(admin + "totp/enroll", console(true, false, ctx -> {
            // The enrollment gives back a secret and an otpauth URI, passed to the page as two
            // fields.
            String[] enrollment = bossAdminSecurity.beginTotpEnrollment(body(ctx).path("password").asText());
            return message("ok", "Enter a code from the authenticator to finish.")
                    .put("secret", enrollment[0]).put("otpauthUri", enrollment[1]);
        }));
        // The session id ties confirmation to this browser's console session.
        javalin.post(admin + "totp/confirm", console(true, false, ctx -> recoveryCodes("Two-factor authentication is on.",
                bossAdminSecurity.confirmTotp(ctx.attribute(SESSION_COOKIE), body(ctx).path("code").asText()))));
        javalin.post(admin + "totp/regenerate", console(true, false, ctx -> recoveryCodes("New recovery codes made.",
                bossAdminSecurity.regenerateRecoveryCodes(body(ctx).path("password").asText(), body(ctx).path("code").asText()))));
        javalin.post(admin + "totp/disable", console(true, false, ctx -> {
            bossAdminSecurity.disableTotp(body(ctx).path("password").asText(), body(ctx).path("code").asText());
            return message("ok", "Two-factor authentication is off.");
        }));
        javalin.post(admin + "section-security", console(true, false, ctx -> {
            JsonNode body = body(ctx);
            // The new PIN, its confirmation and the lock choices are applied together, behind the
            // current password.
            bossAdminSecurity.updateSectionSecurity(body.path("currentPassword").asText(), body.path("pin").asText(),
                    body.path("pinConfirmation").asText(), BossAdminSecurity.locks(body.path("locks")));
            return securityStatus(ctx).put("message", "Security saved.");
        }));
        javalin.post(admin + "unlock", console(true, false, ctx -> {
            // The refusal names the section PIN when one is set, otherwise the console password.
            if (!bossAdminSecurity.unlock(ctx.attribute(SESSION_COOKIE), body(ctx).path("pin").asText())) {
                throw new ConsoleRefusal(403, bossAdminSecurity.hasSectionPin() ? "Invalid section PIN." : "Invalid console password.");
            }
            return message("ok", "Sections unlocked.");
        }));
        javalin.post(admin + "logout", console(true, false, ctx -> {
            // Ends this browser session only; the Basic login itself still works.
            bossAdminSecurity.signOut(ctx.attribute(SESSION_COOKIE));
            return message("ok", "Signed out.");
        }));
        javalin.get(admin + "api-keys", console(false, false, ctx -> {
            ObjectNode keys = MAPPER.createObjectNode();
            // Reload credentials of paired desktops are listed next to automation keys.
            keys.set("reloadCredentials", cloudSyncService.reloadCredentials());
            keys.set("keys", apiKeyStore.list());
            return keys;
        }));
        javalin.post(admin + "api-keys", console(true, false, ctx -> {
            JsonNode body = body(ctx);
            List<String> scopes = new ArrayList<>();
            body.path("scopes").forEach(scope -> scopes.add(scope.asText()));
            // A missing expiresAt becomes 0.
            return apiKeyStore.create(body.path("name").asText(), scopes, body.path("expiresAt").asLong(0));
        }));
        javalin.delete(admin + "api-keys/{id}", console(true, false, ctx -> {
            // A missing or already revoked id gives 404 through answer().
            if (!apiKeyStore.revoke(ctx.pathParam("id"))) throw new ConsoleRefusal(404, "No active key with this id.");
            return message("ok", "Key revoked.");
        }));
        javalin.delete(admin + "reload-credentials/{client}", console(true, false, ctx -> {
            // Reload keys are removed through the cloud sync service, not the key store.
            if (!cloudSyncService.revokeReloadKey(ctx.pathParam("client"))) throw new ConsoleRefusal(404, "No reload credential for this device.");
            return message("ok", "Reload credential revoked.");
        }));
        javalin.get(admin + "user-operations", console(false, false, ctx ->
                MAPPER.createObjectNode().set("operations", MAPPER.valueToTree(userOperations))));

        // The console's user operations for automation keys, through the console's own actions
        String v1 = "/boss.php/api/v1/";
        // The same actions as the console's user routes, reached with a Bearer key instead of the
        // console login.
        javalin.get(v1 + "users", automation("users:read", ctx -> users()));
        javalin.post(v1 + "users", automation("users:write", ctx -> saveUser(ctx, 0)));
        // consoleUser runs inside the action, so a missing user becomes 404 and a non-numeric id
        // 400 through answer().
        javalin.put(v1 + "users/{user}", automation("users:write", ctx -> saveUser(ctx, consoleUser(ctx).getUserNumber())));
        javalin.delete(v1 + "users/{user}", automation("users:delete", this::deleteUser));
    }

    /**
     * An active automation key with the scope, sent as a Bearer token. Changes are refused while
     * a paired desktop holds the editor lease, since its next publication would replace them.
     */
    private Handler automation(String scope, ConsoleAction action) {
        // Runs no console login, CSRF or section lock check; the key and its scope stand in for
        // them.
        return ctx -> {
            String authorization = ctx.header("Authorization");
            // The "Bearer " prefix is matched case-insensitively over 7 characters; "bearer abc"
            // gives "abc", and any other header gives null.
            XCApiKeyStore.ApiKey key = apiKeyStore.authenticate(authorization != null
                    && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7) : null);
            if (key == null) {
                writeJson(ctx, 401, message("error", "A valid automation key is required."));
                return;
            }
            // A scope must match exactly; users:write does not include users:read.
            if (!key.scopes.contains(scope)) {
                writeJson(ctx, 403, message("error", "This key lacks the " + scope + " permission."));
                return;
            }
            // Marks operations from this request with the key's name.
            ctx.attribute(OPERATION_ORIGIN, "Key " + key.name);
            JsonNode lease = cloudSyncService.currentLease();
            // Any lease not held by the console counts as desktop editing.
            boolean desktopEditing = lease != null && !consoleHoldsLease();
            // Reads always run; every other scope gets 409 naming the lease's owner type and host
            // while a desktop edits.
            answer(ctx, !scope.equals("users:read") && desktopEditing
                    ? "The database is being edited by " + lease.path("ownerType").asText() + " on " + lease.path("host").asText() + "." : null, action);
        };
    }

    /** The section lock that guards a console action, by its path. */
    private boolean sectionLocked(String path) {
        BossAdminSecurity.SectionLockPolicy locks = bossAdminSecurity.sectionLockPolicy();
        // Takes the text after "/admin/"; "/boss.php/admin/logs/download" gives "logs/download".
        String action = path.substring(path.indexOf("/admin/") + 7);
        // Order matters: "logs/download" must be tested before "logs", or downloads would follow
        // the viewing lock. Paths matching no rule, such as "status", "security" or
        // "editor/begin", are never locked.
        return action.startsWith("logs/download") ? locks.logDownloading()
                : action.startsWith("logs") ? locks.logViewing()
                : action.equals("metadata") ? locks.metadata()
                : action.startsWith("settings") || action.startsWith("schedules") || action.startsWith("run-history") ? locks.serverSettings()
                : action.startsWith("users") ? locks.users()
                : action.startsWith("devices") || action.equals("pairing-code") ? locks.pairedDevices()
                : action.startsWith("link-restore") ? locks.linkRestore()
                : action.startsWith("api-keys") || action.startsWith("reload-credentials") || action.startsWith("user-operations")
                ? locks.apiKeys() : false;
    }

    /** The console login, and with two-factor authentication on, the code given in this browser session. */
    private boolean requireAdmin(Context ctx) {
        // consoleSession answers 401 itself when the Basic login is missing or wrong.
        String session = consoleSession(ctx);
        if (session == null) {
            return false;
        }
        if (bossAdminSecurity.isSignedIn(session)) {
            return true;
        }
        // Signed in with the password but not yet past two-factor: the code form is shown with
        // 401.
        twoFactorPage(ctx, false);
        return false;
    }

    /**
     * Checks the login and returns the browser's console session (a new one gets its cookie);
     * null after answering 401.
     */
    private String consoleSession(Context ctx) {
        // The Basic login is checked on every request; the session adds two-factor and PIN state
        // on top of it.
        BasicAuthCredentials credentials = ctx.basicAuthCredentials();
        if (credentials == null || !bossAdminSecurity.authenticate(credentials.getUsername(), credentials.getPassword())) {
            // This header makes browsers show their login prompt.
            ctx.header("WWW-Authenticate", "Basic realm=\"IPTVBoss XC Server Console\", charset=\"UTF-8\"");
            ctx.status(401);
            ctx.result("Server Console login required.");
            return null;
        }
        // Given the cookie the browser sent, returns the session id to use, which may be a new
        // one.
        String session = bossAdminSecurity.session(ctx.cookie(SESSION_COOKIE));
        // The cookie is set only when the id changed; Path=/boss.php keeps it off player paths,
        // and HttpOnly and SameSite=Strict keep it from scripts and from other sites' requests.
        if (!session.equals(ctx.cookie(SESSION_COOKIE))) {
            ctx.header("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/boss.php; HttpOnly; SameSite=Strict");
        }
        // Later checks in the same request read the session from this attribute.
        ctx.attribute(SESSION_COOKIE, session);
        return session;
    }

    private static void twoFactorPage(Context ctx, boolean failed) {
        // 401 with a form body, so scripts calling console routes see a refusal while a browser
        // still shows the form.
        ctx.status(401);
        ctx.header("Cache-Control", "no-store");
        // %s takes the error paragraph after a failed code, or nothing.
        ctx.html("""
                <!doctype html>
                <html lang="en"><head><meta charset="utf-8"><title>IPTVBoss XC Server</title>
                <link rel="stylesheet" href="/xcserver/boss.css"></head>
                <body><main class="boss-shell"><form class="admin-form" method="post" action="/boss.php/login/two-factor">
                <h1>Two-factor authentication</h1>
                <label class="field-stack"><span>Authenticator or recovery code</span>
                <input name="code" autocomplete="one-time-code" autofocus required></label>%s
                <div class="button-row"><button class="boss-button" type="submit">Sign in</button></div>
                </form></main></body></html>
                """.formatted(failed ? "\n<p class=\"feedback\">Invalid code.</p>" : ""));
    }

    /** A locked console section answers 423 until this browser session has given the section PIN. */
    private boolean requireUnlocked(Context ctx, boolean locked) {
        // An unlocked section, or a session that gave the PIN, passes; otherwise 423 with a
        // "locked" status.
        if (!locked || bossAdminSecurity.isUnlocked(ctx.attribute(SESSION_COOKIE))) {
            return true;
        }
        writeJson(ctx, 423, message("locked", "Enter the section PIN to open this section."));
        return false;
    }

    /** Records a user change (create, edit, delete) made on the console or with an automation key. */
    private void recordUserOperation(Context ctx, String type, String target) {
        String origin = ctx.attribute(OPERATION_ORIGIN);
        ObjectNode operation = MAPPER.createObjectNode();
        // The first 8 characters of a random UUID are enough to tell entries apart in the list.
        operation.put("id", UUID.randomUUID().toString().substring(0, 8));
        operation.put("type", type);
        operation.put("target", target);
        operation.put("origin", origin == null ? "Console" : origin);
        operation.put("state", "Applied");
        operation.put("updatedAt", System.currentTimeMillis());
        // Newest first; entries beyond 100 are dropped from the old end.
        userOperations.addFirst(operation);
        while (userOperations.size() > 100) {
            userOperations.pollLast();
        }
    }

    /**
     * Reports flags and counts only; no password, PIN or secret is included.
     */
    private ObjectNode securityStatus(Context ctx) {
        ObjectNode status = MAPPER.createObjectNode();
        status.put("username", bossAdminSecurity.username());
        status.put("totpEnabled", bossAdminSecurity.totpEnabled());
        status.put("recoveryCodesRemaining", bossAdminSecurity.recoveryCodesRemaining());
        status.put("hasSectionPin", bossAdminSecurity.hasSectionPin());
        status.put("sectionPinUpgradeRequired", bossAdminSecurity.sectionPinUpgradeRequired());
        status.set("sectionLocks", MAPPER.valueToTree(bossAdminSecurity.sectionLockPolicy()));
        return status;
    }

    /**
     * The codes are returned once in this answer for the page to show.
     */
    private static ObjectNode recoveryCodes(String text, List<String> codes) {
        ObjectNode answer = message("ok", text);
        answer.set("recoveryCodes", MAPPER.valueToTree(codes));
        return answer;
    }

    // ---------------------------------------------------------------- console and reload notice

    private boolean requireCsrf(Context ctx) {
        // One token serves every console session of this process. MessageDigest.isEqual compares
        // the bytes without stopping at the first difference.
        String token = ctx.header("X-CSRF-Token");
        if (token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), csrfToken.getBytes(StandardCharsets.UTF_8))) {
            return true;
        }
        // 403 with a hint to reload, since a page from before a restart holds an old token.
        writeJson(ctx, 403, message("error", "The console session token is missing or stale. Reload the page."));
        return false;
    }

    /**
     * Read by the console page; everything here is gathered fresh on each request.
     */
    private ObjectNode consoleStatus(Context ctx) {
        ObjectNode status = MAPPER.createObjectNode();
        status.put("version", IPTVBoss.getVersion());
        status.put("startupState", startupState.name());
        status.put("startupMessage", startupMessage);
        // Reports a sync running when either the background coordinator or an internal sync is
        // active.
        status.put("syncRunning", backgroundSyncCoordinator.isActive() || IPTVBoss.isInternalSyncActive());
        status.put("syncPhase", backgroundSyncCoordinator.phase().name());
        status.put("syncMessage", backgroundSyncCoordinator.message());
        status.put("refreshState", XcLayoutMasterCacheManager.getInstance().getRebuildStatus());
        status.put("serverUrl", requestScheme(ctx) + "://" + ctx.host());
        status.put("httpsRequired", httpsRequired());
        status.put("testingServer", testingServer);
        status.set("editorLease", cloudSyncService.currentLease());
        status.put("consoleEditing", consoleHoldsLease());
        // Falls back to 5 minutes when no config is loaded.
        status.put("editIdleMinutes", IPTVBoss.getConfig() == null ? 5 : IPTVBoss.getConfig().getBossEditIdleMinutes());
        // True when a Dropbox or Google Drive provider is set up, which is also what
        // remoteSyncLock requires.
        status.put("remoteSyncLock", IPTVBoss.getCloudProviderUtil() != null);
        return status;
    }

    /**
     * Authorised by a paired desktop's reload key. CLOUD reloads fetch the newest cloud backup
     * first; LOCAL reloads reopen the database files on this machine.
     */
    private void reloadNotice(Context ctx) {
        // Needs no console login; the reload key alone authorises it.
        String authorization = ctx.header("Authorization");
        // Unlike automation(), the key is trimmed after the "Bearer " prefix.
        String key = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : "";
        // An empty key is passed on as "" and refused unless isReloadKey accepts it.
        if (!cloudSyncService.isReloadKey(key)) {
            writeJson(ctx, 401, message("error", "A valid XC reload API key is required."));
            return;
        }
        JsonNode body;
        // A body that is not JSON is treated as an empty object, which means a LOCAL reload.
        try {
            body = MAPPER.readTree(ctx.body());
        } catch (IOException e) {
            body = MAPPER.createObjectNode();
        }
        // The null checks cover a body that parses to no node; any mode other than CLOUD, in any
        // case, means LOCAL.
        boolean cloud = body != null && "CLOUD".equalsIgnoreCase(body.path("mode").asText());
        String source = body == null ? "" : body.path("source").asText("");
        xcLogger.write("Reload notice received | source=" + source + " | mode=" + (cloud ? "CLOUD" : "LOCAL"), LogLevel.INFO);
        // Queued on the admin thread, so back-to-back notices run one after another, never
        // together.
        submitAdminReload("reload notice from " + source, cloud
                ? () -> IPTVBoss.checkSyncStatus(false, false)
                : () -> IPTVBoss.reloadSettingsAndDatabase(false));
        // 202 is sent before the reload runs; its outcome shows only in the log.
        writeJson(ctx, 202, message("accepted", "XC Server reload queued."));
    }

    private void asset(Context ctx, String name, String contentType) {
        // The name resolves against XCServer's package; a missing resource gives 404.
        InputStream stream = XCServer.class.getResourceAsStream(name);
        if (stream == null) {
            ctx.status(404);
            return;
        }
        ctx.contentType(contentType);
        ctx.result(stream);
    }

    // ---------------------------------------------------------------- Server Console actions

    private static final List<String> CONSOLE_LOGS = List.of("XCServer", "IPTVBoss", "NoGUI");
    /**
     * 10 × 24 × 60 × 60 × 1000 = 864,000,000 milliseconds.
     */
    private static final long RUN_HISTORY_WINDOW_MILLIS = TimeUnit.DAYS.toMillis(10);

    /** One console action; it answers with the returned JSON, or has answered itself when it returns null. */
    @FunctionalInterface
    private interface ConsoleAction {
        /**
         * Any exception may escape; answer() maps runtime ones to JSON and lets checked ones reach
         * Javalin.
         */
        JsonNode handle(Context ctx) throws Exception;
    }

    /** A refusal the console shows in the section's feedback, with its HTTP status. */
    private static final class ConsoleRefusal extends RuntimeException {
        /**
         * The HTTP status answer() sends with the refusal's message.
         */
        private final int status;

        ConsoleRefusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Replaced as a whole node on each state change, and volatile so polling requests see the
     * restore thread's latest state.
     */
    private volatile ObjectNode linkRestore = message("idle", "");

    private void consoleRoutes(Javalin javalin) {
        String admin = "/boss.php/admin/";
        // console(change, editor): change demands the CSRF token, editor also demands that the
        // console holds the editor lease.
        javalin.post(admin + "editor/{action}", console(true, false, this::editorLease));
        javalin.get(admin + "sync-lock", console(false, false, ctx -> remoteSyncLock(false)));
        javalin.post(admin + "sync-lock/clear", console(true, false, ctx -> remoteSyncLock(true)));
        javalin.get(admin + "sources", console(false, false, ctx -> sourceLists()));
        javalin.get(admin + "logs", console(false, false, this::logFileList));
        javalin.get(admin + "logs/view", console(false, false, this::viewLog));
        javalin.post(admin + "logs/clear", console(true, false, this::clearLog));
        javalin.get(admin + "logs/download", console(false, false, this::downloadLog));
        javalin.get(admin + "metadata", console(false, false, ctx -> metadata()));
        javalin.get(admin + "settings", console(false, false, ctx -> serverSettings()));
        // Settings, schedules and user changes need the lease, so they cannot clash with a
        // desktop's next publication.
        javalin.post(admin + "settings", console(true, true, this::saveServerSettings));
        javalin.get(admin + "schedules", console(false, false, ctx -> schedules()));
        javalin.post(admin + "schedules", console(true, true, this::saveSchedule));
        javalin.delete(admin + "schedules/{id}", console(true, true, this::deleteSchedule));
        javalin.get(admin + "run-history", console(false, false, this::runHistory));
        javalin.get(admin + "users", console(false, false, ctx -> users()));
        javalin.post(admin + "users", console(true, true, ctx -> saveUser(ctx, 0)));
        javalin.get(admin + "users/{user}", console(false, false, ctx -> userDetail(consoleUser(ctx))));
        javalin.post(admin + "users/{user}", console(true, true, ctx -> saveUser(ctx, consoleUser(ctx).getUserNumber())));
        javalin.delete(admin + "users/{user}", console(true, true, this::deleteUser));
        javalin.post(admin + "users/{user}/layout-password", console(true, true, this::setLayoutPassword));
        javalin.get(admin + "devices", console(false, false, ctx -> devices()));
        // Device revocation changes pairing, not the served database, so no lease is needed.
        javalin.delete(admin + "devices/{client}", console(true, false, this::revokeDevice));
        javalin.get(admin + "link-restore", console(false, false, ctx -> linkRestore));
        javalin.post(admin + "link-restore", console(true, true, this::startLinkRestore));
    }

    /**
     * The administrator login always; the page's CSRF token for changes; and for changes to the
     * served database also the editor lease, which the console takes like a paired desktop.
     */
    private Handler console(boolean change, boolean editor, ConsoleAction action) {
        // Checked in order: login, then the CSRF token for changes, then the section lock. Each
        // refusal writes its own answer and stops the rest.
        return ctx -> {
            if (!requireAdmin(ctx) || change && !requireCsrf(ctx) || !requireUnlocked(ctx, sectionLocked(ctx.path()))) return;
            // Without the lease an editor action gets 409 before it runs.
            answer(ctx, editor && !consoleHoldsLease() ? "Begin Editing before changing server data." : null, action);
        };
    }

    /** Runs the action unless a conflict (409) is named, and answers with its JSON, refusal or error. */
    private void answer(Context ctx, String conflict, ConsoleAction action) throws Exception {
        // A named conflict goes through the refusal path, so it answers exactly like a refusal
        // thrown by the action.
        try {
            if (conflict != null) {
                throw new ConsoleRefusal(409, conflict);
            }
            JsonNode answer = action.handle(ctx);
            // null means the action wrote its own answer, as downloadLog does.
            if (answer != null) writeJson(ctx, 200, answer);
        } catch (ConsoleRefusal e) {
            writeJson(ctx, e.status, message("error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            writeJson(ctx, 400, message("error", e.getMessage()));
        } catch (RuntimeException e) {
            // Other runtime errors are logged and answered 500 with their message, or their class
            // text when they have none.
            xcLogger.write(e, LogLevel.INFO);
            writeJson(ctx, 500, message("error", e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    /**
     * A blank body becomes an empty object, so path() lookups fall back to their defaults instead
     * of failing.
     */
    private static JsonNode body(Context ctx) {
        try {
            JsonNode body = ctx.body().isBlank() ? null : MAPPER.readTree(ctx.body());
            return body == null ? MAPPER.createObjectNode() : body;
        } catch (IOException e) {
            throw new IllegalArgumentException("The request is not valid JSON.");
        }
    }

    /**
     * A missing field walks no elements and gives an empty list; a non-numeric entry becomes 0.
     */
    private static List<Integer> ids(JsonNode array) {
        List<Integer> ids = new ArrayList<>();
        array.forEach(id -> ids.add(id.asInt()));
        return ids;
    }

    /**
     * The picked sources and EPG sources; with none of the four actions ticked, a full sync, as a
     * schedule does.
     */
    private static NoGuiSyncContext consoleSyncContext(JsonNode body) {
        // The mere presence of syncSources decides: without it the console runs a full sync.
        if (!body.has("syncSources")) return NoGuiSyncContext.manualFullSync();
        // A schedule with id 0 and empty name carries the picked actions and ids into the sync
        // context.
        return NoGuiSyncContext.manualFromSchedule(new SyncSchedule(0, "", true, List.of(),
                body.path("syncSources").asBoolean(), ids(body.path("sourceIds")),
                body.path("syncEpgs").asBoolean(), ids(body.path("epgSourceIds")),
                body.path("outputM3U").asBoolean(), body.path("outputXML").asBoolean(), ""));
    }

    /**
     * Compares the lease's clientId with the console's fixed client id; no lease means false.
     */
    private boolean consoleHoldsLease() {
        JsonNode lease = cloudSyncService.currentLease();
        return lease != null && XCCloudSyncService.CONSOLE.clientId().equals(lease.path("clientId").asText());
    }

    /** begin, takeover (forces the lease away from a desktop) or end. */
    private JsonNode editorLease(Context ctx) {
        String action = ctx.pathParam("action");
        // Ending without holding the lease still answers ok and leaves any desktop's lease alone.
        if (action.equals("end")) {
            JsonNode lease = cloudSyncService.currentLease();
            if (consoleHoldsLease()) cloudSyncService.releaseLease(XCCloudSyncService.CONSOLE, lease.path("leaseId").asText());
            return message("ok", "Editing ended.");
        }
        if (!action.equals("begin") && !action.equals("takeover")) throw new ConsoleRefusal(404, "Unknown editor action.");
        // takeover is passed as true only for the takeover action; begin leaves an existing holder
        // in place.
        XCCloudSyncService.LeaseResult result = cloudSyncService.acquireLease(XCCloudSyncService.CONSOLE, -1,
                "Server Console", ctx.ip(), action.equals("takeover"));
        // The lease service's own status and message, such as a conflict, are passed to the page.
        if (result.httpStatus() != 200) throw new ConsoleRefusal(result.httpStatus(), result.message());
        return message("ok", action.equals("takeover") ? "Editing taken over." : "Editing.");
    }

    /** Reads, or force-clears and reads again, the cloud provider's shared sync lock. */
    private JsonNode remoteSyncLock(boolean clear) {
        // 409 when no cloud provider is set up, since there is then no remote lock to read.
        if (IPTVBoss.getCloudProviderUtil() == null) {
            throw new ConsoleRefusal(409, "No Dropbox or Google Drive account is set up on this server, so there is no remote sync lock.");
        }
        if (clear) {
            // The lock is reset before probing, so the answer shows the state after clearing.
            IPTVBoss.resetLockFile();
            xcLogger.write("Remote sync lock force-cleared from the Server Console.", LogLevel.INFO);
        }
        RemoteLockReadResult lock = new SharedWriteLockManager().probeCanonicalRemoteLock();
        // Three cases: a lock record names owner, host, operation and expiry; a known state with
        // no record means no lock; an unknown state carries the failure message.
        String text = lock.lockRecord() != null
                ? "Held by " + lock.lockRecord().safeOwnerType() + " on " + lock.lockRecord().safeHost() + " ("
                + lock.lockRecord().safeOperation() + ") until " + Instant.ofEpochMilli(lock.lockRecord().expiresAt()) + "."
                : lock.stateKnown() ? "No remote sync lock is held." : "Lock state unknown: " + lock.failureMessage();
        // The status field is the probe's status name in lower case.
        return message(lock.status().name().toLowerCase(), (clear ? "Remote sync lock cleared. " : "") + text);
    }

    /**
     * Lists ids, names and types only.
     */
    private ObjectNode sourceLists() {
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode sources = answer.putArray("sources");
        for (Source source : IPTVBoss.getDatabase().getSources()) {
            sources.addObject().put("id", source.getSourceId()).put("name", source.getName()).put("type", source.getType());
        }
        ArrayNode epgSources = answer.putArray("epgSources");
        for (EpgSource source : IPTVBoss.getDatabase().getEpgSources()) {
            epgSources.addObject().put("id", source.getSourceid()).put("name", source.getDisplayName());
        }
        return answer;
    }

    // ---- logs

    /** The log's dated files, newest first. */
    private static List<File> logFiles(String type) {
        // Only the three named loggers can be chosen, so a query cannot read any other logger's
        // files.
        if (!CONSOLE_LOGS.contains(type)) throw new IllegalArgumentException("Unknown log " + type + ".");
        List<File> files = new ArrayList<>();
        for (String path : LoggerManager.getInstance().getLogger(type).getCurrentLogs()) files.add(new File(path));
        // Sorted by name descending, which puts dated names newest first.
        files.sort(Comparator.comparing(File::getName).reversed());
        return files;
    }

    private JsonNode logFileList(Context ctx) {
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode files = answer.putArray("files");
        // Names only; full paths are not sent to the page.
        logFiles(ctx.queryParam("type")).forEach(file -> files.add(file.getName()));
        return answer;
    }

    /** The chosen file of the log, or its newest one. */
    private static File logFile(String type, String name) {
        for (File file : logFiles(type)) {
            // With no name the first file, the newest, is chosen; otherwise only an exact name
            // matches.
            if (name == null || name.isEmpty() || file.getName().equals(name)) return file;
        }
        throw new ConsoleRefusal(404, "No " + type + " log file" + (name == null || name.isEmpty() ? " yet." : " named " + name + "."));
    }

    /** The newest lines of the file, newest first, as the desktop log viewer shows them. */
    private JsonNode viewLog(Context ctx) throws IOException {
        File file = logFile(ctx.queryParam("type"), ctx.queryParam("file"));
        String lines = ctx.queryParam("lines");
        // Clamped to 1 through 10,000, default 1000: lines=50000 reads 10,000, lines=0 reads 1.
        int limit = Math.max(1, Math.min(10_000, lines == null ? 1000 : Integer.parseInt(lines)));
        StringBuilder text = new StringBuilder();
        // Reading from the end fetches the newest lines without scanning the whole file.
        try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder().setFile(file).get()) {
            String line;
            for (int count = 0; count < limit && (line = reader.readLine()) != null; count++) text.append(line).append('\n');
        }
        return MAPPER.createObjectNode().put("file", file.getName()).put("text", text.toString());
    }

    private JsonNode clearLog(Context ctx) throws IOException {
        JsonNode body = body(ctx);
        File file = logFile(body.path("type").asText(), body.path("file").asText());
        // The file is emptied in place rather than deleted, so the logger keeps its file.
        Files.write(file.toPath(), new byte[0]);
        return message("ok", file.getName() + " cleared.");
    }

    private JsonNode downloadLog(Context ctx) throws IOException {
        File file = logFile(ctx.queryParam("type"), ctx.queryParam("file"));
        ctx.contentType("text/plain; charset=utf-8");
        ctx.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        // The whole file is read into memory and sent as an attachment under its own name.
        ctx.result(Files.readAllBytes(file.toPath()));
        return null;
    }

    // ---- metadata and settings

    private static BossAuthorization authorization() {
        // Callers never receive null: one is built from null when none is loaded.
        BossAuthorization authorization = IPTVBoss.getBossAuthorization();
        return authorization == null ? new BossAuthorization(null) : authorization;
    }

    private ObjectNode metadata() {
        Database database = IPTVBoss.getDatabase();
        BossAuthorization authorization = authorization();
        ObjectNode answer = sourceLists();
        // Counts every user, enabled or not.
        int users = database.getUsers().size();
        answer.put("users", users);
        answer.put("proMember", authorization.isProMember());
        // Limits are sent only without Pro.
        if (!authorization.isProMember()) {
            answer.put("maxUsers", authorization.getMaxUsers());
            answer.put("maxSources", authorization.getMaxSources());
            answer.put("maxEpgSources", authorization.getMaxEpgSources());
            answer.put("maxLayouts", authorization.getMaxLayouts());
        }
        answer.set("layouts", layouts());
        return answer;
    }

    private static ArrayNode layouts() {
        ArrayNode layouts = MAPPER.createArrayNode();
        // Assignments are filtered to users that still exist, so numbers of deleted users are not
        // shown.
        List<Integer> users = IPTVBoss.getDatabase().getUsers().stream().map(User::getUserNumber).toList();
        for (Layout layout : IPTVBoss.getDatabase().getLayouts()) {
            ObjectNode node = layouts.addObject().put("id", layout.getLayoutId()).put("name", layout.getName())
                    .put("enabled", layout.isEnabled()).put("xcEnabled", layout.isXCEnabled());
            node.set("users", MAPPER.valueToTree(layout.getEnabledUsersArray().stream().filter(users::contains).toList()));
        }
        return layouts;
    }

    /**
     * listeningPort is the bound port, which can differ from the configured serverPort when a port
     * was requested at startup.
     */
    private ObjectNode serverSettings() {
        Config config = IPTVBoss.getConfig();
        return MAPPER.createObjectNode().put("serverUrl", text(config.getServerUrl()))
                .put("serverPort", config.getServerPort()).put("listeningPort", app.port())
                .put("portRequested", text(IPTVBoss.getXcServerPortRequested()))
                .put("includePortInUrl", config.isIncludePortInUrl())
                .put("editIdleMinutes", config.getBossEditIdleMinutes())
                .put("sectionPin", bossAdminSecurity.hasSectionPin());
    }

    private JsonNode saveServerSettings(Context ctx) {
        JsonNode body = body(ctx);
        // Checked before anything changes; a missing value becomes 0 and is refused.
        int idleMinutes = body.path("editIdleMinutes").asInt(0);
        if (idleMinutes < 1 || idleMinutes > 60) throw new IllegalArgumentException("The editing inactivity timeout is 1 to 60 minutes.");
        Config config = IPTVBoss.getConfig();
        // The three fields change together inside one mutation.
        runAdminMutation(() -> {
            config.setServerUrl(body.path("serverUrl").asText("").trim());
            config.setIncludePortInUrl(body.path("includePortInUrl").asBoolean());
            config.setBossEditIdleMinutes(idleMinutes);
        });
        // Applied after the mutation, so the new values are in place first.
        IPTVBoss.applyUpdatedServerSettings();
        // Every save also makes a backup, reported in the message.
        return serverSettings().put("message", "Settings saved. " + backupMessage());
    }

    /** Backs the database up as a sync on this server does, to the cloud where one is set up. */
    private static String backupMessage() {
        // The outcome name is lower-cased; a cloud message is appended only when there is one.
        Utils.BackupDatabaseResult result = Utils.backupDatabaseAndGetResult(true);
        return "Backup made; cloud copy " + result.cloudBackupOutcome().name().toLowerCase()
                + (text(result.cloudBackupMessage()).isEmpty() ? "." : ": " + result.cloudBackupMessage() + ".");
    }

    // ---- schedules and run history

    private ObjectNode schedules() {
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode list = answer.putArray("schedules");
        // Next runs are computed in the schedule time zone, not the server's default zone.
        ZonedDateTime now = ZonedDateTime.now(SyncScheduleTime.resolveZone());
        for (SyncSchedule schedule : new SyncScheduleRepository(IPTVBoss.getDatabase()).getAll()) {
            ObjectNode node = list.addObject().put("id", schedule.id()).put("name", schedule.name())
                    .put("enabled", schedule.enabled()).put("syncSources", schedule.syncSources())
                    .put("syncEpgs", schedule.syncEpgs()).put("outputM3U", schedule.outputM3U())
                    .put("outputXML", schedule.outputXML()).put("lastStatus", schedule.lastStatus());
            // A disabled schedule, or one with no next occurrence, reports 0 as nextRun.
            ZonedDateTime next = schedule.enabled() ? SyncScheduleTime.nextOccurrence(schedule.triggerTimes(), now) : null;
            node.put("nextRun", next == null ? 0 : next.toInstant().toEpochMilli());
            node.put("lastStartedAt", schedule.lastStartedAt()).put("lastSuccessAt", schedule.lastSuccessAt());
            ArrayNode times = node.putArray("times");
            schedule.triggerTimes().forEach(time -> times.add(time.toString()));
            node.set("sourceIds", MAPPER.valueToTree(schedule.sourceIds()));
            node.set("epgSourceIds", MAPPER.valueToTree(schedule.epgSourceIds()));
        }
        return answer;
    }

    /** Saves as the desktop schedule editor does: a name, trigger times 15 minutes apart. */
    private JsonNode saveSchedule(Context ctx) {
        JsonNode body = body(ctx);
        SyncScheduleRepository repository = new SyncScheduleRepository(IPTVBoss.getDatabase());
        // id 0 saves a new schedule.
        int id = body.path("id").asInt(0);
        String name = body.path("name").asText("").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Schedule name is required.");
        List<LocalTime> times = new ArrayList<>();
        body.path("times").forEach(time -> {
            // Seconds are dropped and duplicates removed: "08:30:45" and "08:30" become one 08:30.
            LocalTime parsed = LocalTime.parse(time.asText()).withSecond(0).withNano(0);
            if (!times.contains(parsed)) times.add(parsed);
        });
        times.sort(LocalTime::compareTo);
        if (times.isEmpty()) throw new IllegalArgumentException("At least one trigger time is required.");
        SyncScheduleCollisionChecker checker = new SyncScheduleCollisionChecker(repository);
        // Each time is checked against this schedule's other times and the stored schedules; the
        // first collision answers 400.
        for (int index = 0; index < times.size(); index++) {
            List<LocalTime> others = new ArrayList<>(times);
            others.remove(index);
            checker.findCollision(id, times.get(index), others).ifPresent(collision -> {
                // An existing schedule is named in the message; a new one is called "this
                // schedule".
                throw new IllegalArgumentException(collision.toMessage(id > 0 ? name : "this schedule"));
            });
        }
        runAdminMutation(() -> repository.save(new SyncSchedule(id, name, body.path("enabled").asBoolean(true), times,
                body.path("syncSources").asBoolean(), ids(body.path("sourceIds")),
                body.path("syncEpgs").asBoolean(), ids(body.path("epgSourceIds")),
                body.path("outputM3U").asBoolean(), body.path("outputXML").asBoolean(), name)));
        // Applied so the changed schedule takes effect.
        IPTVBoss.applyUpdatedServerSettings();
        return schedules().put("message", "Schedule " + name + " saved.");
    }

    private JsonNode deleteSchedule(Context ctx) {
        // A non-numeric id fails with NumberFormatException, which answer() sends as 400.
        runAdminMutation(() -> new SyncScheduleRepository(IPTVBoss.getDatabase()).delete(Integer.parseInt(ctx.pathParam("id"))));
        IPTVBoss.applyUpdatedServerSettings();
        return schedules().put("message", "Schedule deleted.");
    }

    /** The last ten days of runs, as the desktop schedule manager shows them. */
    private JsonNode runHistory(Context ctx) {
        // A blank or missing scheduleId lists runs of every schedule; filter=manual passes true.
        String schedule = ctx.queryParam("scheduleId");
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("runs", MAPPER.valueToTree(new SyncRunHistoryRepository(IPTVBoss.getDatabase()).findRecent(
                System.currentTimeMillis() - RUN_HISTORY_WINDOW_MILLIS,
                schedule == null || schedule.isBlank() ? null : Integer.valueOf(schedule),
                "manual".equals(ctx.queryParam("filter")))));
        return answer;
    }

    // ---- users

    private ObjectNode users() {
        // Starts from the source lists, so the user editor can offer them.
        ObjectNode answer = sourceLists();
        answer.set("users", MAPPER.valueToTree(IPTVBoss.getDatabase().getUsers()));
        answer.set("layouts", layouts());
        return answer;
    }

    private static User consoleUser(Context ctx) {
        // A non-numeric id answers 400, a missing user 404.
        User user = IPTVBoss.getDatabase().getUser(Integer.parseInt(ctx.pathParam("user")));
        if (user == null) throw new ConsoleRefusal(404, "The user no longer exists.");
        return user;
    }

    /**
     * The user with the layouts assigned to it, each with the user's XC password and the output
     * links as the desktop's link view builds them.
     */
    private ObjectNode userDetail(User user) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("user", MAPPER.valueToTree(user));
        ArrayNode links = answer.putArray("layouts");
        for (Layout layout : IPTVBoss.getDatabase().getLayouts()) {
            // Only layouts the user is assigned to are listed, enabled or not.
            if (!layout.getEnabledUsersArray().contains(user.getUserNumber())) continue;
            // Uses XC links when XCUserLinkBuilder says so, otherwise the user's stored M3U link.
            links.addObject().put("id", layout.getLayoutId()).put("name", layout.getName())
                    .put("password", IPTVBoss.getDatabase().getXcPasswords().password(user.getUserNumber(), layout.getLayoutId()))
                    .put("m3u", XCUserLinkBuilder.shouldUseXcLinks() ? XCUserLinkBuilder.m3u(user, layout) : user.getM3uLink(layout))
                    .put("epg", XCUserLinkBuilder.resolveEpg(user, layout, layout.getEPGLink()));
        }
        return answer;
    }

    /**
     * Creates (userNumber 0) or updates a user as the desktop user manager does, then assigns the
     * enabled layouts ticked. Without Pro no user is added past the licence's user limit.
     */
    private JsonNode saveUser(Context ctx, int userNumber) {
        JsonNode body = body(ctx);
        Database database = IPTVBoss.getDatabase();
        // The name is trimmed before the empty and duplicate checks.
        String name = body.path("userName").asText("").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Enter a user name.");
        List<User> users = database.getUsers();
        for (User other : users) {
            // Names compare without case: "Alice" clashes with "alice", but a user's own name
            // never clashes with itself.
            if (other.getUserNumber() != userNumber && other.getUserName().equalsIgnoreCase(name)) {
                throw new ConsoleRefusal(409, "The user name " + name + " is already in use.");
            }
        }
        BossAuthorization authorization = authorization();
        // Only creation is limited, and every existing user counts: with a limit of 3 and 3 users
        // a fourth is refused with 403.
        if (userNumber == 0 && !authorization.isProMember() && users.size() >= authorization.getMaxUsers()) {
            throw new ConsoleRefusal(403, "The user limit of " + authorization.getMaxUsers()
                    + " is reached. More users need IPTVBoss Pro.");
        }
        ArrayList<User.Credential> credentials = new ArrayList<>();
        // Credentials are rebuilt from JSON; the saved user gets exactly this list.
        for (JsonNode credential : body.path("credentials")) {
            credentials.add(MAPPER.convertValue(credential, User.Credential.class));
        }
        List<Integer> layoutIds = ids(body.path("layoutIds"));
        // A one-slot holder so the lambda can hand back the saved user.
        User[] saved = new User[1];
        runAdminMutation(() -> {
            // A new user is first added with name and credentials, then rewritten below with every
            // field.
            User user = userNumber == 0 ? database.addNewUser(name, credentials) : database.getUser(userNumber);
            if (user == null) throw new ConsoleRefusal(500, "The user could not be saved.");
            // Password and links are kept from the stored user; the enabled flag defaults to true
            // and the email is trimmed.
            saved[0] = new User(user.getUserNumber(), name, user.getPassword(), credentials, user.getM3uLinks(),
                    user.getTinyM3uLinks(), body.path("enabled").asBoolean(true), body.path("emailAddress").asText("").trim());
            database.updateUser(saved[0]);
            // Only enabled layouts change; assignments to disabled layouts stay as they are.
            for (Layout layout : database.getLayouts()) {
                boolean assigned = layout.getEnabledUsersArray().contains(saved[0].getUserNumber());
                // A layout is written only when its assignment differs from the ticked list:
                // assigned but unticked is removed, unassigned but ticked is added.
                if (!layout.isEnabled() || assigned == layoutIds.contains(layout.getLayoutId())) continue;
                if (assigned) layout.getEnabledUsersArray().remove(Integer.valueOf(saved[0].getUserNumber()));
                else layout.addEnabledUser(saved[0].getUserNumber());
                database.updateLayout(layout);
            }
        });
        // Logged and recorded only after the mutation succeeded; a refusal inside it skips both.
        xcLogger.write("Server Console " + (userNumber == 0 ? "created" : "updated") + " user " + name, LogLevel.INFO);
        recordUserOperation(ctx, userNumber == 0 ? "create" : "edit", name);
        // Re-read so the answer reflects what the database stored.
        return userDetail(database.getUser(saved[0].getUserNumber()))
                .put("message", "User " + name + (userNumber == 0 ? " created. " : " saved. ") + backupMessage());
    }

    private JsonNode deleteUser(Context ctx) {
        // consoleUser refuses with 404 before anything is removed.
        User user = consoleUser(ctx);
        runAdminMutation(() -> IPTVBoss.getDatabase().removeUser(user));
        xcLogger.write("Server Console deleted user " + user.getUserName(), LogLevel.INFO);
        recordUserOperation(ctx, "delete", user.getUserName());
        return message("ok", "User " + user.getUserName() + " deleted. " + backupMessage());
    }

    private JsonNode setLayoutPassword(Context ctx) {
        User user = consoleUser(ctx);
        JsonNode body = body(ctx);
        String password = body.path("password").asText("").trim();
        // A blank password gets a newly generated one.
        if (password.isEmpty()) password = Utils.getNewPassword();
        // An effectively final copy for the lambda.
        String chosen = password;
        boolean[] changed = new boolean[1];
        // false from setPassword means the user is not assigned to that layout; a missing layoutId
        // becomes 0.
        runAdminMutation(() -> changed[0] = IPTVBoss.getDatabase().getXcPasswords()
                .setPassword(user.getUserNumber(), body.path("layoutId").asInt(), chosen));
        if (!changed[0]) throw new ConsoleRefusal(404, "The user is not assigned to that layout.");
        return userDetail(user).put("message", "Layout password changed. " + backupMessage());
    }

    // ---- paired devices and link restore

    private ObjectNode devices() {
        // The cloud sync service supplies the paired clients' details.
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("devices", cloudSyncService.clients());
        return answer;
    }

    private JsonNode revokeDevice(Context ctx) {
        // 404 when the client id is not paired.
        if (!cloudSyncService.revokeClient(ctx.pathParam("client"))) throw new ConsoleRefusal(404, "The device is not paired.");
        return devices().put("message", "Device revoked.");
    }

    /**
     * Replaces the served database with the backup behind the link, as -link does, after a
     * verified local safety backup; the console login stays this server's. Runs on the admin
     * queue; the console polls its state.
     */
    private JsonNode startLinkRestore(Context ctx) {
        String url = body(ctx).path("url").asText("").trim();
        // Only http or https links without spaces pass, in any letter case.
        if (!url.matches("(?i)https?://\\S+")) throw new IllegalArgumentException("Enter an http:// or https:// link.");
        // Synchronized so two requests cannot both find no restore running and start two.
        synchronized (this) {
            if ("running".equals(linkRestore.path("status").asText())) throw new ConsoleRefusal(409, "A restore is already running.");
            linkRestore = message("running", "Downloading the backup.");
        }
        // The restore runs later on the admin thread; the page polls the link-restore route for
        // its state.
        submitAdminRestore("console link restore", () -> {
            // One fixed archive name is enough, since only one restore can be running.
            File archive = new File(IPTVBoss.getTempDirectory() + "IPTVBoss-console-restore.zip");
            try {
                RequestManager.download(url, archive.getPath(), false, false);
                // A missing or empty download fails before anything is backed up or replaced.
                if (!archive.isFile() || archive.length() == 0) throw new IllegalStateException("The link could not be downloaded.");
                linkRestore = message("running", "Making a safety backup and restoring.");
                // The safety backup is made before the restore replaces anything.
                IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                // The current login hash is captured and written back by the callback, so the
                // restored config cannot change the console login.
                String adminHash = IPTVBoss.getConfig().getBossAdminPasswordHash();
                IPTVBoss.restoreDatabaseArchiveForReservedOperation(archive, "console link restore", true, true,
                        () -> IPTVBoss.getConfig().setBossAdminPasswordHash(adminHash));
                // As after -link: the restored database becomes the newest local backup, so the
                // next start keeps it instead of putting the safety backup back.
                IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                // A server waiting for its first database becomes ready once one is restored.
                if (isBootstrapPending()) setStartupState(XCServerStartupState.READY, "");
                IPTVBoss.reloadCloudProvider();
                // The restored cloud provider is checked for a newer backup, as the page says.
                if (IPTVBoss.getCloudProviderUtil() != null && IPTVBoss.getConfig().isDbBackupEnabled(false)) {
                    IPTVBoss.checkSyncStatus(false, false, true);
                }
                linkRestore = message("succeeded", "Database restored from the link.");
            } catch (RuntimeException e) {
                // The failed state is recorded for the page, then the exception is rethrown so
                // submitAdmin logs it.
                linkRestore = message("failed", "Restore failed: " + e.getMessage());
                throw e;
            } finally {
                // The archive is removed whether the restore succeeded or failed.
                archive.delete();
            }
        });
        // The answer is the running state set above, since the restore has not run yet.
        return linkRestore;
    }

    // ---------------------------------------------------------------- admin coordination

    void submitAdminReload(String reason, Runnable reload) {
        // Raised before submitting, so hasAdminReloadQueued is true from the submit until the task
        // ends.
        queuedReloads.incrementAndGet();
        submitAdmin(reason, reload, queuedReloads);
    }

    void submitAdminRestore(String reason, Runnable restore) {
        // Same counting as reloads, on the separate restore counter.
        queuedRestores.incrementAndGet();
        submitAdmin(reason, restore, queuedRestores);
    }

    /**
     * Runs a settings change made through the server on the caller's thread. A restore waiting
     * for admission waits until it is done.
     */
    void runAdminMutation(Runnable mutation) {
        // Counted while running so hasAdminMutationQueued reports it; the finally lowers the count
        // even when the change throws.
        runningMutations.incrementAndGet();
        try {
            mutation.run();
        } finally {
            runningMutations.decrementAndGet();
        }
    }

    private void submitAdmin(String reason, Runnable task, AtomicInteger counter) {
        try {
            // Exceptions from the task are logged and not rethrown, so one failed task does not
            // stop the admin thread.
            adminExecutor.submit(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    xcLogger.write("XC admin task failed: " + reason, LogLevel.INFO);
                    xcLogger.write(e, LogLevel.INFO);
                } finally {
                    // Lowered after the task, failed or not.
                    counter.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            // A rejected submission, for example after shutdown, undoes the count before
            // rethrowing.
            counter.decrementAndGet();
            throw e;
        }
    }

    public boolean hasAdminRestoreQueued() {
        return queuedRestores.get() > 0;
    }

    public boolean hasAdminReloadQueued() {
        return queuedReloads.get() > 0;
    }

    public boolean hasAdminMutationQueued() {
        return runningMutations.get() > 0;
    }

    // ---------------------------------------------------------------- database lifecycle

    public XCServingAvailability.Scope beginRuntimeChangeover(String reason) {
        // rejectIfUpdating reads isChangeoverActive, so players get 503 while the changeover is
        // active.
        xcLogger.write("XC serving paused: " + reason, LogLevel.VERBOSE);
        return servingAvailability.begin();
    }

    boolean isChangeoverActive() {
        return servingAvailability.isChangeoverActive();
    }

    public void onDatabaseReplaced() {
        // Source ids remembered for series playback belong to the database that was replaced.
        lastSourceUsedMap.clear();
        xcLogger.write("XC Server database replaced.", LogLevel.INFO);
    }

    /**
     * Retries a reload that was deferred because the main database was locked, after 15 seconds
     * per attempt (at most five minutes).
     */
    public void scheduleDeferredDatabaseReload(int attempt) {
        // Raised before scheduling, so isDeferredDatabaseReloadRetryPending is already true while
        // the delay runs.
        pendingDeferredReloads.incrementAndGet();
        // 15 seconds times the attempt, at least one and at most 300: attempt 0 or 1 waits 15 s,
        // attempt 4 waits 60 s, attempt 20 waits 300 s.
        long delaySeconds = Math.min(300L, 15L * Math.max(1, attempt));
        try {
            deferredReloadExecutor.schedule(() -> {
                try {
                    IPTVBoss.retryPendingXcDatabaseReload(attempt);
                } catch (RuntimeException e) {
                    xcLogger.write(e, LogLevel.INFO);
                } finally {
                    // Lowered after the retry whether it succeeded or threw.
                    pendingDeferredReloads.decrementAndGet();
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            // A rejected schedule, for example after shutdownNow, undoes the count before
            // rethrowing.
            pendingDeferredReloads.decrementAndGet();
            throw e;
        }
        xcLogger.write("Deferred XC database reload retry " + attempt + " in " + delaySeconds + "s.", LogLevel.INFO);
    }

    public boolean isDeferredDatabaseReloadRetryPending() {
        return pendingDeferredReloads.get() > 0;
    }

    /**
     * Player activity is written to the serving database. Before a restore replaces it, the
     * users' activity is captured, so it can be written into the restored database.
     */
    public boolean beginUserRestoreHandoff() {
        try {
            // Waits up to 30 seconds for another handoff to end; on timeout or interrupt nothing
            // is captured and false is returned.
            if (!userRestoreHandoff.tryLock(30, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        Database database = IPTVBoss.getDatabase();
        // The users of the database about to be replaced, with their activity times.
        handoffUsers = database == null ? List.of() : database.getUsers();
        return true;
    }

    public void endUserRestoreHandoff() {
        handoffUsers = List.of();
        // The lock is released only by the thread that holds it, so calling this after a failed
        // begin leaves the lock alone.
        if (userRestoreHandoff.isHeldByCurrentThread()) {
            userRestoreHandoff.unlock();
        }
    }

    /** Writes the captured activity into the restored database; newer stored values win. */
    public void replayUsersBeforeRestoreCommit() {
        Database database = IPTVBoss.getDatabase();
        if (database == null) {
            return;
        }
        for (User user : handoffUsers) {
            // Only times above zero are replayed; users with no activity are skipped.
            if (user.getLastSyncAt() > 0) {
                database.recordUserSyncActivity(user.getUserNumber(), user.getLastSyncAt());
            }
            if (user.getLastPlayedAt() > 0) {
                database.recordUserPlaybackActivity(user.getUserNumber(), user.getLastPlayedAt(),
                        user.getLastPlayedType(), user.getLastPlayedName(), user.getLastPlayedStreamId());
            }
        }
    }

    public void completeUserRestoreArtifacts() {
        handoffUsers = List.of();
        // The restored database now holds the activity, so the unpublished-changes flag starts
        // over.
        userActivitySinceReplacement.set(false);
    }

    /** True when players have been active since the serving database was last replaced. */
    public boolean hasUnpublishedUserChanges() {
        return userActivitySinceReplacement.get();
    }

    void markUserActivityRecorded() {
        userActivitySinceReplacement.set(true);
    }

    public int cleanupCloudDatabaseBackups() {
        // Returns the count from the cloud sync service's revision cleanup.
        return cloudSyncService.cleanupRevisions();
    }

    // ---------------------------------------------------------------- state and lifecycle

    public void setStartupState(XCServerStartupState state, String message) {
        startupState = state;
        // A null message is stored as "".
        startupMessage = message == null ? "" : message;
        xcLogger.write("XC Server state " + state + (startupMessage.isEmpty() ? "" : ": " + startupMessage), LogLevel.INFO);
    }

    public boolean isBootstrapPending() {
        // BOOTSTRAP_REQUIRED is the only state rejectIfUpdating treats as bootstrap pending.
        return startupState == XCServerStartupState.BOOTSTRAP_REQUIRED;
    }

    public void setTestingServer(boolean testingServer) {
        this.testingServer = testingServer;
    }

    public boolean isTestingServer() {
        return testingServer;
    }

    public BossAdminSecurity getBossAdminSecurity() {
        return bossAdminSecurity;
    }

    public XCBackgroundSyncCoordinator getBackgroundSyncCoordinator() {
        return backgroundSyncCoordinator;
    }

    public Map<String, Integer> getLastSourceUsedMap() {
        return lastSourceUsedMap;
    }

    public Logger getXcLogger() {
        return xcLogger;
    }

    /**
     * Users stream under the source's own provider login; their credential only decides access
     * and may move the provider host (alternate URL).
     */
    public String getUsername(User user, Source source) {
        // The user argument is not read here; every user gets the source's login.
        return source.getUsername();
    }

    public String getPassword(User user, Source source) {
        return source.getPassword();
    }

    /**
     * Prints request tracing on the testing server started from the desktop. A header line marks
     * the handler, other lines carry the resolved URL. The primary server prints nothing, since
     * the lines hold provider logins.
     */
    public void outputToConsole(String message, boolean header) {
        // Only the testing server prints; the primary server returns at once.
        if (!testingServer) {
            return;
        }
        System.out.println(header ? "---- " + message + " ----" : message);
    }

    /** Stops serving coordination before the databases it uses are closed. */
    public void shutdownCoordination() {
        backgroundSyncCoordinator.shutdown();
        // shutdown lets queued reloads and restores finish, while shutdownNow drops pending reload
        // retries and interrupts a running one.
        adminExecutor.shutdown();
        deferredReloadExecutor.shutdownNow();
    }

    public void stopWebserver() {
        // The web server is stopped first, so no further request can queue admin work before
        // coordination shuts down.
        app.stop();
        shutdownCoordination();
        xcLogger.write("XC Server stopped.", LogLevel.INFO);
    }

    // ---------------------------------------------------------------- helpers

    private static Handler serving(Handler handler) {
        return ctx -> {
            // Looks up the current server through IPTVBoss, since this method is static; with
            // none, requests pass ungated.
            XCServer server = IPTVBoss.getXCServer();
            XCServingAvailability availability = server == null ? null : server.servingAvailability;
            // A refused entry answers 503 with Retry-After 5, and exit is then not called.
            if (availability != null && !availability.tryEnter()) {
                ctx.status(503);
                ctx.header("Retry-After", "5");
                return;
            }
            try {
                handler.handle(ctx);
            } finally {
                // Exits only after a successful entry, even when the handler throws.
                if (availability != null) availability.exit();
            }
        };
    }

    private static String resolveBindHost() {
        // The command-line value wins, then the environment variable, then the config: blocked
        // direct connections give loopback.
        String requested = IPTVBoss.getXcServerBindAddressRequested();
        if (requested == null) {
            requested = System.getenv("IPTVBOSS_XC_BIND_ADDRESS");
        }
        if (requested == null) {
            requested = IPTVBoss.getConfig().isBlockDirectConnections() ? "loopback" : "all";
        }
        // "all" and "loopback" are matched without case; any other word stops startup.
        if (requested.equalsIgnoreCase("all")) {
            return "0.0.0.0";
        }
        if (requested.equalsIgnoreCase("loopback")) {
            return "127.0.0.1";
        }
        throw new IllegalArgumentException("-xc-bind-address and IPTVBOSS_XC_BIND_ADDRESS require loopback or all.");
    }

    private static int resolvePort() {
        // Without a command-line port the configured port is used unchecked.
        String requested = IPTVBoss.getXcServerPortRequested();
        if (requested == null) {
            return IPTVBoss.getConfig().getServerPort();
        }
        try {
            // Surrounding spaces are trimmed: " 8080 " gives 8080, while "0", "70000" or "abc"
            // stop startup.
            int port = Integer.parseInt(requested.trim());
            if (port >= 1 && port <= 65535) {
                return port;
            }
        } catch (NumberFormatException ignored) {
            // Reported below like an out-of-range port.
        }
        throw new IllegalArgumentException("-xc-port requires a TCP port from 1 to 65535.");
    }

    /** -httpsOnly refuses plain HTTP. */
    private static boolean httpsRequired() {
        // Read from the command line at each request.
        return IPTVBoss.isXcServerHttpsOnlyRequested();
    }

    /** Behind a reverse proxy (-xc-proxy) the scheme the client used comes from X-Forwarded-Proto. */
    private static String requestScheme(Context ctx) {
        String forwarded = ctx.header("X-Forwarded-Proto");
        // Only in proxy mode, and only a non-blank header counts; "https, http" gives "https".
        if (IPTVBoss.isXcServerProxyModeRequested() && forwarded != null && !forwarded.isBlank()) {
            return forwarded.split(",")[0].trim().toLowerCase();
        }
        // Outside proxy mode the connection's own scheme is used, whatever the header says.
        return ctx.scheme();
    }

    /**
     * The shape every console and error answer uses: a status word and a message.
     */
    private static ObjectNode message(String status, String text) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("status", status);
        node.put("message", text);
        return node;
    }

    /**
     * Status, JSON type and body are all set together, so callers never leave a half-written
     * answer.
     */
    private static void writeJson(Context ctx, int status, JsonNode node) {
        ctx.status(status);
        ctx.contentType("application/json; charset=utf-8");
        try {
            ctx.result(MAPPER.writeValueAsString(node));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns null into "" so generators and builders never write a null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String attribute(String value) {
        // Turns double quotes into single quotes so a value cannot close an M3U attribute.
        return text(value).replace("\"", "'");
    }

    /** Percent-encodes a login for a stream path; spaces become %20 so '+' keeps its meaning. */
    private static String pathSegment(String value) {
        // URLEncoder writes a space as '+', which in a path would read as a plus; replacing it
        // gives %20, and a real '+' stays %2B.
        return URLEncoder.encode(text(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Query-string encoding, where '+' for a space is correct.
     */
    private static String queryValue(String value) {
        return URLEncoder.encode(text(value), StandardCharsets.UTF_8);
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads let the process exit without waiting for idle executors.
        thread.setDaemon(true);
        return thread;
    }
}
