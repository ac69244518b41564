/*
 * Tests the add and remove layout group events against a runtime in a temporary folder, checking
 * both the database rows and the in-memory layout after do, undo and redo. Before each test one
 * layout, id 1 named Main, is registered with the layout manager. Groups added by events get ids
 * in the order they are added, so News is group 1 and Sports is group 2, and the channel rows
 * below rely on those ids.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.sources.SelectionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutGroupEventsTest {

    @TempDir
    Path folder;
    private ProviderTestProgram program;
    private Layout layout;

    @BeforeEach
    void start() throws Exception {
        program = ProviderTestProgram.start(folder);
        layout = new Layout(1, "Main");
        IPTVBoss.getLayoutManager().addNewLayout(layout);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    /**
     * Names of layout 1's LIVE groups as stored, sorted so the assertions do not depend on stored
     * order.
     */
    private List<String> storedGroups() {
        return program.database.getLayoutGroups(1, Category.Type.LIVE).stream().map(LayoutGroup::getName).sorted().toList();
    }

    /**
     * Ids of one group's channels in layout 1 as stored, sorted for the same reason.
     */
    private List<Integer> storedChannels(int groupId) {
        return program.database.getLayoutChannels(1, groupId).stream().map(LayoutChannel::getId).sorted().toList();
    }

    @Test
    void addingAGroupIsUndoneAndRedone() {
        AddLayoutGroupEvent add = new AddLayoutGroupEvent("News", layout, 0, new ArrayList<>(), new ArrayList<>(), -1, -1,
                new ArrayList<>(), Category.Type.LIVE, false, false, "");
        IPTVBoss.getEventHandler().addEvent(add);
        assertEquals(List.of("News"), storedGroups());
        assertEquals("News", layout.getLayoutGroup(1).getName());

        add.undo();
        assertEquals(List.of(), storedGroups());
        add.fire();
        assertEquals(List.of("News"), storedGroups());
    }

    @Test
    void removingAGroupWithItsChannelsIsUndoneAndRedone() {
        IPTVBoss.getEventHandler().addEvent(new AddLayoutGroupEvent("News", layout, 0, new ArrayList<>(), new ArrayList<>(),
                -1, -1, new ArrayList<>(), Category.Type.LIVE, false, false, ""));
        IPTVBoss.getEventHandler().addEvent(new AddLayoutGroupEvent("Sports", layout, 1, new ArrayList<>(), new ArrayList<>(),
                -1, -1, new ArrayList<>(), Category.Type.LIVE, false, false, ""));
        // Channels 1 and 2 go into group 1 (News) and channel 3 into group 2 (Sports); channel 1
        // has custom number 5, which the undo must bring back.
        program.database.addNewLayoutChannel(new LayoutChannel(1, 1, "a", 1, 1, 0, true, 5, Category.Type.LIVE, "x"));
        program.database.addNewLayoutChannel(new LayoutChannel(2, 1, "b", 1, 1, 1, false, -1, Category.Type.LIVE, "x"));
        program.database.addNewLayoutChannel(new LayoutChannel(3, 1, "c", 1, 2, 0, true, -1, Category.Type.LIVE, "x"));
        // The rows are inserted straight into the database, so loadChannels is needed before the
        // layout lists them for the batch below.
        layout.loadChannels();

        // As the layout editor removes a selected group: its channels first, then the group.
        LayoutGroup news = layout.getLayoutGroup(1);
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, news)) {
            events.add(new RemoveLayoutChannelEvent(channel, false));
        }
        events.add(new RemoveLayoutGroupEvent(news, new ArrayList<>(), new ArrayList<>()));
        LayoutBatchEvent batch = new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), 1);
        IPTVBoss.getEventHandler().addEvent(batch);
        assertEquals(List.of("Sports"), storedGroups());
        assertEquals(List.of(), storedChannels(1));
        // Only Sports' channel 3 is left in the layout's in-memory total.
        assertEquals(1, layout.getChannels(SelectionType.TOTAL, null).size());

        // Undo restores the group together with both its channels, including channel 1's custom
        // number, and the layout lists two channels in group 1 again.
        batch.undo();
        assertEquals(List.of("News", "Sports"), storedGroups());
        assertEquals(List.of(1, 2), storedChannels(1));
        LayoutChannel restored = program.database.getLayoutChannel("1", 1);
        assertEquals(5, restored.getCustomChannelNumber());
        assertEquals(2, layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(1)).size());

        // Redo removes News and its channels again, while group 2's channel 3 stays untouched.
        batch.fire();
        assertEquals(List.of("Sports"), storedGroups());
        assertEquals(List.of(3), storedChannels(2));
        assertEquals(List.of(), storedChannels(1));
    }
}
