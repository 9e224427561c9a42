/*
 * Fills the spans between runs of one key colour in a pixel array by toggling a fill state at each
 * run. load reads and discards a string, then reads the disabled flag and the key. apply edits the
 * pixels in place.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

public final class ToggleRunFilter extends Filter {
    private int key;

    public final void load(DataInputStream dataInputStream) throws IOException {
        dataInputStream.readUTF();
        this.disabled = dataInputStream.readBoolean();
        this.key = dataInputStream.readInt();
    }

    // Each run of key-coloured pixels toggles filling; pixels passed while filling are set to the key colour.
    public final void apply(int[] pixels, int[] buffer, int width, int height) {
        if (this.disabled) {
            return;
        }
        boolean atRunStart = true;
        boolean inside = false;
        // Scans the array as one sequence, ignoring buffer, width and height. Example: [K, a, b,
        // K, c] becomes [K, K, K, K, c].
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] == this.key) {
                if (atRunStart) {
                    inside = !inside;
                    atRunStart = false;
                }
            } else {
                if (inside) {
                    pixels[i] = this.key;
                }
                atRunStart = true;
            }
        }
    }
}
