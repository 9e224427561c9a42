/*
 * Combines every int in a color array, in place, with a fixed operand using bitwise OR, XOR or
 * AND; load reads the setting and apply runs it.
 */
package app.draw.shape;

import java.io.DataInputStream;
import java.io.IOException;

public final class LogicFilter extends Filter {
    /**
     * 0 selects OR, 1 XOR and 2 AND; any other value makes apply leave the array unchanged.
     */
    private int operation = 0;
    private int operand = 0;

    static {
        String[] operationNames = {"OR", "XOR", "AND"};
    }

    public final void load(DataInputStream in) throws IOException {
        // The name string is read only to advance the stream.
        in.readUTF();
        disabled = in.readBoolean();
        operation = in.readUnsignedByte();
        operand = in.readInt();
    }

    /**
     * Only colors is changed. For example, XOR with operand 0x00FFFFFF turns 0xFF102030 into
     * 0xFFEFDFCF.
     */
    public final void apply(int[] colors, int[] output, int width, int height) {
        if (disabled) return;
        if (operation == 0) {
            for (int idx = 0; idx < colors.length; idx++)
                colors[idx] = colors[idx] | operand;
        } else if (operation == 1) {
            for (int idx = 0; idx < colors.length; idx++)
                colors[idx] = colors[idx] ^ operand;
        } else if (operation == 2) {
            for (int idx = 0; idx < colors.length; idx++)
                colors[idx] = colors[idx] & operand;
        }
    }
}
