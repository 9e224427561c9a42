/*
 * Shows the base source with [start, end) swapped for the replacement bytes. Each read serves one
 * region only: the base before start, the replacement, or the base after end.
 */
package app.ui2;

import java.io.IOException;

/**
 * One edit: the bytes of its base source with the range [start, end) replaced.
 */
public final class SliceSource extends TextSource {

    private TextSource base;
    private byte[] data = new byte[0];
    private int start, end;

    public SliceSource(TextSource base) {
        this.base = base;
    }

    public void replaceRange(byte[] data, int start, int end) {
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    // The replacement bytes.
    public byte[] getReplacement() {
        return data;
    }

    public int length() {
        // A base of 100 bytes with [10, 20) replaced by 5 bytes gives 95.
        return base.length() - (end - start) + data.length;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= length()) {
            return -1;
        }
        int n;
        if (pos < start) {
            base.seek(pos);
            // The read is capped at start, so one call never runs into the replacement bytes.
            n = base.read(b, off, Math.min(len, start - pos));
        } else if (pos < start + data.length) {
            n = Math.min(len, start + data.length - pos);
            System.arraycopy(data, pos - start, b, off, n);
        } else {
            // Maps a position after the replacement back to the base. In the example above,
            // position 15 reads base byte 15 - 5 + 10 = 20.
            base.seek(pos - data.length + end - start);
            n = base.read(b, off, len);
        }
        // A -1 from the base leaves the position unchanged.
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    public void close() throws IOException {
        base.close();
    }
}
