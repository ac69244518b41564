package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Tells the XC Server set in the XC settings that a new database was published, so it reloads.
 * The notice is authorised with the desktop's XC reload key and posted to
 * /boss.php/api/v1/reload.
 */
public final class XCServerNotifier {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** CLOUD: the server fetches the newest cloud backup first. LOCAL: it reopens its files. */
    public enum ReloadMode {
        LOCAL,
        CLOUD
    }

    public enum BackupOutcome {
        SKIPPED,
        SUCCESS
    }

    private XCServerNotifier() {
    }

    /**
     * Sends the notice and waits up to timeoutSeconds for the answer. Failures are logged, never
     * thrown, since the desktop's own work is already done.
     */
    public static void notifyReloadFromCloud(String source, int timeoutSeconds, ReloadMode mode,
                                             boolean cloudBackup, BackupOutcome backupOutcome) {
        Config config = IPTVBoss.getConfig();
        if (config == null || config.getServerUrl() == null || config.getServerUrl().isBlank()) {
            log("Skipping XC Server reload notification because no XC Server URL is set.");
            return;
        }
        String key = new XCReloadClientCredentialStore().loadOrMigrateResult(config).secret();
        if (key.isBlank()) {
            log("Skipping XC Server reload notification because no XC reload API key is available.");
            return;
        }
        String base = config.getServerUrl().trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!base.contains("://")) {
            base = "http://" + base;
        }
        if (config.isIncludePortInUrl()) {
            base = base + ":" + config.getServerPort();
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.put("source", source);
        body.put("mode", mode.name());
        body.put("cloudBackup", cloudBackup);
        body.put("backupOutcome", backupOutcome.name());
        Duration timeout = Duration.ofSeconds(Math.max(1, timeoutSeconds));
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/api/v1/reload"))
                    .timeout(timeout)
                    .header("Authorization", "Bearer " + key)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build(), HttpResponse.BodyHandlers.ofString());
            log(response.statusCode() / 100 == 2
                    ? "XC Server reload requested (" + mode.name().toLowerCase() + ")."
                    : "XC Server refused the reload notification with HTTP " + response.statusCode() + ".");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log("XC Server reload notification was interrupted.");
        } catch (Exception e) {
            log("XC Server reload notification failed: " + e.getMessage());
        }
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
