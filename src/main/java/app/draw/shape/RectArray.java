/*
 * Draws a row of rectangles whose positions, sizes and colours are spread across the rectangles
 * from ShapeData descriptions. load reads the name, alpha, rectangle count and five ShapeData
 * records. prepare expands the first record into one colour per rectangle and the other four into
 * per-rectangle x, y, width and height arrays, then sizes the screen table. computeScreen maps
 * every value to pixels, and paint fills or outlines each rectangle. animate edits fields of the
 * five records, and a rebuild reruns prepare and computeScreen so the expanded arrays follow the
 * edits.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RectArray extends Shape {
    /**
     * edges[0] to edges[3] hold the per-rectangle x, y, width and height in that order, the
     * argument order of fillRect and drawRect.
     */
    private float[][] edges;
    /**
     * Indexed [edge][rectangle], in the same edge order as edges.
     */
    private int[][] screenRects;
    private int[] colors;
    private int rectCount;
    /**
     * Source of the colours: animate writes interpolated colours into its startAngle and
     * sweepAngle fields, and prepare passes it to resolveColors.
     */
    private ShapeData anchor;
    private ShapeData cornerB;
    private ShapeData cornerC;
    private ShapeData cornerD;
    private ShapeData cornerE;

    public RectArray() {
        this.edges = new float[4][];
        this.anchor = new ShapeData();
        this.cornerB = new ShapeData();
        this.cornerC = new ShapeData();
        this.cornerD = new ShapeData();
        this.cornerE = new ShapeData();
        // Two rectangles until load reads the real count. load reads no colour field, because the
        // colours come from anchor.
        this.rectCount = 2;
    }

    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.setAlpha(dataInputStream.readUnsignedByte());
        // A count of zero makes every loop below skip, so nothing is drawn.
        this.rectCount = dataInputStream.readUnsignedShort();
        this.anchor = new ShapeData(dataInputStream);
        this.cornerB = new ShapeData(dataInputStream);
        this.cornerC = new ShapeData(dataInputStream);
        this.cornerD = new ShapeData(dataInputStream);
        this.cornerE = new ShapeData(dataInputStream);
        this.readCommands(dataInputStream);
    }

    public final void prepare() {
        // Each call allocates fresh arrays, so a rebuild replaces the previous arrays rather than
        // editing them.
        this.colors = ShapeMath.resolveColors(this.anchor, this.rectCount);
        this.edges[0] = ShapeMath.resolveFloats(this.cornerB, this.rectCount);
        this.edges[1] = ShapeMath.resolveFloats(this.cornerC, this.rectCount);
        this.edges[2] = ShapeMath.resolveFloats(this.cornerD, this.rectCount);
        this.edges[3] = ShapeMath.resolveFloats(this.cornerE, this.rectCount);
        this.screenRects = new int[4][this.rectCount];
    }

    public final void computeScreen() {
        for (int i = 0; i < this.rectCount; ++i) {
            // toScreen receives axes 0 to 3, so x, y, width and height are each mapped by their
            // own axis.
            this.screenRects[0][i] = this.toScreen(this.edges[0][i], 0);
            this.screenRects[1][i] = this.toScreen(this.edges[1][i], 1);
            this.screenRects[2][i] = this.toScreen(this.edges[2][i], 2);
            this.screenRects[3][i] = this.toScreen(this.edges[3][i], 3);
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        graphics.setStrokeStyle(this.strokeStyle);
        // With colour disabled, setColor is never called, so every rectangle uses the Graphics'
        // current colour instead of its own.
        if (group.viewport.colorEnabled) {
            if (this.filled) {
                for (int i = 0; i < this.rectCount; ++i) {
                    graphics.setColor(this.colors[i]);
                    graphics.fillRect(this.screenRects[0][i], this.screenRects[1][i], this.screenRects[2][i], this.screenRects[3][i]);
                }
            } else {
                for (int j = 0; j < this.rectCount; ++j) {
                    graphics.setColor(this.colors[j]);
                    graphics.drawRect(this.screenRects[0][j], this.screenRects[1][j], this.screenRects[2][j], this.screenRects[3][j]);
                }
            }
        } else if (this.filled) {
            for (int k = 0; k < this.rectCount; ++k) {
                graphics.fillRect(this.screenRects[0][k], this.screenRects[1][k], this.screenRects[2][k], this.screenRects[3][k]);
            }
        } else {
            for (int l = 0; l < this.rectCount; ++l) {
                graphics.drawRect(this.screenRects[0][l], this.screenRects[1][l], this.screenRects[2][l], this.screenRects[3][l]);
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
                if (property == 0) {
                    this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                } else {
                    final int index = command2.getIndex();
                    // Index 0 addresses anchor, where only properties 23 and 24 apply,
                    // interpolated here as colours. The same properties on indexes 1 to 4 are
                    // interpolated as plain ints.
                    if (index == 0) {
                        if (property == 23) {
                            this.anchor.startAngle = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                            changed = true;
                        } else if (property == 24) {
                            this.anchor.sweepAngle = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                            changed = true;
                        }
                    } else {
                        ShapeData shapeData;
                        if (index == 1) {
                            shapeData = this.cornerB;
                        } else if (index == 2) {
                            shapeData = this.cornerC;
                        } else if (index == 3) {
                            shapeData = this.cornerD;
                        } else {
                            // Indexes 1 to 4 map to cornerB through cornerE. Any other index skips
                            // the command.
                            if (index != 4) {
                                continue;
                            }
                            shapeData = this.cornerE;
                        }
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
                        }
                    }
                }
            }
        }
        // prepare must run before computeScreen, because it refills edges and reallocates
        // screenRects, and computeScreen reads both.
        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }
    }
}
