/*
 * Turns short, fast flings on the ticket detail into page turns: vertical flings step the detail
 * view's image flipper back or forward with matching slide animations. Flings travelling more than
 * 400 pixels on either axis are rejected with false.
 */
package ticket.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.adapter.TaggedDelegate;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;

/**
 * Listener for gestures on ticket detail
 */
public final class TicketGestureListener extends GestureDetector.SimpleOnGestureListener
{
	/**
	 * Its target is cast to DukTicketDetailView, so any other non-null type throws
	 * ClassCastException.
	 */
	public TaggedDelegate callback;

	@Override
	public final boolean onFling(MotionEvent motionEventEvent1, MotionEvent motionEventEvent2, float velocityX, float velocityY)
	{
		float motionRangeX = Math.abs(motionEventEvent1.getX() - motionEventEvent2.getX());
		float motionRangeY = Math.abs(motionEventEvent1.getY() - motionEventEvent2.getY());

		if (motionRangeX > 400 || motionRangeY > 400) // too long movement
			return false;

		// The horizontal test comes first, so the vertical branch is reached only when it fails.
		if (Math.abs(velocityX) > 100 && motionRangeX > 100)
		{
			if (motionEventEvent1.getX() > motionEventEvent2.getX())
			{
				if (callback != null)
					return true;
			}
			else
			{
				if (callback != null)
					return true;
			}
		}
		else if (Math.abs(velocityY) > 100 && motionRangeY > 100)
		{
			// Start Y greater than end Y means the finger moved up, which shows the previous
			// image.
			if (motionEventEvent1.getY() > motionEventEvent2.getY())
			{
				if (callback != null)
				{
					DukTicketDetailView detailView = (DukTicketDetailView) callback.target;
					detailView.setFlipperAnimations(R.anim.anim_slide_in_up, R.anim.anim_slide_out_up);
					detailView.imageFlipper.showPrevious();
					return true;
				}
			}
			else
			{
				if (callback != null)
				{
					DukTicketDetailView detailView = (DukTicketDetailView) callback.target;
					detailView.setFlipperAnimations(R.anim.anim_slide_in_down, R.anim.anim_slide_out_down);
					detailView.imageFlipper.showNext();
					return true;
				}
			}
		}
		// Reached when no branch consumed the fling, including when callback is null.
		return super.onFling(motionEventEvent1, motionEventEvent2, velocityX, velocityY);
	}
}
