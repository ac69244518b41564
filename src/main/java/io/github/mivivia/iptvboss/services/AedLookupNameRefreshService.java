/*
 * Walks every channel of every source and picks the AED channels whose custom sports lookup name
 * reports a change. Each one with a stored AED goes to AedRefreshCoordinator.collect, and the
 * return value is the number that collect accepted. Both counts are logged when a main logger
 * exists. Without a source or EPG manager nothing is scanned and 0 is returned.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

/**
 * After the custom sports TXT lists were reloaded, queues a refresh for every AED channel whose
 * TXT name changed, appeared or went away.
 */
public final class AedLookupNameRefreshService {

    private AedLookupNameRefreshService() {
    }

    /**
     * Returns the number of channels queued.
     */
    public static int refreshChangedAssignedChannels() {
        if (IPTVBoss.getSourceManager() == null || IPTVBoss.getEpgManger() == null) {
            return 0;
        }
        int changed = 0;
        int queued = 0;
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            if (source == null) {
                continue;
            }
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                // Source id -100 with a tvgid is the same test resolveAll uses to mark AED
                // channels, and the tvgid is the AED id looked up below.
                if (channel == null || channel.getEpgSourceId() != -100 || channel.getTvgid() == null) {
                    continue;
                }
                if (!AEDStateValidity.getCustomSportsLookupTransition(channel,
                        AEDChannelUpdater::resolveCustomSportsLookupName).changed()) {
                    continue;
                }
                EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
                if (aed == null) {
                    continue;
                }
                // This counts every changed channel with an AED, even when collect declines it, so
                // changed can exceed queued.
                changed++;
                if (AedRefreshCoordinator.collect(channel, aed, false)) {
                    queued++;
                }
            }
        }
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("Custom sports lookup names changed=" + changed + " queued=" + queued,
                    LogLevel.INFO);
        }
        return queued;
    }
}
