package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import me.xdrop.fuzzywuzzy.FuzzySearch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Rates the channels of the EPG sources as guides for a playlist channel.
 * <p>
 * A guide channel whose id equals the channel's provider tvg-id (ignoring case) rates 100. Else
 * its names are compared with the channel name and the original name, with quality and country
 * tags ("HD", "FHD", "4K", "UK:") removed: the rating is the best fuzzy ratio. Only channels of
 * real sources included in the search are rated, and only ratings of at least sensitivity x 100
 * are kept, best first.
 */
public class EpgChannelMatcher {

    private static final Pattern QUALITY_TAGS = Pattern.compile(
            "\\b(?:uhd|fhd|hd|sd|hevc|h265|h264|4k|8k|1080p|720p|50fps|60fps|backup|raw|vip)\\b");
    private static final Pattern COUNTRY_PREFIX = Pattern.compile("^[a-z]{2,3}\\s*[:|]\\s*");

    /**
     * Progress of building a session's index: guide channels read so far and in all.
     */
    public record MatchProgress(int processed, int total) {
    }

    private record IndexedChannel(EpgChannel channel, EpgSource source, List<String> names) {
    }

    /**
     * Rates many channels against one index of the guide channels, built once when the session
     * starts.
     */
    public final class MatchSession {
        private final List<IndexedChannel> index;

        private MatchSession(List<IndexedChannel> index) {
            this.index = index;
        }

        public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid, String originalChannelName,
                                                                   double sensitivity) {
            return rate(index, name, tvgid, originalChannelName, sensitivity);
        }
    }

    public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid, String originalChannelName,
                                                               double sensitivity) {
        return rate(buildIndex(() -> true, null), name, tvgid, originalChannelName, sensitivity);
    }

    /**
     * Builds the index for a session, reporting progress per source. Building stops early, with
     * the channels read so far, once continueRunning turns false.
     */
    public MatchSession newSession(BooleanSupplier continueRunning, Consumer<MatchProgress> progressConsumer) {
        return new MatchSession(buildIndex(continueRunning == null ? () -> true : continueRunning, progressConsumer));
    }

    private static List<IndexedChannel> buildIndex(BooleanSupplier continueRunning, Consumer<MatchProgress> progress) {
        List<IndexedChannel> index = new ArrayList<>();
        EpgManager manager = IPTVBoss.getEpgManger();
        if (manager == null) {
            return index;
        }
        List<EpgSource> sources = manager.getEpgSources().stream()
                .filter(source -> source != null && !EpgSourceIds.isDummy(source.getSourceid()) && source.isIncludedInSearch())
                .toList();
        int total = sources.stream().mapToInt(source -> source.getEpgChannels().size()).sum();
        int processed = 0;
        for (EpgSource source : sources) {
            if (!continueRunning.getAsBoolean()) {
                break;
            }
            for (EpgChannel channel : source.getEpgChannels()) {
                List<String> names = new ArrayList<>();
                if (channel.getNames() != null) {
                    for (String channelName : channel.getNames()) {
                        String normalized = normalize(channelName);
                        if (!normalized.isEmpty() && !names.contains(normalized)) {
                            names.add(normalized);
                        }
                    }
                }
                index.add(new IndexedChannel(channel, source, names));
                processed++;
            }
            if (progress != null) {
                progress.accept(new MatchProgress(processed, total));
            }
        }
        return index;
    }

    private static ArrayList<EpgManager.RatedChannel> rate(List<IndexedChannel> index, String name, String tvgid,
                                                           String originalChannelName, double sensitivity) {
        List<String> wanted = new ArrayList<>();
        for (String candidate : new String[]{name, originalChannelName}) {
            String normalized = normalize(candidate);
            if (!normalized.isEmpty() && !wanted.contains(normalized)) {
                wanted.add(normalized);
            }
        }
        int threshold = (int) Math.round(Math.max(0.0, Math.min(1.0, sensitivity)) * 100.0);
        ArrayList<EpgManager.RatedChannel> rated = new ArrayList<>();
        for (IndexedChannel indexed : index) {
            int rating = 0;
            if (tvgid != null && !tvgid.isBlank() && indexed.channel().getOriginalId() != null
                    && indexed.channel().getOriginalId().equalsIgnoreCase(tvgid.trim())) {
                rating = 100;
            } else {
                for (String guideName : indexed.names()) {
                    for (String channelName : wanted) {
                        rating = Math.max(rating, guideName.equals(channelName) ? 100 : FuzzySearch.ratio(guideName, channelName));
                    }
                }
            }
            if (rating > 0 && rating >= threshold) {
                rated.add(new EpgManager.RatedChannel(indexed.channel(), indexed.source(), rating));
            }
        }
        rated.sort(Comparator.comparingInt(EpgManager.RatedChannel::getRating).reversed());
        return rated;
    }

    /**
     * Lower case, accents and punctuation removed, a leading country tag and quality tags dropped:
     * "UK: Sky Sports Main Event HD" gives "sky sports main event".
     */
    static String normalize(String name) {
        String text = name == null ? "" : name.toLowerCase(Locale.ROOT).trim();
        text = COUNTRY_PREFIX.matcher(text).replaceFirst("");
        text = OtherSportsMatcher.normalize(text);
        return QUALITY_TAGS.matcher(text).replaceAll(" ").trim().replaceAll("\\s+", " ");
    }
}
