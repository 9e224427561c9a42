package elnenor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs ElneNor in MicroEmulator without a window, as its Headless launcher does (JSR-75 file system, RMS in files),
 * under a temporary user.home, and lets a test press keys and read the program's state. The MIDlet's classes live
 * in MicroEmulator's own class loader: a new start is a fresh program, and its state is read by reflection.
 */
public final class Phone implements EmulatorContext {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;

    /** The user.home of this JVM's phone: its file roots are home/.microemulator/filesystem/NAME. */
    public static final File home;

    static {
        // createTempFile gives a unique name. Deleting it and making it a directory gives a fresh
        // home, set before any start so the file roots and record stores land under it.
        try {
            home = File.createTempFile("elnenor", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final FontManager fontManager = new J2SEFontManager();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private Object midlet;
    /**
     * One phone runs at a time: startOnly stops the one before.
     */
    private static Phone running;

    /** A file root of the phone (created): the folder a user sees as "NAME/". */
    public static File root(String name) {
        File f = new File(home, ".microemulator/filesystem/" + name);
        f.mkdirs();
        return f;
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** Deletes the kept settings (the record stores), so that the next start is a first start. */
    public static void clearSettings() {
        // The filesystem folder holds the file roots and is kept; everything else under
        // .microemulator is deleted.
        File[] files = new File(home, ".microemulator").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].getName().equals("filesystem")) {
                delete(files[i]);
            }
        }
    }

    /**
     * Children go first, since File.delete does not remove a directory that still has entries.
     */
    public static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet and waits until the splash screen has led to the file browser. */
    public static Phone start() throws Exception {
        Phone phone = startOnly();
        phone.waitFor("the file browser", new Check() {
            public boolean ok() throws Exception {
                return phone.topName().equals("FileBrowser");
            }
        });
        return phone;
    }

    /** Starts the MIDlet and returns at once. */
    public static Phone startOnly() throws Exception {
        if (running != null) {
            running.stop();
        }
        Phone phone = new Phone();
        Common common = new Common(phone);
        // "--rms file" keeps the record stores in files, "--impl" adds the JSR-75 file system, and
        // the last argument is the MIDlet class.
        List args = new ArrayList(Arrays.asList(new String[] {"--rms", "file", "--impl",
                "org.microemu.cldc.file.FileSystem", "elnenor.ElneNor"}));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Kept so that stop and isRunning act only while this program is still the current MIDlet.
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        running = phone;
        return phone;
    }

    /** Ends the program as the phone does (destroyApp), which keeps the settings. */
    public void stop() throws Exception {
        running = null;
        // A later start may have put another MIDlet in place; only this one is destroyed here.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    /** Leaves the program without ending it, as when the phone's battery is pulled: its settings are not saved. */
    public void abandon() {
        running = null;
    }

    public boolean isRunning() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    // ---- keys and commands (delivered on the event thread; wait for their effect with waitFor)

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public void press(int key) {
        // Both events are only queued; settle waits for the event thread to handle them.
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    /** Holds a key: pressed, repeated, released. */
    public void hold(int key) {
        display().keyPressed(key);
        display().keyRepeated(key);
        display().keyRepeated(key);
        display().keyRepeated(key);
        display().keyReleased(key);
        settle();
    }

    public void keyPressed(int key) {
        display().keyPressed(key);
        settle();
    }

    public void keyRepeated(int key) {
        display().keyRepeated(key);
        settle();
    }

    public void keyReleased(int key) {
        display().keyReleased(key);
        settle();
    }

    /** Waits until the event thread has handled what was sent so far. */
    public void settle() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // The lock is held from before callSerially until wait releases it, so the runnable cannot
        // notify before the wait starts. After 5 s, or on an interrupt, this returns without an
        // error.
        synchronized (done) {
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Fires the command with this label on the current lcdui screen (Form, List, TextBox). */
    public void command(String label) {
        Displayable d = display().getCurrent();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Object c = commands.elementAt(i);
            if (((Command) c).getLabel().equals(label)) {
                // Goes through the display as a user's command does; the first command with this
                // label wins.
                display().commandAction((Command) c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    // ---- the program's state

    /** The current lcdui Displayable (ScreenStack for the canvas screens). */
    public Object current() {
        return display().getCurrent();
    }

    /** The top CanvasScreen on the screen stack when the stack is current, otherwise the current Displayable. */
    public Object top() {
        Object d = current();
        if (d != null && d.getClass().getName().equals("app.ui2.ScreenStack")) {
            return call(d, "top");
        }
        return d;
    }

    /**
     * The class name of the top screen, or "LoadingScreen" while the loading screen's thread still lists a folder:
     * that thread puts the browser back on top only after the list is filled (and calls its showNotify after that),
     * so a key sent before the thread ends may reach the loading screen or be dropped by the browser.
     */
    public String topName() {
        // A folder listing comes first: while it runs, the screen on top is not yet the one keys
        // will reach.
        if (loading()) {
            return "LoadingScreen";
        }
        Object t = top();
        return t == null ? "" : t.getClass().getSimpleName();
    }

    /** True while the thread of the program's LoadingScreen (listing a folder for the browser) runs. */
    public boolean loading() {
        Object screen = get("app.ui.AppContext", "loading");
        // The field may still hold a screen whose thread has ended; only a live thread counts as
        // loading.
        Thread t = screen == null ? null : (Thread) field(screen, "loadThread");
        return t != null && t.isAlive();
    }

    public Class type(String name) {
        try {
            // Program classes must come from the MIDlet's class loader; the same name loaded by
            // the test's loader would be a different class.
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e.toString());
        }
    }

    /** A static field of a program class, e.g. get("app.ui.AppContext", "currentPath"). */
    public Object get(String className, String field) {
        return read(type(className), null, field);
    }

    public void set(String className, String field, Object value) {
        try {
            Field f = field(type(className), field);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    /** A field of an object, private ones included. */
    public static Object field(Object obj, String field) {
        return read(obj.getClass(), obj, field);
    }

    private static Object read(Class c, Object obj, String name) {
        try {
            return field(c, name).get(obj);
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // Searches superclasses too; the first match from the object's class upward wins.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** Calls a method by name and argument count, private ones included; a static one when target is a Class. */
    public static Object call(Object target, String method, Object... args) {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Method[] methods = k.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Matches by name and argument count only. When invoke rejects the argument types,
                // the next method of that name is tried.
                if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
                    try {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the invocation so the program's own exception shows as the
                        // cause.
                        throw new AssertionError(e.getCause());
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        throw new AssertionError("no method " + method + "/" + args.length + " on " + c.getName());
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 10 s for the check to hold. */
    public void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Throwable last = null;
        // Polls every 50 ms. An exception from the check counts as not yet; the last one is
        // reported on timeout.
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Throwable t) {
                last = t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (top: " + topName() + ")"
                + (last == null ? "" : ", last error: " + last));
    }

    // ---- EmulatorContext

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources load through the running MIDlet's class, so its class loader finds them.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        // No URL is ever opened; the request is reported as not carried out.
        return false;
    }
}
