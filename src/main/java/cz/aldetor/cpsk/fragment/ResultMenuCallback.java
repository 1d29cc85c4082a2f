/*
 * On each settings change, asks the result fragment's activity to invalidate its options menu, so
 * the menu is prepared again the next time it is shown.
 */
package cz.aldetor.cpsk.fragment;

import app.favorites.SettingsChangeReceiver;

public final class ResultMenuCallback extends SettingsChangeReceiver {
    public final FjResultFragment fragment;

    public ResultMenuCallback(FjResultFragment fjResultFragment) {
        super();
        this.fragment = fjResultFragment;
    }

    @Override
    public final void onAction() {
        int i = FjResultFragment.ZERO_VALUE;
        fragment.activity.supportInvalidateOptionsMenu();
    }
}
