/*
 * Opens the dogs-and-bikes screen from the ticket summary for the current offer, passing either
 * its dog info or its bike info together with the basket id, price handle, currency and
 * lastBikeWithoutPlace. The screen is started for a result with request code 667, so the summary
 * activity must handle that code when the result comes back.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final TicketSummaryActivity activity;

    public ActionClickListener(TicketSummaryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Modes 0 and 2 send the dog info with a null bike slot. Mode 1 and every other value send
        // the bike info with a null dog slot, so exactly one of the two is filled.
        switch (mode) {
            case 0:
                // The offer is read twice, once through extractOffer and once through getOffer, so
                // activityParam must be set and hold an offer by the time the user clicks.
                activity.startActivityForResult(DogsAndBikesActivity.createIntent(activity.appSession.context, new DogsAndBikesActivity.DogsAndBikesActivityParam(TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(activity.activityParam).getDogsInfo(), null, activity.activityParam.getBasketId(), activity.activityParam.getOffer().getPriceHandle(), activity.currency, activity.lastBikeWithoutPlace)), 667);
                return;
            case 1:
                activity.startActivityForResult(DogsAndBikesActivity.createIntent(activity.appSession.context, new DogsAndBikesActivity.DogsAndBikesActivityParam(null, TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(activity.activityParam).getBikesInfo(), activity.activityParam.getBasketId(), activity.activityParam.getOffer().getPriceHandle(), activity.currency, activity.lastBikeWithoutPlace)), 667);
                return;
            case 2:
                activity.startActivityForResult(DogsAndBikesActivity.createIntent(activity.appSession.context, new DogsAndBikesActivity.DogsAndBikesActivityParam(TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(activity.activityParam).getDogsInfo(), null, activity.activityParam.getBasketId(), activity.activityParam.getOffer().getPriceHandle(), activity.currency, activity.lastBikeWithoutPlace)), 667);
                return;
            default:
                activity.startActivityForResult(DogsAndBikesActivity.createIntent(activity.appSession.context, new DogsAndBikesActivity.DogsAndBikesActivityParam(null, TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(activity.activityParam).getBikesInfo(), activity.activityParam.getBasketId(), activity.activityParam.getOffer().getPriceHandle(), activity.currency, activity.lastBikeWithoutPlace)), 667);
                return;
        }
    }
}
