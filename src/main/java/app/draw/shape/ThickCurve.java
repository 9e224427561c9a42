/*
 * Draws a smoothed curve of a given thickness through control points, as a chain of thick straight
 * segments. prepare samples pointCount points from the control points and makes one bound
 * TriangleArcShape for each consecutive pair. computeScreen, bind and paint forward to those
 * segments, so prepare must run first. animate changes colour, width or a control point and
 * rebuilds the chain when refresh is requested.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ThickCurve extends Shape {
  /**
   * Number of sampled points, at least 1 after load; the segment count is one less.
   */
  private int pointCount;
  /**
   * Control points as [x, y] pairs; how many there are does not depend on pointCount.
   */
  private float[][] points;
  private float width;
  private TriangleArcShape[] segments;

  public ThickCurve() {
    this.points = new float[3][2];
    this.points[0][0] = 0.0F;
    this.points[0][1] = 0.0F;
    this.points[1][0] = 0.0F;
    this.points[1][1] = 0.0F;
    this.points[2][0] = 0.0F;
    this.points[2][1] = 0.0F;

    this.pointCount = 3;
    this.width = 0.0F;
  }

  public final void load(DataInputStream din) throws IOException {
    this.name = din.readUTF();
    this.color = din.readInt();
    setAlpha(din.readUnsignedByte());
    // The sample count is stored minus one, and the control-point count follows it, then that many
    // x, y float pairs.
    this.pointCount = din.readUnsignedShort() + 1;
    this.points = new float[din.readUnsignedShort()][2];

    for (int i = 0; i < this.points.length; i++) {
      this.points[i][0] = din.readFloat();
      this.points[i][1] = din.readFloat();
    }

    this.width = din.readFloat();
    readCommands(din);
  }

  public final void prepare() {
    float[][] bakedPoints2D = ShapeMath.smoothCurve(this.points, this.pointCount);
    // For example, 9 samples give 8 segments; a single sample gives none, so nothing is drawn.
    this.segments = new TriangleArcShape[this.pointCount - 1];

    // One segment between each pair of consecutive sampled points
    for (int i = 0; i < this.segments.length; i++) {
      this.segments[i] = new TriangleArcShape(this.color, 0, bakedPoints2D[i][0], bakedPoints2D[i][1], bakedPoints2D[i + 1][0], bakedPoints2D[i + 1][1], this.width);
      this.segments[i].bind(this.group);
    }
  }

  public final void computeScreen() {
    for (int i = 0; i < this.segments.length; i++) {
      this.segments[i].computeScreen();
    }
  }

  public final void bind(Group group) {
    super.bind(group);
    
    for (int i = 0; i < this.segments.length; i++) {
      this.segments[i].bind(group);
    }
  }

  public final void paint(Graphics g) {
    if (this.hidden) return;
    for (int i = 0; i < this.segments.length; i++) {
      this.segments[i].paint(g);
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
        if (ordinal == 0) {
          setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
          continue;
        }
        if (ordinal == 1) {
          this.color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
          changed = true;
          continue;
        }
        if (ordinal == 12) {
          this.width = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
          changed = true;
          continue;
        }
        // Indices are 1-based, so index 1 edits points[0]; indices outside the control points are
        // ignored. Ordinal 2 sets x and ordinal 3 sets y.
        if ((idx = cmd.getIndex() - 1) >= 0 && idx < this.points.length) {
          switch (ordinal) {
            case 2:
              this.points[idx][0] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 3:
              this.points[idx][1] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
          }
        }
      }
    }

    if (refresh) {
      if (changed) {
        // Segments take colour and width when they are built, which is why changes to colour and
        // width also require this rebuild.
        prepare();
        computeScreen();
      }
    }
  }
}
