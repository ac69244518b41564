/*
 * Works through a fixed set of pending AED refresh requests in bounded batches, grouped by
 * requested AED id and ordered by each group's first requestedAt. The constructor loads the
 * requests (a given snapshot, else a strict database query with a legacy fallback) and indexes
 * target channels by source id, type and key. Each call to processNextBatch picks work through
 * nextWork and hands it to process, which validates the channel, runs the matcher through a
 * per-group AedRefreshPreparation, and then replaces or deletes the stored request only if it
 * still equals the one the session expects. Counters, the durableRequests mirror and the open
 * preparation are shared across batches. Public methods except cancel are synchronized; callers
 * construct the session, call processNextBatch or runToCompletion, call setSportsReady(true) to
 * resume sports-deferred work, and close it to release preparations.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Owns one bounded AED refresh execution, processed in batches; this object owns ordering,
 * persistence, retries, sports gating, and terminal outcomes.
 */
public final class AedRefreshSession implements AutoCloseable {

    /**
     * Per-batch cap on examined requests; the constructor substitutes this value when maxRequests
     * is zero or negative.
     */
    public static final int DEFAULT_MAX_REQUESTS = 50;
    /**
     * Two seconds in nanoseconds. The batch loop compares elapsed nanoClock time against it only
     * before starting each request, so one slow request can run past it.
     */
    public static final long DEFAULT_MAX_NANOS = 2_000_000_000L;

    /**
     * Batches do work only in RUNNING. PAUSED follows cancellation; FAILED follows runtime
     * replacement, any failed request at the end, a sports wait inside runToCompletion, or
     * finishAsFailed; COMPLETED needs no work left and no failures.
     */
    public enum Status { RUNNING, COMPLETED, PAUSED, FAILED }

    /**
     * Sent to the listener after changes; visited counts distinct requests examined at least once,
     * total is the size of the whole request set.
     */
    public record Progress(String currentAed, int visited, int total, boolean waitingForSports, boolean hasRunnableWork) {}

    /**
     * Per-request classification that processNextBatch derives from which counter moved while the
     * request was processed; UNVISITED stays for requests never examined.
     */
    public enum Outcome { HIT, MISS, NO_EVENT, DEFERRED, FAILED, DISCARDED, SUPERSEDED, UNVISITED }

    /**
     * APPLIED means the stored row was changed, NOT_CURRENT means the stored row no longer equals
     * the expected request, FAILED means it matched but the write did not take effect.
     */
    private enum MutationOutcome { APPLIED, NOT_CURRENT, FAILED }

    /**
     * Thrown by requireMutation; fail recognises it and marks the request failed without
     * attempting another database write for the same request.
     */
    private static final class PersistenceFailure extends RuntimeException {
        private PersistenceFailure(String message) {
            super(message);
        }
    }

    /**
     * Any RuntimeException thrown by an implementation is swallowed by publishProgress, so it
     * cannot abort a batch.
     */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(Progress progress);
    }

    /**
     * Mutable tracking for one request; the request field can be swapped for the stored deferred
     * version so later compare-and-replace calls match the row in the database.
     */
    private static final class Work {
        private AedRefreshRequest request;
        private WorkState state = WorkState.UNVISITED;
        /**
         * Guards the visited counter, since sports-deferred work can be examined more than once in
         * one session.
         */
        private boolean countedVisited;
        private Outcome outcome = Outcome.UNVISITED;

        private Work(AedRefreshRequest request) {
            this.request = request;
        }
    }

    /**
     * Identifies the target channel the same way ChannelKey does: source id, channel type name and
     * channel key.
     */
    public record TargetOutcome(int sourceId, String channelType, String channelKey, Outcome outcome) {}

    public record Result(
            Status status,
            int total,
            int visited,
            int examined,
            int matched,
            int noMatch,
            int failed,
            int deferred,
            int discarded,
            int superseded,
            int unvisited,
            boolean hasRunnableWork,
            boolean waitingForSports,
            int pending,
            int regex,
            int hardNoEvents,
            int sports,
            int fullWindow,
            int incremental,
            int promotionCandidates,
            int promotions,
            int retainedFallbacks,
            int expiredPromotions,
            int promotionFailures,
            String currentAed,
            List<TargetOutcome> targetOutcomes
    ) {
        /**
         * List.copyOf makes the outcome list unmodifiable and rejects a null list or null
         * elements.
         */
        public Result {
            targetOutcomes = List.copyOf(targetOutcomes);
        }

        /**
         * Same result with an empty target outcome list, used by emptyResult.
         */
        public Result(Status status, int total, int visited, int examined, int matched, int noMatch,
                      int failed, int deferred, int discarded, int superseded, int unvisited,
                      boolean hasRunnableWork, boolean waitingForSports, int pending,
                      int regex, int hardNoEvents, int sports, int fullWindow, int incremental,
                      int promotionCandidates, int promotions, int retainedFallbacks,
                      int expiredPromotions, int promotionFailures, String currentAed) {
            this(status, total, visited, examined, matched, noMatch, failed, deferred, discarded,
                    superseded, unvisited, hasRunnableWork, waitingForSports, pending, regex,
                    hardNoEvents, sports, fullWindow, incremental, promotionCandidates, promotions,
                    retainedFallbacks, expiredPromotions, promotionFailures, currentAed, List.of());
        }

        /**
         * Only COMPLETED counts as successful; PAUSED and RUNNING are neither successful nor
         * failures.
         */
        public boolean successful() { return status == Status.COMPLETED; }
        public boolean paused() { return status == Status.PAUSED; }
        public boolean hasFailures() { return status == Status.FAILED; }
    }

    /**
     * Result for a session with nothing to do: COMPLETED, every count zero, no outcomes and no
     * current AED.
     */
    public static Result emptyResult() {
        return new Result(Status.COMPLETED, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                false, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
    }

    private final Database database;
    private final SourceManager sourceManager;
    private final EpgManager epgManager;
    /**
     * Captured once; runtimeStillCurrent compares it and the three managers with the current
     * IPTVBoss values to detect that the runtime was swapped mid-session.
     */
    private final long runtimeGeneration;
    private final String context;
    private final ProgressListener progressListener;
    private final LongSupplier nanoClock;
    private final int maxRequests;
    private final long maxNanos;
    /**
     * Lookup from request key to live channel; when two channels share a key the first one indexed
     * wins. Requests whose key is absent are discarded by process.
     */
    private final Map<ChannelKey, Channel> channelIndex;
    /**
     * Groups in processing order; every request in one group shares the group's preparation and
     * its cached preparation failure.
     */
    private final List<Group> groups;
    /**
     * All work in group order; this order drives result target outcomes and the waitingForSports
     * scan.
     */
    private final List<Work> allWork;
    /**
     * What the session believes is stored for each key, seeded from the loaded requests and
     * updated only when a replace or delete reports APPLIED; hasNewerPendingIntent compares it
     * with the database.
     */
    private final Map<ChannelKey, AedRefreshRequest> durableRequests = new LinkedHashMap<>();
    /**
     * Volatile because cancel is not synchronized and can be set while a batch holds the lock; the
     * batch loop rereads it before each request.
     */
    private volatile boolean cancellationRequested;
    private boolean sportsReady;
    private boolean closed;
    private boolean runtimeReplaced;
    private int examined;
    private int visited;
    private int matched;
    private int noMatch;
    private int failed;
    private int deferred;
    private int discarded;
    private int superseded;
    /**
     * Set once in the constructor to the number of loaded requests and reported unchanged.
     */
    private int pending;
    private int regex;
    private int hardNoEvents;
    private int sports;
    private int fullWindow;
    private int incremental;
    private int promotionCandidates;
    private int promotions;
    private int retainedFallbacks;
    private int expiredPromotions;
    private int promotionFailures;
    /**
     * Requested AED id of the last request that passed the channel validity check; stays null
     * until then.
     */
    private String currentAed;
    /**
     * The group whose preparation may be open; moving to another group closes the previous one, so
     * at most this group's preparation stays open.
     */
    private Group preparedGroup;
    /**
     * Set by completeNormal when sports data is unavailable, and read by process after matching to
     * decide whether the work stays retriable in this session.
     */
    private boolean deferCurrentWorkForSports;
    private AedRefreshRequest deferredRequestForCurrentWork;
    /**
     * Total wall time spent in matching attempts across all batches, reported in chunk logs.
     */
    private long matchingNanos;
    private Status status = Status.RUNNING;

    /**
     * Uses a no-op listener, System.nanoTime and the default limits, and loads requests from the
     * database and channels from every source.
     */
    public AedRefreshSession(boolean sportsReady, String context) {
        this(sportsReady, context, ignored -> {}, System::nanoTime,
                DEFAULT_MAX_REQUESTS, DEFAULT_MAX_NANOS);
    }

    public AedRefreshSession(
            boolean sportsReady,
            String context,
            ProgressListener progressListener,
            LongSupplier nanoClock,
            int maxRequests,
            long maxNanos) {
        this(sportsReady, context, progressListener, nanoClock, maxRequests, maxNanos, null, null);
    }

    /**
     * Collaborators come from IPTVBoss at construction; a null database yields an empty request
     * set, and a null targetChannels indexes every channel of every source.
     */
    public AedRefreshSession(
            boolean sportsReady,
            String context,
            ProgressListener progressListener,
            LongSupplier nanoClock,
            int maxRequests,
            long maxNanos,
            List<AedRefreshRequest> requestSnapshot,
            Collection<Channel> targetChannels) {
        this.database = IPTVBoss.getDatabase();
        this.sourceManager = IPTVBoss.getSourceManager();
        this.epgManager = IPTVBoss.getEpgManger();
        this.runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        // A null or blank context is logged as "refresh".
        this.context = context == null || context.isBlank() ? "refresh" : context;
        this.progressListener = progressListener == null ? ignored -> {} : progressListener;
        this.nanoClock = nanoClock == null ? System::nanoTime : nanoClock;
        // Non-positive limits fall back to the defaults, so a batch always allows at least one
        // request.
        this.maxRequests = maxRequests <= 0 ? DEFAULT_MAX_REQUESTS : maxRequests;
        this.maxNanos = maxNanos <= 0 ? DEFAULT_MAX_NANOS : maxNanos;
        this.sportsReady = sportsReady;
        this.channelIndex = targetChannels == null
                ? buildChannelIndex(sourceManager)
                : buildChannelIndex(targetChannels);
        List<AedRefreshRequest> requests = requestSnapshot == null
                ? database == null ? List.of() : database.getPendingAedRefreshRequestsStrict()
                : List.copyOf(requestSnapshot);
        // The legacy query runs only when no snapshot was given and the strict query returned null
        // or nothing; a non-empty strict result is never merged with legacy rows.
        if (requestSnapshot == null && database != null && (requests == null || requests.isEmpty())) {
            List<AedRefreshRequest> legacyRequests = database.getPendingAedRefreshRequests();
            if (legacyRequests != null && !legacyRequests.isEmpty()) {
                requests = legacyRequests;
            }
        }
        this.groups = groupRequests(requests == null ? List.of() : requests);
        this.allWork = groups.stream().flatMap(group -> group.work.stream()).toList();
        // Duplicate keys in the request list overwrite earlier entries here, so the mirror holds
        // the last request for each key.
        allWork.forEach(work -> durableRequests.put(ChannelKey.of(work.request), work.request));
        this.pending = allWork.size();
        // Initial progress lets a listener see the total and whether the session already waits for
        // sports.
        publishProgress(false);
    }

    /**
     * Runs one batch: each pass checks the runtime, picks the next work, processes it and
     * classifies its outcome, then the status is settled from cancellation, runtime replacement or
     * exhausted work.
     */
    public synchronized Result processNextBatch() {
        // A closed or already terminal session does no work and just reports its current counts.
        if (closed) return result();
        if (status != Status.RUNNING) return result();
        // Cancellation seen before any work pauses the session and closes every open preparation.
        if (cancellationRequested) {
            status = Status.PAUSED;
            closePreparation();
            publishProgress(false);
            return result();
        }
        long started = nanoClock.getAsLong();
        int examinedThisBatch = 0;
        // The loop ends at the first limit reached: e.g. with maxRequests 50 and 2 s, a batch of
        // fast requests stops after 50, a batch of slow ones after the first request that starts
        // past 2 s.
        while (!cancellationRequested
                && examinedThisBatch < maxRequests
                && nanoClock.getAsLong() - started < maxNanos) {
            // Checked before each request so no work is started against a database or manager that
            // has been replaced.
            if (!runtimeStillCurrent()) {
                runtimeReplaced = true;
                status = Status.FAILED;
                break;
            }
            // A null selection means nothing is selectable now; deferred work is only selectable
            // while sports data is ready.
            WorkSelection selection = nextWork();
            if (selection == null) break;
            Group group = selection.group();
            Work work = selection.work();
            // Stops the batch instead of skipping, so unvisited work behind a sports-dependent
            // request also waits until sports data is ready.
            if (!sportsReady && requiresSportsData(work)) break;
            examinedThisBatch++;
            examined++;
            // Counted once per request, even if a deferred request is examined again later.
            if (!work.countedVisited) {
                work.countedVisited = true;
                visited++;
            }
            // Counter values before processing; their differences after process decide this
            // request's Outcome.
            int previousMatched = matched;
            int previousMissed = noMatch;
            int previousFailed = failed;
            int previousDiscarded = discarded;
            int previousSuperseded = superseded;
            int previousDeferred = deferred;
            int previousRetained = retainedFallbacks;
            // An exception after the runtime was replaced leaves the stored request untouched;
            // otherwise it is recorded through fail.
            try {
                process(group, work);
            } catch (RuntimeException exception) {
                if (!runtimeReplaced) fail(work, exception);
            }
            // Priority matters: failure beats supersede, supersede beats discard, then deferral,
            // hit and miss. Example: a sports deferral whose replace returns NOT_CURRENT bumps
            // both deferred and superseded and ends as SUPERSEDED; a noMatch bump followed by a
            // persistence failure ends as FAILED. A retained fallback counts as a MISS, and if
            // nothing moved the outcome already set inside process, such as NO_EVENT, is kept.
            work.outcome = runtimeReplaced || failed > previousFailed
                    ? Outcome.FAILED
                    : superseded > previousSuperseded
                    ? Outcome.SUPERSEDED
                    : discarded > previousDiscarded
                    ? Outcome.DISCARDED
                    : deferred > previousDeferred ? Outcome.DEFERRED
                    : matched > previousMatched ? Outcome.HIT
                    : noMatch > previousMissed ? Outcome.MISS
                    : retainedFallbacks > previousRetained ? Outcome.MISS
                    : work.state == WorkState.DONE
                    && work.request.reason() == AedRefreshRequest.Reason.HARD_NO_EVENT
                    ? Outcome.NO_EVENT : work.outcome;
            publishProgress(false);
        }
        // A batch that stopped on its limits with work left stays RUNNING; only cancellation,
        // runtime replacement or exhausted work change the status here.
        if (cancellationRequested) {
            status = Status.PAUSED;
            closePreparation();
        } else if (runtimeReplaced) {
            status = Status.FAILED;
            closePreparation();
        } else if (nextWork() == null) {
            // With only sports-dependent work left the session stays RUNNING and reports waiting,
            // so setSportsReady(true) can resume it.
            if (waitingForSports()) {
                publishProgress(true);
            } else {
                // A single failed request makes the whole session FAILED.
                status = failed > 0 ? Status.FAILED : Status.COMPLETED;
                closePreparation();
            }
        }
        logChunk(started, examinedThisBatch);
        publishProgress(waitingForSports());
        return result();
    }

    /**
     * Drives batches until the status changes or no runnable work is left; a sports wait cannot be
     * resolved while this method holds the lock, so it ends the session as FAILED instead of
     * waiting.
     */
    public synchronized Result runToCompletion() {
        while (status == Status.RUNNING) {
            Result next = processNextBatch();
            if (next.waitingForSports()) {
                status = Status.FAILED;
                break;
            }
            if (!next.hasRunnableWork() || next.status() != Status.RUNNING) break;
        }
        return result();
    }

    /**
     * Ignored after close or once terminal; true makes SPORTS_DEFERRED work selectable by nextWork
     * again, while false only blocks further sports work.
     */
    public synchronized void setSportsReady(boolean ready) {
        if (closed || status != Status.RUNNING) return;
        sportsReady = ready;
        if (ready) publishProgress(false);
    }

    /**
     * Not synchronized so it can be called during a batch; the request already in progress
     * finishes and the session pauses at the next loop check.
     */
    public void cancel() { cancellationRequested = true; }
    public synchronized boolean isCancellationRequested() { return cancellationRequested; }

    /**
     * Forces FAILED only from RUNNING, so a COMPLETED or PAUSED status is kept; open preparations
     * are closed in every case.
     */
    public synchronized Result finishAsFailed() {
        if (status == Status.RUNNING) status = Status.FAILED;
        closePreparation();
        publishProgress(false);
        return result();
    }

    /**
     * Builds a fresh snapshot: unvisited is counted from work states, target outcomes follow
     * allWork order, and hasRunnableWork and waitingForSports are recomputed.
     */
    public synchronized Result result() {
        return new Result(status, allWork.size(), visited, examined, matched, noMatch,
                failed, deferred, discarded, superseded, unvisited(), hasRunnableWork(),
                waitingForSports(), pending, regex, hardNoEvents, sports, fullWindow, incremental,
                promotionCandidates, promotions, retainedFallbacks, expiredPromotions,
                promotionFailures, currentAed,
                allWork.stream().map(work -> new TargetOutcome(work.request.sourceId(),
                        work.request.channelType(), work.request.channelKey(), work.outcome)).toList());
    }

    /**
     * Re-reads pending requests with the same strict-then-legacy order as the constructor and
     * compares them with the mirror's entries still in PENDING state; any difference in keys or
     * request values means new intent. Map equality ignores order. A read error is logged and
     * reported as no newer intent.
     */
    synchronized boolean hasNewerPendingIntent() {
        if (database == null) return false;
        List<AedRefreshRequest> current;
        try {
            current = database.getPendingAedRefreshRequestsStrict();
            if (current == null || current.isEmpty()) {
                List<AedRefreshRequest> legacy = database.getPendingAedRefreshRequests();
                if (legacy != null && !legacy.isEmpty()) current = legacy;
            }
            if (current == null) current = List.of();
        } catch (RuntimeException exception) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(
                        "Unable to inspect newer AED intent after session: " + exception,
                        LogLevel.INFO);
            }
            return false;
        }
        Map<ChannelKey, AedRefreshRequest> expected = new LinkedHashMap<>();
        durableRequests.forEach((key, expectedRequest) -> {
            // Entries the session moved to another state or deleted are left out, so only requests
            // the session still considers pending are expected in the database.
            if (expectedRequest != null && expectedRequest.state() == AedRefreshRequest.State.PENDING) {
                expected.put(key, expectedRequest);
            }
        });
        Map<ChannelKey, AedRefreshRequest> observed = new LinkedHashMap<>();
        for (AedRefreshRequest request : current) {
            if (request != null) observed.put(ChannelKey.of(request), request);
        }
        return !expected.equals(observed);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        closePreparation();
    }

    /**
     * Handles one request: discard invalid targets, supersede stale ones, defer sports work when
     * data is missing, otherwise match and persist. Every path either counts exactly one terminal
     * counter, fails the work, or leaves it deferred.
     */
    private void process(Group group, Work work) {
        // Moving to a new group closes the old group's preparation before the new one is created
        // by ensurePreparation.
        if (preparedGroup != group) {
            if (preparedGroup != null && preparedGroup.preparation != null) {
                preparedGroup.preparation.close();
                preparedGroup.preparation = null;
            }
            preparedGroup = group;
        }
        AedRefreshRequest request = work.request;
        Channel channel = channelIndex.get(ChannelKey.of(request));
        // The request is dropped when the channel is not indexed, its EPG source id is not -100,
        // or it lacks a tvgid, type or key.
        if (channel == null || channel.getEpgSourceId() != -100
                || channel.getTvgid() == null || channel.getType() == null
                || channel.getChannelKey() == null) {
            // APPLIED counts as discarded, FAILED fails the work, and NOT_CURRENT counts as
            // superseded because the stored row already changed.
            MutationOutcome outcome = deleteRequest(request, channel);
            if (outcome == MutationOutcome.APPLIED) discarded++;
            else if (outcome == MutationOutcome.FAILED) {
                markFailed(work, "Failed to discard an invalid AED refresh request");
            } else superseded++;
            work.state = WorkState.DONE;
            return;
        }
        currentAed = group.requestedAedId;
        // A channel whose identity or AED assignment changed since the request was written no
        // longer matches it; after deleting the request the channel is handed to
        // AedRefreshCoordinator.collect for its current AED, if that AED exists.
        if (changedSinceSnapshot(request, channel)) {
            MutationOutcome outcome = deleteRequest(request, channel);
            if (outcome == MutationOutcome.APPLIED) {
                EpgAdvancedDummyChannel current =
                        epgManager.getAdvancedDummyChannel(channel.getTvgid());
                if (current != null) AedRefreshCoordinator.collect(channel, current, false);
                superseded++;
            } else if (outcome == MutationOutcome.FAILED) {
                markFailed(work, "Failed to supersede a changed AED refresh request");
            } else {
                superseded++;
            }
            work.state = WorkState.DONE;
            return;
        }
        // May throw the group's cached failure or a new one; the exception reaches
        // processNextBatch, which records it through fail.
        AedRefreshPreparation preparation = ensurePreparation(group);
        EpgAdvancedDummyChannel requested = preparation.aed(request.requestedAedId());
        // Caching the exception on the group makes every later request in this group fail at
        // ensurePreparation without repeating the lookup.
        if (requested == null) {
            IllegalStateException exception = new IllegalStateException(
                    "Requested AED configuration is unavailable: " + request.requestedAedId());
            group.preparationFailure = exception;
            fail(work, exception);
            return;
        }
        // Without a matcher service no channel is treated as explicit no-event.
        boolean hardNoEvent = IPTVBoss.getMatcherService() != null
                && IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, requested);
        boolean promotion = isPromotionExecution(request);
        // Incremental matching applies to incremental scope except for NO_MATCH_RETRY requests,
        // which are run over the full configured window.
        boolean incrementalRetry = request.scope()
                == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS
                && request.reason() != AedRefreshRequest.Reason.NO_MATCH_RETRY;
        boolean regexBased = requested.isRegexBased();
        // Assignment before matching, used to check promotion eligibility and later that a new
        // assignment was actually persisted.
        AedChannelAssignment before = database.getAedAssignment(channel);
        // A promotion that is no longer eligible is counted as expired and its request deleted,
        // with the usual discard, failure or supersede accounting.
        if (promotion && !AedRefreshCoordinator.isPromotionEligible(
                channel, requested, before, preparation)) {
            expiredPromotions++;
            MutationOutcome outcome = deleteRequest(request, channel);
            if (outcome == MutationOutcome.APPLIED) discarded++;
            else if (outcome == MutationOutcome.FAILED) {
                markFailed(work, "Failed to discard an expired AED promotion request");
            } else superseded++;
            work.state = WorkState.DONE;
            return;
        }
        // Sports work without ready data is deferred in memory only; nothing is written, and
        // nextWork selects it again after setSportsReady(true).
        boolean sportsOperation = !regexBased && !hardNoEvent;
        if (sportsOperation && !sportsReady) {
            deferred++;
            work.state = WorkState.SPORTS_DEFERRED;
            return;
        }
        long datasetCursor = database.getAedDatasetLastSuccessAt();
        // If the sports dataset has not succeeded since the request's firstSeenAfter there are no
        // new events to find. Example: firstSeenAfter 1000 and cursor 1000 keeps the request as
        // ELIGIBLE and counts it deferred; cursor 1001 proceeds to matching.
        if (sportsOperation && !promotion && incrementalRetry
                && datasetCursor <= request.firstSeenAfter()) {
            AedRefreshRequest eligible = new AedRefreshRequest(
                    request.sourceId(), request.channelType(), request.channelKey(),
                    request.channelCuid(), request.requestedAedId(), request.reason(),
                    request.scope(), request.firstSeenAfter(), request.requestedAt(),
                    request.runId(), request.attemptCount(), request.lastAttemptAt(),
                    null, request.firstNoMatchAt(), AedRefreshRequest.State.ELIGIBLE);
            MutationOutcome outcome = replaceRequest(request, eligible, channel);
            if (outcome == MutationOutcome.FAILED) {
                markFailed(work, "Failed to retain an AED request at the current sports dataset cursor");
            } else if (outcome == MutationOutcome.NOT_CURRENT) {
                superseded++;
            } else {
                deferred++;
            }
            // DONE here means the request is not retried in this session even though it stays
            // stored.
            work.state = WorkState.DONE;
            return;
        }
        // A league loading failure is cached on the group so the group's remaining requests fail
        // fast.
        if (sportsOperation) {
            try {
                preparation.leagues(requested);
            } catch (RuntimeException exception) {
                group.preparationFailure = exception;
                throw exception;
            }
        }
        // Captured before matching so deferral, a retained fallback or a failure can put the
        // channel's AED fields back.
        ChannelSnapshot snapshot = ChannelSnapshot.capture(channel);
        long matchStarted = System.nanoTime();
        int matchedBefore = matched;
        int noMatchBefore = noMatch;
        int failedBefore = failed;
        // Reset before each request so a deferral from the previous request cannot leak into this
        // one.
        deferCurrentWorkForSports = false;
        deferredRequestForCurrentWork = null;
        try {
            AEDChannelUpdater.withRefreshPreparation(preparation, () -> {
                // Promotion runs count as sports full-window work; the promotion must change the
                // stored effective AED id to count as a hit.
                if (promotion) {
                    promotionCandidates++;
                    sports++;
                    fullWindow++;
                    boolean promoted = AEDChannelUpdater.promoteFallback(
                            requested, channel, before == null ? null : before.effectiveAedId());
                    AedChannelAssignment result = database.getAedAssignment(channel);
                    // A reported promotion whose stored assignment is missing, had no previous
                    // assignment, or kept the same effective id is treated as not persisted.
                    // Example: before "X", after "X" throws.
                    if (promoted && (result == null || before == null
                            || Objects.equals(before.effectiveAedId(), result.effectiveAedId()))) {
                        throw new IllegalStateException(
                                "Fallback promotion did not persist its assignment");
                    }
                    if (promoted) {
                        promotions++;
                        matched++;
                    } else {
                        // An unpromoted fallback is put back as it was and persisted; it is
                        // counted as a retained fallback, which processNextBatch reports as MISS.
                        snapshot.restore(channel);
                        AedRefreshCoordinator.persistRestoredChannel(channel);
                        retainedFallbacks++;
                    }
                    // Checked after matching and before acknowledging the request, so no request
                    // row is written through a replaced runtime.
                    if (!runtimeStillCurrent()) {
                        runtimeReplaced = true;
                        throw new IllegalStateException(
                                "AED refresh runtime was replaced during promotion");
                    }
                    completePromotion(request, channel, requested, result, preparation);
                    return;
                }
                // Regex and explicit no-event channels use the plain update; sports channels use
                // the committed sports retry, with firstSeenAfter as the lower bound for
                // incremental runs and 0 for the full window.
                if (regexBased || hardNoEvent) {
                    if (hardNoEvent) hardNoEvents++;
                    else regex++;
                    AEDChannelUpdater.updateChannel(requested, channel);
                } else {
                    sports++;
                    if (incrementalRetry) incremental++;
                    else fullWindow++;
                    AEDChannelUpdater.updateChannelForCommittedSportsRetry(
                            requested, channel,
                            incrementalRetry
                                    ? AEDChannelUpdater.SportsRetryMode.NEW_EVENTS
                                    : AEDChannelUpdater.SportsRetryMode.FULL_CONFIGURED_WINDOW,
                            incrementalRetry ? request.firstSeenAfter() : 0L);
                }
                if (!runtimeStillCurrent()) {
                    runtimeReplaced = true;
                    throw new IllegalStateException("AED refresh runtime was replaced during matching");
                }
                completeNormal(request, channel, requested, hardNoEvent, before, preparation, snapshot);
            });
        } catch (RuntimeException exception) {
            if (preparation.hasFailure()) group.preparationFailure = exception;
            if (runtimeReplaced || !runtimeStillCurrent()) {
                runtimeReplaced = true;
                return;
            }
            snapshot.restore(channel);
            AedRefreshCoordinator.persistRestoredChannel(channel);
            fail(work, exception);
        } finally {
            // Runs for every path, including failures, so timing and the per-request log are
            // always produced; the label prefers FAILED, then MATCHED, then NO_MATCH.
            matchingNanos += Math.max(0L, System.nanoTime() - matchStarted);
            logMatch(matchStarted, channel, request, preparation, datasetCursor,
                    incrementalRetry, failed > failedBefore || runtimeReplaced ? "FAILED"
                    : matched > matchedBefore ? "MATCHED"
                    : noMatch > noMatchBefore ? "NO_MATCH" : "UNCHANGED_OR_DEFERRED");
        }
        // Work stays in its current state; processNextBatch classifies it as FAILED and the
        // session stops.
        if (runtimeReplaced) return;
        // No counter distinguishes a successful hard no-event run, so the outcome is set directly
        // for processNextBatch to keep.
        if (hardNoEvent && work.state != WorkState.DONE) {
            work.outcome = Outcome.NO_EVENT;
        }
        // The stored row now holds the deferred request; later replace or delete calls must
        // compare against it.
        if (deferredRequestForCurrentWork != null) {
            work.request = deferredRequestForCurrentWork;
        }
        // sportsReady cannot change during this synchronized call, so a deferral while data is
        // already ready ends the work for this session instead of selecting it again.
        work.state = deferCurrentWorkForSports && !sportsReady
                ? WorkState.SPORTS_DEFERRED
                : WorkState.DONE;
    }

    /**
     * Checks that matching persisted an assignment, then records the request's fate: deferred,
     * hard no-event, no match, promotion retry or acknowledged.
     */
    private void completeNormal(
            AedRefreshRequest request,
            Channel channel,
            EpgAdvancedDummyChannel requested,
            boolean hardNoEvent,
            AedChannelAssignment before,
            AedRefreshPreparation preparation,
            ChannelSnapshot snapshot) {
        AedChannelAssignment result = database.getAedAssignment(channel);
        // A missing assignment or one older than before fails the request. Example: before
        // scannedAt 500 and result 400 throws; an equal 500 is accepted.
        if (result == null || (before != null && result.scannedAt() < before.scannedAt())) {
            throw new IllegalStateException("AED refresh did not persist a completed assignment");
        }
        // A deferred assignment does not count as a change: the channel is restored, and the
        // request is rewritten with the deferral time and reason. Only the two sports-unavailable
        // reasons keep it retriable in this session.
        if (AedRefreshCoordinator.isDeferredAssignment(result)) {
            String reason = result.outcomeReason();
            snapshot.restore(channel);
            AedRefreshCoordinator.persistRestoredChannel(channel);
            deferred++;
            AedRefreshRequest deferredRequest =
                    request.withDeferred(System.currentTimeMillis(), reason);
            MutationOutcome outcome = replaceRequest(request, deferredRequest, channel);
            requireMutation(outcome, "Failed to retain a sports-deferred AED request");
            if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
            if (outcome == MutationOutcome.APPLIED
                    && ("SPORTS_DATA_UNAVAILABLE".equals(reason)
                    || "SPORTS_EVENT_NOT_AVAILABLE".equals(reason))) {
                deferCurrentWorkForSports = true;
                deferredRequestForCurrentWork = deferredRequest;
            }
            return;
        }
        if (hardNoEvent) {
            // The stored request switches to HARD_NO_EVENT state with the channel's tvgid, one
            // more attempt, and firstSeenAfter and firstNoMatchAt cleared to 0.
            AedRefreshRequest hard = new AedRefreshRequest(
                    request.sourceId(), request.channelType(), request.channelKey(),
                    request.channelCuid(), channel.getTvgid(),
                    AedRefreshRequest.Reason.HARD_NO_EVENT, request.scope(), 0L,
                    request.requestedAt(), request.runId(), request.attemptCount() + 1,
                    System.currentTimeMillis(), null, 0L, AedRefreshRequest.State.HARD_NO_EVENT);
            MutationOutcome outcome = replaceRequest(request, hard, channel);
            requireMutation(outcome, "Failed to persist an explicit no-event AED result");
            if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
        } else if (result.outcome() == AedChannelAssignment.Outcome.NO_MATCH) {
            noMatch++;
            // Keeps the first no-match time across retries. Example: firstNoMatchAt 0 and
            // scannedAt 1700 stores 1700; a later retry at 1900 still stores 1700.
            long first = request.firstNoMatchAt() > 0L ? request.firstNoMatchAt() : result.scannedAt();
            MutationOutcome outcome = replaceRequest(
                    request, request.withNoMatch(result.scannedAt(), first,
                            AedRefreshRequest.State.ELIGIBLE), channel);
            requireMutation(outcome, "Failed to persist an AED no-match result");
            if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
        } else {
            matched++;
            // A promotion request still eligible after a match is kept as an ELIGIBLE promotion
            // retry; any other match deletes the request as acknowledged.
            if (isPromotionExecution(request) && AedRefreshCoordinator.isPromotionEligible(
                    channel, requested, result, preparation)) {
                MutationOutcome outcome = replaceRequest(
                        request, request.withPromotionRetry(
                                AedRefreshRequest.State.ELIGIBLE), channel);
                requireMutation(outcome, "Failed to persist an AED promotion retry");
                if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
            } else {
                MutationOutcome outcome = deleteRequest(request, channel);
                requireMutation(outcome, "Failed to acknowledge a completed AED request");
                if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
            }
        }
    }

    /**
     * Same eligibility rule as completeNormal's match branch: still eligible keeps a promotion
     * retry, otherwise the request is deleted.
     */
    private void completePromotion(
            AedRefreshRequest request,
            Channel channel,
            EpgAdvancedDummyChannel requested,
            AedChannelAssignment result,
            AedRefreshPreparation preparation) {
        if (AedRefreshCoordinator.isPromotionEligible(channel, requested, result, preparation)) {
            MutationOutcome outcome = replaceRequest(request,
                    request.withPromotionRetry(AedRefreshRequest.State.ELIGIBLE), channel);
            requireMutation(outcome, "Failed to persist an AED promotion retry");
            if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
        } else {
            MutationOutcome outcome = deleteRequest(request, channel);
            requireMutation(outcome, "Failed to acknowledge a completed AED promotion");
            if (outcome == MutationOutcome.NOT_CURRENT) superseded++;
        }
    }

    /**
     * Rethrows the group's cached failure as the same exception instance. A preparation that is no
     * longer current is rebuilt, unless the runtime itself was replaced, and a new one uses the
     * dataset cursor read at creation time.
     */
    private AedRefreshPreparation ensurePreparation(Group group) {
        if (group.preparationFailure != null) throw group.preparationFailure;
        if (group.preparation != null && !group.preparation.isCurrent()) {
            if (!runtimeStillCurrent()) {
                runtimeReplaced = true;
                throw new IllegalStateException("AED refresh runtime was replaced");
            }
            group.preparation.close();
            group.preparation = null;
        }
        if (group.preparation == null) {
            try {
                group.preparation = AedRefreshPreparation.create(
                        database, epgManager, runtimeGeneration, database.getAedDatasetLastSuccessAt());
            } catch (RuntimeException exception) {
                group.preparationFailure = exception;
                throw exception;
            }
        }
        return group.preparation;
    }

    /**
     * Linear scan in group order returning the first unvisited work, or deferred work while sports
     * is ready; non-RUNNING sessions never select work.
     */
    private WorkSelection nextWork() {
        if (status != Status.RUNNING) return null;
        for (Group group : groups) {
            for (Work work : group.work) {
                if (work.state == WorkState.UNVISITED
                        || work.state == WorkState.SPORTS_DEFERRED && sportsReady) {
                    return new WorkSelection(group, work);
                }
            }
        }
        return null;
    }

    /**
     * True only while sports is not ready and some work is already sports-deferred or unvisited
     * and needs sports data.
     */
    private boolean waitingForSports() {
        if (sportsReady) return false;
        boolean deferredOnly = false;
        for (Work work : allWork) {
            if (work.state == WorkState.UNVISITED) {
                if (requiresSportsData(work)) deferredOnly = true;
                continue;
            }
            if (work.state == WorkState.SPORTS_DEFERRED) deferredOnly = true;
        }
        return deferredOnly;
    }

    /**
     * Unknown or regex AEDs need no sports data; a missing channel or missing matcher service is
     * treated as needing it.
     */
    private boolean requiresSportsData(Work work) {
        EpgAdvancedDummyChannel aed = epgManager == null ? null
                : epgManager.getAdvancedDummyChannel(work.request.requestedAedId());
        if (aed == null || aed.isRegexBased()) return false;
        Channel channel = channelIndex.get(ChannelKey.of(work.request));
        return channel == null || IPTVBoss.getMatcherService() == null
                || !IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, aed);
    }

    /**
     * Requires RUNNING, no cancellation, no runtime replacement and a selectable work item.
     */
    private boolean hasRunnableWork() {
        return status == Status.RUNNING && !cancellationRequested && !runtimeReplaced
                && nextWork() != null;
    }

    private int unvisited() {
        return (int) allWork.stream().filter(work -> work.state == WorkState.UNVISITED).count();
    }

    /**
     * Non-persistence errors are written to the stored request as an attempt failure; both APPLIED
     * and FAILED writes still count the work as failed, while NOT_CURRENT means another writer
     * changed the row, so it counts as superseded instead.
     */
    private void fail(Work work, RuntimeException exception) {
        if (work.state == WorkState.DONE) return;
        String message = exception.getMessage() == null
                ? exception.getClass().getSimpleName() : exception.getMessage();
        if (exception instanceof PersistenceFailure) {
            markFailed(work, message);
            return;
        }
        Channel channel = channelIndex.get(ChannelKey.of(work.request));
        MutationOutcome outcome = replaceRequest(work.request, work.request.withAttemptFailure(
                System.currentTimeMillis(), message), channel);
        if (outcome == MutationOutcome.APPLIED || outcome == MutationOutcome.FAILED) {
            markFailed(work, message);
        } else {
            superseded++;
            work.state = WorkState.DONE;
        }
    }

    /**
     * The DONE check makes it idempotent, so one request is never counted as failed twice; failed
     * promotion requests also bump promotionFailures.
     */
    private void markFailed(Work work, String message) {
        if (work.state == WorkState.DONE) return;
        failed++;
        if (work.request.reason() == AedRefreshRequest.Reason.FALLBACK_PROMOTION) {
            promotionFailures++;
        }
        work.state = WorkState.DONE;
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED refresh request failed"
                    + " | context=" + context
                    + " | sourceId=" + work.request.sourceId()
                    + " | channelKey=" + work.request.channelKey()
                    + " | error=" + message, LogLevel.INFO);
        }
    }

    private static void requireMutation(MutationOutcome outcome, String message) {
        if (outcome == MutationOutcome.FAILED) throw new PersistenceFailure(message);
    }

    /**
     * The cuid is compared only when both sides have one. Example: request AED "A" and channel
     * tvgid "B" is a change; a null request cuid ignores cuid differences.
     */
    private boolean changedSinceSnapshot(AedRefreshRequest request, Channel channel) {
        return channel.getEpgSourceId() != -100
                || request.channelCuid() != null && channel.getCuid() != null
                && !Objects.equals(request.channelCuid(), channel.getCuid())
                || !Objects.equals(request.requestedAedId(), channel.getTvgid());
    }

    /**
     * Tries the result-returning compare-and-replace first; a null result falls back to the
     * boolean variant, then to a read-compare-then-save pair. Only APPLIED updates the mirror,
     * under the expected request's key.
     */
    private MutationOutcome replaceRequest(
            AedRefreshRequest expected,
            AedRefreshRequest replacement,
            Channel channel) {
        Database.AedRefreshRequestMutationResult atomic =
                database.replaceAedRefreshRequestIfCurrentResult(expected, replacement);
        if (atomic != null) {
            MutationOutcome outcome = mapMutation(atomic);
            if (outcome == MutationOutcome.APPLIED) {
                durableRequests.put(ChannelKey.of(expected), replacement);
            }
            return outcome;
        }
        if (database.replaceAedRefreshRequestIfCurrent(expected, replacement)) {
            durableRequests.put(ChannelKey.of(expected), replacement);
            return MutationOutcome.APPLIED;
        }
        if (channel != null && Objects.equals(database.getAedRefreshRequest(channel), expected)) {
            if (database.saveAedRefreshRequest(replacement)) {
                durableRequests.put(ChannelKey.of(expected), replacement);
                return MutationOutcome.APPLIED;
            }
            return MutationOutcome.FAILED;
        }
        return MutationOutcome.NOT_CURRENT;
    }

    /**
     * Same fallback order as replaceRequest. With no channel the row is deleted by key and
     * reported APPLIED; with a channel the stored row must equal the expected one, and success is
     * confirmed by re-reading it.
     */
    private MutationOutcome deleteRequest(AedRefreshRequest expected, Channel channel) {
        Database.AedRefreshRequestMutationResult atomic =
                database.deleteAedRefreshRequestIfCurrentResult(expected);
        if (atomic != null) {
            MutationOutcome outcome = mapMutation(atomic);
            if (outcome == MutationOutcome.APPLIED) {
                durableRequests.remove(ChannelKey.of(expected));
            }
            return outcome;
        }
        if (database.deleteAedRefreshRequestIfCurrent(expected)) {
            durableRequests.remove(ChannelKey.of(expected));
            return MutationOutcome.APPLIED;
        }
        if (channel == null) {
            database.deleteAedRefreshRequest(expected.sourceId(), expected.channelType(), expected.channelKey());
            durableRequests.remove(ChannelKey.of(expected));
            return MutationOutcome.APPLIED;
        }
        if (channel != null) {
            if (!Objects.equals(database.getAedRefreshRequest(channel), expected)) {
                return MutationOutcome.NOT_CURRENT;
            }
            database.deleteAedRefreshRequest(channel);
            if (database.getAedRefreshRequest(channel) == null) {
                durableRequests.remove(ChannelKey.of(expected));
                return MutationOutcome.APPLIED;
            }
            return MutationOutcome.FAILED;
        }
        return MutationOutcome.NOT_CURRENT;
    }

    private static MutationOutcome mapMutation(Database.AedRefreshRequestMutationResult result) {
        return switch (result) {
            case APPLIED -> MutationOutcome.APPLIED;
            case NOT_CURRENT -> MutationOutcome.NOT_CURRENT;
            case FAILED -> MutationOutcome.FAILED;
        };
    }

    /**
     * Compares identities, not contents; null managers or a database transition in progress also
     * count as replaced.
     */
    private boolean runtimeStillCurrent() {
        return database != null && epgManager != null
                && database == IPTVBoss.getDatabase()
                && epgManager == IPTVBoss.getEpgManger()
                && sourceManager == IPTVBoss.getSourceManager()
                && runtimeGeneration == IPTVBoss.getRuntimeGeneration()
                && !IPTVBoss.isDatabaseTransitionInProgress();
    }

    /**
     * A listener exception is ignored so progress reporting can never change the session's
     * outcome.
     */
    private void publishProgress(boolean waiting) {
        try {
            progressListener.onProgress(new Progress(currentAed, visited, allWork.size(),
                    waiting || waitingForSports(), hasRunnableWork()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Candidate and query totals come only from groups whose preparation is still open, so after a
     * terminal status has closed them those sums are 0.
     */
    private void logChunk(long started, int examinedThisBatch) {
        long elapsed = Math.max(0L, nanoClock.getAsLong() - started);
        String summary = "AED refresh chunk"
                + " | context=" + context
                + " | elapsedMs=" + elapsed / 1_000_000L
                + " | examined=" + examinedThisBatch
                + " | visited=" + visited + "/" + allWork.size()
                + " | matched=" + matched
                + " | noMatch=" + noMatch
                + " | failed=" + failed
                + " | deferred=" + deferred
                + " | discarded=" + discarded
                + " | superseded=" + superseded
                + " | candidates=" + groups.stream()
                .mapToInt(group -> group.preparation == null ? 0 : group.preparation.candidateCount())
                .sum()
                + " | queryMs=" + groups.stream()
                .mapToLong(group -> group.preparation == null ? 0L : group.preparation.queryNanos())
                .sum() / 1_000_000L
                + " | matchingWriteMs=" + (matchingNanos / 1_000_000L);
        if (IPTVBoss.getMainLogger() != null) IPTVBoss.getMainLogger().write(summary, LogLevel.INFO);
        if (IPTVBoss.getEpgWriter() != null && IPTVBoss.getEpgWriter().getAEDLogger() != null) {
            IPTVBoss.getEpgWriter().getAEDLogger().write(summary, LogLevel.INFO);
        }
    }

    /**
     * The logged scope is derived from incrementalRetry, so a NO_MATCH_RETRY with incremental
     * scope is logged as a full window.
     */
    private void logMatch(
            long started,
            Channel channel,
            AedRefreshRequest request,
            AedRefreshPreparation preparation,
            long datasetCursor,
            boolean incrementalRetry,
            String result) {
        if (IPTVBoss.getEpgWriter() == null) return;
        IPTVBoss.getEpgWriter().getAEDLogger().write("AED refresh request finished"
                + " | sourceId=" + request.sourceId()
                + " | channel=" + AEDChannelUpdater.getSanitizedChannelRef(channel)
                + " | reason=" + request.reason()
                + " | scope=" + (incrementalRetry
                ? AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS
                : AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW)
                + " | datasetCursor=" + datasetCursor
                + " | preparedCandidates=" + preparation.candidateCount()
                + " | result=" + result
                + " | elapsedMs=" + Math.max(0L, System.nanoTime() - started) / 1_000_000L,
                LogLevel.VERBOSE);
    }

    /**
     * Closes and drops every group's preparation and forgets the prepared group; cached
     * preparation failures are kept.
     */
    private void closePreparation() {
        for (Group group : groups) {
            if (group.preparation != null) {
                group.preparation.close();
                group.preparation = null;
            }
        }
        preparedGroup = null;
    }

    /**
     * Indexes every channel of every source with the TOTAL selection; null sources, null channel
     * lists and channels without a key are skipped, and the first channel wins on duplicate keys.
     */
    private static Map<ChannelKey, Channel> buildChannelIndex(SourceManager sourceManager) {
        if (sourceManager == null) return Map.of();
        LinkedHashMap<ChannelKey, Channel> index = new LinkedHashMap<>();
        List<Source> sources = sourceManager.getSources();
        if (sources == null) return Map.of();
        for (Source source : sources) {
            if (source == null) continue;
            List<Channel> channels = source.getChannels(SelectionType.TOTAL, null, null);
            if (channels == null) continue;
            for (Channel channel : channels) {
                ChannelKey key = ChannelKey.of(channel);
                if (key != null) index.putIfAbsent(key, channel);
            }
        }
        return Collections.unmodifiableMap(index);
    }

    /**
     * Same indexing restricted to the given channels; an empty collection means no request finds
     * its channel.
     */
    private static Map<ChannelKey, Channel> buildChannelIndex(Collection<Channel> channels) {
        if (channels == null || channels.isEmpty()) return Map.of();
        LinkedHashMap<ChannelKey, Channel> index = new LinkedHashMap<>();
        for (Channel channel : channels) {
            ChannelKey key = ChannelKey.of(channel);
            if (key != null) index.putIfAbsent(key, channel);
        }
        return Collections.unmodifiableMap(index);
    }

    private static boolean isPromotionExecution(AedRefreshRequest request) {
        return request != null
                && request.reason() == AedRefreshRequest.Reason.FALLBACK_PROMOTION;
    }

    /**
     * Groups keep the order requests appear in, and groups are sorted by their first request's
     * requestedAt with ties kept in appearance order. Example: [A@300, B@100, A@50] gives B then
     * A, with A's work ordered 300, 50.
     */
    private static List<Group> groupRequests(List<AedRefreshRequest> requests) {
        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        if (requests != null) {
            for (AedRefreshRequest request : requests) {
                if (request == null) continue;
                groups.computeIfAbsent(request.requestedAedId(), Group::new)
                        .work.add(new Work(request));
            }
        }
        ArrayList<Group> ordered = new ArrayList<>(groups.values());
        ordered.sort(Comparator.comparingLong(group -> group.work.isEmpty()
                ? Long.MAX_VALUE : group.work.getFirst().request.requestedAt()));
        return List.copyOf(ordered);
    }

    /**
     * UNVISITED is selectable, SPORTS_DEFERRED is selectable only while sports data is ready, DONE
     * is final for this session.
     */
    private enum WorkState { UNVISITED, SPORTS_DEFERRED, DONE }

    private static final class Group {
        private final String requestedAedId;
        private final List<Work> work = new ArrayList<>();
        private AedRefreshPreparation preparation;
        /**
         * Once set, every later request in the group fails at ensurePreparation.
         */
        private RuntimeException preparationFailure;

        private Group(String requestedAedId) {
            this.requestedAedId = requestedAedId;
        }
    }

    private record WorkSelection(Group group, Work work) {}

    /**
     * The channel type is stored as its enum name so keys built from a channel and from a request
     * compare equal.
     */
    private record ChannelKey(int sourceId, String type, String key) {
        /**
         * Returns null for a channel without type or key, which keeps such channels out of the
         * index.
         */
        static ChannelKey of(Channel channel) {
            return channel == null || channel.getType() == null || channel.getChannelKey() == null
                    ? null
                    : new ChannelKey(channel.getSourceId(), channel.getType().name(), channel.getChannelKey());
        }

        static ChannelKey of(AedRefreshRequest request) {
            return request == null ? null
                    : new ChannelKey(request.sourceId(), request.channelType(), request.channelKey());
        }
    }

    /**
     * The channel fields matching may change; restore writes them back in memory only, so callers
     * persist the channel afterwards.
     */
    private record ChannelSnapshot(
            int aedNumber,
            long lastAdvDumOutput,
            boolean aedNeedsRefresh,
            String updateName,
            String updateLogo,
            String event,
            String league,
            String team,
            long startTime,
            boolean explicitRegexDate,
            String lookupName,
            boolean useLookupName) {
        static ChannelSnapshot capture(Channel channel) {
            return new ChannelSnapshot(channel.getAEDNumber(), channel.getLastAdvDumOutput(),
                    channel.isAedNeedsRefresh(), channel.getLastAEDUpdateChannelName(),
                    channel.getLastAEDUpdateLogo(), channel.getLastAEDEvent(),
                    channel.getLastAEDLeague(), channel.getTeamBasedAEDTeam(),
                    channel.getLastAEDStartTime(), channel.isLastAEDRegexExplicitDate(),
                    channel.getAedLookupChannelName(), channel.isUseAedLookupChannelName());
        }

        void restore(Channel channel) {
            channel.setAEDNumber(aedNumber);
            channel.setLastAdvDumOutput(lastAdvDumOutput);
            channel.setAedNeedsRefresh(aedNeedsRefresh);
            channel.setLastAEDUpdateChannelName(updateName);
            channel.setLastAEDUpdateLogo(updateLogo);
            channel.setLastAEDEvent(event);
            channel.setLastAEDLeague(league);
            channel.setTeamBasedAEDTeam(team);
            channel.setLastAEDStartTime(startTime);
            channel.setLastAEDRegexExplicitDate(explicitRegexDate);
            channel.setAedLookupChannelName(lookupName);
            channel.setUseAedLookupChannelName(useLookupName);
        }
    }
}
