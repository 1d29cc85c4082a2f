/*
 * Callback that, when zaa is invoked, empties the c reference of the owning AnimationEndHandler's
 * zap callback, calls its c method, and then closes a dialog that may still be on screen.
 */
package app.connect;

import anim.AnimationEndHandler;

import android.app.Dialog;

import com.google.android.gms.common.api.internal.zabw;
import com.google.android.gms.common.api.internal.zap;

public final class DialogDismissCallback extends zabw {
    public final Dialog dialog;
    public final AnimationEndHandler owner;

    public DialogDismissCallback(AnimationEndHandler animationEndHandler, Dialog dialog) {
        this.owner = animationEndHandler;
        this.dialog = dialog;
    }

    @Override // com.google.android.gms.common.api.internal.zabw
    public final void zaa() {
        zap lifecycleCallback = (zap) this.owner.apiCallback;
        lifecycleCallback.c.set(null);
        lifecycleCallback.c();
        Dialog dialog = this.dialog;
        // dismiss is called only while the dialog is still showing, so a dialog closed earlier is
        // left alone.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
