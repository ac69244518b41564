/*
 * Boots the XC server over a fresh database and checks over real HTTP that a user whose only
 * credential for the source is disabled sees no live streams and cannot play them. It also checks
 * the timeshift time conversion directly. startServer runs once for the class: it picks a free
 * port, applies the headless server flags, builds the schema and rows, and initializes the
 * password and stream-id tables. It then reads back bob's generated password and the public stream
 * id, and starts the server last. The static fields carry that state into the tests, and
 * stopServer stops the server before closing the database.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the XC Server on a free loopback port over a database holding one layout with one live
 * channel, assigned to alice (enabled credential for the source) and bob (disabled credential).
 */
class XCServerTest {
    /**
     * Parses the JSON bodies returned by player_api.php.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * With redirects never followed, any redirect comes back as its own response, so the
     * assertions see the server's status code rather than a request to the provider host.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * The reserved .invalid top-level domain never resolves. It is the base of both the source URL
     * and the channel URL.
     */
    private static final String PROVIDER = "http://provider.invalid:8080/";

    @TempDir
    static Path folder;
    private static Database database;
    /**
     * Chosen in startServer and used both for the server flag and for every request URL.
     */
    private static int port;
    /**
     * Generated by initialize, not by the inserts, so it is read back from
     * XC_USER_LAYOUT_PASSWORDS.
     */
    private static String bobPassword;
    /**
     * The id a client puts in a playback URL, which differs from the layout channel id 3 used in
     * the inserts.
     */
    private static String streamId;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 asks the system for a free port on the loopback address; the socket closes at the
        // end of the block so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The -xcserver flags, read the way the headless start reads them.
        Method configure = IPTVBoss.class.getDeclaredMethod("configureHeadlessXcServerMode", String[].class);
        // getDeclaredMethod plus setAccessible lets the test call the method whatever its access
        // level.
        configure.setAccessible(true);
        // The target is null because the method is static, and the cast to Object passes the
        // String[] as the single argument instead of spreading it as varargs.
        configure.invoke(null, (Object) new String[]{"-xc-port", Integer.toString(port), "-xc-bind-address", "loopback"});

        // The database file lives under the temporary folder, so each run starts empty.
        database = new Database(folder.resolve("db/IPTVBossServer").toString());
        IPTVBoss.setDatabase(database);
        database.createUserTable();
        database.createLayoutsTable();
        // createChannelsTable takes a Source, so the sources table and the source must exist
        // before the channels table.
        database.createSourcesTable();
        // addNewSource returns the source with its assigned id; the positional arguments leave
        // almost every option blank or false and set the timezone to UTC.
        Source source = database.addNewSource("Provider", "XC", "puser", "ppass", PROVIDER, "", false, false, "ts",
                false, 0, "", false, 0, 0, "", "", "", "", false, false, false, "", false, false, false, "UTC", "");
        database.createChannelsTable(source);
        Channel channel = new Channel();
        channel.setChannelKey("101");
        channel.setSourceId(source.getSourceId());
        channel.setChannelName("News One");
        channel.setType(Category.Type.LIVE);
        channel.setCategoryId("5");
        channel.setTvgid("news.one");
        channel.setChannelUrl(PROVIDER + "live/puser/ppass/101.ts");
        database.addNewChannel(channel);
        // The inserts below target LAYOUTGROUPS1 and LAYOUTCHANNELS1, whose suffix matches this
        // layout id 1.
        database.ensureLayoutTables(new Layout(1, "Main"));
        int sourceId = source.getSourceId();
        // Both users are enabled and both are listed in layout 1 ('[1,2]'). They differ only in
        // the enabled flag of their credential for the source. Layout channel 3 points at channel
        // key 101 of that source in group 7.
        execute("INSERT INTO USERS (user_number, user_name, password, credentials, m3ulink, tinym3ulink, emailaddress, enabled) "
                        + "VALUES (1, 'alice', 'x', '[{\"sourceId\":" + sourceId + ",\"enabled\":true,\"expiry\":0}]', '{}', '{}', '', TRUE)",
                "INSERT INTO USERS (user_number, user_name, password, credentials, m3ulink, tinym3ulink, emailaddress, enabled) "
                        + "VALUES (2, 'bob', 'x', '[{\"sourceId\":" + sourceId + ",\"enabled\":false,\"expiry\":0}]', '{}', '{}', '', TRUE)",
                "INSERT INTO LAYOUTS (layoutid, name, enabled, xcenabled, m3uenabled, users, newsourcecategories, m3uoutputtags, projectorder) "
                        + "VALUES (1, 'Main', TRUE, TRUE, TRUE, '[1,2]', '[]', '[]', 0)",
                "INSERT INTO LAYOUTGROUPS1 (groupid, name, grouporder, enabled, categories, categorytype, linkedlayoutid, linkedgroupid) "
                        + "VALUES (7, 'News', 0, TRUE, '[]', 'LIVE', '-1', '-1')",
                "INSERT INTO LAYOUTCHANNELS1 (channelid, channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid) "
                        + "VALUES (3, '101', " + sourceId + ", 7, 0, TRUE, 0, 'LIVE', '5')");
        // Both initialize calls run after the inserts so they see the users, the layout and the
        // layout channel.
        database.getXcPasswords().initialize();
        database.getXcStreamIds().initialize();
        bobPassword = password(2);
        // Built from layout 1 and layout channel 3, the two ids written by the inserts above.
        streamId = Integer.toString(database.getXcStreamIds().publicId(1, 3));
        // Started last, so every request finds the data and the generated ids in place.
        IPTVBoss.startXC(false);
    }

    @AfterAll
    static void stopServer() {
        // The server stops before the database closes, so it never serves a request from a closed
        // database.
        IPTVBoss.stopXC();
        database.closeForFileOperation("test");
    }

    @Test
    void channelsOfASourceWithoutAnEnabledCredentialAreHiddenAndRefused() throws Exception {
        // bob sends his own valid layout password, so the empty array comes from the disabled
        // source credential, not from a failed login.
        JsonNode streams = MAPPER.readTree(get("/player_api.php?username=bob&password=" + bobPassword
                + "&action=get_live_streams").body());
        assertTrue(streams.isArray());
        assertEquals(0, streams.size());

        // The playback path is /live/{user}/{password}/{streamId}.ts. A refusal gives 401 here
        // rather than a redirect to the provider URL.
        HttpResponse<String> play = get("/live/bob/" + bobPassword + "/" + streamId + ".ts");
        assertEquals(401, play.statusCode());
    }

    @Test
    void timeshiftStartIsMovedFromUtcToTheProviderTimezone() {
        // 20:30 UTC on 1 May is 22:30 in Berlin, which is on UTC+2 summer time then.
        assertEquals("2024-05-01:22-30", XCStreamSupport.getCorrectTime("2024-05-01:20-30", "Europe/Berlin"));
        // A value that is not a date-time is returned unchanged.
        assertEquals("yesterday", XCStreamSupport.getCorrectTime("yesterday", "Europe/Berlin"));
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void execute(String... sql) throws Exception {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            // The statements run in order on one connection, so later inserts can rely on the ones
            // before them.
            for (String line : sql) statement.execute(line);
        }
    }

    private static String password(int userNumber) throws Exception {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery("SELECT password FROM XC_USER_LAYOUT_PASSWORDS WHERE layout_id = 1 AND user_number = " + userNumber)) {
            // Fails the setup if initialize created no password row for this user in layout 1.
            assertTrue(row.next());
            return row.getString(1);
        }
    }
}
