/*
 * Draws a thick polyline as a chain of TriangleArcShape segments whose joint positions come from
 * two parameter records. load reads the color, alpha, point count, both records and the stroke
 * width. prepare expands the records into segmentCount points and builds one child segment between
 * each consecutive pair, binding each to this shape's group. computeScreen, bind and paint then
 * forward to every child. animate edits the color, width or record fields and, while seeking,
 * rebuilds the children.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ThickParametricLine extends Shape {
    private ShapeData startParams, endParams;
    private float strokeWidth;
    /**
     * Number of points, which is one more than the number of segments.
     */
    private int segmentCount = 3;
    private TriangleArcShape[] segments;

    public ThickParametricLine() {
        startParams = new ShapeData();
        endParams = new ShapeData();
        strokeWidth = 0;
    }

    public final void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        color = in.readInt();
        setAlpha(in.readUnsignedByte());
        // The stream stores the segment count, so one is added to get the point count; a stored 0
        // gives a single point and no segments.
        segmentCount = in.readUnsignedShort() + 1;

        startParams = new ShapeData(in);
        endParams = new ShapeData(in);
        strokeWidth = in.readFloat();

        readCommands(in);
    }

    public final void prepare() {
        // positions[0] comes from startParams and positions[1] from endParams. Segment idx takes
        // entries idx and idx+1 of both, so neighbours share a point; with segmentCount 3, segment
        // 0 joins points 0 and 1 and segment 1 joins points 1 and 2.
        float[][] positions = new float[2][];
        positions[0] = ShapeMath.resolveFloats(startParams, segmentCount);
        positions[1] = ShapeMath.resolveFloats(endParams, segmentCount);

        // New children are made on every prepare, so color and strokeWidth changes reach the
        // drawing only through a rebuild.
        segments = new TriangleArcShape[segmentCount - 1];
        for (int idx = 0; idx < segments.length; idx++) {
            segments[idx] = new TriangleArcShape(color, 0,
                    positions[0][idx], positions[1][idx],
                    positions[0][idx + 1], positions[1][idx + 1],
                    strokeWidth);
            // Children share this shape's group from creation, and bind below rebinds them when
            // the group changes.
            segments[idx].bind(group);
        }
    }

    public final void computeScreen() {
        for (int idx = 0; idx < segments.length; idx++) {
            segments[idx].computeScreen();
        }
    }

    public final void bind(Group newGroup) {
        super.bind(newGroup);
        // bind walks segments, so it needs prepare to have run first.
        for (int idx = 0; idx < segments.length; idx++) {
            segments[idx].bind(group);
        }
    }

    public final void paint(Graphics g) {
        if (hidden) return;
        // hidden is checked once for the whole chain.
        for (int idx = 0; idx < segments.length; idx++) {
            segments[idx].paint(g);
        }
    }

    public final void animate(boolean seeking, boolean geometryChanged) {
        for (int idx = 0; idx < commandCount; idx++) {
            Command2 cmd = (Command2) commands.elementAt(idx);
            cmd.update(group.viewport.frame);
            if (!cmd.isActive()) continue;

            int type = cmd.getProperty();
            // Alpha leaves geometryChanged alone, unlike color and width, which are baked into the
            // children.
            if (type == 0) {
                setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
            } else if (type == 1) {
                color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
                geometryChanged = true;
            } else if (type == 12) {
                strokeWidth = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                geometryChanged = true;
            } else {
                ShapeData sd;
                int target = cmd.getIndex();
                // Index 0 edits startParams and 1 edits endParams; other indexes skip the command.
                if (target == 0) {
                    sd = startParams;
                } else if (target == 1) {
                    sd = endParams;
                } else {
                    continue;
                }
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
        }

        // Rebuilding replaces every child, then maps the new ones to the screen.
        if (seeking && geometryChanged) {
            prepare();
            computeScreen();
        }
    }
}
