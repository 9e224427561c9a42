/*
 * Recolours an ARGB pixel array in place. Each pixel's alpha, red, green and blue bytes are
 * treated as a 4-vector and mixed through a 4×4 integer matrix, then each result is divided by its
 * own divisor and shifted by its own offset. The constructor sets an identity mix, load replaces
 * every coefficient from a stream, and apply runs the mix over the whole array unless the
 * inherited disabled flag is set.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

public final class ColorMatrix extends Filter {
  private int[][] matrix;
  private int[] divisors;
  private int[] offsets;
  private int[] buffer;

  /**
   * Identity defaults: the diagonal is 1, divisors are 1 and offsets are 0, so apply leaves every
   * pixel unchanged until load supplies other values.
   */
  public ColorMatrix() {
    this.matrix = new int[4][4];
    this.matrix[0][0] = 1;
    this.matrix[1][1] = 1;
    this.matrix[2][2] = 1;
    this.matrix[3][3] = 1;
    this.matrix[0][1] = 0;
    this.matrix[0][2] = 0;
    this.matrix[0][3] = 0;
    this.matrix[1][0] = 0;
    this.matrix[1][2] = 0;
    this.matrix[1][3] = 0;
    this.matrix[2][0] = 0;
    this.matrix[2][1] = 0;
    this.matrix[2][3] = 0;
    this.matrix[3][0] = 0;
    this.matrix[3][1] = 0;
    this.matrix[3][2] = 0;
    this.divisors = new int[4];
    this.divisors[0] = 1;
    this.divisors[1] = 1;
    this.divisors[2] = 1;
    this.divisors[3] = 1;
    this.offsets = new int[4];
    this.offsets[0] = 0;
    this.offsets[1] = 0;
    this.offsets[2] = 0;
    this.offsets[3] = 0;
    // Scratch space for one pixel's four mixed channels, reused for every pixel in apply.
    this.buffer = new int[4];
  }

  /**
   * Stream layout: a string that is read and discarded, the disabled flag, 16 coefficients in row
   * order (matrix[row][col]), four divisors and four offsets, all as big-endian ints.
   */
  public final void load(DataInputStream din) throws IOException {
    din.readUTF();
    this.disabled = din.readBoolean();
    this.matrix[0][0] = din.readInt();
    this.matrix[0][1] = din.readInt();
    this.matrix[0][2] = din.readInt();
    this.matrix[0][3] = din.readInt();
    this.matrix[1][0] = din.readInt();
    this.matrix[1][1] = din.readInt();
    this.matrix[1][2] = din.readInt();
    this.matrix[1][3] = din.readInt();
    this.matrix[2][0] = din.readInt();
    this.matrix[2][1] = din.readInt();
    this.matrix[2][2] = din.readInt();
    this.matrix[2][3] = din.readInt();
    this.matrix[3][0] = din.readInt();
    this.matrix[3][1] = din.readInt();
    this.matrix[3][2] = din.readInt();
    this.matrix[3][3] = din.readInt();
    this.divisors[0] = din.readInt();
    this.divisors[1] = din.readInt();
    this.divisors[2] = din.readInt();
    this.divisors[3] = din.readInt();
    this.offsets[0] = din.readInt();
    this.offsets[1] = din.readInt();
    this.offsets[2] = din.readInt();
    this.offsets[3] = din.readInt();
  }

  /**
   * Only inPixels is read and written; each pixel is replaced where it stands.
   */
  public final void apply(int[] inPixels, int[] tmp, int width, int height) {
    if (this.disabled) return;

    // Each output channel is a weighted sum of the ARGB inputs, divided, offset and clamped to 0..255
    for (int i = 0; i < inPixels.length; i++) {
      // The unsigned shift keeps alpha in 0..255 even when the top bit of the pixel is set.
      int a = (inPixels[i] >>> 24);
      int r = (inPixels[i] >> 16) & 0xFF;
      int g = (inPixels[i] >> 8) & 0xFF;
      int b = inPixels[i] & 0xFF;

      // Output channel k takes its weights from column k, so matrix[c][k] says how much input
      // channel c (0 alpha, 1 red, 2 green, 3 blue) adds to output k. Integer division truncates
      // toward zero, and a zero divisor makes it throw ArithmeticException.
      this.buffer[0] = (a * matrix[0][0] + r * matrix[1][0] + g * matrix[2][0] + b * matrix[3][0]) / this.divisors[0] + this.offsets[0];
      this.buffer[1] = (a * matrix[0][1] + r * matrix[1][1] + g * matrix[2][1] + b * matrix[3][1]) / this.divisors[1] + this.offsets[1];
      this.buffer[2] = (a * matrix[0][2] + r * matrix[1][2] + g * matrix[2][2] + b * matrix[3][2]) / this.divisors[2] + this.offsets[2];
      this.buffer[3] = (a * matrix[0][3] + r * matrix[1][3] + g * matrix[2][3] + b * matrix[3][3]) / this.divisors[3] + this.offsets[3];

      a = buffer[0];
      r = buffer[1];
      g = buffer[2];
      b = buffer[3];

      // Example: with an identity mix and offsets[1] of 10, red 250 becomes 260, which is clamped
      // here to 255.
      if (a < 0) a = 0;
      else if (a > 0xFF) a = 0xFF;
      if (r < 0) r = 0;
      else if (r > 0xFF) r = 0xFF;
      if (g < 0) g = 0;
      else if (g > 0xFF) g = 0xFF;
      if (b < 0) b = 0;
      else if (b > 0xFF) b = 0xFF;
      // Reassembled with alpha in the top byte down to blue in the low byte.
      inPixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
    }
  }
}
