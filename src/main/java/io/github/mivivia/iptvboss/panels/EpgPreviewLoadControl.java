/*
 * Shows a status label and a load button for an EPG source whose preview data still needs loading,
 * and starts or joins that load. update is the entry point: it hides the control when nothing is
 * needed, joins a load already running, prompts or waits when the source is blocked or failed
 * before, and otherwise starts loading at once. Loads run via CompletableFuture.supplyAsync and
 * are shared across instances in a static map, while failures are kept per instance; results are
 * handled on the JavaFX thread, which then runs the caller's refresh callback.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgPreviewLoading;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

final class EpgPreviewLoadControl extends HBox {

    /**
     * Keyed by source, so two controls showing the same source join one load instead of starting
     * two.
     */
    private static final Map<EpgSource, CompletableFuture<Boolean>> loads = new HashMap<>();

    private final Function<EpgSource, Boolean> loader;
    private final Map<EpgSource, Boolean> failures = new HashMap<>();
    private final Label status = new Label();
    private final Button load = new Button(text("load"));
    private EpgSource selectedSource;
    private Runnable refresh;
    private CompletableFuture<Boolean> observedLoad;

    EpgPreviewLoadControl() {
        this(EpgPreviewLoading::load);
    }

    EpgPreviewLoadControl(Function<EpgSource, Boolean> loader) {
        super(8);
        this.loader = loader;
        setAlignment(Pos.CENTER_LEFT);
        status.setWrapText(true);
        getChildren().addAll(status, load);
        load.setOnAction(event -> startLoad());
        hideControl();
    }

    boolean update(EpgSource source, boolean prompt, Runnable refresh) {
        if (selectedSource != source) {
            // A load watched for the old source must not keep observe from attaching to the new
            // one.
            observedLoad = null;
        }
        selectedSource = source;
        this.refresh = refresh;
        if (!EpgPreviewLoading.needsLoading(source)) {
            failures.remove(source);
            hideControl();
            // true means the preview can be shown now; every other path returns false.
            return true;
        }
        setVisible(true);
        setManaged(true);
        if (loads.containsKey(source)) {
            observe(loads.get(source));
            return false;
        }
        load.setDisable(false);
        status.setText(text(failures.containsKey(source) ? "failed" : "disabled"));
        if (EpgPreviewLoading.isBlocked(source) || failures.containsKey(source)) {
            if (prompt && EpgPreviewLoading.shouldPrompt(source)) {
                ButtonType accept = new ButtonType(text("load"), ButtonBar.ButtonData.OK_DONE);
                ButtonType decline = new ButtonType(text("notNow"), ButtonBar.ButtonData.CANCEL_CLOSE);
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    new TextFormatter().setVariable("epg", source.getDisplayName()).format("epgPreview.prompt"),
                    accept, decline);
                alert.setTitle(text("load"));
                alert.setHeaderText(null);
                if (getScene() != null) alert.initOwner(getScene().getWindow());
                alert.setOnHidden(event -> {
                    // The result is read when the dialog closes, and the load starts only if the
                    // user accepted and this source is still selected.
                    if (alert.getResult() == accept && selectedSource == source) startLoad();
                });
                alert.show();
            }
        } else {
            startLoad();
        }
        return false;
    }

    private void startLoad() {
        EpgSource source = selectedSource;
        if (source == null) return;
        failures.remove(source);
        CompletableFuture<Boolean> future = loads.get(source);
        if (future == null) {
            future = CompletableFuture.supplyAsync(() -> loader.apply(source));
            loads.put(source, future);
            CompletableFuture<Boolean> request = future;
            // The two-argument remove drops the entry only while it still maps to this future, so
            // a newer load for the same source is left in place.
            future.whenComplete((success, error) -> Platform.runLater(() -> loads.remove(source, request)));
        }
        observe(future);
    }

    private void observe(CompletableFuture<Boolean> future) {
        status.setText(text("loading"));
        load.setDisable(true);
        // For a future already being watched only the label and button are reset, so no second
        // completion handler is attached.
        if (observedLoad == future) return;
        observedLoad = future;
        EpgSource source = selectedSource;
        future.whenComplete((success, error) -> Platform.runLater(() -> {
            loads.remove(source, future);
            // A thrown error, a null result and false all count as failure, which makes the next
            // update show the failed text and wait for a prompt or click.
            if (error != null || !Boolean.TRUE.equals(success)) {
                failures.put(source, true);
            } else {
                failures.remove(source);
            }
            if (selectedSource == source && observedLoad == future) {
                observedLoad = null;
                refresh.run();
            }
        }));
    }

    private void hideControl() {
        setVisible(false);
        setManaged(false);
    }

    private static String text(String key) {
        return new TextFormatter().format("epgPreview." + key);
    }
}
