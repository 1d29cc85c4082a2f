/*
 * Animation whose per-frame step depends on the type given at construction and acts on a
 * SwipeRefreshLayout. Type 0 moves view b from position e toward c as the interpolated time grows,
 * never letting its top go negative. It passes the needed offset to SwipeRefreshLayout.a. Any
 * other type computes a value from k through a1.k.a, stores it as the scale of field a and
 * requests a redraw. AnimationStarter writes e and k before starting animations.
 */
package cz.aldetor.cpsk.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

public final class SpinnerAnimation extends Animation {
    public final int type;
    public final SwipeRefreshLayout layout;

    public SpinnerAnimation (SwipeRefreshLayout layout, int type) {
        super();
        this.type = type;
        this.layout = layout;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation) {
        switch(this.type) {
            case 0:
                SwipeRefreshLayout swipeLayout = this.layout;
                int targetTop = 0;
                targetTop = swipeLayout.e;
                int endTop = 0;
                endTop = swipeLayout.c;
                if (targetTop == endTop) {
                    targetTop = 0;
                } else {
                    int startValue = 0;
                    startValue = swipeLayout.e;
                    int endValue = 0;
                    endValue = swipeLayout.c;
                    int distance = endValue - swipeLayout.e;
                    int step = (int) (distance * interpolatedTime);
                    // Example: e 100, c 40 and time 0.5 give distance -60, step -30 and a target
                    // top of 70.
                    targetTop = startValue + step;
                }
                android.view.View circle = null;
                circle = swipeLayout.b;
                int circleTop = 0;
                circleTop = circle.getTop();
                // The offset is relative to the view's current top, so adding it to that top lands
                // exactly on the target.
                int offset = targetTop - circleTop;
                android.view.View circleView = null;
                circleView = swipeLayout.b;
                int currentTop = 0;
                currentTop = circleView.getTop();
                int newTop = currentTop + offset;
                int clampedOffset = 0;
                // Example: current top 10 and target -5 give a clamped offset of -10, stopping the
                // view at top 0.
                if (newTop < 0) {
                    // never move the view above the top edge
                    clampedOffset = 0 - currentTop;

                } else {
                    clampedOffset = offset;
                }
                int finalOffset = clampedOffset;
                SwipeRefreshLayout.a(swipeLayout, finalOffset);
                break;

            default:
                SwipeRefreshLayout refreshLayout = this.layout;

                float startScale = 0f;
                startScale = refreshLayout.k;
                float scale = a1.k.a(0f, startScale, interpolatedTime, startScale);
                refreshLayout.a.scale = scale;
                // startTime is zeroed and the parent is invalidated on the next animation frame so
                // the new scale gets drawn.
                refreshLayout.a.startTime = 0;
                ViewCompat.postInvalidateOnAnimation(refreshLayout.a.parent);
                return;

        }
    }

}
