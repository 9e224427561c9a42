package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.ui2.io.ConnectionStream;

/**
 * Packs the buffered paths into an archive, or extracts the archive folder being shown into a folder.
 * The archive's name says its kind: ".pak" gives a PAK (Quake "PACK" layout, stored), anything else a ZIP
 * deflated at the given level (0-9). An extract destination is relative to the folder that holds the archive.
 */
public final class Job extends BackgroundTask {
    private String archivePath;
    private String targetDir;
    private int level;
    private Vector roots = new Vector();
    // The files and folders to copy (full paths, folders end with '/') and their names in the archive or target.
    private Vector sources = new Vector();
    private Vector names = new Vector();
    private byte[] buffer = new byte[4096];

    public Job(String archivePath, String destDir, int level) {
        this.archivePath = archivePath;
        this.level = level;
        if (archivePath != null) {
            // When packing, the roots are the paths JarReader returns.
            Enumeration e = JarReader.entries();
            while (e.hasMoreElements()) {
                roots.addElement(e.nextElement());
            }
        } else {
            roots.addElement(AppContext.currentPath);
            // findStart - 1 ends at the archive's name: "E:/d/x.zip/sub/" gives "E:/d/x.zip", and
            // the target is "E:/d/" plus destDir.
            String archive = AppContext.currentPath.substring(0, FileUtil.findStart(AppContext.currentPath) - 1);
            targetDir = archive.substring(0, archive.lastIndexOf('/') + 1) + destDir;
        }
    }

    final boolean packing() {
        return archivePath != null;
    }

    public final void run() {
        try {
            for (int i = 0; i < roots.size(); i++) {
                String root = (String) roots.elementAt(i);
                if (packing()) {
                    // The trailing slash is dropped only to find the last segment, so "E:/a/b/" is
                    // named "b/" and "E:/a/c.txt" "c.txt".
                    String end = root.substring(0, root.length() - 1);
                    collect(root, root.substring(end.lastIndexOf('/') + 1));
                } else {
                    // An empty name keeps the shown folder out of the list; its contents get names
                    // relative to it.
                    collect(root, "");
                }
            }
            if (listener != null) {
                // The gauge counts entries, and done() adds one per entry.
                listener.setGaugeMax(sources.size());
                listener.resetGauge(0);
            }
            if (!packing()) {
                extract();
            } else if (FileUtil.fileType(archivePath) == 8) {
                writePack();
            } else {
                writeZip();
            }
        } catch (Exception e) {
            appendError(e);
        }
    }

    // Lists a folder tree depth first; an unreadable folder goes to the log.
    private void collect(String path, String name) {
        if (name.length() > 0) {
            sources.addElement(path);
            names.addElement(name);
        }
        if (path.endsWith("/")) {
            Enumeration e = FileUtil.list(path, Config.fileFilter);
            if (e == null) {
                appendError(new IOException(path));
                return;
            }
            while (e.hasMoreElements()) {
                String child = (String) e.nextElement();
                collect(path + child, name + child);
            }
        }
    }

    private boolean next(int i) {
        if (listener != null) {
            listener.updateText((String) names.elementAt(i));
        }
        // Returns running, so a stop ends the copy loops before the next entry.
        return running;
    }

    private void done() {
        if (listener != null) {
            listener.addToGauge(1);
        }
    }

    // Copies a file into out (or only counts it when out is null); returns the byte count.
    private long copy(String path, OutputStream out) throws IOException {
        InputStream in = FileUtil.openInput(path);
        long count = 0;
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (out != null) {
                    out.write(buffer, 0, n);
                }
                count += n;
            }
        } finally {
            in.close();
        }
        return count;
    }

    private void writeZip() throws IOException {
        ConnectionStream file = FileUtil.create(archivePath);
        ZipOutputStream zip = new ZipOutputStream(file.openOutputStream());
        try {
            zip.setLevel(level);
            for (int i = 0; i < sources.size() && next(i); i++) {
                String path = (String) sources.elementAt(i);
                zip.putNextEntry(new ZipEntry((String) names.elementAt(i)));
                // A folder gets an entry named with its slash and no data.
                if (!path.endsWith("/")) {
                    copy(path, zip);
                }
                zip.closeEntry();
                done();
            }
        } finally {
            zip.close();
            file.close();
        }
    }

    // PAK: "PACK", directory offset, directory length; the files; then one 64-byte entry per file
    // (56-byte zero-padded name, offset, size), all little-endian. Folders are only part of the names.
    private void writePack() throws IOException {
        // The first pass reads every file to learn its size, so the header can hold the directory
        // offset before any data is written. Files of 100 and 50 bytes put the directory at 162,
        // with length 128.
        long[] sizes = new long[sources.size()];
        int count = 0;
        long offset = 12;
        for (int i = 0; i < sources.size() && running; i++) {
            String path = (String) sources.elementAt(i);
            if (!path.endsWith("/")) {
                sizes[i] = copy(path, null);
                offset += sizes[i];
                count++;
            }
        }
        if (!running) {
            return;
        }
        ConnectionStream file = FileUtil.create(archivePath);
        OutputStream out = file.openOutputStream();
        try {
            out.write("PACK".getBytes());
            writeInt(out, (int) offset);
            writeInt(out, 64 * count);
            for (int i = 0; i < sources.size() && next(i); i++) {
                String path = (String) sources.elementAt(i);
                if (!path.endsWith("/")) {
                    copy(path, out);
                }
                done();
            }
            if (!running) {
                // the header counts every file: an archive cut short would point past its data, so it goes
                out.close();
                file.delete();
                return;
            }
            // Offsets run through the files in the same order as the data was written.
            long position = 12;
            for (int i = 0; i < sources.size(); i++) {
                if (!((String) sources.elementAt(i)).endsWith("/")) {
                    byte[] name = new byte[56];
                    byte[] bytes = ((String) names.elementAt(i)).getBytes();
                    // Names longer than 56 bytes are cut; a name of exactly 56 has no closing
                    // zero, which openPack accepts.
                    System.arraycopy(bytes, 0, name, 0, Math.min(bytes.length, name.length));
                    out.write(name);
                    writeInt(out, (int) position);
                    writeInt(out, (int) sizes[i]);
                    position += sizes[i];
                }
            }
        } finally {
            out.close();
            file.close();
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        // write(int) keeps the low 8 bits, so the shifts give the bytes lowest first.
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private void extract() throws IOException {
        FileUtil.mkdirs(targetDir);
        for (int i = 0; i < sources.size() && next(i); i++) {
            String path = (String) sources.elementAt(i);
            String target = targetDir + names.elementAt(i);
            if (path.endsWith("/")) {
                FileUtil.mkdirs(target);
            } else {
                // Parents are made for each file, because an entry list may hold files without
                // their folders.
                FileUtil.mkdirs(target.substring(0, target.lastIndexOf('/') + 1));
                ConnectionStream file = FileUtil.create(target);
                OutputStream out = file.openOutputStream();
                try {
                    copy(path, out);
                } finally {
                    out.close();
                    file.close();
                }
            }
            done();
        }
    }
}
