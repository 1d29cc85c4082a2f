/*
 * Strategy that frees a native object given its raw pointer.
 */
package cz.aldetor.cpsk.cpp;

public interface PointerReleaser {
    void release(long dataPtr);
}
