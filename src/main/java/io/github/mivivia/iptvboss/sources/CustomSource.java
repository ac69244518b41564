package io.github.mivivia.iptvboss.sources;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A source whose categories and channels the user enters by hand; there is no provider to fetch
 * from, so it has no URL, login or sync settings.
 */
public class CustomSource extends Source {

    public CustomSource(int sourceId, String name, String type, String lastOutput, String color, String colorDark,
                        String prefix, boolean useAsPrefix, String customSportsChannelNames) {
        super(sourceId, name, type, "", "", "", "", false, null, false, false, 0, lastOutput, false, color, colorDark,
                false, false, false, false, prefix, useAsPrefix, false, false, customSportsChannelNames);
    }

    /**
     * Nothing is fetched: the stored categories and channels are read again and the sync counts
     * as a success.
     */
    @Override
    public void sync(boolean forceUpdate, boolean keepRemoved) throws IOException, SQLException {
        runSync(() -> {
            loadCategories();
            loadChannels();
        });
    }
}
