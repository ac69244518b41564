/*
 * Keeps the server's pairing, editor lease and database revision history, and installs uploaded or
 * restored database archives as the serving database. Callers first pass authenticate, which maps
 * a bearer token to a paired client by its hash. Edits need the lease from acquireLease, kept
 * alive by renewLease, and uploads or restores must present its lease id. receiveUpload,
 * restoreRevision and createCurrentSnapshot set publicationPending under the instance lock, queue
 * the work on the server's admin restore queue and return an operation id that operation() reports
 * until the task clears the flag.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Server side of the XC cloud database sync. Paired desktops hold a bearer token; one of them at
 * a time holds the editor lease and publishes database revisions, which the server installs as
 * its serving database and keeps for download. Pairing state, revisions and the lease live in
 * the "xccloud" folder of the data folder (state.json and revisions/N.zip), outside the served
 * database, so they survive its replacement. Operations run on the server's admin queue and are
 * polled by id.
 */
final class XCCloudSyncService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A holder must renew within two minutes; after that activeLease treats the stored record as
     * absent.
     */
    private static final long LEASE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(2);
    private static final long PAIRING_CODE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final int MAX_PAIRING_ATTEMPTS = 5;
    private static final long REVISION_RETENTION_MILLIS = TimeUnit.DAYS.toMillis(30);
    private static final int REVISIONS_KEPT = 10;
    /**
     * 32 symbols with no I, O, 0 or 1, so eight characters give 32^8 possible codes.
     */
    private static final String PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The identity a valid token resolves to; CONSOLE uses the same shape without a stored record.
     */
    record AuthenticatedClient(String clientId, String clientName, String installId) {
    }

    /** The Server Console, which takes the editor lease like a paired desktop. */
    static final AuthenticatedClient CONSOLE = new AuthenticatedClient("server-console", "Server Console", "");

    /**
     * httpStatus is left out of Jackson serialization, so only the remaining components appear
     * when the record is written as JSON; the same holds for the other result records.
     */
    record PairResult(@JsonIgnore int httpStatus, String status, String message, String serverId, String clientId,
                      String token, String reloadApiKey, long currentRevision) {
    }

    record LeaseResult(@JsonIgnore int httpStatus, String status, String error, String message, JsonNode lease,
                       long currentRevision) {
    }

    record UploadResult(@JsonIgnore int httpStatus, String status, String error, String message, String operationId,
                        long revision) {
    }

    record FreshResetResult(@JsonIgnore int httpStatus, String status, String message) {
    }

    record OperationResult(@JsonIgnore int httpStatus, String status, String error, String message,
                           String operationId) {
    }

    /** Persisted state; public fields so Jackson reads and writes it as it stands. */
    static final class State {
        /**
         * A fresh State gets a new random id; when state.json is read, Jackson overwrites it with
         * the stored value.
         */
        public String serverId = UUID.randomUUID().toString();
        public long currentRevision;
        public boolean cloudSyncEnabled = true;
        public List<ClientRecord> clients = new ArrayList<>();
        public List<RevisionRecord> revisions = new ArrayList<>();
        public LeaseRecord lease;
    }

    static final class ClientRecord {
        public String clientId;
        public String clientName;
        public String installId;
        /**
         * Only the SHA-256 hex of the token and reload key is stored; the plain secrets leave the
         * server once, in pair or refreshReloadKey.
         */
        public String tokenHash;
        public String reloadKeyHash;
        public String pairedFrom;
        public long pairedAt;
    }

    static final class RevisionRecord {
        public long revision;
        public String clientId;
        public String reason;
        public String sha256;
        public String appVersion;
        public long createdAt;
        public long size;
    }

    static final class LeaseRecord {
        public String leaseId;
        public String clientId;
        public String ownerType;
        public String host;
        /**
         * The revision the holder started from; acquireLease and commitRevision move it to the
         * current revision.
         */
        public long baseRevision;
        public long expiresAt;
        /**
         * Reported by the holder through renewLease and cleared when the holder publishes a
         * revision.
         */
        public boolean dirty;
    }

    private final XCServer server;
    private final long startedAt = System.currentTimeMillis();
    /**
     * In memory only, so ids are lost on restart; newOperation prunes finished entries older than
     * a day.
     */
    private final Map<String, ObjectNode> operations = new ConcurrentHashMap<>();
    /** When each paired client last called the API, since this server started. */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * Loaded lazily by state(); null until the first access.
     */
    private State state;
    /**
     * Only the hash of the active pairing code is kept, in memory, so a restart cancels any code.
     */
    private String pairingCodeHash;
    private long pairingCodeExpiresAt;
    private int pairingAttempts;
    /** Set from accepting an upload, restore or snapshot until its operation ends. */
    private boolean publicationPending;

    XCCloudSyncService(XCServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- pairing and clients

    synchronized AuthenticatedClient authenticate(String token) {
        // A null or blank token matches no client.
        if (token == null || token.isBlank()) {
            return null;
        }
        // The hex hash of the presented token is compared byte for byte with each stored hash
        // through MessageDigest.isEqual; the first match wins.
        byte[] hash = sha256(token).getBytes(StandardCharsets.UTF_8);
        for (ClientRecord client : state().clients) {
            if (client.tokenHash != null && MessageDigest.isEqual(hash, client.tokenHash.getBytes(StandardCharsets.UTF_8))) {
                // Only a successful authentication updates lastSeen.
                lastSeen.put(client.clientId, System.currentTimeMillis());
                return new AuthenticatedClient(client.clientId, client.clientName, client.installId);
            }
        }
        return null;
    }

    /**
     * A one-time code from the Server Console, valid for ten minutes and for five wrong tries.
     */
    synchronized ObjectNode generatePairingCode() {
        // Each call replaces any earlier code and restarts both the ten-minute window and the
        // attempt count.
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(PAIRING_ALPHABET.charAt(RANDOM.nextInt(PAIRING_ALPHABET.length())));
        }
        // Only the hash is kept; the plain code leaves the server once, in the returned node.
        pairingCodeHash = sha256(code.toString());
        pairingCodeExpiresAt = System.currentTimeMillis() + PAIRING_CODE_TTL_MILLIS;
        pairingAttempts = 0;
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("status", "ok");
        answer.put("pairingCode", code.toString());
        answer.put("expiresAt", pairingCodeExpiresAt);
        return answer;
    }

    synchronized PairResult pair(String pairingCode, String installId, String clientName, String ip) {
        // An expired code is cleared here, so later calls fail the null check without reading the
        // time window again.
        if (pairingCodeHash == null || System.currentTimeMillis() > pairingCodeExpiresAt) {
            pairingCodeHash = null;
            return new PairResult(403, "error", "No pairing code is active. Generate one in the Server Console.",
                    null, null, null, null, 0L);
        }
        // "abcd-efgh" and " ABCD EFGH " both become "ABCDEFGH", so the code may be typed in lower
        // case with dashes or spaces.
        String normalized = pairingCode == null ? "" : pairingCode.trim().toUpperCase().replace("-", "").replace(" ", "");
        if (!MessageDigest.isEqual(sha256(normalized).getBytes(StandardCharsets.UTF_8), pairingCodeHash.getBytes(StandardCharsets.UTF_8))) {
            // The fifth wrong try clears the hash, so even the right code fails until a new one is
            // generated.
            if (++pairingAttempts >= MAX_PAIRING_ATTEMPTS) {
                pairingCodeHash = null;
            }
            return new PairResult(403, "error", "The pairing code is not valid.", null, null, null, null, 0L);
        }
        // Cleared on success, so each code pairs exactly one device.
        pairingCodeHash = null;
        State current = state();
        // Pairing again from the same installation replaces its old pairing.
        if (installId != null && !installId.isBlank()) {
            // A blank or missing install id removes nothing, so each such pairing adds another
            // client record.
            current.clients.removeIf(client -> installId.equals(client.installId));
        }
        // 32 random bytes as unpadded URL-safe Base64, 43 characters each; only their hashes are
        // stored below.
        String token = randomSecret();
        String reloadKey = randomSecret();
        ClientRecord client = new ClientRecord();
        client.clientId = UUID.randomUUID().toString();
        client.clientName = clientName == null ? "" : clientName;
        client.installId = installId == null ? "" : installId;
        client.tokenHash = sha256(token);
        client.reloadKeyHash = sha256(reloadKey);
        client.pairedFrom = ip;
        client.pairedAt = System.currentTimeMillis();
        current.clients.add(client);
        save();
        log("Paired XC cloud client " + client.clientName + " (" + client.clientId + ") from " + ip);
        return new PairResult(200, "paired", "Paired with XC Server.", current.serverId, client.clientId, token,
                reloadKey, current.currentRevision);
    }

    /**
     * Replaces the caller's reload key hash, so its previous key stops matching at once; when no
     * record has this client id, no hash is stored and the returned key matches nothing.
     */
    synchronized String refreshReloadKey(AuthenticatedClient client) {
        String reloadKey = randomSecret();
        for (ClientRecord record : state().clients) {
            if (record.clientId.equals(client.clientId())) {
                record.reloadKeyHash = sha256(reloadKey);
            }
        }
        save();
        return reloadKey;
    }

    /**
     * Any paired client's reload key passes; the caller learns only that it matched, not whose key
     * it was.
     */
    synchronized boolean isReloadKey(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        byte[] hash = sha256(key).getBytes(StandardCharsets.UTF_8);
        for (ClientRecord client : state().clients) {
            if (client.reloadKeyHash != null && MessageDigest.isEqual(hash, client.reloadKeyHash.getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }

    /** The paired devices that hold a reload key, for the console's API Keys section. */
    synchronized ArrayNode reloadCredentials() {
        ArrayNode list = MAPPER.createArrayNode();
        for (ClientRecord client : state().clients) {
            if (client.reloadKeyHash != null) {
                list.addObject().put("clientId", client.clientId).put("name", client.clientName).put("pairedAt", client.pairedAt);
            }
        }
        return list;
    }

    /** Drops a paired device's reload key; the device stays paired and can ask for a new one. */
    synchronized boolean revokeReloadKey(String clientId) {
        // Stops at the first record with this id; false, with nothing saved, when the client is
        // unknown or has no key.
        for (ClientRecord client : state().clients) {
            if (client.clientId.equals(clientId) && client.reloadKeyHash != null) {
                client.reloadKeyHash = null;
                save();
                log("Revoked the reload key of XC cloud client " + clientId);
                return true;
            }
        }
        return false;
    }

    synchronized boolean revokeClient(String clientId) {
        State current = state();
        // Revoking the lease holder also drops its lease, even an unexpired one, so another client
        // can acquire it without force.
        boolean removed = current.clients.removeIf(client -> client.clientId.equals(clientId));
        if (removed) {
            if (current.lease != null && clientId.equals(current.lease.clientId)) {
                current.lease = null;
            }
            save();
            log("Revoked XC cloud client " + clientId);
        }
        return removed;
    }

    /** The paired clients for the Server Console, with the editor lease holder marked. */
    synchronized ArrayNode clients() {
        // An expired lease reads as null here, so its holder is not marked as editing.
        LeaseRecord lease = activeLease();
        ArrayNode clients = MAPPER.createArrayNode();
        for (ClientRecord record : state().clients) {
            ObjectNode node = clients.addObject();
            node.put("clientId", record.clientId);
            node.put("clientName", record.clientName);
            node.put("pairedFrom", record.pairedFrom);
            node.put("pairedAt", record.pairedAt);
            // 0 when the client has not authenticated since this server started.
            node.put("lastSeenAt", lastSeen.getOrDefault(record.clientId, 0L));
            node.put("editing", lease != null && record.clientId.equals(lease.clientId));
        }
        return clients;
    }

    // ---------------------------------------------------------------- status

    synchronized ObjectNode status(AuthenticatedClient client) {
        // Combines the stored cloud state, the background sync coordinator's status, the active
        // lease, every revision record and the last seven days of sync run history.
        State current = state();
        ObjectNode status = MAPPER.createObjectNode();
        status.put("status", "ok");
        status.put("serverId", current.serverId);
        status.put("clientId", client.clientId());
        status.put("uptimeMillis", System.currentTimeMillis() - startedAt);
        status.put("currentRevision", current.currentRevision);
        status.put("bootstrapPending", server.isBootstrapPending());
        status.put("cloudSyncEnabled", current.cloudSyncEnabled);
        status.put("syncRunning", server.getBackgroundSyncCoordinator().isActive());
        status.put("syncPhase", server.getBackgroundSyncCoordinator().phase().name());
        status.put("syncMessage", server.getBackgroundSyncCoordinator().message());
        status.put("publicationPending", publicationPending);
        status.set("lease", leaseNode(activeLease()));
        ArrayNode revisions = status.putArray("revisions");
        for (RevisionRecord revision : current.revisions) {
            ObjectNode node = revisions.addObject();
            node.put("revision", revision.revision);
            node.put("clientId", revision.clientId);
            node.put("reason", revision.reason);
            node.put("createdAt", revision.createdAt);
            node.put("size", revision.size);
        }
        ArrayNode history = status.putArray("noGuiRunHistory");
        // Without a loaded database the history array stays empty.
        if (IPTVBoss.getDatabase() != null) {
            long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
            for (SyncRunHistory run : new SyncRunHistoryRepository(IPTVBoss.getDatabase()).findRecent(cutoff, null, false)) {
                ObjectNode node = history.addObject();
                node.put("id", run.id());
                node.put("runSource", run.runSource());
                node.put("startedAt", run.startedAt());
                node.put("completedAt", run.completedAt());
                node.put("status", run.status());
                node.put("outputM3U", run.outputM3U());
                node.put("outputXML", run.outputXML());
                node.put("notes", run.notes());
            }
        }
        return status;
    }

    /**
     * Reads only the database's users, not the cloud state; an empty activities array when no
     * database is loaded.
     */
    ObjectNode activity(AuthenticatedClient client) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("status", "ok");
        ArrayNode activities = answer.putArray("activities");
        if (IPTVBoss.getDatabase() == null) {
            return answer;
        }
        for (User user : IPTVBoss.getDatabase().getUsers()) {
            ObjectNode node = activities.addObject();
            node.put("userNumber", user.getUserNumber());
            node.put("userName", user.getUserName());
            node.put("lastSyncAt", user.getLastSyncAt());
            node.put("lastPlayedAt", user.getLastPlayedAt());
            node.put("lastPlayedType", user.getLastPlayedType());
            node.put("lastPlayedName", user.getLastPlayedName());
            node.put("lastPlayedStreamId", user.getLastPlayedStreamId());
        }
        return answer;
    }

    // ---------------------------------------------------------------- editor lease

    synchronized LeaseResult acquireLease(AuthenticatedClient client, long baseRevision, String ownerType, String host,
                                          boolean force) {
        // Checks run in order: a pending publication, another holder, then a stale base revision;
        // the first that applies decides the error.
        State current = state();
        LeaseRecord lease = activeLease();
        // Refused while an upload, restore or snapshot is installing, even with force.
        if (publicationPending) {
            return new LeaseResult(409, "error", "operation_in_progress",
                    "XC Server is installing a database revision. Try again shortly.", leaseNode(lease), current.currentRevision);
        }
        // force lets a client take over another client's unexpired lease.
        if (lease != null && !lease.clientId.equals(client.clientId()) && !force) {
            return new LeaseResult(409, "error", "lease_held", "The database is being edited by "
                    + lease.ownerType + " on " + lease.host + ".", leaseNode(lease), current.currentRevision);
        }
        // A negative base revision skips this check. Example: server at revision 7, client at 6
        // gives stale_revision; the same client passing -1 is accepted.
        if (baseRevision >= 0 && baseRevision != current.currentRevision) {
            return new LeaseResult(409, "error", "stale_revision", "XC Server is at revision "
                    + current.currentRevision + "; restore it before editing.", leaseNode(lease), current.currentRevision);
        }
        // A holder renewing through acquire keeps its lease id, so its later renew and upload
        // calls still match; a new holder, or one whose lease expired, gets a fresh id.
        if (lease == null || !lease.clientId.equals(client.clientId())) {
            lease = new LeaseRecord();
            lease.leaseId = UUID.randomUUID().toString();
            lease.clientId = client.clientId();
        }
        lease.ownerType = ownerType;
        lease.host = host;
        lease.baseRevision = current.currentRevision;
        lease.expiresAt = System.currentTimeMillis() + LEASE_TTL_MILLIS;
        current.lease = lease;
        save();
        return new LeaseResult(200, "ok", null, "Editor lease acquired.", leaseNode(lease), current.currentRevision);
    }

    synchronized LeaseResult renewLease(AuthenticatedClient client, String leaseId, boolean dirty) {
        State current = state();
        LeaseRecord lease = activeLease();
        // Client, lease id and expiry must all match; an expired lease cannot be renewed and must
        // be acquired again.
        if (lease == null || !lease.clientId.equals(client.clientId()) || !lease.leaseId.equals(leaseId)) {
            return new LeaseResult(409, "error", "lease_lost", "This client no longer holds the editor lease.",
                    leaseNode(lease), current.currentRevision);
        }
        lease.expiresAt = System.currentTimeMillis() + LEASE_TTL_MILLIS;
        lease.dirty = dirty;
        save();
        return new LeaseResult(200, "ok", null, "Editor lease renewed.", leaseNode(lease), current.currentRevision);
    }

    /** The active editor lease, or null while nobody edits. */
    synchronized JsonNode currentLease() {
        return leaseNode(activeLease());
    }

    synchronized boolean releaseLease(AuthenticatedClient client, String leaseId) {
        State current = state();
        // Reads the stored record rather than activeLease, so a holder can still release a lease
        // that has already expired.
        LeaseRecord lease = current.lease;
        if (lease == null || !lease.clientId.equals(client.clientId()) || !lease.leaseId.equals(leaseId)) {
            return false;
        }
        current.lease = null;
        save();
        return true;
    }

    // ---------------------------------------------------------------- revisions

    /**
     * Accepts a database backup from the lease holder (or from any paired client while the
     * server waits for its first database) and installs it as the next revision.
     */
    UploadResult receiveUpload(AuthenticatedClient client, String leaseId, long baseRevision, long contentLength,
                               String sha256, String protocolVersion, String appVersion, String schema, String reason,
                               InputStream body) {
        // The checks and the claim of publicationPending share one lock; the body is streamed
        // afterwards, outside the lock, so a long transfer does not block other calls.
        synchronized (this) {
            State current = state();
            LeaseRecord lease = activeLease();
            // While the server waits for its first database, the lease and cloudSyncEnabled checks
            // are skipped, but the base revision must still match.
            boolean bootstrap = server.isBootstrapPending();
            if (!bootstrap && (lease == null || !lease.clientId.equals(client.clientId()) || !lease.leaseId.equals(leaseId))) {
                return new UploadResult(409, "error", "lease_required", "Acquire the editor lease before publishing.", null, 0L);
            }
            if (!bootstrap && !current.cloudSyncEnabled) {
                return new UploadResult(409, "error", "cloud_sync_disabled",
                        "XC Server global database sync is disabled.", null, 0L);
            }
            if (baseRevision != current.currentRevision) {
                return new UploadResult(409, "error", "stale_revision", "XC Server is at revision "
                        + current.currentRevision + ", not " + baseRevision + ".", null, 0L);
            }
            if (publicationPending) {
                return new UploadResult(409, "error", "publication_pending",
                        "Another database revision is being installed.", null, 0L);
            }
            // From here receiveAndInstall clears the flag on every path.
            publicationPending = true;
        }
        // A missing or blank reason is recorded as "upload".
        return receiveAndInstall(client, contentLength, sha256, appVersion, reason == null || reason.isBlank() ? "upload" : reason,
                "upload", body, null);
    }

    UploadResult receiveBootstrapRecovery(AuthenticatedClient client, long contentLength, String sha256,
                                          String protocolVersion, String appVersion, String schema,
                                          Set<String> retainedClientIds, InputStream body) {
        synchronized (this) {
            if (!server.isBootstrapPending()) {
                return new UploadResult(409, "error", "bootstrap_not_pending", "XC Server already has a database.", null, 0L);
            }
            // Clients outside retainedClientIds are unpaired after the install, so the uploader
            // must be among them to stay usable.
            if (!retainedClientIds.contains(client.clientId())) {
                return new UploadResult(400, "error", "client_not_retained", "The recovering client must stay paired.", null, 0L);
            }
            if (publicationPending) {
                return new UploadResult(409, "error", "publication_pending",
                        "Another database revision is being installed.", null, 0L);
            }
            publicationPending = true;
        }
        return receiveAndInstall(client, contentLength, sha256, appVersion, "bootstrap-recovery", "bootstrap-recovery",
                body, retainedClientIds);
    }

    /**
     * Allowed only during bootstrap and with the literal confirmation "RESET". Removes every
     * revision file and record, every client including the caller, the lease and any pairing code;
     * serverId and cloudSyncEnabled stay.
     */
    synchronized FreshResetResult resetTrustForFreshSetup(AuthenticatedClient client, String confirmation) {
        if (!"RESET".equals(confirmation)) {
            return new FreshResetResult(400, "error", "Type RESET to confirm the trust reset.");
        }
        if (!server.isBootstrapPending()) {
            return new FreshResetResult(409, "error", "XC Server already has a database; trust can only be reset during bootstrap.");
        }
        State current = state();
        for (RevisionRecord revision : current.revisions) {
            deleteQuietly(revisionPath(revision.revision));
        }
        current.clients.clear();
        current.revisions.clear();
        current.currentRevision = 0L;
        current.lease = null;
        pairingCodeHash = null;
        save();
        log("XC cloud trust reset by " + client.clientId());
        return new FreshResetResult(200, "reset", "XC Server pairing and cloud history were reset.");
    }

    /**
     * Saves the database already being served as a new revision without installing anything; the
     * operation moves from queued to running to succeeded or failed.
     */
    synchronized OperationResult createCurrentSnapshot(AuthenticatedClient client) {
        if (publicationPending) {
            return new OperationResult(409, "error", "operation_in_progress", "Another database operation is running.", null);
        }
        publicationPending = true;
        ObjectNode operation = newOperation("current-snapshot");
        String operationId = operation.path("operationId").asText();
        server.submitAdminRestore("xc cloud current snapshot", () -> {
            // Status writes lock the operation node, the same lock operation() holds while copying
            // it.
            synchronized (operation) {
                operation.put("status", "running");
            }
            try {
                File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                Path incoming = revisionsFolder().resolve("snapshot-" + operationId + ".zip");
                // A copy, so the backup file stays where the backuper left it; commitRevision then
                // moves the copy to its revision name.
                Files.copy(backup.toPath(), incoming, StandardCopyOption.REPLACE_EXISTING);
                long revision = commitRevision(incoming, client.clientId(), "current-snapshot", IPTVBoss.getVersion(), hashFile(incoming));
                succeed(operation, revision, "Current XC Server database saved as revision " + revision + ".");
            } catch (IOException | RuntimeException e) {
                fail(operation, "The current database could not be saved: " + e.getMessage());
            } finally {
                // In finally, so a failed snapshot does not leave later publications refused.
                endPublication();
            }
        });
        return new OperationResult(202, "accepted", null, "Snapshot started.", operationId);
    }

    /**
     * The lease is checked before the archive and the pending flag, so a client without the lease
     * gets lease_required even for an unknown revision.
     */
    synchronized OperationResult restoreRevision(AuthenticatedClient client, long revision, String leaseId) {
        LeaseRecord lease = activeLease();
        if (lease == null || !lease.clientId.equals(client.clientId()) || !lease.leaseId.equals(leaseId)) {
            return new OperationResult(409, "error", "lease_required", "Acquire the editor lease before restoring.", null);
        }
        Path archive = revisionFile(revision);
        if (archive == null) {
            return new OperationResult(404, "error", "revision_not_found", "The requested backup does not exist.", null);
        }
        if (publicationPending) {
            return new OperationResult(409, "error", "operation_in_progress", "Another database operation is running.", null);
        }
        publicationPending = true;
        ObjectNode operation = newOperation("restore");
        String operationId = operation.path("operationId").asText();
        server.submitAdminRestore("xc cloud restore of revision " + revision, () -> {
            synchronized (operation) {
                operation.put("status", "running");
            }
            try {
                Path incoming = revisionsFolder().resolve("restore-" + operationId + ".zip");
                // Installs a copy because commitRevision moves its archive. Example: restoring 3
                // while at 7 installs the copy and records it as revision 8 with reason
                // "restore-3", leaving 3.zip in place.
                Files.copy(archive, incoming, StandardCopyOption.REPLACE_EXISTING);
                install(incoming, "xc cloud restore of revision " + revision);
                long installed = commitRevision(incoming, client.clientId(), "restore-" + revision, IPTVBoss.getVersion(), hashFile(incoming));
                succeed(operation, installed, "Revision " + revision + " restored as revision " + installed + ".");
            } catch (IOException | RuntimeException e) {
                fail(operation, "Restore failed: " + e.getMessage());
            } finally {
                endPublication();
            }
        });
        return new OperationResult(202, "accepted", null, "Restore started.", operationId);
    }

    /**
     * null for an unknown or pruned id; the deep copy lets the caller serialize without racing the
     * worker's writes.
     */
    ObjectNode operation(String operationId, AuthenticatedClient client) {
        ObjectNode operation = operations.get(operationId);
        if (operation == null) {
            return null;
        }
        synchronized (operation) {
            return operation.deepCopy();
        }
    }

    synchronized Path revisionFile(long revision) {
        for (RevisionRecord record : state().revisions) {
            // Needs both the record and its file on disk; either missing gives null.
            if (record.revision == revision && Files.isRegularFile(revisionPath(revision))) {
                return revisionPath(revision);
            }
        }
        return null;
    }

    synchronized String revisionChecksum(long revision) {
        for (RevisionRecord record : state().revisions) {
            if (record.revision == revision) {
                return record.sha256;
            }
        }
        // An empty string when the revision has no record.
        return "";
    }

    /**
     * Drops revisions older than thirty days, always keeping the newest ten and the current one.
     */
    synchronized int cleanupRevisions() {
        State current = state();
        long cutoff = System.currentTimeMillis() - REVISION_RETENTION_MILLIS;
        int kept = 0;
        int removed = 0;
        List<RevisionRecord> newestFirst = new ArrayList<>(current.revisions);
        newestFirst.sort((a, b) -> Long.compare(b.revision, a.revision));
        for (RevisionRecord record : newestFirst) {
            if (kept++ < REVISIONS_KEPT || record.revision == current.currentRevision || record.createdAt >= cutoff) {
                continue;
            }
            // Removal from the stored list is safe because the loop walks the sorted copy.
            current.revisions.remove(record);
            deleteQuietly(revisionPath(record.revision));
            removed++;
        }
        if (removed > 0) {
            save();
        }
        return removed;
    }

    // ---------------------------------------------------------------- control

    OperationResult control(String action, AuthenticatedClient client) {
        // Actions are trimmed and lower-cased; anything unrecognised, including a null action, is
        // answered 403 admin_required.
        String normalized = action == null ? "" : action.trim().toLowerCase();
        switch (normalized) {
            case "enable-sync", "disable-sync" -> {
                boolean enabled = normalized.equals("enable-sync");
                // The state write still takes this object's lock, since the admin runner may use
                // another thread.
                server.runAdminMutation(() -> {
                    synchronized (this) {
                        state().cloudSyncEnabled = enabled;
                        save();
                    }
                });
                return new OperationResult(200, "ok", null, "XC Server database sync "
                        + (enabled ? "enabled." : "disabled."), null);
            }
            case "use-dropbox", "use-google-drive" -> {
                DatabaseSyncProvider provider = normalized.equals("use-dropbox")
                        ? DatabaseSyncProvider.DROPBOX : DatabaseSyncProvider.GOOGLE_DRIVE;
                Config config = IPTVBoss.getConfig();
                if (config == null) {
                    return new OperationResult(503, "error", "config_unavailable", "XC Server settings are not loaded.", null);
                }
                server.runAdminMutation(() -> {
                    config.setDatabaseSyncProvider(provider);
                    synchronized (this) {
                        // Following Dropbox or Google Drive also turns XC cloud database sync off.
                        state().cloudSyncEnabled = false;
                        save();
                    }
                });
                return new OperationResult(200, "ok", null, "XC Server now follows "
                        + (provider == DatabaseSyncProvider.DROPBOX ? "Dropbox." : "Google Drive."), null);
            }
            case "sync" -> {
                // Any result other than ACCEPTED is reported as a sync already running.
                XCBackgroundSyncCoordinator.StartResult result = IPTVBoss.tryStartNoGui(NoGuiSyncContext.manualFullSync());
                return result == XCBackgroundSyncCoordinator.StartResult.ACCEPTED
                        ? new OperationResult(202, "accepted", null, "Sync started.", null)
                        : new OperationResult(409, "error", "sync_running", "A sync is already running.", null);
            }
            case "cancel-sync" -> {
                // requestCancellation is false when no sync is active.
                return server.getBackgroundSyncCoordinator().requestCancellation()
                        ? new OperationResult(202, "accepted", null, "Sync cancellation requested.", null)
                        : new OperationResult(409, "error", "sync_not_running", "No sync is running.", null);
            }
            case "reload" -> {
                // 202 means only that the reload was queued, not that it succeeded.
                server.submitAdminReload("xc cloud control reload", () -> IPTVBoss.reloadSettingsAndDatabase(false));
                return new OperationResult(202, "accepted", null, "Reload queued.", null);
            }
            default -> {
                return new OperationResult(403, "error", "admin_required", "Server control requires Server Console authorization.", null);
            }
        }
    }

    // ---------------------------------------------------------------- internals

    /**
     * Streams the body to a file while hashing it, checks size and checksum, then queues the
     * installation. Called with publicationPending already set.
     */
    private UploadResult receiveAndInstall(AuthenticatedClient client, long contentLength, String sha256,
                                           String appVersion, String reason, String type, InputStream body,
                                           Set<String> retainedClientIds) {
        Path incoming;
        String received;
        long size;
        try {
            // The temporary file is created in the revisions folder, so commitRevision's later
            // move stays within that folder.
            incoming = Files.createTempFile(revisionsFolder(), "incoming-", ".zip");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // DigestInputStream hashes the bytes as they are copied, so one pass gives both size
            // and checksum; a failed copy deletes the partial file before rethrowing.
            try (InputStream input = new DigestInputStream(body, digest); OutputStream output = Files.newOutputStream(incoming)) {
                size = input.transferTo(output);
            } catch (IOException e) {
                deleteQuietly(incoming);
                throw e;
            }
            received = HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // Clears the flag the caller set; without this every later publication would be
            // refused.
            endPublication();
            return new UploadResult(500, "error", "upload_failed", "The upload could not be stored: " + e.getMessage(), null, 0L);
        }
        // Checked in order: empty body, length mismatch (skipped when contentLength is negative),
        // then checksum, compared case-insensitively. A missing checksum compares against "" and
        // fails. Example: contentLength 1000 with 998 bytes received gives "The upload was
        // incomplete."
        String rejection = size <= 0 ? "The upload is empty."
                : contentLength >= 0 && size != contentLength ? "The upload was incomplete."
                : !received.equalsIgnoreCase(sha256 == null ? "" : sha256) ? "The upload failed checksum validation." : null;
        if (rejection != null) {
            deleteQuietly(incoming);
            endPublication();
            return new UploadResult(400, "error", "invalid_upload", rejection, null, 0L);
        }
        // The operation exists only once the upload is valid; the reply carries its id for polling
        // and revision 0, since the revision number is known only after the install.
        ObjectNode operation = newOperation(type);
        String operationId = operation.path("operationId").asText();
        server.submitAdminRestore("xc cloud " + type, () -> {
            synchronized (operation) {
                operation.put("status", "running");
            }
            try {
                install(incoming, "xc cloud " + type);
                long revision = commitRevision(incoming, client.clientId(), reason, appVersion, received);
                // Bootstrap recovery only: after the install, every client outside the retained
                // set is unpaired.
                if (retainedClientIds != null) {
                    synchronized (this) {
                        state().clients.removeIf(record -> !retainedClientIds.contains(record.clientId));
                        save();
                    }
                }
                succeed(operation, revision, "Revision " + revision + " is now served.");
            } catch (RuntimeException e) {
                // Does nothing if commitRevision already moved the file.
                deleteQuietly(incoming);
                fail(operation, "The database could not be installed: " + e.getMessage());
            } finally {
                endPublication();
            }
        });
        return new UploadResult(202, "accepted", null, "Upload accepted.", operationId, 0L);
    }

    /** Makes the archive the serving database; a server waiting for its first database is then ready. */
    private void install(Path archive, String reason) {
        // Replaces the serving database from the archive; a server still waiting for its first
        // database then reports READY.
        IPTVBoss.restoreDatabaseArchiveForReservedOperation(archive.toFile(), reason, false, true);
        if (server.isBootstrapPending()) {
            server.setStartupState(XCServerStartupState.READY, "");
        }
    }

    /** Moves the archive to revisions/N.zip and makes N the current revision. */
    private synchronized long commitRevision(Path archive, String clientId, String reason, String appVersion, String sha256) {
        State current = state();
        long revision = current.currentRevision + 1;
        try {
            Files.move(archive, revisionPath(revision), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Could not keep revision " + revision + ": " + e.getMessage(), e);
        }
        RevisionRecord record = new RevisionRecord();
        record.revision = revision;
        record.clientId = clientId;
        record.reason = reason;
        record.sha256 = sha256;
        record.appVersion = appVersion;
        record.createdAt = System.currentTimeMillis();
        // Size is read from the moved file, after it reached its final name.
        record.size = revisionPath(revision).toFile().length();
        current.revisions.add(record);
        current.currentRevision = revision;
        // When the publisher holds the lease, its base revision follows, so its next upload is not
        // stale and it is no longer dirty.
        if (current.lease != null && current.lease.clientId.equals(clientId)) {
            current.lease.baseRevision = revision;
            current.lease.dirty = false;
        }
        save();
        return revision;
    }

    /**
     * Pruning runs only when a new operation is created; queued or running operations are kept
     * whatever their age.
     */
    private ObjectNode newOperation(String type) {
        ObjectNode operation = MAPPER.createObjectNode();
        String operationId = UUID.randomUUID().toString();
        operation.put("operationId", operationId);
        operation.put("type", type);
        operation.put("status", "queued");
        operation.put("createdAt", System.currentTimeMillis());
        operations.put(operationId, operation);
        // Finished operations older than a day are forgotten.
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        for (Iterator<ObjectNode> it = operations.values().iterator(); it.hasNext(); ) {
            ObjectNode old = it.next();
            if (old.path("createdAt").asLong() < cutoff && old.path("status").asText().matches("succeeded|failed")) {
                it.remove();
            }
        }
        return operation;
    }

    private void succeed(ObjectNode operation, long revision, String message) {
        synchronized (operation) {
            operation.put("revision", revision);
            operation.put("message", message);
            operation.put("status", "succeeded");
        }
        log("XC cloud " + operation.path("type").asText() + " succeeded: " + message);
    }

    private void fail(ObjectNode operation, String message) {
        synchronized (operation) {
            operation.put("message", message);
            operation.put("status", "failed");
        }
        log("XC cloud " + operation.path("type").asText() + " failed: " + message);
    }

    /**
     * Synchronized so the cleared flag is seen by the checks that read it under the same lock.
     */
    private synchronized void endPublication() {
        publicationPending = false;
    }

    /**
     * Every caller shown holds this object's lock. An expired record stays stored but reads as
     * null; expiresAt equal to now counts as expired.
     */
    private LeaseRecord activeLease() {
        LeaseRecord lease = state().lease;
        return lease != null && lease.expiresAt > System.currentTimeMillis() ? lease : null;
    }

    private static JsonNode leaseNode(LeaseRecord lease) {
        if (lease == null) {
            return null;
        }
        ObjectNode node = MAPPER.createObjectNode();
        long now = System.currentTimeMillis();
        node.put("leaseId", lease.leaseId);
        node.put("clientId", lease.clientId);
        node.put("ownerType", lease.ownerType);
        node.put("host", lease.host);
        node.put("baseRevision", lease.baseRevision);
        node.put("expiresAt", lease.expiresAt);
        node.put("dirty", lease.dirty);
        // active and expired use the same timestamp, so exactly one of them is true.
        node.put("active", lease.expiresAt > now);
        node.put("expired", lease.expiresAt <= now);
        return node;
    }

    /**
     * A missing file gives a fresh State with a new serverId, written on the first save. A read
     * failure throws and leaves state null, so the next call tries again.
     */
    private synchronized State state() {
        if (state == null) {
            Path file = cloudFolder().resolve("state.json");
            try {
                state = Files.isRegularFile(file) ? MAPPER.readValue(file.toFile(), State.class) : new State();
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the XC cloud state " + file + ": " + e.getMessage(), e);
            }
        }
        return state;
    }

    /**
     * Written to state.json.tmp and then moved atomically, so an interrupted write leaves the
     * previous state.json whole; a file system without atomic moves makes Files.move throw,
     * reported here as IllegalStateException.
     */
    private synchronized void save() {
        Path file = cloudFolder().resolve("state.json");
        try {
            Path temporary = file.resolveSibling("state.json.tmp");
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), state);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save the XC cloud state " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Created on each call, so a removed folder is recreated.
     */
    private static Path cloudFolder() {
        String mainFolder = IPTVBoss.getMainFolder();
        if (mainFolder == null) {
            throw new IllegalStateException("The IPTVBoss data folder is not set.");
        }
        Path folder = Path.of(mainFolder, "xccloud");
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new IllegalStateException("Could not create " + folder + ": " + e.getMessage(), e);
        }
        return folder;
    }

    private static Path revisionsFolder() {
        Path folder = cloudFolder().resolve("revisions");
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new IllegalStateException("Could not create " + folder + ": " + e.getMessage(), e);
        }
        return folder;
    }

    private static Path revisionPath(long revision) {
        return revisionsFolder().resolve(revision + ".zip");
    }

    /**
     * Reads in 128 KiB chunks and gives lower-case hex, the same format receiveAndInstall records.
     */
    private static String hashFile(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, count);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 64 lower-case hex characters of the UTF-8 bytes; tokens, reload keys and pairing codes are
     * stored and compared in this form.
     */
    static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomSecret() {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    }

    /**
     * A failed delete is ignored; the file stays on disk.
     */
    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // Left for the next cleanup.
        }
    }

    private void log(String message) {
        server.getXcLogger().write(message, LogLevel.INFO);
    }
}
