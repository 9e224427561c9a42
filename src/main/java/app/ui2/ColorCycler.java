package app.ui2;

import java.util.Random;

/**
 * A colour component that rises from min to max and falls back, each round taking a random number of steps.
 */
public final class ColorCycler {

    private static Random random = new Random();

    private int min, max;
    private int shortest, longest;
    private int period, step;

    public ColorCycler(int min, int max, int shortest, int longest) {
        this.min = min;
        this.max = max;
        this.shortest = shortest;
        this.longest = longest;
        newPeriod();
        // A random start phase keeps cyclers made together from moving in step.
        step = random.nextInt(period);
    }

    private void newPeriod() {
        // The period lies in [shortest, longest]. shortest must be at least 2, or half becomes 0
        // in nextValue and the division fails.
        period = shortest + random.nextInt(longest - shortest + 1);
    }

    public int nextValue() {
        if (step >= period) {
            step = 0;
            newPeriod();
        }
        int half = period / 2;
        // Example: with period 10, half is 5 and steps 0..9 give t = 0,1,2,3,4,5,4,3,2,1. For min
        // 0 and max 100 that rises to 100 at step 5 and falls back.
        int t = step <= half ? step : period - step;
        step++;
        return min + (max - min) * t / half;
    }
}
