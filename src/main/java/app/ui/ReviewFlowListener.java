/*
 * Handles completion of a review-info request. When the request succeeds and the activity is still
 * alive, it launches the in-app review flow and logs an analytics action with the tag and source.
 * A failed request is reported as an error instead.
 */
package app.ui;

import android.app.Activity;

import app.container.BaseTaskHost;

import app.log.CommonUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import cz.aldetor.cpsk.common.AppSession;

public final class ReviewFlowListener implements OnCompleteListener {
    public final Activity activity;
    public final ReviewManager reviewManager;
    public final String tag;
    public final String source;

    public ReviewFlowListener(Activity activity, ReviewManager reviewManager,
                       String tag, String source) {
        this.activity = activity;
        this.reviewManager = reviewManager;
        this.tag = tag;
        this.source = source;
    }

    @Override
    public final void onComplete(Task task) {
        // Nothing happens once the activity is finishing or destroyed, because the review flow is
        // launched on this activity.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                reviewManager.launchReviewFlow(activity, reviewInfo);
                int sdkDependentMode = AppSession.OFFLINE_FEATURES_MODE;
                // Logged as soon as the flow has been started, without waiting for the user to
                // finish it.
                BaseTaskHost.instance.analyticsTracker.logAction(tag, "AppReview", "OnAppState", source);
            } else {
                CommonUtils.reportErrorWithCause("e", "requestReviewFlow failed",
                        task.getException());
            }
        }
    }
}
