/*
 * Stand-in for JSR-234's javax.microedition.amms.GlobalManager (the phone's equalizer device), which
 * MicroEmulator lacks: it hands out one EqualizerControl whose bands and levels are held in memory.
 */
package javax.microedition.amms;

import javax.microedition.media.Control;

public final class GlobalManager {

    private static Equalizer equalizer;

    private GlobalManager() {
    }

    public static synchronized Control getControl(String type) {
        if (!type.equals("javax.microedition.amms.control.audioeffect.EqualizerControl")) {
            return null;
        }
        if (equalizer == null) {
            equalizer = new Equalizer();
        }
        return equalizer;
    }
}
