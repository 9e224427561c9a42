/*
 * Draws one frame of an animated line figure per draw call. Each call nudges a chain of phase
 * values at random, then draws rotated copies of a polyline that starts at the centre of the area.
 * mode (1 to 6) picks the trig formulas for each vertex, and colorMode (1 to 14) picks the color
 * scheme; both wrap at their ends. Six ColorCyclers each give one new value per frame. The phases
 * persist between calls, so each frame follows on from the previous one.
 */
package app.ui;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import app.ui2.ColorCycler;

/**
 * A simple spirograph implementation.
 */

final class Spirograph {

    /**
     * One Random shared by all instances, used for the mode choice and the per-frame nudges.
     */
    private static Random random = new Random();

    private int mode;
    private int colorMode;

    /**
     * Twelve rotated copies of a polyline with 15 vertices each.
     */
    private int segments = 12,
                points = 15;

    /**
     * Field initializers run in textual order, so points is already 15 here and the array has one
     * phase per vertex.
     */
    private float[] phases = new float[points];

    private ColorCycler cycleRed,
                        cycleGreen,
                        cycleBlue,
                        cycleAlpha,
                        cycleHue,
                        cycleSaturation;

    public Spirograph(int width, int height) {

        mode = 1;
        colorMode = 1;

        // Create the color cyclers.
        cycleRed = new ColorCycler(18, 253, 64, 768);
        cycleGreen = new ColorCycler(18, 253, 64, 768);
        cycleBlue = new ColorCycler(18, 253, 64, 768);
        cycleAlpha = new ColorCycler(18, 253, 64, 768);

        cycleHue = new ColorCycler(18, 253, 64, 768);
        cycleSaturation = new ColorCycler(18, 253, 64, 768);
    }

    public final void nextMode() {
        // Wraps from 6 back to 1.
        if(++mode > 6) mode = 1;
    }

    public final void prevMode() {
        // Wraps from 1 back to 6.
        if(--mode <= 0) mode = 6;
    }

    public final void randomizeMode() {
        // Masking off the sign bit makes the value non-negative before %, so the result is always
        // 1 to 6.
        mode = 1 + (random.nextInt() & Integer.MAX_VALUE) % 6;
    }

    public final void nextColorMode() {
        // Wraps from 14 back to 1.
        if(++colorMode > 14) colorMode = 1;
    }

    public final void prevColorMode() {
        // Wraps from 1 back to 14.
        if(--colorMode <= 0) colorMode = 14;
    }

    public final void draw(Graphics g, int x, int y, int width, int height) {

        // Smaller side divided by points using integer division before conversion; for example,
        // 240x320 gives 240 / 15 = 16.
        float scale;

        // Set the scaling.
        if(width > height)
            scale = height / points;
        else
            scale = width / points;

        // Calculate the angle step between segments.
        float angleStep = (float)(2 * Math.PI / segments);

        // With a chance of 5 in 50, pick the angle from a four times wider range.
        float angle;
        // The degree value is converted to radians by multiplying by PI / 180.
        if(Math.abs(random.nextFloat() * 50) < 5)
            angle = (float)(Math.abs(random.nextFloat() * 1440) * Math.PI / 180);
        else
            angle = (float)(Math.abs(random.nextFloat() * 360) * Math.PI / 180);

        // Nudge the base phase by a random amount.
        phases[0] += Math.sin(angle) / (float)((Math.abs(random.nextInt()) % 9) + 1);

        // Set the other waves to follow the base point.
        for(int i = 1; i < points; ++i)
            phases[i] += (phases[i - 1] - phases[i]) * 0.1;

        // Each cycler advances once per frame, so every line drawn in a frame shares these six
        // values.
        int cRed        = cycleRed.nextValue(),
            cGreen      = cycleGreen.nextValue(),
            cBlue       = cycleBlue.nextValue(),
            cAlpha      = cycleAlpha.nextValue(),
            cHue        = cycleHue.nextValue(),
            cSaturation = cycleSaturation.nextValue();

        // Each copy starts again at the centre. The (x, y) offset is added only when the line is
        // drawn.
        for(int i = 0; i < segments; ++i) {

            // Coordinates are relative to the drawing area, starting at half its width and height.
            float lastX = (float)(0.5 * width),
                  lastY = (float)(0.5 * height),
                  newX  = lastX,
                  newY  = lastY;

            for(int j = 1; j < points; ++j) {

                // threeD always uses phases[1] while twoD uses phases[j]. Both are rotated by i *
                // angleStep, which is 30 degrees for 12 copies.
                float threeD = phases[1] + i * angleStep;
                float twoD = phases[j] + i * angleStep;

                // Modes 1 and 3 to 6 move the line's start point (lastX or lastY) before it is
                // drawn; mode 2 does not.
                if(mode == 1) {
                    newX = (float)(lastX + Math.cos(threeD) * scale);
                    newY = (float)(lastY + Math.sin(twoD)   * scale);
                    lastX += (float)(Math.cos(twoD)         * scale);
                } else if(mode == 2) {
                    newX = (float)(lastX + Math.sin(twoD)   * scale);
                    newY = (float)(lastY + Math.cos(twoD)   * scale);
                } else if(mode == 3) {
                    newX = (float)(lastX + Math.tan(threeD) * scale);
                    newY = (float)(lastY + Math.cos(twoD)   * scale);
                    lastY -= (float)(Math.sin(twoD)         * scale);
                } else if(mode == 4) {
                    newX = (float)(lastX + Math.tan(threeD) * scale);
                    newY = (float)(lastY + Math.cos(twoD)   * scale);
                    // Mode 4 takes the new start x from the current y.
                    lastX = lastY - (float)(Math.sin(twoD)  * scale);
                } else if(mode == 5) {
                    newX = (float)(lastX + Math.tan(threeD) * scale);
                    newY = (float)(lastY + Math.cos(twoD)   * scale);
                    lastX = lastX * newY * angleStep + phases[j] - (float)(Math.sin(twoD) * scale);
                } else if(mode == 6) {
                    newX = (float)(lastX + Math.cos(threeD) * scale);
                    newY = (float)(lastY + Math.sin(threeD) * scale);
                    lastX += (float)(Math.sin(twoD)         * scale);
                    lastY += (float)(Math.cos(twoD)         * scale);
                }

                // Blends two cyclers by vertex position in integer math; for example, at j = 5 red
                // is cRed * 10 / 15 + cAlpha * 5 / 15.
                if(colorMode == 1) {
                    g.setColor(
                        cRed * (points - j) / points + cAlpha * j / points,
                        cGreen * (points - j) / points + cHue * j / points,
                        cBlue * (points - j) / points + cSaturation * j / points
                    );
                } else if(colorMode == 2) {
                    // As j runs from 1 to 14, 255 - j * 255 / 15 falls from 238 to 17.
                    g.setColor(255, 255 - j * 255 / points, 0);
                } else if(colorMode == 3) {
                    g.setColor(cRed, 255 - j * 255 / points, 255);
                } else if(colorMode == 4) {
                    g.setColor(255 - j * 255 / points, 255, 0);
                } else if(colorMode == 5) {
                    g.setColor(255 - j * 255 / points, 255 - j * 255 / points, 255);
                } else if(colorMode == 6) {
                    g.setColor(255 - j * 255 / points, 255, 255);
                } else if(colorMode == 7) {
                    g.setColor(0, 255, 255 - j * 255 / points);
                } else if(colorMode == 8) {
                    g.setColor(255, cGreen, 255 - j * 255 / points);
                } else if(colorMode == 9) {
                    g.setColor(255, 255 - j * 255 / points, 255 - j * 255 / points);
                } else if(colorMode == 10) {
                    g.setColor(cRed, 255 - j * 255 / points, 0);
                } else if(colorMode == 11) {
                    g.setColor(255, 255 - j * 255 / points, 255);
                } else if(colorMode == 12) {
                    g.setColor(255 - j * 255 / points, 0, 255);
                } else if(colorMode == 13) {
                    g.setColor(255 - j * 255 / points, j * 255 / points, 0);
                } else if(colorMode == 14) {
                    g.setColor(cBlue, 255, 255 - j * 255 / points);
                }

                // Float coordinates are truncated to int and shifted by the area's origin.
                g.drawLine(x + (int)lastX, y + (int)lastY, x + (int)newX, y + (int)newY);

                // The next line segment starts at this vertex's end.
                lastX = newX;
                lastY = newY;
            }
        }
    }
}
