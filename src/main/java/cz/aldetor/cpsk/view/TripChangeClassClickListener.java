/*
 * Click handler that fills a Bundle with a train's class choice and ticket details, opens a
 * VehicleClassDialog with it and logs a ChangeClass action. The arguments match those built by
 * ChangeClassClickListener: current class title, class option list, connection train, vehicle
 * number, part index and summary text. All of them are read at the moment of the tap.
 */
package cz.aldetor.cpsk.view;

import android.os.Bundle;
import android.view.View;

import cz.aldetor.cpsk.common.AnalyticsLogger;
import cz.aldetor.cpsk.dialog.VehicleClassDialog;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersTrainsInfo;

public final class TripChangeClassClickListener implements View.OnClickListener {
    public final FjResultJourney.ViewHolderTrip holder;
    public final ItemsWithTitle tripData;
    public final EswsBasket.EswsBasketOffersTrainsInfo trainsInfo;
    public final int partIndex;
    /**
     * Turned into a String with toString on each click, so the dialog receives whatever the
     * builder holds at that moment.
     */
    public final StringBuilder summary;
    public final String trackingName;

    public TripChangeClassClickListener(FjResultJourney.ViewHolderTrip viewHolderTrip, ItemsWithTitle classSelection,
                                 EswsBasket.EswsBasketOffersTrainsInfo eswsBasketOffersTrainsInfo, int partIndex,
                                 StringBuilder summary, String trackingName) {
        this.holder = viewHolderTrip;
        this.tripData = classSelection;
        this.trainsInfo = eswsBasketOffersTrainsInfo;
        this.partIndex = partIndex;
        this.summary = summary;
        this.trackingName = trackingName;
    }

    @Override
    public final void onClick(View v) {
        VehicleClassDialog vehicleClassDialog = new VehicleClassDialog();
        Bundle bundle = new Bundle();
        ItemsWithTitle classSelection = tripData;
        bundle.putString(FjResultJourney.BUNDLE_CURRENT_CLASS_KEY, classSelection.title);
        bundle.putParcelableArrayList(FjResultJourney.bundleVehicleClassesKey, classSelection.items);
        EswsBasket.EswsBasketOffersTrainsInfo eswsBasketOffersTrainsInfo = trainsInfo;
        bundle.putInt("connectionTrain", eswsBasketOffersTrainsInfo.getConnectionTrain());
        bundle.putString("vehicleNum", eswsBasketOffersTrainsInfo.getVehicleNum());
        // The part index is stored under the ticketSummaryDirectionType key.
        bundle.putInt("ticketSummaryDirectionType", partIndex);
        bundle.putString("offlineHtmlContent", summary.toString());
        vehicleClassDialog.setArguments(bundle);
        // The dialog is shown through the static fragment manager kept in FjResultJourney, under
        // VehicleClassDialog's tag.
        vehicleClassDialog.show(FjResultJourney.fragmentManager, VehicleClassDialog.CLASS_DIALOG_TAG);
        AnalyticsLogger analyticsLogger = FjResultJourney.ViewHolderTrip.getGct2(holder).analyticsTracker;
        String name = trackingName;
        // Logging happens after show, using the holder's analytics tracker with trackingName for
        // both leading arguments.
        analyticsLogger.logAction(name, name, "OnTap:Action", "ChangeClass");
    }
}
