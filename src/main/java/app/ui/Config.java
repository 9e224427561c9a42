/*
 * Keeps the application's settings as static fields with their defaults, plus a favourites list
 * and per-path reading positions, and stores them all as one record of a record store. save()
 * builds the record in memory in a fixed order: scalar fields, band levels, favourites, positions,
 * KeyBindingCanvas.keyCodes, then whatever Palette.write adds. load() reads the record back into
 * the same fields in the same order. The two sequences must stay in step, because a field added,
 * moved or retyped in only one of them shifts every later read onto the wrong bytes.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The settings, kept in the record store "ElneNor" across starts.
 */
public final class Config {

    /**
     * Name of the record store. load() opens it with create false, so it never makes one, while
     * save() opens it with create true.
     */
    private static final String STORE = "ElneNor";

    // Browser
    public static int sortMode = 1;
    public static boolean sortReverse;
    public static boolean sortIgnoreCase = true;
    public static boolean fileFilter;
    public static boolean showClock;
    public static boolean centerStatus;
    public static boolean openUnknownAsText;
    public static boolean readAttributes = true;
    public static boolean outlineSelection;
    public static boolean simpleMode;
    public static boolean soundEnabled;
    public static boolean swapSoftKeys;
    public static boolean vibration;

    // Text editor
    public static boolean expandTabs;
    public static boolean showLineEnd;
    public static boolean showCarriageReturn;
    public static boolean pageScroll;
    public static boolean rightAlignTitle;
    public static boolean writeBom;
    public static int fontFace;
    public static int fontSize;
    public static int fontStyle;
    public static int lastCharset = -1;

    // Players
    public static boolean muted;
    public static boolean shuffle;
    public static boolean showBar = true;
    public static boolean splitLines;
    public static boolean preallocate;
    public static int volume = 50;
    public static int visualMode = 1;
    /**
     * Maps an Integer band to an Integer level; saved as a count followed by one key-value pair of
     * ints per entry.
     */
    public static Hashtable bandLevels = new Hashtable();
    public static String cacheName = "root1/cache.wav";

    // Look and start
    public static String language = "en";
    public static int paletteIndex;
    public static String paletteFile = "root1/scheme.mcs";
    public static int marginWidth;
    public static int marginHeight;
    /**
     * Stored as a single byte through writeByte and readByte, so only its low 8 bits survive a
     * save.
     */
    public static byte theme = -1;
    public static int exitMode = 1;

    /**
     * Paths in the order they were added, with no duplicates as long as they come through
     * addFavorite.
     */
    private static Vector favoriteList = new Vector();
    /**
     * Maps a path to its Integer reading position; savePosition on a path already present replaces
     * the old value.
     */
    private static Hashtable positions = new Hashtable();

    public static Enumeration favorites() {
        return favoriteList.elements();
    }

    public static void addFavorite(String path) {
        // contains compares with equals, so adding the same path string twice keeps it once.
        if (!favoriteList.contains(path)) {
            favoriteList.addElement(path);
        }
    }

    public static void removeFavorite(String path) {
        favoriteList.removeElement(path);
    }

    // Reading position of a text file, 0 when none was kept.
    public static int savedPosition(String path) {
        Integer pos = (Integer) positions.get(path);
        return pos == null ? 0 : pos.intValue();
    }

    public static void savePosition(String path, int position) {
        positions.put(path, new Integer(position));
    }

    public static void load() {
        try {
            // Without a stored record, opening throws and the catch below leaves every field at
            // its default, which is what happens on the first start.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            try {
                // Reads record 1, the record that save() adds to a new store or overwrites later.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                sortMode = in.readInt();
                sortReverse = in.readBoolean();
                sortIgnoreCase = in.readBoolean();
                fileFilter = in.readBoolean();
                showClock = in.readBoolean();
                centerStatus = in.readBoolean();
                openUnknownAsText = in.readBoolean();
                readAttributes = in.readBoolean();
                outlineSelection = in.readBoolean();
                simpleMode = in.readBoolean();
                soundEnabled = in.readBoolean();
                swapSoftKeys = in.readBoolean();
                vibration = in.readBoolean();
                expandTabs = in.readBoolean();
                showLineEnd = in.readBoolean();
                showCarriageReturn = in.readBoolean();
                pageScroll = in.readBoolean();
                rightAlignTitle = in.readBoolean();
                writeBom = in.readBoolean();
                fontFace = in.readInt();
                fontSize = in.readInt();
                fontStyle = in.readInt();
                lastCharset = in.readInt();
                muted = in.readBoolean();
                shuffle = in.readBoolean();
                showBar = in.readBoolean();
                splitLines = in.readBoolean();
                preallocate = in.readBoolean();
                volume = in.readInt();
                visualMode = in.readInt();
                cacheName = in.readUTF();
                language = in.readUTF();
                paletteIndex = in.readInt();
                paletteFile = in.readUTF();
                marginWidth = in.readInt();
                marginHeight = in.readInt();
                theme = in.readByte();
                exitMode = in.readInt();
                // Loaded entries are added to what the three collections already hold; the
                // collections are not cleared first.
                for (int n = in.readInt(); n > 0; n--) {
                    bandLevels.put(new Integer(in.readInt()), new Integer(in.readInt()));
                }
                for (int n = in.readInt(); n > 0; n--) {
                    favoriteList.addElement(in.readUTF());
                }
                for (int n = in.readInt(); n > 0; n--) {
                    positions.put(in.readUTF(), new Integer(in.readInt()));
                }
                // A count followed by that many ints. Because save() writes 0 for null codes, a
                // null array comes back as an empty array.
                int[] codes = new int[in.readInt()];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = in.readInt();
                }
                // Assigned only after every code is read, so a record that ends inside the list
                // leaves the current key codes unchanged.
                KeyBindingCanvas.keyCodes = codes;
                // Reads the remainder of the record, so it must consume exactly what Palette.write
                // produced in save().
                Palette.read(in);
            } finally {
                // The store is closed even when a read throws partway, before the catch below
                // runs.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // no stored settings yet, or a record this version cannot read: what was read stands, the rest keeps its default
        }
    }

    public static void save() {
        try {
            // The whole record is built in memory before the store is opened, so a failure while
            // serialising leaves the stored record untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(sortMode);
            out.writeBoolean(sortReverse);
            out.writeBoolean(sortIgnoreCase);
            out.writeBoolean(fileFilter);
            out.writeBoolean(showClock);
            out.writeBoolean(centerStatus);
            out.writeBoolean(openUnknownAsText);
            out.writeBoolean(readAttributes);
            out.writeBoolean(outlineSelection);
            out.writeBoolean(simpleMode);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(swapSoftKeys);
            out.writeBoolean(vibration);
            out.writeBoolean(expandTabs);
            out.writeBoolean(showLineEnd);
            out.writeBoolean(showCarriageReturn);
            out.writeBoolean(pageScroll);
            out.writeBoolean(rightAlignTitle);
            out.writeBoolean(writeBom);
            out.writeInt(fontFace);
            out.writeInt(fontSize);
            out.writeInt(fontStyle);
            out.writeInt(lastCharset);
            out.writeBoolean(muted);
            out.writeBoolean(shuffle);
            out.writeBoolean(showBar);
            out.writeBoolean(splitLines);
            out.writeBoolean(preallocate);
            out.writeInt(volume);
            out.writeInt(visualMode);
            out.writeUTF(cacheName);
            out.writeUTF(language);
            out.writeInt(paletteIndex);
            out.writeUTF(paletteFile);
            out.writeInt(marginWidth);
            out.writeInt(marginHeight);
            out.writeByte(theme);
            out.writeInt(exitMode);
            // Hashtable order is arbitrary, but load() puts each pair back by its key, so the
            // order of the pairs does not matter.
            out.writeInt(bandLevels.size());
            for (Enumeration e = bandLevels.keys(); e.hasMoreElements();) {
                Integer band = (Integer) e.nextElement();
                out.writeInt(band.intValue());
                out.writeInt(((Integer) bandLevels.get(band)).intValue());
            }
            // Favourites are written by index in list order, and load() appends them in that same
            // order.
            out.writeInt(favoriteList.size());
            for (int i = 0; i < favoriteList.size(); i++) {
                out.writeUTF((String) favoriteList.elementAt(i));
            }
            out.writeInt(positions.size());
            for (Enumeration e = positions.keys(); e.hasMoreElements();) {
                String path = (String) e.nextElement();
                out.writeUTF(path);
                out.writeInt(((Integer) positions.get(path)).intValue());
            }
            int[] codes = KeyBindingCanvas.keyCodes;
            // A null array is written as count 0, and the loop condition also checks for null, so
            // nothing else is written for it.
            out.writeInt(codes == null ? 0 : codes.length);
            for (int i = 0; codes != null && i < codes.length; i++) {
                out.writeInt(codes[i]);
            }
            Palette.write(out);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // The first save adds the only record, which is id 1 in a new store. Every later
                // save overwrites record 1, which is the record load() reads.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A failed save is reported under code 96, and the settings in memory stay as they
            // were.
            AppContext.reportError(96, e);
        }
    }
}
