/*
 * Runs one-time setup on a PlacesActivity once its grid has been laid out: the listener
 * unregisters itself and then draws the stored train schema. Type 0 restores previousVehicle in
 * the pager and scrolls to it. Any other type widens the pager's offscreen limit to the vehicle
 * count and then selects vehicelPosition.
 */
package cz.aldetor.cpsk.activity;

import android.view.ViewTreeObserver;

public final class PlacesLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int type;
    public final PlacesActivity activity;

    public PlacesLayoutListener(PlacesActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        switch (this.type) {
            case 0:
                PlacesActivity placesActivity = this.activity;
                // Removing itself first keeps this setup from running again on every later layout
                // pass of the grid.
                placesActivity.gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                placesActivity.showTrainSchema(placesActivity.trainSchema);
                placesActivity.viewPager.setCurrentItem(placesActivity.previousVehicle);
                placesActivity.scrollToVehicle(placesActivity.previousVehicle);
                return;
            default:
                PlacesActivity placesActivity2 = this.activity;
                placesActivity2.gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                placesActivity2.showTrainSchema(placesActivity2.trainSchema);
                placesActivity2.viewPager.setOffscreenPageLimit(placesActivity2.trainSchema.getVehicleSchema().size());
                placesActivity2.viewPager.setCurrentItem(placesActivity2.vehiclePosition);
                return;
        }
    }
}
