package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRectShape extends Shape {
    private ShapeData origin;
    private ShapeData top;
    private ShapeData bottom;
    private ShapeData left;
    private ShapeData right;
    private ShapeData inner;
    private ShapeData outer;
    private int[] colors;
    private float[][] rows = new float[6][];
    private int[][] coords;
    private int count;

    public RoundRectShape() {
        this.origin = new ShapeData();
        this.top = new ShapeData();
        this.bottom = new ShapeData();
        this.left = new ShapeData();
        this.right = new ShapeData();
        this.inner = new ShapeData();
        this.outer = new ShapeData();
        this.count = 2;
    }

    public final void load(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.setAlpha(stream.readUnsignedByte());
        this.count = stream.readUnsignedShort();
        this.origin = new ShapeData(stream);
        this.top = new ShapeData(stream);
        this.bottom = new ShapeData(stream);
        this.left = new ShapeData(stream);
        this.right = new ShapeData(stream);
        this.inner = new ShapeData(stream);
        this.outer = new ShapeData(stream);
        this.readExtra(stream);
    }

    public final void prepare() {
        this.colors = ShapeMath.colorSeries(this.origin, this.count);
        this.rows[0] = ShapeMath.floatSeries(this.top, this.count);
        this.rows[1] = ShapeMath.floatSeries(this.bottom, this.count);
        this.rows[2] = ShapeMath.floatSeries(this.left, this.count);
        this.rows[3] = ShapeMath.floatSeries(this.right, this.count);
        this.rows[4] = ShapeMath.floatSeries(this.inner, this.count);
        this.rows[5] = ShapeMath.floatSeries(this.outer, this.count);
        this.coords = new int[6][this.count];
    }

    public final void computeScreen() {
        for(int i = 0; i < this.count; ++i) {
            this.coords[0][i] = this.toScreen(this.rows[0][i], 0);
            this.coords[1][i] = this.toScreen(this.rows[1][i], 1);
            this.coords[2][i] = this.toScreen(this.rows[2][i], 2);
            this.coords[3][i] = this.toScreen(this.rows[3][i], 3);
            this.coords[4][i] = this.toScreen(this.rows[4][i], 2);
            this.coords[5][i] = this.toScreen(this.rows[5][i], 3);
        }

    }

    public final void paint(Graphics graphics) {
        if (!this.hidden) {
            graphics.setStrokeStyle(this.strokeStyle);
            int i;
            if (this.context.state.colorMode) {
                if (this.filled) {
                    for(i = 0; i < this.count; ++i) {
                        graphics.setColor(this.colors[i]);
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

    public final void update(boolean rebuild, boolean changed) {
        for(int i = 0; i < this.commandCount; ++i) {
            Command2 command;
            (command = (Command2)this.commands.elementAt(i)).seek(this.context.state.time);
            if (command.isActive()) {
                int property;
                if ((property = command.property()) == 0) {
                    this.setAlpha(ShapeMath.floatAt(command.values(), command.position()));
                } else {
                    int target;
                    if ((target = command.target()) == 0) {
                        if (property == 23) {
                            this.origin.startAngle = ShapeMath.colorAt(command.values(), command.position());
                        } else if (property == 24) {
                            this.origin.sweepAngle = ShapeMath.colorAt(command.values(), command.position());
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

                        switch(property) {
                            case 17:
                                data.x = ShapeMath.floatAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 18:
                                data.y = ShapeMath.floatAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 19:
                                data.width = ShapeMath.floatAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 20:
                                data.height = ShapeMath.floatAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 21:
                                data.ax = ShapeMath.floatAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 22:
                                data.ay = ShapeMath.floatAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 23:
                                data.startAngle = ShapeMath.intAt(command.values(), command.position());
                                changed = true;
                                break;
                            case 24:
                                data.sweepAngle = ShapeMath.intAt(command.values(), command.position());
                                changed = true;
                        }
                    }
                }
            }
        }

        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }

    }
}
