package unnamed;

import java.util.Vector;

/**
 * Ordered object list backed by a Vector: the hero's trail points (int[]),
 * the hero's shortcut bar and an enemy's Bubbles.
 */
final class TrailBuffer {

    private final Vector items = new Vector();

    public final void add(Object item) {
        items.addElement(item);
    }

    /**
     * Index must be in 0..size()-1, or Vector throws ArrayIndexOutOfBoundsException.
     */
    public final Object get(int index) {
        return items.elementAt(index);
    }

    /**
     * Vector throws NoSuchElementException when empty, so check size() first.
     */
    public final Object last() {
        return items.lastElement();
    }

    public final void put(int index, Object item) {
        items.setElementAt(item, index);
    }

    public final void remove(int index) {
        items.removeElementAt(index);
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final int size() {
        return items.size();
    }
}
