/*
 * Reports a scroll as handled only when its vertical distance times 1.5 exceeds the horizontal
 * one, e.g. dy 10 and dx 14 passes since 15 > 14.
 */
package cz.aldetor.cpsk.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return Math.abs(distanceY) * 1.5f > Math.abs(distanceX);
    }
}
