/*
 * Draws a batch of straight line segments whose end points and colours are spread along ramps and
 * can be animated frame by frame. load reads a name, alpha, segment count, five ramp descriptions
 * and the animation tracks. prepare expands each description into count values, computeScreen maps
 * those values to integer screen coordinates, and paint draws one segment per index. prepare has
 * to run before computeScreen and paint, because it allocates the arrays they index, and animate
 * repeats prepare and computeScreen whenever a track changed a description.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LineArray extends Shape
{
    /**
     * Expanded ramp values from prepare, in the row order x1, y1, x2, y2; each inner array holds
     * count entries, and segment i uses entry i of every row.
     */
    private float[][] curves;
    /**
     * Screen coordinates per segment, in the same row order as curves, filled by computeScreen.
     */
    private int[][] coords;
    private int[] colors;
    private int count;
    /**
     * Colour ramp description: its startAngle and sweepAngle fields hold the first and last packed
     * RGB colours, which resolveColors blends across the segments.
     */
    private ShapeData colorCurve;
    private ShapeData x1Curve;
    private ShapeData y1Curve;
    private ShapeData x2Curve;
    private ShapeData y2Curve;
    
    public LineArray() {
        super();
        this.curves = new float[4][];
        this.colorCurve = new ShapeData();
        this.x1Curve = new ShapeData();
        this.y1Curve = new ShapeData();
        this.x2Curve = new ShapeData();
        this.y2Curve = new ShapeData();
        // Two segments until load reads the real count.
        this.count = 2;
    }
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        // The read order here is the stream's layout: name, alpha, count, the colour description,
        // the four coordinate descriptions, then the tracks.
        this.name = dataInputStream.readUTF();
        this.setAlpha(dataInputStream.readUnsignedByte());
        // Unsigned short, so 0 to 65535 segments; zero gives empty arrays, and paint then draws
        // nothing.
        this.count = dataInputStream.readUnsignedShort();
        this.colorCurve = new ShapeData(dataInputStream);
        this.x1Curve = new ShapeData(dataInputStream);
        this.y1Curve = new ShapeData(dataInputStream);
        this.x2Curve = new ShapeData(dataInputStream);
        this.y2Curve = new ShapeData(dataInputStream);
        this.readCommands(dataInputStream);
    }
    
    public final void prepare() {
        // New arrays are built on each call, so a changed count or description takes effect here;
        // for example, with count 3 and an x1 description of a kind other than 2 or 3 going from x
        // 0 to y 10, curves[0] becomes 0, 5, 10.
        this.colors = ShapeMath.resolveColors(this.colorCurve, this.count);
        this.curves[0] = ShapeMath.resolveFloats(this.x1Curve, this.count);
        this.curves[1] = ShapeMath.resolveFloats(this.y1Curve, this.count);
        this.curves[2] = ShapeMath.resolveFloats(this.x2Curve, this.count);
        this.curves[3] = ShapeMath.resolveFloats(this.y2Curve, this.count);
        // Reallocated to match count; the entries stay zero until computeScreen fills them.
        this.coords = new int[4][this.count];
    }
    
    public final void computeScreen() {
        for (int i = 0; i < this.count; ++i) {
            // The x1 and x2 values share toScreen selector 0, and the y1 and y2 values share
            // selector 1.
            this.coords[0][i] = this.toScreen(this.curves[0][i], 0);
            this.coords[1][i] = this.toScreen(this.curves[1][i], 1);
            this.coords[2][i] = this.toScreen(this.curves[2][i], 0);
            this.coords[3][i] = this.toScreen(this.curves[3][i], 1);
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        graphics.setStrokeStyle(this.strokeStyle);
        // With colour on, each segment takes its own ramp colour; otherwise every segment is drawn
        // in whatever colour the graphics context already holds.
        if (this.group.viewport.colorEnabled) {
            for (int i = 0; i < this.count; ++i) {
                graphics.setColor(this.colors[i]);
                graphics.drawLine(this.coords[0][i], this.coords[1][i], this.coords[2][i], this.coords[3][i]);
            }
        }
        else {
            for (int j = 0; j < this.count; ++j) {
                graphics.drawLine(this.coords[0][j], this.coords[1][j], this.coords[2][j], this.coords[3][j]);
            }
        }
    }
    
    public final void animate(final boolean refresh, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            // Each track is first advanced to the viewport's current frame, and only an active
            // track writes a value.
            final Command2 command2 = (Command2)this.commands.elementAt(i);
            command2.update(this.group.viewport.frame);
            if (command2.isActive()) {
                final int property;
                // Property 0 sets alpha whatever index the track names; any other property first
                // picks a target by index.
                if ((property = command2.getProperty()) == 0) {
                    this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                }
                else {
                    final int target;
                    // Index 0 targets the colour ramp: 23 moves its first colour and 24 its last,
                    // blended channel by channel by interpolateColor; other properties on index 0
                    // change nothing.
                    if ((target = command2.getIndex()) == 0) {
                        if (property == 23) {
                            this.colorCurve.startAngle = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                            changed = true;
                        }
                        else if (property == 24) {
                            this.colorCurve.sweepAngle = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                            changed = true;
                        }
                    }
                    else {
                        ShapeData shapeData;
                        // Indices 1 to 4 pick the x1, y1, x2 or y2 description; any other index
                        // skips the track without marking a change.
                        if (target == 1) {
                            shapeData = this.x1Curve;
                        }
                        else if (target == 2) {
                            shapeData = this.y1Curve;
                        }
                        else if (target == 3) {
                            shapeData = this.x2Curve;
                        }
                        else if (target == 4) {
                            shapeData = this.y2Curve;
                        }
                        else {
                            continue;
                        }
                        // Properties 17 to 22 set float fields, and 23 and 24 set the integer
                        // angle fields through interpolateInt; an unknown property continues the
                        // loop and leaves changed as it was.
                        switch (property) {
                            case 17: {
                                shapeData.x = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 18: {
                                shapeData.y = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 19: {
                                shapeData.width = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 20: {
                                shapeData.height = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 21: {
                                shapeData.ax = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 22: {
                                shapeData.ay = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 23: {
                                shapeData.startAngle = ShapeMath.interpolateInt(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 24: {
                                shapeData.sweepAngle = ShapeMath.interpolateInt(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // Rebuilding only when the caller asks and something changed spares unchanged frames from
        // reallocating every array; changed may also arrive already true from the caller.
        if (refresh && changed) {
            this.prepare();
            this.computeScreen();
        }
    }
}
