package app.connect;

import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;

/**
 * A Runnable posted to run after the next layout. kind picks the action and target is cast to the
 * type that action expects: 1 and 10 scroll a param form (FdParamFragment, FjParamFragment) to
 * value; 9 checks again the bottom-navigation item of MainActivity's current tab once a hint has
 * gone (value is the hint's flag).
 */
public final class DelayedTabSelect implements Runnable
{
	public final Object target;
	public final int value;
	public final int kind;

	public DelayedTabSelect(Object target, int value, int kind)
	{
		this.target = target;
		this.value = value;
		this.kind = kind;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 1:
			{
				FdParamFragment fragment = (FdParamFragment) target;
				if (fragment.scrollView != null)
					fragment.scrollView.scrollTo(0, value);
				return;
			}
			case 9:
			{
				MainActivity activity = (MainActivity) target;
				if (!activity.isFinishing() && activity.bottomNav != null && activity.navigator != null)
				{
					int tab = activity.navigator.currentTab;
					if (tab >= 0 && tab < activity.bottomNav.getMenu().size())
						activity.bottomNav.getMenu().getItem(tab).setChecked(true);
				}
				return;
			}
			default:
			{
				FjParamFragment fragment = (FjParamFragment) target;
				if (fragment.scrollView != null)
					fragment.scrollView.scrollTo(0, value);
			}
		}
	}
}
