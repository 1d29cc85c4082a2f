package com.bumptech.glide;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.ui.ReviewFlowListener;

/**
 * The app's own helper for the in-app review (the name is the app's, not the image library's).
 */
public final class InAppReview
{
	/**
	 * Asks Play for the in-app review after a user action (tag the screen, source the action);
	 * ReviewFlowListener shows it when the activity can still host it. Without an activity
	 * nothing is asked.
	 */
	public static void w(Activity activity, String tag, String source)
	{
		if (activity == null)
		{
			return;
		}
		ReviewManager manager = ReviewManagerFactory.create(activity);
		manager.requestReviewFlow().addOnCompleteListener(new ReviewFlowListener(activity, manager, tag, source));
	}
}
