package io.github.mivivia.iptvboss;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * The memory figures the Linux kernel keeps for this process (/proc/self/status), in kB: resident
 * set, its peak, virtual size and swap, plus the thread count. Heap figures alone miss native and
 * direct memory, which these include.
 */
record LinuxProcessMemorySnapshot(long residentKb, long peakResidentKb, long virtualKb, long swapKb, long threads) {

    private static final Path STATUS = Path.of("/proc/self/status");

    /**
     * Empty where /proc/self/status cannot be read (any other system than Linux) or holds no
     * resident set size.
     */
    static Optional<LinuxProcessMemorySnapshot> capture() {
        if (!Files.isReadable(STATUS)) {
            return Optional.empty();
        }
        try {
            List<String> lines = Files.readAllLines(STATUS, StandardCharsets.UTF_8);
            long resident = value(lines, "VmRSS:");
            if (resident < 0) {
                return Optional.empty();
            }
            return Optional.of(new LinuxProcessMemorySnapshot(resident, value(lines, "VmHWM:"),
                    value(lines, "VmSize:"), value(lines, "VmSwap:"), value(lines, "Threads:")));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The first number after the key, e.g. 123456 from "VmRSS:	  123456 kB"; -1 when the key is
     * missing.
     */
    private static long value(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key)) {
                String[] parts = line.substring(key.length()).trim().split("\\s+");
                return Long.parseLong(parts[0]);
            }
        }
        return -1;
    }

    /**
     * Figures in MB; a figure the kernel did not report logs as -1.
     */
    String formatForLog() {
        return String.format("processRss=%d MB | processRssPeak=%d MB | processVirtual=%d MB | processSwap=%d MB | processThreads=%d",
                toMegabytes(residentKb), toMegabytes(peakResidentKb), toMegabytes(virtualKb), toMegabytes(swapKb), threads);
    }

    private static long toMegabytes(long kilobytes) {
        return kilobytes < 0 ? kilobytes : kilobytes / 1024L;
    }
}
