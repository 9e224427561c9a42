/*
 * Timer task that advances the movie one frame while holding the movie's lock, then asks the
 * screen to repaint immediately, outside that lock.
 */
package app.draw.shape;

import java.util.TimerTask;

import app.ui2.CanvasScreen;

public final class UpdateTask extends TimerTask {
    private VectorMovie model = null;
    private CanvasScreen screen = null;

    public UpdateTask(VectorMovie vectorMovie, CanvasScreen screen) {
        this.model = vectorMovie;
        this.screen = screen;
    }

    public final void run() {
        synchronized (this.model) {
            this.model.nextFrame();
        }

        this.screen.repaintNow();
    }
}
