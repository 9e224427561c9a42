/*
 * Draws a thick segment with end caps: a quadrilateral made of two triangles, plus a filled circle
 * at each end. prepare asks ShapeMath.strokeQuad for the outline from the two endpoints and the
 * radius. computeScreen converts that outline to pixels and reshapes the cap entries into the
 * boxes fillArc expects, and paint draws from screen alone. Any change to the endpoints or radius
 * needs prepare and computeScreen again, and animate runs both when starting is true.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriangleArcShape extends Shape {

    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float radius;
    private int[] screen;
    /**
     * Output of strokeQuad: four corners as x, y pairs in entries 0 to 7, the two cap centres in 8
     * to 11 and the cap radii in 12 and 13, as computeScreen reads them.
     */
    private float[] points;

    public TriangleArcShape() {
        super();
        x1 = 0F;
        y1 = 0F;
        x2 = 0F;
        y2 = 0F;
        radius = 0F;
    }

    public TriangleArcShape(int c, int t, float x1, float y1, float x2, float y2, float r) {
        super();
        color = c;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        radius = r;
        setAlpha(t);
        // Only prepare runs here, so screen stays all zero until computeScreen is called.
        prepare();
    }

    public final void load(DataInputStream input) throws IOException {
        name = input.readUTF();
        color = input.readInt();
        setAlpha(input.readUnsignedByte());
        x1 = input.readFloat();
        y1 = input.readFloat();
        x2 = input.readFloat();
        y2 = input.readFloat();
        radius = input.readFloat();
        readCommands(input);
    }



    public final void prepare() {
        // At least 14 values are needed, since computeScreen reads entries 0 to 13.
        points = ShapeMath.strokeQuad(x1, y1, x2, y2, radius, true);
        screen = new int[points.length];
    }

    public final void computeScreen() {
        screen[0] = toScreen(points[0], 0);
        screen[1] = toScreen(points[1], 1);

        screen[2] = toScreen(points[2], 0);
        screen[3] = toScreen(points[3], 1);

        screen[4] = toScreen(points[4], 0);
        screen[5] = toScreen(points[5], 1);

        screen[6] = toScreen(points[6], 0);
        screen[7] = toScreen(points[7], 1);

        screen[8] = toScreen(points[8], 0);
        screen[9] = toScreen(points[9], 1);

        screen[10] = toScreen(points[10], 0);
        screen[11] = toScreen(points[11], 1);

        // The radii use selectors 2 and 3 instead of the 0 and 1 used for x and y coordinates.
        screen[12] = toScreen(points[12], 2);
        screen[13] = toScreen(points[13], 3);

        // the end caps: centres become bounding-box corners, radii become diameters
        screen[8] -= screen[12];
        screen[9] -= screen[13];

        screen[10] -= screen[12];
        screen[11] -= screen[13];

        // For a cap centred at pixel 50 with radius 10, the box starts at 40 and is 20 wide.
        screen[12] <<= 1;
        screen[13] <<= 1;
    }

    public final void paint(Graphics graphics) {
        if (hidden) {
            return;
        }

        if (group.viewport.colorEnabled) {
            graphics.setColor(color);
        }
        // Triangles (0,1,2) and (1,2,3) share the edge between corners 1 and 2, together covering
        // the quadrilateral.
        graphics.fillTriangle(screen[0], screen[1], screen[2], screen[3], screen[4], screen[5]);
        graphics.fillTriangle(screen[2], screen[3], screen[4], screen[5], screen[6], screen[7]);

        // Each cap is a full 360 degree arc inside the box built by computeScreen.
        graphics.fillArc(screen[8], screen[9], screen[12], screen[13], 0, 360);
        graphics.fillArc(screen[10], screen[11], screen[12], screen[13], 0, 360);
    }

    public final void animate(boolean starting, boolean dirty) {
        Command2 c;
        int t;
        for (int i = 0; i < commandCount; i++) {
            c = (Command2) commands.elementAt(i);
            c.update(group.viewport.frame);

            if (c.isActive()) {
                t = c.getProperty();

                switch (t) {
                    case 0:
                        setAlpha(ShapeMath.interpolateFloat(c.getValues(), c.getProgress()));
                        break;

                    case 1:
                        color = ShapeMath.interpolateColor(c.getValues(), c.getProgress());
                        break;

                    case 2:
                        // Index 1 selects the first endpoint and index 2 the second; code 2
                        // carries x, code 3 carries y and code 12 the radius.
                        switch (c.getIndex()) {
                            case 1:
                                x1 = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;

                            case 2:
                                x2 = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;
                        }
                        break;

                    case 3:
                        switch (c.getIndex()) {
                            case 1:
                                y1 = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;

                            case 2:
                                y2 = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;
                        }
                        break;

                    case 12:
                        radius = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                        dirty = true;
                        break;
                }
            }
        }

        // Screen data is rebuilt only when starting is set and an endpoint or the radius changed.
        if (starting && dirty) {
            prepare();
            computeScreen();
        }
    }
}
