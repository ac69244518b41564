/*
 * The constructor does all the work: write joins each row's cells with commas after passing every
 * cell through escape and stores the rows as UTF-8, and the constructor then uses write's boolean
 * to pick an information or error alert.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Writes rows to a CSV file at once: values holding a comma, a quote or a line break are quoted,
 * with quotes doubled. In the GUI the user is told where the file went.
 */
public class ConvertToCSV {

    public ConvertToCSV(String path, List<String[]> dataLines, String title) {
        // The file is written before the thread check, so a call from a worker thread still writes
        // it but shows no alert.
        boolean written = write(Path.of(path), dataLines);
        if (IPTVBoss.isGuiReady() && Platform.isFxApplicationThread()) {
            Alert alert = new Alert(written ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(alert);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(written ? "Saved to " + path : "Could not write " + path);
            // show rather than showAndWait, so the constructor returns without waiting for the
            // user.
            alert.show();
        }
    }

    private static boolean write(Path path, List<String[]> dataLines) {
        // With no open options the file is created or truncated, so an earlier file at the same
        // path is replaced.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            for (String[] line : dataLines) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < line.length; i++) {
                    if (i > 0) {
                        row.append(',');
                    }
                    row.append(escape(line[i]));
                }
                writer.write(row.toString());
                writer.newLine();
            }
            return true;
        } catch (IOException e) {
            // A failure is logged only when a main logger exists, and false is returned either
            // way.
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return false;
        }
    }

    /**
     * A null cell becomes empty. For example, a,"b" becomes "a,""b""" and plain text is returned
     * unchanged.
     */
    static String escape(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
