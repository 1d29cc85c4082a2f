/*
 * Shows an overlay drawable on the reveal view only for the life of one animation: it is set when
 * the animation starts and cleared with null when it ends.
 */
package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import x4.f;

public final class RevealOverlayListener extends AnimatorListenerAdapter {

    public final f revealView;
    public final Drawable overlayDrawable;

    public RevealOverlayListener(f revealView, Drawable overlayDrawable) {
        this.revealView = revealView;
        this.overlayDrawable = overlayDrawable;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        revealView.setCircularRevealOverlayDrawable(overlayDrawable);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator also calls onAnimationEnd after a cancel, so a cancelled animation clears the
        // overlay too.
        revealView.setCircularRevealOverlayDrawable(null);
    }
}
