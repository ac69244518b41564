/*
 * Stores and loads automatic event detection state through JDBC. This state covers channel
 * assignments, the events they point at, and the leagues and teams behind those events.
 * `loadAedDataSnapshot` reads everything in one repeatable-read transaction, widening step by
 * step: assignments, then their events, then linked and listing events, then leagues and teams. It
 * returns the result as one `AedDataSnapshot`. Assignment and event writes run in their own
 * transaction and are serialized on `aedPersistenceLock`. After a commit they report through
 * `aedStateCommitted`. A singleton row in `AED_DATASET_STATE` holds the last successful dataset
 * time and the assignment migration version.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedDataSnapshot;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Each public method opens its own connection through `getConnection` and closes it before
 * returning, so no connection is shared between calls.
 */
public class Database {
    
    /**
     * Monitor that serializes the methods that save or delete assignments, so their existence
     * checks, writes, orphan collection and commits never interleave.
     */
    private final Object aedPersistenceLock = new Object();

    /**
     * Read inside the lock by the assignment save methods; when it is true they return FAILED or
     * false without opening a connection.
     */
    private volatile boolean aedSchemaFailed;
    
    /**
     * Returns null instead of a partial snapshot when any query fails, so callers must handle
     * null.
     */
    public AedDataSnapshot loadAedDataSnapshot(Collection<Channel> channels) {
        // A null collection loads every assignment. An empty collection loads none, because
        // `selectedChannels` stays empty and nothing matches it.
        boolean loadAllAssignments = channels == null;
        Set<AedChannelKey> selectedChannels = new HashSet<>();
        if (channels != null) {
            for (Channel channel : channels) {
                // Channels that yield no key are skipped and can never select an assignment.
                AedChannelKey key = AedChannelKey.from(channel);
                if (key != null) {
                    selectedChannels.add(key);
                }
            }
        }

        LinkedHashMap<AedChannelKey, AedChannelAssignment> assignments = new LinkedHashMap<>();
        LinkedHashMap<String, AedEvent> events = new LinkedHashMap<>();
        LinkedHashMap<String, BossLeague> leagues = new LinkedHashMap<>();
        LinkedHashMap<String, List<BossTeam>> teams = new LinkedHashMap<>();
        Instant createdAt = Instant.now();
        try {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                // All reads below happen in one repeatable-read transaction, so assignments,
                // events, leagues and teams come from one consistent view.
                con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                try (PreparedStatement stmt = con.prepareStatement(
                        "SELECT * FROM AED_CHANNEL_ASSIGNMENTS");
                    ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        AedChannelAssignment assignment = mapAedAssignment(rs);
                        AedChannelKey key = AedChannelKey.from(assignment);
                        // Filtering happens in Java after reading every row, so matching relies on
                        // `AedChannelKey` equality between channel-derived and assignment-derived
                        // keys.
                        if (loadAllAssignments || selectedChannels.contains(key)) {
                            assignments.put(key, assignment);
                        }
                    }
                }
                // Runs before the uid sets below are built, so any assignment it changes in the
                // map is reflected in the event, league and team lookups.
                recoverMissingTeamLeagues(con, assignments);
                Set<String> eventKeys = assignments.values().stream()
                        .map(AedChannelAssignment::eventKey)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // League uids of TEAM assignments are kept so their leagues and teams load even
                // when the assignment has no event key.
                Set<String> teamLeagueUids = assignments.values().stream()
                        .filter(assignment -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM)
                        .map(AedChannelAssignment::teamLeagueUid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // Unlike the league uids, blank team uids are dropped as well as nulls, so an
                // empty string never reaches the `IN` lists.
                Set<String> selectedTeamUids = assignments.values().stream()
                        .filter(assignment -> assignment.outcome() == AedChannelAssignment.Outcome.TEAM)
                        .map(AedChannelAssignment::teamUid)
                        .filter(uid -> uid != null && !uid.isBlank())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // The two clauses are joined with OR. With neither present no query runs, since a
                // bare `WHERE` would be invalid SQL.
                ArrayList<String> clauses = new ArrayList<>();
                if (!eventKeys.isEmpty()) {
                    clauses.add("event_key IN (" + getBossIdPlaceholders(eventKeys.size()) + ")");
                }
                if (!selectedTeamUids.isEmpty()) {
                    String placeholders = getBossIdPlaceholders(selectedTeamUids.size());
                    clauses.add("(origin = 'SPORTS_DATA' AND (home_team_uid IN (" + placeholders
                            + ") OR away_team_uid IN (" + placeholders + ")))");
                }
                if (!clauses.isEmpty()) {
                    String eventSql = "SELECT * FROM AED_EVENTS WHERE " + String.join(" OR ", clauses);
                    try (PreparedStatement stmt = con.prepareStatement(eventSql)) {
                        // Parameters are bound in clause order: event keys, then the team uids for
                        // `home_team_uid`, then the same uids again for `away_team_uid`. For
                        // example, 2 event keys and 3 team uids bind 2 + 3 + 3 = 8 parameters.
                        int index = 1;
                        for (String eventKey : eventKeys) {
                            stmt.setString(index++, eventKey);
                        }
                        for (String teamUid : selectedTeamUids) {
                            stmt.setString(index++, teamUid);
                        }
                        for (String teamUid : selectedTeamUids) {
                            stmt.setString(index++, teamUid);
                        }
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                AedEvent event = mapAedEvent(rs);
                                // Keyed by event key, so a row returned by both clauses is stored
                                // once.
                                events.put(event.eventKey(), event);
                            }
                        }
                    }
                }
                // An ESPN+ wrapper names its linked sports-data event through its series, city
                // and provider event id; fetch those linked rows directly.
                List<AedEvent> espnPlusWrappers = events.values().stream()
                        .filter(event -> "s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid()))
                        .filter(event -> event.series() != null && event.city() != null
                                && event.providerEventId() != null)
                        .toList();
                // Only wrappers already loaded by the previous query are followed. Linked events
                // are not searched for wrappers of their own.
                if (!espnPlusWrappers.isEmpty()) {
                    String linkedSql = "SELECT * FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND "
                            + String.join(" OR ", Collections.nCopies(espnPlusWrappers.size(),
                                    "(sport_uid = ? AND league_uid = ? AND (id = ? OR uid = ?))"));
                    try (PreparedStatement stmt = con.prepareStatement(linkedSql)) {
                        int index = 1;
                        // Each wrapper binds four parameters: `series` against `sport_uid`, `city`
                        // against `league_uid`, and the provider event id against both `id` and
                        // `uid`. Two wrappers therefore bind 8 parameters.
                        for (AedEvent wrapper : espnPlusWrappers) {
                            stmt.setString(index++, wrapper.series());
                            stmt.setString(index++, wrapper.city());
                            stmt.setString(index++, wrapper.providerEventId());
                            stmt.setString(index++, wrapper.providerEventId());
                        }
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                AedEvent event = mapAedEvent(rs);
                                // A linked event whose key is already present replaces the earlier
                                // copy in place, keeping its original insertion position.
                                events.put(event.eventKey(), event);
                            }
                        }
                    }
                }
                // Collects the sport uids of every loaded event that carries a listing. All
                // sports-data events with listing JSON in those sports are then added, not only
                // the ones tied to assignments.
                Set<String> listingOnlySportIds = events.values().stream()
                        .filter(event -> event.listing() != null)
                        .map(AedEvent::sportUid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                if (!listingOnlySportIds.isEmpty()) {
                    String listingSql = "SELECT * FROM AED_EVENTS WHERE origin='SPORTS_DATA' AND "
                            + "listing_json IS NOT NULL AND sport_uid IN ("
                            + getBossIdPlaceholders(listingOnlySportIds.size()) + ")";
                    try (PreparedStatement stmt = con.prepareStatement(listingSql)) {
                        int index = 1;
                        // The set's iteration order is unspecified, but the same set is iterated
                        // for binding, so placeholders and values still line up.
                        for (String sportUid : listingOnlySportIds) {
                            stmt.setString(index++, sportUid);
                        }
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                AedEvent event = mapAedEvent(rs);
                                events.put(event.eventKey(), event);
                            }
                        }
                    }
                }
                Set<String> leagueUids = events.values().stream()
                        .map(AedEvent::leagueUid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // The union means a league is loaded when either an event references it or a TEAM
                // assignment names it. `LinkedHashSet` drops duplicates between the two sources.
                leagueUids.addAll(teamLeagueUids);
                if (!leagueUids.isEmpty()) {
                    String leagueSql = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM BOSS_LEAGUES WHERE uid IN ("
                            + getBossIdPlaceholders(leagueUids.size()) + ")";
                    try (PreparedStatement stmt = con.prepareStatement(leagueSql)) {
                        // The league and team queries each build their own list from `leagueUids`,
                        // so both bind the same values in the same order.
                        setBossIdParameters(stmt, new ArrayList<>(leagueUids));
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                BossLeague league = new BossLeague(rs.getString("uid"), rs.getString("sport_uid"),
                                        rs.getString("name"), rs.getString("display_name"), rs.getString("abbreviation"),
                                        rs.getString("short_name"), new ArrayList<>(), new ArrayList<>());
                                leagues.put(league.uid(), league);
                            }
                        }
                    }
                    String teamSql = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, "
                            + "location, boss_logo, record, ap_rank FROM BOSS_TEAMS WHERE league_uid IN ("
                            + getBossIdPlaceholders(leagueUids.size()) + ")";
                    try (PreparedStatement stmt = con.prepareStatement(teamSql)) {
                        setBossIdParameters(stmt, new ArrayList<>(leagueUids));
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                BossTeam team = mapBossTeam(rs);
                                // Teams are grouped by league uid. A league with no team rows gets
                                // no entry in `teams` rather than an empty list.
                                teams.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                            }
                        }
                    }
                }
                // Ends the read transaction; nothing was written, so the commit only releases the
                // consistent view.
                con.commit();
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
        // `createdAt` is taken before any query, so the snapshot's timestamp never postdates the
        // data it holds.
        return new AedDataSnapshot(createdAt, assignments, events, leagues, teams);
    }    
    
    /**
     * SAVED means the row was committed. STALE_EVENT means the assignment's event key has no row
     * in `AED_EVENTS`. FAILED covers a null assignment, a failed schema and SQL errors.
     */
    public enum AedAssignmentSaveResult {
        SAVED,
        STALE_EVENT,
        FAILED
    }    
    
    /**
     * Collapses STALE_EVENT and FAILED into false for callers that only need success.
     */
    public boolean saveAedAssignment(AedChannelAssignment assignment) {
        return saveAedAssignmentResult(assignment) == AedAssignmentSaveResult.SAVED;
    }    
    
    public AedAssignmentSaveResult saveAedAssignmentResult(AedChannelAssignment assignment) {
        if (assignment == null) return AedAssignmentSaveResult.FAILED;
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return AedAssignmentSaveResult.FAILED;
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    // The existence check and the write share one transaction under the lock. An
                    // assignment with a null event key skips the check and is written as is.
                    if (assignment.eventKey() != null && !aedEventExists(con, assignment.eventKey())) {
                        rollbackQuietly(con);
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    writeAedAssignment(con, assignment);
                    con.commit();
                    // Reported only after commit, so listeners never see a change that could still
                    // roll back.
                    aedStateCommitted(true);
                    return AedAssignmentSaveResult.SAVED;
                } catch (SQLException e) {
                    rollbackQuietly(con);
                    // Check whether the referenced event is gone before reporting a failure.
                    if (assignment.eventKey() != null && !aedEventExists(con, assignment.eventKey())) {
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    errorHandler(e);
                    return AedAssignmentSaveResult.FAILED;
                }
            } catch (SQLException e) {
                errorHandler(e);
                return AedAssignmentSaveResult.FAILED;
            }
        }
    }    
    
    /**
     * True as soon as one matching row exists; the row content is ignored.
     */
    private boolean aedEventExists(Connection con, String eventKey) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement("SELECT 1 FROM AED_EVENTS WHERE event_key = ?")) {
            stmt.setString(1, eventKey);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }    
    
    private void logStaleAedAssignment(AedChannelAssignment assignment) {
        // Logging is skipped when no main logger is available; the stale result is returned either
        // way.
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED assignment references a missing event | eventKey=" + assignment.eventKey()
                    + " | sourceId=" + assignment.sourceId() + " | channelType=" + assignment.channelType()
                    + " | channelKey=" + assignment.channelKey(), LogLevel.INFO);
        }
    }    
    
    /**
     * Upserts on the key columns `source_id`, `channel_type` and `channel_key`: a row with the
     * same three values is overwritten in full, otherwise a new one is inserted. `outcome()` is
     * stored by enum name, so a null outcome throws `NullPointerException` before any SQL runs.
     */
    private void writeAedAssignment(Connection con, AedChannelAssignment assignment) throws SQLException {
        String sql = "MERGE INTO AED_CHANNEL_ASSIGNMENTS "
                + "(source_id, channel_type, channel_key, channel_cuid, requested_aed_id, effective_aed_id, lookup_fingerprint, "
                + "matched_lookup_name, parsed_titles, matching_config_fingerprint, outcome, event_key, team_uid, "
                + "team_league_uid, refresh_requested, outcome_reason, scanned_at) "
                + "KEY(source_id, channel_type, channel_key) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, assignment.sourceId());
            stmt.setString(2, assignment.channelType());
            stmt.setString(3, assignment.channelKey());
            stmt.setString(4, assignment.channelCuid());
            stmt.setString(5, assignment.requestedAedId());
            stmt.setString(6, assignment.effectiveAedId());
            stmt.setString(7, assignment.lookupFingerprint());
            stmt.setString(8, assignment.matchedLookupName());
            stmt.setString(9, assignment.parsedTitles());
            stmt.setString(10, assignment.matchingConfigFingerprint());
            stmt.setString(11, assignment.outcome().name());
            stmt.setString(12, assignment.eventKey());
            stmt.setString(13, assignment.teamUid());
            stmt.setString(14, assignment.teamLeagueUid());
            stmt.setBoolean(15, assignment.refreshRequested());
            stmt.setString(16, assignment.outcomeReason());
            stmt.setLong(17, assignment.scannedAt());
            stmt.executeUpdate();
            // Runs on the caller's connection inside its transaction, so any orphan collection
            // commits or rolls back together with the assignment write.
            collectAedOrphansUnlessBatched(con);
        }
    }    
    
    public String saveRegexAedEvent(Channel channel, BossEvent event, boolean explicitDate, String lookupName) {
        // Events whose start time yields no epoch return null before a connection is opened. This
        // keeps the `requireNonNull` in `writeRegexAedEvent` from failing on this path.
        if (event == null || getBossEventStartTimeEpoch(event.startTime()) == null) return null;
        try (Connection con = getConnection()) {
            String eventKey = writeRegexAedEvent(con, event, explicitDate, lookupName);
            // Runs outside `aedPersistenceLock` with the connection's default commit mode. The
            // resolution cache is invalidated only after the insert returns without error.
            AedResolutionContext.invalidateCache();
            return eventKey;
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }    
    
    /**
     * The factory receives the freshly generated event key and must return the assignment that
     * references it.
     */
    public boolean saveRegexAedAssignment(BossEvent event, boolean explicitDate, String lookupName,
            Function<String, AedChannelAssignment> assignmentFactory) {
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return false;
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    // Here the start-time epoch is not pre-checked. A null epoch makes
                    // `requireNonNull` throw inside this block, which rolls back and then
                    // propagates to the caller, because only `SQLException` is caught outside.
                    String eventKey = writeRegexAedEvent(con, event, explicitDate, lookupName);
                    // The event and the assignment pointing at it are committed together.
                    writeAedAssignment(con, assignmentFactory.apply(eventKey));
                    con.commit();
                    aedStateCommitted(true);
                    return true;
                } catch (SQLException | RuntimeException e) {
                    // A failure in `rollback` itself is also a `SQLException`, which the outer
                    // catch reports before returning false.
                    con.rollback();
                    throw e;
                }
            } catch (SQLException e) { errorHandler(e); }
            return false;
        }
    }    
    
    private String writeRegexAedEvent(Connection con, BossEvent event, boolean explicitDate, String lookupName)
            throws SQLException {
        // Checked before the key is generated or any SQL runs.
        requireAedSchemaAvailable();
        // A random UUID makes every call insert a new row, never update one. The same key is also
        // stored as the `uid` column.
        String eventKey = "regex:" + UUID.randomUUID();
        String sql = "INSERT INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time, "
                + "start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, "
                + "vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, "
                + "regex_explicit_date, regex_lookup_name, last_seen_refresh, updated_at) VALUES "
                + "(?, 'REGEX', ?, ?, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            // `last_seen_refresh` and `updated_at` both receive this one timestamp.
            long now = System.currentTimeMillis();
            stmt.setString(1, eventKey);
            stmt.setString(2, eventKey);
            stmt.setString(3, event.id());
            stmt.setString(4, event.startTime());
            stmt.setLong(5, Objects.requireNonNull(getBossEventStartTimeEpoch(event.startTime())));
            stmt.setString(6, event.name());
            stmt.setString(7, event.shortName());
            stmt.setString(8, event.arena());
            stmt.setString(9, event.city());
            stmt.setString(10, event.state());
            stmt.setString(11, event.series());
            stmt.setString(12, event.summary());
            stmt.setString(13, event.americanLogo());
            stmt.setString(14, event.vsLogo());
            stmt.setString(15, event.homeTeam());
            stmt.setString(16, event.homeWinProb());
            stmt.setString(17, event.homeOdds());
            stmt.setString(18, event.awayTeam());
            stmt.setString(19, event.awayWinProb());
            stmt.setString(20, event.awayOdds());
            stmt.setBoolean(21, explicitDate);
            stmt.setString(22, lookupName);
            stmt.setLong(23, now);
            stmt.setLong(24, now);
            stmt.executeUpdate();
            return eventKey;
        }
    }    
    
    public void deleteAedAssignment(Channel channel) {
        // Only LIVE channels with a type and channel key are touched; any other channel returns
        // without opening a connection.
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try (PreparedStatement stmt = con.prepareStatement(
                        "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
                    setAedChannelIdentity(stmt, channel);
                    boolean changed = stmt.executeUpdate() > 0;
                    // Orphan collection runs before commit and only when a row was actually
                    // deleted, so a no-op delete costs one statement.
                    if (changed) collectAedOrphansUnlessBatched(con);
                    con.commit();
                    // A delete that matched nothing commits an empty transaction and sends no
                    // notification.
                    if (changed) aedStateCommitted(true);
                } catch (SQLException e) { rollbackQuietly(con); errorHandler(e); }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }    
    
    public void clearAedState(Channel channel) {
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    // Removes both the assignment and any pending refresh request for the channel
                    // in one transaction.
                    AedDeletion deletion = deleteAedState(con, channel);
                    con.commit();
                    // Passes `orphansPossible`, so deleting only a refresh request reports a
                    // change without implying events may have been orphaned.
                    if (deletion.changed()) aedStateCommitted(deletion.orphansPossible());
                } catch (SQLException e) { rollbackQuietly(con); errorHandler(e); }
            } catch (SQLException e) { errorHandler(e); }
        }
    }    
    
    /**
     * Both checks are needed: `hasAedChannelIdentity` guards against nulls before `getType()` is
     * compared with LIVE.
     */
    private boolean isLiveAedIdentity(Channel channel) {
        return hasAedChannelIdentity(channel) && channel.getType() == Category.Type.LIVE;
    }    
    
    private record AedDeletion(boolean changed, boolean orphansPossible) {
    }    
    
    private AedDeletion deleteAedState(Connection con, Channel channel) throws SQLException {
        try (PreparedStatement assignment = con.prepareStatement(
                "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?");
                PreparedStatement request = con.prepareStatement(
                "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            setAedChannelIdentity(assignment, channel);
            // Both statements bind the same three identity parameters, so they always target the
            // same channel.
            int assignmentDeleted = assignment.executeUpdate();
            setAedChannelIdentity(request, channel);
            int requestDeleted = request.executeUpdate();
            // Only a deleted assignment can leave orphaned events behind.
            if (assignmentDeleted > 0) collectAedOrphansUnlessBatched(con);
            // Example: 0 assignments and 1 request deleted gives `changed` true and
            // `orphansPossible` false. 0 and 0 gives both false.
            return new AedDeletion(assignmentDeleted + requestDeleted > 0, assignmentDeleted > 0);
        }
    }    
    
    /**
     * The table name is built from the numeric source id, so source 3 reads `CHANNELS3`. `FOR
     * UPDATE` locks the matched row until the caller's transaction ends. A missing row, or one
     * whose `epgid` differs from -100, yields false.
     */
    private boolean persistedChannelUsesDummy(Connection con, Channel channel, String expectedCategoryId)
            throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(
                "SELECT epgid FROM CHANNELS" + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ? FOR UPDATE")) {
            stmt.setString(1, channel.getChannelKey());
            stmt.setString(2, channel.getType().name());
            stmt.setString(3, expectedCategoryId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) == -100;
            }
        }
    }    
    
    /**
     * Any stored success time above zero counts as fresh. A missing row or a read error gives 0,
     * so the result is false.
     */
    public boolean hasFreshAedDataset() {
        return getAedDatasetLastSuccessAt() > 0;
    }    
    
    public long getAedDatasetLastSuccessAt() {
        try (Connection con = getConnection()) {
            return getAedDatasetLastSuccessAt(con);
        } catch (SQLException e) {
            errorHandler(e);
        }
        return 0;
    }    
    
    /**
     * The state table is read as a single row with `singleton_id` 1. When that row is absent the
     * result is 0, the same as "never succeeded".
     */
    private long getAedDatasetLastSuccessAt(Connection con) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(
                "SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1");
                ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }    
    
    public int getAedAssignmentMigrationVersion() {
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(
                        "SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1");
                ResultSet rs = stmt.executeQuery()) {
            // Returns 0 both when the singleton row is missing and, via the catch, when the query
            // fails, so callers cannot tell these apart.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) { errorHandler(e); }
        return 0;
    }

    public void setAedAssignmentMigrationVersion(int version) {
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(
                        "UPDATE AED_DATASET_STATE SET migration_version = ? WHERE singleton_id = 1")) {
            stmt.setInt(1, version);
            stmt.executeUpdate();
        } catch (SQLException e) { errorHandler(e); }
    }

    private boolean hasAedChannelIdentity(Channel channel) {
        // The int source id is not checked; only the type and channel key must be non-null.
        return channel != null && channel.getType() != null && channel.getChannelKey() != null;
    }

    /**
     * Fills parameters 1 to 3 in the order `source_id`, `channel_type`, `channel_key`. Every
     * statement passed here must list its conditions in that same order, and the type is matched
     * by enum name.
     */
    private void setAedChannelIdentity(PreparedStatement stmt, Channel channel) throws SQLException {
        stmt.setInt(1, channel.getSourceId());
        stmt.setString(2, channel.getType().name());
        stmt.setString(3, channel.getChannelKey());
    }
}
