package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;

import java.time.Instant;
import java.util.Objects;
import java.util.function.Function;

/**
 * Decides whether the stored AED state of a channel is still valid or the channel must be matched
 * again.
 */
public final class AEDStateValidity {

    private AEDStateValidity() {
    }

    /**
     * The custom sports TXT name a channel was last matched with and the one its source lists
     * now. Both are trimmed, with blank as null.
     */
    public record CustomSportsLookupTransition(String previousName, String currentName) {
        public boolean changed() {
            return !Objects.equals(previousName, currentName);
        }

        public boolean added() {
            return previousName == null && currentName != null;
        }

        public boolean removed() {
            return previousName != null && currentName == null;
        }
    }

    /**
     * The previous name is the lookup name stored on a channel that uses one; the current name is
     * what the resolver gives now.
     */
    public static CustomSportsLookupTransition getCustomSportsLookupTransition(Channel channel,
                                                                              Function<Channel, String> lookupResolver) {
        if (channel == null) {
            return new CustomSportsLookupTransition(null, null);
        }
        String previous = channel.isUseAedLookupChannelName() ? normalize(channel.getAedLookupChannelName()) : null;
        String current = lookupResolver == null ? null : normalize(lookupResolver.apply(channel));
        return new CustomSportsLookupTransition(previous, current);
    }

    /**
     * True when the channel's name changed, it is flagged for a refresh, or its stored assignment
     * is missing, flagged, made for another AED, or made with other lookup names or other
     * matching settings.
     */
    public static boolean doesAedNeedRefresh(Channel channel, EpgAdvancedDummyChannel aed, boolean nameChanged) {
        if (channel == null || aed == null) {
            return false;
        }
        if (nameChanged || channel.isAedNeedsRefresh()) {
            return true;
        }
        Database database = IPTVBoss.getDatabase();
        if (database == null) {
            return true;
        }
        AedChannelAssignment assignment = database.getAedAssignment(channel);
        return isAssignmentOutdated(channel, aed, assignment);
    }

    /**
     * Also true when the channel's custom sports TXT name changed, or when its assigned event is
     * stale: an EVENT assignment whose sports event is gone or has left the keep period (measured
     * for the given group), or a NO_MATCH assignment scanned before the current sports data was
     * stored. The current event is read with currentEventResolver when one is given.
     */
    public static boolean doesAedNeedRefresh(Channel channel, EpgAdvancedDummyChannel aed, boolean nameChanged,
                                             LayoutGroup group, Function<Channel, String> lookupResolver,
                                             Function<String, BossEvent> currentEventResolver) {
        if (channel == null || aed == null) {
            return false;
        }
        if (nameChanged || channel.isAedNeedsRefresh()) {
            return true;
        }
        if (lookupResolver != null && getCustomSportsLookupTransition(channel, lookupResolver).changed()) {
            return true;
        }
        Database database = IPTVBoss.getDatabase();
        if (database == null) {
            return true;
        }
        AedChannelAssignment assignment = database.getAedAssignment(channel);
        if (isAssignmentOutdated(channel, aed, assignment)) {
            return true;
        }
        if (assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH) {
            return assignment.scannedAt() < database.getAedDatasetLastSuccessAt();
        }
        if (assignment.outcome() != AedChannelAssignment.Outcome.EVENT || assignment.eventKey() == null) {
            return false;
        }
        AedEvent stored = database.getAedEventByKey(assignment.eventKey());
        if (stored == null) {
            return true;
        }
        if (stored.origin() != AedEvent.Origin.SPORTS_DATA) {
            return false;
        }
        BossEvent current = currentEventResolver == null ? stored.toBossEvent()
                : currentEventResolver.apply(stored.providerUid());
        return current == null || !AEDChannelUpdater.isEventWithinKeepPeriod(current, aed, Instant.now(), group);
    }

    private static boolean isAssignmentOutdated(Channel channel, EpgAdvancedDummyChannel aed,
                                                AedChannelAssignment assignment) {
        return assignment == null
                || assignment.refreshRequested()
                || !Objects.equals(channel.getTvgid(), assignment.requestedAedId())
                || !Objects.equals(AedAssignmentService.lookupFingerprint(channel, aed), assignment.lookupFingerprint())
                || !Objects.equals(AedAssignmentService.matchingConfigFingerprint(aed, assignment),
                assignment.matchingConfigFingerprint());
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
