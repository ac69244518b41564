/*
 * Shows a status label and load button for an EPG source whose preview needs loading. The load
 * starts on its own unless the source is blocked or has failed; otherwise the user may be asked
 * first. Loads run off the FX thread and sit in a static map keyed by source, so every control
 * showing that source waits on one future. Completion is handled on the FX thread, which records
 * failures per control and runs the refresh callback last passed to update.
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
   * In-flight loads per source, shared by every instance; the two-argument remove leaves a newer
   * future for the same source in place.
   */
  private static final Map<EpgSource, CompletableFuture<Boolean>> loads = new HashMap<>();
  private final Function<EpgSource, Boolean> loader;
  /**
   * Sources whose last load threw or returned anything but true; while one is present, update
   * shows the failed text and does not start a load by itself.
   */
  private final Map<EpgSource, Boolean> failures = new HashMap<>();
  private final Label status = new Label();
  private final Button load = new Button(text("load"));
  private EpgSource selectedSource;
  private Runnable refresh;
  /**
   * Future that already has this control's completion callback, so repeated updates do not stack
   * callbacks; cleared on a source change.
   */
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
    load.setOnAction(e -> startLoad());
    hideControl();
  }

  /**
   * Returns true only when the source needs no loading; otherwise the control is shown and false
   * is returned.
   */
  boolean update(EpgSource source, boolean prompt, Runnable refresh) {
    if (selectedSource != source) observedLoad = null;
    selectedSource = source;
    this.refresh = refresh;
    if (!EpgPreviewLoading.needsLoading(source)) {
      failures.remove(source);
      hideControl();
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
    // A failed source is not restarted on a later update; only the button or an accepted prompt
    // retries it.
    if (!EpgPreviewLoading.isBlocked(source) && !failures.containsKey(source)) {
      startLoad();
    } else if (prompt && EpgPreviewLoading.shouldPrompt(source)) {
      var accept = new ButtonType(text("load"), ButtonBar.ButtonData.OK_DONE);
      var decline = new ButtonType(text("notNow"), ButtonBar.ButtonData.CANCEL_CLOSE);
      var alert =
          new Alert(
              Alert.AlertType.CONFIRMATION,
              new TextFormatter()
                  .setVariable("epg", source.getDisplayName())
                  .format("epgPreview.prompt"),
              accept,
              decline);
      alert.setTitle(text("load"));
      alert.setHeaderText(null);
      if (getScene() != null) alert.initOwner(getScene().getWindow());
      alert.setOnHidden(
          e -> {
            // The dialog does not block, so the source may have changed before it closes.
            if (alert.getResult() == accept && selectedSource == source) startLoad();
          });
      alert.show();
    }
    return false;
  }

  private void startLoad() {
    var source = selectedSource;
    if (source == null) return;
    failures.remove(source);
    var future = loads.get(source);
    if (future == null) {
      // supplyAsync runs the loader on the common fork-join pool, keeping the FX thread free.
      future = CompletableFuture.supplyAsync(() -> loader.apply(source));
      loads.put(source, future);
      var request = future;
      future.whenComplete((result, error) -> Platform.runLater(() -> loads.remove(source, request)));
    }
    observe(future);
  }

  private void observe(CompletableFuture<Boolean> future) {
    status.setText(text("loading"));
    load.setDisable(true);
    if (observedLoad == future) return;
    observedLoad = future;
    var source = selectedSource;
    future.whenComplete(
        (result, error) ->
            Platform.runLater(
                () -> {
                  loads.remove(source, future);
                  // A null result also counts as a failure, since only Boolean.TRUE passes.
                  if (error != null || !Boolean.TRUE.equals(result)) {
                    failures.put(source, true);
                  } else failures.remove(source);
                  // A stale callback only records the outcome; refresh runs only if this source
                  // and this exact future are still current.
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
