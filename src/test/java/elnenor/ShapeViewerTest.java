package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 13 (image viewer) and 14 (vector animation), opened from the file browser. */
public class ShapeViewerTest {

    static byte[] picture(int w, int h, String format) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.RED);
        // w - w / 2 makes the blue half reach the last column also when w is odd.
        g.fillRect(0, 0, w / 2, h);
        g.setColor(Color.BLUE);
        g.fillRect(w / 2, 0, w - w / 2, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Selects the entry with this name in the browser and opens it. */
    static void open(final Phone p, final String name) throws Exception {
        // At most 20 presses; the assert below reports a name that was never reached.
        for (int i = 0; i < 20 && !name.equals(p.get("app.ui.AppContext", "selectedName")); i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(name, p.get("app.ui.AppContext", "selectedName"));
        p.press(Phone.FIRE);
    }

    static Phone startIn(String folder) throws Exception {
        final Phone p = Phone.start();
        open(p, "root1/");
        p.waitFor("root1", new Phone.Check() {
            public boolean ok() {
                return "root1/".equals(p.get("app.ui.AppContext", "currentPath")) && p.topName().equals("FileBrowser");
            }
        });
        open(p, folder + "/");
        p.waitFor(folder, new Phone.Check() {
            public boolean ok() {
                return ("root1/" + folder + "/").equals(p.get("app.ui.AppContext", "currentPath"))
                        && p.topName().equals("FileBrowser");
            }
        });
        return p;
    }

    static void waitForTop(final Phone p, final String name) throws Exception {
        p.waitFor(name, new Phone.Check() {
            public boolean ok() {
                return p.topName().equals(name);
            }
        });
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void imagesLargerThanTheScreenShowWholeAndTheKeysStepThroughTheFolder() throws Exception {
        File pics = new File(Phone.root("root1"), "pics");
        Phone.write(new File(pics, "a.png"), picture(400, 300, "png"));
        Phone.write(new File(pics, "b.jpg"), picture(300, 500, "jpg"));
        Phone.write(new File(pics, "c.txt"), "text".getBytes());
        final Phone p = startIn("pics");
        open(p, "a.png");
        waitForTop(p, "ImageViewer");
        Image shown = (Image) Phone.field(p.top(), "image");
        // 176 x 220 screen: 400 x 300 fits as 176 x 132, both halves kept
        assertEquals(176, shown.getWidth());
        assertEquals(132, shown.getHeight());
        // Only the high bits of each channel count, since scaling may change the low ones.
        assertEquals(0xF00000, pixel(shown, 20, 66) & 0xF0F0F0);
        assertEquals(0x0000F0, pixel(shown, 156, 66) & 0xF0F0F0);

        p.press(Phone.RIGHT);
        assertEquals("b.jpg", p.get("app.ui.AppContext", "selectedName"));
        shown = (Image) Phone.field(p.top(), "image");
        // 300 x 500 scaled by 220 / 500 = 0.44 gives 132 x 220.
        assertEquals(132, shown.getWidth());
        assertEquals(220, shown.getHeight());
        p.press(Phone.RIGHT);
        // Right from the last image wraps to the first, and c.txt, not an image, is passed over.
        assertEquals("a.png", p.get("app.ui.AppContext", "selectedName"));
        p.press(Phone.LEFT);
        assertEquals("b.jpg", p.get("app.ui.AppContext", "selectedName"));
        assertEquals("ImageViewer", p.topName());

        p.press(Phone.CLEAR);
        waitForTop(p, "FileBrowser");
        p.stop();
    }

    @Test
    public void aMoviePlaysItsTracksUntilBack() throws Exception {
        // Frames 0 to 10 at 20 per second, in two layers.
        ShapeMvi m = new ShapeMvi(true, 10, 20, 0, 2);
        // layer 1 at (50,0) 50 x 10 with a filter turning its red into green
        m.group(50, 0, 50, 10, 1).rect(0xFFFF0000, 2, 0, 0, 100, 100).shorts(0);
        m.shorts(1).out.writeByte(0);
        m.out.writeUTF("filter");
        m.out.writeBoolean(false);
        // The filter maps 0xFFFF0000 to 0xFF00FF00.
        m.ints(0xFFFF0000, 0xFF00FF00).shorts(0);
        // layer 2: a red square moving right, a polygon, a line and a nested group filled yellow
        m.group(0, 0, 100, 100, 4).rect(0xFFFF0000, 2, 10, 20, 20, 20).shorts(1).track(2, 0, 0, 10, 10, 60);
        m.shape(10, 0xFF00FF00, 2).out.writeByte(2);
        m.floats(50, 80, 20, 20).ints(0, 0).shorts(6, 0);
        m.shape(2, 0xFFFFFFFF, 0).floats(0, 95, 100, 95).shorts(0);
        m.out.writeByte(0);
        // The nested group spans (70,40) to (100,70) units, which is 123 to 176 pixels across.
        m.group(70, 40, 30, 30, 1).rect(0xFFFFFF00, 2, 0, 0, 100, 100).shorts(0).shorts(0, 0);
        m.shorts(0, 0);
        File anims = new File(Phone.root("root1"), "anims");
        Phone.write(new File(anims, "a.mvi"), m.toBytes());
        final Phone p = startIn("anims");
        open(p, "a.mvi");
        waitForTop(p, "ImageViewer");
        final Object movie = Phone.field(p.top(), "movie");
        p.waitFor("frames to pass", new Phone.Check() {
            public boolean ok() {
                return (Integer) Phone.field(movie, "frame") >= 3;
            }
        });
        p.press(Phone.CLEAR);
        waitForTop(p, "FileBrowser");
        // At 20 frames per second a frame takes 50 ms, so no change in 300 ms means the timer no
        // longer runs.
        Thread.sleep(200);
        int frame = (Integer) Phone.field(movie, "frame");
        Thread.sleep(300);
        assertEquals("Back stops the timer", frame, ((Integer) Phone.field(movie, "frame")).intValue());

        // 176 pixels for 100 units: the square's left edge is at 10 + 5 * frame units
        Image img = Image.createImage(176, 176);
        Phone.call(movie, "render", img.getGraphics(), 0, 0);
        int left = (int) ((10 + 5 * frame) * 1.76f);
        assertEquals(0xFF0000, pixel(img, left + 3, 50));
        assertNotEquals(0xFF0000, pixel(img, left - 3, 50));
        // Layer 1 covers pixels 88 to 176 across and 0 to 17 down. (132,8) is inside and green;
        // (44,8) is outside and navy.
        assertEquals(0x00FF00, pixel(img, 132, 8));
        assertEquals(0x000080, pixel(img, 44, 8));
        assertEquals(0xFFFF00, pixel(img, 150, 100));
        assertEquals(0x000080, pixel(img, 118, 100));
        // The polygon round (50,80) units is at pixel (88,140), and the line at y 95 units is at
        // pixel row 167.
        assertEquals(0x00FF00, pixel(img, 88, 140));
        assertEquals(0xFFFFFF, pixel(img, 20, 167));
        p.stop();
    }
}
