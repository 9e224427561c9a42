/*
 * Reads one font record from a stream and keeps nothing from it, which leaves the stream
 * positioned at the next record.
 */
package app.draw.shape;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public final class FontSpec {

    public FontSpec() {
        Shape.defaultName();
        Font.getDefaultFont();
    }

    public FontSpec(DataInputStream f) {
        try {
            f.readUTF();
            f.readUTF();
            // Three ints go to Font.getFont, and the four ints after them are skipped.
            Font.getFont(f.readInt(), f.readInt(), f.readInt());
            f.readInt();
            f.readInt();
            f.readInt();
            f.readInt();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // passes checked exceptions on without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
