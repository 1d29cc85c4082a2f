/*
 * On each global layout of the journey map, clears the waiting flag, pads the map's bottom by the
 * card height while a marker is selected, and runs any queued layout action.
 */
package cz.aldetor.cpsk.activity;

import android.view.ViewTreeObserver;

public final class JourneyMapLayoutListener2 implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final JourneyMapActivity activity;

	public JourneyMapLayoutListener2(JourneyMapActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout()
	{
		activity.waitingForLayout = false;

		if (activity.selectedMarkerId != null)
		{
			// Keep the bottom panel from covering the map content
			activity.googleMap.setPadding(0, 0, 0, activity.bottomCard.getHeight());
		}

		if (activity.pendingLayoutAction != null)
		{
			activity.pendingLayoutAction.onGlobalLayout();
			// Cleared after running, so a queued action fires only on the first layout after it
			// was set.
			activity.pendingLayoutAction = null;
		}
	}
}
