package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Reports errors: each one is written to the main log, and while the GUI is up it is also shown
 * in an error alert whose expandable part holds the details (the stack trace). Headless runs only
 * log.
 */
public class ErrorHandler {

    private final Logger logger;

    public ErrorHandler(Logger logger) {
        this.logger = logger;
    }

    public void handleError(String title, String message, Exception e) {
        if (logger != null) {
            logger.write(title + ": " + message, LogLevel.INFO);
            logger.write(e, LogLevel.INFO);
        }
        StringWriter trace = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(trace));
        }
        show(title, message, trace.toString());
    }

    /**
     * For failures without an exception; the detail text takes the place of the stack trace.
     */
    public void handleError(String title, String message, String detail) {
        if (logger != null) {
            logger.write(title + ": " + message + (detail == null || detail.isEmpty() ? "" : " - " + detail), LogLevel.INFO);
        }
        show(title, message, detail);
    }

    private void show(String title, String message, String detail) {
        if (!IPTVBoss.isGuiReady()) {
            return;
        }
        // Errors arrive from worker threads too; the alert is always built on the FX thread and
        // shown without blocking the caller.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> show(title, message, detail));
            return;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setContentText(message);
        if (detail != null && !detail.isEmpty()) {
            TextArea details = new TextArea(detail);
            details.setEditable(false);
            details.setWrapText(true);
            details.setPrefRowCount(12);
            alert.getDialogPane().setExpandableContent(details);
        }
        alert.show();
    }
}
