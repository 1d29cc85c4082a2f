/*
 * Base for Java objects that hold a native pointer. dispose frees the dependants first, then calls
 * the subclass's doDispose, and then clears the pointer so later calls do nothing.
 */
package cz.aldetor.cpsk.cpp;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

public abstract class NativeResource implements NativeHandle {
    private ImmutableList dependantObjects;
    private long pointer;
    private boolean mustDispose;

    /**
     * mustDispose false marks a pointer this object does not own: dispose then leaves it alone and
     * never calls doDispose.
     */
    public NativeResource(long pointer, boolean mustDispose) {
        this.pointer = pointer;
        this.mustDispose = mustDispose;
    }

    @Override
    public void dispose() {
        if (pointer != 0L) {
            if (mustDispose) {
                ImmutableList dependantObjects = this.dependantObjects;
                if (dependantObjects != null) {
                    UnmodifiableListIterator iterator = dependantObjects.listIterator(0);
                    while (iterator.hasNext()) {
                        ((NativeHandle) iterator.next()).dispose();
                    }
                    this.dependantObjects = null;
                }
                doDispose();
                // Zeroing the pointer and clearing mustDispose make a second dispose a no-op, so
                // doDispose runs at most once.
                this.pointer = 0L;
                this.mustDispose = false;
            }
        }
    }

    @Override
    public long getPointer() {
        return pointer;
    }

    public NativeResource(int ignored, boolean mustDispose, long pointer) {
        this(pointer, mustDispose);
        this.dependantObjects = null;
    }

    public abstract void doDispose();
}
