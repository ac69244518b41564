/*
 * Checks how rows written straight into EPGCHANNELS under source id -100 load as
 * EpgAdvancedDummyChannel in their current form. One row is an older simple-regex dummy marked
 * only by the logo flag. The other is a sports dummy with a single sportsid. Each test opens a
 * fresh main Database with the channel table.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EpgAdvancedDummyChannelTest {

    @TempDir
    Path folder;
    private Database database;

    @BeforeEach
    void open() {
        try {
            // The Database constructor declares a checked exception, which is wrapped here as
            // unchecked because this method declares none.
            database = new Database(folder.resolve("db/IPTVBoss").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        database.createEpgChannelsTable();
    }

    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    /**
     * Runs the raw inserts, then loads every channel of source -100 keyed by output id. For these
     * rows the output id matches the epgid column.
     */
    private Map<String, EpgChannel> load(String... inserts) throws Exception {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            for (String insert : inserts) {
                statement.execute(insert);
            }
        }
        Map<String, EpgChannel> channels = new HashMap<>();
        for (EpgChannel channel : database.getEpgChannelsBySourceId(-100)) {
            channels.put(channel.getOutputId(), channel);
        }
        return channels;
    }

    @Test
    void storedRowsLoadAsTheCurrentVersion() throws Exception {
        Map<String, EpgChannel> channels = load(
                // An old simple regex dummy: only the American-logo flag marks it.
                "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, titleregex, useAmericanLogo, "
                        + "simpleRegexDummy, channelnamepriority, bossEventWindowMinutes) "
                        + "VALUES ('legacy', 'legacy', -100, 'Legacy', '(.*)', TRUE, FALSE, 'orgchannelname', 45)",
                // A sports dummy that still keeps its sport in the single sportsid column.
                "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, sportsid, leagueid, useAmericanLogo, "
                        + "matchByName, bossEventWindowMinutes) "
                        + "VALUES ('nfl', 'nfl', -100, 'NFL:Football', 'football', 'l1,l2', TRUE, TRUE, 0)");

        EpgAdvancedDummyChannel legacy = assertInstanceOf(EpgAdvancedDummyChannel.class, channels.get("legacy"));
        // useAmericanLogo TRUE with simpleRegexDummy FALSE loads as a simple regex dummy with the
        // logo flag cleared.
        assertTrue(legacy.isSimpleRegexDummy());
        assertFalse(legacy.isUseAmericanLogo());
        assertTrue(legacy.isRegexBased());
        // A regex dummy does not allow team-based matching.
        assertFalse(legacy.allowsTeamBasedMatching());
        // The stored text 'orgchannelname' maps to ORIGINAL_CHANNEL_NAME.
        assertEquals(AedChannelNamePriority.ORIGINAL_CHANNEL_NAME, legacy.getChannelNamePriority());
        // A non-zero stored window of 45 is used as it stands.
        assertEquals(45, legacy.getBossEventWindowMinutes());
        // A row with no no-event format loads it as an empty string.
        assertEquals("", legacy.getNoEventFormat());

        EpgAdvancedDummyChannel nfl = assertInstanceOf(EpgAdvancedDummyChannel.class, channels.get("nfl"));
        // epgnames "NFL:Football" is split on the colon into two names.
        assertEquals(List.of("NFL", "Football"), nfl.getNames());
        // The single sportsid value becomes a one-entry list, and the joined form is that same
        // value.
        assertEquals(List.of("football"), nfl.getSportsIdsList());
        assertEquals("football", nfl.getSportsIds());
        assertTrue(nfl.isUseAmericanLogo());
        // With no title regex the channel is not regex based, and with matchByName TRUE it allows
        // team-based matching.
        assertFalse(nfl.isRegexBased());
        assertTrue(nfl.allowsTeamBasedMatching());
        // The stored window of 0 is kept as stored, but the window in use becomes 30.
        assertEquals(0, nfl.getStoredBossEventWindowMinutes());
        assertEquals(30, nfl.getBossEventWindowMinutes());
        // With no channelnamepriority stored, the priority is CHANNEL_NAME.
        assertEquals(AedChannelNamePriority.CHANNEL_NAME, nfl.getChannelNamePriority());
    }
}
