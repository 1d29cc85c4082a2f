/*
 * Listens for the end of ticket history header animations. Both kinds clear the fragment's
 * animatorSet reference, and kind 0 also hides the header and its shadow.
 */
package cz.aldetor.cpsk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class TicketHistoryAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final ScrollAnimationListener listener;

    public TicketHistoryAnimatorListener(ScrollAnimationListener scrollAnimationListener, int i) {
        this.kind = i;
        this.listener = scrollAnimationListener;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        int i = this.kind;
        ScrollAnimationListener scrollAnimationListener = this.listener;
        switch (i) {
            case 0:
                super.onAnimationEnd(animator);
                // The owner of the ScrollAnimationListener must be a TicketHistoryFragment for
                // this cast to succeed.
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) scrollAnimationListener.owner;
                // 8 is View.GONE, so the header and shadow take no layout space after the hide
                // animation.
                ticketHistoryFragment.headerView.setVisibility(8);
                ticketHistoryFragment.shadowView.setVisibility(8);
                ticketHistoryFragment.animatorSet = null;
                return;
            default:
                super.onAnimationEnd(animator);
                ((TicketHistoryFragment) scrollAnimationListener.owner).animatorSet = null;
                return;
        }
    }
}
