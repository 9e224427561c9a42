package app.ui;

/**
 * The screen margins: pixels left unused at the right and at the bottom of the
 * screen, for phones whose canvas is larger than what they show.
 */
public final class Layout {

    public static int marginWidth, marginHeight;

    public static void setMargins(int width, int height) {
        marginWidth = width;
        marginHeight = height;
    }
}
