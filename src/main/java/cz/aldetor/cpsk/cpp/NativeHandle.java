/*
 * A disposable object that wraps a native pointer held as a long.
 */
package cz.aldetor.cpsk.cpp;

import app.container.Disposable;

public interface NativeHandle extends Disposable {
    long getPointer();
}
