/*
 * Draws an open polyline through points sampled from a list of control points, and animates those
 * control points frame by frame. load reads the name, colour, alpha, sample count and control
 * points from the stream. prepare turns the control points into samples through
 * ShapeMath.smoothCurve and sizes the screen array to match. computeScreen maps each sample to
 * pixels, and paint joins consecutive samples with lines. prepare must run before computeScreen
 * and paint, because samples and screenSamples stay null until it does.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BezierCurve extends Shape {
    private float[][] control;
    private float[][] samples;
    private int[][] screenSamples;
    private int sampleCount;

    public BezierCurve() {
        // Starts with three control points at the origin; load replaces the whole array.
        this.control = new float[3][2];
        this.control[0][0] = 0.0f;
        this.control[0][1] = 0.0f;
        this.control[1][0] = 0.0f;
        this.control[1][1] = 0.0f;
        this.control[2][0] = 0.0f;
        this.control[2][1] = 0.0f;
        this.sampleCount = 3;
    }

    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        this.setAlpha(dataInputStream.readUnsignedByte());
        // The stream stores one less than the sample count, so a stored 0 gives 1 sample and 65535
        // gives 65536.
        this.sampleCount = dataInputStream.readUnsignedShort() + 1;
        // The control point count is read separately. A count of zero leaves an empty control
        // array.
        this.control = new float[dataInputStream.readUnsignedShort()][2];
        for (int i = 0; i < this.control.length; ++i) {
            this.control[i][0] = dataInputStream.readFloat();
            this.control[i][1] = dataInputStream.readFloat();
        }
        this.readCommands(dataInputStream);
    }

    public final void prepare() {
        this.samples = ShapeMath.smoothCurve(this.control, this.sampleCount);
        this.screenSamples = new int[this.samples.length][2];
    }

    public final void computeScreen() {
        for (int i = 0; i < this.samples.length; ++i) {
            this.screenSamples[i][0] = this.toScreen(this.samples[i][0], 0);
            this.screenSamples[i][1] = this.toScreen(this.samples[i][1], 1);
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // When colour is disabled, the line uses whatever colour the Graphics already holds.
        if (group.viewport.colorEnabled) {
            graphics.setColor(this.color);
        }
        graphics.setStrokeStyle(this.strokeStyle);
        // Starting at index 1 draws samples.length - 1 segments: 4 samples give 3 lines, and 0 or
        // 1 sample draws nothing.
        for (int i = 1; i < this.samples.length; ++i) {
            graphics.drawLine(this.screenSamples[i][0], this.screenSamples[i][1], this.screenSamples[i - 1][0], this.screenSamples[i - 1][1]);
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
                    // Command indexes are 1-based, so index 1 targets control[0]. Indexes outside
                    // the array skip the command.
                    final int point = command2.getIndex() - 1;
                    if (point < 0 || point >= this.control.length) {
                        continue;
                    }
                    switch (property) {
                        case 2: {
                            this.control[point][0] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                            changed = true;
                            break;
                        }
                        case 3: {
                            this.control[point][1] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                            changed = true;
                            break;
                        }
                    }
                }
            }
        }
        // Alpha and colour edits leave changed false because they move no sample. Samples and
        // screen positions are rebuilt only after control-point edits, or when the caller passes
        // changed as true, and in both cases only when rebuild is set.
        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }
    }
}
