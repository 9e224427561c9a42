/*
 * Fills the area between two arcs in colour bands, animating them frame by frame. One arc is swept
 * -180 degrees and the other +180 degrees from the same start. load reads the shape record.
 * prepare turns bounds and angle into four arrays of model coordinates plus one colour per band,
 * computeScreen converts those arrays to pixels, and paint fills the bands. prepare must run
 * before computeScreen and paint, because it allocates points, screen and colors; animate reruns
 * both when a command changed the geometry or the colours.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ArcStripShape extends Shape {

    /**
     * points[0] and points[1] hold x and y of the arc swept -180 degrees, points[2] and points[3]
     * those of the arc swept +180; each needs at least segments entries, since computeScreen reads
     * that many.
     */
    private float[][] points;
    /**
     * Pixel copies of points in the same four-row layout, sized by prepare.
     */
    private int[][] screen;
    /**
     * One colour per band, band i-1 lying between point i-1 and point i of both arcs.
     */
    private int[] colors;
    private ShapeData bounds = new ShapeData();
    private int segments;
    private int angle;

    public ArcStripShape() {
        super();
        points = new float[4][];
        bounds.kind = 2;
        segments = 3;
    }

    public final void load(DataInputStream f) throws IOException {
        name = f.readUTF();
        setAlpha(f.readUnsignedByte());
        bounds = new ShapeData(f);
        angle = f.readShort();
        // The stream stores the band count and one more point than bands is needed, so a stored 2
        // gives segments 3 and two bands.
        segments = f.readUnsignedShort() + 1;
        readCommands(f);
    }

    public final void prepare() {
        ShapeData data;

        float x = bounds.x;
        float y = bounds.y;

        // Half of each box side serves as the radius; the height is negated, which reverses the
        // vertical direction of the arcs.
        float w = bounds.width / 2F;
        float h = -bounds.height / 2F;

        // x and y values come from separate calls with the centre and radius repeated in both
        // slots; the y calls start 90 degrees before the x calls.
        data = new ShapeData(x, x, w, w, angle + 270, -180);
        points[0] = ShapeMath.resolveFloats(data, segments);

        data = new ShapeData(y, y, h, h, angle + 180, -180);
        points[1] = ShapeMath.resolveFloats(data, segments);

        // The second pair repeats the first with the sweep reversed.
        data = new ShapeData(x, x, w, w, angle + 270, 180);
        points[2] = ShapeMath.resolveFloats(data, segments);

        data = new ShapeData(y, y, h, h, angle + 180, 180);
        points[3] = ShapeMath.resolveFloats(data, segments);

        // Here bounds.startAngle and bounds.sweepAngle feed the colour ramp rather than the arcs;
        // segments - 1 colours are requested, one per band.
        colors = ShapeMath.resolveColors(new ShapeData(bounds.startAngle, bounds.sweepAngle), segments - 1);
        screen = new int[4][segments];
    }

    public final void computeScreen() {
        for (int i = 0; i < segments; i++) {
            screen[0][i] = toScreen(points[0][i], 0);
            screen[1][i] = toScreen(points[1][i], 1);

            screen[2][i] = toScreen(points[2][i], 0);
            screen[3][i] = toScreen(points[3][i], 1);
        }
    }

    public final void paint(Graphics graphics) {
        int i;

        if (hidden) {
            return;
        }

        if (group.viewport.colorEnabled) {
            // Each band i joins points i-1 and i of both arcs and is filled as two triangles
            // sharing an edge; segments 3 gives two bands and four triangles. With colour disabled
            // nothing is drawn.
            for (i = 1; i < segments; i++) {
                graphics.setColor(colors[i - 1]);
                graphics.fillTriangle(screen[0][i], screen[1][i], screen[0][i - 1], screen[1][i - 1], screen[2][i - 1], screen[3][i - 1]);
                graphics.fillTriangle(screen[0][i], screen[1][i], screen[2][i], screen[3][i], screen[2][i - 1], screen[3][i - 1]);
            }
        }
    }

    public final void animate(boolean starting, boolean dirty) {
        Command2 c;
        int t;
        // Every command is moved to the viewport's current frame, but only active ones write a
        // value; those touching geometry or the colour ramp set dirty.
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
                        // Property 1 picks by index which end of the colour ramp changes; prepare
                        // rebuilds colors from it, hence dirty.
                        switch (c.getIndex()) {
                            case 0:
                                bounds.startAngle = ShapeMath.interpolateColor(c.getValues(), c.getProgress());
                                dirty = true;
                                break;

                            case 1:
                                bounds.sweepAngle = ShapeMath.interpolateColor(c.getValues(), c.getProgress());
                                dirty = true;
                                break;
                        }
                        break;

                    case 2:
                        bounds.x = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                        dirty = true;
                        break;

                    case 3:
                        bounds.y = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                        dirty = true;
                        break;

                    case 4:
                        bounds.width = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                        dirty = true;
                        break;

                    case 5:
                        bounds.height = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                        dirty = true;
                        break;

                    case 11:
                        angle = ShapeMath.interpolateInt(c.getValues(), c.getProgress());
                        dirty = true;
                        break;
                }
            }
        }

        // Geometry is rebuilt only when starting is true; a frame seek passes false and rebuilds
        // once at the end.
        if (starting && dirty) {
            prepare();
            computeScreen();
        }
    }
}
