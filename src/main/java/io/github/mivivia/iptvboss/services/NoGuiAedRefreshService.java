/*
 * Scans enabled layouts for enabled custom sports groups and runs two passes over them. A linked
 * group is first resolved to the layout and group it points at. The first pass refreshes the
 * custom sports TXT channel-name cache of each distinct source those groups draw channels from.
 * The second pass finds AED-backed channels judged stale and hands each one to a collector. The
 * public entry points fetch the source, layout and EPG managers from IPTVBoss and return empty
 * results when one is missing, while package-private overloads take every lookup and action as a
 * function. Per-source and per-channel errors are counted and recorded in the results; a
 * collection that throws has the channel's AED fields rolled back, flagged and persisted.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Refreshes custom sports TXT caches and stale AED channels of enabled layouts without the GUI.
 */
public final class NoGuiAedRefreshService {
    /**
     * Only channels whose EPG source id equals this value count as AED-backed in
     * isAedBackedChannel.
     */
    private static final int AED_EPG_SOURCE_ID = -100;

    /**
     * Not instantiable; every member is static.
     */
    private NoGuiAedRefreshService() {
    }

    /**
     * Wires the real TXT and AED passes into the injectable overload below.
     */
    public static OutputRefreshResult refreshOutputCustomSportsData(Collection<Layout> targetLayouts) {
        return refreshOutputCustomSportsData(targetLayouts,
                NoGuiAedRefreshService::refreshCustomSportsTxtCaches,
                NoGuiAedRefreshService::refreshStaleCustomSportsAeds);
    }

    /**
     * The refreshers are null-checked before any work, and the TXT pass runs before the AED pass
     * on the same layouts. A null or empty layout collection is passed through unchanged, and each
     * real pass turns it into an empty result.
     */
    static OutputRefreshResult refreshOutputCustomSportsData(Collection<Layout> targetLayouts,
            Function<Collection<Layout>, CustomSportsTxtRefreshResult> txtRefresher,
            Function<Collection<Layout>, RefreshResult> aedRefresher) {
        Objects.requireNonNull(txtRefresher, "txtRefresher");
        Objects.requireNonNull(aedRefresher, "aedRefresher");
        CustomSportsTxtRefreshResult txtRefreshResult = txtRefresher.apply(targetLayouts);
        RefreshResult aedRefreshResult = aedRefresher.apply(targetLayouts);
        return new OutputRefreshResult(txtRefreshResult, aedRefreshResult);
    }

    /**
     * Returns an empty result unless both managers exist. Otherwise linked groups are resolved
     * through the layout manager and channel source ids through the source manager.
     */
    public static CustomSportsTxtRefreshResult refreshCustomSportsTxtCaches(Collection<Layout> targetLayouts) {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        LayoutManager layoutManager = IPTVBoss.getLayoutManager();
        if (sourceManager == null || layoutManager == null) {
            return CustomSportsTxtRefreshResult.empty();
        }
        return refreshCustomSportsTxtCaches(targetLayouts, layoutManager::getLayout,
                sourceManager::getSource, Source::refreshCustomSportsChannelNamesCache);
    }

    /**
     * A null layout skips the layout scan entirely and refreshes every source the source manager
     * knows. A non-null layout refreshes only the sources reachable from its own enabled custom
     * sports groups.
     */
    public static CustomSportsTxtRefreshResult refreshCustomSportsTxtCachesForOutput(Layout layout) {
        if (layout == null) {
            return refreshAllCustomSportsTxtCaches();
        }
        return refreshCustomSportsTxtCaches(List.of(layout));
    }

    public static CustomSportsTxtRefreshResult refreshAllCustomSportsTxtCaches() {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        if (sourceManager == null) {
            return CustomSportsTxtRefreshResult.empty();
        }

        // No layout is scanned on this path, so the logged counts cover every source, and
        // scannedGroups in the result stays 0.
        CustomSportsTxtRefreshResult result = refreshAllCustomSportsTxtCaches(sourceManager.getSources(),
                Source::refreshCustomSportsChannelNamesCache);
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("Custom sports TXT refresh completed sources=" + result.candidateSources()
                    + " loaded=" + result.loadedSources()
                    + " skipped=" + result.skippedSources()
                    + " failed=" + result.failedSources(), LogLevel.INFO);
        }
        return result;
    }

    /**
     * Refreshes each non-null source in iteration order without deduplicating, so a source listed
     * twice is refreshed and counted twice. Null entries are skipped and not counted, so
     * candidateSources is the sum of the three buckets. Example: [A, null, B] where A loads and B
     * throws gives candidate 2, loaded 1, failed 1, and one failure entry for B.
     */
    static CustomSportsTxtRefreshResult refreshAllCustomSportsTxtCaches(Collection<Source> sources,
            Function<Source, Source.CustomSportsChannelNamesRefreshResult> sourceRefresher) {
        Objects.requireNonNull(sourceRefresher, "sourceRefresher");
        if (sources == null || sources.isEmpty()) {
            return CustomSportsTxtRefreshResult.empty();
        }

        int loadedSources = 0;
        int skippedSources = 0;
        int failedSources = 0;
        List<TxtRefreshFailure> failures = new ArrayList<>();
        for (Source source : sources) {
            if (source == null) {
                continue;
            }
            Source.CustomSportsChannelNamesRefreshResult result;
            try {
                result = sourceRefresher.apply(source);
            } catch (Exception e) {
                failedSources++;
                failures.add(new TxtRefreshFailure(source.getSourceId(),
                        nullToEmpty(source.getName()),
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                continue;
            }

            // A missing result is counted as a failure with fixed text. The failed check comes
            // before skipped, so a result reporting both is counted only as failed.
            if (result == null || result.isFailed()) {
                failedSources++;
                failures.add(new TxtRefreshFailure(source.getSourceId(),
                        nullToEmpty(source.getName()),
                        result == null ? "refresh did not return a result" : result.error()));
            } else if (result.isSkipped()) {
                skippedSources++;
            } else {
                loadedSources++;
            }
        }

        return new CustomSportsTxtRefreshResult(0, loadedSources + skippedSources + failedSources,
                loadedSources, skippedSources, failedSources, List.copyOf(failures));
    }

    /**
     * Works in two phases: collect distinct sources from enabled custom sports groups, then
     * refresh each one. The sources are keyed by source id in insertion order, so each is
     * refreshed once, in the order first seen. Example: two groups that both hold channels from
     * source 7 give scannedGroups 2 and candidateSources 1.
     */
    static CustomSportsTxtRefreshResult refreshCustomSportsTxtCaches(Collection<Layout> targetLayouts,
            LayoutResolver layoutResolver,
            Function<Integer, Source> sourceResolver,
            Function<Source, Source.CustomSportsChannelNamesRefreshResult> sourceRefresher) {
        Objects.requireNonNull(layoutResolver, "layoutResolver");
        Objects.requireNonNull(sourceResolver, "sourceResolver");
        Objects.requireNonNull(sourceRefresher, "sourceRefresher");
        if (targetLayouts == null || targetLayouts.isEmpty()) {
            return CustomSportsTxtRefreshResult.empty();
        }

        Map<Integer, Source> sources = new LinkedHashMap<>();
        int scannedGroups = 0;
        for (Layout layout : targetLayouts) {
            // A disabled layout contributes nothing, including any linked groups it holds.
            if (layout == null || !layout.isEnabled()) {
                continue;
            }

            // Sorting a copy puts groups in comparator order while leaving the layout's own group
            // list untouched.
            ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups());
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (group == null || !group.isEnabled()) {
                    continue;
                }

                // For a linked group, the custom sports check and the channel list both come from
                // the target group, not the link. A link that cannot be resolved yields null and
                // is skipped.
                GroupChannels groupChannels = resolveGroupChannels(layout, group, layoutResolver);
                if (groupChannels == null || groupChannels.effectiveGroup() == null
                        || !groupChannels.effectiveGroup().isCustomSportsGroup()) {
                    continue;
                }

                // The group is counted even if none of its channels resolve to a source.
                scannedGroups++;
                for (LayoutChannel layoutChannel : groupChannels.channels()) {
                    if (layoutChannel == null || !layoutChannel.isEnabled()) {
                        continue;
                    }
                    // A channel whose source id does not resolve is dropped without being counted.
                    Source source = sourceResolver.apply(layoutChannel.getSourceId());
                    if (source != null) {
                        sources.putIfAbsent(layoutChannel.getSourceId(), source);
                    }
                }
            }
        }

        int loadedSources = 0;
        int skippedSources = 0;
        int failedSources = 0;
        List<TxtRefreshFailure> failures = new ArrayList<>();
        // Counts each result the same way as the all-sources variant: a thrown exception, null or
        // failed result is a failure, then skipped, otherwise loaded.
        for (Source source : sources.values()) {
            Source.CustomSportsChannelNamesRefreshResult result;
            try {
                result = sourceRefresher.apply(source);
            } catch (Exception e) {
                failedSources++;
                failures.add(new TxtRefreshFailure(source.getSourceId(),
                        nullToEmpty(source.getName()),
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                continue;
            }

            if (result == null || result.isFailed()) {
                failedSources++;
                String error = result == null
                        ? "refresh did not return a result"
                        : result.error();
                failures.add(new TxtRefreshFailure(source.getSourceId(),
                        nullToEmpty(source.getName()), error));
            } else if (result.isSkipped()) {
                skippedSources++;
            } else {
                loadedSources++;
            }
        }

        // candidateSources is the map size, which equals loaded + skipped + failed because each
        // distinct source lands in exactly one bucket.
        return new CustomSportsTxtRefreshResult(scannedGroups, sources.size(), loadedSources,
                skippedSources, failedSources, List.copyOf(failures));
    }

    /**
     * Needs all three managers, otherwise returns an empty result. Stale channels are collected
     * through AedRefreshCoordinator.collectDetailed. On a thrown error, the channel is written
     * back through its owning source or the database.
     */
    public static RefreshResult refreshStaleCustomSportsAeds(Collection<Layout> targetLayouts) {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        LayoutManager layoutManager = IPTVBoss.getLayoutManager();
        EpgManager epgManager = IPTVBoss.getEpgManger();
        if (sourceManager == null || layoutManager == null || epgManager == null) {
            return RefreshResult.empty();
        }

        // Current events are looked up by uid so the staleness check can consult them.
        return refreshStaleCustomSportsAeds(targetLayouts, layoutManager::getLayout,
                sourceManager::getChannel, epgManager::getAdvancedDummyChannel,
                epgManager::getBossEventByUid,
                (aed, channel) -> AedRefreshCoordinator.collectDetailed(channel, aed, false),
                channel -> persistRefreshFailure(sourceManager, channel));
    }

    /**
     * Same pass without a current-event lookup: it passes null as currentEventResolver to the full
     * overload.
     */
    static RefreshResult refreshStaleCustomSportsAeds(Collection<Layout> targetLayouts,
            LayoutResolver layoutResolver,
            ChannelResolver channelResolver,
            Function<String, EpgAdvancedDummyChannel> aedResolver,
            BiFunction<EpgAdvancedDummyChannel, Channel, AedRefreshCoordinator.CollectionResult> channelUpdater,
            Consumer<Channel> channelPersister) {
        return refreshStaleCustomSportsAeds(targetLayouts, layoutResolver, channelResolver,
                aedResolver, null, channelUpdater, channelPersister);
    }

    /**
     * Phase one walks layouts and groups in order and picks AED-backed channels that have a
     * resolvable AED, deduplicated by RefreshKey; each unique one is tested for staleness. Phase
     * two hands each stale channel to channelUpdater and buckets the outcome as queued, skipped or
     * failed. currentEventResolver is the only function not null-checked here.
     */
    static RefreshResult refreshStaleCustomSportsAeds(Collection<Layout> targetLayouts,
            LayoutResolver layoutResolver,
            ChannelResolver channelResolver,
            Function<String, EpgAdvancedDummyChannel> aedResolver,
            Function<String, BossEvent> currentEventResolver,
            BiFunction<EpgAdvancedDummyChannel, Channel, AedRefreshCoordinator.CollectionResult> channelUpdater,
            Consumer<Channel> channelPersister) {
        Objects.requireNonNull(layoutResolver, "layoutResolver");
        Objects.requireNonNull(channelResolver, "channelResolver");
        Objects.requireNonNull(aedResolver, "aedResolver");
        Objects.requireNonNull(channelUpdater, "channelUpdater");
        Objects.requireNonNull(channelPersister, "channelPersister");
        if (targetLayouts == null || targetLayouts.isEmpty()) {
            return RefreshResult.empty();
        }

        // targets holds only stale channels, keyed like candidates, so staleChannels in the result
        // is never larger than candidateChannels.
        Map<RefreshKey, RefreshTarget> targets = new LinkedHashMap<>();
        Set<RefreshKey> candidates = new LinkedHashSet<>();
        int scannedGroups = 0;
        int candidateChannels = 0;

        for (Layout layout : targetLayouts) {
            if (layout == null || !layout.isEnabled()) {
                continue;
            }

            ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups());
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (group == null || !group.isEnabled()) {
                    continue;
                }

                GroupChannels groupChannels = resolveGroupChannels(layout, group, layoutResolver);
                if (groupChannels == null || groupChannels.effectiveGroup() == null
                        || !groupChannels.effectiveGroup().isCustomSportsGroup()) {
                    continue;
                }

                scannedGroups++;
                for (LayoutChannel layoutChannel : groupChannels.channels()) {
                    if (layoutChannel == null || !layoutChannel.isEnabled()) {
                        continue;
                    }

                    Channel channel = channelResolver.getChannel(layoutChannel);
                    // A null channel, a non-AED EPG source or a blank tvgid ends consideration
                    // before any AED lookup.
                    if (!isAedBackedChannel(channel)) {
                        continue;
                    }

                    // The channel's tvgid is the AED lookup key. A channel with no matching AED is
                    // skipped and not counted as a candidate.
                    EpgAdvancedDummyChannel aedChannel = aedResolver.apply(channel.getTvgid());
                    if (aedChannel == null) {
                        continue;
                    }

                    RefreshKey refreshKey = getRefreshKey(channel);
                    // A key already seen in an earlier group or layout is skipped. A channel
                    // shared by two custom sports groups is therefore judged once, against the
                    // first group's effective group.
                    if (!candidates.add(refreshKey)) {
                        continue;
                    }

                    candidateChannels++;
                    AEDStateValidity.CustomSportsLookupTransition lookupTransition
                            = AEDStateValidity.getCustomSportsLookupTransition(channel, AEDChannelUpdater::resolveCustomSportsLookupName);
                    // Staleness is judged against the effective group, so a linked group's target
                    // settings apply here.
                    if (AEDStateValidity.doesAedNeedRefresh(channel, aedChannel, false,
                            groupChannels.effectiveGroup(), AEDChannelUpdater::resolveCustomSportsLookupName,
                            currentEventResolver)) {
                        targets.put(refreshKey, new RefreshTarget(channel, aedChannel, lookupTransition));
                    }
                }
            }
        }

        List<RefreshFailure> failures = new ArrayList<>();
        int queuedChannels = 0;
        int skippedChannels = 0;
        for (RefreshTarget target : targets.values()) {
            // Taken before the updater runs, so a thrown error can roll the channel's AED fields
            // back to their pre-refresh values.
            AedChannelSnapshot snapshot = AedChannelSnapshot.capture(target.channel());
            try {
                AedRefreshCoordinator.CollectionResult result = channelUpdater.apply(target.aedChannel(),
                        target.channel());
                // A null or FAILED result is recorded as an IllegalStateException carrying the
                // reason. Only a thrown exception reaches the rollback-and-persist path below.
                if (result == null || result.status() == AedRefreshCoordinator.CollectionStatus.FAILED) {
                    Exception failure = new IllegalStateException(result == null ? "Collection returned no result"
                            : result.reason());
                    failures.add(new RefreshFailure(AEDChannelUpdater.getSanitizedChannelRef(target.channel()), failure));
                    logRefreshFailure(target.aedChannel(), target.channel(), failure);
                } else if (result.status() == AedRefreshCoordinator.CollectionStatus.QUEUED) {
                    queuedChannels++;
                } else {
                    // Any status other than FAILED or QUEUED counts as skipped.
                    skippedChannels++;
                }
            } catch (Exception ex) {
                // The AED is marked refresh-pending with this reason before the channel is
                // restored and persisted.
                AedAssignmentService.markRefreshPending(target.aedChannel(), target.channel(), "NO_GUI_REFRESH_FAILED");
                // Returns the original exception, with any restore or persist error attached as
                // suppressed.
                Exception failure = restoreFailedChannel(target.channel(), snapshot, channelPersister, ex);
                failures.add(new RefreshFailure(AEDChannelUpdater.getSanitizedChannelRef(target.channel()), failure));
                logRefreshFailure(target.aedChannel(), target.channel(), failure);
            }
        }

        // staleChannels is targets.size(), i.e. the channels that reached the collection loop.
        return new RefreshResult(scannedGroups, candidateChannels, targets.size(), queuedChannels, skippedChannels,
                List.copyOf(failures));
    }

    /**
     * Maps a layout channel to its source channel; a null result is filtered out by
     * isAedBackedChannel.
     */
    @FunctionalInterface
    interface ChannelResolver {
        Channel getChannel(LayoutChannel layoutChannel);
    }

    /**
     * Returns null when the id has no layout, which makes a linked group unresolvable.
     */
    @FunctionalInterface
    interface LayoutResolver {
        Layout getLayout(int layoutId);
    }

    /**
     * Counts from one AED pass plus a failure entry for each channel whose collection failed or
     * threw.
     */
    public record RefreshResult(int scannedGroups, int candidateChannels, int staleChannels,
            int queuedChannels, int skippedChannels, List<RefreshFailure> failures) {
        static RefreshResult empty() {
            return new RefreshResult(0, 0, 0, 0, 0, List.of());
        }

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        /**
         * True when any counter is positive or any failure was recorded, so an all-zero empty()
         * result reports no activity.
         */
        public boolean hasActivity() {
            return scannedGroups > 0 || candidateChannels > 0 || staleChannels > 0
                    || queuedChannels > 0 || skippedChannels > 0 || hasFailures();
        }
    }

    /**
     * Counts from one TXT pass. scannedGroups is 0 when every source was refreshed without a
     * layout scan.
     */
    public record CustomSportsTxtRefreshResult(int scannedGroups, int candidateSources,
            int loadedSources, int skippedSources, int failedSources,
            List<TxtRefreshFailure> failures) {
        static CustomSportsTxtRefreshResult empty() {
            return new CustomSportsTxtRefreshResult(0, 0, 0, 0, 0, List.of());
        }

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        public boolean hasActivity() {
            return scannedGroups > 0 || candidateSources > 0 || loadedSources > 0
                    || skippedSources > 0 || failedSources > 0 || hasFailures();
        }
    }

    /**
     * Pairs the TXT and AED results of one combined output refresh.
     */
    public record OutputRefreshResult(CustomSportsTxtRefreshResult txtRefreshResult,
            RefreshResult aedRefreshResult) {
    }

    /**
     * sourceName is never null here because callers map null names to "".
     */
    public record TxtRefreshFailure(int sourceId, String sourceName, String error) {
    }

    /**
     * channelReference comes from AEDChannelUpdater.getSanitizedChannelRef.
     */
    public record RefreshFailure(String channelReference, Exception cause) {
    }

    /**
     * A linked group is followed one step: its linked layout and group id are looked up, and the
     * group found is used as is. A missing layout or group yields null. Channels are taken with
     * CATEGORY selection from the layout that owns the effective group.
     */
    private static GroupChannels resolveGroupChannels(Layout layout, LayoutGroup group,
            LayoutResolver layoutResolver) {
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = layoutResolver.getLayout(linkedGroup.getLinkedLayoutId());
            if (linkedLayout == null) {
                return null;
            }
            LayoutGroup effectiveGroup = linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
            if (effectiveGroup == null) {
                return null;
            }
            return new GroupChannels(effectiveGroup, linkedLayout.getChannels(SelectionType.CATEGORY, effectiveGroup));
        }

        return new GroupChannels(group, layout.getChannels(SelectionType.CATEGORY, group));
    }

    private static boolean isAedBackedChannel(Channel channel) {
        return channel != null
                && channel.getEpgSourceId() == AED_EPG_SOURCE_ID
                && channel.getTvgid() != null
                && !channel.getTvgid().isBlank();
    }

    /**
     * Fields that are null become "", so a null and an empty channel key produce equal keys and
     * count as the same channel.
     */
    private static RefreshKey getRefreshKey(Channel channel) {
        String type = channel.getType() == null ? "" : channel.getType().name();
        return new RefreshKey(channel.getSourceId(), type, nullToEmpty(channel.getChannelKey()),
                nullToEmpty(channel.getTvgid()));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static void clearRemovedCustomSportsLookup(Channel channel) {
        channel.setAedLookupChannelName(null);
        channel.clearAedLookupChannelName();
        channel.setLastAEDEvent("");
        channel.setLastAEDLeague("");
        channel.setLastAEDStartTime(-1L);
        channel.setLastAEDRegexExplicitDate(false);
        channel.setTeamBasedAEDTeam("");
        channel.setLastAEDUpdateChannelName(channel.getChannelname());
        channel.setLastAEDUpdateLogo(channel.getTvglogo());
        channel.setLastAdvDumOutput(System.currentTimeMillis());
        channel.setAedNeedsRefresh(false);
    }

    /**
     * Restores the snapshot, then forces aedNeedsRefresh to true whatever value was captured, then
     * persists. If restoring or persisting throws, that error is added as suppressed to
     * refreshException, which is returned in both cases.
     */
    private static Exception restoreFailedChannel(Channel channel, AedChannelSnapshot snapshot,
            Consumer<Channel> channelPersister, Exception refreshException) {
        try {
            snapshot.restore(channel);
            channel.setAedNeedsRefresh(true);
            channelPersister.accept(channel);
            return refreshException;
        } catch (Exception persistException) {
            refreshException.addSuppressed(persistException);
            return refreshException;
        }
    }

    /**
     * Writes through the channel's owning source when one is found, otherwise through the database
     * if present. With neither, nothing is persisted.
     */
    private static void persistRefreshFailure(SourceManager sourceManager, Channel channel) {
        Source source = sourceManager.getSource(channel.getSourceId());
        if (source != null) {
            source.updateChannel(channel);
        } else if (IPTVBoss.getDatabase() != null) {
            IPTVBoss.getDatabase().updateChannel(channel);
        }
    }

    /**
     * Failures are logged at INFO, and only when a main logger exists.
     */
    private static void logRefreshFailure(EpgAdvancedDummyChannel aedChannel, Channel channel, Exception exception) {
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("Failed to collect stale no-GUI AED channel "
                            + AEDChannelUpdater.getSanitizedChannelRef(channel)
                            + " for aed=" + getAedId(aedChannel)
                            + ": " + exception.getMessage(),
                    LogLevel.INFO);
        }
    }

    /**
     * Prefers a non-blank original id and otherwise returns the output id; a null AED gives "".
     */
    private static String getAedId(EpgAdvancedDummyChannel aedChannel) {
        if (aedChannel == null) {
            return "";
        }
        if (aedChannel.getOriginalId() != null && !aedChannel.getOriginalId().isBlank()) {
            return aedChannel.getOriginalId();
        }
        return aedChannel.getOutputId();
    }

    /**
     * effectiveGroup is the link target for linked groups, otherwise the group itself.
     */
    private record GroupChannels(LayoutGroup effectiveGroup, List<LayoutChannel> channels) {
    }

    /**
     * Identity used to deduplicate AED channels across groups and layouts.
     */
    private record RefreshKey(int sourceId, String type, String channelKey, String tvgid) {
    }

    /**
     * Holds a stale channel, the AED resolved for it, and the lookup transition computed during
     * the scan.
     */
    private record RefreshTarget(Channel channel, EpgAdvancedDummyChannel aedChannel,
            AEDStateValidity.CustomSportsLookupTransition lookupTransition) {
    }

    /**
     * Holds the channel's AED-related fields that a failed collection may have changed.
     */
    private record AedChannelSnapshot(int aedNumber, long lastAdvDumOutput, boolean aedNeedsRefresh,
                                      String lastAEDUpdateChannelName, String lastAEDUpdateLogo,
                                      String lastAEDEvent, String lastAEDLeague,
                                      String teamBasedAEDTeam, long lastAEDStartTime,
                                      boolean lastAEDRegexExplicitDate, String aedLookupChannelName,
                                      boolean useAedLookupChannelName) {
        private static AedChannelSnapshot capture(Channel channel) {
            return new AedChannelSnapshot(channel.getAEDNumber(), channel.getLastAdvDumOutput(),
                    channel.isAedNeedsRefresh(), channel.getLastAEDUpdateChannelName(),
                    channel.getLastAEDUpdateLogo(), channel.getLastAEDEvent(), channel.getLastAEDLeague(),
                    channel.getTeamBasedAEDTeam(), channel.getLastAEDStartTime(),
                    channel.isLastAEDRegexExplicitDate(), channel.getAedLookupChannelName(),
                    channel.isUseAedLookupChannelName());
        }

        /**
         * Writes every captured field back onto the channel, in the same order they were captured.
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
