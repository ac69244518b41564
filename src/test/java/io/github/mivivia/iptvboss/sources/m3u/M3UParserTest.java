/*
 * Feeds M3UParser playlists held in strings and files, and checks how their entries become
 * channels, categories and a count of skipped lines. The test helper parses text from a
 * StringReader for source id 7, with the token flag the test picks. updateCategories is run on a
 * file path, for a header-only file and for a path that does not exist.
 */
package io.github.mivivia.iptvboss.sources.m3u;

import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class M3UParserTest {

    private static M3UParser.Playlist parse(String text, boolean usesToken) throws Exception {
        // The two middle flags are always false here; only the token flag varies.
        return new M3UParser().parse(new StringReader(text), 7, false, false, usesToken);
    }

    @Test
    void readsEntriesAndSkipsMalformedLines() throws Exception {
        // The playlist begins with a byte order mark before #EXTM3U, and the header is still read,
        // as the epgUrl check shows.
        M3UParser.Playlist playlist = parse("""
                \uFEFF#EXTM3U url-tvg="http://guide/epg.xml"
                #EXTINF:-1 tvg-id="a.one" tvg-logo="http://logo/a.png" group-title="News, World" catchup="default" catchup-days="3",A One
                #EXTVLCOPT:http-user-agent=Boss
                http://host/live/u/p/11.ts
                #EXTINF:-1 tvg-id="lost",No URL follows
                #EXTINF:-1 tvg-name="From Attribute" group-title="Kids
                http://host/live/u/p/12.ts
                http://host/live/u/p/13.ts
                #EXTINF:-1,
                http://host/live/u/p/14.ts
                #EXTINF:-1,Ungrouped
                #EXTGRP:Misc
                http://host/plain/stream?token=abc
                #EXTINF:-1 group-title="Movies",A Film
                http://host/movie/u/p/21.mkv
                #EXTINF:-1 group-title="Drama",A Show S01 E02
                http://host/series/u/p/32.mp4
                #EXTINF:-1 group-title="Drama",A Show S01E01
                http://host/series/u/p/31.mp4
                """, true);

        assertEquals("http://guide/epg.xml", playlist.epgUrl());
        // Skipped: the EXTINF no URL follows, the bare URL, and the EXTINF without any name
        // together with its URL.
        assertEquals(4, playlist.malformedLines());
        // Five entries are kept: A One, From Attribute, Ungrouped, A Film, and one series entry
        // holding both episodes of A Show.
        assertEquals(5, playlist.channels().size());

        Channel first = playlist.channels().get(0);
        assertEquals("11", first.getChannelKey());
        assertEquals("A One", first.getChannelname());
        // A group-title with a comma inside its quotes stays one group.
        assertEquals("News, World", first.getCategoryId());
        assertEquals("a.one", first.getTvgid());
        assertEquals(3, first.getCatchupDays());
        assertTrue(first.catchupEnabled());
        // The #EXTVLCOPT line between an entry and its URL is attached to that entry.
        assertEquals("http-user-agent=Boss", first.getEXTVLCOPT());

        Channel fromAttribute = playlist.channels().get(1);
        // The entry has no name after a comma, so its name comes from tvg-name.
        assertEquals("From Attribute", fromAttribute.getChannelname());
        // The group-title quote is never closed, so the entry gets NO_GROUP.
        assertEquals(M3UParser.NO_GROUP, fromAttribute.getCategoryId());

        Channel ungrouped = playlist.channels().get(2);
        // Where there is no group-title, #EXTGRP supplies the group.
        assertEquals("Misc", ungrouped.getCategoryId());
        assertEquals("http://host/plain/stream", ungrouped.getChannelKey(), "a token query is not part of the key");

        assertEquals(Category.Type.VOD, playlist.channels().get(3).getType());
        Channel show = playlist.channels().get(4);
        assertEquals(Category.Type.SERIES, show.getType());
        assertEquals("A Show", show.getChannelKey());
        // Both the "S01 E02" and the "S01E01" forms are read, and the episodes keep playlist
        // order, so episode 2 comes first.
        assertEquals("2", show.getEpisodes().get(0).getEpisodeNum());
        assertEquals("31", show.getEpisodes().get(1).getStreamId());

        // Five categories are built across the live, VOD and series types, and the first one is
        // live.
        assertEquals(5, playlist.categories().size());
        assertEquals(Category.Type.LIVE, playlist.categories().get(0).getType());
    }

    @Test
    void anEmptyOrUnreadablePlaylistGivesNoCategories(@TempDir Path folder) throws Exception {
        // Empty text gives no channels and a null EPG URL without throwing.
        M3UParser.Playlist empty = parse("", false);
        assertTrue(empty.channels().isEmpty());
        assertNull(empty.epgUrl());

        Path headerOnly = Files.writeString(folder.resolve("header.m3u"), "#EXTM3U\n");
        // A header-only file and a missing file both give an empty list instead of an exception.
        assertTrue(new M3UParser().updateCategories(headerOnly.toString(), "Empty", false, false, "").isEmpty());
        assertTrue(new M3UParser().updateCategories(folder.resolve("missing.m3u").toString(), "Missing", false, false, "pw").isEmpty());
    }
}
