/*
 * Tests the M3U writer end to end against a provider test program started for each test. Each test
 * adds a source and its channels, builds a layout with groups and layout channels in the database,
 * loads them into the layout, writes it and reads the output file back. Together they cover
 * channel order, EXTINF attributes and output tags, hidden groups and VOD, the tvg-id given to a
 * channel-name dummy channel, and series episode URLs.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.m3u.M3UParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class M3UWriterTest {

    @TempDir
    Path folder;
    /**
     * Started before and closed after each test, so no test sees another's database or layout.
     */
    private ProviderTestProgram program;

    @BeforeEach
    void start() throws Exception {
        program = ProviderTestProgram.start(folder);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    /**
     * Persists the channel with EPG source -200 and returns it, so a test can set more fields and
     * save them with source.updateChannel.
     */
    private Channel channel(Source source, Category.Type type, String key, String name, String category, String url) {
        Channel channel = new Channel();
        channel.setSourceId(source.getSourceId());
        channel.setType(type);
        channel.setChannelKey(key);
        channel.setChannelName(name);
        channel.setOrginalChannelName(name);
        channel.setCategoryId(category);
        channel.setChannelUrl(url);
        channel.setEpgSourceId(-200);
        program.database.addNewChannel(channel);
        return channel;
    }

    /**
     * Every group belongs to layout 1; the positional flags after the type are left at fixed test
     * values.
     */
    private LayoutGroup group(int id, String name, int order, boolean enabled, Category.Type type) {
        LayoutGroup group = new LayoutGroup(id, name, 1, order, enabled, new ArrayList<>(), type, false, false, "",
                false, List.of(), false, false, null, false, false, false, false, true, false);
        program.database.addNewLayoutGroup(group);
        return group;
    }

    @Test
    void writesTheEnabledChannelsOfALayoutWithTheirTags() throws Exception {
        // Stream priority must be on in the global config for stream-priority to be written.
        IPTVBoss.getConfig().setStreamPriorityEnabled(true);
        Source source = program.addSource("m3u", "http://host/get.php?username=u&password=p", "", "");
        // VOD output to M3U is off, so the film in the enabled Films group does not appear.
        source.setOutputVodToM3u(false);
        Channel news = channel(source, Category.Type.LIVE, "11", "News One", "News", "http://host/live/u/p/11.ts");
        news.setTvgid("news.one");
        news.setTvglogo("http://logo/11.png");
        news.setCatchupEnabled(true);
        news.setCatchupDays(3);
        // The tvg-id, logo and catchup fields were set after the channel was added, so they are
        // saved here.
        source.updateChannel(news);
        channel(source, Category.Type.LIVE, "12", "News Two", "News", "http://host/live/u/p/12.ts");
        // This channel goes into group 2, which is disabled, so it does not appear.
        channel(source, Category.Type.LIVE, "13", "Hidden", "News", "http://host/live/u/p/13.ts");
        channel(source, Category.Type.VOD, "21", "A Film", "Movies", "http://host/movie/u/p/21.mkv");
        source.loadChannels();

        Layout layout = new Layout(1, "Main");
        layout.setM3uFileName("Main.m3u");
        layout.setOutputDirectory(folder.resolve("output").toString());
        layout.setStreamPriority(4);
        // EXTINF_ATTRIBUTE appends tvc-guide-art="yes" to each EXTINF line, and URL_SUFFIX appends
        // |user-agent=Boss to each URL.
        layout.setM3uOutputTags(new ArrayList<>(List.of(
                new M3uOutputTag(M3uOutputTagTarget.EXTINF_ATTRIBUTE, "tvc-guide-art", "yes"),
                new M3uOutputTag(M3uOutputTagTarget.URL_SUFFIX, "user-agent", "Boss"))));
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        group(1, "News", 0, true, Category.Type.LIVE);
        group(2, "Off", 1, false, Category.Type.LIVE);
        group(3, "Films", 0, true, Category.Type.VOD);
        // Channel 12 has order 1 and no custom number (-1); channel 11 below has order 0 and
        // custom number 7.
        program.database.addNewLayoutChannel(new LayoutChannel(1, 1, "12", source.getSourceId(), 1, 1, true, -1, Category.Type.LIVE, "News"));
        program.database.addNewLayoutChannel(new LayoutChannel(2, 1, "11", source.getSourceId(), 1, 0, true, 7, Category.Type.LIVE, "News"));
        program.database.addNewLayoutChannel(new LayoutChannel(3, 1, "13", source.getSourceId(), 2, 0, true, -1, Category.Type.LIVE, "News"));
        program.database.addNewLayoutChannel(new LayoutChannel(4, 1, "21", source.getSourceId(), 3, 0, true, -1, Category.Type.VOD, "Movies"));
        layout.loadGroups();
        layout.loadChannels();

        IPTVBoss.getM3UWriter().write(layout, true);

        // Channel 11 comes first because of its order 0, carrying tvg-chno 7 and its catchup tags.
        // News Two has no tvg-id, logo or catchup fields because none were set.
        assertEquals(List.of(
                "#EXTM3U",
                "#EXTINF:-1 tvg-id=\"news.one\" tvg-name=\"News One\" tvg-logo=\"http://logo/11.png\" tvg-chno=\"7\""
                        + " group-title=\"News\" stream-priority=\"4\" catchup=\"default\" catchup-days=\"3\" tvc-guide-art=\"yes\",News One",
                "http://host/live/u/p/11.ts|user-agent=Boss",
                "#EXTINF:-1 tvg-name=\"News Two\" tvg-chno=\"1\" group-title=\"News\" stream-priority=\"4\" tvc-guide-art=\"yes\",News Two",
                "http://host/live/u/p/12.ts|user-agent=Boss"),
                Files.readAllLines(folder.resolve("output").resolve("Main.m3u")));
        // A finished write is recorded on the layout as "success".
        assertEquals("success", program.database.getLayout(1).getLastOutputStatus());
    }

    @Test
    void aChannelNameDummyChannelGetsTheTvgIdTheGuideWritesForIt() throws Exception {
        Source source = program.addSource("m3u", "http://host/get.php?username=u&password=p", "", "");
        Channel channel = channel(source, Category.Type.LIVE, "12", "News: Two", "News", "http://host/live/u/p/12.ts");
        // EPG source -300 with tvg-id "30 min" is expected to become "NewsTwo.d30": the name
        // without punctuation or spaces, plus .d30.
        channel.setEpgSourceId(-300);
        channel.setTvgid("30 min");
        source.updateChannel(channel);
        source.loadChannels();
        Layout layout = new Layout(1, "Main");
        layout.setM3uFileName("Main.m3u");
        layout.setOutputDirectory(folder.resolve("output").toString());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        group(1, "News", 0, true, Category.Type.LIVE);
        program.database.addNewLayoutChannel(new LayoutChannel(1, 1, "12", source.getSourceId(), 1, 0, true, -1, Category.Type.LIVE, "News"));
        layout.loadGroups();
        layout.loadChannels();

        IPTVBoss.getM3UWriter().write(layout, true);

        assertEquals("#EXTINF:-1 tvg-id=\"NewsTwo.d30\" tvg-name=\"News: Two\" tvg-chno=\"1\" group-title=\"News\",News: Two",
                Files.readAllLines(folder.resolve("output").resolve("Main.m3u")).get(1));
    }

    @Test
    void anEpisodeOfAnM3uSourceIsWrittenWithItsPlaylistUrl() throws Exception {
        Source source = program.addSource("m3u", "http://host/get.php?username=u&password=p", "", "");
        // The parser reads the one playlist entry, "A Show S01 E02", as a channel of this source.
        Channel show = new M3UParser().parse(new StringReader("""
                #EXTM3U
                #EXTINF:-1 group-title="Drama",A Show S01 E02
                http://host/series/u/p/32.mp4
                """), source.getSourceId(), false, false, false).channels().get(0);
        program.database.addNewChannel(show);
        source.loadChannels();
        Layout layout = new Layout(1, "Main");
        layout.setM3uFileName("Main.m3u");
        layout.setOutputDirectory(folder.resolve("output").toString());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        group(1, "Drama", 0, true, Category.Type.SERIES);
        // The layout channel refers to key "A Show", the show name without the season and episode
        // part.
        program.database.addNewLayoutChannel(new LayoutChannel(1, 1, "A Show", source.getSourceId(), 1, 0, true, -1, Category.Type.SERIES, "Drama"));
        layout.loadGroups();
        layout.loadChannels();

        IPTVBoss.getM3UWriter().write(layout, true);

        // Line index 2 is the URL, after the #EXTM3U header and the EXTINF line.
        assertEquals("http://host/series/u/p/32.mp4", Files.readAllLines(folder.resolve("output").resolve("Main.m3u")).get(2));
    }
}
