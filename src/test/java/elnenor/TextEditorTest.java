/*
 * Opens files from the browser in the running program and drives the text editor through its keys,
 * forms and commands, then checks the editor's fields and the bytes on disk. The static helpers
 * read the top screen by class name, move the browser's selection to a named entry and wrap the
 * editor's shortcut keys. Each test writes its files under root1 first, so the browser lists them
 * when start enters that folder. Screens come up asynchronously, so almost every step waits with
 * waitTop before it reads fields. The tests cover encodings, search and replace, fragment editing
 * with undo and redo, save as, the keypad menu, the exit prompt, note files and failing saves.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 8 (text viewer/editor) and job 9 (note file), from the file browser through the running program. */
public class TextEditorTest {

    /**
     * Every test writes its input files into this folder and reads the saved results back from it.
     */
    static final File root = Phone.root("root1");

    /** The top screen's class name, read through fields only (many reflective calls break the MIDlet loader). */
    static String topName(Phone p) {
        // A loading screen is reported before the display is looked at at all.
        if (p.loading()) {
            return "LoadingScreen";
        }
        Object d = p.current();
        // When the display is the screen stack, the last element of its screens vector is the
        // visible screen.
        if (d != null && d.getClass().getName().equals("app.ui2.ScreenStack")) {
            d = ((Vector) Phone.field(d, "screens")).lastElement();
        }
        // A null display yields "", so a wait keeps polling instead of failing on null.
        return d == null ? "" : d.getClass().getSimpleName();
    }

    static void waitTop(final Phone p, final String name) throws Exception {
        // Polls until the name of the top screen equals the given one.
        p.waitFor(name, new Phone.Check() {
            public boolean ok() {
                return topName(p).equals(name);
            }
        });
    }

    /** In the browser's list: selects NAME and opens it. */
    static void openFile(final Phone p, final String name) throws Exception {
        final Object browser = p.get("app.ui.AppContext", "browser");
        // Waits until the entry has been listed and the browser is the top screen, so the key
        // presses below reach the browser.
        p.waitFor(name + " in the list", new Phone.Check() {
            public boolean ok() {
                Vector items = (Vector) Phone.field(browser, "items");
                for (int i = 0; i < items.size(); i++) {
                    if (name.equals(Phone.field(items.elementAt(i), "name"))) {
                        return topName(p).equals("FileBrowser");
                    }
                }
                return false;
            }
        });
        Vector items = (Vector) Phone.field(browser, "items");
        // Presses DOWN until the selected item has the wanted name. The loop depends on DOWN
        // reaching that entry, and the items vector is read once after the wait.
        while (!name.equals(Phone.field(items.elementAt(((Integer) Phone.field(browser, "selectedIndex")).intValue()),
                "name"))) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
    }

    Phone p;

    @After
    public void stop() throws Exception {
    }

    /** Starts the program, enters root1/ and opens NAME in the editor. */
    Phone start(String name) throws Exception {
        Phone.clearSettings();
        Phone.clearSettings();
        p = Phone.start();
        // FIRE on the first entry of the root list enters root1, where the test files were
        // written.
        p.press(Phone.FIRE);
        openFile(p, name);
        waitTop(p, "EditorScreen");
        return p;
    }

    static Object editor(Phone p) {
        return p.get("app.ui.AppContext", "editor");
    }

    static String line(Phone p, int i) {
        // Index 0 is the line at the top of the editor's view, so after a find it is the line that
        // starts with the match.
        return ((String[]) Phone.field(editor(p), "lineTexts"))[i];
    }

    static int top(Phone p) {
        // Offset of the first shown character in the file. With an ASCII text, "alpha beta\n" puts
        // the first "beta" at 6 and the second at 11 + 6 = 17.
        return ((Integer) Phone.field(editor(p), "topOffset")).intValue();
    }

    static byte[] bytes(String s, String charset) throws Exception {
        return s.getBytes(charset);
    }

    static byte[] disk(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    /** Types into a field of the current form. */
    static void type(Phone p, String field, String text) {
        // Sets the text of the named field of the form on top, as if typed in.
        Phone.call(Phone.field(p.current(), field), "setString", text);
    }

    static void choose(Phone p, String group, int index, boolean on) {
        Phone.call(Phone.field(p.current(), group), "setSelectedIndex", index, on);
    }

    /** Short press of a shortcut key in the editor, then waits for the screen it leads to. */
    static void key(Phone p, char c, String screen) throws Exception {
        p.press(c);
        waitTop(p, screen);
    }

    static void save(Phone p) throws Exception {
        // A short '*' saves in place. The alert that confirms it comes up and goes away before the
        // editor is on top again.
        p.press('*');
        waitTop(p, "AlertDialog");
        waitTop(p, "EditorScreen");
    }

    static void search(Phone p, String find, String replace, String command) throws Exception {
        // Key '3' opens the find and replace form. The command chosen there decides whether the
        // editor finds, replaces once or replaces all.
        key(p, '3', "ReplaceForm");
        type(p, "searchField", find);
        type(p, "replaceField", replace);
        p.command(command);
        waitTop(p, "EditorScreen");
    }

    @Test
    public void opensUnicodeAndCodePageFiles() throws Exception {
        Phone.write(new File(root, "a8.txt"), bytes("\ufeff\u041f\u0440\u0438\u0432\u0435\u0442 8\n", "UTF-8"));
        Phone.write(new File(root, "b16.txt"), bytes("\ufeffHi \u03a9", "UTF-16LE"));
        Phone.write(new File(root, "c1251.txt"), bytes("\u041c\u0438\u0440\n", "windows-1251"));
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
        out.putNextEntry(new java.util.zip.ZipEntry("in.txt"));
        out.write(bytes("\ufeffzipped \u00e9", "UTF-16BE"));
        out.close();
        Phone.write(new File(root, "d.zip"), zip.toByteArray());
        start("a8.txt");
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 8", line(p, 0));
        // The first line starts at offset 3, after the three bytes of the UTF-8 byte order mark.
        assertEquals(3, top(p));
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "FileBrowser");
        openFile(p, "b16.txt");
        waitTop(p, "EditorScreen");
        assertEquals("Hi \u03a9", line(p, 0));
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "FileBrowser");
        openFile(p, "d.zip");
        // Opening the zip shows its entries like a folder, and in.txt is read from inside it.
        openFile(p, "in.txt");
        waitTop(p, "EditorScreen");
        assertEquals("zipped \u00e9", line(p, 0));
        p.press(Phone.SOFT_RIGHT);
        // ".." leads back out of the zip to root1.
        openFile(p, "..");
                openFile(p, "c1251.txt");
        waitTop(p, "EditorScreen");
        key(p, '7', "EncodingForm");
        // The file was read with the wrong encoding. Choosing option 3 must make the Cyrillic text
        // read correctly, and the save-as test shows option 3 writes windows-1251.
        choose(p, "encodingGroup", 3, true);
        p.command("OK");
        waitTop(p, "EditorScreen");
        assertEquals("\u041c\u0438\u0440", line(p, 0));
        p.hold('*');
        waitTop(p, "SaveForm");
        choose(p, "encodingGroup", 5, true);
        p.command("OK");
        // The save is polled on disk until its bytes equal the KOI8-R encoding of the text,
        // because option 5 converts the file.
        p.waitFor("the file in KOI8-R", new Phone.Check() {
            public boolean ok() throws Exception {
                return java.util.Arrays.equals(bytes("\u041c\u0438\u0440\n", "KOI8-R"), disk("c1251.txt"));
            }
        });
        waitTop(p, "EditorScreen");
        // After the conversion the editor still shows the same text.
        assertEquals("\u041c\u0438\u0440", line(p, 0));
    }

    @Test
    public void findsReplacesGoesToAndSaves() throws Exception {
        Phone.write(new File(root, "f.txt"), bytes("alpha beta\ngamma beta\ndelta beta\nbeta end\n", "UTF-8"));
        start("f.txt");
        search(p, "beta", "", "Find");
        // Find moves the view so that it starts at the first match, offset 6.
        assertEquals(6, top(p));
        p.press('9');
        // Key '9' finds the next match at 17.
        assertEquals(17, top(p));
        search(p, "beta", "B", "Replace");
        // Replace acts on the match after the current one, "delta beta" at 22 + 6 = 28, and the
        // line there becomes "B".
        assertEquals(28, top(p));
        assertEquals("B", line(p, 0));
        search(p, "beta", "BETA!", "Replace all");
        // Holding '1' returns to the top of the file, where Replace all has already changed the
        // first line.
        p.hold('1');
        assertEquals("alpha BETA!", line(p, 0));
        save(p);
        assertArrayEquals(bytes("alpha BETA!\ngamma BETA!\ndelta B\nBETA! end\n", "UTF-8"), disk("f.txt"));
        key(p, '0', "GoToForm");
        type(p, "inputField", "3");
        p.command("OK");
        waitTop(p, "EditorScreen");
        assertEquals("delta B", line(p, 0));
    }

    @Test
    public void findsAtStartAndScrollsBackOntoWrappedFirstLine() throws Exception {
        Phone.write(new File(root, "g.txt"), bytes("beta is a first line long enough to wrap\n" + "x\n".repeat(20) + "beta\n", "UTF-8"));
        start("g.txt");
        String first = line(p, 0);
        search(p, "beta", "", "Find");
        // A match at the very start leaves the offset at 0.
        assertEquals(0, top(p));
        p.press(Phone.DOWN);
        p.press(Phone.UP);
        // One step down and one step up must return to offset 0 and to the same text for the first
        // line, even though it wraps.
        assertEquals(0, top(p));
        assertEquals(first, line(p, 0));
    }

    @Test
    public void replaceAllFindsEveryMatch() throws Exception {
        StringBuffer big = new StringBuffer();
        StringBuffer want = new StringBuffer();
        for (int i = 0; i < 3000; i++) {
            big.append("ab-");
            want.append("xyz-");
        }
        Phone.write(new File(root, "r.txt"), bytes("aab abab ab", "UTF-8"));
        Phone.write(new File(root, "s.txt"), bytes(big.toString(), "UTF-8"));
        Phone.write(new File(root, "t.txt"), bytes("\ufeffxaab\u00e9ab", "UTF-16BE"));
        start("r.txt");
        search(p, "ab", "X", "Replace all");
        // "aab abab ab" holds "ab" at 1, 4, 6 and 9, so the form counts 4 and the text becomes "aX
        // XX X".
        assertEquals("4", Phone.call(Phone.field(Phone.field(editor(p), "replaceForm"), "countItem"), "getText"));
        save(p);
        assertArrayEquals(bytes("aX XX X", "UTF-8"), disk("r.txt"));
        search(p, "abc", "Y", "Replace all");
        // A Replace all that finds nothing leaves no undo history.
        assertFalse((Boolean) Phone.call(editor(p), "hasHistory"));
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "FileBrowser");
        openFile(p, "s.txt");
        waitTop(p, "EditorScreen");
        // 3000 matches in 9000 bytes grow the file to 12000 bytes.
        search(p, "ab", "xyz", "Replace all");
        save(p);
        assertArrayEquals(bytes(want.toString(), "UTF-8"), disk("s.txt"));
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "FileBrowser");
        openFile(p, "t.txt");
        waitTop(p, "EditorScreen");
        search(p, "\u00e9AB", "-", "Replace all");
        save(p);
        assertArrayEquals(bytes("\ufeffxaab-", "UTF-16BE"), disk("t.txt"));
    }

    @Test
    public void editsFragmentWithTemplateUndoRedo() throws Exception {
        Phone.write(new File(root, "e.txt"), bytes("one\ntwo\n", "UTF-8"));
        start("e.txt");
        // Key '5' opens the whole text in a text box for editing.
        key(p, '5', "TextBox");
        assertEquals("one\ntwo\n", Phone.call(p.current(), "getString"));
        Phone.call(p.current(), "setString", "new\n");
        p.command("Template");
        waitTop(p, "List");
        // FIRE takes the first entry of the template list, whose HTML lines are added to the text
        // in the box.
        p.press(Phone.FIRE);
        waitTop(p, "TextBox");
        p.command("OK");
        waitTop(p, "EditorScreen");
        assertEquals("new", line(p, 0));
        assertEquals("<html>", line(p, 1));
        // Holding '3' undoes the edit and holding '9' redoes it.
        p.hold('3');
        assertEquals("one", line(p, 0));
        p.hold('9');
        assertEquals("new", line(p, 0));
        save(p);
        assertEquals("new\n<html>\n<head>\n<title></title>\n</head>\n<body>\n</body>\n</html>\n",
                new String(disk("e.txt"), "UTF-8"));
    }

    @Test
    public void savesAsOtherEncodingWithAndWithoutBom() throws Exception {
        String text = "\u0416\u0443\u043a \u00e9\n";
        Phone.write(new File(root, "v.txt"), bytes(text, "UTF-8"));
        start("v.txt");
        p.hold('*');
        waitTop(p, "SaveForm");
        type(p, "pathField", "root1/out/w16.txt");
        choose(p, "encodingGroup", 2, true);
        // Option 2 with the byte order mark box ticked writes UTF-16LE with the mark, and the
        // editor then takes the new file's name.
        choose(p, "bomGroup", 0, true);
        p.command("OK");
        waitTop(p, "EditorScreen");
        assertArrayEquals(bytes("\ufeff" + text, "UTF-16LE"), disk("out/w16.txt"));
        assertEquals("w16.txt", Phone.field(editor(p), "fileName"));
        p.hold('*');
        waitTop(p, "SaveForm");
        type(p, "pathField", "root1/out/w1251.txt");
        choose(p, "encodingGroup", 3, true);
        choose(p, "bomGroup", 0, false);
        p.command("OK");
        waitTop(p, "EditorScreen");
        assertArrayEquals(bytes("\u0416\u0443\u043a  \n", "windows-1251"), disk("out/w1251.txt"));
        assertEquals("\u0416\u0443\u043a  ", line(p, 0));
    }

    @Test
    public void keypadMenuAndExitPrompt() throws Exception {
        Phone.write(new File(root, "k.txt"), bytes("a b c\n", "UTF-8"));
        start("k.txt");
        p.press(Phone.SOFT_LEFT);
        waitTop(p, "KeypadMenu");
        p.hold('9');
        // Holding a key in the keypad menu leaves its press count at 0.
        assertEquals(0, Phone.field(p.get("app.ui.AppContext", "keypadMenu"), "pressCount"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        waitTop(p, "ReplaceForm");
        type(p, "searchField", "b");
        type(p, "replaceField", "B");
        p.command("Replace all");
        waitTop(p, "EditorScreen");
        // With unsaved changes, leaving brings up a prompt. SOFT_RIGHT, DOWN and FIRE pick the
        // entry that returns to the editor without leaving.
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "AlertDialog");
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        waitTop(p, "EditorScreen");
        assertFalse((Boolean) Phone.field(editor(p), "exiting"));
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "AlertDialog");
        // The left soft key saves and leaves, so the file on disk holds the replacement.
        p.press(Phone.SOFT_LEFT);
        waitTop(p, "FileBrowser");
        assertArrayEquals(bytes("a B c\n", "UTF-8"), disk("k.txt"));
    }

    @Test
    public void noteFileOpensSavesAndReopens() throws Exception {
        StringBuffer note = new StringBuffer();
        for (int i = 0; i < 500; i++) {
            note.append((char) ('a' + i % 26));
        }
        byte[] text = bytes(note.toString(), "UTF-16LE");
        // The record is a two-byte little-endian count of UTF-16LE characters, then the text, then
        // one byte: 500 is written as 0xF4, 0x01, and the last byte stays 0.
        byte[] record = new byte[text.length + 3];
        record[0] = (byte) 500;
        record[1] = (byte) (500 >> 8);
        System.arraycopy(text, 0, record, 2, text.length);
        Phone.write(new File(root, "n.note"), record);
        Phone.clearSettings();
        p = Phone.start();
        p.press(Phone.FIRE);
        openFile(p, "n.note");
        waitTop(p, "FileEditBox");
        assertEquals(note.toString(), Phone.call(p.current(), "getString"));
        Phone.call(p.current(), "setString", "h\u00e9");
        p.command("Save");
        waitTop(p, "FileEditBox");
        // The saved record ends with a byte equal to the XOR of all the bytes before it: 2 ^ 0 ^
        // 'h' ^ 0 ^ 0xe9 ^ 0.
        assertArrayEquals(new byte[] {2, 0, 'h', 0, (byte) 0xe9, 0, (byte) (2 ^ 'h' ^ 0xe9)}, disk("n.note"));
        p.command("Back");
        waitTop(p, "FileBrowser");
        openFile(p, "n.note");
        waitTop(p, "FileEditBox");
        assertEquals("h\u00e9", Phone.call(p.current(), "getString"));
        p.command("Clear");
        assertEquals("", Phone.call(p.current(), "getString"));
        new File(root, "n.note").delete();
        new File(root, "n.note").mkdir(); // the note can no longer be written
        p.command("Save");
        waitTop(p, "AlertDialog");
        // The save fails because a directory now has the note's name, and the alert on top carries
        // the message "Error".
        assertEquals("Error", Phone.field(((Vector) Phone.field(p.current(), "screens")).lastElement(), "message"));
    }

    @Test
    public void aFailedSaveShowsTheErrorAndKeepsTheEdits() throws Exception {
        Phone.write(new File(root, "x.txt"), bytes("one two\n", "UTF-8"));
        start("x.txt");
        search(p, "two", "2", "Replace");
        // With the file gone, the save that follows fails.
        new File(root, "x.txt").delete();
        p.press('*');
        p.settle(); // the screens that the save shows have come up
        assertEquals("ErrorLogForm", topName(p));
        p.command("Return");
        waitTop(p, "EditorScreen");
        p.hold('*'); // save as, to the same file
        waitTop(p, "SaveForm");
        p.command("OK");
        // Save as to the same path fails too, and Return leads back to the save form.
        assertEquals("ErrorLogForm", topName(p));
        p.command("Return");
        waitTop(p, "SaveForm");
        p.command("Back");
        waitTop(p, "EditorScreen");
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "AlertDialog");
        p.press(Phone.SOFT_LEFT); // save and leave: the save fails, the editor stays
        p.settle();
        assertEquals("ErrorLogForm", topName(p));
    }
}
