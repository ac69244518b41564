/*
 * Each method gets its own connection through connection(), binds its values by placeholder
 * position and leaves try-with-resources to close the statement and connection. That happens even
 * when the SQLException is wrapped. insert and setNullableLong map nullable record fields to SQL
 * NULL on the way in. findRecent maps NULL back to null on the way out and builds its WHERE clause
 * from the filters it is given. No state is kept between calls beyond the Database reference, so
 * calls need no particular order.
 */
package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes SYNC_RUN_HISTORY, the table Database.createSyncRunHistoryTable makes. A run's
 * age is its completion time, or its start time while it has none. Every database failure, and a
 * missing database, is thrown as IllegalStateException, which the callers catch and log.
 */
public class SyncRunHistoryRepository {

    /**
     * Shared by pruneOlderThan and findRecent so both judge age the same way: a row with
     * completed_at NULL and started_at 1000 counts as 1000.
     */
    private static final String RUN_TIME = "COALESCE(completed_at, started_at)";

    private final Database database;

    public SyncRunHistoryRepository(Database database) {
        this.database = database;
    }

    /**
     * Writes the run as a new row; the id of the record is ignored and assigned by the table.
     */
    public void insert(SyncRunHistory run) {
        // The id column is left out so the table assigns it. The bind indexes below must follow
        // this column order, 1 to 19.
        String sql = "INSERT INTO SYNC_RUN_HISTORY (schedule_id, schedule_name, run_id, run_source, device_id, "
                + "started_at, completed_at, status, sync_sources, sync_epgs, output_m3u, output_xml, "
                + "source_success_count, source_failed_count, source_skipped_count, epg_success_count, "
                + "epg_failed_count, epg_skipped_count, notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // setInt takes a primitive, so a null scheduleId would fail when unboxed; NULL is
            // bound explicitly instead.
            if (run.scheduleId() == null) statement.setNull(1, Types.INTEGER);
            else statement.setInt(1, run.scheduleId());
            statement.setString(2, run.scheduleName());
            statement.setString(3, run.runId());
            statement.setString(4, run.runSource());
            statement.setString(5, run.deviceId());
            setNullableLong(statement, 6, run.startedAt());
            setNullableLong(statement, 7, run.completedAt());
            statement.setString(8, run.status());
            statement.setBoolean(9, run.syncSources());
            statement.setBoolean(10, run.syncEpgs());
            statement.setBoolean(11, run.outputM3U());
            statement.setBoolean(12, run.outputXML());
            statement.setInt(13, run.sourceSuccessCount());
            statement.setInt(14, run.sourceFailedCount());
            statement.setInt(15, run.sourceSkippedCount());
            statement.setInt(16, run.epgSuccessCount());
            statement.setInt(17, run.epgFailedCount());
            statement.setInt(18, run.epgSkippedCount());
            statement.setString(19, run.notes());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to record sync run " + run.runId(), e);
        }
    }

    /**
     * Deletes the runs older than the cutoff (epoch milliseconds).
     */
    public void pruneOlderThan(long cutoff) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM SYNC_RUN_HISTORY WHERE " + RUN_TIME + " < ?")) {
            // The comparison is strict, so a run whose time equals the cutoff survives pruning.
            // findRecent with the same cutoff still returns it because it uses >=.
            statement.setLong(1, cutoff);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to prune sync run history", e);
        }
    }

    /**
     * Runs at or after the cutoff, newest first. A scheduleId keeps only that schedule's runs, and
     * manualOnly keeps only runs a user started (see SyncRunHistory.isManualRun).
     */
    public List<SyncRunHistory> findRecent(long cutoff, Integer scheduleId, boolean manualOnly) {
        StringBuilder sql = new StringBuilder("SELECT * FROM SYNC_RUN_HISTORY WHERE ")
                .append(RUN_TIME).append(" >= ?");
        if (scheduleId != null) sql.append(" AND schedule_id = ?");
        // The prefix with % keeps the same rule as isManualRun's startsWith. A NULL run_source
        // never matches LIKE, just as isManualRun returns false for null.
        if (manualOnly) sql.append(" AND run_source LIKE ?");
        // id breaks ties between runs with equal times, so the order stays the same from call to
        // call.
        sql.append(" ORDER BY ").append(RUN_TIME).append(" DESC, id DESC");
        List<SyncRunHistory> runs = new ArrayList<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            // Placeholder positions depend on which filters were appended. With both filters,
            // schedule_id binds at 2 and run_source at 3. With only manualOnly, run_source binds
            // at 2.
            int index = 1;
            statement.setLong(index++, cutoff);
            if (scheduleId != null) statement.setInt(index++, scheduleId);
            if (manualOnly) statement.setString(index, SyncRunHistory.MANUAL_RUN_SOURCE_PREFIX + "%");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // getInt returns 0 for SQL NULL, so wasNull is checked right after it to tell
                    // a missing schedule from schedule id 0.
                    int schedule = rows.getInt("schedule_id");
                    Integer rowScheduleId = rows.wasNull() ? null : schedule;
                    runs.add(new SyncRunHistory(
                            rows.getInt("id"),
                            rowScheduleId,
                            rows.getString("schedule_name"),
                            rows.getString("run_id"),
                            rows.getString("run_source"),
                            rows.getString("device_id"),
                            SyncScheduleRepository.nullableLong(rows, "started_at"),
                            SyncScheduleRepository.nullableLong(rows, "completed_at"),
                            rows.getString("status"),
                            rows.getBoolean("sync_sources"),
                            rows.getBoolean("sync_epgs"),
                            rows.getBoolean("output_m3u"),
                            rows.getBoolean("output_xml"),
                            rows.getInt("source_success_count"),
                            rows.getInt("source_failed_count"),
                            rows.getInt("source_skipped_count"),
                            rows.getInt("epg_success_count"),
                            rows.getInt("epg_failed_count"),
                            rows.getInt("epg_skipped_count"),
                            rows.getString("notes")));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read sync run history", e);
        }
        return runs;
    }

    private Connection connection() throws SQLException {
        // A missing database is reported as IllegalStateException rather than a
        // NullPointerException, so callers handle it like any other failure here.
        if (database == null) throw new IllegalStateException("Database is not available");
        return database.getConnection();
    }

    private static void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        // Same reason as scheduleId: setLong cannot take null, so a missing time is stored as
        // BIGINT NULL.
        if (value == null) statement.setNull(index, Types.BIGINT);
        else statement.setLong(index, value);
    }
}
