package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** Job 2 (browse) and job 3 (browser menu and key actions), through the running program. */
public class BrowserTest {

    static String names(Phone p) {
        Object browser = p.get("app.ui.AppContext", "browser");
        Vector items = (Vector) Phone.field(browser, "items");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            s.append(i == 0 ? "" : ",").append(Phone.call(items.elementAt(i), "getName"));
        }
        return s.toString();
    }

    /** Waits until the browser is on top and lists these names. */
    static void waitList(final Phone p, final String list) throws Exception {
        try { Thread.sleep(1500); } catch (InterruptedException e) { }
        System.out.println("NAMES " + names(p) + " path " + p.get("app.ui.AppContext", "currentPath"));
        p.waitFor("list " + list, new Phone.Check() {
            public boolean ok() {
                return p.topName().equals("FileBrowser") && names(p).equals(list);
            }
        });
    }

    @Test
    public void browsesFoldersAndGoesUp() throws Exception {
        File root = Phone.root("root1");
        Phone.write(new File(root, "music/b.mp3"), new byte[3]);
        Phone.write(new File(root, "music/a.txt"), new byte[1]);
        new File(root, "music/sub").mkdirs();
        final Phone p = Phone.start();
        assertEquals("root1/,Favorites", names(p));
        p.press(Phone.FIRE);
        waitList(p, "..,music/");
        p.press(Phone.FIRE);
        waitList(p, "..,sub/,a.txt,b.mp3");
        p.press(Phone.SOFT_RIGHT);
        waitList(p, "..,music/");
        assertEquals("music/", p.get("app.ui.AppContext", "selectedName"));
        p.stop();
    }
}
