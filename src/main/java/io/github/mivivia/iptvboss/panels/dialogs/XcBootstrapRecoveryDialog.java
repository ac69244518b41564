package io.github.mivivia.iptvboss.panels.dialogs;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Asks what to do when the paired XC Server kept this installation's pairing but waits for a
 * first database (bootstrap): rebuild the server from this GUI's database and stay paired (Pro),
 * unpair this GUI, reset the server's pairing trust and unpair, or decide later. The dialog only
 * returns the choice; the caller carries it out.
 */
public final class XcBootstrapRecoveryDialog {

    public enum Action {
        KEEP_PAIRING,
        UNPAIR_AND_REPAIR,
        RESET_AND_UNPAIR,
        NOT_NOW
    }

    /**
     * The chosen action and, for KEEP_PAIRING, the client ids the server keeps paired: always this
     * installation's own.
     */
    public record RecoveryChoice(Action action, Set<String> retainedClientIds) {
    }

    private XcBootstrapRecoveryDialog() {
    }

    public static RecoveryChoice show(Window owner, JsonNode recovery, boolean proMember) {
        Dialog<Action> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.setTitle("XC Server Recovery");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.DIALOG_POLICY);

        Label message = new Label("The XC Server kept this installation's pairing, but it has no database yet."
                + " Until it gets one, XC cloud editing stays read-only.");
        message.setWrapText(true);
        long revision = recovery == null ? 0L : recovery.path("currentRevision").asLong(0L);
        Label revisionLabel = new Label("Server backup revision: " + revision);
        Label choices = new Label((proMember
                ? "Rebuild: upload this GUI's database to the XC Server and stay paired.\n"
                : "Rebuilding the XC Server from this GUI needs IPTVBoss Pro.\n")
                + "Unpair: remove the pairing from this GUI only.\n"
                + "Reset: clear the XC Server's pairings and cloud history, then unpair.");
        choices.setWrapText(true);
        VBox content = new VBox(10, message, revisionLabel, choices);
        content.setPrefWidth(520);
        dialog.getDialogPane().setContent(content);

        ButtonType rebuild = new ButtonType("Rebuild Server", ButtonBar.ButtonData.OK_DONE);
        ButtonType unpair = new ButtonType("Unpair", ButtonBar.ButtonData.OTHER);
        ButtonType reset = new ButtonType("Reset and Unpair", ButtonBar.ButtonData.OTHER);
        ButtonType notNow = new ButtonType("Not Now", ButtonBar.ButtonData.CANCEL_CLOSE);
        if (proMember) {
            dialog.getDialogPane().getButtonTypes().add(rebuild);
        }
        dialog.getDialogPane().getButtonTypes().addAll(unpair, reset, notNow);
        dialog.setResultConverter(button -> {
            if (button == rebuild) {
                return Action.KEEP_PAIRING;
            } else if (button == unpair) {
                return Action.UNPAIR_AND_REPAIR;
            } else if (button == reset) {
                return Action.RESET_AND_UNPAIR;
            }
            return Action.NOT_NOW;
        });

        Action action = dialog.showAndWait().orElse(Action.NOT_NOW);
        // The reset cannot be undone, so it asks once more.
        if (action == Action.RESET_AND_UNPAIR && !confirmReset(owner)) {
            action = Action.NOT_NOW;
        }
        return new RecoveryChoice(action, action == Action.KEEP_PAIRING ? retainedClientIds(recovery) : Set.of());
    }

    private static boolean confirmReset(Window owner) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Reset the XC Server's pairings and cloud history? Every paired GUI must be linked again.",
                ButtonType.OK, ButtonType.CANCEL);
        if (owner != null && owner.getScene() != null) {
            alert.initOwner(owner);
        }
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle("Reset XC Server Pairing");
        alert.setHeaderText(null);
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    /**
     * This installation's client id, from the stored pairing credential, else from the server's
     * status answer.
     */
    private static Set<String> retainedClientIds(JsonNode recovery) {
        Set<String> ids = new LinkedHashSet<>();
        IPTVBoss.getXcCloudSyncCoordinator().getClient().credential()
                .map(credential -> credential.clientId)
                .filter(id -> id != null && !id.isBlank())
                .ifPresent(ids::add);
        if (ids.isEmpty() && recovery != null && !recovery.path("clientId").asText("").isBlank()) {
            ids.add(recovery.path("clientId").asText());
        }
        return ids;
    }
}
