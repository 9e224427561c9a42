package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Colour key: makes every pixel of the key colour transparent, so that a filtered layer shows the
 * layers below it where its background was.
 */
public final class ColorKey extends Filter {

	private int key;

	public final void load(DataInputStream in) throws IOException {
		// The name is read only to move past it.
		in.readUTF();
		disabled = in.readBoolean();
		// Alpha is dropped so that only RGB is compared.
		key = in.readInt() & 0xFFFFFF;
	}

	public final void apply(int[] pixels, int[] scratch, int width, int height) {
		if (disabled) return;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == key) {
				// Writing 0 also clears alpha, making the pixel transparent.
				pixels[i] = 0;
			}
		}
	}
}
