package io.github.mivivia.iptvboss.utils.locking;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudDownloadResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudReadFailureKind;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Keeps the locks that let only one writer change the shared database at a time.
 * <p>
 * The canonical remote lock is one JSON file, /locks/shared-write-lock.json, on the selected cloud
 * provider (Dropbox or Google Drive). Its owner renews the lease while it works; a lock whose lease
 * has run out counts as absent. Providers offer no compare-and-swap, so every change is checked by
 * reading the lock back.
 * <p>
 * The local user-management lock is the file userManagementLock.json in the database folder. The
 * XC Server holds it while it changes users, and other runs on the same machine wait for it.
 */
public class SharedWriteLockManager {

    private static final String REMOTE_LOCK_FOLDER = "/locks/";
    private static final String REMOTE_LOCK_NAME = "shared-write-lock.json";
    private static final String REMOTE_LOCK_PATH = REMOTE_LOCK_FOLDER + REMOTE_LOCK_NAME;
    private static final String LOCAL_USER_MANAGEMENT_LOCK = "userManagementLock.json";
    private static final String DEVICE_ID_FILE = "device-id";
    /** Three heartbeats of five minutes. */
    private static final long LEASE_MILLIS = TimeUnit.MINUTES.toMillis(15);
    private static final long AWAIT_OPERATIONS_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Object operationsMonitor = new Object();
    private int remoteOperations;
    private String localDeviceId;

    /**
     * Reads the canonical remote lock. An unreadable lock object is MALFORMED; a provider failure
     * is classified by its kind.
     */
    public RemoteLockReadResult probeCanonicalRemoteLock() {
        CloudProviderUtil cloud = IPTVBoss.getCloudProviderUtil();
        if (cloud == null) {
            return RemoteLockReadResult.unavailable(RemoteLockReadStatus.UNAVAILABLE_CONFIGURATION,
                    "No cloud provider is configured.");
        }
        return remoteOperation(() -> {
            Path staging = null;
            try {
                staging = stagingFile();
                CloudDownloadResult download = cloud.downloadFile(REMOTE_LOCK_PATH, staging.toString());
                if (!download.success()) {
                    RemoteLockReadStatus status = classifyRemoteLockReadFailure(download.failureKind());
                    return status == RemoteLockReadStatus.ABSENT ? RemoteLockReadResult.absent()
                            : RemoteLockReadResult.unavailable(status, download.message());
                }
                LockRecord lock;
                try {
                    lock = mapper.readValue(Files.readString(staging, StandardCharsets.UTF_8), LockRecord.class);
                } catch (IOException | RuntimeException unreadable) {
                    return RemoteLockReadResult.unavailable(RemoteLockReadStatus.MALFORMED,
                            "The shared cloud lock contains invalid data.");
                }
                if (lock == null || lock.token() == null || lock.token().isBlank()) {
                    return RemoteLockReadResult.unavailable(RemoteLockReadStatus.MALFORMED,
                            "The shared cloud lock does not contain an ownership token.");
                }
                return lock.expiredAt(System.currentTimeMillis()) ? RemoteLockReadResult.absent()
                        : RemoteLockReadResult.available(lock);
            } catch (IOException | RuntimeException e) {
                return RemoteLockReadResult.unavailable(RemoteLockReadStatus.UNAVAILABLE_IO, message(e));
            } finally {
                deleteQuietly(staging);
            }
        });
    }

    public Optional<LockRecord> readCanonicalRemoteLock() {
        return Optional.ofNullable(probeCanonicalRemoteLock().lockRecord());
    }

    public boolean remoteLockOwnedByToken(String token) {
        LockRecord lock = probeCanonicalRemoteLock().lockRecord();
        return token != null && !token.isBlank() && lock != null && token.equals(lock.token());
    }

    /**
     * Uploads the record as the canonical lock, replacing whatever is there. Returns false when
     * there is no cloud provider or the upload fails.
     */
    public boolean writeCanonicalRemoteLock(LockRecord lockRecord) {
        CloudProviderUtil cloud = IPTVBoss.getCloudProviderUtil();
        if (cloud == null || lockRecord == null) {
            return false;
        }
        return remoteOperation(() -> {
            Path staging = null;
            try {
                staging = stagingFile();
                Files.writeString(staging, mapper.writeValueAsString(lockRecord), StandardCharsets.UTF_8);
                return cloud.uploadLockFile(staging.toFile(), REMOTE_LOCK_FOLDER, REMOTE_LOCK_NAME);
            } catch (IOException | RuntimeException e) {
                log("Could not write the shared cloud lock: " + message(e));
                return false;
            } finally {
                deleteQuietly(staging);
            }
        });
    }

    /**
     * Deletes the canonical lock only while it carries this token. Returns true when a read
     * afterwards finds no lock with this token (an absent lock counts as removed), and false when
     * the state cannot be read, another owner holds the lock, or the delete did not take.
     */
    public boolean deleteRemoteLockIfOwned(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        RemoteLockReadResult current = probeCanonicalRemoteLock();
        if (!current.stateKnown()) {
            return false;
        }
        if (current.lockRecord() == null) {
            return true;
        }
        if (!token.equals(current.lockRecord().token())) {
            return false;
        }
        deleteCanonicalRemoteLock();
        RemoteLockReadResult after = probeCanonicalRemoteLock();
        return after.stateKnown() && (after.lockRecord() == null || !token.equals(after.lockRecord().token()));
    }

    /**
     * Deletes the canonical lock only while it is still malformed, and reports whether it is gone
     * afterwards.
     */
    public boolean deleteMalformedCanonicalRemoteLock() {
        if (probeCanonicalRemoteLock().status() != RemoteLockReadStatus.MALFORMED) {
            return false;
        }
        deleteCanonicalRemoteLock();
        return probeCanonicalRemoteLock().status() == RemoteLockReadStatus.ABSENT;
    }

    /**
     * Deletes the canonical lock whoever owns it. Does nothing without a cloud provider.
     */
    public void deleteCanonicalRemoteLock() {
        CloudProviderUtil cloud = IPTVBoss.getCloudProviderUtil();
        if (cloud == null) {
            return;
        }
        remoteOperation(() -> {
            cloud.deleteFile(REMOTE_LOCK_PATH);
            return null;
        });
    }

    /**
     * Extends the lease of the canonical lock while it carries this token. Returns the read result
     * when the state is unknown or the lock is gone or held by another token, the renewed lock on
     * success, and an unknown state when the renewal upload fails.
     */
    public RemoteLockReadResult renewCanonicalRemoteLockIfOwned(String token) {
        RemoteLockReadResult current = probeCanonicalRemoteLock();
        if (!current.stateKnown() || current.lockRecord() == null || !current.lockRecord().token().equals(token)) {
            return current;
        }
        LockRecord renewed = current.lockRecord().renewedUntil(System.currentTimeMillis() + LEASE_MILLIS);
        if (!writeCanonicalRemoteLock(renewed)) {
            return RemoteLockReadResult.unavailable(RemoteLockReadStatus.UNAVAILABLE_IO,
                    "The renewed shared cloud lock could not be uploaded.");
        }
        return RemoteLockReadResult.available(renewed);
    }

    /**
     * A new sync-scope lock for this device, with a fresh lease.
     */
    public LockRecord createSharedSyncLockRecord(String ownerType, String token) {
        long now = System.currentTimeMillis();
        return new LockRecord(token, ownerType, "sync", "sync", hostName(), getLocalDeviceId(), now, now + LEASE_MILLIS);
    }

    /**
     * NOT_FOUND means there is no lock. Unknown or missing kinds count as I/O failures.
     */
    public RemoteLockReadStatus classifyRemoteLockReadFailure(CloudReadFailureKind failureKind) {
        if (failureKind == null) {
            return RemoteLockReadStatus.UNAVAILABLE_IO;
        }
        return switch (failureKind) {
            case NOT_FOUND -> RemoteLockReadStatus.ABSENT;
            case AUTHENTICATION -> RemoteLockReadStatus.UNAVAILABLE_AUTH;
            case CONFIGURATION -> RemoteLockReadStatus.UNAVAILABLE_CONFIGURATION;
            case IO, UNKNOWN -> RemoteLockReadStatus.UNAVAILABLE_IO;
        };
    }

    /**
     * The user-facing reason cloud sync is unavailable for a lock read, with the provider's detail
     * appended when there is one. Blank for a readable lock state.
     */
    public String buildCloudSyncUnavailableMessage(RemoteLockReadStatus status, String failureMessage) {
        if (status == null) {
            return "";
        }
        String reason = switch (status) {
            case UNAVAILABLE_AUTH -> "Cloud Sync is unavailable because the cloud provider rejected IPTVBoss's "
                    + "authorization. Reauthorize cloud sync in Settings.";
            case UNAVAILABLE_CONFIGURATION -> "Cloud Sync is unavailable because the cloud provider is not "
                    + "configured correctly. Check the cloud settings in Settings.";
            case UNAVAILABLE_IO -> "Cloud Sync is unavailable because the cloud provider could not be reached.";
            case MALFORMED -> "Cloud Sync is unavailable because the shared cloud lock contains invalid data.";
            case AVAILABLE, ABSENT -> "";
        };
        if (reason.isEmpty() || failureMessage == null || failureMessage.isBlank()) {
            return reason;
        }
        return reason + "\n\nDetails: " + failureMessage.trim();
    }

    /**
     * Waits up to 30 seconds for lock reads and writes in flight, so their staging files are not
     * removed under them.
     */
    public void awaitRemoteLockOperations() {
        long deadline = System.currentTimeMillis() + AWAIT_OPERATIONS_MILLIS;
        synchronized (operationsMonitor) {
            while (remoteOperations > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    log("Shared cloud lock operations were still running after 30 seconds.");
                    return;
                }
                try {
                    operationsMonitor.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public boolean localUserManagementLockExists() {
        Path file = localUserManagementLockFile();
        if (file == null || !Files.exists(file)) {
            return false;
        }
        // A lock file that cannot be read still blocks; only a readable, expired one does not.
        LockRecord lock = readLockFile(file);
        return lock == null || !lock.expiredAt(System.currentTimeMillis());
    }

    /**
     * The local user-management lock, when its file exists, can be read and has not expired.
     */
    public Optional<LockRecord> readLocalUserManagementLock() {
        Path file = localUserManagementLockFile();
        if (file == null || !Files.exists(file)) {
            return Optional.empty();
        }
        LockRecord lock = readLockFile(file);
        return lock == null || lock.expiredAt(System.currentTimeMillis()) ? Optional.empty() : Optional.of(lock);
    }

    /**
     * A random id kept in the file "device-id" of the main folder, made on first use.
     */
    public synchronized String getLocalDeviceId() {
        if (localDeviceId != null) {
            return localDeviceId;
        }
        Path file = Path.of(IPTVBoss.getMainFolder(), DEVICE_ID_FILE);
        try {
            if (Files.exists(file)) {
                String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!stored.isEmpty()) {
                    localDeviceId = stored;
                    return localDeviceId;
                }
            }
            String created = UUID.randomUUID().toString();
            Files.createDirectories(file.getParent());
            Files.writeString(file, created, StandardCharsets.UTF_8);
            localDeviceId = created;
        } catch (IOException e) {
            // Without a writable main folder the id lasts for this process only.
            log("Could not store the device id: " + message(e));
            localDeviceId = UUID.randomUUID().toString();
        }
        return localDeviceId;
    }

    private LockRecord readLockFile(Path file) {
        try {
            LockRecord lock = mapper.readValue(Files.readString(file, StandardCharsets.UTF_8), LockRecord.class);
            return lock == null || lock.token() == null || lock.token().isBlank() ? null : lock;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Null while no database folder is set up yet, which means no lock.
     */
    private Path localUserManagementLockFile() {
        String dbFolder = IPTVBoss.getDbFolder();
        return dbFolder == null ? null : Path.of(dbFolder, LOCAL_USER_MANAGEMENT_LOCK);
    }

    private <T> T remoteOperation(Supplier<T> operation) {
        synchronized (operationsMonitor) {
            remoteOperations++;
        }
        try {
            return operation.get();
        } finally {
            synchronized (operationsMonitor) {
                remoteOperations--;
                operationsMonitor.notifyAll();
            }
        }
    }

    private static Path stagingFile() throws IOException {
        Path directory = Path.of(IPTVBoss.getTempDirectory());
        Files.createDirectories(directory);
        return Files.createTempFile(directory, "shared-lock-", ".json");
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    private static String hostName() {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            if (host != null && !host.isBlank()) {
                return host;
            }
        } catch (IOException ignored) {
        }
        String fromEnvironment = System.getenv("COMPUTERNAME");
        if (fromEnvironment == null || fromEnvironment.isBlank()) {
            fromEnvironment = System.getenv("HOSTNAME");
        }
        return fromEnvironment == null || fromEnvironment.isBlank() ? "unknown" : fromEnvironment;
    }

    private static String message(Exception e) {
        return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
