package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One IPTV provider the user added: an M3U playlist, an XC login or a custom list. A source holds
 * its categories and channels as stored in its own CATEGORIES and CHANNELS tables, and a sync
 * fetches the provider's current lists and stores them through the Database.
 *
 * <p>Times of a sync are kept as LocalDateTime text (for example "2024-05-01T20:15:00.123"): the
 * source, every category and every channel seen in a sync get the same text, so a category or
 * channel whose text differs from the source's was not offered by the provider in the last sync.
 */
public abstract class Source implements Serializable {

    /**
     * Default EPG source of a new category: none.
     */
    protected static final int NO_EPG_SOURCE = -200;

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    /**
     * Outcome of a refresh of the custom sports channel names list (a local or hosted TXT file,
     * one channel name a line). A source without a list is skipped.
     */
    public record CustomSportsChannelNamesRefreshResult(Status status, int names, String error) {
        public enum Status {
            LOADED, SKIPPED, FAILED
        }

        public boolean isFailed() {
            return status == Status.FAILED;
        }

        public boolean isSkipped() {
            return status == Status.SKIPPED;
        }
    }

    private final int sourceId;
    private String name;
    private final String type;
    private String username;
    private String password;
    private String url;
    private String streamFormat;
    private boolean syncOnStart;
    private String lastSync;
    private boolean autoDeleteRemoved;
    private boolean autoEnableNewCategories;
    private int daysToWaitForRemoval;
    private String lastOutput;
    private final boolean forceSync;
    private String color;
    private String darkColor;
    private boolean usesToken;
    private boolean ignoreVod;
    private boolean ignoreSeries;
    private final boolean safeMode;
    private String prefix;
    private boolean useAsPrefix;
    private boolean outputVodToM3u;
    private boolean outputSeriesToM3u;
    private String customSportsChannelNames;
    private boolean noGuiUserChecksDisabled;
    private boolean autoRemoveStaleGroups;
    private int staleGroupRemovalDays = 30;
    private Long lastStartedAt;
    private Long lastSuccessAt;
    private Long lastFailedAt;
    private String lastStatus;
    private String lastRunId;

    private final HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
    private final ArrayList<Channel> channels = new ArrayList<>();
    private final HashMap<String, Channel> channelIndex = new HashMap<>();
    /**
     * Categories and channels that syncs found for the first time since the layouts last took
     * them: layouts that take new categories of this source turn them into groups, and groups
     * that take new channels of a category add them.
     */
    private final ArrayList<Category> newCategories = new ArrayList<>();
    private final ArrayList<Channel> newChannelsOfSync = new ArrayList<>();
    private volatile List<String> customSportsChannelNamesCache = List.of();
    private int totalChannels;
    private int newChannels;
    private int deletedChannels;

    /**
     * A null or empty colour gets the default blue, and the dark colour the default cyan, as the
     * source dialogs show them.
     */
    protected Source(int sourceId, String name, String type, String username, String password, String url,
                     String streamFormat, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved,
                     boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput, boolean forceSync,
                     String color, String darkColor, boolean usesToken, boolean ignoreVod, boolean ignoreSeries,
                     boolean safeMode, String prefix, boolean useAsPrefix, boolean outputVodToM3u,
                     boolean outputSeriesToM3u, String customSportsChannelNames) {
        this.sourceId = sourceId;
        this.name = name;
        this.type = type;
        this.username = username;
        this.password = password;
        this.url = url;
        this.streamFormat = streamFormat;
        this.syncOnStart = syncOnStart;
        this.lastSync = lastSync;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.autoEnableNewCategories = autoEnableNewCategories;
        this.daysToWaitForRemoval = daysToWaitForRemoval;
        this.lastOutput = lastOutput;
        this.forceSync = forceSync;
        this.color = color == null || color.isEmpty() ? "#0000FF" : color;
        this.darkColor = darkColor == null || darkColor.isEmpty() ? "#00FFFF" : darkColor;
        this.usesToken = usesToken;
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.safeMode = safeMode;
        this.prefix = prefix == null ? "" : prefix;
        this.useAsPrefix = useAsPrefix;
        this.outputVodToM3u = outputVodToM3u;
        this.outputSeriesToM3u = outputSeriesToM3u;
        this.customSportsChannelNames = customSportsChannelNames;
        for (Category.Type categoryType : Category.Type.values()) {
            categories.put(categoryType, new ArrayList<>());
        }
    }

    /**
     * Fetches the provider's categories and channels and stores them. forceUpdate asks the
     * provider again for details that a sync normally fetches only for new or changed items;
     * keepRemoved keeps channels and categories the provider no longer lists, whatever the
     * removal settings say. The outcome is in getLastStatus: "success" or "failed".
     */
    public abstract void sync(boolean forceUpdate, boolean keepRemoved) throws IOException, SQLException;

    // ----- sync state -----

    protected void markSyncStarted() {
        lastStartedAt = System.currentTimeMillis();
        lastStatus = "running";
        lastRunId = IPTVBoss.getCurrentSyncRunId();
        IPTVBoss.getDatabase().updateSource(this);
    }

    protected void markSyncSucceeded() {
        lastSuccessAt = System.currentTimeMillis();
        lastStatus = "success";
    }

    /**
     * Records a failed sync for the given run; the caller stores the source.
     */
    public void markSyncFailed(String runId) {
        lastFailedAt = System.currentTimeMillis();
        lastStatus = "failed";
        lastRunId = runId;
    }

    /**
     * Runs a provider fetch with the sync bookkeeping around it: the start is stored first, a
     * failure is stored as failed and thrown on, a success stores the source with its new times.
     */
    protected void runSync(SyncBody body) throws IOException, SQLException {
        markSyncStarted();
        log("Syncing source " + name);
        try {
            body.run();
        } catch (IOException | SQLException | RuntimeException e) {
            markSyncFailed(IPTVBoss.getCurrentSyncRunId());
            IPTVBoss.getDatabase().updateSource(this);
            log("Sync of source " + name + " failed: " + e.getMessage());
            throw e;
        }
        markSyncSucceeded();
        IPTVBoss.getDatabase().updateSource(this);
        log("Synced source " + name + ": " + totalChannels + " channels, " + newChannels + " new, "
                + deletedChannels + " removed by the provider");
    }

    @FunctionalInterface
    protected interface SyncBody {
        void run() throws IOException, SQLException;
    }

    // ----- storing a sync -----

    /**
     * Stores one sync's fetched lists. Known categories keep their settings and take the
     * provider's name (unless they ignore name changes) and order; unknown ones are added,
     * included when new categories are enabled automatically. Channels are stored only for
     * included categories: a known channel (same type, key and category, or same type and key
     * when matchAcrossCategories is set, which moves it into its new category) takes the
     * provider's values, an unknown one is added with the category's default EPG source.
     * Channels and categories the provider no longer lists are removed as the source's settings
     * say, unless keepRemoved is set.
     */
    protected void storeSync(List<Category> fetchedCategories, List<Channel> fetchedChannels,
                             boolean keepRemoved, boolean matchAcrossCategories) {
        Database database = IPTVBoss.getDatabase();
        String syncTime = LocalDateTime.now().toString();
        long addedAt = lastStartedAt == null ? System.currentTimeMillis() : lastStartedAt;
        database.createCategoriesTable(this);
        database.createChannelsTable(this);
        loadCategories();
        loadChannels();

        int order = 0;
        for (Category fetched : fetchedCategories) {
            if (isIgnoredType(fetched.getType())) {
                continue;
            }
            Category existing = findCategory(fetched.getType(), fetched.getId());
            if (existing != null) {
                if (!existing.isIgnoreNameChanges()) {
                    existing.setName(fetched.getName());
                }
                existing.setLastSync(syncTime);
                existing.setCategoryOrder(order);
                database.updateCategory(existing);
            } else {
                Category category = new Category(fetched.getType(), fetched.getId(), fetched.getName(), syncTime,
                        autoEnableNewCategories, order, sourceId, false, false, NO_EPG_SOURCE);
                database.addNewCategory(category);
                categories.get(category.getType()).add(category);
                newCategories.add(category);
            }
            order++;
        }

        HashMap<String, Channel> byStream = new HashMap<>();
        if (matchAcrossCategories) {
            for (Channel channel : channels) {
                byStream.putIfAbsent(channel.getType() + "|" + channel.getChannelKey(), channel);
            }
        }
        Set<Channel> seen = new HashSet<>();
        Set<String> fetchedKeys = new HashSet<>();
        // Sources > Auto Prefixes (Pro, as its menu): each stored prefix is cut from the start of
        // the provider's channel names.
        List<Prefix> prefixes = IPTVBoss.getBossAuthorization() != null && IPTVBoss.getBossAuthorization().isProMember()
                ? database.getAutoRemovePrefixes() : List.of();
        int channelOrder = 0;
        for (Channel fetched : fetchedChannels) {
            Category category = findCategory(fetched.getType(), fetched.getCategoryId());
            if (category == null || !category.isIncluded() || isIgnoredType(fetched.getType())) {
                continue;
            }
            for (Prefix prefix : prefixes) {
                if (!prefix.getPrefix().isEmpty() && fetched.getChannelname().startsWith(prefix.getPrefix())) {
                    fetched.setChannelName(fetched.getChannelname().substring(prefix.getPrefix().length()));
                    fetched.setOrginalChannelName(fetched.getChannelname());
                }
            }
            // A playlist that lists one stream twice in a category stores it once.
            if (!fetchedKeys.add(indexKey(fetched.getType(), fetched.getChannelKey(), fetched.getCategoryId()))) {
                continue;
            }
            Channel existing = channelIndex.get(indexKey(fetched.getType(), fetched.getChannelKey(), fetched.getCategoryId()));
            if (existing == null && matchAcrossCategories) {
                Channel candidate = byStream.get(fetched.getType() + "|" + fetched.getChannelKey());
                if (candidate != null && !seen.contains(candidate)) {
                    existing = candidate;
                }
            }
            if (existing != null) {
                String oldCategoryId = existing.getCategoryId();
                applyProviderValues(existing, fetched, syncTime, channelOrder);
                database.updateChannel(existing, Objects.equals(oldCategoryId, existing.getCategoryId()) ? null : oldCategoryId);
                if (!Objects.equals(oldCategoryId, existing.getCategoryId())) {
                    channelIndex.remove(indexKey(existing.getType(), existing.getChannelKey(), oldCategoryId));
                    channelIndex.put(indexKey(existing), existing);
                }
                seen.add(existing);
            } else {
                fetched.setSourceId(sourceId);
                fetched.setLastSync(syncTime);
                fetched.setAddedToBoss(addedAt);
                fetched.setChannelOrder(channelOrder);
                fetched.setEpgSourceId(category.getDefaultEpgSource());
                if (fetched.getOrginalChannelName() == null) {
                    fetched.setOrginalChannelName(fetched.getChannelname());
                }
                if (fetched.getOriginalCategoryId() == null) {
                    fetched.setOriginalCategoryId(fetched.getCategoryId());
                }
                database.addNewChannel(fetched);
                channels.add(fetched);
                newChannelsOfSync.add(fetched);
                channelIndex.put(indexKey(fetched), fetched);
                seen.add(fetched);
            }
            channelOrder++;
        }

        lastSync = syncTime;
        if (!keepRemoved) {
            removeStale(seen);
        }
        updateChannelNumbers();
    }

    /**
     * Copies what the provider says about a channel onto the stored one. A name the user changed
     * is kept while the channel ignores name changes; a tvg id or logo the user changed (one that
     * differs from the provider's previous value) is kept, unless the channel updates its logo on
     * every sync.
     */
    private void applyProviderValues(Channel existing, Channel fetched, String syncTime, int channelOrder) {
        if (!existing.isIgnoreNameChanges()) {
            existing.setChannelName(fetched.getChannelname());
        }
        existing.setOrginalChannelName(fetched.getChannelname());
        if (existing.getTvgid() == null || Objects.equals(existing.getTvgid(), existing.getOrgTvgid())) {
            existing.setTvgid(fetched.getTvgid());
        }
        existing.setOrgTvgid(fetched.getOrgTvgid());
        if (existing.isUpdateLogoOnSync() || existing.getTvglogo() == null
                || Objects.equals(existing.getTvglogo(), existing.getOrgLogo())) {
            existing.setTvglogo(fetched.getTvglogo());
        }
        existing.setOrgLogo(fetched.getOrgLogo());
        existing.setCategoryId(fetched.getCategoryId());
        existing.setOriginalCategoryId(fetched.getCategoryId());
        existing.setChannelUrl(fetched.getChannelUrl());
        existing.setLastSync(syncTime);
        existing.setChannelOrder(channelOrder);
        existing.setDuration(fetched.getDuration());
        existing.setCatchupEnabled(fetched.catchupEnabled());
        existing.setCatchupDays(fetched.getCatchupDays());
        existing.setCatchupSource(fetched.getCatchupSource());
        existing.setCatchupString(fetched.getCatchupString());
        existing.setTimeshift(fetched.getTimeshift());
        existing.setCuid(fetched.getCuid());
        existing.setEXTVLCOPT(fetched.getEXTVLCOPT());
        existing.setYear(fetched.getYear());
        existing.setTitle(fetched.getTitle());
        existing.setRating(fetched.getRating());
        existing.setRating_5based(fetched.getRating_5based());
        existing.setContainerType(fetched.getContainerType());
        existing.setAdded(fetched.getAdded());
        existing.setPlot(fetched.getPlot());
        existing.setCast(fetched.getCast());
        existing.setDirector(fetched.getDirector());
        existing.setGenre(fetched.getGenre());
        existing.setBackdrop(fetched.getBackdrop());
        existing.setYoutube_trailer(fetched.getYoutube_trailer());
        existing.setRun_time(fetched.getRun_time());
        existing.setRelease_date(fetched.getRelease_date());
        if (fetched.getEpisodes() != null && !fetched.getEpisodes().isEmpty()) {
            existing.setEpisodes(fetched.getEpisodes());
        }
    }

    /**
     * Removes what the last sync did not see: every channel whose category is gone or clears
     * deleted channels at once, and, when the source removes deleted
     * channels, those last seen more than daysToWaitForRemoval days ago. Categories this sync did
     * not see, last seen more than staleGroupRemovalDays ago, go with their channels when the
     * source removes stale groups.
     */
    private void removeStale(Set<Channel> seen) {
        Database database = IPTVBoss.getDatabase();
        LocalDateTime now = LocalDateTime.now();
        if (autoRemoveStaleGroups) {
            for (Category category : getCategories()) {
                if (isCategoryOutOfDate(category) && isOlderThan(category.getLastSync(), now.minusDays(staleGroupRemovalDays))) {
                    removeCategory(category);
                }
            }
        }
        for (Channel channel : new ArrayList<>(channels)) {
            if (seen.contains(channel)) {
                continue;
            }
            Category category = findCategory(channel.getType(), channel.getCategoryId());
            boolean remove = category == null
                    || category.isAutoClearDeletedChannels()
                    || (autoDeleteRemoved && isOlderThan(channel.getLastSync(), now.minusDays(daysToWaitForRemoval)));
            if (remove) {
                database.removeChannel(channel);
                channels.remove(channel);
                channelIndex.remove(indexKey(channel));
            }
        }
    }

    /**
     * A missing or unreadable time counts as older than any limit.
     */
    private static boolean isOlderThan(String syncTime, LocalDateTime limit) {
        if (syncTime == null || syncTime.isBlank()) {
            return true;
        }
        try {
            return LocalDateTime.parse(syncTime).isBefore(limit);
        } catch (DateTimeParseException e) {
            return true;
        }
    }

    protected boolean isIgnoredType(Category.Type categoryType) {
        return (ignoreVod && categoryType == Category.Type.VOD) || (ignoreSeries && categoryType == Category.Type.SERIES);
    }

    // ----- categories -----

    public HashMap<Category.Type, ArrayList<Category>> getCategoriesHashMap() {
        return categories;
    }

    /**
     * A new list of the categories of every type, so callers may remove categories while they
     * walk it.
     */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> all = new ArrayList<>();
        for (Category.Type categoryType : Category.Type.values()) {
            ArrayList<Category> ofType = categories.get(categoryType);
            if (ofType != null) {
                all.addAll(ofType);
            }
        }
        return all;
    }

    public ArrayList<Category> getEnabledCategories(Category.Type categoryType) {
        ArrayList<Category> enabled = new ArrayList<>();
        ArrayList<Category> ofType = categories.get(categoryType);
        if (ofType != null) {
            for (Category category : ofType) {
                if (category.isIncluded()) {
                    enabled.add(category);
                }
            }
        }
        return enabled;
    }

    /**
     * A category is out of date when the last sync did not see it. A source that never synced
     * has no out-of-date categories.
     */
    public boolean isCategoryOutOfDate(Category category) {
        return lastSync != null && !lastSync.isBlank() && !Objects.equals(lastSync, category.getLastSync());
    }

    public ArrayList<Category> getOutOfDateCategories() {
        ArrayList<Category> outOfDate = new ArrayList<>();
        for (Category category : getCategories()) {
            if (isCategoryOutOfDate(category)) {
                outOfDate.add(category);
            }
        }
        return outOfDate;
    }

    /**
     * Finds a category by id, source id and type name ("LIVE", "VOD" or "SERIES"); null when this
     * source holds no such category.
     */
    public Category getCategory(String id, int sourceId, String categoryType) {
        if (sourceId != this.sourceId) {
            return null;
        }
        return findCategory(Category.Type.valueOf(categoryType.toUpperCase()), id);
    }

    protected Category findCategory(Category.Type categoryType, String id) {
        ArrayList<Category> ofType = categories.get(categoryType);
        if (ofType != null) {
            for (Category category : ofType) {
                if (Objects.equals(category.getId(), id)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Removes the category from the source and the database. Its channels stay until the next
     * sync, which keeps them when the provider lists them in another category (moving them there
     * when the sync matches across categories) and removes them otherwise.
     */
    public void removeCategory(Category category) {
        ArrayList<Category> ofType = categories.get(category.getType());
        if (ofType != null) {
            ofType.remove(category);
        }
        IPTVBoss.getDatabase().removeCategory(category);
        newCategories.remove(category);
    }

    /**
     * Writes every category of the source: stored ones are updated, the others added.
     */
    public void saveCategories() {
        Database database = IPTVBoss.getDatabase();
        for (Category category : getCategories()) {
            if (database.doesCategoryExist(category)) {
                database.updateCategory(category);
            } else {
                database.addNewCategory(category);
            }
        }
    }

    /**
     * Replaces the held categories by the stored ones; every type keeps a (maybe empty) list.
     */
    public void loadCategories() {
        HashMap<Category.Type, ArrayList<Category>> stored = IPTVBoss.getDatabase().getCategories(this);
        for (Category.Type categoryType : Category.Type.values()) {
            ArrayList<Category> ofType = categories.get(categoryType);
            ofType.clear();
            ArrayList<Category> storedOfType = stored.get(categoryType);
            if (storedOfType != null) {
                ofType.addAll(storedOfType);
            }
        }
    }

    /**
     * The categories syncs found for the first time since the last call; the list is emptied.
     */
    public ArrayList<Category> takeNewCategories() {
        ArrayList<Category> taken = new ArrayList<>(newCategories);
        newCategories.clear();
        return taken;
    }

    /**
     * The channels syncs added since the last call, still held by the source; the list is
     * emptied.
     */
    public ArrayList<Channel> takeNewChannels() {
        ArrayList<Channel> taken = new ArrayList<>();
        for (Channel channel : newChannelsOfSync) {
            Channel held = channelIndex.get(indexKey(channel));
            if (held != null) {
                taken.add(held);
            }
        }
        newChannelsOfSync.clear();
        return taken;
    }

    // ----- channels -----

    /**
     * Replaces the held channels by the stored ones.
     */
    public void loadChannels() {
        ArrayList<Channel> stored = IPTVBoss.getDatabase().getChannels(this);
        channels.clear();
        channelIndex.clear();
        for (Channel channel : stored) {
            channels.add(channel);
            channelIndex.putIfAbsent(indexKey(channel), channel);
        }
        updateChannelNumbers();
    }

    /**
     * TOTAL gives every channel, NEW those added by the last sync and still listed, DELETED those
     * the last sync did not see, CATEGORY those of the given category. A non-null category id or
     * type narrows each selection further.
     */
    public ArrayList<Channel> getChannels(SelectionType selection, String categoryId, Category.Type channelType) {
        ArrayList<Channel> selected = new ArrayList<>();
        for (Channel channel : channels) {
            if (categoryId != null && !categoryId.equals(channel.getCategoryId())) {
                continue;
            }
            if (channelType != null && channelType != channel.getType()) {
                continue;
            }
            switch (selection) {
                case NEW -> {
                    if (isNew(channel)) {
                        selected.add(channel);
                    }
                }
                case DELETED -> {
                    if (isDeleted(channel)) {
                        selected.add(channel);
                    }
                }
                default -> selected.add(channel);
            }
        }
        return selected;
    }

    private boolean isNew(Channel channel) {
        return lastStartedAt != null && channel.getAddedToBoss() >= lastStartedAt && !isDeleted(channel);
    }

    private boolean isDeleted(Channel channel) {
        return lastSync != null && !lastSync.isBlank() && !Objects.equals(lastSync, channel.getLastSync());
    }

    /**
     * The held channel with this type, key and category; without a match in that category, the
     * first one with this type and key.
     */
    public Channel getChannel(Category.Type channelType, String channelKey, String categoryId) {
        Channel channel = channelIndex.get(indexKey(channelType, channelKey, categoryId));
        if (channel != null) {
            return channel;
        }
        for (Channel candidate : channels) {
            if (candidate.getType() == channelType && Objects.equals(candidate.getChannelKey(), channelKey)) {
                return candidate;
            }
        }
        return null;
    }

    public void updateChannel(Channel channel) {
        IPTVBoss.getDatabase().updateChannel(channel);
    }

    /**
     * Counts the held channels again: all, those new in the last sync and those the provider no
     * longer lists.
     */
    public void updateChannelNumbers() {
        int total = 0;
        int added = 0;
        int deleted = 0;
        for (Channel channel : channels) {
            total++;
            if (isNew(channel)) {
                added++;
            }
            if (isDeleted(channel)) {
                deleted++;
            }
        }
        totalChannels = total;
        newChannels = added;
        deletedChannels = deleted;
    }

    private static String indexKey(Channel channel) {
        return indexKey(channel.getType(), channel.getChannelKey(), channel.getCategoryId());
    }

    private static String indexKey(Category.Type channelType, String channelKey, String categoryId) {
        return channelType + "|" + channelKey + "|" + categoryId;
    }

    // ----- custom sports channel names -----

    /**
     * Reads the custom sports channel names list again: a local file path or an http(s) URL of a
     * TXT file with one name a line (blank lines dropped). A source without a list is skipped and
     * its cached names are cleared.
     */
    public CustomSportsChannelNamesRefreshResult refreshCustomSportsChannelNamesCache() {
        String location = customSportsChannelNames == null ? "" : customSportsChannelNames.trim();
        if (location.isEmpty()) {
            customSportsChannelNamesCache = List.of();
            return new CustomSportsChannelNamesRefreshResult(CustomSportsChannelNamesRefreshResult.Status.SKIPPED, 0, "");
        }
        try {
            String text;
            if (location.startsWith("http://") || location.startsWith("https://")) {
                try (InputStream in = openUrl(location)) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                text = Files.readString(Path.of(location), StandardCharsets.UTF_8);
            }
            ArrayList<String> names = new ArrayList<>();
            for (String line : text.split("\\R")) {
                if (!line.isBlank()) {
                    names.add(line.trim());
                }
            }
            customSportsChannelNamesCache = List.copyOf(names);
            return new CustomSportsChannelNamesRefreshResult(CustomSportsChannelNamesRefreshResult.Status.LOADED, names.size(), "");
        } catch (IOException | RuntimeException e) {
            return new CustomSportsChannelNamesRefreshResult(CustomSportsChannelNamesRefreshResult.Status.FAILED, 0,
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * The names read by the last refresh of the custom sports channel names list; empty before
     * the first refresh and for a source without a list.
     */
    public List<String> getCustomSportsChannelNamesCache() {
        return customSportsChannelNamesCache;
    }

    // ----- provider requests -----

    /**
     * Opens a GET request to the provider. A status other than 2xx is an IOException.
     */
    public static InputStream openUrl(String address) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(address))
                .timeout(Duration.ofMinutes(5))
                .header("User-Agent", "IPTVBoss")
                .GET()
                .build();
        try {
            HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() / 100 != 2) {
                response.body().close();
                throw new IOException("HTTP " + response.statusCode() + " from " + URI.create(address).getHost());
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
    }

    protected static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    // ----- settings -----

    public int getSourceId() {
        return sourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStreamFormat() {
        return streamFormat;
    }

    public void setStreamFormat(String streamFormat) {
        this.streamFormat = streamFormat;
    }

    public boolean syncOnStart() {
        return syncOnStart;
    }

    public void setSyncOnStart(boolean syncOnStart) {
        this.syncOnStart = syncOnStart;
    }

    public String getLastSync() {
        return lastSync;
    }

    public boolean autoDeleteRemoved() {
        return autoDeleteRemoved;
    }

    public void setAutoDeleteRemoved(boolean autoDeleteRemoved) {
        this.autoDeleteRemoved = autoDeleteRemoved;
    }

    public boolean isAutoEnableNewCategories() {
        return autoEnableNewCategories;
    }

    public void setAutoEnableNewCategories(boolean autoEnableNewCategories) {
        this.autoEnableNewCategories = autoEnableNewCategories;
    }

    public int getDaysToWaitForRemoval() {
        return daysToWaitForRemoval;
    }

    public void setDaysToWaitForRemoval(Integer daysToWaitForRemoval) {
        this.daysToWaitForRemoval = daysToWaitForRemoval;
    }

    public String getLastOutput() {
        return lastOutput;
    }

    public void setLastOutput(String lastOutput) {
        this.lastOutput = lastOutput;
    }

    /**
     * Set when the sources were loaded with a forced sync, so a GUI start syncs this source
     * whatever its own setting says.
     */
    boolean isForceSync() {
        return forceSync;
    }

    /**
     * Set when the sources were loaded in safe mode: the source then holds no channels in memory,
     * and its channels are read from the database when asked for.
     */
    public boolean isSafeMode() {
        return safeMode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The colour the source shows in under the given theme: the dark colour for DARK, the other
     * one otherwise.
     */
    public String getColor(Theme theme) {
        return theme == Theme.DARK ? darkColor : color;
    }

    public String getDarkColor() {
        return darkColor;
    }

    public void setDarkColor(String darkColor) {
        this.darkColor = darkColor;
    }

    public boolean isUsesToken() {
        return usesToken;
    }

    public void setUsesToken(boolean usesToken) {
        this.usesToken = usesToken;
    }

    public boolean isIgnoreVod() {
        return ignoreVod;
    }

    public void setIgnoreVod(boolean ignoreVod) {
        this.ignoreVod = ignoreVod;
    }

    public boolean isIgnoreSeries() {
        return ignoreSeries;
    }

    public void setIgnoreSeries(boolean ignoreSeries) {
        this.ignoreSeries = ignoreSeries;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isUseAsPrefix() {
        return useAsPrefix;
    }

    public void setUseAsPrefix(boolean useAsPrefix) {
        this.useAsPrefix = useAsPrefix;
    }

    public boolean isOutputVodToM3u() {
        return outputVodToM3u;
    }

    public void setOutputVodToM3u(boolean outputVodToM3u) {
        this.outputVodToM3u = outputVodToM3u;
    }

    public boolean isOutputSeriesToM3u() {
        return outputSeriesToM3u;
    }

    public void setOutputSeriesToM3u(boolean outputSeriesToM3u) {
        this.outputSeriesToM3u = outputSeriesToM3u;
    }

    public String getCustomSportsChannelNames() {
        return customSportsChannelNames;
    }

    public void setCustomSportsChannelNames(String customSportsChannelNames) {
        this.customSportsChannelNames = customSportsChannelNames;
    }

    public boolean isNoGuiUserChecksDisabled() {
        return noGuiUserChecksDisabled;
    }

    public void setNoGuiUserChecksDisabled(boolean noGuiUserChecksDisabled) {
        this.noGuiUserChecksDisabled = noGuiUserChecksDisabled;
    }

    public boolean isAutoRemoveStaleGroups() {
        return autoRemoveStaleGroups;
    }

    public void setAutoRemoveStaleGroups(boolean autoRemoveStaleGroups) {
        this.autoRemoveStaleGroups = autoRemoveStaleGroups;
    }

    public int getStaleGroupRemovalDays() {
        return staleGroupRemovalDays;
    }

    public void setStaleGroupRemovalDays(int staleGroupRemovalDays) {
        this.staleGroupRemovalDays = staleGroupRemovalDays;
    }

    public Long getLastStartedAt() {
        return lastStartedAt;
    }

    public void setLastStartedAt(Long lastStartedAt) {
        this.lastStartedAt = lastStartedAt;
    }

    public Long getLastSuccessAt() {
        return lastSuccessAt;
    }

    public void setLastSuccessAt(Long lastSuccessAt) {
        this.lastSuccessAt = lastSuccessAt;
    }

    public Long getLastFailedAt() {
        return lastFailedAt;
    }

    public void setLastFailedAt(Long lastFailedAt) {
        this.lastFailedAt = lastFailedAt;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getLastRunId() {
        return lastRunId;
    }

    public void setLastRunId(String lastRunId) {
        this.lastRunId = lastRunId;
    }

    @Override
    public String toString() {
        return name;
    }
}
