/*
 * Starts a local HTTP server with four paths: a guide, a redirect to it, a 404, and a token
 * endpoint that always answers 428. It runs RequestManager's static download, post and canReachUrl
 * against that server. The handlers store the last User-Agent and form body, which the tests read
 * after each call. Port 1 on the loopback address is used where no server answers.
 */
package io.github.mivivia.iptvboss.utils.requests;

import com.sun.net.httpserver.HttpServer;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestManagerTest {

    @TempDir
    Path folder;

    private HttpServer server;
    private String base;
    /**
     * These are AtomicReferences because the handlers run on the server's threads while the test
     * thread reads the values.
     */
    private final AtomicReference<String> userAgent = new AtomicReference<>();
    private final AtomicReference<String> form = new AtomicReference<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/guide.xml", exchange -> {
            userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            respond(exchange, 200, "<tv></tv>");
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/guide.xml");
            respond(exchange, 302, "");
        });
        server.createContext("/missing", exchange -> respond(exchange, 404, "gone"));
        server.createContext("/token", exchange -> {
            form.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The 428 status and authorization_pending body match an OAuth device-code poll that
            // is still waiting.
            respond(exchange, 428, "{\"error\":\"authorization_pending\"}");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void downloadSavesTheBodyAndLeavesNoFileOnFailure() throws Exception {
        Path guide = folder.resolve("guide.xml");
        // The redirect to /guide.xml is followed, and with the last argument false the request
        // carries a User-Agent starting with "Mozilla/5.0".
        RequestManager.download(base + "/moved", guide.toString(), false, false);
        assertEquals("<tv></tv>", Files.readString(guide));
        assertTrue(userAgent.get().startsWith("Mozilla/5.0"));

        // Setting the last argument switches the User-Agent to one starting with "IPTVBoss/".
        RequestManager.download(base + "/guide.xml", guide.toString(), false, true);
        assertTrue(userAgent.get().startsWith("IPTVBoss/"));

        Path missing = folder.resolve("missing.xml");
        // After a 404, neither the target file nor a ".part" file next to it is left behind.
        RequestManager.download(base + "/missing", missing.toString(), false, false);
        assertFalse(Files.exists(missing));
        assertFalse(Files.exists(folder.resolve("missing.xml.part")));

        // A download that gets no answer removes an older file at the path too.
        RequestManager.download("http://127.0.0.1:1/guide.xml", guide.toString(), false, false);
        assertFalse(Files.exists(guide));
    }

    @Test
    void postReturnsTheAnswerEvenForAnErrorStatus() {
        // post form-encodes the pairs, turning the space into "+", and returns the body even for
        // the 428 status.
        String answer = RequestManager.post(base + "/token",
                List.of(new BasicNameValuePair("client_id", "a b"), new BasicNameValuePair("grant_type", "device")));
        assertEquals("{\"error\":\"authorization_pending\"}", answer);
        assertEquals("client_id=a+b&grant_type=device", form.get());
        // When no connection is made, post returns null instead of throwing.
        assertNull(RequestManager.post("http://127.0.0.1:1/token", List.of()));
    }

    @Test
    void preflightNeedsAnAnswerBelow400() {
        // A 200 counts as reachable, a 404 does not, and a refused connection gives false rather
        // than an exception.
        assertTrue(RequestManager.canReachUrl(base + "/guide.xml", false, "guide"));
        assertFalse(RequestManager.canReachUrl(base + "/missing", false, "missing"));
        assertFalse(RequestManager.canReachUrl("http://127.0.0.1:1/", true, "closed port"));
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For this server a length of -1 means no body follows, which the redirect's empty reply
        // needs, while 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
