/*
 * On a session change, invalidates the main activity's options menu so it is rebuilt before it is
 * next shown.
 */
package cz.aldetor.cpsk.fragment;

import app.favorites.SessionChangeReceiver;

public final class FdResultOptionsMenuInvalidator extends SessionChangeReceiver {
    public final FdResultFragment fragment;

    public FdResultOptionsMenuInvalidator(FdResultFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onAction() {
        fragment.mainActivity.supportInvalidateOptionsMenu();
    }
}
