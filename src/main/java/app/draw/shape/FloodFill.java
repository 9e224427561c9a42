/*
 * Fills, in place, the four-connected region of same-coloured pixels around a seed point with a
 * fixed value. load reads the settings from a stream. apply places the seed at fractions of the
 * image size, recolours it, and walks outward using two parallel stacks of x and y coordinates.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.EmptyStackException;

import app.ui2.IntStack;
import app.ui2.InternalException;

public final class FloodFill extends Filter {
   private IntStack xStack = new IntStack();
   private IntStack yStack = new IntStack();
   private int fillValue;
   private float xScale;
   private float yScale;

   /**
    * Reads and discards a string, then reads the disabled flag, the fill value and the two seed
    * fractions, in that fixed stream order.
    */
   public final void load(DataInputStream stream) throws IOException {
      stream.readUTF();
      this.disabled = stream.readBoolean();
      this.fillValue = stream.readInt();
      this.xScale = stream.readFloat();
      this.yScale = stream.readFloat();
   }

   public final void apply(int[] pixels, int[] output, int width, int height) {
      if (!this.disabled) {
         // The seed is the image size scaled by each fraction and truncated, e.g. width 200 and
         // xScale 0.25 give x = 50; a seed outside the image skips the fill entirely.
         int x = (int)((float)width * this.xScale);
         int y = (int)((float)height * this.yScale);
         if (x >= 0 && x < width && y >= 0 && y < height) {
            this.xStack.clear();
            yStack.clear();
            this.xStack.push(x);
            yStack.push(y);
            int start = x + y * width;
            int target = pixels[start];
            // Without this return, a region already in the fill value would still match target
            // after being filled, and would be pushed again without end.
            if (target == this.fillValue) {
               return;
            }
            // Each pixel is recoloured as it is pushed, so it no longer matches target and enters
            // the stacks at most once. The index is x + y * width, e.g. (3, 2) in a 10-wide image
            // is 23.
            pixels[start] = this.fillValue;

            while(true) {
               try {
                  x = this.xStack.pop();
                  y = yStack.pop();
                  int index;
                  if (x - 1 >= 0) {
                     index = x - 1 + y * width;
                     if (pixels[index] == target) {
                        this.xStack.push(x - 1);
                        yStack.push(y);
                        pixels[index] = this.fillValue;
                     }
                  }

                  if (x + 1 < width) {
                     index = x + 1 + y * width;
                     if (pixels[index] == target) {
                        this.xStack.push(x + 1);
                        yStack.push(y);
                        pixels[index] = this.fillValue;
                     }
                  }

                  if (y - 1 >= 0) {
                     index = x + (y - 1) * width;
                     if (pixels[index] == target) {
                        this.xStack.push(x);
                        yStack.push(y - 1);
                        pixels[index] = this.fillValue;
                     }
                  }

                  if (y + 1 < height) {
                     index = x + (y + 1) * width;
                     if (pixels[index] == target) {
                        this.xStack.push(x);
                        yStack.push(y + 1);
                        pixels[index] = this.fillValue;
                     }
                  }
               } catch (InternalException e) {
                  // restart from the current point with empty stacks
                  this.xStack.clear();
                  yStack.clear();
                  this.xStack.push(x);
                  yStack.push(y);
               } catch (EmptyStackException e) {
                  return;
               }
            }
         }
      }

   }
}
