/*
 * Stand-in for the phone's media device: takes the place of MicroEmulator's javax.microedition.media.Manager
 * on the class path, with the members that the program and MicroEmulator call. MicroEmulator's
 * createPlayer(String) always returns null and its sampled-audio player has no controls and no states. The
 * players made here keep the MMAPI state machine and a media time, read the duration from a WAV header, post
 * END_OF_MEDIA and VOLUME_CHANGED, and give a VolumeControl (and a VideoControl for video); they play no sound
 * and draw no video.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    // Content types by file extension, for players made from a locator.
    private static final String[] EXTENSIONS = {"wav", "mp3", "mid", "amr", "aac", "3gp", "mp4", "mpg", "mpeg", "avi"};
    private static final String[] TYPES = {"audio/x-wav", "audio/mpeg", "audio/midi", "audio/amr", "audio/aac",
            "video/3gpp", "video/mp4", "video/mpeg", "video/mpeg", "video/x-msvideo"};

    private static PCTone pcTone;

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String type = null;
        String ext = locator.substring(locator.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (EXTENSIONS[i].equals(ext)) {
                type = TYPES[i];
            }
        }
        return register(new DevicePlayer(locator, null, type));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return register(new DevicePlayer(null, stream, type));
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }

    // MicroEmulator closes the players it knows of when the MIDlet ends.
    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
