package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Remaps the pixels of an image by substituting one pure colour with another
 */
public final class ColorMap extends Filter {

	private int fromColor;
	private int toColor;

	public final void load(DataInputStream in) throws IOException {
		// The name is read only to advance the stream past it.
		in.readUTF();
		disabled = in.readBoolean();
		fromColor = in.readInt();
		toColor = in.readInt();
	}
	
	public final void apply( int pixels[] , int scratch[] , int width , int height ){
		if(disabled)return;
		// Compares the whole int, so a pixel that differs only in its top byte is left unchanged.
		for(int i = 0;i<pixels.length;i++){
			if(pixels[i]==fromColor){
				pixels[i] = toColor;
			}
		}
	}

}
