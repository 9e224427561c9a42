/*
 * Reads text one char at a time, forward or backward, from a TextBuffer of bytes, using the same
 * encoding ids as TextCodec. detectMode picks the mode from a byte order mark and leaves the
 * stream just past it; open combines it with TextCodec's default table for resource files.
 * seekLine and search walk the text with nextChar and return byte positions, not char indexes, and
 * search restores the buffer position afterwards. The class also has static helpers that rescale
 * images or cap their alpha, returning the source image when they fail.
 */
package app.events;

import app.ui.AppContext;

import app.draw.shape.ShapeMath;

import app.ui2.TextSource;

import app.ui2.SplineCipher;

import app.ui2.ByteSource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextReader {

    /**
     * Shared byte cursor, moved by nextChar, prevChar, seekLine and search.
     */
    TextBuffer source;
    /**
     * Encoding id fixed at construction; seekLine skips the byte order mark again but keeps this
     * value.
     */
    private int mode;

    public TextReader(TextBuffer reader, int encoding) {
        this.mode = encoding;
        this.source = reader;
    }

    public static TextReader open(String path) throws IOException {
        ByteSource byteSource = new ByteSource(AppContext.midlet.getResourceStream(path));
        int encoding = detectMode(byteSource, TextCodec.defaultTable);
        return new TextReader(new TextBuffer(byteSource), encoding);
    }

    // Skips a byte order mark and returns its encoding; without one the stream is rewound.
    public static int detectMode(TextSource stream, int defaultEncoding) throws IOException {
        // The mark lets the reset below rewind the up to three bytes read during detection.
        stream.mark(4);
        if (stream.available() >= 2) {
            int first = stream.read();
            int second = stream.read();
            // FE FF means UTF-16BE and FF FE means UTF-16LE. The method returns without a reset,
            // so those two bytes stay consumed and the next read gets the first text byte.
            if (first == 254 && second == 255) {
                return -2;
            }
            if (first == 255 && second == 254) {
                return -3;
            }
            if (stream.available() > 0) {
                int third = stream.read();
                // EF BB BF is the UTF-8 mark. A stream of two bytes, or any other leading bytes,
                // falls through to the reset and the given default.
                if (first == 239 && second == 187 && third == 191) {
                    return -1;
                }
            }
        }
        stream.reset();
        return defaultEncoding;
    }

    public final char nextChar() throws IOException {
        // Callers treat 65535 as the end of text; it is also returned for an unknown mode.
        if (source.available() <= 0) {
            return (char) 65535;
        }
        if (mode >= 0) {
            return TextCodec.decodeChar(source.read(), mode);
        }
        if (mode == -1) {
            int b0 = source.read();
            if (b0 == -1) {
                return (char) 65535;
            }
            // Only the one-, two- and three-byte UTF-8 forms are handled. Example: C3 A9 gives (3
            // << 6) | 0x29 = 0xE9. A four-byte lead or a bad continuation byte yields 0, and the
            // bytes already read stay consumed.
            if ((b0 & 128) == 0) {
                return (char) b0;
            }
            if ((b0 & 224) == 192) {
                int b1 = source.read();
                if ((b1 & 192) == 128) {
                    return (char) (((b0 & 31) << 6) | (b1 & 63));
                }
            } else if ((b0 & 240) == 224) {
                int b1 = source.read();
                int b2 = source.read();
                if ((b1 & 192) == 128 && (b2 & 192) == 128) {
                    return (char) (((b0 & 15) << 12) | ((b1 & 63) << 6) | (b2 & 63));
                }
            }
            return (char) 0;
        }
        if (mode == -2) {
            return source.readChar();
        }
        if (mode == -3) {
            // Little-endian: the first byte read is the low half.
            int b0 = source.read();
            return (char) (b0 | (source.read() << 8));
        }
        return (char) 65535;
    }

    public final char prevChar() throws IOException {
        // 65535 at position 0 mirrors nextChar's end value. Each branch reads the char's last byte
        // first and works back toward its start.
        if (source.position() <= 0) {
            return (char) 65535;
        }
        if (mode >= 0) {
            return TextCodec.decodeChar(source.readBackward(), mode);
        }
        if (mode == -1) {
            int b0 = source.readBackward();
            if (b0 == -1) {
                return (char) 65535;
            }
            if ((b0 & 128) == 0) {
                return (char) b0;
            }
            // A continuation byte means a multi-byte char. A 110xxxxx lead before it gives a
            // two-byte char; another continuation followed by a 1110xxxx lead gives a three-byte
            // char; any other pattern yields 0.
            if ((b0 & 192) == 128) {
                int b1 = source.readBackward();
                if ((b1 & 224) == 192) {
                    return (char) (((b1 & 31) << 6) | (b0 & 63));
                }
                if ((b1 & 192) == 128) {
                    int b2 = source.readBackward();
                    if ((b2 & 240) == 224) {
                        return (char) (((b2 & 15) << 12) | ((b1 & 63) << 6) | (b0 & 63));
                    }
                }
            }
            return (char) 0;
        }
        if (mode == -2) {
            // Reading backward through UTF-16BE meets the low byte first; in the LE branch below,
            // the first byte read is the high half.
            int b0 = source.readBackward();
            return (char) (b0 | (source.readBackward() << 8));
        }
        if (mode == -3) {
            int b0 = source.readBackward();
            return (char) ((b0 << 8) | source.readBackward());
        }
        return (char) 65535;
    }

    public final int seekLine(int line) throws IOException {
        // Rewinds, then detectMode skips any byte order mark; its result is discarded, so mode
        // stays as constructed.
        source.seek(0);
        detectMode(source, mode);
        int currentLine = 1;
        while (source.available() > 0 && currentLine < line) {
            char ch = nextChar();
            if (ch == '\n') {
                currentLine++;
            }
        }
        return source.position();
    }

    public final int search(String target, int startPos, int endLimit, boolean caseInsensitive) throws IOException {
        // The caller's position is restored before returning, so a search never moves the reader.
        // A negative startPos searches from the current position.
        int savedPos = source.position();
        if (startPos >= 0) {
            source.seek(startPos);
        }
        // Lowercasing both sides makes the match case-insensitive. The result is the byte position
        // of the first matched char, or -1.
        char[] targetChars = caseInsensitive ? target.toLowerCase().toCharArray() : target.toCharArray();
        int targetLen = targetChars.length;
        int foundStart = -1;
        int matchCount = 0;
        while (source.available() > 0) {
            int charStart = source.position();
            char ch = caseInsensitive ? Character.toLowerCase(nextChar()) : nextChar();
            if (ch == targetChars[matchCount]) {
                if (foundStart < 0) {
                    foundStart = charStart;
                }
                matchCount++;
                if (matchCount >= targetLen) {
                    break;
                }
            } else {
                // Example: "aab" in "aaab" fails when the third 'a' meets 'b'. The retry starts at
                // byte 1, the match is found there and 1 is returned.
                if (foundStart >= 0) {
                    // try again one char after the start of the failed match
                    source.seek(foundStart);
                    nextChar();
                }
                foundStart = -1;
                matchCount = 0;
            }
            // A negative endLimit means no limit. Otherwise the scan stops once the cursor reaches
            // endLimit, but the char that reaches or crosses it has already been compared.
            if (endLimit >= 0 && source.position() >= endLimit) {
                break;
            }
        }
        source.seek(savedPos);
        return matchCount >= targetLen ? foundStart : -1;
    }

    /**
     * Counts bytes left in the buffer, not chars.
     */
    public final int remaining() {
        return source.available();
    }

    public final void close() throws IOException {
        source.close();
    }

    public TextReader() {}

    public static Image scaleImage(Image src, int destWidth, int destHeight, boolean antiAlias) {
        if (src == null) {
            return null;
        }
        try {
            // Source and target are each split into divisor by divisor tiles, and divisor grows by
            // one after each failed allocation until both pixel buffers fit. Example: 200x100 to
            // 100x50 with divisor 2 uses 100x50 source tiles and 50x25 target tiles.
            Image result = Image.createImage(destWidth, destHeight);
            Graphics g = result.getGraphics();
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            // split into more tiles until the pixel buffers fit in memory
            int divisor = 1;
            while (true) {
                int tileWidth = srcWidth / divisor;
                int tileHeight = srcHeight / divisor;
                int tileDestWidth = destWidth / divisor;
                int tileDestHeight = destHeight / divisor;
                int[] srcPixels = null;
                int[] destPixels = null;
                try {
                    srcPixels = new int[tileWidth * tileHeight];
                    destPixels = new int[tileDestWidth * tileDestHeight];
                } catch (OutOfMemoryError oom) {
                    divisor++;
                }
                if (srcPixels != null && destPixels != null) {
                    // Each tile is scaled on its own and drawn at (tx * tileDestWidth, ty *
                    // tileDestHeight). Tile sizes come from integer division, so a source width of
                    // 101 with divisor 2 gives tiles covering columns 0 to 99.
                    for (int tx = 0; tx < divisor; tx++) {
                        for (int ty = 0; ty < divisor; ty++) {
                            src.getRGB(srcPixels, 0, tileWidth, tx * tileWidth, ty * tileHeight, tileWidth, tileHeight);
                            // resizeRgb is used only with antiAlias and when the tile grows in at
                            // least one direction; every other case goes through downscaleRgb.
                            if (antiAlias && (tileDestWidth > tileWidth || tileDestHeight > tileHeight)) {
                                ShapeMath.resizeRgb(srcPixels, destPixels, tileWidth, tileHeight, tileDestWidth, tileDestHeight);
                            } else {
                                ShapeMath.downscaleRgb(srcPixels, destPixels, tileWidth, tileHeight, tileDestWidth, tileDestHeight);
                            }
                            g.drawRGB(destPixels, 0, tileDestWidth, tx * tileDestWidth, ty * tileDestHeight, tileDestWidth, tileDestHeight, false);
                        }
                    }
                    return result;
                }
            }
        } catch (Throwable t) {
            return src;
        }
    }

    public static Image resizeImage(Image src, int dstWidth, int dstHeight) {
        if (src == null) {
            return null;
        }
        try {
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            int[] srcPixels = new int[srcWidth * srcHeight];
            int[] dstPixels = new int[dstWidth * dstHeight];
            src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
            // Each ARGB channel goes into its own float grid, indexed [y][x], so it can be
            // interpolated separately.
            float[][] alphaChannel = new float[srcHeight][srcWidth];
            float[][] redChannel = new float[srcHeight][srcWidth];
            float[][] greenChannel = new float[srcHeight][srcWidth];
            float[][] blueChannel = new float[srcHeight][srcWidth];
            for (int y = 0; y < srcHeight; y++) {
                for (int x = 0; x < srcWidth; x++) {
                    int pixelIndex = x + y * srcWidth;
                    alphaChannel[y][x] = srcPixels[pixelIndex] >>> 24;
                    redChannel[y][x] = (srcPixels[pixelIndex] >> 16) & 255;
                    greenChannel[y][x] = (srcPixels[pixelIndex] >> 8) & 255;
                    blueChannel[y][x] = srcPixels[pixelIndex] & 255;
                }
            }
            float[][] alphaResult = SplineCipher.interpolateGrid(alphaChannel, srcHeight, srcWidth, dstHeight, dstWidth);
            float[][] redResult = SplineCipher.interpolateGrid(redChannel, srcHeight, srcWidth, dstHeight, dstWidth);
            float[][] greenResult = SplineCipher.interpolateGrid(greenChannel, srcHeight, srcWidth, dstHeight, dstWidth);
            float[][] blueResult = SplineCipher.interpolateGrid(blueChannel, srcHeight, srcWidth, dstHeight, dstWidth);
            for (int y = 0; y < dstHeight; y++) {
                for (int x = 0; x < dstWidth; x++) {
                    // Casting truncates toward zero before clamping, so 255.9 becomes 255, 260.2
                    // becomes 255 and -3.7 becomes 0.
                    int alpha = (int) alphaResult[y][x];
                    int red = (int) redResult[y][x];
                    int green = (int) greenResult[y][x];
                    int blue = (int) blueResult[y][x];
                    if (alpha < 0) {
                        alpha = 0;
                    } else if (alpha > 255) {
                        alpha = 255;
                    }
                    if (red < 0) {
                        red = 0;
                    } else if (red > 255) {
                        red = 255;
                    }
                    if (green < 0) {
                        green = 0;
                    } else if (green > 255) {
                        green = 255;
                    }
                    if (blue < 0) {
                        blue = 0;
                    } else if (blue > 255) {
                        blue = 255;
                    }
                    dstPixels[x + y * dstWidth] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                }
            }
            // Passing true keeps the alpha channel in the new image.
            return Image.createRGBImage(dstPixels, dstWidth, dstHeight, true);
        } catch (Throwable t) {
            return src;
        }
    }

    public static Image capAlpha(Image src, int maxAlpha) {
        if (src == null) {
            return null;
        }
        try {
            int[] rgbData = new int[src.getWidth() * src.getHeight()];
            src.getRGB(rgbData, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
            for (int i = 0; i < rgbData.length; i++) {
                // Example with maxAlpha 128: 0xFF102030 becomes 0x80102030, while 0x40102030 is
                // left as is. The 0xFFFFFF mask keeps the colour bits.
                int alpha = rgbData[i] >>> 24;
                if (alpha > maxAlpha) {
                    alpha = maxAlpha;
                }
                rgbData[i] = (rgbData[i] & 16777215) | (alpha << 24);
            }
            return Image.createRGBImage(rgbData, src.getWidth(), src.getHeight(), true);
        } catch (OutOfMemoryError e) {
            return src;
        }
    }
}
