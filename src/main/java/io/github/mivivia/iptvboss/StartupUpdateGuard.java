package io.github.mivivia.iptvboss;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Keeps the pending-update marker of this user's IPTVBoss installation: it is written when an
 * installer is started, and while it stands neither the window nor background jobs start. It goes
 * when a newer release than the one the update started from runs, or when the user recovers
 * startup after a failed update.
 */
final class StartupUpdateGuard {

    private static final String MARKER_FOLDER = ".iptvboss";
    private static final String MARKER_FILE = "update-pending.properties";
    private static final String FROM_VERSION = "fromVersion";
    private static final String FROM_REVISION = "fromRevision";
    private static final String STARTED = "started";

    private final Path marker;

    StartupUpdateGuard(Path marker) {
        this.marker = marker;
    }

    /**
     * The guard of the current user, null when the system names no home folder.
     */
    static StartupUpdateGuard current() {
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) {
            return null;
        }
        return new StartupUpdateGuard(Path.of(home, MARKER_FOLDER, MARKER_FILE));
    }

    /**
     * True when no update is pending, or the installed release is newer than the one the pending
     * update started from (the update finished; the marker is removed). An unknown installed
     * release is never taken for a finished update.
     *
     * @throws IOException when the marker cannot be read or removed
     */
    boolean admit(StartupUpdateRelease installed) throws IOException {
        if (!Files.exists(marker)) {
            return true;
        }
        Properties pending = new Properties();
        try (Reader reader = Files.newBufferedReader(marker, StandardCharsets.UTF_8)) {
            pending.load(reader);
        }
        StartupUpdateRelease from;
        try {
            from = new StartupUpdateRelease(pending.getProperty(FROM_VERSION),
                    Integer.parseInt(pending.getProperty(FROM_REVISION, "0").trim()));
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable pending-update marker " + marker, e);
        }
        if (installed != null && installed.compareTo(from) > 0) {
            Files.deleteIfExists(marker);
            return true;
        }
        return false;
    }

    /**
     * Removes the marker; true when none stands afterwards.
     */
    boolean cancelPending() throws IOException {
        Files.deleteIfExists(marker);
        return !Files.exists(marker);
    }

    /**
     * Why an install must wait: another IPTVBoss process of this machine runs the XC Server or a
     * background sync. Null when none does.
     */
    String blocker() {
        long self = ProcessHandle.current().pid();
        String xcServer = null;
        String sync = null;
        for (ProcessHandle process : ProcessHandle.allProcesses().toList()) {
            if (process.pid() == self) {
                continue;
            }
            ProcessHandle.Info info = process.info();
            Optional<String[]> arguments = info.arguments();
            if (arguments.isEmpty()
                    || !info.commandLine().orElse("").toLowerCase(Locale.ROOT).contains("iptvboss")) {
                continue;
            }
            for (String argument : arguments.get()) {
                switch (argument.toLowerCase(Locale.ROOT)) {
                    case "-xcserver", "-docker" ->
                            xcServer = "The local XC Server is running (PID " + process.pid() + ").";
                    case "-nogui", "-noguim3u", "-noguiepg" ->
                            sync = "A local background sync is running (PID " + process.pid() + ").";
                    default -> {
                    }
                }
            }
        }
        return xcServer != null ? xcServer : sync;
    }

    /**
     * Marks the update as pending, unless a process blocks it: then nothing is written and the
     * reason is returned. The guard's own check goes before the caller's.
     */
    String beginUpdate(StartupUpdateRelease installed, Supplier<String> syncBlocker) throws IOException {
        String blocked = blocker();
        if (blocked == null) {
            blocked = syncBlocker.get();
        }
        if (blocked != null) {
            return blocked;
        }
        Properties pending = new Properties();
        pending.setProperty(FROM_VERSION, installed.version());
        pending.setProperty(FROM_REVISION, Integer.toString(installed.revision()));
        pending.setProperty(STARTED, Instant.now().toString());
        Files.createDirectories(marker.getParent());
        Path staged = marker.resolveSibling(MARKER_FILE + ".tmp");
        try (Writer writer = Files.newBufferedWriter(staged, StandardCharsets.UTF_8)) {
            pending.store(writer, "IPTVBoss update in progress");
        }
        try {
            Files.move(staged, marker, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(staged, marker, StandardCopyOption.REPLACE_EXISTING);
        }
        return null;
    }
}
