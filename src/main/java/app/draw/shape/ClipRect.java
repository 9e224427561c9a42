/*
 * ClipRect narrows or replaces the Graphics clip with a rectangle read from the stream, so shapes
 * painted after it in the same group are cut to that area. Its bounds are converted to pixels in
 * computeScreen and can be animated. Group.paint restores its saved clip after painting its
 * children, so the effect ends with the enclosing group.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Clipping rectangle
 */
public final class ClipRect extends Shape {

	private float bounds[] = new float[4];

	private int screen[] = new int[4];

	private boolean replaceClip = false;

	public ClipRect() {
		bounds[0] = 0.0f;
		bounds[1] = 0.0f;
		bounds[2] = 0.0f;
		bounds[3] = 0.0f;
	}

	@Override
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();

		bounds[0] = in.readFloat();
		bounds[1] = in.readFloat();
		bounds[2] = in.readFloat();
		bounds[3] = in.readFloat();
		
		// When true, paint replaces the current clip outright; when false, it intersects with it,
		// so the clip can only shrink.
		replaceClip = in.readBoolean();

		readCommands(in);
	}

	@Override
	public void computeScreen() {
		screen[0] = toScreen( bounds[0] , 0);
		screen[1] = toScreen( bounds[1] , 1);
		screen[2] = toScreen( bounds[2] , 2);
		screen[3] = toScreen( bounds[3] , 3);
	}

	/*
	 * Draw this shape on the target graphics object
	 */
	public final void paint(Graphics g) {
		// A hidden clip rectangle leaves the current clip unchanged.
		if(hidden)return;
		if (replaceClip) {
			g.setClip(screen[0], screen[1], screen[2], screen[3]);
		} else {
			g.clipRect(screen[0], screen[1], screen[2], screen[3]);
		}
	}

	/*
	 * Animate this shape given a vector of timeline commands
	 */
	public final void animate(boolean prepared,boolean changed) {
		int type;
		for (int idx = 0; idx < commandCount; idx++) {
			Command2 cmd = (Command2) commands.elementAt(idx);
			cmd.update(group.viewport.frame);
			if (cmd.isActive()) {
				type = cmd.getProperty();
				switch (type) {
				case 0:
					setAlpha(ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress()));
					break;
				case 2:
					bounds[0] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					// Only the bound cases set changed, so screen values are recomputed only when
					// the rectangle moves or resizes, or when the caller passes changed as true.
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
				}
			}
		}
		if ( prepared && changed ) {
			computeScreen();
		}
	}
}
