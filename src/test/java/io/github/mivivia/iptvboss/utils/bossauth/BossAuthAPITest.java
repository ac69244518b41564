/*
 * Starts a local HTTP server and points BossAuthAPI at it through the iptvboss.licenceServer
 * system property. It checks that a refusal, or an answer that does not confirm the licence,
 * leaves BossAuthorization without pro membership.
 */
package io.github.mivivia.iptvboss.utils.bossauth;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BossAuthAPITest {

    private HttpServer server;

    /** A licence server on a free localhost port that answers every request alike. */
    private void licenceServerAnswering(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the property; binding
        // to the loopback address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The tests create BossAuthAPI only after this property is set.
        System.setProperty("iptvboss.licenceServer", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        // Clearing the property and stopping the server keep one test's server from serving the
        // next test. The null check covers a test that started no server.
        System.clearProperty("iptvboss.licenceServer");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * IPTVBoss.isIPTVBossProMember builds the authorization from whatever validate returned, null
     * when it threw.
     */
    private static BossAuthorization authorizationAfterValidation() throws InterruptedException {
        ValidationResponse response = null;
        try {
            response = new BossAuthAPI().validate("validation-token", "licence-key");
        } catch (IOException refused) {
            // logged by the caller; the response stays null
        }
        return new BossAuthorization(response);
    }

    @Test
    void aRefusingLicenceServerLeavesTheProgramFree() throws Exception {
        licenceServerAnswering(403, "{\"valid\":false,\"message\":\"refused\"}");

        // A 403 makes activate throw IOException rather than return the refusal body.
        assertThrows(IOException.class, () -> new BossAuthAPI().activate("licence-key", "install-id"));
        BossAuthorization authorization = authorizationAfterValidation();

        // Whether validate threw or returned for the refusal, the authorization is not pro.
        assertFalse(authorization.isProMember());
    }

    @Test
    void anAnswerThatDoesNotConfirmTheLicenceLeavesTheProgramFree() throws Exception {
        licenceServerAnswering(200, "{\"valid\":false,\"token\":\"t\"}");
        // A 200 answer saying valid false is not enough, even with a token present.
        assertFalse(authorizationAfterValidation().isProMember());

        // The first server is stopped before a new one takes over the port property.
        stop();
        licenceServerAnswering(200, "{\"valid\":true}");
        // An answer saying valid true but carrying no token is not accepted either.
        assertFalse(authorizationAfterValidation().isProMember());
    }
}
