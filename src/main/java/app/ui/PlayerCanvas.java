/*
 * Plays one media item at a time through an MMAPI Player on a full-screen canvas, drawing its
 * title, volume, progress and a sprite or spirograph visualizer. Three entry points start an item:
 * play opens a file URL and falls back to playStream, playStream plays a stream, and loadStream
 * takes a tracker module that run renders into a cache file before playback. Each of them stops
 * the previous item, joins its worker thread, attaches a navigator session and records the path in
 * the playlist. One worker thread runs run, which animates, scrolls the title, polls seek input
 * and repaints. Key handlers change volume, pause state and visual modes, and track changes go
 * through the browser's openFile.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.events.BaseCanvas;
import app.ui2.PlaylistSearch;
import app.ui2.WavRenderer;
import app.ui2.PlaylistIndexTarget;
import app.ui2.ModReader;
import app.ui2.io.ConnectionFactory;
import app.ui2.io.ConnectionStream;
import app.draw.XmReader;
import app.draw.Module;
import app.draw.S3mReader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Player canvas used for audio and video playback.
 */
public final class PlayerCanvas extends BaseCanvas implements PlaylistIndexTarget, Runnable, PlayerListener {
    // Media player
    private static Player player;
    /**
     * Volume control of the current player; keyPressed and playerUpdate use it to apply and mirror
     * Config.volume.
     */
    private VolumeControl volume;
    /**
     * Row of the sprite strip to draw; run advances it every 300 ms, only while the player is
     * STARTED, wrapping at UiStyle.spriteFrames.
     */
    private int frame = 0;
    /**
     * running keeps the run loop alive and is cleared by stopPlayback; paused follows successful
     * pause and resume calls, and while it is set playNext and playPrevious step in order even
     * with shuffle on.
     */
    private boolean running, paused;
    /**
     * Current worker; stopPlayback joins and clears it so each entry point can start a fresh one.
     */
    private Thread thread = null;
    /**
     * Position of path in playlist, or -1 while unknown; setIndex fills it in from the background
     * search.
     */
    int index;
    /**
     * Background search for the current path's position; non-null only while such a search may
     * still report through setIndex.
     */
    private PlaylistSearch loader = null;

    // Screen metrics
    private int width, height;
    private int centerX;

    // Progress bar metrics
    private int barX, barY, barWidth, barHeight;

    /**
     * path is the full current item; title is the part after its last slash, drawn in the top
     * strip.
     */
    private String path, title;
    /**
     * Paths to step through; null means no list, in which case setCurrent builds a one-item list.
     */
    String[] playlist;
    /**
     * Extra text lines drawn above the media area; empty except for split file names or a module
     * title.
     */
    private String[] lines;
    /**
     * Per line, the x and y computed by layoutLines; it must be rebuilt whenever lines changes,
     * since paint indexes it by line.
     */
    private int[][] linePositions;
    private int textHeight;
    private Font font;
    /**
     * Top-left corner that centers the media sprite; the text block and progress bar are placed
     * relative to it.
     */
    private int mediaX, mediaY;

    // Playback position and duration values
    private long duration, position, seekStep;
    /**
     * Set on the first repeated left or right key so that the following release resumes playback
     * instead of changing track.
     */
    private boolean seekingKey = false;
    /**
     * Survives track changes: run leaves a new track stopped while this is set.
     */
    private boolean pausedByUser = false;

    /**
     * titleX is the title's current x; scrollStep is the pixels moved per 300 ms tick (negative
     * moves left, zero means no scrolling); scrollPause counts the ticks to hold at each end.
     */
    private int titleWidth, titleX, scrollStep, scrollPause = 0;
    private long lastTick;

    /**
     * Null when construction threw, in which case band setup and the '0' key are skipped.
     */
    private EqualizerForm visualizer;
    private Spirograph spirograph;
    /**
     * Direction of the last seek started from AppContext.input; a reading of opposite sign resets
     * it to 0 instead of seeking.
     */
    private int lastCommand = 0;

    /**
     * Renderer for the cached module; paint reads its progress and stopPlayback cancels it.
     */
    private WavRenderer buffer;
    /**
     * Percentage marker drawn on the progress bar; -1 hides it.
     */
    private int loadPercent = 0;

    private Module trackInfo;
    /**
     * Set by loadStream so the next run renders the module into the cache file instead of entering
     * the playback loop.
     */
    private boolean pendingLoad = false;
    /**
     * True while run writes the cache file; clearing it, as stopPlayback does, makes those loops
     * give up, and meanwhile paint shows a fixed text in place of the title.
     */
    private boolean caching = false;

    /**
     * Navigator id of this player, -1 until prepareSession allocates one; kept across tracks and
     * reset when the player is closed.
     */
    private int sessionId;

    public PlayerCanvas() {
        setFullScreen(true);
        width = screenWidth();
        height = screenHeight();
        centerX = width / 2;

        font = Font.getFont
                (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Centers the media sprite; both offsets are reused by the text layout and the bar
        // position.
        mediaX = (width - UiStyle.mediaWidth) / 2;
        mediaY = (height - UiStyle.mediaHeight) / 2;

        barWidth = UiStyle.mediaWidth * 3 / 4;
        barHeight = font.getHeight() * 3 / 4;
        barX = (width - barWidth) / 2;
        // Centers the bar vertically in the gap between the sprite bottom and the bottom softkey
        // area: with height 320, sprite bottom 200, bottomHeight 40 and barHeight 9, barY = 200 +
        // (320 - 40 - 200 - 9) / 2 = 235.
        barY = (mediaY + UiStyle.mediaHeight) + (height - UiStyle.bottomHeight - (mediaY + UiStyle.mediaHeight) - barHeight) / 2;

        playlist = null;
        // An empty line array and title let paint run before any media has been opened.
        lines = new String[0];
        title = "";

        loader = null;
        sessionId = -1;

        // Equalizer creation may fail; playback continues without it.
        try {
            visualizer = new EqualizerForm(this);
        } catch (Throwable t) {
            visualizer = null;
        }

        spirograph = new Spirograph(12, 15);
    }

    /**
     * Called back by the PlaylistSearch started in setCurrent with the found position of the
     * current path; the search is then cancelled and released, which tells playNext and
     * playPrevious there is nothing left to wait for.
     */
    public final void setIndex(int value) {
        index = value;
        loader.cancel();
        loader = null;
    }

    // Copies the path list into an internal string array.
    public final void setPlaylist(Enumeration enumeration) {
        Vector vector = new Vector();

        while (enumeration.hasMoreElements())
            vector.addElement(enumeration.nextElement());

        playlist = new String[vector.size()];
        vector.copyInto(playlist);
        // -1 marks the current item's position as unknown, so the next setCurrent starts a search
        // for it.
        index = -1;
    }

    // Prepares display elements.
    private void updateTitle() {
        // lastIndexOf returns -1 when there is no slash, so the whole path becomes the title.
        title = path.substring(path.lastIndexOf('/') + 1);

        titleWidth = font.stringWidth(title);
        titleX = UiStyle.textMarginX;
        // One tick of pause before the first scroll step.
        scrollPause = 1;

        // Scrolls only when the title is wider than the space between the margins; the step is the
        // average character width, negative so the title moves left first. For example, a 300 px
        // title of 20 characters moves 15 px per tick.
        if (titleWidth > width - (UiStyle.textMarginX << 1)) {
            scrollStep = -(titleWidth / title.length());
        } else {
            scrollStep = 0;
        }
    }

    // Calculates positions of the text lines.
    private void layoutLines() {
        int i = 0;
        textHeight = lines.length * font.getHeight();
        linePositions = new int[lines.length][2];

        while (i < lines.length) {
            // Centers each line and pins lines wider than the screen to the left edge.
            linePositions[i][0] = (width - font.stringWidth(lines[i])) / 2;

            if (linePositions[i][0] < 0)
                linePositions[i][0] = 0;

            // Centers the whole block vertically between contentTop and the sprite top: with
            // contentTop 20, mediaY 100 and two 12 px lines, the lines start at 20 + (100 - 20 -
            // 24) / 2 = 48 and 60.
            linePositions[i][1] = UiStyle.contentTop + (mediaY - UiStyle.contentTop - textHeight) / 2 + i * font.getHeight();
            i++;
        }
    }

    // Stores media length and derived seek step.
    private void readDuration() {
        // MMAPI reports the length in microseconds, or -1 when it is unknown.
        duration = player.getDuration();
        // One seek step is 1% of the length: 180 s gives 1,800,000 µs, that is 1.8 s; an unknown
        // length of -1 gives 0, so seeking then does nothing.
        seekStep = duration / 100L;
    }

    private void prepareSession() {
        // An id is taken only once, so consecutive tracks reuse the same navigator entry.
        if (sessionId < 0) {
            sessionId = AppContext.navigator.nextId();
        }

        AppContext.navigator.attach(this, sessionId);
        AppContext.navigator.activate(sessionId);
    }

    private void setCurrent(String s) {
        path = s;

        // Without a list the item becomes a one-entry playlist at index 0, so next and previous
        // replay it.
        if (playlist == null) {
            playlist = new String[1];
            playlist[0] = s;
            index = 0;
        } else {
            // With a list and an unknown position, any older search is cancelled and a new one
            // looks for s, reporting through setIndex.
            if (index < 0) {
                if (loader != null) loader.cancel();
                loader = new PlaylistSearch(playlist, s, this);
                loader.start();
            }
        }
    }

    // Main playback entry point for local media files.
    public final void play(String s) {
        // Must come first: it stops and joins the previous worker and closes the old player before
        // the shared fields are reused.
        stopPlayback();
        prepareSession();

        // Null until the new player is ready, so paint and the key handlers skip player calls
        // meanwhile.
        player = null;
        running = true;

        setCurrent(s);
        updateTitle();

        try {
            // Optional text lines for the current file.
            lines = new String[0];
            if (Config.splitLines) {
                lines = TextLines.split(s);
            }
            layoutLines();

            // Create player for audio or video.
            String uri = "file:///" + s;
            // Paths come without a scheme, so the file URL prefix is added here.
            player = Manager.createPlayer(uri);
            // Prepare and retrieve duration
            player.realize();
            // A realized player is needed for getControl below, and a prefetched one is in the
            // state keyPressed treats as paused.
            player.prefetch();

            // Pre-calculate equalizer bands.
            if (visualizer != null)
                visualizer.initBands();

            readDuration();

            // Initialize volume controls.
            volume = (VolumeControl) player.getControl("VolumeControl");
            // The stored volume and mute settings carry over to each new player.
            volume.setLevel(Config.volume);
            volume.setMute(Config.muted);
            player.addPlayerListener(this);
            // Plays once, so END_OF_MEDIA reaches playerUpdate and the next item starts.
            player.setLoopCount(1);
        } catch (MediaException me) {
            try {
                // When no player can be created from the URL, the file is retried as a stream;
                // playStream does its own stop, session and thread start, hence the return.
                playStream(Connector.openInputStream("file:///" + s), s);
                return;
            } catch (IOException ioe) {
                AppContext.reportError(11, ioe);
            }
        } catch (Exception e) {
            AppContext.reportError(11, e);
        }

        // The worker starts even after a failure; with player null its loop only repaints.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // Opens a playback session for a media stream.
    public final void playStream(InputStream stream, String filename) {
        stopPlayback();
        prepareSession();

        player = null;
        running = true;

        setCurrent(filename);
        updateTitle();

        try {
            // No text lines for streams.
            lines = new String[0];
            layoutLines();

            // Create player for audio or video.
            String contentType = FileUtil.mimeType(filename);
            player = Manager.createPlayer(stream, contentType);
            // Prepare and retrieve duration
            player.realize();
            player.prefetch();

            // Pre-calculate equalizer bands.
            if (visualizer != null) {
                visualizer.initBands();
            }

            readDuration();

            // Initialize volume controls.
            volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(Config.volume);
            volume.setMute(Config.muted);
            player.addPlayerListener(this);
            player.setLoopCount(1);
        } catch (Exception e) {
            AppContext.reportError(12, e);
        }

        // As in play, the worker starts even when creating the player failed.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // Opens a file and hands it to the module loader.
    public final void playFile(String filename) {
        try {
            // The opened stream is handed over, and loadStream closes it.
            InputStream stream = Connector.openInputStream("file:///" + filename);
            loadStream(stream, filename);
        } catch (IOException ioe) {
            AppContext.reportError(13, ioe);
        }
    }

    // Parses a module header from an opened media stream.
    public final void loadStream(InputStream stream, String filename) {
        stopPlayback();
        prepareSession();

        player = null;
        running = true;

        setCurrent(filename);
        updateTitle();

        try {
            DataInputStream dis = new DataInputStream(stream);

            // The first 60 bytes decide whether the data is XM.
            byte[] header = new byte[60];
            dis.readFully(header);
            Module info;

            if (XmReader.isFormat(header)) {
                info = XmReader.read(header, dis);
            } else {
                // Otherwise 36 more bytes are read, 96 in all, for the S3M check.
                byte[] medium = new byte[60 + 4 + 32];
                System.arraycopy(header, 0, medium, 0, 60);
                dis.readFully(medium, 60, 32 + 4);

                if (S3mReader.isFormat(medium)) {
                    info = S3mReader.read(medium, dis);
                } else {
                    // Anything else is read up to 1084 bytes (96 + 988) and parsed as MOD with no
                    // further format check; a short file makes readFully throw, which the catch
                    // below reports.
                    byte[] large = new byte[1084];
                    System.arraycopy(medium, 0, large, 0, 60 + 4 + 32);
                    dis.readFully(large, 96, 988);
                    info = ModReader.read(large, dis);
                }
            }

            // Display the module name as media line.
            trackInfo = info;
            lines = new String[1];
            // The module title becomes the single text line, with surrounding padding trimmed.
            lines[0] = trackInfo.title.trim();
            layoutLines();

            // Leaves rendering and playback to the worker thread started below.
            pendingLoad = true;
        } catch (Exception e) {
            AppContext.reportError(13, e);
            // Clearing running makes that worker end at once, since pendingLoad stays false.
            running = false;
        }

        try {
            // The stream is closed whether parsing succeeded or failed; close errors are ignored.
            stream.close();
        } catch (IOException e) {
        }

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // Draws the player state.
    protected final void paint(Graphics g) {
        int i = 0;
        // Resets the clip because the previous paint ended with it narrowed to the title strip.
        g.setClip(0, 0, width, height);

        // Draw background.
        if (UiStyle.backgroundImage != null) {
            g.drawImage
                    (UiStyle.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(UiStyle.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        // Draw softkey hints.
        if (UiStyle.keyImage != null) {
            // The left softkey uses the first icon cell and the right softkey the third; the
            // second cell is drawn over the left one further down while playing.
            g.drawRegion(UiStyle.keyImage, 0, 0,
                    UiStyle.keyIconWidth, UiStyle.keyIconHeight, 0,
                    UiStyle.keyInset, height - UiStyle.bottomHeight + UiStyle.keyOffsetY,
                    Graphics.LEFT | Graphics.TOP);

            g.drawRegion(UiStyle.keyImage, UiStyle.keyIconWidth << 1, 0,
                    UiStyle.keyIconWidth, UiStyle.keyIconHeight, 0,
                    width - UiStyle.keyIconWidth - UiStyle.keyInset,
                    height - UiStyle.bottomHeight + UiStyle.keyOffsetY,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Draw volume level.
        g.setColor(UiStyle.accentColor);

        // Vertical middle of the bottom area, where the volume icon and bars sit.
        int margin = height - UiStyle.bottomHeight / 2;

        // Icon 30 with a flat line for zero volume; otherwise icon 29, or 30 when muted.
        if (Config.volume == 0) {
            UiStyle.drawIcon
                    (g, 30, centerX - UiStyle.volumeIconX, margin - UiStyle.volumeIconY / 2);

            g.fillRect(centerX + 4, margin + 4, 10, 1);
        } else {
            if (!Config.muted) {
                UiStyle.drawIcon
                        (g, 29, centerX - UiStyle.volumeIconX, margin - UiStyle.volumeIconY / 2);
            } else {
                UiStyle.drawIcon
                        (g, 30, centerX - UiStyle.volumeIconX, margin - UiStyle.volumeIconY / 2);
            }

            i = 0;

            // One 2 px bar per 25 volume steps, each 3 px higher than the last: volume 100 draws
            // bars at margin+3, margin, margin-3 and margin-6, while 30 draws only the lower two.
            while (i < Config.volume) {
                g.fillRect(centerX + 4, margin + 3 - i / 25 * 3, 10, 2);
                i += 25;
            }
        }

        g.setFont(font);

        // Spirograph visualizer replaces the sprite while visual mode is non-zero.
        if (Config.visualMode != 0) {
            // Mode 2 clears the content area first; mode 1 draws the spirograph over the
            // background.
            if (Config.visualMode == 2) {
                g.setColor(UiStyle.backgroundColor);
                g.fillRect(0, UiStyle.contentTop, width, height - UiStyle.contentTop - UiStyle.bottomHeight);
            }
            // The clip keeps the spirograph inside the area between contentTop and the bottom bar,
            // and is reset afterwards.
            g.setClip(0, UiStyle.contentTop, width, height - UiStyle.contentTop - UiStyle.bottomHeight);
            spirograph.draw(g, 0, UiStyle.contentTop, width, height - UiStyle.contentTop - UiStyle.bottomHeight);
            g.setClip(0, 0, width, height);
        } else if (UiStyle.lineImage != null) {
            // Default media sprite animation.
            g.drawRegion(UiStyle.lineImage, 0, frame * UiStyle.mediaHeight, UiStyle.mediaWidth,
                    UiStyle.mediaHeight, 0, mediaX, mediaY,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Draw media text, progress information, and scrolling title.
        g.setColor(UiStyle.textColor);
        i = 0;

        while (i < lines.length) {
            g.drawString(lines[i], linePositions[i][0], linePositions[i][1],
                    Graphics.LEFT | Graphics.TOP);
            i++;
        }

        if (player != null) {
            // Media time in microseconds; without a player the last value is kept, and run sets it
            // while caching.
            position = player.getMediaTime();
        }  // Microseconds.

        if (buffer != null) {
            // Progress values of 0 or less keep the previous percentage; with no renderer the
            // marker is hidden.
            if (buffer.progress > 0) {
                loadPercent = buffer.progress;
            }
        } else {
            loadPercent = -1;
        }

        // The bar needs a known length, a non-negative position and Config.showBar; otherwise the
        // time is printed as text, which is empty for a negative position.
        if (duration > 0L && position >= 0L && Config.showBar) {
            g.drawRect(barX, barY, barWidth, barHeight);

            // Fill width is proportional to position: with barWidth 100, 30 s of 120 s fills 97 *
            // 30 / 120 = 24 px; the product is computed in long.
            g.fillRect(barX + 2, barY + 2,
                    (int) ((barWidth - 3) * position / duration),
                    barHeight - 3);

            if (loadPercent >= 0) {
                // The load marker is a 1 px line at loadPercent of the inner width.
                g.fillRect(barX + 2 + loadPercent * (barWidth - 4) / 100,
                        barY + 2, 1, barHeight - 3);
            }
        } else {
            g.drawString(formatTime(position), centerX, barY, Graphics.HCENTER | Graphics.TOP);
        }

        if (player != null && UiStyle.keyImage != null) {
            if (player.getState() == Player.STARTED) {
                // The second icon cell marks the STARTED state on the left softkey.
                g.drawRegion(UiStyle.keyImage, UiStyle.keyIconWidth, 0,
                        UiStyle.keyIconWidth, UiStyle.keyIconHeight, 0,
                        UiStyle.keyInset,
                        height - UiStyle.bottomHeight + UiStyle.keyOffsetY,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setColor(UiStyle.highlightColor);
        // Limits drawing to the title strip so a scrolling title is cut off at the margins.
        g.setClip(UiStyle.textMarginX, UiStyle.textMarginY,
                width - (UiStyle.textMarginX << 1), UiStyle.contentTop - UiStyle.textMarginY);

        // While caching, a fixed text is shown instead of the title.
        if (caching) {
            g.drawString(Strings.text[63], width / 2, UiStyle.textMarginY,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }

        g.drawString(title, titleX, UiStyle.textMarginY, Graphics.LEFT | Graphics.TOP);
    }

    // Updates volume/end-of-media state.
    public final void playerUpdate(Player player, String event, Object param) {
        // Keeps Config.volume in step with changes made on the player's volume control itself.
        if (event == PlayerListener.VOLUME_CHANGED) {
            Config.volume = volume.getLevel();
            return;
        }

        if (event == PlayerListener.END_OF_MEDIA) {
            // Finishing a track moves on to the next one in the playlist.
            playNext();
        }
    }

    /**
     * Serves two roles: after loadStream it renders the module and hands over to a new worker;
     * otherwise it runs the playback loop until running is cleared.
     */
    public final void run() {
        // Writes the loaded module to the cache file, then plays that file.
        if (pendingLoad) {
            // Cleared first so the worker started at the end of this branch runs the playback
            // loop.
            pendingLoad = false;
            caching = true;

            try {
                // With the bar on, duration 1 and position 0 draw an empty bar that carries the
                // load marker; otherwise -1 suppresses both the bar and the time text.
                if (Config.showBar) {
                    duration = 1L;
                    position = 0L;
                } else {
                    duration = -1L;
                    position = -1L;
                }

                loadPercent = 0;
                requestRepaint();

                ConnectionStream connection = (ConnectionStream) ConnectionFactory.open("file:///" + Config.cacheName);
                // The connection is opened only if the wrapper is not open already.
                if (!connection.isOpened()) {
                    connection.open();
                }

                // The renderer's size is the byte length the cache file must reach.
                buffer = new WavRenderer(trackInfo);

                int written = (int) connection.length();
                // A shorter file is first extended with zeros in 4096-byte chunks from its current
                // end; checking caching after each chunk lets stopPlayback abort.
                if (written < buffer.size) {
                    byte[] scratch = new byte[4096];

                    int i = 0;
                    while (i < 4096) {
                        scratch[i] = 0;
                        i++;
                    }

                    int total = buffer.size - written;
                    int remaining = total;

                    OutputStream output = connection.outputAt(written);
                    requestRepaint();

                    while (remaining > 0 && caching) {
                        int chunk = remaining > 4096 ? 4096 : remaining;
                        remaining -= chunk;
                        output.write(scratch, 0, chunk);

                        // Padding progress: with 800,000 bytes to add, one chunk gives 4096 * 100
                        // / 800000 = 0%; the long cast keeps (total - remaining) * 100 from
                        // overflowing int for files above about 21 MB.
                        loadPercent = (int) ((long) (total - remaining) * 100 / total);
                        requestRepaint();
                    }
                    output.close();
                } else if (Config.preallocate) {
                    // A file that is already long enough is resized to the exact size only when
                    // Config.preallocate is set.
                    connection.setLength(buffer.size);
                }

                // If padding was aborted, close and stop here without starting a playback worker.
                if (!caching) {
                    connection.close();
                    return;
                }

                loadPercent = 100;
                requestRepaint();

                // The rendered audio is then written from the start of the file.
                OutputStream output = connection.openOutputStream();
                loadPercent = 0;
                buffer.writeTo(output);
                connection.close();

                // Polls every 300 ms, repainting, until the renderer's progress is no longer
                // negative or caching is cleared.
                while (buffer.progress < 0 && caching) {
                    try {
                        Thread.sleep(300L);
                        requestRepaint();
                    } catch (InterruptedException ie) {
                    }
                }

                if (!caching) {
                    return;
                }

                // Cleared before the player is created so paint shows the title again.
                caching = false;

                // The cache file is played with the same setup that play uses for a local file.
                player = Manager.createPlayer("file:///" + Config.cacheName);
                player.realize();
                player.prefetch();

                if (visualizer != null) {
                    visualizer.initBands();
                }

                readDuration();

                volume = (VolumeControl) player.getControl("VolumeControl");
                volume.setLevel(Config.volume);
                volume.setMute(Config.muted);
                player.addPlayerListener(this);
                player.setLoopCount(1);
            } catch (Exception e) {
                AppContext.reportError(14, e);
            }

            requestRepaint();
            // A new worker takes over with pendingLoad now false; storing it in the field lets
            // stopPlayback join it, while this thread ends. A failed render also reaches this
            // point.
            thread = new Thread(this);
            thread.start();
            return;
        }

        // Each track starts with a randomly picked spirograph mode.
        spirograph.randomizeMode();

        // A user pause carries over to the new track, which then stays stopped.
        if (pausedByUser) {
            paused = true;
        } else {
            resume();
        }

        while (running) {
            if (player != null) {
                // Animation and input run on a 300 ms tick, while repainting happens every 60 ms.
                if (System.currentTimeMillis() - lastTick > 300L) {
                    lastTick = System.currentTimeMillis();

                    if (player.getState() == Player.STARTED) {
                        frame = (frame + 1) % UiStyle.spriteFrames;
                    }

                    // The title holds for scrollPause ticks, then moves by scrollStep.
                    if (scrollPause > 0) {
                        scrollPause--;
                    } else {
                        titleX += scrollStep;
                    }

                    if (scrollStep > 0) {
                        // Moving right past the left margin: clamp, reverse and pause one tick.
                        if (titleX > UiStyle.textMarginX) {
                            titleX = UiStyle.textMarginX;
                            scrollStep = -scrollStep;
                            scrollPause = 1;
                        }
                    } else if (scrollStep < 0) {
                        // Moving left until its right end meets the right margin: clamp, reverse
                        // and pause. For example, width 240, margin 10 and a 300 px title stop at
                        // 240 - 10 - 300 = -70.
                        if (titleX < (width - UiStyle.textMarginX - titleWidth)) {
                            titleX = width - UiStyle.textMarginX - titleWidth;
                            scrollStep = -scrollStep;
                            scrollPause = 1;
                        }
                    }

                    int dir;
                    if (AppContext.input != null) {
                        dir = AppContext.input.read(0, 1200);

                        if (dir != 0) {
                            // A reading opposite in sign to the last seek only resets lastCommand;
                            // the same or a fresh direction starts a SkipTask on its own thread.
                            if (lastCommand != 0 && dir * lastCommand < 0) {
                                lastCommand = 0;
                            } else {
                                lastCommand = dir;
                                SkipTask seeker = new SkipTask(this, dir);
                                new Thread(seeker).start();
                            }
                        }
                    }
                }
            }

            requestRepaint();

            try {
                Thread.sleep(60L);
            } catch (InterruptedException ie) {
            }
        }
    }

    // Handles playback control keys.
    protected final void keyPressed(int keyCode) {
        // Closing the player stops playback and drops the navigator entry, the playlist, the
        // session id and any running search, so the next play starts from scratch.
        if (keyCode == presetC) {
            stopPlayback();
            pausedByUser = false;
            AppContext.navigator.closeCurrent();
            playlist = null;
            sessionId = -1;

            if (loader != null) {
                loader.cancel();
                loader = null;
            }

            return;
        }

        // These keys only navigate back; playback keeps running.
        if (keyCode == presetB || keyCode == presetF || keyCode == presetE) {
            AppContext.navigator.back();
            return;
        }

        // All remaining keys need a player.
        if (player != null) {
            // Fire starts or pauses playback.
            if (keyCode != fireKey && keyCode != presetA && keyCode != presetD && keyCode != '5') {
                // Up and Down adjust volume.
                if (keyCode != upKey && keyCode != '2') {
                    if (keyCode != downKey && keyCode != '8') {
                        // Display keys: '#' cycles the visual mode 0, 1, 2, 0; '*' toggles
                        // shuffle; '0' shows the equalizer; '1', '3', '7' and '9' step the
                        // spirograph modes. Any other key is ignored.
                        if (keyCode == '#') {
                            // Cycle visualization mode.
                            if (++Config.visualMode > 2)
                                Config.visualMode = 0;
                            return;
                        } else if (keyCode == '*') {
                            // Toggle shuffle.
                            Config.shuffle = !Config.shuffle;
                            return;
                        } else if (keyCode == '0') {
                            // Show equalizer.
                            if (visualizer != null) {
                                AppContext.navigator.show(visualizer);
                            }
                            return;
                        } else if (keyCode == '1') {
                            spirograph.prevMode();
                            return;
                        } else if (keyCode == '3') {
                            spirograph.nextMode();
                            return;
                        } else if (keyCode == '7') {
                            spirograph.prevColorMode();
                            return;
                        } else if (keyCode == '9') {
                            spirograph.nextColorMode();
                            return;
                        }
                        return;
                    }

                    // Volume down in steps of 25, never below 0 and not while muted.
                    if (Config.volume >= 25 && !Config.muted) {
                        Config.volume -= 25;
                        volume.setLevel(Config.volume);
                    }
                    return;
                }

                // Volume up in steps of 25; the <= 75 check caps it at 100.
                if (Config.volume <= 75 && !Config.muted) {
                    Config.volume += 25;
                    volume.setLevel(Config.volume);
                }
                return;
            }

            // A stopped MMAPI player returns to PREFETCHED, so that state counts as paused;
            // pausedByUser records the choice for seek release and for the next track.
            if (player.getState() == Player.STARTED) {
                pause();
                pausedByUser = true;
            } else if (player.getState() == Player.PREFETCHED) {
                resume();
                pausedByUser = false;
            }
        }
    }

    // Resumes playback after seeking or moves between media files.
    protected final void keyReleased(int keyCode) {
        // Releasing after a seek resumes, unless the user had paused, and does not change track;
        // so a short press of left or right changes track, while a held one seeks.
        if (seekingKey) {
            if (!pausedByUser) {
                resume();
            }
            seekingKey = false;
            return;
        }

        if (keyCode == rightKey || keyCode == '6') {
            playNext();
            return;
        }

        if (keyCode == leftKey || keyCode == '4') {
            playPrevious();
        }
    }

    // Seeks within media by repeated left/right key input.
    protected final void keyRepeated(int keyCode) {
        try {
            // Directly jump to following position if right is pressed.

            if (player != null && (keyCode == rightKey || keyCode == '6')) {
                // The first right repeat stops playback for seeking unless the user has already
                // paused; later repeats only move.
                if (!seekingKey) {
                    if (!pausedByUser) {
                        pause();
                    }
                    seekingKey = true;
                }

                // Each repeat moves by seekStep, which is 1% of the length.
                player.setMediaTime(player.getMediaTime() + seekStep);
                return;
            }
            // Same with left.
            if (player != null && (keyCode == leftKey || keyCode == '4')) {
                if (!seekingKey) {
                    pause();
                    seekingKey = true;
                }

                player.setMediaTime(player.getMediaTime() - seekStep);
                return;
            }

            // Other held keys repeat their press action, so holding up or down keeps changing the
            // volume.
            keyPressed(keyCode);
        } catch (MediaException me) {
        }
    }

    // Stops thread and resets player instance.
    private void stopPlayback() {
        // caching is cleared first so a worker inside the render loops stops, which lets the join
        // below return.
        caching = false;
        // Ends the run loop within one 60 ms sleep.
        running = false;

        if (thread != null) {
            if (thread.isAlive()) {
                try {
                    // Waits with no timeout for the worker to finish.
                    thread.join();
                } catch (InterruptedException e) {
                }
            }

            thread = null;
        }

        if (buffer != null) {
            // Cancels an in-progress render before the player is dropped.
            buffer.cancel();
            buffer = null;
        }

        if (player != null) {
            try {
                // Errors while stopping or closing are ignored, and the reference is dropped
                // regardless.
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    private void pause() {
        if (player == null)
            return;

        try {
            player.stop();
            // paused is set only if stop succeeded; repaintNow updates the play icon at once.
            paused = true;
            repaintNow();
        } catch (Exception e) {
        }
    }

    private void resume() {
        if (player == null)
            return;

        try {
            // A failed start is reported and leaves paused unchanged.
            player.start();
            paused = false;
            requestRepaint();
        } catch (Exception e) {
            AppContext.reportError(15, e);
        }
    }

    // Skips to the next media file.
    public final void playNext() {
        stopPlayback();

        // With an unknown index, waits for a running search so that its setIndex result is used;
        // if it found nothing, index stays -1 and the step below lands on 0.
        if (index < 0 && loader != null) {
            if (loader.isRunning()) {
                try {
                    loader.join();
                } catch (InterruptedException e) {
                }
            }
            loader = null;
        }

        // Shuffle applies only while not paused, picking through AppContext.randomIndex in
        // 0..length-1.
        if (Config.shuffle && !paused) {
            index = AppContext.randomIndex(0, playlist.length - 1, index);
        } else {
            // Order wraps around: with 5 items, index 4 becomes 0.
            index++;
            if (index >= playlist.length)
                index = 0;
        }

        // The item is opened through the browser rather than played here directly.
        AppContext.browser.openFile(playlist[index], false);
    }

    // Moves to the previous media file.
    public final void playPrevious() {
        stopPlayback();

        if (index < 0 && loader != null) {
            if (loader.isRunning()) {
                try {
                    loader.join();
                } catch (InterruptedException e) {
                }
            }
            loader = null;
        }

        if (Config.shuffle && !paused) {
            index = AppContext.randomIndex(0, playlist.length - 1, index);
        } else {
            // Wraps the other way: index 0, or -1 left by a search that found nothing, goes to the
            // last item.
            index--;
            if (index < 0)
                index = playlist.length - 1;
        }

        AppContext.browser.openFile(playlist[index], false);
    }

    // Formats microseconds into m:ss or h:mm:ss.
    public static String formatTime(long micros) {
        // Negative input, such as an unknown length, yields an empty string.
        if (micros < 0L)
            return "";

        StringBuffer buffer = new StringBuffer();
        int seconds = (int) (micros / 1000000L);
        int minutes = seconds / 60;
        int remainder = seconds % 60;

        // From here seconds holds whole minutes and minutes holds hours: 3,725 s gives remainder
        // 5, seconds 2, minutes 1 and prints "1:02:05"; 125 s prints "2:05".
        seconds = minutes;
        minutes = seconds / 60;
        seconds %= 60;

        // Hours appear only when non-zero, and then the minutes are padded to two digits.
        if (minutes > 0) {
            buffer.append(minutes);
            buffer.append(':');
            if (seconds < 10) {
                buffer.append('0');
            }
        }

        buffer.append(seconds);
        buffer.append(':');

        if (remainder < 10) {
            buffer.append('0');
        }
        buffer.append(remainder);
        return buffer.toString();
    }
}
