package cz.aldetor.cpsk.cpp;

/**
 * Wraps a native pointer; dispose frees it at most once, and only when mustDispose is set.
 */
public abstract class NativeResource implements NativeHandle {
    private w5.h_2 dependantObjects;
    private long pointer;
    private boolean mustDispose;

    public NativeResource(long pointer, boolean mustDispose) {
        this.pointer = pointer;
        this.mustDispose = mustDispose;
    }

    @Override
    public void dispose() {
        if (pointer != 0L) {
            if (mustDispose) {
                w5.h_2 dependantObjects = this.dependantObjects;
                if (dependantObjects != null) {
                    // Dependants are disposed before this object's own pointer.
                    w5.d iterator = dependantObjects.listIterator(0);
                    while (iterator.hasNext()) {
                        ((NativeHandle) iterator.next()).dispose();
                    }
                    this.dependantObjects = null;
                }
                doDispose();
                // Clearing pointer and flag turns later dispose calls into no-ops; getPointer then
                // returns 0.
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
