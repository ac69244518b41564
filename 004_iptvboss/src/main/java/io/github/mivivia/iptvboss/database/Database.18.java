/*
 * Reads layout rows from the LAYOUTS table into Layout objects and manages each layout's own
 * channel table, named LAYOUTCHANNELS followed by the layout id. Layout reads resolve every column
 * index by name once, then convert each row, decoding JSON integer lists, JSON tag lists and
 * colon-separated EPG component names along the way. Channel writes first mark the GUI backup
 * dirty, then persist, then invalidate the cached layout source ids. Inserts also register an XC
 * stream identity on the same connection and commit both together while holding the xcStreamIds
 * lock. The channel table must exist, via createLayoutChannelsTable, before channels are added,
 * numbered or updated.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

public class Database {

    /**
     * Shared XC stream id tracker, built with a back reference to this Database;
     * addNewLayoutChannel initializes it, uses it as its lock object and invalidates it after
     * commits.
     */
    private final XcStreamIds xcStreamIds = new XcStreamIds(this);
    /**
     * One mapper serves every JSON column read here: users, newsourcecategories and m3uoutputtags.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Unchecked error thrown by addNewLayoutChannel when the insert breaks the unique channelid,
     * carrying the layout and channel ids so a caller can tell which pair collided; the
     * SQLException stays attached as the cause.
     */
    public static final class LayoutChannelIdConflictException
            extends RuntimeException {
        private final int layoutId;
        private final int channelId;

        public LayoutChannelIdConflictException(int layoutId, int channelId,
                                                SQLException cause) {
            // For layout 3 and channel 12 the message reads: Layout-channel ID 12 already exists
            // in layout 3.
            super("Layout-channel ID " + channelId
                    + " already exists in layout " + layoutId, cause);
            this.layoutId = layoutId;
            this.channelId = channelId;
        }

        public int layoutId() {
            return layoutId;
        }

        public int channelId() {
            return channelId;
        }
    }

    /**
     * Returns every layout row as a Layout, or an empty list for an empty table, never null. On a
     * read or JSON failure handleStrictReadFailure receives the exception, and any layouts built
     * before the failing row stay in the returned list if that call returns.
     */
    public ArrayList<Layout> getLayouts() {
        ArrayList<Layout> layouts = new ArrayList<>();

        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            // Column positions are looked up by label once, before the loop, so conversion does
            // not depend on the column order SELECT * returns; findColumn throws SQLException if a
            // label is absent, which ends the read before any row is converted.
            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");

            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");

            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");

            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");

            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");

            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");

            int daysToKeepCol = resultSet.findColumn("daystokeep");

            int epgOverrideColumn = resultSet.findColumn("epgoverride");

            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");

            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");

            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);

                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);

                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);

                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);

                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                // users holds a JSON array of integers; for example the text [4,9] becomes a list
                // containing 4 and 9.
                ArrayList<Integer> usersArray = mapper.readValue(
                        users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);

                // A null or empty stored directory falls back to the main folder plus output, so
                // the Layout always receives a non-empty path; the stored column itself is not
                // rewritten.
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }

                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                // newsourcecategories uses the same JSON integer-array format as users.
                ArrayList<Integer> sourceIds = mapper.readValue(
                        newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);

                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);

                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);

                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));

                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                // title, description and to_remove hold colon-separated EPG component names,
                // decoded here by Utils.stringToEpgComponents.
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));

                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink, tinyM3uLink, epgLink,
                        tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags,
                        preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                // These settings are not constructor arguments and are applied after construction;
                // a null stream priority from readStreamPriority is stored as 0.
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                layout.setBossOutputEnabled(readBossOutputEnabled(resultSet));
                Integer priority = readStreamPriority(resultSet);
                layout.setStreamPriority(priority == null ? 0 : priority);
                readLayoutOutputMetadata(layout, resultSet);

                layouts.add(layout);
            }
        } catch (SQLException | JsonProcessingException ex) {
            handleStrictReadFailure(ex);
        }

        return layouts;
    }

    /**
     * Looks up one layout by id with the same column mapping as getLayouts. Returns null when no
     * row matches or when any SQL or JSON error occurs; errors are only logged at INFO level,
     * unlike the strict handling in getLayouts, so callers must check for null.
     */
    public Layout getLayout(int id) {
        String queryBuilder = "SELECT * FROM LAYOUTS WHERE layoutid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                 int layoutIdCol = resultSet.findColumn("layoutid");
                 int projectName = resultSet.findColumn("name");
                 int syncEnabled = resultSet.findColumn("cloudsyncenabled");
                 int rawEpg = resultSet.findColumn("uploadrawepg");
                 int zippedEpg = resultSet.findColumn("uploadzippedepg");
                 int m3u = resultSet.findColumn("m3ufilename");
                 int epg = resultSet.findColumn("epgfilename");
                 int cloud = resultSet.findColumn("cloudfolder");

                 int mLink = resultSet.findColumn("m3ulink");
                 int tmLink = resultSet.findColumn("tinyurlm3ulink");

                 int eLink = resultSet.findColumn("epglink");
                 int teLink = resultSet.findColumn("tinyurlepglink");

                 int egzLink = resultSet.findColumn("epggzlink");
                 int tegzLink = resultSet.findColumn("tinyurlepggzlink");

                 int enabledNum = resultSet.findColumn("enabled");
                 int orderNum = resultSet.findColumn("projectorder");
                 int outputDirecNum = resultSet.findColumn("outputdirectory");
                 int usersNum = resultSet.findColumn("users");
                 int outputEpgNum = resultSet.findColumn("outputlayoutepg");
                 int channelNumCol = resultSet.findColumn("startingchannelnumber");
                 int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
                 int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");

                 int m3uEnabledCol = resultSet.findColumn("m3uenabled");
                 int xcEnabledCol = resultSet.findColumn("xcenabled");

                 int daysToKeepCol = resultSet.findColumn("daystokeep");

                 int epgOverrideColumn = resultSet.findColumn("epgoverride");

                 int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");

                 int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");

                 int titleColumn = resultSet.findColumn("title");
                 int descriptionColumn = resultSet.findColumn("description");
                 int to_removeColumn = resultSet.findColumn("to_remove");
                 int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

                 // Only the first matching row is read.
                 if (resultSet.next()) {
                     int layoutId = resultSet.getInt(layoutIdCol);
                     String name = resultSet.getString(projectName);
                     boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                     boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                     boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                     String m3uFilename = resultSet.getString(m3u);
                     String epgFilename = resultSet.getString(epg);
                     String cloudFolder = resultSet.getString(cloud);

                     String m3uLink = resultSet.getString(mLink);
                     String tinyM3uLink = resultSet.getString(tmLink);

                     String epgLink = resultSet.getString(eLink);
                     String tinyEpgLink = resultSet.getString(teLink);

                     String epgGZLink = resultSet.getString(egzLink);
                     String tinyEpgGZLink = resultSet.getString(tegzLink);

                     boolean enabled = resultSet.getBoolean(enabledNum);
                     int order = resultSet.getInt(orderNum);
                     String outputDirec = resultSet.getString(outputDirecNum);
                     String users = resultSet.getString(usersNum);
                     ArrayList<Integer> usersArray = mapper.readValue(
                             users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                     boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                     int channelNum = resultSet.getInt(channelNumCol);

                     if (outputDirec == null || outputDirec.isEmpty()) {
                         outputDirec = IPTVBoss.getMainFolder() + "output";
                     }

                     String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                     ArrayList<Integer> sourceIds = mapper.readValue(
                             newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                     boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);

                     boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                     boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);

                     int daysToKeep = resultSet.getInt(daysToKeepCol);
                     boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);

                     ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));

                     boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                     // Here the component columns go through this class's own
                     // stringToEpgComponents.
                     ArrayList<EpgComponent> title = stringToEpgComponents(resultSet.getString(titleColumn));
                     ArrayList<EpgComponent> description = stringToEpgComponents(resultSet.getString(descriptionColumn));
                     ArrayList<EpgComponent> toRemove = stringToEpgComponents(resultSet.getString(to_removeColumn));

                     Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink, tinyM3uLink, epgLink,
                             tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags,
                             preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                     layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                     layout.setBossOutputEnabled(readBossOutputEnabled(resultSet));
                     Integer priority = readStreamPriority(resultSet);
                     layout.setStreamPriority(priority == null ? 0 : priority);
                     readLayoutOutputMetadata(layout, resultSet);

                     return layout;
                 }

            }
        } catch (SQLException | JsonProcessingException ex) {
            IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
        }
        // Reached when the query returns no row or after a logged failure.
        return null;
    }

    /**
     * Splits colon-separated names and maps each, upper-cased, to an EpgComponent constant; null
     * or empty text yields an empty list. Example: a:b becomes valueOf("A") followed by
     * valueOf("B"). String.split drops trailing empty pieces, so a trailing colon is ignored, but
     * a leading or doubled colon produces an empty name. That, or any unknown name, makes valueOf
     * throw IllegalArgumentException, which is not caught here.
     */
    public ArrayList<EpgComponent> stringToEpgComponents(String text) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            String[] comps = text.split(":");
            for (String component : comps) {
                EpgComponent comp = EpgComponent.valueOf(component.toUpperCase());
                components.add(comp);
            }
        }
        return components;
    }

    /**
     * Decodes the m3uoutputtags column as a JSON array of M3uOutputTag objects. Null or empty text
     * means no tags rather than a parse error, while malformed JSON throws JsonProcessingException
     * to the caller's catch.
     */
    private ArrayList<M3uOutputTag> readM3uOutputTags(String value) throws JsonProcessingException {
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        return mapper.readValue(value,
                mapper.getTypeFactory().constructCollectionType(ArrayList.class, M3uOutputTag.class));
    }

    // The column may be missing in older schemas, so it is looked up by label
    private boolean readBossOutputEnabled(ResultSet resultSet) throws SQLException {
        // Labels are compared case-insensitively over 1-based column indexes; an absent column and
        // an SQL NULL value both yield false.
        ResultSetMetaData metadata = resultSet.getMetaData();
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            if ("bossoutputenabled".equalsIgnoreCase(metadata.getColumnLabel(i))) {
                return resultSet.getBoolean(i);
            }
        }
        return false;
    }

    /**
     * Reads the five last-output columns by label on each call. getLong returns 0 for SQL NULL, so
     * a NULL attempt or success time arrives as 0, while the three string columns stay null.
     */
    private void readLayoutOutputMetadata(Layout layout, ResultSet resultSet) throws SQLException {
        layout.setOutputMetadata(
                resultSet.getLong("lastoutputattemptat"),
                resultSet.getLong("lastoutputsuccessat"),
                resultSet.getString("lastoutputstatus"),
                resultSet.getString("lastoutputtypes"),
                resultSet.getString("lastoutputerror")
        );
    }

    /**
     * Creates the per-layout channel table if absent, so repeated calls for one layout leave an
     * existing table as it is; for example layout 7 gives LAYOUTCHANNELS7. New rows get namemode
     * NAMED_UNIVERSAL and ignorecustompresentation FALSE unless given. channelid is both UNIQUE
     * and the primary key, which the 23505 check in addNewLayoutChannel relies on. Failures go to
     * errorHandler.
     */
    public void createLayoutChannelsTable(Layout layout) {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {

            // The DDL runs in an explicit transaction committed below, and
            // invalidateLayoutSourceIds runs only after a successful commit.
            connection.setAutoCommit(false);

            String table = "CREATE TABLE IF NOT EXISTS LAYOUTCHANNELS" + layout.getLayoutId()
                    + "(channelid INT NOT NULL UNIQUE,sourceid INT,channelorder INT,groupid INT,channelkey VARCHAR,enabled BOOLEAN,customchannelnumber INT,categoryid VARCHAR,categorytype VARCHAR,namemode VARCHAR DEFAULT 'NAMED_UNIVERSAL',customname VARCHAR,ignorecustompresentation BOOLEAN DEFAULT FALSE,streampriority INT,PRIMARY KEY (channelid))";

            assert stmt != null;
            stmt.execute(table);

            connection.commit();
            invalidateLayoutSourceIds();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Inserts a channel into its layout's table and registers its XC stream identity in one
     * transaction. xcStreamIds.initialize runs before the lock is taken; the synchronized block
     * then serializes concurrent inserts, so registration and commit happen as one unit per
     * channel. Unlike the other writes here, failures are thrown: a duplicate channelid raises
     * LayoutChannelIdConflictException and any other SQL error raises IllegalStateException.
     */
    public void addNewLayoutChannel(LayoutChannel channel) {
        xcStreamIds.initialize();
        synchronized (xcStreamIds) {
            // The backup is marked dirty before the insert is tried, so it is marked even when the
            // insert then fails.
            markGuiBackupDirty("layout channel added");
            String queryBuilder = "INSERT INTO LAYOUTCHANNELS" + channel.getLayoutId()
                    + " (channelid , channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid, namemode, customname, ignorecustompresentation, streampriority) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                // Auto-commit is off so the channel row and the XC identity written by
                // xcStreamIds.add on this same connection are committed together; if either
                // throws, commit is never reached.
                connection.setAutoCommit(false);
                preparedStatement.setInt(1, channel.getId());
                preparedStatement.setString(2, channel.getChannelKey());
                preparedStatement.setInt(3, channel.getSourceId());
                preparedStatement.setInt(4, channel.getGroupId());
                preparedStatement.setInt(5, channel.getOrder());
                preparedStatement.setBoolean(6, channel.isEnabled());
                preparedStatement.setInt(7, channel.getCustomChannelNumber());
                preparedStatement.setString(8, channel.getType().toString());
                preparedStatement.setString(9, channel.getCategoryId());
                preparedStatement.setString(10, channel.getNameMode().name());
                preparedStatement.setString(11, channel.getCustomName());
                preparedStatement.setBoolean(12, channel.isIgnoreCustomPresentation());
                // setObject with an explicit INTEGER type takes a boxed priority, including null,
                // which setInt cannot accept.
                preparedStatement.setObject(13, channel.getStreamPriority(), Types.INTEGER);

                preparedStatement.executeUpdate();
                xcStreamIds.add(connection, channel.getLayoutId(), channel.getId());
                connection.commit();
                // The XC cache is invalidated only when no XC mutation is active; otherwise it is
                // left as is.
                if (!isXcMutationActive()) {
                    xcStreamIds.invalidate();
                }
                invalidateLayoutSourceIds();
            } catch (SQLException sqlEx) {
                // 23505: unique constraint violation
                if ("23505".equals(sqlEx.getSQLState())) {
                    throw new LayoutChannelIdConflictException(
                            channel.getLayoutId(), channel.getId(), sqlEx);
                }
                throw new IllegalStateException(
                        "Could not persist layout channel and XC identity", sqlEx);
            }
        }
    }

    /**
     * Returns one above the highest channelid in the layout's table. On an empty table MAX yields
     * SQL NULL, which getLong reads as 0, so the first id is 1; with ids 1, 5 and 41 the result is
     * 42, and gaps are not reused. The id is only computed, not reserved; a clash on insert
     * surfaces as LayoutChannelIdConflictException. The table must already exist, and any SQL
     * failure becomes IllegalStateException.
     */
    public int findNextLayoutChannelId(int layoutId) {
        String queryBuilder = "SELECT MAX(channelid) FROM LAYOUTCHANNELS" + layoutId;

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // The maximum is held as a long and checked against Integer.MAX_VALUE so the +1 below
            // can never wrap to a negative id.
            long maximum = 0;
            if (resultSet.next()) {
                maximum = resultSet.getLong(1);
            }
            if (maximum >= Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "No available layout-channel ID remains for layout " + layoutId);
            }
            return (int) maximum + 1;
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "Could not find a free layout-channel ID for layout " + layoutId, e);
        }
    }

    /**
     * Rewrites the editable columns of one channel row matched by channelid; sourceid, channelkey
     * and categorytype keep their inserted values. A channelid with no row updates nothing and
     * raises no error. SQL failures go to errorHandler instead of being thrown, and the backup is
     * marked dirty before the update runs.
     */
    public void updateLayoutChannel(LayoutChannel chan) {
        markGuiBackupDirty("layout channel updated");
        String queryBuilder = "UPDATE LAYOUTCHANNELS" + chan.getLayoutId() +
                " SET groupid = ?, channelorder = ?, enabled = ?, customchannelnumber = ?, categoryid = ?, namemode = ?, customname = ?, ignorecustompresentation = ?, streampriority = ? WHERE channelid = ?;";


        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, chan.getGroupId());
            preparedStatement.setInt(2, chan.getOrder());
            preparedStatement.setBoolean(3, chan.isEnabled());
            preparedStatement.setInt(4, chan.getCustomChannelNumber());
            preparedStatement.setString(5, chan.getCategoryId());
            preparedStatement.setString(6, chan.getNameMode().name());
            preparedStatement.setString(7, chan.getCustomName());
            preparedStatement.setBoolean(8, chan.isIgnoreCustomPresentation());
            // Same boxed binding as in addNewLayoutChannel, so a null priority is written as SQL
            // NULL.
            preparedStatement.setObject(9, chan.getStreamPriority(), Types.INTEGER);
            // The channel id binds the WHERE clause, which is the last placeholder.
            preparedStatement.setInt(10, chan.getId());
            preparedStatement.executeUpdate();
            // Cached layout source ids are dropped only after executeUpdate returns without error.
            invalidateLayoutSourceIds();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

}
