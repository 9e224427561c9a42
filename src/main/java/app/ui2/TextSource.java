package app.ui2;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a text, read from a position that can be moved anywhere, marked and reset.
 * Kinds: ByteSource (in memory), ConnectionSource (a file) and SliceSource (an edit laid over another source).
 */
public abstract class TextSource extends InputStream {

    protected int pos;
    private int markPos;
    private byte[] one = new byte[1];

    public abstract int length();

    // Reads up to len bytes from the position on and moves it; -1 at the end.
    public abstract int read(byte[] b, int off, int len) throws IOException;

    public int read() throws IOException {
        return read(one, 0, 1) > 0 ? one[0] & 255 : -1;
    }

    public void seek(int position) throws IOException {
        pos = position;
    }

    public int position() {
        return pos;
    }

    public int available() {
        return length() - pos;
    }

    public void mark(int readLimit) {
        markPos = pos;
    }

    public void reset() throws IOException {
        seek(markPos);
    }

    // The bytes before the text, i.e. the byte order mark that TextReader.detectMode has just read.
    public int headerLength() {
        return pos;
    }
}
