package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.events.AedEventCandidateRow;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Lookups shared by the refresh requests of one AED within a refresh session: AED definitions,
 * their leagues and the sports events of those leagues, each read once. It belongs to the
 * database, EPG manager, runtime generation and sports dataset it was made for; once any of
 * them changes it is no longer current.
 */
public final class AedRefreshPreparation implements AutoCloseable {

    private final Database database;
    private final EpgManager epgManager;
    private final long runtimeGeneration;
    private final long datasetCursor;
    private final Map<String, EpgAdvancedDummyChannel> aeds = new HashMap<>();
    private final Map<String, List<BossLeague>> leagues = new HashMap<>();
    private final Map<String, List<AedEventCandidateRow>> candidates = new HashMap<>();
    private boolean failed;
    private boolean closed;
    private int candidateCount;
    private long queryNanos;

    private AedRefreshPreparation(Database database, EpgManager epgManager, long runtimeGeneration, long datasetCursor) {
        this.database = database;
        this.epgManager = epgManager;
        this.runtimeGeneration = runtimeGeneration;
        this.datasetCursor = datasetCursor;
    }

    public static AedRefreshPreparation create(Database database, EpgManager epgManager, long runtimeGeneration,
                                               long datasetCursor) {
        if (database == null || epgManager == null) {
            throw new IllegalStateException("AED refresh needs a database and an EPG manager");
        }
        return new AedRefreshPreparation(database, epgManager, runtimeGeneration, datasetCursor);
    }

    /**
     * The stored AED with this id, read once. Unknown ids give null.
     */
    public synchronized EpgAdvancedDummyChannel aed(String aedId) {
        if (aedId == null) {
            return null;
        }
        String key = aedId.toLowerCase(Locale.ROOT);
        if (!aeds.containsKey(key)) {
            aeds.put(key, epgManager.getAdvancedDummyChannel(aedId));
        }
        return aeds.get(key);
    }

    /**
     * The AED's leagues, with their teams, restricted to its sports the same way
     * BossSportUtils.getLeagues does. A failed read marks this preparation failed and throws.
     */
    public synchronized List<BossLeague> leagues(EpgAdvancedDummyChannel aed) {
        List<String> leagueIds = BossSportUtils.getLeaguesAsList(aed == null ? null : aed.getLeagueIds());
        String key = String.join(",", leagueIds) + "|" + String.join(",", aed == null ? List.of() : aed.getSportsIdsList());
        List<BossLeague> cached = leagues.get(key);
        if (cached != null) {
            return cached;
        }
        List<BossLeague> found = read(() -> database.getBossLeaguesByIdsStrict(leagueIds));
        List<String> sports = aed == null ? List.of() : aed.getSportsIdsList();
        List<BossLeague> result = found.stream()
                .filter(Objects::nonNull)
                .filter(league -> sports.isEmpty() || sports.stream().anyMatch(id -> id.equalsIgnoreCase(league.sportUid())))
                .toList();
        leagues.put(key, result);
        return result;
    }

    /**
     * All sports events of the leagues, earliest first. With firstSeenAfter above zero only events
     * first seen after it are returned. The rows of one league set are read once.
     */
    synchronized List<BossEvent> candidateEvents(List<BossLeague> leagueList, long firstSeenAfter) {
        List<String> leagueUids = leagueList == null ? List.of()
                : leagueList.stream().filter(Objects::nonNull).map(BossLeague::uid).distinct().toList();
        String key = String.join(",", leagueUids);
        List<AedEventCandidateRow> rows = candidates.get(key);
        if (rows == null) {
            long started = System.nanoTime();
            rows = read(() -> database.getSportsEventCandidateRowsStrict(leagueUids));
            queryNanos += System.nanoTime() - started;
            candidateCount += rows.size();
            candidates.put(key, rows);
        }
        return rows.stream()
                .filter(row -> firstSeenAfter <= 0L || row.firstSeenAt() > firstSeenAfter)
                .map(AedEventCandidateRow::event)
                .toList();
    }

    /**
     * The fallback chain of the AED through the effective AED, resolving fallback ids here.
     */
    public List<EpgAdvancedDummyChannel> fallbackChain(EpgAdvancedDummyChannel current, String effectiveAedId) {
        return AedFallbackChain.through(current, effectiveAedId, this::aed);
    }

    List<EpgAdvancedDummyChannel> fallbackChain(EpgAdvancedDummyChannel current) {
        return AedFallbackChain.of(current, this::aed);
    }

    public synchronized boolean hasFailure() {
        return failed;
    }

    /**
     * Current while open, the runtime is unchanged and the sports dataset has not been replaced.
     */
    public synchronized boolean isCurrent() {
        return !closed && !failed
                && database == IPTVBoss.getDatabase()
                && epgManager == IPTVBoss.getEpgManger()
                && runtimeGeneration == IPTVBoss.getRuntimeGeneration()
                && datasetCursor == database.getAedDatasetLastSuccessAt();
    }

    public synchronized int candidateCount() {
        return candidateCount;
    }

    public synchronized long queryNanos() {
        return queryNanos;
    }

    @Override
    public synchronized void close() {
        closed = true;
        aeds.clear();
        leagues.clear();
        candidates.clear();
    }

    private <T> List<T> read(java.util.function.Supplier<List<T>> query) {
        if (closed) {
            throw new IllegalStateException("AED refresh preparation is closed");
        }
        try {
            List<T> result = query.get();
            if (result == null) {
                throw new IllegalStateException("AED refresh data could not be read");
            }
            return result;
        } catch (RuntimeException exception) {
            failed = true;
            throw exception;
        }
    }
}
