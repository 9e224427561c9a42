package app.ui;

/**
 * Skips the audio player to the next (direction > 0) or previous file; runs in its own thread,
 * as skipping waits for the player's thread to end.
 */
final class SkipTask implements Runnable {

    private PlayerCanvas player;
    private int direction;

    SkipTask(PlayerCanvas player, int direction) {
        this.player = player;
        this.direction = direction;
    }

    public void run() {
        // A direction of zero counts as previous.
        if (direction > 0) {
            player.playNext();
        } else {
            player.playPrevious();
        }
    }
}
