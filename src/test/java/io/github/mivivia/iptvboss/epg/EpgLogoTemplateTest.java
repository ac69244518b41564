/*
 * Starts a test program that serves a guide of two channels with logos and a playlist whose only
 * channel maps to one.test with a logo of its own. It syncs the guide, assigns guide ids and adds
 * the playlist to a layout. It then exports the logo template as CSV with layout logos and as M3U
 * without them, and compares each file line by line.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Output Logo Template of the Source Manager's EPG tab: the synced guide's channel ids with a logo
 * each, as CSV or M3U in the data folder; with "use layout logos" a layout channel mapped to the
 * guide gives its own logo.
 */
class EpgLogoTemplateTest {

    @TempDir
    Path folder;

    @Test
    void templateListsTheGuidesIdsWithTheGuideOrTheLayoutLogo() throws Exception {
        // The test program is closed when the block ends, even on failure.
        try (EpgTestProgram program = EpgTestProgram.start(folder)) {
            EpgSource guide = program.addGuide("Logos", program.serve("/guide.xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                            + "<channel id=\"one.test\"><display-name>One</display-name><icon src=\"http://logos.test/one.png\"/></channel>\n"
                            + "<channel id=\"two.test\"><display-name>Two</display-name><icon src=\"http://logos.test/two.png\"/></channel>\n"
                            + "</tv>\n"));
            String playlist = program.serve("/playlist.m3u", "#EXTM3U\n"
                    + "#EXTINF:-1 tvg-id=\"one.test\" tvg-logo=\"http://mine.test/one.png\" group-title=\"News\",One\nhttp://127.0.0.1/live/one.ts\n");
            // An m3u source at the served playlist URL; its category and channel tables are
            // created before the source manager adds it.
            Source source = program.database.addNewSource("Playlist", "m3u", "", "", playlist, "", false, false, "ts",
                    true, 0, "", false, 0, 0, "", "", "#0000FF", "#00FFFF", false, false, false, "", false, false, false, "", "");
            program.database.createCategoriesTable(source);
            program.database.createChannelsTable(source);
            IPTVBoss.getSourceManager().addSource(source, true);
            guide.sync();
            // assignEpgs maps the playlist channel, whose tvg-id is one.test, to the guide's
            // channel.
            IPTVBoss.getEpgManger().assignEpgs(guide);
            Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Main");
            IPTVBoss.getLayoutManager().addNewLayout(layout);
            // Each event returned by addSourceToLayout is fired, so the layout holds the
            // playlist's channel before the export.
            for (IPTVBossEvent event : IPTVBoss.getLayoutManager().addSourceToLayout(source, layout, false, false, -1, false, false)) {
                event.fire();
            }

            // With layout logos on, one.test takes the playlist's logo, while two.test has no
            // layout channel and keeps the guide's logo.
            Utils.exportEpgIds(guide, true);
            // Without layout logos both entries take the guide's logo. Each entry is named by its
            // id, with a localhost URL ending in that id.
            Utils.exportEpgIdsAsM3u(guide, false);

            // Files are named after the guide plus "_logos" and land in the data folder, which is
            // the temporary folder here.
            assertEquals(List.of("tvg-id,tvg-logo", "one.test,http://mine.test/one.png", "two.test,http://logos.test/two.png"),
                    Files.readAllLines(folder.resolve("Logos_logos.csv")));
            assertEquals(List.of("#EXTM3U",
                            "#EXTINF:-1 tvg-id=\"one.test\" tvg-logo=\"http://logos.test/one.png\",one.test", "http://localhost/one.test",
                            "#EXTINF:-1 tvg-id=\"two.test\" tvg-logo=\"http://logos.test/two.png\",two.test", "http://localhost/two.test"),
                    Files.readAllLines(folder.resolve("Logos_logos.m3u")));
        }
    }
}
