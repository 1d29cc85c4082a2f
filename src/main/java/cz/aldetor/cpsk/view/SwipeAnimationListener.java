/*
 * Animation listener that, when an animation ends, zeroes n on the layout for type 0 or l for any
 * other type; start and repeat events are ignored. AnimationStarter adds n into the target top and
 * copies l into k, so the next start after an end reads zero.
 */
package cz.aldetor.cpsk.view;

import android.view.animation.Animation;

public final class SwipeAnimationListener implements Animation.AnimationListener {
    public final int type;
    public final SwipeRefreshLayout layout;

    public SwipeAnimationListener (SwipeRefreshLayout layout, int type) {
        this.type = type;
        this.layout = layout;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        //nothing to do
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        switch(this.type) {
            case 0:
                SwipeRefreshLayout swipeLayout = null;
                swipeLayout = this.layout;

                swipeLayout.n = 0;
                break;



            default:
                SwipeRefreshLayout refreshLayout = null;
                refreshLayout = this.layout;

                refreshLayout.l = 0;
                break;
        }

    }

}
