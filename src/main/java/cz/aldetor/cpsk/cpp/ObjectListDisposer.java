/*
 * Releases a native object list, given its pointer, through the object list wrapper.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.wrp.WrpAcMapAlg;

public final class ObjectListDisposer implements PointerReleaser {
    @Override
    public final void release(long objectPtr) {
        WrpAcMapAlg.WrpObjectList.dispose(objectPtr);
    }
}
