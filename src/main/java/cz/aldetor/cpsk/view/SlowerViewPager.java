package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose smooth page changes last the fixed time of FixedDurationScroller. The pager's
 * own scroller field is private, so it is replaced by reflection; if that fails, the pager keeps
 * its default scroller.
 */
public class SlowerViewPager extends ViewPager
{
	public SlowerViewPager(Context context)
	{
		super(context);
		setScroller(context);
	}

	public SlowerViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScroller(context);
	}

	private void setScroller(Context context)
	{
		try
		{
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(this, new FixedDurationScroller(context, new DecelerateInterpolator()));
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{
			// keeps the default scroller
		}
	}
}
