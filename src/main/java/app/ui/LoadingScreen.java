package app.ui;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.events.BaseCanvas;
import app.events.FontWidthCache;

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
		panelWidth = 110 * screenWidth() / 132;
		panelHeight = 77 * screenWidth() / 132;
		panelX = (screenWidth() - panelWidth) / 2;
		panelY = (screenHeight() - panelHeight) / 2;
		font = Font.getFont(0, 1, 0);
		textWrapper = FontWidthCache.getInstance(font);
		lineHeight = font.getHeight();
		// wrap message text
		lines = textWrapper.wrapText(Strings.texts[63],
				panelWidth - 47);
		textX = panelX + Gfx.spinnerFrameWidth + 10;
		textY = panelY + (panelHeight - lineHeight * lines.length) / 2;
	}

	/**
	 * Shows the loading screen.
	 * @return the loading view object
	 */
	public static LoadingScreen showLoading() {
		return showLoadingFor(AppController.navigator.currentIndex());
	}
	
	public static LoadingScreen showLoadingMessage(String message) {
		int id = AppController.navigator.currentIndex();
		String text = message;
		AppController.loading.returnId = id;
		AppController.loading.message = text;
		AppController.loading.startLoading();
		return AppController.loading;
	}

	/**
	 * Shows the loading screen.
	 * @param returnId the file index to return to
	 */
	public static LoadingScreen showLoadingFor(int returnId) {
		AppController.loading.returnId = returnId;
		AppController.loading.message = null;
		AppController.loading.startLoading();
		return AppController.loading;
	}
	
	private void startLoading() {
		System.currentTimeMillis();
		background = null;
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			loadThread = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		animTask = new RepaintTask(this);
		timer = new Timer();
		timer.schedule(animTask, 0, 100);
		loadThread = new Thread(this);
		loadThread.start();
	}

	public final void run() {
		Exception error = null;
		try {
			if (!Settings.flatFill) {
				AppController.navigator.showAt(AppController.loading, returnId);
			}
			AppController.browser.loadPath(message);
			timer.cancel();
		} catch (Exception fe) {
			error = fe;
			timer.cancel();
			timer = null;
		} finally {
			if (error != null) {
				AppController.current = AppController.browser.previousPath;
				AppController.navigator.showAt(AppController.browser, returnId);
				AppController.report(37, error);
			} else {
				if (!Settings.flatFill || AppController.job.current() != AppController.browser) {
					AppController.navigator.showAt(AppController.browser, returnId);
				}
			}
		}
	}

	protected final void drawScreen(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(Colors.panelColor);
			g.fillRect(0, 0, screenWidth(), screenHeight());
		}
		g.setColor(Colors.panelColor);
		g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 8, 8);
		g.setColor(Colors.borderColor);
		g.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 8, 8);
		if (Gfx.spinnerImage != null) {
			g.drawRegion(Gfx.spinnerImage, frame * Gfx.spinnerFrameWidth, 0,
					Gfx.spinnerFrameWidth, Gfx.spinnerHeight,
					0, panelX + 5, panelY + panelHeight / 2,
					Graphics.LEFT | Graphics.VCENTER);
			frame = (frame + 1) % Gfx.spinnerFrames;
		}
		g.setFont(font);
		g.setColor(Colors.textColor);
		for (lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
			g.drawString(lines[lineIndex], textX, textY + lineIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}
}
