/*
 * A stack of ints whose array starts empty and grows by 4096 slots whenever it is full.
 */
package app.ui2;

import java.util.EmptyStackException;

public final class IntStack {

    private int[] items = new int[0];
    private int count = 0;

    // Throws InternalException when the stack cannot grow any more.
    public final void push(int value) {
        if (count >= items.length) {
            try {
                int[] expanded = new int[items.length + 4096];
                System.arraycopy(items, 0, expanded, 0, items.length);
                items = expanded;
            } catch (OutOfMemoryError e) {
                // When memory runs out, the stack and its count stay unchanged.
                throw new InternalException();
            }
        }
        items[count++] = value;
    }

    public final int pop() {
        if (count == 0) {
            throw new EmptyStackException();
        }
        return items[--count];
    }

    public final void clear() {
        // The array is kept, so later pushes need no reallocation.
        count = 0;
    }
}
