package io.github.mivivia.iptvboss.sources.m3u;

import io.github.mivivia.iptvboss.sources.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A source read from an M3U playlist URL. When the playlist needs a login, the user name and
 * password are the parts of the URL that carry it, so they can be replaced or left out of
 * exports.
 */
public class M3USource extends Source {

    private boolean usesPassword;

    public M3USource(int sourceId, String name, String type, String url, boolean syncOnStart, String lastSync,
                     boolean autoDeleteRemoved, boolean autoEnableNewCategories, int daysToWaitForRemoval,
                     String lastOutput, boolean forceSync, String color, String colorDark, boolean usesToken,
                     boolean ignoreVod, boolean ignoreSeries, boolean safeMode, String username, String password,
                     boolean usesPassword, String prefix, boolean useAsPrefix, boolean outputVodToM3u,
                     boolean outputSeriesToM3u, String customSportsChannelNames) {
        super(sourceId, name, type, username, password, url, null, syncOnStart, lastSync, autoDeleteRemoved,
                autoEnableNewCategories, daysToWaitForRemoval, lastOutput, forceSync, color, colorDark, usesToken,
                ignoreVod, ignoreSeries, safeMode, prefix, useAsPrefix, outputVodToM3u, outputSeriesToM3u,
                customSportsChannelNames);
        this.usesPassword = usesPassword;
    }

    /**
     * Downloads the playlist and stores its categories and channels. A playlist without a single
     * entry fails the sync rather than removing everything the source holds. An M3U playlist has
     * nothing beyond its entries, so forceUpdate changes nothing here.
     */
    @Override
    public void sync(boolean forceUpdate, boolean keepRemoved) throws IOException, SQLException {
        runSync(() -> {
            M3UParser.Playlist playlist;
            try (InputStream in = M3UParser.open(getUrl())) {
                playlist = new M3UParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8), getSourceId(),
                        isIgnoreVod(), isIgnoreSeries(), isUsesToken());
            }
            if (playlist.channels().isEmpty()) {
                throw new IOException("The playlist of " + getName() + " holds no channels");
            }
            if (playlist.malformedLines() > 0) {
                log("Skipped " + playlist.malformedLines() + " malformed lines in the playlist of " + getName());
            }
            storeSync(playlist.categories(), playlist.channels(), keepRemoved, false);
        });
    }

    public boolean isUsesPassword() {
        return usesPassword;
    }

    public void setUsesPassword(boolean usesPassword) {
        this.usesPassword = usesPassword;
    }
}
