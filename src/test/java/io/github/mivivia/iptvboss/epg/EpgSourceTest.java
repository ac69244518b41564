/*
 * Runs the guide pipeline end to end inside EpgTestProgram: it syncs a served guide, assigns it to
 * a playlist channel and writes a layout's XMLTV file. The written file is then checked with a DOM
 * parser. The file also checks that synced programmes are found from now on when the JVM default
 * zone is not UTC. A third test checks that writing a layout's guide records the output status and
 * type on the stored layout.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import org.h2.util.DateTimeUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EpgSourceTest {

    @TempDir
    Path folder;

    /**
     * Syncs a playlist and a gzipped guide from a local server, maps the playlist's channel to the
     * guide with assignEpgs, and writes the layout's guide: only the layout's channel, with its
     * current programmes (the ended one is not kept without catch-up).
     */
    @Test
    void syncedGuideIsWrittenForALayoutsChannel() throws Exception {
        // One instant is taken up front, so every programme time is set relative to the same
        // moment.
        Instant now = Instant.now();
        try (EpgTestProgram program = EpgTestProgram.start(folder)) {
            // one.test has an ended programme, News running now and Film next, while two.test has
            // one programme. The description uses the escaped ampersand.
            String guide = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n"
                    + "<channel id=\"one.test\"><display-name lang=\"en\">One</display-name><icon src=\"http://logos.test/one.png\"/></channel>\n"
                    + "<channel id=\"two.test\"><display-name>Two</display-name></channel>\n"
                    + "<programme start=\"" + EpgTestProgram.time(now, -360) + "\" stop=\"" + EpgTestProgram.time(now, -300)
                    + "\" channel=\"one.test\"><title>Ended</title></programme>\n"
                    + "<programme start=\"" + EpgTestProgram.time(now, -30) + "\" stop=\"" + EpgTestProgram.time(now, 30)
                    + "\" channel=\"one.test\"><title lang=\"en\">News</title><desc>Today &amp; tonight</desc><category>News</category></programme>\n"
                    + "<programme start=\"" + EpgTestProgram.time(now, 30) + "\" stop=\"" + EpgTestProgram.time(now, 90)
                    + "\" channel=\"one.test\"><title>Film</title></programme>\n"
                    + "<programme start=\"" + EpgTestProgram.time(now, 0) + "\" stop=\"" + EpgTestProgram.time(now, 60)
                    + "\" channel=\"two.test\"><title>Other</title></programme>\n"
                    + "</tv>\n";
            EpgSource epgSource = program.addGuide("Test Guide", program.serve("/guide.xml.gz", guide));
            String playlist = program.serve("/playlist.m3u", "#EXTM3U\n"
                    + "#EXTINF:-1 tvg-id=\"one.test\" group-title=\"News\",One HD\nhttp://127.0.0.1/live/one.ts\n");
            Source source = program.database.addNewSource("Test Source", "m3u", "", "", playlist, "", false, false, "ts",
                    true, 0, "", false, 0, 0, "", "", "#0000FF", "#00FFFF", false, false, false, "", false, false, false, "", "");
            program.database.createCategoriesTable(source);
            program.database.createChannelsTable(source);
            IPTVBoss.getSourceManager().addSource(source, true);

            epgSource.sync();

            // A finished sync reports the status text "success".
            assertEquals("success", epgSource.getLastStatus());
            List<String> ids = new ArrayList<>();
            for (EpgChannel channel : epgSource.getEpgChannels()) {
                ids.add(channel.getOriginalId());
            }
            // The ids are sorted into natural order, so the check does not rely on the order the
            // channels were stored in.
            ids.sort(null);
            assertEquals(List.of("one.test", "two.test"), ids);

            IPTVBoss.getEpgManger().assignEpgs(epgSource);
            Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Test Layout");
            // The file name and directory decide where writeEpg puts test.xml and its gzipped
            // copy.
            layout.setEpgFileName("test.xml");
            layout.setOutputDirectory(folder.resolve("output").toString());
            IPTVBoss.getLayoutManager().addNewLayout(layout);
            for (IPTVBossEvent event : IPTVBoss.getLayoutManager().addSourceToLayout(source, layout, false, false, -1, false, false)) {
                event.fire();
            }

            // writeEpg returns true when the guide was written.
            assertTrue(IPTVBoss.getEpgWriter().writeEpg(layout));

            File written = folder.resolve("output").resolve("test.xml").toFile();
            // A gzipped copy is written beside the plain file.
            assertTrue(folder.resolve("output").resolve("test.xml.gz").toFile().isFile());
            // The written guide names xmltv.dtd, which is not beside it: the DTD is not loaded.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = factory.newDocumentBuilder().parse(written);
            NodeList channels = document.getElementsByTagName("channel");
            // Only one.test is written, because two.test is in the guide but has no channel in the
            // layout.
            assertEquals(1, channels.getLength());
            assertEquals("one.test", ((Element) channels.item(0)).getAttribute("id"));
            NodeList programmes = document.getElementsByTagName("programme");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < programmes.getLength(); i++) {
                Element programme = (Element) programmes.item(i);
                assertEquals("one.test", programme.getAttribute("channel"));
                titles.add(programme.getElementsByTagName("title").item(0).getTextContent());
            }
            // The ended programme is left out; News and Film follow in order.
            assertEquals(List.of("News", "Film"), titles);
            // The DOM parser turns the escaped ampersand back into a plain one.
            assertEquals("Today & tonight", ((Element) programmes.item(0)).getElementsByTagName("desc").item(0).getTextContent());
            // Stored titles are Base64 and decoded here. Asked for from now, Film comes first
            // because News started before now.
            assertEquals("Film", Utils.decodeBase64(epgSource.getLoadedProgrammes("one.test", now.getEpochSecond(), -1)
                    .getFirst().getTitle()));
        }
    }

    /**
     * Programmes are stored by their UTC start; a machine in another time zone still finds the
     * programmes that start from now on.
     */
    @Test
    void programmesFromNowAreFoundOutsideUtc() throws Exception {
        // The machine zone is saved so the finally block can restore it.
        TimeZone machineZone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so any mix of local and UTC time would shift the
        // programme out of the query.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Clears H2's cached calendar, so H2 picks up the changed default zone.
        DateTimeUtils.resetCalendar();
        Instant now = Instant.now();
        try (EpgTestProgram program = EpgTestProgram.start(folder)) {
            EpgSource epgSource = program.addGuide("Test Guide", program.serve("/guide.xml", "<tv>\n"
                    + "<channel id=\"one.test\"><display-name>One</display-name></channel>\n"
                    + "<programme start=\"" + EpgTestProgram.time(now, 30) + "\" stop=\"" + EpgTestProgram.time(now, 90)
                    + "\" channel=\"one.test\"><title>Film</title></programme>\n</tv>\n"));
            epgSource.sync();

            // Film starts 30 after now, so a query from now must return it first.
            assertEquals("Film", Utils.decodeBase64(epgSource.getLoadedProgrammes("one.test", now.getEpochSecond(), -1)
                    .getFirst().getTitle()));
        } finally {
            // The zone and H2's calendar are reset even on failure, so later tests run in the
            // machine zone.
            TimeZone.setDefault(machineZone);
            DateTimeUtils.resetCalendar();
        }
    }

    @Test
    void aWrittenGuideIsRecordedAsTheLayoutsOutput() throws Exception {
        try (EpgTestProgram program = EpgTestProgram.start(folder)) {
            // A layout with no sources and no guide file name; writing its guide still succeeds.
            Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Test Layout");
            layout.setOutputDirectory(folder.resolve("output").toString());
            IPTVBoss.getLayoutManager().addNewLayout(layout);

            assertTrue(IPTVBoss.getEpgWriter().writeEpg(layout));

            // Reloading the layout from the database shows that the status and type were stored,
            // not only set on the object.
            Layout stored = program.database.getLayout(layout.getLayoutId());
            assertEquals("success", stored.getLastOutputStatus());
            assertEquals("EPG", stored.getLastOutputTypes());
        }
    }
}
