/*
 * Draws count rounded rectangles, each with its own colour, position, size and corner arcs. load
 * reads seven ShapeData records. prepare turns origin into per-rectangle colours and the other six
 * into per-rectangle value rows, which computeScreen maps to screen coordinates and paint passes
 * to fillRoundRect or drawRoundRect. animate interpolates alpha and record fields, then on rebuild
 * reruns prepare and computeScreen.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRectArray extends Shape {
    private ShapeData origin;
    private ShapeData top;
    private ShapeData bottom;
    private ShapeData left;
    private ShapeData right;
    private ShapeData inner;
    private ShapeData outer;
    private int[] colors;
    /**
     * Six value rows, in the order of the records top, bottom, left, right, inner and outer;
     * coords holds the same rows after screen mapping, indexed [row][rectangle].
     */
    private float[][] rows = new float[6][];
    private int[][] coords;
    private int count;

    public RoundRectArray() {
        this.origin = new ShapeData();
        this.top = new ShapeData();
        this.bottom = new ShapeData();
        this.left = new ShapeData();
        this.right = new ShapeData();
        this.inner = new ShapeData();
        this.outer = new ShapeData();
        // Two rectangles by default, until load reads the real count.
        this.count = 2;
    }

    public final void load(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.setAlpha(stream.readUnsignedByte());
        // Read as an unsigned short, so count ranges from 0 to 65535; with 0, computeScreen and
        // paint loop over nothing.
        this.count = stream.readUnsignedShort();
        // The records are read in a fixed order that animate's index numbers follow: origin is 0,
        // then top is 1 through outer at 6.
        this.origin = new ShapeData(stream);
        this.top = new ShapeData(stream);
        this.bottom = new ShapeData(stream);
        this.left = new ShapeData(stream);
        this.right = new ShapeData(stream);
        this.inner = new ShapeData(stream);
        this.outer = new ShapeData(stream);
        this.readCommands(stream);
    }

    public final void prepare() {
        // computeScreen reads count entries from each resolved row, so each row must hold at least
        // count values; coords is reallocated on every call.
        this.colors = ShapeMath.resolveColors(this.origin, this.count);
        this.rows[0] = ShapeMath.resolveFloats(this.top, this.count);
        this.rows[1] = ShapeMath.resolveFloats(this.bottom, this.count);
        this.rows[2] = ShapeMath.resolveFloats(this.left, this.count);
        this.rows[3] = ShapeMath.resolveFloats(this.right, this.count);
        this.rows[4] = ShapeMath.resolveFloats(this.inner, this.count);
        this.rows[5] = ShapeMath.resolveFloats(this.outer, this.count);
        this.coords = new int[6][this.count];
    }

    public final void computeScreen() {
        for(int i = 0; i < this.count; ++i) {
            this.coords[0][i] = this.toScreen(this.rows[0][i], 0);
            this.coords[1][i] = this.toScreen(this.rows[1][i], 1);
            this.coords[2][i] = this.toScreen(this.rows[2][i], 2);
            this.coords[3][i] = this.toScreen(this.rows[3][i], 3);
            // Rows 4 and 5 are the corner arc width and height, so they are mapped on the width
            // and height axes 2 and 3 rather than as positions.
            this.coords[4][i] = this.toScreen(this.rows[4][i], 2);
            this.coords[5][i] = this.toScreen(this.rows[5][i], 3);
        }

    }

    public final void paint(Graphics graphics) {
        if (!this.hidden) {
            // Stroke style affects only the outline branch, but it is set before both.
            graphics.setStrokeStyle(this.strokeStyle);
            int i;
            // With colour enabled each rectangle gets colors[i]; otherwise every rectangle is
            // drawn in the Graphics' current colour.
            if (this.group.viewport.colorEnabled) {
                if (this.filled) {
                    for(i = 0; i < this.count; ++i) {
                        graphics.setColor(this.colors[i]);
                        // Arguments follow the MIDP order: x, y, width, height, arc width, arc
                        // height.
                        graphics.fillRoundRect(this.coords[0][i], this.coords[1][i], this.coords[2][i], this.coords[3][i], this.coords[4][i], this.coords[5][i]);
                    }
                } else {
                    for(i = 0; i < this.count; ++i) {
                        graphics.setColor(this.colors[i]);
                        graphics.drawRoundRect(this.coords[0][i], this.coords[1][i], this.coords[2][i], this.coords[3][i], this.coords[4][i], this.coords[5][i]);
                    }
                }
            } else if (this.filled) {
                for(i = 0; i < this.count; ++i) {
                    graphics.fillRoundRect(this.coords[0][i], this.coords[1][i], this.coords[2][i], this.coords[3][i], this.coords[4][i], this.coords[5][i]);
                }
            } else {
                for(i = 0; i < this.count; ++i) {
                    graphics.drawRoundRect(this.coords[0][i], this.coords[1][i], this.coords[2][i], this.coords[3][i], this.coords[4][i], this.coords[5][i]);
                }
            }
        }

    }

    public final void animate(boolean rebuild, boolean changed) {
        for(int i = 0; i < this.commandCount; ++i) {
            Command2 command;
            (command = (Command2)this.commands.elementAt(i)).update(this.group.viewport.frame);
            // Each command is updated with the viewport's current frame and is applied only while
            // isActive reports true.
            if (command.isActive()) {
                int property;
                if ((property = command.getProperty()) == 0) {
                    // Alpha alone does not set changed.
                    this.setAlpha(ShapeMath.interpolateFloat(command.getValues(), command.getProgress()));
                } else {
                    int target;
                    // Index 0 addresses origin, where only properties 23 and 24 act. Indexes 1 to
                    // 6 pick top through outer, and any other index skips the command.
                    if ((target = command.getIndex()) == 0) {
                        if (property == 23) {
                            this.origin.startAngle = ShapeMath.interpolateColor(command.getValues(), command.getProgress());
                            changed = true;
                        } else if (property == 24) {
                            this.origin.sweepAngle = ShapeMath.interpolateColor(command.getValues(), command.getProgress());
                            changed = true;
                        }
                    } else {
                        ShapeData data;
                        if (target == 1) {
                            data = this.top;
                        } else if (target == 2) {
                            data = this.bottom;
                        } else if (target == 3) {
                            data = this.left;
                        } else if (target == 4) {
                            data = this.right;
                        } else if (target == 5) {
                            data = this.inner;
                        } else {
                            if (target != 6) {
                                continue;
                            }

                            data = this.outer;
                        }

                        // Properties 17 to 24 set x, y, width, height, ax, ay, startAngle and
                        // sweepAngle of the chosen record; any other value leaves the record
                        // unchanged.
                        switch(property) {
                            case 17:
                                data.x = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 18:
                                data.y = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 19:
                                data.width = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 20:
                                data.height = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 21:
                                data.ax = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 22:
                                data.ay = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 23:
                                data.startAngle = ShapeMath.interpolateInt(command.getValues(), command.getProgress());
                                changed = true;
                                break;
                            case 24:
                                data.sweepAngle = ShapeMath.interpolateInt(command.getValues(), command.getProgress());
                                changed = true;
                        }
                    }
                }
            }
        }

        // prepare re-resolves the rows from the updated records before computeScreen maps them; in
        // the reverse order, computeScreen would map the old rows.
        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }

    }
}
