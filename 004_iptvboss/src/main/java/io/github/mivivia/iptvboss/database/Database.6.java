/*
 * Stores and restores IPTV source definitions in the SOURCES table and deletes a source's
 * dependent rows and per-source tables when it is removed. Loading walks every SOURCES row and
 * builds an M3USource, XCSource or CustomSource from it according to list_type. Each source is
 * then either registered with the application's source manager or collected into a detached list.
 * updateSource writes a source back by binding its fields to fixed parameter positions. The shared
 * aedOutputIds tracker is told about loaded and removed sources, and removal runs while holding
 * that object's monitor.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * All methods open their own connection through getConnection, so no connection or transaction
 * outlives a single call except inside the AED cleanup block.
 */
public class Database {
    /**
     * Serves both as the lock for source removal and as the tracker that is seeded after a full
     * load and notified after a SOURCES row is deleted; it receives this Database at construction.
     */
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);
    /**
     * Removal runs while holding the aedOutputIds monitor, so it cannot interleave with any other
     * code that locks the same object.
     */
    public void removeSource(Source source) {
        synchronized (aedOutputIds) {
            removeSourceWithOutputIds(source);
        }
    }

    /**
     * Does nothing unless doesSourceExist reports the source. Otherwise it clears AED data, drops
     * the per-source tables and deletes the SOURCES row. Each of these runs on its own connection,
     * so a failure in one step is passed to errorHandler and the later steps still run.
     */
    private void removeSourceWithOutputIds(Source source) {
        if (doesSourceExist(source)) {
            markGuiBackupDirty("source removed");
            // Drop the source's AED assignments and refresh requests, then orphaned regex events, in one transaction
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ?")) {
                // Disables auto-commit so that the three deletes below take effect together at the
                // commit. The commit is reached only if all three statements succeed.
                connection.setAutoCommit(false);
                statement.setInt(1, source.getSourceId());
                statement.executeUpdate();
                try (PreparedStatement requestCleanup = connection.prepareStatement("DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ?")) {
                    requestCleanup.setInt(1, source.getSourceId());
                    requestCleanup.executeUpdate();
                }
                // Must run after the assignment delete so that the subquery sees the source's
                // assignments already gone. The IS NOT NULL filter matters because NOT IN against
                // a list containing a NULL never evaluates to true, which would delete no REGEX
                // events at all.
                try (PreparedStatement cleanup = connection.prepareStatement("DELETE FROM AED_EVENTS WHERE origin = 'REGEX' AND event_key NOT IN (SELECT event_key FROM AED_CHANNEL_ASSIGNMENTS WHERE event_key IS NOT NULL)")) {
                    cleanup.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                errorHandler(exception);
            }

            // A table name cannot be a bound parameter, so the integer id is appended directly to
            // the name. For example, source id 7 drops CHANNELS7.
            String queryBuilder = "DROP TABLE IF EXISTS CHANNELS" + source.getSourceId();
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
            } catch (SQLException exception) {
                errorHandler(exception);
            }

            // The categories table follows the same naming, so id 7 maps to CATEGORIES7. IF EXISTS
            // means a source that never created its tables does not raise an error here.
            queryBuilder = "DROP TABLE IF EXISTS CATEGORIES" + source.getSourceId();
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
            } catch (SQLException exception) {
                errorHandler(exception);
            }

            queryBuilder = "DELETE FROM SOURCES WHERE sourceid = ?";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceId());
                preparedStatement.executeUpdate();
                // Runs only when the delete returns without an exception, even if it matched zero
                // rows. A failed delete therefore leaves the tracker's state for this id
                // unchanged.
                aedOutputIds.sourceRemoved(source.getSourceId());
            } catch (SQLException exception) {
                errorHandler(exception);
            }
        }
    }

    /**
     * Overwrites every stored column of the row whose Sourceid matches and returns true only when
     * at least one row was changed. It returns false when no row has that id, and also when an
     * SQLException is passed to errorHandler.
     */
    public boolean updateSource(Source source) {
        markGuiBackupDirty("source updated");
        // The 37 placeholders are positional. Index N below must stay in step with the Nth column
        // named here, so adding a column means renumbering every later setter and the WHERE id at
        // the end.
        String queryBuilder = "UPDATE SOURCES SET list_name = ?, list_type = ?, username = ?, password = ?, url = ?, last_sync = ?, auto_sync = ?, auto_Remove = ?, stream_format = ?, " +
                "auto_enable_groups = ?, auto_remove_days = ?, last_output = ?, usem3useries = ?, batchsize = ?, delay = ?, expiry = ?, maxconnections = ?, color = ?, colordark = ?, " +
                "usestoken = ?, ignore_vod = ?, ignore_series = ?, sourceprefix = ?, useasprefix = ?, outputvod = ?, outputseries = ?, timezone = ?, custom_sports_channel_names = ?, " +
                "last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ?, nogui_user_checks_disabled = ?, auto_remove_stale_groups = ?, stale_group_removal_days = ? WHERE Sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, source.getName());
            preparedStatement.setString(2, source.getType());
            preparedStatement.setString(3, source.getUsername());
            preparedStatement.setString(4, source.getPassword());
            preparedStatement.setString(5, source.getUrl());
            preparedStatement.setString(6, source.getLastSync());
            preparedStatement.setBoolean(7, source.syncOnStart());
            preparedStatement.setBoolean(8, source.autoDeleteRemoved());
            preparedStatement.setString(9, source.getStreamFormat());
            preparedStatement.setBoolean(10, source.isAutoEnableNewCategories());
            preparedStatement.setInt(11, source.getDaysToWaitForRemoval());
            preparedStatement.setString(12, source.getLastOutput());
            // Positions 13 to 17 and 27 hold type-specific values, so they are bound per subclass.
            // Everything else is bound uniformly after the switch.
            switch (source) {
                case XCSource xcSource -> {
                    preparedStatement.setBoolean(13, xcSource.useM3uForSeries());
                    preparedStatement.setInt(14, xcSource.getBatchSize());
                    // The delay column is always written as 0 here, so rows saved by this method
                    // are read back by the loaders without any batch-size division.
                    preparedStatement.setInt(15, 0);
                    preparedStatement.setString(16, xcSource.getExpiry());
                    preparedStatement.setString(17, xcSource.getMaxConnections());
                    preparedStatement.setString(27, xcSource.getTimezone());
                }
                case M3USource m3USource -> {
                    // For M3U sources, the usem3useries column carries isUsesPassword instead of a
                    // series flag. The loaders pass that column back in the matching constructor
                    // position.
                    preparedStatement.setBoolean(13, m3USource.isUsesPassword());
                    preparedStatement.setInt(14, 0);
                    preparedStatement.setInt(15, 0);
                    preparedStatement.setString(16, "");
                    preparedStatement.setString(17, "");
                    preparedStatement.setString(27, "");
                }
                // Custom sources have no series flag, batch size, expiry, connection limit or
                // timezone, so neutral values fill those positions.
                case CustomSource customSource -> {
                    preparedStatement.setBoolean(13, false);
                    preparedStatement.setInt(14, 0);
                    preparedStatement.setInt(15, 0);
                    preparedStatement.setString(16, "");
                    preparedStatement.setString(17, "");
                    preparedStatement.setString(27, "");
                }
                default -> {
                }
            }
            preparedStatement.setString(18, source.getColor());
            preparedStatement.setString(19, source.getDarkColor());
            preparedStatement.setBoolean(20, source.isUsesToken());
            preparedStatement.setBoolean(21, source.isIgnoreVod());
            preparedStatement.setBoolean(22, source.isIgnoreSeries());
            preparedStatement.setString(23, source.getPrefix());
            preparedStatement.setBoolean(24, source.isUseAsPrefix());
            preparedStatement.setBoolean(25, source.isOutputVodToM3u());
            preparedStatement.setBoolean(26, source.isOutputSeriesToM3u());
            preparedStatement.setString(28, source.getCustomSportsChannelNames());
            // The three timing values go through setNullableLong rather than setLong, while status
            // and run id are plain strings.
            setNullableLong(preparedStatement, 29, source.getLastStartedAt());
            setNullableLong(preparedStatement, 30, source.getLastSuccessAt());
            setNullableLong(preparedStatement, 31, source.getLastFailedAt());
            preparedStatement.setString(32, source.getLastStatus());
            preparedStatement.setString(33, source.getLastRunId());
            preparedStatement.setBoolean(34, source.isNoGuiUserChecksDisabled());
            preparedStatement.setBoolean(35, source.isAutoRemoveStaleGroups());
            preparedStatement.setInt(36, source.getStaleGroupRemovalDays());
            // The id binds the WHERE clause, so it must stay the last parameter.
            preparedStatement.setInt(37, source.getSourceId());

            return (preparedStatement.executeUpdate() > 0);
        } catch (SQLException exception) {
            errorHandler(exception);
            return false;
        }
    }

    /**
     * Runs the load inside readStrict, whose callable returns null because only the side effects
     * matter. The default-user check comes after readStrict returns, so it sees the sources the
     * load registered.
     */
    public void loadSources(boolean forceSync, boolean safeMode) {
        readStrict(() -> {
            loadSourcesWithOutputIds(forceSync, safeMode);
            return null;
        });
        // In safe mode, or when no sources were loaded, ensureDefaultUser is not called.
        if (!safeMode && !IPTVBoss.getSourceManager().getSources().isEmpty()) {
            IPTVBoss.getSourceManager().ensureDefaultUser();
        }
    }

    /**
     * Registers every recognised row with the source manager via addSource(source, false). It then
     * seeds aedOutputIds and refreshes layouts, and it must run only once the SOURCES table is
     * readable. An SQLException goes to handleStrictReadFailure instead of errorHandler.
     */
    private void loadSourcesWithOutputIds(boolean forceSync, boolean safeMode) {
        String queryBuilder = "SELECT * FROM SOURCES ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Column positions are resolved once by name before the loop, so the per-row reads do
            // not depend on the table's column order. A missing column throws here and aborts the
            // whole load.
            int listName = resultSet.findColumn("list_name");
            int typeIndex = resultSet.findColumn("list_type");
            int SourceIDIndex = resultSet.findColumn("Sourceid");
            int usernameIndex = resultSet.findColumn("username");
            int passwordIndex = resultSet.findColumn("password");
            int urlIndex = resultSet.findColumn("url");
            int lastsyncIndex = resultSet.findColumn("last_sync");
            int syncOnStartIndex = resultSet.findColumn("auto_sync");
            int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            int streamFormatIndex = resultSet.findColumn("stream_format");
            int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            int daysIndex = resultSet.findColumn("auto_remove_days");
            int lastOutputIndex = resultSet.findColumn("last_output");
            int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            int batchSizeCol = resultSet.findColumn("batchsize");
            int delayCol = resultSet.findColumn("delay");
            int colorCol = resultSet.findColumn("color");
            int expiryCol = resultSet.findColumn("expiry");
            int maxConCol = resultSet.findColumn("maxconnections");
            int colorDarkCol = resultSet.findColumn("colordark");
            int tokenCol = resultSet.findColumn("usestoken");
            int iVodNum = resultSet.findColumn("ignore_vod");
            int iSeriesNum = resultSet.findColumn("ignore_series");
            int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            int outputVoDNum = resultSet.findColumn("outputvod");
            int outputSeriesNum = resultSet.findColumn("outputseries");
            int timezoneNum = resultSet.findColumn("timezone");
            int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");

            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);

                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                // The stored batch size is divided by a positive delay using integer division. For
                // example, batchsize 100 with delay 4 gives 25, and 10 with delay 3 gives 3. A
                // delay of 0 or below leaves the value unchanged.
                if (delay > 0) {
                    batchSize /= delay;
                }
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                // A NULL prefix becomes an empty string, so the constructors never receive null
                // for it.
                if (sourcePrefix == null) {
                    sourcePrefix = "";
                }

                // The type match ignores case, so "M3U" and "m3u" both build an M3USource. A row
                // whose type matches none of the three branches is skipped without notice.
                if (type.equalsIgnoreCase("m3u")) {
                    // forceSync and safeMode from the caller are passed to M3U and XC sources
                    // only; custom sources take neither.
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, forceSync, color, colorDark, useToken,
                            ignoreVod, ignoreSeries, safeMode, username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                    // applySourceSyncMetadata reads further values from the current row, so it
                    // must be called before resultSet.next() advances.
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries,
                            batchSize, forceSync, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, safeMode, sourcePrefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("custom")) {
                    // Custom sources are built from the name, type, output, colours, prefix and
                    // sports names alone. Their credentials, URL and sync settings are ignored.
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                }
            }
            // Runs only after every row has been added, so the tracker is seeded from the complete
            // set of loaded sources together with the EPG manager's advanced dummy channels.
            // Layouts are then rebuilt against that set.
            aedOutputIds.initializeLoaded(IPTVBoss.getSourceManager(), IPTVBoss.getEpgManger().getAdvancedDummyChannels());
            IPTVBoss.getLayoutManager().updateLayouts();
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
    }

    /**
     * Counts rows that either sync on start or have never recorded a sync, where last_sync is NULL
     * or empty, and returns true when the count is above zero. If the query fails, the exception
     * goes to errorHandler and the method returns false.
     */
    public boolean hasSourcesRequiringStartupSync() {
        String query = "SELECT COUNT(*) FROM SOURCES WHERE auto_sync = TRUE OR last_sync IS NULL OR last_sync = ''";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query);
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1) > 0;
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    /**
     * Builds the same source objects as the startup load but only collects them in a new list.
     * Nothing is registered with the source manager, aedOutputIds is not touched and layouts are
     * not refreshed.
     */
    public ArrayList<Source> getSources() {
        ArrayList<Source> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM SOURCES ;";
        // If an SQLException occurs part-way through, errorHandler receives it and the list is
        // still returned with whatever rows were read before the failure. If no row has a
        // recognised type, the list is empty.
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int listName = resultSet.findColumn("list_name");
            int typeIndex = resultSet.findColumn("list_type");
            int SourceIDIndex = resultSet.findColumn("Sourceid");
            int usernameIndex = resultSet.findColumn("username");
            int passwordIndex = resultSet.findColumn("password");
            int urlIndex = resultSet.findColumn("url");
            int lastsyncIndex = resultSet.findColumn("last_sync");
            int syncOnStartIndex = resultSet.findColumn("auto_sync");
            int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            int streamFormatIndex = resultSet.findColumn("stream_format");
            int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            int daysIndex = resultSet.findColumn("auto_remove_days");
            int lastOutputIndex = resultSet.findColumn("last_output");
            int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            int batchSizeCol = resultSet.findColumn("batchsize");
            int delayCol = resultSet.findColumn("delay");
            int colorCol = resultSet.findColumn("color");
            int expiryCol = resultSet.findColumn("expiry");
            int maxConCol = resultSet.findColumn("maxconnections");
            int colorDarkCol = resultSet.findColumn("colordark");
            int tokenCol = resultSet.findColumn("usestoken");
            int iVodNum = resultSet.findColumn("ignore_vod");
            int iSeriesNum = resultSet.findColumn("ignore_series");
            int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            int outputVoDNum = resultSet.findColumn("outputvod");
            int outputSeriesNum = resultSet.findColumn("outputseries");
            int timezoneNum = resultSet.findColumn("timezone");
            int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");

            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);

                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                // This applies the same batch-size rule as the startup load, so both paths produce
                // identical XC batch sizes for a given row.
                if (delay > 0) {
                    batchSize /= delay;
                }
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                if (sourcePrefix == null) {
                    sourcePrefix = "";
                }
                if (type.equalsIgnoreCase("m3u")) {
                    // forceSync and safeMode are fixed to false here, so sources obtained this way
                    // never request a forced sync or safe-mode behaviour.
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, false, color, colorDark, useToken,
                            ignoreVod, ignoreSeries, false, username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries,
                            batchSize, false, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries, timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("custom")) {
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix, customSportsChannelNames);
                    // As in the startup load, the row's extra metadata is applied while the cursor
                    // still points at this row.
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        // The returned list holds fresh objects that are separate from the ones the source manager
        // holds.
        return sources;
    }
}
