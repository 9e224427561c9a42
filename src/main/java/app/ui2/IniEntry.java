package app.ui2;

import java.io.IOException;

import app.events.TextReader;

/**
 * One "key=value" line of a list such as /enc/enc.ini or /temp/template.ini.
 */
public final class IniEntry {

    public String key;
    public String value;

    // The next entry; lines without '=' are skipped; null at the end of the text.
    public static IniEntry read(TextReader reader) throws IOException {
        while (reader.remaining() > 0) {
            StringBuffer line = new StringBuffer();
            char c;
            while ((c = reader.nextChar()) != '\n' && c != '\uffff') {
                if (c != '\r') {
                    line.append(c);
                }
            }
            String text = line.toString();
            int split = text.indexOf('=');
            if (split > 0) {
                IniEntry entry = new IniEntry();
                entry.key = text.substring(0, split).trim();
                entry.value = text.substring(split + 1).trim();
                return entry;
            }
        }
        return null;
    }
}
