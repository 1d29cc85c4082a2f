/*
 * Handles taps inside an alternative-offer row, with the behaviour chosen by the action code given
 * at construction. Action 0 opens a web page titled with the show-detail string and filled with
 * the offer's detail description. Every other code makes this offer the chosen one on the ticket
 * alternative-offers activity. The activity then rebuilds the offer list, refreshes the price
 * label and loads the prices, in that order.
 */
package cz.aldetor.cpsk.view;

import android.content.Intent;
import android.view.View;

import app.adapter.TaggedAdapter;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketAlternativeOffersActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAlternativeOffer;

public final class AlternativeOfferClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final AlternativeOfferView owner;

    public AlternativeOfferClickListener(AlternativeOfferView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Codes are compared exactly: 0 is the detail action, and any other value, negative ones
        // included, takes the selection path.
        switch (action) {
        case 0: {
            Intent intent = WebActivity.createIntent(owner.getContext(), "",
                    owner.getContext().getString(R.string.alternative_offers_show_detail), false,
                    owner.offer.getDescriptionDetails(), "DetailOfTheAlternativeOffer");
            owner.getContext().startActivity(intent);
            return;
        }
        case 1: {
            // The host and offer are read from the owning view at tap time, not at construction,
            // so the listener follows later changes to those fields.
            AlternativeOfferHost host = owner.listener;
            EswsBasket.EswsAlternativeOffer offer = owner.offer;
            // The host must be a TaggedAdapter whose target is a
            // TicketAlternativeOffersActivity, or the casts throw.
            TicketAlternativeOffersActivity activity = (TicketAlternativeOffersActivity) ((TaggedAdapter) host).target;
            activity.chosenOffer = offer;
            activity.populateOffers();
            activity.updatePriceLabel();
            activity.loadAlternativeOffersPrice();
            return;
        }
        default: {
            AlternativeOfferHost host = owner.listener;
            EswsBasket.EswsAlternativeOffer offer = owner.offer;
            TicketAlternativeOffersActivity activity = (TicketAlternativeOffersActivity) ((TaggedAdapter) host).target;
            activity.chosenOffer = offer;
            activity.populateOffers();
            activity.updatePriceLabel();
            activity.loadAlternativeOffersPrice();
            return;
        }
        }
    }
}
