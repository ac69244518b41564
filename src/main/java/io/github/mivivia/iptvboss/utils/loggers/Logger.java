package io.github.mivivia.iptvboss.utils.loggers;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one named log to a file per day under the data folder's logs/ folder, named
 * NAME-yyyy-MM-dd.log (for example logs/IPTVBoss-2024-05-01.log). Each line starts with the time
 * and the level. Times and the file date use the log time zone from the config, or the system
 * zone while no config is loaded.
 */
public class Logger {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String name;
    private BufferedWriter writer;
    private LocalDate writerDate;
    private File writerFile;

    Logger(String name) {
        this.name = name;
    }

    /**
     * A VERBOSE message is written only while the shared level is VERBOSE. Failures to write are
     * reported on standard error and never thrown.
     */
    public synchronized void write(String message, LogLevel level) {
        LogLevel effective = level == null ? LogLevel.INFO : level;
        if (effective == LogLevel.VERBOSE && LoggerManager.getLogLevel() != LogLevel.VERBOSE) {
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(resolveZone());
        String line = "[" + TIME_FORMAT.format(now) + "] [" + effective + "] " + message;
        File folder = getLogFolder();
        if (folder == null) {
            System.out.println(line);
            return;
        }
        try {
            BufferedWriter out = openWriter(folder, now.toLocalDate());
            out.write(line);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            System.err.println(line);
            System.err.println("Could not write log " + name + ": " + e.getMessage());
            close();
        }
    }

    /**
     * Writes the exception's stack trace, which starts with its text.
     */
    public void write(Throwable throwable, LogLevel level) {
        if (throwable == null) {
            write("null", level);
            return;
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        write(trace.toString().stripTrailing(), level);
    }

    /**
     * The paths of this log's files, one per day, in no set order. The list may be changed by the
     * caller.
     */
    public List<String> getCurrentLogs() {
        List<String> logs = new ArrayList<>();
        File folder = getLogFolder();
        if (folder == null) {
            return logs;
        }
        File[] files = folder.listFiles((dir, fileName) -> isOwnLogFile(fileName));
        if (files != null) {
            for (File file : files) {
                logs.add(file.getAbsolutePath());
            }
        }
        return logs;
    }

    synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // The file is left as written.
            }
        }
        writer = null;
        writerDate = null;
        writerFile = null;
    }

    private boolean isOwnLogFile(String fileName) {
        if (!fileName.startsWith(name + "-") || !fileName.endsWith(".log")) {
            return false;
        }
        String datePart = fileName.substring(name.length() + 1, fileName.length() - ".log".length());
        try {
            LocalDate.parse(datePart);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private BufferedWriter openWriter(File folder, LocalDate date) throws IOException {
        File file = new File(folder, name + "-" + date + ".log");
        // A new day, or a data folder that changed, starts a new file.
        if (writer == null || !date.equals(writerDate) || !file.equals(writerFile)) {
            close();
            if (!folder.exists() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("Could not create log folder " + folder);
            }
            writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            writerDate = date;
            writerFile = file;
        }
        return writer;
    }

    private static File getLogFolder() {
        String mainFolder = IPTVBoss.getMainFolder();
        if (mainFolder == null || mainFolder.isEmpty()) {
            return null;
        }
        return new File(mainFolder, "logs");
    }

    private static ZoneId resolveZone() {
        try {
            if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getLogTimeZone() != null) {
                return IPTVBoss.getConfig().getLogTimeZone();
            }
        } catch (RuntimeException ignored) {
            // Falls back to the system zone below.
        }
        return ZoneId.systemDefault();
    }
}
