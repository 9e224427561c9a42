package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import app.events.Callback;
import app.ui2.io.ConnectionFactory;
import app.ui2.io.ConnectionStream;

/**
 * File-system helpers over JSR-75: listing, roots, attributes and the type of a file by its extension.
 * Paths have no "file:///" prefix; folders end with '/'. A path may run through a ZIP ("a/x.zip/b")
 * or a PAK archive (Quake "PACK" layout); such paths list and open like folders and files.
 */
public final class FileUtil {

    private static final String[] extensions = {
        "mp3", "wav", "mid", "midi", "amr", "aac", "m4a", "ogg", "wma", "au",
        "png", "jpg", "jpeg", "gif", "bmp",
        "3gp", "mp4", "mpg", "mpeg", "avi",
        "txt", "ini", "log", "xml", "htm", "html", "jad", "java", "csv",
        "zip", "jar", "note", "xm", "s3m", "mod", "pak", "gz", "m3u", "m3v", "mcs", "sec", "mvi"};
    /**
     * One type code per entry of extensions, in the same order; the two arrays must stay the same
     * length.
     */
    private static final int[] types = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 2,
        3, 3, 3, 3, 3,
        4, 4, 4, 4, 4, 4, 4, 4, 4,
        5, 5, 6, 7, 7, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Indexed like extensions but only for its first 20 entries (audio, image, video); mimeType
     * gives null for the rest.
     */
    private static final String[] mimeTypes = {
        "audio/mpeg", "audio/x-wav", "audio/midi", "audio/midi", "audio/amr", "audio/aac", "audio/mp4", "audio/ogg",
        "audio/x-ms-wma", "audio/basic",
        "image/png", "image/jpeg", "image/jpeg", "image/gif", "image/bmp",
        "video/3gpp", "video/mp4", "video/mpeg", "video/mpeg", "video/x-msvideo"};

    // The ZIP and the PAK read last: path, stamp, entry names in order, name -> ZipEntry / {offset, size}.
    private static String zipPath, zipStamp, packPath, packStamp;
    private static Vector zipNames, packNames;
    private static Hashtable zipEntries, packEntries;

    private static FileConnection connect(String path, int mode) throws IOException {
        return (FileConnection) Connector.open("file:///" + path, mode);
    }

    // Extension of the last path segment, lower case; "" for folders and names without one.
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "a.b/c" has no extension.
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase();
    }

    private static int extensionIndex(String name) {
        String ext = extension(name);
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equals(ext)) {
                return i;
            }
        }
        return -1;
    }

    /** Type code of a file: 1 audio, 2 image, 3 video, 4 text, 5 ZIP, 6 note, 7 module, 8 PAK, 9 GZ,
     *  10 audio playlist, 11 video playlist, 12 colour scheme, 13 encrypted, 14 vector movie; 0 unknown. */
    public static int fileType(String name) {
        int i = extensionIndex(name);
        return i < 0 ? 0 : types[i];
    }

    /** Icon index (UiStyle.icon) of a file type. */
    public static int index(int type) {
        // Types 0-6 keep their number; 7 and above move up by 8, so 7 (module) gives 15 and 14
        // gives 22.
        return type < 7 ? type : type + 8;
    }

    /** MMAPI content type of a media file, or null when the extension gives none. */
    public static String mimeType(String name) {
        int i = extensionIndex(name);
        return i >= 0 && i < mimeTypes.length ? mimeTypes[i] : null;
    }

    // Index just past the first "<name>.<ext>/" segment whose type is the given one, or -1.
    private static int boundary(String path, int type) {
        if (path == null) {
            return -1;
        }
        int slash = path.indexOf('/');
        while (slash >= 0) {
            // Tests every prefix that ends before a slash: "a/x.zip/b" finds "a/x.zip" and gives
            // 8. Only the first archive of the type counts.
            if (fileType(path.substring(0, slash)) == type) {
                return slash + 1;
            }
            slash = path.indexOf('/', slash + 1);
        }
        return -1;
    }

    /** Index just past the ZIP archive in the path ("a.zip/" gives 6), or -1. */
    public static int archiveIndex(String path) {
        return boundary(path, 5);
    }

    /** Index just past the PAK archive in the path, or -1. */
    public static int packIndex(String path) {
        return boundary(path, 8);
    }

    /** Where the path inside the innermost archive starts; 0 for a path through no archive. */
    public static int findStart(String path) {
        // The archive whose boundary comes later is the inner one: "a.zip/b.pak/c" gives 12.
        return Math.max(0, Math.max(archiveIndex(path), packIndex(path)));
    }

    // Identifies one state of an archive file, so that a rewritten archive is read again.
    private static String stamp(String path) {
        // A change in either size or time gives a new stamp.
        return fileSize(path) + ":" + modified(path);
    }

    /** Reads the entry list of a ZIP archive, unless it is the one read last. */
    public static void openArchive(String path) throws IOException {
        String stamp = stamp(path);
        if (path.equals(zipPath) && stamp.equals(zipStamp)) {
            return;
        }
        // Cleared first and set last, so a read that fails part-way never matches the cache, and
        // the next call reads again.
        zipPath = null;
        Vector names = new Vector();
        Hashtable entries = new Hashtable();
        ZipInputStream in = new ZipInputStream(openInput(path));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                names.addElement(entry.getName());
                entries.put(entry.getName(), entry);
            }
        } finally {
            in.close();
        }
        zipNames = names;
        zipEntries = entries;
        zipStamp = stamp;
        zipPath = path;
    }

    /** Stream of one entry of the ZIP archive opened last. */
    public static InputStream archiveEntry(String name) throws IOException {
        // Scans from the start of the archive opened last. The returned stream stands at the
        // entry's data, and the caller closes it.
        ZipInputStream in = new ZipInputStream(openInput(zipPath));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (entry.getName().equals(name)) {
                return in;
            }
        }
        in.close();
        throw new IOException(name);
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        // The lowest byte comes first: 01 00 00 00 gives 1.
        return b0 | (b1 << 8) | (b2 << 16) | (in.readUnsignedByte() << 24);
    }

    // Skips exactly n bytes.
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 before the end; reading one byte tells the end of the stream from
            // a stall.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("EOF");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** Reads the directory of a PAK archive ("PACK", directory offset and length; 64-byte entries of
     *  a 56-byte name, offset and size, all little-endian), unless it is the one read last. */
    public static void openPack(String path) throws IOException {
        String stamp = stamp(path);
        if (path.equals(packPath) && stamp.equals(packStamp)) {
            return;
        }
        packPath = null;
        Vector names = new Vector();
        Hashtable entries = new Hashtable();
        DataInputStream in = new DataInputStream(openInput(path));
        try {
            byte[] name = new byte[56];
            in.readFully(name, 0, 4);
            if (!"PACK".equals(new String(name, 0, 4))) {
                throw new IOException(path);
            }
            int offset = readIntLE(in);
            // Each directory entry is 64 bytes, so a length of 640 gives 10 entries.
            int count = readIntLE(in) / 64;
            // The 12 header bytes have already been read.
            skipFully(in, offset - 12);
            for (int i = 0; i < count; i++) {
                in.readFully(name);
                int length = 0;
                // The name ends at the first zero byte, or uses all 56 bytes when it has none.
                while (length < 56 && name[length] != 0) {
                    length++;
                }
                String entry = new String(name, 0, length);
                names.addElement(entry);
                // Array initializers run left to right, so the offset is read before the size.
                entries.put(entry, new int[] {readIntLE(in), readIntLE(in)});
            }
        } finally {
            in.close();
        }
        packNames = names;
        packEntries = entries;
        packStamp = stamp;
        packPath = path;
    }

    /** Stream of one entry of the PAK archive opened last. */
    public static InputStream packEntry(String name) throws IOException {
        int[] entry = (int[]) packEntries.get(name);
        if (entry == null) {
            throw new IOException(name);
        }
        InputStream in = openInput(packPath);
        skipFully(in, entry[0]);
        return new EntryStream(in, entry[1]);
    }

    /** Stream of a file, or of an entry when the path runs through an archive. */
    public static InputStream openInput(String path) throws IOException {
        int zip = archiveIndex(path);
        int pack = packIndex(path);
        // Both indices are -1 only for a plain path. Otherwise the later boundary (the inner
        // archive) wins.
        if (zip > pack) {
            // zip - 1 drops the slash: "a/x.zip/b" opens "a/x.zip" and entry "b".
            openArchive(path.substring(0, zip - 1));
            return archiveEntry(path.substring(zip));
        }
        if (pack > zip) {
            openPack(path.substring(0, pack - 1));
            return packEntry(path.substring(pack));
        }
        FileConnection file = connect(path, Connector.READ);
        try {
            return file.openInputStream();
        } finally {
            // A stream opened from a connection stays usable after the connection closes; the
            // connection is released when the stream closes.
            file.close();
        }
    }

    /** Opens a file for writing from its start, created when missing. */
    static ConnectionStream create(String path) throws IOException {
        ConnectionStream file = (ConnectionStream) ConnectionFactory.open("file:///" + path);
        if (file.exists()) {
            // Truncating means a shorter new content leaves no old tail behind.
            file.truncate(0);
        } else {
            file.create();
        }
        return file;
    }

    /** Unpacks a GZ stream into the target file; progress, when given, counts the bytes written. */
    public static void unpack(InputStream gz, String target, Callback progress) throws IOException {
        InputStream in = new GZIPInputStream(gz);
        ConnectionStream file = create(target);
        try {
            OutputStream out = file.openOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (progress != null) {
                    progress.addToGauge(n);
                }
            }
            // The output is closed here only when the copy succeeds; the input and the connection
            // close in every case.
            out.close();
        } finally {
            in.close();
            file.close();
        }
    }

    // The names right below folder 'inner' of an archive's entry list; folders end with '/'.
    private static Enumeration children(Vector names, String inner) {
        Vector result = new Vector();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            // A name must be longer than inner, which leaves out the folder itself. Cutting after
            // the first slash turns deeper entries into one subfolder. Inner "a/" with "a/b/c",
            // "a/b/d" and "a/e" gives "b/" and "e", even when the archive holds no folder entries.
            if (name.length() > inner.length() && name.startsWith(inner)) {
                String rest = name.substring(inner.length());
                int slash = rest.indexOf('/');
                if (slash >= 0) {
                    rest = rest.substring(0, slash + 1);
                }
                if (!result.contains(rest)) {
                    result.addElement(rest);
                }
            }
        }
        return result.elements();
    }

    /** Names in a folder (folders end with '/'), or null when it cannot be listed. */
    public static Enumeration list(String dir, boolean includeHidden) {
        try {
            int zip = archiveIndex(dir);
            int pack = packIndex(dir);
            if (zip > pack) {
                openArchive(dir.substring(0, zip - 1));
                return children(zipNames, dir.substring(zip));
            }
            if (pack > zip) {
                openPack(dir.substring(0, pack - 1));
                return children(packNames, dir.substring(pack));
            }
            FileConnection file = connect(dir, Connector.READ);
            try {
                return file.list("*", includeHidden);
            } finally {
                file.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The roots of the file system ("E:/"), or null when there are none. */
    public static Enumeration listRoots() {
        try {
            return FileSystemRegistry.listRoots();
        } catch (Exception e) {
            return null;
        }
    }

    /** Full paths of the files of one type in a folder, in the browser's sort order. */
    public static Enumeration listOfType(String dir, int type, boolean includeHidden) throws Exception {
        Enumeration names = list(dir, includeHidden);
        if (names == null) {
            throw new IOException(dir);
        }
        Vector items = new Vector();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (fileType(name) == type) {
                items.addElement(new FileItem(dir, name));
            }
        }
        // Sort mode 0 keeps the listing order; the range end is inclusive.
        if (Config.sortMode > 0) {
            FileItem.sortRange(items, Config.sortMode, Config.sortIgnoreCase, !Config.sortReverse, 0, items.size() - 1);
        }
        Vector paths = new Vector();
        for (int i = 0; i < items.size(); i++) {
            paths.addElement(((FileItem) items.elementAt(i)).getPath());
        }
        return paths.elements();
    }

    // The archive entry of a path that runs through an archive: a ZipEntry or {offset, size}; null otherwise.
    private static Object entryOf(String path) throws IOException {
        int zip = archiveIndex(path);
        int pack = packIndex(path);
        if (zip > pack) {
            openArchive(path.substring(0, zip - 1));
            return zipEntries.get(path.substring(zip));
        }
        if (pack > zip) {
            openPack(path.substring(0, pack - 1));
            return packEntries.get(path.substring(pack));
        }
        return null;
    }

    private static boolean inArchive(String path) {
        return archiveIndex(path) >= 0 || packIndex(path) >= 0;
    }

    public static boolean isDirectory(String path) {
        if (inArchive(path)) {
            // Inside an archive, a folder is known only by its trailing slash.
            return path.endsWith("/");
        }
        try {
            FileConnection file = connect(path, Connector.READ);
            boolean directory = file.isDirectory();
            file.close();
            return directory;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isHidden(String path) {
        if (inArchive(path)) {
            return false;
        }
        try {
            FileConnection file = connect(path, Connector.READ);
            boolean hidden = file.isHidden();
            file.close();
            return hidden;
        } catch (Exception e) {
            return false;
        }
    }

    /** A system entry is one that exists but may not be read. */
    public static boolean isSystem(String path) {
        if (inArchive(path)) {
            return false;
        }
        try {
            FileConnection file = connect(path, Connector.READ);
            boolean system = file.exists() && !file.canRead();
            file.close();
            return system;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isReadOnly(String path) {
        try {
            FileConnection file = connect(path, Connector.READ);
            boolean readOnly = !file.canWrite();
            file.close();
            return readOnly;
        } catch (Exception e) {
            // Any failure counts as read-only.
            return true;
        }
    }

    /** Size in bytes, or -1 when unknown. */
    public static long fileSize(String path) {
        try {
            Object entry = entryOf(path);
            if (entry instanceof ZipEntry) {
                return ((ZipEntry) entry).getSize();
            }
            if (entry != null) {
                // A PAK entry holds {offset, size}.
                return ((int[]) entry)[1];
            }
            if (inArchive(path)) {
                return -1;
            }
            FileConnection file = connect(path, Connector.READ);
            // false leaves subfolders out of a folder's size.
            long size = file.isDirectory() ? file.directorySize(false) : file.fileSize();
            file.close();
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Time of the last change, or -1 when unknown. */
    public static long modified(String path) {
        try {
            Object entry = entryOf(path);
            if (entry instanceof ZipEntry) {
                return ((ZipEntry) entry).getTime();
            }
            // PAK entries carry no time.
            if (inArchive(path)) {
                return -1;
            }
            FileConnection file = connect(path, Connector.READ);
            long time = file.lastModified();
            file.close();
            return time;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Creates a folder and the folders above it that are missing. */
    public static void mkdirs(String path) throws IOException {
        if (!path.endsWith("/")) {
            path = path + '/';
        }
        int slash = path.indexOf('/');
        // Starts after the first slash, so the root ("E:/") is never created; then "E:/a/" and
        // "E:/a/b/" are made in order.
        while ((slash = path.indexOf('/', slash + 1)) >= 0) {
            FileConnection file = connect(path.substring(0, slash + 1), Connector.READ_WRITE);
            if (!file.exists()) {
                file.mkdir();
            }
            file.close();
        }
    }

    /** Replaces the bytes [start, end) of an open file with data, moving the rest of the file. */
    public static void applyEdit(ConnectionStream conn, int start, int end, byte[] data) throws IOException {
        // The tail after end is held in memory. Example: length 10, start 2, end 5 and 1 byte of
        // data keep a 5-byte tail, and the file ends at 8; truncate drops what a shorter result
        // leaves over.
        byte[] tail = new byte[(int) conn.length() - end];
        DataInputStream in = new DataInputStream(conn.openInputStream());
        skipFully(in, end);
        in.readFully(tail);
        in.close();
        OutputStream out = conn.outputAt(start);
        out.write(data);
        out.write(tail);
        out.close();
        conn.truncate(start + data.length + tail.length);
    }

    /** Creates a file (or a folder) and the folders above it when they are missing. */
    public static void prepare(String path, boolean folder) {
        try {
            // Searching from length - 2 passes over a folder's own trailing slash: "E:/a/b/" makes
            // "E:/a/" first.
            int slash = path.lastIndexOf('/', path.length() - 2);
            if (slash > 0) {
                mkdirs(path.substring(0, slash + 1));
            }
            FileConnection file = connect(path, Connector.READ_WRITE);
            if (!file.exists()) {
                if (folder) {
                    file.mkdir();
                } else {
                    file.create();
                }
            }
            file.close();
        } catch (Exception e) {
        }
    }

    /** Replaces the content of a file with the text, in UTF-8. */
    public static void writeString(String path, String text) {
        try {
            FileConnection file = connect(path, Connector.READ_WRITE);
            // Emptied first so that older, longer content leaves no tail.
            file.truncate(0);
            OutputStream out = file.openOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.close();
            file.close();
        } catch (Exception e) {
        }
    }
}
