/*
 * Reads a language resource one character at a time into a new array of lines. The shared table is
 * replaced, and the language code recorded, only after the whole file has been read.
 */
package app.ui;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The string table: line i of /lang/CODE.txt (UTF-8) is label i.
 */
public final class Strings {

    public static final String appTitle = "ElneNor";
    public static final String[] languageNames = {"English"};
    public static final String[] languageCodes = {"en"};
    public static String currentLanguage;
    public static String[] text;

    public static void load(String code) throws Exception {
        InputStream in = AppContext.midlet.getResourceStream("/lang/" + code + ".txt");
        if (in == null) {
            throw new Exception("no language " + code);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } finally {
            reader.close();
        }
        // A last line without a closing newline is still kept; a file that ends in '\n' adds no
        // empty label.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        // If reading throws, the exception leaves before this line, so the previous table stays in
        // use.
        text = table;
        currentLanguage = code;
    }

    public static String getExitMessage() {
        // The table must hold at least 77 lines, and load must have run first.
        return text[76];
    }
}
