/*
 * Supplies a fixed run of 15 pages, each an FjDetailTrip view for the connection leg at index.
 * Page 7 is the centre of positions 0 to 14, and every page asks getCurrentTrain(position) for its
 * train. instantiateItem inflates and fills each page, and setPrimaryItem makes the custom pager
 * take its height from the shown page. Both find the leg again by train number and starting
 * station through findTrainIndex. Because getItemPosition returns POSITION_NONE, each
 * notifyDataSetChanged rebuilds every page.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.view.CustomViewPager;
import cz.aldetor.cpsk.view.FjDetailTrip;

public final class FjDetailPagerAdapter extends PagerAdapter {
    public final FjDetailFragment fragment;
    public final int count = 15;
    public final LayoutInflater inflater;
    public final CrwsConnectionTrainInfo trainInfo;
    public final int index;

    public FjDetailPagerAdapter(FjDetailFragment fragment, Context context,
                         CrwsConnectionTrainInfo railTripInfo, int index) {
        this.fragment = fragment;
        // The context is stored on the fragment, not on the adapter, and the inflater is built
        // from it.
        fragment.context = context;
        this.inflater = LayoutInflater.from(context);
        this.trainInfo = railTripInfo;
        this.index = index;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object item) {
        super.setPrimaryItem(container, position, item);

        CrwsConnectionTrainInfo railTripInfo = trainInfo;
        int tripNum = railTripInfo.getTrainData().getInfo().getTrain();
        int stationNum = railTripInfo.getTrainData().getRoute().get(railTripInfo.getFrom()).getStation().getStation();

        int trip_index = fragment.findTrainIndex(tripNum, stationNum);
        // Page 7 always becomes the pager's height view. Other pages become it only when the leg
        // was found and has at least one next train.
        if(position != 7 && (trip_index < 0
                || fragment.connection.getTrains().get(trip_index).getNextTrains() == null
                || fragment.connection.getTrains().get(trip_index).getNextTrains().size() == 0))
            return;

        CustomViewPager pager = ((CustomViewPager)container);
        FjDetailTrip fjDetailTrip = ((FjDetailTrip)item);
        pager.setMinimumHeight(0);
        pager.heightView = fjDetailTrip;
        pager.requestLayout();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FjDetailTripCallback callback = new FjDetailTripCallback(this, 1);
        FjDetailTrip trip = (FjDetailTrip)inflater.inflate(R.layout.fj_detail_trip, container, false);

        CrwsConnectionTrainInfo railTripInfo = trainInfo;
        int tripNum = railTripInfo.getTrainData().getInfo().getTrain();
        int stationNum = railTripInfo.getTrainData().getRoute().get(railTripInfo.getFrom()).getStation().getStation();

        int trip_index = fragment.findTrainIndex(tripNum, stationNum);

        // If findTrainIndex cannot find the leg, the page is invisible, but it is still added to
        // the container and returned.
        if(trip_index < 0)
            trip.setVisibility(View.INVISIBLE);
        else if(position != 7 && (fragment.connection.getTrains().get(trip_index).getNextTrains() == null ||
                fragment.connection.getTrains().get(trip_index).getNextTrains().isEmpty())) {
            CrwsConnectionTrainInfo nextInfo = fragment.connection.getTrains().get(trip_index).getCurrentTrain(position);
            // first and last come from the adapter's leg index: index 2 of 3 trains gives first
            // false and last true, since 2 + 1 >= 3.
            boolean first = index == 0;
            boolean last = index + 1 >= fragment.connection.getTrains().size();
            // live data is only shown when it is younger than five minutes
            boolean isLiveData = !fragment.fromSavedState && nextInfo != null
                    && nextInfo.getTimestamp() + 300000L > System.currentTimeMillis();

            trip.setTrip(null, first, last,
                    isLiveData, callback, true,
                    position, fragment.legendColors.contains(railTripInfo.getTrainData().getAuxDesc()),
                    fragment.connection.getLinkDistEnd() > 0);
        }
        else {
            CrwsConnectionTrainInfo nextInfo = fragment.connection.getTrains().get(trip_index).getCurrentTrain(position);
            // On page 7, and on any page when next trains exist, the page shows the train
            // getCurrentTrain(position) returns, or stays invisible when that is null.
            if(nextInfo != null) {
                boolean first = index == 0;
                boolean last = index + 1 >= fragment.connection.getTrains().size();
                boolean isLiveData = !fragment.fromSavedState && nextInfo.getTimestamp() + 300000L > System.currentTimeMillis();

                trip.setTrip(nextInfo, first, last,
                        isLiveData, callback, false, position,
                        fragment.legendColors.contains(railTripInfo.getTrainData().getAuxDesc()),
                        fragment.connection.getLinkDistEnd() > 0);
            }
            else
                trip.setVisibility(View.INVISIBLE);
        }

        // Every page, visible or not, gets a listener for the adapter's leg index, not for the
        // page position.
        trip.setOnClickListener(new FjTripClickListener(this, index));
        trip.setVerticalGravity(Gravity.TOP);
        container.addView(trip);
        // Only centre pages are collected in the fragment's trainPagers.
        if(position == 7)
            fragment.trainPagers.add(trip);
        return trip;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
