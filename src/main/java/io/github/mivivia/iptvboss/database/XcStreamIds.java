/*
 * Keeps a durable mapping between positive public XC stream IDs and (layout, channel) rows in a
 * database table. initialize() must run before lookups; it builds the table once by carrying over
 * each channel's older composite ID where it fits in an int, and numbering the rest. publicId()
 * reads through a volatile in-memory map, which invalidate() drops and loadForward() rebuilds.
 * add() and retire() run inside a caller's transaction and keep retired rows, so a public ID is
 * never handed out twice. resolve() turns an incoming ID string back into a Target.
 */
package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/** Durable mapping between positive public XC IDs and layout channel rows. */
public final class XcStreamIds {
    private final Database database;
    /**
     * Read and written only in synchronized methods; clear() resets it so the next initialize()
     * checks the state table again.
     */
    private boolean initialized;
    /**
     * Cache from key(layout, channel) to public ID; null means the next publicId() call loads it
     * from the table.
     */
    private volatile Map<Long, Integer> forward;
    /** Bumped by invalidate() so a load that overlapped an invalidation is not cached. */
    private final AtomicLong generation = new AtomicLong();

    public record Target(int layoutId, int channelId) {}

    XcStreamIds(Database database) { this.database = database; }
    /**
     * Migration is needed when XC_STREAM_ID_STATE is missing or has no singleton row, because
     * initialize() writes that row only after all ID rows are inserted.
     */
    public synchronized boolean migrationRequired() {
        if (initialized) return false;
        try (Connection c = database.getConnection()) {
            try (ResultSet t = c.getMetaData().getTables(null, "PUBLIC", "XC_STREAM_ID_STATE", null)) {
                if (!t.next()) return true;
            }
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT 1 FROM XC_STREAM_ID_STATE WHERE singleton=1")) { return !r.next(); }
        } catch (SQLException e) { throw new IllegalStateException("Cannot inspect XC ID migration state", e); }
    }

    /**
     * Packs layout into the high 32 bits and channel into the low 32, so distinct pairs never
     * collide; layout 3, channel 5 gives (3 << 32) | 5 = 12884901893.
     */
    private static long key(int layout, int channel) { return (((long) layout) << 32) | (channel & 0xffffffffL); }

    public synchronized void initialize() {
        if (initialized) return;
        if (database.isXcMutationActive()) throw new IllegalStateException("Initialize XC IDs before starting a mutation");
        try (Connection c = database.getConnection()) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS XC_STREAM_IDS (public_id INT PRIMARY KEY CHECK(public_id > 0)," +
                        "layout_id INT, channel_id INT, legacy_id BIGINT UNIQUE, UNIQUE(layout_id, channel_id)," +
                        "CHECK ((layout_id IS NULL) = (channel_id IS NULL)))");
                s.execute("CREATE TABLE IF NOT EXISTS XC_STREAM_ID_STATE (singleton INT PRIMARY KEY CHECK(singleton=1),next_id BIGINT NOT NULL)");
                // The two CREATE TABLE statements above run under auto-commit; from here the ID
                // rows and the state row are committed together at the end.
                c.setAutoCommit(false);
                // An existing state row means an earlier run committed the full migration.
                try (ResultSet state = s.executeQuery("SELECT next_id FROM XC_STREAM_ID_STATE WHERE singleton=1")) { if (state.next()) { initialized = true; return; } }
                List<Target> entries = new ArrayList<>();
                List<Integer> layouts = new ArrayList<>();
                // Only names of "LAYOUTCHANNELS" followed by digits count; substring(14) drops
                // that 14-character prefix, so LAYOUTCHANNELS7 yields layout 7.
                try (ResultSet tables = c.getMetaData().getTables(null, "PUBLIC", "LAYOUTCHANNELS%", new String[]{"BASE TABLE"})) { while (tables.next()) { String name = tables.getString("TABLE_NAME"); if (name.matches("LAYOUTCHANNELS[0-9]+")) layouts.add(Integer.parseInt(name.substring(14))); } }
                Collections.sort(layouts);
                for (int layout : layouts) try (ResultSet r = s.executeQuery("SELECT channelid FROM LAYOUTCHANNELS" + layout + " ORDER BY channelid")) { while (r.next()) entries.add(new Target(layout, r.getInt(1))); }
                TreeSet<Integer> reserved = new TreeSet<>();
                // Distinct channels can produce the same legacy ID: channel 1 in layout 12345 and
                // channel 11 in layout 2345 both give 112345. The duplicate check throws before
                // anything is inserted.
                for (Target entry : entries) { long legacy = legacyId(entry); if (legacy > 0 && legacy <= Integer.MAX_VALUE && !reserved.add((int) legacy)) throw new IllegalStateException("Conflicting legacy XC ID " + legacy + "; repair layout identities before migration"); }
                long next = 1; int remapped = 0;
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO XC_STREAM_IDS(public_id,layout_id,channel_id,legacy_id) VALUES(?,?,?,?)")) {
                    int batch = 0;
                    for (Target entry : entries) {
                        long legacy = legacyId(entry); int id;
                        // Legacy IDs that fit in an int are reused as public IDs. Larger ones,
                        // such as channel 300000 in layout 12 (3000000012), get the next
                        // unreserved counter value and keep the legacy value in legacy_id.
                        if (legacy > 0 && legacy <= Integer.MAX_VALUE) id = (int) legacy;
                        else {
                            while (next <= Integer.MAX_VALUE && reserved.contains((int) next)) next++;
                            if (next > Integer.MAX_VALUE) throw new IllegalStateException("XC public ID namespace exhausted");
                            id = (int) next++;
                            remapped++;
                        }
                        insert.setInt(1, id); insert.setInt(2, entry.layoutId()); insert.setInt(3, entry.channelId());
                        if (legacy > Integer.MAX_VALUE) insert.setLong(4, legacy); else insert.setNull(4, Types.BIGINT);
                        insert.addBatch();
                        // Flushes the batch every 1000 rows; the executeBatch() after the loop
                        // sends the rest.
                        if (++batch % 1000 == 0) insert.executeBatch();
                    }
                    insert.executeBatch();
                }
                // Stores the counter after the last remapped ID. It may still point at a reused
                // legacy ID; add() steps past occupied IDs.
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO XC_STREAM_ID_STATE VALUES(1,?)")) { insert.setLong(1, next); insert.executeUpdate(); }
                c.commit();
                initialized = true;
                Logger.getLogger(XcStreamIds.class.getName()).info("XC ID migration complete | entries=" + entries.size() + " | remapped=" + remapped);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("XC ID migration failed; no XC lists may be published", e);
        }
    }

    private static long legacyId(Target target) {
        // Appends the layout, zero-padded to four digits, to the channel's digits: channel 42 in
        // layout 7 gives "42" + "0007" = 420007, while layout 12345 is not padded (4212345).
        return Long.parseLong(Integer.toString(target.channelId()) + String.format(Locale.ROOT, "%04d", target.layoutId()));
    }
    public int publicId(int layout, int channel) {
        // While a mutation is active the cache is bypassed and the table is read fresh each call,
        // so IDs written in that transaction are seen.
        Map<Long, Integer> snapshot = database.isXcMutationActive() ? null : forward;
        if (snapshot == null) snapshot = loadForward();
        Integer id = snapshot.get(key(layout, channel));
        if (id == null) throw new IllegalStateException("Missing XC ID for layout " + layout + ", channel " + channel);
        return id;
    }

    /**
     * Synchronized, so concurrent misses load once; it rechecks the cache after initialize() in
     * case another thread filled it.
     */
    private synchronized Map<Long, Integer> loadForward() {
        initialize();
        if (!database.isXcMutationActive() && forward != null) return forward;
        // Captures the generation before querying; if invalidate() runs during the query, the
        // stale result is returned but not cached.
        long seen = generation.get();
        Map<Long, Integer> loaded = new HashMap<>();
        try (Connection c = database.getConnection(); Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT layout_id,channel_id,public_id FROM XC_STREAM_IDS WHERE layout_id IS NOT NULL")) {
            while (r.next()) loaded.put(key(r.getInt(1), r.getInt(2)), r.getInt(3));
        } catch (SQLException e) { throw new IllegalStateException("Cannot load XC IDs", e); }
        if (!database.isXcMutationActive() && generation.get() == seen) {
            forward = loaded;
            // invalidate() is not synchronized and can run between the check above and this
            // assignment; the second check undoes the cache in that case.
            if (generation.get() != seen) forward = null;
        }
        return loaded;
    }

    public Target resolve(String value) {
        // Only 1–19 digits pass. Values above Long.MAX_VALUE still fail parseLong and return null,
        // as do zero and retired IDs.
        if (value == null || !value.matches("[0-9]{1,19}")) return null;
        long id;
        try { id = Long.parseLong(value); } catch (NumberFormatException e) { return null; }
        if (id <= 0) return null;
        initialize();
        // IDs in int range are looked up as public IDs; larger ones as the legacy ID of a remapped
        // channel, so older links keep resolving.
        String column = id <= Integer.MAX_VALUE ? "public_id" : "legacy_id";
        try (Connection c = database.getConnection(); PreparedStatement s = c.prepareStatement("SELECT layout_id,channel_id FROM XC_STREAM_IDS WHERE " + column + "=? AND layout_id IS NOT NULL")) {
            s.setLong(1, id); try (ResultSet r = s.executeQuery()) { return r.next() ? new Target(r.getInt(1), r.getInt(2)) : null; }
        } catch (SQLException e) { throw new IllegalStateException("Cannot resolve XC ID", e); }
    }

    void add(Connection c, int layout, int channel) throws SQLException {
        long next;
        // FOR UPDATE locks the counter row for the caller's transaction, so concurrent adds do not
        // take the same number.
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT next_id FROM XC_STREAM_ID_STATE WHERE singleton=1 FOR UPDATE")) {
            if (!r.next()) throw new SQLException("XC IDs are not initialized"); next = r.getLong(1);
        }
        try (PreparedStatement s = c.prepareStatement("SELECT public_id FROM XC_STREAM_IDS WHERE public_id>=? ORDER BY public_id")) {
            // Advances past a contiguous run of taken IDs. With next = 5 and existing 5, 6, 8, the
            // loop stops at 7.
            s.setLong(1, next); try (ResultSet r = s.executeQuery()) { while (r.next() && r.getLong(1) == next) next++; }
        }
        if (next > Integer.MAX_VALUE) throw new SQLException("XC public ID namespace exhausted");
        try (PreparedStatement s = c.prepareStatement("INSERT INTO XC_STREAM_IDS(public_id,layout_id,channel_id) VALUES(?,?,?)")) {
            s.setInt(1, (int) next); s.setInt(2, layout); s.setInt(3, channel); s.executeUpdate();
        }
        try (PreparedStatement s = c.prepareStatement("UPDATE XC_STREAM_ID_STATE SET next_id=? WHERE singleton=1")) { s.setLong(1, next + 1); s.executeUpdate(); }
    }

    void retire(Connection c, int layout, Integer channel) throws SQLException {
        // Clears the target but keeps the row, so the public ID stays taken and add() never
        // reissues it; a null channel retires every row of the layout.
        try (PreparedStatement s = c.prepareStatement("UPDATE XC_STREAM_IDS SET layout_id=NULL,channel_id=NULL WHERE layout_id=?" + (channel == null ? "" : " AND channel_id=?"))) {
            s.setInt(1, layout); if (channel != null) s.setInt(2, channel); s.executeUpdate();
        }
    }

    /**
     * Bumps the generation before clearing the cache, so an overlapping loadForward() will not
     * store its result.
     */
    void invalidate() { generation.incrementAndGet(); forward = null; }
    synchronized void clear() { initialized = false; forward = null; }
}
