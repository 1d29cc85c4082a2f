/*
 * Click listener that selects the connection whose id is stored as text in the holder's
 * FakeViewConnId view; Integer.valueOf throws NumberFormatException if that text is not a number.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;

public final class TripItemClickListener implements View.OnClickListener
{
    public final TripPagerAdapter tripItemHolder;

    public TripItemClickListener(TripPagerAdapter tripItemHolder) {
        this.tripItemHolder = tripItemHolder;
    }

    @Override
    public void onClick(View trip)
    {
        ((FjResultJourneyCallbacks) tripItemHolder.holder.callbacks).selectConnection(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripItemHolder.holder).getText().toString()));
    }
}
