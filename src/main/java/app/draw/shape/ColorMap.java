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
		in.readUTF();
		disabled = in.readBoolean();
		fromColor = in.readInt();
		toColor = in.readInt();
	}
	
	public final void apply( int colors[] , int outlines[] , int outlineWidth , int bgColor ){
		if(disabled)return;
		for(int i = 0;i<colors.length;i++){
			if(colors[i]==fromColor){
				colors[i] = toColor;
			}
		}
	}

}
