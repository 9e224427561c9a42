/*
 * RoundRect holds six floats: x, y, width, height, and the corner arc width and height.
 * computeScreen converts them to pixels, and paint draws a filled or outlined rounded rectangle.
 * animate interpolates alpha, colour and any of the six values from timeline commands. Screen
 * values are recomputed only when a geometric value changed, or the caller passed changed as true,
 * and the shape is prepared.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRect extends Shape {

	/**
	 * Slots 4 and 5 are the corner arc width and height passed to fillRoundRect and drawRoundRect.
	 */
	private float bounds[] = new float[6];

	private int screen[] = new int[6];

	public RoundRect() {
		bounds[0] = 0.0f;
		bounds[1] = 0.0f;
		bounds[2] = 0.0f;
		bounds[3] = 0.0f;
		bounds[4] = 0.0f;
		bounds[5] = 0.0f;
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
		bounds[4] = in.readFloat();
		bounds[5] = in.readFloat();

		readCommands(in);
	}

	@Override
	public void computeScreen() {
		screen[0] = toScreen(bounds[0], 0);
		screen[1] = toScreen(bounds[1], 1);
		screen[2] = toScreen(bounds[2], 2);
		screen[3] = toScreen(bounds[3], 3);
		// The corner sizes use the same modes as width and height, the size conversions in
		// Group.toScreen, so they scale without the position offset.
		screen[4] = toScreen(bounds[4], 2);
		screen[5] = toScreen(bounds[5], 3);
	}

	/*
	 * Draw this shape on the target graphics object
	 */
	public final void paint(Graphics g) {
		if(hidden)return;
		if(group.viewport.colorEnabled){
			g.setColor(super.color);
		}
		if (filled) {
			g.fillRoundRect(screen[0], screen[1], screen[2], screen[3],
					screen[4], screen[5]);
		} else {
			// The stroke style is set only for the outline, since fillRoundRect does not use it.
			g.setStrokeStyle(strokeStyle);
			g.drawRoundRect(screen[0], screen[1], screen[2], screen[3],
					screen[4], screen[5]);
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
					setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd
							.getProgress()));
					break;
				case 1:
					// Colour is read directly by paint, so a colour change needs no screen
					// recompute.
					super.color = ShapeMath.interpolateColor(cmd.getValues(),
							cmd.getProgress());
					break;
				case 2:
					bounds[0] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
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
				case 6:
					bounds[4] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					// The corner sizes go through the same conversion as width and height, so
					// animating them also requires a screen recompute.
					changed = true;
					break;
				case 7:
					bounds[5] = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				}
			}
		}
		
		if(prepared && changed){
			computeScreen();
		}
	}
}
