/*
 * Reads and writes the tables behind channel-to-sports-event matching: events loaded from a sports
 * data feed, per-channel assignments and per-channel refresh requests. Every method opens its own
 * connection from getConnection and closes it with try-with-resources, so calls share nothing but
 * the database itself and one lock object. League filters are normalized by normalizeBossIds and
 * expanded into an IN list of placeholders, with league values bound before or after the fixed
 * parameters in whatever order each SQL text puts them. Some reads report failures through
 * errorHandler and fall back to an empty list or null, while others go through readStrict and
 * handleStrictReadFailure. Refresh-request inserts run under a lock and report their outcome as an
 * enum.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedEventCandidateRow;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.sources.Channel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Database {
    /**
     * insertAedRefreshRequestIfAbsent holds this around its check-then-insert, so concurrent
     * callers on the same instance cannot both pass the NOT EXISTS test before either row is
     * written.
     */
    private final Object aedPersistenceLock = new Object();

    /**
     * Outcome of a conditional refresh-request write: APPLIED when exactly one row was inserted,
     * NOT_CURRENT when nothing was written because the request was null or a row already existed,
     * FAILED when the database raised an SQLException.
     */
    public enum AedRefreshRequestMutationResult {
        APPLIED,
        NOT_CURRENT,
        FAILED
    }

    /**
     * Returns sports-feed events in the given leagues whose start_time_epoch falls in the window,
     * earliest start first. BETWEEN includes both ends, so with a window of 1000..2000 events
     * starting at 1000 and at 2000 are both returned. If no leagues remain after normalization, a
     * new empty list is returned without querying.
     */
    public List<BossEvent> getBossEventsForLeaguesWithinWindow(List<String> leagueUids, long windowStartEpochMillis, long windowEndEpochMillis) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
            + ") AND start_time_epoch BETWEEN ? AND ? ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            // The league placeholders come first in this SQL, so the two window bounds are bound
            // from the index setBossIdParameters hands back; with three leagues the bounds go to 4
            // and 5.
            int nextParameterIndex = setBossIdParameters(preparedStatement, orderedLeagueUids);
            preparedStatement.setLong(nextParameterIndex++, windowStartEpochMillis);
            preparedStatement.setLong(nextParameterIndex, windowEndEpochMillis);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            // If errorHandler returns, the caller gets the rows mapped before the failure,
            // possibly none, instead of an exception.
            errorHandler(e);
        }
        return events;
    }

    /**
     * Runs the same query as the windowed variant without the start-time bound, so every
     * sports-feed event in the leagues comes back, earliest start first.
     */
    public List<BossEvent> getBossEventsForLeagues(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
            + ") ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    /**
     * Wraps the row read in readStrict; the inner read reports SQL failures through
     * handleStrictReadFailure rather than errorHandler.
     */
    public List<AedEventCandidateRow> getSportsEventCandidateRowsStrict(List<String> leagueUids) {
        return readStrict(() -> readSportsEventCandidateRows(leagueUids));
    }

    /**
     * Each row carries the mapped event plus the sport uid, the raw start epoch and the first-seen
     * and content-changed stamps, which the plain BossEvent queries do not select.
     */
    private List<AedEventCandidateRow> readSportsEventCandidateRows(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return List.of();
        ArrayList<AedEventCandidateRow> rows = new ArrayList<>();
        String sql = "SELECT uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, "
            + "summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, "
            + "listing_json, first_seen_at, content_changed_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN ("
            + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setBossIdParameters(statement, orderedLeagueUids);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    BossEvent event = mapBossEvent(resultSet);
                    // mapBossEvent reads the shared event columns, and the extra columns are read
                    // from the same row before the cursor advances.
                    rows.add(new AedEventCandidateRow(event, resultSet.getString("sport_uid"),
                            resultSet.getLong("start_time_epoch"), resultSet.getLong("first_seen_at"),
                            resultSet.getLong("content_changed_at")));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        // Returns an unmodifiable copy, so callers cannot add to or reorder it; an empty league
        // list yields List.of() without querying.
        return List.copyOf(rows);
    }

    /**
     * Passing Long.MAX_VALUE as the upper bound turns the (after, through] range into first seen
     * strictly after firstSeenAfter with no ceiling. Unlike the changed-after read, this one is
     * not wrapped in readStrict.
     */
    public List<BossEvent> getSportsEventsFirstSeenAfter(List<String> leagueUids, long firstSeenAfter) {
        return getSportsEventsAfter(leagueUids, firstSeenAfter, Long.MAX_VALUE, false);
    }

    /**
     * Returns events whose content_changed_at lies in the half-open range (after, through]. With
     * after=100 and through=200, an event stamped 100 is left out and one stamped 200 is included,
     * so calls that pass the previous through as the next after see each change once.
     */
    public List<BossEvent> getSportsEventsChangedAfter(List<String> leagueUids, long after, long through) {
        return readStrict(() -> getSportsEventsAfter(leagueUids, after, through, true));
    }

    /**
     * The changed flag only chooses which timestamp column both bounds test; the rest of the query
     * is the same for both callers.
     */
    private List<BossEvent> getSportsEventsAfter(List<String> leagueUids, long firstSeenAfter, long through,
            boolean changed) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return List.of();
        ArrayList<BossEvent> events = new ArrayList<>();
        String sql = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
                + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
                + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND "
                + (changed ? "content_changed_at" : "first_seen_at")
                + " > ? AND " + (changed ? "content_changed_at" : "first_seen_at")
                + " <= ? AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
                + ") ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // Unlike the other league queries, the two bounds come before the IN list in this SQL,
            // so they take indexes 1 and 2 and the leagues are bound by hand from index 3.
            statement.setLong(1, firstSeenAfter);
            statement.setLong(2, through);
            int parameter = 3;
            for (String leagueUid : orderedLeagueUids) statement.setString(parameter++, leagueUid);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return events;
    }

    /**
     * Matches events where the team plays on either side. A null or empty teamUid, or no leagues,
     * returns an empty list without querying.
     */
    public List<BossEvent> getBossEventsForTeam(List<String> leagueUids, String teamUid) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size())
            + ") AND (home_team_uid = ? OR away_team_uid = ?) ORDER BY start_time_epoch";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            int nextParameterIndex = setBossIdParameters(preparedStatement, orderedLeagueUids);
            // The same uid fills both the home and the away placeholder that follow the league
            // list.
            preparedStatement.setString(nextParameterIndex++, teamUid);
            preparedStatement.setString(nextParameterIndex, teamUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    /**
     * Looks up one sports-feed event by its row uid. Null or empty input, no match, and a failure
     * once errorHandler returns all yield null.
     */
    public BossEvent getBossEventByUid(String eventUid) {
        if (eventUid == null || eventUid.isEmpty()) {
            return null;
        }
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND uid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, eventUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    /**
     * Finds an event by the feed's own id within a sport and league, and all three parts must be
     * non-empty. If several rows share that id, only the first is mapped.
     */
    public BossEvent getBossEventByExternalId(String sportUid, String leagueUid, String eventId) {
        if (sportUid == null || sportUid.isEmpty() || leagueUid == null || leagueUid.isEmpty() || eventId == null || eventId.isEmpty()) {
            return null;
        }
        String queryBuilder = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, "
            + "american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, listing_json "
            + "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND sport_uid = ? AND league_uid = ? AND id = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, sportUid);
            preparedStatement.setString(2, leagueUid);
            preparedStatement.setString(3, eventId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    /**
     * Unlike the BossEvent readers, this selects every column and does not restrict origin. Blank
     * keys, including whitespace-only ones, return null.
     */
    public AedEvent getAedEventByKey(String eventKey) {
        if (eventKey == null || eventKey.isBlank()) return null;
        String sql = "SELECT * FROM AED_EVENTS WHERE event_key = ?";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, eventKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapAedEvent(resultSet) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedEvent getSportsAedEventByUid(String providerUid) {
        // Turns the provider uid into an event key with sportsEventKey and reuses
        // getAedEventByKey; null or blank uids return null at once.
        return providerUid == null || providerUid.isBlank() ? null : getAedEventByKey(sportsEventKey(providerUid));
    }

    /**
     * Returns the stored assignment for the channel's source, type and key. Returns null when the
     * channel lacks that identity, when no row exists, or after errorHandler handles a failure.
     */
    public AedChannelAssignment getAedAssignment(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setAedChannelIdentity(statement, channel);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) return null;
                AedChannelAssignment assignment = mapAedAssignment(resultSet);
                // The single row is wrapped in a one-entry map so the batch-style
                // recoverMissingTeamLeagues can run on the same connection. Its entry may be
                // replaced, so the result is read back from the map rather than returning the
                // original object.
                Map<AedChannelKey, AedChannelAssignment> assignments = new LinkedHashMap<>();
                assignments.put(AedChannelKey.from(assignment), assignment);
                recoverMissingTeamLeagues(connection, assignments);
                return assignments.get(AedChannelKey.from(assignment));
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    // Fills in the league of team assignments lacking one, when the team belongs to exactly one league.
    private void recoverMissingTeamLeagues(Connection connection,
            Map<AedChannelKey, AedChannelAssignment> assignments) throws SQLException {
        // Collects the uids of TEAM assignments whose team league is null or blank. Assignments
        // with a null teamUid are skipped, since there is nothing to look up.
        Set<String> teamUids = assignments.values().stream()
                .filter(assignment -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM
                        && assignment.teamUid() != null
                        && (assignment.teamLeagueUid() == null || assignment.teamLeagueUid().isBlank()))
                .map(AedChannelAssignment::teamUid).collect(Collectors.toSet());
        // Returning early avoids running a lookup with an empty IN list when no assignment needs
        // repair.
        if (teamUids.isEmpty()) return;
        Map<String, String> leaguesByTeam = new HashMap<>();
        // HAVING COUNT(DISTINCT league_uid) = 1 drops teams listed under more than one league, so
        // MIN just returns the one league left. A team listed only under L1 yields L1, while a
        // team under L1 and L2 yields no row and its assignment keeps its blank league.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uid, MIN(league_uid) AS league_uid FROM BOSS_TEAMS WHERE uid IN ("
                        + getBossIdPlaceholders(teamUids.size())
                        + ") GROUP BY uid HAVING COUNT(DISTINCT league_uid) = 1")) {
            setBossIdParameters(statement, new ArrayList<>(teamUids));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) leaguesByTeam.put(rows.getString("uid"), rows.getString("league_uid"));
            }
        }
        // Repeats the TEAM and blank-league test, so only assignments that were candidates and got
        // an unambiguous league are rewritten; all others are kept as given.
        assignments.replaceAll((key, assignment) -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM
                && (assignment.teamLeagueUid() == null || assignment.teamLeagueUid().isBlank())
                && leaguesByTeam.containsKey(assignment.teamUid())
                ? assignment.withTeamLeagueUid(leaguesByTeam.get(assignment.teamUid()))
                : assignment);
    }

    /**
     * Looks for an event already matched for the same lookup name under the same matching-config
     * fingerprint, so a new scan can reuse that match. Assignments flagged for refresh are
     * ignored, and the event must come from the sports feed, belong to one of the leagues and
     * start inside the inclusive window.
     */
    public AedEvent findReusableSportsEvent(String matchedLookupName,
            String matchingConfigFingerprint, List<String> leagueUids,
            long windowStartEpochMillis, long windowEndEpochMillis) {
        if (matchedLookupName == null || matchedLookupName.isBlank()
                || matchingConfigFingerprint == null || matchingConfigFingerprint.isBlank()) return null;
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return null;
        // Sorting by scanned_at descending with LIMIT 1 makes the most recently scanned assignment
        // win when several qualify.
        String sql = "SELECT e.* FROM AED_CHANNEL_ASSIGNMENTS a JOIN AED_EVENTS e ON e.event_key = a.event_key "
                + "WHERE a.matched_lookup_name = ? AND a.matching_config_fingerprint = ? AND a.outcome = 'EVENT' "
                + "AND a.refresh_requested = FALSE AND e.origin = 'SPORTS_DATA' AND e.league_uid IN ("
                + getBossIdPlaceholders(orderedLeagueUids.size())
                + ") AND e.start_time_epoch BETWEEN ? AND ? ORDER BY a.scanned_at DESC LIMIT 1";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // Values are bound in the order of the SQL text: lookup name, fingerprint, each
            // league, then the two window bounds. With two leagues the bounds land at indexes 5
            // and 6.
            int parameter = 1;
            statement.setString(parameter++, matchedLookupName);
            statement.setString(parameter++, matchingConfigFingerprint);
            for (String leagueUid : orderedLeagueUids) statement.setString(parameter++, leagueUid);
            statement.setLong(parameter++, windowStartEpochMillis);
            statement.setLong(parameter, windowEndEpochMillis);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapAedEvent(resultSet) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    /**
     * Returns the refresh request for the channel identity. Returns null when the channel lacks
     * that identity, when no row exists, or when handleStrictReadFailure returns after a failure.
     */
    public AedRefreshRequest getAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setAedChannelIdentity(statement, channel);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapAedRefreshRequest(resultSet) : null;
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
    }

    /**
     * Runs the same lookup inside readStrict.
     */
    public AedRefreshRequest getAedRefreshRequestStrict(Channel channel) {
        return readStrict(() -> getAedRefreshRequest(channel));
    }

    /**
     * Returns only requests whose state is PENDING, oldest requested_at first, as an unmodifiable
     * list.
     */
    public List<AedRefreshRequest> getPendingAedRefreshRequests() {
        ArrayList<AedRefreshRequest> requests = new ArrayList<>();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT * FROM AED_REFRESH_REQUESTS WHERE request_state = 'PENDING' ORDER BY requested_at");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) requests.add(mapAedRefreshRequest(resultSet));
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return List.copyOf(requests);
    }

    public List<AedRefreshRequest> getPendingAedRefreshRequestsStrict() {
        return readStrict(this::getPendingAedRefreshRequests);
    }

    /**
     * Upserts the request keyed on source id, channel type and channel key, overwriting every
     * stored column with the request's values; enum fields are stored by name. Returns false for a
     * null request or after errorHandler handles a failure.
     */
    public boolean saveAedRefreshRequest(AedRefreshRequest request) {
        if (request == null) return false;
        String sql = "MERGE INTO AED_REFRESH_REQUESTS (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, "
                + "reason, scan_scope, first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                + "first_no_match_at, request_state) KEY(source_id, channel_type, channel_key) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, request.sourceId());
            statement.setString(2, request.channelType());
            statement.setString(3, request.channelKey());
            statement.setString(4, request.channelCuid());
            statement.setString(5, request.requestedAedId());
            statement.setString(6, request.reason().name());
            statement.setString(7, request.scope().name());
            statement.setLong(8, request.firstSeenAfter());
            statement.setLong(9, request.requestedAt());
            statement.setString(10, request.runId());
            statement.setInt(11, request.attemptCount());
            statement.setLong(12, request.lastAttemptAt());
            statement.setString(13, request.lastError());
            statement.setLong(14, request.firstNoMatchAt());
            statement.setString(15, request.state().name());
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    /**
     * Inserts only when no request exists for the same identity and never overwrites an existing
     * one. A null request returns NOT_CURRENT without touching the database.
     */
    public AedRefreshRequestMutationResult insertAedRefreshRequestIfAbsent(AedRefreshRequest request) {
        if (request == null) return AedRefreshRequestMutationResult.NOT_CURRENT;
        synchronized (aedPersistenceLock) {
            // INSERT ... SELECT ... WHERE NOT EXISTS does the existence check and the insert in
            // one statement, and the lock adds exclusion within this process around it.
            String sql = "INSERT INTO AED_REFRESH_REQUESTS (source_id, channel_type, channel_key, channel_cuid, "
                    + "requested_aed_id, reason, scan_scope, first_seen_after, requested_at, run_id, attempt_count, "
                    + "last_attempt_at, last_error, first_no_match_at, request_state) "
                    + "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM AED_REFRESH_REQUESTS "
                    + "WHERE source_id = ? AND channel_type = ? AND channel_key = ?)";
            try (Connection connection = getConnection();
                    PreparedStatement statement = connection.prepareStatement(sql)) {
                // Parameters follow the SQL order: the identity for the first three insert
                // columns, then the remaining values, then the identity again for the NOT EXISTS
                // subquery. Each helper returns the next free index.
                int parameter = setRequestIdentity(statement, request, 1);
                parameter = setRequestValues(statement, request, parameter);
                parameter = setRequestIdentity(statement, request, parameter);
                int updated = statement.executeUpdate();
                // One inserted row means APPLIED; zero means a row for this identity already
                // existed.
                return updated == 1 ? AedRefreshRequestMutationResult.APPLIED
                        : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException e) {
                logAedRefreshMutationFailure(e);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    /**
     * Deletes the request for the channel's identity. Channels without that identity are ignored,
     * and deleting a row that does not exist is not an error.
     */
    public void deleteAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return;
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            setAedChannelIdentity(statement, channel);
            statement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Deletes by raw identity values without the identity check that the Channel overload
     * performs. An identity that matches no row removes nothing.
     */
    public void deleteAedRefreshRequest(int sourceId, String channelType, String channelKey) {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            statement.setInt(1, sourceId);
            statement.setString(2, channelType);
            statement.setString(3, channelKey);
            statement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }
}
