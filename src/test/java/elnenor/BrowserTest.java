/*
 * Drives the running program through the Phone harness to test folder browsing, the context menu
 * and key bindings, reading program state by reflection through Phone.get, Phone.field and
 * Phone.call. Its static helpers are shared by the other test classes: fresh resets the file root
 * and settings, and the wait helpers poll a Phone.Check until the screen, list, field or path
 * matches, so each step waits for the program to reach a state before the next key is pressed.
 */
package elnenor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** Job 2 (browse) and job 3 (browser menu and key actions), through the running program. */
public class BrowserTest {

    /**
     * Joins getName of every browser item with commas, so a list reads like "..,sub/,a.txt";
     * folder names carry a trailing slash.
     */
    static String names(Phone p) {
        Object browser = p.get("app.ui.AppContext", "browser");
        Vector items = (Vector) Phone.field(browser, "items");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            s.append(i == 0 ? "" : ",").append(Phone.call(items.elementAt(i), "getName"));
        }
        return s.toString();
    }

    /** An empty file root and no kept settings. */
    static File fresh() {
        // The root is looked up again after deletion and returned for the caller to fill with test
        // files.
        Phone.delete(Phone.root("root1"));
        Phone.clearSettings();
        return Phone.root("root1");
    }

    /** Waits until the browser is on top and lists these names. */
    static void waitList(final Phone p, final String list) throws Exception {
        p.waitFor("list " + list, new Phone.Check() {
            public boolean ok() {
                // Both conditions are needed: a matching list while another screen is on top would
                // let the next key go to the wrong screen.
                return p.topName().equals("FileBrowser") && names(p).equals(list);
            }
        });
    }

    @Test
    public void browsesFoldersAndGoesUp() throws Exception {
        File root = fresh();
        Phone.write(new File(root, "music/b.mp3"), new byte[3]);
        Phone.write(new File(root, "music/a.txt"), new byte[1]);
        new File(root, "music/sub").mkdirs();
        final Phone p = Phone.start();
        assertEquals("root1/,Favorites", names(p));
        p.press(Phone.FIRE);
        waitList(p, "..,music/");
        p.press(Phone.FIRE);
        waitList(p, "..,sub/,a.txt,b.mp3");
        // Going up must select the folder just left.
        p.press(Phone.SOFT_RIGHT);
        waitList(p, "..,music/");
        assertEquals("music/", p.get("app.ui.AppContext", "selectedName"));
        p.stop();
    }

    /** Chooses an action of the open menu by its label. */
    static void choose(final Phone p, String label) throws Exception {
        // Finds the label by mapping each of the menu's first count action ids through the Strings
        // text table, then presses DOWN once per earlier entry and FIRE. This relies on the menu
        // opening with its first entry highlighted; a label not present throws AssertionError.
        waitTop(p, "MainMenu");
        Object menu = p.top();
        int[] actions = (int[]) Phone.field(menu, "actions");
        String[] text = (String[]) p.get("app.ui.Strings", "text");
        int count = ((Integer) Phone.field(menu, "count")).intValue();
        for (int i = 0; i < count; i++) {
            if (text[actions[i]].equals(label)) {
                for (int j = 0; j < i; j++) {
                    p.press(Phone.DOWN);
                }
                p.press(Phone.FIRE);
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    static void waitTop(final Phone p, final String name) throws Exception {
        p.waitFor(name, new Phone.Check() {
            public boolean ok() {
                return p.topName().equals(name);
            }
        });
    }

    /** Waits until a field of an object has this value. */
    static void waitField(final Phone p, final Object obj, final String field, final Object value) throws Exception {
        p.waitFor(field + " = " + value, new Phone.Check() {
            public boolean ok() {
                return value.equals(Phone.field(obj, field));
            }
        });
    }

    static void waitPath(final Phone p, final String path) throws Exception {
        p.waitFor("path " + path, new Phone.Check() {
            public boolean ok() {
                // Also requires loading to be over, so a path set before its listing finishes does
                // not count.
                return path.equals(p.get("app.ui.AppContext", "currentPath")) && !p.loading();
            }
        });
    }

    /** The pane of the menu that the left soft key opens. */
    static int pane(Phone p) throws Exception {
        // Opens the menu, reads the pane it chose for the current selection, then closes it and
        // waits for the browser so later keys reach it.
        p.press(Phone.SOFT_LEFT);
        waitTop(p, "MainMenu");
        int pane = ((Integer) Phone.field(p.top(), "pane")).intValue();
        p.press(Phone.SOFT_RIGHT);
        waitTop(p, "FileBrowser");
        return pane;
    }

    @Test
    public void menuPaneFollowsTheContext() throws Exception {
        File root = fresh();
        Phone.write(new File(root, "d/f.txt"), new byte[1]);
        Phone.write(new File(root, "d/x.zip"), ArchiveTest.zip(new String[] {"e.txt"}, new String[] {"e"}));
        new File(root, "d/s").mkdirs();
        final Phone p = Phone.start();
        // Panes seen per context: 0 at the root list, 2 with a folder selected, 1 with a file, 3
        // with "..", 5 inside an archive and 6 in the buffer view.
        assertEquals(0, pane(p));
        p.press(Phone.FIRE);
        waitList(p, "..,d/");
        p.press(Phone.FIRE);
        waitList(p, "..,s/,f.txt,x.zip");
        assertEquals(2, pane(p));
        p.press(Phone.DOWN);
        assertEquals(1, pane(p));
        p.press(Phone.UP);
        p.press(Phone.UP);
        assertEquals(3, pane(p));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        waitList(p, "..,e.txt");
        assertEquals(5, pane(p));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        waitList(p, "..,s/,f.txt,x.zip");
        // Leaving the archive reselects x.zip, so one UP lands on f.txt, which is buffered and
        // then shown alone in the buffer view.
        p.press(Phone.UP);
        p.press(Phone.SOFT_LEFT);
        choose(p, "Add to buffer");
        p.press(Phone.SOFT_LEFT);
        choose(p, "Buffer");
        waitList(p, "..,f.txt");
        assertEquals(6, pane(p));
        p.press(Phone.SOFT_RIGHT);
        waitList(p, "..,s/,f.txt,x.zip");
        assertEquals("f.txt", p.get("app.ui.AppContext", "selectedName"));
        p.stop();
    }

    @Test
    public void keysRunTheirBoundActions() throws Exception {
        File root = fresh();
        Phone.write(new File(root, "k/a.txt"), new byte[1]);
        Phone.write(new File(root, "k/b.txt"), new byte[1]);
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        waitList(p, "..,k/");
        p.press(Phone.FIRE);
        waitList(p, "..,a.txt,b.txt");
        Object browser = p.get("app.ui.AppContext", "browser");
        // '#' toggles full screen, and each '*' raises markCount by one; after '0' markCount reads
        // -1 while JarReader.size reports two entries.
        p.press('#');
        waitField(p, browser, "fullScreen", Boolean.TRUE);
        p.press('#');
        waitField(p, browser, "fullScreen", Boolean.FALSE);
        p.press('*');
        waitField(p, browser, "markCount", new Integer(1));
        p.press('*');
        waitField(p, browser, "markCount", new Integer(2));
        p.press('0');
        waitField(p, browser, "markCount", new Integer(-1));
        assertEquals(2, ((Integer) Phone.call(p.type("app.ui.JarReader"), "size")).intValue());
        // Key 3 bound to Buffer, pressed again in the buffer: Back still leads to the folder.
        ((int[]) p.get("app.ui.KeyBindingCanvas", "keyCodes"))[16] = 81;
        p.press('3');
        waitPath(p, "buf:/");
        p.press('3');
        waitPath(p, "buf:/");
        p.press(Phone.SOFT_RIGHT);
        waitPath(p, "root1/k/");
        // The list holds "..", a.txt and b.txt at indexes 0 to 2; LEFT lands on index 1, and two
        // DOWN presses from there wrap round to index 0.
        p.press(Phone.LEFT);
        waitField(p, browser, "selectedIndex", new Integer(1));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        waitField(p, browser, "selectedIndex", new Integer(0));
        // Holding '*' opens the key binding screen instead of marking.
        p.hold('*');
        waitTop(p, "KeyBindingCanvas");
        p.press(Phone.SOFT_RIGHT);
        waitList(p, "..,a.txt,b.txt");
        p.press(Phone.SOFT_RIGHT);
        waitList(p, "..,k/");
        p.press(Phone.SOFT_RIGHT);
        waitList(p, "root1/,Favorites");
        // Back at the root list exits; the harness cannot settle on a destroyed MIDlet, so the key goes from a thread.
        Thread exit = new Thread() {
            public void run() {
                p.press(Phone.SOFT_RIGHT);
            }
        };
        // A daemon thread, so a press that never returns cannot keep the JVM alive; the test ends
        // once exitMode reads 1 and never calls stop.
        exit.setDaemon(true);
        exit.start();
        p.waitFor("the exit", new Phone.Check() {
            public boolean ok() {
                return new Integer(1).equals(p.get("app.ui.Config", "exitMode"));
            }
        });
    }

    @Test
    public void menuActionsOpenTheirScreens() throws Exception {
        File root = fresh();
        Phone.write(new File(root, "t/f.txt"), "abc".getBytes());
        final Phone p = Phone.start();
        p.press(Phone.FIRE);
        waitList(p, "..,t/");
        p.press(Phone.FIRE);
        waitList(p, "..,f.txt");
        String[] labels = {"Checksum", "Search", "Pack", "Settings", "Error log", "Keys"};
        String[] screens = {"ChecksumForm", "FileSearchForm", "ExportForm", "SettingsForm", "ErrorLogForm", "KeyBindingCanvas"};
        Object browser = p.get("app.ui.AppContext", "browser");
        // Each label must open its screen; showing the browser again through the navigator returns
        // without Back, so every round starts from the file list.
        for (int i = 0; i < labels.length; i++) {
            p.press(Phone.SOFT_LEFT);
            choose(p, labels[i]);
            waitTop(p, screens[i]);
            Phone.call(p.get("app.ui.AppContext", "navigator"), "show", browser);
            waitTop(p, "FileBrowser");
        }
        // None of the six screens may change rootPath, which stays at the folder being browsed.
        assertEquals("root1/t/", p.get("app.ui.AppContext", "rootPath"));
        p.stop();
    }
}
