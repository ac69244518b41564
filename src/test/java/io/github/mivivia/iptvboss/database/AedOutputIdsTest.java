/*
 * Checks AedOutputIds, which gives a rebuilt channel back the number its row had for the same AED
 * tvg-id. The test database holds one source, 7, whose CHANNELS7 table has two rows. Known numbers
 * are read from that table and kept in step by channelSaved, definitionRemoved and sourceRemoved
 * until clear makes the next lookup read the table again.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AedOutputIdsTest {

    @TempDir
    Path folder;
    private Database database;
    private AedOutputIds ids;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE SOURCES (sourceid INT)");
            statement.execute("INSERT INTO SOURCES VALUES (7)");
            statement.execute("CREATE TABLE CHANNELS7 (channelkey VARCHAR, type VARCHAR, tvgid VARCHAR, epgid INT, aedNumber INT)");
            // k1 is under EPG source -100 with number 4, and k2 is under EPG source 12 with number
            // 5. Both have the tvg-id "NFL".
            statement.execute("INSERT INTO CHANNELS7 VALUES ('k1', 'LIVE', 'NFL', -100, 4), ('k2', 'LIVE', 'NFL', 12, 5)");
        }
        ids = database.getAedOutputIds();
    }

    @AfterEach
    void close() {
        // The database is closed through closeForFileOperation so the temporary folder can be
        // removed.
        database.closeForFileOperation("test");
    }

    private static Channel channel(String key, int epgSourceId, String tvgid, int number) {
        Channel channel = new Channel();
        channel.setSourceId(7);
        channel.setType(Category.Type.LIVE);
        channel.setChannelKey(key);
        channel.setEpgSourceId(epgSourceId);
        channel.setTvgid(tvgid);
        channel.setAEDNumber(number);
        return channel;
    }

    /**
     * applyKnownNumber changes the channel in place, and the number it leaves on the channel is
     * returned.
     */
    private int applied(Channel channel) {
        ids.applyKnownNumber(channel);
        return channel.getAEDNumber();
    }

    @Test
    void aRebuiltChannelGetsBackTheNumberOfItsRowForTheSameAed() {
        // "nfl" matches the row's "NFL" whatever the case, so k1 gets 4 back. A different tvg-id
        // gets nothing, and a channel that already has its own number 9 keeps it.
        assertEquals(4, applied(channel("k1", -100, "nfl", -1)));
        assertEquals(-1, applied(channel("k1", -100, "nba", -1)));
        assertEquals(9, applied(channel("k1", -100, "nfl", 9)));
        // k2's row is not under the AED EPG source, so no number is known for it.
        assertEquals(-1, applied(channel("k2", -100, "nfl", -1)));
    }

    @Test
    void savesAndRemovalsKeepTheKnownNumbersInStep() {
        ids.prepare();
        // A saved row under source -100 with number 6 becomes known at once, even though the table
        // says otherwise.
        ids.channelSaved(channel("k2", -100, "nfl", 6));
        assertEquals(6, applied(channel("k2", -100, "NFL", -1)));

        // A saved row without a number, for example after its tvg-id changed, forgets the number.
        ids.channelSaved(channel("k1", -100, "nba", -1));
        assertEquals(-1, applied(channel("k1", -100, "nfl", -1)));

        // Removing the "NFL" definition drops the number k2 had for it.
        ids.definitionRemoved("NFL");
        assertEquals(-1, applied(channel("k2", -100, "nfl", -1)));

        ids.channelSaved(channel("k3", -100, "nhl", 2));
        // Removing source 7 drops the numbers of its channels, including k3's saved one.
        ids.sourceRemoved(7);
        assertEquals(-1, applied(channel("k3", -100, "nhl", -1)));

        // clear() makes the next use read the table again.
        ids.clear();
        // The saves above did not change the table, so after clear k1 reads its stored 4 again.
        assertEquals(4, applied(channel("k1", -100, "nfl", -1)));
    }
}
