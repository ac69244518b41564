/*
 * Reads and writes the application's relational store through JDBC. It creates and migrates the
 * custom EPG source table, loads rows from the per-source CHANNELS<sourceId> tables into Channel
 * objects, and maps result-set rows for sports teams, events and event-to-channel assignments into
 * their record types. Each public method opens its own connection via getConnection and closes it
 * with try-with-resources, so no connection is held between calls. AED event maintenance runs two
 * ordered statements on a connection supplied by the caller, and a separate helper stamps the
 * dataset's last success time.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Its only instance state is the JSON mapper, so callers can share one Database across calls.
 */
public class Database {
    /**
     * Reused by every channel load to turn the episodes JSON column into a list of
     * Channel.Episode, instead of building a new mapper for each row.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Builds a new list in input order, with each league copied and given the teams grouped under
     * its uid. A league with no map entry gets a fresh empty list, so no copy carries a null team
     * list from the lookup. Example: leagues A and B with the map {A: [t1, t2]} yield A with [t1,
     * t2] and B with []. The input leagues are not modified.
     */
    private List<BossLeague> populateLeagueTeams(List<BossLeague> leagues, Map<String, List<BossTeam>> teamsByLeague) {
        ArrayList<BossLeague> leaguesWithTeams = new ArrayList<>();
        for (BossLeague league : leagues) {
            leaguesWithTeams.add(copyLeagueWithTeams(
                    league,
                    teamsByLeague.getOrDefault(league.uid(), new ArrayList<>())
            ));
        }
        return leaguesWithTeams;
    }

    /**
     * Rebuilds the league record field by field with the given teams. The last argument is always
     * a new empty list, so whatever the source league held in that position is not carried into
     * the copy.
     */
    private BossLeague copyLeagueWithTeams(BossLeague league, List<BossTeam> teams) {
        return new BossLeague(
                league.uid(),
                league.sportUid(),
                league.name(),
                league.displayName(),
                league.abbreviation(),
                league.shortName(),
                teams,
                new ArrayList<>()
        );
    }

    /**
     * Maps the current row to a BossTeam by column label, so the cursor must already sit on a row.
     * ap_rank is read through getObject as Integer so that SQL NULL stays null; getInt would turn
     * it into 0.
     */
    private BossTeam mapBossTeam(ResultSet resultSet) throws SQLException {
        return new BossTeam(
                resultSet.getString("uid"),
                resultSet.getString("league_uid"),
                resultSet.getString("display_name"),
                resultSet.getString("name"),
                resultSet.getString("nickname"),
                resultSet.getString("abbreviation"),
                resultSet.getString("alt_names"),
                resultSet.getString("location"),
                resultSet.getString("boss_logo"),
                resultSet.getString("record"),
                resultSet.getObject("ap_rank", Integer.class)
        );
    }

    /**
     * Maps the current row to a BossEvent. Probability and odds columns stay as text, and the
     * listing_json text is passed to readListing to build the final argument.
     */
    private BossEvent mapBossEvent(ResultSet resultSet) throws SQLException {
        return new BossEvent(
                resultSet.getString("uid"),
                resultSet.getString("id"),
                resultSet.getString("league_uid"),
                resultSet.getString("start_time"),
                resultSet.getString("name"),
                resultSet.getString("short_name"),
                resultSet.getString("arena"),
                resultSet.getString("city"),
                resultSet.getString("state"),
                resultSet.getString("series"),
                resultSet.getString("summary"),
                resultSet.getString("american_logo"),
                resultSet.getString("vs_logo"),
                resultSet.getString("home_team_uid"),
                resultSet.getString("home_win_prob"),
                resultSet.getString("home_odds"),
                resultSet.getString("away_team_uid"),
                resultSet.getString("away_win_prob"),
                resultSet.getString("away_odds"),
                readListing(resultSet.getString("listing_json"))
        );
    }

    /**
     * Maps an AED_EVENTS row to an AedEvent. origin must hold the exact name of an AedEvent.Origin
     * constant; any other text, or NULL, makes valueOf throw an unchecked exception rather than an
     * SQLException. start_time_epoch is read with getLong, so NULL becomes 0.
     */
    private AedEvent mapAedEvent(ResultSet resultSet) throws SQLException {
        return new AedEvent(
                resultSet.getString("event_key"),
                AedEvent.Origin.valueOf(resultSet.getString("origin")),
                resultSet.getString("uid"),
                resultSet.getString("id"),
                resultSet.getString("sport_uid"),
                resultSet.getString("league_uid"),
                resultSet.getString("start_time"),
                resultSet.getLong("start_time_epoch"),
                resultSet.getString("name"),
                resultSet.getString("short_name"),
                resultSet.getString("arena"),
                resultSet.getString("city"),
                resultSet.getString("state"),
                resultSet.getString("series"),
                resultSet.getString("summary"),
                resultSet.getString("american_logo"),
                resultSet.getString("vs_logo"),
                resultSet.getString("home_team_uid"),
                resultSet.getString("home_win_prob"),
                resultSet.getString("home_odds"),
                resultSet.getString("away_team_uid"),
                resultSet.getString("away_win_prob"),
                resultSet.getString("away_odds"),
                resultSet.getBoolean("regex_explicit_date"),
                resultSet.getString("regex_lookup_name"),
                readListing(resultSet.getString("listing_json"))
        );
    }

    /**
     * Maps an AED_CHANNEL_ASSIGNMENTS row. outcome must name an Outcome constant, such as EXPIRED
     * as written by expireAedEvents, or valueOf throws. NULL scanned_at reads as 0 and NULL
     * refresh_requested reads as false.
     */
    private AedChannelAssignment mapAedAssignment(ResultSet resultSet) throws SQLException {
        return new AedChannelAssignment(
                resultSet.getInt("source_id"),
                resultSet.getString("channel_type"),
                resultSet.getString("channel_key"),
                resultSet.getString("channel_cuid"),
                resultSet.getString("requested_aed_id"),
                resultSet.getString("effective_aed_id"),
                resultSet.getString("lookup_fingerprint"),
                resultSet.getString("matched_lookup_name"),
                resultSet.getString("parsed_titles"),
                resultSet.getString("matching_config_fingerprint"),
                AedChannelAssignment.Outcome.valueOf(resultSet.getString("outcome")),
                resultSet.getString("event_key"),
                resultSet.getString("team_uid"),
                resultSet.getString("team_league_uid"),
                resultSet.getBoolean("refresh_requested"),
                resultSet.getString("outcome_reason"),
                resultSet.getLong("scanned_at")
        );
    }

    /**
     * Detaches assignments from old events and then deletes those events. The update has to run
     * first because its subquery finds the affected event keys in AED_EVENTS; in the reverse order
     * the keys would already be gone and the assignments would keep pointing at deleted events.
     * Both statements use the caller's connection, so committing or rolling back is left to the
     * caller.
     */
    private void expireAedEvents(Connection connection, long now) throws SQLException {
        // Events that started more than 52 hours ago are expired
        long cutoff = now - 187200000L;
        try (PreparedStatement expireAssignments = connection.prepareStatement(
                "UPDATE AED_CHANNEL_ASSIGNMENTS " +
                        "SET outcome = 'EXPIRED', event_key = null, outcome_reason = 'EVENT_RETENTION_EXPIRED', refresh_requested = false " +
                        "WHERE event_key IN (SELECT event_key FROM AED_EVENTS WHERE start_time_epoch < ?)");
             PreparedStatement deleteEvents = connection.prepareStatement(
                     "DELETE FROM AED_EVENTS WHERE start_time_epoch < ?")) {
            expireAssignments.setLong(1, cutoff);
            expireAssignments.executeUpdate();
            deleteEvents.setLong(1, cutoff);
            deleteEvents.executeUpdate();
        }
    }

    /**
     * Writes now into the single state row with singleton_id 1. If that row is absent, the update
     * changes zero rows and raises no error.
     */
    private void updateAedDatasetState(Connection connection, long now) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE AED_DATASET_STATE SET last_success_at = ? WHERE singleton_id = 1")) {
            statement.setLong(1, now);
            statement.executeUpdate();
        }
    }

    /**
     * Converts a zoned ISO timestamp to epoch milliseconds. It returns null instead of throwing
     * for null, empty or unparsable text, so callers must handle a null result. It is
     * package-private and static, so other classes in this package can call it without an
     * instance.
     */
    static Long getBossEventStartTimeEpoch(String startTime) {
        if (startTime == null || startTime.isEmpty()) {
            return null;
        }
        try {
            return ZonedDateTime.parse(startTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Rolls back while swallowing any SQLException, so a failed rollback cannot replace the
     * exception that led to it. A null connection is ignored.
     */
    private void rollbackQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Walks the whole cause chain and tests each SQLException link against two vendor error codes,
     * returning true on the first match. Links that are not SQLExceptions are skipped, not treated
     * as the end of the chain.
     */
    private boolean isRetryableBossSportsWriteError(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException) {
                int errorCode = ((SQLException) current).getErrorCode();
                if (errorCode == 90135 || errorCode == 90098) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits 250 ms between retry attempts. On interrupt it sets the thread's interrupt flag again
     * so code further up can still see it, then returns early without throwing.
     */
    private void sleepBeforeBossSportsRetry() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the custom EPG source table if it is absent, then adds columns an older table may
     * lack. Every statement is guarded by IF NOT EXISTS, so this can run on every start.
     * Auto-commit is off so all steps commit together at the end; on an SQLException the error
     * goes to errorHandler and this method commits nothing.
     */
    public void createCustomEpgSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESCUSTOM (" +
                    "sourceid int NOT NULL AUTO_INCREMENT(2000)," +
                    "list_name VARCHAR," +
                    "url VARCHAR," +
                    "last_sync VARCHAR," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "syncLimitsEnabled BOOLEAN DEFAULT TRUE," +
                    "maxsyncs INT," +
                    "hourstart INT," +
                    "synccount INT," +
                    "previousHours INT," +
                    "includeCatchup BOOLEAN," +
                    "last_started_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            // These ALTERs only matter for tables created before the columns existed; on a new
            // table the repeated columns are already present and each statement does nothing.
            // autoLoadPrograms comes only from this ALTER, not from the CREATE above.
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS autoLoadPrograms BOOLEAN DEFAULT TRUE");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS syncLimitsEnabled BOOLEAN DEFAULT TRUE");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            // Reached only if every statement above succeeded, since any failure jumps to the
            // catch first.
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Loads one channel from the table named CHANNELS plus the source id, matching channelkey and
     * type. It returns null when no row matches or when an SQL or JSON error occurs; that error is
     * logged at INFO level and not rethrown.
     */
    public Channel getChannel(int sourceId, String channelKey, String typeMatch) {
        // The source id is concatenated because a table name cannot be a bind parameter. It is an
        // int, so only digits enter the SQL; the key and type are bound below.
        String queryBuilder = "SELECT * FROM CHANNELS" + sourceId + " WHERE channelkey = ? AND type = ?;";
        int chanKeyCol;
        int chanNameCol;
        int chanOrderCol;
        int durationCol;
        int epgCol;
        int tvgidCol;
        int tvgLogoCol;
        int orgLogoCol;
        int cateCol;
        int orgCateCol;
        int channelUrlCol;
        int lastSyncCol;
        int catchUpCol;
        int orgChannelNameCol;
        int addedToBossCol;
        int catchupStringCol;
        int catchupSourceCol;
        int catchupDaysCol;
        int ignoreNameChangesCol;
        int yearCol;
        int titleCol;
        int ratingCol;
        int rating5BasedCol;
        int containerCol;
        int addedCol;
        int plotCol;
        int castCol;
        int directorCol;
        int genreCol;
        int backdropCol;
        int youtubetrailerCol;
        int runtimeCol;
        int releasedateCol;
        int episodesCol;
        int timeshiftCol;
        int cuidCol;
        int autoupdatelogoCol;
        int autologosourceCol;
        int magicMappedCol;
        int lastadvdumupdateCol;
        int aedNeedsRefreshCol;
        int lastaedupdatenameCol;
        int lastaedupdatelogoCol;
        int lastaedeventCol;
        int lastaedleagueCol;
        int lastaedteamCol;
        int lastaedtimeCol;
        int lastaedregexexplicitdateCol;
        int staleeventnameCol;
        int sxmtypeCol;
        int aedNumberCol;
        int aedLookupChannelNameCol;
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, channelKey);
                preparedStatement.setString(2, typeMatch);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // Column positions are resolved once from the result metadata before the
                    // cursor moves. findColumn throws SQLException for an absent column, so these
                    // columns are required. The four read through findColumnIfExists are optional:
                    // the reads below treat -1 as absent.
                    chanKeyCol = resultSet.findColumn("channelkey");
                    chanNameCol = resultSet.findColumn("channelname");
                    chanOrderCol = resultSet.findColumn("channelorder");
                    durationCol = resultSet.findColumn("duration");
                    epgCol = resultSet.findColumn("epgid");
                    tvgidCol = resultSet.findColumn("tvgid");
                    tvgLogoCol = resultSet.findColumn("tvglogo");
                    orgLogoCol = resultSet.findColumn("orglogo");
                    cateCol = resultSet.findColumn("categoryid");
                    orgCateCol = resultSet.findColumn("orgcategoryid");
                    channelUrlCol = resultSet.findColumn("url");
                    lastSyncCol = resultSet.findColumn("lastsync");
                    catchUpCol = resultSet.findColumn("catchup");
                    orgChannelNameCol = resultSet.findColumn("orgchannelname");
                    addedToBossCol = resultSet.findColumn("addedtoboss");
                    catchupStringCol = resultSet.findColumn("catchupstring");
                    catchupSourceCol = resultSet.findColumn("catchupsource");
                    catchupDaysCol = resultSet.findColumn("catchupdays");
                    ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
                    yearCol = resultSet.findColumn("yearcol");
                    titleCol = resultSet.findColumn("title");
                    ratingCol = resultSet.findColumn("rating");
                    rating5BasedCol = resultSet.findColumn("rating5based");
                    containerCol = resultSet.findColumn("container");
                    addedCol = resultSet.findColumn("adddate");
                    plotCol = resultSet.findColumn("plot");
                    castCol = resultSet.findColumn("castcol");
                    directorCol = resultSet.findColumn("director");
                    genreCol = resultSet.findColumn("genre");
                    backdropCol = resultSet.findColumn("backdroppath");
                    youtubetrailerCol = resultSet.findColumn("youtubetrailer");
                    runtimeCol = resultSet.findColumn("runtime");
                    releasedateCol = resultSet.findColumn("releasedate");
                    episodesCol = resultSet.findColumn("episodes");
                    timeshiftCol = resultSet.findColumn("timeshift");
                    cuidCol = resultSet.findColumn("cuid");
                    autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
                    autologosourceCol = resultSet.findColumn("autologosource");
                    magicMappedCol = resultSet.findColumn("magicmapped");
                    lastadvdumupdateCol = resultSet.findColumn("lastadvdumupdate");
                    aedNeedsRefreshCol = resultSet.findColumn("aedneedsrefresh");
                    lastaedupdatenameCol = resultSet.findColumn("lastaedupdatename");
                    lastaedupdatelogoCol = resultSet.findColumn("lastaedupdatelogo");
                    lastaedeventCol = resultSet.findColumn("lastaedevent");
                    lastaedleagueCol = resultSet.findColumn("lastaedleague");
                    lastaedteamCol = resultSet.findColumn("lastaedteam");
                    lastaedtimeCol = resultSet.findColumn("lastaedtime");
                    lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
                    staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
                    sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
                    aedNumberCol = resultSet.findColumn("aedNumber");
                    aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");
                    // Only the first matching row is read; further rows with the same key and type
                    // are ignored.
                    if (resultSet.next()) {
                        Channel channel = new Channel();
                        channel.setChannelKey(resultSet.getString(chanKeyCol));
                        channel.setSourceId(sourceId);
                        channel.setChannelName(resultSet.getString(chanNameCol));
                        channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                        channel.setDuration(resultSet.getString(durationCol));
                        channel.setEpgSourceId(resultSet.getInt(epgCol));
                        channel.setTvgid(resultSet.getString(tvgidCol));
                        channel.setTvglogo(resultSet.getString(tvgLogoCol));
                        channel.setCategoryId(resultSet.getString(cateCol));
                        channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                        channel.setChannelUrl(resultSet.getString(channelUrlCol));
                        channel.setLastSync(resultSet.getString(lastSyncCol));
                        channel.setOrgLogo(resultSet.getString(orgLogoCol));
                        int typeCol = resultSet.findColumn("type");
                        // The stored type is upper-cased and MOVIE is renamed to VOD before
                        // valueOf, so stored text movie or Movie yields Category.Type.VOD. Any
                        // other value must equal a constant name once upper-cased.
                        String type = resultSet.getString(typeCol).toUpperCase();
                        if (type.equalsIgnoreCase("MOVIE")) {
                            type = "VOD";
                        }
                        channel.setType(Category.Type.valueOf(type));
                        channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                        channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                        channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                        channel.setCatchupString(resultSet.getString(catchupStringCol));
                        channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                        // catchupdays is stored as text. Non-numeric text falls back to 0, and so
                        // does NULL, because parseInt throws NumberFormatException for null.
                        // Example: "7" gives 7 and "abc" gives 0.
                        int catchupDays = 0;
                        try {
                            catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                        } catch (NumberFormatException e) {
                            catchupDays = 0;
                        }
                        channel.setCatchupDays(catchupDays);
                        channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));
                        channel.setYear(resultSet.getString(yearCol));
                        channel.setTitle(resultSet.getString(titleCol));
                        channel.setRating(resultSet.getDouble(ratingCol));
                        channel.setRating_5based(resultSet.getDouble(rating5BasedCol));
                        channel.setContainerType(resultSet.getString(containerCol));
                        channel.setAdded(resultSet.getString(addedCol));
                        channel.setPlot(resultSet.getString(plotCol));
                        channel.setCast(resultSet.getString(castCol));
                        channel.setDirector(resultSet.getString(directorCol));
                        channel.setGenre(resultSet.getString(genreCol));
                        channel.setBackdrop(resultSet.getString(backdropCol));
                        channel.setYoutube_trailer(resultSet.getString(youtubetrailerCol));
                        channel.setRun_time(resultSet.getString(runtimeCol));
                        channel.setRelease_date(resultSet.getString(releasedateCol));
                        // Reads a JSON array into ArrayList<Channel.Episode>. Malformed JSON
                        // raises JsonProcessingException, which the outer catch handles, so the
                        // whole method then returns null.
                        channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory()
                                .constructCollectionType(ArrayList.class, Channel.Episode.class)));
                        channel.setTimeshift(resultSet.getString(timeshiftCol));
                        channel.setCuid(resultSet.getString(cuidCol));
                        channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                        channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));
                        channel.setMagicMapped(resultSet.getBoolean(magicMappedCol));
                        channel.setLastAdvDumOutput(resultSet.getLong(lastadvdumupdateCol));
                        // The channel is flagged for AED refresh when the stored flag is set or
                        // when its last output time is 0, and getLong also returns 0 for NULL. So
                        // a channel with no recorded output is always flagged.
                        channel.setAedNeedsRefresh(resultSet.getBoolean(aedNeedsRefreshCol) || channel.getLastAdvDumOutput() == 0);
                        channel.setLastAEDUpdateChannelName(resultSet.getString(lastaedupdatenameCol));
                        channel.setLastAEDUpdateLogo(resultSet.getString(lastaedupdatelogoCol));
                        channel.setLastAEDLeague(resultSet.getString(lastaedleagueCol));
                        channel.setLastAEDEvent(resultSet.getString(lastaedeventCol));
                        channel.setTeamBasedAEDTeam(resultSet.getString(lastaedteamCol));
                        channel.setLastAEDStartTime(resultSet.getLong(lastaedtimeCol));
                        // When an optional column is absent, the Channel keeps its own default for
                        // that field.
                        if (lastaedregexexplicitdateCol != -1) {
                            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
                        }
                        if (staleeventnameCol != -1) {
                            channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
                        }
                        if (sxmtypeCol != -1) {
                            channel.setSxmType(resultSet.getString(sxmtypeCol));
                        }
                        channel.setAEDNumber(resultSet.getInt(aedNumberCol));
                        if (aedLookupChannelNameCol != -1) {
                            channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
                        }
                        return channel;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    /**
     * Loads the channels behind the given layout entries for one source, using batched queries,
     * and returns them keyed as source|channelKey|type|categoryId. Null entries and entries from
     * other sources are skipped. Entries sharing a key collapse to one, so each channel is asked
     * for only once. On an SQL or JSON error the error is logged and the rows gathered from
     * earlier batches are returned; the result is never null.
     */
    public Map<String, Channel> getChannelsForLayoutChannels(int sourceId, List<LayoutChannel> layoutChannels) {
        LinkedHashMap<String, LayoutChannel> requestedChannels = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            if (layoutChannel == null || layoutChannel.getSourceId() != sourceId) {
                continue;
            }
            // A later duplicate replaces the earlier entry's value but keeps the key's first
            // position in the LinkedHashMap.
            requestedChannels.put(
                    buildXcChannelLookupKey(sourceId, layoutChannel.getChannelKey(), layoutChannel.getType().toString(), layoutChannel.getCategoryId()),
                    layoutChannel
            );
        }

        LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
        // Returning here also avoids building a query with an empty WHERE clause.
        if (requestedChannels.isEmpty()) {
            return channels;
        }

        ArrayList<LayoutChannel> requestedChannelList = new ArrayList<>(requestedChannels.values());
        try (Connection connection = getConnection()) {
            // Look channels up in batches of 250
            for (int start = 0; start < requestedChannelList.size(); start += 250) {
                // Example: 600 requested channels give index ranges 0 to 250, 250 to 500 and 500
                // to 600, that is 250, 250 and 100 entries, binding at most 750 parameters per
                // query.
                int end = Math.min(start + 250, requestedChannelList.size());
                List<LayoutChannel> batch = requestedChannelList.subList(start, end);
                // There is one OR'd triple per entry, so the placeholder count is three times the
                // batch size. The binding loop below must fill them in the same key, type,
                // category order.
                String whereClause = String.join(" OR ",
                        Collections.nCopies(batch.size(), "(channelkey = ? AND type = ? AND categoryid = ?)"));
                String queryBuilder = "SELECT * FROM CHANNELS" + sourceId + " WHERE " + whereClause + ";";
                try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    int parameterIndex = 1;
                    for (LayoutChannel layoutChannel : batch) {
                        preparedStatement.setString(parameterIndex++, layoutChannel.getChannelKey());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getType().toString());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getCategoryId());
                    }
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            // Each row is keyed from the mapped channel's own fields, so it
                            // matches its request key only when those fields produce the same
                            // text. If two rows give the same key, the later row replaces the
                            // earlier one.
                            Channel channel = mapChannelRow(resultSet, sourceId);
                            channels.put(
                                    buildXcChannelLookupKey(sourceId, channel.getChannelKey(), channel.getType().toString(), channel.getCategoryId()),
                                    channel
                            );
                        }
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return channels;
    }

    /**
     * Joins the four parts with a pipe, and a null part becomes the text null. Example: source 5,
     * key abc, type VOD and category 12 give 5|abc|VOD|12.
     */
    private String buildXcChannelLookupKey(int sourceId, String channelKey, String type, String categoryId) {
        return sourceId + "|" + channelKey + "|" + type + "|" + categoryId;
    }

}
