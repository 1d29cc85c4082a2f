/*
 * Runs as a Runnable posted for FjResultFragment, with kind selecting the work. Kind 0 starts
 * checkout of the pending ticket, and kind 1 restores the journey list position from the
 * view-model state. Any other kind updates stale journeys and reposts the fragment's refresh
 * runnable.
 */
package cz.aldetor.cpsk.fragment;

import android.widget.AbsListView;

import java.util.ArrayList;

import app.state.FjResultState;

public final class Listener implements Runnable {
    public final int kind;
    public final FjResultFragment fragment;

    public Listener(FjResultFragment fjResultFragment, int i) {
        this.kind = i;
        this.fragment = fjResultFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ArrayList arrayList;
        FjResultFragment fjResultFragment = this.fragment;
        switch (this.kind) {
            case 0:
                int i = FjResultFragment.ZERO_VALUE;
                fjResultFragment.clearBuyQueue();
                if (fjResultFragment.globalContext.getSettings().passengerGroup != null) {
                    // The passengers are copied into a new list, and an absent passenger group
                    // gives an empty list rather than null.
                    arrayList = new ArrayList(fjResultFragment.globalContext.getSettings().passengerGroup.getPassengers());
                } else {
                    arrayList = new ArrayList();
                }
                fjResultFragment.globalContext.analyticsTracker.logAction("ConnectionsResults", "ConnectionsResults", "OnTap:Action", "DirectToPayment");
                // Checkout uses the pending ticket, back-trip flag, connection handle and currency
                // held by the fragment when this runs.
                fjResultFragment.priceRequestController.startCheckout(fjResultFragment.pendingTicket, fjResultFragment.isBackTrip, fjResultFragment.connHandle, arrayList, fjResultFragment.currency);
                return;
            case 1:
                AbsListView absListView = fjResultFragment.journeyList;
                FjResultState fjResultState = fjResultFragment.viewModelState;
                // Restores the first visible index and its pixel offset saved in the view-model
                // state.
                absListView.setSelectionFromTop(fjResultState.getFirstVisibleJourneyInd(), fjResultState.getFirstVisibleJourneyOffset());
                return;
            default:
                int i2 = FjResultFragment.ZERO_VALUE;
                // Journeys are updated only when more than 10 000 ms have passed since the search
                // parameter's timestamp: a stamp of 50 000 skips at 58 000 and updates at 61 000.
                if (System.currentTimeMillis() > fjResultFragment.activityParam.fjParam.getTimeStamp() + 10000) {
                    fjResultFragment.updateJourneys(true);
                }
                // refreshRunnable is reposted with the settings' retry delay whether or not an
                // update ran.
                fjResultFragment.fragmentHandler.postDelayed(fjResultFragment.refreshRunnable, fjResultFragment.globalContext.getSettings().getRetryDelay());
                return;
        }
    }
}
