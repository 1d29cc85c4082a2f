package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The app's pull-to-refresh layout: androidx's SwipeRefreshLayout that a screen may keep from
 * starting the pull (see OnCanStartAnimListener) and that reports the height its spinner takes.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout
{
	/**
	 * Asked when a pull begins; returning false lets the child keep the gesture.
	 */
	public interface OnCanStartAnimListener
	{
		boolean canStartAnim();
	}

	private OnCanStartAnimListener onCanStartAnimListener;

	public SwipeRefreshLayout(Context context)
	{
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnCanStartAnimListener(OnCanStartAnimListener listener)
	{
		this.onCanStartAnimListener = listener;
	}

	public void setOnCanStartAnimListener(ScrollChildCheck check)
	{
		this.onCanStartAnimListener = check::isReady;
	}

	/**
	 * Height of the spinner circle with its shadow, which is what the pull reveals at the top.
	 */
	public int getmProgressBarHeight()
	{
		return getProgressCircleDiameter();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (onCanStartAnimListener != null && !isRefreshing() && !onCanStartAnimListener.canStartAnim())
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
