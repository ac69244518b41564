/*
 * Coordinates a JSON status marker in a shared directory so that only one process at a time runs
 * in NoGUI mode, and recovers or reports markers whose owners are gone. Each of the four entry
 * points runs inside a short lock on a transaction guard file. Inspecting, acquiring and force
 * clearing also take a second ownership lock on another guard file, which a successful acquire
 * keeps until removeOwned releases it. Inspection compares the marker's recorded host, PID and
 * process start time against a process lookup to decide whether the owner is alive, has exited or
 * cannot be verified. Uncertain results carry a snapshot token of the marker file, and forceClear
 * requires that token back unchanged before it deletes anything.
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
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongFunction;

/** Arbitrates the NoGUI saved-status marker between competing instances. */
final class NoGuiMarkerManager {

    /**
     * Outcome of an inspection; only ABSENT lets a caller proceed, as blocksLaunch shows.
     */
    enum State {
        ABSENT,      // No marker file exists.
        ACTIVE,      // The owner is alive or the ownership lock is held.
        UNCERTAIN,   // Requires user judgement outside supported staleness rules.
        BUSY         // Another holder owns the marker transaction lock.
    }

    /**
     * recoveryToken is the marker snapshot built by uncertain, or null when no forced clear is
     * offered.
     */
    record Inspection(State state, String detail, String recoveryToken) {
        Inspection(State state, String detail) {
            this(state, detail, null);
        }

        /**
         * Only results built through uncertain() carry a token, so the live-local-process case in
         * legacyMarker, which builds UNCERTAIN directly, cannot be force cleared.
         */
        boolean canForceClear() {
            return state == State.UNCERTAIN && recoveryToken != null;
        }

        /**
         * Equivalent to state != ABSENT; removeOwned negates it to turn an ABSENT result into
         * true.
         */
        boolean blocksLaunch() {
            return state == State.ACTIVE || state == State.UNCERTAIN || state == State.BUSY;
        }
    }

    /**
     * Identity written into the marker; with the short constructor the token is a fresh random
     * UUID, so removeOwned can tell its own marker from one written by another instance that
     * reports the same PID.
     */
    record Owner(long pid, Instant started, String host, String token) {
    }

    /**
     * started is null when the platform does not report a start time.
     */
    record ProcessIdentity(boolean alive, Instant started) {
    }

    @FunctionalInterface
    private interface Operation {
        Inspection run() throws IOException;
    }

    /**
     * Minimum age before an unverifiable legacy or malformed marker is cleared automatically.
     */
    private static final Duration LEGACY_RECOVERY_AGE = Duration.ofHours(2);
    /**
     * Shared by all managers in this JVM because file locks belong to the whole JVM: a second
     * tryLock on a region already locked in this JVM throws OverlappingFileLockException instead
     * of returning null. This set of real guard paths lets ownershipTransaction report ACTIVE up
     * front, and it is guarded by synchronizing on the set itself.
     */
    private static final Set<Path> LOCAL_OWNERS = new HashSet<>();

    private final Clock clock;
    private final Path directory;
    private final Owner owner;
    private final LongFunction<ProcessIdentity> lookup;
    private final Consumer<String> log;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Kept open after a successful acquire; closing the channel releases the lock, so both stay
     * alive until releaseOwnership.
     */
    private FileChannel lifetimeChannel;
    private FileLock lifetimeLock;

    /**
     * toRealPath needs the directory to exist, which transaction ensures first; resolving links
     * lets managers given different paths to the same directory match in LOCAL_OWNERS.
     */
    private Path lifetimePath() throws IOException {
        return directory.toRealPath().resolve("nogui-owner.guard");
    }

    /**
     * Runs operation while holding the transaction lock and then the ownership lock. When
     * retainOnSuccess is true and the result does not block launch, the channel and lock move into
     * fields and stay held. In every other case, including an exception from operation, the
     * finally block closes the channel and so drops the lock.
     */
    private Inspection ownershipTransaction(boolean retainOnSuccess, Operation operation) {
        return transaction(() -> {
            synchronized (LOCAL_OWNERS) {
            Path path = lifetimePath();
            if (LOCAL_OWNERS.contains(path)) {
                return new Inspection(State.ACTIVE, "NoGUI ownership lock is held");
            }
            FileChannel channel = FileChannel.open(path,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            boolean retained = false;
            try {
                FileLock lock;
                try {
                    // A null result means another process holds the lock; the exception covers a
                    // lock already held in this JVM through another channel.
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException exception) {
                    return new Inspection(State.ACTIVE, "NoGUI ownership lock is held");
                }
                if (lock == null) {
                    return new Inspection(State.ACTIVE, "NoGUI ownership lock is held");
                }
                Inspection result = operation.run();
                if (retainOnSuccess && !result.blocksLaunch()) {
                    lifetimeChannel = channel;
                    lifetimeLock = lock;
                    LOCAL_OWNERS.add(path);
                    retained = true;
                }
                return result;
            } finally {
                // retained is set only after the fields take the channel, so a retained channel is
                // not closed here.
                if (!retained) {
                    channel.close();
                }
            }
            }
        });
    }

    /**
     * Does nothing when no lock is retained; the path is recomputed to remove the same entry that
     * ownershipTransaction added.
     */
    private void releaseOwnership() throws IOException {
        synchronized (LOCAL_OWNERS) {
        if (lifetimeChannel != null) {
            lifetimeChannel.close();
            lifetimeChannel = null;
            lifetimeLock = null;
            LOCAL_OWNERS.remove(lifetimePath());
        }
        }
    }

    /**
     * Describes the current process; a start time the platform cannot report becomes null, which
     * acquire writes as an empty string.
     */
    NoGuiMarkerManager(Path directory, Consumer<String> log) {
        this(directory, new Owner(
                ProcessHandle.current().pid(),
                ProcessHandle.current().info().startInstant().orElse(null),
                hostName(), UUID.randomUUID().toString()), NoGuiMarkerManager::processIdentity, log);
    }

    NoGuiMarkerManager(Path directory, Owner owner, LongFunction<ProcessIdentity> lookup,
            Consumer<String> log) {
        this(directory, owner, lookup, log, Clock.systemUTC());
    }

    /**
     * The clock is read only by the legacy age check in legacyMarker.
     */
    NoGuiMarkerManager(Path directory, Owner owner, LongFunction<ProcessIdentity> lookup,
            Consumer<String> log, Clock clock) {
        this.clock = clock;
        this.directory = directory;
        this.owner = owner;
        this.lookup = lookup;
        this.log = log;
    }

    /**
     * An empty host makes every structured marker look foreign, so inspectLocked returns UNCERTAIN
     * for those markers rather than ACTIVE or recovering them.
     */
    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A PID with no process maps to not alive with an unknown start, which inspectLocked treats as
     * an exited owner.
     */
    private static ProcessIdentity processIdentity(long pid) {
        return ProcessHandle.of(pid).map(p -> new ProcessIdentity(p.isAlive(),
                p.info().startInstant().orElse(null))).orElse(new ProcessIdentity(false, null));
    }

    /**
     * Runs in recovery mode, so a marker whose owner verifiably exited, or an old enough legacy
     * marker, is deleted as a side effect; the ownership lock is never kept.
     */
    Inspection inspectAndRecover() {
        return ownershipTransaction(false, this::inspectLocked);
    }

    Inspection acquire(String mode, String runId) {
        return ownershipTransaction(true, () -> {
            Inspection inspection = inspectLocked();
            if (inspection.blocksLaunch()) {
                return inspection;
            }
            // The kill file is deleted at each marker creation and deletion in this class.
            Files.deleteIfExists(directory.resolve("killFile.json"));
            ObjectNode node = mapper.createObjectNode();
            node.put("schemaVersion", 2);
            node.put("running", true);
            node.put("mode", mode);
            node.put("pid", owner.pid());
            node.put("started", owner.started() == null ? "" : owner.started().toString());
            node.put("host", owner.host());
            node.put("token", owner.token());
            node.put("runId", runId == null ? "" : runId);
            // The temp file sits in the same directory so the atomic move stays on one file store,
            // and readers see either the old marker or the complete new one. The finally block
            // finds nothing after a successful move and cleans up after a failed write or move.
            Path temporary = Files.createTempFile(directory, "nogui-marker-", ".tmp");
            try {
                mapper.writeValue(temporary.toFile(), node);
                Files.move(temporary, marker(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary);
            }
            // ABSENT means the launch may proceed, and because it does not block launch,
            // ownershipTransaction retains the ownership lock.
            return new Inspection(State.ABSENT, "acquired");
        });
    }

    /**
     * Removes only the marker owned by this process. Returns true when the owned marker was
     * removed or was already gone.
     */
    boolean removeOwned() {
        // Returns false for every non-ABSENT result, including BUSY when another transaction holds
        // the guard and UNCERTAIN for I/O or parse errors.
        return !transaction(() -> {
            // Only the instance that acquired the marker holds a valid lifetime lock, so other
            // managers cannot delete it through this path.
            if (lifetimeLock == null || !lifetimeLock.isValid()) {
                return new Inspection(State.UNCERTAIN, "not the lock owner");
            }
            if (!Files.exists(marker())) {
                releaseOwnership();
                return new Inspection(State.ABSENT, "already removed");
            }
            JsonNode node = mapper.readTree(marker().toFile());
            // Both token and PID must match; a missing pid reads as -1.
            if (node != null && owner.token().equals(node.path("token").asText())
                    && owner.pid() == node.path("pid").asLong(-1)) {
                Files.deleteIfExists(directory.resolve("killFile.json"));
                Files.delete(marker());
                releaseOwnership();
                return new Inspection(State.ABSENT, "owned marker removed");
            }
            // The ownership lock stays held in this case.
            return new Inspection(State.UNCERTAIN, "marker belongs to another owner");
        }).blocksLaunch();
    }

    private Inspection inspectLocked() throws IOException {
        return inspectLocked(true);
    }

    /**
     * recover is false only when forceClear calls, so reinspection reports state instead of
     * deleting the marker.
     */
    private Inspection inspectLocked(boolean recover) throws IOException {
        if (!Files.exists(marker())) {
            return new Inspection(State.ABSENT, "no marker");
        }
        JsonNode node;
        try {
            node = mapper.readTree(marker().toFile());
        } catch (JsonProcessingException ignored) {
            // Unparseable JSON goes to legacy handling with no node and is judged only by file
            // age.
            return legacyMarker(null, recover);
        }
        // Checked before schema validation, so a marker of any shape whose host, PID and start
        // time match a live process reports ACTIVE.
        if (verifiedLiveLocalOwner(node)) {
            return new Inspection(State.ACTIVE,
                    "owner PID=" + node.path("pid").asLong() + " is alive");
        }
        // Schema 1 or 2 with a non-blank token counts as structured; anything else, including a
        // null tree, is treated as legacy.
        if (node == null
                || (node.path("schemaVersion").asInt() != 1
                    && node.path("schemaVersion").asInt() != 2)
                || node.path("token").asText().isBlank()) {
            return legacyMarker(node, recover);
        }
        if (!("standalone".equals(node.path("mode").asText())
                || "xcserver-internal".equals(node.path("mode").asText()))) {
            return uncertain("unsupported marker mode; owner cannot be verified");
        }
        if (owner.host().isBlank() || !owner.host().equals(node.path("host").asText())) {
            return uncertain("marker belongs to another or unknown host; verify the previous instance has stopped");
        }
        long pid = node.path("pid").asLong(-1);
        Instant started;
        try {
            started = Instant.parse(node.path("started").asText());
        } catch (RuntimeException ignored) {
            return uncertain("marker has no verifiable process start time");
        }
        if (pid <= 0) {
            return uncertain("invalid owner PID");
        }
        // A null lookup, or a live process with no known start time, falls through to
        // "unavailable". A live process with a different start time, for example recorded
        // 10:00:00Z and observed 10:05:00Z for a reused PID, is uncertain. A process that is not
        // alive counts as a verified exit and is deleted only when recover is true.
        ProcessIdentity process = lookup.apply(pid);
        if (process != null && (!process.alive() || process.started() != null)) {
            if (process.alive()) {
                if (started.equals(process.started())) {
                    return new Inspection(State.ACTIVE, "owner PID=" + pid + " is alive");
                }
                return uncertain("owner process identity is uncertain | PID=" + pid
                        + " | recordedStart=" + started
                        + " | observedStart=" + process.started());
            }
            if (!recover) {
                return uncertain("previous owner exited");
            }
            Files.deleteIfExists(directory.resolve("killFile.json"));
            // Files.delete throws if the marker vanished meanwhile; transaction then logs the
            // failure and reports UNCERTAIN.
            Files.delete(marker());
            log.accept("Recovered stale NoGUI marker " + marker()
                    + " | previousPID=" + pid
                    + " | mode=" + node.path("mode").asText()
                    + " | interruptedRun=" + node.path("runId").asText()
                    + " | reason=owner exited"
                    + " | ownershipLock=available"
                    + " | schema=" + node.path("schemaVersion").asInt());
            return new Inspection(State.ABSENT, "verified stale owner recovered");
        }
        return uncertain("owner process identity is unavailable");
    }

    private Inspection uncertain(String detail) throws IOException {
        return new Inspection(State.UNCERTAIN, detail, snapshot());
    }

    /**
     * Combines file identity, modification time and the full contents in Base64, so any rewrite,
     * replacement or touch of the marker changes the token. fileKey may be null on platforms
     * without one, and it then contributes the text "null".
     */
    private String snapshot() throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(marker(), BasicFileAttributes.class);
        return attributes.fileKey() + ":" + attributes.lastModifiedTime() + ":"
                + Base64.getEncoder().encodeToString(Files.readAllBytes(marker()));
    }

    /**
     * Strict liveness check: same host, a positive PID, and a parseable start time equal to the
     * start time the lookup reports for a live process.
     */
    private boolean verifiedLiveLocalOwner(JsonNode node) {
        if (node == null || owner.host().isBlank() || !owner.host().equals(node.path("host").asText())
                || node.path("pid").asLong(-1) <= 0) {
            return false;
        }
        Instant started;
        try {
            started = Instant.parse(node.path("started").asText());
        } catch (RuntimeException ignored) {
            return false;
        }
        ProcessIdentity process = lookup.apply(node.path("pid").asLong());
        return process != null && process.alive() && started.equals(process.started());
    }

    /**
     * Looser check for legacy markers that needs no start time; a null lookup result counts as
     * live, so an unknown process is never cleared.
     */
    private boolean hasLiveLocalOwner(JsonNode node) {
        if (node == null || owner.host().isBlank() || !owner.host().equals(node.path("host").asText())
                || node.path("pid").asLong(-1) <= 0) {
            return false;
        }
        ProcessIdentity process = lookup.apply(node.path("pid").asLong());
        return process == null || process.alive();
    }

    private Inspection legacyMarker(JsonNode node, boolean recover) throws IOException {
        // This UNCERTAIN carries no token, so forceClear cannot clear it while the process appears
        // live.
        if (hasLiveLocalOwner(node)) {
            return new Inspection(State.UNCERTAIN,
                    "Invalid saved status refers to a live or unavailable local process. Stop it before recovery.");
        }
        // Manual recovery is required when the marker names a different non-blank host, an
        // unsupported mode, or a schema above 1; a null node from an unparseable file is never
        // excluded.
        boolean excluded = node != null
                && ((node.hasNonNull("host") && !node.path("host").asText().isBlank()
                        && !owner.host().equals(node.path("host").asText()))
                || (node.has("mode") && !"standalone".equals(node.path("mode").asText())
                        && !"xcserver-internal".equals(node.path("mode").asText()))
                || node.path("schemaVersion").asInt() > 1);
        // Worked example: modified at 10:00 with now at 12:00 gives exactly two hours, compareTo
        // returns 0, and the marker is cleared; at 11:59 it stays UNCERTAIN. A modification time
        // in the future never qualifies.
        Instant modified = Files.getLastModifiedTime(marker()).toInstant();
        Instant now = clock.instant();
        if (recover && !excluded && !modified.isAfter(now)
                && Duration.between(modified, now).compareTo(LEGACY_RECOVERY_AGE) >= 0) {
            clearFiles("automatic recovery of legacy or malformed status older than two hours", node);
            return new Inspection(State.ABSENT, "Expired legacy status cleared");
        }
        return uncertain("legacy or invalid marker; owner cannot be verified. " + (excluded
                    ? "Manual recovery is required."
                    : "Old or invalid saved status is automatically cleared after two hours."));
    }

    /**
     * Takes the ownership lock without keeping it and checks internalSyncActive first.
     * expectedToken must equal a fresh snapshot, and a reinspection without recovery must still
     * yield a token-bearing UNCERTAIN. A changed file, or a state that became ACTIVE or tokenless,
     * is returned without clearing.
     */
    Inspection forceClear(String expectedToken, BooleanSupplier internalSyncActive) {
        return ownershipTransaction(false, () -> {
            if (internalSyncActive.getAsBoolean()) {
                return new Inspection(State.ACTIVE, "A background sync is still active.");
            }
            if (!Files.exists(marker())) {
                return new Inspection(State.ABSENT, "Saved status is already cleared.");
            }
            if (expectedToken != null && expectedToken.equals(snapshot())) {
                Inspection current = inspectLocked(false);
                if (!current.canForceClear()) {
                    return current;
                }
                // A parse failure leaves node null, so the log records the PID and run as unknown.
                JsonNode node = null;
                try {
                    node = mapper.readTree(marker().toFile());
                } catch (JsonProcessingException ignored) {
                }
                clearFiles("manual GUI force clear: " + current.detail(), node);
                return new Inspection(State.ABSENT, "Saved NoGUI status cleared.");
            }
            return new Inspection(State.UNCERTAIN,
                    "Saved status changed. Review the current status and try again.");
        });
    }

    /**
     * Files.delete throws if the marker is already gone, which transaction turns into a logged
     * UNCERTAIN.
     */
    private void clearFiles(String reason, JsonNode node) throws IOException {
        Files.deleteIfExists(directory.resolve("killFile.json"));
        Files.delete(marker());
        log.accept("Cleared NoGUI saved status | reason=" + reason
                + " | previousPID=" + (node == null ? "unknown" : node.path("pid").asText())
                + " | interruptedRun=" + (node == null ? "unknown" : node.path("runId").asText()));
    }

    private Path marker() {
        return directory.resolve("noGuiFile.json");
    }

    /**
     * A short-lived guard that serializes marker reads and writes across processes;
     * try-with-resources releases the lock when operation returns. Creating the directory first
     * also lets lifetimePath's toRealPath succeed. Any exception other than the overlap becomes a
     * logged, tokenless UNCERTAIN.
     */
    private Inspection transaction(Operation operation) {
        try {
            Files.createDirectories(directory);
            try (FileChannel channel = FileChannel.open(directory.resolve("nogui-marker.guard"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    FileLock lock = channel.tryLock()) {
                if (lock == null) {
                    return new Inspection(State.BUSY, "marker transaction in progress");
                }
                return operation.run();
            }
        } catch (OverlappingFileLockException exception) {
            return new Inspection(State.BUSY, "marker transaction in progress");
        } catch (Exception exception) {
            log.accept("Cannot inspect/update NoGUI marker " + marker() + ": " + exception);
            return new Inspection(State.UNCERTAIN, exception.toString());
        }
    }
}
