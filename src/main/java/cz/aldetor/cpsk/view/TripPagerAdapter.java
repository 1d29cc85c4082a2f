/*
 * Supplies a fixed set of 13 pages, each an inflated FjResultTrip, to a pager showing one trip of
 * a connection. Page 7 is the centre: trainPos = position - 7 makes earlier pages negative,
 * checked against the previous trains, and later pages positive, checked against the next trains,
 * and the holder's connection train info decides whether each page is set up. setPrimaryItem then
 * makes the CustomViewPager take its height from the page now shown, unless the fragment's task
 * fragment still holds one of two named tasks.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;

public final class TripPagerAdapter extends PagerAdapter {
    public final LayoutInflater mInflater;
    public final FjResultJourney.ViewHolderTrip holder;
    /**
     * index and count give this trip's place in the journey: index == 0 marks the first and index
     * + 1 >= count the last, both passed to setup.
     */
    public final int index;
    public final int count;
    public final boolean showAll;

    public TripPagerAdapter(
            final FjResultJourney.ViewHolderTrip holder,
            final Context context,
            final int index,
            final int count,
            final boolean showAll
    ) {
        this.holder = holder;
        this.mInflater = LayoutInflater.from(context);
        this.index = index;
        this.count = count;
        this.showAll = showAll;
    }

    @Override
    public int getCount() {
        // Always 13 pages, whatever the number of trains; pages that fail the check in
        // instantiateItem are added without setup.
        return 13;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated without attaching; the page is added to the collection only after it has been
        // set up.
        final FjResultTrip res = (FjResultTrip) mInflater.inflate(R.layout.fj_result_trip, collection, false);
        CrwsConnections.CrwsConnectionTrainInfo curTrain = null;

        // Page 7 is train 0; e.g. position 5 gives -2 and position 9 gives 2.
        final int trainPos = position - 7;

        // decide from the previous and next trains whether this page shows a trip
        if ((FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains() != null && !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains().isEmpty() && trainPos < 0) ||
                (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains() != null && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains().isEmpty() && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains() != null && !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains().isEmpty()) ?
                (Math.abs(trainPos) - 1 < FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains().size() || (trainPos >= 0 && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains().isEmpty())) :
                ((FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains() == null || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains().isEmpty() || trainPos <= 0) &&
                        (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains() == null || !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains().isEmpty() || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains() == null || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains().isEmpty()) ||
                        position - 8 < FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains().size())
                ) {
            // When neither list holds trains, pages other than 7 are set up straight from the
            // connection info with setup's fifth argument fixed to true, the value the else path
            // passes when getCurrentTrain finds no train.
            if ((position != 7) &&
                    (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains() == null || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getPrevTrains().size() == 0) &&
                    (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains() == null || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains().size() == 0)) {
                res.setup(FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder), holder.isCurrent, index == 0, index + 1 >= count, true, position, showAll);
            } else {
                // getCurrentTrain(position) may return null, which reaches setup as curTrain ==
                // null.
                curTrain = FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getCurrentTrain(position);
                // Pages start fully opaque only when the selected train index is 0; otherwise they
                // start at 0.45 alpha and a TripAlphaUpdater is posted to run 500 ms later on a
                // Handler of the current thread.
                if (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getSelectedTrainIndex() == 0) {
                    res.setAlpha(1);
                } else {
                    res.setAlpha((float) 0.45);
                    new Handler().postDelayed(new TripAlphaUpdater(this, res), 500);
                }
                res.setup(FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder), holder.isCurrent, index == 0, index + 1 >= count, curTrain == null, position, showAll);
            }
        }

        // Every page, set up or not, gets the click listener and is added before being returned.
        res.setOnClickListener((new TripItemClickListener(this)));
        res.setVerticalGravity(Gravity.TOP);

        // destroyItem removes this same view, so adding and removing stay paired per page.
        collection.addView(res);
        return res;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Resizing happens for page 7, or for any page when the connection has next trains.
        if (position == 7 || (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains() != null && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(holder).getNextTrains().size() != 0)) {
            // Skipped while the fragment's task fragment holds a
            // TASK_MAP_CONNECTION_TRAIN_AUX_DESC or TASK_GET_TRAIN_ALTERNATIVES task under the
            // fragment's taskTag.
            if (!((FjResultJourneyCallbacks) holder.callbacks).fragment.taskFragment.containsTask("TASK_MAP_CONNECTION_TRAIN_AUX_DESC", ((FjResultJourneyCallbacks) holder.callbacks).fragment.taskTag) &&
                    !((FjResultJourneyCallbacks) holder.callbacks).fragment.taskFragment.containsTask("TASK_GET_TRAIN_ALTERNATIVES", ((FjResultJourneyCallbacks) holder.callbacks).fragment.taskTag)) {
                CustomViewPager pager = (CustomViewPager) container;
                // The primary page object must be a RelativeLayout, so this cast holds only while
                // FjResultTrip is one.
                RelativeLayout layout = (RelativeLayout) object;
                // Minimum height is reset before the shown page becomes heightView, so a minimum
                // left from an earlier page does not keep the pager taller than this one.
                pager.setMinimumHeight(0);
                pager.heightView = layout;
                pager.requestLayout();
            }
        }
    }
}
