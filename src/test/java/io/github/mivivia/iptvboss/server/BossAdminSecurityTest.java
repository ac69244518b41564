/*
 * Integration tests for BossAdminSecurity and the console it guards, run in a ProviderTestProgram
 * started in a temporary folder. The first test follows the administrator password through a
 * cleared config hash, a damaged identity file and a reset. The second starts the XC server on a
 * free loopback port and drives the console over HTTP with cookie-holding clients, covering
 * two-factor enrollment and login, a section PIN lock, an automation key and logout. Every request
 * carries Basic auth with the admin password, plus the CSRF token when one is given.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.utils.Config;
import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BossAdminSecurityTest {

    /**
     * JUnit creates this folder for each test and removes it afterwards.
     */
    @TempDir
    Path folder;
    /**
     * The free port found before the server starts, read by send().
     */
    private int port;
    /**
     * The Basic Authorization value that send() puts on every request.
     */
    private String login;

    /**
     * Each server start copies the main database over the server one, so the config comes without
     * the hash: the next start takes the administrator login back from the local identity. After a
     * reset (-xc-reset-admin) a new password is made, even when the config still holds the old
     * hash, as a sync's backup leaves it.
     */
    @Test
    void theAdministratorLoginOutlivesARestartUntilAReset() throws Exception {
        try (ProviderTestProgram program = ProviderTestProgram.start(folder)) {
            Config config = IPTVBoss.getConfig();
            // The first call creates the administrator password and returns it.
            String password = new BossAdminSecurity().ensureAdministratorPassword(config);
            config.setBossAdminPasswordHash("");

            BossAdminSecurity restarted = new BossAdminSecurity();
            // A new instance returns null, so no new password is made, yet the old password still
            // logs in.
            assertNull(restarted.ensureAdministratorPassword(config));
            assertTrue(restarted.authenticate("admin", password));

            // A damaged identity file is refused and kept, not replaced by a blank login.
            Path identity = Path.of(IPTVBoss.getMainFolder(), "xc-admin-identity.json");
            // Cutting the identity to 20 characters makes it unreadable. Construction then throws,
            // and the size staying 20 shows the file was not rewritten.
            Files.writeString(identity, Files.readString(identity).substring(0, 20));
            assertThrows(IllegalStateException.class, BossAdminSecurity::new);
            assertEquals(20, Files.size(identity));

            BossAdminSecurity.resetLocalIdentity();
            BossAdminSecurity reset = new BossAdminSecurity();
            // After resetLocalIdentity, a fresh instance issues a new password and the old one
            // fails.
            assertNotNull(reset.ensureAdministratorPassword(config));
            assertFalse(reset.authenticate("admin", password));
        }
    }

    /**
     * The console keeps its login when a replaced database brings settings without the hash; a
     * second browser must give the authenticator code once two-factor login is on; a locked
     * section answers only after the section PIN; an automation key works until it is revoked; a
     * browser that logged out must give the code again.
     */
    @Test
    void theConsoleAsksForTheSecondFactorAndTheSectionPinAndKeysCanBeRevoked() throws Exception {
        // Checks matchesTotp on a fixed key, code and time before any server starts. With the
        // 30-second steps used below, 59,000 ms falls in step 1.
        assertTrue(BossAdminSecurity.matchesTotp("12345678901234567890".getBytes(StandardCharsets.US_ASCII), "287082", 59_000L));
        // Binding to port 0 lets the system choose a free loopback port; only its number is kept.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The headless setup method is not accessible from here, so reflection calls it with the
        // port and the loopback bind option before the program starts.
        Method configure = IPTVBoss.class.getDeclaredMethod("configureHeadlessXcServerMode", String[].class);
        configure.setAccessible(true);
        configure.invoke(null, (Object) new String[]{"-xc-port", Integer.toString(port), "-xc-bind-address", "loopback"});
        try (ProviderTestProgram program = ProviderTestProgram.start(folder)) {
            String password = new BossAdminSecurity().ensureAdministratorPassword(IPTVBoss.getConfig());
            // Builds the Basic value from admin:password in UTF-8, made before the server starts.
            login = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
            IPTVBoss.startXC(false);
            try {
                // The hash is cleared after start; the console must keep accepting the same Basic
                // login.
                IPTVBoss.getConfig().setBossAdminPasswordHash("");
                // Each client has its own CookieManager, so browser and other hold separate
                // sessions.
                HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
                // The console page embeds a hex token in data-csrf-token. It is read once, and
                // each state-changing browser call sends it back.
                Matcher token = Pattern.compile("data-csrf-token=\"([0-9a-f]+)\"").matcher(send(browser, "GET", "/boss.php", null, "").body());
                assertTrue(token.find());
                String csrf = token.group(1);

                // Enrollment needs the password and returns a Base32 secret, which a regex takes
                // out of the JSON.
                String secret = send(browser, "POST", "/boss.php/admin/totp/enroll", csrf, "{\"password\":\"" + password + "\"}")
                        .body().replaceAll(".*\"secret\":\"([A-Z2-7]+)\".*", "$1");
                byte[] key = new Base32().decode(secret);
                // The code for the current 30-second step confirms enrollment.
                String code = BossAdminSecurity.totp(key, System.currentTimeMillis() / 30_000L);
                assertEquals(200, send(browser, "POST", "/boss.php/admin/totp/confirm", csrf, "{\"code\":\"" + code + "\"}").statusCode());

                HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
                // Without the second factor in its session, the other client gets 401 despite a
                // correct Basic login. A wrong code also gets 401, while the right code answers
                // 303 and opens later calls.
                assertEquals(401, send(other, "GET", "/boss.php/admin/status", null, "").statusCode());
                assertEquals(401, send(other, "POST", "/boss.php/login/two-factor", null, "code=000000").statusCode());
                assertEquals(303, send(other, "POST", "/boss.php/login/two-factor", null, "code=" + code).statusCode());
                assertEquals(200, send(other, "GET", "/boss.php/admin/status", null, "").statusCode());

                // Setting a PIN needs the current password and locks the API keys section. The
                // section then answers 423 until the matching PIN unlocks it; a wrong PIN gets
                // 403.
                assertEquals(200, send(browser, "POST", "/boss.php/admin/section-security", csrf, "{\"currentPassword\":\"" + password
                        + "\",\"pin\":\"135790\",\"pinConfirmation\":\"135790\",\"locks\":{\"apiKeys\":true}}").statusCode());
                assertEquals(423, send(browser, "GET", "/boss.php/admin/api-keys", null, "").statusCode());
                assertEquals(403, send(browser, "POST", "/boss.php/admin/unlock", csrf, "{\"pin\":\"111111\"}").statusCode());
                assertEquals(200, send(browser, "POST", "/boss.php/admin/unlock", csrf, "{\"pin\":\"135790\"}").statusCode());
                assertEquals(200, send(browser, "GET", "/boss.php/admin/api-keys", null, "").statusCode());

                // The new key's JSON carries its id and secret. The secret goes as a Bearer token,
                // with no Basic header, from the other client, and works until the key is deleted
                // by id.
                JsonNode automationKey = new ObjectMapper().readTree(send(browser, "POST", "/boss.php/admin/api-keys", csrf,
                        "{\"name\":\"Script\",\"scopes\":[\"users:read\"]}").body());
                HttpRequest users = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/boss.php/api/v1/users"))
                        .header("Authorization", "Bearer " + automationKey.path("secret").asText()).build();
                assertEquals(200, other.send(users, HttpResponse.BodyHandlers.ofString()).statusCode());
                send(browser, "DELETE", "/boss.php/admin/api-keys/" + automationKey.path("id").asText(), csrf, "");
                assertEquals(401, other.send(users, HttpResponse.BodyHandlers.ofString()).statusCode());

                // Logging out drops the session's second factor, so the same Basic login gets 401
                // again.
                assertEquals(200, send(browser, "POST", "/boss.php/admin/logout", csrf, "").statusCode());
                assertEquals(401, send(browser, "GET", "/boss.php/admin/status", null, "").statusCode());
            } finally {
                // Stopped in finally so that a failed assertion does not leave the server running
                // on the port.
                IPTVBoss.stopXC();
            }
        }
    }

    /**
     * Always sends the Basic login. It adds the CSRF header only when a token is given, and a form
     * content type for bodies starting with code=, which the two-factor login form expects.
     */
    private HttpResponse<String> send(HttpClient client, String method, String path, String csrf, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", login).method(method, HttpRequest.BodyPublishers.ofString(body));
        if (csrf != null) request.header("X-CSRF-Token", csrf);
        if (body.startsWith("code=")) request.header("Content-Type", "application/x-www-form-urlencoded");
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
