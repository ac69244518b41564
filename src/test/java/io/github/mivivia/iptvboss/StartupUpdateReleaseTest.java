/*
 * Checks the startup update pieces. StartupUpdateRelease reads and orders versions and fetches the
 * latest release from an update site's metadata.properties. StartupUpdateGuard keeps a
 * pending-update file so the same installed release is held back until a newer one runs or the
 * update is cancelled. A local HttpServer serves the update site, and a port that was just closed
 * gives an unreachable one.
 */
package io.github.mivivia.iptvboss;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class StartupUpdateReleaseTest {

    @TempDir
    Path folder;

    @Test
    void releasesComparePartByPartThenByRevision() {
        Properties installed = new Properties();
        // Properties without any version key give null, not an error.
        assertNull(StartupUpdateRelease.from(installed));
        installed.setProperty("jpackage.app-version", "1.9.2");
        StartupUpdateRelease current = StartupUpdateRelease.from(installed);

        assertTrue(new StartupUpdateRelease("1.10", 0).compareTo(current) > 0);
        assertEquals(0, new StartupUpdateRelease("1.9.2.0", 0).compareTo(current));
        assertTrue(new StartupUpdateRelease("1.9.2", 1).compareTo(current) > 0);

        installed.setProperty("app.version", "1.0-SNAPSHOT");
        // A version with a non-numeric part such as "1.0-SNAPSHOT" under app.version makes from
        // throw rather than return null.
        assertThrows(IllegalArgumentException.class, () -> StartupUpdateRelease.from(installed));
    }

    @Test
    void latestReleaseComesFromTheUpdateSiteAndAnUnreachableSiteFailsTheCheck() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the repository URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/updates/metadata.properties", exchange -> {
            byte[] body = "app.version=2.1.0\napp.revision=3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            Properties launcher = new Properties();
            launcher.setProperty("app.repositoryUrl", "http://127.0.0.1:" + site.getAddress().getPort() + "/updates");
            // The repository comes from the launcher's app.repositoryUrl, and fetch asks for
            // metadata.properties under it, matching the context path registered above.
            URI repository = StartupUpdateRelease.repository(launcher).orElseThrow();
            // run returns a future bounded by the 5 second limit; join rethrows a failed fetch as
            // a CompletionException, as the unreachable case below expects.
            StartupUpdateRelease latest = StartupUpdateCheck.run(
                    () -> StartupUpdateRelease.fetch(repository), Duration.ofSeconds(5)).join();
            assertEquals(new StartupUpdateRelease("2.1.0", 3), latest);
        } finally {
            site.stop(0);
        }

        int closedPort;
        // The socket is bound to a free port and closed at once, so nothing listens there when the
        // fetch connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        URI unreachable = URI.create("http://127.0.0.1:" + closedPort + "/");
        assertThrows(CompletionException.class, () -> StartupUpdateCheck.run(
                () -> StartupUpdateRelease.fetch(unreachable), Duration.ofSeconds(5)).join());
    }

    @Test
    void pendingUpdateBlocksUntilANewerReleaseRunsOrItIsCancelled() throws Exception {
        StartupUpdateGuard guard = new StartupUpdateGuard(folder.resolve("state").resolve("update-pending.properties"));
        StartupUpdateRelease installed = new StartupUpdateRelease("3.0.0", 0);
        assertTrue(guard.admit(installed));
        // A headless IPTVBoss running on this machine would rightly defer the update.
        assumeTrue(guard.blocker() == null);

        // A supplier that returns null lets beginUpdate record the pending update. After that the
        // same release is refused and so is null, while a newer release is admitted.
        assertNull(guard.beginUpdate(installed, () -> null));
        assertFalse(guard.admit(installed));
        assertFalse(guard.admit(null));
        assertTrue(guard.admit(new StartupUpdateRelease("3.0.1", 0)));
        // Admitting the newer release cleared the pending mark, so the old release is admitted
        // again.
        assertTrue(guard.admit(installed));

        // A supplier reason is returned as is and nothing is recorded, so the release stays
        // admitted.
        assertEquals("sync running", guard.beginUpdate(installed, () -> "sync running"));
        assertTrue(guard.admit(installed));

        assertNull(guard.beginUpdate(installed, () -> null));
        assertTrue(guard.cancelPending());
        assertTrue(guard.admit(installed));
        // cancelPending reports that it removed a pending mark, and no temporary .tmp file is left
        // beside the state file.
        assertFalse(Files.exists(folder.resolve("state").resolve("update-pending.properties.tmp")));
    }
}
