package app.ui;

/**
 * The vibration of the phone, made when the option is switched on: it gives a short
 * pulse, and fails where the phone cannot vibrate.
 */
public final class Vibrator {

    public Vibrator() {
        if (!AppContext.midlet.getDisplay().vibrate(200)) {
            throw new IllegalStateException("no vibration");
        }
    }
}
