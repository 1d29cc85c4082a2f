package cz.aldetor.cpsk.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Every scroll started through either overload lasts 500 ms. Flings keep their own duration.
 */
public final class FixedDurationScroller extends Scroller 
{
	public FixedDurationScroller(Context context, Interpolator interpolator) 
	{
		super(context, interpolator);
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) 
	{
		// Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, 500);
    }

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		// Ignore default duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, 500);
	}
}
