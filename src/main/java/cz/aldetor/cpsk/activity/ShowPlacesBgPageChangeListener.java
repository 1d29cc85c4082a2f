/*
 * Keeps the vehicle schema pager and the vehicle list in step. Once the pager settles on a new
 * page, onPageScrolled clears the pager adapter, records the page in lastPagePosition and starts
 * Picasso loads for up to four schema image types into that page's holder, showing the refresh
 * spinner; onPageSelected rebinds the old and new list rows and scrolls the list to the new one.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import app.log.CommonUtils;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaImageInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo;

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
        // Scroll callbacks repeat during a swipe; work starts only at offset 0 on a position not
        // yet handled, e.g. going from page 0 to 1 triggers once, on the final call at position 1.
        if (activity.lastPagePosition != position && positionOffsetPixels == 0) {

            EswsTicket.EswsTicketVehicleBgSchemaInfo vehicle = (EswsTicket.EswsTicketVehicleBgSchemaInfo) activity.vehicleSchemas.get(position);

            activity.pagerAdapter.selectedPosition = position;

            PlacesBgViews vehiclePageHolderView = null;
            // An absent or empty holders array leaves the holder null; an out-of-range index is
            // reported and also leaves it null, as ArrayIndexOutOfBoundsException is an
            // IndexOutOfBoundsException.
            if(activity.pagerAdapter.holders != null && activity.pagerAdapter.holders.length > 0) {
                try {
                    vehiclePageHolderView = activity.pagerAdapter.holders[position];
                }
                catch (IndexOutOfBoundsException e) {
                    CommonUtils.reportError("ShowPlacesBgActivity", "getVehiclePageHolder error: " + e.getMessage());
                }
            }

            activity.pagerAdapter.clearAll();
            // Recorded before the null check, so a page that returns early here is not retried on
            // later scroll callbacks.
            activity.lastPagePosition = position;

            if(vehicle == null || vehiclePageHolderView == null) return;

            PlacesBgLoader adapter = activity.pagerAdapter;
            ShowPlacesBgActivity context = adapter.activity;
            PlacesBgViews holder = adapter.holders[position];
            if (vehicle.getImages() != null && !vehicle.getImages().isEmpty()) {
                // each image type is loaded into its own target, bypassing the memory cache
                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type4Image = PlacesBgLoader.findImageByType(vehicle, 4);
                // Type 4 goes to slot index 2; when missing, the no-images state is shown but the
                // other types are still tried.
                if (type4Image == null) {
                    adapter.showNoImages();
                } else {
                    String url = adapter.buildSchemaImageUrl(type4Image.getId());
                    holder.thirdTarget = new BitmapLoadCallback(adapter, holder, vehicle, 2);
                    // The request builder is made once per holder slot and reused on later visits.
                    if (holder.thirdRequest == null) {
                        holder.thirdRequest = adapter.buildImageCache();
                    }
                    com.squareup.picasso.RequestCreator request = holder.thirdRequest.load(url);
                    request.tag(context);
                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                    // The target lives on the holder because Picasso holds targets only weakly;
                    // without it the callback could be collected before the bitmap arrives.
                    request.into((BitmapLoadCallback) holder.thirdTarget);
                }

                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type1Image = PlacesBgLoader.findImageByType(vehicle, 1);
                // Type 1 fills slot 0 and, like type 4, shows the no-images state when missing.
                if (type1Image == null) {
                    adapter.showNoImages();
                } else {
                    String url = adapter.buildSchemaImageUrl(type1Image.getId());
                    holder.firstTarget = new BitmapLoadCallback(adapter, holder, vehicle, 0);
                    if (holder.firstRequest == null) {
                        holder.firstRequest = adapter.buildImageCache();
                    }
                    com.squareup.picasso.RequestCreator request = holder.firstRequest.load(url);
                    request.tag(context);
                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                    request.into((BitmapLoadCallback) holder.firstTarget);
                }

                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type2Image = PlacesBgLoader.findImageByType(vehicle, 2);
                if (type2Image != null) {
                    String url = adapter.buildSchemaImageUrl(type2Image.getId());
                    holder.secondTarget = new BitmapLoadCallback(adapter, holder, vehicle, 1);
                    if (holder.secondRequest == null) {
                        holder.secondRequest = adapter.buildImageCache();
                    }
                    com.squareup.picasso.RequestCreator request = holder.secondRequest.load(url);
                    request.tag(context);
                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                    request.into((BitmapLoadCallback) holder.secondTarget);
                }
                // Set from whether a type 2 image exists, not from a finished load.
                holder.firstLoaded = type2Image != null;

                EswsTicket.EswsTicketVehicleBgSchemaImageInfo type8Image = PlacesBgLoader.findImageByType(vehicle, 8);
                if (type8Image != null) {
                    String url = adapter.buildSchemaImageUrl(type8Image.getId());
                    holder.fourthTarget = new BitmapLoadCallback(adapter, holder, vehicle, 3);
                    if (holder.fourthRequest == null) {
                        holder.fourthRequest = adapter.buildImageCache();
                    }
                    com.squareup.picasso.RequestCreator request = holder.fourthRequest.load(url);
                    request.tag(context);
                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                    request.into((BitmapLoadCallback) holder.fourthTarget);
                }
                // Likewise true only when a type 8 image, loaded into slot 3, exists.
                holder.secondLoaded = type8Image != null;

                // E.g. with only a type 2 image, no-images is shown twice (for types 4 and 1) and
                // the spinner still turns on.
                if (type1Image != null || type2Image != null || type4Image != null || type8Image != null)
                    adapter.activity.swipeRefreshLayout.setRefreshing(true);
            } else {
                adapter.showNoImages();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        RecyclerView.ItemAnimator animator = activity.recyclerView.getItemAnimator();
        // Zero change duration and no change animations make the notifyItemChanged calls below
        // redraw rows at once instead of crossfading.
        animator.setChangeDuration(0);
        if(animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);

        // Both the previously selected row and the new one are rebound; position is then stored as
        // both selected and previous, so the next change rebinds this row as the old one.
        activity.adapter.notifyItemChanged(activity.uiState.getPreviousVehiclePosition());
        activity.adapter.notifyItemChanged(position);

        activity.uiState.setSelectedVehiclePosition(position);
        activity.uiState.setPreviousVehiclePosition(position);
        activity.scrollToSelectedPosition(position);
    }
}
