/*
 * Pager adapter that shows one vehicle background schema per page and draws its places as image
 * views over a scaled background. instantiateItem inflates a page and binds its views into a
 * PlacesBgViews held in pages by position. bindPage fills a page once its bitmaps are present.
 * destroyItem calls releasePage, which recycles bitmaps, cancels Picasso requests and puts the
 * page back into its loading look. createPicasso supplies an image loader backed by a shared disk
 * cache, and buildSchemaImageUrl supplies the image addresses. A missing server URL ends the
 * activity with an error result.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBase.BaseRequest;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersBgPlacesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaInfo;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import display.DisplayUtils;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import com.google.common.collect.UnmodifiableListIterator;

public final class PlacesBgPagerAdapter extends PagerAdapter {
    /**
     * Source of the schemas, the selected places and the refresh layout, and the activity whose
     * result is set.
     */
    public final PlacesBgActivity activity;
    /**
     * Same activity, used for inflating, creating place views and building Picasso, and as the tag
     * when cancelling requests.
     */
    public final PlacesBgActivity context;
    /**
     * Created on the first createPicasso call and reused by every client built after it.
     */
    public Cache diskCache;
    /**
     * Per-position page state; entries survive destroyItem, so a page's loaded flags carry over
     * when it is instantiated again.
     */
    public final PlacesBgViews[] pages;

    public PlacesBgPagerAdapter(PlacesBgActivity placesBgActivity, PlacesBgActivity placesBgActivity2) {
        this.activity = placesBgActivity;
        this.context = placesBgActivity2;
        // The length is fixed here, so the schema list must not grow later or instantiateItem
        // would index past the end.
        this.pages = new PlacesBgViews[placesBgActivity.vehicleBgSchemas.size()];
    }

    /**
     * Fills one page from its schema. It shows or hides the arrow images, sizes the background to
     * the frame width, creates a scaled image view per place and picks each place's cut bitmap by
     * its state. Until the required bitmaps are present it only stops the refresh indicator.
     */
    public static void bindPage(PlacesBgPagerAdapter adapter, EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schema,
            PlacesBgViews placesBgViews, int position) {
        PlacesBgActivity activity = adapter.activity;
        activity.swipeRefreshLayout.setRefreshing(false);
        // fourthBitmap, the background, and bitmap are always required. selectedBitmap is needed
        // only while firstLoaded is set, and thirdBitmap only while secondLoaded is set;
        // instantiateItem starts a new page with both flags true.
        if (placesBgViews.fourthBitmap != null && placesBgViews.bitmap != null
                && (placesBgViews.selectedBitmap != null || !placesBgViews.firstLoaded)
                && (placesBgViews.thirdBitmap != null || !placesBgViews.secondLoaded)) {
            // Flag bit 2 takes precedence over bit 4. Each shows both arrow images with its own
            // drawable, and with neither bit set the arrows are hidden.
            if ((schema.getFlags() & 2) != 0) {
                placesBgViews.firstImage.setVisibility(0);
                placesBgViews.secondImage.setVisibility(0);
                placesBgViews.firstImage.setImageResource(2131165479);
                placesBgViews.secondImage.setImageResource(2131165479);
            } else if ((schema.getFlags() & 4) != 0) {
                placesBgViews.firstImage.setVisibility(0);
                placesBgViews.secondImage.setVisibility(0);
                placesBgViews.firstImage.setImageResource(2131165480);
                placesBgViews.secondImage.setImageResource(2131165480);
            } else {
                placesBgViews.firstImage.setVisibility(8);
                placesBgViews.secondImage.setVisibility(8);
            }
            int width = placesBgViews.fourthBitmap.getWidth();
            int height = placesBgViews.fourthBitmap.getHeight();
            // scale of the background bitmap to the container width
            float scale = (float) placesBgViews.firstFrame.getWidth() / width;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) placesBgViews.thirdImage.getLayoutParams();
            layoutParams.width = placesBgViews.firstFrame.getWidth();
            // Height keeps the bitmap's aspect ratio, e.g. a 1000 x 400 bitmap in a 500 px frame
            // gives scale 0.5 and a 500 x 200 image. A frame not yet laid out has width 0, which
            // makes the scale and every size 0.
            layoutParams.height = (int) (height * scale);
            placesBgViews.thirdImage.setLayoutParams(layoutParams);
            // The place frame shares these params, so it covers exactly the area of the background
            // image.
            placesBgViews.secondFrame.setLayoutParams(layoutParams);
            placesBgViews.thirdImage.setImageBitmap(placesBgViews.fourthBitmap);
            placesBgViews.progressBar.setVisibility(8);
            ArrayList<ImageView> list;
            // Place positions and sizes are in bitmap pixels and are scaled like the background;
            // with scale 0.5, a place at (200, 80) of 40 x 60 becomes a 20 x 30 view at (100, 40).
            // A schema without places leaves imageViews null and shows only the background.
            if (schema.getPlaces() != null && !schema.getPlaces().isEmpty()) {
                list = new ArrayList<>();
                UnmodifiableListIterator it = schema.getPlaces().listIterator(0);
                while (it.hasNext()) {
                    EswsBasket.EswsBasketOffersBgPlacesInfo place = (EswsBasket.EswsBasketOffersBgPlacesInfo) it.next();
                    ImageView view = new ImageView(adapter.context);
                    view.setX((int) (place.getCoorX() * scale));
                    view.setY((int) (place.getCoorY() * scale));
                    // The tag carries the place plus its lazily cut bitmaps, which releasePage
                    // later recycles.
                    PlaceBitmaps placeBitmaps = new PlaceBitmaps();
                    placeBitmaps.eswsBasketOffersBgPlacesInfo = place;
                    view.setTag(placeBitmaps);
                    view.setLayoutParams(new FrameLayout.LayoutParams((int) (place.getWidth() * scale),
                            (int) (place.getHeight() * scale)));
                    list.add(view);
                }
            } else {
                list = null;
            }
            placesBgViews.imageViews = list;
            if (list != null) {
                for (ImageView view : list) {
                    // addView throws for a view that already has a parent, so the view is detached
                    // from the place frame first. Any exception is logged, and that view is left
                    // without a bitmap or listener.
                    if (view.getParent() != null) {
                        placesBgViews.secondFrame.removeView(view);
                    }
                    try {
                        placesBgViews.secondFrame.addView(view);
                    } catch (Exception e) {
                        Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", e.toString());
                        continue;
                    }
                    PlaceBitmaps tag = (PlaceBitmaps) view.getTag();
                    if (tag != null) {
                        EswsBasket.EswsBasketOffersBgPlacesInfo place = tag.eswsBasketOffersBgPlacesInfo;
                        // Places with flag 1 use a cut of thirdBitmap when it is present, and skip
                        // the click listener below.
                        if (placesBgViews.thirdBitmap != null && place.getFlags() == 1) {
                            if (tag.bitmapReduced == null) {
                                tag.bitmapReduced = cropPlace(placesBgViews.thirdBitmap, tag);
                            }
                            Bitmap fallbackBitmap = tag.bitmapReduced;
                            if (fallbackBitmap != null) {
                                view.setImageBitmap(fallbackBitmap);
                            }
                            continue;
                        }
                        // Selection is matched by converting the place with the number of the
                        // schema at this position in the activity's list, not with the schema
                        // argument.
                        EswsBasket.EswsBasketOffersPlacesDescInfo placeDesc = place.convertPlaceToPlaceDesc(
                                ((EswsBasket.EswsBasketOffersVehicleBgSchemaInfo) activity.vehicleBgSchemas.get(position)).getNum());
                        AbstractCollection selectedPlaces = activity.selectedPlaces;
                        // Selected places show their cut of bitmap, and others show their cut of
                        // selectedBitmap when that exists, else no image. Each cut is made once
                        // per view and cached on the tag; a cut that does not fit the bitmap
                        // leaves the view without an image.
                        if (selectedPlaces != null && selectedPlaces.contains(placeDesc)) {
                            if (tag.bitmap == null) {
                                tag.bitmap = cropPlace(placesBgViews.bitmap, tag);
                            }
                            Bitmap vehicleBitmap = tag.bitmap;
                            if (vehicleBitmap != null) {
                                view.setImageBitmap(vehicleBitmap);
                            }
                            // remember the topmost selected place
                            if (placesBgViews.topmostImage == null) {
                                // The smallest Y wins and ties keep the earlier view; the field is
                                // cleared only by releasePage.
                                placesBgViews.topmostImage = view;
                            } else if (view.getY() < placesBgViews.topmostImage.getY()) {
                                placesBgViews.topmostImage = view;
                            }
                        } else {
                            Bitmap selectedBitmap = placesBgViews.selectedBitmap;
                            if (selectedBitmap != null) {
                                if (tag.selectedBitmap == null) {
                                    tag.selectedBitmap = cropPlace(selectedBitmap, tag);
                                }
                                Bitmap scaledBitmap = tag.selectedBitmap;
                                if (scaledBitmap != null) {
                                    view.setImageBitmap(scaledBitmap);
                                }
                            }
                        }
                        // Every place except a flag 1 place with thirdBitmap present gets a
                        // listener holding its place description and this page.
                        view.setOnClickListener(new PlaceImageClickListener(adapter, placeDesc, placesBgViews));
                    }
                }
                ImageView firstSelectedView = placesBgViews.topmostImage;
                if (firstSelectedView != null) {
                    // A GlobalLayoutHandler in mode 3 is attached to the topmost selected place
                    // view of this page.
                    DisplayUtils.addOnGlobalLayoutListener(firstSelectedView, new GlobalLayoutHandler(placesBgViews, 3));
                }
            }
        }
    }

    // cuts the place's rectangle out of the given bitmap
    public static Bitmap cropPlace(Bitmap bitmap, PlaceBitmaps placeBitmaps) {
        try {
            EswsBasket.EswsBasketOffersBgPlacesInfo place = placeBitmaps.eswsBasketOffersBgPlacesInfo;
            // The unscaled place rectangle is read as bitmap pixels. A rectangle reaching outside
            // the bitmap or of zero size makes createBitmap throw IllegalArgumentException, which
            // is returned as null.
            return Bitmap.createBitmap(bitmap, (int) place.getCoorX(), (int) place.getCoorY(), (int) place.getWidth(),
                    (int) place.getHeight());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Scans the whole list and returns the last image whose type equals imageType, or null when
     * none match or the list is empty.
     */
    public static EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo findImage(EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schema,
            int imageType) {
        UnmodifiableListIterator it = schema.getImages().listIterator(0);
        EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo found = null;
        while (it.hasNext()) {
            EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo image = (EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo) it.next();
            if (image.getImageType() == imageType) {
                found = image;
            }
        }
        return found;
    }

    /**
     * Ends the activity with result code 0 and an error_dialog extra set to true, for the caller
     * of this screen to read.
     */
    public final void finishWithError() {
        Intent intent = new Intent();
        intent.putExtra("error_dialog", true);
        this.activity.setResult(0, intent);
        this.activity.finish();
    }

    /**
     * Returns a page to its initial loading state but keeps the PlacesBgViews object itself; a
     * null page is ignored.
     */
    public final void releasePage(PlacesBgViews placesBgViews) {
        if (placesBgViews == null) {
            return;
        }
        if (placesBgViews.imageViews != null) {
            for (ImageView view : (List<ImageView>) placesBgViews.imageViews) {
                if (view == null) {
                    continue;
                }
                // The view drops its image before the tag's bitmaps are recycled, so it no longer
                // draws a recycled bitmap.
                view.setImageBitmap(null);
                PlaceBitmaps bitmap = (PlaceBitmaps) view.getTag();
                if (bitmap == null) {
                    continue;
                }
                if (bitmap.selectedBitmap != null) {
                    bitmap.selectedBitmap.recycle();
                    bitmap.selectedBitmap = null;
                }
                if (bitmap.bitmap != null) {
                    bitmap.bitmap.recycle();
                    bitmap.bitmap = null;
                }
                if (bitmap.bitmapReduced != null) {
                    bitmap.bitmapReduced.recycle();
                    bitmap.bitmapReduced = null;
                }
            }
        }
        placesBgViews.imageViews = null;
        placesBgViews.topmostImage = null;
        // Each of the four loads is cancelled by its target, which is then cleared, and afterwards
        // by the activity tag.
        if (placesBgViews.firstRequest != null) {
            com.squareup.picasso.Target pickerU = placesBgViews.firstTarget;
            if (pickerU != null) {
                placesBgViews.firstRequest.cancelRequest(pickerU);
                placesBgViews.firstTarget = null;
            }
            placesBgViews.firstRequest.cancelTag(this.context);
        }
        if (placesBgViews.secondRequest != null) {
            com.squareup.picasso.Target pickerV = placesBgViews.secondTarget;
            if (pickerV != null) {
                placesBgViews.secondRequest.cancelRequest(pickerV);
                placesBgViews.secondTarget = null;
            }
            placesBgViews.secondRequest.cancelTag(this.context);
        }
        if (placesBgViews.thirdRequest != null) {
            com.squareup.picasso.Target pickerW = placesBgViews.thirdTarget;
            if (pickerW != null) {
                placesBgViews.thirdRequest.cancelRequest(pickerW);
                placesBgViews.thirdTarget = null;
            }
            placesBgViews.thirdRequest.cancelTag(this.context);
        }
        if (placesBgViews.fourthRequest != null) {
            com.squareup.picasso.Target pickerX = placesBgViews.fourthTarget;
            if (pickerX != null) {
                placesBgViews.fourthRequest.cancelRequest(pickerX);
                placesBgViews.fourthTarget = null;
            }
            placesBgViews.fourthRequest.cancelTag(this.context);
        }
        // Page bitmaps are recycled and cleared, so bindPage stays idle until new ones are set.
        if (placesBgViews.fourthBitmap != null) {
            placesBgViews.fourthBitmap.recycle();
            placesBgViews.fourthBitmap = null;
        }
        if (placesBgViews.selectedBitmap != null) {
            placesBgViews.selectedBitmap.recycle();
            placesBgViews.selectedBitmap = null;
        }
        if (placesBgViews.bitmap != null) {
            placesBgViews.bitmap.recycle();
            placesBgViews.bitmap = null;
        }
        if (placesBgViews.thirdBitmap != null) {
            placesBgViews.thirdBitmap.recycle();
            placesBgViews.thirdBitmap = null;
        }
        // Leaves the page as a freshly bound one looks: no background or places, arrows and the
        // not-loaded image hidden, and the frame and progress bar visible.
        placesBgViews.thirdImage.setImageBitmap(null);
        placesBgViews.secondFrame.removeAllViews();
        placesBgViews.firstImage.setVisibility(8);
        placesBgViews.secondImage.setVisibility(8);
        placesBgViews.fourthImage.setVisibility(8);
        placesBgViews.firstFrame.setVisibility(0);
        placesBgViews.progressBar.setVisibility(0);
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int i, Object object) {
        // The page state stays in pages for reuse; only its bitmaps, requests and place views are
        // released before the root view is removed.
        PlacesBgViews placesBgViews = this.pages[i];
        if (placesBgViews != null) {
            releasePage(placesBgViews);
        }
        viewGroup.removeView((View) object);
    }

    /**
     * Builds a new Picasso on each call. It loads through OkHttp with a CacheControlInterceptor in
     * mode 0 and the shared disk cache in a vehicle_backgrounds folder under the app cache
     * directory.
     */
    public final Picasso createPicasso() {
        Context context = this.context;
        File file = new File(context.getCacheDir().getAbsolutePath() + "/vehicle_backgrounds");
        if (!file.exists()) {
            file.mkdirs();
        }
        if (this.diskCache == null) {
            // 104857600 bytes is 100 MiB, the size cap of that cache.
            this.diskCache = new Cache(file, 104857600L);
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        CacheControlInterceptor interceptor = new CacheControlInterceptor(0);
        clientBuilder.addInterceptor(interceptor);
        clientBuilder.cache(this.diskCache);
        OkHttpClient client = clientBuilder.build();
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);
        Picasso.Builder picassoBuilder = new Picasso.Builder(context);
        picassoBuilder.downloader(downloader);
        return picassoBuilder.build();
    }

    /**
     * Builds server/JSON_SVC/USER_ID/schemaimage/imageId with userDesc and lang query parameters,
     * each path segment encoded by Uri.Builder. With no server URL it finishes the activity with
     * an error and returns null, which callers must handle.
     */
    public final String buildSchemaImageUrl(String imageId) {
        if (EswsBase.BaseRequest.getServerUrlForChange() != null) {
            Uri.Builder builder = Uri.parse(EswsBase.BaseRequest.getServerUrlForChange()).buildUpon()
                    .appendPath(EswsBase.BaseRequest.JSON_SVC).appendPath(EswsBase.BaseRequest.USER_ID)
                    .appendPath("schemaimage").appendPath(imageId);
            return builder.appendQueryParameter("userDesc", EswsBase.BaseRequest.getUserDesc(BaseTaskHost.instance))
                    .appendQueryParameter("lang", EswsBase.BaseRequest.getCurrentLangId(BaseTaskHost.instance)).build().toString();
        }
        finishWithError();
        return null;
    }

    @Override
    public final int getCount() {
        // The page count follows the activity's schema list, which must match the length of pages.
        return this.activity.vehicleBgSchemas.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int i) {
        Object inflate;
        // A new page starts with firstLoaded and secondLoaded set. A reused page keeps its flags
        // and only has its view references rebound to the fresh layout.
        if (this.pages[i] == null) {
            PlacesBgViews placesBgViews = new PlacesBgViews();
            placesBgViews.firstLoaded = true;
            placesBgViews.secondLoaded = true;
            this.pages[i] = placesBgViews;
        }
        inflate = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.vehicle_schema_item_bg, viewGroup, false);
        ((ViewGroup) inflate).setTag(Integer.valueOf(i + 5000));
        this.pages[i].scrollView = (ScrollView) ((ViewGroup) inflate).findViewById(R.id.scroll_view);
        this.pages[i].firstFrame = (FrameLayout) ((ViewGroup) inflate).findViewById(R.id.fl_container);
        this.pages[i].secondFrame = (FrameLayout) ((ViewGroup) inflate).findViewById(R.id.fl_seats);
        this.pages[i].thirdImage = (ImageView) ((ViewGroup) inflate).findViewById(R.id.iv_background);
        this.pages[i].progressBar = (ProgressBar) ((ViewGroup) inflate).findViewById(R.id.pb_loading_bitmaps);
        this.pages[i].fourthImage = (ImageView) ((ViewGroup) inflate).findViewById(R.id.iv_bitmaps_not_loaded);
        this.pages[i].firstImage = (ImageView) ((ViewGroup) inflate).findViewById(R.id.left_arrow);
        this.pages[i].secondImage = (ImageView) ((ViewGroup) inflate).findViewById(R.id.right_arrow);
        viewGroup.addView((View) inflate);
        return inflate;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page's root view itself as the key
        // object.
        return view == object;
    }
}
