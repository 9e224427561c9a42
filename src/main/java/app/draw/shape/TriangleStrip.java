/*
 * Fills a band of quadrilaterals, each split into two triangles, between two edges taken from a
 * rotated rectangle, with one colour per band segment. load reads alpha, a ShapeData record, a
 * phase and the sample count. prepare gets the rectangle's corners rotated by phase from ShapeMath
 * and expands corner pairs into sampleCount coordinates along each edge. It also resolves
 * sampleCount - 1 colours from the record's startAngle and sweepAngle. computeScreen maps the
 * samples to pixels, paint fills the segments, and animate changes phase, colour endpoints or
 * geometry, rebuilding when rebuild is set.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriangleStrip extends Shape {
    /**
     * samples[0] and samples[1] hold x and y along one edge, and samples[2] and samples[3] along
     * the other, each sampleCount long.
     */
    private float[][] samples;
    private int[][] screenSamples;
    private int[] colors;
    private int sampleCount;
    private ShapeData spline;
    private int phase;

    public TriangleStrip() {
        this.samples = new float[4][];
        this.spline = new ShapeData();
        this.spline.kind = 2;
        this.sampleCount = 3;
    }

    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.setAlpha(dataInputStream.readUnsignedByte());
        this.spline = new ShapeData(dataInputStream);
        // Read as a signed short, so the phase may be negative.
        this.phase = dataInputStream.readShort();
        // Stored as one less than the count, so the count ranges from 1 to 65536.
        this.sampleCount = dataInputStream.readUnsignedShort() + 1;
        this.readCommands(dataInputStream);
    }

    public final void prepare() {
        final float[] rotatedRectCorners = ShapeMath.rotatedRectCorners(this.spline.x, this.spline.y, this.spline.width, this.spline.height, this.phase);
        // Corner values 0 and 4 form one pair, 1 and 5 the next, and so on. Each pair is expanded
        // into sampleCount values.
        this.samples[0] = ShapeMath.resolveFloats(new ShapeData(rotatedRectCorners[0], rotatedRectCorners[4]), this.sampleCount);
        this.samples[1] = ShapeMath.resolveFloats(new ShapeData(rotatedRectCorners[1], rotatedRectCorners[5]), this.sampleCount);
        this.samples[2] = ShapeMath.resolveFloats(new ShapeData(rotatedRectCorners[2], rotatedRectCorners[6]), this.sampleCount);
        this.samples[3] = ShapeMath.resolveFloats(new ShapeData(rotatedRectCorners[3], rotatedRectCorners[7]), this.sampleCount);
        // One colour per segment, so sampleCount 4 gives 3 colours, resolved from startAngle and
        // sweepAngle.
        this.colors = ShapeMath.resolveColors(new ShapeData(this.spline.startAngle, this.spline.sweepAngle), this.sampleCount - 1);
        this.screenSamples = new int[4][this.sampleCount];
    }

    public final void computeScreen() {
        for (int i = 0; i < this.sampleCount; ++i) {
            this.screenSamples[0][i] = this.toScreen(this.samples[0][i], 0);
            this.screenSamples[1][i] = this.toScreen(this.samples[1][i], 1);
            // Arrays 2 and 3 are the x and y of the second edge, so they map with axes 0 and 1,
            // like the first edge.
            this.screenSamples[2][i] = this.toScreen(this.samples[2][i], 0);
            this.screenSamples[3][i] = this.toScreen(this.samples[3][i], 1);
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // Nothing is drawn while colour is disabled.
        if (group.viewport.colorEnabled) {
            for (int i = 1; i < this.sampleCount; ++i) {
                graphics.setColor(this.colors[i - 1]);
                // Segment i is the quad between samples i - 1 and i on both edges. This triangle
                // takes the first edge's two samples and the second edge's earlier one, and the
                // next triangle covers the rest. sampleCount 4 draws 3 segments as 6 triangles.
                graphics.fillTriangle(this.screenSamples[0][i], this.screenSamples[1][i], this.screenSamples[0][i - 1], this.screenSamples[1][i - 1], this.screenSamples[2][i - 1], this.screenSamples[3][i - 1]);
                graphics.fillTriangle(this.screenSamples[0][i], this.screenSamples[1][i], this.screenSamples[2][i], this.screenSamples[3][i], this.screenSamples[2][i - 1], this.screenSamples[3][i - 1]);
            }
        }
    }

    @Override
    public final void animate(boolean rebuild, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2) this.commands.elementAt(i);
            command2.update(group.viewport.frame);
            if (command2.isActive()) {
                final int property = command2.getProperty();
                final int index = command2.getIndex();
                switch (property) {
                    // Property 11 sets the rotation phase, which prepare passes to
                    // rotatedRectCorners.
                    case 11: {
                        this.phase = ShapeMath.interpolateInt(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 0: {
                        this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                        break;
                    }
                    // Property 1 edits the colour endpoints: index 0 the start, index 1 the end.
                    // Any other index is ignored.
                    case 1: {
                        switch (index) {
                            case 0: {
                                this.spline.startAngle = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 1: {
                                this.spline.sweepAngle = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.spline.x = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 3: {
                        this.spline.y = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 4: {
                        this.spline.width = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 5: {
                        this.spline.height = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                }
            }
        }
        // prepare reallocates samples, colours and screenSamples from the edited record, so it
        // must run before computeScreen.
        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }
    }
}
