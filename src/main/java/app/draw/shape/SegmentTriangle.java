/*
 * Draws a triangle whose three edges are each a thick segment of the given width. The edges are
 * three child TriangleArcShape objects running p0 to p1, p1 to p2 and p2 back to p0. prepare
 * creates and binds the children from the current colour, corners and width; computeScreen, bind
 * and paint only forward to them, so prepare has to run before any of those. animate updates
 * colour and corners from commands and rebuilds the children when refresh is requested.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SegmentTriangle extends Shape {
  /**
   * Edge shapes, null until prepare creates them.
   */
  private TriangleArcShape[] sides;
  /**
   * Corners stored as x0, y0, x1, y1, x2, y2.
   */
  private float[] points;
  private float width;

  public SegmentTriangle() {
    this.sides = new TriangleArcShape[3];
    this.points = new float[6];
    this.points[0] = 0.0F;
    this.points[1] = 0.0F;
    this.points[2] = 0.0F;
    this.points[3] = 0.0F;
    this.points[4] = 0.0F;
    this.points[5] = 0.0F;
    this.width = 0.0F;
  }

  public final void load(DataInputStream din) throws IOException {
    this.name = din.readUTF();
    this.color = din.readInt();
    setAlpha(din.readUnsignedByte());
    this.points[0] = din.readFloat();
    this.points[1] = din.readFloat();
    this.points[2] = din.readFloat();
    this.points[3] = din.readFloat();
    this.points[4] = din.readFloat();
    this.points[5] = din.readFloat();
    // Edge thickness, passed unchanged to each child.
    this.width = din.readFloat();
    readCommands(din);
  }

  /**
   * Replaces all three children on every call, so changes to colour, corners or width take effect
   * only through here; each child is bound to the current group at once.
   */
  public final void prepare() {
    this.sides[0] = new TriangleArcShape(this.color, 0, this.points[0], this.points[1], this.points[2], this.points[3], this.width);
    this.sides[1] = new TriangleArcShape(this.color, 0, this.points[2], this.points[3], this.points[4], this.points[5], this.width);
    this.sides[2] = new TriangleArcShape(this.color, 0, this.points[4], this.points[5], this.points[0], this.points[1], this.width);
    this.sides[0].bind(this.group);
    this.sides[1].bind(this.group);
    this.sides[2].bind(this.group);
  }

  public final void computeScreen() {
    this.sides[0].computeScreen();
    this.sides[1].computeScreen();
    this.sides[2].computeScreen();
  }

  /**
   * The shape's own group is set first and then passed to each edge; the sides entries must
   * already exist from prepare.
   */
  public final void bind(Group group) {
    super.bind(group);
    this.sides[0].bind(group);
    this.sides[1].bind(group);
    this.sides[2].bind(group);
  }

  public final void paint(Graphics g) {
    if (this.hidden) return;
    this.sides[0].paint(g);
    this.sides[1].paint(g);
    this.sides[2].paint(g);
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

          // Colour is baked into the children when they are built, so a colour change sets changed
          // and forces a rebuild.
          case 1: {
            this.color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
            changed = true;
            break;
          }

          case 2: {
            // Vertex indices are 1-based: index 1 sets the first corner's x in points[0], index 2
            // sets points[2] and index 3 sets points[4]; other indices do nothing, and continue
            // moves straight to the next command.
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
            // The same 1-based mapping for y values: points[1], points[3] and points[5].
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

    // prepare must run before computeScreen because the children are built from the values present
    // at prepare time.
    if (refresh) {
      if (changed) {
        prepare();
        computeScreen();
      }
    }
  }
}
