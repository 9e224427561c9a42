/*
 * Drives the emulated phone with key presses to check the audio player (PlayerCanvas) and the
 * video player (MediaCanvas), both opened from the file browser. A one-time setup writes generated
 * WAV files, an OGG the device cannot open by name, an M3U list and zero-filled video files under
 * root1, and then starts the phone. Every test shares that one phone and those files. Each test
 * reaches its file through open(), which first returns the browser to its root list, and each ends
 * by pressing CLEAR. The helpers read the app's state by reflection through Phone.field,
 * Phone.call and p.get.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10 (audio player, PlayerCanvas) and job 12 (video player, MediaCanvas) opened from the browser, on the
 * stand-in media device. The WAV files are 8 kHz 8-bit mono, so their length in ms is their data size / 8.
 */
public class MediaPlayersTest {
    /**
     * Started once in start() and stopped in stop(), so every test drives the same running phone.
     */
    static Phone p;
    static File root;

    /**
     * Builds a PCM WAV file: a 44-byte header followed by ms × 8 zero data bytes, since 8000
     * one-byte samples make one second. For example, 2000 ms gives 16000 data bytes in a
     * 16044-byte array.
     */
    static byte[] wav(int ms) {
        int data = 8 * ms;
        byte[] b = new byte[44 + data];
        // The four dots are only placeholders; the le call at offset 4 overwrites them with the
        // RIFF size.
        String h = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) h.charAt(i);
        }
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        le(b, 4, 36 + data);
        // The fmt chunk is 16 bytes long, with format 1 (PCM) at offset 20 and one channel at
        // offset 22.
        le(b, 16, 16);
        b[20] = 1;
        b[22] = 1;
        // Sample rate and byte rate are both 8000 because each mono 8-bit frame is one byte, which
        // also makes block align 1.
        le(b, 24, 8000);
        le(b, 28, 8000);
        b[32] = 1;
        b[34] = 8;
        for (int i = 0; i < 4; i++) {
            b[36 + i] = (byte) "data".charAt(i);
        }
        le(b, 40, data);
        return b;
    }

    /**
     * Writes v as 4 little-endian bytes, the byte order WAV uses; each cast keeps the low 8 bits
     * of the shifted value.
     */
    static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // music/ holds a, b and c in name order (2 s, 1 s and 1 s long) with d.ogg last, giving
        // four entries to step through; gone/ serves the deletion test.
        root = Phone.root("root1");
        Phone.write(new File(root, "music/a.wav"), wav(2000));
        Phone.write(new File(root, "music/b.wav"), wav(1000));
        Phone.write(new File(root, "music/c.wav"), wav(1000));
        Phone.write(new File(root, "music/d.ogg"), new byte[100]);
        Phone.write(new File(root, "list/x.wav"), wav(3000));
        // The list mixes a header, an EXTINF line, a file URL ending in CRLF, a blank line, a
        // root-absolute path and a name relative to list/; the playlist test expects exactly these
        // three entries in this order.
        Phone.write(new File(root, "list/p.m3u"), ("#EXTM3U\n#EXTINF:2,C\nfile:///root1/music/c.wav\r\n"
                + "\n/root1/music/a.wav\nx.wav\n").getBytes());
        Phone.write(new File(root, "gone/x.wav"), wav(3000));
        Phone.write(new File(root, "gone/y.wav"), wav(3000));
        Phone.write(new File(root, "video/a.3gp"), new byte[500]);
        Phone.write(new File(root, "video/b.mp4"), new byte[500]);
        p = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        p.stop();
    }

    /**
     * Joins the browser's entry names with commas, in the order of its items Vector, which is the
     * same order selectedIndex counts in.
     */
    static String names() {
        Vector items = (Vector) Phone.field(p.get("app.ui.AppContext", "browser"), "items");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            s.append(i == 0 ? "" : ",").append(Phone.call(items.elementAt(i), "getName"));
        }
        return s.toString();
    }

    /** From the browser's root list, opens each name in turn (folders, then the file), as a user does. */
    static void open(String... path) throws Exception {
        // A player still on top is left with CLEAR; the wait below then confirms that the browser
        // came back.
        if (!p.topName().equals("FileBrowser")) {
            p.press(Phone.CLEAR);
        }
        p.waitFor("the browser", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("FileBrowser");
            }
        });
        // up to the root list; Back at the root would end the program
        for (int i = 0; i < 10 && String.valueOf(p.get("app.ui.AppContext", "currentPath")).length() > 4; i++) {
            p.press(Phone.SOFT_RIGHT);
            Thread.sleep(100);
        }
        p.waitFor("the root list", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("FileBrowser") && names().startsWith("root1/");
            }
        });
        for (int n = 0; n < path.length; n++) {
            select(path[n]);
            p.press(Phone.FIRE);
        }
    }

    /** Moves the browser's selection down to this name. */
    static void select(final String name) throws Exception {
        p.waitFor(name, new Phone.Check() {
            public boolean ok() {
                // Wrapping both the list and the name in commas matches whole names only, so
                // "a.wav" is not found inside "ba.wav".
                return p.topName().equals("FileBrowser") && ("," + names() + ",").contains("," + name + ",");
            }
        });
        int index = java.util.Arrays.asList(names().split(",")).indexOf(name);
        int at;
        // Re-reads selectedIndex after every key, pressing DOWN while it is below the target and
        // UP while above. The loop has no limit, so it relies on each press moving the selection
        // by one.
        while ((at = ((Integer) Phone.field(p.get("app.ui.AppContext", "browser"), "selectedIndex")).intValue()) != index) {
            p.press(at < index ? Phone.DOWN : Phone.UP);
        }
    }

    static Object player() {
        return Phone.field(p.get("app.ui.AppContext", "audioPlayer"), "player");
    }

    /**
     * Returns -1 when the canvas holds no player, so waits can tell "no player yet" apart from any
     * real state.
     */
    static int state() {
        Object player = player();
        return player == null ? -1 : ((Integer) Phone.call(player, "getState")).intValue();
    }

    /** Waits until the audio player is on top and plays this file. */
    static void waitPlaying(final String path) throws Exception {
        p.waitFor("playing " + path, new Phone.Check() {
            public boolean ok() {
                Object canvas = p.get("app.ui.AppContext", "audioPlayer");
                // The tests treat 400 as playing and 300 as paused. Requiring the path and the
                // state together keeps the wait from passing while the previous file is still
                // playing.
                return p.topName().equals("PlayerCanvas") && path.equals(Phone.field(canvas, "path")) && state() == 400;
            }
        });
    }

    static int index() {
        return ((Integer) Phone.field(p.get("app.ui.AppContext", "audioPlayer"), "index")).intValue();
    }

    static int config(String name) {
        return ((Integer) p.get("app.ui.Config", name)).intValue();
    }

    @Test
    public void playsPausesAndStepsThroughTheFolder() throws Exception {
        open("root1/", "music/", "a.wav");
        waitPlaying("root1/music/a.wav");
        Object canvas = p.top();
        // The duration is in microseconds: 2000 ms of data is 2,000,000.
        assertEquals(2000000L, Phone.field(canvas, "duration"));

        // FIRE toggles between pause (300) and play (400).
        p.press(Phone.FIRE);
        assertEquals(300, state());
        p.press(Phone.FIRE);
        assertEquals(400, state());

        int volume = config("volume");
        // Each UP raises the stored volume by 25, and the canvas's volume control follows; DOWN
        // takes the same step back, so later tests start from the same volume.
        p.press(Phone.UP);
        assertEquals(volume + 25, config("volume"));
        assertEquals(volume + 25, Phone.call(Phone.field(canvas, "volume"), "getLevel"));
        p.press(Phone.DOWN);
        assertEquals(volume, config("volume"));

        p.press(Phone.RIGHT);
        waitPlaying("root1/music/b.wav");
        // index is the file's place in the folder: a.wav is 0 and b.wav is 1.
        assertEquals(1, index());
        p.press(Phone.LEFT);
        waitPlaying("root1/music/a.wav");
        assertEquals(0, index());
        p.press(Phone.RIGHT);
        // b.wav and c.wav end on their own: the player goes on to c.wav, then to d.ogg, which the device
        // cannot open by its file name: the player opens it as a stream and keeps its place in the folder.
        waitPlaying("root1/music/c.wav");
        waitPlaying("root1/music/d.ogg");
        assertEquals(3, index());
        // -1 is the duration expected for d.ogg, which is opened as a stream.
        assertEquals(-1L, Phone.field(canvas, "duration"));
        p.press(Phone.CLEAR);
    }

    @Test
    public void shuffleVisualiserAndEqualizerKeys() throws Exception {
        open("root1/", "music/", "a.wav");
        waitPlaying("root1/music/a.wav");
        Object canvas = p.top();
        // '*' toggles shuffle. After RIGHT the wait accepts any index other than 0, because the
        // test cannot know which file shuffle picks.
        p.press('*');
        assertEquals(Boolean.TRUE, p.get("app.ui.Config", "shuffle"));
        p.press(Phone.RIGHT);
        p.waitFor("another file", new Phone.Check() {
            public boolean ok() {
                return index() != 0 && state() == 400;
            }
        });
        p.press('*');
        assertEquals(Boolean.FALSE, p.get("app.ui.Config", "shuffle"));

        int mode = config("visualMode");
        p.press('#');
        // '#' cycles visualMode through three values, so 2 wraps to 0.
        assertEquals((mode + 1) % 3, config("visualMode"));
        Object spirograph = Phone.field(canvas, "spirograph");
        int shape = ((Integer) Phone.field(spirograph, "mode")).intValue();
        p.press('3');
        // '3' steps the shape forward through 1 to 6, wrapping 6 to 1 (3 becomes 4), and '1' steps
        // it back; '9' and '7' select colour modes 2 and 1.
        assertEquals(shape % 6 + 1, Phone.field(spirograph, "mode"));
        p.press('1');
        assertEquals(shape, Phone.field(spirograph, "mode"));
        p.press('9');
        assertEquals(2, Phone.field(spirograph, "colorMode"));
        p.press('7');
        assertEquals(1, Phone.field(spirograph, "colorMode"));

        p.press('0');
        p.waitFor("the equalizer", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("EqualizerForm");
            }
        });
        Object form = p.top();
        Object[] gauges = (Object[]) Phone.field(form, "bandGauges");
        assertEquals("60 Hz: +0 dB", Phone.call(gauges[0], "getLabel"));
        assertEquals("3.6 kHz: +0 dB", Phone.call(gauges[3], "getLabel"));
        assertEquals("14 kHz: +0 dB", Phone.call(gauges[4], "getLabel"));
        // Sets the gauge directly and calls the form's listener by hand, as a key-driven change
        // would. A value of 20 must read as +5 dB, give a band level of 500 (millibels) and be
        // stored in Config under 3600000, the 3.6 kHz band in millihertz.
        Phone.call(gauges[3], "setValue", Integer.valueOf(20));
        Phone.call(form, "itemStateChanged", gauges[3]);
        assertEquals("3.6 kHz: +5 dB", Phone.call(gauges[3], "getLabel"));
        assertEquals(500, Phone.call(Phone.field(form, "equalizer"), "getBandLevel", Integer.valueOf(3)));
        assertEquals(500, ((java.util.Hashtable) p.get("app.ui.Config", "bandLevels")).get(Integer.valueOf(3600000)));
        // OK closes the equalizer and must return to the player canvas.
        p.command("OK");
        assertEquals("PlayerCanvas", p.topName());
        p.press(Phone.CLEAR);
    }

    @Test
    public void aShakeSkipsToTheNextFile() throws Exception {
        open("root1/", "music/", "a.wav");
        waitPlaying("root1/music/a.wav");
        // Raises the emulated sensor's first reading to 15, which the player must take as a shake
        // and step to index 1. The reading is put back to 0 afterwards so it does not keep
        // skipping files.
        org.microemu.cldc.sensor.Connection.reading[0] = 15.0;
        p.waitFor("the next file", new Phone.Check() {
            public boolean ok() {
                return index() == 1;
            }
        });
        org.microemu.cldc.sensor.Connection.reading[0] = 0;
        waitPlaying("root1/music/b.wav");
        p.press(Phone.CLEAR);
    }

    @Test
    public void aPlaylistPlaysItsEntriesInOrder() throws Exception {
        open("root1/", "list/", "p.m3u");
        waitPlaying("root1/music/c.wav");
        String[] list = (String[]) Phone.field(p.top(), "playlist");
        assertEquals("root1/music/c.wav,root1/music/a.wav,root1/list/x.wav", String.join(",", list));
        p.press(Phone.RIGHT);
        waitPlaying("root1/music/a.wav");
        p.press(Phone.RIGHT);
        waitPlaying("root1/list/x.wav");
        p.press(Phone.RIGHT);
        waitPlaying("root1/music/c.wav");
        p.press(Phone.CLEAR);
    }

    @Test
    public void holdingRightWithNoPlayerGoesOnToTheNextFile() throws Exception {
        open("root1/", "gone/");
        p.waitFor("the folder", new Phone.Check() {
            public boolean ok() {
                return names().equals("..,x.wav,y.wav");
            }
        });
        // Deleting x.wav after the browser has listed it makes opening it fail, which brings up
        // the error log. Return then lands on a PlayerCanvas that has no player.
        new File(root, "gone/x.wav").delete();
        select("x.wav");
        p.press(Phone.FIRE);
        p.waitFor("the error log", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("ErrorLogForm");
            }
        });
        p.command("Return");
        assertEquals("PlayerCanvas", p.topName());
        assertEquals(null, player());
        // Holding RIGHT must still move on from the failed entry to y.wav and create a player.
        p.hold(Phone.RIGHT);
        waitPlaying("root1/gone/y.wav");
        assertNotEquals(null, player());
        p.press(Phone.CLEAR);
    }

    static Object video() {
        return Phone.field(p.get("app.ui.AppContext", "videoPlayer"), "player");
    }

    /**
     * Works like waitPlaying for the video canvas, but the wanted state is a parameter, so the
     * paused state (300) can be awaited too.
     */
    static void waitVideo(final String path, final int state) throws Exception {
        p.waitFor(path, new Phone.Check() {
            public boolean ok() {
                Object canvas = p.get("app.ui.AppContext", "videoPlayer");
                return p.topName().equals("MediaCanvas") && path.equals(Phone.field(canvas, "path"))
                        && video() != null && ((Integer) Phone.call(video(), "getState")).intValue() == state;
            }
        });
    }

    @Test
    public void playsAVideoInThePictureArea() throws Exception {
        open("root1/", "video/", "a.3gp");
        waitVideo("root1/video/a.3gp", 400);
        Object canvas = p.top();
        Object control = Phone.field(canvas, "videoControl");
        int width = ((Integer) Phone.field(canvas, "width")).intValue();
        // area is the screen height left between the content top and the bottom bar.
        int area = ((Integer) Phone.field(canvas, "height")).intValue() - ((Integer) p.get("app.ui.UiStyle", "contentTop"))
                .intValue() - ((Integer) p.get("app.ui.UiStyle", "bottomHeight")).intValue();
        // The stand-in reports a 176x144 picture: it fills the width, or the height when that is short.
        int w = Math.min(width, 176 * area / 144), h = 144 * w / 176;
        assertEquals(w, Phone.field(control, "displayWidth"));
        assertEquals(h, Phone.field(control, "displayHeight"));
        assertEquals((width - w) / 2, Phone.field(control, "displayX"));

        p.press(Phone.FIRE);
        waitVideo("root1/video/a.3gp", 300);
        p.press(Phone.FIRE);
        waitVideo("root1/video/a.3gp", 400);
        boolean muted = ((Boolean) p.get("app.ui.Config", "muted")).booleanValue();
        // '5' toggles mute both in Config and on the canvas's volume control; pressing it twice
        // restores the starting value.
        p.press('5');
        assertEquals(!muted, p.get("app.ui.Config", "muted"));
        assertEquals(!muted, Phone.call(Phone.field(canvas, "volumeControl"), "isMuted"));
        p.press('5');
        assertEquals(muted, p.get("app.ui.Config", "muted"));

        p.press(Phone.RIGHT);
        waitVideo("root1/video/b.mp4", 400);
        p.press(Phone.LEFT);
        waitVideo("root1/video/a.3gp", 400);
        p.press(Phone.CLEAR);
        // Leaving with CLEAR must also release the video player, which shows as video() returning
        // null.
        p.waitFor("the browser", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("FileBrowser") && video() == null;
            }
        });
    }
}
