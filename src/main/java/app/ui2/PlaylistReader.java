/*
 * Reads a playlist file as UTF-8 one character at a time. It drops byte order marks and turns
 * backslashes into slashes. Each finished line that is not blank or a '#' comment is turned into a
 * path: absolute forms are stripped, bare names are prefixed with the list's folder, and the
 * result is collected.
 */
package app.ui2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Reads an .m3u playlist: one entry a line, '#' lines are comments.
 */
public final class PlaylistReader {

    // The entries as paths without "file:///"; relative ones are resolved against the list's folder.
    public static String[] read(String path) throws IOException {
        // The folder keeps its trailing slash. A path with no slash gives an empty folder, since
        // lastIndexOf returns -1 and -1 + 1 is 0.
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        Vector entries = new Vector();
        InputConnection file = (InputConnection) Connector.open("file:///" + path, Connector.READ);
        Reader in = null;
        StringBuffer line = new StringBuffer();
        try {
            in = new InputStreamReader(file.openInputStream(), "UTF-8");
            int c;
            // The do-while runs one last time when read returns -1, so a final line without a
            // newline is kept. A CR LF pair yields an empty line, which is skipped.
            do {
                c = in.read();
                if (c >= 0 && c != '\n' && c != '\r') {
                    if (c != 0xFEFF) {
                        line.append(c == '\\' ? '/' : (char) c);
                    }
                    continue;
                }
                String entry = line.toString().trim();
                line.setLength(0);
                if (entry.length() == 0 || entry.charAt(0) == '#') {
                    continue;
                }
                if (entry.startsWith("file:///")) {
                    entry = entry.substring(8);
                } else if (entry.charAt(0) == '/') {
                    entry = entry.substring(1);
                } else if (entry.indexOf(':') < 0) {
                    entry = folder + entry;
                }
                entries.addElement(entry);
            } while (c >= 0);
        } finally {
            // in is still null if opening the stream or the reader failed. The connection is
            // closed in every case.
            if (in != null) {
                in.close();
            }
            file.close();
        }
        String[] list = new String[entries.size()];
        entries.copyInto(list);
        return list;
    }
}
