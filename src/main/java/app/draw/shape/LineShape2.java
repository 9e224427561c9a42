package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LineShape2 extends Shape
{
    private float[][] curves;
    private int[][] coords;
    private int[] colors;
    private int count;
    private ShapeData colorCurve;
    private ShapeData x1Curve;
    private ShapeData y1Curve;
    private ShapeData x2Curve;
    private ShapeData y2Curve;
    
    public LineShape2() {
        super();
        this.curves = new float[4][];
        this.colorCurve = new ShapeData();
        this.x1Curve = new ShapeData();
        this.y1Curve = new ShapeData();
        this.x2Curve = new ShapeData();
        this.y2Curve = new ShapeData();
        this.count = 2;
    }
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.setKind(dataInputStream.readUnsignedByte());
        this.count = dataInputStream.readUnsignedShort();
        this.colorCurve = new ShapeData(dataInputStream);
        this.x1Curve = new ShapeData(dataInputStream);
        this.y1Curve = new ShapeData(dataInputStream);
        this.x2Curve = new ShapeData(dataInputStream);
        this.y2Curve = new ShapeData(dataInputStream);
        this.readCommands(dataInputStream);
    }
    
    public final void prepare() {
        this.colors = ShapeMath.makeColorRamp(this.colorCurve, this.count);
        this.curves[0] = ShapeMath.makeFloatRamp(this.x1Curve, this.count);
        this.curves[1] = ShapeMath.makeFloatRamp(this.y1Curve, this.count);
        this.curves[2] = ShapeMath.makeFloatRamp(this.x2Curve, this.count);
        this.curves[3] = ShapeMath.makeFloatRamp(this.y2Curve, this.count);
        this.coords = new int[4][this.count];
    }
    
    public final void layout() {
        for (int i = 0; i < this.count; ++i) {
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
        if (this.updateTask.model.colorEnabled) {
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
    
    public final void update(final boolean refresh, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2)this.commands.elementAt(i);
            command2.apply(this.updateTask.model.time);
            if (command2.isActive()) {
                final int property;
                if ((property = command2.getProperty()) == 0) {
                    this.setKind(ShapeMath.evalFloat(command2.getStart(), command2.getEnd()));
                }
                else {
                    final int target;
                    if ((target = command2.getTarget()) == 0) {
                        if (property == 23) {
                            this.colorCurve.startAngle = ShapeMath.blendColor(command2.getStart(), command2.getEnd());
                        }
                        else if (property == 24) {
                            this.colorCurve.sweepAngle = ShapeMath.blendColor(command2.getStart(), command2.getEnd());
                        }
                    }
                    else {
                        ShapeData shapeData;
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
                        switch (property) {
                            case 17: {
                                shapeData.x = ShapeMath.evalFloat(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 18: {
                                shapeData.y = ShapeMath.evalFloat(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 19: {
                                shapeData.width = ShapeMath.evalFloat(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 20: {
                                shapeData.height = ShapeMath.evalFloat(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 21: {
                                shapeData.ax = ShapeMath.evalFloat(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 22: {
                                shapeData.ay = ShapeMath.evalFloat(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 23: {
                                shapeData.startAngle = ShapeMath.evalInt(command2.getStart(), command2.getEnd());
                                changed = true;
                                break;
                            }
                            case 24: {
                                shapeData.sweepAngle = ShapeMath.evalInt(command2.getStart(), command2.getEnd());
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
        if (refresh && changed) {
            this.prepare();
            this.layout();
        }
    }
}
