package io.github.mivivia.iptvboss.epg.events;

/**
 * A sports-data event with the columns the plain event reads leave out: its sport uid, the start
 * epoch and the first-seen and content-changed stamps.
 */
public record AedEventCandidateRow(
        BossEvent event,
        String sportUid,
        long startTimeEpoch,
        long firstSeenAt,
        long contentChangedAt) {
}
