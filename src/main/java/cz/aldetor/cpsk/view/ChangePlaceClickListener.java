/*
 * Click handler that asks the ticket summary screen to load a train schema for changing reserved
 * places, then logs a ChangePlace action. It takes the selected class title from the
 * ItemsWithTitle, plus the connection train and the minimum and maximum reservation counts from
 * the train info. It hands all of these to TicketSummaryActivity.requestTrainSchema.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AnalyticsLogger;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersTrainsInfo;

/**
 * Requests the train schema so that the user can change the reserved places.
 */
public final class ChangePlaceClickListener implements View.OnClickListener {
    public final FjResultJourney.ViewHolderTrip holder;
    /**
     * Must be a MultiCallback whose payload is a TicketSummaryActivity; onClick casts both and
     * throws ClassCastException otherwise.
     */
    public final ViewActionCallback owner;
    public final EswsBasket.EswsBasketOffersTrainsInfo trainsInfo;
    public final int partIndex;
    public final ItemsWithTitle tripData;
    public final String trackingName;

    public ChangePlaceClickListener(FjResultJourney.ViewHolderTrip viewHolderTrip, ViewActionCallback viewActionCallback,
                             EswsBasket.EswsBasketOffersTrainsInfo eswsBasketOffersTrainsInfo, int partIndex, ItemsWithTitle classSelection, String trackingName) {
        this.holder = viewHolderTrip;
        this.owner = viewActionCallback;
        this.trainsInfo = eswsBasketOffersTrainsInfo;
        this.partIndex = partIndex;
        this.tripData = classSelection;
        this.trackingName = trackingName;
    }

    @Override
    public final void onClick(View v) {
        String selectedClass = tripData.title;
        TicketSummaryActivity ticketSummaryActivity = (TicketSummaryActivity) ((MultiCallback) owner).payload;
        EswsBasket.EswsBasketOffersTrainsInfo eswsBasketOffersTrainsInfo = trainsInfo;
        // The boolean argument is true only when partIndex equals 2; any other index passes false.
        ticketSummaryActivity.requestTrainSchema(eswsBasketOffersTrainsInfo.getConnectionTrain(), partIndex == 2, selectedClass,
                eswsBasketOffersTrainsInfo.getReservationsInfo().getMinCount(),
                eswsBasketOffersTrainsInfo.getReservationsInfo().getMaxCount());
        // The analytics call comes after the schema request, so an exception thrown by the request
        // skips logging.
        AnalyticsLogger analyticsLogger = FjResultJourney.ViewHolderTrip.getGct2(holder).analyticsTracker;
        String name = trackingName;
        analyticsLogger.logAction(name, name, "OnTap:Action", "ChangePlace");
    }
}
