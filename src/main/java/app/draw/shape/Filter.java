package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Pixel filter of a layer. The movie paints the layer into an off-screen tile and passes the tile's ARGB
 * pixels through each filter of the layer before it draws them.
 */
public abstract class Filter {

	protected boolean disabled;

	public abstract void load(DataInputStream in) throws IOException;

	// Filters the pixels of a width x height tile in place; scratch is a work array of the same size.
	public abstract void apply(int[] pixels, int[] scratch, int width, int height);
}
