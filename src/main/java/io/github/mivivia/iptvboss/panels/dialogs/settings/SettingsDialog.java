/*
 * Loads the shared Config into JavaFX controls, lays them out in collapsible sections with live
 * summary labels, and writes them back only when Save runs the result converter. Validation
 * bindings feed the Save button's disabled state. Cloud choices decide which credential fields,
 * safety-archive picker and buttons appear, and authorize, clear-provider, tag edits and section
 * expansion change state at once. A filter on Save may first run a background cloud handoff,
 * release or local backup, then re-fire Save. After conversion, a second background task rebuilds
 * sync state and may run a first sync, rolling back backup flags if it fails.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.panels.dialogs.M3uOutputTagsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.LayoutEditorLogoSize;
import io.github.mivivia.iptvboss.utils.LayoutEditorPreviewSize;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * All work happens in the constructor, which builds the controls, wires bindings and handlers, and
 * then blocks in showAndWait until the dialog closes. The public unlockPro, lockPro and
 * updateStrings methods change controls that already exist, so they must be called only after
 * those fields are assigned.
 */
public class SettingsDialog {

    /**
     * Root node of the dialog content. It wraps the scroll pane and is handed to getToken and to
     * the save-time ProgressWait as the node their UI attaches to.
     */
    private final StackPane panel;
    private final TextField userAgent;
    private final ComboBox<String> language;
    private final TextField appKey;
    private final TextField appSecret;
    private final ComboBox<String> logLevel;
    private final ComboBox<String> logTimeZone;
    private final ComboBox<LayoutEditorLogoSize> layoutEditorLogoSize;
    private final ComboBox<LayoutEditorPreviewSize> layoutEditorFullPreviewSize;
    private final TextField timeout;
    private final TextField backupDays;
    /**
     * Opens the tag editor. Its edits are written to the config at once, so they survive Cancel.
     */
    private final Button m3uTagsButton = new Button("Global M3U Tags");
    private final CheckBox streamPriorityEnabled =
            new CheckBox("Enable Stream Priority");
    /**
     * Its disabled property is bound to proControlsUnlocked. The result converter writes it back
     * only when getBossAuthorization() is non-null and reports a pro member.
     */
    private final CheckBox bossPlayerM3uOutputEnabled = new CheckBox("Enable Boss Player Output for M3U");
    private final CheckBox tinyUrlEnabled = new CheckBox("Use TinyURL Shortener");
    /**
     * Assigned a PasswordField in the constructor. It is disabled while tinyUrlEnabled is off, and
     * the tinyValid binding requires it to be non-blank while that box is on.
     */
    private final TextField tinyUrlKey;

    /**
     * These labels and checkboxes take their text once, from the language loaded at construction.
     * They are fields so that updateStrings can set their text again after the user picks another
     * language.
     */
    Label userAgentLabel = new Label(new TextFormatter().format("dialogs.userAgent"));
    Label timeoutLabel = new Label(new TextFormatter().format("dialogs.timeout"));
    Label logLevelLabel = new Label(new TextFormatter().format("dialogs.logLevel"));
    /**
     * Hard-coded English text, so updateStrings leaves it as it is.
     */
    Label logTimeZoneLabel =
            new Label("Time Zone (Used for Logs and Schedules)");
    Label shutdownTimeLabel = new Label(new TextFormatter().format("dialogs.shutdownTime"));
    CheckBox autoshutDown = new CheckBox(new TextFormatter().format("dialogs.enableAutoShutdown"));
    Label cloudProviderLabel = new Label(new TextFormatter().format("dialogs.cloudProvider"));
    /**
     * Master switch for cloud sync. When it is off, providerDetails is hidden, cloudProvider is
     * disabled, and cloud_sync_db is disabled through its binding.
     */
    CheckBox cloud_sync_enabled = new CheckBox(new TextFormatter().format("dialogs.cloudSyncEnabled"));
    /**
     * Its text is replaced by updateDatabaseBackupLabel depending on the provider and the pro
     * lock. Combined with cloud_sync_enabled, it gives the effective database backup flag that
     * Save stores.
     */
    private final CheckBox cloud_sync_db = new CheckBox(new TextFormatter().format("dialogs.databaseSyncEnabled"));
    Label appKeyLabel = new Label(new TextFormatter().format("dialogs.appKey"));
    Label appSecretLabel = new Label(new TextFormatter().format("dialogs.appSecret"));
    /**
     * Authorize button. Its disabled state is bound later to empty key or secret text and to
     * requiresAuthorization.
     */
    Button button = new Button(new TextFormatter().format("dialogs.authorize"));
    Button clearCloudProviderButton = new Button(new TextFormatter().format("dialogs.clearCloudProvider"));
    /**
     * Filled with the exact strings "None", "Dropbox", "Google Drive" and "XC Server". Every
     * provider comparison in this class matches against these labels, so renaming an item means
     * changing all of those checks too.
     */
    ComboBox<String> cloudProvider = new ComboBox<>();
    /**
     * Used only when cloudProvider is "XC Server". Its value then becomes the provider to
     * authorize, and Save stores it as the Dropbox or Drive enabled flag next to the XC provider.
     */
    ComboBox<String> safetyArchiveProvider = new ComboBox<>();
    /**
     * The result converter returns the shared Config instance, already changed in place, for OK,
     * and null for any other button.
     */
    Dialog<Config> dialog = new Dialog<>();
    Label languageLabel = new Label(new TextFormatter().format("dialogs.language"));
    Label layoutEditorLogoSizeLabel =
            new Label(new TextFormatter().format("dialogs.layoutEditorLogoSize"));
    Label layoutEditorFullPreviewSizeLabel =
            new Label(new TextFormatter().format("dialogs.layoutEditorFullPreviewSize"));
    Label layoutEditorFullPreviewHelp =
            new Label(new TextFormatter().format("dialogs.layoutEditorFullPreviewHelp"));
    Label backupDaysLabel = new Label(new TextFormatter().format("dialogs.backupRetention"));
    Label backupRetentionHelp = new Label(new TextFormatter().format("dialogs.backupRetentionHelp"));
    Label generalSectionLabel = new Label(new TextFormatter().format("dialogs.generalSettingsSection"));
    Label cloudBackupsSectionLabel = new Label(new TextFormatter().format("dialogs.cloudBackupsSection"));
    Label outputLinksSectionLabel = new Label(new TextFormatter().format("dialogs.outputLinksSection"));
    Label runtimeLoggingSectionLabel = new Label(new TextFormatter().format("dialogs.runtimeLoggingSection"));
    Label layoutEditorSectionLabel = new Label(new TextFormatter().format("dialogs.layoutEditorSettingsSection"));
    /**
     * Layout Manager texts are hard-coded English and are not refreshed by updateStrings.
     */
    Label layoutManagerSectionLabel = new Label("Layout Manager");
    Label layoutManagerAttentionHelp = new Label("Choose which layout conditions should mark a layout as Needs attention.");
    /**
     * Eleven attention checks. The first eight go into a two-column grid and the last three sit
     * under the output caption. Each one is loaded from and saved to its own config flag.
     */
    CheckBox layoutManagerAttentionUnmappedLiveChannels = new CheckBox("Unmapped live channels");
    CheckBox layoutManagerAttentionMissingLiveLogos = new CheckBox("Missing Live Logos");
    CheckBox layoutManagerAttentionMissingVodLogos = new CheckBox("Missing VOD Logos");
    CheckBox layoutManagerAttentionMissingSeriesLogos = new CheckBox("Missing TV Logos");
    CheckBox layoutManagerAttentionMissingSourceChannels = new CheckBox("Missing source channels");
    CheckBox layoutManagerAttentionEmptyGroups = new CheckBox("Empty groups");
    CheckBox layoutManagerAttentionBrokenLinks = new CheckBox("Broken linked groups");
    CheckBox layoutManagerAttentionDuplicateChannelNumbers = new CheckBox("Duplicate custom channel numbers");
    CheckBox layoutManagerAttentionOutputFailures = new CheckBox("Output failures");
    CheckBox layoutManagerAttentionOutputRunning = new CheckBox("Output currently running");
    CheckBox layoutManagerAttentionOutputNeverGenerated = new CheckBox("Output never generated");
    CheckBox layoutEditorFullPreviewOverlays =
            new CheckBox(new TextFormatter().format("dialogs.layoutEditorFullPreviewOverlays"));
    CheckBox layoutEditorInlineFullPreview =
            new CheckBox(new TextFormatter().format("dialogs.layoutEditorInlineFullPreview"));
    /**
     * Set only by unlockPro and lockPro. It gates the disabled state of bossPlayerM3uOutputEnabled
     * and cloud_sync_db, and decides whether updateDatabaseBackupLabel adds the padlock prefix.
     */
    private final SimpleBooleanProperty proControlsUnlocked = new SimpleBooleanProperty(false);

    public SettingsDialog() {

        Window referenceWindow = IPTVBoss.getDialogOwner();
        // Owner and bounds come from the current dialog owner window, which is also used later to
        // own the sync-failure alert.
        IPTVBoss.initDialogOwner(dialog, referenceWindow);

        // Any input inside the dialog restarts the shared transition from the start. Its duration
        // is the shutdown time in minutes, set on Save, so activity here restarts that countdown.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.settingsTitle"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("settings-dialog");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(
                dialog,
                referenceWindow,
                WindowBoundsUtil.LARGE_DIALOG_POLICY);
        // Effectively final alias passed to the M3U tag editor as its owner.
        Window dialogOwner = referenceWindow;

        language = new ComboBox<>();
        // Items are the file names found in the langs folder. If the stored language has no file,
        // "english" is selected instead.
        language.setItems(FXCollections.observableList(getLanguages()));
        if (language.getItems().contains(IPTVBoss.getConfig().getLanguage())) {
            language.getSelectionModel().select(IPTVBoss.getConfig().getLanguage());
        } else {
            language.getSelectionModel().select("english");
        }
        // Choosing a language loads it right away, before Save, and relabels this dialog through
        // updateStrings. The language is written to the config only on Save.
        language.setOnAction(event -> {
            IPTVBoss.loadLanguage(language.getSelectionModel().getSelectedItem(), true);
            updateStrings();
        });

        // Both size pickers list every enum constant and preselect the stored value.
        layoutEditorLogoSize = new ComboBox<>(
                FXCollections.observableArrayList(LayoutEditorLogoSize.values()));
        layoutEditorLogoSize.getSelectionModel()
                .select(IPTVBoss.getConfig().getLayoutEditorLogoSize());
        layoutEditorFullPreviewSize = new ComboBox<>(
                FXCollections.observableArrayList(LayoutEditorPreviewSize.values()));
        layoutEditorFullPreviewSize.getSelectionModel()
                .select(IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());
        layoutEditorFullPreviewOverlays
                .setSelected(IPTVBoss.getConfig().isLayoutEditorFullPreviewOverlays());
        layoutEditorInlineFullPreview
                .setSelected(IPTVBoss.getConfig().isLayoutEditorInlineFullPreview());
        // Each attention checkbox starts from its own stored flag. The same order is used again
        // for the summary binding and for saving.
        layoutManagerAttentionUnmappedLiveChannels.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionUnmappedLiveChannels());
        layoutManagerAttentionMissingLiveLogos.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingLiveLogos());
        layoutManagerAttentionMissingVodLogos.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingVodLogos());
        layoutManagerAttentionMissingSeriesLogos.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingSeriesLogos());
        layoutManagerAttentionMissingSourceChannels.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingSourceChannels());
        layoutManagerAttentionEmptyGroups.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionEmptyGroups());
        layoutManagerAttentionBrokenLinks.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionBrokenLinks());
        layoutManagerAttentionDuplicateChannelNumbers.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionDuplicateChannelNumbers());
        layoutManagerAttentionOutputFailures.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionOutputFailures());
        layoutManagerAttentionOutputRunning.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionOutputRunning());
        layoutManagerAttentionOutputNeverGenerated.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionOutputNeverGenerated());

        userAgent = new TextField();
        userAgent.setText(IPTVBoss.getConfig().getUserAgent());

        // Held in a property so the output summary label rebinds when the tag editor changes the
        // count.
        SimpleIntegerProperty m3uTagCount =
                new SimpleIntegerProperty(IPTVBoss.getConfig().getM3uOutputTags().size());
        // A null result from editTags leaves tags and count unchanged. A non-null list replaces
        // the stored tags immediately, not on Save.
        m3uTagsButton.setOnAction(event -> {
            ArrayList<M3uOutputTag> updated = M3uOutputTagsDialog.editTags(
                    dialogOwner,
                    "Global M3U Output Tags",
                    IPTVBoss.getConfig().getM3uOutputTags());
            if (updated != null) {
                IPTVBoss.getConfig().setM3uOutputTags(updated);
                m3uTagCount.set(updated.size());
            }
        });


        timeout = new TextField();
        // The stored int is shown as text, and the timeoutValid binding later checks the edited
        // text.
        timeout.setText("" + IPTVBoss.getConfig().getTimeOut());

        logLevel = new ComboBox<>();
        // Only "INFO" and "VERBOSE" are offered. Save converts the selection with
        // LogLevel.valueOf, so every item must match a LogLevel constant name.
        logLevel.setItems(FXCollections.observableArrayList("INFO", "VERBOSE"));
        logLevel.getSelectionModel().select(IPTVBoss.getConfig().getLogLevel().toString());

        logTimeZone = new ComboBox<>();
        // All Java zone ids are listed, sorted alphabetically, and the stored zone is selected by
        // its id string.
        logTimeZone.setItems(FXCollections.observableArrayList(
                ZoneId.getAvailableZoneIds()));
        logTimeZone.getItems().sort(String::compareTo);
        logTimeZone.getSelectionModel().select(IPTVBoss.getConfig().getLogTimeZone().toString());


        autoshutDown.setSelected(IPTVBoss.getConfig().isAutoShutdown());

        // Local field rather than a member, because only the validation binding and the result
        // converter lambda read it.
        TextField shutdownTime = new TextField();
        shutdownTime.setText("" + IPTVBoss.getConfig().getShutdownTime());

        tinyUrlKey = new PasswordField();
        bossPlayerM3uOutputEnabled.setSelected(
                IPTVBoss.getConfig().isBossPlayerM3uOutputEnabled());
        // Visibility and layout space both follow StreamPriority.isEnabled(). A hidden checkbox is
        // still saved with the value loaded here.
        streamPriorityEnabled.setSelected(IPTVBoss.getConfig().isStreamPriorityEnabled());
        streamPriorityEnabled.setVisible(StreamPriority.isEnabled());
        streamPriorityEnabled.setManaged(StreamPriority.isEnabled());
        streamPriorityEnabled.setTooltip(new Tooltip(
                "Show Stream Priority controls in Layout Manager and Layout Editor, and include priority metadata in M3U and XC output. Regenerate outputs or reload XC data after changing this setting. Saved priorities are preserved."));

        bossPlayerM3uOutputEnabled.disableProperty().bind(proControlsUnlocked.not());

        tinyUrlEnabled.setSelected(IPTVBoss.getConfig().getTinyUrlEnabled());
        tinyUrlKey.setText(IPTVBoss.getConfig().getTinyUrlAPIKey());

        // The key field is disabled while TinyURL is off, but its text is still saved on OK.
        tinyUrlKey.disableProperty().bind(tinyUrlEnabled.selectedProperty().not());
        Label tinyUrlKeyLabel = new Label("API Key");

        cloudProvider.getItems().add("None");
        cloudProvider.getItems().add("Dropbox");
        cloudProvider.getItems().add("Google Drive");
        cloudProvider.getItems().add("XC Server");

        // Cloud sync shows as on when any of the Dropbox, Drive or XC provider flags is set.
        cloud_sync_enabled.setSelected(
                IPTVBoss.getConfig().isDropboxEnabled()
                        || IPTVBoss.getConfig().isDriveEnabled()
                        || IPTVBoss.getConfig().isXcDatabaseSyncProvider());
        // The box is checked only when localDatabaseBackupEnabled agrees. For example, backup on
        // with XC as provider but XC sync off gives false, while backup on with Dropbox gives
        // true.
        boolean xcProviderSelected = IPTVBoss.getConfig().isXcDatabaseSyncProvider();
        cloud_sync_db.setSelected(localDatabaseBackupEnabled(
                IPTVBoss.getConfig().isDbBackupEnabled(false),
                xcProviderSelected,
                IPTVBoss.getConfig().isXcCloudSyncEnabled()));
        // Editable only while cloud sync is checked and pro controls are unlocked.
        cloud_sync_db.disableProperty().bind(
                cloud_sync_enabled.selectedProperty().not().or(proControlsUnlocked.not())
        );
        backupDays = new TextField(Integer.toString(IPTVBoss.getConfig().getBackupDays()));
        backupRetentionHelp.setWrapText(true);
        backupRetentionHelp.getStyleClass().add("settings-help");

        // Preselects the safety archive from the stored flags, with Dropbox taking precedence. For
        // example, Dropbox and Drive both enabled shows "Dropbox".
        safetyArchiveProvider.getItems().addAll("None", "Dropbox", "Google Drive");
        safetyArchiveProvider.getSelectionModel().select(
                IPTVBoss.getConfig().isDropboxEnabled()
                        ? "Dropbox"
                        : IPTVBoss.getConfig().isDriveEnabled()
                        ? "Google Drive"
                        : "None"
        );

        Label safetyArchiveLabel = new Label("Optional Safety Archive");
        Label safetyArchiveHelp = new Label(
                "XC Server remains authoritative. Only the latest database revision is copied here.");
        safetyArchiveHelp.getStyleClass().add("settings-help");
        safetyArchiveHelp.setWrapText(true);
        VBox safetyArchiveBox = new VBox(
                safetyArchiveLabel,
                safetyArchiveProvider,
                safetyArchiveHelp
        );
        safetyArchiveBox.setSpacing(5);
        // Shown only while XC Server is selected. Binding managed to visible keeps the hidden box
        // from reserving layout space.
        safetyArchiveBox.visibleProperty().bind(
                cloudProvider.valueProperty().isEqualTo("XC Server")
        );
        safetyArchiveBox.managedProperty().bind(safetyArchiveBox.visibleProperty());

        // The same two masked fields serve both Dropbox (app key and secret) and Google Drive
        // (client id and secret). Only the labels change, and Save stores both values under the
        // Dropbox key and secret setters.
        appKey = new PasswordField();
        appKey.setText(IPTVBoss.getConfig().getDropboxAppKey());

        appSecret = new PasswordField();
        appSecret.setText(IPTVBoss.getConfig().getDropboxAppSecret());

        // Runs whenever the provider changes, before Save. It swaps labels and enabled state, and
        // also replaces the global cloud provider util immediately. For Dropbox it installs a new
        // DropboxUtil only when the util is null or a GoogleDriveUtil, so an existing DropboxUtil
        // is kept. "None" clears the util.
        cloudProvider.setOnAction(e -> {
            updateDatabaseBackupLabel();
            if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                appKey.setDisable(false);
                appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                appSecret.setDisable(false);
                appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                    IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                }
            } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Google Drive")) {
                appKey.setDisable(false);
                appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
                appSecret.setDisable(false);
                appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
                if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                    IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                }
            } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("XC Server")) {
                // For XC Server the credential fields follow the safety archive choice, not the
                // primary provider.
                configureAuthorizationFields(
                        safetyArchiveProvider.getSelectionModel().getSelectedItem());
            } else {
                appKey.setDisable(true);
                appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                appSecret.setDisable(true);
                appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                IPTVBoss.setCloudProviderUtil(null);
            }
        });
        // Changing the safety archive reconfigures the credential fields and the global util
        // straight away.
        safetyArchiveProvider.setOnAction(event ->
                configureAuthorizationFields(
                        safetyArchiveProvider.getSelectionModel().getSelectedItem()));

        // Turning cloud sync off only disables the credential fields. Turning it on re-enables
        // them according to the provider selection.
        cloud_sync_enabled.setOnAction(e -> {
            if (cloud_sync_enabled.isSelected() == false) {
                appKey.setDisable(true);
                appSecret.setDisable(true);
            } else {
                if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                    appKey.setDisable(false);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                    appSecret.setDisable(false);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("XC Server")) {
                    configureAuthorizationFields(
                            safetyArchiveProvider.getSelectionModel().getSelectedItem());
                } else {
                    appKey.setDisable(false);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
                    appSecret.setDisable(false);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
                }
            }
        });

        // The provider picker can be changed only while cloud sync is enabled.
        cloudProvider.disableProperty().bind(
                cloud_sync_enabled.selectedProperty().not());

        // The XC flag is checked first. A config with XC as provider and Dropbox as safety archive
        // therefore shows XC Server with Dropbox credentials, not plain Dropbox.
        if (IPTVBoss.getConfig().isXcDatabaseSyncProvider()) {
            cloudProvider.getSelectionModel().select("XC Server");
            configureAuthorizationFields(
                    safetyArchiveProvider.getSelectionModel().getSelectedItem());
        } else if (IPTVBoss.getConfig().isDropboxEnabled()) {
            cloudProvider.getSelectionModel().select("Dropbox");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        } else if (IPTVBoss.getConfig().isDriveEnabled()) {
            cloudProvider.getSelectionModel().select("Google Drive");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
        } else {
            cloudProvider.getSelectionModel().select("None");
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));

        }

        // Recomputed whenever cloud enablement, provider or safety archive changes. For example,
        // cloud on with XC Server and a Google Drive safety archive gives true, and cloud on with
        // XC Server and "None" gives false.
        BooleanBinding requiresAuthorization = Bindings.createBooleanBinding(() ->
                        cloudProviderPresentation(
                                cloud_sync_enabled.isSelected(),
                                cloudProvider.getValue(),
                                safetyArchiveProvider.getValue()).showCredentials(),
                cloud_sync_enabled.selectedProperty(),
                cloudProvider.valueProperty(),
                safetyArchiveProvider.valueProperty());

        // General section rows: language, timeout, its validation message, user agent, and logo
        // size.
        GridPane generalGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(generalGrid, 0, languageLabel, language);
        SettingsSectionSupport.addFormRow(generalGrid, 1, timeoutLabel, timeout);
        Label timeoutValidation =
                validationLabel("Enter a whole number from 1 to 300 seconds.");
        // Accepts whole numbers from 1 to 300 inclusive. "0", "301", "abc" and blank all fail,
        // which shows the message, marks the field invalid and disables Save.
        javafx.beans.binding.BooleanBinding timeoutValid =
                Bindings.createBooleanBinding(
                        () -> isIntegerInRange(timeout.getText(), 1, 300),
                        timeout.textProperty());
        bindValidation(timeout, timeoutValid, timeoutValidation);
        SettingsSectionSupport.addSpanningRow(generalGrid, 2, timeoutValidation);
        SettingsSectionSupport.addFormRow(generalGrid, 3, userAgentLabel, userAgent);
        SettingsSectionSupport.addFormRow(
                generalGrid, 4, layoutEditorLogoSizeLabel, layoutEditorLogoSize);
        VBox generalSection = SettingsSectionSupport.sectionContent(generalGrid);

        GridPane layoutEditorGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addSpanningRow(
                layoutEditorGrid, 0, layoutEditorFullPreviewOverlays);
        SettingsSectionSupport.addSpanningRow(
                layoutEditorGrid, 1, layoutEditorInlineFullPreview);
        SettingsSectionSupport.addFormRow(
                layoutEditorGrid,
                2,
                layoutEditorFullPreviewSizeLabel,
                layoutEditorFullPreviewSize);
        layoutEditorFullPreviewHelp.setWrapText(true);
        layoutEditorFullPreviewHelp.getStyleClass().add("settings-help");
        SettingsSectionSupport.addSpanningRow(
                layoutEditorGrid, 3, layoutEditorFullPreviewHelp);
        VBox layoutEditorSection = SettingsSectionSupport.sectionContent(layoutEditorGrid);

        layoutManagerAttentionHelp.setWrapText(true);
        layoutManagerAttentionHelp.getStyleClass().add("settings-help");
        Label layoutManagerContentCaption = new Label("Content and structure");
        layoutManagerContentCaption.getStyleClass().add("settings-subsection-title");
        Label layoutManagerOutputCaption = new Label("Output status");
        layoutManagerOutputCaption.getStyleClass().add("settings-subsection-title");
        // Two equal 50 percent columns so the content checkboxes line up in pairs whatever the
        // dialog width.
        GridPane layoutManagerContentGrid = new GridPane();
        layoutManagerContentGrid.setHgap(14);
        layoutManagerContentGrid.setVgap(10);
        ColumnConstraints contentColumn = new ColumnConstraints();
        contentColumn.setPercentWidth(50);
        contentColumn.setHgrow(Priority.ALWAYS);
        ColumnConstraints secondContentColumn = new ColumnConstraints();
        secondContentColumn.setPercentWidth(50);
        secondContentColumn.setHgrow(Priority.ALWAYS);
        layoutManagerContentGrid.getColumnConstraints()
                .addAll(contentColumn, secondContentColumn);

        CheckBox[] layoutManagerContentChecks = {
                layoutManagerAttentionUnmappedLiveChannels,
                layoutManagerAttentionMissingLiveLogos,
                layoutManagerAttentionMissingVodLogos,
                layoutManagerAttentionMissingSeriesLogos,
                layoutManagerAttentionMissingSourceChannels,
                layoutManagerAttentionEmptyGroups,
                layoutManagerAttentionBrokenLinks,
                layoutManagerAttentionDuplicateChannelNumbers
        };
        // Places check index i at column i % 2, row i / 2. For example, index 5 goes to column 1,
        // row 2, so the eight checks fill four rows of two.
        for (int index = 0; index < layoutManagerContentChecks.length; index++) {
            CheckBox check = layoutManagerContentChecks[index];
            layoutManagerContentGrid.add(check, index % 2, index / 2);
            GridPane.setHgrow(check, Priority.ALWAYS);
        }

        // The three output-status checks are stacked singly below a separator instead of going
        // into the grid.
        VBox layoutManagerSection = SettingsSectionSupport.sectionContent(
                layoutManagerAttentionHelp,
                layoutManagerContentCaption,
                layoutManagerContentGrid,
                new Separator(),
                layoutManagerOutputCaption,
                layoutManagerAttentionOutputFailures,
                layoutManagerAttentionOutputRunning,
                layoutManagerAttentionOutputNeverGenerated
        );

        GridPane backupGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(backupGrid, 0, backupDaysLabel, backupDays);
        Label backupValidation = validationLabel("Enter a whole number of at least 1 day.");
        // Passes null as the maximum, so any whole number of 1 or more is valid. For example, "0"
        // fails and "3650" passes.
        javafx.beans.binding.BooleanBinding backupValid =
                Bindings.createBooleanBinding(
                        () -> isIntegerInRange(backupDays.getText(), 1, null),
                        backupDays.textProperty());
        bindValidation(backupDays, backupValid, backupValidation);
        SettingsSectionSupport.addSpanningRow(backupGrid, 1, backupValidation);
        SettingsSectionSupport.addSpanningRow(backupGrid, 2, backupRetentionHelp);

        GridPane providerGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(providerGrid, 0, cloudProviderLabel, cloudProvider);
        // The credential rows and the Authorize button show and hide together through
        // requiresAuthorization.
        GridPane credentialsGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(credentialsGrid, 0, appKeyLabel, appKey);
        SettingsSectionSupport.addFormRow(credentialsGrid, 1, appSecretLabel, appSecret);
        FlowPane authorizationActions = SettingsSectionSupport.actionRow(button);
        VBox credentialsBox =
                new VBox(10, credentialsGrid, authorizationActions);
        credentialsBox.visibleProperty().bind(requiresAuthorization);
        credentialsBox.managedProperty().bind(credentialsBox.visibleProperty());

        FlowPane clearProviderActions =
                SettingsSectionSupport.actionRow(clearCloudProviderButton);
        // The clear-provider button appears for any selected provider other than "None", including
        // XC Server.
        BooleanBinding providerSelected = Bindings.createBooleanBinding(
                () -> cloudProvider.getValue() != null
                        && !"None".equalsIgnoreCase(cloudProvider.getValue()),
                cloudProvider.valueProperty());
        clearProviderActions.visibleProperty().bind(providerSelected);
        clearProviderActions.managedProperty().bind(clearProviderActions.visibleProperty());
        Label immediateCloudHelp =
                new Label("Authorization and provider reset actions apply immediately.");
        immediateCloudHelp.getStyleClass().add("settings-help");
        immediateCloudHelp.setWrapText(true);
        // Provider details are hidden entirely while cloud sync is off. Backup retention and the
        // two sync checkboxes stay visible.
        VBox providerDetails = new VBox(10,
                providerGrid,
                safetyArchiveBox,
                credentialsBox,
                clearProviderActions,
                immediateCloudHelp);
        providerDetails.visibleProperty().bind(cloud_sync_enabled.selectedProperty());
        providerDetails.managedProperty().bind(providerDetails.visibleProperty());
        VBox cloudSection = SettingsSectionSupport.sectionContent(
                backupGrid,
                new Separator(),
                cloud_sync_enabled,
                cloud_sync_db,
                providerDetails
        );

        Label m3uHelp = new Label("Global M3U tag changes apply immediately.");
        m3uHelp.getStyleClass().add("settings-help");
        m3uHelp.setWrapText(true);
        Label tinyValidation =
                validationLabel("Enter a TinyURL API key when the service is enabled.");
        // Valid when TinyURL is off, or when the key has non-whitespace text. For example, enabled
        // with "   " fails.
        javafx.beans.binding.BooleanBinding tinyValid =
                Bindings.createBooleanBinding(
                        () -> !tinyUrlEnabled.isSelected()
                                || !tinyUrlKey.getText().isBlank(),
                        tinyUrlEnabled.selectedProperty(),
                        tinyUrlKey.textProperty());
        bindValidation(tinyUrlKey, tinyValid, tinyValidation);
        GridPane tinyGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(tinyGrid, 0, tinyUrlKeyLabel, tinyUrlKey);
        SettingsSectionSupport.addSpanningRow(tinyGrid, 1, tinyValidation);
        HBox playerOutputOptions =
                new HBox(16, bossPlayerM3uOutputEnabled, streamPriorityEnabled);
        playerOutputOptions.setAlignment(Pos.CENTER_LEFT);

        VBox outputSection = SettingsSectionSupport.sectionContent(
                m3uTagsButton,
                m3uHelp,
                playerOutputOptions,
                new Separator(),
                tinyUrlEnabled,
                tinyGrid
        );

        Label shutdownValidation =
                validationLabel("Enter a whole number of at least 1 minute.");
        // Always valid while auto shutdown is off, whatever the text, and the field is disabled
        // then. While it is on, the text must be a whole number of at least 1.
        javafx.beans.binding.BooleanBinding shutdownValid =
                Bindings.createBooleanBinding(
                        () -> !autoshutDown.isSelected()
                                || isIntegerInRange(shutdownTime.getText(), 1, null),
                        autoshutDown.selectedProperty(),
                        shutdownTime.textProperty());
        bindValidation(shutdownTime, shutdownValid, shutdownValidation);
        shutdownTime.disableProperty().bind(autoshutDown.selectedProperty().not());

        GridPane runtimeGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(runtimeGrid, 0, logLevelLabel, logLevel);
        SettingsSectionSupport.addFormRow(runtimeGrid, 1, logTimeZoneLabel, logTimeZone);
        SettingsSectionSupport.addSpanningRow(runtimeGrid, 2, new Separator());
        SettingsSectionSupport.addSpanningRow(runtimeGrid, 3, autoshutDown);
        SettingsSectionSupport.addFormRow(runtimeGrid, 4, shutdownTimeLabel, shutdownTime);
        SettingsSectionSupport.addSpanningRow(runtimeGrid, 5, shutdownValidation);
        VBox runtimeSection = SettingsSectionSupport.sectionContent(runtimeGrid);

        // Each summary label is bound to the controls it describes, so a collapsed section header
        // shows current, unsaved values.
        Label generalSummary = SettingsSectionSupport.summaryLabel();
        generalSummary.textProperty().bind(Bindings.createStringBinding(
                () -> generalSummary(language.getValue(), timeout.getText()),
                language.valueProperty(),
                timeout.textProperty()));
        Label cloudSummary = SettingsSectionSupport.summaryLabel();
        cloudSummary.textProperty().bind(Bindings.createStringBinding(
                () -> cloudSummary(
                        cloud_sync_enabled.isSelected(),
                        cloudProvider.getValue(),
                        cloud_sync_db.isSelected(),
                        backupDays.getText()),
                cloud_sync_enabled.selectedProperty(),
                cloudProvider.valueProperty(),
                cloud_sync_db.selectedProperty(),
                backupDays.textProperty()));
        Label outputSummary = SettingsSectionSupport.summaryLabel();
        outputSummary.textProperty().bind(Bindings.createStringBinding(
                () -> outputSummary(m3uTagCount.get(), tinyUrlEnabled.isSelected()),
                m3uTagCount,
                tinyUrlEnabled.selectedProperty()));
        Label runtimeSummary = SettingsSectionSupport.summaryLabel();
        runtimeSummary.textProperty().bind(Bindings.createStringBinding(
                () -> runtimeSummary(
                        logLevel.getValue(),
                        logTimeZone.getValue(),
                        autoshutDown.isSelected()),
                logLevel.valueProperty(),
                logTimeZone.valueProperty(),
                autoshutDown.selectedProperty()));
        Label layoutEditorSummary = SettingsSectionSupport.summaryLabel();
        layoutEditorSummary.textProperty().bind(Bindings.createStringBinding(
                () -> layoutEditorSummary(
                        layoutEditorFullPreviewOverlays.isSelected(),
                        layoutEditorInlineFullPreview.isSelected(),
                        layoutEditorFullPreviewSize.getValue()),
                layoutEditorFullPreviewOverlays.selectedProperty(),
                layoutEditorInlineFullPreview.selectedProperty(),
                layoutEditorFullPreviewSize.valueProperty()));
        Label layoutManagerSummary = SettingsSectionSupport.summaryLabel();
        layoutManagerSummary.textProperty().bind(Bindings.createStringBinding(
                () -> layoutManagerSummary(
                        layoutManagerAttentionUnmappedLiveChannels.isSelected(),
                        layoutManagerAttentionMissingLiveLogos.isSelected(),
                        layoutManagerAttentionMissingVodLogos.isSelected(),
                        layoutManagerAttentionMissingSeriesLogos.isSelected(),
                        layoutManagerAttentionMissingSourceChannels.isSelected(),
                        layoutManagerAttentionEmptyGroups.isSelected(),
                        layoutManagerAttentionBrokenLinks.isSelected(),
                        layoutManagerAttentionDuplicateChannelNumbers.isSelected(),
                        layoutManagerAttentionOutputFailures.isSelected(),
                        layoutManagerAttentionOutputRunning.isSelected(),
                        layoutManagerAttentionOutputNeverGenerated.isSelected()),
                layoutManagerAttentionUnmappedLiveChannels.selectedProperty(),
                layoutManagerAttentionMissingLiveLogos.selectedProperty(),
                layoutManagerAttentionMissingVodLogos.selectedProperty(),
                layoutManagerAttentionMissingSeriesLogos.selectedProperty(),
                layoutManagerAttentionMissingSourceChannels.selectedProperty(),
                layoutManagerAttentionEmptyGroups.selectedProperty(),
                layoutManagerAttentionBrokenLinks.selectedProperty(),
                layoutManagerAttentionDuplicateChannelNumbers.selectedProperty(),
                layoutManagerAttentionOutputFailures.selectedProperty(),
                layoutManagerAttentionOutputRunning.selectedProperty(),
                layoutManagerAttentionOutputNeverGenerated.selectedProperty()));

        TitledPane layoutEditorSettingsPane = SettingsSectionSupport.sectionPane(
                layoutEditorSectionLabel,
                layoutEditorSummary,
                layoutEditorSection,
                IPTVBoss.getConfig().isLayoutEditorSettingsExpanded(),
                false);
        // The expanded state is written to the config on every toggle, independently of Save or
        // Cancel.
        layoutEditorSettingsPane.expandedProperty().addListener((obs, oldValue, newValue) ->
                IPTVBoss.getConfig().setLayoutEditorSettingsExpanded(newValue));

        // The Layout Manager section always starts collapsed. Its expansion is not persisted.
        TitledPane layoutManagerSettingsPane = SettingsSectionSupport.sectionPane(
                layoutManagerSectionLabel,
                layoutManagerSummary,
                layoutManagerSection,
                false,
                false);

        // Section order in the scroll area. Only General is passed true for initial expansion, and
        // Layout Editor uses the stored state.
        VBox box = new VBox(
                10,
                SettingsSectionSupport.sectionPane(
                        generalSectionLabel,
                        generalSummary,
                        generalSection,
                        true,
                        true
                ),
                layoutEditorSettingsPane,
                layoutManagerSettingsPane,
                SettingsSectionSupport.sectionPane(
                        cloudBackupsSectionLabel,
                        cloudSummary,
                        cloudSection,
                        false,
                        false
                ),
                SettingsSectionSupport.sectionPane(
                        outputLinksSectionLabel,
                        outputSummary,
                        outputSection,
                        false,
                        false
                ),
                SettingsSectionSupport.sectionPane(
                        runtimeLoggingSectionLabel,
                        runtimeSummary,
                        runtimeSection,
                        false,
                        false
                )
        );

        // Fit-to-width stretches the grids to the dialog width. Height is left free so expanded
        // sections scroll vertically.
        ScrollPane scrollPane = new ScrollPane(box);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setPannable(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setBorder(Border.EMPTY);
        scrollPane.setBackground(Background.EMPTY);
        scrollPane.setPadding(Insets.EMPTY);

        panel = new StackPane(scrollPane);
        panel.setBackground(Background.EMPTY);

        // The Authorize button needs non-empty key and secret and a provider that requires
        // authorization.
        button.disableProperty().bind(
                appKey.textProperty().isEmpty().or(
                        appSecret.textProperty().isEmpty()).or(
                        requiresAuthorization.not()));
        // Dispatches on getAuthorizationProvider(), so with XC Server it authorizes the safety
        // archive provider. The token request uses trimmed values and runs at once, independently
        // of Save. Any provider other than Dropbox or Google Drive does nothing.
        button.setOnAction(e -> {
            String authorizationProvider = getAuthorizationProvider();
            if (cloud_sync_enabled.isSelected() && authorizationProvider.equalsIgnoreCase("Dropbox")) {
                if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                    if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                        IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                    }
                    IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                }
            } else if (cloud_sync_enabled.isSelected() && authorizationProvider.equalsIgnoreCase("Google Drive")) {
                if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                    if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                        IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                    }
                    IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                }
            }
        });

        clearCloudProviderButton.setOnAction(event -> clearCloudProvider());

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The OK button is relabelled and stays disabled while any validation fails or a cloud
        // transition is running.
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        SimpleBooleanProperty cloudSettingsSaving = new SimpleBooleanProperty(false);
        saveButton.setText("Save Settings");
        saveButton.disableProperty().bind(timeoutValid.not()
                .or(backupValid.not())
                .or(shutdownValid.not())
                .or(tinyValid.not())
                .or(cloudSettingsSaving));
        // Cancel is disabled and window close requests are consumed while cloudSettingsSaving is
        // true, so the dialog cannot close halfway through a provider change.
        dialog.getDialogPane().lookupButton(ButtonType.CANCEL)
                .disableProperty().bind(cloudSettingsSaving);
        dialog.setOnCloseRequest(event -> {
            if (cloudSettingsSaving.get()) {
                event.consume();
            }
        });
        dialog.getDialogPane().setContent(panel);
        // Focus is requested after the current pulse, once the dialog content is attached.
        Platform.runLater(() -> {
            language.requestFocus();
        });

        // Single-element array so the lambdas can change it. Once set to true, the filter lets the
        // re-fired Save pass through to normal OK handling and the result converter.
        boolean[] cloudTransitionPrepared = {false};
        // This filter sees the Save click before the dialog's own OK handling. Returning leaves
        // the click alone, while consuming it keeps the dialog open during background work.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (cloudTransitionPrepared[0]) {
                return;
            }
            String selected = cloudProvider.getValue();
            Config currentConfig = IPTVBoss.getConfig();
            boolean previous = currentConfig.isXcDatabaseSyncProvider();
            boolean paired = IPTVBoss.getXcCloudSyncCoordinator().isPaired();
            // True when nothing is paired, database sync stays on, and the archive provider
            // changes. For example, the stored provider is NONE and the user selects Dropbox.
            boolean localArchiveRecovery = shouldCheckUnpairedArchive(
                    currentConfig.getDatabaseSyncProvider(),
                    selected,
                    paired,
                    cloud_sync_enabled.isSelected() && cloud_sync_db.isSelected());
            // Moving from a paired XC provider to Dropbox or Google Drive with cloud still on is a
            // handoff.
            boolean archiveHandoff = previous && paired
                    && cloud_sync_enabled.isSelected()
                    && ("Dropbox".equals(selected) || "Google Drive".equals(selected));
            // A paired XC provider is released when cloud or database sync is turned off or
            // another provider is chosen. In the worker, handoff takes precedence over release.
            boolean releaseXc = previous && paired
                    && (!cloud_sync_enabled.isSelected()
                    || !cloud_sync_db.isSelected()
                    || !"XC Server".equals(selected));
            // Applies when the stored provider is Dropbox or Drive and not XC. It is true if sync
            // is turned off or the selection differs. For example, stored Dropbox with Google
            // Drive selected gives true.
            boolean releaseArchive = !previous
                    && (currentConfig.isDropboxEnabled()
                    || currentConfig.isDriveEnabled())
                    && (!cloud_sync_enabled.isSelected()
                    || !cloud_sync_db.isSelected()
                    || !selected.equals(currentConfig.isDropboxEnabled()
                    ? "Dropbox"
                    : "Google Drive"));
            // With no transition needed, the click proceeds straight to the result converter.
            if (!archiveHandoff && !releaseXc && !releaseArchive
                    && !localArchiveRecovery) {
                return;
            }
            event.consume();
            cloudSettingsSaving.set(true);
            // Carries a failure message from the worker to the completion callback.
            AtomicReference<String> failure = new AtomicReference<>();
            new ProgressWait(panel, () -> {
                // The verified local backup is made before any provider handoff or release.
                if (localArchiveRecovery) {
                    IPTVBoss.getDatabaseBackuper()
                            .createVerifiedLocalBackup();
                }
                if (archiveHandoff) {
                    XCCloudClient.ApiResponse result =
                            IPTVBoss.getXcCloudSyncCoordinator()
                                    .switchToArchiveProvider(
                                            "Dropbox".equals(selected)
                                                    ? DatabaseSyncProvider.DROPBOX
                                                    : DatabaseSyncProvider.GOOGLE_DRIVE);
                    if (!result.success()) {
                        failure.set(result.message());
                    }
                } else if (releaseXc) {
                    IPTVBoss.getXcCloudSyncCoordinator().releaseLease();
                }
                // Independent of the XC branches, so an archive lock release can run in the same
                // pass.
                if (releaseArchive) {
                    IPTVBoss.releaseOwnedCloudSyncLock();
                }
            }, "Saving Cloud Settings", "Could not change database sync provider",
                    () -> {
                        // On failure the error alert is shown and the dialog stays open with
                        // nothing saved. On success the flag is set and Save is fired again, which
                        // the filter now passes.
                        cloudSettingsSaving.set(false);
                        if (failure.get() != null) {
                            Alert alert = new Alert(
                                    Alert.AlertType.ERROR,
                                    failure.get(),
                                    ButtonType.CLOSE);
                            IPTVBoss.initDialogOwner(
                                    alert,
                                    dialog.getDialogPane().getScene().getWindow());
                            alert.setHeaderText(
                                    "Database Sync Provider Was Not Changed");
                            alert.showAndWait();
                            return;
                        }
                        cloudTransitionPrepared[0] = true;
                        saveButton.fire();
                    }, null, () -> cloudSettingsSaving.set(false),
                    () -> Platform.runLater(() -> cloudSettingsSaving.set(false)),
                    ProgressWait.Configuration.defaults(panel));
        });

        // Runs for any closing button. Only OK changes the shared config, which is changed in
        // place before being returned.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                String selectedCloudProvider = cloudProvider.getSelectionModel().getSelectedItem();
                // Works out the stored provider in the same order as the initial selection, with
                // XC first, then Dropbox, then Drive.
                String previousCloudProvider = "None";
                if (config.isXcDatabaseSyncProvider()) {
                    previousCloudProvider = "XC Server";
                } else if (config.isDropboxEnabled()) {
                    previousCloudProvider = "Dropbox";
                } else if (config.isDriveEnabled()) {
                    previousCloudProvider = "Google Drive";
                }

                // Captured before the provider setters below, because shouldCheckUnpairedArchive
                // later needs the old value.
                DatabaseSyncProvider previousDatabaseProvider =
                        config.getDatabaseSyncProvider();
                boolean previousXcProvider = config.isXcDatabaseSyncProvider();
                boolean pairedXcProvider =
                        previousXcProvider && IPTVBoss.getXcCloudSyncCoordinator().isPaired();
                // Case-insensitive string comparison between the selected provider and the stored
                // one.
                boolean cloudProviderSwitching =
                        !selectedCloudProvider.equalsIgnoreCase(previousCloudProvider);
                // Only a move between two real providers clears the generated cloud links. For
                // example, Dropbox to XC Server clears them, and None to Dropbox does not.
                boolean switchingBetweenProviders =
                        isCloudProvider(previousCloudProvider)
                                && isCloudProvider(selectedCloudProvider)
                                && !selectedCloudProvider.equalsIgnoreCase(previousCloudProvider);
                if (switchingBetweenProviders) {
                    IPTVBoss.clearGeneratedCloudLinks();
                }

                boolean disablingCloudBackup =
                        !cloud_sync_enabled.isSelected()
                                || selectedCloudProvider.equalsIgnoreCase("None")
                                || !cloud_sync_db.isSelected();

                // When the stored provider was Dropbox or Drive, the util is dropped on a provider
                // change or when backup is disabled. The branches below may then install a fresh
                // one.
                if (config.isDropboxEnabled() || config.isDriveEnabled()) {
                    if (cloudProviderSwitching || disablingCloudBackup) {
                        IPTVBoss.setCloudProviderUtil(null);
                    }
                }

                if (cloud_sync_enabled.isSelected()) {
                    // XC Server keeps the safety archive as the Dropbox or Drive flag. A direct
                    // Dropbox or Drive choice sets only its own flag and makes sure a matching
                    // util exists.
                    if (selectedCloudProvider.equalsIgnoreCase("XC Server")) {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
                        String safetyProvider = safetyArchiveProvider.getSelectionModel().getSelectedItem();
                        config.setDropboxEnabled("Dropbox".equalsIgnoreCase(safetyProvider));
                        config.setDriveEnabled("Google Drive".equalsIgnoreCase(safetyProvider));
                    } else if (selectedCloudProvider.equalsIgnoreCase("Dropbox")) {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.DROPBOX);
                        config.setDropboxEnabled(true);
                        config.setDriveEnabled(false);
                        if (IPTVBoss.getCloudProviderUtil() == null
                                || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                            IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                        }
                    } else if (selectedCloudProvider.equalsIgnoreCase("Google Drive")) {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.GOOGLE_DRIVE);
                        config.setDropboxEnabled(false);
                        config.setDriveEnabled(true);
                        if (IPTVBoss.getCloudProviderUtil() == null
                                || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                            IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                        }
                    } else {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
                        config.setDropboxEnabled(false);
                        config.setDriveEnabled(false);
                        IPTVBoss.setCloudProviderUtil(null);
                    }
                } else {
                    // Cloud off resets the provider to NONE and clears every provider flag and the
                    // global util.
                    config.setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
                    config.setXcCloudSyncEnabled(false);
                    config.setDropboxEnabled(false);
                    config.setDriveEnabled(false);
                    IPTVBoss.setCloudProviderUtil(null);
                }

                // Backup counts as on only when both cloud sync and database backup are checked.
                boolean effectiveDatabaseBackup =
                        cloud_sync_enabled.isSelected()
                                && cloud_sync_db.isSelected();
                // XC cloud sync is stored as enabled only for effective backup with XC Server
                // selected.
                boolean selectedXcProvider =
                        effectiveDatabaseBackup
                                && selectedCloudProvider.equalsIgnoreCase("XC Server");
                boolean firstCloudSync = false;
                // This uses the backup and XC sync flags before the two setters below overwrite them,
                // so firstCloudSync is true only when effective backup goes from off to on during
                // this save.
                boolean previousEffectiveDatabaseBackup = localDatabaseBackupEnabled(
                        config.isDbBackupEnabled(false),
                        previousXcProvider,
                        config.isXcCloudSyncEnabled());
                if (!previousEffectiveDatabaseBackup && effectiveDatabaseBackup) {
                    firstCloudSync = true;
                }
                config.setXcCloudSyncEnabled(selectedXcProvider);
                config.setDbBackupEnabled(effectiveDatabaseBackup);
                // These parses assume the bound validations passed. The Save button stays disabled
                // while backupDays or timeout is out of range, or while auto shutdown is on and
                // shutdownTime is out of range. An invalid shutdownTime keeps the stored value.
                config.setBackupDays(Integer.parseInt(backupDays.getText().trim()));
                config.setAutoShutdown(autoshutDown.isSelected());
                int shutdownTimeInt = isIntegerInRange(shutdownTime.getText(), 1, null)
                        ? Integer.parseInt(shutdownTime.getText().trim())
                        : config.getShutdownTime();
                config.setShutdownTime(shutdownTimeInt);
                // The idle transition duration follows the stored shutdown minutes. For example,
                // 30 gives a 30-minute duration.
                IPTVBoss.getTransition().durationProperty().setValue(Duration.minutes(config.getShutdownTime()));
                // Key and secret are saved trimmed under the Dropbox setters, whichever provider
                // they belong to.
                config.setDropboxAppKey(appKey.getText().trim());
                config.setDropboxAppSecret(appSecret.getText().trim());
                config.setTimeOut(Integer.parseInt(timeout.getText().trim()));
                if (IPTVBoss.getBossAuthorization() != null
                        && IPTVBoss.getBossAuthorization().isProMember()) {
                    config.setBossPlayerM3uOutputEnabled(
                            bossPlayerM3uOutputEnabled.isSelected());
                }
                // Compared before the setter runs, so an open layout editor refreshes its priority
                // controls only when the value actually changed.
                boolean streamPriorityChanged = config.isStreamPriorityEnabled()
                        != streamPriorityEnabled.isSelected();
                config.setStreamPriorityEnabled(
                        streamPriorityEnabled.isSelected());
                if (streamPriorityChanged
                        && IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane()
                            .refreshStreamPriorityControls();
                }
                config.setTinyUrlEnabled(tinyUrlEnabled.isSelected());
                config.setTinyUrlAPIKey(tinyUrlKey.getText().trim());
                config.setUserAgent(userAgent.getText());
                config.setLayoutEditorLogoSize(layoutEditorLogoSize.getValue());
                config.setLayoutEditorFullPreviewOverlays(
                        layoutEditorFullPreviewOverlays.isSelected());
                config.setLayoutEditorInlineFullPreview(
                        layoutEditorInlineFullPreview.isSelected());
                config.setLayoutEditorFullPreviewSize(layoutEditorFullPreviewSize.getValue());
                config.setLayoutManagerAttentionUnmappedLiveChannels(
                        layoutManagerAttentionUnmappedLiveChannels.isSelected());
                config.setLayoutManagerAttentionMissingLiveLogos(
                        layoutManagerAttentionMissingLiveLogos.isSelected());
                config.setLayoutManagerAttentionMissingVodLogos(
                        layoutManagerAttentionMissingVodLogos.isSelected());
                config.setLayoutManagerAttentionMissingSeriesLogos(
                        layoutManagerAttentionMissingSeriesLogos.isSelected());
                config.setLayoutManagerAttentionMissingSourceChannels(
                        layoutManagerAttentionMissingSourceChannels.isSelected());
                config.setLayoutManagerAttentionEmptyGroups(
                        layoutManagerAttentionEmptyGroups.isSelected());
                config.setLayoutManagerAttentionBrokenLinks(
                        layoutManagerAttentionBrokenLinks.isSelected());
                config.setLayoutManagerAttentionDuplicateChannelNumbers(
                        layoutManagerAttentionDuplicateChannelNumbers.isSelected());
                config.setLayoutManagerAttentionOutputFailures(
                        layoutManagerAttentionOutputFailures.isSelected());
                config.setLayoutManagerAttentionOutputRunning(
                        layoutManagerAttentionOutputRunning.isSelected());
                config.setLayoutManagerAttentionOutputNeverGenerated(
                        layoutManagerAttentionOutputNeverGenerated.isSelected());
                // Pushes the new logo and preview settings to the open editor, then asks the
                // layouts view to update.
                if (IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane().applyLayoutEditorLogoSize(
                            config.getLayoutEditorLogoSize());
                    IPTVBoss.getLayoutsEditorPane()
                            .applyLayoutEditorFullPreviewSettings(
                                    config.isLayoutEditorFullPreviewOverlays(),
                                    config.isLayoutEditorInlineFullPreview(),
                                    config.getLayoutEditorFullPreviewSize());
                }
                if (IPTVBoss.getLayoutsGUIPane() != null) {
                    IPTVBoss.getLayoutsGUIPane().update();
                }

                // The log level takes effect in LoggerManager immediately, not only on the next
                // start.
                config.setLogLevel(logLevel.getSelectionModel().getSelectedItem());
                config.setLogTimeZoneId(logTimeZone.getSelectionModel().getSelectedItem());
                LoggerManager.setLogLevel(LogLevel.valueOf(logLevel.getSelectionModel().getSelectedItem()));
                config.setLanguage(language.getSelectionModel().getSelectedItem());
                // Re-evaluated with the provider captured before the setters and the current
                // pairing state, using the effective backup flag.
                boolean unpairedArchiveSelection = shouldCheckUnpairedArchive(
                        previousDatabaseProvider,
                        selectedCloudProvider,
                        IPTVBoss.getXcCloudSyncCoordinator().isPaired(),
                        effectiveDatabaseBackup);
                // A first sync runs for an unpaired archive selection, or when backup has just
                // turned on, unless a paired XC provider is moving to a non-XC provider. For
                // example, None to Dropbox with backup runs it, and paired XC to Dropbox does not.
                boolean enableFirstSync =
                        unpairedArchiveSelection
                                || (firstCloudSync
                                && (!pairedXcProvider
                                || selectedCloudProvider
                                .equalsIgnoreCase("XC Server")));
                AtomicReference<IPTVBoss.CloudRefreshResult> syncResult =
                        new AtomicReference<>();
                // Passes null as the owner node because the dialog is closing. This work happens
                // after the config has already been updated.
                new ProgressWait(null, () -> {
                    if (unpairedArchiveSelection) {
                        // Clears XC state before the rebuild so the chosen archive provider starts
                        // without XC pairing leftovers.
                        IPTVBoss.clearXcCloudStateAfterUnlink();
                    }
                    IPTVBoss.rebuildCloudProviderAndSyncState();
                    if (enableFirstSync) {
                        IPTVBoss.CloudRefreshResult result =
                                IPTVBoss.checkSyncStatusWithOutcome(false, false);
                        syncResult.set(result);
                        // A failed first sync rolls back: backup off, and for XC also sync off
                        // plus a lease release. State is then rebuilt again so runtime matches the
                        // rolled-back config.
                        if (result != null && !result.successful()) {
                            config.setDbBackupEnabled(false);
                            if (config.isXcDatabaseSyncProvider()) {
                                config.setXcCloudSyncEnabled(false);
                                IPTVBoss.getXcCloudSyncCoordinator()
                                        .releaseLease();
                            }
                            IPTVBoss.rebuildCloudProviderAndSyncState();
                        }
                    }
                }, "Updating Cloud Sync", "Could not update cloud sync", () -> {
                    // The alert is owned by the original reference window, since the settings
                    // dialog may already be gone.
                    IPTVBoss.CloudRefreshResult result = syncResult.get();
                    if (result != null && !result.successful()) {
                        Alert alert = new Alert(
                                Alert.AlertType.ERROR,
                                result.warningMessage(),
                                ButtonType.CLOSE);
                        IPTVBoss.initDialogOwner(alert, referenceWindow);
                        alert.getDialogPane().getStylesheets()
                                .add(IPTVBoss.getStyleSheet());
                        alert.setHeaderText("Database Sync Was Not Enabled");
                        alert.showAndWait();
                    }
                });

                return config;
            }
            return null;
        });

        // Sets the pro lock state, and with it the checkbox texts and disabled bindings, before
        // the dialog first shows.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        // Blocks until the dialog closes. The output controls refresh afterwards whether the user
        // saved or cancelled.
        dialog.showAndWait();
        if (IPTVBoss.getLayoutsGUIPane() != null) {
            IPTVBoss.getLayoutsGUIPane().refreshBossOutputControls();
        }
    }

    /**
     * Returns true only when XC is not paired, database sync is on, and the selection is an
     * archive provider different from the previous one. For example, (NONE, "Dropbox", false,
     * true) gives true, (DROPBOX, "Dropbox", false, true) gives false, and any paired call gives
     * false.
     */
    static boolean shouldCheckUnpairedArchive(
            DatabaseSyncProvider previous,
            String selected,
            boolean paired,
            boolean databaseSyncEnabled) {
        if (paired || !databaseSyncEnabled) {
            return false;
        }
        return ("Dropbox".equals(selected)
                && previous != DatabaseSyncProvider.DROPBOX)
                || ("Google Drive".equals(selected)
                && previous != DatabaseSyncProvider.GOOGLE_DRIVE);
    }

    /**
     * Null or blank input fails. The text is trimmed before parsing, and a null maximum means no
     * upper bound. Text beyond int range throws NumberFormatException and gives false. For
     * example, (" 12 ", 1, 300) gives true and ("99999999999", 1, null) gives false.
     */
    static boolean isIntegerInRange(
            String value,
            int minimum,
            Integer maximum) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= minimum
                    && (maximum == null || parsed <= maximum);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * For example, ("english", "30") gives "english · Timeout 30s", and a blank timeout shows "—"
     * in its place.
     */
    static String generalSummary(String language, String timeout) {
        return safeValue(language, "No language")
                + " · Timeout "
                + safeValue(timeout, "—")
                + "s";
    }

    /**
     * Inline preview wins over overlays. For example, (true, false, null) gives "Overlay preview ·
     * Medium", because a null size falls back to "Medium".
     */
    static String layoutEditorSummary(
            boolean overlays,
            boolean inline,
            LayoutEditorPreviewSize size) {
        String mode = inline
                ? "Inline preview"
                : overlays ? "Overlay preview" : "Preview off";
        return mode
                + " · "
                + safeValue(size == null ? null : size.toString(), "Medium");
    }

    /**
     * Counts the true flags and pluralises the word check. One flag gives "1 attention check
     * enabled", and zero or three give "0 attention checks enabled" and "3 attention checks
     * enabled".
     */
    static String layoutManagerSummary(
            boolean unmappedLiveChannels,
            boolean missingLiveLogos,
            boolean missingVodLogos,
            boolean missingSeriesLogos,
            boolean missingSourceChannels,
            boolean emptyGroups,
            boolean brokenLinks,
            boolean duplicateChannelNumbers,
            boolean outputFailures,
            boolean outputRunning,
            boolean outputNeverGenerated) {
        int enabledChecks = 0;
        if (unmappedLiveChannels) {
            enabledChecks++;
        }
        if (missingLiveLogos) {
            enabledChecks++;
        }
        if (missingVodLogos) {
            enabledChecks++;
        }
        if (missingSeriesLogos) {
            enabledChecks++;
        }
        if (missingSourceChannels) {
            enabledChecks++;
        }
        if (emptyGroups) {
            enabledChecks++;
        }
        if (brokenLinks) {
            enabledChecks++;
        }
        if (duplicateChannelNumbers) {
            enabledChecks++;
        }
        if (outputFailures) {
            enabledChecks++;
        }
        if (outputRunning) {
            enabledChecks++;
        }
        if (outputNeverGenerated) {
            enabledChecks++;
        }
        return enabledChecks + " attention check"
                + (enabledChecks == 1 ? "" : "s")
                + " enabled";
    }

    /**
     * Eight-flag form that forwards to the full version with the three logo checks fixed to false.
     */
    static String layoutManagerSummary(
            boolean unmappedLiveChannels,
            boolean missingSourceChannels,
            boolean emptyGroups,
            boolean brokenLinks,
            boolean duplicateChannelNumbers,
            boolean outputFailures,
            boolean outputRunning,
            boolean outputNeverGenerated) {
        return layoutManagerSummary(
                unmappedLiveChannels,
                false,
                false,
                false,
                missingSourceChannels,
                emptyGroups,
                brokenLinks,
                duplicateChannelNumbers,
                outputFailures,
                outputRunning,
                outputNeverGenerated);
    }

    /**
     * When cloud is off, only the retention is shown. For example, (true, "Dropbox", false, "7")
     * gives "Dropbox · Database backup off · Retain 7 days", and (false, null, true, "") gives
     * "Cloud off · Retain — days".
     */
    static String cloudSummary(
            boolean enabled,
            String provider,
            boolean databaseBackup,
            String retentionDays) {
        String retention = "Retain " + safeValue(retentionDays, "—") + " days";
        if (!enabled) {
            return "Cloud off · " + retention;
        }
        return safeValue(provider, "No provider")
                + " · Database backup "
                + (databaseBackup ? "on" : "off")
                + " · "
                + retention;
    }

    /**
     * For a non-XC provider this is simply the backup flag. For XC, sync must also be enabled. For
     * example, (true, true, false) gives false and (true, false, false) gives true.
     */
    static boolean localDatabaseBackupEnabled(
            boolean databaseBackupEnabled,
            boolean xcProvider,
            boolean xcSyncEnabled) {
        return databaseBackupEnabled
                && (!xcProvider || xcSyncEnabled);
    }

    /**
     * For example, (1, true) gives "1 global M3U tag · TinyURL on", and (0, false) gives "0 global
     * M3U tags · TinyURL off".
     */
    static String outputSummary(int m3uTagCount, boolean tinyUrlEnabled) {
        return m3uTagCount
                + " global M3U tag"
                + (m3uTagCount == 1 ? "" : "s")
                + " · TinyURL "
                + (tinyUrlEnabled ? "on" : "off");
    }

    /**
     * Null or blank values show their fallback text. For example, ("INFO", "UTC", false) gives
     * "INFO · UTC · Auto shutdown off".
     */
    static String runtimeSummary(
            String logLevel,
            String timeZone,
            boolean autoShutdown) {
        return safeValue(logLevel, "No log level")
                + " · "
                + safeValue(timeZone, "No time zone")
                + " · Auto shutdown "
                + (autoShutdown ? "on" : "off");
    }

    /**
     * With XC Server, the safety archive decides whether credentials are needed. Everything is
     * false when cloud is off. For example, (true, "XC Server", "None") gives credentials false
     * and safety archive true.
     */
    static CloudProviderPresentation cloudProviderPresentation(
            boolean cloudEnabled,
            String provider,
            String safetyArchiveProvider) {
        boolean xcServer = "XC Server".equalsIgnoreCase(provider);
        String authorizationProvider = xcServer
                ? safetyArchiveProvider
                : provider;
        boolean credentials = cloudEnabled &&
                ("Dropbox".equalsIgnoreCase(authorizationProvider)
                        || "Google Drive".equalsIgnoreCase(authorizationProvider));
        boolean showSafetyArchive = cloudEnabled && xcServer;
        return new CloudProviderPresentation(
                cloudEnabled,
                showSafetyArchive,
                credentials
        );
    }

    /**
     * Visibility flags worked out from the cloud selections. The dialog binds the credentials box
     * to showCredentials.
     */
    record CloudProviderPresentation(
            boolean showProviderDetails,
            boolean showSafetyArchive,
            boolean showCredentials
    ) {
    }

    /**
     * Wrapping message label styled as a validation error. Its visibility is set by
     * bindValidation.
     */
    private static Label validationLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("settings-validation-message");
        return label;
    }

    /**
     * The message shows only while invalid, and managed follows visible so a valid field leaves no
     * gap. The "invalid" style class is added at most once and removed when valid. The first run
     * applies the state for the initial text.
     */
    private static void bindValidation(
            TextField field,
            javafx.beans.binding.BooleanBinding valid,
            Label message) {
        message.visibleProperty().bind(valid.not());
        message.managedProperty().bind(message.visibleProperty());
        Runnable updateStyle = () -> {
            if (valid.get()) {
                field.getStyleClass().remove("invalid");
            } else if (!field.getStyleClass().contains("invalid")) {
                field.getStyleClass().add("invalid");
            }
        };
        valid.addListener((observable, oldValue, newValue) -> updateStyle.run());
        updateStyle.run();
    }

    /**
     * Trims non-blank values, so "  30 " is shown as "30".
     */
    private static String safeValue(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Lists every entry in the langs folder under the main folder, files or directories, in the
     * order listFiles returns. The main folder string is joined directly to "langs/", so it must
     * end with a separator. A missing folder gives an empty list.
     */
    private ArrayList<String> getLanguages() {
        ArrayList<String> outList = new ArrayList<>();
        File folder = new File(IPTVBoss.getMainFolder() + "langs/");
        if (folder.exists() && folder.isDirectory() && folder.listFiles() != null) {
            for (File fileEntry : Objects.requireNonNull(folder.listFiles())) {
                outList.add(getFilenameWithoutExtension(fileEntry.getName()));
            }
        }
        return outList;
    }

    /**
     * Strips only the last extension: "a.b.json" becomes "a.b". Names whose only dot is at index
     * 0, such as ".hidden", or that have no dot are returned unchanged.
     */
    private String getFilenameWithoutExtension(String fileName) {
        if (fileName.indexOf(".") > 0) {
            return fileName.substring(0, fileName.lastIndexOf("."));
        } else {
            return fileName;
        }
    }

    /**
     * Unlocking re-enables the bound controls and removes the padlock from both checkbox texts.
     */
    public void unlockPro() {
        proControlsUnlocked.set(true);
        bossPlayerM3uOutputEnabled.setText("Enable Boss Player Output for M3U");
        updateDatabaseBackupLabel();
    }

    /**
     * Locking disables the bound controls and prefixes the padlock to both checkbox texts.
     */
    public void lockPro() {
        proControlsUnlocked.set(false);
        bossPlayerM3uOutputEnabled.setText("🔒 Enable Boss Player Output for M3U");
        updateDatabaseBackupLabel();
    }

    /**
     * Re-applies translated text after a language change. It also resets the provider, safety
     * archive and credential fields from the stored config, so unsaved cloud choices in the dialog
     * are replaced by the saved ones.
     */
    public void updateStrings() {
        languageLabel.setText(new TextFormatter().format("dialogs.language"));
        layoutEditorLogoSizeLabel
                .setText(new TextFormatter().format("dialogs.layoutEditorLogoSize"));
        layoutEditorFullPreviewSizeLabel
                .setText(new TextFormatter().format("dialogs.layoutEditorFullPreviewSize"));
        layoutEditorFullPreviewHelp
                .setText(new TextFormatter().format("dialogs.layoutEditorFullPreviewHelp"));
        layoutEditorSectionLabel
                .setText(new TextFormatter().format("dialogs.layoutEditorSettingsSection"));
        layoutEditorFullPreviewOverlays
                .setText(new TextFormatter().format("dialogs.layoutEditorFullPreviewOverlays"));
        layoutEditorInlineFullPreview
                .setText(new TextFormatter().format("dialogs.layoutEditorInlineFullPreview"));
        dialog.setTitle(new TextFormatter().format("dialogs.settingsTitle"));
        backupDaysLabel
                .setText(new TextFormatter().format("dialogs.backupRetention"));
        backupRetentionHelp
                .setText(new TextFormatter().format("dialogs.backupRetentionHelp"));
        generalSectionLabel.setText(new TextFormatter().format("dialogs.generalSettingsSection"));
        cloudBackupsSectionLabel.setText(new TextFormatter().format("dialogs.cloudBackupsSection"));
        outputLinksSectionLabel.setText(new TextFormatter().format("dialogs.outputLinksSection"));
        runtimeLoggingSectionLabel.setText(new TextFormatter().format("dialogs.runtimeLoggingSection"));
        userAgentLabel.setText(new TextFormatter().format("dialogs.userAgent"));
        m3uTagsButton.setText("Global M3U Tags");
        timeoutLabel.setText(new TextFormatter().format("dialogs.timeout"));
        shutdownTimeLabel.setText(new TextFormatter().format("dialogs.shutdownTime"));
        autoshutDown.setText(new TextFormatter().format("dialogs.enableAutoShutdown"));
        cloudProviderLabel.setText(new TextFormatter().format("dialogs.cloudProvider"));
        cloud_sync_enabled.setText(new TextFormatter().format("dialogs.cloudSyncEnabled"));
        updateDatabaseBackupLabel();
        appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
        appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        button.setText(new TextFormatter().format("dialogs.authorize"));
        clearCloudProviderButton.setText(
                new TextFormatter().format("dialogs.clearCloudProvider"));
        // The same precedence as the constructor: XC first, then Dropbox, then Drive, then None.
        if (IPTVBoss.getConfig().isXcDatabaseSyncProvider()) {
            cloudProvider.getSelectionModel().select("XC Server");
            safetyArchiveProvider.getSelectionModel().select(
                    IPTVBoss.getConfig().isDropboxEnabled()
                            ? "Dropbox"
                            : IPTVBoss.getConfig().isDriveEnabled()
                            ? "Google Drive"
                            : "None"
            );
            configureAuthorizationFields(
                    safetyArchiveProvider.getSelectionModel().getSelectedItem());
        } else if (IPTVBoss.getConfig().isDropboxEnabled()) {
            cloudProvider.getSelectionModel().select("Dropbox");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        } else if (IPTVBoss.getConfig().isDriveEnabled()) {
            cloudProvider.getSelectionModel().select("Google Drive");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
        } else {
            cloudProvider.getSelectionModel().select("None");
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        }
        updateDatabaseBackupLabel();

        // Re-applies the pro lock so the padlock prefixes survive the relabelling.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    /**
     * Uses a fixed English label for XC Server and the translated label otherwise, with the
     * padlock prefix while pro controls are locked.
     */
    private void updateDatabaseBackupLabel() {
        String label = cloudProvider.getValue() != null
                && cloudProvider.getValue().equalsIgnoreCase("XC Server")
                ? "Back up this installation"
                : new TextFormatter().format("dialogs.databaseSyncEnabled");
        cloud_sync_db.setText(
                proControlsUnlocked.get() ? label : "🔒 " + label);
    }

    /**
     * Runs only after the user confirms with OK. It changes the config, deletes credential files
     * and rebuilds sync state at once, so Cancel on the settings dialog does not undo it.
     */
    private void clearCloudProvider() {
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        // The scene can be null before the dialog is shown, in which case a null owner window is
        // passed.
        IPTVBoss.initDialogOwner(
                confirmation,
                dialog.getDialogPane().getScene() == null
                        ? null
                        : dialog.getDialogPane().getScene().getWindow());
        confirmation.getDialogPane().getStylesheets()
                .add(IPTVBoss.getStyleSheet());
        confirmation.setTitle(
                new TextFormatter().format("dialogs.clearCloudProvider"));
        confirmation.setHeaderText(
                new TextFormatter()
                        .format("dialogs.clearCloudProviderConfirmHeader"));
        confirmation.setContentText(
                new TextFormatter().format("dialogs.clearCloudProviderConfirm"));
        confirmation.getButtonTypes()
                .setAll(ButtonType.CANCEL, ButtonType.OK);
        confirmation.showAndWait();
        if (confirmation.getResult() != ButtonType.OK) {
            return;
        }

        Config config = IPTVBoss.getConfig();
        // A failure to release the cloud sync lock is logged and the clearing continues.
        try {
            IPTVBoss.releaseOwnedCloudSyncLock();
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(
                    "Failed to release cloud sync lock while clearing cloud provider.",
                    LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        // Clears every provider flag, the sync flags, the stored keys and both tokens, then
        // removes generated cloud links.
        config.setDropboxEnabled(false);
        config.setDriveEnabled(false);
        config.setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
        config.setXcCloudSyncEnabled(false);
        config.setDbBackupEnabled(false);
        config.setDropboxAppKey("");
        config.setDropboxAppSecret("");
        config.setDropboxAccessToken("");
        config.setCloudToken("");
        IPTVBoss.clearGeneratedCloudLinks();

        deleteCredentialFile("dbcredential.json");
        deleteCredentialFile("gdcredentials.json");

        // Runtime state is rebuilt from the cleared config before the controls are reset to match
        // it.
        IPTVBoss.rebuildCloudProviderAndSyncState();

        cloud_sync_enabled.setSelected(false);
        cloud_sync_db.setSelected(false);
        cloudProvider.getSelectionModel().select("None");
        safetyArchiveProvider.getSelectionModel().select("None");
        appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
        appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        appKey.clear();
        appSecret.clear();
        appKey.setDisable(true);
        appSecret.setDisable(true);
    }

    /**
     * True only for the three real providers, case-insensitive. Null and "None" give false.
     */
    private boolean isCloudProvider(String provider) {
        return provider != null && (provider.equalsIgnoreCase("Dropbox")
                || provider.equalsIgnoreCase("Google Drive")
                || provider.equalsIgnoreCase("XC Server"));
    }

    /**
     * For XC Server it returns the safety archive choice, and otherwise the selected provider. A
     * null selection in either case becomes "None".
     */
    private String getAuthorizationProvider() {
        String selected = cloudProvider.getSelectionModel().getSelectedItem();
        if ("XC Server".equalsIgnoreCase(selected)) {
            String safety = safetyArchiveProvider.getSelectionModel().getSelectedItem();
            return safety == null ? "None" : safety;
        }
        return selected == null ? "None" : selected;
    }

    /**
     * Sets labels, enabled state and the global util for Dropbox or Google Drive, reusing a util
     * that already matches. Any other value, including null, disables the fields and clears the
     * util.
     */
    private void configureAuthorizationFields(String provider) {
        String selected = provider == null ? "None" : provider;
        if ("Dropbox".equalsIgnoreCase(selected)) {
            appKey.setDisable(false);
            appSecret.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
            if (IPTVBoss.getCloudProviderUtil() == null
                    || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                IPTVBoss.setCloudProviderUtil(new DropboxUtil());
            }
        } else if ("Google Drive".equalsIgnoreCase(selected)) {
            appKey.setDisable(false);
            appSecret.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
            if (IPTVBoss.getCloudProviderUtil() == null
                    || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
            }
        } else {
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
            IPTVBoss.setCloudProviderUtil(null);
        }
    }

    /**
     * A missing file is ignored. A failed delete is logged with the absolute path and does not
     * stop the caller.
     */
    private void deleteCredentialFile(String fileName) {
        File file = new File(IPTVBoss.getMainFolder() + fileName);
        if (file.exists() && !file.delete()) {
            IPTVBoss.getMainLogger().write(
                    "Failed to delete credential file: " + file.getAbsolutePath(),
                    LogLevel.INFO);
        }
    }

}
