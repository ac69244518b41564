/*
 * Builds the JavaFX window for XC server settings, fills its controls from the shared Config, and
 * writes them back into that same Config object when Save Settings is pressed. Pro members get
 * five collapsible sections with live summary labels; other users get a server URL field and a
 * pairing block. Pairing, restore, status, bootstrap recovery and unlink work runs on daemon
 * threads that call the XCCloudSyncCoordinator and post UI changes back with Platform.runLater,
 * while a grey overlay blocks input. Three shared boolean properties (paired, restore pending,
 * bootstrap recovery) drive control visibility through bindings. The constructor blocks until the
 * dialog closes and then refreshes the menu bar.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.XcBootstrapRecoveryDialog;
import io.github.mivivia.iptvboss.server.XCReloadClientCredentialStore;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class XCSettingsDialog {

    /**
     * Text of the label built by insecureTransportWarning, shown only while
     * shouldWarnAboutHttpServer returns true for the current endpoint.
     */
    static final String INSECURE_HTTP_WARNING =
            "Warning: This connection uses unencrypted HTTP. HTTPS is recommended.";

    /**
     * Parsed as an integer when the dialog is saved; empty or non-numeric text falls back to 30.
     */
    private final TextField updateInterval;
    private final CheckBox enableM3uFetching;
    private final CheckBox showCloudProviderLinks;
    private final CheckBox showTinyUrlLinks;
    private final CheckBox xcEnabled;
    /**
     * Parsed as an integer on save, with 8001 used for empty or non-numeric text; pro layouts also
     * read it to build the effective endpoint when Include Port is checked.
     */
    private final TextField serverPort;
    private final TextField serverUrl;
    private final CheckBox includePortInURL;
    private final CheckBox blockDirectConnections;
    /**
     * startXC and stopXC are kept in opposite enabled states, so startXC being disabled means the
     * testing server was started; operationsSummary relies on that.
     */
    private final Button startXC;
    private final Button stopXC;
    private final Button manageSyncRuns;

    /**
     * Builds every control, wires the handlers, picks the layout by membership, then shows the
     * dialog modally and returns only after it closes.
     */
    public XCSettingsDialog() {
        final Dialog<Config> dialog = new Dialog<>();
        // Null-safe: with no authorization object the user is treated as non-pro. This flag
        // selects the layout, decides whether the port is added to the link URL, and is passed on
        // as the stay-open flag for pairing results.
        final boolean proMember = IPTVBoss.getBossAuthorization() != null && IPTVBoss.getBossAuthorization().isProMember();
        final Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        dialog.setTitle(new TextFormatter().format("dialogs.xcSettings"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("settings-dialog");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Sizes and positions the dialog relative to the same owner window used at
        // initDialogOwner.
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        xcEnabled = new CheckBox(new TextFormatter().format("dialogs.xcEnabled"));
        xcEnabled.setSelected(IPTVBoss.getConfig().isXcEnabled());
        Label serverUrlLabel = new Label(new TextFormatter().format("dialogs.serverUrl"));
        serverUrl = new TextField();
        serverUrl.setText(IPTVBoss.getConfig().getServerUrl());
        Label serverPortLabel = new Label(new TextFormatter().format("dialogs.serverPort"));
        serverPort = new TextField();
        // String concatenation turns the stored integer port into field text; the same pattern is
        // used for the update interval.
        serverPort.setText("" + IPTVBoss.getConfig().getServerPort());
        includePortInURL = new CheckBox("Include Port in URL");
        includePortInURL.setSelected(IPTVBoss.getConfig().isIncludePortInUrl());
        blockDirectConnections = new CheckBox("Listen on this device only (127.0.0.1)");
        blockDirectConnections.setSelected(IPTVBoss.getConfig().isBlockDirectConnections());
        // Explains that the loopback checkbox can be overridden by a command-line option and an
        // environment variable outside this dialog.
        Label remoteConnectionsHelp = new Label("Selecting this uses the loopback listener. Headless "
                + "-xc-bind-address and IPTVBOSS_XC_BIND_ADDRESS override this setting.");
        remoteConnectionsHelp.getStyleClass().add("settings-help");
        remoteConnectionsHelp.setWrapText(true);

        enableM3uFetching = new CheckBox(new TextFormatter().format("dialogs.getFunction"));
        enableM3uFetching.setWrapText(true);
        enableM3uFetching.setSelected(IPTVBoss.getConfig().isM3UFetchingEnabled());

        showCloudProviderLinks = new CheckBox("Show Cloud Provider Links");
        showCloudProviderLinks.setSelected(IPTVBoss.getConfig().isShowCloudProviderLinks());

        showTinyUrlLinks = new CheckBox("Show Tiny Url Links");
        showTinyUrlLinks.setSelected(IPTVBoss.getConfig().isShowTinyUrlLinks());

        Label updateIntervalLabel = new Label(new TextFormatter().format("dialogs.updateInterval"));
        updateInterval = new TextField();
        updateInterval.setText("" + IPTVBoss.getConfig().getUpdateInterval());
        // The interval field sits in row 0 of a two-column grid; the help text goes into column 1
        // of row 1 so it lines up under the field rather than the label.
        GridPane updateIntervalBox = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(updateIntervalBox, 0, updateIntervalLabel, updateInterval);
        Label updateIntervalHelp = new Label("0 disables automatic backup checks.");
        updateIntervalHelp.getStyleClass().add("settings-help");
        updateIntervalHelp.setWrapText(true);
        updateIntervalBox.add(updateIntervalHelp, 1, 1);


        XCReloadClientCredentialStore reloadCredentialStore = new XCReloadClientCredentialStore();
        // The read result carries the secret text and an availability flag; availability decides
        // the help text, the status message and whether the key controls are usable.
        XCReloadClientCredentialStore.CredentialRead reloadCredential =
                reloadCredentialStore.loadOrMigrateResult(IPTVBoss.getConfig());
        Label apiKeyLabel = new Label("XC Reload API Key");
        PasswordField apiKeyField = new PasswordField();
        apiKeyField.setText(reloadCredential.secret());
        apiKeyField.setMinWidth(220);
        apiKeyField.setMaxWidth(Double.MAX_VALUE);
        TextField visibleApiKeyField = new TextField();
        // The bidirectional binding keeps the masked and plain fields holding the same text, so
        // showing the key only swaps which field is visible; copy and save always read
        // apiKeyField.
        visibleApiKeyField.textProperty().bindBidirectional(apiKeyField.textProperty());
        visibleApiKeyField.setMinWidth(220);
        visibleApiKeyField.setMaxWidth(Double.MAX_VALUE);
        visibleApiKeyField.setVisible(false);
        visibleApiKeyField.setManaged(false);
        Button copyApiKey = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 16, false, new TextFormatter()
                .format("dialogs.copyLink"));
        copyApiKey.setOnAction(e -> Utils.copyToClipboard(apiKeyField.getText()));
        ToggleButton toggle = new ToggleButton("Show Key");
        // Visibility and managed state are flipped together so the hidden field takes no layout
        // space and the two fields occupy one slot in the StackPane.
        toggle.setOnAction(event -> {
            boolean show = toggle.isSelected();
            apiKeyField.setVisible(!show);
            apiKeyField.setManaged(!show);
            visibleApiKeyField.setVisible(show);
            visibleApiKeyField.setManaged(show);
            toggle.setText(show ? "Hide Key" : "Show Key");
        });
        StackPane apiKeyInput = new StackPane(apiKeyField, visibleApiKeyField);
        HBox apiKeyRow = new HBox(apiKeyInput, toggle, copyApiKey);
        HBox.setHgrow(apiKeyField, Priority.ALWAYS);
        HBox.setHgrow(apiKeyInput, Priority.ALWAYS);
        apiKeyRow.setAlignment(Pos.CENTER_LEFT);
        apiKeyRow.setSpacing(10);
        // Help text depends on whether the saved key could be read: readable keys are pasted from
        // the console, unreadable ones are replaced by pairing.
        Label apiKeyHelp = new Label(reloadCredential.available()
                ? "Create or rotate this key in XC Server Console → API Keys, then paste it here. It is used only to notify Dropbox/Google Drive servers to reload."
                : "Pair this current IPTVBoss installation with XC Server to provision the reload key automatically. It is used only to notify Dropbox/Google Drive servers to reload.");
        apiKeyHelp.getStyleClass().add("settings-help");
        apiKeyHelp.setWrapText(true);
        Label apiKeyStatus = new Label();
        apiKeyStatus.getStyleClass().add("settings-status");
        apiKeyStatus.setWrapText(true);
        // When the stored key cannot be read, every key control is disabled and the status label
        // tells the user to pair again instead.
        if (!reloadCredential.available()) {
            apiKeyStatus.setText("The saved XC reload key cannot be read on this computer. Pair this current "
                    + "IPTVBoss installation with XC Server to provision a new key.");
            apiKeyField.setDisable(true);
            visibleApiKeyField.setDisable(true);
            toggle.setDisable(true);
            copyApiKey.setDisable(true);
        }
        VBox apiKeyBox = new VBox(apiKeyLabel, apiKeyRow, apiKeyHelp, apiKeyStatus);
        apiKeyBox.setSpacing(5);

        stopXC = new Button("Stop Testing Server");
        startXC = new Button("Start Testing Server");
        // Initial button state follows whether an XC server instance currently exists; the
        // handlers below then toggle the pair on each click.
        if (IPTVBoss.getXCServer() == null) {
            stopXC.setDisable(true);
            startXC.setDisable(false);
        } else {
            startXC.setDisable(true);
            stopXC.setDisable(false);
        }
        startXC.setOnAction(e -> {
            // The state flip happens right after the call returns, without checking whether the
            // server actually started.
            IPTVBoss.startXC(true);
            startXC.setDisable(true);
            stopXC.setDisable(false);
        });
        stopXC.setOnAction(e -> {
            IPTVBoss.stopXC();
            stopXC.setDisable(true);
            startXC.setDisable(false);
        });
        FlowPane buttons = SettingsSectionSupport.actionRow(startXC, stopXC);

        manageSyncRuns = new Button("Manage Sync Runs");
        // Opens the schedule editor from here; this dialog keeps no reference to it.
        manageSyncRuns.setOnAction(event -> new SyncScheduleManagerDialog(null, false));
        Label syncHelp = new Label("Sync runs are managed in the schedule editor.");
        syncHelp.getStyleClass().add("settings-help");
        syncHelp.setWrapText(true);
        VBox vBox = new VBox(manageSyncRuns, syncHelp);
        vBox.setSpacing(10);

        // The cloud controls are created once for both layouts; only their arrangement and how
        // their enabled state is kept in sync differ between pro and non-pro.
        TextField pairingCode = new TextField();
        pairingCode.setPromptText("One-time pairing code");
        TextField clientName = new TextField(defaultClientName());
        clientName.setPromptText("Client name");
        Button linkServer = new Button("Link XC Server");
        Button retryDatabaseRestore = new Button("Retry Current Database");
        Button checkServer = new Button("Refresh Cloud Status");
        Button unlinkServer = new Button("Unlink This Installation");
        Button recoverBootstrap = new Button("Repair Bootstrap Server");
        // Pairing is judged by a stored client credential; restorePending is read from that
        // credential and defaults to false when none exists.
        boolean alreadyPaired = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential().isPresent();
        boolean restorePending = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential()
                .map(credential -> credential.restorePending).orElse(false);
        // These flags are the single source of truth for which cloud controls are shown; handlers
        // update them on the FX thread and the pro layout binds visibility to them.
        SimpleBooleanProperty pairedState = new SimpleBooleanProperty(alreadyPaired);
        SimpleBooleanProperty restorePendingState = new SimpleBooleanProperty(restorePending);
        SimpleBooleanProperty bootstrapRecoveryState = new SimpleBooleanProperty(false);
        // Holds the status body that reported bootstrapPending so the recovery dialog can be given
        // it later; lambdas need an effectively final holder, and it is cleared when recovery
        // succeeds or is not needed.
        AtomicReference<JsonNode> bootstrapRecoveryContext = new AtomicReference<>();
        // Restore-pending takes precedence over plain pairing, so a paired installation with a
        // pending restore shows the restore message.
        Label cloudStatus = new Label(restorePending
                ? "This installation is paired, but the current server database still needs to be restored."
                : alreadyPaired
                ? "This installation is paired." : "This installation is not paired.");
        cloudStatus.setWrapText(true);
        cloudStatus.setMaxWidth(Double.MAX_VALUE);
        cloudStatus.getStyleClass().add("settings-status");
        Label pairingProgressMessage = new Label();
        pairingProgressMessage.setWrapText(true);
        pairingProgressMessage.setStyle("-fx-text-fill: black; -fx-font-size: 16px; -fx-font-weight: bold;");
        ProgressIndicator pairingProgressIndicator = new ProgressIndicator();
        pairingProgressIndicator.setMaxSize(56, 56);
        VBox pairingProgressContent = new VBox(pairingProgressMessage, pairingProgressIndicator);
        pairingProgressContent.setAlignment(Pos.CENTER);
        pairingProgressContent.setSpacing(14);
        // Overlay placed above the scroll pane in a StackPane; consuming mouse events stops clicks
        // reaching controls underneath while a cloud operation runs.
        StackPane pairingProgress = new StackPane(pairingProgressContent);
        pairingProgress.setStyle("-fx-background-color: rgba(160,160,160,0.88);");
        pairingProgress.setVisible(false);
        pairingProgress.setManaged(false);
        pairingProgress.setOnMousePressed(event -> event.consume());
        pairingProgress.setOnMouseReleased(event -> event.consume());
        pairingProgress.setOnMouseClicked(event -> event.consume());

        linkServer.setOnAction(event -> {
            String effectiveUrl = buildEffectiveServerUrl(
                    serverUrl.getText(), serverPort.getText(), proMember && includePortInURL.isSelected());
            runLinkAction(dialog, linkServer, retryDatabaseRestore, cloudStatus, pairingCode, clientName,
                    effectiveUrl, false, pairingProgress, pairingProgressMessage, pairedState, restorePendingState,
                    proMember);
        });
        retryDatabaseRestore.setOnAction(event -> runRestoreAction(dialog, retryDatabaseRestore, cloudStatus,
                pairingProgress, pairingProgressMessage, pairedState, restorePendingState, proMember));
        // The status call runs on the worker thread; only the UI updates are posted back. A failed
        // response shows its message; a successful one shows the backup revision and formatted
        // uptime unless bootstrapPending is true.
        checkServer.setOnAction(event -> runCloudAction(checkServer, cloudStatus, "Checking XC Server...", () -> {
            XCCloudClient.ApiResponse response = IPTVBoss.getXcCloudSyncCoordinator().getClient().status();
            javafx.application.Platform.runLater(() -> {
                // Recovery is needed only when the call succeeded and the body explicitly has
                // bootstrapPending true; a missing field counts as false.
                boolean needsRecovery = response.success()
                        && response.body().path("bootstrapPending").asBoolean(false);
                bootstrapRecoveryState.set(needsRecovery);
                bootstrapRecoveryContext.set(needsRecovery ? response.body() : null);
                cloudStatus.setText(needsRecovery
                        ? "XC Server retained this pairing but is awaiting database bootstrap."
                        : response.success()
                        ? "Online · backup " + response.body().path("currentRevision").asLong()
                        + " · uptime " + formatDuration(response.body().path("uptimeMillis").asLong())
                        : response.message());
            });
        }));
        recoverBootstrap.setOnAction(event -> {
            // The recovery dialog is shown synchronously on the FX thread and returns the user's
            // choice together with any client ids to keep.
            XcBootstrapRecoveryDialog.RecoveryChoice choice = XcBootstrapRecoveryDialog.show(
                    dialog.getDialogPane().getScene().getWindow(), bootstrapRecoveryContext.get(), proMember);
            // Deferring changes nothing but the status text: no controls are disabled and the
            // recovery flags stay set.
            if (choice.action() == XcBootstrapRecoveryDialog.Action.NOT_NOW) {
                cloudStatus.setText("Recovery deferred. XC cloud editing remains read-only.");
                return;
            }
            recoverBootstrap.setDisable(true);
            setDialogSubmissionDisabled(dialog, true);
            // The last branch covers every action other than KEEP_PAIRING and UNPAIR_AND_REPAIR,
            // which in the handler below is RESET_AND_UNPAIR.
            String progressMessage = choice.action() == XcBootstrapRecoveryDialog.Action.KEEP_PAIRING
                    ? "Uploading this GUI database and rebuilding XC Server..."
                    : choice.action() == XcBootstrapRecoveryDialog.Action.UNPAIR_AND_REPAIR
                    ? "Unpairing this GUI from XC Server..." : "Resetting XC Server pairing and cloud history...";
            showPairingProgress(pairingProgress, pairingProgressMessage, progressMessage);
            Thread recoveryThread = new Thread(() -> {
                boolean success;
                String message;
                // Every choice except KEEP_PAIRING ends unpaired on success, which decides how the
                // paired flags are set afterwards.
                boolean unpaired = choice.action() != XcBootstrapRecoveryDialog.Action.KEEP_PAIRING;
                if (choice.action() == XcBootstrapRecoveryDialog.Action.UNPAIR_AND_REPAIR) {
                    XCCloudSyncCoordinator.UnpairResult reset = IPTVBoss.getXcCloudSyncCoordinator().unpair();
                    success = reset.success();
                    message = reset.message();
                } else if (choice.action() == XcBootstrapRecoveryDialog.Action.RESET_AND_UNPAIR) {
                    XCCloudSyncCoordinator.FreshResetResult reset =
                            IPTVBoss.getXcCloudSyncCoordinator().resetAndUnpair("RESET");
                    success = reset.success();
                    message = reset.message();
                } else {
                    XCCloudSyncCoordinator.StartupResult recovered = IPTVBoss
                            .getXcCloudSyncCoordinator().recoverBootstrap(choice.retainedClientIds());
                    success = recovered.state()
                            == XCCloudSyncCoordinator.StartupResult.State.READY;
                    message = recovered.message();
                }
                // A copy is needed because success is assigned in branches and is not effectively
                // final, so the lambda below cannot capture it.
                boolean completed = success;
                Platform.runLater(() -> {
                    hidePairingProgress(pairingProgress);
                    setDialogSubmissionDisabled(dialog, false);
                    recoverBootstrap.setDisable(false);
                    cloudStatus.setText(message);
                    // On failure the recovery flags and context stay set, so the recovery controls
                    // remain visible for another attempt.
                    if (!completed) {
                        return;
                    }
                    bootstrapRecoveryState.set(false);
                    bootstrapRecoveryContext.set(null);
                    if (unpaired) {
                        pairedState.set(false);
                        restorePendingState.set(false);
                        // Pro layouts derive button visibility from the bound flags; non-pro
                        // buttons have no bindings and are set here by hand.
                        if (!proMember) {
                            linkServer.setDisable(false);
                            checkServer.setDisable(true);
                            unlinkServer.setDisable(true);
                        }
                    } else {
                        pairedState.set(true);
                        restorePendingState.set(false);
                    }
                });
            }, "xc-bootstrap-recovery-settings");
            // Daemon threads do not keep the application alive if it exits while a cloud call is
            // still waiting.
            recoveryThread.setDaemon(true);
            recoveryThread.start();
        });
        unlinkServer.setOnAction(event -> {
            // Both checks are taken at click time; the confirmation text prefers the
            // reconciliation warning, then the unpublished-edits warning, then the plain revoke
            // message, while the header depends only on unpublished edits.
            boolean unpublishedEdits = IPTVBoss.isGuiBackupDirty();
            boolean reconciliationPending =
                    IPTVBoss.getXcCloudSyncCoordinator().hasPendingReconciliation();
            String confirmationMessage = reconciliationPending
                    ? "The local database may lack server-side changes. Unlinking abandons "
                    + "automatic reconciliation and enables local editing. The server database "
                    + "is not modified. A local safety backup will be saved."
                    : unpublishedEdits
                    ? "This GUI has unpublished database edits. They will not be sent to XC Server "
                    + "and may be replaced the next time this installation is paired. The server "
                    + "will remain authoritative with its latest published backup."
                    : "This revokes this installation on XC Server and removes its local token. "
                    + "If XC Server is unreachable, the local pairing will still be removed and "
                    + "the old server-side pairing may remain until the server is reachable. XC "
                    + "Server sync and backup history are retained.";
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                    confirmationMessage,
                    ButtonType.CANCEL, ButtonType.OK);
            confirmation.setHeaderText(unpublishedEdits
                    ? "Unlink and leave unpublished edits behind?"
                    : "Unlink this IPTVBoss installation?");
            configureAlert(confirmation, dialog.getDialogPane().getScene().getWindow());
            // Closing the confirmation without choosing a button counts as Cancel.
            if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            // The fourth argument is proMember: for pro members the button is re-enabled after
            // success, for non-pro it stays disabled. A failed unpair is thrown as an exception so
            // runCloudAction shows its message and re-enables the button.
            runCloudAction(unlinkServer, cloudStatus, "Unlinking...", proMember, () -> {
                // When reconciliation was pending at click time a separate unlink path is used,
                // matching the message shown in the confirmation.
                XCCloudSyncCoordinator.UnpairResult unpair = reconciliationPending
                        ? IPTVBoss.getXcCloudSyncCoordinator().unlinkForLocalRecovery()
                        : IPTVBoss.getXcCloudSyncCoordinator().unpair();
                if (!unpair.success()) {
                    throw new IllegalStateException(unpair.message());
                }
                String completionMessage = unpair.message()
                        + " Local XC Server sync is disabled.";
                Platform.runLater(() -> {
                    pairedState.set(false);
                    restorePendingState.set(false);
                    pairingCode.clear();
                    if (!proMember) {
                        linkServer.setDisable(false);
                        retryDatabaseRestore.setVisible(false);
                        retryDatabaseRestore.setManaged(false);
                        checkServer.setDisable(true);
                        unlinkServer.setDisable(true);
                    }
                    cloudStatus.setText(completionMessage);
                });
            });
        });

        final VBox box;
        if (proMember) {
            VBox cloudSection = new VBox(10);
            cloudSection.getStyleClass().add("settings-section-content");
            GridPane connectionGrid = SettingsSectionSupport.formGrid();
            SettingsSectionSupport.addFormRow(connectionGrid, 0, serverUrlLabel, serverUrl);
            SettingsSectionSupport.addFormRow(connectionGrid, 1, serverPortLabel, serverPort);
            SettingsSectionSupport.addSpanningRow(connectionGrid, 2, includePortInURL);
            Label effectiveEndpoint = new Label();
            effectiveEndpoint.getStyleClass().add("settings-help");
            effectiveEndpoint.setWrapText(true);
            // Live preview of the address that linking would use; unlike the link handler it
            // always honours the checkbox, since this layout exists only for pro members.
            effectiveEndpoint.textProperty().bind(Bindings.createStringBinding(
                    () -> "Connection address: " + buildEffectiveServerUrl(
                            serverUrl.getText(), serverPort.getText(), includePortInURL.isSelected()),
                    serverUrl.textProperty(), serverPort.textProperty(), includePortInURL.selectedProperty()));
            SettingsSectionSupport.addSpanningRow(connectionGrid, 3, effectiveEndpoint);
            // The supplier and the listed properties must match: the binding recomputes only when
            // one of these three properties changes.
            Label insecureTransportWarning = insecureTransportWarning(
                    () -> buildEffectiveServerUrl(serverUrl.getText(), serverPort.getText(),
                            includePortInURL.isSelected()),
                    serverUrl.textProperty(), serverPort.textProperty(), includePortInURL.selectedProperty());
            SettingsSectionSupport.addSpanningRow(connectionGrid, 4, insecureTransportWarning);

            Label pairingGuidance = new Label(
                    "Link this installation before enabling cloud database sync.");
            pairingGuidance.getStyleClass().add("settings-help");
            pairingGuidance.setWrapText(true);
            // Guidance and the pairing form are shown only while unpaired; binding managed to
            // visible removes them from layout instead of leaving blank space.
            pairingGuidance.visibleProperty().bind(pairedState.not());
            pairingGuidance.managedProperty().bind(pairingGuidance.visibleProperty());
            GridPane pairingGrid = SettingsSectionSupport.formGrid();
            SettingsSectionSupport.addFormRow(pairingGrid, 0,
                    new Label("Client Name"), clientName);
            SettingsSectionSupport.addFormRow(pairingGrid, 1,
                    new Label("Pairing Code"), pairingCode);
            VBox unpairedControls = new VBox(10, pairingGrid,
                    SettingsSectionSupport.actionRow(linkServer));
            unpairedControls.visibleProperty().bind(pairedState.not());
            unpairedControls.managedProperty().bind(unpairedControls.visibleProperty());

            FlowPane retryActions = SettingsSectionSupport.actionRow(retryDatabaseRestore);
            // The retry button is shown only while a restore is pending.
            retryActions.visibleProperty().bind(restorePendingState);
            retryActions.managedProperty().bind(retryActions.visibleProperty());

            FlowPane pairedActions = SettingsSectionSupport.actionRow(checkServer);
            VBox pairedControls = new VBox(8, pairedActions, unlinkServer);
            pairedControls.visibleProperty().bind(pairedState);
            pairedControls.managedProperty().bind(pairedControls.visibleProperty());
            // Status checking is hidden during a pending restore or a bootstrap recovery, while
            // the unlink button stays visible whenever the installation is paired.
            pairedActions.visibleProperty().bind(
                    restorePendingState.not().and(bootstrapRecoveryState.not()));
            pairedActions.managedProperty().bind(pairedActions.visibleProperty());
            unlinkServer.getStyleClass().add("settings-destructive-button");
            Label recoveryWarning = new Label(
                    "The paired XC Server is in bootstrap mode. Editing remains read-only until "
                            + "the server is recovered or unpaired.");
            recoveryWarning.setWrapText(true);
            recoveryWarning.getStyleClass().add("settings-status");
            VBox recoveryControls = new VBox(8, recoveryWarning, recoverBootstrap);
            // Recovery controls require both flags, so a bootstrap report left over after
            // unpairing does not show them.
            recoveryControls.visibleProperty().bind(pairedState.and(bootstrapRecoveryState));
            recoveryControls.managedProperty().bind(recoveryControls.visibleProperty());
            Label immediateCloudHelp = new Label(
                    "Link, retry, and unlink actions apply immediately. Local backups are managed in Cloud & Backups.");
            immediateCloudHelp.getStyleClass().add("settings-help");
            immediateCloudHelp.setWrapText(true);
            cloudSection.getChildren().addAll(connectionGrid, pairingGuidance,
                    unpairedControls, retryActions, recoveryControls, pairedControls,
                    cloudStatus, immediateCloudHelp);

            VBox serverSection = SettingsSectionSupport.sectionContent(
                    xcEnabled, blockDirectConnections, remoteConnectionsHelp);
            VBox outputSection = SettingsSectionSupport.sectionContent(
                    enableM3uFetching, showCloudProviderLinks, showTinyUrlLinks);
            Label consoleSecurityHelp = new Label(
                    "Manage the administrator account, section PIN, and section locks in"
                            + " XC Server Console → Console Security.");
            consoleSecurityHelp.getStyleClass().add("settings-help");
            consoleSecurityHelp.setWrapText(true);
            VBox testingServerSection = SettingsSectionSupport.sectionContent(apiKeyBox,
                    new Separator(), buttons, consoleSecurityHelp);
            Label immediateOperationsHelp = new Label("Testing server actions apply immediately.");
            immediateOperationsHelp.getStyleClass().add("settings-help");
            VBox operationsSection = SettingsSectionSupport.sectionContent(updateIntervalBox,
                    immediateOperationsHelp, new Separator(),
                    vBox);

            Label cloudSummary = SettingsSectionSupport.summaryLabel();
            // Summary texts recompute whenever any listed property changes, so each collapsed
            // section header reflects the current unsaved field values.
            cloudSummary.textProperty().bind(Bindings.createStringBinding(() -> cloudSummary(
                            pairedState.get(), restorePendingState.get(),
                            buildEffectiveServerUrl(serverUrl.getText(), serverPort.getText(), includePortInURL.isSelected())),
                    pairedState, restorePendingState, serverUrl.textProperty(), serverPort.textProperty(),
                    includePortInURL.selectedProperty()));
            Label serverSummary = SettingsSectionSupport.summaryLabel();
            serverSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> serverSummary(xcEnabled.isSelected(), blockDirectConnections.isSelected()),
                    xcEnabled.selectedProperty(), blockDirectConnections.selectedProperty()));
            Label outputSummary = SettingsSectionSupport.summaryLabel();
            outputSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> outputSummary(enableM3uFetching.isSelected(), showCloudProviderLinks.isSelected(),
                            showTinyUrlLinks.isSelected()),
                    enableM3uFetching.selectedProperty(), showCloudProviderLinks.selectedProperty(),
                    showTinyUrlLinks.selectedProperty()));
            Label testingServerSummary = SettingsSectionSupport.summaryLabel();
            testingServerSummary.setText("Reload credential and local server controls");
            Label operationsSummary = SettingsSectionSupport.summaryLabel();
            operationsSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> operationsSummary(startXC.isDisable(), updateInterval.getText()),
                    startXC.disableProperty(), updateInterval.textProperty()));

            // Only the cloud section is created with both boolean flags true; the other four
            // sections use false for both.
            box = new VBox(10,
                    SettingsSectionSupport.sectionPane("XC Cloud Database", cloudSummary, cloudSection,
                            true, true),
                    SettingsSectionSupport.sectionPane("Server & Network", serverSummary, serverSection,
                            false, false),
                    SettingsSectionSupport.sectionPane("Output & Links", outputSummary, outputSection,
                            false, false),
                    SettingsSectionSupport.sectionPane("Testing Server", testingServerSummary,
                            testingServerSection, false, false),
                    SettingsSectionSupport.sectionPane("Operations & Sync Runs", operationsSummary,
                            operationsSection, false, false));
        } else {
            // Non-pro layout has no port field, so the HTTP warning is based on the raw URL text
            // alone.
            VBox serverUrlBox = new VBox(serverUrlLabel, serverUrl);
            serverUrlBox.setMinWidth(100);
            Label insecureTransportWarning = insecureTransportWarning(serverUrl::getText, serverUrl.textProperty());
            serverUrlBox.getChildren().add(insecureTransportWarning);

            HBox cloudButtons = new HBox(linkServer, retryDatabaseRestore, checkServer, unlinkServer);
            cloudButtons.setSpacing(8);
            VBox cloudSyncBox = new VBox(new Label("XC SERVER PAIRING"), new Label("Client Name"), clientName,
                    new Label("Pairing Code"), pairingCode, cloudButtons, cloudStatus);
            cloudSyncBox.setSpacing(7);
            // Here the recovery button itself carries the visibility binding; in the pro layout it
            // is wrapped in recoveryControls instead.
            recoverBootstrap.visibleProperty().bind(pairedState.and(bootstrapRecoveryState));
            recoverBootstrap.managedProperty().bind(recoverBootstrap.visibleProperty());
            cloudSyncBox.getChildren().add(recoverBootstrap);

            // Non-pro button states are set once here from the initial pairing state and later
            // changed by the action handlers and the pairing listener below.
            linkServer.setDisable(alreadyPaired);
            checkServer.setDisable(!alreadyPaired);
            unlinkServer.setDisable(!alreadyPaired);
            // The listener only follows pairing for status and unlink; the link button is enabled
            // or disabled by the action handlers themselves.
            pairedState.addListener((observable, wasPaired, paired) -> {
                checkServer.setDisable(!paired);
                unlinkServer.setDisable(!paired);
            });
            // Visibility is set once from the credential; handleLinkResult shows the button later
            // and the unlink handler hides it.
            retryDatabaseRestore.setVisible(restorePending);
            retryDatabaseRestore.setManaged(restorePending);
            box = new VBox(serverUrlBox, cloudSyncBox);
        }
        box.setSpacing(15);

        // Content scrolls vertically and stretches to the viewport width, which keeps wrapped help
        // labels from forcing a horizontal bar.
        ScrollPane scrollPane = new ScrollPane(box);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setPannable(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Save Settings");
        // Stacking the overlay over the scroll pane lets showPairingProgress cover the whole
        // dialog content.
        StackPane dialogContent = new StackPane(scrollPane, pairingProgress);
        dialog.getDialogPane().setContent(dialogContent);
        // On open, a paired installation checks the server in the background; only a successful
        // response with bootstrapPending true changes state, and any other result is ignored.
        if (alreadyPaired) {
            Thread bootstrapStatusThread = new Thread(() -> {
                XCCloudClient.ApiResponse response = IPTVBoss.getXcCloudSyncCoordinator()
                        .getClient().status();
                if (response.success()
                        && response.body().path("bootstrapPending").asBoolean(false)) {
                    javafx.application.Platform.runLater(() -> {
                        bootstrapRecoveryContext.set(response.body());
                        bootstrapRecoveryState.set(true);
                        cloudStatus.setText(
                                "XC Server retained this pairing but is awaiting database bootstrap.");
                    });
                }
            }, "xc-bootstrap-settings-status");
            bootstrapStatusThread.setDaemon(true);
            bootstrapStatusThread.start();
        }
        // While the overlay is visible the close request is consumed, so the window cannot be
        // closed mid-operation; OK and Cancel are disabled separately.
        dialog.setOnCloseRequest(event -> {
            if (pairingProgress.isVisible()) {
                event.consume();
            }
        });
        // Deferred so focus is requested after the dialog has been shown.
        Platform.runLater(serverUrl::requestFocus);
        // A failed key save is reported in an alert after the dialog closes. The other fields are
        // still written to the shared Config in that case.
        dialog.setResultConverter(dialogButton -> {
            // OK writes each field into the Config object returned by IPTVBoss.getConfig and
            // returns it; any other button returns null and leaves the config untouched.
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();

                config.setXcEnabled(xcEnabled.isSelected());
                config.setServerUrl(serverUrl.getText());
                config.setIncludePortInUrl(includePortInURL.isSelected());
                config.setBlockDirectConnections(blockDirectConnections.isSelected());
                // A blank key field skips the save call entirely, so clearing the field does not
                // remove a stored key.
                if (!apiKeyField.getText().isBlank()) {
                    try {
                        reloadCredentialStore.save(apiKeyField.getText());
                    } catch (IllegalStateException e) {
                        apiKeyStatus.setText("The XC reload key could not be saved. Check access "
                                + "to the IPTVBoss data folder, then pair this installation with "
                                + "XC Server to provision a new key.");
                        String failureMessage = apiKeyStatus.getText();
                        // The alert is deferred because the converter runs while the dialog is
                        // closing; the main stage is used as owner for the same reason.
                        Platform.runLater(() -> {
                            Alert failed = new Alert(Alert.AlertType.ERROR, failureMessage, ButtonType.CLOSE);
                            failed.setTitle("XC Server");
                            failed.setHeaderText("XC reload key not saved");
                            configureAlert(failed, IPTVBoss.getStage());
                            failed.showAndWait();
                        });
                    }
                }
                // Empty or non-numeric text such as "80a" falls back to 8001; any text
                // Integer.parseInt accepts is stored unchanged.
                int serverPortNum;
                try {
                    serverPortNum = Integer.parseInt(serverPort.getText());
                } catch (NumberFormatException e) {
                    serverPortNum = 8001;
                }
                config.setServerPort(serverPortNum);
                config.setM3UFetchingEnabled(enableM3uFetching.isSelected());
                config.setShowCloudProviderLinks(showCloudProviderLinks.isSelected());
                config.setShowTinyUrlLinks(showTinyUrlLinks.isSelected());
                // "0" is kept as typed and, per the help label, turns off automatic backup checks;
                // unparsable text becomes 30.
                int updateTime;
                try {
                    updateTime = Integer.parseInt(updateInterval.getText());
                } catch (NumberFormatException e) {
                    updateTime = 30;
                }
                config.setUpdateInterval(updateTime);
                return config;
            }
            return null;
        });

        // The return value is not needed because the result converter already wrote into the
        // shared config.
        dialog.showAndWait();
        // The menu is refreshed after every close, whether the settings were saved or cancelled.
        if (IPTVBoss.getBossMenuBar() != null) {
            IPTVBoss.getBossMenuBar().updateBossMenu();
        }
    }

    /**
     * Restore-pending outranks paired for both the state and sync parts. For example (true, false,
     * "") gives "Paired · Backups managed in Cloud & Backups · No server URL".
     */
    static String cloudSummary(boolean paired, boolean restorePending, String endpoint) {
        String state = restorePending ? "Restore required" : paired ? "Paired" : "Not paired";
        String sync = restorePending ? "Sync pending" : paired
                ? "Backups managed in Cloud & Backups" : "Sync unavailable";
        String safeEndpoint = endpoint != null && !endpoint.isBlank() ? endpoint : "No server URL";
        return state + " · " + sync + " · " + safeEndpoint;
    }

    /**
     * For example (true, true) gives "Enabled · Loopback listener".
     */
    static String serverSummary(boolean enabled, boolean blockDirectConnections) {
        return (enabled ? "Enabled" : "Disabled") + " · "
                + (blockDirectConnections ? "Loopback listener" : "All-interface listener");
    }

    /**
     * For example (true, false, true) gives "M3U on · Cloud links off · TinyURL on".
     */
    static String outputSummary(boolean m3uEnabled, boolean cloudLinks, boolean tinyUrlLinks) {
        return "M3U " + onOff(m3uEnabled) + " · Cloud links " + onOff(cloudLinks)
                + " · TinyURL " + onOff(tinyUrlLinks);
    }

    /**
     * The interval is trimmed and compared to exactly "0"; " 15 " with the server running gives
     * "Testing server running · Update every 15 min", an empty value shows an em dash, and "00" is
     * not treated as disabled.
     */
    static String operationsSummary(boolean running, String interval) {
        String safeInterval = interval != null && !interval.isBlank() ? interval.trim() : "—";
        return (running ? "Testing server running" : "Testing server stopped") + ("0".equals(safeInterval)
                ? " · Automatic backup checks disabled" : " · Update every " + safeInterval + " min");
    }

    private static String onOff(boolean enabled) {
        return enabled ? "on" : "off";
    }

    /**
     * Uses the local host name; any failure to resolve it, of any exception type, yields the fixed
     * fallback name.
     */
    private static String defaultClientName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "IPTVBoss GUI";
        }
    }

    static String buildEffectiveServerUrl(String url, String portText, boolean includePort) {
        String normalized = url == null ? "" : url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!includePort || normalized.isBlank()) {
            return normalized;
        }
        try {
            URI uri = URI.create(normalized);
            if (uri.getPort() >= 0) {
                return normalized;
            }
            int port = Integer.parseInt(portText.trim());
            // Rebuilding through the multi-argument URI constructor keeps scheme, user info, host,
            // path, query and fragment while inserting the port.
            return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
                    port, uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
        } catch (Exception ignored) {
            return normalized;
        }
    }

    static boolean shouldWarnAboutHttpServer(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(endpoint.trim());
            return "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Builds a label whose visibility is recomputed from the supplier; the caller must list every
     * property the supplier reads as a dependency, or the warning goes stale.
     */
    private static Label insecureTransportWarning(
            Supplier<String> endpointSupplier, Observable... dependencies) {
        Label warning = new Label(INSECURE_HTTP_WARNING);
        warning.setWrapText(true);
        warning.getStyleClass().add("settings-status");
        warning.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> shouldWarnAboutHttpServer(endpointSupplier.get()), dependencies));
        warning.managedProperty().bind(warning.visibleProperty());
        return warning;
    }

    /**
     * Linking is two-phase: the first call passes confirmedDatabaseReplace false, and if the
     * coordinator asks for confirmation the user is prompted and this method calls itself with
     * true. The stay-open flag receives proMember from the caller.
     */
    private static void runLinkAction(Dialog<Config> dialog, Button linkButton, Button retryButton, Label status,
                                      TextField pairingCode, TextField clientName, String serverUrl,
                                      boolean confirmedDatabaseReplace, StackPane pairingProgress,
                                      Label pairingProgressMessage, SimpleBooleanProperty pairedState,
                                      SimpleBooleanProperty restorePendingState,
                                      boolean stayOpenAfterSuccess) {
        linkButton.setDisable(true);
        setDialogSubmissionDisabled(dialog, true);
        String progressMessage = confirmedDatabaseReplace
                ? "Pairing and restoring the current server database..."
                : "Checking XC Server...";
        status.setText(progressMessage);
        showPairingProgress(pairingProgress, pairingProgressMessage, progressMessage);
        Thread thread = new Thread(() -> {
            XCCloudSyncCoordinator.LinkResult result = IPTVBoss.getXcCloudSyncCoordinator()
                    .link(serverUrl, pairingCode.getText(), clientName.getText(), confirmedDatabaseReplace);
            javafx.application.Platform.runLater(() -> {
                // Overlay and buttons are restored before any confirmation so the alert is not
                // covered; a confirmed retry shows the overlay again.
                hidePairingProgress(pairingProgress);
                linkButton.setDisable(false);
                setDialogSubmissionDisabled(dialog, false);
                if (result.confirmationRequired()) {
                    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                            "This will replace the database currently open in this IPTVBoss "
                                    + "installation. A verified local safety backup will be created "
                                    + "immediately before restore.",
                            ButtonType.CANCEL, ButtonType.OK);
                    confirmation.setHeaderText("Restore the initialized XC Server database?");
                    configureAlert(confirmation, dialog.getDialogPane().getScene().getWindow());
                    if (confirmation.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                        runLinkAction(dialog, linkButton, retryButton, status, pairingCode, clientName,
                                serverUrl, true, pairingProgress, pairingProgressMessage,
                                pairedState, restorePendingState, stayOpenAfterSuccess);
                    } else {
                        // Cancelling leaves the paired flags untouched; only the status text
                        // changes.
                        status.setText("Pairing cancelled. The local database was not changed.");
                    }
                    return;
                }
                handleLinkResult(dialog, linkButton, retryButton, status, pairingCode, result,
                        pairedState, restorePendingState, stayOpenAfterSuccess);
            });
        }, "xc-cloud-link-and-restore");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same overlay and button handling as linking, but asks the coordinator to restore the current
     * server database; there is no link button or pairing code to update, so nulls are passed on.
     */
    private static void runRestoreAction(Dialog<Config> dialog, Button retryButton, Label status,
                                         StackPane pairingProgress, Label pairingProgressMessage,
                                         SimpleBooleanProperty pairedState,
                                         SimpleBooleanProperty restorePendingState,
                                         boolean stayOpenAfterSuccess) {
        retryButton.setDisable(true);
        setDialogSubmissionDisabled(dialog, true);
        String progressMessage = "Downloading, restoring, and preparing the current XC Server database...";
        status.setText(progressMessage);
        showPairingProgress(pairingProgress, pairingProgressMessage, progressMessage);
        Thread thread = new Thread(() -> {
            XCCloudSyncCoordinator.LinkResult result =
                    IPTVBoss.getXcCloudSyncCoordinator().restoreCurrentServerDatabase();
            javafx.application.Platform.runLater(() -> {
                hidePairingProgress(pairingProgress);
                retryButton.setDisable(false);
                setDialogSubmissionDisabled(dialog, false);
                handleLinkResult(dialog, null, retryButton, status, null, result, pairedState,
                        restorePendingState, stayOpenAfterSuccess);
            });
        }, "xc-cloud-retry-current-database");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Branches in priority order: a pending restore marks paired, shows retry and blocks
     * relinking; a failure marks paired only if the result says so; success marks paired, clears
     * the code, then either hands a read-only lease to the editor-lease handler or, when not
     * staying open, closes and announces completion.
     */
    private static void handleLinkResult(Dialog<Config> dialog, Button linkButton, Button retryButton,
                                         Label status, TextField pairingCode,
                                         XCCloudSyncCoordinator.LinkResult result,
                                         SimpleBooleanProperty pairedState,
                                         SimpleBooleanProperty restorePendingState,
                                         boolean stayOpenAfterSuccess) {
        status.setText(result.message());
        if (result.restorePending()) {
            pairedState.set(true);
            restorePendingState.set(true);
            retryButton.setVisible(true);
            retryButton.setManaged(true);
            if (linkButton != null) {
                linkButton.setDisable(true);
            }
            return;
        }
        if (!result.success()) {
            if (result.paired()) {
                pairedState.set(true);
                restorePendingState.set(false);
                if (linkButton != null) {
                    linkButton.setDisable(true);
                }
            }
            return;
        }
        pairedState.set(true);
        restorePendingState.set(false);
        if (pairingCode != null) {
            pairingCode.clear();
        }
        if (result.readOnly()) {
            dialog.close();
            // Deferred so the lease handling runs after this dialog has closed.
            Platform.runLater(() -> IPTVBoss.handleXcCloudEditorLeaseLost(result.lease()));
        } else if (!stayOpenAfterSuccess){
            dialog.close();
            Platform.runLater(() -> {
                Alert completed = new Alert(Alert.AlertType.INFORMATION,
                        result.message(), ButtonType.CLOSE);
                completed.setTitle("XC Server");
                completed.setHeaderText("XC Server pairing complete");
                configureAlert(completed, IPTVBoss.getStage());
                completed.showAndWait();
            });
        }
    }

    /**
     * Either button may be absent from the pane, so each lookup is null-checked before disabling.
     */
    private static void setDialogSubmissionDisabled(Dialog<Config> dialog, boolean disabled) {
        Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
        if (ok != null) {
            ok.setDisable(disabled);
        }
        Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        if (cancel != null) {
            cancel.setDisable(disabled);
        }
    }

    /**
     * Managed before visible so the overlay joins layout, and toFront keeps it above the scroll
     * pane in the shared StackPane.
     */
    private static void showPairingProgress(
            StackPane progress, Label message, String text) {
        message.setText(text);
        progress.setManaged(true);
        progress.setVisible(true);
        progress.toFront();
    }

    private static void hidePairingProgress(StackPane progress) {
        progress.setVisible(false);
        progress.setManaged(false);
    }

    /**
     * Gives each alert the given owner plus this dialog's stylesheet and style class.
     */
    private static void configureAlert(Alert alert, Window owner) {
        IPTVBoss.initDialogOwner(alert, owner);
        alert.getDialogPane().getStyleClass().add("xc-settings-alert");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
    }

    /**
     * Short form that always re-enables the button afterwards.
     */
    private static void runCloudAction(Button button, Label status, String progress, Runnable action) {
        runCloudAction(button, status, progress, true, action);
    }

    /**
     * Runs the action on a daemon thread; any exception's message, or its class name when the
     * message is null, replaces the progress text. The button is re-enabled after a failure, and
     * after success only when reenableAfterSuccess is true. Success messages are the action's own
     * job.
     */
    private static void runCloudAction(Button button, Label status, String progress,
                                       boolean reenableAfterSuccess, Runnable action) {
        button.setDisable(true);
        status.setText(progress);
        Thread thread = new Thread(() -> {
            boolean succeeded = false;
            try {
                action.run();
                succeeded = true;
            } catch (Exception e) {
                Platform.runLater(() -> status.setText(e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage()));
            } finally {
                if (!succeeded || reenableAfterSuccess) {
                    Platform.runLater(() -> button.setDisable(false));
                }
            }
        }, "xc-cloud-settings-action");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Negative input is clamped to zero and leftover seconds are dropped: 90061000 ms is 90061 s,
     * giving 1 day, 1 hour (3661 s left) and 1 minute, so "1d 1h 1m".
     */
    private static String formatDuration(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        return days + "d " + hours + "h " + minutes + "m";
    }
}
