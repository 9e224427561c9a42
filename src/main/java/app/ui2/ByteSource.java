/*
 * Holds a whole text in one byte array and reads it from the position kept by TextSource.
 */
package app.ui2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A text held in memory: a stream read to its end, or bytes.
 */
public final class ByteSource extends TextSource {

    private byte[] data;

    public ByteSource(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // The stream is read to its end but not closed.
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        data = out.toByteArray();
    }

    public ByteSource(byte[] data) {
        // The array is used as given, not copied.
        this.data = data;
    }

    public int length() {
        return data.length;
    }

    public int read() {
        // Masking gives 0 to 255, so -1 only means end of text.
        return pos < data.length ? data[pos++] & 255 : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (pos >= data.length) {
            return -1;
        }
        // Worked example: with a length of 10, pos 8 and len 5, only 2 bytes are copied.
        if (len > data.length - pos) {
            len = data.length - pos;
        }
        System.arraycopy(data, pos, b, off, len);
        pos += len;
        return len;
    }
}
