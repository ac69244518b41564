/*
 * Persists and reads the application's sports reference data and event records through JDBC, and
 * upgrades the per-layout and per-source tables. The schema methods walk the LAYOUTS table or the
 * source list and call updateTable once per column of each id-suffixed table. The main write path
 * runs from refreshBossSportsData or refreshBossSportsV2 into replaceBossSportsDataOnce. That
 * method holds aedPersistenceLock, batches MERGE upserts for sports, leagues, teams and events,
 * can rebuild listing participants and other events, expires old events, records the refresh time,
 * commits, and only then invalidates the AedResolutionContext cache. Read methods open a
 * connection per query and attach teams to leagues in a second, grouped lookup.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossSportsDataset;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.epg.events.SportsListing;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Source;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public method gets its own connection from getConnection, and no connection is held between
 * calls.
 */
public class Database {
    /**
     * Serialises the methods in this instance that write AED event rows, refresh and expiry, so a
     * cleanup cannot run between the statements of a refresh transaction; it has no effect across
     * separate Database instances.
     */
    private final Object aedPersistenceLock = new Object();

    /**
     * Pairs an event's stored content fingerprint with the time that fingerprint last changed. It
     * is loaded per event key before a refresh and passed to insertBossEvent with each event.
     */
    private record EventContentVersion(String fingerprint, long changedAt) {}

    /**
     * Reads every layout id from LAYOUTS and, for each one, makes sure the layout's tables exist
     * before calling updateTable with a column name, an SQL type and a default expression.
     * Defaults are SQL literal text, so string defaults carry their own quotes ("''" or
     * "'NAMED_UNIVERSAL'"), and null passes no default. An SQLException while reading layouts goes
     * to errorHandler and stops work on the remaining layouts.
     */
    public void updateLayoutGroupTablesSchema() {
        String query = "SELECT layoutid FROM LAYOUTS";
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             ResultSet rs = preparedStatement.executeQuery()) {
            while (rs.next()) {
                // Only the id is used here; the empty name just builds a Layout that
                // ensureLayoutTables and getLayoutId can take.
                Layout layout = new Layout(rs.getInt("layoutid"), "");
                // Runs before the column updates so the tables exist when their columns are
                // touched; for layout id 7 the names become LAYOUTGROUPS7 and LAYOUTCHANNELS7.
                ensureLayoutTables(layout);
                String tablename = "LAYOUTGROUPS" + layout.getLayoutId();
                updateTable(tablename, "endedeventslast", "BOOLEAN", "true");
                updateTable(tablename, "teamchannelsasevents", "BOOLEAN", "false");
                updateTable(tablename, "sportsnameprefix", "VARCHAR", "''");
                updateTable(tablename, "sportspadding", "INT", "2");
                updateTable(tablename, "sportslogoset", "VARCHAR", "''");
                updateTable(tablename, "sportslogotemplate", "VARCHAR", "''");
                updateTable(tablename, "overrideaedname", "BOOLEAN", "false");
                updateTable(tablename, "overrideaedlogo", "BOOLEAN", "false");
                updateTable(tablename, "excludelinearchannels", "BOOLEAN", "false");
                updateTable(tablename, "sportsexclusionsenabled", "BOOLEAN", "false");
                updateTable(tablename, "sportsexclusions", "VARCHAR", "''");
                updateTable(tablename, "ignoreemptygrouphealth", "BOOLEAN", "false");
                updateTable(tablename, "ignoremissingepgmappinghealth", "BOOLEAN", "false");
                updateTable(tablename, "ignoremissinglogoshealth", "BOOLEAN", "false");
                String channelsTableName = "LAYOUTCHANNELS" + layout.getLayoutId();
                // streampriority is applied to both the groups table and the channels table, with
                // no default in either.
                updateTable(tablename, "streampriority", "INT", null);
                updateTable(channelsTableName, "streampriority", "INT", null);
                updateTable(channelsTableName, "namemode", "VARCHAR", "'NAMED_UNIVERSAL'");
                updateTable(channelsTableName, "customname", "VARCHAR", null);
                updateTable(channelsTableName, "ignorecustompresentation", "BOOLEAN", "FALSE");
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Creates the groups table first and then the channels table for the same layout; both helpers
     * take the layout as their only input.
     */
    public void ensureLayoutTables(Layout layout) {
        createLayoutGroupsTable(layout);
        createLayoutChannelsTable(layout);
    }

    /**
     * Applies the same per-column pattern as the layout upgrade to each source's channel table,
     * for example CHANNELS3 for source id 3.
     */
    public void updateChannelsTablesSchema() {
        ArrayList<Source> sources = getSources();
        for (Source source : sources) {
            String tableName = "CHANNELS" + source.getSourceId();
            updateTable(tableName, "aedneedsrefresh", "BOOLEAN", "false");
            // Unlike the other numeric or flag columns here, aedNumber defaults to -1 rather than
            // false or no default.
            updateTable(tableName, "aedNumber", "INTEGER", "-1");
            updateTable(tableName, "staleeventname", "BOOLEAN", "false");
            updateTable(tableName, "sxmtype", "VARCHAR", null);
            updateTable(tableName, "aedlookupchannelname", "VARCHAR", null);
            updateTable(tableName, "lastaedregexexplicitdate", "BOOLEAN", "false");
        }
    }

    /**
     * Creates the sports tables and the AED assignment tables on one connection with auto-commit
     * off, so both sets are committed together. An SQLException skips the commit and goes to
     * errorHandler.
     */
    public void createBossSportsTables() {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            conn.setAutoCommit(false);
            ensureBossSportsTables(conn, stmt);
            ensureAedAssignmentTables(stmt);
            conn.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Index creation is committed in its own transaction, separate from createBossSportsTables, so
     * it can be called once those tables exist.
     */
    public void createBossSportsIndexes() {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            conn.setAutoCommit(false);
            ensureBossSportsIndexes(stmt);
            conn.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Makes sure the schema exists, clears the data through the connection-taking overload,
     * commits, and only then invalidates the resolution cache. It returns false on SQLException.
     * Unlike refresh and cleanup, it does not take aedPersistenceLock.
     */
    public boolean clearBossSportsData() {
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            ensureBossSportsSchema(conn);
            clearBossSportsData(conn);
            conn.commit();
            AedResolutionContext.invalidateCache();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    /**
     * Expires AED events against the current wall-clock time while holding aedPersistenceLock, so
     * it waits for any running refresh in this instance. It returns true after the commit and
     * false after errorHandler.
     */
    public boolean cleanupExpiredAedEvents() {
        synchronized (aedPersistenceLock) {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                ensureBossSportsSchema(conn);
                expireAedEvents(conn, System.currentTimeMillis());
                conn.commit();
                return true;
            } catch (SQLException e) {
                errorHandler(e);
                return false;
            }
        }
    }

    /**
     * Retries the refresh up to three times. A failure that isRetryableBossSportsWriteError
     * rejects, or any failure on attempt 3, is reported and yields false; otherwise it sleeps and
     * tries again. Each attempt is one transaction that rolls back on error, so a retry starts
     * from committed state. A null or empty list returns false without touching the database.
     */
    public boolean refreshBossSportsData(List<BossSport> sport) {
        if (sport == null || sport.isEmpty()) {
            return false;
        }

        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                boolean replaced = replaceBossSportsDataOnce(sport);
                // The team cache is cleared only after a refresh commits, and only when a matcher
                // service is registered.
                if (replaced && IPTVBoss.getMatcherService() != null) {
                    IPTVBoss.getMatcherService().clearTeamCache();
                }
                return replaced;
            } catch (SQLException e) {
                if (!isRetryableBossSportsWriteError(e) || attempt == 3) {
                    errorHandler(e);
                    return false;
                }
                sleepBeforeBossSportsRetry();
            }
        }

        // The loop returns on success or on the third failure, so this line only satisfies the
        // method's return type.
        return false;
    }

    /**
     * Delegates straight to refreshBossSportsData, so existing callers get the same retries and
     * cache clearing.
     */
    @Deprecated
    public boolean replaceBossSportsData(List<BossSport> sport) {
        return refreshBossSportsData(sport);
    }

    /** Refreshes the sports data together with the dataset's listing participants and other events in one transaction. */
    public boolean refreshBossSportsV2(BossSportsDataset dataset) {
        // dataset must be non-null because toSports is called on it. There is no retry loop and no
        // matcher team-cache clearing here, unlike refreshBossSportsData.
        List<BossSport> sport = dataset.toSports();
        try {
            return replaceBossSportsDataOnce(sport, dataset);
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    /**
     * Passes a null dataset, which skips the participant rebuild, the other-event rebuild and the
     * listing update pass.
     */
    private boolean replaceBossSportsDataOnce(List<BossSport> sport) throws SQLException {
        return replaceBossSportsDataOnce(sport, null);
    }

    /**
     * Runs the whole refresh as one transaction under aedPersistenceLock: upsert batches, the
     * optional dataset tables, expiry and the dataset state row all commit together or roll back
     * together.
     */
    private boolean replaceBossSportsDataOnce(List<BossSport> sport, BossSportsDataset dataset) throws SQLException {
        synchronized (aedPersistenceLock) {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                try {
                    ensureBossSportsSchema(conn);
                    // Keeps each refresh timestamp strictly above the last successful one, even if
                    // the clock went backwards. If the last success was 1000 and the clock reads
                    // 900, this refresh uses 1001, so rows stamped by earlier refreshes always
                    // compare as older.
                    long refreshTimestamp = Math.max(System.currentTimeMillis(), getAedDatasetLastSuccessAt(conn) + 1L);

                    // MERGE ... KEY makes each statement an upsert on its key columns, so
                    // repeating a refresh updates rows instead of duplicating them. Teams are
                    // keyed on uid plus league_uid, so one team uid can appear under several
                    // leagues. Every event row is written with origin 'SPORTS_DATA',
                    // regex_explicit_date false and a null regex_lookup_name.
                    try (PreparedStatement sportStatement = conn.prepareStatement("MERGE INTO BOSS_SPORTS (uid, name) KEY(uid) VALUES (?, ?)");
                         PreparedStatement leagueStatement = conn.prepareStatement("MERGE INTO BOSS_LEAGUES (uid, sport_uid, name, display_name, abbreviation, short_name) KEY(uid) VALUES (?, ?, ?, ?, ?, ?)");
                         PreparedStatement teamStatement = conn.prepareStatement("MERGE INTO BOSS_TEAMS (uid, sport_uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record, ap_rank) KEY(uid, league_uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                         PreparedStatement eventStatement = conn.prepareStatement("MERGE INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, regex_explicit_date, regex_lookup_name, first_seen_at, last_seen_refresh, updated_at, content_fingerprint, content_changed_at, listing_json) KEY(event_key) VALUES (?, 'SPORTS_DATA', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false, null, ?, ?, ?, ?, ?, ?)")) {
                        // Both maps are read before any event is merged, so they hold the values
                        // from before this refresh.
                        Map<String, Long> existingEventFirstSeen = loadSportsEventFirstSeen(conn);
                        Map<String, EventContentVersion> existingContentVersions = loadSportsEventContentVersions(conn);
                        // These sets dedupe within one refresh: the first entry with a given uid
                        // is batched and later ones are skipped. A league listed under two sports
                        // therefore keeps the sport uid from its first occurrence.
                        HashSet<String> seenSports = new HashSet<>();
                        HashSet<String> seenLeagues = new HashSet<>();
                        HashSet<String> seenTeams = new HashSet<>();
                        HashSet<String> seenEvents = new HashSet<>();

                        for (BossSport bossSport : sport) {
                            // Entries with a null or empty uid are skipped at every level rather
                            // than failing the refresh.
                            if (bossSport == null || bossSport.uid() == null || bossSport.uid().isEmpty()) {
                                continue;
                            }
                            if (seenSports.add(bossSport.uid())) {
                                insertBossSport(sportStatement, bossSport);
                            }
                            if (bossSport.leagues() == null || bossSport.leagues().isEmpty()) {
                                continue;
                            }

                            for (BossLeague bossLeague : bossSport.leagues()) {
                                if (bossLeague == null || bossLeague.uid() == null || bossLeague.uid().isEmpty()) {
                                    continue;
                                }

                                // The sport uid chosen here is the one stored with the league and
                                // passed on to its teams and events.
                                String sportUid = getLeagueSportUid(bossSport, bossLeague);
                                if (seenLeagues.add(bossLeague.uid())) {
                                    insertBossLeague(leagueStatement, sportUid, bossLeague);
                                }

                                if (bossLeague.teams() != null) {
                                    for (BossTeam bossTeam : bossLeague.teams()) {
                                        if (bossTeam == null || bossTeam.uid() == null || bossTeam.uid().isEmpty()) {
                                            continue;
                                        }
                                        // Team dedupe uses a key built from team uid and league
                                        // uid, matching the two-column MERGE key.
                                        String teamKey = getBossTeamKey(bossTeam.uid(), bossLeague.uid());
                                        if (seenTeams.add(teamKey)) {
                                            insertBossTeam(teamStatement, sportUid, bossLeague.uid(), bossTeam);
                                        }
                                    }
                                }

                                if (bossLeague.events() != null) {
                                    for (BossEvent bossEvent : bossLeague.events()) {
                                        if (bossEvent == null || bossEvent.uid() == null || bossEvent.uid().isEmpty()) {
                                            continue;
                                        }
                                        // A new event gets refreshTimestamp as its first-seen
                                        // time, while an existing one keeps its stored value. The
                                        // previous content version is passed along, null when the
                                        // event has none stored.
                                        if (seenEvents.add(bossEvent.uid())) {
                                            insertBossEvent(eventStatement, sportUid, bossLeague.uid(),
                                                    bossEvent,
                                                    existingEventFirstSeen.getOrDefault(sportsEventKey(bossEvent.uid()), refreshTimestamp),
                                                    refreshTimestamp,
                                                    existingContentVersions.get(sportsEventKey(bossEvent.uid())));
                                        }
                                    }
                                }
                            }
                        }

                        // Batches run in parent order: sports, leagues, teams, then events.
                        sportStatement.executeBatch();
                        leagueStatement.executeBatch();
                        teamStatement.executeBatch();
                        eventStatement.executeBatch();
                    }

                    // Participants and other events are replaced wholesale: both tables are
                    // emptied and refilled from this dataset inside the same transaction.
                    if (dataset != null) {
                        try (Statement clear = conn.createStatement()) {
                            clear.executeUpdate("DELETE FROM BOSS_OTHER_EVENTS");
                            clear.executeUpdate("DELETE FROM BOSS_LISTING_PARTICIPANTS");
                        }
                        try (PreparedStatement p = conn.prepareStatement(
                                "INSERT INTO BOSS_LISTING_PARTICIPANTS (event_key, participant_uid, side) VALUES (?, ?, ?)")) {
                            for (BossSport sport0 : sport) {
                                for (BossLeague league0 : sport0.leagues() == null ? List.<BossLeague>of() : sport0.leagues()) {
                                    for (BossEvent event : league0.events() == null ? List.<BossEvent>of() : league0.events()) {
                                        // Events without a listing or a start time add no
                                        // participants, and participants without a uid are
                                        // skipped.
                                        if (event.listing() == null || event.startTime() == null) {
                                            continue;
                                        }
                                        for (SportsListing.Participant participant : event.listing().participants()) {
                                            if (participant.uid() == null) {
                                                continue;
                                            }
                                            // The participant row uses the same sportsEventKey
                                            // value as the event's AED_EVENTS row.
                                            p.setString(1, sportsEventKey(event.uid()));
                                            p.setString(2, participant.uid());
                                            p.setInt(3, participant.side());
                                            p.addBatch();
                                        }
                                    }
                                }
                            }
                            p.executeBatch();
                        }
                        try (PreparedStatement p = conn.prepareStatement(
                                "INSERT INTO BOSS_OTHER_EVENTS (uid, league_uid, event_type, payload) VALUES (?, ?, ?, ?)")) {
                            // Other events are stored as one JSON payload per row, keyed by event
                            // uid and league uid, without dedupe.
                            for (BossSportsDataset.OtherSport sport0 : dataset.otherSports()) {
                                for (BossSportsDataset.OtherLeague league0 : sport0.leagues() == null ? List.<BossSportsDataset.OtherLeague>of() : sport0.leagues()) {
                                    for (BossSportsDataset.OtherEvent event : league0.events() == null ? List.<BossSportsDataset.OtherEvent>of() : league0.events()) {
                                        p.setString(1, event.uid());
                                        p.setString(2, league0.uid());
                                        p.setString(3, event.type());
                                        p.setString(4, sportsJson(event));
                                        p.addBatch();
                                    }
                                }
                            }
                            p.executeBatch();
                        }
                        // Selects rows that carry a listing and whose last_seen_refresh is older
                        // than this refresh. Each listing is rewritten as a copy with its sixth
                        // SportsListing field set to true, and content_changed_at is set to
                        // refreshTimestamp.
                        try (PreparedStatement p = conn.prepareStatement(
                                "SELECT event_key, listing_json FROM AED_EVENTS WHERE listing_json IS NOT NULL AND last_seen_refresh < ?");
                             PreparedStatement u = conn.prepareStatement(
                                     "UPDATE AED_EVENTS SET listing_json=?, content_changed_at=? WHERE event_key=?")) {
                            p.setLong(1, refreshTimestamp);
                            try (ResultSet rs = p.executeQuery()) {
                                while (rs.next()) {
                                    // The stored JSON is read back through readListing and written
                                    // again with sportsJson, so the two must stay compatible.
                                    SportsListing old = readListing(rs.getString("listing_json"));
                                    SportsListing retired = new SportsListing(old.kind(), old.parentUid(),
                                            old.sportName(), old.endTime(), old.status(), true,
                                            old.withdrawn(), old.participants(), old.fields(), old.artwork());
                                    u.setString(1, sportsJson(retired));
                                    u.setLong(2, refreshTimestamp);
                                    u.setString(3, rs.getString("event_key"));
                                    u.addBatch();
                                }
                            }
                            u.executeBatch();
                        }
                    }
                    // Expiry uses the current clock rather than refreshTimestamp. The dataset
                    // state then records refreshTimestamp, which the next refresh must exceed.
                    expireAedEvents(conn, System.currentTimeMillis());
                    updateAedDatasetState(conn, refreshTimestamp);
                    conn.commit();
                    // Invalidation happens only after the commit succeeds. A failure rolls back
                    // and rethrows without invalidating.
                    AedResolutionContext.invalidateCache();
                    return true;
                } catch (SQLException e) {
                    // Undoes every batch and statement of this attempt, then rethrows so
                    // refreshBossSportsData can decide whether to retry.
                    rollbackQuietly(conn);
                    throw e;
                }
            }
        }
    }

    /**
     * Returns every sport sorted by name, each with an empty league list. On SQLException it
     * returns whatever rows were read before the error.
     */
    public List<BossSport> getBossSports() {
        List<BossSport> bossSports = new ArrayList<>();
        String query = "SELECT uid, name FROM BOSS_SPORTS ORDER BY name";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             ResultSet rs = preparedStatement.executeQuery()) {
            while (rs.next()) {
                bossSports.add(new BossSport(rs.getString("uid"),
                        rs.getString("name"),
                        new ArrayList<>()));
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return bossSports;
    }

    /**
     * Returns null for a null or empty uid, a missing row or an SQL error. Otherwise it builds the
     * sport with the leagues returned by getBossLeaguesForSport.
     */
    public BossSport getBossSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, name FROM BOSS_SPORTS WHERE uid = ?";
        String uid;
        String name;
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, sportUid);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                uid = rs.getString("uid");
                name = rs.getString("name");
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }

        // Leagues are loaded after the sport's connection is closed
        return new BossSport(uid, name, getBossLeaguesForSport(sportUid));
    }

    /**
     * Reads the sport's leagues ordered by name, then fetches the teams for all of them in one
     * grouped lookup and attaches them with populateLeagueTeams. A read error returns an empty
     * list.
     */
    public List<BossLeague> getBossLeaguesForSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return new ArrayList<>();
        }

        List<BossLeague> leagues = new ArrayList<>();
        List<String> leagueUids = new ArrayList<>();
        String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM BOSS_LEAGUES WHERE sport_uid = ? ORDER BY name";
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, sportUid);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    leagueUids.add(rs.getString("uid"));
                    leagues.add(new BossLeague(rs.getString("uid"),
                            rs.getString("sport_uid"),
                            rs.getString("name"),
                            rs.getString("display_name"),
                            rs.getString("abbreviation"),
                            rs.getString("short_name"),
                            new ArrayList<>(),
                            new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }

        // The team lookup runs after the league connection is closed, with the uids collected in
        // row order.
        Map<String, List<BossTeam>> teamsByLeagueUid = getBossTeamsByLeagueIds(leagueUids);
        return populateLeagueTeams(leagues, teamsByLeagueUid);
    }

    /**
     * Normalizes the requested ids and returns leagues in that normalized order rather than
     * database order. Ids with no row are dropped, and leagues without teams get an empty list; a
     * request for [b, a, missing] yields leagues b and a, in that order.
     */
    public List<BossLeague> getBossLeaguesByIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }

        LinkedHashMap<String, BossLeague> leaguesByUid = new LinkedHashMap<>();
        // The IN list is sized by getBossIdPlaceholders to the id count, and setBossIdParameters
        // binds the ids in the same order.
        String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM BOSS_LEAGUES WHERE uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ")";
        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    leaguesByUid.put(rs.getString("uid"), new BossLeague(rs.getString("uid"),
                            rs.getString("sport_uid"),
                            rs.getString("name"),
                            rs.getString("display_name"),
                            rs.getString("abbreviation"),
                            rs.getString("short_name"),
                            new ArrayList<>(),
                            new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }

        Map<String, List<BossTeam>> teamsByLeagueUid = getBossTeamsByLeagueIds(orderedLeagueUids);
        ArrayList<BossLeague> leagues = new ArrayList<>();
        for (String leagueUid : orderedLeagueUids) {
            BossLeague league = leaguesByUid.get(leagueUid);
            if (league != null) {
                leagues.add(copyLeagueWithTeams(league, teamsByLeagueUid.getOrDefault(leagueUid, new ArrayList<>())));
            }
        }

        return leagues;
    }

    /**
     * Does the same lookup as getBossLeaguesByIds but sends failures to handleStrictReadFailure
     * and returns an unmodifiable list; an empty request returns List.of().
     */
    public List<BossLeague> getBossLeaguesByIdsStrict(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return List.of();
        }

        try (Connection conn = getConnection()) {
            LinkedHashMap<String, BossLeague> leaguesByUid = new LinkedHashMap<>();
            String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name "
                    + "FROM BOSS_LEAGUES WHERE uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ")";
            try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
                setBossIdParameters(preparedStatement, orderedLeagueUids);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        leaguesByUid.put(rs.getString("uid"), new BossLeague(rs.getString("uid"),
                                rs.getString("sport_uid"),
                                rs.getString("name"),
                                rs.getString("display_name"),
                                rs.getString("abbreviation"),
                                rs.getString("short_name"),
                                new ArrayList<>(),
                                new ArrayList<>()));
                    }
                }
            }

            // Teams are fetched through getBossTeamsByLeagueIds, not through the open conn, and
            // only the league query is covered by this catch.
            Map<String, List<BossTeam>> teamsByLeagueUid = getBossTeamsByLeagueIds(orderedLeagueUids);
            ArrayList<BossLeague> leagues = new ArrayList<>();
            for (String leagueUid : orderedLeagueUids) {
                BossLeague league = leaguesByUid.get(leagueUid);
                if (league != null) {
                    leagues.add(copyLeagueWithTeams(league, teamsByLeagueUid.getOrDefault(leagueUid, new ArrayList<>())));
                }
            }
            // List.copyOf returns an unmodifiable copy, so callers cannot change the strict
            // result.
            return List.copyOf(leagues);
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return List.of();
        }
    }

    /**
     * Wraps the batch lookup for a single id and returns null when it finds nothing.
     */
    public BossLeague getBossLeague(String leagueUid) {
        List<BossLeague> leagues = getBossLeaguesByIds(List.of(leagueUid));
        if (leagues.isEmpty()) {
            return null;
        }
        return leagues.getFirst();
    }

    /**
     * Looks a team up by the pair league uid and team uid, matching the key used when teams are
     * merged. Returns null for blank arguments, no row or an SQL error. sport_uid is not selected,
     * so mapBossTeam works from the listed columns only.
     */
    public BossTeam getBossTeam(String leagueUid, String teamUid) {
        if (leagueUid == null || leagueUid.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record, ap_rank FROM BOSS_TEAMS WHERE league_uid = ? AND uid = ?";
        try (Connection conn = getConnection()) {
            try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
                preparedStatement.setString(1, leagueUid);
                preparedStatement.setString(2, teamUid);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        return mapBossTeam(rs);
                    }
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return null;
    }
}
