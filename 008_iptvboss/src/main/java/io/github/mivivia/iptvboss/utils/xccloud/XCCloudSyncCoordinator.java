/*
 * Pairs this installation with an XC Server and keeps the local database in step with the
 * revisions the server publishes. It covers bootstrap or confirmed pairing, startup reconciliation
 * by comparing the server revision with the stored one, publishing and pulling backups, editor
 * leases, and a background lease heartbeat. Server work is queued and tracked by an operation ID,
 * which is polled until it succeeds, fails or times out. Pulls download to the temp directory,
 * validate, take a local backup, restore, then record the revision. Shared state lives in the
 * client's stored credential and in the heartbeat executor, which a generation counter guards.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.backup.BackupDiagnostics;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class XCCloudSyncCoordinator {
    /**
     * Outcome of pairing or restoring. paired() is wider than success(): BLOCKED and
     * RESTORE_REQUIRED still count as paired, while CONFIRMATION_REQUIRED and FAILED do not.
     */
    public record LinkResult(
            State state,
            long revision,
            String message,
            JsonNode lease
    ) {
        public enum State { READY, BOOTSTRAP, READ_ONLY, BLOCKED, RESTORE_REQUIRED, CONFIRMATION_REQUIRED, FAILED }
        public boolean success() {
            return state == State.READY || state == State.BOOTSTRAP || state == State.READ_ONLY;
        }
        public boolean paired() {
            return state == State.READY || state == State.BOOTSTRAP || state == State.READ_ONLY
                    || state == State.BLOCKED || state == State.RESTORE_REQUIRED;
        }
        public boolean bootstrap() { return state == State.BOOTSTRAP; }
        public boolean readOnly() { return state == State.READ_ONLY; }
        public boolean restorePending() { return state == State.RESTORE_REQUIRED; }
        public boolean confirmationRequired() { return state == State.CONFIRMATION_REQUIRED; }
        static LinkResult ready(long revision, String message) {
            return new LinkResult(State.READY, revision, message, null);
        }
        static LinkResult bootstrap(long revision, String message) {
            return new LinkResult(State.BOOTSTRAP, revision, message, null);
        }
        static LinkResult readOnly(long revision, String message, JsonNode lease) {
            return new LinkResult(State.READ_ONLY, revision, message, lease);
        }
        static LinkResult blocked(long revision, String message) {
            return new LinkResult(State.BLOCKED, revision, message, null);
        }
        /**
         * Revision is always 0 here, and the caller's message is prefixed to explain that the
         * pairing itself stands.
         */
        static LinkResult restoreRequired(String message) {
            return new LinkResult(State.RESTORE_REQUIRED, 0, "Paired, but the server database still needs to be restored: " + message, null);
        }
        /**
         * Returned by link before any pairing request is sent, so the caller can ask the user and
         * then call link again with confirmation set.
         */
        static LinkResult needsConfirmation() {
            return new LinkResult(State.CONFIRMATION_REQUIRED, 0, "Pairing will replace this installation's current database.", null);
        }
        static LinkResult failure(String message) {
            return new LinkResult(State.FAILED, 0, message, null);
        }
    }

    /**
     * success only means the local pairing was removed; serverRevoked tells whether the server
     * also dropped it.
     */
    public record UnpairResult(boolean success, boolean serverRevoked, String message) {
        static UnpairResult success(boolean serverRevoked, String message) {
            return new UnpairResult(true, serverRevoked, message);
        }
        static UnpairResult failure(String message) {
            return new UnpairResult(false, false, message);
        }
    }

    /**
     * recovery is filled only for BOOTSTRAP_RECOVERY_REQUIRED, where it holds the raw status body.
     * lease is filled only for LOCKED.
     */
    public record StartupResult(
            State state,
            long serverRevision,
            String message,
            JsonNode lease,
            JsonNode recovery
    ) {
        /**
         * Leaves recovery null; every factory below sets it explicitly.
         */
        public StartupResult(State state, long serverRevision, String message, JsonNode lease) {
            this(state, serverRevision, message, lease, null);
        }

        public enum State {
            READY,
            SKIPPED,
            OFFLINE,
            BLOCKED,
            LOCKED,
            DIVERGED,
            SYNC_RUNNING,
            BOOTSTRAP_RECOVERY_REQUIRED
        }

        static StartupResult ready(long revision) {
            return new StartupResult(State.READY, revision, "XC cloud database is current.", null, null);
        }

        static StartupResult skipped(String message) {
            return new StartupResult(State.SKIPPED, 0, message, null, null);
        }

        static StartupResult offline(String message) {
            return new StartupResult(State.OFFLINE, 0, message, null, null);
        }

        static StartupResult blocked(String message) {
            return new StartupResult(State.BLOCKED, 0, message, null, null);
        }

        static StartupResult locked(String message, JsonNode lease) {
            return new StartupResult(State.LOCKED, 0, message, lease, null);
        }

        static StartupResult diverged(long revision, String message) {
            return new StartupResult(State.DIVERGED, revision, message, null, null);
        }

        static StartupResult syncRunning(long revision) {
            return new StartupResult(State.SYNC_RUNNING, revision,
                    "Server Sync is running. IPTVBoss will open in read-only mode.", null, null);
        }

        static StartupResult bootstrapRecoveryRequired(long revision, JsonNode recovery) {
            return new StartupResult(State.BOOTSTRAP_RECOVERY_REQUIRED, revision,
                    "XC Server has retained this pairing but is awaiting database bootstrap.", null, recovery);
        }
    }

    public record FreshResetResult(boolean success, String message) {
        static FreshResetResult success(String message) { return new FreshResetResult(true, message); }
        static FreshResetResult failure(String message) { return new FreshResetResult(false, message); }
    }

    /**
     * skipped has success false, so callers must check skipped to tell "not configured" apart from
     * a real failure.
     */
    public record PushResult(boolean success, boolean skipped, long revision, String message) {
        static PushResult success(long revision, String message) {
            return new PushResult(true, false, revision, message);
        }
        static PushResult failure(String message) {
            return new PushResult(false, false, 0, message);
        }
        static PushResult skipped(String message) {
            return new PushResult(false, true, 0, message);
        }
    }

    public record PullResult(boolean success, long revision, String message) {
        static PullResult success(long revision, String message) {
            return new PullResult(true, revision, message);
        }
        static PullResult failure(String message) {
            return new PullResult(false, 0, message);
        }
    }

    /**
     * errorCode comes from the server's "error" field. The three-argument constructor sets it to
     * an empty string, so such results are never retryable.
     */
    public record LeaseAcquireResult(
            boolean success,
            String message,
            JsonNode lease,
            String errorCode
    ) {
        public LeaseAcquireResult(boolean success, String message, JsonNode lease) {
            this(success, message, lease, "");
        }

        /**
         * Only these four codes count. synchronizeAtStartup retries on them, and only when no
         * active lease is reported.
         */
        boolean retryable() {
            return "publication_pending".equals(errorCode) || "stale_revision".equals(errorCode)
                    || "server_busy".equals(errorCode) || "operation_in_progress".equals(errorCode);
        }

        static LeaseAcquireResult success(JsonNode lease) {
            return new LeaseAcquireResult(true, "Editor lease acquired.", lease);
        }
        static LeaseAcquireResult failure(String message, JsonNode lease) {
            return new LeaseAcquireResult(false, message, lease);
        }
    }

    public record ResumeResult(boolean success, String message) {
        static ResumeResult success(String message) { return new ResumeResult(true, message); }
        static ResumeResult failure(String message) { return new ResumeResult(false, message); }
    }

    /**
     * Internal result of polling a server operation. revision is 0 on failure.
     */
    private record OperationWaitResult(boolean success, long revision, String message) {
        static OperationWaitResult success(long revision, String message) {
            return new OperationWaitResult(true, revision, message);
        }
        static OperationWaitResult failure(String message) {
            return new OperationWaitResult(false, 0, message);
        }
    }

    /**
     * Poll every 500 ms for up to 20 minutes, which is at most about 2400 polls, fewer when each
     * request is slow.
     */
    private static final long OPERATION_POLL_MILLIS = 500L;
    private static final long OPERATION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(20L);

    private final XCCloudClient client;
    /**
     * Replaced on each startHeartbeat. Read and written only inside the synchronized start and
     * stop methods and the synchronized block of each tick.
     */
    private ScheduledExecutorService heartbeat;
    /**
     * Bumped by every start and stop. A tick captures its own value and drops its result if the
     * counter has moved since.
     */
    private long heartbeatGeneration;

    public XCCloudSyncCoordinator() {
        this(new XCCloudClient());
    }

    /**
     * Package-private so a different client can be supplied.
     */
    XCCloudSyncCoordinator(XCCloudClient client) {
        this.client = client;
    }

    /**
     * All four must hold: a config exists, XC is the sync provider, cloud sync is enabled, and a
     * credential is stored.
     */
    public boolean isConfigured() {
        return IPTVBoss.getConfig() != null
                && IPTVBoss.getConfig().isXcDatabaseSyncProvider()
                && IPTVBoss.getConfig().isXcCloudSyncEnabled()
                && client.credential().isPresent();
    }

    /**
     * Defaults to unconfirmed, so a non-bootstrap server yields CONFIRMATION_REQUIRED instead of
     * pairing.
     */
    public LinkResult link(String serverUrl, String pairingCode, String clientName) {
        return link(serverUrl, pairingCode, clientName, false);
    }

    /**
     * Refuses when already paired, then discovers the server, checks the protocol and the Pro
     * rule, and pairs. A bootstrap-pending server receives this installation's database as its
     * first revision. Otherwise the server's current database is restored over the local one.
     */
    public LinkResult link(
            String serverUrl,
            String pairingCode,
            String clientName,
            boolean confirmedDatabaseReplace
    ) {
        try {
            if (client.credential().isPresent()) {
                return LinkResult.failure("Unlink this installation from its current XC Server before pairing again.");
            }
            XCCloudClient.ApiResponse discovery = client.discover(serverUrl);
            if (!discovery.success()) {
                return LinkResult.failure(discovery.message());
            }
            // Only protocol version "1.0" is accepted; a missing field reads as empty text and
            // fails here.
            if (!"1.0".equals(discovery.body().path("protocolVersion").asText())) {
                return LinkResult.failure("This IPTVBoss build is not compatible with the XC Server cloud-sync protocol.");
            }
            boolean bootstrap = discovery.body().path("bootstrapPending").asBoolean(false);
            boolean proMember = IPTVBoss.getBossAuthorization() != null
                    && IPTVBoss.getBossAuthorization().isProMember();
            if (!pairingAllowed(bootstrap, proMember)) {
                return LinkResult.failure("IPTVBoss Pro is required to bootstrap a new XC Server. "
                        + "Non-Pro installations can link after the server has been bootstrapped.");
            }
            // The non-bootstrap path ends by replacing the local database, so the user's
            // confirmation is required before the pair request is sent.
            if (!bootstrap && !confirmedDatabaseReplace) {
                return LinkResult.needsConfirmation();
            }
            XCCloudClient.ApiResponse pairing = client.pair(serverUrl, pairingCode, clientName);
            if (!pairing.success()) {
                return LinkResult.failure(pairing.message());
            }
            if (bootstrap) {
                // Set before the upload so the bootstrap upload builds on the revision the server
                // reported.
                client.setAuthoritativeBaseRevision(bootstrapBaseRevision(discovery.body(), pairing.body()));
                File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                XCCloudClient.ApiResponse upload = client.upload(backup.toPath(), "bootstrap-link");
                if (!upload.success()) {
                    // Revoke and unlink so a failed bootstrap upload leaves no stored credential
                    // behind.
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(upload.message());
                }
                OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
                if (!operation.success()) {
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(operation.message());
                }
                // Config switches to XC sync only after the server has promoted the bootstrap
                // upload.
                IPTVBoss.getConfig().setServerUrl(serverUrl);
                IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
                IPTVBoss.getConfig().setDbBackupEnabled(true);
                IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
                client.markRevisionRestored(operation.revision());
                return LinkResult.bootstrap(operation.revision(),
                        "Bootstrap link completed.");
            }
            return restoreCurrentServerDatabase();
        } catch (Exception failure) {
            return client.credential().isPresent()
                    ? LinkResult.restoreRequired(safeMessage(failure))
                    : LinkResult.failure(safeMessage(failure));
        }
    }

    /**
     * Only a bootstrap-pending server without Pro is refused: (true, false) gives false, and every
     * other pair gives true.
     */
    static boolean pairingAllowed(boolean bootstrapPending, boolean proMember) {
        return !bootstrapPending || proMember;
    }

    /**
     * Prefers the pairing response and falls back to discovery, then 0. Pairing {currentRevision:
     * 7} gives 7; no field there but discovery 5 gives 5; neither gives 0.
     */
    static long bootstrapBaseRevision(JsonNode discovery, JsonNode pairing) {
        return pairing.path("currentRevision").asLong(discovery.path("currentRevision").asLong(0L));
    }

    /**
     * Revocation errors are swallowed so the local unlink always runs.
     */
    private void rollbackFailedBootstrapPairing() {
        try { client.revokeSelf(); }
        catch (Exception ignored) { }
        client.unlink();
    }

    /**
     * Asks the server to snapshot its current database, waits for it, and pulls that revision.
     * Every failure after pairing maps to RESTORE_REQUIRED. When sync is not yet configured, this
     * stops at READY without taking a lease.
     */
    public LinkResult restoreCurrentServerDatabase() {
        try {
            if (client.credential().isEmpty()) {
                return LinkResult.failure("Pair this installation before downloading the server database.");
            }
            XCCloudClient.ApiResponse queued = client.createCurrentSnapshot();
            if (!queued.success()) {
                return LinkResult.restoreRequired(queued.message());
            }
            OperationWaitResult operation = waitForOperation(queued.body().path("operationId").asText());
            if (!operation.success()) {
                return LinkResult.restoreRequired(operation.message());
            }
            PullResult pull = pullRevision(operation.revision());
            if (!pull.success()) {
                return LinkResult.restoreRequired(pull.message());
            }
            if (!isConfigured()) {
                return LinkResult.ready(operation.revision(),
                        "Paired and restored the current XC Server database.");
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                // Another holder's active lease means this client can open read-only; any other
                // lease failure is BLOCKED.
                return hasActiveLease(lease.lease())
                        ? LinkResult.readOnly(operation.revision(), lease.message(), lease.lease())
                        : LinkResult.blocked(operation.revision(), lease.message());
            }
            startHeartbeat();
            return LinkResult.ready(operation.revision(),
                    "Paired, restored the current XC Server database, and acquired editing.");
        } catch (Exception failure) {
            return LinkResult.restoreRequired(safeMessage(failure));
        }
    }

    public StartupResult synchronizeAtStartup(boolean forceTakeover) {
        return synchronizeAtStartup(forceTakeover, 0);
    }

    /**
     * The order matters: finish any pending shutdown publication, read status, refuse the special
     * server states, refresh the snapshot, restore or compare revisions, take the lease, handle a
     * console takeover, then publish offline edits.
     */
    private StartupResult synchronizeAtStartup(boolean forceTakeover, int attempt) {
        if (!isConfigured()) {
            return StartupResult.skipped("XC Server cloud sync is not configured.");
        }
        XCCloudClientCredential credential = client.credential().orElseThrow();
        // A recorded shutdown publication that did not end SUCCEEDED is completed first. The
        // credential is re-read afterwards because the push updates it.
        if (credential.shutdownPublication != null
                && !"SUCCEEDED".equals(credential.shutdownPublication.outcome)) {
            PushResult pending = pushBackupForShutdown(Path.of(credential.shutdownPublication.archivePath));
            if (!pending.success()) {
                return StartupResult.blocked(pending.message());
            }
            credential = client.credential().orElseThrow();
        }
        XCCloudClient.ApiResponse status = client.status();
        if (!status.success()) {
            // Offline mode is allowed only in the GUI and only when nothing is left to reconcile;
            // a pending restore or publication needs the server, so it blocks.
            if (!credential.restorePending && credential.shutdownPublication == null) {
                return IPTVBoss.isUsingGUI()
                        ? StartupResult.offline(status.message())
                        : StartupResult.blocked(status.message());
            }
            return StartupResult.blocked(status.message());
        }
        long serverRevision = status.body().path("currentRevision").asLong();
        // For example, server revision 0 with a stored revision of 12 means the server has lost
        // the history this client followed.
        boolean missingLineage = serverRevision == 0L && credential.lastKnownRevision > 0L;
        if (status.body().path("bootstrapPending").asBoolean(false)) {
            return StartupResult.bootstrapRecoveryRequired(serverRevision, status.body());
        }
        // Blocks only when the field is present and false; a status without the field passes.
        if (status.body().has("cloudSyncEnabled")
                && !status.body().path("cloudSyncEnabled").asBoolean(false)) {
            return StartupResult.blocked("XC Server global database sync is disabled. "
                    + "Enable it in the XC Server Dashboard.");
        }
        if (status.body().path("syncRunning").asBoolean(false)) {
            return StartupResult.syncRunning(serverRevision);
        }
        // With no active lease, a fresh snapshot is made, and its revision replaces the one from
        // status.
        if (!hasActiveLease(status.body().path("lease"))) {
            OperationWaitResult snapshot = prepareCurrentSnapshot();
            if (!snapshot.success()) {
                return StartupResult.blocked(snapshot.message());
            }
            serverRevision = snapshot.revision();
        }
        // Computed from the lease in status, before this client's own acquire changes it.
        boolean takingOverConsole = forceTakeover
                && "console".equalsIgnoreCase(status.body().path("lease").path("ownerType").asText());
        // A pending restore is pulled even when lineage is missing; the missing-lineage check
        // applies only when no restore is pending.
        if (credential.restorePending) {
            PullResult restored = pullRevision(serverRevision);
            if (!restored.success()) {
                return StartupResult.blocked(restored.message());
            }
            credential = client.credential().orElseThrow();
        } else if (missingLineage) {
            return StartupResult.diverged(serverRevision,
                    "The server's backup lineage was missing. Choose Keep Server to adopt its current database.");
        }
        // Offline edits plus any server change diverge. Server 10 versus stored 8 pulls; server 8
        // versus stored 10 diverges. Equal revisions do nothing, and offline edits at an equal
        // revision are published further down.
        if (credential.offlineDirty && serverRevision != credential.lastKnownRevision) {
            return StartupResult.diverged(serverRevision,
                    "Both the local database and XC Server changed while this client was offline.");
        } else if (serverRevision > credential.lastKnownRevision) {
            PullResult pull = pullRevision(serverRevision);
            if (!pull.success()) {
                return StartupResult.blocked(pull.message());
            }
        } else if (serverRevision < credential.lastKnownRevision) {
            return StartupResult.diverged(serverRevision,
                    "The local XC backup is ahead of the server backup.");
        }
        LeaseAcquireResult lease = acquireLease(forceTakeover);
        if (!lease.success()) {
            // Re-runs the whole startup sequence, including status and snapshot, with no delay: up
            // to four calls in all (attempts 0 to 3).
            if (lease.retryable() && !hasActiveLease(lease.lease()) && attempt < 3) {
                return synchronizeAtStartup(forceTakeover, attempt + 1);
            }
            return hasActiveLease(lease.lease())
                    ? StartupResult.locked(lease.message(), lease.lease())
                    : StartupResult.blocked(lease.message());
        }
        if (takingOverConsole) {
            // The console may have published past what was just pulled, so the lease's
            // baseRevision, defaulting to serverRevision, decides whether another pull is needed.
            long handoffRevision = lease.lease().path("baseRevision").asLong(serverRevision);
            XCCloudClientCredential refreshedCredential = client.credential().orElseThrow();
            if (handoffRevision > refreshedCredential.lastKnownRevision) {
                PullResult pull = pullRevision(handoffRevision);
                if (!pull.success()) {
                    // Gives up the lease that was just acquired before reporting that the database
                    // could not be brought current.
                    releaseLease();
                    return StartupResult.blocked("Server Console takeover succeeded, but the latest database "
                            + "could not be restored: " + pull.message());
                }
            }
            credential = client.credential().orElseThrow();
            serverRevision = handoffRevision;
        }
        // Local edits made while offline are published now; pushBackup starts the heartbeat
        // itself, and READY reports the newly published revision.
        if (credential.offlineDirty) {
            try {
                File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                PushResult push = pushBackup(backup.toPath(), "offline-recovery");
                if (!push.success()) {
                    return StartupResult.blocked(push.message());
                }
                return StartupResult.ready(push.revision());
            } catch (Exception failure) {
                return StartupResult.blocked("Could not publish offline database changes: " + safeMessage(failure));
            }
        }
        startHeartbeat();
        return StartupResult.ready(serverRevision);
    }

    /**
     * The server must accept enable-sync before the config flags are set; the flags make
     * isConfigured true for the startup pass that follows.
     */
    public StartupResult enableSyncAndSynchronize() {
        if (client.credential().isEmpty()) {
            return StartupResult.blocked("Pair this installation before enabling XC Server database sync.");
        }
        XCCloudClient.ApiResponse activation = client.control("enable-sync");
        if (!activation.success()) {
            return StartupResult.blocked("XC Server database sync could not be enabled: "
                    + activation.message());
        }
        IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
        IPTVBoss.getConfig().setDbBackupEnabled(true);
        IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
        return synchronizeAtStartup(false);
    }

    /**
     * Re-bootstraps the server from this installation's database while keeping the listed clients
     * paired. This client's own ID must be in the set, and a null set is refused. Any non-READY
     * startup result afterwards is wrapped as BLOCKED.
     */
    public StartupResult recoverBootstrap(Set<String> retainedClientIds) {
        try {
            XCCloudClientCredential credential = client.credential().orElseThrow();
            if (retainedClientIds == null || !retainedClientIds.contains(credential.clientId)) {
                return StartupResult.blocked("The recovering GUI must remain paired.");
            }
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            XCCloudClient.ApiResponse upload = client.recoverBootstrap(backup.toPath(), retainedClientIds);
            if (!upload.success()) {
                return StartupResult.blocked(upload.message());
            }
            OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
            if (!operation.success()) {
                return StartupResult.blocked(operation.message());
            }
            client.markRevisionRestored(operation.revision());
            IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
            IPTVBoss.getConfig().setDbBackupEnabled(true);
            IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
            StartupResult synchronizedResult = synchronizeAtStartup(false);
            return synchronizedResult.state() == StartupResult.State.READY
                    ? synchronizedResult
                    : StartupResult.blocked("Server bootstrap completed, but editing could not resume: "
                    + synchronizedResult.message());
        } catch (Exception failure) {
            return StartupResult.blocked("XC Server bootstrap recovery failed: "
                    + safeMessage(failure));
        }
    }

    public FreshResetResult resetAndUnpair(String confirmation) {
        try {
            // Stopped first so no renewal runs during the reset.
            stopHeartbeat();
            XCCloudClient.ApiResponse response = client.resetBootstrapTrust(confirmation);
            if (!response.success()) return FreshResetResult.failure(response.message());
            // The local pairing is removed only after the server accepted the reset confirmation.
            client.unlink();
            if (IPTVBoss.getConfig() != null) {
                IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
            }
            IPTVBoss.clearGuiBackupDirty();
            return FreshResetResult.success(response.message());
        } catch (Exception failure) {
            return FreshResetResult.failure("XC Server trust reset failed: " + safeMessage(failure));
        }
    }

    /**
     * True when a restore or a shutdown publication is recorded, whatever its outcome; false when
     * unpaired.
     */
    public boolean hasPendingReconciliation() {
        return client.credential()
                .map(credential -> credential.restorePending || credential.shutdownPublication != null)
                .orElse(false);
    }

    /**
     * Publishes a shutdown backup using a recorded attempt whose outcome can be SUCCEEDED,
     * UNKNOWN, FAILED or ACCEPTED. The backup argument is used only when no attempt is recorded
     * yet. Elapsed time is logged on every exit, including exceptions.
     */
    public PushResult pushBackupForShutdown(Path backup) {
        long started = System.nanoTime();
        try {
            if (!isConfigured()) {
                return PushResult.failure("XC Server cloud sync is not configured.");
            }
            XCCloudClientCredential credential = client.credential().orElseThrow();
            XCCloudClientCredential.ShutdownPublication attempt = credential.shutdownPublication;
            if (attempt == null) {
                if (credential.restorePending) {
                    return PushResult.failure("Restore the pending server database before publishing.");
                }
                attempt = client.prepareShutdownPublication(backup);
            }
            // A recorded success is reported again without any upload.
            if ("SUCCEEDED".equals(attempt.outcome)) {
                stopHeartbeat();
                return PushResult.success(attempt.revision, "Database backup published.");
            }
            // UNKNOWN means an upload was sent but its result never reached this client.
            // Re-uploading could publish twice, so only the server's revision list is checked.
            if ("UNKNOWN".equals(attempt.outcome)) {
                XCCloudClient.ApiResponse status = client.status();
                // Look for a revision this client already published for the same request before re-uploading
                if (status.success() && !attempt.requestId.isBlank()) {
                    for (JsonNode revision : status.body().path("revisions")) {
                        // Needs all three: reason gui-shutdown-plus-requestId, this client's ID,
                        // and a revision above the base. With base 9, a matching revision 10
                        // counts as confirmed.
                        if ((("gui-shutdown-" + attempt.requestId).equals(revision.path("reason").asText()))
                                && credential.clientId.equals(revision.path("clientId").asText())
                                && revision.path("revision").asLong() > attempt.baseRevision) {
                            long published = revision.path("revision").asLong();
                            client.recordShutdownPublication("SUCCEEDED", "", published);
                            stopHeartbeat();
                            return PushResult.success(published, "Database backup publication confirmed.");
                        }
                    }
                }
                return PushResult.failure("The previous upload outcome is unknown. No duplicate upload was sent. "
                        + (status.success()
                                ? "Server revision: " + status.body().path("currentRevision").asLong()
                                + ". Retry later or exit with the local backup and resolve the pairing on startup."
                                : status.message()));
            }
            // A blank operation ID means no upload was accepted yet, either because the attempt is
            // fresh or because it was marked FAILED.
            if (attempt.operationId.isBlank()) {
                // The archive was built on the recorded base revision; if the stored revision has
                // moved since, publishing it would overwrite newer server state.
                if (credential.lastKnownRevision != attempt.baseRevision) {
                    return PushResult.failure("The database base changed; the retained backup cannot be republished safely.");
                }
                LeaseAcquireResult lease = reacquireLeaseForShutdown();
                if (!lease.success()) {
                    return PushResult.failure(lease.message());
                }
                IPTVBoss.sendMessageToProgressWait("Uploading backup");
                // Marked UNKNOWN before sending, so a crash or lost response later takes the
                // duplicate-check path instead of a blind re-upload.
                client.recordShutdownPublication("UNKNOWN", "", 0);
                XCCloudClient.ApiResponse upload = client.upload(Path.of(attempt.archivePath),
                        "gui-shutdown-" + attempt.requestId);
                if (!upload.success()) {
                    // Client errors other than 408 are final and marked FAILED, so the next
                    // attempt uploads again. Server errors, timeouts and transport failures stay
                    // UNKNOWN.
                    if (upload.statusCode() >= 400
                            && upload.statusCode() < 500 && upload.statusCode() != 408) {
                        client.recordShutdownPublication("FAILED", "", 0);
                    }
                    return PushResult.failure(upload.message());
                }
                String operationId = upload.body().path("operationId").asText();
                if (operationId.isBlank()) {
                    return PushResult.failure("XC Server accepted the upload without an operation ID.");
                }
                client.recordShutdownPublication("ACCEPTED", operationId, 0);
                // Re-read so attempt carries the operation ID that was just recorded.
                attempt = client.credential().orElseThrow().shutdownPublication;
            }
            // Also reached directly when an earlier run recorded ACCEPTED with an operation ID;
            // the wait then resumes without uploading.
            IPTVBoss.sendMessageToProgressWait("Waiting for XC Server");
            OperationWaitResult operation = waitForOperation(attempt.operationId);
            if (!operation.success()) {
                return PushResult.failure(operation.message());
            }
            // Completion must produce a revision newer than the base; for example, base 9 reported
            // as 9 fails.
            if (operation.revision() <= attempt.baseRevision) {
                return PushResult.failure("XC Server reported completion without a newer published revision.");
            }
            client.recordShutdownPublication("SUCCEEDED", attempt.operationId, operation.revision());
            stopHeartbeat();
            return PushResult.success(operation.revision(), operation.message());
        } catch (Exception failure) {
            return PushResult.failure(safeMessage(failure));
        } finally {
            log("XC shutdown publication elapsedMs="
                    + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        }
    }

    /**
     * Refuses while a restore or shutdown publication is pending, ensures a lease, uploads, waits,
     * then restores the revision the server produced. It then re-takes the lease, falling back to
     * a full startup sync if that fails.
     */
    public PushResult pushBackup(Path backup, String reason) {
        if (!isConfigured()) {
            return PushResult.skipped("XC Server cloud sync is not configured.");
        }
        XCCloudClientCredential credential = client.credential().orElseThrow();
        if (credential.restorePending || credential.shutdownPublication != null) {
            return PushResult.failure("A published server database still needs to be restored. "
                    + "Reopen the desktop to synchronize before uploading again.");
        }
        // An expiry time equal to now already counts as expired.
        if (credential.leaseId == null || credential.leaseId.isBlank()
                || credential.leaseExpiresAt <= System.currentTimeMillis()) {
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return PushResult.failure(lease.message());
            }
        }
        XCCloudClient.ApiResponse upload = client.upload(backup, reason);
        if (!upload.success()) {
            return PushResult.failure(upload.message());
        }
        OperationWaitResult operation =
                waitForOperation(upload.body().path("operationId").asText());
        if (!operation.success()) {
            return PushResult.failure(operation.message());
        }
        // The server's resulting revision is pulled back so the local database matches what was
        // published.
        PullResult merged = pullRevision(operation.revision());
        if (!merged.success()) {
            return PushResult.failure("Backup was published, but the merged server database could not "
                    + "be restored: " + merged.message());
        }
        LeaseAcquireResult lease = acquireLease(false);
        if (!lease.success()) {
            // If the lease cannot be re-taken directly, a full startup pass, which may pull, lock
            // or diverge, decides whether editing resumes.
            StartupResult resumed = synchronizeAtStartup(false);
            if (resumed.state() != StartupResult.State.READY) {
                return PushResult.failure("Backup was published, but editing could not resume: "
                        + resumed.message());
            }
        }
        startHeartbeat();
        return PushResult.success(operation.revision(), operation.message());
    }

    /**
     * A fresh server snapshot is made first, so the pull gets the current state rather than the
     * last stored revision.
     */
    public PullResult pullLatest() {
        OperationWaitResult snapshot = prepareCurrentSnapshot();
        return snapshot.success()
                ? pullRevision(snapshot.revision())
                : PullResult.failure(snapshot.message());
    }

    private OperationWaitResult prepareCurrentSnapshot() {
        XCCloudClient.ApiResponse snapshot = client.createCurrentSnapshot();
        return snapshot.success()
                ? waitForOperation(snapshot.body().path("operationId").asText())
                : OperationWaitResult.failure(snapshot.message());
    }

    /**
     * Takes a local backup before the pull overwrites local edits made under the lost lease. The
     * lease is taken only after the latest database is in place.
     */
    public ResumeResult resumeAfterLeaseLoss() {
        try {
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            PullResult pull = pullLatest();
            if (!pull.success()) return ResumeResult.failure(pull.message());
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) return ResumeResult.failure(lease.message());
            client.markRevisionRestored(pull.revision());
            startHeartbeat();
            return ResumeResult.success("Reloaded the latest XC Server database and resumed editing.");
        } catch (Exception failure) {
            return ResumeResult.failure("Could not resume XC editing: " + safeMessage(failure));
        }
    }

    /**
     * Same as resumeAfterLeaseLoss but without the extra local backup up front; pullRevision still
     * backs up before restoring.
     */
    public ResumeResult resumeAfterServerSync() {
        try {
            PullResult pull = pullLatest();
            if (!pull.success()) {
                return ResumeResult.failure(pull.message());
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return ResumeResult.failure(lease.message());
            }
            client.markRevisionRestored(pull.revision());
            startHeartbeat();
            return ResumeResult.success(
                    "Server Sync finished. Reloaded the latest database and resumed editing.");
        } catch (Exception failure) {
            return ResumeResult.failure("Could not resume editing after Server Sync: "
                    + safeMessage(failure));
        }
    }

    /**
     * Treats the server's current revision as the base and forces the lease, so the local database
     * is published over whatever the server holds.
     */
    public PushResult forcePushCurrentDatabase() {
        XCCloudClient.ApiResponse status = client.status();
        if (!status.success()) return PushResult.failure(status.message());
        long serverRevision = status.body().path("currentRevision").asLong();
        client.setAuthoritativeBaseRevision(serverRevision);
        LeaseAcquireResult lease = acquireLease(true);
        if (!lease.success()) return PushResult.failure(lease.message());
        try {
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            return pushBackup(backup.toPath(), "force-push-local");
        } catch (Exception failure) {
            return PushResult.failure(safeMessage(failure));
        }
    }

    /**
     * Revision 0 or below means the server has nothing to restore. The order is download,
     * validate, local backup, restore, then record the revision, so a bad archive is rejected
     * before anything local changes.
     */
    public PullResult pullRevision(long revision) {
        if (revision <= 0L) {
            return PullResult.failure("XC Server does not have an authoritative database backup.");
        }
        // Named per revision in the temp directory; the file is deleted only when a step fails.
        Path downloaded = Path.of(IPTVBoss.getTempDirectory(),
                "IPTVBoss-xc-cloud-" + revision + ".h2.zip");
        try {
            XCCloudClient.ApiResponse download = client.download(revision, downloaded);
            if (!download.success()) {
                return PullResult.failure(download.message());
            }
            IPTVBoss.getDatabaseBackuper().validateRestoreArchive(downloaded.toFile());
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            IPTVBoss.restoreDatabaseArchive(downloaded.toFile(),
                    "xc cloud database pull", true);
            client.markRevisionRestored(revision);
            return PullResult.success(revision,
                    "Restored XC Server backup " + revision + ".");
        } catch (Exception failure) {
            try { Files.deleteIfExists(downloaded); } catch (Exception ignored) { }
            return PullResult.failure("XC database restore failed: " + safeMessage(failure));
        }
    }

    /**
     * Identifies the owner as gui or nogui plus the host name. The lease node is read even on
     * failure so callers can tell whether someone else holds it.
     */
    public LeaseAcquireResult acquireLease(boolean force) {
        XCCloudClient.ApiResponse response = client.acquireLease(
                force,
                IPTVBoss.isUsingGUI() ? "gui" : "nogui",
                getLocalHost());
        JsonNode lease = response.body().path("lease");
        return response.success()
                ? LeaseAcquireResult.success(lease)
                : new LeaseAcquireResult(false, response.message(), lease,
                response.body().path("error").asText());
    }

    public LeaseAcquireResult reacquireLeaseForShutdown() {
        // A stored, unexpired lease is reused: only the heartbeat restarts, and the result carries
        // a null lease.
        if (client.credential()
                .map(credential -> credential.leaseId != null
                        && !credential.leaseId.isBlank()
                        && credential.leaseExpiresAt > System.currentTimeMillis())
                .orElse(false)) {
            startHeartbeat();
            return new LeaseAcquireResult(true, "Editor lease already active.", null);
        }
        LeaseAcquireResult lease = acquireLease(false);
        if (lease.success()) startHeartbeat();
        return lease;
    }

    public void releaseLease() {
        // Stopped first so no renewal is scheduled against a lease being released; release errors
        // are only logged.
        stopHeartbeat();
        try {
            client.releaseLease();
        } catch (Exception failure) {
            log("Failed to release XC cloud editor lease: " + safeMessage(failure));
        }
    }

    /**
     * Takes a local backup and switches the provider to NONE before unpairing, so the installation
     * continues on its own database.
     */
    public UnpairResult unlinkForLocalRecovery() {
        try {
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
            IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
            return unpair();
        } catch (Exception failure) {
            return UnpairResult.failure(safeMessage(failure));
        }
    }

    /**
     * Server-side revocation is best effort, but local unlink failure is reported as failure.
     * revocation stays null if revokeSelf throws; releaseLease catches its own errors.
     */
    public UnpairResult unpair() {
        stopHeartbeat();
        XCCloudClient.ApiResponse revocation = null;
        try {
            releaseLease();
            revocation = client.revokeSelf();
        } catch (Exception failure) {
            log("Failed to revoke XC cloud client before local unpair: " + safeMessage(failure));
        }
        try {
            client.unlink();
        } catch (Exception failure) {
            return UnpairResult.failure("The local XC Server pairing could not be removed: "
                    + safeMessage(failure));
        }
        // A 401 counts as revoked along with success.
        boolean serverRevoked = revocation != null
                && (revocation.success() || revocation.statusCode() == 401);
        if (serverRevoked) {
            return UnpairResult.success(true,
                    "This installation was unpaired from XC Server.");
        }
        String serverMessage = revocation == null || revocation.message().isBlank()
                ? "XC Server could not be contacted."
                : revocation.message();
        return UnpairResult.success(false,
                "This installation was unpaired locally. " + serverMessage
                        + " Its old server-side pairing may remain until XC Server is reachable.");
    }

    public XCCloudClient getClient() {
        return client;
    }

    /**
     * Records a diagnostics phase for every wait; outcome stays "failed" if polling throws.
     */
    private OperationWaitResult waitForOperation(String operationId) {
        long started = System.nanoTime();
        String outcome = "failed";
        try {
            OperationWaitResult result = pollOperation(operationId);
            outcome = result.success() ? "succeeded" : "failed";
            return result;
        } finally {
            BackupDiagnostics.phase("server-operation-wait", started, 0L, operationId, outcome);
        }
    }

    /**
     * Any unsuccessful request ends the wait at once, with no retry. Only the statuses "succeeded"
     * and "failed" end it normally; any other status keeps polling until the deadline.
     */
    private OperationWaitResult pollOperation(String operationId) {
        if (operationId == null || operationId.isBlank()) {
            return OperationWaitResult.failure("XC Server did not return an operation ID.");
        }
        long deadline = System.currentTimeMillis() + OPERATION_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            XCCloudClient.ApiResponse response = client.operation(operationId);
            if (!response.success()) {
                return OperationWaitResult.failure(response.message());
            }
            String status = response.body().path("status").asText();
            if ("succeeded".equals(status)) {
                return OperationWaitResult.success(
                        response.body().path("revision").asLong(),
                        response.body().path("message").asText("XC operation completed."));
            }
            if ("failed".equals(status)) {
                // A failed operation that belongs to the pending shutdown publication is recorded
                // as FAILED with an empty operation ID, so the next shutdown attempt uploads
                // afresh.
                XCCloudClientCredential.ShutdownPublication pending = client.credential()
                        .map(credential -> credential.shutdownPublication)
                        .orElse(null);
                if (pending != null && operationId.equals(pending.operationId)) {
                    client.recordShutdownPublication("FAILED", "", 0);
                }
                return OperationWaitResult.failure(
                        response.body().path("message").asText("XC operation failed."));
            }
            try {
                Thread.sleep(OPERATION_POLL_MILLIS);
            } catch (InterruptedException failure) {
                // Restores the interrupt flag so the caller's thread still sees the interrupt.
                Thread.currentThread().interrupt();
                return OperationWaitResult.failure("XC operation wait was interrupted.");
            }
        }
        return OperationWaitResult.failure("Timed out waiting for XC Server to promote the database.");
    }

    /**
     * Renews every 30 seconds after a 30-second delay on a daemon thread, so it never keeps the
     * process alive. The renew call runs outside the lock, so a slow request does not block start
     * or stop.
     */
    private synchronized void startHeartbeat() {
        stopHeartbeat();
        long generation = ++heartbeatGeneration;
        heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-cloud-lease-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        heartbeat.scheduleAtFixedRate(() -> {
            XCCloudClient.ApiResponse response = client.renewLease(IPTVBoss.isGuiBackupDirty());
            synchronized (this) {
                // A newer start or stop has replaced this heartbeat; ignore its result
                if (generation != heartbeatGeneration) return;
                if (!response.success()) {
                    log("XC cloud editor lease heartbeat failed: " + response.message());
                    stopHeartbeat();
                    // Only 401 and 409 in the GUI, with no shutdown publication pending, hand
                    // control to the app; 401 is passed as a flag.
                    if ((response.statusCode() == 401 || response.statusCode() == 409)
                            && IPTVBoss.isUsingGUI()
                            && client.credential()
                                    .map(credential -> credential.shutdownPublication == null)
                                    .orElse(true)) {
                        IPTVBoss.handleXcCloudEditorAccessLost(
                                response.body().path("lease"),
                                response.statusCode() == 401);
                    }
                }
            }
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    private synchronized void stopHeartbeat() {
        // Bumped even when nothing is running, so any tick already in flight discards its result.
        heartbeatGeneration++;
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
    }

    /**
     * Falls back to "unknown" if the host name cannot be resolved.
     */
    private String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Silently drops messages when no main logger exists.
     */
    private void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Needs a non-empty object with a non-blank leaseId. A missing "active" counts as true and a
     * missing "expired" as false, so {leaseId:"a"} is active and {leaseId:"a", expired:true} is
     * not.
     */
    static boolean hasActiveLease(JsonNode lease) {
        return lease != null
                && lease.isObject()
                && !lease.isEmpty()
                && !lease.path("leaseId").asText("").isBlank()
                && lease.path("active").asBoolean(true)
                && !lease.path("expired").asBoolean(false);
    }

    /**
     * Falls back to the exception's simple class name, so a NullPointerException without a message
     * reads "NullPointerException".
     */
    private static String safeMessage(Exception failure) {
        String message = failure.getMessage();
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }
}
