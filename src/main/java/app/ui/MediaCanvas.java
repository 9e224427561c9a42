package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import app.ui2.PlaylistIndexTarget;
import app.ui2.PlaylistSearch;
import app.events.BaseCanvas;

public final class MediaCanvas
extends BaseCanvas
implements PlaylistIndexTarget,
Runnable,
PlayerListener {
    /**
     * The player is static, so at most one is open across instances; stopPlayback closes it before
     * another is made.
     */
    private static Player player;
    private String path;
    private String fileName;
    private VideoControl videoControl;
    private VolumeControl volumeControl;
    private boolean running;
    private boolean paused;
    private Thread loader = null;
    private int width;
    private int height;
    private int centerX;
    private Font font;
    int index;
    private int textWidth;
    private int textX;
    private int scrollStep;
    private int pauseTicks;
    private PlaylistSearch loaderTask = null;
    String[] playlist;
    private boolean seeking = false;
    private boolean pausedByUser = false;
    private long duration;
    private long position;
    private long seekStep;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int handle;
    public MediaCanvas() {
        this.setFullScreen(true);
        this.width = this.screenWidth();
        this.height = this.screenHeight();
        this.centerX = this.width / 2;
        this.font = Font.getFont(0, 1, 8);
        this.barWidth = this.width * 9 / 16;
        this.barHeight = this.font.getHeight() * 3 / 4;
        this.barX = (this.width - this.barWidth) / 2;
        this.barY = UiStyle.contentTop + (this.height - UiStyle.contentTop - UiStyle.bottomHeight - this.font.getHeight()) / 2;
        this.handle = -1;
        this.fileName = "";
    }
    public final void playerUpdate(Player player, String string, Object object) {
        // Every volume change is copied to Config so the next track opens at that level. At end of
        // media the next track is picked, at random when shuffle is set.
        if (string == "volumeChanged") {
            Config.volume = this.volumeControl.getLevel();
            this.requestRepaint();
            return;
        }
        if (string == "endOfMedia") {
            this.skipTrack(Config.shuffle);
            return;
        }
    }
    /**
     * The playlist search calls this back once the file's position is found, so loaderTask must
     * still be set at that point.
     */
    public final void setIndex(int n) {
        this.index = n;
        this.loaderTask.cancel();
        this.loaderTask = null;
    }
    public final void setPlaylist(Enumeration enumeration) {
        Vector vector = new Vector();
        while (enumeration.hasMoreElements()) {
            vector.addElement(enumeration.nextElement());
        }
        this.playlist = new String[vector.size()];
        vector.copyInto(this.playlist);
        // -1 marks the current file's position as unknown until setSource searches for it.
        this.index = -1;
    }
    private void prepareTitle() {
        // Without a '/', lastIndexOf gives -1 and the whole path becomes the title.
        this.fileName = this.path.substring(this.path.lastIndexOf('/') + 1);
        this.textWidth = this.font.stringWidth(this.fileName);
        this.textX = UiStyle.textMarginX;
        this.pauseTicks = 1;
        if (this.textWidth > this.width - (UiStyle.textMarginX << 1)) {
            // The step is the average glyph width, negative so scrolling starts leftward: 300 px
            // over 30 chars gives -10.
            this.scrollStep = -(this.textWidth / this.fileName.length());
        } else {
            this.scrollStep = 0;
        }
    }
    private void readDuration() {
        this.duration = player.getDuration();
        // Durations are in microseconds, so each seek repeat moves 1%: 180 s gives steps of
        // 1,800,000. An unknown duration (-1) gives a step of 0.
        this.seekStep = this.duration / 100;
        this.position = 0;
    }
    private void acquireLock() {
        // The navigator id is taken once and reused until the C key clears it.
        if (this.handle < 0) {
            this.handle = AppContext.navigator.nextId();
        }
        AppContext.navigator.attach(this, this.handle);
        AppContext.navigator.detach(this.handle);
    }
    /**
     * Without a playlist, the file becomes a one-item list. With a playlist but an unknown index,
     * a background search looks for the file and any older search is cancelled. A known index is
     * left alone.
     */
    private void setSource(String string) {
        this.path = string;
        if (this.playlist == null) {
            this.playlist = new String[1];
            this.playlist[0] = string;
            this.index = 0;
        } else if (this.index < 0) {
            if (this.loaderTask != null) this.loaderTask.cancel();
            this.loaderTask = new PlaylistSearch(this.playlist, string, this);
            this.loaderTask.start();
        }
    }
    public final void open(String string) {
        // The old loader is joined and the old player closed before the new player is created.
        this.stopPlayback();
        this.acquireLock();
        player = null;
        this.setSource(string);
        this.prepareTitle();
        try {
            player = Manager.createPlayer(new StringBuffer().append("file:///").append(string).toString());
            player.realize();
            player.prefetch();
            this.readDuration();
            this.videoControl = (VideoControl)player.getControl("VideoControl");
            // Mode 1 is USE_DIRECT_VIDEO, which draws onto this canvas.
            this.videoControl.initDisplayMode(1, this.getDisplayable());
            this.layoutVideo();
            this.volumeControl = (VolumeControl)player.getControl("VolumeControl");
            this.volumeControl.setLevel(Config.volume);
            this.volumeControl.setMute(Config.muted);
            player.addPlayerListener(this);
            // The track plays once, so END_OF_MEDIA arrives and playerUpdate moves on.
            player.setLoopCount(1);
        } catch (MediaException mediaException) {
            try {
                InputStream inputStream;
                String string2;
                inputStream = Connector.openInputStream(string2 = new StringBuffer().append("file:///").append(string).toString());
                this.openStream(inputStream, string);
                return;
            } catch (IOException iOException) {
                AppContext.reportError(16, iOException);
                this.running = false;
            }
        } catch (Exception exception) {
            AppContext.reportError(16, exception);
            this.running = false;
        }
        // The loader is started even after a failure; run then finds no player and does nothing.
        if (this.loader == null) {
            this.loader = new Thread(this);
            this.loader.start();
        }
    }
    public final void openStream(InputStream inputStream, String string) {
        this.stopPlayback();
        this.acquireLock();
        player = null;
        this.setSource(string);
        this.prepareTitle();
        try {
            player = Manager.createPlayer(inputStream, FileUtil.mimeType(string));
            player.realize();
            player.prefetch();
            this.readDuration();
            this.videoControl = (VideoControl)player.getControl("VideoControl");
            this.videoControl.initDisplayMode(1, this.getDisplayable());
            this.layoutVideo();
            this.volumeControl = (VolumeControl)player.getControl("VolumeControl");
            this.volumeControl.setLevel(Config.volume);
            this.volumeControl.setMute(Config.muted);
            player.addPlayerListener(this);
            player.setLoopCount(1);
        } catch (Exception exception) {
            AppContext.reportError(16, exception);
            this.running = false;
            try {
                // a player that was made still holds the stream
                if (player == null && inputStream != null) inputStream.close();
            } catch (IOException iOException) {
            }
        }
        if (this.loader == null) {
            this.loader = new Thread(this);
            this.loader.start();
        }
    }
    protected final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.drawImage(UiStyle.backgroundImage, 0, 0, 20);
        graphics.drawRegion(UiStyle.keyImage, 0, 0, UiStyle.keyIconWidth, UiStyle.keyIconHeight, 0, UiStyle.keyInset, this.height - UiStyle.bottomHeight + UiStyle.keyOffsetY, 20);
        graphics.drawRegion(UiStyle.keyImage, UiStyle.keyIconWidth << 1, 0, UiStyle.keyIconWidth, UiStyle.keyIconHeight, 0, this.width - UiStyle.keyIconWidth - UiStyle.keyInset, this.height - UiStyle.bottomHeight + UiStyle.keyOffsetY, 20);
        graphics.setColor(UiStyle.accentColor);
        int n = this.height - UiStyle.bottomHeight / 2;
        if (Config.volume == 0) {
            UiStyle.drawIcon(graphics, 30, this.centerX - UiStyle.volumeIconX, n - UiStyle.iconHeight / 2);
            graphics.fillRect(this.centerX + 4, n + 4, 10, 1);
        } else {
            if (!Config.muted) {
                UiStyle.drawIcon(graphics, 29, this.centerX - UiStyle.volumeIconX, n - UiStyle.iconHeight / 2);
            } else {
                UiStyle.drawIcon(graphics, 30, this.centerX - UiStyle.volumeIconX, n - UiStyle.iconHeight / 2);
            }
            int n2 = 0;
            // One bar is drawn per 25 levels, each 3 px higher: volume 100 draws four, from n+3 up
            // to n-6, and volume 60 draws three. When muted the bars are still drawn; only the
            // icon changes.
            while (n2 < Config.volume) {
                graphics.fillRect(this.centerX + 4, n + 3 - n2 / 25 * 3, 10, 2);
                n2 += 25;
            }
        }
        graphics.setFont(this.font);
        graphics.setColor(UiStyle.textColor);
        if (player != null) {
            // State 300 is PREFETCHED (stopped) and 400 is STARTED. When stopped, the bar is
            // shown, or the time if the duration is unknown or the bar is off. While playing, the
            // middle key image covers the left one.
            if (player.getState() == 300) {
                // position changes only on pause and seek, so the bar shows the last stop point.
                if (this.duration > 0L && this.position >= 0L && Config.showBar) {
                    graphics.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
                    // The product is taken as long because positions are in microseconds. A 135 px
                    // bar at 90 of 180 seconds fills 132 * 90,000,000 / 180,000,000 = 66 px.
                    graphics.fillRect(this.barX + 2, this.barY + 2, (int)((long)(this.barWidth - 3) * this.position / this.duration), this.barHeight - 3);
                } else {
                    graphics.drawString(PlayerCanvas.formatTime(this.position), this.centerX, this.barY, 17);
                }
            } else if (player.getState() == 400) {
                graphics.drawRegion(UiStyle.keyImage, UiStyle.keyIconWidth, 0, UiStyle.keyIconWidth, UiStyle.keyIconHeight, 0, UiStyle.keyInset, this.height - UiStyle.bottomHeight + UiStyle.keyOffsetY, 20);
            }
        }
        graphics.setColor(UiStyle.highlightColor);
        graphics.setClip(UiStyle.textMarginX, UiStyle.textMarginY, this.width - (UiStyle.textMarginX << 1), UiStyle.contentTop - UiStyle.textMarginY);
        graphics.drawString(this.fileName, this.textX, UiStyle.textMarginY, 20);
        graphics.setClip(0, 0, this.width, this.height);
        // The title scrolls as a marquee: it holds for one frame at each end, then moves
        // scrollStep per paint, bouncing between the left margin and the point where its end meets
        // the right margin. Its speed follows the repaint rate.
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
        } else {
            this.textX += this.scrollStep;
        }
        if (this.scrollStep > 0) {
            if (this.textX > UiStyle.textMarginX) {
                this.textX = UiStyle.textMarginX;
                this.scrollStep = -this.scrollStep;
                this.pauseTicks = 1;
            }
        } else if (this.scrollStep < 0 && this.textX < this.width - UiStyle.textMarginX - this.textWidth) {
            this.textX = this.width - UiStyle.textMarginX - this.textWidth;
            this.scrollStep = -this.scrollStep;
            this.pauseTicks = 1;
        }
    }
    private void layoutVideo() {
        int n = this.height - UiStyle.contentTop - UiStyle.bottomHeight;
        int n2 = this.width;
        // The video is fitted to the width, or to the height if that would be too tall, then
        // centred in the content area. A 320x240 source on a 240 px width becomes 180 high; a
        // 240x320 source in a 200 px tall area becomes 150x200.
        int n3 = this.videoControl.getSourceHeight() * n2 / this.videoControl.getSourceWidth();
        if (n3 > n) {
            n3 = n;
            n2 = this.videoControl.getSourceWidth() * n3 / this.videoControl.getSourceHeight();
        }
        this.videoControl.setDisplayLocation((this.width - n2) / 2, UiStyle.contentTop + (n - n3) / 2);
        // A failed resize is reported and the video is still made visible.
        try {
            this.videoControl.setDisplaySize(n2, n3);
        } catch (Exception exception) {
            AppContext.reportError(62, exception);
        }
        this.videoControl.setVisible(true);
    }
    /**
     * The loader thread starts playback unless the user had paused.
     */
    public final void run() {
        if (this.pausedByUser) {
            this.paused = true;
            return;
        }
        this.resumePlayback();
    }
    protected final void keyPressed(int n) {
        // C closes the player for good and clears the playlist and id, so the next open starts
        // fresh. B and F go back and leave the player as it is.
        if (n == presetC) {
            this.stopPlayback();
            this.pausedByUser = false;
            AppContext.navigator.closeCurrent();
            this.playlist = null;
            this.handle = -1;
            if (this.loaderTask != null) {
                this.loaderTask.cancel();
                this.loaderTask = null;
            }
            return;
        }
        if (n == presetB || n == presetF) {
            AppContext.navigator.back();
            return;
        }
        if (player == null) return;
        {
            if (n == fireKey || n == presetA) {
                // A STARTED player pauses and the pause is marked as the user's; a PREFETCHED
                // player resumes.
                if (player.getState() == 400) {
                    this.pausePlayback();
                    this.pausedByUser = true;
                    return;
                }
                if (player.getState() == 300) {
                    this.resumePlayback();
                    this.pausedByUser = false;
                    return;
                }
                return;
            }
            // Key codes 50, 56, 53, 52 and 54 are the '2', '8', '5', '4' and '6' keys.
            if (n == upKey || n == 50) {
                // Volume moves in steps of 25 only while it stays within 0..100, and not while
                // muted: 60 goes to 85 and no further up.
                if (Config.volume > 75 || Config.muted) return;
                Config.volume = Config.volume + 25;
                this.volumeControl.setLevel(Config.volume);
                return;
            }
            if (n == downKey || n == 56) {
                if (Config.volume < 25 || Config.muted) return;
                Config.volume = Config.volume - 25;
                this.volumeControl.setLevel(Config.volume);
                return;
            }
            if (n != presetD && n != 53) return;
            {
                Config.muted = !Config.muted;
                this.volumeControl.setMute(Config.muted);
                return;
            }
        }
    }
    protected final void keyReleased(int n) {
        // The release that ends a seek only resumes, and only if the user had not paused; it never
        // skips.
        if (this.seeking) {
            if (!this.pausedByUser) {
                this.resumePlayback();
            }
            this.seeking = false;
            return;
        }
        if (n == rightKey || n == 54) {
            // Shuffle applies only while playing.
            this.skipTrack(Config.shuffle && !this.paused);
            return;
        }
        if (n != leftKey && n != 52) return;
        if (Config.shuffle && !this.paused) {
            this.skipTrack(true);
            return;
        }
        MediaCanvas mediaCanvas = this;
        this.stopPlayback();
        // A running search is awaited so the index is known before stepping back. If the index is
        // still -1, stepping back wraps to the last item.
        if (mediaCanvas.index < 0 && mediaCanvas.loaderTask != null) {
            if (mediaCanvas.loaderTask.isRunning()) {
                try {
                    mediaCanvas.loaderTask.join();
                } catch (InterruptedException interruptedException) {
                }
            }
            mediaCanvas.loaderTask = null;
        }
        if (--mediaCanvas.index < 0) {
            mediaCanvas.index = mediaCanvas.playlist.length - 1;
        }
        AppContext.browser.openFile(mediaCanvas.playlist[mediaCanvas.index], false);
    }
    protected final void keyRepeated(int n) {
        try {
            if (player != null && (n == rightKey || n == 54)) {
                // Holding right or left seeks one seekStep per repeat, pausing first. Other
                // repeated keys act as presses.
                if (!this.seeking) {
                    if (!this.pausedByUser) {
                        this.pausePlayback();
                    }
                    this.seeking = true;
                }
                player.setMediaTime(player.getMediaTime() + this.seekStep);
                this.position = player.getMediaTime();
                this.requestRepaint();
                return;
            }
            if (player != null && (n == leftKey || n == 52)) {
                if (!this.seeking) {
                    this.pausePlayback();
                    this.seeking = true;
                }
                player.setMediaTime(player.getMediaTime() - this.seekStep);
                this.position = player.getMediaTime();
                this.requestRepaint();
                return;
            }
            this.keyPressed(n);
            return;
        } catch (MediaException mediaException) {
            return;
        }
    }
    private void stopPlayback() {
        this.running = false;
        if (this.loader != null) {
            if (this.loader.isAlive()) {
                try {
                    this.loader.join();
                } catch (InterruptedException interruptedException) {
                }
            }
            this.loader = null;
        }
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            player = null;
        }
    }
    private void pausePlayback() {
        if (player == null) {
            return;
        }
        try {
            // The pause point is kept for the progress bar.
            this.position = player.getMediaTime();
            player.stop();
            this.paused = true;
            this.requestRepaint();
            return;
        } catch (Exception exception) {
            return;
        }
    }
    private void resumePlayback() {
        if (player == null) {
            return;
        }
        try {
            player.start();
            this.paused = false;
            this.requestRepaint();
            return;
        } catch (Exception exception) {
            AppContext.reportError(63, exception);
            return;
        }
    }
    private void skipTrack(boolean bl) {
        this.stopPlayback();
        // As in keyReleased, the search is awaited so the step starts from the found index.
        if (this.index < 0 && this.loaderTask != null) {
            if (this.loaderTask.isRunning()) {
                try {
                    this.loaderTask.join();
                } catch (InterruptedException interruptedException) {
                }
            }
            this.loaderTask = null;
        }
        if (bl) {
            this.index = AppContext.randomIndex(0, this.playlist.length - 1, this.index);
        } else if (++this.index >= this.playlist.length) {
            this.index = 0;
        }
        AppContext.browser.openFile(this.playlist[this.index], false);
    }
}
