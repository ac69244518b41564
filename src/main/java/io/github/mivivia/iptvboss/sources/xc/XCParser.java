package io.github.mivivia.iptvboss.sources.xc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.ProviderStreamUrl;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Xtream Codes player API of a provider (player_api.php): the account, the live, VOD
 * and series categories, the streams of each type and the episodes of a series. An answer that is
 * empty, "null" or not the expected JSON shape reads as nothing.
 */
public class XCParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The account part of the answer without an action: expiry in epoch seconds (empty when the
     * account has none), the connection limit and the provider's time zone.
     */
    public record AccountInfo(boolean authorized, String expiry, String maxConnections, String timezone) {
    }

    /**
     * The categories of every type the source does not skip, for the category manager of a
     * source being added: each included and not yet tied to a source. A provider that cannot be
     * reached gives an empty list; the reason is logged.
     */
    public List<Category> parseCategories(String url, String username, String password, boolean ignoreVod, boolean ignoreSeries) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            String syncTime = LocalDateTime.now().toString();
            categories.addAll(categories(url, username, password, Category.Type.LIVE, -1, syncTime));
            if (!ignoreVod) {
                categories.addAll(categories(url, username, password, Category.Type.VOD, -1, syncTime));
            }
            if (!ignoreSeries) {
                categories.addAll(categories(url, username, password, Category.Type.SERIES, -1, syncTime));
            }
        } catch (IOException | RuntimeException e) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Could not load the XC categories of " + ProviderStreamUrl.baseUrl(null, url)
                        + ": " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), LogLevel.INFO);
            }
            return new ArrayList<>();
        }
        return categories;
    }

    AccountInfo accountInfo(String url, String username, String password) throws IOException {
        JsonNode root = request(url, username, password, null);
        JsonNode user = root.path("user_info");
        JsonNode server = root.path("server_info");
        boolean authorized = user.path("auth").asInt(0) == 1;
        return new AccountInfo(authorized, text(user, "exp_date"), text(user, "max_connections"), text(server, "timezone"));
    }

    /**
     * One type's categories in the provider's order, each with the given sync time, included.
     */
    List<Category> categories(String url, String username, String password, Category.Type type, int sourceId,
                              String syncTime) throws IOException {
        String action = switch (type) {
            case LIVE -> "get_live_categories";
            case VOD -> "get_vod_categories";
            case SERIES -> "get_series_categories";
        };
        ArrayList<Category> categories = new ArrayList<>();
        for (JsonNode node : list(request(url, username, password, action))) {
            String id = text(node, "category_id");
            if (id.isEmpty()) {
                continue;
            }
            categories.add(new Category(type, id, text(node, "category_name"), syncTime, true, categories.size(),
                    sourceId, false, false, -200));
        }
        return categories;
    }

    /**
     * Live streams; each URL is the provider's live path in the source's stream format ("M3U8"
     * gives .m3u8, anything else .ts).
     */
    List<Channel> liveStreams(String url, String username, String password, String streamFormat, int sourceId) throws IOException {
        String extension = "M3U8".equalsIgnoreCase(streamFormat) ? ".m3u8" : ".ts";
        ArrayList<Channel> channels = new ArrayList<>();
        for (JsonNode node : list(request(url, username, password, "get_live_streams"))) {
            Channel channel = stream(node, "stream_id", Category.Type.LIVE, sourceId);
            if (channel == null) {
                continue;
            }
            channel.setChannelUrl(streamUrl(url, "live", username, password, channel.getChannelKey() + extension));
            channel.setTvgid(text(node, "epg_channel_id"));
            channel.setOrgTvgid(channel.getTvgid());
            boolean archive = node.path("tv_archive").asInt(0) == 1;
            channel.setCatchupEnabled(archive);
            channel.setCatchupDays(archive ? node.path("tv_archive_duration").asInt(0) : 0);
            channel.setCuid(emptyToNull(text(node, "custom_sid")));
            channels.add(channel);
        }
        return channels;
    }

    List<Channel> vodStreams(String url, String username, String password, int sourceId) throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        for (JsonNode node : list(request(url, username, password, "get_vod_streams"))) {
            Channel channel = stream(node, "stream_id", Category.Type.VOD, sourceId);
            if (channel == null) {
                continue;
            }
            String extension = text(node, "container_extension");
            channel.setContainerType(extension);
            channel.setChannelUrl(streamUrl(url, "movie", username, password,
                    channel.getChannelKey() + (extension.isEmpty() ? "" : "." + extension)));
            channel.setRating(node.path("rating").asDouble(0));
            channel.setRating_5based(node.path("rating_5based").asDouble(0));
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Series without their episodes; the last_modified time is kept as the added time, so a sync
     * can tell which series changed.
     */
    List<Channel> series(String url, String username, String password, int sourceId) throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        for (JsonNode node : list(request(url, username, password, "get_series"))) {
            Channel channel = stream(node, "series_id", Category.Type.SERIES, sourceId);
            if (channel == null) {
                continue;
            }
            String cover = text(node, "cover");
            channel.setTvglogo(cover);
            channel.setOrgLogo(cover);
            channel.setChannelUrl(streamUrl(url, "series", username, password, channel.getChannelKey()));
            channel.setAdded(text(node, "last_modified"));
            channel.setPlot(text(node, "plot"));
            channel.setCast(text(node, "cast"));
            channel.setDirector(text(node, "director"));
            channel.setGenre(text(node, "genre"));
            channel.setRelease_date(text(node, "releaseDate"));
            channel.setRating(node.path("rating").asDouble(0));
            channel.setRating_5based(node.path("rating_5based").asDouble(0));
            JsonNode backdrop = node.path("backdrop_path");
            channel.setBackdrop(backdrop.isArray() && !backdrop.isEmpty() ? backdrop.get(0).asText() : "");
            channel.setYoutube_trailer(text(node, "youtube_trailer"));
            channel.setRun_time(text(node, "episode_run_time"));
            channels.add(channel);
        }
        return channels;
    }

    /**
     * The episodes of one series, season by season.
     */
    ArrayList<Channel.Episode> seriesInfo(String url, String username, String password, String seriesId) throws IOException {
        JsonNode root = request(url, username, password, "get_series_info&series_id=" + encode(seriesId));
        ArrayList<Channel.Episode> episodes = new ArrayList<>();
        // Providers send the episodes as an object keyed by season, as a list of seasons or as
        // one flat list.
        ArrayList<JsonNode> nodes = new ArrayList<>();
        for (JsonNode season : list(root.path("episodes"))) {
            if (season.isArray()) {
                nodes.addAll(list(season));
            } else if (season.isObject()) {
                nodes.add(season);
            }
        }
        for (JsonNode node : nodes) {
            String id = text(node, "id");
            if (id.isEmpty()) {
                continue;
            }
            Channel.Episode episode = new Channel.Episode();
            episode.setStreamId(id);
            episode.setTitle(text(node, "title"));
            episode.setSeason(text(node, "season"));
            episode.setEpisodeNum(text(node, "episode_num"));
            episode.setContainerExtension(text(node, "container_extension"));
            episodes.add(episode);
        }
        return episodes;
    }

    /**
     * The provider's full playlist (get.php, m3u_plus) of the account.
     */
    InputStream playlist(String url, String username, String password) throws IOException {
        return Source.openUrl(ProviderStreamUrl.baseUrl(null, url) + "get.php?username=" + encode(username)
                + "&password=" + encode(password) + "&type=m3u_plus&output=ts");
    }

    private static Channel stream(JsonNode node, String idField, Category.Type type, int sourceId) {
        String id = text(node, idField);
        String categoryId = text(node, "category_id");
        if (id.isEmpty() || categoryId.isEmpty()) {
            return null;
        }
        Channel channel = new Channel();
        channel.setSourceId(sourceId);
        channel.setType(type);
        channel.setChannelKey(id);
        channel.setChannelName(text(node, "name"));
        channel.setOrginalChannelName(channel.getChannelname());
        channel.setCategoryId(categoryId);
        channel.setOriginalCategoryId(categoryId);
        String icon = text(node, "stream_icon");
        channel.setTvglogo(icon);
        channel.setOrgLogo(icon);
        channel.setAdded(text(node, "added"));
        channel.setDuration("-1");
        return channel;
    }

    private JsonNode request(String url, String username, String password, String action) throws IOException {
        String address = ProviderStreamUrl.baseUrl(null, url) + "player_api.php?username=" + encode(username)
                + "&password=" + encode(password) + (action == null ? "" : "&action=" + action);
        try (InputStream in = Source.openUrl(address)) {
            byte[] body = in.readAllBytes();
            if (body.length == 0) {
                return MAPPER.nullNode();
            }
            JsonNode node = MAPPER.readTree(body);
            return node == null ? MAPPER.nullNode() : node;
        }
    }

    /**
     * The elements of a JSON list; an object is read as the list of its values, anything else as
     * an empty list.
     */
    private static List<JsonNode> list(JsonNode node) {
        ArrayList<JsonNode> elements = new ArrayList<>();
        if (node != null && (node.isArray() || node.isObject())) {
            node.elements().forEachRemaining(elements::add);
        }
        return elements;
    }

    private static String streamUrl(String url, String kind, String username, String password, String stream) {
        return ProviderStreamUrl.baseUrl(null, url) + kind + "/" + username + "/" + password + "/" + stream;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? "" : value.asText();
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
