/*
 * Stand-in (see Manager): a player of the stand-in media device with the MMAPI state machine. Its media time
 * runs on the clock while it is started; the duration comes from a WAV header (unknown for anything else).
 * It is its own VolumeControl and, for video content, its own VideoControl. No sound, no picture.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

final class DevicePlayer implements Player, VolumeControl, VideoControl, Runnable {

    // Nominal picture size of the stand-in: it decodes no video.
    private static final int SOURCE_WIDTH = 176, SOURCE_HEIGHT = 144;

    private InputConnection connection;
    private InputStream stream;
    private String type;
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;   // microseconds, at startedAt while started
    private long startedAt;
    private int loopCount = 1, played;
    private Thread clock;
    private Vector listeners = new Vector();
    private int level = 100;
    private boolean muted;
    private int displayX, displayY, displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;
    private boolean visible;

    // A locator is opened at once: a source that cannot be read gives an IOException here.
    DevicePlayer(String locator, InputStream stream, String type) throws IOException {
        if (stream == null) {
            connection = (InputConnection) Connector.open(locator, Connector.READ);
            stream = connection.openInputStream();
        }
        this.stream = stream;
        this.type = type;
    }

    public synchronized void realize() throws MediaException {
        checkClosed();
        if (state != UNREALIZED) {
            return;
        }
        try {
            readHeader(new DataInputStream(stream));
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        if (type == null) {
            throw new MediaException("unsupported content");
        }
        state = REALIZED;
    }

    // RIFF/WAVE: the duration is the size of the data chunk over the byte rate of the fmt chunk.
    private void readHeader(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"RIFF".equals(new String(id))) {
            return;
        }
        in.skipBytes(4);
        in.readFully(id);
        if (!"WAVE".equals(new String(id))) {
            return;
        }
        if (type == null) {
            type = "audio/x-wav";
        }
        long byteRate = 0;
        while (true) {
            in.readFully(id);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            String chunk = new String(id);
            if (chunk.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                in.skipBytes((int) size - 12);
            } else if (chunk.equals("data")) {
                if (byteRate > 0) {
                    duration = size * 1000000L / byteRate;
                }
                return;
            } else {
                in.skipBytes((int) (size + (size & 1)));
            }
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (duration != TIME_UNKNOWN && mediaTime >= duration) {
                mediaTime = 0;
            }
            startedAt = System.currentTimeMillis();
            state = STARTED;
            if (clock == null && duration != TIME_UNKNOWN) {
                clock = new Thread(this);
                clock.setDaemon(true);
                clock.start();
            }
            notifyAll();
        }
        post(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkClosed();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            notifyAll();
        }
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public synchronized void deallocate() {
        checkClosed();
        // In this stub a started player drops to REALIZED without posting STOPPED, unlike MMAPI,
        // where deallocate first stops a started player and that stop posts STOPPED.
        if (state == STARTED) {
            mediaTime = getMediaTime();
        }
        if (state > REALIZED) {
            state = REALIZED;
            notifyAll();
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            notifyAll();
            try {
                stream.close();
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException();
        }
        if (now < 0) {
            now = 0;
        }
        if (duration != TIME_UNKNOWN && now > duration) {
            now = duration;
        }
        mediaTime = now;
        startedAt = System.currentTimeMillis();
        notifyAll();
        return now;
    }

    /**
     * This stub has no closed check, so a closed player still returns its last media time, whereas
     * MMAPI throws IllegalStateException in the CLOSED state.
     */
    public synchronized long getMediaTime() {
        long time = mediaTime;
        if (state == STARTED) {
            time += (System.currentTimeMillis() - startedAt) * 1000L;
        }
        if (duration != TIME_UNKNOWN && time > duration) {
            time = duration;
        }
        return time;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkClosed();
        return duration;
    }

    public synchronized String getContentType() {
        checkClosed();
        return type;
    }

    public synchronized void setLoopCount(int count) {
        checkClosed();
        if (state == STARTED) {
            throw new IllegalStateException();
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkClosed();
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        checkClosed();
        listeners.removeElement(listener);
    }

    private void post(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    private void checkClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException();
        }
    }

    private boolean isVideo() {
        return type != null && type.startsWith("video/");
    }

    /**
     * Unlike MMAPI, which throws IllegalStateException when getControls is called on an unrealized
     * or closed player, this stub checks no state; for video it returns this same object twice,
     * once as each control.
     */
    public Control[] getControls() {
        return isVideo() ? new Control[] {this, this} : new Control[] {this};
    }

    public Control getControl(String name) {
        checkClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException();
        }
        if (name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl")) {
            return this;
        }
        if (isVideo() && (name.equals("VideoControl") || name.equals("javax.microedition.media.control.VideoControl"))) {
            return this;
        }
        return null;
    }

    // The clock: posts END_OF_MEDIA when the media time of a started player reaches the duration.
    public void run() {
        while (true) {
            synchronized (this) {
                if (state == CLOSED) {
                    return;
                }
                long left = (duration - getMediaTime()) / 1000L;
                if (state != STARTED || left > 0) {
                    try {
                        wait(state == STARTED ? left : 0);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (loopCount < 0 || ++played < loopCount) {
                    mediaTime = 0;
                    startedAt = System.currentTimeMillis();
                } else {
                    played = 0;
                    mediaTime = duration;
                    state = PREFETCHED;
                }
            }
            post(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    // VolumeControl
    public void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int value) {
        value = value < 0 ? 0 : value > 100 ? 100 : value;
        if (value != level) {
            level = value;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public int getLevel() {
        return level;
    }

    // VideoControl: the picture area is kept, nothing is drawn in it.
    public Object initDisplayMode(int mode, Object container) {
        if (mode != USE_DIRECT_VIDEO || !(container instanceof Canvas)) {
            throw new IllegalArgumentException();
        }
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        displayWidth = width;
        displayHeight = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }
}
