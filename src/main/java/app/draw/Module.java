package app.draw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A tracker song as the mixer (app.ui2.WavRenderer) plays it, read from XM, S3M or MOD.
 * A pattern cell is five bytes: note (1..96 = C-0..B-7, 97 = key off), instrument (1..),
 * volume column (0x10..0x50 = volume 0..64, above: XM volume-column effects), effect, parameter.
 * Effects 0..15 are the MOD/XM ones; the S3M effects that differ get the numbers below.
 */
public final class Module {
    /**
     * S3M-only effects are numbered from 16 so they never clash with the MOD/XM effects 0..15.
     */
    public static final int SPEED = 16, TEMPO = 17, S3M_VOLUME_SLIDE = 18, S3M_PORTA_DOWN = 19, S3M_PORTA_UP = 20;

    public String title;
    public boolean linear;          // XM linear frequency table, Amiga periods otherwise
    public int channels, speed = 6, tempo = 125;
    public int[] panning;           // per channel, 0 (left) .. 255 (right)
    public int[] orders;            // pattern numbers in play order
    public byte[][] patterns;       // rows * channels * 5 bytes

    // Instruments: sample per note (keyMap null: instrument n plays sample n), XM envelopes
    // ({flags, sustain, loop start, loop end, x0, y0, x1, y1, ...}, null when off) and fadeout.
    public int[][] keyMap, volumeEnvelope, panningEnvelope;
    public int[] fadeout;

    // Samples: 16-bit data, loop (length 0 = none), volume 0..64, panning (-1 = channel's),
    // tune in 1/64 semitones from 8363 Hz at C-4.
    public short[][] sampleData;
    public int[] loopStart, loopLength, volume, samplePanning, tune;

    /**
     * POW[i] = 65536 * 2^(i / 768): one octave in 768 steps, 64 per semitone; POW[0] = 65536 and
     * POW[767] is just under 131072.
     */
    private static final int[] POW = new int[768];

    static {
        double f = 65536.0;
        for (int i = 0; i < 768; i++) {
            POW[i] = (int) (f + 0.5);
            f *= 1.0009029427989777; // 2^(1/768)
        }
    }

    // 65536 * 2^(x / 768).
    public static int pow2(int x) {
        // Clamped to -20..+14 octaves. POW[767] << 14 still fits in an int, and at -20 octaves the
        // shift already gives 0.
        x = Math.max(-768 * 20, Math.min(768 * 14, x));
        // Floor division, so a negative x still gets a table index in 0..767: x = -1 gives octave
        // -1 and POW[767], which is then halved.
        int octave = x >= 0 ? x / 768 : -((767 - x) / 768);
        int value = POW[x - octave * 768];
        // Example: pow2(768) = 65536 << 1 = 131072.
        return octave >= 0 ? value << octave : value >> -octave;
    }

    // 768 * log2(num / den), rounded.
    public static int log2(long num, long den) {
        int result = 0;
        // Whole octaves are taken out first, so that 1 <= num / den < 2.
        while (num >= den << 1) {
            den <<= 1;
            result += 768;
        }
        while (num < den) {
            num <<= 1;
            result -= 768;
        }
        // This 16.16 ratio lies in 65536..131071, the range of POW.
        int value = (int) ((num << 16) / den);
        int low = 0, high = 767;
        // Finds the largest index whose POW entry does not exceed value.
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (POW[mid] <= value) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        // Rounds to the nearer of the two neighbouring steps.
        if (low < 767 && POW[low + 1] - value < value - POW[low]) {
            low++;
        }
        return result + low;
    }

    // Joins the header bytes already read with the rest of the stream.
    public static byte[] readAll(byte[] header, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        byte[] chunk = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    // Little-endian word and double word.
    public static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    public static int dword(byte[] b, int at) {
        return word(b, at) | word(b, at + 2) << 16;
    }

    // Text of a fixed-size field, up to its first zero.
    public static String text(byte[] b, int at, int length) {
        StringBuffer s = new StringBuffer();
        // Each byte becomes the char of the same value (Latin-1). A field without a zero is read
        // to its full length.
        for (int i = at; i < at + length && b[i] != 0; i++) {
            s.append((char) (b[i] & 0xFF));
        }
        return s.toString();
    }

    // Room for the samples of one song.
    public void allocateSamples(int count) {
        sampleData = new short[count][];
        loopStart = new int[count];
        loopLength = new int[count];
        volume = new int[count];
        samplePanning = new int[count];
        tune = new int[count];
    }

    // Sets the loop of sample i, cut to its data.
    public void setLoop(int i, int start, int length) {
        int size = sampleData[i].length;
        // No loop is set if the start is outside the data or the length is 0 or 1. A loop past the
        // end is cut: size 100, start 90, length 20 gives length 10.
        if (start < 0 || start >= size || length <= 1) {
            start = 0;
            length = 0;
        } else if (start + length > size) {
            length = size - start;
        }
        loopStart[i] = start;
        loopLength[i] = length;
    }
}
