package app.ui2;

/**
 * Finds the current path in a playlist in the background and gives its index to the player.
 */
public final class PageLoader extends Thread {

    private String[] playlist;
    private String path;
    private Seekable target;
    private boolean running = true;

    public PageLoader(String[] playlist, String path, Seekable target) {
        this.playlist = playlist;
        this.path = path;
        this.target = target;
    }

    public void run() {
        for (int i = 0; i < playlist.length && isRunning(); i++) {
            if (playlist[i].equals(path)) {
                synchronized (this) {
                    if (running) {
                        target.setIndex(i);
                    }
                }
                break;
            }
        }
        running = false;
    }

    public synchronized void cancel() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
