package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Line extends Shape {
    private float[] position;
    private int[] screenPos;

    public Line() {
        this.position = new float[2];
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

    public final void toScreen() {
        this.screenPos[0] = this.scale(this.position[0], 0);
        this.screenPos[1] = this.scale(this.position[1], 1);
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        if (UpdateTask.state.colorEnabled) {
            graphics.setColor(this.color);
        }
        graphics.setStrokeStyle(this.strokeStyle);
        graphics.drawLine(this.screenPos[0], this.screenPos[1], this.screenPos[0], this.screenPos[1]);
    }

    @Override
    public final void applyChanges(boolean rebuild, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2) this.commands.elementAt(i);
            command2.update(UpdateTask.state.time);
            if (command2.isActive()) {
                switch (command2.property()) {
                    case 0: {
                        this.setAlpha(ShapeMath.interpolate(command2.values(), command2.progress()));
                        break;
                    }
                    case 1: {
                        this.color = ShapeMath.interpolateColor(command2.values(), command2.progress());
                        break;
                    }
                    case 2: {
                        this.position[0] = ShapeMath.interpolate(command2.values(), command2.progress());
                        changed = true;
                        break;
                    }
                    case 3: {
                        this.position[1] = ShapeMath.interpolate(command2.values(), command2.progress());
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (rebuild && changed) {
            this.toScreen();
        }
    }
}
