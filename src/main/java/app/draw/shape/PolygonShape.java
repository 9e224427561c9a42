/*
 * Draws a polygon whose vertices lie on an ellipse, either filled or as a closed outline, and lets
 * commands animate its box and angles. prepare builds the vertex list from bounds and segments.
 * computeScreen converts each vertex to pixels, and paint reads only the pixel array. prepare must
 * come first, because it allocates screen to match the vertex count.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PolygonShape extends Shape {

    private ShapeData bounds = new ShapeData();
    private int segments;
    /**
     * One [x, y] pair per vertex, as returned by ShapeMath.ellipsePoints.
     */
    private float[][] points;
    private int[][] screen;

    public PolygonShape() {
        super();
        bounds.kind = 2;
        segments = 3;
    }

    public final void load(DataInputStream input) throws IOException {
        name = input.readUTF();
        color = input.readInt();
        setAlpha(input.readUnsignedByte());
        bounds = new ShapeData(input);
        // Unlike ArcStripShape, the stored count is used as read, with no +1.
        segments = input.readUnsignedShort();
        readCommands(input);
    }



    public final void prepare() {
        points = ShapeMath.ellipsePoints(bounds.x, bounds.y, bounds.width, bounds.height, segments, bounds.startAngle, bounds.sweepAngle);
        screen = new int[points.length][2];
    }

    public final void computeScreen() {
        for (int i = 0; i < points.length; i++) {
            screen[i][0] = toScreen(points[i][0], 0);
            screen[i][1] = toScreen(points[i][1], 1);
        }
    }

    public final void paint(Graphics graphics) {
        int i;

        if (hidden) {
            return;
        }

        if (group.viewport.colorEnabled) {
            graphics.setColor(color);
        }

        if (filled) {
            // Filled polygons are drawn as a fan from vertex 0: five vertices give triangles
            // (0,2,1), (0,3,2) and (0,4,3), so n vertices take n - 2 triangles.
            for (i = 2; i < points.length; i++) {
                graphics.fillTriangle(screen[0][0], screen[0][1], screen[i][0], screen[i][1], screen[i - 1][0], screen[i - 1][1]);
            }
        } else {
            graphics.setStrokeStyle(strokeStyle);
            for (i = 1; i < points.length; i++) {
                graphics.drawLine(screen[i][0], screen[i][1], screen[i - 1][0], screen[i - 1][1]);
            }

            // The loop leaves i at points.length; stepping back gives the last vertex, which is
            // joined to vertex 0 to close the outline.
            i--;

            graphics.drawLine(screen[0][0], screen[0][1], screen[i][0], screen[i][1]);
        }
    }

    public final void animate(boolean starting, boolean dirty) {
        int t;
        Command2 c;
        for (int i = 0; i < commandCount; i++) {
            c = (Command2) commands.elementAt(i);
            c.update(group.viewport.frame);

            if (c.isActive()) {
                // Codes 2 to 5 move or resize the box, and codes 10 and 11 change the start and
                // sweep angles; each of these sets dirty so the vertices are rebuilt.
                switch ((t = c.getProperty())) {
                    case 0:
                        setAlpha(ShapeMath.interpolateFloat(c.getValues(), c.getProgress()));
                        break;

                    case 1:
                        color = ShapeMath.interpolateColor(c.getValues(), c.getProgress());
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

                    case 10:
                        bounds.startAngle = ShapeMath.interpolateInt(c.getValues(), c.getProgress());
                        dirty = true;
                        break;

                    case 11:
                        bounds.sweepAngle = ShapeMath.interpolateInt(c.getValues(), c.getProgress());
                        dirty = true;
                        break;
                }
            }
        }

        // A rebuild calls prepare before computeScreen, since prepare replaces both the vertex and
        // the pixel arrays.
        if (starting && dirty) {
            prepare();
            computeScreen();
        }
    }
}
