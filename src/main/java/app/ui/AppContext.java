package app.ui;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;

import app.events.BaseCanvas;
import app.events.TextCodec;
import app.ui2.CanvasScreen;
import app.ui2.MainMenu;
import app.ui2.ScreenNavigator;

/**
 * The application's one controller: starts it, holds its screens and its state.
 */
public final class AppContext implements Runnable {

    /**
     * All state is static. The constructor only records the host, and each new instance replaces
     * it.
     */
    public static PlatformHost midlet;
    public static ScreenNavigator navigator;
    public static FileBrowser browser;
    public static EditorScreen editor;
    public static KeypadMenu keypadMenu;
    public static PlayerCanvas audioPlayer;
    public static MediaCanvas videoPlayer;
    public static LoadingScreen loading;
    public static MainMenu menu;
    public static ImageViewer imageViewer;
    public static SensorReader input;
    public static ErrorLogForm errorLog;
    public static Vibrator vibrator;

    /** The folder shown in the browser: null or "" for the root list, "fav:/", "buf:/" or a path ending in '/'. */
    public static String currentPath;
    public static String selectedName;
    /** The folder a search starts from. */
    public static String rootPath;

    public static int loadedCount;
    public static int loadTotal = 6;
    private static Thread loader;

    private static final Random random = new Random();

    public AppContext(PlatformHost host) {
        midlet = host;
    }

    public void start() {
        // Runs once: a second call finds the navigator already made and returns.
        if (navigator != null) {
            return;
        }
        Display display = midlet.getDisplay();
        navigator = new ScreenNavigator(display);
        AlertDialog.setDisplay(display);
        Config.load();
        Layout.setMargins(Config.marginWidth, Config.marginHeight);
        errorLog = new ErrorLogForm();
        try {
            Strings.load(Config.language);
        } catch (Exception e) {
            // Falls back to the first listed language. If that fails too, start aborts with a
            // RuntimeException.
            try {
                Strings.load(Strings.languageCodes[0]);
            } catch (Exception e2) {
                throw new RuntimeException(e2.toString());
            }
        }
        // Tries the stored theme first, then selectPreset(-1); a negative result means no preset.
        int preset = BaseCanvas.selectPreset(Config.theme);
        if (preset < 0) {
            preset = BaseCanvas.selectPreset(-1);
        }
        if (preset < 0) {
            // keys of an unknown phone: the user picks the key layout, which applies at the next start
            navigator.show(new ThemeForm());
            return;
        }
        // Config.theme is a byte, so the preset found is stored as one.
        Config.theme = (byte) preset;
        navigator.show(new SplashCanvas());
        // Loading runs on its own thread after the splash screen is shown; launch waits for it
        // with join.
        loader = new Thread(this);
        loader.start();
    }

    // Loads the tables and creates the screens while the splash screen shows the progress;
    // loadedCount passes loadTotal when all is loaded.
    public void run() {
        try {
            TextCodec.loadTables();
        } catch (Exception e) {
            // A failure to load the tables is reported under code 11, and loading goes on.
            reportError(11, e);
        }
        loadedCount++;
        EditorScreen.loadTemplates();
        loadedCount++;
        loading = new LoadingScreen();
        browser = new FileBrowser();
        menu = new MainMenu();
        imageViewer = new ImageViewer();
        loadedCount++;
        editor = new EditorScreen();
        keypadMenu = new KeypadMenu();
        loadedCount++;
        UiStyle.setScreenSize(CanvasScreen.getScreenStack().getWidth(), CanvasScreen.getScreenStack().getHeight());
        input = SensorReader.open();
        audioPlayer = new PlayerCanvas();
        loadedCount++;
        videoPlayer = new MediaCanvas();
        loadedCount++;
        // This second step takes loadedCount to 7, one past loadTotal, which marks the end of
        // loading.
        loadedCount++;
    }

    // Leaves the splash screen: the browser, or first the question whether to go on after an unclean exit.
    public static void launch() {
        awaitLoading();
        // Only release sets exitMode to 1, so 0 here means the last run never reached it. On a
        // first start the default of 1 counts as clean.
        boolean unclean = Config.exitMode == 0;
        // until a clean exit, the next start takes this run for one that did not end properly
        Config.exitMode = 0;
        Config.save();
        if (unclean) {
            navigator.show(new ExitConfirmForm());
        } else {
            LoadingScreen.showLoading();
        }
    }

    // Waits until the loader has made the screens.
    static void awaitLoading() {
        try {
            // If interrupted, launch goes on without waiting any longer.
            loader.join();
        } catch (InterruptedException e) {
        }
    }

    public static void release() {
        Config.exitMode = 1;
        Config.save();
    }

    public static void reportError(int code, Throwable e) {
        errorLog.appendError(code + ": " + e);
    }

    public static String clockText() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        // Hours are not padded, but minutes are: 9:05 gives "9:05" and 14:30 gives "14:30".
        return now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
    }

    // A random index in [min, max], other than current where there is a choice.
    public static int randomIndex(int min, int max, int current) {
        if (max <= min) {
            return min;
        }
        // Draws from max - min values and shifts those at or above current up by one. With min 0,
        // max 4 and current 2, the result is 0, 1, 3 or 4. If current lies outside the range, one
        // end of the range can never be drawn.
        int i = min + random.nextInt(max - min);
        return i >= current ? i + 1 : i;
    }
}
