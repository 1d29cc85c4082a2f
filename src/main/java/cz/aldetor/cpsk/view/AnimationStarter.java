/*
 * Runnable that starts animations on a SwipeRefreshLayout, with the type given at construction
 * choosing the branch. Both branches set the layout's v flag and store paddingTop plus n into e.
 * They then restart the shared animation B on view b with duration j, interpolator w and listener
 * D. Any type other than 0 also, when field a is non-null, copies l into k and runs animation C on
 * the layout itself with listener E. SpinnerAnimation reads e and k as starting values, and
 * SwipeAnimationListener zeroes n or l when an animation ends, so these fields link the three
 * classes.
 */
package cz.aldetor.cpsk.view;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public final class AnimationStarter implements Runnable {
    /**
     * 0 selects the single-animation branch; every other value selects the branch that may also
     * animate the layout itself.
     */
    public final int type;
    public final SwipeRefreshLayout layout;

    public AnimationStarter (SwipeRefreshLayout layout, int type) {
        this.type = type;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch(this.type) {
            case 0:
                SwipeRefreshLayout swipeLayout = this.layout;
                swipeLayout.v = true;
                int offset = 0;
                offset = swipeLayout.n;
                // Example: a top padding of 8 and n of 40 give a target of 48, which is then
                // stored in e.
                int targetTop = swipeLayout.getPaddingTop() + offset;
                SwipeAnimationListener listener = swipeLayout.D;
                swipeLayout.e = targetTop;
                Animation animation = swipeLayout.B;
                // The animation object is reused between runs, so it is reset before its duration,
                // listener and interpolator are set and it is started again.
                animation.reset();
                animation.setDuration(swipeLayout.j);
                animation.setAnimationListener(listener);
                animation.setInterpolator(swipeLayout.w);
                swipeLayout.b.startAnimation(animation);
                break;

            default:
                SwipeRefreshLayout refreshLayout = null;
                DecelerateInterpolator interpolator = null;
                int duration = 0;
                android.view.animation.Animation layoutAnimation = null;
                refreshLayout = this.layout;
                // Interpolator and duration are read once, so both animations in this branch run
                // with the same timing.
                interpolator = refreshLayout.w;
                duration = refreshLayout.j;
                layoutAnimation = refreshLayout.C;
                refreshLayout.v = true;
                // When a is null only the view animation below runs; otherwise k takes l's value
                // before C starts, and SpinnerAnimation's non-zero type reads k as its starting
                // value.
                if (refreshLayout.a != null) {
                    refreshLayout.k = refreshLayout.l;
                    layoutAnimation.setDuration(duration);
                    android.view.animation.Animation.AnimationListener layoutListener = null;
                    layoutListener = refreshLayout.E;
                    layoutAnimation.setAnimationListener(layoutListener);
                    layoutAnimation.reset();
                    layoutAnimation.setInterpolator(interpolator);
                    refreshLayout.startAnimation(layoutAnimation);
                }
                int currentOffset = 0;
                currentOffset = refreshLayout.n;
                int newTop = refreshLayout.getPaddingTop() + currentOffset;
                SwipeAnimationListener circleListener = null;
                circleListener = refreshLayout.D;
                refreshLayout.e = newTop;
                android.view.animation.Animation circleAnimation = null;
                circleAnimation = refreshLayout.B;
                circleAnimation.reset();
                circleAnimation.setDuration(duration);
                circleAnimation.setAnimationListener(circleListener);
                circleAnimation.setInterpolator(interpolator);
                android.view.View circleView = null;
                circleView = refreshLayout.b;
                circleView.startAnimation(circleAnimation);
                return;
        }
    }

}
