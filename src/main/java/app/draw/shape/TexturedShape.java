/*
 * Paints a triangle filled with a tiled texture, or a flat-colour triangle when the texture cannot
 * be built. load reads the colour, alpha and three vertices, then the texture pixels, either as an
 * encoded image or as raw ints. prepare computes the triangle's bounding box and loads a texture
 * if none exists yet. computeScreen repeats the texture across the box, clears everything outside
 * the triangle and sets ready. paint draws that pixel block, or fills a plain triangle while ready
 * is false, and vertex edits from animate rerun prepare and computeScreen.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TexturedShape extends Shape {
    /**
     * Three vertices stored as x0, y0, x1, y1, x2, y2.
     */
    private float[] coords;
    private int[] screenCoords;
    /**
     * Bounding box as left, top, width and height in shape units. boundsPx holds the same box in
     * pixels.
     */
    private float[] bounds;
    private int[] boundsPx;
    private int[] pixels;
    private int texWidth;
    private int texHeight;
    /**
     * The texture repeated to cover the box, tileWidth ints per row. Cleared entries are 0.
     */
    private int[] tiles;
    private int tileWidth;
    /**
     * Set true only after computeScreen finishes the masked tiles. Both paint and the meaning of
     * screenCoords depend on it.
     */
    private boolean ready;

    public TexturedShape() {
        this.coords = new float[6];
        this.screenCoords = new int[6];
        this.bounds = new float[4];
        this.boundsPx = new int[4];
        this.ready = false;
        this.coords[0] = 0.0f;
        this.coords[1] = 0.0f;
        this.coords[2] = 0.0f;
        this.coords[3] = 0.0f;
        this.coords[4] = 0.0f;
        this.coords[5] = 0.0f;
    }

    @Override
    public final void load(final DataInputStream dataInputStream) {
        try {
            this.name = dataInputStream.readUTF();
            this.color = dataInputStream.readInt();
            this.setAlpha(dataInputStream.readUnsignedByte());
            this.coords[0] = dataInputStream.readFloat();
            this.coords[1] = dataInputStream.readFloat();
            this.coords[2] = dataInputStream.readFloat();
            this.coords[3] = dataInputStream.readFloat();
            this.coords[4] = dataInputStream.readFloat();
            this.coords[5] = dataInputStream.readFloat();
            System.gc();
            int unread = 0;
            try {
                // A true flag means an encoded image of the given byte length follows. False means
                // a width, a height, then width*height raw ints.
                if (dataInputStream.readBoolean()) {
                    // unread holds the byte length before the buffer is allocated, so if that
                    // allocation runs out of memory, the catch skips exactly those bytes. It is
                    // reset to 0 once the bytes are read.
                    final byte[] array = new byte[unread = dataInputStream.readInt()];
                    dataInputStream.readFully(array);
                    unread = 0;
                    final Image image = Image.createImage(array, 0, array.length);
                    this.texWidth = image.getWidth();
                    this.texHeight = image.getHeight();
                    System.gc();
                    image.getRGB(this.pixels = new int[this.texWidth * this.texHeight], 0, this.texWidth, 0, 0, this.texWidth, this.texHeight);
                } else {
                    this.texWidth = dataInputStream.readInt();
                    this.texHeight = dataInputStream.readInt();
                    // A 10 by 10 raw texture sets unread to 400 bytes, which the catch skips if
                    // the pixel array cannot be allocated.
                    unread = this.texWidth * this.texHeight * 4;
                    this.pixels = new int[this.texWidth * this.texHeight];
                    unread = 0;
                    for (int i = 0; i < this.pixels.length; ++i) {
                        this.pixels[i] = dataInputStream.readInt();
                    }
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                // pass over the texture bytes left unread, so that the tracks are read from their place
                dataInputStream.skipBytes(unread);
                // Falls back to a 16 by 16 texture of 256 pixels, all in the shape colour.
                this.pixels = new int[(this.texWidth = (this.texHeight = 16)) * this.texHeight];
                for (int j = 0; j < this.pixels.length; ++j) {
                    this.pixels[j] = this.color;
                }
            }
            this.readCommands(dataInputStream);
        } catch (Throwable t) {
            // Rethrows any failure, including the stream's IOException, even though this override
            // declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    public final void prepare() {
        // Example: vertices (1,5), (4,2) and (3,8) give left 1, top 2, width 3 and height 6.
        this.bounds[0] = Math.min(this.coords[0], Math.min(this.coords[2], this.coords[4]));
        this.bounds[1] = Math.min(this.coords[1], Math.min(this.coords[3], this.coords[5]));
        this.bounds[2] = Math.max(this.coords[0], Math.max(this.coords[2], this.coords[4])) - this.bounds[0];
        this.bounds[3] = Math.max(this.coords[1], Math.max(this.coords[3], this.coords[5])) - this.bounds[1];
        // Only a shape with no pixels yet tries to read an image through Connector. Any failure
        // there gives the same 16 by 16 colour fallback as load.
        if (this.pixels == null) {
            try {
                final InputStream openInputStream = Connector.openInputStream(new StringBuffer().append("file:///").append((String) null).toString());
                final Image image = Image.createImage(openInputStream);
                openInputStream.close();
                System.gc();
                this.texWidth = image.getWidth();
                this.texHeight = image.getHeight();
                image.getRGB(this.pixels = new int[this.texWidth * this.texHeight], 0, this.texWidth, 0, 0, this.texWidth, this.texHeight);
            } catch (Throwable t) {
                this.pixels = new int[(this.texWidth = (this.texHeight = 16)) * this.texHeight];
                for (int i = 0; i < this.pixels.length; ++i) {
                    this.pixels[i] = this.color;
                }
            }
        }
    }

    public final void computeScreen() {
        this.boundsPx[0] = this.toScreen(this.bounds[0], 0);
        this.boundsPx[1] = this.toScreen(this.bounds[1], 1);
        this.boundsPx[2] = this.toScreen(this.bounds[2], 2);
        this.boundsPx[3] = this.toScreen(this.bounds[3], 3);
        // Vertices are mapped relative to the box's top-left corner, so they can be drawn into a
        // mask image the size of the box.
        this.screenCoords[0] = this.toScreen(this.coords[0] - this.bounds[0], 0);
        this.screenCoords[1] = this.toScreen(this.coords[1] - this.bounds[1], 1);
        this.screenCoords[2] = this.toScreen(this.coords[2] - this.bounds[0], 0);
        this.screenCoords[3] = this.toScreen(this.coords[3] - this.bounds[1], 1);
        this.screenCoords[4] = this.toScreen(this.coords[4] - this.bounds[0], 0);
        this.screenCoords[5] = this.toScreen(this.coords[5] - this.bounds[1], 1);
        this.ready = false;
        try {
            // Tile counts round up: a box 40 pixels wide with a 16-pixel texture needs (40 + 15) /
            // 16 = 3 columns, making tileWidth 48.
            final int n = (this.boundsPx[2] + this.texWidth - 1) / this.texWidth;
            final int n2 = (this.boundsPx[3] + this.texHeight - 1) / this.texHeight;
            this.tileWidth = this.texWidth * n;
            System.gc();
            // With 3 columns and 2 rows of a 16 by 16 texture, this array holds 48 * 16 * 2 = 1536
            // ints.
            this.tiles = new int[this.tileWidth * this.texHeight * n2];
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < n2; ++j) {
                    for (int k = 0; k < this.texHeight; ++k) {
                        // Copies texture row k into tile column i, row j. The destination offset
                        // is the tile's left edge plus its absolute row times tileWidth.
                        System.arraycopy(this.pixels, this.texWidth * k, this.tiles, this.texWidth * i + (this.texHeight * j + k) * this.tileWidth, this.texWidth);
                    }
                }
            }
            // Render the triangle as a mask and clear tile pixels outside it
            final Image image = Image.createImage(this.boundsPx[2], this.boundsPx[3]);
            final Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.boundsPx[2], this.boundsPx[3]);
            graphics.setColor(-1);
            graphics.fillTriangle(this.screenCoords[0], this.screenCoords[1], this.screenCoords[2], this.screenCoords[3], this.screenCoords[4], this.screenCoords[5]);
            System.gc();
            final int[] rgb = new int[this.tiles.length];
            // Reading with scanlength tileWidth lines the mask up with tiles. Entries beyond the
            // box's width or height are never written and stay 0, so they are cleared as well.
            image.getRGB(rgb, 0, this.tileWidth, 0, 0, this.boundsPx[2], this.boundsPx[3]);
            for (int l = 0; l < rgb.length; ++l) {
                // Black mask pixels lie outside the triangle. Only the RGB bits are tested; alpha
                // is ignored.
                if ((rgb[l] & 0xFFFFFF) == 0x0) {
                    this.tiles[l] = 0;
                }
            }
            this.ready = true;
        } catch (Throwable t) {
            // On any failure, the vertices are mapped again in absolute terms and ready stays
            // false, so paint falls back to a plain triangle at offset 0.
            this.screenCoords[0] = this.toScreen(this.coords[0], 0);
            this.screenCoords[1] = this.toScreen(this.coords[1], 1);
            this.screenCoords[2] = this.toScreen(this.coords[2], 0);
            this.screenCoords[3] = this.toScreen(this.coords[3], 1);
            this.screenCoords[4] = this.toScreen(this.coords[4], 0);
            this.screenCoords[5] = this.toScreen(this.coords[5], 1);
        }
        System.gc();
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        if (this.ready && group.viewport.colorEnabled) {
            // The final true makes drawRGB process alpha, so the cleared 0 entries leave the
            // screen unchanged.
            graphics.drawRGB(this.tiles, 0, this.tileWidth, this.boundsPx[0], this.boundsPx[1], this.boundsPx[2], this.boundsPx[3], true);
        } else {
            if (group.viewport.colorEnabled) {
                graphics.setColor(this.color);
            }
            // once the tiles are built the coordinates are relative to the bounding box
            final int x = this.ready ? this.boundsPx[0] : 0, y = this.ready ? this.boundsPx[1] : 0;
            graphics.fillTriangle(x + this.screenCoords[0], y + this.screenCoords[1], x + this.screenCoords[2], y + this.screenCoords[3], x + this.screenCoords[4], y + this.screenCoords[5]);
        }
    }

    @Override
    public final void animate(boolean rebuild, boolean changed) {
        for (int i = 0; i < this.commandCount; ++i) {
            final Command2 command2 = (Command2) this.commands.elementAt(i);
            command2.update(group.viewport.frame);
            if (command2.isActive()) {
                final int property = command2.getProperty();
                final int index = command2.getIndex();
                // Property 2 sets the x and property 3 the y of the vertex given by index 1 to 3.
                // Any other index leaves the shape unchanged.
                switch (property) {
                    case 0: {
                        this.setAlpha(ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress()));
                        break;
                    }
                    case 1: {
                        this.color = ShapeMath.interpolateColor(command2.getValues(), command2.getProgress());
                        break;
                    }
                    case 2: {
                        switch (index) {
                            case 1: {
                                this.coords[0] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 2: {
                                this.coords[2] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 3: {
                                this.coords[4] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (index) {
                            case 1: {
                                this.coords[1] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 2: {
                                this.coords[3] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                            case 3: {
                                this.coords[5] = ShapeMath.interpolateFloat(command2.getValues(), command2.getProgress());
                                changed = true;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        if (rebuild && changed) {
            this.prepare();
            this.computeScreen();
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
