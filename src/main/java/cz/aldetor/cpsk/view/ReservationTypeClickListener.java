/*
 * Click handler that opens a ReservationTypeDialog for one train and logs a ChangeReservationType
 * action. The argument Bundle carries the train's reservation type and reservations info under
 * FjResultJourney keys, the part index, the whole train info as a Parcelable and the summary type,
 * all read when the tap happens. The dialog is shown through FjResultJourney's static fragment
 * manager.
 */
package cz.aldetor.cpsk.view;

import android.os.Bundle;
import android.view.View;

import cz.aldetor.cpsk.common.AnalyticsLogger;
import cz.aldetor.cpsk.dialog.ReservationTypeDialog;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersTrainsInfo;

/**
 * Opens the {@link ReservationTypeDialog} for a train of the journey.
 */
public final class ReservationTypeClickListener implements View.OnClickListener {
    public final FjResultJourney.ViewHolderTrip holder;
    public final EswsBasket.EswsBasketOffersTrainsInfo trainsInfo;
    public final int partIndex;
    /**
     * Sent under ticketSummaryDirectionType, while partIndex keeps its own key;
     * ChangeClassClickListener puts its part index under that key instead.
     */
    public final int summaryType;
    public final String trackingName;

    public ReservationTypeClickListener(FjResultJourney.ViewHolderTrip viewHolderTrip, EswsBasket.EswsBasketOffersTrainsInfo eswsBasketOffersTrainsInfo,
                                 int partIndex, int summaryType, String trackingName) {
        this.holder = viewHolderTrip;
        this.trainsInfo = eswsBasketOffersTrainsInfo;
        this.partIndex = partIndex;
        this.summaryType = summaryType;
        this.trackingName = trackingName;
    }

    @Override
    public final void onClick(View v) {
        ReservationTypeDialog reservationTypeDialog = new ReservationTypeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(FjResultJourney.reservationTypeKey, trainsInfo.getReservationType());
        bundle.putParcelable(FjResultJourney.bundleReservationsInfoKey, trainsInfo.getReservationsInfo());
        bundle.putInt("partIndex", partIndex);
        // The full train info travels alongside its separately stored reservations info and
        // reservation type.
        bundle.putParcelable("trainsInfo", trainsInfo);
        bundle.putInt("ticketSummaryDirectionType", summaryType);
        reservationTypeDialog.setArguments(bundle);
        reservationTypeDialog.show(FjResultJourney.fragmentManager, ReservationTypeDialog.TAG_RESERVATION_TYPE_DIALOG);
        AnalyticsLogger analyticsLogger = FjResultJourney.ViewHolderTrip.getGct2(holder).analyticsTracker;
        String name = trackingName;
        // Logged after the dialog is shown, with trackingName filling both leading arguments.
        analyticsLogger.logAction(name, name, "OnTap:Action", "ChangeReservationType");
    }
}
