package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.ImageDownloader;
import io.github.mivivia.iptvboss.utils.LayoutEditorPreviewSize;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

@SuppressWarnings("unused")

public class LayoutEditorGUI {
    private final ImageView logo;
    private GridPane basicInfoGrid;
    private SearchableComboBox<EpgSource> tvgsource;
    private SearchableComboBox<EpgChannel> tvgid;
    private final TextField channelName;
    private final TextField channelNumber;
    private final TextField tvglogo;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final Text orgChannelName;
    private final Text SourceName;
    private final Button addDummyEpgButton;
    private final Button addAdvancedDummyEpgButton;
    private final Button editDummyEpgButton;
    private final Button editOffsetEpgButton;
    private final Label logoState = new Label();
    private long logoLoadSequence;
    /**
     * Placeholder source with id -200, added to the source list and chosen when a channel has no
     * usable EPG.
     */
    private final EpgSource blank = new EpgSourceBoss(-200, "NO EPG", "NOEPG", new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), 0, "", 0.0, "#0000FF", "#00FFFF", -1,  new ArrayList<String>(), "", false, "", 0, false);
    EpgRealChannel blankChan = new EpgRealChannel();
    @SuppressWarnings("CanBeFinal")

    private boolean mulitEditEnabled = false;
    private ImageDownloader imageDownloader = new ImageDownloader();

    @SuppressWarnings("FieldCanBeLocal")
    private final ComboBox<String> autoUpdateLogoSource;

    private PauseTransition logoTimeout;

    private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
    private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
    private final CheckBox staleEventName = new CheckBox(new TextFormatter().format("layoutEditor.markStale"));
    private final CheckBox autoUpdateLogo = new CheckBox(new TextFormatter().format("layoutEditor.autoUpdateLogo"));
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layoutEditor.enabledChannel"));
    private boolean unsavedChannelChanges;
    private boolean updatingEditorFields;
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);
    private final VBox epgProgrammeCards = new VBox(6.0);
    private final VBox inlineFullPreview = new VBox();
    private final ProgrammeCard previousProgrammeCard = new ProgrammeCard();
    private final ProgrammeCard currentProgrammeCard = new ProgrammeCard();
    private final ProgrammeCard nextProgrammeCard = new ProgrammeCard();
    private boolean fullPreviewOverlaysEnabled;
    private boolean inlineFullPreviewEnabled;
    private ProgrammeCard selectedProgrammeCard;
    /**
     * Refreshes the programme cards once a minute while they are shown.
     */
    private final Timeline epgProgrammeRefreshTimer = new Timeline(new KeyFrame(Duration.minutes(1.0), event -> updateEpgProgrammeCards()));
    private final AtomicLong epgProgrammeLoadSequence = new AtomicLong();
    public record ChannelRowPresentation(String displayName,
                                         String channelNumber,
                                         String groupPrefix,
                                         String textColor,
                                         boolean catchupEnabled,
                                         String logo) {}
    private record ChannelRowContext(LayoutGroup visibleGroup,
                                     LayoutGroup effectiveGroup,
                                     Layout effectiveLayout,
                                     LayoutChannel channel,
                                     String displayName) {
        ChannelRowContext(LayoutGroup visibleGroup,
                          LayoutGroup effectiveGroup,
                          Layout effectiveLayout,
                          LayoutChannel channel) {
            // displayName is null when not given.
            this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
        }
        boolean linked() {
            return visibleGroup instanceof LinkedLayoutGroup;
        }
        /**
         * The key combines the visible group's ids with the channel's ids, so the same channel
         * shown in two groups yields two keys.
         */
        ChannelRowKey key() {
            return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(), channel.getLayoutId(), channel.getId());
        }
    }

    public void updateChannel() {
        // Returns without touching the fields while navigation is pending or edits are unsaved, so
        // a selection change cannot overwrite the user's edits.
        if (editorNavigation.isPending() || unsavedChannelChanges)return;
        unsavedChannelChanges = false;
        // Fields are filled while updatingEditorFields is true; it is cleared before
        // updateSaveButtonState, which then sees the final values.
        updatingEditorFields = true;
        Channel channel = null;
        // With several rows selected, the fields show the first selected channel and the EPG
        // source below is left as it is.
        boolean multiSelect = channelList.getSelectionModel().getSelectedItems().size() > 1;
        if (!channelList.getSelectionModel().getSelectedItems().isEmpty()){
            channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItems().getFirst());
        }
        if (channel == null) {
            tvgid.clearSelection();
            channelName.setText("");
            channelNumber.setText("");
            orgChannelName.setText("");
            SourceName.setText("");
            tvglogo.setText("");
            clearLogoState();
            setDisableChannelComponents(true, multiSelect);
            addDummyEpgButton.setDisable(true);
            addAdvancedDummyEpgButton.setDisable(true);
            editDummyEpgButton.setDisable(true);
            editOffsetEpgButton.setDisable(true);
            ignoreNameChanges.setDisable(true);
            layoutChannelNameMode.setDisable(true);
            staleEventName.setDisable(true);
            autoUpdateLogo.setDisable(true);
            autoUpdateLogoSource.setDisable(true);
            enabled.setDisable(true);
            tvgsource.setItems(FXCollections.observableList(new ArrayList<>()));
            mulitEditEnabled = false;
            updateLayoutChannelNameControls(null, multiSelect);
        } else {
            LayoutChannel selectedLayoutChannel = channelList.getSelectionModel().getSelectedItems().getFirst();
            channelName.setText(LayoutChannelNameResolver.resolveBase(selectedLayoutChannel, channel));
            channelNumber.setText(""+ selectedLayoutChannel.getCustomChannelNumber());
            // The colour follows the theme so the provider name stays readable.
            if (IPTVBoss.getConfig().getTheme().equals(Theme.LIGHT.toString())) {
               orgChannelName.setFill(Color.BLACK);
            } else {
                orgChannelName.setFill(Color.WHITE);
            }
            orgChannelName.setText(" - " + getProviderChannelName(channel));
            SourceName.setText(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getName());
            tvglogo.setText(channel.getTvglogo());
            setDisableChannelComponents(false, multiSelect);
            ignoreNameChanges.setSelected(channel.isIgnoreNameChanges());
            updateLayoutChannelNameControls(selectedLayoutChannel, multiSelect);
            staleEventName.setSelected(channel.isStaleEventName());
            autoUpdateLogo.setSelected(false);
            if (channel.getUpdateLogoSource() != null && !channel.getUpdateLogoSource().isEmpty()) {
                autoUpdateLogoSource.getSelectionModel().select(channel.getUpdateLogoSource());

            } else {
                // Channels with no stored logo source default to "XML".
                autoUpdateLogoSource.getSelectionModel().select("XML");
            }
            autoUpdateLogo.setSelected(channel.isUpdateLogoOnSync());
            // The logo source picker is usable only while auto update is checked.
            autoUpdateLogoSource.setDisable(!autoUpdateLogo.isSelected());
            enabled.setSelected(channelList.getSelectionModel().getSelectedItem().isEnabled());
            if (!IPTVBoss.getConfig().isAutoLoadLogos()) {
                showLogoState(new TextFormatter().format("layoutEditor.logoPreviewDisabled"));
            } else if (!mulitEditEnabled){
                loadLogo(channel, getSelectedChannelPresentationLogo());
            } else {
                clearLogoState();
            }
            if (!multiSelect) {

                tvgsource.clearSelection();
                tvgsource.setItems(FXCollections.observableList(getEpgSourceItems()));
                EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                if (source != null) {
                    // If the channel's tvgid is not a key in the database, the source falls back
                    // to the blank "NO EPG" entry, unless the source id is -300, which is kept.
                    if (!IPTVBoss.getDatabase().hasEpgidKey(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem()).getTvgid())) {
                        if (source.getSourceid() != -300) {
                            source = blank;
                        }
                    }
                } else {
                    // When no source is found by id, -300 maps to timedDummy unless dummy EPG is
                    // disabled in config; every other id maps to blank.
                    if (channel.getEpgSourceId() == -300 && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                        source = timedDummy;
                    } else {
                        source = blank;
                    }
                }
                // A source missing from the list leaves the picker empty instead of selecting
                // another entry.
                if (tvgsource.getItems().contains(source)) {
                    tvgsource.setSelectedItem(source);
                } else {
                    tvgsource.clearSelection();
                }
                mulitEditEnabled = false;
            }
        }
        updateChannelStreamPriority();
        updatingEditorFields = false;
        updateSaveButtonState();
    }
    /**
     * Works on a copy, so the manager's list is not changed. Blank and timedDummy are added once
     * each, timedDummy only when dummy EPG is enabled, so the fallbacks picked in updateChannel
     * can be selected.
     */
    private ArrayList<EpgSource> getEpgSourceItems() {
        ArrayList<EpgSource> sources = new ArrayList<>(IPTVBoss.getEpgManger().getEpgSources());
        if (!sources.contains(blank)) sources.add(blank);
        if (!sources.contains(timedDummy) && !IPTVBoss.getConfig().isDisableDummyEpg()) sources.add(timedDummy);
        return sources;
    }
    private String getProviderChannelName(Channel channel) {
        return RegexAiChannelNameResolver.getRequestChannelName(channel);
    }

    private void configureLogoState() {
        logoState.setAlignment(Pos.CENTER);
        logoState.setWrapText(true);
        logoState.setMaxWidth(Double.MAX_VALUE);
        logoState.getStyleClass().add("layout-editor-logo-state");
        // Managed follows visible, so a hidden logo or message takes no space in the grid.
        logo.managedProperty().bind(logo.visibleProperty());
        logoState.managedProperty().bind(logoState.visibleProperty());
        clearLogoState();
    }

    private void clearLogoState() {
        // Bumping the sequence invalidates any pending load's timeout and result.
        logoLoadSequence++;
        if (logoTimeout != null) {
            logoTimeout.stop();
        }
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        logo.setImage(null);
        logo.setVisible(false);
        logoState.setText("");
        logoState.setVisible(false);
        if (basicInfoGrid != null) {
            requestLayoutHierarchy(basicInfoGrid);
        }
    }

    private void showLogoState(String message) {
        logoLoadSequence++;
        if (logoTimeout != null) {
            logoTimeout.stop();
        }
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        logo.setImage(null);
        logo.setVisible(false);
        logoState.setText(message);
        logoState.setVisible(true);
        if (basicInfoGrid != null) {
            requestLayoutHierarchy(basicInfoGrid);
        }
    }

    /**
     * Does not bump the sequence, only stops the timeout. A missing or failed image becomes the
     * no-logo message.
     */
    private void showLogoImage(Image image) {
        if (logoTimeout != null) {
            logoTimeout.stop();
        }
        if (image == null || image.isError()) {
            showLogoState(new TextFormatter().format("layoutEditor.noLogo"));
            return;
        }
        logo.setImage(image);
        logo.setVisible(true);
        logoState.setVisible(false);
        if (basicInfoGrid != null) {
            requestLayoutHierarchy(basicInfoGrid);
        }
    }

    private void loadLogo(Channel channel) {
        loadLogo(channel, null);
    }

    private void loadLogo(Channel channel, String presentationLogo) {
        if (channel == null) {
            clearLogoState();
            return;
        }
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        String logo;
        // Precedence: a non-blank presentation logo, then the output logo for advanced dummy
        // channels, then tvglogo.
        if (presentationLogo != null && !presentationLogo.isBlank()) {
            logo = presentationLogo;
        } else {
            if (channel.getTvgid() != null && IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid()) != null) {
                logo = channel.getOutputChannelLogo();
            } else {
                logo = channel.getTvglogo();
            }
        }
        if (logo == null || logo.isBlank()) {
            showLogoState(new TextFormatter().format("layoutEditor.noLogo"));
            return;
        }
        showLogoState(new TextFormatter().format("layoutEditor.logoLoading"));
        // The sequence is taken after showLogoState has already bumped it for the loading message;
        // taking it earlier would make this load stale at once. Any later clear or state message
        // bumps it again, so this load's timeout and result both do nothing.
        long sequence = ++logoLoadSequence;
        // Each load gets its own downloader, so cancelling on the next selection stops only the
        // earlier request, and the identity checks can tell loads apart.
        ImageDownloader downloader = new ImageDownloader();
        imageDownloader = downloader;

        // Results of loads superseded by a newer load or state change are ignored
        logoTimeout = new PauseTransition(Duration.seconds(8));
        logoTimeout.setOnFinished(event -> {
            // After eight seconds with no result the no-logo message replaces the loading text;
            // that call bumps the sequence, so an image arriving later is dropped.
            if (sequence == logoLoadSequence && downloader == imageDownloader) {
                showLogoState(new TextFormatter().format("layoutEditor.noLogo"));
            }
        });
        logoTimeout.play();

        Thread thread = new Thread(() -> {
            Image image = downloader.downloadImage(logo);
            Platform.runLater(() -> {
                // Runs on the FX thread. The image is shown only if no newer load or state change
                // has happened and this downloader is still the current one.
                if (sequence != logoLoadSequence || downloader != imageDownloader) {
                    return;
                }
                showLogoImage(image);
            });
        }, "layout-editor-channel-logo");
        // Daemon thread, so a slow download never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private String getSelectedChannelPresentationLogo() {
        int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
        ChannelRowContext row = getChannelRowContext(selectedIndex);
        // Only rows in custom sports groups have a presentation logo; other rows return null so
        // loadLogo falls back to the channel's own logo.
        if (row == null || !row.effectiveGroup().isCustomSportsGroup()) return null;
        ChannelRowPresentation presentation = getChannelRowPresentation(selectedIndex);
        return presentation == null ? null : presentation.logo();
    }

    private void updateTvgidModel(EpgSource source){
        if(source != null) {
            // Button state depends only on the display name, compared case-insensitively; offset
            // editing is off for "dummy" and "no epg".
            if(source.getDisplayName().equalsIgnoreCase("dummy")) {
                addDummyEpgButton.setDisable(false);
                addAdvancedDummyEpgButton.setDisable(false);
                editDummyEpgButton.setDisable(false);
                editOffsetEpgButton.setDisable(true);
            } else {
                addDummyEpgButton.setDisable(true);
                addAdvancedDummyEpgButton.setDisable(true);
                editDummyEpgButton.setDisable(true);
                editOffsetEpgButton.setDisable(source.getDisplayName().equalsIgnoreCase("no epg"));
            }
            // The blank source (id -200) offers only the placeholder channel, which is then
            // selected.
            if (source.getSourceid() == -200) {
                ArrayList<EpgChannel> blankArray = new ArrayList<>();
                blankArray.add(blankChan);
                tvgid.setItems(FXCollections.observableList(blankArray));
            } else {
                if (source.getSourceid() == -300 && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                    ArrayList<EpgChannel> epgChannels = new ArrayList<>(timedDummy.getEpgChannels());
                    // Sorting a copy by output id leaves the source's own channel order unchanged.
                    epgChannels.sort(Comparator.comparing(EpgChannel::getOutputId));
                    tvgid.setItems(FXCollections.observableList(epgChannels));
                } else {
                    ArrayList<EpgChannel> epgChannels = new ArrayList<>(source.getEpgChannels());
                    epgChannels.sort(Comparator.comparing(EpgChannel::getOutputId));
                    tvgid.setItems(FXCollections.observableList(epgChannels));

                }
            }

            if (channelList.getSelectionModel().getSelectedItem() != null) {

                // Runs at once on the calling thread.
                Runnable runnable = () -> {

                    updatingEditorFields = true;
                    EpgChannel channel;
                    if (source.getSourceid() == -200) {
                        channel = blankChan;
                    } else {
                        channel = getEpgChannel(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem()));
                    }
                    if (channel != null) {
                        if (tvgid.getItems().contains(channel)) {
                            tvgid.setSelectedItem(channel);
                            // If the selection did not take, fall back to the first item so the
                            // box shows a value while items exist.
                            if (tvgid.getSelectedItem() == null) {
                                tvgid.setSelectedItem(tvgid.getItems().getFirst());
                            }
                            scrollComboBox(tvgid.getSelectedItem());
                        }
                    } else {
                        // No matching EPG channel: select the first item, if any, and scroll with
                        // null.
                        if (!tvgid.getItems().isEmpty()) {
                            tvgid.setSelectedItem(tvgid.getItems().getFirst());
                        }
                        scrollComboBox(null);
                    }

                };
                runnable.run();
            }
        }
    }

    public void applyLayoutEditorEpgProgrammeCards(boolean visible) {
        epgProgrammeCards.setVisible(visible);
        epgProgrammeCards.setManaged(visible);
        if (visible) {
            updateEpgProgrammeCards();
            // Played only when not already running, so an active one-minute refresh is left as it
            // is.
            if (epgProgrammeRefreshTimer.getStatus() != Animation.Status.RUNNING) {
                epgProgrammeRefreshTimer.play();
            }
        } else {
            // Bumping the sequence makes results of loads still in flight be ignored once the
            // cards are hidden.
            epgProgrammeLoadSequence.incrementAndGet();
            epgProgrammeRefreshTimer.stop();
            clearEpgProgrammeCards();
        }
    }

    public void applyLayoutEditorFullPreviewSettings(boolean overlays, boolean inline, LayoutEditorPreviewSize size) {
        // Callable from any thread; off the FX thread it reposts itself and returns.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applyLayoutEditorFullPreviewSettings(overlays, inline, size));
            return;
        }
        fullPreviewOverlaysEnabled = overlays;
        inlineFullPreviewEnabled = inline;
        // A null size means MEDIUM.
        LayoutEditorPreviewSize effectiveSize = size == null ? LayoutEditorPreviewSize.MEDIUM : size;
        previousProgrammeCard.applyPreviewSize(effectiveSize);
        currentProgrammeCard.applyPreviewSize(effectiveSize);
        nextProgrammeCard.applyPreviewSize(effectiveSize);
        previousProgrammeCard.hideTooltip();
        currentProgrammeCard.hideTooltip();
        nextProgrammeCard.hideTooltip();
        // Inline preview shows the selected card, or the current one when nothing has been
        // selected yet.
        if (inline) {
            showInlineFullPreview(selectedProgrammeCard == null ? currentProgrammeCard : selectedProgrammeCard);
        } else {
            clearInlineFullPreview();
        }
    }

    private boolean isFullPreviewOverlayEnabled() {
        return shouldShowFullPreviewOverlay(fullPreviewOverlaysEnabled, inlineFullPreviewEnabled);
    }

    private boolean isInlineFullPreviewEnabled() {
        return inlineFullPreviewEnabled;
    }

    /**
     * Overlays are shown only when inline preview is off. For example (true, true) gives false and
     * (true, false) gives true.
     */
    static boolean shouldShowFullPreviewOverlay(boolean overlays, boolean inline) {
        return overlays && !inline;
    }

    private void selectInlineFullPreview(ProgrammeCard card) {
        // Cards without a programme cannot be selected, and reselecting the same card does
        // nothing.
        if (!isInlineFullPreviewEnabled() || card == null || !card.hasProgramme()) return;
        if (selectedProgrammeCard == card) return;
        setSelectedProgrammeCard(card);
        showInlineFullPreview(card);
    }

    /**
     * The current programme becomes the default selection and any inline preview is cleared.
     */
    private void resetProgrammeSelection() {
        previousProgrammeCard.setSelected(false);
        currentProgrammeCard.setSelected(true);
        nextProgrammeCard.setSelected(false);
        selectedProgrammeCard = currentProgrammeCard;
        clearInlineFullPreview();
    }

    /**
     * card must not be null; it is dereferenced right after being stored.
     */
    private void setSelectedProgrammeCard(ProgrammeCard card) {
        if (selectedProgrammeCard != null) selectedProgrammeCard.setSelected(false);
        selectedProgrammeCard = card;
        selectedProgrammeCard.setSelected(true);
    }

    private void showInlineFullPreview(ProgrammeCard card) {
        if (!isInlineFullPreviewEnabled() || card == null || !card.hasProgramme()) {
            clearInlineFullPreview();
            return;
        }
        // setAll replaces the previous preview node, so at most one card's preview is shown.
        inlineFullPreview.getChildren().setAll(card.inlinePreviewNode());
        inlineFullPreview.setVisible(true);
        inlineFullPreview.setManaged(true);
    }

    private void clearInlineFullPreview() {
        inlineFullPreview.getChildren().clear();
        inlineFullPreview.setVisible(false);
        inlineFullPreview.setManaged(false);
    }

    private void clearEpgProgrammeCards() {
        previousProgrammeCard.clear();
        currentProgrammeCard.clear();
        nextProgrammeCard.clear();
        resetProgrammeSelection();
    }

}
