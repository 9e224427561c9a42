package elnenor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes MVI movies for the shape tests, in the record layouts of Shape.createShape and Command2. */
final class ShapeMvi {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    /** 100 x 100 pixels and units, navy background, frames 0..lastFrame, then from the start forever. */
    ShapeMvi(boolean colour, int lastFrame, float fps, int payload, int layers) throws IOException {
        // The version short 0x0400 sits at bytes 4 and 5; the rules test changes byte 4.
        out.writeInt(0x4D564900);
        out.writeShort(0x0400);
        out.writeUTF("test");
        out.writeUTF("");
        ints(100, 100);
        floats(0, 0, 100, 100);
        out.writeBoolean(colour);
        out.writeBoolean(true);
        // The background is ARGB, so 0xFF000080 reads back as pixel 0x000080. The last frame and
        // -1 follow.
        ints(0xFF000080, lastFrame, -1);
        floats(fps);
        out.writeInt(payload);
        // The payload is zeros after its length; the tests never rely on its content.
        out.write(new byte[payload]);
        // The layer count ends the header, and the caller then writes that many layer groups.
        shorts(0, 0, layers);
    }

    /** A group record (no type byte); its units span the whole movie width. Children follow. */
    ShapeMvi group(float x, float y, float w, float h, int children) throws IOException {
        out.writeUTF("group");
        ints(0xFF000000);
        out.writeByte(0);
        // The frame rectangle is in the parent's units. The group's own units follow, always 0,0
        // to 100,100.
        floats(x, y, w, h, 0, 0, 100, 100);
        return shorts(children);
    }

    /** A shape record up to its geometry: type, name, colour, flags. */
    ShapeMvi shape(int type, int colour, int flags) throws IOException {
        out.writeByte(type);
        out.writeUTF("shape");
        ints(colour);
        out.writeByte(flags);
        return this;
    }

    /** A record of a shape of count elements up to its parameter slots: type, name, flags, count. */
    ShapeMvi shapes(int type, int flags, int count) throws IOException {
        out.writeByte(type);
        out.writeUTF("shapes");
        out.writeByte(flags);
        return shorts(count);
    }

    /** Parameter slots, each giving every element the same value. */
    ShapeMvi same(float... v) throws IOException {
        for (int i = 0; i < v.length; i++) {
            // Kind 0 marks a slot of two floats, for the first and the last element.
            out.writeByte(0);
            floats(v[i], v[i]);
        }
        return this;
    }

    /** A slot of two ints (colours or angles) from the first element to the last. */
    ShapeMvi pair(int first, int last) throws IOException {
        // Kind 1 marks a slot of two ints.
        out.writeByte(1);
        return ints(first, last);
    }

    ShapeMvi rect(int colour, int flags, float x, float y, float w, float h) throws IOException {
        // Type 4 takes x, y, width and height; the caller still writes the track count.
        return shape(4, colour, flags).floats(x, y, w, h);
    }

    /** A track moving a property along a straight line of floats. */
    ShapeMvi track(int property, int index, int first, int last, float from, float to) throws IOException {
        out.writeByte(property);
        out.writeByte(index);
        ints(first, last);
        // Kind 0 comes before the two floats, as in same().
        out.writeByte(0);
        return floats(from, to);
    }

    /** A track moving a property from one int (a colour or an angle) to another. */
    ShapeMvi trackInts(int property, int index, int first, int last, int from, int to) throws IOException {
        out.writeByte(property);
        out.writeByte(index);
        ints(first, last);
        return pair(from, to);
    }

    ShapeMvi floats(float... v) throws IOException {
        for (int i = 0; i < v.length; i++) out.writeFloat(v[i]);
        return this;
    }

    ShapeMvi ints(int... v) throws IOException {
        for (int i = 0; i < v.length; i++) out.writeInt(v[i]);
        return this;
    }

    ShapeMvi shorts(int... v) throws IOException {
        for (int i = 0; i < v.length; i++) out.writeShort(v[i]);
        return this;
    }

    byte[] toBytes() {
        return bytes.toByteArray();
    }
}
