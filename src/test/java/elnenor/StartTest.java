/*
 * Drives the program's start in the emulator through the Phone helper and checks the state it
 * leaves behind. The first test reads static fields of the loaded classes after a normal start,
 * and the second ends one run uncleanly so that the next start asks a question. The last two hold
 * '#' or '*' while the splash is still up. Each test clears the settings first or relies on how
 * the previous run ended, so the order of steps inside a test matters.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start, from the MIDlet's startApp through the splash screen to the file browser. */
public class StartTest {

    @Test
    public void splashLoadsEverythingThenShowsTheBrowser() throws Exception {
        // Settings are wiped so this start behaves as a first start with no saved state.
        Phone.clearSettings();
        Phone.root("root1");
        final Phone p = Phone.start();
        // the splash screen was the first screen on the stack
        Object first = ((java.util.Vector) Phone.field(p.current(), "screens")).elementAt(0);
        assertEquals("SplashCanvas", first.getClass().getSimpleName());
        int loaded = ((Integer) p.get("app.ui.AppContext", "loadedCount")).intValue();
        // The load counter must end strictly above its total, not merely reach it.
        assertTrue(loaded > ((Integer) p.get("app.ui.AppContext", "loadTotal")).intValue());
        // Index 1 of the loaded string table reads "Favorites", which shows the texts were read in
        // during the splash.
        assertEquals("Favorites", ((String[]) p.get("app.ui.Strings", "text"))[1]);
        // MicroEmulator's phone is the first key preset
        assertEquals(new Byte((byte) 0), p.get("app.ui.Config", "theme"));
        assertEquals(Integer.valueOf(-6), p.get("app.events.BaseCanvas", "presetA"));
        assertTrue(((String[]) p.get("app.events.TextCodec", "tableKeys")).length > 0);
        p.stop();
        // stop must leave the emulator no longer running before a fresh start is made.
        assertFalse(p.isRunning());
        // a clean exit leads straight to the browser at the next start
        Phone.start().stop();
    }

    @Test
    public void afterAnUncleanEndTheStartAsksWhetherToGoOn() throws Exception {
        // abandon ends the run without the clean exit, so the next start treats the last session
        // as unfinished.
        Phone.start().abandon();
        final Phone p = Phone.startOnly();
        p.waitFor("the question", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("ExitConfirmForm");
            }
        });
        // Answering Yes must lead on to the browser rather than ending the program.
        p.command("Yes");
        p.waitFor("the browser", new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("FileBrowser");
            }
        });
        p.stop();
    }

    @Test
    public void holdingHashOnTheSplashOpensTheMenuOnTheRootList() throws Exception {
        Phone.clearSettings();
        // A one-byte file gives the root a known listing, so the opened list must read exactly
        // ".." and "h.txt".
        Phone.write(new java.io.File(Phone.root("root1"), "h.txt"), new byte[1]);
        Phone p = Phone.startOnly();
        // The key is held while the splash is still loading.
        p.keyRepeated('#');
        BrowserTest.choose(p, "Open");
        BrowserTest.waitList(p, "..,h.txt");
        p.stop();
    }

    @Test
    public void holdingStarOnTheSplashSavesAndExits() throws Exception {
        Phone.clearSettings();
        Phone p = Phone.startOnly();
        p.keyRepeated('*');
        assertFalse(p.isRunning());
        // After the exit the settings directory holds more than one entry, which shows the
        // settings were written before the program stopped.
        assertTrue(new java.io.File(Phone.home, ".microemulator").list().length > 1);
    }
}
