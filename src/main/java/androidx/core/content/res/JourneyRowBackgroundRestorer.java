package androidx.core.content.res;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;
import cz.aldetor.cpsk.fragment.FjResultFragment;

/**
 * The app's own delayed job (not a library class). Kind 2: after a journey row of the results
 * list was tinted with the click effect, gives the row at the visible index its list background
 * back.
 */
public final class JourneyRowBackgroundRestorer implements Runnable
{
	public final Object target;
	public final int index;
	public final int kind;

	public JourneyRowBackgroundRestorer(Object target, int index, int kind)
	{
		this.target = target;
		this.index = index;
		this.kind = kind;
	}

	@Override
	public void run()
	{
		FjResultFragment fragment = ((FjResultJourneyCallbacks) target).fragment;
		View row = fragment.journeyList == null ? null : fragment.journeyList.getChildAt(index);
		if (row != null && fragment.isAdded())
			row.setBackgroundColor(fragment.getResources().getColor(fragment.globalContext.isDaytime() ?
					R.color.background_color_light : R.color.background_color_dark));
	}
}
