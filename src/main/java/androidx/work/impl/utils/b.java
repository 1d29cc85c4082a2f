/*
 * Binds a WorkManagerImpl and a string to one of two CancelWorkRunnable calls, which invoke()
 * runs. The constructor's argument order picks the call: (manager, string) sets a to 0 and runs h,
 * while (string, manager) sets a to 1 and runs a.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkManagerImpl;

import f9.a_2;

public final class b implements a_2 {
    // Selects which cancel operation invoke() runs.
    public final int a;
    public final WorkManagerImpl c;
    public final String b;

    public b(WorkManagerImpl workManagerImpl, String str) {
        a = 0;
        this.c = workManagerImpl;
        this.b = str;
    }

    @Override // f9.a_2
    public final Object invoke() {
        switch (a) {
            case 0:
                return CancelWorkRunnable.h(c, b);
            default:
                return CancelWorkRunnable.a(c, b);
        }
    }

    public b(String str, WorkManagerImpl workManagerImpl) {
        a = 1;
        b = str;
        c = workManagerImpl;
    }
}
