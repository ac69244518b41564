package io.github.mivivia.iptvboss.services;

/**
 * Retry of AED assignments after a source sync. The work runs in an AedRefreshSession; this holds
 * the summary shape its callers report.
 */
public final class AedNoMatchRetryService {

    private AedNoMatchRetryService() {
    }

    /**
     * eligible is the number of pending requests, visited how many were looked at; the
     * candidate counts split the sports requests into full-window and incremental scans.
     */
    public record RetryResult(int eligible, int visited, int fullWindowCandidates, int incrementalCandidates,
                              int matched, int noMatch, int hardNoEvents, int regex, int failures,
                              AedRefreshSession.Status status) {
    }
}
