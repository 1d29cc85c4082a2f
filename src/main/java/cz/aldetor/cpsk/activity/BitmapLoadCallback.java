/*
 * Acts as a Picasso target for one of four seat-schema images. It is created with a slot index,
 * stores the loaded bitmap in the matching PlacesBgViews field and then asks
 * PlacesBgLoader.bindPage to redraw the page. On failure it reports an error tagged for that slot
 * and ends the loader through finishWithError.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.Bitmap;

import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo;

import app.log.CommonUtils;

public final class BitmapLoadCallback implements com.squareup.picasso.Target
{
	public final PlacesBgLoader loader;
	public final PlacesBgViews holder;
	public final EswsTicket.EswsTicketVehicleBgSchemaInfo info;
	/**
	 * Picks the holder field to fill: 0 fills fourthBitmap, 1 fills selectedBitmap, 2 fills
	 * bitmap, and 3 or any other value fills thirdBitmap.
	 */
	public final int index;

	public BitmapLoadCallback(PlacesBgLoader loader, PlacesBgViews holder, EswsTicket.EswsTicketVehicleBgSchemaInfo info, int index)
	{
		this.holder = holder;
		this.info = info;
		this.loader = loader;
		this.index = index;
	}

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from)
	{
		// bindPage runs after every single bitmap arrives, so the page is rebound once per
		// completed load, not once after all four.
		switch (index)
		{
			case 0:
				holder.fourthBitmap = bitmap;
				PlacesBgLoader.bindPage(loader, info, holder);
				break;
			case 1:
				holder.selectedBitmap = bitmap;
				PlacesBgLoader.bindPage(loader, info, holder);
				break;
			case 2:
				holder.bitmap = bitmap;
				PlacesBgLoader.bindPage(loader, info, holder);
				break;
			case 3:
			// Any index outside 0 to 3 is treated like 3, on success and on failure alike.
			default:
				holder.thirdBitmap = bitmap;
				PlacesBgLoader.bindPage(loader, info, holder);
				break;
		}
	}

	@Override
	public void onBitmapFailed(Exception ex, android.graphics.drawable.Drawable errorDrawable)
	{
		switch (index)
		{
			case 0:
				CommonUtils.reportError("ShowPlacesBgActivity", "getBackgroundBitmap ERROR" + ex.getMessage());
				loader.finishWithError();
				break;
			case 1:
				CommonUtils.reportError("ShowPlacesBgActivity", "getFreeSeatsBitmap ERROR" + ex.getMessage());
				loader.finishWithError();
				break;
			case 2:
				CommonUtils.reportError("ShowPlacesBgActivity", "getSelectedSeatsBitmap ERROR" + ex.getMessage());
				loader.finishWithError();
				break;
			case 3:
			default:
				CommonUtils.reportError("ShowPlacesBgActivity", "getOccupiedSeatsBitmap ERROR" + ex.getMessage());
				loader.finishWithError();
				break;
		}
	}

	/**
	 * No placeholder is set while the load is pending.
	 */
	@Override
	public void onPrepareLoad(android.graphics.drawable.Drawable placeHolderDrawable)
	{
	}
}
