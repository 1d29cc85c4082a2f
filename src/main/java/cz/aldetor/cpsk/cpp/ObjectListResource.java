/*
 * Owning native resource whose disposal passes its pointer to the supplied PointerReleaser;
 * GetAcMapObjectsTask pairs it with ObjectListDisposer.
 */
package cz.aldetor.cpsk.cpp;

public final class ObjectListResource extends NativeResource {
    public final PointerReleaser disposer;

    public ObjectListResource(long pointer, PointerReleaser disposer) {
        super(0, true, pointer);
        this.disposer = disposer;
    }

    @Override
    public final void doDispose() {
        disposer.release(getPointer());
    }
}
