/*
 * Stand-in (see GlobalManager): an equalizer with five bands and levels from -15 dB to +15 dB,
 * kept in memory only; it changes no sound.
 */
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;

final class Equalizer implements EqualizerControl {

    // Centre frequencies in milliHertz, levels in millibels.
    private static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    private static final int MIN_LEVEL = -1500, MAX_LEVEL = 1500;

    private int[] levels = new int[FREQUENCIES.length];
    private boolean enabled;

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public int getMinBandLevel() {
        return MIN_LEVEL;
    }

    public int getMaxBandLevel() {
        return MAX_LEVEL;
    }

    public int getNumberOfBands() {
        return FREQUENCIES.length;
    }

    public int getCenterFreq(int band) {
        return FREQUENCIES[band];
    }

    public int getBandLevel(int band) {
        return levels[band];
    }

    public void setBandLevel(int level, int band) {
        if (level < MIN_LEVEL || level > MAX_LEVEL) {
            throw new IllegalArgumentException();
        }
        levels[band] = level;
    }
}
