/*
 * Persists EPG sources and EPG channels through JDBC. It maps source objects to rows of
 * EPGSOURCESBOSS and EPGSOURCESCUSTOM, and reads EPGCHANNELS rows back as channel objects. The
 * public add and update entry points for sources first mark the GUI backup as dirty, then dispatch
 * on the concrete source type to a table-specific statement whose placeholder positions must match
 * its column list exactly. Small helpers translate between SQL NULL and Java null for timestamps
 * and booleans, and copy sync-run metadata from result sets onto sources. Channel inserts and
 * Basic Dummy repair both lock on the aedOutputIds object, so they never run at the same time.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.BossEPGSource;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Every method here that talks to the database opens its own connection from getConnection inside
 * try-with-resources, so no connection or statement outlives a single call. Most SQL failures go
 * to errorHandler instead of being thrown; channel reads use handleStrictReadFailure, and Basic
 * Dummy repair throws.
 */
public class Database {

    /**
     * Holds output ids and also serves as the monitor for channel inserts and Basic Dummy repair.
     * It receives this Database while the instance is still being constructed, so its constructor
     * must not rely on mapper, which is assigned after it.
     */
    private final AedOutputIds aedOutputIds = new AedOutputIds( this );
    /**
     * Turns a source's language list into a JSON string for the langs column in both update
     * statements; one instance is reused across calls.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Inserts a Boss EPG source from loose field values and returns it as an EpgSourceBoss, with
     * the id read back by SELECT LAST_INSERT_ID() on the same connection, because that function
     * reports ids per connection. Languages and the preferred language are not written by this
     * insert, so the returned object starts with an empty language list. Returns null when a
     * binding, the insert or the id query fails, or when the id query yields no row.
     */
    public EpgSourceBoss addNewBossEpgSource(String name, String last_sync, String title, String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int previousHoursToKeep, boolean keepCatchupData) {

        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder); Statement statement = connection.createStatement()) {
                // sourceid comes from the provided-source registry, not from the arguments. name
                // must map to a BossEPGSource, otherwise the cast or the number() call fails
                // before any SQL runs; that failure is not an SQLException, so it propagates to
                // the caller instead of reaching errorHandler.
                preparedStatement.setInt(1, ((BossEPGSource) IPTVBoss.getEpgManger().getProvidedSources().get(name)).number());
                preparedStatement.setString(2, name);
                preparedStatement.setString(3, last_sync);

                preparedStatement.setString(4, title);
                preparedStatement.setString(5, description);
                preparedStatement.setString(6, to_remove);
                preparedStatement.setInt(7, epgorder);
                preparedStatement.setString(8, last_output);
                preparedStatement.setDouble(9, offsetamount);
                preparedStatement.setString(10, color);
                preparedStatement.setString(11, colorDark);
                preparedStatement.setInt(12, daystokeep);
                preparedStatement.setBoolean(13, useLogoTemplate);
                preparedStatement.setString(14, templateLocation);
                preparedStatement.setInt(15, previousHoursToKeep);
                preparedStatement.setBoolean(16, keepCatchupData);
                preparedStatement.executeUpdate();


                // A separate Statement runs the id query. An SQLException here is caught by the
                // inner catch, after which control falls through to return null.
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        ArrayList<EpgComponent> titles;
                        ArrayList<EpgComponent> descriptions;
                        ArrayList<EpgComponent> toRemoves;

                        // Parses the three component strings into EpgComponent lists, the reverse
                        // of the getStringEpgComponents conversion that the other insert and the
                        // update methods apply when writing.
                        titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                        descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                        toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);


                        // rs.getInt(1) is the id returned by the query above and becomes the first
                        // constructor argument.
                        return new EpgSourceBoss(rs.getInt(1), name, last_sync, titles, descriptions, toRemoves, epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation, previousHoursToKeep, keepCatchupData);
                    }
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        // Reached when the id query returns no row or when an SQLException was handled above, so
        // callers must check for null.
        return null;
    }

    /**
     * The dirty mark is set before the insert runs, so it stays set even when the insert then
     * fails. Any source that is not an EpgSourceCustom is cast to EpgSourceBoss, so any other
     * EpgSource subtype throws ClassCastException here.
     */
    public void addNewEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source imported");
        if (source instanceof EpgSourceCustom epgSourceCustom) {
            addNewCustomEpgSource(epgSourceCustom);
        } else {
            addNewBossEpgSource((EpgSourceBoss) source);
        }
    }

    /**
     * Inserts an EpgSourceBoss object using its own sourceid; unlike the String-based overload,
     * nothing is read back. Component lists are flattened to strings with getStringEpgComponents.
     * Languages, preferred language and the sync-run timestamps are not part of this insert;
     * updateBossEpgSource writes them.
     */
    public void addNewBossEpgSource(EpgSourceBoss source) {

        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            // Sixteen placeholders in column order: parameter n binds the n-th column of the
            // INSERT list. A new column appended at the end needs only one more ? and one more
            // setter; one placed in the middle shifts every later index.
            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setString(2, source.getDisplayName());
            preparedStatement.setString(3, source.getLastSync());
            preparedStatement.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(7, source.getOrder());
            preparedStatement.setString(8, source.getLastOutput());
            preparedStatement.setDouble(9, source.getOffset());
            preparedStatement.setString(10, source.getColor());
            preparedStatement.setString(11, source.getColorDark());
            preparedStatement.setInt(12, source.getDaysToKeep());
            preparedStatement.setBoolean(13, source.isUseLogoTemplate());
            preparedStatement.setString(14, source.getTemplateLocation());
            preparedStatement.setInt(15, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(16, source.isKeepCatchupData());
            preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Inserts a custom EPG source. On top of the Boss column set it adds url, autoLoadPrograms and
     * the daily sync-limit fields (enabled flag, maximum syncs, earliest hour, current count), for
     * 22 placeholders in all. Failures go to errorHandler and nothing is returned, so a caller
     * cannot tell whether the row was written.
     */
    public void addNewCustomEpgSource(EpgSourceCustom source) {

        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (sourceid, list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup, autoLoadPrograms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setString(2, source.getDisplayName());
            preparedStatement.setString(3, source.getUrl());
            preparedStatement.setString(4, source.getLastSync());
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(7, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(8, source.getOrder());
            preparedStatement.setString(9, source.getLastOutput());
            preparedStatement.setDouble(10, source.getOffset());
            preparedStatement.setString(11, source.getColor());
            preparedStatement.setString(12, source.getColorDark());
            preparedStatement.setInt(13, source.getDaysToKeep());
            preparedStatement.setBoolean(14, source.isUseLogoTemplate());
            preparedStatement.setString(15, source.getTemplateLocation());
            // Sync-limit values are stored as given; nothing here checks the range of the hour or
            // the counts.
            preparedStatement.setBoolean(16, source.isSyncLimitsEnabled());
            preparedStatement.setInt(17, source.getMaximumDailySyncs());
            preparedStatement.setInt(18, source.getEarliestSyncTimeHour());
            preparedStatement.setInt(19, source.getDailySyncCount());
            preparedStatement.setInt(20, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(21, source.isKeepCatchupData());
            preparedStatement.setBoolean(22, source.isAutoLoadPrograms());
            preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            errorHandler(exception);
        }

    }

    /**
     * Follows the same dispatch rule as addNewEpgSource: mark dirty first, send custom sources to
     * the custom table, and cast everything else to EpgSourceBoss.
     */
    public void updateEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source updated");
        if (source instanceof EpgSourceCustom epgSourceCustom) {
            updateCustomEpgSource(epgSourceCustom);
        } else {
            updateBossEpgSource((EpgSourceBoss) source);
        }
    }

    /**
     * Rewrites every stored column of the Boss row matched by sourceid: 22 SET placeholders
     * followed by the WHERE key at position 23. A sourceid with no row updates nothing and raises
     * no error, because the update count is not checked.
     */
    public void updateBossEpgSource(EpgSourceBoss source) {

        String queryBuilder = "UPDATE EPGSOURCESBOSS SET list_name = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, " +
                "usetemplatelogo = ?, templatelocation = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, source.getDisplayName());
            preparedStatement.setString(2, source.getLastSync());
            preparedStatement.setString(3, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(6, source.getOrder());
            preparedStatement.setString(7, source.getLastOutput());
            preparedStatement.setDouble(8, source.getOffset());
            preparedStatement.setString(9, source.getColor());
            preparedStatement.setString(10, source.getColorDark());
            preparedStatement.setInt(11, source.getDaysToKeep());
            // Languages are stored as a JSON string. Serialization happens before executeUpdate,
            // so a JsonProcessingException cancels the whole update and reaches errorHandler
            // through the shared catch.
            preparedStatement.setString(12, mapper.writer().writeValueAsString(source.getLangs()));
            preparedStatement.setString(13, source.getPreferredLang());
            preparedStatement.setBoolean(14, source.isUseLogoTemplate());
            preparedStatement.setString(15, source.getTemplateLocation());
            preparedStatement.setInt(16, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(17, source.isKeepCatchupData());
            // Any of the three timestamps may be null. setNullableLong stores SQL NULL instead of
            // unboxing a null Long, which would throw NullPointerException.
            setNullableLong(preparedStatement, 18, source.getLastStartedAt());
            setNullableLong(preparedStatement, 19, source.getLastSuccessAt());
            setNullableLong(preparedStatement, 20, source.getLastFailedAt());
            preparedStatement.setString(21, source.getLastStatus());
            preparedStatement.setString(22, source.getLastRunId());

            // The key binds last: index 23 follows the 22 SET columns. A new SET column placed in
            // the middle shifts every later index, including this one.
            preparedStatement.setInt(23, source.getSourceid());

            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Custom counterpart of updateBossEpgSource with url, the sync-limit fields and
     * autoLoadPrograms added: 28 SET placeholders, key at 29. SQL and JSON failures both go to
     * errorHandler.
     */
    public void updateCustomEpgSource(EpgSourceCustom source) {

        String queryBuilder = "UPDATE EPGSOURCESCUSTOM SET list_name = ?, url = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, " +
                "usetemplatelogo = ?, templatelocation = ?, syncLimitsEnabled = ?, maxsyncs = ?, hourstart = ?, synccount = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ?, autoLoadPrograms = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, source.getDisplayName());
            preparedStatement.setString(2, source.getUrl());
            preparedStatement.setString(3, source.getLastSync());
            preparedStatement.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(7, source.getOrder());
            preparedStatement.setString(8, source.getLastOutput());
            preparedStatement.setDouble(9, source.getOffset());
            preparedStatement.setString(10, source.getColor());
            preparedStatement.setString(11, source.getColorDark());
            preparedStatement.setInt(12, source.getDaysToKeep());
            preparedStatement.setString(13, mapper.writer().writeValueAsString(source.getLangs()));
            preparedStatement.setString(14, source.getPreferredLang());
            preparedStatement.setBoolean(15, source.isUseLogoTemplate());
            preparedStatement.setString(16, source.getTemplateLocation());
            preparedStatement.setBoolean(17, source.isSyncLimitsEnabled());
            preparedStatement.setInt(18, source.getMaximumDailySyncs());
            preparedStatement.setInt(19, source.getEarliestSyncTimeHour());
            preparedStatement.setInt(20, source.getDailySyncCount());
            preparedStatement.setInt(21, source.getPreviousHoursToKeep());
            preparedStatement.setBoolean(22, source.isKeepCatchupData());
            setNullableLong(preparedStatement, 23, source.getLastStartedAt());
            setNullableLong(preparedStatement, 24, source.getLastSuccessAt());
            setNullableLong(preparedStatement, 25, source.getLastFailedAt());
            preparedStatement.setString(26, source.getLastStatus());
            preparedStatement.setString(27, source.getLastRunId());
            preparedStatement.setBoolean(28, source.isAutoLoadPrograms());
            // sourceid binds at 29, after autoLoadPrograms at 28, matching the WHERE clause at the
            // end of the statement.
            preparedStatement.setInt(29, source.getSourceid());
            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }

    }

    /**
     * Copies the per-source sync flags and last-run metadata from the current row onto a Source.
     * The caller must already have moved the cursor onto a row, and every named column must exist
     * in the result set; otherwise the getters throw SQLException to the caller. The three
     * timestamps go through getNullableLong, so an unset time stays null instead of becoming 0.
     */
    private void applySourceSyncMetadata(ResultSet resultSet, Source source) throws SQLException {
        source.setNoGuiUserChecksDisabled(resultSet.getBoolean("nogui_user_checks_disabled"));
        source.setAutoRemoveStaleGroups(resultSet.getBoolean("auto_remove_stale_groups"));
        source.setStaleGroupRemovalDays(resultSet.getInt("stale_group_removal_days"));
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    /**
     * EPG counterpart of applySourceSyncMetadata, covering only the five run-metadata columns that
     * the two EPG update statements write.
     */
    private void applyEpgSourceSyncMetadata(ResultSet resultSet, EpgSource source) throws SQLException {
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after that read, separates a
     * stored zero from a missing value: NULL gives null, while a stored 0 gives 0L.
     */
    private Long getNullableLong(ResultSet resultSet, String columnName) throws SQLException {
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Returns defaultValue both when the column holds NULL and when reading it throws, for example
     * when the column is absent from the result set. With defaultValue true, a NULL column yields
     * true, where a plain getBoolean would yield false.
     */
    private boolean getBooleanOrDefault(ResultSet resultSet, String columnName, boolean defaultValue) {
        try {
            boolean value = resultSet.getBoolean(columnName);
            return resultSet.wasNull() ? defaultValue : value;
        } catch (SQLException ignored) {
            return defaultValue;
        }
    }

    /**
     * Inverse of getNullableLong: null becomes an SQL NULL typed as BIGINT, and any other value is
     * bound with setLong.
     */
    private void setNullableLong(PreparedStatement preparedStatement, int index, Long value) throws SQLException {
        if (value == null) {
            preparedStatement.setNull(index, java.sql.Types.BIGINT);
        } else {
            preparedStatement.setLong(index, value);
        }
    }

    /**
     * Delegates to the id-based lookup; only the source's id is used.
     */
    public ArrayList<EpgChannel> loadEpgSourceChannels(EpgSource source) {
        return getEpgChannelsBySourceId(source.getSourceid());
    }

    /**
     * Returns every EPGCHANNELS row with the given sourceid, each mapped by getEpgChannel in
     * result order. An unknown id gives an empty list, not null. On an SQLException,
     * handleStrictReadFailure decides what happens; if it returns normally, the list holds
     * whatever rows were added before the failure.
     */
    public ArrayList<EpgChannel> getEpgChannelsBySourceId(int sourceId) {
        ArrayList<EpgChannel> epgChannels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGCHANNELS WHERE sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, sourceId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    epgChannels.add(getEpgChannel(resultSet));
                }
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return epgChannels;
    }

    /**
     * Creates EPGCHANNELS if it is absent, then adds any columns an existing table may lack. On a
     * freshly created table those ALTER statements do nothing, because IF NOT EXISTS skips columns
     * already present.
     */
    public void createEpgChannelsTable() {
        try (Connection connection = getConnection()) {
            try (Statement stmt = connection.createStatement()) {
                // Auto-commit is switched off, so the statements are committed by the explicit
                // commit at the end. A failure skips that commit and goes to errorHandler.
                connection.setAutoCommit(false);
                // epgid is both UNIQUE and the primary key, so each EPG id appears only once
                // across all sources. The declared defaults are 'channelname' for
                // channelnamepriority, false for simpleRegexDummy, 30 for bossEventWindowMinutes
                // and -1 for signingOffCutoffHour; other columns default to NULL.
                String table = "CREATE TABLE IF NOT EXISTS EPGCHANNELS (" +
                        "epgid VARCHAR UNIQUE," +
                        "orgepgid VARCHAR," +
                        "sourceid INT," +
                        "epgnames VARCHAR," +
                        "epglogo VARCHAR," +
                        "lastsync VARCHAR," +
                        "title VARCHAR," +
                        "description VARCHAR," +
                        "category VARCHAR," +
                        "duration VARCHAR," +
                        "offsetamount DOUBLE," +
                        "titleregex VARCHAR," +
                        "timeregex VARCHAR," +
                        "timeformat VARCHAR," +
                        "inputtimezone VARCHAR," +
                        "dateregex VARCHAR," +
                        "dateformat VARCHAR," +
                        "outputtimeformat VARCHAR," +
                        "outputtimezone VARCHAR," +
                        "entryduration VARCHAR," +
                        "channelnameregex VARCHAR," +
                        "channelnamepriority VARCHAR DEFAULT 'channelname'," +
                        "outputtitleformat VARCHAR," +
                        "outputdescformat VARCHAR," +
                        "nexteventformat VARCHAR," +
                        "teamdelimiter VARCHAR," +
                        "nexteventdescformat VARCHAR," +
                        "aftereventformat VARCHAR," +
                        "sportsid VARCHAR," +
                        "sportsids VARCHAR," +
                        "leagueid VARCHAR," +
                        "noeventformat VARCHAR," +
                        "simpleRegexDummy BOOLEAN DEFAULT false," +
                        "useAmericanLogo BOOLEAN," +
                        "useFuzzyMatching BOOLEAN," +
                        "matchByDisplayName BOOLEAN," +
                        "matchByName BOOLEAN," +
                        "matchByAbbreviation BOOLEAN," +
                        "matchByLocation BOOLEAN," +
                        "lastAEDNumber INT," +
                        "regexFallback BOOLEAN," +
                        "fallbackId VARCHAR," +
                        "lastUpdated LONG," +
                        "hoursBack INT," +
                        "hoursBackExplicit BOOLEAN," +
                        "afterEvent INT," +
                        "hoursAhead INT," +
                        "bossEventWindowMinutes INT DEFAULT 30," +
                        "normalizeOutput BOOLEAN," +
                        "signingOffCutoffHour INT DEFAULT -1," +
                        "PRIMARY KEY (epgid))";
                assert stmt != null;
                stmt.execute(table);
                // Each ALTER repeats a column and default from the CREATE above. When adding a
                // column, keep the two in step so that new and existing tables end up with the
                // same shape.
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS sportsids VARCHAR");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS simpleRegexDummy BOOLEAN DEFAULT false");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS bossEventWindowMinutes INT DEFAULT 30");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS channelnamepriority VARCHAR DEFAULT 'channelname'");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS signingOffCutoffHour INT DEFAULT -1");
                stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS hoursBackExplicit BOOLEAN");
                connection.commit();
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Runs BasicDummyRepair on its own connection while holding the aedOutputIds lock, so
     * addNewEpgChannel cannot insert at the same time. A database failure is rethrown as
     * IllegalStateException instead of going to errorHandler, so the caller sees it.
     */
    public void repairBasicDummyDefinitions() {
        synchronized (aedOutputIds) {
            BasicDummyRepair.Result result;
            try (Connection connection = getConnection()) {
                result = BasicDummyRepair.repair(connection);
            } catch (SQLException failure) {
                throw new IllegalStateException("Unable to repair Basic Dummy definitions; database loading stopped", failure);
            }
            // Cached output ids are cleared and the backup is marked dirty only when at least one
            // definition was repaired; a result that only lists ambiguous ids changes neither.
            if (!result.repaired().isEmpty()) {
                aedOutputIds.clear();
                markGuiBackupDirty("Basic Dummy definitions repaired");
            }
            // Logging is skipped when there is no main logger or when nothing was repaired or
            // found ambiguous. Each id sample is capped at 25, so 40 repaired ids log repaired=40
            // with the first 25 ids from the stream.
            if (IPTVBoss.getMainLogger() != null && (!result.repaired().isEmpty() || !result.ambiguous().isEmpty())) {
                IPTVBoss.getMainLogger().write("Basic Dummy definition repair | repaired=" + result.repaired().size() + " sampleIds=" + result.repaired().stream().limit(25).toList() + " | ambiguous=" + result.ambiguous().size() + " sampleIds=" + result.ambiguous().stream().limit(25).toList(), LogLevel.INFO);
            }
        }
    }

    /**
     * Holds the same aedOutputIds monitor as repairBasicDummyDefinitions, so an insert never
     * overlaps a repair that may clear aedOutputIds.
     */
    public void addNewEpgChannel(EpgChannel chan) {
        synchronized (aedOutputIds) {
            addNewEpgChannelWithOutputIds(chan);
        }
    }

}
