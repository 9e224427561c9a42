/*
 * Limits reads from a shared stream to the bytes of one entry, so nothing past the entry is
 * consumed.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of one PAK entry: a stream that ends after a given count.
 */
final class EntryStream extends InputStream {
    private InputStream in;
    private int left;

    EntryStream(InputStream in, int length) {
        this.in = in;
        this.left = length;
    }

    public int read() throws IOException {
        if (left <= 0) {
            return -1;
        }
        left--;
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        // The request is capped at the bytes left. Once left reaches 0, both reads return -1 even
        // if the underlying stream has more bytes.
        int n = in.read(b, off, Math.min(len, left));
        if (n > 0) {
            left -= n;
        }
        return n;
    }

    public int available() throws IOException {
        return Math.min(in.available(), left);
    }

    public void close() throws IOException {
        // This also closes the underlying stream.
        in.close();
    }
}
