/*
 * Turns a layout into M3U playlist text and publishes it as a file, and with cloud sync also
 * uploads it. write and writeOutput number the layout's channels first, because buildPlaylist
 * reads those numbers. buildPlaylist walks group types, groups and channels, looks up each
 * channel's source channel, and hands every entry to appendEntry. writeFile stages the text and
 * then publishes it. The instance keeps source channels in channelCache across calls until a call
 * with reset clears them, so layouts written in one run share database reads.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.utils.AtomicFilePublisher;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a layout's M3U playlist: the enabled channels of its enabled groups (live, then VOD, then
 * series groups, each in group order), each as an #EXTINF line with its guide id, name, logo,
 * channel number, group, catchup, stream priority and the global and layout M3U tags, followed by
 * its stream URL. The file goes to the layout's output folder and, with cloud sync, to the cloud
 * folder: one file for the layout, or one per user when the layout is published to several users.
 */
public class M3UWriter {

    /**
     * Source channels read for the layouts of one output run, keyed as
     * "sourceId|channelKey|type|categoryId"; layouts sharing sources read them once.
     */
    private final HashMap<String, Channel> channelCache = new HashMap<>();

    /**
     * Writes the layout's file and, with cloud sync, uploads it (per user when the layout is
     * published to more than one user). reset ends the output run: the channels read for it are
     * dropped afterwards.
     */
    public void write(Layout layout, boolean reset) {
        try {
            // Taken before any work, so the recorded attempt time is when the run started;
            // recordOutput takes the success time separately, once everything is done.
            long attemptAt = System.currentTimeMillis();
            // Must run before buildPlaylist, which copies each channel's number into tvg-chno.
            layout.assignChannelNumbers();
            Path file = Path.of(layout.getOutputDirectory(), layout.getM3uFileName());
            // The base file has no user, so it holds the channels of every source the layout uses.
            writeFile(file, buildPlaylist(layout, null));
            if (layout.isCloudSyncEnabled() && IPTVBoss.getCloudProviderUtil() != null) {
                List<User> users = enabledUsers(layout.getEnabledUsers());
                // With two or more enabled users, only the per-user files are uploaded; the base
                // file is still written locally. With one or no enabled user, the base file is
                // uploaded with no user.
                if (users.size() > 1) {
                    writeUserFiles(layout, users);
                } else {
                    upload(layout, file.toFile(), layout.getM3uFileName(), null);
                }
            }
            // Reached only when no IOException was thrown, so sources are marked only after a
            // successful write.
            recordOutput(layout, attemptAt, "success", "");
            markSourcesOutput(layout);
        } catch (IOException e) {
            // The failure time is stored as the attempt time; recordOutput keeps the previous
            // success time.
            recordOutput(layout, System.currentTimeMillis(), "failed", e.getMessage());
            reportFailure(layout, e);
        } finally {
            // Sits in finally so the cache is cleared even after a failure. With reset false, the
            // cache stays for the next layout of the same run.
            if (reset) {
                releaseRuntimeState();
            }
        }
    }

    /**
     * Writes the layout's playlist of each given user (only the sources the user holds an
     * enabled credential for) to the output folder as "name_user.m3u", and uploads each with
     * cloud sync.
     */
    public void writeOutput(Layout layout, List<User> users, boolean reset) {
        try {
            layout.assignChannelNumbers();
            // Unlike write, this writes no base file, records no output status and marks no
            // sources.
            writeUserFiles(layout, enabledUsers(users));
        } catch (IOException e) {
            reportFailure(layout, e);
        } finally {
            if (reset) {
                releaseRuntimeState();
            }
        }
    }

    /**
     * Drops the source channels read for the current output run.
     */
    public void releaseRuntimeState() {
        channelCache.clear();
    }

    private void writeUserFiles(Layout layout, List<User> users) throws IOException {
        for (User user : users) {
            // "Sports.m3u" for user "ann" gives "Sports_ann.m3u". replace changes every ".m3u" in
            // the name, and a name without ".m3u" is left as it is.
            String name = layout.getM3uFileName().replace(".m3u", "_" + user.getUserName() + ".m3u");
            Path file = Path.of(layout.getOutputDirectory(), name);
            writeFile(file, buildPlaylist(layout, user));
            if (layout.isCloudSyncEnabled() && IPTVBoss.getCloudProviderUtil() != null) {
                upload(layout, file.toFile(), name, user);
            }
        }
    }

    /**
     * The playlist text for the layout; with a user, only channels of sources the user may use,
     * with the user's stream URLs.
     */
    String buildPlaylist(Layout layout, User user) {
        StringBuilder playlist = new StringBuilder("#EXTM3U");
        // The gzipped guide link is used only when the layout prefers it and it is not blank;
        // otherwise the plain link is used.
        String epgLink = layout.isPreferGzippedEpgInM3u() && !isBlank(layout.getEPGGZLink())
                ? layout.getEPGGZLink() : layout.getEPGLink();
        // The same link is written under two attribute names, with quotes and newlines cleaned by
        // attribute.
        if (layout.isOutputLayoutEpg() && !isBlank(epgLink)) {
            playlist.append(" url-tvg=\"").append(attribute(epgLink)).append("\" x-tvg-url=\"").append(attribute(epgLink)).append('"');
        }
        playlist.append('\n');

        Config config = IPTVBoss.getConfig();
        ArrayList<M3uOutputTag> tags = new ArrayList<>();
        // Global tags come first and layout tags after, so each line shows them in that order.
        // Tags with the same name are both kept.
        if (config != null) {
            tags.addAll(config.getM3uOutputTags());
        }
        tags.addAll(layout.getM3uOutputTags());

        // Groups of each type are written in the declaration order of Category.Type.
        for (Category.Type type : Category.Type.values()) {
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups(type);
            Collections.sort(groups);
            // List.sort is stable, so groups that the order comparator ties keep the natural order
            // from the previous sort.
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (!group.isEnabled()) {
                    continue;
                }
                Layout channelLayout = layout;
                LayoutGroup channelGroup = group;
                // A linked group takes its channels from a group of another layout. If that layout
                // or group is gone, the group is skipped. The entries still use the linking
                // group's name and priority.
                if (group instanceof LinkedLayoutGroup link) {
                    channelLayout = IPTVBoss.getLayoutManager().getLayout(link.getLinkedLayoutId());
                    channelGroup = channelLayout == null ? null : channelLayout.getLayoutGroup(link.getLinkedGroupId());
                    if (channelGroup == null) {
                        continue;
                    }
                }
                ArrayList<LayoutChannel> layoutChannels = channelLayout.getChannels(SelectionType.CATEGORY, channelGroup);
                layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
                Map<LayoutChannel, Channel> channels = sourceChannels(layoutChannels);
                for (LayoutChannel layoutChannel : layoutChannels) {
                    Channel channel = channels.get(layoutChannel);
                    // Channels that are disabled, or whose source channel was not found, produce
                    // no entry.
                    if (!layoutChannel.isEnabled() || channel == null) {
                        continue;
                    }
                    Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
                    // Skips channels of unknown sources, of sources the user holds no enabled
                    // credential for, and VOD or series from sources that keep those out of M3U
                    // output.
                    if (source == null || (user != null && !mayUse(user, source))
                            || (type == Category.Type.VOD && !source.isOutputVodToM3u())
                            || (type == Category.Type.SERIES && !source.isOutputSeriesToM3u())) {
                        continue;
                    }
                    // Only channels of this layout carry a number; channels reached through a
                    // linked group get no tvg-chno.
                    String number = channelLayout == layout ? layoutChannel.getChannelNumber() : null;
                    // A stream priority is resolved only for live channels, and only when
                    // StreamPriority is available, using this layout and the linking group.
                    Integer priority = type == Category.Type.LIVE && StreamPriority.isAvailable()
                            ? StreamPriority.resolve(layout, group, layoutChannel) : null;
                    String name = LayoutChannelNameResolver.resolve(layoutChannel, channel);
                    // A series with episodes gives one entry per episode: "Show" with season "1"
                    // and episode "12" becomes "Show S01 E12". A series without episodes gives no
                    // entry, while live and VOD channels give one each.
                    if (type == Category.Type.SERIES && channel.getEpisodes() != null && !channel.getEpisodes().isEmpty()) {
                        for (Channel.Episode episode : channel.getEpisodes()) {
                            String episodeName = name + " S" + pad(episode.getSeason()) + " E" + pad(episode.getEpisodeNum());
                            appendEntry(playlist, config, tags, channel, episodeName, group.getName(), number, priority,
                                    channel.getChannelUrl(user, episode, source));
                        }
                    } else if (type != Category.Type.SERIES) {
                        appendEntry(playlist, config, tags, channel, name, group.getName(), number, priority,
                                channel.getChannelUrl(user, null, source));
                    }
                }
            }
        }
        return playlist.toString();
    }

    private void appendEntry(StringBuilder playlist, Config config, List<M3uOutputTag> tags, Channel channel, String name,
                             String groupName, String number, Integer priority, String url) {
        // Without a URL nothing at all is written, neither the #EXTINF line nor any options.
        if (url == null || url.isBlank()) {
            return;
        }
        playlist.append("#EXTINF:-1");
        // The same id the channel has in the layout's guide (dummy and numbered AED ids included).
        appendAttribute(playlist, "tvg-id", isBlank(channel.getTvgid()) ? null : EpgWriter.getOutputId(channel));
        boolean originalNames = config != null && config.isOutputOriginalNames();
        appendAttribute(playlist, "tvg-name", originalNames && !isBlank(channel.getOrginalChannelName())
                ? channel.getOrginalChannelName() : name);
        appendAttribute(playlist, "tvg-logo", channel.getOutputChannelLogo());
        // A number of "0" counts as no number.
        if (number != null && !number.isBlank() && !"0".equals(number)) {
            appendAttribute(playlist, "tvg-chno", number);
        }
        appendAttribute(playlist, "group-title", groupName);
        if (priority != null) {
            appendAttribute(playlist, "stream-priority", priority.toString());
        }
        if (channel.catchupEnabled()) {
            // When the channel has no catchup string of its own, "default" is written.
            appendAttribute(playlist, "catchup", isBlank(channel.getCatchupString()) ? "default" : channel.getCatchupString());
            appendAttribute(playlist, "catchup-days", Integer.toString(channel.getCatchupDays()));
            appendAttribute(playlist, "catchup-source", channel.getCatchupSource());
        }
        if (config != null && config.isUseCuid()) {
            appendAttribute(playlist, "CUID", channel.getCuid());
        }
        // URL-suffix tags go into a separate buffer that is appended after the URL: tags a=1 and
        // b=2 give "url|a=1&b=2". Their values are not cleaned. #EXTINF tags are written even when
        // their value is blank.
        StringBuilder suffix = new StringBuilder();
        for (M3uOutputTag tag : tags) {
            if (tag.getName() == null || tag.getName().isBlank()) {
                continue;
            }
            if (tag.getTarget() == M3uOutputTagTarget.URL_SUFFIX) {
                suffix.append(suffix.isEmpty() ? '|' : '&').append(tag.getName().trim()).append('=').append(tag.getValue() == null ? "" : tag.getValue());
            } else {
                playlist.append(' ').append(tag.getName().trim()).append("=\"").append(attribute(tag.getValue())).append('"');
            }
        }
        // The display name comes after the comma, with newlines turned into spaces; quotes are
        // left as they are here.
        playlist.append(',').append(name == null ? "" : name.replace('\n', ' ')).append('\n');
        if (!isBlank(channel.getEXTVLCOPT())) {
            // Each non-blank line of the channel's VLC options becomes its own #EXTVLCOPT line,
            // placed between the #EXTINF line and the URL.
            for (String option : channel.getEXTVLCOPT().split("\\R")) {
                if (!option.isBlank()) {
                    playlist.append("#EXTVLCOPT:").append(option.trim()).append('\n');
                }
            }
        }
        playlist.append(url).append(suffix).append('\n');
    }

    private static void appendAttribute(StringBuilder playlist, String name, String value) {
        if (value != null && !value.isBlank()) {
            playlist.append(' ').append(name).append("=\"").append(attribute(value)).append('"');
        }
    }

    /**
     * The source channels behind the layout channels, read from the database a source at a time
     * and kept for the rest of the output run.
     */
    private Map<LayoutChannel, Channel> sourceChannels(List<LayoutChannel> layoutChannels) {
        LinkedHashMap<Integer, List<LayoutChannel>> bySource = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            // Keys already in the cache are skipped, including keys cached as null, so each
            // channel is read at most once per run.
            if (!channelCache.containsKey(cacheKey(layoutChannel))) {
                bySource.computeIfAbsent(layoutChannel.getSourceId(), id -> new ArrayList<>()).add(layoutChannel);
            }
        }
        for (Map.Entry<Integer, List<LayoutChannel>> entry : bySource.entrySet()) {
            // One database read per source. The returned keys are merged into the cache as they
            // are, so they must have the cacheKey form to be found later.
            Map<String, Channel> read = IPTVBoss.getDatabase().getChannelsForLayoutChannels(entry.getKey(), entry.getValue());
            channelCache.putAll(read);
            for (LayoutChannel layoutChannel : entry.getValue()) {
                // Channels the read did not return are cached as null, so containsKey holds for
                // them and later layouts do not ask for them again.
                channelCache.putIfAbsent(cacheKey(layoutChannel), null);
            }
        }
        HashMap<LayoutChannel, Channel> channels = new HashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            Channel channel = channelCache.get(cacheKey(layoutChannel));
            if (channel != null) {
                channels.put(layoutChannel, channel);
            }
        }
        return channels;
    }

    private static String cacheKey(LayoutChannel layoutChannel) {
        // Source 3, key "1234", type LIVE and category "17" give "3|1234|LIVE|17".
        return layoutChannel.getSourceId() + "|" + layoutChannel.getChannelKey() + "|" + layoutChannel.getType() + "|"
                + layoutChannel.getCategoryId();
    }

    private static boolean mayUse(User user, Source source) {
        for (User.Credential credential : user.getCredentials()) {
            // The first enabled credential for this source grants use; null credentials are
            // skipped.
            if (credential != null && credential.getSourceId() == source.getSourceId() && credential.getEnabled()) {
                return true;
            }
        }
        return false;
    }

    private static List<User> enabledUsers(List<User> users) {
        ArrayList<User> enabled = new ArrayList<>();
        for (User user : users) {
            if (user.isEnabled()) {
                enabled.add(user);
            }
        }
        return enabled;
    }

    private static void writeFile(Path file, String content) throws IOException {
        // Parent folders are created first. toAbsolutePath makes sure a bare file name still has a
        // parent.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path staged = AtomicFilePublisher.stagingPath(file);
        try {
            Files.writeString(staged, content, StandardCharsets.UTF_8);
            // The target is replaced only by publish, so a failed write leaves the target
            // untouched. The staging file is deleted in finally either way.
            AtomicFilePublisher.publish(staged, file);
        } finally {
            AtomicFilePublisher.deleteQuietly(staged);
        }
    }

    private static void upload(Layout layout, File file, String name, User user) {
        CloudProviderUtil provider = IPTVBoss.getCloudProviderUtil();
        String folder = layout.getCloudFolder() == null ? "" : layout.getCloudFolder();
        // Folder "iptv" with "a.m3u" gives "iptv/a.m3u", and an empty folder gives "/a.m3u". The
        // content hash stored at that path in the cloud is passed on to the upload.
        String cloudPath = folder.endsWith("/") ? folder + name : folder + "/" + name;
        BossExports.upload(provider, file, folder, name, layout, user, provider.getContentHash(cloudPath));
    }

    private static void recordOutput(Layout layout, long attemptAt, String status, String error) {
        // Only a success takes a new success time; a failure keeps the layout's previous one.
        long successAt = "success".equals(status) ? System.currentTimeMillis() : layout.getLastOutputSuccessAt();
        layout.setOutputMetadata(attemptAt, successAt, status, "M3U", error == null ? "" : error);
        IPTVBoss.getDatabase().updateLayoutOutputStatus(layout);
    }

    /**
     * Notes the output time on every source the layout's channels come from.
     */
    private static void markSourcesOutput(Layout layout) {
        Set<Integer> sourceIds = new HashSet<>();
        // TOTAL takes every channel of the layout, not only the ones written out. The set keeps
        // each source once.
        for (LayoutChannel channel : layout.getChannels(SelectionType.TOTAL, null)) {
            sourceIds.add(channel.getSourceId());
        }
        // All marked sources get the same timestamp text.
        String now = LocalDateTime.now().toString();
        for (Integer sourceId : sourceIds) {
            Source source = IPTVBoss.getSourceManager().getSource(sourceId);
            if (source != null) {
                source.setLastOutput(now);
                IPTVBoss.getDatabase().updateSource(source);
            }
        }
    }

    private static void reportFailure(Layout layout, IOException e) {
        // The error handler is used when present, otherwise the main logger at INFO. With neither,
        // the failure is not reported.
        if (IPTVBoss.getErrorHandler() != null) {
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.writingM3uError"), layout.getName(), e);
        } else if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    private static String pad(String number) {
        if (number == null || number.isBlank()) {
            return "00";
        }
        // "5" becomes "05", "12" stays "12", and null or blank becomes "00"; the value is trimmed
        // first.
        return number.trim().length() == 1 ? "0" + number.trim() : number.trim();
    }

    private static String attribute(String value) {
        // Quotes become apostrophes and newlines become spaces, so a value cannot end its quoted
        // attribute or break the line. Null becomes "".
        return value == null ? "" : value.replace('"', '\'').replace('\n', ' ');
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
