/**
 * Holds a list of labelled entries, each with an enabled flag, plus a selected position and a
 * kind, and links to neighbouring lists through next and previous. The labels array sets the entry
 * count, and the constructor sizes the enabled array from it with every entry enabled. The find
 * and count methods skip disabled entries, so an ordinal among enabled entries can be mapped to a
 * real index.
 */
public class ChoiceList {
    public ChoiceList next;
    public ChoiceList previous;
    public String[] items;
    public String[] labels;
    public boolean[] enabled;
    public int selected;
    public int kind;

    public ChoiceList(String[] items, String[] labels, int kind) {
        this.items = items;
        this.labels = labels;
        this.kind = kind;
        enabled = new boolean[this.labels.length];
        for (int index = 0; index < enabled.length; index++) {
            enabled[index] = true;
        }
    }

    public final int size() {
        return labels.length;
    }

    /**
     * Writes at the current selected index, so selected must lie within the labels range.
     */
    public final void setSelectedLabel(String text) {
        labels[selected] = text;
    }

    public final void setLabel(String label, int index) {
        labels[index] = label;
    }

    public final void setEnabled(int index, boolean state) {
        enabled[index] = state;
    }

    public final int findEnabled(int target) {
        return findEnabledFrom(target, 0);
    }

    /**
     * Counts enabled entries from start, zero-based, and returns the index of the target-th one.
     * The counter only advances on enabled entries because && short-circuits. For example, with
     * enabled {true,false,true}, start 0 and target 1, the result is index 2. Returns -1 when too
     * few enabled entries remain.
     */
    public final int findEnabledFrom(int target, int start) {
        int counter = 0;
        for (int index = start; index < labels.length; index++) {
            if (enabled[index] && counter++ == target) {
                return index;
            }
        }
        return -1;
    }

    public final int countEnabled() {
        int count = 0;
        int index = 0;

        for (; index < labels.length; index++) {
            if (enabled[index]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans backward, so the highest enabled index is found first. Returns -1 when nothing is
     * enabled or the list is empty.
     */
    public final int lastEnabled() {
        int index = enabled.length - 1;
        while (index >= 0) {
            if (enabled[index]) {
                return index;
            }
            --index;
        }
        return -1;
    }
}
