/*
 * On click, looks through the offer's parts and then its parts back for a place error; if one is
 * found, it opens PlaceErrorFlagDialog with that part's position. Otherwise, a positive price
 * starts TicketPaymentActivity with the price, currency, basket id, ticket, first passenger and
 * offer flags. A price of zero or less shows the zero-offer error message instead.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;
import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.PlaceErrorFlagDialog;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPartsInfo;
import com.google.common.collect.UnmodifiableListIterator;

public final class TicketSummaryClickListener implements android.view.View.OnClickListener {
    public final TicketSummaryActivity activity;

    public TicketSummaryClickListener(TicketSummaryActivity ticketSummaryActivity) {
        this.activity = ticketSummaryActivity;
    }

    @Override
    public final void onClick(View v) {
        TicketSummaryActivity activity = this.activity;
        // 1-based position of the first part with a place error, counted over parts and then parts back
        int errorCode = 0;
        boolean errorFound = false;
        if (!activity.offer.getParts().isEmpty()) {
            UnmodifiableListIterator it = activity.offer.getParts().listIterator(0);
            while (it.hasNext()) {
                EswsBasket.EswsBasketOffersPartsInfo part = (EswsBasket.EswsBasketOffersPartsInfo) it.next();
                // Counting carries on across both lists, e.g. three clean parts followed by a
                // flagged second part back give 5.
                errorCode++;
                if (part.isPlaceErrorFlagSet()) {
                    errorFound = true;
                    break;
                }
            }
        }
        if (!errorFound && !activity.offer.getPartsBack().isEmpty()) {
            UnmodifiableListIterator it = activity.offer.getPartsBack().listIterator(0);
            while (it.hasNext()) {
                EswsBasket.EswsBasketOffersPartsInfo part = (EswsBasket.EswsBasketOffersPartsInfo) it.next();
                errorCode++;
                if (part.isPlaceErrorFlagSet()) {
                    errorFound = true;
                    break;
                }
            }
        }
        // Without a flagged part the counter holds the total number of parts, so it is reset to
        // mean no error.
        if (!errorFound) {
            errorCode = 0;
        }
        if (errorCode != 0) {
            PlaceErrorFlagDialog dialog = new PlaceErrorFlagDialog();
            Bundle args = new Bundle();
            // The dialog receives the 1-based part position under BUNDLE_PLACE_ERROR_FLAG_DIALOG.
            args.putInt(TicketSummaryActivity.BUNDLE_PLACE_ERROR_FLAG_DIALOG, errorCode);
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), PlaceErrorFlagDialog.TAG);
        } else if (activity.offer.getPrice() > 0) {
            // The first passenger, if any (a direct purchase without saved passengers has none), is passed on.
            activity.startActivity(TicketPaymentActivity.createIntent(v.getContext(), activity.offer.getPrice(), activity.currency, activity.activityParam.getBasketId(), activity.activityParam.getTicket(), activity.passengers.isEmpty() ? null : (CommonDb.Passenger) activity.passengers.get(0), activity.offer.getFlags()));
        } else {
            // A price of 0 or less is refused with the zero-offer message, shown in the app's
            // dialog colours.
            activity.getDialogsFragment().showMessage(activity.getString(R.string.tickets_error_zero_offer), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
        }
    }
}
