/*
 * A full-screen canvas that shows either a still image or a vector movie driven by a Timer. Each
 * show method first stops any running movie. It shows the canvas only if loading succeeds and
 * reports an error code otherwise. paint draws the movie when there is one, and the image if not.
 * While a movie plays, only the back keys work.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.shape.UpdateTask;
import app.draw.shape.VectorMovie;
import app.events.BaseCanvas;
import app.events.TextReader;

/**
 * Shows an image (file type 2) fitted to the screen, or plays a vector movie (file type 14).
 * Right/6 and left/4 go to the next and previous image of the folder; right soft key or clear go back to the browser.
 */
public final class ImageViewer extends BaseCanvas {

    private Image image;
    private VectorMovie movie;
    /**
     * Repeats the movie's UpdateTask at its frame delay. It is non-null only while a movie plays.
     */
    private Timer timer;

    public ImageViewer() {
        setFullScreen(true);
    }

    public final void showImage(InputStream in, String path) {
        stopMovie();
        try {
            Image source = Image.createImage(in);
            int width = source.getWidth();
            int height = source.getHeight();
            // the largest size with the image's proportions that fits the screen
            int fitWidth = screenWidth();
            // Worked example: a 320x240 image on a 240x320 screen gives 240x180. A 100x400 image
            // first gets a height of 960, which is too tall, so it becomes 80x320.
            int fitHeight = height * fitWidth / width;
            if (fitHeight > screenHeight()) {
                fitHeight = screenHeight();
                fitWidth = width * fitHeight / height;
            }
            // Smaller images go through scaleImage and larger ones through resizeImage. An image
            // that already fits the width is kept as it is.
            if (fitWidth < width) {
                image = TextReader.scaleImage(source, fitWidth, fitHeight, false);
            } else if (fitWidth > width) {
                image = TextReader.resizeImage(source, fitWidth, fitHeight);
            } else {
                image = source;
            }
        } catch (Exception e) {
            // The canvas is not shown, and any earlier image stays in the field.
            AppContext.reportError(9, e);
            return;
        }
        AppContext.navigator.show(this);
    }

    public final void showAnimation(InputStream in, String path) {
        stopMovie();
        image = null;
        try {
            VectorMovie m = new VectorMovie(new DataInputStream(in));
            // the largest size with the movie's proportions that fits the screen
            if (m.getNativeHeight() * screenWidth() > screenHeight() * m.getNativeWidth()) {
                m.setSize(-1, screenHeight());
            } else {
                m.setSize(screenWidth(), -1);
            }
            movie = m;
            timer = new Timer();
            // The first update runs after one frame delay, then once every frame delay.
            timer.schedule(new UpdateTask(movie, this), movie.getFrameDelay(), movie.getFrameDelay());
        } catch (Exception e) {
            AppContext.reportError(10, e);
            return;
        }
        AppContext.navigator.show(this);
    }

    private void stopMovie() {
        if (timer != null) {
            // After cancelling, no more updates are scheduled, and paint falls back to the image
            // field.
            timer.cancel();
            timer = null;
        }
        movie = null;
    }

    protected final void paint(Graphics g) {
        int width = screenWidth();
        int height = screenHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // A local copy keeps the movie from turning null between the check and the render if
        // stopMovie runs in the meantime.
        VectorMovie m = movie;
        if (m != null) {
            // a movie without colours draws in the current colour
            g.setColor(0xFFFFFF);
            // Any other code that synchronizes on the movie cannot run during the render.
            synchronized (m) {
                m.render(g, (width - m.width) / 2, (height - m.height) / 2);
            }
        } else if (image != null) {
            g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected final void keyPressed(int n) {
        if (n == presetB || n == presetC) {
            stopMovie();
            image = null;
            AppContext.navigator.back();
            return;
        }
        // Image browsing is disabled while a movie plays.
        if (movie != null) {
            return;
        }
        FileBrowser browser = AppContext.browser;
        int i;
        // The codes 54 and 52 are the keys '6' and '4'.
        if (n == rightKey || n == 54) {
            // Only files of type 2 (images) are stepped through.
            i = browser.nextIndexOfType(browser.selectedIndex, 2);
        } else if (n == leftKey || n == 52) {
            i = browser.previousIndexOfType(browser.selectedIndex, 2);
        } else {
            return;
        }
        browser.setSelection(i);
        browser.openFile(browser.itemAt(i).getPath(), false);
    }
}
