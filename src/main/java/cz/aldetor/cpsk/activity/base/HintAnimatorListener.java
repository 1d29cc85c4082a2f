/*
 * Finishes the hint banner's show and hide animations of BaseActivityWithActionBar. Kind 0 sets
 * the arrow fully opaque, which a downward arrow needs because its alpha is not animated. Every
 * other kind sets both banner and arrow to GONE once they have slid out.
 */
package cz.aldetor.cpsk.activity.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class HintAnimatorListener extends AnimatorListenerAdapter {
    public final int kind; // 0 = show (fade arrow in), 1 = hide (hide layout + arrow)
    public final BaseActivityWithActionBar activity;

    public HintAnimatorListener(BaseActivityWithActionBar activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 0: {
                super.onAnimationEnd(animation);
                activity.hintArrow.setAlpha(1.0f);
                return;
            }
            default: {
                super.onAnimationEnd(animation);
                activity.hintLayout.setVisibility(View.GONE);
                activity.hintArrow.setVisibility(View.GONE);
                return;
            }
        }
    }
}
