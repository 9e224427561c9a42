package app.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the application: a stack of CanvasScreens, the top one painted and given the keys.
 */
public final class ScreenStack extends Canvas {

    private final Vector screens = new Vector();

    public ScreenStack() {
        CanvasScreen.setScreenStack(this);
    }

    // Puts the screen on top; a screen already on the stack moves up. The screens are told before the new one
    // gets the keys: pushed from a background thread, a showNotify after that would drop a key pressed meanwhile.
    public void push(CanvasScreen g) {
        CanvasScreen old = top();
        // Pushing the screen already on top sends no notifications but still repaints.
        if (old != g) {
            if (old != null) {
                old.hideNotify();
            }
            g.showNotify();
        }
        // Removing first keeps each screen in the stack at most once. Removing an absent screen
        // does nothing.
        screens.removeElement(g);
        screens.addElement(g);
        repaint();
    }

    public CanvasScreen top() {
        // Null on an empty stack, and paint and the key handlers then do nothing.
        return screens.isEmpty() ? null : (CanvasScreen) screens.lastElement();
    }

    /**
     * Only the top screen is drawn, and nothing below it shows through.
     */
    protected void paint(Graphics g) {
        CanvasScreen t = top();
        if (t != null) {
            t.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        CanvasScreen t = top();
        if (t != null) {
            t.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        CanvasScreen t = top();
        if (t != null) {
            t.keyReleased(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        CanvasScreen t = top();
        if (t != null) {
            t.keyRepeated(keyCode);
        }
    }
}
