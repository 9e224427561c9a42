/*
 * RectOutline draws a rectangle border as four TriangleArcShape edges built from its bounds,
 * colour and line width. prepare creates and binds the edges, while computeScreen, bind and paint
 * delegate to them. animate rebuilds the edges whenever colour, bounds or line width change. The
 * edges exist only after prepare, so prepare must run before bind, computeScreen or paint.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RectOutline extends Shape {

	private TriangleArcShape edges[] = new TriangleArcShape[4];

	private float bounds[] = new float[4]; // x,y,w,h
	
	private float lineWidth;

	public RectOutline() {
		bounds[0] = 0.0f;
		bounds[1] = 0.0f;
		bounds[2] = 0.0f;
		bounds[3] = 0.0f;
		lineWidth = 0.0f;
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
		
		lineWidth = in.readFloat();

		readCommands(in);
	}
	
	public void prepare(){
		// The edges are top, left, right and bottom. Example: bounds {1, 2, 3, 4} give top
		// (1,2)-(4,2), left (1,2)-(1,6), right (4,2)-(4,6) and bottom (1,6)-(4,6).
		edges[0] = new TriangleArcShape(color, 0,bounds[0],bounds[1],bounds[0]+bounds[2],bounds[1],lineWidth);
		edges[1] = new TriangleArcShape(color, 0,bounds[0],bounds[1],bounds[0],bounds[1]+bounds[3],lineWidth);
		edges[2] = new TriangleArcShape(color, 0,bounds[0]+bounds[2],bounds[1],bounds[0]+bounds[2],bounds[1]+bounds[3],lineWidth);
		edges[3] = new TriangleArcShape(color, 0,bounds[0],bounds[1]+bounds[3],bounds[0]+bounds[2],bounds[1]+bounds[3],lineWidth);
		edges[0].bind(group);
		edges[1].bind(group);
		edges[2].bind(group);
		edges[3].bind(group);
	}
	
	public void computeScreen(){
		edges[0].computeScreen();
		edges[1].computeScreen();
		edges[2].computeScreen();
		edges[3].computeScreen();
	}
	
	public final void bind( Group parent ){
		super.bind(parent);
		// The edges are bound to the same parent, so each edge's screen conversion goes through
		// the same group.
		edges[0].bind(parent);
		edges[1].bind(parent);
		edges[2].bind(parent);
		edges[3].bind(parent);
	}

	/*
	 * Draw this shape on the target graphics object
	 */
	public final void paint(Graphics g) {
		// No colour is set here; each edge paints with the colour it was given in prepare.
		if(hidden)return;
		edges[0].paint(g);
		edges[1].paint(g);
		edges[2].paint(g);
		edges[3].paint(g);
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
					setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
					break;
				case 1:
					super.color = ShapeMath.interpolateColor(cmd.getValues(),
							cmd.getProgress());
					// Colour sets changed here because the edges take the colour when they are
					// built, and only a rebuild picks up the new value.
					changed = true;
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
				case 12:
					lineWidth = ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress());
					changed = true;
					break;
				}
			}
		}
		// Each rebuild creates four new edge objects and recomputes their screen values.
		if (prepared && changed) {
			prepare();
			computeScreen();
		}
	}
}
