/*
 * Loads every row of a source's channel table into Channel objects and creates or repairs the
 * sports tables used for AED data. getChannels builds a full list and resolves column positions
 * once before its loop. forEachChannelStrict hands each row, built by readChannelRow, to a
 * callback and returns how many it delivered. Both pass SQL and JSON failures to
 * handleStrictReadFailure. errorHandler decides whether a failure is rethrown, silently dropped
 * during a database transition, or reported. AED schema setup runs under one lock, and a failure
 * sets a flag that makes every later attempt throw.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {

    /**
     * Monitor that makes the failure-flag check and the AED schema create or repair steps one
     * unit, so two threads never run the setup at the same time.
     */
    private final Object aedPersistenceLock = new Object();
    /**
     * Set to true when AED schema setup throws. It is volatile so other threads see the change,
     * and requireAedSchemaAvailable reads it while holding the lock.
     */
    private volatile boolean aedSchemaFailed;
    /**
     * Per-thread switch read by errorHandler; only Boolean.TRUE turns failures into
     * StrictReadException, so an unset (null) value counts as false.
     */
    private final ThreadLocal<Boolean> strictEpgLoad = new ThreadLocal<>();
    /**
     * One mapper shared by both read paths; it parses the episodes column, a JSON array, into an
     * ArrayList of Channel.Episode.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Unchecked wrapper that lets a strict read failure pass through callbacks that declare no
     * checked exceptions; the underlying exception is kept as the cause.
     */
    public static final class StrictReadException extends RuntimeException {
        public StrictReadException(Throwable cause) {
            super("Strict database read failed", cause);
        }
    }

    /**
     * Callback for forEachChannelStrict; it receives one newly built Channel per row, in
     * result-set order.
     */
    @FunctionalInterface
    public interface StrictChannelConsumer {
        void accept(Channel channel);
    }

    /**
     * Returns every row as a new Channel in a new list. On an SQL or JSON error the failure goes
     * to handleStrictReadFailure, and if that returns normally, the rows added before the failure
     * are still returned.
     */
    public ArrayList<Channel> getChannels(Source source) {
        ArrayList<Channel> channels = new ArrayList<>();
        // Each source has its own table, named CHANNELS followed by the source id; for example, id
        // 3 reads CHANNELS3.
        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM CHANNELS" + source.getSourceId() + ";");
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder.toString());
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // findColumn throws SQLException when a column is missing, so a table lacking any of
            // these required columns fails the whole read before any row is built.
            int chanKeyCol = resultSet.findColumn("channelkey");
            int chanNameCol = resultSet.findColumn("channelname");
            int chanOrderCol = resultSet.findColumn("channelorder");
            int durationCol = resultSet.findColumn("duration");
            int epgCol = resultSet.findColumn("epgid");
            int tvgidCol = resultSet.findColumn("tvgid");
            int orgtvgidCol = resultSet.findColumn("orgtvgid");
            int tvgLogoCol = resultSet.findColumn("tvglogo");
            int orgLogoCol = resultSet.findColumn("orglogo");
            int cateCol = resultSet.findColumn("categoryid");
            int orgCateCol = resultSet.findColumn("orgcategoryid");
            int channelUrlCol = resultSet.findColumn("url");
            int lastSyncCol = resultSet.findColumn("lastsync");
            int catchUpCol = resultSet.findColumn("catchup");
            int orgChannelNameCol = resultSet.findColumn("orgchannelname");
            int addedToBossCol = resultSet.findColumn("addedtoboss");
            int catchupStringCol = resultSet.findColumn("catchupstring");
            int catchupSourceCol = resultSet.findColumn("catchupsource");
            int catchupDaysCol = resultSet.findColumn("catchupdays");
            int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
            int yearCol = resultSet.findColumn("yearcol");
            int titleCol = resultSet.findColumn("title");
            int ratingCol = resultSet.findColumn("rating");
            int rating5BasedCol = resultSet.findColumn("rating5based");
            int containerCol = resultSet.findColumn("container");
            int addedCol = resultSet.findColumn("adddate");
            int plotCol = resultSet.findColumn("plot");
            int castCol = resultSet.findColumn("castcol");
            int directorCol = resultSet.findColumn("director");
            int genreCol = resultSet.findColumn("genre");
            int backdropCol = resultSet.findColumn("backdroppath");
            int youtubetrailerCol = resultSet.findColumn("youtubetrailer");
            int runtimeCol = resultSet.findColumn("runtime");
            int releasedateCol = resultSet.findColumn("releasedate");
            int episodesCol = resultSet.findColumn("episodes");
            int timeshiftCol = resultSet.findColumn("timeshift");
            int cuidCol = resultSet.findColumn("cuid");
            int autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
            int autologosourceCol = resultSet.findColumn("autologosource");
            int magicMappedCol = resultSet.findColumn("magicmapped");
            int lastadvdumupdateCol = resultSet.findColumn("lastadvdumupdate");
            int aedNeedsRefreshCol = resultSet.findColumn("aedneedsrefresh");
            int lastaedupdatenameCol = resultSet.findColumn("lastaedupdatename");
            int lastaedupdatelogoCol = resultSet.findColumn("lastaedupdatelogo");
            int lastaedeventCol = resultSet.findColumn("lastaedevent");
            int lastaedleagueCol = resultSet.findColumn("lastaedleague");
            int lastaedteamCol = resultSet.findColumn("lastaedteam");
            int lastaedtimeCol = resultSet.findColumn("lastaedtime");
            // Optional columns are looked up with findColumnIfExists. The code treats -1 as absent
            // and skips the matching setter below, which leaves the Channel default in place.
            int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
            int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
            int extvlcoptCol = resultSet.findColumn("extvlcopt");
            int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
            int aedNumberCol = resultSet.findColumn("aedNumber");
            int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");

            while (resultSet.next()) {
                Channel channel = new Channel();

                channel.setChannelKey(resultSet.getString(chanKeyCol));
                // The source id comes from the argument, not from the row.
                channel.setSourceId(source.getSourceId());
                channel.setChannelName(resultSet.getString(chanNameCol));
                channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                channel.setDuration(resultSet.getString(durationCol));
                channel.setEpgSourceId(resultSet.getInt(epgCol));
                channel.setTvgid(resultSet.getString(tvgidCol));
                channel.setOrgTvgid(resultSet.getString(orgtvgidCol));
                channel.setTvglogo(resultSet.getString(tvgLogoCol));
                channel.setCategoryId(resultSet.getString(cateCol));
                channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                channel.setChannelUrl(resultSet.getString(channelUrlCol));
                channel.setLastSync(resultSet.getString(lastSyncCol));
                channel.setOrgLogo(resultSet.getString(orgLogoCol));

                // Unlike the other columns, type is looked up again on every row.
                int typeCol = resultSet.findColumn("type");
                // The type column must be non-null and must match a Category.Type name after
                // upper-casing. Otherwise a NullPointerException or an IllegalArgumentException
                // from valueOf leaves the method, because only SQL and JSON exceptions are caught.
                String type = resultSet.getString(typeCol).toUpperCase();
                // Stored MOVIE values are mapped to VOD; for example, "movie" becomes "MOVIE" and
                // then "VOD" before the enum lookup.
                if (type.equalsIgnoreCase("MOVIE")) {
                    type = "VOD";
                }
                channel.setType(Category.Type.valueOf(type));
                channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                channel.setCatchupString(resultSet.getString(catchupStringCol));
                channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                int catchupDays = 0;
                try {
                    // Integer.parseInt also throws NumberFormatException for null, so a NULL
                    // column and text such as "7d" both give 0.
                    catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                } catch (NumberFormatException e) {
                    // non-numeric catchup days fall back to 0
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
                // Invalid JSON raises JsonProcessingException, which ends the whole read through
                // the catch below rather than skipping only this row.
                channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory()
                        .constructCollectionType(ArrayList.class, Channel.Episode.class)));
                channel.setTimeshift(resultSet.getString(timeshiftCol));
                channel.setCuid(resultSet.getString(cuidCol));
                channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));
                channel.setMagicMapped(resultSet.getBoolean(magicMappedCol));
                channel.setLastAdvDumOutput(resultSet.getLong(lastadvdumupdateCol));
                // A channel is flagged for refresh when the stored flag is true or when
                // lastadvdumupdate is 0; a row whose value is still 0 always reads back as needing
                // refresh.
                channel.setAedNeedsRefresh(resultSet.getBoolean(aedNeedsRefreshCol)
                        || channel.getLastAdvDumOutput() == 0L);
                channel.setLastAEDUpdateChannelName(resultSet.getString(lastaedupdatenameCol));
                channel.setLastAEDUpdateLogo(resultSet.getString(lastaedupdatelogoCol));
                channel.setLastAEDEvent(resultSet.getString(lastaedeventCol));
                channel.setLastAEDLeague(resultSet.getString(lastaedleagueCol));
                channel.setTeamBasedAEDTeam(resultSet.getString(lastaedteamCol));
                channel.setLastAEDStartTime(resultSet.getLong(lastaedtimeCol));
                if (lastaedregexexplicitdateCol != -1) {
                    channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
                }
                if (staleeventnameCol != -1) {
                    channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
                }
                channel.setEXTVLCOPT(resultSet.getString(extvlcoptCol));
                if (sxmtypeCol != -1) {
                    channel.setSxmType(resultSet.getString(sxmtypeCol));
                }
                channel.setAEDNumber(resultSet.getInt(aedNumberCol));
                if (aedLookupChannelNameCol != -1) {
                    channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
                }

                channels.add(channel);
            }

        } catch (SQLException | JsonProcessingException exception) {
            // By this point the try-with-resources has already closed the result set, statement
            // and connection.
            handleStrictReadFailure(exception);
        }

        return channels;
    }

    /**
     * Streams rows to the consumer without building a list and returns how many it delivered. A
     * null source or consumer returns 0 without opening a connection. If handleStrictReadFailure
     * returns normally, the count of rows delivered before the failure is returned.
     */
    public Integer forEachChannelStrict(Source source, StrictChannelConsumer consumer) {
        if (source == null || consumer == null) {
            return 0;
        }
        String query = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        int count = 0;
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(query);
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                // The consumer runs while the connection and result set are still open. A runtime
                // exception it throws is not caught here, and it leaves the method after the
                // resources are closed.
                consumer.accept(readChannelRow(resultSet, source));
                // Incremented only after the consumer returns, so the count equals the rows fully
                // handed over.
                count++;
            }
        } catch (SQLException | JsonProcessingException exception) {
            handleStrictReadFailure(exception);
        }
        return count;
    }

    /**
     * Same row mapping as the loop in getChannels, but every column is read by name and the
     * optional columns are probed on each call. The MOVIE-to-VOD mapping and the type,
     * catchup-days and refresh rules are the same as above.
     */
    private Channel readChannelRow(ResultSet resultSet, Source source)
            throws SQLException, JsonProcessingException {
        Channel channel = new Channel();

        channel.setChannelKey(resultSet.getString("channelkey"));
        channel.setSourceId(source.getSourceId());
        channel.setChannelName(resultSet.getString("channelname"));
        channel.setChannelOrder(resultSet.getInt("channelorder"));
        channel.setDuration(resultSet.getString("duration"));
        channel.setEpgSourceId(resultSet.getInt("epgid"));
        channel.setTvgid(resultSet.getString("tvgid"));
        channel.setOrgTvgid(resultSet.getString("orgtvgid"));
        channel.setTvglogo(resultSet.getString("tvglogo"));
        channel.setCategoryId(resultSet.getString("categoryid"));
        channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
        channel.setChannelUrl(resultSet.getString("url"));
        channel.setLastSync(resultSet.getString("lastsync"));
        channel.setOrgLogo(resultSet.getString("orglogo"));

        String type = resultSet.getString("type").toUpperCase();
        if (type.equalsIgnoreCase("MOVIE")) {
            type = "VOD";
        }
        channel.setType(Category.Type.valueOf(type));
        channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
        channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
        channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
        channel.setCatchupString(resultSet.getString("catchupstring"));
        channel.setCatchupSource(resultSet.getString("catchupsource"));
        int catchupDays = 0;
        try {
            catchupDays = Integer.parseInt(resultSet.getString("catchupdays"));
        } catch (NumberFormatException ignored) {
        }
        channel.setCatchupDays(catchupDays);
        channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));
        channel.setYear(resultSet.getString("yearcol"));
        channel.setTitle(resultSet.getString("title"));
        channel.setRating(resultSet.getDouble("rating"));
        channel.setRating_5based(resultSet.getDouble("rating5based"));
        channel.setContainerType(resultSet.getString("container"));
        channel.setAdded(resultSet.getString("adddate"));
        channel.setPlot(resultSet.getString("plot"));
        channel.setCast(resultSet.getString("castcol"));
        channel.setDirector(resultSet.getString("director"));
        channel.setGenre(resultSet.getString("genre"));
        channel.setBackdrop(resultSet.getString("backdroppath"));
        channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
        channel.setRun_time(resultSet.getString("runtime"));
        channel.setRelease_date(resultSet.getString("releasedate"));
        channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory()
                .constructCollectionType(ArrayList.class, Channel.Episode.class)));
        channel.setTimeshift(resultSet.getString("timeshift"));
        channel.setCuid(resultSet.getString("cuid"));
        channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
        channel.setUpdateLogoSource(resultSet.getString("autologosource"));
        channel.setMagicMapped(resultSet.getBoolean("magicmapped"));
        channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
        channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh")
                || channel.getLastAdvDumOutput() == 0L);
        channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
        channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
        channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
        channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
        channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
        channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));
        // A result of -1 means the column is absent, and the Channel keeps its default.
        int lastAedRegexExplicitDateColumn = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
        if (lastAedRegexExplicitDateColumn != -1) {
            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastAedRegexExplicitDateColumn));
        }
        int staleEventNameColumn = findColumnIfExists(resultSet, "staleeventname");
        if (staleEventNameColumn != -1) {
            channel.setStaleEventName(resultSet.getBoolean(staleEventNameColumn));
        }
        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
        int sxmTypeColumn = findColumnIfExists(resultSet, "sxmtype");
        if (sxmTypeColumn != -1) {
            channel.setSxmType(resultSet.getString(sxmTypeColumn));
        }
        channel.setAEDNumber(resultSet.getInt("aedNumber"));
        int aedLookupNameColumn = findColumnIfExists(resultSet, "aedlookupchannelname");
        if (aedLookupNameColumn != -1) {
            channel.setAedLookupChannelName(resultSet.getString(aedLookupNameColumn));
        }

        return channel;
    }

    /**
     * The order of checks matters. An active XC mutation wins, then this thread's strict flag,
     * then suppression during a transition; only failures that pass all three are reported. The
     * first two rethrow, so the caller's operation stops instead of carrying on with partial data.
     */
    private void errorHandler(Exception e) {
        if (isXcMutationActive()) {
            throw new IllegalStateException("XC user transaction failed", e);
        }
        if (Boolean.TRUE.equals(strictEpgLoad.get())) {
            throw new StrictReadException(e);
        }
        // For example, SQLState 08003 while a transition is in progress returns here without
        // reporting anything.
        if (shouldSuppressExpectedTransitionError(e, IPTVBoss.isDatabaseTransitionInProgress())) {
            return;
        }
        // H2 error 90098: the database has been closed, so the pool is torn down
        if (hasSqlErrorCode(e, 90098)) {
            // The pool is closed first, and the error is still reported afterwards.
            H2DatabaseLifecycle.closePoolOnly(beginClose());
        }
        // The title and message come from the errors.sqlErrorName and errors.sqlErrorMessage
        // templates, each with the variable database set to IPTVBoss.
        IPTVBoss.getErrorHandler().handleError(
                new TextFormatter().setVariable("database", "IPTVBoss").format("errors.sqlErrorName"),
                new TextFormatter().setVariable("database", "IPTVBoss")
                        .format("errors.sqlErrorMessage"),
                e);
    }

    /**
     * Static and package-private, with the transition state passed in, so the result depends only
     * on the arguments. Returns true only when a transition is in progress and some exception in
     * the cause chain is an SQLException with SQLState 08003 or exactly the message "Database
     * connection pool is closed". For example, a RuntimeException wrapping such an SQLException is
     * still suppressed.
     */
    static boolean shouldSuppressExpectedTransitionError(Throwable throwable,
            boolean transitionInProgress) {
        if (!transitionInProgress) {
            return false;
        }
        // Walks from the given exception through getCause until it reaches null, checking every
        // link, not just the top one.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException) {
                if ("08003".equals(sqlException.getSQLState())
                        || "Database connection pool is closed".equals(sqlException.getMessage())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the vendor error code anywhere in the cause chain; for example, a wrapper whose
     * cause carries 90098 returns true.
     */
    private boolean hasSqlErrorCode(Throwable throwable, int expectedErrorCode) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException
                    && sqlException.getErrorCode() == expectedErrorCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes rows from child tables before parents (events, teams, leagues, then sports) and
     * leaves the tables themselves in place. The caller owns the connection and any transaction
     * around it.
     */
    private void clearBossSportsData(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("DELETE FROM BOSS_EVENTS");
            stmt.executeUpdate("DELETE FROM BOSS_TEAMS");
            stmt.executeUpdate("DELETE FROM BOSS_LEAGUES");
            stmt.executeUpdate("DELETE FROM BOSS_SPORTS");
        }
    }

    /**
     * Tables are created before indexes, since indexes need their tables to exist.
     * ensureAedAssignmentTables also runs at the end of ensureBossSportsTables, so each call runs
     * it twice, both times under the lock.
     */
    private void ensureBossSportsSchema(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            ensureBossSportsTables(connection, stmt);
            ensureAedAssignmentTables(stmt);
            ensureBossSportsIndexes(stmt);
        }
    }

    private void ensureBossSportsTables(Connection connection, Statement stmt) throws SQLException {
        // If the old teams key layout is found, all sports tables are dropped and recreated below,
        // and their existing rows are lost.
        if (hasLegacyBossTeamsPrimaryKey(connection)) {
            dropBossSportsTables(connection);
        }
        // Every CREATE uses IF NOT EXISTS, so calling this again on an existing schema changes
        // nothing.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_SPORTS (" + "uid VARCHAR,"
                + "name VARCHAR," + "PRIMARY KEY (uid)" + ")");
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_LEAGUES (" + "uid VARCHAR,"
                + "sport_uid VARCHAR NOT NULL," + "name VARCHAR," + "display_name VARCHAR,"
                + "abbreviation VARCHAR," + "short_name VARCHAR," + "PRIMARY KEY (uid)" + ")");
        // The composite key (uid, league_uid) allows one team uid to appear once in each league.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_TEAMS (" + "uid VARCHAR,"
                + "sport_uid VARCHAR NOT NULL," + "league_uid VARCHAR NOT NULL,"
                + "display_name VARCHAR," + "name VARCHAR," + "nickname VARCHAR,"
                + "abbreviation VARCHAR," + "alt_names VARCHAR," + "location VARCHAR,"
                + "boss_logo VARCHAR," + "record VARCHAR," + "PRIMARY KEY (uid, league_uid)"
                + ")");
        // Run separately so that BOSS_TEAMS tables created without ap_rank gain the column; on
        // newer tables it does nothing.
        stmt.execute("ALTER TABLE BOSS_TEAMS ADD COLUMN IF NOT EXISTS ap_rank INTEGER");
        // The start time is stored twice: as text in start_time and as a number in
        // start_time_epoch.
        stmt.execute("CREATE TABLE IF NOT EXISTS BOSS_EVENTS (" + "uid VARCHAR,"
                + "id VARCHAR," + "sport_uid VARCHAR NOT NULL," + "league_uid VARCHAR NOT NULL,"
                + "start_time VARCHAR," + "start_time_epoch LONG," + "name VARCHAR,"
                + "short_name VARCHAR," + "arena VARCHAR," + "city VARCHAR," + "state VARCHAR,"
                + "series VARCHAR," + "summary VARCHAR," + "american_logo VARCHAR,"
                + "vs_logo VARCHAR," + "home_team_uid VARCHAR," + "home_win_prob VARCHAR,"
                + "home_odds VARCHAR," + "away_team_uid VARCHAR," + "away_win_prob VARCHAR,"
                + "away_odds VARCHAR," + "PRIMARY KEY (uid)" + ")");
        ensureAedAssignmentTables(stmt);
    }

    /**
     * The flag check and the setup run under one lock, so no thread can start setup after another
     * thread's failure has been recorded.
     */
    private void ensureAedAssignmentTables(Statement stmt) throws SQLException {
        synchronized (aedPersistenceLock) {
            requireAedSchemaAvailable();
            try {
                ensureAedAssignmentTablesInternal(stmt);
            } catch (SQLException failure) {
                // once schema setup fails, AED persistence stays disabled until the database is reopened
                aedSchemaFailed = true;
                // The SQLException from setup is kept as the cause, so callers can still see the
                // underlying database error.
                throw new SQLException(
                        "AED schema initialization/repair failed; AED persistence is disabled until reopen",
                        failure);
            }
        }
    }

    /**
     * Fails at once while the flag is set, without touching the database.
     */
    private void requireAedSchemaAvailable() throws SQLException {
        if (aedSchemaFailed) {
            throw new SQLException("AED persistence is disabled after schema repair failure; reopen the database");
        }
    }

}
