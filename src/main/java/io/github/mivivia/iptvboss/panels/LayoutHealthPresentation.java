package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Health of a layout as the Layout Manager shows it: counts of groups and channels per type, the
 * problems found among them (unmapped live channels, missing logos, empty groups, broken linked
 * groups, missing source channels, duplicate custom numbers), the state of the last output, and
 * the badge that results. It also decides which groups and channels the Layout Editor shows when
 * it is opened on one of those problems ({@link Focus}).
 * <p>
 * Problems count only what is output: enabled channels in enabled groups, and enabled groups. A
 * group's health-check ignore flags leave it out of the matching problem.
 */
public final class LayoutHealthPresentation {

    /** EPG source id of a channel that has no EPG. */
    private static final int NO_EPG_SOURCE = -200;
    /** EPG source id of the channel-name dummy, which needs no tvg id. */
    private static final int CHANNEL_NAME_DUMMY = -300;

    private LayoutHealthPresentation() {
    }

    /**
     * The part of a layout's health the editor opens on. ALL shows every group.
     */
    public enum Focus {
        ALL,
        LIVE_GROUPS,
        VOD_GROUPS,
        SERIES_GROUPS,
        EMPTY_LIVE_GROUPS,
        EMPTY_VOD_GROUPS,
        EMPTY_SERIES_GROUPS,
        UNMAPPED,
        MISSING_LIVE_LOGOS,
        MISSING_VOD_LOGOS,
        MISSING_SERIES_LOGOS
    }

    /**
     * The badge kinds. Each has its text and the style class the sheets colour it by.
     */
    public enum Level {
        HEALTHY("Healthy", "source-health-healthy"),
        ATTENTION("Needs attention", "source-health-warning"),
        NEUTRAL("No status", "source-health-neutral");

        private final String label;
        private final String styleClass;

        Level(String label, String styleClass) {
            this.label = label;
            this.styleClass = styleClass;
        }
    }

    /**
     * A badge with the sentence that explains it.
     */
    public record State(Level level, String label, String reason) {

        public State(Level level, String reason) {
            this(level, level.label, reason);
        }

        public String styleClass() {
            return level.styleClass;
        }
    }

    /**
     * Which conditions mark a layout as needing attention (Settings, Layout Manager).
     */
    public record AttentionChecks(boolean unmappedLiveChannels, boolean missingLiveLogos, boolean missingVodLogos,
                                  boolean missingSeriesLogos, boolean missingSourceChannels, boolean emptyGroups,
                                  boolean brokenLinks, boolean duplicateChannelNumbers, boolean outputFailures,
                                  boolean outputRunning, boolean outputNeverGenerated) {

        /**
         * The checks the settings hold; without settings, the settings' defaults (all but the VOD
         * and series logos).
         */
        public static AttentionChecks fromConfig() {
            Config config = IPTVBoss.getConfig();
            if (config == null) {
                return new AttentionChecks(true, true, false, false, true, true, true, true, true, true, true);
            }
            return new AttentionChecks(
                    config.isLayoutManagerAttentionUnmappedLiveChannels(),
                    config.isLayoutManagerAttentionMissingLiveLogos(),
                    config.isLayoutManagerAttentionMissingVodLogos(),
                    config.isLayoutManagerAttentionMissingSeriesLogos(),
                    config.isLayoutManagerAttentionMissingSourceChannels(),
                    config.isLayoutManagerAttentionEmptyGroups(),
                    config.isLayoutManagerAttentionBrokenLinks(),
                    config.isLayoutManagerAttentionDuplicateChannelNumbers(),
                    config.isLayoutManagerAttentionOutputFailures(),
                    config.isLayoutManagerAttentionOutputRunning(),
                    config.isLayoutManagerAttentionOutputNeverGenerated());
        }
    }

    /**
     * Everything the Layout Manager's status panel shows for one layout. outputError is never
     * null; lastAttempt and lastSuccess are display texts ("Never" when there was none).
     */
    public record Summary(State state,
                          int liveGroups, int enabledLiveGroups, int emptyLiveGroups,
                          int vodGroups, int enabledVodGroups, int emptyVodGroups,
                          int seriesGroups, int enabledSeriesGroups, int emptySeriesGroups,
                          int liveChannels, int enabledLiveChannels, int unmappedChannels, int missingLiveLogos,
                          int vodChannels, int enabledVodChannels, int missingVodLogos,
                          int seriesChannels, int enabledSeriesChannels, int missingSeriesLogos,
                          int brokenLinks, int missingSourceChannels, int duplicateChannelNumbers,
                          String outputStatus, String outputTypes, String outputError,
                          String lastAttempt, String lastSuccess, int assignedUsers) {
    }

    /**
     * The summary from the layout's own output record, with the checks of the settings.
     */
    public static Summary forLayout(Layout layout) {
        return forLayout(layout, AttentionChecks.fromConfig(), LayoutHealthPresentation::lookupLayout, null);
    }

    /**
     * The summary of an XC layout: the server's NoGUI runs (null while not loaded) also count as
     * output attempts when they are newer than the layout's own record.
     */
    public static Summary forLayout(Layout layout, AttentionChecks checks, IntFunction<Layout> layoutLookup,
                                    List<SyncRunHistory> noGuiRuns) {
        return summarize(layout, checks, layoutLookup, LayoutHealthPresentation::lookupChannel, noGuiRuns);
    }

    /**
     * The output kinds a layout is set to produce, e.g. "M3U + EPG + XC", or "None".
     */
    public static String configuredOutputTypes(Layout layout) {
        ArrayList<String> types = new ArrayList<>();
        if (layout.isM3UEnabled()) {
            types.add("M3U");
        }
        if (layout.isOutputLayoutEpg()) {
            types.add("EPG");
        }
        if (layout.isXCEnabled()) {
            types.add("XC");
        }
        return types.isEmpty() ? "None" : String.join(" + ", types);
    }

    /**
     * The editor's missing-EPG and missing-logo filters. Every active filter must match; the EPG
     * filter matches only live channels, as VOD and series are not EPG-mappable. A channel whose
     * source channel is unknown (null) has neither and matches.
     */
    public static boolean matchesMetadataFilter(Category.Type type, Channel channel, boolean missingEpg,
                                                boolean missingLogo) {
        if (missingEpg && (type != Category.Type.LIVE || (channel != null && !isUnmapped(channel)))) {
            return false;
        }
        return !missingLogo || channel == null || isMissingLogo(channel);
    }

    /**
     * True when the group's ignore flags leave it out of the focused problem, so the editor shows
     * none of its channels under that focus.
     */
    public static boolean ignoresHealthFocus(LayoutGroup group, Focus focus) {
        if (group == null || focus == null) {
            return false;
        }
        return switch (focus) {
            case EMPTY_LIVE_GROUPS, EMPTY_VOD_GROUPS, EMPTY_SERIES_GROUPS -> group.isIgnoreEmptyGroupHealth();
            case UNMAPPED -> group.isIgnoreMissingEpgMappingHealth();
            case MISSING_LIVE_LOGOS, MISSING_VOD_LOGOS, MISSING_SERIES_LOGOS -> group.isIgnoreMissingLogosHealth();
            default -> false;
        };
    }

    /**
     * Whether the editor selects this group when opened on the focus: groups of the focused type,
     * or the groups that hold the focused problem.
     */
    public static boolean matchesGroupFocus(Layout layout, LayoutGroup group, Focus focus) {
        return matchesGroupFocus(layout, group, focus, LayoutHealthPresentation::lookupLayout,
                LayoutHealthPresentation::lookupChannel);
    }

    /**
     * Whether the editor lists this channel under the focus. Group-wide focuses list every channel;
     * the channel problems list only enabled channels that have that problem.
     */
    public static boolean matchesChannelFocus(LayoutChannel channel, Focus focus) {
        return matchesChannelFocus(channel, focus, LayoutHealthPresentation::lookupChannel);
    }

    static boolean matchesChannelFocus(LayoutChannel layoutChannel, Focus focus,
                                       Function<LayoutChannel, Channel> channelLookup) {
        if (focus == null || layoutChannel == null) {
            return true;
        }
        Category.Type type = focusProblemType(focus);
        if (type == null || focus == Focus.EMPTY_LIVE_GROUPS || focus == Focus.EMPTY_VOD_GROUPS
                || focus == Focus.EMPTY_SERIES_GROUPS) {
            return true;
        }
        if (!layoutChannel.isEnabled() || layoutChannel.getType() != type) {
            return false;
        }
        Channel channel = channelLookup.apply(layoutChannel);
        if (channel == null) {
            return false;
        }
        return focus == Focus.UNMAPPED ? isUnmapped(channel) : isMissingLogo(channel);
    }

    static boolean matchesGroupFocus(Layout layout, LayoutGroup group, Focus focus, IntFunction<Layout> layoutLookup,
                                     Function<LayoutChannel, Channel> channelLookup) {
        if (group == null) {
            return false;
        }
        if (focus == null || focus == Focus.ALL) {
            return true;
        }
        switch (focus) {
            case LIVE_GROUPS:
                return group.getType() == Category.Type.LIVE;
            case VOD_GROUPS:
                return group.getType() == Category.Type.VOD;
            case SERIES_GROUPS:
                return group.getType() == Category.Type.SERIES;
            default:
                break;
        }
        Category.Type type = focusProblemType(focus);
        if (group.getType() != type || !group.isEnabled() || ignoresHealthFocus(group, focus)) {
            return false;
        }
        List<LayoutChannel> channels = effectiveChannels(layout, group, layoutLookup);
        if (channels == null) {
            return false;
        }
        if (focus == Focus.EMPTY_LIVE_GROUPS || focus == Focus.EMPTY_VOD_GROUPS || focus == Focus.EMPTY_SERIES_GROUPS) {
            return channels.isEmpty();
        }
        for (LayoutChannel channel : channels) {
            if (matchesChannelFocus(channel, focus, channelLookup)) {
                return true;
            }
        }
        return false;
    }

    static Summary summarize(Layout layout, AttentionChecks checks, IntFunction<Layout> layoutLookup,
                             Function<LayoutChannel, Channel> channelLookup, List<SyncRunHistory> noGuiRuns) {
        Map<Category.Type, int[]> groups = new HashMap<>();
        Map<Category.Type, int[]> channels = new HashMap<>();
        for (Category.Type type : Category.Type.values()) {
            // groups: total, enabled, empty; channels: total, enabled, unmapped, missing logos
            groups.put(type, new int[3]);
            channels.put(type, new int[4]);
        }
        int brokenLinks = 0;
        int missingSourceChannels = 0;
        Map<Integer, Integer> customNumbers = new HashMap<>();

        for (LayoutGroup group : layout.getLayoutGroups()) {
            Category.Type type = group.getType() == null ? Category.Type.LIVE : group.getType();
            int[] groupCounts = groups.get(type);
            groupCounts[0]++;
            if (group.isEnabled()) {
                groupCounts[1]++;
            }
            List<LayoutChannel> groupChannels = effectiveChannels(layout, group, layoutLookup);
            if (groupChannels == null) {
                if (group.isEnabled()) {
                    brokenLinks++;
                }
                continue;
            }
            if (group.isEnabled() && groupChannels.isEmpty() && !group.isIgnoreEmptyGroupHealth()) {
                groupCounts[2]++;
            }
            int[] channelCounts = channels.get(type);
            for (LayoutChannel layoutChannel : groupChannels) {
                channelCounts[0]++;
                if (!group.isEnabled() || !layoutChannel.isEnabled()) {
                    continue;
                }
                channelCounts[1]++;
                if (layoutChannel.getCustomChannelNumber() > 0) {
                    customNumbers.merge(layoutChannel.getCustomChannelNumber(), 1, Integer::sum);
                }
                Channel channel = channelLookup.apply(layoutChannel);
                if (channel == null) {
                    missingSourceChannels++;
                    continue;
                }
                if (type == Category.Type.LIVE && !group.isIgnoreMissingEpgMappingHealth() && isUnmapped(channel)) {
                    channelCounts[2]++;
                }
                if (!group.isIgnoreMissingLogosHealth() && isMissingLogo(channel)) {
                    channelCounts[3]++;
                }
            }
        }
        int duplicateChannelNumbers = (int) customNumbers.values().stream().filter(count -> count > 1).count();

        Output output = output(layout, noGuiRuns);
        int[] liveGroups = groups.get(Category.Type.LIVE);
        int[] vodGroups = groups.get(Category.Type.VOD);
        int[] seriesGroups = groups.get(Category.Type.SERIES);
        int[] liveChannels = channels.get(Category.Type.LIVE);
        int[] vodChannels = channels.get(Category.Type.VOD);
        int[] seriesChannels = channels.get(Category.Type.SERIES);

        ArrayList<String> problems = new ArrayList<>();
        if (checks.unmappedLiveChannels()) {
            addProblem(problems, liveChannels[2], "unmapped live channel", "unmapped live channels");
        }
        if (checks.missingLiveLogos()) {
            addProblem(problems, liveChannels[3], "live channel without a logo", "live channels without a logo");
        }
        if (checks.missingVodLogos()) {
            addProblem(problems, vodChannels[3], "VOD item without a logo", "VOD items without a logo");
        }
        if (checks.missingSeriesLogos()) {
            addProblem(problems, seriesChannels[3], "series without a logo", "series without a logo");
        }
        if (checks.missingSourceChannels()) {
            addProblem(problems, missingSourceChannels, "channel missing from its source", "channels missing from their source");
        }
        if (checks.emptyGroups()) {
            addProblem(problems, liveGroups[2] + vodGroups[2] + seriesGroups[2], "empty group", "empty groups");
        }
        if (checks.brokenLinks()) {
            addProblem(problems, brokenLinks, "broken linked group", "broken linked groups");
        }
        if (checks.duplicateChannelNumbers()) {
            addProblem(problems, duplicateChannelNumbers, "duplicate custom channel number", "duplicate custom channel numbers");
        }
        if (checks.outputFailures() && isFailed(output.status())) {
            problems.add("the last output failed");
        }
        if (checks.outputRunning() && "running".equalsIgnoreCase(output.status())) {
            problems.add("an output is running");
        }
        if (checks.outputNeverGenerated() && output.attemptAt() <= 0) {
            problems.add("no output has been generated yet");
        }

        State state;
        if (!layout.isEnabled()) {
            state = new State(Level.NEUTRAL, "Disabled", "This layout is disabled and is left out of every output.");
        } else if (!problems.isEmpty()) {
            String reason = String.join(" · ", problems);
            state = new State(Level.ATTENTION, Character.toUpperCase(reason.charAt(0)) + reason.substring(1) + ".");
        } else {
            state = new State(Level.HEALTHY, "No problems found.");
        }

        return new Summary(state,
                liveGroups[0], liveGroups[1], liveGroups[2],
                vodGroups[0], vodGroups[1], vodGroups[2],
                seriesGroups[0], seriesGroups[1], seriesGroups[2],
                liveChannels[0], liveChannels[1], liveChannels[2], liveChannels[3],
                vodChannels[0], vodChannels[1], vodChannels[3],
                seriesChannels[0], seriesChannels[1], seriesChannels[3],
                brokenLinks, missingSourceChannels, duplicateChannelNumbers,
                output.status(), output.types(), output.error(),
                formatTime(output.attemptAt()), formatTime(output.successAt()),
                layout.getEnabledUsersArray().size());
    }

    /**
     * The last output as the layout recorded it, replaced by the newest NoGUI run that wrote
     * output when that run started later. A run without an end time is still running.
     */
    private record Output(long attemptAt, long successAt, String status, String types, String error) {
    }

    private static Output output(Layout layout, List<SyncRunHistory> noGuiRuns) {
        long attemptAt = layout.getLastOutputAttemptAt();
        long successAt = layout.getLastOutputSuccessAt();
        String status = layout.getLastOutputStatus();
        String types = blankTo(layout.getLastOutputTypes(), "None");
        String error = blankTo(layout.getLastOutputError(), "");
        if (noGuiRuns != null) {
            SyncRunHistory latest = null;
            for (SyncRunHistory run : noGuiRuns) {
                if (run == null || run.startedAt() == null || !(run.outputM3U() || run.outputXML())) {
                    continue;
                }
                if (latest == null || run.startedAt() > latest.startedAt()) {
                    latest = run;
                }
                if (run.completedAt() != null && "success".equalsIgnoreCase(run.status())) {
                    successAt = Math.max(successAt, run.completedAt());
                }
            }
            if (latest != null && latest.startedAt() > attemptAt) {
                attemptAt = latest.startedAt();
                status = latest.completedAt() == null ? "running" : latest.status();
                ArrayList<String> runTypes = new ArrayList<>();
                if (latest.outputM3U()) {
                    runTypes.add("M3U");
                }
                if (latest.outputXML()) {
                    runTypes.add("EPG");
                }
                types = String.join(" + ", runTypes);
                error = isFailed(status) ? blankTo(latest.notes(), "") : "";
            }
        }
        return new Output(attemptAt, successAt, status, types, error);
    }

    private static boolean isFailed(String status) {
        return "failed".equalsIgnoreCase(status) || "aborted".equalsIgnoreCase(status);
    }

    private static void addProblem(List<String> problems, int count, String one, String many) {
        if (count > 0) {
            problems.add(count + " " + (count == 1 ? one : many));
        }
    }

    /**
     * The channels a group outputs: its own, or for a linked group those of the group it links to.
     * Null for a linked group whose layout or group no longer exists.
     */
    private static List<LayoutChannel> effectiveChannels(Layout layout, LayoutGroup group,
                                                         IntFunction<Layout> layoutLookup) {
        if (group instanceof LinkedLayoutGroup linked) {
            Layout target = layoutLookup == null ? null : layoutLookup.apply(linked.getLinkedLayoutId());
            LayoutGroup targetGroup = target == null ? null : target.getLayoutGroup(linked.getLinkedGroupId());
            return targetGroup == null ? null : target.getChannels(SelectionType.CATEGORY, targetGroup);
        }
        return layout == null ? new ArrayList<>() : layout.getChannels(SelectionType.CATEGORY, group);
    }

    private static Category.Type focusProblemType(Focus focus) {
        return switch (focus) {
            case EMPTY_LIVE_GROUPS, UNMAPPED, MISSING_LIVE_LOGOS -> Category.Type.LIVE;
            case EMPTY_VOD_GROUPS, MISSING_VOD_LOGOS -> Category.Type.VOD;
            case EMPTY_SERIES_GROUPS, MISSING_SERIES_LOGOS -> Category.Type.SERIES;
            default -> null;
        };
    }

    /**
     * A live channel is unmapped when it has no EPG (-200), or no tvg id for a guide that needs
     * one, or its EPG source no longer exists. The channel-name dummy (-300) needs no tvg id.
     */
    static boolean isUnmapped(Channel channel) {
        int epgSourceId = channel.getEpgSourceId();
        if (epgSourceId == NO_EPG_SOURCE) {
            return true;
        }
        if (epgSourceId == CHANNEL_NAME_DUMMY) {
            return false;
        }
        if (channel.getTvgid() == null || channel.getTvgid().isBlank()) {
            return true;
        }
        return !EpgSourceIds.isDummy(epgSourceId) && IPTVBoss.getEpgManger() != null
                && IPTVBoss.getEpgManger().getSourceById(epgSourceId) == null;
    }

    private static boolean isMissingLogo(Channel channel) {
        return channel.getTvglogo() == null || channel.getTvglogo().isBlank();
    }

    private static String formatTime(long epochMillis) {
        return epochMillis <= 0 ? "Never"
                : MetadataTimeUtil.formatEpochMillisForDisplay(epochMillis, MetadataTimeUtil.resolveDisplayZone());
    }

    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static Layout lookupLayout(int layoutId) {
        return IPTVBoss.getLayoutManager() == null ? null : IPTVBoss.getLayoutManager().getLayout(layoutId);
    }

    private static Channel lookupChannel(LayoutChannel layoutChannel) {
        return IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getChannel(layoutChannel);
    }
}
