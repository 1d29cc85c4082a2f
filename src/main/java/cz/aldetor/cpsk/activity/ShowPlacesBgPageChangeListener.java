package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import app.log.CommonUtils;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaImageInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo;

/**
 * Loading is driven from onPageScrolled rather than onPageSelected, so images load only once the
 * pager has settled on a page.
 */
public final class ShowPlacesBgPageChangeListener implements ViewPager.OnPageChangeListener {
    public final ShowPlacesBgActivity activity;

    public ShowPlacesBgPageChangeListener(ShowPlacesBgActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Offset 0 means the page has settled. pendingPosition stops repeated settle callbacks for
        // the same page from reloading it.
        if (activity.pendingPosition != position && positionOffsetPixels == 0) {

            EswsTicket.EswsTicketVehicleBgSchemaInfo vehicle = (EswsTicket.EswsTicketVehicleBgSchemaInfo) activity.vehicleSchemas.get(position);

            activity.pagerAdapter.selectedPosition = position;

            VehiclePageHolder vehiclePageHolderView = null;
            // Holders may be null or empty. An index outside the array is reported and treated as
            // a missing holder.
            if(activity.pagerAdapter.holders != null && activity.pagerAdapter.holders.length > 0) {
                try {
                    vehiclePageHolderView = activity.pagerAdapter.holders[position];
                }
                catch (IndexOutOfBoundsException e) {
                    CommonUtils.reportError("ShowPlacesBgActivity", "getVehiclePageHolder error: " + e.getMessage());
                }
            }

            // Clearing and recording pendingPosition happen before the null check, so a page
            // without a vehicle or holder is not retried on the next settle.
            activity.pagerAdapter.clearAll();
            activity.pendingPosition = position;

            if(vehicle == null || vehiclePageHolderView == null) return;

            VehiclePagerAdapter adapter = activity.pagerAdapter;
            ShowPlacesBgActivity context = adapter.activity;
            VehiclePageHolder holder = adapter.holders[position];
            if (vehicle.getImages() != null && !vehicle.getImages().isEmpty()) {
                // each image type is loaded into its own target, bypassing the memory cache
                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type4Image = VehiclePagerAdapter.findImageByType(vehicle, 4);
                // Types 4 and 1 are required, and each missing one shows "no images". Types 2 and
                // 8 are optional and only set presence flags.
                if (type4Image == null) {
                    adapter.showNoImages();
                } else {
                    String url = adapter.getImageUrl(type4Image.getId());
                    // Target slots by image type: 1 goes to 0, 2 to 1, 4 to 2, 8 to 3.
                    holder.type4Target = new VehicleImageTarget(adapter, holder, vehicle, 2);
                    // Each holder creates one loader per image type on first use and reuses it for
                    // later pages.
                    if (holder.type4Picasso == null) {
                        holder.type4Picasso = adapter.createPicasso();
                    }
                    com.squareup.picasso.f0_2 request = holder.type4Picasso.e(url);
                    request.e(context);
                    request.d(com.squareup.picasso.r_2.NO_CACHE);
                    request.c((VehicleImageTarget) holder.type4Target);
                }

                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type1Image = VehiclePagerAdapter.findImageByType(vehicle, 1);
                if (type1Image == null) {
                    adapter.showNoImages();
                } else {
                    String url = adapter.getImageUrl(type1Image.getId());
                    holder.type1Target = new VehicleImageTarget(adapter, holder, vehicle, 0);
                    if (holder.type1Picasso == null) {
                        holder.type1Picasso = adapter.createPicasso();
                    }
                    com.squareup.picasso.f0_2 request = holder.type1Picasso.e(url);
                    request.e(context);
                    request.d(com.squareup.picasso.r_2.NO_CACHE);
                    request.c((VehicleImageTarget) holder.type1Target);
                }

                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type2Image = VehiclePagerAdapter.findImageByType(vehicle, 2);
                if (type2Image != null) {
                    String url = adapter.getImageUrl(type2Image.getId());
                    holder.type2Target = new VehicleImageTarget(adapter, holder, vehicle, 1);
                    if (holder.type2Picasso == null) {
                        holder.type2Picasso = adapter.createPicasso();
                    }
                    com.squareup.picasso.f0_2 request = holder.type2Picasso.e(url);
                    request.e(context);
                    request.d(com.squareup.picasso.r_2.NO_CACHE);
                    request.c((VehicleImageTarget) holder.type2Target);
                }
                // Set even when absent, so a true value left by a previous vehicle is cleared.
                holder.hasType2Image = type2Image != null;

                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type8Image = VehiclePagerAdapter.findImageByType(vehicle, 8);
                if (type8Image != null) {
                    String url = adapter.getImageUrl(type8Image.getId());
                    holder.type8Target = new VehicleImageTarget(adapter, holder, vehicle, 3);
                    if (holder.type8Picasso == null) {
                        holder.type8Picasso = adapter.createPicasso();
                    }
                    com.squareup.picasso.f0_2 request = holder.type8Picasso.e(url);
                    request.e(context);
                    request.d(com.squareup.picasso.r_2.NO_CACHE);
                    request.c((VehicleImageTarget) holder.type8Target);
                }
                // Cleared the same way as hasType2Image when this vehicle has no type 8 image.
                holder.hasType8Image = type8Image != null;

                adapter.layout.contentView.setVisibility(View.VISIBLE);
            } else {
                // Reached when the vehicle's image list is null or empty.
                adapter.showNoImages();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Change animations are turned off so the two rebound tabs switch highlight instantly;
        // this is reapplied on every selection.
        RecyclerView.ItemAnimator animator = activity.recyclerView.getItemAnimator();
        animator.setChangeDuration(0);
        if(animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);

        // Rebinds the old tab and the new one, then stores the new position as previous for the
        // next change. Selecting the same position notifies that item twice.
        activity.vehicleTabsAdapter.notifyItemChanged(activity.uiState.previousVehiclePosition);
        activity.vehicleTabsAdapter.notifyItemChanged(position);

        activity.uiState.selectedVehiclePosition = position;
        activity.uiState.previousVehiclePosition = position;
        activity.scrollToSelectedPosition(position);
    }
}
