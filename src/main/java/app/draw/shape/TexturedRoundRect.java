/*
 * Paints a rounded rectangle filled with a repeated texture, and falls back to a plain filled
 * rounded rectangle when the textured copy is not ready. load reads the name, colour, alpha, six
 * bounds, the texture pixels and the animation tracks. computeScreen maps the bounds to screen
 * values and builds a tiled copy of the texture with the corners cut away, which paint draws once
 * it is ready. animate writes bounds from active tracks and rebuilds through computeScreen, while
 * the texture pixels, once set, are replaced only by load.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TexturedRoundRect extends Shape
{
    /**
     * Position, size and corner arc as x, y, width, height, arc width and arc height, in the order
     * fillRoundRect takes them.
     */
    private float[] bounds;
    private int[] coords;
    /**
     * Source texture as packed ARGB values, width by height, row after row.
     */
    private int[] pixels;
    private int width;
    private int height;
    /**
     * Row stride of tiledPixels: the texture width times the number of tiles across.
     */
    private int tiledWidth;
    private int[] tiledPixels;
    /**
     * True only after computeScreen has finished a full tiled build; otherwise paint falls back to
     * a plain rounded rectangle.
     */
    private boolean ready;
    
    public TexturedRoundRect() {
        super();
        this.bounds = new float[6];
        this.coords = new int[6];
        this.ready = false;
        final float zero = 0.0f;
        this.bounds[5] = zero;
        this.bounds[4] = zero;
        this.bounds[3] = zero;
        this.bounds[2] = zero;
        this.bounds[1] = zero;
        this.bounds[0] = zero;
    }
    
    public final void load(final DataInputStream dataInputStream) {
        try {
            this.name = dataInputStream.readUTF();
            this.color = dataInputStream.readInt();
            this.setAlpha(dataInputStream.readUnsignedByte());
            this.bounds[0] = dataInputStream.readFloat();
            this.bounds[1] = dataInputStream.readFloat();
            this.bounds[2] = dataInputStream.readFloat();
            this.bounds[3] = dataInputStream.readFloat();
            this.bounds[4] = dataInputStream.readFloat();
            this.bounds[5] = dataInputStream.readFloat();
            System.gc();
            // Raised just before an allocation that could fail while texture bytes are still
            // pending in the stream, and reset to 0 once those bytes are consumed or the
            // allocation has succeeded.
            int unread = 0;
            try {
                // True means an encoded image with a length prefix, decoded by Image.createImage;
                // false means a width, a height and then width × height raw ints.
                if (dataInputStream.readBoolean()) {
                    final byte[] bytes = new byte[unread = dataInputStream.readInt()];
                    dataInputStream.readFully(bytes);
                    unread = 0;
                    // If decoding or getRGB runs out of memory here, unread is already 0, because
                    // readFully has taken every byte.
                    final Image image = Image.createImage(bytes, 0, bytes.length);
                    this.width = image.getWidth();
                    this.height = image.getHeight();
                    System.gc();
                    image.getRGB(this.pixels = new int[this.width * this.height], 0, this.width, 0, 0, this.width, this.height);
                }
                else {
                    this.width = dataInputStream.readInt();
                    this.height = dataInputStream.readInt();
                    // Four bytes per pixel are pending if the pixel array cannot be allocated; a
                    // 16 × 16 texture gives 1024.
                    unread = this.width * this.height * 4;
                    this.pixels = new int[this.width * this.height];
                    unread = 0;
                    for (int i = 0; i < this.pixels.length; ++i) {
                        this.pixels[i] = dataInputStream.readInt();
                    }
                }
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // pass over the texture bytes left unread, so that the tracks are read from their place
                dataInputStream.skipBytes(unread);
                // The fallback texture is 16 by 16 pixels of the shape's colour, so computeScreen
                // still has a non-zero tile size.
                this.width = 16;
                this.height = 16;
                this.pixels = new int[this.width * this.height];
                for (int j = 0; j < this.pixels.length; ++j) {
                    this.pixels[j] = this.color;
                }
            }
            this.readCommands(dataInputStream);
        }
        catch (Throwable t) {
            // IOException and every other Throwable leave load unchecked, so load needs no throws
            // clause.
            throw sneakyThrow(t);
        }
    }
    
    public final void prepare() {
        // A texture already set by load is kept; only a missing one is looked up.
        if (this.pixels != null) {
            return;
        }
        try {
            final InputStream openInputStream = Connector.openInputStream(new StringBuffer().append("file:///").append((String)null).toString());
            final Image image = Image.createImage(openInputStream);
            openInputStream.close();
            System.gc();
            this.width = image.getWidth();
            this.height = image.getHeight();
            image.getRGB(this.pixels = new int[this.width * this.height], 0, this.width, 0, 0, this.width, this.height);
        }
        catch (Throwable t) {
            // Any failure in opening, decoding or reading the image leaves the same 16-by-16 fill
            // of the colour that load uses.
            this.width = 16;
            this.height = 16;
            this.pixels = new int[this.width * this.height];
            for (int i = 0; i < this.pixels.length; ++i) {
                this.pixels[i] = this.color;
            }
        }
    }
    
    // Tiles the texture over the rectangle and clears the pixels outside the rounded corners.
    public final void computeScreen() {
        // The arc sizes use the same toScreen selectors as the width and height, 2 and 3.
        this.coords[0] = this.toScreen(this.bounds[0], 0);
        this.coords[1] = this.toScreen(this.bounds[1], 1);
        this.coords[2] = this.toScreen(this.bounds[2], 2);
        this.coords[3] = this.toScreen(this.bounds[3], 3);
        this.coords[4] = this.toScreen(this.bounds[4], 2);
        this.coords[5] = this.toScreen(this.bounds[5], 3);
        // Cleared before the build so that a failed rebuild never draws the previous tiles at the
        // new bounds.
        this.ready = false;
        try {
            // Tiles needed to cover the rectangle, rounded up: a width of 40 with a 16-pixel
            // texture gives 3 tiles and a stride of 48. A texture width of 0 throws here and is
            // caught below.
            final int tilesX = (this.coords[2] + this.width - 1) / this.width;
            final int tilesY = (this.coords[3] + this.height - 1) / this.height;
            this.tiledWidth = this.width * tilesX;
            System.gc();
            this.tiledPixels = new int[this.tiledWidth * this.height * tilesY];
            for (int i = 0; i < tilesX; ++i) {
                for (int j = 0; j < tilesY; ++j) {
                    for (int k = 0; k < this.height; ++k) {
                        // Copies texture row k into tile (i, j); rows are laid out with the
                        // tiledWidth stride, so tiles sit side by side.
                        System.arraycopy(this.pixels, this.width * k, this.tiledPixels, i * this.width + (j * this.height + k) * this.tiledWidth, this.width);
                    }
                }
            }
            final Image image;
            // The mask image is black everywhere and white inside the rounded rectangle, drawn at
            // the shape's screen size.
            final Graphics graphics = (image = Image.createImage(this.coords[2], this.coords[3])).getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.coords[2], this.coords[3]);
            graphics.setColor(-1);
            graphics.fillRoundRect(0, 0, this.coords[2], this.coords[3], this.coords[4], this.coords[5]);
            System.gc();
            final int[] mask = new int[this.tiledPixels.length];
            // Reading with the tiledWidth stride lines mask rows up with tiledPixels rows; entries
            // beyond the rectangle's width stay 0 from allocation and so count as outside.
            image.getRGB(mask, 0, this.tiledWidth, 0, 0, this.coords[2], this.coords[3]);
            for (int l = 0; l < mask.length; ++l) {
                // Outside pixels become 0, which has a zero alpha byte and so leaves nothing
                // visible when drawRGB processes alpha.
                if ((mask[l] & 0xFFFFFF) == 0x0) {
                    this.tiledPixels[l] = 0;
                }
            }
            this.ready = true;
        }
        catch (Throwable t) {}
        System.gc();
    }
    
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        if (this.ready && this.group.viewport.colorEnabled) {
            // The last argument tells drawRGB to honour alpha, so the cleared corners show
            // whatever lies underneath.
            graphics.drawRGB(this.tiledPixels, 0, this.tiledWidth, this.coords[0], this.coords[1], this.coords[2], this.coords[3], true);
        }
        else {
            // Without colour, the fallback fills in whatever colour the context already holds.
            if (this.group.viewport.colorEnabled) {
                graphics.setColor(this.color);
            }
            graphics.fillRoundRect(this.coords[0], this.coords[1], this.coords[2], this.coords[3], this.coords[4], this.coords[5]);
        }
    }
    
    public final void animate(final boolean refresh, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2)this.commands.elementAt(i);
            command2.update(this.group.viewport.frame);
            if (command2.isActive()) {
                switch (command2.getProperty()) {
                    // Properties 0 and 1 set alpha and colour; neither sets changed, so no rebuild
                    // follows from them.
                    case 0: {
                        this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                        break;
                    }
                    case 1: {
                        this.color = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                        break;
                    }
                    // Properties 2 to 7 write bounds entries 0 to 5 in order and mark a change.
                    case 2: {
                        this.bounds[0] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 3: {
                        this.bounds[1] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 4: {
                        this.bounds[2] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 5: {
                        this.bounds[3] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 6: {
                        this.bounds[4] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    case 7: {
                        this.bounds[5] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                        changed = true;
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        // Only computeScreen runs, so the tiles and mask are rebuilt at the new bounds while the
        // texture pixels stay as they are.
        if (refresh && changed) {
            this.computeScreen();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
