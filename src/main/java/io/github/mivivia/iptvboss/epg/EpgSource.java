package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * An EPG (XMLTV) source. Its channels live in the main database's EPGCHANNELS table and are held
 * here once read; its guide data (channels, programmes, languages) lives in its own EPG database
 * in the cache folder, named by {@link #getDatabaseName()}.
 */
public abstract class EpgSource {

    /**
     * Sorts sources by display name, ignoring case.
     */
    public static final Comparator<EpgSource> epgSourceComparator =
            Comparator.comparing(EpgSource::getDisplayName, String.CASE_INSENSITIVE_ORDER);

    /**
     * Whether a custom source may sync now: its daily limits allow a sync only from the earliest
     * hour on and only until the daily count reaches the maximum.
     */
    public enum SyncEligibility {
        ALLOWED,
        BEFORE_START_HOUR,
        DAILY_LIMIT_REACHED
    }

    protected int sourceid;
    protected String displayName;
    protected String url;
    protected String lastSync;
    protected String lastOutput;
    protected double offset;
    protected String color;
    protected String colorDark;
    protected int daysToKeep;
    protected HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout = new HashMap<>();
    protected int order;
    protected boolean includeInSearch;
    protected boolean sortByEpgid;
    protected ArrayList<String> langs = new ArrayList<>();
    protected String preferredLang = "";
    protected boolean useLogoTemplate;
    protected String templateLocation;
    protected int previousHoursToKeep;
    protected boolean keepCatchupData;

    private Long lastStartedAt;
    private Long lastSuccessAt;
    private Long lastFailedAt;
    private String lastStatus;
    private String lastRunId;

    /**
     * Null until first read from the database; a source that is not held by the EPG manager only
     * keeps the channels added to it.
     */
    private ArrayList<EpgChannel> epgChannels;

    private HashMap<String, String> logoTemplate;
    private String logoTemplateKey;

    /**
     * Downloads the guide, reads its channels (and programmes) into this source's EPG database and
     * the main database, and records the run status. A failure marks the run failed; it is logged,
     * not thrown.
     */
    public void sync() {
        if (this instanceof EpgSourceCustom custom) {
            SyncEligibility eligibility = getSyncEligibility(custom, ZonedDateTime.now());
            if (eligibility != SyncEligibility.ALLOWED) {
                IPTVBoss.getMainLogger().write("EPG Source " + displayName + " not synced: " + eligibility, LogLevel.INFO);
                return;
            }
        }
        String runId = IPTVBoss.getCurrentSyncRunId();
        markSyncStarted(runId);
        persist();
        try {
            String link = getSyncUrl();
            if (link == null || link.isBlank()) {
                throw new IOException("EPG Source " + displayName + " has no URL");
            }
            File xmlFile = download(link);
            boolean loadProgrammes = !(this instanceof EpgSourceCustom custom) || custom.isAutoLoadPrograms();
            IPTVBoss.getEpgParser().parse(this, xmlFile, loadProgrammes);
            if (this instanceof EpgSourceCustom custom) {
                if (loadProgrammes) {
                    custom.setCreatedCustomDatabase(true);
                }
                if (!isSameDay(lastSuccessAt, System.currentTimeMillis())) {
                    custom.setDailySyncCount(0);
                }
                custom.recordSuccessfulSync();
            }
            markSyncSucceeded();
        } catch (IOException | RuntimeException e) {
            IPTVBoss.getMainLogger().write("EPG Source " + displayName + " sync failed: " + e.getMessage(), LogLevel.INFO);
            markSyncFailed(runId);
        }
        persist();
    }

    /**
     * Downloads the guide at the link to this source's file in the cache folder, unzipping a .gz
     * guide, and returns the XML file.
     */
    File download(String link) throws IOException {
        File downloaded = new File(IPTVBoss.getCacheDirectory(), getDatabaseName() + ".download");
        File xmlFile = getGuideFile();
        try {
            Files.deleteIfExists(downloaded.toPath());
            if (link.startsWith("http://") || link.startsWith("https://")) {
                RequestManager.download(link, downloaded.getPath(), false, this instanceof EpgSourceBoss);
            } else {
                // Any other link names a guide file on this machine.
                File local = link.startsWith("file:") ? new File(java.net.URI.create(link)) : new File(link);
                if (local.isFile()) {
                    Files.copy(local.toPath(), downloaded.toPath());
                }
            }
            if (!downloaded.exists()) {
                throw new IOException("Download of EPG Source " + displayName + " failed");
            }
            EpgPayloadNormalizer.normalize(downloaded, xmlFile);
        } finally {
            Files.deleteIfExists(downloaded.toPath());
        }
        return xmlFile;
    }

    /**
     * The address the guide is downloaded from: the URL of a custom source, or for a source of
     * the program maker's service the link of its provided source with both tokens filled in.
     */
    String getSyncUrl() {
        if (this instanceof EpgSourceBoss) {
            BossEPGSource provided = IPTVBoss.getEpgManger().getProvidedSources().get(displayName);
            if (provided == null) {
                return null;
            }
            return provided.link()
                    .replace("{token}", IPTVBoss.getConfig().getValidationToken())
                    .replace("{license}", IPTVBoss.getConfig().getToken());
        }
        return getUrl();
    }

    /**
     * The downloaded guide (plain XML) kept in the cache folder.
     */
    File getGuideFile() {
        return new File(IPTVBoss.getCacheDirectory(), getDatabaseName() + ".xml");
    }

    /**
     * Name of this source's EPG database in the cache folder.
     */
    String getDatabaseName() {
        return "epgsource" + sourceid;
    }

    private void persist() {
        if (IPTVBoss.getDatabase() != null && sourceid > 0) {
            IPTVBoss.getDatabase().updateEpgSource(this);
        }
    }

    private static boolean isSameDay(Long first, long second) {
        if (first == null) {
            return false;
        }
        return Instant.ofEpochMilli(first).atZone(ZonedDateTime.now().getZone()).toLocalDate()
                .equals(Instant.ofEpochMilli(second).atZone(ZonedDateTime.now().getZone()).toLocalDate());
    }

    public SyncEligibility getSyncEligibility(EpgSourceCustom source, ZonedDateTime now) {
        if (!source.isSyncLimitsEnabled()) {
            return SyncEligibility.ALLOWED;
        }
        if (now.getHour() < source.getEarliestSyncTimeHour()) {
            return SyncEligibility.BEFORE_START_HOUR;
        }
        // The count belongs to the day of the last successful sync; a new day starts at zero.
        boolean countToday = source.getLastSuccessAt() != null
                && Instant.ofEpochMilli(source.getLastSuccessAt()).atZone(now.getZone()).toLocalDate()
                .equals(now.toLocalDate());
        if (source.getMaximumDailySyncs() > 0 && countToday
                && source.getDailySyncCount() >= source.getMaximumDailySyncs()) {
            return SyncEligibility.DAILY_LIMIT_REACHED;
        }
        return SyncEligibility.ALLOWED;
    }

    private void markSyncStarted(String runId) {
        lastStartedAt = System.currentTimeMillis();
        lastStatus = "running";
        lastRunId = runId;
    }

    private void markSyncSucceeded() {
        lastSuccessAt = System.currentTimeMillis();
        lastSync = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        lastStatus = "success";
    }

    public void markSyncFailed(String runId) {
        lastFailedAt = System.currentTimeMillis();
        lastStatus = "failed";
        if (runId != null) {
            lastRunId = runId;
        }
    }

    /**
     * Programmes of one of this source's channels, by its XMLTV id, that start at or after the
     * given epoch second; a limit of -1 returns all. Empty when the guide data is unavailable.
     */
    public ArrayList<Programme> getLoadedProgrammes(String epgId, long start, int limit) {
        ArrayList<Programme> programmes = new ArrayList<>();
        if (epgId == null) {
            return programmes;
        }
        EPGDatabase database = openGuideDatabase();
        if (database == null) {
            return programmes;
        }
        try {
            ArrayList<XMLElement> elements = database.getPrograms(epgId, start);
            if (elements == null) {
                return programmes;
            }
            double hours = offset + getChannelOffset(epgId);
            for (XMLElement element : elements) {
                if (limit != -1 && programmes.size() >= limit) {
                    break;
                }
                programmes.add(EpgParser.toProgramme(element, hours, preferredLang));
            }
        } finally {
            database.close();
        }
        return programmes;
    }

    /**
     * Programmes of the EPG channel a layout channel points at (its tvg id is an output id).
     */
    public ArrayList<Programme> getProgrammes(LayoutChannel layoutChannel, long start, int limit) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            return new ArrayList<>();
        }
        EpgChannel epgChannel = getEgpChannelFromOutputId(channel.getTvgid());
        if (epgChannel == null) {
            return new ArrayList<>();
        }
        return getLoadedProgrammes(epgChannel.getOriginalId(), start, limit);
    }

    private double getChannelOffset(String originalId) {
        for (EpgChannel channel : getEpgChannels()) {
            if (channel instanceof EpgRealChannel real && originalId.equals(real.getOriginalId())) {
                return real.getOffset();
            }
        }
        return 0;
    }

    /**
     * Opens this source's existing EPG database, or returns null when it has none yet.
     */
    EPGDatabase openGuideDatabase() {
        try {
            return EPGDatabase.openExisting(getDatabaseName());
        } catch (ClassNotFoundException | java.sql.SQLException | IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
    }

    /**
     * The logo template: EPG channel original id to logo URL, read from the template file (one
     * "id,logo" line each). Read again when the file changes.
     */
    public HashMap<String, String> getLogoTemplate() {
        if (templateLocation == null || templateLocation.isBlank()) {
            return new HashMap<>();
        }
        File file = new File(templateLocation);
        String key = file.getAbsolutePath() + ":" + file.lastModified();
        if (logoTemplate != null && key.equals(logoTemplateKey)) {
            return logoTemplate;
        }
        HashMap<String, String> template = new HashMap<>();
        if (file.isFile()) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int comma = line.indexOf(',');
                    if (comma <= 0) {
                        continue;
                    }
                    String id = unquote(line.substring(0, comma));
                    String logo = unquote(line.substring(comma + 1));
                    // The header line of an exported template ("tvg-id,tvg-logo") is no entry.
                    if (!id.isEmpty() && !id.equalsIgnoreCase("tvg-id")) {
                        template.put(id, logo);
                    }
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        logoTemplate = template;
        logoTemplateKey = key;
        return template;
    }

    private static String unquote(String value) {
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).replace("\"\"", "\"");
        }
        return trimmed;
    }

    /**
     * The channels of this source. A source held by the EPG manager reads them from the main
     * database the first time.
     */
    public synchronized ArrayList<EpgChannel> getEpgChannels() {
        if (epgChannels == null) {
            epgChannels = new ArrayList<>();
            if (isManaged() && IPTVBoss.getDatabase() != null) {
                epgChannels.addAll(IPTVBoss.getDatabase().loadEpgSourceChannels(this));
            }
        }
        return epgChannels;
    }

    /**
     * Replaces the held channels with those now stored in the main database.
     */
    synchronized void reloadEpgChannels() {
        epgChannels = null;
        getEpgChannels();
    }

    /**
     * Adds a channel; a source held by the EPG manager also stores it in the main database.
     */
    public void addEpgChannel(EpgChannel channel) {
        getEpgChannels().add(channel);
        if (isManaged()) {
            IPTVBoss.getDatabase().addNewEpgChannel(channel);
        }
    }

    public void removeEpgChannel(EpgChannel channel) {
        getEpgChannels().remove(channel);
        if (isManaged()) {
            IPTVBoss.getDatabase().removeEpgChannel(channel);
        }
    }

    /**
     * Stores the changed channel and puts it in place of the held channel with its output id.
     */
    public void updateEpgChannel(EpgChannel channel) {
        ArrayList<EpgChannel> channels = getEpgChannels();
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getOutputId().equalsIgnoreCase(channel.getOutputId())) {
                channels.set(i, channel);
                break;
            }
        }
        if (isManaged()) {
            IPTVBoss.getDatabase().updateEpgChannel(channel);
        }
    }

    /**
     * The channel with this output id, ignoring case, or null.
     */
    public EpgChannel getEpgChannel(String outputId) {
        for (EpgChannel channel : getEpgChannels()) {
            if (channel.getOutputId() != null && channel.getOutputId().equalsIgnoreCase(outputId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The channel with exactly this output id, or null.
     */
    public EpgChannel getEgpChannelFromOutputId(String outputId) {
        if (outputId == null) {
            return null;
        }
        for (EpgChannel channel : getEpgChannels()) {
            if (outputId.equals(channel.getOutputId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * True for the source the EPG manager holds under this id; placeholders built elsewhere are
     * not stored.
     */
    private boolean isManaged() {
        return IPTVBoss.getEpgManger() != null && IPTVBoss.getEpgManger().getSourceById(sourceid) == this;
    }

    public ArrayList<EpgComponent> getComponents(EpgSections section) {
        ArrayList<EpgComponent> components = epgLayout.get(section);
        return components == null ? new ArrayList<>() : components;
    }

    /**
     * The colour for the GUI theme: the light one for LIGHT, the dark one otherwise. The theme is
     * taken as its enum constant so that this model class needs no GUI class.
     */
    public String getColor(Enum<?> theme) {
        return theme != null && theme.name().equals("LIGHT") ? color : colorDark;
    }

    public int getSourceid() {
        return sourceid;
    }

    public void setSourceid(int sourceid) {
        this.sourceid = sourceid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLastSync() {
        return lastSync;
    }

    public String getLastOutput() {
        return lastOutput;
    }

    public void setLastOutput(String lastOutput) {
        this.lastOutput = lastOutput;
    }

    public double getOffset() {
        return offset;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColorDark() {
        return colorDark;
    }

    public void setColorDark(String colorDark) {
        this.colorDark = colorDark;
    }

    public int getDaysToKeep() {
        return daysToKeep;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isIncludedInSearch() {
        return includeInSearch;
    }

    public void setIncludeInSearch(boolean includeInSearch) {
        this.includeInSearch = includeInSearch;
    }

    public boolean isSortByEpgId() {
        return sortByEpgid;
    }

    public void setSortByEpgid(boolean sortByEpgid) {
        this.sortByEpgid = sortByEpgid;
    }

    public ArrayList<String> getLangs() {
        return langs;
    }

    void setLangs(ArrayList<String> langs) {
        this.langs = langs;
    }

    public String getPreferredLang() {
        return preferredLang;
    }

    public void setPreferredLang(String preferredLang) {
        this.preferredLang = preferredLang;
    }

    public boolean isUseLogoTemplate() {
        return useLogoTemplate;
    }

    public String getTemplateLocation() {
        return templateLocation;
    }

    public int getPreviousHoursToKeep() {
        return previousHoursToKeep;
    }

    public boolean isKeepCatchupData() {
        return keepCatchupData;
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
}
