/*
 * Reads a whole S3M song into a Module in one pass over its bytes. It fills the header fields
 * first, then the channel panning, then the orders, then the samples, then the patterns. Samples
 * are found through the two-byte paragraph pointers that follow the order list. Notes, volumes and
 * commands are turned into the Module's five-byte cells and effect numbers, and anything the mixer
 * does not play is dropped.
 */
package app.draw;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of Scream Tracker 3 modules (S3M).
 */
public final class S3mReader {
    // S3M commands A..Z as the mixer's effects (-1: not played).
    private static final int[] EFFECTS = {
        -1, Module.SPEED, 11, 13, Module.S3M_VOLUME_SLIDE, Module.S3M_PORTA_DOWN, Module.S3M_PORTA_UP,
        3, 4, -1, 0, 6, 5, -1, -1, 9, -1, -1, -1, 14, Module.TEMPO, -1, -1, -1, 8, -1, -1
    };

    // True when the first 96 bytes carry the S3M signature.
    public static boolean isFormat(byte[] header) {
        return header[44] == 'S' && header[45] == 'C' && header[46] == 'R' && header[47] == 'M';
    }

    // Reads the song; header holds its first 96 bytes, the stream the rest.
    public static Module read(byte[] header, InputStream in) throws IOException {
        byte[] b = Module.readAll(header, in);
        Module m = new Module();
        m.title = Module.text(b, 0, 28);
        int orderCount = Module.word(b, 32);
        int instrumentCount = Module.word(b, 34);
        int patternCount = Module.word(b, 36);
        boolean signed = Module.word(b, 42) == 1;
        m.speed = b[49] & 0xFF;
        m.tempo = b[50] & 0xFF;
        boolean stereo = (b[51] & 0x80) != 0;
        // The optional pan table follows the orders and the instrument and pattern pointer lists,
        // which take two bytes per entry each.
        int panTable = 96 + orderCount + instrumentCount * 2 + patternCount * 2;

        // Channels keep their places; the song uses those up to the last one enabled.
        for (int c = 0; c < 32; c++) {
            // Only settings below 16 count, so the channel count runs to the last enabled one even
            // past disabled ones: settings 0, 8, 255, 1 give 4 channels.
            if ((b[64 + c] & 0xFF) < 16) {
                m.channels = c + 1;
            }
        }
        m.panning = new int[m.channels];
        for (int c = 0; c < m.channels; c++) {
            // Mono songs centre every channel; in stereo, settings 0..7 go left and 8..15 go
            // right.
            m.panning[c] = !stereo ? 128 : (b[64 + c] & 0xFF) < 8 ? 0x33 : 0xCC;
            if ((b[53] & 0xFF) == 252 && (b[panTable + c] & 0x20) != 0) {
                // A pan table entry with bit 0x20 overrides the default, scaling its nibble 0..15
                // to 0..255 (7 gives 119, 15 gives 255).
                m.panning[c] = (b[panTable + c] & 15) * 17;
            }
        }

        // Orders 254 (marker) and 255 (end) are not played.
        int count = 0;
        int[] orders = new int[orderCount];
        for (int i = 0; i < orderCount; i++) {
            int p = b[96 + i] & 0xFF;
            // Any entry that is not a valid pattern number is skipped, so the order list is
            // compacted rather than cut at the first end mark.
            if (p < patternCount) {
                orders[count++] = p;
            }
        }
        m.orders = new int[count];
        System.arraycopy(orders, 0, m.orders, 0, count);

        m.allocateSamples(instrumentCount);
        for (int i = 0; i < instrumentCount; i++) {
            // Paragraph pointers count 16-byte units, so shifting left by 4 gives the byte offset.
            int at = Module.word(b, 96 + orderCount + i * 2) << 4;
            // Defaults set before the type test leave every skipped instrument silent and panned
            // by its channel.
            m.sampleData[i] = new short[0];
            m.samplePanning[i] = -1;
            // Only type 1 instruments carry sample data here.
            if (b[at] != 1) {
                continue;
            }
            // The data pointer is a 24-bit paragraph number: a high byte 0x01 and a word 0x0200
            // give byte offset 0x102000.
            int data = ((b[at + 13] & 0xFF) << 16 | Module.word(b, at + 14)) << 4;
            int length = Module.dword(b, at + 16);
            int flags = b[at + 31];
            boolean wide = (flags & 4) != 0;
            short[] d = new short[length];
            for (int k = 0; k < length; k++) {
                // 8-bit data is moved to the top byte so both widths share the 16-bit range.
                int v = wide ? Module.word(b, data + k * 2) : (b[data + k] & 0xFF) << 8;
                // Unsigned data is recentred: 8-bit 0x80 becomes 0x8000, then 0.
                d[k] = (short) (signed ? v : v - 32768);
            }
            m.sampleData[i] = d;
            int loopStart = Module.dword(b, at + 20);
            // The file stores the loop end, so the length is end minus start; setLoop then cuts it
            // to the data or drops it.
            m.setLoop(i, loopStart, (flags & 1) != 0 ? Module.dword(b, at + 24) - loopStart : 0);
            m.volume[i] = Math.min(b[at + 28], 64);
            int rate = Module.dword(b, at + 32);
            // With 768 steps per octave, one semitone is 64 steps: 16726 Hz gives 768, and a zero
            // rate falls back to 8363, giving 0.
            m.tune[i] = Module.log2(rate > 0 ? rate : 8363, 8363);
        }

        m.patterns = new byte[patternCount][];
        for (int p = 0; p < patternCount; p++) {
            // Every S3M pattern has 64 rows; zeroed cells mean empty.
            byte[] cells = new byte[64 * m.channels * 5];
            m.patterns[p] = cells;
            int at = Module.word(b, 96 + orderCount + instrumentCount * 2 + p * 2) << 4;
            // A zero pointer leaves the pattern all empty.
            if (at == 0) {
                continue;
            }
            // Skips the two-byte packed length that starts the pattern data.
            at += 2;
            for (int row = 0; row < 64; ) {
                // A zero byte ends the row; otherwise the low five bits give the channel, and bits
                // 32, 64 and 128 say which fields follow.
                int what = b[at++] & 0xFF;
                if (what == 0) {
                    row++;
                    continue;
                }
                int c = what & 31;
                int i = (row * m.channels + c) * 5;
                // A channel beyond the song's still has its bytes consumed below, so the read
                // position stays in step.
                if (c >= m.channels) {
                    i = -1; // a channel the song does not use
                }
                if ((what & 32) != 0) {
                    int note = b[at] & 0xFF;
                    if (i >= 0 && note < 254) {
                        // The high nibble is the octave and the low nibble the semitone: 0x40
                        // gives 4 * 12 + 0 + 1 = 49, that is C-4; 254 becomes the key-off value 97
                        // and 255 leaves the note empty.
                        cells[i] = (byte) ((note >> 4) * 12 + (note & 15) + 1);
                    } else if (i >= 0 && note == 254) {
                        cells[i] = 97;
                    }
                    if (i >= 0) {
                        cells[i + 1] = b[at + 1];
                    }
                    at += 2;
                }
                if ((what & 64) != 0) {
                    if (i >= 0 && (b[at] & 0xFF) <= 64) {
                        // Volumes 0..64 go into the volume column as 0x10 + v; larger values are
                        // dropped.
                        cells[i + 2] = (byte) (0x10 + b[at]);
                    }
                    at++;
                }
                if ((what & 128) != 0) {
                    int effect = b[at] & 0xFF;
                    int param = b[at + 1] & 0xFF;
                    // Command numbers past the table count as not played.
                    effect = effect < EFFECTS.length ? EFFECTS[effect] : -1;
                    if (effect == 14) {
                        // S8x sets the panning; other S commands are not played.
                        effect = (param >> 4) == 8 ? 8 : -1;
                        param = (param & 15) * 17;
                    } else if (effect == 8) {
                        // The panning parameter is doubled into 0..255: 0x40 becomes 0x80, and
                        // 0x80 or more clips to 255.
                        param = Math.min(param * 2, 255);
                    }
                    if (i >= 0 && effect >= 0) {
                        cells[i + 3] = (byte) effect;
                        cells[i + 4] = (byte) param;
                    }
                    // The two bytes are consumed even when the command is dropped.
                    at += 2;
                }
            }
        }
        return m;
    }
}
