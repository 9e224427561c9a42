/*
 * Holds the key setup that all canvas screens share, in static fields. selectPreset fills the five
 * direction and fire codes and the six soft-key codes in one of two ways: from a chosen row of
 * keyPresets, or by reading the device's direction keys from the screen stack and matching them to
 * a row. mapKeyCode then lets the number pad stand in for those keys. dispatchKey passes a code to
 * the subclass's own keyPressed.
 */
package app.events;

import app.ui2.CanvasScreen;
import app.ui2.ScreenStack;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends CanvasScreen {

    /**
     * Direction and fire codes; each stays 0 until selectPreset has run.
     */
    public static int leftKey;
    public static int rightKey;
    public static int upKey;
    public static int downKey;
    public static int fireKey;
    public static int presetA;
    public static int presetB;
    public static int presetE;
    public static int presetF;
    public static int presetC;
    public static int presetD;
    /**
     * Labels for the rows of keyPresets in the same order, so an index returned by selectPreset
     * also indexes this array.
     */
    public static String[] presetNames = {"Nokia, Sony Ericsson, Samsung", "Motorola", "Siemens"};
    // Columns: up, down, left, right, fire, left soft (A), right soft (B), clear (C), select (D), back (E), menu (F).
    public static int[][] keyPresets = {
        {-1, -2, -3, -4, -5, -6, -7, -8, -5, -11, -12},
        {-1, -6, -2, -5, -20, -21, -22, -8, -20, -11, -23},
        {-59, -60, -61, -62, -26, -1, -4, -12, -26, -12, -20}
    };


    // A negative selection reads the device keys and looks up the matching preset.
    public static int selectPreset(int selection) {
        // Auto-detect writes the device codes into the five direction and fire fields before
        // matching, so they keep those values even when no row matches and -1 is returned. In that
        // case the soft keys are left unchanged. Example: a device reporting -1, -2, -3, -4, -5
        // matches row 0 and gets soft keys -6 and -7.
        if (selection < 0) {
            ScreenStack screen = getScreenStack();
            upKey = screen.getKeyCode(Canvas.UP);
            downKey = screen.getKeyCode(Canvas.DOWN);
            leftKey = screen.getKeyCode(Canvas.LEFT);
            rightKey = screen.getKeyCode(Canvas.RIGHT);
            fireKey = screen.getKeyCode(Canvas.FIRE);
            // Only the first five columns are compared, and the first row that agrees wins.
            for (int i = 0; i < keyPresets.length; i++) {
                if (upKey == keyPresets[i][0] && downKey == keyPresets[i][1] && leftKey == keyPresets[i][2] && rightKey == keyPresets[i][3] && fireKey == keyPresets[i][4]) {
                    presetA = keyPresets[i][5];
                    presetB = keyPresets[i][6];
                    presetC = keyPresets[i][7];
                    presetD = keyPresets[i][8];
                    presetE = keyPresets[i][9];
                    presetF = keyPresets[i][10];
                    return i;
                }
            }
            return -1;
        }
        // Indexes 0 to keyPresets.length - 1 copy all eleven columns; larger indexes change
        // nothing and return -1.
        if (selection < keyPresets.length) {
            upKey = keyPresets[selection][0];
            downKey = keyPresets[selection][1];
            leftKey = keyPresets[selection][2];
            rightKey = keyPresets[selection][3];
            fireKey = keyPresets[selection][4];
            presetA = keyPresets[selection][5];
            presetB = keyPresets[selection][6];
            presetC = keyPresets[selection][7];
            presetD = keyPresets[selection][8];
            presetE = keyPresets[selection][9];
            presetF = keyPresets[selection][10];
            return selection;
        }
        return -1;
    }

    protected void dispatchKey(int keyCode) {
        keyPressed(keyCode);
    }

    public static boolean isDialKey(int keyCode) {
        // Clearing the sign bit first, the accepted codes are ASCII '0' to '9' (48 to 57), '*'
        // (42) and '#' (35).
        int code = keyCode & Integer.MAX_VALUE;
        return (code >= 48 && code <= 57) || code == 42 || code == 35;
    }

    // Maps the number keys 2, 4, 5, 6 and 8 to the configured direction and fire keys.
    public static int mapKeyCode(int keyCode) {
        // 50, 52, 53, 54 and 56 are ASCII '2', '4', '5', '6' and '8'. The result is whatever the
        // current preset holds, or 0 before selectPreset has run.
        switch (keyCode) {
            case 50:
                return upKey;
            case 52:
                return leftKey;
            case 53:
                return fireKey;
            case 54:
                return rightKey;
            case 56:
                return downKey;
            default:
                return keyCode;
        }
    }
}
