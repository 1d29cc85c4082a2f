/*
 * Acts as a Picasso target for one image of a seat-plan page. On success it stores the bitmap on
 * the shared PlacesBgViews and asks the adapter to rebind the page at index. On failure it logs
 * which of the four images failed and makes the adapter finish with an error. Targets of different
 * types share one param, so each load redraws the page with whichever slots are filled so far.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.aldetor.cpsk.esws.EswsBasket;

/**
 * Receives one downloaded bitmap for a page. The type picks which of param's four slots it fills:
 * 0 (background) fourthBitmap, 1 (free seats) selectedBitmap, 2 (selected seats) bitmap, any other
 * value (occupied seats) thirdBitmap, the slots PlacesBgPagerAdapter.bindPage draws from.
 */
public final class PicassoBitmapTarget implements Target {

    public final PlacesBgPagerAdapter owner;
    /**
     * Shared by the targets of one page: each successful load writes one slot, and bindPage reads
     * them all.
     */
    public final PlacesBgViews param;
    public final EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schemaInfo;
    /**
     * Position of the page passed back to bindPage, so the rebind goes to the page that requested
     * the image.
     */
    public final int index;
    public final int type;

    public PicassoBitmapTarget(PlacesBgPagerAdapter owner, PlacesBgViews param,
                               EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schemaInfo, int index, int type) {
        this.owner = owner;
        this.param = param;
        this.schemaInfo = schemaInfo;
        this.index = index;
        this.type = type;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Every branch rebinds right after storing, so a page can be redrawn up to four times as
        // its images arrive in any order.
        switch (type) {
            case 0: {
                param.fourthBitmap = bitmap;
                PlacesBgPagerAdapter.bindPage(owner, schemaInfo, param, index);
                break;
            }
            case 1: {
                param.selectedBitmap = bitmap;
                PlacesBgPagerAdapter.bindPage(owner, schemaInfo, param, index);
                break;
            }
            case 2: {
                param.bitmap = bitmap;
                PlacesBgPagerAdapter.bindPage(owner, schemaInfo, param, index);
                break;
            }
            default: {
                param.thirdBitmap = bitmap;
                PlacesBgPagerAdapter.bindPage(owner, schemaInfo, param, index);
                break;
            }
        }
    }

    @Override
    public final void onBitmapFailed(Exception t, android.graphics.drawable.Drawable errorDrawable) {
        // A single failed image ends the screen through finishWithError, even if the other images
        // of the page have loaded.
        switch (type) {
            case 0: {
                int k = PlacesBgActivity.DEFAULT_INDEX;
                // The exception message is appended straight after the tag text with no separator.
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getBackgroundBitmap ERROR" + t.getMessage());
                owner.finishWithError();
                break;
            }
            case 1: {
                int l = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getFreeSeatsBitmap ERROR" + t.getMessage());
                owner.finishWithError();
                break;
            }
            case 2: {
                int l = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getSelectedSeatsBitmap ERROR" + t.getMessage());
                owner.finishWithError();
                break;
            } default: {
                int l = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getOccupiedSeatsBitmap ERROR" + t.getMessage());
                owner.finishWithError();
            }
        }
    }

    /**
     * Nothing is shown or stored while a load is starting; the page changes only when a bitmap
     * arrives or the load fails.
     */
    @Override
    public final void onPrepareLoad(android.graphics.drawable.Drawable placeHolderDrawable) {
    }
}
