package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the vector movie engine that job 14 rests on, through the real classes of the running program. */
public class ShapeRulesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    static Object movie(InputStream in) throws Exception {
        try {
            return phone.type("app.draw.shape.VectorMovie").getConstructor(DataInputStream.class)
                    .newInstance(new DataInputStream(in));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Calls a public method of a program object (a method handle: many reflective calls break MicroEmulator). */
    static Object call(Object target, String name, Object... args) throws Throwable {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return MethodHandles.publicLookup().unreflect(methods[i]).bindTo(target).invokeWithArguments(args);
            }
        }
        throw new AssertionError(name);
    }

    static Object movie(ShapeMvi m) throws Exception {
        return movie(new ByteArrayInputStream(m.toBytes()));
    }

    /** The movie drawn at 100 x 100 pixels (one pixel a unit) in white on black. */
    static Image render(Object movie) throws Throwable {
        Image img = Image.createImage(100, 100);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        g.setColor(0xFFFFFF);
        call(movie, "render", g, 0, 0);
        return img;
    }

    static int pixel(Object movie, int x, int y) throws Throwable {
        return ShapeViewerTest.pixel(render(movie), x, y);
    }

    static void next(Object movie, int frames) throws Throwable {
        for (int i = 0; i < frames; i++) {
            call(movie, "nextFrame");
        }
    }

    @Test
    public void aTrackMovesItsPropertyOnlyFromItsFirstToItsLastFrame() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 9, 10, 0, 1);
        m.group(0, 0, 100, 100, 1).rect(0xFFFF0000, 2, 0, 0, 10, 10).shorts(1).track(2, 0, 2, 6, 0, 40).shorts(0, 0);
        Object movie = movie(m);
        next(movie, 1);
        assertEquals(0xFF0000, pixel(movie, 5, 5));
        next(movie, 3);
        assertEquals("frame 4 is half way", 0xFF0000, pixel(movie, 25, 5));
        assertEquals(0x000080, pixel(movie, 5, 5));
        next(movie, 4);
        assertEquals("after the last frame it stays", 0xFF0000, pixel(movie, 45, 5));
        call(movie, "seekFrame", 1);
        assertEquals("seeking back walks the track back", 0xFF0000, pixel(movie, 5, 5));
        next(movie, 9);
        assertEquals("after the last frame it starts again", 0, Phone.field(movie, "frame"));
    }

    @Test
    public void theFlagsByteOutlinesFillsAndHides() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 9, 10, 0, 1);
        m.group(0, 0, 100, 100, 3).rect(0xFFFF0000, 0, 0, 0, 20, 20).shorts(0);
        m.rect(0xFFFF0000, 2, 30, 0, 20, 20).shorts(0);
        // filled and hidden until frame 3 shows it
        m.rect(0xFFFF0000, 6, 60, 0, 20, 20).shorts(1).track(0, 0, 3, 9, 2, 2).shorts(0, 0);
        Object movie = movie(m);
        assertEquals(0xFF0000, pixel(movie, 0, 10));
        assertEquals(0x000080, pixel(movie, 10, 10));
        assertEquals(0xFF0000, pixel(movie, 40, 10));
        assertEquals(0x000080, pixel(movie, 70, 10));
        next(movie, 3);
        assertEquals(0xFF0000, pixel(movie, 70, 10));
    }

    @Test
    public void aPayloadDeliveredInPiecesIsReadWhole() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 0, 0, 5000, 1);
        m.group(0, 0, 100, 100, 1).rect(0xFFFF0000, 2, 0, 0, 10, 10).shorts(0, 0, 0);
        final ByteArrayInputStream bytes = new ByteArrayInputStream(m.toBytes());
        Object movie = movie(new InputStream() {
            public int read() {
                return bytes.read();
            }

            public int read(byte[] b, int off, int len) {
                return bytes.read(b, off, Math.min(len, 100));
            }
        });
        assertEquals(0xFF0000, pixel(movie, 5, 5));
    }

    @Test
    public void aCurveIsSampledEvenlyToItsEnd() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 0, 0, 0, 1);
        // a Bezier curve through (0,0) (50,100) (100,0) in three samples: its middle one is (50,50)
        m.group(0, 0, 100, 100, 1).shape(13, 0xFFFF0000, 0).shorts(2, 3).floats(0, 0, 50, 100, 100, 0).shorts(0, 0, 0);
        assertEquals(0xFF0000, pixel(movie(m), 50, 50));
    }

    @Test
    public void aTexturedTriangleWithoutColoursIsFilledAsATriangle() throws Throwable {
        ShapeMvi m = new ShapeMvi(false, 0, 0, 0, 1);
        m.group(0, 0, 100, 100, 1).shape(19, 0xFFFF0000, 0).floats(0, 0, 100, 0, 0, 100);
        m.out.writeBoolean(false);
        m.ints(1, 1, 0xFF00FF00).shorts(0, 0, 0);
        Object movie = movie(m);
        assertEquals(0xFFFFFF, pixel(movie, 20, 20));
        assertEquals(0, pixel(movie, 80, 80));
    }

    @Test
    public void aFileThatIsNoMovieIsRefused() throws Exception {
        try {
            movie(new ByteArrayInputStream("MVI?....".getBytes()));
            fail();
        } catch (java.io.IOException e) {
            assertEquals("MVI signature not found", e.getMessage());
        }
        ShapeMvi m = new ShapeMvi(true, 0, 0, 0, 0);
        byte[] b = m.toBytes();
        b[4] = 5;
        try {
            movie(new ByteArrayInputStream(b));
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Incompatible version: 500", e.getMessage());
        }
    }
}
