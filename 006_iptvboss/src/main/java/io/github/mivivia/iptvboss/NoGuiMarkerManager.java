/*
 * Keeps a single marker file in a directory so that only one headless run can hold it at a time.
 * Every entry point runs inside transaction, which takes a non-blocking lock on a guard file and
 * returns BUSY when another holder has it. Inside the lock, inspectLocked reads the marker JSON
 * and sorts it into absent, actively owned, or uncertain, and deletes it when the recorded local
 * owner has provably exited. acquire writes a new marker only after an ABSENT inspection, and
 * removeOwned deletes only a marker carrying this instance's token and PID. forceClear deletes an
 * uncertain marker only when the caller hands back the fingerprint that uncertain attached to the
 * earlier inspection.
 */
package io.github.mivivia.iptvboss;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongFunction;

final class NoGuiMarkerManager {
    /**
     * ABSENT is the only state that lets a launch proceed; BUSY means the guard lock was held, not
     * that a marker exists.
     */
    enum State {
        ABSENT, ACTIVE, UNCERTAIN, BUSY
    }

    /**
     * recoveryToken is filled only through uncertain(...) and holds the marker snapshot that
     * forceClear must echo back unchanged.
     */
    record Inspection(State state, String detail, String recoveryToken) {
        Inspection(State state, String detail) {
            this(state, detail, null);
        }

        /**
         * UNCERTAIN results built without a token, such as a legacy marker naming a live local
         * process or an I/O failure in transaction, cannot be force cleared.
         */
        boolean canForceClear() {
            return state == State.UNCERTAIN && recoveryToken != null;
        }

        boolean blocksLaunch() {
            return state != State.ABSENT;
        }
    }

    /**
     * The token tells instances apart even when a PID is reused; started may be null when the
     * platform does not report a start time.
     */
    record Owner(long pid, Instant started, String host, String token) {
    }

    /**
     * The start instant is compared with the one stored in the marker, so a reused PID belonging
     * to a different process is not taken for the owner.
     */
    record ProcessIdentity(boolean alive, Instant started) {
    }

    @FunctionalInterface
    private interface Operation {
        Inspection run() throws IOException;
    }

    /**
     * A legacy or malformed marker whose modification time is at least this old may be cleared
     * automatically by legacyMarker.
     */
    private static final Duration LEGACY_RECOVERY_AGE = Duration.ofHours(2);

    private final Clock clock;

    private final Path directory;

    private final Owner owner;

    /**
     * Maps a PID to liveness and start time; the default constructor queries ProcessHandle, and
     * the other constructors accept any function.
     */
    private final LongFunction<ProcessIdentity> lookup;

    private final Consumer<String> log;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Describes the current JVM process and adds a fresh random token, so a later process that
     * gets the same PID still has a different token.
     */
    NoGuiMarkerManager(Path directory, Consumer<String> log) {
        this(directory,
                new Owner(ProcessHandle.current().pid(),
                        ProcessHandle.current().info().startInstant().orElse(null), hostName(),
                        UUID.randomUUID().toString()),
                NoGuiMarkerManager::processIdentity, log);
    }

    NoGuiMarkerManager(Path directory, Owner owner, LongFunction<ProcessIdentity> lookup, Consumer<String> log) {
        this(directory, owner, lookup, log, Clock.systemUTC());
    }

    /**
     * The clock is read only by legacyMarker's age check.
     */
    NoGuiMarkerManager(Path directory, Owner owner, LongFunction<ProcessIdentity> lookup, Consumer<String> log,
                       Clock clock) {
        this.clock = clock;
        this.directory = directory;
        this.owner = owner;
        this.lookup = lookup;
        this.log = log;
    }

    /**
     * An unresolvable host leaves the owner host blank, which makes every host comparison below
     * fail, so markers then never verify as active or stale.
     */
    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * An unknown PID yields not-alive with no start time, which inspectLocked treats as an exited
     * owner.
     */
    private static ProcessIdentity processIdentity(long pid) {
        return ProcessHandle.of(pid)
                .map(process -> new ProcessIdentity(process.isAlive(),
                        process.info().startInstant().orElse(null)))
                .orElse(new ProcessIdentity(false, null));
    }

    /**
     * Inspects with recovery on, so a verified stale marker is deleted and reported as ABSENT.
     */
    Inspection inspectAndRecover() {
        return transaction(this::inspectLocked);
    }

    /**
     * A blocking inspection is returned unchanged so the caller sees why; success is signalled by
     * ABSENT with detail "acquired".
     */
    Inspection acquire(String mode, String runId) {
        return transaction(() -> {
            Inspection inspection = inspectLocked();
            if (inspection.blocksLaunch())
                return inspection;
            // Any kill file beside the directory's marker is removed before the new marker
            // appears, so none from an earlier run remains next to it.
            Files.deleteIfExists(directory.resolve("killFile.json"));
            ObjectNode node = mapper.createObjectNode();
            node.put("schemaVersion", 1);
            node.put("running", true);
            node.put("mode", mode);
            node.put("pid", owner.pid());
            // A missing start time is written as an empty string, which later fails Instant.parse,
            // so other instances can only ever report this marker as uncertain.
            node.put("started", owner.started() == null ? "" : owner.started().toString());
            node.put("host", owner.host());
            node.put("token", owner.token());
            node.put("runId", runId == null ? "" : runId);
            // The temporary file is created in the marker's own directory so the atomic move stays
            // on one file system and readers never see a partly written marker.
            Path temporary = Files.createTempFile(directory, "nogui-marker-", ".tmp");
            try {
                mapper.writeValue(temporary.toFile(), node);
                Files.move(temporary, marker(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes a leftover when writing or moving failed.
                Files.deleteIfExists(temporary);
            }
            return new Inspection(State.ABSENT, "acquired");
        });
    }

    /**
     * Returns true when no marker remains afterwards, whether it was already gone or was ours;
     * another owner, BUSY or an error gives false.
     */
    boolean removeOwned() {
        return !transaction(() -> {
            if (!Files.exists(marker()))
                return new Inspection(State.ABSENT, "already removed");
            JsonNode node = mapper.readTree(marker().toFile());
            // Both the token and the PID must match, so a marker from another instance is left
            // alone even when that instance had the same PID.
            if (node == null || !owner.token().equals(node.path("token").asText())
                    || owner.pid() != node.path("pid").asLong(-1)) {
                return new Inspection(State.UNCERTAIN, "marker belongs to another owner");
            }
            Files.deleteIfExists(directory.resolve("killFile.json"));
            Files.delete(marker());
            return new Inspection(State.ABSENT, "owned marker removed");
        }).blocksLaunch();
    }

    private Inspection inspectLocked() throws IOException {
        return inspectLocked(true);
    }

    /**
     * recover is false only from forceClear, which needs an exited owner reported as uncertain
     * with a snapshot rather than deleted during the check.
     */
    private Inspection inspectLocked(boolean recover) throws IOException {
        if (!Files.exists(marker()))
            return new Inspection(State.ABSENT, "no marker");
        JsonNode node;
        try {
            node = mapper.readTree(marker().toFile());
        } catch (JsonProcessingException exception) {
            return legacyMarker(null, recover);
        }
        // This check comes before the schema checks, so even a marker without schemaVersion or
        // token counts as ACTIVE when its host, PID and start time match a live process.
        if (verifiedLiveLocalOwner(node))
            return new Inspection(State.ACTIVE, "owner PID=" + node.path("pid").asLong() + " is alive");
        if (node == null || node.path("schemaVersion").asInt() != 1 || node.path("token").asText().isBlank()) {
            return legacyMarker(node, recover);
        }
        if (!"standalone".equals(node.path("mode").asText())
                && !"xcserver-internal".equals(node.path("mode").asText())) {
            return uncertain("unsupported marker mode; owner cannot be verified");
        }
        // A marker from another host cannot be checked against local processes.
        if (owner.host().isBlank() || !owner.host().equals(node.path("host").asText())) {
            return uncertain("marker belongs to another or unknown host; verify the previous instance has stopped");
        }
        long pid = node.path("pid").asLong(-1);
        Instant started;
        try {
            started = Instant.parse(node.path("started").asText());
        } catch (RuntimeException exception) {
            return uncertain("marker has no verifiable process start time");
        }
        if (pid <= 0)
            return uncertain("invalid owner PID");
        ProcessIdentity process = lookup.apply(pid);
        // A live process without a start time cannot be told apart from a different process
        // reusing the PID.
        if (process == null || (process.alive() && process.started() == null)) {
            return uncertain("owner process identity is unavailable");
        }
        if (process.alive()) {
            // For example, a recorded start of 10:00 against an observed start of 11:30 means the
            // PID now belongs to another process, so the result is uncertain rather than ACTIVE.
            if (started.equals(process.started()))
                return new Inspection(State.ACTIVE, "owner PID=" + pid + " is alive");
            return uncertain("owner process identity is uncertain | PID=" + pid
                    + " | recordedStart=" + started + " | observedStart=" + process.started());
        }
        if (!recover)
            return uncertain("previous owner exited");
        Files.deleteIfExists(directory.resolve("killFile.json"));
        Files.delete(marker());
        log.accept("Recovered stale NoGUI marker " + marker() + " | previousPID=" + pid
                + " | mode=" + node.path("mode").asText() + " | interruptedRun=" + node.path("runId").asText()
                + " | reason=owner exited");
        return new Inspection(State.ABSENT, "verified stale owner recovered");
    }

    private Inspection uncertain(String detail) throws IOException {
        return new Inspection(State.UNCERTAIN, detail, snapshot());
    }

    // Fingerprint of the current marker file, used as the token a force clear must present.
    private String snapshot() throws IOException {
        // The fingerprint joins the file key, the modification time and the whole content in
        // Base64, so any change to the content or modification time since the inspection gives a
        // different string.
        BasicFileAttributes attributes = Files.readAttributes(marker(), BasicFileAttributes.class);
        return attributes.fileKey() + ":" + attributes.lastModifiedTime() + ":"
                + Base64.getEncoder().encodeToString(Files.readAllBytes(marker()));
    }

    /**
     * Strict test: same non-blank host, positive PID, a parseable start time, and a live process
     * whose start time equals it.
     */
    private boolean verifiedLiveLocalOwner(JsonNode node) {
        if (node == null || owner.host().isBlank() || !owner.host().equals(node.path("host").asText())
                || node.path("pid").asLong(-1) <= 0) {
            return false;
        }
        Instant started;
        try {
            started = Instant.parse(node.path("started").asText());
        } catch (RuntimeException exception) {
            return false;
        }
        ProcessIdentity process = lookup.apply(node.path("pid").asLong());
        return process != null && process.alive() && started.equals(process.started());
    }

    /**
     * Looser test without a start time check; a null lookup result also counts as live, so doubt
     * about the process stops automatic recovery.
     */
    private boolean hasLiveLocalOwner(JsonNode node) {
        if (node == null || owner.host().isBlank() || !owner.host().equals(node.path("host").asText())
                || node.path("pid").asLong(-1) <= 0) {
            return false;
        }
        ProcessIdentity process = lookup.apply(node.path("pid").asLong());
        return process == null || process.alive();
    }

    /**
     * Markers naming another host, an unknown mode or a newer schema are excluded from age-based
     * clearing; the rest, including unparsable ones, are cleared once old enough and recovery is
     * on.
     */
    private Inspection legacyMarker(JsonNode node, boolean recover) throws IOException {
        if (hasLiveLocalOwner(node)) {
            return new Inspection(State.UNCERTAIN,
                    "Invalid saved status refers to a live or unavailable local process. "
                            + "Stop it before recovery.");
        }
        // Because && binds tighter than ||, the host, mode and schema conditions are three
        // separate alternatives, each of which excludes the marker.
        boolean excluded = node != null
                && (node.hasNonNull("host") && !node.path("host").asText().isBlank()
                && !owner.host().equals(node.path("host").asText())
                || node.has("mode")
                && !"standalone".equals(node.path("mode").asText())
                && !"xcserver-internal".equals(node.path("mode").asText())
                || node.path("schemaVersion").asInt() > 1);
        Instant modified = Files.getLastModifiedTime(marker()).toInstant();
        Instant now = clock.instant();
        // With a two-hour threshold, a marker last modified three hours ago is cleared, one
        // modified one hour ago is kept, and one dated in the future is never cleared.
        if (recover && !excluded && !modified.isAfter(now)
                && Duration.between(modified, now).compareTo(LEGACY_RECOVERY_AGE) >= 0) {
            clearFiles("automatic recovery of legacy or malformed status older than two hours", node);
            return new Inspection(State.ABSENT, "Expired legacy status cleared");
        }
        return uncertain("legacy or invalid marker; owner cannot be verified. "
                + (excluded
                ? "Manual recovery is required."
                : "Old or invalid saved status is automatically cleared after two hours."));
    }

    /**
     * Refuses while an internal sync runs, then requires the marker to be unchanged since the user
     * saw it, then re-inspects without recovery and clears only if it is still force-clearable;
     * for example, a marker that now verifies as ACTIVE returns that inspection untouched.
     */
    Inspection forceClear(String expectedToken, BooleanSupplier internalSyncActive) {
        return transaction(() -> {
            if (internalSyncActive.getAsBoolean())
                return new Inspection(State.ACTIVE, "A background sync is still active.");
            if (!Files.exists(marker()))
                return new Inspection(State.ABSENT, "Saved status is already cleared.");
            if (expectedToken == null || !expectedToken.equals(snapshot())) {
                return new Inspection(State.UNCERTAIN, "Saved status changed. Review the current status and try again.");
            }
            Inspection current = inspectLocked(false);
            if (!current.canForceClear())
                return current;
            // node stays null for unparsable content, and clearFiles then logs the PID and run as
            // unknown.
            JsonNode node = null;
            try {
                node = mapper.readTree(marker().toFile());
            } catch (JsonProcessingException ignored) {
            }
            clearFiles("manual GUI force clear: " + current.detail(), node);
            return new Inspection(State.ABSENT, "Saved NoGUI status cleared.");
        });
    }

    private void clearFiles(String reason, JsonNode node) throws IOException {
        Files.deleteIfExists(directory.resolve("killFile.json"));
        // Files.delete throws if the marker is already gone, and transaction turns that into an
        // UNCERTAIN result.
        Files.delete(marker());
        log.accept("Cleared NoGUI saved status | reason=" + reason + " | previousPID="
                + (node == null ? "unknown" : node.path("pid").asText()) + " | interruptedRun="
                + (node == null ? "unknown" : node.path("runId").asText()));
    }

    private Path marker() {
        return directory.resolve("noGuiFile.json");
    }

    /**
     * tryLock does not wait: a null lock means another process holds the guard, and
     * OverlappingFileLockException means another thread of this JVM does; the lock is released
     * when try-with-resources closes the channel.
     */
    private Inspection transaction(Operation operation) {
        try {
            // The directory must exist before the guard file can be created inside it.
            Files.createDirectories(directory);
            try (FileChannel channel = FileChannel.open(directory.resolve("nogui-marker.guard"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.tryLock()) {
                if (lock == null)
                    return new Inspection(State.BUSY, "marker transaction in progress");
                return operation.run();
            }
        } catch (OverlappingFileLockException exception) {
            return new Inspection(State.BUSY, "marker transaction in progress");
        } catch (Exception exception) {
            log.accept("Cannot inspect/update NoGUI marker " + marker() + ": " + exception);
            // Errors give UNCERTAIN without a recovery token, so they block launch and cannot be
            // force cleared.
            return new Inspection(State.UNCERTAIN, exception.toString());
        }
    }
}
