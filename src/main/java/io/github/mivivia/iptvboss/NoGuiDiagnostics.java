package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostics of a standalone NoGUI run: memory at each phase of the run (with the peak that a
 * background sampler sees between phases), and an emergency record for failures that the normal
 * logger cannot take. The emergency record is the file logs/NoGUI-emergency.log plus standard
 * error, written without the logger, so it works while the logger or the run is failing.
 */
final class NoGuiDiagnostics {

    private static final String EMERGENCY_FILE = "NoGUI-emergency.log";
    private static final long SAMPLE_INTERVAL_MS = 1000L;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static volatile Path logFolder;
    private static volatile String context = "";
    private static final AtomicLong peakHeapUsed = new AtomicLong();
    private static ScheduledExecutorService memorySampler;

    private NoGuiDiagnostics() {
    }

    /**
     * Sets the folder of the emergency file and the starting context of the run.
     */
    static synchronized void initialize(Path folder, String initialContext) {
        logFolder = folder;
        context = initialContext == null ? "" : initialContext;
        peakHeapUsed.set(0);
    }

    /**
     * Where the run was at its last phase: label, sync run id and memory at that point.
     */
    static String context() {
        return "NoGUI context: " + context;
    }

    /**
     * Logs the memory at one phase of the run to the NoGUI log and keeps it as the context.
     */
    static void phase(String label, String runId) {
        long heapUsed = sampleHeap();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        StringBuilder line = new StringBuilder()
                .append(label)
                .append(" | runId=").append(runId == null ? "" : runId)
                .append(" | heapUsed=").append(toMegabytes(heapUsed)).append(" MB")
                .append(" | heapPeak=").append(toMegabytes(peakHeapUsed.get())).append(" MB")
                .append(" | heapCommitted=").append(toMegabytes(heap.getCommitted())).append(" MB")
                .append(" | heapMax=").append(toMegabytes(heap.getMax())).append(" MB");
        LinuxProcessMemorySnapshot.capture().ifPresent(snapshot -> line.append(" | ").append(snapshot.formatForLog()));
        context = line.toString();
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("[NoGUI Memory] " + line, LogLevel.INFO);
        }
    }

    /**
     * Starts the background sampler of the heap peak. A sampler that is already running is kept.
     */
    static synchronized void startMemory() {
        if (memorySampler != null) {
            return;
        }
        memorySampler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "nogui-memory-sampler");
            thread.setDaemon(true);
            return thread;
        });
        memorySampler.scheduleAtFixedRate(NoGuiDiagnostics::sampleHeap, 0, SAMPLE_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the sampler and logs the heap peak of the run. Does nothing when no sampler runs.
     */
    static void stopMemory() {
        synchronized (NoGuiDiagnostics.class) {
            if (memorySampler == null) {
                return;
            }
            memorySampler.shutdownNow();
            memorySampler = null;
        }
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("[NoGUI Memory] sampler stopped | heapPeak=" + toMegabytes(peakHeapUsed.get()) + " MB", LogLevel.INFO);
        }
    }

    /**
     * Never throws: a failure to write the file still leaves the record on standard error.
     */
    static void emergency(String message, Throwable failure) {
        try {
            StringBuilder record = new StringBuilder()
                    .append('[').append(TIME_FORMAT.format(LocalDateTime.now())).append("] [EMERGENCY] ")
                    .append(message).append(System.lineSeparator());
            if (failure != null) {
                StringWriter trace = new StringWriter();
                failure.printStackTrace(new PrintWriter(trace));
                record.append(trace);
            }
            System.err.print(record);
            Path folder = logFolder;
            if (folder != null) {
                Files.createDirectories(folder);
                Files.writeString(folder.resolve(EMERGENCY_FILE), record, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Throwable ignored) {
            // Nothing is left to report to.
        }
    }

    private static long sampleHeap() {
        long used = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
        peakHeapUsed.accumulateAndGet(used, Math::max);
        return used;
    }

    private static long toMegabytes(long bytes) {
        return bytes < 0 ? bytes : bytes / 1024L / 1024L;
    }
}
