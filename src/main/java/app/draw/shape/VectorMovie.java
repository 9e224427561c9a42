/*
 * Loads and plays a vector animation made of layers, and paints the current frame into a Graphics.
 * parse reads the header, payload, per-type counters, fonts and layers in that order. It ends with
 * setSize, which fixes the pixel size, the scale held in viewport and an offscreen buffer. Each
 * layer reads the shared frame counter through setViewport. nextFrame, previousFrame and seekFrame
 * change that counter and make the layers animate, and render draws the layers, sending those with
 * filters through the buffer tile by tile.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VectorMovie {

    private String title;
    private Vector layers;
    private int layerCount;
    private int version;
    public boolean colorEnabled;
    private boolean showBackground;
    private int background;
    private int lastFrame;
    private int repeatsLeft;
    private Vector fonts;
    private byte[] payload;
    private long frameDelay;
    public int frame;
    private int nativeWidth;
    private int nativeHeight;
    public int width;
    public int height;
    /**
     * Entries 0 and 1 and the scale factors in 4 and 5 come from the stream; setSize sets 2 and 3
     * to the pixel size divided by those factors.
     */
    public float[] viewport = new float[6];
    private int[] savedClip = new int[4];
    private int savedColor;
    private int savedStroke;
    private Image buffer;
    private Graphics bufferGraphics;
    private int[] tileBuffer;
    private int[] tileScratch;
    private int tiles;
    private int tileWidth;
    private int tileHeight;
    /**
     * One counter per entry of Shape.typeNames, used to number newly named items.
     */
    private int[] counters = new int[Shape.typeNames.length];

    public VectorMovie(DataInputStream input) throws IOException {
        parse(input);
    }

    private void parse(DataInputStream input) throws IOException {
        // "MVI" followed by a zero byte
        if (input.readInt() != 1297500416) {
            throw new IOException("MVI signature not found");
        }

        version = input.readUnsignedShort();
        // Only the high byte is checked, so any version from 0x0400 to 0x04FF is accepted.
        if ((version & 0xff00) != 1024) {
            throw new IOException(("Incompatible version: ") + Integer.toHexString(version).toUpperCase());
        }

        title = input.readUTF();
        // A second string is read and discarded.
        input.readUTF();

        nativeWidth = input.readInt();
        nativeHeight = input.readInt();
        viewport[0] = input.readFloat();
        viewport[1] = input.readFloat();
        viewport[4] = input.readFloat();
        viewport[5] = input.readFloat();
        colorEnabled = input.readBoolean();
        showBackground = input.readBoolean();
        background = input.readInt();
        lastFrame = input.readInt();
        repeatsLeft = input.readInt();
        setFrameRate(input.readFloat());

        int n = input.readInt();
        if (n < 0) {
            throw new IOException("Invalid payload length: " + n);
        }
        // If the payload cannot be allocated, it is replaced by an empty array and its bytes are
        // skipped, so the records after it still line up.
        try {
            payload = new byte[n];
            input.readFully(payload);
        } catch (OutOfMemoryError e) {
            payload = new byte[0];
            input.skipBytes(n);
        }

        n = input.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            // Counters beyond counters.length are read and dropped, again to keep the stream
            // aligned.
            if (i < counters.length) {
                counters[i] = input.readUnsignedShort();
            } else {
                input.readUnsignedShort();
            }
        }

        n = input.readUnsignedShort();
        fonts = new Vector(n);
        for (int i = 0; i < n; i++) {
            fonts.addElement(new FontSpec(input));
        }

        layerCount = input.readUnsignedShort();
        layers = new Vector(layerCount);
        for (int i = 0; i < layerCount; i++) {
            Group layer = new Group(input);
            // Each layer gets this movie as its viewport before use, which is how its shapes read
            // frame and colorEnabled.
            layer.setViewport(this);
            layers.addElement(layer);
        }

        // Negative arguments select the native size and allocate the buffers.
        setSize(-1, -1);
    }

    /**
     * Builds an empty movie; setSize is not called, so width, height and the buffers stay unset
     * until it is.
     */
    public VectorMovie() {
        version = 1024;
        title = Shape.defaultName();
        nativeWidth = 1000;
        nativeHeight = 1000;
        viewport[0] = 0F;
        viewport[1] = 0F;
        viewport[2] = 1F;
        viewport[3] = 1F;
        viewport[4] = 1F;
        viewport[5] = 1F;
        colorEnabled = true;
        showBackground = true;
        background = 0xFF000000;
        lastFrame = 0;
        repeatsLeft = 0;
        setFrameRate(0F);
        fonts = new Vector();
        payload = new byte[0];

        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }

        layers = new Vector();
        layerCount = 0;
    }

    public final void addLayer(Group layer) {
        // The counter is raised before use, so with counters[0] at 2 the new layer takes number 3.
        layer.setName(Shape.typeNames[0] + " " + Integer.toString(++counters[0]));
        layer.setViewport(this);
        layer.computeScreen();
        layers.addElement(layer);
        // layerCount mirrors layers.size(), because every loop here stops at layerCount.
        layerCount = layers.size();
    }

    public final void seekFrame(int targetFrame) {
        if (targetFrame < 0) {
            targetFrame = 0;
        } else if (targetFrame > lastFrame) {
            targetFrame = lastFrame;
        }

        // The frame moves one step at a time, so each command sees every frame on the way;
        // animate(false, false) updates values without rebuilding geometry. Going from frame 3 to
        // frame 6 takes three steps.
        if (targetFrame > frame) {
            do {
                frame++;
                for (int i = 0; i < layerCount; i++) {
                    ((Group) layers.elementAt(i)).animate(false, false);
                }
            } while (frame < targetFrame);
        } else if (targetFrame < frame) {
            do {
                frame--;
                for (int i = 0; i < layerCount; i++) {
                    ((Group) layers.elementAt(i)).animate(false, false);
                }
            } while (frame > targetFrame);
        }

        // Geometry is rebuilt once, after the last step.
        for (int i = 0; i < layerCount; i++) {
            ((Group) layers.elementAt(i)).prepare();
            ((Group) layers.elementAt(i)).computeScreen();
        }
    }

    public final boolean nextFrame() {
        int i;

        if (frame < lastFrame) {
            frame++;
        } else if (repeatsLeft != 0) {
            seekFrame(0);

            if (repeatsLeft > 0) {
                repeatsLeft--;
            }
        } else {
            return false;
        }

        // animate(true, false) lets each shape rebuild only if one of its commands changed
        // geometry.
        for (i = 0; i < layerCount; i++) {
            ((Group) layers.elementAt(i)).animate(true, false);
        }

        return true;
    }

    public final boolean previousFrame() {
        int i;

        if (frame > 0) {
            frame--;
        } else if (repeatsLeft != 0) {
            seekFrame(lastFrame);

            if (repeatsLeft > 0) {
                repeatsLeft--;
            }
        } else {
            return false;
        }

        for (i = 0; i < layerCount; i++) {
            ((Group) layers.elementAt(i)).animate(true, false);
        }

        return true;
    }

    public final void setSize(int width, int height) {
        // A negative side is derived from the other to keep the native aspect ratio. With a native
        // size of 1000 by 500, setSize(200, -1) gives height 500 * 200 / 1000 = 100; the integer
        // division truncates.
        if (width < 0) {
            if (height < 0) {
                this.width = nativeWidth;
                this.height = nativeHeight;
            } else {
                this.width = nativeWidth * height / nativeHeight;
                this.height = height;
            }
        } else if (height < 0) {
            this.width = width;
            this.height = nativeHeight * width / nativeWidth;
        } else {
            this.width = width;
            this.height = height;
        }

        // Divides the pixel size by the scale factors read from the stream.
        viewport[2] = this.width * (1F / viewport[4]);
        viewport[3] = this.height * (1F / viewport[5]);

        for (int i = 0; i < layerCount; i++) {
            ((Group) layers.elementAt(i)).computeScreen();
        }

        // Memory is reclaimed before the large allocations below.
        System.gc();

        try {
            buffer = Image.createImage(this.width, this.height);
            bufferGraphics = buffer.getGraphics();
            tileBuffer = null;
            tileScratch = null;
            // tiles divides each side, so tiles 2 on a 240 by 320 buffer gives four tiles of 120
            // by 160.
            tiles = 1;
            // split the buffer into more tiles until the pixel arrays fit in memory
            do {
                tileWidth = this.width / tiles;
                tileHeight = this.height / tiles;
                try {
                    tileBuffer = new int[tileWidth * tileHeight];
                    tileScratch = new int[tileBuffer.length];
                } catch (OutOfMemoryError e) {
                    tileBuffer = null;
                    tileScratch = null;
                    tiles++;
                }
            } while (tileBuffer == null || tileScratch == null);
        } catch (OutOfMemoryError e) {
            // If the image itself cannot be created, all buffer fields are null and render paints
            // every layer straight to the target.
            buffer = null;
            bufferGraphics = null;
            tileBuffer = null;
            tileScratch = null;
        }
    }

    public final int getNativeWidth() {
        return nativeWidth;
    }

    public final int getNativeHeight() {
        return nativeHeight;
    }

    public final void render(Graphics graphics, int x, int y) {
        int i;
        Group layer;
        Enumeration e;
        // Clip, colour and stroke are saved here and restored at the end of render.
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
        savedColor = graphics.getColor();
        savedStroke = graphics.getStrokeStyle();
        graphics.clipRect(x, y, width, height);
        graphics.translate(x, y);

        if (colorEnabled && showBackground) {
            graphics.setColor(background);
            graphics.fillRect(0, 0, width, height);
        }

        if (bufferGraphics != null) {
            for (i = 0; i < layerCount; i++) {
                if ((layer = (Group) layers.elementAt(i)).hasFilters()) {
                    // The translation is reset to the origin before the buffer is cleared with the
                    // layer's background; it is then shifted so the layer's top-left lands at the
                    // buffer's origin.
                    bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
                    bufferGraphics.setClip(0, 0, width, height);
                    bufferGraphics.setColor(layer.getBackgroundColor());
                    bufferGraphics.fillRect(0, 0, width, height);
                    bufferGraphics.translate(-layer.getX(), -layer.getY());
                    layer.paint(bufferGraphics);

                    for (int ix = 0; ix < tiles; ix++) {
                        for (int iy = 0; iy < tiles; iy++) {
                            // Each tile is read into tileBuffer and passed through the layer's
                            // filters in enumeration order, with tileScratch as the second array.
                            buffer.getRGB(tileBuffer, 0, tileWidth, ix * tileWidth, iy * tileHeight, tileWidth, tileHeight);
                            e = layer.getFilters();

                            while (e.hasMoreElements()) {
                                ((Filter) e.nextElement()).apply(tileBuffer, tileScratch, tileWidth, tileHeight);
                            }

                            // only the part of the tile that lies inside the layer and the movie
                            int dx = layer.getX() + ix * tileWidth, dy = layer.getY() + iy * tileHeight;
                            // Example: a layer at x -10 with width 300, tile 0 of width 100, movie
                            // width 240. Then dx is -10, sx is 10 and w = min(min(100, 300), 250)
                            // - 10 = 90, so tile columns 10 to 99 land at x 0 to 89.
                            int sx = Math.max(0, -dx), sy = Math.max(0, -dy);
                            int w = Math.min(Math.min(tileWidth, layer.getWidth() - ix * tileWidth), width - dx) - sx;
                            int h = Math.min(Math.min(tileHeight, layer.getHeight() - iy * tileHeight), height - dy) - sy;
                            if (w > 0 && h > 0) {
                                // drawRGB with alpha processing enabled lets transparent filter
                                // output show the content already drawn beneath.
                                graphics.drawRGB(tileBuffer, sx + sy * tileWidth, tileWidth, dx + sx, dy + sy, w, h, true);
                            }
                        }
                    }
                } else {
                    layer.paint(graphics);
                }
            }
        } else {
            for (i = 0; i < layerCount; i++) {
                ((Group) layers.elementAt(i)).paint(graphics);
            }
        }

        graphics.translate(-x, -y);
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        graphics.setColor(savedColor);
        graphics.setStrokeStyle(savedStroke);
    }

    private void setFrameRate(float framesPerSecond) {
        // A zero or negative rate gives a delay of 0x7fffffff milliseconds. Up to 1000 fps the
        // delay is 1000 / fps truncated, so 12 fps gives 83; faster rates are held at 1.
        if (framesPerSecond <= 0F) {
            frameDelay = 0x7fffffff;
        } else if (framesPerSecond <= 1000F) {
            frameDelay = (long) (1000F / framesPerSecond);
        } else {
            frameDelay = 1;
        }
    }

    public final long getFrameDelay() {
        return frameDelay;
    }
}
