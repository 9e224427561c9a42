/*
 * Group reads its colour, alpha, bounds and four transform values from the stream. It then builds
 * each child through Shape.createShape, builds its filter list, and finally reads its timeline
 * commands. computeScale derives scale values from the viewport size. paint clips and translates
 * the Graphics to the group's rectangle before painting the children in order. animate runs the
 * group's own commands first, then hands the prepared and changed flags to every child, so a
 * transform change reaches nested shapes.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Group shape. A group defines a sub section of stage with clipping,
 * groups may contain other shapes or sub groups. Sub groups may have there own
 * viewport and filter effects.
 */
public final class Group extends Shape {

	public VectorMovie viewport;
	private float bounds[] = new float[4]; // The bounds of this layer
	/**
	 * Slots 0, 1, 4 and 5 are loaded or animated; slots 2, 3 and 6 are derived by computeScale.
	 */
	public float transform[] = new float[7];
	private Vector children;
	private Vector filters;
	private int childCount;

	private int[] savedClip = new int[4];

	public Group(DataInputStream in) throws IOException {
		viewport = defaultViewport;
		load(in);
	}

	@Override
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();
		super.color = in.readInt();
		setAlpha(in.readUnsignedByte());
		
		bounds[0] = in.readFloat();
		bounds[1] = in.readFloat();
		bounds[2] = in.readFloat();
		bounds[3] = in.readFloat();
		
		transform[0] = in.readFloat();
		transform[1] = in.readFloat();
		transform[4] = in.readFloat();
		transform[5] = in.readFloat();

		childCount = in.readUnsignedShort();
		children = new Vector(childCount);
		for (int i = 0; i < childCount; i++) {
			Shape shape;
			// Each child is loaded, prepared, then bound. RectOutline.bind uses the edges its
			// prepare creates, so prepare has to come before bind.
			shape = Shape.createShape(in.readUnsignedByte());
			shape.load(in);
			shape.prepare();
			shape.bind(this);
			children.addElement(shape);
		}

		// Set up filters
		int count = in.readUnsignedShort();
		filters = new Vector(count);
		for (int i = 0; i < count; i++) {
			Filter filter;
			int type = in.readUnsignedByte();
			switch (type) {
			case 0:
				filter = new ColorMap();
				break;
			case 1:
				filter = new ColorMatrix();
				break;
			case 2:
				filter = new ToggleRunFilter();
				break;
			case 3:
				filter = new FloodFill();
				break;
			case 4:
				filter = new ColorKey();
				break;
			case 5:
				filter = new LogicFilter();
				break;
			default:
				// An unknown filter type aborts the whole load with an exception.
				throw new IllegalArgumentException();
			}
			filter.load(in);
			filters.addElement(filter);
		}

		readCommands(in);
	}

	/**
	 * Create an empty group
	 */
	public Group() {
		viewport = defaultViewport;
		// An empty group covers a 1 by 1 bound with every scale slot at 1 and an opaque black
		// colour value.
		super.color = 0xff000000;
		bounds[0] = 0.0f;
		bounds[1] = 0.0f;
		bounds[2] = 1.0f;
		bounds[3] = 1.0f;
		transform[0] = 0.0f;
		transform[1] = 0.0f;
		transform[2] = 1.0f;
		transform[3] = 1.0f;
		transform[4] = 1.0f;
		transform[5] = 1.0f;
		transform[6] = 1.0f;
		children = new Vector();
		childCount = 0;
		filters = new Vector();
	}
	
	@Override
	public final void prepare() {
		for (int i = 0; i < childCount; i++) {
			((Shape) children.elementAt(i)).prepare();
		}
	}

	@Override
	public final void computeScreen() {
		computeScale(true);
	}
	
	private void computeScale(boolean prepareChildren) {
		// Example: a viewport width of 240 with transform[4] at 2 gives 120, and a height of 320
		// with transform[5] at 4 gives 80. transform[6] is then sqrt((14400 + 6400) / 2), about
		// 102.
		transform[2] = (1 / transform[4]) * viewport.width;
		transform[3] = (1 / transform[5]) * viewport.height;
		transform[6] = (float) Math.sqrt((transform[2] * transform[2] + transform[3]
				* transform[3]) / 2);
		
		// animate passes false here because it animates every child with the changed flag right
		// afterwards, and each child recomputes itself.
		if(prepareChildren) {
			for (int i = 0; i < childCount; i++) {
				((Shape) children.elementAt(i)).computeScreen();
			}
		}
	}
	
	@Override
	public final void animate(boolean prepared, boolean changed) {
		for (int idx = 0; idx < commandCount; idx++) {
			Command2 cmd = (Command2) commands.elementAt(idx);
			cmd.update(viewport.frame);
			if (cmd.isActive()) {
				int type = cmd.getProperty();
				switch (type) {
				case 0:
					setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
					break;
				case 1:
					super.color = ShapeMath.interpolateColor(cmd.getValues(),
							cmd.getProgress());
					break;
				case 2:
					bounds[0] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					// Bound changes do not set changed because paint converts the bounds on every
					// call.
					break;
				case 3:
					bounds[1] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					break;
				case 4:
					bounds[2] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					break;
				case 5:
					bounds[3] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					break;
				case 13:
					transform[0] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				case 14:
					transform[1] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				case 15:
					transform[4] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				case 16:
					transform[5] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				}
			}
		}

		if (prepared && changed) {
			computeScale(false);
		}
		

		// Children are animated every time, even when no group command ran, so their own timelines
		// keep advancing.
		for (int i = 0; i < childCount; i++) {
			((Shape) children.elementAt(i)).animate(prepared, changed);
		}
	}

	public final int getX() {
		return toScreen(bounds[0], 0);
	}

	public final int getY() {
		return toScreen(bounds[1], 1);
	}

	public final int getWidth() {
		return toScreen(bounds[2], 2);
	}

	public final int getHeight() {
		return toScreen(bounds[3], 3);
	}
	
	public final void paint(Graphics g) {
		if(hidden)return;
		// The caller's clip is saved so it can be restored after the children, including any
		// ClipRect, have altered it.
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
		
		g.clipRect(toScreen(bounds[0], 0), toScreen(bounds[1], 1), toScreen(
				bounds[2], 2), toScreen(bounds[3], 3));

		// Translating lets children draw relative to the group's top-left corner; the reverse
		// translate below must use the same values.
		g.translate(toScreen(bounds[0], 0), toScreen(bounds[1], 1));
		for (int i = 0; i < childCount; i++) {
			((Shape) children.elementAt(i)).paint(g);
		}
		g.translate(-toScreen(bounds[0], 0), -toScreen(bounds[1], 1));
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	/*
	 * Converts a shape value to screen pixels: modes 0 and 1 are x and y
	 * positions, modes 2 and 3 are widths and heights
	 */
	public final int toScreen(float a, int mode) {
		switch (mode) {
		case 0:
			// Example: with viewport.viewport {10, 0, 2, 3}, position 5 in mode 0 gives (5 + 10) *
			// 2 = 30, and width 5 in mode 2 gives 10. The int cast truncates toward zero.
			return (int) ((a + viewport.viewport[0]) * viewport.viewport[2]);
		case 1:
			return (int) ((a + viewport.viewport[1]) * viewport.viewport[3]);
		case 2:
			return (int) (a * viewport.viewport[2]);
		case 3:
			return (int) (a * viewport.viewport[3]);
		default:
			// Any other mode returns the value truncated but unscaled.
			return (int) a;
		}
	}

	public final void setViewport(VectorMovie vp) {
		if (vp != null) {
			viewport = vp;
		} else {
			viewport = defaultViewport;
		}
		// nested groups draw in the same movie
		for (int i = 0; i < childCount; i++) {
			if (children.elementAt(i) instanceof Group) {
				((Group) children.elementAt(i)).setViewport(vp);
			}
		}
	}

	public final int getBackgroundColor() {
		return color;
	}

	public final Enumeration getFilters() {
		return filters.elements();
	}

	public final boolean hasFilters() {
		if (filters.size() > 0)
			return true;
		else
			return false;
	}
	
}
