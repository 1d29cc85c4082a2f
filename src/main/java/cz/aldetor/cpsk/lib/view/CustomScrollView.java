/*
 * Forwards each scroll change to a PositionListener, and can ignore touch entirely so that the
 * view neither scrolls nor takes touches from its children.
 */
package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener its vertical scroll, and whose scrolling by touch can be
 * switched off (while a row of its content is dragged).
 */
public class CustomScrollView extends ScrollView
{
	/**
	 * Given the new and the old vertical scroll offset; horizontal offsets are not passed on.
	 */
	private PositionListener onScrollChangedListener;
	private boolean scrollingEnabled = true;

	public CustomScrollView(Context context)
	{
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(PositionListener listener)
	{
		this.onScrollChangedListener = listener;
	}

	public void setScrollingEnabled(boolean enabled)
	{
		this.scrollingEnabled = enabled;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null)
		{
			// Runs for every scroll change, including ones made in code such as scrollTo.
			onScrollChangedListener.onPositionChanged(t, oldt);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When disabled, super is not called, so the view never starts a drag and its children
		// keep all touches.
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning false when disabled also keeps any drag or fling from being handled here.
		return scrollingEnabled && super.onTouchEvent(ev);
	}
}
