/*
 * Keeps PlacesActivity's vehicle list in step with its ViewPager; of the three callbacks, only
 * page selection does any work.
 */
package cz.aldetor.cpsk.activity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsGetTrainSchemaInfo;

public final class PlacesPageChangeListener implements ViewPager.OnPageChangeListener {
    public final PlacesActivity activity;
    public final EswsBasket.EswsGetTrainSchemaInfo trainSchema;

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float f, int i2) {
    }

    public PlacesPageChangeListener(PlacesActivity placesActivity, EswsBasket.EswsGetTrainSchemaInfo eswsGetTrainSchemaInfo) {
        this.activity = placesActivity;
        this.trainSchema = eswsGetTrainSchemaInfo;
    }

    @Override
    public final void onPageSelected(int i) {
        PlacesActivity placesActivity = this.activity;
        // An offscreen limit equal to the vehicle count keeps every vehicle page alive once it has
        // been created.
        placesActivity.viewPager.setOffscreenPageLimit(this.trainSchema.getVehicleSchema().size());
        RecyclerView.ItemAnimator itemAnimator = placesActivity.recyclerView.getItemAnimator();
        // Zero change duration, and no change animations when the animator supports turning them
        // off, make the highlight switch at once instead of animating.
        itemAnimator.setChangeDuration(0L);
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Rebinding both the old and the new position moves the selection mark, so previousVehicle
        // must be overwritten only after this. For example, going from 2 to 3 rebinds items 2 and
        // 3, then stores 3.
        placesActivity.vehicleAdapter.notifyItemChanged(placesActivity.previousVehicle);
        placesActivity.vehicleAdapter.notifyItemChanged(i);
        placesActivity.previousVehicle = i;
        placesActivity.scrollToVehicle(i);
    }
}
