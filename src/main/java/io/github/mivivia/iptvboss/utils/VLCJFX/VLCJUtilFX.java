/*
 * Plays a channel's stream in a reusable JavaFX window driven by an embedded vlcj media player,
 * with a fading control overlay and a toggleable programme-guide overlay. The constructor builds
 * the player, the video surface, the controls and the input handlers once. OpenStream then points
 * the player at a live or series preview link, or at a timeshift URL. Player events update button
 * brightness, the seek slider, the time labels and the track details on the FX thread. Channel
 * switching and the guide overlay depend on currentChannel, length and programme, which OpenStream
 * sets before playback starts.
 */
package io.github.mivivia.iptvboss.utils.VLCJFX;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.javafx.fullscreen.JavaFXFullScreenStrategy;
import uk.co.caprica.vlcj.javafx.videosurface.ImageViewVideoSurface;
import uk.co.caprica.vlcj.media.VideoTrackInfo;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * One Stage and one EmbeddedMediaPlayer are built per instance; closing the window only hides it,
 * so each later OpenStream call reuses them.
 */
public class VLCJUtilFX {

	private Stage mainFrame = null;
	private EmbeddedMediaPlayer embeddedMediaPlayer = null;
	/**
	 * Shared by the position and volume sliders: while true, timeChanged stops moving the slider
	 * and the idle timer keeps the overlay visible.
	 */
	private boolean seeking;
	private String channelName;
	/**
	 * After three seconds without mouse movement, key presses, scrolling or button use, the
	 * control overlay is hidden.
	 */
	private final static Duration IDLE_TIMEOUT = Duration.seconds(3);
	private final PauseTransition idleTimer = new PauseTransition(IDLE_TIMEOUT);
	/**
	 * Thirty seconds, used forward by the fast-forward button and negated by rewind.
	 */
	private final static int SKIP_TIME_MS = 30000;
	private Slider positionSlider = null;
	private final Label elapsedTimeLabel = new Label("00:00");
	private final Label totalLengthLabel = new Label("00:00");

	/**
	 * Duration in milliseconds for a timeshift stream, or -1 when the total length should be read
	 * from the player.
	 */
	private int length;
	/**
	 * Guide entry shown for a timeshift stream; the live OpenStream overload clears it to null.
	 */
	private Programme programme;

	private HBox mainOverlay = null;
	/**
	 * Keyed by the name given to getImageButton; the playing and paused handlers look up "play"
	 * and "pause", so those names must stay in step.
	 */
	private final HashMap<String, ColorAdjust> buttonColors = new HashMap<>();
	private final Label channelNameLabel = new Label("");
	private final Label resolutionLabel = new Label("");
	private final Label audioFormatLabel = new Label("");
	private final Label frameRateLabel = new Label("");
	private final ImageView channelLogo = new ImageView();


	/**
	 * Set by OpenStream; channel switching, the guide lookup and the late logo check all depend on
	 * it.
	 */
	private LayoutChannel currentChannel;

	private VBox programOverlay = null;
	private final Label programTitle = new Label();
	private final Text programDescription = new Text();

	/**
	 * Any exception while building the player or the scene is logged and reported as a VLC error
	 * instead of being thrown to the caller.
	 */
	public VLCJUtilFX() {
		try {
			MediaPlayerFactory mediaPlayerFactory = new MediaPlayerFactory();
			embeddedMediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();
			embeddedMediaPlayer.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
				@Override
				public void playing(MediaPlayer mediaPlayer) {
					Platform.runLater(() -> {
						buttonColors.get("pause").setBrightness(0);
						buttonColors.get("play").setBrightness(-0.2);
					});
					// Track details are read one second after playback starts, through a
					// PauseTransition that runs its callback on the FX thread.
					Platform.runLater(() -> {
						PauseTransition trackInfoDelay = new PauseTransition(Duration.seconds(1));
						trackInfoDelay.setOnFinished(done -> {
							if (!embeddedMediaPlayer.media().info().videoTracks().isEmpty()) {
								VideoTrackInfo info = embeddedMediaPlayer.media().info().videoTracks().get(0);
								resolutionLabel.setText(info.width() + " x " + info.height());

								if (!embeddedMediaPlayer.media().info().audioTracks().isEmpty()) {
									audioFormatLabel.setText(embeddedMediaPlayer.media().info().audioTracks().get(0).codecDescription());
								} else {
									audioFormatLabel.setText("");
								}
								// A zero base would divide by zero, so the frame-rate label is
								// cleared instead.
								if (info.frameRateBase() != 0) {
									frameRateLabel.setText((info.frameRate() / info.frameRateBase()) + "FPS");
								} else {
									frameRateLabel.setText("");
								}
							}
						});
						trackInfoDelay.play();
					});
				}

				@Override
				public void paused(MediaPlayer mediaPlayer) {
					Platform.runLater(() -> {
						buttonColors.get("pause").setBrightness(-0.2);
						buttonColors.get("play").setBrightness(0);
					});
				}

				@Override
				public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
					Platform.runLater(() -> {
						// Skipping updates while a slider is being dragged keeps the player's
						// progress from pulling the thumb away from the user.
						if (!seeking) {
							double pos = mediaPlayer.status().position();
							// The slider range is 0 to 10000, so a player position of 0.25 moves
							// the thumb to 2500.
							positionSlider.setValue(pos * 10000);
							long totalMillis;
							// For a timeshift stream, the requested duration replaces the length
							// the player reports.
							if (length == -1) {
								totalMillis = mediaPlayer.status().length();
							} else {
								totalMillis = length;
							}
							long currentMillis = mediaPlayer.status().time();

							elapsedTimeLabel.setText(formatTime(currentMillis));
							totalLengthLabel.setText(formatTime(totalMillis));
						}
					});
				}
			});

			ImageView videoImageView = new ImageView();
			videoImageView.setPreserveRatio(true);
			// Frames are drawn into this ImageView; it stays scaled to the root pane through the
			// bindings below.
			embeddedMediaPlayer.videoSurface().set(new ImageViewVideoSurface(videoImageView));

			mainFrame = new Stage();
			IPTVBoss.initStageOwner(mainFrame);
			StackPane root = new StackPane();
			root.setStyle("-fx-background-color: black;");
			JavaFXFullScreenStrategy fullScreenStrategy = new JavaFXFullScreenStrategy(mainFrame);

			mediaPlayerFactory.application().setUserAgent(IPTVBoss.getConfig().getUserAgent());

			embeddedMediaPlayer.fullScreen().strategy(fullScreenStrategy);
			// Repeat makes the player restart the media when it ends.
			embeddedMediaPlayer.controls().setRepeat(true);

			// The player's own key and mouse handling is switched off, so the scene handlers below
			// process all input.
			embeddedMediaPlayer.input().enableKeyInputHandling(false);
			embeddedMediaPlayer.input().enableMouseInputHandling(false);

			videoImageView.fitWidthProperty().bind(root.widthProperty());
			videoImageView.fitHeightProperty().bind(root.heightProperty());

			Button playBtn = getImageButton("control_play_blue.png", "play");
			Button pauseBtn = getImageButton("control_pause_blue.png", "pause");
			Button ffBtn = getImageButton("control_fastforward_blue.png", "fast");
			Button rwBtn = getImageButton("control_rewind_blue.png", "rewind");

			playBtn.setOnAction(action -> {
				resetTimer();
				embeddedMediaPlayer.controls().play();
			});

			pauseBtn.setOnAction(action -> {
				resetTimer();
				embeddedMediaPlayer.controls().pause();
			});

			ffBtn.setOnAction(action -> {
				resetTimer();
				skip(SKIP_TIME_MS);
			});

			rwBtn.setOnAction(action -> {
				resetTimer();
				skip(-SKIP_TIME_MS);
			});

			Slider volumeSlider = new Slider(0, 100, 50);
			// Volume follows the slider directly as an integer from 0 to 100, starting at 50.
			volumeSlider.valueProperty().addListener((obs, oldVal, newVal) -> embeddedMediaPlayer.audio().setVolume(newVal.intValue()));

			// Dragging the volume slider also sets seeking, which keeps the overlay from hiding
			// mid-drag.
			volumeSlider.setOnMouseDragged(event -> {
				seeking = true;
			});
			volumeSlider.setOnMouseReleased(release -> {
				seeking = false;
			});

			// Positions are kept in ten-thousandths so they map to the player's 0..1 position.
			positionSlider = new Slider(0, 10000, 0);
			positionSlider.setBlockIncrement(1);
			positionSlider.setOnMouseDragged(event -> {
				seeking = true;
			});
			// Seeking happens only on release: a thumb left at 7500 calls setPosition(0.75), and
			// then progress updates resume.
			positionSlider.setOnMouseReleased(release -> {
				float pos = (float) positionSlider.getValue() / 10000f;
				embeddedMediaPlayer.controls().setPosition(pos);
				seeking = false;
			});

			elapsedTimeLabel.setStyle("-fx-text-fill: white;");
			totalLengthLabel.setStyle("-fx-text-fill: white;");

			HBox sliderBox = new HBox(elapsedTimeLabel, positionSlider, totalLengthLabel);
			sliderBox.setAlignment(Pos.CENTER);
			sliderBox.setSpacing(5);

			HBox hbox = new HBox();
			hbox.getChildren().addAll(rwBtn, playBtn, pauseBtn, ffBtn, volumeSlider);
			hbox.setSpacing(10);
			hbox.setAlignment(Pos.CENTER);

			HBox detailsBox = new HBox(channelNameLabel, resolutionLabel, frameRateLabel, audioFormatLabel);
			channelNameLabel.setStyle("-fx-text-fill: white;");
			resolutionLabel.setStyle("-fx-text-fill: white;");
			frameRateLabel.setStyle("-fx-text-fill: white;");
			audioFormatLabel.setStyle("-fx-text-fill: white;");
			detailsBox.setSpacing(25);
			detailsBox.setAlignment(Pos.CENTER);

			VBox overlay = new VBox(sliderBox, hbox, detailsBox);
			overlay.setSpacing(10);
			overlay.setAlignment(Pos.CENTER);
			channelLogo.setPreserveRatio(true);

			mainOverlay = new HBox(channelLogo, overlay);
			mainOverlay.setAlignment(Pos.CENTER);
			mainOverlay.setSpacing(10);
			mainOverlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-padding: 10;");
			// If a drag is still in progress when the timer fires, the timer restarts instead of
			// hiding the overlay.
			idleTimer.setOnFinished(finished -> {
				if(seeking){
					resetTimer();
				} else {
					mainOverlay.setVisible(false);
				}
			});


			programTitle.setStyle("-fx-text-fill: white;");
			programDescription.setFill(Color.WHITE);
			// The root width is still zero at this point; the width listener below sets the real
			// wrapping width.
			programDescription.setWrappingWidth(root.getWidth());

			programOverlay = new VBox();
			programOverlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7);");
			programOverlay.setVisible(false);
			programOverlay.setPadding(new Insets(10, 10, 10, 10));
			programOverlay.getChildren().addAll(programTitle, programDescription);
			programOverlay.setMaxHeight(Double.NEGATIVE_INFINITY);
			AnchorPane anchorPane = new AnchorPane();
			anchorPane.getChildren().addAll(mainOverlay, programOverlay);

			AnchorPane.setBottomAnchor(mainOverlay, 0.0);
			AnchorPane.setTopAnchor(programOverlay, 0.0);
			// Centers the overlay horizontally; these anchors are recomputed whenever the root
			// width changes.
			AnchorPane.setLeftAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);
			AnchorPane.setRightAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);
			channelLogo.fitHeightProperty().bind(overlay.heightProperty());
			channelLogo.setFitWidth(125);

			// At a width of 1200 with the logo fit to 125, the overlay's preferred width becomes
			// 1075, the slider's becomes 925, both anchors become 0, and the text wraps at 1180 to
			// allow for the 10-pixel padding on each side.
			root.widthProperty().addListener((obs, oldVal, newVal) -> {
				sliderBox.setPrefWidth(newVal.doubleValue());
				positionSlider.setPrefWidth(newVal.doubleValue() - 150 - channelLogo.getFitWidth());
				overlay.setPrefWidth(newVal.doubleValue() - channelLogo.getFitWidth());
				programDescription.setWrappingWidth(root.getWidth() - 20);
				AnchorPane.setLeftAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);
				AnchorPane.setRightAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);
			});

			root.getChildren().addAll(videoImageView, anchorPane);
			// A double click anywhere in the window toggles full screen through the JavaFX
			// full-screen strategy.
			root.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2) {
					embeddedMediaPlayer.fullScreen().set(!embeddedMediaPlayer.fullScreen().isFullScreen());
				}
			});

			// Opens at 1200 by 675, a 16:9 size; mouse movement over the scene or the overlay
			// brings the controls back.
			Scene scene = new Scene(root, 1200, 675);
			scene.getStylesheets().add(IPTVBoss.getStyleSheet());
			scene.setOnMouseMoved(moved -> resetTimer());
			overlay.setOnMouseMoved(moved -> resetTimer());
			mainFrame.setScene(scene);

			mainFrame.setTitle("IPTVBoss Player");
			mainFrame.hide();

			// Consuming the close event keeps the Stage alive; playback stops and the window is
			// only hidden, ready for the next stream.
			mainFrame.setOnCloseRequest(event -> {
				event.consume();
				embeddedMediaPlayer.controls().stop();
				mainFrame.hide();
			});

			// UP moves to the next higher channel order and DOWN to the lower one; E toggles the
			// guide overlay.
			scene.setOnKeyPressed(keyEvent -> {
				switch (keyEvent.getCode()) {
					case UP -> {
						changeChannel("up");
						resetTimer();
					}
					case DOWN -> {
						changeChannel("down");
						resetTimer();
					}
					case E -> {
						handleEpgRequest();
						resetTimer();
					}
				}
			});

			// Scrolling up acts like UP and scrolling down like DOWN; a zero delta does nothing.
			scene.setOnScroll(scrollEvent -> {
				if (scrollEvent.getDeltaY() > 0) {
					changeChannel("up");
					resetTimer();
				} else if (scrollEvent.getDeltaY() < 0) {
					changeChannel("down");
					resetTimer();
				}
			});
		} catch (Exception e) {
			// The exception is logged at INFO level before the error dialog is shown.
			IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
			IPTVBoss.getErrorHandler().handleError("VLC Error", "An error occurred while initializing the VLCJ player. Ensure you have VLC 64bit installed (has to be 64 bit). Please check the logs for more information.", e);
		}
	}

	/**
	 * Toggles the guide overlay; it opens only for channels whose type is LIVE, and each time it
	 * opens the programme info is refreshed first.
	 */
	private void handleEpgRequest() {
		if(programOverlay.isVisible()){
			programOverlay.setVisible(false);
		} else {
			if(!currentChannel.getType().equals(Category.Type.LIVE)) {
				return;
			}
			updateProgramInfo();
			programOverlay.setVisible(true);
			// Slides the overlay down from one overlay-height above its anchor to its resting
			// place over 300 ms.
			TranslateTransition tt = new TranslateTransition(Duration.millis(300), programOverlay);
			tt.setFromY(-programOverlay.getHeight());
			tt.setToY(0);
			tt.play();
		}
	}

	/**
	 * Builds a transparent button whose icon dims while pressed; its ColorAdjust is also stored so
	 * player events can dim or restore the icon.
	 */
	private Button getImageButton(String imageLocation, String buttonName) {
		// The image is loaded as a resource relative to the IPTVBoss class; a missing resource
		// throws here and ends up in the constructor's catch.
		Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream(imageLocation)));
		ImageView imageView = new ImageView(image);
		Button button = new Button("", imageView);
		button.setStyle("-fx-background-color: transparent; -fx-padding: 0; -fx-border-width: 0;");

		ColorAdjust colorAdjust = new ColorAdjust();
		colorAdjust.setBrightness(0); // Default brightness
		imageView.setEffect(colorAdjust);

		// A second button with the same name would replace the stored effect.
		buttonColors.put(buttonName, colorAdjust); // Store the ColorAdjust for use in MediaPlayerEventAdapter

		button.setOnMousePressed(e -> colorAdjust.setBrightness(-0.2)); // Dim the image
		button.setOnMouseReleased(e -> colorAdjust.setBrightness(0)); // Return to original color
		return button;
	}

	/**
	 * Shows the overlay and restarts the three-second idle countdown from zero.
	 */
	private void resetTimer() {
		mainOverlay.setVisible(true);
		idleTimer.playFromStart();
	}

	/**
	 * Returns the first episode with a non-blank stream id, and null for a null channel, a
	 * non-SERIES channel or a missing episode list.
	 */
	static Channel.Episode getPreviewEpisode(Channel channel) {
		if (channel == null || !Category.Type.SERIES.equals(channel.getType()) || channel.getEpisodes() == null) {
			return null;
		}
		for (Channel.Episode episode : channel.getEpisodes()) {
			if (episode != null && episode.getStreamId() != null && !episode.getStreamId().isBlank()) {
				return episode;
			}
		}
		return null;
	}

	/**
	 * Passes the chosen episode, or null for non-series channels, to getChannelUrl; a null or
	 * blank link shows an error dialog and returns null.
	 */
	private String getPreviewLink(Channel channel) {
		Channel.Episode episode = getPreviewEpisode(channel);
		String link = channel.getChannelUrl(false, episode);
		if (link == null || link.isBlank()) {
			IPTVBoss.getErrorHandler().handleError("Stream Preview Unavailable",
					"This channel does not have a playable stream available for preview.",
					"No playable series episode was available.");
			return null;
		}
		return link;
	}

	/**
	 * Plays a channel from its preview link; the link is checked before any state changes, so a
	 * failed lookup leaves the previous channel's state unchanged.
	 */
	public void OpenStream(LayoutChannel layoutChannel) {
		Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
		if (channel == null) {
			return;
		}
		String link = getPreviewLink(channel);
		if (link == null) {
			return;
		}

		// currentChannel must be set before showLogoLater, because the logo thread compares
		// against it when it finishes.
		currentChannel = layoutChannel;
		// Setting -1 and clearing programme makes updateProgramInfo and the time labels treat this
		// as live playback.
		length = -1;
		programme = null;
		channelName = LayoutChannelNameResolver.resolve(layoutChannel, channel);
		channelNameLabel.setText(channelName);

		// The logo download runs in the background while the stream starts.
		showLogoLater(layoutChannel, channel.getTvglogo());

		mainFrame.show();
		embeddedMediaPlayer.media().play(link);
		updateProgramInfo();
	}

	/**
	 * The logo is fetched off the FX thread and shown only if the channel is still the current one.
	 */
	private void showLogoLater(LayoutChannel layoutChannel, String logoUrl) {
		// A missing logo URL clears the old image immediately so the previous channel's logo is
		// not left on screen.
		if (logoUrl == null || logoUrl.isEmpty()) {
			channelLogo.setImage(null);
			return;
		}
		Thread logoThread = new Thread(() -> {
			try {
				Image logo = loadLogo(logoUrl);
				Platform.runLater(() -> {
					// This reference check drops a logo that arrives after the user has already
					// switched to another channel.
					if (currentChannel == layoutChannel) {
						channelLogo.setImage(logo);
					}
				});
			} catch (Exception e) {
				IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
			}
		});
		// A daemon thread does not keep the JVM running if a download is still pending at exit.
		logoThread.setDaemon(true);
		logoThread.start();
	}

	/**
	 * Downloads and decodes the image with a six-second limit on each connection phase; an I/O
	 * failure or an empty response yields null.
	 */
	private Image loadLogo(String tvglogo) {
		try {
			// 6 * 1000 = 6000 ms, applied to the connection-request, connect and socket timeouts.
			int timeOut = 6 * 1000;
			RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeOut).setConnectTimeout(timeOut).setSocketTimeout(timeOut).setCookieSpec(CookieSpecs.STANDARD).build();
			HttpGet get = new HttpGet(tvglogo);
			get.setConfig(requestConfig);
			try (CloseableHttpClient httpClient = HttpClients.custom().setUserAgent("Chrome/86.0.4240.183").build();
				 CloseableHttpResponse response = httpClient.execute(get)) {
				HttpEntity entity = response.getEntity();

				Image logo = null;
				// A response without an entity gives no image and returns null.
				if (entity != null) {
					BufferedInputStream bis = new BufferedInputStream(entity.getContent());
					logo = new Image(bis);
					bis.close();
				} else {
					return null;
				}
				return logo;
			}
		} catch (IOException e) {
			IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
			return null;
		}
	}

	/**
	 * Plays either a live preview (length -1) or a timeshift window of length minutes starting at
	 * time; this overload does not refresh the guide text.
	 */
	public void OpenStream(LayoutChannel layoutChannel, int length, String time, Programme programme) {
		Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
		if (channel == null) {
			return;
		}
		// Unlike the single-argument overload, state is updated before the link is resolved, so it
		// stays changed even if getPreviewLink fails.
		currentChannel = layoutChannel;
		this.programme = programme;
		channelName = LayoutChannelNameResolver.resolve(layoutChannel, channel);
		channelNameLabel.setText(channelName);

		showLogoLater(layoutChannel, channel.getTvglogo());

		String link;
		if (length == -1) {
			link = getPreviewLink(channel);
			if (link == null) {
				return;
			}
		} else {
			Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
			// The timeshift URL combines the source base URL, the URL-encoded credentials, the
			// channel key, the start time as given and the duration in minutes.
			link = source.getUrl() + "streaming/timeshift.php?username=" + URLEncoder.encode(source.getUsername(), StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(source.getPassword(), StandardCharsets.UTF_8) + "&stream=" + channel.getChannelKey() + "&start=" + time + "&duration=" + length;
		}
		mainFrame.show();
		embeddedMediaPlayer.media().play(link);
		// -1 marks a live stream whose length comes from the player
		this.length = length == -1 ? -1 : length * 60 * 1000;
	}

	/**
	 * Skips only when the player reports a positive media length; otherwise the button does
	 * nothing.
	 */
	private void skip(int skipTime) {
		if (embeddedMediaPlayer.status().length() > 0) {
			embeddedMediaPlayer.controls().skipTime(skipTime);
		}
	}

	/**
	 * Minutes are not folded into hours: 3725000 ms gives 3725 s, which is 62 minutes and 5
	 * seconds, shown as "62:05".
	 */
	private String formatTime(long millis) {
		long secondsTotal = millis / 1000;
		long minutes = secondsTotal / 60;
		long seconds = secondsTotal % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Any direction other than "up" or "down" leaves newChannel null, so nothing is reopened.
	 */
	private void changeChannel(String direction) {
		LayoutChannel newChannel = null;
		if ("up".equals(direction)) {
			newChannel = getNextChannel();
		} else if ("down".equals(direction)) {
			newChannel = getPreviousChannel();
		}
		if (newChannel != null) {
			OpenStream(newChannel);
		}
	}

	/**
	 * Returns the first channel in the current group whose order is above the current one; at the
	 * top it returns currentChannel, so that stream is simply reopened.
	 */
	private LayoutChannel getNextChannel() {
		Layout layout = IPTVBoss.getLayoutManager().getLayout(currentChannel.getLayoutId());
		LayoutGroup group = layout.getLayoutGroup(currentChannel.getGroupId());
		ArrayList<LayoutChannel> layoutChannels = layout.getChannels(SelectionType.CATEGORY, group);

		layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
		for (LayoutChannel layoutChannel : layoutChannels) {
			if (layoutChannel.getOrder() > currentChannel.getOrder()) {
				return layoutChannel;
			}
		}
		// Falls back to the current channel, which changeChannel then reopens.
		return currentChannel;
	}

	private LayoutChannel getPreviousChannel() {
		Layout layout = IPTVBoss.getLayoutManager().getLayout(currentChannel.getLayoutId());
		LayoutGroup group = layout.getLayoutGroup(currentChannel.getGroupId());
		ArrayList<LayoutChannel> layoutChannels = layout.getChannels(SelectionType.CATEGORY, group);
		// The reversed sort makes the first lower order found the nearest one below the current
		// channel.
		layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator.reversed());
		for (LayoutChannel layoutChannel : layoutChannels) {
			if (layoutChannel.getOrder() < currentChannel.getOrder()) {
				return layoutChannel;
			}
		}
		return currentChannel;
	}

	/**
	 * Fills the guide overlay: a timeshift stream shows its stored programme, and a live stream
	 * looks up programmes from the channel's EPG source or from the dummy-program generator.
	 */
	public void updateProgramInfo() {
		if (length != -1) {
			programTitle.setText(Utils.decodeBase64(this.programme.getTitle()));
			programDescription.setText(Utils.decodeBase64(this.programme.getDescription()));
		} else {
			ArrayList<Programme> programmes;
			Channel channel = IPTVBoss.getSourceManager().getChannel(currentChannel);
			EpgSource source;
			// For this id, no source is looked up; an EpgSourceBoss with title and description
			// components is built in memory instead.
			if (channel.getEpgSourceId() == -300) {
				ArrayList<EpgComponent> title = new ArrayList<>();
				title.add(EpgComponent.TITLE);
				ArrayList<EpgComponent> desc = new ArrayList<>();
				desc.add(EpgComponent.DESCRIPTION);
				source = new EpgSourceBoss(-300, "CHANNEL NAME DUMMY", "CHANNELNAMEDUMMY", title, desc, new ArrayList<>(), 0, "", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 24, true);
			} else {
				source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
			}
			// A null source or id -200 goes straight to the "No Information" placeholder.
			if (source != null && source.getSourceid() != -200) {
				int hours = source.getPreviousHoursToKeep();
				programmes = new ArrayList<>();
				// Regular sources are asked for programmes from previousHoursToKeep hours ago
				// onward; ids -300 and -100 use the EPG writer's dummy programs instead.
				if (channel.getEpgSourceId() != -300 && channel.getEpgSourceId() != -100) {
					programmes = source.getProgrammes(currentChannel, Instant.now().minus(hours, ChronoUnit.HOURS).getEpochSecond(), -1);
				} else {
					Channel channel1 = IPTVBoss.getSourceManager().getChannel(currentChannel);
					String tvgid = channel1.getTvgid();
					if(channel1.getEpgSourceId() == -300) {
						// The tvgid is the channel name without non-alphanumerics plus ".d" plus
						// the digits of the original tvgid, so "News 24" with tvgid "news.7"
						// becomes "News24.d7".
						String suffix = channel1.getTvgid().replaceAll("[^0-9]", "");
						tvgid = channel1.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
					}
					programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, null, false);
				}
				// An empty result becomes a single base64-encoded "No Information" entry starting
				// now, which updateEPG shows without any time check.
				if(programmes == null || programmes.isEmpty()) {
					Programme programme = new Programme();
					programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000L);
					programme.setTitle(Utils.encodeBase64("No Information"));
					programmes = new ArrayList<>();
					programmes.add(programme);
					updateEPG(programmes);
				} else {
					// Sorting uses Programme's natural ordering before the current entry is
					// searched for.
					Collections.sort(programmes);
					updateEPG(programmes);
				}
			} else {
				Programme programme = new Programme();
				programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000);
				programme.setTitle(Utils.encodeBase64("No Information"));
				programmes = new ArrayList<>();
				programmes.add(programme);
				updateEPG(programmes);
			}
		}
	}

	/**
	 * With several entries, shows the first one airing now in UTC, or "NO INFORMATION" if none is;
	 * a single entry is shown as it stands.
	 */
	private void updateEPG(ArrayList<Programme> programmes) {
		Programme program = null;
		if (programmes.size() != 1) {
			for (Programme programme : programmes) {
				LocalDateTime startDateTime;
				Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
				startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);

				LocalDateTime stopDateTime;
				Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
				stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
				LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
				// Both bounds are exclusive, so an entry whose start equals the current instant is
				// not chosen.
				if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
					program = programme;
					break;
				}
			}
			if (program != null) {
				programTitle.setText(Utils.decodeBase64(program.getTitle()));
				programDescription.setText(Utils.decodeBase64(program.getDescription()));
			} else {
				programTitle.setText("NO INFORMATION");
				programDescription.setText("");
			}
		} else {
			// A lone entry, such as the placeholder, is displayed whatever its start and stop
			// times are.
			program = programmes.get(0);
			programTitle.setText(Utils.decodeBase64(program.getTitle()));
			programDescription.setText(Utils.decodeBase64(program.getDescription()));
		}
	}
}
