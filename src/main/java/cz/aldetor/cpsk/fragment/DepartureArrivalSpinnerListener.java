/*
 * Switches a departure board between departures (position 0) and arrivals (any other position).
 * When the choice differs from the current search parameter, it reloads the fragment with a copy
 * of that parameter carrying the new flag and logs the tap.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;
import android.widget.AdapterView;

import cz.aldetor.cpsk.crws.CrwsDepartures;

public final class DepartureArrivalSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final FdResultFragment fragment;

    public DepartureArrivalSpinnerListener(FdResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        boolean isDep = position == 0;
        // Selecting the entry that is already active, including the spinner's own initial
        // callback, does not reload or log anything.
        if (((CrwsDepartures.CrwsSearchDepartureTableParam) fragment.result.getParam()).getIsDep() != isDep) {
            fragment.updateDepartures(((CrwsDepartures.CrwsSearchDepartureTableParam) fragment.result.getParam()).cloneWithIsDep(isDep));
            fragment.appComponent.analyticsTracker.logAction("DeparturesResults", "DeparturesResults", "OnTap:Action", isDep ? "Departures" : "Arrivals");
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
