/*
 * Decides, for a view group that can report whether it scrolls, whether to intercept a touch
 * stream. A DOWN claims the gesture only when checkScrollable is set and canScroll returns true,
 * and it remembers the pointer and its y. A later MOVE whose y lies below that start returns
 * false, so the children get the drag. Every other path returns true while the helper is enabled.
 */
package cz.aldetor.cpsk.lib.view;

import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;

final public class TouchInterceptHelper {
    public final ViewGroup viewGroup;

    /**
     * The argument must also be a ViewGroup, since it is cast to one here and cast back to
     * ScrollChecker on DOWN.
     */
    public TouchInterceptHelper(ScrollChecker _viewGroup) {
        this.viewGroup = (ViewGroup) _viewGroup;
    }

    /**
     * When false, onInterceptTouchEvent returns false for every event.
     */
    public boolean enabled = true;
    public boolean checkScrollable = false;
    public boolean dragging = false;
    public int activePointerId = -1;
    public float downY;

    /**
     * Please read documentation to {@link android.view.ViewGroup#onInterceptTouchEvent(MotionEvent)}
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled)
            return false;


        int pointerIndex;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* Release the drag */
                dragging = false;
                break;

            case MotionEvent.ACTION_DOWN:
                if (checkScrollable && ((ScrollChecker)viewGroup).canScroll()) {
                    dragging = true;
                    // ACTION_DOWN carries no pointer index bits, so this yields 0, the first
                    // pointer.
                    activePointerId = ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK;
                    downY = MotionEventCompat.getY(ev, activePointerId);;
                } else {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                        // Find the index of the active pointer and fetch its position
                        pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);

                        // The tracked pointer is gone, so the id is cleared and later moves skip
                        // the y check.
                        if (pointerIndex == -1) {
                            activePointerId = MotionEvent.INVALID_POINTER_ID;
                        }

                        // Example: with downY 100 and a current y of 140 the finger moved down, so
                        // the event is left to the children.
                        if ((pointerIndex >= 0) &&(MotionEventCompat.getY(ev, pointerIndex) > downY))
                            return false;
                    }
                }
                break;
            }
        }

        return true;
    }
}
