package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.User;

/**
 * Records what players do in the USERS activity columns: the last playlist, guide or catalog
 * fetch as the last sync, and the last stream opened as the last played item. Times are epoch
 * milliseconds.
 */
final class XCUserActivityTracker {
    private XCUserActivityTracker() {
    }

    static void recordPlayback(User user, String streamType, String streamName, String streamId) {
        if (user == null) {
            return;
        }
        if (IPTVBoss.getDatabase().recordUserPlaybackActivity(user.getUserNumber(), System.currentTimeMillis(),
                streamType, streamName, streamId)) {
            markRecorded();
        }
    }

    static void recordSync(User user) {
        if (user == null) {
            return;
        }
        if (IPTVBoss.getDatabase().recordUserSyncActivity(user.getUserNumber(), System.currentTimeMillis())) {
            markRecorded();
        }
    }

    private static void markRecorded() {
        XCServer server = IPTVBoss.getXCServer();
        if (server != null) {
            server.markUserActivityRecorded();
        }
    }
}
