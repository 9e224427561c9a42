package app.draw.shape;

import java.util.TimerTask;

import app.ui2.Game;

public final class UpdateTask extends TimerTask {
    private VectorMovie model = null;
    private Game engine = null;

    public UpdateTask(VectorMovie vectorMovie, Game game) {
        this.model = vectorMovie;
        this.engine = game;
    }

    public final void run() {
        synchronized (this.model) {
            this.model.nextFrame();
        }

        this.engine.repaintNow();
    }
}
