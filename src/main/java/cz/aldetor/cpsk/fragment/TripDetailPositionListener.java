/*
 * Places the current-position marker on a train's stop list once layout is done, using index both
 * for the route stop and for stopsRoot's child row. When the train left this stop before
 * currentTime and a next stop follows, the marker goes part way between the two rows. Otherwise it
 * sits at the middle of this row. Its color comes from the train info, picked by day or night
 * mode.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;
import android.view.ViewTreeObserver;

import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainDataInfo;
import cz.aldetor.cpsk.view.TripDetailCurrPosCircle;
import org.joda.time.DateTime;

public final class TripDetailPositionListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TripDetailFragment fragment;
    public final int index;
    public final CrwsTrainDataInfo trainData;
    public final DateTime currentTime;

    public TripDetailPositionListener(TripDetailFragment fragment, int index, CrwsTrainDataInfo trainData, DateTime currentTime) {
        this.fragment = fragment;
        this.index = index;
        this.trainData = trainData;
        this.currentTime = currentTime;
    }

    @Override
    public void onGlobalLayout() {
        View child = fragment.stopsRoot.getChildAt(index);
        if (child != null) {
            DateTime dep = trainData.getRoute().get(index).getDepDateTimeValid();
            // The in-between case also needs the departure to come before the next arrival, which
            // keeps total positive so the division below is never by zero.
            if (index != trainData.getRoute().size() - 1 && dep.getMillis() < currentTime.getMillis() &&
                    dep.getMillis() < trainData.getRoute().get(index + 1).getArrDateTimeValid().getMillis()) {
                View childNext = fragment.stopsRoot.getChildAt(index + 1);
                if (childNext != null) {
                    // place the marker between this stop and the next one by the elapsed share of the ride
                    long total = trainData.getRoute().get(index + 1).getArrDateTimeValid().getMillis() - dep.getMillis();
                    long done = currentTime.getMillis() - dep.getMillis();
                    // For example, a 10-minute ride that is 4 minutes in gives 0.4, so with row
                    // centres at 100 and 200 px the marker is set at 140.
                    float relative = (float) done / total;

                    int topCurrent = child.getTop() + child.getHeight() / 2;
                    int topNext = childNext.getTop() + childNext.getHeight() / 2;
                    fragment.currPosCircle.setState(topCurrent + (int) (relative * (topNext - topCurrent)), trainData.getInfo().getColor(!fragment.globalContext.isDaytime()));
                }
            } else {
                TripDetailCurrPosCircle currPosCircle = fragment.currPosCircle;
                int top = child.getTop();
                currPosCircle.setState(top + child.getHeight() / 2, trainData.getInfo().getColor(!fragment.globalContext.isDaytime()));
            }
        }
    }
}
