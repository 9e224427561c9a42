/*
 * Provides the numeric helpers the shapes use: ramps and single samples from a ShapeData
 * description, RGB colour blending, whole-image rescaling, stroke and rectangle corner geometry,
 * Bezier sampling and points on a turned ellipse. Every sine and cosine comes from one 360-entry
 * table filled once when the class loads, so angles are whole degrees and fractions are dropped
 * before lookup. The ramp builders and the single-value interpolators evaluate the same formulas,
 * chosen by ShapeData.kind; the ramp builders use count evenly spaced steps, while the
 * interpolators use one given t.
 */
package app.draw.shape;

import app.ui2.SplineCipher;

public final class ShapeMath
{
    /**
     * Sine of each whole degree from 0 to 359; cosine reads the same table shifted by 90 entries.
     */
    private static float[] sineTable = new float[360];

    static {
        for (int i = 0; i < 360; i++) {
            ShapeMath.sineTable[i] = (float)Math.sin(Math.toRadians(i));
        }
    }

    /**
     * Negative angles are raised by 360 until they are non-negative, and large ones are reduced by
     * the modulo, so -90 reads entry 270 and 450 reads entry 90.
     */
    private static float sinDegrees(int degrees) {
        while (degrees < 0) degrees += 360;
        return ShapeMath.sineTable[degrees % 360];
    }

    private static float cosDegrees(int degrees) {
        while (degrees < 0) degrees += 360;
        // cos d equals sin(d + 90), so an angle of 0 reads sin 90, which is 1.
        return ShapeMath.sineTable[(degrees + 90) % 360];
    }

    /**
     * Repeated multiplication; an exponent of zero or less gives 1, which smoothCurve's end terms
     * depend on.
     */
    private static float powInt(float x, int exp) {
        float result = 1.0f;
        for (int i = 0; i < exp; ++i) {
            result *= x;
        }
        return result;
    }

    // Shrinks an RGB image by averaging each source box into one target pixel (16.16 fixed point).
    public static void downscaleRgb(final int[] src, final int[] dst, final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight) {
        // Source sizes are shifted into 16.16 fixed point so the step between samples keeps its
        // fraction; for example, 100 columns shrunk to 30 give stepX = 218453, about 3.33 pixels.
        final int srcWidthFixed = srcWidth << 16;
        final int srcHeightFixed = srcHeight << 16;
        final int stepX = srcWidthFixed / dstWidth;
        final int stepY = srcHeightFixed / dstHeight;
        // The whole part of each step is the box that gets averaged, so 100 to 30 averages 3
        // columns. When enlarging, the step is below one pixel, so the box is forced to 1 and each
        // target pixel copies a single source pixel.
        final int cellWidth = stepX >>> 16;
        final int cellHeight = stepY >>> 16;
        int boxWidth;
        if ((boxWidth = cellWidth) == 0) {
            boxWidth = 1;
        }
        int boxHeight;
        if ((boxHeight = cellHeight) == 0) {
            boxHeight = 1;
        }
        // Each channel sum is divided by this area, so every output channel stays within 0 to 255
        // and the top byte of the result is always zero.
        final int boxArea = boxWidth * boxHeight;
        try {
            // Columns are the outer loop and rows the inner one; an index outside src or dst ends
            // the whole pass in the catch below, and the dst entries not yet written keep their
            // old values.
            for (int x = 0; x < dstWidth; ++x) {
                for (int y = 0; y < dstHeight; ++y) {
                    final int srcX = x * stepX >>> 16;
                    final int srcY = y * stepY >>> 16;
                    int blue = 0;
                    int green = 0;
                    int red = 0;
                    for (int dx = 0; dx < boxWidth; ++dx) {
                        for (int dy = 0; dy < boxHeight; ++dy) {
                            // The box starts at the scaled source position and spans boxWidth
                            // columns and boxHeight rows, with srcWidth as the row stride.
                            final int index = srcX + dx + (srcY + dy) * srcWidth;
                            red += (src[index] >> 16 & 0xFF);
                            green += (src[index] >> 8 & 0xFF);
                            blue += (src[index] & 0xFF);
                        }
                    }
                    dst[x + y * dstWidth] = (red / boxArea << 16 | green / boxArea << 8 | blue / boxArea);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {}
    }

    public static void resizeRgb(final int[] src, final int[] dst, final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight) {
        try {
            // Each channel goes into its own float grid indexed [y][x] and is passed to
            // interpolateGrid on its own; three full-size grids are the memory cost that the
            // OutOfMemoryError path below avoids.
            final float[][] reds = new float[srcHeight][srcWidth];
            final float[][] greens = new float[srcHeight][srcWidth];
            final float[][] blues = new float[srcHeight][srcWidth];
            for (int y = 0; y < srcHeight; ++y) {
                for (int x = 0; x < srcWidth; ++x) {
                    final int index = x + y * srcWidth;
                    reds[y][x] = (src[index] >> 16 & 0xFF);
                    greens[y][x] = (src[index] >> 8 & 0xFF);
                    blues[y][x] = (src[index] & 0xFF);
                }
            }
            final float[][] scaledReds = SplineCipher.interpolateGrid(reds, srcHeight, srcWidth, dstHeight, dstWidth);
            final float[][] scaledGreens = SplineCipher.interpolateGrid(greens, srcHeight, srcWidth, dstHeight, dstWidth);
            final float[][] scaledBlues = SplineCipher.interpolateGrid(blues, srcHeight, srcWidth, dstHeight, dstWidth);
            for (int y = 0; y < dstHeight; ++y) {
                for (int x = 0; x < dstWidth; ++x) {
                    // The cast truncates, and each channel is then clamped to 0..255 so that
                    // packing cannot spill into a neighbouring channel.
                    int red = (int)scaledReds[y][x];
                    int green = (int)scaledGreens[y][x];
                    int blue = (int)scaledBlues[y][x];
                    if (red < 0) {
                        red = 0;
                    }
                    else if (red > 255) {
                        red = 255;
                    }
                    if (green < 0) {
                        green = 0;
                    }
                    else if (green > 255) {
                        green = 255;
                    }
                    if (blue < 0) {
                        blue = 0;
                    }
                    else if (blue > 255) {
                        blue = 255;
                    }
                    dst[x + y * dstWidth] = (red << 16 | green << 8 | blue);
                }
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Bilinear fallback in 16.16 fixed point when the float grids do not fit in memory.
            final int outHeight = dstHeight;
            final int outWidth = dstWidth;
            final int inHeight = srcHeight;
            final int inWidth = srcWidth;
            final int[] output = dst;
            final int[] input = src;
            try {
                for (int x = 0; x < outWidth; ++x) {
                    for (int y = 0; y < outHeight; ++y) {
                        // Source position in 16.16 fixed point: with 4 output columns from 2 input
                        // columns, x = 1 gives (65536 / 4) * 2 = 32768, so srcX is 0 and fracX is
                        // one half.
                        final int fixedX = (x << 16) / outWidth * inWidth;
                        final int fixedY = (y << 16) / outHeight * inHeight;
                        final int srcX = fixedX >>> 16;
                        final int srcY = fixedY >>> 16;
                        final int fracX = fixedX & 0xFFFF;
                        final int fracY = fixedY & 0xFFFF;
                        final int base = srcX + srcY * inWidth;
                        int belowRight = base;
                        int below = base;
                        int right = base;
                        int topLeft = base;
                        // On the last column or row the neighbour indices stay on base, so the
                        // edge pixel is blended with itself rather than reading past the row or
                        // the array.
                        if (srcX < inWidth - 1) {
                            ++right;
                            ++belowRight;
                        }
                        if (srcY < inHeight - 1) {
                            belowRight += inWidth;
                            below += inWidth;
                        }
                        // Each channel is blended across x on the upper and lower rows and then
                        // between those two rows across y, each product shifted down by 16 to drop
                        // the fixed-point weight; the largest product, 255 times 65535, still fits
                        // an int.
                        output[x + y * outWidth] = ((((input[topLeft] >> 16 & 0xFF) * (65535 - fracX) + (input[right] >> 16 & 0xFF) * fracX >>> 16) * (65535 - fracY) + ((input[below] >> 16 & 0xFF) * (65535 - fracX) + (input[belowRight] >> 16 & 0xFF) * fracX >>> 16) * fracY >>> 16) << 16 | (((input[topLeft] >> 8 & 0xFF) * (65535 - fracX) + (input[right] >> 8 & 0xFF) * fracX >>> 16) * (65535 - fracY) + ((input[below] >> 8 & 0xFF) * (65535 - fracX) + (input[belowRight] >> 8 & 0xFF) * fracX >>> 16) * fracY >>> 16) << 8 | (((input[topLeft] & 0xFF) * (65535 - fracX) + (input[right] & 0xFF) * fracX >>> 16) * (65535 - fracY) + ((input[below] & 0xFF) * (65535 - fracX) + (input[belowRight] & 0xFF) * fracX >>> 16) * fracY >>> 16));
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException ex2) {}
        }
        catch (ArrayIndexOutOfBoundsException ex3) {}
    }

    public static int[] resolveColors(final ShapeData shapeData, int count) {
        // With fewer than two entries there are no steps to divide by; zero entries give an empty
        // array, and a single entry keeps only the low 24 bits of the start colour.
        if (count < 2) {
            // one element takes the start colour
            return count < 1 ? new int[0] : new int[] { shapeData.startAngle & 0xFFFFFF };
        }
        // count is reduced to the number of steps; entry i weights the start by count - i and the
        // end by i. For 3 entries from 0xFF0000 to 0x0000FF the result is 0xFF0000, 0x7F007F,
        // 0x0000FF, because integer division rounds down.
        final int[] ramp = new int[count--];
        final int startRed = shapeData.startAngle >> 16 & 0xFF;
        final int startGreen = shapeData.startAngle >> 8 & 0xFF;
        final int startBlue = shapeData.startAngle & 0xFF;
        final int endRed = shapeData.sweepAngle >> 16 & 0xFF;
        final int endGreen = shapeData.sweepAngle >> 8 & 0xFF;
        final int endBlue = shapeData.sweepAngle & 0xFF;
        for (int i = 0; i <= count; ++i) {
            final int remaining = count - i;
            ramp[i] = ((startRed * remaining + endRed * i) / count << 16 | (startGreen * remaining + endGreen * i) / count << 8 | (startBlue * remaining + endBlue * i) / count);
        }
        return ramp;
    }

    /**
     * Blends like resolveColors, but the weights are sin² of (90 - angle) and sin² of angle, which
     * sum to 1; for 3 entries the middle one takes 45 degrees and half of each colour. Zero
     * entries give an empty array, and one entry gives the start colour, since 1/0 makes the angle
     * NaN, which casts to 0.
     */
    public static int[] makeSmoothColorRamp(final ShapeData shapeData, int count) {
        final int[] ramp = new int[count--];
        final int startRed = shapeData.startAngle >> 16 & 0xFF;
        final int startGreen = shapeData.startAngle >> 8 & 0xFF;
        final int startBlue = shapeData.startAngle & 0xFF;
        final int endRed = shapeData.sweepAngle >> 16 & 0xFF;
        final int endGreen = shapeData.sweepAngle >> 8 & 0xFF;
        final int endBlue = shapeData.sweepAngle & 0xFF;
        final float step = 1.0f / count;
        for (int i = 0; i <= count; ++i) {
            final int angle = (int)(step * i * 90.0f);
            final int complement = 90 - angle;
            ramp[i] = ((int)(startRed * sinDegrees(complement) * sinDegrees(complement) + endRed * sinDegrees(angle) * sinDegrees(angle)) << 16 | (int)(startGreen * sinDegrees(complement) * sinDegrees(complement) + endGreen * sinDegrees(angle) * sinDegrees(angle)) << 8 | (int)(startBlue * sinDegrees(complement) * sinDegrees(complement) + endBlue * sinDegrees(angle) * sinDegrees(angle)));
        }
        return ramp;
    }

    public static float[] resolveFloats(final ShapeData shapeData, int count) {
        final float[] ramp = new float[count--];
        // A single entry has no steps, so step 0 makes t 0 and the entry is the start value; zero
        // entries return an empty array.
        final float step = count > 0 ? 1.0f / count : 0.0f;
        // Kind 2 adds a sine wave to the straight x-to-y ramp; the wave's amplitude runs from
        // width to height, and its phase starts at startAngle and advances by sweepAngle degrees
        // over the ramp, truncated to whole degrees.
        if (shapeData.kind == 2) {
            for (int i = 0; i <= count; ++i) {
                final float t = step * i;
                ramp[i] = (shapeData.x * (1.0f - t) + shapeData.y * t + (shapeData.width * (1.0f - t) + shapeData.height * t) * sinDegrees(shapeData.startAngle + (int)(shapeData.sweepAngle * t)));
            }
        }
        else if (shapeData.kind == 3) {
            for (int j = 0; j <= count; ++j) {
                final float t = step * j;
                final float value = shapeData.x * (1.0f - t) + shapeData.y * t;
                ramp[j] = (((shapeData.width * value + shapeData.height) * value + shapeData.ax) * value + shapeData.ay);
            }
        }
        else {
            // Any other kind is the straight ramp from x to y; with x 2, y 8 and 4 entries the
            // result is 2, 4, 6, 8.
            for (int k = 0; k <= count; ++k) {
                final float t = step * k;
                ramp[k] = (shapeData.x * (1.0f - t) + shapeData.y * t);
            }
        }
        return ramp;
    }

    /**
     * Uses the same formulas as resolveFloats, cast toward zero, except that the plain ramp runs
     * from startAngle to sweepAngle rather than from x to y.
     */
    public static int[] resolveInts(final ShapeData shapeData, int count) {
        final int[] ramp = new int[count--];
        final float step = count > 0 ? 1.0f / count : 0.0f;
        if (shapeData.kind == 2) {
            for (int i = 0; i <= count; ++i) {
                final float t = step * i;
                ramp[i] = (int)(shapeData.x * (1.0f - t) + shapeData.y * t + (shapeData.width * (1.0f - t) + shapeData.height * t) * sinDegrees(shapeData.startAngle + (int)(shapeData.sweepAngle * t)));
            }
        }
        else if (shapeData.kind == 3) {
            for (int j = 0; j <= count; ++j) {
                final float t = step * j;
                final float value = shapeData.x * (1.0f - t) + shapeData.y * t;
                ramp[j] = (int)(((shapeData.width * value + shapeData.height) * value + shapeData.ax) * value + shapeData.ay);
            }
        }
        else {
            for (int k = 0; k <= count; ++k) {
                final float t = step * k;
                ramp[k] = (int)(shapeData.startAngle * (1.0f - t) + shapeData.sweepAngle * t);
            }
        }
        return ramp;
    }

    /**
     * Builds a band of the given width around the segment: entries 0 to 7 are four corners as x, y
     * pairs, entries 8 to 11 are the two end points, and entries 12 and 13 are both the half
     * width.
     */
    public static float[] strokeQuad(final float x1, final float y1, final float x2, final float y2, final float strokeWidth, final boolean flag) {
        final float[] quad = new float[14];
        final float half = strokeWidth / 2.0f;
        float offsetX;
        float offsetY;
        // A zero-length segment has no direction, so both offsets are zero instead of dividing 0
        // by 0, and all four corners fall on the point.
        if (x1 == x2 && y1 == y2) {
            final float zero;
            offsetX = (zero = 0.0f);
            offsetY = zero;
        }
        else {
            final float dy = y2 - y1;
            final float dx = x2 - x1;
            final float sqrt = (float)Math.sqrt(dx * dx + dy * dy);
            // The offset is the segment's unit normal scaled by half the width: from (0,0) to
            // (10,0) with width 4, offsetX is 0 and offsetY is 2, giving corners (0,2), (0,-2),
            // (10,2), (10,-2).
            offsetX = half * (dy / sqrt);
            final float dx2 = x2 - x1;
            final float dy2 = y2 - y1;
            final float sqrt2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
            offsetY = half * (dx2 / sqrt2);
        }
        quad[0] = x1 - offsetX;
        quad[1] = y1 + offsetY;
        quad[2] = x1 + offsetX;
        quad[3] = y1 - offsetY;
        quad[4] = x2 - offsetX;
        quad[5] = y2 + offsetY;
        quad[6] = x2 + offsetX;
        quad[7] = y2 - offsetY;
        quad[8] = x1;
        quad[9] = y1;
        quad[10] = x2;
        quad[11] = y2;
        quad[12] = half;
        quad[13] = half;
        return quad;
    }

    /**
     * Returns the corners of a width-by-height rectangle centred on the given point and turned by
     * a whole-degree angle, as four x, y pairs. At angle 0 they are left-top, left-bottom,
     * right-top and right-bottom with y growing downward; a positive angle turns them
     * counter-clockwise on such a screen.
     */
    public static float[] rotatedRectCorners(final float centerX, final float centerY, final float width, final float height, final int angle) {
        final float[] corners = new float[8];
        final float halfWidth = width / 2.0f;
        final float halfHeight = height / 2.0f;
        final float widthCos = halfWidth * cosDegrees(angle);
        final float widthSin = halfWidth * sinDegrees(angle);
        final float heightCos = halfHeight * cosDegrees(angle);
        final float heightSin = halfHeight * sinDegrees(angle);
        corners[0] = centerX - widthCos - heightSin;
        corners[1] = centerY + widthSin - heightCos;
        corners[2] = centerX - widthCos + heightSin;
        corners[3] = centerY + widthSin + heightCos;
        corners[4] = centerX + widthCos - heightSin;
        corners[5] = centerY - widthSin - heightCos;
        corners[6] = centerX + widthCos + heightSin;
        corners[7] = centerY - widthSin + heightCos;
        return corners;
    }

    /**
     * Blends each 8-bit channel of the startAngle colour toward the sweepAngle colour and
     * truncates; t = 0.5 between 0xFF0000 and 0x0000FF gives 0x7F007F.
     */
    public static int interpolateColor(final ShapeData shapeData, final float t) {
        final float inverse = 1.0f - t;
        return (int)((shapeData.startAngle >> 16 & 0xFF) * inverse + (shapeData.sweepAngle >> 16 & 0xFF) * t) << 16 | (int)((shapeData.startAngle >> 8 & 0xFF) * inverse + (shapeData.sweepAngle >> 8 & 0xFF) * t) << 8 | (int)((shapeData.startAngle & 0xFF) * inverse + (shapeData.sweepAngle & 0xFF) * t);
    }

    /**
     * Single-sample form of resolveFloats: t takes the place of step times index, with the same
     * three kinds.
     */
    public static float interpolateFloat(final ShapeData shapeData, final float t) {
        if (shapeData.kind == 2) {
            return shapeData.x * (1.0f - t) + shapeData.y * t + (shapeData.width * (1.0f - t) + shapeData.height * t) * sinDegrees(shapeData.startAngle + (int)(shapeData.sweepAngle * t));
        }
        if (shapeData.kind == 3) {
            final float value = shapeData.x * (1.0f - t) + shapeData.y * t;
            return ((shapeData.width * value + shapeData.height) * value + shapeData.ax) * value + shapeData.ay;
        }
        return shapeData.x * (1.0f - t) + shapeData.y * t;
    }

    /**
     * Single-sample form of resolveInts; its plain case also blends startAngle to sweepAngle
     * rather than x to y.
     */
    public static int interpolateInt(final ShapeData shapeData, final float t) {
        if (shapeData.kind == 2) {
            return (int)(shapeData.x * (1.0f - t) + shapeData.y * t + (shapeData.width * (1.0f - t) + shapeData.height * t) * sinDegrees(shapeData.startAngle + (int)(shapeData.sweepAngle * t)));
        }
        if (shapeData.kind == 3) {
            final float value = shapeData.x * (1.0f - t) + shapeData.y * t;
            return (int)(((shapeData.width * value + shapeData.height) * value + shapeData.ax) * value + shapeData.ay);
        }
        return (int)(shapeData.startAngle * (1.0f - t) + shapeData.sweepAngle * t);
    }

    // Samples the Bezier curve through the given control points at count positions.
    public static float[][] smoothCurve(final float[][] points, int count) {
        // Fewer than two control points, or no samples, give an empty result.
        if (points.length < 2 || count <= 0) {
            return new float[0][2];
        }
        // Binomial coefficients for the curve's degree are built row by row in place; counting j
        // downward makes each addition read the previous row's value, and four points give 1, 3,
        // 3, 1.
        final float[] coefficients = new float[points.length];
        coefficients[0] = 1.0f;
        for (int i = 1; i < coefficients.length; ++i) {
            for (int j = i; j > 0; --j) {
                final float[] row = coefficients;
                final int index = j;
                row[index] += coefficients[j - 1];
            }
        }
        // Samples are spaced evenly in t from 0 to 1. With count 1 the step is infinite, no inner
        // sample is computed, and the single entry ends up holding the last point, because the
        // last point is written after the first.
        final float step = 1.0f / (count - 1);
        final int degree = points.length - 1;
        final float[][] result = new float[count--][2];
        // The end samples copy the first and last control points exactly, and only entries 1 to
        // count - 2 are computed.
        result[0][0] = points[0][0];
        result[0][1] = points[0][1];
        result[result.length - 1][0] = points[points.length - 1][0];
        result[result.length - 1][1] = points[points.length - 1][1];
        for (int k = 1; k < count; ++k) {
            result[k][0] = 0.0f;
            result[k][1] = 0.0f;
            final float t = step * k;
            for (int l = 0; l <= degree; ++l) {
                // Bernstein weight of control point l at t: the coefficient times t to the power l
                // times (1 - t) to the remaining power; the weights at one t sum to 1.
                final float weight = coefficients[l] * powInt(t, l) * powInt(1.0f - t, degree - l);
                final float[] point = result[k];
                final int xIndex = 0;
                point[xIndex] += points[l][0] * weight;
                final float[] point2 = result[k];
                final int yIndex = 1;
                point2[yIndex] += points[l][1] * weight;
            }
        }
        return result;
    }

    /**
     * Places count points on an ellipse of the given width and height around the centre, starting
     * at angle degrees, then turns the whole ellipse by rotation degrees; a count of 0 or less
     * gives an empty array.
     */
    public static float[][] ellipsePoints(final float centerX, final float centerY, final float width, final float height, final int count, int angle, final int rotation) {
        if (count <= 0) {
            return new float[0][2];
        }
        final float[][] points = new float[count][2];
        final float halfWidth = width / 2.0f;
        final float halfHeight = height / 2.0f;
        for (int i = 0; i < count; ++i) {
            // point i lies i / count of the way round, so that the points share the whole turn evenly
            final int pointAngle = angle + 360 * i / count;
            // Screen y grows downward, so subtracting the sine puts angle 90 at the top; with 7
            // points, the angle for i = 1 truncates to 51 degrees.
            final float px = centerX + halfWidth * cosDegrees(pointAngle);
            final float py = centerY - halfHeight * sinDegrees(pointAngle);
            // Each point is turned about the centre by rotation degrees, counter-clockwise as seen
            // on the screen.
            points[i] = new float[] { centerX + (px - centerX) * cosDegrees(rotation) + (py - centerY) * sinDegrees(rotation), centerY - (px - centerX) * sinDegrees(rotation) + (py - centerY) * cosDegrees(rotation) };
        }
        return points;
    }
}
