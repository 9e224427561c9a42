package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the shapes of a vector movie. A shape is read from its record (load), samples its parameters
 * (prepare), is given its group (bind), works out its screen coordinates (computeScreen), draws itself
 * (paint) and follows its animation tracks frame by frame (animate).
 */
public abstract class Shape {

	/*
	 * Record type ids, chosen here (no other code fixes them): the type byte before each record of a group
	 * is the index in this table, and createShape makes the shape of that type. 0 is a group; a layer is a
	 * group record without the type byte.
	 */
	public static final String[] typeNames = { "Layer", "Point", "Line", "Thick line", "Rectangle",
			"Rectangle outline", "Round rectangle", "Arc", "Triangle", "Triangle outline", "Polygon", "Polyline",
			"Thick polyline", "Curve", "Thick curve", "Parametric line", "Thick parametric line", "Clip", "Image",
			"Textured triangle", "Textured round rectangle", "Textured arc", "Arc strip", "Gradient strip",
			"Points", "Lines", "Rectangles", "Round rectangles", "Arcs", "Triangles", "Polygons" };

	// The movie of the groups that belong to no movie yet
	public static VectorMovie defaultViewport = new VectorMovie();

	public String name;
	public int color;
	public boolean hidden;
	public boolean filled;
	public int strokeStyle;
	public Group group;
	public Vector commands = new Vector();
	public int commandCount;

	public static String defaultName() {
		return "Untitled";
	}

	/**
	 * The case numbers must stay equal to the indexes in typeNames. An unknown id throws
	 * IllegalArgumentException, so a damaged stream stops the read.
	 */
	public static Shape createShape(int type) {
		switch (type) {
		case 0: return new Group();
		case 1: return new Point();
		case 2: return new LineShape();
		case 3: return new TriangleArcShape();
		case 4: return new Rectangle();
		case 5: return new RectOutline();
		case 6: return new RoundRect();
		case 7: return new Arc();
		case 8: return new Triangle();
		case 9: return new SegmentTriangle();
		case 10: return new PolygonShape();
		case 11: return new PointChain();
		case 12: return new PathShape();
		case 13: return new BezierCurve();
		case 14: return new ThickCurve();
		case 15: return new Strip();
		case 16: return new ThickParametricLine();
		case 17: return new ClipRect();
		case 18: return new TiledImage();
		case 19: return new TexturedShape();
		case 20: return new TexturedRoundRect();
		case 21: return new PieShape();
		case 22: return new ArcStripShape();
		case 23: return new TriangleStrip();
		case 24: return new PointCloud();
		case 25: return new LineArray();
		case 26: return new RectArray();
		case 27: return new RoundRectArray();
		case 28: return new ArcArray();
		case 29: return new TriangleMesh();
		case 30: return new FanSet();
		default: throw new IllegalArgumentException();
		}
	}

	// Reads the record that follows the type byte
	public abstract void load(DataInputStream in) throws IOException;

	// The tracks that end every record: u16 count, then the Command2 records
	public final void readCommands(DataInputStream in) throws IOException {
		commandCount = in.readUnsignedShort();
		// Replaces any tracks read earlier. A count of 0 leaves an empty vector.
		commands = new Vector(commandCount);
		for (int i = 0; i < commandCount; i++) {
			commands.addElement(new Command2(in));
		}
	}

	// The flags byte: bit 0 dotted stroke, bit 1 filled, bit 2 hidden (tracks on property 0 animate it)
	public final void setAlpha(float value) {
		// The cast truncates, so an interpolated value snaps down to a whole flag set. For
		// example, 5.7 becomes 5: dotted and hidden, not filled.
		int flags = (int) value;
		strokeStyle = (flags & 1) != 0 ? Graphics.DOTTED : Graphics.SOLID;
		filled = (flags & 2) != 0;
		hidden = (flags & 4) != 0;
	}

	public final void setName(String s) {
		name = s;
	}

	public void bind(Group parent) {
		group = parent;
	}

	/*
	 * Converts a value in the units of the group to pixels: modes 0 and 1 are x and y
	 * positions, modes 2 and 3 are widths and heights
	 */
	public int toScreen(float a, int mode) {
		// bind must be called first. t[0] and t[1] are offsets in group units, added before the
		// scales t[2] and t[3]. Example: a=10, t[0]=5, t[2]=2 gives 30. The cast truncates toward
		// zero.
		float[] t = group.transform;
		switch (mode) {
		case 0:
			return (int) ((a + t[0]) * t[2]);
		case 1:
			return (int) ((a + t[1]) * t[3]);
		case 2:
			return (int) (a * t[2]);
		case 3:
			return (int) (a * t[3]);
		default:
			return (int) a;
		}
	}

	/**
	 * Does nothing for shapes that have no parameters to sample.
	 */
	public void prepare() {
	}

	public void computeScreen() {
	}

	public abstract void paint(Graphics g);

	/**
	 * prepared says whether screen values may be rebuilt now. A caller can pass changed as true to
	 * force a rebuild.
	 */
	public abstract void animate(boolean prepared, boolean changed);
}
