/*
 * Feeds the departure or arrival records of an FdResultFragment result into a list, one
 * FdResultTrip row per record. Rows are recycled, and each bind packs the fragment's filter state
 * and the search parameters into a flag mask for the row. Every read goes through fragment.result,
 * so the adapter reflects whatever result the fragment currently holds.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.view.FdResultTrip;

import app.util3.AppUtils;

public final class FdResultTrainAdapter extends BaseAdapter {
    public final FdResultFragment fragment;

    public FdResultTrainAdapter(FdResultFragment fragment) {
        this.fragment = fragment;
    }//public FdResultTrainAdapter

    @Override
    public final int getCount() {
        return fragment.result.getInfo().getRecords().size();
    }

    @Override
    public final Object getItem(int position) {
        return fragment.result.getInfo().getRecords().get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            // Callbacks are attached only when a row is first inflated, because a recycled view
            // already carries them.
            v = fragment.getLayoutInflater().inflate(R.layout.fd_result_trip, parent, false);
            ((FdResultTrip) v).setFdResultTripCallbacks(fragment);
        }

        // Records are cast to CrwsDepartureTrain, so the result must hold only departure-table
        // records.
        CrwsDepartures.CrwsDepartureTrain trip = (CrwsDepartures.CrwsDepartureTrain) fragment.result.getInfo().getRecords().get(position);

        // display flags passed to the trip row
        int mode = 0;
        // Bits: 1 when stops can be filtered, 2 when the trip's key equals the searched station
        // key, 4 when its line number equals the searched line, 8 when the search is not a
        // departure search. For example, a filterable search on the same line gives 1 | 4 = 5.
        if (fragment.canFilterStops)
            mode |= 1;
        if (((CrwsDepartures.CrwsSearchDepartureTableParam) fragment.result.getParam()).getStationKey() == trip.getKey())
            mode |= 2;
        if (AppUtils.objectsEqual(trip.getInfo().getNum1(), ((CrwsDepartures.CrwsSearchDepartureTableParam) fragment.result.getParam()).getLine()))
            mode |= 4;
        if (!((CrwsDepartures.CrwsSearchDepartureTableParam) fragment.result.getParam()).getIsDep())
            mode |= 8;

        ((FdResultTrip) v).setTrip(trip, mode, (fragment.result != null && fragment.result.getInfo().getFromObjects() != null && fragment.result.getInfo().getFromObjects().getTimetableObject() != null) ? fragment.result.getInfo().getFromObjects().getTimetableObject().getItem() : null, fragment.searchTimeRange, trip.getTimestamp() + 1000 * 60 * 5 > System.currentTimeMillis());

        // The final setTrip flag is true while the trip's timestamp plus 5 minutes is still ahead
        // of now. A trip timed 3 minutes ago still passes; one from 6 minutes ago does not.
        return v;
    }//getView

    @Override
    public final boolean isEnabled(int position) {
        // rows without a valid train cannot be clicked
        return ((CrwsDepartures.CrwsDepartureTrain) fragment.result.getInfo().getRecords().get(position)).getInfo().getTrain() >= 0;
    }
}//class FdResultTrainAdapter
