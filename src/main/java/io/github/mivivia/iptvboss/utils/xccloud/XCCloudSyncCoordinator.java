/*
 * Coordinates this installation's database sync with an XC Server: pairing, startup
 * reconciliation, publishing local backups, restoring server revisions, and holding an editor
 * lease that a background heartbeat renews. Most public entry points take the lifecycle lock with
 * tryLock, so a second concurrent publication or recovery fails at once instead of queueing, and
 * then delegate to a private *Internal method. The server runs uploads, snapshots and bootstrap
 * recovery as asynchronous operations, which the coordinator polls until they succeed, fail or
 * time out before it downloads and restores the resulting revision. Heartbeat state is guarded by
 * the object monitor plus a generation counter, so scheduled tasks left over after a stop or
 * restart exit without acting. Progress that must survive a restart (restore pending, offline
 * dirty, shutdown publication outcome) is kept in the client's credential, and later startups
 * resume from it or refuse.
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
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class XCCloudSyncCoordinator {

    /**
     * Delay between operation status polls. With the 20-minute timeout below, one wait sleeps at
     * most 20 * 60 * 1000 / 500 = 2400 times.
     */
    private static final long OPERATION_POLL_MILLIS = 500L;
    /**
     * Upper bound for pollOperation, measured with System.currentTimeMillis rather than the
     * injected clock.
     */
    private static final long OPERATION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(20);

    private final XCCloudClient client;
    /**
     * Null whenever no heartbeat is running; startHeartbeat builds a new one and stopHeartbeat
     * shuts it down and clears it.
     */
    private ScheduledExecutorService heartbeat;
    /**
     * Incremented by every stopHeartbeat. Each scheduled task captures the value current when it
     * was scheduled and does nothing once the two differ, so a task already queued or waiting on
     * HTTP when a stop happens can neither renew nor report a loss.
     */
    private long heartbeatGeneration;
    /**
     * Latest lease expiry, in clock milliseconds, taken from the credential or a successful
     * renewal; the once-per-second check reports EXPIRED as soon as the clock reaches it.
     */
    private long confirmedLeaseExpiry;
    /**
     * Lease id captured when the heartbeat started; renewals send this id rather than re-reading
     * the credential.
     */
    private String heartbeatLeaseId;
    /**
     * Set after a transient renewal failure, used only to log a recovery message when a later
     * renewal succeeds.
     */
    private boolean heartbeatRetrying;
    /**
     * True while pushBackup is handing the lease through a publication; heartbeat losses during
     * that window go to deferredAccessLoss instead of being reported.
     */
    private boolean publicationHandoff;
    /**
     * Set when access is lost or suspended and cleared only by startHeartbeat. It is volatile
     * because pushBackup reads it outside the monitor to refuse publishing, and
     * preserveLocalWorkAfterLeaseLoss acts only while it is set.
     */
    private volatile boolean editingUnavailable;
    /**
     * Loss recorded during a publication handoff. Once AUTHORIZATION is recorded, a later
     * heartbeat reason does not overwrite it.
     */
    private AccessLossReason deferredAccessLoss;
    /**
     * Serializes publication, restore, recovery, lease release and unpair. Because it is
     * reentrant, nested calls on the same thread, such as pullRevision inside startup or
     * pushBackup inside forcePushCurrentDatabase, get the lock again instead of failing their
     * tryLock.
     */
    private final ReentrantLock lifecycle = new ReentrantLock();
    /**
     * Time source for lease expiry decisions in the heartbeat and pushBackup; pollOperation and
     * reacquireLeaseForShutdown read the system clock directly.
     */
    private final LongSupplier clock;
    /**
     * Called on every startHeartbeat, because a scheduler stopped with shutdownNow cannot accept
     * new tasks.
     */
    private final Supplier<ScheduledExecutorService> schedulerFactory;

    /**
     * Passed to IPTVBoss.handleXcCloudEditorAccessLost. The heartbeat maps HTTP 401/403 to
     * AUTHORIZATION, 409 to OWNERSHIP and any other non-transient failure to ERROR, and maps
     * passing the confirmed expiry to EXPIRED; pushBackup reports PUBLICATION when it ends without
     * confirmed editing.
     */
    public enum AccessLossReason {
        OWNERSHIP,
        AUTHORIZATION,
        EXPIRED,
        PUBLICATION,
        ERROR
    }

    public XCCloudSyncCoordinator() {
        this(new XCCloudClient());
    }

    XCCloudSyncCoordinator(XCCloudClient client) {
        // Two daemon threads let a renewal and the once-per-second expiry check run at the same
        // time, and they do not keep the JVM alive on exit.
        this(client, System::currentTimeMillis, () -> Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "xc-cloud-lease-heartbeat");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * All collaborators are supplied here; the other constructors pass the system clock and the
     * two-thread daemon scheduler.
     */
    XCCloudSyncCoordinator(XCCloudClient client, LongSupplier clock, Supplier<ScheduledExecutorService> schedulerFactory) {
        this.client = client;
        this.clock = clock;
        this.schedulerFactory = schedulerFactory;
    }

    /**
     * All four conditions must hold: a stored pairing credential alone is reported by isPaired but
     * does not make sync configured.
     */
    public boolean isConfigured() {
        return IPTVBoss.getConfig() != null
                && IPTVBoss.getConfig().isXcDatabaseSyncProvider()
                && IPTVBoss.getConfig().isXcCloudSyncEnabled()
                && client.credential().isPresent();
    }

    /** True while a pairing credential is stored, whatever the provider settings say. */
    public boolean isPaired() {
        return client.credential().isPresent();
    }

    public LinkResult link(String serverUrl, String pairingCode, String clientName) {
        return link(serverUrl, pairingCode, clientName, false);
    }

    /**
     * Refuses if already paired, checks discovery and protocol, allows bootstrap only for Pro,
     * asks for confirmation before joining an existing server, pairs, and then either uploads the
     * local database as the first revision or restores the server's current database.
     */
    public LinkResult link(String serverUrl, String pairingCode, String clientName,
            boolean confirmedDatabaseReplace) {
        try {
            // Pairing again requires unlinking first, so an existing credential is never
            // overwritten here.
            if (client.credential().isPresent()) {
                return LinkResult.failure(
                        "Unlink this installation from its current XC Server before pairing again.");
            }
            XCCloudClient.ApiResponse discovery = client.discover(serverUrl);
            if (!discovery.success()) {
                return LinkResult.failure(discovery.message());
            }
            JsonNode discoveryBody = discovery.body();
            // Exact string match; a missing protocolVersion field reads as empty text and fails
            // the check.
            if (!XCCloudClient.PROTOCOL_VERSION.equals(discoveryBody.path("protocolVersion").asText())) {
                return LinkResult.failure(
                        "This IPTVBoss build is not compatible with the XC Server cloud-sync protocol.");
            }
            // A server still pending bootstrap has no database yet, so this installation's local
            // database becomes its first revision.
            boolean bootstrap = discoveryBody.path("bootstrapPending").asBoolean(false);
            boolean proMember = IPTVBoss.getBossAuthorization() != null
                    && IPTVBoss.getBossAuthorization().isProMember();
            if (!pairingAllowed(bootstrap, proMember)) {
                return LinkResult.failure(
                        "IPTVBoss Pro is required to bootstrap a new XC Server. Non-Pro installations can "
                                + "link after the server has been bootstrapped.");
            }
            // Joining an already bootstrapped server replaces the local database. Nothing has been
            // sent to pair yet, so the caller can show the prompt and call again with
            // confirmedDatabaseReplace set.
            if (!bootstrap && !confirmedDatabaseReplace) {
                return LinkResult.needsConfirmation();
            }
            XCCloudClient.ApiResponse pairing = client.pair(serverUrl, pairingCode, clientName);
            if (!pairing.success()) {
                return LinkResult.failure(pairing.message());
            }
            if (bootstrap) {
                // Pairing's currentRevision wins, then discovery's, then 0 (see
                // bootstrapBaseRevision).
                client.setAuthoritativeBaseRevision(bootstrapBaseRevision(discoveryBody, pairing.body()));
                XCCloudClient.ApiResponse upload;
                try {
                    // Any failure from the backup up to the operation wait revokes and removes the
                    // new pairing, so a failed bootstrap leaves this installation unpaired.
                    File archive = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                    upload = client.upload(archive.toPath(), "bootstrap-link");
                } catch (Exception failure) {
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(safeMessage(failure));
                }
                if (!upload.success()) {
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(upload.message());
                }
                OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
                if (!operation.success()) {
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(operation.message());
                }
                // Config is switched to XC Server only after the server confirms the bootstrap, so
                // a failure leaves the previous provider settings untouched.
                IPTVBoss.getConfig().setServerUrl(serverUrl);
                IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
                IPTVBoss.getConfig().setDbBackupEnabled(true);
                IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
                // The local database is exactly what was uploaded, so the published revision is
                // recorded as already restored.
                client.markRevisionRestored(operation.revision());
                return LinkResult.bootstrap(operation.revision(), "Bootstrap link completed.");
            }
            // Non-bootstrap path: this call takes the lifecycle lock itself; link does not hold
            // it.
            return restoreCurrentServerDatabase();
        } catch (Exception failure) {
            return client.credential().isPresent()
                    ? LinkResult.restoreRequired(safeMessage(failure))
                    : LinkResult.failure(safeMessage(failure));
        }
    }

    /**
     * Only bootstrapping needs Pro: (pending=true, pro=false) gives false, while (false, false)
     * and (true, true) give true.
     */
    static boolean pairingAllowed(boolean bootstrapPending, boolean proMember) {
        return !bootstrapPending || proMember;
    }

    /**
     * path() returns a missing node whose asLong(default) yields the default. For example, pairing
     * without currentRevision and discovery with 7 gives 7; neither present gives 0.
     */
    static long bootstrapBaseRevision(JsonNode discovery, JsonNode pairing) {
        return pairing.path("currentRevision").asLong(discovery.path("currentRevision").asLong(0L));
    }

    /**
     * Server revocation is best effort; local unlink always runs, and an exception from it
     * propagates to link's outer catch.
     */
    private void rollbackFailedBootstrapPairing() {
        try {
            client.revokeSelf();
        } catch (Exception ignored) {
            // Fall through and remove the local pairing regardless.
        }
        client.unlink();
    }

    public LinkResult restoreCurrentServerDatabase() {
        // tryLock fails fast instead of waiting behind a running publication or recovery.
        if (!lifecycle.tryLock()) {
            return LinkResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return restoreCurrentServerDatabaseInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Asks the server to snapshot its current database, waits for that operation, and restores the
     * resulting revision. When cloud sync is not configured it stops there with READY and no
     * lease; otherwise it acquires the lease and starts the heartbeat.
     */
    private LinkResult restoreCurrentServerDatabaseInternal() {
        try {
            if (client.credential().isEmpty()) {
                return LinkResult.failure("Pair this installation before downloading the server database.");
            }
            XCCloudClient.ApiResponse snapshot = client.createCurrentSnapshot();
            if (!snapshot.success()) {
                return LinkResult.restoreRequired(snapshot.message());
            }
            OperationWaitResult operation = waitForOperation(snapshot.body().path("operationId").asText());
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
                // A lease held by someone else yields READ_ONLY carrying that lease so the caller
                // can show the holder; with no active holder the failure is BLOCKED.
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

    public StartupResult synchronizeAtStartup(boolean forceEditorTakeover) {
        if (!lifecycle.tryLock()) {
            return StartupResult.blocked("Another XC publication or recovery is in progress.");
        }
        try {
            return synchronizeAtStartupInternal(forceEditorTakeover);
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Starts the lease retry counter at zero.
     */
    private StartupResult synchronizeAtStartupInternal(boolean forceEditorTakeover) {
        return synchronizeAtStartup(forceEditorTakeover, 0);
    }

    /**
     * Checks run in a fixed order: pending shutdown publication, server reachability, bootstrap,
     * global sync switch, running Server Sync, snapshot promotion, pending restore or lost
     * lineage, offline divergence, revision comparison, lease, console takeover, offline publish.
     * A retryable lease failure with no active holder reruns the whole sequence, with leaseAttempt
     * 0 to 3, for at most four passes.
     */
    private StartupResult synchronizeAtStartup(boolean forceEditorTakeover, int leaseAttempt) {
        if (!isConfigured()) {
            return StartupResult.skipped("XC Server cloud sync is not configured.");
        }
        XCCloudClientCredential current = client.credential().orElseThrow();
        // An unfinished publication from a previous shutdown is resolved first.
        // pushBackupForShutdown re-enters the lifecycle lock this thread already holds, and the
        // credential is reloaded because that call rewrites it.
        if (current.shutdownPublication != null
                && !"SUCCEEDED".equals(current.shutdownPublication.outcome)) {
            PushResult recovered = pushBackupForShutdown(Path.of(current.shutdownPublication.archivePath));
            if (!recovered.success()) {
                return StartupResult.blocked(recovered.message());
            }
            current = client.credential().orElseThrow();
        }

        XCCloudClient.ApiResponse status = client.status();
        if (!status.success()) {
            // With a restore or publication still pending, opening without the server is refused.
            // Otherwise the GUI may open offline, while a run without GUI is blocked.
            if (current.restorePending || current.shutdownPublication != null) {
                return StartupResult.blocked(status.message());
            }
            return IPTVBoss.isUsingGUI()
                    ? StartupResult.offline(status.message())
                    : StartupResult.blocked(status.message());
        }
        JsonNode body = status.body();
        long serverRevision = body.path("currentRevision").asLong();
        // The server reports no revisions although this client has seen one, e.g. local 12 and
        // server 0, so the server's backup history was lost.
        boolean lineageMissing = serverRevision == 0 && current.lastKnownRevision > 0;
        if (body.path("bootstrapPending").asBoolean(false)) {
            return StartupResult.bootstrapRecoveryRequired(serverRevision, body);
        }
        // Only an explicit false disables; if the field is absent, sync is treated as enabled.
        if (body.has("cloudSyncEnabled") && !body.path("cloudSyncEnabled").asBoolean(false)) {
            return StartupResult.blocked(
                    "XC Server global database sync is disabled. Enable it in the XC Server Dashboard.");
        }
        if (body.path("syncRunning").asBoolean(false)) {
            return StartupResult.syncRunning(serverRevision);
        }
        // When nobody holds the lease, the server is asked to promote a current snapshot, and that
        // operation's revision replaces the status revision.
        if (!hasActiveLease(body.path("lease"))) {
            OperationWaitResult promotion = prepareCurrentSnapshot();
            if (!promotion.success()) {
                return StartupResult.blocked(promotion.message());
            }
            serverRevision = promotion.revision();
        }
        // Read from the status taken before acquiring; true only when a takeover is forced and the
        // current holder's ownerType is console.
        boolean consoleTakeover = forceEditorTakeover
                && "console".equalsIgnoreCase(body.path("lease").path("ownerType").asText());

        // A pending restore pulls the server revision and takes priority over the lost-lineage
        // case, which otherwise asks the user to choose.
        if (current.restorePending) {
            PullResult restore = pullRevision(serverRevision);
            if (!restore.success()) {
                return StartupResult.blocked(restore.message());
            }
            current = client.credential().orElseThrow();
        } else if (lineageMissing) {
            return StartupResult.diverged(serverRevision,
                    "The server's backup lineage was missing. Choose Keep Server to adopt its current database.");
        }

        // Offline edits while the server also moved are divergent: local last 5, server 6 and
        // offline dirty gives DIVERGED, while server 5 continues and publishes below.
        if (current.offlineDirty && serverRevision != current.lastKnownRevision) {
            return StartupResult.diverged(serverRevision,
                    "Both the local database and XC Server changed while this client was offline.");
        }
        // Server ahead pulls (local 5, server 8 restores 8); local ahead is divergent (local 9,
        // server 8).
        if (serverRevision > current.lastKnownRevision) {
            PullResult pull = pullRevision(serverRevision);
            if (!pull.success()) {
                return StartupResult.blocked(pull.message());
            }
        } else if (serverRevision < current.lastKnownRevision) {
            return StartupResult.diverged(serverRevision,
                    "The local XC backup is ahead of the server backup.");
        }

        LeaseAcquireResult lease = acquireLease(forceEditorTakeover);
        if (!lease.success()) {
            // Retries only codes listed in retryable() and only when no one else holds an active
            // lease.
            if (lease.retryable() && !hasActiveLease(lease.lease()) && leaseAttempt < 3) {
                return synchronizeAtStartup(forceEditorTakeover, leaseAttempt + 1);
            }
            return hasActiveLease(lease.lease())
                    ? StartupResult.locked(lease.message(), lease.lease())
                    : StartupResult.blocked(lease.message());
        }
        // After taking over from a console, its lease baseRevision may be newer than what was
        // restored; that revision is pulled, and the lease is released again if the restore fails.
        if (consoleTakeover) {
            long takeoverBase = lease.lease().path("baseRevision").asLong(serverRevision);
            XCCloudClientCredential beforeBaseline = client.credential().orElseThrow();
            if (takeoverBase > beforeBaseline.lastKnownRevision) {
                PullResult pull = pullRevision(takeoverBase);
                if (!pull.success()) {
                    releaseLease();
                    return StartupResult.blocked(
                            "Server Console takeover succeeded, but the latest database could not be restored: "
                                    + pull.message());
                }
            }
            current = client.credential().orElseThrow();
            serverRevision = takeoverBase;
        }
        // Offline edits are published now; on success pushBackup ends its handoff by restarting
        // the heartbeat, so no startHeartbeat call is needed on this path.
        if (current.offlineDirty) {
            try {
                File snapshot = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                PushResult pushed = pushBackup(snapshot.toPath(), "offline-recovery");
                if (!pushed.success()) {
                    return StartupResult.blocked(pushed.message());
                }
                return StartupResult.ready(pushed.revision());
            } catch (Exception failure) {
                return StartupResult.blocked("Could not publish offline database changes: "
                        + safeMessage(failure));
            }
        }
        startHeartbeat();
        return StartupResult.ready(serverRevision);
    }

    /**
     * Turns sync on at the server first; local config changes only after the server agrees, and
     * then a full startup synchronization runs under its own lock.
     */
    public StartupResult enableSyncAndSynchronize() {
        if (client.credential().isEmpty()) {
            return StartupResult.blocked(
                    "Pair this installation before enabling XC Server database sync.");
        }
        XCCloudClient.ApiResponse enabled = client.control("enable-sync");
        if (!enabled.success()) {
            return StartupResult.blocked(
                    "XC Server database sync could not be enabled: " + enabled.message());
        }
        IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
        IPTVBoss.getConfig().setDbBackupEnabled(true);
        IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
        return synchronizeAtStartup(false);
    }

    /**
     * Hands database sync over to Dropbox or Google Drive: the server is told to follow that
     * provider, and once it agrees this installation gives up its editor lease.
     */
    public XCCloudClient.ApiResponse switchToArchiveProvider(DatabaseSyncProvider provider) {
        XCCloudClient.ApiResponse result = client.control(
                provider == DatabaseSyncProvider.DROPBOX ? "use-dropbox" : "use-google-drive");
        // The lease is released only after the server accepts the provider switch; releaseLease
        // waits for the lifecycle lock rather than failing fast.
        if (result.success()) {
            releaseLease();
        }
        return result;
    }

    /**
     * Uploads a fresh local backup as the server's bootstrap recovery, waits for it, records the
     * revision as restored, switches config to XC Server and then runs startup synchronization;
     * any non-READY startup result is rewrapped as BLOCKED.
     */
    public StartupResult recoverBootstrap(Set<String> retainedClientIds) {
        try {
            XCCloudClientCredential current = client.credential().orElseThrow();
            // A null set is treated the same as a set without this client's id.
            if (retainedClientIds == null || !retainedClientIds.contains(current.clientId)) {
                return StartupResult.blocked("The recovering GUI must remain paired.");
            }
            File snapshot = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            XCCloudClient.ApiResponse recovery = client.recoverBootstrap(snapshot.toPath(), retainedClientIds);
            if (!recovery.success()) {
                return StartupResult.blocked(recovery.message());
            }
            OperationWaitResult operation = waitForOperation(recovery.body().path("operationId").asText());
            if (!operation.success()) {
                return StartupResult.blocked(operation.message());
            }
            client.markRevisionRestored(operation.revision());
            IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
            IPTVBoss.getConfig().setDbBackupEnabled(true);
            IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
            // This method does not hold the lifecycle lock; the nested startup call takes it.
            StartupResult resumed = synchronizeAtStartup(false);
            return resumed.state() == StartupResult.State.READY
                    ? resumed
                    : StartupResult.blocked("Server bootstrap completed, but editing could not resume: "
                    + resumed.message());
        } catch (Exception failure) {
            return StartupResult.blocked("XC Server bootstrap recovery failed: "
                    + safeMessage(failure));
        }
    }

    /**
     * The heartbeat stops before the request. The local pairing is removed only after the server
     * accepts the reset, and config only turns cloud sync off, leaving the provider setting as it
     * was.
     */
    public FreshResetResult resetAndUnpair(String confirmationText) {
        try {
            stopHeartbeat();
            XCCloudClient.ApiResponse reset = client.resetBootstrapTrust(confirmationText);
            if (!reset.success()) {
                return FreshResetResult.failure(reset.message());
            }
            client.unlink();
            if (IPTVBoss.getConfig() != null) {
                IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
            }
            IPTVBoss.clearGuiBackupDirty();
            return FreshResetResult.success(reset.message());
        } catch (Exception failure) {
            return FreshResetResult.failure("XC Server trust reset failed: " + safeMessage(failure));
        }
    }

    /**
     * False when unpaired; otherwise true if a restore or a shutdown publication is still
     * outstanding.
     */
    public boolean hasPendingReconciliation() {
        return client.credential()
                .map(credential -> credential.restorePending || credential.shutdownPublication != null)
                .orElse(false);
    }

    public PushResult pushBackupForShutdown(Path archive) {
        if (!lifecycle.tryLock()) {
            return PushResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return pushBackupForShutdownInternal(archive);
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Driven by the stored publication's outcome. None yet creates one; SUCCEEDED returns at once;
     * UNKNOWN only looks for a matching revision and never uploads again; a blank operation id
     * uploads; then the operation is awaited. FAILED is recorded with a blank id, so a later
     * attempt uploads again.
     */
    private PushResult pushBackupForShutdownInternal(Path archive) {
        long start = System.nanoTime();
        try {
            if (!isConfigured()) {
                return PushResult.failure("XC Server cloud sync is not configured.");
            }
            XCCloudClientCredential current = client.credential().orElseThrow();
            XCCloudClientCredential.ShutdownPublication publication = current.shutdownPublication;
            // The archive argument is used only when no publication is stored yet; a resumed
            // publication uses its own archivePath.
            if (publication == null) {
                if (current.restorePending) {
                    return PushResult.failure("Restore the pending server database before publishing.");
                }
                publication = client.prepareShutdownPublication(archive);
            }
            if ("SUCCEEDED".equals(publication.outcome)) {
                stopHeartbeat();
                return PushResult.success(publication.revision, "Database backup published.");
            }
            if ("UNKNOWN".equals(publication.outcome)) {
                XCCloudClient.ApiResponse status = client.status();
                // A match needs reason gui-shutdown-<requestId>, this client's id and a revision
                // above the base. For example, with requestId abc and base 10, an entry with that
                // reason and revision 11 confirms the publication.
                if (status.success() && !publication.requestId.isBlank()) {
                    for (JsonNode revision : status.body().path("revisions")) {
                        if (("gui-shutdown-" + publication.requestId).equals(
                                revision.path("reason").asText())
                                && current.clientId.equals(revision.path("clientId").asText())
                                && revision.path("revision").asLong() > publication.baseRevision) {
                            long publishedRevision = revision.path("revision").asLong();
                            client.recordShutdownPublication("SUCCEEDED", "", publishedRevision);
                            stopHeartbeat();
                            return PushResult.success(publishedRevision,
                                    "Database backup publication confirmed.");
                        }
                    }
                }
                // With the outcome unknown, no second upload is sent; the message gives the server
                // revision, or the status error when status failed.
                return PushResult.failure("The previous upload outcome is unknown. No duplicate upload was "
                        + "sent. " + (status.success()
                        ? "Server revision: " + status.body().path("currentRevision").asLong()
                        + ". Retry later or exit with the local backup and resolve the pairing on startup."
                        : status.message()));
            }
            if (publication.operationId.isBlank()) {
                // The retained archive was prepared against publication.baseRevision, so it is
                // published only while the local baseline still equals that base.
                if (current.lastKnownRevision != publication.baseRevision) {
                    return PushResult.failure("The database base changed; the retained backup cannot be "
                            + "republished safely.");
                }
                LeaseAcquireResult lease = reacquireLeaseForShutdown();
                if (!lease.success()) {
                    return PushResult.failure(lease.message());
                }
                IPTVBoss.sendMessageToProgressWait("Uploading backup");
                // UNKNOWN is written before sending, so if the process stops mid-upload the next
                // attempt checks the server instead of uploading twice.
                client.recordShutdownPublication("UNKNOWN", "", 0L);
                XCCloudClient.ApiResponse upload = client.upload(Path.of(publication.archivePath),
                        "gui-shutdown-" + publication.requestId);
                if (!upload.success()) {
                    // A 4xx other than 408 is a definite rejection and becomes FAILED, which
                    // permits a later retry; 408, 5xx and other failures keep UNKNOWN.
                    if (upload.statusCode() >= 400 && upload.statusCode() < 500
                            && upload.statusCode() != 408) {
                        client.recordShutdownPublication("FAILED", "", 0L);
                    }
                    return PushResult.failure(upload.message());
                }
                String acceptedOperationId = upload.body().path("operationId").asText();
                if (acceptedOperationId.isBlank()) {
                    return PushResult.failure("XC Server accepted the upload without an operation ID.");
                }
                client.recordShutdownPublication("ACCEPTED", acceptedOperationId, 0L);
                // Reloaded so the wait below uses the operation id just stored.
                publication = client.credential().orElseThrow().shutdownPublication;
            }
            IPTVBoss.sendMessageToProgressWait("Waiting for XC Server");
            OperationWaitResult wait = waitForOperation(publication.operationId);
            if (!wait.success()) {
                return PushResult.failure(wait.message());
            }
            // The result must be strictly newer than the base: with base 10, a reported revision
            // of 10 is a failure.
            if (wait.revision() <= publication.baseRevision) {
                return PushResult.failure("XC Server reported completion without a newer published revision.");
            }
            client.recordShutdownPublication("SUCCEEDED", publication.operationId, wait.revision());
            stopHeartbeat();
            return PushResult.success(wait.revision(), wait.message());
        } catch (Exception failure) {
            return PushResult.failure(safeMessage(failure));
        } finally {
            // Runs on every exit path, including the early returns and exceptions.
            log("XC shutdown publication elapsedMs="
                    + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }

    /**
     * Publication handoff: refuse while editing is unavailable or reconciliation is pending, defer
     * heartbeat losses, ensure a lease, keep it alive during upload, mark restore pending, upload
     * and wait, then restore the published revision and reacquire editing. The finally block uses
     * retainEditor to restart the heartbeat or to report access lost.
     */
    public PushResult pushBackup(Path archive, String reason) {
        if (!lifecycle.tryLock()) {
            return PushResult.failure("Another XC publication or recovery is in progress.");
        }
        boolean startedHandoff = false;
        boolean retainEditor = false;
        try {
            if (!isConfigured()) {
                return PushResult.skipped("XC Server cloud sync is not configured.");
            }
            XCCloudClientCredential current = client.credential().orElseThrow();
            if (editingUnavailable) {
                return PushResult.failure(
                        "Reload the latest XC Server database to resume editing before publishing.");
            }
            if (current.restorePending || current.shutdownPublication != null) {
                return PushResult.failure(
                        "A published server database still needs to be restored. Reopen the desktop to "
                                + "synchronize before uploading again.");
            }
            // Under the monitor so the heartbeat sees the handoff flag and the stopped generation
            // together.
            synchronized (this) {
                publicationHandoff = true;
                deferredAccessLoss = null;
                startedHandoff = true;
                stopHeartbeat();
            }
            IPTVBoss.setXcCloudPublicationInProgress(true);
            log("XC publication handoff started.");
            // Only a missing lease or one already expired by the injected clock is reacquired
            // before uploading.
            if (current.leaseId == null || current.leaseId.isBlank()
                    || current.leaseExpiresAt <= clock.getAsLong()) {
                LeaseAcquireResult lease = acquireLease(false);
                if (!lease.success()) {
                    return PushResult.failure(lease.message());
                }
            }
            // The heartbeat keeps the lease alive during upload; any loss it detects is only
            // recorded while publicationHandoff is set.
            startHeartbeat();
            // Marked before uploading so an interruption leaves a restore required at next
            // startup. It is cleared only when the server plainly rejected the upload or reported
            // the operation failed, and the lease was renewed.
            client.markRestorePending(true);
            XCCloudClient.ApiResponse upload = client.upload(archive, reason);
            if (!upload.success()) {
                // Recorded so the finally block reports AUTHORIZATION rather than PUBLICATION.
                if (upload.statusCode() == 401 || upload.statusCode() == 403) {
                    synchronized (this) {
                        deferredAccessLoss = AccessLossReason.AUTHORIZATION;
                    }
                }
                // Only a definite 4xx rejection other than 408, 401 and 403 tries to keep editing;
                // timeouts, 5xx and auth failures leave restore pending.
                if (upload.statusCode() >= 400 && upload.statusCode() < 500
                        && upload.statusCode() != 408
                        && upload.statusCode() != 401
                        && upload.statusCode() != 403) {
                    // The upload was rejected; renew the lease so editing can continue.
                    retainEditor = client.renewLease(IPTVBoss.isGuiBackupDirty()).success();
                    if (retainEditor) {
                        client.markRestorePending(false);
                    }
                }
                return PushResult.failure(upload.message());
            }
            OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
            if (!operation.success()) {
                // A failed wait keeps editing only if the server explicitly reports the operation
                // as failed; a timeout or lost contact leaves the outcome open and restore
                // pending.
                XCCloudClient.ApiResponse status = client.operation(upload.body().path("operationId").asText());
                if (status.success() && "failed".equals(status.body().path("status").asText())) {
                    retainEditor = client.renewLease(IPTVBoss.isGuiBackupDirty()).success();
                    if (retainEditor) {
                        client.markRestorePending(false);
                    }
                }
                return PushResult.failure(operation.message());
            }
            // Renewals stop before the database is replaced. A 401/403 deferred during the upload
            // ends the call even though the revision was published.
            stopHeartbeat();
            synchronized (this) {
                if (deferredAccessLoss == AccessLossReason.AUTHORIZATION) {
                    return PushResult.failure(
                            "Backup was published, but this device is no longer authorized.");
                }
            }
            // Restores the revision the server produced, which may not be byte-identical to what
            // was uploaded.
            PullResult guarded = pullRevision(operation.revision());
            if (!guarded.success()) {
                return PushResult.failure(
                        "Backup was published, but the merged server database could not be restored: "
                                + guarded.message());
            }
            LeaseAcquireResult editing = acquireLease(false);
            if (!editing.success()) {
                return PushResult.failure(
                        "Backup was published, but editing could not resume: " + editing.message());
            }
            // Along with the two rejection-and-renewal paths, this is the only place retainEditor
            // becomes true.
            retainEditor = true;
            return PushResult.success(operation.revision(), operation.message());
        } catch (Exception failure) {
            return PushResult.failure(safeMessage(failure));
        } finally {
            // The nested finally blocks clear the in-progress flag and unlock the lifecycle even
            // if the access-lost handler throws.
            try {
                if (startedHandoff) {
                    synchronized (this) {
                        stopHeartbeat();
                        publicationHandoff = false;
                        if (retainEditor) {
                            startHeartbeat();
                            log("XC publication handoff ended with confirmed editing ownership.");
                        } else {
                            // AUTHORIZATION is kept; every other outcome, including deferred
                            // OWNERSHIP or EXPIRED, is reported as PUBLICATION.
                            AccessLossReason lossReason = deferredAccessLoss == AccessLossReason.AUTHORIZATION
                                    ? AccessLossReason.AUTHORIZATION
                                    : AccessLossReason.PUBLICATION;
                            notifyAccessLost(lossReason, null);
                        }
                        deferredAccessLoss = null;
                    }
                }
            } finally {
                try {
                    if (startedHandoff) {
                        IPTVBoss.setXcCloudPublicationInProgress(false);
                    }
                } finally {
                    lifecycle.unlock();
                }
            }
        }
    }

    public PullResult pullLatest() {
        if (!lifecycle.tryLock()) {
            return PullResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return pullLatestInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * A fresh snapshot is promoted first, so the pull restores the server's current revision
     * rather than an older one.
     */
    private PullResult pullLatestInternal() {
        OperationWaitResult promotion = prepareCurrentSnapshot();
        return promotion.success() ? pullRevision(promotion.revision()) : PullResult.failure(promotion.message());
    }

    private OperationWaitResult prepareCurrentSnapshot() {
        XCCloudClient.ApiResponse snapshot = client.createCurrentSnapshot();
        return snapshot.success()
                ? waitForOperation(snapshot.body().path("operationId").asText())
                : OperationWaitResult.failure(snapshot.message());
    }

    public ResumeResult resumeAfterLeaseLoss() {
        if (!lifecycle.tryLock()) {
            return ResumeResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return resumeAfterLeaseLossInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Takes a local backup, pulls the latest revision (re-entering the lock), reacquires the
     * lease, records the revision and restarts renewals; any step's failure stops the sequence.
     */
    private ResumeResult resumeAfterLeaseLossInternal() {
        try {
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            PullResult restored = pullLatest();
            if (!restored.success()) {
                return ResumeResult.failure(restored.message());
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return ResumeResult.failure(lease.message());
            }
            client.markRevisionRestored(restored.revision());
            startHeartbeat();
            return ResumeResult.success("Reloaded the latest XC Server database and resumed editing.");
        } catch (Exception failure) {
            return ResumeResult.failure("Could not resume XC editing: " + safeMessage(failure));
        }
    }

    public ResumeResult resumeAfterServerSync() {
        if (!lifecycle.tryLock()) {
            return ResumeResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return resumeAfterServerSyncInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Same sequence as resuming after lease loss but without the up-front backup; pullRevision
     * still backs up the local database before restoring.
     */
    private ResumeResult resumeAfterServerSyncInternal() {
        try {
            PullResult restored = pullLatest();
            if (!restored.success()) {
                return ResumeResult.failure(restored.message());
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return ResumeResult.failure(lease.message());
            }
            client.markRevisionRestored(restored.revision());
            startHeartbeat();
            return ResumeResult.success("Server Sync finished. Reloaded the latest database and resumed editing.");
        } catch (Exception failure) {
            return ResumeResult.failure("Could not resume editing after Server Sync: " + safeMessage(failure));
        }
    }

    public PushResult forcePushCurrentDatabase() {
        if (!lifecycle.tryLock()) {
            return PushResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return forcePushCurrentDatabaseInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Aligns the local base with the server's current revision, takes the lease by force, then
     * publishes a fresh local backup through pushBackup, which re-enters the lock this thread
     * holds.
     */
    private PushResult forcePushCurrentDatabaseInternal() {
        XCCloudClient.ApiResponse status = client.status();
        if (!status.success()) {
            return PushResult.failure(status.message());
        }
        long serverRevision = status.body().path("currentRevision").asLong();
        client.setAuthoritativeBaseRevision(serverRevision);
        LeaseAcquireResult lease = acquireLease(true);
        if (!lease.success()) {
            return PushResult.failure(lease.message());
        }
        try {
            File snapshot = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            return pushBackup(snapshot.toPath(), "force-push-local");
        } catch (Exception failure) {
            return PushResult.failure(safeMessage(failure));
        }
    }

    public PullResult pullRevision(long revision) {
        if (!lifecycle.tryLock()) {
            return PullResult.failure("Another XC publication or recovery is in progress.");
        }
        try {
            return pullRevisionInternal(revision);
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * A revision of 0 or less means the server has no backup. The archive is validated, the local
     * database is backed up, the archive is restored and the revision recorded, in that order. On
     * failure the downloaded file is deleted; on success it is left in the temp directory.
     */
    private PullResult pullRevisionInternal(long revision) {
        if (revision <= 0) {
            return PullResult.failure("XC Server does not have an authoritative database backup.");
        }
        // One file per revision, e.g. revision 42 downloads to IPTVBoss-xc-cloud-42.h2.zip.
        Path snapshot = Path.of(IPTVBoss.getTempDirectory(),
                "IPTVBoss-xc-cloud-" + revision + ".h2.zip");
        try {
            XCCloudClient.ApiResponse download = client.download(revision, snapshot);
            if (!download.success()) {
                return PullResult.failure(download.message());
            }
            // The download is validated before the local database is touched, so a bad archive
            // fails with the current database intact.
            IPTVBoss.getDatabaseBackuper().validateRestoreArchive(snapshot.toFile());
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            IPTVBoss.restoreDatabaseArchive(snapshot.toFile(), "xc cloud database pull", true);
            // Recorded only after the restore call returns, so a failed restore does not advance
            // the local revision.
            client.markRevisionRestored(revision);
            return PullResult.success(revision, "Restored XC Server backup " + revision + ".");
        } catch (Exception failure) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(failure, LogLevel.INFO);
            }
            try {
                Files.deleteIfExists(snapshot);
            } catch (Exception ignored) {
                // Cleanup failure is ignored; the restore failure is reported.
            }
            return PullResult.failure("XC database restore failed: " + safeMessage(failure));
        }
    }

    /**
     * Not guarded by the lifecycle lock. The lease node is read even on failure so callers can
     * show the current holder, and the error code feeds retryable().
     */
    public LeaseAcquireResult acquireLease(boolean takeover) {
        XCCloudClient.ApiResponse response = client.acquireLease(takeover,
                IPTVBoss.isUsingGUI() ? "gui" : "nogui", getLocalHost());
        JsonNode lease = response.body().path("lease");
        return response.success()
                ? LeaseAcquireResult.success(lease)
                : new LeaseAcquireResult(false, response.message(), lease,
                response.body().path("error").asText());
    }

    /**
     * Uses the system clock. An unexpired lease in the credential skips the server and returns
     * success with a null lease node; either way a successful result restarts the heartbeat.
     */
    public LeaseAcquireResult reacquireLeaseForShutdown() {
        boolean active = client.credential()
                .map(credential -> credential.leaseId != null && !credential.leaseId.isBlank()
                        && credential.leaseExpiresAt > System.currentTimeMillis())
                .orElse(false);
        if (active) {
            startHeartbeat();
            return new LeaseAcquireResult(true, "Editor lease already active.", null);
        }
        LeaseAcquireResult result = acquireLease(false);
        if (result.success()) {
            startHeartbeat();
        }
        return result;
    }

    /**
     * Unlike the tryLock entry points, this waits for any running publication or recovery to
     * finish.
     */
    public void releaseLease() {
        lifecycle.lock();
        try {
            releaseLeaseInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * A failed server release is only logged; the heartbeat is already stopped either way.
     */
    private void releaseLeaseInternal() {
        stopHeartbeat();
        try {
            client.releaseLease();
        } catch (Exception failure) {
            log("Failed to release XC cloud editor lease: " + safeMessage(failure));
        }
    }

    /**
     * The local backup comes first. Sync is disabled and the provider set to NONE before
     * unpairing, so those config changes remain even if the unpair fails.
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

    public UnpairResult unpair() {
        lifecycle.lock();
        try {
            return unpairInternal();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * releaseLease re-enters the lifecycle lock held by this thread. An exception from it skips
     * revocation, leaving revocation null.
     */
    private UnpairResult unpairInternal() {
        // Stop renewals before talking to the server. Local removal proceeds
        // even when the remote release or revocation fails.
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
        // 401 counts as revoked, since the server no longer accepts this credential; e.g. a 401
        // response yields serverRevoked true.
        boolean serverRevoked = revocation != null
                && (revocation.success() || revocation.statusCode() == 401);
        if (serverRevoked) {
            return UnpairResult.success(true, "This installation was unpaired from XC Server.");
        }
        String detail = revocation == null || revocation.message().isBlank()
                ? "XC Server could not be contacted." : revocation.message();
        return UnpairResult.success(false,
                "This installation was unpaired locally. " + detail
                        + " Its old server-side pairing may remain until XC Server is reachable.");
    }

    public XCCloudClient getClient() {
        return client;
    }

    /**
     * Outcome defaults to failed so the diagnostics phase is logged as failed when polling throws.
     */
    private OperationWaitResult waitForOperation(String operationId) {
        long start = System.nanoTime();
        String outcome = "failed";
        try {
            OperationWaitResult result = pollOperation(operationId);
            outcome = result.success() ? "succeeded" : "failed";
            return result;
        } finally {
            BackupDiagnostics.phase("server-operation-wait", start, 0L, operationId, outcome);
        }
    }

    /**
     * Any non-success response ends the wait at once without retry. Statuses other than succeeded
     * or failed keep polling until the deadline.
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
                return OperationWaitResult.success(response.body().path("revision").asLong(),
                        response.body().path("message").asText("XC operation completed."));
            }
            // A failed shutdown publication is marked FAILED so the next shutdown attempt may
            // upload again instead of treating the outcome as unknown.
            if ("failed".equals(status)) {
                XCCloudClientCredential current = client.credential().orElse(null);
                XCCloudClientCredential.ShutdownPublication publication = current == null
                        ? null : current.shutdownPublication;
                if (publication != null && operationId.equals(publication.operationId)) {
                    client.recordShutdownPublication("FAILED", "", 0L);
                }
                return OperationWaitResult.failure(response.body().path("message")
                        .asText("XC operation failed."));
            }
            try {
                Thread.sleep(OPERATION_POLL_MILLIS);
            } catch (InterruptedException failure) {
                // Restores the interrupt flag for the caller before reporting the failure.
                Thread.currentThread().interrupt();
                return OperationWaitResult.failure("XC operation wait was interrupted.");
            }
        }
        return OperationWaitResult.failure("Timed out waiting for XC Server to promote the database.");
    }

    /**
     * Stops any previous heartbeat, then starts only if the credential holds a lease id. It clears
     * editingUnavailable, schedules the first renewal after 30 seconds and checks expiry every
     * second starting now.
     */
    synchronized void startHeartbeat() {
        stopHeartbeat();
        XCCloudClientCredential credential = client.credential().orElse(null);
        if (credential == null || credential.leaseId == null || credential.leaseId.isBlank()) {
            return;
        }
        // Read after stopHeartbeat incremented the counter, so only tasks scheduled from here
        // match it.
        final long generation = heartbeatGeneration;
        heartbeatLeaseId = credential.leaseId;
        confirmedLeaseExpiry = credential.leaseExpiresAt;
        heartbeatRetrying = false;
        editingUnavailable = false;
        heartbeat = schedulerFactory.get();
        scheduleRenewal(generation, 30);
        heartbeat.scheduleAtFixedRate(() -> checkLeaseExpiry(generation), 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Stale generations and stopped schedulers are ignored, so a renewal chain ends once
     * stopHeartbeat runs.
     */
    private synchronized void scheduleRenewal(long generation, long delaySeconds) {
        if (generation != heartbeatGeneration || heartbeat == null) {
            return;
        }
        heartbeat.schedule(() -> renewHeartbeat(generation), delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Compares the injected clock with the last confirmed expiry; reaching it stops the heartbeat
     * and reports EXPIRED, or defers it during a handoff.
     */
    synchronized void checkLeaseExpiry(long generation) {
        if (generation != heartbeatGeneration || heartbeat == null) {
            return;
        }
        if (clock.getAsLong() >= confirmedLeaseExpiry) {
            stopHeartbeat();
            heartbeatAccessLost(AccessLossReason.EXPIRED, null);
        }
    }

    /**
     * Runs in three phases: check expiry and capture the lease id under the monitor, renew over
     * HTTP without it, then recheck generation and expiry under the monitor, because a stop or
     * expiry may have happened during the request.
     */
    void renewHeartbeat(long generation) {
        String leaseId;
        synchronized (this) {
            checkLeaseExpiry(generation);
            if (generation != heartbeatGeneration || heartbeat == null) {
                return;
            }
            leaseId = heartbeatLeaseId;
        }
        // Do not hold the coordinator lock while the lease endpoint performs HTTP.
        XCCloudClient.ApiResponse result;
        try {
            result = client.renewLease(leaseId, IPTVBoss.isGuiBackupDirty());
        } catch (Exception failure) {
            // Exceptions become a local error response so the classification below handles them
            // like any failed renewal.
            result = XCCloudClient.ApiResponse.localError(safeMessage(failure));
        }
        synchronized (this) {
            if (generation != heartbeatGeneration || heartbeat == null) {
                return;
            }
            checkLeaseExpiry(generation);
            if (generation != heartbeatGeneration) {
                return;
            }
            if (result.success()) {
                long newExpiry = result.body().path("lease").path("expiresAt").asLong();
                // The new expiry must lie in the future: a missing expiresAt reads as 0 and is
                // treated as a failed renewal.
                if (newExpiry > clock.getAsLong()) {
                    confirmedLeaseExpiry = newExpiry;
                    if (heartbeatRetrying) {
                        log("XC cloud editor lease heartbeat recovered.");
                    }
                    heartbeatRetrying = false;
                    scheduleRenewal(generation, 30);
                    return;
                }
                result = XCCloudClient.ApiResponse.localError("Renewal response has no valid lease expiry.");
            }
            log("XC cloud editor lease heartbeat failed: " + result.message());
            int status = result.statusCode();
            // Status 0, 408, 429 or 5xx is transient: retry in 10 seconds while the
            // once-per-second check still ends the lease if it passes the confirmed expiry first.
            if (status == 0 || status == 408 || status == 429 || status >= 500) {
                heartbeatRetrying = true;
                scheduleRenewal(generation, 10);
                return;
            }
            // Any other failure stops renewals and reports loss with the lease node from the
            // response body.
            stopHeartbeat();
            AccessLossReason reason;
            if (status == 401 || status == 403) {
                reason = AccessLossReason.AUTHORIZATION;
            } else if (status == 409) {
                reason = AccessLossReason.OWNERSHIP;
            } else {
                reason = AccessLossReason.ERROR;
            }
            heartbeatAccessLost(reason, result.body().path("lease"));
        }
    }

    /**
     * Called under the monitor. During a publication handoff the reason is stashed for
     * pushBackup's finally block, keeping an already recorded AUTHORIZATION.
     */
    private void heartbeatAccessLost(AccessLossReason reason, JsonNode lease) {
        if (publicationHandoff) {
            if (deferredAccessLoss != AccessLossReason.AUTHORIZATION) {
                deferredAccessLoss = reason;
            }
            return;
        }
        notifyAccessLost(reason, lease);
    }

    /**
     * Ends editing locally without contacting the server; only the next startHeartbeat clears
     * editingUnavailable.
     */
    public synchronized void suspendEditingOwnership() {
        editingUnavailable = true;
        stopHeartbeat();
    }

    /**
     * Does nothing unless editing was lost. Otherwise it backs up the local database and marks it
     * offline dirty, so the next startup publishes it or reports divergence.
     */
    public void preserveLocalWorkAfterLeaseLoss() {
        lifecycle.lock();
        try {
            if (!editingUnavailable) {
                return;
            }
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            client.markOfflineDirty();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * The UI handler is skipped while a shutdown publication is stored; with no credential it is
     * called.
     */
    void notifyAccessLost(AccessLossReason reason, JsonNode lease) {
        editingUnavailable = true;
        if (client.credential().map(credential -> credential.shutdownPublication == null).orElse(true)) {
            IPTVBoss.handleXcCloudEditorAccessLost(lease, reason);
        }
    }

    /**
     * The generation advances even when no scheduler exists, invalidating every pending task.
     * shutdownNow also interrupts a task that is running.
     */
    synchronized void stopHeartbeat() {
        heartbeatGeneration++;
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
    }

    /**
     * Falls back to unknown when the host name cannot be resolved.
     */
    private String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    private void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Requires a non-empty object with a non-blank leaseId; active defaults to true and expired to
     * false. For example, {"leaseId":"a"} is active, adding "expired":true is not, and null or a
     * missing node is not.
     */
    static boolean hasActiveLease(JsonNode lease) {
        return lease != null && lease.isObject() && !lease.isEmpty()
                && !lease.path("leaseId").asText("").isBlank()
                && lease.path("active").asBoolean(true)
                && !lease.path("expired").asBoolean(false);
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String safeMessage(Exception failure) {
        String message = failure.getMessage();
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    /**
     * success covers READY, BOOTSTRAP and READ_ONLY; paired additionally covers BLOCKED and
     * RESTORE_REQUIRED, where pairing exists but editing or restore did not complete.
     */
    public record LinkResult(State state, long revision, String message, JsonNode lease) {
        public enum State {
            READY, BOOTSTRAP, READ_ONLY, BLOCKED, RESTORE_REQUIRED, CONFIRMATION_REQUIRED, FAILED
        }

        public boolean success() {
            return state == State.READY || state == State.BOOTSTRAP || state == State.READ_ONLY;
        }

        public boolean paired() {
            return state == State.READY || state == State.BOOTSTRAP || state == State.READ_ONLY
                    || state == State.BLOCKED || state == State.RESTORE_REQUIRED;
        }

        public boolean bootstrap() {
            return state == State.BOOTSTRAP;
        }

        public boolean readOnly() {
            return state == State.READ_ONLY;
        }

        public boolean restorePending() {
            return state == State.RESTORE_REQUIRED;
        }

        public boolean confirmationRequired() {
            return state == State.CONFIRMATION_REQUIRED;
        }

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
         * Revision is 0 and the given message gets a fixed prefix.
         */
        static LinkResult restoreRequired(String message) {
            return new LinkResult(State.RESTORE_REQUIRED, 0,
                    "Paired, but the server database still needs to be restored: " + message, null);
        }

        static LinkResult needsConfirmation() {
            return new LinkResult(State.CONFIRMATION_REQUIRED, 0,
                    "Pairing will replace this installation's current database.", null);
        }

        static LinkResult failure(String message) {
            return new LinkResult(State.FAILED, 0, message, null);
        }
    }

    public record UnpairResult(boolean success, boolean serverRevoked, String message) {
        static UnpairResult success(boolean serverRevoked, String message) {
            return new UnpairResult(true, serverRevoked, message);
        }

        static UnpairResult failure(String message) {
            return new UnpairResult(false, false, message);
        }
    }

    /**
     * recovery carries the server status body only for BOOTSTRAP_RECOVERY_REQUIRED; the
     * four-argument constructor leaves it null.
     */
    public record StartupResult(State state, long serverRevision, String message, JsonNode lease,
                                JsonNode recovery) {
        public StartupResult(State state, long serverRevision, String message, JsonNode lease) {
            this(state, serverRevision, message, lease, null);
        }

        public enum State {
            READY, SKIPPED, OFFLINE, BLOCKED, LOCKED, DIVERGED, SYNC_RUNNING,
            BOOTSTRAP_RECOVERY_REQUIRED
        }

        static StartupResult ready(long revision) {
            return new StartupResult(State.READY, revision, "XC cloud database is current.", null,
                    null);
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
                    "XC Server has retained this pairing but is awaiting database bootstrap.",
                    null, recovery);
        }
    }

    public record FreshResetResult(boolean success, String message) {
        static FreshResetResult success(String message) {
            return new FreshResetResult(true, message);
        }

        static FreshResetResult failure(String message) {
            return new FreshResetResult(false, message);
        }
    }

    /**
     * A skipped push is distinct from a failure, though both have success false and revision 0.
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

    public record LeaseAcquireResult(boolean success, String message, JsonNode lease,
                                     String errorCode) {
        public LeaseAcquireResult(boolean success, String message, JsonNode lease) {
            this(success, message, lease, "");
        }

        /**
         * Lease errors that synchronizeAtStartup retries when no active holder is reported.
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
        static ResumeResult success(String message) {
            return new ResumeResult(true, message);
        }

        static ResumeResult failure(String message) {
            return new ResumeResult(false, message);
        }
    }

    /**
     * Failure carries revision 0; callers check success before using the revision.
     */
    private record OperationWaitResult(boolean success, long revision, String message) {
        static OperationWaitResult success(long revision, String message) {
            return new OperationWaitResult(true, revision, message);
        }

        static OperationWaitResult failure(String message) {
            return new OperationWaitResult(false, 0, message);
        }
    }
}
