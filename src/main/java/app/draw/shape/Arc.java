/*
 * Arc loads a named, coloured arc from a stream and converts its four float bounds to pixel values
 * in computeScreen. paint then draws it as a filled or stroked arc. Each frame, animate
 * interpolates alpha, colour, bounds and both angles from timeline commands. Screen values are
 * recomputed only when a bound changed or the caller passed changed as true, and only once the
 * shape is prepared.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Arc shape with stroke style
 */
public final class Arc extends Shape {

	/**
	 * Float x, y, width and height of the arc's bounding box in shape units; screen holds the
	 * pixel form computed from them.
	 */
	private float bounds[] = new float[4];

	private int screen[] = new int[4];

	private int startAngle;

	private int sweepAngle;

	public Arc() {
		bounds[0] = 0.0f;
		bounds[1] = 0.0f;
		bounds[2] = 0.0f;
		bounds[3] = 0.0f;
		startAngle = 0;
		sweepAngle = 0;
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
		
		// The angles are read as signed shorts and passed to fillArc/drawArc unscaled, so negative
		// angles and sweeps are kept.
		startAngle = in.readShort();
		sweepAngle = in.readShort();
		readCommands(in);
	}

	@Override
	public void computeScreen() {
		screen[0] = toScreen(bounds[0], 0);
		screen[1] = toScreen(bounds[1], 1);
		screen[2] = toScreen(bounds[2], 2);
		screen[3] = toScreen(bounds[3], 3);
	}

	/*
	 * Draw this shape on the target graphics object
	 */
	public final void paint(Graphics g) {
		if (hidden) {
			return;
		}
		// With colour disabled the arc is painted in whatever colour the Graphics already holds.
		if(group.viewport.colorEnabled){
			g.setColor(super.color);
		}
		if (filled) {
			g.fillArc(screen[0], screen[1], screen[2], screen[3], startAngle,
					sweepAngle);
		} else {
			// The stroke style is set only on the outline path, since fillArc does not use it.
			g.setStrokeStyle(strokeStyle);
			g.drawArc(screen[0], screen[1], screen[2], screen[3], startAngle,
					sweepAngle);
		}
	}

	/*
	 * Animate this shape given a vector of timeline commands
	 */
	public final void animate(boolean prepared, boolean changed) {
		int type;
		for (int idx = 0; idx < commandCount; idx++) {
			Command2 cmd = (Command2) commands.elementAt(idx);
			cmd.update(group.viewport.frame);
			if (cmd.isActive()) {
				type = cmd.getProperty();
				switch (type) {
				case 0:
					setAlpha(ShapeMath.interpolateFloat(cmd
							.getValues(), cmd.getProgress()));
					break;
				case 1:
					super.color = ShapeMath.interpolateColor(cmd.getValues(),
							cmd.getProgress());
					break;
				case 2:
					bounds[0] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					// The flag is a local copy; setting it makes the check after the loop refresh
					// screen values. The angle, alpha and colour cases leave it alone because
					// paint reads those fields directly.
					changed = true;
					break;
				case 3:
					bounds[1] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				case 4:
					bounds[2] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				case 5:
					bounds[3] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				case 8:
					startAngle = ShapeMath.interpolateInt(cmd.getValues(),
							cmd.getProgress());
					break;
				case 9:
					sweepAngle = ShapeMath.interpolateInt(cmd.getValues(),
							cmd.getProgress());
					break;
				}
			}
		}

		// When the caller passes changed as true, screen values are refreshed even if no command
		// of this shape ran.
		if(prepared && changed){
			computeScreen();
		}
	}
}
