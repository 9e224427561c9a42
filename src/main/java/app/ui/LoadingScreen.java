package app.ui;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.events.BaseCanvas;
import app.events.FontWidthCache;

/**
 * Shared instance (AppContext.loading) that animates while the browser loads a path on a
 * background thread, then shows the browser again at returnId.
 */
public final class LoadingScreen extends BaseCanvas implements Runnable {

	/** Loading thread. */
	private Thread loadThread;

	/** Animation frame index. */
	private int frame = 0;

	/** Return file index. */
	private int returnId;

	/** Loading screen timer. */
	private Timer timer;

	/** Loaded path name. */
	private String message;

	/** Loading screen animation timer task. */
	private RepaintTask animTask;

	/** Background image. */
	public Image background;

	/** Panel width. */
	private int panelWidth;

	/** Panel height. */
	private int panelHeight;

	/** Panel x position. */
	private int panelX;

	/** Panel y position. */
	private int panelY;

	/** Font object used for drawing text. */
	private Font font;

	/** Text line height. */
	private int lineHeight;
	/** Font width cache for text wrapping. */
	private FontWidthCache textWrapper;

	/** Panel text strings. */
	private String[] lines;

	private int lineIndex;
	/** Text x position. */
	private int textX;
	/** Text y position. */
	private int textY;

	/**
	 * Main constructor.
	 */
	public LoadingScreen() {
		setFullScreen(true);
		// Both sides are scaled from screen width on a 132-pixel layout. At 176 wide the panel is
		// 146 by 102.
		panelWidth = 110 * screenWidth() / 132;
		panelHeight = 77 * screenWidth() / 132;
		panelX = (screenWidth() - panelWidth) / 2;
		panelY = (screenHeight() - panelHeight) / 2;
		font = Font.getFont(0, 1, 0);
		textWrapper = FontWidthCache.getInstance(font);
		lineHeight = font.getHeight();
		// wrap message text
		lines = textWrapper.wrapText(Strings.text[63],
				panelWidth - 47);
		textX = panelX + UiStyle.spinnerFrameWidth + 10;
		// Centres the block of lines vertically in the panel.
		textY = panelY + (panelHeight - lineHeight * lines.length) / 2;
	}

	/**
	 * Shows the loading screen.
	 * @return the loading view object
	 */
	public static LoadingScreen showLoading() {
		return showLoadingFor(AppContext.navigator.currentIndex());
	}
	
	public static LoadingScreen showLoadingMessage(String message) {
		int id = AppContext.navigator.currentIndex();
		String text = message;
		AppContext.loading.returnId = id;
		// Passed to loadPath; showLoadingFor passes null instead.
		AppContext.loading.message = text;
		AppContext.loading.startLoading();
		return AppContext.loading;
	}

	/**
	 * Shows the loading screen.
	 * @param returnId the file index to return to
	 */
	public static LoadingScreen showLoadingFor(int returnId) {
		AppContext.loading.returnId = returnId;
		AppContext.loading.message = null;
		AppContext.loading.startLoading();
		return AppContext.loading;
	}
	
	private void startLoading() {
		System.currentTimeMillis();
		background = null;
		// A load still running is interrupted before a new one starts.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			loadThread = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		animTask = new RepaintTask(this);
		// A cancelled Timer cannot be scheduled again, so each load gets a new one.
		timer = new Timer();
		// Repaints every 100 ms from the start; each paint advances one spinner frame.
		timer.schedule(animTask, 0, 100);
		loadThread = new Thread(this);
		loadThread.start();
	}

	public final void run() {
		Exception error = null;
		// this load's own timer: a newer load may have replaced the field by the time this one ends
		Timer ownTimer = timer;
		try {
			if (!Config.simpleMode) {
				// In simple mode the loading screen itself is never shown.
				AppContext.navigator.showAt(AppContext.loading, returnId);
			}
			AppContext.browser.loadPath(message);
			ownTimer.cancel();
		} catch (Exception fe) {
			error = fe;
			ownTimer.cancel();
			timer = null;
		} finally {
			if (error != null) {
				// On failure the previous path is restored before the browser is shown and error
				// 37 is reported.
				AppContext.currentPath = AppContext.browser.previousPath;
				AppContext.navigator.showAt(AppContext.browser, returnId);
				AppContext.reportError(37, error);
			} else {
				// In simple mode the browser is switched to only when it is not already current.
				if (!Config.simpleMode || AppContext.navigator.getCurrent() != AppContext.browser) {
					AppContext.navigator.showAt(AppContext.browser, returnId);
				}
			}
		}
	}

	protected final void paint(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(Palette.back1);
			g.fillRect(0, 0, screenWidth(), screenHeight());
		}
		g.setColor(Palette.back1);
		g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 8, 8);
		g.setColor(Palette.borderColor);
		g.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 8, 8);
		if (UiStyle.spinnerImage != null) {
			g.drawRegion(UiStyle.spinnerImage, frame * UiStyle.spinnerFrameWidth, 0,
					UiStyle.spinnerFrameWidth, UiStyle.spinnerHeight,
					0, panelX + 5, panelY + panelHeight / 2,
					Graphics.LEFT | Graphics.VCENTER);
			// Advances one frame per paint and wraps at spinnerFrames.
			frame = (frame + 1) % UiStyle.spinnerFrames;
		}
		g.setFont(font);
		g.setColor(Palette.fore);
		for (lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
			g.drawString(lines[lineIndex], textX, textY + lineIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}
}
