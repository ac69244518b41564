package io.github.mivivia.iptvboss;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A release of IPTVBoss as the packaged app describes it: a dotted numeric version and a package
 * revision. The installed release comes from the system properties the app launcher sets
 * (app.version, app.revision, app.repositoryUrl; a jpackage launcher sets jpackage.app-version),
 * the latest release from metadata.properties of the update site, which holds the same keys.
 */
record StartupUpdateRelease(String version, int revision) implements Comparable<StartupUpdateRelease> {

    static final String VERSION_PROPERTY = "app.version";
    static final String JPACKAGE_VERSION_PROPERTY = "jpackage.app-version";
    static final String REVISION_PROPERTY = "app.revision";
    static final String REPOSITORY_PROPERTY = "app.repositoryUrl";
    static final String METADATA_FILE = "metadata.properties";

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    StartupUpdateRelease {
        if (version == null || !VERSION.matcher(version).matches()) {
            throw new IllegalArgumentException("Not a release version: " + version);
        }
        if (revision < 0) {
            throw new IllegalArgumentException("Not a release revision: " + revision);
        }
    }

    /**
     * Null when the properties name no version.
     *
     * @throws IllegalArgumentException when the version or revision is not a number of the release
     *                                  form, e.g. "1.0-SNAPSHOT"
     */
    static StartupUpdateRelease from(Properties properties) {
        String version = properties.getProperty(VERSION_PROPERTY);
        if (version == null || version.isBlank()) {
            version = properties.getProperty(JPACKAGE_VERSION_PROPERTY);
        }
        if (version == null || version.isBlank()) {
            return null;
        }
        String revision = properties.getProperty(REVISION_PROPERTY, "0").trim();
        try {
            return new StartupUpdateRelease(version.trim(), revision.isEmpty() ? 0 : Integer.parseInt(revision));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a release revision: " + revision, e);
        }
    }

    /**
     * The update site of the packaged app, always ending with "/" so that file names resolve
     * inside it. Empty when no site is set or it is not an absolute address.
     */
    static Optional<URI> repository(Properties properties) {
        String value = properties.getProperty(REPOSITORY_PROPERTY);
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        value = value.trim();
        try {
            URI uri = URI.create(value.endsWith("/") ? value : value + "/");
            return uri.isAbsolute() ? Optional.of(uri) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Reads the latest release from the update site's metadata.properties.
     *
     * @throws IOException when the site cannot be reached, answers with an error, or names no
     *                     version
     */
    static StartupUpdateRelease fetch(URI repository) throws IOException, InterruptedException {
        URI metadata = repository.resolve(METADATA_FILE);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpResponse<String> response = client.send(
                HttpRequest.newBuilder(metadata).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("Update site answered " + response.statusCode() + " for " + metadata);
        }
        Properties properties = new Properties();
        properties.load(new StringReader(response.body()));
        StartupUpdateRelease latest = from(properties);
        if (latest == null) {
            throw new IOException("Update site metadata names no version: " + metadata);
        }
        return latest;
    }

    /**
     * Versions compare part by part as numbers, a missing part counting as 0 (1.2 equals 1.2.0 and
     * is older than 1.10); equal versions compare by revision.
     */
    @Override
    public int compareTo(StartupUpdateRelease other) {
        long[] mine = parts(version);
        long[] theirs = parts(other.version);
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            long a = i < mine.length ? mine[i] : 0;
            long b = i < theirs.length ? theirs[i] : 0;
            if (a != b) {
                return Long.compare(a, b);
            }
        }
        return Integer.compare(revision, other.revision);
    }

    private static long[] parts(String version) {
        return Arrays.stream(version.split("\\.")).mapToLong(Long::parseLong).toArray();
    }

    @Override
    public String toString() {
        return revision == 0 ? version : version + " (revision " + revision + ")";
    }
}
