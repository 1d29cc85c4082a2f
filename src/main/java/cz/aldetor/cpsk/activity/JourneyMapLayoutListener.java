/*
 * Reacts to a global layout pass of the journey map screen. Two action codes animate the
 * activity's bottom card into view and keep the animator in the activity's positionAnimator field.
 * Any other action only marks the layout as ready.
 */
package cz.aldetor.cpsk.activity;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.ads.internal.overlay.SlideEndListener;

/**
 * Actions 0 and 1 start the card one card-height below its place and slide it up to 0 over 250 ms.
 * They differ only in the number passed to SlideEndListener.
 */
public final class JourneyMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int action;
    public final JourneyMapActivity activity;

    public JourneyMapLayoutListener(JourneyMapActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        switch (action) {
            case 0:

                // The height is read inside the layout callback, after the card has been measured,
                // so the starting offset matches the card's real size.
                activity.bottomCard.setTranslationY(activity.bottomCard.getHeight());
                activity.positionAnimator = ObjectAnimator.ofFloat(activity.bottomCard,
                        View.TRANSLATION_Y, 0);
                // A new animator replaces whatever positionAnimator held before this pass.
                activity.positionAnimator.setDuration(250);
                activity.positionAnimator.addListener(new SlideEndListener(this,5));
                activity.positionAnimator.start();
                break;
            case 1:

                activity.bottomCard.setTranslationY(activity.bottomCard.getHeight());
                activity.positionAnimator = ObjectAnimator.ofFloat(activity.bottomCard,
                        View.TRANSLATION_Y, 0);
                activity.positionAnimator.setDuration(250);
                activity.positionAnimator.addListener(new SlideEndListener(this,6));
                activity.positionAnimator.start();
                break;
            default:
                // This action animates nothing and only records that a layout pass has happened.
                activity.layoutReady = true;
        }
    }
}
