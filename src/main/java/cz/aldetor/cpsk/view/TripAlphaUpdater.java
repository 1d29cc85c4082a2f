/*
 * Runnable that fades a trip view to 45% opacity when its holder's selected train index is not 0,
 * meaning a previous or next train is chosen, and restores full opacity otherwise.
 */
package cz.aldetor.cpsk.view;

public final class TripAlphaUpdater implements Runnable {
    public final TripPagerAdapter tripItemHolder;
    public final FjResultTrip tripView;
    public TripAlphaUpdater(TripPagerAdapter tripItemHolder, FjResultTrip tripView) {
        this.tripItemHolder = tripItemHolder;
        this.tripView = tripView;
    }
    @Override
    public void run()
    {
        if (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripItemHolder.holder).getSelectedTrainIndex() != 0) {
            tripView.setAlpha(0.45F);
        } else {
            tripView.setAlpha(1.0F);
        }
    }
}
