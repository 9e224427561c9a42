/*
 * Turns a MOD file into a Module. The four-byte tag at offset 1080 sets the channel count, and any
 * other tag is refused before the rest of the stream is read. After that, the song title,
 * per-channel panning and order list come from the header. The patterns are converted from
 * four-byte to five-byte cells, and the 31 sample bodies, which follow the patterns, are widened
 * to 16 bits.
 */
package app.ui2;

import java.io.IOException;
import java.io.InputStream;

import app.draw.Module;

/**
 * Reader of ProTracker modules (MOD, 31 samples) and their multi-channel kin.
 */
public final class ModReader {

    // Reads the song; header holds its first 1084 bytes, the stream the rest.
    // A file without a known channel tag is not a MOD and is refused.
    public static Module read(byte[] header, InputStream in) throws IOException {
        // The tag is decoded with the platform's default charset. Only its ASCII form is compared
        // against.
        String tag = new String(header, 1080, 4);
        int channels = 0;
        if (tag.equals("M.K.") || tag.equals("M!K!") || tag.equals("FLT4")) {
            channels = 4;
        } else if (tag.equals("OKTA") || tag.equals("CD81")) {
            channels = 8;
        } else if (tag.endsWith("CHN") && digit(tag.charAt(0))) {
            channels = tag.charAt(0) - '0';
        } else if ((tag.endsWith("CH") || tag.endsWith("CN")) && digit(tag.charAt(0)) && digit(tag.charAt(1))) {
            channels = Integer.parseInt(tag.substring(0, 2));
        }
        // A tag with a count out of range is refused here as well, for example "0CHN" or "99CH".
        if (channels < 1 || channels > 32) {
            throw new IOException("not a module");
        }

        byte[] b = Module.readAll(header, in);
        Module m = new Module();
        m.title = Module.text(b, 0, 20);
        m.channels = channels;
        m.panning = new int[channels];
        for (int c = 0; c < channels; c++) {
            // Within each group of four channels, the first and fourth get 64 and the middle two
            // get 191. With 8 channels this gives 64, 191, 191, 64, 64, 191, 191, 64.
            m.panning[c] = (c & 3) == 0 || (c & 3) == 3 ? 64 : 191;
        }

        // All 128 order slots are scanned, not just the song's length. Patterns named only past
        // the end are still counted, which keeps the sample offset after them right.
        int patternCount = 0;
        for (int i = 0; i < 128; i++) {
            patternCount = Math.max(patternCount, (b[952 + i] & 0x7F) + 1);
        }
        m.orders = new int[Math.min(b[950] & 0xFF, 128)];
        for (int i = 0; i < m.orders.length; i++) {
            m.orders[i] = b[952 + i] & 0x7F;
        }

        int at = 1084;
        m.patterns = new byte[patternCount][];
        for (int p = 0; p < patternCount; p++) {
            // Each pattern has 64 rows. The source uses 4 bytes per cell and the result uses 5,
            // with byte 2 (the volume column) left at 0.
            byte[] cells = new byte[64 * channels * 5];
            for (int i = 0; i < cells.length; i += 5, at += 4) {
                // The 12-bit period comes from the low nibble of byte 0 and all of byte 1. A
                // period of 0 means no note, so the note byte stays 0.
                int period = (b[at] & 0x0F) << 8 | b[at + 1] & 0xFF;
                if (period > 0) {
                    cells[i] = (byte) (((Module.log2(1712, period * 4) + 3104) >> 6) + 1);
                }
                // The instrument is the high nibble of byte 0 followed by the high nibble of byte
                // 2. Bytes 0x10 and 0x20 give 0x12, which is 18.
                cells[i + 1] = (byte) (b[at] & 0xF0 | (b[at + 2] & 0xF0) >> 4);
                cells[i + 3] = (byte) (b[at + 2] & 0x0F);
                cells[i + 4] = b[at + 3];
            }
            m.patterns[p] = cells;
        }

        m.allocateSamples(31);
        for (int s = 0; s < 31; s++) {
            int head = 20 + s * 30;
            // The length is stored in words. It is clamped to the bytes left, so a truncated file
            // gives a short or empty sample and never a negative size.
            int length = Math.max(0, Math.min(word(b, head + 22) * 2, b.length - at));
            short[] d = new short[length];
            for (int i = 0; i < length; i++) {
                // Each signed 8-bit sample is moved to the high byte, so -1 becomes -256.
                d[i] = (short) (b[at + i] << 8);
            }
            at += length;
            m.sampleData[s] = d;
            int loopLength = word(b, head + 28) * 2;
            // A loop of one word or less counts as no loop.
            m.setLoop(s, word(b, head + 26) * 2, loopLength > 2 ? loopLength : 0);
            // Sign-extends the low nibble to -8..7, so 0x0F gives -1 and tune becomes -8.
            m.tune[s] = ((b[head + 24] << 28) >> 28) * 8;
            m.volume[s] = Math.min(b[head + 25], 64);
            // -1 means the sample sets no panning of its own. The player only applies values of 0
            // or more.
            m.samplePanning[s] = -1;
        }
        return m;
    }

    private static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    // Big-endian word.
    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }
}
