package io.github.mivivia.iptvboss.epg.events;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * One consistent read of the AED state: assignments by channel, events by event key, leagues by
 * uid and teams by league uid, as of createdAt.
 */
public record AedDataSnapshot(
        Instant createdAt,
        Map<AedChannelKey, AedChannelAssignment> assignments,
        Map<String, AedEvent> events,
        Map<String, BossLeague> leagues,
        Map<String, List<BossTeam>> teams) {
}
