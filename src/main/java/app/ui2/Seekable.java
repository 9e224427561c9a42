package app.ui2;

/**
 * A player that takes the playlist index found by a PageLoader.
 */
public interface Seekable {

    void setIndex(int index);
}
