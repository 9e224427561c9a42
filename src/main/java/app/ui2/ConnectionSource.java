/*
 * Reads a file lazily through one open input stream. A seek only moves pos; the next read skips
 * forward to pos, or reopens the file when pos lies behind the stream.
 */
package app.ui2;

import java.io.IOException;
import java.io.InputStream;

import app.ui2.io.ConnectionStream;

/**
 * A text file read through its connection without loading it whole: a backward move opens the file again.
 */
public final class ConnectionSource extends TextSource {

    private ConnectionStream conn;
    private InputStream in;
    private int inPos;
    private int size;

    public ConnectionSource(ConnectionStream conn) throws IOException {
        this.conn = conn;
        // The size is fetched once and cast to int.
        size = (int) conn.length();
    }

    public int length() {
        return size;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= size) {
            return -1;
        }
        // A stream cannot go backwards, so it is reopened from byte 0.
        if (in == null || inPos > pos) {
            if (in != null) {
                in.close();
            }
            in = conn.openInputStream();
            inPos = 0;
        }
        while (inPos < pos) {
            // This loops because skip may skip fewer bytes than asked.
            inPos += (int) in.skip(pos - inPos);
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
            // Advancing both keeps inPos equal to the stream's real offset.
            inPos += n;
        }
        return n;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
        conn.close();
    }
}
