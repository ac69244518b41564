package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.ImageDownloader;
import io.github.mivivia.iptvboss.utils.LayoutEditorPreviewSize;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.util.Duration;

public class LayoutEditorGUI {

    private final ComboBox<Double> sensitivity;

    public double getSensitivity() {
        // Falls back to 0.8 when no sensitivity box exists.
        if (sensitivity == null) {
            return 0.8D;
        }
        return sensitivity.getValue();
    }

    public record ViewState(int layoutId, List<GroupViewKey> groups, String searchText, List<ChannelRowKey> channels,
            int channelAnchorIndex) {
    }

    public record GroupViewKey(int layoutId, int groupId) {

    }

    public record ChannelRowKey(int visibleLayoutId, int visibleGroupId, int channelLayoutId, int channelId) {
    }

    private record ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout, LayoutChannel channel, String displayName) {

        /**
         * Builds a context with a null displayName.
         */
        ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout, LayoutChannel channel) {
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }

        /**
         * A row counts as linked when its visible group is a LinkedLayoutGroup.
         */
        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }

        /**
         * The key combines the visible group with the channel's own layout and id, so the same
         * channel shown under two groups gets two distinct keys.
         */
        ChannelRowKey key() {
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(), channel.getLayoutId(), channel.getId());
        }
    }

    private record ChannelLoadRequest(long generation, ArrayList<LayoutGroup> selectedGroups,
                                      ArrayList<PendingGroup> pendingGroups,
                                      LinkedHashMap<LayoutChannel, Channel> resolvedChannels,
                                      Set<ChannelRowKey> selectedRows, String searchText, Runnable afterApply) {
    }

    private record ChannelLoadResult(AedResolutionContext context, ArrayList<LayoutChannel> channels,
                                     ArrayList<ChannelRowContext> rowContexts,
                                     LinkedHashMap<ChannelRowKey, ChannelRowPresentation> presentations,
                                     ArrayList<ChannelRowPresentation> presentationsInSourceOrder) {
    }

    private record PendingGroup(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
                                ArrayList<LayoutChannel> channels) {
    }

    public record ChannelRowPresentation(String displayName, String channelNumber, String groupPrefix, String textColor,
                                         boolean catchupEnabled, String logo) {
    }

    private final class ProgrammeCard {

        private final VBox node;
        private final HBox inlinePreview;
        private final Label time = new Label();
        private final Label programmeTitle = new Label();
        private final ImageView tooltipIcon = new ImageView();
        private final Label tooltipIconState = new Label();
        private final Label tooltipTitle = new Label();
        private final Label tooltipTime = new Label();
        private final Label tooltipDescription = new Label();
        private final ImageView inlineIcon = new ImageView();
        private final Label inlineIconState = new Label();
        private final Label inlineTitle = new Label();
        private final Label inlineTime = new Label();
        private final Label inlineDescription = new Label();
        private final Popup tooltip = new Popup();
        private final PauseTransition tooltipShowTimer = new PauseTransition(Duration.millis(500));
        private final PauseTransition tooltipHideTimer = new PauseTransition(Duration.seconds(30));
        private HBox tooltipContent;
        private VBox tooltipDetails;
        private VBox inlineDetails;
        private StackPane tooltipIconPane;
        private StackPane inlineIconPane;
        private ImageDownloader iconDownloader;
        private volatile long iconLoadSequence;
        private MouseEvent pendingTooltipShowEvent;
        private boolean hasProgramme;

        private ProgrammeCard() {
            time.getStyleClass().add("epg-programme-card-time");
            programmeTitle.getStyleClass().add("epg-programme-card-title");
            programmeTitle.setWrapText(true);
            programmeTitle.setMaxWidth(Double.MAX_VALUE);
            node = new VBox(4, time, programmeTitle);
            node.getStyleClass().add("epg-programme-card");
            // A minimum and preferred width of 0 keep long titles from widening the card; the
            // container decides the width and the title wraps.
            node.setMinWidth(0);
            node.setPrefWidth(0);
            node.setMaxWidth(Double.MAX_VALUE);
            configureTooltip();
            inlinePreview = configureInlinePreview();
            // applyPreviewSize reads tooltipContent, tooltipDetails, inlinePreview and
            // inlineDetails, so it must run after both configure calls have built them.
            clear();
            applyPreviewSize(IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());
        }

        private void clear() {
            // Bumping the sequence makes any icon download still in flight fail its check in
            // loadIcon, so a late image never lands on a card that has been cleared or reused.
            iconLoadSequence++;
            // The downloader is cancelled and set to null so that a late result also fails the
            // identity check against iconDownloader.
            if (iconDownloader != null) {
                iconDownloader.cancelDownload();
                iconDownloader = null;
            }
            time.setText("");
            programmeTitle.setText(new TextFormatter().format("layoutEditor.programmeUnavailable"));
            tooltipTitle.setText("");
            tooltipTime.setText("");
            tooltipDescription.setText("");
            tooltipIcon.setImage(null);
            tooltipIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
            inlineTitle.setText("");
            inlineTime.setText("");
            inlineDescription.setText("");
            inlineIcon.setImage(null);
            inlineIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
            hasProgramme = false;
            pendingTooltipShowEvent = null;
            tooltipHideTimer.stop();
            hideTooltip();
        }

        private void configureTooltip() {
            // Auto-fix is off so JavaFX does not move the popup away from the manually computed
            // centre. Auto-hide is off because closing is handled by the hide timer, mouse exit
            // and Escape.
            tooltip.setAutoFix(false);
            tooltip.setAutoHide(false);
            tooltip.setHideOnEscape(true);

            tooltipIcon.setFitWidth(LayoutEditorPreviewSize.MEDIUM.width());
            tooltipIcon.setFitHeight(LayoutEditorPreviewSize.MEDIUM.height());
            tooltipIcon.setPreserveRatio(true);
            tooltipIconState.setWrapText(true);
            tooltipIconState.setMaxWidth(LayoutEditorPreviewSize.MEDIUM.width());
            tooltipIconState.setAlignment(Pos.CENTER);
            tooltipIconPane = new StackPane(tooltipIcon, tooltipIconState);
            tooltipIconPane.setMinSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            tooltipIconPane.setPrefSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            tooltipIconPane.setMaxSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());

            tooltipTitle.getStyleClass().add("epg-programme-tooltip-title");
            tooltipTime.getStyleClass().add("epg-programme-tooltip-time");
            tooltipDescription.getStyleClass().add("epg-programme-tooltip-description");
            tooltipDescription.setWrapText(true);
            tooltipDescription.setMaxWidth(580);
            tooltipDetails = new VBox(4, tooltipTitle, tooltipTime, tooltipDescription);
            tooltipDetails.setMaxWidth(580);

            tooltipContent = new HBox(10, tooltipIconPane, tooltipDetails);
            tooltipContent.setAlignment(Pos.TOP_LEFT);
            tooltipContent.setPrefWidth(940);
            tooltipContent.getStyleClass().add("epg-programme-tooltip");
            tooltip.getContent().setAll(tooltipContent);

            tooltipShowTimer.setOnFinished(event -> {
                // All conditions are checked again when the 500 ms delay ends, since the
                // programme, the mode or the hover state may have changed meanwhile. The stored
                // event is consumed so it is shown only once.
                if (hasProgramme && isFullPreviewOverlayEnabled() && !isInlineFullPreviewEnabled() && node.isHover() && pendingTooltipShowEvent != null) {
                    MouseEvent showEvent = pendingTooltipShowEvent;
                    pendingTooltipShowEvent = null;
                    showTooltipCentered(showEvent);
                    // A shown tooltip closes by itself after 30 seconds.
                    tooltipHideTimer.playFromStart();
                }
            });
            tooltipHideTimer.setOnFinished(event -> tooltip.hide());
            // Leaving the tooltip itself always closes it.
            tooltipContent.setOnMouseExited(event -> hideTooltip());
            // The hover tooltip is armed only for a card with a programme while the overlay
            // preview is enabled.
            node.setOnMouseEntered(event -> {
                if (hasProgramme && isFullPreviewOverlayEnabled()) {
                    pendingTooltipShowEvent = event;
                    tooltipShowTimer.playFromStart();
                }
            });
            // The inline preview is chosen only by a primary click, and only when the card holds a
            // programme.
            node.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY && hasProgramme && isInlineFullPreviewEnabled()) {
                    selectInlineFullPreview(this);
                }
            });
            node.setOnMouseExited(event -> {
                tooltipShowTimer.stop();
                pendingTooltipShowEvent = null;
                // The check is deferred a pulse and uses the exit coordinates, so moving the
                // pointer from the card onto the tooltip keeps it open.
                Platform.runLater(() -> {
                    if (!isPointInsideTooltip(event.getScreenX(), event.getScreenY())) {
                        hideTooltip();
                    }
                });
            });
        }

        private HBox configureInlinePreview() {
            inlineIcon.setFitWidth(LayoutEditorPreviewSize.MEDIUM.width());
            inlineIcon.setFitHeight(LayoutEditorPreviewSize.MEDIUM.height());
            inlineIcon.setPreserveRatio(true);
            inlineIconState.setWrapText(true);
            inlineIconState.setMaxWidth(LayoutEditorPreviewSize.MEDIUM.width());
            inlineIconState.setAlignment(Pos.CENTER);
            inlineIconPane = new StackPane(inlineIcon, inlineIconState);
            inlineIconPane.setMinSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            inlineIconPane.setPrefSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            inlineIconPane.setMaxSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            inlineTitle.getStyleClass().add("epg-programme-tooltip-title");
            inlineTime.getStyleClass().add("epg-programme-tooltip-time");
            inlineDescription.getStyleClass().add("epg-programme-tooltip-description");
            inlineDescription.setWrapText(true);
            inlineDescription.setMaxWidth(580);
            inlineDetails = new VBox(4, inlineTitle, inlineTime, inlineDescription);
            inlineDetails.setMaxWidth(580);
            HBox content = new HBox(10, inlineIconPane, inlineDetails);
            content.setAlignment(Pos.TOP_LEFT);
            content.setMaxWidth(Double.MAX_VALUE);
            content.getStyleClass().addAll("epg-programme-tooltip", "epg-programme-inline-preview");
            return content;
        }

        private boolean isPointInsideTooltip(double screenX, double screenY) {
            // Bounds are inclusive; this is always false while the tooltip is not showing.
            return tooltip.isShowing() && screenX >= tooltip.getX() && screenX <= tooltip.getX() + tooltip.getWidth()
                    && screenY >= tooltip.getY() && screenY <= tooltip.getY() + tooltip.getHeight();
        }

        /**
         * Stops both timers and drops the pending event so that a queued show cannot reopen the
         * tooltip after it was hidden.
         */
        private void hideTooltip() {
            tooltipShowTimer.stop();
            pendingTooltipShowEvent = null;
            tooltipHideTimer.stop();
            tooltip.hide();
        }

        private boolean hasProgramme() {
            return hasProgramme;
        }

        private void setSelected(boolean selected) {
            if (selected) {
                // The check keeps the selected class from being added twice.
                if (!node.getStyleClass().contains("epg-programme-card-selected")) {
                    node.getStyleClass().add("epg-programme-card-selected");
                }
            } else {
                node.getStyleClass().remove("epg-programme-card-selected");
            }
        }

        private Node inlinePreviewNode() {
            return inlinePreview;
        }

        private void applyPreviewSize(LayoutEditorPreviewSize size) {
            // A null size falls back to MEDIUM.
            LayoutEditorPreviewSize effectiveSize = size == null ? LayoutEditorPreviewSize.MEDIUM : size;
            applyPreviewSize(effectiveSize, tooltipIcon, tooltipIconState, tooltipIconPane);
            applyPreviewSize(effectiveSize, inlineIcon, inlineIconState, inlineIconPane);
            String sizeStyle = switch (effectiveSize) {
                case SMALL -> "epg-programme-preview-small";
                case MEDIUM -> "epg-programme-preview-medium";
                case LARGE -> "epg-programme-preview-large";
            };
            // All three size classes are removed before one is added, so exactly one size class
            // applies at a time.
            tooltip.getContent().forEach(content -> {
                content.getStyleClass().removeAll("epg-programme-preview-small", "epg-programme-preview-medium",
                        "epg-programme-preview-large");
                content.getStyleClass().add(sizeStyle);
            });
            inlinePreview.getStyleClass().removeAll("epg-programme-preview-small", "epg-programme-preview-medium",
                    "epg-programme-preview-large");
            inlinePreview.getStyleClass().add(sizeStyle);
            // Widths scale with the preview width relative to MEDIUM. For example, a size twice as
            // wide as MEDIUM gives 1880 for the content and 1160 for the details and description.
            double scale = effectiveSize.width() / LayoutEditorPreviewSize.MEDIUM.width();
            tooltipContent.setPrefWidth(940 * scale);
            tooltipDetails.setMaxWidth(580 * scale);
            tooltipDescription.setMaxWidth(580 * scale);
            inlinePreview.setPrefWidth(940 * scale);
            inlinePreview.setMaxWidth(940 * scale);
            inlineDetails.setMaxWidth(580 * scale);
            inlineDescription.setMaxWidth(580 * scale);
        }

        private void applyPreviewSize(LayoutEditorPreviewSize size, ImageView icon, Label iconState,
                StackPane iconPane) {
            double width = size.width();
            double height = size.height();
            icon.setFitWidth(width);
            icon.setFitHeight(height);
            iconState.setMaxWidth(width);
            iconPane.setMinSize(width, height);
            iconPane.setPrefSize(width, height);
            iconPane.setMaxSize(width, height);
        }

        /**
         * The popup has no size until it is shown, so it is first opened at the screen's top-left
         * corner. On the next pulse it is measured and reopened centred on the screen under the
         * pointer.
         */
        private void showTooltipCentered(MouseEvent event) {
            // Uses the screen containing the pointer position, falling back to the primary screen
            // when none matches.
            Rectangle2D bounds = Screen.getScreensForRectangle(event.getScreenX(), event.getScreenY(), 1, 1).stream()
                    .findFirst().orElse(Screen.getPrimary()).getVisualBounds();
            tooltip.show(node, bounds.getMinX(), bounds.getMinY());
            Platform.runLater(() -> {
                // The tooltip may have been hidden between the two pulses; in that case it must
                // not be reopened.
                if (!tooltip.isShowing()) {
                    return;
                }
                double centeredX = bounds.getMinX() + ((bounds.getWidth() - tooltip.getWidth()) / 2.0);
                double centeredY = bounds.getMinY() + ((bounds.getHeight() - tooltip.getHeight()) / 2.0);
                tooltip.hide();
                tooltip.show(node, centeredX, centeredY);
            });
        }

        /**
         * Clearing first means a null programme leaves the card in its "programme unavailable"
         * state with no icon load started.
         */
        private void show(Programme programme, String displayTime, String tooltipDisplayTime) {
            clear();
            if (programme == null) {
                return;
            }
            time.setText(displayTime);
            programmeTitle.setText(Utils.decodeBase64(programme.getTitle()));
            tooltipTitle.setText(Utils.decodeBase64(programme.getTitle()));
            tooltipTime.setText(tooltipDisplayTime);
            String description = Utils.decodeBase64(programme.getDescription());
            // A null or blank description is replaced by the "no description" text in both
            // previews.
            String previewDescription = description == null || description.isBlank()
                    ? new TextFormatter().format("epgBrowser.noDescription")
                    : description;
            tooltipDescription.setText(previewDescription);
            // The inline preview mirrors the tooltip's title and time.
            inlineTitle.setText(tooltipTitle.getText());
            inlineTime.setText(tooltipTime.getText());
            inlineDescription.setText(previewDescription);
            hasProgramme = true;
            loadIcon(programme.getIcon());
        }

        private void loadIcon(String url) {
            // The sequence is bumped before the blank-URL check, so even a show without an icon
            // invalidates older loads; in that case the card keeps the "no icon" text set by
            // clear().
            long sequence = ++iconLoadSequence;
            if (url == null || url.isBlank()) {
                return;
            }
            ImageDownloader downloader = new ImageDownloader();
            iconDownloader = downloader;
            // Downloading runs off the FX thread, and all node updates go back through
            // Platform.runLater. The thread is a daemon so a pending download never keeps the JVM
            // alive.
            Thread thread = new Thread(() -> {
                Image image = downloader.downloadImage(url);
                Platform.runLater(() -> {
                    // Drop results of a load that has since been superseded or cleared
                    if (sequence != iconLoadSequence || iconDownloader != downloader) {
                        return;
                    }
                    // A null image means the download produced nothing, so the "no icon" text is
                    // shown again rather than an empty pane.
                    if (image == null) {
                        tooltipIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
                        inlineIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
                    } else {
                        tooltipIcon.setImage(image);
                        tooltipIconState.setText("");
                        inlineIcon.setImage(image);
                        inlineIconState.setText("");
                    }
                });
            }, "layout-editor-programme-tooltip-icon");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
