package io.github.mivivia.iptvboss.sources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One stream of a source (a live channel, a movie or a series), as synced from the provider and
 * edited by the user, with the VOD details and the state of its last advanced dummy (AED) update.
 * A channel is identified by source, type, category and channel key. Serializable, so the source
 * panel can drag channels into layouts.
 */
public class Channel implements Serializable {

	/**
	 * One episode of a series channel. Stored as JSON in the channel row, so it keeps a
	 * no-argument constructor and bean accessors.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Episode implements Serializable {
		private String streamId;
		private String title;
		private String season;
		private String episodeNum;
		private String containerExtension;
		private String url;

		public Episode() {
		}

		public String getStreamId() {
			return streamId;
		}

		public void setStreamId(String streamId) {
			this.streamId = streamId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSeason() {
			return season;
		}

		public void setSeason(String season) {
			this.season = season;
		}

		public String getEpisodeNum() {
			return episodeNum;
		}

		public void setEpisodeNum(String episodeNum) {
			this.episodeNum = episodeNum;
		}

		public String getContainerExtension() {
			return containerExtension;
		}

		public void setContainerExtension(String containerExtension) {
			this.containerExtension = containerExtension;
		}

		/**
		 * The episode's full stream URL when its source gives one (an M3U playlist entry).
		 */
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/** The EPG source id of the dummy guide, whose channels are advanced dummy (AED) channels. */
	private static final int DUMMY_EPG_SOURCE_ID = -100;

	private String channelKey;
	private int sourceId;
	private Category.Type type;
	private String channelname;
	private String orginalChannelName;
	private int channelOrder;
	private String duration;
	private int epgSourceId;
	private String tvgid;
	private String orgTvgid;
	private String tvglogo;
	private String orgLogo;
	private String categoryId;
	private String originalCategoryId;
	private String channelUrl;
	private String lastSync;
	private boolean catchupEnabled;
	private long addedToBoss;
	private String catchupString;
	private String catchupSource;
	private int catchupDays;
	private boolean ignoreNameChanges;
	private String year;
	private String title;
	private double rating;
	private double rating_5based;
	private String containerType;
	private String added;
	private String plot;
	private String cast;
	private String director;
	private String genre;
	private String backdrop;
	private String youtube_trailer;
	private String run_time;
	private String release_date;
	private ArrayList<Episode> episodes = new ArrayList<>();
	private String timeshift;
	private String cuid;
	private boolean updateLogoOnSync;
	private String updateLogoSource;
	private boolean magicMapped;
	private long lastAdvDumOutput;
	private boolean aedNeedsRefresh;
	private String lastAEDUpdateChannelName;
	private String lastAEDUpdateLogo;
	private String lastAEDEvent;
	private String lastAEDLeague;
	private String teamBasedAEDTeam;
	private long lastAEDStartTime;
	private boolean lastAEDRegexExplicitDate;
	private boolean staleEventName;
	private String EXTVLCOPT;
	private String sxmType;
	private int AEDNumber;
	private String aedLookupChannelName;
	private String activeAedLookupChannelName;
	private boolean useAedLookupChannelName;

	public Channel() {
	}

	public String getChannelKey() {
		return channelKey;
	}

	public void setChannelKey(String channelKey) {
		this.channelKey = channelKey;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public Category.Type getType() {
		return type;
	}

	public void setType(Category.Type type) {
		this.type = type;
	}

	public String getChannelname() {
		return channelname;
	}

	public void setChannelName(String channelname) {
		this.channelname = channelname;
	}

	public String getOrginalChannelName() {
		return orginalChannelName;
	}

	public void setOrginalChannelName(String orginalChannelName) {
		this.orginalChannelName = orginalChannelName;
	}

	/**
	 * The name the outputs use when no per-layout name applies. For an advanced dummy channel
	 * (dummy EPG source with a tvg id) it is the AED name: with a resolution context, the name of
	 * the event active now when there is one; without, the name stored by the last AED update.
	 * Anything else, or a blank AED name, gives the channel name.
	 */
	public String getOutputChannelName(AedResolutionContext context) {
		if (epgSourceId != DUMMY_EPG_SOURCE_ID || tvgid == null) {
			return channelname;
		}
		if (context != null) {
			EpgAdvancedDummyChannel aed = context.aed(tvgid);
			AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(context, this, aed, null);
			if (state.active() && state.channelName() != null && !state.channelName().isEmpty()) {
				return state.channelName();
			}
			return channelname;
		}
		return hasText(lastAEDUpdateChannelName) ? lastAEDUpdateChannelName : channelname;
	}

	/**
	 * The logo set by the last AED update, or the tvg logo when that is blank.
	 */
	public String getOutputChannelLogo() {
		return hasText(lastAEDUpdateLogo) ? lastAEDUpdateLogo : tvglogo;
	}

	public int getChannelOrder() {
		return channelOrder;
	}

	public void setChannelOrder(int channelOrder) {
		this.channelOrder = channelOrder;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getEpgSourceId() {
		return epgSourceId;
	}

	public void setEpgSourceId(int epgSourceId) {
		this.epgSourceId = epgSourceId;
	}

	public String getTvgid() {
		return tvgid;
	}

	public void setTvgid(String tvgid) {
		this.tvgid = tvgid;
	}

	public String getOrgTvgid() {
		return orgTvgid;
	}

	public void setOrgTvgid(String orgTvgid) {
		this.orgTvgid = orgTvgid;
	}

	public String getTvglogo() {
		return tvglogo;
	}

	public void setTvglogo(String tvglogo) {
		this.tvglogo = tvglogo;
	}

	public String getOrgLogo() {
		return orgLogo;
	}

	public void setOrgLogo(String orgLogo) {
		this.orgLogo = orgLogo;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getOriginalCategoryId() {
		return originalCategoryId;
	}

	public void setOriginalCategoryId(String originalCategoryId) {
		this.originalCategoryId = originalCategoryId;
	}

	/**
	 * The stream URL as stored.
	 */
	public String getChannelUrl() {
		return channelUrl;
	}

	public void setChannelUrl(String channelUrl) {
		this.channelUrl = channelUrl;
	}

	/**
	 * With stored true, or without an episode that has a stream id, the URL as stored. Otherwise
	 * the episode's own URL when it has one (an M3U playlist entry), else the provider URL of the
	 * episode: the source's base, "series/", the source's user name and password, then the
	 * episode's stream id and container extension, e.g.
	 * "http://host:8080/series/user/pass/1234.mkv". Without a known source the stored URL is
	 * returned.
	 */
	public String getChannelUrl(boolean stored, Episode episode) {
		if (stored || episode == null || !hasText(episode.getStreamId())) {
			return channelUrl;
		}
		Source source = IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getSource(sourceId);
		if (source == null) {
			return channelUrl;
		}
		return getEpisodeUrl(source, episode);
	}

	/**
	 * The URL a user is sent to. When the user's credential for this source has an alternate URL,
	 * the scheme and host of the URL are replaced by those of the alternate URL, so
	 * "http://main:80/movie/u/p/1.mp4" with alternate "http://alt:8080" gives
	 * "http://alt:8080/movie/u/p/1.mp4". URLs on another host are left as they are.
	 */
	public String getChannelUrl(User user, Episode episode, Source source) {
		if (source == null) {
			return getChannelUrl(false, episode);
		}
		String url = episode != null && hasText(episode.getStreamId()) ? getEpisodeUrl(source, episode) : channelUrl;
		if (url == null || user == null) {
			return url;
		}
		String altUrl = null;
		for (User.Credential credential : user.getCredentials()) {
			if (credential != null && credential.getSourceId() == source.getSourceId()) {
				altUrl = credential.getAlturl();
				break;
			}
		}
		if (!hasText(altUrl)) {
			return url;
		}
		String providerBase = ProviderStreamUrl.baseUrl(null, url);
		if (providerBase.isEmpty() || !providerBase.equalsIgnoreCase(ProviderStreamUrl.baseUrl(null, source.getUrl()))) {
			return url;
		}
		return ProviderStreamUrl.baseUrl(altUrl, source.getUrl()) + url.substring(Math.min(providerBase.length(), url.length()));
	}

	private static String getEpisodeUrl(Source source, Episode episode) {
		if (hasText(episode.getUrl())) {
			return episode.getUrl();
		}
		String extension = hasText(episode.getContainerExtension()) ? "." + episode.getContainerExtension() : "";
		return ProviderStreamUrl.baseUrl(null, source.getUrl()) + "series/" + source.getUsername() + "/"
				+ source.getPassword() + "/" + episode.getStreamId() + extension;
	}

	public String getLastSync() {
		return lastSync;
	}

	public void setLastSync(String lastSync) {
		this.lastSync = lastSync;
	}

	public boolean catchupEnabled() {
		return catchupEnabled;
	}

	public void setCatchupEnabled(boolean catchupEnabled) {
		this.catchupEnabled = catchupEnabled;
	}

	public long getAddedToBoss() {
		return addedToBoss;
	}

	public void setAddedToBoss(long addedToBoss) {
		this.addedToBoss = addedToBoss;
	}

	public String getCatchupString() {
		return catchupString;
	}

	public void setCatchupString(String catchupString) {
		this.catchupString = catchupString;
	}

	public String getCatchupSource() {
		return catchupSource;
	}

	public void setCatchupSource(String catchupSource) {
		this.catchupSource = catchupSource;
	}

	public int getCatchupDays() {
		return catchupDays;
	}

	public void setCatchupDays(int catchupDays) {
		this.catchupDays = catchupDays;
	}

	public boolean isIgnoreNameChanges() {
		return ignoreNameChanges;
	}

	public void setIgnoreNameChanges(boolean ignoreNameChanges) {
		this.ignoreNameChanges = ignoreNameChanges;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public double getRating_5based() {
		return rating_5based;
	}

	public void setRating_5based(double rating_5based) {
		this.rating_5based = rating_5based;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public String getAdded() {
		return added;
	}

	public void setAdded(String added) {
		this.added = added;
	}

	public String getPlot() {
		return plot;
	}

	public void setPlot(String plot) {
		this.plot = plot;
	}

	public String getCast() {
		return cast;
	}

	public void setCast(String cast) {
		this.cast = cast;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getBackdrop() {
		return backdrop;
	}

	public void setBackdrop(String backdrop) {
		this.backdrop = backdrop;
	}

	public String getYoutube_trailer() {
		return youtube_trailer;
	}

	public void setYoutube_trailer(String youtube_trailer) {
		this.youtube_trailer = youtube_trailer;
	}

	public String getRun_time() {
		return run_time;
	}

	public void setRun_time(String run_time) {
		this.run_time = run_time;
	}

	public String getRelease_date() {
		return release_date;
	}

	public void setRelease_date(String release_date) {
		this.release_date = release_date;
	}

	public ArrayList<Episode> getEpisodes() {
		return episodes;
	}

	public void setEpisodes(ArrayList<Episode> episodes) {
		this.episodes = episodes;
	}

	public String getTimeshift() {
		return timeshift;
	}

	public void setTimeshift(String timeshift) {
		this.timeshift = timeshift;
	}

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public boolean isUpdateLogoOnSync() {
		return updateLogoOnSync;
	}

	public void setUpdateLogoOnSync(boolean updateLogoOnSync) {
		this.updateLogoOnSync = updateLogoOnSync;
	}

	public String getUpdateLogoSource() {
		return updateLogoSource;
	}

	public void setUpdateLogoSource(String updateLogoSource) {
		this.updateLogoSource = updateLogoSource;
	}

	public boolean isMagicMapped() {
		return magicMapped;
	}

	public void setMagicMapped(boolean magicMapped) {
		this.magicMapped = magicMapped;
	}

	public long getLastAdvDumOutput() {
		return lastAdvDumOutput;
	}

	public void setLastAdvDumOutput(long lastAdvDumOutput) {
		this.lastAdvDumOutput = lastAdvDumOutput;
	}

	public boolean isAedNeedsRefresh() {
		return aedNeedsRefresh;
	}

	public void setAedNeedsRefresh(boolean aedNeedsRefresh) {
		this.aedNeedsRefresh = aedNeedsRefresh;
	}

	public String getLastAEDUpdateChannelName() {
		return lastAEDUpdateChannelName;
	}

	public void setLastAEDUpdateChannelName(String lastAEDUpdateChannelName) {
		this.lastAEDUpdateChannelName = lastAEDUpdateChannelName;
	}

	public String getLastAEDUpdateLogo() {
		return lastAEDUpdateLogo;
	}

	public void setLastAEDUpdateLogo(String lastAEDUpdateLogo) {
		this.lastAEDUpdateLogo = lastAEDUpdateLogo;
	}

	public String getLastAEDEvent() {
		return lastAEDEvent;
	}

	public void setLastAEDEvent(String lastAEDEvent) {
		this.lastAEDEvent = lastAEDEvent;
	}

	public String getLastAEDLeague() {
		return lastAEDLeague;
	}

	public void setLastAEDLeague(String lastAEDLeague) {
		this.lastAEDLeague = lastAEDLeague;
	}

	public String getTeamBasedAEDTeam() {
		return teamBasedAEDTeam;
	}

	public void setTeamBasedAEDTeam(String teamBasedAEDTeam) {
		this.teamBasedAEDTeam = teamBasedAEDTeam;
	}

	public long getLastAEDStartTime() {
		return lastAEDStartTime;
	}

	public void setLastAEDStartTime(long lastAEDStartTime) {
		this.lastAEDStartTime = lastAEDStartTime;
	}

	public boolean isLastAEDRegexExplicitDate() {
		return lastAEDRegexExplicitDate;
	}

	public void setLastAEDRegexExplicitDate(boolean lastAEDRegexExplicitDate) {
		this.lastAEDRegexExplicitDate = lastAEDRegexExplicitDate;
	}

	public boolean isStaleEventName() {
		return staleEventName;
	}

	public void setStaleEventName(boolean staleEventName) {
		this.staleEventName = staleEventName;
	}

	public String getEXTVLCOPT() {
		return EXTVLCOPT;
	}

	public void setEXTVLCOPT(String EXTVLCOPT) {
		this.EXTVLCOPT = EXTVLCOPT;
	}

	public String getSxmType() {
		return sxmType;
	}

	public void setSxmType(String sxmType) {
		this.sxmType = sxmType;
	}

	public int getAEDNumber() {
		return AEDNumber;
	}

	public void setAEDNumber(int AEDNumber) {
		this.AEDNumber = AEDNumber;
	}

	/**
	 * The stored lookup name that AED matching uses in place of the channel names.
	 */
	public String getAedLookupChannelName() {
		return aedLookupChannelName;
	}

	public void setAedLookupChannelName(String aedLookupChannelName) {
		this.aedLookupChannelName = aedLookupChannelName;
	}

	/**
	 * The lookup name in effect for the current refresh or test; it is not stored.
	 */
	public String getActiveAedLookupChannelName() {
		return activeAedLookupChannelName;
	}

	public void setActiveAedLookupChannelName(String activeAedLookupChannelName) {
		this.activeAedLookupChannelName = activeAedLookupChannelName;
	}

	/**
	 * Drops the lookup name in effect; the stored lookup name and the use flag stay.
	 */
	public void clearAedLookupChannelName() {
		this.activeAedLookupChannelName = null;
	}

	public boolean isUseAedLookupChannelName() {
		return useAedLookupChannelName;
	}

	public void setUseAedLookupChannelName(boolean useAedLookupChannelName) {
		this.useAedLookupChannelName = useAedLookupChannelName;
	}

	private static boolean hasText(String value) {
		return value != null && !value.isBlank();
	}
}
