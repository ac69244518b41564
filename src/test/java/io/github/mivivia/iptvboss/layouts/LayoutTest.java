/*
 * Tests a Layout's loading and numbering on a real Database in a temporary folder, without the
 * full runtime. The database is set as the program's global one and layout 5's tables are created
 * before each test. Groups are stored with addNewLayoutGroup and channels with plain SQL, then
 * loadGroups, loadChannels and assignChannelNumbers run in that order.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.SelectionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class LayoutTest {

    @TempDir
    Path folder;
    private Database database;
    private Layout layout;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        IPTVBoss.setDatabase(database);
        layout = new Layout(5, "Main");
        database.ensureLayoutTables(layout);
    }

    @AfterEach
    void close() {
        // Clearing the global database undoes the setDatabase call made in open.
        IPTVBoss.setDatabase(null);
        database.closeForFileOperation("test");
    }

    private LayoutGroup group(int id, String name, int order, boolean enabled, ArrayList<Category> categories) {
        return new LayoutGroup(id, name, 5, order, enabled, categories, Category.Type.LIVE, false, false, "",
                false, List.of(), false, false, null, false, false, false, false, true, false);
    }

    /**
     * Inserts a row into layout 5's own table LAYOUTCHANNELS5 with source 1, category '1' of type
     * LIVE and key "key" plus the id; channels without a custom number are given -1.
     */
    private void channel(int id, int groupId, int order, boolean enabled, int customNumber) throws Exception {
        try (Connection connection = database.getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO LAYOUTCHANNELS5 (channelid, sourceid, "
                     + "channelorder, groupid, channelkey, enabled, customchannelnumber, categoryid, categorytype) "
                     + "VALUES (?, 1, ?, ?, ?, ?, ?, '1', 'LIVE')")) {
            insert.setInt(1, id);
            insert.setInt(2, order);
            insert.setInt(3, groupId);
            insert.setString(4, "key" + id);
            insert.setBoolean(5, enabled);
            insert.setInt(6, customNumber);
            insert.executeUpdate();
        }
    }

    /**
     * Number assigned to the channel with this id, found in the layout's total list; orElseThrow
     * fails the test when no channel has that id.
     */
    private String number(int channelId) {
        return layout.getChannels(SelectionType.TOTAL, null).stream()
                .filter(channel -> channel.getId() == channelId).findFirst().orElseThrow().getChannelNumber();
    }

    @Test
    void loadsItsTablesAndNumbersEnabledChannelsAroundCustomNumbers() throws Exception {
        // The Sports group stores this feed category as its new channel category, and it must come
        // back equal after loading.
        Category feed = new Category(Category.Type.LIVE, "9", "US Sports", "", true, 0, 1, false, false, -200);
        database.addNewLayoutGroup(group(1, "Sports", 2, true, new ArrayList<>(List.of(feed))));
        database.addNewLayoutGroup(group(2, "News", 1, true, new ArrayList<>()));
        database.addNewLayoutGroup(group(3, "Off", 0, false, new ArrayList<>()));
        // News (group 2) holds 10 and 11 with custom number 2; Sports (group 1) holds enabled 12
        // and disabled 13; the disabled group Off (group 3) holds 14.
        channel(10, 2, 0, true, -1);
        channel(11, 2, 1, true, 2);
        channel(12, 1, 0, true, -1);
        channel(13, 1, 1, false, -1);
        channel(14, 3, 0, true, -1);

        layout.loadGroups();
        layout.loadChannels();
        // Disabled channel 13 and channel 14 of the disabled group Off both get "0", even though
        // Off has the lowest order.
        layout.assignChannelNumbers();

        // News (order 1) comes first; channel 12 skips 2, which channel 11 holds.
        assertEquals(List.of("1", "2", "3", "0", "0"),
                List.of(number(10), number(11), number(12), number(13), number(14)));
        assertEquals(2, layout.getLayoutGroupByName("News", Category.Type.LIVE).getGroupId());
        assertEquals(2, layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(2)).size());
        assertEquals(11, layout.getCustomChannelNumbers().get(2).getId());
        assertEquals(feed, layout.getLayoutGroup(1).getNewChannelCategories().getFirst());
        assertEquals(3, layout.getLayoutGroups().size());
        // Lookup by name is case-sensitive, so "news" finds no group.
        assertSame(null, layout.getLayoutGroupByName("news", Category.Type.LIVE));
    }
}
