/*
 * Stores layout settings in the LAYOUTS table and manages each layout's own LAYOUTCHANNELS and
 * LAYOUTGROUPS tables, opening a new JDBC connection from getConnection for every statement.
 * Adding and updating write the same 34 columns. User lists, source categories and output tags
 * become JSON through one shared ObjectMapper, and EPG components become strings through the EPG
 * manager. loadLayouts reverses these conversions, registers each Layout with the layout manager
 * and then loads its channels and groups. Removal retires XC stream identities under a lock before
 * dropping tables, updates always run inside an XC mutation, and every change first marks the GUI
 * backup dirty.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {

    /**
     * Built with a reference back to this Database. removeLayout initializes it, locks on this
     * instance, retires a layout's identities through it and then invalidates it.
     */
    private final XcStreamIds xcStreamIds = new XcStreamIds(this);

    /**
     * Reconciled after a LAYOUTS row is updated or deleted, so that password state follows the
     * current set of layouts.
     */
    private final XcUserLayoutPasswords xcPasswords = new XcUserLayoutPasswords(this);
    /**
     * One mapper writes and reads every JSON list column, so the stored text and the parsed form
     * stay in step between add/update and loadLayouts.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Inserts only the LAYOUTS row, keyed by the id the layout already carries; it does not create
     * the per-layout channel or group tables. Unlike updateLayout it does not enter an XC
     * mutation. SQL and JSON serialization errors are handed to errorHandler instead of being
     * thrown from here.
     */
    public void addNewLayout(Layout layout) {
        markGuiBackupDirty("layout added");
        // There are 34 placeholders in the same order as the column list, and each setX index
        // below must match that position.
        String queryBuilder = "INSERT INTO LAYOUTS (layoutid, name, cloudsyncenabled, uploadrawepg, uploadzippedepg, m3ufilename, epgfilename, cloudfolder, " +
                "m3ulink, tinyurlm3ulink, epglink, tinyurlepglink, epggzlink, tinyurlepggzlink, enabled, projectorder, outputdirectory, useoutputdirectory, users, " +
                "outputlayoutepg, startingchannelnumber, newsourcecategories, m3uoutputtags, prefergzippedepginm3u, m3uenabled, xcenabled, daystokeep, epgoverride, title, " +
                "description, to_remove, cleanupemptygroupsonsync, bossoutputenabled, streampriority) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, layout.getLayoutId());
            preparedStatement.setString(2, layout.getName());
            preparedStatement.setBoolean(3, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(4, layout.isUploadRawEPG());
            preparedStatement.setBoolean(5, layout.isUploadZippedEPG());
            preparedStatement.setString(6, layout.getM3uFileName());
            preparedStatement.setString(7, layout.getEpgFileName());
            preparedStatement.setString(8, layout.getCloudFolder());
            preparedStatement.setString(9, layout.getM3ULink());
            preparedStatement.setString(10, layout.getTinyURLM3ULink());
            preparedStatement.setString(11, layout.getEPGLink());
            preparedStatement.setString(12, layout.getTinyURLEPGLink());
            preparedStatement.setString(13, layout.getEPGGZLink());
            preparedStatement.setString(14, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(15, layout.isEnabled());
            preparedStatement.setInt(16, layout.getOrder());
            preparedStatement.setString(17, layout.getOutputDirectory());
            preparedStatement.setBoolean(18, layout.isUseCustomOutputDirectory());
            // Lists are stored as JSON text, so users [3, 7] become "[3,7]". loadLayouts parses
            // this column and newsourcecategories back as ArrayList<Integer>.
            preparedStatement.setString(19, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(20, layout.isOutputLayoutEpg());
            preparedStatement.setInt(21, layout.getStartingChannelNumber());
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(23, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(24, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(25, layout.isM3UEnabled());
            preparedStatement.setBoolean(26, layout.isXCEnabled());
            preparedStatement.setInt(27, layout.getDaysToKeep());
            preparedStatement.setBoolean(28, layout.isEpgOverride());
            // The EPG manager turns each section's components into one string, and loadLayouts
            // restores them with stringToEpgComponents.
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(31, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(32, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.setBoolean(33, layout.isBossOutputEnabled());
            // loadLayouts does not look up bossoutputenabled or streampriority by name. It reads
            // them through readBossOutputEnabled and readStreamPriority, and a null priority is
            // loaded as 0.
            preparedStatement.setInt(34, layout.getStreamPriority());
            preparedStatement.executeUpdate();
        } catch (SQLException  | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /**
     * Does nothing unless doesLayoutExist reports the layout. The steps run in order. First the
     * channel rows are deleted and XC identities are retired in one transaction. Then the channel
     * table, the group table and finally the LAYOUTS row are removed. A failure in the first step
     * throws and stops everything, but later failures only go to errorHandler and the remaining
     * steps still run.
     */
    public void removeLayout(Layout layout) {
        if (doesLayoutExist(layout)) {
            markGuiBackupDirty("layout removed");
            // Initialization happens before the lock is taken and before any identity is retired.
            xcStreamIds.initialize();
            // Holding the xcStreamIds monitor keeps the delete, retire and invalidate sequence
            // from interleaving with other code that locks the same instance.
            synchronized (xcStreamIds) {
                try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
                    // With auto-commit off, the row delete and the retirement are committed
                    // together by the single commit below. An exception before that commit leaves
                    // neither committed by this code.
                    connection.setAutoCommit(false);
                    statement.executeUpdate(
                            "DELETE FROM LAYOUTCHANNELS" + layout.getLayoutId());
                    // The same connection is passed in so the retirement joins this transaction.
                    xcStreamIds.retire(connection, layout.getLayoutId(), null);
                    connection.commit();
                    // Inside an active XC mutation the cached identities are left as they are at
                    // this point.
                    if (!isXcMutationActive()) xcStreamIds.invalidate();
                } catch (SQLException e) {
                    // Rethrowing unchecked ends removeLayout here, so the layout's tables and
                    // LAYOUTS row are kept whenever retirement fails.
                    throw new IllegalStateException("Could not retire layout XC identities", e);
                }
            }
            // The table name is built from the id, so layout 5 drops LAYOUTCHANNELS5. IF EXISTS
            // keeps this from failing when the table was never created.
            String queryBuilder = "DROP TABLE IF EXISTS LAYOUTCHANNELS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                // The cached layout source ids are invalidated after each successful step, so
                // nothing keeps reading data that has already been dropped.
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            queryBuilder = "DROP TABLE IF EXISTS LAYOUTGROUPS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            // The LAYOUTS row is deleted last, after the per-layout tables are gone.
            queryBuilder = "DELETE FROM LAYOUTS WHERE layoutid = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, layout.getLayoutId());
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
                // Passwords are reconciled only after the row delete succeeds; if it throws,
                // reconcile is skipped.
                xcPasswords.reconcile();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    /**
     * On the first call without an active mutation, the method wraps itself in xcMutation and
     * returns. The nested call then sees an active mutation and does the write. The lambda returns
     * null only because xcMutation takes a callback that produces a value.
     */
    public void updateLayout(Layout layout) {
        // Re-run this update inside an XC mutation when none is active yet
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateLayout(layout);
                return null;
            });
            return;
        }
        markGuiBackupDirty("layout updated");
        // The layout id appears only in the WHERE clause and is never changed. If no row has that
        // id, nothing is updated and no row is inserted.
        String queryBuilder = "UPDATE LAYOUTS SET name = ?, cloudsyncenabled = ?, uploadrawepg = ?, uploadzippedepg = ?, m3ufilename = ?, " +
                "epgfilename = ?, cloudfolder = ?, m3ulink = ?, tinyurlm3ulink = ?, epglink = ?, tinyurlepglink = ?, epggzlink = ?, tinyurlepggzlink = ?, " +
                "enabled = ?, projectorder = ?, outputdirectory = ?, useoutputdirectory = ?, users = ?, outputlayoutepg = ?, startingchannelnumber = ?, " +
                "newsourcecategories = ?, m3uoutputtags = ?, prefergzippedepginm3u = ?, m3uenabled = ?, xcenabled = ?, daystokeep = ?, epgoverride = ?, title = ?, " +
                "description = ?, to_remove = ?, cleanupemptygroupsonsync = ?, bossoutputenabled = ?, streampriority = ? " +
                "WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, layout.getName());
            preparedStatement.setBoolean(2, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(3, layout.isUploadRawEPG());
            preparedStatement.setBoolean(4, layout.isUploadZippedEPG());
            preparedStatement.setString(5, layout.getM3uFileName());
            preparedStatement.setString(6, layout.getEpgFileName());
            preparedStatement.setString(7, layout.getCloudFolder());
            preparedStatement.setString(8, layout.getM3ULink());
            preparedStatement.setString(9, layout.getTinyURLM3ULink());
            preparedStatement.setString(10, layout.getEPGLink());
            preparedStatement.setString(11, layout.getTinyURLEPGLink());
            preparedStatement.setString(12, layout.getEPGGZLink());
            preparedStatement.setString(13, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(14, layout.isEnabled());
            preparedStatement.setInt(15, layout.getOrder());
            preparedStatement.setString(16, layout.getOutputDirectory());
            preparedStatement.setBoolean(17, layout.isUseCustomOutputDirectory());
            preparedStatement.setString(18, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(19, layout.isOutputLayoutEpg());
            preparedStatement.setInt(20, layout.getStartingChannelNumber());
            preparedStatement.setString(21, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(23, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(24, layout.isM3UEnabled());
            preparedStatement.setBoolean(25, layout.isXCEnabled());
            preparedStatement.setInt(26, layout.getDaysToKeep());
            preparedStatement.setBoolean(27, layout.isEpgOverride());
            preparedStatement.setString(28, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(31, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.setBoolean(32, layout.isBossOutputEnabled());
            preparedStatement.setInt(33, layout.getStreamPriority());
            // Parameter 34 is the WHERE key, not a SET column; the other 33 follow the SET order.
            preparedStatement.setInt(34, layout.getLayoutId());
            preparedStatement.executeUpdate();
            // Reconciliation runs inside the same mutation as the update, and only when
            // executeUpdate did not throw.
            xcPasswords.reconcile();
        } catch (SQLException  | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    /*
    Only the last-output columns of LAYOUTS are persisted here.
     */
    public void updateLayoutOutputStatus(Layout layout) {
        // This is kept apart from updateLayout, so recording an output attempt neither rewrites
        // the layout's settings nor enters an XC mutation.
        markGuiBackupDirty("layout output status updated");
        String queryBuilder = "UPDATE LAYOUTS SET lastoutputattemptat = ?, lastoutputsuccessat = ?, lastoutputstatus = ?, lastoutputtypes = ?, lastoutputerror = ? WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setLong(1, layout.getLastOutputAttemptAt());
            preparedStatement.setLong(2, layout.getLastOutputSuccessAt());
            preparedStatement.setString(3, layout.getLastOutputStatus());
            preparedStatement.setString(4, layout.getLastOutputTypes());
            preparedStatement.setString(5, layout.getLastOutputError());
            preparedStatement.setInt(6, layout.getLayoutId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Creates a Layout for every LAYOUTS row and registers it. A SQL or JSON error at any row ends
     * the whole load through errorHandler, and layouts registered before that row stay registered.
     */
    public void loadLayouts() {
        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Each column index is found once before the loop, so every row is read by position. A
            // missing column makes findColumn throw before any layout is built.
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
                // The users column must hold a JSON integer array like "[3,7]". Malformed text
                // throws JsonProcessingException and ends the load.
                ArrayList<Integer> usersArray = mapper.readValue(users,
                        mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);
                // A null or empty directory falls back to the main folder with "output" appended.
                // The two parts are joined directly, so the main folder's trailing separator
                // decides the result; "/data/" gives "/data/output".
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }
                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories,
                        mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                // Output tags are parsed by readM3uOutputTags rather than read inline like the
                // integer lists.
                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                // The constructor takes the settings columns in the same order as the loaded
                // values. The remaining fields are set afterwards.
                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename,
                        cloudFolder, m3uLink, tinyM3uLink, epgLink,
                        tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds,
                        m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                // These values are applied after construction because the constructor takes no
                // parameter for them.
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                layout.setBossOutputEnabled(readBossOutputEnabled(resultSet));
                Integer priority = readStreamPriority(resultSet);
                // A null stream priority becomes 0, so older rows without a stored value still get
                // a defined priority.
                layout.setStreamPriority(priority == null ? 0 : priority);
                // The last-output columns written by updateLayoutOutputStatus are copied onto the
                // layout here.
                readLayoutOutputMetadata(layout, resultSet);
                // The layout is registered with the layout manager before its channels and groups
                // are loaded from its own tables.
                IPTVBoss.getLayoutManager().addLayout(layout);
                layout.loadChannels();
                layout.loadGroups();
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }


}
