/*
 * Tests of the settings jobs that drive a headless Phone by keys and commands, set form items by
 * reflection, and read the program's static state back through Phone. Each test begins with
 * BrowserTest.fresh, fills the root it returns where needed, and starts the program. Most tests
 * stop the program and start it again to show that a choice survives destroyApp. Forms are found
 * by the top screen's class name only after waitTop has seen it, so field reads do not race the
 * event thread.
 */
package elnenor;

import static elnenor.BrowserTest.choose;
import static elnenor.BrowserTest.fresh;
import static elnenor.BrowserTest.waitList;
import static elnenor.BrowserTest.waitTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 4, 5, 21-24: key bindings, favourites, settings, colour scheme file, key layout, error log. */
public class SettingsTest {

    /**
     * Waiting first matters because the key or command that opens a form is handled on the event
     * thread, and top() read too early returns the screen before it.
     */
    static Object form(Phone p, String name) throws Exception {
        waitTop(p, name);
        return p.top();
    }

    /**
     * Reads the form's private field by name; the field must hold a ChoiceGroup or the cast
     * throws.
     */
    static ChoiceGroup group(Object form, String name) {
        return (ChoiceGroup) Phone.field(form, name);
    }

    /**
     * Under MIDP a value set by the application does not call any ItemStateListener, so the form
     * sees the text only when it reads the field itself, for instance on OK.
     */
    static void text(Object form, String name, String value) {
        ((TextField) Phone.field(form, name)).setString(value);
    }

    /**
     * Unboxes the static Integer of the named Palette slot, which the tests compare with 0xRRGGBB
     * values.
     */
    static int color(Phone p, String slot) {
        return ((Integer) p.get("app.ui.Palette", slot)).intValue();
    }

    /**
     * Returns the same phone so the call can wrap a start, as in settings(Phone.start()).
     */
    static Phone settings(Phone p) throws Exception {
        p.press(Phone.SOFT_LEFT);
        choose(p, "Settings");
        waitTop(p, "SettingsForm");
        return p;
    }

    @Test
    public void settingsShowAtOnceAndAreKeptAcrossStarts() throws Exception {
        // Sizes of 1, 3 and 2 bytes make the size order differ from the name order: by name a, b,
        // c; by size reversed a.txt (3), c.dat (2), b.txt (1).
        File root = fresh();
        Phone.write(new File(root, "b.txt"), new byte[1]);
        Phone.write(new File(root, "a.txt"), new byte[3]);
        Phone.write(new File(root, "c.dat"), new byte[2]);
        Phone p = Phone.start();
        p.press(Phone.FIRE);
        waitList(p, "..,a.txt,b.txt,c.dat");
        Object f = settings(p).top();
        group(f, "difficultyGroup").setSelectedIndex(3, true); // sort by size
        group(f, "soundGroup").setSelectedIndex(0, true); // reverse
        group(f, "modeGroup").setSelectedIndex(3, true); // clock in the title bar
        group(f, "sizeGroup").setSelectedIndex(1, true); // built-in palette "Graphite"
        text(f, "widthField", ""); // a cleared margin
        // OK applies every choice at once: the list is re-sorted and the Graphite foreground
        // 0xE0E0E0 is in Palette before any restart.
        p.command("OK");
        waitList(p, "..,a.txt,c.dat,b.txt");
        assertEquals(0xE0E0E0, color(p, "fore"));
        // stop runs destroyApp, which keeps the settings, so the second start must show the same
        // sort, palette and clock.
        p.stop();
        p = Phone.start();
        assertEquals(0xE0E0E0, color(p, "fore"));
        assertEquals(Boolean.TRUE, p.get("app.ui.Config", "showClock"));
        p.press(Phone.FIRE);
        waitList(p, "..,a.txt,c.dat,b.txt");
        f = settings(p).top();
        assertEquals(3, group(f, "difficultyGroup").getSelectedIndex());
        assertEquals("Graphite", group(f, "sizeGroup").getString(group(f, "sizeGroup").getSelectedIndex()));
        // Cancel must return to the browser without changing the settings.
        p.command("Cancel");
        waitTop(p, "FileBrowser");
        p.stop();
    }

    @Test
    public void aCustomSchemeSavedToAFileComesBackWhenOpened() throws Exception {
        fresh();
        Phone p = settings(Phone.start());
        Object f = p.top();
        ChoiceGroup palettes = group(f, "sizeGroup");
        // setSelectedIndex calls no listener, so the next line calls the form's itemStateChanged
        // itself to make the form open the colour editor.
        palettes.setSelectedIndex(palettes.size() - 1, true); // "Custom" opens the colour editor
        Phone.call(f, "itemStateChanged", palettes);
        Object colors = form(p, "ColorSchemeForm");
        text(colors, "foreColor", "123456");
        text(colors, "back1Color", "ABCDEF");
        // extrasForm is a second form held in a field of the colour form.
        group(Phone.field(colors, "extrasForm"), "modeChoice").setSelectedIndex(1, true); // simple graphics on
        p.command("Save");
        text(form(p, "SaveSchemeForm"), "pathField", "root1/my.mcs");
        p.command("OK");
        waitTop(p, "ColorSchemeForm");
        // A file longer than 40 bytes shows the scheme was written, and Config.paletteFile keeps
        // the typed path with its root.
        assertTrue(new File(Phone.root("root1"), "my.mcs").length() > 40);
        assertEquals("root1/my.mcs", p.get("app.ui.Config", "paletteFile"));
        p.command("OK");
        waitTop(p, "SettingsForm");
        assertEquals("From file", palettes.getString(palettes.getSelectedIndex()));
        p.command("OK");
        waitTop(p, "FileBrowser");
        // The palette taken from a file is stored as -2 in Config.paletteIndex and listed as From
        // file.
        assertEquals(Integer.valueOf(-2), p.get("app.ui.Config", "paletteIndex"));
        assertEquals(0xABCDEF, color(p, "back1"));
        // another palette, then the file opened from the browser (type 12) brings the scheme back
        Phone.call(p.type("app.ui.Palette"), "select", Integer.valueOf(0));
        p.set("app.ui.Config", "simpleMode", Boolean.FALSE);
        p.press(Phone.FIRE);
        waitList(p, "..,my.mcs");
        p.press(Phone.FIRE);
        // waitFor polls because opening the file is handled on the event thread after the key call
        // returns.
        p.waitFor("the scheme's colours", () -> color(p, "fore") == 0x123456);
        assertEquals(0xABCDEF, color(p, "back1"));
        assertEquals(Boolean.TRUE, p.get("app.ui.Config", "simpleMode"));
        p.stop();
    }

    /**
     * Builds a colour scheme file: the magic as one byte per character, ten ints where slot i
     * holds 0x010101 * (i + 1) (0x010101 to 0x0A0A0A), a short count of entries, then the entries.
     * With entries it writes two: tag 1 with an int length and a 4 x 3 PNG, and tag 4 with a
     * boolean true.
     */
    static byte[] scheme(String magic, boolean withEntries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic);
        for (int i = 0; i < 10; i++) {
            out.writeInt(0x010101 * (i + 1));
        }
        if (withEntries) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, 1), "png", png);
            out.writeShort(2);
            out.writeByte(1);
            out.writeInt(png.size());
            out.write(png.toByteArray());
            out.writeByte(4);
            out.writeBoolean(true);
        } else {
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    @Test
    public void schemeFileEntriesApplyAndOtherFilesAreRefused() throws Exception {
        File root = fresh();
        Phone.write(new File(root, "a.mcs"), scheme("MCS", true));
        Phone.write(new File(root, "b.mcs"), scheme("XYZ", false));
        Phone p = Phone.start();
        p.press(Phone.FIRE);
        waitList(p, "..,a.mcs,b.mcs");
        // DOWN moves to b.mcs, whose XYZ magic is refused, leaving fore at white 0xFFFFFF.
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // not a scheme: the colours stay
        assertEquals(0xFFFFFF, color(p, "fore"));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        // selBack2 0x0A0A0A is the tenth int of the file (0x010101 * 10) and fore 0x010101 the
        // first; the two entries show up as outlineSelection and a splash image.
        p.waitFor("the scheme", () -> color(p, "selBack2") == 0x0A0A0A);
        assertEquals(0x010101, color(p, "fore"));
        assertEquals(Boolean.TRUE, p.get("app.ui.Config", "outlineSelection"));
        assertNotNull(p.get("app.ui.UiStyle", "splashImage"));
        p.stop();
    }

    @Test
    public void aReboundKeyRunsItsNewActionAlsoAfterARestart() throws Exception {
        fresh();
        Phone p = Phone.start();
        p.hold('*');
        Object keys = form(p, "KeyBindingCanvas");
        // Sixteen DOWN presses from row 0 land on row 16.
        for (int i = 0; i < 16; i++) { // row 16 = key '3', unbound
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        choose(p, "Full screen");
        waitTop(p, "KeyBindingCanvas");
        // keyCodes is static in KeyBindingCanvas, and a scrollTop above 0 shows the list scrolled
        // to keep row 16 in view.
        assertEquals(148, ((int[]) p.get("app.ui.KeyBindingCanvas", "keyCodes"))[16]);
        assertTrue(((Integer) Phone.field(keys, "scrollTop")).intValue() > 0);
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "FileBrowser");
        Object browser = p.top();
        p.press(Phone.DOWN); // (the browser drops the first digit after the held '*' was released elsewhere)
        p.press('3');
        p.waitFor("full screen", () -> Phone.field(browser, "fullScreen").equals(Boolean.TRUE));
        p.stop();
        // The binding now comes from the kept settings, and this browser never saw the held '*',
        // so '3' works with no DOWN first.
        Phone q = Phone.start();
        Object browser2 = q.top();
        q.press('3');
        q.waitFor("full screen", () -> Phone.field(browser2, "fullScreen").equals(Boolean.TRUE));
        q.stop();
    }

    @Test
    public void aFavouriteFolderIsListedKeptAndRemoved() throws Exception {
        File root = fresh();
        new File(root, "docs").mkdirs();
        Phone p = Phone.start();
        p.press(Phone.FIRE);
        waitList(p, "..,docs/");
        p.press(Phone.SOFT_LEFT);
        choose(p, "Add to favourites");
        p.stop();
        p = Phone.start();
        // After the restart the favourite is reached by DOWN and FIRE; once it is removed, the
        // same keys list only "..".
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        waitList(p, "..,docs/");
        p.press(Phone.SOFT_LEFT);
        choose(p, "Remove from favourites");
        waitList(p, "..");
        p.stop();
        p = Phone.start();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        waitList(p, "..");
        p.stop();
    }

    @Test
    public void theKeyLayoutFormStoresItsChoiceAndExits() throws Exception {
        fresh();
        Phone p = Phone.start();
        p.press(Phone.SOFT_LEFT);
        choose(p, "Key layout");
        Object f = form(p, "ThemeForm");
        // Index 0 is the layout of a first start.
        assertEquals(0, group(f, "themeGroup").getSelectedIndex());
        group(f, "themeGroup").setSelectedIndex(1, true); // Motorola
        p.command("Apply and exit");
        assertFalse(p.isRunning());
        // startOnly returns at once, and the test waits on BaseCanvas.downKey itself; Config.theme
        // then holds the chosen index 1 as a byte.
        Phone q = Phone.startOnly();
        q.waitFor("the Motorola keys", () -> Integer.valueOf(-6).equals(q.get("app.events.BaseCanvas", "downKey")));
        assertEquals(Byte.valueOf((byte) 1), q.get("app.ui.Config", "theme"));
        q.stop();
        // Deleting the record stores makes the next test's start a first start with the default
        // key layout.
        Phone.clearSettings();
    }

    @Test
    public void answeringNoToTheExitQuestionExitsCleanly() throws Exception {
        fresh();
        // abandon skips destroyApp, so the next start shows ExitConfirmForm instead of the
        // browser; start() would wait for the browser, hence startOnly.
        Phone.start().abandon();
        Phone p = Phone.startOnly();
        form(p, "ExitConfirmForm");
        p.command("No");
        assertFalse(p.isRunning());
        // start() would time out here if the exit question came back.
        Phone.start().stop(); // the clean exit leads straight to the browser
    }

    @Test
    public void anErrorShowsInTheLogAndReturnGoesBack() throws Exception {
        fresh();
        Phone p = settings(Phone.start());
        Object f = p.top();
        ChoiceGroup palettes = group(f, "sizeGroup");
        palettes.setSelectedIndex(palettes.size() - 1, true);
        Phone.call(f, "itemStateChanged", palettes);
        form(p, "ColorSchemeForm");
        p.command("Save");
        // A root that does not exist makes the save fail, which opens ErrorLogForm.
        text(form(p, "SaveSchemeForm"), "pathField", "nosuchroot/x.mcs");
        p.command("OK");
        Object log = form(p, "ErrorLogForm");
        assertTrue(Phone.call(Phone.field(log, "logText"), "getText").toString().startsWith("78: "));
        // Return must lead back to the save form.
        p.command("Return");
        waitTop(p, "SaveSchemeForm");
        p.stop();
    }
}
