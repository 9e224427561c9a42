/*
 * Shows a startup screen whose worker thread repaints every 100 ms until AppContext.loadedCount
 * passes loadTotal, then launches the main UI. Any key except '*' and '#' launches it at once.
 * Holding '*' saves settings and exits, and holding '#' waits for loading and opens the main menu
 * over the browser's root list.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.events.BaseCanvas;
import app.ui2.MainMenu;

/**
 * Startup screen showing branding, loading progress and optional image data.
 */
public final class SplashCanvas extends BaseCanvas implements Runnable {
    private Thread thread;
    private int width, height;
    private Image image = null;
    private Font font;
    private boolean running;

    public SplashCanvas() {
        setFullScreen(true);
        width = screenWidth();
        height = screenHeight();

        font = Font.getFont
                (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        running = true;
        // The worker starts before the image below is loaded, so early frames may not show it.
        thread = new Thread(this);
        thread.start();

        try {
            image = Image.createImage("/img/about.png");
        } catch (IOException ioe) {
        }
    }

    // Loading indicator.
    protected final void paint(Graphics g) {
        if (Config.simpleMode) {
            g.setColor(Palette.back1);
            g.fillRect(0, 0, width, height);
        } else {
            UiStyle.fillGradient(g, Palette.back1, Palette.back2, 0, 0, width, height);
        }

        if (UiStyle.splashImage != null) {
            g.drawImage(UiStyle.splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(Palette.fore1Color);
            g.setFont(font);
            g.drawString
                    (Strings.appTitle, width / 2, (height - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }

        if (image != null) {
            g.drawImage(image, width, height, Graphics.RIGHT | Graphics.BOTTOM);
        }

        g.setColor(Palette.borderColor);

        // A full-width bar stands in whenever the counts are unknown or out of range; otherwise
        // the width scales with progress, so 3 of 12 on a 240 px screen gives 236 * 3 / 12 = 59
        // px.
        if (AppContext.loadTotal <= 0 || AppContext.loadedCount > AppContext.loadTotal || AppContext.loadedCount < 0) {
            g.fillRect(2, 2, width - 4, 3);
        } else {
            g.fillRect(2, 2, (width - 4) * AppContext.loadedCount / AppContext.loadTotal, 3);
        }
    }

    // Any key except '*' and '#' goes to the main UI.
    public final void keyPressed(int keyCode) {
        // '*' and '#' are left to keyRepeated, so holding them does not launch first.
        if (keyCode != '*' && keyCode != '#') {
            // Clearing running keeps the worker from calling launch itself; the join waits at most
            // 200 ms.
            running = false;

            if (thread.isAlive()) {
                try {
                    thread.join(200);
                } catch (InterruptedException ie) {
                }
            }

            AppContext.launch();
        }
    }

    // Holding '*' closes the application, holding '#' opens the main menu.
    public final void keyRepeated(int keyCode) {
        if (keyCode == '*') {
            running = false;
            // Save settings and close application.
            Config.save();
            AppContext.midlet.destroyApp(true);
            return;
        }

        if (keyCode == '#') {
            running = false;
            // the menu acts on the browser's root list
            AppContext.awaitLoading();
            AppContext.browser.loadPath(null);
            AppContext.navigator.show(new MainMenu());
        }
    }


    public final void run() {
        try {
            // Ends once loadedCount exceeds loadTotal or a key has cleared running.
            while (running && AppContext.loadedCount <= AppContext.loadTotal) {
                Thread.sleep(100L);
                System.gc();
                repaintNow();
            }

            // Launches only when no key handler has already taken over.
            if (running) {
                AppContext.launch();
            }
        } catch (Exception e) {
        }
    }
}
