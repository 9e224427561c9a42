package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation track of a shape: from its first to its last frame it moves one property of the shape
 * along a value curve (ShapeData, read by ShapeMath.interpolateFloat/interpolateInt/interpolateColor).
 *
 * Track record, chosen here (no other code fixes it): u8 property, u8 index, int first frame,
 * int last frame, ShapeData values. The property is 0 flags, 1 colour, 2-24 geometry as each
 * shape's animate() reads it; the index picks the point (from 1) or the parameter slot (0 = colours).
 */
public final class Command2 {

	private int property;
	private int index;
	private int firstFrame;
	private int lastFrame;
	private ShapeData values;
	private boolean active;
	private float progress;

	public Command2(DataInputStream in) throws IOException {
		property = in.readUnsignedByte();
		index = in.readUnsignedByte();
		firstFrame = in.readInt();
		lastFrame = in.readInt();
		values = new ShapeData(in);
	}

	// The track applies from its first to its last frame; the progress runs from 0 to 1 over them.
	public final void update(int frame) {
		active = frame >= firstFrame && frame <= lastFrame;
		progress = lastFrame > firstFrame ? (float) (frame - firstFrame) / (lastFrame - firstFrame) : 1F;
	}

	public final boolean isActive() {
		return active;
	}

	public final int getProperty() {
		return property;
	}

	public final int getIndex() {
		return index;
	}

	public final ShapeData getValues() {
		return values;
	}

	public final float getProgress() {
		return progress;
	}
}
