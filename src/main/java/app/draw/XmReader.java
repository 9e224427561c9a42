/*
 * Reads a whole XM song into a Module. It reads the header, then the orders, then decodes each
 * packed pattern into five-byte cells. It then walks the instruments, recording where each sample
 * header and each block of sample data sits. Sample indices are counted across all instruments in
 * one sequence, so the key maps point straight into the Module's sample arrays, which readSample
 * fills once every sample's position is known.
 */
package app.draw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reader of FastTracker 2 Extended Modules (XM).
 */
public final class XmReader {
    private static final String MAGIC = "Extended Module: ";

    // True when the first 60 bytes carry the XM signature.
    public static boolean isFormat(byte[] header) {
        // Builds the string with the platform's default charset and compares exactly 17 bytes.
        return MAGIC.equals(new String(header, 0, 17));
    }

    // Reads the song; header holds its first 60 bytes, the stream the rest.
    public static Module read(byte[] header, InputStream in) throws IOException {
        byte[] b = Module.readAll(header, in);
        Module m = new Module();
        m.title = Module.text(b, 17, 20);
        // The header size is counted from offset 60, so pattern data begins right after the
        // header, whatever size it declares.
        int at = 60 + Module.dword(b, 60);
        int songLength = Module.word(b, 64);
        m.channels = Module.word(b, 68);
        int patternCount = Module.word(b, 70);
        int instrumentCount = Module.word(b, 72);
        m.linear = (Module.word(b, 74) & 1) != 0;
        m.speed = Module.word(b, 76);
        m.tempo = Module.word(b, 78);
        m.panning = new int[m.channels];
        for (int c = 0; c < m.channels; c++) {
            m.panning[c] = 128;
        }

        // Orders past the last pattern play an empty one, kept at the end.
        m.orders = new int[songLength];
        for (int i = 0; i < songLength; i++) {
            // Numbers past the last pattern are clamped to patternCount, the extra empty pattern:
            // with 10 patterns, order 12 plays pattern 10.
            m.orders[i] = Math.min(b[80 + i] & 0xFF, patternCount);
        }
        m.patterns = new byte[patternCount + 1][];
        // The extra pattern has 64 empty rows.
        m.patterns[patternCount] = new byte[64 * m.channels * 5];

        for (int p = 0; p < patternCount; p++) {
            int rows = Module.word(b, at + 5);
            int packed = Module.word(b, at + 7);
            // The pattern header gives its own length, so the read skips exactly that many bytes.
            at += Module.dword(b, at);
            byte[] cells = new byte[rows * m.channels * 5];
            int end = at + packed;
            int i = 0;
            // Decoding stops at the packed end or when the cells are full, whichever comes first;
            // a packed size of 0 leaves the pattern empty.
            while (at < end && i < cells.length) {
                int flags = b[at] & 0xFF;
                // With bit 0x80 set, the byte is a mask of which fields follow; without it, the
                // byte is itself the note and all five fields follow.
                if ((flags & 0x80) != 0) {
                    at++;
                } else {
                    flags = 0x1F;
                }
                for (int k = 0; k < 5; k++) {
                    // Mask bits 0..4 select note, instrument, volume, effect and parameter, in
                    // cell order.
                    if ((flags & (1 << k)) != 0) {
                        cells[i + k] = b[at++];
                    }
                }
                // Effects above 15 are cleared together with their parameter.
                if ((cells[i + 3] & 0xFF) > 15) {
                    cells[i + 3] = 0; // XM-only effects are not played
                    cells[i + 4] = 0;
                }
                i += 5;
            }
            // Resynchronises to the packed end even if the cells filled up early.
            at = end;
            m.patterns[p] = cells;
        }

        // Instruments: headers, then the headers of their samples, then the sample data.
        m.keyMap = new int[instrumentCount][96];
        m.volumeEnvelope = new int[instrumentCount][];
        m.panningEnvelope = new int[instrumentCount][];
        m.fadeout = new int[instrumentCount];
        // The header and data offsets run across all instruments, so their positions are the
        // global sample numbers used in keyMap.
        Vector heads = new Vector(), data = new Vector();
        for (int n = 0; n < instrumentCount; n++) {
            int size = Module.dword(b, at);
            int count = Module.word(b, at + 27);
            int first = heads.size();
            for (int k = 0; k < 96; k++) {
                // With no samples, every note maps to 255 and so to -1.
                int s = count > 0 ? b[at + 33 + k] & 0xFF : 255;
                // A local sample number becomes a global one: with first 5 and count 2, byte 1
                // gives 6, and byte 3 gives -1.
                m.keyMap[n][k] = s < count ? first + s : -1;
            }
            if (count == 0) {
                at += size;
                continue;
            }
            // For volume, the points start at +129, the point count at +225, the sustain and loop
            // marks at +227 and the flags at +233; panning uses the matching fields.
            m.volumeEnvelope[n] = envelope(b, at + 129, b[at + 225], at + 227, b[at + 233]);
            m.panningEnvelope[n] = envelope(b, at + 177, b[at + 226], at + 230, b[at + 234]);
            m.fadeout[n] = Module.word(b, at + 239);
            int headerSize = Module.dword(b, at + 29);
            at += size;
            for (int k = 0; k < count; k++) {
                heads.addElement(new Integer(at));
                at += headerSize;
            }
            // The sample data follows the headers, in the same order.
            for (int k = first; k < heads.size(); k++) {
                data.addElement(new Integer(at));
                // The first dword of each sample header is its data length in bytes, so each
                // sample's data starts where the previous one ends.
                at += Module.dword(b, ((Integer) heads.elementAt(k)).intValue());
            }
        }

        // Samples are allocated only once the total across all instruments is known.
        m.allocateSamples(heads.size());
        for (int s = 0; s < heads.size(); s++) {
            readSample(m, s, b, ((Integer) heads.elementAt(s)).intValue(), ((Integer) data.elementAt(s)).intValue());
        }
        return m;
    }

    // Envelope as {flags, sustain, loop start, loop end, x0, y0, ...}, or null when off.
    private static int[] envelope(byte[] b, int points, int count, int marks, int flags) {
        // Flag bit 0 switches the envelope on; no points also means none.
        if ((flags & 1) == 0 || count < 1) {
            return null;
        }
        // At most 12 points are kept.
        count = Math.min(count, 12);
        int[] e = new int[4 + count * 2];
        e[0] = flags;
        // The sustain and loop marks are point indices.
        e[1] = b[marks];
        e[2] = b[marks + 1];
        e[3] = b[marks + 2];
        for (int i = 0; i < count * 2; i++) {
            // Each point is two words, x then y.
            e[4 + i] = Module.word(b, points + i * 2);
        }
        return e;
    }

    // Decodes one delta-packed sample; ping-pong loops are unrolled into forward ones.
    private static void readSample(Module m, int s, byte[] b, int head, int data) {
        int bytes = Module.dword(b, head);
        int loopStart = Module.dword(b, head + 4);
        int loopLength = Module.dword(b, head + 8);
        int type = b[head + 14];
        boolean wide = (type & 16) != 0;
        if (wide) {
            // For 16-bit samples, byte counts become sample counts.
            bytes >>= 1;
            loopStart >>= 1;
            loopLength >>= 1;
        }
        // Loop type 0, or a loop running past the data, gives no loop.
        if ((type & 3) == 0 || loopStart + loopLength > bytes) {
            loopLength = 0;
        }
        boolean pingPong = (type & 3) == 2 && loopLength > 0;
        // A ping-pong sample keeps only its data up to the loop end, plus room for the mirrored
        // copy: a loop start of 100 and length 50 give 200 samples.
        short[] d = new short[pingPong ? loopStart + loopLength * 2 : bytes];
        int value = 0;
        for (int i = 0; i < bytes && i < d.length; i++) {
            if (wide) {
                // Values are stored as deltas, and the running sum wraps at the sample width:
                // 8-bit deltas 10 and -3 give 10 and 7, stored as 2560 and 1792.
                value = (short) (value + Module.word(b, data + i * 2));
            } else {
                value = (byte) (value + b[data + i]);
            }
            d[i] = (short) (wide ? value : value << 8);
        }
        if (pingPong) {
            for (int i = 0; i < loopLength; i++) {
                // Mirrors the loop backwards after its end: with start 100 and length 50, d[150] =
                // d[149] through d[199] = d[100].
                d[loopStart + loopLength + i] = d[loopStart + loopLength - 1 - i];
            }
            loopLength *= 2;
        }
        m.sampleData[s] = d;
        m.setLoop(s, loopStart, loopLength);
        m.volume[s] = Math.min(b[head + 12] & 0xFF, 64);
        // Relative note (signed) times 64 plus finetune/2 gives 1/64 semitones: note 12 and
        // finetune 64 give 768 + 32 = 800.
        m.tune[s] = b[head + 16] * 64 + b[head + 13] / 2;
        m.samplePanning[s] = b[head + 15] & 0xFF;
    }
}
