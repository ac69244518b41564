package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache of exact XC catalog responses (category and stream lists), kept per layout and per access
 * signature, that is the set of sources a user holds enabled credentials for. One generation is
 * published at a time; a prewarm builds the next generation in the background while the
 * published one keeps serving. Requests that miss are built directly from the database and
 * stored in the published generation.
 */
public final class XcLayoutMasterCacheManager {
    private static final XcLayoutMasterCacheManager INSTANCE = new XcLayoutMasterCacheManager();
    /** A failed prewarm blocks sync-triggered rebuilds for this long. */
    private static final long REBUILD_COOLDOWN_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /** The catalog actions a prewarm builds for every layout and signature. */
    static final List<String> PREWARMED_ACTIONS = List.of("get_live_categories", "get_vod_categories",
            "get_series_categories", "get_live_streams", "get_vod_streams", "get_series");

    public enum StartupCacheStatus {
        MISSING(true),
        STALE(true),
        CURRENT(false);

        private final boolean rebuildRequired;

        StartupCacheStatus(boolean rebuildRequired) {
            this.rebuildRequired = rebuildRequired;
        }

        public boolean rebuildRequired() {
            return rebuildRequired;
        }
    }

    public record MemoryDiagnostics(String phase, String currentLayoutId, int layoutCount, int signatureCount,
                                    int responseCount, int activeFillCount, int retiredGenerationCount,
                                    String activeGeneration) {
    }

    /**
     * What a restore cutover took out of service, so a rollback can put it back.
     */
    public static final class RestoreEpochTransition {
        private final Generation previous;
        private final long epoch;

        private RestoreEpochTransition(Generation previous, long epoch) {
            this.previous = previous;
            this.epoch = epoch;
        }
    }

    private static final class Generation {
        private final String id = UUID.randomUUID().toString().substring(0, 8);
        private final long epoch;
        private final Database database;
        private final Map<String, byte[]> responses = new ConcurrentHashMap<>();
        private final Set<Integer> layouts = ConcurrentHashMap.newKeySet();
        private final Set<String> signatures = ConcurrentHashMap.newKeySet();

        private Generation(long epoch, Database database) {
            this.epoch = epoch;
            this.database = database;
        }
    }

    private final ExecutorService prewarmExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xc-exact-response-prewarm");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean prewarmQueued = new AtomicBoolean();
    private final AtomicLong epoch = new AtomicLong();
    private final AtomicInteger activeFills = new AtomicInteger();
    private final AtomicInteger retiredGenerations = new AtomicInteger();
    private volatile Generation active;
    private volatile String pendingReason = "";
    private volatile String phase = "idle";
    private volatile String currentLayoutId;
    private volatile boolean startupPreloadRunning;
    private volatile long lastFailureAt;
    private volatile String rebuildStatus = "never built";

    private XcLayoutMasterCacheManager() {
    }

    public static XcLayoutMasterCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only the XC Server process keeps exact responses. A desktop's testing server edits its
     * layouts live, so it always builds answers from the database.
     */
    public boolean isExactResponseCacheEnabled() {
        return IPTVBoss.isServerInstance();
    }

    /** False while a failed prewarm is cooling down. */
    public boolean isRebuildAttemptEligible() {
        return System.currentTimeMillis() - lastFailureAt >= REBUILD_COOLDOWN_MILLIS;
    }

    public void beginStartupMetadataPreload() {
        startupPreloadRunning = true;
        phase = "startup-preload";
    }

    public void completeStartupMetadataPreload() {
        startupPreloadRunning = false;
        if ("startup-preload".equals(phase)) {
            phase = "idle";
        }
    }

    /**
     * Reports whether the published generation can serve the database now open: MISSING with no
     * generation, STALE when it was built from another database instance.
     */
    public StartupCacheStatus prepareStartupCachesForServing() {
        Generation current = active;
        if (current == null) {
            return StartupCacheStatus.MISSING;
        }
        return current.database == IPTVBoss.getDatabase() ? StartupCacheStatus.CURRENT : StartupCacheStatus.STALE;
    }

    /** True when a generation is published and can keep serving while a new one is built. */
    public boolean ensureServingCachesReadyForReload() {
        return active != null;
    }

    /**
     * Queues a prewarm. Requests made while one is already queued only replace its reason.
     */
    public void scheduleExactResponsePrewarm(String reason) {
        if (!isExactResponseCacheEnabled()) {
            return;
        }
        pendingReason = reason == null ? "" : reason;
        if (prewarmQueued.compareAndSet(false, true)) {
            prewarmExecutor.submit(() -> {
                prewarmQueued.set(false);
                prewarm(pendingReason);
            });
        }
    }

    public void scheduleHourlyRefresh(ScheduledExecutorService executor) {
        executor.scheduleAtFixedRate(() -> scheduleExactResponsePrewarm("hourly"), 60, 60, TimeUnit.MINUTES);
    }

    /**
     * Takes the published generation out of service before a restore replaces the database. A
     * prewarm already running from the old database no longer publishes.
     */
    public synchronized RestoreEpochTransition beginRestoreCacheEpoch() {
        long restoreEpoch = epoch.incrementAndGet();
        Generation previous = active;
        active = null;
        if (previous != null) {
            retiredGenerations.incrementAndGet();
        }
        return new RestoreEpochTransition(previous, restoreEpoch);
    }

    /** Puts back what beginRestoreCacheEpoch took out; null means no epoch was begun. */
    public void rollbackRestoreCacheEpoch(RestoreEpochTransition transition) {
        if (transition == null) {
            return;
        }
        epoch.incrementAndGet();
        if (transition.previous != null) {
            active = transition.previous;
            retiredGenerations.decrementAndGet();
        }
    }

    public MemoryDiagnostics getMemoryDiagnostics() {
        Generation current = active;
        return new MemoryDiagnostics(phase, currentLayoutId,
                current == null ? 0 : current.layouts.size(),
                current == null ? 0 : current.signatures.size(),
                current == null ? 0 : current.responses.size(),
                activeFills.get(), retiredGenerations.get(),
                current == null ? null : current.id);
    }

    public String getRebuildStatus() {
        return rebuildStatus;
    }

    /**
     * Access signature of a user: the sorted ids of sources with an enabled credential.
     */
    static String signature(User user) {
        StringBuilder signature = new StringBuilder();
        if (user.getCredentials() != null) {
            user.getCredentials().stream()
                    .filter(credential -> credential != null && credential.getEnabled())
                    .map(User.Credential::getSourceId).distinct().sorted()
                    .forEach(id -> signature.append(signature.isEmpty() ? "" : ",").append(id));
        }
        return signature.toString();
    }

    static String key(int layoutId, String signature, String action, String categoryId) {
        return layoutId + "|" + signature + "|" + action + "|" + (categoryId == null ? "" : categoryId);
    }

    /** The published response for this key, or null when it must be built directly. */
    byte[] cachedResponse(String key) {
        Generation current = active;
        return current == null || startupPreloadRunning || !isExactResponseCacheEnabled() ? null : current.responses.get(key);
    }

    /** Stores a directly built response in the published generation of the current epoch. */
    void fill(int layoutId, String signature, String key, byte[] response) {
        Generation current = active;
        if (current != null && current.epoch == epoch.get()) {
            current.responses.put(key, response);
            current.layouts.add(layoutId);
            current.signatures.add(layoutId + "|" + signature);
        }
    }

    void beginFill() {
        activeFills.incrementAndGet();
    }

    void endFill() {
        activeFills.decrementAndGet();
    }

    private void prewarm(String reason) {
        Database database = IPTVBoss.getDatabase();
        if (database == null) {
            rebuildStatus = "skipped reason=" + reason + " (no database)";
            return;
        }
        long startEpoch = epoch.get();
        long started = System.currentTimeMillis();
        Generation generation = new Generation(startEpoch, database);
        phase = "prewarm";
        try {
            for (Layout layout : database.getLayouts()) {
                if (!layout.isEnabled() || !layout.isXCEnabled()) continue;
                currentLayoutId = Integer.toString(layout.getLayoutId());
                Map<String, User> usersBySignature = new LinkedHashMap<>();
                for (Integer userNumber : layout.getEnabledUsersArray()) {
                    User user = database.getUser(userNumber);
                    if (user != null && user.isEnabled()) {
                        usersBySignature.putIfAbsent(signature(user), user);
                    }
                }
                for (Map.Entry<String, User> entry : usersBySignature.entrySet()) {
                    for (String action : PREWARMED_ACTIONS) {
                        generation.responses.put(key(layout.getLayoutId(), entry.getKey(), action, null),
                                XCServer.buildCatalogResponse(layout, entry.getValue(), action, null));
                    }
                    generation.signatures.add(layout.getLayoutId() + "|" + entry.getKey());
                }
                generation.layouts.add(layout.getLayoutId());
                if (epoch.get() != startEpoch) {
                    rebuildStatus = "abandoned reason=" + reason + " (database restored)";
                    return;
                }
            }
            Generation previous;
            synchronized (this) {
                if (epoch.get() != startEpoch || database != IPTVBoss.getDatabase()) {
                    rebuildStatus = "abandoned reason=" + reason + " (database replaced)";
                    return;
                }
                previous = active;
                active = generation;
            }
            rebuildStatus = "ready reason=" + reason + " responses=" + generation.responses.size()
                    + " ms=" + (System.currentTimeMillis() - started);
            log("XC exact-response generation " + generation.id + " published | reason=" + reason
                    + " | layouts=" + generation.layouts.size() + " | responses=" + generation.responses.size()
                    + (previous == null ? "" : " | replaced=" + previous.id));
        } catch (RuntimeException e) {
            lastFailureAt = System.currentTimeMillis();
            rebuildStatus = "failed reason=" + reason + ": " + e.getMessage();
            log("XC exact-response prewarm failed | reason=" + reason + " | " + e.getMessage());
        } finally {
            phase = "idle";
            currentLayoutId = null;
        }
    }

    private static void log(String message) {
        Logger logger = IPTVBoss.getXCServer() != null ? IPTVBoss.getXCServer().getXcLogger() : IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write(message, LogLevel.INFO);
        }
    }
}
