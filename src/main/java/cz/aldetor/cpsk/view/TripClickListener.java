/*
 * Forwards a tap on a trip row to one of six static handlers of the trip view holder, chosen by
 * the kind code given at construction. The owner, both texts, the connection info and the tapped
 * view are passed unchanged.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import cz.aldetor.cpsk.crws.CrwsConnections;

public final class TripClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final SearchResultListener owner;
    public final String primaryText;
    public final String secondaryText;
    /**
     * All values are fixed when the listener is built, so each tap reports the values from that
     * moment.
     */
    public final CrwsConnections.CrwsConnectionInfo connectionInfo;

    public TripClickListener(SearchResultListener owner, String primaryText, String secondaryText, CrwsConnections.CrwsConnectionInfo connectionInfo, int i) {
        kind = i;
        this.owner = owner;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 4 select the first five handlers; any other value, negative ones included,
        // goes to handleIdsJmkGoneClick.
        switch (kind) {
        case 0: FjResultJourney.ViewHolderTrip.handleDukGoneClick(owner, primaryText, secondaryText, connectionInfo, v); return;
        case 1: FjResultJourney.ViewHolderTrip.handleIdpkGoneClick(owner, primaryText, secondaryText, connectionInfo, v); return;
        case 2: FjResultJourney.ViewHolderTrip.handleIdzkGoneClick(owner, primaryText, secondaryText, connectionInfo, v); return;
        case 3: FjResultJourney.ViewHolderTrip.handleIdeskaGoneClick(owner, primaryText, secondaryText, connectionInfo, v); return;
        case 4: FjResultJourney.ViewHolderTrip.handleIdsOkGoneClick(owner, primaryText, secondaryText, connectionInfo, v); return;
        default: FjResultJourney.ViewHolderTrip.handleIdsJmkGoneClick(owner, primaryText, secondaryText, connectionInfo, v);
        }
    }
}
