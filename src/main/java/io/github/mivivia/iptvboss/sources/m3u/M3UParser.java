package io.github.mivivia.iptvboss.sources.m3u;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an M3U playlist (#EXTM3U, #EXTINF with its attributes and name, #EXTGRP, #EXTVLCOPT, then
 * the stream URL) into categories and channels. The group title is the category, and the stream
 * URL decides the type: a path with "/movie/" is VOD, one with "/series/" a series episode, any
 * other a live channel. Episodes whose names carry a season and episode number ("Show S01 E02")
 * are gathered into one series channel per show.
 */
public class M3UParser {

    /**
     * The category of entries without a group title.
     */
    static final String NO_GROUP = "Uncategorized";

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    private static final Pattern EPISODE = Pattern.compile("^(.*?)[\\s._-]*[Ss](\\d{1,3})[\\s._-]*[Ee](\\d{1,4})\\b.*$");
    private static final Pattern STREAM_ID = Pattern.compile("^(\\d+)(\\.[A-Za-z0-9]+)?$");

    /**
     * What one playlist holds: its categories in the order they first appear, its channels in
     * playlist order, the guide URL of its header (url-tvg or x-tvg-url, null without one) and
     * the number of lines that could not be read as an entry.
     */
    public record Playlist(List<Category> categories, List<Channel> channels, String epgUrl, int malformedLines) {
    }

    /**
     * Loads the playlist at url (an http(s) URL or a local file) and returns its categories for
     * the category manager of a source being added or edited, each included and not yet tied to
     * a source. Skipped types are left out. A playlist that cannot be read, or holds no entries,
     * gives an empty list; the reason is logged under the source name with the password hidden.
     */
    public List<Category> updateCategories(String url, String name, boolean ignoreVod, boolean ignoreSeries, String password) {
        try (InputStream in = open(url)) {
            Playlist playlist = parse(new InputStreamReader(in, StandardCharsets.UTF_8), -1, ignoreVod, ignoreSeries, false);
            return playlist.categories();
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            if (password != null && !password.isEmpty()) {
                message = message.replace(password, "********");
            }
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Could not load the categories of M3U source " + name + ": " + message, LogLevel.INFO);
            }
            return new ArrayList<>();
        }
    }

    /**
     * Opens an http(s) URL through the provider request, anything else as a local file path
     * (a "file:" URL included).
     */
    static InputStream open(String url) throws IOException {
        String trimmed = url.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return Source.openUrl(trimmed);
        }
        if (trimmed.startsWith("file:")) {
            return Files.newInputStream(Path.of(URI.create(trimmed)));
        }
        return Files.newInputStream(Path.of(trimmed));
    }

    /**
     * Parses a playlist. An #EXTINF line that no URL follows, a URL without an #EXTINF line and
     * an #EXTINF line without a name (no comma and no tvg-name) are malformed and skipped.
     * Channel keys are the numeric stream id at the end of the URL path when there is one,
     * otherwise the URL itself; with usesToken the query part, which changes from fetch to fetch,
     * is left out of the key.
     */
    public Playlist parse(Reader reader, int sourceId, boolean ignoreVod, boolean ignoreSeries, boolean usesToken) throws IOException {
        BufferedReader in = reader instanceof BufferedReader b ? b : new BufferedReader(reader);
        String syncTime = LocalDateTime.now().toString();
        LinkedHashMap<String, Category> categories = new LinkedHashMap<>();
        ArrayList<Channel> channels = new ArrayList<>();
        HashMap<String, Channel> seriesChannels = new HashMap<>();
        String epgUrl = null;
        int malformed = 0;

        Entry pending = null;
        String line;
        boolean first = true;
        while ((line = in.readLine()) != null) {
            if (first) {
                // A byte order mark in front of #EXTM3U is not part of the text.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                first = false;
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTM3U")) {
                Map<String, String> header = attributes(line);
                epgUrl = header.getOrDefault("url-tvg", header.get("x-tvg-url"));
            } else if (line.startsWith("#EXTINF")) {
                if (pending != null) {
                    malformed++;
                }
                pending = readExtinf(line);
                if (pending == null) {
                    malformed++;
                }
            } else if (line.startsWith("#EXTGRP:")) {
                if (pending != null) {
                    pending.extGroup = line.substring("#EXTGRP:".length()).trim();
                }
            } else if (line.startsWith("#EXTVLCOPT:")) {
                if (pending != null) {
                    pending.vlcOptions.add(line.substring("#EXTVLCOPT:".length()).trim());
                }
            } else if (line.startsWith("#")) {
                // Other directives carry nothing a channel keeps.
                continue;
            } else {
                if (pending == null) {
                    malformed++;
                    continue;
                }
                Entry entry = pending;
                pending = null;
                Category.Type type = typeOf(line);
                if ((ignoreVod && type == Category.Type.VOD) || (ignoreSeries && type == Category.Type.SERIES)) {
                    continue;
                }
                String group = entry.attributes.get("group-title");
                if (group == null || group.isBlank()) {
                    group = entry.extGroup == null || entry.extGroup.isBlank() ? NO_GROUP : entry.extGroup;
                }
                String categoryKey = type + "|" + group;
                if (!categories.containsKey(categoryKey)) {
                    categories.put(categoryKey, new Category(type, group, group, syncTime, true, categories.size(),
                            sourceId, false, false, -200));
                }
                addEntry(entry, line, type, group, sourceId, usesToken, channels, seriesChannels);
            }
        }
        if (pending != null) {
            malformed++;
        }
        return new Playlist(new ArrayList<>(categories.values()), channels, epgUrl, malformed);
    }

    private void addEntry(Entry entry, String url, Category.Type type, String group, int sourceId, boolean usesToken,
                          List<Channel> channels, Map<String, Channel> seriesChannels) {
        String key = keyFor(url, usesToken);
        if (type == Category.Type.SERIES) {
            Matcher matcher = EPISODE.matcher(entry.name);
            if (matcher.matches() && !matcher.group(1).isBlank()) {
                String show = matcher.group(1).trim();
                Channel.Episode episode = new Channel.Episode();
                episode.setStreamId(key);
                episode.setTitle(entry.name);
                episode.setSeason(Integer.toString(Integer.parseInt(matcher.group(2))));
                episode.setEpisodeNum(Integer.toString(Integer.parseInt(matcher.group(3))));
                episode.setContainerExtension(extensionOf(url));
                episode.setUrl(url);
                Channel series = seriesChannels.get(group + "|" + show);
                if (series == null) {
                    series = newChannel(entry, url, type, group, sourceId, show);
                    series.setChannelKey(show);
                    series.setEpisodes(new ArrayList<>());
                    seriesChannels.put(group + "|" + show, series);
                    channels.add(series);
                }
                series.getEpisodes().add(episode);
                return;
            }
        }
        Channel channel = newChannel(entry, url, type, group, sourceId, entry.name);
        channel.setChannelKey(key);
        if (type == Category.Type.VOD) {
            channel.setContainerType(extensionOf(url));
        }
        channels.add(channel);
    }

    private Channel newChannel(Entry entry, String url, Category.Type type, String group, int sourceId, String name) {
        Channel channel = new Channel();
        channel.setSourceId(sourceId);
        channel.setType(type);
        channel.setChannelName(name);
        channel.setOrginalChannelName(name);
        channel.setCategoryId(group);
        channel.setOriginalCategoryId(group);
        channel.setChannelUrl(url);
        channel.setDuration(entry.duration);
        String tvgId = entry.attributes.getOrDefault("tvg-id", "");
        channel.setTvgid(tvgId);
        channel.setOrgTvgid(tvgId);
        String logo = entry.attributes.getOrDefault("tvg-logo", "");
        channel.setTvglogo(logo);
        channel.setOrgLogo(logo);
        String catchup = entry.attributes.get("catchup");
        String catchupDays = entry.attributes.getOrDefault("catchup-days", entry.attributes.get("tvg-rec"));
        int days = 0;
        if (catchupDays != null) {
            try {
                days = Integer.parseInt(catchupDays.trim());
            } catch (NumberFormatException ignored) {
                // A day count that is not a number means none.
            }
        }
        channel.setCatchupEnabled((catchup != null && !catchup.isBlank()) || days > 0);
        channel.setCatchupString(catchup);
        channel.setCatchupDays(days);
        channel.setCatchupSource(entry.attributes.get("catchup-source"));
        channel.setTimeshift(entry.attributes.get("timeshift"));
        channel.setCuid(entry.attributes.get("CUID"));
        channel.setEXTVLCOPT(entry.vlcOptions.isEmpty() ? null : String.join("\n", entry.vlcOptions));
        return channel;
    }

    /**
     * Reads "#EXTINF:-1 tvg-id="a" group-title="b",Name". The name is what follows the first
     * comma outside quotes; with unbalanced quotes, what follows the last comma. Without a comma
     * the tvg-name is the name, and without that the line is malformed (null).
     */
    private Entry readExtinf(String line) {
        String body = line.contains(":") ? line.substring(line.indexOf(':') + 1) : "";
        int split = -1;
        boolean inQuotes = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                split = i;
                break;
            }
        }
        if (split == -1) {
            split = body.lastIndexOf(',');
        }
        String info = split == -1 ? body : body.substring(0, split);
        Entry entry = new Entry();
        entry.attributes.putAll(attributes(info));
        String name = split == -1 ? "" : body.substring(split + 1).trim();
        if (name.isEmpty()) {
            name = entry.attributes.getOrDefault("tvg-name", "").trim();
        }
        if (name.isEmpty()) {
            return null;
        }
        entry.name = name;
        String duration = info.trim().split("\\s+", 2)[0];
        entry.duration = duration.isEmpty() || duration.contains("=") ? "-1" : duration;
        return entry;
    }

    private static Map<String, String> attributes(String text) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            attributes.putIfAbsent(matcher.group(1), matcher.group(2));
        }
        return attributes;
    }

    static Category.Type typeOf(String url) {
        String lower = url.toLowerCase();
        if (lower.contains("/movie/")) {
            return Category.Type.VOD;
        }
        if (lower.contains("/series/")) {
            return Category.Type.SERIES;
        }
        return Category.Type.LIVE;
    }

    static String keyFor(String url, boolean usesToken) {
        String withoutQuery = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String last = withoutQuery.substring(withoutQuery.lastIndexOf('/') + 1);
        Matcher matcher = STREAM_ID.matcher(last);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return usesToken ? withoutQuery : url;
    }

    private static String extensionOf(String url) {
        String withoutQuery = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String last = withoutQuery.substring(withoutQuery.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot == -1 ? "" : last.substring(dot + 1);
    }

    private static final class Entry {
        private final Map<String, String> attributes = new HashMap<>();
        private final List<String> vlcOptions = new ArrayList<>();
        private String name;
        private String duration;
        private String extGroup;
    }
}
