/*
 * Draws a batch of arcs, each with its own color, bounding box and angles, where every property is
 * generated from one parameter record. load reads the name, alpha, arc count and seven ShapeData
 * records from the stream, then the animation commands. prepare expands the records into per-arc
 * arrays through ShapeMath, and computeScreen maps the four coordinate arrays to screen ints.
 * paint draws from those arrays. animate edits record fields in place and, while seeking, reruns
 * prepare and computeScreen so the arrays pick up the new values.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ArcArray extends Shape {
    /**
     * As prepare shows, baseParams feeds the per-arc colors, the next four records feed the x, y,
     * width and height arrays, and fifthParams and sixthParams feed the start and sweep angles.
     */
    private ShapeData baseParams, firstParams, secondParams;
    private ShapeData thirdParams, fourthParams, fifthParams, sixthParams;
    /**
     * Number of arcs. load replaces it with an unsigned short, so it ranges from 0 to 65535, and
     * zero leaves every loop empty.
     */
    private int count = 2;
    private int[] colors;
    private int[] startAngles;
    private int[] sweepAngles;
    /**
     * One float array per slot 0 to 3, filled in prepare, each holding count entries.
     */
    private float[][] coords = new float[4][];
    /**
     * Screen-space ints in the same layout as coords. They are sized in prepare, so computeScreen
     * and paint need prepare to have run first.
     */
    private int[][] screenCoords;

    public ArcArray() {
        baseParams = new ShapeData();
        firstParams = new ShapeData();
        secondParams = new ShapeData();
        thirdParams = new ShapeData();
        fourthParams = new ShapeData();
        fifthParams = new ShapeData();
        sixthParams = new ShapeData();
    }

    public final void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        setAlpha(in.readUnsignedByte());
        count = in.readUnsignedShort();

        // The seven records are read in a fixed order that must match the stream layout, and
        // readCommands starts right after the last one.
        baseParams = new ShapeData(in);
        firstParams = new ShapeData(in);
        secondParams = new ShapeData(in);
        thirdParams = new ShapeData(in);
        fourthParams = new ShapeData(in);
        fifthParams = new ShapeData(in);
        sixthParams = new ShapeData(in);

        readCommands(in);
    }

    public final void prepare() {
        // Each resolve call produces count values from one record. paint indexes colors,
        // startAngles and sweepAngles with the same arc index, so all of them need count entries.
        colors = ShapeMath.resolveColors(baseParams, count);
        coords[0] = ShapeMath.resolveFloats(firstParams, count);
        coords[1] = ShapeMath.resolveFloats(secondParams, count);
        coords[2] = ShapeMath.resolveFloats(thirdParams, count);
        coords[3] = ShapeMath.resolveFloats(fourthParams, count);
        startAngles = ShapeMath.resolveInts(fifthParams, count);
        sweepAngles = ShapeMath.resolveInts(sixthParams, count);
        // Reallocated on every prepare so its width follows count.
        screenCoords = new int[4][count];
    }

    public final void computeScreen() {
        for (int idx = 0; idx < count; idx++) {
            // The second argument tells toScreen which of the four slots the value belongs to.
            screenCoords[0][idx] = toScreen(coords[0][idx], 0);
            screenCoords[1][idx] = toScreen(coords[1][idx], 1);
            screenCoords[2][idx] = toScreen(coords[2][idx], 2);
            screenCoords[3][idx] = toScreen(coords[3][idx], 3);
        }
    }

    public final void paint(Graphics g) {
        if (hidden) return;
        // The stroke style is set once for all arcs.
        g.setStrokeStyle(strokeStyle);
        // With color disabled, the loops below skip setColor, so every arc uses whatever color the
        // Graphics already holds.
        if (group.viewport.colorEnabled) {
            if (filled) {
                for (int idx = 0; idx < count; idx++) {
                    g.setColor(colors[idx]);
                    // As MIDP defines it, fillArc takes x, y, width and height, then the start and
                    // sweep angles in degrees.
                    g.fillArc(screenCoords[0][idx], screenCoords[1][idx], screenCoords[2][idx], screenCoords[3][idx],
                            startAngles[idx], sweepAngles[idx]);
                }
            } else {
                for (int idx = 0; idx < count; idx++) {
                    g.setColor(colors[idx]);
                    g.drawArc(screenCoords[0][idx], screenCoords[1][idx], screenCoords[2][idx], screenCoords[3][idx],
                            startAngles[idx], sweepAngles[idx]);
                }
            }
        } else {
            if (filled) {
                for (int idx = 0; idx < count; idx++) {
                    g.fillArc(screenCoords[0][idx], screenCoords[1][idx], screenCoords[2][idx], screenCoords[3][idx],
                            startAngles[idx], sweepAngles[idx]);
                }
            } else {
                for (int idx = 0; idx < count; idx++) {
                    g.drawArc(screenCoords[0][idx], screenCoords[1][idx], screenCoords[2][idx], screenCoords[3][idx],
                            startAngles[idx], sweepAngles[idx]);
                }
            }
        }
    }

    public final void animate(boolean seeking, boolean geometryChanged) {
        // Each command is advanced to the viewport's current frame before its activity is checked,
        // so inactive commands still track the frame.
        for (int idx = 0; idx < commandCount; idx++) {
            Command2 cmd = (Command2) commands.elementAt(idx);
            cmd.update(group.viewport.frame);
            if (!cmd.isActive()) continue;

            int type = cmd.getProperty();
            // Property 0 is alpha and applies to the whole shape, whatever the command's index.
            if (type == 0) {
                setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
                continue;
            }
            int target = cmd.getIndex();
            // Index 0 addresses baseParams, and only properties 23 and 24 change it; any other
            // property with index 0 is dropped.
            if (target == 0) {
                if (type == 23) {
                    baseParams.startAngle = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
                    geometryChanged = true;
                } else if (type == 24) {
                    baseParams.sweepAngle = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
                    geometryChanged = true;
                }
                continue;
            }
            ShapeData sd;
            // Indexes 1 to 6 choose the record to edit, and any other index skips the command.
            if (target == 1) sd = firstParams;
            else if (target == 2) sd = secondParams;
            else if (target == 3) sd = thirdParams;
            else if (target == 4) sd = fourthParams;
            else if (target == 5) sd = fifthParams;
            else if (target == 6) sd = sixthParams;
            else continue;

            // Properties 17 to 24 each write one field of the chosen record; unlisted properties
            // leave it unchanged.
            switch (type) {
                case 17 -> { sd.x = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 18 -> { sd.y = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 19 -> { sd.width = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 20 -> { sd.height = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 21 -> { sd.ax = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 22 -> { sd.ay = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 23 -> { sd.startAngle = ShapeMath.interpolateInt(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
                case 24 -> { sd.sweepAngle = ShapeMath.interpolateInt(cmd.getValues(), cmd.getProgress()); geometryChanged = true; }
            }
        }

        // Edited records reach the drawn arcs only through this rebuild. It runs while seeking,
        // when a field changed or when the caller passed geometryChanged as true.
        if (seeking && geometryChanged) {
            prepare();
            computeScreen();
        }
    }
}
