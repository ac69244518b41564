/*
 * Runs XCParser against an in-process HttpServer on a loopback port. Its /player_api.php handler
 * answers from the answers map, keyed by everything that follows action= in the query. Each test
 * fills the map before calling the parser; an action with no entry gets an empty body, and a
 * request without action= uses the entry under the empty key. The server is created per test and
 * stopped after it.
 */
package io.github.mivivia.iptvboss.sources.xc;

import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XCParserTest {

    /**
     * This is a ConcurrentHashMap because the server's handler thread reads it while the test
     * thread writes it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private HttpServer server;
    private String url;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/player_api.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The key is the rest of the query, extra parameters included. For example,
            // action=get_series_info&series_id=9 gives the key get_series_info&series_id=9.
            String action = query.contains("action=") ? query.substring(query.indexOf("action=") + 7) : "";
            byte[] body = answers.getOrDefault(action, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends headers with no body, so an empty answer reaches the parser as
            // an empty response.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void emptyAndMalformedAnswersReadAsNothing() throws Exception {
        XCParser parser = new XCParser();
        // The body is the literal JSON null rather than an empty body.
        answers.put("get_vod_categories", "null");
        // The category without an id is dropped, and the numeric id 5 comes back as the string
        // "5".
        answers.put("get_series_categories", "[{\"category_name\": \"no id\"}, {\"category_id\": 5, \"category_name\": \"Drama\"}]");
        // Of the three streams, only stream 1 has both a stream_id and a category_id; the other
        // two lack one each.
        answers.put("get_live_streams", "[{\"stream_id\": 1, \"name\": \"A\", \"category_id\": \"3\"},"
                + " {\"name\": \"no id\", \"category_id\": \"3\"}, {\"stream_id\": 2, \"name\": \"no category\"}]");
        answers.put("get_series_info&series_id=9", "{\"episodes\": [{\"id\": \"91\", \"season\": 1}, {\"title\": \"no id\"}]}");
        answers.put("get_series_info&series_id=8", "[]");
        answers.put("", "{\"user_info\": {\"auth\": 0}}");

        // There is no entry for live categories, so the parser sees an empty body.
        assertTrue(parser.categories(url, "u", "p", Category.Type.LIVE, 1, "t").isEmpty(), "an empty body");
        assertTrue(parser.categories(url, "u", "p", Category.Type.VOD, 1, "t").isEmpty(), "a null answer");
        List<Category> series = parser.categories(url, "u", "p", Category.Type.SERIES, 1, "t");
        assertEquals(List.of("5"), series.stream().map(Category::getId).toList());

        List<Channel> live = parser.liveStreams(url, "u", "p", "M3U8", 1);
        assertEquals(1, live.size());
        // The M3U8 output format gives the .m3u8 extension in the built URL.
        assertEquals(url + "live/u/p/1.m3u8", live.getFirst().getChannelUrl());

        // The episode without an id is dropped.
        assertEquals(List.of("91"), parser.seriesInfo(url, "u", "p", "9").stream().map(Channel.Episode::getStreamId).toList());
        // An empty array where an object is expected gives no episodes.
        assertTrue(parser.seriesInfo(url, "u", "p", "8").isEmpty());
        // A user_info with an auth value of 0 is read as not authorized.
        assertFalse(parser.accountInfo(url, "u", "p").authorized());
    }

    @Test
    void categoriesForTheDialogAreEmptyWhenTheProviderCannotBeRead() {
        // The server is stopped first, so the connection fails, and parseCategories returns an
        // empty list instead of throwing.
        server.stop(0);
        assertTrue(new XCParser().parseCategories(url, "u", "p", false, false).isEmpty());
    }
}
