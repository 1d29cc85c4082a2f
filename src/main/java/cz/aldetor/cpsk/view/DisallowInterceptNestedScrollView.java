/*
 * Vertical NestedScrollView placed inside a RecyclerView that splits each gesture between itself
 * and that RecyclerView. On touch down it asks the RecyclerView not to intercept. On move it
 * classifies the drag by its distance from the down point, and for a clearly horizontal drag it
 * hands the gesture back and refuses its own touches until up or cancel. downX, downY,
 * admitHorizontal and horizontalDrag carry state between the events of one gesture and are reset
 * on down, up and cancel.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.log.CommonUtils;

public class DisallowInterceptNestedScrollView  extends NestedScrollView {
    public final int touchSlop;
    /**
     * A drag counts as horizontal only when dX exceeds twice dY, and by more than minDistance.
     */
    public final float slopRatio = 2f;
    public final int minDistance;
    public float downX;
    public float downY;

    public boolean admitHorizontal = false;
    public boolean horizontalDrag = false;

    public DisallowInterceptNestedScrollView(Context context) {
        this(context, null);
    }

    public DisallowInterceptNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisallowInterceptNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minDistance = touchSlop;
    }

    /**
     * Return false here as this doesn't need to support horizontal scroll.
     */
    @Override
    public final boolean canScrollHorizontally(int direction) {
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        ViewGroup scrollViewParent = null;

        // Look 3 levels above the parent for the RecyclerView.
        ViewParent temp = this.getParent();
        // Starts from the direct parent and climbs three more times, so only the fourth ancestor
        // is checked; a RecyclerView nearer than that is not found.
        for (int i = 0; i < 3 && temp != null; i++) {
            temp = temp.getParent();
        }

        if (temp instanceof RecyclerView) {
            scrollViewParent = (ViewGroup) temp;
        }

        // Without that RecyclerView, every intercepted event is reported and then handled as in a
        // plain NestedScrollView.
        if (scrollViewParent == null) {
            CommonUtils.reportError("DisallowInterceptNestedScrollView", "scrollingParent == null");
            return super.onInterceptTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Section for Parent swipe views
                downX = ev.getX();
                downY = ev.getY();
                admitHorizontal = horizontalDrag = false;
                // Claims the gesture at once so the RecyclerView cannot take it before the
                // direction is known.
                scrollViewParent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:   // fall through
            case MotionEvent.ACTION_CANCEL:
                admitHorizontal = horizontalDrag = false;
                scrollViewParent.requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // admitHorizontal is only ever set together with horizontalDrag, so once a drag is
                // horizontal the rest of the gesture returns false here.
                if (admitHorizontal) {
                    if (horizontalDrag || !super.onInterceptTouchEvent(ev)) {
                        return false; // super didn't want the event
                    } else {
                        return true; // super wanted the event
                    }
                }
                float dX = Math.abs(ev.getX() - downX);
                float dY = Math.abs(ev.getY() - downY);
                // Below touchSlop on both axes the direction is still undecided.
                if (dX < touchSlop && dY < touchSlop) {
                    return false; // not moving far enough, wait for next event
                }

                // With touchSlop 8, dX 30 and dY 10 gives 30 > 20 and 10 > 8, so the drag is
                // horizontal. dX 25 and dY 10 gives only 5, so it is handled as vertical and the
                // RecyclerView stays blocked.
                if (dX > (dY * slopRatio) && (dX - dY * slopRatio) > minDistance) {
                    admitHorizontal = true;
                    horizontalDrag = true;
                    // Releasing the block lets the RecyclerView intercept the following moves of
                    // this gesture.
                    scrollViewParent.requestDisallowInterceptTouchEvent(false);
                    return false;
                } else {
                    horizontalDrag = false;
                    scrollViewParent.requestDisallowInterceptTouchEvent(true);
                    return super.onInterceptTouchEvent(ev);
                }
        }

        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // While a horizontal drag is active, touches that reach this view are refused, so the
        // scroll view does not scroll along with it.
        if (horizontalDrag) return false;
        else return super.onTouchEvent(ev);
    }

}
