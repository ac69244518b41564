/*
 * Persists sync schedules in two separate column sets: save writes only the editable settings,
 * while markTriggered and markCompleted write only the run state, so editing a schedule and
 * recording its runs never overwrite each other. Reads go through query, which maps each row with
 * read; readList turns the JSON columns back into lists, and nullableLong keeps unset run times as
 * null rather than 0. Each public method gets a connection through connection() and closes it in
 * try-with-resources before returning.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes SYNC_SCHEDULES, the table Database.createSyncSchedulesTable makes. Trigger
 * times and id lists are stored as JSON arrays ("06:00", 3). Every database failure, and a
 * missing database, is thrown as IllegalStateException, which the callers catch and report.
 */
public class SyncScheduleRepository {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * read looks each column up by name, so any column it reads must appear here, or every read
     * fails with an IllegalStateException.
     */
    private static final String COLUMNS = "id, name, enabled, time_slots_json, sync_sources, source_ids_json, "
            + "sync_epgs, epg_source_ids_json, output_m3u, output_xml, run_label, last_triggered_at, "
            + "last_started_at, last_completed_at, last_success_at, last_failed_at, last_status, last_run_id";

    private final Database database;

    /**
     * A null database is accepted here; connection() rejects it only when a method first needs the
     * database.
     */
    public SyncScheduleRepository(Database database) {
        this.database = database;
    }

    public int count() {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM SYNC_SCHEDULES");
             ResultSet rows = statement.executeQuery()) {
            // COUNT(*) returns exactly one row, so the 0 branch only guards against a driver
            // returning none.
            return rows.next() ? rows.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to count sync schedules", e);
        }
    }

    /**
     * @return every schedule in id order
     */
    public List<SyncSchedule> getAll() {
        return query("SELECT " + COLUMNS + " FROM SYNC_SCHEDULES ORDER BY id");
    }

    public List<SyncSchedule> getEnabled() {
        return query("SELECT " + COLUMNS + " FROM SYNC_SCHEDULES WHERE enabled = TRUE ORDER BY id");
    }

    /**
     * Inserts a schedule whose id is 0 or less and updates any other. The last-run state is
     * never written here, so saving an edited schedule keeps it.
     *
     * @throws IllegalStateException when the schedule to update no longer exists
     */
    public void save(SyncSchedule schedule) {
        // The editor marks a new schedule with id 0, so that value takes the INSERT branch.
        boolean insert = schedule.id() <= 0;
        String sql = insert
                ? "INSERT INTO SYNC_SCHEDULES (name, enabled, time_slots_json, sync_sources, source_ids_json, sync_epgs, "
                + "epg_source_ids_json, output_m3u, output_xml, run_label, updated_at, created_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                : "UPDATE SYNC_SCHEDULES SET name = ?, enabled = ?, time_slots_json = ?, sync_sources = ?, "
                + "source_ids_json = ?, sync_epgs = ?, epg_source_ids_json = ?, output_m3u = ?, output_xml = ?, "
                + "run_label = ?, updated_at = ? WHERE id = ?";
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // One timestamp is used for both updated_at and created_at, so a new row starts with
            // equal values.
            Timestamp now = Timestamp.valueOf(LocalDateTime.now());
            statement.setString(1, schedule.name());
            statement.setBoolean(2, schedule.enabled());
            // LocalTime.toString drops zero seconds, so 06:00 and 18:30 are stored as
            // ["06:00","18:30"], which LocalTime.parse in read accepts again.
            statement.setString(3, MAPPER.writeValueAsString(schedule.triggerTimes().stream().map(LocalTime::toString).toList()));
            statement.setBoolean(4, schedule.syncSources());
            statement.setString(5, MAPPER.writeValueAsString(schedule.sourceIds()));
            statement.setBoolean(6, schedule.syncEpgs());
            statement.setString(7, MAPPER.writeValueAsString(schedule.epgSourceIds()));
            statement.setBoolean(8, schedule.outputM3U());
            statement.setBoolean(9, schedule.outputXML());
            statement.setString(10, schedule.runLabel());
            statement.setTimestamp(11, now);
            // Both SQL strings bind the same eleven values in the same order; only parameter 12
            // differs, being created_at for INSERT and the WHERE id for UPDATE.
            if (insert) statement.setTimestamp(12, now);
            else statement.setInt(12, schedule.id());
            // Only an UPDATE can change zero rows, when the id was deleted meanwhile; this
            // IllegalStateException is not an SQLException, so it leaves with its own message
            // rather than the generic one below.
            if (statement.executeUpdate() == 0) {
                throw new IllegalStateException("Sync schedule '" + schedule.name() + "' no longer exists.");
            }
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("Unable to save sync schedule '" + schedule.name() + "'", e);
        }
    }

    public void delete(int id) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM SYNC_SCHEDULES WHERE id = ?")) {
            statement.setInt(1, id);
            // Deleting an id that does not exist changes no rows and raises nothing, unlike save.
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to delete sync schedule " + id, e);
        }
    }

    /**
     * Records the start of a scheduled run: the trigger time (kept as local time of this machine
     * in last_triggered_at), the start in epoch milliseconds and the run id. The status of the
     * previous run stays until markCompleted.
     */
    public void markTriggered(int id, ZonedDateTime triggeredAt, String runId) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("UPDATE SYNC_SCHEDULES SET last_triggered_at = ?, "
                     + "last_started_at = ?, last_run_id = ? WHERE id = ?")) {
            // Timestamp.from keeps the instant and the driver writes it in the JVM's default zone,
            // so a trigger at 06:00+02:00 on a machine running at UTC is stored as 04:00.
            statement.setTimestamp(1, Timestamp.from(triggeredAt.toInstant()));
            // The same instant, as epoch milliseconds, becomes the start time of this run.
            statement.setLong(2, triggeredAt.toInstant().toEpochMilli());
            statement.setString(3, runId);
            statement.setInt(4, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to update sync schedule " + id, e);
        }
    }

    /**
     * Records the end of a run. "success" also sets the last success time, and "failed" or
     * "aborted" the last failure time; any other status (partial_success, skipped) leaves both.
     */
    public void markCompleted(int id, ZonedDateTime completedAt, String status, String runId) {
        long millis = completedAt.toInstant().toEpochMilli();
        // The match ignores case, and a null status sets neither flag, so it is stored as is and
        // both timestamps stay unchanged.
        boolean success = "success".equalsIgnoreCase(status);
        boolean failed = "failed".equalsIgnoreCase(status) || "aborted".equalsIgnoreCase(status);
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("UPDATE SYNC_SCHEDULES SET last_completed_at = ?, "
                     + "last_status = ?, last_run_id = ?, last_success_at = COALESCE(?, last_success_at), "
                     + "last_failed_at = COALESCE(?, last_failed_at) WHERE id = ?")) {
            statement.setLong(1, millis);
            statement.setString(2, status);
            statement.setString(3, runId);
            // A NULL parameter makes COALESCE keep the column's old value; for "failed" at time M,
            // last_failed_at becomes M while last_success_at keeps the time of the earlier
            // success.
            if (success) statement.setLong(4, millis);
            else statement.setNull(4, Types.BIGINT);
            if (failed) statement.setLong(5, millis);
            else statement.setNull(5, Types.BIGINT);
            statement.setInt(6, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to update sync schedule " + id, e);
        }
    }

    private Connection connection() throws SQLException {
        // Reporting a missing database as IllegalStateException gives callers the same exception
        // type as for SQL failures.
        if (database == null) throw new IllegalStateException("Database is not available");
        return database.getConnection();
    }

    private List<SyncSchedule> query(String sql) {
        // An empty table yields an empty list, never null.
        List<SyncSchedule> schedules = new ArrayList<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {
            // A row whose JSON cannot be parsed aborts the whole read; no partial list is
            // returned.
            while (rows.next()) {
                schedules.add(read(rows));
            }
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("Unable to read sync schedules", e);
        }
        return schedules;
    }

    private static SyncSchedule read(ResultSet rows) throws SQLException, JsonProcessingException {
        // The timestamp is read first so that a NULL can be passed on as null instead of calling
        // toLocalDateTime on it.
        Timestamp triggered = rows.getTimestamp("last_triggered_at");
        return new SyncSchedule(
                rows.getInt("id"),
                rows.getString("name"),
                rows.getBoolean("enabled"),
                readList(rows.getString("time_slots_json"), new TypeReference<List<String>>() { })
                        .stream().map(LocalTime::parse).toList(),
                rows.getBoolean("sync_sources"),
                readList(rows.getString("source_ids_json"), new TypeReference<List<Integer>>() { }),
                rows.getBoolean("sync_epgs"),
                readList(rows.getString("epg_source_ids_json"), new TypeReference<List<Integer>>() { }),
                rows.getBoolean("output_m3u"),
                rows.getBoolean("output_xml"),
                rows.getString("run_label"),
                triggered == null ? null : triggered.toLocalDateTime(),
                nullableLong(rows, "last_started_at"),
                nullableLong(rows, "last_completed_at"),
                nullableLong(rows, "last_success_at"),
                nullableLong(rows, "last_failed_at"),
                rows.getString("last_status"),
                rows.getString("last_run_id"));
    }

    /**
     * A NULL or blank column reads as an empty list.
     */
    private static <T> List<T> readList(String json, TypeReference<List<T>> type) throws JsonProcessingException {
        // A NULL or blank column is treated as an empty list before Jackson sees it, because
        // parsing an empty string would throw.
        if (json == null || json.isBlank()) return List.of();
        List<T> values = MAPPER.readValue(json, type);
        // The JSON text null parses to a null list, which is also mapped to an empty list.
        return values == null ? List.of() : values;
    }

    static Long nullableLong(ResultSet rows, String column) throws SQLException {
        // getLong returns 0 for SQL NULL; wasNull tells the two apart, so a stored 0 stays 0 and
        // an unset time becomes null.
        long value = rows.getLong(column);
        return rows.wasNull() ? null : value;
    }
}
