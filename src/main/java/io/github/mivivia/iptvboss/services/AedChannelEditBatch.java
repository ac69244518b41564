package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the AED channel edits of a batch of layout events. While a batch runs on a thread, an
 * AED update of a channel is not matched at once: the channel is collected, and when the outermost
 * batch ends all collected channels are saved in one transaction (which drops their old
 * assignments), queued for a refresh and flagged as needing one. Orphaned regex events are
 * collected once for the whole batch.
 */
public final class AedChannelEditBatch {

    private static final ThreadLocal<Batch> CURRENT = new ThreadLocal<>();

    private AedChannelEditBatch() {
    }

    private static final class Batch {
        private int depth;
        private final Map<AedChannelKey, Edit> edits = new LinkedHashMap<>();
    }

    private record Edit(EpgAdvancedDummyChannel aed, Channel channel) {
    }

    /**
     * Runs the action as a batch. Nested calls join the outer batch. The edits are written when the
     * outermost call ends, also when the action threw; a failed write is then added to that
     * exception.
     */
    public static void run(Runnable action) {
        Batch batch = CURRENT.get();
        if (batch != null) {
            batch.depth++;
            try {
                action.run();
            } finally {
                batch.depth--;
            }
            return;
        }
        batch = new Batch();
        batch.depth = 1;
        CURRENT.set(batch);
        Database database = IPTVBoss.getDatabase();
        Database.AedCleanupScope cleanup = database == null ? null : database.beginAedCleanupBatch();
        RuntimeException failure = null;
        try {
            action.run();
        } catch (RuntimeException exception) {
            failure = exception;
        } finally {
            CURRENT.remove();
            try {
                flush(database, new ArrayList<>(batch.edits.values()));
            } catch (RuntimeException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            } finally {
                if (cleanup != null) {
                    cleanup.close();
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Collects the channel when a batch runs on this thread; returns false otherwise. A channel
     * edited twice is kept once, with the last AED.
     */
    static boolean defer(EpgAdvancedDummyChannel aed, Channel channel) {
        Batch batch = CURRENT.get();
        AedChannelKey key = AedChannelKey.from(channel);
        if (batch == null || key == null || aed == null) {
            return false;
        }
        batch.edits.put(key, new Edit(aed, channel));
        return true;
    }

    private static void flush(Database database, List<Edit> edits) {
        if (edits.isEmpty()) {
            return;
        }
        if (database == null) {
            throw new IllegalStateException("Database is not available for the AED channel edits");
        }
        List<Channel> channels = edits.stream().map(Edit::channel).toList();
        database.saveAedChannelEditsStrict(channels);
        for (Edit edit : edits) {
            AedRefreshCoordinator.CollectionResult result =
                    AedRefreshCoordinator.collectDetailed(edit.channel(), edit.aed(), false);
            if (result.status() == AedRefreshCoordinator.CollectionStatus.FAILED && IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Unable to queue AED refresh for "
                        + AEDChannelUpdater.getSanitizedChannelRef(edit.channel()) + ": " + result.reason(), LogLevel.INFO);
            }
        }
        database.markAedChannelEditsPending(channels);
    }
}
