/*
 * Draws an open polyline straight through a list of animated points, without resampling. load
 * supplies the point list, and prepare sizes the screen array to the point count. computeScreen
 * then maps every point to pixels, and paint joins neighbouring points with lines. animate moves
 * single points by 1-based index. On rebuild it recomputes only screen positions, because the
 * point count never changes after load.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PointChain extends Shape {
    private float[][] points;
    private int[][] screenPoints;

    public PointChain() {
        // Starts with three points at the origin; load replaces the array.
        this.points = new float[3][2];
        this.points[0][0] = 0.0f;
        this.points[0][1] = 0.0f;
        this.points[1][0] = 0.0f;
        this.points[1][1] = 0.0f;
        this.points[2][0] = 0.0f;
        this.points[2][1] = 0.0f;
    }

    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        this.setAlpha(dataInputStream.readUnsignedByte());
        // The count is an unsigned short, so 0 to 65535 points, each read as two floats, x then y.
        this.points = new float[dataInputStream.readUnsignedShort()][2];
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = dataInputStream.readFloat();
            this.points[i][1] = dataInputStream.readFloat();
        }
        this.readCommands(dataInputStream);
    }

    public final void prepare() {
        // Must run after load and before computeScreen, which writes into this array by the
        // points' indexes.
        this.screenPoints = new int[this.points.length][2];
    }

    public final void computeScreen() {
        for (int i = 0; i < this.points.length; ++i) {
            this.screenPoints[i][0] = this.toScreen(this.points[i][0], 0);
            this.screenPoints[i][1] = this.toScreen(this.points[i][1], 1);
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        if (group.viewport.colorEnabled) {
            graphics.setColor(this.color);
        }
        graphics.setStrokeStyle(this.strokeStyle);
        // Draws length - 1 segments, each from a point back to the one before it. Fewer than two
        // points draw nothing.
        for (int i = 1; i < this.screenPoints.length; ++i) {
            graphics.drawLine(this.screenPoints[i][0], this.screenPoints[i][1], this.screenPoints[i - 1][0], this.screenPoints[i - 1][1]);
        }
    }

    @Override
    public final void animate(boolean rebuild, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2) this.commands.elementAt(i);
            command2.update(group.viewport.frame);
            if (command2.isActive()) {
                final int property = command2.getProperty();
                if (property == 0) {
                    this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                } else if (property == 1) {
                    this.color = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                } else {
                    // Index 1 addresses points[0]. Index 0, or any index past the end, skips the
                    // command without setting changed.
                    final int point = command2.getIndex() - 1;
                    if (point < 0 || point >= this.points.length) {
                        continue;
                    }
                    switch (property) {
                        case 2: {
                            this.points[point][0] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                            changed = true;
                            break;
                        }
                        case 3: {
                            this.points[point][1] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                            changed = true;
                            break;
                        }
                    }
                }
            }
        }
        if (rebuild && changed) {
            this.computeScreen();
        }
    }
}
