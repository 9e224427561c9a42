/*
 * Draws an open polyline of pointCount points, taking x coordinates from one parameter record and
 * y coordinates from another. prepare expands both records into per-point coordinate arrays and
 * reallocates the screen arrays, computeScreen converts every point, and paint joins neighbouring
 * points with lines. animate applies alpha, colour and record edits from commands, and reruns
 * prepare and then computeScreen when refresh is requested and geometry changed.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Strip extends Shape {
  /**
   * Number of points, at least 1 after load; the number of lines drawn is one less.
   */
  private int pointCount;
  /**
   * points[0] holds x values and points[1] holds y values, each of length pointCount after
   * prepare.
   */
  private float[][] points;
  private int[][] screenPoints;
  private ShapeData firstCurve, secondCurve;

  public Strip() {
    this.points = new float[2][];
    this.screenPoints = new int[2][];
    this.firstCurve = new ShapeData();
    this.secondCurve = new ShapeData();
    this.pointCount = 3;
  }

  public final void load(DataInputStream din) throws IOException {
    this.name = din.readUTF();
    this.color = din.readInt();
    setAlpha(din.readUnsignedByte());
    // Stored as the count minus one, so a stored 4 gives 5 points and 4 lines.
    this.pointCount = din.readUnsignedShort() + 1;
    this.firstCurve = new ShapeData(din);
    this.secondCurve = new ShapeData(din);
    readCommands(din);
  }

  public final void prepare() {
    // First curve supplies the x coordinates, second curve the y coordinates
    this.points[0] = ShapeMath.resolveFloats(this.firstCurve, this.pointCount);
    this.points[1] = ShapeMath.resolveFloats(this.secondCurve, this.pointCount);
    // Reallocated to the new point count, so computeScreen must run before the next paint.
    this.screenPoints = new int[2][this.pointCount];
  }

  public final void computeScreen() {
    for (int i = 0; i < this.pointCount; i++) {
      this.screenPoints[0][i] = toScreen(this.points[0][i], 0);
      this.screenPoints[1][i] = toScreen(this.points[1][i], 1);
    }
  }

  public final void paint(Graphics g) {
    if (this.hidden) return;

    if (this.group.viewport.colorEnabled) {
      g.setColor(this.color);
    }

    g.setStrokeStyle(this.strokeStyle);
    // No closing line is drawn, and a single point draws nothing.
    for (int i = 1; i < this.pointCount; i++) {
      g.drawLine(this.screenPoints[0][i], this.screenPoints[1][i], this.screenPoints[0][i - 1], this.screenPoints[1][i - 1]);
    }
  }

  /**
   * Alpha and colour are read at paint time and never set changed; only record edits trigger a
   * rebuild.
   */
  public final void animate(boolean refresh, boolean changed) {
    Command2 cmd;
    int ordinal;
    ShapeData sdata;
    for (int i = 0; i < this.commandCount; i++) {
      cmd = (Command2) this.commands.elementAt(i);
      cmd.update(this.group.viewport.frame);
      sdata = null;
      if (cmd.isActive()) {
        ordinal = cmd.getProperty();
        if (ordinal == 0) {
          setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
          continue;
        }
        if (ordinal == 1) {
          this.color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
          continue;
        }
        // Index 0 edits the x record and index 1 the y record; any other index is ignored.
        switch (cmd.getIndex()) {
          case 0:
            sdata = this.firstCurve;
            break;
          case 1:
            sdata = this.secondCurve;
            break;
        }

        if (sdata != null) {
          // Ordinals 17 to 24 choose the record field; any other ordinal is ignored.
          switch (ordinal) {
            case 17:
              sdata.x = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 18:
              sdata.y = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 19:
              sdata.width = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 20:
              sdata.height = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 21:
              sdata.ax = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 22:
              sdata.ay = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 23:
              sdata.startAngle = ShapeMath.interpolateInt(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
            case 24:
              sdata.sweepAngle = ShapeMath.interpolateInt(cmd.getValues(), cmd.getProgress());
              changed = true;
              break;
          }
        }
      }
    }

    // A change made without refresh stays in the records and appears only after a later rebuild.
    if (refresh) {
      if (changed) {
        prepare();
        computeScreen();
      }
    }
  }
}
