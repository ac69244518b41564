package io.github.mivivia.iptvboss;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * -xcserver on a data folder made in the window's way (HeadlessTestData) after a -noGui run, as a
 * user starts it, on a free loopback port; the program runs as free.
 */
class XCServerHeadlessTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    @TempDir
    static Path folder;
    private static HeadlessTestData data;
    private static HeadlessTestData.Running server;
    private static String base;
    private static String password;
    private static String adminLogin;

    @BeforeAll
    static void startServer() throws Exception {
        data = HeadlessTestData.startProvider();
        data.fill(folder);
        assertEquals(0, data.run("-noGui", "-directory", folder.toString()).status());
        password = HeadlessTestData.xcPassword(folder);
        int port = HeadlessTestData.freePort();
        base = "http://127.0.0.1:" + port;
        server = data.start("-xcserver", "-directory", folder.toString(), "-xc-port", Integer.toString(port),
                "-xc-bind-address", "loopback");
        assertTrue(server.await("XC Server listening on 127.0.0.1:" + port, 90), server.output());
        assertTrue(server.await("Console login (/boss.php)", 30), server.output());
        Matcher login = Pattern.compile("Console login \\(/boss.php\\): (\\S+) / (\\S+)").matcher(server.output());
        assertTrue(login.find(), server.output());
        adminLogin = "Basic " + Base64.getEncoder().encodeToString((login.group(1) + ":" + login.group(2)).getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopServer() throws Exception {
        try {
            if (server != null) {
                server.type("stop");
                assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
                assertEquals(0, server.process.exitValue(), server.output());
            }
        } finally {
            if (server != null) {
                server.process.destroyForcibly();
            }
            data.close();
        }
    }

    @Test
    void aPlayerLogsInListsTheLayoutsStreamsGetsItsGuideAndIsSentToTheProvider() throws Exception {
        String login = "username=USER1&password=" + password;
        JsonNode account = MAPPER.readTree(get("/player_api.php?" + login, null).body());
        assertEquals(1, account.path("user_info").path("auth").asInt());

        JsonNode streams = MAPPER.readTree(get("/player_api.php?" + login + "&action=get_live_streams", null).body());
        assertEquals(3, streams.size());
        assertEquals("News One", streams.get(0).path("name").asText());
        assertEquals("news.one", streams.get(0).path("epg_channel_id").asText());
        HttpResponse<String> play = get("/live/USER1/" + password + "/" + streams.get(0).path("stream_id").asText() + ".ts", null);
        assertEquals(302, play.statusCode());
        assertEquals(data.providerUrl + "live/demo/secret/101.ts", play.headers().firstValue("Location").orElse(""));

        assertTrue(get("/get.php?" + login + "&type=m3u_plus&output=ts", null).body()
                .startsWith("#EXTM3U url-tvg=\"" + base + "/xmltv.php?" + login + "\""));
        String guide = get("/xmltv.php?" + login, null).body();
        assertTrue(guide.contains("<channel id=\"news.one\">") && guide.contains("<title>Headlines</title>"), guide);
        assertEquals(401, get("/player_api.php?username=USER1&password=wrong", null).statusCode());
    }

    @Test
    void theConsoleSyncCommandSyncsInsideTheRunningServer() throws Exception {
        Files.delete(folder.resolve("xcFiles/1.xml"));

        server.type("sync");

        assertTrue(server.await("Sync Complete", 90), server.output());
        assertTrue(Files.isRegularFile(folder.resolve("xcFiles/1.xml")));
        // While the server takes up the sync's result it answers 503 with Retry-After, as players expect.
        HttpResponse<String> guide = get("/xmltv.php?username=USER1&password=" + password, null);
        for (int tries = 0; guide.statusCode() == 503 && tries < 60; tries++) {
            Thread.sleep(500);
            guide = get("/xmltv.php?username=USER1&password=" + password, null);
        }
        assertTrue(guide.body().contains("<channel id=\"news.one\">"), guide.statusCode() + " " + guide.body());
    }

    @Test
    void theServerConsoleNeedsTheAdministratorLogin() throws Exception {
        assertEquals(401, get("/boss.php", null).statusCode());
        HttpResponse<String> page = get("/boss.php", adminLogin);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("data-csrf-token="));
        assertEquals("READY", MAPPER.readTree(get("/boss.php/admin/status", adminLogin).body()).path("startupState").asText());
    }

    /**
     * A desktop pairs with the one-time code made in the Server Console and then reads the
     * server's status with the token it was given.
     */
    @Test
    void aDesktopPairsWithACodeFromTheConsoleAndReadsTheStatus() throws Exception {
        Matcher csrf = Pattern.compile("data-csrf-token=\"([^\"]+)\"").matcher(get("/boss.php", adminLogin).body());
        assertTrue(csrf.find());
        HttpResponse<String> code = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/pairing-code"))
                .header("Authorization", adminLogin).header("X-CSRF-Token", csrf.group(1))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        String pairingCode = MAPPER.readTree(code.body()).path("pairingCode").asText();

        HttpResponse<String> paired = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/cloud/v1/pair"))
                .header("X-XC-Protocol-Version", "2.0").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"pairingCode\":\"" + pairingCode
                        + "\",\"installId\":\"install-1\",\"clientName\":\"Desktop\"}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, paired.statusCode(), paired.body());
        String token = MAPPER.readTree(paired.body()).path("token").asText();

        HttpRequest.Builder status = HttpRequest.newBuilder(URI.create(base + "/boss.php/cloud/v1/status"))
                .header("Authorization", "Bearer " + token);
        assertEquals(409, HTTP.send(status.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(200, HTTP.send(status.header("X-XC-Protocol-Version", "2.0").build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /**
     * The console changes server data only while it holds the editor lease: a schedule it saves is
     * read back with its next run, and without Pro no user is added past the licence's limit.
     */
    @Test
    void theConsoleEditsSchedulesUnderTheEditorLeaseAndKeepsTheUserLimit() throws Exception {
        String schedule = "{\"name\":\"Evening\",\"times\":[\"18:30\"],\"syncSources\":true,\"sourceIds\":[]}";
        assertEquals(409, consolePost("/boss.php/admin/schedules", schedule).statusCode());
        assertEquals(200, consolePost("/boss.php/admin/editor/begin", "").statusCode());
        try {
            HttpResponse<String> saved = consolePost("/boss.php/admin/schedules", schedule);
            assertEquals(200, saved.statusCode(), saved.body());
            JsonNode listed = MAPPER.readTree(get("/boss.php/admin/schedules", adminLogin).body()).path("schedules").get(0);
            assertEquals("Evening", listed.path("name").asText());
            assertEquals("18:30", listed.path("times").get(0).asText());
            assertTrue(listed.path("nextRun").asLong() > System.currentTimeMillis());

            HttpResponse<String> added = consolePost("/boss.php/admin/users", "{\"userName\":\"alice\",\"layoutIds\":[1]}");
            assertEquals(403, added.statusCode(), added.body());
        } finally {
            consolePost("/boss.php/admin/editor/end", "");
        }
    }

    private static HttpResponse<String> consolePost(String path, String json) throws Exception {
        Matcher csrf = Pattern.compile("data-csrf-token=\"([^\"]+)\"").matcher(get("/boss.php", adminLogin).body());
        assertTrue(csrf.find());
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", adminLogin)
                .header("X-CSRF-Token", csrf.group(1)).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
