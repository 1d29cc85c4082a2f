package cz.aldetor.cpsk.fragment;

import android.view.View;

import app.favorites.ActionIntentHandler;
import cz.aldetor.cpsk.activity.base.BaseActivity;

// shows or hides the ad view depending on the settings
public final class FjParamVisibilityUpdater extends ActionIntentHandler {
    public final FjParamFragment fragment;

    public FjParamVisibilityUpdater(FjParamFragment fragment) {
        this.fragment = fragment;
    }//public FjParamVisibilityUpdater

    /**
     * Reapplied on each received action, so visibility follows the current setting. A null adView
     * is left untouched in both branches.
     */
    @Override
    public final void onActionReceived() {
        if (!fragment.appContext.getSettings().canNotify(((BaseActivity) fragment.getActivity()))) {
            if (fragment.adView != null)
                fragment.adView.setVisibility(View.GONE);
        } else {
            if (fragment.adView != null)
                fragment.adView.setVisibility(View.VISIBLE);
        }
    }//public final void onActionReceived
}//class FjParamVisibilityUpdater
