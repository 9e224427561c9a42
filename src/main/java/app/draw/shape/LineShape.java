/*
 * Draws a single straight line between two model points that animation commands can move. load
 * fills points, computeScreen maps them to pixels in screen, and paint draws only from screen.
 * After any change, computeScreen has to run before paint can show it; animate does that when
 * starting is true.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LineShape extends Shape {

    /**
     * x and y of the first end, then x and y of the second end.
     */
    private float[] points;
    private int[] screen;

    public LineShape() {
        super();
        points = new float[4];
        // Both arrays are allocated here, so computeScreen can run without a prepare step.
        screen = new int[points.length];
        points[0] = 0F;
        points[1] = 0F;
        points[2] = 0F;
        points[3] = 0F;
    }

    public final void load(DataInputStream f) throws IOException {
        name = f.readUTF();
        color = f.readInt();
        setAlpha(f.readUnsignedByte());
        points[0] = f.readFloat();
        points[1] = f.readFloat();
        points[2] = f.readFloat();
        points[3] = f.readFloat();
        readCommands(f);
    }



    public final void computeScreen() {
        screen[0] = toScreen(points[0], 0);
        screen[1] = toScreen(points[1], 1);
        screen[2] = toScreen(points[2], 0);
        screen[3] = toScreen(points[3], 1);
    }

    public final void paint(Graphics graphics) {
        if (hidden) {
            return;
        }

        // With colour disabled, the line uses whatever colour the Graphics already holds.
        if (group.viewport.colorEnabled) {
            graphics.setColor(color);
        }

        graphics.setStrokeStyle(strokeStyle);
        graphics.drawLine(screen[0], screen[1], screen[2], screen[3]);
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
                        // Colour and alpha need no pixel update, so they leave dirty alone.
                        color = ShapeMath.interpolateColor(c.getValues(), c.getProgress());
                        break;

                    case 2:
                        // Property 2 changes an x coordinate and property 3 a y coordinate; index
                        // 1 selects the first end and index 2 the second.
                        switch (c.getIndex()) {
                            case 1:
                                points[0] = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;

                            case 2:
                                points[2] = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;
                        }
                        break;

                    case 3:
                        switch (c.getIndex()) {
                            case 1:
                                points[1] = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;

                            case 2:
                                points[3] = ShapeMath.interpolateFloat(c.getValues(), c.getProgress());
                                dirty = true;
                                break;
                        }
                        break;
                }
            }
        }

        // Screen coordinates are recomputed only when starting is set and an endpoint moved.
        if (starting && dirty) {
            computeScreen();
        }
    }
}
