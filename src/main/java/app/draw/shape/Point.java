/*
 * Holds a single animated point and paints it as one dot. load reads the name, colour and alpha,
 * then the two coordinates, then the command list. computeScreen maps the coordinates to pixels,
 * and animate updates them from active commands.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Point extends Shape {
    private float[] position;
    private int[] screenPos;

    public Point() {
        this.position = new float[2];
        // screenPos is allocated here, so computeScreen can run without a prepare step.
        this.screenPos = new int[2];
        this.position[0] = 0.0f;
        this.position[1] = 0.0f;
    }

    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        this.setAlpha(dataInputStream.readUnsignedByte());
        this.position[0] = dataInputStream.readFloat();
        this.position[1] = dataInputStream.readFloat();
        this.readCommands(dataInputStream);
    }

    public final void computeScreen() {
        this.screenPos[0] = this.toScreen(this.position[0], 0);
        this.screenPos[1] = this.toScreen(this.position[1], 1);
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
        // A line whose two ends coincide draws a single dot at the point.
        graphics.drawLine(this.screenPos[0], this.screenPos[1], this.screenPos[0], this.screenPos[1]);
    }

    @Override
    public final void animate(boolean rebuild, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2) this.commands.elementAt(i);
            command2.update(group.viewport.frame);
            if (command2.isActive()) {
                // Property 0 sets alpha, 1 the colour, 2 the x coordinate and 3 the y coordinate.
                // Any other property value is ignored.
                switch (command2.getProperty()) {
                    case 0: {
                        this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                        break;
                    }
                    case 1: {
                        this.color = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                        break;
                    }
                    case 2: {
                        this.position[0] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 3: {
                        this.position[1] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                }
            }
        }
        // Only coordinate edits set changed, so alpha or colour animation alone never recomputes
        // the screen position. Even a coordinate edit takes effect on screen only when rebuild is
        // also true.
        if (rebuild && changed) {
            this.computeScreen();
        }
    }
}
