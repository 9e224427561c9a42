/*
 * Draws an axis-aligned rectangle, filled or outlined, stored as x, y, width and height in its own
 * colour. load reads the four values, computeScreen converts them and paint draws from the
 * converted values. animate moves or resizes the rectangle and recomputes screen values only when
 * a geometry value changed and refresh is requested.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Rectangle extends Shape {
  private float[] points;
  private int[] screenPoints;

  public Rectangle() {
    this.points = new float[4];
    this.screenPoints = new int[4];

    this.points[0] = 0.0F;
    this.points[1] = 0.0F;
    this.points[2] = 0.0F;
    this.points[3] = 0.0F;
  }

  public final void load(DataInputStream din) throws IOException {
    this.name = din.readUTF();
    // Colour comes before alpha in the stream, followed by x, y, width and height as floats and
    // then the command list.
    this.color = din.readInt();
    setAlpha(din.readUnsignedByte());

    this.points[0] = din.readFloat();
    this.points[1] = din.readFloat();
    this.points[2] = din.readFloat();
    this.points[3] = din.readFloat();
    readCommands(din);
  }

  public final void computeScreen() {
    // x, y, width and height each use their own axis
    this.screenPoints[0] = toScreen(this.points[0], 0);
    this.screenPoints[1] = toScreen(this.points[1], 1);
    this.screenPoints[2] = toScreen(this.points[2], 2);
    this.screenPoints[3] = toScreen(this.points[3], 3);
  }

  public final void paint(Graphics g) {
    if (this.hidden) return;

    // Colour is applied only when the viewport supports it; otherwise the current Graphics colour
    // is used.
    if (this.group.viewport.colorEnabled) {
      g.setColor(this.color);
    }

    if (this.filled) {
      g.fillRect(this.screenPoints[0], this.screenPoints[1], this.screenPoints[2], this.screenPoints[3]);
    } else {
      // Stroke style matters only for the outline, so it is set only on this branch.
      g.setStrokeStyle(this.strokeStyle);
      g.drawRect(this.screenPoints[0], this.screenPoints[1], this.screenPoints[2], this.screenPoints[3]);
    }
  }

  /**
   * Colour and alpha are read at paint time, so cases 0 and 1 leave changed alone; cases 2 to 5
   * set x, y, width and height in that order.
   */
  public final void animate(boolean refresh, boolean changed) {
    Command2 cmd;
    int ordinal;
    for (int i = 0; i < this.commandCount; i++) {
      cmd = (Command2) this.commands.elementAt(i);
      cmd.update(this.group.viewport.frame);
      if (cmd.isActive()) {
        switch (ordinal = cmd.getProperty()) {
          case 0: {
            setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
            break;
          }

          case 1: {
            this.color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
            break;
          }

          case 2: {
            this.points[0] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
            changed = true;
            break;
          }

          case 3: {
            this.points[1] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
            changed = true;
            break;
          }

          case 4: {
            this.points[2] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
            changed = true;
            break;
          }

          case 5: {
            this.points[3] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
            changed = true;
            break;
          }
        }
      }
    }

    if (refresh) {
      // Screen values come straight from points, so computeScreen alone brings them up to date.
      if (changed) computeScreen();
    }
  }
}
