package app.ui2;

/**
 * A player that takes the playlist index found by a PlaylistSearch.
 */
public interface PlaylistIndexTarget {

    /**
     * Called from the PlaylistSearch thread at most once, and never after its cancel has returned.
     */
    void setIndex(int index);
}
