/*
 * Persists source channel edits and removals into per-source tables named CHANNELS plus the source
 * id. It keeps the AED assignment and refresh-request rows and the in-memory output id tracker in
 * step with those writes. Updates, removals and strict saves serialize on the output id tracker,
 * and writes that touch AED state also take a second persistence lock, always in that order.
 * Strict saves run every change in one transaction that rolls back and throws when a targeted row
 * is missing. Single-channel updates and removals hand errors to the error handler instead of
 * throwing. Tracker notifications follow the database work only after it returns.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SourceSyncDiagnostics;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Database {
    /**
     * Tracks AED output ids and also serves as the outer monitor for updates, removals and strict
     * saves.
     */
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);
    /**
     * Inner lock for AED persistence, taken here only while aedOutputIds is already held, which
     * keeps the lock order fixed.
     */
    private final Object aedPersistenceLock = new Object();
    /**
     * Shared Jackson mapper that turns episode lists into JSON for the episodes column.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Result of deleteAedState: whether any AED state was removed, and whether orphan cleanup may
     * be needed afterwards.
     */
    private record AedDeletion(boolean changed, boolean orphansPossible) {}

    /**
     * Writes the edited channel fields and drops the AED assignment and refresh-request
     * rows of the edited channels, all in one transaction. The row is matched by its
     * current category id, so the save fails if the row no longer exists.
     *
     * <p>A failure causes a rollback and an exception rather than a skipped setting.
     */
    public void saveAedChannelEditsStrict(Collection<Channel> edits) {
        // An empty collection returns before any lock or connection is taken, so nothing is
        // committed or marked dirty.
        if (edits.isEmpty()) return;

        // Lock order: output id allocation first, AED database persistence second.
        synchronized (aedOutputIds) {
            synchronized (aedPersistenceLock) {
                // The TreeMap groups edits by source id in ascending order, so each source's table
                // gets one prepared statement and one batch; edits for sources 3, 1, 3 give two
                // batches, source 1 first and then source 3.
                Map<Integer, List<Channel>> edits_by_source = new TreeMap<>();
                for (Channel edit : edits) {
                    edits_by_source.computeIfAbsent(edit.getSourceId(), ignored -> new ArrayList<>()).add(edit);
                }

                // Becomes true only if some assignment row was actually deleted; refresh-request
                // deletions are not counted, since only the assignment table's counts are read.
                boolean structural_edit = false;
                try (Connection connection = getConnection()) {
                    // Auto-commit is off so the channel updates, both deletes and any orphan
                    // collection commit or roll back together.
                    connection.setAutoCommit(false);
                    try {
                        for (Map.Entry<Integer, List<Channel>> source_edits : edits_by_source.entrySet()) {
                            int source_id = source_edits.getKey();
                            try (PreparedStatement stmt = connection.prepareStatement(channelUpdateSql(source_id))) {
                                for (Channel chan : source_edits.getValue()) {
                                    // Runs before binding, so any change it makes to the channel
                                    // is what gets written.
                                    aedOutputIds.applyKnownNumber(chan);
                                    // The WHERE clause matches the channel's current category id,
                                    // so a row stored under another category matches zero rows and
                                    // fails the batch check below.
                                    bindChannelUpdate(stmt, chan,
                                            chan.getCategoryId(),
                                            chan.getChannelUrl());
                                    stmt.addBatch();
                                }
                                requireUpdatedChannels(stmt.executeBatch());
                            }
                        }

                        // Drop the AED assignment and refresh-request rows of the edited channels.
                        for (String table : List.of("AED_CHANNEL_ASSIGNMENTS", "AED_REFRESH_REQUESTS")) {
                            // The table name comes only from the fixed two-item list; one batch
                            // covers all edits across sources because source_id is a bound column
                            // here.
                            String query = "DELETE FROM " + table
                                    + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
                            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                                for (Channel edit : edits) {
                                    setAedChannelIdentity(stmt, edit);
                                    stmt.addBatch();
                                }
                                int[] counts = stmt.executeBatch();
                                if (table.equals("AED_CHANNEL_ASSIGNMENTS")) {
                                    for (int count : counts) {
                                        structural_edit |= count != 0;
                                    }
                                }
                            }
                        }
                        if (structural_edit) {
                            // Orphan collection uses the same connection before commit, so its
                            // effects share the transaction.
                            collectAedOrphansUnlessBatched(connection);
                        }
                        connection.commit();
                    } catch (SQLException | JsonProcessingException | RuntimeException e) {
                        rollbackQuietly(connection);
                        throw e;
                    }
                } catch (SQLException | JsonProcessingException e) {
                    // Checked failures, including ones raised while closing the connection,
                    // surface as IllegalStateException.
                    throw new IllegalStateException("Unable to save AED channel edits", e);
                }

                // Tracker updates and the committed notification run only after a successful
                // commit, still under both locks, so the tracker is not told about rows that
                // rolled back.
                for (Channel edit : edits) {
                    aedOutputIds.channelSaved(edit);
                }
                aedStateCommitted(structural_edit);
                markGuiBackupDirty("AED channel edits saved");
            }
        }
    }

    /**
     * Sets the aedneedsrefresh flag on each channel's stored row, grouped per source like the
     * strict save, without taking either lock. A missing row fails through requireUpdatedChannels,
     * rolls back every source's batch and comes out as IllegalStateException. There is no empty
     * check, so an empty collection still opens a connection and commits a transaction with no
     * statements.
     */
    public void markAedChannelEditsPending(Collection<Channel> channels) {
        Map<Integer, List<Channel>> sourceEdits = new TreeMap<>();
        for (Channel channel : channels) {
            sourceEdits.computeIfAbsent(channel.getSourceId(), ignored -> new ArrayList<>()).add(channel);
        }

        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Map.Entry<Integer, List<Channel>> entry : sourceEdits.entrySet()) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE CHANNELS" + entry.getKey()
                                    + " SET aedneedsrefresh = TRUE WHERE channelkey = ? AND type = ? AND categoryid = ?")) {
                        for (Channel channel : entry.getValue()) {
                            statement.setString(1, channel.getChannelKey());
                            statement.setString(2, channel.getType().name());
                            statement.setString(3, channel.getCategoryId());
                            statement.addBatch();
                        }
                        requireUpdatedChannels(statement.executeBatch());
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                rollbackQuietly(connection);
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to mark the saved AED edits for refresh", e);
        }

        // Update the in-memory objects only after the transaction succeeds.
        for (Channel channel : channels) {
            channel.setAedNeedsRefresh(true);
        }
    }

    /**
     * Treats a count of zero, or EXECUTE_FAILED, as a vanished row, while SUCCESS_NO_INFO and
     * positive counts pass. For counts {1, 0, 1} the second entry throws, and the caller's
     * rollback undoes the first update too.
     */
    private void requireUpdatedChannels(int[] counts) throws SQLException {
        for (int count : counts) {
            if (count == 0 || count == PreparedStatement.EXECUTE_FAILED) {
                throw new SQLException("A source channel no longer exists; the edit was not saved");
            }
        }
    }

    /**
     * Holds the tracker monitor for the whole update, so applying the known number and the later
     * channelSaved call see one consistent tracker state.
     */
    public void updateChannel(Channel chan, String oldCatId) {
        synchronized (aedOutputIds) {
            updateChannelWithOutputIds(chan, oldCatId);
        }
    }

    private void updateChannelWithOutputIds(Channel chan, String oldCatId) {
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_LOCK);
        // The persistence lock is taken only for a live AED identity whose EPG source id is not
        // -100. updateChannelRow uses the same condition to gate its AED state check, and other
        // channels update under the tracker lock alone.
        if (isLiveAedIdentity(chan) && chan.getEpgSourceId() != -100) {
            synchronized (aedPersistenceLock) {
                updateChannelRow(chan, oldCatId);
            }
        } else {
            updateChannelRow(chan, oldCatId);
        }
    }

    private void updateChannelRow(Channel chan, String oldCatId) {
        aedOutputIds.applyKnownNumber(chan);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
        // The backup is marked dirty before the write, so it stays marked even when the update
        // later fails.
        markGuiBackupDirty("source channel updated");
        String queryBuilder = channelUpdateSql(chan.getSourceId());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_CONNECTION);
        try (Connection connection = getConnection()) {
            SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
            connection.setAutoCommit(false);
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
                // A non-null oldCatId lets the WHERE clause find a row stored under a previous
                // category while parameter 7 writes the new one; moving from "5" to "9" matches
                // "5" and stores "9".
                String catId = oldCatId == null ? chan.getCategoryId() : oldCatId;
                bindChannelUpdate(preparedStatement, chan, catId, chan.getChannelUrl(true, null));

                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_CHECK);
                // This check reads the stored row, matched by catId, before executeUpdate runs, so
                // it sees the persisted state as it was before this edit.
                boolean clearAedState = isLiveAedIdentity(chan) && chan.getEpgSourceId() != -100
                        && persistedChannelUsesDummy(connection, chan, catId);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_DELETE);
                // deleteAedState runs on this connection, so the deletion commits or rolls back
                // with the channel update.
                AedDeletion aedDeletion = clearAedState ? deleteAedState(connection, chan) : new AedDeletion(false, false);

                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_EXECUTE);
                // Unlike the strict save, the returned count is not checked here; a zero-row match
                // commits with no error.
                preparedStatement.executeUpdate();
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_COMMIT);
                connection.commit();
                aedOutputIds.channelSaved(chan);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.SOURCE_UPDATE);

                // The committed notification fires only when the deletion reported a change, and
                // it passes on whether orphans may remain.
                if (aedDeletion.changed()) {
                    aedStateCommitted(aedDeletion.orphansPossible());
                }
            } catch (SQLException | JsonProcessingException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException | JsonProcessingException e) {
            // Failures are routed to the shared database's errorHandler rather than thrown, so the
            // method returns normally after a failure.
            IPTVBoss.getDatabase().errorHandler(e);
        }
    }

    /**
     * Builds the update for one source's CHANNELS table with 39 SET placeholders followed by 3
     * WHERE placeholders, 42 in all. bindChannelUpdate must follow these positions exactly, so a
     * new column has to be added in both places.
     */
    private String channelUpdateSql(int sourceId) {
        return "UPDATE CHANNELS" + sourceId
                + " SET channelname = ?, epgid = ?, tvgid = ?, orgtvgid = ?,"
                + "tvglogo = ?, orglogo = ?, categoryid = ?, orgcategoryid = ?,"
                + " lastsync = ?, url = ?, catchup = ?, orgchannelname = ?,"
                + " addedtoboss = ?, catchupstring = ?, catchupsource = ?,"
                + " catchupdays = ?, channelorder = ?, ignorenamechanges = ?,"
                + " adddate = ?, episodes = ?, timeshift = ?, cuid = ?,"
                + " autoupdatelogo = ?, autologosource = ?, magicmapped = ?,"
                + " lastadvdumupdate = ?, aedneedsrefresh = ?, lastaedupdatename = ?,"
                + " lastaedupdatelogo = ?, lastaedevent = ?, lastaedleague = ?,"
                + " lastaedteam = ?, lastaedtime = ?, lastaedregexexplicitdate = ?,"
                + " staleeventname = ?, extvlcopt = ?, sxmtype = ?, aedNumber = ?,"
                + " aedlookupchannelname = ?"
                + " WHERE channelkey = ? AND type = ? AND categoryid = ?;";
    }

    /**
     * Fills all 42 placeholders of channelUpdateSql. categoryId is bound only at position 42 for
     * the match, position 7 always writes the channel's current category, and storedUrl is written
     * at position 10 as given.
     */
    private void bindChannelUpdate(PreparedStatement preparedStatement, Channel chan,
                                   String categoryId, String storedUrl)
            throws SQLException, JsonProcessingException {
        preparedStatement.setString(1, chan.getChannelname());
        preparedStatement.setInt(2, chan.getEpgSourceId());
        preparedStatement.setString(3, chan.getTvgid());
        preparedStatement.setString(4, chan.getOrgTvgid());
        preparedStatement.setString(5, chan.getTvglogo());
        preparedStatement.setString(6, chan.getOrgLogo());
        preparedStatement.setString(7, chan.getCategoryId());
        preparedStatement.setString(8, chan.getOriginalCategoryId());
        preparedStatement.setString(9, chan.getLastSync());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_SOURCE_LOOKUP);
        preparedStatement.setString(10, storedUrl);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
        preparedStatement.setBoolean(11, chan.catchupEnabled());
        preparedStatement.setString(12, chan.getOrginalChannelName());
        preparedStatement.setLong(13, chan.getAddedToBoss());
        preparedStatement.setString(14, chan.getCatchupString());
        preparedStatement.setString(15, chan.getCatchupSource());
        // Catchup days are stored as text built by string concatenation.
        preparedStatement.setString(16, "" + chan.getCatchupDays());
        preparedStatement.setInt(17, chan.getChannelOrder());
        preparedStatement.setBoolean(18, chan.isIgnoreNameChanges());
        preparedStatement.setString(19, chan.getAdded());
        // Episodes are serialized to JSON with the shared mapper; a serialization failure throws
        // JsonProcessingException, which both callers treat as a reason to roll back.
        preparedStatement.setString(20, mapper.writer().writeValueAsString(chan.getEpisodes()));
        preparedStatement.setString(21, chan.getTimeshift());
        preparedStatement.setString(22, chan.getCuid());
        preparedStatement.setBoolean(23, chan.isUpdateLogoOnSync());
        preparedStatement.setString(24, chan.getUpdateLogoSource());
        preparedStatement.setBoolean(25, chan.isMagicMapped());
        preparedStatement.setLong(26, chan.getLastAdvDumOutput());
        preparedStatement.setBoolean(27, chan.isAedNeedsRefresh());
        preparedStatement.setString(28, chan.getLastAEDUpdateChannelName());
        preparedStatement.setString(29, chan.getLastAEDUpdateLogo());
        preparedStatement.setString(30, chan.getLastAEDEvent());
        preparedStatement.setString(31, chan.getLastAEDLeague());
        preparedStatement.setString(32, chan.getTeamBasedAEDTeam());
        preparedStatement.setLong(33, chan.getLastAEDStartTime());
        preparedStatement.setBoolean(34, chan.isLastAEDRegexExplicitDate());
        preparedStatement.setBoolean(35, chan.isStaleEventName());
        preparedStatement.setString(36, chan.getEXTVLCOPT());
        preparedStatement.setString(37, chan.getSxmType());
        preparedStatement.setInt(38, chan.getAEDNumber());
        preparedStatement.setString(39, chan.getAedLookupChannelName());
        preparedStatement.setString(40, chan.getChannelKey());
        preparedStatement.setString(41, chan.getType().toString());
        preparedStatement.setString(42, categoryId);
    }

    /**
     * Checks whether the channel's source table holds any channel with the
     * channel's category id.
     *
     * @param channel channel to be checked
     * @return boolean whether such a row exists
     */
    public boolean doesChannelExist(Channel channel) {
        // Count with LIMIT 1 still returns the full number of matches in its single row, and any
        // positive count means true. A query failure goes to errorHandler, and the method then
        // returns false.
        int count = 0;
        final String queryBuilder = "SELECT Count(channelkey) FROM CHANNELS" + channel.getSourceId()
                + " WHERE categoryid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getCategoryId());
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

    /**
     * Removal takes only the tracker monitor itself.
     */
    public void removeChannel(Channel channel) {
        synchronized (aedOutputIds) {
            removeChannelWithOutputIds(channel);
        }
    }

    private void removeChannelWithOutputIds(Channel channel) {
        // Backup dirtiness and clearAedState happen before the delete and outside its connection,
        // so they take effect even if the row delete then fails.
        markGuiBackupDirty("source channel removed");
        clearAedState(channel);

        String queryBuilder = "DELETE FROM CHANNELS" + channel.getSourceId()
                + " WHERE channelkey = ? AND type = ? AND categoryid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getChannelKey());
            preparedStatement.setString(2, channel.getType().toString());
            preparedStatement.setString(3, channel.getCategoryId());
            preparedStatement.executeUpdate();
            // The tracker learns of the removal after executeUpdate returns, whatever the deleted
            // count, and is not told at all if the delete throws.
            aedOutputIds.channelRemoved(channel);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }
}
