package app.ui2.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file connection that can be closed and opened again, grown to a length and renamed.
 */
public class ConnectionStream implements Connection {
    private String url;
    private int mode;
    private FileConnection file;

    /**
     * The file is opened at once, so a failing URL fails the constructor.
     */
    ConnectionStream(String url, int mode) throws IOException {
        this.url = url;
        this.mode = mode;
        open();
    }

    /**
     * Opens again with the same URL and mode and replaces the held connection.
     */
    public void open() throws IOException {
        file = (FileConnection) Connector.open(url, mode);
    }

    public boolean isOpened() {
        return file != null && file.isOpen();
    }

    public void close() throws IOException {
        file.close();
    }

    public InputStream openInputStream() throws IOException {
        return file.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return file.openOutputStream();
    }

    // The output from offset on; a missing file is created first.
    public OutputStream outputAt(long offset) throws IOException {
        // Created first so the stream has a file to write into.
        if (!file.exists()) {
            file.create();
        }
        return file.openOutputStream(offset);
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        file.create();
    }

    public void truncate(long size) throws IOException {
        file.truncate(size);
    }

    public void delete() throws IOException {
        file.delete();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long length() throws IOException {
        // A missing file counts as length 0.
        return file.exists() ? file.fileSize() : 0;
    }

    // Cuts the file to size, or fills it with zeros up to size.
    public void setLength(long size) throws IOException {
        if (!file.exists()) {
            file.create();
        }
        long length = file.fileSize();
        if (size < length) {
            file.truncate(size);
            return;
        }
        // Writes from the current end in 4096-byte chunks: growing 10000 bytes to 20000 writes
        // 4096, 4096 and 1808.
        OutputStream out = file.openOutputStream(length);
        byte[] zeros = new byte[4096];
        while (length < size) {
            int n = (int) Math.min(zeros.length, size - length);
            out.write(zeros, 0, n);
            length += n;
        }
        out.close();
    }

    // Renames the file to a new name in the same folder.
    public void rename(String newName) throws IOException {
        file.rename(newName);
    }
}
