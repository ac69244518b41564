package io.github.mivivia.iptvboss.epg.events;

/**
 * Immutable record. Each with* method returns a copy with only its named fields changed.
 */
public record AedChannelAssignment(
    int sourceId,
    String channelType,
    String channelKey,
    String channelCuid,
    String requestedAedId,
    String effectiveAedId,
    String lookupFingerprint,
    String matchedLookupName,
    String parsedTitles,
    String matchingConfigFingerprint,
    Outcome outcome,
    String eventKey,
    String teamUid,
    String teamLeagueUid,
    boolean refreshRequested,
    String outcomeReason,
    long scannedAt) {

  public enum Outcome {
    EVENT,
    TEAM,
    NO_MATCH,
    EXPIRED,
    PENDING
  }

  public AedChannelAssignment withTeamLeagueUid(String leagueUid) {
    return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
        requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName,
        parsedTitles, matchingConfigFingerprint, outcome, eventKey, teamUid,
        leagueUid, refreshRequested, outcomeReason, scannedAt);
  }

  public AedChannelAssignment withLookupFingerprint(String fingerprint) {
    return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
        requestedAedId, effectiveAedId, fingerprint, matchedLookupName,
        parsedTitles, matchingConfigFingerprint, outcome, eventKey, teamUid,
        teamLeagueUid, refreshRequested, outcomeReason, scannedAt);
  }

  public AedChannelAssignment withEventKey(String key) {
    return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
        requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName,
        parsedTitles, matchingConfigFingerprint, outcome, key, teamUid,
        teamLeagueUid, refreshRequested, outcomeReason, scannedAt);
  }

  /**
   * Marks the assignment PENDING with a refresh requested. It drops the event key, team and
   * league, and stamps attemptedAt as the scan time.
   */
  public AedChannelAssignment withSportsEventUnavailable(long attemptedAt) {
    return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
        requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName,
        parsedTitles, matchingConfigFingerprint, Outcome.PENDING, null, null, null,
        true, "SPORTS_EVENT_NOT_AVAILABLE", attemptedAt);
  }

  /**
   * Keeps the current outcome and match, and only flags a refresh with the retry-failure reason.
   */
  public AedChannelAssignment withRetryFailure(long attemptedAt) {
    return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
        requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName,
        parsedTitles, matchingConfigFingerprint, outcome, eventKey, teamUid,
        teamLeagueUid, true, "NEW_EVENT_RETRY_FAILED", scannedAt);
  }

  /**
   * Keeps the current outcome and match. It replaces the lookup fingerprint and flags a refresh
   * with the given reason.
   */
  public AedChannelAssignment withRefreshPending(String fingerprint, String reason,
      long attemptedAt) {
    return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
        requestedAedId, effectiveAedId, fingerprint, matchedLookupName,
        parsedTitles, matchingConfigFingerprint, outcome, eventKey, teamUid,
        teamLeagueUid, true, reason, scannedAt);
  }
}
