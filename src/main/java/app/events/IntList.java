/*
 * A growable list of ints that appends into an array, enlarged by 4096 slots whenever it is full;
 * indexOf returns the first position holding a value, or -1.
 */
package app.events;

public final class IntList {

    private int[] items = new int[0];
    private int count = 0;

    public final void add(int value) {
        if (count >= items.length) {
            try {
                int[] expanded = new int[items.length + 4096];
                System.arraycopy(items, 0, expanded, 0, items.length);
                items = expanded;
            } catch (OutOfMemoryError e) {
                return;
            }
        }
        items[count++] = value;
    }

    public final int get(int index) {
        return items[index];
    }

    public final int indexOf(int target) {
        int i = 0;
        while (i < count && items[i] != target) {
            i++;
        }
        if (i >= count) {
            return -1;
        }
        return i;
    }

    public final int size() {
        return count;
    }
}
