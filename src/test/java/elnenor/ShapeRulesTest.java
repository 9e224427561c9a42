/*
 * Tests of the vector movie engine: each test writes an MVI movie with ShapeMvi, builds it through
 * the program's VectorMovie constructor loaded from the running phone's class loader, and steps it
 * with nextFrame or seekFrame. It then draws the movie into a 100 x 100 lcdui Image and checks
 * single pixels with ShapeViewerTest.pixel. One phone is started before all tests and stopped
 * after them. Calls into engine objects go through method handles, seekFrame and nextFrame
 * included, or Phone.field, because the classes are reached only through that loader.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

    /**
     * Shared by every test; type() needs its MIDlet's class loader to find the engine classes.
     */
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
            // The constructor reads the whole movie from the stream; the InvocationTargetException
            // is unwrapped so tests see the engine's own IOException and its message.
            return phone.type("app.draw.shape.VectorMovie").getConstructor(DataInputStream.class)
                    .newInstance(new DataInputStream(in));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Calls a public method of a program object (a method handle: many reflective calls break MicroEmulator). */
    static Object call(Object target, String name, Object... args) throws Throwable {
        // getMethods lists public methods, inherited ones included; the first with the right name
        // and argument count is used, so overloads with equal counts are not told apart.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                // invokeWithArguments unboxes Integer arguments for int parameters, so callers can
                // pass plain numbers.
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
        // Black is painted first and the colour set to white, so anything the engine draws in the
        // current colour shows as 0xFFFFFF and untouched pixels stay 0.
        Image img = Image.createImage(100, 100);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        g.setColor(0xFFFFFF);
        call(movie, "render", g, 0, 0);
        return img;
    }

    /**
     * Renders afresh on each call, so the pixel reflects the current frame.
     */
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
        // The filled rectangle (flags 2) has one track moving property 2 from 0 to 40 between
        // frames 2 and 6; the pixels checked show it is the left edge.
        m.group(0, 0, 100, 100, 1).rect(0xFFFF0000, 2, 0, 0, 10, 10).shorts(1).track(2, 0, 2, 6, 0, 40).shorts(0, 0);
        Object movie = movie(m);
        next(movie, 1);
        assertEquals(0xFF0000, pixel(movie, 5, 5));
        // At frame 4 the value is 0 + 40 * (4 - 2) / (6 - 2) = 20, so the 10-wide rectangle covers
        // x 20 to 30: x 25 is red and x 5 shows the navy background.
        next(movie, 3);
        assertEquals("frame 4 is half way", 0xFF0000, pixel(movie, 25, 5));
        assertEquals(0x000080, pixel(movie, 5, 5));
        // Frame 8 is past frame 6, so the value stays 40 and x 45 is covered.
        next(movie, 4);
        assertEquals("after the last frame it stays", 0xFF0000, pixel(movie, 45, 5));
        call(movie, "seekFrame", 1);
        assertEquals("seeking back walks the track back", 0xFF0000, pixel(movie, 5, 5));
        // From frame 1, nine steps reach frame 10, past lastFrame 9, so the movie starts over at
        // frame 0.
        next(movie, 9);
        assertEquals("after the last frame it starts again", 0, Phone.field(movie, "frame"));
    }

    @Test
    public void theFlagsByteOutlinesFillsAndHides() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 9, 10, 0, 1);
        // Flags 0 only outline: the edge at x 0 is red while the inside at x 10 is navy; flags 2
        // fill, so x 40 is red.
        m.group(0, 0, 100, 100, 3).rect(0xFFFF0000, 0, 0, 0, 20, 20).shorts(0);
        m.rect(0xFFFF0000, 2, 30, 0, 20, 20).shorts(0);
        // filled and hidden until frame 3 shows it
        m.rect(0xFFFF0000, 6, 60, 0, 20, 20).shorts(1).track(0, 0, 3, 9, 2, 2).shorts(0, 0);
        // Flags 6 (2 plus 4) keep the third rectangle hidden until its property-0 track sets the
        // flags to 2 at frame 3.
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
                // At most 100 bytes per read, so the engine must loop until the 5000-byte payload
                // is read whole, or the shape after it would be read from the wrong place.
                return bytes.read(b, off, Math.min(len, 100));
            }
        });
        assertEquals(0xFF0000, pixel(movie, 5, 5));
    }

    @Test
    public void imagesTooLargeForMemoryArePassedOver() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 0, 0, 0, 1);
        // a pie, a textured round rectangle, a textured triangle and an image, each with an image of 2^31 - 1
        // bytes, then a rectangle
        int[] types = { 21, 20, 19, 18 }, colours = { 0xFF0000, 0x00FF00, 0xFFFF00, 0xFF00FF };
        // Each pixel checked is 5 units inside the shape's first point, e.g. (5,35) inside the
        // triangle (0,30) (20,30) (0,50).
        float[][] geometry = { { 0, 0, 20, 20 }, { 30, 0, 20, 20, 0, 0 }, { 0, 30, 20, 30, 0, 50 }, { 30, 30, 20, 20 } };
        final int[] gaps = new int[types.length];
        m.group(0, 0, 100, 100, types.length + 1);
        for (int k = 0; k < types.length; k++) {
            m.shape(types[k], 0xFF000000 | colours[k], 0).floats(geometry[k]);
            if (k == 0) m.shorts(0, 360);
            if (k == 3) m.out.writeByte(0);
            m.out.writeBoolean(true);
            // gaps[k] is the offset right after the length int, where that image's bytes would
            // begin; the array holds none of them.
            gaps[k] = m.ints(Integer.MAX_VALUE).bytes.size();
            m.shorts(0);
        }
        m.rect(0xFF0000FF, 2, 60, 0, 20, 20).shorts(0, 0, 0);
        final byte[] b = m.toBytes();
        // the image bytes are zeros that the stream makes up as they are read or skipped
        Object movie = movie(new InputStream() {
            // i is the next real byte; gap remembers which offset's zeros were handed out, so
            // reaching zero while i has not moved does not refill them.
            int i, gap = -1;
            long zeros;

            long zeros() {
                if (gap != i && java.util.Arrays.binarySearch(gaps, i) >= 0) {
                    gap = i;
                    zeros = Integer.MAX_VALUE;
                }
                return zeros;
            }

            public int read() {
                if (zeros() > 0) {
                    zeros--;
                    return 0;
                }
                // InputStream's default read(byte[], int, int) calls this method byte by byte, so
                // bulk reads also get the zeros.
                return i < b.length ? b[i++] & 0xFF : -1;
            }

            public long skip(long n) {
                // Skips only made-up zeros: with none left it returns 0, so real bytes are never
                // passed over.
                long k = Math.min(n, zeros());
                zeros -= k;
                return k;
            }
        });
        // Every shape still shows its colour, and the blue rectangle after all four is drawn, so
        // each image of 2^31 - 1 bytes was passed over and reading went on.
        Image img = render(movie);
        for (int k = 0; k < types.length; k++) {
            assertEquals(colours[k], ShapeViewerTest.pixel(img, (int) geometry[k][0] + 5, (int) geometry[k][1] + 5));
        }
        assertEquals(0x0000FF, ShapeViewerTest.pixel(img, 70, 10));
    }

    @Test
    public void shapesAreSampledEvenlyToTheirEnds() throws Throwable {
        ShapeMvi m = new ShapeMvi(true, 0, 0, 0, 1);
        // a filled polygon of 100 sides round (50,50), 80 wide: its last side closes it near the circle
        m.group(0, 0, 100, 100, 3).shape(10, 0xFF00FF00, 2).out.writeByte(2);
        // Centre (50,50) and size 80 give radius 40; (82,68) lies sqrt(32*32 + 18*18), about 36.7,
        // from the centre, inside the circle, so it is green only if the sides reach all the way
        // round.
        m.floats(50, 50, 80, 80).ints(0, 0).shorts(100, 0);
        // a gradient strip of one band, 10 x 10 round (5,95), in its first colour
        m.out.writeByte(23);
        m.out.writeUTF("strip");
        m.out.writeByte(0);
        m.out.writeByte(2);
        // The strip covers x 0 to 10 and y 90 to 100; with one band it is drawn in its first
        // colour, blue.
        m.floats(5, 95, 10, 10).ints(0xFF0000FF, 0xFFFF0000).shorts(0, 1, 0);
        // a Bezier curve through (0,0) (50,100) (100,0) in three samples: its middle one is (50,50)
        m.shape(13, 0xFFFF0000, 0).shorts(2, 3).floats(0, 0, 50, 100, 100, 0).shorts(0, 0, 0);
        Object movie = movie(m);
        // Three even samples are t = 0, 1/2 and 1; at t = 1/2 the quadratic gives x = 0.25*0 +
        // 0.5*50 + 0.25*100 = 50 and y = 0.5*100 = 50, so (50,50) is red only when both ends are
        // among the samples.
        assertEquals(0xFF0000, pixel(movie, 50, 50));
        assertEquals(0x00FF00, pixel(movie, 82, 68));
        assertEquals(0x0000FF, pixel(movie, 5, 95));
    }

    @Test
    public void colourAndAngleTracksShowOnTheNextFrame() throws Throwable {
        int red = 0xFF0000, green = 0x00FF00;
        ShapeMvi m = new ShapeMvi(true, 1, 10, 0, 1);
        // Nine children: the seven records of types 24 to 30, the pie and the textured rectangle.
        m.group(0, 0, 100, 100, 9);
        // points, lines, rectangles, round rectangles, arcs, triangles and polygons (types 24-30), two like ones
        // each in red, each with a track that turns the last one green at frame 1
        float[][] slots = { { 5, 5 }, { 35, 5, 55, 5 }, { 65, 0, 20, 20 }, { 5, 35, 20, 20, 0, 0 },
                { 35, 35, 20, 20 }, { 65, 35, 85, 35, 65, 55 }, { 15, 75, 20, 20 } };
        for (int i = 0; i < slots.length; i++) {
            // Points and lines use flags 0, the rest 2; same() gives both elements one geometry,
            // so the second is drawn over the first.
            m.shapes(24 + i, i < 2 ? 0 : 2, 2).pair(red, red).same(slots[i]);
            // Arcs get angle pairs 0 and 360, a full circle; polygons get two more pairs and 4
            // sides.
            if (i == 4) m.pair(0, 0).pair(360, 360);
            if (i == 6) m.pair(0, 0).pair(0, 0).shorts(4);
            // The track runs from frame 1 to frame 1, so a single nextFrame must apply it in full.
            m.shorts(1).trackInts(24, 0, 1, 1, red, green);
        }
        // a pie whose quarter grows to a full turn, and a textured rectangle whose corners round off
        m.shape(21, 0xFFFF0000, 0).floats(35, 65, 20, 20).shorts(0, 90).out.writeBoolean(false);
        m.ints(1, 1, 0xFFFF0000).shorts(1).trackInts(9, 0, 1, 1, 90, 360);
        m.shape(20, 0xFFFF0000, 0).floats(65, 65, 20, 20, 0, 20).out.writeBoolean(false);
        m.ints(1, 1, 0xFFFF0000).shorts(1).track(6, 0, 1, 1, 0, 20).shorts(0, 0);
        Object movie = movie(m);
        next(movie, 1);
        Image img = render(movie);
        // One point inside each shape in turn: the point, the line, the rectangle, the round
        // rectangle, the arc, the triangle and the polygon.
        int[] at = { 5, 5, 45, 5, 75, 10, 15, 45, 45, 45, 70, 40, 15, 75 };
        for (int i = 0; i < at.length; i += 2) {
            assertEquals("shape at " + at[i] + "," + at[i + 1], green, ShapeViewerTest.pixel(img, at[i], at[i + 1]));
        }
        // (40,80) lies in the pie's box and is red only when the angle track has grown the pie to
        // 360 by frame 1.
        assertEquals(red, ShapeViewerTest.pixel(img, 40, 80));
        // (66,66) is one unit inside the rectangle's corner, so it is no longer red once property
        // 6 rounds the corners to 20.
        assertNotEquals(red, ShapeViewerTest.pixel(img, 66, 66));
    }

    @Test
    public void aTexturedTriangleWithoutColoursIsFilledAsATriangle() throws Throwable {
        ShapeMvi m = new ShapeMvi(false, 0, 0, 0, 1);
        m.group(0, 0, 100, 100, 1).shape(19, 0xFFFF0000, 0).floats(0, 0, 100, 0, 0, 100);
        m.out.writeBoolean(false);
        m.ints(1, 1, 0xFF00FF00).shorts(0, 0, 0);
        Object movie = movie(m);
        // The triangle is filled in the white that render set: (20,20) is inside (0,0) (100,0)
        // (0,100), while (80,80), with x + y = 160 > 100, is outside and stays black.
        assertEquals(0xFFFFFF, pixel(movie, 20, 20));
        assertEquals(0, pixel(movie, 80, 80));
    }

    @Test
    public void aFileThatIsNoMovieIsRefused() throws Exception {
        try {
            // The first four bytes do not match the signature int that ShapeMvi writes.
            movie(new ByteArrayInputStream("MVI?....".getBytes()));
            fail();
        } catch (java.io.IOException e) {
            assertEquals("MVI signature not found", e.getMessage());
        }
        ShapeMvi m = new ShapeMvi(true, 0, 0, 0, 0);
        byte[] b = m.toBytes();
        // Offset 4 is the high byte of the version short after the four-byte signature: 0x0400
        // becomes 0x0500, which the message shows as 500.
        b[4] = 5;
        try {
            movie(new ByteArrayInputStream(b));
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Incompatible version: 500", e.getMessage());
        }
    }
}
