/*
 * Builds ZIP, PACK and GZIP archives in memory, writes them under a fresh file root and drives the
 * running program by key presses. The tests check that archives list like folders, that Back
 * returns to the archive's parent with the archive selected again, that FileUtil.openInput reads
 * through paths that run into an archive, and that opening a .gz writes its content beside it.
 */
package elnenor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Job 15: ZIP and PAK entered like folders, their entries opened; GZ unpacked beside itself (FileUtil). */
public class ArchiveTest {

    static byte[] zip(String[] names, String[] texts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (int i = 0; i < names.length; i++) {
            z.putNextEntry(new ZipEntry(names[i]));
            z.write(texts[i].getBytes("UTF-8"));
            z.closeEntry();
        }
        z.close();
        return b.toByteArray();
    }

    /**
     * Writes the low 32 bits least significant byte first; ByteArrayOutputStream.write keeps only
     * the low 8 bits of its argument, so no masks are needed. Example: 268 gives the bytes 0C 01
     * 00 00.
     */
    static void intLE(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
        b.write(v >> 16);
        b.write(v >> 24);
    }

    /** A Quake PACK: header, the data, then the directory of 64-byte entries. */
    static byte[] pak(String[] names, String[] texts) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            byte[] name = new byte[56];
            byte[] n = names[i].getBytes("UTF-8");
            System.arraycopy(n, 0, name, 0, n.length);
            dir.write(name);
            // Offsets count from the start of the file, past the 12-byte header, so the first text
            // sits at 12 and the second at 12 plus the first text's length.
            intLE(dir, 12 + data.size());
            byte[] t = texts[i].getBytes("UTF-8");
            intLE(dir, t.length);
            data.write(t);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("PACK".getBytes());
        // The directory comes after all data, so its offset is 12 plus the data size; its length
        // is 64 bytes per entry, 192 for three names.
        intLE(b, 12 + data.size());
        intLE(b, dir.size());
        data.writeTo(b);
        dir.writeTo(b);
        return b.toByteArray();
    }

    /**
     * Takes Object so results of reflective calls pass straight in; the stream is read to its end
     * and decoded as UTF-8 but not closed.
     */
    static String read(Object in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = ((InputStream) in).read()) >= 0) {
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    @Test
    public void zipAndPakAreEnteredAndTheirEntriesOpen() throws Exception {
        File root = BrowserTest.fresh();
        String[] names = {"doc/readme.txt", "doc/sub/deep.txt", "top.txt"};
        String[] texts = {"read me", "deep", "on top"};
        Phone.write(new File(root, "a/x.zip"), zip(names, texts));
        Phone.write(new File(root, "a/y.pak"), pak(names, texts));
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,a/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,x.zip,y.pak");
        p.press(Phone.FIRE);
        // Top-level folders list before files, and the deeper doc/sub/ shows only once doc/ is
        // entered.
        BrowserTest.waitList(p, "..,doc/,top.txt");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,sub/,readme.txt");
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitFor("the editor", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("EditorScreen");
            }
        });
        // Two SOFT_RIGHT presses leave the editor and then doc/; a third leaves the archive, whose
        // name must be selected again.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.SOFT_RIGHT);
        BrowserTest.waitList(p, "..,doc/,top.txt");
        p.press(Phone.SOFT_RIGHT);
        BrowserTest.waitList(p, "..,x.zip,y.pak");
        assertEquals("x.zip", p.get("app.ui.AppContext", "selectedName"));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,doc/,top.txt");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,sub/,readme.txt");
        Class util = p.type("app.ui.FileUtil");
        // Paths that run through an archive's file name reach its entries directly, for both
        // formats and at two depths.
        assertEquals("deep", read(Phone.call(util, "openInput", "root1/a/y.pak/doc/sub/deep.txt")));
        assertEquals("read me", read(Phone.call(util, "openInput", "root1/a/x.zip/doc/readme.txt")));
        p.stop();
    }

    @Test
    public void gzUnpacksBesideItself() throws Exception {
        File root = BrowserTest.fresh();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(b);
        gz.write("unpacked text".getBytes());
        gz.close();
        Phone.write(new File(root, "g/n.txt.gz"), b.toByteArray());
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,g/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,n.txt.gz");
        p.press(Phone.FIRE);
        // Opening the .gz writes n.txt beside it, and the refreshed list shows both.
        BrowserTest.waitList(p, "..,n.txt,n.txt.gz");
        assertEquals("unpacked text", read(new FileInputStream(new File(root, "g/n.txt"))));
        p.stop();
    }
}
