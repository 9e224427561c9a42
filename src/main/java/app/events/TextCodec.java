/*
 * Converts between Java strings and bytes in several encodings; the single-byte ones are driven by
 * tables loaded from resources. loadTables must run before any single-byte call. It reads
 * /enc/enc.ini, loads a 128-character table for bytes 128 to 255 for each entry, and records which
 * table is the default. encodeString, decodeString and encodedLength branch on the encoding id.
 * Their single-byte branches go through encodeChar and decodeChar, which keep bytes below 128 as
 * ASCII.
 */
package app.events;

import app.ui.AppContext;

import app.ui2.IniEntry;

import app.ui2.ByteSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

// Encoding ids: >= 0 selects a single-byte table, -1 is UTF-8, -2 UTF-16BE, -3 UTF-16LE.
public final class TextCodec {

    private static char[][] charTables;
    private static String[] tableFiles;
    public static String[] tableKeys;
    public static int defaultTable = 0;

    public static void loadTables() throws IOException {
        Vector entries = new Vector();
        String defaultName = null;
        ByteSource source = new ByteSource(AppContext.midlet.getResourceStream("/enc/enc.ini"));
        // Without a byte order mark, the ini file is read as UTF-8 (id -1).
        int mode = TextReader.detectMode(source, -1);
        TextBuffer reader = new TextBuffer(source);
        TextReader parser = new TextReader(reader, mode);
        IniEntry entry;
        while (true) {
            entry = IniEntry.read(parser);
            if (entry == null) {
                break;
            }
            // Only the first DEFAULT entry names the default; any later DEFAULT line is kept as an
            // ordinary table entry. Each entry's key becomes a table name, and its value the file
            // name under /enc/ with ".enc" appended.
            if (defaultName == null && entry.key.equals("DEFAULT")) {
                defaultName = entry.value;
            } else {
                entries.addElement(entry);
            }
        }
        parser.close();
        charTables = new char[entries.size()][128];
        tableKeys = new String[entries.size()];
        tableFiles = new String[entries.size()];
        int index = 0;
        while (true) {
            if (index >= entries.size()) {
                break;
            }
            tableKeys[index] = ((IniEntry) entries.elementAt(index)).key;
            tableFiles[index] = ((IniEntry) entries.elementAt(index)).value;
            try {
                DataInputStream din = new DataInputStream(AppContext.midlet.getResourceStream("/enc/" + tableFiles[index] + ".enc"));
                int charIndex = 0;
                while (true) {
                    if (charIndex >= 128) {
                        break;
                    }
                    // readChar takes two bytes big-endian, so a table file holds 256 bytes. If a
                    // file fails to open or ends early, the error is reported, the unread slots
                    // stay zero and loading goes on.
                    charTables[index][charIndex] = din.readChar();
                    charIndex++;
                }
                din.close();
            } catch (Exception e) {
                AppContext.reportError(39, e);
            }
            index++;
        }
        if (defaultName != null) {
            // The default is looked up by file name, not key, and falls back to table 0 when no
            // file matches.
            defaultTable = indexOfTable(defaultName);
        }
    }

    public static byte[] encodeString(String text, int encoding) {
        if (encoding >= 0) {
            // One byte per char, so the result length equals text.length(), as encodedLength
            // assumes.
            byte[] bytes = new byte[text.length()];
            int i = 0;
            while (true) {
                if (i >= text.length()) {
                    break;
                }
                bytes[i] = (byte) encodeChar(text.charAt(i), encoding);
                i++;
            }
            return bytes;
        }
        if (encoding == -1) {
            try {
                return text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                AppContext.reportError(40, ex);
                return null;
            }
        }
        if (encoding == -2) {
            // Big-endian puts the high byte first: 'A' (0x0041) becomes 00 41 and 0x00E9 becomes
            // 00 E9. The -3 branch below swaps each pair, and unknown ids fall through to null.
            byte[] bytes = new byte[text.length() << 1];
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                bytes[i << 1] = (byte) (c >>> 8);
                bytes[(i << 1) + 1] = (byte) c;
            }
            return bytes;
        }
        if (encoding == -3) {
            byte[] bytes = new byte[text.length() << 1];
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                bytes[i << 1] = (byte) c;
                bytes[(i << 1) + 1] = (byte) (c >>> 8);
            }
            return bytes;
        }
        return null;
    }

    /**
     * Must agree with the size of encodeString's output; it returns -1, not null, for an unknown
     * id or a UTF-8 failure.
     */
    public static int encodedLength(String text, int encoding) {
        if (encoding >= 0) {
            return text.length();
        }
        if (encoding == -1) {
            try {
                return text.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException ex) {
                AppContext.reportError(41, ex);
                return -1;
            }
        }
        if (encoding == -2 || encoding == -3) {
            return text.length() << 1;
        }
        return -1;
    }

    public static String decodeString(byte[] bytes, int offset, int length, int encoding) {
        if (encoding >= 0) {
            String result = "";
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                result = result + decodeChar(bytes[offset + i], encoding);
                i++;
            }
            return result;
        }
        if (encoding == -1) {
            try {
                return new String(bytes, offset, length, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                AppContext.reportError(42, ex);
                return null;
            }
        }
        if (encoding == -2) {
            String result = "";
            // An odd trailing byte is dropped, so 5 bytes give 2 chars.
            if (length % 2 != 0) {
                length--;
            }
            for (int i = offset; i < offset + length; i += 2) {
                // Casting the signed byte to char sign-extends it, but the final char cast keeps
                // only 16 bits, so the high byte survives. Bytes C3 A9 give 0xFFC3 << 8 | 0xA9,
                // which truncates to 0xC3A9.
                result = result + (char) ((((char) bytes[i]) << 8) | (bytes[i + 1] & 0xff));
            }
            return result;
        }
        if (encoding == -3) {
            String result = "";
            if (length % 2 != 0) {
                length--;
            }
            for (int i = offset; i < offset + length; i += 2) {
                result = result + (char) ((((char) bytes[i + 1]) << 8) | (bytes[i] & 0xff));
            }
            return result;
        }
        return null;
    }

    public static char decodeChar(int value, int encoding) {
        // Accepts either a signed byte or an unsigned 0..255 value. Example: -23 becomes 233,
        // which is above 127 and maps to charTables[encoding][105].
        if (value < 0) {
            value += 256;
        }
        if (value < 128) {
            return (char) value;
        }
        return charTables[encoding][value - 128];
    }

    public static int encodeChar(char ch, int encoding) {
        if (ch < 128) {
            return ch;
        }
        // Linear search of the table; if a char appears twice the lower byte wins, so a match at
        // slot 5 gives 133.
        for (int i = 0; i < 128; i++) {
            if (ch == charTables[encoding][i]) {
                return i + 128;
            }
        }
        // characters missing from the table become a space
        return 32;
    }

    public static void transcode(InputStream in, OutputStream out, int fromEncoding, int toEncoding) throws IOException {
        // Only table-to-table conversion is done; a Unicode id on either side writes nothing. Each
        // byte read while available() reports more is decoded with the source table and re-encoded
        // with the target table.
        if (fromEncoding < 0 || toEncoding < 0) {
            return;
        }
        while (in.available() > 0) {
            out.write(encodeChar(decodeChar(in.read(), fromEncoding), toEncoding));
        }
    }

    /**
     * Matches file names (the ini values), not keys, and returns 0 rather than -1 when none
     * matches.
     */
    public static int indexOfTable(String file) {
        for (int i = 0; i < tableFiles.length; i++) {
            if (tableFiles[i].equals(file)) {
                return i;
            }
        }
        return 0;
    }
}
