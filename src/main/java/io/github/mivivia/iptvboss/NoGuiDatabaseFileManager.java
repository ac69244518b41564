package io.github.mivivia.iptvboss;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Copies H2 database files between the main database and the copies that a NoGUI run and the XC
 * Server work on, and clears NoGUI database files that an ended run left behind.
 *
 * A copy is taken under a shared lock of the source file. While another process has the database
 * open, H2 holds the file lock and the copy reports SOURCE_COPY_LOCKED instead of copying a file
 * that is being written. The copy is staged beside the target and moved over it at the end, so a
 * target is never half written.
 */
final class NoGuiDatabaseFileManager {

    private static final String NOGUI_DATABASE_NAME = "IPTVBossNoGUI.";
    private static final String STAGING_SUFFIX = ".copying";

    enum CopyStatus {
        COPIED,
        SOURCE_COPY_LOCKED,
        SOURCE_MISSING
    }

    /**
     * failure is the last lock failure of a SOURCE_COPY_LOCKED result, null otherwise.
     */
    record CopyResult(CopyStatus status, IOException failure) {
    }

    /**
     * Which process markers exist in the db folder: the GUI lock file, the NoGUI marker, the kill
     * file and the XC Server user-management lock.
     */
    record ActiveProcessMarkers(boolean guiLock, boolean noGuiMarker, boolean killFile, boolean userManagementLock) {

        /**
         * For the NoGUI run that holds the marker itself: its own marker does not count.
         */
        ActiveProcessMarkers withoutNoGuiMarker() {
            return new ActiveProcessMarkers(guiLock, false, killFile, userManagementLock);
        }

        boolean anyActive() {
            return guiLock || noGuiMarker || killFile || userManagementLock;
        }
    }

    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private NoGuiDatabaseFileManager() {
    }

    /**
     * Deletes the NoGUI database files (IPTVBossNoGUI.*) and unfinished copies of them from the db
     * folder, unless a marker shows another process that may still use them.
     */
    static void cleanupStaleNoGuiArtifacts(Path dbFolder, ActiveProcessMarkers markers, Consumer<String> log) {
        if (markers.anyActive()) {
            log.accept("Stale NoGUI database cleanup skipped; another IPTVBoss process marker exists: " + markers);
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dbFolder, NOGUI_DATABASE_NAME + "*")) {
            for (Path file : files) {
                try {
                    if (Files.deleteIfExists(file)) {
                        log.accept("Deleted stale NoGUI database file " + file.getFileName());
                    }
                } catch (IOException e) {
                    log.accept("Could not delete stale NoGUI database file " + file.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (NoSuchFileException e) {
            // No db folder, nothing to clean.
        } catch (IOException e) {
            log.accept("Could not list NoGUI database files in " + dbFolder + ": " + e.getMessage());
        }
    }

    /**
     * Copies the main database to the database of this headless run (the NoGUI copy, or the XC
     * Server database when the server starts without a main database to copy).
     */
    static CopyResult copyMainDatabaseForNoGui(Path source, Path target, long retryWindowMs, long retryDelayMs,
                                               Sleeper sleeper, Consumer<String> log) throws IOException {
        return copyDatabase(source, target, retryWindowMs, retryDelayMs, "NoGUI database", sleeper, log);
    }

    /**
     * Copies source over target. While the source is locked the copy is tried again after
     * retryDelayMs, as long as the waits add up to no more than retryWindowMs; a window of 0 tries
     * once.
     *
     * @throws IOException when the copy fails for another reason than the lock, or the wait is
     *                     interrupted
     */
    static CopyResult copyDatabase(Path source, Path target, long retryWindowMs, long retryDelayMs, String label,
                                   Sleeper sleeper, Consumer<String> log) throws IOException {
        long waitedMs = 0;
        int attempt = 1;
        while (true) {
            if (!Files.exists(source)) {
                log.accept(label + " copy: source " + source + " does not exist");
                return new CopyResult(CopyStatus.SOURCE_MISSING, null);
            }
            IOException lockFailure;
            try {
                copyUnderLock(source, target);
                log.accept(label + " copy: copied " + source.getFileName() + " to " + target.getFileName()
                        + (attempt > 1 ? " on attempt " + attempt : ""));
                return new CopyResult(CopyStatus.COPIED, null);
            } catch (SourceLockedException e) {
                lockFailure = e;
            } catch (NoSuchFileException e) {
                if (source.toString().equals(e.getFile()) || !Files.exists(source)) {
                    log.accept(label + " copy: source " + source + " disappeared");
                    return new CopyResult(CopyStatus.SOURCE_MISSING, null);
                }
                throw e;
            }
            if (waitedMs + retryDelayMs > retryWindowMs) {
                log.accept(label + " copy: source " + source.getFileName() + " is locked; gave up after attempt " + attempt);
                return new CopyResult(CopyStatus.SOURCE_COPY_LOCKED, lockFailure);
            }
            log.accept(label + " copy: source " + source.getFileName() + " is locked; retrying in " + retryDelayMs + " ms");
            try {
                sleeper.sleep(retryDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                InterruptedIOException interrupted = new InterruptedIOException(label + " copy interrupted");
                interrupted.initCause(e);
                throw interrupted;
            }
            waitedMs += retryDelayMs;
            attempt++;
        }
    }

    private static void copyUnderLock(Path source, Path target) throws IOException {
        Path staging = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + STAGING_SUFFIX);
        try (FileChannel channel = FileChannel.open(source, StandardOpenOption.READ)) {
            FileLock lock;
            try {
                lock = channel.tryLock(0, Long.MAX_VALUE, true);
            } catch (OverlappingFileLockException e) {
                throw new SourceLockedException(source, "it is open in this process");
            }
            if (lock == null) {
                throw new SourceLockedException(source, "another process holds its lock");
            }
            try {
                Files.copy(source, staging, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                lock.release();
            }
            try {
                Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(staging);
        }
    }

    private static final class SourceLockedException extends IOException {
        SourceLockedException(Path source, String reason) {
            super("Database file " + source + " is locked: " + reason);
        }
    }
}
