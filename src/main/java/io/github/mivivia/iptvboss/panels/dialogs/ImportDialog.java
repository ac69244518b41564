/*
 * Builds one always-on-top stage owned by the main window that hosts two import scenes, and shows
 * it straight from the constructor on the source scene. switchToLayoutScene and
 * switchToSourceScene swap which scene the stage holds. Both switch methods and the close handler
 * store the current window size in the shared height and width fields. On a scene switch, that
 * stored size is reapplied in a deferred step and the window is clamped to the screen. After a
 * close, show() reuses the same stage and restores the size it had.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ImportFromLayoutScene;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ImportFromSourceScene;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.application.Platform;
import javafx.stage.Stage;

public class ImportDialog {
	
	private final Stage importStage;
	private final ImportFromSourceScene importFromSourceScene;
	private final ImportFromLayoutScene importFromLayoutScene;
	/**
	 * Last recorded window size. Zero means nothing has been recorded yet, and show() then leaves
	 * the stage at its own size.
	 */
	private double height = 0;
	private double width = 0;
	
	public ImportDialog() {
		this.importStage = new Stage();
		IPTVBoss.initStageOwner(this.importStage, IPTVBoss.getStage());
		this.importStage.setTitle(new TextFormatter().format("dialogs.importChannels"));
		this.importStage.setMinWidth(600);
		this.importStage.setMinHeight(400);
		this.importStage.setResizable(true);
		this.importStage.setAlwaysOnTop(true);
		WindowBoundsUtil.configureStage(this.importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);

		this.importFromSourceScene = new ImportFromSourceScene(this.importStage);
		this.importFromLayoutScene = new ImportFromLayoutScene(this.importStage);

		// The source scene is the starting view, and sizeToScene fits the window to that scene's
		// preferred size before the first show.
		this.importStage.setScene(this.importFromSourceScene.getScene());
		this.importStage.sizeToScene();
		// Only the size is kept on close. The stage and both scenes stay alive, so show() reopens
		// the same window with its scenes' state.
		this.importStage.setOnCloseRequest(event -> {
			this.height = importStage.getHeight();
			this.width = importStage.getWidth();
		});
		this.importStage.show();
	}

	public void show() {
		importStage.show();
		// A size is restored only once one was recorded. For example, after a close at 800x500,
		// show() reapplies 800x500, but before any close both fields are 0 and nothing is set.
		if (height != 0 && width != 0) {
			// Deferred so the size is applied after the stage is shown, then clamped so a stored
			// size still fits the screen.
			Platform.runLater(() -> {
				importStage.setHeight(height);
				importStage.setWidth(width);
				WindowBoundsUtil.clampToScreen(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);
			});
		}
	}

	public ImportFromSourceScene getImporrtFromSourceScene() {
		return this.importFromSourceScene;
	}
	
	public void switchToLayoutScene() {
		// The size is read before the scene swap so the deferred block can restore the size the
		// user had, then clamp it to the screen.
		height = importStage.getHeight();
		width = importStage.getWidth();
		importStage.setScene(this.importFromLayoutScene.getScene());
		Platform.runLater(() -> {
			importStage.setHeight(height);
			importStage.setWidth(width);
			WindowBoundsUtil.clampToScreen(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);
		});
	}
	
	public void switchToSourceScene() {
		height = importStage.getHeight();
		width = importStage.getWidth();
		importStage.setScene(this.importFromSourceScene.getScene());
		Platform.runLater(() -> {
			importStage.setHeight(height);
			importStage.setWidth(width);
			WindowBoundsUtil.clampToScreen(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);
		});
	}
	
	public Stage getStage() {
		return this.importStage;
	}
	
	public ImportFromLayoutScene getImportFromLayoutScene() {
		return this.importFromLayoutScene;
	}
}
