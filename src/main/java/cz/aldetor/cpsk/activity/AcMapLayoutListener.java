/*
 * Runs after a layout pass of the map screen and acts by kind: kind 0 marks the map layout as
 * ready, while any other kind slides the bottom card into place with a 250 ms animation whose end
 * listener is tagged 3 for kind 1 and 4 otherwise.
 */
package cz.aldetor.cpsk.activity;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;

public final class AcMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final AcMapActivity activity;

    public AcMapLayoutListener(AcMapActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        switch(kind) {
            case 0:
            {
                activity.mapLayoutReady = true;
                break;
            }
            case 1:
            {
                // Card height is only measured after layout; starting at that translation hides
                // the card below its resting place, e.g. a 300 px card moves from 300 to 0.
                int startPosY = activity.rootCard.getHeight();
                activity.rootCard.setTranslationY(startPosY);

                activity.cardAnimator = ObjectAnimator.ofFloat(activity.rootCard, View.TRANSLATION_Y, 0f);
                activity.cardAnimator.setDuration(250);
                activity.cardAnimator.addListener(new com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 3));
                activity.cardAnimator.start();
                break;
            }
            default:
            {
                int startPosY = activity.rootCard.getHeight();
                activity.rootCard.setTranslationY(startPosY);

                activity.cardAnimator = ObjectAnimator.ofFloat(activity.rootCard, View.TRANSLATION_Y, 0f);
                activity.cardAnimator.setDuration(250);
                activity.cardAnimator.addListener(new com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 4));
                activity.cardAnimator.start();
            }
        }


    }
}
