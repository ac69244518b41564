/*
 * A JavaFX log viewer: the user picks a log type, then one of that type's log files, and the panel
 * shows up to a chosen number of lines, newest first or oldest first. Sensitive data can be
 * masked. Every control handler ends in updateLogTextArea, which calls loadFileIntoTextArea. That
 * method reads the file on a new background thread, masks each line through censorSensitiveInfo
 * and hideNames, and posts the finished text back with Platform.runLater. The username and
 * source-name lists are shared between the loader threads and hideNames, so every access goes
 * through synchronized methods on this instance.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class LogViewerGUI {

    /**
     * Each name is passed to LoggerManager.getLogger when picked, and refresh uses the same list
     * to refill the type box.
     */
    private static final String[] logTypes = {"IPTVBoss", "NoGUI", "XCServer", "AdvEPGDummy"};
    private final ComboBox<String> logtypeComboBox;
    private final ComboBox<String> logdateComboBox;
    private final TextArea logTextArea;
    private final StackPane mainContent;
    private final CheckBox hideSensitiveInfoCheckBox;
    private final TextField numberOfLinesTextField;
    /**
     * Epoch milliseconds of the latest key press in the line-count field. Zero means no delayed
     * reload is pending.
     */
    private final LongProperty editingNumberOfLines = new SimpleLongProperty(0);

    private final CheckBox sortOrderCheckBox;

    /**
     * Rebuilt on loader threads and read by hideNames, always under this object's lock.
     */
    private final List<String> usernamesToHide = new ArrayList<>();
    private final List<String> sourceNamesToHide = new ArrayList<>();

    /**
     * Builds the whole UI. The stage sizes the text area through bindings and owns the save
     * dialogs.
     */
    public LogViewerGUI(Stage stage) {
        mainContent = new StackPane();
        mainContent.getStyleClass().add("log-viewer-root");
        logTextArea = new TextArea();
        logTextArea.getStyleClass().add("log-viewer-text-area");
        logdateComboBox = new ComboBox<>();
        logtypeComboBox = new ComboBox<>();
        Label numberOfLinesLabel = new Label("# Lines:");
        numberOfLinesLabel.getStyleClass().add("log-viewer-label");
        numberOfLinesTextField = new TextField();
        numberOfLinesTextField.setText("1000");
        numberOfLinesTextField.setMinWidth(20);
        numberOfLinesTextField.setPrefColumnCount(5);
        numberOfLinesTextField.getStyleClass().add("log-viewer-input");
        // Reload only once the user has stopped typing for about a second
        numberOfLinesTextField.setOnKeyPressed(event -> {
            // Every key press restarts the timestamp, so only the newest press can satisfy the
            // check in the delayed task below.
            editingNumberOfLines.setValue(System.currentTimeMillis());
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends this worker thread before any check is scheduled.
                    throw new RuntimeException(e);
                }

                Platform.runLater(() -> {
                    // Example: presses at 0 ms and 400 ms. The first task runs near 1000 ms, sees
                    // a gap of about 600 ms and does nothing. The second task runs near 1400 ms,
                    // sees about 1000 ms and reloads.
                    if (editingNumberOfLines.get() != 0 && System.currentTimeMillis() - editingNumberOfLines.get() > 999) {
                        try {
                            int numberOfLines = Integer.parseInt(numberOfLinesTextField.getText());
                            // The text is clamped before reloading, because updateLogTextArea
                            // reads the field again through parseLineLimit. Zero or a negative
                            // number becomes 25, anything above 10000 becomes 10000, and
                            // non-numeric text becomes 1000.
                            if (numberOfLines < 1) {
                                numberOfLinesTextField.setText("25");
                            } else if (numberOfLines > 10000) {
                                numberOfLinesTextField.setText("10000");
                            }
                        } catch (NumberFormatException e) {
                            numberOfLinesTextField.setText("1000");
                        }
                        updateLogTextArea();
                        // Clearing the timestamp stops any other pending task from triggering a
                        // second reload.
                        editingNumberOfLines.setValue(0);
                    }
                });
            });
            thread.start();
        });

        hideSensitiveInfoCheckBox = new CheckBox("Hide Sensitive Info");
        hideSensitiveInfoCheckBox.setSelected(true);
        hideSensitiveInfoCheckBox.getStyleClass().add("log-viewer-control");
        hideSensitiveInfoCheckBox.setAlignment(Pos.CENTER_LEFT);
        hideSensitiveInfoCheckBox.setOnAction(event -> updateLogTextArea());

        HBox numberOfLinesBox = new HBox(numberOfLinesLabel, numberOfLinesTextField);
        numberOfLinesBox.setSpacing(5);
        numberOfLinesBox.setAlignment(Pos.CENTER_LEFT);

        sortOrderCheckBox = new CheckBox("Show Newest Lines First");
        sortOrderCheckBox.setSelected(true);
        sortOrderCheckBox.getStyleClass().add("log-viewer-control");
        sortOrderCheckBox.setOnAction(event -> updateLogTextArea());

        Button saveLogSectionButton = new Button("Save Log Section");
        saveLogSectionButton.getStyleClass().add("log-viewer-button");
        saveLogSectionButton.setOnAction(e -> {
            // Takes the whole visible text, not just the selection. An empty area means no dialog
            // opens.
            String selectedText = logTextArea.getText();
            if (!selectedText.isEmpty()) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Selected Text");
                // The suggested name is the selected log type, an underscore, the current epoch
                // milliseconds and ".txt".
                fileChooser.setInitialFileName(logtypeComboBox.getSelectionModel().getSelectedItem() + "_" + System.currentTimeMillis() + ".txt");
                File file = fileChooser.showSaveDialog(stage);
                if (file != null) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(selectedText);
                    } catch (IOException ex) {
                        // A failed write is only logged at INFO level; the user sees no error.
                        IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
                    }
                }
            }
        });

        HBox sortOrderBox = new HBox(hideSensitiveInfoCheckBox, numberOfLinesBox, sortOrderCheckBox, saveLogSectionButton);
        sortOrderBox.setSpacing(15);
        sortOrderBox.setAlignment(Pos.CENTER_LEFT);

        logTextArea.setEditable(false);
        logTextArea.setWrapText(false);
        logTextArea.setPromptText("Select a log file to view");
        // Both sizes track the stage, leaving 100 pixels less than the window in each direction.
        logTextArea.prefHeightProperty().bind(stage.heightProperty().subtract(100));
        logTextArea.prefWidthProperty().bind(stage.widthProperty().subtract(100));

        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem("Copy Selection");
        copyItem.setOnAction(e -> logTextArea.copy());

        MenuItem saveSelectionItem = getSaveSelectionMenuItem(stage);

        MenuItem selectAllItem = new MenuItem("Select All");
        selectAllItem.setOnAction(e -> logTextArea.selectAll());
        contextMenu.getItems().addAll(copyItem, saveSelectionItem, selectAllItem);
        logTextArea.setContextMenu(contextMenu);

        logdateComboBox.setPromptText("Select Log File");
        // Because the box is editable, a typed path also fires onAction and is loaded as a file
        // path.
        logdateComboBox.setEditable(true);
        logdateComboBox.setPrefHeight(30);
        logdateComboBox.setMaxHeight(30);
        logdateComboBox.setMinHeight(30);
        logdateComboBox.getStyleClass().add("log-viewer-input");
        logdateComboBox.setOnAction(event -> updateLogTextArea());

        logtypeComboBox.setPromptText("Select Log Type");
        logtypeComboBox.setEditable(true);
        logtypeComboBox.setPrefWidth(200);
        logtypeComboBox.setMaxWidth(200);
        logtypeComboBox.setMinWidth(200);
        logtypeComboBox.setPrefHeight(30);
        logtypeComboBox.setMaxHeight(30);
        logtypeComboBox.setMinHeight(30);
        logtypeComboBox.getItems().addAll(logTypes);
        logtypeComboBox.getStyleClass().add("log-viewer-input");
        // Changing the type clears the old file list and selection first, so a file from the
        // previous type can't stay selected.
        logtypeComboBox.setOnAction(event -> {
            String selectedLogType = logtypeComboBox.getValue();
            logdateComboBox.getSelectionModel().clearSelection();
            logdateComboBox.getItems().clear();
            logTextArea.setPromptText("Select a log file to view");
            if (selectedLogType != null && !selectedLogType.isEmpty()) {
                getLogDates(selectedLogType);
            }
        });

        HBox topBox = new HBox(logtypeComboBox, logdateComboBox);
        topBox.getStyleClass().add("log-viewer-toolbar");
        topBox.setSpacing(10);
        topBox.setAlignment(Pos.CENTER_LEFT);

        VBox logsBox = new VBox(logTextArea);
        logsBox.getStyleClass().add("log-viewer-logs-box");
        VBox mainBox = new VBox(topBox, sortOrderBox, logsBox);
        mainBox.setSpacing(10);
        mainBox.getStyleClass().add("log-viewer-panel");
        sortOrderBox.getStyleClass().add("log-viewer-toolbar");
        VBox.setVgrow(logsBox, Priority.ALWAYS);

        mainContent.getChildren().add(mainBox);

    }

    /**
     * Builds the context-menu entry. It works like the Save Log Section button but writes only the
     * selected text, and does nothing when the selection is empty.
     */
    private MenuItem getSaveSelectionMenuItem(Stage stage) {
        MenuItem saveSelectionItem = new MenuItem("Save Selection to File");
        saveSelectionItem.setOnAction(e -> {
            String selectedText = logTextArea.getSelectedText();
            if (!selectedText.isEmpty()) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Selected Text");
                fileChooser.setInitialFileName(logtypeComboBox.getSelectionModel().getSelectedItem() + "_" + System.currentTimeMillis() + ".txt");
                File file = fileChooser.showSaveDialog(stage);
                if (file != null) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(selectedText);
                    } catch (IOException ex) {
                        IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
                    }
                }
            }
        });
        return saveSelectionItem;
    }

    /**
     * The area is emptied at once, so the "Loading..." prompt shows until the background read
     * posts its text.
     */
    private void updateLogTextArea() {
        String selectedLogFile = logdateComboBox.getValue();
        logTextArea.clear();
        if (selectedLogFile != null && !selectedLogFile.isEmpty()) {
            logTextArea.setPromptText("Loading...");
            loadFileIntoTextArea(selectedLogFile, logTextArea);
        } else {
            logTextArea.setPromptText("Select a log file to view");
        }
    }

    /**
     * Fetches the file paths the logger for this type reports, sorts them in place, and replaces
     * the combo box items.
     */
    private void getLogDates(String selectedLogType) {
        List<String> logs = LoggerManager.getInstance().getLogger(selectedLogType).getCurrentLogs();
        sortLogs(logs);
        logdateComboBox.getItems().clear();
        logdateComboBox.getItems().addAll(logs);
    }

    /**
     * Orders newest date first. The date is the part of the file name between the first '-' and
     * the last '.', so "Name-YYYY-MM-DD.log" yields "YYYY-MM-DD". Comparing date2 to date1
     * reverses the natural order. A name that doesn't parse as a date compares equal, and since
     * List.sort is stable, such names keep their relative order.
     */
    private void sortLogs(List<String> logs) {
        logs.sort((log1, log2) -> {
            String filename1 = new File(log1).getName();
            String filename2 = new File(log2).getName();

            String datePart1 = filename1.substring(filename1.indexOf("-") + 1, filename1.lastIndexOf("."));
            String datePart2 = filename2.substring(filename2.indexOf("-") + 1, filename2.lastIndexOf("."));

            try {
                LocalDate date1 = LocalDate.parse(datePart1);
                LocalDate date2 = LocalDate.parse(datePart2);
                return date2.compareTo(date1);
            } catch (DateTimeParseException e) {
                return 0;
            }
        });
    }

    private void loadFileIntoTextArea(String filePath, final TextArea textArea) {
        // The limit is read here on the FX thread, before the worker starts.
        final int lineLimit = parseLineLimit(numberOfLinesTextField.getText());
        Thread thread = new Thread(() -> {
            // Refreshing the hide lists before reading means masking uses the current users and
            // sources.
            updateUsernamesToHide();
            updateSourceNamesToHide();
            String line;
            int count;
            count = 0;
            StringBuilder content = new StringBuilder();
            String actualFilePath = filePath;
            if (sortOrderCheckBox.isSelected()) {
                try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder().setFile(new File(actualFilePath)).get();) {
                    while ((line = reader.readLine()) != null && count < lineLimit) {
                        if (hideSensitiveInfoCheckBox.isSelected()) {
                            line = censorSensitiveInfo(line);
                        }
                        content.append(line).append("\n");
                        count++;
                    }
                } catch (IOException e) {
                    // On a read error, the lines gathered so far stay and the message is added
                    // after them.
                    content.append("Error loading file: ").append(e.getMessage());
                }

            } else {
                try (BufferedReader reader = new BufferedReader(new FileReader(actualFilePath))) {
                    while ((line = reader.readLine()) != null && count < lineLimit) {
                        if (hideSensitiveInfoCheckBox.isSelected()) {
                            line = censorSensitiveInfo(line);
                        }
                        content.append(line).append("\n");
                        count++;
                    }
                } catch (IOException e) {
                    content.append("Error loading file: ").append(e.getMessage());
                }
            }
            // The text is set on the FX application thread, because the TextArea must not be
            // changed from this worker.
            Platform.runLater(() -> textArea.setText(content.toString()));
        });
        thread.start();
    }

    /**
     * Only a non-numeric value falls back to 1000. No range clamp happens here; the key handler on
     * the field does that.
     */
    private int parseLineLimit(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /**
     * The list is rebuilt only when the number of users differs from the cached list's size. Null
     * or empty names are skipped, since an empty string is contained in every line and would make
     * replace insert stars between every character.
     */
    private synchronized void updateUsernamesToHide() {
        List<User> users = IPTVBoss.getSourceManager().getUsers();
        if (users != null && users.size() != usernamesToHide.size()) {
            usernamesToHide.clear();
            for (User user : users) {
                if (user.getUserName() == null || user.getUserName().isEmpty()) {
                    continue;
                }
                usernamesToHide.add(user.getUserName());
            }
        }
    }

    /**
     * Rebuilt on every call whenever the source list is non-null. It holds source names plus
     * custom EPG display names, skipping empty ones for the same reason as usernames.
     */
    private synchronized void updateSourceNamesToHide() {
        List<Source> sources = IPTVBoss.getSourceManager().getSources();
        List<EpgSource> epgSources = IPTVBoss.getEpgManger().getCustomEpgSources();
        if (sources != null) {
            sourceNamesToHide.clear();
            for (Source source : sources) {
                if (source == null || source.getName().isEmpty()) {
                    continue;
                }
                sourceNamesToHide.add(source.getName());
            }
            for (EpgSource epgSource : epgSources) {
                if (epgSource == null || epgSource.getDisplayName().isEmpty()) {
                    continue;
                }
                sourceNamesToHide.add(epgSource.getDisplayName());
            }
        }
    }

    private String censorSensitiveInfo(String line) {
        // Because && binds tighter than ||, the whole line is replaced when it is an https line
        // ending in "dl=1", or when it contains a tinyurl.com path.
        if (line.contains("https://") && line.endsWith("dl=1") || line.contains("tinyurl.com/")) {
            return "**************************************************************************************";
        }
        // Names are masked before the regex runs, so the pattern sees already-starred text.
        line = hideNames(line);

        String censoredLine;
        String combinedRegex = "(password=)(\\w+)|(/live/\\w+/|/series/\\w+/|/movie/\\w+/)(\\w+)(/.*)?";
        Pattern combinedPattern = Pattern.compile(combinedRegex);
        Matcher matcher = combinedPattern.matcher(line);

        StringBuilder result = new StringBuilder();

        // find runs once, so only the first match is rewritten. appendTail then copies the rest of
        // the line unchanged.
        if (matcher.find()) {
            String censoredPassword = "";
            if (matcher.group(2) != null) {
                String password = matcher.group(2);
                // All but the last character become stars, so "secret1" becomes "******1". A
                // one-character value is kept as is.
                if (password.length() > 1) {
                    censoredPassword = "*".repeat(password.length() - 1) + password.charAt(password.length() - 1);
                } else {
                    censoredPassword = password;
                }
                // quoteReplacement stops '$' or '\' in the text from being read as group
                // references.
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + censoredPassword));
            } else if (matcher.group(4) != null) {
                String password = matcher.group(4);
                if (password.length() > 1) {
                    censoredPassword = "*".repeat(password.length() - 1) + password.charAt(password.length() - 1);
                } else {
                    censoredPassword = password;
                }
                // Group 5 is null when nothing follows the masked segment, so an empty string is
                // used in its place.
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(3) + censoredPassword + (matcher.group(5) != null ? matcher.group(5) : "")));
            }
        }

        matcher.appendTail(result);

        censoredLine = result.toString();

        return censoredLine;
    }

    /**
     * Replaces every occurrence of each known username, then each source name, with stars of the
     * same length, so "alice" becomes "*****". It is synchronized so it never reads the lists
     * mid-rebuild.
     */
    private synchronized String hideNames(String line) {
        for (String username : usernamesToHide) {
            if (line.contains(username)) {
                line = line.replace(username, "*".repeat(username.length()));
            }
        }
        for (String sourceName : sourceNamesToHide) {
            if (line.contains(sourceName)) {
                line = line.replace(sourceName, "*".repeat(sourceName.length()));
            }
        }
        return line;
    }

    /**
     * The root node a host window adds to its scene.
     */
    public StackPane getMainContent() {
        return mainContent;
    }

    /**
     * Empties the text and the file list and refills the type list from logTypes. No file is
     * reloaded until the user picks again.
     */
    public void refresh() {
        logTextArea.clear();
        logdateComboBox.getItems().clear();
        logtypeComboBox.getItems().clear();
        logtypeComboBox.getItems().addAll(logTypes);
    }
}
