package io.github.mivivia.iptvboss.epg;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossSportsDataset;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds the EPG sources, the new tags and the link to the program maker's service (provided
 * guides and sports data), and answers lookups of EPG channels, dummy channels and sports data.
 */
public class EpgManager {

    /**
     * System property holding the address of the program maker's download service.
     */
    static final String BOSS_SERVICE_PROPERTY = "iptvboss.bossServiceUrl";

    private static final String BOSS_SERVICE_DEFAULT = "https://download.provider.example";
    private static final String PROVIDED_SOURCES_PATH = "/Sources_and_Mapping_texts/epgsources38.txt";
    private static final String SPORTS_PATH = "/{token}/{license}/EPG/sports.json";

    private final ArrayList<EpgSource> epgSources = new ArrayList<>();
    private final ArrayList<NewTag> newTags = new ArrayList<>();
    private HashMap<String, BossEPGSource> providedSources;

    private final Object sportsLock = new Object();
    private CompletableFuture<SportsRefreshResult> sportsRefresh;
    private int sportsWrites;

    /**
     * An EPG channel found for a channel name, with the source holding it and how well it
     * matched (higher is better).
     */
    public static class RatedChannel {
        private final EpgChannel channel;
        private final EpgSource source;
        private final int rating;

        public RatedChannel(EpgChannel channel, EpgSource source, int rating) {
            this.channel = channel;
            this.source = source;
            this.rating = rating;
        }

        public EpgChannel getChannel() {
            return channel;
        }

        public EpgSource getSource() {
            return source;
        }

        public int getRating() {
            return rating;
        }
    }

    /**
     * Outcome of a sports data refresh, bound to the database and runtime generation it ran for.
     * When not ready, the stage and reason say why (either may be null).
     */
    public record SportsRefreshResult(boolean ready, long runtimeGeneration, Database database,
                                      String failureStage, String failureReason) {

        public static SportsRefreshResult loaded(long runtimeGeneration, Database database) {
            return new SportsRefreshResult(true, runtimeGeneration, database, null, null);
        }

        public static SportsRefreshResult notReady(long runtimeGeneration, Database database) {
            return new SportsRefreshResult(false, runtimeGeneration, database, null, null);
        }

        public static SportsRefreshResult notReady(long runtimeGeneration, Database database,
                                                   String failureStage, String failureReason) {
            return new SportsRefreshResult(false, runtimeGeneration, database, failureStage, failureReason);
        }

        public static SportsRefreshResult failed(long runtimeGeneration, Database database) {
            return new SportsRefreshResult(false, runtimeGeneration, database, "refresh", "failed");
        }
    }

    public ArrayList<EpgSource> getEpgSources() {
        return epgSources;
    }

    /**
     * Adds a source, and stores it in the database when asked.
     */
    public void addEpgSource(EpgSource source, boolean addToDatabase) {
        if (!epgSources.contains(source)) {
            epgSources.add(source);
        }
        if (addToDatabase) {
            IPTVBoss.getDatabase().addNewEpgSource(source);
        }
    }

    /**
     * Removes a source with its channels and its guide data.
     */
    public void removeEpgSource(EpgSource source) {
        epgSources.remove(source);
        IPTVBoss.getDatabase().removeEpgSource(source);
        try {
            Files.deleteIfExists(source.getGuideFile().toPath());
            Files.deleteIfExists(new File(IPTVBoss.getCacheDirectory(), source.getDatabaseName() + ".mv.db").toPath());
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    public EpgSource getSourceById(int sourceId) {
        for (EpgSource source : epgSources) {
            if (source.getSourceid() == sourceId) {
                return source;
            }
        }
        return null;
    }

    /**
     * The source with this display name, ignoring case, or null.
     */
    public EpgSource getSourceByName(String name) {
        for (EpgSource source : epgSources) {
            if (source.getDisplayName() != null && source.getDisplayName().equalsIgnoreCase(name)) {
                return source;
            }
        }
        return null;
    }

    public List<EpgSource> getCustomEpgSources() {
        ArrayList<EpgSource> custom = new ArrayList<>();
        for (EpgSource source : epgSources) {
            if (source instanceof EpgSourceCustom) {
                custom.add(source);
            }
        }
        return custom;
    }

    /**
     * Orders the sources by their stored order.
     */
    public void sort() {
        epgSources.sort(Comparator.comparingInt(EpgSource::getOrder));
    }

    /**
     * Adds the dummy source (id -100, "DUMMY") that holds the dummy and advanced dummy channels,
     * unless it is there already.
     */
    public void addDummySource() {
        if (getSourceById(-100) != null) {
            return;
        }
        ArrayList<EpgComponent> title = new ArrayList<>();
        title.add(EpgComponent.TITLE);
        ArrayList<EpgComponent> description = new ArrayList<>();
        description.add(EpgComponent.DESCRIPTION);
        EpgSource dummy = new EpgSourceBoss(-100, "DUMMY", "", title, description, new ArrayList<>(), -1, "",
                0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 0, false);
        epgSources.add(dummy);
    }

    public void removeDummyEPG() {
        EpgSource dummy = getSourceById(-100);
        if (dummy != null) {
            epgSources.remove(dummy);
        }
    }

    /**
     * Reads the dummy source's channels from the database and returns them; empty without a
     * dummy source.
     */
    public ArrayList<EpgChannel> getDummyChannels() {
        EpgSource dummy = getSourceById(-100);
        if (dummy == null) {
            return new ArrayList<>();
        }
        dummy.reloadEpgChannels();
        return dummy.getEpgChannels();
    }

    public List<EpgAdvancedDummyChannel> getAdvancedDummyChannels() {
        ArrayList<EpgAdvancedDummyChannel> channels = new ArrayList<>();
        EpgSource dummy = getSourceById(-100);
        if (dummy != null) {
            for (EpgChannel channel : new ArrayList<>(dummy.getEpgChannels())) {
                if (channel instanceof EpgAdvancedDummyChannel advanced) {
                    channels.add(advanced);
                }
            }
        }
        return channels;
    }

    /**
     * The advanced dummy channels the channels of a layout group point at, each once.
     */
    public List<EpgAdvancedDummyChannel> getAdvancedDummyChannels(LayoutGroup group) {
        ArrayList<EpgAdvancedDummyChannel> channels = new ArrayList<>();
        Layout layout = group.getLayout();
        if (layout == null || IPTVBoss.getSourceManager() == null) {
            return channels;
        }
        for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.CATEGORY, group)) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel == null || channel.getEpgSourceId() != -100) {
                continue;
            }
            EpgAdvancedDummyChannel advanced = getAdvancedDummyChannel(channel.getTvgid());
            if (advanced != null && !channels.contains(advanced)) {
                channels.add(advanced);
            }
        }
        return channels;
    }

    /**
     * The advanced dummy channel with this output id, else with this original id, or null.
     */
    public EpgAdvancedDummyChannel getAdvancedDummyChannel(String id) {
        if (id == null) {
            return null;
        }
        List<EpgAdvancedDummyChannel> channels = getAdvancedDummyChannels();
        for (EpgAdvancedDummyChannel channel : channels) {
            if (id.equals(channel.getOutputId())) {
                return channel;
            }
        }
        for (EpgAdvancedDummyChannel channel : channels) {
            if (id.equals(channel.getOriginalId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Reads colon-separated component names, e.g. "TITLE:DESCRIPTION"; null or empty text gives an
     * empty list.
     */
    public ArrayList<EpgComponent> stringToEpgComponents(String text) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (String component : text.split(":")) {
                if (!component.isEmpty()) {
                    components.add(EpgComponent.valueOf(component.toUpperCase(Locale.ROOT)));
                }
            }
        }
        return components;
    }

    /**
     * The stored form that stringToEpgComponents reads back.
     */
    public String getStringEpgComponents(ArrayList<EpgComponent> components) {
        ArrayList<String> names = new ArrayList<>();
        if (components != null) {
            for (EpgComponent component : components) {
                names.add(component.name());
            }
        }
        return String.join(":", names);
    }

    public void addNewTag(NewTag newTag) {
        newTags.add(newTag);
    }

    public void removeNewTag(NewTag newTag) {
        newTags.remove(newTag);
    }

    public ArrayList<NewTag> getNewTags() {
        return newTags;
    }

    /**
     * Points the live channels of every source that have no EPG (source -200) or no known EPG id
     * at a channel of this source: first the one whose original id is the channel's provider tvg
     * id, else the one with the channel's name among its names (ignoring case).
     */
    public void assignEpgs(EpgSource source) {
        Database database = IPTVBoss.getDatabase();
        HashMap<String, EpgChannel> byId = new HashMap<>();
        HashMap<String, EpgChannel> byName = new HashMap<>();
        for (EpgChannel epgChannel : source.getEpgChannels()) {
            if (epgChannel.getOriginalId() != null) {
                byId.putIfAbsent(epgChannel.getOriginalId().toLowerCase(), epgChannel);
            }
            for (String name : epgChannel.getNames()) {
                byName.putIfAbsent(name.toLowerCase(), epgChannel);
            }
        }
        for (Source iptvSource : IPTVBoss.getSourceManager().getSources()) {
            for (Channel channel : iptvSource.getChannels(SelectionType.TOTAL, null, null)) {
                if (channel.getType() != Category.Type.LIVE) {
                    continue;
                }
                if (channel.getEpgSourceId() != -200 && channel.getTvgid() != null && !channel.getTvgid().isEmpty()
                        && database.hasEpgidKey(channel.getTvgid())) {
                    continue;
                }
                EpgChannel match = channel.getOrgTvgid() == null ? null : byId.get(channel.getOrgTvgid().toLowerCase());
                if (match == null && channel.getChannelname() != null) {
                    match = byName.get(Utils.getChannelNameWithoutCommonPrefixes(channel.getChannelname()).toLowerCase());
                    if (match == null) {
                        match = byName.get(channel.getChannelname().toLowerCase());
                    }
                }
                if (match != null) {
                    channel.setTvgid(match.getOutputId());
                    channel.setEpgSourceId(source.getSourceid());
                    database.updateChannel(channel);
                }
            }
        }
    }

    /**
     * Adds a custom EPG source for the guide of an IPTV source (see getEpgLinkFromSource); nothing
     * when the source has none.
     */
    public void addEpgSourceFromSource(Source source) {
        String link = getEpgLinkFromSource(source);
        if (link == null || link.isEmpty()) {
            return;
        }
        EpgSource epgSource = IPTVBoss.getDatabase().addNewEpgSource(source.getName(), link, "", "TITLE", "DESCRIPTION",
                "", epgSources.size(), true, "", 0.0, "#0000FF", "#00FFFF", -1, false, "", 0, 0, 0, 0, false);
        if (epgSource != null) {
            addEpgSource(epgSource, false);
        }
    }

    /**
     * The XMLTV link of an IPTV source: for an XC source, or an M3U link of an XC panel
     * (get.php), the panel's xmltv.php with the source's login; otherwise "".
     */
    public String getEpgLinkFromSource(Source source) {
        if (source == null || source.getUrl() == null) {
            return "";
        }
        String url = source.getUrl();
        String base;
        if (source instanceof XCSource) {
            base = url.endsWith("/") ? url : url + "/";
        } else if (url.contains("get.php")) {
            base = url.substring(0, url.indexOf("get.php"));
        } else {
            return "";
        }
        return base + "xmltv.php?username=" + URLEncoder.encode(String.valueOf(source.getUsername()), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(String.valueOf(source.getPassword()), StandardCharsets.UTF_8);
    }

    /**
     * The guides the program maker's service provides, by name. Read once from its list, one
     * "name|number|link" line each; empty when the list can't be had.
     */
    public synchronized HashMap<String, BossEPGSource> getProvidedSources() {
        if (providedSources != null) {
            return providedSources;
        }
        HashMap<String, BossEPGSource> sources = new HashMap<>();
        File file = new File(IPTVBoss.getCacheDirectory(), "epgsources.txt");
        try {
            RequestManager.download(getBossServiceUrl() + PROVIDED_SOURCES_PATH, file.getPath(), false, true);
            if (file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\\|", 3);
                    if (parts.length < 3 || parts[0].isBlank()) {
                        continue;
                    }
                    try {
                        sources.put(parts[0].trim(), new BossEPGSource(parts[0].trim(), Integer.parseInt(parts[1].trim()), parts[2].trim()));
                    } catch (NumberFormatException e) {
                        IPTVBoss.getMainLogger().write("Skipping provided EPG source line: " + line, LogLevel.INFO);
                    }
                }
                providedSources = sources;
            }
        } catch (IOException | RuntimeException e) {
            IPTVBoss.getMainLogger().write("Provided EPG sources unavailable: " + e.getMessage(), LogLevel.INFO);
        }
        return sources;
    }

    /**
     * Address of the program maker's download service, from the system property; a trailing slash
     * is dropped.
     */
    public static String getBossServiceUrl() {
        String url = System.getProperty(BOSS_SERVICE_PROPERTY, BOSS_SERVICE_DEFAULT).trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Orders the channels of a custom sports group for the live view: the group's enabled buckets
     * (favourite teams, event channels, team channels, no event) in its order come first, then the
     * rest; within a bucket by event start when the group sorts by start time, ended events last
     * when it asks. Channels without an event are left out when the group removes inactive ones.
     */
    public ArrayList<LayoutChannel> getSportsChannelList(ArrayList<LayoutChannel> channels, LayoutGroup group,
            Map<LayoutChannel, Channel> resolvedChannels, AedResolutionContext context) {
        Instant now = Instant.now();
        LinkedHashMap<LayoutChannel, AedStateResolver.ResolvedAedState> states = new LinkedHashMap<>();
        ArrayList<LayoutChannel> ordered = new ArrayList<>(channels);
        ordered.sort(LayoutGroup.LayoutChannelOrderComparator);
        for (LayoutChannel layoutChannel : ordered) {
            Channel channel = resolvedChannels.get(layoutChannel);
            EpgAdvancedDummyChannel aed = channel == null ? null : getAdvancedDummyChannel(channel.getTvgid());
            AedStateResolver.ResolvedAedState state = aed == null
                    ? null : AedStateResolver.resolve(context, channel, aed, group);
            if (state != null && state.active() && !isShownEvent(state, group, now)) {
                state = null;
            }
            states.put(layoutChannel, state != null && state.active() ? state : null);
        }

        ArrayList<LayoutChannel> result = new ArrayList<>();
        for (LayoutGroup.SportsSortOption option : group.getSportsSortOptions()) {
            if (!option.isEnabled()) {
                continue;
            }
            ArrayList<LayoutChannel> bucket = new ArrayList<>();
            for (Map.Entry<LayoutChannel, AedStateResolver.ResolvedAedState> entry : states.entrySet()) {
                if (!result.contains(entry.getKey()) && inBucket(option.getBucket(), entry.getValue(), group)) {
                    bucket.add(entry.getKey());
                }
            }
            sortBucket(bucket, states, group, now);
            result.addAll(bucket);
        }
        ArrayList<LayoutChannel> rest = new ArrayList<>();
        for (LayoutChannel layoutChannel : states.keySet()) {
            if (!result.contains(layoutChannel)) {
                rest.add(layoutChannel);
            }
        }
        sortBucket(rest, states, group, now);
        result.addAll(rest);
        if (group.isRemoveInactiveChannels()) {
            result.removeIf(layoutChannel -> states.get(layoutChannel) == null);
        }
        return result;
    }

    private static boolean isShownEvent(AedStateResolver.ResolvedAedState state, LayoutGroup group, Instant now) {
        if (state.startTime() == null) {
            return true;
        }
        if (group.isOnlyEventsWithin24() && state.startTime().isAfter(now.plusSeconds(86_400))) {
            return false;
        }
        if (group.isOnlyTodaysEvents()) {
            ZoneId zone = ZoneId.systemDefault();
            return state.startTime().atZone(zone).toLocalDate().equals(now.atZone(zone).toLocalDate());
        }
        return true;
    }

    private static boolean inBucket(LayoutGroup.SportsBucket bucket, AedStateResolver.ResolvedAedState state,
            LayoutGroup group) {
        AedChannelAssignment assignment = state == null ? null : state.assignment();
        return switch (bucket) {
            case FAVORITE_TEAMS -> state != null && isFavorite(state, group);
            case EVENT_CHANNELS -> state != null && assignment != null
                    && assignment.outcome() == AedChannelAssignment.Outcome.EVENT;
            case TEAM_CHANNELS -> state != null && assignment != null
                    && assignment.outcome() == AedChannelAssignment.Outcome.TEAM;
            case NO_EVENT -> state == null;
        };
    }

    private static boolean isFavorite(AedStateResolver.ResolvedAedState state, LayoutGroup group) {
        List<String> favorites = group.getFavoriteTeams();
        if (favorites == null || favorites.isEmpty()) {
            return false;
        }
        if (state.assignment() != null && favorites.contains(state.assignment().teamUid())) {
            return true;
        }
        return state.event() != null
                && (favorites.contains(state.event().homeTeam()) || favorites.contains(state.event().awayTeam()));
    }

    private static void sortBucket(ArrayList<LayoutChannel> bucket,
            Map<LayoutChannel, AedStateResolver.ResolvedAedState> states, LayoutGroup group, Instant now) {
        Comparator<LayoutChannel> comparator = Comparator.comparingInt(layoutChannel -> 0);
        if (group.isEndedEventsLast()) {
            comparator = comparator.thenComparing(layoutChannel -> {
                AedStateResolver.ResolvedAedState state = states.get(layoutChannel);
                return state != null && state.endTime() != null && state.endTime().isBefore(now);
            });
        }
        if (group.isSortByStartTime()) {
            comparator = comparator.thenComparing(layoutChannel -> {
                AedStateResolver.ResolvedAedState state = states.get(layoutChannel);
                return state == null || state.startTime() == null ? Instant.MAX : state.startTime();
            });
        }
        bucket.sort(comparator.thenComparing(LayoutGroup.LayoutChannelOrderComparator));
    }

    /**
     * Starts a sports data refresh unless data is loaded already (or force is set); returns at
     * once.
     */
    public void loadBossSportsData(boolean force) {
        if (!force && IPTVBoss.isSportsDataLoaded()) {
            return;
        }
        startSportsRefresh(force);
    }

    /**
     * Refreshes the sports data and waits up to the timeout for it.
     *
     * @return whether sports data is loaded for the current runtime afterwards
     */
    public boolean loadBossSportsDataBlocking(boolean force, long timeoutMillis) {
        if (!force && IPTVBoss.isSportsDataLoaded()) {
            return true;
        }
        try {
            SportsRefreshResult result = startSportsRefresh(force).get(timeoutMillis, TimeUnit.MILLISECONDS);
            return result != null && result.ready() && IPTVBoss.isSportsDataLoaded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /**
     * A finished result when sports data is already loaded, otherwise the running (or a new)
     * refresh.
     */
    public CompletableFuture<SportsRefreshResult> ensureBossSportsDataReady() {
        if (IPTVBoss.isSportsDataLoaded()) {
            return CompletableFuture.completedFuture(
                    SportsRefreshResult.loaded(IPTVBoss.getRuntimeGeneration(), IPTVBoss.getDatabase()));
        }
        return startSportsRefresh(false);
    }

    /**
     * One refresh runs at a time; a caller arriving while it runs shares it.
     */
    private CompletableFuture<SportsRefreshResult> startSportsRefresh(boolean force) {
        synchronized (sportsLock) {
            if (sportsRefresh != null && !sportsRefresh.isDone()) {
                return sportsRefresh;
            }
            Database database = IPTVBoss.getDatabase();
            long generation = IPTVBoss.getRuntimeGeneration();
            CompletableFuture<SportsRefreshResult> refresh = new CompletableFuture<>();
            sportsRefresh = refresh;
            Thread thread = new Thread(() -> {
                try {
                    refresh.complete(refreshSports(database, generation));
                } catch (RuntimeException e) {
                    IPTVBoss.getMainLogger().write("Boss sports data refresh failed: " + e.getMessage(), LogLevel.INFO);
                    refresh.complete(SportsRefreshResult.failed(generation, database));
                }
            }, "boss-sports-refresh");
            thread.setDaemon(true);
            thread.start();
            return refresh;
        }
    }

    /**
     * Downloads the sports data (Pro members only, with both tokens), stores it and marks it
     * loaded for the database and generation it ran for.
     */
    private SportsRefreshResult refreshSports(Database database, long generation) {
        if (database == null) {
            return SportsRefreshResult.notReady(generation, null, "eligibility", "database-missing");
        }
        if (IPTVBoss.getBossAuthorization() == null || !IPTVBoss.getBossAuthorization().isProMember()) {
            return SportsRefreshResult.notReady(generation, database, "eligibility", "non-pro-account");
        }
        String token = IPTVBoss.getConfig().getValidationToken();
        String license = IPTVBoss.getConfig().getToken();
        if (token == null || token.isEmpty() || license == null || license.isEmpty()) {
            return SportsRefreshResult.notReady(generation, database, "eligibility", "tokens-missing");
        }
        BossSportsDataset dataset;
        File file = new File(IPTVBoss.getCacheDirectory(), "sports.json");
        try {
            String url = (getBossServiceUrl() + SPORTS_PATH).replace("{token}", token).replace("{license}", license);
            Files.deleteIfExists(file.toPath());
            RequestManager.download(url, file.getPath(), false, true);
            if (!file.isFile()) {
                return SportsRefreshResult.notReady(generation, database, "download", "no-data");
            }
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            dataset = mapper.readValue(file, BossSportsDataset.class);
        } catch (IOException | RuntimeException e) {
            IPTVBoss.getMainLogger().write("Boss sports data unavailable: " + e.getMessage(), LogLevel.INFO);
            return SportsRefreshResult.notReady(generation, database, "download", e.getClass().getSimpleName());
        }
        boolean stored;
        synchronized (sportsLock) {
            sportsWrites++;
        }
        try {
            stored = database.refreshBossSportsV2(dataset);
        } finally {
            synchronized (sportsLock) {
                sportsWrites--;
                sportsLock.notifyAll();
            }
        }
        if (!stored) {
            return SportsRefreshResult.failed(generation, database);
        }
        IPTVBoss.setSportsDataLoaded(true, database, generation);
        return SportsRefreshResult.loaded(generation, database);
    }

    /**
     * Waits until no sports data write runs.
     *
     * @return false when one still runs after the timeout
     */
    public boolean awaitBossSportsDatabaseWrites(String reason, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (sportsLock) {
            while (sportsWrites > 0) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    IPTVBoss.getMainLogger().write("Boss sports data write still running before " + reason, LogLevel.INFO);
                    return false;
                }
                try {
                    sportsLock.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether AED retries may use sports data for this database and generation: when it was
     * loaded for them, or when the database holds a stored dataset.
     */
    public boolean isBossSportsDataAvailableForAedRetry(Database database, long generation) {
        if (database == null) {
            return false;
        }
        if (IPTVBoss.isSportsDataLoaded() && IPTVBoss.getDatabase() == database
                && IPTVBoss.getRuntimeGeneration() == generation) {
            return true;
        }
        return database.hasFreshAedDataset();
    }

    /**
     * Once sports data is ready, queues a first refresh for every channel that points at an
     * advanced dummy channel, the first time only (migration version 1).
     */
    public void migrateAedAssignmentsAfterSportsReady() {
        Database database = IPTVBoss.getDatabase();
        if (database == null || IPTVBoss.getSourceManager() == null || database.getAedAssignmentMigrationVersion() >= 1) {
            return;
        }
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                if (channel.getEpgSourceId() != -100) {
                    continue;
                }
                EpgAdvancedDummyChannel aed = getAdvancedDummyChannel(channel.getTvgid());
                if (aed != null) {
                    AedRefreshCoordinator.collect(channel, aed, false);
                }
            }
        }
        database.setAedAssignmentMigrationVersion(1);
    }

    public List<BossSport> getBossSports() {
        return IPTVBoss.getDatabase().getBossSports();
    }

    public BossSport getBossSportFromUid(String sportUid) {
        return IPTVBoss.getDatabase().getBossSport(sportUid);
    }

    public BossLeague getBossLeagueFromUid(String leagueUid) {
        return IPTVBoss.getDatabase().getBossLeague(leagueUid);
    }

    public List<BossLeague> getBossLeaguesForSport(String sportUid) {
        return IPTVBoss.getDatabase().getBossLeaguesForSport(sportUid);
    }

    public List<BossLeague> getBossLeaguesByIds(List<String> leagueUids) {
        return IPTVBoss.getDatabase().getBossLeaguesByIds(leagueUids);
    }

    /**
     * The team of a league; the sport is not needed for the lookup.
     */
    public BossTeam getBossTeamFromUid(String sportUid, String leagueUid, String teamUid) {
        return IPTVBoss.getDatabase().getBossTeam(leagueUid, teamUid);
    }

    public BossEvent getBossEventByUid(String eventUid) {
        return IPTVBoss.getDatabase().getBossEventByUid(eventUid);
    }

    public BossEvent getBossEventByExternalId(String sportUid, String leagueUid, String eventId) {
        return IPTVBoss.getDatabase().getBossEventByExternalId(sportUid, leagueUid, eventId);
    }

    public List<BossEvent> getBossEventsForLeagues(List<String> leagueUids) {
        return IPTVBoss.getDatabase().getBossEventsForLeagues(leagueUids);
    }

    public List<BossEvent> getBossEventsForLeaguesWithinWindow(List<String> leagueUids, long windowStartEpochMillis,
            long windowEndEpochMillis) {
        return IPTVBoss.getDatabase().getBossEventsForLeaguesWithinWindow(leagueUids, windowStartEpochMillis,
                windowEndEpochMillis);
    }

    public List<BossEvent> getBossEventsForTeam(List<String> leagueUids, String teamUid) {
        return IPTVBoss.getDatabase().getBossEventsForTeam(leagueUids, teamUid);
    }
}
