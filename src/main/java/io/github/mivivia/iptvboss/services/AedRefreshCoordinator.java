/*
 * Queues and runs AED refresh work for channels: collectDetailed decides whether a channel needs a
 * refresh request and saves it, the automatic entry points run an AedRefreshSession over whatever
 * is pending, and refreshTargets runs a dedicated session over channels resolved from layout
 * groups. All entry points share one process-wide slot made of activeSession and
 * activeTargetOperation, guarded by SESSION_LOCK, so an automatic session and a manual target
 * operation do not run at the same time. An automatic call that finds a session already running
 * sets followUpRequested and returns that session's current result, and the running thread may
 * then start another session. A manual run can reserve the slot first with
 * tryReserveTargetOperation, select channels with selectLayoutTargets or selectAllLayoutTargets,
 * then pass the handle to refreshTargets, which queues each channel and summarizes outcomes per
 * AED.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Static-only coordinator; every piece of shared state lives in the static fields below, so all
 * callers in the process compete for the same single slot.
 */
public final class AedRefreshCoordinator {

    /**
     * Monitor for activeSession, activeTargetOperation and followUpRequested; every write to those
     * three fields in this class happens inside a synchronized block on it.
     */
    private static final Object SESSION_LOCK = new Object();
    /**
     * Session currently running, either an automatic one or the dedicated session of a target
     * operation; null when idle. The thread that set it clears it, and only after checking it
     * still points to its own session.
     */
    private static AedRefreshSession activeSession;
    /**
     * Manual target operation holding the slot. It can be set while activeSession is still null,
     * during reservation or while requests are being queued, and during that window the automatic
     * entry points return empty results instead of starting work.
     */
    private static TargetOperation activeTargetOperation;
    /**
     * Set by an automatic call that arrives while a session is running; the running thread reads
     * and clears it in its finally block and starts a new session only if the finished one also
     * reports newer pending intent.
     */
    private static boolean followUpRequested;

    /**
     * Not instantiable; all behaviour is reached through static methods.
     */
    private AedRefreshCoordinator() {
    }

    /**
     * Reduces collectDetailed to a yes/no answer: true only for a QUEUED result, because only the
     * queued factory sets persisted; SKIPPED and FAILED both give false.
     */
    public static boolean collect(Channel channel, EpgAdvancedDummyChannel current,
            boolean nameChanged) {
        return collectDetailed(channel, current, nameChanged).persisted();
    }

    /**
     * Outcome kind of a collection attempt; SKIPPED means nothing needed saving, FAILED means
     * context was missing or the save returned false.
     */
    public enum CollectionStatus {
        QUEUED,
        SKIPPED,
        FAILED
    }

    /**
     * The reason holds either a request reason name (for QUEUED) or a short explanation; persisted
     * is fixed by the factory used, true only for queued.
     */
    public record CollectionResult(CollectionStatus status, String reason, boolean persisted) {
        public static CollectionResult queued(String reason) {
            return new CollectionResult(CollectionStatus.QUEUED, reason, true);
        }

        public static CollectionResult skipped(String reason) {
            return new CollectionResult(CollectionStatus.SKIPPED, reason, false);
        }

        public static CollectionResult failed(String reason) {
            return new CollectionResult(CollectionStatus.FAILED, reason, false);
        }
    }

    /**
     * Blocks until sports data is ready or the wait is abandoned; runTargetSession passes the
     * operation's cancellation flag as the supplier and treats a false return as unresolved.
     */
    @FunctionalInterface
    public interface SportsBarrierAwaiter {
        boolean await(BooleanSupplier cancellationRequested);
    }

    /**
     * True only when an existing request is parked in HARD_NO_EVENT state and the channel now has
     * a custom sports lookup; a null existing request always gives false.
     */
    static boolean needsTxtLookupRecovery(Channel channel, AedRefreshRequest existing) {
        return existing != null
                && existing.state() == AedRefreshRequest.State.HARD_NO_EVENT
                && AEDChannelUpdater.hasCustomSportsLookup(channel);
    }

    /**
     * True for an existing HARD_NO_EVENT request whose channel has a custom sports lookup or is no
     * longer an explicit no-event channel for the current AED.
     */
    static boolean needsNoEventRecovery(Channel channel, EpgAdvancedDummyChannel current,
            AedRefreshRequest existing) {
        // Because && binds tighter than ||, the second half needs all four conditions together: an
        // existing HARD_NO_EVENT request, a matcher service, and a matcher that no longer calls
        // the channel explicit no-event. With no matcher service only the TXT lookup case can
        // return true.
        return needsTxtLookupRecovery(channel, existing)
                || existing != null && existing.state() == AedRefreshRequest.State.HARD_NO_EVENT
                && IPTVBoss.getMatcherService() != null
                && !IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, current);
    }

    /**
     * Records why a channel's AED needs a refresh request.
     * Assignments that remain current are skipped.
     */
    public static CollectionResult collectDetailed(Channel channel,
            EpgAdvancedDummyChannel current,
            boolean nameChanged) {
        // Any missing piece of context ends the call here with FAILED and nothing is written; type
        // and channel key are required because the saved request is keyed by them.
        Database database = IPTVBoss.getDatabase();
        if (database == null || channel == null || current == null
            || channel.getType() == null || channel.getChannelKey() == null) {
        return CollectionResult.failed("Missing collection context");
        }

        // Used only as requestedAt when no request exists yet; an existing request keeps its
        // original requestedAt through request().
        long now = System.currentTimeMillis();
        // Both rows are read once and every decision below works on these snapshots, so a
        // concurrent change between the reads and the save is not seen here.
        AedChannelAssignment assignment = database.getAedAssignment(channel);
        AedRefreshRequest existing = database.getAedRefreshRequest(channel);
        AedRefreshRequest.Reason reason;
        AedRefreshRequest.Scope scope;
        // Every branch below picks FULL_CONFIGURED_WINDOW or INITIAL_CONFIGURED_SCAN, and
        // mergeScope returns one of those two whenever either input is one of them, so mergedAfter
        // works out to 0 in this method.
        long incrementalAfter = 0L;

        // Reasons are tested in priority order and the first match wins; for example a channel
        // whose source name changed but whose AED reports it as explicit no-event gets
        // HARD_NO_EVENT, not SOURCE_NAME_CHANGED, unless TXT lookup recovery applies first.
        if (needsTxtLookupRecovery(channel, existing)) {
            reason = AedRefreshRequest.Reason.TXT_LOOKUP_RECOVERY;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (IPTVBoss.getMatcherService() != null
                && IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, current)) {
            reason = AedRefreshRequest.Reason.HARD_NO_EVENT;
            scope = AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN;
        } else if (nameChanged) {
            reason = AedRefreshRequest.Reason.SOURCE_NAME_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (assignment == null) {
            reason = AedRefreshRequest.Reason.INITIAL_ASSIGNMENT;
            scope = AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN;
        } else if (!Objects.equals(channel.getTvgid(), assignment.requestedAedId())) {
            reason = AedRefreshRequest.Reason.AED_ASSIGNMENT_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (!Objects.equals(AedAssignmentService.lookupFingerprint(channel, current),
                assignment.lookupFingerprint())) {
            reason = AedRefreshRequest.Reason.LOOKUP_NAME_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (!Objects.equals(AedAssignmentService.matchingConfigFingerprint(current, assignment),
                assignment.matchingConfigFingerprint())) {
            reason = AedRefreshRequest.Reason.MATCHING_CONFIG_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (isPromotionEligible(channel, current, assignment)) {
            reason = AedRefreshRequest.Reason.FALLBACK_PROMOTION;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH) {
            reason = AedRefreshRequest.Reason.NO_MATCH_RETRY;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else {
            // Nothing changed; a leftover FALLBACK_PROMOTION request is dropped because the
            // promotion check just returned false, while requests with any other reason stay in
            // place.
            if (existing != null && existing.reason() == AedRefreshRequest.Reason.FALLBACK_PROMOTION) {
                database.deleteAedRefreshRequest(channel);
            }
            return CollectionResult.skipped("Assignment remains current");
        }

        // An existing HARD_NO_EVENT request is only replaced for a name change, lookup change,
        // configuration change or TXT recovery; for example an AED_ASSIGNMENT_CHANGED or
        // NO_MATCH_RETRY reason against such a request is skipped and the request stays as it is.
        if (existing != null && existing.state() == AedRefreshRequest.State.HARD_NO_EVENT
                && !nameChanged
                && reason != AedRefreshRequest.Reason.LOOKUP_NAME_CHANGED
                && reason != AedRefreshRequest.Reason.MATCHING_CONFIG_CHANGED
                && reason != AedRefreshRequest.Reason.TXT_LOOKUP_RECOVERY) {
            return CollectionResult.skipped("Explicit no-event request unchanged");
        }

        // mergeScope only widens scope: an existing FULL_CONFIGURED_WINDOW request with an
        // incoming INITIAL_CONFIGURED_SCAN stays FULL_CONFIGURED_WINDOW.
        AedRefreshRequest.Scope mergedScope = mergeScope(existing == null ? null : existing.scope(), scope);
        long mergedAfter = mergedScope == AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS
                ? incrementalAfter
                : mergedScope == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS
                        ? earliestPositive(existing == null ? 0L : existing.firstSeenAfter(), incrementalAfter)
                        : 0L;
        // Keeps the earliest no-match time: the first retry takes the assignment's scannedAt,
        // later retries keep the stored positive firstNoMatchAt, and every other reason resets it
        // to 0. assignment is non-null here because NO_MATCH_RETRY is only chosen after the null
        // check.
        long firstNoMatch = reason == AedRefreshRequest.Reason.NO_MATCH_RETRY
                ? (existing == null || existing.firstNoMatchAt() <= 0L
                        ? assignment.scannedAt() : existing.firstNoMatchAt())
                : 0L;
        // A promotion or retry does not overwrite a different reason already queued for the full
        // window; for example an existing AED_ASSIGNMENT_CHANGED request stays
        // AED_ASSIGNMENT_CHANGED, although the merged scope and firstNoMatch computed above are
        // still saved.
        if ((reason == AedRefreshRequest.Reason.FALLBACK_PROMOTION
                || reason == AedRefreshRequest.Reason.NO_MATCH_RETRY)
                && existing != null
                && existing.reason() != AedRefreshRequest.Reason.FALLBACK_PROMOTION
                && existing.reason() != AedRefreshRequest.Reason.NO_MATCH_RETRY
                && existing.scope() == AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW) {
            reason = existing.reason();
        }

        // The saved row is always PENDING, so a re-collected request returns to the queue with its
        // attempt count and original requestedAt carried over by request().
        boolean persisted = database.saveAedRefreshRequest(request(channel, current, reason, mergedScope,
                mergedAfter, existing, firstNoMatch, AedRefreshRequest.State.PENDING, now));
        // Only TXT recovery is logged, and only after the row was actually saved.
        if (persisted && reason == AedRefreshRequest.Reason.TXT_LOOKUP_RECOVERY
                && IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("Queued TXT AED recovery for "
                    + AEDChannelUpdater.getSanitizedChannelRef(channel), LogLevel.INFO);
        }
        // On success the result carries the final reason name, which may be the preserved existing
        // reason rather than the one chosen above.
        return persisted
                ? CollectionResult.queued(reason.name())
                : CollectionResult.failed("Failed to persist " + reason.name() + " request");
    }

    /**
     * Returns an empty result while a target operation holds the slot without a session yet; the
     * lock is released before runSession, which checks the slot again under the lock.
     */
    public static RefreshResult processPending(boolean sportsReady, String generationId) {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null && activeSession == null) {
                return RefreshResult.empty();
            }
        }
        // sportsReady decides inside runSession whether the session runs to completion or stops at
        // the first sports wait.
        return toRefreshResult(runSession(sportsReady, generationId));
    }

    /**
     * Same slot pre-check as processPending, then a barrier run with no progress listener and no
     * pending snapshot.
     */
    public static AedRefreshSession.Result processThroughSportsBarrier(String generationId,
            BooleanSupplier sportsBarrier) {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null && activeSession == null) {
                return AedRefreshSession.emptyResult();
            }
        }
        return runSessionThroughBarrier(generationId, sportsBarrier, null, null);
    }

    /**
     * Variant that reports batch progress to the given listener; slot handling is identical to the
     * overload above.
     */
    public static AedRefreshSession.Result processThroughSportsBarrier(String generationId,
            BooleanSupplier sportsBarrier,
            AedRefreshSession.ProgressListener progressListener) {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null && activeSession == null) {
                return AedRefreshSession.emptyResult();
            }
        }
        return runSessionThroughBarrier(generationId, sportsBarrier, progressListener, null);
    }

    /** Processes only the requests that were pending when the call started. */
    public static TargetRefreshResult processPendingThroughSportsBarrier(String generationId,
            BooleanSupplier sportsBarrier,
            AedRefreshSession.ProgressListener progressListener) {
        // Snapshots pending rows before the session starts so the summary can be built against
        // exactly these rows; with no database the snapshot is empty and runSessionThroughBarrier
        // returns a failed result. There is no slot pre-check here, but runSessionThroughBarrier
        // returns an empty result whenever a target operation is active.
        Database database = IPTVBoss.getDatabase();
        List<AedRefreshRequest> pendingAtStart = database == null
                ? List.of()
                : database.getPendingAedRefreshRequestsStrict();
        AedRefreshSession.Result result = runSessionThroughBarrier(generationId, sportsBarrier,
                progressListener, pendingAtStart);
        // Outcomes are matched back to the snapshot rows by source, type and key.
        return TargetRefreshResult.fromPending(pendingAtStart, result);
    }

    /**
     * Cancels both slot members; a target operation also cancels its own session, which is
     * normally the same object as activeSession, so that session may receive cancel twice.
     */
    public static void cancelActiveSession() {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null) {
                activeTargetOperation.cancel();
            }
            if (activeSession != null) {
                activeSession.cancel();
            }
        }
    }

    /**
     * Also true while a target operation is only reserved or still queueing and no session exists
     * yet.
     */
    public static boolean hasActiveSession() {
        synchronized (SESSION_LOCK) {
            return activeSession != null || activeTargetOperation != null;
        }
    }

    /**
     * Public form keeps every selected group, including groups with no AED channel, so their
     * channels count as ineligible.
     */
    public static TargetSelection selectLayoutTargets(Collection<LayoutGroup> selectedGroups) {
        return selectLayoutTargets(selectedGroups, false);
    }

    /**
     * Gathers every group of every layout, skipping null layouts and null group lists, then passes
     * true so groups without any AED-backed channel are dropped rather than counted.
     */
    public static TargetSelection selectAllLayoutTargets() {
        List<LayoutGroup> allGroups = new ArrayList<>();
        if (IPTVBoss.getLayoutManager() != null && IPTVBoss.getLayoutManager().getLayouts() != null) {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                if (layout != null && layout.getLayoutGroups() != null) {
                    allGroups.addAll(layout.getLayoutGroups());
                }
            }
        }
        return selectLayoutTargets(allGroups, true);
    }

    /** Resolves Layout references into a stable selection snapshot. */
    private static TargetSelection selectLayoutTargets(Collection<LayoutGroup> selectedGroups,
            boolean includeOnlyAedGroups) {
        // groups counts kept groups plus unresolved group references; unresolved counts both
        // unresolved group references and channels that could not be resolved or identified.
        int groups = 0;
        int unresolved = 0;
        int selectedIdentities = 0;
        int skippedIneligible = 0;
        // Insertion-ordered collections keep the eligible list and target snapshot in the order
        // groups and channels were first seen.
        LinkedHashSet<String> eligibleAedIds = new LinkedHashSet<>();
        LinkedHashSet<GroupIdentity> selectedGroupIdentities = new LinkedHashSet<>();
        LinkedHashMap<ChannelIdentity, Channel> selectedChannels = new LinkedHashMap<>();
        LinkedHashMap<ChannelIdentity, Channel> eligibleChannels = new LinkedHashMap<>();
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        EpgManager epgManager = IPTVBoss.getEpgManger();

        if (selectedGroups != null) {
            for (LayoutGroup layoutGroup : selectedGroups) {
                // Duplicate groups, matched by layout id and group id, are processed once; passing
                // the same group twice counts it once. The null check must come first because
                // GroupIdentity.of dereferences the group.
                if (layoutGroup == null || !selectedGroupIdentities.add(GroupIdentity.of(layoutGroup))) {
                    continue;
                }
                // A group whose layout or linked group cannot be found counts as one group and one
                // unresolved reference, even in AED-only mode.
                GroupChannels resolved = resolveGroupChannels(layoutGroup);
                if (resolved == null) {
                    groups++;
                    unresolved++;
                    continue;
                }
                List<ResolvedChannel> groupChannels = new ArrayList<>();
                boolean groupHasAed = false;
                for (LayoutChannel layoutChannel : resolved.channels()) {
                    // A null layout channel is kept as a placeholder so the second pass counts it
                    // as unresolved.
                    if (layoutChannel == null) {
                        groupChannels.add(new ResolvedChannel(null, null));
                        continue;
                    }
                        // The AED is looked up by the channel's tvgid; either lookup yields null
                        // when its manager is absent.
                        Channel channel = sourceManager == null ? null : sourceManager.getChannel(layoutChannel);
                        EpgAdvancedDummyChannel aed = epgManager == null || channel == null
                            || channel.getTvgid() == null
                            ? null
                            : epgManager.getAdvancedDummyChannel(channel.getTvgid());
                        if (aed != null) {
                        groupHasAed = true;
                        }
                        groupChannels.add(new ResolvedChannel(channel, aed));
                }
                // In AED-only mode a group with no AED channel is dropped entirely, so its
                // channels count neither as unresolved nor as ineligible.
                if (includeOnlyAedGroups && !groupHasAed) {
                    continue;
                }
                groups++;
                // Channels are deduplicated across all groups by source, type and key; a repeat is
                // neither counted nor re-evaluated, so the first group that contains a channel
                // decides its eligibility.
                for (ResolvedChannel resolvedChannel : groupChannels) {
                    Channel channel = resolvedChannel.channel();
                    ChannelIdentity identity = ChannelIdentity.of(channel);
                    // ChannelIdentity is null when the channel has no type or key, so such
                    // channels count as unresolved.
                    if (channel == null || identity == null) {
                        unresolved++;
                        continue;
                    }
                    if (selectedChannels.containsKey(identity)) {
                        continue;
                    }
                    selectedChannels.put(identity, channel);
                    selectedIdentities++;
                    EpgAdvancedDummyChannel resolvedAed = resolvedChannel.aed();
                        // Eligible only when the channel's EPG source id equals -100 and an AED
                        // was resolved; eligibleAedIds counts distinct configuration keys, not
                        // channels.
                        if (channel.getEpgSourceId() == -100 && resolvedAed != null) {
                        eligibleAedIds.add(aedConfigurationKey(resolvedAed));
                        eligibleChannels.put(identity, channel);
                    } else {
                        skippedIneligible++;
                    }
                }
            }
        }
        // The immutable copy makes the selection a fixed snapshot that later layout edits do not
        // change.
        List<Channel> eligible = List.copyOf(eligibleChannels.values());
        return new TargetSelection(eligible, groups, unresolved, selectedIdentities,
            skippedIneligible, eligibleAedIds.size());
    }

    /**
     * A linked group is resolved through the layout and group it points to, and its channels come
     * from that linked layout; any other group reads channels from its own layout. Null means the
     * layout manager, the layout or the linked group could not be found.
     */
    private static GroupChannels resolveGroupChannels(LayoutGroup layoutGroup) {
        if (layoutGroup instanceof LinkedLayoutGroup linked) {
                Layout linkedLayout = IPTVBoss.getLayoutManager() == null
                    ? null
                    : IPTVBoss.getLayoutManager().getLayout(linked.getLinkedLayoutId());
                LayoutGroup linkedGroup = linkedLayout == null
                    ? null
                    : linkedLayout.getLayoutGroup(linked.getLinkedGroupId());
                return linkedLayout == null || linkedGroup == null
                    ? null
                    : new GroupChannels(linkedLayout,
                    linkedLayout.getChannels(SelectionType.CATEGORY, linkedGroup));
                }
                Layout layout = IPTVBoss.getLayoutManager() == null
                    ? null
                    : IPTVBoss.getLayoutManager().getLayout(layoutGroup.getLayoutId());
                return layout == null
                    ? null
                    : new GroupChannels(layout,
                    layout.getChannels(SelectionType.CATEGORY, layoutGroup));
    }

    /**
     * Uses originalId when set and not blank, otherwise outputId, so two AEDs sharing an
     * originalId count as one configuration; a null AED gives an empty key.
     */
    private static String aedConfigurationKey(EpgAdvancedDummyChannel aed) {
        if (aed == null) {
            return "";
        }
        String originalId = aed.getOriginalId();
        return originalId == null || originalId.isBlank() ? aed.getOutputId() : originalId;
    }

    public static TargetRefreshResult refreshTargets(TargetSelection selection,
            String generationId,
            SportsBarrierAwaiter sportsBarrier,
            AedRefreshSession.ProgressListener progressListener) {
        // Without a reservation handle the slot must be completely free or the call returns BUSY.
        return refreshTargets(selection, generationId, sportsBarrier, progressListener, null);
    }

    /** Queues exactly the supplied targets and processes them in a dedicated session. */
    public static TargetRefreshResult refreshTargets(TargetSelection selection,
            String generationId,
            SportsBarrierAwaiter sportsBarrier,
            AedRefreshSession.ProgressListener progressListener,
            TargetOperationHandle reservationHandle) {
        // A null selection is treated as empty and ends as ZERO_ELIGIBLE once the slot is taken.
        TargetSelection safeSelection = selection == null ? TargetSelection.empty() : selection;
        TargetOperation operation;
        synchronized (SESSION_LOCK) {
            // Without a handle the slot must be free; with one, the slot must still hold that
            // handle's operation, which is no longer true once close released it or another run
            // took it. Failing either check returns BUSY without queueing anything.
            boolean reservationMatches = reservationHandle == null
                    ? activeTargetOperation == null
                    : activeTargetOperation == reservationHandle.operation;
            if (activeSession != null || !reservationMatches) {
                return TargetRefreshResult.busy(safeSelection);
            }
            // Without a handle activeTargetOperation is null at this point, so a new operation is
            // created and takes the slot here.
            operation = reservationHandle == null
                    ? activeTargetOperation
                    : reservationHandle.operation;
            if (operation == null) {
                operation = new TargetOperation();
                activeTargetOperation = operation;
            }
        }
        // On every early exit notEnqueued is topped up so queued + enqueueFailures + notEnqueued
        // equals the eligible count; with 10 eligible, 3 queued and a failure on the fourth,
        // enqueueFailures becomes 1 and notEnqueued 10 - 3 - 1 - 0 = 6.
        int queued = 0;
        int enqueueFailures = 0;
        int notEnqueued = 0;
        List<AedRefreshRequest> queuedRequests = new ArrayList<>();
        List<Channel> queuedChannels = new ArrayList<>();
        try {
            if (safeSelection.eligibleChannels().isEmpty()) {
                return TargetRefreshResult.zeroEligible(safeSelection);
            }
            for (Channel channel : safeSelection.eligibleChannels()) {
                // Stops with FAILED when the database, managers or runtime generation differ from
                // those the operation captured, or a database transition is under way; channels
                // not reached count as not enqueued.
                if (!targetRuntimeStillCurrent(operation)) {
                    notEnqueued += safeSelection.eligibleChannels().size()
                            - queued - enqueueFailures - notEnqueued;
                    logTargetFailure(generationId, new IllegalStateException(
                            "AED refresh runtime was replaced"));
                    return TargetRefreshResult.failed(safeSelection, queued, enqueueFailures,
                            notEnqueued);
                }
                // Cancellation is checked between channels and yields PAUSED; requests already
                // queued stay pending in the database.
                if (operation.isCancelled()) {
                    notEnqueued += safeSelection.eligibleChannels().size()
                            - queued - enqueueFailures - notEnqueued;
                    return TargetRefreshResult.paused(safeSelection, queued, enqueueFailures,
                            notEnqueued, null);
                }
                QueueOutcome outcome;
                try {
                    // A runtime exception from one channel aborts the whole loop; that channel
                    // counts as a failure and the rest as not enqueued.
                    outcome = enqueueManualTarget(channel);
                } catch (RuntimeException exception) {
                    enqueueFailures++;
                    notEnqueued += safeSelection.eligibleChannels().size()
                            - queued - enqueueFailures - notEnqueued;
                    logTargetFailure(generationId, exception);
                    return TargetRefreshResult.enqueueFailed(safeSelection, queued,
                            enqueueFailures, notEnqueued);
                }
                // A returned request means queued; a NOT_CURRENT conflict skips just this channel
                // and continues; any other non-applied database result aborts with ENQUEUE_FAILED.
                if (outcome.request() != null) {
                    queued++;
                    queuedRequests.add(outcome.request());
                    queuedChannels.add(channel);
                } else if (outcome.conflict()) {
                    notEnqueued++;
                } else {
                    enqueueFailures++;
                    notEnqueued += safeSelection.eligibleChannels().size()
                            - queued - enqueueFailures - notEnqueued;
                    return TargetRefreshResult.enqueueFailed(safeSelection, queued,
                            enqueueFailures, notEnqueued);
                }
            }
            // Checked again after the loop because cancellation or a runtime switch can happen
            // during the last enqueue.
            if (operation.isCancelled()) {
                notEnqueued += safeSelection.eligibleChannels().size()
                        - queued - enqueueFailures - notEnqueued;
                return TargetRefreshResult.paused(safeSelection, queued, enqueueFailures,
                        notEnqueued, null);
            }
            if (!targetRuntimeStillCurrent(operation)) {
                return TargetRefreshResult.failed(safeSelection, queued, enqueueFailures, notEnqueued);
            }
            // When every channel was a conflict no session is started and the run reports
            // COMPLETED with no session result.
            if (queuedRequests.isEmpty()) {
                return TargetRefreshResult.completed(safeSelection, queued, enqueueFailures,
                        notEnqueued, null);
            }
            // The session gets only the requests and channels this call queued, and starts with
            // sports not ready so a sports wait is handled by runTargetSession.
            AedRefreshSession session = new AedRefreshSession(false, generationId, progressListener,
                System::nanoTime, 50, 2_000_000_000L, queuedRequests, queuedChannels);
            // Linking the session to the operation first lets cancel through the handle reach it,
            // and makes handle close only cancel from now on instead of releasing the slot.
            operation.session = session;
            synchronized (SESSION_LOCK) {
                activeSession = session;
            }
            AedRefreshSession.Result result = runTargetSession(operation, session, generationId,
                sportsBarrier);
            return TargetRefreshResult.fromSession(safeSelection, queued, enqueueFailures,
                notEnqueued, result);
        } catch (RuntimeException exception) {
            logTargetFailure(generationId, exception);
            if (operation.session != null) {
                AedRefreshSession.Result failed = operation.session.finishAsFailed();
                return TargetRefreshResult.fromSession(safeSelection, queued, enqueueFailures,
                    notEnqueued, failed);
            }
            notEnqueued += Math.max(0, safeSelection.eligibleChannels().size()
                    - queued - enqueueFailures - notEnqueued);
            return TargetRefreshResult.failed(safeSelection, queued, enqueueFailures,
                notEnqueued);
        } finally {
            // Always closes the session and frees the slot, comparing identities so nothing
            // another run set is cleared.
            if (operation.session != null) {
                operation.session.close();
            }
            synchronized (SESSION_LOCK) {
                if (activeSession == operation.session) {
                    activeSession = null;
                }
                if (activeTargetOperation == operation) {
                    activeTargetOperation = null;
                }
            }
        }
    }

    /**
     * Drives the session batch by batch; at a sports wait it checks cancellation, waits on the
     * barrier, checks cancellation again, migrates assignments and only then marks sports ready. A
     * null or unresolved barrier finishes the session as failed unless cancellation was requested,
     * in which case the session is cancelled and one more batch supplies the returned result.
     */
    private static AedRefreshSession.Result runTargetSession(TargetOperation operation,
            AedRefreshSession session, String generationId,
            SportsBarrierAwaiter sportsBarrier) {
        while (session.result().status() == AedRefreshSession.Status.RUNNING) {
            AedRefreshSession.Result snapshot = session.processNextBatch();
            if (snapshot.waitingForSports()) {
                if (operation.isCancelled()) {
                    session.cancel();
                    return session.processNextBatch();
                }
                boolean resolved = sportsBarrier != null
                        && sportsBarrier.await(operation::isCancelled);
                if (!resolved) {
                    if (operation.isCancelled()) {
                        session.cancel();
                        return session.processNextBatch();
                    }
                    return session.finishAsFailed();
                }
                if (operation.isCancelled()) {
                    session.cancel();
                    return session.processNextBatch();
                }
                if (IPTVBoss.getEpgManger() != null) {
                    // Assignment migration runs before setSportsReady, so the next batches already
                    // see migrated assignments.
                    IPTVBoss.getEpgManger().migrateAedAssignmentsAfterSportsReady();
                }
                session.setSportsReady(true);
            }
        }
        return session.result();
    }

    private static QueueOutcome enqueueManualTarget(Channel channel) {
        Database database = IPTVBoss.getDatabase();
        // Exceptions from this read propagate to refreshTargets, which counts them as an enqueue
        // failure and stops.
        AedRefreshRequest existing = database.getAedRefreshRequestStrict(channel);
        // The new requestedAt is always later than the existing one: with existing 5000 and a
        // clock at 4990 it becomes 5001. Long.MAX_VALUE is excluded because adding one would
        // overflow.
        long latestExistingTimestamp = existing == null || existing.requestedAt() == Long.MAX_VALUE
                ? 0L : existing.requestedAt() + 1L;
        long requestedAt = Math.max(System.currentTimeMillis(), latestExistingTimestamp);
        // Keeps the existing reason unless it was FALLBACK_PROMOTION, which like a new row becomes
        // OUTPUT_STALE; run id, attempt count, last attempt and firstNoMatchAt carry over, scope
        // is always the full window and state PENDING.
        AedRefreshRequest request = new AedRefreshRequest(channel.getSourceId(),
                channel.getType().name(), channel.getChannelKey(), channel.getCuid(),
                channel.getTvgid(),
            existing != null && existing.reason() != AedRefreshRequest.Reason.FALLBACK_PROMOTION
                ? existing.reason()
                : AedRefreshRequest.Reason.OUTPUT_STALE,
            AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW, 0L, requestedAt,
            existing == null
                ? IPTVBoss.getCurrentSyncRunId()
                : existing.runId(),
            existing == null ? 0 : existing.attemptCount(),
            existing == null ? 0L : existing.lastAttemptAt(), null,
            existing == null ? 0L : existing.firstNoMatchAt(), AedRefreshRequest.State.PENDING);

        // With no existing row the request is only inserted if still absent; NOT_CURRENT marks a
        // conflict that the caller skips, any other non-applied result is a failure.
        if (existing == null) {
            Database.AedRefreshRequestMutationResult result
                    = database.insertAedRefreshRequestIfAbsent(request);
            return result == Database.AedRefreshRequestMutationResult.APPLIED
                    ? new QueueOutcome(request, false)
                    : new QueueOutcome(null,
                            result == Database.AedRefreshRequestMutationResult.NOT_CURRENT);
        }

        // Replacement only applies if the stored row still matches the one read above, so a
        // concurrent change turns into a NOT_CURRENT conflict instead of being overwritten.
        Database.AedRefreshRequestMutationResult result
                = database.replaceAedRefreshRequestIfCurrentResult(existing, request);
        return result == Database.AedRefreshRequestMutationResult.APPLIED
                ? new QueueOutcome(request, false)
                : new QueueOutcome(null,
                        result == Database.AedRefreshRequestMutationResult.NOT_CURRENT);
    }

    /**
     * The first argument is written as the context text; the summary methods pass a descriptive
     * message there instead of a generation id.
     */
    private static void logTargetFailure(String generationId, RuntimeException exception) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("Manual AED target refresh failed | context="
                    + generationId + " | error=" + exception, LogLevel.INFO);
        }
    }

    /**
     * Compares references captured when the TargetOperation was created, so a reloaded database or
     * manager, even an equal one, counts as a replaced runtime.
     */
    private static boolean targetRuntimeStillCurrent(TargetOperation operation) {
        return operation.database == IPTVBoss.getDatabase()
            && operation.sourceManager == IPTVBoss.getSourceManager()
            && operation.epgManager == IPTVBoss.getEpgManger()
            && operation.runtimeGeneration == IPTVBoss.getRuntimeGeneration()
                && !IPTVBoss.isDatabaseTransitionInProgress();
    }

    /**
     * Logs one summary line per finished automatic or barrier session; nothing is written without
     * a logger.
     */
    private static void logSessionResult(String generationId, AedRefreshSession.Result result) {
        if (IPTVBoss.getMainLogger() == null) {
            return;
        }
        IPTVBoss.getMainLogger().write("AED processing summary | context=" + generationId
                + " | status=" + result.status()
                + " | visited=" + result.visited()
                + " | matched=" + result.matched()
                + " | noMatch=" + result.noMatch()
                + " | hardNoEvent=" + result.hardNoEvents()
                + " | deferred=" + result.deferred()
                + " | failed=" + result.failed()
                + " | unvisited=" + result.unvisited(), LogLevel.INFO);
    }

    /**
     * Missing dependencies give a failed result from a throwaway session that never occupies the
     * slot.
     */
    private static AedRefreshSession.Result runSession(boolean sportsReady, String generationId) {
        Database database = IPTVBoss.getDatabase();
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        EpgManager epgManager = IPTVBoss.getEpgManger();
        if (database == null || sourceManager == null || epgManager == null) {
            return new AedRefreshSession(false, generationId).finishAsFailed();
        }

        // Each pass runs one session; it repeats only when another caller asked for a follow-up
        // and the finished session reports newer pending intent.
        while (true) {
            AedRefreshSession session;
            synchronized (SESSION_LOCK) {
                // A target operation owns the slot, so automatic work yields with an empty result.
                if (activeTargetOperation != null) {
                    return AedRefreshSession.emptyResult();
                }
                // Another session is running: the caller gets its current result without waiting,
                // and the flag tells the running thread to consider another pass.
                if (activeSession != null) {
                    followUpRequested = true;
                    return activeSession.result();
                }
                followUpRequested = false;
                session = new AedRefreshSession(sportsReady, generationId);
                activeSession = session;
            }

            // try-with-resources closes each session before the loop starts the next one.
            try (session) {
                AedRefreshSession.Result result;
                boolean followUp;
                try {
                    // Without sports readiness, batches run until the session stops running, waits
                    // for sports or has no runnable work, and that last snapshot is returned.
                    if (sportsReady) {
                        result = session.runToCompletion();
                    } else {
                        AedRefreshSession.Result snapshot;
                        do {
                            snapshot = session.processNextBatch();
                        } while (snapshot.status() == AedRefreshSession.Status.RUNNING
                            && !snapshot.waitingForSports() && snapshot.hasRunnableWork());
                        result = snapshot;
                    }
                } finally {
                    // The slot is released and the follow-up flag taken in the same locked step,
                    // so a caller arriving after this starts its own session instead of setting a
                    // flag nobody reads.
                    synchronized (SESSION_LOCK) {
                        if (activeSession == session) {
                            activeSession = null;
                        }
                        followUp = followUpRequested;
                        followUpRequested = false;
                    }
                }
                // Only the last session's result is logged and returned; intermediate follow-up
                // passes are not reported.
                if (!followUp || !session.hasNewerPendingIntent()) {
                    logSessionResult(generationId, result);
                    return result;
                }
            }
        }
    }

    /**
     * Same slot and follow-up handling as runSession, but a sports wait is resolved through the
     * barrier supplier, which gets no cancellation signal, and a false answer finishes the session
     * as failed.
     */
    private static AedRefreshSession.Result runSessionThroughBarrier(String generationId,
            BooleanSupplier sportsBarrier,
            AedRefreshSession.ProgressListener progressListener,
            List<AedRefreshRequest> pendingAtStart) {
        Database database = IPTVBoss.getDatabase();
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        EpgManager epgManager = IPTVBoss.getEpgManger();
        if (database == null || sourceManager == null || epgManager == null) {
            return new AedRefreshSession(false, generationId).finishAsFailed();
        }

        while (true) {
            AedRefreshSession session;
            synchronized (SESSION_LOCK) {
                if (activeTargetOperation != null) {
                    return AedRefreshSession.emptyResult();
                }
                if (activeSession != null) {
                    followUpRequested = true;
                    return activeSession.result();
                }
                followUpRequested = false;
                session = new AedRefreshSession(false, generationId, progressListener,
                    System::nanoTime, 50, 2_000_000_000L, pendingAtStart, null);
                activeSession = session;
            }

            try (session) {
                AedRefreshSession.Result result;
                boolean followUp;
                try {
                    // Non-waiting batches loop while RUNNING; at a sports wait the barrier is
                    // asked, assignments are migrated and sports readiness is set before
                    // continuing.
                    while (session.result().status() == AedRefreshSession.Status.RUNNING) {
                        AedRefreshSession.Result snapshot = session.processNextBatch();
                        if (!snapshot.waitingForSports()) {
                            if (snapshot.status() == AedRefreshSession.Status.RUNNING) {
                                continue;
                            }
                            break;
                        }
                        boolean resolved = sportsBarrier != null && sportsBarrier.getAsBoolean();
                        if (!resolved) {
                            session.finishAsFailed();
                            break;
                        }
                        if (IPTVBoss.getEpgManger() != null) {
                            IPTVBoss.getEpgManger().migrateAedAssignmentsAfterSportsReady();
                        }
                        session.setSportsReady(true);
                    }
                    // Read after the loop so a session failed through the barrier reports its
                    // failed status.
                    result = session.result();
                } finally {
                    synchronized (SESSION_LOCK) {
                        if (activeSession == session) {
                            activeSession = null;
                        }
                        followUp = followUpRequested;
                        followUpRequested = false;
                    }
                }
                if (!followUp || !session.hasNewerPendingIntent()) {
                    logSessionResult(generationId, result);
                    return result;
                }
            }
        }
    }

    /**
     * Copies the session result into the flat RefreshResult used by processPending; null becomes
     * the empty result.
     */
    private static RefreshResult toRefreshResult(AedRefreshSession.Result result) {
        if (result == null) {
            return RefreshResult.empty();
        }
        return new RefreshResult(result.pending(), result.regex(), result.hardNoEvents(), result.sports(),
                result.fullWindow(), result.incremental(), result.matched(), result.noMatch(),
                result.deferred(), result.failed(), result.status(), result.visited(), result.examined(),
                result.discarded(), result.superseded(), result.unvisited(), result.hasRunnableWork(),
                result.waitingForSports());
    }

    /**
     * Overload without a preparation, so the fallback chain is computed directly.
     */
    static boolean isPromotionEligible(Channel channel, EpgAdvancedDummyChannel current,
            AedChannelAssignment assignment) {
        return isPromotionEligible(channel, current, assignment, null);
    }

    static boolean isPromotionEligible(Channel channel, EpgAdvancedDummyChannel current,
            AedChannelAssignment assignment, AedRefreshPreparation preparation) {
        // Only an EVENT outcome reached through a fallback AED, one whose effective id differs
        // from the requested id, can be promoted.
        if (assignment == null
            || assignment.outcome() != AedChannelAssignment.Outcome.EVENT
                || Objects.equals(assignment.requestedAedId(), assignment.effectiveAedId())) {
            return false;
        }
        // The chain runs from the current AED to the effective one; a preparation supplies it
        // instead when given.
        List<EpgAdvancedDummyChannel> chain = preparation == null
            ? AedFallbackChain.through(current, assignment.effectiveAedId())
            : preparation.fallbackChain(current, assignment.effectiveAedId());
        // The chain must end exactly at the effective AED, otherwise the assignment no longer fits
        // the current configuration.
        if (chain.isEmpty() || !Objects.equals(AedFallbackChain.id(chain.getLast()),
                assignment.effectiveAedId())) {
            return false;
        }
        // Promotion needs at least one non-regex AED before the effective one; for a chain [sports
        // A, regex B] with effective B, A makes this true.
        boolean higherSports = chain.subList(0, chain.size() - 1).stream()
                .anyMatch(aed -> !aed.isRegexBased());
        if (!higherSports || assignment.eventKey() == null) {
            return false;
        }
        // The event must still exist and fall within the effective AED's keep window of hours
        // back, hours ahead and duration.
        AedEvent event = IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey());
        EpgAdvancedDummyChannel effective = chain.getLast();
        return event != null && AEDChannelUpdater.eventWithinKeepPeriod(
            Instant.ofEpochMilli(event.startTimeEpoch()), effective.getHoursBack(),
            effective.getHoursAhead(), effective.getDuration(), false, false);
    }

    /** Whether the assignment was deferred because sports data or the event was unavailable. */
    static boolean isDeferredAssignment(AedChannelAssignment assignment) {
        // Both the refresh flag and one of the two outcome reason strings are required; a null
        // assignment is never deferred.
        return assignment != null
            && assignment.refreshRequested()
            && ("SPORTS_DATA_UNAVAILABLE".equals(assignment.outcomeReason())
                || "SPORTS_EVENT_NOT_AVAILABLE".equals(assignment.outcomeReason()));
    }

    /** Saves the channel on its source; update failures are ignored. */
    static void persistRestoredChannel(Channel restored) {
        // Saves on the first source whose id matches and stops there; with no matching source
        // nothing is saved.
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            if (source.getSourceId() == restored.getSourceId()) {
                try {
                    source.updateChannel(restored);
                } catch (RuntimeException ignored) {
                }
                return;
            }
        }
    }

    /**
     * Builds the row collectDetailed saves: requestedAt is kept from an existing request, run id
     * is always the current sync run, and attempt counters carry over.
     */
    private static AedRefreshRequest request(Channel channel, EpgAdvancedDummyChannel target,
                                             AedRefreshRequest.Reason reason,
                                             AedRefreshRequest.Scope scope,
                                             long incrementalAfter,
                                             AedRefreshRequest existing, long firstNoMatchAt,
                                             AedRefreshRequest.State state, long now) {
        return new AedRefreshRequest(channel.getSourceId(), channel.getType().name(),
                channel.getChannelKey(), channel.getCuid(), channel.getTvgid(), reason, scope,
                incrementalAfter, existing == null ? now : existing.requestedAt(),
                IPTVBoss.getCurrentSyncRunId(),
                existing == null ? 0 : existing.attemptCount(),
                existing == null ? 0L : existing.lastAttemptAt(), null, firstNoMatchAt, state);
    }

    /**
     * Scopes widen in a fixed order: full window over initial scan over incremental; between
     * incremental scopes an incoming CHANGED_EVENTS wins, otherwise NEW_EVENTS, so existing
     * CHANGED_EVENTS merged with incoming NEW_EVENTS gives NEW_EVENTS.
     */
    private static AedRefreshRequest.Scope mergeScope(AedRefreshRequest.Scope current,
                                                      AedRefreshRequest.Scope incoming) {
        if (current == AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW
                || incoming == AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW) {
            return AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        }
        if (current == AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN
                || incoming == AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN) {
            return AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN;
        }
        if (incoming == AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS) {
            return incoming;
        }
        return AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS;
    }

    /**
     * Ignores non-positive values as unset: (0, 500) gives 500, (300, 500) gives 300, and (0, 0)
     * gives 0.
     */
    private static long earliestPositive(long left, long right) {
        if (left <= 0L) {
            return right;
        }
        if (right <= 0L) {
            return left;
        }
        return Math.min(left, right);
    }

    /** The resolved targets for one manual AED refresh operation. */
    public record TargetSelection(List<Channel> eligibleChannels, int selectedGroupCount,
            int unresolvedLayoutReferences, int selectedIdentityCount, int skippedIneligible,
            int eligibleAedConfigurationCount, List<TargetIdentity> targets) {
        /**
         * Builds the target snapshot from the eligible channels at construction time, so AED names
         * are those current when the selection is made.
         */
        public TargetSelection(List<Channel> eligibleChannels, int selectedGroupCount,
                int unresolvedLayoutReferences, int selectedIdentityCount, int skippedIneligible,
                int eligibleAedConfigurationCount) {
            this(eligibleChannels, selectedGroupCount, unresolvedLayoutReferences,
                selectedIdentityCount, skippedIneligible, eligibleAedConfigurationCount,
                snapshotTargets(eligibleChannels));
        }

        /**
         * Copies both lists; List.copyOf rejects a null targets list and null elements, while a
         * null channel list becomes empty.
         */
        public TargetSelection {
            eligibleChannels = eligibleChannels == null ? List.of() : List.copyOf(eligibleChannels);
            targets = List.copyOf(targets);
        }

        static TargetSelection empty() {
            return new TargetSelection(List.of(), 0, 0, 0, 0, 0);
        }

        /**
         * Counts eligible channels, which can differ from targets when a channel has no identity.
         */
        public int eligibleTargetCount() {
            return eligibleChannels.size();
        }
    }

    /** User-facing snapshot of one eligible selected target captured at selection time. */
    public record TargetIdentity(int sourceId, String channelType, String channelKey,
            String aedId, String aedName) {
    }

    /**
     * One target per channel identity, first occurrence kept; the AED name falls back to the id,
     * and when the id is null String.valueOf makes the name the text null, so names are never
     * null.
     */
    private static List<TargetIdentity> snapshotTargets(List<Channel> channels) {
        if (channels == null) {
            return List.of();
        }
        LinkedHashMap<ChannelIdentity, TargetIdentity> targets = new LinkedHashMap<>();
        for (Channel channel : channels) {
            ChannelIdentity identity = ChannelIdentity.of(channel);
            if (identity == null) {
                continue;
            }
            String aedId = channel.getTvgid();
            EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger() == null || aedId == null
                    ? null : IPTVBoss.getEpgManger().getAdvancedDummyChannel(aedId);
            String aedName = aed == null ? aedId : aed.getOutputId();
            targets.putIfAbsent(identity,
                new TargetIdentity(identity.sourceId(), identity.channelType(),
                    identity.channelKey(), aedId,
                    aedName == null || aedName.isBlank() ? String.valueOf(aedId)
                : aedName));
        }
        return List.copyOf(targets.values());
    }

    /** Target outcomes grouped by AED. */
    public record AedSummary(String aedId, String aedName, int channels, int hits,
            int misses, int stillPending, int failed, int noEvent,
            int discarded, int superseded, int unvisited, int deferred) {
        /**
         * Checks run in priority order: any failure wins, BUSY is always not processed, a paused
         * run with unvisited or not-exactly-zero pending (including unknown -1) is Paused, then
         * unvisited, unknown, pending, and leftover deferred, discarded or superseded entries.
         */
        public String status(TargetAdmission admission) {
            if (failed > 0) {
                return "Needs attention";
            }
            if (admission == TargetAdmission.BUSY) {
                return "Not processed";
            }
            if (admission == TargetAdmission.PAUSED
                    && (unvisited > 0 || stillPending != 0)) {
                return "Paused";
            }
            if (unvisited > 0) {
                return "Not processed";
            }
            if (stillPending < 0) {
                return "Pending unknown";
            }
            if (stillPending > 0) {
                return "Pending";
            }
            if (deferred > 0 || discarded > 0 || superseded > 0) {
                return "Needs attention";
            }
            return "Complete";
        }
    }

    /**
     * How a target run ended before or after its session; only COMPLETED can count as successful.
     */
    public enum TargetAdmission {
        COMPLETED,
        BUSY,
        ZERO_ELIGIBLE,
        ENQUEUE_FAILED,
        PAUSED,
        FAILED
    }

    /**
     * stillPending is -1 when the pending count could not be read; the summaries are grouped per
     * AED.
     */
    public record TargetRefreshResult(TargetAdmission admission, int selectedGroupCount,
            int unresolvedLayoutReferences, int selectedIdentityCount, int skippedIneligible,
            int eligibleAedConfigurationCount, int eligibleTargetCount, int queued, int failedToQueue,
            int notEnqueued, AedRefreshSession.Result sessionResult, int stillPending,
            List<AedSummary> aedSummaries) {

        /**
         * Copies the summaries; a null list is rejected by List.copyOf.
         */
        public TargetRefreshResult {
            aedSummaries = List.copyOf(aedSummaries);
        }

        public TargetRefreshResult(TargetAdmission admission, int selectedGroupCount,
                int unresolvedLayoutReferences, int selectedIdentityCount, int skippedIneligible,
                int eligibleAedConfigurationCount, int eligibleTargetCount, int queued, int failedToQueue,
                int notEnqueued, AedRefreshSession.Result sessionResult, int stillPending) {
            this(admission, selectedGroupCount, unresolvedLayoutReferences, selectedIdentityCount,
                skippedIneligible, eligibleAedConfigurationCount, eligibleTargetCount, queued, failedToQueue,
                notEnqueued, sessionResult, stillPending, List.of());
        }

        /**
         * Shorter form leaves stillPending unknown as -1 and summaries empty.
         */
        public TargetRefreshResult(TargetAdmission admission, int selectedGroupCount,
                int unresolvedLayoutReferences, int selectedIdentityCount, int skippedIneligible,
                int eligibleAedConfigurationCount, int eligibleTargetCount, int queued, int failedToQueue,
                int notEnqueued, AedRefreshSession.Result sessionResult) {
            this(admission, selectedGroupCount, unresolvedLayoutReferences, selectedIdentityCount,
                skippedIneligible, eligibleAedConfigurationCount, eligibleTargetCount, queued, failedToQueue,
                notEnqueued, sessionResult, -1);
        }

        /**
         * Nothing ran, so every eligible target counts as not enqueued and nothing as queued.
         */
        public static TargetRefreshResult busy(TargetSelection selection) {
            return of(TargetAdmission.BUSY, selection, 0, 0, selection.eligibleTargetCount(), null);
        }

        static TargetRefreshResult zeroEligible(TargetSelection selection) {
            return of(TargetAdmission.ZERO_ELIGIBLE, selection, 0, 0,
                selection.eligibleTargetCount(), null);
        }

        static TargetRefreshResult enqueueFailed(TargetSelection selection, int queued,
                int failedToQueue, int notEnqueued) {
            return of(TargetAdmission.ENQUEUE_FAILED, selection, queued, failedToQueue,
                notEnqueued, null);
        }

        static TargetRefreshResult paused(TargetSelection selection, int queued,
                int failedToQueue, int notEnqueued, AedRefreshSession.Result result) {
            return of(TargetAdmission.PAUSED, selection, queued, failedToQueue, notEnqueued,
                result);
        }

        static TargetRefreshResult completed(TargetSelection selection, int queued,
                int failedToQueue, int notEnqueued, AedRefreshSession.Result result) {
            return of(TargetAdmission.COMPLETED, selection, queued, failedToQueue, notEnqueued,
                result);
        }

        public static TargetRefreshResult failed(TargetSelection selection, int queued,
                int failedToQueue, int notEnqueued) {
            return of(TargetAdmission.FAILED, selection, queued, failedToQueue, notEnqueued,
                null);
        }

        static TargetRefreshResult fromSession(TargetSelection selection, int queued,
                int failedToQueue, int notEnqueued, AedRefreshSession.Result result) {
            // PAUSED and FAILED session statuses map directly; any other status, and a null
            // result, map to COMPLETED.
            TargetAdmission admission = result != null
                    && result.status() == AedRefreshSession.Status.PAUSED
                ? TargetAdmission.PAUSED
                : result != null && result.status() == AedRefreshSession.Status.FAILED
                    ? TargetAdmission.FAILED : TargetAdmission.COMPLETED;
                return of(admission, selection, queued, failedToQueue, notEnqueued, result);
        }

        /** Builds an immutable summary for the pending-snapshot processing path. */
        static TargetRefreshResult fromPending(List<AedRefreshRequest> pendingAtStart,
                                               AedRefreshSession.Result result) {
            // The snapshot is copied so later changes to the caller's list do not affect the
            // summary.
            List<AedRefreshRequest> safeRows = pendingAtStart == null
                    ? List.of() : List.copyOf(pendingAtStart);
            List<AedSummary> summaries = summarizePending(safeRows, result);
            // Total still pending is -1 as soon as any group is unknown, otherwise the sum over
            // groups.
            int known = summaries.stream().anyMatch(row -> row.stillPending() < 0)
                    ? -1 : summaries.stream().mapToInt(AedSummary::stillPending).sum();
            // Distinct requested AED ids, a null id counting as one.
            int aeds = (int) safeRows.stream().map(AedRefreshRequest::requestedAedId)
                    .distinct().count();
            TargetAdmission admission;
            if (result == null) {
                admission = TargetAdmission.FAILED;
            } else {
                // Unlike fromSession, a session still RUNNING maps to FAILED here, and a null
                // result is FAILED.
                admission = switch (result.status()) {
                    case PAUSED -> TargetAdmission.PAUSED;
                    case FAILED, RUNNING -> TargetAdmission.FAILED;
                    case COMPLETED -> TargetAdmission.COMPLETED;
                };
            }
            // Both the selected identity count and eligible count equal the snapshot size; group,
            // queue and failure counts are zero because no selection or queueing happened.
            return new TargetRefreshResult(admission, 0, 0, safeRows.size(), 0,
                    aeds, safeRows.size(), 0, 0, 0, result, known, summaries);
        }

        private static TargetRefreshResult of(TargetAdmission admission,
                TargetSelection selection, int queued, int failedToQueue, int notEnqueued,
                AedRefreshSession.Result result) {
            // Summaries always come from the selection's targets, so even BUSY and ZERO_ELIGIBLE
            // results list their AEDs, with every target unvisited.
            List<AedSummary> summaries = summarizeTargets(selection, result);
            int known = summaries.stream().anyMatch(row -> row.stillPending() < 0)
                    ? -1 : summaries.stream().mapToInt(AedSummary::stillPending).sum();
            return new TargetRefreshResult(admission, selection.selectedGroupCount(),
                    selection.unresolvedLayoutReferences(), selection.selectedIdentityCount(),
                    selection.skippedIneligible(), selection.eligibleAedConfigurationCount(),
                    selection.eligibleTargetCount(), queued, failedToQueue, notEnqueued,
                    result, known, summaries);
        }

        /**
         * True once a session result is attached, including paused or failed sessions.
         */
        public boolean processingBegan() {
            return sessionResult != null;
        }

        public boolean successful() {
            // A COMPLETED admission with no session, as when every channel conflicted, also counts
            // as successful.
            return admission == TargetAdmission.COMPLETED
                    && (sessionResult == null || sessionResult.successful());
        }
    }

    /**
     * Key used to deduplicate channels and to match session outcomes and pending rows to targets;
     * cuid and tvgid are not part of it.
     */
    private record ChannelIdentity(int sourceId, String channelType, String channelKey) {
        static ChannelIdentity of(Channel channel) {
            return channel == null || channel.getType() == null || channel.getChannelKey() == null
                ? null
                : new ChannelIdentity(channel.getSourceId(), channel.getType().name(),
                    channel.getChannelKey());
        }

        static ChannelIdentity of(AedRefreshRequest request) {
            return request == null || request.channelType() == null || request.channelKey() == null
                ? null
                : new ChannelIdentity(request.sourceId(), request.channelType(),
                    request.channelKey());
            }
    }

    private static List<AedSummary> summarizeTargets(TargetSelection selection,
                                                     AedRefreshSession.Result result) {
        // Targets are grouped by the AED id captured at selection time, not by the channel's
        // current tvgid.
        if (selection.targets().isEmpty()) {
            return List.of();
        }
        // Pending rows are re-read after the run; if the read throws, the failure is logged and
        // every group reports stillPending -1.
        Set<ChannelIdentity> pending = new HashSet<>();
        boolean pendingKnown = false;
        try {
            Database database = IPTVBoss.getDatabase();
            List<AedRefreshRequest> rows = database == null
                    ? null : database.getPendingAedRefreshRequestsStrict();
            if (rows != null) {
                for (AedRefreshRequest row : rows) {
                    pending.add(ChannelIdentity.of(row));
                }
                pendingKnown = true;
            }
        } catch (RuntimeException exception) {
            logTargetFailure("Unable to count still-pending AED refresh requests", exception);
        }
        Map<ChannelIdentity, AedRefreshSession.Outcome> outcomes = new LinkedHashMap<>();
        if (result != null) {
            // Outcomes are keyed by channel identity, so a later outcome for the same channel
            // replaces an earlier one.
            for (AedRefreshSession.TargetOutcome outcome : result.targetOutcomes()) {
                outcomes.put(new ChannelIdentity(outcome.sourceId(), outcome.channelType(),
                        outcome.channelKey()), outcome.outcome());
            }
        }
        LinkedHashMap<String, List<TargetIdentity>> groupedTargets = new LinkedHashMap<>();
        for (TargetIdentity target : selection.targets()) {
            groupedTargets.computeIfAbsent(target.aedId(), ignored -> new ArrayList<>()).add(target);
        }
        List<AedSummary> summaries = new ArrayList<>();
        for (List<TargetIdentity> targets : groupedTargets.values()) {
            int hits = 0;
            int misses = 0;
            int noEvent = 0;
            int discarded = 0;
            int superseded = 0;
            int unvisited = 0;
            int deferred = 0;
            int stillPending = 0;
            int failed = 0;
            for (TargetIdentity target : targets) {
                ChannelIdentity identity = new ChannelIdentity(target.sourceId(),
                        target.channelType(), target.channelKey());
                // A target the session never reported counts as UNVISITED.
                AedRefreshSession.Outcome outcome = outcomes.getOrDefault(identity,
                        AedRefreshSession.Outcome.UNVISITED);
                switch (outcome) {
                    case HIT -> hits++;
                    case MISS -> misses++;
                    case NO_EVENT -> noEvent++;
                    case FAILED -> failed++;
                    case UNVISITED -> unvisited++;
                    case DEFERRED -> deferred++;
                    case DISCARDED -> discarded++;
                    case SUPERSEDED -> superseded++;
                }
                if (pending.contains(identity)) {
                    stillPending++;
                }
            }
            TargetIdentity first = targets.getFirst();
            summaries.add(new AedSummary(first.aedId(), first.aedName(), targets.size(),
                hits, misses, pendingKnown ? stillPending : -1,
                failed, noEvent, discarded, superseded,
                unvisited, deferred));
        }
        // Names are never null here, so the case-insensitive compare is safe; ties are broken by
        // id with nulls last.
        summaries.sort(Comparator.comparing(AedSummary::aedName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AedSummary::aedId, Comparator.nullsLast(String::compareTo)));
        return List.copyOf(summaries);
    }

    /**
     * Same counting as summarizeTargets, but grouped by each row's requested AED id, skipping null
     * rows and null outcomes, with names looked up from the current EPG manager.
     */
    private static List<AedSummary> summarizePending(List<AedRefreshRequest> pendingAtStart,
                                                     AedRefreshSession.Result result) {
        if (pendingAtStart == null || pendingAtStart.isEmpty()) {
            return List.of();
        }
        Set<ChannelIdentity> pending = new HashSet<>();
        boolean pendingKnown = false;
        try {
            Database database = IPTVBoss.getDatabase();
            List<AedRefreshRequest> rows = database == null
                    ? null : database.getPendingAedRefreshRequestsStrict();
            if (rows != null) {
                for (AedRefreshRequest row : rows) {
                    // Rows without type or key produce no identity and are left out of the pending
                    // set.
                    ChannelIdentity identity = ChannelIdentity.of(row);
                    if (identity != null) {
                        pending.add(identity);
                    }
                }
                pendingKnown = true;
            }
        } catch (RuntimeException exception) {
            logTargetFailure("Unable to count still-pending AED refresh requests", exception);
        }
        Map<ChannelIdentity, AedRefreshSession.Outcome> outcomes = new LinkedHashMap<>();
        if (result != null) {
            for (AedRefreshSession.TargetOutcome outcome : result.targetOutcomes()) {
                if (outcome == null || outcome.outcome() == null) {
                    continue;
                }
                outcomes.put(new ChannelIdentity(outcome.sourceId(), outcome.channelType(),
                    outcome.channelKey()), outcome.outcome());
            }
        }
        LinkedHashMap<String, List<AedRefreshRequest>> groupedTargets = new LinkedHashMap<>();
        for (AedRefreshRequest row : pendingAtStart) {
            if (row == null) {
                continue;
            }
            groupedTargets.computeIfAbsent(row.requestedAedId(),
                key -> new ArrayList<>()).add(row);
        }
        List<AedSummary> summaries = new ArrayList<>();
        for (Map.Entry<String, List<AedRefreshRequest>> entry : groupedTargets.entrySet()) {
            List<AedRefreshRequest> targets = entry.getValue();
            int hits = 0;
            int misses = 0;
            int noEvent = 0;
            int discarded = 0;
            int superseded = 0;
            int unvisited = 0;
            int deferred = 0;
            int stillPending = 0;
            int failed = 0;
            for (AedRefreshRequest target : targets) {
                ChannelIdentity identity = ChannelIdentity.of(target);
                AedRefreshSession.Outcome outcome = outcomes.getOrDefault(identity,
                    AedRefreshSession.Outcome.UNVISITED);
                switch (outcome) {
                    case HIT -> hits++;
                    case MISS -> misses++;
                    case NO_EVENT -> noEvent++;
                    case FAILED -> failed++;
                    case UNVISITED -> unvisited++;
                    case DEFERRED -> deferred++;
                    case DISCARDED -> discarded++;
                    case SUPERSEDED -> superseded++;
                }
                if (pending.contains(identity)) {
                    stillPending++;
                }
            }
            summaries.add(new AedSummary(entry.getKey(), pendingAedName(entry.getKey()),
                    targets.size(), hits, misses, pendingKnown ? stillPending : -1,
                    failed, noEvent,
                    discarded, superseded, unvisited, deferred));
        }
        summaries.sort(Comparator.comparing(AedSummary::aedName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AedSummary::aedId, Comparator.nullsLast(String::compareTo)));
        return List.copyOf(summaries);
    }

    /**
     * Uses the AED's output id when it is set and not blank, otherwise the id itself, and an empty
     * string for a null id, so the sort never sees a null name.
     */
    private static String pendingAedName(String aedId) {
        EpgManager manager = IPTVBoss.getEpgManger();
        EpgAdvancedDummyChannel aed = manager == null || aedId == null
                ? null : manager.getAdvancedDummyChannel(aedId);
        String outputName = aed == null ? null : aed.getOutputId();
        return outputName == null || outputName.isBlank()
                ? aedId == null ? "" : aedId : outputName;
    }

    /**
     * Group key for deduplication in selectLayoutTargets, built from layout id and group id.
     */
    private record GroupIdentity(int layoutId, int groupId) {
        static GroupIdentity of(LayoutGroup group) {
            return new GroupIdentity(group.getLayoutId(), group.getGroupId());
        }
    }

    private record GroupChannels(Layout layout, List<LayoutChannel> channels) {
        private GroupChannels {
            // A null channel list becomes empty and any list is copied, so resolution results are
            // immutable.
            channels = channels == null ? List.of() : List.copyOf(channels);
        }
    }

    /**
     * aed is null when the channel did not resolve or its tvgid matched no AED.
     */
    private record ResolvedChannel(Channel channel, EpgAdvancedDummyChannel aed) {
    }

    /**
     * request is set only when the database applied the change; conflict is true only for a
     * NOT_CURRENT result.
     */
    private record QueueOutcome(AedRefreshRequest request, boolean conflict) {
    }

    /**
     * Captures the database, managers and runtime generation at creation for
     * targetRuntimeStillCurrent; the volatile fields are read and written from other threads
     * without SESSION_LOCK, through the handle's cancel and cancelActiveSession.
     */
    private static final class TargetOperation {
        private final Database database = IPTVBoss.getDatabase();
        private final SourceManager sourceManager = IPTVBoss.getSourceManager();
        private final EpgManager epgManager = IPTVBoss.getEpgManger();
        private final long runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        private volatile boolean cancellationRequested;
        private volatile AedRefreshSession session;

        private void cancel() {
            // The flag is set before the session is read, so whichever order the session is
            // attached in, later isCancelled checks see the request.
            cancellationRequested = true;
            AedRefreshSession current = session;
            if (current != null) {
                current.cancel();
            }
        }

        private boolean isCancelled() {
            return cancellationRequested;
        }
    }

    /**
     * Holds a reserved slot until it is passed to refreshTargets or closed; until then automatic
     * sessions return empty results.
     */
    public static final class TargetOperationHandle implements AutoCloseable {
        private final TargetOperation operation;

        private TargetOperationHandle(TargetOperation operation) {
            this.operation = operation;
        }

        public void cancel() {
            operation.cancel();
        }

        @Override
        public void close() {
            // Before a session exists, close simply gives up the reservation; once one exists it
            // only cancels, and refreshTargets' finally frees the slot.
            synchronized (SESSION_LOCK) {
                if (activeTargetOperation == operation && operation.session == null) {
                    activeTargetOperation = null;
                } else if (activeTargetOperation == operation) {
                    // Once processing may have begun, only the operation's
                    // own finally clause releases ownership.
                    operation.cancel();
                }
            }
        }
    }

    /** Atomically reserves the target operation slot; returns null when another run is active. */
    public static TargetOperationHandle tryReserveTargetOperation() {
        // A returned handle keeps activeTargetOperation set until refreshTargets finishes with it
        // or the handle is closed.
        synchronized (SESSION_LOCK) {
            if (activeSession != null || activeTargetOperation != null) {
                return null;
            }
            TargetOperation operation = new TargetOperation();
            activeTargetOperation = operation;
            return new TargetOperationHandle(operation);
        }
    }
    /**
     * Flat counters of a session result for processPending callers; successful depends only on
     * status.
     */
    public record RefreshResult(int pending, int regex, int hardNoEvents, int sports, int fullWindow,
                                int incremental, int matched, int noMatch, int deferred, int failures,
                                io.github.mivivia.iptvboss.services.AedRefreshSession.Status status,
                                int visited, int examined, int discarded, int superseded,
                                int unvisited, boolean hasRunnableWork, boolean waitingForSports) {

        /**
         * Short form assumes a COMPLETED run in which visited and examined both equal pending and
         * the remaining counters are zero.
         */
        public RefreshResult(int pending, int regex, int hardNoEvents, int sports, int fullWindow,
                             int incremental, int matched, int noMatch, int deferred, int failures) {
        this(pending, regex, hardNoEvents, sports, fullWindow, incremental, matched, noMatch,
            deferred, failures, io.github.mivivia.iptvboss.services.AedRefreshSession.Status.COMPLETED,
            pending, pending, 0, 0, 0, false, false);
        }

        /**
         * Result for when no work was started: all counters zero and status COMPLETED, so it
         * reports successful.
         */
        public static RefreshResult empty() {
            return new RefreshResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    io.github.mivivia.iptvboss.services.AedRefreshSession.Status.COMPLETED, 0, 0, 0, 0, 0, false, false);
        }

        /**
         * Only COMPLETED counts; PAUSED, FAILED and RUNNING all give false.
         */
        public boolean successful() {
            return status == io.github.mivivia.iptvboss.services.AedRefreshSession.Status.COMPLETED;
        }
    }
}
