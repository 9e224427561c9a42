/*
 * Timer task that repaints its loading screen on each tick, which advances the spinner.
 */
package app.ui;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {

	/** Owner loading screen. */
	private LoadingScreen owner;

	public RepaintTask(LoadingScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.requestRepaint();
	}
}
