/*
 * Draws a single triangle, filled or outlined, from three corners stored as x0, y0, x1, y1, x2,
 * y2. load reads the corners, computeScreen converts them and paint draws from the converted
 * values. animate changes alpha, colour or single corner coordinates from commands, and recomputes
 * screen values when refresh is requested and a coordinate changed.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Triangle extends Shape {
  private float[] points;
  private int[] screenPoints;

  public Triangle() {
    this.points = new float[6];
    this.screenPoints = new int[6];

    this.points[0] = 0.0F;
    this.points[1] = 0.0F;
    this.points[2] = 0.0F;
    this.points[3] = 0.0F;
    this.points[4] = 0.0F;
    this.points[5] = 0.0F;
  }

  public final void load(DataInputStream din) throws IOException {
    this.name = din.readUTF();
    // Stream order: name, colour, alpha byte, six corner floats, then the command list.
    this.color = din.readInt();
    setAlpha(din.readUnsignedByte());

    this.points[0] = din.readFloat();
    this.points[1] = din.readFloat();
    this.points[2] = din.readFloat();
    this.points[3] = din.readFloat();
    this.points[4] = din.readFloat();
    this.points[5] = din.readFloat();

    readCommands(din);
  }

  /**
   * Even entries are x values mapped on axis 0, and odd entries are y values mapped on axis 1.
   */
  public final void computeScreen() {
    this.screenPoints[0] = toScreen(this.points[0], 0);
    this.screenPoints[1] = toScreen(this.points[1], 1);
    this.screenPoints[2] = toScreen(this.points[2], 0);
    this.screenPoints[3] = toScreen(this.points[3], 1);
    this.screenPoints[4] = toScreen(this.points[4], 0);
    this.screenPoints[5] = toScreen(this.points[5], 1);
  }

  public final void paint(Graphics g) {
    if (this.hidden) return;

    // Colour is set only when the viewport supports colour; otherwise the Graphics keeps its
    // current colour.
    if (this.group.viewport.colorEnabled) {
      g.setColor(this.color);
    }

    if (this.filled) {
      g.fillTriangle(this.screenPoints[0], this.screenPoints[1], this.screenPoints[2], this.screenPoints[3], this.screenPoints[4], this.screenPoints[5]);
    } else {
      // The outline is three lines running corner 0 to 1, 1 to 2 and 2 back to 0, drawn with the
      // stroke style set here.
      g.setStrokeStyle(this.strokeStyle);
      g.drawLine(this.screenPoints[0], this.screenPoints[1], this.screenPoints[2], this.screenPoints[3]);
      g.drawLine(this.screenPoints[2], this.screenPoints[3], this.screenPoints[4], this.screenPoints[5]);
      g.drawLine(this.screenPoints[4], this.screenPoints[5], this.screenPoints[0], this.screenPoints[1]);
    }
  }

  public final void animate(boolean refresh, boolean changed) {
    Command2 cmd;
    int ordinal;
    int idx;
    for (int i = 0; i < this.commandCount; i++) {
      cmd = (Command2) this.commands.elementAt(i);
      cmd.update(this.group.viewport.frame);
      if (cmd.isActive()) {
        ordinal = cmd.getProperty();
        idx = cmd.getIndex();
        switch (ordinal) {
          case 0: {
            setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
            break;
          }

          case 1: {
            // Colour is read at paint time, so no recompute is requested.
            this.color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
            break;
          }

          case 2: {
            // Vertex indices are 1-based: 1, 2 and 3 set the x of corners 0, 1 and 2 in points[0],
            // points[2] and points[4]; other indices do nothing, and continue moves straight to
            // the next command.
            switch (idx) {
              case 1: {
                this.points[0] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                changed = true;
                continue;
              }

              case 2: {
                this.points[2] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                changed = true;
                continue;
              }

              case 3: {
                this.points[4] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                changed = true;
                continue;
              }
            }
            continue;
          }

          case 3: {
            // The same mapping for y values in points[1], points[3] and points[5].
            switch (idx) {
              case 1: {
                this.points[1] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                changed = true;
                continue;
              }

              case 2: {
                this.points[3] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                changed = true;
                continue;
              }

              case 3: {
                this.points[5] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                changed = true;
                continue;
              }
            }
            continue;
          }
        }
      }
    }

    if (refresh) {
      // Screen values derive directly from points, so computeScreen alone brings them up to date.
      if (changed) computeScreen();
    }
  }
}
