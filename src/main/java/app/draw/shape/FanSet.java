/*
 * Draws count polygons, each with sides vertices placed by ellipsePoints, with per-polygon colour
 * and geometry spread from parameter records read by load. prepare expands those records into one
 * colour and one vertex ring per polygon and allocates matching screen storage. computeScreen maps
 * every vertex to screen coordinates, and paint fills each ring as a triangle fan or outlines it
 * as a closed loop. animate edits the records from active commands and, on refresh, reruns prepare
 * and then computeScreen, which must follow because prepare reallocates screenVertices.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FanSet extends Shape {
  /**
   * Parameter records, each expanded into count per-polygon values in prepare: base into colours,
   * ring1 to ring4 into the four float arguments of ellipsePoints, angles and angleOffsets into
   * its two int arguments.
   */
  private ShapeData base, ring1, ring2, ring3, ring4, angles, angleOffsets;
  private int count, sides;
  private int[] colors;
  private float[][][] vertices;
  private int[][][] screenVertices;

  public FanSet() {
    this.base = new ShapeData();
    this.ring1 = new ShapeData();
    this.ring2 = new ShapeData();
    this.ring3 = new ShapeData();
    this.ring4 = new ShapeData();
    this.angles = new ShapeData();
    this.angleOffsets = new ShapeData();
    // Defaults before load: two polygons of three vertices each.
    this.count = 2;
    this.sides = 3;
  }

  /**
   * Stream order: name, alpha byte, polygon count, the seven records base, ring1 to ring4, angles
   * and angleOffsets, then the vertex count and the command list; count and sides are unsigned
   * 16-bit values.
   */
  public final void load(DataInputStream din) throws IOException {
    this.name = din.readUTF();
    setAlpha(din.readUnsignedByte());
    this.count = din.readUnsignedShort();
    this.base = new ShapeData(din);

    this.ring1 = new ShapeData(din);
    this.ring2 = new ShapeData(din);
    this.ring3 = new ShapeData(din);
    this.ring4 = new ShapeData(din);
    this.angles = new ShapeData(din);
    this.angleOffsets = new ShapeData(din);
    this.sides = din.readUnsignedShort();
    readCommands(din);
  }

  /**
   * Rebuilds colors, vertices and screenVertices from scratch on every call, so a record change
   * reaches the drawing only through this method.
   */
  public final void prepare() {
    this.colors = ShapeMath.resolveColors(this.base, this.count);
    float[][] baked2D = new float[4][];
    baked2D[0] = ShapeMath.resolveFloats(this.ring1, this.count);
    baked2D[1] = ShapeMath.resolveFloats(this.ring2, this.count);
    baked2D[2] = ShapeMath.resolveFloats(this.ring3, this.count);
    baked2D[3] = ShapeMath.resolveFloats(this.ring4, this.count);
    int[][] baked2DI = new int[2][];
    baked2DI[0] = ShapeMath.resolveInts(this.angles, this.count);
    baked2DI[1] = ShapeMath.resolveInts(this.angleOffsets, this.count);
    this.vertices = new float[this.count][][];

    for (int i = 0; i < this.count; i++) {
      // Polygon i takes the i-th value of each expanded record, so every resolve call must yield
      // at least count entries.
      this.vertices[i] = ShapeMath.ellipsePoints(baked2D[0][i], baked2D[1][i], baked2D[2][i], baked2D[3][i], this.sides, baked2DI[0][i], baked2DI[1][i]);
    }

    // These are fresh arrays, so computeScreen has to run after this before the next paint.
    this.screenVertices = new int[this.count][this.sides][2];
  }

  public final void computeScreen() {
    for (int i = 0; i < this.count; i++) {
      for (int j = 0; j < this.sides; j++) {
        // Axis 0 maps x and axis 1 maps y for every vertex.
        this.screenVertices[i][j][0] = toScreen(this.vertices[i][j][0], 0);
        this.screenVertices[i][j][1] = toScreen(this.vertices[i][j][1], 1);
      }
    }
  }

  public final void paint(Graphics g) {
    if (this.hidden) return;
    g.setStrokeStyle(this.strokeStyle);

    // Without colour support no setColor is issued, so both branches below draw in whatever colour
    // the Graphics already holds.
    if (this.group.viewport.colorEnabled) {
      if (this.filled) {
        for (int i = 0; i < this.count; i++) {
          g.setColor(this.colors[i]);

          // Fan triangulation around vertex 0 draws triangle (0, j, j-1) for each j from 2, so
          // sides vertices give sides-2 triangles; for example, 5 vertices yield 0-2-1, 0-3-2 and
          // 0-4-3.
          for (int j = 2; j < this.sides; j++) {
            g.fillTriangle(this.screenVertices[i][0][0], this.screenVertices[i][0][1], this.screenVertices[i][j][0], this.screenVertices[i][j][1], this.screenVertices[i][j - 1][0], this.screenVertices[i][j - 1][1]);
          }
        }
      } else {
        for (int i = 0; i < this.count; i++) {
          g.setColor(this.colors[i]);
          int j;
          for (j = 1; j < this.sides; j++) {
            g.drawLine(this.screenVertices[i][j][0], this.screenVertices[i][j][1], this.screenVertices[i][j - 1][0], this.screenVertices[i][j - 1][1]);
          }
          // After the loop j equals sides, so this line joins the last vertex back to vertex 0 and
          // closes the outline.
          g.drawLine(this.screenVertices[i][0][0], this.screenVertices[i][0][1], this.screenVertices[i][j - 1][0], this.screenVertices[i][j - 1][1]);
        }
      }
    } else {
      if (this.filled) {
        for (int i = 0; i < this.count; i++) {
          for (int j = 2; j < this.sides; j++) {
            g.fillTriangle(this.screenVertices[i][0][0], this.screenVertices[i][0][1], this.screenVertices[i][j][0], this.screenVertices[i][j][1], this.screenVertices[i][j - 1][0], this.screenVertices[i][j - 1][1]);
          }
        }
      } else {
        for (int i = 0; i < this.count; i++) {
          int j;
          for (j = 1; j < this.sides; j++) {
            g.drawLine(this.screenVertices[i][j][0], this.screenVertices[i][j][1], this.screenVertices[i][j - 1][0], this.screenVertices[i][j - 1][1]);
          }
          g.drawLine(this.screenVertices[i][0][0], this.screenVertices[i][0][1], this.screenVertices[i][j - 1][0], this.screenVertices[i][j - 1][1]);
        }
      }
    }
  }

  /**
   * refresh decides whether geometry is rebuilt on this call; changed lets the caller force that
   * rebuild even when no command touched geometry.
   */
  public final void animate(boolean refresh, boolean changed) {
    Command2 cmd;
    int ordinal;
    ShapeData sdata;
    for (int i = 0; i < this.commandCount; i++) {
      cmd = (Command2) this.commands.elementAt(i);
      // Each command is advanced to the viewport's current frame before its active state and
      // progress are read.
      cmd.update(this.group.viewport.frame);
      sdata = null;
      if (cmd.isActive()) {
        ordinal = cmd.getProperty();
        if (ordinal == 0) {
          // Alpha changes never set changed, so they do not trigger a rebuild.
          setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
          continue;
        }
        switch (cmd.getIndex()) {
          case 0:
            // Index 0 holds the colour range; changing it marks the shape for a rebuild of its colours
            sdata = this.base;
            // Values here come from interpolateColor, not the interpolateInt used for the same
            // fields of the other records; ordinals other than 23 and 24 are ignored for this
            // index.
            if (ordinal == 23) sdata.startAngle = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
            else if (ordinal == 24) sdata.sweepAngle = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
            else continue;
            changed = true;
            continue;
          case 2:
            sdata = this.ring2;
            break;

          case 4:
            sdata = this.ring4;
            break;

          case 5:
            sdata = this.angles;
            break;

          case 6:
            sdata = this.angleOffsets;
            break;

          case 1:
            sdata = this.ring1;
            break;

          case 3:
            sdata = this.ring3;
            break;
        }
        // Indices outside 0 to 6 leave sdata null, so the command has no effect.
        if (sdata != null) {
          // Ordinals 17 to 24 select the record field; any other ordinal is ignored without
          // setting changed.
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

    // Both conditions are needed; a change made without refresh stays in the records but is not
    // rebuilt until a later call with refresh and changed both true.
    if (refresh) {
      if (changed) {
        prepare();
        computeScreen();
      }
    }
  }
}
