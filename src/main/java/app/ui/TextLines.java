package app.ui;

import java.util.Vector;

/**
 * The lines the audio player shows for a file: its name without the extension, split at " - "
 * (as in "Artist - Title").
 */
final class TextLines {

    static String[] split(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        Vector lines = new Vector();
        int i;
        while ((i = name.indexOf(" - ")) >= 0) {
            lines.addElement(name.substring(0, i).trim());
            name = name.substring(i + 3);
        }
        lines.addElement(name.trim());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
