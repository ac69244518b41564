package io.github.mivivia.iptvboss.utils.requests;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import org.apache.hc.core5.http.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * HTTP requests to providers, cloud services and the Boss service. Every request carries the
 * user agent of the settings (Boss service requests name IPTVBoss and its version instead) and
 * times out after the settings' timeout in seconds. Redirects are followed.
 */
public final class RequestManager {

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;
    private static final int PREFLIGHT_TIMEOUT_SECONDS = 15;
    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36";

    private RequestManager() {
    }

    /**
     * Saves the body of a GET to path. A failed download (no answer, or a status of 400 or more)
     * is logged and leaves no file at path. With showProgress the progress is reported in steps
     * of ten percent as loading messages.
     */
    public static void download(String url, String path, boolean showProgress, boolean bossRequest) {
        Path target = Path.of(path);
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        try {
            HttpRequest request = requestBuilder(url, bossRequest, timeoutSeconds()).GET().build();
            HttpResponse<InputStream> response = client(timeoutSeconds()).send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() >= 400) {
                    log("Download failed with HTTP " + response.statusCode() + ": " + describe(url));
                    Files.deleteIfExists(target);
                    return;
                }
                long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                try (OutputStream out = Files.newOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    long written = 0;
                    int lastReported = -1;
                    int read;
                    while ((read = body.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        if (showProgress && total > 0) {
                            int percent = (int) (written * 100 / total) / 10 * 10;
                            if (percent != lastReported) {
                                lastReported = percent;
                                IPTVBoss.displayingLoadingMessage("Downloading: " + percent + "%");
                            }
                        }
                    }
                }
            }
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            if (showProgress) {
                IPTVBoss.displayingLoadingMessage("Download complete");
            }
        } catch (IOException | IllegalArgumentException e) {
            log("Download failed: " + describe(url) + ": " + e.getMessage());
            deleteQuietly(partial);
            deleteQuietly(target);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log("Download interrupted: " + describe(url));
            deleteQuietly(partial);
        }
    }

    /**
     * Posts the parameters as a form and returns the response body whatever its status, so an
     * error answer can be read. Null when no answer came.
     */
    public static String post(String url, List<NameValuePair> params) {
        String form = params.stream()
                .map(param -> URLEncoder.encode(param.getName(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try {
            HttpRequest request = requestBuilder(url, false, timeoutSeconds())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            return client(timeoutSeconds()).send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | IllegalArgumentException e) {
            log("POST failed: " + describe(url) + ": " + e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * A network preflight: true when a GET of the URL is answered with a status below 400 within
     * the preflight timeout. Only the response headers are awaited. A failure is logged under
     * label.
     */
    public static boolean canReachUrl(String url, boolean bossRequest, String label) {
        int timeout = Math.min(timeoutSeconds(), PREFLIGHT_TIMEOUT_SECONDS);
        try {
            HttpRequest request = requestBuilder(url, bossRequest, timeout).GET().build();
            HttpResponse<InputStream> response = client(timeout).send(request, HttpResponse.BodyHandlers.ofInputStream());
            response.body().close();
            if (response.statusCode() < 400) {
                return true;
            }
            log("Network preflight failed for " + label + ": HTTP " + response.statusCode());
            return false;
        } catch (IOException | IllegalArgumentException e) {
            log("Network preflight failed for " + label + ": " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static HttpClient client(int timeoutSeconds) {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(timeoutSeconds))
                .build();
    }

    private static HttpRequest.Builder requestBuilder(String url, boolean bossRequest, int timeoutSeconds) {
        return HttpRequest.newBuilder(URI.create(url.trim()))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("User-Agent", bossRequest ? bossUserAgent() : userAgent());
    }

    private static String userAgent() {
        if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getUserAgent() != null
                && !IPTVBoss.getConfig().getUserAgent().isBlank()) {
            return IPTVBoss.getConfig().getUserAgent();
        }
        return DEFAULT_USER_AGENT;
    }

    private static String bossUserAgent() {
        String version = IPTVBoss.getVersion();
        return "IPTVBoss/" + (version == null || version.isBlank() ? "dev" : version);
    }

    private static int timeoutSeconds() {
        if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getTimeOut() > 0) {
            return IPTVBoss.getConfig().getTimeOut();
        }
        return DEFAULT_TIMEOUT_SECONDS;
    }

    /**
     * The URL without its query, which may hold credentials.
     */
    private static String describe(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Nothing more to clean.
        }
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
