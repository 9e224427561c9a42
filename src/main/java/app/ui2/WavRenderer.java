/*
 * Plays a tracker Module tick by tick to produce 16-bit stereo PCM. The constructor plays the
 * whole song once without mixing, only to count frames, so the file size is known in advance.
 * writeTo then starts a thread that writes the header and plays the song again, this time mixing.
 * In play, tick 0 of each row reads the cells through startRow and trigger. Every tick, update
 * runs for each channel, the tick's frame count is derived from the tempo, and mixChannel adds
 * each channel's sound. The song ends at the end of the order list or at the first row played
 * twice.
 */
package app.ui2;

import java.io.IOException;
import java.io.OutputStream;

import app.draw.Module;
import app.ui.AppContext;

/**
 * Renders a tracker Module to a 16-bit stereo PCM WAV file, in a thread of its own.
 */
public final class WavRenderer implements Runnable {
    /**
     * Each frame is 4 bytes: two 16-bit channels.
     */
    private static final int RATE = 22050;
    private static final int[] SINE = {0, 24, 49, 74, 97, 120, 141, 161, 180, 197, 212, 224, 235, 244, 250, 253,
            255, 253, 250, 244, 235, 224, 212, 197, 180, 161, 141, 120, 97, 74, 49, 24};

    public int size;                    // bytes of the whole file, known before rendering
    public volatile int progress = -1;  // below 0 until the start can be played, then percent written

    private Module module;
    private int frames;
    private OutputStream out;
    private Thread thread;
    private volatile boolean cancelled;

    // Song position
    private int order, row, tick, speed, tempo, jump, breakRow, rest;
    private boolean[] visited;

    // Channels
    private int[] instrument, sample, position, fraction, period, target, portaSpeed, portaMemory, volume, pan,
            volumeMemory, offsetMemory, vibratoSpeed, vibratoDepth, vibratoPosition, vibrato, arpeggio,
            fade, volumeTick, panTick, effect, param, volumeColumn;
    private boolean[] keyOn;

    public WavRenderer(Module module) throws IOException {
        this.module = module;
        // This counting pass writes nothing. play resets all playback state on entry, so run can
        // play the song again from the start.
        frames = play(false);
        size = 44 + frames * 4;
    }

    // Starts writing the file to output; progress tells how far it is.
    public void writeTo(OutputStream output) {
        out = output;
        thread = new Thread(this);
        thread.start();
    }

    // Stops writing and waits for the writer to end.
    public void cancel() {
        // play checks cancelled once per tick, so the writer stops after the current tick and join
        // waits for that.
        cancelled = true;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        try {
            byte[] h = new byte[44];
            put(h, 0, 0x46464952, 4); // RIFF
            put(h, 4, size - 8, 4);
            put(h, 8, 0x45564157, 4); // WAVE
            put(h, 12, 0x20746D66, 4); // fmt
            // fmt chunk size 16, format 1 for PCM, 2 channels, the rate, bytes per second (RATE *
            // 4), block size 4, and 16 bits per sample.
            put(h, 16, 16, 4);
            put(h, 20, 1, 2);
            put(h, 22, 2, 2);
            put(h, 24, RATE, 4);
            put(h, 28, RATE * 4, 4);
            put(h, 32, 4, 2);
            put(h, 34, 16, 2);
            put(h, 36, 0x61746164, 4); // data
            put(h, 40, frames * 4, 4);
            out.write(h);
            play(true);
        } catch (IOException e) {
            AppContext.reportError(97, e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
            // progress reaches 100 after an error or a cancel too, so anything waiting on it
            // finishes.
            progress = 100;
        }
    }

    /**
     * Writes little-endian: 0x1234 in 2 bytes becomes 0x34, 0x12.
     */
    private static void put(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >> (i * 8));
        }
    }

    // Plays the song from its start to its end or its first repeat; returns its length in frames.
    private int play(boolean mix) throws IOException {
        Module m = module;
        int n = m.channels;
        instrument = new int[n];
        sample = new int[n];
        position = new int[n];
        fraction = new int[n];
        period = new int[n];
        target = new int[n];
        portaSpeed = new int[n];
        portaMemory = new int[n];
        volume = new int[n];
        pan = new int[n];
        volumeMemory = new int[n];
        offsetMemory = new int[n];
        vibratoSpeed = new int[n];
        vibratoDepth = new int[n];
        vibratoPosition = new int[n];
        vibrato = new int[n];
        arpeggio = new int[n];
        fade = new int[n];
        volumeTick = new int[n];
        panTick = new int[n];
        effect = new int[n];
        param = new int[n];
        volumeColumn = new int[n];
        keyOn = new boolean[n];
        for (int c = 0; c < n; c++) {
            instrument[c] = -1;
            sample[c] = -1;
            pan[c] = m.panning[c];
        }
        // jump and breakRow need no reset here, because startRow sets them before any row is used.
        order = row = tick = rest = 0;
        speed = m.speed > 0 ? m.speed : 6;
        tempo = m.tempo >= 32 ? m.tempo : 125;
        // There is one flag per order and row, with room for 256 rows per order.
        visited = new boolean[m.orders.length * 256];

        int done = 0;
        // Both buffers hold one second. The longest tick, at tempo 32, needs 1722 frames.
        int[] mixed = new int[RATE * 2];
        byte[] bytes = new byte[RATE * 4];
        while (!cancelled) {
            if (tick == 0 && !startRow()) {
                break;
            }
            for (int c = 0; c < n; c++) {
                update(c);
            }
            // A tick lasts 2.5 / tempo seconds, so it has RATE * 5 / (2 * tempo) frames, and rest
            // carries the remainder. At tempo 125 that is exactly 441 frames. At tempo 130 it is
            // 424 frames, with 10 carried to the next tick.
            rest += RATE * 5;
            int count = rest / (tempo * 2);
            rest -= count * tempo * 2;
            if (mix) {
                for (int i = 0; i < count * 2; i++) {
                    mixed[i] = 0;
                }
                for (int c = 0; c < n; c++) {
                    mixChannel(c, mixed, count);
                }
                for (int i = 0; i < count * 2; i++) {
                    // Samples are clipped to 16 bits and written little-endian.
                    int v = Math.max(-32768, Math.min(32767, mixed[i]));
                    bytes[i * 2] = (byte) v;
                    bytes[i * 2 + 1] = (byte) (v >> 8);
                }
                out.write(bytes, 0, count * 4);
                // Flushes once, when the first second is written, so the start can already be
                // played. progress is set just after, which ends this case.
                if (progress < 0 && done + count >= RATE) {
                    out.flush();
                }
                if (done + count >= RATE) {
                    // The long keeps done * 99 from overflowing. Progress stays at 99 or below
                    // until run sets 100.
                    progress = (int) ((long) (done + count) * 99 / frames);
                }
            }
            done += count;
            if (++tick >= speed) {
                tick = 0;
                // A jump starts the new order at row 0. A break alone moves to the next order at
                // the break row.
                if (jump >= 0 || breakRow >= 0) {
                    order = jump >= 0 ? jump : order + 1;
                    row = breakRow >= 0 ? breakRow : 0;
                } else {
                    row++;
                }
            }
        }
        return done;
    }

    // Moves to a row that exists and reads its cells; false at the song's end.
    private boolean startRow() {
        Module m = module;
        // Skips orders whose pattern has too few rows, including a break to a row past the end.
        // The row count is the pattern's bytes / (channels * 5).
        while (order < m.orders.length && row >= m.patterns[m.orders[order]].length / (m.channels * 5)) {
            order++;
            row = 0;
        }
        // Stopping at the first repeat makes looping songs finish. Both passes stop on the same
        // frame, so the size in the header matches the data.
        if (order >= m.orders.length || visited[order * 256 + row]) {
            return false;
        }
        visited[order * 256 + row] = true;
        jump = breakRow = -1;
        byte[] p = m.patterns[m.orders[order]];
        for (int c = 0; c < m.channels; c++) {
            // Cells are stored row by row, 5 bytes each.
            int i = (row * m.channels + c) * 5;
            trigger(c, p[i] & 0xFF, p[i + 1] & 0xFF, p[i + 2] & 0xFF, p[i + 3] & 0xFF, p[i + 4] & 0xFF);
        }
        return true;
    }

    // The first tick of a row: notes, instruments, volume column and the effects done once.
    private void trigger(int c, int note, int ins, int vol, int fx, int p) {
        Module m = module;
        effect[c] = fx;
        param[c] = p;
        volumeColumn[c] = vol;
        // Arpeggio and vibrato offsets apply only during their own row.
        arpeggio[c] = vibrato[c] = 0;
        if (fx == 9 && p > 0) {
            offsetMemory[c] = p;
        }
        if (ins > 0) {
            instrument[c] = ins - 1;
        }
        if (note == 97) {
            keyOn[c] = false;
        } else if (note > 0 && note < 97 && instrument[c] >= 0) {
            int s = sampleOf(instrument[c], note);
            // A tone portamento (effect 3 or 5, or a volume column of 0xF0 and up) with a sample
            // playing only sets the target, so the note is not restarted.
            if ((fx == 3 || fx == 5 || vol >= 0xF0) && sample[c] >= 0) {
                target[c] = periodOf(note, m.tune[sample[c]]);
            } else if (s >= 0 && m.sampleData[s].length > 0) {
                sample[c] = s;
                period[c] = target[c] = periodOf(note, m.tune[s]);
                // The offset is param * 256 samples, so 0x10 starts at 4096. An offset past the
                // sample's end silences the channel.
                position[c] = fx == 9 ? offsetMemory[c] << 8 : 0;
                fraction[c] = vibratoPosition[c] = 0;
                if (position[c] >= m.sampleData[s].length) {
                    sample[c] = -1;
                }
            } else {
                sample[c] = -1;
            }
        }
        // An instrument number restores the sample's volume and panning, presses the key, and
        // restarts the envelopes and fade.
        if (ins > 0 && sample[c] >= 0) {
            volume[c] = m.volume[sample[c]];
            if (m.samplePanning[sample[c]] >= 0) {
                pan[c] = m.samplePanning[sample[c]];
            }
            keyOn[c] = true;
            fade[c] = 32768;
            volumeTick[c] = panTick[c] = 0;
        }

        // 0x10..0x50 sets volume 0..64, so 0x30 gives 32. 0x8y and 0x9y slide once by y, and 0xCy
        // pans to y * 17 (0xCF gives 255). Above 0xF0 the low nibble sets the portamento speed
        // times 16.
        if (vol >= 0x10 && vol <= 0x50) {
            volume[c] = vol - 0x10;
        } else if ((vol & 0xF0) == 0x80) {
            volume[c] -= vol & 15;
        } else if ((vol & 0xF0) == 0x90) {
            volume[c] += vol & 15;
        } else if ((vol & 0xF0) == 0xC0) {
            pan[c] = (vol & 15) * 17;
        } else if (vol > 0xF0) {
            portaSpeed[c] = (vol & 15) << 4;
        }

        int x = p >> 4, y = p & 15;
        switch (fx) {
            case 1:
            case 2:
                if (p > 0) {
                    portaMemory[c] = p;
                }
                break;
            case 3:
                if (p > 0) {
                    portaSpeed[c] = p;
                }
                break;
            case 4:
                if (x > 0) {
                    vibratoSpeed[c] = x;
                }
                if (y > 0) {
                    vibratoDepth[c] = y;
                }
                break;
            case 5:
            case 6:
            case 10:
                if (p > 0) {
                    volumeMemory[c] = p;
                }
                break;
            case 8:
                pan[c] = p;
                break;
            case 11:
                // The parameter is used directly as the index of the order to jump to.
                jump = p;
                break;
            case 12:
                volume[c] = Math.min(p, 64);
                break;
            case 13:
                // The break row is read as two decimal digits, so 0x12 gives row 12.
                breakRow = x * 10 + y;
                break;
            case 14:
                if (x == 1) {
                    // Fine slides run once, on this tick only, by y * 4 period units.
                    period[c] -= y * 4;
                } else if (x == 2) {
                    period[c] += y * 4;
                } else if (x == 10) {
                    volume[c] += y;
                } else if (x == 11) {
                    volume[c] -= y;
                }
                break;
            case 15:
                // Values of 32 and up set the tempo, lower values set the speed, and 0 changes
                // nothing.
                if (p >= 32) {
                    tempo = p;
                } else if (p > 0) {
                    speed = p;
                }
                break;
            case Module.SPEED:
                if (p > 0) {
                    speed = p;
                }
                break;
            case Module.TEMPO:
                if (p >= 32) {
                    tempo = p;
                }
                break;
            case Module.S3M_VOLUME_SLIDE:
                if (p > 0) {
                    volumeMemory[c] = p;
                }
                x = volumeMemory[c] >> 4;
                y = volumeMemory[c] & 15;
                // Fine slides (DxF up by x, DFy down by y) run only here. Ordinary slides are left
                // to update.
                if (y == 15 && x > 0) {
                    volume[c] += x;
                } else if (x == 15 && y > 0) {
                    volume[c] -= y;
                }
                break;
            case Module.S3M_PORTA_DOWN:
            case Module.S3M_PORTA_UP:
                if (p > 0) {
                    portaMemory[c] = p;
                }
                p = portaMemory[c];
                // 0xE0..0xEF slides once by y, and 0xF0..0xFF once by y * 4. Smaller values slide
                // on the later ticks, in update.
                if (p >= 0xE0) {
                    p = p >= 0xF0 ? (p & 15) * 4 : p & 15;
                    period[c] += fx == Module.S3M_PORTA_DOWN ? p : -p;
                }
                break;
        }
    }

    // Every tick: the effects done on the ticks after the first, and the limits.
    private void update(int c) {
        int fx = effect[c], p = param[c], vol = volumeColumn[c];
        if (tick > 0) {
            if ((vol & 0xF0) == 0x60) {
                volume[c] -= vol & 15;
            } else if ((vol & 0xF0) == 0x70) {
                volume[c] += vol & 15;
            } else if (vol >= 0xF0) {
                tonePorta(c);
            }
            switch (fx) {
                case 0:
                    // Cycles through 0, x and y semitones. Param 0x37 gives 3, 7 and 0 on ticks 1,
                    // 2 and 3.
                    arpeggio[c] = tick % 3 == 1 ? p >> 4 : tick % 3 == 2 ? p & 15 : 0;
                    break;
                case 1:
                    // A lower period gives a higher pitch.
                    period[c] -= portaMemory[c] * 4;
                    break;
                case 2:
                    period[c] += portaMemory[c] * 4;
                    break;
                case 3:
                    tonePorta(c);
                    break;
                case 5:
                    tonePorta(c);
                    volumeSlide(c);
                    break;
                case 4:
                case 6:
                    // The table value is scaled by depth / 32. Bit 32 of the position gives the
                    // negative half. Index 8 holds 180, and at depth 4 that gives 180 * 4 >> 5 =
                    // 22.
                    vibrato[c] = SINE[vibratoPosition[c] & 31] * vibratoDepth[c] >> 5;
                    if ((vibratoPosition[c] & 32) != 0) {
                        vibrato[c] = -vibrato[c];
                    }
                    vibratoPosition[c] += vibratoSpeed[c];
                    if (fx == 6) {
                        volumeSlide(c);
                    }
                    break;
                case 10:
                    volumeSlide(c);
                    break;
                case Module.S3M_VOLUME_SLIDE:
                    int x = volumeMemory[c] >> 4, y = volumeMemory[c] & 15;
                    // Fine slides were already done in trigger. Otherwise, Dx0 slides up by x and
                    // any other value slides down by y.
                    if (!(y == 15 && x > 0) && !(x == 15 && y > 0)) {
                        volume[c] += y == 0 ? x : -y;
                    }
                    break;
                case Module.S3M_PORTA_DOWN:
                case Module.S3M_PORTA_UP:
                    if (portaMemory[c] < 0xE0) {
                        period[c] += (fx == Module.S3M_PORTA_DOWN ? 4 : -4) * portaMemory[c];
                    }
                    break;
            }
        }
        // The clamp runs every tick, after the slides in both trigger and update. Keeping the
        // period at 1 or more keeps the division in mixChannel away from zero.
        volume[c] = Math.max(0, Math.min(64, volume[c]));
        period[c] = Math.max(1, Math.min(32767, period[c]));
    }

    private void volumeSlide(int c) {
        int x = volumeMemory[c] >> 4;
        // A nonzero upper nibble slides up and takes precedence over the lower one.
        volume[c] += x > 0 ? x : -(volumeMemory[c] & 15);
    }

    private void tonePorta(int c) {
        if (period[c] < target[c]) {
            // Moves toward the target without passing it.
            period[c] = Math.min(period[c] + portaSpeed[c] * 4, target[c]);
        } else {
            period[c] = Math.max(period[c] - portaSpeed[c] * 4, target[c]);
        }
    }

    private int sampleOf(int ins, int note) {
        Module m = module;
        if (m.keyMap == null) {
            // Without a key map, the instrument index is the sample index.
            return ins < m.sampleData.length ? ins : -1;
        }
        return ins < m.keyMap.length ? m.keyMap[ins][note - 1] : -1;
    }

    // Period of a note: linear (64 per semitone) or Amiga (4 * ProTracker's).
    private int periodOf(int note, int tune) {
        int semis = (note - 49) * 64 + tune;
        // semis counts 64ths of a semitone from note 49. In linear mode, note 49 with tune 0 gives
        // 4608.
        return module.linear ? 4608 - semis : (int) (1712L * 65536 / Math.max(1, Module.pow2(semis)));
    }

    // Envelope value 0..64 at tick t.
    private static int envelope(int[] e, int t) {
        // Layout: e[0] holds flags, e[1] to e[3] are the point numbers of sustain, loop start and
        // loop end, and (tick, value) pairs follow from e[4]. For points (0, 64) and (10, 0), t =
        // 5 gives 64 + (0 - 64) * 5 / 10 = 32.
        int i = 4;
        while (i + 3 < e.length && e[i + 2] <= t) {
            i += 2;
        }
        // Past the last point, on a zero-length segment, or before a point's tick, the point's
        // value is used as it is.
        if (i + 3 >= e.length || e[i + 2] <= e[i] || t <= e[i]) {
            return e[i + 1];
        }
        return e[i + 1] + (e[i + 3] - e[i + 1]) * (t - e[i]) / (e[i + 2] - e[i]);
    }

    // Next envelope tick: held at the sustain point while the key is on, looped between the loop points.
    private static int advance(int[] e, int t, boolean on) {
        int sustain = 4 + e[1] * 2, loopStart = 4 + e[2] * 2, loopEnd = 4 + e[3] * 2;
        // Flag bit 2 holds the tick at the sustain point while the key is down. Flag bit 4 wraps
        // from loop end back to loop start.
        if ((e[0] & 2) != 0 && on && sustain < e.length && t == e[sustain]) {
            return t;
        }
        t++;
        if ((e[0] & 4) != 0 && loopEnd < e.length && t >= e[loopEnd]) {
            t = e[loopStart];
        }
        return t;
    }

    // Adds one tick of a channel to the mix.
    private void mixChannel(int c, int[] mixed, int count) {
        Module m = module;
        int s = sample[c], ins = instrument[c];
        if (s < 0) {
            return;
        }
        // Without a volume envelope, the channel is full while the key is down and silent after
        // release. A pan envelope value of 32 leaves the pan as it is.
        int env = keyOn[c] ? 64 : 0, panEnv = 32;
        int[] e = m.volumeEnvelope != null && ins < m.volumeEnvelope.length ? m.volumeEnvelope[ins] : null;
        if (e != null) {
            env = envelope(e, volumeTick[c]);
            volumeTick[c] = advance(e, volumeTick[c], keyOn[c]);
            if (!keyOn[c]) {
                fade[c] = Math.max(0, fade[c] - m.fadeout[ins]);
            }
        }
        e = m.panningEnvelope != null && ins < m.panningEnvelope.length ? m.panningEnvelope[ins] : null;
        if (e != null) {
            panEnv = envelope(e, panTick[c]);
            panTick[c] = advance(e, panTick[c], keyOn[c]);
        }
        // At most 64 * 64 * 4096 >> 12 = 4096.
        int amp = volume[c] * env * (fade[c] >> 3) >> 12;
        // The envelope can shift the pan by at most the distance to the nearer edge. Pan 64 with
        // an envelope of 48 gives 64 + 16 * 64 / 32 = 96.
        int fp = pan[c] + (panEnv - 32) * (128 - Math.abs(pan[c] - 128)) / 32;
        int left = amp * (255 - fp) >> 8, right = amp * fp >> 8;

        int p = Math.max(1, period[c] + vibrato[c]);
        long f = m.linear ? 8363L * Module.pow2(4608 - p) : 14317456L * 65536 / p;
        f = f * Module.pow2(arpeggio[c] * 64) >> 16;
        // step is the advance per output frame in 1/65536 of a sample. Arpeggio raises f by its
        // semitones at 64 units each.
        int step = (int) (f / RATE);

        short[] d = m.sampleData[s];
        int loopLength = m.loopLength[s];
        int end = loopLength > 0 ? m.loopStart[s] + loopLength : d.length;
        int pos = position[c], frac = fraction[c];
        for (int i = 0; i < count * 2; i += 2) {
            int a = d[pos];
            // The next sample is used for interpolation. At the end it wraps to the loop start, or
            // repeats the last sample if there is no loop.
            int b = pos + 1 < end ? d[pos + 1] : loopLength > 0 ? d[m.loopStart[s]] : a;
            // The top 12 bits of the fraction weight the blend, so a fraction of 0x8000 lands
            // halfway between a and b.
            int v = a + ((b - a) * (frac >> 4) >> 12);
            mixed[i] += v * left >> 12;
            mixed[i + 1] += v * right >> 12;
            frac += step;
            pos += frac >> 16;
            frac &= 0xFFFF;
            if (pos >= end) {
                if (loopLength == 0) {
                    s = -1;
                    break;
                }
                // Wrapping keeps the overshoot. With loop start 100 and length 50, the end is 150,
                // and position 153 becomes 103.
                pos = m.loopStart[s] + (pos - end) % loopLength;
            }
        }
        sample[c] = s;
        position[c] = pos;
        fraction[c] = frac;
    }
}
