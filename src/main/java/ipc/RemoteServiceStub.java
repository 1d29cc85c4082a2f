/*
 * Binder base for RemoteService implementations, with a zero flags constant.
 */
package ipc;

import android.os.Binder;

public abstract class RemoteServiceStub extends Binder implements RemoteService {
    public static final int NO_FLAGS = 0;
}
