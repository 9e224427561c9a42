/*
 * Measures text in pixels for a given Font, caching each char's width so the font is queried once
 * per char. getInstance keeps one cache per equal Font in a static registry that only grows.
 * charWidth fills lazily allocated 256-entry pages, stringWidth sums it, and wrapText uses it to
 * split text into lines no wider than a view.
 */
package app.events;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class FontWidthCache {

    /**
     * Parallel lists: the instance at index i belongs to the font at index i, and lookup is a
     * linear equals scan.
     */
    private static Vector instances = new Vector();
    private static Vector fonts = new Vector();

    public static FontWidthCache getInstance(Font font) {
        int n = instances.size();
        FontWidthCache cache;
        for (int i = 0; i < n; i++) {
            if (fonts.elementAt(i).equals(font)) {
                return (FontWidthCache) instances.elementAt(i);
            }
        }
        fonts.addElement(font);
        instances.addElement(cache = new FontWidthCache(font));
        return cache;
    }
    private Font font;
    /**
     * widthTable[c >> 8][c & 255], -1 indicates empty pos
     */
    private byte[][] widthTable;
    /**
     * Scratch fields that charWidth overwrites on every call.
     */
    private int hi;
    private int lo;

    private FontWidthCache(Font font) {
        this.font = font;
        widthTable = new byte[256][];
        for (int i = 0; i < 256; i++) {
            widthTable[i] = null;
        }
    }

    public final int charWidth(char c) {
        // The high byte picks a page and the low byte a slot, so 0x4E2D uses page 0x4E, slot 0x2D.
        hi = (c >> 8) & 0xFF;
        lo = c & 0xFF;
        if (widthTable[hi] == null) {
            widthTable[hi] = new byte[256];
            for (int i = 0; i < 256; i++) {
                widthTable[hi][i] = -1;
            }
        }
        if (widthTable[hi][lo] == -1) {
            widthTable[hi][lo] = (byte) font.charWidth(c);
        }
        // The width is read back with & 0xFF, giving 0–255; a stored width of 255 equals the -1
        // marker, so it is measured again on each call.
        return widthTable[hi][lo] & 0xFF;
    }

    public final int stringWidth(String s) {
        int n = s.length();
        int w = 0;
        for (int i = 0; i < n; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public final String[] wrapText(String s0, int viewWidth) {
        char c = 0;

        Vector lines = new Vector();

        int lineBegin = 0, lineEnd = 0;
        int wordBreakOffset;
        int coveredWidth;
        int n = s0.length();
        boolean isFilled;

        // Each pass emits one line starting at lineBegin. A '\n' ends the line and stays in it.
        while (lineEnd < n) {
            wordBreakOffset = -1;
            coveredWidth = 0;
            isFilled = true;
            // With viewWidth 0 this loop never runs, and the check below then gives each char its
            // own line.
            while (coveredWidth < viewWidth) {
                if (lineEnd >= n) {
                    isFilled = false;
                    break;
                }
                c = s0.charAt(lineEnd++);

                if (c == '\n') {
                    isFilled = false;
                    break;
                }
                coveredWidth += charWidth(c);

                // wordBreakOffset counts the chars read after the last space, or is -1 when there
                // was none.
                if (c == ' ') {
                    wordBreakOffset = 0;
                } else if (wordBreakOffset >= 0) {
                    wordBreakOffset++;
                }
            }
            // The line is cut just after the last space. For example, with 10-pixel chars, width
            // 30 and "ab cd", this gives "ab " then "cd".
            if (isFilled && wordBreakOffset >= 0) {
                int offset = 0;
                offset += wordBreakOffset;
                lineEnd -= offset;
            } else if (coveredWidth > viewWidth && c != ' ') {
                int offset = 0;
                offset++;
                lineEnd -= offset;
            }
            // This keeps the loop moving when one char is wider than the view.
            if (lineEnd == lineBegin) {
                lineEnd++;
            }
            lines.addElement(s0.substring(lineBegin, lineEnd));
            lineBegin = lineEnd;

        }

        if (lineBegin < lineEnd) {
            lines.addElement(s0.substring(lineBegin, lineEnd));
        }

        String l[] = new String[lines.size()];
        lines.copyInto(l);
        return l;
    }
}
