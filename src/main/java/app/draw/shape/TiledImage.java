/*
 * Draws an image inside a rectangle, either once, repeated along x, y or both, or stretched into
 * an off-screen buffer. load reads the color, alpha, four raw bounds and tile mode, then either
 * encoded image bytes or raw ARGB pixels. When memory runs out, it falls back to a 16 by 16 block
 * of the shape color. prepare supplies the same fallback when no image was loaded. computeScreen
 * converts the bounds and works out the tile counts or the stretched buffer, and paint draws from
 * whichever is ready.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage extends Shape {
    private Image image;
    /**
     * x, y, width and height before screen conversion; bounds holds them converted.
     */
    private float[] rawBounds = new float[4];
    private int[] bounds = new int[4];
    private int imageWidth, imageHeight;
    private int tileMode; // 0-none, 1-x, 2-y, 3-both, 4-stretch
    private int tilesX, tilesY;
    /**
     * Holds the image resized to the bounds in mode 4; every other mode clears it.
     */
    private Image tileBuffer;
    /**
     * True only in mode 4 once tileBuffer matches the current bounds; paint then draws the buffer
     * alone.
     */
    private boolean bufferReady;
    /**
     * Reused on each paint to restore the caller's clip after tiling.
     */
    private int[] savedClip = new int[4];

    public TiledImage() {
        rawBounds[0] = rawBounds[1] = rawBounds[2] = rawBounds[3] = 0;
    }

    /**
     * load declares no checked exception, yet rethrow lets any IOException from the stream pass
     * out unchanged.
     */
    public final void load(DataInputStream in) {
        try {
            name = in.readUTF();
            color = in.readInt();
            setAlpha(in.readUnsignedByte());

            rawBounds[0] = in.readFloat();
            rawBounds[1] = in.readFloat();
            rawBounds[2] = in.readFloat();
            rawBounds[3] = in.readFloat();

            tileMode = in.readUnsignedByte();

            // A collection is requested before the large allocations below.
            System.gc();
            int unread = 0;
            try {
                if (in.readBoolean()) {
                    int pSize = in.readInt();
                    if (pSize < 0)
                        throw new IOException("Invalid image data size");
                    // Set before the allocation, so a failed new byte[pSize] makes the handler
                    // skip all pSize bytes. After readFully it drops to 0, since nothing remains.
                    unread = pSize;
                    byte[] data = new byte[pSize];
                    in.readFully(data);
                    unread = 0;
                    image = Image.createImage(data, 0, pSize);
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                } else {
                    imageWidth = in.readInt();
                    imageHeight = in.readInt();
                    // Dimensions must be positive and their product must fit in an int. For
                    // example, 50000 by 50000 is rejected because 50000 exceeds MAX_VALUE / 50000,
                    // which is 42949.
                    if (imageWidth <= 0 || imageHeight <= 0 || imageWidth > Integer.MAX_VALUE / imageHeight)
                        throw new IOException("Invalid image dimensions");
                    // Each pixel takes four bytes of the stream, read with readInt below.
                    unread = imageWidth * imageHeight * 4;
                    int[] pix = new int[imageWidth * imageHeight];
                    unread = 0;
                    for (int i = 0; i < pix.length; i++)
                        pix[i] = in.readInt();
                    // The true flag keeps each pixel's alpha byte.
                    image = Image.createRGBImage(pix, imageWidth, imageHeight, true);
                }
            } catch (OutOfMemoryError e) {
                // pass over the image bytes left unread, so that the tracks are read from their place
                in.skipBytes(unread);
                // The fallback is a 16 by 16 image filled with the shape color, so the tile
                // arithmetic later always has a nonzero image size.
                imageWidth = 16;
                imageHeight = 16;
                int[] pix = new int[imageWidth * imageHeight];
                for (int i = 0; i < pix.length; i++)
                    pix[i] = color;
                image = Image.createRGBImage(pix, imageWidth, imageHeight, true);
            }

            // Commands follow the image data, so the stream must be positioned past it here.
            readCommands(in);
        } catch (Throwable __e) {
            throw rethrow(__e);
        }
    }

    public final void prepare() {
        // Runs only when load produced no image. Any failure opening or decoding the file falls
        // back to the same 16 by 16 color block as load.
        if (image == null) {
            try {
                InputStream fis = Connector.openInputStream(new StringBuffer().append("file:///").append((String) null).toString());
                image = Image.createImage(fis);
                fis.close();
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
            } catch (Exception e) {
                imageWidth = 16;
                imageHeight = 16;
                int[] pix = new int[imageWidth * imageHeight];
                for (int i = 0; i < pix.length; i++)
                    pix[i] = color;
                image = Image.createRGBImage(pix, imageWidth, imageHeight, true);
            }
        }
    }

    public final void computeScreen() {
        bounds[0] = toScreen(rawBounds[0], 0);
        bounds[1] = toScreen(rawBounds[1], 1);
        bounds[2] = toScreen(rawBounds[2], 2);
        bounds[3] = toScreen(rawBounds[3], 3);

        // Tile counts round up so a partial tile at the edge is still drawn; a width of 100 with a
        // 32-pixel image gives (100+31)/32 = 4 tiles.
        if (tileMode == 1) {
            tilesX = (bounds[2] + imageWidth - 1) / imageWidth;
            tilesY = 1;
            bufferReady = false;
            tileBuffer = null;
        } else if (tileMode == 2) {
            tilesX = 1;
            tilesY = (bounds[3] + imageHeight - 1) / imageHeight;
            bufferReady = false;
            tileBuffer = null;
        } else if (tileMode == 3) {
            tilesX = (bounds[2] + imageWidth - 1) / imageWidth;
            tilesY = (bounds[3] + imageHeight - 1) / imageHeight;
            bufferReady = false;
            tileBuffer = null;
        } else if (tileMode == 4) {
            // When the bounds already match the image size, no buffer is made and paint draws the
            // single image.
            if (image == null || (bounds[2] == imageWidth && bounds[3] == imageHeight)) {
                tilesX = 1;
                tilesY = 1;
                bufferReady = false;
                return;
            }
            // The buffer is rebuilt only when its size differs from the bounds, so repeated calls
            // with unchanged bounds reuse it.
            if (tileBuffer == null || tileBuffer.getWidth() != bounds[2] || tileBuffer.getHeight() != bounds[3]) {
                tileBuffer = Image.createImage(bounds[2], bounds[3]);
                Graphics bg = tileBuffer.getGraphics();
                // split into n x n blocks until both pixel buffers fit in memory
                int n = 1;
                while (true) {
                    // Integer division leaves out edge pixels beyond n times the block size; an
                    // image width of 100 with n of 3 gives blocks of 33, covering 99 columns.
                    int blockW = imageWidth / n;
                    int blockH = imageHeight / n;
                    int dstW = bounds[2] / n;
                    int dstH = bounds[3] / n;
                    int[] block = null;
                    int[] result = null;
                    try {
                        block = new int[blockW * blockH];
                        result = new int[dstW * dstH];
                    } catch (OutOfMemoryError oom) {
                        n++;
                        continue;
                    }
                    for (int x = 0; x < n; x++)
                        for (int y = 0; y < n; y++) {
                            image.getRGB(block, 0, blockW, x * blockW, y * blockH, blockW, blockH);
                            // downscaleRgb handles shrinking in both directions, and resizeRgb
                            // handles any growth.
                            if (dstW <= blockW && dstH <= blockH) {
                                ShapeMath.downscaleRgb(block, result, blockW, blockH, dstW, dstH);
                            } else {
                                ShapeMath.resizeRgb(block, result, blockW, blockH, dstW, dstH);
                            }
                            // Each result block is drawn into the buffer at its scaled offset,
                            // with processAlpha false.
                            bg.drawRGB(result, 0, dstW, x * dstW, y * dstH, dstW, dstH, false);
                        }
                    break;
                }
            }
            // This line is also reached when the existing buffer already matched, so paint uses
            // the cached one.
            bufferReady = true;
        } else {
            tilesX = 1;
            tilesY = 1;
            bufferReady = false;
            tileBuffer = null;
        }
    }

    public final void paint(Graphics g) {
        if (hidden) return;
        // Nothing is drawn when color is disabled.
        if (group.viewport.colorEnabled) {
            if (bufferReady && tileBuffer != null) {
                g.drawImage(tileBuffer, bounds[0], bounds[1], Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (image != null) {
                savedClip[0] = g.getClipX();
                savedClip[1] = g.getClipY();
                savedClip[2] = g.getClipWidth();
                savedClip[3] = g.getClipHeight();
                // clipRect intersects with the current clip, so tiles that hang past the bounds
                // are cut off.
                g.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);

                for (int tx = 0; tx < tilesX; tx++)
                    for (int ty = 0; ty < tilesY; ty++)
                        g.drawImage(image, bounds[0] + tx * imageWidth, bounds[1] + ty * imageHeight, Graphics.TOP | Graphics.LEFT);

                // The saved clip is restored so later shapes are not limited to this rectangle.
                g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
            } else {
                // With no image, the rectangle is filled with the shape color instead.
                g.setColor(color);
                g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        }
    }

    public final void animate(boolean seeking, boolean geometryChanged) {
        for (int idx = 0; idx < commandCount; idx++) {
            Command2 cmd = (Command2) commands.elementAt(idx);
            cmd.update(group.viewport.frame);
            if (!cmd.isActive()) continue;

            int type = cmd.getProperty();
            // Properties 2 to 5 move the raw bounds; color and alpha need no layout rework.
            switch (type) {
                case 0 -> {
                    setAlpha(ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress()));
                }
                case 1 -> {
                    color = ShapeMath.interpolateColor(cmd.getValues(), cmd.getProgress());
                }
                case 2 -> {
                    rawBounds[0] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                    geometryChanged = true;
                }
                case 3 -> {
                    rawBounds[1] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                    geometryChanged = true;
                }
                case 4 -> {
                    rawBounds[2] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                    geometryChanged = true;
                }
                case 5 -> {
                    rawBounds[3] = ShapeMath.interpolateFloat(cmd.getValues(), cmd.getProgress());
                    geometryChanged = true;
                }
            }
        }

        // Only bounds changes, or a true geometryChanged from the caller, trigger this, and only
        // while seeking; it also rebuilds a stretched buffer if the size changed.
        if (seeking && geometryChanged)
            computeScreen();
    }

    /**
     * The cast to the type parameter is unchecked, so any Throwable is thrown as-is without
     * wrapping; the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
