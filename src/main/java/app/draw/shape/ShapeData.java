/*
 * Holds a shape's geometric parameters in public fields that shapes read and animate in place.
 * kind records which fields carry data, whether the values came from a constructor or from a
 * stream.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShapeData {

    public float x;
    public float y;
    public float width;
    public float height;
    /**
     * ax and ay are filled only by kind 3 stream records.
     */
    public float ax;
    public float ay;
    public int startAngle;
    public int sweepAngle;
    public int kind; // which fields are set: 0 x/y, 1 the two ints, 2 box and angles, 3 box and ax/ay

    /**
     * Leaves kind at 0 and every field at zero.
     */
    public ShapeData() {
    }

    public ShapeData(float x, float y) {
        this.x = x;
        this.y = y;
        kind = 0;
    }

    public ShapeData(int startAngle, int sweepAngle) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        kind = 1;
    }

    public ShapeData(float x, float y, float width, float height, int startAngle, int sweepAngle) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        kind = 2;
    }

    /**
     * The kind byte comes first and decides which fields follow; a kind outside 0 to 3 reads
     * nothing more, leaving every other field at zero.
     */
    public ShapeData(DataInputStream f) throws IOException {
        kind = f.readUnsignedByte();
        switch (kind) {
            case 0:
                x = f.readFloat();
                y = f.readFloat();
                break;

            case 1:
                startAngle = f.readInt();
                sweepAngle = f.readInt();
                break;

            case 2:
                x = f.readFloat();
                y = f.readFloat();
                width = f.readFloat();
                height = f.readFloat();
                startAngle = f.readInt();
                sweepAngle = f.readInt();
                break;

            case 3:
                x = f.readFloat();
                y = f.readFloat();
                width = f.readFloat();
                height = f.readFloat();
                ax = f.readFloat();
                ay = f.readFloat();
                break;
        }
    }
}
