/*
 * Creates, upgrades and reads the SQL tables that hold sports metadata and AED channel-assignment
 * state. ensureAedAssignmentTablesInternal builds the AED tables so that it can run again on an
 * existing database. It then repairs the schema, turns flagged assignments into queued refresh
 * requests and makes sure the single dataset-state row exists. Sports rows are bound into JDBC
 * batches by the insert helpers. Before a write, the previous first-seen times and content
 * fingerprints are loaded so that event rows keep them across refreshes. Listing metadata goes to
 * and from JSON through one shared Jackson mapper.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.epg.events.SportsListing;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Database {
    /**
     * One mapper serves both sportsJson and readListing, so stored listing JSON is written and
     * parsed with the same configuration.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Every statement is guarded with IF NOT EXISTS or done by MERGE, so this can run on every
     * start. The order matters: AED_EVENTS must exist before the AED_CHANNEL_ASSIGNMENTS foreign
     * key that references it, and AED_REFRESH_REQUESTS must exist before the INSERT...SELECT that
     * fills it.
     */
    private void ensureAedAssignmentTablesInternal(Statement stmt) throws SQLException {
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_EVENTS ("
                + "event_key VARCHAR PRIMARY KEY,"
                + "origin VARCHAR NOT NULL,"
                + "uid VARCHAR,"
                + "id VARCHAR,"
                + "sport_uid VARCHAR,"
                + "league_uid VARCHAR,"
                + "start_time VARCHAR NOT NULL,"
                + "start_time_epoch BIGINT NOT NULL,"
                + "name VARCHAR,"
                + "short_name VARCHAR,"
                + "arena VARCHAR,"
                + "city VARCHAR,"
                + "state VARCHAR,"
                + "series VARCHAR,"
                + "summary VARCHAR,"
                + "american_logo VARCHAR,"
                + "vs_logo VARCHAR,"
                + "home_team_uid VARCHAR,"
                + "home_win_prob VARCHAR,"
                + "home_odds VARCHAR,"
                + "away_team_uid VARCHAR,"
                + "away_win_prob VARCHAR,"
                + "away_odds VARCHAR,"
                + "regex_explicit_date BOOLEAN DEFAULT false,"
                + "regex_lookup_name VARCHAR,"
                + "first_seen_at BIGINT DEFAULT 0,"
                + "content_fingerprint VARCHAR(64),"
                + "content_changed_at BIGINT DEFAULT 0,"
                + "last_seen_refresh BIGINT,"
                + "updated_at BIGINT"
                + ")");
        // listing_json is added only here, never in the CREATE. insertBossEvent writes it as
        // parameter 28, and readListing parses it.
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS listing_json CLOB");
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_OTHER_EVENTS (uid VARCHAR PRIMARY KEY, league_uid VARCHAR NOT NULL, event_type VARCHAR NOT NULL, payload CLOB NOT NULL)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_OTHER_LEAGUE ON BOSS_OTHER_EVENTS (league_uid)");
        // The composite key allows each participant at most once per event_key, whatever its side.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_LISTING_PARTICIPANTS (event_key VARCHAR NOT NULL, participant_uid VARCHAR NOT NULL, side INTEGER NOT NULL, PRIMARY KEY(event_key, participant_uid))");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_PARTICIPANT_UID ON BOSS_LISTING_PARTICIPANTS (participant_uid)");
        // These repeat columns from the CREATE so that an AED_EVENTS table created before they
        // existed gains them; on a fresh table they do nothing.
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS first_seen_at BIGINT DEFAULT 0");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_fingerprint VARCHAR(64)");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_changed_at BIGINT DEFAULT 0");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_aed_content_changed ON AED_EVENTS(origin, league_uid, content_changed_at)");
        // event_key must be null or name an existing AED_EVENTS row, so an event row cannot be
        // deleted while an assignment still points at it.
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_CHANNEL_ASSIGNMENTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "effective_aed_id VARCHAR,"
                + "lookup_fingerprint VARCHAR,"
                + "matched_lookup_name VARCHAR,"
                + "parsed_titles VARCHAR,"
                + "matching_config_fingerprint VARCHAR,"
                + "outcome VARCHAR NOT NULL,"
                + "event_key VARCHAR,"
                + "team_uid VARCHAR,"
                + "team_league_uid VARCHAR,"
                + "refresh_requested BOOLEAN DEFAULT false,"
                + "outcome_reason VARCHAR,"
                + "scanned_at BIGINT,"
                + "PRIMARY KEY(source_id, channel_type, channel_key),"
                + "FOREIGN KEY(event_key) REFERENCES AED_EVENTS(event_key)"
                + ")");
        // The key matches AED_CHANNEL_ASSIGNMENTS, so each channel has at most one refresh
        // request; mapAedRefreshRequest reads these rows back.
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_REFRESH_REQUESTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "reason VARCHAR NOT NULL,"
                + "scan_scope VARCHAR NOT NULL,"
                + "first_seen_after BIGINT DEFAULT 0,"
                + "requested_at BIGINT NOT NULL,"
                + "run_id VARCHAR,"
                + "attempt_count INT DEFAULT 0,"
                + "last_attempt_at BIGINT DEFAULT 0,"
                + "last_error VARCHAR,"
                + "first_no_match_at BIGINT DEFAULT 0,"
                + "request_state VARCHAR NOT NULL,"
                + "PRIMARY KEY(source_id, channel_type, channel_key)"
                + ")");
        // Upgrades assignment tables that were created before these two columns were part of the
        // CREATE.
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS parsed_titles VARCHAR");
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS matching_config_fingerprint VARCHAR");
        // A non-null result means a repair happened. The resolution cache is then cleared so that
        // data cached before the repair is not used, and a log line is written only when the main
        // logger exists.
        AedSchemaRepair.Result repair = AedSchemaRepair.repair(stmt.getConnection());
        if (repair != null) {
            AedResolutionContext.invalidateCache();
            if (IPTVBoss.getMainLogger() != null) IPTVBoss.getMainLogger().write(
                    "AED schema repair succeeded | previousTargets=" + repair.previousTargets()
                            + " | target=AED_EVENTS | pendingAssignments=" + repair.pendingAssignments(),
                    LogLevel.INFO);
        }
        // Queues every assignment flagged refresh_requested. NOT EXISTS skips channels that
        // already have a request, so a rerun adds no duplicates and leaves existing request state
        // untouched. SOURCE_NAME_CHANGED is tested before NO_MATCH and wins. Example: outcome
        // NO_MATCH, no reason, scanned_at 500 gives NO_MATCH_RETRY, INCREMENTAL_NEW_EVENTS,
        // first_seen_after 500, first_no_match_at 500, requested_at 500, PENDING. Any other
        // outcome gives INITIAL_ASSIGNMENT and INITIAL_CONFIGURED_SCAN with zeros.
        stmt.execute("INSERT INTO AED_REFRESH_REQUESTS ("
                + "source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason,"
                + " scan_scope, first_seen_after, requested_at, run_id, attempt_count, last_attempt_at,"
                + " last_error, first_no_match_at, request_state) "
                + "SELECT source_id, channel_type, channel_key, channel_cuid, requested_aed_id,"
                + " CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'SOURCE_NAME_CHANGED'"
                + " WHEN outcome = 'NO_MATCH' THEN 'NO_MATCH_RETRY' ELSE 'INITIAL_ASSIGNMENT' END,"
                + " CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'FULL_CONFIGURED_WINDOW'"
                + " WHEN outcome = 'NO_MATCH' THEN 'INCREMENTAL_NEW_EVENTS' ELSE 'INITIAL_CONFIGURED_SCAN' END,"
                + " CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, scanned_at, NULL, 0, 0, NULL,"
                + " CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, 'PENDING' "
                + "FROM AED_CHANNEL_ASSIGNMENTS a "
                + "WHERE refresh_requested = TRUE AND NOT EXISTS "
                + "(SELECT 1 FROM AED_REFRESH_REQUESTS r WHERE r.source_id = a.source_id "
                + "AND r.channel_type = a.channel_type AND r.channel_key = a.channel_key)");
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_DATASET_STATE (singleton_id INT PRIMARY KEY,last_success_at BIGINT,migration_version INT DEFAULT 0)");
        // The MERGE keeps exactly one row with singleton_id 1. The COALESCE subqueries carry over
        // the stored values, or 0 when the row is new, so rerunning never resets last_success_at
        // or migration_version.
        stmt.execute("MERGE INTO AED_DATASET_STATE (singleton_id, last_success_at, migration_version) KEY(singleton_id) VALUES (1, COALESCE((SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1), 0), COALESCE((SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1), 0))");
    }

    /**
     * Jackson's checked exception is wrapped in SQLException so that JDBC write paths deal with
     * one exception type; a serialization failure aborts the write instead of storing partial
     * data.
     */
    private String sportsJson(Object value) throws SQLException {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new SQLException("Cannot serialize sports metadata", e);
        }
    }

    /**
     * A SQL NULL column yields null. Malformed JSON throws rather than returning null, so bad
     * cached data is not silently dropped.
     */
    private SportsListing readListing(String json) throws SQLException {
        if (json == null) return null;
        try {
            return mapper.readValue(json, SportsListing.class);
        } catch (JsonProcessingException e) {
            throw new SQLException("Invalid cached sports metadata", e);
        }
    }

    /**
     * These indexes need the BOSS_* and AED tables to exist first. The composite indexes put
     * equality columns (origin, league, team) first and start_time_epoch last, which suits lookups
     * that fix those columns and scan a time range.
     */
    private void ensureBossSportsIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_LEAGUES_SPORT_UID ON BOSS_LEAGUES (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_LEAGUE_UID ON BOSS_TEAMS (league_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_SPORT_UID ON BOSS_TEAMS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_UID ON BOSS_TEAMS (uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_LEAGUE_START ON BOSS_EVENTS (league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_HOME_TEAM_START ON BOSS_EVENTS (league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_AWAY_TEAM_START ON BOSS_EVENTS (league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_START ON BOSS_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_SPORT_UID ON BOSS_EVENTS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_LEAGUE_START ON AED_EVENTS (origin, league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_HOME_TEAM_START ON AED_EVENTS (origin, league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_AWAY_TEAM_START ON AED_EVENTS (origin, league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_START ON AED_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_FIRST_SEEN ON AED_EVENTS (origin, league_uid, first_seen_at, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_EVENT ON AED_CHANNEL_ASSIGNMENTS (event_key)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_AED ON AED_CHANNEL_ASSIGNMENTS (requested_aed_id)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_MATCH ON AED_CHANNEL_ASSIGNMENTS (matched_lookup_name, matching_config_fingerprint, outcome, scanned_at)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_REFRESH_STATE ON AED_REFRESH_REQUESTS (request_state, requested_at)");
    }

    /**
     * Enum.valueOf throws on a null or unknown stored name, so a row with an unrecognised reason,
     * scope or state fails the read. getLong and getInt return 0 for SQL NULL, which matches the
     * DEFAULT 0 columns.
     */
    private AedRefreshRequest mapAedRefreshRequest(ResultSet resultSet) throws SQLException {
        return new AedRefreshRequest(
                resultSet.getInt("source_id"),
                resultSet.getString("channel_type"),
                resultSet.getString("channel_key"),
                resultSet.getString("channel_cuid"),
                resultSet.getString("requested_aed_id"),
                AedRefreshRequest.Reason.valueOf(resultSet.getString("reason")),
                AedRefreshRequest.Scope.valueOf(resultSet.getString("scan_scope")),
                resultSet.getLong("first_seen_after"),
                resultSet.getLong("requested_at"),
                resultSet.getString("run_id"),
                resultSet.getInt("attempt_count"),
                resultSet.getLong("last_attempt_at"),
                resultSet.getString("last_error"),
                resultSet.getLong("first_no_match_at"),
                AedRefreshRequest.State.valueOf(resultSet.getString("request_state"))
        );
    }

    /**
     * DROP ... IF EXISTS lets this run when some or all of the four tables are already gone.
     */
    private void dropBossSportsTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS BOSS_EVENTS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_TEAMS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_LEAGUES");
            stmt.execute("DROP TABLE IF EXISTS BOSS_SPORTS");
        }
    }

    /**
     * Reports the old layout, in which the team uid alone is the primary key; getBossTeamKey pairs
     * uid with league instead. The name is compared without case because metadata may report
     * identifiers in upper case. A missing table yields no key columns, so the result is false.
     */
    private boolean hasLegacyBossTeamsPrimaryKey(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        ArrayList<String> primaryKeyColumns = new ArrayList<>();

        try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, "BOSS_TEAMS")) {
            while (resultSet.next()) {
                primaryKeyColumns.add(resultSet.getString("COLUMN_NAME"));
            }
        }

        return primaryKeyColumns.size() == 1 && "UID".equalsIgnoreCase(primaryKeyColumns.getFirst());
    }

    /**
     * Each insert helper only binds values and calls addBatch; the caller owns executing the
     * batch. The parameter positions must match the caller's INSERT column order.
     */
    private void insertBossSport(PreparedStatement preparedStatement, BossSport sport) throws SQLException {
        preparedStatement.setString(1, sport.uid());
        preparedStatement.setString(2, sport.name());
        preparedStatement.addBatch();
    }
    private void insertBossLeague(PreparedStatement preparedStatement, String sportUid, BossLeague league) throws SQLException {
        preparedStatement.setString(1, league.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, league.name());
        preparedStatement.setString(4, league.displayName());
        preparedStatement.setString(5, league.abbreviation());
        preparedStatement.setString(6, league.shortName());
        preparedStatement.addBatch();
    }
    private void insertBossTeam(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossTeam team) throws SQLException {
        preparedStatement.setString(1, team.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, leagueUid);
        preparedStatement.setString(4, team.displayName());
        preparedStatement.setString(5, team.name());
        preparedStatement.setString(6, team.nickname());
        preparedStatement.setString(7, team.abbreviation());
        preparedStatement.setString(8, team.altNames());
        preparedStatement.setString(9, team.location());
        preparedStatement.setString(10, team.boss_logo());
        preparedStatement.setString(11, team.record());
        // Binding with Types.INTEGER stores a null rank as SQL NULL instead of failing on
        // unboxing.
        preparedStatement.setObject(12, team.rank(), Types.INTEGER);
        preparedStatement.addBatch();
    }
    /**
     * The caller supplies firstSeenAt, normally from loadSportsEventFirstSeen, and the previous
     * version, normally from loadSportsEventContentVersions. refreshTime fills both parameters 24
     * and 25.
     */
    private void insertBossEvent(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossEvent event, long firstSeenAt, long refreshTime, EventContentVersion previous) throws SQLException {
        Long startTimeEpoch = getBossEventStartTimeEpoch(event.startTime());

        // An event whose start time gives no epoch is skipped and adds no batch entry, so it is
        // not written.
        if (startTimeEpoch == null) {
            return;
        }

        // The "sports:" prefix keeps these keys apart from the keys of other origins in the same
        // AED_EVENTS primary key.
        preparedStatement.setString(1, sportsEventKey(event.uid()));
        preparedStatement.setString(2, event.uid());
        preparedStatement.setString(3, event.id());
        preparedStatement.setString(4, sportUid);
        preparedStatement.setString(5, leagueUid);
        preparedStatement.setString(6, event.startTime());
        preparedStatement.setLong(7, startTimeEpoch);
        preparedStatement.setString(8, event.name());
        preparedStatement.setString(9, event.shortName());
        preparedStatement.setString(10, event.arena());
        preparedStatement.setString(11, event.city());
        preparedStatement.setString(12, event.state());
        preparedStatement.setString(13, event.series());
        preparedStatement.setString(14, event.summary());
        preparedStatement.setString(15, event.americanLogo());
        preparedStatement.setString(16, event.vsLogo());
        preparedStatement.setString(17, event.homeTeam());
        preparedStatement.setString(18, event.homeWinProb());
        preparedStatement.setString(19, event.homeOdds());
        preparedStatement.setString(20, event.awayTeam());
        preparedStatement.setString(21, event.awayWinProb());
        preparedStatement.setString(22, event.awayOdds());
        preparedStatement.setLong(23, firstSeenAt);
        preparedStatement.setLong(24, refreshTime);
        preparedStatement.setLong(25, refreshTime);
        String fingerprint = eventContentFingerprint(sportUid, leagueUid, event);
        preparedStatement.setString(26, fingerprint);
        // The change time survives only when the content is unchanged. Example: previous is
        // (fingerprint F, 1000). The same F writes 1000, while a new fingerprint or a first-time
        // event writes refreshTime.
        preparedStatement.setLong(27, previous != null && fingerprint.equals(previous.fingerprint())
                ? previous.changedAt() : refreshTime);
        // A null listing is stored as SQL NULL, which readListing turns back into null.
        preparedStatement.setString(28,
                event.listing() == null ? null : sportsJson(event.listing()));
        preparedStatement.addBatch();
    }

    /**
     * Holds the stored fingerprint and change time of one event, used to decide whether
     * content_changed_at carries over.
     */
    private record EventContentVersion(String fingerprint, long changedAt) {}

    /**
     * Reads every SPORTS_DATA row into memory, keyed by event_key. It must run before those rows
     * are replaced, or the old fingerprints are lost.
     */
    private Map<String, EventContentVersion> loadSportsEventContentVersions(Connection connection)
            throws SQLException {
        Map<String, EventContentVersion> versions = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, content_fingerprint, content_changed_at " +
                        "FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                versions.put(rows.getString(1), new EventContentVersion(
                        rows.getString(2), rows.getLong(3)));
            }
        }
        return versions;
    }

    /**
     * Hashes the sport uid, league uid and the event's string form, joined by a unit-separator
     * character so that field boundaries cannot shift. Any change to BossEvent's string form
     * changes every fingerprint. The 64 hex characters fit content_fingerprint VARCHAR(64).
     */
    private static String eventContentFingerprint(String sportUid, String leagueUid, BossEvent event) {
        try {
            String content = sportUid + '\u001F' + leagueUid + '\u001F' + event;
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A SQL NULL first_seen_at comes back as 0 through getLong.
     */
    private Map<String, Long> loadSportsEventFirstSeen(Connection connection) throws SQLException {
        HashMap<String, Long> firstSeenByEventKey = new HashMap<>();

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, first_seen_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                firstSeenByEventKey.put(resultSet.getString("event_key"),
                        resultSet.getLong("first_seen_at"));
            }
        }

        return firstSeenByEventKey;
    }

    private static String sportsEventKey(String providerUid) {
        return "sports:" + providerUid;
    }

    /**
     * The league's own sport uid is used when it is non-empty; otherwise the parent sport's uid
     * applies.
     */
    private String getLeagueSportUid(BossSport sport, BossLeague league) {
        if (league.sportUid() != null && !league.sportUid().isEmpty()) {
            return league.sportUid();
        }
        return sport.uid();
    }

    /**
     * Example: team "t1" in league "l1" gives "t1|l1", so the same team uid in two leagues gives
     * two distinct keys.
     */
    private String getBossTeamKey(String teamUid, String leagueUid) {
        return teamUid + "|" + leagueUid;
    }

    /**
     * Drops null and empty ids and removes duplicates while keeping the first order seen. Example:
     * [a, null, "", b, a] gives [a, b], and a null list gives an empty list.
     */
    private ArrayList<String> normalizeBossIds(List<String> ids) {
        LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();

        if (ids == null) {
            return new ArrayList<>();
        }

        for (String id : ids) {
            if (id != null && !id.isEmpty()) {
                normalizedIds.add(id);
            }
        }

        return new ArrayList<>(normalizedIds);
    }

    /**
     * Example: a count of 3 gives "?, ?, ?". A count of 0 gives "", which would make an invalid IN
     * (), so callers check for an empty list first.
     */
    private String getBossIdPlaceholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Binds the ids from index 1 and returns the next free index, so a caller can bind more
     * parameters after the id list.
     */
    private int setBossIdParameters(PreparedStatement preparedStatement, List<String> ids) throws SQLException {
        int parameterIndex = 1;

        for (String id : ids) {
            preparedStatement.setString(parameterIndex++, id);
        }

        return parameterIndex;
    }

    /**
     * Returns teams grouped by league in league_uid order, each list sorted by display name and
     * then name; leagues without teams are absent. If handleStrictReadFailure returns normally,
     * the teams already read are returned.
     */
    private Map<String, List<BossTeam>> getBossTeamsByLeagueIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        LinkedHashMap<String, List<BossTeam>> teamsByLeague = new LinkedHashMap<>();
        // Returning early avoids building an IN clause with no placeholders.
        if (orderedLeagueUids.isEmpty()) {
            return teamsByLeague;
        }

        String queryBuilder = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record, ap_rank FROM BOSS_TEAMS WHERE league_uid IN ("
                + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY league_uid, display_name, name";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    BossTeam team = mapBossTeam(resultSet);
                    // The team is grouped under the league uid read from its row, so the map keys
                    // come only from matched rows.
                    teamsByLeague.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }

        return teamsByLeague;
    }

}
