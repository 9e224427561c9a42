package app.events;

import java.io.IOException;

import app.ui2.TextSource;

/**
 * Random access to the bytes of a text source, forwards and backwards, through a cached window.
 * The source can be swapped for another layer of the same text (undo, redo).
 */
public final class TextBuffer extends TextSource {

    private TextSource source;
    private byte[] window = new byte[4096];
    private int windowStart, windowLength;

    // Reads on from the source's position (past a byte order mark that detectMode has read).
    public TextBuffer(TextSource source) {
        this.source = source;
        pos = source.position();
    }

    public void setSource(TextSource source) {
        this.source = source;
        windowLength = 0;
    }

    public int length() {
        return source.length();
    }

    private void fill(int from) throws IOException {
        source.seek(from);
        windowStart = from;
        windowLength = 0;
        int n;
        while (windowLength < window.length
                && (n = source.read(window, windowLength, window.length - windowLength)) > 0) {
            windowLength += n;
        }
    }

    public int read() throws IOException {
        if (pos >= source.length()) {
            return -1;
        }
        if (pos < windowStart || pos >= windowStart + windowLength) {
            fill(pos);
        }
        return window[pos++ - windowStart] & 255;
    }

    // Steps back one byte and returns it; -1 at the start.
    public int readBackward() throws IOException {
        if (pos <= 0) {
            return -1;
        }
        pos--;
        if (pos < windowStart || pos >= windowStart + windowLength) {
            fill(Math.max(0, pos - window.length + 1));
        }
        return window[pos - windowStart] & 255;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        int c;
        while (n < len && (c = read()) != -1) {
            b[off + n++] = (byte) c;
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    // Two bytes, big-endian.
    public char readChar() throws IOException {
        int high = read();
        return (char) ((high << 8) | read());
    }

    public void close() throws IOException {
        source.close();
    }
}
