package app.ui2;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import app.ui.Layout;

/**
 * A screen drawn on the one ScreenStack canvas. The stack passes paint and key events to the top screen.
 */
public abstract class CanvasScreen {

    /**
     * One stack serves all screens. It must be set before any method that uses it is called.
     */
    private static ScreenStack stack;

    static void setScreenStack(ScreenStack s) {
        stack = s;
    }

    public static ScreenStack getScreenStack() {
        return stack;
    }

    public void setFullScreen(boolean full) {
        stack.setFullScreenMode(full);
    }

    // The canvas less the margins that the settings leave unused at the right and bottom.
    public int screenWidth() {
        return stack.getWidth() - Layout.marginWidth;
    }

    public int screenHeight() {
        return stack.getHeight() - Layout.marginHeight;
    }

    public Displayable getDisplayable() {
        return stack;
    }

    // Only the top screen is painted.
    public void requestRepaint() {
        if (stack.top() == this) {
            stack.repaint();
        }
    }

    public void repaintNow() {
        requestRepaint();
        // Painting happens now only when this screen is on top; otherwise this just flushes
        // repaints already pending.
        stack.serviceRepaints();
    }

    /**
     * Empty defaults, so subclasses override only what they handle.
     */
    protected void paint(Graphics g) {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }
}
