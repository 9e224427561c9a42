package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * The ten colours of the screens: a built-in palette, the custom colours
 * (ColorSchemeForm) or a scheme file ("MCS", written by SaveSchemeForm).
 */
public final class Palette {

    /**
     * The ten slots form one record: select, read, write and the scheme file all use this order,
     * so reordering them breaks saved settings and existing scheme files.
     */
    public static int fore, fore1Color, fore2Color, borderColor, disabledColor,
                      back1, back2, selFore, selBack1, selBack2;

    public static final String[] names = {"Blue", "Graphite", "Paper", "Forest"};

    // One row per built-in palette, the slots in the order above.
    private static final int[][] palettes = {
        {0xFFFFFF, 0xFFE080, 0x80FF80, 0x80A0FF, 0x8080A0, 0x2040A0, 0x000830, 0x000000, 0xFFFFFF, 0x80C0FF},
        {0xE0E0E0, 0xFFC040, 0x60E0FF, 0x909090, 0x707070, 0x404040, 0x101010, 0xFFFFFF, 0x6080C0, 0x203060},
        {0x000000, 0x806000, 0xC00000, 0x606060, 0xA0A0A0, 0xFFFFFF, 0xD8D8D0, 0xFFFFFF, 0x4060C0, 0x102060},
        {0xF0FFF0, 0xFFFF80, 0xFF9060, 0x80C080, 0x608060, 0x206020, 0x002000, 0x002000, 0xE0FFC0, 0x80D060}
    };

    static {
        try {
            // Sets the colours from the first built-in palette before any screen draws.
            select(0);
        } catch (Exception e) {
        }
    }

    public static void select(int index) throws Exception {
        // The index must be below names.length. A bad index throws here, before any slot is
        // changed.
        int[] c = palettes[index];
        fore = c[0];
        fore1Color = c[1];
        fore2Color = c[2];
        borderColor = c[3];
        disabledColor = c[4];
        back1 = c[5];
        back2 = c[6];
        selFore = c[7];
        selBack1 = c[8];
        selBack2 = c[9];
    }

    // Reads the ten colours; the settings keep the custom colours this way too.
    static void read(DataInputStream in) throws IOException {
        // Must match write and the colours written by SaveSchemeForm, field for field.
        fore = in.readInt();
        fore1Color = in.readInt();
        fore2Color = in.readInt();
        borderColor = in.readInt();
        disabledColor = in.readInt();
        back1 = in.readInt();
        back2 = in.readInt();
        selFore = in.readInt();
        selBack1 = in.readInt();
        selBack2 = in.readInt();
    }

    static void write(DataOutputStream out) throws IOException {
        out.writeInt(fore);
        out.writeInt(fore1Color);
        out.writeInt(fore2Color);
        out.writeInt(borderColor);
        out.writeInt(disabledColor);
        out.writeInt(back1);
        out.writeInt(back2);
        out.writeInt(selFore);
        out.writeInt(selBack1);
        out.writeInt(selBack2);
    }

    /**
     * Applies a scheme file: "MCS", ten colours, a count and that many entries:
     * 1 = an embedded file (int length, bytes), the splash image;
     * 2 = simple graphics on/off; 4 = outlined selection on/off.
     */
    public static void load(String path) throws Exception {
        DataInputStream in = new DataInputStream(Connector.openInputStream("file:///" + path));
        try {
            // A file with the wrong header throws before any colour is changed.
            if (in.readByte() != 'M' || in.readByte() != 'C' || in.readByte() != 'S') {
                throw new IOException("not a colour scheme: " + path);
            }
            read(in);
            // Entries take effect as they are read. An unknown type throws only after the colours
            // and earlier entries have been applied.
            for (int n = in.readShort(); n > 0; --n) {
                int type = in.readByte();
                if (type == 1) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    UiStyle.splashImage = Image.createImage(data, 0, data.length);
                } else if (type == 2) {
                    Config.simpleMode = in.readBoolean();
                } else if (type == 4) {
                    Config.outlineSelection = in.readBoolean();
                } else {
                    throw new IOException("bad scheme entry " + type);
                }
            }
        } finally {
            // Closed on every path, including a refused header or entry.
            in.close();
        }
    }
}
