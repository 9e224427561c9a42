/*
 * Draws a filled elliptical arc, either as a bitmap texture cut to the arc's outline or as a plain
 * arc. load reads the bounds, the angles and the texture pixels, and falls back to a 16x16 tile in
 * the shape colour when memory runs out. computeScreen maps the bounds to the screen and builds a
 * tiled copy of the texture masked to the arc, which paint draws once it is ready. animate
 * interpolates alpha, colour, bounds and angles, and rebuilds the screen copy when geometry
 * changes.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PieShape extends Shape {
    /**
     * Bounds in shape units, as x, y, width and height; rect holds the same four values after
     * screen mapping.
     */
    private float[] bounds;
    private int[] rect;
    private int startAngle;
    private int arcAngle;
    private int[] pixels;
    private int imageWidth;
    private int imageHeight;
    /**
     * The texture repeated across the rect, one row every tileStride ints, with every pixel
     * outside the arc set to zero.
     */
    private int[] tiles;
    private int tileStride;
    /**
     * Set true only after computeScreen finishes building tiles; until then paint falls back to
     * fillArc.
     */
    private boolean ready;

    public PieShape() {
        this.bounds = new float[4];
        this.rect = new int[4];
        this.ready = false;
        this.bounds[0] = 0.0F;
        this.bounds[1] = 0.0F;
        this.bounds[2] = 0.0F;
        this.bounds[3] = 0.0F;
        this.startAngle = 0;
        this.arcAngle = 0;
    }

    /**
     * Every error, including the IOExceptions thrown below, is passed on unchanged through
     * rethrow, even though the method declares no checked exception.
     */
    public final void load(DataInputStream stream) {
        try {
            this.name = stream.readUTF();
            this.color = stream.readInt();
            this.setAlpha(stream.readUnsignedByte());
            this.bounds[0] = stream.readFloat();
            this.bounds[1] = stream.readFloat();
            this.bounds[2] = stream.readFloat();
            this.bounds[3] = stream.readFloat();
            this.startAngle = stream.readShort();
            this.arcAngle = stream.readShort();
            System.gc();
            int unread = 0;

            try {
                // True means an encoded image of length bytes follows; false means a raw width and
                // height follow, then width * height ints.
                if (stream.readBoolean()) {
                    int length = stream.readInt();
                    if (length < 0) {
                        throw new IOException("Invalid image data length: " + length);
                    }
                    // unread holds the bytes still ahead in the stream while the buffer is
                    // allocated, and drops to zero once they are read. This lets the handler below
                    // skip exactly what was not consumed.
                    unread = length;
                    byte[] data = new byte[length];
                    stream.readFully(data);
                    unread = 0;
                    Image image = Image.createImage(data, 0, data.length);
                    this.imageWidth = image.getWidth();
                    this.imageHeight = image.getHeight();
                    System.gc();
                    this.pixels = new int[this.imageWidth * this.imageHeight];
                    image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
                } else {
                    this.imageWidth = stream.readInt();
                    this.imageHeight = stream.readInt();
                    // The division test keeps width * height within int range; e.g. with height 2,
                    // any width above Integer.MAX_VALUE / 2 is rejected.
                    if (this.imageWidth <= 0 || this.imageHeight <= 0 || this.imageWidth > Integer.MAX_VALUE / this.imageHeight) {
                        throw new IOException("Invalid image size: " + this.imageWidth + "x" + this.imageHeight);
                    }
                    // Four bytes per pixel, so a 3x2 image is followed by 24 bytes; if the array
                    // allocation fails, all of them are skipped.
                    unread = this.imageWidth * this.imageHeight * 4;
                    this.pixels = new int[this.imageWidth * this.imageHeight];
                    unread = 0;

                    for (int i = 0; i < this.pixels.length; ++i) {
                        this.pixels[i] = stream.readInt();
                    }
                }
            } catch (OutOfMemoryError e) {
                // pass over the image bytes left unread, so that the tracks are read from their place
                stream.skipBytes(unread);
                this.imageWidth = 16;
                this.imageHeight = 16;
                this.pixels = new int[this.imageWidth * this.imageHeight];

                for (int i = 0; i < this.pixels.length; ++i) {
                    this.pixels[i] = this.color;
                }
            }

            this.readCommands(stream);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void prepare() {
        // Runs only when load left no pixels; otherwise the texture already read is kept.
        if (this.pixels == null) {
            try {
                String path = null;
                InputStream stream = Connector.openInputStream(new StringBuffer("file:///").append(path).toString());
                Image image = Image.createImage(stream);
                stream.close();
                System.gc();
                this.imageWidth = image.getWidth();
                this.imageHeight = image.getHeight();
                this.pixels = new int[this.imageWidth * this.imageHeight];
                image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
            } catch (Throwable e) {
                // fall back to a 16x16 tile in the shape colour
                this.imageWidth = 16;
                this.imageHeight = 16;
                this.pixels = new int[this.imageWidth * this.imageHeight];

                for (int i = 0; i < this.pixels.length; ++i) {
                    this.pixels[i] = this.color;
                }
            }
        }

    }

    public final void computeScreen() {
        this.rect[0] = this.toScreen(this.bounds[0], 0);
        this.rect[1] = this.toScreen(this.bounds[1], 1);
        this.rect[2] = this.toScreen(this.bounds[2], 2);
        this.rect[3] = this.toScreen(this.bounds[3], 3);
        // ready is cleared first so that, if any later step fails and the Throwable is swallowed,
        // paint draws a plain arc instead of stale tiles.
        this.ready = false;

        try {
            // Columns and rows round up so whole tiles cover the rect, e.g. a rect 50 wide with a
            // 16-wide image gives (50 + 15) / 16 = 4 columns and a tileStride of 64.
            int columns = (this.rect[2] + this.imageWidth - 1) / this.imageWidth;
            int rows = (this.rect[3] + this.imageHeight - 1) / this.imageHeight;
            this.tileStride = this.imageWidth * columns;
            System.gc();
            this.tiles = new int[this.tileStride * this.imageHeight * rows];

            for (int column = 0; column < columns; ++column) {
                for (int row = 0; row < rows; ++row) {
                    for (int line = 0; line < this.imageHeight; ++line) {
                        // Line l of the tile at (column, row) starts at (row * imageHeight + l) *
                        // tileStride + column * imageWidth.
                        System.arraycopy(this.pixels, line * this.imageWidth, this.tiles, (row * this.imageHeight + line) * this.tileStride + column * this.imageWidth, this.imageWidth);
                    }
                }
            }

            // clear every tile pixel that lies outside the arc
            Graphics graphics;
            Image mask;
            (graphics = (mask = Image.createImage(this.rect[2], this.rect[3])).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, this.rect[2], this.rect[3]);
            graphics.setColor(16777215);
            graphics.fillArc(0, 0, this.rect[2], this.rect[3], this.startAngle, this.arcAngle);
            System.gc();
            int[] maskPixels = new int[this.tiles.length];
            // Reading with scan length tileStride gives mask pixel (x, y) the same index it has in
            // tiles. The padding beyond the rect's width and height stays zero, so those tile
            // pixels are cleared as well.
            mask.getRGB(maskPixels, 0, this.tileStride, 0, 0, this.rect[2], this.rect[3]);

            for (int i = 0; i < maskPixels.length; ++i) {
                if ((maskPixels[i] & 16777215) == 0) {
                    this.tiles[i] = 0;
                }
            }

            this.ready = true;
        } catch (Throwable e) {
        } finally {
            System.gc();
        }

    }

    public final void paint(Graphics graphics) {
        if (!this.hidden) {
            // The texture is used only with colour enabled; without it, the arc is filled in
            // whatever colour the Graphics already holds.
            if (this.ready && this.group.viewport.colorEnabled) {
                graphics.drawRGB(this.tiles, 0, this.tileStride, this.rect[0], this.rect[1], this.rect[2], this.rect[3], true);
            } else {
                if (this.group.viewport.colorEnabled) {
                    graphics.setColor(this.color);
                }

                graphics.fillArc(this.rect[0], this.rect[1], this.rect[2], this.rect[3], this.startAngle, this.arcAngle);
            }

        }
    }

    public final void animate(boolean rebuild, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            Command2 command;
            (command = (Command2) this.commands.elementAt(i)).update(this.group.viewport.frame);
            if (command.isActive()) {
                switch (command.getProperty()) {
                    case 0:
                        this.setAlpha(ShapeMath.interpolateFloat(command.getValues(), command.getProgress()));
                        break;
                    // Colour changes do not set changed; they affect only the plain arc fallback,
                    // because the tiles come from the texture.
                    case 1:
                        this.color = ShapeMath.interpolateColor(command.getValues(), command.getProgress());
                        break;
                    case 2:
                        this.bounds[0] = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                        changed = true;
                        break;
                    case 3:
                        this.bounds[1] = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                        changed = true;
                        break;
                    case 4:
                        this.bounds[2] = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                        changed = true;
                        break;
                    case 5:
                        this.bounds[3] = ShapeMath.interpolateFloat(command.getValues(), command.getProgress());
                        changed = true;
                        break;
                    case 6:
                    case 7:
                    default:
                        break;
                    case 8:
                        this.startAngle = ShapeMath.interpolateInt(command.getValues(), command.getProgress());
                        changed = true;
                        break;
                    case 9:
                        this.arcAngle = ShapeMath.interpolateInt(command.getValues(), command.getProgress());
                        changed = true;
                }
            }
        }

        // Only computeScreen runs here, since bounds and angles change the screen rect and the
        // mask but not the texture.
        if (rebuild && changed) {
            this.computeScreen();
        }

    }

    /**
     * Throws its argument as is: the cast to T is erased, so any Throwable, checked or not,
     * escapes without being wrapped. The RuntimeException return type lets callers write throw
     * rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
