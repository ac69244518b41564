package io.github.mivivia.iptvboss.sources.xc;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3UParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * A source read through a provider's Xtream Codes player API with a user name and password. Its
 * URL is the server's base ("http://host:8080/").
 */
public class XCSource extends Source {

    private boolean useM3uForSeries;
    private int batchSize;
    private String expiry;
    private String maxConnections;
    private String timezone;

    public XCSource(int sourceId, String name, String type, String username, String password, String streamFormat,
                    String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved,
                    boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput,
                    boolean useM3uForSeries, int batchSize, boolean forceSync, String expiry, String maxConnections,
                    String color, String colorDark, boolean ignoreVod, boolean ignoreSeries, boolean safeMode,
                    String prefix, boolean useAsPrefix, boolean outputVodToM3u, boolean outputSeriesToM3u,
                    String timezone, String customSportsChannelNames) {
        super(sourceId, name, type, username, password, url, streamFormat, syncOnStart, lastSync, autoDeleteRemoved,
                autoEnableNewCategories, daysToWaitForRemoval, lastOutput, forceSync, color, colorDark, false,
                ignoreVod, ignoreSeries, safeMode, prefix, useAsPrefix, outputVodToM3u, outputSeriesToM3u,
                customSportsChannelNames);
        this.useM3uForSeries = useM3uForSeries;
        this.batchSize = batchSize;
        this.expiry = expiry;
        this.maxConnections = maxConnections;
        this.timezone = timezone;
    }

    /**
     * A source built outside a load (for example when an M3U source is converted), with neither
     * a forced sync nor safe mode.
     */
    public XCSource(int sourceId, String name, String type, String username, String password, String streamFormat,
                    String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved,
                    boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput,
                    boolean useM3uForSeries, int batchSize, String expiry, String maxConnections,
                    String color, String colorDark, boolean ignoreVod, boolean ignoreSeries,
                    String prefix, boolean useAsPrefix, boolean outputVodToM3u, boolean outputSeriesToM3u,
                    String timezone, String customSportsChannelNames) {
        this(sourceId, name, type, username, password, streamFormat, url, syncOnStart, lastSync, autoDeleteRemoved,
                autoEnableNewCategories, daysToWaitForRemoval, lastOutput, useM3uForSeries, batchSize, false, expiry,
                maxConnections, color, colorDark, ignoreVod, ignoreSeries, false, prefix, useAsPrefix, outputVodToM3u,
                outputSeriesToM3u, timezone, customSportsChannelNames);
    }

    @Override
    public void sync(boolean forceUpdate, boolean keepRemoved) throws IOException, SQLException {
        syncChecked(forceUpdate, keepRemoved, false);
    }

    /**
     * Reads the account, then the categories and streams of every type the source does not skip,
     * and stores them. When series go to the M3U output, their episodes are fetched too: from the
     * provider's playlist when the source says so, otherwise from the API for new or changed
     * series (all series with forceUpdate), at most batchSize requests a second.
     * matchAcrossCategories keeps a stored stream that the provider now lists in another category
     * (moved there) instead of adding it again; a source converted from M3U syncs that way once.
     * A refused login or an answer without a single stream fails the sync.
     */
    public void sync(boolean forceUpdate, boolean keepRemoved, boolean matchAcrossCategories) {
        // Its caller (the M3U to XC conversion) runs it in a Runnable, so a failure goes on unchecked.
        try {
            syncChecked(forceUpdate, keepRemoved, matchAcrossCategories);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void syncChecked(boolean forceUpdate, boolean keepRemoved, boolean matchAcrossCategories) throws IOException, SQLException {
        runSync(() -> {
            XCParser parser = new XCParser();
            readAccount(parser);
            String syncTime = LocalDateTime.now().toString();
            ArrayList<Category> categories = new ArrayList<>();
            ArrayList<Channel> channels = new ArrayList<>();
            categories.addAll(parser.categories(getUrl(), getUsername(), getPassword(), Category.Type.LIVE, getSourceId(), syncTime));
            channels.addAll(parser.liveStreams(getUrl(), getUsername(), getPassword(), getStreamFormat(), getSourceId()));
            if (!isIgnoreVod()) {
                categories.addAll(parser.categories(getUrl(), getUsername(), getPassword(), Category.Type.VOD, getSourceId(), syncTime));
                channels.addAll(parser.vodStreams(getUrl(), getUsername(), getPassword(), getSourceId()));
            }
            if (!isIgnoreSeries()) {
                categories.addAll(parser.categories(getUrl(), getUsername(), getPassword(), Category.Type.SERIES, getSourceId(), syncTime));
                List<Channel> series = parser.series(getUrl(), getUsername(), getPassword(), getSourceId());
                if (isOutputSeriesToM3u()) {
                    addEpisodes(parser, series, forceUpdate);
                }
                channels.addAll(series);
            }
            if (channels.isEmpty()) {
                throw new IOException("The provider of " + getName() + " listed no streams");
            }
            storeSync(categories, channels, keepRemoved, matchAcrossCategories);
        });
    }

    /**
     * Reads the account of the login and keeps its expiry, connection limit and time zone. A
     * refused login is an IOException.
     */
    private void readAccount(XCParser parser) throws IOException {
        XCParser.AccountInfo account = parser.accountInfo(getUrl(), getUsername(), getPassword());
        if (!account.authorized()) {
            throw new IOException("The provider refused the login of " + getName());
        }
        expiry = account.expiry();
        maxConnections = account.maxConnections();
        if (!account.timezone().isEmpty()) {
            timezone = account.timezone();
        }
    }

    /**
     * Reads the account again and stores the source with its new expiry; used by the user expiry
     * checks.
     */
    public void updateAccountInfo() throws IOException {
        readAccount(new XCParser());
        IPTVBoss.getDatabase().updateSource(this);
    }

    private void addEpisodes(XCParser parser, List<Channel> series, boolean forceUpdate) throws IOException {
        if (useM3uForSeries) {
            M3UParser.Playlist playlist;
            try (InputStream in = parser.playlist(getUrl(), getUsername(), getPassword())) {
                playlist = new M3UParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8), getSourceId(),
                        true, false, false);
            }
            HashMap<String, ArrayList<Channel.Episode>> byName = new HashMap<>();
            for (Channel show : playlist.channels()) {
                if (show.getType() == Category.Type.SERIES && show.getEpisodes() != null) {
                    byName.computeIfAbsent(show.getChannelname().toLowerCase(), k -> new ArrayList<>()).addAll(show.getEpisodes());
                }
            }
            for (Channel show : series) {
                ArrayList<Channel.Episode> episodes = byName.get(show.getChannelname().toLowerCase());
                if (episodes != null) {
                    show.setEpisodes(episodes);
                }
            }
            return;
        }
        loadChannels();
        int perSecond = Math.max(1, batchSize);
        int requests = 0;
        long windowStart = System.currentTimeMillis();
        for (Channel show : series) {
            Channel stored = getChannel(Category.Type.SERIES, show.getChannelKey(), show.getCategoryId());
            boolean unchanged = stored != null && stored.getEpisodes() != null && !stored.getEpisodes().isEmpty()
                    && Objects.equals(stored.getAdded(), show.getAdded());
            if (unchanged && !forceUpdate) {
                continue;
            }
            if (requests > 0 && requests % perSecond == 0) {
                long wait = 1000 - (System.currentTimeMillis() - windowStart);
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Series sync interrupted", e);
                    }
                }
                windowStart = System.currentTimeMillis();
            }
            show.setEpisodes(parser.seriesInfo(getUrl(), getUsername(), getPassword(), show.getChannelKey()));
            requests++;
        }
    }

    /**
     * Reads the provider's categories for the category manager: new ones are added to the
     * source (not yet stored) with the given sync time, included when new categories are enabled
     * automatically; known ones stay as they are. Skipped types are not read. A provider that
     * cannot be reached leaves the categories unchanged.
     */
    public void updateCategories(String syncTime, boolean ignoreVod, boolean ignoreSeries) {
        XCParser parser = new XCParser();
        for (Category fetched : parser.parseCategories(getUrl(), getUsername(), getPassword(), ignoreVod, ignoreSeries)) {
            if (getCategory(fetched.getId(), getSourceId(), fetched.getType().toString()) == null) {
                getCategoriesHashMap().computeIfAbsent(fetched.getType(), k -> new ArrayList<>())
                        .add(new Category(fetched.getType(), fetched.getId(), fetched.getName(), syncTime,
                                isAutoEnableNewCategories(), fetched.getCategoryOrder(), getSourceId(), false, false,
                                NO_EPG_SOURCE));
            }
        }
    }

    /**
     * The time of the last sync, so categories read between syncs count as current; now for a
     * source that never synced.
     */
    public String getSyncTime() {
        return getLastSync() == null || getLastSync().isBlank() ? LocalDateTime.now().toString() : getLastSync();
    }

    public boolean useM3uForSeries() {
        return useM3uForSeries;
    }

    public void setUseM3uForSeries(boolean useM3uForSeries) {
        this.useM3uForSeries = useM3uForSeries;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getMaxConnections() {
        return maxConnections;
    }

    public String getTimezone() {
        return timezone;
    }
}
