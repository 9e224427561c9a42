/*
 * Tests the buffer of paths held in JarReader.history and the tools built on it: packing to ZIP or
 * PACK and extracting back, name search, batch renaming, checksums and decryption of .sec files.
 * Most tests drive the running program through menus with act and BrowserTest.choose, then wait on
 * disk contents with waitFile. Others build task objects by reflection and call run directly to
 * check outputs and the task's log. Each test starts from an emptied file root.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** Jobs 6 (buffer), 16 (pack / extract), 17 (search), 18 (batch rename), 19 (checksum), 20 (decrypt). */
public class FileToolsTest {

    static byte[] bytes(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
        }
        in.close();
        return b.toByteArray();
    }

    static void waitFile(Phone p, final File f, final byte[] data) throws Exception {
        p.waitFor(f.getPath(), new Phone.Check() {
            public boolean ok() throws Exception {
                // isFile comes first so a file not yet written is not read, and polling goes on
                // while a file exists but does not yet hold the expected bytes.
                return f.isFile() && java.util.Arrays.equals(bytes(f), data);
            }
        });
    }

    static Vector buffer(Phone p) {
        return (Vector) p.get("app.ui.JarReader", "history");
    }

    /** Highlights the entry with this name and runs a menu action on it (null: opens it). */
    static void act(Phone p, String name, String action) throws Exception {
        // Presses DOWN until the highlighted name matches, at most 20 times; if the name never
        // comes up the loop stops and the action runs on whatever is selected. A null action
        // presses FIRE instead of opening the menu.
        for (int i = 0; i < 20 && !name.equals(p.get("app.ui.AppContext", "selectedName")); i++) {
            p.press(Phone.DOWN);
        }
        if (action == null) {
            p.press(Phone.FIRE);
            return;
        }
        p.press(Phone.SOFT_LEFT);
        BrowserTest.choose(p, action);
    }

    static void setText(Phone p, String field, String text) {
        // With field null the current screen itself takes the text, as for the rename pattern and
        // the key prompt.
        Phone.call(field == null ? p.current() : Phone.field(p.current(), field), "setString", text);
    }

    @Test
    public void bufferPacksIntoZipAndPakThatExtractToTheSameBytes() throws Exception {
        File root = BrowserTest.fresh();
        // The values cycle with period 251, so a dropped, doubled or shifted block of bytes
        // changes the content compared later.
        byte[] bin = new byte[3000];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = (byte) (i * 7 % 251);
        }
        Phone.write(new File(root, "p/a.txt"), "alpha".getBytes());
        Phone.write(new File(root, "p/sub/b.bin"), bin);
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,p/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,sub/,a.txt");
        // Round 0 packs to ZIP; round 1 buffers the same two paths again and switches the format
        // choice to index 1, which turns the default p.zip into p.pak. After each OK the new
        // archive appears in the folder and the buffer is empty.
        for (int k = 0; k < 2; k++) {
            act(p, "a.txt", "Add to buffer");
            BrowserTest.waitTop(p, "FileBrowser");
            act(p, "sub/", "Add to buffer");
            BrowserTest.waitTop(p, "FileBrowser");
            assertEquals("[root1/p/a.txt, root1/p/sub/]", buffer(p).toString());
            // Pack runs with a.txt highlighted, but with a filled buffer the form packs the
            // buffered paths and takes its default name from the folder, p.zip for folder p.
            act(p, "a.txt", "Pack");
            BrowserTest.waitTop(p, "ExportForm");
            assertEquals("p.zip", Phone.call(Phone.field(p.current(), "nameField"), "getString"));
            if (k == 1) {
                Object choice = Phone.field(p.current(), "formatChoice");
                Phone.call(choice, "setSelectedIndex", 1, true);
                // A programmatic setSelectedIndex does not notify the item listener, so
                // itemStateChanged is called by hand to update the name.
                Phone.call(p.current(), "itemStateChanged", choice);
                assertEquals("p.pak", Phone.call(Phone.field(p.current(), "nameField"), "getString"));
            }
            p.command("OK");
            BrowserTest.waitList(p, k == 0 ? "..,sub/,a.txt,p.zip" : "..,sub/,a.txt,p.pak,p.zip");
            assertEquals(0, buffer(p).size());
        }
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(root, "p/p.zip")));
        StringBuffer names = new StringBuffer();
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            names.append(e.getName()).append(' ');
        }
        zip.close();
        // The folder is stored as its own entry sub/ before its file, and entries follow buffer
        // order.
        assertEquals("a.txt sub/ sub/b.bin ", names.toString());
        String[] archives = {"p.zip", "p.pak"};
        for (int k = 0; k < 2; k++) {
            // Opening each archive lists the same tree as the source folder; Extract starts with
            // an empty name, and the typed name becomes a new folder under p where the whole tree
            // is written with identical bytes.
            act(p, archives[k], null);
            BrowserTest.waitList(p, "..,sub/,a.txt");
            p.press(Phone.SOFT_LEFT);
            BrowserTest.choose(p, "Extract");
            BrowserTest.waitTop(p, "ExportForm");
            assertEquals("", Phone.call(Phone.field(p.current(), "nameField"), "getString"));
            setText(p, "nameField", "out" + k);
            p.command("OK");
            waitFile(p, new File(root, "p/out" + k + "/sub/b.bin"), bin);
            waitFile(p, new File(root, "p/out" + k + "/a.txt"), "alpha".getBytes());
            BrowserTest.waitTop(p, "FileBrowser");
            p.press(Phone.SOFT_RIGHT);
            BrowserTest.waitTop(p, "FileBrowser");
        }
        p.stop();
    }

    @Test
    public void cancelOnPackOrExtractDropsOnlyWhatThePackFormBufferedItself() throws Exception {
        File root = BrowserTest.fresh();
        Phone.write(new File(root, "c/a.txt"), "a".getBytes());
        Phone.write(new File(root, "c/x.zip"), ArchiveTest.zip(new String[] {"e.txt"}, new String[] {"e"}));
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,c/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,a.txt,x.zip");
        act(p, "a.txt", "Pack"); // with an empty buffer the form buffers a.txt for itself
        cancel(p);
        assertEquals(0, buffer(p).size());
        act(p, "a.txt", "Add to buffer");
        BrowserTest.waitTop(p, "FileBrowser");
        act(p, "a.txt", "Pack");
        // Here the buffer was filled by the user, so Cancel must keep it, as must cancelling an
        // Extract from inside the archive.
        cancel(p);
        assertEquals("[root1/c/a.txt]", buffer(p).toString());
        act(p, "x.zip", null);
        BrowserTest.waitList(p, "..,e.txt");
        act(p, "e.txt", "Extract");
        cancel(p);
        assertEquals("[root1/c/a.txt]", buffer(p).toString());
        p.stop();
    }

    static void cancel(Phone p) throws Exception {
        BrowserTest.waitTop(p, "ExportForm");
        p.command("Cancel");
        BrowserTest.waitTop(p, "FileBrowser");
    }

    /**
     * Little-endian 32-bit read matching ArchiveTest.intLE; each & 255 undoes sign extension of a
     * byte. Example: bytes 0F 00 00 00 give 15.
     */
    static int intLE(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
    }

    @Test
    public void pakIsAQuakePackWithTheDirectoryAtTheEnd() throws Exception {
        File root = BrowserTest.fresh();
        Phone.write(new File(root, "q/one.txt"), "1".getBytes());
        Phone.write(new File(root, "q/d/two.txt"), "22".getBytes());
        final Phone p = Phone.start();
        // Buffers folder q, sets currentPath and runs a Job directly on the test thread, so the
        // archive is complete when run returns and getLog can be checked for an empty log.
        Phone.call(p.type("app.ui.JarReader"), "load", "root1/q/", false);
        p.set("app.ui.AppContext", "currentPath", "root1/");
        Object job = p.type("app.ui.Job").getConstructor(String.class, String.class, int.class)
                .newInstance("root1/q.pak", null, 9);
        Phone.call(job, "run");
        byte[] pak = bytes(new File(root, "q.pak"));
        assertEquals("PACK", new String(pak, 0, 4));
        int dir = intLE(pak, 4);
        // The data is "1" plus "22", 3 bytes after the 12-byte header, so the directory starts at
        // 15; two 64-byte entries give 128 and a file of 143 bytes, with no entry for the folder
        // q/d itself.
        assertEquals(12 + 3, dir);
        assertEquals(2 * 64, intLE(pak, 8));
        assertEquals(dir + 128, pak.length);
        StringBuffer s = new StringBuffer();
        // Each entry holds its name up to the first zero byte, then the offset at +56 and the
        // length at +60; the text found there must match the file. Either entry order is accepted.
        for (int at = dir; at < pak.length; at += 64) {
            int end = at;
            while (pak[end] != 0) {
                end++;
            }
            int offset = intLE(pak, at + 56);
            s.append(new String(pak, at, end - at)).append('=')
                    .append(new String(pak, offset, intLE(pak, at + 60))).append(' ');
        }
        assertTrue(s.toString(), s.toString().equals("q/one.txt=1 q/d/two.txt=22 ")
                || s.toString().equals("q/d/two.txt=22 q/one.txt=1 "));
        assertEquals("", Phone.call(job, "getLog"));
        p.stop();
    }

    @Test
    public void searchPutsTheMatchingFilesInTheBuffer() throws Exception {
        File root = BrowserTest.fresh();
        Phone.write(new File(root, "s/x1.txt"), new byte[1]);
        Phone.write(new File(root, "s/d/x2.TXT"), new byte[1]);
        Phone.write(new File(root, "s/y.bin"), new byte[1]);
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,s/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,d/,x1.txt,y.bin");
        p.press(Phone.SOFT_LEFT);
        BrowserTest.choose(p, "Search");
        BrowserTest.waitTop(p, "FileSearchForm");
        // With choice index 0 the search must find x2.TXT under d/ for *.txt but not y.bin; the
        // hits go into the buffer while the browser stays on s.
        setText(p, "nameField", "*.txt");
        Phone.call(Phone.field(p.current(), "choice"), "setSelectedIndex", 0, true);
        p.command("Find");
        BrowserTest.waitList(p, "..,d/,x1.txt,y.bin");
        Vector hits = buffer(p);
        assertEquals(2, hits.size());
        assertTrue(hits.contains("root1/s/x1.txt") && hits.contains("root1/s/d/x2.TXT"));
        p.press(Phone.SOFT_LEFT);
        BrowserTest.choose(p, "Buffer");
        BrowserTest.waitTop(p, "FileBrowser");
        // The buffer view may list the hits in either order.
        p.waitFor("the buffer view", new Phone.Check() {
            public boolean ok() {
                String list = BrowserTest.names(p);
                return list.equals("..,x1.txt,x2.TXT") || list.equals("..,x2.TXT,x1.txt");
            }
        });
        p.stop();
    }

    @Test
    public void searchPatternsAndCancel() throws Exception {
        BrowserTest.fresh();
        Phone.write(new File(Phone.root("root1"), "c/f.txt"), new byte[1]);
        final Phone p = Phone.start();
        Class request = p.type("app.ui2.NamePattern");
        // Each row gives pattern, name and expected result, all built with the flag false. *
        // matches any run, ? exactly one character, and a pattern without wildcards matches inside
        // the name, as ong in song.mp3 shows; a case difference fails unless the flag is true.
        String[][] cases = {{"*.txt", "a.txt", "true"}, {"*.txt", "a.TXT", "false"}, {"?.mp3", "ab.mp3", "false"},
                {"a*b?", "aXXbc", "true"}, {"ong", "song.mp3", "true"}, {"ONG", "song", "false"}};
        for (int i = 0; i < cases.length; i++) {
            Object r = request.getConstructor(String.class, boolean.class).newInstance(cases[i][0], false);
            assertEquals(cases[i][0] + " " + cases[i][1], Boolean.valueOf(cases[i][2]), Phone.call(r, "accepts", cases[i][1]));
        }
        Object r = request.getConstructor(String.class, boolean.class).newInstance("ONG", true);
        assertEquals(Boolean.TRUE, Phone.call(r, "accepts", "Song"));
        Object any = request.getConstructor(String.class, boolean.class).newInstance("*", false);
        // A DirectoryScanner over a missing root must run without throwing; after stop is called,
        // a second run over an existing folder must add nothing to the buffer.
        Object scanner = p.type("app.ui.DirectoryScanner").getConstructors()[0].newInstance(any);
        p.set("app.ui.AppContext", "rootPath", "root1/missing/");
        Phone.call(scanner, "run");
        p.set("app.ui.AppContext", "rootPath", "root1/c/");
        Phone.call(scanner, "stop");
        Phone.call(scanner, "run");
        assertEquals(0, buffer(p).size());
        p.stop();
    }

    @Test
    public void batchRenameRenamesTheBufferedFilesByThePattern() throws Exception {
        File root = BrowserTest.fresh();
        Phone.write(new File(root, "r/a.txt"), "A".getBytes());
        Phone.write(new File(root, "r/b.txt"), "B".getBytes());
        Phone.write(new File(root, "r/c.txt"), "C".getBytes());
        Phone.write(new File(root, "r/d/x"), "X".getBytes());
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,r/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,d/,a.txt,b.txt,c.txt");
        act(p, "a.txt", "Add to buffer");
        BrowserTest.waitTop(p, "FileBrowser");
        act(p, "b.txt", "Add to buffer");
        BrowserTest.waitTop(p, "FileBrowser");
        act(p, "d/", "Add to buffer");
        BrowserTest.waitTop(p, "FileBrowser");
        p.press(Phone.SOFT_LEFT);
        BrowserTest.choose(p, "Buffer");
        BrowserTest.waitList(p, "..,a.txt,b.txt,d/");
        p.press(Phone.SOFT_LEFT);
        BrowserTest.choose(p, "Batch rename");
        BrowserTest.waitTop(p, "RenameForm");
        // [N] gives the name without extension and [C] the counter, which stays at 0 here because
        // nothing steps it, so a, b and the folder d become a_0, b_0 and d_0; d keeps its contents
        // and the unbuffered c.txt is untouched.
        setText(p, null, "[N]_[C]");
        p.command("OK");
        waitFile(p, new File(root, "r/a_0"), "A".getBytes());
        waitFile(p, new File(root, "r/b_0"), "B".getBytes());
        waitFile(p, new File(root, "r/d_0/x"), "X".getBytes());
        assertFalse(new File(root, "r/a.txt").exists());
        assertTrue(new File(root, "r/c.txt").exists());
        BrowserTest.waitTop(p, "FileBrowser");
        p.stop();
    }

    @Test
    public void renamePatternCodes() throws Exception {
        File root = BrowserTest.fresh();
        Phone.write(new File(root, "n/a.txt"), "A".getBytes());
        Phone.write(new File(root, "n/b.txt"), "B".getBytes());
        final Phone p = Phone.start();
        Class buffer = p.type("app.ui.JarReader");
        Phone.call(buffer, "load", "root1/n/a.txt", false);
        Phone.call(buffer, "load", "root1/n/b.txt", false);
        Phone.call(buffer, "load", "root1/n/b.txt", false);
        // Trace: "[[" yields a literal "[", [N] the base name, then "_", [C7] a counter starting
        // at 7, [+][+][-] a net step of one after each file, then "." and [E] the extension. So
        // a.txt gets 7 and b.txt gets 8, and loading b.txt twice must still leave an empty log.
        Object loader = p.type("app.ui.BatchRenameTask").getConstructor(String.class).newInstance("[[[N]_[C7][+][+][-].[E]");
        Phone.call(loader, "run");
        assertEquals("", Phone.call(loader, "getLog"));
        assertArrayEquals("A".getBytes(), bytes(new File(root, "n/[a_7.txt")));
        assertArrayEquals("B".getBytes(), bytes(new File(root, "n/[b_8.txt")));
        p.stop();
    }

    /**
     * Formats the digest as upper-case hex, two digits per byte, in groups of 4 bytes separated by
     * spaces, the text the checksum form's fields must show.
     */
    static String hex(String algorithm, byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance(algorithm).digest(data);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < d.length; i++) {
            s.append(i > 0 && i % 4 == 0 ? " " : "").append(String.format("%02X", d[i] & 255));
        }
        return s.toString();
    }

    @Test
    public void checksumFormShowsMd5AndSha1() throws Exception {
        File root = BrowserTest.fresh();
        // MD5 0D0DFF49 ..., SHA-1 ... 037CE4C3 ...: words with leading zeros
        byte[] data = "checksum 12".getBytes();
        Phone.write(new File(root, "k/z.bin"), data);
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,k/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,z.bin");
        act(p, "z.bin", "Checksum");
        BrowserTest.waitTop(p, "ChecksumForm");
        // Fixes the expected text so the helper's grouping and zero padding are checked on their
        // own.
        assertEquals("0D0DFF49 4EAD8FAB 771B2247 379DF44F", hex("MD5", data));
        assertEquals(hex("MD5", data), Phone.call(Phone.field(p.current(), "md5Field"), "getString"));
        assertEquals(hex("SHA-1", data), Phone.call(Phone.field(p.current(), "sha1Field"), "getString"));
        p.command("Back");
        BrowserTest.waitList(p, "..,z.bin");
        p.stop();
    }

    @Test
    public void encryptedFileDecryptsBesideItselfWithTheKey() throws Exception {
        File root = BrowserTest.fresh();
        byte[] plain = "a secret text, long enough to take several key words".getBytes();
        Phone.write(new File(root, "e/m.txt"), new byte[0]);
        final Phone p = Phone.start();
        // Encrypts with the program's own SplineCipher and key k3y, then writes the result as
        // m.txt.sec next to an empty m.txt; opening it asks for the key, and OK must leave m.txt
        // holding the plain text.
        Object cipher = p.type("app.ui2.SplineCipher").getConstructor(String.class).newInstance("k3y");
        ByteArrayOutputStream coded = new ByteArrayOutputStream();
        Phone.call(cipher, "xorStream", new ByteArrayInputStream(plain), coded, null);
        assertFalse(java.util.Arrays.equals(plain, coded.toByteArray()));
        Phone.write(new File(root, "e/m.txt.sec"), coded.toByteArray());
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,e/");
        p.press(Phone.FIRE);
        BrowserTest.waitList(p, "..,m.txt,m.txt.sec");
        act(p, "m.txt.sec", null);
        BrowserTest.waitTop(p, "FileOpenScreen");
        setText(p, null, "k3y");
        p.command("OK");
        waitFile(p, new File(root, "e/m.txt"), plain);
        BrowserTest.waitTop(p, "FileBrowser");
        p.stop();
    }
}
