/*
 * Scans the playlist on its own thread for an exact, case-sensitive match and stops at the first
 * one. The check and the setIndex call share a lock with cancel(), so once cancel() has returned,
 * setIndex is never called.
 */
package app.ui2;

/**
 * Finds the current path in a playlist in the background and gives its index to the player.
 */
public final class PlaylistSearch extends Thread {

    private String[] playlist;
    private String path;
    private PlaylistIndexTarget target;
    private boolean running = true;

    public PlaylistSearch(String[] playlist, String path, PlaylistIndexTarget target) {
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
