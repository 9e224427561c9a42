package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The buffer ("buf:/"): full paths gathered by "add to buffer" and by the search, folders
 * ending with '/'; they feed pack and batch rename. Also runs background tasks behind a
 * progress dialog.
 */
public final class JarReader implements Runnable, CommandListener {
    /** The buffered paths, oldest first. */
    public static Vector history = new Vector();
    private static Hashtable flagged = new Hashtable();

    private BackgroundTask task;

    private JarReader(BackgroundTask task) {
        this.task = task;
    }

    public static Enumeration entries() {
        return history.elements();
    }

    public static int size() {
        return history.size();
    }

    public static boolean isFlagged(String path) {
        return flagged.containsKey(path);
    }

    /** Adds a path to the buffer, once; flag marks it in the buffer view. */
    public static void load(String path, boolean flag) {
        if (!history.contains(path)) {
            history.addElement(path);
        }
        if (flag) {
            flagged.put(path, path);
        } else {
            flagged.remove(path);
        }
    }

    /** Drops the path added last (the one a cancelled form buffered for itself). */
    public static void pop() {
        if (history.size() > 0) {
            flagged.remove(history.lastElement());
            history.removeElementAt(history.size() - 1);
        }
    }

    /** Starts a pack or extract job; a pack job has taken the buffered paths along, so the buffer empties. */
    public static void push(Job job) {
        if (job.packing()) {
            history.removeAllElements();
            flagged.clear();
        }
        open(job);
    }

    /** Runs the task in its own thread while a dialog shows its progress; Cancel stops it.
     *  At the end the task's log (or "done") is shown. */
    public static void open(BackgroundTask task) {
        AlertDialog dialog = new AlertDialog(Strings.text[63], "", null, null);
        dialog.setGaugeVisible(true);
        dialog.addCommand(new Command(Strings.text[41], Command.CANCEL, 1));
        JarReader runner = new JarReader(task);
        dialog.setCommandListener(runner);
        task.setListener(dialog);
        AppContext.navigator.show(dialog);
        new Thread(runner).start();
    }

    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            task.appendError(e);
        }
        AppContext.navigator.show(new MessageAlert(task.getLog()));
    }

    public void commandAction(Command command, Displayable displayable) {
        task.stop();
    }
}
