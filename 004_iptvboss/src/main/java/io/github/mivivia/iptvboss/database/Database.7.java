/*
 * Maps the source, category and channel records the program keeps to rows in SQL tables, using a
 * new connection from getConnection for each call. Sources live in one shared SOURCES table, while
 * categories and channels get their own tables per source, named with the source id appended
 * (source 7 uses CATEGORIES7 and CHANNELS7). So the create methods for a source must run before
 * any category or channel call for it. Reads turn each row into a domain object by looking up
 * columns by name. Channel inserts run under a lock on the shared AedOutputIds helper, which
 * handles each channel before and after its row is written.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class Database {

    /**
     * Built with this Database, and also the monitor that addNewChannel locks. Every channel
     * insert that goes through addNewChannel is therefore serialized with the helper's own
     * bookkeeping.
     */
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);

    /**
     * A single Jackson mapper reused for every insert. It turns a channel's episodes into the JSON
     * text stored in the episodes column.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Loads one source by id and builds the subclass named by list_type. Returns null when no row
     * matches, when list_type is not m3u, xc or custom, or when a SQLException is passed to
     * handleStrictReadFailure and that call returns.
     */
    public Source getSource(int sourceId) {
        // The id is bound as a parameter, so only this fixed table name goes into the SQL text.
        String queryBuilder = "SELECT * FROM SOURCES WHERE Sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, sourceId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // Each column is found by name rather than by position, so the column order in
                    // SOURCES does not matter. A column missing from the table makes findColumn
                    // throw a SQLException, which the catch at the bottom handles.
                    int listName = resultSet.findColumn("list_name");
                    String name = resultSet.getString(listName);

                    int typeIndex = resultSet.findColumn("list_type");
                    String type = resultSet.getString(typeIndex);

                    int SourceIDIndex = resultSet.findColumn("Sourceid");
                    int SourceID = resultSet.getInt(SourceIDIndex);

                    int usernameIndex = resultSet.findColumn("username");
                    String username = resultSet.getString(usernameIndex);

                    int passwordIndex = resultSet.findColumn("password");
                    String password = resultSet.getString(passwordIndex);

                    int urlIndex = resultSet.findColumn("url");
                    String url = resultSet.getString(urlIndex);

                    int lastsyncIndex = resultSet.findColumn("last_sync");
                    String lastsync = resultSet.getString(lastsyncIndex);

                    int syncOnStartIndex = resultSet.findColumn("auto_sync");
                    boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);

                    int removeDeletedIndex = resultSet.findColumn("auto_Remove");
                    boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);

                    int streamFormatIndex = resultSet.findColumn("stream_format");
                    String streamFormat = resultSet.getString(streamFormatIndex);

                    int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
                    boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);

                    int daysIndex = resultSet.findColumn("auto_remove_days");
                    int days = resultSet.getInt(daysIndex);

                    int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);

                    int useM3uSeriesCol = resultSet.findColumn("usem3useries");
                    boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);

                    int batchSizeCol = resultSet.findColumn("batchsize");
                    int batchSize = resultSet.getInt(batchSizeCol);

                    int delayCol = resultSet.findColumn("delay");
                    int delay = resultSet.getInt(delayCol);

                    // When delay is positive, the stored batch size is divided by it with integer
                    // division: batchsize 100 and delay 3 give 33. A delay of zero or below leaves
                    // batchSize as stored, which also avoids dividing by zero.
                    if (delay > 0) {
                        batchSize = batchSize / delay;
                    }

                    int expiryCol = resultSet.findColumn("expiry");
                    String expiry = resultSet.getString(expiryCol);

                    int maxConCol = resultSet.findColumn("maxconnections");
                    String maxCon = resultSet.getString(maxConCol);

                    int colorCol = resultSet.findColumn("color");
                    String color = resultSet.getString(colorCol);

                    int colorDarkCol = resultSet.findColumn("colordark");
                    String colorDark = resultSet.getString(colorDarkCol);

                    int tokenCol = resultSet.findColumn("usestoken");
                    boolean useToken = resultSet.getBoolean(tokenCol);

                    int iVodNum = resultSet.findColumn("ignore_vod");
                    boolean ignoreVod = resultSet.getBoolean(iVodNum);

                    int iSeriesNum = resultSet.findColumn("ignore_series");
                    boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);

                    int sourcePrefixNum = resultSet.findColumn("sourceprefix");
                    String sourcePrefix = resultSet.getString(sourcePrefixNum);

                    int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
                    boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);

                    int outputVoDNum = resultSet.findColumn("outputvod");
                    int outputSeriesNum = resultSet.findColumn("outputseries");
                    boolean outputVod = resultSet.getBoolean(outputVoDNum);
                    boolean outputSeries = resultSet.getBoolean(outputSeriesNum);

                    int timezoneNum = resultSet.findColumn("timezone");
                    String timezone = resultSet.getString(timezoneNum);

                    int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
                    String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);

                    // A NULL sourceprefix column becomes an empty string, so every source
                    // constructor below gets a non-null prefix.
                    if (sourcePrefix == null) {
                        sourcePrefix = "";
                    }
                    // The type is matched ignoring case, so "M3U" and "m3u" both build an
                    // M3USource. Each branch passes only the fields that its constructor takes,
                    // including literal false values in fixed positions, and then hands the
                    // still-open row to applySourceSyncMetadata before returning.
                    if (type.equalsIgnoreCase("m3u")) {
                        Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, false, color, colorDark, useToken, ignoreVod, ignoreSeries, false, username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("xc")) {
                        Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries, batchSize, false, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("custom")) {
                        // A custom source gets no url, credentials, sync or filter settings from
                        // the row. Only its identity, output, colour, prefix and sports channel
                        // name fields are passed.
                        Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return null;
    }

    /**
     * Creates the category table for one source if it is absent. Running it again is harmless,
     * because IF NOT EXISTS leaves an existing table untouched.
     */
    public void createCategoriesTable(Source source) {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            // Auto-commit is turned off, so the DDL takes effect at the explicit commit below. If
            // execute throws, the commit is skipped and the exception goes to errorHandler.
            connection.setAutoCommit(false);

            String table = "CREATE TABLE IF NOT EXISTS CATEGORIES" + source.getSourceId() + " ("
                    + "categoryid VARCHAR,"
                    + "name VARCHAR,"
                    + "originalname VARCHAR,"
                    + "lastsync VARCHAR,"
                    + "type VARCHAR,"
                    + "catorder INT,"
                    + "included BOOLEAN,"
                    + "autoclear BOOLEAN,"
                    + "ignorenamechanges BOOLEAN,"
                    + "defaultepgsourceid INT,"
                    + "PRIMARY KEY(categoryid)"
                    + ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Reports whether a row with the category's id exists in its source's table. If the query
     * fails, count stays 0 and the result is false, so an error reads the same as "absent".
     */
    public boolean doesCategoryExist(Category category) {
        int count = 0;
        String queryBuilder = "SELECT Count(categoryid) FROM CATEGORIES" + category.getSourceId() + " WHERE categoryid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public void addNewCategory(Category category) {
        // The table name comes from the category's source id and is built into the SQL text, while
        // all values are bound as parameters.
        String queryBuilder = "INSERT INTO CATEGORIES" + category.getSourceId() + " (categoryid, name, originalname, lastsync, type, catorder, included, autoclear, ignorenamechanges, defaultepgsourceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            preparedStatement.setString(2, category.getName());
            // The current name is written twice: as name and as originalname. updateCategory never
            // changes originalname, so it keeps the name from the first insert.
            preparedStatement.setString(3, category.getName());
            preparedStatement.setString(4, category.getLastSync());
            // The type is stored as its toString text. getCategory reads it back with
            // Category.Type.valueOf, so this text must match a constant name or the read throws.
            preparedStatement.setString(5, category.getType().toString());
            preparedStatement.setInt(6, category.getCategoryOrder());
            preparedStatement.setBoolean(7, category.isIncluded());
            preparedStatement.setBoolean(8, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(9, category.isIgnoreNameChanges());
            preparedStatement.setInt(10, category.getDefaultEpgSource());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Overwrites the editable fields of an existing category row that matches its id. The id,
     * originalname and type are never changed. If no row has that id, zero rows are updated and no
     * error is raised.
     */
    public void updateCategory(Category category) {
        String queryBuilder = "UPDATE CATEGORIES" + category.getSourceId() + " SET name = ?, lastsync = ?, catorder = ?, included = ?, autoclear = ?, ignorenamechanges = ?, defaultepgsourceid = ? WHERE categoryid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getName());
            preparedStatement.setString(2, category.getLastSync());
            preparedStatement.setInt(3, category.getCategoryOrder());
            preparedStatement.setBoolean(4, category.isIncluded());
            preparedStatement.setBoolean(5, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(6, category.isIgnoreNameChanges());
            preparedStatement.setInt(7, category.getDefaultEpgSource());
            // The id binds to the eighth placeholder, in the WHERE clause, after the seven SET
            // values in the same order as the SQL.
            preparedStatement.setString(8, category.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Deletes the category row by id from its source's table. This touches only the category
     * table, not the channels table.
     */
    public void removeCategory(Category category) {
        String queryBuilder = "DELETE FROM CATEGORIES" + category.getSourceId() +
                " WHERE categoryid = ?";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Reads every category of the source and groups them by type. A type with no rows has no key
     * in the map rather than an empty list. On a SQLException, the categories read so far are
     * still returned after errorHandler runs.
     */
    public HashMap<Category.Type, ArrayList<Category>> getCategories(Source source) {
        HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
        String queryBuilder = "SELECT * FROM CATEGORIES" + source.getSourceId();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Category category = getCategory(resultSet, source);

                // Creates the list for a type the first time that type appears, so the get on the
                // next line never returns null.
                categories.computeIfAbsent(category.getType(), k -> new ArrayList<>());
                categories.get(category.getType()).add(category);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return categories;
    }

    /**
     * Builds one Category from the current row of an open ResultSet without moving the cursor. The
     * source id comes from the given Source, not from the row, because category tables have no
     * source column.
     */
    private Category getCategory(ResultSet resultSet, Source source) throws SQLException {
        int categoryIdCol = resultSet.findColumn("categoryid");
        String id = resultSet.getString(categoryIdCol);

        int nameCol = resultSet.findColumn("name");
        String name = resultSet.getString(nameCol);

        int lastSyncCol = resultSet.findColumn("lastsync");
        String lastSync = resultSet.getString(lastSyncCol);

        int typeCol = resultSet.findColumn("type");
        // valueOf throws IllegalArgumentException for text that names no constant, and a NULL type
        // column throws a NullPointerException. Neither is a SQLException, so neither is caught by
        // getCategories.
        Category.Type type = Category.Type.valueOf(resultSet.getString(typeCol));

        int orderCol = resultSet.findColumn("catorder");
        int order = resultSet.getInt(orderCol);

        int includedCol = resultSet.findColumn("included");
        boolean included = resultSet.getBoolean(includedCol);

        int autoClearCol = resultSet.findColumn("autoclear");
        boolean autoClear = resultSet.getBoolean(autoClearCol);

        int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
        boolean ignoreNameChanges = resultSet.getBoolean(ignoreNameChangesCol);

        int defaultEpgCol = resultSet.findColumn("defaultepgsourceid");
        int defaultEpg = resultSet.getInt(defaultEpgCol);

        return new Category(type, id, name, lastSync, included, order, source.getSourceId(), autoClear, ignoreNameChanges, defaultEpg);
    }

    /**
     * Creates the channel table for one source if it is absent, committing the DDL explicitly in
     * the same way as createCategoriesTable. It then makes sure that the later columns listed
     * below are present.
     */
    public void createChannelsTable(Source source) {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS CHANNELS" + source.getSourceId() + " ("
                    + "channelkey VARCHAR,"
                    + "channelname VARCHAR,"
                    + "channelorder INT,"
                    + "duration VARCHAR,"
                    + "epgid INT,"
                    + "tvgid VARCHAR,"
                    + "orgtvgid VARCHAR,"
                    + "tvglogo VARCHAR,"
                    + "orglogo VARCHAR,"
                    + "categoryid VARCHAR,"
                    + "orgcategoryid VARCHAR,"
                    + "url VARCHAR,"
                    + "lastsync VARCHAR,"
                    + "type VARCHAR,"
                    + "catchup BOOLEAN,"
                    + "orgchannelname VARCHAR,"
                    + "addedtoboss LONG,"
                    + "catchupstring VARCHAR,"
                    + "catchupsource VARCHAR,"
                    + "catchupdays VARCHAR,"
                    + "ignorenamechanges BOOLEAN,"
                    + "yearcol VARCHAR,"
                    + "title VARCHAR,"
                    + "rating DOUBLE,"
                    + "rating5based DOUBLE,"
                    + "container VARCHAR,"
                    + "adddate VARCHAR,"
                    + "plot VARCHAR,"
                    + "castcol VARCHAR,"
                    + "director VARCHAR,"
                    + "genre VARCHAR,"
                    + "backdroppath VARCHAR,"
                    + "youtubetrailer VARCHAR,"
                    + "runtime VARCHAR,"
                    + "releasedate VARCHAR,"
                    + "episodes TEXT," // JSON
                    + "timeshift VARCHAR,"
                    + "cuid VARCHAR,"
                    + "autoupdatelogo BOOLEAN,"
                    + "autologosource VARCHAR,"
                    + "magicmapped VARCHAR,"
                    + "lastadvdumupdate LONG,"
                    + "aedneedsrefresh BOOLEAN DEFAULT false,"
                    + "lastaedupdatename VARCHAR,"
                    + "lastaedupdatelogo VARCHAR,"
                    + "lastaedevent VARCHAR,"
                    + "lastaedleague VARCHAR,"
                    + "lastaedteam VARCHAR,"
                    + "lastaedtime LONG,"
                    + "lastaedregexexplicitdate BOOLEAN DEFAULT false,"
                    + "staleeventname BOOLEAN DEFAULT false,"
                    + "extvlcopt VARCHAR,"
                    + "sxmtype VARCHAR,"
                    + "aedNumber INT,"
                    + "aedlookupchannelname VARCHAR,"
                    + "INDEX (channelkey),"
                    + "INDEX (categoryid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();

            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a table made from
            // an older definition would lack these columns. Each call passes a column's name, its
            // SQL type and its default, with null for none, to updateTable. These calls run after
            // the commit above and only if the create succeeded.
            updateTable("CHANNELS" + source.getSourceId(), "aedneedsrefresh", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "staleeventname", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "sxmtype", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "aedlookupchannelname", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "lastaedregexexplicitdate", "BOOLEAN", "false");
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Inserts a channel while holding the AedOutputIds lock. applyKnownNumber runs on the channel
     * before its row is built, so anything it sets, such as the AED number in column 54, is what
     * gets stored. Other code that locks the same object cannot interleave between that step, the
     * insert and channelSaved.
     */
    public void addNewChannel(Channel chan) {
        synchronized (this.aedOutputIds) {
            this.aedOutputIds.applyKnownNumber(chan);
            addNewChannelWithOutputIds(chan);
        }
    }

    /**
     * Writes all 55 columns of a new channel row. It must be called with the AedOutputIds lock
     * held, which only addNewChannel does here.
     */
    private void addNewChannelWithOutputIds(Channel chan) {
        // The backup is marked dirty before the insert runs, so it is marked even when the insert
        // then fails.
        markGuiBackupDirty("source channel added");
        // The column list and the 55 placeholders must stay in the same order as the setter
        // indexes below. Adding a column means changing the table definition, this list, the
        // placeholder count and the setters together.
        String queryBuilder = "INSERT INTO CHANNELS" + chan.getSourceId() + " (channelkey, channelname, duration, epgid, tvgid, orgtvgid,tvglogo, orglogo, categoryid, orgcategoryid, url, lastsync, type, catchup, orgchannelname, addedtoboss, catchupstring, catchupsource, catchupdays, channelorder, ignorenamechanges, yearcol, title, rating, rating5based, container, adddate, plot, castcol, director, genre, backdroppath, youtubetrailer, runtime, releasedate, episodes, timeshift, cuid, autoupdatelogo, autologosource, magicmapped, lastadvdumupdate, aedneedsrefresh, lastaedupdatename, lastaedupdatelogo, lastaedevent, lastaedleague, lastaedteam, lastaedtime, lastaedregexexplicitdate, staleeventname, extvlcopt, sxmtype, aedNumber, aedlookupchannelname) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, chan.getChannelKey());
            preparedStatement.setString(2, chan.getChannelname());
            preparedStatement.setString(3, chan.getDuration());
            preparedStatement.setInt(4, chan.getEpgSourceId());
            preparedStatement.setString(5, chan.getTvgid());
            preparedStatement.setString(6, chan.getOrgTvgid());
            preparedStatement.setString(7, chan.getTvglogo());
            preparedStatement.setString(8, chan.getOrgLogo());
            preparedStatement.setString(9, chan.getCategoryId());
            preparedStatement.setString(10, chan.getOriginalCategoryId());
            preparedStatement.setString(11, chan.getChannelUrl(true, null));
            preparedStatement.setString(12, chan.getLastSync());
            preparedStatement.setString(13, chan.getType().toString());
            preparedStatement.setBoolean(14, chan.catchupEnabled());
            preparedStatement.setString(15, chan.getOrginalChannelName());
            preparedStatement.setLong(16, chan.getAddedToBoss());
            preparedStatement.setString(17, chan.getCatchupString());
            preparedStatement.setString(18, chan.getCatchupSource());
            // Appending "" turns the catchup days value into text for the VARCHAR catchupdays
            // column.
            preparedStatement.setString(19, chan.getCatchupDays() + "");
            preparedStatement.setInt(20, chan.getChannelOrder());
            preparedStatement.setBoolean(21, chan.isIgnoreNameChanges());
            preparedStatement.setString(22, chan.getYear());
            preparedStatement.setString(23, chan.getTitle());
            preparedStatement.setDouble(24, chan.getRating());
            preparedStatement.setDouble(25, chan.getRating_5based());
            preparedStatement.setString(26, chan.getContainerType());
            preparedStatement.setString(27, chan.getAdded());
            preparedStatement.setString(28, chan.getPlot());
            preparedStatement.setString(29, chan.getCast());
            preparedStatement.setString(30, chan.getDirector());
            preparedStatement.setString(31, chan.getGenre());
            preparedStatement.setString(32, chan.getBackdrop());
            preparedStatement.setString(33, chan.getYoutube_trailer());
            preparedStatement.setString(34, chan.getRun_time());
            preparedStatement.setString(35, chan.getRelease_date());
            // The episodes are serialized to JSON here, before executeUpdate. A
            // JsonProcessingException therefore stops the method before any row is written, and it
            // is sent to errorHandler like a SQL failure.
            preparedStatement.setString(36, mapper.writer().writeValueAsString(chan.getEpisodes()));
            preparedStatement.setString(37, chan.getTimeshift());
            preparedStatement.setString(38, chan.getCuid());
            preparedStatement.setBoolean(39, chan.isUpdateLogoOnSync());
            preparedStatement.setString(40, chan.getUpdateLogoSource());
            preparedStatement.setBoolean(41, chan.isMagicMapped());
            preparedStatement.setLong(42, chan.getLastAdvDumOutput());
            preparedStatement.setBoolean(43, chan.isAedNeedsRefresh());
            preparedStatement.setString(44, chan.getLastAEDUpdateChannelName());
            preparedStatement.setString(45, chan.getLastAEDUpdateLogo());
            preparedStatement.setString(46, chan.getLastAEDEvent());
            preparedStatement.setString(47, chan.getLastAEDLeague());
            preparedStatement.setString(48, chan.getTeamBasedAEDTeam());
            preparedStatement.setLong(49, chan.getLastAEDStartTime());
            preparedStatement.setBoolean(50, chan.isLastAEDRegexExplicitDate());
            preparedStatement.setBoolean(51, chan.isStaleEventName());
            preparedStatement.setString(52, chan.getEXTVLCOPT());
            preparedStatement.setString(53, chan.getSxmType());
            preparedStatement.setInt(54, chan.getAEDNumber());
            preparedStatement.setString(55, chan.getAedLookupChannelName());
            preparedStatement.executeUpdate();
            // channelSaved is reached only after executeUpdate returns normally. A failed insert
            // never reports the channel to AedOutputIds.
            this.aedOutputIds.channelSaved(chan);
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /**
     * Convenience form that delegates to the two-argument updateChannel with null as the second
     * argument.
     */
    public void updateChannel(Channel chan) {
        updateChannel(chan, null);
    }

}
