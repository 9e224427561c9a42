/*
 * Checks the tracker-module player end to end, and its renderer directly. Setup builds three small
 * one-note modules (XM, S3M and MOD), an XM that names a missing instrument and two files that are
 * no module, and then starts the shared phone. The play tests walk the browser to a file with go()
 * and select(), wait until the player has rendered the cache WAV, and check its size and the frame
 * where sound first starts. The length and pitch tests pass a MOD from mod() to the app's reader
 * and renderer by reflection and measure the bytes written. All byte counts assume 4-byte frames
 * (16-bit stereo) after a 44-byte header.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11: tracker modules (XM, S3M, MOD) chosen in the browser are rendered to the WAV cache file and played.
 * Each test module has 8 rows at speed 6, tempo 125: a note of its one sample at row 4, a pattern break at row 7.
 * At 22050 Hz a tick is 441 frames and a row 2646.
 */
public class ModulePlayerTest {
    /**
     * A row is 6 ticks of 441 frames. A whole song is 8 × 2646 = 21168 frames, which is 44 + 84672
     * = 84716 bytes.
     */
    static final int NOTE_ROW = 4, ROWS = 8, ROW_FRAMES = 2646;
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        File root = Phone.root("root1");
        Phone.write(new File(root, "mods/a.xm"), xm());
        Phone.write(new File(root, "mods/b.s3m"), s3m());
        Phone.write(new File(root, "mods/c.mod"), mod(0, 0, 0));
        Phone.write(new File(root, "mods/d.xm"), missingInstrument());
        // Fills 2000 bytes with 'x' where a MOD's fields and tag would be; short.xm holds only a
        // short line of text.
        byte[] text = new byte[2000];
        java.util.Arrays.fill(text, (byte) 'x');
        Phone.write(new File(root, "junk/bad.mod"), text);
        Phone.write(new File(root, "junk/short.xm"), "not a module".getBytes());
        p = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        p.stop();
    }

    @Test
    public void playsXm() throws Exception {
        play("a.xm", "xm song");
    }

    @Test
    public void playsS3m() throws Exception {
        play("b.s3m", "s3m song");
    }

    @Test
    public void playsMod() throws Exception {
        play("c.mod", "mod song");
    }

    @Test
    public void refusesWhatIsNoModule() throws Exception {
        String[] names = {"bad.mod", "short.xm"};
        for (int i = 0; i < names.length; i++) {
            // go() climbs up from wherever the previous iteration left the browser.
            go("root1/junk/");
            select(names[i]);
            p.waitFor("the error log", () -> p.topName().equals("ErrorLogForm"));
            p.command("Return");
            p.waitFor("the player", () -> p.topName().equals("PlayerCanvas"));
            // The pause gives any load that was queued anyway time to appear before the asserts
            // check that none happened.
            Thread.sleep(300);
            Object player = p.top();
            assertNull(p.get("app.ui.PlayerCanvas", "player"));
            assertNull(Phone.field(player, "buffer"));
            assertEquals(false, Phone.field(player, "pendingLoad"));
            p.press(Phone.CLEAR);
            p.waitFor("the browser", () -> p.topName().equals("FileBrowser"));
        }
    }

    // The length rule and the sequencer's branches, through the real readers and mixer.
    @Test
    public void lengthFollowsSpeedTempoJumpAndBreak() throws Exception {
        // Plain song: 8 rows of 2646 frames, at 4 bytes each.
        assertEquals(44 + ROWS * ROW_FRAMES * 4, render(mod(0, 0, 0)).length);
        // F03 at row 0: speed 3 halves the rows; F40 (tempo 64) makes the ticks 1722/1723 frames long.
        assertEquals(44 + ROWS * ROW_FRAMES * 2, render(mod(0, 0xF, 3)).length);
        // Tempo 64: ROWS × 6 × 22050 × 5 / 128 = 5292000 / 128, which is 41343 frames after
        // integer division, so the file is 44 + 165372 bytes.
        assertEquals(44 + (ROWS * 6 * 22050 * 5 / 128) * 4, render(mod(0, 0xF, 0x40)).length);
        // B00 at row 2 jumps back to the start, which ends the song at its first repeat.
        assertEquals(44 + 3 * ROW_FRAMES * 4, render(mod(2, 0xB, 0)).length);
    }

    // C-2 of a 16-frame square wave sounds at 8363 / 16 Hz; A04 takes 4 off the volume 64 on each later tick.
    @Test
    public void notePitchAndVolumeSlide() throws Exception {
        byte[] wav = render(mod(NOTE_ROW, 0xA, 0x04));
        // The note starts at frame 4 × 2646 = 10584; a tick is 441 frames.
        int start = NOTE_ROW * ROW_FRAMES, tick = ROW_FRAMES / 6, crossings = 0;
        // Counts sign changes of the left channel over the two rows after the note's own row.
        for (int f = start + ROW_FRAMES + 1; f < start + 3 * ROW_FRAMES; f++) {
            if ((left(wav, f) < 0) != (left(wav, f - 1) < 0)) {
                crossings++;
            }
        }
        // Two crossings make one cycle, and the window lasts 2 × 2646 / 22050 = 0.24 s, so 8363 /
        // 16 ≈ 523 Hz means about 251 crossings; the check allows 10 Hz either way.
        double hertz = crossings / 2.0 / (2.0 * ROW_FRAMES / 22050);
        assertTrue("pitch " + hertz, Math.abs(hertz - 8363 / 16.0) < 10);
        // Compares tick 5 of the note row with tick 0. Five slides of 4 take the volume from 64 to
        // 44, so the peak ratio should be about 0.69, within 0.02.
        assertEquals(44.0 / 64, (double) peak(wav, start + 5 * tick, start + 6 * tick) / peak(wav, start, start + tick),
                0.02);
    }

    private static int left(byte[] wav, int frame) {
        // Frames are 4 bytes with the left sample first, little-endian and signed. Masking keeps
        // the low byte from sign-extending, and the cast to short keeps the high byte's sign.
        return (short) ((wav[44 + frame * 4] & 0xFF) | wav[45 + frame * 4] << 8);
    }

    private static int peak(byte[] wav, int from, int to) {
        int peak = 0;
        for (int f = from; f < to; f++) {
            peak = Math.max(peak, Math.abs(left(wav, f)));
        }
        return peak;
    }

    private static byte[] render(byte[] mod) throws Exception {
        Class reader = p.type("app.ui2.ModReader");
        // The first 1084 bytes, from the header to the end of the tag at 1080, go to the reader as
        // an array; the pattern and samples follow as a stream from offset 1084.
        Object song = Phone.call(reader, "read", java.util.Arrays.copyOf(mod, 1084),
                new DataInputStream(new ByteArrayInputStream(mod, 1084, mod.length)));
        Object writer = p.type("app.ui2.WavRenderer").getConstructors()[0].newInstance(song);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Phone.call(writer, "writeTo", out);
        // Waits for progress 100, then checks the renderer's size against the bytes actually
        // written.
        p.waitFor("the render", () -> ((Integer) Phone.field(writer, "progress")) == 100);
        assertEquals(out.size(), Phone.field(writer, "size"));
        return out.toByteArray();
    }

    private void play(String file, String title) throws Exception {
        go("root1/mods/");
        select(file);
        p.waitFor("the player", () -> p.topName().equals("PlayerCanvas"));
        final Object player = p.top();
        // lines[0] shows the title from the module header; waiting for it confirms that the chosen
        // file is the one loaded.
        p.waitFor("the title", () -> title.equals(((String[]) Phone.field(player, "lines"))[0]));
        p.waitFor("the render", () -> {
            Object buffer = Phone.field(player, "buffer");
            return buffer != null && ((Integer) Phone.field(buffer, "progress")) == 100;
        });
        Object buffer = Phone.field(player, "buffer");
        File cache = new File(Phone.home, ".microemulator/filesystem/" + p.get("app.ui.Config", "cacheName"));
        byte[] wav = Files.readAllBytes(cache.toPath());
        assertEquals(Phone.field(buffer, "size"), wav.length);
        assertEquals(44 + ROWS * ROW_FRAMES * 4, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        int first = -1;
        // Scans the data as 2-byte samples and turns the first non-zero one into a frame with (i −
        // 44) / 4. Silence until the note row puts it at 10584.
        for (int i = 44; i < wav.length && first < 0; i += 2) {
            if (wav[i] != 0 || wav[i + 1] != 0) {
                first = (i - 44) / 4;
            }
        }
        assertEquals(NOTE_ROW * ROW_FRAMES, first);
        // Then it plays to its end, and the next module of the folder follows.
        p.waitFor("the end and the next song", () -> !title.equals(((String[]) Phone.field(player, "lines"))[0]));
        p.waitFor("the next song playing", () -> p.get("app.ui.PlayerCanvas", "player") != null
                && !((Boolean) Phone.field(player, "caching")));
        p.press(Phone.CLEAR);
        p.waitFor("the browser", () -> p.topName().equals("FileBrowser"));
    }

    // Goes to a folder from where the browser is, as a user does with "..", then down the folder names.
    private static void go(String path) throws Exception {
        String current = (String) p.get("app.ui.AppContext", "currentPath");
        // Climbs with ".." while the target does not lie under the current path; from
        // "root1/mods/" to "root1/junk/" takes one step. A null or empty path is treated as the
        // root.
        while (current != null && current.length() > 0 && !path.startsWith(current)) {
            select("..");
            final String from = current;
            p.waitFor("going up", () -> !from.equals(p.get("app.ui.AppContext", "currentPath")));
            current = (String) p.get("app.ui.AppContext", "currentPath");
        }
        while (!path.equals(current == null ? "" : current)) {
            // Descends one folder at a time: with current "root1/" and target "root1/junk/", rest
            // is "junk/" and "junk/" is selected. Each step waits for currentPath to change so
            // that the next select sees the new listing.
            String rest = path.substring(current == null ? 0 : current.length());
            select(rest.substring(0, rest.indexOf('/') + 1));
            final String from = current;
            p.waitFor("going down", () -> !String.valueOf(from).equals(String.valueOf(p.get("app.ui.AppContext",
                    "currentPath"))));
            current = (String) p.get("app.ui.AppContext", "currentPath");
        }
    }

    // Moves the selection to the entry with this name and opens it.
    private static void select(String name) throws Exception {
        p.waitFor("the browser", () -> p.topName().equals("FileBrowser"));
        final Object browser = p.top();
        p.waitFor("entry " + name, () -> index(browser, name) >= 0);
        int target = index(browser, name);
        // Presses only DOWN, at most 100 times; the assert then fails the test if the selection
        // never reached the target.
        for (int n = 0; n < 100 && (Integer) Phone.field(browser, "selectedIndex") != target; n++) {
            p.press(Phone.DOWN);
        }
        assertEquals(target, Phone.field(browser, "selectedIndex"));
        p.press(Phone.FIRE);
    }

    /**
     * Returns the first entry with this name, or -1 while the listing lacks it, which the wait in
     * select polls on.
     */
    private static int index(Object browser, String name) {
        Vector items = (Vector) Phone.field(browser, "items");
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(Phone.call(items.elementAt(i), "getName"))) {
                return i;
            }
        }
        return -1;
    }

    // ---- the test modules

    static void le(byte[] b, int at, int v, int n) {
        // Writes the low n bytes of v, least significant first.
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> 8 * i);
        }
    }

    static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    static byte[] xm() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The header is 336 bytes: 60 fixed bytes plus the header size of 276 stored at 60. The
        // name starts at 17, after "Extended Module: ", and speed 6 and tempo 125 sit at 76 and
        // 78.
        byte[] h = new byte[336];
        ascii(h, 0, "Extended Module: xm song");
        h[37] = 0x1A;
        le(h, 58, 0x104, 2);
        le(h, 60, 276, 4);
        le(h, 64, 1, 2);   // song length
        le(h, 68, 2, 2);   // channels
        le(h, 70, 1, 2);   // patterns
        le(h, 72, 1, 2);   // instruments
        le(h, 74, 1, 2);   // linear
        le(h, 76, 6, 2);
        le(h, 78, 125, 2);
        o.write(h, 0, h.length);
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        // Each row holds two channels. Channel 1 is always the single byte 0x80, and so is channel
        // 0 on rows with no event.
        for (int r = 0; r < ROWS; r++) {
            if (r == NOTE_ROW) {
                cells.write(new byte[] {(byte) 0x83, 49, 1}, 0, 3); // C-4, instrument 1
            } else if (r == ROWS - 1) {
                cells.write(new byte[] {(byte) 0x98, 0x0D, 0}, 0, 3); // D00
            } else {
                cells.write(0x80);
            }
            cells.write(0x80);
        }
        byte[] ph = new byte[9];
        // Pattern header: its own length of 9, then the row count and the packed size of the
        // cells.
        le(ph, 0, 9, 4);
        le(ph, 5, ROWS, 2);
        le(ph, 7, cells.size(), 2);
        o.write(ph, 0, 9);
        o.write(cells.toByteArray(), 0, cells.size());
        // A 263-byte instrument header followed by one 40-byte sample header.
        byte[] ins = new byte[263 + 40];
        le(ins, 0, 263, 4);
        le(ins, 27, 1, 2);          // one sample
        le(ins, 29, 40, 4);
        le(ins, 263, 32, 4);        // 32 bytes, looped whole
        le(ins, 271, 32, 4);
        ins[275] = 64;
        ins[277] = 1;
        ins[278] = (byte) 128;
        o.write(ins, 0, ins.length);
        int old = 0;
        // The 32 sample bytes form a square wave of period 16 (8 at +64, then 8 at −64), stored as
        // differences: 64, zeros, −128 at byte 8 and +128 at byte 16. write keeps only the low 8
        // bits.
        for (int i = 0; i < 32; i++) {
            int v = (i & 8) == 0 ? 64 : -64;
            o.write(v - old);   // delta coded
            old = v;
        }
        return o.toByteArray();
    }

    static byte[] s3m() {
        // The 304-byte file stores offsets divided by 16: the instrument at 112, the pattern at
        // 192 and the sample data at 272 (stored as 17).
        byte[] b = new byte[272 + 32];
        ascii(b, 0, "s3m song");
        b[28] = 0x1A;
        b[29] = 16;
        le(b, 32, 2, 2);    // orders
        le(b, 34, 1, 2);    // instruments
        le(b, 36, 1, 2);    // patterns
        le(b, 42, 2, 2);    // unsigned samples
        ascii(b, 44, "SCRM");
        b[48] = 64;
        b[49] = 6;
        b[50] = 125;
        b[51] = (byte) 0xB0;
        for (int c = 0; c < 32; c++) {
            b[64 + c] = (byte) (c == 0 ? 0 : c == 1 ? 8 : 255);
        }
        b[97] = (byte) 255;
        le(b, 98, 112 >> 4, 2);
        le(b, 100, 192 >> 4, 2);
        int data = 272;
        b[112] = 1;
        le(b, 126, data >> 4, 2);
        le(b, 128, 32, 4);
        le(b, 136, 32, 4);
        b[140] = 64;
        b[143] = 1;
        le(b, 144, 8363, 4);
        ascii(b, 188, "SCRS");
        int at = 194;
        // All 64 rows are written, each ending in 0, with events only on the note row and the
        // break row. That makes 70 bytes from 194, ending at 264, before the sample data at 272.
        for (int r = 0; r < 64; r++) {
            if (r == NOTE_ROW) {
                b[at++] = 32;       // channel 0: C-4, instrument 1
                b[at++] = 0x40;
                b[at++] = 1;
            } else if (r == ROWS - 1) {
                b[at++] = (byte) 128;   // C00
                b[at++] = 3;
                b[at++] = 0;
            }
            b[at++] = 0;
        }
        // The pattern's packed length goes in the word at its start.
        le(b, 192, at - 192, 2);
        for (int i = 0; i < 32; i++) {
            // The samples are unsigned: 192 and 64 lie 64 above and below 128, the same square
            // wave as in the other modules.
            b[data + i] = (byte) ((i & 8) == 0 ? 192 : 64);
        }
        return b;
    }

    // A 4-channel MOD: C-2 (period 428) of sample 1 at row 4, D00 at row 7, and effect fx, param at the row given.
    static byte[] mod(int row, int fx, int param) {
        // 1084 header bytes, one 1024-byte pattern (64 rows × 4 channels × 4 bytes) and 32 sample
        // bytes.
        byte[] b = new byte[1084 + 1024 + 32];
        ascii(b, 0, "mod song");
        b[43] = 16;         // length in words
        b[45] = 64;
        b[49] = 16;         // loop length in words
        b[950] = 1;
        b[951] = 127;
        ascii(b, 1080, "M.K.");
        // Channel 0 of row r starts at 1084 + r × 16. The note cell holds sample 1 (high nibble 0,
        // low nibble in the 0x10 of byte 2) and period 0x1AC = 428.
        int at = 1084 + NOTE_ROW * 16;
        b[at] = 0x01;
        b[at + 1] = (byte) 0xAC;
        b[at + 2] = 0x10;
        b[1084 + (ROWS - 1) * 16 + 2] = 0x0D;
        // fx is OR'd into byte 2 so that a note row keeps its sample nibble: A04 on row 4 gives
        // 0x1A, 0x04. fx 0 with param 0 changes nothing.
        b[1084 + row * 16 + 2] |= fx;
        b[1084 + row * 16 + 3] = (byte) param;
        for (int i = 0; i < 32; i++) {
            b[1084 + 1024 + i] = (byte) ((i & 8) == 0 ? 64 : -64);
        }
        return b;
    }

    // Row 7 of d.xm names instrument 5 of its one, without a note, while the sample plays: the song renders whole.
    @Test
    public void playsPastAMissingInstrument() throws Exception {
        play("d.xm", "xm song 2");
    }

    static byte[] missingInstrument() {
        byte[] b = xm();
        // Extends the name "xm song" (offsets 17 to 23) to "xm song 2", so the test can tell this
        // module apart by its title.
        ascii(b, 24, " 2");
        // The cells start at 336 + 9. Rows 0–3 take 2 bytes each, row 4 takes 4 and rows 5–6 take
        // 2 each, so row 7's channel 0 is at offset 16. The three new bytes replace the three of
        // the D00 cell, so the packed size stays correct.
        int at = 336 + 9 + 16; // row 7, channel 0: D00, now with instrument 5
        b[at] = (byte) 0x8A;
        b[at + 1] = 5;
        b[at + 2] = 0x0D;
        return b;
    }
}
