package cz.aldetor.cpsk.activity;

import java.util.ArrayList;

/**
 * Extension of array list which is bounded on specified size. If this size is reached and new
 * object is added, the first object from queue is removed.
 * Used in purpose of selected/deselected places memory.
 */
public final class BoundedList<E> extends ArrayList<E> {
    /**
     * With capacity 2, adding a, b, c leaves [b, c]. With capacity 0, every added item is removed
     * at once.
     */
    public final int capacity;

    public BoundedList(int size) {
        this.capacity = size;
    }

    @Override
    public final boolean add(E object) {
        boolean r = super.add(object);
        if (size() > capacity) {
            remove(0);
        }

        return r;
    }
}
