/*
 * Scroll view that intercepts touches only when its superclass and a gesture detector both accept
 * the event.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cz.aldetor.cpsk.lib.view.CustomScrollView;

public class OrderingScrollView extends CustomScrollView {

	public final GestureDetector gestureDetector;

	public OrderingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new VerticalScrollDetector());
		setFadingEdgeLength(0);
	}

	/**
	 * && short-circuits, so the detector only sees events the superclass would intercept.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// intercept only when the gesture detector also accepts the event
		return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}
}
