/*
 * Draws a polyline as a chain of TriangleArcShape segments, one between each pair of consecutive
 * points, all using this shape's colour and width. load reads the points and prepare builds the
 * segments from them. computeScreen, bind and paint each loop over the segments, so prepare must
 * run before any of those three. animate interpolates alpha, colour and single point coordinates,
 * and when asked to rebuild it recreates every segment from the new points.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PathShape extends Shape {
    /**
     * Each entry is an {x, y} pair; load replaces the constructor's three zeroed points with as
     * many as the stream lists.
     */
    private float[][] points = new float[3][2];
    private float width;
    private TriangleArcShape[] segments;

    public PathShape() {
        this.points[0][0] = 0.0F;
        this.points[0][1] = 0.0F;
        this.points[1][0] = 0.0F;
        this.points[1][1] = 0.0F;
        this.points[2][0] = 0.0F;
        this.points[2][1] = 0.0F;
        this.width = 0.0F;
    }

    public final void load(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.color = stream.readInt();
        this.setAlpha(stream.readUnsignedByte());
        this.points = new float[stream.readUnsignedShort()][2];

        for(int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = stream.readFloat();
            this.points[i][1] = stream.readFloat();
        }

        this.width = stream.readFloat();
        this.readCommands(stream);
    }

    public final void prepare() {
        // n points give n - 1 segments, e.g. 4 points give 3; each new segment is bound to the
        // shape's current group.
        this.segments = new TriangleArcShape[this.points.length - 1];

        for(int i = 0; i < this.segments.length; ++i) {
            this.segments[i] = new TriangleArcShape(this.color, 0, this.points[i][0], this.points[i][1], this.points[i + 1][0], this.points[i + 1][1], this.width);
            this.segments[i].bind(this.group);
        }

    }

    public final void computeScreen() {
        for(int i = 0; i < this.segments.length; ++i) {
            this.segments[i].computeScreen();
        }

    }

    public final void bind(Group transform) {
        super.bind(transform);

        for(int i = 0; i < this.segments.length; ++i) {
            this.segments[i].bind(transform);
        }

    }

    public final void paint(Graphics graphics) {
        if (!this.hidden) {
            for(int i = 0; i < this.segments.length; ++i) {
                this.segments[i].paint(graphics);
            }
        }

    }

    public final void animate(boolean rebuild, boolean changed) {
        for(int i = 0; i < this.commandCount; ++i) {
            Command2 command;
            (command = (Command2)this.commands.elementAt(i)).update(this.group.viewport.frame);
            if (command.isActive()) {
                int property;
                if ((property = command.getProperty()) == 0) {
                    // Alpha changes do not set changed, so on their own they never rebuild the
                    // segments.
                    this.setAlpha(ShapeMath.interpolateFloat(command.getValues(), command.getProgress()));
                } else if (property == 1) {
                    this.color = ShapeMath.interpolateColor(command.getValues(), command.getProgress());
                    changed = true;
                } else {
                    int point;
                    // Command indexes are one-based for points: index 1 targets points[0], and
                    // index 0 or anything past the last point is ignored. Property 2 sets x and
                    // property 3 sets y.
                    if ((point = command.getIndex() - 1) >= 0 && point < this.points.length) {
                        switch(property) {
                            case 2:
                                this.points[point][0] = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 3:
                                this.points[point][1] = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                        }
                    }
                }
            }
        }

        // Rebuilding creates new segments from the current colour, points and width, then
        // recomputes their screen positions.
        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }

    }
}
