/*
 * Two public entry points for AEDs and two for the defaults, all driven by blocking JavaFX
 * choosers and alerts, so they belong on the FX thread. AEDs are read and written through
 * AedJsonService, while the defaults go through this class's own MAPPER. Each entry point builds
 * its chooser with jsonChooser and reports through showMessage. The single-argument AED overloads
 * delegate to the two-argument ones with no callback or with every dummy AED. The only state kept
 * across calls is the shared ObjectMapper.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedJsonService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Moves AEDs and AED defaults in and out as JSON files: AEDs one file each (AedJsonService's
 * format), chosen several at a time on import and written into a chosen folder on export; the
 * defaults as one file. Each step ends with a message saying what was done.
 */
public final class AedJsonImportExportDialog {

    /**
     * Unknown keys are ignored, so a defaults file holding extra properties still loads, and
     * output is indented so exported files stay readable by hand.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private AedJsonImportExportDialog() {
    }

    public static void importBulkAeds(Window owner) {
        // With a null callback nothing extra runs after the import.
        importBulkAeds(owner, null);
    }

    /**
     * Adds each chosen AED to the dummy EPG source; an AED whose id the source already holds
     * replaces that one. onImported runs after at least one AED was stored.
     */
    public static void importBulkAeds(Window owner, Runnable onImported) {
        // The source is looked up by the name "DUMMY"; if it is absent, an error is shown before
        // any file chooser opens.
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource == null) {
            showMessage(owner, Alert.AlertType.ERROR, "Import AED(s)", "The DUMMY EPG source could not be found.");
            return;
        }
        // The chooser returns null when cancelled, which ends the import silently with no message.
        List<File> files = jsonChooser("Import AED(s)").showOpenMultipleDialog(owner);
        if (files == null || files.isEmpty()) {
            return;
        }
        int added = 0;
        int replaced = 0;
        List<String> failures = new ArrayList<>();
        // Each file is handled on its own, so one bad file does not stop the rest, and AEDs stored
        // before a failure stay stored.
        for (File file : files) {
            try {
                EpgAdvancedDummyChannel aed = AedJsonService.readAed(file);
                // The source id is overwritten before storing, so the AED belongs to the dummy
                // source whatever id the file carried.
                aed.setSourceId(dummySource.getSourceid());
                if (dummySource.getEpgChannel(aed.getOutputId()) != null) {
                    dummySource.updateEpgChannel(aed);
                    replaced++;
                } else {
                    dummySource.addEpgChannel(aed);
                    added++;
                }
            } catch (IOException | RuntimeException e) {
                failures.add(file.getName() + ": " + e.getMessage());
            }
        }
        // The callback runs once per batch, not once per file, and it is skipped when every file
        // failed.
        if (added + replaced > 0 && onImported != null) {
            onImported.run();
        }
        // Example: 3 files, 2 new, 1 already present, none failing gives "Added 2 AED(s), replaced
        // 1." as INFORMATION; any failure appends one "name: message" line per file and turns the
        // alert into a WARNING.
        String message = "Added " + added + " AED(s), replaced " + replaced + "."
                + (failures.isEmpty() ? "" : "\n\nNot imported:\n" + String.join("\n", failures));
        showMessage(owner, failures.isEmpty() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING, "Import AED(s)", message);
    }

    /**
     * Exports every AED of the dummy EPG source.
     */
    public static void exportBulkAeds(Window owner) {
        exportBulkAeds(owner, IPTVBoss.getEpgManger().getAdvancedDummyChannels());
    }

    /**
     * Writes each AED to the chosen folder as ID.json, characters a file name cannot hold turned
     * into "_".
     */
    public static void exportBulkAeds(Window owner, List<EpgAdvancedDummyChannel> aeds) {
        // A null or empty list shows a notice and never opens the folder chooser.
        if (aeds == null || aeds.isEmpty()) {
            showMessage(owner, Alert.AlertType.INFORMATION, "Export AED(s)", "There are no AEDs to export.");
            return;
        }
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Export AED(s)");
        chooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
        File folder = chooser.showDialog(owner);
        if (folder == null) {
            return;
        }
        int written = 0;
        List<String> failures = new ArrayList<>();
        for (EpgAdvancedDummyChannel aed : aeds) {
            // An AED with no output id is written as aed.json.
            String id = aed.getOutputId() == null ? "aed" : aed.getOutputId();
            // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
            // pipe each become "_"; for example "US: ESPN/1" is written as "US_ ESPN_1.json".
            File file = new File(folder, id.replaceAll("[\\\\/:*?\"<>|]", "_") + ".json");
            try {
                AedJsonService.writeAed(file, aed);
                written++;
            } catch (IOException e) {
                failures.add(id + ": " + e.getMessage());
            }
        }
        String message = "Exported " + written + " AED(s) to " + folder.getAbsolutePath() + "."
                + (failures.isEmpty() ? "" : "\n\nNot exported:\n" + String.join("\n", failures));
        showMessage(owner, failures.isEmpty() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING, "Export AED(s)", message);
    }

    /**
     * Reads a defaults file and stores it as the AED defaults; values the file lacks take their
     * built-in value. Returns whether the defaults were stored.
     */
    public static boolean importDefaults(Window owner) {
        File file = jsonChooser("Import AED Defaults").showOpenDialog(owner);
        if (file == null) {
            return false;
        }
        try {
            // readerForUpdating fills the built-in object in place, so keys present in the file
            // overwrite it and missing keys leave the built-in value; Jackson parse errors are
            // IOExceptions and reach the catch below.
            AedDefaultsService.Defaults defaults = MAPPER.readerForUpdating(AedDefaultsService.Defaults.builtIn()).readValue(file);
            AedDefaultsService.saveDefaults(defaults);
            return true;
        } catch (IOException e) {
            showMessage(owner, Alert.AlertType.ERROR, "Import AED Defaults", "The file could not be read: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the given defaults as indented JSON to a chosen file; a cancelled chooser does
     * nothing, and success shows no message.
     */
    public static void exportDefaults(Window owner, AedDefaultsService.Defaults defaults) {
        File file = jsonChooser("Export AED Defaults").showSaveDialog(owner);
        if (file == null) {
            return;
        }
        // The check ignores case: "defaults.JSON" is kept as is, while "defaults" becomes
        // "defaults.json".
        if (!file.getName().toLowerCase().endsWith(".json")) {
            file = new File(file.getParentFile(), file.getName() + ".json");
        }
        try {
            MAPPER.writeValue(file, defaults);
        } catch (IOException e) {
            showMessage(owner, Alert.AlertType.ERROR, "Export AED Defaults", "The file could not be written: " + e.getMessage());
        }
    }

    /**
     * Opens in the main IPTVBoss folder and offers only the *.json filter.
     */
    private static FileChooser jsonChooser(String title) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files (*.json)", "*.json"));
        return fileChooser;
    }

    /**
     * The alert is owned only by a window that already has a scene; it takes the app stylesheet,
     * drops the header and blocks until closed.
     */
    private static void showMessage(Window owner, Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        if (owner != null && owner.getScene() != null) {
            alert.initOwner(owner);
        }
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
