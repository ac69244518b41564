/*
 * Refreshes every channel tied to one advanced dummy EPG (AED) entry, either by its requested
 * tvg-id or by the effective AED stored in the database. Matching channels are collected from all
 * sources and sorted, then each is checked against its stored assignment to choose between
 * skipping, promoting a fallback or running the channel updater. Each channel's AED fields are
 * captured before any change so that a failure can roll them back and persist the channel with a
 * refresh flag. Failures are collected per channel instead of aborting, and the result reports
 * totals, refresh counts and failures.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class AedAssignedChannelRefreshService {

    /**
     * Only channels whose EPG source id equals this value count as AED-assigned; all other
     * channels are ignored when matching.
     */
    private static final int AED_EPG_SOURCE_ID = -100;
    /**
     * Nulls sort last and text compares case-insensitively, so a missing name or key cannot throw
     * during sorting.
     */
    private static final Comparator<String> SAFE_STRING_COMPARATOR =
            Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
    /**
     * Sorts by source id, then type name (a null type becomes the empty string and sorts first),
     * original name and channel key, so channels are processed and reported in a stable order.
     */
    private static final Comparator<AssignedChannelTarget> ASSIGNED_CHANNEL_ORDER =
            Comparator.comparing((AssignedChannelTarget target) -> target.channel().getSourceId())
                    .thenComparing(target -> target.channel().getType() == null
                            ? "" : target.channel().getType().name(), SAFE_STRING_COMPARATOR)
                    .thenComparing(target -> target.channel().getOrginalChannelName(), SAFE_STRING_COMPARATOR)
                    .thenComparing(target -> target.channel().getChannelKey(), SAFE_STRING_COMPARATOR);

    private AedAssignedChannelRefreshService() {}

    /**
     * Returns an empty list when sources is null or the id is null or blank.
     */
    public static List<Channel> findAssignedChannels(Collection<Source> sources, String aedOriginalId) {
        return findAssignedChannelTargets(sources, aedOriginalId).stream()
                .map(AssignedChannelTarget::channel)
                .toList();
    }

    /**
     * Throws IllegalStateException when no source manager exists; otherwise refreshes every
     * source's channels with the forced-refresh updater.
     */
    public static RefreshResult refreshAssignedChannels(EpgAdvancedDummyChannel epgChannel) {
        if (IPTVBoss.getSourceManager() == null)
            throw new IllegalStateException("Source manager is not available");
        return refreshAssignedChannels(IPTVBoss.getSourceManager().getSources(), epgChannel,
                AEDChannelUpdater::updateChannelForForcedRefresh);
    }

    /**
     * The updater is a parameter so another refresh action can be passed in; a failing channel is
     * recorded and the loop moves on to the next one.
     */
    static RefreshResult refreshAssignedChannels(Collection<Source> sources, EpgAdvancedDummyChannel epgChannel,
            BiConsumer<EpgAdvancedDummyChannel, Channel> channelUpdater) {
        Objects.requireNonNull(epgChannel, "epgChannel");
        Objects.requireNonNull(channelUpdater, "channelUpdater");
        String aedOriginalId = getAedOriginalId(epgChannel);
        List<AssignedChannelTarget> assignedChannels = findAssignedChannelTargets(sources, aedOriginalId);
        List<RefreshFailure> failures = new ArrayList<>();
        int refreshedChannels = 0;

        for (AssignedChannelTarget target : assignedChannels) {
            Channel channel = target.channel();
            // Captured before any change so that a failed promotion or an exception can put the
            // channel's AED fields back.
            AedChannelSnapshot snapshot = AedChannelSnapshot.capture(channel);
            try {
                // Without a database the assignment is null, which makes unchanged false, so the
                // channel is always updated.
                AedChannelAssignment assignment = IPTVBoss.getDatabase() == null
                        ? null : IPTVBoss.getDatabase().getAedAssignment(channel);
                EpgAdvancedDummyChannel requested = requestedAed(channel, epgChannel);
                // A channel counts as unchanged only when it has a stored assignment, no refresh
                // was requested, and the stored fingerprint equals one recomputed from the current
                // requested and effective AEDs.
                boolean unchanged = assignment != null && !assignment.refreshRequested()
                        && Objects.equals(assignment.matchingConfigFingerprint(),
                                currentMatchingFingerprint(channel, assignment, epgChannel));
                // Promotion is only considered for unchanged channels; changed settings go through
                // the updater instead.
                boolean promotion = unchanged
                        && AedRefreshCoordinator.isPromotionEligible(channel, requested, assignment);
                // A channel whose last outcome was NO_MATCH is retried unless its requested AED is
                // regex-based or the matcher marks it as an explicit no-event channel.
                boolean noMatchRetry = assignment != null
                        && assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH
                        && !requested.isRegexBased()
                        && IPTVBoss.getMatcherService() != null
                        && !IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, requested);
                boolean recovering = IPTVBoss.getDatabase() != null
                        && AedRefreshCoordinator.needsNoEventRecovery(channel, requested,
                                IPTVBoss.getDatabase().getAedRefreshRequest(channel));
                // The channel is skipped only when all four flags allow it; for example
                // unchanged=true with the other three false skips it. A skipped channel is neither
                // counted as refreshed nor as failed. The assignment is never null here, because
                // unchanged requires it.
                if (unchanged && !promotion && !noMatchRetry && !recovering) {
                    Logger logger = IPTVBoss.getMainLogger();
                    if (logger != null) logger.write("AED save refresh skipped | "
                            + AEDChannelUpdater.getSanitizedChannelRef(channel)
                            + " | requested=" + channel.getTvgid()
                            + " | effective=" + assignment.effectiveAedId()
                            + " | reason=unchanged settings and no eligible retry", LogLevel.VERBOSE);
                    continue;
                }
                // When promotion returns false the snapshot is restored, yet the channel still
                // counts as refreshed.
                if (promotion) {
                    if (!AEDChannelUpdater.promoteFallback(requested, channel,
                            assignment.effectiveAedId())) snapshot.restore(channel);
                } else channelUpdater.accept(requested, channel);
                refreshedChannels++;
            } catch (Exception ex) {
                // Marks the refresh as pending, rolls the channel back and records the failure; an
                // exception thrown by this call itself would escape the loop.
                AedAssignmentService.markRefreshPending(epgChannel, channel, "MANUAL_REFRESH_FAILED");
                Exception failure = restoreFailedChannel(target, snapshot, ex);
                failures.add(new RefreshFailure(AEDChannelUpdater.getSanitizedChannelRef(channel), failure));
                logRefreshFailure(aedOriginalId, channel, failure);
            }
        }

        // The total includes skipped channels, so refreshed plus failures can be lower than the
        // total.
        return new RefreshResult(aedOriginalId, assignedChannels.size(), refreshedChannels, List.copyOf(failures));
    }

    /**
     * A channel matches when it uses the AED source id, has a tvg-id, and either that tvg-id
     * equals the id ignoring case or its stored effective AED does. Null sources and null channels
     * are skipped.
     */
    private static List<AssignedChannelTarget> findAssignedChannelTargets(Collection<Source> sources,
            String aedOriginalId) {
        if (sources == null || aedOriginalId == null || aedOriginalId.isBlank())
            return List.of();

        List<AssignedChannelTarget> matches = new ArrayList<>();
        for (Source source : sources) {
            if (source == null)
                continue;
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                if (channel == null)
                    continue;
                if (channel.getEpgSourceId() == AED_EPG_SOURCE_ID
                        && channel.getTvgid() != null
                        && (channel.getTvgid().equalsIgnoreCase(aedOriginalId)
                        || isEffectiveAssignment(channel, aedOriginalId))) {
                    matches.add(new AssignedChannelTarget(source, channel));
                }
            }
        }
        matches.sort(ASSIGNED_CHANNEL_ORDER);
        return matches;
    }

    /**
     * Prefers the original id and falls back to the output id when the original is null or blank.
     */
    private static String getAedOriginalId(EpgAdvancedDummyChannel epgChannel) {
        if (epgChannel.getOriginalId() != null && !epgChannel.getOriginalId().isBlank())
            return epgChannel.getOriginalId();
        return epgChannel.getOutputId();
    }

    /**
     * Returns false without a database; the effective id is compared ignoring case.
     */
    private static boolean isEffectiveAssignment(Channel channel, String aedId) {
        if (IPTVBoss.getDatabase() == null) return false;
        io.github.mivivia.iptvboss.epg.events.AedChannelAssignment assignment
                = IPTVBoss.getDatabase().getAedAssignment(channel);
        return assignment != null && assignment.effectiveAedId() != null
                && assignment.effectiveAedId().equalsIgnoreCase(aedId);
    }

    /**
     * The effective AED is looked up by the stored effective id when an EPG manager exists;
     * otherwise the edited AED is used, and both AEDs feed the fingerprint.
     */
    private static String currentMatchingFingerprint(Channel channel,
            io.github.mivivia.iptvboss.epg.events.AedChannelAssignment assignment,
            EpgAdvancedDummyChannel editedAed) {
        EpgAdvancedDummyChannel requested = requestedAed(channel, editedAed);
        EpgAdvancedDummyChannel effective = assignment.effectiveAedId() != null
                && IPTVBoss.getEpgManger() != null
                ? IPTVBoss.getEpgManger().getAdvancedDummyChannel(assignment.effectiveAedId())
                : editedAed;
        return AedAssignmentService.matchingConfigFingerprint(requested, effective);
    }

    /**
     * Returns the edited AED when the channel's tvg-id equals its id (case-sensitive, unlike the
     * matching step), when the tvg-id is null, or when no EPG manager exists. Otherwise the
     * channel's own tvg-id is looked up, for example a channel matched only through its effective
     * assignment. A missing AED throws, and the refresh loop records that throw as a failure.
     */
    private static EpgAdvancedDummyChannel requestedAed(Channel channel,
            EpgAdvancedDummyChannel editedAed) {
        if (Objects.equals(channel.getTvgid(), getAedOriginalId(editedAed))
                || channel.getTvgid() == null || IPTVBoss.getEpgManger() == null) {
            return editedAed;
        }
        EpgAdvancedDummyChannel requested = IPTVBoss.getEpgManger()
                .getAdvancedDummyChannel(channel.getTvgid());
        if (requested == null) throw new IllegalStateException(
                "Requested AED is unavailable: " + channel.getTvgid());
        return requested;
    }

    /**
     * Restores the snapshot, flags the channel for refresh and persists it through its owning
     * source. If any of these steps throws, that exception is added as suppressed to the refresh
     * exception, so the original refresh exception is always the one returned.
     */
    private static Exception restoreFailedChannel(AssignedChannelTarget target,
            AedChannelSnapshot snapshot, Exception refreshException) {
        try {
            snapshot.restore(target.channel());
            target.channel().setAedNeedsRefresh(true);
            target.source().updateChannel(target.channel());
            return refreshException;
        } catch (Exception persistException) {
            refreshException.addSuppressed(persistException);
            return refreshException;
        }
    }

    /**
     * Failures are written at INFO level, whereas skipped channels are logged at VERBOSE.
     */
    private static void logRefreshFailure(String aedOriginalId, Channel channel,
            Exception exception) {
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("Failed to refresh assigned AED channel "
                    + AEDChannelUpdater.getSanitizedChannelRef(channel)
                    + " for aed=" + aedOriginalId
                    + ": " + exception.getMessage(), LogLevel.INFO);
        }
    }

    /**
     * Example: with a total of 3, 0 refreshed and 1 failure (two skipped), the result is a
     * complete failure and not a partial one. isSuccess is true whenever there are no failures,
     * even if every channel was skipped.
     */
    public record RefreshResult(String aedOriginalId, int totalAssignedChannels,
            int refreshedChannels, List<RefreshFailure> failures) {
        public boolean isSuccess() {
            return failures.isEmpty();
        }

        public boolean isPartialFailure() {
            return refreshedChannels > 0 && !failures.isEmpty();
        }

        public boolean isCompleteFailure() {
            return totalAssignedChannels > 0 && refreshedChannels == 0 && !failures.isEmpty();
        }

        /**
         * Uses the first failure's exception as the cause and attaches the rest as suppressed;
         * with no failures it returns a generic exception without a cause.
         */
        public RuntimeException toException() {
            if (failures.isEmpty())
                return new IllegalStateException("Failed to refresh assigned channels for AED " + aedOriginalId);
            Exception firstCause = failures.getFirst().cause();
            RuntimeException exception = new IllegalStateException(
                    "Failed to refresh assigned channels for AED " + aedOriginalId
                            + " (" + failures.size() + " channel(s))", firstCause);
            for (int i = 1; i < failures.size(); i++)
                exception.addSuppressed(failures.get(i).cause());
            return exception;
        }
    }

    public record RefreshFailure(String channelReference, Exception cause) {}

    /**
     * The source is kept so that a rolled-back channel can be persisted through the source it
     * belongs to.
     */
    private record AssignedChannelTarget(Source source, Channel channel) {}

    /**
     * Holds the AED-related channel fields that an update may change and that a rollback must
     * bring back.
     */
    private record AedChannelSnapshot(int aedNumber, long lastAdvDumOutput,
            boolean aedNeedsRefresh, String lastAEDUpdateChannelName,
            String lastAEDUpdateLogo, String lastAEDEvent, String lastAEDLeague,
            String teamBasedAEDTeam, long lastAEDStartTime,
            boolean lastAEDRegexExplicitDate,
            String aedLookupChannelName, boolean useAedLookupChannelName) {

        private static AedChannelSnapshot capture(Channel channel) {
            return new AedChannelSnapshot(channel.getAEDNumber(), channel.getLastAdvDumOutput(),
                    channel.isAedNeedsRefresh(), channel.getLastAEDUpdateChannelName(),
                    channel.getLastAEDUpdateLogo(), channel.getLastAEDEvent(),
                    channel.getLastAEDLeague(), channel.getTeamBasedAEDTeam(),
                    channel.getLastAEDStartTime(), channel.isLastAEDRegexExplicitDate(),
                    channel.getAedLookupChannelName(), channel.isUseAedLookupChannelName());
        }

        /**
         * Writes each captured field back onto the channel through its setter.
         */
        private void restore(Channel channel) {
            channel.setAEDNumber(aedNumber);
            channel.setLastAdvDumOutput(lastAdvDumOutput);
            channel.setAedNeedsRefresh(aedNeedsRefresh);
            channel.setLastAEDUpdateChannelName(lastAEDUpdateChannelName);
            channel.setLastAEDUpdateLogo(lastAEDUpdateLogo);
            channel.setLastAEDEvent(lastAEDEvent);
            channel.setLastAEDLeague(lastAEDLeague);
            channel.setTeamBasedAEDTeam(teamBasedAEDTeam);
            channel.setLastAEDStartTime(lastAEDStartTime);
            channel.setLastAEDRegexExplicitDate(lastAEDRegexExplicitDate);
            channel.setAedLookupChannelName(aedLookupChannelName);
            channel.setUseAedLookupChannelName(useAedLookupChannelName);
            channel.clearAedLookupChannelName();
        }
    }
}
