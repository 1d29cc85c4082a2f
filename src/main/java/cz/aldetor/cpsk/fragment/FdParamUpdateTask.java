/*
 * When the action arrives, hides the fragment's ad view if canNotify returns false for the hosting
 * activity. Nothing happens when adView is null or notifying is allowed.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import app.favorites.ActionIntentHandler;
import cz.aldetor.cpsk.activity.base.BaseActivity;

public final class FdParamUpdateTask extends ActionIntentHandler {
    public final FdParamFragment fragment;

    public FdParamUpdateTask(FdParamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActionReceived() {
        if(!fragment.session.getSettings().canNotify((BaseActivity)fragment.getActivity()) && fragment.adView != null)
            fragment.adView.setVisibility(View.GONE);
    }
}
