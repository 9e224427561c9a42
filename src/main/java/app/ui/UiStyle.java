package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers, icons and the player skin. No image files ship with the program:
 * the icons and skin images are blank (transparent) placeholders of the right size.
 */
public final class UiStyle {

    private static final int ICON_COUNT = 40;

    public static int iconWidth = 16;
    public static int iconHeight = 16;
    private static Image icons = blank(ICON_COUNT * iconWidth, iconHeight);

    public static Image warningIcon = icon(33);
    public static Image errorIcon = icon(35);
    public static Image infoIcon = icon(36);
    public static Image confirmIcon = icon(37);
    public static Image splashImage;

    public static Image spinnerImage;
    public static int spinnerFrameWidth = 16;
    public static int spinnerHeight = 16;
    public static int spinnerFrames = 8;

    // Player skin
    public static int backgroundColor = 0x000000;
    public static int textColor = 0xffffff;
    public static int accentColor = 0x00c000;
    public static int highlightColor = 0xffff00;
    public static int mediaWidth = 96;
    public static int mediaHeight = 96;
    public static int spriteFrames = 4;
    public static int contentTop = 20;
    public static int bottomHeight = 20;
    public static int keyIconWidth = 16;
    public static int keyIconHeight = 16;
    public static int keyInset = 2;
    public static int keyOffsetY = 2;
    public static int textMarginX = 4;
    public static int textMarginY = 2;
    public static int volumeIconX = 8;
    public static int volumeIconY = 16;
    public static Image backgroundImage;
    public static Image keyImage = blank(3 * keyIconWidth, keyIconHeight);
    public static Image lineImage = blank(mediaWidth, mediaHeight * spriteFrames);

    // The player background: the skin's background colour over the whole screen.
    public static void setScreenSize(int width, int height) {
        backgroundImage = Image.createImage(width, height);
        Graphics g = backgroundImage.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
    }

    private static Image blank(int width, int height) {
        return Image.createRGBImage(new int[width * height], width, height, true);
    }

    public static Image icon(int index) {
        return Image.createImage(icons, index * iconWidth, 0, iconWidth, iconHeight, 0);
    }

    public static void drawIcon(Graphics g, int index, int x, int y) {
        if (index >= 0 && index < ICON_COUNT) {
            g.drawRegion(icons, index * iconWidth, 0, iconWidth, iconHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Vertical gradient from c1 at the top to c2 at the bottom.
    public static void fillGradient(Graphics g, int c1, int c2, int x, int y, int w, int h) {
        int r1 = (c1 >> 16) & 0xff, g1 = (c1 >> 8) & 0xff, b1 = c1 & 0xff;
        int r2 = (c2 >> 16) & 0xff, g2 = (c2 >> 8) & 0xff, b2 = c2 & 0xff;
        for (int i = 0; i < h; i++) {
            int d = h > 1 ? h - 1 : 1;
            g.setColor(r1 + (r2 - r1) * i / d, g1 + (g2 - g1) * i / d, b1 + (b2 - b1) * i / d);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    // The selection bar: a gradient with a one-pixel frame in the darker end colour.
    public static void fillSelection(Graphics g, int c1, int c2, int x, int y, int w, int h) {
        fillGradient(g, c1, c2, x, y, w, h);
        g.setColor(c2);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
