/*
 * PointCloud reads a point count and three ShapeData descriptors: one for colours and one each for
 * the x and y coordinates. prepare expands them through ShapeMath into per-point colour and
 * coordinate arrays and allocates matching screen arrays. computeScreen converts each point to
 * pixels, and paint plots them. animate edits descriptor fields rather than individual points, so
 * a change reruns prepare and computeScreen to regenerate every point.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Cloud of points or single pixels
 */
public final class PointCloud extends Shape {
	
	/**
	 * Row 0 holds the x values and row 1 the y values, each resolved for count points in prepare.
	 */
	private float coordinates[][] = new float[2][];
	private int screenCoords[][];
	private int colors[];
	private int count;
	private ShapeData header = new ShapeData();
	private ShapeData xs = new ShapeData();
	private ShapeData ys = new ShapeData();
	
	/**
	 * Create an empty cloud of two points
	 */
	public PointCloud() {
		// Only count is set here; the colour and coordinate arrays stay null until prepare runs,
		// so computeScreen and paint need prepare first.
		count = 2;
	}
	
	@Override
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();
		setAlpha(in.readUnsignedByte());
		// The count is read unsigned, so a cloud holds from 0 to 65535 points.
		count = in.readUnsignedShort();
		header = new ShapeData( in );
		xs = new ShapeData( in );
		ys = new ShapeData( in );
		readCommands(in);
	}
	
	public final void prepare(){
		colors = ShapeMath.resolveColors( header , count );
		coordinates[0] = ShapeMath.resolveFloats(xs, count);
		coordinates[1] = ShapeMath.resolveFloats(ys, count);
		// The screen arrays are reallocated on each call, so a new count from load is picked up.
		screenCoords = new int[2][count];
	}
	
	@Override
	public final void computeScreen() {
		for(int i = 0;i<count;i++){
			screenCoords[0][i] = toScreen(coordinates[0][i],0);
			screenCoords[1][i] = toScreen(coordinates[1][i],1);
		}
	}
	
	/*
	 * Draw this shape on the target graphics object
	 */
	public final void paint(Graphics g) {
		if(hidden)return;
		g.setStrokeStyle(strokeStyle);
		if(group.viewport.colorEnabled){
			for (int i = 0; i < count; i++) {
				g.setColor(colors[i]);
				// A line whose start and end coincide plots a single point in the current stroke
				// style.
				g.drawLine(screenCoords[0][i], screenCoords[1][i], screenCoords[0][i], screenCoords[1][i]);
			}
		} else {
			// With colour disabled, every point takes the colour the Graphics already holds.
			for (int i = 0; i < count; i++) {
				g.drawLine(screenCoords[0][i], screenCoords[1][i], screenCoords[0][i], screenCoords[1][i]);
			}
		}
	}
	
	/*
	 * Animate this shape given a vector of timeline commands
	 */
	public final void animate(boolean prepared,boolean changed){
		int type;
		for(int idx=0;idx<commandCount;idx++){
			Command2 cmd = (Command2)commands.elementAt(idx);
			cmd.update(group.viewport.frame);
			if(cmd.isActive()){
				type = cmd.getProperty();
				if(type == 0){
					setAlpha(
							ShapeMath.interpolateFloat(cmd.getValues(),
							cmd.getProgress())
					);
				}
				else {
					// target 0 is the colour data, 1 the x data, 2 the y data
					int target = cmd.getIndex();
					// The colour descriptor responds only to types 23 and 24, whose values are
					// interpolated as colours and stored in its startAngle and sweepAngle fields.
					if(target==0){
						if(type == 23){
							header.startAngle = ShapeMath.interpolateColor(cmd.getValues(),
								cmd.getProgress());
							changed = true;
						}
						else if(type == 24){
							header.sweepAngle = ShapeMath.interpolateColor(cmd.getValues(),
								cmd.getProgress());
							changed = true;
						}
					}
					else if(target==1){
						// Types 17 to 22 set float fields and types 23 and 24 set integer fields
						// of the x descriptor; other types are ignored.
						switch(type){
							case 17:
								xs.x = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 18:
								xs.y = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 19:
								xs.width = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 20:
								xs.height = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 21:
								xs.ax = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 22:
								xs.ay = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 23:
								xs.startAngle = ShapeMath.interpolateInt(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 24:
								xs.sweepAngle = ShapeMath.interpolateInt(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
						}
					}
					else if(target==2){
						switch(type){
							case 17:
								ys.x = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 18:
								ys.y = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 19:
								ys.width = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 20:
								ys.height = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 21:
								ys.ax = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 22:
								ys.ay = ShapeMath.interpolateFloat(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 23:
								ys.startAngle = ShapeMath.interpolateInt(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
							case 24:
								ys.sweepAngle = ShapeMath.interpolateInt(cmd.getValues(),
									cmd.getProgress());
								changed = true;
								break;
						}
					}
				}
			}
		}
		// prepare has to rerun before computeScreen because the edits change the descriptors, not
		// the resolved arrays. The rebuild also happens whenever the parent passes changed as
		// true.
		if(prepared && changed){
			prepare();
			computeScreen();
		}
	}
}
