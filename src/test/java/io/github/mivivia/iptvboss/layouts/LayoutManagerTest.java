/*
 * Runs one end-to-end sync against a local fake provider that serves JSON accounts, live
 * categories and live streams. The layout lists the source among its new-category sources and is
 * filled from the first sync by firing each event that addSourceToLayout returns. The provider
 * data is then replaced, the source synced again and updateLayouts called, after which the test
 * reads each group's channel keys.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Provider changes reach a layout on the next sync: a category new at the provider becomes a group
 * of a layout that takes its source's new categories (New Category Manager), and a new channel
 * joins the group imported with "Link New Channels".
 */
class LayoutManagerTest {

    /**
     * Provider template: the first %s takes the live category objects and the second the live
     * stream objects, filled in with formatted.
     */
    private static final String PROVIDER = """
            {"accounts": [{"username": "demo", "password": "secret", "exp_date": "1893456000", "max_connections": "1"}],
             "live_categories": [%s],
             "live_streams": [%s]}""";

    @TempDir
    Path folder;

    @Test
    void newProviderCategoriesAndChannelsFlowIntoTheLayout() throws Exception {
        try (ProviderTestProgram program = ProviderTestProgram.start(folder)) {
            // First provider state: category 1 News with stream 101 only.
            String url = program.startProvider(PROVIDER.formatted("{\"category_id\": \"1\", \"category_name\": \"News\"}",
                    "{\"stream_id\": 101, \"name\": \"News One\", \"category_id\": \"1\"}"));
            Source source = program.addSource("xc", url, "demo", "secret");
            source.sync(false, false);
            Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Main");
            layout.setNewSourceCategories(new ArrayList<>(List.of(source.getSourceId())));
            IPTVBoss.getLayoutManager().addNewLayout(layout);
            // Each returned event is fired directly to apply the import of the source into the
            // layout.
            for (IPTVBossEvent event : IPTVBoss.getLayoutManager().addSourceToLayout(source, layout, true, false, -1, false, false)) {
                event.fire();
            }

            // Second state adds category 2 Sports, stream 102 in News and stream 103 in Sports;
            // stream 101 keeps its id and category.
            program.provider(PROVIDER.formatted("{\"category_id\": \"1\", \"category_name\": \"News\"},"
                            + "{\"category_id\": \"2\", \"category_name\": \"Sports\"}",
                    "{\"stream_id\": 101, \"name\": \"News One\", \"category_id\": \"1\"},"
                            + "{\"stream_id\": 102, \"name\": \"News Two\", \"category_id\": \"1\"},"
                            + "{\"stream_id\": 103, \"name\": \"Sports One\", \"category_id\": \"2\"}"));
            source.sync(false, false);
            // updateLayouts runs after the second sync, so the source already holds the new
            // category and streams.
            IPTVBoss.getLayoutManager().updateLayouts();

            assertEquals(List.of("101", "102"), keys(layout, layout.getLayoutGroupByName("News", Category.Type.LIVE)));
            assertEquals(List.of("103"), keys(layout, layout.getLayoutGroupByName("Sports", Category.Type.LIVE)));
        }
    }

    /**
     * Channel keys of one group, sorted so the check does not depend on channel order.
     */
    private static List<String> keys(Layout layout, LayoutGroup group) {
        return layout.getChannels(SelectionType.CATEGORY, group).stream().map(LayoutChannel::getChannelKey).sorted().toList();
    }
}
