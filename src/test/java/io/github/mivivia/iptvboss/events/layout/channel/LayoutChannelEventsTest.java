/*
 * Runs the program's runtime in a temporary folder and drives layout channel events through the
 * event handler, reading stored rows back after each do, undo and redo. The test builds a source
 * with three LIVE channels in category News and a layout with one group. It then adds and inserts
 * channels, removes one and renumbers another, and after each step checks the stored order and the
 * layout's custom number map.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutChannelEventsTest {

    @TempDir
    Path folder;
    private ProviderTestProgram program;

    /**
     * Each test gets a fresh runtime in its own temporary folder, and stop closes it after the
     * test.
     */
    @BeforeEach
    void start() throws Exception {
        program = ProviderTestProgram.start(folder);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    /**
     * Reads layout 1's channels of the group from the database rather than from the in-memory
     * layout, and sorts them with the layout channel order comparator so the list shows the stored
     * order.
     */
    private List<String> storedKeys(int groupId) {
        return program.database.getLayoutChannels(1, groupId).stream()
                .sorted(LayoutGroup.LayoutChannelOrderComparator).map(LayoutChannel::getChannelKey).toList();
    }

    @Test
    void addingAndRemovingChannelsIsUndoneAndRedone() {
        Source source = program.addSource("m3u", "http://host/list.m3u", "", "");
        for (String key : List.of("1", "2", "3")) {
            Channel channel = new Channel();
            channel.setSourceId(source.getSourceId());
            channel.setType(Category.Type.LIVE);
            channel.setChannelKey(key);
            channel.setChannelName("Channel " + key);
            channel.setCategoryId("News");
            program.database.addNewChannel(channel);
        }
        // The channels are written to the database first; loadChannels runs before getChannel is
        // called on this source below.
        source.loadChannels();
        Layout layout = new Layout(1, "Main");
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        // Group 1 of layout 1, named News and holding LIVE channels, is stored directly, so
        // loadGroups is needed before the layout can hand out this group.
        program.database.addNewLayoutGroup(new LayoutGroup(1, "News", 1, 0, true, new ArrayList<>(), Category.Type.LIVE,
                false, false, "", false, List.of(), false, false, null, false, false, false, false, true, false));
        layout.loadGroups();

        // Channels 3 and 1 go in first, then channel 2 is inserted in front of them; a copy of 1
        // is refused.
        ArrayList<IPTVBossEvent> first = IPTVBoss.getLayoutManager().addChannelsToLayout(1,
                List.of(source.getChannel(Category.Type.LIVE, "3", "News"), source.getChannel(Category.Type.LIVE, "1", "News")),
                layout, true, -1, Category.Type.LIVE, false);
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(first, new ArrayList<>(), new ArrayList<>(), 1));
        LayoutBatchEvent insert = new LayoutBatchEvent(IPTVBoss.getLayoutManager().addChannelsToLayout(1,
                List.of(source.getChannel(Category.Type.LIVE, "2", "News"), source.getChannel(Category.Type.LIVE, "1", "News")),
                layout, true, 0, Category.Type.LIVE, false), new ArrayList<>(), new ArrayList<>(), 1);
        IPTVBoss.getEventHandler().addEvent(insert);
        // Two rows come from the first batch and one from the insert at position 0; the second
        // copy of 1 adds no row, so the list holds three keys, not four.
        assertEquals(List.of("2", "3", "1"), storedKeys(1));

        // Undo takes back only what this batch added and leaves the first batch's 3 and 1; fire
        // puts 2 back at the front.
        insert.undo();
        assertEquals(List.of("3", "1"), storedKeys(1));
        insert.fire();
        assertEquals(List.of("2", "3", "1"), storedKeys(1));

        LayoutChannel three = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(1)).stream()
                .filter(channel -> channel.getChannelKey().equals("3")).findFirst().orElseThrow();
        RemoveLayoutChannelEvent remove = new RemoveLayoutChannelEvent(three, false);
        IPTVBoss.getEventHandler().addEvent(remove);
        assertEquals(List.of("2", "1"), storedKeys(1));
        // Undo puts channel 3 back between 2 and 1, both in storage and in the layout's in-memory
        // total, which is three again.
        remove.undo();
        assertEquals(List.of("2", "3", "1"), storedKeys(1));
        assertEquals(3, layout.getChannels(SelectionType.TOTAL, null).size());
        remove.fire();
        assertEquals(List.of("2", "1"), storedKeys(1));

        // A channel given number 5, then 7, holds only 7 in the layout's custom numbers.
        LayoutChannel two = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(1)).stream()
                .filter(channel -> channel.getChannelKey().equals("2")).findFirst().orElseThrow();
        // Each change holds the current custom number as the old value and the new number as the
        // new value, so the second event starts from 5; the map check below shows that 5 is no
        // longer held once 7 is set.
        for (String number : List.of("5", "7")) {
            HashMap<LayoutChannelComponent, String[]> change = new HashMap<>();
            change.put(LayoutChannelComponent.NUMBER, new String[]{"" + two.getCustomChannelNumber(), number});
            IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(two, change));
        }
        assertEquals(Map.of(7, two), layout.getCustomChannelNumbers());
    }
}
