/*
 * Runs full syncs of M3U and XC sources against a local provider process that serves
 * provider.json, then checks what lands in the database. Each test gets a fresh runtime from
 * ProviderTestProgram in a JUnit temp folder. The provider starts with three live streams, one VOD
 * stream and one series of two episodes. Tests change the served data mid-test through
 * program.provider, which the process reads again on each request, and sync again to see how
 * dropped channels and groups are handled. close in the AfterEach stops the process and resets the
 * static runtime state that later tests share.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceSyncTest {

    /**
     * These live streams are in every provider variant. Stream 101 has an archive duration of 7,
     * which the XC sync turns into 7 catchup days. Formatting PROVIDER with LIVE alone leaves out
     * stream 102.
     */
    private static final String LIVE = """
            {"stream_id": 101, "name": "News One", "category_id": "1", "epg_channel_id": "news.one", "tv_archive": 1, "tv_archive_duration": 7},
            {"stream_id": 103, "name": "Sports One", "category_id": "2", "epg_channel_id": "sports.one"}""";
    /**
     * The provider data has one %s slot that holds the body of the live_streams array, and its
     * account is the demo/secret login both source kinds use. With stream 102 included, a source
     * stores 3 live channels, 1 VOD and 1 series entry, for a total of 5.
     */
    private static final String PROVIDER = """
            {"accounts": [{"username": "demo", "password": "secret", "exp_date": "1893456000", "max_connections": "2"}],
             "live_categories": [{"category_id": "1", "category_name": "News"}, {"category_id": "2", "category_name": "Sports"}],
             "vod_categories": [{"category_id": "10", "category_name": "Movies"}],
             "series_categories": [{"category_id": "20", "category_name": "Drama"}],
             "live_streams": [%s],
             "vod_streams": [{"stream_id": 201, "name": "A Film", "category_id": "10", "container_extension": "mkv"}],
             "series": [{"series_id": 301, "name": "A Show", "category_id": "20", "episodes": [
                 {"id": "3011", "season": 1, "episode_num": 1, "title": "Pilot", "container_extension": "mp4"},
                 {"id": "3012", "season": 1, "episode_num": 2, "title": "Second", "container_extension": "mp4"}]}]}""";

    /**
     * JUnit gives each test a new folder, so each test's database starts empty.
     */
    @TempDir
    Path folder;
    private ProviderTestProgram program;
    private String url;

    /**
     * The runtime starts before the provider, so every test begins with the full data, News Two
     * included. The returned URL ends in a slash, so paths such as live/ or get.php append
     * straight onto it.
     */
    @BeforeEach
    void start() throws Exception {
        program = ProviderTestProgram.start(folder);
        url = program.startProvider(PROVIDER.formatted(LIVE + ","
                + "{\"stream_id\": 102, \"name\": \"News Two\", \"category_id\": \"1\"}"));
    }

    @AfterEach
    void stop() throws Exception {
        // Destroys the provider process and clears the static database and EPG manager, so the
        // next test starts from the state it expects.
        program.close();
    }

    /**
     * Keys are the type plus the channel key, such as LIVE:101 or SERIES:301. Collectors.toMap
     * throws on a duplicate key, so two stored channels with the same type and key fail the test
     * here.
     */
    private Map<String, Channel> storedChannels(Source source) {
        return program.database.getChannels(source).stream()
                .collect(Collectors.toMap(channel -> channel.getType() + ":" + channel.getChannelKey(), channel -> channel));
    }

    /**
     * Names come back sorted, so the assertions do not depend on database order. A type with no
     * categories gives an empty list rather than null.
     */
    private List<String> storedCategoryNames(Source source, Category.Type type) {
        HashMap<Category.Type, ArrayList<Category>> categories = program.database.getCategories(source);
        return categories.getOrDefault(type, new ArrayList<>()).stream().map(Category::getName).sorted().toList();
    }

    @Test
    void syncsAnM3uAndAnXcSourceFromTheProviderIntoTheDatabase() throws Exception {
        // Sources > Auto Prefixes is Pro: the free version keeps the provider's names.
        program.database.addNewPrefix("News ");
        // The M3U source fetches get.php with the login in the query, so its own username and
        // password stay empty. The XC source gets the bare base URL and the login.
        Source m3u = program.addSource("m3u", url + "get.php?username=demo&password=secret&type=m3u_plus&output=ts", "", "");
        m3u.sync(false, false);
        Source xc = program.addSource("xc", url, "demo", "secret");
        xc.sync(false, false);

        // Both routes must store the same category names for each type, even though their category
        // ids differ, as the channel checks below show.
        for (Source source : List.of(m3u, xc)) {
            assertEquals("success", source.getLastStatus());
            assertEquals(List.of("News", "Sports"), storedCategoryNames(source, Category.Type.LIVE));
            assertEquals(List.of("Movies"), storedCategoryNames(source, Category.Type.VOD));
            assertEquals(List.of("Drama"), storedCategoryNames(source, Category.Type.SERIES));
        }

        Map<String, Channel> m3uChannels = storedChannels(m3u);
        // The 5 entries are News One, News Two, Sports One, A Film and one series entry. The
        // episodes hang under the series rather than being stored as channels.
        assertEquals(5, m3uChannels.size());
        // An M3U channel's category id is its group name, News, whereas the XC channel below has
        // the provider id 1.
        assertEquals("News", m3uChannels.get("LIVE:101").getCategoryId());
        assertEquals(url + "movie/demo/secret/201.mkv", m3uChannels.get("VOD:201").getChannelUrl());
        // The M3U series is keyed by its name, because the playlist carries no series id, and both
        // episodes are grouped under it.
        assertEquals(2, m3uChannels.get("SERIES:A Show").getEpisodes().size());

        Map<String, Channel> xcChannels = storedChannels(xc);
        assertEquals(5, xcChannels.size());
        Channel news = xcChannels.get("LIVE:101");
        assertEquals("News One", news.getChannelname());
        assertEquals("1", news.getCategoryId());
        assertEquals("news.one", news.getTvgid());
        // The 7 comes from tv_archive_duration on stream 101.
        assertEquals(7, news.getCatchupDays());
        // The XC URL is built from the base URL, the login, the stream id and the TS output format
        // set by addSource.
        assertEquals(url + "live/demo/secret/101.ts", news.getChannelUrl());
        assertEquals(List.of("3011", "3012"), xcChannels.get("SERIES:301").getEpisodes().stream()
                .map(Channel.Episode::getStreamId).toList());
        // The expiry is kept as the provider's exp_date string, unconverted.
        assertEquals("1893456000", ((XCSource) xc).getExpiry());
    }

    @Test
    void keepsOrRemovesWhatTheProviderNoLongerListsAsTheSourceSays() throws Exception {
        Source xc = program.addSource("xc", url, "demo", "secret");
        xc.sync(false, false);
        // The provider drops News Two, and the user leaves the Sports category out.
        program.provider(PROVIDER.formatted(LIVE));
        // Leaving category 2 out means Sports One (103) is not taken in, so it counts as removed,
        // just like 102, which the provider no longer lists.
        xc.getCategory("2", xc.getSourceId(), "LIVE").setIncluded(false);
        xc.saveCategories();

        xc.sync(false, false);
        // With the default settings, a channel that is no longer listed stays stored and is only
        // marked as deleted.
        assertTrue(storedChannels(xc).containsKey("LIVE:102"));
        assertEquals(List.of("102", "103"), xc.getChannels(SelectionType.DELETED, null, null).stream()
                .map(Channel::getChannelKey).sorted().toList());

        xc.setAutoDeleteRemoved(true);
        xc.setDaysToWaitForRemoval(0);
        // The second sync flag is set here, so removed channels stay even though auto-delete is on
        // with no wait.
        xc.sync(false, true);
        assertTrue(storedChannels(xc).containsKey("LIVE:102"), "keepRemoved keeps them whatever the settings say");
        // A normal sync with zero days to wait removes 102 and 103 at once, leaving 101 as the
        // only live channel.
        xc.sync(false, false);
        assertEquals(List.of("101"), storedChannels(xc).values().stream()
                .filter(channel -> channel.getType() == Category.Type.LIVE).map(Channel::getChannelKey).toList());
    }

    @Test
    void staleGroupsAfterZeroDaysAreOnlyThoseTheProviderNoLongerLists() throws Exception {
        Source xc = program.addSource("xc", url, "demo", "secret");
        xc.setAutoRemoveStaleGroups(true);
        xc.setStaleGroupRemovalDays(0);
        xc.sync(false, false);
        assertEquals(List.of("News", "Sports"), storedCategoryNames(xc, Category.Type.LIVE));

        // The replace must match PROVIDER's text exactly, spacing included, to drop the Sports
        // category. Stream 103 still names category 2.
        program.provider(PROVIDER.formatted(LIVE).replace(", {\"category_id\": \"2\", \"category_name\": \"Sports\"}", ""));
        xc.sync(false, false);
        // With zero days, only the group the provider stopped listing goes; News stays because it
        // is still listed.
        assertEquals(List.of("News"), storedCategoryNames(xc, Category.Type.LIVE));
    }

    @Test
    void anM3uSourceConvertedToXcKeepsItsStreamsInTheLayouts() throws Exception {
        Source m3u = program.addSource("m3u", url + "get.php?username=demo&password=secret&type=m3u_plus&output=ts", "", "");
        m3u.sync(false, false);
        // On the M3U source, News One is looked up under its group name, News.
        Channel edited = m3u.getChannel(Category.Type.LIVE, "101", "News");
        // The user's EPG source id of 5 is the setting checked after the conversion.
        edited.setEpgSourceId(5);
        m3u.updateChannel(edited);
        Layout layout = new Layout(1, "Main");
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        program.database.addNewLayoutGroup(new LayoutGroup(1, "News", 1, 0, true, new ArrayList<>(), Category.Type.LIVE,
                false, false, "", false, List.of(), false, false, null, false, false, false, false, true, false));
        // Layout 1, group 1 holds stream 101 under the M3U source's id and the category id News.
        program.database.addNewLayoutChannel(new LayoutChannel(1, 1, "101", m3u.getSourceId(), 1, 0, true, -1,
                Category.Type.LIVE, "News"));
        layout.loadGroups();
        layout.loadChannels();

        // As the M3U to XC conversion does it: same id, no categories, one sync across categories.
        XCSource xc = new XCSource(m3u.getSourceId(), m3u.getName(), "xc", "demo", "secret", "TS", url, false,
                m3u.getLastSync(), false, true, 0, "", true, 15, "", "", "#0000FF", "#00FFFF", false, false, "", false,
                false, false, "UTC", "");
        // The XC source takes the M3U source's place in the manager's list under the same id, so
        // layout channels keep pointing at it.
        IPTVBoss.getSourceManager().getSources().remove(m3u);
        IPTVBoss.getSourceManager().getSources().add(xc);
        program.database.updateSource(xc);
        xc.loadCategories();
        // Every loaded category is removed before the sync, so the sync creates them again with
        // the provider's ids.
        for (Category category : xc.getCategories()) {
            xc.removeCategory(category);
        }
        xc.loadChannels();
        xc.sync(false, false, true);
        IPTVBoss.getLayoutManager().updateLayouts();

        // After updateLayouts, the layout channel's category id has changed from the group name
        // News to the XC id 1.
        assertEquals(List.of("1"), program.database.getLayoutChannels(1, 1).stream().map(LayoutChannel::getCategoryId).toList());
        Channel converted = storedChannels(xc).get("LIVE:101");
        assertEquals(url + "live/demo/secret/101.ts", converted.getChannelUrl());
        assertEquals(5, converted.getEpgSourceId(), "the stored channel moved, with the user's settings");
        // The live categories keep the same names under their new ids.
        assertEquals(List.of("News", "Sports"), storedCategoryNames(xc, Category.Type.LIVE));
    }

    @Test
    void aChannelReadOnItsOwnKeepsItsProviderEpgIdWhenSaved() throws Exception {
        Source xc = program.addSource("xc", url, "demo", "secret");
        xc.sync(false, false);
        // As a safe-mode source hands out a channel: read alone from the database, then saved.
        Channel news = program.database.getChannel(xc.getSourceId(), "101", "LIVE");
        news.setChannelName("News");
        xc.updateChannel(news);

        // The provider's EPG id, news.one, survives saving the channel with a new name.
        assertEquals("news.one", storedChannels(xc).get("LIVE:101").getOrgTvgid());
    }

    @Test
    void aRefusedLoginFailsTheSyncAndKeepsWhatTheSourceHolds() throws Exception {
        Source xc = program.addSource("xc", url, "demo", "secret");
        xc.sync(false, false);
        xc.setPassword("wrong");

        // With the wrong password the provider refuses the login, and the sync ends by throwing
        // IOException.
        assertThrows(IOException.class, () -> xc.sync(false, false));
        // The status is read back from the database, which shows the failure was stored and not
        // only held in memory.
        assertEquals("failed", program.database.getSource(xc.getSourceId()).getLastStatus());
        // All 5 channels from the first sync are still stored.
        assertEquals(5, storedChannels(xc).size());
    }
}
