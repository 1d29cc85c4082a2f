/*
 * A scroll listener shared by two list screens, with kind choosing the owner. Kind 0 treats owner
 * as FjResultFragment and acts only on scroll-state changes. Any other kind treats it as
 * TicketHistoryFragment and acts only in onScroll. In ticket history, the header and its shadow
 * slide up when the list passes scrollThreshold and slide back near the top, and the fragment's
 * animatorSet field marks a running animation. In results, scrolling drops queued price work, and
 * going idle updates the visible journeys and queues that work again.
 */
package cz.aldetor.cpsk.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.util.Property;
import android.view.View;
import android.widget.AbsListView;

import app.fragment.MainFragment;
import cz.aldetor.cpsk.view.AbstractViewHolder;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.util.ArrayList;

public final class ScrollAnimationListener implements AbsListView.OnScrollListener {
    public final int kind;
    public final MainFragment owner;

    public ScrollAnimationListener(MainFragment obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    private void onFirstScroll(AbsListView absListView, int i, int i2, int i3) {
    }

    private void onIdleScroll(AbsListView absListView, int i) {
    }

    @Override
    public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
        switch (this.kind) {
            case 0:
                break;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.owner;
                // Slide the header away once the list is scrolled past the threshold
                if (ticketHistoryFragment.listView.getFirstVisiblePositionOffset() < ticketHistoryFragment.scrollThreshold && ticketHistoryFragment.headerView.getVisibility() == 0 && ticketHistoryFragment.animatorSet == null && ticketHistoryFragment.listView.getCount() > 0 && ticketHistoryFragment.autoScroll) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    // Both views move up by headerHeight over 120 ms. fakeBarView is hidden at
                    // once rather than animated.
                    animatorSet.playTogether(ObjectAnimator.ofFloat(ticketHistoryFragment.headerView, (Property<View, Float>) View.TRANSLATION_Y, -ticketHistoryFragment.headerHeight), ObjectAnimator.ofFloat(ticketHistoryFragment.shadowView, (Property<View, Float>) View.TRANSLATION_Y, -ticketHistoryFragment.headerHeight));
                    ticketHistoryFragment.fakeBarView.setVisibility(8);
                    animatorSet.setDuration(120L);
                    animatorSet.addListener(new TicketHistoryAnimatorListener(this, 0));
                    ticketHistoryFragment.animatorSet = animatorSet;
                    animatorSet.start();
                    // Returning here stops the show check below from running in the same callback.
                    return;
                }
                // Bring the header back when the list is idle above the threshold
                if (i == 0 && ticketHistoryFragment.listView.getFirstVisiblePositionOffset() > ticketHistoryFragment.scrollThreshold && ticketHistoryFragment.headerView.getVisibility() == 8) {
                    Animator animator = ticketHistoryFragment.animatorSet;
                    // The header is brought back only when no animation is stored in animatorSet.
                    if (animator == null) {
                        if (animator != null) {
                            animator.end();
                            ticketHistoryFragment.animatorSet = null;
                        }
                        // The views are set VISIBLE before the set animates their translationY
                        // back to 0, so the slide down from the shifted position can be seen.
                        ticketHistoryFragment.headerView.setVisibility(0);
                        ticketHistoryFragment.shadowView.setVisibility(0);
                        ticketHistoryFragment.fakeBarView.setVisibility(0);
                        AnimatorSet animatorSet2 = new AnimatorSet();
                        animatorSet2.playTogether(ObjectAnimator.ofFloat(ticketHistoryFragment.headerView, (Property<View, Float>) View.TRANSLATION_Y, 0.0f), ObjectAnimator.ofFloat(ticketHistoryFragment.shadowView, (Property<View, Float>) View.TRANSLATION_Y, 0.0f));
                        animatorSet2.setDuration(120L);
                        animatorSet2.addListener(new TicketHistoryAnimatorListener(this, 1));
                        ticketHistoryFragment.animatorSet = animatorSet2;
                        animatorSet2.start();
                        // TicketHistoryPaddingRunnable is posted to the header's queue, so it runs
                        // after this callback has returned.
                        ticketHistoryFragment.headerView.post(new TicketHistoryPaddingRunnable(ticketHistoryFragment));
                    }
                }
                return;
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int i) {
        switch (this.kind) {
            case 0:
                FjResultFragment fjResultFragment = (FjResultFragment) this.owner;
                // States 1 and 2 are SCROLL_STATE_TOUCH_SCROLL and SCROLL_STATE_FLING. Queued
                // buy-price entries are dropped, and every callback on scrollHandler is removed
                // before the handler is set to null.
                if (i == 1 || i == 2) {
                    if (!fjResultFragment.hasPendingRefresh) {
                        fjResultFragment.hasPendingRefresh = true;
                    }
                    fjResultFragment.pendingBuyQueue.clear();
                    Handler scrollHandler = fjResultFragment.scrollHandler;
                    if (scrollHandler != null) {
                        scrollHandler.removeCallbacksAndMessages(null);
                        fjResultFragment.scrollHandler = null;
                    }
                }
                // State 0 is SCROLL_STATE_IDLE. Only children that are FjResultJourney are
                // visited, and each trip holder updates its pager visibility before
                // loadMoreIfLoading and queueBuyPrices run.
                if (i == 0) {
                    fjResultFragment.hasPendingRefresh = false;
                    for (int i2 = 0; i2 < fjResultFragment.journeyList.getChildCount(); i2++) {
                        if (fjResultFragment.journeyList.getChildAt(i2) instanceof FjResultJourney) {
                            for (AbstractViewHolder abstractViewHolder : (ArrayList<AbstractViewHolder>) ((FjResultJourney) fjResultFragment.journeyList.getChildAt(i2)).holders) {
                                if (abstractViewHolder instanceof FjResultJourney.ViewHolderTrip) {
                                    ((FjResultJourney.ViewHolderTrip) abstractViewHolder).changeViewPagerVisibility();
                                }
                            }
                        }
                    }
                    fjResultFragment.loadMoreIfLoading();
                    fjResultFragment.queueBuyPrices();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
