/*
 * Drives the seat-map pager. Once scrolling settles on a vehicle page not yet handled, the
 * listener releases every page holder, records the page in pendingVehicle and drops flagged places
 * from the selection when that page is the activity's vehiclePosition. It then starts Picasso
 * loads of the schema images with type codes 4, 1, 2 and 8 into that page's holder, each through a
 * PicassoBitmapTarget that carries a slot index. Missing images of type 4 or 1, or an empty image
 * list, trigger finishWithError. onPageSelected moves the highlight in the horizontal vehicle list
 * and scrolls it to the new vehicle.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaInfo;
import app.log.CommonUtils;
import com.google.common.collect.UnmodifiableListIterator;

public final class PlacesBgPageListener implements ViewPager.OnPageChangeListener
{
	public final PlacesBgActivity activity;

	public PlacesBgPageListener(PlacesBgActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Scrolling has settled on a vehicle other than the last handled one
		if ((activity.pendingVehicle != position) && (positionOffsetPixels == 0))
		{
			final EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schema = (EswsBasket.EswsBasketOffersVehicleBgSchemaInfo)activity.vehicleBgSchemas.get(position);
			PlacesBgViews placesView = null;
			if ((activity.pagerAdapter.pages != null) && (activity.pagerAdapter.pages.length > 0))
			{
				try
				{
					// An index past the array end throws ArrayIndexOutOfBoundsException, which is
					// an IndexOutOfBoundsException, so it is caught here. placesView then stays
					// null and no loads start.
					placesView = activity.pagerAdapter.pages[position];
				}
				catch (IndexOutOfBoundsException ex)
				{
					CommonUtils.reportErrorWithCause("PlacesBgActivity", "Invalid vehicle page holder index", ex);
				}
			}

			if ((activity.pagerAdapter.pages != null) && (activity.pagerAdapter.pages.length > 0))
			{
				// Every holder, the target page's included, goes through releasePage before the
				// new loads begin.
				for (PlacesBgViews holder : activity.pagerAdapter.pages)
				{
					activity.pagerAdapter.releasePage(holder);
				}
			}
			// Recorded before the null checks, so a page with no schema or no holder is still
			// marked as handled.
			activity.pendingVehicle = position;

			if ((schema != null) && (placesView != null))
			{
				final PlacesBgPagerAdapter adapter = activity.pagerAdapter;
				final PlacesBgActivity adapterContext = adapter.context;
				final PlacesBgActivity adapterActivity = adapter.activity;
				// Read again from pages at the same index that placesView came from.
				final PlacesBgViews views = adapter.pages[position];

				// Flagged places of the selected vehicle are deselected
				final UnmodifiableListIterator cursor = schema.getPlaceDescs().listIterator(0);
				while (cursor.hasNext())
				{
					final EswsBasket.EswsBasketOffersPlacesDescInfo desc = (EswsBasket.EswsBasketOffersPlacesDescInfo)cursor.next();
					if ((position == adapterActivity.vehiclePosition) && ((desc.getFlags() & 1) != 0) && adapterActivity.selectedPlaces.contains(desc))
					{
						adapterActivity.selectedPlaces.remove(desc);
					}
				}

				if ((schema.getImages() != null) && !schema.getImages().isEmpty())
				{
					// Slot mapping used by the targets: type 4 loads into slot 2, type 1 into slot
					// 0, type 2 into slot 1 and type 8 into slot 3. A missing type 4 or type 1
					// image calls finishWithError, but the remaining loads still start.
					final EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo selectedSeatsImage = PlacesBgPagerAdapter.findImage(schema, 4);
					if (selectedSeatsImage == null)
					{
						adapter.finishWithError();
					}
					else
					{
						final String url = adapter.buildSchemaImageUrl(selectedSeatsImage.getId());
						views.thirdTarget = new PicassoBitmapTarget(adapter, views, schema, position, 2);
						// The Picasso instance for each slot is created on first use and reused on
						// later visits to the page.
						if (views.thirdRequest == null)
						{
							views.thirdRequest = adapter.createPicasso();
						}
						final com.squareup.picasso.RequestCreator request = views.thirdRequest.load(url);
						request.tag(adapterContext);
						// The context tag groups these requests under the activity. NO_CACHE skips
						// Picasso's memory-cache lookup, so the image is requested again each
						// time.
						request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
						// The target is also stored on the holder because Picasso keeps only a
						// weak reference to a Target.
						request.into((PicassoBitmapTarget)views.thirdTarget);
					}

					final EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo backgroundImage = PlacesBgPagerAdapter.findImage(schema, 1);
					if (backgroundImage == null)
					{
						adapter.finishWithError();
					}
					else
					{
						final String url = adapter.buildSchemaImageUrl(backgroundImage.getId());
						views.firstTarget = new PicassoBitmapTarget(adapter, views, schema, position, 0);
						if (views.firstRequest == null)
						{
							views.firstRequest = adapter.createPicasso();
						}
						final com.squareup.picasso.RequestCreator request = views.firstRequest.load(url);
						request.tag(adapterContext);
						request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
						request.into((PicassoBitmapTarget)views.firstTarget);
					}

					final EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo freeSeatsImage = PlacesBgPagerAdapter.findImage(schema, 2);
					boolean hasFreeSeatsImage;
					if (freeSeatsImage == null)
					{
						hasFreeSeatsImage = false;
					}
					else
					{
						final String url = adapter.buildSchemaImageUrl(freeSeatsImage.getId());
						views.secondTarget = new PicassoBitmapTarget(adapter, views, schema, position, 1);
						if (views.secondRequest == null)
						{
							views.secondRequest = adapter.createPicasso();
						}
						final com.squareup.picasso.RequestCreator request = views.secondRequest.load(url);
						request.tag(adapterContext);
						request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
						request.into((PicassoBitmapTarget)views.secondTarget);
						hasFreeSeatsImage = true;
					}
					// True as soon as a free-seat load has been started, not when it has finished.
					views.firstLoaded = hasFreeSeatsImage;

					final EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo occupiedSeatsImage = PlacesBgPagerAdapter.findImage(schema, 8);
					boolean hasOccupiedSeatsImage = true;
					if (occupiedSeatsImage == null)
					{
						hasOccupiedSeatsImage = false;
					}
					else
					{
						final String url = adapter.buildSchemaImageUrl(occupiedSeatsImage.getId());
						views.fourthTarget = new PicassoBitmapTarget(adapter, views, schema, position, 3);
						if (views.fourthRequest == null)
						{
							views.fourthRequest = adapter.createPicasso();
						}
						final com.squareup.picasso.RequestCreator request = views.fourthRequest.load(url);
						request.tag(adapterContext);
						request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
						request.into((PicassoBitmapTarget)views.fourthTarget);
					}
					// Mirrors the occupied-seat case: false only when no type 8 image exists.
					views.secondLoaded = hasOccupiedSeatsImage;

					// Shown once all loads are started. The return skips the error call below.
					adapterActivity.gridLayout.setVisibility(View.VISIBLE);
					return;
				}
				// Reached when the schema's image list is null or empty.
				adapter.finishWithError();
			}
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		// A zero change duration and disabled change animations make the highlight switch
		// instantly, without a cross-fade.
		RecyclerView.ItemAnimator animator = activity.recyclerView.getItemAnimator();
		animator.setChangeDuration(0);
		if (animator instanceof SimpleItemAnimator)
		{
			((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
		}
		// Rebinds both the old and the new vehicle buttons, so that after a move from 1 to 3 only
		// items 1 and 3 redraw. previousVehicle then tracks the new page.
		activity.vehicleAdapter.notifyItemChanged(activity.previousVehicle);
		activity.vehicleAdapter.notifyItemChanged(position);
		activity.previousVehicle = position;

		activity.scrollToVehicle(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
