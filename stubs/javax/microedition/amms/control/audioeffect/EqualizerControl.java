/*
 * Stand-in for JSR-234's javax.microedition.amms.control.audioeffect.EqualizerControl, which MicroEmulator
 * lacks (the members EqualizerForm uses; here it extends Control directly, without EffectControl).
 */
package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

public interface EqualizerControl extends Control {

    void setEnabled(boolean enable);

    int getMinBandLevel();

    int getMaxBandLevel();

    int getNumberOfBands();

    int getCenterFreq(int band);

    int getBandLevel(int band);

    void setBandLevel(int level, int band);
}
