/*
 * Stand-in for MMAPI's javax.microedition.media.control.VideoControl, which MicroEmulator lacks
 * (the stand-in player in javax.microedition.media gives it for video). Here it extends Control directly,
 * as MicroEmulator has no GUIControl.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();
}
